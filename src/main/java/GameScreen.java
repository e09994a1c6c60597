/*
 * Drives the program's screens as a numbered stage machine: setStage drops the old images, loads
 * what the new stage needs through loadStageImages and builds its list or text; tick reads the key
 * flags and moves between stages; drawFrame paints the current stage. Stages 11 and 126 are handed
 * to menuScreen. A bitmap font read from resources is drawn by drawText and measured, wrapped or
 * clipped by measureText, wrapText and clipText, and every list on screen is one shared widget
 * built by setupMenu, moved by handleInput and painted by drawMenuRows. Persistent values live in
 * the inherited settings array and are written out with applySettings. Stage 1 must run its load
 * steps in order, because lookupText needs the text table from step 2 and all layout needs the
 * font metrics from step 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Uses the inherited screenWidth, screenHeight, stage, ready, settings array, key flags such as
 * okPressed, fireHeld and backPressed, and helpers such as loadImage, openData, loadMusic,
 * clearKeys, setScore, exitApp and applySettings.
 */
public final class GameScreen extends AppController {

    /**
     * True when music is wanted. Stage 6 sets it from its two rows and command 6 flips it;
     * playTrack starts nothing while it is false.
     */
    private boolean musicOn;
    /**
     * Kept equal to settings[3]. playTrack plays only when it is 1, and every music toggle sets it
     * to 1 before saving it.
     */
    public int soundMode;
    /**
     * Index into musicTracks of the track now playing, or -1 for none; stopTrack calls stop only
     * when it is not -1.
     */
    private int currentTrack;
    /**
     * Four tracks loaded at load step 5. Index 0 is requested by the menu stages and index 3 by
     * the pause list.
     */
    private MusicTrack[] musicTracks;
    /**
     * Stage that the stage 7 transition frame enters once it has been shown for a few ticks.
     */
    private int nextStage;
    /**
     * One-shot flag read by setStage: when set, the next setStage loads the target's images,
     * records the target in nextStage and shows stage 7 instead. Stage 7 then calls setStage again
     * with the flag cleared, and that call does the real setup.
     */
    private boolean pendingStart;
    /**
     * Font sheet whose glyphs sit in cells stacked in columns; drawText shows one cell at a time
     * through the clip.
     */
    private Image fontImage;
    private Image fontAltImage;
    /**
     * Advance width in pixels for each byte code. Codes never listed in the font data stay 0 and
     * so add no advance.
     */
    private byte[] glyphWidths;
    /**
     * Left edge of each glyph's column in the font image; glyphYOffsets below holds the top of its
     * cell. drawText subtracts both so the glyph lands at the pen.
     */
    private short[] glyphXOffsets;
    /**
     * Width of each font column and of the clip window drawText opens for every glyph.
     */
    private byte glyphClipWidth;
    private byte spaceWidth;
    /**
     * Height of one glyph cell and of a text line; bar heights, row heights and box sizes are
     * derived from it.
     */
    public byte lineHeight;
    private short[] glyphYOffsets;
    /**
     * Per text id: the start of its string in the text resource in the upper 16 bits and a 16-bit
     * value read with it in the lower bits. lookupText uses only the upper part.
     */
    private int[] glyphTable;
    /**
     * Text resource reader left open after load step 2. lookupText seeks it, so its position
     * changes with every lookup.
     */
    private DataReader dataReader;
    private Image pictureImage;
    private Image background;
    private Image panelImage;
    private Image headerImage;
    private Image logoImage;
    private int bgColor;
    private int textColor;
    /**
     * Ticks since the current stage began. setStage resets it except for stages 11 and 19, and
     * tick does not advance it in stage 19. Timeouts and blinking marks, visible while frameTicks
     * & 7 is above 3, read it.
     */
    public int frameTicks;
    /**
     * Progress of the stage 1 loading sequence, 0 to 12; setStage resets it to 0.
     */
    private int loadStep;
    /**
     * Height of the soft-key bar at the bottom, lineHeight + 4 from load step 3. Most boxes and
     * lists are inset by it.
     */
    private int bottomBarHeight;
    /**
     * Horizontal inset of lists and text panels. It is 8 from load step 3, and stage 6 changes it
     * to centre on topBanner plus 5.
     */
    private int margin;
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    /**
     * Whether drawFrame draws the soft-key labels at all.
     */
    private boolean hasLabels;
    /**
     * Command id of each row of the list being shown, written by whatever builds the list. tick
     * looks up commandIds[selectedRow] to decide what a key press does. Sixteen entries, allocated
     * at load step 3.
     */
    private int[] commandIds;
    /**
     * Holds a command id until selectCommand turns it into that command's row, which setupMenu
     * then receives as the starting selection. Stages that return to a list store their own stage
     * number here, so the cursor comes back on the row that led to them.
     */
    private int selectedCommand;
    /**
     * Scrolling text box used by the text stages. configure sets its text and box before it is
     * updated and painted.
     */
    private ScrollText textRenderer;
    /**
     * Arguments of the last setLabels call. Stage 30 replays them when it returns to the previous
     * stage without a reload.
     */
    private int savedLeftId;
    private int savedRightId;
    private int savedCenterId;
    private boolean savedBarOnTop;
    /**
     * Targets of the stage 30 panel built by showTextPanel. Confirm enters backStage through
     * setStage. Back enters forwardStage, with a full reload only when hasForward is set;
     * otherwise it just switches the stage number and replays the saved labels.
     */
    private int backStage;
    private int forwardStage;
    private boolean hasForward;
    /**
     * When set, drawFrame repaints the bottom bar over the stage before it draws the labels.
     */
    private boolean barOnTop;
    /**
     * Object that runs stages 11 and 126. It is created on the first entry to either, kept across
     * pauses, and dropped together with its images when stage 8 is entered.
     */
    private MenuScreen menuScreen;
    /**
     * Y where lists and text begin below the header; set on entering stage 1.
     */
    private int contentTop;
    private MIDlet midlet;
    /**
     * Options of stage 35 and their current indices. The empty entries are filled from the text
     * table when stage 35 is entered, while seat and concession options are literal. tick cycles
     * each index and showOptions reads them.
     */
    private String[] seatCounts = {"2", "3", "4"};
    private int seatIndex = 1;
    private String[] strengthOptions = {"", "", "", ""};
    private int strengthIndex = 1;
    private String[] concedeOptions = {"0", "1", "2"};
    private int concedeIndex = 1;
    private String[] redealOptions = {"", "17", "19"};
    private int redealIndex = 1;
    private String[] talonOptions = {"", ""};
    private int talonIndex = 1;
    private String[] limitOptions = {"", ""};
    private int limitIndex = 1;
    /**
     * While true, the stage 9 list includes the card design row (command 41); hasTableDesignRow
     * does the same for the table design row (command 46).
     */
    private boolean hasCardDesignRow = true;
    private int cardDesign = 1;
    private boolean soundOn = false;
    private boolean hasTableDesignRow = true;
    /**
     * Current table design, saved in settings[101]; cardDesign uses settings[102]. The background,
     * logo and stage 2 picture names are built by appending tableDesign, so 2 gives B2.
     */
    private int tableDesign = 1;
    /**
     * Fifteen values mirrored in settings[20] to [34].
     */
    public int[] scoreTable;
    /**
     * Eighteen flags mirrored in settings[40] to [57]. Flag 0 enables strength 3, flags 2, 10 and
     * 16 enable card designs 2 to 4, and flags 6 and 14 enable table designs 2 and 3.
     */
    public int[] unlockFlags;
    /**
     * Border that drawTiledBorder draws around the whole screen. frameImageAlt is the piece sheet
     * for the centred boxes drawn by drawFramedBox.
     */
    private Image frameImage;
    private Image frameImageAlt;
    /**
     * When true, the list is caption/value pairs: odd rows up to visibleLimit carry the row banner
     * and even ones are drawn indented.
     */
    private boolean alternateRows;
    /**
     * Last row drawn in pair style. It is also the point past which stage 35 moves the cursor by
     * one row instead of two.
     */
    private int visibleLimit;
    /**
     * Whether stage 9 or 35 shows its help box over the list.
     */
    private boolean showHelp;
    /**
     * Seven editable name letters, with a space meaning blank. They are saved to settings[80] to
     * [86], and settings[87] is set once a name has been saved.
     */
    private char[] nameChars;
    /**
     * Name built from nameChars. Confirming in stage 122 leaves out blanks, while loading from
     * settings keeps them.
     */
    public String nameText;
    /**
     * Letter being edited, clamped to 0..6.
     */
    private int nameCursor;
    /**
     * Character code under the cursor while editing: 65 to 90, or 64 for a blank.
     */
    private int currentChar;
    /**
     * Counters mirrored in settings[60] to [74] in field order, from matchesPlayed to
     * doubleMarriages; totalPoints uses settings[92].
     */
    public int matchesPlayed;
    public int contractsMade;
    public int matchesWon;
    public int highestBid;
    public int fewestDeals;
    public int averageScore;
    public int marriages60;
    public int marriages40;
    public int marriages80;
    public int marriages100;
    public int pairsSplit;
    public int contractsAt100;
    public int dealsPlayed;
    public int bestDefence;
    public int doubleMarriages;
    public int totalPoints;
    /**
     * Either 0 or 16, saved in settings[99] and passed to MenuScreen when it is created.
     */
    private int fixedGameType;
    /**
     * Label strings saved when a pause starts and put back when it ends.
     */
    private String savedLeftLabel;
    private String savedRightLabel;
    /**
     * Counts every tick, paused or not; reset on entering stage 1.
     */
    public int frameCounter;
    private boolean showResult;
    /**
     * Number of pictures stage 48 can cycle through: the smaller of settings[110] - 1 and
     * settings[19], computed on entering stage 8.
     */
    private int pictureCount;
    /**
     * Picture shown by stage 48, wrapping between 0 and pictureCount - 1.
     */
    private int pictureIndex;
    /**
     * Names of the picture resources that loaded during load step 0, packed from index 0.
     */
    public String[] pictureNames;
    /**
     * Box of the current list, as given to setupMenu.
     */
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    /**
     * Number of rows drawn at once, never more than the row count.
     */
    private int visibleRows;
    /**
     * Row under the cursor, used as an index into both rowLabels and commandIds.
     */
    public int selectedRow;
    /**
     * Row that stage 9 restores after it is rebuilt. It is set before a table design change and
     * reset to 0 by any other stage 9 command and on entering stage 8.
     */
    private int lastRow;
    /**
     * First row drawn. handleInput keeps selectedRow between scrollOffset and scrollOffset +
     * visibleRows - 1.
     */
    private int scrollOffset;
    /**
     * Y of the first drawn row, placed so the drawn rows sit centred in the list box.
     */
    private int listTop;
    /**
     * Row pitch: banner height + rowGap when a banner is set, otherwise lineHeight + rowGap.
     */
    private int rowHeight;
    private int textPadding;
    /**
     * drawText flags: textStyle is used for the selected row and textAnchor for the other rows and
     * marks.
     */
    private int textStyle;
    private int textAnchor;
    private int rowGap;
    private int alignMode;
    private int itemPad;
    /**
     * Full measured width of each row label; it decides whether a row is shortened with "..." or
     * scrolled. rowTextX holds the x of the label as placed, possibly shortened.
     */
    private int[] rowTextWidths;
    private int[] rowTextX;
    private String[] rowLabels;
    /**
     * Banner images drawn behind list rows. topBanner is loaded once and kept across stages, and
     * setupMenu stores its two image arguments here.
     */
    private Image topBanner;
    private Image bottomBanner;
    /**
     * Left edge of the row banner, and the offset that centres a text line vertically within it.
     */
    private int iconX;
    private int iconYOffset;
    private int tileWidth;
    private boolean tiled;
    /**
     * Marquee for a selected label wider than the list: scrollWait counts ticks before moving,
     * scrollPos is the shift (0 or less), and scrollSpeed is the signed step per tick, starting at
     * scrollStep.
     */
    private int scrollWait;
    private int cursorWidth;
    private int scrollSpeed;
    private int scrollPos;
    private int scrollStep = 2;
    private int scrollDelay = 50;
    /**
     * setupMenu sets this to 1 every time, so once any list has been built, handleInput and
     * drawMenuRows take their multi-row branches.
     */
    private int singleColumn;

    /**
     * Loads the images stage forStage needs by testing the stage number against fixed lists.
     * setStage clears these fields first, so each stage starts with only what is loaded here.
     * topBanner, frameImageAlt and, for stages 19, 11, 48 and 122, frameImage are loaded only
     * while null, so a pause opened by showPauseMenu keeps what stage 11 already holds.
     */
    private void loadStageImages(int forStage) {
        if(forStage == 1 || forStage == 5) {
            pictureImage = loadImage("T2");
        }

        if(forStage == 1 || forStage == 6 || forStage == 5) {
            headerImage = loadImage("M1");
            loadImage("M2");
        }

        if(forStage == 11) {
            logoImage = loadImage(new StringBuffer().append("L").append(tableDesign).toString());
        }

        if(forStage == 2) {
            pictureImage = loadImage(new StringBuffer().append("T").append(tableDesign).toString());
        }

        // Backdrop and bottom panel drawn by drawScreen; in stage 11 the backdrop height also sets
        // the logo position.
        if(forStage == 11 || forStage == 33 || forStage == 31 || forStage == 35 || forStage == 34 || forStage == 40 || forStage == 36 || forStage == 37 || forStage == 38 || forStage == 39 || forStage == 14 || forStage == 13 || forStage == 9 || forStage == 125 || forStage == 122 || forStage == 6 || forStage == 8) {
            background = loadImage(new StringBuffer().append("B").append(tableDesign).toString());
            panelImage = loadImage("P");
        }

        // Row banner used by setupMenu. setStage never clears it, so after the first load it is
        // kept for good.
        if((forStage == 19 || forStage == 35 || forStage == 14 || forStage == 9 || forStage == 125 || forStage == 6 || forStage == 8) && topBanner == null) {
            topBanner = loadImage("BT");
        }

        if(forStage == 33 || forStage == 31 || forStage == 35 || forStage == 34 || forStage == 40 || forStage == 36 || forStage == 37 || forStage == 38 || forStage == 39 || forStage == 14 || forStage == 13 || forStage == 9 || forStage == 125 || forStage == 8) {
            headerImage = loadImage("M1");
            loadImage("M2");
            frameImage = loadImage("FR1");
        }

        if((forStage == 9 || forStage == 125 || forStage == 35 || forStage == 19) && frameImageAlt == null) {
            frameImageAlt = loadImage("FR");
        }

        if(forStage == 31 || forStage == 33) {
            loadImage("SI");
        }

        // Stage 19 is entered from stage 11 without setStage, so the border already loaded for
        // stage 11 stays in place.
        if((forStage == 19 || forStage == 11 || forStage == 48 || forStage == 122) && frameImage == null) {
            frameImage = loadImage("FR1");
        }

    }


    /**
     * Starts over from the intro picture. currentTrack becomes -1 so the next playTrack treats
     * nothing as playing, then stage 4 runs, whose tick moves on to the loading stage 1 after 50
     * ticks or on OK.
     */
    public final void restart() {
        currentTrack = -1;
        setStage(4);
    }

    /**
     * Kept for stage 13, which reads the MIDlet-Name and MIDlet-Version application properties
     * through it.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sets the soft-key labels from text ids, where -1 means "no label". With centerId == -1 the
     * center label is cleared and the left and right labels are shown. Otherwise the center label
     * is shown as well. The arguments are also saved so that stage 30 can restore the labels when
     * it goes back.
     */
    public final void setLabels(int leftId, int rightId, int centerId, boolean onTop) {
        // The saved copies are written before any early return, so stage 30 can replay even an all
        // -1 call.
        barOnTop = onTop;
        hasLabels = false;
        savedLeftId = leftId;
        savedRightId = rightId;
        savedCenterId = centerId;
        savedBarOnTop = barOnTop;
        if(centerId == -1) {
            // With all three ids -1, hasLabels stays false and the old strings are left in place
            // but not drawn.
            if(leftId == -1 && rightId == -1) {
                return;
            }

            centerLabel = "";
            hasLabels = true;
            if(leftId == -1) {
                leftLabel = "";
            } else {
                leftLabel = lookupText(leftId);
            }

            if(rightId == -1) {
                rightLabel = "";
            } else {
                rightLabel = lookupText(rightId);
            }

            return;
        }

        // Left and right are still filled when a center label exists, because stages 9 and 35 draw
        // all three together.
        centerLabel = lookupText(centerId);
        if(leftId == -1) {
            leftLabel = "";
        } else {
            leftLabel = lookupText(leftId);
        }

        if(rightId == -1) {
            rightLabel = "";
        } else {
            rightLabel = lookupText(rightId);
        }

        hasLabels = true;
    }

    /**
     * Shows body in a scrolling box and switches straight to stage 30 without setStage, so keys
     * are not cleared and only the panel images loaded here replace the stage's own. text and
     * center become the left and right label strings directly, so the saved label ids still
     * describe the stage being left. Confirm enters from and back enters forward; for example the
     * stage 8 exit row passes from 22 and forward 8, so confirm reaches exitApp and back returns
     * to the untouched stage 8 list.
     */
    private void showTextPanel(String body, String text, String center, int from, int forward, boolean has) {
        if(text != "" || center != "") {
            leftLabel = text;
            rightLabel = center;
            hasLabels = true;
        }

        background = loadImage(new StringBuffer().append("B").append(tableDesign).toString());
        panelImage = loadImage("P");
        headerImage = loadImage("M1");
        loadImage("M2");
        frameImage = loadImage("FR1");
        // Box inset by margin at the sides and by bottomBarHeight top and bottom. A 176 by 208
        // screen with margin 8 and a 14 px bar gives a 160 by 180 box at (8, 14).
        textRenderer.configure(body, margin, bottomBarHeight, screenWidth - (margin << 1),
                screenHeight - (bottomBarHeight << 1), 16, 0, 1, 0);
        textRenderer.setText(body);
        frameTicks = 0;
        hasForward = has;
        backStage = from;
        forwardStage = forward;
        // Set directly, because setStage(30) would clear the panel images and labels just set.
        stage = 30;
    }

    /**
     * Reads font resource "FS": space width, line height and column width, then (code, width) byte
     * pairs until a -1 byte. Glyphs fill the font image top to bottom in cells lineHeight tall,
     * and when the next cell would reach the image height, the next glyph starts a new column
     * glyphClipWidth to the right. Example: lineHeight 10 and an image 100 high give ten glyphs
     * per column, with the eleventh at x = glyphClipWidth, y = 0.
     */
    private void loadFont() {
        fontImage = loadImage("FS1");
        fontAltImage = super.loadImage("FS1", "FS2", 0, null);
        DataReader reader = openData("FS");
        spaceWidth = reader.readByte();
        lineHeight = reader.readByte();
        glyphWidths = new byte[256];
        int column = 0;
        glyphClipWidth = reader.readByte();
        glyphXOffsets = new short[256];
        glyphYOffsets = new short[256];

        for(int i = 0; i < 256; ++i) {
            glyphWidths[i] = 0;
        }

        int code = 0;
        int row = 0;

        // glyphs are laid out in columns of the font image
        byte value;
        // Code 255 cannot be listed, since its byte reads as -1, the end marker.
        while(code != -1 && (value = reader.readByte()) != -1) {
            code = value & 255;
            glyphWidths[code] = reader.readByte();
            glyphYOffsets[code] = (short)row;
            row += lineHeight;
            glyphXOffsets[code] = (short)column;
            if(row >= fontImage.getHeight()) {
                row = 0;
                column += glyphClipWidth;
            }
        }

        // The space gets its own width and a y offset of 8000, which moves the font image far
        // above the clip window, so a space advances the pen but draws nothing.
        glyphWidths[32] = spaceWidth;
        glyphYOffsets[32] = 8000;
    }

    /**
     * Builds the text index from resource "T_EN": a count byte, then for each entry the low byte
     * of a value, the text id, the high byte and the string itself. The reader position after the
     * three bytes, where the string starts, is shifted into the upper 16 bits, and readString then
     * skips past the string. There are at most 255 entries with ids 0 to 255, and a later entry
     * with the same id replaces an earlier one.
     */
    private void loadGlyphTable(boolean unused) {
        glyphTable = new int[256];
        dataReader = openData("T_EN");
        int count = dataReader.readByte() & 255;

        for(int i = 0; i < count; ++i) {
            int low = dataReader.readByte() & 255;
            int id = dataReader.readByte() & 255;
            int value = (dataReader.readByte() & 255) << 8 | low;
            // Example: a string starting at 1200 stores 1200 << 16 | value, and lookupText gets
            // 1200 back with >> 16. Positions from 32768 up would set the sign bit and come back
            // negative, so strings must start below that.
            glyphTable[id] = value | dataReader.position << 16;
            dataReader.readString();
        }

    }

    /**
     * Seeks the shared reader to the string start stored for id and reads it, so it must not
     * interleave with other use of dataReader. Ids never listed have entry 0 and seek to position
     * 0. Valid only after load step 2.
     */
    public final String lookupText(int id) {
        dataReader.position = glyphTable[id] >> 16;
        String text = dataReader.readString();
        return text;
    }

    /**
     * Draws body glyph by glyph: for each character it clips to a glyphClipWidth by lineHeight
     * window at the pen and draws the whole font image shifted so that glyph's cell falls inside.
     * The clip is left on the last glyph, so later drawing sets its own clip. flags of 4 or less
     * gain 16, and the results 12 and 20 use fontAltImage: the selected list row passes 4 and gets
     * it, while other rows pass 0 and get the main font.
     */
    public final void drawText(Graphics graphics, String body, int x, int y, int extraSpacing, int flags, int align, int width) {
        Image fontImage = this.fontImage;
        byte textHeight = this.lineHeight;
        byte[] glyphWidths = this.glyphWidths;
        short[] glyphYOffsets = this.glyphYOffsets;
        int yPos = y;
        int textLen = body.length();
        if(textLen <= 0) {
            return;
        }

        byte clipWidth = this.glyphClipWidth;
        short[] glyphXOffsets = this.glyphXOffsets;
        if(flags <= 4) {
            flags += 16;
        }

        if(flags == 12 || flags == 20) {
            fontImage = fontAltImage;
        }

        int spacing = 0;
        // align 1 centres in width and align 2 right-aligns, both by moving x; align 3 spreads the
        // extra width over the gaps. Example for 2: the right soft key passes x = -4 and width =
        // screenWidth - label width, so a 40 px label on a 176 px screen starts at 132 and ends at
        // 172.
        if(align == 1) {
            x += width >> 1;
        } else if(align == 2) {
            x += width;
        } else if(align == 3 && textLen > 1) {
            // Extra advance per gap in fixed point: width 20 over five characters gives (20 << 12)
            // / 4 = 20480, which is 5 px per gap.
            spacing = 0 + (width << 12) / (textLen - 1);
            if(spacing < 0) {
                spacing = 0;
            }
        }

        // x position in 20.12 fixed point
        int xFixed = x << 12;

        for(int i = 0; i < textLen; ++i) {
            // Only the low byte of each char indexes the font tables, so codes above 255 use the
            // glyph of their low byte.
            int code = body.charAt(i) & 255;
            int drawX = xFixed >> 12;
            graphics.setClip(drawX, y, clipWidth, textHeight);
            graphics.drawImage(fontImage, drawX - glyphXOffsets[code], yPos - glyphYOffsets[code], 20);
            xFixed += (glyphWidths[code] << 12) + spacing;
        }

    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces, with the two-character
     * sequence \N forcing a break; each character adds its width plus spacing. The first pass
     * sizes the array that the second fills, so both passes must make the same decisions, and a
     * change to one must be copied to the other. A line overflows when the width at a later space
     * or at the last character exceeds maxWidth; the loop then rewinds to the earlier space, so
     * the next line starts after it. A single word wider than maxWidth stays on one line.
     */
    public final String[] wrapText(String text, int maxWidth, int spacing) {
        int gap = spacing;
        byte[] widths = glyphWidths;
        int length = text.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        boolean lineBreak = false;

        // first pass counts the lines; "\N" in the text forces a break
        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 255];
            // A space is only recorded as a break point, unless the text since the previous space
            // already overflows, in which case the break goes at that previous space.
            if(ch == ' ') {
                if(lastSpace != -1) {
                    if(lineWidth > maxWidth) {
                        lineBreak = true;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if(i == length - 1) {
                if(lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    lineBreak = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if(ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if(lineWidth > maxWidth && lastSpace != -1) {
                    lineBreak = true;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    lineBreak = true;
                    ++i;
                    lastSpace = -1;
                }
            }

            int nextWidth;
            if(!lineBreak && i != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                // A line ends here because a break was chosen or the last character was reached,
                // and the width restarts from 0.
                ++lineCount;
                nextWidth = 0;
                lineBreak = false;
            }

            lineWidth = nextWidth + gap;
        }

        String[] lines = new String[lineCount];
        int width = 0;
        int lineStart = 0;
        int nextStart = 0;
        int spaceAt = -1;
        int widthAtBreak = 0;
        int lineIndex = 0;
        String line = "";
        boolean breakHere = false;

        // second pass collects the text of each line
        for(int i = 0; i < length; ++i) {
            // Example with every glyph 6 wide, spacing 0 and maxWidth 30 on "AB CD EF": the space
            // at index 5 is reached at width 30, which is not over, so it becomes the break point.
            // At the last character 42 + 6 > 30, so the line is cut to "AB CD" and scanning
            // resumes at index 6, giving ["AB CD", "EF"].
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 255];
            if(ch == ' ') {
                if(spaceAt != -1) {
                    if(width > maxWidth) {
                        breakHere = true;
                        int lineEnd = spaceAt - 1;
                        nextStart = spaceAt + 1;
                        i = spaceAt;
                        width = widthAtBreak;
                        spaceAt = -1;
                        // line holds everything since lineStart, so cutting at lineEnd - lineStart
                        // + 1 keeps the text before the break space and drops the word after it,
                        // which the rewound loop reads again.
                        line = line.substring(0, lineEnd - lineStart + 1);
                    } else {
                        spaceAt = i;
                        widthAtBreak = width;
                    }
                } else {
                    spaceAt = i;
                    widthAtBreak = width;
                }
            } else if(i == length - 1) {
                if(spaceAt != -1 && width + charWidth > maxWidth) {
                    breakHere = true;
                    int lineEnd = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    i = spaceAt;
                    width = widthAtBreak;
                    spaceAt = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                }
            } else if(ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if(width > maxWidth && spaceAt != -1) {
                    breakHere = true;
                    int lineEnd = spaceAt - 1;
                    nextStart = spaceAt + 1;
                    i = spaceAt;
                    width = widthAtBreak;
                    spaceAt = -1;
                    line = line.substring(0, lineEnd - lineStart + 1);
                } else {
                    breakHere = true;
                    // The backslash is never appended because breakHere is set, and nextStart
                    // skips both characters of \N.
                    nextStart = i + 2;
                    ++i;
                    spaceAt = -1;
                }
            }

            int nextWidth;
            if(!breakHere && i != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                nextWidth = width + charWidth;
            } else {
                if(!breakHere) {
                    // The last character is appended here unless this step chose a break; in that
                    // case the rewound loop reaches it again.
                    line = new StringBuffer().append(line).append(ch).toString();
                }

                lines[lineIndex] = line;
                ++lineIndex;
                nextWidth = 0;
                breakHere = false;
                lineStart = nextStart;
                line = "";
            }

            width = nextWidth + gap;
        }

        return lines;
    }

    /**
     * Pixel width of text: glyph widths plus spacing between each neighbouring pair. Widths 6 and
     * 7 with spacing 1 give 14. An empty string gives -spacing, which is 0 for the usual spacing
     * of 0.
     */
    public final int measureText(String text, int spacing) {
        int length = text.length();
        int total = (length - 1) * spacing;

        for(int i = 0; i < length; ++i) {
            total += glyphWidths[text.charAt(i) & 255];
        }

        return total;
    }

    /**
     * Returns the part of text visible in a window maxWidth wide when the text starts offset
     * pixels from the window's left edge, where offset is 0 or negative. Characters starting left
     * of the window are skipped, and collecting stops before the first character that would run
     * past maxWidth. Example with glyphs 6 wide: offset -10 skips the glyphs starting at -10 and
     * -4 and keeps text from the one at 2.
     */
    public final String clipText(String text, int offset, int spacing, int unused, int maxWidth) {
        byte[] widths = glyphWidths;
        int length = text.length();
        if(length <= 0) {
            return "";
        }

        String result = "";

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            int charWidth = widths[ch & 255] + spacing;
            if(offset >= 0) {
                maxWidth -= charWidth;
                if(maxWidth < 0) {
                    return result;
                }

                result = new StringBuffer().append(result).append(ch).toString();
            }

            offset += charWidth;
        }

        return result;
    }

    /**
     * Returns where the first character kept by clipText starts inside the window, which is 2 in
     * the clipText example, so the caller can draw the kept part at its scrolled position. An
     * empty string, or text that never reaches 0, gives 0; an offset already 0 or more is returned
     * unchanged.
     */
    public final int textOffset(String text, int offset, int spacing, int unused) {
        byte[] widths = glyphWidths;
        int length = text.length();
        if(length <= 0) {
            return 0;
        }

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            int charWidth = widths[ch & 255] + spacing;
            if(offset >= 0) {
                return offset;
            }

            offset += charWidth;
        }

        return 0;
    }

    /**
     * Frames a width by height area from an image cut into a 3 by 3 grid of tiles image.getWidth()
     * / 3 on a side in both directions. It draws the four corners, then repeats the middle top and
     * bottom pieces along those edges and the middle side pieces down both sides. The image sits 2
     * px beyond each outer edge, so two pixels of its outer border are cut off. A 24 px image
     * gives 8 px tiles, and a 176 px wide screen gets top pieces at x = 8, 16, and so on up to
     * 160. A null image draws nothing.
     */
    public static void drawTiledBorder(Graphics graphics, Image image, int width, int height) {
        if(image != null) {
            int tile = image.getWidth() / 3;
            graphics.setClip(0, 0, tile, tile);
            graphics.drawImage(image, -2, -2, 20);
            graphics.setClip(width - tile, 0, tile, tile);
            graphics.drawImage(image, width - image.getWidth() + 2, -2, 20);
            graphics.setClip(0, height - tile, tile, tile);
            graphics.drawImage(image, -2, height - image.getHeight() + 2, 20);
            graphics.setClip(width - tile, height - tile, tile, tile);
            graphics.drawImage(image, width - image.getWidth() + 2, height - image.getHeight() + 2, 20);

            for(int x = tile; x < width - tile; x += tile) {
                graphics.setClip(x, 0, tile, tile);
                graphics.drawImage(image, x - tile, -2, 20);
                graphics.setClip(x, height - tile, tile, tile);
                graphics.drawImage(image, x - tile, height - image.getHeight() + 2, 20);
            }

            for(int y = tile; y < height - tile; y += tile) {
                graphics.setClip(0, y, tile, tile);
                graphics.drawImage(image, -2, y - tile, 20);
                graphics.setClip(width - tile, y, tile, tile);
                graphics.drawImage(image, width - image.getWidth() + 2, y - tile, 20);
            }

        }
    }

    /**
     * Switches to newStage. The old stage's images are dropped and the collector runs twice around
     * a 100 ms sleep before anything new loads, so those images can be reclaimed first; keys are
     * cleared so the press that chose the stage does not act again in it. Stages 11 and 19 keep
     * frameTicks and their labels, which lets a resumed pause return to stage 11 as it was. ready
     * stays false until the setup is done.
     */
    public final void setStage(int newStage) {
        ready = false;
        stage = newStage;
        background = null;
        panelImage = null;
        headerImage = null;
        logoImage = null;
        frameImage = null;
        frameImageAlt = null;
        pictureImage = null;
        clearKeys();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        runtime.gc();
        if(newStage != 11 && newStage != 19) {
            frameTicks = 0;
        }

        loadStep = 0;
        if(stage != 19 && stage != 11) {
            setLabels(-1, -1, -1, false);
        }

        loadStageImages(stage);
        if(pendingStart) {
            // The stage 7 frame shows center label 8 over the bar. Stage 7's tick then calls
            // setStage(nextStage), which clears and reloads the same images because pendingStart
            // is now false.
            pendingStart = false;
            nextStage = newStage;
            stage = 7;
            setLabels(-1, -1, 8, true);
            ready = true;
            return;
        }

        // menuScreen survives pauses, so only the first entry creates it, from the current option
        // indices, game type and designs.
        if(stage == 11) {
            headerImage = null;
            if(menuScreen == null) {
                menuScreen = new MenuScreen(this, seatIndex, talonIndex, limitIndex,
                        redealIndex, concedeIndex, strengthIndex, fixedGameType, cardDesign, tableDesign);
            }

            // The match is told how many reward pictures were shown, taken from settings slot 110.
            menuScreen.pictureCount = super.settings[110];
            textRenderer.configure(lookupText(203), margin, bottomBarHeight,
                    screenWidth - (margin << 1), screenHeight - (bottomBarHeight << 1), 16, 0, 1, 0);
        } else if(stage == 126) {
            // Stage 126 stops the music first and reuses an existing menuScreen by putting it in
            // state 104.
            stopTrack();
            if(menuScreen == null) {
                menuScreen = new MenuScreen(this, seatIndex, talonIndex, limitIndex,
                        redealIndex, concedeIndex, strengthIndex, fixedGameType, cardDesign, tableDesign);
            } else {
                menuScreen.setState(104);
            }

            textRenderer.configure(lookupText(203), margin, bottomBarHeight,
                    screenWidth - (margin << 1), screenHeight - (bottomBarHeight << 1), 16, 0, 1, 0);
        } else if(stage == 12) {
            // Stage 12 runs the whole stage 11 setup through a nested call; afterwards this call
            // only sets ready.
            setStage(11);
        } else if(stage == 1) {
            // Allocates the name buffer and the mirrored arrays before the load steps fill them.
            // On screens taller than 170, contentTop is the header height plus a quarter of it
            // plus 4, otherwise 15; a header 40 high gives 40 + 10 + 4 = 54.
            nameChars = new char[7];
            nameText = "";
            nameCursor = 0;
            currentChar = 0;
            frameCounter = 0;
            unlockFlags = new int[18];
            scoreTable = new int[15];
            if(screenHeight > 170 && headerImage != null) {
                int gap = headerImage.getHeight() / 4;
                contentTop = headerImage.getHeight() + gap + 4;
            } else {
                contentTop = 15;
            }
        } else if(stage == 4) {
            pictureImage = loadImage("VLOGOS");
        } else if(stage == 122) {
            // Needs nameChars from stage 1. The left label shows text 3 and the right label text
            // 5.
            currentChar = nameChars[nameCursor];
            setLabels(3, 5, -1, false);
        } else if(stage == 6) {
            // Sound mode 0 in settings slot 3 means unset and is stored as 1. After this, it is never
            // 0.
            if(super.settings[3] == 0) {
                soundMode = 1;
                super.settings[3] = soundMode;
            } else {
                soundMode = super.settings[3];
            }

            textRenderer = new ScrollText(this);
            if(topBanner != null) {
                margin = (screenWidth - topBanner.getWidth() >> 1) + 5;
            }

            textRenderer = new ScrollText(this);
            if(topBanner != null) {
                margin = (screenWidth - topBanner.getWidth() >> 1) + 5;
            }

            // Stage 6 offers two rows, commands 1 and 2, which tick uses to set musicOn. With
            // screenHeight over 170, a header 40 high and lineHeight 10, the intro text box starts
            // at y 58 and the list at 88, three lines lower.
            String[] items = new String[2];
            items[0] = lookupText(1);
            commandIds[0] = 1;
            items[1] = lookupText(2);
            commandIds[1] = 2;
            alternateRows = false;
            int top;
            if(screenHeight > 170) {
                top = 12;
            } else {
                top = 8;
            }

            // The list is four banner heights tall when a banner exists, else two bar heights.
            // selectedCommand is used directly as the row here, and load step 0 set it to 0.
            setupMenu(margin, top * 3 / 2 + headerImage.getHeight() + lineHeight * 3, screenWidth - (margin << 1),
                    topBanner != null ? topBanner.getHeight() << 2 : bottomBarHeight << 1,
                    items, 2, 0, 0, 4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
            textRenderer.configure(lookupText(0), 0, top * 3 / 2 + headerImage.getHeight(),
                    screenWidth, lineHeight << 2, 16, 0, 1, 0);
            setLabels(3, -1, -1, false);
        } else if(stage == 5) {
            // Without the stage 5 picture, the nested setStage(8) builds the main list instead.
            if(pictureImage == null) {
                setStage(8);
            }

            playTrack(0);
        } else if(stage == 8) {
            playTrack(0);
            lastRow = 0;
            showResult = false;
            // Example: settings[110] = 4 and settings[19] = 2 give pictureCount 2, the smaller of
            // 3 and 2.
            if(super.settings[110] - 1 <= super.settings[19]) {
                pictureCount = super.settings[110] - 1;
            } else {
                pictureCount = super.settings[19];
            }

            // Entering stage 8 releases menuScreen and the images it holds, so the next stage 11
            // or 126 creates a new one.
            if(menuScreen != null) {
                menuScreen.buttonImage = null;
                menuScreen.cardImage = null;
                menuScreen.suitImage = null;
                menuScreen.valueImage = null;
                menuScreen.tableImage = null;
                menuScreen.scoreImage = null;
                menuScreen.bonusImage = null;
                menuScreen.frameImage = null;
                menuScreen.pointerImage = null;
                menuScreen.pictureImage = null;
                menuScreen.leftImage = null;
                menuScreen = null;
            }

            // The number of rows counted here must match the items filled below: 6 fixed rows plus
            // one each for "continue" (slot 5) and the gallery (slot 110 > 1).
            int count = 0;
            ++count;
            if(super.settings[5] > 0) {
                ++count;
            }

            if(super.settings[110] - 1 > 0) {
                ++count;
            }

            ++count;
            ++count;
            ++count;
            ++count;
            ++count;
            String[] items = new String[count];
            // Rows in order: command 35, then 12 and 48 when present, then 6, 9, 14, 13 and 22.
            // Except for 6 and 35, tick enters the stage with the same number as the command, or
            // for 22 asks first.
            int index = 0;
            items[0] = lookupText(17);
            commandIds[index++] = 35;
            if(super.settings[5] > 0) {
                items[index] = lookupText(7);
                commandIds[index++] = 12;
            }

            if(super.settings[110] - 1 > 0) {
                items[index] = lookupText(30);
                commandIds[index++] = 48;
            }

            if(!musicOn) {
                items[index] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
            } else {
                items[index] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
            }

            commandIds[index++] = 6;
            items[index] = lookupText(10);
            commandIds[index++] = 9;
            items[index] = lookupText(15);
            commandIds[index++] = 14;
            items[index] = lookupText(16);
            commandIds[index++] = 13;
            items[index] = lookupText(4);
            commandIds[index] = 22;
            textRenderer.configure(lookupText(204), 0, 0, screenWidth, screenHeight, 16, 0, 1, 0);
            // Turns the remembered command id into its row in the new list. Back from stage 14
            // with both optional rows present finds command 14 at row 5.
            selectCommand(selectedCommand);
            alternateRows = false;
            // The list runs from contentTop down to one and a half bar heights above the bottom.
            setupMenu(margin, contentTop, screenWidth - (margin << 1),
                    screenHeight - contentTop - bottomBarHeight - (bottomBarHeight >> 1), items, 2, 0, 0,
                    4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
            setLabels(3, -1, -1, false);
        } else if(stage != 9 && stage != 125) {
            if(stage == 13) {
                // Stage 13's text starts with the upper-cased application name and version from
                // the MIDlet properties, joined with \N sequences that wrapText turns into line
                // breaks, followed by text 200.
                String header = (new StringBuffer()).append(midlet.getAppProperty(
                        "MIDlet-Name").toUpperCase()).append("\\N").append(lookupText(179)).append(
                        " ").append(midlet.getAppProperty("MIDlet-Version").toUpperCase()).append(
                        "\\N\\N").toString();
                String body = (new StringBuffer()).append(header).append(lookupText(200)).toString();
                setLabels(-1, 5, -1, false);
                // Text boxes of the text stages are inset by a tenth of the width on each side: a
                // 176 px screen gives x 17 and width 141.
                textRenderer.configure(body, screenWidth / 10, contentTop + bottomBarHeight, screenWidth -
                        screenWidth / 5, screenHeight - contentTop - (bottomBarHeight << 1), 16, 0, 1, 0);
            } else if(stage == 14) {
                // Four rows whose command ids, 36 to 39, are also the stages that show their
                // texts.
                String[] items = new String[4];
                items[0] = lookupText(40);
                commandIds[0] = 36;
                items[1] = lookupText(42);
                commandIds[1] = 37;
                items[2] = lookupText(44);
                commandIds[2] = 38;
                items[3] = lookupText(46);
                commandIds[3] = 39;
                selectCommand(selectedCommand);
                alternateRows = false;
                setupMenu(margin, contentTop + bottomBarHeight, screenWidth - (margin << 1), screenHeight -
                        contentTop - (bottomBarHeight << 1), items, 2, 0, 0, 4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
                setLabels(3, 5, -1, false);
            } else if(stage == 36 || stage == 37 || stage == 38 || stage == 39) {
                setLabels(-1, 5, -1, false);
                String body = "";
                if(stage == 36) {
                    body = lookupText(41);
                } else if(stage == 37) {
                    body = lookupText(43);
                } else if(stage == 38) {
                    body = lookupText(45);
                } else if(stage == 39) {
                    body = lookupText(47);
                }

                textRenderer.configure(body, screenWidth / 10, contentTop + bottomBarHeight,
                        screenWidth - screenWidth / 5, screenHeight - contentTop - (bottomBarHeight << 1), 16, 0, 1, 0);
            } else if(stage == 48) {
                background = loadImage(new StringBuffer().append("B").append(tableDesign).toString());
                panelImage = loadImage("P");
                // With no pictures nothing is loaded, pictureImage stays null, and drawFrame shows
                // only the fill and marks.
                if(pictureCount != 0) {
                    System.out.println((new StringBuffer()).append("actualPicture ").append(
                            pictureNames[pictureIndex]).toString());
                    pictureImage = loadImage(pictureNames[pictureIndex]);
                }
            } else if(stage == 15) {
                setLabels(-1, 5, -1, false);
                textRenderer.configure(lookupText(201), screenWidth / 10, contentTop + bottomBarHeight,
                        screenWidth - screenWidth / 5, screenHeight - contentTop - (bottomBarHeight << 1), 16, 0, 1, 0);
            } else if(stage == 40) {
                setLabels(-1, 5, -1, false);
                textRenderer.configure(lookupText(163), screenWidth / 10, contentTop + bottomBarHeight,
                        screenWidth - screenWidth / 5, screenHeight - contentTop - (bottomBarHeight << 1), 16, 0, 1, 0);
            } else if(stage == 35) {
                // Strength option 3 (custom) is labelled only once unlockFlags[0] is 1. The strength
                // cycle in tick also stops at index 2 until then.
                strengthOptions[0] = lookupText(24);
                strengthOptions[1] = lookupText(25);
                strengthOptions[2] = lookupText(26);
                if(unlockFlags[0] == 1) {
                    strengthOptions[3] = lookupText(29);
                }

                redealOptions[0] = lookupText(51);
                talonOptions[0] = lookupText(14);
                talonOptions[1] = lookupText(36);
                limitOptions[0] = lookupText(54);
                limitOptions[1] = lookupText(55);
                // Each visit restarts from the same defaults, with strength index 0 and its preset
                // values.
                seatIndex = 1;
                strengthIndex = 0;
                concedeIndex = 2;
                redealIndex = 2;
                talonIndex = 1;
                limitIndex = 1;
                strengthIndex = 0;
                // showOptions rebuilds the pair list from these indices and leaves the cursor on
                // row 1, the first value row.
                showOptions(false);
                setLabels(3, 5, -1, false);
                showHelp = false;
                selectedRow = 1;
            } else if(stage == 22) {
                exitApp();
            }
        } else {
            // Options list for stages 9 and 125. The card and table design rows exist while
            // hasCardDesignRow and hasTableDesignRow are set, and the count must match the rows
            // filled below.
            int count = 0;
            ++count;
            if(hasCardDesignRow) {
                ++count;
            }

            if(hasTableDesignRow) {
                ++count;
            }

            ++count;
            String[] items = new String[count];
            int index = 0;
            if(!musicOn) {
                items[0] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
            } else {
                items[0] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
            }

            commandIds[index++] = 6;
            if(hasCardDesignRow) {
                items[index] = (new StringBuffer()).append(lookupText(38)).append(" ").append(cardDesign).toString();
                commandIds[index++] = 41;
            }

            if(hasTableDesignRow) {
                items[index] = (new StringBuffer()).append(lookupText(164)).append(" ").append(tableDesign).toString();
                commandIds[index++] = 46;
            }

            items[index] = lookupText(187);
            commandIds[index] = 125;
            selectCommand(selectedCommand);
            alternateRows = false;
            setupMenu(margin, contentTop + bottomBarHeight, screenWidth - (margin << 1),
                    screenHeight - contentTop - (bottomBarHeight << 1), items, 2, 0,
                    0, 4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
            setLabels(190, 5, -1, false);
            showHelp = false;
            selectedRow = lastRow;
            // Center text 15 is offered only while the cursor is on a design row; tick swaps the
            // labels the same way when the row changes.
            if(commandIds[selectedRow] != 41 && commandIds[selectedRow] != 46) {
                setLabels(3, 5, -1, false);
            } else {
                setLabels(3, 5, 15, false);
            }
        }

        ready = true;
    }

    /**
     * Stops the playing track, if any, and marks none as playing.
     */
    private void stopTrack() {
        if(currentTrack != -1) {
            musicTracks[currentTrack].stop();
            currentTrack = -1;
        }

    }

    /**
     * Switches music. Requesting the track already playing does nothing, except -1, which always
     * stops. A new track plays only when soundMode is 1 and musicOn is set, so with sound off every
     * call just stops. Tracks 0 and 3 are passed -1 and the others 1.
     */
    public final void playTrack(int track) {
        if(track != currentTrack || track == -1) {
            stopTrack();
            if(currentTrack == -1 && soundMode == 1 && track != -1 && musicOn) {
                if(track != 0 && track != 3) {
                    musicTracks[track].play(1);
                } else {
                    musicTracks[track].play(-1);
                }

                currentTrack = track;
            }

        }
    }

    /**
     * In stage 11 this opens the pause list directly, setting stage 19 without setStage, so
     * menuScreen and its images stay loaded and drawFrame paints them under the pause box; the
     * label strings are saved for resuming. In any other stage it only asks for track 0, which
     * does nothing if track 0 is already playing.
     */
    public final void handleBack() {
        clearKeys();
        if(stage == 11) {
            stopTrack();
            savedLeftLabel = leftLabel;
            savedRightLabel = rightLabel;
            showPauseMenu();
            stage = 19;
        } else {
            playTrack(0);
        }
    }

    /**
     * Music stops only in stage 11; other stages keep playing.
     */
    public final void onHide() {
        if(stage == 11) {
            stopTrack();
        }

    }

    /**
     * Runs one step of the current stage: it reads the inherited key flags, acts, and usually
     * returns right after a stage change so nothing else runs that tick. A branch clears the key
     * flags it acts on, so one press acts once. Stages 11 and 126 go to menuScreen.update in the
     * final branch.
     */
    public final void tick() {
        if(stage != 19) {
            ++frameTicks;
        }

        ++frameCounter;
        if(stage != 11 && stage != 126) {
            if(stage == 19) {
                handleInput();
                // Labels are set on every paused tick, which also overwrites the ids that stage 30
                // replays; texts 1 and 2 show while the pause list is up.
                setLabels(1, 2, -1, false);
                if(confirmPressed || okPressed || fireHeld) {
                    fireHeld = false;
                    okPressed = false;
                    confirmPressed = false;
                    switch(commandIds[selectedRow]) {
                        // Music toggle: musicOn flips in each branch, soundMode ends at 1 and is
                        // saved in settings[3], and the row label is rebuilt with text 36 for on
                        // or 14 for off. Music starts only in the branch that turns musicOn on.
                        case 6: {
                            if(!musicOn) {
                                musicOn = true;
                                soundMode = 1;
                                playTrack(0);
                            } else if(soundMode == 1) {
                                stopTrack();
                                musicOn = false;
                                soundMode = 1;
                                musicOn = false;
                            } else {
                                musicOn = false;
                                soundMode = 1;
                                playTrack(0);
                            }

                            super.settings[3] = soundMode;
                            applySettings();
                            String label;
                            if(!musicOn) {
                                label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
                            } else {
                                label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
                            }

                            setRowText(selectedRow, label);
                            return;
                        }
                        case 42: {
                            if(soundOn) {
                                soundOn = false;
                            } else {
                                soundOn = true;
                            }

                            String label = (new StringBuffer()).append(lookupText(39)).append(" : ").append(soundOn ? lookupText(36) : lookupText(14)).toString();
                            setRowText(selectedRow, label);
                            return;
                        }
                        // Puts back the saved label strings and re-enters stage 11. setStage skips
                        // both the label reset and the frameTicks reset for stage 11, so the game
                        // resumes with those labels.
                        case 43:
                            backPressed = false;
                            leftLabel = savedLeftLabel;
                            rightLabel = savedRightLabel;
                            setStage(11);
                            return;
                        case 44:
                            // Setting settings[5] to 1 makes the stage 8 list include the row with
                            // command 12.
                            pendingStart = true;
                            super.settings[5] = 1;
                            applySettings();
                            setStage(8);
                            return;
                        case 45:
                            super.settings[5] = 1;
                            applySettings();
                            // Asks on the panel first: confirm reaches stage 22, which calls
                            // exitApp, and back returns to stage 19 as it was.
                            showTextPanel(lookupText(204), lookupText(1), lookupText(2), 22, 19, false);
                            break;
                        default:
                            break;
                    }

                    return;
                }

                if(backPressed) {
                    backPressed = false;
                    leftLabel = savedLeftLabel;
                    rightLabel = savedRightLabel;
                    setStage(11);
                    return;
                }
            } else if(stage != 16 && stage != 17) {
                if(stage == 1) {
                    // Each load step waits until frameTicks passes the delay, so steps run every
                    // third tick. Step 11 waits 61 ticks, leaving the finished loading screen
                    // visible before stage 6.
                    int delay = 2;
                    if(loadStep == 11) {
                        delay = 60;
                    }

                    if(frameTicks > delay) {
                        frameTicks = 0;
                        if(loadStep == 0) {
                            selectedCommand = 0;
                            // settings[0] is 0 until this branch sets it to 1, so the branch runs
                            // once for a fresh settings store. It seeds the score table for two
                            // slots, zeroes every counter, flag and design, and writes them to
                            // their slots; otherwise the saved values are copied back into the
                            // fields.
                            if(super.settings[0] == 0) {
                                super.settings[0] = 1;

                                for(int slot = 0; slot < 2; ++slot) {
                                    setScore(10000, "MIKE ", slot);
                                    setScore(9000, "ANNE ", slot);
                                    setScore(8000, "TIM  ", slot);
                                    setScore(7000, "TERRY", slot);
                                    setScore(6000, "KATE ", slot);
                                    setScore(5000, "PAUL ", slot);
                                    setScore(4000, "PETER", slot);
                                    setScore(3000, "LUCY ", slot);
                                }

                                super.settings[4] = 1;
                                super.settings[5] = 0;
                                super.settings[11] = 0;
                                matchesPlayed = 0;
                                contractsMade = 0;
                                matchesWon = 0;
                                highestBid = 0;
                                fewestDeals = 0;
                                averageScore = 0;
                                marriages60 = 0;
                                marriages40 = 0;
                                marriages80 = 0;
                                marriages100 = 0;
                                pairsSplit = 0;
                                contractsAt100 = 0;
                                dealsPlayed = 0;
                                bestDefence = 0;
                                doubleMarriages = 0;
                                totalPoints = 0;
                                fixedGameType = 0;
                                cardDesign = 1;
                                tableDesign = 1;
                                super.settings[101] = tableDesign;
                                super.settings[102] = cardDesign;
                                super.settings[99] = fixedGameType;
                                super.settings[92] = totalPoints;
                                super.settings[60] = matchesPlayed;
                                super.settings[61] = contractsMade;
                                super.settings[62] = matchesWon;
                                super.settings[63] = highestBid;
                                super.settings[64] = fewestDeals;
                                super.settings[65] = averageScore;
                                super.settings[66] = marriages60;
                                super.settings[67] = marriages40;
                                super.settings[68] = marriages80;
                                super.settings[69] = marriages100;
                                super.settings[70] = pairsSplit;
                                super.settings[71] = contractsAt100;
                                super.settings[72] = dealsPlayed;
                                super.settings[73] = bestDefence;
                                super.settings[74] = doubleMarriages;

                                // unlockFlags and scoreTable were allocated on entering stage 1,
                                // so their lengths of 18 and 15 fix the slot ranges 40 to 57 and
                                // 20 to 34.
                                for(int i = 0; i < unlockFlags.length; ++i) {
                                    unlockFlags[i] = 0;
                                    super.settings[i + 40] = unlockFlags[i];
                                }

                                for(int i = 0; i < scoreTable.length; ++i) {
                                    scoreTable[i] = 0;
                                    super.settings[i + 20] = scoreTable[i];
                                }

                                super.settings[110] = 1;
                                applySettings();
                            } else {
                                matchesPlayed = super.settings[60];
                                contractsMade = super.settings[61];
                                matchesWon = super.settings[62];
                                highestBid = super.settings[63];
                                fewestDeals = super.settings[64];
                                averageScore = super.settings[65];
                                marriages60 = super.settings[66];
                                marriages40 = super.settings[67];
                                marriages80 = super.settings[68];
                                marriages100 = super.settings[69];
                                pairsSplit = super.settings[70];
                                contractsAt100 = super.settings[71];
                                dealsPlayed = super.settings[72];
                                bestDefence = super.settings[73];
                                doubleMarriages = super.settings[74];
                                totalPoints = super.settings[92];

                                for(int i = 0; i < unlockFlags.length; ++i) {
                                    unlockFlags[i] = super.settings[i + 40];
                                }

                                for(int i = 0; i < scoreTable.length; ++i) {
                                    scoreTable[i] = super.settings[i + 20];
                                }

                                fixedGameType = super.settings[99];
                                tableDesign = super.settings[101];
                                cardDesign = super.settings[102];
                            }

                            pictureNames = new String[10];
                            int found = 0;

                            // Tries picture resources B01 to B09 and keeps the names that load,
                            // packed. If only B01 and B03 load, pictureNames begins B01, B03 and
                            // settings[19] becomes 2.
                            for(int i = 1; i < 10; ++i) {
                                if(loadImage(new StringBuffer().append("B0").append(i).toString()) != null) {
                                    pictureNames[found] = new StringBuffer().append("B0").append(i).toString();
                                    ++found;
                                }
                            }

                            super.settings[19] = found;
                            applySettings();
                        }

                        // Font first, then text table, then anything that measures or looks up
                        // text: step 3 derives the bar height from lineHeight and step 4 calls
                        // lookupText.
                        if(loadStep == 1) {
                            loadFont();
                        }

                        if(loadStep == 2) {
                            loadGlyphTable(true);
                        }

                        if(loadStep == 3) {
                            commandIds = new int[16];
                            // Resource "C" holds three ints. The first is stored as bgColor, the
                            // second is skipped, and the third is the label text colour.
                            DataReader reader = openData("C");
                            bgColor = reader.readInt();
                            reader.readInt();
                            textColor = reader.readInt();
                            setLabels(-1, -1, -1, false);
                            bottomBarHeight = lineHeight + 4;
                            margin = 8;
                        }

                        if(loadStep == 4) {
                            // With no saved name, text 165 is taken, truncated or padded with
                            // spaces to seven letters. Otherwise the letters come back from
                            // settings[80] to [86], and nameText keeps any blanks.
                            if(super.settings[87] == 0) {
                                nameText = lookupText(165);

                                int i;
                                for(i = 0; i < nameText.length(); ++i) {
                                    if(i >= 0 && i < 7) {
                                        nameChars[i] = nameText.charAt(i);
                                    }
                                }

                                for(; i < 7; ++i) {
                                    if(i >= 0 && i < 7) {
                                        nameChars[i] = ' ';
                                    }
                                }
                            } else {
                                for(int i = 0; i < 7; ++i) {
                                    if(i >= 0 && i < 7) {
                                        nameChars[i] = (char)super.settings[i + 80];
                                        nameText = (new StringBuffer()).append(nameText).append("").append(nameChars[i]).toString();
                                    }
                                }
                            }
                        }

                        if(loadStep == 5) {
                            // Index 0 is requested by the menu stages and index 3 by the pause
                            // list.
                            musicTracks = new MusicTrack[4];
                            musicTracks[0] = loadMusic("MMENU");
                            musicTracks[1] = loadMusic("WIN");
                            musicTracks[2] = loadMusic("LOSE");
                            musicTracks[3] = loadMusic("INGAME");
                        }

                        // Last step: the stage 6 menu. Steps 6 to 11 load nothing and only advance
                        // the progress bar.
                        if(loadStep == 12) {
                            setStage(6);
                        }

                        ++loadStep;
                        return;
                    }
                } else if(stage == 4) {
                    // The intro picture stays for 50 ticks unless OK is pressed.
                    if(frameTicks > 50 || okPressed) {
                        setStage(1);
                        return;
                    }
                } else if(stage == 122) {
                    // Up and down move between the seven letters, clamped to 0..6; left and right
                    // change the letter.
                    if(upPressed || upHeld) {
                        upHeld = false;
                        upPressed = false;
                        --nameCursor;
                    }

                    if(downPressed || downHeld) {
                        downHeld = false;
                        downPressed = false;
                        ++nameCursor;
                    }

                    if(nameCursor > 6) {
                        nameCursor = 6;
                    } else if(nameCursor < 0) {
                        nameCursor = 0;
                    }

                    currentChar = nameChars[nameCursor];
                    // '@' (64) stands for a blank while editing
                    if(32 == currentChar) {
                        currentChar = 64;
                    }

                    if(!leftPressed && !leftHeld) {
                        if(rightPressed || rightHeld) {
                            rightHeld = false;
                            rightPressed = false;
                            ++currentChar;
                        }
                    } else {
                        leftHeld = false;
                        leftPressed = false;
                        --currentChar;
                    }

                    // Codes wrap between 64 and 90, with 64 standing for blank. Z plus right gives
                    // 91, which wraps to blank, and blank plus left gives 63, which wraps to Z.
                    if(currentChar > 90) {
                        currentChar = 64;
                    } else if(currentChar < 64) {
                        currentChar = 90;
                    }

                    if(currentChar != 64) {
                        nameChars[nameCursor] = (char)currentChar;
                    } else {
                        nameChars[nameCursor] = ' ';
                    }

                    if(confirmPressed || okPressed || fireHeld) {
                        super.settings[87] = 1;
                        nameText = "";

                        int firstUsed;
                        // Finds the first non-blank letter; reaching 7 means the whole name is
                        // blank.
                        for(firstUsed = 0; firstUsed < 7 && ' ' == nameChars[firstUsed]; ++firstUsed) {
                        }

                        // All seven letters are saved, with blanks as spaces, while nameText keeps
                        // only the non-blank ones, so the letters A, blank, B give "AB".
                        if(firstUsed != 7) {
                            for(int i = 0; i < 7; ++i) {
                                super.settings[i + 80] = nameChars[i];
                                if(' ' != nameChars[i]) {
                                    nameText = (new StringBuffer()).append(nameText).append("").append(nameChars[i]).toString();
                                }
                            }
                        } else {
                            // An all-blank name falls back to text 165, saved from slot 80 on and
                            // padded with code 32.
                            nameText = lookupText(165);

                            int i;
                            for(i = 0; i < nameText.length(); ++i) {
                                super.settings[i + 80] = nameText.charAt(i);
                            }

                            for(; i < 7; ++i) {
                                super.settings[i + 80] = 32;
                            }
                        }

                        applySettings();
                        fireHeld = false;
                        okPressed = false;
                        confirmPressed = false;
                        // A confirmed name leads on to the stage 35 options.
                        setStage(35);
                    }

                    // Back returns to stage 8 without saving; selectedRow = 0 then overrides the
                    // row that setStage selected.
                    if(backPressed) {
                        setStage(8);
                        selectedRow = 0;
                        return;
                    }
                } else if(stage == 6) {
                    handleInput();
                    textRenderer.update();
                    // Row 1 (command 1) turns music on and row 2 turns it off; either one goes on
                    // to stage 5.
                    if(confirmPressed || okPressed || fireHeld) {
                        fireHeld = false;
                        okPressed = false;
                        confirmPressed = false;
                        switch(commandIds[selectedRow]) {
                            case 1:
                                musicOn = true;
                                setStage(5);
                                return;
                            case 2:
                                musicOn = false;
                                setStage(5);
                                break;
                            default:
                                break;
                        }

                        return;
                    }
                } else if(stage == 5) {
                    // Stage 5 ends after 110 ticks or on OK or fire.
                    if(fireHeld || okPressed || frameTicks > 110) {
                        setStage(8);
                        return;
                    }
                } else if(stage == 7) {
                    // frameTicks was reset when stage 7 began, so the transition frame lasts five
                    // ticks.
                    if(frameTicks > 4) {
                        setStage(nextStage);
                        return;
                    }
                } else if(stage == 8) {
                    handleInput();
                    if(confirmPressed || okPressed || fireHeld) {
                        fireHeld = false;
                        okPressed = false;
                        confirmPressed = false;
                        // Most commands here are stage numbers: they set pendingStart and enter
                        // that stage through the stage 7 frame.
                        switch(commandIds[selectedRow]) {
                            // Same music toggle as in the pause list.
                            case 6: {
                                if(!musicOn) {
                                    musicOn = true;
                                    soundMode = 1;
                                    playTrack(0);
                                } else if(soundMode == 1) {
                                    stopTrack();
                                    musicOn = false;
                                    soundMode = 1;
                                    musicOn = false;
                                } else {
                                    musicOn = false;
                                    soundMode = 1;
                                    playTrack(0);
                                }

                                super.settings[3] = soundMode;
                                applySettings();
                                String label;
                                if(!musicOn) {
                                    label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
                                } else {
                                    label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
                                }

                                setRowText(selectedRow, label);
                                return;
                            }
                            case 9:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            case 11:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            // Command 12 enters stage 12, whose setup runs the stage 11 setup.
                            case 12:
                                pendingStart = true;
                                setLabels(-1, -1, -1, false);
                                setStage(commandIds[selectedRow]);
                                return;
                            case 13:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            case 14:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            // The exit row asks first: confirm reaches stage 22, and back returns
                            // to this list unchanged.
                            case 22:
                                showTextPanel(lookupText(204), lookupText(1), lookupText(2), 22, stage, false);
                                return;
                            case 31:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            case 32:
                                pendingStart = true;
                                // fixedGameType is set to 16 here and to 0 for the plain new game.
                                // It is passed to MenuScreen when that is created.
                                fixedGameType = 16;
                                // With settings[5] set, panel text 202 comes first. hasForward is
                                // true here, so back reloads stage 8 instead of returning to the
                                // list as it was.
                                if(super.settings[5] != 0) {
                                    showTextPanel(lookupText(202), lookupText(1), lookupText(2), 122, stage, true);
                                    return;
                                }

                                setStage(122);
                                return;
                            case 33:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                break;
                            case 34:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            case 35:
                                // With settings[5] set, the panel's confirm goes on to name entry
                                // (stage 122) and back returns to this list without a reload.
                                // Otherwise stage 122 is entered at once, and pendingStart is set
                                // after that call, so it applies to the next change, the one
                                // leaving stage 122.
                                fixedGameType = 0;
                                super.settings[99] = fixedGameType;
                                applySettings();
                                if(super.settings[5] != 0) {
                                    showTextPanel(lookupText(202), lookupText(1), lookupText(2), 122, stage, false);
                                    return;
                                }

                                setStage(122);
                                pendingStart = true;
                                return;
                            case 48:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                return;
                            default:
                                break;
                        }

                        return;
                    }
                } else if(stage == 125) {
                    // Stage 125 is the confirmed stats reset. It clears slots 60 to 74 and the
                    // counters, then falls back to stage 9 without reloading.
                    fireHeld = false;
                    okPressed = false;
                    upPressed = false;

                    // Only slots 60 to 74 are cleared; totalPoints in settings[92], the unlock
                    // flags and the score table are kept.
                    for(int i = 0; i < 15; ++i) {
                        super.settings[i + 60] = 0;
                    }

                    matchesPlayed = 0;
                    contractsMade = 0;
                    matchesWon = 0;
                    highestBid = 0;
                    fewestDeals = 0;
                    averageScore = 0;
                    marriages60 = 0;
                    marriages40 = 0;
                    marriages80 = 0;
                    marriages100 = 0;
                    pairsSplit = 0;
                    contractsAt100 = 0;
                    dealsPlayed = 0;
                    bestDefence = 0;
                    doubleMarriages = 0;
                    applySettings();
                    // Stage 125 was entered through setStage, which built the same list as stage
                    // 9, so changing the number is enough.
                    stage = 9;
                    return;
                } else if(stage == 9) {
                    int previousRow = selectedRow;
                    handleInput();
                    // Back returns to stage 8 with the cursor on the row whose command is 9.
                    if(backPressed) {
                        pendingStart = true;
                        selectedCommand = 9;
                        setStage(8);
                    }

                    if(previousRow != selectedRow) {
                        if(commandIds[selectedRow] != 41 && commandIds[selectedRow] != 46) {
                            setLabels(3, 5, -1, false);
                        } else {
                            setLabels(3, 5, 15, false);
                        }
                    }

                    // On a design row, OK and fire toggle the help box and are cleared, so only
                    // the confirm key cycles the design; on other rows all three keys act.
                    if(commandIds[selectedRow] != 41 && commandIds[selectedRow] != 46) {
                        showHelp = false;
                    } else if(okPressed || fireHeld) {
                        fireHeld = false;
                        okPressed = false;
                        if(!showHelp) {
                            showHelp = true;
                        } else {
                            showHelp = false;
                        }
                    }

                    if(confirmPressed || okPressed || fireHeld) {
                        fireHeld = false;
                        okPressed = false;
                        confirmPressed = false;
                        // Any command resets the remembered row; only the table design branch sets
                        // it again before rebuilding.
                        lastRow = 0;
                        showHelp = false;
                        switch(commandIds[selectedRow]) {
                            case 6: {
                                if(!musicOn) {
                                    musicOn = true;
                                    soundMode = 1;
                                    playTrack(0);
                                } else if(soundMode == 1) {
                                    stopTrack();
                                    musicOn = false;
                                    soundMode = 1;
                                    musicOn = false;
                                } else {
                                    musicOn = false;
                                    soundMode = 1;
                                    playTrack(0);
                                }

                                super.settings[3] = soundMode;
                                applySettings();
                                String label;
                                if(!musicOn) {
                                    label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
                                } else {
                                    label = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
                                }

                                setRowText(selectedRow, label);
                                return;
                            }
                            case 41: {
                                // Cycles card designs 1 to 4, skipping locked ones: 2 needs flag
                                // 2, 3 needs flag 10 and 4 needs flag 16. With all three flags 0,
                                // starting from 1 the steps pass 2, 3, 4 and 5 in turn, and 5
                                // wraps to 1.
                                ++cardDesign;
                                if(cardDesign == 2 && unlockFlags[2] == 0) {
                                    ++cardDesign;
                                }

                                if(cardDesign == 3 && unlockFlags[10] == 0) {
                                    ++cardDesign;
                                }

                                if(cardDesign == 4 && unlockFlags[16] == 0) {
                                    ++cardDesign;
                                }

                                if(cardDesign > 4) {
                                    cardDesign = 1;
                                }

                                super.settings[102] = cardDesign;
                                applySettings();
                                String label = (new StringBuffer()).append(lookupText(38)).append(" ").append(cardDesign).toString();
                                setRowText(selectedRow, label);
                                return;
                            }
                            case 42: {
                                soundOn = !soundOn;
                                String label = (new StringBuffer()).append(lookupText(39)).append(" : ").append(soundOn ? lookupText(36) : lookupText(14)).toString();
                                setRowText(selectedRow, label);
                                return;
                            }
                            case 46: {
                                // Cycles table designs 1..3, skipping locked ones: design 2 needs flag
                                // 6 and design 3 needs flag 14. setStage(9) follows because the
                                // background image name depends on tableDesign.
                                ++tableDesign;
                                if(tableDesign == 2 && unlockFlags[6] == 0) {
                                    ++tableDesign;
                                }

                                if(tableDesign == 3 && unlockFlags[14] == 0) {
                                    ++tableDesign;
                                }

                                lastRow = selectedRow;
                                if(tableDesign > 3) {
                                    tableDesign = 1;
                                }

                                super.settings[101] = tableDesign;
                                applySettings();
                                String label = (new StringBuffer()).append(lookupText(164)).append(" ").append(tableDesign).toString();
                                setRowText(selectedRow, label);
                                setStage(9);
                                return;
                            }
                            case 125:
                                // Reset confirmation: confirm enters stage 125, which clears the
                                // counters, and back returns to stage 9 untouched.
                                showTextPanel(lookupText(188), lookupText(1), lookupText(2), 125, stage, false);
                                break;
                            default:
                                break;
                        }

                        return;
                    }
                } else if(stage == 13) {
                    // Stage 13 only scrolls its text; back returns to stage 8 on the row with
                    // command 13.
                    textRenderer.update();
                    if(backPressed) {
                        pendingStart = true;
                        selectedCommand = stage;
                        setStage(8);
                        return;
                    }
                } else if(stage == 14) {
                    // The confirm keys are handled before handleInput, so a press acts on the row
                    // chosen in earlier ticks.
                    if(confirmPressed || okPressed || fireHeld) {
                        fireHeld = false;
                        okPressed = false;
                        confirmPressed = false;
                        switch(commandIds[selectedRow]) {
                            case 36:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                break;
                            case 37:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                break;
                            case 38:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                break;
                            case 39:
                                pendingStart = true;
                                setStage(commandIds[selectedRow]);
                                break;
                            default:
                                break;
                        }
                    }

                    handleInput();
                    if(backPressed) {
                        pendingStart = true;
                        selectedCommand = stage;
                        setStage(8);
                        return;
                    }
                } else if(stage == 36 || stage == 38 || stage == 37 || stage == 39) {
                    textRenderer.update();
                    if(backPressed) {
                        pendingStart = true;
                        // Storing the stage number lets stage 14's selectCommand put the cursor
                        // back on the row that opened this text.
                        selectedCommand = stage;
                        setStage(14);
                        return;
                    }
                } else if(stage == 48) {
                    // With more than one picture, down and up step the index with wrap-around and
                    // re-enter stage 48 so the new picture is loaded. With 3 pictures, down from 2
                    // gives 0 and up from 0 gives 2.
                    if(pictureCount > 1) {
                        if(downPressed) {
                            ++pictureIndex;
                            if(pictureIndex >= pictureCount) {
                                pictureIndex = 0;
                            }

                            pendingStart = true;
                            setStage(48);
                            return;
                        }

                        if(upPressed) {
                            --pictureIndex;
                            if(pictureIndex < 0) {
                                pictureIndex = pictureCount - 1;
                            }

                            pendingStart = true;
                            setStage(48);
                            return;
                        }
                    }

                    if(backPressed) {
                        pendingStart = true;
                        setStage(8);
                        return;
                    }
                } else if(stage == 34 || stage == 15 || stage == 40) {
                    textRenderer.update();
                    if(backPressed) {
                        pendingStart = true;
                        selectedCommand = stage;
                        // Stage 40 returns to stage 32, the others to stage 8.
                        setStage(stage == 40 ? 32 : 8);
                        return;
                    }
                } else if(stage == 35) {
                    int previousRow = selectedRow;
                    // rows alternate caption / value, so the cursor jumps by two
                    if(leftPressed || leftHeld) {
                        scrollWait = 0;
                        scrollPos = 0;
                        scrollSpeed = scrollStep;
                        // Past the pair rows the cursor moves one row at a time. In the summary
                        // layout (visibleLimit 3) right goes 1, 3, 5, 6, 7, 8, and left from 6
                        // gives 5, then 3. In the custom layout every move is two rows, between 1
                        // and 11.
                        if(selectedRow > visibleLimit + 2) {
                            --selectedRow;
                        } else {
                            selectedRow -= 2;
                        }

                        if(selectedRow < 1) {
                            selectedRow = 1;
                        }

                        // When the cursor moves above scrollOffset, the window scrolls up to show
                        // it again.
                        if(selectedRow - scrollOffset <= 0) {
                            scrollOffset = selectedRow - 1;
                            if(scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }

                        leftHeld = false;
                        leftPressed = false;
                        if(selectedRow < 5) {
                            showHelp = false;
                        }
                    }

                    if(rightPressed || rightHeld) {
                        scrollWait = 0;
                        scrollPos = 0;
                        scrollSpeed = scrollStep;
                        if(selectedRow > visibleLimit + 1) {
                            ++selectedRow;
                        } else {
                            selectedRow += 2;
                        }

                        if(selectedRow >= rowLabels.length) {
                            selectedRow = rowLabels.length - 1;
                        }

                        if(selectedRow - scrollOffset >= visibleRows) {
                            scrollOffset = selectedRow - visibleRows + 1;
                        }

                        rightHeld = false;
                        rightPressed = false;
                        if(selectedRow < 5) {
                            showHelp = false;
                        }
                    }

                    if(fireHeld || okPressed) {
                        okPressed = false;
                        fireHeld = false;
                        // Each value row cycles its option list and wraps to 0 after the last
                        // entry. The strength row also loads that preset's concessions, redeal,
                        // talon and point stop and rebuilds the list: strength 3 shows custom rows
                        // and the others show a summary.
                        if(selectedRow == 1) {
                            // Seat count cycles 2, 3, 4 and back to 2.
                            if(seatIndex < seatCounts.length - 1) {
                                ++seatIndex;
                            } else if(seatIndex == seatCounts.length - 1) {
                                seatIndex = 0;
                            }

                            setRowText(selectedRow, seatCounts[seatIndex]);
                        } else if(selectedRow == 3) {
                            // The strength cycle stops one entry earlier while strength 3 is locked.
                            // Example: locked wraps after index 2, unlocked after index 3.
                            if(strengthIndex < strengthOptions.length - (unlockFlags[0] == 1 ? 1 : 2)) {
                                ++strengthIndex;
                            } else if(strengthIndex == strengthOptions.length - (unlockFlags[0] == 1 ? 1 : 2)) {
                                strengthIndex = 0;
                            }

                            setRowText(selectedRow, strengthOptions[strengthIndex]);
                            // Choosing a preset loads its option indices and rebuilds the list.
                            // showOptions moves the cursor to row 1, so it is set back to the
                            // strength row, 3.
                            if(strengthIndex == 0) {
                                concedeIndex = 2;
                                redealIndex = 2;
                                talonIndex = 1;
                                limitIndex = 1;
                                showOptions(false);
                                selectedRow = 3;
                            } else if(strengthIndex == 1) {
                                concedeIndex = 1;
                                redealIndex = 1;
                                talonIndex = 1;
                                limitIndex = 1;
                                showOptions(false);
                                selectedRow = 3;
                            } else if(strengthIndex == 2) {
                                concedeIndex = 0;
                                redealIndex = 0;
                                talonIndex = 0;
                                limitIndex = 0;
                                showOptions(false);
                                selectedRow = 3;
                            } else if(strengthIndex == 3) {
                                showOptions(true);
                                selectedRow = 3;
                            }
                        } else if(selectedRow >= 5 && strengthIndex < 3) {
                            showHelp = !showHelp;
                        } else if(selectedRow == 5 && strengthIndex == 3) {
                            if(concedeIndex < concedeOptions.length - 1) {
                                ++concedeIndex;
                            } else if(concedeIndex == concedeOptions.length - 1) {
                                concedeIndex = 0;
                            }

                            setRowText(selectedRow, concedeOptions[concedeIndex]);
                        } else if(selectedRow == 7 && strengthIndex == 3) {
                            if(redealIndex < redealOptions.length - 1) {
                                ++redealIndex;
                            } else if(redealIndex == redealOptions.length - 1) {
                                redealIndex = 0;
                            }

                            setRowText(selectedRow, redealOptions[redealIndex]);
                        } else if(selectedRow == 9 && strengthIndex == 3) {
                            if(talonIndex < talonOptions.length - 1) {
                                ++talonIndex;
                            } else if(talonIndex == talonOptions.length - 1) {
                                talonIndex = 0;
                            }

                            setRowText(selectedRow, talonOptions[talonIndex]);
                        } else if(selectedRow == 11 && strengthIndex == 3) {
                            if(limitIndex < limitOptions.length - 1) {
                                ++limitIndex;
                            } else if(limitIndex == limitOptions.length - 1) {
                                limitIndex = 0;
                            }

                            setRowText(selectedRow, limitOptions[limitIndex]);
                        }
                    }

                    if(previousRow != selectedRow) {
                        // On any row from 3 on with a preset, center text 15 is offered for the
                        // help box.
                        if(selectedRow >= 3 && strengthIndex < 3) {
                            setLabels(3, 5, 15, false);
                        } else {
                            setLabels(3, 5, -1, false);
                        }
                    }

                    // handleInput runs after the arrows were handled and cleared above, so here it
                    // only advances the marquee of a long label.
                    handleInput();
                    // Confirm clears settings[5] and enters stage 11 through the stage 7 frame.
                    // selectedCommand 35 is also the command of the stage 8 row that leads here,
                    // so back lands on that row.
                    if(confirmPressed) {
                        pendingStart = true;
                        selectedCommand = stage;
                        super.settings[5] = 0;
                        applySettings();
                        setStage(11);
                    }

                    if(backPressed) {
                        pendingStart = true;
                        selectedCommand = stage;
                        setStage(8);
                        return;
                    }
                } else if(stage == 30) {
                    // Back follows forwardStage and confirm follows backStage. Without hasForward,
                    // the previous stage resumes as it was, with its saved label ids replayed.
                    if(backPressed && forwardStage != -1) {
                        if(hasForward) {
                            pendingStart = true;
                            setStage(forwardStage);
                            return;
                        }

                        backPressed = false;
                        setLabels(savedLeftId, savedRightId, savedCenterId, savedBarOnTop);
                        stage = forwardStage;
                        return;
                    }

                    if(confirmPressed && backStage != -1) {
                        pendingStart = true;
                        setStage(backStage);
                    }
                }
            }
        } else {
            // Stages 11 and 126 are updated by menuScreen. Back opens the pause list unless
            // menuScreen.state is 48.
            menuScreen.update();
            if(backPressed) {
                backPressed = false;
                if(menuScreen.state != 48) {
                    savedLeftLabel = leftLabel;
                    savedRightLabel = rightLabel;
                    showPauseMenu();
                    stage = 19;
                }

                return;
            }
        }

    }

    /**
     * Paints the common backdrop: a solid fill, the tiled background, the header or logo, the
     * bottom bar, and an optional title centred at contentTop. The background image is a 3 by 3
     * grid: the first screen row and column of tiles use its top and left pieces, later tiles its
     * middle piece, and then the right column and the row above the bar are redrawn with its right
     * and bottom pieces. An empty body draws no title.
     */
    public final void drawScreen(Graphics graphics, String body) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(bgColor);
        graphics.setColor(1405198);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(background != null) {
            int tileWidth = background.getWidth() / 3;
            int tileHeight = background.getHeight() / 3;

            for(int x = 0; x < screenWidth; x += tileWidth) {
                for(int y = 0; y < screenHeight; y += tileHeight) {
                    graphics.setClip(x, y, tileWidth, tileHeight);
                    // With a 48 px background the tiles are 16 px: the tile at x 0 shows the
                    // image's left column, and every later tile shows its middle column, placed at
                    // x - 16.
                    graphics.drawImage(background, x - (x >= tileWidth ? tileWidth : 0), y - (y >= tileHeight ? tileHeight : 0), 20);
                }
            }

            for(int y = 0; y < screenHeight; y += tileHeight) {
                graphics.setClip(screenWidth - tileWidth, y, tileWidth, tileHeight);
                graphics.drawImage(background, screenWidth - background.getWidth(), y - (y >= tileHeight ? tileHeight : 0), 20);
            }

            for(int x = 0; x < screenWidth; x += background.getWidth() / 3) {
                graphics.setClip(x, screenHeight - bottomBarHeight - tileHeight, tileWidth, tileHeight);
                graphics.drawImage(background, x - (x >= tileWidth ? tileWidth : 0), screenHeight - bottomBarHeight - background.getHeight(), 20);
            }

            graphics.setClip(screenWidth - tileWidth, screenHeight - bottomBarHeight - tileHeight, tileWidth, tileHeight);
            graphics.drawImage(background, screenWidth - background.getWidth(), screenHeight - bottomBarHeight - background.getHeight(), 20);
        }

        // Stages 11, 126 and 19 show the logo half a background height down; other stages show the
        // header only on screens taller than 170.
        if(stage != 11 && stage != 126 && stage != 19) {
            if(headerImage != null && screenHeight > 170) {
                int top = headerImage.getHeight() / 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(headerImage, screenWidth - headerImage.getWidth() >> 1, top, 20);
            }
        } else if(logoImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, background.getHeight() >> 1, 20);
        }

        // Without the panel image, the bar is a plain fill bottomBarHeight tall.
        if(panelImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(panelImage, 0, screenHeight - bottomBarHeight, 20);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(6235400);
            graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }

        if(body == "") {
            return;
        }

        drawText(graphics, body, screenWidth - measureText(body, 0) >> 1, contentTop, 0, 16, 0, 0);
    }

    /**
     * Paints the current stage, then the soft-key labels. Stages 11 and 126 are painted by
     * menuScreen with the border on top. Stage 19 paints menuScreen first and then a framed box
     * holding the pause list, so the paused screen shows around it. Most other stages combine
     * drawScreen, drawTiledBorder, and either drawMenuRows or textRenderer.paint.
     */
    public final void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(stage != 11 && stage != 126) {
            if(stage == 19) {
                menuScreen.paint(graphics);
                if(topBanner != null) {
                    // The pause box is a tenth wider than the banner and six banners tall; without
                    // a banner it is nine tenths of the screen wide and eight bar heights tall.
                    drawFramedBox(graphics, frameImageAlt, topBanner.getWidth() + topBanner.getWidth() / 10, topBanner.getHeight() * 6);
                } else {
                    drawFramedBox(graphics, frameImageAlt, screenWidth - screenWidth / 10, bottomBarHeight << 3);
                }

                drawMenuRows(graphics);
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
            } else if(stage == 1) {
                int top;
                if(screenHeight > 170) {
                    top = 12;
                } else {
                    top = 10;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(65280);
                int progress;
                // progress runs 1 to 12 with loadStep. The top part of the header is always drawn,
                // and the rest is revealed through a clip a tenth of the screen wide plus progress
                // twelfths: on a 176 px screen, step 5 (progress 6) gives 17 + 88 = 105 px.
                if((progress = loadStep + 1) > 12) {
                    progress = 12;
                }

                int half = headerImage.getHeight() >> 1;
                if(headerImage.getWidth() > 180) {
                    half -= 8;
                } else if(headerImage.getWidth() > 130) {
                    half -= 5;
                } else {
                    half -= 2;
                }

                // the lower half of the header is revealed as loading progresses
                graphics.setClip(0, top, screenWidth, half);
                graphics.drawImage(headerImage, screenWidth - headerImage.getWidth() >> 1, top, 20);
                graphics.setClip(0, top + half, screenWidth / 10 + screenWidth * progress / 12, half << 1);
                graphics.drawImage(headerImage, screenWidth - headerImage.getWidth() >> 1, top, 20);
                // Text 175 needs the text table, which exists once loadStep is past 2.
                if(loadStep > 2) {
                    drawText(graphics, lookupText(175), screenWidth - measureText(lookupText(175), 0) >> 1,
                            screenHeight - (lineHeight + 2), 0, 20, 0, 0);
                }
            } else if(stage == 4) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(pictureImage != null) {
                    graphics.drawImage(pictureImage, screenWidth - pictureImage.getWidth() >> 1, screenHeight - pictureImage.getHeight() >> 1, 20);
                }
            } else if(stage == 122) {
                graphics.setColor(0);
                int top = screenHeight - lineHeight * 3 >> 1;
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawScreen(graphics, "");
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                drawText(graphics, lookupText(176), screenWidth - measureText(lookupText(176), 0) >> 1, top, 0, 8, 0, 0);
                int rowY = top + (lineHeight << 1);

                for(int i = 0; i < 7; ++i) {
                    String prefix = "";
                    String letter;
                    if(' ' == nameChars[i]) {
                        letter = (new StringBuffer()).append(prefix).append("-").toString();
                    } else {
                        letter = (new StringBuffer()).append(prefix).append(nameChars[i]).toString();
                    }

                    // Letters sit in seven cells, each as wide as "W", centred on the screen and
                    // within their cells; a blank shows "-". With W 10 px wide on a 176 px screen
                    // the cells start at x 53, and letter i is centred at 58 + 10i.
                    drawText(graphics, letter, (screenWidth - 7 * measureText("W", 0)) / 2 + (measureText("W", 0) >> 1)
                            - (measureText(letter, 0) >> 1) + i * measureText("W", 0), rowY, 0, 8, 0, 0);
                }

                // The "{" glyph marks the cursor's cell one line below the letters.
                drawText(graphics, "{", (screenWidth - 7 * measureText("W", 0)) / 2 + (measureText("W", 0) >> 1)
                        - (measureText("}", 0) >> 1) + nameCursor * measureText("W", 0), rowY + lineHeight + 2, 0, 8, 0, 0);
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
            } else if(stage == 6) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int top;
                if(screenHeight > 170) {
                    top = 12;
                } else {
                    top = 8;
                }

                graphics.drawImage(headerImage, screenWidth - headerImage.getWidth() >> 1, top, 20);
                drawMenuRows(graphics);
                textRenderer.paint(graphics);
            } else if(stage == 5) {
                if(pictureImage != null) {
                    graphics.drawImage(pictureImage, screenWidth - pictureImage.getWidth() >> 1, screenHeight - pictureImage.getHeight() >> 1, 20);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                if(headerImage != null) {
                    graphics.drawImage(headerImage, screenWidth - headerImage.getWidth() >> 1, screenHeight - headerImage.getHeight() - 5, 20);
                }
            } else if(stage == 8) {
                drawScreen(graphics, "");
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                drawMenuRows(graphics);
            } else if(stage == 14) {
                drawScreen(graphics, lookupText(15));
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                drawMenuRows(graphics);
            } else if(stage != 36 && stage != 37 && stage != 38 && stage != 39) {
                if(stage != 34 && stage != 15 && stage != 40 && stage != 13) {
                    if(stage == 48) {
                        drawScreen(graphics, "");
                        // The picture stage covers the backdrop with a solid fill, centres the
                        // picture, and shows arrow glyphs only when there is more than one picture
                        // to step through.
                        graphics.setColor(4990468);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if(pictureImage != null) {
                            graphics.drawImage(pictureImage, screenWidth - pictureImage.getWidth() >> 1, screenHeight - pictureImage.getHeight() >> 1, 20);
                        }

                        if(pictureCount > 1) {
                            drawText(graphics, "<", 6, (screenHeight >> 1) - lineHeight - (lineHeight >> 2), 0, 20, 0, 0);
                            drawText(graphics, ">", screenWidth - 6 - measureText(">", 0), (screenHeight >> 1) - lineHeight - (lineHeight >> 2), 0, 20, 0, 0);
                        }

                        drawText(graphics, "\\", screenWidth - 6 - measureText("\\", 0), screenHeight - lineHeight * 3 / 2, 0, 20, 0, 0);
                        drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                    } else if(stage == 35) {
                        drawScreen(graphics, "");
                        drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                        drawMenuRows(graphics);
                        if(showHelp) {
                            // Help text ids follow the summary rows: row 5 shows text 182 and row
                            // 8 shows text 185. The \N sequences add a near-empty line above and
                            // below the text.
                            String help = (new StringBuffer()).append(" \\N ").append(lookupText(182 + selectedRow - 5)).append(" \\N ")
                                    .toString();
                            if(frameImageAlt != null) {
                                drawImageText(graphics, frameImageAlt, help, screenWidth - screenWidth / 10);
                            }
                        }
                    } else if(stage == 30) {
                        drawScreen(graphics, "");
                        drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                        textRenderer.paint(graphics);
                    } else if(stage != 9 && stage != 125) {
                        if(stage == 7) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        drawScreen(graphics, lookupText(10));
                        drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                        drawMenuRows(graphics);
                        if(showHelp) {
                            String help = (new StringBuffer()).append(" ").append(lookupText(191)).toString();
                            if(frameImageAlt != null) {
                                drawImageText(graphics, frameImageAlt, help, screenWidth - screenWidth / 10);
                            }
                        }
                    }
                } else {
                    String title = "";
                    if(stage == 34) {
                        title = lookupText(48);
                    } else if(stage == 40) {
                        title = lookupText(34);
                    } else if(stage == 15) {
                        title = lookupText(20);
                    } else if(stage == 13) {
                        title = lookupText(16);
                    }

                    drawScreen(graphics, title);
                    drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                    textRenderer.paint(graphics);
                }
            } else {
                drawScreen(graphics, lookupText(15));
                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
                textRenderer.paint(graphics);
            }
        } else {
            menuScreen.paint(graphics);
            drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
        }

        // With barOnTop set, the bottom bar is redrawn over the stage. This is the case for
        // the label shown on the stage 7 transition frame.
        if(hasLabels) {
            if(barOnTop) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(6235400);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                graphics.setColor(textColor);
                graphics.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                if(panelImage != null) {
                    graphics.drawImage(panelImage, 0, screenHeight - bottomBarHeight, 20);
                }

                drawTiledBorder(graphics, frameImage, screenWidth, screenHeight);
            }

            // Labels are centred vertically in the bar: a 14 px bar and 10 px lines place them 2
            // px down.
            int labelY = screenHeight - bottomBarHeight + (bottomBarHeight - lineHeight >> 1);
            // Stages 35 and 9 can show all three labels together; elsewhere a center label
            // replaces the left and right ones.
            if(stage != 35 && stage != 9) {
                if(centerLabel == "") {
                    if(leftLabel != "") {
                        drawText(graphics, leftLabel, 4, labelY, 0, 20, 0, 0);
                    }

                    if(rightLabel != "") {
                        // The right label uses align 2 and ends 4 px from the right edge.
                        drawText(graphics, rightLabel, -4, labelY, 0, 20, 2, screenWidth - measureText(rightLabel, 0));
                    }
                } else if(centerLabel != "") {
                    drawText(graphics, centerLabel, screenWidth - measureText(centerLabel, 0) >> 1, labelY, 0, 20, 0, 0);
                }
            } else {
                if(leftLabel != "") {
                    drawText(graphics, leftLabel, 4, labelY, 0, 20, 0, 0);
                }

                if(rightLabel != "") {
                    drawText(graphics, rightLabel, -4, labelY, 0, 20, 2, screenWidth - measureText(rightLabel, 0));
                }

                if(centerLabel != "") {
                    drawText(graphics, centerLabel, screenWidth - measureText(centerLabel, 0) >> 1, labelY, 0, 20, 0, 0);
                }
            }
        }

    }

    /**
     * Builds the pause list over the running menuScreen without setStage. It loads stage 19's
     * images and lists command 43 (back to stage 11), 6 (music), 44 and 45, then switches music to
     * track 3.
     */
    private void showPauseMenu() {
        loadStageImages(19);
        String[] items = new String[4];
        items[0] = lookupText(161);
        commandIds[0] = 43;
        if(!musicOn) {
            items[1] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(14)).toString();
        } else {
            items[1] = (new StringBuffer()).append(lookupText(11)).append(" ").append(lookupText(36)).toString();
        }

        commandIds[1] = 6;
        items[2] = lookupText(162);
        commandIds[2] = 44;
        items[3] = lookupText(4);
        commandIds[3] = 45;
        selectCommand(selectedCommand);
        alternateRows = false;
        alternateRows = false;
        // The list starts at y 0 and runs down to one and a half bar heights above the bottom.
        setupMenu(margin, 0, screenWidth - (margin << 1), screenHeight - bottomBarHeight - (bottomBarHeight >> 1), items,
                2, 0, 0, 4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
        playTrack(3);
    }

    /**
     * Builds the match options list as caption/value pairs. The custom layout shows concessions,
     * redeal, talon and point stop as editable pairs (12 rows). The summary layout shows them as
     * read-only "caption : value" rows after a divider (9 rows). visibleLimit marks the last row
     * drawn with pair styling.
     */
    private void showOptions(boolean custom) {
        // The count must match the items written below, so adding a row means changing both.
        int count = 0;
        ++count;
        ++count;
        ++count;
        ++count;
        if(custom) {
            ++count;
            ++count;
            ++count;
        }

        ++count;
        ++count;
        ++count;
        ++count;
        ++count;
        String[] items = new String[count];
        items[0] = lookupText(57);
        items[1] = seatCounts[seatIndex];
        items[2] = lookupText(23);
        items[3] = strengthOptions[strengthIndex];
        if(custom) {
            // visibleLimit 30 lies past the last row, so every custom row gets pair styling and
            // two-row cursor steps.
            visibleLimit = 30;
            items[4] = lookupText(49);
            items[5] = concedeOptions[concedeIndex];
            items[6] = lookupText(50);
            items[7] = redealOptions[redealIndex];
            items[8] = lookupText(52);
            items[9] = talonOptions[talonIndex];
            items[10] = lookupText(53);
            items[11] = limitOptions[limitIndex];
        } else {
            // visibleLimit 3 limits pair styling to rows 0 to 3; the divider and the summaries
            // below it are drawn plain.
            visibleLimit = 3;
            items[4] = " --------------- ";
            items[5] = (new StringBuffer()).append(lookupText(49)).append(" : ").append(concedeOptions[concedeIndex]).toString();
            items[6] = (new StringBuffer()).append(lookupText(50)).append(" : ").append(redealOptions[redealIndex]).toString();
            items[7] = (new StringBuffer()).append(lookupText(52)).append(" : ").append(talonOptions[talonIndex]).toString();
            items[8] = (new StringBuffer()).append(lookupText(53)).append(" : ").append(limitOptions[limitIndex]).toString();
        }

        selectCommand(selectedCommand);
        // Pair styling: drawMenuRows draws the banner behind odd rows and indents even ones.
        alternateRows = true;
        setupMenu(margin, contentTop, screenWidth - (margin << 1), screenHeight - contentTop - bottomBarHeight, items,
                2, 0, 0, 4, 1, selectedCommand, 0, topBanner, topBanner, false, 1);
        scrollOffset = 0;
        // setLabels above is called with row 3 selected, then the cursor is put on the first
        // value row.
        selectedRow = 3;
        setLabels(3, 5, -1, false);
        selectedRow = 1;
    }

    /**
     * Shows text wrapped inside a framed box centred on the screen. Lines wrap to maxWidth less
     * half the frame image width. The box is as wide as the widest line plus half the image and
     * four lines taller than the text. Each line is centred and advances by lineHeight plus an
     * eighth, so lineHeight 16 gives an 18 px step.
     */
    public final void drawImageText(Graphics graphics, Image image, String text, int maxWidth) {
        String[] lines = wrapText(text, maxWidth - (image.getWidth() >> 1), 0);
        int y = (screenHeight - lineHeight * lines.length >> 1) - (lineHeight >> 2) - (image.getHeight() >> 2);
        int widest = 0;

        for(int i = 0; i < lines.length; ++i) {
            if(measureText(lines[i], 0) > widest) {
                widest = measureText(lines[i], 0);
            }
        }

        drawFramedBox(graphics, image, widest + (image.getWidth() >> 1), (lineHeight << 2) + lineHeight * lines.length);

        for(int i = 0; i < lines.length; ++i) {
            drawText(graphics, lines[i], screenWidth - measureText(lines[i], 0) >> 1, y, 0, 8, 1, 0);
            y = y + lineHeight + (lineHeight >> 3);
        }

    }

    /**
     * Draws a box boxWidth by boxHeight, centred on the screen, from an image split into a 4 by 4
     * grid of quarter-size pieces. It fills the inside black first, then for each row of pieces
     * draws a left piece, a run of edge pieces on the top and bottom rows only, and a right piece.
     * The first row takes the image's top pieces, the last row its bottom pieces, and the rest its
     * second row; a 32 px image gives 8 px pieces.
     */
    private void drawFramedBox(Graphics graphics, Image image, int boxWidth, int boxHeight) {
        int left = screenWidth - boxWidth - (image.getWidth() >> 3) >> 1;
        int top = (screenHeight - boxHeight >> 1) - (image.getHeight() >> 2);
        int height = boxHeight - (image.getHeight() >> 2);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(left + (image.getWidth() >> 2), top + (image.getHeight() >> 2), boxWidth - (image.getWidth() >> 1) + 2,
                height - (image.getWidth() >> 2));

        // the frame image is a 4x4 grid of corner, edge and fill pieces
        for(int y = top; y < height + top; y += image.getHeight() >> 2) {
            graphics.setClip(left, y, (image.getWidth() >> 2) + 1, (image.getHeight() >> 2) + 1);
            graphics.drawImage(image, left,
                    y + (image.getHeight() >> 2) >= height + top ? y - (image.getHeight() >> 2) * 3
                    : y == top ? y : y - (image.getHeight() >> 2), 20);
            if(y == top || y + (image.getHeight() >> 2) >= height + top) {
                for(int x = 0; x < boxWidth - (image.getWidth() >> 1); x += image.getWidth() >> 2) {
                    graphics.setClip(left + (image.getWidth() >> 2) + x, y, (image.getWidth() >> 2) + 2,
                            (image.getHeight() >> 2) + 2);
                    graphics.drawImage(image, left + x,
                            y + (image.getHeight() >> 2) >= height + top ? y - (image.getHeight() >> 2) * 3
                            : y == top ? y : y - (image.getHeight() >> 2), 20);
                }
            }

            graphics.setClip(left + boxWidth - (image.getWidth() >> 2), y, (image.getWidth() >> 1) + 2,
                    (image.getHeight() >> 2) + 2);
            graphics.drawImage(image, left + boxWidth - image.getWidth() + (image.getWidth() >> 3),
                    y + (image.getHeight() >> 2) >= height + top ? y - (image.getHeight() >> 2) * 3
                    : y == top ? y : y - (image.getHeight() >> 2), 20);
        }

    }

    /**
     * Lays out a list inside the given box and selects row selected. Rows are centred and 2 px
     * apart, and each is as tall as the banner when there is one, otherwise one line; the selected
     * row's text uses style 4 and the others use 0. commandIds should be filled for the same rows,
     * since tick reads both through selectedRow.
     */
    private void setupMenu(int x, int y, int width, int height, String[] labels, int layout, int spacing,
            int anchor, int style, int align, int selected, int offset, Image normalIcon, Image selectedIcon,
            boolean tiledIcons, int columns) {
        menuX = x;
        this.menuY = y;
        this.menuWidth = width;
        this.menuHeight = height;
        textPadding = 0;
        this.textAnchor = 0;
        textStyle = 4;
        rowGap = 2;
        this.rowLabels = labels;
        alignMode = 1;
        rowTextX = null;
        rowTextWidths = null;
        singleColumn = 1;
        if(singleColumn == 0) {
            menuX += measureText("< ", textPadding);
            this.menuWidth = this.menuWidth - measureText("< ", textPadding) - measureText(" >", textPadding);
        }

        this.topBanner = normalIcon;
        this.bottomBanner = selectedIcon;
        tiled = false;
        itemPad = lineHeight;
        rowHeight = itemPad + rowGap;
        if(this.topBanner != null) {
            iconX = menuX + (this.menuWidth - this.topBanner.getWidth() >> 1);
            iconYOffset = this.topBanner.getHeight() - lineHeight >> 1;
            rowHeight = this.topBanner.getHeight() + rowGap;
            if(tiled) {
                tileWidth = this.menuWidth / 3;
                iconX = menuX;
            }
        } else if(this.bottomBanner != null) {
            iconX = menuX + (this.menuWidth - this.bottomBanner.getWidth() >> 1);
            iconYOffset = this.bottomBanner.getHeight() - lineHeight >> 1;
            rowHeight = this.bottomBanner.getHeight() + rowGap;
            if(tiled) {
                tileWidth = this.menuWidth / 3;
                iconX = menuX;
            }
        }

        cursorWidth = measureText("W", textPadding);
        scrollSpeed = scrollStep;
        scrollPos = 0;
        scrollWait = 0;
        this.selectedRow = selected;
        visibleRows = 0;
        scrollOffset = 0;
        rowTextX = new int[this.rowLabels.length];
        rowTextWidths = new int[this.rowLabels.length];
        // Rows that fit after keeping one line height free above and below; if only one row would
        // be left out, it is shown too. Height 120, lineHeight 10 and a 20 px banner give
        // rowHeight 22 and (120 - 20) / 22 = 4 rows, and a 5-row list then shows all 5.
        visibleRows = this.menuHeight - (itemPad << 1);
        visibleRows /= rowHeight;
        visibleRows = visibleRows >= this.rowLabels.length ? this.rowLabels.length : visibleRows;
        if(visibleRows + 1 == this.rowLabels.length) {
            visibleRows = this.rowLabels.length;
        }

        // Centres the drawn rows: 5 rows of 22 px in a 120 px box give listTop = menuY + (120 -
        // 110 + 2) / 2 = menuY + 6.
        listTop = this.menuY + (this.menuHeight - visibleRows * rowHeight + rowGap >> 1);
        if(singleColumn == 0) {
            listTop = this.menuY + (this.menuHeight - rowHeight >> 1);
        }

        for(int i = 0; i < this.rowLabels.length; ++i) {
            String label = this.rowLabels[i];
            int dotsWidth = measureText("...", textPadding);
            rowTextWidths[i] = measureText(label, textPadding);
            // Labels as wide as the list are placed as if shortened with "...", while
            // rowTextWidths keeps the full width for the marquee.
            if(rowTextWidths[i] >= this.menuWidth) {
                label = (new StringBuffer()).append(clipText(label, 0, textPadding, this.textAnchor, this.menuWidth - dotsWidth)).append("...").toString();
            }

            if(alignMode == 1) {
                rowTextX[i] = menuX + (this.menuWidth - measureText(label, textPadding) >> 1);
            } else if(alignMode == 2) {
                rowTextX[i] = menuX + this.menuWidth - measureText(label, textPadding);
            } else {
                rowTextX[i] = menuX;
            }
        }

        if(this.selectedRow >= this.rowLabels.length) {
            this.selectedRow = 0;
        }

        // A starting row below the first page scrolls to the top of the window, but never past the
        // last full page: 10 rows, 4 visible and row 8 selected give scrollOffset 6.
        if(this.selectedRow >= visibleRows) {
            scrollOffset = this.selectedRow;
            if(scrollOffset + visibleRows >= this.rowLabels.length) {
                scrollOffset = this.rowLabels.length - visibleRows;
            }
        }

    }

    /**
     * Replaces one row's text and recomputes its width and x the same way as setupMenu, so a
     * changed value stays centred; callers pass selectedRow.
     */
    private void setRowText(int row, String text) {
        if(row > rowLabels.length) {
            return;
        }

        rowLabels[row] = text;
        int dotsWidth = measureText("...", textPadding);
        rowTextWidths[row] = measureText(text, textPadding);
        if(rowTextWidths[row] >= menuWidth) {
            text = (new StringBuffer()).append(clipText(text, 0, textPadding, textAnchor, menuWidth - dotsWidth)).append("...").toString();
        }

        if(alignMode == 1) {
            rowTextX[row] = menuX + (menuWidth - measureText(text, textPadding) >> 1);
            return;
        }

        if(alignMode == 2) {
            rowTextX[row] = menuX + menuWidth - measureText(text, textPadding);
            return;
        }

        rowTextX[row] = menuX;
    }

    /**
     * Moves the list cursor and runs the marquee. With singleColumn 1, left and right (not up and
     * down) step one row, scrolling the window by one when the cursor leaves it and clamping at
     * both ends. Every move restarts the marquee from position 0 after a fresh delay.
     */
    private void handleInput() {
        if(singleColumn == 0) {
            if(!upPressed && !upHeld) {
                if(downPressed || downHeld) {
                    downPressed = false;
                    downHeld = false;
                    ++selectedRow;
                    scrollWait = 0;
                    scrollPos = 0;
                    scrollSpeed = scrollStep;
                    if(selectedRow >= rowLabels.length) {
                        selectedRow = rowLabels.length - 1;
                    }
                }
            } else {
                upPressed = false;
                upHeld = false;
                --selectedRow;
                scrollWait = 0;
                scrollPos = 0;
                scrollSpeed = scrollStep;
                if(selectedRow < 0) {
                    selectedRow = 0;
                }
            }
        } else if(!leftPressed && !leftHeld) {
            if(rightPressed || rightHeld) {
                rightPressed = false;
                rightHeld = false;
                ++selectedRow;
                scrollWait = 0;
                scrollPos = 0;
                scrollSpeed = scrollStep;
                if(selectedRow - scrollOffset >= visibleRows) {
                    ++scrollOffset;
                }

                if(selectedRow >= rowLabels.length) {
                    selectedRow = rowLabels.length - 1;
                    scrollOffset = rowLabels.length - visibleRows;
                }

                if(selectedRow >= scrollOffset + visibleRows) {
                    selectedRow = scrollOffset + visibleRows - 1;
                }
            }
        } else {
            leftPressed = false;
            leftHeld = false;
            --selectedRow;
            scrollWait = 0;
            scrollPos = 0;
            scrollSpeed = scrollStep;
            if(selectedRow < scrollOffset) {
                --scrollOffset;
            }

            if(selectedRow < 0) {
                selectedRow = 0;
                scrollOffset = 0;
            }

            if(selectedRow < scrollOffset) {
                selectedRow = scrollOffset;
            }
        }

        // labels wider than the menu scroll back and forth after a pause
        if(rowTextWidths[selectedRow] > menuWidth && scrollWait++ > scrollDelay) {
            scrollPos -= scrollSpeed;
            // The label moves left by scrollStep each tick until it is 10 px past its overflow,
            // then back until it passes 0, pausing scrollDelay ticks at each end. A 200 px label
            // in a 160 px list with step 2 turns after 26 moves, at -52.
            if(scrollSpeed > 0 && scrollPos < -(rowTextWidths[selectedRow] - menuWidth + 10) || scrollSpeed < 0 && scrollPos > 0) {
                scrollSpeed = -scrollSpeed;
                scrollWait = 0;
            }
        }

    }

    /**
     * Paints the visible rows of the list. The selected row uses textStyle and, when its label is
     * too long, the marquee window from clipText and textOffset; other long rows end in "...". In
     * plain lists every row gets the banner behind it; in pair lists only odd rows up to
     * visibleLimit do, and even rows up to visibleLimit drop 10 px. The "{" and "}" marks for
     * hidden rows show while frameTicks & 7 is 4 to 7, so they do not blink in stage 19, where
     * frameTicks stands still.
     */
    private void drawMenuRows(Graphics graphics) {
        if(singleColumn == 0) {
            String label = rowLabels[selectedRow];
            int shift = 0;
            int y = listTop;
            if(rowTextWidths[selectedRow] > menuWidth) {
                shift = textOffset(label, scrollPos, textPadding, textAnchor);
                label = clipText(rowLabels[selectedRow], scrollPos, textPadding, textAnchor, menuWidth - cursorWidth);
            }

            if(!alternateRows || selectedRow % 2 == 1) {
                drawRowIcon(graphics, iconX, y, bottomBanner);
                y += iconYOffset;
            }

            drawText(graphics, label, rowTextX[selectedRow] + shift, y, textPadding, textStyle, 0, 0);
            if((frameTicks & 7) > 3 && selectedRow != 0) {
                drawText(graphics, "<", menuX - measureText("< ", textPadding), listTop + 4, 0, textAnchor, 0, 0);
            }

            if((frameTicks & 7) > 3 && rowLabels.length - 1 > selectedRow) {
                drawText(graphics, ">", menuX + menuWidth + measureText(" ", textPadding), listTop + 4, 0, textAnchor, 0, 0);
            }
        } else {
            for(int i = 0; i < visibleRows; ++i) {
                int row = scrollOffset + i;
                int y = listTop + i * rowHeight;
                String label = rowLabels[row];
                int shift = 0;
                if(rowTextWidths[row] > menuWidth) {
                    if(row == selectedRow) {
                        shift = textOffset(label, scrollPos, textPadding, textAnchor);
                        label = clipText(rowLabels[row], scrollPos, textPadding, textAnchor, menuWidth - cursorWidth);
                    } else {
                        label = (new StringBuffer()).append(clipText(label, 0, textPadding, textAnchor, menuWidth - measureText("...", textPadding))).append("...").toString();
                    }
                }

                if(row == selectedRow) {
                    if(!alternateRows || row % 2 == 1 && row <= visibleLimit) {
                        drawRowIcon(graphics, iconX, y, bottomBanner);
                        y += iconYOffset;
                    }

                    drawText(graphics, label, rowTextX[row] + shift, y, textPadding, textStyle, 0, 0);
                } else {
                    if(!alternateRows || row % 2 == 1 && row <= visibleLimit) {
                        drawRowIcon(graphics, iconX, y, bottomBanner);
                        y += iconYOffset;
                    }

                    int indent = 0;
                    if(alternateRows && row % 2 == 0 && row <= visibleLimit) {
                        indent = 10;
                    }

                    drawText(graphics, label, rowTextX[row], y + indent, textPadding, textAnchor, 0, 0);
                }
            }

            if(scrollOffset > 0 && (frameTicks & 7) > 3) {
                drawText(graphics, "{", menuX + (menuWidth - measureText("{", textPadding) >> 1), listTop - itemPad, 0, textAnchor, 0, 0);
            }

            if(scrollOffset + visibleRows < rowLabels.length && (frameTicks & 7) > 3) {
                drawText(graphics, "}", menuX + (menuWidth - measureText("{", textPadding) >> 1),
                        listTop + visibleRows * rowHeight - rowGap, 0, textAnchor, 0, 0);
            }
        }

    }

    /**
     * Draws the row banner at (x, y) clipped to its own size; nothing is drawn when no banner is
     * loaded.
     */
    private void drawRowIcon(Graphics graphics, int x, int y, Image image) {
        if(image == null) {
            return;
        }

        if(tiled) {
            graphics.setClip(x - tileWidth, y, tileWidth, image.getHeight());
            graphics.drawImage(image, x - tileWidth, y, 20);

            int next;
            for(int offset = 0; offset < menuWidth; offset = (next = offset + tileWidth) > menuWidth ? next - menuWidth : next) {
                graphics.setClip(x + offset, y, tileWidth, image.getHeight());
                graphics.drawImage(image, x + offset - tileWidth, y, 20);
            }

            graphics.setClip(menuX + menuWidth, y, tileWidth, image.getHeight());
            graphics.drawImage(image, menuX + menuWidth - (image.getWidth() - tileWidth), y, 20);
            return;
        }

        graphics.setClip(x, y, image.getWidth(), image.getHeight());
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Sets selectedCommand to the first row whose command id equals commandId, or to 0 when none
     * does. The scan covers all 16 entries of commandIds, which each list overwrites only as far
     * as its own rows.
     */
    private void selectCommand(int commandId) {
        for(int i = 0; i < commandIds.length; ++i) {
            if(commandIds[i] == commandId) {
                selectedCommand = i;
                return;
            }
        }

        selectedCommand = 0;
    }

}
