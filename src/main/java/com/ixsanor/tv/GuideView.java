/*
 * A custom View that draws a TV guide grid in a fixed 1280×450 virtual space, scaled to the real
 * view size. Each onDraw pulls channels, highlight, tuned index, favorites, numbers and the EPG
 * from Source. The header shows three half-hour slots starting at the current half-hour plus a
 * user offset. Eight rows are scrolled so the highlighted channel stays visible, and programme
 * cells are placed in proportion to time. setTheme, shiftTime and resetTime change the view's
 * state and call invalidate to trigger a redraw.
 */
package com.ixsanor.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class GuideView extends View {
    /**
     * Virtual layout: rows fill 43..418, so ROW_HEIGHT is 375/8. The timeline runs from
     * CHANNEL_END (426) to 1280, so SLOT is 854/3 and three slots span it exactly.
     */
    private static final float WIDTH = 1280f, HEIGHT = 450f, HEADER = 43f, FOOTER = 418f;
    private static final float CHANNEL_END = 426f;
    private static final float SLOT = 284.66666f, ROW_HEIGHT = 46.875f;
    private static final int ROWS = 8;
    private static final Typeface NORMAL =
            Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface BOLD =
            Typeface.create("sans-serif", Typeface.BOLD);

    interface Source {
        List<Channel> channels();
        int highlightedIndex();
        int tunedIndex();
        EpgRepository epg();
        boolean isFavorite(Channel channel);
        String displayNumber(Channel channel);
    }

    private final Source source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The formatter and Date are reused on every draw instead of being allocated per frame. Times
     * are shown in the formatter's default time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    private final Date drawDate = new Date();
    /**
     * Measured in half-hour steps; shiftTime keeps it in [-2, 48], i.e. one hour back to 24 hours
     * ahead.
     */
    private int timeOffsetHalfHours = 0;

    private int navy, alt, line, pale, gold, header, programFill, footer, muted, nowLine;
    private CableTheme theme;

    GuideView(Context context, Source source) {
        super(context);
        this.source = source;
        setFocusable(false);
        setTheme(CableTheme.of("classic"));
    }

    /**
     * A null theme falls back to classic. Themes are compared by reference, so passing the same
     * instance again does not redraw. Only the classic id uses the fixed palette; any other theme
     * maps its own colour fields.
     */
    void setTheme(CableTheme candidate) {
        CableTheme next = candidate == null ? CableTheme.of("classic") : candidate;
        if (theme == next) return;
        theme = next;
        if ("classic".equals(next.id)) {
            navy = 0xFF091C37; alt = 0xFF0E294C; line = 0xFF4B6D96; pale = 0xFFDFEEFF;
            gold = 0xFFF7C85E; header = 0xFF174070; programFill = 0xFF1D426F;
            footer = 0xFF041426; muted = 0xFF94ADC9; nowLine = 0xFFFFD986;
        } else {
            navy = next.background; alt = next.drawer; line = next.border; pale = next.heading;
            gold = next.outline; header = next.focused; programFill = next.row; footer = next.drawer;
            muted = next.outline; nowLine = next.outline;
        }
        invalidate();
    }

    void shiftTime(int delta) {
        // Example: an offset of 47 with delta +3 is clamped to 48.
        timeOffsetHalfHours = Math.max(-2, Math.min(48, timeOffsetHalfHours + delta));
        invalidate();
    }

    void resetTime() {
        timeOffsetHalfHours = 0;
        invalidate();
    }

    private void fill(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * All drawing shares one Paint, so this resets style, colour, typeface and size every time.
     * Null text or a non-positive clip width draws nothing.
     */
    private void text(Canvas canvas, String value, float x, float baseline, float size,
                      float clipWidth, int color, boolean bold) {
        if (value == null || clipWidth <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(bold ? BOLD : NORMAL);
        paint.setTextSize(size);
        String clipped = clipLabel(value, paint, clipWidth);
        canvas.drawText(clipped, x, baseline, paint);
    }

    /**
     * Binary search for the longest prefix that still fits together with the ellipsis. The mid
     * value rounds up, so low always advances when low is one below high. Returns "" when even the
     * ellipsis alone is too wide.
     */
    private static String clipLabel(String raw, Paint paint, float maxWidth) {
        if (paint.measureText(raw) <= maxWidth) return raw;
        String ellipsis = "…";
        float ellipsisWidth = paint.measureText(ellipsis);
        if (ellipsisWidth >= maxWidth) return "";
        int low = 0, high = raw.length();
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (paint.measureText(raw, 0, mid) + ellipsisWidth <= maxWidth) low = mid;
            else high = mid - 1;
        }
        return raw.substring(0, low) + ellipsis;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero-size view is skipped, which avoids scaling by zero.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        canvas.save();
        canvas.scale(getWidth() / WIDTH, getHeight() / HEIGHT);
        fill(canvas, 0, 0, WIDTH, HEIGHT, navy);
        fill(canvas, 0, 0, WIDTH, HEADER, header);
        text(canvas, "CHANNEL", 18, 30, 20, CHANNEL_END - 22, 0xFFFFFFFF, true);
        // The window start is the current time floored to a 30-minute multiple of epoch millis,
        // plus the offset. Example: at 10:47 with offset 0 the window starts at 10:30; with offset
        // 2 it starts at 11:30.
        long slotMs = 30L * 60L * 1000L, windowStart = (System.currentTimeMillis() / slotMs + timeOffsetHalfHours) * slotMs;
        for (int slot = 0; slot < 3; slot++) {
            float x = CHANNEL_END + slot * SLOT;
            drawDate.setTime(windowStart + slot * slotMs);
            String label = timeFormat.format(drawDate);
            text(canvas, label, x + 12, 29, 20, SLOT - 22, 0xFFFFFFFF, true);
            fill(canvas, x, HEADER, x + 1, FOOTER, line);
        }
        List<Channel> channels = source.channels();
        // The highlight is clamped into range. An empty list gives 0, and every row then takes the
        // empty-row branch.
        int selected = Math.max(0, Math.min(source.highlightedIndex(), channels.size() - 1));
        // Keeps the highlighted channel in the fourth row while not scrolling past the end.
        // Example: with 20 channels and selection 19, first is min(16, 12) = 12, so rows show
        // channels 12..19. With selection 1, first is 0.
        int first = Math.max(0, Math.min(selected - 3, Math.max(0, channels.size() - ROWS)));
        EpgRepository epg = source.epg();
        for (int row = 0; row < ROWS; row++) {
            int channelIndex = first + row;
            float y = HEADER + row * ROW_HEIGHT, nextY = y + ROW_HEIGHT;
            fill(canvas, 0, y, WIDTH, nextY, (row & 1) == 0 ? navy : alt);
            if (channelIndex >= channels.size()) {
                fill(canvas, 0, nextY - 1, WIDTH, nextY, line);
                continue;
            }
            Channel channel = channels.get(channelIndex);
            boolean playing = channelIndex == source.tunedIndex();
            boolean favorite = source.isFavorite(channel);
            float rowText = y + 30;
            canvas.save();
            // Clipping the channel column keeps long numbers or names from bleeding into the
            // timeline.
            canvas.clipRect(9, y + 1, CHANNEL_END - 8, nextY - 1);
            String number = source.displayNumber(channel);
            text(canvas, number, 17, rowText, 21, 85, playing ? gold : pale, true);
            if (favorite) text(canvas, "★", 106, rowText, 19, 19, gold, true);
            String station = GuideLabels.station(channel.name);
            text(canvas, station, 133, rowText, 19, CHANNEL_END - 144, 0xFFFFFFFF, true);
            canvas.restore();
            boolean drew = false;
            for (EpgRepository.Programme program : epg.forChannel(channel)) {
                // Each programme is clipped to the 90-minute window; programmes outside the window
                // end up with to <= from and are skipped.
                long from = Math.max(windowStart, program.start), to = Math.min(windowStart + 3 * slotMs, program.stop);
                if (to <= from) continue;
                // 854 virtual units represent 90 minutes. Example: a programme starting 15 minutes
                // into the window begins at 426 + 854/6 ≈ 568.3.
                float cellLeft = CHANNEL_END + (from - windowStart) * 854f / (3f * slotMs);
                float cellRight = CHANNEL_END + (to - windowStart) * 854f / (3f * slotMs);
                // Cells under 8 units wide (about 50 seconds) are skipped and do not count as
                // drawn.
                if (cellRight - cellLeft < 8) continue; drew = true;
                fill(canvas, cellLeft + 2, y + 2, cellRight - 2, nextY - 2, programFill);
                canvas.save();
                canvas.clipRect(cellLeft + 4, y + 2, cellRight - 4, nextY - 2);
                text(canvas, program.title, cellLeft + 10, rowText, 18, cellRight - cellLeft - 19, pale, false);
                canvas.restore();
                // For the programme airing now, a gold bar at the bottom of the cell shows
                // progress up to the current time, kept inside the cell edges.
                if (program.start <= System.currentTimeMillis() && System.currentTimeMillis() < program.stop) {
                    float nowX = CHANNEL_END + (System.currentTimeMillis() - windowStart) * 854f / (3f * slotMs);
                    nowX = clamp(nowX, cellLeft + 2, cellRight - 3);
                    if (nowX > cellLeft + 2) fill(canvas, cellLeft + 2, nextY - 6, nowX, nextY - 3, gold);
                }
            }
            // Shown whenever no cell was wide enough to draw, even if programmes exist just
            // outside the window.
            if (!drew) text(canvas, "No program details", CHANNEL_END + 13, rowText, 17, WIDTH - CHANNEL_END - 20, muted, false);
            if (channelIndex == selected) {
                paint.setColor(gold);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f);
                canvas.drawRect(2, y + 2, WIDTH - 3, nextY - 2, paint);
                paint.setStyle(Paint.Style.FILL);
                fill(canvas, 0, y + 2, 6, nextY - 2, gold);
            }
            fill(canvas, 0, nextY - 1, WIDTH, nextY, line);
        }
        // The vertical now-marker is drawn only when the current time falls inside the window, so
        // it disappears after shifting an hour or more ahead.
        if (System.currentTimeMillis() >= windowStart && System.currentTimeMillis() <= windowStart + 3 * slotMs) {
            float nowX = CHANNEL_END + (System.currentTimeMillis() - windowStart) * 854f / (3f * slotMs);
            fill(canvas, nowX - 1, HEADER, nowX + 1, FOOTER, nowLine);
            fill(canvas, nowX - 4, HEADER, nowX + 4, HEADER + 5f, nowLine);
        }
        fill(canvas, 0, FOOTER, WIDTH, HEIGHT, footer);
        text(canvas, "▲▼ CHANNELS   ◀▶ TIME   OK WATCH   HOLD OK ★ FAVORITE   BACK CLOSE", 18, 439, 16, WIDTH - 35, pale, true);
        canvas.restore();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
