/*
 * Exports one audio track to a file, preferring a fully cached copy and falling back to an HTTP
 * fetch. The media overload runs on a worker thread: it looks up a cache key and tries
 * exportFromCache, and if that yields nothing it posts a fallback notice and streams the URL
 * through fetchToTarget. The URL-only overload skips the cache entirely. Both writers get a Target
 * from createTarget, which writes into a user-picked document tree when StateStore holds one, else
 * into the app's Music folder. All callbacks are posted to the main looper, and a failed write
 * closes and deletes its partial output.
 */
package com.gg.bmusic.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.AudioCacheManager;
import com.gg.bmusic.storage.StateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载助手：把缓存文件或网络文件另存到用户选择的目录（若已设置）或应用私有的
 * {@code Music} 目录。该方法只写文件，不会自动加入播放列表。
 */
public final class DownloadHelper {
    /**
     * Callbacks always arrive on the main thread; onSuccess receives the file name for tree
     * targets or the absolute path for plain files, and its URI is null for plain files.
     */
    public interface Callback {
        void onSuccess(String displayPath, Uri fileUri);

        void onError(String message);

        /**
         * Posted immediately before onSuccess when the bytes came from the cache.
         */
        default void onCacheUsed() {
        }

        /**
         * The default turns a cache miss with no URL into an onError, so implementors that don't
         * override it still learn that nothing was exported.
         */
        default void onCacheMiss() {
            onError("缓存未命中且没有可用的下载地址");
        }

        /**
         * Posted before the network fetch starts, once the cache had no complete copy or the cache
         * export failed.
         */
        default void onFallbackToNetwork() {
        }
    }

    /**
     * Shared handler that moves every callback onto the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared client for all downloads; the 30-second read timeout bounds each read, not the whole
     * transfer.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    private DownloadHelper() {
    }

    /**
     * Null checks report through the handler rather than throwing; the application context is
     * captured so the worker thread does not hold an Activity.
     */
    public static void download(final Context context, final BiliMedia media,
                                final String url, final String codecs, final String title, final String artist,
                                final Callback callback) {
        if (context == null) {
            postError(callback, "上下文不可用");
            return;
        }
        if (media == null) {
            postError(callback, "曲目信息为空");
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is tested with isEmpty, so this lookup must return a non-null string;
                // an empty key skips the cache step.
                String key = AudioCacheManager.findFullyCachedKey(app, media);
                // A failed cache export returns false without reporting, so control falls through
                // to the network path instead of ending in an error.
                if (!key.isEmpty() && exportFromCache(app, key, codecs, url, title, artist, callback)) {
                    return;
                }
                // Without a URL the cache miss is terminal and goes through onCacheMiss.
                if (TextUtils.isEmpty(url)) {
                    postCacheMiss(callback);
                    return;
                }
                postFallbackToNetwork(callback);
                String fileName = buildFileName(title, artist, codecs, url);
                fetchToTarget(app, url, fileName, callback);
            }
        }, "bmusic-export").start();
    }

    /**
     * The URL is validated and the file name is built on the calling thread; only the transfer
     * runs on the worker.
     */
    public static void download(final Context context, final String url,
                                final String codecs, final String title, final String artist,
                                final Callback callback) {
        if (context == null) {
            postError(callback, "上下文不可用");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            postError(callback, "下载地址为空");
            return;
        }
        final Context app = context.getApplicationContext();
        final String fileName = buildFileName(title, artist, codecs, url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchToTarget(app, url, fileName, callback);
            }
        }, "bmusic-download").start();
    }

    /**
     * Returns true after posting success with fromCache set. On any exception it removes the
     * partial output and returns false without posting anything, leaving the caller to choose a
     * fallback. The cached file's own extension wins over the guess from codecs and URL.
     */
    private static boolean exportFromCache(Context context, String cacheKey, String codecs, String url,
                                           String title, String artist, Callback callback) {
        String cachedExtension = AudioCacheManager.cachedExtension(context, cacheKey);
        String fileName = buildFileNameWithExt(title, artist,
                TextUtils.isEmpty(cachedExtension) ? extensionFor(codecs, url) : cachedExtension);
        Target target = null;
        try {
            target = createTarget(context, fileName);
            AudioCacheManager.writeCachedTo(context, cacheKey, target.out);
            target.close();
            postSuccess(callback, target.display, target.uri, true);
            return true;
        } catch (Exception ignored) {
            if (target != null) {
                target.closeQuietly();
                target.delete(context);
            }
            return false;
        }
    }

    /**
     * The target is created before the request is sent, so an HTTP failure still leaves a created
     * file or document, which the catch block deletes. A non-2xx status becomes an IOException
     * carrying "HTTP" plus the code, and the body is copied in 8 KB chunks.
     */
    private static void fetchToTarget(Context context, String url, String fileName, Callback callback) {
        Target target = null;
        try {
            target = createTarget(context, fileName);
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", BiliApi.UA)
                    .header("Referer", "https://www.bilibili.com/")
                    .header("Cookie", BiliApi.cookieHeader())
                    .build();
            Response response = CLIENT.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("响应内容为空");
                }
                InputStream input = body.byteStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    target.out.write(buffer, 0, read);
                }
                target.out.flush();
            } finally {
                // The response is released before the target is closed, whether or not the copy
                // succeeded.
                response.close();
            }
            target.close();
            postSuccess(callback, target.display, target.uri, false);
        } catch (Exception e) {
            if (target != null) {
                target.closeQuietly();
                target.delete(context);
            }
            // An exception with no message reports its simple class name instead, so onError never
            // receives null.
            postError(callback, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * The MIME type comes from the extension already in fileName. With a stored tree, a document
     * is created under the picked folder and display is the requested name. Otherwise the file
     * goes into external Music storage, or into an internal "music" folder when external storage
     * is unavailable, under a name uniqueFile makes free.
     */
    private static Target createTarget(Context context, String fileName) throws IOException {
        String mime = mimeFromName(fileName);
        Uri treeUri = parseTreeUri(StateStore.getDownloadTreeUri());
        ContentResolver resolver = context.getContentResolver();
        if (treeUri != null) {
            // The new file's parent is the picked folder's own document, not the bare tree URI.
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri document = DocumentsContract.createDocument(resolver, folder, mime, fileName);
            if (document == null) {
                throw new IOException("无法在所选目录创建文件");
            }
            OutputStream out = resolver.openOutputStream(document, "w");
            if (out == null) {
                throw new IOException("无法打开输出文件");
            }
            return new Target(out, document, null, fileName);
        }

        // getExternalFilesDir returns null when shared storage is not available, hence the
        // internal fallback.
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null) {
            base = new File(context.getFilesDir(), "music");
        }
        if (!base.exists() && !base.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        File out = uniqueFile(base, fileName);
        return new Target(new FileOutputStream(out), null, out, out.getAbsolutePath());
    }

    /**
     * The null check runs inside the posted task, so a post is queued even when there is no
     * callback.
     */
    private static void postSuccess(final Callback callback, final String display, final Uri fileUri, final boolean fromCache) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (fromCache) {
                    callback.onCacheUsed();
                }
                callback.onSuccess(display, fileUri);
            }
        });
    }

    private static void postError(final Callback callback, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    private static void postCacheMiss(final Callback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCacheMiss();
                }
            }
        });
    }

    private static void postFallbackToNetwork(final Callback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFallbackToNetwork();
                }
            }
        });
    }

    /**
     * A blank or unparsable stored value yields null, which makes createTarget use app storage
     * instead of the tree.
     */
    private static Uri parseTreeUri(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Uri.parse(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Example: title "Song: A", artist "Bob", extension " FLAC" gives "Song_ A - Bob.flac". The
     * artist is skipped when the title already contains it, an empty title becomes "bMusic_" plus
     * the current millis, and the 120-character cut applies before the extension.
     */
    private static String buildFileNameWithExt(String title, String artist, String extension) {
        String name = safe(title);
        String a = safe(artist);
        if (TextUtils.isEmpty(name)) {
            name = "bMusic_" + System.currentTimeMillis();
        }
        if (!TextUtils.isEmpty(a) && !name.contains(a)) {
            name = name + " - " + a;
        }
        if (name.length() > 120) {
            name = name.substring(0, 120);
        }
        String ext = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        if (ext.isEmpty()) {
            ext = "m4a";
        }
        return name + "." + ext;
    }

    private static String buildFileName(String title, String artist, String codecs, String url) {
        return buildFileNameWithExt(title, artist, extensionFor(codecs, url));
    }

    /**
     * Codecs and URL are joined and searched case-insensitively, anywhere in either string, in the
     * order shown, so "flac" wins over "mpeg". Example: codecs "mp4a.40.2" with a URL lacking
     * these words gives "m4a".
     */
    private static String extensionFor(String codecs, String url) {
        String text = (codecs == null ? "" : codecs) + " " + (url == null ? "" : url);
        text = text.toLowerCase(Locale.ROOT);
        if (text.contains("flac")) return "flac";
        if (text.contains("mpeg") || text.contains(".mp3")) return "mp3";
        if (text.contains("opus")) return "opus";
        if (text.contains("vorbis") || text.contains(".ogg")) return "ogg";
        if (text.contains("wav")) return "wav";
        return "m4a";
    }

    /**
     * Both opus and ogg map to audio/ogg, and every other name, including m4a, maps to audio/mp4.
     */
    private static String mimeFromName(String fileName) {
        String v = fileName.toLowerCase(Locale.ROOT);
        if (v.endsWith(".flac")) return "audio/flac";
        if (v.endsWith(".mp3")) return "audio/mpeg";
        if (v.endsWith(".opus")) return "audio/ogg";
        if (v.endsWith(".ogg")) return "audio/ogg";
        if (v.endsWith(".wav")) return "audio/wav";
        return "audio/mp4";
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
     * pipe, CR and LF with underscores, then trims.
     */
    private static String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
    }

    /**
     * If "a.mp3" exists, it tries "a (1).mp3", "a (2).mp3" and so on until a name is free. A
     * leading dot counts as no extension, so ".mp3" becomes ".mp3 (1)".
     */
    private static File uniqueFile(File base, String fileName) {
        File out = new File(base, fileName);
        if (!out.exists()) {
            return out;
        }
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String suffix = dot > 0 ? fileName.substring(dot) : "";
        int index = 1;
        while (out.exists()) {
            out = new File(base, stem + " (" + index + ")" + suffix);
            index++;
        }
        return out;
    }

    /**
     * Bundles an open output stream with where it points: createTarget sets exactly one of uri
     * (tree document) or file (plain file).
     */
    private static final class Target {
        final OutputStream out;
        final Uri uri;
        final File file;
        final String display;

        Target(OutputStream out, Uri uri, File file, String display) {
            this.out = out;
            this.uri = uri;
            this.file = file;
            this.display = display;
        }

        /**
         * Flushes before closing and lets IOException escape, so a failed final write counts as a
         * failed export.
         */
        void close() throws IOException {
            out.flush();
            out.close();
        }

        void closeQuietly() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Documents are removed through the provider. A plain file that can't be deleted now is
         * marked for deletion on exit, and every exception is swallowed so cleanup never replaces
         * the original error.
         */
        void delete(Context context) {
            try {
                if (uri != null) {
                    DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                } else if (file != null && file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
