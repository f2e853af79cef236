/*
 * Runs a flappy-bird round on a 100 by 100 board. Each finger down gives the bird a fixed upward
 * velocity, and advance applies gravity and scrolls the pipes left. Touching the top, the bottom
 * or a pipe ends the game. Frames start only after the first tap, so until then the bird hangs
 * still.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.MotionEvent;

import java.util.ArrayList;

final class FlappyView extends GameView {
    private static final float BIRD_X = 22, RADIUS = 5, PIPE_WIDTH = 15, HALF_GAP = 15;
    private final ArrayList<Pipe> pipes = new ArrayList<>();
    private final Path beak = new Path();
    private float birdY, velocity;
    private boolean started;

    FlappyView(Context context) {
        super(context, "flappy", 100, 100);
        beak.moveTo(RADIUS * .85f, -.9f);
        beak.lineTo(1.55f * RADIUS, 0);
        beak.lineTo(RADIUS * .85f, .9f);
        beak.close();
    }

    @Override
    void resetGame() {
        pipes.clear();
        started = false;
        birdY = 45;
        velocity = 0;
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            started = true;
            // A flap replaces the velocity rather than adding to it, so a tap while falling fast
            // gives the same -65 units per second of lift.
            velocity = -13 * 5f;
        }
        return true;
    }

    @Override
    boolean needsFrames() {
        return started;
    }

    @Override
    void advance(float dt) {
        // With gravity at 200 and a flap of -65, the bird rises for about 0.33 s and about 10.6
        // units before it falls.
        velocity += 200f * dt;
        birdY += velocity * dt;
        if (birdY < RADIUS || birdY > 100 - RADIUS) {
            finishGame(false);
            return;
        }
        // Pipes enter at x 105 and move 32 units per second, so a new one is added once the last
        // has travelled 64 units, about every 2 s.
        if (pipes.isEmpty() || pipes.get(pipes.size() - 1).left <= 41) {
            // The gap centre lies between 26 and 64, so the 30 unit gap always stays inside the
            // board, between y 11 and 79.
            pipes.add(new Pipe(26f + random.nextFloat() * 38f));
        }
        // Walking backwards lets a pipe be removed without skipping the next one.
        for (int i = pipes.size() - 1; i >= 0; i--) {
            Pipe pipe = pipes.get(i);
            pipe.left -= 32f * dt;
            if (pipe.left + PIPE_WIDTH < 0) {
                pipes.remove(i);
                continue;
            }
            if (!pipe.passed && pipe.left + PIPE_WIDTH < BIRD_X) {
                pipe.passed = true;
                setScore(score + 1);
                tick();
            }
            // Collisions use three quarters of the radius, which gives the bird a little slack at
            // pipe edges.
            boolean hitColumn = BIRD_X + RADIUS * .75f > pipe.left
                    && BIRD_X - RADIUS * .75f < pipe.left + PIPE_WIDTH;
            if (hitColumn && (birdY - RADIUS * .75f < pipe.gapCenter - HALF_GAP
                    || birdY + RADIUS * .75f > pipe.gapCenter + HALF_GAP)) {
                finishGame(false);
                return;
            }
        }
    }

    @Override
    void drawGame(Canvas canvas) {
        canvas.drawColor(tint(accent, .12f));
        paint.setColor(tint(ink, .18f));
        canvas.drawRect(0, 94, 100, 100, paint);
        for (int i = 0; i < pipes.size(); i++) {
            Pipe pipe = pipes.get(i);
            float right = pipe.left + PIPE_WIDTH;
            float gapTop = pipe.gapCenter - HALF_GAP;
            float gapBottom = pipe.gapCenter + HALF_GAP;
            paint.setColor(blend(accent, ink, .28f));
            canvas.drawRect(pipe.left, 0, right, gapTop, paint);
            canvas.drawRect(pipe.left, gapBottom, right, 100, paint);
            paint.setColor(blend(accent, ink, .55f));
            canvas.drawRect(pipe.left - 2.2f, gapTop - 3.5f, right + 2.2f, gapTop, paint);
            canvas.drawRect(pipe.left - 2.2f, gapBottom, right + 2.2f, gapBottom + 3.5f, paint);
        }
        canvas.save();
        canvas.translate(BIRD_X, birdY);
        // The tilt follows velocity: a fresh flap of -65 clamps to -25 degrees, and a fall at 100
        // units per second tilts 50 degrees.
        canvas.rotate(Math.max(-25f, Math.min(90f, velocity * .5f)));
        paint.setColor(ink);
        canvas.drawPath(beak, paint);
        canvas.drawCircle(0, 0, RADIUS, paint);
        paint.setColor(accent);
        canvas.drawCircle(0, 0, RADIUS * .91f, paint);
        paint.setColor(surface);
        canvas.drawCircle(RADIUS * .3f, -RADIUS * .15f, RADIUS * .38f, paint);
        paint.setColor(ink);
        canvas.drawCircle(RADIUS * .38f, -RADIUS * .15f, RADIUS * .2f, paint);
        canvas.restore();
    }

    private static final class Pipe {
        final float gapCenter;
        float left = 105;
        boolean passed;

        Pipe(float gapCenter) {
            this.gapCenter = gapCenter;
        }
    }
}
