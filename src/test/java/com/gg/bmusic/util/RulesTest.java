/*
 * Tests rules that need no UI: LRC and title parsing, loudness gain and LUFS measurement,
 * statistics ranges and duration text, the persistent cookie jar, song library merging, dead-video
 * and version checks, audio sniffing, and the MediaValidator callback. Each case fixes exact
 * outputs for chosen inputs, including null, empty, NaN and failing ones.
 */
package com.gg.bmusic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.api.PersistentCookieJar;
import com.gg.bmusic.api.ReleaseApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.LyricsLine;
import com.gg.bmusic.model.SongEntry;
import com.gg.bmusic.storage.SongLibraryStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** The rules the jobs rest on, each with its branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void lrcParsing() {
        // The input mixes a tag line with no time, a CRLF, a line with two stamps, a blank line
        // and a "mm:ss:xx" stamp. The result is four lines sorted by time: 1000 and 9000 from the
        // two-stamp line, 3200 from [00:03:20] and 5500 from [00:05.50].
        List<LyricsLine> lines = LyricsParser.parse("[ti:晴天]\n[00:05.50]第二句\r\n[00:01.00][00:09]重复\n\n[00:03:20]第一句");
        assertEquals(4, lines.size());
        assertEquals(1000, lines.get(0).timeMs);
        assertEquals("重复", lines.get(0).text);
        assertEquals(3200, lines.get(1).timeMs);
        assertEquals(5500, lines.get(2).timeMs);
        assertEquals(9000, lines.get(3).timeMs);
        // Null input gives an empty list.
        assertTrue(LyricsParser.parse(null).isEmpty());
    }

    @Test
    public void titleParsingFindsTheSongName() {
        // Bracketed tags, book-title marks and the artist after the name are stripped; the second
        // argument passes the uploader's name.
        assertEquals("晴天", SongTitleParser.parse("【翻唱】晴天 - 周杰伦").primary);
        assertEquals("青花瓷", SongTitleParser.parse("《青花瓷》周杰伦 现场版").primary);
        assertEquals("稻香", SongTitleParser.parse("稻香（cover 周杰伦）", "翻唱小王").primary);
        // The song-title library is matched first.
        assertEquals("七里香", SongTitleParser.parseWithLibrary("超好听的七里香翻唱", "", Arrays.asList(new SongEntry("七里香", "周杰伦"))).primary);
    }

    @Test
    public void loudnessGainAndMeasurement() {
        // These cases fit gain = target − measured, kept between −24 and 0. So −18 − (−10) = −8,
        // the +7 for −25 becomes 0, the −28 for 10 becomes −24, and NaN gives 0.
        assertEquals(-8.0, LoudnessMeter.gainDbFor(-10, -18), 1e-9);
        assertEquals(0.0, LoudnessMeter.gainDbFor(-25, -18), 1e-9);
        assertEquals(-24.0, LoudnessMeter.gainDbFor(10, -18), 1e-9);
        assertEquals(0.0, LoudnessMeter.gainDbFor(Double.NaN, -18), 1e-9);
        // Volume is 10^(dB/20): −6 dB gives about 0.501, and +3 dB is capped at 1.
        assertEquals(0.501f, LoudnessMeter.gainToVolume(-6), 0.001f);
        assertEquals(1f, LoudnessMeter.gainToVolume(3), 0f);
        // Three seconds of a full-scale 1 kHz sine, mono at 48 kHz, measure about −3 LUFS, give or
        // take 0.5.
        short[] sine = new short[48000 * 3];
        for (int i = 0; i < sine.length; i++) sine[i] = (short) (32767 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        assertEquals(-3.0, LoudnessMeter.integratedLufs(sine, 1, 48000), 0.5);
        // Empty input measures NaN.
        assertTrue(Double.isNaN(LoudnessMeter.integratedLufs(new short[0], 1, 48000)));
    }

    @Test
    public void statisticsRangesStartWhereTheyShould() {
        assertEquals(0L, PlayStatistics.sinceOf(PlayStatistics.RANGE_ALL));
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The today range starts at local midnight, built here with Calendar.
        assertEquals(today.getTimeInMillis(), PlayStatistics.sinceOf(PlayStatistics.RANGE_TODAY));
        // The 7-day range starts later than the 30-day one.
        assertTrue(PlayStatistics.sinceOf(PlayStatistics.RANGE_7_DAYS) > PlayStatistics.sinceOf(PlayStatistics.RANGE_30_DAYS));
        // 723000 ms is 12 min 3 s. 3723000 ms is 1 h 2 min 3 s, and the seconds are left out once
        // there are hours.
        assertEquals("12 分 3 秒", PlayStatistics.formatDuration(723_000));
        assertEquals("1 小时 2 分", PlayStatistics.formatDuration(3_723_000));
    }

    @Test
    public void loginCookiesPersistAndClear() {
        PersistentCookieJar jar = new PersistentCookieJar(RuntimeEnvironment.getApplication());
        HttpUrl passport = HttpUrl.get("https://passport.bilibili.com/x/passport-login/web/qrcode/poll");
        jar.saveFromResponse(passport, Arrays.asList(
                Cookie.parse(passport, "SESSDATA=abc; Domain=.bilibili.com; Path=/"),
                Cookie.parse(passport, "buvid3=xyz; Domain=.bilibili.com; Path=/")));
        // A second jar on the same context returns the saved cookies, so they outlive the first
        // jar.
        PersistentCookieJar reopened = new PersistentCookieJar(RuntimeEnvironment.getApplication());
        // Cookies with Domain=.bilibili.com also go to the api host.
        String header = reopened.cookieHeaderFor(HttpUrl.get("https://api.bilibili.com/x/web-interface/nav"));
        assertTrue(header, header.contains("SESSDATA=abc") && header.contains("buvid3=xyz"));
        // Another domain gets no cookies.
        assertTrue(reopened.loadForRequest(HttpUrl.get("https://music.163.com/")).isEmpty());
        // A cookie set without a domain goes back to its own host alone.
        reopened.saveFromResponse(passport, Arrays.asList(Cookie.parse(passport, "ticket=t1; Path=/")));
        assertTrue(reopened.cookieHeaderFor(passport).contains("ticket=t1"));
        assertFalse(reopened.cookieHeaderFor(HttpUrl.get("https://music.163.com/")).contains("ticket"));
        // Clearing login cookies removes SESSDATA but keeps buvid3.
        reopened.clearLoginCookies();
        header = reopened.cookieHeaderFor(HttpUrl.get("https://api.bilibili.com/"));
        assertFalse(header.contains("SESSDATA"));
        assertTrue(header.contains("buvid3=xyz"));
    }

    @Test
    public void songLibraryMergeKeepsStoredEntries() {
        SongLibraryStore.init(RuntimeEnvironment.getApplication());
        int seed = SongLibraryStore.size();
        // Four entries are saved under source "测试", but the size grows by two, not four.
        SongLibraryStore.save(Arrays.asList(new SongEntry("晴天", "别人"), new SongEntry("新歌名", "新歌手"),
                new SongEntry("晴天", "周杰伦"), new SongEntry("x", "")), "测试", 1L);
        assertEquals(seed + 2, SongLibraryStore.size());
        assertEquals("测试", SongLibraryStore.source());
        SongLibraryStore.resetToSeed();
        assertEquals(seed, SongLibraryStore.size());
    }

    @Test
    public void deadVideosAndVersionsAreRecognised() {
        // A video counts as dead on API code −404 or on an HTTP body saying it has expired. A
        // network error never counts, and −403 for lacking access does not count.
        assertTrue(BiliApi.isVideoDead(BiliApi.KIND_API, -404, ""));
        assertTrue(BiliApi.isVideoDead(BiliApi.KIND_HTTP, 200, "视频已失效"));
        assertFalse(BiliApi.isVideoDead(BiliApi.KIND_NETWORK, -404, "不存在"));
        assertFalse(BiliApi.isVideoDead(BiliApi.KIND_API, -403, "访问权限不足"));
        // A leading "v" is ignored and parts compare as numbers, so 10 > 9; a missing part equals
        // 0, so 1.2 equals 1.2.0.
        assertTrue(ReleaseApi.compareVersions("v1.2.10", "1.2.9") > 0);
        assertEquals(0, ReleaseApi.compareVersions("1.2", "1.2.0"));
        assertTrue(ReleaseApi.compareVersions("1.0.0", "v9.9.9") < 0);
        // Bytes 4–7 spell "ftyp" followed by brand "M4A ", which gives "m4a"; four unknown bytes
        // give "".
        assertEquals("m4a", AudioFormatSniffer.extensionOf(new byte[]{0, 0, 0, 32, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '}, 12));
        assertEquals("", AudioFormatSniffer.extensionOf(new byte[]{1, 2, 3, 4}, 4));
        // Items without a bvid are dead at once, and the result comes once.
        int[] results = {0};
        MediaValidator.filterDead(Arrays.asList(new BiliMedia(), new BiliMedia()), new MediaValidator.Callback() {
            @Override public void onProgress(int done, int total) {}
            @Override public void onDone(List<BiliMedia> alive, int removed, int unverified) {
                results[0]++;
                assertEquals(2, removed);
            }
        });
        // onDone has run exactly once by the time filterDead returns.
        assertEquals(1, results[0]);
    }
}
