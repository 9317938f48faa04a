/*
 * Keeps the device's advertising id and limit-ad-tracking flag in static fields that a background
 * thread fills through PFXAdvertisingIdClientUtil.execute. Each initialize overload must run on
 * the main thread: it makes a Handler there, starts one worker thread for the lookup, and when the
 * lookup ends it posts the caller's Runnable or Listener back through that Handler. getUid chooses
 * between the advertising id and a random UUID kept in the "profitx_ad_info" preferences.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXAdvertisingIdClientUtil;

public class PFXIdfa {

    /**
     * IDFA
     */
    public static String idfa = null;
    /**
     * Stays true until a lookup sets it; a lookup that fails sets it to false.
     */
    public static boolean limit = true;
    public interface Listener {
        public void onIDFAReady(String idfa, boolean limit);
    }

    public static void initialize(Context context) {
        // Starts the lookup with no callback. The boolean result is dropped, so a call off the
        // main thread does nothing and reports nothing.
        initialize(context, (Listener) null);
    }

    public static boolean initialize(final Context context, final Runnable runnable) {

        // The no-argument Handler below binds to the calling thread's looper, so this check is
        // what makes results come back on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // メインスレッド以外では実行しない
            return false;
        }

        final Handler handler = new Handler();
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // 重い処理...
                PFXIdfa.process(context);
                // With no callback the lookup still runs and only updates the static fields.
                if (runnable != null) {
                    PFXIdfa.done(handler, runnable);
                }
            }
        };

        Thread thread = new Thread(runner);
        thread.start();

        return true;
    }

    public static boolean initialize(final Context context, final Listener listener) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // メインスレッド以外では実行しない
            return false;
        }

        final Handler handler = new Handler();
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // 重い処理...
                PFXIdfa.process(context);
                if (listener != null) {
                    // The listener gets idfa and limit as they are when the posted task runs,
                    // which is after process has set them.
                    PFXIdfa.done(handler, listener);
                }
            }
        };

        Thread thread = new Thread(runner);
        thread.start();

        return true;
    }

    protected static boolean process(Context context) {
        return PFXAdvertisingIdClientUtil.execute(context);
    }

    /**
     * Listnerの呼び出し
     */
    protected static boolean done(Handler handler, final Listener listener) {
        // A null handler or a null listener posts nothing and returns false.
        if (handler == null || listener == null) {
            return false;
        } else {
            return done(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onIDFAReady(idfa, limit);
                }
            });
        }
    }

    /**
     * Runnableの呼び出し
     *
     * @return 呼び出しに成功：true/失敗：false
     */

    protected static boolean done(Handler handler, Runnable runnable) {
        // Returns true whenever the handler exists, even when there was no runnable to post.
        if (handler == null) {
            return false;
        } else {
            if (runnable != null) {
                handler.post(runnable);
            }

            return true;
        }
    }

    /**
     * IDFAを設定する
     */
    public static void setIdfa(String idfa) {
        PFXIdfa.idfa = idfa;
    }

    /**
     * LimitAdTrackingを設定する
     */
    public static void setLimit(boolean limit) {
        PFXIdfa.limit = limit;
    }

    /**
     * UIDを取得する
     *
     * @return uid
     */
    public static String getUid(Context context) {
        // initialize returns before the background lookup ends, so the next line reads idfa as it
        // is now. On a first call it may still be null, and then the UUID path is taken.
        initialize(context);
        return hasIfa(idfa) ? getIfa(context, idfa) : getUuid(context);
    }

    private static String getIfa(Context context, String idfa) {
        SharedPreferences pref = context.getSharedPreferences("profitx_ad_info",
                Context.MODE_PRIVATE);
        String adId = pref.getString("advertising_id", "");
        // When nothing is stored under "advertising_id", the in-memory idfa is returned.
        if (TextUtils.isEmpty(adId)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("advertising_id", adId);
            editor.apply();
            adId = idfa;
        }
        return adId;
    }

    private static boolean hasIfa(String idfa) {
        // Null and the empty string both count as having no id.
        return !TextUtils.isEmpty(idfa);
    }

    private static String getUuid(Context context) {
        SharedPreferences pref = context.getSharedPreferences("profitx_ad_info",
                Context.MODE_PRIVATE);
        String uuid = pref.getString("uuid", "");
        // A stored UUID is reused, so repeated calls return the same value. A new one is generated
        // only when none is stored.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }

        // The UUID is written back on every call; apply saves it to disk in the background.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uuid", uuid);
        editor.apply();

        return uuid;
    }
}
