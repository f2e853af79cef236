/*
 * Declares one caption track of a video: where to fetch it, its language and whether it is
 * auto-generated ("asr" type).
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaSubtitle {
    String getBaseUrl();
    String getLanguageCode();
    String getMimeType();
    String getName();
    /**
     * "asr" for auto-generated tracks, else null.
     */
    String getType();
    String getVssId();
}
