/*
 * Robolectric tests of the ad SDK's native manager: preparing a tag's pool from a faked ad call,
 * fetching ads from it one at a time or all at once, inserting ads into a list at set positions,
 * and what a tap or an impression sends. Ad calls are answered through TestSupport's answerAdCall.
 * Listener callbacks are collected in mResults in the order they arrive.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import bravatro.restoreimage.R;
import bravatro.restoreimage.TestSupport;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PFXNativeManagerTest extends TestSupport {

	private final Application mContext = RuntimeEnvironment.getApplication();
	/**
	 * Holds titles from successful fetches and messages from failures in one list, so a single
	 * assert checks both which callbacks ran and their order.
	 */
	private final List<Object> mResults = new ArrayList<Object>();

	private final PFXNativeManager.PFXFetchAdListener mFetchListener = new PFXNativeManager.PFXFetchAdListener() {
		public void onResponse(PFXAd info) {
			mResults.add(info.getTitleShort());
		}

		public void onErrorResponse(String message) {
			mResults.add(message);
		}
	};

	/**
	 * Prepares the tag and answers its ad call with the given bids; the assert requires onSuccess
	 * to be the only callback, and clearing leaves mResults empty for the test's own checks.
	 */
	private void prepare(String tagId, String bids) throws Exception {
		PFXNativeManager.getInstance().prepareAd(mContext, tagId, new PFXNativeManager.PFXPrepareAdListener() {
			public void onSuccess() {
				mResults.add("prepared");
			}

			public void onFailure(String message) {
				mResults.add(message);
			}
		});
		answerAdCall(bids);
		assertEquals(Arrays.asList("prepared"), mResults);
		mResults.clear();
	}

	@Test
	public void fetchHandsOutPooledAdsButNoExpiredOne() throws Exception {
		prepare("8001", "[" + bid("a", "") + "," + bid("b", "") + "," + bid("c", "") + "," + bid("d", "") + "]");
		// The pool's queue is read by reflection so that its first ad, "a", can be given an expiry
		// 1 ms in the past.
		LinkedList<?> queue = (LinkedList<?>) field(PFXAdPool.class, "mQueue").get(PFXAdSpot.sharedSpot(mContext, "8001").mPool);
		field(PFXAd.class, "mExpireTimeMillis").setLong(queue.getFirst(), System.currentTimeMillis() - 1);

		// fetchAd passes over the expired "a" and hands out "b"; fetchAds then hands out the rest,
		// c and d.
		PFXNativeManager.getInstance().fetchAd(mContext, "8001", mFetchListener);
		assertEquals(Arrays.asList("b"), mResults);

		PFXNativeManager.getInstance().fetchAds(mContext, "8001", new PFXNativeManager.PFXFetchAdsListener() {
			public void onResponse(LinkedList<PFXAd> infos) {
				for (PFXAd info : infos) {
					mResults.add(info.getTitleShort());
				}
			}

			public void onErrorResponse(String message) {
				mResults.add(message);
			}
		});
		assertEquals(Arrays.asList("b", "c", "d"), mResults);

		// fetchAd preloaded the spot: its ad call answers into the pool.
		answerAdCall("[" + bid("e", "") + "]");
		PFXNativeManager.getInstance().fetchAd(mContext, "8001", mFetchListener);
		assertEquals(Arrays.asList("b", "c", "d", "e"), mResults);

		// A single dequeue that finds no live ad gives null.
		PFXAdPool pool = new PFXAdPool(mContext, "8001");
		// This pool is separate from the spot's and holds only one ad, built from an empty bid
		// object.
		pool.enqueue(PFXAdResponse.toNativeAds(new JSONArray("[{}]"), "8001").get(0));
		assertNull(pool.dequeue());
	}

	@Test
	public void listAdsGoAtPositionsAndInterval() throws Exception {
		// The layout is registered for the tag before newDataSource builds list items from it.
		PFXNativeManager.registerViewResource(mContext, "8002", R.layout.pfx_native_ad, LayoutInflater.from(mContext));
		// With positions 1 and 3 and an interval of 2, four source items become s0 A s1 A s2 A s3
		// A: ads at indexes 1 and 3, then every second index, 5 and 7, so four of the five bids
		// are placed.
		String keys = "\"adpositions\":[1,3],\"interval\":2";
		prepare("8002", "[" + bid("L1", keys) + "," + bid("L2", keys) + "," + bid("L3", keys) + "," + bid("L4", keys) + "," + bid("L5", keys) + "]");

		ArrayList<Object> items = PFXNativeManager.newDataSource(mContext, new ArrayList<Object>(Arrays.asList("s0", "s1", "s2", "s3")), "8002");

		StringBuilder kinds = new StringBuilder();
		for (Object item : items) {
			kinds.append(PFXNativeManager.getInstance().isTypePFXNativeListItem(mContext, "8002", item.getClass()) ? "A" : item);
		}
		assertEquals("s0As1As2As3", kinds.toString());
		// The first ad item is bound to the first bid's title.
		View view = ((PFXNativeListItem) items.get(1)).getView();
		assertEquals("L1", ((TextView) view.findViewWithTag(PFXNativeManager.TAG_TITLE_SHORT)).getText().toString());
	}

	@Test
	public void extraAdsAreBoundedByAdsLeftAndListEnd() {
		ArrayList<Object> twenty = new ArrayList<Object>(Collections.nCopies(20, "s"));
		// Over twenty items, positions 1 and 3 with the arguments 3 and 2 are expected to give one
		// extra ad; positions 1 and 18 with 9 and 2 give none.
		assertEquals(1, new PFXAdSpot("8003").countWillInsertAd(twenty, new ArrayList<Integer>(Arrays.asList(1, 3)), 3, 2));
		assertEquals(0, new PFXAdSpot("8003").countWillInsertAd(twenty, new ArrayList<Integer>(Arrays.asList(1, 18)), 9, 2));
	}

	@Test
	public void tapOpensLinkOrStorePage() throws Exception {
		// The handler runs on the server's threads, so the list of recorded paths is synchronized.
		final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free loopback port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				paths.add(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

			// Without a package name the tap opens the link itself, and the intent carries
			// FLAG_ACTIVITY_NEW_TASK because it is started from the Application context.
			PFXNativeManager.onTap(mContext, "https://ad.example/page", null);
			Intent open = shadowOf(mContext).getNextStartedActivity();
			assertEquals("https://ad.example/page", open.getDataString());
			assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

			// With a package name the tap opens that package's store page, and the click URL is
			// requested on the server.
			PFXNativeManager.onTap(mContext, base + "/click", "com.example.app");
			assertEquals("market://details?id=com.example.app", shadowOf(mContext).getNextStartedActivity().getDataString());

			PFXAd ad = PFXAdResponse.toNativeAds(new JSONArray("[{\"adm\":{\"native\":{\"assets\":[],"
					+ "\"imptracker\":[\"" + base + "/imp1\",\"" + base + "/imp2\"]}}}]"), "8004").get(0);
			// sendImpression is called twice, yet the expected paths list each tracker only once.
			ad.sendImpression(mContext);
			ad.sendImpression(mContext);
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return paths.size() >= 3;
				}
			});
			// The extra wait gives any second request for a tracker time to arrive before the
			// exact compare, and sorting removes the order in which the threads sent them.
			Thread.sleep(300);
			Collections.sort(paths);
			assertEquals(Arrays.asList("/click", "/imp1", "/imp2"), paths);
		} finally {
			server.stop(0);
		}
	}
}
