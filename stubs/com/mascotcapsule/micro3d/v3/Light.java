// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: a light, kept as given.
package com.mascotcapsule.micro3d.v3;

public class Light {

    private final Vector3D direction;
    private final int directionalIntensity;
    private final int ambientIntensity;

    public Light(Vector3D direction, int directionalIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionalIntensity = directionalIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
