/*
 * MIDlet entry point that hands its lifecycle to a GameScreen: created and attached in the
 * constructor, initialized on the first startApp and resumed on later ones.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

    private GameScreen controller;

    public start() {
        controller = new GameScreen();
        controller.attach(this);
    }

    public void startApp() {
        if (!controller.initialized) {
            controller.init(this);
            // Ends at once if initialization asked to exit.
            if (controller.exitRequested) {
                notifyDestroyed();
            } else {
                controller.resume(true);
            }
        } else {
            controller.resume(false);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Frees the manager's resources when shutting down.
        if (controller.manager != null) {
            controller.manager.release();
        }
        controller.owner = null;
    }
}
