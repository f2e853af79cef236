/*
 * Stores the mini player's layout type and size percent in one private preferences file and turns
 * them into pixel sizes and view settings. The getters read preferences on every call, so what
 * they return always follows the last stored values. Callers reach it in two ways. A drag-resize
 * goes through maxWidth and minWidth for its limits and through commitWidth to save the result. A
 * type change runs apply, which resizes and restyles the card, the frame, the buttons, the
 * progress bar and the text. After that, bindText fills in the bar labels.
 */
package com.valvitra.mobile.ui.playback;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.google.android.material.card.MaterialCardView;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.GlassSource;
import com.valvitra.mobile.ui.common.GlassView;

/**
 * The mini player's size + type, kept in preferences. Type is 0 default, 1 minimal or 2 minimal 2
 * (both minimal types are bar layouts), 3 disabled. Size: the default player scales 60-500% of its
 * base width; a drag-resize writes the new width back as a percent.
 */
public final class MiniSize {

    public static final int DEFAULT = 0;
    public static final int MINIMAL = 1;
    public static final int MINIMAL2 = 2;
    public static final int DISABLED = 3;

    private static final String PREFS = "mini_pip";
    private static final String KEY = "size_percent";
    private static final String KEY_TYPE = "type";
    private static final int MIN_PERCENT = 60;
    private static final int MAX_PERCENT = 500;

    private MiniSize() { }

    /**
     * Returns the stored type, or DEFAULT if none was saved. The value is not checked. Any number
     * outside 0 to 3 is not a bar and not MINIMAL2, so it gets the default frame layout
     * everywhere.
     */
    public static int type(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_TYPE, DEFAULT);
    }

    /**
     * apply() writes in the background, but the in-memory preferences update at once. A following
     * apply(Activity) therefore already sees the new type.
     */
    public static void setType(Context context, int type) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_TYPE, type).apply();
    }

    /** True for either minimal type (the bar layout, not the frame). */
    static boolean isBar(Context context) {
        int type = type(context);
        return type == MINIMAL || type == MINIMAL2;
    }

    /**
     * Falls back to 100, so an unset size gives exactly the base width.
     */
    public static int percent(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 100);
    }

    public static void setPercent(Context context, int percent) {
        // Clamps to 60 to 500, so a stored value of 700 becomes 500 and a value of 20 becomes 60.
        int clamped = Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, clamped).apply();
    }

    /**
     * Pixels per dp, used to turn every dp constant in this class into pixels.
     */
    private static float dp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Bar types use a fixed 64 dp height. At density 2 that is 128 px. Other types take a 16:9
     * height from the scaled width, so a 600 px width gives 338 px (337.5 rounded).
     */
    public static int height(Context context) {
        if (isBar(context)) {
            return Math.round(64f * dp(context));
        }
        return Math.round(width(context) * 9f / 16f);
    }

    /** The player (frame) width: the card width on minimal, 16:9 of the bar height on minimal 2, else scaled by the percent. */
    public static int width(Context context) {
        // The MINIMAL check must come before isBar. MINIMAL asks cardWidth, which computes the bar
        // width directly because MINIMAL counts as a bar, so the two methods do not call back and
        // forth.
        if (type(context) == MINIMAL) {
            // minimal: the player fills the whole card
            return cardWidth(context);
        }
        if (isBar(context)) {
            // At density 2 the 128 px bar height gives round(227.56), so 228 px.
            return Math.round(height(context) * 16f / 9f); // minimal 2: a 16:9 picture of the bar height
        }
        // Default type: the base width times the percent, never wider than the display minus 16
        // dp. For example, a 400 px base at 150% gives 600 px unless the screen is narrower.
        float max = context.getResources().getDisplayMetrics().widthPixels - dp(context) * 16f;
        return Math.round(Math.min(baseWidth(context) * percent(context) / 100f, max));
    }

    /**
     * The collapsed player card width. Both bar types use a wide bar of up to 520 dp clamped to the
     * screen; otherwise it is the player width.
     */
    public static int cardWidth(Context context) {
        // On the frame layout the card and the player share one width, so this just hands back to
        // width().
        if (!isBar(context)) {
            return width(context);
        }
        float d = dp(context);
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // At density 2 on a 1080 px screen this is min(1032, 1040), so 1032 px. On wider screens
        // the 520 dp cap wins.
        return Math.round(Math.min(screen - 24 * d, 520 * d));
    }

    /**
     * Comes from the dimension resource in pixels. Every percent in this class is relative to it.
     */
    private static float baseWidth(Context context) {
        return context.getResources().getDimension(R.dimen.meetube_mini_width);
    }

    /** Widest the player can grow: 500% of the base width, but leaving a 16 dp margin in the parent. */
    static float maxWidth(View mini) {
        Context context = mini.getContext();
        View parent = (View) mini.getParent();
        // Uses the parent's measured width once layout has happened. Before layout, or with no
        // parent, it uses the display width.
        int screen = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        float max = screen - dp(context) * 16f;
        float fit = baseWidth(context) * MAX_PERCENT / 100f;     // the absolute 500% cap
        return Math.min(fit, max);
    }

    /** Narrowest the player can shrink (60% of the default). */
    static float minWidth(View mini) {
        // The result is limited by maxWidth as well. On a very narrow parent the minimum therefore
        // never exceeds the maximum, so a drag clamp between them stays valid.
        float min = baseWidth(mini.getContext()) * MIN_PERCENT / 100f;
        return Math.min(min, maxWidth(mini));
    }

    /** Stores a drag-resized width as the player percent and sets the view's 16:9 size. */
    static void commitWidth(View mini, float width) {
        Context context = mini.getContext();
        // Turns the pixel width back into a percent of the base width. A 300 px drag on a 200 px
        // base stores 150.
        int percent = Math.round(100f * width / baseWidth(context));
        // The stored percent is clamped to 60 to 500. The view size set below is not; it uses the
        // width exactly as passed in.
        setPercent(context, percent);
        ViewGroup.LayoutParams lp = mini.getLayoutParams();
        lp.width = Math.round(width);
        lp.height = Math.round(width * 9f / 16f);  // keep 16:9
        mini.setLayoutParams(lp);
    }

    /** Edge gap: 8 dp on default, 12 dp on the minimal types. */
    static int endMargin(Context context) {
        // Used by apply() as the card's end margin.
        return Math.round((isBar(context) ? 12 : 8) * dp(context));
    }

    /**
     * Applies the current type + size: card metrics/chrome (frosted + rounded for minimal 2, shadowed
     * for the others, width/height/margin), the player frame, the corner buttons, the progress line
     * and the text.
     */
    public static void apply(Activity activity) {
        // All later steps look up views by id and skip any that are missing, so this can run on
        // any layout that lacks some of them. It is safe to call again after a type change.
        float d = dp(activity);
        boolean bar = isBar(activity);
        boolean frosted = type(activity) == MINIMAL2;

        // The collapsed card: width/height per type, the end gap, and the chrome (frosted minimal 2 vs solid).
        MaterialCardView mini = activity.findViewById(R.id.mobile_mini_player);
        if (mini != null) {
            ViewGroup.LayoutParams lp = mini.getLayoutParams();
            // On the frame layout the width is also limited to maxWidth, so a stored percent can't
            // push the card past the parent width that is currently measured.
            lp.width = bar ? cardWidth(activity) : Math.round(Math.min(width(activity), maxWidth(mini)));
            lp.height = bar ? height(activity) : Math.round(lp.width * 9f / 16f); // 16:9
            ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(endMargin(activity));
            mini.setLayoutParams(lp);

            mini.setCardBackgroundColor(frosted ? Color.TRANSPARENT : Color.BLACK);
            mini.setCardElevation(frosted ? 0f : 8f * d);
            // A radius of half the bar height makes the frosted bar a full pill. At density 2 that
            // is a 64 px radius on a 128 px bar.
            mini.setRadius(frosted ? height(activity) / 2f : 18f * d);
            mini.setStrokeWidth(bar ? Math.round(d) : 0);          // hairline edge on the minimal types
            mini.setPreventCornerOverlap(bar);                     // keep content inside the rounded corners on bars
            // Both helpers expect the card's first child to be a ViewGroup. Their tags make repeat
            // calls add no duplicate layers.
            frost((ViewGroup) mini.getChildAt(0), frosted, activity);
            scrim((ViewGroup) mini.getChildAt(0), type(activity) == MINIMAL);
        }

        // The player frame: on minimal 2 a fixed-width picture at the start, otherwise the whole card;
        // minimal zooms to fill.
        View frame = activity.findViewById(R.id.mobile_mini_player_frame);
        if (frame != null) {
            // The cast requires the frame's parent to be a FrameLayout. The same holds for the
            // close, audio, play/pause and text views below.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
            lp.width = bar ? width(activity) : FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            // MINIMAL still centers the frame, because its width already equals the whole card
            // width.
            lp.gravity = bar && type(activity) != MINIMAL ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER;
            lp.setMarginStart(bar ? pictureOffset(activity) : 0);
            frame.setLayoutParams(lp);
            if (frame instanceof AspectRatioFrameLayout) {
                // minimal: zoom to fill the whole card; the others: fit inside.
                ((AspectRatioFrameLayout) frame)
                        .setResizeMode(type(activity) == MINIMAL
                                ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }
        }

        // Corner buttons. On the minimal bars the close sits centered at the end, the audio-only
        // collapses to nothing and the play/pause moves to the end, left of the close.
        int buttonSize = Math.round(36f * d);
        int padding = Math.round(9f * d);
        int inset = Math.round(6f * d);

        View close = activity.findViewById(R.id.mobile_mini_close);
        if (close != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) close.getLayoutParams();
            lp.width = buttonSize;                                          // full size on every type
            lp.height = buttonSize;
            lp.gravity = bar ? Gravity.CENTER_VERTICAL | Gravity.END : Gravity.TOP | Gravity.END;
            lp.setMargins(inset, inset, inset, inset);
            close.setLayoutParams(lp);
            close.setPadding(padding, padding, padding, padding);
        }

        View audio = activity.findViewById(R.id.mobile_mini_audio);
        if (audio != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) audio.getLayoutParams();
            // On bars, zero size together with zero scale removes the audio button from view and
            // from layout without changing its visibility.
            lp.width = bar ? 0 : buttonSize;   // collapsed on the bars
            lp.height = bar ? 0 : buttonSize;
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.setMargins(inset, inset, inset, inset);
            audio.setLayoutParams(lp);
            audio.setPadding(bar ? 0 : padding, bar ? 0 : padding, bar ? 0 : padding, bar ? 0 : padding);
            audio.setScaleX(bar ? 0f : 1f);
            audio.setScaleY(bar ? 0f : 1f);
        }

        View playPause = activity.findViewById(R.id.mobile_mini_play_pause);
        if (playPause != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playPause.getLayoutParams();
            lp.width = buttonSize;
            lp.height = lp.width;
            // bar: centered at the end, 48 dp in from the end edge to clear the close button
            lp.gravity = bar ? Gravity.CENTER_VERTICAL | Gravity.END : Gravity.TOP | Gravity.START;
            // The 48 dp end margin equals the close button's 36 dp plus its 6 dp insets on both
            // sides. This puts play/pause just left of close.
            lp.setMargins(bar ? 0 : inset, bar ? 0 : inset, bar ? Math.round(48f * d) : inset, bar ? 0 : inset);
            playPause.setLayoutParams(lp);
        }

        // The progress line: the app's progress color on the bars, red otherwise.
        ProgressBar progress = activity.findViewById(R.id.mobile_mini_progress);
        if (progress != null) {
            progress.setProgressTintList(ColorStateList.valueOf(
                    bar ? ContextCompat.getColor(activity, R.color.mobile_color_progress) : Color.RED));
        }

        // The collapsed title/channel: shown on the minimal bars only, vertically centered; beside the
        // picture on minimal 2, over the video with a soft shadow on minimal.
        View mobileText = activity.findViewById(R.id.mobile_mini_text);
        if (mobileText != null) {
            mobileText.setVisibility(bar ? View.VISIBLE : View.GONE);
            if (bar) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mobileText.getLayoutParams();
                boolean minimal = type(activity) == MINIMAL;
                lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                // Space kept free at the end for the two buttons and their margins. MINIMAL
                // reserves 16 dp more than MINIMAL2.
                int right = minimal ? Math.round(124f * d) : Math.round(108f * d); // clear the end buttons + margin
                // MINIMAL text spans the whole card, over the video. MINIMAL2 text takes what is
                // left beside the picture. At density 2 with a 1032 px card and a 228 px picture,
                // MINIMAL2 gets 1032 - 228 - 216 = 588 px of width and a 248 px start margin.
                int width = minimal ? cardWidth(activity) : cardWidth(activity) - width(activity);
                lp.width = width - right;
                lp.setMarginStart(minimal ? Math.round(14f * d) : width(activity) + Math.round(10f * d));
                mobileText.setLayoutParams(lp);
                // a soft shadow for legibility over the video on minimal
                int[] labels = { R.id.mobile_mini_title, R.id.mobile_mini_channel };
                for (int id : labels) {
                    TextView label = activity.findViewById(id);
                    if (label != null) {
                        // A zero radius clears the shadow. This matters when switching from
                        // MINIMAL to MINIMAL2, since the shadow would otherwise remain.
                        label.setShadowLayer(minimal ? 4f * d : 0f, 0, minimal ? d : 0f, 0xCC000000);
                    }
                }
            }
        }
    }

    /** Adds/removes the frosted glass behind the player on the minimal 2 bar. */
    private static void frost(ViewGroup card, boolean frosted, Activity activity) {
        // The tag makes the call idempotent: turning frost off removes the one tagged layer, and
        // turning it on when one is already there does nothing.
        View existing = card.findViewWithTag("mini_frost");
        if (!frosted) {
            if (existing != null) {
                card.removeView(existing);
            }
            return;
        }
        if (existing != null) {
            return;
        }
        GlassView glass = new GlassView(activity);
        glass.setTag("mini_frost");
        // Sample the blur target; fall back to the channel glass source.
        View source = activity.findViewById(R.id.mobile_blur_target);
        // If neither view exists, or the found view is not a GlassSource, the glass gets a null
        // source.
        if (source == null) {
            source = activity.findViewById(R.id.mobile_channel_glass_source);
        }
        glass.setSource(source instanceof GlassSource ? (GlassSource) source : null);
        // Index 0 so the other children draw on top.
        card.addView(glass, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The minimal bar's scrim: a horizontal dark gradient over the whole card, added just above the
     * player frame so the text and buttons read on it. Removed on any other type.
     */
    private static void scrim(ViewGroup card, boolean active) {
        // The same tag pattern as frost: at most one scrim per card, removed as soon as the type
        // is no longer MINIMAL.
        View existing = card.findViewWithTag("mini_scrim");
        if (!active) {
            if (existing != null) {
                card.removeView(existing);
            }
            return;
        }
        if (existing != null) {
            return;
        }
        View scrim = new View(card.getContext());
        scrim.setTag("mini_scrim");
        // The gradient is darkest at the start edge, under the text, lighter in the middle, and
        // darker again at the end, under the buttons.
        GradientDrawable fade = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xD9000000, 0x8C000000, 0x33000000, 0xA6000000 });
        scrim.setBackground(fade);
        // The scrim is decoration only, so accessibility services skip it.
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserted right after the frame so it draws over the video but under later children such
        // as the text and buttons. If the frame is not a direct child of the card, indexOfChild
        // gives -1 and the scrim goes in at index 0.
        card.addView(scrim, card.indexOfChild(card.findViewById(R.id.mobile_mini_player_frame)) + 1,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Start offset of the picture on the bars; currently none. */
    public static int pictureOffset(Context context) {
        // Always 0, so the MINIMAL2 picture sits flush at the card's start.
        return 0;
    }

    /** Binds the current video's title + channel to the minimal bar's text. */
    public static void bindText(Activity activity) {
        // Does nothing on the frame layout, where apply() hides the text.
        if (!isBar(activity)) {
            return;
        }
        TextView title = activity.findViewById(R.id.mobile_mini_title);
        TextView channel = activity.findViewById(R.id.mobile_mini_channel);
        // If any label or the video is missing, the labels keep their previous text.
        Video video = MiniPlayerBridge.getVideo();
        if (title == null || channel == null || video == null) {
            return;
        }
        set(title, video.getTitle());
        set(channel, video.getAuthor());
    }

    /** Sets the label only when its text changed. */
    private static void set(TextView view, CharSequence text) {
        // Compares string forms, so styling differences are ignored and an unchanged title causes
        // no setText call or relayout.
        if (!String.valueOf(view.getText()).equals(String.valueOf(text))) {
            view.setText(text);
        }
    }
}
