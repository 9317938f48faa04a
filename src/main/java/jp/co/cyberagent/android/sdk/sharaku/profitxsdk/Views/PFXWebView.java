/*
 * Runs an ad call inside a JavaScript-enabled WebView and turns its answer into a JSON array for a
 * listener. The page signals its result by navigating to a pfx-ad-res: URL, which
 * shouldOverrideUrlLoading intercepts; it URL-decodes the rest as UTF-8, parses it and calls
 * onAdCallResponse. Decode or parse failures and load errors with a negative code report an empty
 * array instead, so the listener still gets a result in those cases.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;

import org.json.JSONArray;
import org.json.JSONException;

public class PFXWebView extends WebView {
    /**
     * Set by loadUrl(url, listener); a later call replaces it, so callbacks still pending from an
     * earlier load reach the newer listener.
     */
    PFXWebViewAdCallListener mListener;
    private static final String PFX_AD_RESPONSE_SCHEME_WITH_COLON = "pfx-ad-res:";

    @SuppressLint("SetJavaScriptEnabled")
    public PFXWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each ad call go to the network rather than reuse a cached response.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(">>>>>>>>PFXWebView shouldOverrideUrlLoading url " + url);
                boolean handled = false;
                if ((!TextUtils.isEmpty(url)) && url.startsWith(PFX_AD_RESPONSE_SCHEME_WITH_COLON)) {
                    try {
                        // Example: "pfx-ad-res:%5B1%5D" decodes to "[1]", which parses as a
                        // one-element array.
                        String dataString = URLDecoder.decode(url.substring(PFX_AD_RESPONSE_SCHEME_WITH_COLON.length()), "UTF-8");
                        JSONArray response = new JSONArray(dataString);
                        if (mListener != null) {
                            mListener.onAdCallResponse(response);
                        }
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.onAdCallResponse(new JSONArray());
                        }
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                        if (mListener != null) {
                            mListener.onAdCallResponse(new JSONArray());
                        }
                    }
                    // Returning true for a matched URL keeps the WebView from navigating to it;
                    // any other URL returns false and loads normally.
                    handled = true;
                }

                return handled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebViewClient ERROR_* codes are negative, so only those load failures are
                // logged and reported as an empty array.
                if (errorCode < 0) {
                    Logger.error(">>>>>>>>>>>>>>> onReceivedError " + errorCode + " " + failingUrl);
                    final String eLogMsg = MessageFormat.format("Sent AdCall Request... WebView Error failingUrl:{0} [PFXE1005]", failingUrl);
                    // An empty tag is passed because this view has no tag ID of its own.
                    PFXLogServiceClient.sharedInstance(context, "").postErrorMessage(
                            "WebViewClient#shouldOverrideUrlLoading", "onReceivedError", eLogMsg);
                    if (mListener != null) {
                        mListener.onAdCallResponse(new JSONArray());
                    }
                }
            }
        };
        setWebViewClient(webViewClient);
    }

    public void loadUrl(String url, PFXWebViewAdCallListener listener) {
        mListener = listener;
        loadUrl(url);
    }

    public interface PFXWebViewAdCallListener {
        public void onAdCallResponse(JSONArray response);
    }
}
