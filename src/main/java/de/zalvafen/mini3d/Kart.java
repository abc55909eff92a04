package de.zalvafen.mini3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

/**
 * Player-driven kart actor.
 * <p>
 * Extends {@link Actor3D} with arcade-style movement, boosting, and four child
 * wheel actors that track speed/steering for visual feedback.
 */
public class Kart extends Actor3D {

    /** Steering value applied while a turn key is held. */
    private static final int TURN_ANGLE = 45;
    /** Base top speed before temporary boosts are applied. */
    private static final int MAX_SPEED = 120;
    /** Maximum reverse speed. */
    private static final int MAX_REVERSE = 30;
    /** Acceleration applied per throttle call. */
    private static final int ACCEL_STEP = 6;
    /** Deceleration applied per brake call. */
    private static final int REVERSE_STEP = 6;

    private Vector3D velocity = new Vector3D();
    private Actor3D[] wheels;
    private boolean paused = false;
    private boolean brakeOn = false;
    private boolean throttleOn = false;
    private int steer = 0;
    private int heading = 0;
    private int speed = 0;
    /** Temporary speed bonus applied while boosting. */
    public int boost = 0;

    /**
     * Creates a kart actor along with its four wheel children.
     */
    public Kart() throws IOException {
        super();
        wheels = new Actor3D[4];
        figure = new Figure("/mini_race.mbac");
        Texture texture = new Texture("/mini_race_256_half.bmp", true);
        figure.setTexture(texture);

        // Intensities are fixed-point with 4096 = 1.0: 6553 (about 1.6) directional and 1638 (0.4)
        // ambient.
        Light light = new Light(new Vector3D(2, 3, 7), 4096 * 16 / 10, 4096 * 400 / 1000);
        effect = new Effect3D(light, 0, false, null);

        wheels[0] = new Actor3D() {
            // The switch below uses the constant for this wheel, so only its own case runs.
            public static final int FRONT_RIGHT = 0;
            public static final int FRONT_LEFT = 1;
            public static final int REAR_RIGHT = 2;
            public static final int REAR_LEFT = 3;
            {
                figure = new Figure("/wheel.mbac");
                Texture texture = new Texture("/reifen.bmp", true);
                figure.setTexture(texture);

                // Wheels get a dimmer light: 3276 (0.8) directional and 819 (0.2) ambient.
                Light light = new Light(new Vector3D(2, 3, 7), 4096 * 8 / 10, 4096 * 200 / 1000);
                effect = new Effect3D(light, 0, false, null);
                switch (FRONT_RIGHT) {
                    // Offsets are in the kart's model space: front at x 152, rear at -95, sides at
                    // y ±75.
                    case FRONT_RIGHT: setPosition(152, -75, 42); break;
                    case FRONT_LEFT: setPosition(152, 75, 42); break;
                    case REAR_RIGHT: setPosition(-95, -75, 42); break;
                    case REAR_LEFT: setPosition(-95, 75, 42); break;
                }
            }
        };

        wheels[1] = new Actor3D() {
            public static final int FRONT_RIGHT = 0;
            public static final int FRONT_LEFT = 1;
            public static final int REAR_RIGHT = 2;
            public static final int REAR_LEFT = 3;
            {
                figure = new Figure("/wheel.mbac");
                Texture texture = new Texture("/reifen.bmp", true);
                figure.setTexture(texture);

                Light light = new Light(new Vector3D(2, 3, 7), 4096 * 8 / 10, 4096 * 200 / 1000);
                effect = new Effect3D(light, 0, false, null);
                switch (FRONT_LEFT) {
                    case FRONT_RIGHT: setPosition(152, -75, 42); break;
                    case FRONT_LEFT: setPosition(152, 75, 42); break;
                    case REAR_RIGHT: setPosition(-95, -75, 42); break;
                    case REAR_LEFT: setPosition(-95, 75, 42); break;
                }
            }
        };

        wheels[2] = new Actor3D() {
            public static final int FRONT_RIGHT = 0;
            public static final int FRONT_LEFT = 1;
            public static final int REAR_RIGHT = 2;
            public static final int REAR_LEFT = 3;
            {
                figure = new Figure("/wheel.mbac");
                Texture texture = new Texture("/reifen.bmp", true);
                figure.setTexture(texture);

                Light light = new Light(new Vector3D(2, 3, 7), 4096 * 8 / 10, 4096 * 200 / 1000);
                effect = new Effect3D(light, 0, false, null);
                switch (REAR_RIGHT) {
                    case FRONT_RIGHT: setPosition(152, -75, 42); break;
                    case FRONT_LEFT: setPosition(152, 75, 42); break;
                    case REAR_RIGHT: setPosition(-95, -75, 42); break;
                    case REAR_LEFT: setPosition(-95, 75, 42); break;
                }
            }
        };

        wheels[3] = new Actor3D() {
            public static final int FRONT_RIGHT = 0;
            public static final int FRONT_LEFT = 1;
            public static final int REAR_RIGHT = 2;
            public static final int REAR_LEFT = 3;
            {
                figure = new Figure("/wheel.mbac");
                Texture texture = new Texture("/reifen.bmp", true);
                figure.setTexture(texture);

                Light light = new Light(new Vector3D(2, 3, 7), 4096 * 8 / 10, 4096 * 200 / 1000);
                effect = new Effect3D(light, 0, false, null);
                switch (REAR_LEFT) {
                    case FRONT_RIGHT: setPosition(152, -75, 42); break;
                    case FRONT_LEFT: setPosition(152, 75, 42); break;
                    case REAR_RIGHT: setPosition(-95, -75, 42); break;
                    case REAR_LEFT: setPosition(-95, 75, 42); break;
                }
            }
        };
    }

    /**
     * Renders the kart and its wheels using a shared world transform.
     */
    public void render(Graphics3D g, FigureLayout layout, AffineTrans at) {

        // The body's roll angle follows the heading. Heading is never wrapped, so it can leave
        // 0..4095.
        setRotationZ(heading);

        rotation.rotationX(angles.x);
        rotation.rotationY(angles.y);
        rotation.rotationZ(angles.z);

        // A diagonal of 4096 is unit scale. The body is drawn 20 units above its stored z.
        translation.set(4096, 0, 0, position.x,
                        0, 4096, 0, position.y,
                        0, 0, 4096, position.z + 20);
        transform.mul(at, translation);
        transform.mul(rotation);

        layout.setAffineTrans(transform);
        layout.setPerspective(4096 / 2, 3500 * 8, 120);
        g.renderFigure(figure, 0, 0, layout, effect);

        for (int i = 0; i < 4; i++) {
            // Each wheel starts from the body's full transform, so it moves and turns with the
            // body.
            AffineTrans wat = new AffineTrans(transform);
            Vector3D p = wheels[i].getPosition();

            translation.set(4096, 0, 0, p.x,
                            0, 4096, 0, p.y,
                            0, 0, 4096, p.z);
            wat.mul(translation);

            // The rotation field is shared with the body, so it is reset before reuse.
            rotation.setIdentity();
            // The spin accumulates in the wheel's own y angle. rotateY wraps only upward, so
            // reversing drives it below 0 without limit.
            wheels[i].rotateY(10 * speed);
            // Indices 0 and 1, the front wheels, also turn with steering. Full steer gives 450
            // units, about 40°.
            if (i < wheels.length / 2) {
                rotation.rotationZ(10 * steer);
                wat.mul(rotation);
            }
            rotation.rotationY(wheels[i].getAngles().y);
            wat.mul(rotation);

            layout.setAffineTrans(wat);
            g.renderFigure(wheels[i].getFigure(), 0, 0, layout, wheels[i].effect);
        }


        // Position advances here, once per render, using the velocity last computed by update().
        position.x += velocity.x;
        position.y += velocity.y;
    }

    /**
     * Advances physics and integrates the kart velocity into its position.
     */
    public void update() {

        if (speed != 0) {
            // Steering weakens with speed. With steer 45 and speed 120: 45 × (180 − 60) / 100 = 54
            // units per update, before the sign factor. speed / 2 is integer division.
            int frameSteer = (int)(steer * (180.0f - speed / 2) / 100.0f * TimeFormat.sign(speed));
            heading += frameSteer;
        }


        if (!paused) {
            // Sine and cosine are scaled by 4096, so dividing by 2048 doubles speed. At heading 0
            // and speed 120, velocity.x is 240.
            velocity.x = (speed * Util3D.cos(heading)) / 2048;
            velocity.y = (speed * Util3D.sin(heading)) / 2048;

            // Speed drifts 1 toward 0 per update only while neither pedal is held.
            if ((!throttleOn) && (!brakeOn)) {
                if (speed > 0) {
                    speed--;
                } else if (speed < 0) {
                    speed++;
                }
            }
        }
    }

    /** Applies forward acceleration while the throttle is held. */
    public void setThrottle(boolean on) {
        throttleOn = on;
        if (paused || (!on)) {
            return;
        }
        // The cap is checked before adding, so speed can pass MAX_SPEED + boost by up to
        // ACCEL_STEP − 1.
        if (speed < MAX_SPEED + boost) {
            speed += ACCEL_STEP;
        }
    }

    /** Applies reverse acceleration while the brake is held. */
    public void setBrake(boolean on) {
        brakeOn = on;
        if (paused || (!on)) {
            return;
        }
        if (speed > -MAX_REVERSE) {
            speed -= REVERSE_STEP;
        }
    }

    /** Sets the steering direction to full left: the heading grows toward the kart's +y side. */
    public void setTurnLeft(boolean on) {
        if (on) {
            steer = TURN_ANGLE;
        } else {
            steer = 0;
        }
    }

    /** Sets the steering direction to full right. */
    public void setTurnRight(boolean on) {
        if (on) {
            steer = -TURN_ANGLE;
        } else {
            steer = 0;
        }
    }

    /** Returns the current heading in Mascot Capsule fixed-point degrees. */
    public int getHeading() {
        return heading;
    }

    /** Returns a copy of the current velocity vector. */
    public Vector3D getVelocity() {
        return new Vector3D(velocity);
    }

    /** Overrides the velocity vector. */
    public void setVelocity(Vector3D v) {
        velocity = v;
    }

    /**
     * Applies a simple coasting deceleration to the kart.
     * <p>
     * The scalar speed is reduced by a fixed factor and, once near zero,
     * the velocity vector is cleared to stop motion cleanly.
     */
    public void coast() {
        // The float result is truncated back to int: 10 becomes 7, and -10 becomes -7.
        speed *= 0.7f;
        // Every reverse speed satisfies this, so coasting while reversing clears velocity at once.
        if (speed <= 1) {
            velocity = new Vector3D(0, 0, 0);
        }
    }

    /** Enables or disables a temporary speed boost. */
    public void setBoost(boolean on) {
        if (on) {
            // Raises only the throttle cap, from 120 to 128; it does not change speed directly.
            boost = 8;
        } else {
            boost = 0;
        }
    }

    /** Pauses or resumes the kart controls. */
    public void setPaused(boolean p) {
        paused = p;
    }

    /**
     * Returns the kart speed (clamped to zero while reversing).
     */
    public int getSpeed() {
        // This is the velocity magnitude, not the speed field, so it is twice speed. For example,
        // speed 120 gives 240.
        return speed < 0 ? 0 : Util3D.sqrt(velocity.x * velocity.x +
                                           velocity.y * velocity.y);
    }


}
