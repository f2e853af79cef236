/*
 * Runs a full-screen music player skin over a root view. It can restyle the controls into a
 * "glacier" layout, recolor them from one mood color, keep the lyrics and queue lists ending above
 * the control column, and animate the drag that shrinks the player into the pill. applyGlacier
 * rearranges views once and then calls sizeGlacier and tintGlacier. Those use the drawable helpers
 * fill, glass, rounded, sheen and ripple, and refill later finds and recolors the same layer 0
 * they built. follow is called on every drag frame: the first flying frame records start
 * rectangles, and later frames interpolate from them.
 */
package com.valvitra.mobile.ui.playback;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.valvitra.mobile.ui.common.GlassView;
import com.valvitra.mobile.ui.common.Haptics;
import com.valvitra.mobile.ui.common.Motion;
import com.valvitra.mobile.ui.meetune.MeeTune;
import java.util.function.BiConsumer;

public final class MeeTunePlayerSkin {
    private float mArtCorner;
    private boolean mFlying;
    /**
     * Cleared by follow whenever progress is zero or less, so each new drag starts out flying
     * toward the pill art.
     */
    private Rect mFrom;               // 目标在屏幕系的位置；为空时回退到胶囊封面位置
    private boolean mLand;
    /**
     * Created only by applyGlacier; tintGlacier checks for null before recoloring it.
     */
    private GradientDrawable mLyricsOn;
    private Video mVideo;
    private String mVideoId;
    /**
     * follow only flies the art while this is 0, and footLyrics leaves the lists unbounded while
     * it is 2.
     */
    private int mMode = 0;
    /**
     * Filled on the first flying frame of a drag and then reused as the fixed start point for
     * every later frame.
     */
    private final Rect mArtFrom = new Rect();
    private final Rect mTextFrom = new Rect();
    /**
     * Reused on every frame as the title block's clip bounds.
     */
    private final Rect mTextClip = new Rect();
    private final Controls mControls;
    private final int mStyle;
    private final boolean mGlacier;
    private final boolean mGlastic;
    private final View mRoot;
    private final ImageView mArt;
    private final TextView mTitle;
    private final TextView mArtist;
    private final ImageView mLike;
    private final SeekBar mSeek;
    private final ImageView mPlay;
    private final View mPage;
    private final View mControlsColumn;
    private final View mTitleRow;
    private final View mLineRow;
    private final TextView mLine;
    private final ScrollView mLyricsScroll;
    private final ImageView mLyricsButton;
    private Drawable mLyricsButtonBg;
    private final View mQueuePage;
    private final RecyclerView mQueueList;
    private View mButtonRow;

    /** 歌词/队列列表的底边贴到控制区顶部；横屏或模式 2 时不限制（-1）。 */
    private void footLyrics() {
        // Does nothing while the page is not visible, so both lists keep their previous foot
        // values.
        if (mPage.getVisibility() != View.VISIBLE) return;
        if (mLand) {
            ((LyricsScroll) mLyricsScroll).setFoot(-1);
            ((QueueList) mQueueList).setFoot(-1);
            return;
        }
        // Foot is the control column's visual top (layout top plus current translation) converted
        // into the lyrics scroll's coordinates. Example: column top 900, translation -40, page top
        // 100, scroll top 60 gives a foot of 700.
        int lyrics = mMode == 2 ? -1
                : mControlsColumn.getTop() + Math.round(mControlsColumn.getTranslationY()) - mPage.getTop() - mLyricsScroll.getTop();
        ((LyricsScroll) mLyricsScroll).setFoot(lyrics);
        // Same conversion for the queue list, which also subtracts the queue page's top because
        // the list sits inside that page.
        int list = mMode == 2 ? -1
                : mControlsColumn.getTop() + Math.round(mControlsColumn.getTranslationY()) - mPage.getTop() - mQueuePage.getTop() - mQueueList.getTop();
        ((QueueList) mQueueList).setFoot(list);
    }

    private static void fade(View v, boolean show) {
        // Cancelling first stops an earlier fade-out from completing, so its end action cannot
        // hide a view that is now being shown.
        v.animate().cancel();
        if (show) {
            v.setVisibility(View.VISIBLE);
            v.animate().alpha(1f).setDuration(260).start();
        } else {
            // Hidden views become INVISIBLE, not GONE, so they keep their layout space.
            v.animate().alpha(0f).setDuration(200).withEndAction(() -> v.setVisibility(View.INVISIBLE)).start();
        }
    }

    /** 分享：以系统分享面板发出当前视频链接 */
    private void share() {
        // Without a video id there is no link to share.
        if (mVideoId == null) return;
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://music.youtube.com/watch?v=" + mVideoId);
        mRoot.getContext().startActivity(Intent.createChooser(i, null));
    }

    /** 按下时缩小并淡入圆形光晕，抬起时回弹并淡出。 */
    private static void glassPress(View child) {
        // Radial oval halo that starts fully transparent and only appears while the button is
        // pressed.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        circle.setColors(new int[]{0x40ffffff, 0x1affffff});
        // Radius follows the layout width; for example, a 48px width gives a gradient radius of
        // 26.4px.
        circle.setGradientRadius(child.getLayoutParams().width * 0.55f);
        // Stroke is one dp rounded to pixels, and never thinner than 1px.
        circle.setStroke(Math.max(1, Math.round(child.getResources().getDisplayMetrics().density)), 0x59ffffff);
        circle.setAlpha(0);
        child.setBackground(circle);
        // A one-element array lets the lambda replace the animator it last started.
        ValueAnimator[] fade = {null};
        BiConsumer<Integer, Long> alpha = (to, dur) -> {
            // Each new fade cancels the previous one and starts from the halo's current alpha, so
            // quick press-release sequences do not jump.
            if (fade[0] != null) fade[0].cancel();
            fade[0] = ValueAnimator.ofInt(circle.getAlpha(), to);
            fade[0].setDuration(dur);
            fade[0].addUpdateListener(a -> circle.setAlpha(((Integer) a.getAnimatedValue())));
            fade[0].start();
        };
        child.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(.86f).scaleY(.86f).setDuration(160).setInterpolator(Motion.STANDARD).start();
                    alpha.accept(255, 160L);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(460).setInterpolator(new OvershootInterpolator(3f)).start();
                    alpha.accept(0, 520L);
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        });
    }

    /** 播放模式按钮的图标与描述：4=随机，3=单曲循环，0=关闭（图标变暗），其余=自动播放。 */
    private static void showPlayMode(ImageView btn, int mode) {
        // These autoplay defaults apply to every mode except 4, 3 and 0.
        int icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_autoplay;
        int text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_autoplay;
        if (mode == 4) {
            icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_shuffle;
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_shuffle;
        } else if (mode == 3) {
            icon = com.dortevo.smartyoutubetv2.tv.R.drawable.ic_meetune_repeat_one;
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_repeat_one;
        } else if (mode == 0) {
            // Mode 0 keeps the autoplay icon and changes only the description.
            text = com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_off;
        }
        btn.setImageResource(icon);
        // The off state is detected through the chosen text, and it dims the icon to alpha 102 of
        // 255.
        btn.setImageAlpha(text == com.dortevo.smartyoutubetv2.tv.R.string.meetune_mode_off ? 102 : 255);
        btn.setContentDescription(btn.getContext().getString(text));
    }

    /** 点击：震动反馈，无自带圆角背景时弹一下（外层是 GlassView 时弹外层），再执行动作。 */
    private static void bounce(View child, Runnable action) {
        child.setOnClickListener(v -> {
            Haptics.click(v);
            // Views with a GradientDrawable background, or a GlowIcon with no background, skip the
            // pop; all other views pop, and inside a GlassView the frame pops instead.
            boolean wide = v.getBackground() instanceof GradientDrawable
                    || (v instanceof GlowIcon && v.getBackground() == null);
            if (!wide) Motion.pop(v.getParent() instanceof GlassView ? (View) v.getParent() : v);
            action.run();
        });
    }

    boolean glacier() { return mGlacier; }

    int style() { return mStyle; }

    /**
     * Drops the video and hides first, then detaches the root. The root must still have a parent
     * at this point.
     */
    void release() {
        dropVideo();
        hide();
        ((ViewGroup) mRoot.getParent()).removeView(mRoot);
    }

    /** 冰川皮肤：重排并重新着色播放页各控件。 */
    private void applyGlacier() {
        Context ctx = mRoot.getContext();
        // Every size below is in dp and is multiplied by this density to get pixels.
        float d = ctx.getResources().getDisplayMetrics().density;
        // 收起按钮：左上角圆形
        View handle = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_handle);
        FrameLayout.LayoutParams hlp = (FrameLayout.LayoutParams) handle.getLayoutParams();
        hlp.width = Math.round(44 * d);
        hlp.height = hlp.width;
        hlp.gravity = Gravity.START | Gravity.TOP;
        hlp.setMarginStart(Math.round(16 * d));
        hlp.topMargin = Math.round(6 * d);
        handle.setLayoutParams(hlp);
        Drawable expand = ctx.getDrawable(com.dortevo.smartyoutubetv2.tv.R.drawable.ic_chips_expand);
        // The ripple mask is taken from the bottom fill's 22dp radius, which is half of the 44dp
        // square, so the ripple is circular.
        handle.setBackground(ripple(new LayerDrawable(new Drawable[]{
                fill(0x33ffffff, 0x2effffff, 22 * d, d), new InsetDrawable(expand, Math.round(10 * d))})));
        handle.setContentDescription(ctx.getString(com.dortevo.smartyoutubetv2.tv.R.string.meetune_minimize));
        // 歌词行移到标题行之前
        ViewGroup column = (ViewGroup) mControlsColumn;
        // The row must be removed before it can be added elsewhere, and the title's index is read
        // after removal, so the line row lands directly above the title row.
        column.removeView(mLineRow);
        column.addView(mLineRow, column.indexOfChild(mTitleRow));
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mLineRow.getLayoutParams();
        llp.topMargin = 0;
        llp.bottomMargin = Math.round(12 * d);
        mLineRow.setLayoutParams(llp);
        mLine.setGravity(Gravity.CENTER);
        // 标题与艺人：加大加粗
        mTitle.setTextSize(30);
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        mArtist.setTextSize(19);
        mArtist.setTypeface(mArtist.getTypeface(), Typeface.BOLD);
        mArtist.setTextColor(0x99ffffff);
        GlassView likeGlass = (GlassView) mLike.getParent();
        likeGlass.setGlassShown(false);
        // A 50dp frame with 13dp padding leaves a 24dp icon, and the 25dp radius makes the
        // background a circle.
        sizeView(likeGlass, Math.round(50 * d));
        int p = Math.round(13 * d);
        mLike.setPadding(p, p, p, p);
        mLike.setBackground(ripple(fill(0xffffffff, 0x38ffffff, 25 * d, d)));
        mLike.setImageTintList(ColorStateList.valueOf(0xffe8336b));
        // 更多按钮：移到右上角，与收起按钮对称
        ImageView more = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_more);
        GlassView moreGlass = (GlassView) more.getParent();
        moreGlass.setGlassShown(false);
        ((ViewGroup) moreGlass.getParent()).removeView(moreGlass);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(hlp.width, hlp.height, Gravity.END | Gravity.TOP);
        mlp.setMarginEnd(hlp.getMarginStart());
        mlp.topMargin = hlp.topMargin;
        ((ViewGroup) handle.getParent()).addView(moreGlass, mlp);
        int dp = Math.round(10 * d);
        more.setPadding(dp, dp, dp, dp);
        more.setBackground(ripple(fill(0x33ffffff, 0x2effffff, 22 * d, d)));
        more.setImageTintList(ColorStateList.valueOf(0xffffffff));
        // 更多按钮每帧跟随收起按钮的位移、透明度与可见性
        mRoot.getViewTreeObserver().addOnPreDrawListener(() -> {
            moreGlass.setTranslationY(handle.getTranslationY());
            moreGlass.setAlpha(handle.getAlpha());
            moreGlass.setVisibility(handle.getVisibility());
            return true;
        });
        GlassView forehead = mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_best_part);
        forehead.setGlassShown(false);
        // A 999dp radius is far larger than the view, so the background draws as a pill.
        forehead.getChildAt(0).setBackground(ripple(fill(0x33ffffff, 0x2effffff, 999 * d, d)));
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_plain_hint, com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_info}) {
            GlassView g = mRoot.findViewById(id);
            g.setGlassShown(false);
            g.setBackground(fill(0x33ffffff, 0x2effffff, 999 * d, d));
        }
        // 进度条：波浪样式
        int m = Math.round(11 * d);
        mSeek.setPadding(m, 0, m, 0);
        ((GlowSeek) mSeek).setWavy(true);
        // 上一首/下一首
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            GlowIcon b = mRoot.findViewById(id);
            b.setPlain(true);
            b.setBackground(fill(0x33ffffff, 0x2effffff, 999 * d, d));
            int bp = Math.round(18 * d);
            b.setPadding(bp, bp, bp, bp);
        }
        ((GlowIcon) mPlay).setPlain(true);
        mPlay.setBackground(fill(0xfff2f2f2, 0x73f2f2f2, 28 * d, d));
        ((LinearLayout.LayoutParams) ((View) mPlay.getParent()).getLayoutParams()).weight = 1.5f;
        int ypx = Math.round(22 * d);
        mPlay.setPadding(ypx, ypx, ypx, ypx);
        ((ViewGroup.MarginLayoutParams) mRoot.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_focus)
                .getLayoutParams()).topMargin = Math.round(14 * d);
        // 底部按钮行：整块圆角底板
        mButtonRow.setBackground(fill(0x59000000, 0x1fffffff, 32 * d, d));
        int bar = Math.round(6 * d);
        mButtonRow.setPadding(bar, bar, bar, bar);
        // Each cell must be a ViewGroup whose first child is a GlassView, and that GlassView's
        // first child receives the ripple.
        for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i);
            GlassView g = (GlassView) cell.getChildAt(0);
            g.setGlassShown(false);
            RippleDrawable rr;
            // With the glastic style, the white drawable is only the ripple mask and there is no
            // content layer, so the cell shows no fill, only a ripple clipped to 26dp corners.
            if (mGlastic) {
                GradientDrawable rb = rounded(0xffffffff, 26 * d);
                rr = new RippleDrawable(ColorStateList.valueOf(0x33ffffff), null, rb);
            } else {
                rr = ripple(rounded(0x1affffff, 26 * d));
            }
            g.getChildAt(0).setBackground(rr);
        }
        // Keeps the lyrics button's current background and builds mLyricsOn as a separate 26dp
        // drawable that tintGlacier recolors.
        mLyricsButtonBg = mLyricsButton.getBackground();
        mLyricsOn = rounded(0x66ffffff, 26 * d);
        // Starts with regular sizes and a light gray mood; both can be applied again later.
        sizeGlacier(false);
        tintGlacier(0xfff2f2f2);
    }

    /** 冰川皮肤下按钮尺寸：紧凑（52/60/44）或常规（64/80/52）。 */
    private void sizeGlacier(boolean palm) {
        float d = mRoot.getResources().getDisplayMetrics().density;
        // Example at density 2: the regular previous/next size is 64dp, which is 128px.
        int prev = Math.round((palm ? 52 : 64) * d);
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            sizeView(mRoot.findViewById(id), prev);
        }
        ViewGroup.LayoutParams play = mPlay.getLayoutParams();
        play.width = Math.round((palm ? 100 : 128) * d);
        play.height = Math.round((palm ? 60 : 80) * d);
        mPlay.setLayoutParams(play);
        int bh = Math.round((palm ? 44 : 52) * d), m0 = Math.round(3 * d);
        for (int i = 0; i < ((ViewGroup) mButtonRow).getChildCount(); i++) {
            View cell = ((ViewGroup) ((ViewGroup) mButtonRow).getChildAt(i)).getChildAt(0);
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
            // Cells fill their width and keep 3dp side margins; only the height changes with palm
            // (44dp or 52dp).
            mp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mp.height = bh;
            mp.leftMargin = m0;
            mp.rightMargin = m0;
            cell.setLayoutParams(mp);
        }
    }

    /** 冰川配色：由给定颜色派生浅色表面色与深色文字色。 */
    private void tintGlacier(int mood) {
        float[] hsv = new float[3], hsv2 = new float[3];
        // Example: mood red with saturation 1 and value 0.5 gives a surface of saturation 0.45 and
        // value 0.9, and a word color of saturation 0.9 and value 0.2. A gray mood stays gray.
        Color.colorToHSV(mood, hsv);
        hsv2[0] = hsv[0];                                  // 表面色：降饱和、提亮
        hsv2[1] = hsv[1] * .45f;
        hsv2[2] = Math.max(hsv[2], .9f);
        int surface = Color.HSVToColor(hsv2);
        // The word color keeps the surface hue, doubles the surface saturation (capped at 1) and
        // fixes value at 0.2, giving dark text on the light surface.
        hsv2[1] = Math.min(1f, hsv2[1] * 2f);              // 文字色：加饱和、压暗
        hsv2[2] = .2f;
        int word = Color.HSVToColor(hsv2);
        // The glastic style keeps the surface RGB but forces alpha 0x73 and uses a white icon
        // instead of the word color.
        refill(mPlay.getBackground(), mGlastic ? surface & 0x00ffffff | 0x73000000 : surface);
        mPlay.setImageTintList(ColorStateList.valueOf(mGlastic ? 0xffffffff : word));
        ((GlowSeek) mSeek).setWaveColor(surface);
        for (int id : new int[]{com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_previous,
                com.dortevo.smartyoutubetv2.tv.R.id.meetune_player_next}) {
            // Previous and next get the surface color at alpha 0x33.
            refill(mRoot.findViewById(id).getBackground(), surface & 0x00ffffff | 0x33000000);
        }
        if (mLyricsOn != null) mLyricsOn.setColor(surface & 0x00ffffff | 0x66000000);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** 由颜色生成两段渐变：透明度分别提到 1.5 倍（上限 255）和降到 2/3。 */
    private static int[] sheen(int color) {
        // Alpha is read with an unsigned shift. Example: alpha 64 gives stops of 96 and 42, while
        // alpha 200 gives 255 (the cap) and 133.
        int a = color >>> 24, rgb = color & 0x00ffffff;
        return new int[]{(Math.min(255, a * 3 / 2) << 24) | rgb, rgb | (a * 2 / 3 << 24)};
    }

    /** 玻璃底：渐变圆角底层 + 边缘高光 */
    private static LayerDrawable glass(int color, float radius, float d) {
        GradientDrawable g = rounded(color, radius);
        // The gradient replaces the solid color just set. refill depends on this gradient being
        // layer 0, under the rim.
        g.setColors(sheen(color));
        return new LayerDrawable(new Drawable[]{g, GlassView.rim(radius, d)});
    }

    /** 玻璃皮肤用 clear 色的玻璃底，否则用 frosted 色的纯圆角底 */
    private Drawable fill(int frosted, int clear, float radius, float d) {
        return mGlastic ? glass(clear, radius, d) : rounded(frosted, radius);
    }

    /** 换色：玻璃底改底层渐变，纯圆角底直接改色 */
    private static void refill(Drawable d, int newColor) {
        // Accepts only drawables built by fill: layer 0 of a LayerDrawable must be a
        // GradientDrawable, and any other non-layer drawable must itself be a GradientDrawable, or
        // the cast throws.
        if (d instanceof LayerDrawable)
            ((GradientDrawable) ((LayerDrawable) d).getDrawable(0)).setColors(sheen(newColor));
        else (((GradientDrawable) d)).setColor(newColor);
    }

    /** 包一层水波纹，遮罩沿用最底层圆角的半径 */
    private static RippleDrawable ripple(Drawable content) {
        Drawable shape = content;
        while (shape instanceof LayerDrawable) shape = ((LayerDrawable) shape).getDrawable(0);
        GradientDrawable mask = shape instanceof GradientDrawable
                ? rounded(0xffffffff, ((GradientDrawable) shape).getCornerRadius()) : null;
        return new RippleDrawable(ColorStateList.valueOf(0x33ffffff), content, mask);
    }

    /**
     * 拖拽跟手：封面飞向目标位置并缩放，标题区飞向胶囊文字位置并缩到 14sp，其余内容淡出。
     * 没有可飞的目标时退回为整页滑动。
     */
    void follow(float progress) {
        if (progress <= 0) { mFrom = null; }
        // Flies toward the explicit target if one is set, otherwise toward the pill art.
        Rect f0 = mFrom != null ? mFrom : MeeTune.pillArt();
        // Flying needs positive progress, mode 0, a target, and a laid-out art view. A zero width
        // would make the scale below divide by zero.
        boolean fly = progress > 0 && mMode == 0 && f0 != null && mArt.getWidth() != 0;
        // The last argument is true only when flying to the pill itself, not to an explicit
        // target.
        MeeTune.flyToPill(progress, mVideo, mControls.playing(), fly && mFrom == null);
        if (!fly) {
            land();
            slide(progress);
            return;
        }
        View text = (View) mTitle.getParent();
        if (!mFlying) {
            // 起飞：记下封面与标题区的起始屏幕位置
            mFlying = true;
            ((ViewGroup) mRoot).setClipChildren(false);
            // The slide is reset before measuring, so the recorded rectangles are unslid
            // positions.
            slide(0);
            screenRect(mArt, mArtFrom);
            screenRect(text, mTextFrom);
            // Unselecting the title stops its marquee, so the text does not scroll while it flies.
            mTitle.setSelected(false);
        }
        float d = mRoot.getResources().getDisplayMetrics().density;
        // 封面：绕左上角缩放并平移
        float t = Math.min(1f, progress);
        // Example: a 48px target, a 480px start and progress 0.5 give a scale of 1 + (0.1 - 1) ×
        // 0.5 = 0.55.
        float s = 1f + (f0.width() / (float) mArtFrom.width() - 1f) * progress;
        // The pivot is at the top-left, so at progress 1 the art's corner lands exactly on the
        // target's left and top.
        mArt.setPivotX(0);
        mArt.setPivotY(0);
        mArt.setScaleX(s);
        mArt.setScaleY(s);
        mArt.setTranslationX((f0.left - mArtFrom.left) * progress);
        mArt.setTranslationY((f0.top - mArtFrom.top) * progress);
        // 圆角：前 1/4 从 0 升到 20dp，之后降到 8dp；除以缩放以抵消
        float ap = 0.25f;
        // Example: t of 0.125 gives 10dp, t of 0.25 gives the 20dp peak, and t of 1 gives 8dp.
        float rDp = t < ap ? 20f * t / ap : 20f - (t - ap) * 12f / (1f - ap);
        // Dividing by the scale keeps the on-screen radius at rDp; at scale 0.1, 8dp becomes 80dp
        // before scaling.
        mArtCorner = rDp * d / s;
        mArt.invalidateOutline();
        ((FadeImage) mArt).setFade(1f - t);
        // With an explicit target, the art stays opaque, the title fades out completely by
        // progress 0.4, and no text flight happens.
        if (mFrom != null) {
            mArt.setAlpha(1f);
            text.setAlpha(Math.max(0f, 1f - 2.5f * progress));
            fadeAllBut(progress, d);
            return;
        }
        // The pill's handoff curve fades the art and title out as the pill takes over.
        float handoff = MeeTune.handoff(t);
        mArt.setAlpha(1f - handoff);
        text.setAlpha(1f - handoff);
        // 标题区：缩放到胶囊文字字号，纵向对齐胶囊文字中线
        Rect dst = MeeTune.pillText();
        // Example at density 2: 14sp is 28px and a 30sp title is 60px, so the target scale is
        // about 0.467.
        float tgt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, mRoot.getResources().getDisplayMetrics())
                / mTitle.getTextSize();
        float ts = 1f + (tgt - 1f) * progress;
        // This top makes the title, once scaled by tgt, centered on the pill text's center line.
        // Example: center 100, height 60 and tgt 0.5 give 85.
        float dstY = dst.centerY() - mTextFrom.height() * tgt / 2f;
        text.setPivotX(0);
        text.setPivotY(0);
        text.setScaleX(ts);
        text.setScaleY(ts);
        text.setTranslationX((dst.left - mTextFrom.left) * progress);
        text.setTranslationY((dstY - mTextFrom.top) * progress);
        // 横向裁剪到胶囊文字宽度
        float cw = mTextFrom.width() + (dst.width() / tgt - mTextFrom.width()) * t;
        // Clamped at zero; the clip keeps the title block's original height.
        mTextClip.set(0, 0, Math.max(0, Math.round(cw)), mTextFrom.height());
        text.setClipBounds(mTextClip);
        fadeAllBut(progress, d);
    }
}
