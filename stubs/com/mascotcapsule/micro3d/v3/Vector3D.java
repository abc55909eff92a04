// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: a plain vector.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3D(Vector3D v) {
        this(v.x, v.y, v.z);
    }
}
