package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Score Canvas class displays the scores that have been recorded for each frame so far.
 */
class ScoreCanvas extends Canvas {

	/** A reference to the bowling game. */
	private BowlingCanvas game;

	/** The scores to display. */
	private ScoreData scores;

	/** The internal buffer used as an image area. */
	private Image buffer;

	/** The font used to display this text. */
	private Font font;

	/** Array of colours. */
	private int colours[];

	/**
	 * Retrieve the enumerated values as a c++ like enumeration.
	 */
	private final int colBackground = 0, colBorder = 1, colText = 2;

	/** The main colour palette. */
	private static final int colourPalette[] = { 0x002B602F, 0x00B5C6C3, 0x00FFFFFF };
	
	/** An alternate grayscale palette. */
	private static final int grayScalePalette[] = { 0x00808080, 0x00404040, 0x00000000 };

	/** The monochrome palette. */
	private static final int monoPalette[] = { 0x00FFFFFF, 0x00000000, 0x00000000 };


	/**
	 * A new scores canvas
	 * @param game the game
	 * @param display the used display
	 */
	public ScoreCanvas(BowlingCanvas game, Display display) {
		this.game = game;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		buffer = Image.createImage(getWidth(), getHeight());
		scores = this.game.getLane();

		/*
		 * Select the colours to use for this device
		 */
		if (display.isColor() || (display.numColors() > 4)) {
			colours = colourPalette;
		} else if (display.numColors() == 4) {
			colours = grayScalePalette;
		} else {
			colours = monoPalette;
		}	
	}

	/** Refresh the canvas when requested. */
	public void refresh() {
		drawScores();
	}


	/** The scores for the game. */
	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}


	/** Draw the scores. */
	protected void drawScores() {
		int markX = 0, markY = 0, cellWidth, cellHeight, cellSpacing, beforeWidth;
		int tab = 4;
		Graphics g;

		g = buffer.getGraphics();
		g.setColor(colours[colBackground]);
		g.fillRect(0, 0, getWidth(), getHeight());

		cellHeight = font.getHeight() * 2 + tab;
		cellWidth = font.stringWidth(unscramble(""));
		cellSpacing = 1;

		g.setFont(font);
		for (int t = 0; t < scores.getFrameCount(); ++t) {

			// draw the outline and the value
			g.setColor(colours[colBorder]);
			g.drawRect(markX, markY, cellWidth, cellHeight);							// draw the score card
			g.drawRect(markX + cellWidth - (cellWidth >> 1), markY, (cellWidth >> 1), cellHeight >> 1);		// draw the box for the total

			g.setColor(colours[colText]);

			// print the first score (depending on type)
			if (t <= scores.currentFrame) {

				if (scores.marks[t] == 4) {
					g.drawLine(markX + 1, markY, markX + (cellWidth >> 1), markY + (cellHeight >> 1)); // Strike only
					g.drawLine(markX, markY + (cellHeight >> 1), markX + (cellWidth >> 1), markY);
				}

				if (scores.marks[t] == 3) {
					g.drawLine(markX + (cellWidth >> 1), markY + (cellHeight >> 1), markX + cellWidth, markY); // spare only
				}

				if ((scores.marks[t] == 2) || (scores.marks[t] == 1) || (scores.marks[t] == 3)) {
					if (scores.firstRoll[t] > 0) {
						g.drawString(Integer.toString(scores.firstRoll[t]), markX + (cellWidth >> 2) + 1, markY + (cellHeight >> 2) + (cellHeight >> 3) + 1, Graphics.BASELINE | Graphics.HCENTER);
					} else {
						g.drawLine(markX, markY + (cellHeight >> 2), markX + (cellWidth >> 1), markY + (cellHeight >> 2)); // no first score, draw a line
					}
				}

				// print the second score (depending on type)
				if (scores.marks[t] == 2) {

					if (scores.secondRoll[t] > 0) {
						g.drawString(Integer.toString(scores.secondRoll[t]), markX + (cellWidth >> 1) + (cellWidth >> 2) + 2, markY + (cellHeight >> 2) + (cellHeight >> 3) + 1, Graphics.BASELINE | Graphics.HCENTER);
					} else {
						g.drawLine(markX + (cellWidth >> 1), markY + (cellHeight >> 2), markX + cellWidth, markY + (cellHeight >> 2)); // missing second score
					}
				}

				// draw the total if there is one
				if (scores.frameTotal[t] != 0) {
					g.drawString(Integer.toString(scores.frameTotal[t]), markX + (cellWidth >> 1) + 1, markY + cellHeight - 2, Graphics.BASELINE | Graphics.HCENTER);
				}

				markX += cellWidth + cellSpacing;
				beforeWidth = markX + cellWidth;

			} else {
				markX += cellWidth + cellSpacing; // empty box
				beforeWidth = markX + cellWidth;
			}

			// wrap when the next cell would not fit on the current line
			if (beforeWidth > getWidth()) {
				// Move to the next line and reset the x position
				markX = 0;
				markY += cellHeight + tab;
			}
		}

	}



	/**
	 * Very simple method to scramble a string so that it is not readily found.
	 * Not a security implementation just a simple solution for security by obscurity.
	 * 
	 * This works since XOR of a XOR b XOR b = a
	 * @param in the string to scramble
	 * @return the scrambled string
	 */
	private static String unscramble(String in) {
		char[] buf = in.toCharArray();
		final int len = buf.length;

		for (int i = 0; i < len; ++i) {
			int key;
			switch (i % 5) {
				case 0: key = 0x0C; break;
				case 1: key = 0x1E; break;
				case 2: key = 0x2D; break;
				case 3: key = 0x72; break;
				default: key = 0x35; break;
			}
			buf[i] ^= key;
		}

		return new String(buf);
	}

}
