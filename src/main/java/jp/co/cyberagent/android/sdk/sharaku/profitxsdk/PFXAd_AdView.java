/*
 * Binds one parsed ad to one view of an ad layout. The view's String tag and its widget type
 * together pick which ad field the view shows, and every matched view gets a click listener.
 * Images come through the SDK's shared Volley image loader. A caller can walk a whole layout tree
 * and call loadInfo on every view, because only matching views change.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

/**
 * Fills one view of an ad layout by its tag (see PFXNativeManager_NativeViewTag).
 */
public class PFXAd_AdView {

    /**
     * Texts go into TextViews and images into ImageViews. A tap on a filled view opens the ad, a
     * tap on the iMark its iMark link. A null ad, or an untagged view, is left as it is.
     */
    public static void loadInfo(final Context context, final PFXAd ad, View view) {
        // A null tag, or a tag of another type such as a view-holder object, fails instanceof and
        // can never equal one of the String tag constants.
        if (ad == null || !(view.getTag() instanceof String)) {
            return;
        }
        String tag = (String) view.getTag();
        // Default listener for the text and image fields. The iMark branch replaces it, so the
        // listener set at the end depends on which branch matched.
        View.OnClickListener onTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.onTap(context);
            }
        };
        // Each branch needs both the widget type and the tag. A TextView tagged as an image, or an
        // ImageView tagged as a title, falls through to the final else.
        if (view instanceof TextView && PFXNativeManager_NativeViewTag.TAG_TITLE_SHORT.equals(tag)) {
            ((TextView) view).setText(ad.getTitleShort());
        } else if (view instanceof TextView && PFXNativeManager_NativeViewTag.TAG_TITLE_LONG.equals(tag)) {
            ((TextView) view).setText(ad.getTitleLong());
        } else if (view instanceof TextView && PFXNativeManager_NativeViewTag.TAG_SERVICE_NAME.equals(tag)) {
            ((TextView) view).setText(TextUtils.isEmpty(ad.getServiceName()) ? ad.getDefaultSponsoredByMessage() : ad.getServiceName());
        } else if (view instanceof ImageView && PFXNativeManager_NativeViewTag.TAG_ICON_IMAGE.equals(tag)) {
            loadImage(context, (ImageView) view, ad.getIconImageUrl());
        } else if (view instanceof ImageView && PFXNativeManager_NativeViewTag.TAG_MAIN_IMAGE.equals(tag)) {
            loadImage(context, (ImageView) view, ad.getMainImageUrl());
        } else if (view instanceof ImageView && PFXNativeManager_NativeViewTag.TAG_IMARK_IMAGE.equals(tag)) {
            loadImage(context, (ImageView) view, ad.getIMarkImageUrl());
            onTap = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.onTapIMark(context);
                }
            };
        } else {
            // No pair matched, so return before setOnClickListener. An unrelated view, such as the
            // layout root, keeps its own click handling.
            return;
        }
        view.setOnClickListener(onTap);
    }

    private static void loadImage(Context context, ImageView view, String url) {
        // Cleared first so a reused ImageView never keeps the previous ad's picture while the new
        // one loads, or when the url is empty.
        view.setImageDrawable(null);
        if (!TextUtils.isEmpty(url)) {
            // Error and default image ids of 0 set no placeholder. The bitmap arrives through the
            // SDK's shared queue and its memory cache.
            PFXNetworking.getInstance().getImageLoader(context).get(url, ImageLoader.getImageListener(view, 0, 0));
        }
    }
}
