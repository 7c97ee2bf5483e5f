/*
 * Classifies a string as a JSON object, a JSON array or neither, judging only by its first
 * character.
 */
package com.priberix.upgrade.model;

import android.text.TextUtils;

public class JsonType {
    public enum JSON_TYPE{
        JSON_TYPE_OBJECT,
        JSON_TYPE_ARRAY,
        JSON_TYPE_ERROR
    }
    public static JSON_TYPE getJSONType(String str){
        // Null or empty input is reported as an error rather than throwing.
        if(TextUtils.isEmpty(str)) return JSON_TYPE.JSON_TYPE_ERROR;

        char firstChar = str.charAt(0);

        // Leading whitespace is not skipped, so " {" counts as an error.
        return (firstChar == '{') ? JSON_TYPE.JSON_TYPE_OBJECT :
                ((firstChar == '[') ? JSON_TYPE.JSON_TYPE_ARRAY : JSON_TYPE.JSON_TYPE_ERROR);
    }
}
