/*
 * A process-wide singleton that downloads bitmaps on one background thread and keeps them in a
 * byte-bounded LRU map keyed by URL. Callers check getBigImage and call fetch on a miss; the
 * posted callback then finds the image there.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the album art of recently played tracks in memory, by URL.
 */
public final class AlbumArtCache {

    /**
     * sizeOf counts bytes, so 12 MiB holds three 1000×1000 ARGB_8888 bitmaps of 4,000,000 bytes
     * each; a fourth evicts the least recently used.
     */
    private static final int MAX_CACHE_BYTES = 12 * 1024 * 1024;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * One thread, so fetches run one at a time in call order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * The cached image for that URL, or null.
     */
    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /**
     * Fetches the image off the main thread and caches it; onFetched then runs on the main thread.
     * A failed fetch caches nothing and calls nothing.
     */
    public void fetch(final String url, final Runnable onFetched) {
        mExecutor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream gives null for data that is not an image, so that case also caches
                // nothing.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) { }
            if (bitmap != null) {
                mCache.put(url, bitmap);
                new Handler(Looper.getMainLooper()).post(onFetched);
            }
        });
    }
}
