// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: a texture, kept as raw bytes.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {

    private final byte[] data;
    private final boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        data = Figure.load(name);
        this.forModel = forModel;
    }
}
