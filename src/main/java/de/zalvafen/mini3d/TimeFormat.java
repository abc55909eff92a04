package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Static helpers for race times and for the vectors of the race.
 */
class TimeFormat {

    /** Formats milliseconds as minutes, seconds and hundredths: 83450 gives "1:23.45". */
    public static String format(long ms) {
        long seconds = (ms / 1000) % 60;
        long hundredths = (ms % 1000) / 10;
        return new StringBuffer().append(ms / 60000).append(seconds < 10 ? ":0" : ":").append(seconds)
            .append(hundredths < 10 ? ".0" : ".").append(hundredths).toString();
    }

    /** Returns -1, 0 or 1. */
    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /** Returns a new vector a - b. */
    public static Vector3D subtract(Vector3D a, Vector3D b) {
        return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** Returns the length of v; coordinates must stay small enough that the squares fit an int. */
    public static int magnitude(Vector3D v) {
        return Util3D.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }
}
