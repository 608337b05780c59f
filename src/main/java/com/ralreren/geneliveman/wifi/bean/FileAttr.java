/*
 * Describes one file on a device reached through LMWifiApi, built from a JSON listing in which
 * each object maps file names to creation-time strings. getFileAttr parses that listing, skips
 * directories, hidden files and ".thm" entries, and links each "_thm" cover to the file sharing
 * its base name instead of listing the cover itself. The remaining files come back newest first.
 * The static helpers filter that list by type bit or find and remove entries by uri, and
 * Parcelable support carries an instance, with its linked cover, between components.
 */
package com.ralreren.geneliveman.wifi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralreren.geneliveman.wifi.LMWifiApi;
import com.ralreren.geneliveman.wifi.PublicUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FileAttr implements Parcelable, Comparable<FileAttr> {
    /**
     * Pattern every createTime must match for compareTo to order it; a string that fails to parse
     * makes compareTo return 0.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String name;
    private String createTime;
    private int fileType;
    private String uri;
    private String thumbFile;
    private String thumbFileUrl;
    private int width;
    private int height;
    private long duration;
    /**
     * Cover entry linked by getFileAttr; null when no "_thm" file shares this file's base name.
     */
    private FileAttr thumbVideo;

    /**
     * The types are bit values so getSpecifiedFileAttr can mask them; FILE_TYPE_ALL is -1 with
     * every bit set, so it matches both, while a file of type 0 matches no mask.
     */
    public static final int FILE_TYPE_PHOTO = 0x01;
    public static final int FILE_TYPE_VIDEO = 0x02;
    public static final int FILE_TYPE_ALL = -1;

    public FileAttr(String name, String createTime, LMWifiApi api) {
        this.name = name;
        this.createTime = createTime;
        setUri(api.getImageUrl(name, createTime));
        String mime = PublicUtils.thisFileType(name);
        if ("image/*".equals(mime)) {
            this.fileType = FILE_TYPE_PHOTO;
        } else if ("video/*".equals(mime)) {
            this.fileType = FILE_TYPE_VIDEO;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * If parsing throws, for example because an element is not a JSON object, the exception is
     * caught and the files collected so far are returned unsorted.
     */
    public static List<FileAttr> getFileAttr(Object info, LMWifiApi api) {
        HashMap<String, FileAttr> fileMap = new HashMap<String, FileAttr>();
        HashMap<String, FileAttr> thumbMap = new HashMap<>();
        List<FileAttr> files = new ArrayList<FileAttr>();
        try {
            JSONArray jsonArray = JSONArray.parseArray(info.toString());

            int size = jsonArray.size();

            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                // 每一项的key为文件名，value为创建时间
                Set<String> keys = jsonObject.keySet();
                for (String name : keys) {
                    final String createTime = jsonObject.getString(name);
                    String nameWithoutExt = null;

                    // 过滤目录、隐藏文件和.thm文件
                    if (name.endsWith("/")
                            || name.startsWith(".")
                            || name.toLowerCase().endsWith(".thm")) {
                        continue;
                    }

                    // A name with no extension leaves nameWithoutExt null, so all such files share
                    // the null key in both maps.
                    int indexExt = name.lastIndexOf('.');
                    if (indexExt > 0) {
                        nameWithoutExt = name.substring(0, indexExt);
                    }

                    // Example: "clip_thm.jpg" gives base "clip_thm", which becomes key "clip";
                    // replace removes every "_thm", so "a_thm_b_thm" becomes "a_b".
                    if (nameWithoutExt != null && nameWithoutExt.endsWith("_thm")) {
                        // 把封面信息加入到视频文件中
                        nameWithoutExt = nameWithoutExt.replace("_thm", "");
                        FileAttr file = new FileAttr(name, createTime, api);
                        thumbMap.put(nameWithoutExt, file);
                        // A cover may appear before or after its file in the listing; this handles
                        // the file seen first, and the else branch handles the cover seen first.
                        if (fileMap.containsKey(nameWithoutExt)) {
                            fileMap.get(nameWithoutExt).setThumbVideo(file);
                        }

                    } else {
                        FileAttr file = new FileAttr(name, createTime, api);
                        if (thumbMap.containsKey(nameWithoutExt)) {
                            file.setThumbVideo(thumbMap.get(nameWithoutExt));
                        }
                        files.add(file);
                        // A later file with the same base name replaces this map entry, so a cover
                        // that arrives afterwards attaches only to that later file.
                        fileMap.put(nameWithoutExt, file);
                    }
                }
            }
            // compareTo puts the newest creation time first.
            Collections.sort(files);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Builds a new list and leaves the input unchanged.
     */
    public static List<FileAttr> getSpecifiedFileAttr(List<FileAttr> files, int type) {
        List<FileAttr> myFiles = new ArrayList<>();
        for (FileAttr file : files) {
            if ((file.fileType & type) != 0) {
                myFiles.add(file);
            }
        }
        return myFiles;
    }

    /**
     * Returns 0 both when the first element matches and when none matches.
     */
    public static int getPosition(String uri, List<FileAttr> newFiles) {
        int position = 0;
        int size = newFiles.size();
        for (int i = 0; i < size; i++) {
            final FileAttr file = newFiles.get(i);
            if (file.getUri().equals(uri)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public static void removePositionFileAttr(String uri, List<FileAttr> newFiles) {
        int size = newFiles.size();
        // Only the first matching entry is removed, and the break stops the loop before the
        // shifted indices are read.
        for (int i = 0; i < size; i++) {
            final FileAttr file = newFiles.get(i);
            if (file.getUri().equals(uri)) {
                newFiles.remove(i);
                break;
            }
        }
    }


    public String getUri() {
        return uri;
    }

    /**
     * Falls back to the file's own uri when no cover is linked.
     */
    public String getVideoThumbUri() {
        return (thumbVideo != null ? thumbVideo.getUri() : getUri());
    }

    /**
     * Checks thumbFile but returns thumbFileUrl; setThumbFile sets the two together.
     */
    public String getThumbUri() {
        if (TextUtils.isEmpty(thumbFile)) {
            return getUri();
        } else {
            return thumbFileUrl;
        }
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isImage() {
        return (fileType == FILE_TYPE_PHOTO);
    }

    public boolean isVideo() {
        return (fileType == FILE_TYPE_VIDEO);
    }

    public String getThumbFile() {
        return this.thumbFile;
    }

    public void setThumbFile(String thumbFile, LMWifiApi api) {
        this.thumbFile = thumbFile;
        // Uses the createTime held now; a later setCreateTime leaves this URL unchanged.
        this.thumbFileUrl = api.getImageUrl(thumbFile, createTime);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public FileAttr getThumbVideo() {
        return thumbVideo;
    }

    public void setThumbVideo(FileAttr thumbVideo) {
        this.thumbVideo = thumbVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in FileAttr(Parcel).
        dest.writeString(this.name);
        dest.writeString(this.createTime);
        dest.writeInt(this.fileType);
        dest.writeString(this.uri);
        dest.writeString(this.thumbFile);
        dest.writeString(this.thumbFileUrl);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.duration);
        // Writes the linked cover recursively, including its own thumbVideo field.
        dest.writeParcelable(this.thumbVideo, flags);
    }

    protected FileAttr(Parcel in) {
        this.name = in.readString();
        this.createTime = in.readString();
        this.fileType = in.readInt();
        this.uri = in.readString();
        this.thumbFile = in.readString();
        this.thumbFileUrl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.duration = in.readLong();
        // The class loader lets readParcelable find the CREATOR of the nested FileAttr.
        this.thumbVideo = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<FileAttr> CREATOR = new Parcelable.Creator<FileAttr>() {
        @Override
        public FileAttr createFromParcel(Parcel source) {
            return new FileAttr(source);
        }

        @Override
        public FileAttr[] newArray(int size) {
            return new FileAttr[size];
        }
    };

    @Override
    public int compareTo(FileAttr another) {
        try {
            // The operands are swapped to get descending order: if another was created an hour
            // after this, the result is positive, so this sorts after it.
            return DATE_FORMAT.parse(another.createTime).compareTo(DATE_FORMAT.parse(createTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileAttr fileAttr = (FileAttr) o;
        // Equality depends on name alone, so entries with different createTime or uri still
        // compare equal.
        return TextUtils.equals(name, fileAttr.name);
    }
}
