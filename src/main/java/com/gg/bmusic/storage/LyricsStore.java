/*
 * Caches lyrics in their own private SharedPreferences file, one JSON string per song key, plus a
 * JSON array of song keys under a separate index key that records the order keys were first added.
 * init must run first; before that, get returns null, has returns false and put does nothing. get
 * rebuilds a Lyrics through Lyrics.fromJson and treats any parse error as a miss. put stores the
 * entry, appends the key to the index if it is new, and while the index is over the cap removes
 * the oldest key from both the index and storage.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.gg.bmusic.model.Lyrics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌词持久化缓存。
 *
 * <p>存储形态：key 为 {@link #KEY_PREFIX} + songKey，value 为 {@link Lyrics#toJson()} 的
 * JSON 字符串。另保留一个单独的索引 key（{@link #KEY_INDEX}）用来记录插入顺序，
 * 超过 {@link #MAX_ENTRIES} 时淘汰最旧条目。
 */
public final class LyricsStore {

    private static final String PREFS = "bmusic_lyrics";
    private static final String KEY_INDEX = "index";
    private static final String KEY_PREFIX = "l_";

    /** 最大缓存条数，超出时按插入顺序淘汰最旧的。 */
    private static final int MAX_ENTRIES = 300;

    /**
     * Set only by init; every method checks it for null before touching storage.
     */
    private static SharedPreferences prefs;

    private LyricsStore() {}

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 读取缓存歌词；未命中（含反序列化失败）返回 null。 */
    public static Lyrics get(String songKey) {
        if (prefs == null || songKey == null || songKey.isEmpty()) return null;
        // The empty default makes an absent key and an empty stored value both count as a miss.
        String raw = prefs.getString(KEY_PREFIX + songKey, "");
        if (raw.isEmpty()) return null;
        try {
            return Lyrics.fromJson(new JSONObject(raw));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 检查是否已缓存（用于跳过重复请求）。 */
    public static boolean has(String songKey) {
        if (prefs == null || songKey == null || songKey.isEmpty()) return false;
        // Only checks that the key is present, so a value that fails to decode still counts as
        // cached here even though get returns null for it.
        return prefs.contains(KEY_PREFIX + songKey);
    }

    /** 写入歌词，并更新插入顺序索引、淘汰超出上限的最旧条目。 */
    public static void put(String songKey, Lyrics lyrics) {
        if (prefs == null || songKey == null || songKey.isEmpty() || lyrics == null) return;
        String json;
        try {
            json = lyrics.toJson().toString();
        } catch (Exception ignored) {
            return;
        }
        // The entry is saved before the index work, and the index block below swallows its own
        // exceptions, so an index failure does not undo this write.
        prefs.edit().putString(KEY_PREFIX + songKey, json).apply();
        // 更新索引并淘汰最旧条目
        try {
            JSONArray idx = new JSONArray(prefs.getString(KEY_INDEX, "[]"));
            boolean exist = false;
            for (int i = 0; i < idx.length(); i++) {
                // A key that is already indexed keeps its old position, so overwriting an entry
                // does not make it newer for eviction.
                if (songKey.equals(idx.optString(i))) { exist = true; break; }
            }
            if (!exist) idx.put(songKey);
            // Usually runs once: with 300 keys indexed, adding a new one gives 301, so index 0 is
            // evicted and 300 remain.
            while (idx.length() > MAX_ENTRIES) {
                String oldest = idx.optString(0);
                prefs.edit().remove(KEY_PREFIX + oldest).apply();
                // rebuild without first element
                JSONArray next = new JSONArray();
                // Copies elements 1 to n-1 into a fresh array, which drops the head that was just
                // evicted from storage.
                for (int i = 1; i < idx.length(); i++) next.put(idx.optString(i));
                idx = next;
            }
            // The index is written back only after all evictions, so it matches the entries left
            // in storage.
            prefs.edit().putString(KEY_INDEX, idx.toString()).apply();
        } catch (Exception ignored) {}
    }
}
