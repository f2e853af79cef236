/*
 * The beat grid that automix locks songs with: a song that sounds for 0.7 s of every second (the stand-in's songs)
 * has a strong one-second beat on its onsets, its music ends where it last sounds and comes in at its first full beat;
 * silence gives no grid.
 */
package com.valvitra.mobile.ui.playback;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MeeTuneBeatsTest {
    @Test
    public void onsetsEverySecondMakeAStrongOneSecondGrid() {
        // 30 s in 10 ms hops from 200 s: quiet for the first 2.25 s, then 0.7 s on in every second until 226 s.
        float[] loudness = new float[3000];
        for (int i = 225; i < 2600; i++) {
            loudness[i] = i % 100 < 70 ? 0.3f : 0.01f;
        }
        MeeTuneBeats.Grid grid = MeeTuneBeats.grid(loudness, loudness.length, 200_000);
        assertEquals(1000, grid.periodMs, 0.1);
        assertTrue(grid.strong());
        assertEquals(0, grid.phase(203_000) % 1, 0.01);
        assertEquals(225_700, grid.musicEndMs(), 0.1);
        assertEquals(203_000, grid.mixInMs(), 0.1);
        assertEquals(2, grid.scaled(2).periodMs / grid.periodMs, 0.001);

        assertNull(MeeTuneBeats.grid(new float[3000], 3000, 0));
    }
}
