/*
 * Checks, through MusicServiceExample, the notification posted while MusicService plays: its text,
 * buttons, ongoing and chronometer flags, channel, icons, tap intent and removal. Each test plays
 * a playlist, presses buttons or acts on the session directly, and idles the main looper before
 * asserting. The trailing number in describe strings is the PlaybackStateCompat state: 3 playing,
 * 2 paused, 1 stopped. The tracks' section ids select different behaviour, from stop buttons to no
 * notification.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.MusicServiceExample.idle;
import static com.obvizo.v2.core.common.music.MusicServiceExample.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {

    /**
     * JUnit makes a new instance per test, so each test starts its own service and controller.
     */
    private final MusicServiceExample player = new MusicServiceExample();
    private final MediaMetadataCompat[] album = {
            track("a", "music", "One", null), track("b", "music", "Two", null), track("c", "music", "Three", null)};

    @Test
    public void playingTrackIsPostedInForeground() {
        player.play("a", album);
        Notification notification = player.notification();
        // Index 0 of three tracks gives no Previous; playing adds ongoing and chronometer.
        assertEquals("One / by One [Pause][Next] ongoing chronometer state 3", player.describe());
        assertEquals("media_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertFalse(shadowOf(player.service).isForegroundStopped());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                player.service.getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());
        // A state set on the session alone is followed too.
        player.service.mSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f).build());
        idle();
        // The state set here has no actions, so Next goes too; pausing swaps Pause for Play and
        // drops ongoing and chronometer.
        assertEquals("One / by One [Play] state 2", player.describe());
    }

    @Test
    public void buttonsDriveThePlayer() throws Exception {
        player.play("a", album);
        player.press("Next");
        player.press("Next");
        // Two Nexts reach index 2, the last track: Previous is offered, but not Next.
        assertEquals("Three / by Three [Previous][Pause] ongoing chronometer state 3", player.describe());
        player.press("Pause");
        assertEquals("Three / by Three [Previous][Play] state 2", player.describe());
        // Pause keeps the prepared track: the shadow player is paused, not reset.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.service.mPlayer).getState());
        player.press("Play");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.service.mPlayer).getState());
        player.press("Previous");
        assertEquals("Two / by Two [Previous][Pause][Next] ongoing chronometer state 3", player.describe());
    }

    @Test
    public void playWithInvalidMediaIdDoesNothing() throws Exception {
        // The only track has an empty media id; Play is expected to leave the session paused.
        player.play("", track("", "music", "Nameless", null));
        player.press("Pause");
        player.press("Play");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, player.state());
    }

    @Test
    public void liveSectionStopsOrResetsBySetting() throws Exception {
        player.play("a", album);
        player.play("r", track("r", "radio", "Radio", null), track("s", "radio-buffered", "Buffered", null), album[0]);
        // A live track shows no chronometer, and its first button, though titled Pause, carries
        // the stop icon.
        assertEquals("Radio / by Radio [Pause][Next] ongoing state 3", player.describe());
        assertEquals(R.drawable.ic_stop_white_24dp, player.notification().actions[0].getIcon().getResId());
        player.press("Pause");
        // For radio, Pause ends in STOPPED with the player reset to IDLE, so the buffer is gone.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, player.state());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.service.mPlayer).getState());

        player.press("Next");
        assertEquals("Buffered / by Buffered [Previous][Pause][Next] ongoing state 3", player.describe());
        player.press("Pause");
        // For radio-buffered, Pause also ends in STOPPED, but the player stays PAUSED with its
        // buffer.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, player.state());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.service.mPlayer).getState());
    }

    @Test
    public void nothingIsPostedWhenDisabledOrWithoutIds() {
        player.play("q", track("q", "quiet-music", "Quiet", null));
        player.play("n", track("n", null, "No section", null));
        // Neither the quiet-music track nor the one without a section id leaves a notification
        // posted.
        assertNull(player.notification());
    }

    @Test
    public void newSessionMetadataRepostsTheNotification() {
        player.play("a", album);
        // Metadata set straight on the session, with no play: the title follows it, while the
        // buttons still come from index 0's playback state.
        player.service.mSession.setMetadata(album[2]);
        idle();
        assertEquals("Three / by Three [Pause][Next] ongoing chronometer state 3", player.describe());
    }

    @Test
    public void stoppedLeavesForegroundAndKeepsNotification() {
        player.play("a", album);
        // Stop goes through the controller, not a button: the service leaves the foreground, but
        // the notification stays and shows Play.
        player.controller.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(player.service).isForegroundStopped());
        assertEquals("One / by One [Play][Next] state 1", player.describe());
    }

    @Test
    public void largeIconIsTheAlbumArtOnceFetched() throws Exception {
        // A file URL from the test classpath, which the art fetch can open.
        String art = getClass().getResource("/album-art.png").toString();
        player.play("a", track("a", "music", "One", art), track("b", "music", "Two", art + ".missing"),
                track("c", "music", "Three", null));
        // Polls up to 250 times at 20 ms, about five seconds, idling each time so the cache's
        // main-thread callback can run.
        for (int i = 0; i < 250 && largeIconWidth() != 16; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(16, largeIconWidth());
        player.press("Next");
        // Track b's art URL does not exist, so nothing is cached and the width differs from the
        // fetched 16.
        assertEquals(24, largeIconWidth());
        player.press("Next");
        assertEquals(48, largeIconWidth());
    }

    private int largeIconWidth() {
        return player.notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void tapOpensTheAppAtTheTrack() throws Exception {
        player.play("a", album);
        player.notification().contentIntent.send();
        Intent intent = shadowOf(player.service.getApplication()).getNextStartedActivity();
        // The expected link has a after section= and the track's __UNFORMATTED_ID__ value, item-a,
        // after item=.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=a&item=item-a", intent.getDataString());
        // The splash screen started with that intent sets up and shows its content.
        assertTrue(Robolectric.buildActivity(SplashscreenActivity.class, intent).setup().get()
                .findViewById(android.R.id.content).isShown());
    }

    @Test
    public void serviceEndRemovesNotificationOnce() {
        player.play("a", album);
        // Ending the service must remove the notification, leave the foreground and unregister
        // every receiver; a second stopNotification afterwards must not throw.
        player.serviceController.destroy();
        assertNull(player.notification());
        assertTrue(shadowOf(player.service).isForegroundStopped());
        assertTrue(shadowOf(player.service.getApplication()).getRegisteredReceivers().isEmpty());
        player.service.mNotificationManager.stopNotification();
    }

    @Test
    public void replacedSessionIsFollowed() {
        player.play("a", album);
        MediaSessionCompat old = player.service.mSession;
        // Once the old session's release is delivered, the notification is expected to follow the
        // replacement's metadata.
        player.service.mSession = new MediaSessionCompat(player.service, "replacement");
        old.release();
        idle();
        player.service.mSession.setMetadata(album[1]);
        idle();
        assertEquals("Two", player.notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void setStartedOnlySetsTheFlag() {
        player.play("a", album);
        player.service.mNotificationManager.setStarted(false);
        // With the flag cleared, stopNotification is expected to leave the notification posted.
        player.service.mNotificationManager.stopNotification();
        assertNotNull(player.notification());
    }
}
