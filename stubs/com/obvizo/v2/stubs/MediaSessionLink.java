/*
 * Stand-in for Android's media session service, a host part that Robolectric does not provide.
 * Robolectric leaves framework MediaSession and MediaController unlinked; these shadows, listed in
 * robolectric.properties, join each controller to the session of its token: metadata, callbacks
 * (metadata changed, session destroyed) and the transport controls that reach the session's callback
 * on its handler. Playback state already reaches MediaControllerCompat in-process.
 */
package com.obvizo.v2.stubs;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class MediaSessionLink {

    // Sessions by their token, the same object that their controllers are made on.
    private static final Map<MediaSession.Token, Session> sSessions = new IdentityHashMap<>();

    private static Session sessionOf(MediaController controller) {
        return sSessions.get(controller.getSessionToken());
    }

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject
        private MediaSession mReal;
        private MediaSession.Callback mCallback;
        private Handler mHandler;
        private MediaMetadata mMetadata;
        private final Map<MediaController.Callback, Handler> mControllerCallbacks = new LinkedHashMap<>();

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Only setCallback enters a session in this table, so in this stub a controller whose
            // session has set no callback gets null from getMetadata and loses any callback it
            // registers; on Android a session is reachable from its controllers from creation.
            sSessions.put(mReal.getSessionToken(), this);
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            mControllerCallbacks.forEach((callback, handler) -> handler.post(() -> callback.onMetadataChanged(metadata)));
        }

        @Implementation
        protected void release() {
            sSessions.remove(mReal.getSessionToken());
            mControllerCallbacks.forEach((callback, handler) -> handler.post(callback::onSessionDestroyed));
            mControllerCallbacks.clear();
        }

        void send(Consumer<MediaSession.Callback> call) {
            MediaSession.Callback callback = mCallback;
            if (callback != null)
                mHandler.post(() -> call.accept(callback));
        }

        @Resetter
        public static void reset() {
            sSessions.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject
        private MediaController mReal;

        @Implementation
        protected MediaMetadata getMetadata() {
            Session session = sessionOf(mReal);
            return session == null ? null : session.mMetadata;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            Session session = sessionOf(mReal);
            if (session != null)
                session.mControllerCallbacks.put(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            Session session = sessionOf(mReal);
            if (session != null)
                session.mControllerCallbacks.remove(callback);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls mReal;

        private void send(Consumer<MediaSession.Callback> call) {
            Session session = sessionOf(ReflectionHelpers.getField(mReal, "this$0"));
            if (session != null)
                session.send(call);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(callback -> callback.onCustomAction(action, args));
        }
    }
}
