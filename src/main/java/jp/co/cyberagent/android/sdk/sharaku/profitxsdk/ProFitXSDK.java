package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public class ProFitXSDK {

    /**
     * Shown as an ad's sponsored-by text when it names no service.
     */
    public static final String SDK_DEFAULT_SPONSORED_BY_MESSAGE = "Sponsored";
}
