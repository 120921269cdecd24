/*
 * Runs the Bowling MIDlet in MicroEmulator without a window so tests can drive it. Each
 * constructor first ends any Bowling MIDlet still running, then starts a new one on the chosen
 * kind of record store and keeps its Display. Tests reach Bowling's private fields by reflection
 * through get. They send commands by calling commandAction directly, as a screen's listener would.
 * Because screens change after a call rather than during it, the helpers poll the display instead
 * of asserting at once.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window, and reaches its screens. */
class Emulator {
    final Bowling midlet;
    final Display display;

    /** Starts a new MIDlet, on a new record store in memory. */
    Emulator() {
        this("memory");
    }

    /** Starts a new MIDlet; "file" keeps the record stores between starts, under the tests' user.home. */
    Emulator(String rms) {
        if (MIDletBridge.getCurrentMIDlet() instanceof Bowling) {
            // end the last one here, so that its destroyApp keeps its game in its own record store, not the new one's
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", Bowling.class.getName()});
        // Headless makes the new MIDlet the current one, which is taken here.
        midlet = (Bowling) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    /** Starts the MIDlet and goes past the splash screen by a key. */
    static Emulator atMenu(String rms) {
        Emulator emulator = new Emulator(rms);
        ((SplashScreen) emulator.waitFor(SplashScreen.class)).keyPressed(Canvas.KEY_NUM5);
        emulator.waitFor(List.class);
        return emulator;
    }

    Displayable waitFor(Class type) {
        // Polls every 50 ms, up to 100 times, about 5 seconds in all.
        for (int i = 0; i < 100; i++) {
            if (type.isInstance(display.getCurrent())) {
                return display.getCurrent();
            }
            sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no " + type.getName() + " on the display, but " + display.getCurrent());
        return null;
    }

    void waitFor(Displayable screen) {
        // Waits for this very screen object, not just any screen of its type.
        for (int i = 0; i < 100 && display.getCurrent() != screen; i++) {
            sleep(50);
        }
        assertSame(screen, display.getCurrent());
    }

    BowlingCanvas game() {
        return (BowlingCanvas) get("gameScreen");
    }

    ScoreData lane() {
        return game().getLane();
    }

    /** Runs the command as its screen's listener gets it. */
    void command(String name) {
        midlet.commandAction((Command) get(name), display.getCurrent());
    }

    /** Chooses the item of the menu on the display that runs the given action. */
    void choose(int action) {
        List menu = (List) get("menuList");
        waitFor(menu);
        // The row of actionTable for the menu now shown, picked by menuIndex. Tests choose an item
        // by its action number, whatever its place on the menu.
        int[] actions = ((int[][]) get("actionTable"))[((Integer) get("menuIndex")).intValue()];
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == action) {
                menu.setSelectedIndex(i, true);
                // Selects the item and then sends SELECT_COMMAND, as a List does when an item is
                // chosen.
                midlet.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        fail("action " + action + " is not on the menu");
    }

    Object get(String field) {
        try {
            Field f = Bowling.class.getDeclaredField(field);
            // Needed because the fields read are private to Bowling.
            f.setAccessible(true);
            return f.get(midlet);
        } catch (Exception e) {
            // A missing field or failed access becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** Waits while the canvas worker rolls the ball. */
    static void waitForBall(ScoreData lane) {
        // Waits at most 200 times 50 ms and returns without failing, so the caller's own asserts
        // show a ball that is still rolling.
        for (int i = 0; i < 200 && lane.getState() == BowlingCanvas.STATE_ROLLING; i++) {
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
