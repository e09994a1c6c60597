import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's record, shown in a framed box over the totals when a match is over.
 */
public final class ResultPopup {

    private GameScreen game;
    private Image frame;
    private String text;

    public ResultPopup(GameScreen game) {
        this.game = game;
        frame = game.loadImage("FR");
    }

    /**
     * Reads the record again: contracts made, matches won, the highest contract and the deals played.
     */
    public void update() {
        // text stays null until update runs, so call it before the first paint.
        text = game.nameText + "\\N" + game.lookupText(205) + " " + game.contractsMade + "\\N" + game.lookupText(206) + " "
                + game.matchesWon + "\\N" + game.lookupText(207) + " " + game.highestBid + "\\N" + game.lookupText(208) + " "
                + game.dealsPlayed;
    }

    public void paint(Graphics graphics, boolean framed) {
        // Nothing is drawn unless framed is true and the FR picture loaded.
        if(framed && frame != null) {
            // The box width is nine tenths of the screen: 240 gives 216.
            game.drawImageText(graphics, frame, text, game.screenWidth - game.screenWidth / 10);
        }
    }
}
