// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: its fixed-point math.
package com.mascotcapsule.micro3d.v3;

/** Angles run 0 to 4096 for a full turn; sine and cosine return 4096 for 1.0. */
public class Util3D {

    public static int sin(int angle) {
        return (int) Math.round(4096 * Math.sin(angle * Math.PI / 2048));
    }

    public static int cos(int angle) {
        return (int) Math.round(4096 * Math.cos(angle * Math.PI / 2048));
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }
}
