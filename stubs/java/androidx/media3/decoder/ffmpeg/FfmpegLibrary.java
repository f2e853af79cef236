/*
 * Stand-in for FfmpegLibrary of media3's FFmpeg decoder extension (media3-decoder-ffmpeg), which
 * is not published to Maven: it is built from source together with FFmpeg's native libraries. This
 * build has no FFmpeg decoder, so it answers that FFmpeg decodes no format, and the caller falls
 * back to the platform's decoders. Only the member the app calls; no state.
 */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {
    }

    /** Whether the FFmpeg decoder can decode the MIME type: never, as none is built in here. */
    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
