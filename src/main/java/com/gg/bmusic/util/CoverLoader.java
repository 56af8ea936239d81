/*
 * Loads cover images into ImageViews through a shared in-memory bitmap cache, a three-thread
 * download pool and one OkHttp client, all created by init. load serves cache hits at once;
 * otherwise it queues the view under its normalized URL so that concurrent requests for one URL
 * share a single download. The worker decodes the bytes, caches the bitmap and posts it to the
 * main thread for each queued view whose tag still equals that URL. load sets images on views
 * directly, so it must be called on the main thread.
 */
package com.gg.bmusic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.gg.bmusic.api.BiliApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 极简图片加载器：LruCache + 线程池 + OkHttp。
 */
public final class CoverLoader {

    /**
     * Cache budget in bytes, one eighth of the heap limit, e.g. 32 MB for a 256 MB heap; sizeOf
     * counts each bitmap by its byte size to match.
     */
    private static final int MAX_CACHE = (int) (Runtime.getRuntime().maxMemory() / 8);

    private static LruCache<String, Bitmap> cache;
    private static ExecutorService pool;
    private static OkHttpClient client;
    private static final Map<String, List<ImageView>> pending = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private CoverLoader() {
    }

    /**
     * Only the first call has effect and the context is not used; until it runs, load returns
     * without doing anything.
     */
    public static void init(Context ignored) {
        if (cache != null) {
            return;
        }
        cache = new LruCache<String, Bitmap>(MAX_CACHE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        pool = Executors.newFixedThreadPool(3);
        client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(TimeUnit.SECONDS.toMillis(10), TimeUnit.MILLISECONDS)
                .readTimeout(TimeUnit.SECONDS.toMillis(15), TimeUnit.MILLISECONDS)
                .build();
    }

    public static void load(String coverUrl, ImageView view) {
        if (view == null || cache == null) {
            return;
        }
        final String url = Utils.normalizeUrl(coverUrl);
        // The tag holds the latest URL requested for the view, so a recycled view rebound to
        // another URL ignores an older result; it is set even for an empty URL, so no earlier
        // download will match it.
        view.setTag(url);
        if (url.isEmpty()) {
            return;
        }
        Bitmap hit = cache.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }

        synchronized (pending) {
            List<ImageView> waiting = pending.get(url);
            if (waiting == null) {
                waiting = new ArrayList<>();
                pending.put(url, waiting);
            }
            waiting.add(view);
            // Only the first waiter for a URL starts a download; later ones wait for its result.
            if (waiting.size() > 1) {
                return;
            }
        }

        // Requests send the shared user agent and a Bilibili Referer header; errors are swallowed
        // and simply leave bitmap null.
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent", BiliApi.UA)
                            .header("Referer", "https://www.bilibili.com/")
                            .build();
                    try (Response response = client.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            try (ResponseBody body = response.body()) {
                                if (body != null) {
                                    byte[] bytes = body.bytes();
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    if (bitmap != null) {
                                        cache.put(url, bitmap);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The waiters are always removed here, so a failed download leaves no entry
                    // behind and the next load retries; on failure the views keep their current
                    // image.
                    final List<ImageView> views;
                    synchronized (pending) {
                        views = pending.remove(url);
                    }
                    if (bitmap != null && views != null) {
                        final Bitmap result = bitmap;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ImageView target : views) {
                                    // Skips views rebound to another URL while this download was
                                    // running.
                                    if (url.equals(target.getTag())) {
                                        target.setImageBitmap(result);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

}
