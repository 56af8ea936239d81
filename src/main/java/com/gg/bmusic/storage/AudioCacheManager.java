/*
 * Holds one process-wide media3 SimpleCache in static fields, together with its database provider
 * and the size limit it was built with, all guarded by the class lock. ensureConfigured follows
 * the stored enable switch and size limit: it rebuilds the cache when the limit changes and
 * releases it when caching is off. The other queries go through maintenanceCache, which reuses any
 * existing instance or creates one. Keys combine bvid, page and quality, so findFullyCachedKey can
 * match every quality of one item by prefix. writeCachedTo checks completeness and contiguity
 * under the lock, then copies the span files outside it.
 */
package com.gg.bmusic.storage;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.util.AudioFormatSniffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

/**
 * 音频缓存：用 {@link SimpleCache} 把音轨落盘到应用 cacheDir 下的 {@code audio_cache} 目录。
 *
 * <p>设计要点：
 * <ul>
 *   <li>本类是进程内唯一的 {@link SimpleCache} 实例及其生命周期持有者。</li>
 *   <li>{@link #cacheKey(BiliMedia, long)} 用 {@code bili:bvid#page:q画质} 作确定性 key。</li>
 *   <li>LRU 淘汰按字节上限兜底，满了自动丢最久未用。{@link StandaloneDatabaseProvider} 用于
 *       持久化缓存元数据。</li>
 * </ul>
 */
public final class AudioCacheManager {

    /**
     * Every key starts with this prefix; findFullyCachedKey builds the same prefix to match keys.
     */
    private static final String KEY_PREFIX = "bili";
    private static final String DIR_NAME = "audio_cache";

    private static SimpleCache cache;
    /**
     * -1 means no cache is built; any other value is the byte limit the current evictor was
     * created with.
     */
    private static long configuredMaxBytes = -1L;
    /** 缓存专用的 DB 供应器，与缓存一同创建和释放。 */
    private static StandaloneDatabaseProvider databaseProvider;

    private AudioCacheManager() {}

    /**
     * 管理类查询所用缓存：已有实例直接复用，否则按当前上限创建。
     */
    private static Cache maintenanceCache(Context context) {
        if (context == null) {
            return null;
        }
        // An existing cache is reused even if its limit differs from the stored one; only a
        // missing cache is created, with the current limit. Callers hold the class lock that the
        // Locked helpers need.
        return obtainLocked(context.getApplicationContext(), StateStore.getAudioCacheMaxBytes());
    }

    /**
     * 按持久化开关获取全局缓存；上限变化时重建。关闭时释放并返回 null。
     */
    public static synchronized Cache ensureConfigured(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        // When caching is turned off, the instance and its database provider are closed and null
        // is returned.
        if (!StateStore.isAudioCacheEnabled()) {
            releaseLocked();
            return null;
        }
        long maxBytes = StateStore.getAudioCacheMaxBytes();
        // If the limit is unchanged, the existing instance is returned untouched.
        if (cache != null && configuredMaxBytes == maxBytes) {
            return cache;
        }
        // A new limit needs a new evictor, so the old cache is released first; SimpleCache allows
        // only one instance per directory.
        releaseLocked();
        return createLocked(app, maxBytes);
    }

    /** 释放缓存。 */
    public static synchronized void release() {
        releaseLocked();
    }

    /** 已缓存字节数（用于设置页展示）。缓存不可用返回 0。 */
    public static synchronized long usedBytes(Context context) {
        Cache current = maintenanceCache(context);
        // getCacheSpace reports the bytes held across all keys.
        return current == null ? 0L : current.getCacheSpace();
    }

    /** 已缓存的媒体项数（key 数，用于设置页展示）。缓存不可用返回 0。 */
    public static synchronized int cachedCount(Context context) {
        Cache current = maintenanceCache(context);
        if (current == null) return 0;
        try {
            // Each quality of a media item has its own key, so one song cached at two qualities
            // counts as 2.
            Set<String> keys = current.getKeys();
            return keys == null ? 0 : keys.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 清空缓存；返回 -1=不可用，>=0 为删除失败的 key 数。 */
    public static synchronized int clear(Context context) {
        Cache current = maintenanceCache(context);
        if (current == null) return -1;
        int failed = 0;
        try {
            Set<String> keys = current.getKeys();
            if (keys == null) return 0;
            // Takes a snapshot array, so the loop does not depend on the key set while resources
            // are removed.
            String[] snapshot = keys.toArray(new String[0]);
            for (String key : snapshot) {
                try {
                    current.removeResource(key);
                } catch (IllegalStateException e) {
                    // A key that cannot be removed is counted and skipped so clearing goes on; two
                    // stuck keys return 2.
                    failed++;
                }
            }
        } catch (Exception e) {
            // Any other failure reports the cache as unavailable.
            return -1;
        }
        return failed;
    }

    /**
     * 媒体稳定 key：{@code bili:bvid#page:q画质}。本地媒体或无 bvid 时返回空串。
     */
    public static String cacheKey(BiliMedia media, long quality) {
        // Example: bvid BV1, page 2 and quality 80 give bili:BV1#2:q80.
        if (media == null || media.isLocal()) {
            return "";
        }
        String bvid = media.bvid == null ? "" : media.bvid;
        // Without a bvid there is no stable key, so an empty string is returned.
        if (bvid.isEmpty()) {
            return "";
        }
        // 画质纳入 key，不同画质各自缓存。
        return KEY_PREFIX + ":" + bvid + "#" + media.page + ":q" + quality;
    }

    /** 按首个缓存分片的文件头嗅探扩展名；无法判断时返回空串。 */
    public static synchronized String cachedExtension(Context context, String key) {
        if (key == null || key.isEmpty()) return "";
        Cache current = maintenanceCache(context);
        if (current == null) return "";
        try {
            // Spans are sorted by position, so first() holds the lowest cached offset.
            NavigableSet<CacheSpan> spans = current.getCachedSpans(key);
            if (spans == null || spans.isEmpty()) return "";
            CacheSpan first = spans.first();
            if (first.file == null || !first.file.exists()) return "";
            // The sniffer receives up to 12 header bytes; fewer than 4 bytes read gives no answer.
            byte[] head = new byte[12];
            int read;
            InputStream in = new FileInputStream(first.file);
            try {
                // A single read may return fewer than 12 bytes, so the actual count is passed to
                // the sniffer.
                read = in.read(head);
            } finally {
                in.close();
            }
            if (read < 4) return "";
            return AudioFormatSniffer.extensionOf(head, read);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** B 站媒体完整缓存命中：返回缓存字节最多的完整 key（任一画质），未命中返回空串。 */
    public static synchronized String findFullyCachedKey(Context context, BiliMedia media) {
        if (media == null || media.isLocal()) return "";
        String bvid = media.bvid == null ? "" : media.bvid;
        if (bvid.isEmpty()) return "";
        Cache current = maintenanceCache(context);
        if (current == null) return "";
        String key = "";
        long bestCachedBytes = -1L;
        // The prefix ends in ':q', so it matches every quality of this bvid and page while keeping
        // page 2 from matching page 20.
        String prefix = KEY_PREFIX + ":" + bvid + "#" + media.page + ":q";
        try {
            for (String candidate : current.getKeys()) {
                if (candidate != null
                        && candidate.startsWith(prefix)
                        && isFullyCached(current, candidate)) {
                    long cachedBytes = cachedBytes(current, candidate);
                    // Among complete candidates, the one with the most cached bytes wins; ties
                    // keep the first one seen.
                    if (cachedBytes > bestCachedBytes) {
                        key = candidate;
                        bestCachedBytes = cachedBytes;
                    }
                }
            }
        } catch (Exception ignored) {
            // An error during the scan discards any key already found.
            return "";
        }
        return key;
    }

    /**
     * 将同一把锁内已证明完整且连续的缓存分片写入输出流，返回写入字节数。
     */
    public static long writeCachedTo(Context context, String key, OutputStream output) throws IOException {
        if (key == null || key.isEmpty()) throw new IOException("缓存键为空");
        if (output == null) throw new IOException("输出流不可用");
        List<CacheSpan> spans;
        // Checks run under the class lock; the copy below runs without it, so long writes do not
        // block other cache calls.
        synchronized (AudioCacheManager.class) {
            Cache current = maintenanceCache(context);
            if (current == null) throw new IOException("缓存未启用");
            // The content length comes from cache metadata; zero or negative means it was never
            // recorded.
            long totalLength = ContentMetadata.getContentLength(current.getContentMetadata(key));
            if (totalLength <= 0L) throw new IOException("缓存总长度未知");
            if (!isFullyCached(current, key)) throw new IOException("缓存不完整");
            NavigableSet<CacheSpan> cachedSpans = current.getCachedSpans(key);
            if (cachedSpans == null || cachedSpans.isEmpty()) throw new IOException("缓存分片为空");

            spans = new ArrayList<>(cachedSpans.size());
            long coveredBytes = 0L;
            for (CacheSpan span : cachedSpans) {
                if (!span.isCached || span.file == null) throw new IOException("缓存分片不可读");
                // Spans must cover the content from 0 with no gaps: spans at 0 (length 100) and
                // 100 (length 50) cover 150, while a second span at 120 throws.
                if (span.position != coveredBytes) throw new IOException("缓存分片不连续");
                coveredBytes += span.length;
                spans.add(span);
            }
            // The spans together must add up to exactly the recorded length.
            if (coveredBytes != totalLength) throw new IOException("缓存长度与总长度不一致");
        }

        long copiedBytes = 0L;
        byte[] buffer = new byte[16 * 1024];
        // Span files are copied whole in position order, and the returned count is the number of
        // bytes read from them.
        for (CacheSpan span : spans) {
            InputStream input = null;
            try {
                input = new FileInputStream(span.file);
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copiedBytes += read;
                }
            } finally {
                if (input != null) {
                    // Close errors are ignored, so bytes already written do not cause the copy to
                    // fail.
                    try { input.close(); } catch (IOException ignored) {}
                }
            }
        }
        // The stream is flushed but not closed; the caller keeps ownership of it.
        output.flush();
        return copiedBytes;
    }

    /**
     * Requires the class lock; maxBytes is used only when no instance exists yet.
     */
    private static Cache obtainLocked(Context app, long maxBytes) {
        if (cache != null) {
            return cache;
        }
        return createLocked(app, maxBytes);
    }

    /**
     * Requires the class lock; callers release any previous instance first, since the directory
     * holds only one SimpleCache.
     */
    private static SimpleCache createLocked(Context app, long maxBytes) {
        try {
            File dir = new File(app.getCacheDir(), DIR_NAME);
            // If the directory cannot be created, null is returned and the static state is left as
            // it was.
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            // A provider kept from earlier is reused rather than opened again.
            if (databaseProvider == null) {
                databaseProvider = new StandaloneDatabaseProvider(app);
            }
            // The LRU evictor drops the least recently used content once the total passes
            // maxBytes.
            cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(maxBytes), databaseProvider);
            configuredMaxBytes = maxBytes;
            return cache;
        } catch (Exception ignored) {
            // On failure the state is reset, so the next call tries to create the cache again.
            cache = null;
            configuredMaxBytes = -1L;
            return null;
        }
    }

    /** 缓存已知内容长度且 [0,全长) 完全连续覆盖 → 完整。 */
    private static boolean isFullyCached(Cache current, String key) {
        // Complete means the metadata has a positive length and every byte in [0, length) is
        // cached; an unknown length counts as incomplete.
        if (current == null || key == null || key.isEmpty()) return false;
        try {
            long length = ContentMetadata.getContentLength(current.getContentMetadata(key));
            if (length <= 0L) return false;
            return current.isCached(key, 0L, length);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the bytes cached within [0, length), or 0 when the length is unknown or an error
     * occurs; it is used only to rank complete candidates.
     */
    private static long cachedBytes(Cache current, String key) {
        if (current == null || key == null || key.isEmpty()) return 0L;
        try {
            long length = ContentMetadata.getContentLength(current.getContentMetadata(key));
            if (length <= 0L) return 0L;
            return current.getCachedBytes(key, 0L, length);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Requires the class lock. Errors are swallowed and the fields cleared anyway, so a later
     * create starts fresh; the provider is closed after the cache that uses it.
     */
    private static void releaseLocked() {
        if (cache != null) {
            try {
                cache.release();
            } catch (Exception ignored) {
            }
            cache = null;
        }
        configuredMaxBytes = -1L;
        if (databaseProvider != null) {
            try {
                databaseProvider.close();
            } catch (Exception ignored) {
            }
            databaseProvider = null;
        }
    }
}
