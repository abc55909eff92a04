/*
 * Drives the game's menus by key presses on a RaceCanvas and checks the strings that one paint
 * draws, where a trailing "*" marks a string drawn in red, the highlighted entry. Each test gets a
 * fresh canvas from setUp, but all of them share the one MIDlet that Phone.start launches, so
 * options stored by one canvas are read back by a canvas built later.
 */
package de.zalvafen.mini3d;

import static de.zalvafen.mini3d.Phone.DOWN;
import static de.zalvafen.mini3d.Phone.FIRE;
import static de.zalvafen.mini3d.Phone.LEFT_SOFT;
import static de.zalvafen.mini3d.Phone.RIGHT_SOFT;
import static de.zalvafen.mini3d.Phone.UP;
import static de.zalvafen.mini3d.Phone.press;
import static de.zalvafen.mini3d.Phone.shows;
import static de.zalvafen.mini3d.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private RaceCanvas canvas;

    /** A canvas of its own for each test, joined to the running MIDlet as startApp joins it. */
    @Before
    public void setUp() throws Exception {
        canvas = new RaceCanvas(Phone.start());
    }

    @Test
    public void titleOpensMainMenuThatWraps() throws Exception {
        // The title text blinks, so 25 frames 50 ms apart are read rather than a single paint.
        assertTrue(Phone.frames(canvas, 25).contains("Press start."));
        press(canvas, FIRE);
        assertEquals("Training*|Challenge|Options|Help|Exit|", text(canvas));
        // UP from Training lands on Help, not Exit, so the wrap covers the first four entries;
        // DOWN then wraps back to Training.
        press(canvas, UP);
        shows(canvas, "Help*");
        press(canvas, DOWN);
        shows(canvas, "Training*");
    }

    @Test
    public void optionsSwitchAndStaySetAfterRestart() throws Exception {
        // FIRE leaves the title, DOWN DOWN moves to Options and FIRE opens it with Music on
        // highlighted.
        press(canvas, FIRE, DOWN, DOWN, FIRE);
        shows(canvas, "Music on*|Reset Scores|Shadow visible|");
        // FIRE switches music off, then DOWN FIRE resets the scores, which is confirmed with OK.
        press(canvas, FIRE, DOWN, FIRE);
        shows(canvas, "Reset Scores  OK*");
        press(canvas, DOWN, FIRE);
        shows(canvas, "Shadow invisible*");

        // A second canvas on the same MIDlet reads the stored options back, so it shows music off
        // and the shadow still invisible.
        RaceCanvas restarted = new RaceCanvas(Phone.midlet);
        press(restarted, FIRE, DOWN, DOWN, FIRE);
        shows(restarted, "Music off*|Reset Scores|Shadow invisible|");
        // Switches music and the shadow back, so later canvases on this MIDlet do not inherit the
        // changed options.
        press(restarted, FIRE, DOWN, DOWN, FIRE);
    }

    @Test
    public void helpPagesScrollAndBackReturns() throws Exception {
        // UP from Training reaches Help, which FIRE opens.
        press(canvas, FIRE, UP, FIRE);
        shows(canvas, "Instructions*|Online trouble|Credits|");
        press(canvas, FIRE);
        shows(canvas, "Experience stunning|");
        press(canvas, DOWN, DOWN, DOWN, DOWN, DOWN);
        shows(canvas, "to brake once in a while.|");
        // UP scrolls the page back.
        press(canvas, UP);
        shows(canvas, "Controls:|");

        // The help list keeps its highlighted entry, so each LEFT_SOFT, DOWN, FIRE opens the page
        // after the one just read.
        press(canvas, LEFT_SOFT, DOWN, FIRE);
        shows(canvas, "To play online against |");
        press(canvas, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        shows(canvas, "when roaming abroad).|In this case please enjoy|");

        press(canvas, LEFT_SOFT, DOWN, FIRE);
        shows(canvas, "Published by|");
        press(canvas, LEFT_SOFT);
        shows(canvas, "Instructions|Online trouble|Credits*|");
        // Back from the help list returns to the main menu with Help still highlighted.
        press(canvas, LEFT_SOFT);
        assertEquals("Training|Challenge|Options|Help*|Exit|", text(canvas));
    }

    @Test
    public void exitOnMainMenuEndsTheMidlet() throws Exception {
        // Uses the canvas that the display actually shows, not the one from setUp.
        RaceCanvas own = Phone.shown(RaceCanvas.class);
        press(own, FIRE, RIGHT_SOFT);
        // notifyDestroyed takes effect on another thread, so the test polls up to 100 times 50 ms
        // until the current MIDlet is no longer a Mini3DMIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Mini3DMIDlet; i++) {
            Thread.sleep(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Mini3DMIDlet);
    }
}
