import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once on MicroEmulator's headless device and drives its GameScreen the way
 * the frame loop does: each step ticks and paints while holding the frame lock.
 */
final class Phone {

    private static GameScreen game;
    private static Graphics screen;

    static synchronized GameScreen game() throws Exception {
        if(game == null) {
            File jad = File.createTempFile("program", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            // The name and version written here are what MenuTest's about screen expects.
            out.write("MIDlet-1: Program,,start\nMIDlet-Name: Program\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Program\n");
            out.close();
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "start"});
            // This waits up to 200 × 50 ms, 10 s, for GameScreen to become the current screen.
            for(int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == null
                    || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen)); ++i) {
                Thread.sleep(50);
            }

            game = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // the tests run the frames themselves, so the frame loop is let go
            game.exitRequested = true;
            // 200 ms is longer than a frame, so the loop has stopped before any step runs.
            Thread.sleep(200);
            // An off-screen image the size of the screen serves as the paint target.
            screen = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
        }

        return game;
    }

    /** Goes from the splash to the main menu, answering the sound question with no. */
    static void mainMenu() {
        synchronized(game.frameLock) {
            // restart runs under the lock, as it would inside the frame loop.
            game.restart();
        }

        while(game.stage != 6) {
            step(1);
        }

        step(1);
        // RIGHT moves to no on the sound question, and -6 confirms it.
        press(key(Canvas.RIGHT));
        press(-6);
        while(game.stage != 8) {
            step(1);
        }
    }

    /** Ticks and paints n frames. */
    static void step(int n) {
        synchronized(game.frameLock) {
            for(int i = 0; i < n; ++i) {
                game.tick();
                game.drawFrame(screen);
            }
        }
    }

    /** Presses a key as the phone does, then runs one frame. */
    static void press(int keyCode) {
        synchronized(game.frameLock) {
            // Keys change under the lock, so a flag never changes halfway through a tick.
            game.keyPressed(keyCode);
        }

        step(1);
    }

    static int fire() {
        return game.getKeyCode(Canvas.FIRE);
    }

    static int key(int action) {
        return game.getKeyCode(action);
    }

    /** Opens a stage the way the program does, through its loading frame. */
    static void open(int stage) {
        synchronized(game.frameLock) {
            game.setStage(stage);
        }

        // Six frames carry the stage through its loading frame.
        step(6);
    }

    static int[] commands() throws Exception {
        return (int[]) field(game, "commandIds");
    }

    /** Moves along the list to the row of the command and selects it. */
    static void choose(int command) throws Exception {
        // Starting from row 0 keeps the count of RIGHT presses the same on every call.
        while(game.selectedRow > 0) {
            press(key(Canvas.LEFT));
        }

        // At most 16 rows are tried. If the command is not found, FIRE selects whatever row was
        // reached.
        for(int i = 0; i < 16 && commands()[game.selectedRow] != command; ++i) {
            press(key(Canvas.RIGHT));
        }

        press(fire());
        step(6);
    }

    private static Field declared(Object owner, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so an inherited field cannot be named
        // here.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner, value);
    }
}
