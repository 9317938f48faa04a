package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXSharedPreferencesUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.ArrayUtil;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

import org.json.JSONException;

/**
 * Keeps one ad spot per tag id in a lazily created static map, and each spot owns its own
 * PFXAdPool. loadAd asks the server for ads when the pool holds fewer than the placement count,
 * warms the image cache, enqueues the ads and stores the ad positions and interval in shared
 * preferences. fetchAd and fetchAds serve ads from the pool, or load first and then call
 * themselves again. newDataSource inserts list items into a caller's data list at the stored
 * positions, plus repeats at the interval; registerViewResource must be called before it.
 */
public class PFXAdSpot extends PFXAdSpot_PFXNativeListType {

	// Class Variables
	private static Context sContext;
	/**
	 * Maps tag id to spot, so the same tag always gets the same instance and pool.
	 */
	private static HashMap<String, PFXAdSpot> sSharedSpotMap;
	private static final Integer SPOT_MAP_CAPACITY = 10;
	private static final Integer PLCMTCNT_MIN = 5;
	private static final Integer PLCMTCNT_MAX = 32;
	/**
	 * The default equals the minimum, so a server count of zero or less becomes 5.
	 */
	private static final Integer PLCMTCNT_DEFAULT = PLCMTCNT_MIN;
	private static final Integer INTERVAL_INVALID = 0;

	// Member Variables
	ArrayList<Integer> mAdPositions;
	Integer mInterval;
	LayoutInflater mInflater;
	int mLayoutId;
	Integer mPlcmtcnt;
	PFXAdPool mPool;
	String mTagId;

	public static PFXAdSpot sharedSpot(Context context, String tagId) {
		// Only the first context is kept; every spot and pool uses it, and later contexts are
		// ignored.
		if (sContext == null) {
			sContext = context;
		}
		addSpot(tagId);
		return sharedSpotMap().get(tagId);
	}

	private static void addSpot(String tagId) {
		if (!sharedSpotMap().containsKey(tagId)) {
			sharedSpotMap().put(tagId, new PFXAdSpot(tagId));
		}
	}

	private static HashMap<String, PFXAdSpot> sharedSpotMap() {
		if (sSharedSpotMap == null) {
			sSharedSpotMap = new HashMap<String, PFXAdSpot>(SPOT_MAP_CAPACITY);
		}
		return sSharedSpotMap;
	}

	PFXAdSpot(String tagId) {
		mTagId = tagId;
		mPool = new PFXAdPool(sContext, mTagId);
		mPlcmtcnt = PLCMTCNT_MIN;
	}

	void loadAd(final PFXNativeManager.PFXPrepareAdListener listener) {
		// mPlcmtcnt is always at least 5, so an empty pool (count 0 < 5) always leads to a
		// request.
		if (!needAds(mPlcmtcnt, mPool.count())) {
			if (listener != null) {
				listener.onFailure("pool np.");
			}
			return;
		}
		// If the pool is partly filled, the listener succeeds at once and may be notified again
		// when the response arrives.
		if ((mPool.count() > 0) && (listener != null)) {
			listener.onSuccess();
		}
		PFXAdRequest.requestAd(sContext, mTagId, new PFXAdRequest.PFXRequestAdListener() {
			public void onResponse(ArrayList<PFXAd> infos, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval) {
				// The server count is clamped to 5..32: 0 becomes 5, 3 becomes 5, 40 becomes 32.
				mPlcmtcnt = PFXAdSpot.getPlcmtcnt(plcmtcnt);
				for (PFXAd info : infos) {
					ImageLoader imageLoader = PFXNetworking.getInstance().getImageLoader(sContext);
					if (info.getIconImageUrl() != null) {
						// The image listeners are empty; these requests only fill the loader's
						// cache before the ad is shown.
						imageLoader.get(info.getIconImageUrl(), new ImageLoader.ImageListener() {
							public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							}

							public void onErrorResponse(VolleyError error) {
							}
						});
					}
					if (info.getMainImageUrl() != null) {
						imageLoader.get(info.getMainImageUrl(), new ImageLoader.ImageListener() {
							public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							}

							public void onErrorResponse(VolleyError error) {
							}
						});
					}
					if (info.getIMarkImageUrl() != null) {
						imageLoader.get(info.getIMarkImageUrl(), new ImageLoader.ImageListener() {
							public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							}

							public void onErrorResponse(VolleyError error) {
							}
						});
					}
					mPool.enqueue(info);
					// Positions are replaced when none are stored and the server sends some, or
					// when the server list lacks a stored position; this is checked for each ad in
					// the response.
					if ((ArrayUtil.empty(PFXAdSpot.this.mAdPositions) && (!ArrayUtil.empty(adPositions))) || ((!ArrayUtil.empty(adPositions)) && (!adPositions.containsAll(PFXAdSpot.this.mAdPositions)))) {
						PFXAdSpot.this.setAdPositions(adPositions);
					}
					if ((interval == INTERVAL_INVALID) || (interval != PFXAdSpot.this.mInterval)) {
						PFXAdSpot.this.setInterval(interval);
					}
				}
				// The result is judged by the unexpired pool size after enqueuing, not by how many
				// ads arrived.
				if (PFXAdSpot.this.mPool.count() <= 0) {
					if (listener != null) {
						listener.onFailure("");
					}
				} else if (listener != null) {
					listener.onSuccess();
				}
			}

			public void onErrorResponse(String errorMessage) {
				if (listener != null) {
					listener.onFailure(errorMessage);
				}
			}
		});
	}

	public void fetchAd(final PFXNativeManager.PFXFetchAdListener listener) {
		if (listener != null) {
			if (mPool.count() > 0) {
				// dequeue can still return null if the ads expire between count and dequeue, and
				// the listener then gets an error.
				PFXAd info = mPool.dequeue();
				if (info != null) {
					listener.onResponse(info);
				} else {
					listener.onErrorResponse("error");
				}
			} else {
				// On success the method runs again and serves from the refilled pool.
				loadAd(new PFXNativeManager.PFXPrepareAdListener() {
					public void onSuccess() {
						PFXAdSpot.this.fetchAd(listener);
					}

					public void onFailure(String errorMessage) {
						listener.onErrorResponse(errorMessage);
					}
				});
			}
		}
	}

	void fetchAds(final PFXNativeManager.PFXFetchAdsListener listener) {
		if (listener != null) {
			if (mPool.count() > 0) {
				// Takes up to the server-given placement count, or fewer if fewer remain.
				LinkedList<PFXAd> infos = mPool.dequeue(mPlcmtcnt);
				if ((infos != null) && (!infos.isEmpty())) {
					listener.onResponse(infos);
				} else {
					listener.onErrorResponse("error");
				}
			} else {
				loadAd(new PFXNativeManager.PFXPrepareAdListener() {
					public void onSuccess() {
						PFXAdSpot.this.fetchAds(listener);
					}

					public void onFailure(String errorMessage) {
						listener.onErrorResponse(errorMessage);
					}
				});
			}
		}
	}

	ArrayList<Object> newDataSource(ArrayList src) {
		// Returns null, not src, until registerViewResource has given a layout and an inflater.
		if ((mInflater == null) || (mLayoutId == 0)) {
			Log.e("", "事前にregisterViewResourceを実行してください");
			return null;
		}
		if (ArrayUtil.empty(src)) {
			return new ArrayList();
		}
		ArrayList<Integer> adPositions = getAdPositions();
		Integer interval = getInterval();
		if (ArrayUtil.empty(adPositions)) {
			return src;
		}
		ArrayList<PFXNativeListItem> preAds = new ArrayList();
		ArrayList<Object> dst = new ArrayList();
		int srcSize = src.size();
		for (int i = 0; i < srcSize; i++) {
			// Existing ad items are taken out of src for reuse, and all other items keep their
			// order in dst.
			if (isTypePFXNativeListItem(src.get(i).getClass())) {
				preAds.add((PFXNativeListItem) src.get(i));
			} else {
				dst.add(src.get(i));
			}
		}
		Integer poolAndPreAdsCnt = Integer.valueOf(mPool.count() + preAds.size());
		if (poolAndPreAdsCnt.intValue() <= 0) {
			return dst;
		}
		// Trims the positions to the ads available: [2,7,12] with 2 ads becomes [2,7]; clear()
		// also empties the cached mAdPositions, so the next getAdPositions reloads from
		// preferences.
		if (adPositions.size() > poolAndPreAdsCnt.intValue()) {
			ArrayList<Integer> tmp = new ArrayList(adPositions.subList(0, poolAndPreAdsCnt.intValue()));
			adPositions.clear();
			adPositions = tmp;
		}
		int adPositionsSize = adPositions.size();
		// Inserts in list order, and each insert shifts later items: with 10 items and positions
		// [2,7], ads go to index 2 and then to index 7 of the 11-item list. The loop stops at the
		// first position past the end.
		for (int i = 0; i < adPositionsSize; i++) {
			int adPosition = adPositions.get(i);
			if (adPosition >= dst.size()) {
				break;
			}
			PFXNativeListItem item;
			if (preAds.size() > i) {
				item = preAds.get(i);
			} else {
				item = new PFXNativeListItem(sContext, mTagId, mInflater, mLayoutId);
			}
			dst.add(adPosition, item);
		}
		// After sorting, the last position is the largest; extra ads go at last + interval·i, so
		// last 7 and interval 5 give indices 12, 17, and so on.
		if ((interval.intValue() != 0) && (adPositions.size() < poolAndPreAdsCnt.intValue())) {
			Collections.sort(adPositions);
			int optionAdCount = countWillInsertAd(dst, adPositions, poolAndPreAdsCnt, interval);
			int lastAdPosition = adPositions.get(adPositionsSize - 1);
			for (int i = 1; i <= optionAdCount; i++) {
				PFXNativeListItem item = new PFXNativeListItem(sContext, mTagId, mInflater, mLayoutId);
				dst.add(lastAdPosition + interval.intValue() * i, item);
			}
		}
		return dst;
	}

	void registerViewResource(int layoutId, LayoutInflater inflater) {
		mLayoutId = layoutId;
		mInflater = inflater;
	}

	static boolean needAds(Integer plcmtcnt, Integer poolCount) {
		return poolCount < plcmtcnt;
	}

	static Integer getPlcmtcnt(Integer poolSize) {
		if (poolSize <= 0) {
			poolSize = PLCMTCNT_DEFAULT;
		} else if (poolSize < PLCMTCNT_MIN) {
			poolSize = PLCMTCNT_MIN;
		} else if (poolSize > PLCMTCNT_MAX) {
			poolSize = PLCMTCNT_MAX;
		}

		return poolSize;
	}

	/**
	 * Matches only that exact class, loaded by name through this class's loader, so subclasses
	 * don't match; if the class can't be loaded, the result is false.
	 */
	boolean isTypePFXNativeListItem(Class clazz) {
		boolean result = false;

		try {
			if (clazz == getClass().getClassLoader().loadClass("jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeListItem")) {
				result = true;
			}
		} catch (ClassNotFoundException e) {
			// Intentionally empty.
		}

		return result;
	}

	void setAdPositions(ArrayList adPositions) {
		// Every tag id uses the same preferences file and key, so spots share stored positions,
		// and they persist across restarts.
		PFXSharedPreferencesUtil.setArrayList(sContext, adPositions, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.adpositions.key");

		mAdPositions = adPositions;
	}

	ArrayList getAdPositions() {
		try {
			// Reloads only when the cached list is empty; on a JSON error the field keeps its old
			// value.
			if (ArrayUtil.empty(mAdPositions)) {
				mAdPositions = PFXSharedPreferencesUtil.getArrayList(sContext, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.adpositions.key");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mAdPositions;
	}

	void setInterval(Integer interval) {
		PFXSharedPreferencesUtil.setInteger(sContext, interval, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.interval.key");

		mInterval = interval;
	}

	Integer getInterval() {
		// 0 counts as unset, so a stored interval of 0 is read back from preferences on each call.
		if (mInterval == null || mInterval == INTERVAL_INVALID) {
			mInterval = PFXSharedPreferencesUtil.getInteger(sContext, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.interval.key");
		}

		return mInterval;
	}
}
