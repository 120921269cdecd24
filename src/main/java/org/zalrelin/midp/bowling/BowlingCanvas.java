/*
 * Draws a bowling game on a LCDUI canvas and turns key presses into power, aim and spin input for
 * a ScoreData controller. The constructor measures the screen and splits it into a lane diagram on
 * the left, a score board to its right and a small meter popup in the lower right. It also picks a
 * palette and pre-renders the pin and ball sprites. Each layer is first drawn into its own cached
 * Image, then copied into one off-screen buffer that paint() blits whole. A worker thread started
 * by start() or restart() drives the lane animation and scrolls status messages, while keyPressed
 * moves the lane between the power and spin states.
 */
package org.zalrelin.midp.bowling;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that renders the bowling lane diagram, frame score board and
 * provides basic user input for controlling the ball.
 */
class BowlingCanvas extends Canvas implements Runnable {
    /**
     * Game controller shared with the worker thread; its monitor guards state changes made by
     * stopThread and the running check in run.
     */
    private ScoreData lane;
    /**
     * Width the scrolling message and overlay are laid out against, at most the full canvas width.
     */
    private int scrollWidth;
    private int marginX;
    private int laneWidth;
    private int laneHeight;
    private int boardX;
    private int boardWidth;
    private int boardHeight;
    /**
     * Horizontal and vertical spacing between score cells; rowGap can be reset to 0 in the
     * constructor when rows would not fit.
     */
    private int gap = 2;
    private int rowGap = 2;
    private int cellWidth;
    private int cellHeight;
    private int rowCount;
    private int columnCount;
    private int overlayX;
    private int overlayHeight;
    private int overlayWidth;
    private int overlayY;
    private int frameNumber;
    private Thread worker = null;
    private boolean paused = false;
    private boolean hidden = false;
    private Font smallFont;
    private Font boldFont;
    private Image laneImage;
    private Image cellsImage;
    private Image overlayImage;
    private Image pinImage;
    private Image ballImage;
    private Image bufferImage;
    /**
     * Lane states as returned by lane.getState(); keyPressed and composeFrame branch on these
     * values.
     */
    static final int STATE_IDLE    = 0;
    static final int STATE_POWER   = 1;
    static final int STATE_SPIN    = 2;
    static final int STATE_ROLLING = 3;
    static final int STATE_MENU    = 4;
    private static final int COLOR_BLACK     = 0x000000;
    private static final int COLOR_DARK_GRAY = 0x404040;
    private static final int COLOR_GRAY      = 0x808080;
    private static final int COLOR_WHITE     = 0xFFFFFF;
    /**
     * Indexes into whichever of the three palette arrays is chosen, so every array must keep 13
     * entries in this order.
     */
    private static final int PALETTE_BACKGROUND  = 0;
    private static final int PALETTE_PIN_FILL    = 1;
    private static final int PALETTE_PIN_ARC     = 2;
    private static final int PALETTE_BALL        = 3;
    private static final int PALETTE_LINE        = 4;
    private static final int PALETTE_LANE        = 5;
    private static final int PALETTE_BORDER      = 6;
    private static final int PALETTE_TEXT        = 7;
    private static final int PALETTE_OVERLAY_BACKGROUND = 8;
    private static final int PALETTE_OVERLAY_BORDER     = 9;
    private static final int PALETTE_OVERLAY_BAR        = 10;
    private static final int PALETTE_TEXT_SHADOW        = 11;
    private static final int PALETTE_TEXT_HIGHLIGHT     = 12;
    private static final int[] PALETTE_MONOCHROME = new int[] {
        COLOR_WHITE, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE, COLOR_BLACK,
        COLOR_BLACK, COLOR_WHITE, COLOR_BLACK, COLOR_BLACK, COLOR_BLACK, COLOR_WHITE};
    private static final int[] PALETTE_LOW_COLOR = new int[] {
        COLOR_WHITE, COLOR_GRAY, COLOR_WHITE, COLOR_BLACK, COLOR_DARK_GRAY, COLOR_WHITE, COLOR_BLACK,
        COLOR_BLACK, COLOR_WHITE, COLOR_BLACK, COLOR_DARK_GRAY, COLOR_BLACK, COLOR_WHITE};
    private static final int[] PALETTE_FULL_COLOR = new int[] {
        0x203040, 0xD8A860, COLOR_WHITE, 0x202050, 0xC00000, 0xF0F0E0, COLOR_DARK_GRAY,
        COLOR_BLACK, 0xFFFFE0, COLOR_BLACK, 0xE02020, COLOR_BLACK, 0xFFFF00};
    /**
     * Palette array picked once in the constructor from the display's colour support.
     */
    private int[] palette;
    private String messageLine = null;
    private String messageDetail = null;
    private int messageX;
    private int messageResetX;
    private int pageSize;
    private static String pageLabel;
    private static String endLabel;
    /**
     * Toggles on every repaint request with mask 1 or 2, so that only every second such request
     * calls serviceRepaints.
     */
    boolean repaintPending = true;
    public static int dispatchMode;

    /**
     * Creates the drawing surface and initialises the gameplay controller.
     *
     * @param display the MIDlet display used to query colour capabilities
     */
    public BowlingCanvas(Display display) {
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // choose the palette from the display's colour support
        if (display.isColor() || display.numColors() > 4) {
            palette = PALETTE_FULL_COLOR;
            DebugLog.log(decodeString(""));
        } else if (display.numColors() == 4) {
            palette = PALETTE_LOW_COLOR;
            DebugLog.log(decodeString(""));
        } else {
            palette = PALETTE_MONOCHROME;
            DebugLog.log(decodeString(""));
        }

        // Full-screen off-screen buffer that composeFrame draws into and paint copies to the
        // screen.
        bufferImage = Image.createImage(getWidth(), getHeight());
        lane = new ScoreData(this, getHeight());
        // pin diagram
        marginX = 2;
        laneWidth = lane.getLaneWidth();
        laneHeight = lane.getLaneHeight();
        laneImage = Image.createImage(laneWidth, laneHeight);
        // score board
        boardX = ((marginX + laneWidth) + 2);
        boardWidth = (getWidth() - laneWidth - marginX - 4);
        boardHeight = laneHeight;
        if (boardWidth > 2 * laneWidth) {
            boardWidth = 2 * laneWidth;
        }
        // With the numbers above this is min(176, 100+50+20) = 170.
        scrollWidth = Math.min(getWidth(), boardWidth + laneWidth + 20);

        // Each cell holds two text lines plus 4 pixels of padding.
        cellHeight = 2 * smallFont.getHeight() + 4;
        cellWidth = smallFont.stringWidth(decodeString(""));
        cellsImage = Image.createImage(boardWidth, boardHeight);
        columnCount = (boardWidth / (cellWidth + gap));
        DebugLog.log(decodeString("") + columnCount);
        // spread the unused width over the columns
        int remainder = boardWidth % (columnCount * (cellWidth + gap));
        if (columnCount * (cellWidth + gap) < boardWidth && remainder != 0) {
            cellWidth += remainder / columnCount;
        }
        // Rounds up so that all ten frames get a cell. For example, 4 columns give 10/4 = 2 with
        // remainder 2, so 3 rows.
        rowCount = (10 / columnCount);
        if (10 % columnCount != 0) {
            rowCount++;
        }
        DebugLog.log(decodeString("") + rowCount);
        // stretch the rows over the board, or drop the gap when they overflow it
        remainder = boardHeight % (rowCount * (cellHeight + rowGap));
        if (rowCount * (cellHeight + rowGap) < boardHeight && remainder != 0) {
            cellHeight += remainder / rowCount;
            cellHeight = Math.min(cellHeight, 3 * smallFont.getHeight());
        } else if (rowCount * (cellHeight + rowGap) > boardHeight + 1) {
            rowGap = 0;
        }

        // scoring popup
        overlayWidth = smallFont.stringWidth(decodeString("")) + 8;
        overlayHeight = 2 * smallFont.getHeight() + 2;
        // Places the popup in the bottom-right corner of the scroll area, 2 pixels from the right
        // and 1 pixel from the bottom.
        overlayX = (scrollWidth - overlayWidth - 2);
        overlayY = (getHeight() - overlayHeight - 1);
        frameNumber = 11;
        // frameNumber becomes the index of the first cell in the first row whose bottom reaches
        // below the popup's top edge. It stays 11 when no row does.
        for (int i = 0; i < rowCount; i++) {
            if ((i + 1) * (cellHeight + rowGap) > overlayY) {
                frameNumber = i * columnCount;
                break;
            }
        }
        DebugLog.log(decodeString("") + frameNumber);
        overlayImage = Image.createImage(overlayWidth, overlayHeight);
        // Keeps keys ignored until start or restart clears the flag.
        paused = true;
        // scoreboard
        int columns = boardWidth / (cellWidth + gap);
        int rows = (overlayY - smallFont.getHeight() - 2) / (cellHeight + rowGap);
        if (rows < 1) {
            rows = 1;
        }
        pageSize = columns * rows;
        if (pageSize > 10) {
            pageSize = 10;
        }
        // Uses the first of several alternative labels that fits the board width; the page label
        // falls back to an empty string.
        pageLabel = decodeString("");
        if (smallFont.stringWidth(decodeString("")) > boardWidth) {
            pageLabel = decodeString("");
            if (smallFont.stringWidth(decodeString("")) > boardWidth) {
                pageLabel = "";
            }
        }
        endLabel = decodeString("");
        if (smallFont.stringWidth(endLabel) > boardWidth) {
            endLabel = decodeString("");
            if (smallFont.stringWidth(endLabel) > boardWidth) {
                endLabel = decodeString("");
            }
        }
        // pin and ball sprites
        pinImage = Image.createImage(lane.getPinSize(), lane.getPinSize());
        Graphics g = pinImage.getGraphics();
        g.setColor(palette[PALETTE_PIN_FILL]);
        g.fillRect(0, 0, lane.getPinSize(), lane.getPinSize());
        g.setColor(palette[PALETTE_PIN_ARC]);
        g.fillArc(0, 0, lane.getPinSize(), lane.getPinSize(), 0, 360);
        ballImage = Image.createImage(lane.getBallSize(), lane.getBallSize());
        g = ballImage.getGraphics();
        g.setColor(palette[PALETTE_PIN_FILL]);
        g.fillRect(0, 0, lane.getBallSize(), lane.getBallSize());
        g.setColor(palette[PALETTE_BALL]);
        g.fillArc(0, 0, lane.getBallSize(), lane.getBallSize(), 0, 360);
    }

    /**
     * Starts the animation thread and requests the first repaint.
     */
    void start() {
        // Stopping first detaches any previous worker, so its run loop exits at its next check of
        // worker. The new thread is created before the lane is prepared and started only after
        // paused is cleared.
        stopThread();
        worker = new Thread(this);
        lane.begin();
        requestRepaint(1, 1);
        paused = false;
        worker.start();
    }

    /**
     * Restarts the worker thread and clears the scoreboard.
     */
    void restart() {
        // Same sequence as start, but the lane is reset with newGame instead of begin.
        stopThread();
        worker = new Thread(this);
        lane.newGame();
        requestRepaint(1, 1);
        paused = false;
        worker.start();
    }

    /**
     * Updates whether the background processing is paused.
     *
     * @param value {@code true} to pause the diagram updates
     */
    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Checks whether the processing thread is currently paused.
     *
     * @return {@code true} if the game is paused
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Signals the worker thread to stop and detaches it.
     */
    void stopThread() {
        if (worker != null) {
            // Holds the lane lock so that the state change and the detaching of the worker cannot
            // fall between run's lock-protected running check and that check's result.
            synchronized (lane) {
                lane.setState(7);
                worker = null;
            }
        }
    }

    /**
     * Composites the requested portions of the UI and queues a paint call.
     *
     * @param mask which layers to copy into the buffer
     * @param part which cached images to redraw first
     */
    void requestRepaint(int mask, int part) {
        // The buffer is always recomposed and a paint queued. Only masks 1 and 2 go on to the
        // alternating flush; masks 3 and 4 return without blocking.
        composeFrame(mask, part);
        repaint();
        if (mask != 1 && mask != 2) {
            return;
        }
        // only every other full repaint is flushed immediately
        if (repaintPending == true) {
            serviceRepaints();
            repaintPending = false;
            return;
        }
        repaintPending = true;
    }

    /**
     * Stores a temporary status message that scrolls across the diagram.
     *
     * @param shortText primary status text
     * @param longText additional scrolling detail
     */
    void setMessages(String shortText, String longText) {
        messageLine = shortText;
        messageDetail = longText;
        // Both texts start at the right edge of the scroll area and move left from there in run.
        messageX = scrollWidth;
        messageResetX = scrollWidth;
    }

    /**
     * Indicates whether an associated message is still on display.
     *
     * @return {@code true} if messages are currently scrolling
     */
    boolean hasMessage() {
        return messageLine != null || messageDetail != null;
    }

    /**
     * Requests that the thread resume drawing and repaint the diagram.
     */
    protected void showNotify() {
        hidden = false;
        // Rebuilds every cached layer so the canvas shows current state when it is shown again.
        requestRepaint(1, 1);
    }

    /**
     * Marks the UI as hidden so that state updates can back off.
     */
    protected void hideNotify() {
        hidden = true;
    }

    /**
     * Renders the pin positions into the cached diagram image.
     */
    private void drawPinStatus() {
        // The lane image is cleared and outlined on every call. In the idle state nothing more is
        // drawn, so the pins disappear.
        Graphics g = laneImage.getGraphics();
        g.setColor(palette[PALETTE_PIN_FILL]);
        g.fillRect(0, 0, laneWidth, laneHeight);
        g.setColor(COLOR_BLACK);
        g.drawRect(0, 0, laneWidth - 1, laneHeight - 1);
        int state = lane.getState();
        if (state == STATE_IDLE) {
            return;
        }
        int pinSize = lane.getPinSize();
        g.setColor(palette[PALETTE_PIN_ARC]);
        for (int i = 0; i < lane.getPinCount(); i++) {
            int x = lane.getPinX(i);
            int y = lane.getPinY(i);
            // A pin in state 1 is drawn as the round sprite; a pin in state 2 is drawn as a line
            // taken from the lane. Other states leave the pin out.
            switch (lane.getPinState(i)) {
            case 1:
                g.drawImage(pinImage,
                    x,
                    y,
                    Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                ScrollOffset line = lane.getPinLine(i);
                // When pins are larger than 5 pixels, the line is stroked twice more after
                // shifting the ScrollOffset. The shift signs depend on whether the line's end lies
                // left of x = 0.
                if (line.endX < 0) {
                    g.drawLine(line.startX, line.startY, line.endX, line.endY);
                    if (pinSize > 5) {
                        line.shift(1, -1);
                        g.drawLine(line.startX, line.startY, line.endX, line.endY);
                        line.shift(-2, 2);
                        g.drawLine(line.startX, line.startY, line.endX, line.endY);
                    }
                } else {
                    g.drawLine(line.startX, line.startY, line.endX, line.endY);
                    if (pinSize > 5) {
                        line.shift(-1, -1);
                        g.drawLine(line.startX, line.startY, line.endX, line.endY);
                        line.shift(2, 2);
                        g.drawLine(line.startX, line.startY, line.endX, line.endY);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws the textual frame summary into the score board image.
     */
    private void drawScoreGrid() {
        Graphics g = cellsImage.getGraphics();
        g.setColor(palette[PALETTE_LANE]);
        g.fillRect(0, 0, boardWidth, boardHeight);
        int x = 0;
        int y = 0;
        g.setFont(smallFont);
        // Cells are laid out left to right and wrap to the next row when the following cell would
        // pass the board's right edge. Each cell has an outer box plus a half-width, half-height
        // box in its top-right corner.
        for (int i = 0; i < pageSize; i++) {
            g.setColor(palette[PALETTE_BORDER]);
            g.drawRect(x, y, cellWidth, cellHeight);
            g.drawRect(x + cellWidth - (cellWidth >> 1), y, cellWidth >> 1, cellHeight >> 1);
            g.setColor(palette[PALETTE_TEXT]);
            // Only cells up to the current frame get content; later cells stay as empty boxes.
            if (i <= lane.currentFrame) {
                // scroll the visible frames so the current one stays on the board
                int slot = i;
                // Once the game reaches the last cell of the page, the window slides so the final
                // cell shows the current frame. For example, with pageSize 6 and currentFrame 8,
                // cell 0 shows slot 3 and cell 5 shows slot 8. When currentFrame equals the frame
                // count, the window sits one slot further back.
                if (lane.currentFrame >= pageSize - 1) {
                    slot = lane.currentFrame - pageSize + i + 1;
                }
                if (lane.currentFrame == lane.getFrameCount()) {
                    slot = lane.currentFrame - pageSize + i;
                }
                // Mark 4 draws a cross in the cell's top-left quarter, and mark 3 a diagonal
                // through the top-right box.
                if (lane.marks[slot] == 4) {
                    g.drawLine(x + 1, y, x + (cellWidth >> 1), y + (cellHeight >> 1));
                    g.drawLine(x, y + (cellHeight >> 1), x + (cellWidth >> 1), y);
                } else if (lane.marks[slot] == 3) {
                    g.drawLine(x + (cellWidth >> 1), y + (cellHeight >> 1), x + cellWidth, y);
                }
                // Marks 1 to 3 show the first roll, drawing a dash instead of the digit 0; mark 2
                // also shows the second roll in the right half. A frame total of zero is not
                // drawn.
                if (lane.marks[slot] == 1 || lane.marks[slot] == 2 || lane.marks[slot] == 3) {
                    if (lane.firstRoll[slot] > 0) {
                        g.drawString(Integer.toString(lane.firstRoll[slot]), x + (cellWidth >> 2) + 1,
                            y + (cellHeight >> 2) + (cellHeight >> 3) + 1, Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        g.drawLine(x, y + (cellHeight >> 2), x + (cellWidth >> 1), y + (cellHeight >> 2));
                    }
                }
                if (lane.marks[slot] == 2) {
                    if (lane.secondRoll[slot] > 0) {
                        g.drawString(Integer.toString(lane.secondRoll[slot]), x + (cellWidth >> 1) + (cellWidth >> 2) + 1,
                            y + (cellHeight >> 2) + (cellHeight >> 3) + 1, Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        g.drawLine(x + (cellWidth >> 1), y + (cellHeight >> 2), x + cellWidth, y + (cellHeight >> 2));
                    }
                }
                if (lane.frameTotal[slot] != 0) {
                    g.drawString(Integer.toString(lane.frameTotal[slot]), x + (cellWidth >> 1) + 1, y + cellHeight - 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            x += cellWidth + gap;
            if (x + cellWidth > boardWidth) {
                x = 0;
                y += cellHeight + rowGap;
            }
        }
        // The footer is drawn just below the row where the last cell was placed or wrapped to. It
        // shows the page label with the next frame number while frames remain, and the end label
        // once they are used up.
        g.setColor(palette[PALETTE_TEXT]);
        if (lane.currentFrame < lane.getFrameCount()) {
            g.drawString(pageLabel + Integer.toString(lane.currentFrame + 1) + decodeString(""), boardWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(endLabel, boardWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Renders the power meter and shot summary overlay.
     */
    private void drawOverlay() {
        Graphics overlayGraphics = overlayImage.getGraphics();
        overlayGraphics.setColor(palette[PALETTE_OVERLAY_BACKGROUND]);
        overlayGraphics.setFont(smallFont);
        overlayGraphics.fillRect(0, 0, overlayWidth, overlayHeight);
        // The popup is cleared on every call but only gets content in the power and spin states.
        // Power fills the bar from its left edge. For example, with overlayWidth 60 the bar is 55
        // wide, and 40 percent fills 22 pixels.
        if (lane.getState() == STATE_POWER) {
            overlayGraphics.setColor(palette[PALETTE_OVERLAY_BORDER]);
            overlayGraphics.drawRect(0, 0, overlayWidth - 1, overlayHeight - 1);
            overlayGraphics.drawString(decodeString(""), overlayWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            overlayGraphics.drawRect(2, (overlayHeight >> 1) + 2, overlayWidth - 5, smallFont.getHeight() - 5);
            overlayGraphics.setColor(palette[PALETTE_OVERLAY_BAR]);
            overlayGraphics.fillRect(2, (overlayHeight >> 1) + 2, (lane.getPowerPercent() * (overlayWidth - 5)) / 100, smallFont.getHeight() - 5);
        }
        if (lane.getState() == STATE_SPIN) {
            overlayGraphics.setColor(palette[PALETTE_OVERLAY_BORDER]);
            overlayGraphics.drawRect(0, 0, overlayWidth - 1, overlayHeight - 1);
            overlayGraphics.drawString(decodeString(""), overlayWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            // Spin grows from the bar's centre. With overlayWidth 60 the half width is 27 and the
            // centre is x = 30. A spin of -50 gives width -13, so the fill starts at 17 and runs
            // 13 pixels to the centre. The minimum width of 1 keeps a centre tick visible at zero
            // spin.
            int x = 3 + ((overlayWidth - 5) >> 1);
            int width = (lane.getSpinPercent() * ((overlayWidth - 5) >> 1)) / 100;
            if (width < 0) {
                x = x + width;
            }
            overlayGraphics.drawRect(2, (overlayHeight >> 1) + 2, overlayWidth - 5, smallFont.getHeight() - 5);
            overlayGraphics.setColor(palette[PALETTE_OVERLAY_BAR]);
            overlayGraphics.fillRect(x, (overlayHeight >> 1) + 2, Math.max(1, Math.abs(width)), smallFont.getHeight() - 5);
        }
    }

    /**
     * Updates the requested portions of the buffered composite image.
     *
     * @param frameMask which layers to copy into the buffer
     * @param frameMode which cached images to redraw first
     */
    private void composeFrame(int frameMask, int frameMode) {
        // frameMode picks the caches to re-render (1 all, 2 lane, 3 board, 4 popup). Any other
        // value, such as the 0 used for message scrolling, reuses them as they are.
        if (frameMode == 1 || frameMode == 2) {
            drawPinStatus();
        }
        if (frameMode == 1 || frameMode == 3) {
            drawScoreGrid();
        }
        if (frameMode == 1 || frameMode == 4) {
            drawOverlay();
        }
        // frameMask picks the layers copied into the buffer; mask 1 also clears the background and
        // copies every layer. The order puts the popup over the board, the ball and aim line over
        // the lane, and the message over everything.
        Graphics g = bufferImage.getGraphics();
        if (frameMask == 1) {
            g.setColor(palette[PALETTE_BACKGROUND]);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (frameMask == 1 || frameMask == 3) {
            g.drawImage(cellsImage, boardX, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (frameMask == 1 || frameMask == 2) {
            g.drawImage(laneImage, marginX, 0, Graphics.TOP | Graphics.LEFT);
        }
        if ((frameMask == 1 || frameMask == 4)
            && (lane.getState() == STATE_POWER
            || lane.getState() == STATE_SPIN)) {
            g.drawImage(overlayImage,
                overlayX,
                overlayY,
                Graphics.TOP | Graphics.LEFT);
        }
        if ((frameMask == 1 || frameMask == 2)
            && lane.getState() != STATE_IDLE) {
            g.setColor(palette[PALETTE_BALL]);
            // Ball and aim coordinates are relative to the lane image, so the lane's left margin
            // is added.
            g.drawImage(ballImage,
                marginX + lane.getBallX(),
                lane.getBallY(),
                Graphics.TOP | Graphics.LEFT);
            if (lane.getState() == STATE_POWER
                || lane.getState() == STATE_SPIN) {
                g.setColor(palette[PALETTE_LINE]);
                ScrollOffset line = lane.getAimLine();
                g.drawLine(marginX + line.startX, line.startY,
                    marginX + line.endX, line.endY);
            }
        }
        // The highlight copy is drawn one pixel down and right, then the shadow colour is drawn on
        // top at the true position, giving an offset outline.
        if (messageLine != null) {
            g.setFont(boldFont);
            g.setColor(palette[PALETTE_TEXT_HIGHLIGHT]);
            g.drawString(messageLine,
                messageX + 1,
                (getHeight() >> 1) + 1,
                Graphics.BASELINE | Graphics.LEFT);
            g.setColor(palette[PALETTE_TEXT_SHADOW]);
            g.drawString(messageLine,
                messageX,
                getHeight() >> 1,
                Graphics.BASELINE | Graphics.LEFT);
        }
    }

    /**
     * Draws the backing buffer whenever the canvas is painted via the LCDUI
     * framework.
     *
     * @param g the graphics context supplied by the platform
     */
    protected void paint(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Responds to number keys and game actions depending on the lane state.
     *
     * @param keyCode the key code reported by the platform
     */
    public void keyPressed(int keyCode) {
        // While any message is up, the first key dismisses both messages and is otherwise ignored.
        // Keys also do nothing while the game is paused or hidden.
        if (hasMessage()) {
            setMessages(null, null);
            return;
        }
        if (paused == true) {
            return;
        }
        if (hidden == true) {
            return;
        }
        int action = getGameAction(keyCode);
        switch (lane.getState()) {
        // Power state: fire moves to spin, up and down change power and redraw only the popup, and
        // left and right move the ball, redrawing the lane into a full composite. The state change
        // itself triggers no repaint here; the worker's next tick draws it.
        case STATE_POWER:
            if (keyCode == KEY_NUM5 || action == FIRE) {
                lane.setState(STATE_SPIN);
                return;
            }
            if (keyCode == KEY_NUM8 || action == DOWN) {
                lane.lowerPower();
                requestRepaint(4, 4);
                return;
            }
            if (keyCode == KEY_NUM2 || action == UP) {
                lane.raisePower();
                requestRepaint(4, 4);
                return;
            }
            if (keyCode == KEY_NUM4 || action == LEFT) {
                lane.moveBallLeft();
                requestRepaint(1, 2);
                return;
            }
            if (keyCode == KEY_NUM6 || action == RIGHT) {
                lane.moveBallRight();
                requestRepaint(1, 2);
                return;
            }
            break;
        case STATE_SPIN:
            // Spin state: fire starts the roll, and left and right adjust spin and redraw the
            // popup.
            if (keyCode == KEY_NUM5 || action == FIRE) {
                lane.setState(STATE_ROLLING);
                return;
            }
            // up and down keys are ignored in this state
            if (keyCode == KEY_NUM8 || action == DOWN) {
                return;
            }
            if (keyCode == KEY_NUM2 || action == UP) {
                return;
            }
            if (keyCode == KEY_NUM4 || action == LEFT) {
                lane.spinLeft();
                requestRepaint(4, 4);
                return;
            }
            if (keyCode == KEY_NUM6 || action == RIGHT) {
                lane.spinRight();
                requestRepaint(4, 4);
                return;
            }
            break;
        // Keys are ignored in every other state, including rolling.
        default:
            return;
        }
    }

    /**
     * Updates diagram animation and message scrolling using a background
     * thread.
     */
    public void run() {
        // Each thread runs only while it is still the registered worker, so stopThread or a new
        // start ends it.
        Thread self = Thread.currentThread();
        while (worker == self) {
            try {
                while (worker == self) {
                    // A hidden canvas polls every 100 ms and a paused one every 300 ms without
                    // drawing.
                    if (hidden == true) {
                        Thread.sleep(100L);
                        continue;
                    }
                    long time = System.currentTimeMillis();
                    if (paused == true) {
                        Thread.sleep(300L);
                        continue;
                    }
                    // With no message showing, the loop checks under the lane lock whether the
                    // lane is still running, then redraws the lane. The sleep pads each tick to
                    // 100 ms but never falls below 1 ms; for example, 30 ms of work leaves a 70 ms
                    // sleep.
                    if (messageLine == null && messageDetail == null) {
                        synchronized (lane) {
                            if (!lane.isRunning()) {
                                break;
                            }
                        }
                        requestRepaint(1, 2);
                        Thread.sleep(100L - Math.min(99L, Math.abs(System.currentTimeMillis() - time)));
                        continue;
                    }
                    // Messages move left by at least one pixel every 60 ms tick, for example
                    // 170/60 = 2 pixels. Only messageLine is cleared here, once it has fully left
                    // the screen; while messageDetail stays set, this branch keeps running and
                    // keys keep being consumed as dismissals.
                    messageX -= Math.max(1, scrollWidth / 60);
                    if (messageLine != null && messageX < -boldFont.stringWidth(messageLine)) {
                        messageLine = null;
                    }
                    requestRepaint(1, 0);
                    Thread.sleep(60L - Math.min(59L, Math.abs(System.currentTimeMillis() - time)));
                }
            } catch (Exception ex) {
                DebugLog.log(ex.getMessage());
            } catch (Error err) {
                DebugLog.log(err.getMessage());
            }
        }
    }

    /**
     * Returns the current diagram controller.
     *
     * @return diagram state holder
     */
    public ScoreData getLane() {
        return lane;
    }

    /**
     * Calls the lane's begin step.
     */
    public void advance() {
        // Prepares the lane the same way start does, but without touching the worker thread or
        // repainting.
        lane.begin();
    }

    /**
     * Keeps the game on the board for the next run.
     */
    public void saveGame() {
        lane.saveGame();
    }

    /**
     * Returns the best score kept by the lane.
     *
     * @return best score
     */
    public int getBestScore() {
        return lane.getBestScore();
    }

    /**
     * Clears all lane data.
     */
    public void reset() {
        lane.clearAll();
    }

    /**
     * Reverses the XOR scrambling applied to string constants.
     *
     * @param encoded scrambled text
     * @return plain text
     */
    private static String decodeString(String encoded) {
        // Each character is XORed with one of five keys chosen by its position mod 5. Because XOR
        // is its own inverse, the same routine turns plain text into scrambled text and back.
        char[] buf = encoded.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 95;
                break;
            case 1:
                key = 57;
                break;
            case 2:
                key = 1;
                break;
            case 3:
                key = 122;
                break;
            default:
                key = 115;
                break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        return new String(buf);
    }

    /**
     * Indicates whether the frame board has exhausted all legal throws.
     *
     * @return {@code true} when the game is complete
     */
    public boolean isGameOver() {
        return lane.isOver();
    }
}
