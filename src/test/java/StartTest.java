/*
 * Walks the start sequence frame by frame: splash, then loading, the sound question and the title
 * screen, ending at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingSoundQuestionTitleMainMenu() throws Exception {
        GameScreen game = Phone.game();
        assertEquals(176, game.screenWidth);
        // Restarting while holding frameLock keeps a frame from running halfway through the reset.
        synchronized(game.frameLock) {
            game.restart();
        }

        assertEquals(4, game.stage);
        Phone.step(52);
        assertEquals(1, game.stage);
        // 96 frames take loading to the sound question, and soft key -6 answers it.
        Phone.step(3 * 12 + 60);
        assertEquals(6, game.stage);
        assertEquals("TURN THE SOUND ON?", game.lookupText(0));
        Phone.press(-6);
        assertEquals(5, game.stage);
        Phone.step(112);
        assertEquals(8, game.stage);
        assertTrue(game.ready);
    }
}
