/*
 * Turns LRC text into LyricsLine entries sorted by time. parse trims each row and collects every
 * TIME_TAG match, converting each with toMs. It adds one entry per tag, all sharing the text after
 * the last tag. Untagged rows go at 0 unless they match META_TAG, and if no row had a tag, those
 * rows are joined into one entry.
 */
package com.gg.bmusic.util;

import com.gg.bmusic.model.LyricsLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC 歌词解析器。
 *
 * 支持标准与常见变体：
 *   - 单标签：[00:12.34]第一行
 *   - 多标签：[00:12.34][00:45.67]副歌出现两次
 *   - 毫秒位数：[00:01.5] = 500 ms；[00:01.50] = 500 ms；[00:01.500] = 500 ms
 *   - 元数据标签会被忽略：[ti:..] [ar:..] [al:..] [by:..] [offset:..]
 *
 * 返回按 timeMs 升序的 {@link LyricsLine} 列表。无歌词时返回空列表。
 * 完全无时间标签时降级成单行单段（timeMs=0），保留纯文本显示能力。
 */
public final class LyricsParser {

    // 匹配 [mm:ss.xx] / [mm:ss:xx] / [mm:ss] —— 行内同时出现多个就是多标签行
    private static final Pattern TIME_TAG = Pattern.compile(
            "\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?]"
    );
    // 整行是 [字母:...] 的元数据标签（[ti:..] [ar:..] 等）
    private static final Pattern META_TAG = Pattern.compile(
            "^\\[[a-zA-Z]+:.*\\]$"
    );

    private LyricsParser() {}

    public static List<LyricsLine> parse(String raw) {
        List<LyricsLine> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;

        // Splits on LF or CRLF only; a lone CR stays inside a row.
        String[] rows = raw.split("\\r?\\n");
        boolean anyTagged = false;
        for (String row : rows) {
            if (row == null) continue;
            String trimmed = row.trim();
            if (trimmed.isEmpty()) continue;

            Matcher m = TIME_TAG.matcher(trimmed);
            List<Long> stamps = new ArrayList<>();
            int lastEnd = 0;
            // Tags are found anywhere in the row: "[00:12.34][00:45.67]chorus" gives stamps 12340
            // and 45670. Text before the last tag is dropped, so "hi [00:01]yo" keeps only "yo".
            while (m.find()) {
                long t = toMs(m.group(1), m.group(2), m.group(3));
                stamps.add(t);
                lastEnd = m.end();
                anyTagged = true;
            }
            String text = trimmed.substring(lastEnd).trim();
            // Tag-only rows add nothing, but their tags have already set anyTagged.
            if (text.isEmpty()) continue;
            // 不带时间标签的元数据行（[ti:xxx] 等）跳过
            if (stamps.isEmpty() && META_TAG.matcher(trimmed).matches()) continue;
            if (stamps.isEmpty()) {
                // 无时间标签的行放在 timeMs=0 处
                out.add(new LyricsLine(0L, trimmed));
            } else {
                for (long ts : stamps) {
                    out.add(new LyricsLine(ts, text));
                }
            }
        }

        // 当所有行都不带时间标签时，把所有文本合并成一行
        if (!anyTagged && out.size() > 1) {
            StringBuilder merged = new StringBuilder();
            for (LyricsLine ln : out) {
                if (merged.length() > 0) merged.append('\n');
                merged.append(ln.text);
            }
            out.clear();
            out.add(new LyricsLine(0L, merged.toString()));
        }

        // Collections.sort is stable, so entries with equal times, such as untagged rows at 0,
        // keep their file order.
        Collections.sort(out, new Comparator<LyricsLine>() {
            @Override public int compare(LyricsLine a, LyricsLine b) {
                return Long.compare(a.timeMs, b.timeMs);
            }
        });
        return out;
    }

    /**
     * For example, "01", "05", "5" gives 60000 + 5000 + 500 = 65500. Seconds are not
     * range-checked, so [00:75] gives 75000.
     */
    private static long toMs(String m, String s, String frac) {
        long minutes = Long.parseLong(m);
        long seconds = Long.parseLong(s);
        long ms = minutes * 60_000 + seconds * 1000;
        if (frac != null && !frac.isEmpty()) {
            // 小数秒字段按位数换算（1 位 → x100；2 位 → x10；3 位 → 原样）
            int n = Integer.parseInt(frac);
            if (frac.length() == 1) ms += n * 100;
            else if (frac.length() == 2) ms += n * 10;
            else ms += n;
        }
        return ms;
    }
}
