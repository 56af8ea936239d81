/*
 * Loads cover art for a BiliMedia off the main thread. Local items use the picture embedded in
 * their file, others are downloaded from their cover address. The bitmap, or null on any failure,
 * is handed to the callback on the main looper.
 */
package com.gg.bmusic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.gg.bmusic.model.BiliMedia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 通知与媒体会话的封面：在线曲目下载 cover，本地曲目读文件内嵌图片；没有封面时回调 null。
 * 回调在主线程执行。
 */
public final class ArtworkLoader {

    public interface Callback {
        void onArtwork(Bitmap artwork);
    }

    /**
     * One worker thread serves every load, so loads run in submission order and a slow download
     * delays the ones after it.
     */
    private static final ExecutorService pool = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private ArtworkLoader() {
    }

    public static void load(Context context, BiliMedia media, Callback callback) {
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Any exception from reading or downloading leaves bitmap null, so the callback
                // still runs once for every load.
                bitmap = media.isLocal() ? embedded(media.filePath) : fetch(media.cover);
            } catch (Exception ignored) {
            }
            // The copy is needed because bitmap is reassigned above, and the posted lambda can
            // capture only effectively final locals.
            final Bitmap result = bitmap;
            main.post(() -> callback.onArtwork(result));
        });
    }

    private static Bitmap embedded(String path) throws Exception {
        if (path == null || path.isEmpty()) return null;
        // The release in finally frees the retriever's native resources even when setDataSource
        // throws on an unreadable file.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            // decodeByteArray returns null for bytes it cannot decode, which reaches the callback
            // as no artwork.
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } finally {
            retriever.release();
        }
    }

    private static Bitmap fetch(String cover) throws Exception {
        String url = Utils.normalizeUrl(cover);
        if (url.isEmpty()) return null;
        // The Referer header goes with every cover request, and try-with-resources closes the
        // response.
        Request request = new Request.Builder()
                .url(url)
                .header("Referer", "https://www.bilibili.com/")
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body yields null rather than an exception.
            if (!response.isSuccessful() || body == null) return null;
            byte[] bytes = body.bytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }
}
