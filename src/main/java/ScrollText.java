/*
 * Draws a block of text inside a fixed rectangle and scrolls it when it does not fit. Until
 * configure is called, the object works as a single line. When that line is wider than the box, it
 * pauses and then slides sideways, either bouncing between its ends or wrapping round. configure
 * switches to wrapped multi-line text with one of three vertical modes chosen by typeShow. setText
 * precomputes each line's width, its aligned x and the visible line count; update advances the
 * scroll state once per frame, and paint draws from that state through GameScreen's text helpers.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	private GameScreen	gc;
	private String[]	s;
	private int			textX, textY, textDW, textDH;
	private int[]		lineX, lineW;
	private boolean		sleep;
	private int			lineOff, lineH, lineSpace, textFont, inAlgn;
	/**
	 * Width of "W" in the font, used as extra travel past the right end before a bounce and as a
	 * margin subtracted from the clip width.
	 */
	private int			single_maxOffsetX;	// single line
	private boolean		singleLoop;			// wrap around instead of bouncing


	private int			multi_lineFirst;	// multi line
	/**
	 * multi_lineS is the number of visible lines, multi_shiftY the pixel offset inside one line
	 * pitch, and multi_offsetY the pitch itself (line height plus secTol).
	 */
	private int			multi_lineS, multi_shiftY, multi_locoffY, multi_offsetY,
			multi_offsetB, secTol;
	private boolean		secForward;
	private int			typeShow;
	private int			scrollStep, scrollTimer;
	private boolean		isMultiLine;
	/**
	 * In loop mode, the number of lines that have scrolled off the top after the last page was
	 * reached.
	 */
	private int			m_overY;

	// typeShow = 0 ->> scrolled by keys
	// typeShow = 1 ->> scrolls down and back up automatically
	// typeShow = 2 ->> scrolls as an endless loop

	public ScrollText(GameScreen game) {
		gc = game;
		isMultiLine = false;
	}

	public final void configure(String text, int x, int y, int dx, int dy,
			int lineSpc, int font, int algn, int show) {
		isMultiLine = true;
		typeShow = show;
		secForward = true;
		m_overY = 0;
		secTol = 5;
		textX = x;
		textY = y;
		textDW = dx;
		textDH = dy;
		lineSpace = lineSpc;
		textFont = font;
		singleLoop = false;
		inAlgn = algn;
		setText(text);
	}
	
	public final void setText(String text) {
		// Keeps update and paint from running while the arrays are null or being rebuilt.
		sleep = true;
		s = null;
		lineX = null;
		lineW = null;

		if (!isMultiLine) {
			s = new String[1];
			s[0] = text;
			single_maxOffsetX = gc.measureText("W", textFont);
			scrollStep = 2;
			lineOff = 0;
			scrollTimer = 0;
		} else {
			secForward = true;
			m_overY = 0;
			multi_shiftY = 0;
			s = gc.wrapText(text, textDW, textFont);
		}

		lineX = new int[s.length];
		lineW = new int[s.length];

		String tmp;
		for (int i = 0; i < s.length; i++) {
			tmp = s[i];
			int dotw = gc.measureText("...", textFont);
			lineW[i] = gc.measureText(tmp, textFont);
			// An overlong single line is positioned as its clipped text plus "...", so centre and
			// right alignment use a width that fits the box.
			if ((!isMultiLine) && (lineW[i] > textDW)) {
				tmp = gc.clipText(tmp, 0, textFont, lineSpace, textDW - dotw)
						+ "...";
			}

			if ((inAlgn & 1) == 1
					|| inAlgn == 3) {
				lineX[i] = textX + ( textDW - gc.measureText(tmp, textFont)>>1 );
			} else {
				if (inAlgn == 2) {
					lineX[i] = ( textX + textDW ) - gc.measureText(tmp, textFont);
				} else
					lineX[i] = textX;
			}
		}

		if (isMultiLine) {

			lineH = gc.lineHeight;
			multi_offsetY = lineH + secTol;
			multi_lineFirst = 0;
			// Two line heights are reserved for the arrows; e.g. textDH 100 and lineH 12 give
			// pitch 17 and (100 - 24) / 17 = 4 visible lines.
			multi_lineS = ((textDH - (lineH<<1)) / multi_offsetY);
			multi_lineS = multi_lineS >= s.length ? s.length : multi_lineS;
			multi_offsetB = 2;
			// If only one line would stay hidden, all lines are shown instead of scrolling.
			if ((multi_lineS + 1) == s.length) {
				multi_lineS = s.length;
			}
			multi_locoffY = (textY + (secTol>>1));
			// Centres the visible block vertically, e.g. (100 - 4 * 17) / 2 = 16 pixels down.
			if (inAlgn != 3)
				multi_locoffY += (textDH - (multi_lineS * multi_offsetY))>>1;
		}
		sleep = false;
	}

	public final void update() {
		if (sleep)
			return;

		if (!isMultiLine) {
			if (lineW[0] > textDW) {
				// The first 13 frames after start or a bounce only count, giving a pause at each
				// end.
				if (scrollTimer++ > 12) {
					lineOff -= scrollStep;
					if (singleLoop) {
						if (lineOff < -lineW[0]) {
							lineOff = textDW;
						}
					} else {
						// Reverses once the right end has passed the box by one "W" width, or once
						// the start has returned past 0.
						if ((scrollStep > 0 && lineOff < -(lineW[0] - textDW + single_maxOffsetX))
								|| (scrollStep < 0 && lineOff > 0)) {
							scrollStep = -scrollStep;
							scrollTimer = 0;
						}
					}
				}
			}
		} else
			switch (typeShow) {
			case 0:
				{
					// up down
					if ( gc.upPressed || gc.upHeld) {
						multi_shiftY -= multi_offsetB;
						// At the top, the shift is reset so the text cannot move above the first
						// line.
						if ((multi_shiftY < -multi_offsetY || multi_lineFirst == 0)) {
							multi_shiftY = 0;
							multi_lineFirst--;
						}
						if (multi_lineFirst < 0) {
							multi_lineFirst = 0;
							return;
						}
					} else if (gc.downPressed||gc.downHeld) {
						multi_shiftY += multi_offsetB;
						if ((multi_shiftY > multi_offsetY || ((multi_lineFirst
								+ multi_lineS) == s.length))) {
							multi_shiftY = 0;
							multi_lineFirst++;
						}
						if ((multi_lineFirst + multi_lineS) >= s.length) {
							multi_lineFirst = s.length - multi_lineS;
						}
						multi_lineFirst = multi_lineFirst < 0 ? 0
								: multi_lineFirst;

					}
				}
				break;
			case 1:
				{
					// slow-down continuous
					
					if ((scrollTimer++ > 0)) {
						scrollTimer = 0;
						if (secForward) {
							multi_shiftY += multi_offsetB;
							if ((multi_shiftY > multi_offsetY || ((multi_lineFirst + multi_lineS) == s.length))) {
								multi_shiftY = 0;
								multi_lineFirst++;
							}
							// Overshooting the last page clamps and turns the scroll back toward
							// the top.
							if ((multi_lineFirst + multi_lineS) > s.length) {
								multi_lineFirst = s.length - multi_lineS;
								secForward = false;
								scrollTimer = -12;
							}
							multi_lineFirst = multi_lineFirst < 0 ? 0
									: multi_lineFirst;
						} else {
							multi_shiftY -= multi_offsetB;
							if ((multi_shiftY < -multi_offsetY
									|| multi_lineFirst == 0)) {
								multi_shiftY = 0;
								multi_lineFirst--;
							}
							if (multi_lineFirst < 0) {
								multi_lineFirst = 0;
								secForward = true;
								scrollTimer = -12;
								return;
							}
						}
					}
				}
				break;
			case 2:
				{
					// loop whole-page
					if (secForward) {
						multi_shiftY += multi_offsetB;
						if (multi_shiftY > multi_offsetY) {
							multi_shiftY = 0;
							multi_lineFirst++;
							// Counts lines advanced, so the end phase starts only after the whole
							// text has passed.
							scrollTimer++;
						}
						if ((multi_lineFirst + multi_lineS) >= s.length) {
							multi_lineFirst = s.length - multi_lineS;
							// Once on the last page, each completed pitch hides one more line from
							// the top.
							if (multi_shiftY == 0
									&& scrollTimer > (s.length - multi_lineS)) {
								m_overY++;
							}
							if (m_overY >= multi_lineS) {
								// When the whole page has gone, the scroll switches to the phase
								// where m_overY counts back down.
								multi_lineFirst = -m_overY;
								secForward = false;
								scrollTimer = multi_lineS + 1;
							}
						}
						multi_lineFirst = multi_lineFirst < 0 ? 0
								: multi_lineFirst;
					} else {
						multi_shiftY += multi_offsetB;
						if (multi_shiftY > multi_offsetY) {
							multi_shiftY = 0;
							m_overY--;
							multi_lineFirst++;
						}
						if (m_overY < 0) {
							m_overY = 0;
							secForward = true;
						}
					}
				}
				break;
			}
	}

	public final void paint(Graphics g) {
		if (sleep)
			return;
		String m_textClipX = "";
		int m_tempNewX = 0;
		int doff = 0;

		if (!isMultiLine) {
			if (lineW[0] > textDW) {
				// With a positive offset the text starts inside the box, so less width is left for
				// it.
				int max_wid = (lineOff > 0) ? (textDW - lineOff - single_maxOffsetX)
						: (textDW - single_maxOffsetX);
				m_tempNewX = gc.textOffset(s[0], lineOff, textFont, lineSpace);
				m_textClipX = gc.clipText(s[0], lineOff, textFont, lineSpace,
						max_wid);
			}
			gc.drawText(g, m_textClipX, lineX[0] + m_tempNewX, textY, textFont,
					lineSpace, 0, 0);
			return;
		} else
			switch (typeShow) {
			case 0:
				{
					// blinking arrows when more lines are above or below
					if (multi_lineFirst > 0) {
						// Arrows are visible in 4 of every 8 frames.
						if ((gc.frameCounter & 7) > 3) {
							doff = (textDW - gc.measureText("{", textFont))>>1;
							gc.drawText(g, "{", textX + doff, multi_locoffY
									- lineH, 0,
									lineSpace, 0, 0);
						}
					}
					if ((multi_lineFirst + multi_lineS) < s.length) {
						if ((gc.frameCounter & 7) > 3) {
							doff = (textDW - gc.measureText("{", textFont))>>1;							
							gc.drawText(g, "}",(textX + doff), multi_locoffY
									+ (multi_lineS * multi_offsetY)
									- secTol,0,lineSpace, 0, 0);
						}
					}
				}
			// Case 0 has no break, so the lines are drawn here after the arrows.
			case 1:
				{
					// A line partly scrolled out at the top (positive shift) or bottom (negative
					// shift) is skipped.
					int aStart = multi_shiftY > 0 ? 1 : 0;
					int aDone = multi_shiftY < 0 ? multi_lineS - 1 : multi_lineS;
					for (int l = aStart; l < aDone; l++) {
						gc.drawText(g, s[multi_lineFirst + l], lineX[ (multi_lineFirst + l) ],
								multi_locoffY + (l * multi_offsetY) - multi_shiftY,textFont, lineSpace, 0, 0);
					}
				}
				break;
			case 2:
				{
					// Skips the m_overY lines that have left the top; in the return phase the
					// block is pushed down by that many pitches.
					for (int l = 0; l < (multi_lineS - m_overY); l++)
						gc.drawText(g, s[multi_lineFirst + m_overY + l], lineX[(multi_lineFirst + m_overY + l)],
								multi_locoffY + (l * multi_offsetY) - multi_shiftY
								+ (!secForward ? (m_overY*multi_offsetY) : 0)
								+ lineH,
								textFont, lineSpace, 0, 0);
				}
				break;
			}
	}
}
