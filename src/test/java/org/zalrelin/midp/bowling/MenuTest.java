/*
 * Checks each menu job in a fresh MIDlet on an in-memory store. Each test gets the canvas and its
 * lane, and chooses items by action number through Emulator.choose. The numbers used are 0 new
 * game, 1 continue, 2 pause, 3 resume, 4 help, 5 about, 7 score card, 8 exit and 9 results. It
 * then checks which screen is shown and the lane's state.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each job of the menus, chosen in the running MIDlet. */
public class MenuTest {
    private Emulator emulator;
    private BowlingCanvas game;
    private ScoreData lane;

    @Before
    public void start() {
        emulator = Emulator.atMenu("memory");
        game = emulator.game();
        lane = game.getLane();
    }

    @Test
    public void newGameClearsTheBoard() {
        // A ball scored before the new game must be gone after it.
        lane.score(3);
        emulator.choose(0);
        emulator.waitFor(game);
        assertEquals(0, lane.marks[0]);
        assertEquals(BowlingCanvas.STATE_POWER, lane.getState());
        assertFalse(game.isPaused());
    }

    @Test
    public void continuePlaysOnTheBoard() {
        // The balls 3 and 4 finish frame 0, so continue finds frame 1 in play.
        lane.score(3);
        lane.score(4);
        emulator.choose(1);
        emulator.waitFor(game);
        assertEquals(1, lane.currentFrame);
        assertEquals(BowlingCanvas.STATE_POWER, lane.getState());
        assertFalse(game.isPaused());
    }

    @Test
    public void theGameMenuOpensFromTheGameAndBackReturnsToIt() {
        emulator.choose(0);
        emulator.command("menuCommand");
        emulator.waitFor((Displayable) emulator.get("menuList"));
        // With a game on, the menu has eight items.
        assertEquals(8, ((List) emulator.display.getCurrent()).size());
        emulator.command("backCommand");
        emulator.waitFor(game);
    }

    @Test
    public void pauseFreezesTheGameAndResumeGoesOn() {
        emulator.choose(0);
        emulator.waitFor(game);
        emulator.command("menuCommand");
        emulator.choose(2); // pause
        emulator.waitFor(game);
        // Key 2 raises the power while the game runs.
        game.keyPressed(Canvas.KEY_NUM2);
        assertEquals(50, lane.getPowerPercent()); // keys ignored
        emulator.command("menuCommand");
        emulator.choose(3); // resume, first on the paused menu
        emulator.waitFor(game);
        game.keyPressed(Canvas.KEY_NUM2);
        // Once resumed, key 2 takes the power from 50 to 60.
        assertEquals(60, lane.getPowerPercent());

        // The first key 5 passes to spin.
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyPressed(Canvas.KEY_NUM5); // bowl
        emulator.command("menuCommand");
        emulator.choose(2);
        // The ball's place in pixels, read just after pausing in the middle of a roll.
        int y = lane.getBallY();
        Emulator.sleep(400);
        assertEquals(y, lane.getBallY()); // the ball stands still
        emulator.command("menuCommand");
        emulator.choose(3);
        Emulator.sleep(400);
        // y falls as the ball goes up the lane, so a smaller value means it moved on.
        assertTrue(lane.getBallY() < y);
    }

    @Test
    public void helpAboutAndResultsShowAndBackReturns() {
        emulator.choose(4);
        emulator.waitFor((Displayable) emulator.get("helpForm"));
        emulator.command("backCommand");
        emulator.waitFor((Displayable) emulator.get("menuList")); // before a game: to the menu
        emulator.choose(0);
        String[] forms = {"helpForm", "aboutForm", "resultsForm"};
        // The action numbers that open each form, in the same order as forms.
        int[] actions = {4, 5, 9};
        for (int i = 0; i < forms.length; i++) {
            emulator.command("menuCommand");
            emulator.choose(actions[i]);
            emulator.waitFor((Displayable) emulator.get(forms[i]));
            emulator.command("backCommand");
            emulator.waitFor(game);
        }
    }

    @Test
    public void theScoreCardShowsAndBackReturns() {
        emulator.choose(0);
        // A strike and one more ball give the card something to show.
        lane.score(10);
        lane.score(3);
        emulator.command("menuCommand");
        emulator.choose(7);
        emulator.waitFor((Displayable) emulator.get("scoreScreen"));
        emulator.command("backCommand");
        emulator.waitFor(game);
    }

    @Test
    public void exitFromTheMenuOrTheGameScreenEndsTheMIDlet() {
        emulator.choose(0);
        emulator.command("menuCommand");
        emulator.choose(8);
        // State 7 is what makes isRunning return false.
        assertEquals(7, lane.getState()); // the worker stopped
        assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());

        // Starts anew to try the second way out, from the game screen.
        start();
        emulator.choose(0);
        emulator.command("exitCommand");
        assertEquals(7, lane.getState());
        assertNotSame(emulator.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
