// Stand-in for the handset's Vodafone v10 device API (a device): not game code.
// It keeps which sound is set and whether it plays; there is no audio output.
package com.vodafone.v10.sound;

public class SoundTrack {
    private Sound sound;
    private boolean playing;

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public void removeSound() {
        playing = false;
        sound = null;
    }

    public void play() {
        playing = sound != null;
    }

    public void stop() {
        playing = false;
    }
}
