package bravatro.restoreimage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAdSpot;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXWebView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdCallRequestExecutor;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the Robolectric tests: each test starts with the app's and the SDK's process-wide state
 * as a new process has it, since Robolectric keeps the app's static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

	@Before
	public void newProcess() throws Exception {
		((java.util.List<?>) field(FolderActivity.class, "mLstCnt").get(null)).clear();
		FolderActivity.mFlgDialog = false;
		field(PFXAdSpot.class, "sContext").set(null, null);
		field(PFXAdSpot.class, "sSharedSpotMap").set(null, null);
		field(PFXLogServiceClient.class, "sContext").set(null, null);
		field(PFXLogServiceClient.class, "sSharedMap").set(null, null);
		field(PFXAdCallRequestExecutor.class, "sInstance").set(null, null);
		field(PFXNetworking.class, "sInstance").set(null, null);
		field(PFXAdRequest.class, "adRequestHandlerThread").set(null, null);
	}

	/**
	 * A PNG of w x h; a plain one has one colour, else a small top-left block differs (small, as
	 * Robolectric decodes a subsampled image from its top-left part).
	 */
	public static File image(File dir, String name, int w, int h, boolean plain) throws Exception {
		dir.mkdirs();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, 0x3366cc);
			}
		}
		if (!plain) {
			for (int y = 0; y < h / 16; y++) {
				for (int x = 0; x < w / 16; x++) {
					img.setRGB(x, y, 0xffcc00);
				}
			}
		}
		File file = new File(dir, name);
		ImageIO.write(img, "png", file);
		return file;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches FolderActivity and waits for its scan to end. */
	public static FolderActivity startFolderActivity() throws Exception {
		return scanned(Robolectric.buildActivity(FolderActivity.class).setup()).get();
	}

	/** Waits for the scan of the launched FolderActivity to end. */
	public static ActivityController<FolderActivity> scanned(ActivityController<FolderActivity> controller) throws Exception {
		final FolderActivity activity = controller.get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.lnr_loading).getVisibility() == View.GONE;
			}
		});
		return controller;
	}

	public static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/** FolderActivity's grid row of the named folder. */
	public static View folderRow(Activity activity, String name) {
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			if (name.equals(text(row, R.id.txt_dirName))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the named folder's row, as a user does. */
	public static void tapFolder(Activity activity, String name) {
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		View row = folderRow(activity, name);
		int position = ((FolderActivity.ViewHolder) row.getTag()).mPosition;
		grid.performItemClick(row, position, position);
	}

	/**
	 * Plays the ad page: waits for the SDK's ad call, then hands its WebViewClient the page's
	 * pfx-ad-res: answer, a JSON array of bids, as the loaded page would navigate.
	 */
	public static void answerAdCall(String bids) throws Exception {
		navigateAdPage("pfx-ad-res:" + URLEncoder.encode(bids, "UTF-8"));
	}

	/** Waits for the SDK's ad call, then hands its WebViewClient the URL the page navigates to. */
	public static void navigateAdPage(String url) throws Exception {
		final Field listener = field(PFXWebView.class, "mListener");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object executor = field(PFXAdCallRequestExecutor.class, "sInstance").get(null);
				return executor != null && listener.get(((PFXAdCallRequestExecutor) executor).mWebView) != null;
			}
		});
		WebView webView = ((PFXAdCallRequestExecutor) field(PFXAdCallRequestExecutor.class, "sInstance").get(null)).mWebView;
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		listener.set(webView, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One bid of the ad call's answer: a native ad with a short title, plus the given keys. */
	public static String bid(String title, String keys) {
		return "{\"adm\":{\"native\":{\"assets\":[{\"id\":5,\"title\":{\"text\":\"" + title + "\"}}],"
				+ "\"link\":{\"url\":\"https://ad.example/" + title + "\"}}}" + (keys.isEmpty() ? "" : "," + keys) + "}";
	}

	/** Clicks the view under parent that shows the string, as a user taps it. */
	public static void click(View parent, int stringId) {
		String text = parent.getContext().getString(stringId);
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((android.widget.TextView) view).getText().toString().equals(text)) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	public static Field field(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
