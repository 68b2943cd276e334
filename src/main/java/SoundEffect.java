/*
 * Plays seven short sound clips through one shared sound track and can vibrate the device
 * alongside them. loadSounds must run first; it fills the clip table from the resources "/0.spf"
 * to "/6.spf". playSound checks a shared time gate, nextPlayTime, then hands the clip to playClip.
 * playClip swaps it into the track and, when enabled, calls vibrate. vibrate busy-waits on the
 * calling thread and keeps its own timestamp, vibrateTime. Most device and player failures are
 * caught and ignored.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;
import com.vodafone.v10.system.device.DeviceControl;

public final class SoundEffect {
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static SoundEffect[] sounds;
    private static DeviceControl deviceControl;
    /**
     * Milliseconds added to the current time after a clip of that index plays, giving the new
     * nextPlayTime; for example, playing clip 0 blocks every clip whose interruptible flag is
     * false for 20 seconds.
     */
    public static final short[] minIntervals = { 20000, 1500, 800, 600, 300, 1500, 500 };
    /**
     * A true entry lets that clip play even while nextPlayTime is still in the future.
     */
    public static final boolean[] interruptible = { false, true, false, false, false, true, true };
    public static long nextPlayTime;
    private Sound sound;
    private static SoundPlayer soundPlayer;
    private static SoundTrack soundTrack;
    public static long vibrateTime;

    static {
        SoundEffect.soundEnabled = true;
        SoundEffect.vibrationEnabled = true;
        SoundEffect.sounds = null;
        SoundEffect.deviceControl = DeviceControl.getDefaultDeviceControl();
        SoundEffect.nextPlayTime = 0L;
        SoundEffect.soundPlayer = SoundPlayer.getPlayer();
        SoundEffect.soundTrack = SoundEffect.soundPlayer.getTrack();
        SoundEffect.vibrateTime = 0L;
    }

    /**
     * If an exception escapes partway through, the later slots stay null. A Sound that fails to
     * load is caught in the constructor instead, leaving an entry whose sound is null.
     */
    public static void loadSounds() {
        try {
            SoundEffect.sounds = new SoundEffect[7];
            for (int i = 0; i < 7; ++i) {
                SoundEffect.sounds[i] = new SoundEffect("/" + i + ".spf");
            }
        }
        catch (Exception ex) {}
    }

    public static boolean isSoundEnabled() {
        return SoundEffect.soundEnabled;
    }

    /**
     * The track is stopped whether sound is being turned on or off, so a clip already playing ends
     * at once.
     */
    public static void setSoundEnabled(final boolean soundEnabled) {
        SoundEffect.soundEnabled = soundEnabled;
        try {
            SoundEffect.soundTrack.stop();
        }
        catch (Exception ex) {}
    }

    private SoundEffect(final String name) {
        this.sound = null;
        try {
            this.sound = new Sound(name);
        }
        catch (Exception ex) {}
    }

    public static void playSound(final int index) {
        // Example: nextPlayTime is 1000 ms ahead. Index 2 is not interruptible and returns here.
        // Index 1 plays and sets nextPlayTime to now + 1500, which replaces a longer window left
        // by index 0.
        if (System.currentTimeMillis() - SoundEffect.nextPlayTime < 0L && !SoundEffect.interruptible[index]) {
            return;
        }
        playClip(SoundEffect.sounds[index]);
        SoundEffect.nextPlayTime = SoundEffect.minIntervals[index] + System.currentTimeMillis();
    }

    /**
     * Vibration does not depend on soundEnabled, so it still happens while sound is muted.
     */
    private static void playClip(final SoundEffect soundEffect) {
        if (isSoundEnabled()) {
            // Stop/remove and set/play sit in separate try blocks, so a failure while clearing the
            // old clip does not prevent the new one from being set and played.
            try {
                SoundEffect.soundTrack.stop();
                SoundEffect.soundTrack.removeSound();
            }
            catch (Exception ex) {}
            try {
                SoundEffect.soundTrack.setSound(soundEffect.sound);
                SoundEffect.soundTrack.play();
            }
            catch (Exception ex2) {}
        }
        if (SoundEffect.vibrationEnabled) {
            vibrate();
        }
    }

    public static final synchronized boolean isVibrationEnabled() {
        return SoundEffect.vibrationEnabled;
    }

    public static final synchronized void setVibrationEnabled(final boolean vibrationEnabled) {
        SoundEffect.vibrationEnabled = vibrationEnabled;
    }

    // Vibrates for about 200 ms, at most once every 1.5 seconds.
    private static void vibrate() {
        if (!SoundEffect.vibrationEnabled) {
            return;
        }
        if (System.currentTimeMillis() - SoundEffect.vibrateTime < 1500L) {
            return;
        }
        // The timestamp is taken before the loop so the 200 ms budget is measured from here. It is
        // taken again after switching off, so the 1500 ms gap counts from the end of the
        // vibration.
        SoundEffect.vibrateTime = System.currentTimeMillis();
        // Busy-waits, yielding each pass, which blocks the calling thread for the whole vibration.
        do {
            try {
                SoundEffect.deviceControl.setDeviceActive(4, true);
                Thread.yield();
            }
            catch (Exception ex) {}
        } while (System.currentTimeMillis() - SoundEffect.vibrateTime <= 200L);
        SoundEffect.deviceControl.setDeviceActive(4, false);
        SoundEffect.vibrateTime = System.currentTimeMillis();
    }
}
