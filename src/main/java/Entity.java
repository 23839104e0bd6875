/**
 * Holds the shared state of one game object placed with fixed-point Vector3 positions, plus
 * helpers that subclasses call. blink draws a flashing charge bar, applyLevel moves an animation
 * to the sequence for the object's depth level, and applyGravity drops a falling object onto the
 * ground height of its step. Subclasses supply update, render, reset and the distance, hit and
 * damage handlers.
 */
public abstract class Entity {
	/**
	 * Each constructor call increments this count; because it is a short, it wraps past 32767.
	 */
	public static short instanceCount;
	public short updateType;
	public final Vector3 position = new Vector3();
	public final Vector3 viewPos = new Vector3();
	public final Vector3 screenPos = new Vector3();
	public int posX;
	public int posY;
	public int[] frameIndices;
	public byte kind;
	public byte tier;
	public int scale = 65536;
	public int slotType = -1;
	public int slotIndex = -1;
	public int segmentBehind;
	public int stepIndex;
	public int segmentAhead;
	public boolean falling;
	public boolean done;
	public boolean hit;
	public int depthBand;
	public int releaseTick = -1200;
	public int stunTimer = 0;
	public int charge;
	public int maxCharge;
	public int blinkTimer;
	public boolean dirty;
	public int radius;
	/**
	 * Level adjustment by tier, added to depthBand. tier must stay below the table length of 42.
	 */
	public static final int[] offsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -2, -2,
			-3, -3, -3, 1, 1, -6, -8, -8, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public Entity(byte kind) {
		this.kind = kind;
		instanceCount++;
		updateType = 0;
		dirty = false;
	}

	public void clearCache() {
		frameIndices = null;
	}

	public abstract void update();

	public abstract void render(Vector3[] verts, Painter g);

	public final void blink(Painter g, int px, int py) {
		g.setClip(0, 0, GameState.viewWidth, GameState.viewHeight);
		// The timer counts down on every call. Nothing is drawn once it is below zero or while it
		// is even, so the bar flashes on alternate calls.
		if (--blinkTimer < 0) {
			return;
		}
		if (blinkTimer % 2 == 0) {
			return;
		}
		if (charge <= 0) {
			return;
		}
		int level = depthBand + offsets[tier];
		// depthBand 2 with tier 0 gives level 2: a bar 28 wide and 4 high, centred on px and
		// raised three bar heights above py.
		int w = 36 - 4 * level;
		int h = 5 - level / 2;
		px -= (w >> 1);
		py -= h * 3;
		g.setColor(0x000000);
		g.fillRect(px, py, w, h);
		// Full charge gives colour index 5, and maxCharge must be nonzero.
		g.setColor(Icons.barColors[charge * 5 / maxCharge]);
		g.fillRect(px, py, w * charge / maxCharge, h);
	}

	public final void applyLevel(Animation spr) {
		if (spr == null) {
			return;
		}
		if (!spr.visible) {
			return;
		}
		int currentFrame = spr.getFrame();
		int level = depthBand + offsets[tier];
		// Levels are clamped to 0 through 6; for example, tier 19 (offset -8) with depthBand 3
		// gives -5, which becomes 0.
		if (level < 0) {
			level = 0;
		}
		if (level > 6) {
			level = 6;
		}
		Entity.setLevelAndValue(spr, level, currentFrame);
	}

	public static void setLevelAndValue(Animation spr, int level, int currentFrame) {
		// The sequence restarts only when the level changes, and the old frame index carries over
		// if it is below the frame count checked after play.
		if (level != spr.currentSequence) {
			spr.play(level);
			if (currentFrame >= 0 && currentFrame < spr.getFrameCount()) {
				spr.setFrame(level, currentFrame);
			}
		}
		spr.advance();
	}

	public boolean finish() {
		done = true;
		stunTimer = 0;
		return false;
	}

	public abstract void setDistance(int distance);

	public abstract void reset();

	public abstract void onHit(int amount);

	public abstract void onDamage(int amount);

	public final void applyGravity() {
		if (falling) {
			// Drops 3.0 units per call in 16.16 fixed point and lands on the first vertex height
			// of segment stepIndex mod segmentCount.
			position.z -= 65536 * 3;
			int groundY = GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;
			if (position.z < groundY) {
				position.z = groundY;
				falling = false;
			}
		}
	}

	public void resetFlags() {
		hit = false;
		done = false;
		releaseTick = GameState.tickCount;
	}
}
