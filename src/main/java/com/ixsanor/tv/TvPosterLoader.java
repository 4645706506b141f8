/*
 * Shows remote poster images in ImageViews, serving repeats from a memory cache and fetching
 * misses on a three-thread pool. load blanks the view and tags it with the URL. A worker then
 * downloads, checks and downsamples the image, caches it, and posts it to the main thread, which
 * shows it only if the view's tag still matches. The shutdown flag stops queued work and pending
 * callbacks after close.
 */
package com.ixsanor.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TvPosterLoader {
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;
    /**
     * Sizes are counted in KiB, so the cache holds about 12 MiB; a 400x600 RGB_565 bitmap is
     * 480,000 bytes, counted as 468.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
    };
    /**
     * When the 48-slot queue is full, the oldest waiting request is dropped, favouring the posters
     * asked for last.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(48), new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean shutdown = false;

    /**
     * Runs on the main thread since it touches the view; the tag set here keeps a reused view from
     * showing an earlier request's poster.
     */
    void load(String url, ImageView target, int width, int height) {
        target.setImageDrawable(null);
        target.setTag(url);
        if (!valid(url)) return;
        Bitmap cached = cache.get(url);
        if (cached != null) { target.setImageBitmap(cached); return; }
        try { worker.execute(() -> {
            if (shutdown) return;
            HttpURLConnection connection = null; Bitmap bitmap = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(6500); connection.setReadTimeout(8500);
                connection.setInstanceFollowRedirects(true);
                // A non-200 status, a non-image content type, an oversize body or any exception
                // leaves bitmap null, so nothing is cached or shown; a missing content type is let
                // through.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                String type = connection.getContentType();
                if (type != null && !type.toLowerCase(Locale.ROOT).startsWith("image/")) return;
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (out.size() + read > MAX_IMAGE_BYTES) return;
                        out.write(buffer, 0, read);
                    }
                    byte[] imageBytes = out.toByteArray();
                    // Decode bounds first so the power-of-two sample size is chosen
                    // before the real decode. RGB_565 halves the bitmap footprint.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || bounds.outWidth > 8500 || bounds.outHeight > 8500) return;
                    BitmapFactory.Options decode = new BitmapFactory.Options();
                    int sample = 1;
                    // The target is twice the requested size, floored at 130 by 175: a 2000x3000
                    // image at 200x300 gets a limit of 400x600, and sample goes 1, 2, 4, 8 until
                    // 250x375 fits.
                    int targetW = Math.max(130, width) * 2;
                    int targetH = Math.max(175, height) * 2;
                    while (bounds.outWidth / sample > targetW || bounds.outHeight / sample > targetH) {
                        sample *= 2;
                    }
                    decode.inSampleSize = sample;
                    decode.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, decode);
                }
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
            if (bitmap != null && !shutdown) {
                final Bitmap result = bitmap;
                cache.put(url, result);
                ui.post(() -> {
                    if (!shutdown && url.equals(target.getTag())) target.setImageBitmap(result);
                });
            }
        }); } catch (RejectedExecutionException ignored) { }
    }

    static boolean valid(String url) {
        return url != null && url.length() <= 2400
                && (url.startsWith("https://") || url.startsWith("http://"))
                && !url.contains("\n") && !url.contains("\r");
    }

    /**
     * The flag stops tasks that already finished from caching or showing; shutdownNow interrupts
     * running work and drops queued tasks.
     */
    void close() { shutdown = true; worker.shutdownNow(); cache.evictAll(); }
}
