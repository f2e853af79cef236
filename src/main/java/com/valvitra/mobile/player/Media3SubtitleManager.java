/*
 * Turns the cues from player callbacks into one merged text cue and applies the user's subtitle
 * settings. It draws that cue either on the SubtitleView or, when the glass style is chosen, on a
 * TextView card laid over the SubtitleView's area. Each cue update runs through
 * forceCenterAlignment, which removes text already shown in rolling captions and can add a smaller
 * second line. The constructor registers for settings changes and applies the style at once, and
 * each change re-applies it and can switch glass mode on or off. A layout listener on the
 * SubtitleView keeps the card's box sized and placed over it.
 */
package com.valvitra.mobile.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.exoplayer.other.SubtitleStyle;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;
import com.valvitra.mobile.ui.common.GlassDrawable;
import com.valvitra.mobile.ui.common.GlassSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Renders subtitle cues on a Media3 {@link SubtitleView}, optionally inside a glass card.
 *
 * <p>{@link #setSecondLine} appends an optional line below the primary cue block.</p>
 */
public class Media3SubtitleManager implements Player.Listener, DataChangeBase.OnDataChange {
    /**
     * Marks the glass container so that a later manager built on the same root can find and remove
     * it.
     */
    private static final String GLASS_TAG = "meetube_caption_glass";
    private final Context mContext;
    private final SubtitleView mSubtitleView;
    private final PlayerData mPlayerData;
    /**
     * Last caption line kept between cue updates so that the next cue can drop the text it
     * repeats; null until the first text cue arrives.
     */
    private CharSequence mSubsBuffer;
    private Supplier<CharSequence> mSecondLine;
    /**
     * mGlassBox and mGlassCard stay null when no usable glass source is given, and every glass
     * path checks for that.
     */
    private FrameLayout mGlassBox;

    private TextView mGlassCard;
    /**
     * True only when a card exists and the chosen non-system style uses the glass background
     * colour; set in configureSubtitleView.
     */
    private boolean mGlass;

    public Media3SubtitleManager(SubtitleView subtitleView) {
        this(subtitleView, null);
    }

    public Media3SubtitleManager(SubtitleView subtitleView, GlassSource glassSource) {
        mContext = subtitleView.getContext();
        mSubtitleView = subtitleView;
        mPlayerData = PlayerData.instance(mContext);
        // The card is added as a sibling of the source, so it is only built when the source has a
        // ViewGroup parent.
        if (glassSource != null && glassSource.getParent() instanceof ViewGroup) {
            addGlassCard((ViewGroup) glassSource.getParent(), glassSource);
        }

        // The style is configured after the card is created, because glass mode depends on
        // mGlassCard being non-null.
        mPlayerData.setOnChange(this);
        configureSubtitleView();
    }

    private void addGlassCard(ViewGroup root, GlassSource glassSource) {
        // Removes a card left by an earlier manager so the root never holds two of them.
        View oldCard = root.findViewWithTag(GLASS_TAG);
        if (oldCard != null) root.removeView(oldCard);
        float density = mContext.getResources().getDisplayMetrics().density;
        mGlassBox = new FrameLayout(mContext);
        mGlassBox.setTag(GLASS_TAG);
        mGlassBox.setVisibility(View.GONE);
        mGlassBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mGlassCard = new TextView(mContext);
        mGlassCard.setGravity(Gravity.CENTER);
        mGlassCard.setIncludeFontPadding(false);
        mGlassCard.setLineSpacing(0f, 1.1f);
        // With a density of 2 this gives a 24 px radius, 24 px side padding and 12 px top and
        // bottom padding.
        float radius = 12f * density;
        int hPadding = Math.round(radius);
        int padding = Math.round(6f * density);
        mGlassCard.setPadding(hPadding, padding, hPadding, padding);
        GlassDrawable.applyCard(mGlassCard, glassSource,
                ContextCompat.getColor(mContext, R.color.subtitle_glass), radius);
        mGlassBox.addView(mGlassCard, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Placed right after the glass source so it draws above it; it stays 0x0 until fitGlassBox
        // sizes it.
        root.addView(mGlassBox, root.indexOfChild(glassSource) + 1, new ViewGroup.LayoutParams(0, 0));
        mSubtitleView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fitGlassBox());
    }

    /** Align the render box to the area where SubtitleView drew, and place the card per saved position. */
    private void fitGlassBox() {
        // The parent's window position is needed below, so nothing is done until the box is
        // attached.
        if (mGlassBox == null || mGlassCard == null || !(mGlassBox.getParent() instanceof View)) {
            return;
        }
        int width = mSubtitleView.getWidth();
        int height = mSubtitleView.getHeight();
        int[] subLoc = new int[2];
        int[] parentLoc = new int[2];
        mSubtitleView.getLocationInWindow(subLoc);
        ((View) mGlassBox.getParent()).getLocationInWindow(parentLoc);
        // Translation moves the box onto the SubtitleView in the parent's coordinates: a view at
        // (100,50) in a parent at (0,20) gives (100,30).
        mGlassBox.setTranslationX(subLoc[0] - parentLoc[0]);
        mGlassBox.setTranslationY(subLoc[1] - parentLoc[1]);
        ViewGroup.LayoutParams lp = mGlassBox.getLayoutParams();
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            mGlassBox.setLayoutParams(lp);
        }
        LayoutParams cardLp = (LayoutParams) mGlassCard.getLayoutParams();
        // Height 1080 with position 0.08 gives a margin of round(86.4) = 86 px, and a width of
        // 1920 allows the card 1728 px.
        int bottomMargin = Math.round(height * mPlayerData.getSubtitlePosition());
        int maxWidth = Math.round(width * 0.9f);
        if (cardLp.bottomMargin != bottomMargin || mGlassCard.getMaxWidth() != maxWidth) {
            cardLp.bottomMargin = bottomMargin;
            mGlassCard.setLayoutParams(cardLp);
            mGlassCard.setMaxWidth(maxWidth);
        }
        // Uses the same 0.0533 height fraction as setTextSize, so 1080 px at scale 1 gives about
        // 57.6 px; a zero height skips the update.
        float textSize = height * 0.0533f * mPlayerData.getSubtitleScale();
        if (textSize > 0 && mGlassCard.getTextSize() != textSize) {
            mGlassCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    public void onDataChange() {
        configureSubtitleView();
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        if (mSubtitleView != null) {
            // Every text cue is merged into one cue here, and mSubsBuffer is updated as a side
            // effect.
            List<Cue> cues = forceCenterAlignment(cueGroup.cues);
            if (mGlass && mGlassCard != null) {
                CharSequence text = null;
                // The last non-null text wins, which is the merged cue because
                // forceCenterAlignment appends it last.
                for (Cue c : cues) {
                    if (c.text != null) {
                        text = c.text;
                    }
                }
                // Clears the SubtitleView so that the text is not drawn twice.
                mSubtitleView.setCues(Collections.emptyList());
                mGlassCard.setText(text);
                showGlass(!TextUtils.isEmpty(text));
            } else {
                mSubtitleView.setCues(cues);
            }
        }
    }

    private void showGlass(boolean visible) {
        if (mGlassBox == null) return;
        // The card stays hidden when glass mode is off or the SubtitleView is hidden, whatever the
        // caller asks.
        visible = visible && mGlass && mSubtitleView.getVisibility() == View.VISIBLE;
        if (visible) fitGlassBox();
        mGlassBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSecondLine(Supplier<CharSequence> secondLine) {
        mSecondLine = secondLine;
    }

    public void show(boolean show) {
        if (mSubtitleView != null) {
            mSubtitleView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Shows the card again only if it still holds text from the last cue.
            showGlass(show && mGlassCard != null && !TextUtils.isEmpty(mGlassCard.getText()));
        }
    }

    private List<Cue> forceCenterAlignment(List<Cue> cues) {
        List<Cue> result = new ArrayList<>();
        SpannableStringBuilder primary = new SpannableStringBuilder();
        for (Cue cue : cues) {
            if (cue.text == null) {
                result.add(cue);
                continue;
            }

            String text = cue.text.toString();

            // A line ending in a newline or a space is only stored as the buffer and never shown.
            if (Helpers.endsWithAny(text, "\n", " ")) {
                mSubsBuffer = text;
                continue;
            }

            // With buffer "hello" and text "hello\nworld", "world" is shown and becomes the
            // buffer; with more than two lines the whole text becomes the buffer.
            if (text.contains("\n")) {
                // Multi-line cue: drop the repeated previous line and keep the last line as the new buffer.
                CharSequence base = mSubsBuffer;
                addLine(primary, base != null && text.contains(base)
                        ? text.replace(base, "").replace("\n", "") : text);
                String[] split = text.split("\n");
                text = split.length == 2 ? split[1] : text;
                mSubsBuffer = text;
            } else {
                // Strip auto-captions rolling repeat only when repeat buffer present.
                CharSequence base = mSubsBuffer;
                // With buffer "hello" and text "hello there", the text becomes " there", which is
                // both shown and stored as the new buffer.
                if (base != null) {
                    text = text.replace(base, "");
                }
                addLine(primary, text);
                mSubsBuffer = text;
            }
        }

        CharSequence secondLine = null;
        // The second line is fetched only when there is primary text, so it never appears alone.
        if (primary.length() > 0 && mSecondLine != null) {
            secondLine = mSecondLine.get();
        }

        // Skipped when it matches the primary text apart from leading and trailing whitespace;
        // start is one past the old length, so the spans skip the newline.
        if (!TextUtils.isEmpty(secondLine) && !TextUtils.equals(
                secondLine.toString().trim(), primary.toString().trim())) {
            int start = primary.length() + 1;
            primary.append("\n").append(secondLine);
            primary.setSpan(new RelativeSizeSpan(0.8f), start, primary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The mask keeps the RGB and caps alpha at 0xD9, so opaque white becomes 0xD9FFFFFF.
            primary.setSpan(new ForegroundColorSpan(secondColor() & 0xD9FFFFFF), start, primary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Cues without text, such as bitmap cues, come first and the one merged text cue comes
        // last.
        if (primary.length() > 0) {
            result.add(new Cue.Builder().setText(primary).build());
        }
        return result;
    }

    /**
     * Uses the system caption foreground when the system style is chosen and the service exists,
     * white when the system style is chosen without the service, and otherwise the style's colour
     * resource.
     */
    private int secondColor() {
        SubtitleStyle style = mPlayerData.getSubtitleStyle();
        if (style.isSystem()) {
            CaptioningManager manager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
            if (manager != null) {
                return manager.getUserStyle().foregroundColor;
            }
        }
        return style.isSystem() ? Color.WHITE : ContextCompat.getColor(mContext, style.subsColorResId);
    }

    /**
     * Empty lines are skipped, and a newline goes only between lines, never first.
     */
    private static void addLine(SpannableStringBuilder acc, CharSequence line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }

        if (acc.length() > 0) {
            acc.append('\n');
        }
        acc.append(line);
    }

    private void configureSubtitleView() {
        if (mSubtitleView != null) {
            // Styling embedded in the stream is turned off so that the user's chosen style
            // applies.
            mSubtitleView.setApplyEmbeddedStyles(false);
            SubtitleStyle style = mPlayerData.getSubtitleStyle();
            if (style.isSystem()) {
                applySystemStyle();
            } else {
                applyStyle(style);
            }
            mSubtitleView.setBottomPaddingFraction(mPlayerData.getSubtitlePosition());
            boolean wantGlass = mGlassCard != null && !style.isSystem()
                    && style.backgroundColorResId == R.color.subtitle_glass;
            // On a mode switch the card is cleared and hidden so that text from the old mode never
            // shows; the next cue refills it. Either flag being true requires a card, so
            // mGlassCard is set here.
            if (wantGlass != mGlass) {
                mGlass = wantGlass;
                mGlassCard.setText(null);
                showGlass(false);
            }
            if (wantGlass) {
                mGlassCard.setTextColor(ContextCompat.getColor(mContext, style.subsColorResId));
                fitGlassBox();
            }
        }
    }

    private void applyStyle(SubtitleStyle subStyle) {
        int foregroundColor = ContextCompat.getColor(mContext, subStyle.subsColorResId);
        // Custom styles always use a black edge.
        int edgeColor = ContextCompat.getColor(mContext, R.color.black);
        int backgroundColor = ContextCompat.getColor(mContext, subStyle.backgroundColorResId);

        // Transparent window color for SubtitleView.
        CaptionStyleCompat style = new CaptionStyleCompat(
                foregroundColor, backgroundColor, Color.TRANSPARENT,
                subStyle.captionStyle, edgeColor, Typeface.DEFAULT);
        mSubtitleView.setStyle(style);
        // Custom styles use a system scale of 1.
        setTextSize(1);
    }

    private void applySystemStyle() {
        CaptioningManager manager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        // Without the captioning service the view's style and text size stay as they were.
        if (manager != null) {
            CaptioningManager.CaptionStyle systemStyle = manager.getUserStyle();

            CaptionStyleCompat style = new CaptionStyleCompat(systemStyle.foregroundColor,
                    systemStyle.backgroundColor, systemStyle.windowColor, systemStyle.edgeType,
                    systemStyle.edgeColor, systemStyle.getTypeface());
            mSubtitleView.setStyle(style);
            setTextSize(manager.getFontScale());
        }
    }

    private void setTextSize(float systemScale) {
        // A fraction of the view height: subtitle scale 1.2 with system scale 1.5 gives 0.0533 ×
        // 1.8 ≈ 0.096.
        mSubtitleView.setFractionalTextSize(0.0533f * mPlayerData.getSubtitleScale() * systemScale);
    }
}
