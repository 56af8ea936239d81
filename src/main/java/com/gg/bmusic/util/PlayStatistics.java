/*
 * Loads the whole play history from PlayHistoryStore on each compute call and folds it in one pass
 * into a Stats object for one time window. sinceOf turns a window constant into a start timestamp
 * at local midnight. Records before that start still add to the lifetime total but are otherwise
 * skipped. Per-song and per-artist LiveRank accumulators are then sorted and cut into Rank lists
 * by toRankList. The seven-day trend is built separately by dailyTrend from the unfiltered
 * history, so it is the same for every window, and all day and hour boundaries use the default
 * time zone.
 */
package com.gg.bmusic.util;

import com.gg.bmusic.storage.PlayHistoryStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 把 {@link PlayHistoryStore} 里那份「扁平的播放流水」归纳成可展示的统计。
 *
 * <p>流水本身只记录每一次播放的开始时间、时长、完成度与曲目身份，这里只负责
 * 按时间窗口筛选，并在每次 {@link #compute} 里一次性算出统计页需要的全部数字，
 * 全部在内存里聚合。
 */
public final class PlayStatistics {

    /** 时间窗口：今天、最近 7 天、最近 30 天、全部。 */
    public static final int RANGE_TODAY = 0;
    public static final int RANGE_7_DAYS = 1;
    public static final int RANGE_30_DAYS = 2;
    public static final int RANGE_ALL = 3;
    /**
     * PHASE_COUNT equals the number of window constants above, which run consecutively from 0 to
     * 3.
     */
    public static final int PHASE_COUNT = 4;

    /** Top 榜单展示条数。 */
    public static final int TOP_LIMIT = 5;
    /** 「最近播放」最多展示的条数。 */
    public static final int RECENT_LIMIT = 20;
    /** 迷你趋势固定回看的天数。 */
    public static final int DAILY_DAYS = 7;

    /**
     * A fixed 24-hour day, used to step back whole days from local midnight in sinceOf and
     * dailyTrend.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** 一个时长维度的 Top 条目。 */
    public static final class Rank {
        /** 曲名或歌手名。 */
        public final String title;
        /** 副信息：歌手（歌曲）或播放次数（歌手）。 */
        public final String sub;
        /** 该条目累计听了多少毫秒。 */
        public final long listenMs;
        /** 该条目被播放了多少次。 */
        public final int count;

        Rank(String title, String sub, long listenMs, int count) {
            this.title = title;
            this.sub = sub;
            this.listenMs = listenMs;
            this.count = count;
        }
    }

    /** 近 7 天迷你趋势的一天数据。 */
    public static final class Daily {
        /** 该天的听歌总量（毫秒）。 */
        public long listenMs;
        /** 该天的播放次数。 */
        public int count;
        /** 该天的标签，如「05-16」。 */
        public final String label;

        Daily(String label) {
            this.label = label;
        }
    }

    /** 一个时间窗口的完整统计结果。 */
    public static final class Stats {
        /** 窗口内总听歌时长（毫秒）。 */
        public long listenMs;
        /** 窗口内播放次数。 */
        public int playCount;
        /** 窗口内平均完成度（0~1）。 */
        public float avgCompletion;
        /** 窗口内完整听完的次数。 */
        public int completeCount;
        /** 窗口内听过的不同歌曲数。 */
        public int songCount;
        /** 窗口内有播放记录的不同天数，用来算日均。 */
        public int activeDays;
        /** 日均听歌时长（毫秒）= 总听歌时长 / 窗口天数（全部时长时为有记录的天数）。 */
        public long dailyAverageMs;
        /** 最近 7 天的迷你趋势，固定 {@link #DAILY_DAYS} 项，按日期升序。 */
        public final List<Daily> daily = new ArrayList<>();
        /** 窗口内按小时（0~23）累计的听歌毫秒数，用来画一天里的活跃时段。 */
        public final long[] hourly = new long[24];
        /** 听歌时长 Top 歌曲，已按时长降序、截到 {@link #TOP_LIMIT} 条。 */
        public final List<Rank> topSongs = new ArrayList<>();
        /** 听歌时长 Top 歌手，已按时长降序、截到 {@link #TOP_LIMIT} 条。 */
        public final List<Rank> topUppers = new ArrayList<>();
        /** 最近播放的记录，按开始时间倒序、截到 {@link #RECENT_LIMIT} 条。 */
        public List<PlayHistoryStore.Record> recent = new ArrayList<>();
        /** 全部流水累计听歌毫秒数（不受窗口影响）。 */
        public long lifetimeListenMs;
        /** 流水里是否存在哪怕一条播放记录，用于决定空态的展示。 */
        public boolean hasData;
    }

    /** Top 榜单的可变累加器，聚合阶段结束后统一转成不可变的 {@link Rank}。 */
    private static final class LiveRank {
        String title;
        String upper;
        long listenMs;
        int count;

        /**
         * Null title or upper becomes the empty string, so later isEmpty checks on these fields
         * never see null.
         */
        LiveRank(String title, String upper) {
            this.title = title == null ? "" : title;
            this.upper = upper == null ? "" : upper;
        }

        /**
         * Each call counts one play and adds its listened time, so count and listenMs always move
         * together.
         */
        void add(long ms) {
            listenMs += ms;
            count++;
        }
    }

    private PlayStatistics() {
    }

    /** 计算指定时间窗口的完整统计结果，多次调用之间互不影响。 */
    public static Stats compute(int range) {
        // The history is reread from the store on every call and the clock is read once, so the
        // window start and the trend in one result share the same now.
        List<PlayHistoryStore.Record> all = PlayHistoryStore.load();
        long now = System.currentTimeMillis();
        long since = sinceOf(range, now);

        Stats stats = new Stats();
        Map<String, LiveRank> songs = new HashMap<>();
        Map<String, LiveRank> ups = new HashMap<>();
        Set<String> activeDays = new HashSet<>();
        double completionSum = 0.0;

        // The lifetime total is added before the window check, so it covers every record; every
        // other figure only sees records starting at or after since.
        for (PlayHistoryStore.Record r : all) {
            stats.lifetimeListenMs += r.listenedMs;
            if (r.startedAt < since) {
                continue;
            }
            stats.playCount++;
            stats.listenMs += r.listenedMs;
            completionSum += r.completion();
            if (r.completed()) {
                stats.completeCount++;
            }
            // Active days are distinct yyyy-MM-dd strings in the local zone, so plays at 23:50 and
            // at 00:10 count as two active days.
            activeDays.add(dayKey(r.startedAt));
            stats.hourly[hourOfDay(r.startedAt)] += r.listenedMs;
            // Every in-window record is collected here; sorting and truncation happen after the
            // loop.
            stats.recent.add(r);

            // Songs are grouped by record key, falling back to the title when the key is empty, so
            // keyless plays with the same title merge into one entry.
            String songKey = r.key.isEmpty() ? r.title : r.key;
            LiveRank song = songs.get(songKey);
            if (song == null) {
                song = new LiveRank(r.title, r.upper);
                songs.put(songKey, song);
            }
            song.add(r.listenedMs);
            // Fills in the title when the first record seen for this key had none.
            if (song.title.isEmpty()) {
                song.title = r.title;
            }

            // Plays without an artist are pooled under one placeholder name, which then ranks like
            // any other artist.
            String upper = r.upper.isEmpty() ? "未知歌手" : r.upper;
            LiveRank up = ups.get(upper);
            if (up == null) {
                up = new LiveRank(upper, "");
                ups.put(upper, up);
            }
            up.add(r.listenedMs);
        }

        stats.songCount = songs.size();
        stats.activeDays = activeDays.size();
        // Checking for zero plays keeps 0/0 from producing NaN when the window is empty.
        stats.avgCompletion = stats.playCount == 0
                ? 0f
                : (float) (completionSum / stats.playCount);
        // For example, a 7-day window with 3,500,000 ms listened gives 500,000 ms per day, even if
        // only two days had plays. For RANGE_ALL the divisor is the number of active days, and
        // max(1, …) turns an empty history's 0 into 1, giving 0.
        stats.dailyAverageMs = stats.listenMs
                / Math.max(1, rangeDays(range, stats.activeDays));
        stats.daily.addAll(dailyTrend(all, now));

        stats.topSongs.addAll(toRankList(songs.values(), TOP_LIMIT, false));
        stats.topUppers.addAll(toRankList(ups.values(), TOP_LIMIT, true));

        // Sorts newest first by start time; above RECENT_LIMIT, the first entries are put into a
        // new ArrayList rather than kept as a subList view.
        Collections.sort(stats.recent,
                new Comparator<PlayHistoryStore.Record>() {
                    @Override
                    public int compare(PlayHistoryStore.Record a, PlayHistoryStore.Record b) {
                        return Long.compare(b.startedAt, a.startedAt);
                    }
                });
        if (stats.recent.size() > RECENT_LIMIT) {
            stats.recent = new ArrayList<>(stats.recent.subList(0, RECENT_LIMIT));
        }
        // This reflects the whole history, so it can be true while the chosen window is empty.
        stats.hasData = !all.isEmpty();
        return stats;
    }

    /** 某个时间窗口的起始时间戳（含），全部时长为 {@code 0}。 */
    public static long sinceOf(int range) {
        // Uses the current clock, so it returns the same start values that compute uses.
        return sinceOf(range, System.currentTimeMillis());
    }

    /** 全部流水的累计听歌时长（毫秒）。 */
    public static long lifetimeListenMs() {
        long sum = 0L;
        // Sums the same values as Stats.lifetimeListenMs without building the rest of the
        // statistics.
        List<PlayHistoryStore.Record> all = PlayHistoryStore.load();
        for (PlayHistoryStore.Record r : all) {
            sum += r.listenedMs;
        }
        return sum;
    }

    /** 把毫秒时长格式化成中文短语，如「2 小时 5 分」「12 分 3 秒」。 */
    public static String formatDuration(long ms) {
        // Negatives are clamped to 0, then the value is rounded to the nearest second. For
        // example, 7,505,000 ms is 7505 s, which prints as 2 h 5 min with the seconds dropped;
        // 59,600 ms rounds to 60 s and prints as 1 min 0 s.
        long secs = Math.round((ms < 0 ? 0 : ms) / 1000.0);
        long h = secs / 3600;
        long min = (secs % 3600) / 60;
        long s = secs % 60;
        if (h > 0) {
            return h + " 小时 " + min + " 分";
        }
        if (min > 0) {
            return min + " 分 " + s + " 秒";
        }
        return s + " 秒";
    }

    // -------------------------------------------------------------------------
    // 内部
    // -------------------------------------------------------------------------

    private static long sinceOf(int range, long now) {
        // Windows count calendar days including today: the 7-day window starts six midnights back
        // and the 30-day window twenty-nine back. RANGE_ALL and any unknown value return 0, which
        // admits every record.
        long todayStart = startOfDay(now);
        switch (range) {
            case RANGE_TODAY:
                return todayStart;
            case RANGE_7_DAYS:
                return todayStart - 6 * DAY_MS;
            case RANGE_30_DAYS:
                return todayStart - 29 * DAY_MS;
            default:
                return 0L;
        }
    }

    /** 近 7 天迷你趋势，不受当前窗口影响，没有记录的天也保留（标签仍可见）。 */
    private static List<Daily> dailyTrend(List<PlayHistoryStore.Record> all, long now) {
        // The seven buckets are created first, from oldest to today, so days without plays still
        // appear with zero values.
        Map<String, Daily> byDay = new HashMap<>();
        SimpleDateFormat label = new SimpleDateFormat("MM-dd", Locale.US);
        // The full-date key keeps the same month and day from another year out of the buckets;
        // only the MM-dd label is displayed.
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<Daily> out = new ArrayList<>();
        long todayStart = startOfDay(now);
        for (int i = DAILY_DAYS - 1; i >= 0; i--) {
            long dayStart = todayStart - i * DAY_MS;
            Daily d = new Daily(label.format(new Date(dayStart)));
            out.add(d);
            byDay.put(key.format(new Date(dayStart)), d);
        }
        // Scans the whole history regardless of the window; records outside the seven days find no
        // bucket and are skipped.
        for (PlayHistoryStore.Record r : all) {
            Daily d = byDay.get(key.format(new Date(r.startedAt)));
            if (d == null) {
                continue;
            }
            d.listenMs += r.listenedMs;
            d.count++;
        }
        return out;
    }

    private static List<Rank> toRankList(Collection<LiveRank> in, int limit, boolean byUpperLabel) {
        List<LiveRank> sorted = new ArrayList<>(in);
        Collections.sort(sorted, new Comparator<LiveRank>() {
            @Override
            public int compare(LiveRank a, LiveRank b) {
                // Orders by listened time descending, breaking ties by play count descending.
                int byTime = Long.compare(b.listenMs, a.listenMs);
                if (byTime != 0) {
                    return byTime;
                }
                return Integer.compare(b.count, a.count);
            }
        });
        List<Rank> out = new ArrayList<>();
        // Stops at limit or at the end of the list, so fewer than limit entries come back when
        // there are fewer candidates.
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            LiveRank lr = sorted.get(i);
            String songTitle = lr.title.isEmpty() ? "未知曲目" : lr.title;
            // Artist ranks show only the play count, while song ranks show artist and count; empty
            // names are replaced by placeholder text.
            String sub = byUpperLabel
                    ? (lr.count + " 次播放")
                    : ((lr.upper.isEmpty() ? "未知歌手" : lr.upper) + " · " + lr.count + " 次");
            out.add(new Rank(songTitle, sub, lr.listenMs, lr.count));
        }
        return out;
    }

    private static long startOfDay(long ts) {
        // Clears hour, minute, second and millisecond in the default zone, giving local midnight
        // of the day that contains ts.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String dayKey(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ts));
    }

    private static int hourOfDay(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Divisor for the daily average: the fixed window length, except for RANGE_ALL and unknown
     * values, which use active days.
     */
    private static int rangeDays(int range, int activeDays) {
        switch (range) {
            case RANGE_TODAY:
                return 1;
            case RANGE_7_DAYS:
                return 7;
            case RANGE_30_DAYS:
                return 30;
            default:
                return activeDays;
        }
    }
}
