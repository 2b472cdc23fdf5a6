/*
 * Shows the game's canvas and runs its loop on a new thread; destroyApp ends that loop by clearing
 * the canvas's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and starts its thread.
 */
public final class GameMIDlet extends MIDlet {

    private GameStage stage;

    protected void startApp() {
        // Only the first call builds the canvas, so a start after a pause adds no second thread.
        if (stage == null) {
            stage = new GameStage();
            Display.getDisplay(this).setCurrent(stage);
            new Thread(stage).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (stage != null) {
            stage.running = false;
        }
    }
}
