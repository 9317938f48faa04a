/*
 * Asks Google Play services' AdvertisingIdClient for the advertising id info and copies the id and
 * the limit flag into PFXIdfa. Any failure is logged and becomes a null id and a false flag.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXIdfa;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;

public class PFXAdvertisingIdClientUtil {

    public static boolean execute(Context context) {
        // Each getter below makes its own lookup, so one execute queries the client twice.
        PFXIdfa.setIdfa(getAdvertisingId(context));
        PFXIdfa.setLimit(isLimitAdTrackingEnabled(context));
        return true;
    }

    protected static boolean isLimitAdTrackingEnabled(Context context) {
        AdvertisingIdClient.Info idInfo = PFXAdvertisingIdClientUtil.getAdvertisingIdInfo(context);
        if (idInfo == null) return false;

        return idInfo.isLimitAdTrackingEnabled();
    }

    protected static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info idInfo = PFXAdvertisingIdClientUtil.getAdvertisingIdInfo(context);
        if (idInfo == null) return null;

        return idInfo.getId();
    }

    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        AdvertisingIdClient.Info ret = null;
        try {
            // This call blocks and may not run on the main thread, which is why PFXIdfa runs it on
            // a worker. Any exception it throws is caught and logged here.
            ret = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        return ret;
    }

}
