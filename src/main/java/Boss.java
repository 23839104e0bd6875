public final class Boss extends BossActor
{

    public Boss(byte typeId)
    {
        super(typeId);
        maxShield = 10;
        tier = typeId;
        targetSpeed = 0;
        // Starts at gearSpeeds[0].
        scale = 0x30000;
        dirty = true;
    }

    public final void attackTick()
    {
        // While endTimer is positive, state 3 is forced on every tick.
        if(GameState.endTimer > 0)
            posX = 3;
        // The post-decrement fires hideStun only on the tick stunTimer goes from 0 to -1. After that
        // it keeps falling without firing again until onDamage sets it.
        if(stunTimer-- == 0)
            hideStun();
        // posX selects the phase. Value 4 has no case, so once it is reached only the stunTimer
        // countdown above still runs.
        switch(posX)
        {
        case 0:
            // The first sway direction is picked only once: +1 when player lateralPos is below zero,
            // -1 otherwise.
            if(frameIndices[3] == 0)
                frameIndices[3] = GameState.player.lateralPos < 0 ? 1 : -1;
            steerToward(frameIndices[8]);
            if(depthBand == tierParams[0])
            {
                posX = 2;
                frameIndices[1] = tierParams[2];
                posY = tierParams[4];
                return;
            }
            break;

        case 1:
            tickSway();
            steerToward(frameIndices[8]);
            if(roll > 0)
                roll--;
            if(roll < 0)
                roll++;
            trails[trailIndex].extend(position);
            if(--posY <= 0)
            {
                posX = 2;
                posY = tierParams[4];
            }
            if(depthBand == tierParams[7])
            {
                posX = 3;
                frameIndices[1] = tierParams[8];
                return;
            }
            break;

        case 2:
            tickSway();
            steerToward(frameIndices[8]);
            if(roll > 0)
                roll--;
            if(roll < 0)
                roll++;
            if(depthBand == tierParams[7])
            {
                posX = 3;
                frameIndices[1] = tierParams[8];
                return;
            }
            // While stunTimer is positive, the posY phase timer is frozen.
            if(stunTimer > 0)
                return;
            if(--posY <= 0)
            {
                startNextAttack();
                return;
            }
            break;

        case 3:
            steerToward(frameIndices[8]);
            // Above 100, the exit waits for depthBand to reach the last depthBuffer slot instead of
            // the step comparison.
            if(frameIndices[1] > 100)
            {
                if(depthBand >= GameState.depthBuffer.length - 1)
                {
                    posX = 4;
                    sprite.visible = false;
                    hit = false;
                    return;
                }
                break;
            }
            if(segmentAhead < GameState.player.stepIndex)
            {
                posX = 4;
                sprite.visible = false;
                hit = false;
                return;
            }
            break;
        }
    }

    private void startNextAttack()
    {
        posX = 1;
        posY = tierParams[3];
        // Cycles through trails, wrapping back to 0.
        if(++trailIndex == trails.length)
            trailIndex = 0;
        trails[trailIndex].start(position);
        TrackScene.registerObject(trails[trailIndex]);
    }

    private void tickSway()
    {
        // A frameCounter at or below 0 disables toggling. The && keeps it from being decremented
        // further.
        if(frameCounter > 0 && --frameCounter <= 0)
        {
            frameCounter = tierParams[9];
            toggleDirection();
        }
    }

    private void toggleDirection()
    {
        frameIndices[3] *= -1;
        int step = frameIndices[3] * Drawing.random(tierParams[5], tierParams[6]);
        // Sway starts at plus or minus 10, and phases 1 and 2 walk it back to 0 by one per tick.
        roll = 10 * frameIndices[3];
        frameIndices[8] = step;
    }

    private void steerToward(int lateral)
    {
        // targetHeading.z is restored, so only the horizontal heading is renewed.
        int headingZ = targetHeading.z;
        targetHeading.set(GameState.trackPoint(segmentAhead + 2, lateral)).subtract(position).normalize();
        targetHeading.z = headingZ;
        speed = FixedMath.percent(GameState.player.speed, frameIndices[1]);
    }

    public final void reset()
    {
        applyPhysics();
        // After onLayout shield is in shifted units, so 20 adds 20/1024 of a shield point per
        // call, capped at maxShield.
        shield += 20;
        if(shield > maxShield)
            shield = maxShield;
    }

    public final void clearCache()
    {
        super.clearCache();
        if(trails != null)
        {
            for(int i = 0; i < trails.length; i++)
                trails[i].resetFlags();

            trails = null;
            return;
        }
    }

    public final void setDistance(int distance)
    {
        int sequenceOffset = 0;
        int sequence = 0;
        int frame = sprite.getFrame();
        int maxShadeLevel = 3;
        if(autoSteer)
        {
            sprite.mirrored = (byte)(mirrored ? 1 : 0);
            depthBand = GameState.depthBuffer.length;
            // depthBand becomes the first slot whose threshold exceeds distance, or depthBuffer.length
            // if none does. sequence sums the stageWeights of the slots passed.
            for(int band = 0; band < GameState.depthBuffer.length; band++)
            {
                if(distance < GameState.depthBuffer[band])
                {
                    depthBand = band;
                    break;
                }
                sequence += stageWeights[band];
            }

            if(lastLevel < glowIndices[depthBand][0])
                sequenceOffset++;
            if(charge <= 0)
            {
                if(!upperSprite.visible && !sprite.visible)
                    resetFlags();
            } else
            if(depthBand < 1)
            {
                // The player is hit only when distanceTo reports under 750.
                if(position.distanceTo(GameState.player.position) < 750L)
                    GameState.player.takeHit(GameState.tableShorts[tier][1]);
            }
            applyLevel(stunSprite);
        } else
        {
            if(GameState.startDelay > 0 || GameState.endTimer > 0)
            {
                sprite.advance();
                return;
            }
            maxShadeLevel = 5;
            sequence = GameState.shotCooldown <= 0 ? 0 : 1;
            if(GameState.burstCount > 0)
                sequence += 2;
            if(charge > 0)
            {
                // takeHit renews hitSpriteTimer to 4. hitSprite hides when it counts down to 0
                // here.
                if(--hitSpriteTimer == 0)
                    hitSprite.visible = false;
            }
        }
        int currentRoll;
        if((currentRoll = roll) != 0)
        {
            sprite.shadeLevel = (byte)Math.abs(currentRoll / 2);
            // shadeLevel is capped at 3 with autoSteer and 5 otherwise.
            if(sprite.shadeLevel > maxShadeLevel)
                sprite.shadeLevel = (byte)maxShadeLevel;
            sprite.mirrored = currentRoll < 0 ? (byte)1 : (byte)0;
        } else
        {
            sprite.shadeLevel = 0;
        }
        Entity.setLevelAndValue(sprite, sequence + sequenceOffset, frame);
    }

    public final void updateGear()
    {
        gear = gearCount - 1;
        // Takes the first gear whose topSpeeds bound is not below speed, defaulting to the last.
        // computeLimits must have filled topSpeeds first.
        for(int i = 0; i < gearCount; i++)
        {
            if(speed <= topSpeeds[i])
            {
                gear = i;
                break;
            }
        }

        acceleration = accelerations[gear];
        headingWeight = headingWeights[gear];
    }

    public final void onDamage(int stunTicks)
    {
        stunTimer = stunTicks;
        if(stunSprite != null)
        {
            stunSprite.visible = true;
            // Tier 1 only replays the stun effect. It neither starts the channel nor cuts phase 1
            // short.
            if(tier == 1)
            {
                stunSprite.startSequence(0);
                stunSprite.advance();
                return;
            }
            stunSprite.visible = true;
            stunSprite.startSequence(0);
            stunSprite.advance();
            applyLevel(stunSprite);
            if(posX == 1)
            {
                posX = 2;
                posY = 2;
            }
        }
    }

    public final boolean takeHit(int damage)
    {
        if(charge <= 0)
            return false;
        if(hitSpriteTimer <= 0)
        {
            hitSprite.visible = true;
            hitSprite.startSequence(1);
            hitSprite.advance();
            hitSprite.offsetX = 0;
            hitSprite.offsetY = 0;
        }
        hitSpriteTimer = 4;
        onHit(damage);
        return true;
    }

    public final void onLayout(int health, int shieldPoints)
    {
        maxCharge = health;
        charge = health;
        // Shield values are stored shifted left 10 bits, so shieldPoints 5 becomes 5120.
        // scaledShield and onHit work with this shift.
        maxShield = shieldPoints << 10;
        shield = shieldPoints << 10;
    }

    public final void wreck()
    {
        if(charge <= 0)
            return;
        shield = 0;
        charge = 0;
        sprite.visible = false;
        hitSprite.visible = true;
        hitSprite.startSequence(2);
        hitSprite.advance();
        TrackScene.startCountdown(2);
    }

    public final void onHit(int damage)
    {
        if(charge <= 0)
            return;
        if(autoSteer || !GameState.immortal && GameState.burstCount <= 0)
        {
            if(tier == 1)
                damage = (damage * 10) / GameMenu.difficultyA;
            // shield is kept shifted by 10 bits and absorbs damage before charge
            if(shield >> 10 > damage)
            {
                shield -= damage << 10;
            } else
            {
                // The strict > means damage equal to the shield's whole part empties it while
                // charge stays unchanged, and leftover fractional bits are dropped. Example:
                // shield 3072 (3 points), damage 5 gives excess 2, shield 0 and charge down by 2.
                int excess = damage - (shield >> 10);
                shield = 0;
                charge -= excess;
            }
        }
        if(autoSteer)
        {
            if(charge <= 0)
            {
                upperSprite.visible = true;
                upperSprite.startSequence(0);
                upperSprite.advance();
                applyLevel(upperSprite);
                GameState.minLevel++;
                sprite.visible = false;
                hideStun();
                posX = 3;
                frameIndices[1] = 0;
                GameState.gameLoop.spawnEffect(position, frameIndices[8], 90, stepIndex, (byte)35);
                TrackScene.addScore(GameState.tableShorts[tier][2], 0);
                return;
            }
            blinkTimer = 8;
            hitSprite.visible = true;
            hitSprite.startSequence(0);
            hitSprite.advance();
            applyLevel(hitSprite);
            return;
        }
        if(charge <= 0)
        {
            shield = 0;
            charge = 0;
            sprite.visible = false;
            hitSprite.visible = true;
            hitSprite.startSequence(2);
            hitSprite.advance();
            TrackScene.startCountdown(2);
            sprite.visible = false;
            return;
        }
        GameState.paused = true;
        if(hitSpriteTimer <= 0)
        {
            hitSprite.visible = true;
            hitSprite.startSequence(0);
            hitSprite.advance();
            hitSprite.offsetX = Drawing.random(-13, 13);
            hitSprite.offsetY = Drawing.random(-35, 0);
        }
    }

    public final int scaledShield(int range)
    {
        // Example: shield 2560 of maxShield 5120 with range 100 gives 50.
        return (shield * range) / maxShield;
    }

    public final int scaledHealth(int range)
    {
        // maxCharge must be nonzero, so onLayout has to run first.
        return (charge * range) / maxCharge;
    }

    public static int scaledLevelProgress(int range)
    {
        if(GameState.playerLevel < 14)
        {
            int span = GameState.xpThresholds[GameState.playerLevel - 1];
            int progress = GameState.score;
            // xpThresholds holds cumulative level thresholds, and progress is measured within the
            // current level's span. Example: thresholds 1000 and 1600, score 1300, range 100 gives
            // (300*100)/600 = 50. Level 1 measures from 0, and from level 14 on, range is returned
            // unchanged.
            if(GameState.playerLevel > 1)
            {
                span = GameState.xpThresholds[GameState.playerLevel - 1] - GameState.xpThresholds[GameState.playerLevel - 2];
                progress = GameState.score - GameState.xpThresholds[GameState.playerLevel - 2];
            }
            return (progress * range) / span;
        } else
        {
            return range;
        }
    }

    public final void onEvent(int pickupTier, int amount)
    {
        switch(pickupTier)
        {
        case 35:
        case 37:
            charge += amount;
            if(charge > maxCharge)
                charge = maxCharge;
            GameState.shakeTimer = 20;
            upperSprite.visible = true;
            upperSprite.startSequence(0);
            upperSprite.advance();
            return;

        case 36:
            GameState.soundOn = true;
            upperSprite.visible = true;
            upperSprite.startSequence(2);
            upperSprite.advance();
            onHit(amount);
            break;

        case 38:
            TrackScene.addScore(amount, 1);
            upperSprite.visible = true;
            upperSprite.startSequence(1);
            upperSprite.advance();
            return;
        }
    }

    public static void computeLimits(byte speedLevel, byte accelLevel)
    {
        topSpeeds = new int[gearCount];
        accelerations = new int[gearCount];
        for(int i = 0; i < gearCount; i++)
        {
            // Each bound moves from its base by speedLevel (accelLevel for accelerations) of yawAngle
            // equal steps toward percent of the base at 124 (148 for accelerations).
            int speedStep = (FixedMath.percent(gearSpeeds[i], 124) - gearSpeeds[i]) / GameState.yawAngle;
            topSpeeds[i] = gearSpeeds[i] + speedLevel * speedStep;
            int accelStep = (FixedMath.percent(baseAccelerations[i], 148) - baseAccelerations[i]) / GameState.yawAngle;
            accelerations[i] = baseAccelerations[i] + accelLevel * accelStep;
        }

    }

    public static final int gearSpeeds[] = {
        0x30000, 0x38000, 0x3c000, 0x40000, 0x5995c
    };
    /**
     * baseAccelerations and headingWeights are also indexed by gear and must keep this length.
     */
    public static final int gearCount = gearSpeeds.length;
    public static final int baseAccelerations[] = {
        6000, 3000, 2000, 1000, 500
    };
    public static int fullScale = 52428;
    public static int defaultScale = 52428;
    public static int headingWeights[] = {
        fullScale, fullScale, fullScale, fullScale, defaultScale
    };
    public static byte stageWeights[];
    public static int glowCount;
    public static int glowIndices[][];
    public int targetSpeed;
    public int roll;
    public int lastLevel;
    public boolean mirrored;
    public static int topSpeeds[];
    public static int accelerations[];
    private int maxShield;
    private int shield;
    private int hitSpriteTimer;

    static
    {
        int offsets[] = new int[9];
        offsets[1] = -8;
        offsets[2] = -6;
        offsets[3] = -5;
        offsets[4] = -4;
        offsets[5] = -3;
        offsets[6] = -2;
        offsets[7] = -1;
    }
}
