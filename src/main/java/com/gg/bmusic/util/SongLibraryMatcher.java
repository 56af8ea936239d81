/*
 * Finds the library song whose normalized title best matches a query string. bestMatch normalizes
 * the query and gets a title index from indexFor. It counts how often each indexed title occurs as
 * a 2–20 character substring of the query, then scores candidates by hit count, title length and
 * artist agreement. The index maps each normalized title to its entries and is cached in one
 * volatile snapshot, rebuilt under a lock when a different library list arrives.
 */
package com.gg.bmusic.util;

import com.gg.bmusic.model.SongEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 在本地音乐库（{@link SongEntry}）里按查询文本找出最匹配的歌。
 *
 * <p>核心是子串关键词匹配：把查询文本拆成所有 2~20 字的连续子串，
 * 去索引里查出命中了几条曲名，按命中次数给候选打分，取最高分返回。
 *
 * <p>索引按曲库缓存一份快照，重建时加锁，可在任意线程调用。
 */
public final class SongLibraryMatcher {

    /** 参与索引与歌手比对的最小有效长度。 */
    private static final int MIN_NAME_LEN = 2;
    /** 子串枚举的最大长度。 */
    private static final int MAX_NAME_LEN = 20;

    /** 过滤 {@link #norm} 中需要剥掉的字符：保留汉字、字母、数字，其余全去掉。 */
    private static final Pattern NORM_PATTERN = Pattern.compile("[^\\p{IsHan}a-z0-9]");

    /** 匹配结果。 */
    public static final class Match {
        /** 匹配到的歌曲。 */
        public final SongEntry entry;
        /** 命中分数（越高越可信）。 */
        public final double score;
        /** 命中的子串数量。 */
        public final int hitCount;

        Match(SongEntry entry, double score, int hitCount) {
            this.entry = entry;
            this.score = score;
            this.hitCount = hitCount;
        }
    }

    /** 一份 (library → index) 缓存；通过 copy-on-write 只保留单个快照。 */
    private static volatile IndexSnapshot snapshot;

    /** index 快照的对象锁，保护 slow-path 重建。 */
    private static final Object INDEX_LOCK = new Object();

    /**
     * Pairs a library list with the index built from it, so the fast path can compare list
     * identity.
     */
    private static final class IndexSnapshot {
        final List<SongEntry> library;
        final Map<String, List<SongEntry>> index;

        IndexSnapshot(List<SongEntry> library, Map<String, List<SongEntry>> index) {
            this.library = library;
            this.index = index;
        }
    }

    private SongLibraryMatcher() {
    }

    /**
     * 在 {@code library} 中为 {@code name} 找最匹配的歌曲。
     *
     * @param name    搜索词。
     * @param artist  歌手；可为 null。
     * @param library 本地曲库。
     * @return 命中则返回 {@link Match}，无命中返回 null。
     */
    public static Match bestMatch(String name, String artist, List<SongEntry> library) {
        if (name == null || library == null || library.isEmpty()) {
            return null;
        }
        String q = norm(name);
        if (q.isEmpty()) {
            return null;
        }
        // A null artist normalizes to an empty string, which later turns off the exact-artist
        // bonus.
        String normArtist = norm(artist);
        Map<String, List<SongEntry>> index = indexFor(library);
        if (index.isEmpty()) {
            return null;
        }

        // 枚举所有 2~20 长度的子串去查索引，子串与某首歌的规范化曲名相同就给它记一次命中。
        Map<SongEntry, Integer> hits = new HashMap<>();
        // Only titles whose normalized form is 2 to 20 characters long can be hit; a query of
        // length n costs at most about 19n map lookups.
        int maxLen = Math.min(MAX_NAME_LEN, q.length());
        for (int i = 0; i < q.length(); i++) {
            for (int len = MIN_NAME_LEN; len <= maxLen && i + len <= q.length(); len++) {
                List<SongEntry> matched = index.get(q.substring(i, i + len));
                if (matched == null) {
                    continue;
                }
                for (SongEntry entry : matched) {
                    Integer prev = hits.get(entry);
                    hits.put(entry, prev == null ? 1 : prev + 1);
                }
            }
        }
        if (hits.isEmpty()) {
            return null;
        }

        double bestScore = 0;
        int bestHits = 0;
        SongEntry bestEntry = null;
        for (Map.Entry<SongEntry, Integer> e : hits.entrySet()) {
            SongEntry entry = e.getKey();
            int hitCount = e.getValue();
            // Example: query "lovesong" with library titles "Love Song" and "love" hits each once,
            // scoring 20+8=28 and 20+4=24, so the longer title wins. Query "lovelove" hits "love"
            // twice, scoring 40+4=44.
            double score = hitCount * 20.0 + norm(entry.name).length();
            String entryArtist = norm(entry.artist);
            // Artist bonuses apply only when the entry's normalized artist has at least 2
            // characters: +25 for an exact match with the given artist, and +10 when that artist
            // also appears inside the query.
            if (entryArtist.length() >= MIN_NAME_LEN) {
                if (normArtist.length() >= MIN_NAME_LEN && entryArtist.equals(normArtist)) {
                    score += 25;
                }
                if (q.contains(entryArtist)) {
                    score += 10;
                }
            }
            // The strict comparison keeps the first of equally scored entries in HashMap iteration
            // order.
            if (score > bestScore) {
                bestScore = score;
                bestHits = hitCount;
                bestEntry = entry;
            }
        }
        if (bestEntry == null) {
            return null;
        }
        return new Match(bestEntry, bestScore, bestHits);
    }

    /** 规范化：小写 + 去空格 + 去标点，只保留汉字 / 字母 / 数字。 */
    private static String norm(String s) {
        if (s == null) {
            return "";
        }
        // Lowercasing first with Locale.ROOT lets uppercase Latin letters survive the a-z class.
        // Anything that is not Han, a-z or 0-9, including spaces and punctuation, is removed.
        return NORM_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /** 取当前快照里的索引；library 变了就重建一份新索引，缓存一份避免重复构建。 */
    private static Map<String, List<SongEntry>> indexFor(List<SongEntry> library) {
        // fast-path：快照已是同一列表
        IndexSnapshot snap = snapshot;
        // This is a reference comparison only, so the common case of passing the same list object
        // needs no lock and no rebuild.
        if (snap != null && snap.library == library) {
            return snap.index;
        }
        synchronized (INDEX_LOCK) {
            // double-check
            snap = snapshot;
            // An equal but different list reuses the existing index and becomes the new snapshot's
            // list, so the next call with that list takes the fast path.
            if (snap != null && (snap.library == library || snap.library.equals(library))) {
                snapshot = new IndexSnapshot(library, snap.index); // 更新引用
                return snap.index;
            }
            // 建一份新索引
            Map<String, List<SongEntry>> fresh = new HashMap<>();
            // Null entries and titles under 2 normalized characters are left out; titles with the
            // same normalized form share one bucket.
            for (SongEntry entry : library) {
                if (entry == null) {
                    continue;
                }
                String key = norm(entry.name);
                // 名字太短索引就没意义，跳过
                if (key.length() < MIN_NAME_LEN) {
                    continue;
                }
                List<SongEntry> bucket = fresh.get(key);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    fresh.put(key, bucket);
                }
                bucket.add(entry);
            }
            // The volatile write publishes the finished map and replaces the previous snapshot, so
            // only one library is cached at a time.
            snapshot = new IndexSnapshot(library, fresh);
            return fresh;
        }
    }
}
