/*
 * Checks the lane within one MIDlet on an in-memory store, started once for the whole class. The
 * first test bowls through the canvas keys and its running worker. The others build fresh
 * ScoreData objects on the same canvas and call isRunning or score on them directly. They check
 * that the pin physics repeats exactly and that the ten-pin rules hold, through marks, frameTotal
 * and currentFrame.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The lane: a ball bowled in the running game, the physics and the scoring rules. */
public class LaneTest {
    private static Emulator emulator;

    @BeforeClass
    public static void start() {
        emulator = Emulator.atMenu("memory");
    }

    @Test
    public void aBallBowledWithTheKeysIsScoredAndTheNextIsReady() {
        emulator.choose(0); // new game
        BowlingCanvas game = emulator.game();
        emulator.waitFor(game);
        ScoreData lane = game.getLane();
        // Ten moves of three units take ballX from 50 to 20.
        press(game, Canvas.KEY_NUM4, 10); // the ball to the left
        press(game, Canvas.KEY_NUM2, 1);  // more power
        press(game, Canvas.KEY_NUM5, 1);  // to the spin
        press(game, Canvas.KEY_NUM6, 1);  // spin to the right
        // Power 50 plus one raise is 60, and spin 0 plus one turn is 10.
        assertEquals(60, lane.getPowerPercent());
        assertEquals(10, lane.getSpinPercent());
        press(game, Canvas.KEY_NUM5, 1);  // bowl
        assertEquals(BowlingCanvas.STATE_ROLLING, lane.getState());
        Emulator.waitForBall(lane);
        int down = lane.firstRoll[0];
        // The throw set up above must hit some pins but not all; other keys could give a strike or
        // a miss.
        assertTrue(down > 0 && down < 10);
        assertEquals(1, lane.marks[0]);
        assertTrue(game.hasMessage());
        assertEquals(BowlingCanvas.STATE_POWER, lane.getState());
        // Counts pins in state 1, which begin racks from the pins that stayed up.
        assertEquals(10 - down, standing(lane)); // the second ball is for the pins left

        press(game, Canvas.KEY_NUM5, 3); // the message away, then bowl the same again
        Emulator.waitForBall(lane);
        assertEquals(1, lane.currentFrame);
        // The frame is open, so its total is just its two balls.
        assertEquals(lane.firstRoll[0] + lane.secondRoll[0], lane.frameTotal[0]);
        assertEquals(10, standing(lane)); // a new frame sets all ten
    }

    @Test
    public void aColourDisplayDrawsTheLaneInColour() {
        BowlingCanvas game = emulator.game();
        game.requestRepaint(1, 1);
        Image shot = Image.createImage(game.getWidth(), game.getHeight());
        // Paints into an image so a pixel's colour can be read back.
        game.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // A scanlength of 1 reads one pixel, at x 4 and halfway down the lane.
        shot.getRGB(pixel, 0, 1, 4, game.getLane().getLaneHeight() / 2, 1, 1);
        assertEquals(0xD8A860, pixel[0] & 0xFFFFFF); // the lane; white in the monochrome palette
    }

    @Test
    public void theSameThrowKnocksTheSamePins() {
        int[] down = new int[2];
        int[] left = new int[2];
        for (int n = 0; n < 2; n++) {
            // A fresh board each time, so both throws start from the same pins and ball place.
            ScoreData lane = board();
            for (int i = 0; i < 5; i++) {
                // Five moves of three units put ballX at 35.
                lane.moveBallLeft();
            }
            // Nothing in the rolling is random, so the same throw must give the same count and the
            // same pins left.
            down[n] = roll(lane);
            left[n] = standing(lane);
        }
        assertTrue(down[0] > 0 && down[0] < 10);
        assertEquals(down[0], down[1]);
        assertEquals(left[0], left[1]);
    }

    @Test
    public void openFramesCountTheirPinsAndSparesTheNextBall() {
        ScoreData lane = board();
        // With one ball thrown, the frame shows the mark for one ball but no total.
        lane.score(3);
        assertEquals(1, lane.marks[0]);
        assertEquals(0, lane.frameTotal[0]);
        lane.score(4);
        assertEquals(2, lane.marks[0]);
        assertEquals(7, lane.frameTotal[0]);
        assertEquals(1, lane.currentFrame);
        lane.score(7);
        lane.score(3);
        assertEquals(3, lane.marks[1]);
        assertEquals(0, lane.frameTotal[1]); // not known before the bonus ball
        lane.score(5);
        // The spare counts 7 + 3 + 5 = 15 on top of frame 0's 7.
        assertEquals(22, lane.frameTotal[1]);
        assertEquals(2, lane.currentFrame);
    }

    @Test
    public void strikesCountTheNextTwoBalls() {
        ScoreData lane = board();
        lane.score(10);
        assertEquals(4, lane.marks[0]);
        assertEquals(1, lane.currentFrame);
        // After two strikes, frame 0 still needs one more ball.
        lane.score(10);
        assertEquals(0, lane.frameTotal[0]);
        lane.score(3);
        // Frame 0 is 10 + 10 + 3 = 23. Frame 1 adds 10 + 3 + 4 = 17 to make 40, and the open frame
        // 2 adds 7 to make 47.
        assertEquals(23, lane.frameTotal[0]);
        assertEquals(0, lane.frameTotal[1]);
        lane.score(4);
        assertEquals(40, lane.frameTotal[1]);
        assertEquals(47, lane.frameTotal[2]);
    }

    @Test
    public void theTenthFrameTakesItsBonusBallsThenTheGameIsOver() {
        // Eleven strikes fill nine frames and two balls of the tenth; the twelfth completes 300.
        ScoreData lane = board(11, 10);
        assertFalse(lane.isOver());
        lane.score(10);
        assertEquals(300, lane.frameTotal[9]);
        assertGameOver(lane);

        // Eighteen balls of 0 leave nine open frames with nothing scored.
        lane = board(18, 0);
        lane.score(7);
        lane.score(3);
        assertFalse(lane.isOver()); // a spare: one bonus ball
        lane.score(5);
        assertEquals(15, lane.frameTotal[9]);
        assertGameOver(lane);

        lane = board(20, 4);
        // Twenty balls of 4 make ten open frames of 8, and the game ends on the twentieth ball.
        assertEquals(80, lane.frameTotal[9]); // an open tenth frame: no bonus
        assertGameOver(lane);
    }

    private static void assertGameOver(ScoreData lane) {
        assertTrue(lane.isOver());
        assertEquals(lane.getFrameCount(), lane.currentFrame);
        assertEquals(BowlingCanvas.STATE_IDLE, lane.getState());
        // begin on a finished board must still leave it idle.
        lane.begin();
        assertEquals(BowlingCanvas.STATE_IDLE, lane.getState()); // no ball after the last
    }

    /** A new board on the running game's canvas, apart from its worker. */
    private static ScoreData board() {
        return board(0, 0);
    }

    /** A new board with the given balls thrown, each knocking down the given pins. */
    private static ScoreData board(int balls, int pins) {
        // A lane apart from the canvas's own, so the canvas worker never moves it. It reads
        // whatever game is kept, so newGame then clears it.
        ScoreData lane = new ScoreData(emulator.game(), emulator.game().getHeight());
        lane.newGame();
        for (int i = 0; i < balls; i++) {
            lane.score(pins);
        }
        return lane;
    }

    /** Bowls the ball as the canvas worker rolls it; returns the pins it knocked down. */
    private static int roll(ScoreData lane) {
        // Sets the state as a bowl would, then calls isRunning by hand until score's begin leaves
        // the rolling state, at most 500 times.
        lane.setState(BowlingCanvas.STATE_ROLLING);
        for (int i = 0; i < 500 && lane.getState() == BowlingCanvas.STATE_ROLLING; i++) {
            lane.isRunning();
        }
        // The board is new, so its first ball is the one just rolled.
        return lane.firstRoll[0];
    }

    private static int standing(ScoreData lane) {
        int standing = 0;
        for (int i = 0; i < lane.getPinCount(); i++) {
            standing += lane.getPinState(i) == 1 ? 1 : 0;
        }
        return standing;
    }

    private static void press(BowlingCanvas game, int key, int times) {
        for (int i = 0; i < times; i++) {
            game.keyPressed(key);
        }
    }
}
