/*
 * Stand-in for the remote services the app calls, for runs and tests on this machine: one HTTPS
 * server on 127.0.0.1:443 that answers, by the Host header, the video site's API and passport
 * (api/passport.bilibili.com), its cover and audio hosts (i0.hdslb.com,
 * upos-sz-mirror.bilivideo.com), the lyric providers (music.163.com, c.y.qq.com,
 * songsearch.kugou.com, m.kugou.com) and the release host (gitee.com). Answers are computed from
 * the request and the small catalogue below; audio is made here as WAV tones and covers as PNGs.
 * The JVM is pointed here by a hosts file and a trust store (stubs/setup.sh).
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    // ===== Catalogue =====

    /** A song that videos cover and lyric providers know; lyrics false means no provider has it. */
    static final class Song {
        final String name, artist;
        final int seconds;
        final boolean lyrics;

        Song(String name, String artist, int seconds, boolean lyrics) {
            this.name = name;
            this.artist = artist;
            this.seconds = seconds;
            this.lyrics = lyrics;
        }
    }

    static final class Video {
        final String bvid, title, upper;
        final long aid;
        final Song song;
        final int pages;
        final boolean dead;

        Video(long aid, String bvid, String title, String upper, Song song, int pages, boolean dead) {
            this.aid = aid;
            this.bvid = bvid;
            this.title = title;
            this.upper = upper;
            this.song = song;
            this.pages = pages;
            this.dead = dead;
        }

        long cid(int page) {
            // Page ids are derived from the aid here, so the page-1 id of aid 102 is 1021 and its
            // page-2 id is 1022; the site's cids are separate numbers that cannot be computed this
            // way. The playurl range check and the audio frequency both rely on this derivation.
            return aid * 10 + page;
        }
    }

    static final class Folder {
        final long id, owner;
        final String title;
        final List<Video> videos = new ArrayList<>();

        Folder(long id, long owner, String title) {
            this.id = id;
            this.owner = owner;
            this.title = title;
        }
    }

    static final class User {
        final long mid;
        final String name, sign, login, password;
        final List<Folder> created = new ArrayList<>();
        final List<Folder> collected = new ArrayList<>();

        User(long mid, String name, String sign, String login, String password) {
            this.mid = mid;
            this.name = name;
            this.sign = sign;
            this.login = login;
            this.password = password;
        }
    }

    static final String[][] SONGS = {
            {"晴天", "周杰伦"}, {"七里香", "周杰伦"}, {"稻香", "周杰伦"}, {"青花瓷", "周杰伦"},
            {"夜曲", "周杰伦"}, {"后来", "刘若英"}, {"十年", "陈奕迅"}, {"好久不见", "陈奕迅"},
            {"富士山下", "陈奕迅"}, {"演员", "薛之谦"}, {"平凡之路", "朴树"}, {"光年之外", "邓紫棋"},
            {"倔强", "五月天"}, {"小幸运", "田馥甄"}, {"海阔天空", "Beyond"}, {"红豆", "王菲"},
            {"小情歌", "苏打绿"}, {"追光者", "岑宁儿"}, {"泡沫", "邓紫棋"}, {"浮夸", "陈奕迅"},
            {"那些花儿", "朴树"}, {"突然好想你", "五月天"}, {"真的爱你", "Beyond"}, {"匆匆那年", "王菲"},
            {"丑八怪", "薛之谦"}, {"告白气球", "周杰伦"},
    };
    /** The one song no provider has lyrics for. */
    static final String SONG_WITHOUT_LYRICS = "夜曲";
    static final int QUALITY_LOW = 30216, QUALITY_HIGH = 30280;

    final List<Song> songs = new ArrayList<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<Long, Folder> folders = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> qrKeys = new ConcurrentHashMap<>();
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    final Map<String, byte[]> audioCache = new ConcurrentHashMap<>();
    final String imgKey = "7cd084941338484aae1ad9425b84077c";
    final String subKey = "4932caff0ff746eab6f01bf08b70ac45";

    StubServer() {
        for (int i = 0; i < SONGS.length; i++) {
            String name = SONGS[i][0];
            songs.add(new Song(name, SONGS[i][1], 90 + 10 * (i % 5), !SONG_WITHOUT_LYRICS.equals(name)));
        }
        User musician = user(new User(1001, "测试音乐人", "翻唱与现场", "tester", "secret"));
        User other = user(new User(1002, "另一位UP主", "只收藏好歌", "other", "secret2"));
        user(new User(1003, "测试歌手", "还没有收藏夹", "singer", "secret3"));
        Folder favourites = folder(new Folder(2001, musician.mid, "翻唱合集"));
        Folder small = folder(new Folder(2002, musician.mid, "现场"));
        Folder shared = folder(new Folder(2003, other.mid, "好歌分享"));
        musician.created.add(favourites);
        musician.created.add(small);
        musician.collected.add(shared);
        other.created.add(shared);
        String[] formats = {"【翻唱】%s - %s", "%s（cover %s）", "《%s》%s 现场版"};
        for (int i = 0; i < 24; i++) {
            Song song = songs.get(i);
            String title = String.format(formats[i % 3], song.name, song.artist);
            Video v = video(new Video(100 + i, String.format(Locale.ROOT, "BV1stub%05d", 100 + i), title,
                    i % 2 == 0 ? musician.name : other.name, song, i == 2 ? 2 : 1, false));
            favourites.videos.add(v);
            if (i < 3) small.videos.add(v);
        }
        // A removed video stays listed in the folder, as the site does.
        favourites.videos.add(6, video(new Video(99, "BV1stubGONE1", "已失效视频", "", songs.get(25), 1, true)));
        shared.videos.add(videos.get("BV1stub00105"));
        shared.videos.add(videos.get("BV1stub00106"));
    }

    User user(User u) { users.put(u.mid, u); return u; }
    Folder folder(Folder f) { folders.put(f.id, f); return f; }
    Video video(Video v) { videos.put(v.bvid, v); return v; }

    // ===== Server =====

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "target/stub";
        start(dir);
        System.out.println("stub server on https://127.0.0.1:443 (" + dir + ")");
    }

    /** Starts the server unless one already listens (started earlier in this JVM or by hand). */
    public static void ensure(String dir) {
        try {
            start(dir);
        } catch (BindException alreadyRunning) {
            // Port taken: the stand-in is already up.
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    static void start(String dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/stub.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer();
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            switch (host) {
                case "api.bilibili.com": api(ex, path, q); break;
                case "passport.bilibili.com": passport(ex, path, q); break;
                case "i0.hdslb.com": cover(ex, path); break;
                case "upos-sz-mirror.bilivideo.com": audio(ex, path); break;
                case "music.163.com": netease(ex, path, q); break;
                case "c.y.qq.com": qq(ex, path, q); break;
                case "songsearch.kugou.com":
                case "m.kugou.com": kugou(ex, path, q); break;
                case "gitee.com": gitee(ex, path); break;
                default: send(ex, 404, "text/plain", bytes("no such host: " + host));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ===== api.bilibili.com =====

    void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.contains("/wbi/") && !wbiValid(ex.getRequestURI().getRawQuery())) {
            json(ex, envelope(-403, "访问权限不足", null));
            return;
        }
        switch (path) {
            case "/x/frontend/finger/spi":
                json(ex, envelope(0, "0", obj("b_3", uuid(), "b_4", uuid())));
                return;
            case "/x/web-interface/nav": {
                User u = sessionUser(ex);
                String wbi = obj("img_url", "https://i0.hdslb.com/bfs/wbi/" + imgKey + ".png",
                        "sub_url", "https://i0.hdslb.com/bfs/wbi/" + subKey + ".png");
                if (u == null) {
                    json(ex, envelope(-101, "账号未登录", "{\"isLogin\":false,\"wbi_img\":" + wbi + "}"));
                } else {
                    json(ex, envelope(0, "0", "{\"isLogin\":true,\"mid\":" + u.mid + ",\"uname\":" + str(u.name)
                            + ",\"wbi_img\":" + wbi + "}"));
                }
                return;
            }
            case "/x/web-interface/wbi/search/all/v2": {
                String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (!keyword.isEmpty() && u.name.toLowerCase(Locale.ROOT).contains(keyword)) {
                        found.add(obj("mid", u.mid, "uname", u.name, "usign", u.sign, "fans", 100 * u.created.size(),
                                "upic", "//i0.hdslb.com/bfs/face/" + u.mid + ".png"));
                    }
                }
                // The video group of the result is always empty here, whereas the site's combined
                // search also returns matching videos; only user hits are found, by a
                // case-insensitive substring of the name.
                json(ex, envelope(0, "0", "{\"result\":[{\"result_type\":\"video\",\"data\":[]},"
                        + "{\"result_type\":\"bili_user\",\"data\":" + found + "}]}"));
                return;
            }
            case "/x/v3/fav/folder/created/list-all":
            case "/x/v3/fav/folder/collected/list": {
                User u = users.get(num(q.get("up_mid")));
                List<String> list = new ArrayList<>();
                if (u != null) {
                    for (Folder f : path.contains("created") ? u.created : u.collected) list.add(folderJson(f));
                }
                json(ex, envelope(0, "0", "{\"count\":" + list.size() + ",\"list\":" + list + "}"));
                return;
            }
            case "/x/v3/fav/resource/list": {
                Folder f = folders.get(num(q.get("media_id")));
                if (f == null) {
                    json(ex, envelope(-404, "啥都木有", null));
                    return;
                }
                int pn = (int) Math.max(1, num(q.get("pn")));
                int ps = (int) Math.max(1, num(q.getOrDefault("ps", "20")));
                List<String> medias = new ArrayList<>();
                for (int i = (pn - 1) * ps; i < Math.min(f.videos.size(), pn * ps); i++) {
                    Video v = f.videos.get(i);
                    medias.add(with(obj("id", v.aid, "bvid", v.bvid, "title", v.title, "cover", coverUrl(v.bvid),
                            "duration", v.dead ? 0 : v.song.seconds * v.pages, "page", v.pages),
                            "upper", obj("name", v.upper)));
                }
                json(ex, envelope(0, "0", "{\"info\":" + folderJson(f) + ",\"medias\":" + medias
                        + ",\"has_more\":" + (pn * ps < f.videos.size()) + "}"));
                return;
            }
            case "/x/player/pagelist": {
                Video v = live(q.get("bvid"));
                if (v == null) json(ex, envelope(-404, "啥都木有", null));
                else json(ex, envelope(0, "0", pagesJson(v)));
                return;
            }
            case "/x/web-interface/wbi/view": {
                Video v = live(q.get("bvid"));
                if (v == null) {
                    json(ex, envelope(-404, "啥都木有", null));
                    return;
                }
                String view = with(obj("bvid", v.bvid, "aid", v.aid, "cid", v.cid(1), "title", v.title,
                        "pic", coverUrl(v.bvid), "duration", v.song.seconds * v.pages), "owner", obj("name", v.upper));
                json(ex, envelope(0, "0", with(view, "pages", pagesJson(v))));
                return;
            }
            case "/x/player/wbi/v2": {
                Video v = live(q.get("bvid"));
                if (v == null) {
                    json(ex, envelope(-404, "啥都木有", null));
                    return;
                }
                // Every third video names its background music here; the tag lookup covers others.
                boolean bgm = v.aid % 3 == 0;
                json(ex, envelope(0, "0", bgm ? "{\"bgm_info\":" + obj("music_id", "MA" + v.aid,
                        "music_title", v.song.name, "jump_url", "https://music.bilibili.com/h5/music-detail?music_id=MA" + v.aid) + "}" : "{}"));
                return;
            }
            case "/x/web-interface/view/detail": {
                Video v = live(q.get("bvid"));
                if (v == null) {
                    json(ex, envelope(-404, "啥都木有", null));
                    return;
                }
                String tags = v.aid % 3 == 1 ? "[" + obj("tag_type", "bgm", "tag_name", "发现《" + v.song.name + "》") + "]" : "[]";
                json(ex, envelope(0, "0", "{\"Tags\":" + tags + "}"));
                return;
            }
            case "/x/player/wbi/playurl": {
                Video v = live(q.get("bvid"));
                long cid = num(q.get("cid"));
                if (v == null || cid < v.cid(1) || cid > v.cid(v.pages)) {
                    json(ex, envelope(-404, "啥都木有", null));
                    return;
                }
                List<String> audio = new ArrayList<>();
                for (int quality : new int[]{QUALITY_HIGH, QUALITY_LOW}) {
                    String url = "https://upos-sz-mirror.bilivideo.com/upgcxcode/" + v.bvid + "/" + cid + "-" + quality + ".wav";
                    audio.add(obj("id", quality, "bandwidth", quality == QUALITY_HIGH ? 192000 : 64000,
                            "baseUrl", url, "backupUrl", url + "?backup=1", "codecs", "wav"));
                }
                // The stand-in makes no pictures: the video stream carries the song's tone.
                String video = obj("id", 32, "bandwidth", 64000, "codecs", "avc1.64001F",
                        "baseUrl", "https://upos-sz-mirror.bilivideo.com/upgcxcode/" + v.bvid + "/" + cid + "-" + QUALITY_LOW + ".wav?video=32");
                json(ex, envelope(0, "0", "{\"dash\":{\"audio\":" + audio + ",\"video\":[" + video + "]}}"));
                return;
            }
            default:
                json(ex, envelope(-404, "啥都木有", null));
        }
    }

    Video live(String bvid) {
        Video v = bvid == null ? null : videos.get(bvid);
        return v == null || v.dead ? null : v;
    }

    String pagesJson(Video v) {
        List<String> pages = new ArrayList<>();
        for (int p = 1; p <= v.pages; p++) {
            pages.add(obj("cid", v.cid(p), "page", p, "part", v.pages == 1 ? v.title : "P" + p, "duration", v.song.seconds));
        }
        return pages.toString();
    }

    String folderJson(Folder f) {
        String cover = f.videos.isEmpty() ? "" : coverUrl(f.videos.get(0).bvid);
        return obj("id", f.id, "title", f.title, "media_count", f.videos.size(), "cover", cover, "mid", f.owner);
    }

    static String coverUrl(String bvid) {
        return "http://i0.hdslb.com/bfs/archive/" + bvid + ".png";
    }

    /** Checks w_rid as the site does: md5 of the query before it plus the mixin key of the two keys. */
    boolean wbiValid(String rawQuery) {
        if (rawQuery == null) return false;
        int at = rawQuery.lastIndexOf("&w_rid=");
        if (at < 0 || !rawQuery.contains("wts=")) return false;
        String raw = imgKey + subKey;
        StringBuilder mixin = new StringBuilder();
        for (int i : MIXIN) mixin.append(raw.charAt(i));
        return md5(rawQuery.substring(0, at) + mixin.substring(0, 32)).equals(rawQuery.substring(at + 7));
    }

    static final int[] MIXIN = {
            46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28,
            14, 39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21,
            56, 59, 6, 63, 57, 62, 11, 36, 20, 34, 44, 52
    };

    User sessionUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SESSDATA")) {
                Long mid = sessions.get(kv[1]);
                if (mid != null) return users.get(mid);
            }
        }
        return null;
    }

    // ===== passport.bilibili.com =====

    void passport(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/x/passport-login/web/qrcode/generate": {
                String key = uuid();
                qrKeys.put(key, 0L);
                json(ex, envelope(0, "0", obj("url", "https://passport.bilibili.com/h5-app/passport/login/scan?qrcode_key=" + key,
                        "qrcode_key", key)));
                return;
            }
            case "/x/passport-login/web/qrcode/poll": {
                String key = q.getOrDefault("qrcode_key", "");
                Long mid = qrKeys.get(key);
                if (mid == null) {
                    json(ex, envelope(0, "0", obj("code", 86038, "message", "二维码已失效", "url", "")));
                } else if (mid == 0L) {
                    json(ex, envelope(0, "0", obj("code", 86101, "message", "未扫码", "url", "")));
                } else {
                    qrKeys.remove(key);
                    setLoginCookies(ex, mid);
                    json(ex, envelope(0, "0", obj("code", 0, "message", "", "url", "")));
                }
                return;
            }
            case "/stub/confirm": {
                // Stands in for the phone: the scanning app confirms the key for a user.
                long mid = q.containsKey("mid") ? num(q.get("mid")) : 1001;
                boolean known = qrKeys.containsKey(q.getOrDefault("qrcode_key", "")) && users.containsKey(mid);
                if (known) qrKeys.put(q.get("qrcode_key"), mid);
                json(ex, envelope(known ? 0 : -404, known ? "0" : "二维码不存在", null));
                return;
            }
            case "/login":
                send(ex, 200, "text/html; charset=utf-8", bytes("<form method=\"post\" action=\"/stub/login\">"
                        + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>登录</button></form>"));
                return;
            case "/stub/login": {
                Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (User u : users.values()) {
                    if (u.login.equals(form.get("username")) && u.password.equals(form.get("password"))) {
                        setLoginCookies(ex, u.mid);
                        ex.getResponseHeaders().add("Location", "https://www.bilibili.com/");
                        send(ex, 302, "text/plain", new byte[0]);
                        return;
                    }
                }
                send(ex, 403, "text/plain", bytes("用户名或密码错误"));
                return;
            }
            default:
                json(ex, envelope(-404, "啥都木有", null));
        }
    }

    void setLoginCookies(HttpExchange ex, long mid) {
        String session = uuid();
        sessions.put(session, mid);
        Headers h = ex.getResponseHeaders();
        h.add("Set-Cookie", "SESSDATA=" + session + "; Domain=.bilibili.com; Path=/; HttpOnly; Secure");
        h.add("Set-Cookie", "bili_jct=" + md5(session) + "; Domain=.bilibili.com; Path=/");
        h.add("Set-Cookie", "DedeUserID=" + mid + "; Domain=.bilibili.com; Path=/");
    }

    // ===== Covers and audio =====

    void cover(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        int hash = name.hashCode();
        int rgb = 0x404040 | (hash & 0xBFBFBF);
        send(ex, 200, "image/png", png(64, 64, rgb));
    }

    /** Path /upgcxcode/{bvid}/{cid}-{quality}.wav: a tone per song, at the quality's bit rate. */
    void audio(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Video v = parts.length == 4 ? live(parts[2]) : null;
        String[] cq = parts.length == 4 ? parts[3].replace(".wav", "").split("-") : new String[0];
        if (v == null || cq.length != 2) {
            send(ex, 404, "text/plain", bytes("not found"));
            return;
        }
        boolean high = num(cq[1]) == QUALITY_HIGH;
        double freq = 220 + 30 * (v.aid - 100) + 7 * (num(cq[0]) - v.cid(1));
        byte[] wav = audioCache.computeIfAbsent(path, p -> wav(v.song.seconds, high ? 12000 : 8000, high ? 16 : 8, freq));
        sendRange(ex, "audio/wav", wav);
    }

    public static byte[] wav(int seconds, int rate, int bits, double freq) {
        int frames = seconds * rate;
        int bytesPer = bits / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + frames * bytesPer);
        writeAscii(out, "RIFF");
        le(out, 36 + frames * bytesPer, 4);
        writeAscii(out, "WAVEfmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * bytesPer, 4);
        le(out, bytesPer, 2);
        le(out, bits, 2);
        writeAscii(out, "data");
        le(out, frames * bytesPer, 4);
        for (int i = 0; i < frames; i++) {
            double s = 0.4 * Math.sin(2 * Math.PI * freq * i / rate);
            if (bits == 8) out.write((int) Math.round(128 + 127 * s));
            else le(out, (int) Math.round(32767 * s), 2);
        }
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + w * 3) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be(ihdr, w);
        be(ihdr, h);
        ihdr.writeBytes(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        be(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be(out, (int) crc.getValue());
    }

    // ===== Lyric providers and song charts =====

    List<Song> searchSongs(String keyword) {
        String k = norm(keyword);
        List<Song> out = new ArrayList<>();
        for (Song s : songs) {
            String n = norm(s.name);
            if (!k.isEmpty() && (k.contains(n) || n.contains(k))) out.add(s);
        }
        return out;
    }

    Song songById(String id) {
        for (Song s : songs) if (songId(s).equals(id)) return s;
        return null;
    }

    static String songId(Song s) {
        return md5(s.name + "|" + s.artist).substring(0, 12);
    }

    static String lrc(Song s) {
        StringBuilder sb = new StringBuilder("[ti:" + s.name + "]\n[ar:" + s.artist + "]\n");
        for (int t = 0, line = 1; t < s.seconds; t += 2, line++) {
            sb.append(String.format(Locale.ROOT, "[%02d:%02d.00]%s 第%d句\n", t / 60, t % 60, s.name, line));
        }
        return sb.toString();
    }

    void netease(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/search/get/web")) {
            List<String> list = new ArrayList<>();
            for (Song s : searchSongs(q.getOrDefault("s", ""))) {
                list.add(with(obj("id", Long.parseLong(songId(s), 16), "name", s.name, "duration", s.seconds * 1000L),
                        "artists", "[" + obj("name", s.artist) + "]"));
            }
            json(ex, "{\"code\":200,\"result\":{\"songs\":" + list + ",\"songCount\":" + list.size() + "}}");
        } else if (path.equals("/api/song/lyric")) {
            Song s = null;
            for (Song candidate : songs) if (Long.parseLong(songId(candidate), 16) == num(q.get("id"))) s = candidate;
            if (s == null) json(ex, "{\"code\":404,\"message\":\"歌曲不存在\"}");
            else json(ex, "{\"code\":200,\"lrc\":" + obj("lyric", s.lyrics ? lrc(s) : "") + "}");
        } else if (path.equals("/api/playlist/detail")) {
            // Each chart lists the songs in its own order, starting at an offset taken from its id.
            long id = num(q.get("id"));
            List<String> tracks = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                Song s = songs.get((int) ((id + i) % songs.size()));
                tracks.add(with(obj("name", s.name), "artists", "[" + obj("name", s.artist) + "]"));
            }
            json(ex, "{\"code\":200,\"result\":{\"id\":" + id + ",\"tracks\":" + tracks + "}}");
        } else {
            json(ex, "{\"code\":404,\"message\":\"not found\"}");
        }
    }

    void qq(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/soso/fcgi-bin/client_search_cp")) {
            List<String> list = new ArrayList<>();
            for (Song s : searchSongs(q.getOrDefault("w", ""))) {
                list.add(with(obj("songmid", songId(s), "songname", s.name, "interval", s.seconds),
                        "singer", "[" + obj("name", s.artist) + "]"));
            }
            json(ex, "{\"code\":0,\"data\":{\"song\":{\"list\":" + list + "}}}");
        } else if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
            Song s = songById(q.getOrDefault("songmid", ""));
            String lyric = s == null || !s.lyrics ? "" : lrc(s);
            if (!"1".equals(q.get("nobase64"))) lyric = Base64.getEncoder().encodeToString(bytes(lyric));
            json(ex, s == null ? "{\"code\":-1901}" : "{\"code\":0,\"lyric\":" + str(lyric) + "}");
        } else if (path.equals("/v8/fcg-bin/fcg_v8_toplist_cp.fcg")) {
            long top = num(q.get("topid"));
            List<String> list = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                Song s = songs.get((int) ((top * 3 + i) % songs.size()));
                list.add(with(obj("songname", s.name), "singer", "[" + obj("name", s.artist) + "]"));
            }
            json(ex, "{\"code\":0,\"songlist\":" + list + "}");
        } else {
            json(ex, "{\"code\":-1,\"message\":\"not found\"}");
        }
    }

    void kugou(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/song_search_v2")) {
            List<String> list = new ArrayList<>();
            for (Song s : searchSongs(q.getOrDefault("keyword", ""))) {
                list.add(obj("FileHash", songId(s).toUpperCase(Locale.ROOT), "SongName", s.name, "SingerName", s.artist,
                        "Duration", s.seconds));
            }
            json(ex, "{\"status\":1,\"data\":{\"lists\":" + list + "}}");
        } else if (path.equals("/app/i/krc.php")) {
            Song s = songById(q.getOrDefault("hash", "").toLowerCase(Locale.ROOT));
            send(ex, 200, "text/plain; charset=utf-8", bytes(s == null || !s.lyrics ? "" : lrc(s).replace("&", "&amp;")));
        } else {
            send(ex, 404, "text/plain", bytes("not found"));
        }
    }

    // ===== Releases =====

    static final String RELEASE_TAG = "v9.9.9";

    void gitee(HttpExchange ex, String path) throws IOException {
        String repo = "/example-owner/b-music";
        if (path.equals("/api/v5/repos" + repo + "/releases")) {
            String asset = "https://gitee.com" + repo + "/releases/download/" + RELEASE_TAG + "/bmusic-" + RELEASE_TAG + ".apk";
            json(ex, "[" + obj("tag_name", "v0.1.0-beta", "prerelease", true, "draft", false, "body", "测试版")
                    + "," + with(obj("tag_name", RELEASE_TAG, "prerelease", false, "draft", false, "body", "修复若干问题",
                    "html_url", "https://gitee.com" + repo + "/releases/tag/" + RELEASE_TAG),
                    "assets", "[" + obj("browser_download_url", asset) + "]") + "]");
        } else if (path.startsWith(repo + "/releases/download/") && path.endsWith(".apk")) {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(bytes("<manifest package=\"com.gg.bmusic\" versionName=\"" + RELEASE_TAG + "\"/>"));
                zip.closeEntry();
            }
            send(ex, 200, "application/vnd.android.package-archive", apk.toByteArray());
        } else {
            send(ex, 404, "application/json", bytes("{\"message\":\"Not Found\"}"));
        }
    }

    // ===== Helpers =====

    static String envelope(int code, String message, String data) {
        return "{\"code\":" + code + ",\"message\":" + str(message) + ",\"ttl\":1"
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    /** A JSON object from key, value pairs; strings are quoted, numbers and booleans are not. */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(str(String.valueOf(kv[i]))).append(':');
            Object v = kv[i + 1];
            sb.append(v instanceof Number || v instanceof Boolean ? String.valueOf(v) : str(String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    /** Adds a member whose value is already JSON to a JSON object. */
    static String with(String object, String key, String json) {
        return object.substring(0, object.length() - 1) + "," + str(key) + ":" + json + "}";
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    static long num(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{IsHan}a-z0-9]", "");
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes(s))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) out.write(v >> (8 * i));
    }

    static void be(ByteArrayOutputStream out, int v) {
        for (int i = 3; i >= 0; i--) out.write(v >> (8 * i));
    }

    static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(body));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Serves a body whole or, for a "bytes=a-b" Range header, the part asked for. */
    static void sendRange(HttpExchange ex, String type, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, body);
            return;
        }
        String[] ab = range.substring(6).split("-", 2);
        // A suffix range longer than the body gives a negative start and so a 416 here, whereas
        // HTTP serves the whole body in that case. For example, "bytes=-99999" on a 1000-byte body
        // gives start -98999.
        long start = ab[0].isEmpty() ? body.length - num(ab[1]) : num(ab[0]);
        // A header naming several ranges, such as "bytes=0-1,5-6", makes num fail on "1,5-6" and
        // return -1, so end falls below start and the answer is 416; HTTP servers may instead send
        // a multipart answer or the whole body.
        long end = ab.length < 2 || ab[1].isEmpty() || ab[0].isEmpty() ? body.length - 1 : Math.min(num(ab[1]), body.length - 1);
        if (start < 0 || start >= body.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(body, (int) start, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        send(ex, 206, type, part);
    }
}
