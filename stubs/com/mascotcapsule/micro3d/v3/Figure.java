// Stand-in for the phone's built-in MascotCapsule Micro3D v3 renderer: a model, kept as raw bytes.
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {

    private final byte[] data;
    private Texture texture;
    private ActionTable action;
    private int frame;

    public Figure(String name) throws IOException {
        data = load(name);
    }

    /** Reads a whole resource; a missing one is an IOException, as on the phone. */
    static byte[] load(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable action, int actionNumber, int frame) {
        this.action = action;
        this.frame = frame;
    }
}
