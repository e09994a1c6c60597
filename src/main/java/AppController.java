/*
 * Serves as the base canvas that every stage of the game extends, and it must be started in a
 * fixed order. init goes first: it shows the canvas full screen, measures it and loads the saved
 * record before the subclass gets its MIDlet. Then resume(true) resets to the splash and starts a
 * thread that runs run(). Each frame calls tick() and then repaints, and tick() and paint() share
 * frameLock and run only while ready is set. The key callbacks set boolean flags that stages read
 * and clearKeys() resets, while settings and both score tables are saved together as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under every stage: the frame loop, the key flags, the saved settings and
 * the loading of pictures, data and music.
 */
public abstract class AppController extends Canvas implements Runnable {

    /**
     * Name of the record store that readSettings and applySettings share; all saved data lives in
     * record 1 of this store.
     */
    private static final String STORE_NAME = "settings";
    /**
     * Target length of one frame; run() sleeps for whatever part of it tick and paint did not use.
     */
    private static final int FRAME_MILLIS = 40;

    public MIDlet owner;
    /**
     * Set only by loadMusic, so exitApp releases music only when at least one track was loaded.
     */
    public AppController manager;
    public boolean initialized;
    public boolean exitRequested;
    public int stage;
    /**
     * Both tick() and drawFrame() are skipped while this is false, though the loop keeps
     * repainting.
     */
    public boolean ready;
    public int screenWidth;
    public int screenHeight;
    /**
     * Saved slots, written and read in index order by applySettings and readSettings; index 0
     * stays 0 when no record could be read.
     */
    public int[] settings = new int[111];
    // tick and paint both hold this lock, so a stage never swaps images under a paint
    final Object frameLock = new Object();
    public boolean confirmPressed;
    public boolean backPressed;
    public boolean okPressed;
    public boolean fireHeld;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Two tables of eight scores, kept in descending order by setScore and saved after the
     * settings.
     */
    private int[][] scoreValues = new int[2][8];
    private String[][] scoreNames = {{"", "", "", "", "", "", "", ""}, {"", "", "", "", "", "", "", ""}};
    private Vector tracks = new Vector();
    private Random random = new Random();

    public abstract void tick();

    public abstract void drawFrame(Graphics graphics);

    public abstract void restart();

    public abstract void handleBack();

    public abstract void onHide();

    public abstract void setMidlet(MIDlet midlet);

    /**
     * The MIDlet stored here is the one exitApp later calls notifyDestroyed on.
     */
    public final void attach(MIDlet midlet) {
        owner = midlet;
    }

    public final void init(MIDlet midlet) {
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Settings are read before setMidlet so the subclass already sees the saved values when it
        // sets itself up.
        readSettings();
        setMidlet(midlet);
        initialized = true;
    }

    /**
     * The first resume starts at the splash and starts the frame loop; a later one comes back from
     * a pause of the phone.
     */
    public final void resume(boolean first) {
        if(first) {
            restart();
            new Thread(this).start();
        } else {
            handleBack();
        }
    }

    public void run() {
        while(!exitRequested) {
            long start = System.currentTimeMillis();
            // tick runs under the same lock as paint, so a stage cannot change its state halfway
            // through a draw.
            synchronized(frameLock) {
                if(ready) {
                    tick();
                }
            }

            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the next
            // tick starts.
            serviceRepaints();
            // Example: if tick and paint take 30 ms the thread sleeps 10 ms; if they take 38 ms,
            // wait is 2 and the floor of 5 ms is used, which still yields to other threads.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        synchronized(frameLock) {
            if(ready) {
                drawFrame(graphics);
            }
        }
    }

    protected void hideNotify() {
        onHide();
    }

    protected void keyPressed(int keyCode) {
        // The raw codes -6 and -7 are tested before getGameAction, so those two keys never also
        // count as a game action.
        if(keyCode == -6) {
            confirmPressed = true;
        } else if(keyCode == -7) {
            backPressed = true;
        } else {
            int action = getGameAction(keyCode);
            if(action == FIRE) {
                // FIRE sets both the one-shot okPressed and fireHeld, so a stage that polls either
                // one sees the press.
                okPressed = true;
                fireHeld = true;
            } else if(action == UP) {
                upPressed = true;
            } else if(action == DOWN) {
                downPressed = true;
            } else if(action == LEFT) {
                leftPressed = true;
            } else if(action == RIGHT) {
                rightPressed = true;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        // Repeats of -6 and -7 are ignored, so holding either key gives only one press.
        if(keyCode == -6 || keyCode == -7) {
            return;
        }

        int action = getGameAction(keyCode);
        // A repeat sets only the held flags, never the Pressed ones, so a held arrow can be told
        // apart from a fresh tap.
        if(action == FIRE) {
            fireHeld = true;
        } else if(action == UP) {
            upHeld = true;
        } else if(action == DOWN) {
            downHeld = true;
        } else if(action == LEFT) {
            leftHeld = true;
        } else if(action == RIGHT) {
            rightHeld = true;
        }
    }

    /**
     * Drops every pending key, so a key that left one screen does not act on the next.
     */
    public final void clearKeys() {
        confirmPressed = false;
        backPressed = false;
        okPressed = false;
        fireHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
    }

    /**
     * Saves the settings slots and the score tables in one record.
     */
    public final void applySettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fields are written in the same order readSettings reads them: 111 ints, then for
            // each table eight pairs of int and UTF name.
            for(int i = 0; i < settings.length; ++i) {
                out.writeInt(settings[i]);
            }

            for(int table = 0; table < 2; ++table) {
                for(int i = 0; i < 8; ++i) {
                    out.writeInt(scoreValues[table][i]);
                    out.writeUTF(scoreNames[table][i]);
                }
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first save adds the record, which the store numbers 1; every later save
            // overwrites record 1.
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("settings not saved: " + e);
        }
    }

    private void readSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            // getRecord returns the bytes as an array, so the store can be closed before they are
            // parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Reads in the order applySettings wrote; if the read fails partway, the slots that
            // were not reached keep their current values.
            for(int i = 0; i < settings.length; ++i) {
                settings[i] = in.readInt();
            }

            for(int table = 0; table < 2; ++table) {
                for(int i = 0; i < 8; ++i) {
                    scoreValues[table][i] = in.readInt();
                    scoreNames[table][i] = in.readUTF();
                }
            }
        } catch (Exception e) {
            // no saved record yet: slot 0 stays 0, which marks the first run
        }
    }

    /**
     * Puts a score into its place in one of the two 8-entry tables, dropping the lowest.
     */
    public final void setScore(int score, String name, int table) {
        int row = 7;
        // A score that is not above the current eighth entry is dropped, including a tie with it.
        if(score <= scoreValues[table][row]) {
            return;
        }

        // Shifts lower entries down while the entry above is strictly smaller. Example: with
        // 90,80,70,60,50,40,30,20 a score of 75 moves rows 2 to 6 down one place, stops at row 2
        // because 80 is not below 75, and 20 drops out; an equal score goes below the one already
        // there.
        for(; row > 0 && scoreValues[table][row - 1] < score; --row) {
            scoreValues[table][row] = scoreValues[table][row - 1];
            scoreNames[table][row] = scoreNames[table][row - 1];
        }

        scoreValues[table][row] = score;
        scoreNames[table][row] = name;
    }

    public final int getValue(int slot) {
        return settings[slot];
    }

    public final void setValue(int slot, int value) {
        settings[slot] = value;
    }

    public final int nextRandom(int n) {
        // n must be positive, because Random.nextInt throws IllegalArgumentException for zero or a
        // negative n; the result lies in 0..n-1.
        return random.nextInt(n);
    }

    /**
     * The picture /NAME.png, or null when there is none.
     */
    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A copy of picture name with its colours swapped: the first pixel row of paletteName lists
     * the colours to find, and row palette + 1 the colours that replace them.
     */
    public final Image loadImage(String name, String paletteName, int palette, Image unused) {
        Image source = loadImage(name);
        Image colours = loadImage(paletteName);
        // Both pictures must exist, since the single-argument loadImage returns null for a missing
        // one.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        int count = colours.getWidth();
        int[] from = new int[count];
        int[] to = new int[count];
        // Row 0 of the palette picture holds the source colours; its width gives the number of
        // colours.
        colours.getRGB(from, 0, count, 0, 0, count, 1);
        // Palette 0 reads row 1, palette 2 reads row 3, so palette must be below the palette
        // picture's height minus one.
        colours.getRGB(to, 0, count, 0, palette + 1, count, 1);
        for(int i = 0; i < pixels.length; ++i) {
            for(int k = 0; k < count; ++k) {
                // Compares full ARGB values. The first match wins, and a pixel whose colour is not
                // in row 0 keeps its colour.
                if(pixels[i] == from[k]) {
                    pixels[i] = to[k];
                    break;
                }
            }
        }

        // Passing true keeps the alpha channel, so transparent pixels stay transparent.
        return Image.createRGBImage(pixels, width, height, true);
    }

    public final DataReader openData(String name) {
        // The name is used as given, with no extension added, unlike the picture and music
        // loaders.
        return new DataReader(getClass().getResourceAsStream("/" + name));
    }

    public final MusicTrack loadMusic(String name) {
        MusicTrack track = new MusicTrack(name);
        tracks.addElement(track);
        manager = this;
        return track;
    }

    /**
     * Frees every tune that loadMusic opened.
     */
    public final void release() {
        // Closes each track in the order it was loaded; the list is then emptied so a second
        // release does nothing.
        for(int i = 0; i < tracks.size(); ++i) {
            ((MusicTrack) tracks.elementAt(i)).close();
        }

        tracks.removeAllElements();
    }

    public final void exitApp() {
        // The loop in run() ends after the frame it is on, because it checks this flag only at the
        // top of each pass.
        exitRequested = true;
        if(manager != null) {
            manager.release();
        }

        owner.notifyDestroyed();
    }
}
