/*
 * Background service that sits between the music playback service and the widget. It binds through
 * MusicWidgetUtils and keeps the IMediaPlaybackService stub in mService. Its getters turn a
 * missing connection or a RemoteException into null, -1 or false. Broadcasts forwarded by the
 * provider go through processIntent, which binds if needed and posts them to mHandler.
 * doProcessIntent then chooses between a full updateAll and a lighter updatePlayState, and
 * remembers the path and album id so it can skip redundant redraws.
 */
package com.mediatek.appwidget.music;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.music.IMediaPlaybackService;

public class MusicWidgetService extends Service {
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    public static final String META_CHANGED = "com.android.music.metachanged";
    public static final String QUIT_PLAYBACK = "com.android.music.quitplayback";
    public static final String REFRESH_WIDGET = "com.mediatek.appwidget.music.REFRESH_WIDGET";
    public static final String ASYNC_OPEN_COMPLETE =
        "com.android.music.asyncopencomplete";

    /**
     * Album id last sent along with the album art; doProcessIntent compares against it to decide
     * updatealbum. It is -1 after create, disconnect and destroy.
     */
    private long mAlbumId;
    private long mAudioId;

    /**
     * Path of the last track drawn by a full refresh. Null means none, so the next metadata
     * broadcast always redraws.
     */
    private String mPath;
    /**
     * Intent was from playbackservice indicating playback was complete.
     */
    public static final String PLAYBACK_COMPLETE = "com.android.music.playbackcomplete";

    private static final int PROCESS_INTENT = 1;
    private static final int RETRY_BIND_TO_SERVICE = 2;
    public static final String TAG = "MusicWidgetService";
    /**
     * Provider that the service calls back into; it is set at class load and set again on every
     * onStartCommand.
     */
    private static MusicWidgetProvider mWidgetProvider;
    static {
        mWidgetProvider = MusicWidgetProvider.getInstance();
    }

    private IMediaPlaybackService mService = null;

    /**
     * Created with the service on the main thread, so queued intents and bind retries run there
     * one at a time, in order.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_INTENT:
                    doProcessIntent((Intent)msg.obj);
                    break;
                case RETRY_BIND_TO_SERVICE:
                    // Clears any other queued retry so that only one bind attempt runs now.
                    mHandler.removeMessages(RETRY_BIND_TO_SERVICE);
                    bindToService();
                    break;
            }
        }

    };

    private ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // A full redraw with album art runs as soon as the stub is available.
            mService = IMediaPlaybackService.Stub.asInterface(obj);
            Log.i(TAG, "onServiceConnected, mService: " + mService);
            mWidgetProvider.updateAll(MusicWidgetService.this, true);
        }

        public void onServiceDisconnected(ComponentName classname) {
            Log.i(TAG, "onServiceDisconnected, mService: " + mService);
            // With the state cleared and mService null, getPath returns null, so the following
            // updateAll shows the placeholder.
            mService = null;
            mPath = null;
            mAudioId = -1;
            mAlbumId = -1;
            mWidgetProvider.updateAll(MusicWidgetService.this, true);
        }
    };

    /**
     * Like the other getters below, it returns a sentinel (here -1) when unbound or when the
     * remote call throws, so callers never see the exception.
     */
    public long getAudioId() {
        long audioid = -1;
        try {
            if (mService == null) {
                Log.e(TAG, "getaudioid, oops service is null, return -1");
            } else {
                audioid = mService.getAudioId();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "getaudioid, return -1, with exception " + ex.getMessage());
        }
        return audioid;
    }

    public String getPath() {
        String path = null;
        try {
            if (mService == null) {
                Log.e(TAG, "getpath, oops service is null, return null");
            } else {
                path = mService.getPath();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "getpath, with exception " + ex.getMessage());
        }
        return path;
    }

    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (mService == null) {
                Log.e(TAG, "isplaying, oops service is null, return false");
            } else {
                playing = mService.isPlaying();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "isplaying, with exception " + ex.getMessage());
        }
        return playing;
    }

    public String getTrackName() {
        String trackname = null;
        try {
            if (mService == null) {
                Log.e(TAG, "gettrackname, oops service is null, return null");
            } else {
                trackname = mService.getTrackName();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "gettrackname, with exception " + ex.getMessage());
        }
        return trackname;
    }

    public String getAlbumName() {
        String albumname = null;
        try {
            if (mService == null) {
                Log.e(TAG, "getalbumname, oops service is null, return null");
            } else {
                albumname = mService.getAlbumName();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "getalbumname, with exception " + ex.getMessage());
        }
        return albumname;
    }

    public String getArtistName() {
        String artistname = null;
        try {
            if (mService == null) {
                Log.e(TAG, "getArtistName, oops service is null, return null");
            } else {
                artistname = mService.getArtistName();
            }
        } catch (final RemoteException ex) {
            Log.e(TAG, "getartistname, with exception " + ex.getMessage());
        }
        return artistname;
    }

    public long getAlbumId() {
        long albumid = -1;
        try {
            if (mService == null) {
                Log.e(TAG, "getAlbumId, oops service is null, return -1");
            } else {
                albumid = mService.getAlbumId();
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "getalbumid, with exception " + ex.getMessage());
        }
        return albumid;
    }

    private void doProcessIntent(Intent intent) {
        Log.i(TAG, "doProcessIntent,  intent = " + intent);

        String action = intent.getAction();

        // Metadata-type actions lead to a full redraw, and only when the track changed. Play-state
        // actions update just the icon, and REFRESH_WIDGET always forces a full redraw. Any other
        // action is ignored.
        if (META_CHANGED.equals(action) || QUEUE_CHANGED.equals(action)
                || ASYNC_OPEN_COMPLETE.equals(action) || QUIT_PLAYBACK.equals(action)) {
            String path = getPath();
            Log.i(TAG, "doProcessIntent, path is " + path);
            Log.i(TAG, "doProcessIntent, mpath is " + mPath);
            // only refresh when the track path changed
            if (path == null || mPath == null || !path.equals(mPath)) {
                long audioid = getAudioId();
                long albumid = getAlbumId();
                // Art is resent when the id differs or is negative. For example, with mAlbumId 7,
                // a new id of 7 gives false, 9 gives true and -1 gives true.
                boolean updatealbum = (albumid != mAlbumId || albumid < 0);
                Log.i(TAG, "doProcessIntent, update all for path " + path);
                mWidgetProvider.updateAll(this, updatealbum);
                mPath = path;
                mAudioId = audioid;
                if(updatealbum)
                    mAlbumId = albumid;
            }
        } else if (PLAYBACK_COMPLETE.equals(action) || PLAYSTATE_CHANGED.equals(action)) {
            Log.i(TAG, "doProcessIntent, update playstate for intent " + intent);
            mWidgetProvider.updatePlayState(this, isPlaying());
        } else if (REFRESH_WIDGET.equals(action)) {
            Log.i(TAG, "doProcessIntent, update playstate for intent " + intent);
            mWidgetProvider.updateAll(this, true);
        }
    }

    /**
     * bindService connects asynchronously, so on the first call mService is still null and the
     * intent is not queued. onServiceConnected then does a full updateAll instead.
     */
    public void processIntent(Intent intent) {
        if (mService == null) {
            Log.i(TAG, "processIntent, mService = null");
            if (!bindToService()) {
                Log.e(TAG, "bind MusicPalybackService fail!");
            }
        }
        if (mService == null) {
            Log.e(TAG, "processIntent, failed to bind to MusicPlaybackService");
        } else {
            Message msg = Message.obtain();
            msg.what = PROCESS_INTENT;
            msg.obj = intent;
            // Posting defers the remote calls until after the provider's onReceive has returned.
            mHandler.sendMessage(msg);
            Log.e(TAG, "processIntent, send to target intent: " + intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate, creating a new instance");
        mPath = null;
        mAudioId = -1;
        mAlbumId = -1;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onCreate, goodbye crule world");
        // Unbinds first, then deregisters from the provider, so later broadcasts start a new
        // service instead of reaching this instance.
        MusicWidgetUtils.unbindFromService(this);
        mWidgetProvider.setWidgetService(null);
        mHandler.removeMessages(PROCESS_INTENT);
        mHandler.removeMessages(RETRY_BIND_TO_SERVICE);
        mService = null;
        mPath = null;
        mAudioId = -1;
        mAlbumId = -1;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registers with the provider on every start. If already bound, it redraws at once;
        // otherwise the redraw comes from onServiceConnected. START_STICKY asks the system to
        // recreate the service if it is killed.
        mWidgetProvider = MusicWidgetProvider.getInstance();
        mWidgetProvider.setWidgetService(this);
        if (mService == null) {
            if (!bindToService()) {
                Log.e(TAG, "onStartCommand, bind MusicPalybackService fail!");
            }
        } else {
            mWidgetProvider.updateAll(this, true);
        }
        return START_STICKY;
    }

    /**
     * Mounted or read-only storage leads to binding, and returns bindService's result. Checking,
     * shared or unmounted storage schedules a single retry 500 ms later and returns false. Any
     * other state cancels pending retries and returns false.
     */
    private boolean bindToService() {
        final String status = Environment.getExternalStorageState();
        Log.i(TAG, "bindToService, state " + status);
        if (status.equals(Environment.MEDIA_MOUNTED)
                || status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return MusicWidgetUtils.bindToService(this, osc);
        }
        if (status.equals(Environment.MEDIA_CHECKING)
                || status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
            mHandler.removeMessages(RETRY_BIND_TO_SERVICE);
            mHandler.sendEmptyMessageDelayed(RETRY_BIND_TO_SERVICE, 500);
            Log.i(TAG, "bindToService, media is present but not mounted, retry after 500ms");
            return false;
        }
        mHandler.removeMessages(RETRY_BIND_TO_SERVICE);
        return false;
    }
}
