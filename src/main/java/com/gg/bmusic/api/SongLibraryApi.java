/*
 * Builds the local song library by downloading several music charts one after another and saving
 * their combined songs. sync starts syncNext at index 0. syncNext fetches SOURCES[idx] through
 * get, parses the text with that source, appends any songs and the chart name, then recurses with
 * idx+1 from inside the callback, so one sync's requests run one at a time. get delivers every
 * result on the main thread. After the last source, syncNext either saves everything to
 * SongLibraryStore and reports onDone, or reports onError when no source yielded songs. Each
 * Source subclass pairs one chart URL with a parser for that service's JSON layout.
 */
package com.gg.bmusic.api;

import android.os.Handler;
import android.os.Looper;

import com.gg.bmusic.model.SongEntry;
import com.gg.bmusic.storage.SongLibraryStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 曲库同步 API：依次拉取网易云与 QQ 音乐的榜单歌曲，存入本地。
 */
public final class SongLibraryApi {

    private SongLibraryApi() {}

    /**
     * Main-thread handler; both get and syncNext post their callbacks through it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface SyncCallback {
        /**
         * total is the store's size after saving; sources holds the '+'-joined names of the charts
         * that produced songs.
         */
        void onDone(int total, String sources);
        void onError(String msg);
    }

    private static abstract class Source {
        final String name;
        Source(String name) { this.name = name; }
        /**
         * fetch must call exactly one TextCallback method, since syncNext advances only from
         * inside those callbacks; a fetch that never calls back stalls the sync.
         */
        abstract void fetch(TextCallback cb);
        /**
         * Both implementations catch every exception and return what they have, so syncNext treats
         * an empty list as no data.
         */
        abstract List<SongEntry> parse(String text);
    }

    private interface TextCallback {
        void onText(String text);
        void onError(String msg);
    }

    private static final class NeteaseTopSource extends Source {
        private final long id;
        NeteaseTopSource(long id, String name) { super(name); this.id = id; }

        @Override void fetch(final TextCallback cb) {
            String url = "https://music.163.com/api/playlist/detail?id=" + id;
            get(url, "https://music.163.com", cb);
        }

        @Override List<SongEntry> parse(String text) {
            List<SongEntry> out = new ArrayList<>();
            try {
                JSONObject root = new JSONObject(text);
                // A response whose code field is missing or not 200 yields no songs.
                if (root.optInt("code", -1) != 200) return out;
                JSONObject result = root.optJSONObject("result");
                JSONArray tracks = result == null ? null : result.optJSONArray("tracks");
                if (tracks == null) return out;
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.optJSONObject(i);
                    if (t == null) continue;
                    String artist = "";
                    JSONArray artists = t.optJSONArray("artists");
                    if (artists != null && artists.length() > 0) {
                        // Only the first artist is kept; any exception in the loop, such as a null
                        // artist object, stops parsing and returns the songs already read.
                        artist = artists.optJSONObject(0).optString("name", "");
                    }
                    // Missing names become empty strings instead of skipping the track.
                    out.add(new SongEntry(t.optString("name", ""), artist));
                }
            } catch (Exception ignored) {}
            return out;
        }
    }

    private static final class QQTopSource extends Source {
        QQTopSource() { super("QQ巅峰榜"); }

        @Override void fetch(final TextCallback cb) {
            int topid = 26;
            String url = "https://c.y.qq.com/v8/fcg-bin/fcg_v8_toplist_cp.fcg"
                    + "?page=detail&type=top&topid=" + topid + "&format=json";
            get(url, "https://y.qq.com", cb);
        }

        @Override List<SongEntry> parse(String text) {
            List<SongEntry> out = new ArrayList<>();
            try {
                JSONObject root = new JSONObject(text);
                // This endpoint reports success with code 0, unlike the 200 the Netease parser
                // checks.
                if (root.optInt("code", -1) != 0) return out;
                JSONArray tracks = root.optJSONArray("songlist");
                if (tracks == null) return out;
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.optJSONObject(i);
                    if (t == null) continue;
                    String artist = "";
                    JSONArray singers = t.optJSONArray("singer");
                    if (singers != null && singers.length() > 0) {
                        artist = singers.optJSONObject(0).optString("name", "");
                    }
                    // The title comes from songname and the artist from the first singer, in the
                    // same way as the Netease parser.
                    out.add(new SongEntry(t.optString("songname", ""), artist));
                }
            } catch (Exception ignored) {}
            return out;
        }
    }

    /** 网易云内置榜单 id。 */
    private static final long[] NETEASE_TOP_IDS = {
            3778678L,   // 热歌榜
            3779629L,   // 新歌榜
            19723756L,  // 飙升榜
            2884035L    // 原创榜
    };

    private static final Source[] SOURCES = {
            new NeteaseTopSource(NETEASE_TOP_IDS[0], "网易云热歌榜"),
            new NeteaseTopSource(NETEASE_TOP_IDS[1], "网易云新歌榜"),
            new NeteaseTopSource(NETEASE_TOP_IDS[2], "网易云飙升榜"),
            new NeteaseTopSource(NETEASE_TOP_IDS[3], "网易云原创榜"),
            new QQTopSource()
    };

    /** 同步主入口：依次拉取各榜单 → 合并 → 持久化。 */
    public static void sync(final SyncCallback cb) {
        // A null callback returns at once, so no request is made.
        if (cb == null) return;
        // The list and builder are shared and mutated along the whole chain; each sync call gets
        // its own.
        syncNext(0, new ArrayList<SongEntry>(), new StringBuilder(), cb, null);
    }

    private static void syncNext(final int idx, final List<SongEntry> collected,
                                 final StringBuilder sources, final SyncCallback cb,
                                 final String lastError) {
        // This is reached only from a fetch callback, which get posts to the main thread, so the
        // save below runs on the main thread.
        if (idx >= SOURCES.length) {
            if (collected.isEmpty()) {
                // Example: if every source fails and the last one answers HTTP 500, the reported
                // error is "HTTP 500"; if the last source is empty instead, its no-data message is
                // reported.
                final String err = lastError == null ? "榜单拉取失败" : lastError;
                main.post(new Runnable() { @Override public void run() { cb.onError(err); } });
                return;
            }
            // Songs from different charts are saved without removing duplicates; total is read
            // back from the store rather than counted here.
            SongLibraryStore.save(collected, sources.toString(), System.currentTimeMillis());
            final int total = SongLibraryStore.size();
            final String joined = sources.toString();
            main.post(new Runnable() { @Override public void run() { cb.onDone(total, joined); } });
            return;
        }
        Source src = SOURCES[idx];
        src.fetch(new TextCallback() {
            @Override public void onText(String text) {
                List<SongEntry> parsed = src.parse(text);
                // An empty parse counts as a failure for this source and replaces lastError with a
                // no-data message.
                if (parsed == null || parsed.isEmpty()) {
                    syncNext(idx + 1, collected, sources, cb, "榜单无数据");
                    return;
                }
                collected.addAll(parsed);
                // Names are joined with '+', so two successful charts A and B give "A+B".
                if (sources.length() > 0) sources.append('+');
                sources.append(src.name);
                // A success keeps the previous lastError, which only matters if collected ends up
                // empty.
                syncNext(idx + 1, collected, sources, cb, lastError);
            }

            @Override public void onError(String msg) {
                // A failed source is skipped and its message is carried forward.
                syncNext(idx + 1, collected, sources, cb, msg);
            }
        });
    }

    private static void get(String url, String referer, final TextCallback cb) {
        OkHttpClient client = BiliApi.getHttpClient();
        if (client == null) {
            main.post(new Runnable() { @Override public void run() { cb.onError("网络组件未初始化"); } });
            return;
        }
        Request.Builder b = new Request.Builder().url(url)
                .header("User-Agent", BiliApi.UA)
                .header("Accept", "*/*");
        // The Referer header is sent only when a non-empty referer is given.
        if (referer != null && !referer.isEmpty()) b.header("Referer", referer);
        client.newCall(b.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, final IOException e) {
                final String msg = e.getMessage() == null ? "网络错误" : e.getMessage();
                main.post(new Runnable() { @Override public void run() { cb.onError(msg); } });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try (ResponseBody rb = response.body()) {
                    body = rb == null ? "" : rb.string();
                } catch (IOException e) {
                    // A connection lost while the body is read fails like one lost before it.
                    onFailure(call, e);
                    return;
                }
                final boolean ok = response.isSuccessful();
                final int code = response.code();
                // The code and success flag are copied before closing so the posted Runnable can
                // still use them.
                response.close();
                main.post(new Runnable() {
                    @Override public void run() {
                        // Any non-2xx status becomes an "HTTP code" error, and the body is
                        // dropped.
                        if (!ok) { cb.onError("HTTP " + code); return; }
                        cb.onText(body);
                    }
                });
            }
        });
    }
}
