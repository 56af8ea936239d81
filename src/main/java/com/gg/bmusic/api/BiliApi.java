/*
 * Wraps the Bilibili web API behind static, callback-based calls on one shared OkHttp client with
 * a persistent cookie jar. init must run first: it builds the client and bootstraps buvid cookies
 * and then the WBI keys, which later signed requests mix into their w_rid hash. Every request goes
 * through getJson, which reads the body on an OkHttp thread and delivers onJson or onError on the
 * main thread; getData and the per-endpoint methods then check the API "code" field. BGM lookups
 * chain the player API, the page list and the video's tags, and cache results per bvid.
 */
package com.gg.bmusic.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gg.bmusic.util.BgmNameParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiliApi {
    public static final String BASE = "https://api.bilibili.com";
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
    /**
     * Used to hop results back to the main thread; OkHttp calls back on its own worker threads.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the unlocked null check in init and the read in getJson see a fully built client
     * published from another thread.
     */
    private static volatile OkHttpClient client;
    private static PersistentCookieJar cookieJar;
    /**
     * Volatile because storeWbiKeys writes these on the main thread while signed and ensureWbi may
     * read them from any thread; null until a nav response carrying wbi_img has arrived.
     */
    private static volatile String wbiImgKey;
    private static volatile String wbiSubKey;
    /**
     * Guards bootstrap so the buvid and nav requests are sent at most once per process.
     */
    private static volatile boolean bootstrapped = false;

    // Access-ordered LRU cache of BGM lookups, capped at 500 entries.
    private static final Map<String, BgmInfo> bgmCache = Collections.synchronizedMap(
            new LinkedHashMap<String, BgmInfo>(64, 0.75f, true) {
                // Runs after each insert; returning true once the 501st entry lands evicts the
                // least recently accessed one, and because of access order a get also counts as a
                // use.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BgmInfo> eldest) {
                    return size() > 500;
                }
            }
    );

    private BiliApi() {
    }

    /**
     * Double-checked locking: the fast path skips the lock once the client exists, and the second
     * check inside the lock stops two racing callers from each building a client and
     * bootstrapping. Only the application context is kept, so the jar never holds on to an
     * Activity.
     */
    public static void init(Context ctx) {
        if (client != null) {
            return;
        }
        synchronized (BiliApi.class) {
            if (client != null) {
                return;
            }
            cookieJar = new PersistentCookieJar(ctx.getApplicationContext());
            client = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
            // Runs inside the lock, right after the client is set, so the bootstrap requests use
            // this client and its cookie jar.
            bootstrap();
        }
    }

    public static OkHttpClient getHttpClient() {
        return client;
    }

    /**
     * Returns the Cookie header value the jar would send to the API host, or "" before init.
     */
    public static String cookieHeader() {
        if (cookieJar == null) {
            return "";
        }
        HttpUrl url = HttpUrl.parse(BASE);
        return url == null ? "" : cookieJar.cookieHeaderFor(url);
    }

    public static void clearLoginCookies() {
        if (cookieJar != null) {
            cookieJar.clearLoginCookies();
        }
    }

    /**
     * Parses a "name=value; name=value" string as a WebView gives it and stores each pair for
     * .bilibili.com. For "a=1; b=; =x; c=d=e" it stores a=1 and c with value "d=e" (it splits only
     * at the first '='). b is skipped for its empty value and "=x" for its empty name.
     */
    public static void syncWebViewCookies(String cookieString) {
        if (cookieJar == null || cookieString == null || cookieString.isEmpty()) {
            return;
        }
        String[] parts = cookieString.split(";");
        for (String part : parts) {
            String s = part.trim();
            int eq = s.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = s.substring(0, eq).trim();
            String value = s.substring(eq + 1).trim();
            if (!name.isEmpty() && !value.isEmpty()) {
                cookieJar.setCookie(name, value, ".bilibili.com");
            }
        }
    }

    // Obtains buvid cookies first, then the WBI signing keys.
    private static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        // The nav request is only sent from the buvid callback, so whatever buvid cookies that
        // step saved are already in the jar when nav goes out.
        fetchBuvid(new Runnable() {
            @Override
            public void run() {
                fetchNavWbi(null);
            }
        });
    }

    /**
     * Saves the returned b_3/b_4 values under both their own names and the buvid3/buvid4 names.
     * done is posted to the main thread whether the request succeeded or failed, so a chain built
     * on it always moves on.
     */
    public static void fetchBuvid(Runnable done) {
        getJson(BASE + "/x/frontend/finger/spi", new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    String buvid3 = data.optString("b_3", "");
                    String buvid4 = data.optString("b_4", "");
                    if (!buvid3.isEmpty()) {
                        cookieJar.setCookie("buvid3", buvid3, ".bilibili.com");
                        cookieJar.setCookie("b_3", buvid3, ".bilibili.com");
                    }
                    if (!buvid4.isEmpty()) {
                        cookieJar.setCookie("buvid4", buvid4, ".bilibili.com");
                        cookieJar.setCookie("b_4", buvid4, ".bilibili.com");
                    }
                }
                if (done != null) {
                    main.post(done);
                }
            }

            @Override
            public void onError(String message) {
                if (done != null) {
                    main.post(done);
                }
            }
        });
    }

    /**
     * Does not look at the response code. The nav "data" (or an empty object) always goes to cb,
     * and as a side effect any WBI keys in it are stored for later signing.
     */
    public static void checkLogin(DataCallback cb) {
        getJson(BASE + "/x/web-interface/nav", new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                JSONObject data = root.optJSONObject("data");
                storeWbiKeys(data);
                if (cb != null) {
                    cb.onData(data == null ? new JSONObject() : data);
                }
            }

            @Override
            public void onError(String message) {
                if (cb != null) {
                    cb.onError(message);
                }
            }
        });
    }

    /**
     * Like checkLogin without a caller-visible result; done is posted on success and on error
     * alike, so callers learn nothing about whether the keys arrived.
     */
    private static void fetchNavWbi(Runnable done) {
        getJson(BASE + "/x/web-interface/nav", new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                JSONObject data = root.optJSONObject("data");
                storeWbiKeys(data);
                if (done != null) {
                    main.post(done);
                }
            }

            @Override
            public void onError(String message) {
                if (done != null) {
                    main.post(done);
                }
            }
        });
    }

    // The WBI keys are the file names (without extension) of the img/sub URLs.
    private static void storeWbiKeys(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONObject wbi = data.optJSONObject("wbi_img");
        if (wbi == null) {
            return;
        }
        String img = wbi.optString("img_url", "");
        String sub = wbi.optString("sub_url", "");
        if (!img.isEmpty()) {
            // For an img_url ending in "/abcd.png" this takes "abcd.png" and then "abcd". A name
            // without a dot, or whose only dot is its first character, is kept whole.
            String name = img.substring(img.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            wbiImgKey = dot > 0 ? name.substring(0, dot) : name;
        }
        if (!sub.isEmpty()) {
            String name = sub.substring(sub.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            wbiSubKey = dot > 0 ? name.substring(0, dot) : name;
        }
    }

    /**
     * When both keys are already present, ok runs at once on the caller's thread. Otherwise it
     * runs on the main thread after a nav fetch, even if that fetch failed and the keys are still
     * null.
     */
    private static void ensureWbi(final Runnable ok) {
        if (wbiImgKey != null && wbiSubKey != null) {
            ok.run();
            return;
        }
        fetchNavWbi(ok);
    }

    public static void generateQr(DataCallback cb) {
        // Same scheme as BASE, but on the passport host.
        getJson(BASE.replace("api.bilibili.com", "passport.bilibili.com")
                + "/x/passport-login/web/qrcode/generate", new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                // A missing code reads as -1, so a body without one is reported as a failure too.
                if (root.optInt("code", -1) != 0) {
                    cb.onError(root.optString("message", "二维码生成失败"));
                    return;
                }
                JSONObject data = root.optJSONObject("data");
                if (data == null) {
                    cb.onError("二维码生成失败");
                } else {
                    cb.onData(data);
                }
            }

            @Override
            public void onError(String message) {
                cb.onError(message);
            }
        });
    }

    /**
     * Hands the raw JSON to the caller, who has to read the poll status from it; the key is
     * percent-encoded with the same unreserved set used for signing.
     */
    public static void pollQr(String qrcodeKey, JsonCallback cb) {
        getJson(BASE.replace("api.bilibili.com", "passport.bilibili.com")
                + "/x/passport-login/web/qrcode/poll?qrcode_key="
                + Uri.encode(qrcodeKey, URI_ALLOWED), cb);
    }

    public static void searchUsers(final String keyword, final int page, final DataCallback cb) {
        ensureWbi(new Runnable() {
            @Override
            public void run() {
                // A TreeMap keeps the parameters in name order; signed sorts them again in any
                // case.
                Map<String, String> p = new TreeMap<String, String>();
                p.put("keyword", keyword);
                p.put("page", String.valueOf(page));
                p.put("page_size", "30");
                String url = signed(BASE + "/x/web-interface/wbi/search/all/v2", p);
                getJson(url, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject root) {
                        if (root.optInt("code", -1) != 0) {
                            cb.onError(root.optString("message", "搜索失败"));
                            return;
                        }
                        JSONObject data = root.optJSONObject("data");
                        cb.onData(data == null ? new JSONObject() : data);
                    }

                    @Override
                    public void onError(String message) {
                        cb.onError(message);
                    }
                });
            }
        });
    }

    /**
     * These three folder calls are unsigned and go through getData, so a non-zero API code arrives
     * as a KIND_API error carrying that code.
     */
    public static void createdFolders(long mid, DataCallback cb) {
        getData(BASE + "/x/v3/fav/folder/created/list-all?up_mid=" + mid, cb);
    }

    public static void collectedFolders(long mid, DataCallback cb) {
        getData(BASE + "/x/v3/fav/folder/collected/list?up_mid=" + mid + "&pn=1&ps=50", cb);
    }

    public static void resourceList(long mediaId, int pn, DataCallback cb) {
        // Page size is fixed at 20, so pn counts pages of 20 items starting from 1.
        getData(BASE + "/x/v3/fav/resource/list?media_id=" + mediaId + "&pn=" + pn + "&ps=20&platform=web", cb);
    }

    /**
     * Normalises the response to {"pages": [...]} whatever shape "data" has. If "data" is neither
     * an array nor an object, the wrapper goes out without a usable "pages" array rather than as
     * an error.
     */
    public static void pagelist(String bvid, DataCallback cb) {
        String url = BASE + "/x/player/pagelist?bvid="
                + Uri.encode(bvid, URI_ALLOWED);
        getJson(url, new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                int code = root.optInt("code", -1);
                if (code != 0) {
                    cb.onError(root.optString("message", "请求失败(code=" + code + ")"), KIND_API, code);
                    return;
                }
                try {
                    // "data" may be the page array itself or an object holding "pages".
                    JSONObject wrap = new JSONObject();
                    Object d = root.opt("data");
                    if (d instanceof JSONArray) {
                        wrap.put("pages", d);
                    } else if (d instanceof JSONObject) {
                        wrap.put("pages", ((JSONObject) d).optJSONArray("pages"));
                    }
                    cb.onData(wrap);
                } catch (Exception e) {
                    cb.onError("解析分P列表失败", KIND_LOCAL, -1);
                }
            }

            @Override
            public void onError(String message) {
                cb.onError(message);
            }

            // Forwards the error kind and code unchanged, so isVideoDead can still see an API -404
            // here.
            @Override
            public void onError(String message, int errKind, int errCode) {
                cb.onError(message, errKind, errCode);
            }
        });
    }

    /**
     * Signed video-detail lookup; the unsigned data object is passed on by getData once code is 0.
     */
    public static void view(final String bvid, final DataCallback cb) {
        ensureWbi(new Runnable() {
            @Override
            public void run() {
                Map<String, String> p = new TreeMap<String, String>();
                p.put("bvid", bvid);
                getData(signed(BASE + "/x/web-interface/wbi/view", p), cb);
            }
        });
    }

    // Looks up the BGM from the player API, falling back to the video's tags.
    public static void bgmInfo(final String bvid, final long cid, final BgmCallback cb) {
        // With no callback there is nowhere to deliver a result, so no request is made.
        if (cb == null) {
            return;
        }
        // An empty bvid gets an empty BgmInfo, posted rather than delivered inline so the callback
        // always runs asynchronously on the main thread.
        if (bvid == null || bvid.isEmpty()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onBgm(new BgmInfo("", "", ""));
                }
            });
            return;
        }
        // The cache key is the bvid alone, so a hit is returned whatever cid was asked for.
        final BgmInfo hit = bgmCache.get(bvid);
        if (hit != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onBgm(hit);
                }
            });
            return;
        }
        if (cid > 0L) {
            requestPlayerBgm(bvid, cid, cb);
            return;
        }
        // Without a cid, the first page's cid is used. If the page list is empty, lacks a cid or
        // fails, the lookup falls back to the tag search.
        pagelist(bvid, new DataCallback() {
            @Override
            public void onData(JSONObject root) {
                long firstCid = 0L;
                JSONArray pages = root.optJSONArray("pages");
                if (pages != null && pages.length() > 0) {
                    JSONObject p = pages.optJSONObject(0);
                    if (p != null) {
                        firstCid = p.optLong("cid");
                    }
                }
                if (firstCid > 0L) {
                    requestPlayerBgm(bvid, firstCid, cb);
                } else {
                    requestTagBgm(bvid, cb);
                }
            }

            @Override
            public void onError(String message) {
                requestTagBgm(bvid, cb);
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
                requestTagBgm(bvid, cb);
            }
        });
    }

    /**
     * Asks the signed player endpoint for bgm_info. A result with no title, or a failed request,
     * falls through to requestTagBgm, so only titled results are cached on this path.
     */
    private static void requestPlayerBgm(final String bvid, final long cid, final BgmCallback cb) {
        ensureWbi(new Runnable() {
            @Override
            public void run() {
                Map<String, String> p = new TreeMap<String, String>();
                p.put("bvid", bvid);
                p.put("cid", String.valueOf(cid));
                String url = signed(BASE + "/x/player/wbi/v2", p);
                getJson(url, new JsonCallback() {
                    @Override
                    public void onJson(JSONObject root) {
                        final BgmInfo out = parseBgmInfo(root);
                        if (!out.hasTitle()) {
                            requestTagBgm(bvid, cb);
                            return;
                        }
                        bgmCache.put(bvid, out);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.onBgm(out);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        requestTagBgm(bvid, cb);
                    }
                });
            }
        });
    }

    /**
     * The last step of the chain. Whatever parseTagBgm returns is cached, empty or not; a failed
     * request yields an empty BgmInfo without touching the cache.
     */
    private static void requestTagBgm(final String bvid, final BgmCallback cb) {
        String url = BASE + "/x/web-interface/view/detail?bvid="
                + Uri.encode(bvid, URI_ALLOWED);
        getJson(url, new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                final BgmInfo out = parseTagBgm(root);
                bgmCache.put(bvid, out);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBgm(out);
                    }
                });
            }

            @Override
            public void onError(String message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBgm(new BgmInfo("", "", ""));
                    }
                });
            }
        });
    }

    /**
     * Each field is the first non-empty value among a few candidate keys, in the listed order. A
     * missing data or bgm_info object gives an empty BgmInfo, which makes the caller fall back to
     * tags.
     */
    private static BgmInfo parseBgmInfo(JSONObject root) {
        if (root == null) {
            return new BgmInfo("", "", "");
        }
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            return new BgmInfo("", "", "");
        }
        JSONObject bgm = data.optJSONObject("bgm_info");
        if (bgm == null) {
            return new BgmInfo("", "", "");
        }
        String title = firstNonEmpty(bgm,
                "music_title", "title", "song_title", "name");
        String musicId = firstNonEmpty(bgm,
                "music_id", "mid", "id");
        String link = firstNonEmpty(bgm,
                "jump_url", "link", "url");
        return new BgmInfo(BgmNameParser.cleanName(title), musicId, link);
    }

    /**
     * Returns the first tag whose tag_type equals "bgm" ignoring case, using its tag_name as the
     * title. Later bgm tags are ignored, and no such tag gives an empty result.
     */
    private static BgmInfo parseTagBgm(JSONObject root) {
        if (root == null) {
            return new BgmInfo("", "", "");
        }
        JSONObject data = root.optJSONObject("data");
        if (data == null) {
            return new BgmInfo("", "", "");
        }
        JSONArray tags = data.optJSONArray("Tags");
        if (tags == null) {
            return new BgmInfo("", "", "");
        }
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null) {
                continue;
            }
            String type = tag.optString("tag_type", "");
            if (!"bgm".equalsIgnoreCase(type)) {
                continue;
            }
            String title = tag.optString("tag_name", "");
            String musicId = firstNonEmpty(tag, "music_id", "mid");
            String link = firstNonEmpty(tag, "jump_url", "link");
            return new BgmInfo(BgmNameParser.cleanName(title), musicId, link);
        }
        return new BgmInfo("", "", "");
    }

    /**
     * optString turns numbers into text, so a numeric music_id such as 123 comes back as "123". If
     * every key is missing or empty the result is "".
     */
    private static String firstNonEmpty(JSONObject obj, String... keys) {
        for (String key : keys) {
            String v = obj.optString(key, "");
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /**
     * Signed stream-URL request for one page (cid) of a video; the fixed fnval, fnver, fourk and
     * platform values are sent as given and are part of the signed query.
     */
    public static void playUrl(final String bvid, final long cid, final DataCallback cb) {
        ensureWbi(new Runnable() {
            @Override
            public void run() {
                Map<String, String> p = new TreeMap<String, String>();
                p.put("bvid", bvid);
                p.put("cid", String.valueOf(cid));
                p.put("fnval", "16");
                p.put("fnver", "0");
                p.put("fourk", "1");
                p.put("platform", "web");
                getData(signed(BASE + "/x/player/wbi/playurl", p), cb);
            }
        });
    }

    /**
     * Unwraps the standard {code, message, data} envelope. A code of 0 yields data (or {} when
     * absent); anything else becomes a KIND_API error carrying that code, -1 when the field is
     * missing.
     */
    private static void getData(String url, final DataCallback cb) {
        getJson(url, new JsonCallback() {
            @Override
            public void onJson(JSONObject root) {
                int code = root.optInt("code", -1);
                if (code == 0) {
                    JSONObject data = root.optJSONObject("data");
                    cb.onData(data == null ? new JSONObject() : data);
                } else {
                    cb.onError(root.optString("message", "请求失败(code=" + code + ")"), KIND_API, code);
                }
            }

            @Override
            public void onError(String message) {
                cb.onError(message);
            }

            @Override
            public void onError(String message, int errKind, int errCode) {
                cb.onError(message, errKind, errCode);
            }
        });
    }

    /**
     * With no client this reports a KIND_LOCAL error synchronously on the caller's thread. Every
     * other outcome is posted to the main thread.
     */
    private static void getJson(String url, final JsonCallback cb) {
        OkHttpClient c = client;
        if (c == null) {
            cb.onError("网络组件未初始化", KIND_LOCAL, -1);
            return;
        }
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", UA)
                .header("Referer", "https://www.bilibili.com/")
                .header("Accept", "application/json, text/plain, */*")
                .build();
        c.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final String msg = e.getMessage() == null ? "网络错误" : e.getMessage();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(msg, KIND_NETWORK, -1);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr;
                // The body is fully read into a string here on the OkHttp thread, and
                // try-with-resources closes it; only that string crosses to the main thread.
                try (ResponseBody b = response.body()) {
                    bodyStr = b == null ? "" : b.string();
                } catch (IOException e) {
                    // A connection lost while the body is read fails like one lost before it.
                    onFailure(call, e);
                    return;
                }
                final String bodyText = bodyStr == null ? "" : bodyStr;
                final boolean okResponse = response.isSuccessful();
                final int httpCode = response.code();
                // Status and success are captured first, so nothing in the posted runnable needs
                // the closed response.
                response.close();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-2xx status is reported as KIND_HTTP with the status code, and its
                        // body is never parsed.
                        if (!okResponse) {
                            cb.onError("HTTP " + httpCode, KIND_HTTP, httpCode);
                            return;
                        }
                        try {
                            cb.onJson(new JSONObject(bodyText));
                        } catch (Exception e) {
                            String head = bodyText == null ? "" : bodyText;
                            // Only the first 120 characters of an unparseable body go into the
                            // error message, which keeps an HTML error page from flooding it.
                            if (head.length() > 120) {
                                head = head.substring(0, 120);
                            }
                            cb.onError("响应解析失败: " + head, KIND_LOCAL, -1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Error kinds passed as errKind: transport failure, non-2xx status, non-zero API code, and
     * failures inside this class (no client, unparseable body).
     */
    public static final int KIND_NETWORK = 1;
    public static final int KIND_HTTP = 2;
    public static final int KIND_API = 3;
    public static final int KIND_LOCAL = 4;

    // Guesses from the error kind, code and message whether the video is gone or blocked.
    public static boolean isVideoDead(int errKind, int errCode, String message) {
        if (errKind == KIND_NETWORK || errKind == KIND_LOCAL) {
            return false;
        }
        if (errKind == KIND_API && errCode == -404) {
            return true;
        }
        if (message == null) {
            return false;
        }
        return message.contains("不存在")
                || message.contains("已被删除")
                || message.contains("已删除")
                || message.contains("已失效")
                || message.contains("失效")
                || message.contains("啥都木有")
                || message.contains("下架")
                || message.contains("不可观看")
                || message.contains("无法观看")
                || message.contains("无版权")
                || message.contains("版权")
                || message.contains("地区")
                || message.contains("区域")
                || message.contains("无法播放")
                || message.contains("不能播放");
    }

    private static final int[] MIXIN_ENC = {
            46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45,
            35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14, 39, 12, 38,
            41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60,
            51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63, 57, 62, 11, 36,
            20, 34, 44, 52
    };

    // Permutes img+sub keys by MIXIN_ENC and keeps the first 32 characters.
    private static String mixinKey() {
        String raw = wbiImgKey + wbiSubKey;
        StringBuilder sb = new StringBuilder(32);
        for (int i : MIXIN_ENC) {
            if (i < raw.length()) {
                sb.append(raw.charAt(i));
            }
        }
        String k = sb.toString();
        return k.length() > 32 ? k.substring(0, 32) : k;
    }

    /**
     * The unreserved characters that Uri.encode leaves as they are; everything else is
     * percent-encoded as UTF-8, so a space becomes %20.
     */
    private static final String URI_ALLOWED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";

    // Builds a WBI-signed URL: sorted query + wts timestamp + w_rid = md5(query + mixin key).
    private static String signed(String base, Map<String, String> params) {
        HttpUrl parsed = HttpUrl.parse(base);
        if (parsed == null) {
            return base;
        }
        HttpUrl.Builder b = parsed.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        HttpUrl url = b.build();
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (int i = 0; i < url.querySize(); i++) {
            sorted.put(url.queryParameterName(i), url.queryParameterValue(i));
        }
        StringBuilder qs = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue();
            // These characters are stripped from every value before encoding and hashing, so the
            // value sent is the stripped one.
            v = v.replace("!", "").replace("'", "").replace("(", "").replace(")", "").replace("*", "");
            if (qs.length() > 0) {
                qs.append('&');
            }
            qs.append(e.getKey()).append('=')
                    .append(Uri.encode(v, URI_ALLOWED));
        }
        // wts is in whole seconds, not milliseconds.
        long wts = System.currentTimeMillis() / 1000L;
        String toSign = qs + "&wts=" + wts;
        String wRid = md5(toSign + mixinKey());
        String path = url.encodedPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // The URL is rebuilt from scheme, host and path only, so any port in base is dropped.
        return url.scheme() + "://" + url.host() + path + "?" + toSign + "&w_rid=" + wRid;
    }

    /**
     * Produces 32 lowercase hex digits from the UTF-8 bytes; b & 0xff keeps negative bytes from
     * printing as ffffff.. sequences. Any exception yields "".
     */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Immutable BGM result. Null inputs become "", so readers never need a null check and hasTitle
     * is just an emptiness test.
     */
    public static final class BgmInfo {
        public final String title;
        public final String musicId;
        public final String link;

        BgmInfo(String title, String musicId, String link) {
            this.title = title == null ? "" : title;
            this.musicId = musicId == null ? "" : musicId;
            this.link = link == null ? "" : link;
        }

        public boolean hasTitle() {
            return !title.isEmpty();
        }
    }

    public interface BgmCallback {
        void onBgm(BgmInfo info);
    }

    /**
     * The three-argument onError defaults to the one-argument form, so an implementation that
     * overrides only the short form still works but loses the kind and code.
     */
    public interface JsonCallback {
        void onJson(JSONObject root);

        void onError(String message);

        default void onError(String message, int errKind, int errCode) {
            onError(message);
        }
    }

    /**
     * Same default delegation as JsonCallback. getData and pagelist forward errors through the
     * three-argument form so that kinds and codes survive when the caller overrides it.
     */
    public interface DataCallback {
        void onData(JSONObject data);

        void onError(String message);

        default void onError(String message, int errKind, int errCode) {
            onError(message);
        }
    }
}
