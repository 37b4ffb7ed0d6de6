/*
 * Holds the single connection to the music playback service. bindToService starts that service by
 * action, limited to the music package, and then binds with a ServiceBinder wrapping the caller's
 * callback; unbindFromService releases it. mSb is static, so a second bindToService replaces the
 * reference to the first binder.
 */
package com.mediatek.appwidget.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MusicWidgetUtils {
    private static final String TAG = "MusicWidgetUtils";
    private static ServiceBinder mSb = null;
    static final String MUSIC_APP_SERVICE = "com.android.music.MediaPlaybackService";

    /**
     * Forwards both connection callbacks to the wrapped callback, and ignores them when that
     * callback is null.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
        }
    }

    public static boolean bindToService(Context context, ServiceConnection callback) {
        Intent intent = new Intent(MUSIC_APP_SERVICE).setPackage("com.android.music");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mSb = new ServiceBinder(callback);
        // Starting the service before binding keeps it running after the widget unbinds.
        context.startService(intent);
        return context.bindService(intent, mSb, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when nothing is bound, and clears mSb afterwards so that a repeated call does
     * not unbind twice.
     */
    public static void unbindFromService(Context context) {
        if (mSb == null) {
            Log.i(TAG, "unbindFromService, Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(mSb);
        mSb = null;
    }
}
