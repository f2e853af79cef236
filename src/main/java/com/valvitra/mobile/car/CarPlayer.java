/*
 * Wraps a media3 player so that, while setLine has supplied a string, the reported current
 * metadata shows it as the title and keeps the track's own title and artist as a combined byline.
 * Every other part of the state passes through from the wrapped player.
 */
package com.valvitra.mobile.car;

import androidx.media3.common.ForwardingSimpleBasePlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;

import java.util.Objects;

/**
 * Forwards to the wrapped player with one change: while a line is set, the current metadata's
 * title shows that line and the track's own title and artist move to the artist and subtitle.
 * Unset, {@link #getState()} is the wrapped player's state untouched.
 */
final class CarPlayer extends ForwardingSimpleBasePlayer {

    /**
     * Null means no override; getState reads it each time state is requested.
     */
    private String mLine;

    CarPlayer(Player player) {
        super(player);
    }

    /** The line to show as the title, or null to show the track's own metadata. */
    void setLine(String line) {
        // invalidateState is called only on a real change, so repeated calls with the same line
        // don't make SimpleBasePlayer recompute state or notify listeners.
        if (!Objects.equals(line, this.mLine)) {
            this.mLine = line;
            invalidateState();
        }
    }

    @Override
    protected SimpleBasePlayer.State getState() {
        SimpleBasePlayer.State state = super.getState();
        if (mLine == null) return state;
        // The track's own byline — "Title · Artist", or whichever of the two exists — moves
        // beside the line rather than vanishing under it.
        MediaMetadata track = state.currentMetadata;
        CharSequence title = track.title;
        CharSequence artist = track.artist;
        // For example, title "Song" and artist "Band" give "Song · Band"; with only the artist it
        // is "Band", and with neither it is null.
        String byline = title == null ? (artist == null ? null : artist.toString())
                : artist == null ? title.toString()
                : title + " \u00B7 " + artist;
        MediaMetadata metadata = track.buildUpon()
                .setTitle(mLine).setDisplayTitle(mLine)
                .setArtist(byline).setSubtitle(byline)
                .build();
        // The timeline and tracks are passed back unchanged; only the current metadata is
        // replaced.
        return state.buildUpon()
                .setPlaylist(state.timeline, state.currentTracks, metadata)
                .build();
    }

}
