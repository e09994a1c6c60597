/*
 * Checks that settings and the player name are written out by applySettings and read back by init
 * on a new GameScreen attached to the same owner.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsSurviveApplySettingsAndAFreshRead() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        game.settings[63] = 250;
        game.settings[110] = 4;
        game.applySettings();

        GameScreen fresh = new GameScreen();
        fresh.init(game.owner);
        // Hands the display back to the first screen so the helpers keep driving it.
        Display.getDisplay(game.owner).setCurrent(game);
        assertEquals(250, fresh.settings[63]);
        assertEquals(4, fresh.settings[110]);
        assertEquals(1, fresh.settings[0]);
    }

    @Test
    public void nameAndStatisticsAreReadBackAtTheNextStart() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        char first = game.nameText.charAt(0);
        Phone.open(122);
        // On screen 122, RIGHT moves the first letter of the name up by one, and soft key -6
        // confirms, which leads to stage 35.
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.press(-6);
        assertEquals(35, game.stage);
        String name = game.nameText;
        assertEquals(first + 1, game.settings[80]);
        game.settings[62] = 3;
        game.applySettings();

        Phone.mainMenu();
        // The trim ignores any padding the stored name is read back with. The number of matches
        // won comes from settings[62].
        assertEquals(name, game.nameText.trim());
        assertEquals(3, game.matchesWon);
    }
}
