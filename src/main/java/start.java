import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

    private GameScreen controller;

    public start() {
        controller = new GameScreen();
        ((AppController) controller).attach(this);
    }

    public void startApp() {
        // Only the first start runs init; later calls after a pause just resume.
        if (!((AppController) controller).initialized) {
            ((AppController) controller).init((MIDlet) this);
            // init can request exit, and then the MIDlet ends before any resume.
            if (((AppController) controller).exitRequested) {
                notifyDestroyed();
            } else {
                ((AppController) controller).resume(true);
            }
        } else {
            ((AppController) controller).resume(false);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean pause) {
        AppController app = controller;
        // The manager is released only if one was created, and the owner link is cleared.
        if (app.manager != null) {
            app.manager.release();
        }
        app.owner = null;
    }
}
