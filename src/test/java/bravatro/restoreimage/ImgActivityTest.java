/*
 * Robolectric tests of ImgActivity, the image grid reached from a folder row of FolderActivity.
 * Each test writes PNGs under the shadow external storage and opens the folder through
 * FolderActivity, with the per-page checkbox and an optional filter set first. It then waits until
 * the loading overlay is gone before reading the grid. Cells are read by asking the grid's adapter
 * for a fresh view, and taps go through performItemClick, so neither needs a real layout. Restore
 * tests register a recording provider under the MediaStore authority, so the rows the app inserts
 * can be checked.
 */
package bravatro.restoreimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ImgActivityTest extends TestSupport {

	/**
	 * Robolectric's external storage directory; every folder the tests create lives under it.
	 */
	private final File mRoot = Environment.getExternalStorageDirectory();

	/** Opens the folder from FolderActivity, as a user taps it, and waits for its images. */
	private ImgActivity open(String folder, boolean twentyPerPage, int filter) throws Exception {
		FolderActivity folders = startFolderActivity();
		((CheckBox) folders.findViewById(R.id.chk_qty50)).setChecked(twentyPerPage);
		// A filter of 0 or less leaves the function dialog unopened; otherwise the dialog item at
		// that index is clicked, so the choice is made before the folder tap starts ImgActivity.
		if (filter > 0) {
			folders.findViewById(R.id.txt_function).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(filter);
		}
		tapFolder(folders, folder);
		// The intent FolderActivity started on the tap is taken from its shadow and used to build
		// ImgActivity, because Robolectric records started activities rather than launching them.
		Intent intent = shadowOf(folders).getNextStartedActivity();
		final ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
		// setup() can return while the loading overlay is still shown, so callers get the activity
		// only once the grid is filled.
		waitForPage(activity);
		return activity;
	}

	/**
	 * Runs the main looper until lnr_loading is GONE; it is used after the first load and after
	 * each page turn.
	 */
	private static void waitForPage(final Activity activity) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.lnr_loading).getVisibility() == View.GONE;
			}
		});
	}

	/**
	 * A null convertView makes the adapter build a new view, so each call reflects the adapter's
	 * current state rather than a recycled row.
	 */
	private static View cell(Activity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		return grid.getAdapter().getView(position, null, grid);
	}

	private static void tap(Activity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.gridView1);
		// The position doubles as the item id.
		grid.performItemClick(cell(activity, position), position, position);
	}

	/**
	 * The frame's background is expected to be a ColorDrawable, and its colour is what the
	 * selection and restore checks compare.
	 */
	private static int background(View cell) {
		return ((ColorDrawable) cell.findViewById(R.id.rlt_frame).getBackground()).getColor();
	}

	/** Images named img00.png, img01.png, ... newest first. */
	private void images(String folder, int count) throws Exception {
		// A .nomedia file, which on Android keeps a folder out of the media scan, is created
		// together with its folder.
		new File(mRoot, folder + "/.nomedia").getParentFile().mkdirs();
		new File(mRoot, folder + "/.nomedia").createNewFile();
		// Each later image is one second older, so img00 is newest: for i = 20 the time is
		// 1700000000000 - 20000, the oldest of 21.
		for (int i = 0; i < count; i++) {
			image(new File(mRoot, folder), String.format("img%02d.png", i), 400, 300, false)
					.setLastModified(1700000000000L - i * 1000L);
		}
	}

	@Test
	public void listsQualifyingImagesOfFolder() throws Exception {
		// Only .a.png is expected in the grid, and each of the other three differs from it in one
		// way: b.png lacks the leading dot, .small.png is 100 x 100, and .plain.png is one colour.
		image(new File(mRoot, "Pictures"), ".a.png", 400, 300, false);
		image(new File(mRoot, "Pictures"), "b.png", 400, 300, false);
		image(new File(mRoot, "Pictures"), ".small.png", 100, 100, false);
		image(new File(mRoot, "Pictures"), ".plain.png", 400, 300, true);

		ImgActivity activity = open("Pictures", false, 0);

		assertEquals("Device/Pictures", text(activity.getWindow().getDecorView(), R.id.txt_path));
		assertEquals("1 - 1", text(activity.getWindow().getDecorView(), R.id.txt_nowNumber));
		assertEquals("of 1", text(activity.getWindow().getDecorView(), R.id.txt_cntAll));
		View cell = cell(activity, 0);
		assertEquals(".a.png", text(cell, R.id.txt_top));
		assertEquals("160 px : 400 x 300", text(cell, R.id.txt_btm));
		assertTrue(thumbnail(cell) != null);
	}

	@Test
	public void hiddenTreeListsEveryImageAtTheFilter() throws Exception {
		new File(mRoot, "Vault").mkdirs();
		new File(mRoot, "Vault/.nomedia").createNewFile();
		// Neither name starts with a dot, but the folder holds .nomedia; with filter item 2 the
		// first cell is expected to show big.png, the larger of the two, with its size text.
		image(new File(mRoot, "Vault"), "big.png", 700, 500, false);
		image(new File(mRoot, "Vault"), "mid.png", 400, 300, false);

		ImgActivity activity = open("Vault", false, 2);

		assertEquals("of 1", text(activity.getWindow().getDecorView(), R.id.txt_cntAll));
		assertEquals("big.png", text(cell(activity, 0), R.id.txt_top));
		assertEquals("480 px : 700 x 500", text(cell(activity, 0), R.id.txt_btm));
	}

	@Test
	public void selectionTogglesAndActsOnPage() throws Exception {
		images("Vault", 3);
		ImgActivity activity = open("Vault", false, 0);
		View screen = activity.getWindow().getDecorView();

		// Tapping a cell toggles it: the first tap counts it in the Restore label and paints it
		// 0xffffd740, and the second tap brings back 0xff2196f3 and a count of 0.
		tap(activity, 1);
		assertEquals("Restore (1)", text(screen, R.id.txt_function));
		assertEquals(0xffffd740, background(cell(activity, 1)));
		tap(activity, 1);
		assertEquals("Restore (0)", text(screen, R.id.txt_function));
		assertEquals(0xff2196f3, background(cell(activity, 1)));

		// Select all counts the three images on the page, and deselect all drops the count back to
		// 0.
		click(screen, R.string.select_all);
		assertEquals("Restore (3)", text(screen, R.id.txt_function));
		click(screen, R.string.deselect_all);
		assertEquals("Restore (0)", text(screen, R.id.txt_function));
	}

	@Test
	public void pagesTurnByArrowsCellsAndDialog() throws Exception {
		// At twenty per page, 21 images make two pages; img20 is then rewritten at 640 x 480 with
		// its old time, so the one image on page 2 has a different thumbnail width from page 1's.
		images("Many", 21);
		image(new File(mRoot, "Many"), "img20.png", 640, 480, false).setLastModified(1700000000000L - 20 * 1000L);
		ImgActivity activity = open("Many", true, 0);
		View screen = activity.getWindow().getDecorView();
		ImageView left = (ImageView) activity.findViewById(R.id.img_left);
		ImageView right = (ImageView) activity.findViewById(R.id.img_right);
		// On the first page the left arrow is dimmed to alpha 64 and the right one is at full 255,
		// and cell 21 carries the Next pager.
		assertEquals("1 - 20", text(screen, R.id.txt_nowNumber));
		assertEquals(64, left.getImageAlpha());
		assertEquals(255, right.getImageAlpha());
		assertEquals("Next", text(cell(activity, 21), R.id.txt_pager));

		// Page 2 holds only img20; the arrows swap their alphas, and cell 2 carries the Previous
		// pager.
		right.performClick();
		waitForPage(activity);
		assertEquals("21 - 21", text(screen, R.id.txt_nowNumber));
		assertEquals("img20.png", text(cell(activity, 0), R.id.txt_top));
		assertEquals(255, left.getImageAlpha());
		assertEquals(64, right.getImageAlpha());
		assertEquals("Previous", text(cell(activity, 2), R.id.txt_pager));

		// Tapping the Previous cell turns back to page 1, as the left arrow would.
		tap(activity, 2);
		waitForPage(activity);
		assertEquals("1 - 20", text(screen, R.id.txt_nowNumber));

		// Tapping the position text lists each page with its range, and clicking item 1 jumps to
		// page 2.
		activity.findViewById(R.id.txt_nowNumber).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"Page 1 1 - 20", "Page 2 21 - 21"}, dialog.getItems());
		dialog.clickOnItem(1);
		waitForPage(activity);
		assertEquals("21 - 21", text(screen, R.id.txt_nowNumber));

		// While the next page loads, a redrawn slot shows its own image, not the first page's.
		int width = thumbnail(cell(activity, 0)).getWidth();
		// An executor that drops every task keeps the page load from running, so the check sees
		// the grid mid-load.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
			}
		});
		try {
			left.performClick();
			assertEquals(width, thumbnail(cell(activity, 0)).getWidth());
		} finally {
			// The override is reset in finally so the dropping executor does not reach later
			// tests.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	private static android.graphics.Bitmap thumbnail(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.img_thumbnail)).getDrawable()).getBitmap();
	}

	@Test
	public void fullLastPageIsTheLastPage() throws Exception {
		// Exactly 20 images fill one page, so no second page is offered: the right arrow is
		// dimmed, clicking it leaves "1 - 20", and the page dialog lists one page.
		images("Twenty", 20);
		ImgActivity activity = open("Twenty", true, 0);

		assertEquals(64, ((ImageView) activity.findViewById(R.id.img_right)).getImageAlpha());
		activity.findViewById(R.id.img_right).performClick();
		// No waitForPage here because no load is expected; one idle runs whatever the click
		// posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1 - 20", text(activity.getWindow().getDecorView(), R.id.txt_nowNumber));
		activity.findViewById(R.id.txt_nowNumber).performClick();
		assertArrayEquals(new CharSequence[] {"Page 1 1 - 20"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void restoreCopiesSelectedImagesIntoGalleryFolder() throws Exception {
		new File(mRoot, "Vault").mkdirs();
		new File(mRoot, "Vault/.nomedia").createNewFile();
		// With a.png already in RestoreImage, the restored copy of .a.png is expected as a1.png,
		// byte for byte, with the leading dot dropped.
		File hidden = image(new File(mRoot, "Vault"), ".a.png", 400, 300, false);
		image(new File(mRoot, "Vault"), "b.png", 320, 320, false);
		image(new File(mRoot, "RestoreImage"), "a.png", 10, 10, true);

		// The provider is registered before the activity runs a restore, so each insert lands in
		// sInserted.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ImgActivity activity = open("Vault", false, 0);
		View screen = activity.getWindow().getDecorView();
		click(screen, R.string.select_all);
		// Tapping the Restore label with both images selected runs the restore.
		activity.findViewById(R.id.txt_function).performClick();

		assertArrayEquals(Files.readAllBytes(hidden.toPath()), Files.readAllBytes(new File(mRoot, "RestoreImage/a1.png").toPath()));
		assertTrue(new File(mRoot, "RestoreImage/b.png").exists());
		// One row is inserted per copied image, with MIME type image/png and a DATA path inside
		// RestoreImage.
		assertEquals(2, Media.sInserted.size());
		ContentValues values = Media.sInserted.get(0);
		assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertTrue(values.getAsString(MediaStore.Images.Media.DATA).startsWith(new File(mRoot, "RestoreImage").getPath() + "/"));
		assertEquals("2 images restored", ShadowToast.getTextOfLatestToast());
		assertEquals("Restore (0)", text(screen, R.id.txt_function));
		// After the restore the selection is cleared and the cell is drawn with 0x60000000.
		assertEquals(0x60000000, background(cell(activity, 0)));
		// The restore ends by starting an image picker and setting FolderActivity.mFlgDialog,
		// which TestSupport resets before each test.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());
		assertTrue(FolderActivity.mFlgDialog);
	}

	@Test
	public void failedCopyIsNeitherCountedNorRegistered() throws Exception {
		images("Vault", 1);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ImgActivity activity = open("Vault", false, 0);
		tap(activity, 0);
		// The selected image is deleted before the restore, so its copy cannot succeed; the toast
		// counts 0, no row is inserted, and the cell returns to the unselected colour.
		new File(mRoot, "Vault/img00.png").delete();
		activity.findViewById(R.id.txt_function).performClick();

		assertEquals("0 images restored", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Media.sInserted.size());
		assertEquals(0xff2196f3, background(cell(activity, 0)));
	}

	/**
	 * MediaStore as a device gives it to an app that targets API 22: it takes the _data column,
	 * which Robolectric's own media provider refuses.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Static so the test can read the rows the app inserted through the resolver; onCreate
		 * clears it, so each registration starts empty.
		 */
		static final List<ContentValues> sInserted = new ArrayList<ContentValues>();

		public boolean onCreate() {
			sInserted.clear();
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			sInserted.add(values);
			// The returned id is the running count, so the first insert gets id 1 and the second
			// id 2.
			return ContentUris.withAppendedId(uri, sInserted.size());
		}

		/**
		 * Only inserts are recorded; the other operations answer null or 0.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void pressDuringLoadingOnlyTintsOverlay() throws Exception {
		images("Vault", 1);
		FolderActivity folders = startFolderActivity();
		tapFolder(folders, "Vault");
		// The dropping executor keeps the image load from finishing, so the loading overlay is
		// still up when the Restore label is pressed.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
			}
		});
		try {
			ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
			activity.findViewById(R.id.txt_function).performClick();
			// The press only changes the overlay to 0xaaa16b19 and starts no activity.
			assertEquals(0xaaa16b19, ((ColorDrawable) activity.findViewById(R.id.lnr_loading).getBackground()).getColor());
			assertEquals(null, shadowOf(activity).getNextStartedActivity());
		} finally {
			// Resetting the override keeps later tests on the normal executor.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}
}
