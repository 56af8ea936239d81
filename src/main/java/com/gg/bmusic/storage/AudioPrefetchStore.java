/*
 * Keeps whole-song audio under a caller-given root, where each key owns three files in
 * audio_prefetch: a .part written during download, the committed .audio file, and an empty .done
 * marker. A download writes to tempFor, commit renames it into place and then creates the marker,
 * and isReady accepts only a non-empty file that has a marker. discard deletes all three files for
 * a key. trim keeps the six entries with the newest markers and discards the rest.
 */
package com.gg.bmusic.storage;

import com.gg.bmusic.model.BiliMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 音频预取仓：整首下载的音频存放在给定根目录下的 {@code audio_prefetch/} 中。约束：
 * <ul>
 *   <li>带 {@code .done} 标记的条目才算已提交、可读。</li>
 *   <li>{@link #trim(File)} 只保留最近 {@value #MAX_KEEP} 首，多余最旧淘汰。</li>
 * </ul>
 */
public final class AudioPrefetchStore {

    /** 最多保留的已提交预缓存首数。 */
    private static final int MAX_KEEP = 6;
    private static final String DIR_NAME = "audio_prefetch";
    private static final String DONE_SUFFIX = ".done";

    private AudioPrefetchStore() {}

    /** 仓目录（{@code <cache>/audio_prefetch}），可能尚不存在。 */
    private static File dir(File cacheRoot) {
        return new File(cacheRoot, DIR_NAME);
    }

    /** 媒体稳定 key：{@code bvid#page:q<qn>}。画质含在内，画质变更不会误用旧文件。 */
    public static String keyOf(BiliMedia media, long quality) {
        if (media == null || media.isLocal()) return "";
        String bvid = media.bvid == null ? "" : media.bvid;
        if (bvid.isEmpty()) return "";
        // Same shape as the AudioCacheManager key without its prefix; it becomes a file name, such
        // as BV1#2:q80.audio.
        return bvid + "#" + media.page + ":q" + quality;
    }

    /** 已提交文件（同名 {@code .audio}）；可能不存在。 */
    public static File fileFor(File cacheRoot, String key) {
        if (cacheRoot == null || key == null || key.isEmpty()) return null;
        return new File(dir(cacheRoot), key + ".audio");
    }

    /** 下载中临时文件（同名 {@code .part}），提交前写到这里。 */
    public static File tempFor(File cacheRoot, String key) {
        if (cacheRoot == null || key == null || key.isEmpty()) return null;
        return new File(dir(cacheRoot), key + ".part");
    }

    /**
     * 把下载完成的临时文件提交为可读预缓存（rename + 写 done 标记）。
     * @return true=提交成功；false=临时文件缺失/重命名失败/标记写入失败。
     */
    public static boolean commit(File cacheRoot, String key) {
        File part = tempFor(cacheRoot, key);
        File target = fileFor(cacheRoot, key);
        // A missing or zero-length .part is never committed.
        if (part == null || target == null || !part.isFile() || part.length() <= 0L) {
            return false;
        }
        // Any older committed file is deleted first, so the rename does not land on an existing
        // target.
        if (target.exists() && !target.delete()) {
            return false;
        }
        if (!part.renameTo(target)) {
            return false;
        }
        try {
            // The marker is created last, so a file renamed without a marker is rejected by
            // isReady. If the marker already exists, createNewFile returns false, and that is not
            // treated as a failure.
            new File(dir(cacheRoot), key + DONE_SUFFIX).createNewFile();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** 已存在且提交成功（非空文件 + done 标记）才算可读预缓存。 */
    public static boolean isReady(File cacheRoot, String key) {
        if (cacheRoot == null || key == null || key.isEmpty()) return false;
        File file = fileFor(cacheRoot, key);
        File done = new File(dir(cacheRoot), key + DONE_SUFFIX);
        // File and marker are both required, and an empty .audio file fails even when a marker
        // exists.
        return file.isFile() && file.length() > 0L && done.isFile();
    }

    /** 丢弃某 key 的文件、临时文件与 done 标记。 */
    public static void discard(File cacheRoot, String key) {
        if (cacheRoot == null || key == null || key.isEmpty()) return;
        // Delete results are ignored, so files that are missing are fine.
        fileFor(cacheRoot, key).delete();
        tempFor(cacheRoot, key).delete();
        new File(dir(cacheRoot), key + DONE_SUFFIX).delete();
    }

    /** 仅保留最新 {@value #MAX_KEEP} 首已提交条目，按 done 标记 mtime 降序裁剪。 */
    public static void trim(File cacheRoot) {
        File directory = dir(cacheRoot);
        // listFiles returns null when the directory does not exist yet, which ends the trim.
        File[] children = directory.listFiles();
        if (children == null || children.length == 0) return;

        List<File> done = new ArrayList<>();
        for (File child : children) {
            // Only markers are counted, so .part downloads and unmarked files never count toward
            // the limit and are not removed here.
            if (child.isFile() && child.getName().endsWith(DONE_SUFFIX)) {
                done.add(child);
            }
        }
        if (done.size() <= MAX_KEEP) return;
        Collections.sort(done, new Comparator<File>() {
            @Override
            public int compare(File x, File y) {
                // Sorts newest marker first.
                return Long.compare(y.lastModified(), x.lastModified());
            }
        });
        // Entries from index 6 on are the oldest; with 8 markers, the 2 oldest keys are discarded.
        for (int i = MAX_KEEP; i < done.size(); i++) {
            String key = done.get(i).getName();
            // Stripping ".done" gives back the key that discard expects.
            key = key.substring(0, key.length() - DONE_SUFFIX.length());
            discard(cacheRoot, key);
        }
    }
}
