// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer. It draws nothing: the 3D
// scene is not rendered off the phone.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public void bind(Graphics graphics) {
    }

    public void release(Graphics graphics) {
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }
}
