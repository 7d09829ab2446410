/*
 * Unit tests of Playlist navigation and identity and of AudioItem, on lists built by list() from
 * file names alone. Cover next and previous at both ends under each repeat mode, shuffle order,
 * the three identity checks, source flags with a Parcel round trip, and the expander's null
 * results.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    private static Playlist list(String key, String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "t" + files[i];
            types[i] = files[i].startsWith("live") ? "live" : files[i].startsWith("http") ? "remote" : "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(key, "title");
        return expander.expand(files, texts, texts, types).build();
    }

    @Test
    public void sequentialStepsStopPastTheEndsUnlessRepeating() {
        Playlist p = list("k", "a", "b", "c");
        // A fresh list is at -1, so the first step lands on index 0.
        p.next(MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.next(MANUAL);
        p.next(MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // Without repeat, stepping past the last track gives -1, and previous from -1 goes to the
        // last index, 2.
        p.next(MANUAL);
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Previous from index 0 also leaves the list, giving -1.
        p.previous();
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: 2 to 0 going forward, 0 to 2 going back.
        p.next(MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // A manual skip leaves a repeated track, and wraps.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.next(MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(MANUAL);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.isCurrent(0));
        assertFalse(p.isCurrent(1));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist p = list("k", "a", "b", "c", "d");
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.setCurrentIndex(2);
        // Shuffling with index 2 current puts 2 first in the play order, so previous from it
        // leaves the list.
        p.shuffle();
        p.previous();
        assertEquals(-1, p.getCurrentIndex());

        // Shuffled on the first step when the mode was set without shuffle().
        Playlist q = list("k", "a", "b", "c", "d");
        q.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        // Four steps visit four distinct indexes with none at -1; the fifth passes the end, and
        // without repeat it gives -1.
        for (int i = 0; i < 4; i++) {
            q.next(MANUAL);
            seen.add(q.getCurrentIndex());
        }
        assertEquals(4, seen.size());
        assertFalse(seen.contains(-1));
        q.next(MANUAL);
        assertEquals(-1, q.getCurrentIndex());
    }

    @Test
    public void identityComparesIdsTracksAndPlayOrder() {
        Playlist a = list("k", "a", "b", "c");
        Playlist same = list("k", "a", "b", "c");
        Playlist otherId = list("other", "a", "b", "c");
        Playlist otherTracks = list("k", "a", "b");
        // isSameAs compares ids only, so a shorter list with the same id passes; matches needs id
        // and tracks and is false for a non-Playlist; sharesTracksWith compares tracks in play
        // order and ignores the id.
        assertTrue(a.isSameAs(same) && a.matches(same) && a.sharesTracksWith(same));
        assertFalse(a.isSameAs(otherId) || a.matches(otherId));
        assertTrue(a.sharesTracksWith(otherId));
        assertTrue(a.isSameAs(otherTracks));
        assertFalse(a.matches(otherTracks) || a.sharesTracksWith(otherTracks));
        assertFalse(a.isSameAs(null) || a.matches("k") || a.sharesTracksWith(null));

        // After the shuffle the play order starts at index 2 while the other list starts at 0, so
        // tracks in order differ while matches still holds.
        a.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        a.setCurrentIndex(2);
        a.shuffle();
        assertTrue(a.matches(same));
        assertFalse(a.sharesTracksWith(same));
        // indexOf gives the position in the list, not in the play order, whether looked up by item
        // or by file name.
        assertEquals(1, a.indexOf(same.getItem(1)));
        assertEquals(1, a.indexOf("b"));
        assertEquals(-1, a.indexOf(list("k", "x").getItem(0)));
    }

    @Test
    public void audioItemSourcesAndParcel() {
        Playlist p = list("k", "a.wav", "http://host/b.mp3", "live://host/c");
        AudioItem asset = p.getItem(0);
        AudioItem remote = p.getItem(1);
        AudioItem live = p.getItem(2);
        // An asset is only an asset; a remote file is downloadable and a stream; a live source is
        // a stream and live but not downloadable.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.isStream() && !asset.source.isLive());
        assertTrue(!remote.isAsset() && remote.isDownloadable() && remote.isStream() && !remote.source.isLive());
        assertTrue(!live.isAsset() && !live.isDownloadable() && live.isStream() && live.source.isLive());

        Parcel parcel = Parcel.obtain();
        remote.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing leaves the position at the end, where reading
        // would find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(remote) && AudioItem.isSameTrack(remote, copy));
        assertEquals(remote.description, copy.description);
        assertEquals(remote.artist, copy.artist);
        assertEquals(AudioItem.Source.REMOTE_FILE, copy.source);

        assertFalse(asset.isSameTrack(remote) || AudioItem.isSameTrack(null, asset));
        // Empty items never count as the same track, not even two of them.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
    }

    @Test
    public void expanderFailsOnUnevenArraysAndOnCancel() {
        String[] two = {"a", "b"};
        // The descriptions array has one entry instead of two, so build() returns null.
        assertNull(new Playlist.PlaylistExpander("k", "t").expand(two, two, new String[] {"a"}, two).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("k", "t");
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        // A new expander is pending until cancelled; after cancel, build() returns null even for
        // arrays of equal length.
        assertNull(cancelled.expand(two, two, two, two).build());
    }
}
