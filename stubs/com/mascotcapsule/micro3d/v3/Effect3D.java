// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: render effects, kept as given.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    private final Light light;
    private final int shading;
    private final boolean toonShading;
    private final Texture sphereMap;

    public Effect3D(Light light, int shading, boolean toonShading, Texture sphereMap) {
        this.light = light;
        this.shading = shading;
        this.toonShading = toonShading;
        this.sphereMap = sphereMap;
    }
}
