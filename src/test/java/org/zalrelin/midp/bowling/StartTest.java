/*
 * Checks the start sequence in an Emulator: the splash either times out to the menu list after
 * more than two seconds or leaves it at once on a key press.
 */
package org.zalrelin.midp.bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The start: the splash screen, then the start menu. */
public class StartTest {

    @Test
    public void theSplashGivesWayToTheMenuByTheTimer() {
        Emulator emulator = new Emulator();
        SplashScreen splash = (SplashScreen) emulator.waitFor(SplashScreen.class);
        long shown = System.currentTimeMillis();
        // Paints onto a blank 176 by 176 image, so paint runs without a logo.
        splash.paint(Image.createImage(176, 176).getGraphics()); // with no logo
        emulator.waitFor((Displayable) emulator.get("menuList"));
        // The gap is timed from when the splash was seen, so only the timer's delay counts.
        assertTrue(System.currentTimeMillis() - shown > 2000);
        assertEquals(5, ((List) emulator.display.getCurrent()).size()); // a new board: continue's menu
    }

    @Test
    public void aKeyOnTheSplashGoesToTheMenuAtOnce() {
        Emulator emulator = new Emulator();
        long shown = System.currentTimeMillis();
        ((SplashScreen) emulator.waitFor(SplashScreen.class)).keyPressed(Canvas.KEY_NUM5);
        emulator.waitFor((Displayable) emulator.get("menuList"));
        // Timing starts before the splash appears, yet still stays under two seconds.
        assertTrue(System.currentTimeMillis() - shown < 2000);
    }
}
