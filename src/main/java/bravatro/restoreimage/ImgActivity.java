/*
 * Shows the images of one folder in a two-column paged grid, and copies the ones the user picks to
 * a folder on external storage, registering each copy with the media store. onCreate reads the
 * folder path, thumbnail size, page size and expected count from the launching intent.
 * SetupLoadImage then scans the folder in the background, keeps each file that passes a name
 * pattern, a size filter and a corner-colour check in mLstImgAll, and fills the first page.
 * mLstImgSet is a fixed set of grid slots reused for every page: LoadImage refills it on a page
 * change, and ImgAdapter draws whatever the slots hold. The flags mLoadFinish and mPageLoadFinish
 * hold back the buttons until the scan and any page load have finished.
 */
package bravatro.restoreimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImgActivity extends Activity {

	/**
	 * Images per page, from the intent's qty extra (100 if absent); the slot list and every page
	 * range are sized from it.
	 */
	private int mMaxQty;
	/**
	 * Target short side in pixels for thumbnails; imgScale divides the image's short side by it to
	 * choose a sample size.
	 */
	private int mQuality;
	/**
	 * Number of ImgAll entries with mSelected set across all pages; every toggle, select-all and
	 * deselect-all keeps it in step.
	 */
	private int mSelectCnt;
	/**
	 * Image slots filled on the current page; the adapter shows this many plus the two pager slots
	 * after them.
	 */
	private int mQtyCnt;
	/**
	 * Total image count, taken first from the intent's cnt_all and replaced by the scanned count
	 * once the scan ends.
	 */
	private int mCntAll;

	private TextView mTxtFnc;
	private LinearLayout mLnrLoading;

	private GridView mGridView = null;
	private ImgAdapter mAdapter;

	private ArrayList<ImgSet> mLstImgSet = new ArrayList<ImgSet>();
	/**
	 * Every image kept by the scan, newest first; a non-negative ImgSet.mNumber indexes into it,
	 * and selection state lives here so it survives page changes.
	 */
	private ArrayList<ImgAll> mLstImgAll = new ArrayList<ImgAll>();

	/**
	 * Zero-based current page.
	 */
	private int mPage = 0;
	private int mMaxPage = 0;

	private String[] mImgSize;
	private String mDirPath;
	private String mCopyDirPath;

	/**
	 * Set by SetupLoadImage once the folder scan has returned.
	 */
	private boolean mLoadFinish = false;
	/**
	 * False while LoadImage is filling a page.
	 */
	private boolean mPageLoadFinish = true;
	/**
	 * Set by pageChange when a page load is already running, asking it to stop and restart on the
	 * new page.
	 */
	private boolean mCancel = false;
	private int mFilter;

	/**
	 * Page arrows are drawn at full alpha when a page lies that way and at 64 otherwise.
	 */
	private ImageView mImgLeft;
	private ImageView mImgRight;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images);

		AdRequest adRequest = new AdRequest.Builder().build();
		AdView av = (AdView) findViewById(R.id.adView);
		av.loadAd(adRequest);

		// Size labels indexed by the size band computed in addImage and addImageAll; bands past
		// the end are clamped to the last label.
		mImgSize = getResources().getStringArray(R.array.img_size);

		mLnrLoading = (LinearLayout) this.findViewById(R.id.lnr_loading);
		mTxtFnc = (TextView) this.findViewById(R.id.txt_function);

		mTxtFnc.setText(getString(R.string.restore_start, 0));

		// Copies go to a folder named by the restore_path string, directly under external storage.
		mCopyDirPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.restore_path);

		mGridView = (GridView) findViewById(R.id.gridView1);
		// addPager relies on two columns when it places the previous-page button by whether the
		// image count is even.
		mGridView.setNumColumns(2);

		mAdapter = new ImgAdapter(getApplicationContext(), mLstImgSet);
		mGridView.setAdapter(mAdapter);

		// GridView選択時
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The holder's mPosition is the slot index that getView last bound to this view.
				ViewHolder viewHolder = (ViewHolder) view.getTag();

				// A non-negative mNumber is an mLstImgAll index; -2 and -3 are the previous and
				// next buttons, and -4 and -5 are blank fillers that ignore taps.
				int number = mLstImgSet.get(viewHolder.mPosition).mNumber;
				if (number >= 0) {

					// The flag is stored on the ImgAll entry, so it stays set after a page change,
					// and the count moves with it.
					mLstImgAll.get(number).mSelected = !mLstImgAll.get(number).mSelected;
					mSelectCnt += mLstImgAll.get(number).mSelected ? 1 : -1;

					mTxtFnc.setText(getString(R.string.restore_start, mSelectCnt));
					mAdapter.notifyDataSetChanged();
				} else if (number == -2) {
					onClickPre(null);
				} else if (number == -3) {
					onClickNext(null);
				}
			}
		});

		// インテントから設定を取得
		mDirPath = getIntent().getStringExtra("path");
		((TextView) ImgActivity.this.findViewById(R.id.txt_path)).setText(getIntent().getStringExtra("print_path"));
		// These defaults apply when the launching intent omits an extra.
		mQuality = getIntent().getIntExtra("quality", 90);
		mMaxQty = getIntent().getIntExtra("qty", 100);
		mCntAll = getIntent().getIntExtra("cnt_all", 1);
		// Zero-based index of the last page, e.g. 250 images at 100 per page gives 2, so pages 0
		// to 2, and 200 images give 1.
		mMaxPage = (mCntAll - 1) / mMaxQty;

		mImgLeft = (ImageView) ImgActivity.this.findViewById(R.id.img_left);
		// Page 0 has no previous page, so the left arrow starts dimmed.
		mImgLeft.setAlpha(64);
		mImgRight = (ImageView) ImgActivity.this.findViewById(R.id.img_right);
		mImgRight.setAlpha((mPage < mMaxPage) ? 255 : 64);

		// GridView用アレイ作成
		for (int i=0; i<mMaxQty+2; i++) {
			// mMaxQty image slots plus two pager slots. They are created once and reused for every
			// page. The loading task fills them, so they exist before it starts.
			mLstImgSet.add(new ImgSet());
		}
		// 画像を読み込む
		SetupLoadImage load_img = new SetupLoadImage();
		// From API 11, execute() runs tasks one at a time on a shared serial executor, so the
		// thread pool is named explicitly; doInBackground never reads the Uri.Builder argument.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			load_img.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			load_img.execute(new Uri.Builder());
		}

		System.gc();
	}

	// 画像コピー実行
	@SuppressLint("DefaultLocale")
	public void onClickFunction(View view) {
		// Copying needs a selection, a finished folder scan and no page load running.
		if (mSelectCnt > 0 && mLoadFinish == true && mPageLoadFinish == true) {

			// Copies every selected image on any page, not only the current one. mkdir creates
			// only the last path level, and any exception is logged while the copies are still
			// attempted.
			File dir = new File(mCopyDirPath);
			try {
				// ディレクトリがない場合は作成
				if (!dir.exists()) {
					dir.mkdir();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				for (ImgAll data : mLstImgAll) {
					try {
						// A copied image leaves the selection and is marked restored, which
						// getView paints in its own frame colour.
						if (data.mSelected) {
							copyFile(data.mFileName);

							data.mSelected = false;
							data.mRestore = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A failed copy is taken off the count so the toast reports only files
						// handled, and off the selection, which the count no longer holds.
						mSelectCnt--;
						data.mSelected = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// mSelectCnt now counts only the copies that succeeded, e.g. 5 selected with 1 failure
			// reports 4.
			Toast.makeText(this, getString(R.string.restore_finish, mSelectCnt), Toast.LENGTH_LONG).show();

			// The loop cleared every selected entry, so the count restarts at zero.
			mSelectCnt = 0;
			mTxtFnc.setText(getString(R.string.restore_start, mSelectCnt));
			mAdapter.notifyDataSetChanged();

			// Opens the system image picker with request code 1 once the copies are done.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
			FolderActivity.mFlgDialog = true;
		} else {
			// With nothing selected, nothing happens; while loading, the overlay is recoloured as
			// a busy cue until LoadImage's constructor sets its usual colour again.
			if (mLoadFinish == false || mPageLoadFinish == false) {
				mLnrLoading.setBackgroundColor(0xaaa16b19);
			}
		}
	}

	// 画像をコピーする
	public void copyFile(String fromFile) throws IOException {
		// ext keeps the dot and is lowercased, e.g. IMG_1.JPG gives .jpg; a name with no dot
		// throws here, which onClickFunction counts as a failed copy.
		int pos = fromFile.lastIndexOf(".");
		String ext = fromFile.substring(pos).toLowerCase();
		String toFile = fromFile;

		// A name that starts with a dot and matches the extension pattern loses that dot, e.g.
		// .photo.jpg is copied as photo.jpg.
		Pattern pattern = Pattern.compile("(^\\.)((.*)((\\.(jpg||jpeg||png))$))", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(toFile);
		if (matcher.matches()) {
			toFile = toFile.substring(1);
		}

		File inFile = new File(mDirPath + "/" + fromFile);
		File outFile = new File(mCopyDirPath + "/" + toFile);

		// すでに同じファイルが存在した場合、連番をつける
		if (outFile.exists()) {
			// On a clash a counter goes before the extension until a free name turns up, e.g.
			// photo.jpg, then photo1.jpg, then photo2.jpg. The lowercased ext is used, so
			// PHOTO.JPG becomes PHOTO1.jpg.
			String toNoExt = toFile.substring(0, toFile.lastIndexOf("."));
			int cnt = 1;
			while (outFile.exists()) {
				toFile = toNoExt + cnt + ext;
				outFile = new File(mCopyDirPath + "/" + toFile);
				cnt++;
			}
		}

		// A failed copy is thrown on to the caller, so it is neither registered nor counted.
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(inFile).getChannel();
			outChannel = new FileOutputStream(outFile).getChannel();

			// Asks for the whole file from offset 0 in one call; finally closes both channels even
			// if opening or transferring throws.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}

		// The copy is entered in the media store with its path and title. The MIME type is image/
		// plus the extension, with .jpg mapped to jpeg, e.g. .png gives image/png and .jpeg gives
		// image/jpeg.
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals(".jpg") ? "jpeg" : ext.substring(1)));
		values.put(MediaStore.Images.Media.TITLE, toFile);
		values.put(MediaStore.Images.Media.DATA, mCopyDirPath + "/" + toFile);
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// 全て選択
	public void onClickSelectAll(View view) {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			// Only the current page's range is touched, e.g. page 1 at 100 per page covers indices
			// 100 to 199, cut short at the list end. Entries already selected are skipped, so
			// mSelectCnt stays exact.
			int pageStart = mMaxQty * mPage;
			for (int i=pageStart; (i<mLstImgAll.size()) && i<(mMaxQty+pageStart); i++) {
				if (!mLstImgAll.get(i).mSelected) {
					mLstImgAll.get(i).mSelected = true;
					mSelectCnt ++;
				}
			 }

			mAdapter.notifyDataSetChanged();
			mTxtFnc.setText(getString(R.string.restore_start, mSelectCnt));
		} else {
			mLnrLoading.setBackgroundColor(0xaaa16b19);
		}
	}

	// 全て選択解除
	public void onClickDeselectAll(View view) {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			// Mirrors select-all over the same page range, decrementing only for entries that were
			// selected.
			int pageStart = mMaxQty * mPage;
			for (int i=pageStart; (i<mLstImgAll.size()) && i<(mMaxQty+pageStart); i++) {
				if (mLstImgAll.get(i).mSelected) {
					mLstImgAll.get(i).mSelected = false;
					mSelectCnt --;
				}
			 }

			mAdapter.notifyDataSetChanged();
			mTxtFnc.setText(getString(R.string.restore_start, mSelectCnt));
		} else {
			mLnrLoading.setBackgroundColor(0xaaa16b19);
		}
	}

	/** ページ選択ダイアログを表示する */
	public void onClickPage(View view) {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			// One entry per page, and every entry before the last shows a full range, e.g. index 0
			// at 100 per page reads 1 to 100.
			String[] list = new String[mMaxPage+1];
			for (int i=0; i<mMaxPage; i++) {
				list[i] = getString(R.string.pager, i+1) + " " + getString(R.string.qty_now, (mMaxQty*i+1), mMaxQty*(i+1));
			}
			// The last entry ends at the last image, e.g. 250 images at 100 per page gives "201 -
			// 250".
			list[mMaxPage] = getString(R.string.pager, mMaxPage+1) + " " + getString(R.string.qty_now, mMaxPage*mMaxQty+1, mCntAll);

			new AlertDialog.Builder(this)
			.setItems(list, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// The tapped index is the zero-based page.
			    	mPage = item;
			    	pageChange();
			    }
			})
			.show();
		} else {
			mLnrLoading.setBackgroundColor(0xaaa16b19);
		}
	}
	public void onClickNext(View view) {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			// Bounded by mMaxPage; onClickPre stops at page 0 the same way.
			if (mPage < mMaxPage) {
				mPage ++;
				pageChange();
			}
		} else {
			mLnrLoading.setBackgroundColor(0xaaa16b19);
		}
	}
	public void onClickPre(View view) {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			if (mPage > 0) {
				mPage --;
				pageChange();
			}
		} else {
			mLnrLoading.setBackgroundColor(0xaaa16b19);
		}
	}
	private void pageChange() {
		if (mLoadFinish == true && mPageLoadFinish == true) {
			// Refreshes the arrows, then recycles every slot bitmap to free the old page's pixels
			// before LoadImage refills the slots.
			mImgLeft.setAlpha((mPage > 0) ? 255 : 64);
			mImgRight.setAlpha((mPage < mMaxPage) ? 255 : 64);

			for (ImgSet data : mLstImgSet) {
				if (data.mBmp != null) {
		        	data.mBmp.recycle();
		        	data.mBmp = null;
				}
			}
			LoadImage load_img = new LoadImage();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				load_img.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				load_img.execute(new Uri.Builder());
			}
		} else {
			// A load is running: it stops after its current image and calls this method again from
			// onProgressUpdate, for the page now in mPage.
			mCancel = true;
		}
	}

	// 画像をスケールする
	private Bitmap imgScale(String fileName, BitmapFactory.Options options) throws Exception {

		InputStream stream;
		// Opens the file again; options carries only the bounds from an earlier inJustDecodeBounds
		// pass.
		stream = new FileInputStream(new File(mDirPath + "/" + fileName));

		float shortSide = options.outWidth < options.outHeight ? options.outWidth : options.outHeight;
		// inSampleSize becomes the largest power of two below scale, starting at 2. E.g. short
		// side 3000 with mQuality 90 gives scale 33 and sample 32, about 94 px. With a scale of 2
		// or less the loop never runs, and the image decodes at full size.
		int scale = (int) Math.floor(shortSide / mQuality);

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		// RGB_565 takes two bytes per pixel and has no alpha.
		options2.inPreferredConfig = Bitmap.Config.RGB_565;

		for (int i=2; i<scale; i*=2) {
			options2.inSampleSize = i;
		}
		Bitmap bmp = BitmapFactory.decodeStream(stream, null, options2);
		stream.close();

		try {
			ExifInterface exifInterface = new ExifInterface(mDirPath + "/" + fileName);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			// EXIF orientations 6, 3 and 8 map to rotations of 90, 180 and 270 degrees; any other
			// value, mirrored ones included, leaves the bitmap as decoded.
			if (orientation == 6) {
				orientation = 90;
			} else if (orientation == 3) {
				orientation = 180;
			} else if (orientation == 8) {
				orientation = 270;
			} else {
				orientation = 0;
			}
			if (orientation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			}
		} catch (Exception e) {
			// When the EXIF read fails, the error is logged and the unrotated bitmap is returned.
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Recycles the bitmaps the slots still hold.
		for (ImgSet data : mLstImgSet) {
			if (data.mBmp != null) {
	        	data.mBmp.recycle();
	        	data.mBmp = null;
			}
		}
		System.gc();
	}

	// GridView表示（スレッド処理）
	public class LoadImage extends AsyncTask<Uri.Builder, Integer, String> {
		private boolean updateNow = false;

		public LoadImage() {
			// Runs on the UI thread, since pageChange constructs the task, so the overlay shows
			// before doInBackground starts.
			mLnrLoading.setBackgroundColor(0xaa2b6fa1);
			mLnrLoading.setVisibility(View.VISIBLE);
			mGridView.setAdapter(mAdapter);
		}

		@Override
		protected String doInBackground(Uri.Builder... params) {
			// Stays false while the page fills, so the buttons refuse and pageChange cancels
			// instead of starting a second load.
			mPageLoadFinish = false;

			pageUpdate();

			mPageLoadFinish = true;

			// Final update: mPageLoadFinish is true by now, so onProgressUpdate hides the overlay
			// or, after a cancel, starts the wanted page.
			publishProgress();
			return "OK";
		}

		private void pageUpdate() {
			// 1ページ分読み込み
			mQtyCnt = 0;
			// A file that fails to load takes no slot and the loop moves on to the next index,
			// still stopping once mMaxQty slots are filled.
			int pageStart = mMaxQty * mPage;
			for (int i=pageStart; i<mLstImgAll.size() && mQtyCnt<mMaxQty; i++) {
				addImage(mLstImgAll.get(i).mFileName, i);
				// Checked after each image, so a page change stops the load quickly; addPager
				// still runs for the slots already filled.
				if (mCancel == true) {
					break;
				}
				// Each image triggers a UI refresh, so thumbnails appear while the page loads.
				publishProgress();
			}

			// 前・次ページがあるか否か
			addPager();
		}

		private void addImage(String fileName, int num) {
			try {
				InputStream stream = new FileInputStream(new File(mDirPath + "/" + fileName));
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);

				stream.close();

				// Size band is the short side divided by FolderActivity.SIZE_BASE, minus one,
				// clamped at the top to the last label.
				int sizeIndex = options.outWidth;
				if (options.outHeight < sizeIndex) {
					sizeIndex = options.outHeight;
				}
				sizeIndex = (sizeIndex/FolderActivity.SIZE_BASE-1);
				if ( sizeIndex > mImgSize.length-1) {
					sizeIndex = mImgSize.length-1;
				}

				if (mQtyCnt < mMaxQty) {
					// Here mNumber is the image's own index in mLstImgAll, since this page starts
					// at pageStart.
					mLstImgSet.get(mQtyCnt).mNumber = num;
					mLstImgSet.get(mQtyCnt).mFileName = fileName;
					mLstImgSet.get(mQtyCnt).mSize = mImgSize[sizeIndex] + " : " + options.outWidth + " x " + options.outHeight;
					mLstImgSet.get(mQtyCnt).mBmp = imgScale(fileName, options);
					mQtyCnt ++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** 前・次ページがあるか否か */
		private void addPager() {
			try {
				// Resets the two slots after the last image to blank fillers: -4 keeps its cell
				// with the frame invisible, and -5 collapses the frame.
				mLstImgSet.get(mQtyCnt).mNumber = -4;
				mLstImgSet.get(mQtyCnt).mSize = "";
				mLstImgSet.get(mQtyCnt).mBmp = null;
				mLstImgSet.get(mQtyCnt+1).mNumber = -5;
				mLstImgSet.get(mQtyCnt+1).mSize = "";
				mLstImgSet.get(mQtyCnt+1).mBmp = null;

				// 前ページボタン
				if (mPage > 0) {
					// With two columns an even mQtyCnt puts slot mQtyCnt in the left column. An
					// odd count leaves that slot blank and sends previous to the next row. E.g.
					// 100 images on page 1 of 3 give previous in slot 100 and next in slot 101.
					if (mQtyCnt % 2 == 0) {
						mLstImgSet.get(mQtyCnt).mNumber = -2;
						mLstImgSet.get(mQtyCnt).mSize = getString(R.string.pre_page);
						mLstImgSet.get(mQtyCnt).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pre_page);
					} else {
						mLstImgSet.get(mQtyCnt+1).mNumber = -2;
						mLstImgSet.get(mQtyCnt+1).mSize = getString(R.string.pre_page);
						mLstImgSet.get(mQtyCnt+1).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pre_page);
					}
				}

				// 次ページボタン
				if (mPage < mMaxPage) {
					// Next always takes slot mQtyCnt+1.
					mLstImgSet.get(mQtyCnt+1).mNumber = -3;
					mLstImgSet.get(mQtyCnt+1).mSize = getString(R.string.next_page);
					mLstImgSet.get(mQtyCnt+1).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.next_page);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (updateNow == false) {
				// mPageLoadFinish is forced true first so pageChange's guard passes and the new
				// mPage is loaded.
				if (mCancel == true) {
					mCancel = false;
					mPageLoadFinish = true;
					pageChange();
				} else {
					// Normal path: refreshes the grid and the range caption, e.g. page 1 at 100
					// per page with 100 filled reads 101 to 200.
					updateNow = true;
					mLnrLoading.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					int pageStart = mMaxQty * mPage;
					((TextView) ImgActivity.this.findViewById(R.id.txt_nowNumber)).setText(getString(R.string.qty_now, (pageStart+1), (mQtyCnt+pageStart)));
					updateNow = false;

					// Only the last update, sent after mPageLoadFinish is true, hides the overlay.
					if (mPageLoadFinish == true) {
						mLnrLoading.setVisibility(View.GONE);
					}
				}
			}
		}

		@SuppressLint("DefaultLocale")
		protected void onPostExecute(Bitmap image) {
		}
	}

	// GridView表示（スレッド処理）
	public class SetupLoadImage extends AsyncTask<Uri.Builder, Integer, String> {
		boolean updateNow = false;

		@Override
		protected String doInBackground(Uri.Builder... params) {
			// Extras are read here on the background thread; filter defaults to 0 and is_hide to
			// true.
			boolean isHide = getIntent().getBooleanExtra("is_hide", true);	// 隠しフォルダかどうか
			mFilter = getIntent().getIntExtra("filter", 0);
			searchFilesPath(mDirPath, isHide, mFilter);	// フォルダ内を探査

			// Set only after the scan and its addPager have run, so the last progress update sees
			// it and finalises the counts.
			mLoadFinish = true;
			publishProgress();
			return "OK";
		}

		/** フォルダ内の画像ファイルを検索する関数 */
		public void searchFilesPath(String path, boolean isHide, int filter) {
			try {
				// listFiles returns null for a missing or unreadable folder, which leaves both
				// lists empty.
				File dir = new File(path);
				File[] files = dir.listFiles();

				if ( files != null ){
					// Newest files come first, so page 0 holds the most recently modified images.
					ArrayList<File> files_sort = sort(files);
					for ( File file : files_sort) {
						if ( file.isFile() ) {
							String fileName = file.getName();

							// With is_hide true, any name matching the extension pattern is taken;
							// otherwise the name must also begin with a dot.
							if (isHide == true) {
								// 隠しフォルダ画像読み込み
								Pattern pattern = Pattern.compile("(.*)((\\.(jpg||jpeg||png))$)", Pattern.CASE_INSENSITIVE);
								Matcher matcher = pattern.matcher( fileName );
								if ( matcher.matches() ) {
									addImageAll(fileName);
									publishProgress();
								}
							} else {
								Pattern pattern = Pattern.compile("(^\\.)(((.*)((\\.(jpg||jpeg||png))$))||(nomedia))", Pattern.CASE_INSENSITIVE);
								Matcher matcher = pattern.matcher( fileName );
								if ( matcher.matches() ) {
									addImageAll(fileName);
									publishProgress();
								}
							}
						}
					}
					// Runs with mPage 0 and with mMaxPage still derived from the intent's cnt_all;
					// onProgressUpdate recomputes it from the scanned count once mLoadFinish is
					// set.
					addPager();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public ArrayList<File> sort(File[] files) {
			// Copies the array into a list and sorts it; if sorting throws, each path is logged
			// and the list is returned as it stands.
			ArrayList<File> files_sort = new ArrayList<File>();
			for (int i=0; i<files.length; i++) {
				files_sort.add(files[i]);
			}
			try {
				Collections.sort(files_sort, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// Newest first by modification time; equal times compare equal.
						long lhsTime = lhs.lastModified(), rhsTime = rhs.lastModified();
						return lhsTime > rhsTime ? -1 : (lhsTime < rhsTime ? 1 : 0);
					}
				});
			} catch (Exception e) {
				for ( File file : files) {
					Log.e("えらー", file.getPath());
				}
				e.printStackTrace();
			}
			return files_sort;
		}

		/** 全リストに格納する */
		private void addImageAll(String fileName) {
			try {
				// Reads only the bounds first, so the size filter runs before any pixels are
				// decoded.
				InputStream stream = new FileInputStream(new File(mDirPath + "/" + fileName));
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);

				stream.close();

				int sizeIndex = options.outWidth < options.outHeight ? options.outWidth : options.outHeight;
				// An image whose short side is under SIZE_BASE gets -1 and is dropped by any
				// filter of 0 or more; higher bands pass when at or above mFilter.
				sizeIndex = (sizeIndex/FolderActivity.SIZE_BASE-1);
				if (sizeIndex < mFilter) {
					return;
				}

				// Images in a valid band must also pass imgColorCheck; one whose four corners
				// share a colour is dropped.
				if ( sizeIndex >= 0 ) {
					if (imgColorCheck(fileName, options) == false) {
						return;
					}
				}

				if ( sizeIndex > mImgSize.length-1) {
					sizeIndex = mImgSize.length-1;
				}

				// 全てのリストに格納する
				ImgAll data = new ImgAll(fileName);
				// Only kept images reach this list, so its size is the scanned count used later
				// for paging.
				mLstImgAll.add(data);

				// 現在ページのみのGridView用にリストに格納する
				if (mQtyCnt < mMaxQty) {
					// While the first page fills, each kept image is added to both lists together,
					// so the slot index equals its mLstImgAll index.
					mLstImgSet.get(mQtyCnt).mNumber = mQtyCnt;
					mLstImgSet.get(mQtyCnt).mSize = mImgSize[sizeIndex] + " : " + options.outWidth + " x " + options.outHeight;
					mLstImgSet.get(mQtyCnt).mBmp = imgScale(fileName, options);
					mLstImgSet.get(mQtyCnt).mFileName = fileName;
					mQtyCnt ++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 四隅の色が全て同じでないか判別する
		private boolean imgColorCheck(String fileName, BitmapFactory.Options options) throws Exception {

			InputStream stream;
			// Decodes a small copy with the long side near 80 px to read the corners cheaply, e.g.
			// long side 1000 gives scale 12 and sample 8, about 125 px.
			stream = new FileInputStream(new File(mDirPath + "/" + fileName));

			float longSide = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
			int scale = (int) Math.floor( longSide / 80 );

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inPreferredConfig = Bitmap.Config.RGB_565;

			for (int i=2; i<scale; i*=2) {
				options2.inSampleSize = i;
			}
			Bitmap bmp = BitmapFactory.decodeStream(stream, null, options2);
			stream.close();

			int color1 = bmp.getPixel(0,0);
			int color2 = bmp.getPixel(0,bmp.getHeight() - 1);
			int color3 = bmp.getPixel(bmp.getWidth() - 1,0);
			int color4 = bmp.getPixel(bmp.getWidth() - 1,bmp.getHeight() - 1);

			bmp.recycle();

			// True when any corner differs from the top-left one.
			if (color1 != color2 || color1 != color3 || color1 != color4) {
				return true;
			} else {
				return false;
			}

		}
		/** 前・次ページがあるか否か */
		private void addPager() {
			try {
				// Same slot layout as LoadImage.addPager; mPage is still 0 during the scan,
				// because page changes wait for mLoadFinish.
				mLstImgSet.get(mQtyCnt).mNumber = -4;	//テキスト用
				mLstImgSet.get(mQtyCnt).mSize = "";
				mLstImgSet.get(mQtyCnt).mBmp = null;
				mLstImgSet.get(mQtyCnt+1).mNumber = -5;
				mLstImgSet.get(mQtyCnt+1).mSize = "";
				mLstImgSet.get(mQtyCnt+1).mBmp = null;

				// 前ページボタン
				if (mPage > 0) {
					if (mQtyCnt % 2 == 0) {
						mLstImgSet.get(mQtyCnt).mNumber = -2;
						mLstImgSet.get(mQtyCnt).mSize = getString(R.string.pre_page);
						mLstImgSet.get(mQtyCnt).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pre_page);
					} else {
						mLstImgSet.get(mQtyCnt+1).mNumber = -2;
						mLstImgSet.get(mQtyCnt+1).mSize = getString(R.string.pre_page);
						mLstImgSet.get(mQtyCnt+1).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pre_page);
					}
				}

				// 次ページボタン
				if (mPage < mMaxPage) {
					mLstImgSet.get(mQtyCnt+1).mNumber = -3;
					mLstImgSet.get(mQtyCnt+1).mSize = getString(R.string.next_page);
					mLstImgSet.get(mQtyCnt+1).mBmp = BitmapFactory.decodeResource(getResources(), R.drawable.next_page);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (updateNow == false) {
				updateNow = true;
				// Refreshes the grid, the first-page caption and the running total for each kept
				// image.
				mAdapter.notifyDataSetChanged();
				((TextView) ImgActivity.this.findViewById(R.id.txt_nowNumber)).setText(getString(R.string.qty_now, 1, mQtyCnt));
				((TextView) ImgActivity.this.findViewById(R.id.txt_cntAll)).setText(getString(R.string.qty_all, mLstImgAll.size()));
				updateNow = false;
				// On the last update the overlay is hidden and mCntAll and mMaxPage are replaced
				// from the scanned count, e.g. 250 kept images at 100 per page give mMaxPage 2.
				if (mLoadFinish == true) {
					mLnrLoading.setVisibility(View.GONE);
					mCntAll = mLstImgAll.size();
					mMaxPage = (mCntAll - 1) / mMaxQty;
				}
			}
		}

		@SuppressLint("DefaultLocale")
		protected void onPostExecute(Bitmap image) {
		}
	}

	public class ImgAdapter extends ArrayAdapter<ImgSet> {
		private static final int RESOURCE_ID = R.layout.item_img;
		private LayoutInflater mInflater;

		public ImgAdapter(Context context, List<ImgSet> objects) {
			super(context, RESOURCE_ID, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// Only the filled image slots and the two pager slots after them are shown; slots past
			// mQtyCnt+1 stay out of the grid.
			return mQtyCnt+2;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view = convertView;

			try {
				if (view == null) {
					// Views are inflated once and reused, with the holder caching their children
					// on the tag.
					view = mInflater.inflate(R.layout.item_img, null);

					viewHolder = new ViewHolder();
					viewHolder.mRltFrame = (RelativeLayout) view.findViewById(R.id.rlt_frame);
					viewHolder.mImgThumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
					viewHolder.mTxtTop = (TextView) view.findViewById(R.id.txt_top);
					viewHolder.mTxtBtm = (TextView) view.findViewById(R.id.txt_btm);
					viewHolder.mImgPager = (ImageView) view.findViewById(R.id.img_pager);
					viewHolder.mTxtPager = (TextView) view.findViewById(R.id.txt_pager);
					view.setTag(viewHolder);

				} else {
					viewHolder = (ViewHolder) view.getTag();
				}

				final ImgSet item = mLstImgSet.get(position);
				// Recorded so onItemClick can find the slot behind a tapped view.
				viewHolder.mPosition = position;

				// 1件分のデータの取得
				if (item.mNumber >= 0) {
					viewHolder.mRltFrame.setVisibility(View.VISIBLE);

					ImgAll data = mLstImgAll.get(item.mNumber);
					// Selected takes precedence over restored when choosing the frame colour.
					if (data.mSelected) {
						viewHolder.mRltFrame.setBackgroundColor(0xffffd740);	// 背景色（選択）
					} else if (data.mRestore) {
						viewHolder.mRltFrame.setBackgroundColor(0x60000000);	// 背景色（コピー済）
					} else {
						viewHolder.mRltFrame.setBackgroundColor(0xff2196f3);	// 背景色
					}

					// A slot whose bitmap was recycled and cleared, as pageChange does, is decoded
					// again here on the UI thread from its own file name.
					if (item.mBmp == null) {
						try {
							InputStream stream;
							stream = new FileInputStream(new File(mDirPath + "/" + item.mFileName));

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(stream, null, options);

							stream.close();

							item.mBmp = imgScale(item.mFileName, options);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					viewHolder.mImgThumbnail.setImageBitmap(item.mBmp);
					viewHolder.mTxtTop.setText(data.mFileName);
					viewHolder.mTxtBtm.setText(item.mSize);
				} else {
					// 前・次ページボタン
					if (item.mNumber == -4) {
						// -4 keeps the cell's space with the frame hidden; -5 collapses the frame.
						viewHolder.mRltFrame.setVisibility(View.INVISIBLE);
						viewHolder.mImgPager.setVisibility(View.INVISIBLE);
						viewHolder.mTxtPager.setText(item.mSize);
					} else if (item.mNumber == -5) {
						viewHolder.mRltFrame.setVisibility(View.GONE);
						viewHolder.mImgPager.setVisibility(View.INVISIBLE);
						viewHolder.mTxtPager.setText(item.mSize);
					} else if (item.mBmp != null) {
						// Previous and next buttons show their drawable and label in place of the
						// thumbnail frame.
						viewHolder.mRltFrame.setVisibility(View.GONE);
						viewHolder.mImgPager.setImageBitmap(item.mBmp);
						viewHolder.mImgPager.setVisibility(View.VISIBLE);
						viewHolder.mTxtPager.setText(item.mSize);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	// 読み込んだ画像情報を記録する
	private class ImgSet {
		/**
		 * Content of one grid slot, overwritten for each page.
		 */
		public String mFileName;
		public String mSize;
		public Bitmap mBmp;
		/**
		 * -1 until filled; otherwise an mLstImgAll index or one of the pager codes -2 to -5.
		 */
		public int mNumber = -1;
	}
	// 全画像情報を記録する
	private class ImgAll {
		/**
		 * Set after a successful copy; its only effect here is the frame colour.
		 */
		public boolean mRestore;
		public boolean mSelected;
		public String mFileName;

		public ImgAll(String mFileName) {
			this.mFileName = mFileName;
		}
	}

	class ViewHolder {
		/**
		 * Children of one grid cell, plus in mPosition the slot index the cell last showed.
		 */
		RelativeLayout mRltFrame;
		ImageView mImgThumbnail;
		TextView mTxtTop;
		TextView mTxtBtm;
		ImageView mImgPager;
		TextView mTxtPager;
		int mPosition;
	}
}
