/*
 * Groups three single-method callback interfaces for the forum: a status change carrying
 * hasNewActivity, a sound start and a sound stop.
 */
package com.lannorio.sdk;

/**
 * Listeners the game gives for the community (forum) features.
 */
public class OASISKtplayListener {
    public interface OnStatusChangedListener {
        void onStatusChangedListener(boolean hasNewActivity);
    }

    public interface OnSoundStartListener {
        void onSoundStart();
    }

    public interface OnSoundStopListener {
        void onSoundStop();
    }
}
