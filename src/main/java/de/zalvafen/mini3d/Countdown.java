package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The start countdown's flags, and the chase camera that follows the kart.
 */
class Countdown {

    /** How far the camera stays behind the kart and how high above it, in world units. */
    private static final int CAMERA_DISTANCE = 600;
    private static final int CAMERA_HEIGHT = 250;

    private boolean running = false;
    private boolean paused = false;
    private AffineTrans camera = new AffineTrans();

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** True while the countdown waits for FIRE: paused and not yet running. */
    public boolean isActive() {
        return paused && !running;
    }

    /**
     * Returns the world-to-camera transform of a camera behind and above the kart, looking along
     * its heading. Camera x points right, y down and z ahead; world z points up.
     */
    public AffineTrans cameraTransform(Kart kart) {
        int sin = Util3D.sin(kart.getHeading());
        int cos = Util3D.cos(kart.getHeading());
        Vector3D p = kart.getPosition();
        int x = p.x - CAMERA_DISTANCE * cos / 4096;
        int y = p.y - CAMERA_DISTANCE * sin / 4096;
        int z = p.z + CAMERA_HEIGHT;
        camera.set(sin, -cos, 0, -(sin * x - cos * y) / 4096,
                   0, 0, -4096, z,
                   cos, sin, 0, -(cos * x + sin * y) / 4096);
        return camera;
    }
}
