import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Startup and lifecycle entry point. It publishes itself as the static instance and reads the
 * MIDlet version.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static boolean destroyed = false;
    public static boolean started = false;
    public static String appVersion;

    public GameMidlet() {
        instance = this;
        try {
            // appVersion stays null when the property is absent or the lookup throws.
            GameMidlet.appVersion = super.getAppProperty("MIDlet-Version");
        } catch (Exception exception) {
        }
    }

    /**
     * The game thread starts only once. Later calls, after a pause, only resume the canvas. The
     * timer start is set before the thread starts.
     */
    public final void startApp() {
        if (!GameMidlet.started) {
            GameCanvas.timerStart = System.currentTimeMillis();
            new Thread(GameCanvas.instance).start();
            GameMidlet.started = true;
        } else {
            GameCanvas.instance.showNotify();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public final void pauseApp() {
        super.notifyPaused();
    }

    public final void destroyApp(final boolean unconditional) {
        GameMidlet.destroyed = true;
        super.notifyDestroyed();
    }
}
