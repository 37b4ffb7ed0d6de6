package com.mediatek.appwidget.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.music.MediaPlaybackService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, for the example and the tests: external storage, the player bound for the
 * player's intent, the home screen that places the widget, and Android starting and stopping
 * the services that the widget asks for.
 */
class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final MediaPlaybackService player;
    ServiceController<MusicWidgetService> widgetService;
    int widgetId;
    private final Map<InputStream, Long> artAlbums = new HashMap<>();

    WidgetHost(String storageState) {
        // Each run is a new process to Android: no widget service is registered yet.
        MusicWidgetProvider.getInstance().setWidgetService(null);
        ShadowEnvironment.setExternalStorageState(storageState);
        player = Robolectric.buildService(MediaPlaybackService.class).create().get();
        Intent playerIntent = new Intent(MusicWidgetUtils.MUSIC_APP_SERVICE)
                .setPackage("com.android.music").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(playerIntent,
                new ComponentName("com.android.music", MediaPlaybackService.class.getName()),
                player.onBind(playerIntent));
    }

    void placeWidget() {
        widgetId = shadowOf(manager).createWidget(MusicWidgetProvider.class, R.layout.music_widget);
        runServices();
    }

    /** The home screen removes the last widget: the system tells its provider. */
    void removeWidget() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, MusicWidgetProvider.class));
        runServices();
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        runServices();
    }

    void click(int viewId) {
        view().findViewById(viewId).performClick();
        runServices();
    }

    /** Runs what the main thread has queued, and the service starts and stops that it records. */
    void runServices() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            for (Intent started; (started = shadowApp.getNextStartedService()) != null; more = true) {
                if (!new ComponentName(app, MusicWidgetService.class).equals(started.getComponent())) {
                    continue; // the player is already running
                }
                if (widgetService == null) {
                    widgetService = Robolectric.buildService(MusicWidgetService.class, started).create();
                }
                widgetService.withIntent(started).startCommand(0, 1);
            }
            if (shadowApp.getNextStoppedService() != null && widgetService != null) {
                widgetService.destroy();
                widgetService = null;
                more = true;
            }
        }
    }

    View view() {
        return shadowOf(manager).getViewFor(widgetId);
    }

    String text(int id) {
        TextView text = view().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    int drawableId(int id) {
        Drawable drawable = ((ImageView) view().findViewById(id)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Gives the album art of an album id to the ContentResolver, as MediaStore holds it. */
    InputStream registerArt(long albumId) {
        InputStream art = new ByteArrayInputStream(new byte[] {(byte) albumId});
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.parse("content://media/external/audio/albumart/" + albumId), art);
        artAlbums.put(art, albumId);
        return art;
    }

    /** The stream that the album art was decoded from. */
    InputStream artStream() {
        Drawable art = ((ImageView) view().findViewById(R.id.music_widget_view)).getDrawable();
        return art instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) art).getBitmap()).getCreatedFromStream() : null;
    }

    /** What the placed widget shows, in one line. */
    String shows() {
        String art = drawableId(R.id.music_widget_view) == R.drawable.albumart_unknown
                ? "default" : "album " + artAlbums.get(artStream());
        return text(R.id.track) + " | " + text(R.id.artist_album) + " | "
                + (drawableId(R.id.button_pause_play) == R.drawable.btn_pause ? "pause" : "play")
                + " | art: " + art;
    }
}
