/**
 * Drives one track creature. It is painted as depth-sorted filled triangles with death, attack and
 * hit overlays, moves by a per-tier state machine, and launches Unit objects at GameState.player.
 * update builds the overlays, frameIndices and units from the GameState tables for its tier.
 * finish then restores charge and sets the starting position and counters, and reset runs each
 * frame to move it, call fireWeapon and advance the posX state. onHit lowers charge and switches
 * to the death overlay at zero. For nonzero tiers, update must run before finish, reset or onHit
 * use what it builds.
 */
public final class Creature extends Entity {

    public int vertices[];
    /**
     * Per instance, unlike the static scratch vectors, because the tier 11 and 12 branch of reset
     * carries scratchA.z over from one call to the next while rebuilding x and y.
     */
    public final Vector3 scratchA;
    /**
     * Static scratch vectors shared by every Creature; each use overwrites them, so their values
     * only hold within a single method call.
     */
    public static final Vector3 scratchB = new Vector3();
    public static final Vector3 scratchC = new Vector3();
    public static final Vector3 scratchD = new Vector3();
    public static final Vector3 scratchE = new Vector3();
    /**
     * Three vertex indices per face, looked up through faceOrder and used as indices into the
     * vertex array passed to render.
     */
    public byte[][] faceIndices;
    /**
     * Face ids kept parallel to faceDepths; swapFaces moves both together, so after sortFaces
     * faceOrder lists faces by ascending depth.
     */
    public byte[] faceOrder;
    public int[] faceDepths;
    public int unitScale;
    /**
     * Colour set used while colorCycle is 0; otherwise drawFaces picks
     * colorTables[colorTableIndex].
     */
    public int[] defaultColors;
    public int[][] colorTables;
    /**
     * Tick divisor for colour cycling; 0 turns cycling off and keeps defaultColors.
     */
    public byte colorCycle;
    public byte colorTableIndex;
    /**
     * The three overlays are created by update for nonzero tiers and stay null for tier 0 and
     * after clearCache.
     */
    private Animation deathAnim;
    private Animation hitAnim;
    private Animation attackAnim;
    /**
     * Side offset whose meaning depends on tier: the sway position handed to units for tiers 9, 10
     * and 13, a sideways distance from the segment base for 11 and 12, and a value at twice the
     * player's lateralPos scale for tier 14.
     */
    private int lateralPos;
    /**
     * Static, so every creature reads and reverses the same sway step, and each tier 9 or 10
     * finish overwrites it from its table.
     */
    public static int swayStep = 20;
    /**
     * Frames left until the next shot for tiers 9, 10 and 13; fireWeapon decrements it before
     * testing.
     */
    private int shotCooldown;
    /**
     * Sized by tableInts[tier][4] in update; only tiers 9 to 15 fill the entries.
     */
    private Unit[] units;
    /**
     * Indexed by depthBand, which setDistance can set as high as depthBuffer.length, so depthBuffer
     * must hold at most seven thresholds.
     */
    public static final int[] trailWidening = new int[]{5, 4, 3, 2, 1, 1, 0, 0};
    
    /**
     * charge starts at 1 so the creature counts as alive in render and onHit before update or
     * finish set it from the tier table.
     */
    public Creature(byte entityType) {
        super(entityType);
        scratchA = new Vector3();
        unitScale = 32768 * 2;
        colorCycle = 0;
        deathAnim = null;
        hitAnim = null;
        attackAnim = null;
        charge = 1;
    }

    /**
     * Alive creatures draw their faces and then the attack and hit overlays on top, each overlay
     * advancing one frame per call; dead ones draw only the death overlay. The blink is drawn in
     * both cases, 10 pixels above the screen point in y.
     */
    public final void render(Vector3 v[], Painter g) {
        // Screen y is taken from the z coordinate, not y.
        int x = GameState.screenX(screenPos.x);
        int y = GameState.screenY(screenPos.z);
        if (charge > 0) {
            drawFaces(v, g);
            if (attackAnim != null && attackAnim.visible) {
                attackAnim.draw(x, y);
                attackAnim.advance();
            }
            if (hitAnim != null && hitAnim.visible) {
                hitAnim.draw(x, y);
                hitAnim.advance();
            }
        } else if (deathAnim != null && deathAnim.visible) {
            deathAnim.draw(x, y);
            deathAnim.advance();
        }
        blink(g, x, y - 10);
    }

    /**
     * Walks faceOrder from the last index down, so with depths sorted ascending by sortFaces the
     * deepest face is painted first and nearer faces cover it.
     */
    private void drawFaces(Vector3[] v, Painter g) {
        int i = faceOrder.length - 1;
        int colorTable[] = defaultColors;

        if (colorCycle != 0) {
            // The colour set advances only on tick counts divisible by colorCycle; with a cycle
            // of 3 it changes every third value. The zero check above keeps the modulo from
            // dividing by zero.
            if (GameState.tickCount % colorCycle == 0) {
                // Wraps around the table count: with three tables, index 2 goes back to 0.
                colorTableIndex = (byte) ((colorTableIndex + 1) % colorTables.length);
            }
            colorTable = colorTables[colorTableIndex];
        }

        while (i >= 0) {
            // For kind 0, faces at or below GameState.horizon are not drawn; because the walk runs
            // in descending depth order, the first such face means all remaining ones are too, so
            // the method returns.
            if (kind == 0 && faceDepths[i] <= GameState.horizon) {
                return;
            }

            byte i0 = faceIndices[faceOrder[i]][0];
            byte i1 = faceIndices[faceOrder[i]][1];
            byte i2 = faceIndices[faceOrder[i]][2];
            // The colour is looked up by face id rather than by draw position, so each face keeps
            // its colour after sorting.
            g.setColor(Drawing.colorAt(colorTable, faceOrder[i]));

            g.fillTriangle(GameState.screenX(v[i0].x), GameState.screenY(v[i0].z), GameState.screenX(v[i1].x), GameState.screenY(v[i1].z), GameState.screenX(v[i2].x), GameState.screenY(v[i2].z));
            i--;
        }
    }

    /**
     * Tier 0 only sets updateType to -1 and builds nothing. Any other tier gets fresh overlays
     * from tableBytes[tier][0..2], nine frameIndices slots and a unit array; charge, maxCharge and
     * the units' weapon type come from tableShorts[tier] when that row exists.
     */
    public final void update() {
        if (tier == 0) {
            updateType = -1;
        } else {
            dirty = true;
            deathAnim = new Animation(GameState.tableBytes[tier][0]);
            attackAnim = new Animation(GameState.tableBytes[tier][1]);
            hitAnim = new Animation(GameState.tableBytes[tier][2]);
            frameIndices = new int[9];
            units = new Unit[GameState.tableInts[tier][4]];
            
            if (GameState.tableShorts[tier] != null) {
                short weaponType = GameState.tableShorts[tier][1];
                charge = GameState.tableShorts[tier][0];
                maxCharge = charge;
                
                int unitEntityType = -1;
                // Maps tier to the entity type of its units: 9 and 10 to 22, 11 and 12 to 26, 13
                // to 24, 14 to 25, 15 to 23; other tiers leave the unit entries null.
                switch (tier) {
                    case 9:
                    case 10:
                        unitEntityType = 22;
                        break;
                    case 11:
                    case 12:
                        unitEntityType = 26;
                        break;
                    case 13:
                        unitEntityType = 24;
                        break;
                    case 14:
                        unitEntityType = 25;
                        break;
                    case 15:
                        unitEntityType = 23;
                        break;
                }
                
                if (unitEntityType != -1) {
                    for (int i = 0; i < units.length; i++) {
                        units[i] = new Unit((byte) 2, (byte) unitEntityType, this, weaponType);
                    }
                }
            }
        }
    }

    /**
     * Calls super.finish, then sets the creature up for its tier and returns the superclass
     * result, except that tiers 9 to 15 return true and a tier-0 creature returns false while the
     * player's stepIndex is below 100. Any nonzero tier dereferences the overlays here, so update
     * must have run first.
     */
    public final boolean finish() {
        int segmentIdx;
        boolean result = super.finish();
        // Set to 1 first so tiers whose tableShorts row is null still finish with charge 1.
        charge = 1;

        if (tier == 0) {
            if (GameState.player.stepIndex < 100) {
                super.resetFlags();
                return false;
            }
            hit = true;
            GameState.findNearestSlice(this);
            // Step indices wrap onto the segment ring: with 100 segments, step 205 uses segment 5.
            segmentIdx = stepIndex % GameState.segmentCount;
            // Throughout this class gridVerts[s][0] serves as the segment's base point and
            // gridVerts[s][2] as its direction.
            position.set(GameState.gridVerts[segmentIdx][0]);
            return result;
        } else {
            // Hides the overlays so a restarted creature does not keep playing old animations.
            deathAnim.visible = false;
            attackAnim.visible = false;
            hitAnim.visible = false;

            if (GameState.tableShorts[tier] != null) {
                charge = GameState.tableShorts[tier][0];
                maxCharge = charge;
            }
            switch (tier) {
                case 9:
                case 10:
                    result = true;
                    GameState.findNearestSlice(this);
                    // Tier 9 and 10 slots: [1] shot cooldown, [3] and [8] sway bounds, [7] base
                    // lead in track steps. posY counts the first shots that aim one step further.
                    posY = GameState.tableInts[tier][1];
                    posX = 0;
                    frameIndices[1] = GameState.tableInts[tier][2];
                    frameIndices[7] = GameState.tableInts[tier][6];
                    frameIndices[3] = GameState.tableInts[tier][0];
                    frameIndices[8] = GameState.tableInts[tier][5];
                    // Sway starts at the bound in tableInts[tier][0], the same value stored in
                    // frameIndices[3].
                    lateralPos = GameState.tableInts[tier][0];
                    swayStep = GameState.tableInts[tier][3];
                    // Zero cooldown lets the first fireWeapon call shoot as soon as a unit is
                    // ready, since it decrements to -1 before testing.
                    shotCooldown = 0;
                    break;
                case 11:
                case 12:
                    result = true;
                    GameState.findNearestSlice(this);
                    // frameIndices[4..6] save the unsnapped position so resetFlags can put it
                    // back.
                    frameIndices[4] = position.x;
                    frameIndices[5] = position.y;
                    frameIndices[6] = position.z;
                    // frameIndices[7] is the creature's height above its segment's base z; it is
                    // added back after snapping here and each frame in reset.
                    frameIndices[7] = position.z - GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;
                    segmentIdx = stepIndex % GameState.segmentCount;
                    position.set(GameState.gridVerts[segmentIdx][0]);
                    position.z += frameIndices[7];
                    // random initial side
                    frameIndices[8] = Drawing.randomInt(10) % 2;
                    posX = 0;
                    frameIndices[1] = GameState.tableInts[tier][0];
                    posY = GameState.tableInts[tier][1];
                    if (tier == 11 || tier == 12) {
                        lateralPos = GameState.tableInts[tier][0];
                        // A negative table value -n puts the creature on the other side using n -
                        // 1: -21 gives -FixedMath.percent(viewDistance, 20), while 30 gives
                        // FixedMath.percent(viewDistance, 30).
                        if (lateralPos < 0) {
                            lateralPos = -FixedMath.percent(GameState.viewDistance, FixedMath.abs(lateralPos + 1));
                        } else {
                            lateralPos = FixedMath.percent(GameState.viewDistance, lateralPos);
                        }
                        scratchB.set(GameState.gridVerts[segmentIdx][0]);
                        if (lateralPos > 0) {
                            // (y, -x, 0) and (-y, x, 0) are the two perpendiculars of the segment
                            // direction in the xy plane; the sign of lateralPos picks the side and
                            // its size the distance.
                            scratchC.set(GameState.gridVerts[segmentIdx][2].y, -GameState.gridVerts[segmentIdx][2].x, 0);
                            position.addScaled(scratchC, lateralPos);
                        } else if (lateralPos < 0) {
                            scratchC.set(-GameState.gridVerts[segmentIdx][2].y, GameState.gridVerts[segmentIdx][2].x, 0);
                            position.addScaled(scratchC, -lateralPos);
                        }
                    }
                    break;
                case 13:
                case 14:
                case 15:
                    result = true;
                    GameState.findNearestSlice(this);
                    frameIndices[4] = position.x;
                    frameIndices[5] = position.y;
                    frameIndices[6] = position.z;
                    frameIndices[7] = position.z - GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;
                    segmentIdx = stepIndex % GameState.segmentCount;
                    position.set(GameState.gridVerts[segmentIdx][0]);
                    position.z += frameIndices[7];
                    // random initial side
                    frameIndices[8] = Drawing.randomInt(10) % 2;
                    posX = 0;
                    frameIndices[1] = GameState.tableInts[tier][0];
                    posY = GameState.tableInts[tier][1];
                    break;
            }
            // Every unit is set to state -1, which tier 14 in reset reads as units[0] being free
            // to steer.
            for (int i = 0; i < units.length; i++) {
                units[i].setState(-1, 0);
            }
        }
        // With oneLife, charge is 1 whatever the tier, so one hit of at least one wound kills.
        if (GameState.oneLife) {
            charge = 1;
            maxCharge = charge;
        }
        return result;
    }

    /**
     * Sets depthBand to the first threshold index above distance, or to depthBuffer.length if none is
     * above. With thresholds {10, 20, 30}, 15 gives 1 and 40 gives 3. This relies on depthBuffer
     * being ascending.
     */
    public final void setDistance(int distance) {
        if (tier == 0) return;
        depthBand = GameState.depthBuffer.length;
        for (int i = 0; i < GameState.depthBuffer.length; i++) {
            if (distance < GameState.depthBuffer[i]) {
                depthBand = i;
                break;
            }
        }
        applyLevel(attackAnim);
    }

    /**
     * Per-frame step. posX is the state: 3 means no more firing and 4 means gone with hit cleared,
     * while tiers 11 to 15 also wait in 0 and act in 1; posY counts frames within a state. Tier 0
     * returns at once and so never counts stunTimer down.
     */
    public final void reset() {
        int targetStep, z, dx, dy, segmentIdx;
        boolean leaving;

        switch (tier) {
            case 0:
                return;
            case 9:
            case 10:
                // Tiers 9 and 10 fire every frame from the start and have no waiting state.
                if (posX != 3) {
                    fireWeapon();
                    // Firing stops for good once stepIndex is within two of the player's segmentAhead.
                    if (stepIndex <= GameState.player.segmentAhead + 2) {
                        posX = 3;
                    }
                }
                // Once segmentAhead drops below GameState.minSlice the creature is marked gone and
                // stops counting as hit.
                if (segmentAhead < GameState.minSlice) {
                    posX = 4;
                    hit = false;
                }
                break;
            case 11:
            case 12:
                // Contact check: an alive creature in depth band 0 or 1 within 1500 units of the
                // player wrecks the player and stops acting.
                if (charge > 0 && depthBand <= 1 && position.distanceTo(GameState.player.position) < 1500) {
                    GameState.player.wreck();
                    posX = 3;
                }
                if (posX == 0) {
                    // Waits posY + 1 frames: starting at 2 it reads 1, 0, then -1 and switches on
                    // the third call, reloading posY with the active duration from
                    // tableInts[tier][2].
                    if (--posY < 0) {
                        posX = 1;
                        posY = GameState.tableInts[tier][2];
                    }
                } else {
                    if (posX != 3) {
                        // Aims at the point two segments past its own segmentAhead, offset
                        // sideways by lateralPos in the same way finish placed it.
                        targetStep = segmentAhead + 2;
                        z = scratchA.z;
                        segmentIdx = targetStep % GameState.segmentCount;
                        scratchB.set(GameState.gridVerts[segmentIdx][0]);
                        if (lateralPos > 0) {
                            scratchC.set(GameState.gridVerts[segmentIdx][2].y, -GameState.gridVerts[segmentIdx][2].x, 0);
                            scratchB.addScaled(scratchC, lateralPos);
                        } else if (lateralPos < 0) {
                            scratchC.set(-GameState.gridVerts[segmentIdx][2].y, GameState.gridVerts[segmentIdx][2].x, 0);
                            scratchB.addScaled(scratchC, -lateralPos);
                        }
                        scratchA.set(scratchB).subtract(position).normalize();
                        // Restores the z the heading had before this step, so only its x and y
                        // follow the target.
                        scratchA.z = z;
                        // Forward speed is a FixedMath.percent of the player's speed, with the
                        // rate from tableInts[tier][3].
                        position.addScaled(scratchC.set(scratchA).normalize(), FixedMath.percent(GameState.player.speed, GameState.tableInts[tier][3]));
                        fireWeapon();

                        // Short-circuit: posY only counts down while the creature is still ahead
                        // of the player's segmentAhead.
                        leaving = stepIndex <= GameState.player.segmentAhead || --posY < 0;
                        if (leaving) {
                            posX = 3;
                        }
                    }
                }
                if (segmentAhead < GameState.minSlice) {
                    posX = 4;
                    hit = false;
                }
                break;

            case 13:
            case 15:
                // Tiers 13 and 15 weave sideways along the segment while active, then rise in
                // state 3.
                switch (posX) {
                    case 0: {
                        if (--posY < 0) {
                            posX = 1;
                            posY = GameState.tableInts[tier][2];
                        }
                        break;
                    }
                    case 1: {
                        if (--posY < 0) {
                            posX = 3;
                        } else {
                            segmentIdx = stepIndex % GameState.segmentCount;
                            scratchE.set(GameState.gridVerts[segmentIdx][2]);
                            scratchD.set(GameState.gridVerts[segmentIdx][0]);
                            // frameIndices[8] picks the weave side: nonzero moves along (-y, x),
                            // zero along (y, -x).
                            if (frameIndices[8] != 0) {
                                scratchA.set(-scratchE.y, scratchE.x, 0);
                            } else {
                                scratchA.set(scratchE.y, -scratchE.x, 0);
                            }
                            int sideStep = frameIndices[1];
                            position.addScaled(scratchA, sideStep);
                            // Each frame adds a sideways step of frameIndices[1] and a forward
                            // step scaled from the player's speed.
                            position.addScaled(scratchC.set(scratchE).normalize(), FixedMath.percent(GameState.player.speed, GameState.tableInts[tier][3]));

                            // 구간 기준 좌표로 변환해 옆으로 벗어나면 방향을 바꾼다
                            scratchB.set(position).subtract(scratchD);
                            // dx is the offset along the segment direction and dy the offset
                            // across it.
                            dx = FixedMath.mul(scratchB.x, scratchE.x) - FixedMath.mul(scratchB.y, -scratchE.y);
                            dy = FixedMath.mul(scratchB.x, -scratchE.y) + FixedMath.mul(scratchB.y, scratchE.x);
                            if (FixedMath.abs(dy) >= FixedMath.percent(GameState.viewDistance, 100)) {
                                // Toggles the side between 0 and 1.
                                frameIndices[8] = ++frameIndices[8] % 2;
                            }
                            // Height follows the segment's slope: direction z times the distance
                            // along it, plus the base z and the stored offset frameIndices[7].
                            position.z = FixedMath.mul(scratchE.z, dx) + GameState.gridVerts[segmentIdx][0].z + frameIndices[7];

                            fireWeapon();
                        }
                        break;
                    }
                    case 3: {
                        // Rises by four times the side step each frame: a step of 3 adds 12.
                        position.z += frameIndices[1] << 2;
                        if (segmentAhead < GameState.minSlice) {
                            posX = 4;
                            hit = false;
                        }
                        break;
                    }
                }
                break;

            // Tier 14 slides sideways to line up with the player's lateralPos and fires only when
            // aligned.
            case 14:
                switch (posX) {
                    case 0: {
                        if (--posY < 0) {
                            posX = 1;
                            posY = GameState.tableInts[tier][2];
                        }
                        break;
                    }
                    case 1: {
                        // Stays active while the posY counter has not run out and it is still
                        // ahead of the player's stepIndex; otherwise it leaves.
                        if (--posY >= 0 && stepIndex > GameState.player.stepIndex) {
                            segmentIdx = stepIndex % GameState.segmentCount;
                            scratchD.set(GameState.gridVerts[segmentIdx][0]);
                            scratchE.set(GameState.gridVerts[segmentIdx][2]);
                            int sideStep = frameIndices[1];
                            int playerX = GameState.player.lateralPos;
                            // Steering happens only while units[0] is in state -1.
                            if (units[0].state == -1) {
                                // lateralPos runs at twice the scale of the car's lateralPos and moves in
                                // steps of 2 * sideStep. With sideStep 3, the dead zone is
                                // (3 + 1) >> 1 = 2.
                                int targetOffset = (lateralPos / 2) - playerX;

                                // Example: lateralPos 20 and playerX 4 give targetOffset 10 - 4 =
                                // 6, above the dead zone 2 for sideStep 3, so lateralPos falls by
                                // 6 to 14 and the body moves along (-y, x).
                                if (Math.abs(targetOffset) > (sideStep + 1) >> 1) {
                                    if (targetOffset > 0) {
                                        scratchA.set(-scratchE.y, scratchE.x, 0);
                                        lateralPos = lateralPos - 2 * sideStep;
                                    } else if (targetOffset < 0) {
                                        scratchA.set(scratchE.y, -scratchE.x, 0);
                                        lateralPos = lateralPos + 2 * sideStep;
                                    }
                                    // The move on the track is FixedMath.percent(viewDistance, 2 *
                                    // sideStep), the same conversion finish uses for lateral table
                                    // values.
                                    int lateralStep = FixedMath.percent(GameState.viewDistance, 2 * sideStep);
                                    position.addScaled(scratchA, lateralStep);
                                }
                            }
                            position.addScaled(scratchC.set(scratchE).normalize(), FixedMath.percent(GameState.player.speed, GameState.tableInts[tier][3]));

                            scratchB.set(position).subtract(scratchD);
                            // The distance along the segment, computed as dx is for tiers 13 and
                            // 15, sets the height from the slope.
                            int depth = FixedMath.mul(scratchB.x, scratchE.x) - FixedMath.mul(scratchB.y, -scratchE.y);
                            position.z = FixedMath.mul(scratchE.z, depth) + GameState.gridVerts[segmentIdx][0].z + frameIndices[7];

                            int misalignment = Math.abs(lateralPos / 2 - playerX);
                            // Fires only within the same dead zone used for steering.
                            if (misalignment <= (sideStep + 1) >> 1) {
                                fireWeapon();
                            }
                        } else {
                            posX = 3;
                        }
                        break;
                    }
                    case 3: {
                        // Rises by 1024 << 7 = 131072 per frame.
                        position.z += 1024 << 7;
                        if (segmentAhead < GameState.minSlice) {
                            posX = 4;
                            hit = false;
                        }
                        break;
                    }
                }
                break;
        }

        // stunTimer counts down once per frame. The attack overlay stops on the frame it passes zero,
        // and later negative values change nothing.
        if (stunTimer-- == 0 && attackAnim != null) {
            attackAnim.visible = false;
        }
    }

    /**
     * Tiers 11 to 15 return to the position finish saved in frameIndices[4..6] before the
     * superclass reset; the overlays are then hidden if they exist.
     */
    public final void resetFlags() {
        switch (tier) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                position.x = frameIndices[4];
                position.y = frameIndices[5];
                position.z = frameIndices[6];
                break;
        }
        super.resetFlags();
        if (deathAnim != null) {
            deathAnim.visible = false;
        }
        if (attackAnim != null) {
            attackAnim.visible = false;
        }
        if (hitAnim != null) {
            hitAnim.visible = false;
        }
    }

    /**
     * Shoots only while alive and while GameState.endTimer is not positive. A positive stunTimer just
     * skips the shot. A dead creature, or one blocked by endTimer, moves to posX 3 and resets all of
     * its units.
     */
    private void fireWeapon() {
        if (charge > 0 && GameState.endTimer <= 0) {
            if (stunTimer <= 0) {
                int i;
                switch (tier) {
                    case 9:
                    case 10: {
                        // Pre-decrements the cooldown and asks Unit.findReady only once it has
                        // expired; a negative index means no unit is free, and the cooldown keeps
                        // counting below zero.
                        if (--shotCooldown <= 0 && (i = Unit.findReady(units)) >= 0) {
                            int leadSteps = frameIndices[7];
                            // Post-decrement: with posY 2 the first two shots get frameIndices[7]
                            // + 1 steps of lead and later shots the base lead.
                            if (posY-- > 0) {
                                leadSteps++;
                            }
                            units[i].startWithDirection(GameState.player, lateralPos, leadSteps);
                            TrackScene.registerObject(units[i]);

                            // Sway example: with bounds 0 and 40, swayStep 20 and lateralPos 20,
                            // the next shot moves it to 40, reverses the step to -20 and steps
                            // back to 0.
                            lateralPos += swayStep;
                            int swayMin = frameIndices[3];
                            int swayMax = frameIndices[8];
                            // After this swap swayMin holds the smaller bound and swayMax the
                            // larger.
                            if (frameIndices[3] > frameIndices[8]) {
                                swayMax = frameIndices[3];
                                swayMin = frameIndices[8];
                            }
                            if (lateralPos <= swayMin || lateralPos >= swayMax) {
                                swayStep = -swayStep;
                                lateralPos = lateralPos + 2 * swayStep;
                            }
                            // Reloads the cooldown from the tableInts[tier][2] value finish stored
                            // in frameIndices[1].
                            shotCooldown = frameIndices[1];
                        }
                        return;
                    }

                    case 15:
                    case 14:
                    case 11:
                    case 12:
                        // These tiers use only units[0] and start it again only once isFinished
                        // reports true.
                        if (units[0].isFinished()) {
                            units[0].start(GameState.player, 0);
                            TrackScene.registerObject(units[0]);
                            // Farther depth bands get less widening: band 0 gives 5, bands 6 and 7
                            // give 0.
                            units[0].widenTrail(trailWidening[depthBand]);
                        }
                        return;

                    case 13: {
                        if (--shotCooldown <= 0 && (i = Unit.findReady(units)) >= 0) {
                            units[i].start(GameState.player, lateralPos);
                            TrackScene.registerObject(units[i]);
                            units[i].widenTrail(trailWidening[depthBand]);

                            lateralPos += swayStep;
                            // Clamp at ±80: from 70 with step 10 a shot moves to 80, and the next
                            // one moves to 90, reverses the step to -10 and sets 70.
                            if (lateralPos > 80) {
                                swayStep = -swayStep;
                                lateralPos = 80;
                                lateralPos += swayStep;
                            } else if (lateralPos < -80) {
                                swayStep = -swayStep;
                                lateralPos = -80;
                                lateralPos += swayStep;
                            }
                            // Fixed cooldown: counting 2, 1, 0 on the following calls, the third
                            // call after a shot may fire again.
                            shotCooldown = 3;
                        }
                        return;
                    }
                }
            }
        } else {
            posX = 3;
            for (int i = 0; i < units.length; i++) {
                units[i].setState(-1, 0);
            }
        }
    }

    // 면 깊이 기준 퀵정렬
    public final void sortFaces(int left, int right) {
        // Sorts faceDepths[left..right] inclusive in ascending order, carrying faceOrder along
        // through swapFaces; callers pass valid indices, such as 0 and faceDepths.length - 1.
        int l = left;
        int r = right;

        if (right - left >= 1) {
            int pivot = faceDepths[left];

            while (r > l) {
                // Advances l past elements not above the pivot and pulls r back past elements
                // above it, then swaps the out-of-place pair.
                while (faceDepths[l] <= pivot && l <= right && r > l) {
                    l++;
                }
                while (faceDepths[r] > pivot && r >= left && r >= l) {
                    r--;
                }
                if (r > l) {
                    swapFaces(l, r);
                }
            }
            // Moves the pivot from left to r, between the two sides, and recurses on each side
            // without it.
            swapFaces(left, r);
            sortFaces(left, r - 1);
            sortFaces(r + 1, right);
        }
    }

    private void swapFaces(int idx1, int idx2) {
        // Swaps both arrays at the same positions so each depth stays paired with its face id.
        byte faceOrd = faceOrder[idx1];
        faceOrder[idx1] = faceOrder[idx2];
        faceOrder[idx2] = faceOrd;

        int depthVal = faceDepths[idx1];
        faceDepths[idx1] = faceDepths[idx2];
        faceDepths[idx2] = depthVal;
    }

    /**
     * Starts the attack overlay and keeps it running until reset counts stunTimer down past zero.
     */
    public final void onDamage(int stunTicks) {
        // attackAnim must exist, so this needs update to have run for a nonzero tier.
        stunTimer = stunTicks;
        attackAnim.visible = true;
        attackAnim.startSequence(0);
        attackAnim.advance();
        applyLevel(attackAnim);
    }

    /**
     * Hits on a dead creature are ignored. A hit holds stunTimer at 4 or more, which pauses firing for
     * at least four frames, and blinks for 8.
     */
    public final void onHit(int wounds) {
        if (charge <= 0) {
            return;
        }
        // charge may drop below zero; any value at or below zero counts as dead.
        charge -= wounds;
        blinkTimer = 8;
        if (stunTimer < 4) {
            stunTimer = 4;
        }
        // On the killing hit: stop acting, play the death overlay, maybe drop a pickup, add the
        // score from tableShorts[tier][2], and for tiers 9 and 10 raise GameState.maxLevel.
        if (charge <= 0) {
            posX = 3;
            deathAnim.visible = true;
            deathAnim.startSequence(0);
            deathAnim.advance();
            applyLevel(deathAnim);

            int spawnPickup = 0;
            // Tiers 13 and 15 use this random offset; tier 14 falls through with lateralPos / 2,
            // the player-scale offset, instead. Both are clamped to ±90, so lateralPos 200 gives
            // 100 and then 90.
            int randOffset = Drawing.random(-80, 80);
            switch (tier) {
                case 14:
                    randOffset = lateralPos / 2;
                case 13:
                case 15:
                    if (randOffset > 90) randOffset = 90;
                    if (randOffset < -90) randOffset = -90;
                    // The pickup point is the track point at this creature's step and offset, kept
                    // at the creature's height.
                    scratchB.set(GameState.trackPoint(stepIndex, randOffset));
                    scratchB.z = position.z;
                    spawnPickup = 1;
                    break;
            }
            if (spawnPickup != 0) {
                GameState.gameLoop.spawnEffect(scratchB, randOffset, 0, stepIndex, (byte) 35);
            }
            TrackScene.addScore(GameState.tableShorts[tier][2], 0);
            if (tier == 9 || tier == 10) {
                GameState.maxLevel++;
            }
        } else {
            // A survivable hit restarts the hit overlay instead.
            hitAnim.visible = true;
            hitAnim.startSequence(0);
            hitAnim.advance();
            applyLevel(hitAnim);
        }
    }

    /**
     * Releases mesh arrays, unit caches and overlays; for a nonzero tier, update must run again
     * before finish, reset or onHit use them.
     */
    public final void clearCache() {
        super.clearCache();
        vertices = null;
        faceIndices = null;
        faceOrder = null;
        faceDepths = null;
        defaultColors = null;
        colorTables = null;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].clearCache();
            }
            units = null;
        }
        deathAnim = null;
        hitAnim = null;
        attackAnim = null;
    }
}
