/*
 * The player calls sync with the current track and position. sync checks whether the overlay may
 * show, attaches the window lazily, starts a lyric lookup when the track's bvid changes, and
 * renders. Lyrics come from LyricsStore first and otherwise from LyricsApi, and loadSeq drops
 * callbacks that arrive after a track change or release. render binary-searches the active line
 * and skips redrawing while nothing visible changed. Drags from the view move and clamp the
 * window, and the offsets are saved when the drag ends.
 */
package com.gg.bmusic.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.LyricsApi;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.Lyrics;
import com.gg.bmusic.model.LyricsLine;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.StateStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面歌词编排：连接播放器位置、歌词缓存和系统悬浮窗。
 * 悬浮窗按需挂载，关闭或被抑制时移除窗口。
 */
public class DesktopLyricsController implements DesktopLyricsView.GestureListener {

    private static final float EDGE_MARGIN_DP = 12f;
    private static final float DEFAULT_BOTTOM_DP = 88f;

    private final Context context;
    private final WindowManager windowManager;
    private final float density;
    private DesktopLyricsView view;
    private WindowManager.LayoutParams params;
    /**
     * Set when adding or updating the window throws; sync then keeps the overlay off until
     * applyStyle clears the flag.
     */
    private boolean attachFailed;
    private boolean suppressed;
    private BiliMedia media;
    private long positionMs;
    private Lyrics lyrics;
    /**
     * Starts empty, so a first track whose bvid is null or empty never triggers loadLyrics.
     */
    private String loadedKey = "";
    /**
     * bvid of the request in flight, cleared on its answer or on a cache hit; noLyricLines
     * compares it with loadedKey to choose the status text.
     */
    private String requestingKey = "";
    /**
     * Bumped for every new request, every cache hit and release; a callback acts only while its
     * captured value still matches.
     */
    private int loadSeq;
    /**
     * These three record what the view shows so render can skip redundant setLines calls; -1 and
     * empty mean nothing is rendered yet.
     */
    private int renderedIndex = -1;
    private int renderedCount = -1;
    private String renderedPlaceholder = "";

    public DesktopLyricsController(Context context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        density = this.context.getResources().getDisplayMetrics().density;
    }

    public static boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static Intent permissionIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // 专用页面不可用时回退到应用详情页。
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK lets the intent be started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** 同步当前媒体和进度；条件不满足时移除悬浮窗。 */
    public void sync(BiliMedia media, long positionMs) {
        this.media = media;
        // Negative positions are clamped to 0, so only lines timed at 0 can be active at the very
        // start.
        this.positionMs = Math.max(0, positionMs);
        // The media and position from this call are kept even when the window is removed, so a
        // later call can resume from them.
        if (!StateStore.isDesktopLyricsEnabled() || suppressed || attachFailed
                || media == null || !hasPermission(context)) {
            detach();
            return;
        }
        if (!ensureAttached()) return;
        String key = media.bvid == null ? "" : media.bvid;
        // Only a bvid change starts a lookup; repeated position updates for the same track just
        // rerender.
        if (!key.equals(loadedKey)) loadLyrics(media, key);
        render();
    }

    public void setSuppressed(boolean suppressed) {
        if (this.suppressed == suppressed) return;
        this.suppressed = suppressed;
        // Unsuppressing does not reattach by itself; the next sync call does that.
        if (suppressed) detach();
    }

    /** 外观设置变化后复位可见行缓存，保证下一帧立即按新行数和样式刷新。 */
    public void applyStyle() {
        // Clearing the failure flag lets the next sync try to add the window again.
        attachFailed = false;
        resetRendered();
        if (view != null) {
            view.applyStyle(StateStore.getDesktopLyricsFontSp(), StateStore.getDesktopLyricsAlpha());
            view.setMaxWidthPx(maxContentWidth());
            render();
        }
    }

    public void release() {
        detach();
        lyrics = null;
        loadedKey = "";
        requestingKey = "";
        media = null;
        // Bumping loadSeq makes any pending LyricsApi callback return without touching state.
        loadSeq++;
    }

    /**
     * Builds the view and layout params once. The window takes no focus and lets touches outside
     * it reach other windows. Bottom-centre gravity makes y the distance from the screen bottom
     * and x the shift from centre.
     */
    private boolean ensureAttached() {
        if (view != null) return true;
        view = new DesktopLyricsView(context);
        view.setGestureListener(this);
        view.applyStyle(StateStore.getDesktopLyricsFontSp(), StateStore.getDesktopLyricsAlpha());
        view.setMaxWidthPx(maxContentWidth());
        params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;
        params.type = overlayType();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = StateStore.getDesktopLyricsOffsetX(0);
        // 88dp converted to pixels, e.g. 264 px at density 3, is passed as the default y.
        params.y = StateStore.getDesktopLyricsOffsetY((int) (density * DEFAULT_BOTTOM_DP));
        // At this point the view is not yet measured, so its size reads as 0 and the limits use
        // the full screen.
        clampOffsets();
        try {
            windowManager.addView(view, params);
            return true;
        } catch (Exception e) {
            // 添加失败时标记并清空引用。
            attachFailed = true;
            view = null;
            params = null;
            return false;
        }
    }

    /**
     * removeView failures are swallowed because the references are cleared anyway; resetting the
     * rendered cache makes the next attached view redraw fully.
     */
    private void detach() {
        if (view == null) return;
        try {
            windowManager.removeView(view);
        } catch (Exception ignored) {
        }
        view = null;
        params = null;
        resetRendered();
    }

    private void resetRendered() {
        renderedIndex = -1;
        renderedCount = -1;
        renderedPlaceholder = "";
    }

    private int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Screen width minus 12dp on each side, e.g. 1080 - 2 × 36 = 1008 px at density 3, never below
     * 0.
     */
    private int maxContentWidth() {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, screenWidth - (int) (density * EDGE_MARGIN_DP) * 2);
    }

    /**
     * Horizontal gravity is centred, so x may range from minus to plus half the free width; e.g. a
     * 1080 px screen and a 600 px view give x in [-240, 240]. y stays between 0 and the screen
     * height less the view height and 24dp.
     */
    private void clampOffsets() {
        if (params == null) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int measuredWidth = view == null ? 0 : view.getWidth();
        int measuredHeight = view == null ? 0 : view.getHeight();
        int horizontalLimit = Math.max(0, (metrics.widthPixels - measuredWidth) / 2);
        params.x = Math.max(-horizontalLimit, Math.min(horizontalLimit, params.x));
        int verticalLimit = Math.max(0, metrics.heightPixels - measuredHeight
                - (int) (density * 24f));
        params.y = Math.max(0, Math.min(verticalLimit, params.y));
    }

    /**
     * State is reset for the new key before any lookup, so render shows the placeholder until
     * lyrics arrive. A cached entry with no lines counts as a miss and is fetched again.
     */
    private void loadLyrics(BiliMedia media, final String key) {
        loadedKey = key;
        lyrics = null;
        resetRendered();
        Lyrics cached = LyricsStore.get(key);
        if (cached != null && !cached.lines.isEmpty()) {
            lyrics = cached;
            // A request still out for the previous track must not replace these lyrics, and its
            // key is free to be loaded again.
            loadSeq++;
            requestingKey = "";
            return;
        }
        // 没有 bvid 或同一请求已在进行时不再发起。
        if (key.isEmpty() || key.equals(requestingKey)) return;
        requestingKey = key;
        // The incremented value is captured here; any later load, cache hit or release makes it
        // stale.
        final int seq = ++loadSeq;
        LyricsApi.load(media, new LyricsApi.LyricsCallback() {
            @Override public void onLyrics(Lyrics fetched) {
                // A stale callback is dropped entirely, leaving requestingKey to the newer
                // request.
                if (seq != loadSeq) return;
                requestingKey = "";
                // Empty results are not cached, so a later visit to the track asks again; with
                // requestingKey cleared, render shows the no-lyrics text.
                if (fetched != null && !fetched.lines.isEmpty()) {
                    lyrics = fetched;
                    LyricsStore.put(key, fetched);
                }
                render();
            }

            @Override public void onError(String message) {
                if (seq != loadSeq) return;
                requestingKey = "";
                // Errors fall through to the same placeholder path as empty results.
                render();
            }
        });
    }

    /**
     * Binary search for the last line whose timeMs is at or before targetMs, relying on lines
     * sorted by time; it returns -1 before the first line or without lyrics. For example, times 0,
     * 5000 and 9000 with a target of 6000 give 1.
     */
    private int findLine(long targetMs) {
        List<LyricsLine> lines = lyrics == null ? null : lyrics.lines;
        if (lines == null || lines.isEmpty()) return -1;
        int left = 0;
        int right = lines.size() - 1;
        int result = -1;
        while (left <= right) {
            int mid = (left + right) >>> 1;
            if (lines.get(mid).timeMs <= targetMs) {
                result = mid;
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return result;
    }

    private void render() {
        if (view == null) return;
        List<LyricsLine> lines = lyrics == null ? null : lyrics.lines;
        if (lines == null || lines.isEmpty()) {
            List<String> placeholder = noLyricLines();
            // The placeholder's string form is the cache key, so the view updates only when the
            // title or status text changes.
            String key = String.valueOf(placeholder);
            if (!key.equals(renderedPlaceholder)) {
                renderedPlaceholder = key;
                // Clearing the index cache makes the first real lyrics render redraw.
                renderedIndex = -1;
                renderedCount = -1;
                view.setLines(placeholder);
            }
            return;
        }

        int active = findLine(positionMs);
        // The count check catches lyrics replaced by a set of a different length that happens to
        // keep the same active index.
        if (active == renderedIndex && lines.size() == renderedCount) return;
        renderedPlaceholder = "";
        renderedIndex = active;
        renderedCount = lines.size();
        int maxLines = StateStore.getDesktopLyricsLines();
        List<String> rendered = new ArrayList<>();
        if (active >= 0) {
            for (int i = 0; i < maxLines && active + i < lines.size(); i++) {
                rendered.add(lines.get(active + i).text);
            }
        } else {
            // 尚未到第一行歌词时，首行显示歌名。
            rendered.add(titleOf(media));
            // The title takes one slot, so at most maxLines - 1 opening lines follow it.
            for (int i = 0; i < maxLines - 1 && i < lines.size(); i++) {
                rendered.add(lines.get(i).text);
            }
        }
        view.setLines(rendered);
    }

    /** 无歌词占位：首行为歌名，多行模式下再显示匹配状态。 */
    private List<String> noLyricLines() {
        List<String> rows = new ArrayList<>();
        rows.add(titleOf(media));
        // The status reads "matching" only while a request for the loaded key is still in flight;
        // otherwise it reads "no lyrics".
        if (StateStore.getDesktopLyricsLines() > 1) rows.add(loadedKey.isEmpty() || !loadedKey.equals(requestingKey)
                ? context.getString(R.string.desktop_lyrics_no_lyrics)
                : context.getString(R.string.desktop_lyrics_matching));
        return rows;
    }

    private static String titleOf(BiliMedia media) {
        return media == null || media.title == null ? "" : media.title;
    }

    @Override public void onDragDelta(int dx, int dy) {
        if (params == null || view == null) return;
        params.x += dx;
        // Bottom gravity makes y count up from the screen bottom, so a downward drag (positive dy)
        // lowers y.
        params.y -= dy;
        clampOffsets();
        try {
            windowManager.updateViewLayout(view, params);
        } catch (Exception e) {
            // A failed layout update is handled like a failed attach: the window is removed and
            // stays off until applyStyle clears the flag.
            attachFailed = true;
            detach();
        }
    }

    @Override public void onDragEnd() {
        if (params == null) return;
        // Saved once per drag rather than per move; ensureAttached reads these values back on the
        // next attach.
        StateStore.setDesktopLyricsOffsets(params.x, params.y);
    }

    @Override public void onTap() {
        // Opens the main screen on tap; NEW_TASK is required because the stored context is the
        // application context, and launch failures are ignored.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
