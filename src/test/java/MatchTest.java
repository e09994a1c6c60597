/*
 * Drives whole matches and single game states through the keys and reflected fields. newMatch and
 * dealtMatch always start from the main menu and end on stage 11 with a match open. Other tests
 * then set hands, tricks and states under frameLock and step frames to check the program's choice.
 * A random player with a fixed seed plays until a round or match ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays matches through the program's keys: a player who moves and selects at random until the
 * program moves on.
 */
public class MatchTest {

    private static GameScreen game;
    /**
     * A fixed seed makes the random player's key sequence, and so each run, repeat.
     */
    private static Random random = new Random(7);

    private static MenuScreen match() throws Exception {
        return (MenuScreen) Phone.field(game, "menuScreen");
    }

    /** One random move of the player: left, right, FIRE or the left soft key. */
    private static void play() {
        // -6 is in the list so the random player also confirms prompts that wait for the soft key.
        int[] keys = {Phone.key(Canvas.LEFT), Phone.key(Canvas.RIGHT), Phone.fire(), -6};
        Phone.press(keys[random.nextInt(keys.length)]);
        Phone.step(3);
    }

    /** Starts a new match; each FIRE on the seats row of the match options adds a seat (4 wraps to 2). */
    private static void newMatch(int seatPresses) throws Exception {
        game = Phone.game();
        Phone.mainMenu();
        // Slot 5 is set to 1 when a match is quit to the menu and back to 0 when one ends;
        // clearing it starts every test from a menu without a saved match.
        game.settings[5] = 0;
        Phone.open(8);
        Phone.choose(35);
        // Choosing command 35 first lands on stage 122, and -6 moves on to the match options,
        // stage 35.
        assertEquals(122, game.stage);
        Phone.press(-6);
        Phone.step(6);
        assertEquals(35, game.stage);
        // Example: with the default of three seats, two presses give 3, then 4, then wrap to 2.
        for(int i = 0; i < seatPresses; ++i) {
            Phone.press(Phone.fire());
        }

        Phone.press(-6);
        Phone.step(6);
        assertEquals(11, game.stage);
    }

    /** Starts a new match as newMatch does and lets its first deal begin. */
    private static MenuScreen dealtMatch(int seatPresses) throws Exception {
        newMatch(seatPresses);
        Phone.press(-6);
        return match();
    }

    @Test
    public void aNewMatchIsDealtBidAndPlayedToTheRoundResult() throws Exception {
        newMatch(0);
        // State 104 waits for -6 before dealing; after the press the match is in state 11.
        assertEquals(104, match().state);
        Phone.press(-6);
        assertEquals(11, match().state);
        // The loop is capped at 3000 random moves so a round that never reaches the result state
        // 111 fails the assert instead of hanging.
        for(int i = 0; i < 3000 && match().state != 111; ++i) {
            play();
        }

        assertEquals(111, match().state);
        assertEquals(11, game.stage);
    }

    @Test
    public void thePauseMenuResumesAndQuitsToAMenuThatOffersToContinue() throws Exception {
        MenuScreen deal = dealtMatch(0);
        // the phone resuming the MIDlet opens the pause menu too, also before back was ever pressed
        Phone.set(game, "savedLeftLabel", null);
        Phone.set(game, "savedRightLabel", null);
        Object left = Phone.field(game, "leftLabel");
        // startApp runs under the frame lock, as tick and paint do, so it cannot interleave with a
        // frame.
        synchronized(game.frameLock) {
            ((start) MIDletBridge.getCurrentMIDlet()).startApp();
        }

        assertEquals(19, game.stage);
        Phone.choose(43);
        assertEquals(11, game.stage);
        // Resuming restores the left label that was showing before the pause.
        assertEquals(left, Phone.field(game, "leftLabel"));

        Phone.press(-7);
        assertEquals(19, game.stage);
        Phone.choose(43);
        assertEquals(11, game.stage);
        // The same match object comes back, so the deal goes on instead of a new one starting.
        assertSame(deal, match());

        Phone.press(-7);
        Phone.choose(44);
        Phone.step(6);
        assertEquals(8, game.stage);
        assertEquals(1, game.settings[5]);
        // After a quit, row 1 of the main menu offers command 12, which continues the saved match.
        assertEquals(12, Phone.commands()[1]);
    }

    @Test
    public void aContinuedMatchIsPlayedToItsEndAndTheRecordIsShown() throws Exception {
        newMatch(0);
        Object level = Phone.field(match(), "computerLevel");
        Phone.press(-7);
        Phone.choose(44);
        Phone.step(6);
        for(int seat = 0; seat < 4; ++seat) {
            // Slots 12 to 15 are set to 990 and saved, so the continued match loads them back and
            // can reach its end within the 8000 moves.
            game.settings[12 + seat] = 990;
        }

        int matches = game.settings[60];
        game.applySettings();
        Phone.choose(12);
        Phone.step(6);
        assertEquals(11, game.stage);
        // The continued match keeps the computer level the quit match had.
        assertEquals(level, Phone.field(match(), "computerLevel"));
        boolean recordShown = false;
        for(int i = 0; i < 8000 && game.stage == 11; ++i) {
            play();
            MenuScreen match = match();
            // Records whether the popup was ever present while roundOver was true before stage 11
            // was left.
            recordShown |= match != null && match.popup != null && ((Boolean) Phone.field(match, "roundOver")).booleanValue();
        }

        Phone.step(6);
        assertEquals(8, game.stage);
        assertTrue(recordShown);
        // Finishing the match adds one to slot 60 and clears slot 5, so continue is no longer
        // offered.
        assertEquals(matches + 1, game.settings[60]);
        assertEquals(0, game.settings[5]);
    }

    @Test
    public void aRewardPictureIsShownAndCountedForTheGallery() throws Exception {
        newMatch(0);
        int seen = match().pictureCount;
        synchronized(game.frameLock) {
            // State 48 is the reward picture; one step loads the image and adds one to the gallery
            // count in slot 110.
            match().setState(48);
        }

        Phone.step(1);
        assertNotNull(match().pictureImage);
        assertEquals(seen + 1, game.settings[110]);
        Phone.press(Phone.fire());
        assertEquals(11, match().state);
    }

    @Test
    public void withNoBidTheDealerOfThreeSeatsTakesTheTalonAndKeepsItsMarriage() throws Exception {
        MenuScreen match = dealtMatch(0);
        int[][] hands = (int[][]) Phone.field(match, "hands");
        int[] sizes = (int[]) Phone.field(match, "handSizes");
        // seat 2 holds the talon, three aces; dealer seat 1 holds the marriage 12 and 16
        int[][] dealt = {{4, 10, 11, 13, 14, 15, 17}, {5, 6, 7, 8, 12, 16, 9}, {1, 2, 3}, {18, 19, 20, 21, 22, 23, 24}};
        synchronized(game.frameLock) {
            for(int seat = 0; seat < 4; ++seat) {
                sizes[seat] = dealt[seat].length;
                System.arraycopy(dealt[seat], 0, hands[seat], 0, dealt[seat].length);
            }

            Phone.set(match, "dealerSeat", 1);
            Phone.set(match, "pendingSeat", -1);
            match.state = 108;
            // The dealer's hand has 7 cards and the talon 3, and after the talon is taken 8 stay:
            // 7 and 9 are laid away, while 12 and 16 are kept.
            game.frameTicks = 126;
        }

        Phone.step(1);
        int[] kept = Arrays.copyOf(hands[1], sizes[1]);
        Arrays.sort(kept);
        assertArrayEquals(new int[] {1, 2, 3, 5, 6, 8, 12, 16}, kept);
    }

    @Test
    public void aDiscardOfAnotherSuitLeavesTheLedSuitToFollow() throws Exception {
        MenuScreen match = dealtMatch(0);
        int[] trick = (int[]) Phone.field(match, "trick");
        int[][] hands = (int[][]) Phone.field(match, "hands");
        synchronized(game.frameLock) {
            // queen led in suit 1, ace of suit 2 thrown on it; the player holds a king of suit 1
            // and a ten of suit 2
            trick[0] = 13;
            trick[1] = 2;
            Phone.set(match, "trickLength", 2);
            Phone.set(match, "currentPlayer", 1);
            hands[0][0] = 9;
            hands[0][1] = 6;
            ((int[]) Phone.field(match, "handSizes"))[0] = 2;
            Phone.set(match, "selectedCard", 0);
            // State 110 waits for the player's card; playing the selected card 9 is accepted and
            // leads to state 121.
            match.state = 110;
        }

        Phone.press(Phone.fire());
        assertEquals(121, match.state);
    }

    @Test
    public void aRaisedContractConfirmedWithFirePlaysNoCard() throws Exception {
        MenuScreen match = dealtMatch(0);
        int[] sizes = (int[]) Phone.field(match, "handSizes");
        synchronized(game.frameLock) {
            Phone.set(match, "currentPlayer", 0);
            Phone.set(match, "trickLength", 0);
            Phone.set(match, "currentBid", 100);
            match.state = 119;
            // State 119 with a bid of 100 takes FIRE as the confirmation, and 25 frames later the
            // match is back in state 110.
            game.frameTicks = 0;
        }

        int cards = sizes[0];
        Phone.press(Phone.fire());
        Phone.step(25);
        assertEquals(110, match.state);
        // The hand size is unchanged, so confirming the bid played no card.
        assertEquals(cards, sizes[0]);
    }

    @Test
    public void withTwoSeatsTheSideHandsCountForTheContractHolder() throws Exception {
        // Two seat presses turn the default three seats into 3, 4, then 2.
        MenuScreen match = dealtMatch(2);
        int[][] hands = (int[][]) Phone.field(match, "hands");
        int[] totals = (int[]) Phone.field(match, "totals");
        int before = totals[0];
        synchronized(game.frameLock) {
            // 60 taken in tricks and four aces (44) in the side hands make the bid of 100
            hands[1][0] = 1;
            hands[1][1] = 2;
            hands[3][0] = 3;
            hands[3][1] = 4;
            ((int[]) Phone.field(match, "roundScores"))[0] = 60;
            Phone.set(match, "targetSeat", 0);
            Phone.set(match, "contractor", 2);
            Phone.set(match, "currentBid", 100);
            match.setState(111);
        }

        assertEquals(2, ((Integer) Phone.field(match, "playerCount")).intValue());
        // The check is 60 in tricks plus 44 in the side hands, 104, which meets 100, so seat 0's
        // total rises by exactly the bid of 100.
        assertEquals(before + 100, totals[0]);
    }
}
