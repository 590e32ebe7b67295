/*
 * Checks the reader's audio player by opening the spring edition, registering the cached audio
 * file with Robolectric's media player shadow, then tapping the audio icon to show the sounds
 * toolbar and the play icon twice. The first play tap must start the edition's one track and the
 * second must pause it. A create listener keeps the MediaPlayer the reader builds, so its shadow's
 * state can be read after each tap.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job: the audio icon opens the player over the edition's audio enclosures, which plays and pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderTestSupport.PageScripts.class, ReaderTestSupport.Providers.class})
public class SoundPlayerTest {

    @Test
    public void audioIconPlaysAndPausesTheEditionsTrack() throws Exception {
        // A one-element array, because the anonymous listener can only assign through a final
        // reference; slot 0 holds the player once one is created.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player[0] = created;
            }
        });
        final DocumentViewController reader = TestApp.openEdition("urn:sample:edition:spring-2024");
        // Spring p3's enclosure, as downloaded into the edition's cache: the player may open it
        Document spring = TestApp.edition("urn:sample:edition:spring-2024");
        // The shadow player keys its media info by data source, so the info is registered for the
        // track's cached location, the one the player may open.
        URL track = spring.cache().cacheURLForURL(new URL("http://localhost:" + TestApp.PORT + "/feed/editions/spring/pages/audio/chime.wav"));
        // MediaInfo(1000, 0): a track 1000 ms long that takes 0 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(track.toString())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.documentToolbar, R.drawable.audio));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.soundsToolbar).getVisibility());
        // One track, matching the single audio enclosure of the edition.
        assertEquals(1, reader._audioControl.numberOfTracks());

        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.soundsToolbar, R.drawable.play));
        // Playing is polled for rather than asserted straight after the tap, since it may start
        // only after the tap has returned.
        TestApp.waitFor("playing", new TestApp.Condition() {
            public boolean holds() {
                return reader._audioControl.playing();
            }
        });
        assertEquals("Harbour Bell", reader._audioControl.currentTrackTitle());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());

        // The same play icon a second time acts as pause; here the state is checked at once, with
        // no wait.
        assertTrue(ReaderTestSupport.tapIcon(reader, R.id.soundsToolbar, R.drawable.play));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player[0]).getState());
        assertTrue(!reader._audioControl.playing());
    }
}
