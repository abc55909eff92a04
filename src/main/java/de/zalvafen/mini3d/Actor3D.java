package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

/**
 * Minimal 3D actor wrapper around MascotCapsule `Figure` rendering.
 * <p>
 * Each {@code Actor3D} owns a position and Euler angles, exposes simple
 * translation/rotation helpers, and renders a Figure using a shared camera
 * transform provided by the caller.
 */
public class Actor3D {

	protected AffineTrans translation;
	protected AffineTrans rotation;
	protected AffineTrans transform;

	protected Vector3D position;
	protected Vector3D angles;

	protected Figure figure;
	protected ActionTable actions;
	protected Effect3D effect;

	protected int frame = 0;

	/**
	 * Creates an empty actor with identity transforms.
	 */
	public Actor3D() {
		// This constructor leaves figure and effect null; subclasses must assign both before
		// render().
		translation = new AffineTrans();
		rotation = new AffineTrans();
		transform = new AffineTrans();
		position = new Vector3D();
		angles = new Vector3D();
		actions = null;
		rotation.rotationX(0);
		translation.setIdentity();

	}

	/**
	 * Creates an actor and loads the given MBAC figure resource.
	 *
	 * @param filename resource path of the {@code .mbac} figure
	 * @throws IOException if the figure cannot be loaded
	 */
	public Actor3D(String filename) throws IOException {
		translation = new AffineTrans();
		rotation = new AffineTrans();
		transform = new AffineTrans();
		position = new Vector3D();
		angles = new Vector3D();
		actions = null;
		figure = new Figure(filename);
		// Intensities use 4096 = 1.0: 3276 (0.8) directional and 819 (0.2) ambient.
		Light light = new Light(new Vector3D(2, 3, 7), 4096*8/10, 4096*200/1000);
		effect = new Effect3D(light, 0, false, null);

	}

	/**
	 * Renders the figure using an external parent transform.
	 * <p>
	 * The internal rotation/translation are composed with {@code at} into the
	 * {@code transform} field.
	 *
	 * @param g drawing context
	 * @param layout layout configured with projection/depth settings
	 * @param at parent transform (usually the camera/world transform)
	 */
	public void render(Graphics3D g, FigureLayout layout, AffineTrans at) {

		// Each rotation call replaces the matrix, so the y and z turns are built apart and
		// multiplied onto the x turn.
		rotation.rotationX(angles.x);
		AffineTrans turn = new AffineTrans();
		turn.rotationY(angles.y);
		rotation.mul(turn);
		turn.rotationZ(angles.z);
		rotation.mul(turn);
		translation.set(4096, 0, 0, position.x,
		                0, 4096, 0, position.y,
		                0, 0, 4096, position.z);
		// The parent transform is applied first, so the actor is placed in the caller's camera
		// space.
		transform.mul(at, translation);
		transform.mul(rotation);

		layout.setAffineTrans(transform);
		// Near 2048, far 28000, and a field-of-view angle of 120 units, which is about 10.5° with
		// 4096 = 360°.
		layout.setPerspective(4096/2, 3500*8, 120);


		if (actions != null) {

			figure.setPosture(actions, 0, frame);

			// Advances by 196608 (3 × 65536) per render, then wraps modulo the action's frame
			// count.
			frame = frame + 3 * 64 * 1024;
			if (frame >= actions.getNumFrames(0)) {
				frame = frame % actions.getNumFrames(0);
			}
		}
		g.renderFigure(figure, 0, 0, layout, effect);
	}

	/**
	 * Translates the actor in code units (fixed-point).
	 *
	 * @param x dx
	 * @param y dy
	 * @param z dz
	 */
	public void translate(int x, int y, int z) {
		position.x = position.x + x;
		position.y = position.y + y;
		position.z = position.z + z;
	}

	/** Adds a yaw rotation (Mascot Capsule fixed-point degrees). */
	public void rotateY(int y) {
		angles.y = angles.y + y;

		// Wraps by a single subtraction, only above the range: 4100 becomes 4, while negative
		// angles are left unchanged.
		if (angles.y >= 4096) {
			angles.y = angles.y - 4096;
		}
	}

	/** Adds a roll rotation (Mascot Capsule fixed-point degrees). */
	public void rotateZ(int z) {
		angles.z = angles.z + z;

		if (angles.z >= 4096) {
			angles.z = angles.z - 4096;
		}
	}

	/** Sets the roll rotation directly (Mascot Capsule fixed-point degrees). */
	public void setRotationZ(int z) {
		angles.z = z;
	}

	/**
	 * Returns the current Euler angle vector (Mascot Capsule fixed-point degrees).
	 */
	public Vector3D getAngles() {
		return angles;
	}

	/** Sets the world position in code units (fixed-point). */
	public void setPosition(int x, int y, int z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}

	/** Sets the world position in code units (fixed-point). */
	public void setPosition(Vector3D p) {
		setPosition(p.x, p.y, p.z);
	}

	/** Returns a copy of the current world position. */
	Vector3D getPosition()	{
		// Returns a copy, so changing it does not move the actor.
		return new Vector3D(position);
	}

	/**
	 * Returns the underlying Figure instance.
	 */
	public Figure getFigure() {
		return figure;
	}
}
