/*
 * Runs a home-screen music widget: it draws the widget's RemoteViews and passes broadcasts to a
 * companion service that reads track state from the music playback service. onUpdate starts
 * MusicWidgetService and paints a "no songs" placeholder. Once the service has registered itself
 * through setWidgetService, onReceive hands each non-lifecycle broadcast to it, and the service
 * calls back into updateAll or updatePlayState to redraw. The service reference is a static field
 * shared by every provider object, and getInstance keeps one lazily built provider for those
 * callbacks. Each redraw builds a new RemoteViews, relinks the four click targets and pushes it to
 * all instances of this widget component.
 */
package com.mediatek.appwidget.music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class MusicWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "MusicWidgetProvider";
    public static final String ACTION_WIDGET_PREV = "com.android.musicwidget.previous";
    public static final String ACTION_WIDGET_NEXT = "com.android.musicwidget.next";
    public static final String ACTION_WIDGET_TOGGLE_PAUSE = "com.android.musicwidget.togglepause";

    /**
     * Single provider handed out by getInstance for the service's callbacks. The system creates
     * its own receiver objects for incoming broadcasts, so state they must share lives in static
     * fields.
     */
    private static MusicWidgetProvider sInstance;
    /**
     * Component used both to count live widgets in hasInstances and as the update target when
     * pushUpdate gets no id list.
     */
    private static final ComponentName THIS_APPWIDGET =
        new ComponentName("com.mediatek.appwidget.music",
                        MusicWidgetProvider.class.getName());

    private static final String PLAYBACK_VIEWER =
        "com.android.music.PLAYBACK_VIEWER";
    private static final String MUSIC_PLAYER =
        "android.intent.action.MUSIC_PLAYER";
    private static final String ACTION_PREV =
        "com.android.music.musicservicecommand.previous";
    private static final String ACTION_NEXT =
        "com.android.music.musicservicecommand.next";
    private static final String ACTION_TOGGLE_PAUSE =
        "com.android.music.musicservicecommand.togglepause";
    /**
     * Static so that a reference set through the getInstance object is also seen by whichever
     * provider object the system creates for onReceive. It is null until onStartCommand registers
     * the service, and it is cleared again in the service's onDestroy.
     */
    private static MusicWidgetService mWidgetService;
    /**
     * Synchronized so that two concurrent first calls cannot build two providers.
     */
    static synchronized MusicWidgetProvider getInstance() {
        if (sInstance==null) {
            sInstance = new MusicWidgetProvider();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.i(TAG, "onUpdate, updating");

        Intent serviceIntent = new Intent(context, MusicWidgetService.class);
        context.startService(serviceIntent);
        // Passing null ids makes pushUpdate target every instance rather than only appWidgetIds.
        // The placeholder stays until the service binds and redraws.
        defaultAppWidget(context, appWidgetManager, null);
    }

    /**
     * Placeholder state: only the track line is shown, with the no-songs text; the artist/album
     * line is hidden and the icon shows play. Ids of -1 go to the album-art view, the same
     * sentinel the service getters return when no track is available. The appWidgetManager
     * parameter is not read.
     */
    private void defaultAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.music_widget);
        // theme colors, 0 means the theme does not define one
        int textcolor = ThemeColors.getThemeColor(context, "music_widget_tract_text_color");
        if(textcolor != 0)
            views.setTextColor(R.id.track, textcolor);
        textcolor = ThemeColors.getThemeColor(context, "music_widget_artist_album_text_color");
        if(textcolor != 0)
            views.setTextColor(R.id.artist_album, textcolor);

        views.setViewVisibility(R.id.track, View.VISIBLE);
        views.setViewVisibility(R.id.artist_album, View.GONE);
        views.setTextViewText(R.id.track, context.getResources().getString(R.string.no_songs));
        // setInt and setLong invoke the named method on the view by reflection, so that method
        // must exist on the layout's view class and be allowed for remote calls.
        views.setInt(R.id.music_widget_view, "setDefaultAlbumartResource", R.drawable.albumart_unknown);
        views.setInt(R.id.music_widget_view, "setVeilId", R.drawable.albumart_veil);
        views.setLong(R.id.music_widget_view, "setAudioId", -1);
        views.setLong(R.id.music_widget_view, "setAlbumId", -1);
        views.setImageViewResource(R.id.button_pause_play, R.drawable.btn_play);
        // Each update sends a complete RemoteViews that replaces the previous one, so click
        // handlers must be attached again every time.
        linkButtons(context, views);
        pushUpdate(context, appWidgetIds, views);
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(TAG, "onDisabled, stopping service");

        // Stopping the service makes its onDestroy unbind from the playback service and clear the
        // static service reference.
        Intent serviceIntent = new Intent(context, MusicWidgetService.class);
        context.stopService(serviceIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive, got intent: " + intent);

        // Lifecycle actions go to the base class, which dispatches them to onUpdate, onDisabled
        // and the other callbacks; any other action is meant for the service.
        if (forWidgetProvider(intent)) {
            Log.i(TAG, "onReceive, intent for WidgetProvider: " + intent);

            super.onReceive(context, intent);
        } else if (!hasInstances(context)) {
            Log.e(TAG, "onReceive, oops no widgets, do nothing");
        } else if (mWidgetService != null) {
            mWidgetService.processIntent(intent);
        } else {
            Log.i(TAG, "onReceive, MusicWidgetService is null, let's start it");

            // This broadcast itself is not forwarded; instead onStartCommand binds, and the
            // connection callback does a full updateAll.
            Intent serviceIntent = new Intent(context, MusicWidgetService.class);
            context.startService(serviceIntent);
        }
    }

    public void setWidgetService(MusicWidgetService service) {
        mWidgetService = service;
    }

    /**
     * True only for the deleted, disabled, enabled and update widget actions.
     */
    private boolean forWidgetProvider(Intent intent) {
        String action = intent.getAction();
        return (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }

    /**
     * Prev, next and play/pause become broadcasts carrying this provider's own actions, while the
     * album-art area opens the music player activity. All of them use request code 0, so the
     * distinct actions are what keep the three broadcast PendingIntents separate.
     */
    private void linkButtons(Context context, RemoteViews views) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(ACTION_WIDGET_NEXT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getBroadcast(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.button_next, pendingIntent);

        intent = new Intent(ACTION_WIDGET_PREV);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getBroadcast(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.button_prev, pendingIntent);

        intent = new Intent(ACTION_WIDGET_TOGGLE_PAUSE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getBroadcast(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.button_pause_play, pendingIntent);

        intent = new Intent(MUSIC_PLAYER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(context,
                0 /* no requestCode */, intent, 0 /* no flags */);
        views.setOnClickPendingIntent(R.id.album_art_place_holder, pendingIntent);
    }

    /**
     * Full redraw built from the service getters. If no widget exists, it returns at once. If
     * there is no current path, it draws the placeholder. Otherwise it draws the icon, text and
     * buttons, and sends the album-art ids only when updatealbum is true.
     */
    public void updateAll(MusicWidgetService service, boolean updatealbum) {
        if (!hasInstances(service)) {
            Log.e(TAG, "updateAll, oops no widgets live do nothing");
            // no more appWidgets to update
            return;
        }

        String path = service.getPath();
        if (path == null || path.equals("")) {
            Log.i(TAG, "updateAll, path is " + path + ", use default widget");
            defaultAppWidget(service, null, null);
        } else {
            RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.music_widget);
            views.setImageViewResource(R.id.button_pause_play, service
                    .isPlaying() ? R.drawable.btn_pause : R.drawable.btn_play);
            String artist = service.getArtistName();
            // Null, empty and the media store's unknown marker all fall back to the localized
            // unknown-artist text; the album is treated the same way below.
            if (artist == null || artist.equals("") || artist.equals(MediaStore.UNKNOWN_STRING))
                artist = service.getResources().getString(R.string.unknown_artist);
            String album = service.getAlbumName();
            if (album == null || album.equals("") || album.equals(MediaStore.UNKNOWN_STRING))
                album = service.getResources().getString(R.string.unknown_album);
            // For example, a missing artist and the album "Blue" give "<unknown artist> / Blue".
            album = artist + " / " + album;
            views.setViewVisibility(R.id.artist_album, View.VISIBLE);
            views.setTextViewText(R.id.artist_album, album);
            String track = service.getTrackName();
            // Without a track title, the file path is shown in its place.
            if (track == null || track.equals(""))
                track = path;
            views.setViewVisibility(R.id.track, View.VISIBLE);
            views.setTextViewText(R.id.track, track);
            if (updatealbum) {
                views.setInt(R.id.music_widget_view, "setDefaultAlbumartResource", R.drawable.albumart_unknown);
                views.setLong(R.id.music_widget_view, "setAudioId", service.getAudioId());
                views.setLong(R.id.music_widget_view, "setAlbumId", service.getAlbumId());
            }
            linkButtons(service, views);
            pushUpdate(service, null, views);
            Log.i(TAG, "updateall, new artist name " + artist + 
                    ", new album " + album + ", new track " + track + ", new path " + path);
        }
    }

    /**
     * Lighter redraw that changes only the play/pause icon and relinks the buttons. It uses the
     * playing flag passed in rather than asking the service. A null or empty path still falls back
     * to the placeholder.
     */
    public void updatePlayState(MusicWidgetService service, boolean playing) {
        if (!hasInstances(service)) {
            Log.e(TAG, "updateplaystate, oops no widgets do nothign");
            // no more appWidgets to update
            return;
        }

        String path = service.getPath();
        if (path == null || path.equals("")) {
            Log.i(TAG, "updatePlayState, path is " + path + ", do nothing");
            defaultAppWidget(service, null, null);
        } else {
            RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.music_widget);
            views.setImageViewResource(R.id.button_pause_play,
                    playing ? R.drawable.btn_pause : R.drawable.btn_play);
            linkButtons(service, views);
            pushUpdate(service, null, views);
            Log.i(TAG, "updateplaystate, update state " + playing);
        }
    }

    /**
     * Every caller in this file passes null ids, so each update reaches all instances.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        // Update specific list of appWidgetIds if given, otherwise push to all
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(THIS_APPWIDGET, views);
        }
        Log.i(TAG, "pushUpdate, hahaha, pushing update, you see the change?");
    }

    /**
     * Returns false when the manager reports zero instances of THIS_APPWIDGET.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = gm.getAppWidgetIds(THIS_APPWIDGET);
        return (appWidgetIds.length > 0);
    }
}
