package bravatro.restoreimage;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the app run as its host runs it, FolderActivity launched by Robolectric, with the
 * device storage at the folder given first. A second argument names a file with the ad page's
 * answer (a JSON array of bids), handed to the SDK's WebViewClient as the page would. Prints each
 * grid row and the toast once the scan ends.
 */
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.storage", args[0]);
		System.setProperty("start.ad", args.length > 1 ? args[1] : "");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void show() throws Exception {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("start.storage")).toAbsolutePath());
			FolderActivity activity = TestSupport.startFolderActivity();
			if (!System.getProperty("start.ad").isEmpty()) {
				TestSupport.answerAdCall(new String(Files.readAllBytes(Paths.get(System.getProperty("start.ad"))), "UTF-8"));
			}
			GridView grid = (GridView) activity.findViewById(R.id.gridView1);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View row = grid.getAdapter().getView(i, null, grid);
				if (row.findViewById(R.id.lnr_pfxAdview).getVisibility() == View.VISIBLE) {
					TextView title = (TextView) row.findViewWithTag(PFXNativeManager.TAG_TITLE_SHORT);
					System.out.println("ad | " + (title == null ? "" : title.getText()));
				} else {
					System.out.println(TestSupport.text(row, R.id.txt_storage) + " | " + TestSupport.text(row, R.id.txt_dirName) + " | " + TestSupport.text(row, R.id.txt_btm));
				}
			}
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
