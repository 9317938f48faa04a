/*
 * Holds the SDK's single Volley request queue and image loader, each created on first use and
 * shared by every caller. getImageLoader builds on getRequestQueue, so the first image load also
 * creates and starts the queue. Both getters are synchronized, so concurrent first calls still
 * create one of each.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * One Volley queue and one image loader, with a memory cache, for the whole SDK.
 */
public class PFXNetworking {

    /**
     * An LruCache with no sizeOf override counts entries, so up to 20 bitmaps are kept whatever
     * their pixel size.
     */
    private static final int IMAGE_CACHE_SIZE = 20;
    private static PFXNetworking sInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public static synchronized PFXNetworking getInstance() {
        if (sInstance == null) {
            sInstance = new PFXNetworking();
        }
        return sInstance;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        // Only the first call's context is used, for the cache directory; contexts passed later
        // are ignored.
        if (mRequestQueue == null) {
            // Built from its parts: Volley.newRequestQueue also refers to the Apache HTTP client,
            // which current Android versions no longer carry.
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            // A queue built by hand does not start itself. Without start, no request would be
            // dispatched.
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public synchronized ImageLoader getImageLoader(Context context) {
        if (mImageLoader == null) {
            // The cache lives only in memory, inside this singleton. Bitmaps evicted from it are
            // fetched again through the queue.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE);
            mImageLoader = new ImageLoader(getRequestQueue(context), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
