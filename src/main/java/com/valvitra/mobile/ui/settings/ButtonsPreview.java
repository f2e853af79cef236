/*
 * Renders a scaled, interactive mock of the video player, its full-screen form and the shorts
 * viewer inside a settings row, and turns taps on the mock into preference changes. row() builds
 * the container: a tab track and a mode track that both write static state, then the preview, then
 * the reorder editors for the chosen tab. Each onDraw paints the current tab, rebuilds the list of
 * Hit targets as it goes, and refreshes the accessibility tree from that list. onTouchEvent and
 * the Access helper read the same list, so lookups always match the last frame drawn. A tap
 * toggles visibility or a glass bubble through perform(), while a long press on an orderable
 * button starts a drag that reorders a live copy and saves it on release.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.Glass;
import com.valvitra.mobile.ui.common.GlassChipTrack;
import com.valvitra.mobile.ui.playback.WatchLook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drawn stand-ins of the player and the Shorts viewer, with show/hide and glass-bubble pickers
 * and a mode toggle.
 */
final class ButtonsPreview extends View {

    /**
     * Index into REAL_W and REAL_H and the value kept in sTab; the tab track reports its chip
     * index directly, so the chip order in row() must match these constants.
     */
    private static final int TAB_VIDEO = 0, TAB_FULL = 1, TAB_SHORTS = 2;
    /**
     * Reference frame sizes per tab in dp units; drawNormal, drawFull and drawShort place
     * everything in these units, which are multiplied by mDp and then scaled to fit by mScale.
     */
    private static final float[] REAL_W = {411, 680, 411};
    private static final float[] REAL_H = {231, 412, 910};
    /**
     * Height in dp reserved below the video picture for the watch-page button row; onMeasure and
     * onDraw must add the same amount or the hint would overlap the row.
     */
    private static final float WATCH_ROW = 47;
    /**
     * Static, so the chosen tab and mode outlive one preview instance and are restored when row()
     * builds a new one.
     */
    private static int sTab = TAB_VIDEO;
    private static boolean sGlassMode;

    /**
     * The builder lambda runs each time the row is created; it wires both chip tracks to the
     * static state and calls requestLayout on every change, because the preview's measured height
     * depends on both tab and mode.
     */
    static SettingsRow row(Context context) {
        return SettingsRow.custom(context.getString(R.string.mobile_settings_player_buttons),
                (parent, selection) -> {
            final Context ctx = parent.getContext();
            final float dp = ctx.getResources().getDisplayMetrics().density;
            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            GlassChipTrack tabs = new GlassChipTrack(ctx);
            ButtonsPreview preview = new ButtonsPreview(ctx);
            tabs.setChips(Arrays.asList(ctx.getString(R.string.mobile_settings_buttons_tab_video),
                    ctx.getString(R.string.mobile_settings_buttons_tab_full),
                    ctx.getString(R.string.mobile_settings_buttons_tab_shorts)));
            // Restore the last tab from static state so the highlighted chip matches what the
            // preview will draw.
            tabs.setSelected(sTab);
            LinearLayout player = new LinearLayout(ctx);
            player.setOrientation(LinearLayout.VERTICAL);
            // Headers are inflated against box without attaching, so their root layout attributes
            // resolve as LinearLayout params before they are added to player or shorts.
            player.addView(header(ctx, box, R.string.mobile_settings_watch_buttons_order));
            player.addView(WatchButtonsEditor.row(ctx).custom.create(box, selection));
            LinearLayout shorts = new LinearLayout(ctx);
            shorts.setOrientation(LinearLayout.VERTICAL);
            shorts.addView(header(ctx, box, R.string.mobile_settings_shorts_buttons_side));
            shorts.addView(WatchButtonsEditor.shortsRow(ctx, R.string.mobile_settings_shorts_buttons_side,
                    "shorts_side_order", WatchLook.SHORTS_SIDE).custom.create(box, selection));
            shorts.addView(header(ctx, box, R.string.mobile_settings_shorts_buttons_top));
            shorts.addView(WatchButtonsEditor.shortsRow(ctx, R.string.mobile_settings_shorts_buttons_top,
                    "shorts_top_order", WatchLook.SHORTS_TOP).custom.create(box, selection));
            // Only one editor group is visible at a time: the player list serves both video tabs
            // and the shorts lists serve the shorts tab.
            Runnable showSettings = () -> {
                player.setVisibility(sTab == TAB_SHORTS ? View.GONE : View.VISIBLE);
                shorts.setVisibility(sTab == TAB_SHORTS ? View.VISIBLE : View.GONE);
            };
            showSettings.run();
            tabs.setOnPicked(index -> {
                // Picking the tab that is already shown changes nothing, so no relayout is
                // triggered.
                if (index == sTab) return;
                sTab = index;
                showSettings.run();
                // The shorts tab uses a fixed 600dp picture while the others follow the width, so
                // a new measure is needed, not only a redraw.
                preview.requestLayout();
                preview.invalidate();
            });
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.round(44 * dp));
            tabParams.setMargins(Math.round(8 * dp), Math.round(8 * dp),
                    Math.round(8 * dp), Math.round(4 * dp));
            box.addView(tabs, tabParams);
            // Mode picker: Show toggles whether buttons appear, Glass toggles their bubbles.
            GlassChipTrack mode = new GlassChipTrack(ctx);
            mode.setChips(Arrays.asList(
                    ctx.getString(R.string.mobile_settings_buttons_mode_show),
                    ctx.getString(R.string.mobile_settings_buttons_mode_glass)));
            mode.setSelected(sGlassMode ? 1 : 0);
            mode.setOnPicked(index -> {
                // Glass mode grows the space below the picture from 40dp to 96dp to fit the bulk
                // glass pill, hence requestLayout as well as invalidate.
                sGlassMode = index == 1;
                preview.requestLayout();
                preview.invalidate();
            });
            // Copying tabParams gives the mode track the same 44dp height and margins as the tab
            // track.
            box.addView(mode, new LinearLayout.LayoutParams(tabParams));
            box.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            box.addView(player);
            box.addView(shorts);
            return box;
        });
    }

    private static View header(Context ctx, ViewGroup parent, int title) {
        TextView view = (TextView) LayoutInflater.from(ctx)
                .inflate(R.layout.item_mobile_settings_header, parent, false);
        view.setText(title);
        return view;
    }

    /**
     * Display density; every frame coordinate is multiplied by it before mScale applies.
     */
    private final float mDp;
    /**
     * Touch slop in px; a finger moving farther than this before the long-press timeout cancels
     * both the drag start and the tap.
     */
    private final int mSlop;
    /**
     * Resolved once at construction; used for seek-bar progress and, in glass mode, for bubble
     * outlines and check marks.
     */
    private final int mAccent;
    /**
     * Shared paints: each draw helper sets color, width and path effect before use and clears any
     * dash effect after, so state from one helper must not leak into the next.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Targets rebuilt on every onDraw in draw order; a target's index is its virtual view id, and
     * its order among targets with the same orderKey is the slot order reorder() relies on.
     */
    private final List<Hit> mHits = new ArrayList<>();
    /**
     * Per-resource cache of white-tinted drawables used by icon(); alpha is set on every draw
     * because the instances are shared between calls.
     */
    private final SparseArray<Drawable> mDrawables = new SparseArray<>();
    /**
     * Any change in either watched preference file triggers a redraw; the listener lives in a
     * field because SharedPreferences keeps registered listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener =
            (prefs, key) -> invalidate();
    /**
     * Posted on ACTION_DOWN for orderable targets and run after the long-press timeout unless a
     * move, release or detach removes it first.
     */
    private final Runnable mHold = this::startDrag;
    private final Access mAccess;

    /**
     * Set by onDraw: the picture's scale and its top-left offset in view px, used by hit() and the
     * drag ghost to convert between frame units and view px.
     */
    private float mScale, mOx, mOy;
    /**
     * Whether bubbles are on for the current surface; set in onDraw and read by the glass pill
     * label and by perform() to flip them.
     */
    private boolean mDiscs;
    /**
     * Target under the initial touch, or null when ACTION_DOWN missed every target.
     */
    private Hit mDown;
    private float mDownX, mDownY;
    private boolean mMoved;
    /**
     * Non-null only during a drag: the key being moved, the preference key of its list, and the
     * live working order that order() returns instead of the saved one.
     */
    private String mDragKey, mDragOrderKey;
    private List<String> mDragOrder;
    /**
     * Finger position in view px during a drag.
     */
    private float mDragX, mDragY;

    private ButtonsPreview(Context context) {
        super(context);
        mDp = context.getResources().getDisplayMetrics().density;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // mLine stays a round-capped stroke for dashed rings, strikes, chevrons and ticks; only
        // color, width and dash change per use.
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeCap(Paint.Cap.ROUND);
        mLine.setStrokeJoin(Paint.Join.ROUND);
        TypedValue accent = new TypedValue();
        // The accent attribute may hold a color literal or a reference to a color resource or
        // state list: a literal is used as is, a reference gives the state list's default color,
        // and without the attribute a fixed fallback color applies.
        if (context.getTheme().resolveAttribute(R.attr.meetubeAccent, accent, true)) {
            if (accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                mAccent = accent.data;
            } else {
                mAccent = ContextCompat.getColorStateList(context, accent.resourceId)
                        .getDefaultColor();
            }
        } else {
            mAccent = 0xFFFFC107;
        }
        mAccess = new Access();
        // Registers the helper that exposes the drawn targets as virtual views.
        ViewCompat.setAccessibilityDelegate(this, mAccess);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both files stay watched for as long as the view is attached; the matching unregister is
        // in onDetachedFromWindow.
        prefs("meetube_ui").registerOnSharedPreferenceChangeListener(mListener);
        prefs("meetube_app").registerOnSharedPreferenceChangeListener(mListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        prefs("meetube_ui").unregisterOnSharedPreferenceChangeListener(mListener);
        prefs("meetube_app").unregisterOnSharedPreferenceChangeListener(mListener);
        // Drop a pending long press so startDrag cannot run after the view has left the window.
        removeCallbacks(mHold);
        super.onDetachedFromWindow();
    }

    private SharedPreferences prefs(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private float pictureWidth(int width) {
        // For shorts the width follows from the fixed height and the 411:910 frame, about 271dp
        // for the 600dp height; the other tabs fill the width minus a 12dp margin on each side.
        if (sTab == TAB_SHORTS) return pictureHeight(width) * REAL_W[TAB_SHORTS] / REAL_H[TAB_SHORTS];
        return width - 24 * mDp;
    }

    private float pictureHeight(int width) {
        // Example: a 384dp-wide view leaves 360dp, so the video tab gets 360 × 231 / 411 ≈ 202dp
        // and the full-screen tab 360 × 412 / 680 ≈ 218dp, while shorts always gets 600dp.
        if (sTab == TAB_SHORTS) return 600 * mDp;
        return (width - 24 * mDp) * REAL_H[sTab] / REAL_W[sTab];
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Only the width comes from the parent; the height spec is ignored. The height is summed
        // from the parts drawn: an 8dp top inset, the picture, the 47dp watch row on the video
        // tab, and 40dp of hint or 96dp of hint plus glass pill.
        int width = MeasureSpec.getSize(widthSpec);
        float height = 8 * mDp + pictureHeight(width) + (sTab == TAB_VIDEO ? WATCH_ROW * mDp : 0)
                + (sGlassMode ? 96 : 40) * mDp;
        setMeasuredDimension(width, Math.round(height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Targets are rebuilt during drawing, so touch and accessibility always see the layout of
        // the last frame.
        mHits.clear();
        Context context = getContext();
        mDiscs = sTab == TAB_SHORTS ? Glass.shortsBubbles(context) : Glass.playerBubbles(context);
        float scaled = pictureWidth(getWidth());
        float scaledHeight = pictureHeight(getWidth());
        mOx = (getWidth() - scaled) / 2;
        mOy = 8 * mDp;
        // Maps frame units, already multiplied by density, to view px; e.g. a 360dp picture on the
        // 411-unit video frame gives mScale ≈ 0.876.
        mScale = scaled / (REAL_W[sTab] * mDp);
        canvas.save();
        mRect.set(mOx, mOy, mOx + scaled, mOy + scaledHeight);
        // The rounded 16dp clip is set in view px before the transform, so anything drawn past the
        // frame edge stays hidden.
        Path clip = new Path();
        clip.addRoundRect(mRect, 16 * mDp, 16 * mDp, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.translate(mOx, mOy);
        canvas.scale(mScale, mScale);
        final float w = REAL_W[sTab], h = REAL_H[sTab];
        // A dark vertical gradient as the screen's backdrop.
        mFill.setColor(0xFF000000);
        mFill.setShader(new LinearGradient(0, 0, 0, h * mDp,
                0xFF4A5566, 0xFF15181E, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w * mDp, h * mDp, mFill);
        // Clear the shader so later fills with mFill are flat colors again.
        mFill.setShader(null);
        if (sTab == TAB_SHORTS) drawShort(canvas, w, h);
        else if (sTab == TAB_FULL) drawFull(canvas, w, h);
        else drawNormal(canvas, w, h);
        // After restore, drawing is back in unscaled view px; drawWatchRow and the hint work in
        // those units, unlike the frame helpers.
        canvas.restore();
        float below = mOy + scaledHeight + 26 * mDp;
        if (sTab == TAB_VIDEO) {
            drawWatchRow(canvas, mOy + scaledHeight + 12 * mDp);
            below += WATCH_ROW * mDp;
        }
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTypeface(Typeface.DEFAULT);
        mText.setTextSize(13 * mDp);
        mText.setColor(color(R.color.mobile_color_on_surface_secondary));
        // Glass mode has its own hint; otherwise the shorts tab mentions dragging and the player
        // tabs mention tapping.
        int hint = sGlassMode ? R.string.mobile_settings_buttons_hint_glass
                : (sTab == TAB_SHORTS ? R.string.mobile_settings_buttons_hint_drag
                : R.string.mobile_settings_buttons_hint_tap);
        canvas.drawText(context.getString(hint), getWidth() / 2f, below, mText);
        if (sGlassMode) drawGlassPill(canvas, below + 16 * mDp);
        // Tell the accessibility helper that its virtual views changed, since mHits was just
        // rebuilt.
        mAccess.invalidateRoot();
    }

    /** The watch page's button row below the picture, reorderable by drag. */
    private void drawWatchRow(Canvas canvas, float top) {
        Context context = getContext();
        List<String> keys = order("watch_button_order", WatchLook.WATCH_BUTTONS);
        // Pills are laid out left to right from the picture's left edge with 6dp gaps, in view px;
        // y is the pill's vertical center, half of its 35dp height below top.
        float x = mOx, y = top + 17.5f * mDp, dragWidth = 0;
        for (String key : keys) {
            float span = watchPillWidth(key);
            Hit hit = new Hit();
            // Targets are a few dp taller than the pill and are added even for the dragged key, so
            // reorder() still counts that slot.
            hit.rect.set(x, top - 4 * mDp, x + span, top + 39 * mDp);
            hit.keys = new String[] {key};
            hit.orderKey = "watch_button_order";
            hit.label = context.getString(watchLabel(key));
            mHits.add(hit);
            // The dragged pill is skipped in place and its width remembered, then drawn last,
            // centered on the finger, so it lies above the others.
            if (key.equals(mDragKey)) {
                dragWidth = span;
            } else {
                watchPill(canvas, key, x, y, span);
            }
            x += span + 6 * mDp;
        }
        if (mDragKey != null && keys.contains(mDragKey)) {
            watchPill(canvas, mDragKey, mDragX - dragWidth / 2, y, dragWidth);
        }
    }

    /** Like is one two-cell group, drawn as a single wide pill. */
    private float watchPillWidth(String key) {
        if ("mobile_watch_like".equals(key)) {
            mText.setTextSize(13 * mDp);
            // 88dp of icon room plus the measured width of the count text twice and 1dp for the
            // divider; the text size is set first because measureText depends on it and must match
            // the 13dp that watchPill draws with.
            return 88 * mDp + mText.measureText("12K") * 2 + mDp;
        }
        return 39 * mDp;
    }

    private void watchPill(Canvas canvas, String key, float x, float y, float span) {
        // Shown pills get a filled glass bubble with a thin outline; hidden ones a faint dashed
        // outline, dimmed icons and a strike.
        boolean on = WatchLook.isShown(getContext(), key);
        int ink = color(R.color.mobile_color_on_surface);
        mRect.set(x, y - 17.5f * mDp, x + span, y + 17.5f * mDp);
        if (on) {
            mFill.setColor(color(R.color.meetube_glass_fill));
            canvas.drawRoundRect(mRect, 17.5f * mDp, 17.5f * mDp, mFill);
            mLine.setColor(color(R.color.meetube_glass_stroke));
            mLine.setStrokeWidth(0.5f * mDp);
            canvas.drawRoundRect(mRect, 17.5f * mDp, 17.5f * mDp, mLine);
        } else {
            mLine.setColor(ink);
            // setAlpha must follow setColor, because setColor replaces the alpha as well.
            mLine.setAlpha(110);
            mLine.setStrokeWidth(1.5f * mDp);
            mLine.setPathEffect(new DashPathEffect(new float[] {4 * mDp, 4 * mDp}, 0));
            canvas.drawRoundRect(mRect, 17.5f * mDp, 17.5f * mDp, mLine);
            mLine.setPathEffect(null);
        }
        int alpha = on ? 255 : 90;
        if ("mobile_watch_like".equals(key)) {
            mText.setTextAlign(Paint.Align.LEFT);
            mText.setTypeface(Typeface.DEFAULT);
            mText.setTextSize(13 * mDp);
            mText.setColor(ink);
            mText.setAlpha(alpha);
            inkIcon(canvas, R.drawable.ic_watch_thumb_up_outline, x + 19.5f * mDp, y, ink, alpha);
            canvas.drawText("12K", x + 34 * mDp, y + 4.5f * mDp, mText);
            // The like pill splits at its center: thumb up and count in the left half, thumb down
            // in the right, with a 1dp divider line on the split.
            float split = x + span / 2;
            inkIcon(canvas, R.drawable.ic_watch_thumb_down_outline, split + 19.5f * mDp, y, ink, alpha);
            mFill.setColor(color(R.color.mobile_color_divider));
            canvas.drawRect(split - mDp / 2, y - 8 * mDp, split + mDp / 2, y + 8 * mDp, mFill);
        } else {
            inkIcon(canvas, watchIcon(key), x + span / 2, y, ink, alpha);
        }
        if (!on) {
            // Same struck line as the disk buttons, so hidden reads "off" at a glance.
            mLine.setColor(ink);
            mLine.setAlpha(200);
            mLine.setStrokeWidth(2 * mDp);
            float arm = 7 * mDp;
            canvas.drawLine(x + span / 2 - arm, y + arm, x + span / 2 + arm, y - arm, mLine);
        }
    }

    private void inkIcon(Canvas canvas, int resId, float cx, float cy, int ink, int alpha) {
        // Nothing is cached here, unlike icon(): a fresh mutated drawable is fetched and tinted
        // with the given ink on every call.
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId).mutate();
        drawable.setTint(ink);
        int half = Math.round(9.5f * mDp);
        drawable.setBounds(Math.round(cx) - half, Math.round(cy) - half,
                Math.round(cx) + half, Math.round(cy) + half);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    /**
     * Any key not listed falls back to the download icon; watchLabel falls back to the download
     * label the same way.
     */
    private static int watchIcon(String key) {
        switch (key) {
            case "mobile_watch_ask": return R.drawable.ic_watch_ask;
            case "mobile_watch_music": return R.drawable.ic_watch_lyrics;
            case "mobile_watch_save": return R.drawable.ic_player_playlist_add;
            case "mobile_watch_share": return R.drawable.ic_watch_share;
            default: return R.drawable.ic_watch_download;
        }
    }

    private static int watchLabel(String key) {
        switch (key) {
            case "mobile_watch_like": return R.string.mobile_watch_like;
            case "mobile_watch_ask": return R.string.mobile_ask;
            case "mobile_watch_music": return R.string.mobile_lyrics;
            case "mobile_watch_save": return R.string.mobile_watch_save;
            case "mobile_watch_share": return R.string.mobile_watch_share;
            default: return R.string.dialog_download;
        }
    }

    private int color(int color) {
        return ContextCompat.getColor(getContext(), color);
    }

    /** A pill that flips every bubble on the current surface at once. */
    private void drawGlassPill(Canvas canvas, float top) {
        // The label offers the opposite of the current state: with bubbles on it offers turning
        // them all off, matching perform(), which writes !mDiscs.
        String label = getContext().getString(mDiscs
                ? R.string.mobile_settings_buttons_glass_all_off
                : R.string.mobile_settings_buttons_glass_all_on);
        mText.setTextSize(14 * mDp);
        // The pill fits the 14dp text plus 20dp padding on each side; the text alignment is still
        // CENTER from onDraw, which the centered drawText relies on.
        float span = mText.measureText(label) + 40 * mDp;
        Hit hit = new Hit();
        hit.rect.set(getWidth() / 2f - span / 2, top,
                getWidth() / 2f + span / 2, top + 40 * mDp);
        hit.glass = true;
        hit.label = label;
        mHits.add(hit);
        mFill.setColor(color(R.color.mobile_color_pill));
        canvas.drawRoundRect(hit.rect, 20 * mDp, 20 * mDp, mFill);
        mText.setColor(color(R.color.mobile_color_on_surface));
        canvas.drawText(label, hit.rect.centerX(), hit.rect.centerY() + 5 * mDp, mText);
    }

    // ------------------------------------------------------------------ player

    private void drawNormal(Canvas canvas, float w, float h) {
        // Coordinates here are in units of the 411×231 video frame; the bottom control row sits 26
        // units above the bottom edge.
        topBar(canvas, w, 32, false);
        center(canvas, w, h / 2);
        float row = h - 26;
        timePill(canvas, 9, row);
        // Pills are laid right to left: pill() returns the quality pill's left edge, and the speed
        // pill ends 7 units left of it; both share one key, so tapping either toggles both.
        float x = pill(canvas, "240p", w - 53, row, R.string.mobile_settings_player_inline_pills,
                "mobile_player_pills_inline") - 7;
        pill(canvas, "1x", x, row, R.string.mobile_settings_player_inline_pills, "mobile_player_pills_inline");
        fixed(canvas, R.drawable.ic_player_fullscreen, w - 25, row, 24, 20,
                "mobile_player_fullscreen");
        seekBar(canvas, 0, w, h - 1.5f);
    }

    private void drawFull(Canvas canvas, float w, float h) {
        topBar(canvas, w, 36, true);
        // The lock button appears only in the full-screen frame, centered vertically at x = 79.
        button(canvas, R.drawable.ic_player_unlocked, 79, h / 2, 22, 22,
                "mobile_player_lock", R.string.mobile_player_lock, "mobile_player_lock");
        center(canvas, w, h / 2);
        float row = h - 91;
        timePill(canvas, 47, row);
        float left = pill(canvas, "240p", w - 130, row, R.string.mobile_player_quality,
                "mobile_player_quality_pill");
        pill(canvas, "1x", left - 8, row, R.string.mobile_player_speed, "mobile_player_speed_pill");
        // A lone chevron that toggles the actions strip.
        float exposeX = w - 115;
        disc(canvas, exposeX, row, 15, true,
                Glass.buttonBubble(getContext(), "mobile_player_actions_toggle"));
        chevron(canvas, exposeX, row, false, 0xFFFFFFFF);
        // The chevron has a glass key but no visibility keys, so in show mode a tap on it only
        // shows the cannot-hide message.
        hit(exposeX, row, 15).glassKey = "mobile_player_actions_toggle";
        fixed(canvas, R.drawable.ic_player_fullscreen_exit, w - 68, row, 24, 20,
                "mobile_player_fullscreen");
        seekBar(canvas, 52, w - 59, h - 65);
        // Up to seven actions share one surface; like and dislike are its first two icons.
        int icons = 7;
        String[] keys = {"mobile_player_like", "mobile_player_dislike", "mobile_player_comments",
                "mobile_player_chat", "mobile_player_download", "mobile_player_share", "mobile_player_ask"};
        int[] names = {R.drawable.ic_watch_thumb_up_outline, R.drawable.ic_watch_thumb_down_outline,
                R.drawable.ic_watch_comment, R.drawable.ic_watch_chat, R.drawable.ic_watch_download,
                R.drawable.ic_watch_share, R.drawable.ic_watch_ask};
        int[] descriptions = {R.string.mobile_watch_like, R.string.mobile_watch_dislike,
                R.string.mobile_comments_entry, R.string.mobile_live_chat_entry,
                R.string.dialog_download, R.string.mobile_watch_share, R.string.mobile_ask};
        // Ask is the last entry in each array, so cutting the count to 6 drops only it.
        if (!WatchLook.askEnabled(getContext())) {
            icons = 6;
        }
        if (Glass.buttonBubble(getContext(), "mobile_player_actions")) {
            mFill.setColor(0x47000000);
            // The shared surface spans 46 units plus 40 per extra icon; for 7 icons it runs from
            // 48 to 334, leaving 23 units around the first and last icon centers at 71 and 311.
            mRect.set(48 * mDp, (h - 47) * mDp, (48 + 46 + (icons - 1) * 40) * mDp, (h - 9) * mDp);
            canvas.drawRoundRect(mRect, 19 * mDp, 19 * mDp, mFill);
            mLine.setColor(sGlassMode ? mAccent : 0x40FFFFFF);
            mLine.setStrokeWidth((sGlassMode ? 2.5f : 1) * mDp);
            canvas.drawRoundRect(mRect, 19 * mDp, 19 * mDp, mLine);
            // mRect is in px, so it is divided back into frame units to place the check near the
            // surface's top-right corner.
            if (sGlassMode) check(canvas, mRect.right / mDp - 4, mRect.top / mDp + 2);
        } else if (sGlassMode) {
            // Bubble off: a dashed outline marks where the shared surface would be.
            mRect.set(48 * mDp, (h - 47) * mDp, (48 + 46 + (icons - 1) * 40) * mDp, (h - 9) * mDp);
            mLine.setColor(0x80FFFFFF);
            mLine.setStrokeWidth(1.5f * mDp);
            mLine.setPathEffect(new DashPathEffect(new float[] {3 * mDp, 3 * mDp}, 0));
            canvas.drawRoundRect(mRect, 19 * mDp, 19 * mDp, mLine);
            mLine.setPathEffect(null);
        }
        // Every action uses the glass key "mobile_player_actions", so in glass mode tapping any of
        // them toggles the one shared surface.
        for (int i = 0; i < icons; i++) {
            button(canvas, names[i], 71 + i * 40, h - 28, 18, 19,
                    "mobile_player_actions", descriptions[i], keys[i]);
        }
        // "More videos" sits at the far right, with a leading chevron.
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setTypeface(Typeface.DEFAULT_BOLD);
        mText.setTextSize(15 * mDp);
        mText.setColor(0xFFFFFFFF);
        String more = getContext().getString(R.string.mobile_player_more_videos);
        canvas.drawText(more, (w - 66) * mDp, (h - 23) * mDp, mText);
        // The chevron goes 16 units left of where the right-aligned text starts, using the width
        // measured at the 15dp bold size just set.
        chevron(canvas, (w - 66) - mText.measureText(
                getContext().getString(R.string.mobile_player_more_videos)) / mDp - 16,
                h - 28, true, 0xFFFFFFFF);
    }

    private void topBar(Canvas canvas, float w, float y, boolean full) {
        // Back first, then audio-only; the full view adds a title bar.
        fixed(canvas, R.drawable.ic_player_minimize, full ? 68 : 24, y, 24, 20, "mobile_player_back");
        button(canvas, R.drawable.ic_player_headphones, full ? 118 : 68, y, 24, 20,
                "mobile_player_audio", R.string.mobile_player_audio_only, "mobile_player_audio");
        // Only the full view draws a title placeholder bar next to the audio button.
        if (full) bar(canvas, 149, y - 4, 120, 9, 0xE6FFFFFF);
        // The right cluster steps leftward from the settings icon; on the 411-unit video frame
        // right is 390 and step 42, so subtitles, cast and the last button land at 348, 306 and
        // 264.
        float right = w - (full ? 64 : 21), step = full ? 51 : 42;
        fixed(canvas, R.drawable.ic_mobile_settings, right, y, 24, 20, "mobile_player_more");
        button(canvas, R.drawable.ic_player_cc_off, right - step, y, 24, 20,
                "mobile_player_subtitles", R.string.mobile_player_subtitles, "mobile_player_subtitles");
        button(canvas, R.drawable.ic_mobile_cast, right - step * 2, y, 24, 20,
                "mobile_player_cast", R.string.mobile_cast_button, "mobile_player_cast");
        button(canvas, R.drawable.ic_meetune_mark, right - step * 3, y, 24, 20,
                "mobile_player_meetune", R.string.mobile_player_open_meetune, "mobile_player_meetune");
    }

    private void center(Canvas canvas, float w, float y) {
        fixed(canvas, R.drawable.ic_player_pause, w / 2, y, 36, 32, "mobile_player_play_pause");
        // Previous and next both carry the two keys, so toggling either shows or hides the pair
        // together.
        button(canvas, R.drawable.ic_player_previous, w / 2 - 76, y, 24, 20,
                "mobile_player_previous", R.string.mobile_settings_player_prev_next,
                "mobile_player_previous", "mobile_player_next");
        button(canvas, R.drawable.ic_player_next, w / 2 + 76, y, 24, 20,
                "mobile_player_next", R.string.mobile_settings_player_prev_next,
                "mobile_player_previous", "mobile_player_next");
    }

    private void timePill(Canvas canvas, float x, float y) {
        // Decorative: with null keys the pill always draws as shown; rightEdge true makes pill()
        // return its right edge, and the bar begins 8 units after it.
        float width = pill(canvas, "0:42 / 3:15", x, y, 0, null, true) + 8;
        bar(canvas, width, y - 4, 70, 8, 0xCCFFFFFF);
    }

    private void seekBar(Canvas canvas, float x0, float x1, float y) {
        mFill.setColor(0x4DFFFFFF);
        canvas.drawRect(x0 * mDp, (y - 1.5f) * mDp, x1 * mDp, (y + 1.5f) * mDp, mFill);
        mFill.setColor(mAccent);
        // Progress is fixed at 35% of the track, drawn in the accent color over the translucent
        // track.
        canvas.drawRect(x0 * mDp, (y - 1.5f) * mDp,
                (x0 + (x1 - x0) * 0.35f) * mDp, (y + 1.5f) * mDp, mFill);
    }

    // ------------------------------------------------------------------ shorts

    private void drawShort(Canvas canvas, float w, float h) {
        // Coordinates here are in units of the 411×910 shorts frame.
        fixed(canvas, R.drawable.ic_mobile_back_arrow, 24, 28, 24, 20, "mobile_shorts_back");
        // Top cluster packs to the right edge.
        List<String> top = order("shorts_top_order", WatchLook.SHORTS_TOP);
        List<float[]> topSlots = new ArrayList<>();
        for (int i = 0; i < top.size(); i++) {
            // Top buttons are packed to the right, 48 units apart, with the last one 28 units from
            // the edge; three keys on the 411 frame sit at x = 287, 335 and 383.
            topSlots.add(new float[] {w - 4 - 24 - (top.size() - 1 - i) * 48, 28});
        }
        drawRow(canvas, top, topSlots, "shorts_top_order", false);
        // Side column stacks up from the bottom; labeled buttons get extra room for their text.
        List<String> side = order("shorts_side_order", WatchLook.SHORTS_SIDE);
        List<float[]> slots = new ArrayList<>();
        float cursor = h - 28;
        float[] ys = new float[side.size()];
        // Walks from the last key upward: each button takes 56 units and labeled ones 18 more for
        // their text. Starting at 882, a trailing "more" gets y = 861 and a labeled button above
        // it 787.
        for (int i = side.size() - 1; i >= 0; i--) {
            if (!"mobile_shorts_more".equals(side.get(i))) cursor -= 18;
            ys[i] = cursor - 21;
            cursor -= 56;
        }
        for (int i = 0; i < side.size(); i++) slots.add(new float[] {w - 38, ys[i]});
        drawRow(canvas, side, slots, "shorts_side_order", true);
        // The remaining shapes at the bottom left are decoration; they add no targets.
        mFill.setColor(0x99FFFFFF);
        canvas.drawCircle(34 * mDp, (h - 95) * mDp, 18 * mDp, mFill);
        bar(canvas, 60, h - 99, 90, 9, 0xE6FFFFFF);
        mRect.set(160 * mDp, (h - 111) * mDp, 252 * mDp, (h - 79) * mDp);
        mFill.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(mRect, 16 * mDp, 16 * mDp, mFill);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTypeface(Typeface.DEFAULT_BOLD);
        mText.setTextSize(13 * mDp);
        mText.setColor(0xFF000000);
        canvas.drawText(getContext().getString(R.string.mobile_watch_subscribe),
                mRect.centerX(), mRect.centerY() + 4.5f * mDp, mText);
        bar(canvas, 16, h - 62, 220, 9, 0xE6FFFFFF);
        bar(canvas, 16, h - 40, 120, 8, 0x99FFFFFF);
        seekBar(canvas, 0, w, h - 1.5f);
    }

    private void drawRow(Canvas canvas, List<String> keys, List<float[]> slots, String orderKey,
                         boolean labeled) {
        // keys and slots are parallel lists, so slots must hold at least one entry per key.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            float[] slot = slots.get(i);
            if (key.equals(mDragKey)) {
                // Keep a hit target in the dragged key's slot so reordering can find it.
                hit(slot[0], slot[1], 24).orderKey = orderKey;
                continue;
            }
            int icon = shortsIcon(key);
            Hit hit = button(canvas, icon, slot[0], slot[1], labeled ? 22 : 24, labeled ? 21 : 20,
                    key, shortsLabel(key), key);
            hit.orderKey = orderKey;
            if (labeled && !"mobile_shorts_more".equals(key)) {
                // Side buttons get a text label below them.
                mText.setTextAlign(Paint.Align.CENTER);
                mText.setTypeface(Typeface.DEFAULT_BOLD);
                mText.setTextSize(12 * mDp);
                // The label is dimmed the same way as a hidden button.
                mText.setColor(WatchLook.isShown(getContext(), key) ? 0xFFFFFFFF : 0x59FFFFFF);
                canvas.drawText(getContext().getString(shortsLabel(key)),
                        slot[0] * mDp, (slot[1] + 21 + 15) * mDp, mText);
            }
        }
        if (mDragKey != null && keys.contains(mDragKey)) {
            // Undoes the offset, scale and density to turn the finger's px into frame units; the
            // ghost is then locked to the column's x for the side list or the row's y for the top
            // list.
            float cx = (mDragX - mOx) / mScale / mDp, cy = (mDragY - mOy) / mScale / mDp;
            float[] first = slots.get(0);
            if (labeled) cx = first[0];
            else cy = first[1];
            mFill.setColor(0x66FFFFFF);
            canvas.drawCircle(cx * mDp, cy * mDp, 28 * mDp, mFill);
            icon(canvas, shortsIcon(mDragKey), cx, cy, 28, WatchLook.isShown(getContext(), mDragKey) ? 255 : 90);
        }
    }

    /** The live in-progress drag order if there is one, else the saved order. */
    private List<String> order(String key, String[] defaults) {
        // The live list applies only to the list being dragged; the other lists still read their
        // saved order.
        if (mDragOrder != null && key.equals(mDragOrderKey)) return mDragOrder;
        return WatchLook.order(getContext(), key, defaults);
    }

    /**
     * Any key not listed falls back to the download icon, and shortsLabel to the download label.
     */
    private static int shortsIcon(String key) {
        switch (key) {
            case "mobile_shorts_like": return R.drawable.ic_meetune_heart;
            case "mobile_shorts_dislike": return R.drawable.ic_meetune_heart_broken;
            case "mobile_shorts_comments": return R.drawable.ic_shorts_comment;
            case "mobile_shorts_share": return R.drawable.ic_watch_share;
            case "mobile_shorts_save": return R.drawable.ic_shorts_save;
            case "mobile_shorts_search": return R.drawable.ic_mobile_search;
            case "mobile_shorts_more": return R.drawable.ic_mobile_more_vert;
            case "mobile_shorts_mute": return R.drawable.ic_player_volume_up;
            default: return R.drawable.ic_watch_download;
        }
    }

    private static int shortsLabel(String key) {
        switch (key) {
            case "mobile_shorts_like": return R.string.mobile_watch_like;
            case "mobile_shorts_dislike": return R.string.mobile_watch_dislike;
            case "mobile_shorts_comments": return R.string.mobile_comments_title;
            case "mobile_shorts_share": return R.string.mobile_watch_share;
            case "mobile_shorts_save": return R.string.mobile_watch_save;
            case "mobile_shorts_search": return R.string.mobile_search_button;
            case "mobile_shorts_more": return R.string.mobile_menu_more;
            case "mobile_shorts_mute": return R.string.mobile_shorts_mute;
            default: return R.string.dialog_download;
        }
    }

    // ------------------------------------------------------------------ glass

    private Hit hit(float x, float y, float radius) {
        // Converts frame units to view px; the radius is at least 20dp so small targets stay
        // tappable. Example: radius 20 at mScale 0.6 gives 12dp, which is raised to 20dp.
        float cx = mOx + x * mDp * mScale, cy = mOy + y * mDp * mScale;
        float r = Math.max(radius * mDp * mScale, 20 * mDp);
        Hit hit = new Hit();
        hit.rect.set(cx - r, cy - r, cx + r, cy + r);
        mHits.add(hit);
        return hit;
    }

    /** A control that cannot be hidden. */
    private void fixed(Canvas canvas, int icon, float x, float y, float size,
                       float radius, String glassKey) {
        // A null glassKey means no disc is drawn at all.
        if (glassKey != null) {
            disc(canvas, x, y, radius, true, Glass.buttonBubble(getContext(), glassKey));
        }
        icon(canvas, icon, x, y, size, 255);
        // The target uses the larger of icon size and disc radius; with no keys, a tap in show
        // mode only shows the cannot-hide message.
        hit(x, y, Math.max(size, radius)).glassKey = glassKey;
    }

    /** A toggleable control: a disc when shown, a dotted ring when hidden. */
    private Hit button(Canvas canvas, int icon, float x, float y, float size, float radius,
                       String glassKey, int nameRes, String... keys) {
        Context context = getContext();
        // The first key decides the shown state of the whole group; perform() writes all keys
        // together, so they stay equal.
        boolean shown = WatchLook.isShown(context, keys[0]);
        // Shown action buttons sit on the shared actions surface, so they get no disc of their own.
        if (!shown || !"mobile_player_actions".equals(glassKey)) {
            disc(canvas, x, y, radius, shown,
                    glassKey != null && Glass.buttonBubble(getContext(), glassKey));
        }
        icon(canvas, icon, x, y, size, shown ? 255 : 90);
        if (!shown) {
            // Strike through hidden buttons.
            mLine.setColor(0xCCFFFFFF);
            mLine.setStrokeWidth(2 * mDp);
            float arm = size * mDp * 0.55f;
            canvas.drawLine(x * mDp - arm, y * mDp + arm, x * mDp + arm, y * mDp - arm, mLine);
        }
        // The radius is the disc radius in frame units; hit() raises it to the 20dp minimum.
        Hit hit = hit(x, y, radius);
        hit.keys = keys;
        hit.glassKey = glassKey;
        hit.label = getContext().getString(nameRes);
        return hit;
    }

    private void disc(Canvas canvas, float x, float y, float radius, boolean shown, boolean glass) {
        // A hidden control always gets a dashed ring, whatever its bubble setting.
        if (!shown) {
            mLine.setColor(0x99FFFFFF);
            mLine.setStrokeWidth(1.5f * mDp);
            mLine.setPathEffect(new DashPathEffect(new float[] {4 * mDp, 4 * mDp}, 0));
            canvas.drawCircle(x * mDp, y * mDp, radius * mDp, mLine);
            mLine.setPathEffect(null);
            return;
        }
        // Shown with a bubble: a translucent dark disc; in glass mode its outline turns to the
        // accent, grows thicker and gets a check to mark it as selected.
        if (glass) {
            mFill.setColor(0x47000000);
            canvas.drawCircle(x * mDp, y * mDp, radius * mDp, mFill);
            mLine.setColor(sGlassMode ? mAccent : 0x40FFFFFF);
            mLine.setStrokeWidth((sGlassMode ? 2.5f : 1) * mDp);
            canvas.drawCircle(x * mDp, y * mDp, radius * mDp, mLine);
            // Selected mark at the disc's top-right.
            if (sGlassMode) check(canvas, x + radius * 0.72f, y - radius * 0.72f);
        } else if (sGlassMode) {
            // Bubble off: a faint dashed ring.
            mLine.setColor(0x80FFFFFF);
            mLine.setStrokeWidth(1.5f * mDp);
            mLine.setPathEffect(new DashPathEffect(new float[] {3 * mDp, 3 * mDp}, 0));
            canvas.drawCircle(x * mDp, y * mDp, radius * mDp, mLine);
            mLine.setPathEffect(null);
        }
    }

    /** The selected indicator: an accent disc with a black tick. */
    private void check(Canvas canvas, float cx, float cy) {
        // Drawn in frame units: a 7-unit accent disc with a two-stroke black tick.
        mFill.setColor(mAccent);
        canvas.drawCircle(cx * mDp, cy * mDp, 7 * mDp, mFill);
        mLine.setColor(0xFF000000);
        mLine.setStrokeWidth(1.8f * mDp);
        canvas.drawLine((cx - 3.2f) * mDp, cy * mDp, (cx - 0.8f) * mDp, (cy + 2.4f) * mDp, mLine);
        canvas.drawLine((cx - 0.8f) * mDp, (cy + 2.4f) * mDp, (cx + 3.4f) * mDp, (cy - 2.6f) * mDp, mLine);
    }

    private void icon(Canvas canvas, int resId, float x, float y, float size, int alpha) {
        // Drawables are cached per resource and tinted white once; alpha is applied on every draw
        // because the same instance is reused.
        Drawable drawable = mDrawables.get(resId);
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), resId).mutate();
            drawable.setTint(0xFFFFFFFF);
            mDrawables.put(resId, drawable);
        }
        // Bounds are a square of size frame units centered on the point, rounded to whole px.
        int half = Math.round(size * mDp / 2);
        int cx = Math.round(x * mDp), cy = Math.round(y * mDp);
        drawable.setBounds(cx - half, cy - half, cx + half, cy + half);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
    }

    private void bar(Canvas canvas, float x, float y, float width, float height, int color) {
        mFill.setColor(color);
        mRect.set(x * mDp, y * mDp, (x + width) * mDp, (y + height) * mDp);
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(mRect, height / 2 * mDp, height / 2 * mDp, mFill);
    }

    private void chevron(Canvas canvas, float x, float y, boolean up, int ink) {
        mLine.setColor(ink);
        mLine.setStrokeWidth(2 * mDp);
        float a = 5 * mDp;
        // The tip is offset by half the arm length so the chevron stays centered on y; with up set
        // the tip lies above.
        float top = y * mDp + (up ? a / 2 : -a / 2);
        float base = up ? top - a : top + a;
        canvas.drawLine(x * mDp - a, top, x * mDp, base, mLine);
        canvas.drawLine(x * mDp, base, x * mDp + a, top, mLine);
    }

    /** A pill glyph. With keys it is a toggleable control, without it is decorative. */
    private float pill(Canvas canvas, String text, float x, float y, int nameRes, String... keys) {
        // Varargs form: lays the pill out leftward from x and returns its left edge.
        return pill(canvas, text, x, y, nameRes, keys, false);
    }

    /**
     * Returns the pill's left edge when it is laid out leftwards from x, or its right edge when
     * it is laid out rightwards.
     */
    private float pill(Canvas canvas, String text, float x, float y, int nameRes, String[] keys,
                       boolean rightEdge) {
        // Without keys the pill always draws as shown.
        boolean shown = keys == null || WatchLook.isShown(getContext(), keys[0]);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTypeface(Typeface.DEFAULT_BOLD);
        mText.setTextSize(13 * mDp);
        // Width in frame units: the text width converted back from px plus 12 units of padding on
        // each side.
        float width = mText.measureText(text) / mDp + 24;
        if (!rightEdge) x -= width;
        mRect.set(x * mDp, (y - 13) * mDp, (x + width) * mDp, (y + 13) * mDp);
        if (shown) {
            mFill.setColor(0xB3000000);
            canvas.drawRoundRect(mRect, 13 * mDp, 13 * mDp, mFill);
        } else {
            mLine.setColor(0x99FFFFFF);
            mLine.setStrokeWidth(1.5f * mDp);
            mLine.setPathEffect(new DashPathEffect(new float[] {4 * mDp, 4 * mDp}, 0));
            canvas.drawRoundRect(mRect, 13 * mDp, 13 * mDp, mLine);
            mLine.setPathEffect(null);
        }
        mText.setColor(shown ? 0xFFFFFFFF : 0x59FFFFFF);
        canvas.drawText(text, (x + width / 2) * mDp, (y + 4.5f) * mDp, mText);
        if (keys != null) {
            // The target covers at least the pill's 13-unit half height, or half its width when
            // that is wider.
            Hit hit = hit(x + width / 2, y, Math.max(width / 2, 13));
            hit.keys = keys;
            hit.label = getContext().getString(nameRes);
        } else {
            // Decorative pills still get a target, with an empty label: accessibility skips it,
            // and a tap on it shows a message from perform().
            hit(x + width / 2, y, 13);
        }
        return rightEdge ? x + width : x;
    }

    // ------------------------------------------------------------------ touch

    private Hit hitAt(float x, float y) {
        // Among the targets that contain the point, the one with the nearest center wins, so
        // overlapping enlarged targets resolve to the closer control; null when none contains it.
        Hit best = null;
        float bestDist = Float.MAX_VALUE;
        for (Hit hit : mHits) {
            if (!hit.rect.contains(x, y)) continue;
            float d = (float) Math.hypot(hit.rect.centerX() - x, hit.rect.centerY() - y);
            if (d < bestDist) {
                bestDist = d;
                best = hit;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when nothing was hit leaves the rest of the gesture to the
                // parent.
                mDown = hitAt(event.getX(), event.getY());
                mDownX = event.getX();
                mDownY = event.getY();
                mMoved = false;
                // A long press starts a drag only on orderable targets, and never in glass mode.
                if (mDown != null && mDown.orderKey != null && !sGlassMode) {
                    postDelayed(mHold, ViewConfiguration.getLongPressTimeout());
                }
                return mDown != null;
            case MotionEvent.ACTION_MOVE:
                if (mDragKey != null) {
                    mDragX = event.getX();
                    mDragY = event.getY();
                    reorder();
                    invalidate();
                } else if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mSlop) {
                    mMoved = true;
                    removeCallbacks(mHold);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(mHold);
                if (mDragKey != null) {
                    // A copy of the live order is saved before endDrag() clears it.
                    WatchLook.setOrder(getContext(), mDragOrderKey, new ArrayList<>(mDragOrder));
                    endDrag();
                } else if (mDown != null && !mMoved) {
                    perform(mDown);
                }
                mDown = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mHold);
                // Cancel discards the live order; nothing is saved.
                endDrag();
                mDown = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDrag() {
        // Drag placeholders from drawRow have an orderKey but no keys, so they never start a drag.
        if (mDown == null || mDown.keys == null || mDown.orderKey == null) return;
        // Keeps a scrolling parent from taking over the gesture while the finger drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        mDragKey = mDown.keys[0];
        mDragOrderKey = mDown.orderKey;
        // The default list is chosen from the order key: the top list, the watch row, or otherwise
        // the side list.
        String[] defaults = "shorts_top_order".equals(mDragOrderKey) ? WatchLook.SHORTS_TOP
                : ("watch_button_order".equals(mDragOrderKey) ? WatchLook.WATCH_BUTTONS : WatchLook.SHORTS_SIDE);
        mDragOrder = new ArrayList<>(WatchLook.order(getContext(), mDragOrderKey, defaults));
        // The ghost starts at the target's center until the first move.
        mDragX = mDown.rect.centerX();
        mDragY = mDown.rect.centerY();
        invalidate();
    }

    private void reorder() {
        int nearest = -1;
        float best = Float.MAX_VALUE;
        int index = 0;
        for (Hit hit : mHits) {
            // index counts only targets of the dragged list in draw order, which equals their
            // position in the order list.
            if (!mDragOrderKey.equals(hit.orderKey)) continue;
            // The watch row is horizontal, so only x distance counts there; the shorts lists use
            // straight-line distance.
            float distance = "watch_button_order".equals(mDragOrderKey)
                    ? Math.abs(hit.rect.centerX() - mDragX)
                    : (float) Math.hypot(hit.rect.centerX() - mDragX, hit.rect.centerY() - mDragY);
            if (distance < best) {
                best = distance;
                nearest = index;
            }
            index++;
        }
        // Example: with [a, b, c] and a dragged nearest to index 2, a is removed and reinserted to
        // give [b, c, a]; the tick fires only when the position changes.
        if (nearest < 0 || mDragOrder.indexOf(mDragKey) == nearest) return;
        mDragOrder.remove(mDragKey);
        mDragOrder.add(nearest, mDragKey);
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void endDrag() {
        // Clearing all drag state makes order() fall back to saved values and drawRow draw every
        // button in place again.
        mDragKey = null;
        mDragOrderKey = null;
        mDragOrder = null;
        invalidate();
    }

    private void perform(Hit hit) {
        Context context = getContext();
        if (hit.glass) {
            // The bulk pill flips bubbles for the shorts surface or the player surface, whichever
            // tab is shown, to the opposite of what onDraw last read.
            Glass.setAllBubbles(context, sTab == TAB_SHORTS, !mDiscs);
        } else if (sGlassMode) {
            // Without a glass key there is no bubble to toggle, so say so.
            if (hit.glassKey == null) {
                Toast.makeText(context, R.string.mobile_settings_buttons_no_glass, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            Glass.setButtonBubble(context, hit.glassKey, !Glass.buttonBubble(context, hit.glassKey));
        } else {
            if (hit.keys == null) {
                // Controls without keys cannot be hidden.
                Toast.makeText(context, R.string.mobile_settings_buttons_always, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The new state is the inverse of the first key's, and every key in the group is set
            // to it, e.g. previous and next together.
            boolean show = !WatchLook.isShown(context, hit.keys[0]);
            for (String key : hit.keys) WatchLook.setShown(context, key, show);
        }
        // Feedback runs only after a change; the message paths above return before it.
        performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // Hover events go to the accessibility helper first so touch exploration reaches the
        // virtual targets.
        return mAccess.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    /** Virtual disk controls, so TalkBack reaches the player buttons too. */
    private final class Access extends ExploreByTouchHelper {
        /**
         * Binds the helper to the enclosing preview, whose mHits list supplies every virtual view.
         */
        Access() {
            super(ButtonsPreview.this);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {
            // Virtual ids are indexes into mHits; targets with an empty label are not exposed.
            Hit hit = hitAt(x, y);
            return hit == null || hit.label.isEmpty() ? INVALID_ID : mHits.indexOf(hit);
        }

        @Override
        protected void getVisibleVirtualViews(List<Integer> out) {
            for (int i = 0; i < mHits.size(); i++) {
                if (!mHits.get(i).label.isEmpty()) out.add(i);
            }
        }

        @Override
        protected void onPopulateNodeForVirtualView(int id, AccessibilityNodeInfoCompat node) {
            // The id may come from an older frame's list; a stale id still gets a description and
            // bounds, both empty, so the node is filled in.
            if (id >= mHits.size()) {
                node.setContentDescription("");
                node.setBoundsInParent(new Rect());
                return;
            }
            Hit hit = mHits.get(id);
            node.setContentDescription(hit.label);
            Rect bounds = new Rect();
            // Bounds are rounded outward to whole px so the node covers the whole target.
            hit.rect.roundOut(bounds);
            node.setBoundsInParent(bounds);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            // Expose the current state as checked/unchecked.
            if (sGlassMode && hit.glassKey != null) {
                node.setCheckable(true);
                node.setChecked(Glass.buttonBubble(getContext(), hit.glassKey));
            } else if (!sGlassMode && hit.keys != null) {
                node.setCheckable(true);
                node.setChecked(WatchLook.isShown(getContext(), hit.keys[0]));
            }
        }

        @Override
        protected boolean onPerformActionForVirtualView(
                int id, int action, Bundle args) {
            // Only click is handled, and it takes the same path as a tap.
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK || id >= mHits.size()) {
                return false;
            }
            perform(mHits.get(id));
            return true;
        }
    }

    /**
     * One touch target: keys are the visibility keys toggled together, orderKey the list a
     * reorderable target belongs to, glass marks the bulk pill, glassKey the bubble toggled in
     * glass mode, label the announced name (empty keeps it hidden from accessibility), rect its
     * bounds in view px.
     */
    private static final class Hit {
        String[] keys;
        String orderKey;
        boolean glass;
        String glassKey;
        String label = "";
        final RectF rect = new RectF();
    }
}
