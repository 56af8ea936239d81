/*
 * Runs one batch download at a time over a snapshot of media items, handling the items strictly
 * one after another. startNext picks the next eligible item under the shared LOCK. tryCacheFirst
 * then asks DownloadHelper for a cached copy, and on a miss or error resolveCid and fetchPlayUrl
 * get a cid and an audio URL before downloading. Every outcome advances index, bumps one of the
 * success, failed or skipped counters and calls startNext again, so the chain stops only when
 * index reaches total or the cancelled flag is seen. The static ACTIVE and appContext fields are
 * shared by all callers, and callbacks are invoked outside LOCK.
 */
package com.gg.bmusic.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.storage.StateStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量下载任务管理器。
 *  - 单例执行，已有未完成任务时复用该任务并更新回调
 *  - 每首先查缓存 (DownloadHelper.download)，不在则解析 cid 与播放地址后下载
 *  - 已下载过的跳过；本地文件跳过；bvid 缺失跳过
 *  - 任务进度通过 {@link Callback} 回调
 */
public final class BatchDownloadHelper {

    /**
     * Receives task events: onProgress when a caller attaches and before each item starts,
     * onItemFailed for each failed item, and onFinished at most once, on completion or after
     * cancellation.
     */
    public interface Callback {
        void onProgress(int done, int total, String currentTitle);
        void onItemFailed(BiliMedia item, String reason);
        void onFinished(int success, int failed, int skipped);
    }

    /**
     * Lock for ACTIVE, appContext writes and every counter and flag of a Task; callback code never
     * runs while it is held.
     */
    private static final Object LOCK = new Object();
    /**
     * The task now running, or null once it finishes or is cancelled; download creates a new task
     * only when this is null or finished.
     */
    private static Task ACTIVE;
    /**
     * Application context from the latest non-null caller; while it is null the cache lookup is
     * skipped and each item goes straight to cid resolution.
     */
    private static Context appContext;

    private BatchDownloadHelper() {
    }

    /**
     * 启动或接管一个批量下载任务。
     * 如果已有运行中的任务，直接更新回调并复用该任务（不重复入队）。
     */
    public static Task download(Context context, List<BiliMedia> items, Callback callback) {
        // Keeping the application context instead of the caller's avoids holding on to a
        // short-lived context; a null context keeps the previous value.
        if (context != null) {
            synchronized (LOCK) {
                appContext = context.getApplicationContext();
            }
        }
        Task existing;
        Task created;
        synchronized (LOCK) {
            // A live task absorbs the call: the new items are ignored and only its callback is
            // replaced, so the caller simply observes the running batch.
            if (ACTIVE != null && !ACTIVE.isFinished()) {
                existing = ACTIVE;
                existing.callback = callback;
                created = null;
            } else {
                // Copying the list keeps indices stable if the caller's list changes later; null
                // becomes an empty batch, which the first startNext finishes at once with
                // onFinished(0, 0, 0).
                List<BiliMedia> snapshot = items == null ? new ArrayList<BiliMedia>() : new ArrayList<>(items);
                Task task = new Task(snapshot);
                task.callback = callback;
                ACTIVE = task;
                existing = null;
                created = task;
            }
        }
        // Both callback paths run after the lock is released so callback code cannot block other
        // threads waiting on LOCK.
        if (existing != null) {
            existing.notifyProgress();
            return existing;
        }
        // The new task first reports 0 of total with an empty title, then picks its first item on
        // the calling thread before returning.
        created.notifyProgress();
        created.startNext();
        return created;
    }

    /** 是否有正在运行的批量下载。 */
    public static boolean isRunning() {
        synchronized (LOCK) {
            return ACTIVE != null && !ACTIVE.finished;
        }
    }

    /**
     * One candidate audio stream; bandwidth only ranks DASH entries and is 0 for the durl
     * fallback.
     */
    private static final class AudioStream {
        final String url;
        final String codecs;
        final long bandwidth;

        AudioStream(String url, String codecs, long bandwidth) {
            this.url = url;
            this.codecs = codecs;
            this.bandwidth = bandwidth;
        }
    }

    /**
     * Prefers the DASH audio entry with the highest bandwidth, using backupUrl when baseUrl is
     * empty and skipping entries with neither; on equal bandwidth the first one seen is kept.
     * Example: entries at 132000 and 320000 yield the 320000 one. Only when no DASH entry
     * qualifies is the first durl url used, with empty codecs; otherwise the result is null.
     */
    private static AudioStream parseAudioStream(JSONObject data) {
        if (data == null) {
            return null;
        }
        JSONObject dash = data.optJSONObject("dash");
        AudioStream dashStream = null;
        if (dash != null) {
            JSONArray audios = dash.optJSONArray("audio");
            if (audios != null) {
                for (int i = 0; i < audios.length(); i++) {
                    JSONObject item = audios.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.optString("baseUrl", "");
                    if (TextUtils.isEmpty(url)) {
                        url = item.optString("backupUrl", "");
                    }
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    long bandwidth = item.optLong("bandwidth", 0);
                    if (dashStream == null || bandwidth > dashStream.bandwidth) {
                        dashStream = new AudioStream(url, item.optString("codecs", ""), bandwidth);
                    }
                }
            }
        }
        if (dashStream != null) {
            return dashStream;
        }
        JSONArray durl = data.optJSONArray("durl");
        if (durl != null && durl.length() > 0) {
            JSONObject item = durl.optJSONObject(0);
            if (item != null) {
                String url = item.optString("url", "");
                if (!TextUtils.isEmpty(url)) {
                    return new AudioStream(url, "", 0);
                }
            }
        }
        return null;
    }

    /** 批量下载任务实例。 */
    public static final class Task {
        /**
         * Shallow snapshot owned by the task; index points at the item in progress and always
         * equals success + failed + skipped, since each counter increment comes with an index
         * increment.
         */
        private final List<BiliMedia> items;
        private final int total;
        private int index;
        private int success;
        private int failed;
        private int skipped;
        private boolean finished;
        private boolean cancelled;
        /**
         * Title of the most recently picked item; it is not cleared after the item ends.
         */
        private String currentTitle = "";
        private Callback callback;

        private Task(List<BiliMedia> items) {
            this.items = items;
            this.total = items.size();
        }

        public boolean isFinished() {
            synchronized (LOCK) {
                return finished;
            }
        }

        public int getTotal() {
            return total;
        }

        public int getDone() {
            synchronized (LOCK) {
                return success + failed + skipped;
            }
        }

        public String getCurrentTitle() {
            synchronized (LOCK) {
                return currentTitle;
            }
        }

        public void setCallback(Callback callback) {
            synchronized (LOCK) {
                this.callback = callback;
            }
            // Pushes the current progress to the new callback at once so it can show state without
            // waiting for the next item.
            notifyProgress();
        }

        /**
         * Only raises the flag and detaches from ACTIVE; a request already under way still
         * completes and counts its item, after which startNext sees the flag, marks the task
         * finished and reports onFinished.
         */
        public void cancel() {
            synchronized (LOCK) {
                cancelled = true;
                if (ACTIVE == this) {
                    ACTIVE = null;
                }
            }
        }

        private void notifyProgress() {
            final Callback cb;
            final int done;
            final String title;
            synchronized (LOCK) {
                cb = callback;
                done = success + failed + skipped;
                title = currentTitle;
            }
            if (cb != null) {
                cb.onProgress(done, total, title);
            }
        }

        /**
         * Counts the item as failed and advances under the lock before reporting, so the failure
         * callback and the following startNext see updated counters; no failure is reported when
         * index is out of range.
         */
        private void failCurrent(String reason) {
            Callback cb;
            BiliMedia media;
            synchronized (LOCK) {
                failed++;
                cb = callback;
                media = (index >= 0 && index < items.size()) ? items.get(index) : null;
                index++;
            }
            if (cb != null && media != null) {
                cb.onItemFailed(media, reason);
            }
            startNext();
        }

        /**
         * Under LOCK, skips each item that is null, local, lacks a bvid or is already recorded as
         * downloaded, counting each as skipped, and makes the first remaining one current.
         * Example: items [local, downloaded, new] give skipped 2 and index 2, then the third item
         * is fetched.
         */
        private void startNext() {
            final BiliMedia item;
            boolean done;
            synchronized (LOCK) {
                if (cancelled) {
                    // done is true only on the first pass after cancellation, so onFinished fires
                    // at most once even if several completions reach this point.
                    done = !finished;
                    if (!finished) {
                        finished = true;
                        if (ACTIVE == this) {
                            ACTIVE = null;
                        }
                    }
                    item = null;
                } else {
                    BiliMedia picked = null;
                    while (index < total) {
                        BiliMedia m = items.get(index);
                        if (m == null
                                || m.isLocal()
                                || TextUtils.isEmpty(m.bvid)
                                || StateStore.isMediaDownloaded(m)) {
                            skipped++;
                            index++;
                            continue;
                        }
                        picked = m;
                        currentTitle = m.title == null ? "" : m.title;
                        break;
                    }
                    item = picked;
                    // The !finished check keeps a repeated call after completion from reporting
                    // onFinished a second time.
                    done = item == null && index >= total && !finished;
                    if (done) {
                        finished = true;
                        if (ACTIVE == this) {
                            ACTIVE = null;
                        }
                    }
                }
            }
            // A null item with done false means the task already finished, so nothing is reported.
            if (item == null) {
                if (done) {
                    Callback cb;
                    int s;
                    int f;
                    int k;
                    synchronized (LOCK) {
                        cb = callback;
                        s = success;
                        f = failed;
                        k = skipped;
                    }
                    if (cb != null) {
                        cb.onFinished(s, f, k);
                    }
                }
                return;
            }
            // Progress is reported with the new title before work starts, so done counts only
            // items already passed.
            notifyProgress();
            tryCacheFirst(item);
        }

        /**
         * Passes a null URL and empty codecs to DownloadHelper; a hit records the file in
         * StateStore and counts success, while a cache miss or any error falls through to cid
         * resolution rather than failing the item.
         */
        private void tryCacheFirst(final BiliMedia item) {
            if (appContext == null) {
                resolveCid(item);
                return;
            }
            DownloadHelper.download(appContext, item, null, "", item.title, item.upper, new DownloadHelper.Callback() {
                @Override
                public void onSuccess(String fileName, Uri uri) {
                    if (uri != null) {
                        // A null uri still counts as success, but nothing is written to
                        // StateStore.
                        StateStore.saveDownloaded(item, uri.toString(), fileName);
                    }
                    synchronized (LOCK) {
                        success++;
                        index++;
                    }
                    startNext();
                }

                @Override
                public void onCacheMiss() {
                    resolveCid(item);
                }

                @Override
                public void onError(String reason) {
                    resolveCid(item);
                }
            });
        }

        /**
         * Uses a known positive cid directly; otherwise lists the video's pages and takes the one
         * whose page number equals item.page, falling back to the first page when none matches; a
         * page without a page field counts as page 1.
         */
        private void resolveCid(final BiliMedia item) {
            if (item.cid > 0) {
                fetchPlayUrl(item);
                return;
            }
            BiliApi.pagelist(item.bvid, new BiliApi.DataCallback() {
                @Override
                public void onData(JSONObject data) {
                    JSONArray pages = data == null ? null : data.optJSONArray("pages");
                    if (pages == null || pages.length() == 0) {
                        failCurrent("无法获取视频分P信息");
                        return;
                    }
                    JSONObject page = pages.optJSONObject(0);
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject candidate = pages.optJSONObject(i);
                        if (candidate != null && candidate.optInt("page", 1) == item.page) {
                            page = candidate;
                            break;
                        }
                    }
                    if (page == null || page.optLong("cid") <= 0) {
                        failCurrent("无法获取视频 cid");
                        return;
                    }
                    // cid, and duration when unknown, are written back onto the media object,
                    // which the snapshot shares with the caller's list, so a later run skips the
                    // page lookup.
                    item.cid = page.optLong("cid");
                    if (item.duration <= 0) {
                        item.duration = page.optLong("duration");
                    }
                    fetchPlayUrl(item);
                }

                @Override
                public void onError(String message) {
                    failCurrent(message == null ? "解析分P失败" : message);
                }

                // Both error overloads fail the item the same way; the error kind and code are not
                // used.
                @Override
                public void onError(String message, int errKind, int errCode) {
                    failCurrent(message == null ? "解析分P失败" : message);
                }
            });
        }

        /**
         * Requests play data for bvid and cid, chooses a stream with parseAudioStream and
         * downloads it by URL and codecs; success is handled exactly as a cache hit, and every
         * failure along the way ends in failCurrent with the server message or a fixed default.
         */
        private void fetchPlayUrl(final BiliMedia item) {
            BiliApi.playUrl(item.bvid, item.cid, new BiliApi.DataCallback() {
                @Override
                public void onData(JSONObject data) {
                    AudioStream stream = parseAudioStream(data);
                    if (stream == null || TextUtils.isEmpty(stream.url)) {
                        failCurrent("没有可用的音频流");
                        return;
                    }
                    DownloadHelper.download(appContext, stream.url, stream.codecs, item.title, item.upper, new DownloadHelper.Callback() {
                        @Override
                        public void onSuccess(String fileName, Uri uri) {
                            if (uri != null) {
                                StateStore.saveDownloaded(item, uri.toString(), fileName);
                            }
                            synchronized (LOCK) {
                                success++;
                                index++;
                            }
                            startNext();
                        }

                        @Override
                        public void onError(String reason) {
                            failCurrent(reason == null ? "下载失败" : reason);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    failCurrent(message == null ? "获取播放地址失败" : message);
                }

                @Override
                public void onError(String message, int errKind, int errCode) {
                    failCurrent(message == null ? "获取播放地址失败" : message);
                }
            });
        }
    }
}
