/*
 * Checks the reward gallery: it opens with pictures available, moves through them with DOWN and
 * returns to the main menu on -7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GalleryTest {

    @Test
    public void theGalleryShowsTheRewardPicturesSeenAndTurnsThrough() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        assertEquals(3, game.settings[19]);
        // Slot 110 holds the count of reward pictures seen, which MatchTest shows rising by one
        // for each picture shown.
        game.settings[110] = 3;
        Phone.open(8);
        Phone.choose(48);
        assertEquals(48, game.stage);
        assertEquals("B01", game.pictureNames[((Integer) Phone.field(game, "pictureIndex")).intValue()]);
        assertNotNull(Phone.field(game, "pictureImage"));
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.step(6);
        // DOWN from the first picture gives index 1 and the next DOWN gives index 0 again.
        assertEquals(1, ((Integer) Phone.field(game, "pictureIndex")).intValue());
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.step(6);
        assertEquals(0, ((Integer) Phone.field(game, "pictureIndex")).intValue());
        Phone.press(-7);
        Phone.step(6);
        assertEquals(8, game.stage);
    }
}
