package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

/**
 * The android:tag values by which an ad layout's child views are known.
 */
public class PFXNativeManager_NativeViewTag {
    public static final String TAG_TITLE_SHORT = "pfx_title_short";
    public static final String TAG_TITLE_LONG = "pfx_title_long";
    public static final String TAG_SERVICE_NAME = "pfx_service_name";
    public static final String TAG_ICON_IMAGE = "pfx_icon_image";
    public static final String TAG_MAIN_IMAGE = "pfx_main_image";
    public static final String TAG_IMARK_IMAGE = "pfx_imark_image";
}
