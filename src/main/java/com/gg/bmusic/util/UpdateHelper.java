/*
 * Checks for a newer release, offers it in a dialog, downloads the APK on a background thread and
 * opens the system installer. Check calls share the atomic flag, so only one check runs at a time.
 * Quiet checks are throttled through a timestamp kept in shared preferences. A download first goes
 * to a document tree whose URI comes from StateStore, and falls back to app storage. Installer
 * launches and errors are posted to the main-thread handler, so toasts and intents run on the UI
 * thread.
 */
package com.gg.bmusic.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.api.ReleaseApi;
import com.gg.bmusic.storage.StateStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用内更新：检查新版本、下载 APK 并拉起系统安装界面。
 *
 * <p>静默检查有 6 小时节流。</p>
 */
public final class UpdateHelper {

    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000); a quiet check within this
     * window of the stored timestamp is skipped.
     */
    private static final long QUIET_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Bound to the main looper so the download thread can post UI work to the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set while a check is in flight; it is cleared on the throttle skip and in both callback
     * methods.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);

    private UpdateHelper() {
    }

    public static void check(final Context context, final boolean quiet, final boolean showCheckingToast) {
        // compareAndSet tests and claims the flag in one atomic step, so two callers cannot both
        // start a check; a null context returns before the flag is touched.
        if (context == null || !checking.compareAndSet(false, true)) {
            return;
        }
        if (quiet) {
            SharedPreferences prefs = context.getSharedPreferences("update_check", Context.MODE_PRIVATE);
            long last = prefs.getLong("last_check", 0L);
            // Example: last check at T, now T+5h, gives 18,000,000 < 21,600,000, so the check is
            // skipped; the flag must be cleared here or every later check would return early.
            if (System.currentTimeMillis() - last < QUIET_CHECK_INTERVAL_MS) {
                checking.set(false);
                return;
            }
            // The timestamp is written before the network call, so a failed quiet check still
            // counts toward the throttle.
            prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
        }
        if (showCheckingToast) {
            Toast.makeText(context, R.string.checking_update, Toast.LENGTH_SHORT).show();
        }
        final String current = versionName(context);
        ReleaseApi.checkLatest(new ReleaseApi.ReleaseCallback() {
            @Override
            public void onResult(String tag, String body, String downloadUrl, String pageUrl) {
                // Cleared before the finishing check so that early return cannot leave the flag
                // set.
                checking.set(false);
                // A finishing activity can no longer host the dialog or toast.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                // A null tag gives 0, which counts as not newer; only a positive result offers the
                // update.
                int cmp = tag == null ? 0 : ReleaseApi.compareVersions(tag, current);
                Log.i("UpdateHelper", "版本检查: current=" + current + ", latestTag=" + tag + ", cmp=" + cmp);
                if (cmp > 0) {
                    showDownloadDialog(context, tag, body, downloadUrl, pageUrl);
                } else if (!quiet) {
                    Toast.makeText(context, R.string.already_latest, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                checking.set(false);
                if (!quiet) {
                    Toast.makeText(context, context.getString(R.string.check_update_failed, message),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads the installed package's versionName; a fixed fallback string is returned if the
     * package lookup fails.
     */
    public static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.2";
        }
    }

    private static void showDownloadDialog(final Context context,
                                           final String latestTag,
                                           final String body,
                                           final String downloadUrl,
                                           final String pageUrl) {
        // Null, empty or whitespace-only notes are replaced by a placeholder; other notes are
        // trimmed.
        String notes = body == null || body.trim().isEmpty()
                ? context.getString(R.string.no_release_notes) : body.trim();
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.new_version_title, latestTag))
                .setMessage(context.getString(R.string.new_version_message, latestTag, notes))
                .setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button starts a download; the negative button just
                        // dismisses the dialog.
                        downloadAndInstall(context, downloadUrl, latestTag);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    /**
     * 下载 APK：配置过下载目录则写入该目录，否则写入应用目录，然后拉起系统安装界面；
     * 没有下载地址时打开发布页。
     */
    private static void downloadAndInstall(final Context context, final String url, final String version) {
        // With no download URL, the releases page is opened in a browser instead.
        if (url == null || url.isEmpty()) {
            openUrl(context, "https://code.example/owner/b-music/releases");
            return;
        }
        Toast.makeText(context, R.string.downloading_update, Toast.LENGTH_SHORT).show();
        // The name comes from the tag, for example tag v1.3 gives "bmusic-v1.3.apk"; both
        // destinations use the same name.
        final String fileName = "bmusic-" + version + ".apk";
        // Network and file I/O run off the main thread; results come back through main.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty or unparseable stored value yields null and goes straight to the
                    // local download.
                    Uri treeUri = parseTreeUri(StateStore.getApkTreeUri());
                    if (treeUri != null) {
                        // Any exception from the tree path is swallowed, so the local fallback
                        // runs instead.
                        try {
                            final Uri created = downloadToTree(context, treeUri, fileName, url);
                            if (created != null) {
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        installApkUri(context, created);
                                    }
                                });
                                // Returns so the local download does not also run.
                                return;
                            }
                        } catch (Exception ignored) {
                            // 写入所选目录失败时回退到本地目录
                        }
                    }
                    // A failure in the local download propagates to the outer catch and is shown
                    // as a toast.
                    final File local = downloadToFile(context, fileName, url);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            installApk(context, local);
                        }
                    });
                } catch (Exception e) {
                    // The message is copied into a final local so the anonymous Runnable can
                    // capture it.
                    final String err = e.getMessage();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.check_update_failed,
                                    "下载失败：" + err), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns null for null or empty input, or if parsing throws.
     */
    private static Uri parseTreeUri(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            return Uri.parse(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resolves the tree URI to its root folder document, creates a new APK document there, streams
     * the download into it and returns the document URI.
     */
    private static Uri downloadToTree(Context context, Uri treeUri, String fileName, String url) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Uri apk = DocumentsContract.createDocument(resolver, folder, "application/vnd.android.package-archive", fileName);
        // A null document becomes an IOException, which the caller treats as a reason to fall
        // back.
        if (apk == null) {
            throw new IOException("无法在所选目录创建文件");
        }
        // try-with-resources closes the stream even when the download throws.
        try (OutputStream out = resolver.openOutputStream(apk, "w")) {
            if (out == null) {
                throw new IOException("无法写入所选目录");
            }
            downloadToStream(out, url);
        }
        return apk;
    }

    private static File downloadToFile(Context context, String fileName, String url) throws Exception {
        // getExternalFilesDir returns null when shared storage is unavailable; the cache directory
        // is used then.
        File dir = context.getExternalFilesDir(null);
        File downloads;
        if (dir == null) {
            downloads = context.getCacheDir();
        } else {
            downloads = new File(dir, "downloads");
        }
        // Directories are created only when missing; if creation fails, the download aborts.
        if (!downloads.exists() && !downloads.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        File target = new File(downloads, fileName);
        // Removes a file of the same name left by an earlier download.
        if (target.exists()) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            downloadToStream(out, url);
        }
        return target;
    }

    /**
     * Copies the response body into out without closing it; the caller owns the stream.
     */
    private static void downloadToStream(OutputStream out, String url) throws Exception {
        OkHttpClient client = BiliApi.getHttpClient();
        // Uses the HTTP client shared through BiliApi; if it is not yet available, the download
        // fails with an IOException.
        if (client == null) {
            throw new IOException("网络组件未初始化");
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status or a missing body fails with the status code, for example "HTTP
            // 404".
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            try (InputStream in = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * The suppression covers ACTION_INSTALL_PACKAGE, which is deprecated.
     */
    @SuppressWarnings("deprecation")
    private static void installApk(Context context, File file) {
        try {
            // The authority must match a FileProvider declared as package name plus
            // ".fileprovider"; a file outside its configured paths throws, and that exception is
            // caught below.
            Uri fileUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, fileUri);
            // The read grant lets the installer open the content URI; NEW_TASK is needed because
            // the context may not be an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.check_update_failed,
                    "无法打开安装器：" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the installer for a document URI directly, using ACTION_VIEW with the APK MIME
     * type.
     */
    private static void installApkUri(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.check_update_failed,
                    "无法打开安装器：" + e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private static void openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(context, R.string.download_url_missing, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context requires NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.open_browser_failed, Toast.LENGTH_LONG).show();
        }
    }
}
