package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad call's answer: a JSON array with one object per bid, e.g.
 * {"adm":{"native":{"assets":[...],"link":{"url":"..."},"imptracker":["..."]}},
 *  "plcmtcnt":5,"adpositions":[1,4],"interval":3,"refreshinterval":30,"biddername":"..."}.
 * A missing optional key gives 0, an empty list or null.
 */
public class PFXAdResponse {

    /**
     * One PFXAd for each bid. A bid without an adm native object gives a PFXAd with nothing parsed
     * and expiry 0, which the pool never hands out.
     */
    public static ArrayList<PFXAd> toNativeAds(JSONArray response, String tagId) {
        ArrayList<PFXAd> ads = new ArrayList<PFXAd>();
        if (response == null) {
            return ads;
        }
        for (int i = 0; i < response.length(); i++) {
            JSONObject bidExt = response.optJSONObject(i);
            if (bidExt != null) {
                try {
                    ads.add(new PFXAd(bidExt, tagId));
                } catch (JSONException e) {
                    Logger.error(e.getLocalizedMessage());
                }
            }
        }
        return ads;
    }

    public static JSONObject getAdmNative(JSONObject bidExt) {
        JSONObject adm = bidExt.optJSONObject("adm");
        return adm == null ? null : adm.optJSONObject("native");
    }

    public static JSONArray getAssets(JSONObject admNative) {
        return admNative.optJSONArray("assets");
    }

    public static int getPlcmtcnt(JSONObject bidExt) {
        return bidExt.optInt("plcmtcnt");
    }

    public static ArrayList<Integer> getAdPositions(JSONObject bidExt) throws JSONException {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        JSONArray array = bidExt.optJSONArray("adpositions");
        for (int i = 0; array != null && i < array.length(); i++) {
            positions.add(array.getInt(i));
        }
        return positions;
    }

    public static int getInterval(JSONObject bidExt) {
        return bidExt.optInt("interval");
    }

    public static int getRefreshInterval(JSONObject bidExt) {
        return bidExt.optInt("refreshinterval");
    }

    public static String getBidderName(JSONObject bidExt) {
        return bidExt.isNull("biddername") ? null : bidExt.optString("biddername");
    }
}
