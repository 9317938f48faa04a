/*
 * Builds one native ad from a bid's extension JSON. The native markup's assets are matched by
 * numeric id into text and image fields, and the impression trackers, click link, placement count,
 * positions, interval, refresh interval and bidder name are read next to them. The ad is valid for
 * 30 minutes from construction. Its expiry stays 0 when there is no native markup or when parsing
 * fails. After construction it serves getters, passes taps to PFXNativeManager with the matching
 * URL, and sends its impression trackers at most once.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdResponse;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXAd implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Asset ids used in the markup's "assets" array. Id 6 has no field here, and the switch skips
     * any id not listed.
     */
    interface PFXNativeResponseAsset {
        int PFXNativeResponseAssetIconImageUrl = 1;
        int PFXNativeResponseAssetMainImageUrl = 2;
        int PFXNativeResponseAssetServiceName  = 3;
        int PFXNativeResponseAssetTitleLong    = 4;
        int PFXNativeResponseAssetTitleShort   = 5;
        int PFXNativeResponseAssetIMarkImageUrl= 7;
    }

    /**
     * Epoch milliseconds after which the ad is stale; 0 means the ad is unusable.
     */
    private long mExpireTimeMillis;
    private String mIMarkLinkUrl;
    private ArrayList<String> mImpTracker;
    private String mIMarkImageUrl;
    private String mTitleShort;
    private String mTitleLong;
    private String mServiceName;
    private String mIconImageUrl;
    private String mBundle;
    private String mMainImageUrl;
    private String mLinkUrl;
    private int mInterval;
    private String mTagId;
    private ArrayList mAdPositions;
    private int mPlcmtcnt;
    private int mRefreshInterval;
    private String mBidderName;
    /**
     * Guards sendImpression so the trackers fire once per instance. The field is not transient, so
     * it is serialized along with the ad.
     */
    boolean mSentImp;
    String mDefaultSponsoredByMessage;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so an ad built at time T expires at T + 1,800,000.
     */
    private final static long LIMIT_MILLI_SECOND = 30 * 60 * 1000;

    public PFXAd(JSONObject bidExt, String tagId) throws JSONException {
        mTagId = tagId;
        mSentImp = false;
        JSONObject admObj = PFXAdResponse.getAdmNative(bidExt);

        // With no native markup every field keeps its default, including an expiry of 0.
        if (admObj != null) {
            // 広告の表示期限を設定しておく
            this.mExpireTimeMillis = System.currentTimeMillis() + LIMIT_MILLI_SECOND;
            // A JSONException stops parsing where it occurs. Fields set before it keep their
            // values, later ones stay unset, and the constructor still returns normally, with
            // the ad already expired, so the pool never hands it out.
            try {
                JSONArray assets = PFXAdResponse.getAssets(admObj);
                // Trackers, the link and placement data are read only inside this block. A markup
                // with no assets array therefore leaves them unset, while the expiry stays 30
                // minutes ahead.
                if (assets != null) {
                    for (int i = 0 ; i < assets.length(); i++) {
                        JSONObject asset = (JSONObject)assets.get(i);
                        int assetId = (int)asset.get("id");
                        switch (assetId) {
                            case PFXNativeResponseAsset.PFXNativeResponseAssetIconImageUrl:
                                JSONObject iconImageObject = asset.getJSONObject("img");
                                this.mIconImageUrl = iconImageObject.getString("url");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetMainImageUrl:
                                JSONObject mainImageObject = asset.getJSONObject("img");
                                this.mMainImageUrl = mainImageObject.getString("url");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetServiceName:
                                JSONObject serviceNameObject = asset.getJSONObject("title");
                                this.mServiceName = serviceNameObject.getString("text");
                                // An empty service name falls back to the SDK's default sponsor
                                // text, so getServiceName is never empty when this asset is
                                // present.
                                if (TextUtils.isEmpty(this.mServiceName)) {
                                    this.mServiceName = ProFitXSDK.SDK_DEFAULT_SPONSORED_BY_MESSAGE;
                                }
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetTitleLong:
                                JSONObject titleObject = asset.getJSONObject("title");
                                this.mTitleLong = titleObject.getString("text");
                                break;
                            case PFXNativeResponseAsset.PFXNativeResponseAssetTitleShort:
                                JSONObject titleShortObject = asset.getJSONObject("title");
                                this.mTitleShort = titleShortObject.getString("text");
                                break;
                            // This asset must carry both "img" and "link"; if either is missing,
                            // the read throws and parsing stops here.
                            case PFXNativeResponseAsset.PFXNativeResponseAssetIMarkImageUrl:
                                JSONObject iMarkImageObject = asset.getJSONObject("img");
                                this.mIMarkImageUrl = iMarkImageObject.getString("url");
                                JSONObject iMarkLinkObject = asset.getJSONObject("link");
                                this.mIMarkLinkUrl = iMarkLinkObject.getString("url");
                                break;
                        }
                    }

                    // "imptracker" and "link" are optional; when they are absent, the tracker list
                    // and the click URL stay null.
                    if(admObj.has("imptracker")) {
                        JSONArray imptrackerArray = admObj.getJSONArray("imptracker");
                        this.mImpTracker = PFXJSONUtil.toList(imptrackerArray);
                    }

                    if(admObj.has("link")) {
                        JSONObject linkObject = admObj.getJSONObject("link");
                        this.mLinkUrl = linkObject.getString("url");
                    }

                    this.mPlcmtcnt     = PFXAdResponse.getPlcmtcnt(bidExt);
                    this.mAdPositions  = PFXAdResponse.getAdPositions(bidExt);
                    this.mInterval     = PFXAdResponse.getInterval(bidExt);
                    int refreshInterval= PFXAdResponse.getRefreshInterval(bidExt);
                    // Zero or negative values are ignored, which leaves the refresh interval at 0.
                    if (refreshInterval > 0) {
                        this.mRefreshInterval = refreshInterval;
                    }

                    String bidderName = PFXAdResponse.getBidderName(bidExt);
                    // A null or empty bidder name leaves mBidderName null.
                    if (!TextUtils.isEmpty(bidderName)) {
                        this.mBidderName = bidderName;
                    }
                }
            } catch (JSONException e) {
                Logger.error(">>>>>>>>>>>>>>>>>>>> " + e.getLocalizedMessage());
                this.mExpireTimeMillis = 0;
            }
        }
    }

    public void onTap(Context context) {
        // Passes the main click URL and the bundle. onTapIMark below passes the mark's own link
        // and no bundle.
        PFXNativeManager.onTap(context, mLinkUrl, mBundle);
    }
    public void onTapIMark(Context context) {
        PFXNativeManager.onTap(context, mIMarkLinkUrl, null);
    }

    public void sendImpression(Context context) {
        // Later calls do nothing, even when the first call had a null tracker list to send.
        if (!mSentImp) {
            PFXNativeManager.sendImpression(context, mImpTracker);
            mSentImp = true;

            // 広告の表示ログ
            String iLogMsg = MessageFormat.format(
                    "Sent Impression Succeeded[PFXI1001]", "");
            PFXLogServiceClient.sharedInstance(context, mTagId).postInfoMessage("PFXAd",
                    "sendImpression(context)", iLogMsg);
        }
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public String getMainImageUrl() {
        return mMainImageUrl;
    }

    public String getTitleShort() {
        return mTitleShort;
    }

    public String getTitleLong() {
        return mTitleLong;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getIMarkImageUrl() {
        return mIMarkImageUrl;
    }

    public int getPlcmtcnt() {
        return mPlcmtcnt;
    }

    public ArrayList getAdPositions() {
        return mAdPositions;
    }

    public int getInterval() {
        return mInterval;
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    public String getTagid() {
        return mTagId;
    }

    public long getExpireTimeMillis() { return this.mExpireTimeMillis; }

    public void setDefaultSponsoredByMessage(String msg) {
        this.mDefaultSponsoredByMessage = msg;
    }
    public String getDefaultSponsoredByMessage() { return this.mDefaultSponsoredByMessage; }

    public String toLogString() {
        // Joins six fields, each followed by a semicolon, and a missing field prints as "null".
        // For example, an ad with only short title "A" and long title "B" gives
        // "A;B;null;null;null;null;".
        return String.format("%s;%s;%s;%s;%s;%s;", mTitleShort, mTitleLong, mServiceName, mIconImageUrl, mMainImageUrl, mBidderName);
    }
}
