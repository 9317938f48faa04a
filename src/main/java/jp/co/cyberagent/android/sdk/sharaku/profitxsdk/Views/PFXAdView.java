package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

/**
 * Base of the ad views: a layout whose children show the ad, with the listener, the layout's
 * attributes, pause and resume, and the refresh timer.
 */
public class PFXAdView extends LinearLayout {

    public interface PFXAdViewListener {
        void onLoad(PFXAd ad);
        void onFailedToLoad(String message);
    }

    PFXAdViewListener mListener;
    Context mContext;
    String mTagId;
    /**
     * The layout's attributes by name; null when the view was built without attributes.
     */
    HashMap<String, String> mAttrs;
    boolean mIsPaused;
    /**
     * Seconds between two loads; 0 or less starts no timer.
     */
    int mRefreshInterval;
    String mDefaultSponsoredByMessage = ProFitXSDK.SDK_DEFAULT_SPONSORED_BY_MESSAGE;
    private Timer mRefreshTimer;

    public PFXAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (attrs != null) {
            mAttrs = new HashMap<String, String>();
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                mAttrs.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
            }
        }
    }

    public void setListener(PFXAdViewListener listener) {
        mListener = listener;
    }

    public void pause() {
        mIsPaused = true;
        stopRefreshTimer();
    }

    public void resume() {
        mIsPaused = false;
        setAdRotation();
    }

    void setAdRotation() {
    }

    synchronized void startRefreshTimer(TimerTask task, int interval) {
        stopRefreshTimer();
        if (interval > 0) {
            mRefreshTimer = new Timer(true);
            mRefreshTimer.schedule(task, interval * 1000L);
        }
    }

    synchronized void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
}
