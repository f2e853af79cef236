/*
 * Runs a mine-field game on a 9x9 grid. The first reveal places mines away from the tapped cell
 * and its neighbours, then opens outward from cells that have no neighbouring mines. The four
 * parallel arrays are indexed by row*9+col and are reset together in clearField. A touch records
 * the pressed cell: letting go before the long-press timeout reveals it, and holding past the
 * timeout toggles a flag, either on release or from advance while needsFrames keeps frames
 * running. Clearing every safe cell adds a bonus, raises the mine count up to 18 and starts a
 * fresh field without ending the game.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;

/** Minesweeper-style 9x9 field. Tap to reveal a cell, long-press to flag it. */
final class MinesView extends GameView {

    private static final int SIDE = 9;
    private static final int CELLS = SIDE * SIDE;
    /**
     * TILE is the cell size and TOP is the height of the label strip above the grid; cellAt and
     * drawGame both use them, so changing either moves touch mapping and drawing together.
     */
    private static final int TILE = 40;
    private static final int TOP = 28;

    private final boolean[] mines = new boolean[CELLS];
    private final boolean[] flags = new boolean[CELLS];
    private final boolean[] open = new boolean[CELLS];
    /**
     * Mines among each cell's 3x3 block; a mine cell also counts itself because adjacent(i, i) is
     * true, but drawGame tests mines first, so that number is never shown.
     */
    private final int[] counts = new int[CELLS];

    private int mineCount;

    /**
     * Stays false until the first reveal, so mine placement can depend on which cell is opened
     * first.
     */
    private boolean seeded;
    /**
     * Number of safe cells opened so far; it is compared with CELLS - mineCount to detect a
     * cleared field.
     */
    private int opened;
    private int flagCount;
    private String flagLabel;
    private final Path pennant = new Path();

    /**
     * Closed cell under the current touch, or -1; while it is set, needsFrames keeps advance
     * running so a long press can flag without a release.
     */
    private int pressed = -1;
    /**
     * Uptime in milliseconds at which the current press becomes a flag toggle.
     */
    private long flagTime;

    MinesView(Context context) {
        super(context, "mines", TILE * SIDE, TOP + TILE * SIDE);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Triangle drawn around the cell centre after drawGame translates there; the pole is drawn
        // at x = -6.
        pennant.moveTo(-6f, -10f);
        pennant.lineTo(9f, -6f);
        pennant.lineTo(-6f, 0f);
        pennant.close();
    }

    @Override
    void resetGame() {
        // Only a full reset returns to 10 mines; clearField alone keeps a count raised by earlier
        // cleared fields.
        mineCount = 10;
        clearField();
    }

    private void clearField() {
        Arrays.fill(mines, false);
        Arrays.fill(flags, false);
        Arrays.fill(open, false);
        Arrays.fill(counts, 0);
        seeded = false;
        pressed = -1;
        opened = 0;
        flagCount = 0;
        updateFlagLabel();
    }

    private void updateFlagLabel() {
        flagLabel = getResources().getString(R.string.meetune_games_flags, flagCount, mineCount);
    }

    private static boolean adjacent(int a, int b) {
        // Rows and columns are compared separately, so cells 8 and 9, at opposite ends of
        // neighbouring rows, are not adjacent.
        return Math.abs(a / SIDE - b / SIDE) <= 1 && Math.abs(a % SIDE - b % SIDE) <= 1;
    }

    private void seed(int safeCell) {
        // The pool holds every cell outside the 3x3 block around safeCell: 72 cells for a centre
        // cell and 77 for a corner, always more than the 18-mine maximum.
        int[] pool = new int[CELLS];
        int n = 0;
        for (int i = 0; i < CELLS; i++) {
            if (!adjacent(i, safeCell)) {
                pool[n++] = i;
            }
        }
        for (int i = 0; i < mineCount; i++) {
            // Drawing without replacement: the picked slot is overwritten by the last live entry
            // and n shrinks, so no cell is mined twice.
            int pick = random.nextInt(n);
            int cell = pool[pick];
            pool[pick] = pool[--n];

            mines[cell] = true;
            for (int j = 0; j < CELLS; j++) {
                if (adjacent(j, cell)) {
                    counts[j]++;
                }
            }
        }
        seeded = true;
    }

    private void reveal(int cell) {
        // Flagged cells are protected from a tap, and open cells are ignored.
        if (flags[cell] || open[cell]) {
            return;
        }
        if (!seeded) {
            seed(cell);
        }
        if (mines[cell]) {
            // On a mine, every mine is opened so drawGame shows all of them after the loss.
            for (int j = 0; j < CELLS; j++) {
                open[j] |= mines[j];
            }
            finishGame(false);
            return;
        }

        // Flood-fill the safe region outwards.
        int[] queue = new int[CELLS];
        // Each cell is marked open when queued, so it enters the queue at most once; tail ends as
        // the number of cells opened by this reveal, and CELLS slots are always enough.
        int head = 0;
        int tail = 0;
        queue[tail++] = cell;
        open[cell] = true;
        while (head < tail) {
            int cur = queue[head++];
            // Numbered cells are opened but not expanded; only zero-count cells spread, and
            // flagged neighbours stay shut.
            if (counts[cur] != 0) {
                continue;
            }
            final int r = cur / SIDE;
            final int c = cur % SIDE;
            for (int rr = Math.max(0, r - 1); rr <= Math.min(SIDE - 1, r + 1); rr++) {
                for (int cc = Math.max(0, c - 1); cc <= Math.min(SIDE - 1, c + 1); cc++) {
                    int n = rr * SIDE + cc;
                    if (!open[n] && !flags[n]) {
                        open[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
        }
        // Example: a reveal that opens 12 cells adds 60 points; if that clears all 71 safe cells
        // of a 10-mine field, 50 more are added and the next field has 11 mines.
        opened += tail;
        int gain = tail * 5;
        if (opened == CELLS - mineCount) {
            gain += 50;
            mineCount = Math.min(18, mineCount + 1);
            clearField();
            tick();
        }
        setScore(score + gain);
    }

    private void toggleFlag() {
        // Callers only invoke this with pressed >= 0. Clearing pressed stops advance from toggling
        // the same cell again on the next frame.
        flags[pressed] = !flags[pressed];
        flagCount += flags[pressed] ? 1 : -1;
        pressed = -1;
        updateFlagLabel();
        tick();
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        int cell = cellAt(x, y);
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches outside the grid and on open cells record no press, so they neither reveal
            // nor flag.
            pressed = cell < 0 || open[cell] ? -1 : cell;
            flagTime = SystemClock.uptimeMillis() + ViewConfiguration.getLongPressTimeout();
            return true;
        }
        // After advance has already flagged, pressed is -1, so the release over the cell lands
        // here and does nothing more.
        if (action == MotionEvent.ACTION_CANCEL || cell != pressed) {
            cancelGesture();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && pressed >= 0) {
            // A late release flags rather than reveals, which covers the case where no frame ran
            // advance past the deadline.
            if (SystemClock.uptimeMillis() >= flagTime) {
                toggleFlag();
            } else {
                reveal(pressed);
            }
            pressed = -1;
        }
        return true;
    }

    @Override
    void cancelGesture() {
        pressed = -1;
    }

    @Override
    boolean needsFrames() {
        return pressed >= 0;
    }

    @Override
    void advance(float dtSeconds) {
        if (pressed >= 0 && SystemClock.uptimeMillis() >= flagTime) {
            toggleFlag();
        }
    }

    @Override
    void drawGame(Canvas canvas) {
        paint.setTextSize(16);
        paint.setColor(ink);
        if (flagLabel != null) {
            canvas.drawText(flagLabel, TILE * SIDE / 2f, TOP - 9f, paint);
        }

        int hidden = tint(blend(accent, ink, 0.3f), 0.32f);
        int exposed = tint(ink, 0.065f);
        for (int i = 0; i < CELLS; i++) {
            float l = (i % SIDE) * TILE;
            float t = TOP + (i / SIDE) * TILE;
            paint.setColor(open[i] ? exposed : hidden);
            if (i == pressed) {
                paint.setColor(blend(hidden, ink, 0.14f));
            }
            canvas.drawRoundRect(l + 1, t + 1, l + TILE - 1, t + TILE - 1, 5, 5, paint);

            float cx = l + TILE / 2f;
            float cy = t + TILE / 2f;
            if (open[i] && mines[i]) {
                paint.setColor(ink);
                canvas.drawCircle(cx, cy, 7, paint);
                paint.setStrokeWidth(2);
                canvas.drawLine(cx - 10, cy, cx + 10, cy, paint);
                canvas.drawLine(cx, cy - 10, cx, cy + 10, paint);
                canvas.drawLine(cx - 7, cy - 7, cx + 7, cy + 7, paint);
                canvas.drawLine(cx - 7, cy + 7, cx + 7, cy - 7, paint);
            } else if (open[i] && counts[i] > 0) {
                paint.setTextSize(21);
                paint.setColor(blend(accent, ink, Math.min(1f, 0.5f + counts[i] * 0.08f)));
                // Shifting by half of ascent plus descent centres the digit on cy; higher counts
                // blend closer to ink, reaching the cap from count 7.
                canvas.drawText(String.valueOf(counts[i]), cx,
                        cy - (paint.ascent() + paint.descent()) / 2f, paint);
            } else if (flags[i]) {
                paint.setColor(ink);
                canvas.save();
                canvas.translate(cx, cy);
                canvas.drawPath(pennant, paint);
                paint.setStrokeWidth(2.5f);
                canvas.drawLine(-6, -10, -6, 10, paint);
                canvas.restore();
            }
        }
    }

    private static int cellAt(float x, float y) {
        if (x < 0 || x >= TILE * SIDE || y < TOP || y >= TOP + TILE * SIDE) {
            return -1;
        }
        // Example: x = 85, y = 78 gives row (78-28)/40 = 1, column 2, so cell 11.
        return (int) ((y - TOP) / TILE) * SIDE + (int) (x / TILE);
    }
}
