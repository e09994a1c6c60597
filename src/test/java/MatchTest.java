import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Plays matches through the program's keys: a player who moves and selects at random until the
 * program moves on.
 */
public class MatchTest {

    private static GameScreen game;
    private static Random random = new Random(7);

    private static MenuScreen match() throws Exception {
        return (MenuScreen) Phone.field(game, "menuScreen");
    }

    /** One random move of the player: left, right, FIRE or the left soft key. */
    private static void play() {
        int[] keys = {Phone.key(Canvas.LEFT), Phone.key(Canvas.RIGHT), Phone.fire(), -6};
        Phone.press(keys[random.nextInt(keys.length)]);
        Phone.step(3);
    }

    private static void newMatch() throws Exception {
        game = Phone.game();
        Phone.mainMenu();
        game.settings[5] = 0;
        Phone.open(8);
        Phone.choose(35);
        assertEquals(122, game.stage);
        Phone.press(-6);
        Phone.step(6);
        assertEquals(35, game.stage);
        Phone.press(-6);
        Phone.step(6);
        assertEquals(11, game.stage);
    }

    @Test
    public void aNewMatchIsDealtBidAndPlayedToTheRoundResult() throws Exception {
        newMatch();
        assertEquals(104, match().state);
        Phone.press(-6);
        assertEquals(11, match().state);
        for(int i = 0; i < 3000 && match().state != 111; ++i) {
            play();
        }

        assertEquals(111, match().state);
        assertEquals(11, game.stage);
    }

    @Test
    public void thePauseMenuResumesAndQuitsToAMenuThatOffersToContinue() throws Exception {
        newMatch();
        Phone.press(-6);
        MenuScreen deal = match();
        Phone.press(-7);
        assertEquals(19, game.stage);
        Phone.choose(43);
        assertEquals(11, game.stage);
        assertSame(deal, match());

        Phone.press(-7);
        Phone.choose(44);
        Phone.step(6);
        assertEquals(8, game.stage);
        assertEquals(1, game.settings[5]);
        assertEquals(12, Phone.commands()[1]);
    }

    @Test
    public void aContinuedMatchIsPlayedToItsEndAndTheRecordIsShown() throws Exception {
        newMatch();
        Phone.press(-7);
        Phone.choose(44);
        Phone.step(6);
        for(int seat = 0; seat < 4; ++seat) {
            game.settings[12 + seat] = 990;
        }

        int matches = game.settings[60];
        game.applySettings();
        Phone.choose(12);
        Phone.step(6);
        assertEquals(11, game.stage);
        boolean recordShown = false;
        for(int i = 0; i < 8000 && game.stage == 11; ++i) {
            play();
            MenuScreen match = match();
            recordShown |= match != null && match.popup != null && ((Boolean) Phone.field(match, "roundOver")).booleanValue();
        }

        Phone.step(6);
        assertEquals(8, game.stage);
        assertTrue(recordShown);
        assertEquals(matches + 1, game.settings[60]);
        assertEquals(0, game.settings[5]);
    }

    @Test
    public void aRewardPictureIsShownAndCountedForTheGallery() throws Exception {
        newMatch();
        int seen = match().pictureCount;
        synchronized(game.frameLock) {
            match().setState(48);
        }

        Phone.step(1);
        assertNotNull(match().pictureImage);
        assertEquals(seen + 1, game.settings[110]);
        Phone.press(Phone.fire());
        assertEquals(11, match().state);
    }
}
