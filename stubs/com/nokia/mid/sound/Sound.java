/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * The speaker is a device: this plays no audio, it only keeps the state that a player reads.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
    }

    public void setGain(int gain) {
    }

    /**
     * Play only marks the state playing, and it stays so until stop, unlike Nokia's Sound, whose
     * state returns to stopped once playback ends.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void resume() {
        state = SOUND_PLAYING;
    }

    public int getState() {
        return state;
    }
}
