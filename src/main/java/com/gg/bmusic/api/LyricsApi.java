/*
 * Finds timed lyrics for a media item by turning it into search keywords, querying three online
 * lyrics providers, and fetching and parsing the best match. Keywords come from the SongNameStore
 * cache, from the BGM title returned by BiliApi.bgmInfo, or from parsing the media title, and are
 * cached under a key built from the bvid or file path plus page. load tries every provider for one
 * keyword before moving to the next keyword, and stops at the first candidate that scores high
 * enough and yields non-empty parsed lyrics. HTTP goes through BiliApi's shared OkHttpClient, and
 * each callback is posted to the main looper, so response parsing also runs on the UI thread.
 * search and the public fetchLyric expose the same two steps separately, for picking a song by
 * hand.
 */
package com.gg.bmusic.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.Lyrics;
import com.gg.bmusic.model.LyricsLine;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.SongNameStore;
import com.gg.bmusic.util.LyricsParser;
import com.gg.bmusic.util.SongTitleParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌词 API：通过 BGM 接口获取歌曲名作为桥梁，再用歌曲名搜索网易/QQ/酷狗歌词。
 */
public final class LyricsApi {

    /**
     * Receives the ordered keyword list; the first entry is what gets cached as the song name.
     */
    public interface KeywordCallback {
        void onKeywords(List<String> keywords);
    }

    /**
     * One search hit from a provider. The meaning of id depends on the provider: a numeric song id
     * for NetEase, a songmid for QQ and a FileHash for Kugou. durationMs is always in
     * milliseconds, because QQ and Kugou values are multiplied from seconds when the candidate is
     * built.
     */
    public static class SongCandidate {
        final Provider provider;
        public final String sourceName;
        final String id;
        public final String title;
        public final String artist;
        public final long durationMs;

        SongCandidate(Provider provider, String id, String title, String artist, long durationMs) {
            this.provider = provider;
            this.sourceName = provider.name;
            this.id = id;
            // Null title and artist become empty strings, so scoring and dedupe never see null
            // here.
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.durationMs = durationMs;
        }
    }

    public interface SearchCallback {
        void onResults(List<SongCandidate> results);
        void onError(String error);
    }

    public interface LyricsCallback {
        void onLyrics(Lyrics lyrics);
        void onError(String error);
    }

    /**
     * Every callback in this class is posted through this handler, so consumers always run on the
     * UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Matches any character that is not a Han ideograph, a lowercase ASCII letter or a digit; used
     * after lowercasing, so "Hello, World!" becomes "helloworld".
     */
    private static final Pattern NORM_PATTERN = Pattern.compile("[^\\p{IsHan}a-z0-9]");

    /**
     * 解析搜索关键词：优先使用缓存，其次使用 BGM 歌曲名，
     * 最后回退到标题解析，结果在主线程回调。
     */
    public static void resolveKeywords(BiliMedia media, boolean useCache, KeywordCallback cb) {
        // Without a callback there is nobody to report to, so nothing is done.
        if (cb == null) return;
        // A null media still gets an answer: an empty list, posted asynchronously.
        if (media == null) {
            postKeywords(cb, new ArrayList<>());
            return;
        }
        final String key = songNameKeyOf(media);
        // The cache is consulted only when the caller allows it and a key could be built; the
        // cached list is copied so the caller cannot modify the stored entry.
        if (useCache && !key.isEmpty()) {
            SongNameStore.Entry entry = SongNameStore.get(key);
            if (entry != null) {
                postKeywords(cb, new ArrayList<>(entry.candidates));
                return;
            }
        }

        // Local files and items without a bvid cannot be looked up by BGM, so title parsing is the
        // only source; the result is cached with source "title" and an empty music id.
        if (media.isLocal() || media.bvid == null || media.bvid.isEmpty()) {
            List<String> fallback = titleKeywords(media);
            saveIfNeeded(key, fallback, "title", "");
            postKeywords(cb, fallback);
            return;
        }

        // 优先使用 BGM 信息中的歌曲名作为关键词
        BiliApi.bgmInfo(media.bvid, media.cid, new BiliApi.BgmCallback() {
            @Override public void onBgm(BiliApi.BgmInfo info) {
                List<String> candidates = new ArrayList<>();
                String bgmTitle = info != null ? info.title : "";
                // The BGM music id is kept only when a BGM title is present, so an id is never
                // cached without its title.
                String musicId = bgmTitle != null && !bgmTitle.isEmpty() && info.musicId != null ? info.musicId : "";
                String source = bgmTitle != null && !bgmTitle.isEmpty() ? "bgm" : "title";

                // With BGM title "Song" and upper "Singer", the list starts ["Song", "Song
                // Singer"], followed by the title keywords.
                if (bgmTitle != null && !bgmTitle.isEmpty()) {
                    candidates.add(bgmTitle);
                    if (media.upper != null && !media.upper.isEmpty()) {
                        candidates.add(bgmTitle + " " + media.upper);
                    }
                }

                // 回退：标题解析关键词
                for (String s : titleKeywords(media)) {
                    // Skipping entries already present keeps the BGM-derived keywords first and
                    // avoids searching the same string twice.
                    if (!candidates.contains(s)) candidates.add(s);
                }

                // The list is cached whenever it is non-empty, even when it came only from the
                // title.
                saveIfNeeded(key, candidates, source, musicId);
                postKeywords(cb, candidates);
            }
        });
    }

    /**
     * Posts even when already on the main thread, so the callback never runs synchronously inside
     * the caller.
     */
    private static void postKeywords(KeywordCallback cb, List<String> keywords) {
        main.post(new Runnable() { @Override public void run() { cb.onKeywords(keywords); } });
    }

    /**
     * Empty keys and empty lists are never stored; the first candidate becomes the entry's primary
     * song name.
     */
    private static void saveIfNeeded(String key, List<String> candidates, String source, String musicId) {
        if (key == null || key.isEmpty() || candidates == null || candidates.isEmpty()) return;
        SongNameStore.put(key, new SongNameStore.Entry(candidates.get(0), candidates, source, musicId));
    }

    /**
     * The page is part of both key forms, so each page of a multi-page video or file has its own
     * cache entry.
     */
    private static String songNameKeyOf(BiliMedia media) {
        if (media == null) return "";
        if (media.isLocal()) return SongNameStore.keyOf(media.filePath, media.page);
        return SongNameStore.keyOf(media.bvid, media.page);
    }

    /**
     * Parses the title against the user's song library; if the parser yields nothing, the trimmed
     * raw title is used, and the result is empty only when the title is null or blank.
     */
    private static List<String> titleKeywords(BiliMedia media) {
        SongTitleParser.Result parsed = SongTitleParser.parseWithLibrary(
                media.title, media.upper, SongLibraryStore.getEntries());
        List<String> out = new ArrayList<>(parsed.candidates);
        if (out.isEmpty() && media.title != null) {
            String t = media.title.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Queries every provider for one keyword and returns the merged, deduplicated hits, for manual
     * selection. A blank keyword posts an empty list. Provider failures are skipped, so results
     * always arrive through onResults.
     */
    public static void search(String keyword, SearchCallback cb) {
        if (cb == null) return;
        if (keyword == null || keyword.trim().isEmpty()) {
            main.post(new Runnable() {
                @Override public void run() { cb.onResults(new ArrayList<SongCandidate>()); }
            });
            return;
        }
        searchAllProviders(keyword.trim(), 0, new ArrayList<SongCandidate>(), cb);
    }

    /**
     * Chains the providers one at a time: each provider's callback starts the next index, and the
     * shared list accumulates hits in PROVIDERS order until the index passes the end.
     */
    private static void searchAllProviders(final String keyword, final int providerIndex,
                                           final List<SongCandidate> all, final SearchCallback cb) {
        if (providerIndex >= PROVIDERS.length) {
            main.post(new Runnable() {
                @Override public void run() { cb.onResults(dedupe(all)); }
            });
            return;
        }
        PROVIDERS[providerIndex].search(keyword, new PlatformSearchCallback() {
            @Override public void onSongs(List<SongCandidate> songs) {
                if (songs != null) all.addAll(songs);
                searchAllProviders(keyword, providerIndex + 1, all, cb);
            }
            @Override public void onError(String error) {
                searchAllProviders(keyword, providerIndex + 1, all, cb);
            }
        });
    }

    /**
     * Keeps the first song for each normalized title and artist pair, so earlier providers win.
     * "Hello!" by "A-B" and "hello" by "ab" both give the key "hello|ab", and only the first is
     * kept.
     */
    private static List<SongCandidate> dedupe(List<SongCandidate> input) {
        List<SongCandidate> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (input == null) return out;
        for (SongCandidate s : input) {
            if (s == null) continue;
            String key = norm(s.title) + "|" + norm(s.artist);
            if (seen.add(key)) out.add(s);
        }
        return out;
    }

    /**
     * Fetches lyrics for a candidate the user chose. Unlike the load path there is no fallback: a
     * provider error or unparseable text goes straight to onError, and matchedKeyword is set to
     * the candidate's own title.
     */
    public static void fetchLyric(final SongCandidate candidate, final LyricsCallback cb) {
        if (candidate == null || cb == null) return;
        candidate.provider.lyric(candidate, new LyricCallback() {
            @Override public void onLyric(String lyric) {
                final List<LyricsLine> lines = LyricsParser.parse(lyric);
                // Raw text can be non-empty yet yield no timed lines; that case is still reported
                // as having no lyrics.
                if (lines.isEmpty()) {
                    main.post(new Runnable() { @Override public void run() { cb.onError("该曲目无歌词"); } });
                    return;
                }
                final Lyrics out = new Lyrics();
                out.sourceName = candidate.sourceName;
                out.songTitle = candidate.title;
                out.artist = candidate.artist;
                out.rawLrc = lyric;
                out.matchedKeyword = candidate.title;
                out.fetchedAt = System.currentTimeMillis();
                out.lines = lines;
                main.post(new Runnable() { @Override public void run() { cb.onLyrics(out); } });
            }
            @Override public void onError(String error) {
                main.post(new Runnable() { @Override public void run() { cb.onError(error); } });
            }
        });
    }

    /**
     * Automatic pipeline: resolves keywords with the cache enabled, then walks keywords and
     * providers until lyrics are found or every pair has failed.
     */
    public static void load(final BiliMedia media, final LyricsCallback cb) {
        if (media == null || cb == null) return;
        resolveKeywords(media, true, new KeywordCallback() {
            @Override public void onKeywords(List<String> keywords) {
                if (keywords == null || keywords.isEmpty()) {
                    main.post(new Runnable() {
                        @Override public void run() { cb.onError("标题为空，无法搜索歌词"); }
                    });
                    return;
                }
                // The walk starts at the first keyword and the first provider, with no error
                // recorded yet.
                searchNext(media, keywords, 0, 0, cb, null);
            }
        });
    }

    /**
     * The walk state is the pair (keywordIndex, providerIndex), so at most keywords.size() ×
     * PROVIDERS.length searches run. When the keywords run out, the most recent provider error is
     * reported, or a generic not-found message if none was recorded.
     */
    private static void searchNext(final BiliMedia media, final List<String> keywords,
                                   final int keywordIndex, final int providerIndex,
                                   final LyricsCallback cb, final String lastErr) {
        if (keywordIndex >= keywords.size()) {
            final String err = lastErr == null ? "未找到歌词" : lastErr;
            main.post(new Runnable() { @Override public void run() { cb.onError(err); } });
            return;
        }
        final String keyword = keywords.get(keywordIndex);
        PROVIDERS[providerIndex].search(keyword, new PlatformSearchCallback() {
            @Override public void onSongs(List<SongCandidate> songs) {
                // Candidates are scored against all keywords, not only the one used for this
                // search.
                SongCandidate best = pickBest(songs, keywords, media);
                if (best == null) {
                    advance(media, keywords, keywordIndex, providerIndex, cb, lastErr, "未找到匹配歌曲");
                    return;
                }
                fetchLyric(media, keywords, keyword, best, keywordIndex, providerIndex, cb, lastErr);
            }
            @Override public void onError(String error) {
                advance(media, keywords, keywordIndex, providerIndex, cb, lastErr, error);
            }
        });
    }

    /**
     * Moves to the next provider; after the last one it wraps to provider 0 and the next keyword.
     * With three providers, (0, 2) becomes (1, 0). A non-null new error replaces the remembered
     * one.
     */
    private static void advance(final BiliMedia media, final List<String> keywords,
                                final int keywordIndex, final int providerIndex,
                                final LyricsCallback cb, final String lastErr, String error) {
        int nextProvider = providerIndex + 1;
        int nextKeyword = keywordIndex;
        if (nextProvider >= PROVIDERS.length) {
            nextProvider = 0;
            nextKeyword++;
        }
        searchNext(media, keywords, nextKeyword, nextProvider, cb, error != null ? error : lastErr);
    }

    /**
     * Unlike the public overload, a failure here goes on to the next provider or keyword instead
     * of reaching the caller, so a matched song with no lyrics does not end the search.
     */
    private static void fetchLyric(final BiliMedia media, final List<String> keywords, final String keyword,
                                   final SongCandidate candidate, final int keywordIndex,
                                   final int providerIndex, final LyricsCallback cb,
                                   final String lastErr) {
        final Provider provider = candidate.provider;
        provider.lyric(candidate, new LyricCallback() {
            @Override public void onLyric(String lyric) {
                final List<LyricsLine> lines = LyricsParser.parse(lyric);
                if (lines.isEmpty()) {
                    advance(media, keywords, keywordIndex, providerIndex, cb, lastErr, "该曲目无歌词");
                    return;
                }
                final Lyrics out = new Lyrics();
                out.sourceName = provider.name;
                out.songTitle = candidate.title;
                out.artist = candidate.artist;
                out.rawLrc = lyric;
                // Records which keyword led to this match.
                out.matchedKeyword = keyword;
                out.fetchedAt = System.currentTimeMillis();
                out.lines = lines;
                main.post(new Runnable() { @Override public void run() { cb.onLyrics(out); } });
            }
            @Override public void onError(String error) {
                advance(media, keywords, keywordIndex, providerIndex, cb, lastErr, error);
            }
        });
    }

    /**
     * Score is the best title score across keywords, plus 30 for each keyword equal to the artist,
     * plus a duration bonus. A strict > keeps the earlier song on ties, and a song scoring 0 is
     * never chosen. For example, a 4-character shared prefix scores 49, which is rejected alone
     * but reaches 69 with a duration within 5 seconds.
     */
    private static SongCandidate pickBest(List<SongCandidate> songs, List<String> keywords, BiliMedia media) {
        if (songs == null) return null;
        SongCandidate best = null;
        int bestScore = 0;
        for (SongCandidate s : songs) {
            int score = 0;
            for (String kw : keywords) score = Math.max(score, nameScore(kw, s.title));
            for (String kw : keywords) {
                // The bonus is added once for each matching keyword, so two keywords that both
                // normalize to the artist add 60.
                if (normEquals(kw, s.artist)) score += 30;
            }
            if (media != null && media.duration > 0 && s.durationMs > 0) {
                // media.duration is treated as seconds and converted to milliseconds before
                // comparing; either duration being 0 or less skips the bonus.
                long diff = Math.abs(media.duration * 1000L - s.durationMs);
                if (diff <= 5_000) score += 20;
                else if (diff <= 20_000) score += 8;
            }
            if (score > bestScore) { bestScore = score; best = s; }
        }
        // 60 is the acceptance bar: an exact or containing title passes alone, while a prefix-only
        // match (at most 55) needs an artist or duration bonus.
        return bestScore >= 60 ? best : null;
    }

    /**
     * Compares normalized strings: 100 if equal; 85 if one contains the other and the shorter has
     * at least 3 characters, else 70; otherwise 45 plus the common prefix length capped at 10, but
     * only for a prefix of 3 or more, else 0. "晴天" against "晴天 Live" normalizes to "晴天" and
     * "晴天live", which contain each other with shorter length 2, giving 70.
     */
    private static int nameScore(String keyword, String title) {
        String k = norm(keyword);
        String t = norm(title);
        if (k.isEmpty() || t.isEmpty()) return 0;
        if (k.equals(t)) return 100;
        if (k.contains(t) || t.contains(k)) return Math.min(k.length(), t.length()) >= 3 ? 85 : 70;
        int common = 0;
        int n = Math.min(k.length(), t.length());
        while (common < n && k.charAt(common) == t.charAt(common)) common++;
        return common >= 3 ? 45 + Math.min(common, 10) : 0;
    }

    /**
     * Two empty strings never count as equal, so a missing artist earns no bonus.
     */
    private static boolean normEquals(String a, String b) { return norm(a).equals(norm(b)) && !norm(a).isEmpty(); }

    /**
     * Lowercases with the root locale so results do not depend on the device language; null
     * becomes an empty string.
     */
    private static String norm(String s) {
        if (s == null) return "";
        return NORM_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /**
     * Array order sets search priority for both search and load, and its length is where advance
     * wraps around.
     */
    private static final Provider[] PROVIDERS = new Provider[] {
            new NeteaseProvider(), new QQProvider(), new KugouProvider()
    };

    /**
     * name is the display name copied into SongCandidate.sourceName and Lyrics.sourceName; id,
     * provider and both abstract methods stay private to this class.
     */
    private abstract static class Provider {
        final String name;
        Provider(String name) { this.name = name; }
        abstract void search(String keyword, PlatformSearchCallback cb);
        abstract void lyric(SongCandidate song, LyricCallback cb);
    }

    /**
     * Error strings passed here become the lastErr reported when load finally gives up.
     */
    private interface PlatformSearchCallback {
        void onSongs(List<SongCandidate> songs);
        void onError(String error);
    }

    private interface LyricCallback {
        void onLyric(String lyric);
        void onError(String error);
    }

    /**
     * Searches NetEase Cloud Music for up to 10 songs; only code 200 counts as success, and
     * durations are already in milliseconds.
     */
    private static final class NeteaseProvider extends Provider {
        NeteaseProvider() { super("网易云音乐"); }
        @Override void search(String keyword, final PlatformSearchCallback cb) {
            getJson("https://music.163.com/api/search/get/web?s=" + enc(keyword) + "&type=1&limit=10&offset=0", "https://music.163.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            try {
                                JSONObject root = new JSONObject(text);
                                // On a non-200 code, the server's message is used when present.
                                if (root.optInt("code", -1) != 200) { cb.onError(root.optString("message", "网易云搜索失败")); return; }
                                JSONObject result = root.optJSONObject("result");
                                JSONArray songs = result == null ? null : result.optJSONArray("songs");
                                List<SongCandidate> out = new ArrayList<>();
                                if (songs != null) for (int i = 0; i < songs.length(); i++) {
                                    JSONObject s = songs.optJSONObject(i);
                                    if (s == null) continue;
                                    JSONArray artists = s.optJSONArray("artists");
                                    // Only the first listed artist is kept.
                                    String artist = artists != null && artists.length() > 0 ? artists.optJSONObject(0).optString("name", "") : "";
                                    out.add(new SongCandidate(NeteaseProvider.this, String.valueOf(s.optLong("id", 0)), s.optString("name", ""), artist, s.optLong("duration", 0)));
                                }
                                cb.onSongs(out);
                            } catch (Exception e) { cb.onError("网易云响应解析失败"); }
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
        @Override void lyric(SongCandidate song, final LyricCallback cb) {
            // Only the lrc.lyric field is read; other fields in the response are ignored.
            getJson("https://music.163.com/api/song/lyric?id=" + song.id + "&lv=1&kv=1&tv=-1", "https://music.163.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            try {
                                JSONObject root = new JSONObject(text);
                                if (root.optInt("code", -1) != 200) { cb.onError(root.optString("message", "网易云歌词获取失败")); return; }
                                JSONObject lrc = root.optJSONObject("lrc");
                                String lyric = lrc == null ? "" : lrc.optString("lyric", "");
                                // Blank lyric text is reported as an error rather than passed on
                                // as an empty success.
                                if (lyric == null || lyric.trim().isEmpty()) cb.onError("该曲目无歌词");
                                else cb.onLyric(lyric);
                            } catch (Exception e) { cb.onError("网易云歌词解析失败"); }
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
    }

    /**
     * Searches QQ Music for up to 10 songs; here code 0 means success, and the songmid becomes the
     * candidate id.
     */
    private static final class QQProvider extends Provider {
        QQProvider() { super("QQ音乐"); }
        @Override void search(String keyword, final PlatformSearchCallback cb) {
            getJson("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&p=1&n=10&w=" + enc(keyword), "https://y.qq.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            try {
                                JSONObject root = new JSONObject(text);
                                if (root.optInt("code", -1) != 0) { cb.onError("QQ音乐搜索失败"); return; }
                                JSONObject data = root.optJSONObject("data");
                                JSONObject song = data == null ? null : data.optJSONObject("song");
                                JSONArray list = song == null ? null : song.optJSONArray("list");
                                List<SongCandidate> out = new ArrayList<>();
                                if (list != null) for (int i = 0; i < list.length(); i++) {
                                    JSONObject s = list.optJSONObject(i);
                                    if (s == null) continue;
                                    JSONArray singers = s.optJSONArray("singer");
                                    String artist = singers != null && singers.length() > 0 ? singers.optJSONObject(0).optString("name", "") : "";
                                    // interval is in seconds, so it is multiplied by 1000.
                                    out.add(new SongCandidate(QQProvider.this, s.optString("songmid", ""), s.optString("songname", ""), artist, s.optLong("interval", 0) * 1000));
                                }
                                cb.onSongs(out);
                            } catch (Exception e) { cb.onError("QQ音乐响应解析失败"); }
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
        @Override void lyric(SongCandidate song, final LyricCallback cb) {
            // Even though nobase64=1 is requested, the text still goes through
            // decodeBase64IfNeeded in case it arrives encoded.
            getJson("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=" + song.id + "&format=json&nobase64=1", "https://y.qq.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            try {
                                JSONObject root = new JSONObject(text);
                                if (root.optInt("code", -1) != 0) { cb.onError("QQ音乐歌词获取失败"); return; }
                                String lyric = root.optString("lyric", "");
                                if (lyric == null || lyric.trim().isEmpty()) cb.onError("该曲目无歌词");
                                else cb.onLyric(decodeBase64IfNeeded(lyric));
                            } catch (Exception e) { cb.onError("QQ音乐歌词解析失败"); }
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
    }

    /**
     * Searches Kugou for up to 10 songs; status 0 and 1 are both accepted, and the FileHash
     * becomes the id.
     */
    private static final class KugouProvider extends Provider {
        KugouProvider() { super("酷狗音乐"); }
        @Override void search(String keyword, final PlatformSearchCallback cb) {
            getJson("https://songsearch.kugou.com/song_search_v2?keyword=" + enc(keyword) + "&page=1&pagesize=10&platform=WebFilter", "https://www.kugou.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            try {
                                JSONObject root = new JSONObject(text);
                                int status = root.optInt("status", 0);
                                if (status != 1 && status != 0) { cb.onError("酷狗搜索失败"); return; }
                                JSONObject data = root.optJSONObject("data");
                                JSONArray lists = data == null ? null : data.optJSONArray("lists");
                                List<SongCandidate> out = new ArrayList<>();
                                if (lists != null) for (int i = 0; i < lists.length(); i++) {
                                    JSONObject s = lists.optJSONObject(i);
                                    if (s == null) continue;
                                    // Duration is in seconds and is multiplied by 1000; SingerName
                                    // is used as the whole artist string.
                                    out.add(new SongCandidate(KugouProvider.this, s.optString("FileHash", ""), s.optString("SongName", ""), s.optString("SingerName", ""), s.optLong("Duration", 0) * 1000));
                                }
                                cb.onSongs(out);
                            } catch (Exception e) { cb.onError("酷狗响应解析失败"); }
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
        /**
         * Uses get rather than getJson because the response body is taken as lyric text directly;
         * the duration in milliseconds is sent as timelength.
         */
        @Override void lyric(SongCandidate song, final LyricCallback cb) {
            get("https://m.kugou.com/app/i/krc.php?cmd=100&hash=" + song.id + "&timelength=" + song.durationMs, "https://m.kugou.com",
                    new TextCallback() {
                        @Override public void onText(String text) {
                            // HTML entities in the body are turned back into plain characters
                            // before the blank check.
                            String lyric = unescapeHtml(text);
                            if (lyric == null || lyric.trim().isEmpty()) cb.onError("该曲目无歌词");
                            else cb.onLyric(lyric);
                        }
                        @Override public void onError(String error) { cb.onError(error); }
                    });
        }
    }

    private interface TextCallback {
        void onText(String text);
        void onError(String error);
    }

    /**
     * Percent-encodes the keyword for use as a query value; null is treated as empty.
     */
    private static String enc(String s) { return Uri.encode(s == null ? "" : s); }

    /**
     * Behaves exactly like get; the name only marks that callers parse the text as JSON.
     */
    private static void getJson(String url, String referer, TextCallback cb) { get(url, referer, cb); }

    /**
     * Runs the request on OkHttp's worker threads and always answers on the main thread: onText
     * with the whole body for a 2xx response, and onError otherwise. A missing shared client is
     * reported as an error instead of throwing.
     */
    private static void get(final String url, final String referer, final TextCallback cb) {
        OkHttpClient client = BiliApi.getHttpClient();
        if (client == null) {
            main.post(new Runnable() { @Override public void run() { cb.onError("网络组件未初始化"); } });
            return;
        }
        Request.Builder builder = new Request.Builder().url(url)
                .header("User-Agent", BiliApi.UA)
                .header("Accept", "*/*");
        // Each provider passes its own site origin as the Referer; an empty value sends no Referer
        // header.
        if (referer != null && !referer.isEmpty()) builder.header("Referer", referer);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                // Some IOExceptions have no message, so a generic network error text is used
                // instead.
                final String msg = e.getMessage() == null ? "网络错误" : e.getMessage();
                main.post(new Runnable() { @Override public void run() { cb.onError(msg); } });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                final String text;
                // The whole body is read on the worker thread; a read failure goes through
                // onFailure so the caller still gets exactly one error.
                try (ResponseBody rb = response.body()) { text = rb == null ? "" : rb.string(); }
                catch (IOException e) { onFailure(call, e); return; }
                // Only the text, the success flag and the status code are captured for the
                // main-thread runnable, so the response can be closed first.
                final boolean ok = response.isSuccessful();
                final int code = response.code();
                response.close();
                main.post(new Runnable() {
                    @Override public void run() {
                        if (!ok) cb.onError("HTTP " + code);
                        else cb.onText(text);
                    }
                });
            }
        });
    }

    /**
     * Text containing "[" is taken as LRC already and returned unchanged. Otherwise whitespace is
     * removed, and at least 16 characters, all from the Base64 alphabet, are decoded as UTF-8.
     * Text that is too short, contains other characters or fails to decode is returned as it was.
     */
    private static String decodeBase64IfNeeded(String value) {
        if (value.contains("[")) return value;
        String compact = value.replaceAll("\\s", "");
        if (compact.length() < 16 || !compact.matches("[A-Za-z0-9+/=]+")) return value;
        try {
            byte[] decoded = Base64.decode(compact, Base64.DEFAULT);
            return new String(decoded, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Only these six entities are replaced; null gives an empty string.
     */
    private static String unescapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
    }

    /**
     * All members are static, so no instance is ever needed.
     */
    private LyricsApi() {}
}
