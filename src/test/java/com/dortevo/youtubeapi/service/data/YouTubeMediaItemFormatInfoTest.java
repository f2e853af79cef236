/*
 * A video's format info and storyboard: a youtubei player answer gives the streams (the
 * stable-volume audio marked), a DASH manifest naming each stream with its byte ranges, the
 * storyboard sheet URLs and grid, and an unplayable answer is told apart.
 */
package com.dortevo.youtubeapi.service.data;

import com.dortevo.mediaserviceinterfaces.data.MediaItemStoryboard;
import com.dortevo.youtubeapi.common.helpers.AppClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Parses a hand-written player answer through YouTubeMediaItemFormatInfo and checks what it
 * derives: the stream list, the DASH manifest built from those streams and the storyboard built
 * from the spec string. A second answer with a non-OK playability status checks how an unplayable
 * video is reported. Neither test touches the network; the client passed to the constructor is
 * fixed in each.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeMediaItemFormatInfoTest {
    /**
     * Three adaptive streams: a 1080p video with init and index byte ranges, and itag 140 audio
     * twice, the second marked isDrc with a drc xtag in its URL; the details give a 300 s length
     * and the storyboard spec two levels after its URL template.
     */
    private static final String PLAYER = "{\"playabilityStatus\":{\"status\":\"OK\"},"
            + "\"streamingData\":{\"expiresInSeconds\":\"21540\",\"adaptiveFormats\":["
            + "{\"itag\":137,\"url\":\"https://rr1.googlevideo.com/videoplayback?itag=137&a=1\",\"mimeType\":\"video/mp4; codecs=\\\"avc1.640028\\\"\","
            + "\"bitrate\":4000000,\"width\":1920,\"height\":1080,\"fps\":30,\"initRange\":{\"start\":\"0\",\"end\":\"740\"},"
            + "\"indexRange\":{\"start\":\"741\",\"end\":\"1500\"},\"contentLength\":\"9000000\"},"
            + "{\"itag\":140,\"url\":\"https://rr1.googlevideo.com/videoplayback?itag=140\",\"mimeType\":\"audio/mp4; codecs=\\\"mp4a.40.2\\\"\","
            + "\"bitrate\":130000,\"audioSampleRate\":\"44100\",\"initRange\":{\"start\":\"0\",\"end\":\"631\"},"
            + "\"indexRange\":{\"start\":\"632\",\"end\":\"1000\"}},"
            + "{\"itag\":140,\"url\":\"https://rr1.googlevideo.com/videoplayback?itag=140&xtags=drc%3D1\",\"isDrc\":true,"
            + "\"mimeType\":\"audio/mp4; codecs=\\\"mp4a.40.2\\\"\",\"bitrate\":130000,\"initRange\":{\"start\":\"0\",\"end\":\"631\"},"
            + "\"indexRange\":{\"start\":\"632\",\"end\":\"1000\"}}]},"
            + "\"videoDetails\":{\"videoId\":\"vid1\",\"title\":\"A video\",\"author\":\"Chan\",\"lengthSeconds\":\"300\",\"isLiveContent\":false},"
            + "\"playerConfig\":{\"audioConfig\":{\"loudnessDb\":6.0}},"
            + "\"storyboards\":{\"playerStoryboardSpecRenderer\":{\"spec\":\"https://i.ytimg.com/sb/vid1/storyboard3_L$L/$N.jpg?sqp=x|"
            + "48#27#100#10#10#0#default#rs$A|160#90#60#5#5#5000#M$M#rs$B\"}}}";

    @Test
    public void playerAnswerGivesStreamsManifestAndStoryboard() throws Exception {
        YouTubeMediaItemFormatInfo info = new YouTubeMediaItemFormatInfo(new JSONObject(PLAYER), AppClient.ANDROID_VR, false);
        // All three streams are kept; the two audio copies share itag 140 and differ only by
        // isDrc.
        assertEquals(3, info.getAdaptiveFormats().size());
        assertFalse(info.getAdaptiveFormats().get(1).isDrc());
        assertTrue(info.getAdaptiveFormats().get(2).isDrc());
        assertFalse(info.isUnplayable());
        assertEquals(0.501f, info.getVolumeLevel(), 0.001f);

        String mpd = read(info.createMpdStream());
        // lengthSeconds 300 becomes the ISO 8601 duration PT300S.
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT300S\""));
        assertTrue(mpd.contains("<Representation id=\"137\" codecs=\"avc1.640028\" bandwidth=\"4000000\" width=\"1920\" height=\"1080\""));
        // The index range 741 to 1500 becomes the SegmentBase attribute.
        assertTrue(mpd.contains("<SegmentBase indexRange=\"741-1500\">"));
        // The ampersand in the stream URL is escaped as &amp; so the manifest stays valid XML.
        assertTrue(mpd.contains("itag=137&amp;a=1"));

        MediaItemStoryboard board = info.createStoryboard();
        // Group 2 of the spec's second level: $L becomes 1, $N becomes M2 from the level's M$M
        // name, and the level's rs$B signature is appended as sigh.
        assertEquals("https://i.ytimg.com/sb/vid1/storyboard3_L1/M2.jpg?sqp=x&sigh=rs$B", board.getGroupUrl(2));
        // Column count and per-image duration come from that same level's 5 and 5000 fields.
        assertEquals(5, board.getGroupSize().getColCount());
        assertEquals(5000, board.getGroupSize().getDurationEachMS());
    }

    @Test
    public void unplayableAnswerIsTold() throws Exception {
        // LOGIN_REQUIRED with a bot-check reason and no streamingData at all.
        YouTubeMediaItemFormatInfo info = new YouTubeMediaItemFormatInfo(new JSONObject(
                "{\"playabilityStatus\":{\"status\":\"LOGIN_REQUIRED\",\"reason\":\"Sign in to confirm you're not a bot\"}}"),
                AppClient.WEB, false);
        assertTrue(info.isUnplayable());
        assertTrue(info.isBotCheckRequired());
        // With no stream data the info holds no media.
        assertFalse(info.containsMedia());
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
