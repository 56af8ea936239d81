/*
 * Caches song-title candidates in their own SharedPreferences file, storing one JSON object per
 * song key under a key string the caller supplies. keyOf can build such a key with a rule-version
 * suffix. put serializes an Entry, and get parses it back but returns null for entries that
 * isStale rejects, so callers treat them as misses. count and clear act on every key in the file.
 * LOCK wraps each single prefs access, while the JSON parsing in get runs outside it.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌曲名候选缓存（拍平版）。
 *
 * <p>存储形态：key 可由 {@link #keyOf} 构成 {@code songKey + "#" + ruleVersion}，
 * value 为 JSON 对象，含 primary/candidates/source/musicId/ruleVersion 字段。
 *
 * <p>读路径 {@link #isStale} 判定过期：source 为 bgm 的条目永不过期；
 * 其余条目 ruleVersion 低于 {@link #TITLE_RULE_VERSION}（缺字段按 0）即过期。
 * 判定过期即丢弃，调用方按 miss 处理。
 */
public final class SongNameStore {

    private static final String PREFS = "bmusic_songname";

    private static SharedPreferences prefs;
    /** 复合读-改-写（get→put）的原子性保护。 */
    private static final Object LOCK = new Object();

    /** 来源：bgm。 */
    public static final String SOURCE_BGM = "bgm";

    /** 标题解析规则版本；低于此版本的非 bgm 缓存视为过期。 */
    public static final int TITLE_RULE_VERSION = 2;
    /** 来源：标题。 */
    public static final String SOURCE_TITLE = "title";

    /**
     * Null strings become empty strings, and a null candidates list becomes an empty one. A
     * non-null list is kept as given, not copied.
     */
    public static final class Entry {
        public final String primary;
        public final List<String> candidates;
        public final String source;
        public final String musicId;
        public final int ruleVersion;

        public Entry(String primary, List<String> candidates,
                     String source, String musicId) {
            // Defaults to the current rule version, so new entries written through this
            // constructor are never stale.
            this(primary, candidates, source, musicId, TITLE_RULE_VERSION);
        }

        public Entry(String primary, List<String> candidates,
                     String source, String musicId, int ruleVersion) {
            this.primary = primary == null ? "" : primary;
            this.candidates = candidates == null ? new ArrayList<>() : candidates;
            this.source = source == null ? "" : source;
            this.musicId = musicId == null ? "" : musicId;
            this.ruleVersion = ruleVersion;
        }

        /**
         * Ignores source and musicId, so an entry with only those fields set still counts as
         * empty.
         */
        public boolean isEmpty() {
            return primary.isEmpty() && candidates.isEmpty();
        }
    }

    private SongNameStore() {}

    public static void init(Context ctx) {
        if (prefs == null && ctx != null) {
            prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    /**
     * 读取候选歌名缓存。命中条目返回；未命中（含反序列化失败）或判定
     * 过期（{@link #isStale}）返回 null。
     */
    public static Entry get(String songKey) {
        if (prefs == null || songKey == null || songKey.isEmpty()) return null;
        String raw;
        synchronized (LOCK) {
            raw = prefs.getString(songKey, null);
        }
        // Guards against an absent key (null default) and an empty stored value.
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            JSONArray arr = o.optJSONArray("candidates");
            List<String> candidates = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String c = arr.optString(i, "");
                    // Empty candidate strings are dropped on read, so a saved list can come back
                    // shorter.
                    if (!c.isEmpty()) candidates.add(c);
                }
            }
            String source = o.optString("source", "");
            // Entries saved without ruleVersion read as 0, so they are stale unless their source
            // is bgm.
            int ruleVersion = o.optInt("ruleVersion", 0);
            if (isStale(source, ruleVersion)) return null; // 调用方按 miss 处理
            return new Entry(o.optString("primary", ""),
                    candidates,
                    source,
                    o.optString("musicId", ""),
                    ruleVersion);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 判定该缓存条目是否过期：bgm 条目不过期；其余条目 ruleVersion 低于
     * {@link #TITLE_RULE_VERSION} 即过期。
     */
    static boolean isStale(String source, int ruleVersion) {
        // Examples: ("title", 1) is stale, ("bgm", 0) is kept, and ("title", 2) is kept.
        if (ruleVersion >= TITLE_RULE_VERSION) return false;
        if (SOURCE_BGM.equals(source)) return false; // bgm 条目不过期
        return true; // 版本过低的非 bgm 条目
    }

    /** 用歌身份 + 规则版本建本地 key；null 或空时返空串。 */
    public static String keyOf(String baseKey, int ruleVersion) {
        if (baseKey == null || baseKey.isEmpty()) return "";
        // For example, ("abc", 2) gives "abc#2".
        return baseKey + "#" + ruleVersion;
    }

    /** 写入候选歌名缓存。 */
    public static void put(String songKey, Entry entry) {
        if (prefs == null || songKey == null || songKey.isEmpty()) return;
        if (entry == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("primary", entry.primary);
            JSONArray arr = new JSONArray();
            for (String c : entry.candidates) arr.put(c);
            o.put("candidates", arr);
            o.put("source", entry.source);
            o.put("musicId", entry.musicId);
            o.put("ruleVersion", entry.ruleVersion);
            // Only the write is locked. The JSON is built before taking the lock.
            synchronized (LOCK) {
                prefs.edit().putString(songKey, o.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    /** 返回缓存条目数量。 */
    public static int count() {
        if (prefs == null) return 0;
        synchronized (LOCK) {
            // Counts every key in this prefs file, whatever it holds.
            return prefs.getAll().size();
        }
    }

    /** 清空全部缓存条目。 */
    public static void clear() {
        if (prefs == null) return;
        synchronized (LOCK) {
            prefs.edit().clear().apply();
        }
    }
}
