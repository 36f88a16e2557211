package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player (Nokia UI API, which no package serves): a device, so it
 * makes no sound; it keeps the state its callers read. A played sound plays until it is stopped
 * or released.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;
    public static final int FORMAT_TONE = 1;
    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public void release() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
