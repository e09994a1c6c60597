/*
 * Each test calls a private static rule of MenuScreen through reflection and checks card points,
 * which discards are allowed, who takes a trick and marriage bonuses. The cases are small hands
 * worked out by hand. The helpers below build each reflective call and pass the array length, or
 * the last index, as the count argument the rules expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * The card rules the match rests on. Cards are 1..24: 1-4 aces, 5-8 tens, 9-12 kings, 13-16
 * queens, 17-20 jacks, 21-24 nines, and value & 3 is the suit.
 */
public class RulesTest {

    /**
     * The method is found by its exact parameter types, so any change to a rule's signature makes
     * this lookup throw. invoke with a null target works only because the rules are static.
     */
    private static Object rule(String name, Class[] types, Object[] arguments) throws Exception {
        Method method = MenuScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, arguments);
    }

    private static int points(int card) throws Exception {
        return ((Integer) rule("pointsForCount", new Class[] {int.class}, new Object[] {card})).intValue();
    }

    private static boolean allowed(int[] hand, int card, int led) throws Exception {
        return ((Boolean) rule("canDiscard", new Class[] {int.class, int[].class, int.class, int.class},
                new Object[] {hand.length, hand, card, led})).booleanValue();
    }

    /**
     * The count passed is the index of the last card played, so a three-card trick passes 2. A
     * trump of -1 stands for a deal with no trump suit.
     */
    private static int taker(int[] trick, int trump) throws Exception {
        return ((Integer) rule("findLowestCardIndex", new Class[] {int.class, int[].class, int.class},
                new Object[] {trick.length - 1, trick, trump})).intValue();
    }

    @Test
    public void theDeckHoldsOneHundredTwentyCardPoints() throws Exception {
        int total = 0;
        for(int card = 1; card <= 24; ++card) {
            total += points(card);
        }

        // 120 is the sum over all 24 cards. The spot checks cover an ace (11), a ten (10) and a
        // nine (0).
        assertEquals(120, total);
        assertEquals(11, points(1));
        assertEquals(10, points(8));
        assertEquals(0, points(21));
    }

    @Test
    public void aPlayerFollowsSuitAndBeatsTheLeadWhenHeCan() throws Exception {
        // The lead 13 is a queen of suit 1. In this hand 9 (king) and 17 (jack) are suit 1, and 2
        // is suit 2. The off-suit 2 is refused, the king that beats the queen is allowed, and the
        // losing jack is refused while the king remains.
        int[] hand = {9, 17, 2};
        assertFalse(allowed(hand, 2, 13));
        assertTrue(allowed(hand, 9, 13));
        assertFalse(allowed(hand, 17, 13));
        // Once the jack is the only suit-1 card left, it must be played even though it loses. A
        // hand with no suit-1 card at all (2 and 6 are both suit 2) may discard anything.
        assertTrue(allowed(new int[] {17, 2}, 17, 13));
        assertTrue(allowed(new int[] {2, 6}, 6, 13));
    }

    @Test
    public void theHighestCardOfTheLedSuitOrATrumpTakesTheTrick() throws Exception {
        // Lower values rank higher. In the first trick king 9 beats the led queen 13, and in the
        // second the led ten 5 beats king 9. With trump 2, nine 22 wins the third trick, and in
        // the fourth the led 22 loses to ten 6.
        assertEquals(1, taker(new int[] {13, 9, 2}, -1));
        assertEquals(0, taker(new int[] {5, 9, 2}, -1));
        assertEquals(2, taker(new int[] {13, 9, 22}, 2));
        assertEquals(1, taker(new int[] {22, 6, 9}, 2));
    }

    @Test
    public void marriagesScoreByTheirSuitAndRaiseTheBidLimit() throws Exception {
        // King 9 with queen 13 makes a marriage in suit 1, worth 80, and king 12 with queen 16
        // makes one in suit 0, worth 100. Queen 14 is suit 2, so it makes no pair with king 9. The
        // sums fit a base of 120: 120 + 80 + 100 = 300, and an unmatched pair gives just 120.
        Class[] types = {int.class, int[].class, int.class};
        assertEquals(Integer.valueOf(80), rule("royalBonus", types, new Object[] {2, new int[] {13, 5}, 9}));
        assertEquals(Integer.valueOf(100), rule("royalBonus", types, new Object[] {1, new int[] {12}, 16}));
        assertEquals(Integer.valueOf(0), rule("royalBonus", types, new Object[] {1, new int[] {14}, 9}));
        assertEquals(Integer.valueOf(300), rule("sumMeldBonus", new Class[] {int.class, int[].class},
                new Object[] {4, new int[] {9, 13, 12, 16}}));
        assertEquals(Integer.valueOf(120), rule("sumMeldBonus", new Class[] {int.class, int[].class},
                new Object[] {2, new int[] {9, 14}}));
    }
}
