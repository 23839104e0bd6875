/**
 * Keeps a trail of up to 24 ribbon segments in world space, each a quad between consecutive trail
 * points stretched vertically by fixed z offsets, and calls the player's takeHit when the player
 * comes near the trail. start resets the trail at an origin and extend appends points. setDistance
 * advances the cursor, drops segments that have left the screen and assigns colour levels, and
 * refresh projects the visible ends. checkPlayerHit tests the player against the cursor point and
 * reads projected x, and render fills two triangles per segment from projected values, so both
 * depend on refresh having run. Every instance shares the static triangleIndices and scratch.
 */
public final class SegmentTracker extends Entity {
    /**
     * Colour ramps. levels index into the chosen one, and setDistance caps a level at its last
     * entry.
     */
    public static final int[][] presets;
    private final int[] preset;
    private final int presetIndex;
    /**
     * One colour level per segment, written by setDistance and read by render through i>>1.
     */
    private byte[] levels = new byte[24];
    private int currentLevel;
    private int frameCounter;
    public static final Vector3 scratch;
    /**
     * positions[2k] and [2k+1] are the lower and upper ends at trail point k: the point given to
     * start or extend, moved by -20000 and +90000 in z.
     */
    public Vector3[] positions;
    public Vector3[] projected;
    /**
     * Each constructor rebuilds this with the same values. Triangles 2k and 2k+1 cover the quad
     * between the ends of points k and k+1.
     */
    public static final int[][] triangleIndices;
    /**
     * Index of the newest trail point. The cap of 24 keeps end indices at or below 49.
     */
    private int depth;
    private int firstVisible;
    private int cursor;
    private int hitDamage;
    private int lastProjectedX;
    private int framesSinceHit;
    private int distanceIndex;
    /**
     * Ring of the latest distances from checkPlayerHit, read by its sign-change test.
     */
    private int[] recentDistances;
    
    static {
        presets = new int[][] { Icons.firstRamp, Icons.secondRamp, Icons.thirdRamp, Icons.fourthRamp };
        scratch = new Vector3();
        triangleIndices = new int[48][3];
    }
    
    public SegmentTracker(final byte kind, final byte presetIndex) {
        super(kind);
        // start reads hitDamage from row 34 of GameState.tableInts.
        this.tier = 34;
        this.positions = new Vector3[150];
        this.projected = new Vector3[this.positions.length];
        for (int i = 0; i < this.positions.length; ++i) {
            this.positions[i] = new Vector3();
            this.projected[i] = new Vector3();
        }
        // two triangles per segment, built from consecutive edge points
        for (int i = 0; i < 24; ++i) {
            final int base = i * 2;
            SegmentTracker.triangleIndices[base][0] = base + 0;
            SegmentTracker.triangleIndices[base][1] = base + 1;
            SegmentTracker.triangleIndices[base][2] = base + 2;
            SegmentTracker.triangleIndices[base + 1][0] = base + 1;
            SegmentTracker.triangleIndices[base + 1][1] = base + 2;
            SegmentTracker.triangleIndices[base + 1][2] = base + 3;
        }
        this.presetIndex = presetIndex;
        // A presetIndex outside 0 to 3 throws here.
        this.preset = SegmentTracker.presets[this.presetIndex];
        this.updateType = 3;
        this.distanceIndex = 0;
        this.recentDistances = new int[6];
        this.update();
    }
    
    @Override
    public final void update() {
    }
    
    @Override
    public final void onHit(final int amount) {
    }
    
    @Override
    public final void onDamage(final int stunTicks) {
        this.stunTimer = stunTicks;
    }
    
    /**
     * Resets one run. Recent distances start at MAX_VALUE so unfilled slots never count as near
     * in checkPlayerHit. framesSinceHit starts above 2 so the first sign change of projectedX can
     * already count.
     */
    public final void start(final Vector3 origin) {
        this.depth = 0;
        this.frameCounter = 0;
        this.firstVisible = 0;
        this.cursor = 0;
        this.currentLevel = 0;
        this.lastProjectedX = 0;
        this.framesSinceHit = 10;
        this.distanceIndex = 0;
        for (int i = 0; i < this.recentDistances.length; ++i) {
            this.recentDistances[i] = Integer.MAX_VALUE;
        }
        this.updateEnds(origin);
        this.position.set(origin);
        this.done = true;
        this.hitDamage = GameState.tableInts[this.tier][0];
    }
    
    public final void extend(final Vector3 point) {
        ++this.depth;
        // At the cap, each further point overwrites the last pair of ends instead of adding a
        // segment.
        if (this.depth > 24) {
            this.depth = 24;
        }
        this.updateEnds(point);
    }
    
    private void updateEnds(final Vector3 point) {
        final int index = this.depth * 2;
        this.positions[index].set(point);
        this.positions[index].add(0, 0, -20000);
        this.positions[index + 1].set(point);
        this.positions[index + 1].add(0, 0, 90000);
    }
    
    @Override
    public final void reset() {
    }
    
    @Override
    public final void setDistance(final int limit) {
        this.moveCursorForward(limit);
        this.skipExpired();
        if (this.firstVisible >= this.depth && this.depth > 0) {
            this.hit = false;
        }
        ++this.frameCounter;
        int level = 0;
        // The base level rises by one per call while frameCounter and depth drift more than one
        // apart, or while fewer than preset.length segments remain after some have expired. It
        // stops at the last colour.
        if (Math.abs(this.frameCounter - this.depth) > 1 || (this.firstVisible > 0 && this.depth - this.firstVisible < this.preset.length)) {
            if (this.currentLevel >= this.preset.length - 1) {
                level = this.currentLevel;
            }
            else {
                level = ++this.currentLevel;
            }
        }
        // Levels rise from the newest segment back, pause at the middle colour, then rise again
        // for the oldest half-ramp. With six colours, firstVisible 0, depth 10 and base level 0,
        // levels[0..9] become 5,4,3,3,3,3,3,2,1,0.
        for (int i = this.depth - 1; i >= this.firstVisible; --i) {
            this.levels[i] = (byte)level;
            if (level >= this.preset.length - 1) {
                level = this.preset.length - 1;
            }
            else if (level == this.preset.length >> 1 && i - this.firstVisible >= this.preset.length >> 1) {
                continue;
            }
            else {
                ++level;
            }
        }
    }
    
    public final void checkPlayerHit(final Boss player) {
        if (this.depth < 1) {
            return;
        }
        // Each call stores one or two distances, so the six slots span the last three to six
        // calls.
        final int distance = this.positions[this.cursor * 2].distanceTo(player.position);
        this.recentDistances[this.distanceIndex++ % 6] = distance;
        // At most one takeHit happens per call, because a distance hit zeroes framesSinceHit and
        // so rules out the sign-change test.
        if (distance < 650) {
            this.hit = player.takeHit(this.hitDamage);
            this.framesSinceHit = 0;
        }
        else if (this.firstVisible < this.cursor) {
            // Only when a segment lies behind the cursor. It measures to the point that setBetween
            // derives from the previous and the current cursor ends.
            SegmentTracker.scratch.setBetween(this.positions[(this.cursor - 1) * 2], this.positions[this.cursor * 2]);
            final int segmentDistance = SegmentTracker.scratch.distanceTo(player.position);
            this.recentDistances[this.distanceIndex++ % 6] = segmentDistance;
            if (segmentDistance < 650) {
                this.hit = player.takeHit(this.hitDamage);
                this.framesSinceHit = 0;
            }
        }
        // A sign change of the projected x at the cursor also hits if any recent distance is under
        // 1300. After a hit framesSinceHit ends the call at 1, so the next two calls skip this test.
        // A zero projectedX breaks the run because it has no sign.
        final int projectedX = this.projected[this.cursor * 2].x;
        if (this.framesSinceHit > 2 && ((projectedX < 0 && this.lastProjectedX > 0) || (projectedX > 0 && this.lastProjectedX < 0))) {
            int near = 0;
            for (int i = 0; i < this.recentDistances.length; ++i) {
                near |= ((this.recentDistances[i] < 1300) ? 1 : 0);
            }
            if (near != 0) {
                this.hit = player.takeHit(this.hitDamage);
                this.framesSinceHit = 0;
            }
        }
        this.lastProjectedX = projectedX;
        ++this.framesSinceHit;
    }
    
    private void moveCursorForward(final int limit) {
        // Uses the entity's own position, which holds the original point at the cursor.
        GameState.gameLoop.project(this.position, this.viewPos);
        final int scale = FixedMath.div(GameState.horizon, this.viewPos.y);
        this.screenPos.z = FixedMath.mul(scale, this.viewPos.z);
        final int screenY = GameState.screenY(this.screenPos.z);
        if (this.cursor < this.depth) {
            if (screenY > limit) {
                // Keeps two segments behind the cursor visible. Adding 20000 back makes position
                // the point given to extend. This repeats until a point stays within the limit or
                // the cursor reaches depth.
                this.firstVisible = ++this.cursor - 2;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
                this.position.set(this.positions[this.cursor * 2]);
                this.position.add(0, 0, 20000);
                this.moveCursorForward(limit);
            }
        }
        else if (this.cursor >= this.depth && this.depth > 0) {
            // Once the cursor reaches the newest point, the hit flag is cleared.
            this.hit = false;
        }
    }
    
    private void skipExpired() {
        if (this.firstVisible >= this.cursor) {
            return;
        }
        final int index = this.firstVisible * 2;
        GameState.gameLoop.project(this.positions[index], this.projected[index]);
        final int scale = FixedMath.div(GameState.horizon, this.projected[index].y);
        this.projected[index].z = FixedMath.mul(scale, this.projected[index].z);
        final int screenY = GameState.screenY(this.projected[index].z);
        // A point is dropped when it is above the screen, more than two screen heights below it,
        // or when its scale exceeds 1800000 because its projected y is small. firstVisible never
        // passes cursor.
        if (screenY < 0 || scale > 1800000 || screenY > 2 * GameCanvasBase.screenHeight) {
            ++this.firstVisible;
            this.skipExpired();
        }
    }
    
    public final void refresh(final int horizon) {
        // Covers the ends of points firstVisible through depth. Only x and z are scaled; render
        // and checkPlayerHit read those two.
        for (int i = this.firstVisible * 2; i < (this.depth + 1) * 2; ++i) {
            GameState.gameLoop.project(this.positions[i], this.projected[i]);
            final int scale = FixedMath.div(horizon, this.projected[i].y);
            this.projected[i].x = FixedMath.mul(scale, this.projected[i].x);
            this.projected[i].z = FixedMath.mul(scale, this.projected[i].z);
        }
    }
    
    @Override
    public final void render(final Vector3[] vertices, Painter painter) {
        for (int i = this.depth * 2 - 1; i > this.firstVisible * 2 - 1; --i) {
            // Both triangles of segment i>>1 share its level.
            painter.setColor(this.preset[this.levels[i >> 1]]);
            final int first = SegmentTracker.triangleIndices[i][0];
            final int second = SegmentTracker.triangleIndices[i][1];
            final int third = SegmentTracker.triangleIndices[i][2];
            painter.fillTriangle(GameState.screenX(this.projected[first].x), GameState.screenY(this.projected[first].z), GameState.screenX(this.projected[second].x), GameState.screenY(this.projected[second].z), GameState.screenX(this.projected[third].x), GameState.screenY(this.projected[third].z));
        }
    }
    
    @Override
    public final void clearCache() {
        // After this positions and projected are null, so start, extend, refresh and render would
        // throw.
        super.clearCache();
        this.levels = null;
        if (this.positions != null) {
            for (int i = 0; i < this.positions.length; ++i) {
                this.positions[i] = null;
            }
            this.positions = null;
        }
        if (this.projected != null) {
            for (int j = 0; j < this.projected.length; ++j) {
                this.projected[j] = null;
            }
            this.projected = null;
        }
    }
}
