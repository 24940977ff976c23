package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Player API's player interface: only the members the app calls.
 */
public interface YouTubePlayer {

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Only two reasons exist in this stub, unlike the YouTube Player API, whose enum has more,
     * such as NOT_PLAYABLE and BLOCKED_FOR_APP.
     */
    enum ErrorReason {
        NETWORK_ERROR,
        UNKNOWN
    }
}
