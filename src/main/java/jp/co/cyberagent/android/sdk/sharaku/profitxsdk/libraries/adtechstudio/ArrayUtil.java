/*
 * Treats a null collection and an empty one alike, so callers need no separate null check.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.Collection;

public class ArrayUtil {

    public static boolean empty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
