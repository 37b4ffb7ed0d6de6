package com.mediatek.appwidget.music;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the music player with three tracks, the widget placed on the home screen, two taps
 * and the widget removed, printing what the widget shows after each step.
 * Run it with: mvn -q test -Dtest=MusicWidgetExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicWidgetExample {
    @Test
    public void run() {
        WidgetHost host = new WidgetHost(Environment.MEDIA_MOUNTED);
        host.player.addTrack("/sdcard/Music/morning.mp3", "Morning", "The Larks", "Dawn", 11, 7);
        host.player.addTrack("/sdcard/Music/noon.mp3", "Noon", null, "Dawn", 12, 7);
        host.player.addTrack("/sdcard/Music/untitled.ogg", null, "Night Owls", null, 13, 9);
        host.registerArt(7);
        host.registerArt(9);

        host.placeWidget();
        System.out.println("placed:            " + host.shows());
        host.click(R.id.button_pause_play);
        System.out.println("play-pause tapped: " + host.shows());
        host.click(R.id.button_next);
        System.out.println("next tapped:       " + host.shows());
        host.click(R.id.button_next);
        System.out.println("next tapped:       " + host.shows());
        host.removeWidget();
        System.out.println("widget removed:    service " + (host.widgetService == null ? "stopped" : "running"));
    }
}
