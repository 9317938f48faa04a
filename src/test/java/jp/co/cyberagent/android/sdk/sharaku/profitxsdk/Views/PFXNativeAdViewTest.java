/*
 * Robolectric tests of the native ad view. Loading fills its tagged text views from a faked ad
 * call and refreshes on the bid's interval until the view is paused. An empty tag id or an empty
 * answer is reported as a failure, and tapping the tagged views opens their links. Each view is
 * inflated from the app's ad layout into a fresh activity, and its listener's events land in
 * mEvents in order.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import bravatro.restoreimage.R;
import bravatro.restoreimage.TestSupport;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PFXNativeAdViewTest extends TestSupport {

	/**
	 * Built per test instance, so each test has its own activity and its own record of started
	 * intents.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> mEvents = new ArrayList<String>();

	private PFXNativeAdView view(String tagId) {
		PFXNativeAdView view = new PFXNativeAdView(mActivity, tagId);
		mActivity.getLayoutInflater().inflate(R.layout.pfx_native_ad, view);
		mActivity.setContentView(view);
		view.setListener(new PFXAdView.PFXAdViewListener() {
			public void onLoad(PFXAd ad) {
				mEvents.add("load " + ad.getTitleShort());
			}

			public void onFailedToLoad(String message) {
				mEvents.add(message);
			}
		});
		return view;
	}

	private static String title(PFXNativeAdView view) {
		return ((TextView) view.findViewWithTag(PFXNativeManager.TAG_TITLE_SHORT)).getText().toString();
	}

	/** Puts the activity on top, as canSendImp asks of ActivityManager. */
	private void onTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The top activity is named from the package and the activity's local class name, the pair
		// canSendImp is expected to match.
		task.topActivity = new ComponentName(mActivity, mActivity.getPackageName() + "." + mActivity.getLocalClassName());
		shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	@Test
	public void loadFillsViewsAndRefreshesUntilPaused() throws Exception {
		// Called before load, so the view counts as on top when its ad arrives.
		onTop();
		final PFXNativeAdView view = view("9001");
		view.load();
		String keys = "\"refreshinterval\":1";
		// Every bid sets refreshinterval 1; only First is loaded at once, and Second comes from
		// the refresh without a new ad call being answered.
		answerAdCall("[" + bid("First", keys) + "," + bid("Second", keys) + "," + bid("Third", keys) + "]");
		assertEquals(Arrays.asList("load First"), mEvents);
		assertEquals("First", title(view));
		assertEquals(ProFitXSDK.SDK_DEFAULT_SPONSORED_BY_MESSAGE, ((TextView) view.findViewWithTag(PFXNativeManager.TAG_SERVICE_NAME)).getText().toString());

		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mEvents.size() == 2;
			}
		});
		assertEquals("load Second", mEvents.get(1));
		assertEquals("Second", title(view));

		// After pause, neither a new load call nor a 1.2 s wait, longer than the interval, adds an
		// event.
		view.pause();
		view.load();
		Thread.sleep(1200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, mEvents.size());
	}

	@Test
	public void emptyTagIdOrNoAdsFailToLoad() throws Exception {
		// An empty tag id fails without any ad call being made.
		view("").load();
		assertEquals(Arrays.asList("tagIdが不正です。（tagId=）"), mEvents);

		view("9002").load();
		answerAdCall("[]");
		assertEquals("Sent AdCall Request... No Ads[PFXE1004]", mEvents.get(1));

		// An answer with a malformed escape counts as an empty one.
		view("9004").load();
		navigateAdPage("pfx-ad-res:%5B%5");
		assertEquals("Sent AdCall Request... No Ads[PFXE1004]", mEvents.get(2));
	}

	@Test
	public void viewNotOnTopShowsAdButSaysSoAndTapsOpenLinks() throws Exception {
		// onTop is not called here, so the ad still loads but a second, failure event follows.
		PFXNativeAdView view = view("9003");
		view.load();
		answerAdCall("[{\"adm\":{\"native\":{\"assets\":[{\"id\":5,\"title\":{\"text\":\"Hidden\"}},"
				+ "{\"id\":7,\"img\":{\"url\":\"\"},\"link\":{\"url\":\"https://imark.example/\"}}],"
				+ "\"link\":{\"url\":\"https://ad.example/Hidden\"}}}}]");
		assertEquals("load Hidden", mEvents.get(0));
		assertEquals("広告を表示するための広告枠が画面上に存在しないようです。", mEvents.get(1));

		// The title opens the ad's link, while the asset with id 7 gives the imark image its own
		// link.
		view.findViewWithTag(PFXNativeManager.TAG_TITLE_SHORT).performClick();
		assertEquals("https://ad.example/Hidden", shadowOf(mActivity).getNextStartedActivity().getDataString());
		view.findViewWithTag(PFXNativeManager.TAG_IMARK_IMAGE).performClick();
		assertEquals("https://imark.example/", shadowOf(mActivity).getNextStartedActivity().getDataString());
	}
}
