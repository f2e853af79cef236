/*
 * The headphone equalizer job: an AutoEq profile text is read and every buffer that passes the processor is shaped by
 * it, while text with no usable band is refused and leaves the active profile alone.
 */
package com.valvitra.mobile.player;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HeadphoneEqTest {
    private static final String PROFILE = "Preamp: -6.0 dB\n"
            + "Filter 1: ON PK Fc 1000 Hz Gain 0.0 dB Q 1.00\n"
            + "Filter 2: OFF PK Fc 200 Hz Gain 9.0 dB Q 1.00\n";

    private static short[] run(AudioProcessor processor, short... samples) throws Exception {
        processor.configure(new AudioProcessor.AudioFormat(48000, 1, C.ENCODING_PCM_16BIT));
        processor.flush();
        ByteBuffer input = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short sample : samples) input.putShort(sample);
        input.flip();
        processor.queueInput(input);
        ByteBuffer output = processor.getOutput();
        short[] result = new short[output.remaining() / 2];
        for (int i = 0; i < result.length; i++) result[i] = output.getShort();
        return result;
    }

    @Test
    public void profileShapesTheSoundAndBadTextIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioProcessor processor = HeadphoneEq.processor(context);
        assertEquals(10000, run(processor, (short) 10000)[0]);

        assertTrue(HeadphoneEq.set(context, "Test phones", PROFILE));
        assertEquals("Test phones", HeadphoneEq.name(context));
        // The only enabled band is flat, so what is heard is the -6 dB preamp: about half.
        assertEquals(5012, run(processor, (short) 10000)[0], 1);
        // A loud sample is clamped after the gain, never wrapped.
        assertTrue(HeadphoneEq.set(context, "Loud", "Preamp: 6 dB\nFilter 1: ON PK Fc 1000 Hz Gain 0 dB Q 1"));
        assertEquals(32767, run(processor, (short) 30000)[0]);

        assertFalse(HeadphoneEq.set(context, "Broken", "Preamp: 3 dB\nFilter 1: ON PK Fc 100 Hz Gain 3 dB Q 0"));
        // A lone dot fits the number pattern yet is no number: refused too, not thrown.
        assertFalse(HeadphoneEq.set(context, "Dot", "Preamp: . dB\nFilter 1: ON PK Fc 100 Hz Gain 3 dB Q 1"));
        assertEquals("Loud", HeadphoneEq.name(context));
        HeadphoneEq.clear(context);
        assertEquals(10000, run(processor, (short) 10000)[0]);
    }
}
