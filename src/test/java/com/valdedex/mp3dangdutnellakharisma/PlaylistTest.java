/*
 * Checks how a Playlist picks the next and previous track under each repeat and shuffle mode. It
 * also covers empty lists, indices out of range and mismatched input arrays. A helper builds lists
 * of n asset tracks whose file name also serves as title and description. A fresh list sits before
 * its first track, so the first next returns index 0.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules of moving through a playlist under the shuffle and repeat modes.
 */
public class PlaylistTest {

    /**
     * For size 3 the files are track_0.mp3 to track_2.mp3; size 0 gives an empty playlist.
     */
    static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track_" + i + ".mp3";
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextStopsAfterTheLastTrackUnlessRepeatingOrAskedByTheUser() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        assertEquals(0, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.next(Playlist.AdvanceReason.COMPLETED));
        // With repeat off, a completed last track ends the list with -1 and leaves the current
        // index on the last track.
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        // A manual skip wraps from the last track to 0, and previous from 0 wraps back to 2.
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.previous());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Repeating one track replays index 1 on completion, but a manual skip still moves on to
        // 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEachTrackOnceInTheShuffledOrder() {
        Playlist list = playlist(6, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> visited = new ArrayList<>();
        for (int index; (index = list.next(Playlist.AdvanceReason.COMPLETED)) != -1; ) {
            visited.add(index);
        }
        // Completed advances follow shuffleOrder exactly, visiting all six indices once before
        // returning -1.
        assertEquals(list.shuffleOrder, visited);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(visited));
        // The current position stays on the last shuffled slot, so previous steps back to the
        // fifth entry, shuffleOrder.get(4).
        assertEquals((int) list.shuffleOrder.get(4), list.previous());
    }

    @Test
    public void anEmptyListOrAnIndexOffItsEndHasNoTrack() {
        // Even with repeat all, an empty list has no next track.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
        Playlist list = playlist(2, Playlist.RepeatMode.OFF);
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        // No track is current before the first next.
        assertNull(list.getCurrentItem());
    }

    @Test
    public void expandingMakesNoItemsFromArraysOfDifferentLengths() {
        // Two files but only one title: the builder makes no items rather than a partial list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[]{"a", "b"}, new String[]{"A"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        assertEquals(0, builder.build().size());
    }
}
