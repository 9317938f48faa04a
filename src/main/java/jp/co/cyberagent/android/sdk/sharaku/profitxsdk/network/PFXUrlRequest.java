/*
 * Volley delivers both callbacks on the main thread. Success does nothing, and failure only writes
 * an error log line.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;

/**
 * A GET of the url through the SDK's queue; the answer is not used.
 */
public class PFXUrlRequest {

    public static void request(Context context, String url) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("request failed " + error);
            }
        });
        // add returns at once and the request runs on the queue's threads, so the caller never
        // learns of a failure.
        PFXNetworking.getInstance().getRequestQueue(context).add(request);
    }
}
