/*
 * The transcript's track in the device's language: a track coded with that language, or with it and a region, and
 * not one whose code only starts with the same letters.
 */
package com.valvitra.mobile.ui.playback;

import com.dortevo.mediaserviceinterfaces.data.MediaSubtitle;
import com.dortevo.youtubeapi.service.data.YouTubeMediaSubtitle;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertSame;

public class TranscriptSheetTest {
    @Test
    public void theDeviceLanguagesTrackIsPickedOverOneWhoseCodeOnlyStartsWithIt() throws JSONException {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("fi"));
        try {
            MediaSubtitle filipino = track("fil"), finnish = track("fi"), finland = track("fi-FI");
            assertSame(finnish, TranscriptSheet.pick(Arrays.asList(filipino, finnish)));
            assertSame(finland, TranscriptSheet.pick(Arrays.asList(filipino, finland)));
        } finally {
            Locale.setDefault(before);
        }
    }

    private static MediaSubtitle track(String language) throws JSONException {
        return new YouTubeMediaSubtitle(new JSONObject()
                .put("baseUrl", "https://www.youtube.com/api/timedtext?v=x&lang=" + language)
                .put("languageCode", language));
    }
}
