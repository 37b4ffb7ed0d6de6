/*
 * Each test builds its own WidgetHost with the storage state it needs and checks one rule through
 * the same one-line summaries and DEFAULT_LAYOUT. The section comments name the widget method that
 * each group of tests concerns.
 */
package com.mediatek.appwidget.music;

import static com.mediatek.appwidget.music.MusicWidgetJobsTest.DEFAULT_LAYOUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules and branches that the jobs rest on, each once. */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetRulesTest {

    // updateAll

    @Test
    public void updateAllShowsPlaceholdersThePathAndTheDefaultLayout() {
        WidgetHost host = new WidgetHost(Environment.MEDIA_MOUNTED);
        // The four tracks cover each way a tag can be empty: null, "" and
        // MediaStore.UNKNOWN_STRING. A missing title falls back to the path, and a missing artist
        // or album becomes a placeholder.
        host.player.addTrack("/m/a.mp3", null, null, "", 1, 7);
        host.player.addTrack("/m/b.mp3", "", "", MediaStore.UNKNOWN_STRING, 2, 7);
        host.player.addTrack("/m/c.mp3", "C", MediaStore.UNKNOWN_STRING, null, 3, 7);
        // An empty path counts as no track at all: the default layout shows even though D has a
        // title, an artist and an album.
        host.player.addTrack("", "D", "Dee", "Dd", 4, 7);
        host.placeWidget();
        assertEquals("/m/a.mp3 | Unknown artist / Unknown album | play | art: default", host.shows());
        // Each next step moves one index along the queue, 0 to 1 to 2 to 3, checking the tracks in
        // the order they were added.
        host.click(R.id.button_next);
        assertEquals("/m/b.mp3 | Unknown artist / Unknown album | play | art: default", host.shows());
        host.click(R.id.button_next);
        assertEquals("C | Unknown artist / Unknown album | play | art: default", host.shows());
        host.click(R.id.button_next);
        assertEquals(DEFAULT_LAYOUT, host.shows());
    }

    // doProcessIntent

    @Test
    public void samePathDrawsNothingNewAndPlayStateChangesOnlyTheButton() {
        WidgetHost host = new WidgetHost(Environment.MEDIA_MOUNTED);
        host.player.addTrack("/m/a.mp3", "Alpha", "Ann", "First", 1, 7);
        host.placeWidget();
        // After this broadcast the widget holds a.mp3's path, so the next META_CHANGED carries a
        // path it already shows.
        host.send(MusicWidgetService.META_CHANGED);
        TextView track = host.view().findViewById(R.id.track);
        // The text is set by hand so that a redraw of the title would be visible as "stale"
        // disappearing.
        track.setText("stale");

        host.send(MusicWidgetService.META_CHANGED);
        assertEquals("stale | Ann / First | play | art: default", host.shows());
        // A play-state change redraws only the button, so "stale" stays while play turns to pause.
        host.send(MusicWidgetProvider.ACTION_WIDGET_TOGGLE_PAUSE);
        assertEquals("stale | Ann / First | pause | art: default", host.shows());
        // REFRESH_WIDGET redraws everything whatever the path, so the title returns to Alpha.
        host.send(MusicWidgetService.REFRESH_WIDGET);
        assertEquals("Alpha | Ann / First | pause | art: default", host.shows());
    }

    @Test
    public void artIsSentWhenTheAlbumChangesOrIsUnknownAndFallsBackToTheTracksArt() {
        WidgetHost host = new WidgetHost(Environment.MEDIA_MOUNTED);
        host.player.addTrack("/m/a.mp3", "A", "Ann", "First", 1, 7);
        host.player.addTrack("/m/b.mp3", "B", "Ann", "First", 2, 7);
        // C and D have album id -1, which counts as unknown. Only audio 4, which is D, has art of
        // its own, registered under the track's albumart URI.
        host.player.addTrack("/m/c.mp3", "C", "Ann", "Other", 3, -1);
        host.player.addTrack("/m/d.mp3", "D", "Ann", "Other", 4, -1);
        InputStream trackArt = new ByteArrayInputStream(new byte[] {4});
        shadowOf(host.app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/media/4/albumart"), trackArt);
        host.placeWidget();
        host.send(MusicWidgetService.META_CHANGED);
        ImageView art = host.view().findViewById(R.id.music_widget_view);

        // The art is cleared by hand so that the next step shows whether art was sent again.
        art.setImageDrawable(null);
        host.click(R.id.button_next); // same album: no art ids
        assertNull(art.getDrawable());
        host.click(R.id.button_next); // unknown album, no track art: the default art
        assertEquals(R.drawable.albumart_unknown, host.drawableId(R.id.music_widget_view));
        art.setImageDrawable(null);
        // The unknown album is sent again even though it equals the last one. With audio id 4 the
        // track URI now finds the registered stream.
        host.click(R.id.button_next); // unknown again: sent again, the track's art
        assertSame(trackArt, host.artStream());
    }

    // bindToService

    @Test
    public void sharedAndUnmountedStorageRetryEvery500ms() {
        // The widget is placed while storage is shared, then storage becomes unmounted, and the
        // 500 ms tick retries without binding.
        WidgetHost host = new WidgetHost(Environment.MEDIA_SHARED);
        host.player.addTrack("/m/a.mp3", "Alpha", "Ann", "First", 1, 7);
        host.placeWidget();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After mounting, 499 ms is one short of the next retry at 1000 ms from placement, so
        // nothing is bound yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(DEFAULT_LAYOUT, host.shows());

        // The last millisecond reaches that retry, and it binds and shows Alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Alpha | Ann / First | play | art: default", host.shows());
    }

    @Test
    public void otherStorageStatesStopRetrying() {
        // A removed card is not a state worth waiting for: once it is seen at placement, mounting
        // later and waiting 5 s still binds nothing.
        WidgetHost host = new WidgetHost(Environment.MEDIA_REMOVED);
        host.player.addTrack("/m/a.mp3", "Alpha", "Ann", "First", 1, 7);
        host.placeWidget();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(DEFAULT_LAYOUT, host.shows());
    }

    // onReceive

    @Test
    public void withNoWidgetPlacedABroadcastIsIgnored() {
        // Without a placed widget the broadcast starts no service, so the host records none.
        WidgetHost host = new WidgetHost(Environment.MEDIA_MOUNTED);
        host.send(MusicWidgetService.META_CHANGED);
        assertNull(host.widgetService);
    }
}
