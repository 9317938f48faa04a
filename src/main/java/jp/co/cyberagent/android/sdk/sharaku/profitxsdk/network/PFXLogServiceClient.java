/*
 * Sends INFO and ERROR log messages as JSON POST requests through a Volley queue, keeping one
 * client per tag id in a lazily created static map. sharedInstance keeps the first Context it is
 * given and returns the client for the id, creating it if absent. Each post formats the message
 * and builds a body from the app, device and ext bid-request strings plus that message. The URL is
 * built from the tag id and PFXIdfa's uid. A successful response can switch tracing off for that
 * client, after which its posts are skipped.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXIdfa;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestApp;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestDevice;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestExt;

import org.json.JSONException;
import org.json.JSONObject;

public class PFXLogServiceClient {

    private static final String SERVER_PROTOCOL = "https://";
    private static final String SERVER_HOSTNAME = "log.adlog.example";
    private static final String SERVER_POST_MESSAGE_PATH = "/api/v1/inputs";

    private static final String messageString = "{\"id\":\"%s\",\"type\":\"%s\",\"text\":%s,\"class\":{\"name\":\"%s\",\"method\":\"%s\",\"lineNumber\":%d},\"createdAt\":%d}";

    private static final Integer MAP_CAPACITY = 10;
    private static HashMap<String, PFXLogServiceClient> sSharedMap;
    /**
     * Set only by the first sharedInstance call; contexts passed later are ignored, and every
     * client uses this one for requests and identifiers.
     */
    private static Context sContext;

    String mTagId;
    /**
     * Starts true and is replaced by isTrace after each successful response; while false,
     * postMessage sends nothing.
     */
    boolean mTrace;

    public static PFXLogServiceClient sharedInstance(Context context, String id) {

        if (sContext == null) {
            sContext = context;
        }
        addClient(id);
        return sharedMap().get(id);
    }

    private static void addClient(String id) {

        if (!sharedMap().containsKey(id)) {
            sharedMap().put(id, new PFXLogServiceClient(id));
        }
    }

    private static HashMap<String, PFXLogServiceClient> sharedMap() {

        if (sSharedMap == null) {
            sSharedMap = new HashMap<String, PFXLogServiceClient>(MAP_CAPACITY);
        }
        return sSharedMap;
    }

    PFXLogServiceClient(String id) {
        mTagId = id;
        mTrace = true;
    }

    public void postInfoMessage(String className, String methodName, String messageText) {

        postMessage(className, methodName, "INFO", messageText);
    }

    public void postErrorMessage(String className, String methodName, String messageText) {

        postMessage(className, methodName, "ERROR", messageText);
    }

    private void postMessage(String className, String methodName, String type, String messageText) {

        if (mTrace) {

            // The id field is always empty and lineNumber is always 0. Callers pass only class and
            // method names. The text is quoted as a JSON string, so its quotes stay in the text.
            int lineNumber = 0;
            String msgText = String.format(messageString, "",  type, JSONObject.quote(messageText), className, methodName, lineNumber, System.currentTimeMillis());
            String url = getUrl(PFXIdfa.getUid(sContext));
            JSONObject params = getParams(sContext, mTagId, msgText);

            JsonObjectRequest request =
                    new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            params,
                            getListener(),
                            getErrorListener()
                    );

            RequestQueue queue = PFXNetworking.getInstance().getRequestQueue(sContext);

            // A 10000 ms timeout with zero retries means a failed post is attempted once and then
            // dropped, since the error listener does nothing with the failure.
            int custom_timeout_ms = 10000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(custom_timeout_ms, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            queue.add(request);
        }
    }

    private String getUrl(String uid) {

        return SERVER_PROTOCOL + SERVER_HOSTNAME + SERVER_POST_MESSAGE_PATH + "/" + mTagId + ".json" + getQueryParams(uid);
    }

    private String getQueryParams(String uid) {

        return "?uid=" + uid;
    }

    /**
     * Each value is the string returned by its getParameter call, and msg is left out when the
     * formatted message is empty.
     */
    private static JSONObject getParams(Context context, String tagId, String msg) {

        HashMapEX nameValues = new HashMapEX();
        nameValues.put("app", PFXBidRequestApp.getParameter(context, tagId));
        nameValues.put("device", PFXBidRequestDevice.getParameter(context, tagId));
        nameValues.put("ext", PFXBidRequestExt.getParameter(context, tagId));
        if (!TextUtils.isEmpty(msg)) {
            nameValues.put("msg", msg);
        }

        return new JSONObject(nameValues);
    }

    Response.Listener<JSONObject> getListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The new value applies only to this client, so clients for other tag ids keep
                // their own trace setting.
                PFXLogServiceClient.this.mTrace = PFXLogServiceClient.isTrace(response);
            }
        };
    }

    Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    // Tracing stays on unless the server explicitly answers context.trace = false.
    static boolean isTrace(JSONObject response) {

        // For example, {"context":{"trace":false}} gives false, while a response with no context
        // or no trace key keeps true.
        boolean result = true;
        try {
            if (response.has("context")) {
                JSONObject context = response.getJSONObject("context");
                if (context.has("trace")) {
                    result = context.getBoolean("trace");
                }
            }
        } catch (JSONException exception) {
        }
        return result;
    }
}
