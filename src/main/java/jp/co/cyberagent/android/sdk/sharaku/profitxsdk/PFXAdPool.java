/*
 * Keeps a FIFO queue of ads for one tag id, and every access locks on mQueue. enqueue appends an
 * ad and logs it. Each dequeue call first drops ads whose expiry time has passed and then takes
 * ads from the front. count leaves out expired ads without removing them, so the next dequeue
 * purges them.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXLogServiceClient;

class PFXAdPool {

	// Member Variables
	private LinkedList<PFXAd> mQueue;
	Context mContext;
	String	mTagId;

	PFXAdPool(Context context, String tag) {
		mContext = context;
		mTagId=tag;
		mQueue = new LinkedList<PFXAd>();
	}

	void enqueue(PFXAd info) {
		synchronized (mQueue) {
			String iLogMsg = MessageFormat.format("AdPool Enqueue({0})[PFXI1004]", info == null ? "" : info.toLogString());
			PFXLogServiceClient.sharedInstance(mContext, mTagId).postInfoMessage("PFXAdPool", "enqueue(context, info)", iLogMsg);
			mQueue.add(info);
		}
	}

	PFXAd dequeue() {
		synchronized (mQueue) {
			// Reuses the batch path with a count of 1; locking mQueue again inside it works
			// because Java monitors are reentrant.
			LinkedList<PFXAd> result = dequeue(1);
			return !result.isEmpty() ? result.getFirst() : null;
		}
	}

	LinkedList<PFXAd> dequeue(Integer plcmtcnt) {
		synchronized (mQueue) {
			// Expired ads are removed before taking, so callers never get one; expiredQueue always
			// returns a list, so the removal log is written even when nothing expired.
			LinkedList<PFXAd> expiredQueue = expiredQueue(mQueue);
			if(expiredQueue != null) {
				for (PFXAd info : expiredQueue) {
					mQueue.remove(info);
				}
				String iLogMsg = MessageFormat.format("AdPool Expired Que Remove({0})[PFXI1006]", expiredQueue.toString());
				PFXLogServiceClient.sharedInstance(mContext, mTagId).postInfoMessage("PFXAdPool", "dequeue(context, info)", iLogMsg);
			}
			LinkedList<PFXAd> result = null;
			if (mQueue.size() <= 0) {
				result = new LinkedList<PFXAd>();
			} else {
				int queueCount = mQueue.size();
				if (plcmtcnt > 1) {
					// Takes min(queued, plcmtcnt): with 3 queued and plcmtcnt 5, all 3 are
					// returned and the queue is emptied. removeAll drops every element equal to a
					// taken one.
					int takeCount = (queueCount < plcmtcnt) ? queueCount : plcmtcnt;
					result = new LinkedList<PFXAd>(Arrays.asList(Arrays.copyOfRange(mQueue.toArray(new PFXAd[0]), 0, takeCount)));
					if (result.isEmpty()) {
						result = new LinkedList<PFXAd>();
					} else {
						mQueue.removeAll(result);
					}
				} else {
					// A plcmtcnt of 1 or less, including 0 or negative, takes only the head.
					PFXAd info = mQueue.getFirst();
					if (info != null) {
						mQueue.removeFirst();
						String iLogMsg = MessageFormat.format("AdPool Dequeue({0})[PFXI1005]", info == null ? "" : info.toLogString());
						PFXLogServiceClient.sharedInstance(mContext, info.getTagid()).postInfoMessage("PFXAdPool", "dequeue(context, info)", iLogMsg);
						result = new LinkedList<PFXAd>();
						result.add(info);
					} else {
						result = new LinkedList<PFXAd>();
					}
				}
			}
			return result;
		}
	}

	//指定したキューのうち、有効期限(expireTimeMillis)が現在時刻以前になっている広告データを期限切れキューとして返す。
	LinkedList<PFXAd> expiredQueue(LinkedList<PFXAd> srcQueue) {
		LinkedList<PFXAd> expiredQueue = new LinkedList<PFXAd>();
		long nowMillis = System.currentTimeMillis();
		for (PFXAd info : srcQueue) {
			// The boundary is inclusive: an ad whose expiry equals the current time already counts
			// as expired.
			if (info.getExpireTimeMillis() <= nowMillis) {
				expiredQueue.add(info);
			}
		}
		return expiredQueue;
	}

	int count() {
		synchronized (mQueue) {
			int expiredCount = expiredQueue(mQueue).size();
			return mQueue.size() - expiredCount;
		}
	}

}
