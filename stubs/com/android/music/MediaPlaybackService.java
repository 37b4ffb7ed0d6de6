/*
 * Stand-in for the playback service of the phone's music player (package com.android.music),
 * another program. It plays nothing: it holds the tracks it is given, which one is current and
 * whether it plays, answers the widget's getters from them, acts on the widget's button broadcasts
 * and sends the player's broadcasts, as a player does.
 */
package com.android.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class MediaPlaybackService extends Service {
    private static final String PREV = "com.android.musicwidget.previous";
    private static final String NEXT = "com.android.musicwidget.next";
    private static final String TOGGLE_PAUSE = "com.android.musicwidget.togglepause";

    private static class Track {
        String path, title, artist, album;
        long audioId, albumId;
    }

    private final List<Track> mTracks = new ArrayList<>();
    private int mCurrent = -1;
    private boolean mPlaying;

    private final BroadcastReceiver mButtons = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This stub only flips a flag and plays no audio, unlike the music app's service,
            // which starts or pauses playback. It sends playstatechanged even with an empty queue,
            // where isPlaying still answers false because no track is current.
            if (TOGGLE_PAUSE.equals(action)) {
                mPlaying = !mPlaying;
                sendBroadcast(new Intent("com.android.music.playstatechanged"));
            } else if (!mTracks.isEmpty()) {
                int step = NEXT.equals(action) ? 1 : mTracks.size() - 1;
                mCurrent = (mCurrent + step) % mTracks.size();
                sendBroadcast(new Intent("com.android.music.metachanged"));
            }
        }
    };

    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {
        public long getAudioId() {
            return mCurrent < 0 ? -1 : mTracks.get(mCurrent).audioId;
        }

        public String getPath() {
            return mCurrent < 0 ? null : mTracks.get(mCurrent).path;
        }

        public boolean isPlaying() {
            return mCurrent >= 0 && mPlaying;
        }

        public String getTrackName() {
            return mCurrent < 0 ? null : mTracks.get(mCurrent).title;
        }

        public String getAlbumName() {
            return mCurrent < 0 ? null : mTracks.get(mCurrent).album;
        }

        public String getArtistName() {
            return mCurrent < 0 ? null : mTracks.get(mCurrent).artist;
        }

        public long getAlbumId() {
            return mCurrent < 0 ? -1 : mTracks.get(mCurrent).albumId;
        }
    };

    /** Adds a track to the queue; the first one added becomes current. */
    public void addTrack(String path, String title, String artist, String album, long audioId, long albumId) {
        Track track = new Track();
        track.path = path;
        track.title = title;
        track.artist = artist;
        track.album = album;
        track.audioId = audioId;
        track.albumId = albumId;
        mTracks.add(track);
        if (mCurrent < 0) {
            mCurrent = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PREV);
        filter.addAction(NEXT);
        filter.addAction(TOGGLE_PAUSE);
        registerReceiver(mButtons, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mButtons);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
