package com.ralreren.geneliveman.wifi;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    /**
     * 将key:value 的String 输入流 转换为 hasmap
     *
     * @param inputStr
     * @return
     */
    public static Map<String, String> getMapFromString(String inputStr) {
        // Parses only "[...]" input and returns an empty map otherwise. Example:
        // [{"a":"1"},{"b":"2"}] gives {a=1, b=2}, and "[]" an empty map. An entry without ":
        // throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<String, String>();
        int index = inputStr.indexOf("[");
        if (inputStr.endsWith("]") && index == 0) {
            inputStr = inputStr.replace("[", "").replace("]", "");
            // Entries are split between "}" and "{", so a comma inside a value stays in it.
            String[] array = inputStr.trim().isEmpty() ? new String[0] : inputStr.split("\\}\\s*,\\s*\\{");

            for (String info : array) {
                info = info.replace("{", "").replace("}", "");
                String key = info.split("\":")[0].replace("\"", "");
                String value = info.split("\":")[1].replace("\"", "");
                map.put(key, value);
            }
        }
        return map;
    }


}
