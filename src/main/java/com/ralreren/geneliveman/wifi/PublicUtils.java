/*
 * Small stateless helpers for screen orientation, bitmap scaling, guessing a MIME type from a file
 * name, and parsing or formatting values exchanged as strings, such as bracketed lists, key-value
 * entries, status names, minute counts and resolution labels. Each method works on its arguments
 * alone and shares no state with the others.
 */
package com.ralreren.geneliveman.wifi;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.HashMap;
import java.util.Map;

/**
 * c端公共方法
 *
 */
public class PublicUtils {
	/**是否横竖版登陆*/
	public static boolean isLand(Context mContext){
		Configuration mConfiguration=mContext.getResources().getConfiguration();
		
		int ori = mConfiguration.orientation; //获取屏幕方向  
        // Only landscape returns true; portrait, square and undefined orientations all give false.
        if(ori == Configuration.ORIENTATION_LANDSCAPE){ //如果是横屏   
        	return true;
        }else if(ori == Configuration.ORIENTATION_PORTRAIT) {//如果是竖屏  
        	return false;
        }  
		return false;
	}
	/**smaill bitmap bmp 宽或者高至 width*/
    public static Bitmap small(Bitmap bitmap,int width) {  
    	Matrix matrix = new Matrix();  
        // The longer side scales to width and the aspect ratio is kept: 400×200 with width 100
        // gives 100×50.
        float scale = (float) width / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.postScale(scale, scale);  
        return Bitmap.createBitmap(bitmap,0, 0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);  
    }  
    
    
	/**获取媒体类型，图片还是视频*/
	public static String thisFileType(String name){

        String type ="";String end=name.substring(name.lastIndexOf(".") +1,name.length()).toLowerCase();
        
        if(end.equalsIgnoreCase("jpg")||end.equalsIgnoreCase("png")){//图片分享
           type="image";

        }else if(end.equalsIgnoreCase("3gp")||end.equalsIgnoreCase("mp4")){//视频分享
        	type="video";

        }else{
        	type="*";
        }
        type +="/*";
        
        return type;
        
	}
	
	
	
	
	
	/**
	 * 将 通过 value ="[,]" 表示 数组关系 的 字符串 转换为 字符串数组
	 * @param inputStr
	 * @return
	 */
	public static String[] getStringArray(String inputStr){
		String[] array = new String[] {};
		int index = inputStr.indexOf("[");
		if (inputStr.endsWith("]") && index == 0) {
			// Quotes are removed as well, so ["a","b"] gives {a, b}; "[]" gives one empty string,
			// while input without the brackets gives an empty array.
			inputStr = inputStr.replace("[", "").replace("]", "").replace("\"", "");
			array = inputStr.split(",");
		}
		return array;
	}
	
	/**
	 * 判断当前值在此数组中的那个位置
	 * @param value
	 * @param array
	 * @return
	 */
	public static int getIndexFromArray(String value, String[] array){
		try {
			int size = array.length;
			for (int i = 0; i < size; i++) {
				// A missing value and a match at index 0 both return 0, and so does a null array
				// or a null value through the catch.
				if (value.equals(array[i])) {
					return i;
				}
			}
			return 0;
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}
   
	
	/**
     * 将key:value 的String 输入流 转换为 hashmap
     *
     * @param inputStr
     * @return
     */
    public static Map<String, String> getMapFromString(String inputStr) {
        Map<String, String> map = new HashMap<String, String>();
        int index = inputStr.indexOf("[");
        if (inputStr.endsWith("]") && index == 0) {
            inputStr = inputStr.replace("[", "").replace("]", "");
            // Entries are split between "}" and "{", so a comma inside a value stays in it.
            String[] array = inputStr.trim().isEmpty() ? new String[0] : inputStr.split("\\}\\s*,\\s*\\{");

            for (String info : array) {
                info = info.replace("{", "").replace("}", "");
                // Only the text before the first ": is the key, and only the part after it up to
                // any next ": is the value. [{"mode":"auto"}] gives {mode=auto}, and an entry with
                // no ": throws ArrayIndexOutOfBoundsException.
                String key = info.split("\":")[0].replace("\"", "");
                String value = info.split("\":")[1].replace("\"", "");
                map.put(key, value);
            }
        }
        return map;
    }

    public static int getAppStatus(String info){
    	int appStatus=0;
    	if (info==null) {
    		return appStatus;
    	}
    	// Unknown names map to 0, the same as idle and null.
    	if (info.equals("idle")) {
    		appStatus=0;
		}else if (info.equals("vf")) {
			appStatus=1;
		}else if (info.equals("record")) {
			appStatus=2;
		}else if (info.equals("capture")){
			appStatus=3;
		}
    	return appStatus;
    }
    /**
     * mim转为小时
     * @param info
     * @return
     */
    public static String getTime(String info){
    	// Turns minutes into zero-padded hours and minutes: "135" gives "02:15" and "6000" gives
    	// "100:00"; non-numeric input throws NumberFormatException.
    	int min=Integer.parseInt(info);
    	int hour=min/60;
    	min=min % 60;
    	String hourStr=hour<10 ? "0"+hour:hour+"";
    	String minStr=min<10 ? "0"+min : min+"";
    	return hourStr+":"+minStr;
    }
    
	public static String getVideoResolution(String info){
		// Keeps the part after the first x and before the next P, then turns spaces into P/:
		// "1920x1080 60P" gives "1080P/60". Input without an x throws
		// ArrayIndexOutOfBoundsException.
		return info.split("x")[1].split("P")[0].replace(" ", "P/");
	}
	/**
	 * 返回相框内图片尺寸
	 */
	public static String getPhotoSize(String info){
		// Returns the text up to the first M plus M: "12M 4:3" gives "12M". Input without an M
		// comes back whole with M appended.
		return info.split("M")[0]+"M";
	}
	/**
	 * 返回viedo fov
	 */
	public static String getVideoFov(String info){
		 String str="";
		try {
			 // Takes the first letter of the third underscore-separated part, upper-cased:
			 // "a_b_wide" gives "W". Fewer parts or an empty third part leave an empty string.
			 str=   info.split("_")[2].substring(0,1).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	/**转换MB*/
	public static String getformatMB(long size){
		// Converts bytes to mebibytes with two decimals in the default locale: 1572864 gives
		// 1.50MB.
		String returnStr= String.format("%.2f",size/(1024.0*1024));
		
		return returnStr+"MB";
	}
	
	
}
