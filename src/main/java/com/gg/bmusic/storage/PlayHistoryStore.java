/*
 * Keeps a list of play records in memory and persists it as one JSON array string in
 * SharedPreferences. record builds an immutable Record, appends it to the lazily loaded in-memory
 * list, prunes by age and count, and rewrites the whole array. load returns a copy and clear
 * empties both the list and the stored string. Every use of the shared list is guarded by LOCK,
 * and init must have run, or each method returns empty or does nothing. Fields are stored under
 * the short JSON names that saveLocked writes and loadLocked reads back.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲播放历史持久化存储。
 *
 * <p>记录以 JSON 数组保存在 SharedPreferences 中；每次写入时，超过 {@link #KEEP_DAYS} 天
 * 或超出 {@link #MAX_RECORDS} 条的旧记录由 {@link #prune} 裁掉。
 *
 * <p>单条记录字段：
 * <ul>
 *   <li>{@code startedAt}：开始播放的毫秒时间戳</li>
 *   <li>{@code key} / {@code title} / {@code upper}：歌曲标识与展示信息，null 存为空串</li>
 *   <li>{@code durationMs}：总时长</li>
 *   <li>{@code listenedMs}：本次累计收听时长</li>
 *   <li>{@code maxPositionMs}：本次到达过的最大播放位置</li>
 * </ul>
 *
 * <p>完整度判定（{@link Record#completion}）：
 * <pre>
 *   durationMs ≤ 0  → listenedMs &gt; 0 ? 1 : 0
 *   否则            → maxPositionMs / durationMs，截断到 [0, 1]
 * </pre>
 */
public final class PlayHistoryStore {

    private static final String PREFS = "bmusic_play_history";
    private static final String KEY_RECORDS = "records";
    /** 历史条目保留天数 */
    public static final int KEEP_DAYS = 180;
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /** 防 JSON 文件无限膨胀：超出条数从最早一条挤掉 */
    public static final int MAX_RECORDS = 1000;
    /** completion ≥ 该值视为听完一首歌。 */
    public static final float COMPLETE_RATIO = 0.95f;

    /** 一条播放记录（只读 POJO）。 */
    public static final class Record {
        public final long startedAt;
        public final String key;
        public final String title;
        public final String upper;
        /** 总时长，毫秒；未知时可能为 0 */
        public final long durationMs;
        /** 本次累计收听时长，毫秒 */
        public final long listenedMs;
        /** 本次到达过的最大播放位置，毫秒 */
        public final long maxPositionMs;

        Record(long startedAt, String key, String title,
               String upper, long durationMs, long listenedMs,
               long maxPositionMs) {
            this.startedAt = startedAt;
            this.key = key;
            this.title = title;
            this.upper = upper;
            this.durationMs = durationMs;
            this.listenedMs = listenedMs;
            this.maxPositionMs = maxPositionMs;
        }

        /**
         * 完整度比率 [0, 1]。
         * <pre>
         *   durationMs ≤ 0  → listenedMs &gt; 0 ? 1 : 0
         *   否则            → maxPositionMs / durationMs
         * </pre>
         */
        public float completion() {
            // When the duration is unknown, any listening counts as complete: durationMs 0 with
            // listenedMs 500 gives 1.
            if (durationMs <= 0L) return listenedMs > 0L ? 1f : 0f;
            // Float division is needed because long division would truncate to 0 or 1. For
            // example, 177000 / 180000 is about 0.983, which is at least COMPLETE_RATIO, so
            // completed() is true.
            float t = durationMs;
            float frac = maxPositionMs / t;
            // Clamps to [0, 1]: a negative position gives 0, and a position past the duration
            // gives 1.
            if (frac < 0f) return 0f;
            if (frac > 1f) return 1f;
            return frac;
        }

        /** completion ≥ {@link #COMPLETE_RATIO} 即视为"听完"。 */
        public boolean completed() {
            return completion() >= COMPLETE_RATIO;
        }
    }

    /**
     * Assigned once by init; later init calls keep the first instance.
     */
    private static SharedPreferences prefs;
    /** JSON 读改写原子性：所有读改写操作必须串行。 */
    private static final Object LOCK = new Object();
    /** 内存镜像，首次访问时从 prefs 惰性加载。 */
    private static List<Record> cache;

    private PlayHistoryStore() {}

    public static void init(Context ctx) {
        if (prefs == null && ctx != null)
            prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ===== 写入 =====

    /** 记录一次播放事件，并裁剪过期 / 超量记录后写盘。 */
    public static void record(String key, String title, String upper,
                              long durationMs, long listenedMs, long maxPositionMs, long startedAtMs) {
        if (prefs == null) return;
        // Null strings are stored as empty strings, so reads and JSON output see no nulls in these
        // fields.
        Record r = new Record(startedAtMs, key == null ? "" : key,
                title == null ? "" : title,
                upper == null ? "" : upper,
                durationMs, listenedMs, maxPositionMs);
        synchronized (LOCK) {
            // Loads stored history on first use, so a record written before any load is added to
            // the saved records and does not replace them.
            List<Record> list = ensureCacheLocked();
            list.add(r);
            // The cutoff uses the current time, not startedAtMs, so a record that started more
            // than KEEP_DAYS ago is dropped on the same call.
            prune(list, System.currentTimeMillis());
            saveLocked(list);
        }
    }

    // ===== 读取 =====

    /** 读取全部播放记录的副本。 */
    public static List<Record> load() {
        if (prefs == null) return new ArrayList<>();
        synchronized (LOCK) {
            // Returns a copy, so callers can iterate it outside the lock while later records
            // change the cache. Record fields are final.
            return new ArrayList<>(ensureCacheLocked());
        }
    }

    public static void clear() {
        if (prefs == null) return;
        synchronized (LOCK) {
            // Uses an empty list instead of null, so ensureCacheLocked does not load from prefs
            // again.
            cache = new ArrayList<>();
            prefs.edit().remove(KEY_RECORDS).apply();
        }
    }

    /** 历史总条数（用于数据管理页 / 调试）。 */
    public static int count() { return load().size(); }

    // ===== 内部 =====

    private static List<Record> ensureCacheLocked() {
        // Callers must hold LOCK, because this assigns the shared cache.
        if (cache == null) cache = loadLocked();
        return cache;
    }

    private static List<Record> loadLocked() {
        List<Record> list = new ArrayList<>();
        String raw = prefs.getString(KEY_RECORDS, "");
        if (raw == null || raw.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    // A missing field reads as 0 or an empty string. Array items that are not
                    // objects are skipped.
                    list.add(new Record(o.optLong("t"), o.optString("k", ""), o.optString("n", ""),
                            o.optString("u", ""), o.optLong("d"), o.optLong("l"), o.optLong("p")));
                }
            }
        } catch (Exception ignored) {
            // Any parse error drops every record read so far, and the next record call overwrites
            // the stored string with the new list.
            list = new ArrayList<>();
        }
        return list;
    }

    private static void saveLocked(List<Record> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Record r : list) {
                JSONObject o = new JSONObject();
                o.put("t", r.startedAt);
                o.put("k", r.key);
                o.put("n", r.title);
                o.put("u", r.upper);
                o.put("d", r.durationMs);
                o.put("l", r.listenedMs);
                o.put("p", r.maxPositionMs);
                arr.put(o);
            }
            // If serialization throws, nothing is written and prefs keeps the previous array,
            // while the cache already holds the new list.
            prefs.edit().putString(KEY_RECORDS, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static void prune(List<Record> list, long now) {
        // KEEP_DAYS is promoted to long by DAY_MS, so the product (about 15.5 billion ms for 180
        // days) does not overflow int.
        long cutoff = now - KEEP_DAYS * DAY_MS;
        Iterator<Record> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().startedAt < cutoff) it.remove();
        }
        // 防 JSON 文件无限膨胀：超过 MAX_RECORDS 条从最早的挤出去（startedAt 升序头部）
        int excess = list.size() - MAX_RECORDS;
        for (int i = 0; i < excess; i++) list.remove(0);
    }
}
