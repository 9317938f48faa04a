package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXWebView;

import org.json.JSONArray;

/**
 * Runs the ad call in one PFXWebView, made with the first getInstance call (on the main thread).
 * The page's pfx-ad-res: answer reaches the listener of the latest request.
 */
public class PFXAdCallRequestExecutor {

    private static PFXAdCallRequestExecutor sInstance;
    public final PFXWebView mWebView;

    public interface PFXAdCallQueueManagerListener {
        void onAdCallResponse(JSONArray bidExt);
    }

    public static synchronized PFXAdCallRequestExecutor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PFXAdCallRequestExecutor(context.getApplicationContext());
        }
        return sInstance;
    }

    private PFXAdCallRequestExecutor(Context context) {
        mWebView = new PFXWebView(context);
    }

    public void request(final PFXAdCallQueueManagerListener listener, String url) {
        mWebView.loadUrl(url, new PFXWebView.PFXWebViewAdCallListener() {
            @Override
            public void onAdCallResponse(JSONArray response) {
                listener.onAdCallResponse(response);
            }
        });
    }
}
