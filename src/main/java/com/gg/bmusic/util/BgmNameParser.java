/*
 * Cleans background-music titles and extracts MA-prefixed music ids with regular expressions; it
 * keeps no state, and its string methods return an empty string rather than null for missing
 * input.
 */
package com.gg.bmusic.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 背景音乐标题解析：
 * - 去掉《》提取歌名
 * - 去掉"背景音乐"/"BGM"等前缀
 * - 识别 MA / ma 开头的 music_id
 */
public final class BgmNameParser {

    private static final Pattern BOOK = Pattern.compile("《([^》]+)》");
    private static final Pattern PREFIX = Pattern.compile("^(背景音乐|背景乐|BGM|bgm|Bgm)\\s*[:：]\\s*");
    private static final Pattern MUSIC_ID = Pattern.compile("^(MA\\d+)$", Pattern.CASE_INSENSITIVE);

    private BgmNameParser() {
    }

    public static String cleanName(String raw) {
        if (raw == null) {
            return "";
        }
        String name = raw.trim();
        if (name.isEmpty()) {
            return "";
        }
        // The first non-blank 《》 title wins, e.g. "BGM: 《Song》 remix" returns "Song"; otherwise
        // only a leading BGM-style label followed by a half- or full-width colon is removed.
        Matcher m = BOOK.matcher(name);
        if (m.find()) {
            String inner = m.group(1) == null ? "" : m.group(1).trim();
            if (!inner.isEmpty()) {
                return inner;
            }
        }
        return PREFIX.matcher(name).replaceFirst("").trim();
    }

    public static boolean looksLikeMusicId(String raw) {
        return raw != null && MUSIC_ID.matcher(raw.trim()).matches();
    }

    public static String musicIdFromLink(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Unlike looksLikeMusicId, finds the id anywhere in the text and keeps its case, e.g.
        // "x/ma123?y" gives "ma123".
        Matcher m = Pattern.compile("(MA\\d+)", Pattern.CASE_INSENSITIVE).matcher(value);
        return m.find() ? m.group(1) : "";
    }

}
