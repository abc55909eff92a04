package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

/**
 * One of the five tracks: a closed loop of checkpoints, passed in order, the last one being the
 * finish next to the start. The kart starts at (-2550, -166) heading along +x.
 */
class Course {

    /** Checkpoints as x, y pairs, one row a track: 0 EuroSpeedway to 4 Salzburgring. */
    private static final int[][] TRACKS = {
        {1500, -166, 6000, -166, 8500, 3000, 6000, 6000, -6000, 6000, -8500, 3000, -6000, -166,
         -2000, -166},
        {2000, -166, 7000, -166, 9000, -4000, 5000, -8000, 0, -5000, -4000, -9000, -9000, -5000,
         -7000, -166, -2000, -166},
        {2500, -166, 6000, 3000, 2000, 6500, -2000, 3000, -6000, 6500, -9500, 3000, -6000, -166,
         -2000, -166},
        {3000, -166, 9000, -166, 12000, 4000, 8000, 9000, 2000, 7000, -4000, 11000, -10000, 8000,
         -12000, 2000, -7000, -166, -2000, -166},
        {3000, -166, 11000, -166, 13000, 3000, 9000, 4500, 0, 3000, -9000, 4500, -13000, 3000,
         -11000, -166, -2000, -166}
    };
    /** Milliseconds that each passed checkpoint gives, one a track. */
    private static final int[] LAP_TIMES = {6000, 6000, 5500, 5500, 5000};
    /** How near the kart must come to a checkpoint to pass it. */
    private static final int TRIGGER_RADIUS = 600;
    /** How far the drivable area reaches beyond the outermost checkpoints. */
    private static final int MARGIN = 2000;

    private final Checkpoint[] checkpoints;
    private final int lapTime;
    private int index = 0;
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private Vector3D position = new Vector3D();

    /**
     * Builds the checkpoints of a track.
     *
     * @param track 0 to 4, as in the track menu
     * @throws IOException if the checkpoint figure cannot be loaded
     */
    public Course(int track) throws IOException {
        int[] points = TRACKS[track];
        lapTime = LAP_TIMES[track];
        checkpoints = new Checkpoint[points.length / 2];
        for (int i = 0; i < checkpoints.length; i++) {
            int x = points[i * 2];
            int y = points[i * 2 + 1];
            checkpoints[i] = new Checkpoint();
            checkpoints[i].getLocation().x = x;
            checkpoints[i].getLocation().y = y;
            checkpoints[i].setPosition(x, y, 0);
            minX = Math.min(minX, x - MARGIN);
            minY = Math.min(minY, y - MARGIN);
            maxX = Math.max(maxX, x + MARGIN);
            maxY = Math.max(maxY, y + MARGIN);
        }
    }

    public int getLapTime() {
        return lapTime;
    }

    public int getCheckpointCount() {
        return checkpoints.length;
    }

    /** Returns how many checkpoints have been passed, 0 to the count. */
    public int getCheckpointIndex() {
        return index;
    }

    /** Passes the current checkpoint when pos lies within its trigger radius. */
    public boolean crossedCheckpoint(Vector3D pos) {
        if (index < checkpoints.length && TimeFormat.magnitude(
                TimeFormat.subtract(pos, checkpoints[index].getLocation())) <= TRIGGER_RADIUS) {
            index++;
            return true;
        }
        return false;
    }

    public Checkpoint getPrevCheckpoint() {
        return checkpoints[(index + checkpoints.length - 1) % checkpoints.length];
    }

    public Checkpoint getCurrentCheckpoint() {
        return checkpoints[index % checkpoints.length];
    }

    public Checkpoint getNextCheckpoint() {
        return checkpoints[(index + 1) % checkpoints.length];
    }

    /** Returns the finish while checkpoints remain, null once all are passed. */
    public Checkpoint getExtraCheckpoint() {
        return index < checkpoints.length ? checkpoints[checkpoints.length - 1] : null;
    }

    public void updatePosition(Vector3D pos) {
        position = pos;
    }

    /** Stops the kart where its next move would leave the track's area. */
    public void update(Kart kart) {
        Vector3D v = kart.getVelocity();
        int x = position.x + v.x;
        int y = position.y + v.y;
        if (x < minX || x > maxX || y < minY || y > maxY) {
            kart.setVelocity(new Vector3D());
        }
    }
}
