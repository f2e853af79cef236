/*
 * Plays 2048 on a 4×4 int array in row-major order, laid out in a 360×384 logical area: the top
 * 360 square holds the board and the strip below holds the win note. A touch down on the board
 * starts a drag, and on release the longer axis picks a slide. slide rebuilds the board line by
 * line, spawns a tile, adds merged values to the score and ends the game when no empty cell or
 * equal neighbour is left. previous keeps the board before the last move so drawGame can
 * cross-fade tile colours while advance counts fadeLeft down, and needsFrames asks for frames only
 * during that fade.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;

/** 2048 on a 4×4 board: a drag picks the slide direction (14 dp threshold), equal tiles merge
 *  and score their sum, and tiles fade briefly between states. Reaching 2048 counts as a win. */
final class MergeView extends GameView {
    private static final int SIDE = 4;
    /**
     * 4 tiles of 79.375 plus 5 gaps of 8.5 make 317.5 + 42.5 = 360, filling the board square
     * exactly.
     */
    private static final float TILE = 79.375f;
    private static final float GAP = 8.5f;
    /**
     * Length of the cross-fade, in the same units as the dt passed to advance.
     */
    private static final float FADE = 0.12f;
    private final int[] board = new int[SIDE * SIDE];
    private final int[] previous = new int[board.length];
    private boolean reachedTarget;
    private float fadeLeft;
    private boolean dragging;
    private float downX;
    private float downY;

    MergeView(Context context) {
        super(context, "2048", 360f, 384f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    void resetGame() {
        Arrays.fill(board, 0);
        spawnTile();
        spawnTile();
        reachedTarget = false;
        fadeLeft = 0;
        dragging = false;
    }

    /** Drops a fresh 2 (a tenth of the time a 4) on a random empty cell. */
    private void spawnTile() {
        // choose an empty cell uniformly in a single pass
        int target = -1;
        int seen = 0;
        for (int i = 0; i < board.length; i++) {
            if (board[i] == 0) {
                // The k-th empty cell replaces the pick with chance 1/k, so each of n empty cells
                // ends up chosen with chance 1/n; with three empties the second survives with 1/2
                // × 2/3 = 1/3.
                if (random.nextInt(++seen) == 0) target = i;
            }
        }
        // A full board leaves target at -1, so nothing spawns.
        if (target >= 0) board[target] = random.nextInt(10) == 0 ? 4 : 2;
    }

    /** Slides the board one way, merging equal neighbours; spawns a tile when anything moved. */
    private void slide(boolean vertical, boolean reverse) {
        int[] next = new int[board.length];
        int[] line = new int[SIDE];
        int gained = 0;
        // Each line is first compacted into line and then merged front to back, writing into next
        // through index so one loop serves all four directions.
        for (int l = 0; l < SIDE; l++) {
            int count = 0;
            for (int c = 0; c < SIDE; c++) {
                int value = board[index(l, c, vertical, reverse)];
                if (value > 0) line[count++] = value;
            }
            int write = 0;
            for (int read = 0; read < count; read++) {
                int value = line[read];
                // A tile merges at most once per move because read skips its partner: 2,2,2,2
                // becomes 4,4 and 2,2,4 becomes 4,4, not 8.
                if (read + 1 < count && line[read + 1] == value) {
                    value += value;
                    gained += value;
                    if (value == 2048) reachedTarget = true;
                    read++;
                }
                next[index(l, write++, vertical, reverse)] = value;
            }
        }
        // An unchanged board is not a move: no spawn, no score and no fade.
        if (Arrays.equals(next, board)) return;
        System.arraycopy(board, 0, previous, 0, board.length);
        System.arraycopy(next, 0, board, 0, board.length);
        spawnTile();
        fadeLeft = FADE;
        if (gained > 0) {
            setScore(score + gained);
            tick();
        }
        boolean movesLeft = false;
        // Compares each cell with its right and lower neighbours; i % SIDE < SIDE - 1 stops the
        // right-hand check from wrapping into the next row.
        for (int i = 0; i < board.length && !movesLeft; i++) {
            movesLeft = board[i] == 0
                    || (i % SIDE < SIDE - 1 && board[i] == board[i + 1])
                    || (i + SIDE < board.length && board[i] == board[i + SIDE]);
        }
        if (!movesLeft) finishGame(reachedTarget);
    }

    /** The board cell for line {@code l}, position {@code c}, with the slide direction applied. */
    private static int index(int l, int c, boolean vertical, boolean reverse) {
        // For a downward slide (vertical, reverse) l = 1 and c = 0 map to 3 × 4 + 1 = 13, the
        // bottom of column 1, so tiles pack toward the bottom.
        if (reverse) c = SIDE - 1 - c;
        return vertical ? c * SIDE + l : l * SIDE + c;
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only drags that start on the board square count; touches in the strip below 360 are
            // ignored.
            dragging = x >= 0 && x < 360f && y >= 0 && y < 360f;
            downX = x;
            downY = y;
        } else if (action == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            float dx = x - downX;
            float dy = y - downY;
            // Touch coordinates are in logical units, so the distance is scaled to px before
            // comparing it with 14 dp; with scale 3 and density 3 the 42 px threshold needs 14
            // units.
            float scale = Math.min(getWidth() / 360f, getHeight() / 384f);
            if (Math.max(Math.abs(dx), Math.abs(dy)) * scale
                    >= 14 * getResources().getDisplayMetrics().density) {
                // Ties go horizontal, and reverse is true for down or right, which packs tiles
                // toward the higher index.
                boolean vertical = Math.abs(dy) > Math.abs(dx);
                slide(vertical, vertical ? dy > 0 : dx > 0);
            }
        }
        return true;
    }

    @Override
    void cancelGesture() {
        dragging = false;
    }

    @Override
    boolean needsFrames() {
        return fadeLeft > 0;
    }

    @Override
    void advance(float dt) {
        fadeLeft = Math.max(0, fadeLeft - dt);
    }

    /** Accent-leaning tile backdrop that intensifies with the tile's magnitude. */
    private int tileColor(int value) {
        return value == 0
                ? tint(ink, 0.12f)
                : tint(accent, Math.min(1f, 0.17f + 0.075f * Integer.numberOfTrailingZeros(value)));
    }

    @Override
    void drawGame(Canvas canvas) {
        paint.setColor(tint(ink, 0.06f));
        canvas.drawRoundRect(0, 0, 360f, 360f, 12, 12, paint);
        for (int i = 0; i < board.length; i++) {
            float x = GAP + (i % SIDE) * (TILE + GAP);
            float y = GAP + (i / SIDE) * (TILE + GAP);
            int colour = tileColor(board[i]);
            // fadeLeft / FADE falls from 1 to 0, so each cell starts at its old tile colour and
            // settles on the new one.
            if (fadeLeft > 0) colour = blend(colour, tileColor(previous[i]), fadeLeft / FADE);
            paint.setColor(colour);
            canvas.drawRoundRect(x, y, x + TILE, y + TILE, 7, 7, paint);
            if (board[i] > 0) {
                // Opaque backdrop = surface veiled by the tile colour at its actual alpha.
                int backdrop = ColorUtils.setAlphaComponent(
                        blend(surface, ColorUtils.setAlphaComponent(colour, 255),
                                Color.alpha(colour) / 255f), 255);
                // Take whichever of ink and surface contrasts more with the backdrop.
                paint.setColor(ColorUtils.calculateContrast(ink, backdrop)
                        >= ColorUtils.calculateContrast(surface, backdrop) ? ink : surface);
                // Text shrinks as numbers gain digits: 29 below 100, 25 below 1000, otherwise 20.
                paint.setTextSize(board[i] < 100 ? 29 : board[i] < 1000 ? 25 : 20);
                // ascent is negative, so this puts the baseline where the glyphs sit centred
                // vertically in the tile.
                float textY = y + (TILE - paint.ascent() - paint.descent()) / 2f;
                canvas.drawText(String.valueOf(board[i]), x + TILE / 2f, textY, paint);
            }
        }
        if (reachedTarget) {
            paint.setColor(ink);
            paint.setTextSize(15);
            // 180 centres the note horizontally, and 379 puts its baseline in the 24-unit strip
            // below the board.
            canvas.drawText(getResources().getString(R.string.meetune_games_2048_win),
                    180f, 379f, paint);
        }
    }
}
