/*
 * Wraps a tag id as the JSON object {"tagid":"<id>"} for a bid request.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

public class PFXBidRequestExt {

    private static final String bidRequestExt = "{\"tagid\":\"%s\"}";

    public static String getParameter(Context context, String id) {

        return String.format(bidRequestExt, id);
    }
}
