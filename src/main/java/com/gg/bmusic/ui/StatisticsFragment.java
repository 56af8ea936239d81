/*
 * Shows the listening statistics screen for one selected time range, and the range survives
 * recreation through the saved-instance bundle. onViewCreated binds the card and list views and
 * wires the range, back and clear buttons. refresh then asks PlayStatistics.compute for the
 * current range and fills the cards; it runs on each resume, range change and history clear. Each
 * render method empties its container and inflates one row layout per item. renderDaily and
 * renderPhase turn their data into BarRow lists for renderBars, which sizes each bar through
 * setWeight.
 */
package com.gg.bmusic.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gg.bmusic.R;
import com.gg.bmusic.storage.PlayHistoryStore;
import com.gg.bmusic.util.PlayStatistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 播放统计页：在 [今日/近7天/近30天/全部] 时间范围内展示听歌总览、每日收听趋势、
 * 分时段偏好、热门歌曲、常听 UP、以及一段最近的播放流水。
 *
 * 横向柱条（每日/分时段）使用权重布局实现。
 */
public class StatisticsFragment extends Fragment {

    /**
     * Bundle key under which the selected range is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_RANGE = "range";

    /**
     * Parallel to RANGES: the button at index i selects RANGES[i], so both arrays must keep the
     * same length and order, because the loops index RANGES up to RANGE_VIEW_IDS.length.
     */
    private static final int[] RANGE_VIEW_IDS = {
            R.id.stat_range_today, R.id.stat_range_7, R.id.stat_range_30, R.id.stat_range_all
    };
    private static final int[] RANGES = {
            PlayStatistics.RANGE_TODAY, PlayStatistics.RANGE_7_DAYS,
            PlayStatistics.RANGE_30_DAYS, PlayStatistics.RANGE_ALL
    };

    /**
     * Hours folded into one bar in renderPhase, so 24 hours become four buckets; for example, hour
     * 13 lands in bucket 13 / 6 = 2.
     */
    private static final int HOURS_PER_PHASE = 6;

    /**
     * The initial range is the one paired with stat_range_7.
     */
    private int range = PlayStatistics.RANGE_7_DAYS;

    /**
     * Formats each recent record's start time; one instance per fragment, used only by
     * renderRecent.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    private TextView emptyView;
    private View overviewCard;
    private View dailyCard;
    private View phaseCard;
    private View topSongCard;
    private View topUpperCard;
    private View recentCard;
    private View clearButton;

    private TextView valueListen;
    private TextView valueSongs;
    private TextView valuePlays;
    private TextView valueCompletion;
    private TextView valueDailyAvg;
    private TextView valueActiveDays;
    private TextView valueCompleteCount;

    private LinearLayout dailyList;
    private LinearLayout phaseList;
    private LinearLayout topSongList;
    private LinearLayout topUpperList;
    private LinearLayout recentList;

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the range after recreation; if the key is absent, getInt falls back to the
        // current value, so a first launch keeps the 7-day default.
        if (savedInstanceState != null) {
            range = savedInstanceState.getInt(KEY_RANGE, range);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_RANGE, range);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.stat_back).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
        });

        emptyView = view.findViewById(R.id.stat_empty);
        overviewCard = view.findViewById(R.id.stat_overview);
        dailyCard = view.findViewById(R.id.stat_daily_card);
        phaseCard = view.findViewById(R.id.stat_phase_card);
        topSongCard = view.findViewById(R.id.stat_top_song_card);
        topUpperCard = view.findViewById(R.id.stat_top_upper_card);
        recentCard = view.findViewById(R.id.stat_recent_card);
        clearButton = view.findViewById(R.id.stat_clear);

        valueListen = view.findViewById(R.id.stat_value_listen);
        valueSongs = view.findViewById(R.id.stat_value_songs);
        valuePlays = view.findViewById(R.id.stat_value_plays);
        valueCompletion = view.findViewById(R.id.stat_value_completion);
        valueDailyAvg = view.findViewById(R.id.stat_value_daily_avg);
        valueActiveDays = view.findViewById(R.id.stat_value_active_days);
        valueCompleteCount = view.findViewById(R.id.stat_value_complete_count);

        dailyList = view.findViewById(R.id.stat_daily_list);
        phaseList = view.findViewById(R.id.stat_phase_list);
        topSongList = view.findViewById(R.id.stat_top_song_list);
        topUpperList = view.findViewById(R.id.stat_top_upper_list);
        recentList = view.findViewById(R.id.stat_recent_list);

        // 时间范围切换
        for (int i = 0; i < RANGE_VIEW_IDS.length; i++) {
            final int rangeValue = RANGES[i];
            view.findViewById(RANGE_VIEW_IDS[i]).setOnClickListener(v -> {
                // Clicking the already-selected range returns early, which skips a recompute and a
                // full re-render.
                if (range == rangeValue) return;
                range = rangeValue;
                refresh();
            });
        }

        clearButton.setOnClickListener(v -> confirmClear());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputing on every resume picks up plays recorded while this screen was in the
        // background.
        refresh();
    }

    private void refresh() {
        // Guards calls that arrive with no view, such as the clear dialog's callback, because the
        // view fields below are only bound in onViewCreated.
        if (getView() == null) return;

        PlayStatistics.Stats stats = PlayStatistics.compute(range);

        // Marks as selected exactly the one button whose paired range equals the current range.
        for (int i = 0; i < RANGE_VIEW_IDS.length; i++) {
            getView().findViewById(RANGE_VIEW_IDS[i]).setSelected(RANGES[i] == range);
        }

        // Two empty states: with no plays in range, the cards hide and the empty text shows. The
        // text names the empty range when stats.hasData is set and shows the general empty message
        // otherwise. The clear button follows hasData alone.
        boolean hasInRange = stats.playCount > 0;
        emptyView.setText(stats.hasData ? R.string.stats_empty_range : R.string.stats_empty);
        emptyView.setVisibility(hasInRange ? View.GONE : View.VISIBLE);

        int detailVis = hasInRange ? View.VISIBLE : View.GONE;
        overviewCard.setVisibility(detailVis);
        dailyCard.setVisibility(detailVis);
        phaseCard.setVisibility(detailVis);
        topSongCard.setVisibility(detailVis);
        topUpperCard.setVisibility(detailVis);
        recentCard.setVisibility(detailVis);
        clearButton.setVisibility(stats.hasData ? View.VISIBLE : View.GONE);

        // Nothing below runs for an empty range, so the hidden cards keep their previous contents
        // until plays exist again.
        if (!hasInRange) return;

        valueListen.setText(PlayStatistics.formatDuration(stats.listenMs));
        valueSongs.setText(getString(R.string.stats_value_songs, stats.songCount));
        valuePlays.setText(getString(R.string.stats_value_plays, stats.playCount));
        // avgCompletion is a fraction; for example, 0.857 becomes Math.round(85.7f) = 86 for the
        // percent string.
        valueCompletion.setText(getString(R.string.stats_value_percent,
                Math.round(stats.avgCompletion * 100f)));
        valueDailyAvg.setText(PlayStatistics.formatDuration(stats.dailyAverageMs));
        valueActiveDays.setText(getString(R.string.stats_value_days, stats.activeDays));
        valueCompleteCount.setText(getString(R.string.stats_value_plays, stats.completeCount));

        renderDaily(stats);
        renderPhase(stats);
        renderRanks(topSongList, stats.topSongs);
        renderRanks(topUpperList, stats.topUppers);
        renderRecent(stats);
    }

    /** 每日收听趋势：一天一根横向柱条，长度按当日时长归一化。 */
    private void renderDaily(PlayStatistics.Stats stats) {
        List<BarRow> rows = new ArrayList<>();
        // One bar per entry of stats.daily, in the order PlayStatistics returns them.
        for (PlayStatistics.Daily d : stats.daily) {
            rows.add(new BarRow(d.label, d.listenMs, PlayStatistics.formatDuration(d.listenMs)));
        }
        renderBars(dailyList, rows);
    }

    /** 分时段偏好：按 6 小时折叠 24 小时分布成凌晨/上午/下午/晚上四段。 */
    private void renderPhase(PlayStatistics.Stats stats) {
        String[] phaseLabels = {
                getString(R.string.stats_phase_dawn),      // 0–6
                getString(R.string.stats_phase_morning),   // 6–12
                getString(R.string.stats_phase_afternoon), // 12–18
                getString(R.string.stats_phase_evening)    // 18–24
        };
        // Assumes PHASE_COUNT is 4 and stats.hourly has 24 entries, since h / 6 spans 0–3 and
        // phaseLabels has four entries.
        long[] buckets = new long[PlayStatistics.PHASE_COUNT];
        for (int h = 0; h < 24; h++) {
            buckets[h / HOURS_PER_PHASE] += stats.hourly[h];
        }
        List<BarRow> rows = new ArrayList<>();
        for (int i = 0; i < PlayStatistics.PHASE_COUNT; i++) {
            rows.add(new BarRow(phaseLabels[i], buckets[i], PlayStatistics.formatDuration(buckets[i])));
        }
        renderBars(phaseList, rows);
    }

    /** 渲染一组横向条：每行 = label + 占比条(已填 + 空余) + 右侧数值。 */
    private void renderBars(LinearLayout container, List<BarRow> rows) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The largest value in the set becomes the full-length bar, and every other row scales
        // against it.
        long max = 0;
        for (BarRow row : rows) max = Math.max(max, row.valueMs);

        for (BarRow row : rows) {
            View v = inflater.inflate(R.layout.item_stat_bar, container, false);
            ((TextView) v.findViewById(R.id.stat_bar_label)).setText(row.label);
            ((TextView) v.findViewById(R.id.stat_bar_value)).setText(row.valueText);

            // Example: with max 60 min, a 15 min row gives filled 0.25, so the fill weight is 0.01
            // + 99.99 × 0.25 ≈ 25.01 and the rest weight ≈ 75.01. If max is 0, every bar is empty
            // (weights 0.01 and 100), which avoids dividing by zero.
            float filled = max <= 0 ? 0f : (float) row.valueMs / (float) max;
            // eps keeps both weights above zero, even for a row at 0% or 100%.
            float eps = 0.01f;
            setWeight(v.findViewById(R.id.stat_bar_fill), eps + (100f - eps) * filled);
            setWeight(v.findViewById(R.id.stat_bar_rest), eps + (100f - eps) * (1f - filled));
            container.addView(v);
        }
    }

    /** 渲染排行列表（热门歌曲 / 常听 UP）。 */
    private void renderRanks(LinearLayout container, List<PlayStatistics.Rank> ranks) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < ranks.size(); i++) {
            PlayStatistics.Rank rank = ranks.get(i);
            View v = inflater.inflate(R.layout.item_stat_rank, container, false);
            ((TextView) v.findViewById(R.id.stat_rank_index)).setText(String.valueOf(i + 1));
            ((TextView) v.findViewById(R.id.stat_rank_title)).setText(rank.title);
            ((TextView) v.findViewById(R.id.stat_rank_sub)).setText(rank.sub);
            ((TextView) v.findViewById(R.id.stat_rank_value)).setText(PlayStatistics.formatDuration(rank.listenMs));
            container.addView(v);
        }
    }

    /**
     * Lists stats.recent in the given order. A null or empty title shows the unknown-song string,
     * and completion() is rounded to a whole percent.
     */
    private void renderRecent(PlayStatistics.Stats stats) {
        recentList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(recentList.getContext());
        for (PlayHistoryStore.Record record : stats.recent) {
            View v = inflater.inflate(R.layout.item_stat_record, recentList, false);
            String title = record.title == null || record.title.isEmpty()
                    ? getString(R.string.stats_unknown_song) : record.title;
            ((TextView) v.findViewById(R.id.stat_record_title)).setText(title);
            ((TextView) v.findViewById(R.id.stat_record_time))
                    .setText(timeFormat.format(new Date(record.startedAt)));
            ((TextView) v.findViewById(R.id.stat_record_duration))
                    .setText(PlayStatistics.formatDuration(record.listenedMs));
            ((TextView) v.findViewById(R.id.stat_record_completion))
                    .setText(getString(R.string.stats_value_completion,
                            Math.round(record.completion() * 100f)));
            recentList.addView(v);
        }
    }

    /** 动态设置 LinearLayout 子项的权重，实现横向占比。 */
    private void setWeight(View view, float weight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views whose layout params are not LinearLayout params are left unchanged, since weight
        // only applies there.
        if (!(params instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
        // Zero width lets the weight alone split the row's space between the fill view and the
        // rest view.
        lp.width = 0;
        lp.weight = weight;
        view.setLayoutParams(lp);
    }

    private void confirmClear() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.stats_clear)
                .setMessage(R.string.stats_clear_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        (DialogInterface dialog, int which) -> {
                            // Clears the whole store, not just the current range; refresh then
                            // re-reads it and updates the empty text and the clear button.
                            PlayHistoryStore.clear();
                            // Skips the toast if the fragment has lost its context while the
                            // dialog was open.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), R.string.stats_cleared, Toast.LENGTH_SHORT).show();
                            }
                            refresh();
                        })
                .show();
    }

    /** 一行横向条的数据。 */
    private static final class BarRow {
        final String label;
        /**
         * valueMs drives the bar length, while valueText is the preformatted string shown beside
         * it.
         */
        final long valueMs;
        final String valueText;

        BarRow(String label, long valueMs, String valueText) {
            this.label = label;
            this.valueMs = valueMs;
            this.valueText = valueText;
        }
    }
}
