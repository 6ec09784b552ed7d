/*
 * An actor that circles an ellipse around its centre with radii radiusX and radiusY, and crashes a
 * ski jumper that comes within reach. tick advances the angle each frame by a step derived from
 * speed, scaled by the world time scale when one is set. collidesWith can report a hit only once
 * until update clears the flag. paintAt draws sprite 35 at the current angle; paintShadow draws
 * sprite 34 further along the same ellipse. Both pick a frame with angleToFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class Satellite extends Actor {

	private static final int CYCLE_LENGTH = HG.toFixed(60);
	private static final int INITIAL_RANGE = HG.toFixed(10000);
	private static final int SELF_RADIUS = HG.toFixed(15);
	private static final int TARGET_RADIUS = HG.toFixed(15);
	private int centerX;
	private int centerY;
	private int radiusX;
	private int radiusY;
	private int speed;
	// angles are 16.16 fixed point: 205887 is pi, 411774 is 2 * pi
	private int angle = Gfx.randomBelow(205887);
	private int phase;
	private boolean hit;

	public Satellite(int[] params) {
		super((byte) 0);
		this.centerX = params[0];
		this.centerY = params[1];
		this.radiusX = params[2];
		this.radiusY = params[3];
		this.speed = params[4];
		this.posX = this.centerX;
		this.posY = this.centerX;
		this.posZ = INITIAL_RANGE;
		// Angular lead of the shadow over the body, used in paintShadow; the sum of the radii is
		// the divisor.
		this.phase = HG.mulDiv(205887, CYCLE_LENGTH, this.radiusX + this.radiusY);
	}

	public final void update() {
		this.hit = false;
	}

	public final void tick() {
		// Per-tick angle increment, with speed as the divisor of a full turn, so a larger speed
		// gives a smaller step.
		int step = HG.mulDiv(HG.div(411774, this.speed), HG.toFixed(17), HG.toFixed(1000));
		if (world.timeScale != null) {
			step = HG.mul(step, world.timeScale.factor);
		}
		this.angle += step;
		// A single subtraction keeps the angle in [0, 2 pi) only while one step is below a full
		// turn.
		if (this.angle >= 411774) {
			this.angle -= 411774;
		}
		this.posX = this.centerX + HG.mul(HG.cos(this.angle), this.radiusX);
		this.posY = this.centerY - HG.mul(HG.sin(this.angle), this.radiusY);
	}

	public final boolean collidesWith(SkiJumper jumper) {
		if (!this.hit) {
			int dx = this.posX - jumper.posX;
			int dy = this.posY - jumper.posY;
			int dist = HG.mul(dx, dx) + HG.mul(dy, dy);
			int minDist = SELF_RADIUS + TARGET_RADIUS;
			// The box test on each axis rejects distant jumpers before the squared-distance test;
			// dist > 0 skips an exactly coincident position.
			if (Math.abs(dy) < minDist && Math.abs(dx) < minDist
					&& dist > 0 && dist < HG.mul(minDist, minDist)) {
				jumper.crash();
				this.hit = true;
				return true;
			}
		}
		return false;
	}

	public final void paintOverlay(Graphics g, int ox, int oy) {
	}

	public final void paintShadow(Graphics g, int ox, int oy) {
		int ang = this.angle + this.phase;
		int worldX = this.centerX + HG.mul(HG.cos(ang), this.radiusX);
		int worldY = this.centerY - HG.mul(HG.sin(ang), this.radiusY);
		Gfx.drawSprite(g, world.screenX(worldX), world.screenY(worldY), 34, angleToFrame(ang));
	}

	public final void paintAt(Graphics g, int ox, int oy) {
		Gfx.drawSprite(g, ox, oy, 35, angleToFrame(this.angle));
	}

	/**
	 * Maps an angle to one of sprite 34's frames, centring each frame on its sector. Example with
	 * 8 frames: offset is 22, an angle of 0 degrees gives (0 + 22 + 180) % 360 = 202, and 8 * 202
	 * / 360 = 4.
	 */
	private static int angleToFrame(int angle) {
		int numFrames = Gfx.getSpriteInfo(34, 2);
		int offset = 180 / numFrames;
		int frame = (numFrames * ((HG.toInt(HG.toDegrees(angle)) + offset + 180) % 360)) / 360;
		if (frame >= numFrames) {
			frame = numFrames - 1;
		}
		// The clamps keep the frame in range if the degree value is negative or rounds to the top.
		if (frame < 0) {
			frame = 0;
		}
		return frame;
	}
}
