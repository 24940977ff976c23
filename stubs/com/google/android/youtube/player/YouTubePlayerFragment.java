package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Player API's player fragment. No video service exists here: the
 * stand-in player shows the video id on a dark panel and plays a silent clip of
 * {@link #CLIP_MILLIS}, reporting loading, loaded, started and ended as the real player does.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    /** Length of the stand-in clip. */
    public static final long CLIP_MILLIS = 3000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView screen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        return screen;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new ClipPlayer(), false);
    }

    private final class ClipPlayer implements YouTubePlayer {
        private PlayerStateChangeListener listener;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            if (screen != null) {
                screen.setText(videoId);
            }
            if (listener == null) {
                return;
            }
            listener.onLoading();
            listener.onLoaded(videoId);
            listener.onVideoStarted();
            handler.postDelayed(() -> listener.onVideoEnded(), CLIP_MILLIS);
        }
    }
}
