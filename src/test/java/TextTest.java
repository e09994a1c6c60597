/*
 * Checks text handling against the real resources: menu labels drawn from the text table, line
 * wrapping, width measurement from the font metrics and the recoloured highlight font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TextTest {

    @Test
    public void mainMenuRowsComeFromTheTextTable() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        // With settings[5] cleared, the sound row reads SOUND OFF.
        game.settings[5] = 0;
        game.settings[110] = 1;
        Phone.open(8);
        String[] rows = (String[]) Phone.field(game, "rowLabels");
        assertArrayEquals(new String[] {"NEW GAME", "SOUND OFF", "OPTIONS", "HELP", "ABOUT", "EXIT"}, rows);
    }

    @Test
    public void wrapTextBreaksAtBackslashNAndAtTheWidth() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        // A width of 200 is enough that only the backslash-n separators break text 195, giving
        // eight names.
        String[] names = game.wrapText(game.lookupText(195), 200, 0);
        assertEquals("ANNA", names[0]);
        assertEquals("BORIS", names[1]);
        assertEquals(8, names.length);

        // The width allows exactly "ONE TWO", so THREE cannot join that line, and no wrapped line
        // may exceed it.
        String[] lines = game.wrapText("ONE TWO THREE FOUR", game.measureText("ONE TWO", 0), 0);
        assertArrayEquals(new String[] {"ONE TWO", "THREE", "FOUR"}, lines);
        for(int i = 0; i < lines.length; ++i) {
            assertTrue(game.measureText(lines[i], 0) <= game.measureText("ONE TWO", 0));
        }
    }

    @Test
    public void measureTextIsTheSumOfTheFontWidthsAndSpacing() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        // The FS data starts with the space width and two more bytes, which are skipped here. Code
        // and width byte pairs follow, up to -1.
        DataReader font = game.openData("FS");
        int space = font.readByte();
        font.readByte();
        font.readByte();
        int[] widths = new int[256];
        int code;
        while((code = font.readByte()) != -1) {
            widths[code & 255] = font.readByte();
        }

        // With spacing 2, the four characters of "AB 1" have three gaps, adding 3 * 2. The space
        // takes the font's own space width.
        assertEquals(widths['A'] + widths['B'] + space + widths['1'] + 3 * 2, game.measureText("AB 1", 2));
    }

    @Test
    public void theHighlightFontIsTheFontStripInThePaletteColours() throws Exception {
        GameScreen game = Phone.game();
        Phone.mainMenu();
        Image font = game.loadImage("FS1");
        Image highlight = (Image) Phone.field(game, "fontAltImage");
        // Row 0 of the FS2 palette holds the source colours and row 1 the replacements.
        Image palette = game.loadImage("FS2");
        int width = font.getWidth();
        int height = font.getHeight();
        assertEquals(width, highlight.getWidth());
        assertEquals(height, highlight.getHeight());
        int[] plain = new int[width * height];
        int[] coloured = new int[width * height];
        int[] from = new int[palette.getWidth()];
        int[] to = new int[palette.getWidth()];
        font.getRGB(plain, 0, width, 0, 0, width, height);
        highlight.getRGB(coloured, 0, width, 0, 0, width, height);
        palette.getRGB(from, 0, from.length, 0, 0, from.length, 1);
        palette.getRGB(to, 0, to.length, 0, 1, to.length, 1);
        int swapped = 0;
        // Pixels in the first source colour must turn into the first replacement colour.
        // Transparent pixels must stay transparent.
        for(int i = 0; i < plain.length; ++i) {
            if(plain[i] == from[0]) {
                assertEquals(to[0], coloured[i]);
                ++swapped;
            } else if((plain[i] >>> 24) == 0) {
                assertEquals(0, coloured[i] >>> 24);
            }
        }

        // Fails if no pixel matched, so a font without that colour cannot pass without checking
        // anything.
        assertTrue(swapped > 0);
    }
}
