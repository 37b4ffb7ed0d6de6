/*
 * Stand-in for the binder interface of the phone's music player (package com.android.music),
 * another program: just the getters that MusicWidgetService calls.
 */
package com.android.music;

interface IMediaPlaybackService
{
    long getAudioId();
    String getPath();
    boolean isPlaying();
    String getTrackName();
    String getAlbumName();
    String getArtistName();
    long getAlbumId();
}
