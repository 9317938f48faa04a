/*
 * Runs native ad requests for a tag. requestAd collects app, device and ext parameters, stores
 * each one as a cookie on the ad host for five minutes and logs the request. It then queues a job
 * on one shared HandlerThread. That job asks PFXAdCallRequestExecutor, through the UI thread, to
 * load the tag's endpoint, and blocks on a latch until either the response or a 10-second timer
 * releases it, so queued requests run one after another. The listener gets the parsed ads with the
 * first ad's placement count, positions and interval, or else an error message.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXCalendarUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestApp;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestDevice;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestExt;

import org.json.JSONArray;

public class PFXAdRequest {

    /**
     * Shared by all requests and recreated when it is missing or no longer alive. Its looper runs
     * the queued jobs one at a time.
     */
    static HandlerThread adRequestHandlerThread;

    /**
     * Scheme, host and path for each build environment. The STG and PRD paths hold a %s for the
     * tag id; the DEV path takes none.
     */
    private static String PFX_AD_REQUEST_SCHEME_DEV = "https";
    private static String PFX_AD_REQUEST_DOMAIN_DEV = "s3-ap-northeast-1.amazonaws.com";
    private static String PFX_AD_REQUEST_PATH_DEV = "dev-bucket-public/dev_user/tags/NNNNN/pfx.html";
    private static String PFX_AD_REQUEST_SCHEME_STG = "https";
    private static String PFX_AD_REQUEST_DOMAIN_STG = "stg-cdn.nativead.example";
    private static String PFX_AD_REQUEST_PATH_STG = "tags/%s/pfx.html";
    private static String PFX_AD_REQUEST_SCHEME_PRD = "https";
    private static String PFX_AD_REQUEST_DOMAIN_PRD = "cdn.nativead.example";
    private static String PFX_AD_REQUEST_PATH_PRD = "tags/%s/pfx.html";

    /**
     * Receives either the ads or an error text for a request. The list passed to onResponse is
     * never empty.
     */
    public interface PFXRequestAdListener {
        void onResponse(ArrayList<PFXAd> nativeAdsList, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval);
        void onErrorResponse(String errorMessage);
    };

    public static void requestAd(final Context context, final String tagId, final PFXRequestAdListener listener) {
        // AdRequest_App
        HashMapEX hashMapApp = new HashMapEX();
        final String appParameter = PFXBidRequestApp.getParameter(context, tagId);
        hashMapApp.put("pfx_req_app", appParameter);

        // AdRequest_Device
        HashMapEX hashMapDevice = new HashMapEX();
        final String deviceParameter = PFXBidRequestDevice.getParameter(context, tagId);
        hashMapDevice.put("pfx_req_device", deviceParameter);

        // AdRequest_Ext
        HashMapEX hashMapExt = new HashMapEX();
        final String extParameter = PFXBidRequestExt.getParameter(context, tagId);
        hashMapExt.put("pfx_req_ext", extParameter);

        // cookieの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setCookie(context, hashMapApp.getQuery(true));
            setCookie(context, hashMapDevice.getQuery(true));
            setCookie(context, hashMapExt.getQuery(true));
        } else {
            setCookieOldApi(context, hashMapApp.getQuery(true));
            setCookieOldApi(context, hashMapDevice.getQuery(true));
            setCookieOldApi(context, hashMapExt.getQuery(true));
        }

        // 広告リクエストログ
        String logParameter = String.format("{\"%s\":%s, \"%s\":%s, \"%s\":%s}", "app", appParameter, "device", deviceParameter, "ext", extParameter);
        String iLogMsg = MessageFormat.format(
                "Sent AdCall Request Succeeded({0})[PFXI1002]", logParameter);
        PFXLogServiceClient.sharedInstance(context, tagId).postInfoMessage("PFXAdRequest", "requestAd(context, tagId, listener)", iLogMsg);

        // タスクを入れる
        postAdRequestJobQueue(new Runnable() {
            @Override
            public void run() {
                adCallRequestOnUiThread(context, tagId, listener);
            }
        });
    }

    static void postAdRequestJobQueue(Runnable runner) {
        // スレッドが作成されていない場合は、スレッドを作成する
        if (adRequestHandlerThread == null || ! adRequestHandlerThread.isAlive()) {
            adRequestHandlerThread = new HandlerThread("PFXAdRequestThread");
            adRequestHandlerThread.start();
        }
        // A new Handler for each post is enough, because all of them feed the same looper.
        Handler threadHandler = new Handler(adRequestHandlerThread.getLooper());
        threadHandler.post(runner);
    }

    /**
     * This method runs on the request thread and returns only after the latch is released, which
     * holds back every later queued job until this one ends. Only the executor call and the
     * timeout handling are posted through PFXThreadUtil.runOnUiThread.
     */
    static void adCallRequestOnUiThread(final Context context, final String tagId, final PFXRequestAdListener listener) {
        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread start");

        // レスポンスまたはタイムアウトまで待つための同期用ロック
        final CountDownLatch latch = new CountDownLatch(1);

        // 10秒後にタイムアウト
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer has done its one task; cancelling it ends its thread.
                timer.cancel();
                PFXThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread Timer run latch.countDown()");
                        // Whichever comes first, timeout or response, releases the worker and
                        // reaches the listener; the later one finds the latch at zero and is
                        // dropped.
                        if (latch.getCount() == 0) {
                            return;
                        }
                        latch.countDown();

                        String eLogMsg = MessageFormat.format(
                                "Sent AdCall Request... Timeout({0})[PFXE1006]", tagId);

                        // With a null listener the timeout still releases the latch, but nobody is
                        // told.
                        if (null != listener) {
                            listener.onErrorResponse(eLogMsg);
                        }
                    }
                });
            }
        }, 1000 * 10);

        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread run");
                PFXAdCallRequestExecutor.getInstance(context).request(new PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener() {
                    @Override
                    public void onAdCallResponse(JSONArray bidExt) {
                        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse");
                        // The timeout has already released the worker, so the late response is
                        // dropped without parsing.
                        if (latch.getCount() == 0) {
                            return;
                        }
                        // Stops the pending 10-second task so it cannot report a timeout after
                        // this response.
                        timer.cancel();

                        // JSONをnativeAds(ArrayList)に詰める
                        ArrayList<PFXAd> ads = PFXAdResponse.toNativeAds(bidExt, tagId);

                        if (ads != null && ads.size() > 0) {
                            // リスナーに値を返す
                            PFXAd firstAd = ads.get(0);
                            if (listener != null) {
                                listener.onResponse(ads, firstAd.getPlcmtcnt(), firstAd.getAdPositions(), firstAd.getInterval());
                            }
                            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse latch.countDown()");
                            // Counted down after the listener returns, so the next queued request
                            // cannot start while onResponse is still running.
                            latch.countDown();
                        } else {
                            // The no-ads case also releases the latch, and it posts an error to
                            // the log service with a code different from the one the listener
                            // gets.
                            if (listener != null) {
                                String eLogMsg = "Sent AdCall Request... No Ads[PFXE1004]";
                                listener.onErrorResponse(eLogMsg);
                            }
                            latch.countDown();

                            // エラーログ出力
                            String eLogMsg = MessageFormat.format(
                                    "Sent AdCall Request... No Response[PFXE1003]", "");
                            PFXLogServiceClient.sharedInstance(context, tagId).postErrorMessage("PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener", "onAdCallResponse", eLogMsg);
                        }
                    }
                }, PFXAdRequest.getAdCallRequestEndPoint(tagId));
            }
        });

        // ここをロックする（onAdCallResponseのレスポンスが戻されるまで）
        try {
            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread latch.await()");
            // Blocks the request thread, not the UI thread, until one of the two count-downs
            // above.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void setCookie(Context context, String data) {
        CookieManager.getInstance().setAcceptCookie(true);

        // Lets the executor's WebView accept third-party cookies, in addition to the global accept
        // set just above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(PFXAdCallRequestExecutor.getInstance(context).mWebView, true);
        // 5 × 60 = 300 seconds ahead; PFXCalendarUtil formats the expiry date string.
        String expire = PFXCalendarUtil.toStringTimeIntervalSinceNow(5 * 60); /* 5分 */
        String uri = getCookieUrl();
        // The cookie is the map's query text followed by an expiry attribute, such as "<query>;
        // expires=<date>; ".
        String cookie = String.format("%s; expires=%s; ", data, expire);
        CookieManager.getInstance().setCookie(uri, cookie);
        // flush writes the cookie store to disk now rather than at some later point.
        CookieManager.getInstance().flush();
    }

    static void setCookieOldApi(Context context, String data) {
        // On pre-Lollipop devices the sync manager must exist before sync, which pushes the new
        // cookie to storage.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String expire = PFXCalendarUtil.toStringTimeIntervalSinceNow(5 * 60); /* 5分 */
        String uri = getCookieUrl();
        String cookie = String.format("%s; expires=%s; ", data, expire);
        cookieManager.setCookie(uri, cookie);
        cookieSyncManager.sync();
    }

    /**
     * Only the scheme and host, with no path, so the cookies apply to the whole host the endpoint
     * lives on.
     */
    static String getCookieUrl() {
        String url;
        if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV) {
            url = String.format("%s://%s", PFX_AD_REQUEST_SCHEME_DEV, PFX_AD_REQUEST_DOMAIN_DEV);
        } else if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
            url = String.format("%s://%s", PFX_AD_REQUEST_SCHEME_STG, PFX_AD_REQUEST_DOMAIN_STG);
        } else {
            url = String.format("%s://%s", PFX_AD_REQUEST_SCHEME_PRD, PFX_AD_REQUEST_DOMAIN_PRD);
        }
        return url;
    }

    static String getAdCallRequestEndPoint(String tagId) {
        String url;
        if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV) {
            url = String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_DEV, PFX_AD_REQUEST_DOMAIN_DEV, PFX_AD_REQUEST_PATH_DEV);
        } else if (PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
            String path = String.format(PFX_AD_REQUEST_PATH_STG, tagId);
            url = String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_STG, PFX_AD_REQUEST_DOMAIN_STG, path);
        } else {
            String path = String.format(PFX_AD_REQUEST_PATH_PRD,
                    tagId);
            url = String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_PRD, PFX_AD_REQUEST_DOMAIN_PRD, path);
        }
        return url;
    }
}
