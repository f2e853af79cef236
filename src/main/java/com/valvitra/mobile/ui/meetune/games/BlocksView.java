/*
 * Runs a falling-blocks game on the GameView base, keeping the settled cells in an int grid and
 * one falling piece as a type, turn and position. spawn() drops a random piece at the top centre,
 * and advance() moves it down one row per beat until it is blocked. lockPiece() then writes its
 * cells into the board and flags full rows; after a short flash, clearRows() compacts the board,
 * adds the score and spawns the next piece. Pieces are stored as indices into a 4-wide grid and
 * rotated arithmetically inside their box. Until the first tap or drag, needsFrames() is false and
 * gravity does not run.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;

/** Falling-blocks game on an 11 wide, 18 deep board; gravity speeds up with the level. A tap rotates,
 *  a horizontal slide moves the piece, a downward drag soft-drops it and a long downward swipe
 *  hard-drops it. */
final class BlocksView extends GameView {
    // board drawn on a virtual 220x360 canvas below a stats header
    private static final int COLS = 11, ROWS = 18, CELL = 20, HEADER = 22;

    private final int[][] board = new int[ROWS][COLS]; // 0 = empty, else type+1
    /**
     * Rows flagged by lockPiece; drawGame paints them as the flash, and clearRows removes them.
     */
    private final boolean[] full = new boolean[ROWS];
    private final String startLabel;

    // cells of each piece as indices into a 4-wide grid; BOX is the size of the box it rotates in
    private static final int[] BOX = {4, 2, 3, 3, 3, 3, 3};
    /**
     * Each index is row * 4 + column; T {1, 4, 5, 6} covers (0,1), (1,0), (1,1) and (1,2).
     */
    private static final int[][] SPAWN = {
            {4, 5, 6, 7},   // I
            {0, 1, 4, 5},   // O
            {1, 4, 5, 6},   // T
            {1, 2, 4, 5},   // S
            {0, 1, 5, 6},   // Z
            {0, 4, 5, 6},   // J
            {2, 4, 5, 6},   // L
    };
    // wall kicks, nearest first
    private static final int[] KICKS = {0, -1, 1, -2, 2};
    /**
     * Indexed by the number of rows cleared at once; one locked piece spans at most four rows, so
     * index 4 is the highest reached.
     */
    private static final int[] LINE_POINTS = {0, 100, 300, 500, 800};

    private int lines;
    private int clearing;        // rows flashing right now, 0 = the board is settled
    private float elapsed;       // the gravity beat (also the flash timer while clearing)
    private int type, turn, pieceX, pieceY;
    private boolean started;
    private String stats;

    // gesture bookkeeping - axis locks once the touch clearly commits: horizontal = continuous slide
    // (one step per CELL of travel), vertical = soft-drop steps, almost-still = a tap (rotate on up).
    // A vertical drag that ends more than 80 units below its start hard-drops the piece
    private boolean holding;
    private int axis;            // NO_AXIS | HORIZONTAL | VERTICAL
    private float downX, downY, lastX, lastY, travel;
    private static final int NO_AXIS = 0, HORIZONTAL = 1, VERTICAL = 2;

    BlocksView(Context ctx) {
        // The height 382 includes the stats header above the 360-unit board.
        super(ctx, "blocks", 220f, 360f + HEADER);
        startLabel = ctx.getString(R.string.meetune_games_tap_start);
    }

    @Override
    void resetGame() {
        // started goes false, so needsFrames() stops gravity until the first gesture; spawn() then
        // places the first piece.
        for (int[] row : board) Arrays.fill(row, 0);
        Arrays.fill(full, false);
        lines = 0;
        clearing = 0;
        updateStats();
        started = false;
        spawn();
    }

    /** one level per ten cleared lines */
    private int level() {
        // 25 lines give level 3.
        return lines / 10 + 1;
    }

    private void updateStats() {
        stats = getContext().getString(R.string.meetune_games_blocks_stats, level(), lines);
    }

    private void spawn() {
        type = random.nextInt(SPAWN.length);
        turn = 0;
        pieceX = (COLS - BOX[type]) / 2;
        pieceY = 0;
        elapsed = 0f;
        // Ends any drag in progress so it cannot steer the new piece.
        cancelGesture();
        if (blocked(pieceX, pieceY, turn)) finishGame(false);
    }

    /** cell index i turned clockwise r times inside the piece's box */
    private int rotated(int i, int r) {
        // Each quarter turn maps (row, col) to (col, box - 1 - row); T's cell 1 in box 3 goes from
        // (0,1) to (1,2), index 6.
        int c = i % 4, row = i / 4, b = BOX[type];
        for (int t = 0; t < r; t++) {
            int nc = b - 1 - row;
            row = c;
            c = nc;
        }
        return row * 4 + c;
    }

    private boolean blocked(int px, int py, int r) {
        for (int i : SPAWN[type]) {
            int c = rotated(i, r);
            int x = px + c % 4, y = py + c / 4;
            // There is no check for y < 0: rotated rows stay within the box and pieceY only grows
            // from 0.
            if (x < 0 || x >= COLS || y >= ROWS) return true;
            if (board[y][x] != 0) return true;
        }
        return false;
    }

    private void rotatePiece() {
        int r = (turn + 1) % 4;
        // Sideways offsets are tried nearest first; if all of them are blocked, the turn is not
        // applied.
        for (int kick : KICKS) {
            if (!blocked(pieceX + kick, pieceY, r)) {
                turn = r;
                pieceX += kick;
                return;
            }
        }
    }

    private void lockPiece() {
        for (int i : SPAWN[type]) {
            int c = rotated(i, turn);
            // No bounds check is needed, since the piece only ever occupies positions that
            // blocked() has passed.
            board[pieceY + c / 4][pieceX + c % 4] = type + 1;
        }
        // mark the rows but leave them on the board for the flash beat - clearRows pulls them out
        for (int y = 0; y < ROWS; y++) {
            int filled = 0;
            for (int cell : board[y]) if (cell != 0) filled++;
            full[y] = filled == COLS;
            if (full[y]) clearing++;
        }
        cancelGesture();
        tick();
        // With nothing full the next piece comes at once; otherwise advance() waits out the flash
        // before clearRows().
        if (clearing == 0) spawn();
        else elapsed = 0f; // restart the timer for the flash
    }

    private void clearRows() {
        // Compacts bottom-up: surviving rows are copied down to the write index and the rows left
        // above it are cleared, so with row 17 full, row 16 moves to 17 and row 0 ends empty.
        int write = ROWS - 1;
        for (int y = ROWS - 1; y >= 0; y--) {
            if (full[y]) continue;
            if (write != y) System.arraycopy(board[y], 0, board[write], 0, COLS);
            write--;
        }
        for (; write >= 0; write--) Arrays.fill(board[write], 0);
        lines += clearing;
        updateStats();
        // lines is updated first, so level() already counts the new rows: at 9 lines, clearing 2
        // gives level 2 and 300 * 2 = 600.
        setScore(score + LINE_POINTS[clearing] * level());
        clearing = 0;
        Arrays.fill(full, false);
        spawn();
    }

    @Override
    boolean needsFrames() {
        return started;
    }

    @Override
    void advance(float dt) {
        elapsed += dt;
        if (clearing > 0) {
            if (elapsed >= 0.18f) clearRows();
            return;
        }
        // Level 1 waits 0.55, level 5 0.37, and from level 11 on it stays at the 0.11 floor.
        float beat = Math.max(0.11f, 0.55f - (level() - 1) * 0.045f);
        if (elapsed >= beat) {
            // Subtracting rather than zeroing carries the leftover into the next beat, but a
            // single advance() call still moves at most one row.
            elapsed -= beat;
            if (blocked(pieceX, pieceY + 1, turn)) lockPiece();
            else pieceY++;
        }
    }

    @Override
    void cancelGesture() {
        holding = false;
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            // During the flash holding is false, so the whole gesture is ignored.
            holding = clearing == 0;
            axis = NO_AXIS;
            travel = 0f;
            downX = lastX = x;
            downY = lastY = y;
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
            return true;
        }
        if (!holding || (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)) return true;

        float totalX = x - downX, totalY = y - downY;
        // The axis commits after 12 units of travel, and the first committed drag also starts the
        // game.
        if (axis == NO_AXIS && totalX * totalX + totalY * totalY >= 12f * 12f) {
            axis = Math.abs(totalY) > Math.abs(totalX) ? VERTICAL : HORIZONTAL;
            started = true; // the first committed drag starts the game
            // Resetting to the down point makes the travel before commit count towards the first
            // steps.
            lastX = downX;
            lastY = downY;
        }
        if (axis == HORIZONTAL) {
            travel += x - lastX;
            // Blocked steps still use up their travel, so the piece does not jump once the way
            // clears.
            while (Math.abs(travel) >= CELL) {
                int step = travel > 0 ? 1 : -1;
                if (!blocked(pieceX + step, pieceY, turn)) pieceX += step;
                travel -= step * CELL;
            }
        } else if (axis == VERTICAL) {
            travel = Math.max(0f, travel + y - lastY); // only downward soft-drops the piece
            int steps = 0;
            while (travel >= CELL) {
                if (!blocked(pieceX, pieceY + 1, turn)) {
                    pieceY++;
                    steps++;
                }
                travel -= CELL;
            }
            // A soft drop scores one point per row actually moved.
            if (steps > 0) setScore(score + steps);
        }
        lastX = x;
        lastY = y;

        if (action == MotionEvent.ACTION_UP) {
            if (axis == NO_AXIS) {
                started = true; // a tap starts the game too
                rotatePiece();
            } else if (axis == VERTICAL && totalY > 80f) {
                // long downward swipe: hard drop
                int from = pieceY;
                while (!blocked(pieceX, pieceY + 1, turn)) pieceY++;
                setScore(score + (pieceY - from) * 2);
                lockPiece();
            }
            cancelGesture();
        }
        return true;
    }

    @Override
    void drawGame(Canvas canvas) {
        paint.setColor(ink);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(13f);
        canvas.drawText(stats, 0f, 15f, paint);

        canvas.save();
        canvas.translate(0f, HEADER);

        paint.setColor(tint(ink, 0.09f));
        paint.setStrokeWidth(0.5f);
        for (int x = 0; x <= COLS; x++) canvas.drawLine(x * CELL, 0f, x * CELL, ROWS * CELL, paint);
        for (int y = 0; y <= ROWS; y++) canvas.drawLine(0f, y * CELL, COLS * CELL, y * CELL, paint);

        for (int y = 0; y < ROWS; y++) {
            if (full[y]) {
                // the clear flash - full ink rows until they come out
                paint.setColor(ink);
                // 220 is the board width, COLS * CELL.
                canvas.drawRect(0, y * CELL, 220f, (y + 1) * CELL, paint);
                continue;
            }
            for (int x = 0; x < COLS; x++)
                if (board[y][x] > 0) drawBlock(canvas, x, y, board[y][x] - 1);
        }
        // The falling piece is hidden while rows flash.
        if (clearing == 0) {
            for (int i : SPAWN[type]) {
                int c = rotated(i, turn);
                drawBlock(canvas, pieceX + c % 4, pieceY + c / 4, type);
            }
        }
        if (!started) {
            paint.setColor(ink);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(15f);
            // (110, 180) is the centre of the board area below the header.
            canvas.drawText(startLabel, 110f, 180f, paint);
        }
        canvas.restore();
    }

    /** a rounded block in a shade between accent and ink picked by the piece type, with a lighter inset */
    private void drawBlock(Canvas canvas, int x, int y, int type) {
        float left = x * CELL, top = y * CELL;
        // The mix runs from 0.18 for type 0 to 0.78 for type 6, so every type gets its own shade.
        int block = blend(accent, ink, 0.18f + 0.1f * type);
        paint.setColor(block);
        canvas.drawRoundRect(left + 1.6f, top + 1.6f, left + CELL - 1.6f, top + CELL - 1.6f,
                5f, 5f, paint);
        paint.setColor(blend(block, surface, 0.25f));
        canvas.drawRoundRect(left + 6f, top + 6f, left + CELL - 6f, top + CELL - 6f, 2f, 2f, paint);
    }
}
