/*
 * Checks that raw and game-action keys set the flags the stages read, and that changing stage
 * clears them all.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class KeysTest {

    @Test
    public void keysSetTheFlagsTheStagesReadAndSetStageDropsThem() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        game.keyPressed(-6);
        assertTrue(game.confirmPressed);
        game.keyPressed(-7);
        assertTrue(game.backPressed);
        game.keyPressed(Phone.fire());
        assertTrue(game.okPressed);
        assertTrue(game.fireHeld);
        game.keyPressed(Phone.key(Canvas.DOWN));
        assertTrue(game.downPressed);
        // A repeat sets only the held flag: leftHeld becomes true while leftPressed stays false.
        game.keyRepeated(Phone.key(Canvas.LEFT));
        assertTrue(game.leftHeld);
        assertFalse(game.leftPressed);

        // setStage drops every flag set above, so no key carries over to the new stage.
        game.setStage(8);
        assertFalse(game.confirmPressed || game.backPressed || game.okPressed || game.fireHeld
                || game.downPressed || game.leftHeld);
    }
}
