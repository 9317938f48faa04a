package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

public class PFXBidRequestExt {

    private static final String bidRequestExt = "{\"tagid\":\"%s\",\"osv\":\"%s\"}";

    public static String getParameter(Context context, String id) {

        String extParam = String.format(bidRequestExt, id, getOsv());

        return extParam;
    }

    private static String getOsv() {

        String value = android.os.Build.VERSION.RELEASE;

        return value;
    }
}
