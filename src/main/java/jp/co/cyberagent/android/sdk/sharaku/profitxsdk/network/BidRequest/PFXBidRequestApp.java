/*
 * Builds the app part of a bid request as a small JSON object holding the package name and the
 * version name.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;
import android.content.pm.PackageManager;

public class PFXBidRequestApp {

    private static final String bidRequestApp = "{\"bundle\":\"%s\",\"ver\":\"%s\"}";

    public static String getParameter(Context context, String id) {

        // E.g. package com.example.app with version 1.2 gives
        // {"bundle":"com.example.app","ver":"1.2"}.
        String appParam = String.format(bidRequestApp, getBundle(context), getVer(context));

        return appParam;
    }

    private static String getBundle(Context context) {

        String value = context.getPackageName();

        return value;
    }

    /**
     * The app's version name, or an empty text when the package manager does not know it.
     */
    private static String getVer(Context context) {

        String value = "";
        try {
            // versionName may be null when the manifest sets none, and String.format then writes
            // the text "null".
            value = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
}
