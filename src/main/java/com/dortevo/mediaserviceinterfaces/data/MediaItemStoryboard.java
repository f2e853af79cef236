/*
 * Declares a video's seek storyboard: sprite sheets of equally sized thumbnails laid out in a grid,
 * one sheet per group. Size describes the grid and how much time each thumbnail covers.
 */
package com.dortevo.mediaserviceinterfaces.data;

public interface MediaItemStoryboard {
    String getGroupUrl(int groupIndex);
    Size getGroupSize();

    interface Size {
        int getWidth();
        int getHeight();
        int getColCount();
        int getRowCount();
        int getDurationEachMS();
    }
}
