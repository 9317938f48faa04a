/*
 * Stores one folder's path, the name after its last slash, a count per index, a hidden flag,
 * thumbnails and a selection array of length n. selected marks a run of slots from an index to the
 * end, and getCnt sums the counts over such a run.
 */
package bravatro.restoreimage;

import android.graphics.Bitmap;

//--------------------
//オブジェクト
public class CntData {
	public String mDirName;
	public boolean[] mSelected;
	public int[] mCnt;
	public String mPath=null;
	public boolean mIsHide;
	public Bitmap[] mBmpThumbnail;
	public int[] mSizeIndexThumbnail;
	/**
	 * コンストラクタ
	 */
	public CntData(){
	}
	/**
	 * コンストラクタ
	 */
	public CntData(String sPath,int[] iCnt,boolean bHide,int n,Bitmap[] BmpThumbnail,int[] SizeIndexThumbnail ){
		mSelected=new boolean[n];
		mPath=sPath;
		int iSepPos=sPath.lastIndexOf("/");
		if( iSepPos!=-1 ){
			mDirName=sPath.substring(iSepPos+1);
		}else{
			mDirName=sPath;
		}
		mCnt=iCnt;
		mIsHide=bHide;
		mBmpThumbnail=BmpThumbnail;
		mSizeIndexThumbnail=SizeIndexThumbnail;
	}
	//--------------------
	//選択した以上の拡張子の数合計を返す。
	public int getCnt(int index){
		int iCnt=0;
		// Sums from the last selection slot down to index, so mCnt needs at least n entries.
		for(int ii=mSelected.length-1;ii>=index;ii--){
			iCnt+=mCnt[ii];
		}
		return iCnt;
	}
	//--------------------
	//選択した拡張子以上を全てTrueに。同時にIndexより前も再チェック
	public void selected(int index){
		for(int ii=index;ii<mSelected.length;ii++ ){
			mSelected[ii]=true;
		}
		//index以前も再チェック
		for(int ii=mSelected.length-2;ii>0;ii-- ){
			if(getCnt(ii)==getCnt(mSelected.length-1)){
				mSelected[ii]=true;
			}else{
				break;
			}
		}
	}

}
