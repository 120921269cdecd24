/*
 * Simulates a ten-pin lane and keeps its score board. The canvas worker calls isRunning on each
 * step. While the ball rolls, that method moves it up the lane in lane units and topples the pins
 * it touches, and fallen pins topple the pins they land on. Once the ball has left the lane and no
 * pin is still falling, it counts the pins down and hands the count to score. score appends the
 * ball to rolls, tally rebuilds the whole board from rolls, and begin racks the pins still
 * standing for the next ball. Only best, standing and rolls are written to the record store, so
 * the board is always recomputed from them.
 */
package org.zalrelin.midp.bowling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The lane and the score board: the pins and the ball that the canvases draw,
 * the throw that the keys set, the ten-pin scoring of the balls rolled, and
 * the game and the best score kept between runs.
 *
 * The lane is laid out in lane units, the pins at its far end (the top) and
 * the ball at the foul line; the canvas gets them in pixels.
 */
class ScoreData {
    private static final int FRAMES = 10;
    private static final int PINS = 10;
    /**
     * Bit i is set while pin i stands; ten bits give 1023.
     */
    private static final int ALL_PINS = (1 << PINS) - 1;
    private static final int LANE_WIDTH = 100;
    private static final int GUTTER = 10;
    private static final int LANE_LENGTH = 300;
    /**
     * The ball starts at y 285 and y falls toward the pins, so a y below minus BALL_RADIUS means
     * the ball has passed the far end.
     */
    private static final int FOUL_LINE = 285;
    private static final int PIN_RADIUS = 6;
    private static final int BALL_RADIUS = 9;
    /** How far a falling pin reaches at no power; power adds to it. */
    private static final int PIN_REACH = 18;
    /** Steps that a pin takes to fall. */
    private static final int FALL_STEPS = 2;
    /** The hook: sideways units at full spin are distance squared over this. */
    private static final int CURVE = 110000;
    /** The pins' centres, head pin first. */
    private static final int[] PIN_X = {50, 38, 62, 26, 50, 74, 14, 38, 62, 86};
    /**
     * The head pin sits nearest the foul line at 75, and the back row is at 12.
     */
    private static final int[] PIN_Y = {75, 54, 54, 33, 33, 33, 12, 12, 12, 12};
    private static final String STORE_NAME = "bowling";

    private BowlingCanvas canvas;
    /**
     * In pixels, gutters included: a height of 150 gives (100 + 20) * 150 / 300 = 60.
     */
    private int laneWidth;
    private int laneHeight;
    private int state;

    /** The throw: the ball's place on the foul line, power and spin. */
    private int ballX = LANE_WIDTH / 2;
    private int power = 50;
    private int spin;

    /** The ball on the lane. */
    private double x;
    private double y;
    private boolean inGutter;

    /** Pins: 0 swept away, 1 standing, 2 falling, with their fall. */
    private int[] pinState = new int[PINS];
    private int[] fallTime = new int[PINS];
    private double[] fallX = new double[PINS];
    private double[] fallY = new double[PINS];
    /** The pins standing for the ball in play, one bit a pin. */
    private int standing = ALL_PINS;

    /** The balls thrown in the game on the board, and the best total kept. */
    private int[] rolls = new int[21];
    private int rollCount;
    private int best;

    /** The frame in play, 0 to 9, or 10 when the game is over. */
    int currentFrame;
    /** Per frame: 0 nothing thrown, 1 first ball only, 2 two balls, 3 spare, 4 strike. */
    int[] marks = new int[FRAMES];
    int[] firstRoll = new int[FRAMES];
    int[] secondRoll = new int[FRAMES];
    /** Per frame: the running total once known, else 0. */
    int[] frameTotal = new int[FRAMES];

    /**
     * Creates the lane for the canvas, and reads back the game kept.
     *
     * @param canvas the canvas that shows the lane
     * @param height the height of the lane diagram in pixels
     */
    ScoreData(BowlingCanvas canvas, int height) {
        this.canvas = canvas;
        laneHeight = height;
        laneWidth = (LANE_WIDTH + 2 * GUTTER) * height / LANE_LENGTH;
        try {
            // Opening with false fails when nothing was kept, so a first run lands in the catch
            // with the board at its defaults.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The read order must match the write order in saveGame: best, standing, the count,
            // then the balls.
            best = in.readInt();
            standing = in.readInt();
            rollCount = in.readInt();
            for (int i = 0; i < rollCount; i++) {
                rolls[i] = in.readInt();
            }
        } catch (Exception e) {
            DebugLog.log(e.getMessage()); // nothing kept: a new board
        }
        // Rebuilds marks, totals and currentFrame from the balls read back, or from none.
        tally();
    }

    int getLaneWidth() {
        return laneWidth;
    }

    int getLaneHeight() {
        return laneHeight;
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    int getPinCount() {
        return PINS;
    }

    int getPinSize() {
        return pixels(2 * PIN_RADIUS);
    }

    int getBallSize() {
        return pixels(2 * BALL_RADIUS);
    }

    int getPinX(int i) {
        // PIN_X is measured from the lane's left edge, so the gutter is added, and half a pin is
        // taken off to get the top-left corner.
        return pixels(GUTTER + PIN_X[i]) - getPinSize() / 2;
    }

    int getPinY(int i) {
        return pixels(PIN_Y[i]) - getPinSize() / 2;
    }

    int getPinState(int i) {
        return pinState[i];
    }

    /** The line of a falling pin, from its foot to its head. */
    ScrollOffset getPinLine(int i) {
        // Integer arithmetic sets the shown length. At power 50 the reach is 24, so fallTime 0
        // draws 24 * 1 / 2 = 12 units and fallTime 1 draws the full 24.
        double length = reach() * Math.min(fallTime[i] + 1, FALL_STEPS) / FALL_STEPS;
        return line(PIN_X[i], PIN_Y[i], PIN_X[i] + fallX[i] * length, PIN_Y[i] + fallY[i] * length);
    }

    int getBallX() {
        return pixels(GUTTER + x) - getBallSize() / 2;
    }

    int getBallY() {
        return pixels(y) - getBallSize() / 2;
    }

    /** The line from the ball to where it will cross the head pin's row. */
    ScrollOffset getAimLine() {
        // Ends where hook puts the ball after its 210 units to the head pin's row. With ballX 50
        // and spin 10 that is 50 + 10 * 210 * 210 / 110000, about 54.
        return line(x, y, hook(FOUL_LINE - PIN_Y[0]), PIN_Y[0]);
    }

    int getPowerPercent() {
        return power;
    }

    int getSpinPercent() {
        return spin;
    }

    /** Moves the ball left along the foul line. */
    void moveBallLeft() {
        // Keeps the whole ball on the lane, with ballX between 9 and 91. x follows so the ball
        // drawn before the throw moves with it.
        ballX = Math.max(BALL_RADIUS, ballX - 3);
        x = ballX;
    }

    /** Moves the ball right along the foul line. */
    void moveBallRight() {
        ballX = Math.min(LANE_WIDTH - BALL_RADIUS, ballX + 3);
        x = ballX;
    }

    /** Raises the power. */
    void raisePower() {
        // Power runs from 0 to 100 in steps of 10; it sets both the ball's speed and the reach of
        // falling pins.
        power = Math.min(100, power + 10);
    }

    /** Lowers the power. */
    void lowerPower() {
        power = Math.max(0, power - 10);
    }

    /** Turns the spin to the left. */
    void spinLeft() {
        // Spin runs from -100 to 100. A negative spin hooks the ball left, because hook adds spin
        // times distance squared.
        spin = Math.max(-100, spin - 10);
    }

    /** Turns the spin to the right. */
    void spinRight() {
        spin = Math.min(100, spin + 10);
    }

    /**
     * One step of the worker: rolls a bowled ball on, and scores it once it
     * is past the pins and they have stopped falling.
     *
     * @return false once the canvas has stopped its worker (state 7)
     */
    boolean isRunning() {
        // State 7 is the stop signal that ends the worker.
        if (state == 7) {
            return false;
        }
        // The worker keeps running through every other state, but only the rolling state moves
        // anything.
        if (state != BowlingCanvas.STATE_ROLLING) {
            return true;
        }
        // one unit at a time, so that the ball passes no pin by
        for (int step = 5 + power / 10; step > 0 && y > -BALL_RADIUS; step--) {
            y--;
            if (inGutter) {
                // A gutter ball rolls on to the end and touches no pin.
                continue;
            }
            // x is recomputed from the distance rolled rather than stepped, so the ball follows
            // one curve from ballX.
            x = hook(FOUL_LINE - y);
            if (x < 0 || x > LANE_WIDTH) {
                inGutter = true;
                // The ball is set in the middle of the gutter it fell into, at -5 or 105.
                x = x < 0 ? -GUTTER / 2 : LANE_WIDTH + GUTTER / 2;
                continue;
            }
            for (int i = 0; i < PINS; i++) {
                double dx = PIN_X[i] - x;
                double dy = PIN_Y[i] - y;
                // Only standing pins are hit, and only when the centres are less than 15 units
                // apart (9 + 6).
                if (pinState[i] == 1 && dx * dx + dy * dy < (BALL_RADIUS + PIN_RADIUS) * (BALL_RADIUS + PIN_RADIUS)) {
                    topple(i, x, y);
                }
            }
        }
        boolean falling = false;
        for (int i = 0; i < PINS; i++) {
            if (pinState[i] == 2 && fallTime[i] < FALL_STEPS) {
                // A pin that finishes its fall can topple others through knock, so a chain of pins
                // spreads out one call at a time.
                if (++fallTime[i] == FALL_STEPS) {
                    knock(i);
                }
                falling = true;
            }
        }
        // Scoring waits until the ball has left the lane and the last falling pin has finished.
        if (y <= -BALL_RADIUS && !falling) {
            int down = 0;
            for (int i = 0; i < PINS; i++) {
                // Every pin in state 2 has finished falling by now and is swept away. Standing
                // pins stay at 1 so that score can read them.
                if (pinState[i] == 2) {
                    pinState[i] = 0;
                    down++;
                }
            }
            // score ends in begin, which leaves the rolling state, so the next worker call scores
            // nothing twice.
            score(down);
            canvas.setMessages(Integer.toString(down), null);
            canvas.requestRepaint(1, 1);
        }
        return true;
    }

    /**
     * Scores a ball that knocked down the given pins, and readies the next.
     *
     * @param pins the pins that the ball knocked down
     */
    void score(int pins) {
        // currentFrame before the ball is remembered so the code can tell whether this ball ended
        // the frame.
        int frame = currentFrame;
        rolls[rollCount++] = pins;
        tally();
        // Only pins still in state 1 carry over to the next ball.
        standing = 0;
        for (int i = 0; i < PINS; i++) {
            if (pinState[i] == 1) {
                standing |= 1 << i;
            }
        }
        // A new frame, or all pins down, brings a full rack. A strike in the tenth frame keeps the
        // frame but leaves standing at 0, so the bonus ball gets ten pins.
        if (currentFrame != frame || standing == 0) {
            standing = ALL_PINS;
        }
        // frameTotal[9] is known once the game is over, and best only ever rises.
        if (isOver() && frameTotal[FRAMES - 1] > best) {
            best = frameTotal[FRAMES - 1];
        }
        begin();
    }

    /** Readies the next ball of the game on the board, or idles when it is over. */
    void begin() {
        for (int i = 0; i < PINS; i++) {
            // Pin i stands when bit i of standing is set; every fall restarts.
            pinState[i] = (standing >> i) & 1;
            fallTime[i] = 0;
        }
        x = ballX;
        y = FOUL_LINE;
        inGutter = false;
        // A finished game idles, so no ball can be bowled after the last one.
        state = isOver() ? BowlingCanvas.STATE_IDLE : BowlingCanvas.STATE_POWER;
    }

    /** Clears the board and readies the first ball of a new game. */
    void newGame() {
        // Old balls stay in rolls, but a count of 0 hides them from tally and from saveGame.
        rollCount = 0;
        standing = ALL_PINS;
        tally();
        begin();
    }

    boolean isOver() {
        // currentFrame reaches 10 only after tally has seen every ball of the tenth frame, bonus
        // balls included.
        return currentFrame == getFrameCount();
    }

    int getFrameCount() {
        return FRAMES;
    }

    /** The best total of a finished game. */
    int getBestScore() {
        return best;
    }

    /** Keeps the game on the board and the best score for the next run. */
    void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Must stay in the order that the constructor reads.
            out.writeInt(best);
            out.writeInt(standing);
            out.writeInt(rollCount);
            for (int i = 0; i < rollCount; i++) {
                out.writeInt(rolls[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added to a new store gets ID 1, which both the constructor and
            // setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }

    /** Clears all lane data: the board, the best score and the kept record. */
    void clearAll() {
        // best is cleared before newGame, and the store is deleted, so the next run reads nothing.
        best = 0;
        newGame();
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception e) {
            DebugLog.log(e.getMessage()); // nothing was kept
        }
    }

    /** Fills the board from the balls thrown, by the ten-pin rules. */
    private void tally() {
        // r is the index of the current frame's first ball in rolls.
        int r = 0;
        int total = 0;
        // Once one frame's total is unknown, every later frame stays 0 too, because its running
        // total would be missing that frame.
        boolean known = true;
        currentFrame = 0;
        for (int f = 0; f < FRAMES; f++) {
            marks[f] = firstRoll[f] = secondRoll[f] = frameTotal[f] = 0;
            // Frames with no ball thrown are left blank.
            if (r >= rollCount) {
                continue;
            }
            firstRoll[f] = rolls[r];
            int balls = 2;   // balls that the frame takes
            int counted = 3; // balls that count for it, bonus included
            // A strike takes one ball and counts it with the next two.
            if (rolls[r] == PINS) {
                marks[f] = 4;
                balls = 1;
                // A strike in the tenth frame shows its first bonus ball as the second ball.
                if (f == FRAMES - 1 && r + 1 < rollCount) {
                    secondRoll[f] = rolls[r + 1];
                }
            } else if (r + 1 >= rollCount) {
                marks[f] = 1;
            } else {
                secondRoll[f] = rolls[r + 1];
                marks[f] = rolls[r] + rolls[r + 1] == PINS ? 3 : 2;
                if (marks[f] == 2) {
                    counted = 2;
                }
            }
            if (f == FRAMES - 1) {
                // In the tenth frame, r moves past the bonus balls too. A spare there, starting at
                // r 18, moves r to 21, which is not at or below rollCount until the bonus ball is
                // thrown.
                balls = counted; // the tenth frame takes its bonus balls itself
            }
            // With the balls 10 and 10, frame 0 needs three balls but only two are thrown, so its
            // total and every later one stay unknown.
            known = known && r + counted <= rollCount;
            if (known) {
                for (int i = r; i < r + counted; i++) {
                    total += rolls[i];
                }
                frameTotal[f] = total;
            }
            r += balls;
            // currentFrame is one past the last frame whose balls are all thrown. With the balls
            // 3, 4, 7, frame 0 ends at r 2 and sets 1, while frame 1 would end at r 4, past 3, so
            // it stays 1.
            if (r <= rollCount) {
                currentFrame = f + 1;
            }
        }
    }

    /** Topples a standing pin away from what hit it at (fromX, fromY). */
    private void topple(int i, double fromX, double fromY) {
        double dx = PIN_X[i] - fromX;
        double dy = PIN_Y[i] - fromY;
        // A unit vector from the point that hit the pin to the pin's centre, so the pin falls away
        // from that point.
        double length = Math.sqrt(dx * dx + dy * dy);
        pinState[i] = 2;
        fallTime[i] = 0;
        fallX[i] = dx / length;
        fallY[i] = dy / length;
    }

    /** Topples the standing pins that the fallen pin i lies on. */
    private void knock(int i) {
        for (int j = 0; j < PINS; j++) {
            double dx = PIN_X[j] - PIN_X[i];
            double dy = PIN_Y[j] - PIN_Y[i];
            // Projects pin j onto the fallen pin's direction and clamps the result to between 0
            // and the reach, which gives the nearest point on the fallen pin.
            double along = Math.max(0, Math.min(reach(), dx * fallX[i] + dy * fallY[i]));
            double ax = dx - fallX[i] * along;
            double ay = dy - fallY[i] * along;
            // A standing pin is hit when its centre is less than 12 units, two pin radii, from
            // that point. Pin i itself is skipped because it is in state 2.
            if (pinState[j] == 1 && ax * ax + ay * ay < 4 * PIN_RADIUS * PIN_RADIUS) {
                // The pin falls away from the fallen pin's foot.
                topple(j, PIN_X[i], PIN_Y[i]);
            }
        }
    }

    private int reach() {
        // The reach is 18 units at power 0 and 30 at power 100.
        return PIN_REACH + power / 8;
    }

    /** Where across the lane the ball is after rolling the given distance. */
    private double hook(double distance) {
        // At spin 100, after all 285 units, the ball is 100 * 285 * 285 / 110000, about 74 units
        // to the side.
        return ballX + spin * distance * distance / CURVE;
    }

    private int pixels(double units) {
        // Scales lane units by laneHeight over 300 and drops any fraction.
        return (int) (units * laneHeight / LANE_LENGTH);
    }

    private ScrollOffset line(double fromX, double fromY, double toX, double toY) {
        ScrollOffset line = new ScrollOffset();
        // Lane x counts from the lane's edge, so the left gutter is added before scaling.
        line.startX = pixels(GUTTER + fromX);
        line.startY = pixels(fromY);
        line.endX = pixels(GUTTER + toX);
        line.endY = pixels(toY);
        return line;
    }
}
