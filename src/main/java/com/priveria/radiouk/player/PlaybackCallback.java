package com.priveria.radiouk.player;

/**
 * Playback events that PlayerService reports to the screen that shows its controls.
 */
public interface PlaybackCallback {
    void updatePlaybackControls(boolean loading, boolean paused);

    void hideProgressBar();

    void onPlaybackStopped();

    void onExitRequested();

    void onPositionChanged(int id);
}
