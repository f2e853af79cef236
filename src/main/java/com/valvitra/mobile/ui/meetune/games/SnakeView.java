/*
 * Runs a snake game on a 20 by 20 grid, where each cell is one int equal to row times SIZE plus
 * column. resetGame lays out the start, and onGameTouch turns swipes into a pending direction that
 * advance applies only at its next step. advance moves the snake on a score-dependent timer, and
 * drawGame renders everything in grid units, one unit per cell. body lists cells head first, and
 * occupied mirrors it so collision checks are constant time.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Arrays;

/** Classic snake on a 20x20 grid. Swipe anywhere to turn the snake. Speeds up as you eat. */
final class SnakeView extends GameView {

    private static final int SIZE = 20;

    /**
     * Only the first length entries are meaningful.
     */
    private final int[] body = new int[SIZE * SIZE];
    private final boolean[] occupied = new boolean[SIZE * SIZE];
    private int length;
    private int dx;
    private int dy;
    private int pendingX;
    private int pendingY;
    private int food;
    private boolean started;
    private float elapsed;

    private float swipeX;
    private float swipeY;

    SnakeView(final Context context) {
        super(context, "snake", SIZE, SIZE);
    }

    @Override
    void resetGame() {
        Arrays.fill(occupied, false);
        length = 3;
        for (int i = 0; i < length; i++) {
            // Starts as a horizontal row 10 facing right, for example cells 210, 209 and 208 with
            // the head at column 10.
            body[i] = (10 * SIZE) + (10 - i);
            occupied[body[i]] = true;
        }
        dx = 1;
        dy = 0;
        pendingX = 1;
        pendingY = 0;
        food = (10 * SIZE) + 15;
        elapsed = 0f;
        started = false;
    }

    @Override
    boolean onGameTouch(final int action, final float x, final float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            swipeX = x;
            swipeY = y;
        } else if (action == MotionEvent.ACTION_UP) {
            final float ddx = x - swipeX;
            final float ddy = y - swipeY;
            // Moves under 0.7 units on both axes count as taps and leave the direction unchanged.
            if (Math.max(Math.abs(ddx), Math.abs(ddy)) < 0.7f) {
                return true;
            }
            final boolean horizontal = Math.abs(ddx) > Math.abs(ddy);
            final int nx = horizontal ? (int) Math.signum(ddx) : 0;
            final int ny = horizontal ? 0 : (int) Math.signum(ddy);
            // Ignore a swipe that would reverse the snake onto itself
            if (nx != -dx || ny != -dy) {
                pendingX = nx;
                pendingY = ny;
            }
            // Any long enough swipe starts play, even one rejected as a reversal.
            started = true;
        }
        return true;
    }

    @Override
    boolean needsFrames() {
        return started;
    }

    @Override
    void advance(final float dt) {
        elapsed += dt;
        // The step interval shrinks by 0.005 per point from 0.18 and hits the 0.08 floor at score
        // 20.
        final float interval = Math.max(0.08f, 0.18f - score * 0.005f);
        if (elapsed < interval) {
            return;
        }
        // Subtracting keeps leftover time for the next step, and at most one step runs per call.
        elapsed -= interval;

        dx = pendingX;
        dy = pendingY;
        final int head = body[0];
        final int hx = head % SIZE + dx;
        final int hy = head / SIZE + dy;
        final int next = hy * SIZE + hx;

        // The bounds test comes first so occupied is only indexed with an on-grid cell. The tail
        // cell is still marked here, so moving into it ends the game.
        if (hx < 0 || hx >= SIZE || hy < 0 || hy >= SIZE || occupied[next]) {
            finishGame(false);
            return;
        }

        final boolean grows = next == food;
        if (!grows) {
            // When the snake grows, the larger length lets the arraycopy below keep the old tail.
            occupied[body[length - 1]] = false;
        } else {
            length++;
        }
        // Shifts entries right by one, dropping the last entry unless length just grew.
        System.arraycopy(body, 0, body, 1, length - 1);
        body[0] = next;
        occupied[next] = true;

        if (grows) {
            setScore(score + 1);
            tick();
            if (length == body.length) {
                food = -1;
                finishGame(true);
                return;
            }
            // Pick a uniformly random free cell for the next food
            int skip = random.nextInt(body.length - length);
            for (int cell = 0; cell < body.length; cell++) {
                if (!occupied[cell] && skip-- == 0) {
                    food = cell;
                    break;
                }
            }
        }
    }

    @Override
    void drawGame(final Canvas canvas) {
        canvas.drawColor(tint(ink, 0.05f));
        paint.setColor(tint(ink, 0.12f));
        paint.setStrokeWidth(0.035f);
        for (int i = 0; i <= SIZE; i++) {
            canvas.drawLine(i, 0, i, SIZE, paint);
            canvas.drawLine(0, i, SIZE, i, paint);
        }

        if (food >= 0) {
            paint.setColor(ink);
            canvas.drawCircle(food % SIZE + 0.5f, food / SIZE + 0.5f, 0.4f, paint);
        }

        final int bodyColor = blend(accent, ink, 0.35f);
        for (int i = 0; i < length; i++) {
            final int cell = body[i];
            final float cx = cell % SIZE;
            final float cy = cell / SIZE;
            paint.setColor(i == 0 ? ink : bodyColor);
            canvas.drawRoundRect(cx + 0.08f, cy + 0.08f, cx + 0.92f, cy + 0.92f, 0.28f, 0.28f, paint);
        }

        final int head = body[0];
        // The eyes sit 0.18 ahead of the head centre and 0.18 to either side, along the
        // perpendicular of the direction.
        final float hcx = head % SIZE + 0.5f + dx * 0.18f;
        final float hcy = head / SIZE + 0.5f + dy * 0.18f;
        paint.setColor(surface);
        canvas.drawCircle(hcx - dy * 0.18f, hcy + dx * 0.18f, 0.09f, paint);
        canvas.drawCircle(hcx + dy * 0.18f, hcy - dx * 0.18f, 0.09f, paint);
    }
}
