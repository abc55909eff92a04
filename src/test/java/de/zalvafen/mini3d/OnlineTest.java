/*
 * Runs one online session as steps in name order, sharing one canvas and one online screen in
 * static fields, so each step starts on the screen the previous step left shown. Setup first
 * finishes track 1 in Training, so that a run exists to submit. Login, registration, rankings,
 * downloading a shadow, racing it and submitting the better run are driven through the screen's
 * commands and checked against the texts of its items.
 */
package de.zalvafen.mini3d;

import static de.zalvafen.mini3d.Phone.DOWN;
import static de.zalvafen.mini3d.Phone.FIRE;
import static de.zalvafen.mini3d.Phone.LEFT_SOFT;
import static de.zalvafen.mini3d.Phone.RIGHT_SOFT;
import static de.zalvafen.mini3d.Phone.choose;
import static de.zalvafen.mini3d.Phone.commands;
import static de.zalvafen.mini3d.Phone.press;
import static de.zalvafen.mini3d.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.exitgames.neutron.client.f;

import java.util.Arrays;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One online session in steps, through the MIDlet's own canvas and online screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    private static RaceCanvas canvas;
    private static MultiplayerScreen screen;

    /** Finishes track 1 in Training, slowly, so that a later challenge can beat it. */
    @BeforeClass
    public static void finishTrackOne() throws Exception {
        Phone.start();
        // Takes the MIDlet's own canvas, because the online screen hands races back to that one,
        // not to a canvas built here.
        canvas = Phone.shown(RaceCanvas.class);
        press(canvas, FIRE, FIRE, FIRE);
        Phone.go(canvas);
        // The 1.5 s wait makes the recorded run slow enough for the unpaused run in step 4 to beat
        // it.
        Thread.sleep(1500);
        Phone.driveToFinish(canvas);
        // RIGHT_SOFT leaves the finish screen, and FIRE, DOWN, FIRE opens Challenge from the main
        // menu, where step 1 continues.
        press(canvas, RIGHT_SOFT, FIRE, DOWN, FIRE);
    }

    /** Fills in the login form and logs in. */
    private static void login(String name, String password) throws Exception {
        screen = Phone.shown(MultiplayerScreen.class);
        // The name field comes first in the form, then the password field.
        TextField[] fields = fields();
        fields[0].setString(name);
        fields[1].setString(password);
        choose(screen, "Login");
    }

    private static TextField[] fields() {
        TextField[] fields = new TextField[2];
        // found counts only TextField items, so other items between them do not shift the two
        // slots.
        for (int i = 0, found = 0; i < screen.size(); i++) {
            Item item = screen.get(i);
            if (item instanceof TextField) {
                fields[found++] = (TextField) item;
            }
        }
        return fields;
    }

    /**
     * Checks that the joined item texts of the online screen contain the expected run of text.
     */
    private static void shows(String expected) {
        String shown = text(screen);
        assertTrue("expected " + expected + " in " + shown, shown.contains(expected));
    }

    @Test
    public void step1SubmitAsNewUserRegistersAndShowsRanking() throws Exception {
        press(canvas, FIRE);
        Phone.shows(canvas, "Would you like to|");
        // LEFT_SOFT moves from the question on the canvas to the login form.
        press(canvas, LEFT_SOFT);
        login("anna", "secret");
        shows("the user \"anna\" is not known");
        // An unknown name offers Register, which creates the user and shows the new ranking with
        // anna first.
        choose(screen, "Register");
        shows("New ranking for anna");
        // Only the start of the time, 0:0, is checked, since the exact value depends on timing.
        shows("01. anna (0:0");
    }

    @Test
    public void step2WrongPasswordIsTold() throws Exception {
        choose(screen, "Logout");
        login("anna", "wrong");
        shows("Wrong password - Please retry.");
        // After a wrong password only Exit and To login remain as commands.
        assertEquals(Arrays.asList("Exit", "To login"), commands(screen));
    }

    @Test
    public void step3SecondUserChallengesWithTop10AndMyLevel() throws Exception {
        choose(screen, "To login");
        login("bert", "secret");
        choose(screen, "Register");
        shows("02. bert (0:0");
        choose(screen, "Logout");
        choose(screen, "Exit");
        // FIRE, RIGHT_SOFT on the canvas request a challenge rather than a submit, so after login
        // the screen offers Top10 and My level.
        press(canvas, FIRE, RIGHT_SOFT);
        login("bert", "secret");
        assertTrue(commands(screen).containsAll(Arrays.asList("Top10", "My level")));
        choose(screen, "Top10");
        shows("01. anna (0:0");
        shows("02. bert (0:0");
        choose(screen, "Exit");
        press(canvas, FIRE, RIGHT_SOFT);
        choose(screen, "My level");
        // The leading "|" requires anna's entry to start its own item or choice text.
        shows("|01. anna (0:0");
        choose(screen, "Get");
        shows("Shadow successfully downloaded.");
        // Race hands the downloaded shadow to the MIDlet's canvas, which must be the same object
        // the steps drive.
        choose(screen, "Race");
        assertSame(canvas, Phone.shown(RaceCanvas.class));
        assertTrue(Phone.go(canvas).contains("01. anna|0:0"));
    }

    @Test
    public void step4BeatingTheShadowSubmitsTheNewRun() throws Exception {
        // Driven without the setup's pause, bert's run beats anna's, so the canvas offers to
        // submit it.
        String result = Phone.driveToFinish(canvas);
        assertTrue(result, result.contains("You beat  anna!*|Submit your time?*|Submit|Quit|"));
        // LEFT_SOFT chooses Submit and hands the run over to the online screen.
        press(canvas, LEFT_SOFT);
        screen = Phone.shown(MultiplayerScreen.class);
        choose(screen, "Submit");
        shows("New ranking for bert");
        shows("01. bert (0:0");
    }

    @Test
    public void step5ExitKeepsTheLoginForTheNextStart() throws Exception {
        choose(screen, "Exit");
        press(canvas, RIGHT_SOFT, FIRE, DOWN, DOWN, FIRE, FIRE);
        // A new canvas reads the stored login and hands it to the online screen through setPlayer,
        // as at a restart, so the fields show bert's name and password.
        new RaceCanvas(Phone.midlet);
        assertEquals("bert", fields()[0].getString());
        assertEquals("secret", fields()[1].getString());
    }

    @Test
    public void step6AnEmptyListLeavesNoShadowToGet() throws Exception {
        // Replaces the screen's client with a subclass of f whose a returns an empty array, so
        // Top10 lists nothing.
        screen.client = new f(Phone.midlet, "", "", "") {
            public String[] a(int start, int count, String format, String order, int x) {
                return new String[0];
            }
        };
        // Asking the MIDlet for track 0 reopens the browse options without going through the
        // canvas.
        Phone.midlet.requestChallenge(0);
        choose(screen, "Top10");
        choose(screen, "Get");
        shows("there are no shadows to select");
    }
}
