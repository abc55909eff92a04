// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: projection settings, kept as given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    private AffineTrans affineTrans;
    private int near;
    private int far;
    private int angle;
    private int centerX;
    private int centerY;
    private int scaleX;
    private int scaleY;

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    /**
     * This stub only stores these values; Micro3D applies them as the rendering's perspective
     * projection.
     */
    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }
}
