/*
 * Runs one card game as a screen state machine. update moves the integer state forward from key
 * flags and the shared tick counter game.frameTicks, and paint draws what the current state shows.
 * setState does the heavier set-up for a new deal (11), a match start (104), a deal's scoring
 * (111) and the reward picture (48). Cards are the numbers 1 to 24 with suit card & 3; a lower
 * number takes a trick, pointsForCount gives card values, and scoreMeld, chooseCard and
 * findLowestCardIndex bid, play and judge tricks for the computer seats. A deal runs from dealing
 * through the auction (107, 112), the talon and card passing (108, 113, 115 to 119) and trick play
 * (109, 110, 121, 123, 124) back to scoring, and the seat at leadSeat (plus partnerSeat with two
 * players) only holds a talon and is skipped in every turn order. Totals, match progress,
 * statistics and unlock flags go to GameScreen through setValue followed by applySettings, so a
 * match can resume from state 104.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    private GameScreen game;
    /**
     * Current screen state, read by both update and paint. setState assigns it last, after its
     * set-up, but many branches of update assign it directly (for example 109 for play, 113 for
     * passing cards, 123 for a trick sweep) so that only the per-state code in update runs and no
     * images are dropped.
     */
    public int state;
    private int width;
    private int height;
    /**
     * Number of players, 2 to 4. Seats are always indexed 0 to 3 with seat 0 the human. With three
     * players the seat indices still run 0 to 3 and the seat at leadSeat only holds the talon;
     * with two players seats 1 and 3 hold talons while 0 and 2 play.
     */
    private int playerCount;
    private boolean messageShown;
    private String message;
    /**
     * During the auction, the seat whose bid is being handled. During play, the seat that led the
     * current trick; state 109 counts forward from it to find the trick winner, which then becomes
     * the new currentPlayer.
     */
    private int currentPlayer;
    /**
     * Used with two or three players to pick who declares when nobody bids and who starts the next
     * deal. With three players setState(11) derives it from currentPlayer and moves 2 to 1, so it
     * is then 0, 1 or 3.
     */
    private int dealerSeat;
    /**
     * Counts bidding turns taken in this auction, raises and passes alike. With three or four
     * players the auction can only be closed once it exceeds playerCount - 2.
     */
    private int passCount;
    /**
     * Cursor index into hands[0] in states 110 and 113. In state 117 it holds a seat number
     * instead, 1 or 3, used to place the pointer.
     */
    private int selectedCard;
    /**
     * Four seats of up to 14 card numbers each; only the first handSizes[seat] entries are
     * meaningful. The width of 14 leaves room for a ten-card hand plus a three-card talon appended
     * by moveCard.
     */
    private int[][] hands;
    private int[] handSizes;
    /**
     * Card numbers 1 to 24 in dealing order, refilled in state 104 and reshuffled for each
     * ordinary deal.
     */
    private int[] deck;
    /**
     * Seat of the highest bidder so far, or -1 while nobody has raised. State 108 gives that seat
     * the talon and falls back to a default seat on -1.
     */
    private int pendingSeat;
    /**
     * Seat whose turn it is to play a card. States 110 and 124 advance it with & 3 wrap-around
     * past leadSeat, and with two players state 124 also steps past partnerSeat.
     */
    private int contractor;
    /**
     * Declarer whose roundScores are compared with currentBid in state 111. State 108 sets it from
     * the auction; fixed game types overwrite it in state 111 with their preset seat.
     */
    private int targetSeat;
    /**
     * Card and meld points per seat for the current deal, cleared in setState(11) and added to in
     * states 109, 110 and 111.
     */
    private int[] roundScores;
    /**
     * Match totals per seat. They are stored in slots 12 to 15 when a deal ends or a concession is
     * made, and read back when a match resumes.
     */
    private int[] totals;
    /**
     * State 114 redeals when any playing hand's card points are not above this value, so a value
     * of 0 only catches a hand worth nothing.
     */
    private int threshold;
    /**
     * Current half-distance between the two halves of the table image during the shuffle animation
     * in state 11.
     */
    private int swingOffset;
    private int swingMax;
    /**
     * Direction of the shuffle swing, -1 closing and 1 opening; each frame swingOffset moves by
     * twice this value.
     */
    private int swingDir;
    /**
     * Number of card packets dealt so far in the deal animation; advanceCount & 3 selects which
     * flyX/flyY entry the flying packet aims at.
     */
    private int advanceCount;
    /**
     * Counts deal-animation packets and stops the dealing phase after 23.
     */
    private int animStep;
    /**
     * How many dealt packets paint draws at the seats; it trails advanceCount by one during each
     * packet's flight.
     */
    private int sweepOffset;
    /**
     * Screen anchor per table position: entry 0 left, 1 top, 2 right and 3 bottom, where the human
     * sits. Seat s is drawn at entry (s + 3) % 4, so seat 1 uses entry 0 and seat 0 uses entry 3.
     */
    private int[][] buttonBounds;
    /**
     * Per-entry quarter of the distance from the deck to buttonBounds, so four flyStep increments
     * bring a flying packet from the deck onto the seat's anchor.
     */
    private int[] flyX;
    private int[] flyY;
    /**
     * Top-left position of the deck during the deal animation, computed in setState(11) from the
     * screen and back-image sizes.
     */
    private int deckX;
    private int deckY;
    /**
     * Steps taken by the current flying packet; it grows on even ticks and is reset once it has
     * passed 4.
     */
    private int flyStep;
    /**
     * Seat holding the talon, which sits out of play. Bidding, dealing, hand checks and trick
     * order all skip it; with four players it moves on one seat after each deal.
     */
    private int leadSeat;
    /**
     * Second talon seat, used only with two players, where seats 1 and 3 each hold a two-card
     * talon.
     */
    private int partnerSeat;
    /**
     * Deal-animation packets counted for leadSeat; once it passes 2 (1 with two players) later
     * packets step over that seat.
     */
    private int partnerWins;
    /**
     * Deal-animation packets counted for partnerSeat with two players; once it passes 2 later
     * packets step over that seat.
     */
    private int opponentWins;
    /**
     * Card the human is playing. Paint animates it in state 121 and adds it to trick when the
     * animation ends.
     */
    private int playedCard;
    /**
     * Set by paint in state 121 once the play animation is over; update waits for it before
     * returning to state 109.
     */
    private boolean animDone;
    /**
     * With two players, the talon seat (1 or 3) whose cards the declarer takes. It is random for
     * ordinary deals, partnerSeat for type 4, and the human's choice in state 117.
     */
    private int forcedSeat;
    /**
     * Cards of the current trick in play order, trick[0] the led card. It holds three entries,
     * enough for three playing seats.
     */
    private int[] trick;
    /**
     * Offset added to the trick cards while state 123 sweeps them toward the winner; reset to 0
     * when the sweep ends.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Number of cards in trick. State 123 holds it at the full count so paint keeps drawing the
     * trick during the sweep.
     */
    private int trickLength;
    /**
     * Next seat to receive a card while the human passes cards in state 113; passing ends once it
     * exceeds 3.
     */
    private int fillIndex;
    /**
     * Highest bid so far, and later the contract the declarer must reach. Each deal starts it at
     * 100.
     */
    private int currentBid;
    /**
     * Proposal of the seat being handled: the human's chosen bid in 112 and 119, or a computer's
     * scoreMeld estimate in 107 and 118.
     */
    private int bidTarget;
    /**
     * Number of seats whose seatActive entry is false, recounted after every bidding turn. The
     * auction ends once it reaches 3, or 2 with two players.
     */
    private int inactiveCount;
    /**
     * Trump suit 0 to 3 set by the latest declared pair, or -1 before any; findLowestCardIndex
     * treats -1 as no trump.
     */
    private int trumpSuit;
    /**
     * Seat that declared the most recent pair; chooseCard makes that seat lead trumps.
     */
    private int lastMeldSeat;
    /**
     * Upper bound on most additions to totals: card points of defending seats, concession gains
     * and talon bonuses are skipped once a seat's total has reached it.
     */
    private int maxScore;
    /**
     * Computer strength. At 0 and 1 chooseCard sometimes skips good choices at random, and only at
     * 0 does scoreMeld add its 10-point extras.
     */
    private int computerLevel;
    /**
     * The human's bidding cap, computed by sumMeldBonus from hand 0 on entry to states 112 and
     * 119.
     */
    private int maxBid;
    /**
     * 0 for an ordinary match. Positive values are fixed challenges with their own seat counts,
     * preset hands, contracts and end rules.
     */
    private int gameType;
    private int cardDesign;
    private int tableDesign;
    /**
     * Whether each seat is still in the auction; reset to true for all four seats at every deal.
     */
    private boolean[] seatActive;
    /**
     * Becomes 1 the first time the human concedes, stored in slot 93; unlock flag 11 needs it
     * still 0 when the human wins the match.
     */
    private int roundFlag;
    /**
     * Becomes 1 when the human, as declarer, misses a contract, stored in slot 94; unlock flag 12
     * needs it still 0 when the human wins the match.
     */
    private int trickFlag;
    private int dealCount;
    /**
     * Sum of the human's final totals over finished matches, stored in slot 91; averageScore is
     * this divided by matchesPlayed.
     */
    private int roundTotal;
    /**
     * Pairs declared by the human this deal; reaching 2 counts a double, and more than 2 in type 0
     * sets unlock flag 6.
     */
    private int playerMarriages;
    /**
     * Position of the computer's card flying in state 124, moved 6 px per frame.
     */
    private int animX;
    private int animY;
    /**
     * Card a computer seat has chosen; it is already out of the hand and is drawn at animX, animY
     * until it joins the trick.
     */
    private int playedValue;
    /**
     * First index of hand 0 shown when the hand is wider than the screen; paint moves it one step
     * per frame toward the cursor.
     */
    private int scrollOffset;
    /**
     * Set in state 111 when a seat reaches its match target, or as soon as type 4's challenge
     * entry is set.
     */
    private boolean roundOver;
    /**
     * Pairs declared by computer seats this deal, read by the type 8 and type 10 challenge checks.
     */
    private int opponentMarriages;
    /**
     * 1 shows the talon face up in state 108 with three or four players.
     */
    private int talonShown;
    /**
     * Start index of the three opponent names within text 195, kept in slot 100 for the match.
     */
    private int nameIndex;
    /**
     * Text of unlock messages collected during play, each appended with a "\\N" separator.
     */
    private String log;
    /**
     * For type 16 only: cleared when the prompt of state 127 is dismissed and set again after each
     * computer card, so the prompt returns before the next computer turn.
     */
    private boolean canAct;
    /**
     * Stays true only while no computer seat has won a trick this deal; reset at every deal.
     */
    private boolean firstTrick;
    /**
     * x position of each trick slot; the three slots sit half a card width apart.
     */
    private int[] trickSlotX;
    /**
     * Concessions left per seat. A seat at 0 can no longer concede in states 115 and 116.
     */
    private int[] concessions;

    /**
     * Display names of seats 1 to 3, indexed by seat - 1, filled by loadNames.
     */
    private String[] opponentNames = new String[]{"", "", ""};
    ResultPopup popup;
    /**
     * Card backs image with four frames stacked vertically, used as the backs strip by
     * drawCardBack.
     */
    Image buttonImage;
    /**
     * Blank card face on which drawCardWithRank draws the corner glyphs.
     */
    Image cardImage;
    Image suitImage;
    Image valueImage;
    Image tableImage;
    Image scoreImage;
    Image bonusImage;
    Image frameImage;
    Image pointerImage;
    Image leftImage;
    private Image rightImage;
    /**
     * 1-based number of the next reward picture, capped at 50 and stored in slot 110.
     */
    public int pictureCount = 1;
    /**
     * True when the picture just shown is the newest one reached; paint then shows a banner for
     * the first 45 ticks.
     */
    private boolean firstPicture = false;
    Image pictureImage;
    /**
     * Set when the human makes a contract or wins the match; state 111 then routes to the reward
     * picture in state 48.
     */
    private boolean hadWin = false;

    /**
     * seatOption gives the seat count (seatOption + 2) and limitOption the score target (800 +
     * 100*limitOption, so limitOption = 2 gives 1000). redealOption picks the hand-strength
     * threshold: 0 gives 0, 2 gives 19, and any other value gives 17.
     */
    public MenuScreen(GameScreen screen, int seatOption, int talonOption, int limitOption, int redealOption, int concedeOption, int strengthOption, int fixedType, int cardOption, int tableOption)
    {
        game = screen;
        int seat = 0;
        width = game.screenWidth;
        height = game.screenHeight;
        playerCount = seatOption + 2;
        maxScore = 800 + limitOption * 100;
        threshold = redealOption == 0 ? 0 : (redealOption == 2 ? 19 : 17);

        concessions = new int[4];
        for (seat = 0; seat < 4; seat++)
            if((gameType == 9 || gameType == 10 || gameType == 6) && seat == 0)
                concessions[seat] = 0;
            else
                concessions[seat] = concedeOption;
        talonShown = talonOption;
        computerLevel = strengthOption;
        gameType = fixedType;
        cardDesign = cardOption;
        tableDesign = tableOption;

        // A positive gameType forces fixed settings that replace the arguments: threshold 17, two
        // concessions for every seat, target 800, and a seat count chosen from the type. The type goes
        // into stored slot 99 and slot 5 is cleared before the commit.
        if (gameType > 0)
        {
            game.settings[99] = gameType;
            game.settings[5] = 0;
            game.applySettings();
            threshold = 17;
            for (seat = 0; seat < 4; seat++)
                concessions[seat] = 2;
            maxScore = 800;
            // The three lists between them cover types 1 to 16, each type in exactly one list; any
            // other positive type keeps seatOption + 2 seats.
            if((gameType < 4) || (gameType == 7) || (gameType == 9) || (gameType == 10) || (gameType == 15) || (gameType == 11) || (gameType == 16) || (gameType == 12))
                playerCount = 4;
            if((gameType == 4) || (gameType == 14) || (gameType == 13) || (gameType == 5))
                playerCount = 2;
            if((gameType == 8) || (gameType == 6))
                playerCount = 3;
        }
        // The constructor ends in state 104, whose set-up allocates hands, deck and totals and
        // loads the card images; every other state relies on those, so 104 must run first.
        setState(104);
    }

    /**
     * Reorders one seat's hand in place, grouped by suit 0 to 3 and rising within each suit. Each
     * pass picks the lowest card left in the current suit; when none is left the suit moves on.
     * Cards must lie below the sentinel 26. Example: the hand {5, 2, 8, 4} becomes {4, 8, 5, 2}.
     */
    private void sortSuit(int seat)
    {
        int suit = 0;
        int lowest = 26;
        int lowestIndex = -1;
        int count = 0;
        int[] sorted = new int[handSizes[seat]];
        while(handSizes[seat] > count)
        {
            for(int k = 0; k < handSizes[seat]; k++)
                if(suit == (hands[seat][k]&3))
                    if(lowest > hands[seat][k])
                    {
                        lowest = hands[seat][k];
                        lowestIndex = k;
                    }
            // 26 is above every card number, so an unchanged lowest means this suit has no card
            // left and the next suit is tried.
            if(lowest != 26)
            {
                sorted[count] = lowest;
                count++;
                // The chosen slot is overwritten with the sentinel so the next pass cannot pick it
                // again. The real value already sits in sorted.
                hands[seat][lowestIndex] = 26;
            }
            else
                suit++;
            lowest = 26;
        }
        // Copies the sorted order back; the original slots hold only sentinels at this point.
        for(int k = 0; k < handSizes[seat]; k++)
            hands[seat][k] = sorted[k];
    }

    /**
     * Shuffles the first cardCount entries in place with 4 × cardCount swaps. Each index is a
     * masked frame counter plus nextRandom(1000), taken modulo cardCount, so cardCount must be
     * positive.
     */
    private void shuffle(int cards[], int cardCount)
    {
        int seed = game.frameCounter;
        for(int k = 0; k < (cardCount<<2); k++)
        {
            int first = (seed&0x3061)+game.nextRandom(1000);
            int second = (seed&0x481)+game.nextRandom(1000);
            int tmp = cards[first%cardCount];
            cards[first%cardCount] = cards[second%cardCount];
            cards[second%cardCount] = tmp;
        }
    }

    /**
     * Draws one frame of a strip image. When vertical is true, frameCount frames are stacked top to
     * bottom; otherwise the frames sit side by side.
     */
    private void drawStack(Graphics graphics, Image image, int x, int y, int i5, int frameLimit, int frameCount, int frame, boolean i8, boolean vertical)
    {
        // Nothing is drawn when the image is missing or the frame index is past frameLimit.
        if(image == null || frame >= frameLimit)
            return;
        // The clip is one frame wide or high, and the image is shifted back by that many frames. For
        // a 60 px wide strip with 3 frames and frame = 2, the clip is 20 px wide and the image is
        // drawn 40 px to the left. Anchor 20 is TOP|LEFT.
        graphics.setClip(x, y, (vertical ? image.getWidth() : image.getWidth() / frameCount), (vertical ? image.getHeight() / frameCount : image.getHeight()));
        // y is reassigned inside the argument only to compute the shifted draw position; the clip
        // above already used the original y.
        graphics.drawImage(image, (vertical) ? x : x - (image.getWidth() / frameCount) * frame, (vertical) ? y -= (image.getHeight() / frameCount) * frame : y, 20);
    }

    /**
     * When faceUp is true, draws face within a clip that is backs's width and face's full height.
     * Otherwise backs is treated as four frames stacked vertically and that frame is shown.
     */
    private void drawCardBack(Graphics graphics, Image backs, Image face, int x, int y, int frame, int frameCount, boolean faceUp)
    {
        // The clip is always backs' width, so a face image wider than one back is cut to that
        // width.
        int frameWidth = backs.getWidth();
        int shownFrame = 0;
        int frameHeight = 0;
        if(faceUp)
        {
            frameHeight = face.getHeight();
            shownFrame = 0;
        }
        else
        {
            // backs holds four frames stacked vertically, so frame must be 0 to 3 to stay inside
            // the image.
            frameHeight = backs.getHeight() / 4;
            shownFrame = frame;
        }
        graphics.setClip(x, y, frameWidth, frameHeight);
        // The image is shifted up by whole frames so that only the chosen frame falls inside the
        // clip; a face-up card uses frame 0.
        graphics.drawImage(faceUp ? face : backs, x, y -= frameHeight * shownFrame, 20);
    }

    /**
     * Draws the blank card i2 at (i5, i6), then card i9's glyphs: a row of i3 in the top-left
     * corner and again near the bottom-right, and a frame of i4 in the top-right corner and again
     * near the bottom-left. Each glyph is cut out with a clip and drawn with anchor 20 (TOP|LEFT).
     */
    private void drawCardWithRank(Graphics graphics, Image i2, Image i3, Image i4, int i5, int i6, int i9)
    {
        graphics.setClip(i5, i6, i2.getWidth(), i2.getHeight());
        graphics.drawImage(i2, i5, i6, 20);
        // i10 is the row of i3, i11 the frame of i4 (0 to 3) and i12 a one-pixel shift to the
        // right. A card number missing from the table keeps row 0 and frame 0.
        int i10 = 0;
        int i11 = 0;
        int i12 = 0;
        // The chains run in order and each card number 1 to 24 sets its values in exactly one
        // branch. Example: i9 = 16 gives row 10 and frame 3, while i9 = 9 gives row 11 and frame
        // 0.
        if(i9 == 9)
            i10 = 11;
        else if(i9 == 13)
            i10 = 10;
        else if(i9 == 17)
            i10 = 9;
        if(i9 == 12)
        {
            i10 = 11;
            i11 = 3;
        }
        else if(i9 == 16)
        {
            i10 = 10;
            i11 = 3;
        }
        else if(i9 == 20)
        {
            i10 = 9;
            i11 = 3;
        }
        if(i9 == 10)
        {
            i10 = 24;
            i11 = 1;
        }
        else if(i9 == 14)
        {
            i10 = 23;
            i11 = 1;
        }
        else if(i9 == 18)
        {
            i10 = 22;
            i11 = 1;
        }
        else if(i9 == 11)
        {
            i10 = 24;
            i11 = 2;
        }
        else if(i9 == 15)
        {
            i10 = 23;
            i11 = 2;
        }
        else if(i9 == 19)
        {
            i10 = 22;
            i11 = 2;
        }
        else if(i9 == 1)
            i10 = 12;
        else if(i9 == 4)
        {
            i10 = 12;
            i11 = 3;
        }
        else if(i9 == 2)
        {
            i10 = 25;
            i11 = 1;
        }
        else if(i9 == 3)
        {
            i10 = 25;
            i11 = 2;
        }
        else if(i9 == 24)
        {
            i10 = 7;
            i11 = 3;
        }
        else if(i9 == 23)
        {
            i10 = 20;
            i11 = 2;
        }
        else if(i9 == 22)
        {
            i10 = 20;
            i11 = 1;
        }
        else if(i9 == 21)
            i10 = 7;
        else if(i9 == 8)
        {
            i10 = 8;
            i11 = 3;
            i12 = 1;
        }
        else if(i9 == 7)
        {
            i10 = 21;
            i11 = 2;
            i12 = 1;
        }
        else if(i9 == 6)
        {
            i10 = 21;
            i11 = 1;
            i12 = 1;
        }
        else if(i9 == 5)
        {
            i10 = 8;
            i12 = 1;
        }
        // Rows of i3 are (height / 2) / 13 pixels tall, so the strip holds 26 rows. Rows 11, 21
        // and 8 get slightly different offsets and clip sizes from the others.
        if(i10 == 11)
        {
            graphics.setClip(i5 + 2 + i12, i6 + 3, i3.getWidth(), (i3.getHeight() >> 1) / 13 - 1);
            graphics.drawImage(i3, i5 + 2 + i12, i6 + 2 - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        else if(i10 == 21 || i10 == 8)
        {
            graphics.setClip(i5 + 1 + i12, i6 + 2, i3.getWidth(), (i3.getHeight() >> 1) / 13);
            graphics.drawImage(i3, i5 + 1 + i12, i6 + 2 - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        else
        {
            graphics.setClip(i5 + 2 + i12, i6 + 2, i3.getWidth(), (i3.getHeight() >> 1) / 13);
            graphics.drawImage(i3, i5 + 2 + i12, i6 + 2 - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        // The second copy sits against the card's bottom-right corner. The row offset is
        // subtracted again so the same row shows inside the new clip.
        if(i10 == 21 || i10 == 8)
        {
            graphics.setClip(i5 - 1 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13), i3.getWidth(), (i3.getHeight() >> 1) / 13);
            graphics.drawImage(i3, i5 - 1 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13) - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        else if(i10 == 11 || i10 == 24 || i10 == 12 || i10 == 25 || i10 == 10 || i10 == 23)
        {
            if(i10 == 11)
            {
                graphics.setClip(i5 + i2.getWidth() - i3.getWidth(), i6 - 2 + i2.getHeight() - ((i3.getHeight() >> 1) / 13), i3.getWidth(), (i3.getHeight() >> 1) / 13 - 2);
            }
            else
            {
                graphics.setClip(i5 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13), i3.getWidth(), (i3.getHeight() >> 1) / 13);
            }
            graphics.drawImage(i3, i5 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13) - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        else
        {
            graphics.setClip(i5 + 2 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13), i3.getWidth(), (i3.getHeight() >> 1) / 13);
            graphics.drawImage(i3, i5 + 2 + i2.getWidth() - i3.getWidth(), i6 - 3 + i2.getHeight() - ((i3.getHeight() >> 1) / 13) - ((i3.getHeight() >> 1) / 13) * i10, 20);
        }
        // i4 is split into four equal frames by height; frame i11 goes to the top-right corner and
        // again to the bottom-left.
        graphics.setClip(i5 - 3 + i2.getWidth() - i4.getWidth(), i6 + 2, i4.getWidth(), i4.getHeight() >> 2);
        graphics.drawImage(i4, i5 - 3 + i2.getWidth() - i4.getWidth(), i6 + 2 - (i4.getHeight() >> 2) * i11, 20);
        graphics.setClip(i5 + 2, i6 - 3 + i2.getHeight() - (i4.getHeight() >> 2), i4.getWidth(), i4.getHeight() >> 2);
        graphics.drawImage(i4, i5 + 2, i6 - 3 + i2.getHeight() - (i4.getHeight() >> 2) - (i4.getHeight() >> 2) * i11, 20);
    }

    /**
     * Lays out one hand as overlapping cards: face up through drawCardWithRank when i13 is true,
     * or as backs through drawCardBack otherwise. Cards go in a row centred on i6 when i14 is
     * true, or in a column centred on i7 otherwise. i17 ends as the number of cards drawn and i18
     * as the first index; a hand that does not fit in i9 (row) or i8 (column) is cut down. When
     * i11 is true, the visible window slides back and forth with the tick count i10, and i15 draws
     * from the last card to the first so the overlap runs the other way.
     */
    private void drawHand(Graphics graphics, Image i2, Image i3, Image i4, Image i5, int i6, int i7, int i8, int i9, int i10, boolean i11, int i12, boolean i13, boolean i14, boolean i15, int[] i16)
    {
        int i17 = i12;
        int i18 = 0;
        if(i14)
        {
            if(i13)
            {
                // Face-up row cards overlap by half a width. Example: card width 20, limit i9 =
                // 100 and 10 cards need 110 px, so i17 = 1 + 80 / 10 = 9 and the cycle has (10 - 9
                // + 1) × 2 = 4 steps. As i10 >> 5 runs 0, 1, 2, 3, the first index is 0, 1, 1, 0,
                // changing every 32 ticks.
                if(((i3.getWidth() >> 1) * i12) + (i3.getWidth() >> 1) > i9)
                {
                    i17 = 1 + (i9 - i3.getWidth()) / (i3.getWidth() >> 1);
                    int i21 = (i10 >> 5) % ((i12 - i17 + 1) << 1);
                    if(i11)
                        if(i21 < i12 - i17 + 1)
                            i18 = i21;
                        else if(i21 >= i12 - i17 + 1)
                            i18 = ((i12 - i17) << 1) + 1 - i21;
                }
            }
            else if(((i2.getWidth() >> 2) * (i17 + 2)) > i9)
            {
                // Backs in a row step by a quarter of the width and keep two extra quarters of
                // room; backs never slide, so i18 stays 0.
                i17 = ((i9 - (i2.getWidth() >> 1)) / (i2.getWidth() >> 2));
            }
        }
        else if(i13)
        {
            // Face-up columns step by 3/8 of the card height. Here the window cycle has (i12 -
            // i17) × 2 steps and i17 keeps two steps of margin.
            if((((i3.getHeight() >> 2) + (i3.getHeight() >> 3)) * (i17 + 1)) >= i8)
            {
                i17 = i8 / ((i3.getHeight() >> 2) + (i3.getHeight() >> 3)) - 2;
                int i20 = (i10 >> 5) % ((i12 - i17) << 1);
                if(i11)
                    if(i20 < i12 - i17 + 1)
                        i18 = i20;
                    else if(i20 >= i12 - i17)
                        i18 = ((i12 - i17) << 1) - i20;
            }
        }
        else if(((i2.getHeight() >> 4) * (i17 + 3)) > i8)
        {
            // Backs in a column step by 1/16 of the strip height, a quarter of one back frame, and
            // keep three steps of margin.
            i17 = (i8 / (i2.getHeight() >> 4)) - 3;
        }
        // Both loops draw indices i18 to i18 + i17 - 1, only in opposite orders. Positions use i21
        // - i18, so the window always starts at the same screen spot whatever part of the hand
        // shows.
        if(i15)
            for(int i21 = (i17 + i18) - 1; i21 > (i18 - 1); i21--)
            {
                if(i13)
                    drawCardWithRank(graphics, i3, i4, i5, i14 ? ((i6 - (((i17 * (i3.getWidth() >> 1)) >> 1) - ((i21 - i18) * (i3.getWidth() >> 1)))) - (!i13 ? (i3.getWidth() >> 1) - (i3.getWidth() >> 3) : i3.getWidth() >> 2)) : i6 + ((i2.getWidth() - i3.getWidth()) >> 1), i14 ? i7 : i7 - ((((i17 + 2) * ((i3.getHeight() >> 2) + (i3.getHeight() >> 3)))) >> 1) + ((i3.getHeight() >> 2) + (i3.getHeight() >> 3)) * (i21 - i18), i16[i21]);
                else
                    drawCardBack(graphics, i2, i3, i14 ? (i6 - (((i17 * (i2.getWidth() >> 2)) >> 1) - ((i21 - i18) * (i2.getWidth() >> 2)) + (!i13 ? (i2.getWidth() >> 1) - (i2.getWidth() >> 3) : i2.getWidth() >> 3))) : i6, i14 ? i7 : i7 - ((((i17 + 2) * (i2.getHeight() >> 4))) >> 1) + (i2.getHeight() >> 4) * (i21 - i18), 0, 4, i13);
            }
        else
        {
            for(int i21 = 0 + i18; i21 < i17 + i18; i21++)
            {
                if(i13)
                    drawCardWithRank(graphics, i3, i4, i5, i14 ? ((i6 - (((i17 * (i3.getWidth() >> 1)) >> 1) - ((i21 - i18) * (i3.getWidth() >> 1)))) - (!i13 ? (i3.getWidth() >> 1) - (i3.getWidth() >> 3) : i3.getWidth() >> 2)) : i6 + ((i2.getWidth() - i3.getWidth()) >> 1), i14 ? i7 : i7 - ((((i17 + 2) * ((i3.getHeight() >> 2) + (i3.getHeight() >> 3)))) >> 1) + ((i3.getHeight() >> 2) + (i3.getHeight() >> 3)) * (i21 - i18), i16[i21]);
                else
                    drawCardBack(graphics, i2, i3, i14 ? (i6 - (((i17 * (i2.getWidth() >> 2)) >> 1) - ((i21 - i18) * (i2.getWidth() >> 2)) + (!i13 ? (i2.getWidth() >> 1) - (i2.getWidth() >> 3) : i2.getWidth() >> 3))) : i6, i14 ? i7 : i7 - ((((i17 + 2) * (i2.getHeight() >> 4))) >> 1) + (i2.getHeight() >> 4) * (i21 - i18), 0, 4, i13);
            }
        }
    }

    /**
     * Estimates how high a computer seat may bid; the callers round the result down to tens. i2 is
     * the computer level. The first pass looks for same-suit pairs i4 + 9 with i4 + 13, adding 80,
     * 100, 60 or 40 per pair to i3 and keeping the largest value in i7[0]. The rest of the
     * estimate depends on whether any pair was found.
     */
    private static int scoreMeld(int count, int[] cards, int i2)
    {
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;

        int[] i7 = new int[]{0, 0, 0, 0};

        boolean i8 = false;
        boolean i9 = false;

        int i10 = 0;
        int i11 = 0;
        int i12 = 0;
        int i13 = 0;
        int i14 = 0;

        // Pair values by i4: 0 gives 80, 1 gives 60, 2 gives 40 and 3 gives 100. This is the same
        // order royalBonus uses for suits 1, 2, 3 and 0.
        for(i4 = 0; i4 < 4; i4++)
        {

            i11 = i4+9;
            i12 = i4+13;
            i13 = 0;
            i14 = 0;

            for(i5 = 0; i5 < count; i5++)
            {
                if(cards[i5] == i11)
                    i13 = 1;
                if(cards[i5] == i12)
                    i14 = 1;
            }

            if(i13 != 0 && i14 != 0 && i11 == 9 && i12 == 13)
            {
                i3 += 80;
                if(i7[0] < 80)
                    i7[0] = 80;
            }
            else if(i13 != 0 && i14 != 0 && i11 == 12 && i12 == 16)
            {
                i3 += 100;
                if(i7[0] < 100)
                    i7[0] = 100;
            }
            else if(i13 != 0 && i14 != 0 && i11 == 10 && i12 == 14)
            {
                i3 += 60;
                if(i7[0] < 60)
                    i7[0] = 60;
            }
            else if(i13 != 0 && i14 != 0 && i11 == 11 && i12 == 15)
            {
                i3 += 40;
                if(i7[0] < 40)
                    i7[0] = 40;
            }
        }

        // No pair held: for each i4 the cards i4 + 1, + 5, + 9, + 13, + 17 and + 21 share one
        // suit. The suit scores by how long an unbroken run the hand holds starting at i4 + 1,
        // from 20 for i4 + 1 alone to 120 for all six. A run is counted only from its first card,
        // so missing i4 + 1 scores nothing there.
        if(i7[0] == 0)
        {
            for(i4 = 0; i4 < 4; i4++)
            {
                i10 = i4+1;
                i11 = i4+5;
                int i11t = i4+17;
                int i12t = i4+21;
                i12 = i4+9;
                i13 = i4+13;
                i8 = false;
                i9 = false;
                boolean q1 = false;
                boolean q2 = false;
                boolean q3 = false;
                boolean q4 = false;

                for(i5 = 0; i5 < count; i5++)
                {
                    if(cards[i5] == i10)
                        i8 = true;
                    if(cards[i5] == i11)
                        i9 = true;
                    if(cards[i5] == i12)
                        q2 = true;
                    if(cards[i5] == i13)
                        q1 = true;
                    if(cards[i5] == i11t)
                        q3 = true;
                    if(cards[i5] == i12t)
                        q4 = true;
                }

                if(i8 && i9 && q2 && q1 && q3 && q4)
                {
                    i7[0] += 120;
                    continue;
                }
                if(i8 && i9 && q2 && q1 && q3)
                {
                    i7[0] += 100;
                    continue;
                }
                if(i8 && i9 && q2 && q1)
                {
                    i7[0] += 80;
                    continue;
                }
                if(i8 && i9 && q2)
                {
                    i7[0] += 60;
                    continue;
                }
                if(i8 && i9)
                {
                    i7[0] += 40;
                    continue;
                }
                if(i8)
                {
                    i7[0] += 20;
                    continue;
                }

                // Without the i4 + 1 card, a suit only counts at level 0, and then 10 for holding
                // i4 + 9 or i4 + 13.
                if(i2 == 0)
                    if(q2)
                        i7[0] += 10;
                    else
                    if(q1)
                        i7[0] += 10;
            }
        }
        else
        {
            // Pair held: i6 becomes the i4 of the best pair, ranked by the value kept in i7[0],
            // and i7[0] starts again from 0. The pair's suit then adds 15 if it also holds card i6
            // + 1, + 5, + 17 or + 21.
            if(i7[0] == 80)
                i6 = 0;
            else if(i7[0] == 60)
                i6 = 1;
            else if(i7[0] == 40)
                i6 = 2;
            else if(i7[0] == 100)
                i6 = 3;

            i7[0] = 0;

            i10 = i6 + 1;
            i11 = i6 + 5;
            int i11t = i6 + 17;
            int i12t = i6 + 21;
            boolean q1 = false;
            boolean q2 = false;
            boolean q3 = false;
            boolean q4 = false;


            for(i5 = 0; i5 < count; i5++)
            {
                if(cards[i5] == i10)
                    q1 = true;
                if(cards[i5] == i11)
                    q3 = true;
                if(cards[i5] == i11t)
                    q2 = true;
                if(cards[i5] == i12t)
                    q4 = true;
            }

            if(q3)
                i7[0] = 15;
            else if(q2)
                i7[0] = 15;
            else if(q4)
                i7[0] = 15;
            else if(q1)
                i7[0] = 15;

            // Each other suit adds 40 for holding both its +1 and +5 cards, or 20 for the +1 card
            // alone.
            for(i5 = 0; i5 < 4; i5++)
            {
                if(i5 == i6)
                    continue;

                i10 = i5+1;
                i11 = i5+5;
                boolean q05 = false;
                boolean q06 = false;

                for(int i6m = 0; i6m < count; i6m++)
                {
                    if(cards[i6m] == i10)
                        q05 = true;
                    if(cards[i6m] == i11)
                        q06 = true;
                }

                if(q05 && q06)
                    i7[0] += 40;
                else
                if(q05)
                    i7[0] += 20;
            }
        }
        // i3 still holds every pair found, not only the best one. Example: the hand {9, 13, 1, 5,
        // 2} has the i4 = 0 pair, so i3 = 80; cards 1 and 5 give 15 and card 2 gives 20 for i5 =
        // 1, so the result is 115.
        return(i3+i7[0]);
    }

    /**
     * Checks whether the human may play card when other is the trick's reference card, given the
     * hand cards[0..count). A card of another suit is refused while the hand holds any card of
     * other's suit. In the same suit, a card numbered above other is refused while the hand holds
     * a lower card of that suit, since lower numbers take the trick. Example: other = 10 with the
     * hand {2, 6, 14}: 14 is refused because 2 and 6 are lower suit-2 cards, while 6 is allowed.
     */
    private static boolean canDiscard(int count, int[] cards, int card, int other)
    {
        if((card&3) != (other&3))
        {
            for(int k = 0; k < count; k++)
                if((other&3) == (cards[k]&3))
                    return(false);
        }
        else
        {
            for(int k = 0; k < count; k++)
                if(other > cards[k])
                    if(card > other)
                        if((other&3) == (cards[k]&3))
                            return(false);
        }
        return(true);
    }

    /**
     * Card value by group of four: 1 to 4 give 11, 5 to 8 give 10, 9 to 12 give 4, 13 to 16 give
     * 3, 17 to 20 give 2, and 21 or more give 0. These values score tricks, hand strength and
     * two-player talons. Any number below 5, including 0 or a negative one, also gives 11, so
     * callers must pass real cards.
     */
    private static int pointsForCount(int n)
    {
        int points = 0;
        if(n < 5)
            points = 11;
        else if(n < 9)
            points = 10;
        else if(n < 13)
            points = 4;
        else if(n < 17)
            points = 3;
        else if(n < 21)
            points = 2;
        return points;
    }

    /**
     * Returns the pair value when the hand holds lead's partner: lead - 4 for a lead of 13 to 16,
     * lead + 4 for a lead of 9 to 12. The lead itself is not looked up. The value follows the suit
     * lead & 3: 1 gives 80, 2 gives 60, 3 gives 40 and 0 gives 100. Any other lead, or a missing
     * partner, gives 0. Example: lead 14 with 10 in the hand returns 60.
     */
    private static int royalBonus(int count, int[] cards, int lead)
    {
        if((lead > 12) && (lead < 17))
        {
            // For suit 0, rank is 8, which the loop moves to 12, the suit-0 card of that group;
            // rank & 3 still picks the value.
            int rank = 8 + (lead&3);
            for(int k = 0; k < count; k++)
            {
                int target = rank;
                if(target == 8) target = target+4;
                if(cards[k] == target)
                {
                    if((rank&3) == 1) return (80);
                    if((rank&3) == 2) return (60);
                    if((rank&3) == 3) return (40);
                    if((rank&3) == 0) return (100);
                }
            }
        }
        else if((lead > 8) && (lead < 13))
        {
            // Same for a lead of 9 to 12: the partner is 12 + suit, and 12 is moved to 16 for suit
            // 0.
            int rank = 12 + (lead&3);
            for(int k = 0; k < count; k++)
            {
                int target = rank;
                if(target == 12) target = target+4;
                if(cards[k] == target)
                {
                    if((rank&3) == 1) return (80);
                    if((rank&3) == 2) return (60);
                    if((rank&3) == 3) return (40);
                    if((rank&3) == 0) return (100);
                }
            }
        }
        return(0);
    }

    /**
     * Upper limit for the human's bid: 120 plus the value of every pair i + 9 with i + 13 held, at
     * 80, 60, 40 or 100 for i = 0 to 3. Example: a hand whose only pair is 12 with 16 may bid up
     * to 220.
     */
    private static int sumMeldBonus(int count, int[] cards)
    {
        int total = 0;
        int a = 0;
        int b = 0;
        int suitCount = 0;

        // The scan works on a copy and marks matched copies -1, so the caller's hand is left
        // untouched.
        int[] i4 = new int[count];

        for(int k = 0; k < count; k++)
            i4[k] = cards[k];

        for(a = 0; a < 4; a++)
        {
            suitCount = a + 9;

            boolean q1 = false;
            boolean q2 = false;

            for(b = 0; b < count; b++)
            {
                if(i4[b] == suitCount)
                {
                    q1 = true;
                    i4[b] = -1;
                }
                if(i4[b] == a + 13)
                {
                    q2 = true;
                    i4[b] = -1;
                }
            }

            if(q1 && q2)
            {
                if(a == 0)
                    total += 80;
                else if(a == 1)
                    total += 60;
                else if(a == 2)
                    total += 40;
                else if(a == 3)
                    total += 100;
            }
        }
        return(total+120);
    }

    /**
     * Gives the talon held by seat to to seat from: to's first three cards with three or four
     * players, or its first two with two players. A computer receiver then hands two cards on;
     * seat 0 only gets the cards added, because the human passes cards in state 113.
     */
    private void moveCard(int from, int to)
    {
        int a = 0;
        int b = 0;

        int meldSuit1 = -1;

        int minId1 = 0;
        int maxId1 = -1;

        int minId2 = 0;
        int maxId2 = -1;

        // Only from's size grows in this branch. from's hand has to fit the extra cards within the
        // 14 slots of hands.
        if(playerCount > 2)
        {
            for(int k = 0; k < 3; k++)
                hands[from][handSizes[from]+k] = hands[to][k];
            handSizes[from] += 3;
        }
        else
        {
            for(int k = 0; k < 2; k++)
                hands[from][handSizes[from]+k] = hands[to][k];
            handSizes[from] += 2;
            handSizes[to] -= 2;
        }

        // A computer receiver discards two cards. meldSuit1 becomes the suit of a pair i + 9 with
        // i + 13 if the hand has one (the last pair found wins), and cards of that suit are not
        // given away.
        if(from != 0)
        {

            for(a = 0; a < 4; a++)
            {
                int i10 = a + 9;
                int i11 = a + 13;
                boolean q1 = false;
                boolean q2 = false;
                for(b = 0; b < handSizes[from]; b++)
                {
                    if(hands[from][b] == i10)
                        q1 = true;
                    if(hands[from][b] == i11)
                        q2 = true;
                }

                if(q1 && q2)
                    meldSuit1 = i10&3;
            }

            // The first card to go is the highest-numbered card outside the protected suit; higher
            // numbers are worth less by pointsForCount. Its slot becomes -1, which is below every
            // card, so the second scan cannot pick it again.
            for(a = 0; a < handSizes[from]; a++)
            {
                if(meldSuit1 != -1)
                {
                    if((hands[from][a]&3) != meldSuit1)
                    {
                        if(hands[from][a] > minId1)
                        {
                            minId1 = hands[from][a];
                            maxId1 = a;
                        }
                    }
                }
                else
                {
                    if(hands[from][a] > minId1)
                    {
                        minId1 = hands[from][a];
                        maxId1 = a;
                    }
                }
            }

            hands[from][maxId1] = -1;

            // Second scan, with the same rule, for the second card to give away.
            for(a = 0; a < handSizes[from]; a++)
            {
                if(meldSuit1 != -1)
                {
                    if((hands[from][a]&3) != meldSuit1)
                    {
                        if(hands[from][a] > minId2)
                        {
                            minId2 = hands[from][a];
                            maxId2 = a;
                        }
                    }
                }
                else
                {
                    if(hands[from][a] > minId2)
                    {
                        minId2 = hands[from][a];
                        maxId2 = a;
                    }
                }
            }

            hands[from][maxId2] = -1;

            // i12 and i13 are the receivers. With three or four players they are the next two
            // seats after from, counting cc seats (4 with three players) and stepping past to.
            // Example with three players, from = 1 and to = 2: i12 = 2 equals to, so both move on,
            // giving i12 = 3 and i13 = 0.
            int i12;
            int i13;
            if(playerCount > 2)
            {
                int cc = playerCount;
                if(cc < 4) cc = cc + 1;
                i12 = (from+1)%cc;
                i13 = (from+2)%cc;

                if(i12 == to)
                {
                    i12 = (i12+1)%cc;
                    i13 = (i13+1)%cc;
                }

                if(i13 == to)
                    i13 = (i13+1)%cc;
            }
            else
            {
                // With two players both cards go to the talon seat they came from.
                i12 = to;
                i13 = to;
            }

            hands[i12][handSizes[i12]] = minId1;
            handSizes[i12]++;
            hands[i13][handSizes[i13]] = minId2;
            handSizes[i13]++;


            // Removes the two -1 slots. After each removal k is set to -1, so the scan restarts at
            // index 0.
            for(int k = 0; k < handSizes[from]; k++)
            {
                if(hands[from][k] == -1)
                {
                    for(int m = k; m < handSizes[from]; m++)
                        hands[from][m] = hands[from][m+1];
                    handSizes[from]--;
                    k = -1;
                }
            }

        }
    }

    /**
     * Returns the index of the trick's winning card among cards[0..count], where count is one less
     * than the trick length. A card replaces the current best when it is a lower number of the
     * best card's suit, or when it is a trump and the best is not; once a trump is best, only a
     * lower trump beats it. otherMinus1 is the trump suit. At -1, Java's % also gives -1, which no
     * card matches, so only the led suit counts.
     */
    private static int findLowestCardIndex(int count, int[] cards, int otherMinus1)
    {
        int i2 = 0;
        int i3 = 0;
        int result = 0;
        if(count != 0)
            for(i2 = 1; i2 < count+1; i2++)
                if(cards[i3]%4 != otherMinus1%4)
                {
                    if(cards[i3]%4 == cards[i2]%4)
                    {
                        if(cards[i3] > cards[i2])
                        {
                            i3 = i2;
                            result = i2;
                        }
                    }
                    else
                    if(cards[i2]%4 == otherMinus1%4)
                    {
                        i3 = i2;
                        result = i2;
                    }

                }
                else
                if(cards[i3]%4 == cards[i2]%4)
                    if(cards[i3] > cards[i2])
                    {
                        i3 = i2;
                        result = i2;
                    }

        // Example: cards {6, 2, 7} with trump 3. 2 beats 6 within suit 2, then 7 is a trump and
        // the best is not, so the result is 2.
        return(result);
    }

    /**
     * Removes card from the seat's hand by shifting later cards left and writing -1 behind them. A
     * card not in the hand leaves it unchanged.
     */
    private void removeCard(int card, int seat)
    {
        for(int k = 0; k < handSizes[seat]; k++)
            if(hands[seat][k] == card)
            {
                for(int m = k; m < handSizes[seat]-1; m++)
                {
                    hands[seat][m] = hands[seat][m + 1];
                    hands[seat][m+1] = -1;
                }
                handSizes[seat]--;
            }
    }

    /**
     * Picks a computer seat's card. i1 and i2 are the hand, i5 is the reference card or -1 when
     * leading, i6 is the seat, meldSeat is the last seat to declare a pair, and i4 is the computer
     * level. Levels 0 and 1 skip good choices at random. The card returned is played by state 109.
     */
    private int chooseCard(int i1, int[] i2, int i5, int i6, int trump, int meldSeat, int i4)
    {
        int i3 = 0;
        int i7 = 26;
        // Leading: the seat that declared the last pair leads its lowest trump. At level 0 a
        // candidate is dropped when nextRandom(100) exceeds 50, at level 1 when it exceeds 70. 26
        // means nothing has been chosen yet.
        if(i5 == -1)
        {
            if(i6 == meldSeat)
                for(int k = 0; k < i1; k++)
                {
                    if((i2[k]&3) == (trump&3))
                        if(i2[k] < i7)
                            if(i4 == 0)
                            {
                                i7 = ((game.nextRandom(100) > 50 ? 26 : i2[k]));
                            }
                            else if(i4 == 1)
                                i7 = ((game.nextRandom(100) > 70 ? 26 : i2[k]));
                            else
                                i7 = i2[k];
                }

            if(i7 == 26)
                for(int k = 0; k < i1; k++)
                {
                    if(0 > i2[k])
                        if(i2[k] < 5)
                        {
                            if((i4 == 0) && (game.nextRandom(100) > 70))
                            {
                                i7 = 26;
                                break;
                            }

                            i7 = i2[k];
                            break;
                        }
                }

            // Otherwise the seat leads the i9 + 13 card of a pair it holds (the last one found),
            // which state 109 then scores through royalBonus. At level 0 it skips this when
            // nextRandom(100) exceeds 70.
            if(i7 == 26)
            {
                boolean q1 = false;
                boolean q2 = false;
                int suitCount = 0;
                int total = 0;
                for(int i9 = 0; i9 < 4; i9++)
                {
                    q1 = false;
                    q2 = false;
                    suitCount = i9+9;
                    int i18 = i9+13;
                    for(int k = 0; k < i1; k++)
                    {
                        if(i2[k] == suitCount)
                            q1 = true;
                        if(i2[k] == i18)
                        {
                            q2 = true;
                            total = i2[k];
                        }
                    }

                    if(q1 && q2)
                        if(i4 == 0)
                        {
                            i3 = (game.nextRandom(100) > 70 ? 0 : total);
                        }
                        else
                            i3 = total;
                }

            }
            else
            {
                i3 = i7;
            }

            // With still no choice, the lowest-numbered card is led, the strongest one by the
            // trick rule.
            if(i3 == 0)
            {
                i7 = 26;
                for(int k = 0; k < i1; k++)
                    if(i7 > i2[k])
                        i7 = i2[k];

                i3 = i7;
            }

        }
        else
        {
            // Following: i9 tracks the lowest card of the led suit below i5, which would take the
            // trick, and i8 the highest card at or above i5, which follows without taking it. i15
            // is the led suit and i16 the trump suit.
            int i15 = i5&3;
            int i16 = trump&3;

            int i8 = 0;
            int i9 = 26;
            int i11 = 26;

            for(int k = 0; k < i1; k++)
            {
                if((i2[k]&3) == i15)
                {
                    if(i2[k] < i5)
                    {
                        if(i9 > i2[k])
                        {
                            i9 = i2[k];
                            // If the chosen card belongs to a pair (9 to 12 together with 13 to 16
                            // of its suit) and the hand has more than two cards, another card of
                            // that suit outside 9 to 16 and above 4 is used instead, keeping the
                            // pair together.
                            if((i2[k] > 8) && (i2[k] < 13))
                                if(i1 > 2)
                                {
                                    int i14 = 0;
                                    int i12 = 0;

                                    for(i12 = 0; i12 < i1; i12++)
                                        if((i2[k]&3) == (i2[i12]&3))
                                            if((i2[i12] > 12) && (i2[i12] < 17))
                                                i14 = 1;

                                    if(i14 != 0)
                                        for(i12 = 0; i12 < i1; i12++)
                                            if((i2[i12] < 9) || (i2[i12] > 16))
                                                if((i2[k]&3) == (i2[i12]&3))
                                                    if(i2[i12] > 4)
                                                        i9 = i2[i12];
                                }
                        }
                    }

                    if(i2[k] >= i5)
                    {
                        if(i8 <= i2[k])
                        {
                            i8 = i2[k];
                            if((i2[k] > 12) && (i2[k] < 17))
                                if(i1 > 2)
                                {
                                    int i13 = 0;
                                    int i12 = 0;

                                    for(i12 = 0; i12 < i1; i12++)
                                        if((i2[k]&3) == (i2[i12]&3))
                                            if((i2[i12] > 8) && (i2[i12] < 13))
                                                i13 = 1;

                                    if(i13 != 0)
                                        for(i12 = 0; i12 < i1; i12++)
                                            if((i2[i12] < 9) || (i2[i12] > 16))
                                                if((i2[k]&3) == (i2[i12]&3))
                                                    if(i2[i12] > 4)
                                                        i8 = i2[i12];
                                }
                        }
                    }
                }
            }

            // Taking the trick is preferred over only following suit.
            if(i9 != 26)
                i3 = i9;
            else if(i8 != 0)
                i3 = i8;

            // cannot follow suit: play the lowest trump that is allowed
            if(i3 == 0)
                for(int k = 0; k < i1; k++)
                {
                    if((i2[k]&3) == (i16&3))
                    {
                        if((i2[k]&3) != (i5&3))
                        {
                            if(i11 >= i2[k])
                                i11 = i2[k];
                        }
                        else
                            if(i2[k] <= i5)
                            {
                                if(i11 >= i2[k])
                                    i11 = i2[k];
                            }
                    }
                }

            if(i11 != 26)
                i3 = i11;

            // With no card of the led suit and no trump, the highest-numbered card is thrown, the
            // one worth the least.
            if(i3 == 0)
            {
                i8 = 0;
                for(int k = 0; k < i1; k++)
                    if(i8 < i2[k])
                        i8 = i2[k];

                i3 = i8;
            }
        }
        return(i3);
    }

    /**
     * Fills opponentNames with three consecutive lines of the wrapped text 195. When settings[100]
     * is -1 a random start is chosen and stored; otherwise the stored start is reused, so the
     * names stay the same for the match. The text must wrap into at least four lines, because
     * names.length - 3 is a divisor. Example: 10 lines give starts 0 to 6.
     */
    private void loadNames()
    {
        int j = 0;
        String names[] = game.wrapText(game.lookupText(195), 200, 0);

        if (game.settings[100] == -1)
        {
            nameIndex = game.nextRandom(937)%(names.length-3);
            for(j = 0; j < 3; j++)
                opponentNames[j] = names[nameIndex + j];
            game.settings[100] = nameIndex;
            game.applySettings();
            return;
        }

        nameIndex = game.settings[100];
        for(j = 0; j < 3; j++)
            opponentNames[j] = names[nameIndex + j];
    }

    /**
     * Drops the per-state images, collects garbage and then runs the set-up for the new state;
     * states without a case only have their images dropped. For state 11 some game types return
     * early after choosing 109 or 113, so the assignment of newState at the end is skipped for
     * them.
     */
    public final void setState(int newState)
    {
        // The box frame is kept only when entering the results screen.
        if(newState != 111)
            frameImage = null;

        // Images for the deal animation and the result screen are reloaded by the state that draws
        // them; the card images loaded in state 104 are kept.
        tableImage = null;
        scoreImage = null;
        bonusImage = null;
        pointerImage = null;
        leftImage = null;
        rightImage = null;
        messageShown = false;
        message = null;
        popup = null;

        // clean memory
        Runtime runtime = Runtime.getRuntime();
        // Two collections around a short sleep give the runtime a chance to free the dropped
        // images before new ones load.
        runtime.gc();
        try
        {
            Thread.sleep(100);
        }
        catch(InterruptedException ie)
        {
        }
        runtime.gc();

        switch(newState)
        {
            // New deal: loads the animation images, sets the table anchors, shuffles and deals by
            // game type, resets the per-deal fields, sorts the hands and picks the next state.
            case 11:
            {
                tableImage = game.loadImage("SH");
                scoreImage = game.loadImage("TH");
                bonusImage = game.loadImage("GH");
                frameImage = game.loadImage("FR");
                leftImage = game.loadImage("PH");
                rightImage = game.loadImage("PHT");
                if (game.soundMode == 1)
                    game.playTrack(3);
                selectedCard = 0;
                // leadSeat is kept within 0 to 3 before it indexes hands and handSizes.
                leadSeat &= 3;
                pointerImage = game.loadImage("PPH");

                // Anchors: entry 0 on the left, 1 at the top, 2 on the right and 3 at the bottom
                // for the human. On screens at least 130 px tall the bottom anchor sits a further
                // buttonImage height / 32 higher.
                buttonBounds[0][0] = 10;
                buttonBounds[0][1] = (height >> 1) - (cardImage.getHeight() >> 1);
                buttonBounds[1][0] = (width >> 1) - (buttonImage.getWidth() >> 1);
                buttonBounds[1][1] = 10;
                buttonBounds[2][0] = width-buttonImage.getWidth()-10;
                buttonBounds[2][1] = (height >> 1) - (cardImage.getHeight() >> 1);
                buttonBounds[3][0] = (width >> 1) - (buttonImage.getWidth() >> 1);
                buttonBounds[3][1] = height < 130 ? height - 10 - (buttonImage.getHeight() >> 2) : height - 10 - (buttonImage.getHeight() >> 2) - (buttonImage.getHeight() >> 5);

                // Types 4 and 9 build their hands without the deck, so they skip this shuffle.
                if((gameType != 4) && (gameType != 9))
                    shuffle(deck, 24);

                for(int k = 0; k < 4; k++)
                    handSizes[k] = 0;

                // The shuffle swing starts fully open, at a quarter of the table image width, and
                // closes first.
                swingOffset = tableImage.getWidth() >> 2;
                swingMax = tableImage.getWidth() >> 2;
                deckX = ((width >> 1) - buttonImage.getWidth() + (buttonImage.getWidth() >> 2)) >> 1;
                deckY = (height + (height >> 1) - (buttonImage.getHeight() >> 2) - ((buttonImage.getHeight() >> 2) >> 2) - ((buttonImage.getHeight() >> 2) >> 3)) >> 1;
                swingDir = -1;

                // With three players the dealer is the seat before currentPlayer, wrapping to 3
                // and moving 2 to 1. With four players the seat after leadSeat starts. With two
                // players dealerSeat is the playing seat opposite currentPlayer.
                if(playerCount == 3)
                {
                    dealerSeat = currentPlayer - 1;
                    if(dealerSeat < 0)
                        dealerSeat = 3;
                    if(dealerSeat == 2)
                        dealerSeat = 1;
                }
                else if(playerCount == 4)
                    currentPlayer = (leadSeat + 1) & 3;
                else if(currentPlayer == 0)
                    dealerSeat = 2;
                else if(currentPlayer == 2)
                    dealerSeat = 0;

                passCount = 0;
                partnerWins = 0;
                opponentWins = 0;
                advanceCount = 0;
                animStep = 0;
                sweepOffset = 0;
                flyX = null;
                flyY = null;
                roundScores = null;
                // Fresh arrays each deal; the scores and auction flags start from zero and true.
                flyX = new int[4];
                flyY = new int[4];
                roundScores = new int[4];
                seatActive = new boolean[4];
                for(int k = 0; k < 4; k++)
                {
                    roundScores[k] = 0;
                    seatActive[k] = true;
                }
                // frameTicks restarts so the deal animation in update begins at its first phase.
                game.frameTicks = 0;
                for(int k = 0; k < 4; k++)
                {
                    // Quarter steps: after four flyStep increments, a card drawn at the deck plus
                    // step × flyStep reaches the seat's anchor.
                    flyX[k] = (buttonBounds[k][0] - deckX) >> 2;
                    flyY[k] = (buttonBounds[k][1] - deckY) >> 2;
                }
                flyStep = 0;

                // The talon seat holds 3 cards, or 2 each for the two talon seats with two
                // players. The game types below overwrite these sizes where they set their own.
                if(playerCount > 2)
                    handSizes[leadSeat & 3] = 3;
                else
                {
                    handSizes[leadSeat & 3] = 2;
                    handSizes[partnerSeat & 3] = 2;
                }

                // Ordinary deals, type 0 and every type not listed here, deal from the shuffled
                // deck; types 4, 9, 10, 14, 13, 8, 5 and 6 build their hands below.
                if((gameType != 4) && (gameType != 9) && (gameType != 10) && (gameType != 14) && (gameType != 13) && (gameType != 8) && (gameType != 5) && (gameType != 6))
                {
                    // deal the shuffled deck
                    if(playerCount > 2)
                    {
                        // deck[0..2] go to leadSeat as the talon, then three groups of seven go to
                        // the seats after it. Example with leadSeat 2: seat 3 gets deck[3..9],
                        // seat 0 deck[10..16] and seat 1 deck[17..23].
                        for(int k = 1; k < 4; k++)
                            handSizes[(leadSeat + k) & 3] = 7;
                        for(int k = 0; k < 3; k++)
                            hands[leadSeat & 3][k] = deck[k];
                        int k;
                        for(k = 3; k < 10; k++)
                            hands[(leadSeat + 1) & 3][(k - 3) % 7] = deck[k];
                        for(; k < 17; k++)
                            hands[(leadSeat + 2) & 3][(k - 3) % 7] = deck[k];
                        for(; k < 24; k++)
                            hands[(leadSeat + 3) & 3][(k - 3) % 7] = deck[k];
                    }
                    else
                    {
                        // Two players: the two-card talons come from deck[0..3], then seats 0 and
                        // 2 alternate over deck[4..23] for ten cards each.
                        shuffle(deck, 24);
                        handSizes[2] = 10;
                        handSizes[0] = 10;
                        game.nextRandom(20);
                        for(int k = 0; k < 2; k++)
                        {
                            hands[leadSeat][k] = deck[k];
                            hands[partnerSeat][k] = deck[k + 2];
                        }
                        for(int k = 0; k < 20; k += 2)
                        {
                            hands[0][k >> 1] = deck[k + 4];
                            hands[2][k >> 1] = deck[k + 5];
                        }
                    }
                }
                else if(gameType == 4)
                {
                    // Type 4: the human holds 12 cards, leadSeat 2 and seat 2 ten, while
                    // partnerSeat starts empty and later receives the human's passed cards.
                    handSizes[0] = 12;
                    handSizes[leadSeat] = 2;
                    handSizes[partnerSeat] = 0;
                    handSizes[2] = 10;
                    int card = 1;
                    int[] rest = new int[12];
                    int count = 0;
                    // Each time the next number has suit 3 it goes to rest instead. So seat 0 gets
                    // 1, 2, 4, 5, 6, 8, 9, 10, 12, 13, 14 and 16, rest starts 3, 7, 11, 15, and
                    // the following loop tops it up with 17 to 24.
                    for(int k = 0; k < handSizes[0]; k++)
                    {
                        hands[0][k] = card;
                        card++;
                        if((card & 3) == 3)
                        {
                            rest[count] = card;
                            count++;
                            card++;
                        }
                    }
                    for(; count < 12; count++)
                    {
                        rest[count] = card;
                        card++;
                    }
                    // After shuffling, two cards go to leadSeat and the other ten to seat 2.
                    shuffle(rest, 12);
                    int k;
                    for(k = 0; k < 2; k++)
                        hands[leadSeat][k] = rest[k];
                    for(int m = 0; m + k < 12; m++)
                        hands[2][m] = rest[m + k];
                }
                else if((gameType != 9) && (gameType != 10))
                {
                    // Type 14: seat 0 starts with the preset cards 10, 14, 11 and 15 and seat 2
                    // with 2, 12 and 16; the other 17 cards are shuffled and dealt.
                    if(gameType == 14)
                    {
                        contractor = 0;
                        handSizes[0] = 10;
                        handSizes[2] = 10;
                        handSizes[1] = 2;
                        handSizes[3] = 2;
                        hands[0][0] = 10;
                        hands[0][1] = 14;
                        hands[0][2] = 11;
                        hands[0][3] = 15;
                        hands[2][0] = 2;
                        hands[2][1] = 12;
                        hands[2][2] = 16;
                        int[] rest = new int[17];
                        int count = 0;
                        // The jumps leave out exactly the seven preset cards (2, 10, 11, 12, 14,
                        // 15 and 16), so rest gets exactly its 17 entries.
                        for(int card = 1; card < 25; card++)
                        {
                            if(card == 2)
                                card = 3;
                            else if(card == 10)
                                card = 13;
                            else if(card == 14)
                                card = 17;
                            rest[count] = card;
                            count++;
                        }
                        shuffle(rest, rest.length);
                        // Seats 1 and 3 take two each from rest[0..3], seat 2 fills slots 3 to 9
                        // from rest[4..10] and seat 0 fills slots 4 to 9 from rest[11..16].
                        for(int k = 0; k < 4; k += 2)
                        {
                            hands[1][k >> 1] = rest[k];
                            hands[3][k >> 1] = rest[k + 1];
                        }
                        for(int k = 4; k < 11; k++)
                            hands[2][k - 1] = rest[k];
                        for(int k = 11; k < 17; k++)
                            hands[0][k - 7] = rest[k];
                    }
                    else if(gameType == 13)
                    {
                        // Type 13: seat 2 declares and starts with ten preset cards, and the other
                        // 14 are shuffled and dealt.
                        contractor = 2;
                        targetSeat = 2;
                        currentPlayer = 2;
                        handSizes[0] = 10;
                        handSizes[2] = 10;
                        handSizes[1] = 2;
                        handSizes[3] = 2;
                        // (k + 1) << 2 gives seat 2 the cards 4, 8, 12 and 16; the six cards after
                        // them are also preset.
                        for(int k = 0; k < 4; k++)
                            hands[2][k] = (k + 1) << 2;
                        hands[2][4] = 9;
                        hands[2][5] = 13;
                        hands[2][6] = 11;
                        hands[2][7] = 15;
                        hands[2][8] = 21;
                        hands[2][9] = 23;
                        int[] rest = new int[14];
                        int count = 0;
                        // The jumps leave out the ten cards already in seat 2 (4, 8, 9, 11, 12,
                        // 13, 15, 16, 21 and 23), leaving 14 for rest.
                        for(int card = 1; card < 25; card++)
                        {
                            if(card == 4)
                                card = 5;
                            else if(card == 8)
                                card = 10;
                            else if(card == 11)
                                card = 14;
                            else if(card == 15)
                                card = 17;
                            else if(card == 21)
                                card = 22;
                            else if(card == 23)
                                card = 24;
                            rest[count] = card;
                            count++;
                        }
                        shuffle(rest, rest.length);
                        // Seat 0 takes rest[0..9]; seats 1 and 3 take two each from rest[10..13].
                        for(int k = 0; k < 10; k++)
                        {
                            hands[0][k] = rest[k];
                            if(k < 2)
                            {
                                hands[1][k] = rest[k + 10];
                                hands[3][k] = rest[k + 12];
                            }
                        }
                    }
                    else if(gameType == 8)
                    {
                        // Types 8, 5 and 6 deal fully preset hands and fix the declarer, so
                        // nothing is shuffled.
                        contractor = 3;
                        targetSeat = 3;
                        currentPlayer = 3;
                        handSizes[0] = 8;
                        handSizes[2] = 0;
                        handSizes[1] = 8;
                        handSizes[3] = 8;
                        hands[0][0] = 5;
                        hands[0][1] = 21;
                        hands[0][2] = 6;
                        hands[0][3] = 18;
                        hands[0][4] = 19;
                        hands[0][5] = 23;
                        hands[0][6] = 16;
                        hands[0][7] = 10;
                        hands[1][0] = 2;
                        hands[1][1] = 3;
                        hands[1][2] = 4;
                        hands[1][3] = 8;
                        hands[1][4] = 7;
                        hands[1][5] = 17;
                        hands[1][6] = 14;
                        hands[1][7] = 12;
                        hands[3][0] = 1;
                        hands[3][1] = 9;
                        hands[3][2] = 13;
                        hands[3][3] = 11;
                        hands[3][4] = 15;
                        hands[3][5] = 22;
                        hands[3][6] = 24;
                        hands[3][7] = 20;
                    }
                    else if(gameType == 5)
                    {
                        contractor = 2;
                        targetSeat = 2;
                        currentPlayer = 2;
                        handSizes[0] = 10;
                        handSizes[2] = 10;
                        handSizes[1] = 2;
                        handSizes[3] = 2;
                        hands[3][0] = 1;
                        hands[3][1] = 2;
                        hands[1][0] = 10;
                        hands[1][1] = 13;
                        hands[2][0] = 4;
                        hands[2][1] = 12;
                        hands[2][2] = 16;
                        hands[2][3] = 24;
                        hands[2][4] = 3;
                        hands[2][5] = 11;
                        hands[2][6] = 15;
                        hands[2][7] = 23;
                        hands[2][8] = 21;
                        hands[2][9] = 22;
                        hands[0][0] = 8;
                        hands[0][1] = 20;
                        hands[0][2] = 7;
                        hands[0][3] = 19;
                        hands[0][4] = 5;
                        hands[0][5] = 17;
                        hands[0][6] = 6;
                        hands[0][7] = 18;
                        hands[0][8] = 14;
                        hands[0][9] = 9;
                    }
                    else if(gameType == 6)
                    {
                        contractor = 0;
                        targetSeat = 0;
                        currentPlayer = 0;
                        handSizes[0] = 10;
                        handSizes[2] = 0;
                        handSizes[1] = 7;
                        handSizes[3] = 7;
                        hands[0][0] = 4;
                        hands[0][1] = 8;
                        hands[0][2] = 20;
                        hands[0][3] = 24;
                        hands[0][4] = 1;
                        hands[0][5] = 9;
                        hands[0][6] = 17;
                        hands[0][7] = 3;
                        hands[0][8] = 11;
                        hands[0][9] = 19;
                        hands[1][0] = 12;
                        hands[1][1] = 16;
                        hands[1][2] = 5;
                        hands[1][3] = 13;
                        hands[1][4] = 21;
                        hands[1][5] = 18;
                        hands[1][6] = 7;
                        hands[3][0] = 2;
                        hands[3][1] = 6;
                        hands[3][2] = 10;
                        hands[3][3] = 14;
                        hands[3][4] = 22;
                        hands[3][5] = 15;
                        hands[3][6] = 23;
                    }
                }
                else
                {
                    // Types 9 and 10: seat 0 declares with 9 to 12 plus six preset cards, leadSeat
                    // is forced to 1 with an empty hand, and seats 2 and 3 split the other 14
                    // cards alternately.
                    contractor = 0;
                    targetSeat = 0;
                    currentPlayer = 0;
                    leadSeat = 1;
                    handSizes[0] = 10;
                    handSizes[leadSeat] = 0;
                    handSizes[2] = 7;
                    handSizes[3] = 7;
                    for(int k = 9; k < 13; k++)
                        hands[0][k - 9] = k;
                    hands[0][4] = 1;
                    hands[0][5] = 2;
                    hands[0][6] = 8;
                    hands[0][7] = 5;
                    hands[0][8] = 21;
                    hands[0][9] = 22;
                    int[] rest = new int[14];
                    int count = 0;
                    // Starting at 3 leaves out 1 and 2, and the jumps leave out 5, 8 to 12, 21 and
                    // 22, the cards already in seat 0.
                    for(int card = 3; card < 25; card++)
                    {
                        if(card == 5)
                            card = 6;
                        else if(card == 8)
                            card = 13;
                        else if(card == 21)
                            card = 23;
                        rest[count] = card;
                        count++;
                    }
                    shuffle(rest, rest.length);
                    for(int k = 0; k < 14; k += 2)
                    {
                        hands[2][k >> 1] = rest[k];
                        hands[3][k >> 1] = rest[k + 1];
                    }
                }

                // Per-deal reset: bidding starts at 100, nobody has bid or declared a pair yet,
                // there is no trump and the trick is empty.
                currentBid = 100;
                inactiveCount = 0;
                pendingSeat = -1;
                trick = new int[3];
                for(int k = 0; k < 3; k++)
                    trick[k] = 0;
                trickLength = 0;
                trumpSuit = -1;
                lastMeldSeat = -1;
                targetSeat = -1;
                bidTarget = 100;
                fillIndex = 0;
                // The two-player talon seat is random for ordinary deals; type 4 uses partnerSeat,
                // the seat that starts empty.
                if(gameType == 4)
                    forcedSeat = partnerSeat;
                else
                    forcedSeat = game.nextRandom(2) == 1 ? 3 : 1;
                // Every hand is sorted by suit so the display and the hand scans see grouped
                // suits.
                for(int k = 0; k < 4; k++)
                    sortSuit(k);
                maxBid = 0;
                offsetX = 0;
                offsetY = 0;
                roundOver = false;
                playerMarriages = 0;
                animX = 0;
                animY = 0;
                firstTrick = true;
                opponentMarriages = 0;

                // Counts how many cards at the start of the sorted hand 0 have suit 0. Unlock flag
                // 9 is set and stored when that count equals handSizes[0] - 1.
                if(leadSeat != 0)
                {
                    int k;
                    for(k = 0; (k < handSizes[0]) && ((hands[0][k] & 3) == 0); k++)
                    {
                    }
                    if((k == handSizes[0] - 1) && (game.unlockFlags[9] == 0))
                    {
                        game.unlockFlags[9] = 1;
                        log = log + game.lookupText(115);
                        game.setValue(49, game.unlockFlags[9]);
                    }
                }
                canAct = true;
                game.setLabels(189, 177, -1, false);

                // Next state by type: ordinary deals break out, so state becomes 11 and the deal
                // animation runs. Types 14, 13, 8 and 5 go straight to play (109), and 4, 9, 10
                // and 6 go to card passing (113); these early returns skip state = newState.
                if((gameType != 4) && (gameType != 9) && (gameType != 10) && (gameType != 6))
                {
                    if((gameType != 14) && (gameType != 13) && (gameType != 8) && (gameType != 5))
                    {
                        log = "";
                        break;
                    }
                    game.frameTicks = 0;
                    game.setLabels(-1, 177, -1, false);
                    state = 109;
                    return;
                }
                game.frameTicks = 0;
                game.setLabels(-1, 177, -1, false);
                state = 113;
                return;
            }
            // Reward picture. While pictureCount has not passed the stored value 19, picture
            // pictureCount - 1 is shown, and firstPicture marks the case where the two are equal;
            // past that, a random picture is chosen.
            case 48:
            {
                hadWin = false;
                tableImage = game.loadImage("FR1");
                frameImage = game.loadImage("FR");

                if (pictureCount <= game.getValue(19))
                {
                    System.out.println("laduej obrazek nr " + (pictureCount - 1) + " nazwa " + game.pictureNames[pictureCount - 1]);
                    pictureImage = game.loadImage(game.pictureNames[pictureCount - 1]);
                    if (pictureCount == game.getValue(19))
                    {
                        firstPicture = true;
                        game.frameTicks = 0;
                    }
                }
                else
                {
                    // The random index is clamped to the last valid entry, so pictureNames is only
                    // indexed below the stored count.
                    int random = game.nextRandom(game.getValue(19));
                    if (random == game.getValue(19))
                        random = game.getValue(19) - 1;
                    System.out.println("!!!!!!!! Wylosowane obrazek numer " + random + " wyswwitlony " + game.pictureNames[random]);
                    pictureImage = game.loadImage(game.pictureNames[random]);
                }

                System.out.println("     Record max level  :" + game.getValue(19));

                // pictureCount moves on, stops at 50 and is stored in slot 110, so the next reward
                // continues the sequence.
                pictureCount = pictureCount + 1;
                if (pictureCount > 50) pictureCount = 50;
                game.setValue(110, pictureCount);
                game.applySettings();

                game.setLabels(-1, -1, -1, false);
                break;
            }
            // Match start: allocates hands, deck and totals, then either starts a new match
            // (stored value 5 is 0) or restores a saved one from its slots, and finally loads the
            // card images and seat names.
            case 104:
            {
                int k = 0;
                hands = new int[4][14];
                handSizes = new int[4];
                deck = new int[24];
                totals = new int[4];

                // New match: the per-type starting totals are set. For example, type 2 puts the
                // human at -200; type 15 puts the human at -500 and the others at 300; type 11
                // puts the human at 600 and the others at 900.
                if(game.getValue(5) == 0)
                {
                    game.setLabels(3, 177, -1, false);
                    message = game.lookupText(186);
                    messageShown = true;
                    for(k = 0; k < 4; k++)
                    {
                        if((gameType == 1) || (gameType == 2) || (gameType == 3))
                        {
                            if(k == 0)
                            {
                                totals[k] = -100*gameType;
                                game.setValue(12+k, -100*gameType);
                            }
                            else
                            {
                                totals[k] = 0;
                                game.setValue(12+k, 0);
                            }
                        }
                        else
                        if(gameType == 7)
                        {
                            if(k == 0)
                            {
                                totals[k] = 400;
                                game.setValue(12+k, 400);
                            }
                            else
                            {
                                totals[k] = 0;
                                game.setValue(12+k, 0);
                            }
                        }
                        else
                        if(gameType == 15)
                        {
                            if(k == 0)
                            {
                                totals[k] = -500;
                                game.setValue(12+k, -500);
                            }
                            else
                            {
                                totals[k] = 300;
                                game.setValue(12+k, 300);
                            }
                        }
                        else
                        if(gameType == 11)
                        {
                            if(k == 0)
                                totals[k] = 600;
                            else
                                totals[k] = 900;
                        }
                        else
                            totals[k] = 0;

                        game.setValue(12+k, 0);
                    }

                    // Initial seats: leadSeat is the talon seat for the player count. With two
                    // players seats 1 and 3 hold talons while seats 0 and 2 play.
                    currentPlayer = 0;
                    if(playerCount == 3)
                        leadSeat = 2;
                    else if(playerCount == 4)
                        leadSeat = 1;
                    else if(playerCount == 2)
                    {
                        leadSeat = 1;
                        partnerSeat = 3;
                    }

                    dealCount = 0;
                    roundTotal = 0;
                    roundFlag = 0;
                    trickFlag = 0;

                    // The settings and counters go to slots, so a resumed match in the else branch
                    // reads the same values back. Slot 100 = -1 makes the next name load pick new
                    // opponents.
                    game.setValue(106, threshold);
                    game.setValue(105, maxScore);
                    game.setValue(104, playerCount);
                    game.setValue(103, talonShown);
                    game.setValue(107, computerLevel);
                    game.setValue(94, trickFlag);
                    game.setValue(93, roundFlag);
                    game.setValue(91, roundTotal);
                    game.setValue(90, dealCount);

                    game.setValue(16, currentPlayer);
                    game.setValue(17, leadSeat);
                    game.setValue(18, partnerSeat);

                    for(k = 0; k < 4; k++)
                        game.setValue(95+k, concessions[k]);

                    game.setValue(100, -1);
                    game.applySettings();
                }
                else
                {

                    // Resumed match: totals, seats, counters and the match settings come back from
                    // the same slots written for a new match.
                    for(k = 0; k < 4; k++)
                        totals[k] = game.getValue(12 + k);

                    currentPlayer = game.getValue(16);
                    leadSeat      = game.getValue(17);
                    partnerSeat   = game.getValue(18);
                    dealCount     = game.getValue(90);
                    roundTotal    = game.getValue(91);
                    roundFlag     = game.getValue(93);
                    trickFlag     = game.getValue(94);
                    nameIndex     = game.getValue(100);
                    computerLevel     = game.getValue(107);
                    talonShown    = game.getValue(103);
                    playerCount   = game.getValue(104);
                    maxScore      = game.getValue(105);
                    threshold     = game.getValue(106);

                    for(k = 0; k < 4; k++)
                        concessions[k] = game.getValue(95+k);

                }

                // The deck holds each card number once, 1 to 24, before setState(11) shuffles it.
                for(k = 0; k < 24; k++)
                    deck[k] = k+1;

                buttonBounds = new int[4][2];

                // choose front
                buttonImage =
                        game.loadImage("C"+cardDesign);
                cardImage = game.loadImage("CW");

                // choose back
                game.loadImage("B"+tableDesign);
                suitImage = game.loadImage("NR");
                valueImage = game.loadImage("FG");

                frameImage = game.loadImage("FR");
                game.frameTicks = 0;
                trickSlotX = new int[3];

                // Minus binds tighter than >>, so the first slot is (width - 2 card widths) / 2
                // and the others follow in half-card steps. Example: width 176 with 30 px cards
                // gives 58, 73 and 88.
                trickSlotX[0] = (width-(cardImage.getWidth()<<1)>>1);
                trickSlotX[1] = (width-(cardImage.getWidth()<<1)>>1)+(cardImage.getWidth()>>1);
                trickSlotX[2] = (width-(cardImage.getWidth()<<1)>>1)+(cardImage.getWidth()>>0);

                if (game.soundMode == 1)
                    game.playTrack(3);

                loadNames();
                break;
            }
            // Scores the finished deal: decides whether declarer targetSeat made currentBid, adds
            // rounded card points for the other seats, checks for a match winner, updates
            // statistics and unlock flags, and builds the result message s1 and the popup.
            case 111:
            {
                game.setLabels(-1, -1, 8, false);

                // dealCount counts finished rounds and is compared with the stored best in state
                // 111.
                dealCount++;

                String s1 = game.lookupText(169);

                // Fixed types replace the contract and declarer with their preset values before
                // the check.
                if(gameType == 4)
                {
                    targetSeat = 0;
                    currentBid = 360;
                }
                if((gameType == 9) || (gameType == 10))
                {
                    currentBid = 120;
                    targetSeat = 0;
                }
                if(gameType == 14)
                {
                    currentBid = 100;
                    targetSeat = 0;
                }
                if(gameType == 13)
                {
                    currentBid = 220;
                    targetSeat = 2;
                }
                if(gameType == 8)
                {
                    currentBid = 120;
                    targetSeat = 3;
                }
                if(gameType == 5)
                {
                    currentBid = 220;
                    targetSeat = 2;
                }
                if(gameType == 6)
                {
                    currentBid = 120;
                    targetSeat = 0;
                }

                // With two players the first two entries of hands[1] and hands[3] are valued with
                // pointsForCount and added to the declarer's score.
                if(playerCount == 2)
                {
                    int i17 = 0;
                    for(int k = 0; k < 2; k++)
                        i17 = i17 + pointsForCount(hands[1][k]) + pointsForCount(hands[3][k]);
                    roundScores[targetSeat] += i17;
                }

                // Missed contract: the bid is taken off the declarer's total, the next deal's
                // starting seat is chosen, and trickFlag records a miss by the human.
                if(roundScores[targetSeat] < currentBid)
                {
                    // Next deal: with four players leadSeat moves on. With three players
                    // currentPlayer becomes dealerSeat + 2 (+ 3 from seat 1), stepping past 2 and
                    // wrapping with & 3, so dealer 0 gives 3 and dealer 1 gives 0. With two
                    // players the dealer starts.
                    if(playerCount == 4)
                    {
                        leadSeat++;
                        if(leadSeat > 4)
                            leadSeat = 0;
                    }
                    else if(playerCount == 3)
                    {
                        if(dealerSeat == 1)
                            currentPlayer = dealerSeat + 3;
                        else
                            currentPlayer = dealerSeat + 2;
                        if(currentPlayer == 2)
                            currentPlayer++;
                        currentPlayer = currentPlayer&3;
                    }
                    else
                    if(dealerSeat == 0)
                        currentPlayer = 0;
                    else if(dealerSeat == 2)
                        currentPlayer = 2;

                    if(targetSeat == 0)
                        s1 = s1 + "\\N" + game.nameText + " " + game.lookupText(171);
                    else
                        s1 = s1 + "\\N" + opponentNames[targetSeat-1]+" "+game.lookupText(171);

                    if (game.soundMode == 1)
                        game.playTrack(2);

                    // The bid is charged in full, with no maxScore check.
                    totals[targetSeat] -= currentBid;
                    if((gameType == 13) && (game.scoreTable[gameType - 1] == 0))
                    {
                        game.scoreTable[gameType - 1] = 1;
                        game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                    }

                    if((gameType == 8) && (opponentMarriages < 2) && (game.scoreTable[gameType - 1] == 0))
                    {
                        game.scoreTable[gameType - 1] = 1;
                        game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                    }

                    if((trickFlag == 0) && (targetSeat == 0))
                    {
                        trickFlag = 1;
                        game.setValue(94, trickFlag);
                    }
                }
                else
                {
                    // Made contract: the bid is added to the declarer's total; for the human the
                    // contract statistics, challenge entries and unlock flags are updated.
                    totals[targetSeat] += currentBid;

                    if(targetSeat == 0)
                    {
                        hadWin = true;
                        // Flag 15 needs a score of exactly the bid.
                        if((roundScores[0] == currentBid) && (game.unlockFlags[15] == 0))
                        {
                            game.unlockFlags[15] = 1;
                            log = log + "\\N" + game.lookupText(127);
                            game.setValue(55, game.unlockFlags[15]);
                        }

                        game.contractsMade++;
                        game.setValue(61, game.contractsMade);

                        if((game.contractsMade > 0) && (gameType == 0) && (game.unlockFlags[0] == 0))
                        {
                            game.unlockFlags[0] = 1;
                            log = log + "\\N" + game.lookupText(88);
                            game.setValue(40, game.unlockFlags[0]);
                        }

                        if((currentBid >= 250) && (game.unlockFlags[7] == 0))
                        {
                            game.unlockFlags[7] = 1;
                            log = log + "\\N" + game.lookupText(111);
                            game.setValue(47, game.unlockFlags[7]);
                        }

                        if((currentBid >= 300) && (game.unlockFlags[8] == 0))
                        {
                            game.unlockFlags[8] = 1;
                            log = log + "\\N" + game.lookupText(113);
                            game.setValue(48, game.unlockFlags[8]);
                        }

                        if(((gameType == 4) || (gameType == 9)) && (game.scoreTable[gameType - 1] == 0))
                        {
                            game.scoreTable[gameType - 1] = 1;
                            game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                        }

                        if((gameType == 6) && (game.scoreTable[gameType - 1] == 0))
                        {
                            game.scoreTable[gameType - 1] = 1;
                            game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                        }

                        if((gameType == 10) && (opponentMarriages == 0) && (game.scoreTable[gameType - 1] == 0))
                        {
                            game.scoreTable[gameType - 1] = 1;
                            game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                        }

                        if((gameType == 14) && (playerMarriages == 2) && (game.scoreTable[gameType - 1] == 0))
                        {
                            game.scoreTable[gameType - 1] = 1;
                            game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                        }

                        game.totalPoints += currentBid;
                        game.setValue(92, game.totalPoints);
                        game.applySettings();

                        s1 = s1 + "\\N" + game.nameText + " " + game.lookupText(170);

                        if (game.soundMode == 1)
                            game.playTrack(1);
                    }
                    else
                    {
                        s1 = s1 + "\\N" + opponentNames[targetSeat-1]+" "+game.lookupText(170);
                        if (game.soundMode == 1)
                            game.playTrack(1);
                    }

                    if(playerCount == 4)
                    {
                        leadSeat++;
                        if(leadSeat > 4)
                           leadSeat = 0;
                    }
                    else if(playerCount == 3)
                    {
                        if(dealerSeat == 1)
                            currentPlayer = dealerSeat + 3;
                        else
                            currentPlayer = dealerSeat + 2;
                        if(currentPlayer == 2)
                            currentPlayer++;
                        currentPlayer = currentPlayer&3;
                    }
                    else
                    if(dealerSeat == 0)
                        currentPlayer = 0;
                    else if(dealerSeat == 2)
                        currentPlayer = 2;
                }

                // The other seats add their card points rounded to tens, but only while below
                // maxScore. targetSeat is stepped over with k++, and a declarer at seat 3 ends the
                // loop.
                for(int k = 0; k < 4; k++)
                {
                    if(k == targetSeat)
                    {
                        k++;
                    }

                    if(k >= 4) break;

                    if(totals[k] < maxScore)
                    {
                        int i9 = roundScores[k];

                        int i22;
                        // A remainder above 5 rounds up, so 46 gives 50 and 45 gives 40.
                        if((i9%10) > 5)
                            i22 = ((i9/10)*10)+10;
                        else
                            i22 = ((i9/10)*10);

                        totals[k] += i22;
                        if(k == 0)
                        {
                            game.totalPoints += i22;
                            game.setValue(92, game.totalPoints);

                            if((i22 >= 100) && (game.unlockFlags[10] == 0))
                            {
                                game.unlockFlags[10] = 1;
                                log = log + "\\N" + game.lookupText(117);
                                game.setValue(50, game.unlockFlags[10]);
                            }
                            if((i22 >= 120) && (playerMarriages == 0) && (game.unlockFlags[16] == 0))
                            {
                                game.unlockFlags[16] = 1;
                                log = log + "\\N" + game.lookupText(129);
                                game.setValue(56, game.unlockFlags[16]);
                            }
                            if((gameType == 5) && (i22 > 0) && (game.scoreTable[gameType - 1] == 0))
                            {
                                game.scoreTable[gameType - 1] = 1;
                                game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                            }
                        }
                    }
                }

                // bestDefence keeps the human's best score in a deal where a computer declared.
                if((targetSeat != 0) && (roundScores[0] > game.bestDefence))
                {
                    game.bestDefence = roundScores[0];
                    game.setValue(73, game.bestDefence);
                }

                // Match end: a seat reaching 1000 ends the match, or 500 for the opponents in type
                // 7. Type 4 ends as soon as its challenge entry is set, possibly just above in
                // this same call.
                for(int k = 0; k < 4; k++)
                {

                    if((gameType == 4) && (game.scoreTable[gameType - 1] == 1))
                    {
                        roundOver = true;
                        break;
                    }

                    int i8 = 1000;
                    if((gameType == 7) && (k != 0))
                    {
                        i8 = 500;
                    }

                    int i9 = totals[k];

                    // Type 12 pools the opponents: every seat from 1 to 3 is tested with the sum
                    // of totals[1..3].
                    if((gameType == 12) && (k != 0))
                    {
                        i9 = 0;
                        for(int l = 1; l < 4; l++)
                        {
                            i9 += totals[l];
                        }
                    }

                    if(i9 >= i8)
                    {
                        roundOver = true;
                        if(k == 0)
                        {
                            hadWin = true;
                            game.matchesWon++;
                            game.setValue(62, game.matchesWon);

                            if((gameType == 0) && (game.unlockFlags[1] == 0))
                            {
                                game.unlockFlags[1] = 1;
                                log = log + "\\N" + game.lookupText(90);
                                game.setValue(41, game.unlockFlags[1]);
                            }

                            if((roundFlag == 0) && (game.unlockFlags[11] == 0))
                            {
                                game.unlockFlags[11] = 1;
                                log = log + "\\N" + game.lookupText(119);
                                game.setValue(51, game.unlockFlags[11]);
                            }

                            if((trickFlag == 0) && (game.unlockFlags[12] == 0))
                            {
                                game.unlockFlags[12] = 1;
                                log = log + "\\N" + game.lookupText(121);
                                game.setValue(52, game.unlockFlags[12]);
                            }

                            if(((gameType == 1) || (gameType == 2) || (gameType == 3) || (gameType == 7) || (gameType == 15) || (gameType == 12) || (gameType == 11)) && (game.scoreTable[gameType - 1] == 0))
                            {
                                game.scoreTable[gameType - 1] = 1;
                                game.setValue(20 + gameType - 1, game.scoreTable[gameType - 1]);
                            }
                        }
                    }
                }

                // Point milestones are checked from the top, so one call can set several flags.
                if(game.totalPoints >= 100000)
                {
                    if(game.unlockFlags[5] == 0)
                    {
                        game.unlockFlags[5] = 1;
                        log = log + "\\N" + game.lookupText(98);
                        game.setValue(45, game.unlockFlags[5]);
                    }
                }
                if(game.totalPoints >= 50000)
                {
                    if(game.unlockFlags[4] == 0)
                    {
                        game.unlockFlags[4] = 1;
                        log = log + "\\N" + game.lookupText(96);
                        game.setValue(44, game.unlockFlags[4]);
                    }
                }
                if(game.totalPoints >= 10000)
                {
                    if(game.unlockFlags[3] == 0)
                    {
                        game.unlockFlags[3] = 1;
                        log = log + "\\N" + game.lookupText(94);
                        game.setValue(43, game.unlockFlags[3]);
                    }
                }

                // Flag 17 is set once every flag from 0 to 16 except 13 is set. The scan stops at
                // the first unset flag and only reaches 17, where flag 17 is still 0, when all of
                // those are set.
                if(game.unlockFlags[17] == 0)
                {
                    int k;
                    for(k = 0; k < 18; k++)
                    {
                        if(k == 13) k++;
                        if(game.unlockFlags[k] == 0)
                            break;
                    }

                    if((k == 17) && (game.unlockFlags[17] == 0))
                    {
                        game.unlockFlags[17] = 1;
                        log = log + "\\N" + game.lookupText(193);
                        game.setValue(57, game.unlockFlags[17]);
                    }
                }

                // firstTrick is still true only if no computer seat won a trick in this deal.
                if((firstTrick) && (gameType == 0) && (game.unlockFlags[2] == 0))
                {
                    game.unlockFlags[2] = 1;
                    log = log + "\\N" + game.lookupText(92);
                    game.setValue(42, game.unlockFlags[2]);
                }

                game.applySettings();
                this.message = s1;
                this.messageShown = true;
                game.setLabels(-1, 177, -1, false);
                game.frameTicks = 0;

                // The popup is created once and refreshed on later results; paint shows it only
                // when the match is over.
                if(popup == null)
                {
                    popup = new ResultPopup(game);
                    popup.update();
                }
                else
                {
                    popup.update();
                }
                break;
            }
            default:
                break;
        }
        state = newState;
    }

    /**
     * Advances the state machine by one frame. Most states use game.frameTicks both as a timer and
     * as a first-entry marker: below 10 they run their set-up and then set it to 11. Branches that
     * neither return nor change state fall through to setState(11) at the end and start a new
     * deal: after confirming in 104, after the redeal notice in 114, after the pause in 120 and
     * after a result in 111 that does not end the match.
     */
    public final void update()
    {
        // A stored match in progress (value 5 non-zero) goes straight to a deal.
        if(state == 104)
        {
            if (game.getValue(5) != 0)
                setState(11);

            // New match: the start message stays until confirm, then the code after the if-chain
            // deals.
            if(!game.confirmPressed)
                return;
            game.confirmPressed = false;
            game.setLabels(-1, 177, -1, false);
        }
        else if(state == 11)
        {
            // Types 4 and 9 skip the deal animation and go to card passing; type 14 goes straight
            // to play.
            if((gameType == 4) || (gameType == 9))
            {
                game.frameTicks = 0;
                game.setLabels(-1, 177, -1, false);
                state = 113;
                return;
            }
            else if(gameType == 14)
            {
                game.frameTicks = 0;
                game.setLabels(-1, 177, -1, false);
                state = 109;
                return;
            }

            // Any confirm key skips the rest of the deal animation and moves on to the hand check.
            if((game.confirmPressed) || (game.fireHeld) || (game.okPressed))
            {
                game.frameTicks = 0;
                state = 114;
                game.setLabels(-1, 177, -1, false);

                game.okPressed = game.fireHeld = game.confirmPressed = false;

            }

            // Phase 1, ticks below 250: the two halves of the table image swing apart and together
            // by 2 px per frame, between a quarter and 3/16 of its width.
            if(game.frameTicks < 250)
            {
                if(swingOffset >= (tableImage.getWidth() >> 2))
                    swingDir = -1;
                else if(swingOffset <= ((tableImage.getWidth() >> 3) + (tableImage.getWidth() >> 4)))
                {
                    swingDir = 1;
                    swingMax = tableImage.getWidth()>>2;
                }

                swingMax -= 3;
                swingOffset += (swingDir << 1);
            }
            else if(277 > game.frameTicks)
            {
                // Phase 2, ticks 250 to 276: one packet flies from the deck per cycle. After tick
                // 271 the packet is counted and ticks go back to 250, so each of up to 23 packets
                // replays ticks 250 to 271. flyStep grows on even ticks after 253.
                if((game.frameTicks&1) == 0)
                {
                    if(253 < game.frameTicks)
                        flyStep++;
                }
                if(animStep < 23)
                {

                    if(game.frameTicks > 262)
                        sweepOffset = advanceCount + 1;
                    if(271 < game.frameTicks)
                    {
                        animStep++;

                        // Packets step over seats whose talon is full: once partnerWins passes 2
                        // (1 with two players), the packet index aimed at leadSeat is skipped, and
                        // with two players the same applies to partnerSeat once opponentWins
                        // passes 2.
                        if(playerCount > 2)
                        {
                            if((partnerWins > 2) && (leadSeat == ((advanceCount + 1 + 1) & 3)))
                                advanceCount++;
                        }
                        else
                        {
                            if((partnerWins > 1) && (leadSeat == ((advanceCount + 1 + 1) & 3)))
                                advanceCount++;

                            if((opponentWins > 2) && (partnerSeat == ((advanceCount + 1 + 1) &3)))
                                advanceCount++;
                        }
                        advanceCount++;

                        game.frameTicks = 250;
                        // When flyStep has passed 4 it starts again, and a delivery to leadSeat
                        // or, with two players, partnerSeat is counted.
                        if(flyStep > 4)
                        {
                            flyStep = 0;
                            if(leadSeat == ((advanceCount + 1 + 1) & 3))
                                partnerWins++;
                            if((playerCount == 2) && (partnerSeat == ((advanceCount + 1 + 1) & 3)))
                                opponentWins++;
                        }
                    }
                }
            }
            else if(340 > game.frameTicks)
            {
                // Phase 3, ticks up to 339: the side anchors slide 2 px per frame toward the
                // screen edges. State 124 and state 114 put them back.
                buttonBounds[0][0] -= 2;
                buttonBounds[1][1] -= 2;
                buttonBounds[2][0] += 2;
                buttonBounds[3][1] += 2;
            }
            else
            {
                // The animation is over; the hand check in 114 follows.
                game.frameTicks = 0;
                game.setLabels(-1, -1, -1, false);
                state = 114;
            }
            return;
        }
        else if(state == 48)
        {
            // Reward picture: a press stores the picture count, then leaves the match when it is
            // over or deals again.
            if((game.fireHeld) || (game.okPressed))
            {
                game.okPressed = game.fireHeld = false;
                game.setValue(110, pictureCount);
                game.applySettings();
                pictureImage = null;
                if(roundOver)
                    game.setStage(8);
                else
                    setState(11);
            }
            return;
        }
        else if(state == 114)
        {
            // Weak-hand check on first entry: every seat among the first playerCount + 1 seats
            // (all four with four players), except leadSeat, must hold card points above
            // threshold, or the deal is redone. Example with threshold 17: the hand 9, 13, 17, 18,
            // 21, 22, 23 sums 4 + 3 + 2 + 2 = 11, so the cards are dealt again.
            int i1 = 1;
            if(game.frameTicks < 10)
            {
                buttonBounds[3][1] = height < 130 ? height - 10 - (buttonImage.getHeight() >> 2) : height - 10 - (buttonImage.getHeight() >> 2) - (buttonImage.getHeight() >> 5);
                for(int k = 0; k < (playerCount < 4 ? playerCount+1 : playerCount); k++)
                {
                    if(k == leadSeat) continue;

                    int i3 = 0;
                    for(int i4 = 0; i4 < handSizes[k]; i4++)
                        i3 += pointsForCount(hands[k][i4]);

                    if(i3 > threshold) continue;
                    i1 = 0;
                    break;
                }

                if(i1 != 0)
                {
                    game.frameTicks = 0;
                    state = 107;
                    return;
                }

                // a hand is too weak: show the notice, then deal again
                game.frameTicks = 11;
                message = game.lookupText(50);
                this.messageShown = true;

            }
            // The redeal notice shows for about 125 ticks; then the fall-through to setState(11)
            // deals again.
            if(game.frameTicks <= 125) return;
            messageShown = false;
            game.frameTicks = 0;
        }
        else if(state == 112)
        {
            // With four players the human may be the talon seat, which does not bid, so the
            // auction continues with seat 1.
            if(leadSeat == 0)
            {
                currentPlayer = 1;
                state = 107;
                game.frameTicks = 0;
                return;
            }
            else if(game.frameTicks < 10)
            {
                // First entry: the proposal starts at the current bid and maxBid comes from the
                // human's pairs.
                game.frameTicks = 11;
                bidTarget = currentBid;
                maxBid = sumMeldBonus(handSizes[0], hands[0]);

                game.setLabels(3, 177, -1, false);
                return;
            }
            else if(game.frameTicks >= 11)
            {
                // Lowering always proposes currentBid - 10, which the check below turns into a
                // pass. Raising proposes currentBid + 10, and only when every other bidder has
                // dropped out (inactiveCount 3, or 1 with two players) does it keep adding to the
                // previous proposal. Example: with currentBid 120 and others still bidding, two
                // raises both propose 130.
                if((game.leftPressed) || (game.downPressed))
                {
                    bidTarget = currentBid - 10;
                    game.downPressed = game.leftPressed = false;
                }
                else
                if((game.rightPressed) || (game.upPressed))
                {
                    if(playerCount > 2)
                    {
                        if(inactiveCount == 3)
                            bidTarget = bidTarget+10;
                        else
                            bidTarget = currentBid+10;
                    }
                    else
                    {
                        if(inactiveCount == 1)
                            bidTarget = bidTarget+10;
                        else
                            bidTarget = currentBid+10;
                    }
                    game.upPressed = game.rightPressed = false;
                }
                // If maxBid is below currentBid + 10, the cap makes every proposal a pass.
                if(bidTarget > maxBid)
                    bidTarget = maxBid;

                if(bidTarget > currentBid)
                {
                    this.message = game.lookupText(168)+"\\N"+"< "+bidTarget+" >";
                    this.messageShown = true;
                    seatActive[0] = true;
                }
                else
                {
                    this.message = game.lookupText(168)+"\\N"+"< "+game.lookupText(166)+" >";
                    this.messageShown = true;
                    seatActive[0] = false;
                }

                // Confirm hands bidTarget to state 107, which applies it as the human's turn.
                if(!game.okPressed) if(!game.fireHeld) if(!game.confirmPressed) return;

                game.frameTicks = 0;
                game.confirmPressed = game.fireHeld = game.okPressed = false;
                state = 107;
                game.setLabels(-1, 177, -1, false);
                return;
            }
            return;
        }
        else if(state == 107)
        {
            int k = 0;

            // The human's turn first goes to 112 to choose. 112 returns here with messageShown
            // set, so this test lets that choice through.
            if((currentPlayer == 0) && (messageShown == false))
            {
                state = 112;
                game.frameTicks = 0;
                return;
            }

            if(game.frameTicks < 10)
            {
                // Computer seats estimate with scoreMeld; the human's bidTarget was set in 112.
                // Both are rounded down to tens, and a seat only ever raises by 10. Example: an
                // estimate of 115 becomes 110, which beats 100, so the bid becomes 110 and
                // pendingSeat becomes this seat.
                if(currentPlayer != 0)
                    bidTarget = scoreMeld(handSizes[currentPlayer], hands[currentPlayer], computerLevel);

                if((bidTarget%10) != 0) bidTarget = (bidTarget/10)*10;

                if(bidTarget > currentBid)
                {
                    currentBid += 10;
                    if(currentPlayer == 0)
                        this.message = game.nameText+"\\N"+game.lookupText(168)+" "+currentBid;
                    else
                        this.message = opponentNames[currentPlayer-1]+"\\N"+game.lookupText(168)+" "+currentBid;

                    pendingSeat = currentPlayer;

                    this.messageShown = true;
                    game.frameTicks = 11;
                    bidTarget = 100;
                    passCount++;
                }
                else
                {
                    if(currentPlayer == 0)
                        this.message = game.nameText+"\\N"+game.lookupText(166);
                    else
                        this.message = opponentNames[currentPlayer-1]+"\\N"+game.lookupText(166);
                    this.messageShown = true;
                    game.frameTicks = 11;
                    bidTarget = 100;
                    // A pass drops the seat from the auction for good.
                    seatActive[currentPlayer] = false;
                    passCount++;
                }

                // When a single bidder is left it is also marked inactive, which lets
                // inactiveCount reach its end value. With three or four players this waits until
                // more than playerCount - 2 turns were taken.
                if(playerCount == 2)
                {
                    int t = 0;
                    int active = 0;
                    for(k = 0; k < 4; k++)
                        if(seatActive[k])
                            if((k != leadSeat) && (k != partnerSeat))
                            {
                                t = k;
                                active++;
                            }

                    if(active == 1)
                        seatActive[t] = false;
                }
                else
                    if(passCount > playerCount-2)
                    {
                        int t = 0;
                        int active = 0;
                        for(k = 0; k < 4; k++)
                            if(seatActive[k])
                                if(k != leadSeat)
                                {
                                    t = k;
                                    active++;
                                }

                        if(active == 1)
                            seatActive[t] = false;
                    }
                // inactiveCount counts every seat, talon seats included; they stay active, which
                // is why the auction ends at 3 (or 2 with two players).
                inactiveCount = 0;
                for(k = 0; k < 4; k++)
                    if(seatActive[k] == false) inactiveCount++;
                return;
            }
            else if((game.frameTicks > 62) && (inactiveCount < 4 - (playerCount == 2 ? 2 : 1)))
            {
                this.messageShown = false;
                game.frameTicks = 0;
                // Auction still open: the turn passes to the next active seat clockwise, stepping
                // over talon seats.
                for(k = 1; k < 5; k++)
                {
                    if(playerCount == 2)
                    {
                        if((((currentPlayer+k)&3) == leadSeat) || (((currentPlayer+k)&3) == partnerSeat))
                        {
                            k++;
                        }
                    }
                    else
                    if(((currentPlayer+k)&3) == leadSeat)
                    {
                        k++;
                    }

                    if(seatActive[((currentPlayer+k)&3)])
                    {
                        currentPlayer = ((currentPlayer+k)&3);
                        break;
                    }
                }
                return;
            }
            else if(game.frameTicks > 62)
            {
                // Auction over after the last message has shown for 62 ticks.
                this.messageShown = false;
                game.frameTicks = 0;
                // With two players the talon choice in 117 comes first when the last turn was seat
                // 2's or seat 0 holds the highest bid; otherwise 108 hands over the talon.
                if((playerCount == 2) && ((currentPlayer == 2) || (pendingSeat == 0)))
                {
                    state = 117;
                    return;
                }
                state = 108;
                if((currentPlayer == 0) && (currentBid == 100))
                {
                    game.setValue(71, game.contractsAt100++);
                    game.applySettings();
                }
            }
            return;
        }
        else if(state == 117)
        {
            // Two-player talon choice: the cursor starts on seat 1; up or right selects seat 3,
            // down or left seat 1, and confirm stores the seat in forcedSeat.
            if(game.frameTicks < 10)
            {
                selectedCard = 1;
                game.frameTicks = 11;
                return;
            }

            if((game.upPressed) || (game.rightPressed))
            {
                selectedCard = 3;
                game.upPressed = game.rightPressed = false;
            }
            else if((game.downPressed) || (game.leftPressed))
            {
                selectedCard = 1;
                game.downPressed = game.leftPressed = false;
            }

            if((game.fireHeld) || (game.okPressed) || (game.confirmPressed))
            {
                forcedSeat = selectedCard;
                game.confirmPressed = game.fireHeld = game.okPressed = false;
                game.frameTicks = 0;
                state = 108;
            }
            return;
        }
        else if(state == 113)
        {
            // Human passes cards after taking the talon: one card to each other playing seat, or
            // two to forcedSeat with two players. fillIndex starts at 1 and skips leadSeat, so
            // with leadSeat 2 the cards go to seats 1 and 3 and fillIndex ends at 4.
            if(game.frameTicks < 10)
            {
                selectedCard = 0;
                game.frameTicks = 11;
                fillIndex = 1;
                scrollOffset = 0;

                sortSuit(0);
            }
            else
            {
                if(game.leftPressed)
                {
                    game.leftPressed = false;
                    selectedCard--;
                }
                else if(game.rightPressed)
                {
                    game.rightPressed = false;
                    selectedCard++;
                }

                if(selectedCard < 0)
                    selectedCard = 0;
                if(selectedCard > handSizes[0]-1)
                    selectedCard = handSizes[0]-1;
            }

            if((game.okPressed) || (game.confirmPressed) || (game.fireHeld))
            {
                if(fillIndex < 4)
                {
                    game.fireHeld = game.confirmPressed = game.okPressed = false;
                    if(playerCount > 2)
                    {
                        // With three or four players leadSeat is skipped both before and after a
                        // card is given, so a talon seat never receives one.
                        if(fillIndex == leadSeat)
                            fillIndex++;

                        if(fillIndex != leadSeat)
                        {
                            // The modulus keeps fillIndex inside the seat range before it indexes
                            // hands.
                            fillIndex = fillIndex%(playerCount < 4 ? playerCount+1 : playerCount);
                            hands[fillIndex][handSizes[fillIndex]] = hands[0][selectedCard];
                            for(int k = selectedCard; k < handSizes[0]-1; k++)
                                hands[0][k] = hands[0][k+1];
                            handSizes[0]--;
                            handSizes[fillIndex]++;
                            fillIndex++;
                        }

                        if(fillIndex == leadSeat)
                            fillIndex++;
                    }
                    else
                    {
                        // With two players both passed cards go to forcedSeat; adding 2 from 1
                        // gives 3 and then 5, so exactly two cards are passed.
                        hands[forcedSeat][handSizes[forcedSeat]] = hands[0][selectedCard];
                        for(int k = selectedCard; k < handSizes[0]-1; k++)
                            hands[0][k] = hands[0][k+1];
                        handSizes[0]--;
                        handSizes[forcedSeat]++;
                        fillIndex+=2;
                    }
                }
            }

            // Passing is done: types 4, 9, 10 and 6 start play at once, while the others first
            // offer the human a concession in 116.
            if(fillIndex > 3)
            {
                game.frameTicks = 0;
                if((gameType == 4) || (gameType == 9) || (gameType == 10) || (gameType == 6))
                {
                    state = 109;
                    return;
                }

                state = 116;
            }
            return;
        }
        else if(state == 108)
        {
            // The talon is shown for 125 ticks; then talon bonuses are scored and the talon is
            // handed to the declarer.
            if(game.frameTicks > 125)
            {
                int k2;
                int i12 = 0;
                int i3 = 0;
                int i15 = 0;
                int i6;
                // Four players: the sitting-out seat at leadSeat gains 50 per talon card numbered
                // 1 to 4 and the value of any pair in the talon, both only while under maxScore.
                // i12 keeps the last value, so two consecutive cards giving the same value add it
                // only once.
                if(playerCount == 4)
                    for(k2 = 0; k2 < handSizes[leadSeat & 3]; k2++)
                    {
                        if((hands[leadSeat & 3][k2] > 0) && (hands[leadSeat & 3][k2] < 5))
                        {
                            if(totals[leadSeat & 3] < maxScore)
                                totals[leadSeat & 3] += 50;
                            i3++;
                        }

                        if((i6 = royalBonus(handSizes[leadSeat & 3], hands[leadSeat & 3], hands[leadSeat & 3][k2])) != i12)
                        {
                            i12 = i6;
                            if(totals[leadSeat & 3] < maxScore)
                                totals[leadSeat & 3] += i12;
                        }

                        if(i12 == 100)
                            i15 = 1;
                    }

                // Flag 13 is set when the human is the talon seat and the talon held a 100 pair or
                // more than one card numbered 1 to 4.
                if(((leadSeat & 3) == 0) && ((i15 != 0) || (i3 > 1)))
                {
                    if(game.unlockFlags[13] == 0)
                    {
                        game.unlockFlags[13] = 1;
                        log = log + "\\N" + game.lookupText(123);
                        game.setValue(53, game.unlockFlags[13]);
                        game.applySettings();
                    }
                }

                // No bids: the default seat declares at the unchanged 100. That seat is the one
                // after leadSeat with four players, and dealerSeat otherwise.
                if(pendingSeat == -1)
                {
                    if(playerCount == 4) currentPlayer = (leadSeat + 1) & 3;
                    else
                        currentPlayer = dealerSeat;

                    targetSeat = currentPlayer;

                    // The human takes the talon and passes cards in 113. A computer's moveCard
                    // call has already given its two cards away, and 115 then decides about
                    // conceding.
                    if(currentPlayer == 0)
                    {
                        if(playerCount > 2)
                            moveCard(0, leadSeat);
                        else
                            moveCard(0, forcedSeat);
                        state = 113;
                        game.frameTicks = 0;
                        return;
                    }

                    if(playerCount > 2)
                        moveCard((currentPlayer & 3), leadSeat & 3);
                    else
                        moveCard((currentPlayer & 3), forcedSeat & 3);

                    state = 115;
                    game.frameTicks = 0;
                    return;
                }

                // The highest bidder declares and takes the talon in the same way.
                currentPlayer = pendingSeat;
                targetSeat = pendingSeat;

                if(currentPlayer == 0)
                {
                    if(playerCount > 2)
                        moveCard(pendingSeat, leadSeat & 3);
                    else
                        moveCard(pendingSeat, forcedSeat & 3);
                    state = 113;
                    game.frameTicks = 0;
                    return;
                }

                if(playerCount > 2)
                    moveCard(pendingSeat, leadSeat & 3);
                else
                    moveCard(pendingSeat, forcedSeat & 3);
                state = 115;
                game.frameTicks = 0;
                return;
            }
            return;
        }
        else if(state == 116)
        {
            // With no concessions left, the player cannot concede and play starts.
            if(concessions[0] < 1)
            {
                game.frameTicks = 0;
                state = 109;
                return;
            }

            // Offer on entry: confirm concedes the deal, and back moves on to raising the contract
            // in 119.
            if(game.frameTicks < 10)
            {
                this.message = game.lookupText(174);
                this.messageShown = true;
                game.frameTicks = 11;
                game.setLabels(1, 2, -1, false);
                return;
            }

            // Conceding costs one concession and gives each other playing seat 60, only while
            // below maxScore. Then the next deal's seat is chosen, the totals and the concession
            // count are stored, and 120 pauses before the next deal.
            if(game.confirmPressed)
            {
                concessions[0]--;
                game.frameTicks = 0;
                messageShown = false;

                if(playerCount == 2)
                {
                    for(int k = 1; k < 4; k++)
                    {
                        if((k == leadSeat) || (k == partnerSeat)) k++;
                        if(k > 3) break;
                        if(totals[k] < maxScore)
                            totals[k] += 60;
                    }
                }
                else
                {
                    for(int k = 1; k < 4; k++)
                    {
                        if(k == leadSeat) k++;
                        if(k > 3) break;
                        if(totals[k] < maxScore)
                            totals[k] += 60;
                    }
                }

                game.setLabels(-1, 177, -1, false);
                game.confirmPressed = game.okPressed = game.fireHeld = false;

                // Same seat rotation as after scoring, except that the three-player wrap uses the
                // modulus by playerCount + 1.
                if(playerCount == 4)
                {
                    leadSeat++;
                    if(leadSeat > 3) leadSeat = 0;
                }
                else if(playerCount == 3)
                {
                    if(dealerSeat == 1)
                        currentPlayer = dealerSeat + 3;
                    else
                        currentPlayer = dealerSeat + 2;
                    if(currentPlayer == 2)
                        currentPlayer++;
                    currentPlayer = currentPlayer%(playerCount < 4 ? playerCount+1 : playerCount);
                }
                else
                if(dealerSeat == 0)
                    currentPlayer = 0;
                else if(dealerSeat == 2)
                    currentPlayer = 2;

                // roundFlag records the first concession of the match.
                if(roundFlag == 0)
                {
                    roundFlag = 1;
                    game.setValue(93, roundFlag);
                }

                for(int k = 0; k < 4; k++)
                    game.setValue(12 + k, totals[k]);
                game.setValue(72, game.dealsPlayed++);

                game.setValue(95, concessions[0]);

                game.applySettings();

                state = 120;
                return;
            }

            if(game.backPressed)
            {
                game.frameTicks = 0;
                messageShown = false;
                game.backPressed = false;
                state = 119;
                game.setLabels(-1, 177, -1, false);
            }
            return;
        }
        else if(state == 119)
        {
            // Human sets the contract in steps of 10, from currentBid up to maxBid and never below
            // currentBid.
            if(game.frameTicks < 10)
            {
                bidTarget = currentBid;
                game.setLabels(3, 177, -1, false);
                game.frameTicks = 11;
                maxBid = sumMeldBonus(handSizes[0], hands[0]);
            }

            if(game.rightPressed || game.upPressed)
            {
                bidTarget = bidTarget+10;
                if(bidTarget > maxBid)
                    bidTarget = maxBid;
                game.upPressed = game.rightPressed = false;
            }
            else if(game.leftPressed || game.downPressed)
            {
                if(bidTarget > currentBid)
                    bidTarget = bidTarget-10;
                game.downPressed = game.leftPressed = false;
            }
            this.message = game.lookupText(168)+"\\N< "+bidTarget+" >";
            this.messageShown = true;

            // Only OK or confirm fix the contract here; fire does not.
            if(!game.okPressed)
                if(!game.confirmPressed)
                    return;
            game.confirmPressed = game.okPressed = game.fireHeld = false;
            currentBid = bidTarget;
            game.frameTicks = 0;
            state = 109;
            game.setLabels(-1, 177, -1, false);
            return;
        }
        else if(state == 118)
        {
            // A computer declarer fixes its contract from scoreMeld, rounded down to tens and at
            // least 100, and shows it for 125 ticks.
            if(game.frameTicks < 10)
            {
                if(pendingSeat == -1)
                    bidTarget = scoreMeld(handSizes[currentPlayer], hands[currentPlayer], computerLevel);
                else
                    bidTarget = scoreMeld(handSizes[pendingSeat], hands[pendingSeat], computerLevel);

                bidTarget = (bidTarget/10)*10;
                if(bidTarget < 100) bidTarget = 100;
                if(currentPlayer == 0)
                    this.message = game.nameText+"\\N"+game.lookupText(168)+" "+bidTarget;
                else
                    this.message = opponentNames[currentPlayer-1]+"\\N"+game.lookupText(168)+" "+bidTarget;
                // The estimate becomes the contract even when it differs from the auction's last
                // bid.
                currentBid = bidTarget;
                this.messageShown = true;
                game.frameTicks = 11;
            }
            if(game.frameTicks > 125)
            {
                game.frameTicks = 0;
                messageShown = false;
                state = 109;
            }
            return;
        }
        else if(state == 115)
        {
            // A computer declarer concedes when currentBid - 10 is above its scoreMeld estimate
            // and it has a concession left. Example: bid 150 and estimate 115 give 140 > 115, so
            // it concedes.
            if(game.frameTicks < 10)
            {
                int bidback = scoreMeld(handSizes[currentPlayer], hands[currentPlayer], computerLevel);
                int cardback = currentBid-10;
                if((cardback <= bidback) || (concessions[currentPlayer] < 1))
                {
                    game.frameTicks = 0;
                    state = 118;
                }
                else
                {
                    game.frameTicks = 11;

                    concessions[currentPlayer]--;

                    if(currentPlayer == 0)
                        this.message = game.nameText+"\\N"+game.lookupText(173);
                    else
                        this.message = opponentNames[currentPlayer-1]+"\\N"+game.lookupText(173);

                    this.messageShown = true;

                    // Each seat other than the declarer and the talon seats gains 60 while below
                    // maxScore; the totals and the remaining concessions are stored at once.
                    for(int k = 0; k < (playerCount < 4 ? playerCount+1 : playerCount); k++)
                    {
                        if(playerCount == 2)
                        {
                            if(k == leadSeat) continue;
                            if(k == currentPlayer) continue;
                            if(k == partnerSeat) continue;
                            if(totals[k] < maxScore)
                                totals[k] += 60;
                        }
                        else
                        {
                            if(k == leadSeat) continue;
                            if(k == currentPlayer) continue;
                            if(totals[k] < maxScore)
                                totals[k] += 60;
                        }
                    }

                    game.setValue(95 + currentPlayer, concessions[currentPlayer]);
                    for (int k = 0; k < 4; k++)
                        game.setValue(12+k, totals[k]);
                    game.applySettings();
                }
            }
            // After the concession message, the next deal's seat is chosen as after scoring, and
            // 120 pauses before dealing.
            if(game.frameTicks > 125)
            {
                messageShown = false;
                if(playerCount == 4)
                {
                    leadSeat++;
                    if(leadSeat > (playerCount < 4 ? playerCount+1 : playerCount)-1)
                        leadSeat = 0;
                }
                else if(playerCount == 3)
                {
                    if(dealerSeat == 1)
                        currentPlayer = dealerSeat + 3;
                    else
                        currentPlayer = dealerSeat + 2;
                    if(currentPlayer == 2)
                        currentPlayer++;
                    currentPlayer = currentPlayer&3;
                }
                else
                if(dealerSeat == 0)
                    currentPlayer = 0;
                else if(dealerSeat == 2)
                    currentPlayer = 2;

                state = 120;
            }
            return;
        }
        else if(state == 123)
        {
            // Sweeps the finished trick 4 px per frame toward the winner's side: down for seat 0,
            // left for 1, up for 2 and right for 3. trickLength is held at the full count so paint
            // keeps drawing all the cards.
            trickLength = (playerCount > 2 ? 3 : 2);
            if(currentPlayer == 0)
                offsetY += 4;
            else if(currentPlayer == 1)
                offsetX -= 4;
            else if(currentPlayer == 2)
                offsetY -= 4;
            else if(currentPlayer == 3)
                offsetX += 4;
            // After 62 ticks the trick is cleared from the screen and play continues with the
            // winner.
            if(game.frameTicks > 62)
            {
                game.frameTicks = 0;
                trickLength = 0;
                offsetY = 0;
                offsetX = 0;
                state = 109;
            }
            return;
        }
        else if(state == 109)
        {
            // highestBid keeps the largest contract seen across matches.
            if(currentBid > game.highestBid)
            {
                game.highestBid = currentBid;
                game.setValue(63, game.highestBid);
                game.applySettings();
            }
            if(game.frameTicks > 15)
            {
                messageShown = false;

                // Type 16 pauses before each computer card with the prompt of state 127.
                if((gameType == 16) && (contractor != 0) && (canAct))
                {
                    state = 127;
                    game.frameTicks = 0;
                    return;
                }

                // the trick is complete: find who takes it
                if(trickLength > (playerCount > 2 ? 2 : 1))
                {
                    // findLowestCardIndex gives the winner's place in play order counting from the
                    // leader currentPlayer, and the talon seat is stepped over. Example with four
                    // players, leadSeat 2 and leader 1: the play order is 1, 3, 0, so place 2
                    // gives 1 + 2 = 3, and because the seat after the leader is leadSeat one more
                    // step gives seat 0.
                    int i13 = currentPlayer;
                    int i7 = findLowestCardIndex(trickLength-1, trick, trumpSuit);
                    currentPlayer = (currentPlayer+i7)&3;

                    if(playerCount > 2)
                    {
                        if(currentPlayer == leadSeat)
                        {
                            currentPlayer++;
                        }
                        if((i7 == 2) && ((i13+1) == leadSeat))
                        {
                            currentPlayer++;
                        }
                    }
                    else
                    {
                        if((currentPlayer == leadSeat) || (currentPlayer == partnerSeat))
                        {
                            currentPlayer++;
                        }
                    }
                    currentPlayer = currentPlayer&3;

                    trickLength = 0;
                    // The winner collects the points of every card in the trick.
                    for(int i8 = 0; i8 < (playerCount > 2 ? 3 : 2); i8++)
                        roundScores[currentPlayer] += pointsForCount(trick[i8]);

                    if(currentPlayer != 0)
                        firstTrick = false;

                    state = 123;
                    game.frameTicks = 0;
                    return;
                }

                // At the start of a trick the winner of the last one is the seat to play.
                if(trickLength == 0)
                    contractor = currentPlayer&3;

                int k = 0;

                // k stops at the first playing seat that still holds cards; reaching 4 means every
                // hand is empty and the deal is scored.
                for(k = 0; k < 4; k++)
                {
                    if(playerCount > 2)
                    {
                        if(k == leadSeat)
                            k++;
                    }
                    else
                    {
                        if((k == leadSeat) || (k == partnerSeat))
                            k++;
                    }

                    if((k >= 4) || (handSizes[k] > 0))
                        break;
                }

                if(k == 4)
                {
                    game.setLabels(-1, -1, 8, false);
                    setState(111);
                    game.frameTicks = 0;
                    return;
                }

                // The human plays in 110 when it is seat 0's turn and seat 0 is not the talon
                // seat.
                if((contractor == 0) && (contractor != leadSeat))
                {
                    state = 110;
                    selectedCard = 0;
                }
                else
                {
                    k = contractor;
                    playedValue = 0;

                    // A computer leading may declare a pair: royalBonus on the led card sets
                    // trumpSuit and adds the pair value to the seat's score.
                    if(trickLength == 0)
                    {
                        playedValue = chooseCard(handSizes[k], hands[k], -1, k, trumpSuit&3,
                                                   lastMeldSeat, computerLevel);

                        int i4 = royalBonus(handSizes[k], hands[k], playedValue);
                        if(i4 == 80)
                        {
                            trumpSuit = 1;
                            this.message = game.lookupText(167)+" "+i4;
                            this.messageShown = true;
                        }
                        else if(i4 == 60)
                        {
                            trumpSuit = 2;
                            this.message = game.lookupText(167)+" "+i4;
                            this.messageShown = true;
                        }
                        else if(i4 == 40)
                        {
                            trumpSuit = 3;
                            this.message = game.lookupText(167)+" "+i4;
                            this.messageShown = true;
                        }
                        else if(i4 == 100)
                        {
                            trumpSuit = 0;
                            this.message = game.lookupText(167)+" "+i4;
                            this.messageShown = true;
                        }

                        roundScores[k] += i4;
                        if(i4 != 0)
                        {
                            lastMeldSeat = k;
                            opponentMarriages++;
                        }
                    }
                    else
                        playedValue = chooseCard(handSizes[k], hands[k], trick[0], k, trumpSuit&3,
                                                   lastMeldSeat, computerLevel);

                    // canAct is set again so the type 16 prompt comes back before the next
                    // computer card.
                    canAct = true;

                    // The card leaves the hand before the animation; paint draws playedValue in
                    // flight and state 124 adds it to the trick on arrival.
                    removeCard(playedValue, contractor);
                    game.frameTicks = 0;
                    state = 124;
                }
                game.frameTicks = 0;
            }
            return;
        }
        else if(state == 124)
        {
            boolean i16 = false;

            if(game.frameTicks < 10)
            {
                // The anchors are reset because the deal animation moved them outward; entry 3's
                // height was already put back in 114.
                buttonBounds[0][0] = 10;
                buttonBounds[0][1] = (height >> 1) - (cardImage.getHeight() >> 1);
                buttonBounds[1][0] = (width >> 1) - (buttonImage.getWidth() >> 1);
                buttonBounds[1][1] = 10;
                buttonBounds[2][0] = width-buttonImage.getWidth()-10;
                buttonBounds[2][1] = (height >> 1) - (cardImage.getHeight() >> 1);

                buttonBounds[3][0] = (width >> 1) - (buttonImage.getWidth() >> 1);

                if(contractor == 1)
                {
                    animX = buttonBounds[0][0] + (cardImage.getWidth() >> 1);
                    animY = buttonBounds[0][1];
                }
                else if(contractor == 2)
                {
                    animX = trickSlotX[trickLength];
                    animY = buttonBounds[1][1] + (cardImage.getHeight() >>1);
                }
                else if(contractor == 3)
                {
                    animX = buttonBounds[2][0] - (cardImage.getWidth() >>1);
                    animY = buttonBounds[2][1];
                }
                game.frameTicks = 11;
            }
            // The card moves 6 px per frame: from the left seat toward its trick slot, from the
            // top seat down to the vertical middle, and from the right seat toward its slot.
            if(contractor == 1)
            {
                animX += 6;
                if(animX >= trickSlotX[trickLength]) i16 = true;
            }
            else
            if(contractor == 2)
            {
                animY += 6;
                // Minus binds tighter than >>, so the target is (height - card height) / 2.
                if(animY >= (height-cardImage.getHeight()>>1)) i16 = true;
            }
            else
            if(contractor == 3)
            {
                animX -= 6;
                if(animX <= trickSlotX[trickLength]) i16 = true;
            }

            // On arrival the card joins the trick and the turn moves to the next playing seat.
            if(i16)
            {
                trick[trickLength] = playedValue;
                trickLength++;
                contractor++;
                contractor = contractor&3;

                if(playerCount > 2)
                {
                    if(contractor == leadSeat)
                        contractor = (contractor+1)&3;
                }
                else
                if((contractor == leadSeat) || (contractor == partnerSeat))
                    contractor = (contractor+1)&3;
                game.frameTicks = 0;
                state = 109;
            }
            return;
        }
        else if(state == 110)
        {
            // Human's card choice: left and right move the cursor within the hand; fire or OK
            // plays the card if it is allowed.
            if(game.frameTicks < 10)
            {
                scrollOffset = 0;
                game.frameTicks = 11;
            }

            if((game.leftPressed))
            {
                game.leftPressed = false;
                selectedCard--;
                if(selectedCard < 0)
                    selectedCard = 0;

            }
            else
            if((game.rightPressed))
            {
                game.rightPressed = false;
                selectedCard++;
                if(selectedCard > handSizes[0]-1)
                    selectedCard = handSizes[0]-1;
            }
            if(game.fireHeld || game.okPressed)
            {
                // currentPlayer 0 means seat 0 leads this trick, so any card may be played and a
                // pair is scored on the led card, setting trump and updating the pair statistics.
                if((currentPlayer&3) == 0)
                {
                    int i4 = royalBonus(handSizes[0], hands[0], hands[0][selectedCard]);
                    if(i4 == 80)
                    {
                        trumpSuit = 1;
                        this.message = game.lookupText(167)+" "+i4;
                        this.messageShown = true;
                        game.marriages80++;
                        game.setValue(68, game.marriages80);
                    }
                    else if(i4 == 60)
                    {
                        trumpSuit = 2;
                        this.message = game.lookupText(167)+" "+i4;
                        this.messageShown = true;
                        game.marriages60++;
                        game.setValue(66, game.marriages60);

                    }
                    else if(i4 == 40)
                    {
                        trumpSuit = 3;
                        this.message = game.lookupText(167)+" "+i4;
                        this.messageShown = true;
                        game.marriages40++;
                        game.setValue(67, game.marriages40);

                    }
                    else if(i4 == 100)
                    {
                        trumpSuit = 0;
                        this.message = game.lookupText(167)+" "+i4;
                        this.messageShown = true;
                        game.marriages100++;
                        game.setValue(69, game.marriages100);
                    }

                    // A declared pair becomes the last meld, which makes the computers' lead logic
                    // in chooseCard react to it.
                    if(i4 != 0)
                    {
                        lastMeldSeat = 0;
                        playerMarriages++;

                        if(playerMarriages == 2)
                        {
                            game.doubleMarriages++;
                            game.setValue(74, game.doubleMarriages);
                        }
                        game.applySettings();
                    }

                    if((gameType == 0) && (playerMarriages > 2) && (game.unlockFlags[6] == 0))
                    {
                        game.unlockFlags[6] = 1;
                        log = log + "\\N" + game.lookupText(109);
                        game.setValue(46, game.unlockFlags[6]);
                        game.applySettings();
                    }

                    roundScores[0] += i4;
                    playedCard = hands[0][selectedCard];

                    removeCard(hands[0][selectedCard], 0);
                    // contractor moves past leadSeat. The card itself joins the trick only when
                    // paint finishes the animation of state 121.
                    contractor = (contractor+1)&3;
                    if(contractor == leadSeat)
                        contractor = (contractor+1)&3;
                    game.frameTicks = 0;

                    state = 121;
                }
                else
                {
                    // The reference is the led card, or the lower of two played cards of the led
                    // suit. When the second card trumped the first, it becomes 24 plus the led suit
                    // (28 for suit 0). That reference only forces following suit, never beating.
                    int i4 = trick[0];

                    if(trickLength == 2)
                    {
                        if((trick[0] > trick[1]) && ((trick[0]&3) == (trick[1]&3)))
                            i4 = trick[1];
                        else
                        if(((trick[0]&3) != trumpSuit) && ((trick[1]&3) == trumpSuit))
                            i4 = 24+((trick[0]&3) == 0 ? 4 : trick[0]&3);
                    }

                    // An illegal choice leaves the state unchanged, so the player simply picks
                    // again.
                    if(canDiscard(handSizes[0], hands[0], hands[0][selectedCard], i4))
                    {
                        playedCard = hands[0][selectedCard];
                        removeCard(hands[0][selectedCard], 0);
                        contractor = (contractor+1)&3;
                        if(contractor == leadSeat)
                            contractor = (contractor+1)&3;
                        game.frameTicks = 0;

                        // Playing one card of a pair while the hand still holds its partner counts
                        // as splitting it; each matching partner left in the hand adds one.
                        if((playedCard > 12) && (playedCard < 17))
                        {
                            for(int k = 0; k < handSizes[0]; k++)
                                if((hands[0][k]&3) == (playedCard&3))
                                    if((hands[0][k] < 13) && (hands[0][k] > 8))
                                    {
                                        game.pairsSplit++;
                                        game.setValue(70, game.pairsSplit);
                                        game.applySettings();
                                    }
                        }
                        else if((playedCard > 8) && (playedCard < 13))
                        {
                            for(int k = 0; k < handSizes[0]; k++)
                                if((hands[0][k]&3) == (playedCard&3))
                                    if((hands[0][k] < 17) && (hands[0][k] > 12))
                                    {
                                        game.pairsSplit++;
                                        game.setValue(70, game.pairsSplit);
                                        game.applySettings();
                                    }
                        }
                        state = 121;
                    }
                }
                // The keys are cleared whether or not the card was accepted.
                game.okPressed = game.fireHeld = false;
            }
            return;
        }
        else if(state == 121)
        {
            // The play animation itself runs in paint; this state only waits for animDone.
            if(game.frameTicks < 10)
            {
                animDone = false;
                game.frameTicks = 11;
            }
            if(animDone == true)
            {
                game.frameTicks = 0;
                state = 109;
            }
            return;
        }
        else if(state == 127)
        {
            // Type 16 prompt before a computer card; fire dismisses it and play continues.
            if(game.frameTicks < 10)
            {
                message = game.lookupText(192);
                messageShown = true;
                game.frameTicks = 11;
            }
            if(game.fireHeld)
            {
                game.fireHeld = false;
                // frameTicks is set to 32 so the next frame in 109 is already past its 15-tick
                // pause.
                game.frameTicks = 32;
                canAct = false;
                state = 109;
            }
            return;
        }
        else if(state == 120)
        {
            // Pause after a concession: a timeout or any key stores the match as in progress and
            // then falls through to a new deal.
            if((game.frameTicks > 250) ||
                    (game.confirmPressed) ||
                    (game.fireHeld) ||
                    (game.okPressed))
            {
                // Value 5 marks a match in progress, so the next start resumes it through the else
                // branch of state 104.
                if(game.getValue(5) == 0)
                    game.setValue(5, 1);
                for(int k = 0; k < 4; k++)
                    game.setValue(12 + k, totals[k]);
                game.applySettings();
            }
            else
                return;
        }
        else if(state == 111)
        {
            // Result screen: on entry the labels change; a press before tick 125 jumps to 126,
            // which hides the message and shows the totals.
            if(game.frameTicks < 10)
            {
                game.setLabels(3, -1, -1, true);
                game.frameTicks = 11;
            }

            if(game.frameTicks < 125)
            {
                if((game.confirmPressed) || (game.fireHeld) || (game.okPressed))
                {
                    game.frameTicks = 126;
                    game.confirmPressed = game.fireHeld = game.okPressed = false;
                }
            }
            if(game.frameTicks > 125)
            {
                messageShown = false;
            }

            // Match over: after the totals have shown until tick 250, or a press, the match
            // statistics are stored and the screen leaves the match.
            if(roundOver)
            {
                if((game.frameTicks <= 250) &&
                        (!game.confirmPressed) &&
                        (!game.fireHeld) &&
                        (!game.okPressed))
                    return;

                if(gameType == 4)
                {
                    game.setStage(31);
                    return;
                }

                // fewestDeals 0 means no record yet, so the first finished match always sets it.
                if(game.fewestDeals == 0)
                {
                    game.fewestDeals = dealCount;
                    game.setValue(64, game.fewestDeals);
                }
                else
                if(game.fewestDeals > dealCount)
                {
                    game.fewestDeals = dealCount;
                    game.setValue(64, game.fewestDeals);
                }

                roundTotal += totals[0];
                game.setValue(91, roundTotal);

                game.matchesPlayed++;
                game.setValue(60, game.matchesPlayed);

                // matchesPlayed was increased just above, so it is never zero here.
                game.averageScore = roundTotal/game.matchesPlayed;
                game.setValue(65, game.averageScore);
                game.setValue(5, 0);

                game.applySettings();
                // Fixed challenges go to stage 31. Ordinary matches, and type 16, show the reward
                // picture after a win and go to stage 8 otherwise.
                if((gameType > 0) && (gameType != 16))
                {
                    game.setStage(31);
                }
                else
                {
                    game.selectedRow = 0;
                    if(hadWin)
                        setState(48);
                    else
                        game.setStage(8);
                }

                game.applySettings();
                return;
            }

            // Match not over: the totals show until tick 250 or a press.
            if((game.frameTicks <= 250) &&
                    (!game.confirmPressed) &&
                    (!game.fireHeld) &&
                    (!game.okPressed))
                return;

            // Fixed challenge types play a single deal and leave after it.
            if((gameType == 4) || (gameType == 9) || (gameType == 10) ||
                    (gameType == 14) || (gameType == 13) || (gameType == 8) ||
                    (gameType == 5) || (gameType == 6))
            {
                game.setStage(31);
                return;
            }

            // Progress is stored before the next deal so the match can resume from state 104.
            if(game.getValue(5) == 0)
                game.setValue(5, 1);
            for(int k = 0; k < 4; k++)
                game.setValue(12 + k, totals[k]);
            game.setValue(16, currentPlayer);
            game.setValue(17, leadSeat);
            game.setValue(18, partnerSeat);
            game.setValue(90, dealCount);
            game.applySettings();
            // After a made contract the reward picture comes first; its state deals again when
            // dismissed.
            if(hadWin)
            {
                setState(48);
                return;
            }
        }
        else
            return;

        setState(11);
    }

    /**
     * Draws the current state. Table states fill the screen and let GameScreen draw the background
     * before the hands, trick and markers, and the message box, when set, comes last over
     * everything. Paint also finishes the human's card animation in 121 by adding the card to the
     * trick, so it has to run between the update that enters 121 and the one that leaves it.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setClip(0,0,width,height);

        int i7 = 0;
        int i6 = 0;

        // i7 and i6 are the width and height limits passed to drawHand as i9 and i8. Screens under
        // 130 px high get smaller limits: width 128 and height 120 give 48 and 44.
        if(height < 130)
        {
            i7 = (width >> 1) - (width >> 3);
            i6 = (height >> 1) - (width >> 3);
        }
        else
        {
            i7 = width >> 1;
            i6 = height >> 1;
        }

        // Start screen: only the background; the message box is drawn at the end.
        if(state == 104)
        {

            graphics.fillRect(0,0, width, height);
            game.drawScreen(graphics, "");

        }
        else if(state == 11)
        {
            graphics.fillRect(0,0, width, height);
            game.drawScreen(graphics, "");

            // Deal animation until tick 340, after which the dealt cards are no longer drawn here.
            if(340 > game.frameTicks)
            {
                // Draws the sweepOffset packets already dealt. A packet aimed at a full talon seat
                // is drawn instead as that talon's whole stack at the talon seat's anchor.
                for(int k = 0; k < sweepOffset; k++)
                {
                    if(playerCount > 2)
                    {
                        if((partnerWins > 2) && (leadSeat == ((k+1)%4)))
                        {
                            for(int m = (k%4); m < ((k % 4)+3); m++)
                                drawCardBack(graphics, buttonImage, cardImage, buttonBounds[(leadSeat+3)%4][0], buttonBounds[(leadSeat+3)%4][1], (m % 3)%4, 4, false);
                        }
                        else
                        {
                            drawCardBack(graphics, buttonImage, cardImage, buttonBounds[k % 4][0], buttonBounds[(k&3)][1], (k % 3)%4, 4, false);
                        }
                    }
                    else
                    {

                        // With two players the stack for leadSeat is two backs and the stack for
                        // partnerSeat is two more, at frames 2 and 0.
                        if((partnerWins > 1) && (leadSeat == ((k+1)%4)) || (opponentWins > 2) && (partnerSeat == ((k+1)%4)))
                        {
                            if(partnerWins > 1)
                                for(int m = (k%4); m < ((k % 4)+2); m++)
                                    drawCardBack(graphics, buttonImage, cardImage, buttonBounds[(leadSeat+3)%4][0], buttonBounds[(leadSeat+3)%4][1], (m % 2)%4, 4, false);

                            if(opponentWins > 2)
                                for(int m = 2; m < 6; m += 2)
                                    drawCardBack(graphics, buttonImage, cardImage, buttonBounds[(partnerSeat+3)%4][0], buttonBounds[(partnerSeat+3)%4][1], (m)%4, 4, false);

                        }
                        else
                        {
                            drawCardBack(graphics, buttonImage, cardImage, buttonBounds[k % 4][0], buttonBounds[k % 4][1], (k % 3)%4, 4, false);
                        }

                    }
                }

                // Swing phase: three backs and the two clipped halves of tableImage move with
                // swingOffset and swingMax.
                if(game.frameTicks < 250)
                {
                    drawCardBack(graphics, buttonImage, cardImage, (((width-(tableImage.getWidth()>>1))>>1)-(tableImage.getWidth()>>2))+(tableImage.getWidth()>>4)+1+swingOffset,   ((height-tableImage.getHeight())>>1)+1, 0, 4, false);
                    drawCardBack(graphics, buttonImage, cardImage, (((width-(tableImage.getWidth()>>1))>>1))-swingOffset,   ((height-tableImage.getHeight())>>1)+1, 0, 4, false);
                    drawCardBack(graphics, buttonImage, cardImage, (((width-(tableImage.getWidth()>>1))>>1))-swingMax,   ((height-tableImage.getHeight())>>1)+1, 0, 4, false);

                    graphics.setClip(((width-(tableImage.getWidth()>>1))>>1)-swingOffset, 0, tableImage.getWidth()>>1, height);
                    graphics.drawImage(tableImage, ((width-(tableImage.getWidth()>>1))>>1)-swingOffset, (height-tableImage.getHeight())>>1, 20);
                    graphics.setClip(((width-(tableImage.getWidth()>>1))>>1)+swingOffset, 0, tableImage.getWidth()>>1, height);
                    graphics.drawImage(tableImage, (((width-(tableImage.getWidth()>>1))>>1)-(tableImage.getWidth()>>1))+swingOffset, (height-tableImage.getHeight())>>1, 20);
                }
                else
                {
                    // The deck stays at deckX, deckY until tick 272, the end of each packet cycle.
                    if(game.frameTicks < 272)
                        drawCardBack(graphics, buttonImage, cardImage, (((width>>1)-buttonImage.getWidth()+(buttonImage.getWidth()>>2))>>1), ((height+(height>>1)-(buttonImage.getHeight()>>2)-((buttonImage.getHeight()>>2)>>2)))-((buttonImage.getHeight()>>2)>>3)>>1, 0, 4, false);

                    // The flying packet moves flyStep quarter steps toward entry advanceCount & 3,
                    // and its back frame cycles with (frameTicks >> 1) & 3.
                    if((game.frameTicks > 253) && (game.frameTicks < 262))
                    {
                        drawCardBack(graphics, buttonImage, cardImage, (((width>>1)-buttonImage.getWidth()+(buttonImage.getWidth()>>2))>>1)+(flyX[(advanceCount & 3)]*flyStep), ((height+(height>>1)-(buttonImage.getHeight()>>2)-((buttonImage.getHeight()>>2)>>2)-((buttonImage.getHeight()>>2)>>3))>>1)+(flyY[(advanceCount & 3)]*flyStep), (game.frameTicks>>1)&3, 4, false);
                    }

                    // scoreImage is a strip of five equal frames. Its second copy shows frame 1
                    // before tick 253, then frames 2, 3 and 4 until ticks 255, 258 and 270.
                    if(game.frameTicks < 272)
                    {
                        graphics.setClip(((width>>1)-(scoreImage.getWidth()/5))>>1, height+(height>>1)-scoreImage.getHeight()>>1, (scoreImage.getWidth()/5), scoreImage.getHeight());
                        graphics.drawImage(scoreImage, ((width>>1)-(scoreImage.getWidth()/5))>>1, height+(height>>1)-scoreImage.getHeight()>>1, 20);
                    }
                    graphics.setClip((width-(scoreImage.getWidth()/5))>>1, height+(height>>1)-scoreImage.getHeight()>>1, (scoreImage.getWidth()/5), scoreImage.getHeight());
                    if(game.frameTicks < 253)
                        graphics.drawImage(scoreImage, ((width-(scoreImage.getWidth()/5))>>1)-(scoreImage.getWidth()/5), height+(height>>1)-scoreImage.getHeight()>>1, 20);
                    else
                    if(game.frameTicks < 256)
                        graphics.drawImage(scoreImage, ((width-(scoreImage.getWidth()/5))>>1)-2*(scoreImage.getWidth()/5)+1, (height+(height>>1)-scoreImage.getHeight()>>1)+((buttonImage.getHeight()>>2)>>4)+((buttonImage.getHeight()>>2)>>5), 20);
                    else
                    if(game.frameTicks < 259)
                        graphics.drawImage(scoreImage, ((width-(scoreImage.getWidth()/5))>>1)-3*(scoreImage.getWidth()/5)+1, (height+(height>>1)-scoreImage.getHeight()>>1)+((buttonImage.getHeight()>>2)>>4)+((buttonImage.getHeight()>>2)>>5), 20);
                    else
                    if(game.frameTicks < 271)
                        graphics.drawImage(scoreImage, ((width-(scoreImage.getWidth()/5))>>1)-4*(scoreImage.getWidth()/5)+1, (height+(height>>1)-scoreImage.getHeight()>>1)+((buttonImage.getHeight()>>2)>>4)+((buttonImage.getHeight()>>2)>>5), 20);
                }
            }
        }
        else if((state == 107) || (state == 112) || (state == 114))
        {
            // Bidding screens: the opponents' hands are drawn face up only in type 16, and the
            // human's hand sits at the bottom with the sliding window turned on.
            graphics.fillRect(0,0, width, height);
            game.drawScreen(graphics, "");

            drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, 10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[1], (gameType == 16), false, false, hands[1]);
            drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width-buttonImage.getWidth()-10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[3], (gameType == 16), false, true, hands[3]);
            drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), 10, i6, i7, game.frameTicks, false, handSizes[2], (gameType == 16), true, true, hands[2]);
            // The human's hand gets width - 20 as its width limit instead of i7.
            drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), buttonBounds[3][1], i6, width-20, game.frameTicks, true, handSizes[0], true, true, false, hands[0]);
        }
        else if(state == 108)
        {
            graphics.fillRect(0,0, width, height);
            game.drawScreen(graphics, "");

            // With three or four players the talon at leadSeat is drawn in the middle, face up
            // only when talonShown is 1. With two players the talon chosen in forcedSeat is drawn
            // there face down.
            if(playerCount > 2)
            {
                if(leadSeat == 1)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[1], (talonShown == 1), true, false, hands[1]);
                else
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, 10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[1], (gameType == 16), false, false, hands[1]);

                if(leadSeat == 3)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width >> 1, height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[3], (talonShown == 1), true, false, hands[3]);
                else
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width-buttonImage.getWidth()-10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[3], (gameType == 16), false, true, hands[3]);
            }
            else
            {
                if(forcedSeat == 1)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[1], false, true, false, hands[1]);
                else
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, 10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[1], (gameType == 16), false, false, hands[1]);

                if(forcedSeat == 3)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width >> 1, height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[3], false, true, false, hands[3]);
                else
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width-buttonImage.getWidth()-10, (height >> 1), i6, i7, game.frameTicks, false, handSizes[3], (gameType == 16), false, true, hands[3]);
            }

            if(leadSeat == 2)
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width >> 1, height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[2], (talonShown == 1), true, false, hands[2]);
            else
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), 10, i6, i7, game.frameTicks, false, handSizes[2], (gameType == 16), true, true, hands[2]);

            // With four players the human may be the talon seat, and then its hand is the one
            // shown in the middle.
            if(leadSeat == 0)
            {
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), height-cardImage.getHeight()>>1, i6, i7, game.frameTicks, false, handSizes[0], (talonShown == 1), true, false, hands[0]);
            }
            else
            {
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), buttonBounds[3][1], i6, width-20, game.frameTicks, true, handSizes[0], true, true, false, hands[0]);
            }
        }
        else if((state == 109) || (state == 110) || (state == 113) || (state == 115) || (state == 116) || (state == 117) || (state == 119)
                 || (state == 121) || (state == 123) || (state == 124) || (state == 127))
        {
            // Play screens: talon seats are not drawn. In type 16 the computer seat about to play
            // gets the sliding window.
            graphics.fillRect(0,0, width, height);
            game.drawScreen(graphics, "");

            if(playerCount > 2)
            {
                if(leadSeat != 1)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, 10, (height >> 1), i6, i7, game.frameTicks, (gameType == 16 && contractor == 1), handSizes[1], (gameType == 16), false, false, hands[1]);
                if(leadSeat != 3)
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width-buttonImage.getWidth()-10, (height >> 1), i6, i7, game.frameTicks, (gameType == 16 && contractor == 3), handSizes[3], (gameType == 16), false, true, hands[3]);
            }
            else
            {
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, 10, (height >> 1), i6, i7, game.frameTicks, (gameType == 16 && contractor == 1), handSizes[1], (gameType == 16), false, false, hands[1]);
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, width-buttonImage.getWidth()-10, (height >> 1), i6, i7, game.frameTicks, (gameType == 16 && contractor == 3), handSizes[3], (gameType == 16), false, false, hands[3]);
            }

            if(leadSeat != 2)
                drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), 10, i6, i7, game.frameTicks, (gameType == 16 && contractor == 2), handSizes[2], (gameType == 16), true, true, hands[2]);

            if(leadSeat != 0)
            {
                if((state == 110) || (state == 113))
                {
                    // the player's own hand with the selection cursor, scrolled when it does not fit
                    int handX = (width >> 1);
                    int handY = buttonBounds[3][1];
                    int count = handSizes[0];
                    int visible;

                    // Scrolling when the hand is wider than the screen. Example: width 176, 30 px
                    // cards and 10 cards give 15 × 10 - 1 + 30 = 179, which exceeds 146, so
                    // visible = 1 + 116 / 15 = 8. Selecting index 8 raises scrollOffset to 1, one
                    // step per frame.
                    if((cardImage.getWidth()>>1)*count-1+cardImage.getWidth() > width-cardImage.getWidth())
                    {
                        visible = 1+((width-(cardImage.getWidth()<<1))/(cardImage.getWidth()>>1));

                        if((selectedCard >= visible+scrollOffset) && (selectedCard < count))
                            scrollOffset++;
                        else if((selectedCard <= scrollOffset) && (selectedCard > -1))
                            scrollOffset--;
                        if(visible+scrollOffset > count)
                            scrollOffset--;

                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                    else
                        visible = count;

                    // The selected card is drawn half a card higher than the others.
                    for(int k = scrollOffset; k < visible+scrollOffset; k++)
                        drawCardWithRank(graphics, cardImage, valueImage, suitImage, handX-((visible*(cardImage.getWidth()>>1))>>1)+((cardImage.getWidth()>>1)*(k-scrollOffset))-(cardImage.getWidth()>>2), (k == selectedCard) ? handY-(cardImage.getHeight()>>1) : handY, hands[0][k]);

                    // The pointer is drawn with the full-screen clip, left of the selected card.
                    for(int k = scrollOffset; k < visible+scrollOffset; k++)
                        if(k == selectedCard)
                        {
                            graphics.setClip(0,0,width,height);
                            graphics.drawImage(pointerImage, handX-((visible*(cardImage.getWidth()>>1))>>1)+((cardImage.getWidth()>>1)*(k-scrollOffset))-(cardImage.getWidth()>>1), handY, 20);
                        }
                    // Arrows show that more cards lie to the left or to the right of the shown
                    // window.
                    if(visible != count)
                    {
                        if(scrollOffset > 0)
                            game.drawText(graphics, "<", (width>>5)-(game.measureText(">", 0)>>1), handY+(cardImage.getHeight()>>1)-(game.lineHeight>>1), 0, 8, 0, 0);
                        if(visible+scrollOffset != count)
                            game.drawText(graphics, ">", width-(width>>5)-(game.measureText("<", 0)>>1)-1, handY+(cardImage.getHeight()>>1)-(game.lineHeight>>1), 0, 8, 0, 0);
                    }
                }
                else
                    drawHand(graphics, buttonImage, cardImage, valueImage, suitImage, (width >> 1), buttonBounds[3][1], (height), (width), game.frameTicks, false, handSizes[0], true, true, false, hands[0]);
            }

            // selectedCard is a seat number here, 1 or 3, so it picks anchor entry 0 (left) or 2
            // (right).
            if(state == 117)
            {
                graphics.setClip(0,0, width, height);
                if(game.frameTicks > 10)
                    graphics.drawImage(pointerImage, buttonBounds[selectedCard-1][0], buttonBounds[selectedCard-1][1]+(pointerImage.getHeight()>>1), 20);
            }

            // Trick cards are drawn at their slots plus the sweep offset of state 123.
            for(int k = 0; k < trickLength; k++)
                drawCardWithRank(graphics, cardImage, valueImage, suitImage, trickSlotX[k]+offsetX, ((height-cardImage.getHeight()) >> 1)+offsetY, trick[k]);

            if(state == 121)
            {
                // Human's card animation: for ticks up to 15 it travels from the bottom anchor
                // toward its trick slot, and from tick 16 two placement frames play, each 12 ticks
                // long.
                int startX = buttonBounds[3][0];
                int destX = trickSlotX[trickLength];
                int startY = buttonBounds[3][1];
                int destY = (height-cardImage.getHeight()>>1);
                boolean done;

                if(game.frameTicks > 15)
                {
                    if((game.frameTicks/12) > 2)
                    {
                        done = true;
                    }
                    else
                    {
                        int frame = (game.frameTicks/12)%3;
                        drawStack(graphics, leftImage, destX+(cardImage.getWidth()>>1), destY+(cardImage.getHeight()>>2), 0, 2, 2, (frame > 0 ? frame-1 : frame), false, false);
                        drawCardWithRank(graphics, cardImage, valueImage, suitImage, (frame > 1 ? destX : destX+(cardImage.getWidth()>>1)), destY, playedCard);
                        drawStack(graphics, rightImage, destX+(cardImage.getWidth()>>1), destY+(cardImage.getHeight()>>2), 0, 3, 3, frame, false, false);
                        done = false;
                    }
                }
                else
                {
                    // The per-tick distance (start - dest) / 15 is rounded toward zero before it
                    // is multiplied, so the card can stop a few pixels short before the placement
                    // frames take over.
                    int stepY = game.frameTicks*((startY-destY)/15);
                    int stepX = game.frameTicks*((startX-destX)/15);
                    drawStack(graphics, leftImage, startX+(cardImage.getWidth()>>1)-stepX, startY+(cardImage.getHeight()>>2)-stepY, 0, 2, 2, 0, false, false);
                    drawCardWithRank(graphics, cardImage, valueImage, suitImage, startX+(cardImage.getWidth()>>1)-stepX, startY-stepY, playedCard);
                    drawStack(graphics, rightImage, startX+(cardImage.getWidth()>>1)-stepX, startY+(cardImage.getHeight()>>2)-stepY, 0, 3, 3, 0, false, false);
                    done = false;
                }

                // From tick 36 the animation is over and the card joins the trick here, in paint;
                // update sees animDone and moves to 109.
                animDone = done;
                if(animDone == true)
                {
                    trick[trickLength] = playedCard;
                    trickLength++;
                    for(int k = 0; k < trickLength; k++)
                        drawCardWithRank(graphics, cardImage, valueImage, suitImage, trickSlotX[k]+offsetX, ((height-cardImage.getHeight()) >> 1)+offsetY, trick[k]);
                }
            }

            // When the human takes the trick, the four-frame vertical strip bonusImage plays
            // during the sweep, advancing every 3 ticks and holding its last frame.
            if((state == 123) && (currentPlayer == 0))
            {
                drawStack(graphics, bonusImage, ((width-(bonusImage.getWidth()>>1))>>1)+offsetX, ((height-cardImage.getHeight()) >> 1)+offsetY, 0, 4, 4, ((game.frameTicks/3 > 3) ? 3 : game.frameTicks/3), false, true);
            }

            // The computer's card in flight is drawn from the second frame of state 124, after its
            // start position has been set.
            if((state == 124))
            {
                if(game.frameTicks > 11)
                    drawCardWithRank(graphics, cardImage, valueImage, suitImage, animX, animY, playedValue);
            }

            // A one-character marker next to the seat whose turn it is; nothing is drawn while
            // contractor is a talon seat.
            if(playerCount > 2)
            {

                String s1 = "";
                int x = 0;
                int y = 0;

                if(contractor == 0)
                {
                    y = buttonBounds[3][1]-game.lineHeight;
                    x = buttonBounds[3][0]+(buttonImage.getWidth()>>1);
                    s1 = "}";
                }
                else if(contractor == 2)
                {
                    y = buttonBounds[1][1]+(buttonImage.getHeight()>>2);
                    x = buttonBounds[1][0]+(buttonImage.getWidth()>>1);
                    s1 = "{";
                }
                else if(contractor == 1)
                {
                    y = buttonBounds[0][1]+game.lineHeight;
                    x = buttonBounds[0][0]+buttonImage.getWidth();
                    s1 = "<";
                }
                else if(contractor == 3)
                {
                    y = buttonBounds[2][1]+game.lineHeight;
                    x = buttonBounds[2][0]+game.measureText(">", 0);
                    s1 = ">";
                }

                if(contractor != leadSeat)
                    game.drawText(graphics, s1, x-game.measureText(">", 0), y, 0, 12, 0, 0);
            }
            else
            {
                int y = 0;
                int x = 0;
                if(contractor == 0)
                {
                    y = buttonBounds[3][1]-game.lineHeight;
                    x = buttonBounds[3][0]+(buttonImage.getWidth()>>1);
                }
                else if(contractor == 2)
                {
                    y = buttonBounds[1][1]+(buttonImage.getHeight()>>2);
                    x = buttonBounds[1][0]+(buttonImage.getWidth()>>1);
                }

                // With two players only seats 0 and 2 play, so only their two markers exist.
                if((contractor != leadSeat) && (contractor != partnerSeat))
                    game.drawText(graphics, contractor == 0 ? "}" : "{", x-game.measureText(">", 0), y, 0, 12, 0, 0);

            }

        }
        else if((state == 111) || (state == 120))
        {
            // Totals list, shown once the result message is hidden: a name and total for each
            // playing seat, the human's in a different text style.
            if(!messageShown)
            {
                graphics.fillRect(0,0, width, height);
                game.drawScreen(graphics, "");

                int i13 = height >> 2;

                for(int k = 0; k < 4; k++)
                {
                    // Talon seats are stepped over. With two players, seat 3 steps k to 4, which
                    // ends the loop.
                    if(playerCount == 3)
                    {
                        if(k == leadSeat)
                        {
                            k++;
                            if(k >= playerCount+1) break;
                        }

                    }
                    else if(playerCount == 2)
                    {
                        if((k == leadSeat) || (k == partnerSeat))
                        {
                            k++;
                            if(k >= playerCount+1) break;
                        }

                    }

                    String s1 = "";

                    if(k != 0)
                        s1 = opponentNames[k-1];
                    else
                        s1 = game.nameText;

                    // The name is centred: (width - text width) >> 1.
                    game.drawText(graphics, s1, width-game.measureText(s1, 0)>>1, i13, 0, (k == 0 ? 12 : 8), 0, 0);
                    i13 += game.lineHeight;

                    s1 = ""+totals[k];

                    game.drawText(graphics, s1, width-game.measureText(s1, 0)>>1, i13, 0, (k == 0 ? 12 : 8), 0, 0);

                    i13 += game.lineHeight << 1;
                }

                // The popup covers the totals only when the match is over.
                if((popup != null) && (roundOver))
                    popup.paint(graphics, true);
            }
        }

        // Reward picture: a solid fill, the picture centred, a banner on the first showing of a
        // new picture, then the border and the prompt text.
        if(state == 48)
        {
            game.drawScreen(graphics, "");

            graphics.setColor(0x4C2604);
            graphics.fillRect(0,0, this.width, this.height);

            if (pictureImage != null)
                graphics.drawImage(pictureImage, (width - pictureImage.getWidth()) >> 1, ((height - pictureImage.getHeight()) >> 1), 0x14);
            // The banner shows only for the first 45 ticks after the newest picture is reached.
            if (firstPicture)
                if (game.frameTicks < 45)
                {
                    String text = "";
                    text = text + "" + game.lookupText(180) + "\\N";
                    game.drawImageText(graphics, frameImage, text, (width - (width / 10)));
                }
            GameScreen.drawTiledBorder(graphics, tableImage, width, height);
            game.drawText(graphics, game.lookupText(181), (width - game.measureText(game.lookupText(181), 0)) >> 1, (height - game.lineHeight) - (game.lineHeight >> 1), 0, 20, 0, 0);
        }


        // The message box comes last, over whatever the state drew.
        if((messageShown) && (message != null))
            game.drawImageText(graphics, frameImage, message, width);

    }
}
