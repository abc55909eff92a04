/*
 * Drives whole races on track 1 through the canvas, reading times and counters from its painted
 * strings and the kart, course and shadow from the canvas's fields. setUp deletes every record
 * store before each test, so records, unlocked tracks and options from earlier tests do not carry
 * over, and then builds a canvas on the one shared MIDlet. Phone.go lets the start pass, and
 * Phone.driveToFinish places the kart on each checkpoint in turn, so races end without steering.
 */
package de.zalvafen.mini3d;

import static de.zalvafen.mini3d.Phone.DOWN;
import static de.zalvafen.mini3d.Phone.FIRE;
import static de.zalvafen.mini3d.Phone.LEFT;
import static de.zalvafen.mini3d.Phone.LEFT_SOFT;
import static de.zalvafen.mini3d.Phone.RIGHT_SOFT;
import static de.zalvafen.mini3d.Phone.UP;
import static de.zalvafen.mini3d.Phone.frames;
import static de.zalvafen.mini3d.Phone.go;
import static de.zalvafen.mini3d.Phone.press;
import static de.zalvafen.mini3d.Phone.shows;
import static de.zalvafen.mini3d.Phone.text;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    private RaceCanvas canvas;

    /** Empty stores and a canvas of its own for each test, joined to the running MIDlet. */
    @Before
    public void setUp() throws Exception {
        Phone.start();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check in the loop.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        canvas = new RaceCanvas(Phone.midlet);
    }

    /** From the title through the main menu and Training to the loaded race on track 1. */
    private void startTrackOne() {
        // FIRE leaves the title, opens Training, then picks the highlighted first track.
        press(canvas, FIRE, FIRE, FIRE);
    }

    /** The time drawn as the index-th string (0 the race clock, 1 the remaining time), in ms. */
    private long shownTime(int index) {
        // Splits the painted strings at "|" and the chosen one at ":" and "."; "1:23.45" gives
        // 60000 + 23000 + 450 = 83450 ms. The string must be a plain time without a trailing "*".
        String[] time = text(canvas).split("\\|")[index].split("[:.]");
        return Long.parseLong(time[0]) * 60000 + Long.parseLong(time[1]) * 1000
            + Long.parseLong(time[2]) * 10;
    }

    @Test
    public void raceStartsOnFireAndTheKeysDrive() throws Exception {
        startTrackOne();
        // "Get ready!" blinks, so 25 frames are read.
        assertTrue(frames(canvas, 25).contains("Get ready!"));
        assertTrue(go(canvas).contains("GO!"));
        // 0/8 means no checkpoint passed out of the eight on track 1, whose row holds 16
        // coordinates.
        shows(canvas, "|0/8|Pause|");
        // UP is pressed ten times and not released, so the kart accelerates over the next five
        // frames.
        for (int i = 0; i < 10; i++) {
            canvas.keyPressed(UP);
        }
        frames(canvas, 5);
        // The kart starts at x -2550 heading along +x, so driving forward raises x.
        assertTrue(canvas.car.getPosition().x > -2550);
        canvas.keyPressed(LEFT);
        frames(canvas, 5);
        assertNotEquals(0, canvas.car.getHeading());
        int speed = canvas.car.getSpeed();
        // Releasing UP and braking with DOWN must lower the speed within one frame.
        canvas.keyReleased(UP);
        press(canvas, DOWN, DOWN, DOWN);
        frames(canvas, 1);
        assertTrue(canvas.car.getSpeed() < speed);
    }

    @Test
    public void checkpointCountsAndAddsTime() throws Exception {
        startTrackOne();
        go(canvas);
        long left = shownTime(1);
        // Placing the kart on the current checkpoint puts it inside the 600 trigger radius, so the
        // next frames pass it.
        canvas.car.setPosition(canvas.course.getCurrentCheckpoint().getLocation());
        frames(canvas, 2);
        shows(canvas, "|1/8|");
        // Each checkpoint on track 1 adds 6000 ms, so the remaining time rises by more than 1000
        // even after the frames' own drain.
        assertTrue(shownTime(1) > left + 1000);
    }

    @Test
    public void finishSetsRecordAndUnlocksTrackTwo() throws Exception {
        // Opens Training and moves down to track 2, which is locked while the stores are empty.
        press(canvas, FIRE, FIRE, DOWN, FIRE);
        shows(canvas, "2. Nuerburgring*|  (locked)*|");
        // UP goes back to track 1, whose finish unlocks track 2.
        press(canvas, UP, FIRE);
        go(canvas);
        String result = Phone.driveToFinish(canvas);
        assertTrue(result.contains("Track finished!|Your time is 0:0"));
        // With the stores emptied in setUp, the first finish sets a record.
        assertTrue(result.contains("New record!"));
        press(canvas, RIGHT_SOFT);
        assertTrue(frames(canvas, 25).contains("Press start."));
        press(canvas, FIRE, FIRE);
        // The track list now shows track 1's record time under its name, and DOWN FIRE starts
        // track 2.
        shows(canvas, "1. EuroSpeedway*|  (0:0");
        press(canvas, DOWN, FIRE);
        assertTrue(frames(canvas, 25).contains("Get ready!"));
    }

    @Test
    public void timeUpEndsRaceAndRestartLoadsTrackAgain() throws Exception {
        startTrackOne();
        go(canvas);
        // 180 frames take at least 9 s, which outlasts the time given at the start, so the clock
        // runs out.
        String end = frames(canvas, 180);
        assertTrue(end.contains("Your time is up.|GAME OVER*|Restart|Quit|"));
        // LEFT_SOFT picks Restart, which loads the same track again.
        press(canvas, LEFT_SOFT);
        assertTrue(frames(canvas, 25).contains("Get ready!"));
    }

    @Test
    public void pauseStopsTheClocksAndResumeContinues() throws Exception {
        startTrackOne();
        go(canvas);
        long raced = shownTime(0);
        long left = shownTime(1);
        // LEFT_SOFT pauses and, on the pause screen, resumes; the 500 ms margins allow for frames
        // drawn around the one-second pause.
        press(canvas, LEFT_SOFT);
        shows(canvas, "Pause*|Resume|Quit|");
        Thread.sleep(1000);
        press(canvas, LEFT_SOFT);
        assertTrue(shownTime(0) < raced + 500);
        assertTrue(shownTime(1) > left - 500);
        // LEFT_SOFT pauses again, and RIGHT_SOFT quits to the title.
        press(canvas, LEFT_SOFT, RIGHT_SOFT);
        assertTrue(frames(canvas, 25).contains("Press start."));
    }

    @Test
    public void nextRaceReplaysTheRecordAsShadow() throws Exception {
        startTrackOne();
        go(canvas);
        Phone.driveToFinish(canvas);
        // After the record run, RIGHT_SOFT returns to the title and the same track is loaded
        // again, so the shadow replays the record and leaves the start at x -2550.
        press(canvas, RIGHT_SOFT);
        startTrackOne();
        go(canvas);
        frames(canvas, 20);
        assertTrue(canvas.shadow.getPosition().x > -2550);
    }

    @Test
    public void resetScoresLocksTracksAgain() throws Exception {
        startTrackOne();
        go(canvas);
        Phone.driveToFinish(canvas);
        // After finishing: title, main menu, Options, Reset Scores, back to the main menu, UP UP
        // to Training and open it.
        press(canvas, RIGHT_SOFT, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, LEFT_SOFT, UP, UP, FIRE);
        // Track 1's record line is now empty, drawn as a lone highlighted string.
        shows(canvas, "1. EuroSpeedway*|*|Back|");
        press(canvas, DOWN, FIRE);
        shows(canvas, "2. Nuerburgring*|  (locked)*|");
    }
}
