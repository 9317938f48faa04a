/*
 * Robolectric tests of FolderActivity. They lay out image files under the external storage root,
 * start the activity, then check the folder grid, the size dialog, the panels, the back-key steps,
 * the started intents and the native ad row in the grid. Rows are read by asking the grid's
 * adapter for each view, and an ad row is told apart by its visible lnr_pfxAdview. The image,
 * click, tap and ad-answer helpers are inherited.
 */
package bravatro.restoreimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class FolderActivityTest extends TestSupport {

	/**
	 * Every test builds its folders under this storage root.
	 */
	private final File mRoot = Environment.getExternalStorageDirectory();

	/** Each folder row's name with its count text and storage label. */
	private static Map<String, String> rows(Activity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		Map<String, String> rows = new HashMap<String, String>();
		// getView gets no convertView, so each row is inflated fresh from the adapter's current
		// data.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			// Ad rows are skipped, so the map holds only folder rows. A repeated folder name would
			// overwrite the earlier entry.
			if (row.findViewById(R.id.lnr_pfxAdview).getVisibility() != View.VISIBLE) {
				rows.put(text(row, R.id.txt_dirName), text(row, R.id.txt_btm) + " / " + text(row, R.id.txt_storage));
			}
		}
		return rows;
	}

	@Test
	public void scanListsFoldersWithHiddenImages() throws Exception {
		// Of the four Pictures files, only .secret.png is expected to count. shown.png, the
		// 150-pixel-wide .small.png and .plain.png, made with the last flag set, stay out of the
		// "1 images" total.
		image(new File(mRoot, "Pictures"), ".secret.png", 400, 300, false);
		image(new File(mRoot, "Pictures"), "shown.png", 400, 300, false);
		image(new File(mRoot, "Pictures"), ".small.png", 150, 300, false);
		image(new File(mRoot, "Pictures"), ".plain.png", 400, 300, true);
		// Vault holds a .nomedia file and one subfolder. The expected map lists inner with both of
		// its images, but has no Vault row.
		new File(mRoot, "Vault").mkdirs();
		new File(mRoot, "Vault/.nomedia").createNewFile();
		image(new File(mRoot, "Vault/inner"), "a.jpg.png", 400, 300, false);
		image(new File(mRoot, "Vault/inner"), "b.png", 320, 640, false);
		// .dotdir is expected as a row, while Plain and MangaBox are expected to give no row at
		// all.
		image(new File(mRoot, ".dotdir"), "c.png", 400, 300, false);
		image(new File(mRoot, "Plain"), "d.png", 400, 300, false);
		image(new File(mRoot, "MangaBox"), ".e.png", 400, 300, false);

		FolderActivity activity = startFolderActivity();

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Pictures", "1 images / Device");
		expected.put("inner", "2 images / Device");
		expected.put(".dotdir", "1 images / Device");
		// Map equality means an extra folder row or a missing one fails the test.
		assertEquals(expected, rows(activity));
		assertEquals("Search finished", ShadowToast.getTextOfLatestToast());
		View inner = folderRow(activity, "inner");
		// Both thumbnails of inner are expected to hold a bitmap, one for each of its two images.
		assertNotNull(((BitmapDrawable) ((ImageView) inner.findViewById(R.id.img_thumbnail1)).getDrawable()).getBitmap());
		assertNotNull(((BitmapDrawable) ((ImageView) inner.findViewById(R.id.img_thumbnail2)).getDrawable()).getBitmap());
	}

	@Test
	public void filterSetsMinimumSize() throws Exception {
		image(new File(mRoot, "Mixed"), ".big.png", 700, 500, false);
		image(new File(mRoot, "Mixed"), ".mid.png", 400, 300, false);
		image(new File(mRoot, "Small"), ".low.png", 400, 300, false);
		FolderActivity activity = startFolderActivity();

		// The function label opens the minimum-size dialog. Item index 2 is expected to set the
		// threshold the label then shows.
		activity.findViewById(R.id.txt_function).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Minimum image size", dialog.getTitle().toString());
		dialog.clickOnItem(2);

		assertEquals("480 px and more", text(activity.getWindow().getDecorView(), R.id.txt_function));
		// Only the 700 by 500 image passes, so Mixed drops from 2 to 1. Small keeps its row, but
		// its 400 by 300 image leaves it at 0.
		assertEquals("1 images / Device", rows(activity).get("Mixed"));
		assertEquals("0 images / Device", rows(activity).get("Small"));
		View mixed = folderRow(activity, "Mixed");
		assertNotNull(((BitmapDrawable) ((ImageView) mixed.findViewById(R.id.img_thumbnail1)).getDrawable()).getBitmap());
		// With one image left, the second thumbnail holds no bitmap.
		assertNull(((BitmapDrawable) ((ImageView) mixed.findViewById(R.id.img_thumbnail2)).getDrawable()).getBitmap());

		// Tapping a folder with 0 images shows the zero_msg toast and starts no activity.
		tapFolder(activity, "Small");
		assertEquals(activity.getString(R.string.zero_msg), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void usageAndSettingsPanels() throws Exception {
		FolderActivity activity = startFolderActivity();
		View use = activity.findViewById(R.id.lnr_use);
		View low = activity.findViewById(R.id.lnr_low);
		assertEquals(View.VISIBLE, use.getVisibility());

		// Closing the usage panel opens the settings panel lnr_low in its place.
		click(use, R.string.close);
		assertEquals(View.GONE, use.getVisibility());
		assertEquals(View.VISIBLE, low.getVisibility());
		((CheckBox) activity.findViewById(R.id.chk_qty50)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.chk_lowQuality)).setChecked(true);
		// Closing settings is expected to save both checkboxes to the default preferences, as QTY
		// and LOW.
		click(low, R.string.close);
		assertEquals(View.GONE, low.getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("QTY", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LOW", false));

		click(activity.getWindow().getDecorView(), R.string.usage);
		assertEquals(View.VISIBLE, use.getVisibility());

		// LOW is cleared before settings reopen, so an unchecked box proves the panel reloads from
		// preferences instead of keeping its old state.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("LOW", false).commit();
		click(activity.getWindow().getDecorView(), R.string.settings);
		assertEquals(View.VISIBLE, low.getVisibility());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_qty50)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_lowQuality)).isChecked());
	}

	@Test
	public void openingFolderStartsImgActivityAndDimsRow() throws Exception {
		// .thumbs sits inside DCIM, so print_path is expected to join the storage label with the
		// path below the root.
		image(new File(mRoot, "DCIM/.thumbs"), "x.png", 400, 300, false);
		FolderActivity activity = startFolderActivity();
		click(activity.findViewById(R.id.lnr_use), R.string.close);
		((CheckBox) activity.findViewById(R.id.chk_qty50)).setChecked(true);

		tapFolder(activity, ".thumbs");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImgActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(mRoot, "DCIM/.thumbs").getPath(), intent.getStringExtra("path"));
		assertEquals("Device/DCIM/.thumbs", intent.getStringExtra("print_path"));
		assertTrue(intent.getBooleanExtra("is_hide", false));
		assertEquals(0, intent.getIntExtra("filter", -1));
		assertEquals(120, intent.getIntExtra("quality", -1));
		assertEquals(20, intent.getIntExtra("qty", -1));
		assertEquals(1, intent.getIntExtra("cnt_all", -1));
		// 0x60000000 is ARGB black at alpha 0x60, about 38 percent opacity, marking the opened
		// row.
		assertEquals(0x60000000, ((android.graphics.drawable.ColorDrawable) folderRow(activity, ".thumbs").getBackground()).getColor());
	}

	@Test
	public void linksStartTheirIntents() throws Exception {
		FolderActivity activity = startFolderActivity();
		View screen = activity.getWindow().getDecorView();

		// checkActivities is off here, so Robolectric starts the editor's activity even though
		// nothing resolves it.
		click(screen, R.string.image_date_editor);
		assertEquals("net.bravatro.imagedateeditor.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With checkActivities on, an unresolvable intent throws ActivityNotFoundException. The
		// click is then expected to open the store page, the only intent registered as resolvable.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new android.content.pm.ResolveInfo());
		click(screen, R.string.image_date_editor);
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
		// Turned off again so the later clicks are not checked.
		shadowOf(activity.getApplication()).checkActivities(false);

		click(screen, R.string.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Only the start of the shared text is compared with app_link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.app_link)));

		// The review panel is shown by hand so that its review button can be clicked.
		activity.findViewById(R.id.lnr_review).setVisibility(View.VISIBLE);
		click(activity.findViewById(R.id.lnr_review), R.string.review);
		assertEquals("https://play.google.com/store/apps/details?id=bravatro.restoreimage", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void backKeyClosesPanelsThenShowsReviewOrExit() throws Exception {
		FolderActivity activity = startFolderActivity();
		View review = activity.findViewById(R.id.lnr_review);
		View exit = activity.findViewById(R.id.lnr_exit);

		// The first back press closes usage and opens settings, as the close button does; the
		// second closes settings.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.GONE, activity.findViewById(R.id.lnr_use).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnr_low).getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.GONE, activity.findViewById(R.id.lnr_low).getVisibility());

		// With mFlgDialog set, the next back press is expected to show the review panel instead of
		// the exit panel.
		FolderActivity.mFlgDialog = true;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, review.getVisibility());
		// While review shows, back is expected to leave it open and not show exit.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, review.getVisibility());
		assertEquals(View.GONE, exit.getVisibility());
		click(review, R.string.close);
		assertEquals(View.GONE, review.getVisibility());

		// Once review is closed, back shows the exit panel. In this test, only its end button
		// finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, exit.getVisibility());
		click(exit, R.string.close);
		assertEquals(View.GONE, exit.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		click(exit, R.string.end);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitPanelShowsNativeAdWhenBannerGetsNone() throws Exception {
		FolderActivity activity = startFolderActivity();
		// With no ad answer given, the exit panel's native ad view is still expected to be visible
		// right after start.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_in_feed_ad_simple_adviewExit).getVisibility());
	}

	@Test
	public void loadedNativeAdAddsAdRow() throws Exception {
		image(new File(mRoot, "One"), ".a.png", 400, 300, false);
		FolderActivity activity = startFolderActivity();

		// A JSON array holding one bid titled "Grid ad" is passed as the ad call's answer.
		answerAdCall("[" + bid("Grid ad", "") + "]");

		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		// One folder row plus one ad row, with the ad placed at position 1, after the folder.
		assertEquals(2, grid.getAdapter().getCount());
		View adRow = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.VISIBLE, adRow.findViewById(R.id.lnr_pfxAdview).getVisibility());
		// The ad's short title reaches the view tagged TAG_TITLE_SHORT inside the ad row.
		assertEquals("Grid ad", ((TextView) adRow.findViewWithTag(PFXNativeManager.TAG_TITLE_SHORT)).getText().toString());
		assertEquals("1 images / Device", rows(activity).get("One"));

		// A tap on the ad row opens no folder.
		grid.performItemClick(adRow, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void scanChangesGridListOnMainThreadOnly() throws Exception {
		image(new File(mRoot, "One"), ".a.png", 400, 300, false);
		final List<Runnable> tasks = new ArrayList<Runnable>();
		// Every AsyncTask started during setup is captured instead of run, so the scan can be run
		// later on the test's own thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				tasks.add(command);
			}
		});
		FolderActivity activity;
		try {
			activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
		} finally {
			// Restored in finally, so later tests get the normal executor even if setup throws.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The first captured task is expected to be the folder scan. It runs on a plain thread,
		// like a background worker.
		Thread scan = new Thread(tasks.get(0));
		scan.start();
		scan.join();
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		// The grid is still empty once the scan thread ends, so the scan must not change the
		// adapter's list off the main thread.
		assertEquals(0, grid.getAdapter().getCount());
		// Running the work posted to the main looper delivers the scan's result to the grid.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 images / Device", rows(activity).get("One"));
	}

	@Test
	public void recreatedActivityKeepsProcessAndFolders() throws Exception {
		image(new File(mRoot, "One"), ".a.png", 400, 300, false);
		ActivityController<FolderActivity> controller = scanned(Robolectric.buildActivity(FolderActivity.class).setup());
		controller.recreate();
		// Recreating the activity must not kill the process, and the rebuilt activity still shows
		// the folder found before.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("1 images / Device", rows(controller.get()).get("One"));
	}
}
