/*
 * Declares one stream of a video: its URL, MIME type with codecs, itag and byte length, plus
 * what the DASH manifest needs (size, bitrate, index and init ranges). Values are strings as
 * they come from the player answer; a missing one is null.
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaFormat {
    String getUrl();
    /**
     * Like "audio/mp4; codecs=\"mp4a.40.2\"".
     */
    String getMimeType();
    String getITag();
    String getClen();
    String getBitrate();
    String getWidth();
    String getHeight();
    String getFps();
    String getIndex();
    String getInit();
    String getAudioSamplingRate();
    String getLanguage();
    /**
     * True for the dynamic-range-compressed ("stable volume") variant of an audio stream.
     */
    boolean isDrc();
}
