/*
 * Persists a song library of SongEntry items as one JSON array in SharedPreferences, mirrored in
 * an immutable in-memory list. init binds the prefs, drops the cache and, until the library is
 * marked seeded, loads a bundled raw text file and passes it through save. save merges incoming
 * entries into the current list by a normalized name|artist key, so existing entries win on a
 * clash and names too short after normalizing are skipped. Above the cap, entries whose key is in
 * the seed set go first, followed by the newest others. Writes are serialized on WRITE_LOCK, while
 * readers take the volatile cache without locking. The seed key set is filled as a side effect of
 * loadSeed.
 */
package com.gg.bmusic.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.gg.bmusic.R;
import com.gg.bmusic.model.SongEntry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌库持久化——在 SharedPreferences 中保存 (name, artist) 元数据列表。
 *
 * <p>首次启动时灌入内置种子（{@code R.raw.song_seed}），之后 {@link #save} 把新条目合并进现有库；
 * 超过 {@link #MAX_ENTRIES} 时优先保留种子条目。
 */
public final class SongLibraryStore {

    private static final String PREFS = "bmusic_songlib";
    private static final String KEY_ENTRIES = "entries";   // 条目 JSON 数组
    private static final String KEY_UPDATED = "updated";
    private static final String KEY_SOURCE = "source";
    /** 是否已写入过种子。 */
    private static final String KEY_SEEDED = "seeded";

    /**
     * Cap on merged entries enforced by save; resetToSeed writes the seed list without applying
     * it.
     */
    private static final int MAX_ENTRIES = 30000;

    /** 归一化：去掉汉字、小写字母与数字以外的字符。 */
    private static final Pattern NORM_PATTERN = Pattern.compile("[^\\p{IsHan}a-z0-9]");

    private static SharedPreferences prefs;
    /** 内存缓存，首次 getEntries 时从 SharedPreferences 惰性加载。 */
    private static volatile List<SongEntry> cache;

    /** 种子列表的 (name|artist) key 集合，用于 size 截断时保护种子。 */
    private static volatile Set<String> seedKeys;

    /** 写操作串行锁。 */
    private static final Object WRITE_LOCK = new Object();

    /** Context for resource load (seed txt). */
    private static Context appContext;

    private SongLibraryStore() {}

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Cleared so the next getEntries reads again from this prefs instance.
        cache = null;
        ensureSeeded();
    }

    // ===== 读 =====

    private static void ensureSeeded() {
        // Any successful save sets the seeded flag. If the seed file yields nothing, the flag
        // stays unset and every init tries again.
        if (prefs == null || prefs.getBoolean(KEY_SEEDED, false)) return;
        List<SongEntry> seed = loadSeed(appContext);
        if (!seed.isEmpty()) {
            // An update time of 0 marks the seed write, which matches resetToSeed.
            save(seed, "内置种子库", 0);
        }
    }

    /** 全量歌单（不可变）。首次调用从 SharedPreferences 惰性加载。 */
    public static List<SongEntry> getEntries() {
        // The volatile field is read once so the null check and the return use the same list.
        List<SongEntry> local = cache;
        if (local != null) return local;
        if (prefs == null) return Collections.emptyList();
        String json = prefs.getString(KEY_ENTRIES, "");
        // An empty store is not cached, so each call reads prefs again until something is saved.
        if (json.isEmpty()) return Collections.emptyList();
        List<SongEntry> loaded = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) loaded.add(SongEntry.fromJson(o));
            }
        } catch (Exception ignored) {}
        // Two threads may both parse on first access. Each stores an equal list, and the last
        // assignment stays.
        return cache = Collections.unmodifiableList(loaded);
    }

    public static int size() {
        List<SongEntry> local = cache;
        return local != null ? local.size() : getEntries().size();
    }

    /** 最近一次写入时间戳。 */
    public static long updatedAt() {
        return prefs == null ? 0 : prefs.getLong(KEY_UPDATED, 0);
    }

    /** 最近一次写入来源。 */
    public static String source() {
        return prefs == null ? "" : prefs.getString(KEY_SOURCE, "");
    }

    // ===== 写 =====

    /**
     * 合并保存：保留已有条目，追加新条目（归一化歌名少于 2 个字符的跳过）。
     * 超过 MAX_ENTRIES 时优先保留种子条目，其余保留末尾部分。
     */
    public static void save(List<SongEntry> entries, String source, long updatedAt) {
        if (prefs == null) return;
        synchronized (WRITE_LOCK) {
            try {
                List<SongEntry> merged = new ArrayList<>();
                LinkedHashMap<String, SongEntry> map = new LinkedHashMap<>();
                // Existing entries go in first, so they keep their order and win any key clash
                // against incoming entries through putIfAbsent.
                for (SongEntry current : getEntries()) {
                    map.put(keyOf(current), current);
                }
                if (entries != null) {
                    for (SongEntry e : entries) {
                        if (e == null) continue;
                        // For example, a name of "A!" normalizes to "a", which is one character,
                        // so the entry is skipped.
                        if (norm(e.name).length() < 2) continue;
                        map.putIfAbsent(keyOf(e), e);
                    }
                }
                merged.addAll(map.values());
                // 容量上限：超出时优先保护种子曲目，其余按末尾截断。
                if (merged.size() > MAX_ENTRIES) {
                    Set<String> sk = seedKeys();
                    List<SongEntry> seedFirst = new ArrayList<>();
                    List<SongEntry> rest = new ArrayList<>();
                    for (SongEntry e : merged) {
                        if (sk.contains(keyOf(e))) seedFirst.add(e);
                        else rest.add(e);
                    }
                    int budget = MAX_ENTRIES - seedFirst.size();
                    // If seed entries alone reach the cap, the budget is 0 or less and no others
                    // are kept.
                    if (budget > 0) {
                        seedFirst.addAll(rest.subList(Math.max(0, rest.size() - budget), rest.size()));
                    }
                    // The sublist is copied so the stored list does not stay a view of seedFirst.
                    merged = new ArrayList<>(seedFirst.subList(0, Math.min(MAX_ENTRIES, seedFirst.size())));
                }
                // Every save marks the library as seeded, so once any save has run, init never
                // loads the seed again.
                prefs.edit()
                        .putString(KEY_ENTRIES, toJson(merged).toString())
                        .putLong(KEY_UPDATED, updatedAt)
                        .putString(KEY_SOURCE, source)
                        .putBoolean(KEY_SEEDED, true)
                        .apply();
                // The cache is replaced only after the edit is applied. If an exception is thrown
                // earlier, both the stored data and the cache stay as they were.
                cache = Collections.unmodifiableList(merged);
            } catch (Exception ignored) {}
        }
    }

    /** 重置为内置种子库。 */
    public static void resetToSeed() {
        if (prefs == null) return;
        synchronized (WRITE_LOCK) {
            // Replaces the whole library instead of merging. The seed list is already filtered and
            // de-duplicated by loadSeed.
            List<SongEntry> fresh = loadSeed(appContext);
            prefs.edit()
                    .putString(KEY_ENTRIES, toJson(fresh).toString())
                    .putLong(KEY_UPDATED, 0)
                    .putString(KEY_SOURCE, "内置种子库")
                    .putBoolean(KEY_SEEDED, true)
                    .apply();
            cache = Collections.unmodifiableList(fresh);
        }
    }

    /** 导出当前库（带歌名 / 歌手 JSON 记录的 JSONArray）。备份用。 */
    public static JSONArray exportJson() {
        return toJson(getEntries());
    }

    /**
     * 从备份 JSONArray 导入，合并进现有库。
     * 实际写入复用 {@link #save(List, String, long)}。
     */
    public static void importJson(JSONArray arr) {
        if (arr == null) return;
        List<SongEntry> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Items that are not objects are skipped; save then applies the same filtering and
            // merging as any other write.
            if (o != null) out.add(SongEntry.fromJson(o));
        }
        save(out, "备份导入", System.currentTimeMillis());
    }

    /** 种子条目的 key 集合，首次调用时计算。 */
    private static Set<String> seedKeys() {
        // An empty seed set is never cached, so while the seed file yields nothing, each call
        // reads the resource again.
        Set<String> s = seedKeys;
        if (s != null) return s;
        Set<String> out = new HashSet<>();
        if (appContext != null) {
            for (SongEntry e : loadSeed(appContext)) out.add(keyOf(e));
        }
        if (!out.isEmpty()) seedKeys = out;
        return out;
    }

    // ===== 内置种子加载 =====

    /** 读取内置种子：每行 "歌名|歌手"，# 开头为注释；按归一化 key 去重。 */
    private static List<SongEntry> loadSeed(Context ctx) {
        List<SongEntry> out = new ArrayList<>();
        LinkedHashMap<String, SongEntry> map = new LinkedHashMap<>();
        try {
            InputStream in = ctx.getResources().openRawResource(R.raw.song_seed);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int pipe = line.indexOf('|');
                SongEntry e;
                // Splits at the first pipe, so any later pipes stay in the artist. Because the
                // test is pipe > 0, a line starting with "|" becomes a name that includes the
                // pipe, with an empty artist.
                if (pipe > 0) {
                    e = new SongEntry(line.substring(0, pipe).trim(),
                            line.substring(pipe + 1).trim());
                } else {
                    e = new SongEntry(line, "");
                }
                if (norm(e.name).length() < 2) continue;
                // The first line for a key wins, which also keeps lines in file order.
                map.putIfAbsent(keyOf(e), e);
            }
            br.close();
        } catch (Exception ignored) {
        }
        out.addAll(map.values());
        // 顺带缓存种子 key 集合
        Set<String> seedKeys = new HashSet<>();
        for (SongEntry e : out) seedKeys.add(keyOf(e));
        // The class name is needed because the local variable hides the static field.
        if (!seedKeys.isEmpty()) SongLibraryStore.seedKeys = seedKeys;
        return out;
    }

    // ===== JSON =====

    private static JSONArray toJson(List<SongEntry> entries) {
        JSONArray arr = new JSONArray();
        for (SongEntry e : entries) {
            if (e == null) continue;
            // An entry whose toJson throws is left out of the array without notice.
            try { arr.put(e.toJson()); } catch (Exception ignored) {}
        }
        return arr;
    }

    // ===== 工具 =====

    private static String keyOf(SongEntry e) {
        // ("Hello!", "Band A") gives "hello|banda". The normalized parts contain no pipe, so the
        // separator cannot make two different pairs collide.
        return norm(e.name) + "|" + norm(e.artist);
    }

    private static String norm(String s) {
        if (s == null) return "";
        return NORM_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
    }
}
