/*
 * The player's stored settings (SharedPreferences "player_data"): subtitle look, size and height,
 * pitch and the seek step. One instance per process; writes are applied at once and then told to
 * the listeners of DataChangeBase.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.exoplayer.other.SubtitleStyle;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import java.util.List;

public class PlayerData extends DataChangeBase {
    private static final String PREFS = "player_data";
    private static final String SUBTITLE_STYLE = "subtitle_style";
    private static final String SUBTITLE_SCALE = "subtitle_scale";
    private static final String SUBTITLE_POSITION = "subtitle_position";
    private static final String PITCH = "pitch";
    private static final String SEEK_INCREMENT_MS = "seek_increment_ms";
    private static PlayerData sInstance;
    private final SharedPreferences mPrefs;

    private PlayerData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads asking first cannot make two instances, each with its own
     * listener list; the private constructor keeps only the application context, so the singleton
     * holds no activity.
     */
    public static synchronized PlayerData instance(Context context) {
        if (sInstance == null) {
            sInstance = new PlayerData(context);
        }
        return sInstance;
    }

    public SubtitleStyle getSubtitleStyle() {
        List<SubtitleStyle> presets = SubtitleStyle.presets();
        // The stored value is an index into SubtitleStyle.presets(), not the colours themselves,
        // so reordering that list changes which look every saved index means.
        int index = mPrefs.getInt(SUBTITLE_STYLE, 0);
        // An index outside the list (for example 7 with five presets, or -1) falls back to preset
        // 0, white text with a drop shadow.
        return presets.get(index >= 0 && index < presets.size() ? index : 0);
    }

    public void setSubtitleStyle(SubtitleStyle style) {
        // SubtitleStyle does not override equals, so only the preset instances themselves are
        // found; a new SubtitleStyle with the same values gives -1 and the call stores nothing and
        // tells no listener.
        int index = SubtitleStyle.presets().indexOf(style);
        if (index >= 0) {
            mPrefs.edit().putInt(SUBTITLE_STYLE, index).apply();
            onDataChange();
        }
    }

    /** Text size as a multiple of the normal size. */
    public float getSubtitleScale() {
        // 1.0 is the normal size; 1.5 would draw text half again as large.
        return mPrefs.getFloat(SUBTITLE_SCALE, 1.0f);
    }

    public void setSubtitleScale(float scale) {
        // apply() updates the in-memory preferences at once and writes to disk later, so listeners
        // called on the next line already read the new value.
        mPrefs.edit().putFloat(SUBTITLE_SCALE, scale).apply();
        onDataChange();
    }

    /** Gap under the subtitles as a fraction of the video height. */
    public float getSubtitlePosition() {
        // The default 0.08 leaves about 86 px under the text on a 1080 px high video (0.08 × 1080
        // = 86.4).
        return mPrefs.getFloat(SUBTITLE_POSITION, 0.08f);
    }

    public void setSubtitlePosition(float position) {
        mPrefs.edit().putFloat(SUBTITLE_POSITION, position).apply();
        onDataChange();
    }

    public float getPitch() {
        return mPrefs.getFloat(PITCH, 1.0f);
    }

    public void setPitch(float pitch) {
        mPrefs.edit().putFloat(PITCH, pitch).apply();
        onDataChange();
    }

    public long getSeekIncrementMs() {
        // The default 10_000 ms moves ten seconds per seek step.
        return mPrefs.getLong(SEEK_INCREMENT_MS, 10_000);
    }

    public void setSeekIncrementMs(long ms) {
        mPrefs.edit().putLong(SEEK_INCREMENT_MS, ms).apply();
        onDataChange();
    }
}
