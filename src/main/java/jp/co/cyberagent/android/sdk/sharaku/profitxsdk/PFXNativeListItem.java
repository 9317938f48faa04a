package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

/**
 * A list entry that inflates the registered layout and fills it with one ad for its tag, fetched
 * through PFXNativeManager. The first ad fetched is cached in mInfo and redrawn on later getView
 * calls, and its impression is sent once when it arrives. clear drops the cache so the next view
 * fetches a new ad.
 */
public class PFXNativeListItem extends PFXNativeListItem_AdView {
	// Member Variables
	PFXAd mInfo;
	boolean mRequestAdLoading;
	Context mContext;
	String	mTagId;
	LayoutInflater mInflater;
	int mViewResourceId;

	/**
	 * コンストラクタ
	 * @param context
	 * @param tagId
	 * @param inflater
	 * @param viewResourceId
	 */
	public PFXNativeListItem(Context context,String tagId, LayoutInflater inflater, int viewResourceId) {
		mContext = context;
		mTagId = tagId;
		mInflater = inflater;
		mViewResourceId = viewResourceId;
	}

	/**
	 * 広告ビューを生成し、広告データを取得する
	 * @return View
	 */
	public View getView() {
		// Inflates without a parent, giving a new view on every call.
		View view = mInflater.inflate(mViewResourceId, null);
		fetchAd(view);
		return view;
	}
	
	/**
	 * 広告データを取得してビューに反映する
	 * @param view
	 */
	void fetchAd(final View view) {
		if (mInfo != null) {
			//--------------------
			// 取得済みの広告データを表示
			loadInfo(mContext, mInfo, view);
		} else if (!mRequestAdLoading) {
			//--------------------
			// 取得中でなければ広告を取得
			mRequestAdLoading = true;
			PFXNativeManager.PFXFetchAdListener listener = new PFXNativeManager.PFXFetchAdListener() {
				public void onResponse(PFXAd info) {
					mRequestAdLoading = false;
					if (info != null) {
						mInfo = info;
						mInfo.sendImpression(mContext);
					}

					// loadInfo runs even when info is null, so the view is still handled without
					// an ad.
					loadInfo(mContext, info, view);
				}

				public void onErrorResponse(String errorMessage) {
					// Resetting the flag lets the next getView try again.
					mRequestAdLoading = false;
				}
			};

			PFXNativeManager.getInstance().fetchAd(mContext.getApplicationContext(), mTagId, listener);
		}
	}

	void clear() {
		mInfo = null;
	}
}
