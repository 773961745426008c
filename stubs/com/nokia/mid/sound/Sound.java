// Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
package com.nokia.mid.sound;

/**
 * A tune that is not playing: the game only asks its state and stops it.
 */
public class Sound {
    public static final int SOUND_STOPPED = 1;

    public int getState() {
        return SOUND_STOPPED;
    }

    public void stop() {
    }
}
