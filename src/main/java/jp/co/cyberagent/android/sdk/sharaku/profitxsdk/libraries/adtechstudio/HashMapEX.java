/*
 * Builds a URL query string from a map of String keys and values.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HashMapEX extends HashMap<String, String> {

    /**
     * The entries as key=value pairs joined by '&', URL-encoded when encode is set.
     */
    public String getQuery(boolean encode) {
        StringBuilder query = new StringBuilder();
        // Pairs come in HashMap iteration order, not insertion order, e.g. {a=1, b=2} may give
        // "b=2&a=1".
        for (Map.Entry<String, String> entry : entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode ? encode(entry.getKey()) : entry.getKey()).append('=')
                    .append(encode ? encode(entry.getValue()) : entry.getValue());
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null key or value into the text "null" before encoding.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
