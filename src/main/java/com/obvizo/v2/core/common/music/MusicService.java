/*
 * Plays one track at a time from a held playlist on a single MediaPlayer, steered only through the
 * session callback, whose handlers lead to play or halt. Each change ends in updatePlaybackState,
 * which publishes the state and the allowed actions and reposts the notification. mPlaylist, the
 * index mCurrent and mBuffered are shared by these paths, and a newly loaded track starts only in
 * the prepared listener.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist through a media session, which the notification follows. A caller hands the
 * playlist over with playFromMediaId, as an ArrayList of MediaMetadataCompat under EXTRA_PLAYLIST.
 */
public class MusicService extends Service {

    public static final String EXTRA_PLAYLIST = "com.obvizo.v2.EXTRA_PLAYLIST";
    public static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Package-private: the tests read and replace the session, player and notification manager.
     */
    MediaSessionCompat mSession;
    MediaPlayer mPlayer;
    MusicNotificationManager mNotificationManager;

    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * -1 until a track is picked; otherwise an index into mPlaylist.
     */
    private int mCurrent = -1;
    // True while the player holds the current track prepared, so that play resumes it.
    private boolean mBuffered;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);

        mPlayer = new MediaPlayer();
        // Runs when prepareAsync finishes; only here does a newly loaded track start, with
        // mBuffered set so that playing the same index again resumes.
        mPlayer.setOnPreparedListener(player -> {
            mBuffered = true;
            player.start();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
        });

        // The constructor declares RemoteException, which onCreate cannot throw, so it is rethrown
        // unchecked and creating the service fails.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * index must lie within mPlaylist, which the callers check. Pausing at index 2 and then
     * playing index 2 again resumes in place; any other index, or a track that was reset, is
     * loaded again from its media URI.
     */
    private void play(int index) {
        final MediaMetadataCompat track = mPlaylist.get(index);
        boolean resume = index == mCurrent && mBuffered;
        mCurrent = index;
        mSession.setMetadata(track);

        String art = track.getString("__LARGE_THUMBNAIL__");
        if (Utils.isStringValid(art) && AlbumArtCache.getInstance().getBigImage(art) == null) {
            // Once the art is in, the same metadata again makes the notification repost with it.
            AlbumArtCache.getInstance().fetch(art, () -> {
                // Re-sends only if that same track object is still current, so art arriving after
                // a skip does not bring old metadata back.
                if (mCurrent >= 0 && mPlaylist.get(mCurrent) == track)
                    mSession.setMetadata(track);
            });
        }

        if (resume) {
            mPlayer.start();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            return;
        }
        // MediaPlayer takes a data source only in its idle state, which reset returns it to.
        mPlayer.reset();
        mBuffered = false;
        try {
            mPlayer.setDataSource(this, Uri.parse(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
        } catch (IOException e) {
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.prepareAsync();
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
    }

    /**
     * Ignored until a track is picked. Only dropBuffer resets the player, so playing that track
     * again reloads it; otherwise the prepared track is kept, paused if it was playing.
     */
    private void halt(int state, boolean dropBuffer) {
        if (mCurrent < 0)
            return;
        if (dropBuffer) {
            mPlayer.reset();
            mBuffered = false;
        } else if (mPlayer.isPlaying()) {
            // Pausing keeps what is buffered, which MediaPlayer.stop would drop.
            mPlayer.pause();
        }
        updatePlaybackState(state);
    }

    private void updatePlaybackState(int state) {
        // Skip actions follow the index: in a three-track list, index 0 offers only next, index 1
        // both and index 2 only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mCurrent > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mCurrent < mPlaylist.size() - 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // The position is read only while a prepared track is held; after a reset 0 is sent
        // instead.
        long position = mBuffered ? mPlayer.getCurrentPosition() : 0;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f)
                .build());

        // Every state update reposts the notification for the current track's section and playlist
        // ids, so mCurrent must index the playlist here.
        MediaMetadataCompat track = mPlaylist.get(mCurrent);
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A playlist in the extras replaces the held one and clears mCurrent, so this match
            // never resumes. Otherwise the id is sought in the held playlist; the first match
            // wins, and with no match no track is played.
            ArrayList<MediaMetadataCompat> playlist = extras == null ? null : extras.getParcelableArrayList(EXTRA_PLAYLIST);
            if (playlist != null) {
                mPlaylist = playlist;
                mCurrent = -1;
            }
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (TextUtils.equals(mediaId, mPlaylist.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            halt(PlaybackStateCompat.STATE_PAUSED, false);
        }

        @Override
        public void onStop() {
            halt(PlaybackStateCompat.STATE_STOPPED, false);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (ACTION_RESET.equals(action))
                halt(PlaybackStateCompat.STATE_STOPPED, true);
        }

        @Override
        public void onSkipToNext() {
            // Bounds are checked here because play does not check them; from mCurrent -1, next
            // plays index 0.
            if (mCurrent + 1 < mPlaylist.size())
                play(mCurrent + 1);
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrent > 0)
                play(mCurrent - 1);
        }
    }
}
