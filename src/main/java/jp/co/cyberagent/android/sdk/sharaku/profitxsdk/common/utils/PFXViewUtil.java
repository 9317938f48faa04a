package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.view.View;
import android.view.ViewGroup;

public class PFXViewUtil {

    public interface PFXViewHandle {
        void handle(View v);
    }

    /**
     * Calls the handle for the view, then for each of its descendants.
     */
    public static void handleViews(View view, PFXViewHandle handle) {
        handle.handle(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                handleViews(group.getChildAt(i), handle);
            }
        }
    }
}
