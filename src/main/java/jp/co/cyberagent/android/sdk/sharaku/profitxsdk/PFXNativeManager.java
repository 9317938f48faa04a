/*
 * Exposes a process-wide singleton entry point for native ads keyed by tag ID, handing loading,
 * fetching and list data-source work to the per-tag PFXAdSpot returned by sharedSpot(context,
 * tagId). The instance methods post their work to the UI thread through
 * PFXThreadUtil.runOnUiThread and then call into the spot, and prepareAd and fetchAd also log an
 * info message with PFXLogServiceClient for the same context and tag first. After a successful
 * response, fetchAd calls loadAd(null) on the same spot. The static helpers fire impression
 * tracker URLs and turn a tap into an ACTION_VIEW intent, either for the link itself or for a Play
 * Store market page.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXImpTrackerRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXUrlRequest;

public class PFXNativeManager extends PFXNativeManager_NativeViewTag {
    /**
     * The JVM initialises InstanceHolder only on the first getInstance call, so the singleton is
     * built lazily and exactly once without any explicit locking.
     */
    private static class InstanceHolder {
        private static final PFXNativeManager sInstance = new PFXNativeManager();
    }

    public static PFXNativeManager getInstance() {
        return InstanceHolder.sInstance;
    }


	/**
	 * Log level is set once, from the build environment: debug for DEV or STG, 0 for anything else.
	 */
	private PFXNativeManager() {
		if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV ||
                PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
            Logger.setLevel(Logger.DEBUG_LEVEL);
        } else {
            Logger.setLevel(0);
        }
	}

	public interface PFXPrepareAdListener {
		void onSuccess();
		void onFailure(String message);
	}

	public interface PFXFetchAdListener {
		void onResponse(final PFXAd info);
		void onErrorResponse(String message);
	}

    public interface PFXFetchAdsListener {
        void onResponse(final LinkedList<PFXAd> infos);
        void onErrorResponse(String message);
    }

	/**
	 * An empty or null tagId still posts the info log but skips loadAd, so the listener receives
	 * neither onSuccess nor onFailure in that case.
	 */
	public void prepareAd(final Context context, final String tagId, final PFXPrepareAdListener listener) {
		PFXThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                Logger.debug(PFXNativeManager.class, "prepareAd", "tagId " + tagId);
                final String iLogMsg = MessageFormat.format("Prepare NativeAd[PFXI1007]", "");
                PFXLogServiceClient.sharedInstance(context, tagId).postInfoMessage("PFXAd",
                        "prepareAd(context)", iLogMsg);

				if (!TextUtils.isEmpty(tagId)) {
					PFXAdSpot.sharedSpot(context, tagId).loadAd(listener);
				}
			}
		});
	}

    public void fetchAd(final Context context, final String tagId, final PFXFetchAdListener listener) {
        Logger.debug(PFXNativeManager.class, "fetchAd", "tagId " + tagId);
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String iLogMsg = MessageFormat.format("Fetch NativeAd[PFXI1008]", "");
                PFXLogServiceClient.sharedInstance(context, tagId).postInfoMessage("PFXAd",
                        "fetchAd(context, tagId, listener)", iLogMsg);

                // The wrapper forwards both outcomes to the caller's listener, and only the
                // success path adds a follow-up loadAd with no listener attached.
                PFXAdSpot.sharedSpot(context, tagId).fetchAd(new PFXFetchAdListener() {
                    @Override
                    public void onResponse(PFXAd info) {
                        listener.onResponse(info);
                        // preload the next ad for this spot
                        PFXAdSpot.sharedSpot(context, tagId).loadAd(null);
                    }

                    @Override
                    public void onErrorResponse(String message) {
                        listener.onErrorResponse(message);
                    }
                });
            }
        });
    }

    /**
     * Unlike fetchAd, this posts no info log and hands the caller's listener straight to the spot,
     * with no follow-up load afterwards.
     */
    public void fetchAds(final Context context, final String tagId, final PFXFetchAdsListener listener) {
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(PFXNativeManager.class, "fetchAds", "tagId " + tagId);
                PFXAdSpot.sharedSpot(context, tagId).fetchAds(listener);
            }
        });
    }

	/**
	 * インプレッション計測を発火させる（ユーザに表示されるかは考慮しない）
	 */
	public static void sendImpression(final Context context, final ArrayList<String> impTracker) {
        Logger.debug(PFXNativeManager.class, "sendImpression", "impTracker " + impTracker);
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty list fires nothing; otherwise each URL, duplicates included,
                // gets one PFXImpTrackerRequest in list order.
                if (impTracker != null && !impTracker.isEmpty()) {
                    for (String impTrackerUrl : impTracker) {
                        PFXImpTrackerRequest.request(context, impTrackerUrl);
                    }
                }
            }
        });
	}

	/**
	 * An empty linkUrl does nothing even when a bundle is given; with no bundle the link itself is
	 * opened, and with a bundle the market page opens and linkUrl is only passed to PFXUrlRequest.
	 */
	public static void onTap(final Context context, final String linkUrl, final String bundle) {
        Logger.debug(PFXNativeManager.class, "onTap", "linkUrl " + linkUrl);
		PFXThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(linkUrl)) {
					if (TextUtils.isEmpty(bundle)) {
						final Uri uri = Uri.parse(linkUrl);
	                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    // The context may not be an Activity, and starting an activity from a
	                    // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    context.startActivity(intent);
					} else {
						openPlayStore(context, linkUrl, bundle);
					}
				}
			}
		});
	}
	
    private static void openPlayStore(final Context context, final String linkUrl, final String bundle) {
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				try {
                    final Uri market = Uri.parse("market://details?id=" + bundle);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, market);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // The link request runs only after startActivity returns; if startActivity
                    // throws, for example because nothing handles the market scheme, the catch
                    // logs the error and linkUrl is never requested.
                    PFXUrlRequest.request(context, linkUrl);
                } catch (Exception e) {
                    Logger.error(e.getLocalizedMessage());
                }
            }
        });
    }
    
    /**
     * These static wrappers call the tag's spot directly on the caller's thread, without the
     * UI-thread hop the other methods use.
     */
    public static ArrayList<Object> newDataSource(Context context, ArrayList dataSource, String tagId) {
    	return PFXAdSpot.sharedSpot(context, tagId).newDataSource(dataSource);
    }

    public static void registerViewResource(Context context, String tagId, int pfxNativeListItemLayout, LayoutInflater inflater) {
    	PFXAdSpot.sharedSpot(context, tagId).registerViewResource(pfxNativeListItemLayout, inflater);
    }
    
    public boolean isTypePFXNativeListItem(Context context, String tagId, Class type) {
    	return PFXAdSpot.sharedSpot(context, tagId).isTypePFXNativeListItem(type);
    }
}
