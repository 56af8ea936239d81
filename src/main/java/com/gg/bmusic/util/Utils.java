/*
 * Stateless helpers: they rewrite URLs to https, format millisecond durations as clock strings and
 * map an audio quality id to a short bitrate label.
 */
package com.gg.bmusic.util;

import java.util.Locale;

/**
 * 通用工具函数。
 */
public final class Utils {

    private Utils() {
    }

    /**
     * 把 protocol-relative 或 http 的 URL 归一化为 https。
     */
    public static String normalizeUrl(String url) {
        // Null becomes an empty string, so callers always get a non-null result.
        if (url == null) {
            return "";
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * 毫秒转成 mm:ss 或 h:mm:ss 的人类可读串。
     */
    public static String formatTime(long millis) {
        // Negative input is clamped to 0 and sub-second parts are truncated; 3,725,000 ms gives
        // "1:02:05" and 65,000 ms gives "01:05".
        long seconds = millis < 0 ? 0 : millis / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * 根据音质 ID 返回码率标签；未知 ID 时按带宽显示。
     */
    public static String qualityLabel(long qualityId, long bandwidth) {
        // The listed ids get fixed labels, and two of them share one label.
        switch ((int) qualityId) {
            case 30216: return "64K";
            case 30232: return "132K";
            case 30280: return "192K";
            case 30250: return "杜比";
            case 30251:
            case 30252: return "Hi-Res";
            default:
                // Example: bandwidth 192,000 gives "192K"; zero or negative gives the fallback
                // label.
                return bandwidth > 0 ? (bandwidth / 1000) + "K" : "默认";
        }
    }
}
