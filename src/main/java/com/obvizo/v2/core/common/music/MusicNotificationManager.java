/*
 * Drives a media-style playback notification for MusicService and turns taps on its buttons back
 * into media-session commands. A MediaControllerCompat built from the service's session token
 * supplies metadata and playback state, and its callback rebuilds the notification whenever either
 * changes. Each button is a package-scoped broadcast that this class receives itself and maps to a
 * transport control. startNotification must run first: it posts the notification in the
 * foreground, then registers the callback and the receiver, and stopNotification undoes both. The
 * mNotificationDisplayed flag decides whether the callback and receiver are registered or
 * re-registered.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Acts as its own BroadcastReceiver, so one instance both builds the button intents and handles
 * them.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * The same id is used by startForeground, notify and cancel, so each update replaces the
     * single notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    /**
     * The five actions share one request code, but their action strings differ, so each gets its
     * own PendingIntent.
     */
    private static final String ACTION_PAUSE = "com.example.musicplayer.pause";
    private static final String ACTION_PLAY = "com.example.musicplayer.play";
    private static final String ACTION_NEXT = "com.example.musicplayer.next";
    private static final String ACTION_PREV = "com.example.musicplayer.prev";
    private static final String ACTION_STOP = "com.example.musicplayer.stop";

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    /**
     * True once the notification is in the foreground; updateSessionToken and startNotification
     * use it to decide whether the callback and the receiver still need registering.
     */
    private boolean mNotificationDisplayed;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run after mMusicService is set, because it reads the token from the service; the
        // callback is not registered yet, since mNotificationDisplayed is still false.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;


        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT drops any matching PendingIntent left from before, so the buttons
        // always carry fresh intents.
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), flags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), flags);

        // Clears any notification of this app still showing, so the first post starts from an
        // empty tray.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        if (sectionId == null || playlistId == null)
            return;

        /* If the notification is disabled, return */
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Takes a snapshot of metadata and state, because createNotification returns null while
        // either is null.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // The playlist shown so far: createNotification refreshes mPlaylistId from the metadata.
        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();

        // Registers the controller callback and this receiver only on the first display or when
        // the playlist differs from the one shown so far, whose filter this one replaces.
        if ((!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) && notification != null) {
            if (mNotificationDisplayed && shownPlaylistId != null)
                mMusicService.unregisterReceiver(this);
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            // Live streams listen for STOP instead of PAUSE, matching addPlayPauseAction, which
            // gives live items mStopIntent. This needs mIsLiveStream as set by the
            // createNotification call above.
            filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            ContextCompat.registerReceiver(mMusicService,this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Once the notification is foreground, the service is not stopped while playback
            // continues.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the flag without registering anything: with true, the next startNotification for the
     * same playlist skips registration and a new session token re-registers the callback.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Play resumes by media id from the last metadata seen; an invalid id makes the
                // tap do nothing.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId))
                    mTransportControls.playFromMediaId(mediaId, null);
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:

                // Sections configured for no buffering when stopped send the custom "ACTION_RESET"
                // action instead of a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            default:
                break;

        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // True when the token changes, including from null to a value or from a value to null. The
        // controller is replaced only when the new token is not null.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                // Builds the controller and its transport controls that onReceive and
                // startNotification use.
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    // Re-registers on the new controller only while displayed; otherwise
                    // startNotification registers it later.
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity when it is already on top instead of stacking
        // another.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        // FLAG_UPDATE_CURRENT keeps one PendingIntent but swaps in the new data URI, so a tap
        // opens the item now playing.
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private String createInternalLink(MediaDescriptionCompat description) {

        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        // For example, media id "s1" and unformatted id "42" give the custom scheme followed by
        // "#!section=s1&item=42". If either is empty, the link is an empty string.
        return (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId))
                ? ""
                : String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
    }

    /**
     * Keeps mPlaybackState and mMetadata current and reposts under NOTIFICATION_ID. Reposts are
     * skipped while createNotification returns null.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Leaves foreground on STOPPED or NONE but keeps the notification (false). Any other
            // state reposts the notification, so that its buttons and ongoing flag follow.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // The session was torn down, so this fetches the service's current token and
                // rebuilds the controller if it differs. A RemoteException leaves the old state in
                // place.
                updateSessionToken();
            } catch (RemoteException ignored) { }
        }
    };

    /**
     * Creates Notification Channel. This is required in Android O+ to display notifications.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_LOW: shown without sound, and usable by the foreground service. The id is
        // returned so the builder uses the same one.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        // The channel hides content on a secure lock screen, while the builder below asks for
        // public visibility per notification.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // This runs on every rebuild. Creating a channel whose id already exists does not add a
        // second one.
        service.createNotificationChannel(notificationChannel);
        return channelId;
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        // The section, playlist and live flag are refreshed from each new metadata, and
        // startNotification and onReceive read them afterwards.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null", so the settings lookup
        // never receives null.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel("media_channel", "gb_media_channel") : "media_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);
        // Index into the added actions. With a previous button the order is previous 0, play/pause
        // 1, next 2, and the compact view shows index 1; without one, play/pause is index 0.
        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap largeIcon;
        // If an image URL is present but not yet cached, the generic track icon is used; with no
        // URL, the app icon is used.
        String bigImageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (bigImageUrl != null && !bigImageUrl.isEmpty()) {
            largeIcon = AlbumArtCache.getInstance().getBigImage(bigImageUrl);
            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            largeIcon = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Linking the session token lets the system show media controls for this session. The
        // cancel button sends the media-stop key event built by createActionIntent.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        // Colorized media notifications fill their background with mNotificationColor.
        notificationBuilder.setColorized(true);


        notificationBuilder
                .setStyle(mediaStyle)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(largeIcon);

        if(!mIsLiveStream){
            // Live streams get no chronometer, because their position is not a track time.
            notificationBuilder.setUsesChronometer(true);
            }

        setNotificationPlaybackState(notificationBuilder);
        // setNotificationPlaybackState runs last so its when, chronometer and ongoing settings
        // override the ones set above.
        return notificationBuilder.build();
    }

    /**
     * Creates the {@link PendingIntent} when swiping away the notification
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The intent carries only a key-down stop event, delivered as a media button broadcast
        // inside this package.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // A live item playing shows the pause label but a stop icon and the stop intent, so a tap
        // stops the stream instead of pausing it.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = (mIsLiveStream) ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = (mIsLiveStream) ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null) {
            // Leaves the foreground but keeps the notification (false). createNotification never
            // reaches this line, because it returns early when the state is null.
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream){
                builder.setUsesChronometer(true);
                }

        } else {
            // When not playing, or when the position is negative, the time is hidden and the
            // chronometer is turned off, including the one set earlier for non-live items.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused or stopped notification can be swiped away.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
