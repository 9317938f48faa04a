package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.view.View;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXViewUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

/**
 * Shows a list item's ad in its view and the view's descendants, through PFXAd_AdView.
 */
abstract class PFXNativeListItem_AdView {

    void loadInfo(final Context context, final PFXAd info, View view) {
        PFXViewUtil.handleViews(view, new PFXViewUtil.PFXViewHandle() {
            @Override
            public void handle(View v) {
                PFXAd_AdView.loadInfo(context, info, v);
            }
        });
    }
}
