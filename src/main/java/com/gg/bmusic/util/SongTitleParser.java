/*
 * Turns a noisy video title into song-name guesses. parseInternal first takes the earliest 《》 or
 * 『』 span as a candidate. It strips bracket, parenthesis and lyric-quote spans from the main
 * string, and keeps bracket and parenthesis contents that are not annotation words as extra
 * sources. Each source is split into phrases on punctuation, then into fragments on separators.
 * Each fragment is scored, negatives are dropped, and fragments that repeat across sources get a
 * bonus. The top scorer becomes primary, followed by deduplicated candidates in score order and a
 * whole-string fallback. The seen set and the shared position counter are threaded through these
 * steps in that order.
 */
package com.gg.bmusic.util;

import com.gg.bmusic.model.SongEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌名识别：把含噪声的视频标题拆成多段 → 逐段打分 → 按分数降序输出候选，
 * 最高分段为推荐歌名。
 *
 * 清洗策略：
 * 1. 《》『』内的书名号内容先入候选，并在打分时加分。
 * 2. 拆段前从主串去掉【】[] （）()；括号内容经标注噪音过滤后单独参与打分。
 * 3. 按标点与分隔符拆碎片；打分为负的碎片（过短、纯数字、纯英文虚词等）直接丢弃不入候选。
 * 4. 其余碎片全部入候选，分数只影响排序与首选。
 */
public final class SongTitleParser {

    /**
     * Holds the pick and the ordered guesses: primary is a library name, the top-scored fragment
     * or else the first candidate; empty or null input yields "" with an empty list.
     */
    public static final class Result {
        public final String primary;
        public final List<String> candidates;

        Result(String primary, List<String> candidates) {
            this.primary = primary;
            this.candidates = candidates;
        }
    }

    // —— 正则 ——

    private static final Pattern BOOK = Pattern.compile("《([^》]+)》");
    private static final Pattern SINGLE_QUOTE = Pattern.compile("『([^』]+)』");
    /**
     * Open and close characters are independent classes, so mixed pairs such as 【x] also match;
     * the lazy group stops at the first closer.
     */
    private static final Pattern BRACKET = Pattern.compile("[【\\[](.*?)[】\\]]");
    /**
     * Only one to four digits count as a pure number, so a five-digit run such as "12345" is
     * scored like text.
     */
    private static final Pattern PURE_NUMBER = Pattern.compile("^\\d{1,4}$");
    /**
     * Matches any four consecutive digits, not only years, so bracket content like "1080p" is also
     * rejected by isAnnotationNoise.
     */
    private static final Pattern HAS_YEAR = Pattern.compile("\\d{4}");
    /**
     * The quoted text is removed from the core string and, unlike bracket contents, is not
     * gathered as a separate source.
     */
    private static final Pattern LYRIC_QUOTE = Pattern.compile("[「“]([^」”]*)[」”]");
    private static final Pattern PAREN = Pattern.compile("[（(](.*?)[）)]");

    /**
     * Whitespace is a separator, so a multi-word title such as "Let It Go" becomes the fragments
     * "Let", "It" and "Go".
     */
    private static final Pattern SEP = Pattern.compile(
            "[-–—―_·•/|,，、;；:：~～\\s]+");
    private static final Pattern PHRASE = Pattern.compile(
            "[！!？?。.，,、；;：:\\s]+");
    /**
     * Runs after lowercasing, so it keeps only Han characters, a-z and digits.
     */
    private static final Pattern NORM_PATTERN = Pattern.compile("[^\\p{IsHan}a-z0-9]");
    private static final Pattern LEADING_NOISE = Pattern.compile("^[\\[【（(\\s]+");
    private static final Pattern TRAILING_NOISE = Pattern.compile("[\\]】）)\\s]+$");
    private static final Pattern TRAILING_SEP = Pattern.compile("[\\s\\-–—_·|/]+$");
    private static final Pattern LEADING_SEP = Pattern.compile("^[\\s\\-–—_·|/]+");

    // —— 乐器 / 标注词库（命中即丢弃或重罚）——

    private static final String[] INSTRUMENTS = {
            "小提琴", "大提琴", "中提琴", "二胡", "古筝", "古琴", "琵琶",
            "扬琴", "马头琴", "钢琴", "电子琴", "手风琴", "管风琴", "吉他",
            "尤克里里", "贝斯", "架子鼓", "笛子", "长笛", "箫", "葫芦丝",
            "口琴", "萨克斯", "唢呐", "笙", "埙", "陶笛", "钢琴版", "吉他版",
            "二胡版", "古筝版", "笛子版", "轻音乐",
    };

    /**
     * Matched as substrings of the normalized text, so an entry also hits inside a longer word;
     * "hi-res" normalizes to the same key as "hires".
     */
    private static final String[] ANNOTATION = {
            "原创", "翻唱", "翻自", "原唱", "纯音乐", "伴奏", "修复", "官方",
            "生日", "周年", "企划", "合集", "精选", "现场", "完整版", "高音质",
            "hires", "1080p", "4k", "8k", "字幕", "无损", "动态歌词", "母带",
            "重制", "混剪", "剪辑", "手书", "翻跳", "舞蹈", "侵删", "补档",
            "转载", "搬运", "投稿", "合作", "联动", "预告", "片段", "节选",
            "花絮", "访谈", "教学", "教程", "试听", "抢先", "首发", "上线",
            "新歌", "新曲", "单曲", "专辑", "循环", "高燃", "燃向", "混音",
            "重低音", "立体声", "全景声", "杜比", "合集版", "remix", "cover",
            "mv", "pv", "live", "ktv", "instrumental", "official", "ver",
            "version", "edit", "full", "hd", "hi-res",
    };

    /**
     * Compared as whole lowercase tokens, never as substrings.
     */
    private static final String[] FRAGMENTS = {
            "hb", "hbd", "to", "ft", "feat", "featuring", "by", "vs",
            "and", "the", "of", "in", "on", "for", "with", "from", "at", "a", "an",
    };

    /**
     * Used twice: compiled into suffix-stripping patterns for clean, and as substrings that cost 6
     * points each in score.
     */
    private static final String[] NOISE = {
            "小提琴版", "演唱会", "官方mv", "钢琴版", "吉他版", "高音质", "完整版",
            "翻唱", "翻自", "原唱", "纯音乐", "伴奏", "字幕版", "修复", "高清",
            "1080p", "4k", "歌词", "字幕", "翻奏", "演奏", "指弹", "独奏", "现场",
            "remix", "live", "cover", "ktv", "mv", "mix", "dj版", "铃声", "无损",
    };

    // 预编译动态词库（避免每次调用重复编译）
    private static final Pattern[] NOISE_PATTERNS = new Pattern[NOISE.length];
    static {
        // Each pattern needs the keyword at the start, after a separator or opening bracket, or
        // right after a Han character, followed only by separators or closers up to the end. With
        // the case-insensitive flag, "晴天钢琴版" matches at index 2 and "Song - LIVE" matches at the
        // dash.
        for (int i = 0; i < NOISE.length; i++) {
            String kw = NOISE[i];
            NOISE_PATTERNS[i] = Pattern.compile(
                    "(?i)(?:(?:^|[\\s\\-–—_·|/（(\\[【])|(?<=[\\p{IsHan}]))"
                            + Pattern.quote(kw) + "[\\s\\-–—_·|/）)］】]*$");
        }
    }

    private SongTitleParser() {
    }

    public static Result parse(String raw) {
        return parse(raw, null);
    }

    /**
     * A null uploader normalizes to "", which never triggers the uploader penalty.
     */
    public static Result parse(String raw, String uploader) {
        return parseWithLibrary(raw, uploader, null);
    }

    /** 带本地歌库前置匹配；命中时库名排首位，其余候选照常返回供兜底搜索。 */
    public static Result parseWithLibrary(String raw, String uploader,
                                          List<SongEntry> library) {
        Result base = parseInternal(raw, uploader);
        if (library == null || library.isEmpty()) return base;
        // The matcher receives the raw title, not the cleaned core.
        SongLibraryMatcher.Match m = SongLibraryMatcher.bestMatch(raw, uploader, library);
        if (m == null) return base;
        List<String> candidates = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        // The library name goes in first, so the same text among the parsed candidates is skipped
        // by the seen set.
        add(seen, candidates, m.entry.name);
        for (String c : base.candidates) add(seen, candidates, c);
        return new Result(m.entry.name, candidates);
    }

    private static Result parseInternal(String raw, String uploader) {
        List<String> candidates = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty()) return new Result("", candidates);

        // 书名号内容：先加入候选
        String book = firstBook(input);
        // The book text is added before any fragment, so it precedes every scored candidate in the
        // list.
        if (book != null && !book.isEmpty()) add(seen, candidates, book);
        // A null book normalizes to "", and since score only compares non-empty norms, no fragment
        // receives the book bonus.
        String bookNorm = norm(book);

        // 去掉【】[]，其内容在下方单独收集
        String withoutBrackets = BRACKET.matcher(input).replaceAll(" ");
        // 去掉 （） ()，其内容在下方单独收集
        String withoutParens = PAREN.matcher(withoutBrackets).replaceAll(" ");
        // 去掉「」“” 引号及其内容，再去掉《》『』符号本身
        String core = LYRIC_QUOTE.matcher(withoutParens).replaceAll(" ");
        // Only the book marks are removed and their text stays in core, so the same words are also
        // scored as fragments and can earn the +12 match.
        core = core.replace("《", " ").replace("》", " ")
                .replace("『", " ").replace("』", " ").trim();

        // 【】[] / （） () 内容单独收集，作为短语来源
        List<String> bracketContents = new ArrayList<>();
        // Both scans run on the original input, so a parenthesis inside 【】 is collected twice and
        // its fragments later earn the repeat bonus.
        Matcher bm = BRACKET.matcher(input);
        while (bm.find()) {
            String part = clean(bm.group(1));
            if (!part.isEmpty() && !isAnnotationNoise(part)) bracketContents.add(part);
        }
        Matcher pm = PAREN.matcher(input);
        while (pm.find()) {
            String part = clean(pm.group(1));
            if (!part.isEmpty() && !isAnnotationNoise(part)) bracketContents.add(part);
        }

        List<Scored> scored = new ArrayList<>();
        String up = norm(uploader);
        // 跨所有短语的碎片序号，用于位置加分
        int[] counterRef = new int[1];

        // core（去括号/引号后）+ 括号内容，均按标点拆短语再按分隔符拆段
        collectPhrases(scored, core, bookNorm, up, counterRef);
        for (String part : bracketContents) {
            collectPhrases(scored, part, bookNorm, up, counterRef);
        }

        // 重复碎片加分：同一词在多段出现（含包含子串）→ 更可能是歌名
        for (int i = 0; i < scored.size(); i++) {
            for (int j = i + 1; j < scored.size(); j++) {
                String ni = norm(scored.get(i).text);
                String nj = norm(scored.get(j).text);
                if (ni.isEmpty() || nj.isEmpty()) continue;
                if (ni.equals(nj)) {
                    scored.get(i).score += 8;
                    scored.get(j).score += 8;
                } else if (ni.length() >= 2 && nj.contains(ni)) {
                    scored.get(i).score += 10;
                } else if (nj.length() >= 2 && ni.contains(nj)) {
                    scored.get(j).score += 10;
                }
            }
        }

        // 最高分作为 primary；候选列表含所有打分段，分数高的优先搜索
        String bestByScore = null;
        // The strict greater-than keeps the earliest fragment among equal top scores, and
        // bestByScore stays null when nothing scored.
        double bestScore = -Double.MAX_VALUE;
        for (Scored s : scored) {
            if (s.score > bestScore) {
                bestScore = s.score;
                bestByScore = s.text;
            }
        }

        // List.sort is stable, so ties keep collection order: core fragments come before bracket
        // fragments.
        scored.sort(new Comparator<Scored>() {
            @Override
            public int compare(Scored a, Scored b) {
                return Double.compare(b.score, a.score);
            }
        });

        // 最高分段先入候选（可能是【】内容）；后续候选按分数降序
        add(seen, candidates, bestByScore);
        for (Scored s : scored) add(seen, candidates, s.text);

        // 兜底：整串清洗
        String whole = clean(core);
        // If cleaning strips the core to nothing, the whole trimmed input is cleaned instead.
        add(seen, candidates, whole.isEmpty() ? clean(input) : whole);

        // This fires only when every add was empty, for example when all text cleans away.
        if (candidates.isEmpty()) candidates.add(input);
        String primary = (bestByScore != null && !bestByScore.isEmpty())
                ? bestByScore : candidates.get(0);

        return new Result(primary, candidates);
    }

    /** 按标点拆短语再调用 collect，供 core 与括号内容共用。 */
    private static void collectPhrases(List<Scored> out, String text,
                                       String bookNorm, String upNorm, int[] counterRef) {
        if (text == null || text.isEmpty()) return;
        for (String phrase : PHRASE.split(text)) {
            collect(out, phrase, bookNorm, upNorm, counterRef);
        }
    }

    private static void collect(List<Scored> out, String text, String bookNorm,
                                String upNorm, int[] counterRef) {
        if (text == null || text.isEmpty()) return;
        for (String frag : SEP.split(text)) {
            String cleaned = clean(frag);
            if (cleaned.isEmpty()) continue;
            // The counter advances for every non-empty fragment, including ones then discarded, so
            // position reflects raw order.
            double s = score(cleaned, bookNorm, upNorm, counterRef[0]++);
            // 无效噪音直接丢弃；其余全部入候选，宁可多试不可漏搜
            if (s < 0) continue;
            out.add(new Scored(cleaned, s));
        }
    }

    /** 识别乐器/乐器版词。 */
    private static boolean isInstrumentNoise(String text) {
        String normed = norm(text);
        if (normed.isEmpty()) return false;
        for (String inst : INSTRUMENTS) {
            String instNorm = norm(inst);
            if (normed.equals(instNorm)) return true;
            // Single-character instruments such as "箫" match only exactly, which avoids rejecting
            // any text containing that character.
            if (instNorm.length() >= 2 && normed.contains(instNorm)) return true;
        }
        return false;
    }

    /** 注释噪音：仅用于 BRACKET/PAREN 细项预过滤，不影响 collect 的入池决策。 */
    private static boolean isAnnotationNoise(String text) {
        if (isInstrumentNoise(text)) return true;
        String normed = norm(text);
        // Content that normalizes to nothing, such as pure punctuation, counts as noise.
        if (normed.isEmpty()) return true;
        for (String anno : ANNOTATION) {
            String annoNorm = norm(anno);
            if (!annoNorm.isEmpty() && normed.contains(annoNorm)) return true;
        }
        if (HAS_YEAR.matcher(text).find()) return true;
        return isAllFragments(text);
    }

    /** 无汉字，且每段都是 FRAGMENTS 中的虚词或纯数字——如 "hb and to"。 */
    private static boolean isAllFragments(String text) {
        if (text.matches(".*[\\p{IsHan}].*")) return false;
        String[] parts = SEP.split(text.trim());
        // A blank input splits to one empty token, which is skipped, leaving sawWordToken false,
        // so the result is false.
        if (parts.length == 0) return false;
        boolean sawWordToken = false;
        for (String p : parts) {
            String lower = p.toLowerCase(Locale.ROOT);
            if (lower.isEmpty()) continue;
            // Short numbers count as filler, so "2 to" is all fragments.
            if (PURE_NUMBER.matcher(lower).matches()) {
                sawWordToken = true;
                continue;
            }
            boolean isFragment = false;
            for (String frag : FRAGMENTS) {
                if (lower.equals(frag)) {
                    isFragment = true;
                    break;
                }
            }
            if (!isFragment) return false;
            sawWordToken = true;
        }
        return sawWordToken;
    }

    /** 取输入中先出现的书名号《》/『』内容；都找不到返回 null。 */
    private static String firstBook(String s) {
        if (s == null || s.isEmpty()) return null;
        Matcher bm = BOOK.matcher(s);
        // MAX_VALUE lets a 『』 match win when no 《》 exists; otherwise whichever starts first wins.
        int bookStart = Integer.MAX_VALUE;
        String book = null;
        if (bm.find()) {
            bookStart = bm.start();
            book = bm.group(1);
        }
        Matcher sm = SINGLE_QUOTE.matcher(s);
        if (sm.find() && sm.start() < bookStart) {
            book = sm.group(1);
        }
        if (book == null) return null;
        book = clean(book);
        return book.isEmpty() ? null : book;
    }

    /**
     * 给单个碎片打分。
     * 返回 -1000..：< 0 表示无效噪音；≥ 0 统一入候选，分数仅影响排序与首选。
     */
    private static double score(String text, String bookNorm, String upNorm, int position) {
        String norm = norm(text);
        if (norm.isEmpty()) return -1000;
        // One normalized character, such as a lone letter, is too short to be a title.
        if (norm.length() < 2) return -100;
        if (PURE_NUMBER.matcher(norm).matches()) return -200;   // ≤4 位纯数字
        if (isAllFragments(text)) return -200;
        if (norm.length() > 40) return -40;                     // 过长整段

        double s = 0;
        // Length adds 0.6 per character, capped at 18 characters (10.8). For "晴天" at position 0:
        // 1.2 + 2 for Han + 2 for position gives 5.2, or 17.2 if it equals the book text.
        s += Math.min(norm.length(), 18) * 0.6;
        if (norm.matches(".*[\\p{IsHan}].*")) s += 2;           // 含汉字加分
        if (bookNorm != null && bookNorm.equals(norm)) s += 12; // 与书名号内容一致
        if (upNorm.length() >= 2 && upNorm.equals(norm)) s -= 12; // uploader 本身
        // The penalty stacks, so a fragment containing two noise words loses 12.
        for (String noise : NOISE) if (norm.contains(noise)) s -= 6;

        // 乐器 / 乐器版：可能是演奏副标题，不像歌曲名
        for (String inst : INSTRUMENTS) {
            String instNorm = norm(inst);
            if (norm.equals(instNorm)
                    || (instNorm.length() >= 2 && norm.contains(instNorm))) {
                // The break applies the instrument penalty at most once per fragment.
                s -= 15;
                break;
            }
        }

        // Position 0 gains 2 and position 1 gains 1; later fragments gain nothing.
        s += Math.max(0, 2 - position); // 越靠前略加分
        return s;
    }

    private static String clean(String input) {
        if (input == null) return "";
        String s = input.trim()
                .replace("《", " ").replace("》", " ");
        s = LEADING_NOISE.matcher(s).replaceAll("");
        s = TRAILING_NOISE.matcher(s).replaceAll("");
        // 循环剥尾部噪音词（可能叠加多个）
        boolean changed;
        do {
            changed = false;
            for (Pattern p : NOISE_PATTERNS) {
                Matcher m = p.matcher(s);
                // The start > 0 guard keeps a string that is only a noise word instead of emptying
                // it. After each cut the scan restarts, peeling stacked suffixes: "晴天 live 伴奏"
                // becomes "晴天 live", then "晴天".
                if (m.find() && m.start() > 0) {
                    s = s.substring(0, m.start()).trim();
                    changed = true;
                    break;
                }
            }
        } while (changed && !s.isEmpty());
        s = LEADING_SEP.matcher(s).replaceAll("");
        s = TRAILING_SEP.matcher(s).replaceAll("");
        return s.trim();
    }

    private static String norm(String s) {
        if (s == null) return "";
        return NORM_PATTERN.matcher(s.toLowerCase(Locale.ROOT)).replaceAll("");
    }

    /**
     * Deduplication uses the exact string, so entries that differ only in case or spacing are both
     * kept.
     */
    private static void add(Set<String> seen, List<String> out, String v) {
        if (v == null || v.isEmpty()) return;
        if (seen.add(v)) out.add(v);
    }

    /**
     * Score is mutable because the repeat pass adds bonuses after collection.
     */
    private static final class Scored {
        final String text;
        double score;

        Scored(String text, double score) {
            this.text = text;
            this.score = score;
        }
    }
}
