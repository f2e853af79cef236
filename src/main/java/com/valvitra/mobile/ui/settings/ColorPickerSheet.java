/*
 * Builds the whole sheet in code around one float[3] HSV array. SvSquare, HueBar, the swatch
 * listeners, the hex watcher and the use button all read and write that array in place. Every edit
 * path changes the array and then runs the shared onChange runnable, which repaints the header
 * swatch, the button, the preset rings and both views, and rewrites the hex text. Each custom view
 * owns a Thumb that draws its handle and scales it while pressed. Static helpers convert dp to px,
 * clamp to 0..1 and replace alpha.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.AppFont;
import com.valvitra.mobile.ui.common.Haptics;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Custom accent color picker sheet: a saturation/value square that follows the chosen hue, a
 * rainbow hue bar with a draggable thumb, a grid of 16 preset swatches, and a hex field. The
 * header swatch, the preset highlights and the "use" button all track one shared HSV triple
 * live; the color is handed to the callback only when the button is tapped. Dragging refreshes
 * the hex field, and typing a hex moves the square/bar to match (a flag is set around that
 * write-back so the field isn't rewritten while typing). The square and bar draw on software
 * layers.
 */
final class ColorPickerSheet {
    private ColorPickerSheet() {
    }

    /** Preset swatches, shown as two rows of eight. Opaque AARRGGBB. */
    private static final int[] SWATCHES = {
            0xFFFF3B30, 0xFFFF6B00, 0xFFFFB800, 0xFFFFE600,
            0xFF9BE15D, 0xFF00C853, 0xFF00BFA5, 0xFF00B8D4,
            0xFF2979FF, 0xFF3D5AFE, 0xFF7C4DFF, 0xFFD500F9,
            0xFFFF4081, 0xFFFF8A80, 0xFF8D6E63, 0xFF90A4AE
    };

    static void show(Context context, int initialAccent, IntConsumer onChosen) {
        final BottomSheetDialog sheet = Haptics.watch(new BottomSheetDialog(context));
        final Context t = sheet.getContext();
        final float dp = t.getResources().getDisplayMetrics().density;
        final int onSurface = ContextCompat.getColor(t, R.color.mobile_color_on_surface);
        final int onSurfaceSecondary = ContextCompat.getColor(t, R.color.mobile_color_on_surface_secondary);

        // Holds hue 0..360, saturation 0..1 and value 0..1. The array is passed by reference to
        // both views, so their writes are seen directly by onChange and the use button.
        final float[] hsv = new float[3];
        // Any alpha in initialAccent is lost here, because the array holds only H, S and V and
        // HSVToColor rebuilds an opaque color.
        Color.colorToHSV(initialAccent, hsv);

        LinearLayout content = new LinearLayout(t);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(px(dp, 20), px(dp, 8), px(dp, 20), px(dp, 24));

        // --- header: title/subtitle + live swatch ---
        LinearLayout header = new LinearLayout(t);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBlock = new LinearLayout(t);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.addView(text(t, t.getString(R.string.mobile_accent_custom_title),
                22f, true, onSurface));
        TextView subtitle = text(t, t.getString(R.string.mobile_accent_custom_hint),
                13f, false, onSurfaceSecondary);
        subtitle.setPadding(0, px(dp, 2), 0, 0);
        titleBlock.addView(subtitle);
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final GradientDrawable previewShape = new GradientDrawable();
        previewShape.setShape(GradientDrawable.OVAL);
        View swatch = new View(t);
        swatch.setBackground(previewShape);
        swatch.setElevation(6 * dp);
        header.addView(swatch, new LinearLayout.LayoutParams(px(dp, 52), px(dp, 52)));
        content.addView(header);

        // --- main picker square, hue bar, swatch grid ---
        final SvSquare square = new SvSquare(t, hsv, dp);
        LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(dp, 210));
        squareParams.topMargin = px(dp, 18);
        content.addView(square, squareParams);

        final HueBar hueBar = new HueBar(t, hsv, dp);
        LinearLayout.LayoutParams hueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(dp, 36));
        hueParams.topMargin = px(dp, 16);
        content.addView(hueBar, hueParams);

        GridLayout grid = new GridLayout(t);
        grid.setColumnCount(8);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = px(dp, 18);
        content.addView(grid, gridParams);
        // Filled by the swatch loop and read by onChange. onChange must not run before that loop,
        // or these slots are still null.
        final GradientDrawable[] swatchHolder = new GradientDrawable[SWATCHES.length];

        // --- hex + save row ---
        LinearLayout bottom = new LinearLayout(t);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.topMargin = px(dp, 20);
        content.addView(bottom, bottomParams);

        EditText hexField = new EditText(t);
        hexField.setSingleLine(true);
        hexField.setTextSize(16f);
        hexField.setTypeface(Typeface.MONOSPACE);
        hexField.setTextColor(onSurface);
        hexField.setGravity(Gravity.CENTER);
        hexField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Seven characters fit a leading # plus six hex digits.
        hexField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        GradientDrawable hexBg = new GradientDrawable();
        hexBg.setCornerRadius(24 * dp);
        // Alpha 20 out of 255 gives roughly an 8% tint of onSurface behind the field.
        hexBg.setColor(withAlpha(onSurface, 20));
        hexField.setBackground(hexBg);
        hexField.setPadding(px(dp, 14), 0, px(dp, 14), 0);
        bottom.addView(hexField, new LinearLayout.LayoutParams(px(dp, 124), px(dp, 48)));

        MaterialButton save = new MaterialButton(t);
        save.setText(R.string.mobile_accent_custom_use);
        save.setAllCaps(false);
        save.setTextSize(16f);
        save.setCornerRadius(px(dp, 24));
        save.setInsetTop(0);
        save.setInsetBottom(0);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, px(dp, 48), 1f);
        saveParams.leftMargin = px(dp, 12);
        bottom.addView(save, saveParams);

        // A one-element array so the lambda and the watcher can both flip it. It is true while
        // typed hex is being pushed into the views, which tells onChange not to rewrite the
        // field, and while onChange writes the field, which tells the watcher not to read it.
        final boolean[] syncingHex = {false};
        Runnable onChange = () -> {
            int color = Color.HSVToColor(hsv);
            previewShape.setColor(color);
            // withAlpha(WHITE, 204) gives 0xCCFFFFFF, a white ring at about 80% opacity.
            previewShape.setStroke(px(dp, 3), withAlpha(Color.WHITE, 204));
            save.setBackgroundTintList(ColorStateList.valueOf(color));
            // Pure white has luminance 1 and gets black text. Pure blue has about 0.07 and gets
            // white text.
            save.setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
            for (int i = 0; i < SWATCHES.length; i++) {
                // Only the RGB bits are compared. A matching preset gets a 3 dp ring, and every
                // other preset gets a zero-width stroke, which shows no ring.
                boolean match = (SWATCHES[i] & 0x00FFFFFF) == (color & 0x00FFFFFF);
                swatchHolder[i].setStroke(px(dp, match ? 3 : 0), onSurface);
            }
            square.invalidate();
            hueBar.invalidate();
            if (!syncingHex[0]) {
                // Masking drops alpha, so pure green prints as #00FF00. The flag stays up while
                // the text is set, so the watcher doesn't round the HSV through the 8-bit hex.
                syncingHex[0] = true;
                hexField.setText(String.format(Locale.US, "#%06X", color & 0x00FFFFFF));
                syncingHex[0] = false;
            }
        };
        square.onChange = onChange;
        hueBar.onChange = onChange;

        // Preset swatches, eight per row.
        int swatchSize = px(dp, 34);
        for (int i = 0; i < SWATCHES.length; i++) {
            final int swatchColor = SWATCHES[i];
            View cell = new View(t);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(swatchColor);
            cell.setBackground(shape);
            swatchHolder[i] = shape;
            GridLayout.LayoutParams cp = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 8), GridLayout.spec(i % 8, 1f));
            cp.width = swatchSize;
            cp.height = swatchSize;
            cp.setGravity(Gravity.CENTER);
            // Only the second row gets a 10 dp top margin, which spaces the two rows apart.
            cp.topMargin = i < 8 ? 0 : px(dp, 10);
            grid.addView(cell, cp);
            cell.setOnClickListener(v -> {
                Haptics.click(v);
                // Overwrites the shared HSV with the preset before onChange runs, so the square,
                // bar and hex all jump to it.
                Color.colorToHSV(swatchColor, hsv);
                // A press pulse: the cell shrinks to 85% over 80 ms, then grows back over 160 ms.
                v.animate().scaleX(0.85f).scaleY(0.85f).setDuration(80).withEndAction(() ->
                        v.animate().scaleX(1f).scaleY(1f).setDuration(160).start()).start();
                onChange.run();
            });
        }

        // Hex text → sliders.
        hexField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Surrounding spaces and any # are removed, so "3D5AFE" and "#3D5AFE" both give
                // six digits. Partial input is ignored until it reaches exactly six.
                String value = s.toString().trim().replace("#", "");
                if (value.length() != 6 || syncingHex[0]) {
                    return;
                }
                try {
                    // The OR with 0xFF000000 forces full opacity. Text such as "GGGGGG" throws,
                    // and the color is left unchanged.
                    Color.colorToHSV(Integer.parseInt(value, 16) | 0xFF000000, hsv);
                } catch (NumberFormatException ignored) {
                    return;
                }
                // The flag is set only for this call, so onChange updates the views without
                // rewriting the text being edited.
                syncingHex[0] = true;
                onChange.run();
                syncingHex[0] = false;
            }
        });

        save.setOnClickListener(v -> {
            Haptics.click(v);
            // The color is rebuilt from the live HSV at tap time, so it is always opaque and
            // reflects the latest drag, swatch or hex edit.
            onChosen.accept(Color.HSVToColor(hsv));
            sheet.dismiss();
        });

        // Initial sync that paints the header, button, preset rings and hex field from
        // initialAccent. It relies on swatchHolder having been filled above.
        onChange.run();
        sheet.setContentView(content);
        sheet.getBehavior().setSkipCollapsed(true);
        // Turning off sheet dragging keeps vertical drags on the square and bar from moving the
        // sheet.
        sheet.getBehavior().setDraggable(false);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        sheet.show();
    }

    private static TextView text(Context context, CharSequence value, float sp, boolean bold, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(AppFont.bold(view.getContext()));
        }
        return view;
    }

    /**
     * Rounds dp to pixels: 34 dp at density 2.75 is 93.5, which becomes 94.
     */
    private static int px(float dp, int value) {
        return Math.round(value * dp);
    }

    /**
     * Pins touch fractions to 0..1, so dragging past an edge holds the edge value.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Replaces the alpha byte instead of blending; the color's own alpha is discarded.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Draggable thumb shared by the square and the hue bar: a filled circle in the current color
     *  with a shadowed white ring, enlarged while pressed. */
    private static final class Thumb {
        private final View mView;
        private final float mDp;
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Stays 1 at rest and becomes 1.35 between ACTION_DOWN and UP or CANCEL. draw reads it,
         * and the onChange call on every touch makes the change visible.
         */
        private float mScale = 1f;

        Thumb(View view, float dp) {
            mView = view;
            mDp = dp;
            // Software layer so the ring's shadow layer renders.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(3.5f * dp);
            mRing.setColor(Color.WHITE);
            mRing.setShadowLayer(4f * dp, 0, dp, 0x66000000);
        }

        void draw(Canvas canvas, float cx, float cy, int color) {
            // The base radius is 12 dp, which grows to 16.2 dp while pressed.
            float radius = mDp * 12f * mScale;
            mFill.setColor(color);
            canvas.drawCircle(cx, cy, radius, mFill);
            // The ring is drawn after the fill so it sits on top, with its shadow from the
            // software layer.
            canvas.drawCircle(cx, cy, radius, mRing);
        }

        void touch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Small haptic tick as the thumb is grabbed.
                    Haptics.tick(mView);
                    mScale = 1.35f;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScale = 1f;
                    break;
                default:
                    break;
            }
        }
    }

    /** Saturation/value square for the current hue: saturation runs left-to-right (white to the
     *  pure hue), value top-to-bottom (to black), the two gradients multiplied together. */
    private static final class SvSquare extends View {
        private final float[] mHsv;
        private final float mDp;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Thumb mThumb;
        Runnable onChange;
        /**
         * The whole-degree hue the current shader was built for; -1 means none yet. Hues 200.3 and
         * 200.8 share one shader.
         */
        private int mShaderHue = -1;

        SvSquare(Context context, float[] hsv, float dp) {
            super(context);
            mHsv = hsv;
            mDp = dp;
            mThumb = new Thumb(this, dp);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Dropping the shader forces onDraw to rebuild both gradients for the new width and
            // height.
            mPaint.setShader(null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (mShaderHue != (int) mHsv[0] || mPaint.getShader() == null) {
                float hue = mHsv[0];
                mShaderHue = (int) hue;
                int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
                // Multiplying the two gradients makes the top row run from white to the pure hue,
                // each lower row darker, and the bottom row black.
                mPaint.setShader(new ComposeShader(
                        new LinearGradient(0, 0, w, 0, Color.WHITE, pure, Shader.TileMode.CLAMP),
                        new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
                        PorterDuff.Mode.MULTIPLY));
            }
            canvas.drawRoundRect(0, 0, w, h, 20 * mDp, 20 * mDp, mPaint);
            float inset = 4f * mDp;
            // The 4 dp inset keeps the thumb inside the edges: saturation 0 sits at x = inset and
            // 1 at w − inset, and value 1 sits at the top.
            float tx = inset + mHsv[1] * (w - 2 * inset);
            float ty = inset + (1f - mHsv[2]) * (h - 2 * inset);
            mThumb.draw(canvas, tx, ty, Color.HSVToColor(mHsv));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Stops the parent from intercepting the drag, so the sheet's scrolling doesn't steal
            // the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            mThumb.touch(event);
            // With a height of 420 px, a touch at y = 105 gives value 0.75. An x beyond the width
            // clamps saturation to 1.
            mHsv[1] = clamp(event.getX() / getWidth());
            mHsv[2] = 1f - clamp(event.getY() / getHeight());
            onChange.run();
            // Returning true on ACTION_DOWN keeps the following MOVE and UP events coming to this
            // view.
            return true;
        }
    }

    /** Rainbow hue bar with a draggable thumb — the full hue range laid out as one linear bar. */
    private static final class HueBar extends View {
        /**
         * Seven stops spread evenly, since the positions are null, in 60° steps. Red is both first
         * and last so the two ends match.
         */
        private static final int[] RAINBOW = {
                0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
        };
        private final float[] mHsv;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Thumb mThumb;
        Runnable onChange;

        HueBar(Context context, float[] hsv, float dp) {
            super(context);
            mHsv = hsv;
            mThumb = new Thumb(this, dp);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float half = h / 2f;
            // The gradient runs from one radius in to one radius before the right end, the same
            // span the thumb centre travels. The color under the thumb therefore matches its hue.
            mPaint.setShader(new LinearGradient(half, 0, w - half, 0,
                    RAINBOW, null, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float r = h / 2f;
            canvas.drawRoundRect(0, 0, w, h, r, r, mPaint);
            // With w = 300 and h = 36, hue 180 puts the thumb at 18 + 0.5 × 264 = 150.
            float tx = r + (mHsv[0] / 360f) * (w - h);
            mThumb.draw(canvas, tx, r, Color.HSVToColor(new float[]{mHsv[0], 1f, 1f}));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            getParent().requestDisallowInterceptTouchEvent(true);
            mThumb.touch(event);
            float r = getHeight() / 2f;
            // The reverse of onDraw's mapping: a touch at x = 159 on a 300×36 bar gives (159 − 18)
            // / 264 ≈ 0.534.
            float fraction = clamp((event.getX() - r) / (getWidth() - 2 * r));
            // Scaling by 359.9 keeps the hue below 360 even at the right end; 0.534 becomes about
            // 192°.
            mHsv[0] = fraction * 359.9f;
            onChange.run();
            return true;
        }
    }
}
