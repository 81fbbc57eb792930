/*
 * Reads string fields from the top-level JSON object of a text, either several keys into a map or
 * one key as a string; errors are printed, not thrown.
 */
package com.evdavel.zsight.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

    public static Map<String, String> parseJson(String aStrResult, String[] aKeys) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONTokener jsonParser = new JSONTokener(aStrResult);
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            // A missing key throws JSONException and ends the loop, so the returned map keeps only
            // the keys read before it.
            for (int i = 0; i < aKeys.length; i++)
                map.put(aKeys[i], jsonObj.getString(aKeys[i]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static String ParseJson(String strResult, String key) {
        String nResult = "";
        try {
            JSONTokener jsonParser = new JSONTokener(strResult);
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            nResult = jsonObj.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nResult;
    }
}
