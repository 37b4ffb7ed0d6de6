package com.mediatek.appwidget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.RemotableViewMethod;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;

/**
 * Album art of the widget: the art of the album it is given, else of the track, else the default
 * art, with the veil drawn over whatever shows. setAlbumId comes last in every push and loads it.
 */
@RemoteViews.RemoteView
public class MusicWidgetView extends ImageView {
    private static final String TAG = "MusicWidgetView";
    private int mDefaultAlbumart;
    private long mAudioId = -1;

    public MusicWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @RemotableViewMethod
    public void setDefaultAlbumartResource(int resId) {
        mDefaultAlbumart = resId;
    }

    @RemotableViewMethod
    public void setVeilId(int resId) {
        setForeground(getContext().getDrawable(resId));
    }

    @RemotableViewMethod
    public void setAudioId(long audioId) {
        mAudioId = audioId;
    }

    @RemotableViewMethod
    public void setAlbumId(long albumId) {
        // A negative album id is unknown: the track's own art is tried instead.
        Uri uri = albumId >= 0
                ? Uri.parse("content://media/external/audio/albumart/" + albumId)
                : Uri.parse("content://media/external/audio/media/" + mAudioId + "/albumart");
        Bitmap art = null;
        if (albumId >= 0 || mAudioId >= 0) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                art = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException ex) {
                Log.i(TAG, "setAlbumId, no art at " + uri + ": " + ex.getMessage());
            }
        }
        if (art != null) {
            setImageBitmap(art);
        } else {
            setImageResource(mDefaultAlbumart);
        }
    }
}
