/*
 * Turns a chunk's spectrum into a vocal spectrum of equal length.
 */
package com.valvitra.mobile.ui.meetune;

@FunctionalInterface
public interface KaraokeModel {
   float[] run(float[] input, int frames) throws Exception;
}
