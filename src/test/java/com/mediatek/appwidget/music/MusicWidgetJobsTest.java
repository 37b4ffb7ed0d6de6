/*
 * Each test starts from a fresh WidgetHost with mounted storage, fills the stub player with
 * tracks, places the widget, drives it by clicks, broadcasts or storage changes, and compares the
 * one-line summary from WidgetHost.shows(). A summary such as "Beta | Bob / Second | pause | art:
 * album 8" joins the track text, the artist/album text, play or pause read from the button's
 * drawable, and the art as "default" or the album id whose registered stream was decoded. Every
 * host step ends in runServices, so each assertion sees the widget after queued main-thread work
 * and recorded service starts and stops have played out.
 */
package com.mediatek.appwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** One test a job of the widget, each through the placed widget and the player behind it. */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetJobsTest {
    /**
     * The layout with no track: "No songs", an artist/album line that text() reports as empty
     * because it is not visible, the play button and the unknown-album art. MusicWidgetRulesTest
     * imports it statically, so a change here changes both classes.
     */
    static final String DEFAULT_LAYOUT = "No songs |  | play | art: default";
    private WidgetHost host;

    @Before
    public void setUp() {
        // The constructor resets the provider's service to null and binds the player intent to a
        // new stub player, so no test sees another test's widget service or tracks.
        host = new WidgetHost(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void placingTheWidgetStartsTheServiceAndShowsTheDefaultLayout() {
        // createWidget is called directly instead of placeWidget because runServices would drain
        // getNextStartedService, and the next line could then read only null.
        host.widgetId = shadowOf(host.manager).createWidget(MusicWidgetProvider.class, R.layout.music_widget);

        assertEquals(new ComponentName(host.app, MusicWidgetService.class),
                host.shadowApp.getNextStartedService().getComponent());
        assertEquals(DEFAULT_LAYOUT, host.shows());
        // text() turns a hidden view into "" just as it would an empty one, so GONE is checked
        // directly.
        assertEquals(View.GONE, host.view().findViewById(R.id.artist_album).getVisibility());
        // The veil is the image view's foreground, checked by the resource it was created from
        // rather than by its drawing.
        assertEquals(R.drawable.albumart_veil,
                shadowOf(host.view().findViewById(R.id.music_widget_view).getForeground()).getCreatedFromResId());
        // The previous, play-pause and next buttons and the art area must each react to a tap.
        for (int id : new int[] {R.id.button_prev, R.id.button_pause_play, R.id.button_next, R.id.album_art_place_holder}) {
            assertTrue(host.view().findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void showsWhatPlaysWhileStorageIsMountedReadOnly() {
        // Read-only storage still counts as ready: the widget binds at once and shows the track
        // without waiting for a retry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        host.player.addTrack("/music/a.mp3", "Alpha", "Ann", "First", 11, 7);
        InputStream art = host.registerArt(7);
        host.placeWidget();

        assertEquals("Alpha | Ann / First | play | art: album 7", host.shows());
        // shows() maps the decoded stream back to album 7 through registerArt's map, and
        // assertSame confirms the bitmap came from that exact stream.
        assertSame(art, host.artStream());
    }

    @Test
    public void followsThePlayersBroadcasts() {
        host.placeWidget();
        assertEquals(DEFAULT_LAYOUT, host.shows());

        // Adding a track sends no broadcast, so the widget keeps the default layout until
        // META_CHANGED arrives. No art is registered for album 7, so the default art shows.
        host.player.addTrack("/music/a.mp3", "Alpha", "Ann", "First", 11, 7);
        host.send(MusicWidgetService.META_CHANGED);
        assertEquals("Alpha | Ann / First | play | art: default", host.shows());
    }

    @Test
    public void buttonsDriveThePlayerAndTheArtOpensIt() {
        host.player.addTrack("/music/a.mp3", "Alpha", "Ann", "First", 11, 7);
        host.player.addTrack("/music/b.mp3", "Beta", "Bob", "Second", 12, 8);
        host.registerArt(8);
        host.placeWidget();

        // Next moves the player from index 0 to (0 + 1) % 2 = 1, which is Beta, and album 8's
        // registered art is decoded.
        host.click(R.id.button_next);
        assertEquals("Beta | Bob / Second | play | art: album 8", host.shows());
        host.click(R.id.button_pause_play);
        assertEquals("Beta | Bob / Second | pause | art: album 8", host.shows());
        // Previous steps by size - 1, so (1 + 1) % 2 = 0 gives Alpha. The pause state carries
        // over, and album 7 has no registered art, so the default art shows.
        host.click(R.id.button_prev);
        assertEquals("Alpha | Ann / First | pause | art: default", host.shows());
        host.click(R.id.album_art_place_holder);
        assertEquals("android.intent.action.MUSIC_PLAYER", host.shadowApp.getNextStartedActivity().getAction());
    }

    @Test
    public void bindsOnceStorageIsReadyAndFallsBackWhenThePlayerGoes() {
        // While storage is checking, nothing binds and the default layout stays even though the
        // player has a track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        host.player.addTrack("/music/a.mp3", "Alpha", "Ann", "First", 11, 7);
        host.placeWidget();
        assertEquals(DEFAULT_LAYOUT, host.shows());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 500 ms of main-looper time lets the pending retry run with storage now mounted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Alpha | Ann / First | play | art: default", host.shows());

        // The player binding is the only one recorded, so index 0 is its connection. Calling its
        // disconnect brings the widget back to the default layout.
        host.shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals(DEFAULT_LAYOUT, host.shows());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndABroadcastStartsItAgain() {
        host.player.addTrack("/music/a.mp3", "Alpha", "Ann", "First", 11, 7);
        host.placeWidget();

        // The disabled broadcast makes runServices destroy the widget service. The single unbound
        // connection is the released player binding.
        host.removeWidget();
        assertNull(host.widgetService);
        assertEquals(1, host.shadowApp.getUnboundServiceConnections().size());

        // With the service stopped, a player broadcast starts it again, and it rebinds and shows
        // the current track.
        host.send(MusicWidgetService.META_CHANGED);
        assertNotNull(host.widgetService);
        assertEquals("Alpha | Ann / First | play | art: default", host.shows());
    }
}
