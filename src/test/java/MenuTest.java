/*
 * Walks the main menu's options, help, about and exit screens with the same key presses a player
 * uses. It checks the stage reached, the row labels and the settings slots each action changes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The main menu's screens, reached by moving along the rows and selecting, as a player does.
 */
public class MenuTest {

    private static GameScreen game;

    /**
     * Reads the top-left ARGB pixel, which is enough to tell two background pictures apart.
     */
    private static int pixel(Image image) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, 0, 0, 1, 1);
        return argb[0];
    }

    private static void startAtMainMenu() throws Exception {
        game = Phone.game();
        Phone.mainMenu();
        game.settings[5] = 0;
        // Slot 110 is set to 1 so the menu is built with one reward picture counted.
        game.settings[110] = 1;
        Phone.open(8);
    }

    @Test
    public void optionsOpenFromTheMainMenuAndBackReturnsToTheirRow() throws Exception {
        startAtMainMenu();
        Phone.choose(9);
        assertEquals(9, game.stage);
        Phone.press(-7);
        Phone.step(6);
        assertEquals(8, game.stage);
        assertEquals(9, Phone.commands()[game.selectedRow]);
    }

    @Test
    public void optionsToggleSoundCycleDesignsAndResetStatisticsAfterAsking() throws Exception {
        startAtMainMenu();
        // The unlock flags decide which designs the options rows can cycle through. With these
        // values the cards row goes to 3 and then back to 1.
        game.unlockFlags[2] = 0;
        game.unlockFlags[10] = 1;
        game.unlockFlags[16] = 0;
        game.unlockFlags[6] = 1;
        game.unlockFlags[14] = 0;
        Phone.choose(9);
        String[] rows = (String[]) Phone.field(game, "rowLabels");
        Phone.press(-6);
        assertEquals("SOUND ON", rows[0]);
        // -6 on the sound row turns the sound on and stores 1 in slot 3.
        assertEquals(1, game.settings[3]);

        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(-6);
        assertEquals("CARDS 3", rows[1]);
        assertEquals(3, game.settings[102]);
        Phone.press(-6);
        assertEquals("CARDS 1", rows[1]);

        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(-6);
        Phone.step(1);
        assertEquals(9, game.stage);
        assertEquals(2, game.settings[101]);
        // The new background is compared with B2 by its first pixel after one step has loaded it.
        assertEquals(pixel(game.loadImage("B2")), pixel((Image) Phone.field(game, "background")));
        Phone.press(-6);
        Phone.step(1);
        assertEquals(1, game.settings[101]);

        game.settings[60] = 5;
        game.settings[73] = 7;
        game.settings[74] = 9;
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(-6);
        // Reset asks first, on stage 30, and slot 60 keeps its value until the answer.
        assertEquals(30, game.stage);
        assertEquals(5, game.settings[60]);
        Phone.press(-6);
        Phone.step(8);
        assertEquals(9, game.stage);
        // Confirming clears every slot from 60 to 74 and returns to options.
        for(int slot = 60; slot <= 74; ++slot) {
            assertEquals(0, game.settings[slot]);
        }
    }

    @Test
    public void helpShowsItsFourTopics() throws Exception {
        startAtMainMenu();
        Phone.choose(14);
        assertEquals(14, game.stage);
        String[] rows = (String[]) Phone.field(game, "rowLabels");
        assertEquals(4, rows.length);
        for(int topic = 0; topic < 4; ++topic) {
            Phone.choose(36 + topic);
            assertEquals(36 + topic, game.stage);
            Phone.press(-7);
            Phone.step(6);
            assertEquals(14, game.stage);
        }
    }

    @Test
    public void aboutShowsTheNameAndVersionFromTheJad() throws Exception {
        startAtMainMenu();
        Phone.choose(13);
        assertEquals(13, game.stage);
        // The about text is read from the renderer's s array, whose first two lines come from the
        // JAD name and version that Phone writes.
        String[] lines = (String[]) Phone.field(Phone.field(game, "textRenderer"), "s");
        assertEquals("PROGRAM", lines[0]);
        assertEquals("VERSION 1.0.0", lines[1]);
    }

    @Test
    public void exitAsksFirstAndNoStaysInTheMenu() throws Exception {
        startAtMainMenu();
        Phone.choose(22);
        assertEquals(30, game.stage);
        // -7 on the exit question returns to the main menu without leaving.
        Phone.press(-7);
        assertEquals(8, game.stage);
    }
}
