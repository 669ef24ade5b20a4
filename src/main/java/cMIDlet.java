import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the start class that the phone runs.
 */
public final class cMIDlet extends MIDlet {
    /** The running MIDlet. */
    public static cMIDlet instance;
    /** The game canvas, made on the first start. */
    private GameScreen screen;

    /**
     * Create the MIDlet and publish it.
     */
    public cMIDlet() {
        // Set in the constructor so instance is there before startApp runs.
        instance = this;
    }

    /**
     * Lifecycle: start the game the first time, show it again after a pause.
     */
    public final void startApp() {
        // startApp runs again after every pause, so the canvas is created only once and the game
        // keeps its state.
        if (screen == null) {
            // The canvas shows itself and starts its own thread.
            screen = new GameScreen();
        } else {
            screen.restoreDisplay();
        }
    }

    /**
     * Lifecycle: the phone paused the MIDlet.
     */
    public final void pauseApp() {
        if (screen != null) {
            screen.requestDisplayRestore();
        }
    }

    /**
     * Lifecycle: end the game and the MIDlet.
     */
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.exitGame();
        }
        // Called after the game has ended, whether or not a canvas was ever made.
        notifyDestroyed();
    }
}
