/*
 * Builds the device section of a bid request as a JSON string from one of two templates. After
 * PFXIdfa is initialized, a non-empty idfa selects the ifa form; otherwise a uuid is placed under
 * ext. Both forms carry the model as hwv, the brand as carrier and dnt from PFXIdfa.limit.
 * Identifiers come from the profitx_ad_info shared preferences.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXIdfa;

public class PFXBidRequestDevice {

    /**
     * Both templates are filled by position with String.format, so argument order in getParameter
     * must match each template's placeholders; dnt is a bare number, not a quoted string.
     */
    private static final String bidRequestAppDeviceUseIfa = "{\"hwv\":\"%s\",\"carrier\":\"%s\",\"ifa\":\"%s\",\"dnt\":%d}";
    private static final String bidRequestAppDeviceUseUuid = "{\"hwv\":\"%s\",\"carrier\":\"%s\",\"dnt\":%d,\"ext\":{\"uuid\":\"%s\"}}";

    public static String getParameter(Context context, String id) {

        // Runs before PFXIdfa.idfa and PFXIdfa.limit are read, since both branches below depend on
        // them.
        PFXIdfa.initialize(context);
        return hasIfa(PFXIdfa.idfa)
                ? String.format(bidRequestAppDeviceUseIfa, getHwv(context), getCarrier(context), getIfa(context, PFXIdfa.idfa), getDnt(PFXIdfa.limit))
                : String.format(bidRequestAppDeviceUseUuid, getHwv(context), getCarrier(context), getDnt(PFXIdfa.limit), getUuid(context));
    }

    private static int getDnt(boolean limit) {

        return  limit ? 1 : 0;
    }

    private static String getHwv(Context context) {

        return android.os.Build.MODEL;
    }

    private static String getCarrier(Context context) {

        return android.os.Build.BRAND;
    }

    /**
     * A non-empty stored advertising_id takes precedence over value; value is returned only when
     * nothing is stored.
     */
    private static String getIfa(Context context, String value) {

        SharedPreferences settings = context.getSharedPreferences("profitx_ad_info", Context.MODE_PRIVATE);
        String advertisingId = settings.getString("advertising_id", "");
        if (TextUtils.isEmpty(advertisingId)) {

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("advertising_id", advertisingId);
            editor.apply();
            advertisingId = value;
        }
        return advertisingId;
    }

    private static boolean hasIfa(String idfa) {

        return !TextUtils.isEmpty(idfa);
    }

    /**
     * A random UUID is made only when none is stored, and the uuid is written back on every call,
     * so later requests reuse the same one.
     */
    private static String getUuid(Context context){

        SharedPreferences settings = context.getSharedPreferences("profitx_ad_info", Context.MODE_PRIVATE);
        String uuid = settings.getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {

            uuid = UUID.randomUUID().toString();
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid", uuid);
        editor.apply();
        return uuid;
    }
}
