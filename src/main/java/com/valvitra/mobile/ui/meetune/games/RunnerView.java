/*
 * Runs an endless runner on a 100x100 playfield whose ground line is at y 78. Nothing moves until
 * the first touch sets started, which keeps needsFrames true. Each advance then raises the speed,
 * scores the distance travelled, applies jump physics, spawns and scrolls cacti, clouds and gulls,
 * and ends the game when a cactus overlaps the runner's shrunken box. Cacti move as rectangles in
 * world units; drawGame maps each rectangle and the runner onto a unit square to draw their
 * shapes.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import java.util.ArrayList;

/** Endless side runner: tap to jump over the cacti. Obstacles speed up over time. */
final class RunnerView extends GameView {

    /**
     * The runner's left edge and size; its feet rest at GROUND minus the jump height.
     */
    private static final float DINO_X = 12f;
    private static final float DINO_W = 7f;
    private static final float DINO_H = 13f;
    private static final float GROUND = 78f;
    private static final float CACTUS_W = 6f;

    private final ArrayList<RectF> cacti = new ArrayList<>();
    private final ArrayList<RectF> clouds = new ArrayList<>();
    private final ArrayList<PointF> gulls = new ArrayList<>();

    /**
     * Seconds since the run started; it drives speed, spawn intervals, gull flapping and the
     * running stride.
     */
    private float elapsed;
    /**
     * Accumulated travel in world units; its integer part is the score.
     */
    private float distance;
    /**
     * Height above the ground, 0 when landed; velocity is the upward speed in units per second.
     */
    private float jump;
    private float velocity;
    private boolean started;
    /**
     * Elapsed time at the last spawn of each kind.
     */
    private float lastCactus;
    private float lastCloud;
    private float lastGull;

    private LinearGradient sky;
    /**
     * Colours the cached gradient was built from.
     */
    private int skyTop;
    private int skyHorizon;

    RunnerView(Context context) {
        super(context, "runner", 100, 100);
    }

    @Override
    void resetGame() {
        cacti.clear();
        gulls.clear();
        clouds.clear();
        // Two clouds are placed up front so the sky is not empty before the first 7 s spawn.
        addCloud(25);
        addCloud(68);
        elapsed = distance = velocity = jump = 0f;
        lastCactus = lastCloud = lastGull = 0f;
        started = false;
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            started = true;
            // Only a grounded runner can jump; a tap in the air just keeps the run going.
            if (jump == 0f) {
                velocity = 105f;
            }
        }
        return true;
    }

    @Override
    boolean needsFrames() {
        return started;
    }

    @Override
    void advance(float dtSeconds) {
        elapsed += dtSeconds;
        // Speed starts at 35 units/s and rises by 3 each second, capping at 80 after 15 s.
        float speed = Math.min(80f, 35f + elapsed * 3f);
        float advance = speed * dtSeconds;
        int gained = (int) (distance += advance);
        // Hundreds are compared before the score is updated, so tick fires once each time the
        // score passes a multiple of 100.
        if (gained / 100 > score / 100) {
            tick();
        }
        if (gained != score) {
            setScore(gained);
        }

        // Gravity is 280 units/s²; a launch at 105 peaks at 105²/560 ≈ 19.7 units after 0.375 s
        // and lands about 0.75 s after the tap.
        if (jump > 0f || velocity > 0f) {
            velocity -= 280f * dtSeconds;
            jump = Math.max(0f, jump + velocity * dtSeconds);
            // Landing clears the velocity so the next tap can jump again.
            if (jump == 0f) {
                velocity = 0f;
            }
        }

        // The gap between cacti shrinks from 2.8 s by 0.03 per second, reaching 1.4 s after about
        // 47 s.
        if (elapsed - lastCactus >= Math.max(1.4f, 2.8f - elapsed * 0.03f)) {
            // New cacti start off the right edge, 10 to 15 units tall, standing on the ground.
            cacti.add(new RectF(102f, 68f - random.nextFloat() * 5f,
                    102f + CACTUS_W, GROUND));
            lastCactus = elapsed;
        }

        // Iterating backwards lets remove(i) run without skipping an entry.
        for (int i = cacti.size() - 1; i >= 0; i--) {
            RectF cactus = cacti.get(i);
            cactus.offset(-advance, 0f);
            if (cactus.right <= 0f) {
                cacti.remove(i);
                continue;
            }
            // Shrink the dino's hit box a little on each side.
            float hx = DINO_W * 0.1f;
            float hy = DINO_H * 0.1f;
            float left = DINO_X + hx;
            float right = DINO_X + DINO_W - hx;
            float bottom = GROUND - jump - hy;
            // A hit needs the horizontal spans to overlap with the runner's bottom below the
            // cactus top; e.g. a cactus with top 66 is cleared once jump exceeds 78 - 1.3 - 66 =
            // 10.7.
            if (left < cactus.right && right > cactus.left && bottom > cactus.top) {
                finishGame(false);
                // Returning skips the remaining cloud and gull updates for this frame.
                return;
            }
        }

        for (int i = clouds.size() - 1; i >= 0; i--) {
            RectF cloud = clouds.get(i);
            cloud.offset(-advance * 0.15f, 0f);
            // Clouds drift at 15% of ground speed and are dropped once they are a full width past
            // the left edge.
            if (cloud.right + cloud.width() < 0f) {
                clouds.remove(i);
            }
        }
        if (elapsed - lastCloud >= 7f) {
            addCloud(108f);
            lastCloud = elapsed;
        }

        for (int i = gulls.size() - 1; i >= 0; i--) {
            PointF gull = gulls.get(i);
            gull.x -= advance * 0.65f;
            if (gull.x < -12f) {
                gulls.remove(i);
            }
        }
        // Gulls fly at 65% of ground speed at y 4 to 32; the spawn interval drops from 5 s to 2.5
        // s after 125 s.
        if (elapsed - lastGull >= Math.max(2.5f, 5f - elapsed * 0.02f)) {
            gulls.add(new PointF(105f, 4f + random.nextFloat() * 28f));
            lastGull = elapsed;
        }
    }

    private void addCloud(float x) {
        float y = 4f + random.nextFloat() * 20f;
        // The radius is 5.5 times a factor from 0.65 to 1.1, about 3.6 to 6 units.
        float size = 5.5f * (0.65f + random.nextFloat() * 0.45f);
        clouds.add(new RectF(x - size, y - size, x + size, y + size));
    }

    @Override
    void drawGame(Canvas canvas) {
        int topC = tint(accent, 0.38f);
        int botC = tint(accent, 0.10f);
        // The gradient is rebuilt only when the tinted colours change, so a new shader is not
        // allocated each frame.
        if (sky == null || topC != skyTop || botC != skyHorizon) {
            skyTop = topC;
            skyHorizon = botC;
            sky = new LinearGradient(0, 0, 0, GROUND, topC, botC, Shader.TileMode.CLAMP);
        }
        paint.setShader(sky);
        canvas.drawRect(0, 0, 100, GROUND, paint);
        // Clearing the shader is needed, or later fills would keep painting with the sky gradient.
        paint.setShader(null);

        paint.setColor(tint(ink, 0.14f));
        canvas.drawRect(0, GROUND, 100, 100, paint);
        paint.setColor(tint(ink, 0.38f));
        canvas.drawRect(0, GROUND, 100, GROUND + 0.55f, paint);

        paint.setColor(tint(ink, 0.10f));
        for (int i = 0; i < clouds.size(); i++) {
            RectF c = clouds.get(i);
            float r = c.width() / 2f;
            float cx = c.centerX();
            float cy = c.centerY();
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawCircle(cx - r * 0.85f, cy + r * 0.15f, r * 0.72f, paint);
            canvas.drawCircle(cx + r * 0.85f, cy + r * 0.15f, r * 0.72f, paint);
        }

        paint.setColor(tint(ink, 0.48f));
        paint.setStrokeWidth(0.55f);
        for (int i = 0; i < gulls.size(); i++) {
            PointF g = gulls.get(i);
            // Adding g.y offsets each gull's phase; the wing lift peaks at 1.5 mid-cycle, at 2.5
            // beats per second.
            float phase = (elapsed * 2.5f + g.y) % 1f;
            float lift = Math.min(phase, 1f - phase) * 3f;
            canvas.drawLine(g.x - 2.8f, g.y - lift, g.x, g.y, paint);
            canvas.drawLine(g.x, g.y, g.x + 2.8f, g.y - lift, paint);
        }

        paint.setColor(blend(accent, ink, 0.4f));
        for (int i = 0; i < cacti.size(); i++) {
            RectF a = cacti.get(i);
            canvas.save();
            canvas.translate(a.left, a.top);
            // After this scale, the cactus shape is drawn in 0..1 units of its own rectangle.
            canvas.scale(CACTUS_W, a.height());
            canvas.drawRect(0.35f, 0f, 0.65f, 1f, paint);
            canvas.drawRect(0f, 0.28f, 0.14f, 0.55f, paint);
            canvas.drawRect(0f, 0.44f, 0.4f, 0.59f, paint);
            canvas.drawRect(0.62f, 0.55f, 1f, 0.70f, paint);
            canvas.drawRect(0.86f, 0.38f, 1f, 0.68f, paint);
            canvas.restore();
        }

        drawDino(canvas);
    }

    private void drawDino(Canvas canvas) {
        canvas.save();
        // The runner's box becomes a unit square whose top sits at GROUND - jump - DINO_H.
        canvas.translate(DINO_X, GROUND - jump - DINO_H);
        canvas.scale(DINO_W, DINO_H);
        paint.setColor(ink);

        canvas.drawRect(0.00f, 0.32f, 0.14f, 0.59f, paint);
        canvas.drawRect(0.08f, 0.44f, 0.67f, 0.79f, paint);
        canvas.drawRect(0.38f, 0.23f, 0.60f, 0.50f, paint);
        canvas.drawRect(0.34f, 0.00f, 1.00f, 0.30f, paint);
        canvas.drawRect(0.59f, 0.28f, 1.00f, 0.37f, paint);
        canvas.drawRect(0.61f, 0.40f, 0.88f, 0.46f, paint);
        canvas.drawRect(0.60f, 0.55f, 0.81f, 0.63f, paint);
        canvas.drawRect(0.74f, 0.62f, 0.82f, 0.70f, paint);

        // The stride flips every 0.15 s and the legs alternate; the forward foot is raised to 0.88
        // only on the ground, so both legs hang full length in the air.
        boolean stride = ((int) (elapsed / 0.15f)) % 2 != 0;
        for (int leg = 0; leg < 2; leg++) {
            float x = leg == 0 ? 0.13f : 0.40f;
            boolean forward = (leg == 0) ? stride : !stride;
            float foot = jump == 0f && forward ? 0.88f : 1f;
            canvas.drawRect(x, 0.72f, x + 0.17f, foot, paint);
            canvas.drawRect(x, foot - 0.08f, x + 0.28f, foot, paint);
        }

        // The eye is a surface-coloured oval with an ink pupil drawn inside it.
        paint.setColor(surface);
        canvas.drawOval(0.73f, 0.05f, 0.92f, 0.18f, paint);
        paint.setColor(ink);
        canvas.drawOval(0.81f, 0.09f, 0.88f, 0.15f, paint);
        canvas.restore();
    }
}
