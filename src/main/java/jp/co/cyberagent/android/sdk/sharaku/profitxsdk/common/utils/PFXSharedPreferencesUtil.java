/*
 * Stores lists and integers in an app-private SharedPreferences file named by the caller. Every
 * call looks the file up again by name. Writes go through apply, so they return before the value
 * reaches disk.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Values kept in the named preferences; a list is stored as a JSON array.
 */
public class PFXSharedPreferencesUtil {

    public static void setArrayList(Context context, ArrayList list, String prefName, String key) {
        // The whole list is replaced under the key. Its elements become JSON values, so only types
        // JSONArray can hold survive the round trip.
        getPreferences(context, prefName).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public static ArrayList getArrayList(Context context, String prefName, String key) throws JSONException {
        // A key never written reads as "[]", so the result is an empty list rather than null.
        // Elements are whatever JSONArray.get returns for each parsed value.
        JSONArray array = new JSONArray(getPreferences(context, prefName).getString(key, "[]"));
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    public static void setInteger(Context context, Integer value, String prefName, String key) {
        getPreferences(context, prefName).edit().putInt(key, value).apply();
    }

    public static Integer getInteger(Context context, String prefName, String key) {
        // A missing key reads as 0, so a stored 0 and nothing stored look the same.
        return getPreferences(context, prefName).getInt(key, 0);
    }

    private static SharedPreferences getPreferences(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
