/*
 * Writes a static DASH manifest (MPD) for a finished video from its adaptive streams: one
 * adaptation set per MIME type (and per audio language), one representation per stream with its
 * codecs, bitrate, size or sample rate, URL and the index and init byte ranges (a stream without
 * ranges is one whole segment). Streams without a URL can't be described and are left out. Each
 * builder is used once.
 */
package com.dortevo.youtubeapi.formatbuilders.mpdbuilder;

import com.dortevo.mediaserviceinterfaces.data.MediaFormat;
import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YouTubeMPDBuilder {
    private final MediaItemFormatInfo mInfo;

    private YouTubeMPDBuilder(MediaItemFormatInfo info) {
        mInfo = info;
    }

    public static YouTubeMPDBuilder from(MediaItemFormatInfo info) {
        return new YouTubeMPDBuilder(info);
    }

    public InputStream build() {
        return new ByteArrayInputStream(buildText().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the manifest text (package-private). First it groups the usable formats in a
     * LinkedHashMap, so adaptation sets come out in the order their first format appears. Then it
     * writes one AdaptationSet per group, with the streams of each group inside it.
     */
    String buildText() {
        Map<String, List<MediaFormat>> sets = new LinkedHashMap<>();
        List<MediaFormat> formats = mInfo.getAdaptiveFormats();
        // A null format list is read as empty, which gives a valid MPD whose Period holds no
        // adaptation sets.
        for (int i = 0; formats != null && i < formats.size(); i++) {
            MediaFormat format = formats.get(i);
            // A format with no URL has nothing to point BaseURL at. One with no MIME type can't be
            // keyed, and can't be sent down the video or audio branch.
            if (format == null || format.getUrl() == null || format.getMimeType() == null) {
                continue;
            }
            // The key is the bare MIME type, plus "|" and the language when the stream has an
            // audio track. For example, "audio/mp4; codecs=\"mp4a.40.2\"" with track "en.4" gives
            // the key "audio/mp4|en", while a video stream gives just "video/mp4".
            String key = mimeType(format) + (format.getLanguage() != null ? "|" + format.getLanguage() : "");
            sets.computeIfAbsent(key, k -> new ArrayList<>()).add(format);
        }
        StringBuilder mpd = new StringBuilder();
        mpd.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"")
                .append(" type=\"static\" minBufferTime=\"PT1.500S\" mediaPresentationDuration=\"PT")
                .append(lengthSeconds()).append("S\">\n")
                .append("<Period duration=\"PT").append(lengthSeconds()).append("S\">\n");
        // Adaptation set ids run 0, 1, 2… in map order.
        int id = 0;
        for (Map.Entry<String, List<MediaFormat>> set : sets.entrySet()) {
            // Splitting the key on "|" gets back the MIME type in key[0]; key[1] exists only when
            // a language was appended.
            String[] key = set.getKey().split("\\|");
            mpd.append("<AdaptationSet id=\"").append(id++).append("\" mimeType=\"").append(key[0])
                    .append("\" subsegmentAlignment=\"true\"");
            if (key.length > 1) {
                mpd.append(" lang=\"").append(escape(key[1])).append('"');
            }
            mpd.append(">\n");
            for (MediaFormat format : set.getValue()) {
                appendRepresentation(mpd, format);
            }
            mpd.append("</AdaptationSet>\n");
        }
        return mpd.append("</Period>\n</MPD>\n").toString();
    }

    private void appendRepresentation(StringBuilder mpd, MediaFormat format) {
        mpd.append("<Representation id=\"").append(escape(format.getITag())).append("\" codecs=\"")
                .append(escape(codecs(format))).append("\" bandwidth=\"").append(orZero(format.getBitrate())).append('"');
        // Every MIME type not starting with "video/" takes the audio branch. That branch always
        // declares two channels.
        if (format.getMimeType().startsWith("video/")) {
            mpd.append(" width=\"").append(orZero(format.getWidth())).append("\" height=\"").append(orZero(format.getHeight())).append('"');
            if (format.getFps() != null) {
                mpd.append(" frameRate=\"").append(escape(format.getFps())).append('"');
            }
            mpd.append(">\n");
        } else {
            if (format.getAudioSamplingRate() != null) {
                mpd.append(" audioSamplingRate=\"").append(escape(format.getAudioSamplingRate())).append('"');
            }
            mpd.append(">\n<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n");
        }
        mpd.append("<BaseURL>").append(escape(format.getUrl())).append("</BaseURL>\n");
        // Both ranges are needed for SegmentBase. Without them the representation is only a
        // BaseURL, so the player fetches it as one whole segment.
        if (format.getIndex() != null && format.getInit() != null) {
            mpd.append("<SegmentBase indexRange=\"").append(escape(format.getIndex())).append("\">\n")
                    .append("<Initialization range=\"").append(escape(format.getInit())).append("\"/>\n")
                    .append("</SegmentBase>\n");
        }
        mpd.append("</Representation>\n");
    }

    /** "video/mp4; codecs=\"avc1.4d401f\"" gives "video/mp4". */
    private static String mimeType(MediaFormat format) {
        // A MIME type with no ";" comes back whole, trimmed.
        return format.getMimeType().split(";")[0].trim();
    }

    /** "video/mp4; codecs=\"avc1.4d401f\"" gives "avc1.4d401f". */
    private static String codecs(MediaFormat format) {
        String mime = format.getMimeType();
        int start = mime.indexOf("codecs=");
        return start < 0 ? "" : mime.substring(start + 7).replace("\"", "").trim();
    }

    private String lengthSeconds() {
        String length = mInfo.getLengthSeconds();
        // Anything but plain digits, such as null or "12.5", becomes "0", so both durations read
        // PT0S.
        return length != null && length.matches("\\d+") ? length : "0";
    }

    private static String orZero(String value) {
        // A missing bitrate, width or height is written as "0" rather than being left out.
        return value != null ? escape(value) : "0";
    }

    private static String escape(String value) {
        // "&" is replaced first so that the "&" inside entities added later is not escaped again;
        // null gives "".
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
