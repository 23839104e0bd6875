/**
 * A short-lived projectile or effect launched from an origin entity toward a target entity.
 */
public final class Unit extends Entity {

    /**
     * Displacement added to position once per tick in reset(). Steering tiers rebuild it in
     * applyMotion() with length speed.
     */
    public final Vector3 velocity;
    private Entity target;
    private Entity origin;
    private Animation anim;
    public boolean attacking;
    private int[] palette;
    private boolean moving;
    /**
     * Denominator for every interpolation in render(). start() sets it to frameIndices[1], or to
     * the sum of all three phase lengths plus 1 for tier 30.
     */
    private int totalSteps;
    private int trailWidth;
    private int trailLines;
    private int offset;
    private int typeId;
    private int speed;
    public final Vector3 aimOffset;
    private int direction;
    private int range;
    private int sideOffset;
    private boolean rising;
    public long hitRadiusSq;
    /**
     * Incremented by both constructors and never decremented in this class.
     */
    public static int instanceCount;
    /**
     * Distance to the target after the previous move. A larger distance this tick sets
     * steeringFrozen.
     */
    public long lastDistanceSq;
    public boolean steeringFrozen;
    public int damage;
    private int progress;
    private int endProgress;
    public final int baseDamage;
    /**
     * Compared with the current distance in the hit test. Tiers that reset it to Long.MAX_VALUE
     * before the test can never hit this way. Tiers 28 and 29 keep last tick's distance, so for
     * them a growing distance counts as a hit.
     */
    public long growthLimitSq;
    /**
     * -1 is idle, 1 to 3 are timed phases and 4 follows a hit. advanceState() takes each phase
     * length from frameIndices[state].
     */
    public int state;
    public int stateTicks;
    public int steps;
    public static final Vector3 scratchA;
    public static final Vector3 scratchB;

    /**
     * Sets neither tier, origin nor frameIndices, and creates no animation.
     */
    public Unit(byte type) {
        super(type);
        velocity = new Vector3();
        attacking = false;
        aimOffset = new Vector3();
        instanceCount++;
        damage = 0;
        baseDamage = 0;
        hitRadiusSq = 0L;
        charge = 0;
        updateType = 1;
        moving = false;
    }

    /**
     * The tier picks this unit's row of phase lengths from GameState.tableInts. damage is kept twice
     * so start() can halve it from the untouched baseDamage. State -1 means idle until start().
     */
    public Unit(byte type, byte tier, Entity source, int damage) {
        super(type);
        velocity = new Vector3();
        attacking = false;
        aimOffset = new Vector3();
        instanceCount++;
        updateType = 1;
        origin = source;
        super.tier = tier;
        // Per-tier row read by index. 0 scales the hit radius, 1 to 4 are step and phase lengths,
        // 5 is the speed percentage and 6 the per-tick speed percentage.
        super.frameIndices = GameState.tableInts[tier];
        this.damage = damage;
        baseDamage = damage;
        state = -1;
        velocity.set(0, 0, 0);
        super.done = false;
        super.hit = false;
        charge = 0;
        moving = false;
        // A null row leaves anim unset for this tier.
        if (GameState.tableBytes[tier] != null) {
            initAnim(GameState.tableBytes[tier][0]);
        }
        update();
    }

    public final void update() {
    }

    private void initAnim(int type) {
        typeId = type;
        anim = new Animation(typeId);
        anim.visible = false;
    }

    /**
     * Distances from 250999 to 1600999 inclusive leave range unchanged. For example, 200000 fails
     * the first three tests and passes the last, giving 120.
     */
    public final void setDistance(int distance) {
        if (super.tier == 33) {
            if (distance > 2001248) {
                range = 10;
            } else if (distance > 1600999) {
                range = 80;
            } else if (distance < 167332) {
                range = 180;
            } else if (distance < 250999) {
                range = 120;
            }
        }
    }

    /**
     * A negative duration takes the phase length from the table. For example, setState(2, -1) sets
     * stateTicks to frameIndices[2], and setState(-1, -1) sets 0.
     */
    public final void setState(int index, int duration) {
        state = index;
        if (duration < 0) {
            if (state == -1) {
                stateTicks = 0;
            } else {
                stateTicks = super.frameIndices[state];
            }
        } else {
            stateTicks = duration;
        }
    }

    /**
     * direction must be stored before start(), which reads it for tiers 22 and 32.
     */
    public final boolean startWithDirection(Entity entity, int targetValue, int direction) {
        this.direction = direction;
        return start(entity, targetValue);
    }

    /**
     * Always returns true. origin must be set, since position and track indices are copied from
     * it. state ends at 1 with frameIndices[1] + 1 ticks, so after the first advanceState()
     * decrement phase 1 lasts frameIndices[1] ticks.
     */
    public final boolean start(Entity entity, int targetValue) {
        target = entity;
        // The shift multiplies frameIndices[0] by 64 per axis. hitRadiusSq then holds a squared length
        // that reset() compares with squaredDistance values.
        int hitRadius = super.frameIndices[0] << 6;
        hitRadiusSq = FixedMath.squaredLength3(hitRadius, hitRadius, hitRadius);
        growthLimitSq = Long.MAX_VALUE;
        lastDistanceSq = Long.MAX_VALUE;
        steeringFrozen = false;
        velocity.set(0, 0, 0);
        int flightSteps = super.frameIndices[1];
        super.position.set(origin.position);
        super.segmentBehind = origin.segmentBehind;
        super.stepIndex = origin.stepIndex;
        super.segmentAhead = origin.stepIndex;
        steps = flightSteps;
        anim.visible = true;
        int rank;
        // + binds tighter than >>, so the sum is halved before the 0..2 clamp. For example, depthBand
        // 3 with offset 2 gives 5 >> 1 = 2.
        if ((rank = origin.depthBand + Entity.offsets[origin.tier] >> 1) > 2) {
            rank = 2;
        }
        if (rank < 0) {
            rank = 0;
        }
        anim.startSequence(rank);
        trailWidth = 0;
        trailLines = 1;
        progress = 0;
        endProgress = 0;
        totalSteps = flightSteps;
        offset = 0;
        // Default colors for drawTrail(). Tiers 32, 33 and 40 replace them below.
        palette = Icons.defaultFrames;
        // Per-tier setup of the initial motion and trail look
        switch (super.tier) {
            case 26:
                attacking = true;
                scratchA.set(((Boss) entity).heading);
                // Scaling by speed times the flight step count aims at where the boss's target
                // point will be. velocity becomes the offset to that point and is passed to
                // divideByCount() with the step count. reset() adds velocity to position once per tick.
                scratchA.scale(((Boss) entity).speed * flightSteps);
                scratchA.add(entity.position);
                velocity.set(scratchA);
                velocity.subtract(super.position);
                velocity.divideByCount(flightSteps);
                break;

            case 31:
                scratchA.set(((Boss) entity).heading);
                // The lead also covers phase 2 (frameIndices[2] extra boss steps), yet the travel
                // is still spread over flightSteps ticks.
                scratchA.scale(((Boss) entity).speed * (flightSteps + super.frameIndices[2]));
                scratchA.add(entity.position);
                velocity.set(scratchA);
                velocity.subtract(super.position);
                velocity.divideByCount(flightSteps);
                break;

            case 27:
                attacking = true;
                // Speed is the player's speed scaled by frameIndices[5] as a percentage. reset()
                // rescales it every tick.
                speed = FixedMath.percent(GameState.player.speed, super.frameIndices[5]);
                int randomRange = GameState.tableInts[6][0] / 2;
                int randomX = Drawing.random(randomRange, randomRange << 1);
                // An odd value flips the sign, so X and Y can each land on either side while Z is
                // never negated. aimOffset is added to the target's position while steering.
                int negX = randomX * (randomX % 2 != 0 ? -1 : 1);
                int randomY = Drawing.random(randomRange, randomRange << 1);
                int negY = randomY * (randomY % 2 != 0 ? -1 : 1);
                int randomZ = Drawing.random(randomRange, randomRange << 1);
                aimOffset.set(negX, negY, randomZ);
                break;

            case 28:
                attacking = true;
                speed = FixedMath.percent(GameState.player.speed, super.frameIndices[5]);
                aimOffset.set(0, 0, 0);
                break;

            case 29:
                attacking = true;
                speed = FixedMath.percent(GameState.player.speed, super.frameIndices[5]);
                // Starts 100000 above the origin and aims 60000 above the target.
                super.position.add(0, 0, 100000);
                aimOffset.set(0, 0, 60000);
                // Halved from baseDamage rather than damage, so repeated starts do not keep
                // halving. For example, 7 becomes 3.
                damage = targetValue > 0 ? baseDamage >> 1 : baseDamage;
                break;

            case 30:
                attacking = true;
                anim.visible = false;
                super.position.add(0, 0, 70000);
                trailWidth = 4;
                trailLines = 6;
                progress = 0;
                // Spans all three phases so progress, raised every tick in reset(), keeps
                // drawFade()'s fractions within the path.
                totalSteps = super.frameIndices[1] + super.frameIndices[2] + super.frameIndices[3] + 1;
                damage = targetValue > 0 ? baseDamage >> 1 : baseDamage;
                break;

            case 23:
            case 25:
                scratchA.set(((Boss) entity).heading);
                // Division binds before addition, so the lead is flightSteps + frameIndices[2] +
                // half of frameIndices[3], rounded down.
                scratchA.scale(((Boss) entity).speed * (flightSteps + (super.frameIndices[2] + super.frameIndices[3] / 2)));
                scratchA.add(entity.position);
                velocity.set(scratchA);
                velocity.subtract(super.position);
                velocity.divideByCount(flightSteps);
                trailWidth = 1;
                moving = true;
                break;

            case 33:
                range = 100;
                // The start point is the track one step ahead of the boss, at the boss's lateral
                // position.
                sideOffset = ((Boss) target).lateralPos;
                super.position.set(GameState.trackPoint(target.stepIndex + 1, sideOffset));
                palette = Icons.deathFrames;
                trailWidth = 20;
                trailLines = 20;
                // Set to -1 so the first phase-1 tick in reset() brings it to 0.
                offset = -1;
                anim.startSequence(0);
                break;

            case 22:
            case 24:
                // Tier 24 keeps this value. Tier 22 replaces it with a segment counted from the
                // target's step plus direction.
                int segment = (entity.segmentAhead + 1) % GameState.segmentCount;
                if (super.tier == 24) {
                    segment = (entity.segmentAhead + 1) % GameState.segmentCount;
                } else if (super.tier == 22) {
                    segment = (entity.stepIndex + 1 + direction) % GameState.segmentCount;
                }
                // A negative targetValue means the other side, shifted by one. For example, -1
                // gives 0 and -11 gives minus the 10 percent of viewDistance.
                int rangeValue = targetValue < 0 ? -FixedMath.percent(GameState.viewDistance, FixedMath.abs(targetValue + 1)) : FixedMath.percent(GameState.viewDistance, targetValue);
                scratchA.set(GameState.gridVerts[segment][0]);
                if (rangeValue > 0) {
                    // (y, -x, 0) is the segment's direction vector turned a quarter turn in the XY
                    // plane. The negative branch uses the opposite turn and scales by the
                    // magnitude.
                    scratchB.set(GameState.gridVerts[segment][2].y, -GameState.gridVerts[segment][2].x, 0);
                    scratchA.addScaled(scratchB, rangeValue);
                } else if (rangeValue < 0) {
                    scratchB.set(-GameState.gridVerts[segment][2].y, GameState.gridVerts[segment][2].x, 0);
                    scratchA.addScaled(scratchB, -rangeValue);
                }
                velocity.set(scratchA);
                velocity.subtract(super.position);
                velocity.divideByCount(flightSteps);
                trailWidth = 1;
                moving = true;
                break;

            case 32:
                palette = Icons.attackFrames;
                int sign;
                // Aims tableInts[19][4] steps ahead of the target along the track.
                int segmentIdx = target.stepIndex + GameState.tableInts[19][4];
                int min = targetValue;
                int max = direction;
                // Swaps the bounds so the random range runs from the smaller to the larger.
                if (max < min) {
                    min = direction;
                    max = targetValue;
                }
                int rangeBase = Drawing.random(min, max);
                if (direction < 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                // Shifts the trail's start point 11 pixels to the side given by direction's sign.
                offset = sign * 11;
                velocity.set(GameState.trackPoint(segmentIdx, rangeBase));
                velocity.subtract(super.position);
                velocity.divideByCount(flightSteps);
                trailWidth = 3;
                trailLines = 10;
                moving = true;
                break;

            case 40:
                palette = Icons.hitFrames;
                offset = targetValue * 11;
                trailWidth = 2;
                trailLines = 5;
                // Set to -1 so the first phase-1 tick brings it to 0.
                endProgress = -1;
                break;
        }
        state = 1;
        stateTicks = super.frameIndices[1] + 1;
        super.done = true;
        return true;
    }

    /**
     * Raises spread and line count together, so drawTrail()'s per-line spread changes little.
     */
    public final void widenTrail(int delta) {
        trailWidth += delta;
        trailLines += delta;
    }

    // Steers toward the target (plus aimOffset) until the distance starts growing
    private void applyMotion() {
        // Once steeringFrozen is set, the heading is no longer recomputed.
        if (steeringFrozen) {
            return;
        }
        velocity.set(target.position);
        velocity.add(aimOffset);
        velocity.subtract(super.position);
        // Normalizing and then scaling makes the step length equal to speed whatever the distance.
        // Zero speed stops the unit.
        velocity.normalize();
        velocity.scale(speed);
    }

    public final void reset() {
        // Only phases 1 to 3 move. State 4 only counts down and -1 does nothing here.
        if (state == 1 || state == 2 || state == 3) {
            // Taken before the per-tier code, so tier 26 can widen it for this tick only and tiers
            // 27 to 29 see the rescaled hitRadiusSq.
            long hitThreshold = hitRadiusSq;
            int lastState = state;
            switch (super.tier) {
                case 31:
                    // steps is decremented once per tick on the shared path, so it equals 0 on
                    // exactly one tick. On that tick the unit stops and snaps to the track vertex
                    // height.
                    advanceState();
                    if (steps == 0) {
                        velocity.set(0, 0, 0);
                        anim.startSequence(1);
                        int z = GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;
                        super.position.z = z;
                    }
                    growthLimitSq = Long.MAX_VALUE;
                    break;

                case 22:
                case 23:
                case 24:
                case 25:
                case 32:
                    advanceState();
                    // These checks see the state after advanceState(). lastState < state is true
                    // only on the first tick of a new phase.
                    switch (state) {
                        case 1:
                            ++trailLines;
                            break;

                        case 2:
                            if (lastState < state) {
                                anim.startSequence(3);
                            }
                            velocity.set(0, 0, 0);
                            ++trailLines;
                            if (super.tier == 22) {
                                ++progress;
                            }
                            break;

                        case 3:
                            if (lastState < state) {
                                anim.startSequence(4);
                            }
                            ++trailWidth;
                            ++trailLines;
                            ++progress;
                            break;
                    }
                    growthLimitSq = Long.MAX_VALUE;
                    break;

                case 27:
                    // Falls through to 28 and 29. Clearing growthLimitSq first means tier 27 can only
                    // hit by the radius test.
                    growthLimitSq = Long.MAX_VALUE;
                case 28:
                case 29:
                    // Speed and hitRadiusSq are rescaled every tick, so both changes compound over
                    // the flight.
                    speed = FixedMath.percent(speed, super.frameIndices[6]);
                    // The cast keeps the low 32 bits, so hitRadiusSq must fit in an int for this
                    // rescale.
                    hitRadiusSq = FixedMath.percent((int) hitRadiusSq, 110);
                    hitThreshold = hitRadiusSq;
                    // Steering uses this tick's speed before the phase timer advances.
                    applyMotion();
                    advanceState();
                    break;

                case 30:
                    advanceState();
                    // Follows the origin 70000 above it. Returning here skips the shared move and
                    // the distance-based hit test.
                    super.position.set(origin.position);
                    super.position.add(0, 0, 70000);
                    --trailWidth;
                    --trailLines;
                    ++progress;
                    if (state == 3) {
                        // Applies damage on every tick that ends in phase 3, not once.
                        target.onHit(damage);
                    }
                    return;

                case 26:
                    advanceState();
                    if (steps == 1) {
                        // Coordinates are shifted right by 12 before cross. On the last step
                        // a result under 2300 in magnitude multiplies the hit threshold by 8 for
                        // this tick only.
                        int distance = GameState.cross(velocity.x >> 12, velocity.y >> 12, target.position.x >> 12, target.position.y >> 12, super.position.x >> 12, super.position.y >> 12);
                        if (Math.abs(distance) < 2300) {
                            hitThreshold <<= 3;
                        }
                    }
                    growthLimitSq = Long.MAX_VALUE;
                    break;

                case 33:
                    advanceState();
                    // Sweep the side offset back and forth between -90 and 90
                    if (rising) {
                        sideOffset -= 5;
                        if (sideOffset <= -90) {
                            rising = false;
                        }
                    } else {
                        sideOffset += 5;
                        if (sideOffset >= 90) {
                            rising = true;
                        }
                    }
                    // Aims at the track point two steps ahead of the boss. z is zeroed so the step
                    // is horizontal, then the height is copied from the target.
                    velocity.set(GameState.trackPoint(target.stepIndex + 2, sideOffset));
                    velocity.subtract(super.position);
                    velocity.z = 0;
                    velocity.normalize();
                    velocity.scale(FixedMath.percent(((Boss) target).speed, range));
                    super.position.add(velocity);
                    super.position.z = target.position.z;
                    switch (state) {
                        case 1:
                            trailLines += 4;
                            ++offset;
                            break;

                        case 2:
                            if (lastState < state) {
                                anim.startSequence(1);
                            }
                            // Sets offset to totalSteps, so render() draws the end point at the
                            // unit itself.
                            offset = totalSteps;
                            // setDistance() sets range to 180 or 120 above 100, which narrows the
                            // fan in phase 2. The values 10 and 80 and the default 100 widen it.
                            if (range > 100) {
                                --trailLines;
                                break;
                            }
                            ++trailLines;
                            break;

                        case 3:
                            trailWidth += 4;
                            ++progress;
                            break;
                    }
                    anim.advance();
                    long distanceSq;
                    // This tier returns before growthLimitSq is updated, so growthLimitSq keeps
                    // Long.MAX_VALUE from start() and only the radius test can trigger takeHit.
                    if ((distanceSq = super.position.squaredDistance(target.position)) < hitThreshold || distanceSq > growthLimitSq) {
                        // The state is not changed after a hit, so takeHit() repeats on every tick
                        // the unit stays within the radius.
                        if (!GameState.muted) {
                            GameState.muted = true;
                        }
                        ((Boss) target).takeHit(damage);
                    }
                    return;

                case 40:
                    // Sits on the target and never moves on its own.
                    super.position.set(target.position);
                    advanceState();
                    switch (state) {
                        case 1:
                            ++trailLines;
                            ++endProgress;
                            break;

                        case 2:
                            if (lastState < state) {
                                anim.startSequence(1);
                            }
                            ++trailLines;
                            // Called on every tick of phase 2.
                            GameState.player.wreck();
                            endProgress = totalSteps;
                            break;

                        case 3:
                            if (lastState < state) {
                                anim.startSequence(2);
                            }
                            ++trailWidth;
                            ++progress;
                            // Capped so render()'s start point never passes the end point.
                            if (progress > totalSteps) {
                                progress = totalSteps;
                            }
                            break;
                    }
                    anim.advance();
                    return;
            }
            // The shared path for tiers 22 to 29, 31, 32 and any tier without a case above.
            anim.advance();
            super.position.add(velocity);
            if (target != null) {
                long distanceSq;
                // A distance larger than last tick's sets steeringFrozen, which freezes the steering in
                // applyMotion() for good.
                if ((distanceSq = super.position.squaredDistance(target.position)) > lastDistanceSq) {
                    steeringFrozen = true;
                }
                // Hit when inside the hit radius or when the distance started growing again
                if (distanceSq < hitThreshold || distanceSq > growthLimitSq) {
                    target.onHit(damage);
                    // Only tiers 26 to 30 set attacking in start(). The others keep flying after a
                    // hit and may hit again on later ticks.
                    if (attacking) {
                        state = 4;
                        stateTicks = super.frameIndices[state];
                        anim.visible = false;
                    }
                }
                // Both are updated after the test, so the next tick compares against this tick's
                // distance.
                growthLimitSq = distanceSq;
                lastDistanceSq = distanceSq;
            }
            --steps;
        } else if (state == 4) {
            advanceState();
        }
        // advanceState() can set -1 on any branch above, and this then clears the hit flag.
        if (state == -1) {
            resetFlags();
        }
    }

    /**
     * The loop skips phases of length zero or less. For example, from state 1 with frameIndices[2]
     * 0 and frameIndices[3] 5, it moves on to state 3 with 5 ticks. Running past 4 ends at -1 with
     * stateTicks 1.
     */
    private void advanceState() {
        --stateTicks;
        while (stateTicks <= 0) {
            ++state;
            if (state > 4 || state < 1) {
                state = -1;
                anim.visible = false;
                stateTicks = 1;
            } else {
                stateTicks = super.frameIndices[state];
                continue;
            }
            break;
        }
    }

    public final void render(Vector3[] orderedPoints, Painter gfx) {
        // Draws only during phases 1 to 3 and only while super.hit is set.
        if (state == -1 || state == 4 || !super.hit) {
            return;
        }
        int x = GameState.screenX(super.screenPos.x);
        int y = GameState.screenY(super.screenPos.z);
        if (moving) {
            int oX = GameState.screenX(origin.screenPos.x);
            int oY = GameState.screenY(origin.screenPos.z);
            oX += offset;
            // The start slides from the origin toward the unit as progress grows. progress 0 draws
            // the whole path, and progress equal to totalSteps shrinks it to a point.
            drawTrail(gfx, oX + (x - oX) * progress / totalSteps, oY + (y - oY) * progress / totalSteps, x, y, trailWidth, trailLines, palette);
        } else if (tier == 40) {
            int oX = GameState.screenX(origin.screenPos.x);
            // The origin is raised 20 pixels. The end point is also interpolated, by endProgress,
            // and x and y are reassigned so the animation is drawn there.
            int oY = GameState.screenY(origin.screenPos.z) - 20;
            int dX = x - oX;
            int dY = y - oY;
            drawTrail(gfx, oX + dX * progress / totalSteps + offset, oY + dY * progress / totalSteps, x = oX += dX * endProgress / totalSteps + offset, y = oY += dY * endProgress / totalSteps, trailWidth, trailLines, palette);
        } else if (tier == 30) {
            int tX = GameState.screenX(target.screenPos.x);
            int tY = GameState.screenY(target.screenPos.z);
            int dX = tX - x;
            int dY = tY - y;
            // Draws the short stretch between fractions progress and progress + 1 of the way from
            // this unit to the target.
            drawFade(gfx, x + dX * (progress + 1) / totalSteps, y + dY * (progress + 1) / totalSteps, x + dX * progress / totalSteps, y + dY * progress / totalSteps, trailWidth, trailLines);
        } else if (tier == 33) {
            int oX = GameState.screenX(origin.screenPos.x);
            int oY = GameState.screenY(origin.screenPos.z);
            int dX = x - oX;
            int dY = y - oY;
            // The end point moves out along the path as offset grows toward totalSteps.
            x = oX + dX * offset / totalSteps;
            y = oY + dY * offset / totalSteps;
            drawTrail(gfx, oX + dX * progress / totalSteps, oY + dY * progress / totalSteps, x, y, trailWidth, trailLines, palette);
        }
        anim.draw(x, y);
        gfx.setClip(0, 0, GameState.viewWidth, GameState.viewHeight);
    }

    // Draws a fan of lines spreading from the start point, colored from the given palette
    private static void drawTrail(Painter gfx, int startX, int startY, int endX, int endY, int trailWidth, int trailLines, int[] colors) {
        int counter = 0;
        // inc is the spread per line pair in 10-bit fixed point, and trailLines must not be 0. For
        // example, trailWidth 4 and trailLines 10 give inc 409, n from 1 to 4, start offsets 0, 0, 1, 1
        // and colors 0, 1, 1, 2.
        int inc = (trailWidth << 10) / trailLines;
        // Colors are indexed by n >> 1, so the palette needs at least (trailLines + 1) / 4
        // entries.
        gfx.setColor(colors[0]);
        gfx.drawLine(startX, startY, endX, endY);
        // Raised by one so odd counts round up. Counts 9 and 10 both draw four side pairs around
        // the center line.
        ++trailLines;
        for (int n = 1; n < trailLines >> 1; ++n) {
            gfx.setColor(colors[n >> 1]);
            counter += inc;
            gfx.drawLine(startX + (counter >> 10), startY, endX + n, endY);
            gfx.drawLine(startX - (counter >> 10), startY, endX - n, endY);
        }
    }

    public static void drawFade(Painter gfx, int startX, int startY, int endX, int endY, int trailWidth, int trailLines) {
        gfx.setColor(11007217);
        // - binds before <<, so counter starts at minus half of (trailWidth - 1) in 10-bit fixed
        // point, and trailWidth 0 is not lowered to -1. Exactly trailLines lines are drawn. For example,
        // trailWidth 4 and trailLines 6 give start offsets -2, -1, -1, 0, 0, 1 and ends -3 to 2.
        int counter = -(trailWidth - (trailWidth == 0 ? 0 : 1) << 10 >> 1);
        int inc = (trailWidth - (trailWidth == 0 ? 0 : 1) << 10) / trailLines;
        int finalX = -(trailLines >> 1);
        int limit = trailLines + finalX;
        for (; finalX < limit; ++finalX) {
            gfx.drawLine(startX + (counter >> 10), startY, endX + finalX, endY);
            counter += inc;
        }
    }

    /**
     * Advances the phase timer of a unit whose hit flag is clear, so units that are not drawn
     * still run out.
     */
    public final boolean isFinished() {
        if (state != -1 && !super.hit) {
            advanceState();
        }
        if (state == -1) {
            return true;
        }
        return false;
    }

    public final void resetFlags() {
        super.hit = false;
        anim.visible = false;
    }

    /**
     * Stores the amount as stunTimer.
     */
    public final void onDamage(int amount) {
        stunTimer = amount;
    }

    public final void onHit(int amount) {
    }

    /**
     * Drops the entity and animation references, so start() and reset() need new ones before this
     * unit is used again.
     */
    public final void clearCache() {
        super.clearCache();
        target = null;
        origin = null;
        anim = null;
    }

    /**
     * Keeps scanning after a match, so the last finished index is returned, or -1 if none. Each
     * call to isFinished() may also advance an active unit.
     */
    public static int findReady(Unit[] units) {
        int foundIndex = -1;
        for (int i = 0; i < units.length; ++i) {
            if (units[i].isFinished()) {
                foundIndex = i;
            }
        }
        return foundIndex;
    }

    static {
        // Shared by all instances and overwritten by every start() call, so their contents hold
        // only within one call.
        scratchA = new Vector3();
        scratchB = new Vector3();
    }
}
