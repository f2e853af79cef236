/*
 * Gives refresh feedback: an always-on haptic click, and an optional sound controlled by a stored
 * on/off setting. Sounds are played through one lazily built SoundPool shared by all callers. The
 * sSounds map records the pool's sound id for each raw resource, so a sound is loaded once and
 * played from the pool after that.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.view.View;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Refresh confirmation: a short haptic click, plus an optional quiet pop ({@link #play}) that is
 * off by default.
 */
public final class RefreshFeedback {
    private static final String PREFS = "meetube_app";
    private static final String KEY_SOUND = "refresh_sound";

    private static final java.util.Map<Integer, Integer> sSounds = new java.util.HashMap<>();
    private static android.media.SoundPool sPool;

    private RefreshFeedback() {}

    public static boolean isSoundOn(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SOUND, false);
    }

    public static void setSoundOn(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SOUND, on).apply();
    }

    /** Haptic confirmation, plus the bundled pop only when sound is enabled. */
    public static void play(View view) {
        Haptics.click(view);
        Context context = view.getContext().getApplicationContext();
        if (isSoundOn(context)) {
            sound(context, R.raw.refresh_pop, 0.6f);
        }
    }

    /** Plays a bundled sound unless the phone is muted; loads it once per resource. */
    public static void sound(Context context, int raw, float volume) {
        Context app = context.getApplicationContext();
        android.media.AudioManager audio = (android.media.AudioManager)
                app.getSystemService(Context.AUDIO_SERVICE);
        // Plays nothing in silent or vibrate mode, or if the audio service is unavailable.
        if (audio == null || audio.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        if (sPool == null) {
            // Created on first use and kept for the process. At most two sounds play at once.
            sPool = new android.media.SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        }
        Integer soundId = sSounds.get(raw);
        if (soundId != null) {
            sPool.play(soundId, volume, volume, 1, 0, 1f);
        } else {
            // The first request for a resource cannot play until its asynchronous load completes.
            // This listener plays it then, and a status of 0 means the load succeeded.
            sPool.setOnLoadCompleteListener((pool, id, status) -> {
                if (status == 0) {
                    pool.play(id, volume, volume, 1, 0, 1f);
                }
            });
            // The id is stored at once, so the next call plays it directly rather than loading it
            // again.
            sSounds.put(raw, sPool.load(app, raw, 1));
        }
    }
}
