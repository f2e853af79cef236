/*
 * Runs a memory game on a 4x4 grid that holds two copies of each of eight symbols. A tap picks a
 * card. Once two cards are picked, further picks are refused until advance has counted down a 0.8
 * second peek, and then resolve compares them. A match locks both cards, refunds one strike up to
 * eight and scores, and the eighth match redeals while keeping strikes; a miss costs a strike, and
 * the game ends at zero. Flips animate separately in flips, which moves toward faceUp each frame.
 */
package com.valvitra.mobile.ui.meetune.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;

/** Classic memory match: eight pairs on a 4x4 board, eight allowed misses. */
final class PairsView extends GameView {

    private static final int SIDE = 4;
    private static final int TILE = 90;
    private static final int TOP = 24;
    /**
     * Misses allowed, and also the number of dots drawn in the strike row.
     */
    private static final int STRIKES = 8;

    /** Card symbols, tinted from the theme accent at draw time. */
    private static final int[] SYMBOL_IDS = {
            R.drawable.ic_meetune_star_filled, R.drawable.ic_meetune_heart_filled,
            R.drawable.ic_badge_music, R.drawable.ic_player_headphones,
            R.drawable.ic_mobile_mic, R.drawable.ic_menu_bell,
            R.drawable.ic_player_shuffle, R.drawable.ic_meetune_download,
    };

    private final int[] cards = new int[SIDE * SIDE];
    private final boolean[] matched = new boolean[cards.length];

    private int strikes;
    private int pairsFound;

    /**
     * Face-up unmatched picks, or -1; second >= 0 means a comparison is pending.
     */
    private int first = -1;
    private int second = -1;
    private float peekLeft;
    private int pressed = -1;

    /**
     * Flip progress per card, from 0 (back) to 1 (face).
     */
    private final float[] flips = new float[cards.length];

    private final Drawable[] symbols = new Drawable[SYMBOL_IDS.length];
    /**
     * Colours the symbols were last tinted with, so tintSymbols works only when the theme changes.
     */
    private int symbolAccent;
    private int symbolInk;

    PairsView(Context context) {
        super(context, "pairs", TILE * SIDE, TOP + TILE * SIDE);

        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = context.getDrawable(SYMBOL_IDS[i]).mutate();
            // Bounds centred on the origin let drawGame draw a symbol after translating to the
            // card centre.
            symbols[i].setBounds(-21, -21, 21, 21);
        }
    }

    @Override
    void resetGame() {
        strikes = STRIKES;
        deal();
    }

    private void deal() {
        pairsFound = 0;
        // Clears picks and animation but leaves strikes and score alone.
        first = second = pressed = -1;
        peekLeft = 0f;
        Arrays.fill(flips, 0f);
        Arrays.fill(matched, false);

        for (int i = 0; i < cards.length; i++) {
            // Cells 0 and 1 get symbol 0, cells 2 and 3 get symbol 1, and so on; the Fisher-Yates
            // shuffle below then randomises their positions.
            cards[i] = i / 2;
        }
        for (int i = cards.length - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int tmp = cards[i];
            cards[i] = cards[swap];
            cards[swap] = tmp;
        }
    }

    private void pick(int index) {
        // Ignores matched cards, a second tap on the first card, and any pick while a pair is
        // waiting.
        if (matched[index] || first == index || second >= 0) {
            return;
        }
        if (first < 0) {
            first = index;
            return;
        }
        second = index;
        peekLeft = 0.8f;
    }

    private void resolve() {
        int a = first;
        int b = second;
        // Cleared before comparing, so after a mismatch both cards simply flip back.
        first = second = -1;
        if (cards[a] == cards[b]) {
            matched[a] = matched[b] = true;
            strikes = Math.min(strikes + 1, STRIKES);
            int gain = 20;
            // Example: the eighth match scores 20 + 50 = 70 and deals a fresh board.
            if (++pairsFound == symbols.length) {
                gain += 50;
                deal();
            }
            setScore(score + gain);
            tick();
            return;
        }
        if (--strikes == 0) {
            finishGame(false);
        }
    }

    @Override
    boolean onGameTouch(int action, float x, float y) {
        int cell = cellAt(x, y);
        if (action == MotionEvent.ACTION_DOWN) {
            // No press is recorded during the peek, so taps there do nothing.
            pressed = second >= 0 ? -1 : cell;
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL || cell != pressed) {
            cancelGesture();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && pressed >= 0) {
            pick(pressed);
            pressed = -1;
        }
        return true;
    }

    @Override
    void cancelGesture() {
        pressed = -1;
    }

    private boolean faceUp(int i) {
        return matched[i] || first == i || second == i;
    }

    @Override
    boolean needsFrames() {
        // Frames continue while a pair is waiting or any card is mid-flip.
        if (second >= 0) {
            return true;
        }
        for (int i = 0; i < flips.length; i++) {
            if (flips[i] != (faceUp(i) ? 1f : 0f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void advance(float dtSeconds) {
        // A full flip takes 0.26 s; at dt 0.016 each frame moves about 0.06.
        float step = dtSeconds / 0.26f;
        for (int i = 0; i < flips.length; i++) {
            flips[i] = faceUp(i) ? Math.min(1f, flips[i] + step) : Math.max(0f, flips[i] - step);
        }
        // peekLeft only counts down while a second card is shown; resolve runs on the frame it
        // reaches zero.
        if (second >= 0 && (peekLeft -= dtSeconds) <= 0f) {
            resolve();
        }
    }

    private void tintSymbols() {
        if (accent == symbolAccent && ink == symbolInk) {
            return;
        }
        symbolAccent = accent;
        symbolInk = ink;
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(accent, hsl);
        float hue = hsl[0];
        for (int i = 0; i < symbols.length; i++) {
            // Each symbol's hue is rotated 45 degrees further from the accent, spreading the eight
            // around the colour wheel before mixing toward ink.
            hsl[0] = (hue + i * 45f) % 360f;
            symbols[i].setTint(blend(ColorUtils.HSLToColor(hsl), ink, 0.55f));
        }
    }

    @Override
    void drawGame(Canvas canvas) {
        tintSymbols();

        for (int i = 0; i < STRIKES; i++) {
            paint.setColor(i < strikes ? blend(accent, ink, 0.3f) : tint(ink, 0.16f));
            // Dots are 16 apart and centred: offsets run from -3.5 to 3.5 times 16 around the
            // board's middle.
            canvas.drawCircle(TILE * SIDE / 2f + (i - 3.5f) * 16f, 11, 4, paint);
        }

        int back = tint(blend(accent, ink, 0.2f), 0.65f);
        int front = tint(ink, 0.09f);
        for (int i = 0; i < cards.length; i++) {
            float cx = (i % SIDE + 0.5f) * TILE;
            float cy = TOP + (i / SIDE + 0.5f) * TILE;
            canvas.save();
            canvas.translate(cx, cy);
            // Scaling x by |cos(pi*flip)| shrinks the card to zero width at flip 0.5, where the
            // face replaces the back, and then widens it again.
            canvas.scale((float) Math.abs(Math.cos(flips[i] * Math.PI)), 1f);
            boolean showingFace = flips[i] > 0.5f;
            paint.setColor(showingFace ? front : back);
            canvas.drawRoundRect(-41, -41, 41, 41, 13, 13, paint);
            if (showingFace) {
                symbols[cards[i]].draw(canvas);
            }
            canvas.restore();
        }
    }

    private static int cellAt(float x, float y) {
        if (x < 0 || x >= TILE * SIDE || y < TOP || y >= TOP + TILE * SIDE) {
            return -1;
        }
        // Example: x = 200, y = 124 gives row 1, column 2, so cell 6.
        return (int) ((y - TOP) / TILE) * SIDE + (int) (x / TILE);
    }
}
