/*
 * Plans a shorter fragmented-MP4 file that holds only the fragments overlapping a time range,
 * working from the head bytes of the track. plan reads the sidx box and walks its reference table,
 * converting each fragment's time to milliseconds while tracking its byte offset. It returns the
 * init bytes, the source byte span to copy, the snapped times, and a new sidx listing only the
 * kept references. range parses a start-end byte range string.
 */
package com.valvitra.mobile.downloads;

import java.nio.ByteBuffer;

/**
 * Segment-granular time-range download for fragmented MP4 (DASH).
 *
 * <p>A DASH track is an init stream ({@code ftyp+moov}) followed by
 * {@code moof+mdat} fragments; a {@code sidx} index ties segments to
 * times. A range file keeps the init bytes plus the byte span of only
 * the fragments that overlap the requested range, and a synthesized
 * {@code sidx} box for just those fragments (the source's {@code sidx}
 * indexes fragments that are no longer kept).
 *
 * <p>Pure; no Android dependencies. Boundaries snap to {@code sidx}
 * fragment edges, never inside one.
 */
public final class ClipRanges {

    private ClipRanges() {}

    /**
     * Parses a {@code <start>-<end>} range into {@code [start, end]}, or
     * null if absent/malformed.
     */
    public static long[] range(String indexRange) {
        if (indexRange == null) return null;
        int dash = indexRange.indexOf('-');
        if (dash <= 0) return null;
        try {
            long start = Long.parseLong(indexRange.substring(0, dash).trim());
            long end = Long.parseLong(indexRange.substring(dash + 1).trim());
            // For example, "0-1234" gives [0, 1234]; "10-5", "-5" and "abc-9" give null, the last
            // one through the caught exception.
            return end >= start ? new long[]{start, end} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The result of planning a granular clip. The output file is
     * {@link #header} bytes followed by {@code to - from + 1} bytes read
     * from the source (the overlapping fragments), in order.
     */
    public static final class Plan {
        /** The init bytes (ftyp+moov). */
        public final byte[] header;
        /** Source byte range of the overlapping fragments ({@code [from, to]}). */
        public final long from;
        public final long to;
        /** Ms this clip covers, after snapping to fragment edges. */
        public final long startMs;
        public final long endMs;
        /** The synthesized {@code sidx} box for the kept fragments. */
        public final byte[] sidx;

        Plan(byte[] header, long from, long to, long startMs, long endMs, byte[] sidx) {
            this.header = header;
            this.from = from;
            this.to = to;
            this.startMs = startMs;
            this.endMs = endMs;
            this.sidx = sidx;
        }

        /** Length of the header plus the kept fragment bytes. */
        long fileLength() {
            // For example, a 900-byte header with from 5000 and to 5999 gives 1900; the sidx bytes
            // are not counted.
            return header.length + (to - from + 1);
        }
    }

    /**
     * Plans a granular clip, or returns null when it can't be produced
     * cleanly.
     *
     * @param data       the track bytes from the start, covering the sidx box
     * @param initEnd    inclusive end of the init range (ftyp+moov)
     * @param sidxOffset offset of the sidx box, or -1 if absent/unknown
     * @param startMs    start of the requested range
     * @param endMs      end of the requested range
     */
    public static Plan plan(byte[] data, int initEnd, int sidxOffset,
                            long startMs, long endMs) {
        // The 32-byte check covers the fixed fields of a version-0 box read below, before the box
        // size is known. The init range must end before the sidx starts.
        if (sidxOffset < 0 || sidxOffset + 32 > data.length || initEnd >= sidxOffset) {
            return null; // no sidx, or not wholly inside the buffer
        }
        long sidxSize = u32(data, sidxOffset);
        // The declared box size must fit in the buffer, which keeps every later read inside data.
        if (sidxSize < 32 || sidxOffset + sidxSize > data.length) return null;
        // sidx full box: size(4) "sidx"(4) version(1) flags(3) ...
        if (data[sidxOffset + 4] != 's' || data[sidxOffset + 5] != 'i'
                || data[sidxOffset + 6] != 'd' || data[sidxOffset + 7] != 'x') {
            return null;
        }
        int version = data[sidxOffset + 8] & 0xff;
        int o = sidxOffset + 12;
        long referenceId = u32(data, o); o += 4;
        long timescale = u32(data, o); o += 4;
        long earliestTime;
        long firstOffset;
        // Version 0 stores time and offset as 32 bits and any other version as 64 bits, which
        // moves the reference table 8 bytes further in.
        if (version == 0) {
            earliestTime = u32(data, o); o += 4;
            firstOffset = u32(data, o); o += 4;
        } else {
            earliestTime = u64(data, o); o += 8;
            firstOffset = u64(data, o); o += 8;
        }
        o += 2; // reserved
        int refCount = ((data[o] & 0xff) << 8) | (data[o + 1] & 0xff);
        o += 2;
        // Each reference takes 12 bytes, so the whole table must fit before the box ends. A zero
        // timescale would also break the millisecond division below.
        if (timescale <= 0 || refCount == 0 || o + refCount * 12L > sidxOffset + sidxSize) {
            return null; // implausible table — don't guess
        }

        // Source file offset of fragment 0 (relative to the first byte
        // after the sidx), then walk the references.
        long fileOffset = sidxOffset + sidxSize + firstOffset;
        long time = earliestTime;
        long from = -1;
        long to = -1;
        long clipStartMs = 0;
        long clipEndMs = 0;
        long clipTime = 0;
        int firstEntry = -1;
        int keptRefs = 0;
        for (int i = 0; i < refCount; i++) {
            // In the first word, the top bit is the reference type and the rest is the fragment
            // size. The second word is the duration in timescale units, and the third word is not
            // read.
            long size = u32(data, o) & 0x7FFFFFFFL;
            long dur = u32(data, o + 4);
            if ((data[o] & 0x80) != 0) return null; // hierarchical: unsupported
            // Times convert with floor division; for example, time 96000 at timescale 48000 is
            // 2000 ms. A fragment is kept when its span overlaps [startMs, endMs): with 2000 ms
            // fragments, a request for 3000 to 5000 keeps 2000–4000 and 4000–6000, so the clip
            // snaps to 2000–6000.
            long refStart = time * 1000 / timescale;
            long refEnd = (time + dur) * 1000 / timescale;
            if (refEnd > startMs && refStart < endMs) {
                if (from < 0) {
                    from = fileOffset;
                    firstEntry = o;
                    clipStartMs = refStart;
                    clipTime = time;
                }
                // Because times only grow, the overlapping fragments form one unbroken run, so
                // their table entries can later be copied as one block starting at firstEntry.
                keptRefs++;
                to = fileOffset + size - 1;
                clipEndMs = refEnd;
            }
            fileOffset += size;
            time += dur;
            o += 12;
        }
        if (from < 0) return null; // the requested range isn't in this index

        // Covers bytes 0 to initEnd inclusive, hence the extra byte.
        byte[] header = new byte[initEnd + 1];
        System.arraycopy(data, 0, header, 0, initEnd + 1);

        // Synthesize a sidx for the kept fragments, copying their entries.
        int entryBytes = keptRefs * 12;
        ByteBuffer sidx = ByteBuffer.allocate(entryBytes + 40);
        // The box size field is set to the full buffer length.
        sidx.putInt(sidx.capacity());
        sidx.put(new byte[]{'s', 'i', 'd', 'x'});
        sidx.putInt(0x01000000); // version 1, flags 0
        sidx.putInt((int) referenceId);
        sidx.putInt((int) timescale);
        sidx.putLong(clipTime);         // start of the clip, in track ts
        sidx.putLong(0);                // firstOffset: data follows directly
        sidx.putShort((short) 0);       // reserved
        // The count is written as 16 bits like the source count, and it can never exceed refCount.
        sidx.putShort((short) keptRefs);
        sidx.put(data, firstEntry, entryBytes);
        return new Plan(header, from, to, clipStartMs, clipEndMs, sidx.array());
    }

    /**
     * Reads a big-endian unsigned 32-bit value into a long, so values of 2^31 and above stay
     * positive.
     */
    private static long u32(byte[] d, int o) {
        return ((long) (d[o] & 0xff) << 24) | ((long) (d[o + 1] & 0xff) << 16)
                | ((long) (d[o + 2] & 0xff) << 8) | (d[o + 3] & 0xff);
    }

    private static long u64(byte[] d, int o) {
        return (u32(d, o) << 32) | u32(d, o + 4);
    }
}
