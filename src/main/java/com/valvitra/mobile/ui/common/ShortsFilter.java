/*
 * Detects Shorts either by the isShorts flag or by the shape of id-less tiles, strips them from
 * lists, recognises Shorts shelves, and rebuilds the shared Playlist around a clicked Short. Tile
 * detection turns the playlist params from URL-safe Base64 into protobuf bytes and walks them with
 * the nested ProtoReader, which yields null instead of throwing on malformed data. withoutShorts
 * and isShortsSection both go through isShort, so changing it changes list filtering and shelf
 * detection together.
 */
package com.valvitra.mobile.ui.common;

import android.util.Base64;

import com.dortevo.smartyoutubetv2.common.app.models.data.Playlist;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shorts detection and filtering for video lists, and seeding of the shared player
 * queue around a clicked Short.
 */
public final class ShortsFilter {
    private ShortsFilter() {
    }

    /** Whether this video is a YouTube Short: either flagged or shaped like a Shorts tile. */
    public static boolean isShort(Video video) {
        return video != null && (video.isShorts || isShortsTile(video));
    }

    /** Field-shape Shorts detection for an id-less tile: Shorts tab params, or a
     *  nested/channel tile named "Shorts". */
    static boolean isShortsTile(Video video) {
        // A tile with a video or playlist id is judged in isShort only by its isShorts flag.
        if (video.videoId != null || video.playlistId != null) {
            return false;
        }
        // Params are checked first. In the fallback below, && binds tighter than ||, so the name
        // test needs nested items, or a channelId together with params.
        if (isShortsTabParams(video.playlistParams)) {
            return true;
        }
        // Name fallback only for tiles with nested items or channel tiles carrying params.
        return (video.hasNestedItems() || video.channelId != null && video.playlistParams != null)
                && isShortsName(video.getTitle());
    }

    /** Decodes the tile's params as protobuf and looks for the Shorts markers. Decode
     *  failures count as "not Shorts". */
    static boolean isShortsTabParams(String params) {
        // Null when params are empty or do not decode.
        byte[] wire = decodeParams(params);
        if (wire == null) {
            return false;
        }
        // Field 110 is searched along two nested paths. A field 14 of any wire type inside its
        // field 2, or inside its field 1 a field 19, is enough.
        byte[] navigation = ProtoReader.field(wire, 110);
        if (navigation != null) {
            byte[] watch = ProtoReader.field(navigation, 2);
            if (watch != null && ProtoReader.has(watch, 14)) {
                return true;
            }
            byte[] first = ProtoReader.field(navigation, 1);
            if (first != null && ProtoReader.has(first, 19)) {
                return true;
            }
        }
        // Otherwise top-level field 2 must decode to exactly lowercase "shorts". This test is
        // case-sensitive, unlike isShortsName.
        byte[] name = ProtoReader.field(wire, 2);
        return name != null && "shorts".equals(new String(name, StandardCharsets.UTF_8));
    }

    private static byte[] decodeParams(String params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            // URL-decoding first undoes percent escapes. The URL-safe alphabet is then mapped to
            // the standard one before Base64.DEFAULT decodes. Bad input throws and is caught
            // below.
            String raw = URLDecoder.decode(params, "UTF-8");
            return Base64.decode(raw.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isShortsName(CharSequence title) {
        if (title == null) {
            return false;
        }
        String name = title.toString().trim();
        // Trimmed and case-insensitive, so " #shorts " matches but "Shorts feed" does not.
        return "Shorts".equalsIgnoreCase(name) || "#Shorts".equalsIgnoreCase(name);
    }

    /**
     * @return the input list with every Short removed, or the SAME list instance when there
     *         is nothing to remove. Null-safe — returns {@code null}.
     */
    public static List<Video> withoutShorts(List<Video> videos) {
        // Scanning first means the common no-Shorts case allocates nothing. Callers get either
        // their own list back or a new one.
        if (videos == null || !containsShort(videos)) {
            return videos;
        }
        // Null elements are kept, since isShort(null) is false.
        List<Video> kept = new ArrayList<>(videos.size());
        for (Video video : videos) {
            if (!isShort(video)) {
                kept.add(video);
            }
        }
        return kept;
    }

    /**
     * Whether a shelf is a Shorts section: its title is "Shorts" or matches the section name,
     * and every non-null video in it is a Short.
     */
    public static boolean isShortsSection(String title, String section, List<Video> videos) {
        if (title == null) {
            return false;
        }
        String name = title.trim();
        if (!("Shorts".equalsIgnoreCase(name)
                || (section != null && section.trim().equalsIgnoreCase(name)))) {
            return false;
        }
        // A null list, an empty one, or one holding only nulls passes, so a matching title alone
        // is enough there.
        if (videos != null) {
            for (Video video : videos) {
                if (video != null && !isShort(video)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Seeds the shared player queue with up to 10 clips before the given Short and the clips
     * after it up to index + 40, makes it current and marks it as coming from the queue.
     */
    public static void queueAround(List<Video> shorts, Video current) {
        // Found through indexOf, so it relies on Video's equals. A null shorts list throws here.
        int index = shorts.indexOf(current);
        if (index < 0) {
            return; // current is not in this list
        }
        Playlist playlist = Playlist.instance();
        playlist.clear();
        // With index 25 in 100 clips, from is 15 and to is 65: ten clips before, the current one,
        // and 39 after. With index 3, from clamps to 0.
        int from = Math.max(0, index - 10);
        int to = Math.min(shorts.size(), index + 40);
        // subList is only a view of the caller's list, so the range is copied into its own
        // ArrayList.
        playlist.addAll(new ArrayList<>(shorts.subList(from, to)));
        playlist.setCurrent(current);
        current.fromQueue = true;
    }

    private static boolean containsShort(List<Video> videos) {
        for (Video video : videos) {
            if (isShort(video)) {
                return true;
            }
        }
        return false;
    }

    /** Minimal protobuf wire walker; any malformed input yields null. */
    static final class ProtoReader {
        private ProtoReader() {
        }

        /**
         * Returns the payload of the first length-delimited record with that number. Earlier
         * records with the same number but another wire type are skipped.
         */
        static byte[] field(byte[] tab, int field) {
            return scan(tab, field, true);
        }

        /**
         * Any wire type counts. For non-length types, the returned bytes are the raw value.
         */
        static boolean has(byte[] tab, int field) {
            return scan(tab, field, false) != null;
        }

        /**
         * Walks field records for {@code wantedField}. With {@code needBytes} only a
         * length-delimited record matches and its payload is returned; otherwise any wire
         * type matches.
         */
        private static byte[] scan(byte[] tab, int wantedField, boolean needBytes) {
            int[] offset = {0};
            try {
                while (offset[0] < tab.length) {
                    long key = varint(tab, offset);
                    // The key packs field << 3 | wire type. For example, key 0x12 gives field 2,
                    // wire type 2.
                    int field = (int) (key >>> 3);
                    int wire = (int) (key & 7);
                    int start = offset[0];
                    switch (wire) {
                        case 0:
                            varint(tab, offset);
                            break;
                        // Fixed 64-bit and 32-bit values are skipped by size. An overrun is caught
                        // by the bounds check after the switch.
                        case 1:
                            offset[0] += 8;
                            break;
                        case 2:
                            long length = varint(tab, offset);
                            // A ten-byte varint can overflow to a negative long.
                            if (length < 0) {
                                return null;
                            }
                            start = offset[0];
                            // Compared before the int cast, so a huge length cannot overflow the
                            // addition below.
                            if (length > tab.length - start) {
                                return null;
                            }
                            offset[0] = (int) length + start;
                            break;
                        case 5:
                            offset[0] += 4;
                            break;
                        default:
                            return null; // unknown wire type
                    }
                    if (offset[0] > tab.length) {
                        return null;
                    }
                    if (field == wantedField && (wire == 2 || !needBytes)) {
                        // For wire type 0, start sits just after the key, so the copy is the
                        // varint's own bytes.
                        return Arrays.copyOfRange(tab, start, offset[0]); // the payload, header stripped
                    }
                }
            } catch (RuntimeException malformed) {
                // A truncated varint runs past the array, and an overlong one hits the explicit
                // throw. Both end here as null.
                return null;
            }
            return null;
        }

        /** Reads a varint at the offset slot and advances it; throws on a truncated or overlong value. */
        private static long varint(byte[] tab, int[] offset) {
            long value = 0;
            // Reads at most ten bytes (shifts 0 through 63). For example, bytes 0xAC 0x02 give 44
            // + (2 << 7) = 300.
            for (int shift = 0; shift < 64; shift += 7) {
                byte chunk = tab[offset[0]++];
                value |= (long) (chunk & 0x7F) << shift;
                if ((chunk & 0x80) == 0) {
                    return value;
                }
            }
            throw new ArrayIndexOutOfBoundsException();
        }
    }
}
