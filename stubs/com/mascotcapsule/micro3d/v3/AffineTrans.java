// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: a 3 x 4 affine matrix.
package com.mascotcapsule.micro3d.v3;

/** Rows of rotation and scale with 4096 for 1.0, and a translation column in plain units. */
public class AffineTrans {

    private int[] m = new int[12];

    public AffineTrans() {
        setIdentity();
    }

    public AffineTrans(AffineTrans a) {
        System.arraycopy(a.m, 0, m, 0, 12);
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23) {
        m = new int[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
    }

    /** The rotation rows become a turn about x; the translation stays. */
    public void rotationX(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    public void rotationY(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    public void rotationZ(int angle) {
        int s = Util3D.sin(angle), c = Util3D.cos(angle);
        setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    private void setRotation(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        set(a, b, c, m[3], d, e, f, m[7], g, h, i, m[11]);
    }

    /** This becomes a * b: b is applied first. */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] r = new int[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) a.m[row * 4 + k] * b.m[k * 4 + col];
                }
                r[row * 4 + col] = (int) (sum >> 12) + (col == 3 ? a.m[row * 4 + 3] : 0);
            }
        }
        m = r;
    }

    public void mul(AffineTrans b) {
        mul(this, b);
    }
}
