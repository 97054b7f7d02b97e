/*
 * Unit tests for Playlist that cover index movement under each repeat and shuffle mode, comparing
 * track sets and orders, saving to and reading from a file through Playlist.Storage, and expanding
 * an M3U entry from resource arrays through Playlist.Expander. The list helper builds each
 * playlist with id "screen", key "folder" and asset tracks t0.ogg, t1.ogg and so on.
 */
package com.bravenix.baby.shark.tigabelascorp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Playlist list(int tracks, Playlist.ShuffleMode shuffle) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "screen";
        builder.key = "folder";
        builder.shuffle = shuffle;
        for (int i = 0; i < tracks; i++) {
            builder.items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", AudioItem.Type.ASSET));
        }
        return builder.build();
    }

    @Test
    public void sequentialMovesWrapAndTrackEndFollowsRepeat() {
        // With three tracks and repeat OFF, two manual moves reach index 2. A TRACK_END move there
        // returns false and stays put, while a MANUAL move wraps to 0 and movePrevious wraps back
        // to 2.
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.moveNext(Playlist.Trigger.MANUAL);
        p.moveNext(Playlist.Trigger.MANUAL);
        assertFalse(p.moveNext(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveNext(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.movePrevious();
        assertEquals(2, p.getCurrentIndex());

        // At index 2, ONE_TRACK keeps the same track on TRACK_END and ALL_TRACKS wraps to 0, and
        // both return true.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveNext(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveNext(Playlist.Trigger.TRACK_END));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist p = list(5, Playlist.ShuffleMode.SEQUENTIAL);
        // Shuffling five tracks from index 2: four TRACK_END moves visit the other four indices
        // once each, and a fifth move returns false.
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.OFF;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            assertTrue(p.moveNext(Playlist.Trigger.TRACK_END));
            seen.add(p.getCurrentIndex());
        }
        int last = p.getCurrentIndex();
        assertEquals(4, seen.size());
        assertFalse(seen.contains(2));
        assertFalse(p.moveNext(Playlist.Trigger.TRACK_END));
        // A MANUAL move past the end wraps to index 2, so the shuffled order starts at the track
        // that was current.
        p.moveNext(Playlist.Trigger.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.movePrevious();
        assertEquals(last, p.getCurrentIndex());

        Playlist sequential = list(5, Playlist.ShuffleMode.SEQUENTIAL);
        // sameAs compares the tracks regardless of order, while isSameOrder also compares their
        // order. The shuffled order starts at track 2 and the sequential one at track 0, so the
        // two orders differ whatever the random draw.
        assertTrue(p.sameAs(sequential));
        assertFalse(p.isSameOrder(sequential));
        assertFalse(p.sameAs(list(4, Playlist.ShuffleMode.SEQUENTIAL)));
    }

    @Test
    public void storageRoundTripAndMissingFile() throws Exception {
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        p.title = "Songs";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.Storage(p).write(app, "p.json");

        // A fresh Storage reads the file back: the key comes back as folder, and savedTime is at
        // least the time taken before writing.
        Playlist.Storage storage = new Playlist.Storage();
        storage.read(app, "p.json");
        Playlist copy = storage.toPlaylist(app);
        assertTrue(copy.isSameOrder(p));
        assertEquals("folder", copy.folder);
        assertEquals("Songs", copy.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertTrue(storage.savedTime >= before);

        assertThrows(FileNotFoundException.class, () -> new Playlist.Storage().read(app, "none.json"));
    }

    @Test
    public void expansionReplacesTheM3uEntryByItsTracks() {
        assertTrue(Playlist.existsInResources(app, R.array.Audio309079_track_types, R.array.Audio309079_track_files));
        assertFalse(Playlist.existsInResources(app, R.array.Audio185475_track_types, R.array.Audio185475_track_files));
        // The arrays are passed to expand in the order files, titles, descriptions, types.
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio309079_track_files, R.array.Audio309079_track_titles,
                R.array.Audio309079_track_descriptions, R.array.Audio309079_track_types};
        for (int i = 0; i < 4; i++) {
            arrays[i] = app.getResources().getStringArray(ids[i]);
        }
        Playlist.Expander expander = new Playlist.Expander("id", "Audio309079/playlist_660395_495624_309079");
        Playlist p = expander.expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
        assertFalse(expander.isRunning());
        assertEquals(5, p.size());
        // Positions 1 and 2 hold these two files, and item 2 carries the description of resource
        // entry 1.
        assertEquals("tone_523.ogg", p.urlAt(1));
        assertEquals("tone_784.ogg", p.urlAt(2));
        assertTrue(p.getItem(2).isAsset());
        assertEquals(arrays[2][1], p.getItem(2).description);
        assertTrue(p.getItem(4).type.isLiveStream());
    }
}
