/*
 * Scans device storage, and a removable card when one is found, for folders that hold qualifying
 * images, and lists each such folder in a two-column grid with up to two thumbnails and a count
 * for the selected size filter. An image qualifies if its name starts with a dot, or if it sits in
 * a folder that is dot-named, holds a .nomedia file or lies under such a folder. A background task
 * walks the tree depth first and decodes each candidate's bounds to give it a size index. It posts
 * finished folder entries to the main thread, where they are appended to a static list that also
 * backs the grid adapter. Ad placeholder rows share that list, and their positions, together with
 * the index where card entries begin, decide how each row is drawn. Tapping a folder opens the
 * image screen, while the help, settings, review and exit panels are driven by button handlers and
 * the back key.
 */
package bravatro.restoreimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXNativeAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

public class FolderActivity extends Activity implements PFXAdView.PFXAdViewListener {

	/**
	 * Divisor that turns an image's shorter side into a size index; see checkImageSize.
	 */
	public static final int SIZE_BASE=160;
	/**
	 * Static, so entries survive recreation of the activity, and onCreate starts a scan only while
	 * it is empty. It is also the adapter's backing list, so adding through the adapter or
	 * directly both change it.
	 */
	private static ArrayList<CntData> mLstCnt=new ArrayList<CntData>();
	/**
	 * When true, the next back press shows the review panel instead of the exit panel and clears
	 * the flag.
	 */
	public static boolean mFlgDialog=false;

	private GridView mGridView=null;
	private FolderAdapter mAdapter;
	public View mPFXViewHolder;
	/**
	 * Index of the first removable-storage entry. Until the scan reaches the card it stays at
	 * 10000, so every row below that is labelled as device storage.
	 */
	private int mExternalPosition=10000;
	private String mDirPathExternal=null;
	private String mDirPath;

	/**
	 * Index into mFilterMsg of the selected size filter; rows show counts, thumbnails and
	 * selection for this index.
	 */
	private int mFilter=0;
	private boolean mStartUp=true;
	private boolean mFlgFinish;
	private boolean mLoadFinish=false;
	private PFXNativeAdView mPFXNativeAdView1;
	private PFXNativeAdView mPFXNativeAdView2;
	private PFXNativeAdView mPFXNativeAdViewExit;
	private boolean mPfxLoaded;

	private static final String DEV_TAG_ID = "15854";
	private final String PREF_QTY="QTY";

	private final String PREF_LOW="LOW";


	/**
	 * Grid positions of the two ad rows; -1 means no ad row, since no position matches it.
	 */
	private int mPFXPosition1=-1;
	private int mPFXPosition2=-1;
	/**
	 * Lengths of the two storage roots, used to strip the root from a folder path before it is
	 * shown.
	 */
	private int mRootPathLength;
	private int mRootPathExternalLength;

	public String[] mFilterMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);

		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);
		AdView adViewExit = (AdView) findViewById(R.id.adViewExit);
		// The exit panel shows the native ad only when this banner fails to load, and hides it
		// once the banner loads.
		adViewExit.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				mPFXNativeAdViewExit.setVisibility(View.GONE);
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				mPFXNativeAdViewExit.setVisibility(View.VISIBLE);
			}
		});
		adViewExit.loadAd(adRequest);
		
        // Each native view reports to this activity, and the first successful load adds the first
        // ad row (see onLoad).
        mPFXNativeAdView1 = (PFXNativeAdView)findViewById(R.id.activity_in_feed_ad_simple_adview1);
        mPFXNativeAdView1.setListener(this);
        mPFXNativeAdView1.load();
        mPFXNativeAdView2 = (PFXNativeAdView)findViewById(R.id.activity_in_feed_ad_simple_adview2);
        mPFXNativeAdView2.setListener(this);
        mPFXNativeAdView2.load();
        mPFXNativeAdViewExit = (PFXNativeAdView)findViewById(R.id.activity_in_feed_ad_simple_adviewExit);
        mPFXNativeAdViewExit.setListener(this);
        mPFXNativeAdViewExit.load();

		((TextView)findViewById(R.id.txt_use)).setText(Html.fromHtml(getString(R.string.use)));

        mFilterMsg=getResources().getStringArray(R.array.filter_msg);
		((TextView)findViewById(R.id.txt_function)).setText(mFilterMsg[0]);

		// The help panel opens on every start; closing it the first time leads into the quality
		// settings panel.
		findViewById(R.id.lnr_use).setVisibility(View.VISIBLE);

		mGridView=(GridView)findViewById(R.id.gridView1);
		mGridView.setNumColumns(2);

		mAdapter=new FolderAdapter();
		mGridView.setAdapter(mAdapter);

		// Only rows with a path react; a folder whose count for the current filter is zero shows a
		// message instead.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ViewHolder holder=(ViewHolder)view.getTag();
				CntData cntData=mLstCnt.get(position);

				if(cntData.mPath!=null){

					if(cntData.getCnt(mFilter)>0){

						// The adapter refresh after starting the image screen redraws this row,
						// and getView picks its background from mSelected for the current filter.
						cntData.selected(mFilter);

						// The two checkboxes map to fixed values passed to ImgActivity; their
						// states are the ones the settings panel loaded from or saved to
						// preferences.
						int quality;
						if(((CheckBox)findViewById(R.id.chk_lowQuality)).isChecked()){
							quality=70;
						}else{
							quality=120;
						}

						int qty;
						if(((CheckBox)findViewById(R.id.chk_qty50)).isChecked()){
							qty=20;
						}else{
							qty=100;
						}


						// Replaces the storage root with the row's label. For example, with root
						// "/storage/emulated/0" and path "/storage/emulated/0/DCIM/.cache", the
						// result is the device label followed by "/DCIM/.cache". holder.mPosition
						// is compared with mExternalPosition to choose which root length to strip.
						String printPath = new StringBuilder().append(holder.mTxtStorage.getText()).append( cntData.mPath.substring( holder.mPosition < mExternalPosition ? mRootPathLength : mRootPathExternalLength) ).toString();

						Intent intent=new Intent(FolderActivity.this,ImgActivity.class);
						intent.putExtra("path", mLstCnt.get(position).mPath);
						intent.putExtra("print_path", printPath);
						intent.putExtra("is_hide", mLstCnt.get(position).mIsHide);
						intent.putExtra("filter", mFilter);
						intent.putExtra("quality", quality);
						intent.putExtra("qty", qty);
						intent.putExtra("cnt_all",cntData.getCnt(mFilter));
						startActivity(intent);

						mAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(FolderActivity.this, getString(R.string.zero_msg), Toast.LENGTH_LONG).show();
					}

				}

			}
		});

		mDirPath=Environment.getExternalStorageDirectory().getPath();
		
		mRootPathLength = mDirPath.length();

		
		// The reflection lookup runs first, and the fstab scan only when it yields null. If both
		// give null, only device storage is scanned.
		if((mDirPathExternal=getRemovableStoragePath(this))!=null
				||(mDirPathExternal=getExternalSdCardPath())!=null){
			mRootPathExternalLength = mDirPathExternal.length();
		}

		if(mLstCnt==null||mLstCnt.size()<=0){
			LoadFolder loadFolder=new LoadFolder();
			loadFolder.execute(new Uri.Builder());	
		}
		
		System.gc();

	}

	/**
	 * Walks device storage and then the card on a worker thread. Every list change is posted to
	 * the main thread, and publishProgress asks the grid to redraw.
	 */
	public class LoadFolder extends AsyncTask<Uri.Builder, Integer, String> {

		boolean updateNow=false;

		@Override
		protected String doInBackground(Uri.Builder... builders) {

			// hideExist starts false, so at the root only dot-named images count until a .nomedia
			// file or a dot-named folder is met.
			searchFilesPath(mDirPath,false);

			if(mDirPathExternal!=null){
				// Must be set before the second storage is scanned, so that every entry appended
				// from here on counts as SD card. If an ad has loaded, its second slot sits
				// exactly at this boundary. Like every change to the list, it runs on the main
				// thread, after the entries posted before it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mExternalPosition=mLstCnt.size();
						if(mPfxLoaded){
							mPFXPosition2=mExternalPosition;
							mAdapter.add(new CntData());
						}
					}
				});
				searchFilesPath(mDirPathExternal, false);
			}

			// Set before the last progress call, so that call shows the finished message and hides
			// the loading panel.
			mLoadFinish=true;
			publishProgress();

			return "OK";
		}

		/**
		 * Recurses depth first. Once hideExist is true it is passed unchanged to the whole
		 * subtree.
		 */
		public void searchFilesPath(String path,boolean hideExist) {

			// The flag is set by onClickEnd or by a finishing onDestroy, and the scan then ends
			// the whole process at the next folder.
			if(mFlgFinish){
				cancel(true);
				android.os.Process.killProcess(android.os.Process.myPid());
			}else{

				// findCount[k] counts the images in this folder alone, not its subfolders, whose
				// size index is k; it has one slot per filter.
				int findCount[]=new int[mFilterMsg.length];

				// These hold the two images with the highest size indexes, which become the
				// folder's thumbnails.
				ThumbnailData thumbnailData1=new ThumbnailData();
				ThumbnailData thumbnailData2=new ThumbnailData();

				for(int i=0;i<mFilterMsg.length;i++){
					findCount[i]=0;
				}

				File[] files = new File(path).listFiles();
				if(files!=null){

					// A .nomedia file marks this folder, and everything scanned below it, as
					// hidden, so every image name qualifies there.
					File file=new File(path+"/.nomedia");
					if(file!=null&&file.exists()){
						hideExist=true;
					}

					// Files come newest first, and a slot is replaced only by a strictly larger
					// index, so on equal indexes the newer file keeps the thumbnail.
					for (File file1 : sort(files)) {

						if(file1.isFile()){

							String name=file1.getName();
							if(hideExist){
								if(Pattern.compile("(.*)((\\.(jpg||jpeg||png))$)", Pattern.CASE_INSENSITIVE).matcher(name).matches()){
									int sizeIndex;
									if((sizeIndex=checkImageSize(file1))>=0){
										// Example: indexes 1, 3, 2 in that order leave slot one at
										// 3 and slot two at 2; the 1 is pushed down to slot two
										// and then replaced.
										if(thumbnailData1.mSizeIndex<sizeIndex){
											thumbnailData2.mSizeIndex=thumbnailData1.mSizeIndex;
											thumbnailData2.mFile=thumbnailData1.mFile;
											thumbnailData1.mSizeIndex=sizeIndex;
											thumbnailData1.mFile=file1;
										}else if(thumbnailData2.mSizeIndex<sizeIndex){
											thumbnailData2.mSizeIndex=sizeIndex;
											thumbnailData2.mFile=file1;
										}
										findCount[sizeIndex]++;
									}
								}
							}else{
								if(Pattern.compile("(^\\.)(.*)((\\.(jpg||jpeg||png))$)", Pattern.CASE_INSENSITIVE).matcher(name).matches()){
									int sizeIndex;
									if((sizeIndex=checkImageSize(file1))>=0){
										if(thumbnailData1.mSizeIndex<sizeIndex){
											thumbnailData2.mSizeIndex=thumbnailData1.mSizeIndex;
											thumbnailData2.mFile=thumbnailData1.mFile;
											thumbnailData1.mSizeIndex=sizeIndex;
											thumbnailData1.mFile=file1;
										}else if(thumbnailData2.mSizeIndex<sizeIndex){
											thumbnailData2.mSizeIndex=sizeIndex;
											thumbnailData2.mFile=file1;
										}
										findCount[sizeIndex]++;
									}
								}
							}

						}else{
							String name=file1.getName();

							// Folders with these four names are skipped together with everything
							// below them.
							if("MangaBox".equals(name)||
									"com.sonyericsson.music".equals(name)||
									"skin".equals(name)||
									".smartlauncher".equals(name)
									){

							}else{

								// A dot-named folder passes true to its subtree, so all of its
								// images qualify.
								if(hideExist){searchFilesPath(file1.getPath(),true);
								}else{searchFilesPath(file1.getPath(), Pattern.compile("(^\\.)(.*)", Pattern.CASE_INSENSITIVE).matcher(name).matches() );}
							}
						}

					}

					// A folder is listed only if it holds at least one qualifying image. It is
					// appended after its subfolders have been scanned, so children appear before
					// their parent. The grid's list is changed on the main thread only.
					if(thumbnailData1.mSizeIndex>=0){							
						// Only folders with at least one qualifying image reach here. When just
						// one image qualified, the second file is null, imgScale returns null and
						// the second index stays -1.
						final CntData cntData=new CntData(path,findCount,hideExist,mFilterMsg.length,
								new Bitmap[]{
								imgScale(thumbnailData1.mFile),
								imgScale(thumbnailData2.mFile)
						},
								new int[]{
								thumbnailData1.mSizeIndex,
								thumbnailData2.mSizeIndex
						});
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mAdapter.add(cntData);
							}
						});
						publishProgress();
					}
				}
			}
		}

		/**
		 * Copies the listing and sorts it by last-modified time. If the sort throws, the exception
		 * is printed and the list is returned as it stands.
		 */
		public ArrayList<File> sort(File[] files) {
			ArrayList<File> lstFile=new ArrayList<File>();

			for(int i=0;i<files.length;i++)
			{
				lstFile.add(files[i]);

			}

			try{
				Collections.sort(lstFile, new Comparator<File>(){
					public int compare(File file, File file2)
					{
						// Newest first. Equal timestamps compare equal.
						long time=file.lastModified(), time2=file2.lastModified();
						return time>time2? -1 : time<time2? 1 : 0;
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
			}

			return lstFile;
		}

		/**
		 * Reads only the bounds, then sets index = shorter side / 160 - 1, capped at the last
		 * filter. Example: 500 x 900 gives 500 / 160 - 1 = 2, and a shorter side under 160 gives
		 * -1. Any read or decode failure also gives -1, which callers treat as not qualifying.
		 */
		private int checkImageSize(File imgFile){
			try{

				// MEMO サイズのチェック
				InputStream in = new FileInputStream(imgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				int size= options.outWidth < options.outHeight ? options.outWidth : options.outHeight;

				int index = size / SIZE_BASE - 1;
				if (index>mFilterMsg.length-1) {
					index = mFilterMsg.length-1;
				}

				// MEMO 画像の色判定
				if (index >= 0 && !imgColorCheck(imgFile, size)) {
					index=-1; // MEMO -1は色なし
				}

				return index;

			}catch(Exception e){
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Decodes a downsampled RGB_565 copy and returns false when all four corner pixels are
		 * equal, so such an image gets index -1.
		 */
		private boolean imgColorCheck(File file,float size) throws Exception {

			InputStream in = new FileInputStream(file);
			int inSampleSize = (int) Math.floor(size / 80f);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			// Sets the largest power of two below floor(size / 80). Example: size 500 gives 6, so
			// the loop sets 2, then 4, and stops at 8. A ratio of 2 or less leaves the default
			// sample size.
			for (int i = 2; i < inSampleSize; i *= 2) {
				options.inSampleSize = i;
			}

			Bitmap test = BitmapFactory.decodeStream(in, null, options);
			in.close();

			int colorLU = test.getPixel(0, 0);
			int colorLD = test.getPixel(0, test.getHeight() - 1);
			int colorRU = test.getPixel(test.getWidth() - 1, 0);
			int colorRD = test.getPixel(test.getWidth() - 1, test.getHeight() - 1);
			test.recycle();

			return !(colorLU==colorLD&&colorLU==colorRU&&colorLU==colorRD);

		}

		/**
		 * Runs on the main thread and redraws the grid. Once mLoadFinish is set, it also shows the
		 * finished message and hides the loading panel.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {

			if(!updateNow){
				updateNow=true;

				if(mLoadFinish){
					Toast.makeText(FolderActivity.this, getString(R.string.finish), Toast.LENGTH_SHORT).show();
					findViewById(R.id.lnr_loading).setVisibility(View.GONE);
				}

				mAdapter.notifyDataSetChanged();

				updateNow=false;

			}

		}

		/**
		 * Decodes twice: first the bounds, then an RGB_565 bitmap downsampled by the largest power
		 * of two below floor(shorter side / 70); for 500 that is 4. Returns null for a null file
		 * or any failure.
		 */
		private Bitmap imgScale(File file) {
			Bitmap bmp=null;
			if(file!=null){try {
				InputStream in = new FileInputStream(file);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				in.close();

				float size= options.outWidth < options.outHeight ? options.outWidth : options.outHeight;

				int inSampleSize = (int) Math.floor(size / 70f);

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inPreferredConfig = Bitmap.Config.RGB_565; 
				for (int i = 2; i < inSampleSize; i *= 2) {
					options2.inSampleSize = i;
				}

				InputStream in2 = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(in2, null, options2);
				in2.close();

				try {
					ExifInterface exifInterface=new ExifInterface(file.getPath());
					int orientation =exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

					int degrees;
					// EXIF orientations 6, 3 and 8 need clockwise rotations of 90, 180 and 270
					// degrees; any other value leaves the bitmap as decoded.
					if(orientation==6){
						degrees=90;
					}else if(orientation==3){
						degrees=180;
					}else if(orientation==8){
						degrees=270;
					}else{
						degrees=0;
					}

					if(degrees!=0){
						Matrix matrix = new Matrix();
						matrix.postRotate(degrees);
						bmp  = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				bmp=null;
			}
			}
			return bmp;

		}

		protected void onPostExecute(Bitmap bmp) {
		}

	}
	/**
	 * Row view references kept as the row's tag, so recycled rows skip the lookups.
	 */
	public class ViewHolder {

		RelativeLayout mRltFrame;
		TextView mTxtStorage;
		TextView mTxtDirName;
		TextView mTxtBtm;
		ImageView mImgThumbnail1;
		ImageView mImgThumbnail2;
		ImageView mImg;
		int mPosition;
		LinearLayout mLnrPFXAdView;

	}

	/**
	 * Adapter over the shared static list; a row is an ad slot when its position matches one of
	 * the ad positions, and a folder otherwise.
	 */
	public class FolderAdapter extends ArrayAdapter<CntData>{

		private final static int RESOURCE_ID=R.layout.item_forder;
		private LayoutInflater mInflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public FolderAdapter() {
			super(FolderActivity.this,RESOURCE_ID, mLstCnt);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			View view=null;
			ViewHolder holder=null;

			if(convertView==null){

				view=mInflater.inflate(RESOURCE_ID, null);

				holder=new ViewHolder();
				holder.mRltFrame=(RelativeLayout)view.findViewById(R.id.rlt_frame);
				holder.mTxtStorage=(TextView)view.findViewById(R.id.txt_storage);
				holder.mTxtDirName=(TextView)view.findViewById(R.id.txt_dirName);
				holder.mTxtBtm=(TextView)view.findViewById(R.id.txt_btm);
				holder.mImgThumbnail1=(ImageView)view.findViewById(R.id.img_thumbnail1);
				holder.mImgThumbnail2=(ImageView)view.findViewById(R.id.img_thumbnail2);
				holder.mLnrPFXAdView=(LinearLayout)view.findViewById(R.id.lnr_pfxAdview);
				
				view.setTag(holder);
			}else{
				view=convertView;
				holder=(ViewHolder)view.getTag();
			}

			try {
				// The shared native ad view is moved into this row's container and first removed
				// from any earlier parent, since a view can have only one parent. Before an ad
				// loads, the container is shown empty.
				if(mPFXPosition1==position){
					holder.mRltFrame.setBackgroundColor(0xFF2196F3);
					holder.mLnrPFXAdView.setVisibility(View.VISIBLE);

					LinearLayout rootView = (LinearLayout)mPFXNativeAdView1.getParent();
					if(mPfxLoaded){
						if(!holder.mLnrPFXAdView.equals(rootView)){
							if(rootView!=null){rootView.removeView(mPFXNativeAdView1);}
							holder.mLnrPFXAdView.addView(mPFXNativeAdView1,0);

						}
					}

				}else if(mPFXPosition2==position){
					holder.mRltFrame.setBackgroundColor(0xFF2196F3);
					holder.mLnrPFXAdView.setVisibility(View.VISIBLE);

					LinearLayout rootView = (LinearLayout)mPFXNativeAdView2.getParent();
					if(mPfxLoaded){
						if(!holder.mLnrPFXAdView.equals(rootView)){
							if(rootView!=null){rootView.removeView(mPFXNativeAdView2);}
							holder.mLnrPFXAdView.addView(mPFXNativeAdView2,0);
						}
					}
				}else{
					// A recycled row that carried an ad gives it up here, so a folder row does not
					// keep showing it.
					holder.mLnrPFXAdView.setVisibility(View.GONE);
					if(holder.mLnrPFXAdView.getChildCount()>0){
						holder.mLnrPFXAdView.removeView(holder.mLnrPFXAdView.getChildAt(0));
					}

					CntData cntData=mLstCnt.get(position);
					// Set only for folder rows. The click handler reads it to pick the storage root.
					holder.mPosition=position;

					// A thumbnail is shown only if its size index reaches the current filter. For
					// example, with filter 1 a thumbnail of index 0 is cleared.
					holder.mImgThumbnail1.setImageBitmap(
							cntData.mSizeIndexThumbnail[0] >= mFilter 
							? cntData.mBmpThumbnail[0] : null
							);

					holder.mImgThumbnail2.setImageBitmap(
							cntData.mSizeIndexThumbnail[1] >= mFilter 
							? cntData.mBmpThumbnail[1] : null
							);

					if(cntData.mSelected[mFilter]){
						holder.mRltFrame.setBackgroundColor( 0x60000000 ); 
					}else{
						holder.mRltFrame.setBackgroundColor( 0xFF2196F3 );
					}

					if(position<mExternalPosition){
						holder.mTxtStorage.setText( getString(R.string.device) );

					}else{
						holder.mTxtStorage.setText( getString(R.string.sdcard) );

					}
					holder.mTxtDirName.setText( cntData.mDirName );
					holder.mTxtBtm.setText( getString(R.string.cnt, cntData.getCnt(mFilter)) );

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * An index of -1 means no image yet, so any qualifying index replaces it.
	 */
	private class ThumbnailData{
		public File mFile;
		public int mSizeIndex=-1;
	}

	/**
	 * Picking a filter only changes mFilter and redraws; the counts for every filter were gathered
	 * during the scan.
	 */
	public void onClickFunction(View view){
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.filter_h))
		.setItems(mFilterMsg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				((TextView)findViewById(R.id.txt_function)).setText(mFilterMsg[item]);
				mFilter=item;
				mAdapter.notifyDataSetChanged();
				return;
			}
		}).show();
	}

	public void onClickUse(View view){
		findViewById(R.id.lnr_use).setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the saved states each time the panel opens, and onClickCloseLow writes them back with
	 * commit.
	 */
	public void onClickLow( View view ){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		((CheckBox)findViewById(R.id.chk_qty50)).setChecked(sp.getBoolean(PREF_QTY, false));
		((CheckBox)findViewById(R.id.chk_lowQuality)).setChecked(sp.getBoolean(PREF_LOW, false));
		findViewById(R.id.lnr_low).setVisibility(View.VISIBLE);
	}

	public void onClickCloseLow(View view){

		boolean isQty=((CheckBox)findViewById(R.id.chk_qty50)).isChecked();
		boolean isLow=((CheckBox)findViewById(R.id.chk_lowQuality)).isChecked();

		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=sp.edit();

		editor.putBoolean(PREF_QTY, isQty);
		editor.putBoolean(PREF_LOW, isLow);

		editor.commit();

		findViewById(R.id.lnr_low).setVisibility(View.GONE);

	}

	/**
	 * On the first close after start, mStartUp leads straight into the settings panel.
	 */
	public void onClickCloseUse(View view){

		findViewById(R.id.lnr_use).setVisibility(View.GONE);
		if(mStartUp){
			mStartUp=false;
			onClickLow(view);		
		}
	}

	/**
	 * Starts another app by explicit package and class; if startActivity throws, for example when
	 * that app is not installed, its store page is opened instead.
	 */
	public void onClickImageDateEditor(View view){

		try{
			Intent intent=new Intent(Intent.ACTION_MAIN);
			intent.setClassName("net.bravatro.imagedateeditor","net.bravatro.imagedateeditor.MainActivity");
			startActivity(intent);

		}catch (Exception e) {
			Uri uri=Uri.parse("https://play.google.com/store/apps/details?id=net.bravatro.imagedateeditor");
			Intent i =new Intent(Intent.ACTION_VIEW,uri);
			startActivity(i);
		}

	}

	public void onClickReview(View view){
		Uri uri=Uri.parse("https://play.google.com/store/apps/details?id=bravatro.restoreimage");
		Intent i =new Intent(Intent.ACTION_VIEW,uri);
		startActivity(i);
	}

	public void onClickShare(View view) {

		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_link) + "\nhttps://play.google.com/store/apps/details?id=bravatro.restoreimage");
			startActivity(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClickCloseReview(View view){
		findViewById(R.id.lnr_review).setVisibility(View.GONE);
		mFlgDialog=false;
	}

	/**
	 * With the flag set before finish, a running scan ends the process at its next folder.
	 */
	public void onClickEnd(View view){
		mFlgFinish=true;
		finish();
	}

	public void onClickCloseExit(View view){
		findViewById(R.id.lnr_exit).setVisibility(View.GONE);
	}

	/**
	 * Back closes the help panel first, then the settings panel. While the review panel is shown
	 * it does nothing, and otherwise it opens the review or exit panel. Back is always consumed,
	 * so it never finishes the activity itself; other keys fall through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK==keyCode){
			if(findViewById(R.id.lnr_use).getVisibility()==View.VISIBLE){
				onClickCloseUse(null);
			}else if(findViewById(R.id.lnr_low).getVisibility()==View.VISIBLE){
				onClickCloseLow(null);
			}else if(findViewById(R.id.lnr_review).getVisibility()==View.VISIBLE){

			}else{
				if(mFlgDialog){
					findViewById(R.id.lnr_review).setVisibility(View.VISIBLE);
					mFlgDialog=false;
				}else{
					findViewById(R.id.lnr_exit).setVisibility(View.VISIBLE);
				}
			}

			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a finishing activity ends the process: if the scan is still running, the flag makes
		// it end the process at the next directory, and if loading has already finished, the
		// process ends here. A configuration change, such as a rotation, keeps it.
		mFlgFinish=isFinishing();
		if(mFlgFinish&&mLoadFinish){
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	// Reads mount points from vold.fstab and returns the first mounted one other than the built-in storage.
	public static String getExternalSdCardPath() {
		Scanner scanner = null;
		// A HashSet has no fixed order, so when several listed mount points are mounted, the one
		// returned is not fixed.
		HashSet<String> externalPaths = new HashSet<>();

		try {
			File vold = new File("/system/etc/vold.fstab");
			scanner = new Scanner(new FileInputStream(vold));

			while (scanner.hasNextLine()) {
				String nextLine = scanner.nextLine();

				// The third field, separated by one or more spaces, is taken as the mount point,
				// with tabs first turned into spaces. For example,
				// "dev_mount sdcard /mnt/sdcard auto" yields "/mnt/sdcard".
				if (nextLine.startsWith("dev_mount") || nextLine.startsWith("fuse_mount")) {
					nextLine = nextLine.replaceAll("\t", " ");
					String[] split = nextLine.split(" +");
					String mountPoint = split[2];
					externalPaths.add(mountPoint);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Without a readable fstab file the result is null.
			return null;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		// Built-in storage is dropped only when it is not removable.
		if (!Environment.isExternalStorageRemovable()) {
			externalPaths.remove(Environment.getExternalStorageDirectory().getPath());
		}
		List<String> list = new ArrayList<>();
		for (String path : externalPaths) {
			if (isMounted(path)) {
				list.add(path);
			}
		}
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Calls the hidden getVolumeList through reflection and returns the path of the first volume
	 * that reports removable and appears in /proc/mounts. Returns null when none matches or a
	 * caught reflection error occurs.
	 */
	public static String getRemovableStoragePath(Context context) {
		String path = null;
		try {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
			Object[] volumes = (Object[]) getVolumeList.invoke(storageManager);
			for (Object v : volumes) {
				Method getPath = v.getClass().getDeclaredMethod("getPath");
				Method isRemovable = v.getClass().getDeclaredMethod("isRemovable");
				String volumePath = (String) getPath.invoke(v);
				boolean isRemovableStorage = (Boolean) isRemovable.invoke(v);
				if (isRemovableStorage && isMounted(volumePath)) {
					path = volumePath;
					break;
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * True if any line of /proc/mounts contains dir as a substring; false when there is no match
	 * or the file cannot be opened.
	 */
	public static boolean isMounted(String dir) {
		boolean mounted = false;
		Scanner scanner = null;
		try {
			File mountFile = new File("/proc/mounts");
			scanner = new Scanner(new FileInputStream(mountFile));
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.contains(dir)) {
					mounted = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mounted = false;
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return mounted;
	}

	/**
	 * Called for any of the three native views. Only the first call appends an ad placeholder at
	 * the list's current end and records it as ad row one, which also lets the scan add ad row two
	 * at the card boundary if it has not passed it yet. Every call redraws the grid.
	 */
	@Override
	public void onLoad(PFXAd pfxAd) {
		if(!mPfxLoaded){
			mPfxLoaded=true;
			mPFXPosition1=mLstCnt.size();
			mLstCnt.add(new CntData());
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * A failure changes nothing; ad rows are added only through onLoad.
	 */
	@Override
	public void onFailedToLoad(String s) {
	}
}
