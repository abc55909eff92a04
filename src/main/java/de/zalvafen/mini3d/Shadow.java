package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

/**
 * The ghost kart that replays a recorded run.
 */
class Shadow extends Actor3D {

    /**
     * Loads the kart's figure and texture.
     *
     * @throws IOException if a resource cannot be loaded
     */
    public Shadow() throws IOException {
        super("/mini_race.mbac");
        figure.setTexture(new Texture("/mini_race_256_half.bmp", true));
    }

    /**
     * Replays one recorded frame: frame.x and frame.y are the move since the last frame, and turn
     * is the change of heading, drawn as the z angle like the kart's.
     */
    public void addFrame(Vector3D frame, int turn) {
        translate(frame.x, frame.y, 0);
        rotateZ(turn);
    }
}
