package com.gg.bmusic.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 透明、可拖动的桌面歌词画面。
 *
 * 整体带半透明圆角底框，透明度可调。手势：短按=单击，拖动=移动悬浮窗。
 * 尺寸按内容测量，宽度不超过可用最大宽度。
 */
public class DesktopLyricsView extends View {

    /** 拖动 / 点击的回调。 */
    public interface GestureListener {
        /**
         * Receives whole-pixel movement since the previous delta, and only after the gesture has
         * passed the touch slop.
         */
        void onDragDelta(int dx, int dy);

        /**
         * Called on UP or CANCEL, but only for a gesture that became a drag.
         */
        void onDragEnd();

        /**
         * Called only on UP, when the finger never moved past the slop.
         */
        void onTap();
    }

    private static final int STROKE_COLOR = 0xCC000000; // 歌词描边（暗色包边，提升反差）
    private static final int ACTIVE_COLOR = 0xFFFFFFFF; // 当前行：纯白歌词
    private static final int IDLE_COLOR = 0xB3FFFFFF;   // 辅助行：~70% 白
    /**
     * onDraw replaces this alpha byte with contentAlpha minus 60, so only the black RGB part takes
     * effect.
     */
    private static final int BG_COLOR = 0x40000000;     // 底框：~25% 黑圆角底

    /**
     * Paints the dark outline pass; onDraw sets its text size and stroke width again for each
     * line.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the background, the text fill and all text measuring, so its size, style and
     * colour are set again before each use.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF background = new RectF();
    private final List<String> lines = new ArrayList<>();

    private int horizontalPadding;
    private int verticalPadding;
    private float cornerRadius;
    private float fontPx;
    /**
     * Text alpha on the 0-255 scale; the default 230 is about 90%, and applyStyle keeps it between
     * 76 and 255.
     */
    private int contentAlpha = 230;
    /** 可用最大宽度（像素，通常为当前屏宽）；测量宽度不超过它。 */
    private int maxWidthPx = Integer.MAX_VALUE;

    /**
     * Minimum movement in pixels before a press becomes a drag; it is compared with the sum of
     * |dx| and |dy| from the down point.
     */
    private final int touchSlop;
    /**
     * Raw screen position of ACTION_DOWN, used only for the slop test.
     */
    private float downX;
    private float downY;
    /**
     * Last position already accounted for; it advances by whole pixels only.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean dragging;

    /**
     * Each line takes its font size times this ratio vertically in both onMeasure and onDraw, so
     * the two stay in step.
     */
    private static final float LINE_HEIGHT_RATIO = 1.45f;
    /** 辅助（非当前）行字号为主行的比例，弱于主行。 */
    private static final float IDLE_FONT_RATIO = 0.82f;

    private GestureListener gestureListener;

    public DesktopLyricsView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        // Padding and radius are dp values converted to pixels; at density 2 the padding is 28 by
        // 14 px.
        horizontalPadding = (int) (14 * density);
        verticalPadding = (int) (7 * density);
        cornerRadius = 8 * density;
        // The default is 18sp, scaled by scaledDensity so the system font-scale setting applies.
        fontPx = 18 * context.getResources().getDisplayMetrics().scaledDensity;

        // 描边画笔（暗色包边）
        strokePaint.setStyle(Paint.Style.STROKE);
        // Centre alignment lets onDraw pass the view's horizontal midpoint as x.
        strokePaint.setTextAlign(Paint.Align.CENTER);
        // 填充画笔（底框与歌词填充）
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** 设置手势回调；传 null 解除。 */
    public void setGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    /** 应用字号（sp）与不透明度（30~100%）。 */
    public void applyStyle(int fontSp, int alphaPercent) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Example: alphaPercent 50 gives 50*255/100 = 127, and 10 is raised to 30, giving 76.
        int clamped = Math.max(30, Math.min(100, alphaPercent));
        fontPx = fontSp * scaledDensity;
        this.contentAlpha = clamped * 255 / 100;
        // A new font size changes the measured size, so both a layout and a redraw are requested.
        requestLayout();
        invalidate();
    }

    /** 设置可用最大宽度（像素，通常为当前屏宽）。变化时重新布局。<= 0 时忽略。 */
    public void setMaxWidthPx(int widthPx) {
        // Only a real change triggers a layout; zero or negative widths keep the previous cap.
        if (widthPx > 0 && widthPx != maxWidthPx) {
            maxWidthPx = widthPx;
            requestLayout();
        }
    }

    /** 设置要展示的行；null 行按空串处理。内容尺寸会重新测量。 */
    public void setLines(List<String> newLines) {
        // Lines are copied into the view's own list, so later edits to the caller's list do not
        // reach drawing.
        lines.clear();
        if (newLines != null) {
            for (String line : newLines) {
                lines.add(line != null ? line : "");
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Leaves fillPaint at the given text size; ellipsize relies on this before it calls breakText.
     */
    private float textWidth(String text, float size) {
        fillPaint.setTextSize(size);
        return fillPaint.measureText(text != null ? text : "");
    }

    /** 第 {@code index} 行所用字号：当前行（0）用主行字号，辅助行用较小字号。 */
    private float fontSize(int index) {
        return index == 0 ? fontPx : fontPx * IDLE_FONT_RATIO;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the widest line measured at its own font size. Height is both vertical paddings
        // plus every line's height: with fontPx 36, two lines give 2*vPad + 52.2 + 42.8.
        float textWidth = 0f;
        float textHeight = verticalPadding * 2f;
        for (int i = 0; i < lines.size(); i++) {
            float size = fontSize(i);
            textWidth = Math.max(textWidth, textWidth(lines.get(i), size));
            textHeight += size * LINE_HEIGHT_RATIO;
        }
        // 宽度取内容与最大宽度的较小值，超长行在绘制时截断显示省略。
        int measuredWidth = (int) Math.ceil(textWidth) + horizontalPadding * 2;
        measuredWidth = Math.min(measuredWidth, maxWidthPx);
        // Keeps the width one pixel wider than both paddings, so an empty list or a tiny cap still
        // leaves a positive text area.
        measuredWidth = Math.max(measuredWidth, (horizontalPadding * 2) + 1);
        // resolveSize lets an EXACTLY or AT_MOST spec from the parent override the desired size.
        int width = resolveSize(measuredWidth, widthMeasureSpec);
        int height = resolveSize((int) Math.ceil(textHeight), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty list draws nothing at all, not even the box.
        if (lines.isEmpty()) {
            return;
        }
        float viewWidth = getWidth();

        // 半透明底框保证可读
        background.set(0f, 0f, viewWidth, getHeight());
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(BG_COLOR);
        // The box is 60 alpha units fainter than the text: contentAlpha 230 gives 170, and the
        // minimum 76 gives 16.
        fillPaint.setAlpha(Math.max(0, contentAlpha - 60));
        canvas.drawRoundRect(background, cornerRadius, cornerRadius, fillPaint);

        float cursor = verticalPadding;
        for (int i = 0; i < lines.size(); i++) {
            float size = fontSize(i);
            float lineHeight = size * LINE_HEIGHT_RATIO;
            fillPaint.setTextSize(size);
            Paint.FontMetrics metrics = fillPaint.getFontMetrics();
            // Centres the glyphs in the line's slot; ascent is negative, so subtracting the mean
            // of ascent and descent puts the baseline below the slot's middle.
            float baseline = cursor + lineHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
            // 超长行截断并附加"…"，避免超出最大宽度被系统裁切。
            String drawn = ellipsize(lines.get(i), size, viewWidth - horizontalPadding * 2f);
            // 先画描边（外圈包边），再画歌词填充
            strokePaint.setTextSize(size);
            strokePaint.setColor(STROKE_COLOR);
            strokePaint.setAlpha(contentAlpha);
            // The outline grows with the text size but is never thinner than 1.5 px; at 36 px it
            // is 5.76 px. The fill drawn next covers its inner half, which leaves a dark rim.
            strokePaint.setStrokeWidth(Math.max(1.5f, size * 0.16f));
            canvas.drawText(drawn, viewWidth / 2f, baseline, strokePaint);
            fillPaint.setStyle(Paint.Style.FILL);
            // Colour follows the same index rule as fontSize: index 0 is white, and the rest are
            // about 70% white.
            fillPaint.setColor(i == 0 ? ACTIVE_COLOR : IDLE_COLOR);
            fillPaint.setAlpha(contentAlpha);
            canvas.drawText(drawn, viewWidth / 2f, baseline, fillPaint);
            // Each line's slot starts where the previous one ended, matching the height sum in
            // onMeasure.
            cursor += lineHeight;
        }
    }

    /** 若 {@code text} 宽度超过 {@code maxWidth}，截断并附加省略号（"…"）。 */
    private String ellipsize(String text, float size, float maxWidth) {
        // Null becomes an empty string; empty text, or no room at all, is returned as is.
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return text != null ? text : "";
        }
        if (textWidth(text, size) <= maxWidth) {
            return text;
        }
        // breakText uses the size textWidth just set and counts how many leading characters fit in
        // maxWidth.
        int count = fillPaint.breakText(text, true, maxWidth, null);
        if (count <= 1) {
            // When one or no character fits, the first character is returned without an ellipsis,
            // so a non-empty line is never drawn blank.
            return text.substring(0, Math.max(1, count));
        }
        // One more character is dropped to make room for the ellipsis; if 10 characters fit, 9 are
        // kept and the ellipsis is added.
        return text.substring(0, count - 1) + "…";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the window itself moves during a drag, which
                // would shift view-relative coordinates.
                downX = lastTouchX = event.getRawX();
                downY = lastTouchY = event.getRawY();
                dragging = false;
                // Returning true claims the gesture, so the following MOVE and UP events come
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only whole pixels are reported, and the last position moves by just those, so
                // the fractions add up over a slow drag.
                int dx = (int) (event.getRawX() - lastTouchX);
                int dy = (int) (event.getRawY() - lastTouchY);
                lastTouchX += dx;
                lastTouchY += dy;
                // Slop is measured from the down point, not step by step: with slop 16, a total
                // move of 10 across and 7 down starts a drag.
                if (!dragging) {
                    float totalX = Math.abs(event.getRawX() - downX);
                    float totalY = Math.abs(event.getRawY() - downY);
                    if (totalX + totalY > touchSlop) {
                        dragging = true;
                    }
                }
                // Movement before the slop was crossed is absorbed into lastTouch and never sent;
                // only the crossing move's own delta is reported.
                if (dragging && gestureListener != null) {
                    gestureListener.onDragDelta(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that never crossed the slop ends as a tap when it finishes with UP; one
                // the system cancels does nothing.
                if (!dragging && gestureListener != null) {
                    // 短按（未拖动）→ 单击
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) gestureListener.onTap();
                } else if (gestureListener != null) {
                    gestureListener.onDragEnd();
                }
                // Reset so the next gesture starts as a possible tap.
                dragging = false;
                return true;
            default:
                // Other actions, such as extra pointers, fall back to View's default handling.
                return super.onTouchEvent(event);
        }
    }
}
