package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

/**
 * An impression tracker is requested as a plain GET, like any PFXUrlRequest.
 */
public class PFXImpTrackerRequest extends PFXUrlRequest {
}
