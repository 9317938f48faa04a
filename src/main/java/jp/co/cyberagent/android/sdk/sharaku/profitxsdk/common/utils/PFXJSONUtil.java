/*
 * Copies a JSON array's elements, in order, into a list of strings.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PFXJSONUtil {

    public static ArrayList<String> toList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        // Non-string elements such as numbers come back from getString as their text form.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
