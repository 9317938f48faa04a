/*
 * Robolectric tests that drive the ad request entry point through one shared listener, which
 * appends every callback's arguments to one list in arrival order, so each test reads results by
 * index. A test starts a request, feeds or withholds the ad page's answer, waits until the list is
 * non-empty, then checks the parsed ads, the timeout message, the request cookies and device
 * parameter, or the log client's posting and trace switching.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import bravatro.restoreimage.TestSupport;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXIdfa;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PFXAdRequestTest extends TestSupport {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Flat record of every callback: a success adds four entries (ads, placement count, positions,
	 * interval) and an error adds one string, and the indices used in the tests rely on this
	 * layout.
	 */
	private final List<Object> mResults = new ArrayList<Object>();

	private final PFXAdRequest.PFXRequestAdListener mListener = new PFXAdRequest.PFXRequestAdListener() {
		public void onResponse(ArrayList<PFXAd> ads, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval) {
			// Arrays.asList accepts nulls, so a missing count or positions list still takes its
			// own slot and later indices do not shift.
			mResults.addAll(Arrays.asList(ads, plcmtcnt, adPositions, interval));
		}

		public void onErrorResponse(String errorMessage) {
			mResults.add(errorMessage);
		}
	};

	/**
	 * Idles only until the list holds at least one entry, so it suits just the first result of a
	 * test; later results are read from the list directly.
	 */
	private void waitForResult() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !mResults.isEmpty();
			}
		});
	}

	@Test
	public void answerOfAdPageBecomesAds() throws Exception {
		PFXAdRequest.requestAd(mContext, "7001", mListener);
		answerAdCall("[{\"adm\":{\"native\":{\"assets\":["
				+ "{\"id\":1,\"img\":{\"url\":\"https://img.example/icon.png\"}},"
				+ "{\"id\":2,\"img\":{\"url\":\"https://img.example/main.png\"}},"
				+ "{\"id\":3,\"title\":{\"text\":\"Shop\"}},"
				+ "{\"id\":4,\"title\":{\"text\":\"A long title\"}},"
				+ "{\"id\":5,\"title\":{\"text\":\"Short\"}},"
				+ "{\"id\":7,\"img\":{\"url\":\"https://img.example/i.png\"},\"link\":{\"url\":\"https://i.example/\"}}],"
				+ "\"link\":{\"url\":\"https://ad.example/\"},\"imptracker\":[\"https://t.example/1\"]}},"
				+ "\"plcmtcnt\":8,\"adpositions\":[2,6],\"interval\":4,\"refreshinterval\":30,\"biddername\":\"bidder\"},"
				+ bid("Second", "") + "]");

		waitForResult();
		List<?> ads = (List<?>) mResults.get(0);
		assertEquals(2, ads.size());
		PFXAd ad = (PFXAd) ads.get(0);
		// The expected string lists the title texts in descending id order (5, 4, 3) before the
		// icon url, the main image url and the bidder name.
		assertEquals("Short;A long title;Shop;https://img.example/icon.png;https://img.example/main.png;bidder;", ad.toLogString());
		assertEquals("https://img.example/i.png", ad.getIMarkImageUrl());
		assertEquals(30, ad.getRefreshInterval());
		assertEquals("7001", ad.getTagid());
		// Entries 1 to 3 hold the first bid's plcmtcnt 8, adpositions [2,6] and interval 4; the
		// second bid's values are not reported.
		assertEquals(Arrays.asList(8, Arrays.asList(2, 6), 4), mResults.subList(1, 4));
		assertEquals("Second;null;null;null;null;null;", ((PFXAd) ads.get(1)).toLogString());
		assertEquals(0, ((PFXAd) ads.get(1)).getPlcmtcnt());

		// A first bid without adm.native passes on an empty ad's zeros.
		PFXAdRequest.requestAd(mContext, "7001", mListener);
		answerAdCall("[{\"plcmtcnt\":9}," + bid("Next", "\"plcmtcnt\":9") + "]");
		// The second success fills indices 4 to 7 after the first call's four entries; index 4
		// holds its ads, so 5 to 7 are count, positions and interval.
		assertEquals(Arrays.asList(0, null, 0), mResults.subList(5, 8));
	}

	@Test
	public void unansweredAdCallTimesOut() throws Exception {
		PFXAdRequest.requestAd(mContext, "7002", mListener);
		waitForResult();
		// The list holds only this error string, so no success callback ran before the timeout.
		assertEquals(Arrays.asList("Sent AdCall Request... Timeout(7002)[PFXE1006]"), mResults);

		// The page's answer after the timeout reaches the listener no more.
		answerAdCall("[" + bid("Late", "") + "]");
		assertEquals(Arrays.asList("Sent AdCall Request... Timeout(7002)[PFXE1006]"), mResults);
	}

	@Test
	public void parametersAreCookiesOnAdHost() throws Exception {
		PFXAdRequest.requestAd(mContext, "7003", mListener);

		// Decoded so that the JSON fragments in the cookie values can be matched as plain text.
		String cookies = URLDecoder.decode(CookieManager.getInstance().getCookie("https://cdn.nativead.example"), "UTF-8");
		String uuid = mContext.getSharedPreferences("profitx_ad_info", Context.MODE_PRIVATE).getString("uuid", "");
		assertFalse(uuid.isEmpty());
		assertTrue(cookies, cookies.contains("pfx_req_app={\"bundle\":\"bravatro.restoreimage\",\"ver\":\"1.0\"}"));
		assertTrue(cookies, cookies.contains("\"ext\":{\"uuid\":\"" + uuid + "\"}"));
		// No advertising id has been set yet, so no ifa field is expected.
		assertFalse(cookies, cookies.contains("\"ifa\""));
		assertTrue(cookies, cookies.contains("pfx_req_ext={\"tagid\":\"7003\"}"));

		PFXIdfa.setIdfa("ad-id-1");
		final String[] device = new String[1];
		// The device parameter is built on a separate thread, and join both waits for it and makes
		// the write to device[0] visible here.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				device[0] = PFXBidRequestDevice.getParameter(mContext, "7003");
			}
		});
		thread.start();
		thread.join();
		// Cleared before the assertion, so a failing check still leaves no id set for later tests.
		PFXIdfa.setIdfa(null);
		assertTrue(device[0], device[0].contains("\"ifa\":\"ad-id-1\""));
	}

	@Test
	public void logServicePostsUntilServerStopsTrace() throws Exception {
		final List<Request<?>> posted = new ArrayList<Request<?>>();
		RequestQueue queue = PFXNetworking.getInstance().getRequestQueue(mContext);
		// Records each request as it is queued, so the test sees what the log client posts without
		// any server.
		queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
			public void onRequestEvent(Request<?> request, int event) {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
					posted.add(request);
				}
			}
		});
		PFXLogServiceClient client = PFXLogServiceClient.sharedInstance(mContext, "7004");

		client.postErrorMessage("C", "m", "failed");
		assertEquals(1, posted.size());
		assertTrue(posted.get(0).getUrl(), posted.get(0).getUrl().startsWith("https://log.adlog.example/api/v1/inputs/7004.json?uid="));
		JSONObject body = new JSONObject(new String(((JsonRequest<?>) posted.get(0)).getBody(), "UTF-8"));
		JSONObject msg = new JSONObject(body.getString("msg"));
		assertEquals("failed", msg.getString("text"));
		// createdAt must arrive as a JSON number in long range, not as a string.
		assertTrue(msg.get("createdAt") instanceof Long);

		// Feeding a reply whose trace is false turns posting off, so the next info message queues
		// no request and the count stays at 1.
		client.getListener().onResponse(new JSONObject("{\"context\":{\"trace\":false}}"));
		client.postInfoMessage("C", "m", "info");
		assertEquals(1, posted.size());
		// Any trace value other than boolean false, including a string or a missing key, counts as
		// tracing on.
		assertTrue(PFXLogServiceClient.isTrace(new JSONObject("{\"context\":{\"trace\":\"no\"}}")));
		assertTrue(PFXLogServiceClient.isTrace(new JSONObject("{}")));
	}
}
