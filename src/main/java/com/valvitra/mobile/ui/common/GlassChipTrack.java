/*
 * Draws a scrollable row of text chips with one highlighted chip, and lets a finger drag the
 * highlight between chips. The pill's left and right edges are two springs in row coordinates;
 * every spring update reshapes the track, recolours the labels and redraws the row, and the row
 * paints the pill before its labels and the lifted lens after them. Touch runs in three layers.
 * dispatchTouchEvent adds press and lean, onInterceptTouchEvent decides whether a press on the
 * pill becomes a drag, and onTouchEvent then drives followFinger and drop. mSelected is the single
 * source of the chosen chip, and only pick and drop report a change to the listener.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling row of chips with a glass pill that glides to the chosen chip and can be
 * dragged by the finger. Labels change colour as the pill passes over them. The caller reacts to
 * {@link Picked}; there is no implicit page behaviour.
 */
public class GlassChipTrack extends HorizontalScrollView {
    /**
     * Receives the chip index only when a tap or a completed drag changes the selection;
     * setSelected alone never calls it.
     */
    public interface Picked {
        void onPicked(int position);
    }

    /**
     * ARGB colour of the flat pill; only its alpha channel is used, scaled by pillAlpha() when
     * drawing.
     */
    private static final int PILL = 0xF2FFFFFF;
    /**
     * Chip height in dp, converted with mDp; the tabs underline is also placed from it.
     */
    private static final float CHIP_H = 36f;
    private static final float CHIP_PAD = 14f;
    /**
     * Padding in dp around the row, which also insets the pill's top and bottom.
     */
    private static final float PAD = 4f;

    /** Spring settings for the leading and trailing edges of the pill. */
    private static final float[] LEAD = {0.11f, 0.55f};
    /**
     * Which edge gets LEAD and which gets TRAIL depends on the direction of travel; see glide.
     */
    private static final float[] TRAIL = {0.22f, 0.68f};
    /** Spring settings for the track returning from a press or pull. */
    private static final float[] BOUNCE = {0.42f, 0.42f};

    /**
     * Pixels per dp, multiplied into every dp constant below.
     */
    private final float mDp;
    private final LinearLayout mRow;
    private final List<CharSequence> mLabels = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * mLeft and mRight are the pill's edges in the row's coordinates, the same space as a chip's
     * getLeft() and getRight().
     */
    private final FloatValueHolder mLeft = new FloatValueHolder(0f);
    private final FloatValueHolder mRight = new FloatValueHolder(0f);
    /**
     * Lens lift, aimed at 1 on a press on the pill and back to 0 on release; it fades the flat
     * pill and grows the lens.
     */
    private final FloatValueHolder mLift = new FloatValueHolder(0f);
    /**
     * The glass' own springy reactions — swell, lean and press. Each is an independent spring so one
     * gesture can layer several of them.
     */
    private final FloatValueHolder mStretch = new FloatValueHolder(0f);
    private final FloatValueHolder mLean = new FloatValueHolder(0f);
    private final FloatValueHolder mPress = new FloatValueHolder(0f);
    private final SpringAnimation mLeftSpring;
    private final SpringAnimation mRightSpring;
    private final SpringAnimation mLiftSpring;
    private final SpringAnimation mJellySpring;
    private final SpringAnimation mLeanSpring;
    private final SpringAnimation mPressSpring;
    private final boolean mLightTheme;
    /** YouTube mode underlines the active tab instead of painting the pill behind the word. */
    private final boolean mTabs;
    /** The underline colour — the theme's accent. */
    private final int mUnderline;
    /** Low-end devices and YouTube mode skip the lens, squash and tilt. */
    private final boolean mSimple;

    /**
     * Index of the chosen chip, or -1 for none; with -1 no pill or underline is drawn unless a
     * drag is running.
     */
    private int mSelected = -1;
    /**
     * Chip under the finger during a drag; a release commits it as the selection.
     */
    private int mHover = -1;
    /**
     * True from a press that lands on the pill until the press ends or becomes a drag.
     */
    private boolean mArmed;
    private boolean mDragging;
    /**
     * False until the pill has been put on a chip once, so the first placement snaps rather than
     * gliding in from 0.
     */
    private boolean mPlaced;
    /**
     * Guards setGlassSource so the background is applied only once.
     */
    private boolean mGlassed;
    private float mDownX;
    private float mLastX;
    /**
     * Sum of the finger's horizontal movement while the row cannot scroll that way; it drives the
     * lean.
     */
    private float mPull;
    private final int mSlop;
    private Picked mPicked;

    public GlassChipTrack(Context context) {
        this(context, null);
    }

    public GlassChipTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fields read in the spring listeners and touch code are set here before any spring is
        // created.
        mDp = getResources().getDisplayMetrics().density;
        mLightTheme = ThemeMode.isLight(context);
        mTabs = YouTubeMode.isOn(context);
        mSimple = NavLens.lowEnd(context) || mTabs;
        TypedValue accent = new TypedValue();
        // Falls back to a fixed colour when the theme does not define the accent attribute.
        mUnderline = context.getTheme().resolveAttribute(R.attr.meetubeAccent, accent, true)
                ? accent.data : 0xFFFF0033;
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        setHorizontalScrollBarEnabled(false);
        // In YouTube mode chips size by content instead of filling the row.
        setFillViewport(!mTabs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Chips fade out at the far ends instead of hitting a hard wall.
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(Math.round(28f * mDp));
        setElevation(mTabs ? 0f : 4f * mDp);
        // Rounded outline for the shadow and the clipping.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
            }
        });
        // The outline is set in both modes, but it only clips in pill mode; in tabs mode the
        // elevation is also 0.
        setClipToOutline(!mTabs);

        mRow = new Row(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mRow.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(PAD * mDp);
        mRow.setPadding(pad, pad, pad, pad);
        // The row wraps its chips horizontally so it can grow wider than the track and be
        // scrolled.
        addView(mRow, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only the left-edge spring is built with lead set, so only its speed drives the jelly and
        // lean reactions.
        mLeftSpring = newSpring(mLeft, true);
        mRightSpring = newSpring(mRight, false);
        mLiftSpring = newSpring(mLift, false);
        mJellySpring = newSpring(mStretch, false);
        mLeanSpring = newSpring(mLean, false);
        mPressSpring = newSpring(mPress, false);
    }

    /**
     * Applies the glass background once; does nothing in YouTube mode.
     */
    public void setGlassSource(GlassSource source) {
        // In tabs mode the flag stays false, but the early return keeps the background from being
        // applied.
        if (mGlassed || mTabs) return;
        mGlassed = true;
        GlassDrawable.applyPage(this, source, 0);
    }

    public void setOnPicked(Picked picked) {
        mPicked = picked;
    }

    public void setChips(List<? extends CharSequence> labels) {
        // A list with the same labels in the same order leaves the chips, the pill and its
        // placement untouched.
        if (labels.equals(mLabels)) return;
        mLabels.clear();
        mLabels.addAll(labels);
        mRow.removeAllViews();
        mPlaced = false;
        for (int i = 0; i < mLabels.size(); i++) {
            TextView chip = new TextView(getContext());
            chip.setText(mLabels.get(i));
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            chip.setTypeface(AppFont.medium(chip.getContext()));
            chip.setGravity(Gravity.CENTER);
            // A chip never wraps its text.
            chip.setSingleLine();
            int pad = Math.round(CHIP_PAD * mDp);
            chip.setPadding(pad, 0, pad, 0);
            final int position = i;
            // Each listener captures its own index, so a tap always reports the chip's position at
            // build time.
            chip.setOnClickListener(v -> pick(position));
            if (mTabs) {
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            }
            // YouTube mode never stretches a chip (see fillViewport above).
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(CHIP_H * mDp), mTabs ? 0f : 1f);
            // The weight of 1 spreads spare track width across chips when fillViewport is on; tabs
            // mode passes 0.
            mRow.addView(chip, params);
        }
        // Newly built chips have width 0, so recolor colours them by index alone until layout
        // gives them widths.
        recolor();
    }

    public void setSelected(int position) {
        // Repeating the current index does nothing, which also avoids restarting a glide already
        // in flight.
        if (position == mSelected) return;
        mSelected = position;
        glideToSelected(true);
        recolor();
    }

    private void pick(int position) {
        // Tapping the chosen chip neither moves the pill nor calls the listener.
        if (position == mSelected) return;
        setSelected(position);
        if (mPicked != null) {
            mPicked.onPicked(position);
        }
    }

    /**
     * Glides the pill to the selected chip and scrolls the chip into view.
     */
    private void glideToSelected(boolean smooth) {
        // A chip with width 0 has not been laid out yet; Row.onLayout calls back here once it has.
        View chip = mSelected >= 0 ? mRow.getChildAt(mSelected) : null;
        if (chip == null || chip.getWidth() == 0) return;

        // The first placement always snaps, even when smooth is asked for, and marks the pill as
        // placed.
        moveTo(chip.getLeft(), chip.getRight(), smooth && mPlaced);
        mPlaced = true;

        // Scrolls only if the chip is partly outside the viewport, leaving a 4dp margin on the
        // side it entered from.
        int scroll = getScrollX();
        int viewport = scroll + getWidth();
        if (chip.getLeft() < scroll) {
            smoothScrollTo(chip.getLeft() - Math.round(4 * mDp), 0);
        } else if (chip.getRight() > viewport) {
            smoothScrollTo(chip.getRight() - getWidth() + Math.round(4 * mDp), 0);
        }
    }

    /**
     * Springs both edges separately: the leading edge uses {@link #LEAD}, the trailing edge {@link #TRAIL}.
     */
    private void glide(float leftTarget, float rightTarget) {
        // Direction is judged from the left spring's target, not its current value, so retargeting
        // mid-glide compares target to target; for example, 120 to 300 is rightward, giving the
        // left edge TRAIL and the right edge LEAD.
        boolean rightward = leftTarget > mLeftSpring.getSpring().getFinalPosition();
        GlassSwitch.spring(mLeftSpring, leftTarget, rightward ? TRAIL : LEAD);
        GlassSwitch.spring(mRightSpring, rightTarget, rightward ? LEAD : TRAIL);
    }

    private void moveTo(float left, float right, boolean animated) {
        if (animated) {
            glide(left, right);
            return;
        }
        // Cancelling first stops a running glide from pulling the edges back after they are set.
        mLeftSpring.cancel();
        mRightSpring.cancel();
        mLeft.setValue(left);
        mRight.setValue(right);
        // Moving the spring targets too keeps the next glide's direction test in glide comparing
        // against where the pill now is.
        mLeftSpring.getSpring().setFinalPosition(left);
        mRightSpring.getSpring().setFinalPosition(right);
        mRow.invalidate();
    }

    /**
     * Opacity of the flat pill; it fades out as the lens lifts.
     */
    private float pillAlpha() {
        // Nothing is chosen and nothing is being dragged, so the flat pill is hidden.
        if (mSelected < 0 && !mDragging) return 0f;
        if (mSimple) return 1f;
        // Fades linearly with lift: lift 0.5 gives 1 - 0.7 = 0.3, and from about 0.71 up the pill
        // is fully gone.
        return Math.max(0f, Math.min(1f, 1f - mLift.getValue() * 1.4f));
    }

    /**
     * Labels read dark over the pill, light over the rail, and cross-fade in between as the pill
     * passes over them.
     */
    private void recolor() {
        // A drag highlights the hovered chip; otherwise the chosen one.
        int highlighted = mDragging ? mHover : mSelected;
        // In a dark theme the on-pill ink follows the pill's opacity; as the lens lifts and the
        // pill fades it goes back to white.
        int onLens = mLightTheme ? 0xFF000000 : blend(0xFFFFFFFF, 0xFF000000, pillAlpha());
        int onRail = mLightTheme ? 0xFF3A3A3C : 0xFFFFFFFF;
        for (int i = 0; i < mRow.getChildCount(); i++) {
            TextView chip = (TextView) mRow.getChildAt(i);
            if (mTabs) {
                // Tabs share one ink colour; the active (or hovered while dragging) tab is bold.
                chip.setTextColor(mLightTheme ? 0xFF000000 : 0xFFFFFFFF);
                chip.setTypeface(Typeface.create(AppFont.medium(chip.getContext()), i == highlighted
                        ? Typeface.BOLD : Typeface.NORMAL));
                continue;
            }

            if (mDragging) {
                // While dragging only the hovered chip takes the on-pill colour.
                chip.setTextColor(i == highlighted ? onLens : onRail);
                continue;
            }
            // Cover is the share of the chip's width that the pill overlaps; before layout, width
            // 0 falls back to all or nothing by index.
            float w = chip.getWidth();
            // Example: a chip at 100 to 200 and a pill at 150 to 260 overlap from 150 to 200,
            // giving 50 / 100 = 0.5, so the ink is halfway between rail and pill colour.
            float cover = w == 0 ? (i == highlighted ? 1f : 0f)
                    : Math.max(0f, Math.min(mRight.getValue(), chip.getRight())
                    - Math.max(mLeft.getValue(), chip.getLeft())) / chip.getWidth();
            chip.setTextColor(blend(onRail, onLens, Math.min(1f, cover)));
        }
    }

    /**
     * Interpolates each RGB channel linearly and drops alpha; for example, white to black at t =
     * 0.5 gives 127.5, rounded to 128 in each channel.
     */
    private static int blend(int from, int to, float t) {
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.rgb(r, g, b);
    }

    /**
     * Pressing squeezes the track; pulling past an end that can't scroll leans it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This sees every event before interception, so press and lean react even to gestures the
        // scroll view handles itself.
        if (!mSimple) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = ev.getX();
                    mPull = 0f;
                    GlassSwitch.spring(mPressSpring, 1f, GlassSwitch.PRESS);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - mLastX;
                    mLastX = ev.getX();
                    // A finger moving right would scroll the content toward its start (direction
                    // -1); pull only builds up when that way is blocked, and never during a pill
                    // drag.
                    if (!mDragging && dx != 0f && !canScrollHorizontally(dx > 0f ? -1 : 1)) {
                        mPull += dx;
                        // tanh keeps the lean target below 1 in size: a pull of 90dp gives about
                        // 0.76, and longer pulls approach 1.
                        GlassSwitch.spring(mLeanSpring, (float) Math.tanh(mPull / (mDp * 90f)), GlassSwitch.DRAG);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The pull resets so the next gesture starts with no lean.
                    mPull = 0f;
                    GlassSwitch.spring(mPressSpring, 0f, BOUNCE);
                    GlassSwitch.spring(mLeanSpring, 0f, BOUNCE);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lifts the lens the moment the finger lands on it.
     * The row's own horizontal scrolling is preserved: we only claim the gesture once we're dragging.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The touch is moved into content space by the scroll offset so it can be compared
                // with the pill edges.
                float x = ev.getX() + getScrollX();
                mDownX = ev.getX();
                // Simple mode never arms, so it has no lens lift and no pill drag; a plain tap
                // still selects through the chip's click listener.
                boolean onPill = !mSimple && mSelected >= 0
                        && x >= mLeft.getValue() && x <= mRight.getValue();
                mArmed = onPill;
                if (onPill) {
                    removeCallbacks(mDrop);
                    GlassSwitch.spring(mLiftSpring, 1f, GlassSwitch.PRESS);
                    Haptics.tick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag starts only after the finger passes the system touch slop, so a tap on
                // the pill still counts as a click.
                if (mArmed && !mDragging && Math.abs(ev.getX() - mDownX) > mSlop) {
                    mDragging = true;
                    mHover = mSelected;
                    if (getParent() != null) {
                        // Keeps a parent from taking the gesture while the pill is dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A press without a drag still lifted the lens; lower it again.
                if (mArmed && !mDragging) {
                    mArmed = false;
                    GlassSwitch.spring(mLiftSpring, 0f, GlassSwitch.SETTLE);
                }
                break;
        }
        // Once dragging, every later event is intercepted, so the chip under the finger gets a
        // cancel and onTouchEvent handles the rest.
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag the view scrolls normally.
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                drag(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drop(ev.getActionMasked() == MotionEvent.ACTION_UP);
                break;
        }
        // The whole drag is consumed, including moves that only hover.
        return true;
    }

    /**
     * Last finger x in view coordinates, read by both followFinger and the edge-scroll loop.
     */
    private float mDragX;
    private float mScrollCarry;
    private boolean mEdgeScrolling;

    private void drag(float x) {
        mDragX = x;
        followFinger();
        if (!mEdgeScrolling) {
            mEdgeScrolling = true;
            postOnAnimation(mEdgeScroll);
        }
    }

    /**
     * Near either end, the row scrolls while the lens is held, and the lens keeps following the finger.
     */
    private final Runnable mEdgeScroll = new Runnable() {
        @Override
        public void run() {
            float zone = 64f * mDp;
            // Distance into a 64dp edge zone: for example, with mDp 2 the zone is 128px, and a
            // finger at 32px is 96px deep at the start.
            float over = mDragX < zone ? -(zone - mDragX)
                    : mDragX > getWidth() - zone ? mDragX - (getWidth() - zone) : 0f;
            // Normalised to -1..1, so the 96px example gives an intent of -0.75.
            float intent = over == 0f ? 0f : Math.max(-1f, Math.min(1f, over / zone));
            // The loop ends by itself once the drag ends, the finger leaves the zones or the row
            // hits its end, and then clears its state.
            if (!mDragging || intent == 0f || !canScrollHorizontally(intent < 0 ? -1 : 1)) {
                mEdgeScrolling = false;
                mScrollCarry = 0f;
                return;
            }
            // Quadratic speed: a light push nudges, a deep push scrolls fast.
            mScrollCarry += Math.signum(intent) * intent * intent * (12f * mDp);
            // Fractions carry over between frames: -0.75 adds -0.5625 × 24 = -13.5px, so 13px
            // scroll now and -0.5 waits for the next frame.
            int step = (int) mScrollCarry;
            mScrollCarry -= step;
            if (step != 0) {
                // After scrolling, the content under a still finger has changed, so the pill is
                // re-aimed.
                scrollBy(step, 0);
                followFinger();
            }
            // Runs once per animation frame while it keeps going; drag only posts it when it is
            // not already running.
            postOnAnimation(this);
        }
    };

    /**
     * The drag owns the edges every frame — a spring aimed anywhere else would fight the finger.
     */
    private void followFinger() {
        int count = mRow.getChildCount();
        if (count == 0) return;
        // The finger in content space; chips are then scanned left to right, so the last match
        // wins.
        float x = mDragX + getScrollX();
        int nearest = 0;
        int under = 0;
        for (int i = 0; i < count; i++) {
            View chip = mRow.getChildAt(i);
            // under is the last chip whose left edge is at or before the finger, which is the one
            // the finger is over.
            if (x >= chip.getLeft()) under = i;
            // nearest is the last chip whose centre the finger has passed, which anchors the width
            // blend.
            if (x >= (chip.getLeft() + chip.getRight()) / 2f) nearest = i;
        }

        // Between two chips the lens width blends smoothly toward the next one.
        View chip = mRow.getChildAt(nearest);
        View next = mRow.getChildAt(Math.min(nearest + 1, count - 1));
        float cp = (chip.getLeft() + chip.getRight()) / 2f;
        float cn = (next.getLeft() + next.getRight()) / 2f;
        // t is the finger's share of the way from this chip's centre to the next; on the last chip
        // the two match and t is 0.
        float t = cn > cp ? Math.max(0f, Math.min(1f, (x - cp) / (cn - cp))) : 0f;
        // Smoothstep eases the blend at both centres: t 0.25 becomes 0.15625 and t 0.5 stays 0.5.
        t = t * t * (3f - 2f * t);
        float width = chip.getWidth() + (next.getWidth() - chip.getWidth()) * t;
        // The pill is centred on the finger but clamped so it stays between the first chip's left
        // and the last chip's right.
        float left = Math.max(mRow.getChildAt(0).getLeft(),
                Math.min(mRow.getChildAt(count - 1).getRight() - width, x - width / 2f));

        // While dragging, the lead listener skips the jelly and lean reactions, so only the edges
        // follow.
        GlassSwitch.spring(mLeftSpring, left, GlassSwitch.DRAG);
        GlassSwitch.spring(mRightSpring, left + width, GlassSwitch.DRAG);

        // Haptics and recolouring happen only when the finger enters a different chip.
        if (under != mHover) {
            mHover = under;
            Haptics.tick(this);
            recolor();
        }
    }

    private final Runnable mDrop = new Runnable() {
        @Override
        public void run() {
            if (!mDragging) GlassSwitch.spring(mLiftSpring, 0f, GlassSwitch.SETTLE);
        }
    };

    /**
     * commit is true for a release and false for a cancel, which keeps the previous selection.
     */
    private void drop(boolean commit) {
        mDragging = false;
        mArmed = false;
        // mHover was seeded with mSelected when the drag began, so releasing without changing
        // chips also keeps the selection.
        int target = commit ? mHover : mSelected;
        // Let go, the lens settles back down.
        GlassSwitch.spring(mLiftSpring, 0f, GlassSwitch.SETTLE);
        // A target of -1 is stored but never reported; only a real change reaches the listener.
        boolean changed = target >= 0 && target != mSelected;
        mSelected = target;
        glideToSelected(true);
        recolor();
        if (changed && mPicked != null) {
            mPicked.onPicked(target);
        }
    }

    /**
     * Resets the lift and places the indicator on the selected chip.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting both value and target puts the lens straight down, so an attach never animates
        // it from an old lift.
        mLift.setValue(0f);
        mLiftSpring.getSpring().setFinalPosition(0f);
        glideToSelected(true);
        recolor();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops queued callbacks and springs so nothing runs against a detached view.
        removeCallbacks(mDrop);
        removeCallbacks(mEdgeScroll);
        mEdgeScrolling = false;
        mLeftSpring.cancel();
        mRightSpring.cancel();
        mLiftSpring.cancel();
        mJellySpring.cancel();
        mLeanSpring.cancel();
        mPressSpring.cancel();
        // Lean and press are zeroed and the scale is reset, so a view attached again starts
        // undistorted.
        mLean.setValue(0f);
        mPress.setValue(0f);
        setScaleX(1f);
        setScaleY(1f);
        super.onDetachedFromWindow();
    }

    /**
     * The glass' reactions, done as transforms: everything goes through scaleX/scaleY and nothing
     * through the bounds.
     */
    private void shapeTrack() {
        // Width 0 means no layout yet, and the division below needs a nonzero width.
        int width = getWidth();
        if (mSimple || width == 0) return;
        float lean = mLean.getValue();
        float press = mPress.getValue();
        // The pivot travels with the lean, so the body hinges like it has a near edge instead of sliding.
        float x = Math.max(-1f, Math.min(1f, lean * 4f));
        // With x at 1 (lean 0.25 or more) the pivot is the left edge, at -1 the right edge, and
        // with no lean the centre.
        setPivotX(width / 2f * (1f - x));
        setPivotY(getHeight() / 2f);
        float tilt = Math.abs(lean) * 18f * mDp;
        float taper = mDp * 6f * press;
        // Example with width 300px, mDp 2, lean 0.5 and press 1: tilt 18px and taper 12px give
        // 1.06 × 1.04 ≈ 1.10.
        setScaleX((1f + tilt / width) * (1f + taper / width));
        // Press thickens, lean squashes vertically.
        setScaleY(1f + press * 0.07f - Math.abs(lean) * 0.08f);
    }

    private SpringAnimation newSpring(FloatValueHolder holder, boolean lead) {
        SpringAnimation spring = new SpringAnimation(holder);
        // Each spring starts aimed at its holder's current value, so it does not move until it is
        // given a target.
        spring.setSpring(new SpringForce(holder.getValue()));
        spring.setMinimumVisibleChange(0.001f);
        spring.addUpdateListener((a, value, velocity) -> {
            if (lead && !mSimple && !mDragging) {
                // The left edge's speed swells the lens and leans the track.
                double lag = Math.tanh(velocity / (mDp * 1100f));
                // The swell target is at most 0.14, since tanh stays below 1 in size.
                GlassSwitch.spring(mJellySpring, (float) (Math.abs(lag) * 0.14f), GlassSwitch.JELLY);
                GlassSwitch.spring(mLeanSpring, (float) lag, GlassSwitch.JELLY);
            }
            shapeTrack();
            recolor();
            mRow.invalidate();
        });
        return spring;
    }

    /**
     * Row keeps the pill in step with chip layout and draws the pill, the labels and the lens in
     * that order.
     */
    private final class Row extends LinearLayout {
        Row(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Every layout outside a drag snaps the pill to the chosen chip, so size changes never
            // leave it on stale bounds.
            super.onLayout(changed, l, t, r, b);
            if (!mDragging) {
                glideToSelected(false);
                // The first layout gives the chips their widths, which the colouring needs.
                if (!mPlaced) recolor();
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // For the flat pill this is its opacity, not the lens lift.
            float lift = pillAlpha();
            float pad = PAD * mDp;
            float top = pad;
            float bottom = getHeight() - pad;

            if (mTabs) {
                if (mSelected >= 0) {
                    // Inset from the lens' own bounds so the line tracks the indicator mid-glide.
                    float inset = CHIP_PAD * mDp;
                    float weight = 3f * mDp;
                    // The line hangs from the bottom edge of a 36dp chip.
                    float line = (getHeight() + CHIP_H * mDp) / 2f - weight;
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(mUnderline);
                    mRect.set(GlassChipTrack.this.mLeft.getValue() + inset, line, GlassChipTrack.this.mRight.getValue() - inset, line + weight);
                    canvas.drawRoundRect(mRect, weight / 2f, weight / 2f, mPaint);
                }
            } else if (lift > 0f) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.argb(Math.round(Color.alpha(PILL) * lift),
                        255, 255, 255));
                // Jelly stretch trims the pill equally at the top and bottom by 35% of the stretch
                // times its height.
                float takenHeight = (bottom - top) * mStretch.getValue() * 0.35f;
                mRect.set(GlassChipTrack.this.mLeft.getValue(), top + takenHeight, GlassChipTrack.this.mRight.getValue(), bottom - takenHeight);
                canvas.drawRoundRect(mRect, mRect.height() / 2f, mRect.height() / 2f, mPaint);
            }

            super.dispatchDraw(canvas); // labels draw above the liquid

            // While lifted, a glass lens is drawn over the labels; simple mode skips it.
            float lensLift = mSimple ? 0f : Math.max(0f, Math.min(1f, mLift.getValue()));
            // The lens is skipped with no lift, and when nothing is chosen outside a drag.
            if (lensLift <= 0f || (mSelected < 0 && !mDragging)) return;
            drawLens(canvas, lensLift, top, bottom);
        }

        /**
         * The lens is centred on the pill, grows with lift, and gets wider but flatter as the
         * jelly stretch grows.
         */
        private void drawLens(Canvas canvas, float lift, float top, float bottom) {
            float stretch = mStretch.getValue();
            float centerX = (GlassChipTrack.this.mLeft.getValue() + GlassChipTrack.this.mRight.getValue()) / 2f;
            float centerY = (top + bottom) / 2f;

            // The lens swells with the lift and stretches with the jelly spring.
            float width = (GlassChipTrack.this.mRight.getValue() - GlassChipTrack.this.mLeft.getValue()
                    + mDp * 6f * lift) * (1f + stretch);
            // Lift adds up to 7% height, while stretch takes away half its own share.
            float height = (bottom - top) * (1f + 0.07f * lift) * (1f - 0.5f * stretch);

            // At least 1.5× as wide as tall, kept inside the visible part of the track.
            float allowance = Math.max(width, height * 1.5f);
            // tall is the side margin, equal to the vertical gap around the lens plus 1dp; min and
            // max bound the visible part of the track in content space.
            float tall = (getHeight() - height) / 2f + mDp;
            float min = GlassChipTrack.this.getScrollX() + tall;
            float max = GlassChipTrack.this.getScrollX() + GlassChipTrack.this.getWidth() - tall;
            // Clamping to the visible width keeps the lens on screen even when the 1.5× ratio asks
            // for more.
            allowance = Math.min(allowance, max - min);

            float hw = allowance / 2f;
            // The centre is clamped so the whole lens stays between min and max.
            centerX = Math.max(min + hw, Math.min(max - hw, centerX));
            top = centerY - height / 2f;
            bottom = centerY + height / 2f;
            mRect.set(centerX - hw, top, centerX + hw, bottom);

            float radius = height / 2f;

            // A colourless shape casts the lens shadow, which deepens with the lift.
            mShadow.setStyle(Paint.Style.FILL);
            // The fill is transparent, so only the shadow shows; its blur, offset and opacity all
            // grow with lift.
            mShadow.setColor(0x00000000);
            mShadow.setShadowLayer(mDp * (3f + 5f * lift), 0f, mDp * (1f + 2f * lift),
                    Color.argb(Math.round(0.22f * 255f * lift), 0, 0, 0));
            canvas.drawRoundRect(mRect, radius, radius, mShadow);

            mPaint.setStyle(Paint.Style.FILL);
            // A faint fill and a brighter rim both scale with lift, so the lens fades in and out
            // with it.
            mPaint.setColor(Color.argb(Math.round(40f * lift), 255, 255, 255));
            canvas.drawRoundRect(mRect, radius, radius, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDp * 0.9f);
            mPaint.setColor(Color.argb(Math.round(235f * lift), 255, 255, 255));
            canvas.drawRoundRect(mRect, radius, radius, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
        }
    }
}
