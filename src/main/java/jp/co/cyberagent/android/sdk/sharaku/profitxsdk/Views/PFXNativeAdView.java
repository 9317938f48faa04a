/*
 * Displays one native ad inside a view: it fetches the ad for a tag ID, binds it to the child
 * views, fires its impression and reschedules itself on a refresh timer. load posts loadOnUiThread
 * to the UI thread, and a successful fetch stores the ad, notifies the inherited listener and
 * binds each child view through PFXAd_AdView.loadInfo. If the hosting activity is visible, it then
 * sends the impression and calls setAdRotation, whose timer task calls load again. Refreshing
 * therefore repeats while the view is unpaused and each fetch succeeds and can send its
 * impression.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.text.MessageFormat;
import java.util.TimerTask;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAdSpot;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAd_AdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXSystemServiceUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXViewUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;

public class PFXNativeAdView extends PFXAdView {
	private static final String PROFITX_TAGID = "profitx_tagid";
	/**
	 * Holds the last ad fetched successfully; it is replaced on each successful load and left
	 * unchanged when a fetch returns nothing or fails.
	 */
	PFXAd mCurrentAd;

	public PFXNativeAdView(final Activity activity, final String tagId) {
		this(activity, tagId, null);
	}

	/**
	 * A view inflated from XML starts with a null tag and depends on the profitx_tagid attribute
	 * being read at load time.
	 */
	public PFXNativeAdView(Context context, AttributeSet attrs) {
        this(context, null, attrs);
	}

    private PFXNativeAdView(Context context, String tagId, AttributeSet attrs) {
        super(context, attrs);
        mTagId = tagId;
    }

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mIsPaused) {
			resume();
		}
		invalidate();
	}
	
	public void load() {
		PFXThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadOnUiThread();
			}
		});
	}
	
	void loadOnUiThread() {
		final String iLogMsg = MessageFormat.format("NativeAdView Load(isPaused={0})[PFXI1009]", mIsPaused);
		PFXLogServiceClient.sharedInstance(mContext, mTagId).postInfoMessage(
				"PFXNativeAdView", "load()", iLogMsg);
		
		// While paused, only the info log is posted: nothing is fetched and the listener is not
		// called.
		if (!mIsPaused) {
			// A non-empty tag from the XML attributes replaces mTagId on every load, so it wins
			// over the constructor value.
			if (mAttrs != null) {
				String tagId = mAttrs.get(PROFITX_TAGID);
				if (!TextUtils.isEmpty(tagId)) {
					mTagId = tagId;
				}
			}

			if (TextUtils.isEmpty(mTagId)) {
				if (mListener != null) {
					// An empty tag is reported only when a listener is set; otherwise the load
					// ends silently.
					mListener.onFailedToLoad(MessageFormat.format("tagIdが不正です。（tagId={0}）", ""));
				}
			} else {
                PFXAdSpot.sharedSpot(mContext, mTagId).fetchAd(new PFXNativeManager.PFXFetchAdListener() {
                    @Override
                    public void onResponse(final PFXAd info) {
                        if (info == null) {
                            if (mListener != null) {
                                mListener.onFailedToLoad(MessageFormat.format("広告取得処理は正常に終了しましたが、取得した広告はありません。", ""));
                            }
                            return;
                        } else {
                            // 0以下の場合は前回のリフレッシュインターバルを上書きしない
                            if (info.getRefreshInterval() > 0) {
                                // Example: responses with intervals 30, then 0, then 45 leave
                                // mRefreshInterval at 30, 30 and then 45.
                                mRefreshInterval = info.getRefreshInterval();
                            }
                            mCurrentAd = info;
                            info.setDefaultSponsoredByMessage(mDefaultSponsoredByMessage);
                            if (mListener != null) {
                                mListener.onLoad(info);
                            }
                            // Views are bound after onLoad, so the listener sees the ad before the
                            // child views are filled.
                            PFXViewUtil.handleViews(PFXNativeAdView.this, new PFXViewUtil.PFXViewHandle() {
                                @Override
                                public void handle(View v) {
                                    PFXAd_AdView.loadInfo(mContext, info, v);
                                }
                            });

                            // An ad that cannot be shown is still stored and bound, but it gets no
                            // impression and no rotation timer, so refreshing stops until load is
                            // called again.
                            if (canSendImp()) {
                                info.sendImpression(mContext);
                                setAdRotation();
                            } else if (mListener != null) {
                                mListener.onFailedToLoad(MessageFormat.format("広告を表示するための広告枠が画面上に存在しないようです。", ""));
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(String message) {
                        if (mListener != null) {
                            mListener.onFailedToLoad(message);
                        }
                    }
                });
			}
		}
	}
	
	@Override
	public void pause() {
		super.pause();
		final String iLogMsg = MessageFormat.format("NativeAdView Pause[PFXI1010]", "");
		PFXLogServiceClient.sharedInstance(mContext, mTagId).postInfoMessage(
				"PFXNativeAdView", "pause()", iLogMsg);
	}
	
	@Override
	public void resume() {
		super.resume();
		final String iLogMsg = MessageFormat.format("NativeAdView Resume[PFXI1011]", "");
		PFXLogServiceClient.sharedInstance(mContext, mTagId).postInfoMessage(
				"PFXNativeAdView", "resume()", iLogMsg);
	}
	
	@Override
	void setAdRotation() {
        // The task stops the timer before calling load, which keeps at most one pending timer per
        // cycle; mRefreshInterval is passed as the delay.
        startRefreshTimer(new TimerTask() {
            @Override
            public void run() {
                stopRefreshTimer();
                load();
            }
        }, mRefreshInterval);
	}

    /**
     * Returns true for any non-Activity context; for an Activity, the app must be in the
     * foreground and this activity must be on top. Example: package a.b with local class name
     * ui.Main is checked as a.b.ui.Main.
     */
    boolean canSendImp() {
        boolean canSend = true;
        if (getContext() instanceof Activity) {
            Activity activity = (Activity)getContext();
            StringBuilder activityClassName = new StringBuilder(activity.getPackageName());
            activityClassName.append(".").append(activity.getLocalClassName());
            if (PFXSystemServiceUtil.isForeGround(mContext)
                    && PFXSystemServiceUtil.isTopActivity(mContext, activityClassName.toString())) {
            } else {
                canSend = false;
            }
        }

        return canSend;
    }
}
