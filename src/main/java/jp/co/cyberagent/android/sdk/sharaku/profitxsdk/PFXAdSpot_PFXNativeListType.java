package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import java.util.ArrayList;

/**
 * Placement rule of PFXAdSpot's list ads.
 */
abstract class PFXAdSpot_PFXNativeListType {

    /**
     * How many more ads fit, one every interval after the last ad position. Bounded by the ads
     * left (poolAndPreAdsCnt less the positions used), and by dst as it grows: the i-th ad goes to
     * last + interval * i, which must stay inside the list, e.g. last 2, interval 3 and 9 items
     * give 5 and 8.
     */
    int countWillInsertAd(ArrayList dst, ArrayList<Integer> adPositions, Integer poolAndPreAdsCnt, Integer interval) {
        int adsLeft = poolAndPreAdsCnt - adPositions.size();
        int lastAdPosition = adPositions.get(adPositions.size() - 1);
        int count = 0;
        while (count < adsLeft && lastAdPosition + interval * (count + 1) < dst.size() + count) {
            count++;
        }
        return count;
    }
}
