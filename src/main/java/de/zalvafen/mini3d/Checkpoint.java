package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

/**
 * Checkpoint trigger/visual actor for race tracks.
 * <p>
 * Provides a world-space location used for trigger calculations.
 */
public class Checkpoint extends Actor3D {

	/**
	 * Fixed at construction and independent of the actor's position. The same instance is
	 * returned, so changes by callers persist.
	 */
	private Vector3D location = new Vector3D(1100, 1100, 0);

	/**
	 * Creates a checkpoint actor.
	 *
	 * @throws IOException if the checkpoint figure cannot be loaded
	 */
	public Checkpoint() throws IOException {
		super("/checkpoint.mbac");
	}

	/**
	 * Returns the checkpoint center location (Game Coordinates).
	 */
	public Vector3D getLocation() {
		return location;
	}

}
