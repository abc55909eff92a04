/*
 * Checks pure rules without driving the emulator's screens: TimeFormat's time text, and the
 * checkpoint order, trigger radius and edge stop of a Course on track 0.
 */
package de.zalvafen.mini3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mascotcapsule.micro3d.v3.Vector3D;

import org.junit.Test;

public class RulesTest {

    @Test
    public void timesShowMinutesSecondsAndHundredths() {
        assertEquals("1:23.45", TimeFormat.format(83450));
        // 5099 ms is 5 seconds and 99 / 10 = 9 hundredths, padded to 05 and 09.
        assertEquals("0:05.09", TimeFormat.format(5099));
        // 720000 ms is 12 minutes; minutes are neither padded nor capped.
        assertEquals("12:00.00", TimeFormat.format(720000));
    }

    @Test
    public void checkpointsArePassedInOrderAroundTheLoop() throws Exception {
        Course course = new Course(0);
        int count = course.getCheckpointCount();
        // Before any pass the index is 0, so the previous checkpoint wraps to the last one, the
        // finish.
        assertSame(course.getExtraCheckpoint(), course.getPrevCheckpoint());
        // Only the current checkpoint can be passed, not the next one.
        assertFalse(course.crossedCheckpoint(course.getNextCheckpoint().getLocation()));
        Vector3D near = course.getCurrentCheckpoint().getLocation();
        // 700 lies outside the 600 trigger radius and 500 inside it.
        assertFalse(course.crossedCheckpoint(new Vector3D(near.x + 700, near.y, 0)));
        assertTrue(course.crossedCheckpoint(new Vector3D(near.x + 500, near.y, 0)));
        while (course.getExtraCheckpoint() != null) {
            assertTrue(course.crossedCheckpoint(course.getCurrentCheckpoint().getLocation()));
        }
        assertEquals(count, course.getCheckpointIndex());
        // Once all are passed the current checkpoint wraps to the first, but crossedCheckpoint
        // refuses any further pass.
        assertFalse(course.crossedCheckpoint(course.getCurrentCheckpoint().getLocation()));
    }

    @Test
    public void kartIsStoppedAtTheEdgeOfTheCourse() throws Exception {
        Course course = new Course(0);
        Kart kart = new Kart();
        kart.setVelocity(new Vector3D(240, 0, 0));
        // -2550 + 240 stays inside minX -8500 - 2000 = -10500 and maxX 8500 + 2000 = 10500, so the
        // velocity is kept.
        course.updatePosition(new Vector3D(-2550, -166, 0));
        course.update(kart);
        assertEquals(240, kart.getVelocity().x);
        // 10400 + 240 = 10640 passes maxX 10500, so the velocity becomes zero.
        course.updatePosition(new Vector3D(10400, -166, 0));
        course.update(kart);
        assertEquals(0, kart.getVelocity().x);
    }
}
