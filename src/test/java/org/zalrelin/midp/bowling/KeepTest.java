/*
 * Checks what survives an exit by using file record stores that outlast each MIDlet. Each test
 * plays, either through the lane's score method or through keys, then exits by the exit command.
 * It then starts a new Emulator, whose lane reads back what was kept, and compares the board, the
 * best score or the store list. The setup clears the lane and deletes the store first, so no test
 * sees another's game.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The game and the best score kept between runs, in record stores in files. */
public class KeepTest {

    @Before
    public void nothingKept() {
        // clearAll deletes the record store, so each test starts with nothing kept.
        Emulator.atMenu("file").lane().clearAll();
    }

    @Test
    public void anUnfinishedGameIsBackAfterExitAndContinue() {
        Emulator emulator = Emulator.atMenu("file");
        emulator.choose(0); // new game
        BowlingCanvas game = emulator.game();
        emulator.waitFor(game);
        ScoreData lane = game.getLane();
        // Frame 0 is an open 3 and 4, and frame 1 is a strike, so the key throw below is the first
        // ball of frame 2.
        lane.score(3);
        lane.score(4);
        lane.score(10);
        // As in LaneTest, key 4 moves the ball three units left each time, from 50 to 20.
        for (int i = 0; i < 10; i++) {
            game.keyPressed(Canvas.KEY_NUM4);
        }
        // The first key 5 passes from power to spin.
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyPressed(Canvas.KEY_NUM5); // the first ball of the third frame
        Emulator.waitForBall(lane);
        // The pins and first balls are taken after the ball has been scored, to compare with what
        // the next start reads back.
        int[] pins = pins(lane);
        int[] firstRoll = (int[]) lane.firstRoll.clone();
        // Ends the MIDlet; the game must be kept on the way out for the next start to find it.
        emulator.command("exitCommand");

        emulator = Emulator.atMenu("file");
        assertEquals(5, ((List) emulator.display.getCurrent()).size()); // continue's menu
        emulator.choose(1); // continue
        lane = emulator.lane();
        assertEquals(2, lane.currentFrame);
        // Frame 0 is open (2), frame 1 a strike (4), and frame 2 has one ball (1).
        assertArrayEquals(new int[] {2, 4, 1, 0, 0, 0, 0, 0, 0, 0}, lane.marks);
        assertArrayEquals(firstRoll, lane.firstRoll);
        // The pins come back because begin racks them from the standing bits that were kept.
        assertArrayEquals(pins, pins(lane));
        assertEquals(BowlingCanvas.STATE_POWER, lane.getState());
    }

    @Test
    public void theBestTotalIsInTheHistoryAndKeptAfterExit() {
        Emulator emulator = Emulator.atMenu("file");
        emulator.choose(0);
        // Twenty balls of 4 make ten open frames, 80 in all.
        play(emulator, 4); // 80
        emulator.command("menuCommand");
        emulator.choose(0);
        play(emulator, 1); // 20: no better
        emulator.command("menuCommand");
        emulator.choose(6); // history
        // The history shows 80 and not the later 20, because best only rises.
        assertEquals("80", history(emulator));
        emulator.command("backCommand");
        emulator.command("exitCommand");

        emulator = Emulator.atMenu("file");
        assertEquals(6, ((List) emulator.display.getCurrent()).size()); // the game is over: new game's menu
        emulator.choose(6);
        assertEquals("80", history(emulator));
    }

    @Test
    public void okInTheHistoryClearsTheBestTheBoardAndTheRecord() throws Exception {
        Emulator emulator = Emulator.atMenu("file");
        emulator.choose(0);
        play(emulator, 4);
        emulator.command("menuCommand");
        emulator.choose(6);
        emulator.command("okCommand");
        // No store is left: ok cleared everything and deleted the record.
        assertNull(RecordStore.listRecordStores());
        ScoreData lane = emulator.lane();
        assertEquals(0, lane.getBestScore());
        assertEquals(0, lane.currentFrame);
        assertEquals(0, lane.marks[0]);
    }

    /** A whole game of balls that each knock down the given pins. */
    private static void play(Emulator emulator, int pins) {
        // Twenty balls make ten open frames only for fewer than 5 pins a ball, as with the 4 and 1
        // used here.
        for (int i = 0; i < 20; i++) {
            emulator.lane().score(pins);
        }
    }

    private static String history(Emulator emulator) {
        Form form = (Form) emulator.waitFor(Form.class);
        return ((StringItem) form.get(0)).getText();
    }

    private static int[] pins(ScoreData lane) {
        int[] pins = new int[lane.getPinCount()];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = lane.getPinState(i);
        }
        return pins;
    }
}
