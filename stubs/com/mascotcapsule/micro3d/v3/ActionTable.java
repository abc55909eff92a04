// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: an animation table.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {

    private int numFrames;

    public int getNumFrames(int action) {
        return numFrames;
    }
}
