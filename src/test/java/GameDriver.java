import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real GameMidlet in MicroEmulator's headless host, with the test's own classes, and
 * gives keys to the canvas as the handset does. Each test class gets its own JVM (pom), so each
 * starts the game anew.
 */
final class GameDriver {
    /**
     * Passed straight to GameCanvas.keyPressed. '*' and digits are passed as their chars.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, LSOFT = 21, RSOFT = 22;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // MIDlet-1 names the MIDlet class and icon. Name, vendor and version are the attributes a
        // JAD must carry.
        w.write("MIDlet-1: Game, /1.png, GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n");
        w.close();
        // Record stores live in memory, so each JVM starts with no saved game. With the system
        // class loader, the test reads the very GameCanvas statics the game runs on.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMidlet"});
        // The main menu is state 1. Start-up is given 30 s.
        waitState(1, 30000);
    }

    static int state() {
        return num("screenState");
    }

    /** Waits until the screen is in the given state and the game has drawn a frame of it. */
    static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // nextState -100 means no screen change is pending.
        while (state() != state || num("nextState") != -100) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " (next " + get("nextState") + "), wanted " + state);
            }
            Thread.sleep(20);
        }
        // Gives the game time to draw a frame of the new state.
        Thread.sleep(200);
    }

    /** Presses and releases one key, keeping the game's 300 ms gap between keys. */
    static void key(int code) throws Exception {
        GameCanvas.instance.keyPressed(code);
        // 80 ms held plus 320 ms after release: 400 ms from one press to the next, over the game's
        // 300 ms gap.
        Thread.sleep(80);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(320);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Every field read here is a static of GameCanvas, so there is no instance.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Glyph bytes of text id from the game's text table. */
    static byte[] text(int id) {
        short[] o = SpriteRenderer.textOffsets;
        return Arrays.copyOfRange(SpriteRenderer.textData, o[id], o[id + 1]);
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static GameCanvas method by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // The first method with that name and argument count wins. Overloads of the same count
            // are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Holding the canvas's monitor keeps the call out of any block the game
                // synchronizes on the canvas.
                synchronized (GameCanvas.instance) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the phone's display shows now. */
    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }
}
