/*
 * One look for subtitles: text colour, background colour and edge type (CaptionStyleCompat's), or
 * the system's caption settings. The presets are fixed; the chosen one is stored by PlayerData.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.other;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SubtitleStyle {
    /** androidx.media3.ui.CaptionStyleCompat edge types. */
    private static final int EDGE_NONE = 0;
    private static final int EDGE_OUTLINE = 1;
    private static final int EDGE_DROP_SHADOW = 2;
    private static final List<SubtitleStyle> sPresets = Collections.unmodifiableList(Arrays.asList(
            new SubtitleStyle(R.color.subtitle_white, R.color.subtitle_transparent, EDGE_DROP_SHADOW, false),
            new SubtitleStyle(R.color.subtitle_white, R.color.subtitle_semi_black, EDGE_NONE, false),
            new SubtitleStyle(R.color.subtitle_white, R.color.subtitle_glass, EDGE_NONE, false),
            new SubtitleStyle(R.color.subtitle_yellow, R.color.subtitle_transparent, EDGE_OUTLINE, false),
            new SubtitleStyle(R.color.subtitle_white, R.color.subtitle_transparent, EDGE_NONE, true)));
    public final int subsColorResId;
    public final int backgroundColorResId;
    public final int captionStyle;
    private final boolean mIsSystem;

    public SubtitleStyle(int subsColorResId, int backgroundColorResId, int captionStyle, boolean isSystem) {
        this.subsColorResId = subsColorResId;
        this.backgroundColorResId = backgroundColorResId;
        this.captionStyle = captionStyle;
        mIsSystem = isSystem;
    }

    public static List<SubtitleStyle> presets() {
        return sPresets;
    }

    /**
     * Follow the phone's accessibility caption settings instead of this style's colours.
     */
    public boolean isSystem() {
        return mIsSystem;
    }
}
