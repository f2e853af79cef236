/*
 * Runs a brick-breaker round on a 300 by 300 board. A drag moves the paddle, and a tap with no
 * drag serves the ball. advance moves the ball in short sub-steps, bouncing it off the walls,
 * bricks and paddle. Clearing every brick scores a bonus, speeds the ball up and refills the grid.
 * A ball that falls out costs a life, and the third loss ends the game. Frames run only while the
 * ball is in flight.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;

final class BricksView extends GameView {
    private static final float HALF_GAP = 1.2f, RADIUS = 4.8f;
    private static final int COLS = 7, ROWS = 5;
    /**
     * The grid spans x 9 to 291 and y 30 to 105, because BRICK_W is 282 / 7, which leaves a 9 unit
     * margin on each side.
     */
    private static final float GRID_LEFT = 9, GRID_TOP = 30, BRICK_W = 40.285713f, BRICK_H = 15;
    private static final float PADDLE_TOP = 279, PADDLE_H = 6.6f, PADDLE_HALF = 33;
    private static final int LIVES = 3, SIZE = 300;
    private final String launchLabel;

    /**
     * Brick flags are stored row-major at index row * COLS + col, and remaining counts the true
     * entries so a cleared wave is noticed without a scan.
     */
    private final boolean[] bricks = new boolean[ROWS * COLS];
    private int remaining;
    private float paddle, ballX, ballY, vx, vy, speed;
    private boolean launched, canLaunch;
    /**
     * dragging latches once the finger has moved 4 board units from its down point, and from then
     * on the gesture can no longer launch.
     */
    private boolean holding, dragging;
    private float lastX, downX, downY;
    private int lives;

    BricksView(Context context) {
        super(context, "bricks", SIZE, SIZE);
        launchLabel = context.getString(R.string.meetune_games_tap_launch);
    }

    @Override
    void resetGame() {
        lives = LIVES;
        speed = 186f;
        fillWave();
        resetBall();
    }

    private void fillWave() {
        Arrays.fill(bricks, true);
        remaining = bricks.length;
    }

    private void resetBall() {
        launched = false;
        paddle = SIZE / 2f;
        ballX = paddle;
        ballY = PADDLE_TOP - RADIUS;
        vx = vy = 0;
    }

    @Override
    boolean needsFrames() {
        return launched;
    }

    @Override
    void advance(float dt) {
        // Simulate in fixed sub-steps of at most 1/120 s.
        while (launched && dt > 0) {
            // At the top speed of 315 a step moves the ball at most about 2.6 units, less than its
            // radius, so a collision is not skipped between checks.
            float step = Math.min(dt, 1f / 120f);
            dt -= step;
            float previousY = ballY;
            ballX += vx * step;
            ballY += vy * step;
            if (ballX < RADIUS) {
                ballX = RADIUS;
                vx = Math.abs(vx);
            } else if (ballX > SIZE - RADIUS) {
                ballX = SIZE - RADIUS;
                vx = -Math.abs(vx);
            }
            if (ballY < RADIUS) {
                ballY = RADIUS;
                vy = Math.abs(vy);
            }
            hitBrick(previousY);
            // A cleared wave calls resetBall inside hitBrick, so the rest of the frame's time is
            // dropped instead of moving a ball that now rests on the paddle.
            if (!launched) {
                return;
            }
            bouncePaddle();
            // The ball counts as lost only once it is entirely below the board.
            if (ballY - RADIUS > SIZE) {
                lives--;
                if (lives == 0) {
                    launched = false;
                    finishGame(false);
                } else {
                    resetBall();
                }
            }
        }
    }

    private void hitBrick(float previousY) {
        if (ballX < GRID_LEFT || ballY < GRID_TOP) {
            return;
        }
        // Only the ball centre is tested: a centre at (100, 50) gives col 91 / 40.29 = 2 and row
        // 20 / 15 = 1, so index 9.
        int col = (int) ((ballX - GRID_LEFT) / BRICK_W);
        int row = (int) ((ballY - GRID_TOP) / BRICK_H);
        if (col >= COLS || row >= ROWS) {
            return;
        }
        int index = row * COLS + col;
        if (!bricks[index]) {
            return;
        }
        bricks[index] = false;
        remaining--;
        float top = GRID_TOP + row * BRICK_H;
        // Entered from the side when the previous position was already within the row.
        if (previousY > top && previousY < top + BRICK_H) {
            vx = -vx;
        } else {
            vy = -vy;
        }
        tick();
        if (remaining == 0) {
            setScore(score + 60);
            // Speed starts at 186, grows by 15 per wave and caps at 315 on the ninth wave.
            speed = Math.min(speed + 15f, 315f);
            fillWave();
            resetBall();
        } else {
            setScore(score + 10);
        }
    }

    private void bouncePaddle() {
        if (vy <= 0
                || ballY + RADIUS < PADDLE_TOP
                || ballY - RADIUS > PADDLE_TOP + PADDLE_H) {
            return;
        }
        float offset = (ballX - paddle) / PADDLE_HALF;
        // The limit is (33 + 4.8) / 33, so a ball whose edge still overlaps the paddle end
        // bounces, and one further out falls past.
        if (Math.abs(offset) > 1.1454545f) {
            return;
        }
        // The offset maps to an angle of up to 1.05 rad from vertical at a fixed speed; offset 0.5
        // at speed 186 gives vx about 93 and vy about -161.
        float angle = Math.max(-1f, Math.min(1f, offset)) * 1.05f;
        vx = speed * (float) Math.sin(angle);
        vy = -speed * (float) Math.cos(angle);
        ballY = PADDLE_TOP - RADIUS;
    }

    @Override
    void cancelGesture() {
        holding = false;
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            holding = true;
            dragging = false;
            canLaunch = !launched;
            lastX = x;
            downX = x;
            downY = y;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelGesture();
        } else if (holding && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
            float dx = x - downX;
            float dy = y - downY;
            if (!dragging && dx * dx + dy * dy >= 16f) {
                dragging = true;
            }
            if (dragging) {
                // The paddle follows finger movement, not finger position, and its centre stays
                // within 33 to 267.
                paddle = Math.max(PADDLE_HALF, Math.min(SIZE - PADDLE_HALF, paddle + x - lastX));
                if (!launched) {
                    ballX = paddle;
                }
                lastX = x;
            }
            if (action == MotionEvent.ACTION_UP) {
                // A tap launches only if the ball was already waiting at finger down, and the
                // vector (0.45, -0.89) has a length just under 1.
                if (!dragging && canLaunch && !launched) {
                    launched = true;
                    vx = speed * .45f;
                    vy = -speed * .89f;
                }
                cancelGesture();
            }
        }
        return true;
    }

    @Override
    void drawGame(Canvas canvas) {
        for (int row = 0; row < ROWS; row++) {
            paint.setColor(blend(accent, ink, .18f + row * .13f));
            float top = GRID_TOP + row * BRICK_H;
            for (int col = 0; col < COLS; col++) {
                if (bricks[row * COLS + col]) {
                    float left = GRID_LEFT + col * BRICK_W;
                    canvas.drawRoundRect(left + HALF_GAP, top + HALF_GAP,
                            left + BRICK_W - HALF_GAP, top + BRICK_H - HALF_GAP, 2f * HALF_GAP, 2f * HALF_GAP, paint);
                }
            }
        }
        for (int life = 0; life < LIVES; life++) {
            // Lost lives are still drawn, as dots at 20% opacity.
            paint.setColor(life < lives ? ink : tint(ink, .20f));
            canvas.drawCircle(13.8f + life * RADIUS * 3f, 13.5f, RADIUS * .7f, paint);
        }
        paint.setColor(blend(accent, ink, .2f));
        canvas.drawRoundRect(paddle - PADDLE_HALF, PADDLE_TOP, paddle + PADDLE_HALF,
                PADDLE_TOP + PADDLE_H, PADDLE_H / 2, PADDLE_H / 2, paint);
        paint.setColor(ink);
        canvas.drawCircle(ballX, ballY, RADIUS, paint);
        // After the last life is gone no hint is shown, because lives is 0.
        if (!launched && lives > 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(16f);
            canvas.drawText(launchLabel, SIZE / 2f, 174f, paint);
        }
    }
}
