/*
 * Converts between JSON text and Java values with one shared Gson instance. Serialization sends
 * strings and boxed primitives to ObjectHelper, formats dates with a fixed pattern, and hands
 * everything else to Gson. For deserialization, each array overload builds a list through the
 * matching list overload and then calls ObjectHelper.convertArray. The Class-based list path does
 * not use Gson for the whole list: fromListJson strips the outer brackets and uses parseListJson's
 * brace counting to cut out each element. List conversions print and swallow exceptions, but map
 * and object conversions let Gson's exceptions reach the caller.
 */
package com.quaremex.meterpacket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Json(String) 与 Object对象 相互转换助手
 */
public class JsonHelper {

    /**
     * Every method in this class uses this one Gson instance.
     */
    private static final Gson gson = new Gson();

    public static String convertObjectToString(Object object){
        if (object == null) {
            return null;
        }
        if (object instanceof String
        || object instanceof Integer
        || object instanceof Long
        || object instanceof Float
        || object instanceof Double
        || object instanceof Boolean
        || object instanceof Character
        || object instanceof Byte) {
            // Strings and boxed primitives skip Gson, so a String comes back without JSON quotes.
            return ObjectHelper.trimEmptyToNull(object);
        } else if (object instanceof Date) {
            // Dates use a fixed year-month-day hour:minute:second pattern instead of Gson's
            // default date form.
            return StringHelper.date2Str((Date) object, "yyyy-MM-dd HH:mm:ss");
        } else {
            return gson.toJson(object);
        }
    }

    public static Object[] convertStringToArray(Class cls, String json){
        Object[] arrayRet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            arrayRet = ObjectHelper.convertArray(convertStringToList(cls, json));
        }
        return arrayRet;
    }

    public static Object[] convertStringToArray(Type typeOfList, Class rootClass, String json){
        Object[] arrayRet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            arrayRet = ObjectHelper.convertArray(convertStringToList(typeOfList, rootClass, json));
        }
        return arrayRet;
    }

    public static Object[] convertStringToArray(TypeToken typeTokenOfList, String json){
        Object[] arrayRet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            arrayRet = ObjectHelper.convertArray(convertStringToList(typeTokenOfList, json));
        }
        return arrayRet;
    }

    /**
     * Parse errors are printed and then swallowed, so callers get null for both empty and
     * malformed input.
     */
    public static List convertStringToList(Class cls, String json){
        List list = null;
        try {
            if (!ObjectHelper.isEmptyValue(json)) {
                // A bare Class carries no element type, so Gson would build generic maps here
                // instead of cls instances; fromListJson parses each element against cls instead.
                list = fromListJson(json, cls);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List convertStringToList(Type type, Class rootClass, String json){
        List list = null;
        try {
            if (!ObjectHelper.isEmptyValue(json)) {
                // The Type carries the full generic list type, so Gson can build the elements
                // directly.
                list = gson.fromJson(json, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List convertStringToList(TypeToken typeToken, String json){
        List list = null;
        try {
            if (!ObjectHelper.isEmptyValue(json)) {
                list = gson.fromJson(json,  typeToken.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List convertStringToListMap(String json){
        List listMap = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            try {
                listMap = gson.fromJson(json, new ListOfMapTypeToken().getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listMap;
    }

    public static Map convertStringToMap(String json){
        Map map = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            // Unlike the list conversions, malformed JSON here throws Gson's exception to the
            // caller.
            map = gson.fromJson(json, new MapTypeToken().getType());
        }
        return map;
    }

    public static Object convertStringToObject(Class cls, String json){
        Object objet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            // Map.class and Object.class both pass this check, because Map is assignable to each,
            // so both go to convertStringToMap; HashMap.class fails it and goes straight to Gson.
            if (cls.isAssignableFrom(Map.class)) {
                objet = convertStringToMap(json);
            } else {
                objet = gson.fromJson(json, cls);
            }
        }
        return objet;
    }

    public static Object convertStringToObject(Type type, Class rootClass, String json){
        Object objet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            objet = gson.fromJson(json, type);
        }
        return objet;
    }

    public static Object convertStringToObject(TypeToken typeToken, String json){
        Object objet = null;
        if (!ObjectHelper.isEmptyValue(json)) {
            objet = gson.fromJson(json, typeToken.getType());
        }
        return objet;
    }

    public static List fromListJson(String json, Class rootClass){
        if (json == null) {
            return null;
        }
        // Assumes the text is wrapped in brackets and drops the first and last characters without
        // checking them, e.g. "[1, 2]" becomes "1, 2".
        String orgJson = json.substring(1, json.length() - 1);
        List rootList = new ArrayList();
        // Any "{" in the content selects the object path, even one inside a quoted value.
        if (orgJson.contains("{")) {
            List<String> listMapStr = new ArrayList<String>();
            parseListJson(listMapStr, orgJson);
            for (String eleJsonStr : listMapStr) {
                // Map and Object element classes parse each element as a map.
                if (rootClass.isAssignableFrom(Map.class)) {
                    Map map = (Map) gson.fromJson(eleJsonStr, new MapElementTypeToken().getType());
                    rootList.add(map);
                } else {
                    Object rootObj = gson.fromJson(eleJsonStr, rootClass);
                    rootList.add(rootObj);
                }
            }
        } else if (rootClass == String.class) {
            // Strings go to Gson with the full original text, so quoted commas stay inside their
            // element.
            rootList = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
        } else {
            // Plain splitting: "1, ,2" yields "1", " ", "2"; the blank piece is skipped and the
            // others are trimmed.
            String[] orgStrArray = orgJson.split(",");
            for (int i = 0; i < orgStrArray.length; i++) {
                String str = orgStrArray[i];
                if ((str == null) || ("".equals(str.trim()))) {
                    continue;
                }
                // Other element types keep the trimmed text, including any surrounding quotes;
                // String lists are parsed above.
                Object object = str.trim();
                // The order of these checks matters for broad classes: Number.class matches
                // Integer first, so "3" becomes Integer 3 but "3.5" throws NumberFormatException.
                if (rootClass.isAssignableFrom(Integer.class)) {
                    object = Integer.parseInt(str.trim());
                } else if (rootClass.isAssignableFrom(Long.class)) {
                    object = Long.parseLong(str.trim());
                } else if (rootClass.isAssignableFrom(Double.class)) {
                    object = Double.parseDouble(str.trim());
                } else if (rootClass.isAssignableFrom(Float.class)) {
                    object = Float.parseFloat(str.trim());
                }
                rootList.add(object);
            }
        }
        return rootList;
    }

    /**
     * Cuts a comma-separated run of top-level objects into one string per object and appends them
     * to startList. It expects each piece to start with "{" after trimming. i1 counts the opening
     * braces and i2 the closing braces; an object ends when the two counts are equal.
     */
    public static void parseListJson(List<String> startList, String orgJson){
        boolean needParse = true;
        String startToken = "{";
        String endToken = "}";
        while (needParse) {
            orgJson = orgJson.trim();
            // starts at 1 to include the leading "{"
            int jsonEndIndex = 1;
            int i1 = 1;
            int i2 = 0;
            // The first character is taken to be the "{" already counted by i1 = 1.
            String notCheckJson = orgJson.substring(1);
            while (i1 != i2) {
                int startIndex = notCheckJson.indexOf(startToken);//"{"
                int endIndex = notCheckJson.indexOf(endToken);//"}"
                if ((startIndex == -1) && (endIndex == -1)) {
                    // Braces ran out before the counts balanced.
                    throw new IllegalArgumentException("Unbalanced braces in list json");
                }
                // The next brace opens a new level, or only opening braces remain.
                if (((startIndex >= 0) && (startIndex < endIndex))
                        || (endIndex == -1)) {
                    i1++;
                    // The end index moves past the skipped text and the brace. For
                    // "{a:{b:1}},{c:2}" it goes 1→4→8→9, so the first piece is "{a:{b:1}}".
                    jsonEndIndex = jsonEndIndex + startIndex;
                    jsonEndIndex = jsonEndIndex + 1;
                    notCheckJson = notCheckJson.substring(startIndex + 1);
                } else if ((endIndex >= 0) && (endIndex < startIndex)
                        || (startIndex == -1)) {
                    i2++;
                    jsonEndIndex = jsonEndIndex + endIndex;
                    jsonEndIndex = jsonEndIndex + 1;
                    notCheckJson = notCheckJson.substring(endIndex + 1);
                }
            }
            notCheckJson = notCheckJson.trim();
            String endJson = orgJson.substring(0, jsonEndIndex);
            startList.add(endJson);
            // Another object follows only after a comma; any other remaining text ends parsing and
            // is ignored.
            if (notCheckJson.startsWith(",")) {
                orgJson = notCheckJson.substring(1);
                needParse = true;
            } else {
                needParse = false;
            }
        }
    }

}
