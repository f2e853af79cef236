/*
 * Base for the small games. It fits a fixed-size logical board into the view with uniform scaling
 * and maps one tracked pointer into board coordinates. It runs a Choreographer loop that calls
 * advance with elapsed seconds while the subclass needsFrames. start must come first, because
 * restart, pause, finishGame and setScore run the stored change callback with no null check. The
 * best score for each game name is kept in shared preferences and saved on restart, pause and
 * finish.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.Random;

abstract class GameView extends View implements Choreographer.FrameCallback {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Random random = new Random();
    final int surface;
    final int ink;
    int accent;
    int score;
    private int record;

    boolean paused;
    boolean over;
    boolean won;

    private final float boardWidth, boardHeight;
    private final SharedPreferences records;
    private final String recordKey;
    private Runnable changed;
    private float scale, left, top;
    private long lastFrame;
    private boolean framePending;
    private int pointer = MotionEvent.INVALID_POINTER_ID;

    GameView(Context context, String name, float width, float height) {
        super(context);
        boardWidth = width;
        boardHeight = height;
        surface = MaterialColors.getColor(this, R.attr.colorSurface);
        ink = MaterialColors.getColor(this, R.attr.colorOnSurface);
        records = context.getSharedPreferences("meetune", Context.MODE_PRIVATE);
        // Each game name gets its own preference key, so records of different games do not
        // overwrite each other.
        recordKey = "game_best_" + name;
        record = records.getInt(recordKey, 0);
    }

    final void start(Runnable onChanged) {
        changed = onChanged;
        restart();
    }

    final void restart() {
        saveRecord();
        stopFrames();
        endGesture();
        won = over = paused = false;
        score = 0;
        resetGame();
        changed.run();
        redraw();
    }

    final void pause() {
        if (!paused && !over) {
            paused = true;
            stopFrames();
            endGesture();
            saveRecord();
            changed.run();
        }
    }

    final void resumeRound() {
        if (paused) {
            paused = false;
            changed.run();
            redraw();
        }
    }

    final void finishGame(boolean didWin) {
        if (over) {
            return;
        }
        over = true;
        won = didWin;
        stopFrames();
        endGesture();
        saveRecord();
        Haptics.longPress(this);
        changed.run();
        invalidate();
    }

    final int best() {
        return Math.max(record, score);
    }

    private void saveRecord() {
        if (score > record) {
            // Taking the maximum with the stored value keeps a higher record already written under
            // the same key.
            record = Math.max(score, records.getInt(recordKey, 0));
            records.edit().putInt(recordKey, record).apply();
        }
    }

    final void setScore(int value) {
        if (score != value) {
            score = value;
            changed.run();
        }
    }

    final void tick() {
        Haptics.tick(this);
    }

    static int blend(int a, int b, float t) {
        return ColorUtils.blendARGB(a, b, t);
    }

    static int tint(int color, float alpha) {
        // alpha is a 0 to 1 fraction rounded to a byte, so 0.20 gives 51.
        return ColorUtils.setAlphaComponent(color, Math.round(255 * alpha));
    }

    abstract void resetGame();

    boolean needsFrames() {
        return false;
    }

    void advance(float elapsed) {
    }

    void cancelGesture() {
    }

    private void redraw() {
        invalidate();
        // redraw also keeps the loop going: each doFrame calls it, and it posts the next callback
        // until the game pauses, ends, stops needing frames or leaves the window. framePending
        // prevents a second post.
        if (paused || over || !needsFrames() || !isAttachedToWindow()) {
            stopFrames();
        } else if (!framePending) {
            framePending = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        framePending = false;
        // The first frame after stopFrames only records a timestamp, and later gaps are capped at
        // 0.05 s, so a pause or a stalled frame never makes the game jump far.
        if (lastFrame != 0) {
            advance(Math.min((frameTimeNanos - lastFrame) / 1_000_000_000f, .05f));
        }
        lastFrame = frameTimeNanos;
        redraw();
    }

    private void stopFrames() {
        if (framePending) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
        framePending = false;
        lastFrame = 0;
    }

    @Override
    protected final void onDetachedFromWindow() {
        if (changed != null) {
            pause();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A 600 by 400 view with a 300 by 300 board gives scale 4/3, a 400 by 400 board area, left
        // 100 and top 0.
        scale = Math.min((float) width / boardWidth, (float) height / boardHeight);
        left = (width - boardWidth * scale) / 2;
        top = (height - boardHeight * scale) / 2;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Before the first layout scale is 0, so nothing is drawn.
        if (scale <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.clipRect(0, 0, boardWidth, boardHeight);
        drawGame(canvas);
        canvas.restore();
    }

    abstract void drawGame(Canvas canvas);

    abstract boolean onGameTouch(int action, float x, float y);

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (paused || over || scale <= 0) {
            return false;
        }
        float x, y;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            x = (event.getX() - left) / scale;
            y = (event.getY() - top) / scale;
            // When a down outside the board is declined, the rest of that gesture is not delivered
            // to this view.
            if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) {
                return false;
            }
            pointer = event.getPointerId(0);
            // This keeps a scrolling parent from taking the gesture during a game drag, and
            // endGesture releases it.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            endGesture();
            redraw();
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            if (event.getPointerId(event.getActionIndex()) != pointer) {
                return true;
            }
            action = MotionEvent.ACTION_UP;
        }
        int index = event.findPointerIndex(pointer);
        if (index < 0) {
            return false;
        }
        x = (event.getX(index) - left) / scale;
        y = (event.getY(index) - top) / scale;
        boolean consumed = onGameTouch(action, x, y);
        // The gesture ends on up, or when the game declines its down, so pointer is reset and the
        // parent may intercept again.
        if (action == MotionEvent.ACTION_UP
                || !consumed && action == MotionEvent.ACTION_DOWN) {
            endGesture();
        }
        // Redrawing after the touch lets an action such as a launch start the frame loop.
        redraw();
        return consumed;
    }

    private void endGesture() {
        cancelGesture();
        pointer = MotionEvent.INVALID_POINTER_ID;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
}
