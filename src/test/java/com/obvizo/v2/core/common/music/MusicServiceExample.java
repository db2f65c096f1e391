/*
 * Runs one MusicService under Robolectric: the constructor fakes media preparation, creates and
 * starts the service and attaches a MediaControllerCompat to its session token. play hands over a
 * playlist, press sends the PendingIntent of the notification button with a given title, and
 * describe turns the posted notification into one line. Each of these idles the main looper
 * afterwards, so session callbacks, the prepared listener and notification updates have run before
 * the caller looks. run prints the lines for a short button sequence.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Does the host's part: starts MusicService as Android does, hands it a playlist through a
 * MediaControllerCompat and presses the notification's buttons. The tests use it too.
 * Run it with: mvn -B test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    /**
     * Package-private fields that MusicNotificationTest reads.
     */
    final ServiceController<MusicService> serviceController;
    final MusicService service;
    final MediaControllerCompat controller;

    public MusicServiceExample() {
        // The device's part: every media URI holds three minutes of audio, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // startCommand takes flags 0 and start id 1.
        serviceController = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
        service = serviceController.get();
        // Calls on this controller's transport controls reach the service's SessionCallback.
        controller = new MediaControllerCompat(service, service.getSessionToken());
    }

    @Test
    public void run() throws Exception {
        play("track-1", track("track-1", "music", "First Light", null),
                track("track-2", "music", "Second Wind", null), track("track-3", "music", "Third Time", null));
        System.out.println("play track-1:   " + describe());
        for (String button : new String[] {"Next", "Pause", "Play", "Next", "Previous"}) {
            press(button);
            System.out.printf("%-15s %s%n", "press " + button + ":", describe());
        }
        // Destroying the service removes the notification, so the last line reads no notification.
        serviceController.destroy();
        System.out.println("service ends:   " + describe());
    }

    /**
     * Derives the other fields from the arguments: track("a", "music", "One", null) gets artist
     * "by One", playlist id music-playlist and unformatted id item-a; a null section id gives the
     * playlist id null-playlist.
     */
    static MediaMetadataCompat track(String mediaId, String sectionId, String title, String largeThumbnail) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "by " + title)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "https://media.test/" + mediaId + ".mp3")
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", sectionId + "-playlist")
                .putString("__UNFORMATTED_ID__", "item-" + mediaId)
                .putString("__LARGE_THUMBNAIL__", largeThumbnail)
                .build();
    }

    void play(String mediaId, MediaMetadataCompat... playlist) {
        Bundle extras = new Bundle();
        // The varargs are copied into an ArrayList, the type the service reads back with
        // getParcelableArrayList.
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(playlist)));
        controller.getTransportControls().playFromMediaId(mediaId, extras);
        idle();
    }

    Notification notification() {
        // Null when nothing is posted under that id.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(103);
    }

    void press(String label) throws Exception {
        for (Notification.Action action : notification().actions) {
            // The first action whose title equals the label is sent; if none matches, the error
            // shows the current notification.
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + ": " + describe());
    }

    int state() {
        // The state the session last published, as the controller sees it.
        return controller.getPlaybackState().getState();
    }

    /** Title / text [buttons], ongoing, chronometer, and the session's playback state. */
    String describe() {
        Notification notification = notification();
        if (notification == null)
            return "no notification";
        // For example "One / by One [Pause][Next] ongoing chronometer state 3".
        StringBuilder text = new StringBuilder(notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " ");
        for (Notification.Action action : notification.actions)
            text.append('[').append(action.title).append(']');
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            text.append(" ongoing");
        if (notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
            text.append(" chronometer");
        return text.append(" state ").append(state()).toString();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as session callbacks and posts from the
        // album-art cache.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
