package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PFXCalendarUtil {

    /**
     * The time the given seconds from now, as a cookie's expires date in GMT, e.g.
     * "Wed, 16 Dec 2026 21:48:00 GMT".
     */
    public static String toStringTimeIntervalSinceNow(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }
}
