// Stand-in for the handset's Vodafone v10 device API (a device): not game code.
package com.vodafone.v10.sound;

public class SoundPlayer {
    private static final SoundPlayer player = new SoundPlayer();
    private final SoundTrack track = new SoundTrack();

    public static SoundPlayer getPlayer() {
        return player;
    }

    public SoundTrack getTrack() {
        return track;
    }
}
