/**
 * Runs the boss-type track actors and their dropped items. update builds per-tier state from the
 * GameState tables, finish places the actor on the track relative to the player, and reset runs
 * one tick of behaviour as a small state machine kept in posX, with posY as that state's
 * countdown. Movement goes through steer, which aims targetHeading at a track point ahead and
 * calls applyPhysics to blend it into heading and step the position. A tier 18 actor builds,
 * registers, ticks and places four arm actors of tiers 19–21; the arms call back through parent,
 * and attackTick passes the firing turn from arm to arm. scratch, spawnPoint, armSpread,
 * armSpreadRate and phase2 are static, so all instances share them.
 */
public class BossActor extends Entity {

  /**
   * The direction steer or reset wants to move this tick; applyPhysics clamps it to the track and
   * gives it a z slope before blending it into heading.
   */
  public final Vector3 targetHeading = new Vector3();
  /**
   * The smoothed direction of movement kept between ticks, but followParent overwrites it in arms
   * with the horizontal direction between the player and the parent.
   */
  public final Vector3 heading = new Vector3();
  /**
   * Static and shared by every instance, so its contents last only within one call; applyPhysics
   * overwrites it twice per call.
   */
  public static final Vector3 scratch = new Vector3();
  /**
   * Static spawn position, written and read only inside attackTick.
   */
  public static final Vector3 spawnPoint = new Vector3();

  /**
   * spriteId -1 means no main sprite: loadResources then skips creating one, and render and
   * setDistance skip the actor. seed is passed to each trail tracker.
   */
  public byte spriteId, seed = 0;
  /**
   * sprite is the main animation. The other three are overlays that loadResources creates
   * together, and render draws them only when dirty is set.
   */
  public Animation sprite, hitSprite, upperSprite, stunSprite;
  /**
   * speed is the step length, which steer recomputes each tick as a percentage of the player's
   * speed. lateralPos is the sideways offset used when sampling track points, and headingWeight is
   * the heading's inertia in applyPhysics.
   */
  public int speed, lateralPos, gear, acceleration, headingWeight;
  /**
   * Holds the tier's row of GameState.tableInts itself, not a copy.
   */
  public int[] tierParams;
  /**
   * For tier 6, the ticks left until the next sidestep. It is reloaded to 15.
   */
  public int frameCounter;
  public boolean autoSteer;
  /**
   * Two trackers are made for tiers 16 and 17, and trailIndex starts at 0.
   */
  public SegmentTracker[] trails;
  public int trailIndex;
  /**
   * Added to depthBand in setDistance so a raised actor uses a later sprite sequence. reset sets
   * it from the height above the floor.
   */
  private int heightLevel = 0;
  /**
   * Pool of reusable shots. Tier 6 cycles through it with slotCursor modulo its length, and the
   * arms pick slots by their own rules.
   */
  private Unit[] attackSlots;
  private int slotCursor;
  /**
   * Ticks until tier 6 may fire again, reloaded from frameIndices[3].
   */
  private int cooldown;
  /**
   * When set, steer keeps the z it had before physics instead of pinning it to the player or hover
   * height, and tier 18's state 3 climbs each tick.
   */
  private boolean retreating = false;
  /**
   * Countdown to the next effect spawned by attackTick. spawnDelay is its reload value, which
   * drops by 2 for each destroyed arm.
   */
  private int spawnInterval;
  private int spawnDelay;
  /**
   * Pause after giving the turn to arm armCursor % 4. Index 0 and 1 share table column 5.
   */
  private int[] armDelays;
  /**
   * Only ever grows and is always used modulo 4 to pick an arm.
   */
  private int armCursor;
  private int pauseTicks;
  /**
   * Built only by tier 18: [0] and [1] are tier 21 side arms, [2] is the tier 20 arm below and [3]
   * is the tier 19 arm in front.
   */
  public BossActor[] arms;
  /**
   * armSpread is added to the side arms' distance in followParent and grows by armSpreadRate on
   * each tick of tier 18's state 3. Tier 18's finish sets both to 0.
   */
  public static int armSpread, armSpreadRate;
  /**
   * Set only on the arms that a tier 18 actor builds; followParent and onHit dereference it.
   */
  private BossActor parent;
  /**
   * This is static, so it is shared by every actor. It is reset only when a tier 18 actor is
   * built, and while it is above 0, onDamage ignores hits on every actor.
   */
  public static int phase2 = 0;

  /**
   * Leaves tier untouched, unlike the byte constructor.
   */
  public BossActor() {
    super((byte) 2);
    this.done = false;
    this.hit = this.falling = false;
    autoSteer = false;
  }

  /**
   * tier selects the branch that update, finish and reset take.
   */
  public BossActor(byte typeId) {
    super((byte) 2);
    this.done = false;
    this.hit = this.falling = false;
    tier = typeId;
    autoSteer = false;
  }

  /**
   * Draws nothing until a main sprite exists. When dirty, the upper overlay is drawn before the
   * main sprite so it sits behind it, and the hit and stun overlays go on top; each visible
   * overlay advances one frame per render.
   */
  public final void render(Vector3[] points, Painter renderer) {
    if (sprite == null) {
      return;
    }

    int screenX = GameState.screenX(screenPos.x);
    int screenY = GameState.screenY(screenPos.z);

    if (dirty) {
      if (upperSprite.visible) {
        upperSprite.draw(screenX, screenY);
        upperSprite.advance();
      }

      sprite.draw(screenX, screenY);

      if (hitSprite.visible) {
        hitSprite.draw(screenX, screenY);
        hitSprite.advance();
      }

      if (stunSprite.visible) {
        stunSprite.draw(screenX, screenY);
        stunSprite.advance();
      }
    } else {
      sprite.draw(screenX, screenY);
    }

    blink(renderer, screenX, screenY - 10);
  }

  /**
   * Empty here. Tier 16 and 17 finish calls it with the table health and 0.
   */
  public void onLayout(int health, int shieldPoints) {}

  /**
   * Builds the per-tier resources and starting values; finish later positions the actor. Tier 0
   * only loads its sprite and sets updateType to -1.
   */
  public final void update() {

    if (tier == 0) {
      if (spriteId > -1) {
        sprite = new Animation(spriteId);
        sprite.visible = true;
        sprite.startSequence(0);
        sprite.advance();
      }

      updateType = -1;
      return;
    }

    // Fresh nine-slot per-tier state; each branch below gives its own meaning to the slots it
    // uses.
    frameIndices = new int[9];

    if (GameState.tableShorts[tier] != null) {
      charge = GameState.tableShorts[tier][0];
      maxCharge = charge;
    }

    switch (tier) {
      case 6: {
        spriteId = GameState.tableBytes[tier][0];
        sprite = new Animation(spriteId);
        slotCursor = 0;

        attackSlots = new Unit[GameState.tableInts[tier][3] + GameState.tableInts[tier][4]];
        int count = 0;

        // Interleave the two shot types, the rarer one on even slots
        for (int i = 0; i < attackSlots.length; i++) {
          // The kind counted by column 3 always gets damage 0, and the kind counted by column 4
          // gets column 6 scaled by damagePercent. Example: counts 2 and 5 give seven slots; slots
          // 0 and 2 are type 28 with 0 damage, and the other five are type 27 with damage 40 * 150
          // / 100 = 60 when column 6 is 40 and damagePercent is 150.
          if (GameState.tableInts[tier][3] < GameState.tableInts[tier][4]) {
            if (i % 2 == 0 && count < GameState.tableInts[tier][3]) {
              attackSlots[i] = new Unit((byte) 2, (byte) 28, this, 0);
              count++;
            } else {
              attackSlots[i] = new Unit((byte) 2, (byte) 27, this, GameState.tableInts[tier][6] * GameMenu.damagePercent / 100);
            }
          } else {
            if (i % 2 == 0 && count < GameState.tableInts[tier][4]) {
              attackSlots[i] = new Unit((byte) 2, (byte) 28, this, GameState.tableInts[tier][6] * GameMenu.damagePercent / 100);
              count++;
            } else {
              attackSlots[i] = new Unit((byte) 2, (byte) 27, this, 0);
            }
          }
        }
        return;
      }

      case 16:
      case 17: {
        // Argument order is stun, hit, upper, taken from table columns 1, 2 and 0.
        loadResources(GameState.tableBytes[tier][1], GameState.tableBytes[tier][2], GameState.tableBytes[tier][0]);

        trails = new SegmentTracker[2];

        for (int i = 0; i < trails.length; i++) {
          trails[i] = new SegmentTracker((byte) 3, seed);
        }

        trailIndex = 0;
        return;
      }

      case 18: {
        phase2 = 0;
        dirty = true;

        arms = new BossActor[4];
        armDelays = new int[4];
        armDelays[0] = GameState.tableInts[tier][5];
        armDelays[1] = GameState.tableInts[tier][5];
        armDelays[2] = GameState.tableInts[tier][6];
        armDelays[3] = GameState.tableInts[tier][7];

        frameIndices[8] = GameState.tableInts[tier][8];
        armCursor = 0;
        pauseTicks = 0;

        arms[0] = new BossActor((byte) 21);
        arms[1] = new BossActor((byte) 21);
        arms[2] = new BossActor((byte) 20);
        arms[3] = new BossActor((byte) 19);

        // Each arm's update replaces its frameIndices with a new array, so the slot numbers below
        // must be written after this loop or they would be lost.
        for (int i = 0; i < arms.length; i++) {
          arms[i].parent = this;
          arms[i].update();
        }

        // Slot of each arm around the body: -1 left, 1 right, 2 below, 0 front
        arms[0].frameIndices[8] = -1;
        arms[1].frameIndices[8] = 1;
        arms[2].frameIndices[8] = 2;
        arms[3].frameIndices[8] = 0;

        loadResources(GameState.tableBytes[tier][1], GameState.tableBytes[tier][2], GameState.tableBytes[tier][0]);

        sprite.startSequence(0);
        sprite.advance();

        // Only stage 11 gets these two shots, which attackTick fires in pairs once phase2 is
        // running.
        if (GameState.stage == 11) {
          attackSlots = new Unit[2];

          for (int i = 0; i < attackSlots.length; i++) {
            attackSlots[i] = new Unit((byte) 2, (byte) 40, this, GameState.tableShorts[tier][1]);
          }
          return;
        }
        break;
      }

      case 19:
      case 20:
      case 21: {
        // dirty lets the arms draw their overlays and take hits through onHit and onDamage.
        updateType = 4;
        dirty = true;

        // With no table row the arm gets spriteId -1 and no sprites at all, so render and
        // setDistance skip it.
        if (GameState.tableBytes[tier] != null) {
          spriteId = GameState.tableBytes[tier][0];
          // The arms take their hit and upper overlays from tier 18's sprites, not their own.
          loadResources(GameState.tableBytes[tier][1], GameState.tableBytes[18][2], GameState.tableBytes[18][0]);
        } else {
          spriteId = -1;
        }

        falling = false;
        // Arms start idle (2); attackTick makes one active (1) when its turn comes, and 3 means
        // destroyed or cancelled.
        posX = 2;
        attackSlots = new Unit[GameState.tableInts[tier][0]];

        // posY is the firing countdown, and frameIndices[1] keeps the same table value as its
        // reload, which onArmDestroyed lowers by 1 per destroyed arm.
        posY = GameState.tableInts[tier][1];
        frameIndices[1] = posY;
        // Shot type: 31 for tier 21, 33 for tier 20 and 32 for tier 19.
        int typeNum = 31;

        if (tier == 20) {
          typeNum = 33;
        } else if (tier == 19) {
          typeNum = 32;
        }

        short damage = GameState.tableShorts[tier][1];

        for (int i = 0; i < attackSlots.length; i++) {
          attackSlots[i] = new Unit((byte) 2, (byte) typeNum, this, damage);
        }
        return;
      }

      case 35:
      case 36:
      case 37:
      case 38: {
        // Tiers 35–38 are one-hit items: charge 1, and only a main sprite because -1 overlay ids
        // skip the overlays.
        frameIndices[1] = 0;
        lateralPos = 0;
        charge = 1;
        loadResources(-1, -1, -1);
        return;
      }

      default: {
        loadResources(GameState.tableBytes[tier][1], GameState.tableBytes[tier][2], GameState.tableBytes[tier][0]);
        return;
      }
    }
  }

  @Override
  public final boolean finish() {
    // Charge is refilled here, then each tier is placed on the track relative to the player.
    boolean result = super.finish();

    if (GameState.tableShorts[tier] != null) {
      charge = GameState.tableShorts[tier][0];
      maxCharge = charge;
    }

    switch (tier) {
      case 6: {
        // State 0 is the approach phase, which runs for posY + 1 ticks because reset tests posY--
        // <= 0.
        updateType = 5;
        posX = 0;
        frameIndices[7] = GameState.tableInts[tier][0];
        frameIndices[1] = GameState.tableInts[tier][1];
        posY = GameState.tableInts[tier][2];
        frameIndices[3] = GameState.tableInts[tier][5];
        position.set(GameState.trackPoint(GameState.player.stepIndex, 0));
        // It starts above the player's track point by the hover height plus an amount that grows
        // with posY, so a longer approach starts higher.
        position.z += frameIndices[7] + posY * 196608;
        falling = true;

        lateralPos = GameState.player.lateralPos;
        frameCounter = 0;
        speed = FixedMath.percent(GameState.player.speed, frameIndices[1]);
        stepIndex = GameState.player.stepIndex;
        segmentAhead = GameState.player.segmentAhead;
        segmentBehind = GameState.player.segmentBehind;
        sprite.visible = true;
        sprite.startSequence(0);
        sprite.advance();
        sprite.state = 0;
        break;
      }

      case 16:
      case 17: {
        sprite.visible = true;
        autoSteer = true;

        updateType = 2;
        tierParams = GameState.tableInts[tier];
        result = true;

        posX = 0;
        frameIndices[1] = tierParams[1];
        // Records the starting position. For tier 17 this is read before the actor is moved across
        // the track.
        frameIndices[4] = position.x;
        frameIndices[5] = position.y;
        frameIndices[6] = position.z;

        if (tier == 17) {
          // Tier 17 starts 80 across the track on the side opposite the player's lateralPos sign.
          frameIndices[3] = GameState.player.lateralPos < 0 ? 1 : -1;
          frameIndices[8] = frameIndices[3] * 80;
          position.set(GameState.trackPoint(GameState.player.segmentBehind, frameIndices[8]));
        } else {
          frameIndices[3] = 0;
        }

        GameState.findNearestSlice(this);

        // tierParams is the same array as GameState.tableInts[tier], so this swap reorders the
        // shared table for every actor of this tier. It makes [5] never larger than [6].
        if (tierParams[5] > tierParams[6]) {
          int swap = tierParams[6];
          tierParams[6] = tierParams[5];
          tierParams[5] = swap;
        }

        onLayout(GameState.tableShorts[tier][0], 0);
        frameCounter = 1;

        // In one-life mode these tiers die on the first hit.
        if (GameState.oneLife) {
          charge = 1;
          maxCharge = charge;
        }
        break;
      }

      case 18: {
        posX = 0;
        frameIndices[7] = GameState.tableInts[tier][0];

        frameIndices[1] = GameState.tableInts[tier][1];
        posY = GameState.tableInts[tier][2];
        frameIndices[3] = GameState.tableInts[tier][3];
        spawnDelay = GameState.tableInts[tier][4];
        this.spawnInterval = spawnDelay;
        // Placed frameIndices[3] + 1 steps ahead of the player. The step and both segment indices
        // below are offset by the same amount so they agree with this point.
        position.set(GameState.trackPoint(GameState.player.stepIndex + frameIndices[3] + 1, 0));
        position.z += frameIndices[7] + posY * 196608;
        falling = true;
        this.retreating = false;

        lateralPos = 0;
        speed = FixedMath.percent(GameState.player.speed, frameIndices[1]);
        stepIndex = GameState.player.stepIndex + frameIndices[3] + 1;
        segmentAhead = GameState.player.segmentAhead + frameIndices[3] + 1;
        segmentBehind = GameState.player.segmentBehind + frameIndices[3] + 1;
        result = true;
        sprite.startSequence(0);
        sprite.advance();
        armSpread = 0;
        armSpreadRate = 0;

        // Registering the arms puts them in the scene; the boss still ticks and places them itself
        // in reset.
        for (int i = 0; i < arms.length; i++) {
          TrackScene.registerObject(arms[i]);
        }
        break;
      }

      case 35:
      case 36:
      case 37:
      case 38: {
        result = true;
        // A step of -1 makes launch find the nearest slice instead of setting stepIndex.
        launch(position, 0, 0, -1, tier);

        // Records where the item was launched.
        frameIndices[4] = position.x;
        frameIndices[5] = position.y;
        frameIndices[6] = position.z;
        break;
      }

      default: {
        sprite.visible = true;
        break;
      }
    }

    return result;
  }

  /**
   * Starts this actor as a falling item at source. A negative step means the track slice is found
   * from the position. It sets tier to typeId, charge to 1 and plays sequence 5.
   */
  public final void launch(Vector3 source, int lateralPos, int speedPercent, int step, byte typeId) {
    position.set(source);

    if (step < 0) {
      GameState.findNearestSlice(this);
    } else {
      stepIndex = step;
    }

    this.tier = typeId;
    this.lateralPos = lateralPos;
    frameIndices[1] = speedPercent;
    TrackScene.registerObject(this);
    this.done = true;
    this.falling = true;
    charge = 1;
    sprite.visible = true;
    sprite.startSequence(5);
    sprite.advance();
  }

  public void reset() {
    switch (tier) {
      case 6: {
        // Cleared every tick, so the firing pose set below lasts only the tick a shot leaves.
        sprite.state = 0;

        switch (posX) {
          case 0: {
            steer();

            if (posY-- <= 0) {
              posX = 1;
              frameIndices[1] = 100;
              posY = GameState.recoilOffsets[0];
            }
            break;
          }

          // Attack phase: frameIndices[1] is the speed percentage. 110 when behind the player, 95
          // when ahead and 102 when level keep it pacing the player.
          case 1: {
            if (stepIndex < GameState.player.stepIndex) {
              frameIndices[1] = 110;
            } else if (stepIndex > GameState.player.stepIndex) {
              frameIndices[1] = 95;
            } else {
              frameIndices[1] = 102;
            }

            if (--frameCounter <= 0) {
              frameCounter = 15;
              // Sidestep to the other side, clamped to ±80. Example: lateralPos 20 with step 45
              // gives -25 and sequence 2, and the next sidestep adds instead. From 50 with step 40
              // it reaches 10, still positive, so the next one subtracts again.
              int step = Drawing.random(30, 60);

              if (lateralPos > 0) {
                lateralPos -= step;
                sprite.startSequence(2);

                if (lateralPos < -80) {
                  lateralPos = -80;
                }
              } else {
                lateralPos += step;
                sprite.startSequence(1);

                if (lateralPos > 80) {
                  lateralPos = 80;
                }
              }
            }

            steer();
            Entity found;

            // cooldown keeps falling while no target is found, so the next shot leaves as soon as
            // findTarget returns one.
            if (--cooldown <= 0 && (found = TrackScene.findTarget(null, -1L)) != null) {
              cooldown = frameIndices[3];
              attackSlots[this.slotCursor % attackSlots.length].start(found, 0);
              TrackScene.registerObject(attackSlots[this.slotCursor % attackSlots.length]);
              sprite.state = 1;
              this.slotCursor++;
            }

            if (posY-- <= 0) {
              posX = 2;
              frameIndices[1] = 100;
              posY = 5;
            }
            break;
          }

          // Climbs 196608 per tick for six ticks without steering, then stays in state 3 until the
          // player's segmentBehind reaches or passes its step.
          case 2: {
            if (posY-- <= 0) {
              posX = 3;
              frameIndices[1] = 50;
              sprite.visible = true;
            }

            this.retreating = true;
            position.z += 196608;
            break;
          }

          case 3: {
            if (stepIndex <= GameState.player.segmentBehind) {
              resetFlags();
            }
            break;
          }
        }

        sprite.advance();
        break;
      }

      case 18: {
        // heightLevel changes only while falling and above the hover limit; otherwise it keeps its
        // last value.
        if (falling) {
          int limit = GameState.gridVerts[stepIndex % GameState.segmentCount][0].z + frameIndices[7];

          if (position.z > limit) {
            // Sets one depth level per 1310720 of height above the floor plus hover height;
            // setDistance adds it to the depth band.
            this.heightLevel = (position.z - limit) / 1310720;
          }
        }

        // Past the table's step in column 9, stage 4 ends the fight with a retreat. Other stages
        // start phase 2 once: the arms stop, a stun in progress is cleared and attacking resumes.
        // Because phase2 is static, onDamage then ignores every actor.
        if (GameState.player.stepIndex >= GameState.tableInts[tier][9]) {
          if (GameState.stage == 4) {
            retreat(true, false);
          } else {
            if (phase2 == 0) {
              for (int i = 0; i < arms.length; i++) {
                arms[i].cancelPattern();
              }

              phase2 = 1;

              if (stunTimer >= 0) {
                hideStun();

                for (int i = 0; i < arms.length; i++) {
                  arms[i].hideStun();
                }

                posX = 1;
                pauseTicks = 1;
              }
            }

            sprite.state = 2;
          }
        }

        switch (posX) {
          case 0: {
            steer();
            stunTimer--;

            // stunTimer has been counted down during the approach, so a stun taken in this phase
            // still holds when the approach ends.
            if (posY-- <= 0) {
              if (stunTimer >= 0) {
                posX = 2;
              } else {
                posX = 1;
              }

              frameIndices[1] = 100;
            }
            break;
          }

          case 1: {
            // Once the level's end timer runs, the boss retreats without being beaten.
            if (GameState.endTimer > 0) {
              retreat(false, false);
            }

            if (stepIndex < GameState.player.stepIndex + frameIndices[3]) {
              frameIndices[1] = 110;
            } else if (stepIndex > GameState.player.stepIndex + frameIndices[3]) {
              frameIndices[1] = 95;
            } else {
              frameIndices[1] = 102;
            }

            steer();
            attackTick();
            break;
          }

          case 2: {
            if (stepIndex < GameState.player.stepIndex + frameIndices[3]) {
              frameIndices[1] = 110;
            } else if (stepIndex > GameState.player.stepIndex + frameIndices[3]) {
              frameIndices[1] = 95;
            } else {
              frameIndices[1] = 102;
            }

            steer();

            // stunTimer is the stun length set by onDamage; when it runs out, the boss goes back to
            // attacking after a one-tick pause.
            if (stunTimer-- <= 0) {
              hideStun();

              for (int i = 0; i < arms.length; i++) {
                arms[i].hideStun();
              }

              posX = 1;
              pauseTicks = 1;
            }
            break;
          }

          case 3: {
            // After posY ticks it hands frameIndices[3] to startCountdown; retreat set that value
            // to 3 when beaten and 2 otherwise. The break leaves only the inner switch.
            if (posY-- <= 0) {
              TrackScene.startCountdown(frameIndices[3]);
              break;
            }

            if (this.retreating) {
              position.z += 393216;
            }

            steer();
            armSpread += armSpreadRate;
            break;
          }
        }

        // The arms move after the boss, so followParent uses this tick's boss position. They then
        // copy its step and depth band.
        for (int i = 0; i < arms.length; i++) {
          arms[i].reset();
          arms[i].syncPosition(stepIndex, depthBand);
        }
        break;
      }

      case 19: {
        followParent();

        if (posX != 1) {
          break;
        }

        // If the launcher on this side is still in flight, posY stays at or below 0 and the shot
        // is retried next tick. Even counts use side 0 with direction -1, and odd counts use side
        // 1 with direction 1, so only slots 0 and 1 are used.
        if (--posY <= 0) {
          // Alternate between the left and right launcher
          int side = frameIndices[3] % 2;

          if (attackSlots[side].isFinished()) {
            int dir = side == 0 ? -1 : 1;
            attackSlots[side].startWithDirection(GameState.player, GameState.tableInts[tier][2] * dir, GameState.tableInts[tier][3] * dir);
            TrackScene.registerObject(attackSlots[side]);
            frameIndices[3]++;
            posY = frameIndices[1];
          }

        }
        break;
      }

      case 20: {
        followParent();

        if (posX != 1) {
          break;
        }

        // Restarts slot 0 every frameIndices[1] ticks without checking whether the last shot
        // finished.
        if (--posY <= 0) {
          attackSlots[0].start(GameState.player, 0);
          TrackScene.registerObject(attackSlots[0]);
          posY = frameIndices[1];
        }
        break;
      }

      case 21: {
        followParent();

        if (posX != 1) {
          break;
        }

        int slot;

        // When no slot is ready, posY stays at or below 0, so it retries every tick.
        // frameIndices[3] counts the shots fired and is passed to start.
        if (--posY <= 0 && (slot = Unit.findReady(attackSlots)) >= 0) {
          attackSlots[slot].start(GameState.player, frameIndices[3]);
          TrackScene.registerObject(attackSlots[slot]);
          frameIndices[3]++;
          posY = frameIndices[1];
        }
        break;
      }

      case 35:
      case 37: {
        // frameIndices[1] is the speed percentage. Tier 35 loses 2 per tick until it stops, while
        // tier 37 keeps its speed.
        if (frameIndices[1] > 0) {
          if (tier == 35) {
            frameIndices[1] -= 2;
          }

          targetHeading.set(GameState.trackPoint(segmentAhead + 1, lateralPos)).subtract(position).normalize();
          targetHeading.z = 0;
          speed = FixedMath.percent(GameState.player.speed, frameIndices[1]);
        } else {
          frameIndices[1] = 0;
          targetHeading.set(0, 0, 0);
          speed = 0;
        }

        if (speed != 0) {
          // Move along the ground without applying the fall
          boolean savedFalling = falling;
          falling = false;
          applyPhysics();
          falling = savedFalling;

          if (!falling) {
            GameState.onLanded(this);
          }
        }
      }

      // No break above, so tiers 35 and 37 also run this landing and pickup code after moving.
      case 36:
      case 38: {
        if (charge == 0) {
          sprite.visible = false;
          resetFlags();
        } else {
          if (falling) {
            // Falls 262144 per tick. The height level is the whole number of such steps above the
            // floor, so 600000 above the floor gives 2.
            position.z -= 262144;

            int floorZ = GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;

            if (position.z < floorZ) {
              position.z = floorZ;
              falling = false;
              this.heightLevel = 0;
            } else {
              this.heightLevel = (position.z - floorZ) / 262144;
            }

            if (!falling) {
              GameState.onLanded(this);
            }
          }

          // Picked up only in the nearest depth bands and within column 1's distance. Setting
          // charge to 0 hides and resets the item on the next tick.
          if (depthBand <= 1 && position.distanceTo(GameState.player.position) < GameState.tableInts[tier][1]) {
            GameState.player.onEvent(tier, GameState.tableInts[tier][0]);
            sprite.state = 1;
            sprite.advance();
            charge = 0;
          }
        }
        break;
      }
    }
  }

  /**
   * Returns at once if already in state 3, so repeat calls do not restart the countdown. It is
   * used only on tier 18, since it walks arms.
   */
  public final void retreat(boolean beaten, boolean drop) {
    if (posX == 3) {
      return;
    }

    posX = 3;
    posY = 20;

    if (beaten) {
      // A drop sets the hover height to 0 so steer lets it sink; otherwise the retreating flag
      // makes state 3 climb.
      if (drop) {
        frameIndices[7] = 0;
        falling = true;
      } else {
        this.retreating = true;
      }

      frameIndices[1] = 100;
      frameIndices[3] = 3;
      // Example: 800000 / 20 ticks gives 40000 per tick, so armSpread reaches 800000 by the end
      // of the retreat and pushes the side arms out from 2350000.
      armSpreadRate = 800000 / posY;
    } else {
      this.retreating = true;
      frameIndices[1] = 100;
      frameIndices[3] = 2;
    }

    for (int i = 0; i < arms.length; i++) {
      arms[i].cancelPattern();
    }
  }

  public final void steer() {
    // The hover offset is removed before physics so applyPhysics works at track height, and the
    // lines after physics put the height back.
    int savedZ = this.position.z;

    int floorZ = GameState.gridVerts[stepIndex % GameState.segmentCount][0].z;

    if (falling) {
      this.position.z -= frameIndices[7];
    } else {
      this.position.z = floorZ;
    }

    targetHeading.set(GameState.trackPoint(segmentAhead + 1, lateralPos)).subtract(this.position).normalize();
    targetHeading.z = 0;
    speed = FixedMath.percent(GameState.player.speed, frameIndices[1]);

    applyPhysics();

    if (falling) {
      this.position.z = this.position.z + frameIndices[7];
    } else if (this.retreating) {
      // A retreating actor keeps its pre-physics z, so gravity and slope do not pull it down and
      // the climb in reset adds on top.
      this.position.z = savedZ;
    } else if (tier == 6) {
      this.position.z = GameState.player.position.z + frameIndices[7];
    } else {
      this.position.z = savedZ;
      int limitZ = floorZ + frameIndices[7];

      // Drift back towards the hover height in small steps
      if (Math.abs(this.position.z - limitZ) > 39320) {
        // Example: 50000 above the limit moves down 19660 to 30340, which is inside the 39320
        // band, so it stops drifting.
        this.position.z += this.position.z > limitZ ? -19660 : 19660;
      }
    }
  }

  public final void applyPhysics() {
    super.applyGravity();

    // The track direction here is the normalised sum of the tangent vectors at the segments behind
    // and ahead.
    scratch.set(GameState.gridVerts[segmentBehind % GameState.segmentCount][2]).add(GameState.gridVerts[segmentAhead % GameState.segmentCount][2]).normalize();

    // Keep the heading within 20 degrees of the track direction
    if (61583 > FixedMath.mul(targetHeading.x, scratch.x) + FixedMath.mul(targetHeading.y, scratch.y)) {
      int rx, ry;
      // The sign of the cross product picks which side of the track direction the clamped heading
      // turns to.
      if (scratch.cross(targetHeading) >= 0) {
        rx = FixedMath.mul(scratch.x, 61583) - FixedMath.mul(scratch.y, 22414);
        ry = FixedMath.mul(scratch.x, 22414) + FixedMath.mul(scratch.y, 61583);
      } else {
        rx = FixedMath.mul(scratch.x, 61583) - FixedMath.mul(scratch.y, -22414);
        ry = FixedMath.mul(scratch.x, -22414) + FixedMath.mul(scratch.y, 61583);
      }

      targetHeading.set(rx, ry, 0);
    }

    // This is the horizontal dot product of the heading and the track direction. Scaling the
    // track's z by it tilts the heading with the track slope.
    int dot = FixedMath.mul(targetHeading.x, scratch.x) - FixedMath.mul(targetHeading.y, -scratch.y);
    targetHeading.z = FixedMath.mul(scratch.z, dot);

    // heading keeps the previous heading, so headingWeight weighs the old heading against the new one.
    // At 0 the heading is just targetHeading; larger values turn more slowly.
    heading.scale(headingWeight).add(targetHeading);
    heading.normalize();
    scratch.set(heading).scale(speed);
    // The step length is speed, which was set as a percentage of the player's speed. Gravity is
    // taken off z on every step.
    position.add(scratch).add(0, 0, -GameState.gravity);
  }

  private void attackTick() {
    // Every spawnDelay ticks, an effect of type 36 appears three steps ahead at a random lateral
    // offset from -80 to 80, at the boss's height.
    if (--spawnInterval <= 0) {
      int rnd = Drawing.random(-80, 80);
      spawnPoint.set(GameState.trackPoint(stepIndex + 3, rnd));
      spawnPoint.z = position.z;
      GameState.gameLoop.spawnEffect(spawnPoint, 0, rnd, stepIndex + 3, (byte) 36);
      spawnInterval = spawnDelay;
    }

    if (phase2 > 0) {
      // phase2 counts calls from 1, and both shots leave when it reaches 30 before it goes back to
      // 1. While the end timer runs the count is held, because the increment is skipped.
      if (GameState.endTimer <= 0 && phase2++ == 30) {
        attackSlots[0].start(GameState.player, 1);
        attackSlots[1].start(GameState.player, -1);
        TrackScene.registerObject(attackSlots[0]);
        TrackScene.registerObject(attackSlots[1]);
        phase2 = 1;
      }
    } else if (pauseTicks-- <= 0) {
      BossActor arm;

      // The arm whose turn ends goes back to idle if alive, or to 3 with its destroyed pose if
      // not, so it can be picked again.
      if ((arm = arms[this.armCursor % 4]).charge > 0) {
        if (arm.sprite != null) {
          arm.sprite.state = 0;
        }

        arm.posX = 2;
      } else {
        if (arm.sprite != null) {
          arm.sprite.state = 2;
        }

        arm.posX = 3;
      }

      // Tries at most four arms ahead. Example: armCursor 5 (arm 1) tries arms 2, 3, 0 and then
      // arm 1 itself at 9.
      int limit = this.armCursor + 4;

      // Hand the attack over to the next idle arm
      do {
        this.armCursor++;
      }
      while ((arm = arms[this.armCursor % 4]).posX != 2 && this.armCursor < limit);

      // If no arm is idle, pauseTicks stays negative and the hand-off is retried every tick.
      if (arm.posX == 2) {
        arm.posX = 1;
        arm.frameIndices[3] = 0;
        // The arm waits the parent's frameIndices[8] ticks before firing. onArmDestroyed lowers that
        // by 2 for each destroyed arm.
        arm.posY = frameIndices[8];

        if (arm.sprite != null) {
          arm.sprite.state = 1;
        }

        // The boss shows pose 1 while the front arm (tier 19) has the turn, and pose 0 otherwise.
        if (arm.tier == 19) {
          sprite.state = 1;
        } else {
          sprite.state = 0;
        }

        pauseTicks = armDelays[this.armCursor % 4];
      }
    }
  }

  /**
   * Each destroyed arm shortens the wait before an arm fires and the spawn delay by 2, and each
   * arm's reload by 1. Example: a wait of 30 becomes 26 after two arms.
   */
  public final void onArmDestroyed() {
    frameIndices[8] -= 2;
    spawnDelay -= 2;

    for (int i = 0; i < arms.length; i++) {
      arms[i].frameIndices[1]--;
    }

    GameState.gameLoop.spawnEffect(position, 0, 45, stepIndex, (byte) 37);
  }

  /**
   * State 3 stops all firing. Shots in flight (state 1 or 2) are cancelled by setting -1. The pose
   * then shows alive (0) or destroyed (2).
   */
  public final void cancelPattern() {
    posX = 3;

    for (int i = 0; i < attackSlots.length; i++) {
      int state;

      if ((state = attackSlots[i].state) == 1 || state == 2) {
        attackSlots[i].state = -1;
      }
    }

    if (charge > 0) {
      if (sprite != null) {
        sprite.state = 0;
      }
    } else if (sprite != null) {
      sprite.state = 2;
    }
  }

  /**
   * parent must be set; only the arms created by a tier 18 actor get one. heading is the horizontal
   * direction from the player to the parent.
   */
  public final void followParent() {
    position.set(parent.position);

    // Slot 2 hangs below the parent, and slot 0 sits in front, pushed 14 times the heading toward
    // the player and raised.
    if (frameIndices[8] == 2) {
      position.add(0, 0, -200000);
    } else if (frameIndices[8] == 0) {
      heading.set(GameState.player.position);
      heading.subtract(parent.position);
      heading.z = 0;
      heading.normalize();
      position.add(heading.x * 2 * 7, heading.y * 2 * 7, 400000);
    } else {
      heading.set(parent.position);
      heading.subtract(GameState.player.position);
      heading.z = 0;
      heading.normalize();
      position.add(heading.x * 7, heading.y * 7, 400000);
      // After the small offset away from the player, heading is scaled to the side distance used
      // by the quarter turns below.
      heading.scale(2350000 + armSpread);

      if (frameIndices[8] == -1) {
        // A quarter turn of heading places the arm to one side of the boss. The right arm uses the
        // opposite turn and is not flipped.
        position.add(heading.y, -heading.x, 0);
        sprite.mirrored = 1;
        stunSprite.mirrored = 1;
      } else if (frameIndices[8] == 1) {
        position.add(-heading.y, heading.x, 0);
        sprite.mirrored = 0;
        stunSprite.mirrored = 0;
      }
    }

  }

  /**
   * Arms take the parent's step and depth band rather than computing their own, then project into
   * viewPos.
   */
  public final void syncPosition(int step, int band) {
    stepIndex = step;
    depthBand = band;

    if (sprite != null) {
      int frame = sprite.getFrame();
      Entity.setLevelAndValue(sprite, depthBand, frame);
    }

    GameState.gameLoop.project(position, viewPos);
  }

  public final void resetFlags() {
    super.resetFlags();
  }

  /**
   * Sets depthBand to the index of the first depth band above distance, or the band count if none is
   * above it. For example, bands {10,20,30} with distance 15 give 1. It is then raised by
   * heightLevel and clamped to the last sprite sequence.
   */
  public void setDistance(int distance) {
    if (sprite != null && sprite.visible) {
      int frame = sprite.getFrame();
      depthBand = GameState.depthBuffer.length;

      for (int band = 0; band < GameState.depthBuffer.length; band++) {
        if (distance < GameState.depthBuffer[band]) {
          depthBand = band;
          break;
        }
      }

      depthBand += heightLevel;

      // Only tier 18 adds its Entity.offsets entry; the clamp keeps a negative result from
      // reaching setLevelAndValue.
      if (tier == 18) {
        depthBand += Entity.offsets[tier];

        if (depthBand < 0) {
          depthBand = 0;
        }
      }

      if (depthBand >= sprite.getSequenceCount()) {
        depthBand = sprite.getSequenceCount() - 1;
      }

      if (sprite.visible) {
        Entity.setLevelAndValue(sprite, depthBand, frame);
      }
    }

  }

  /**
   * Applies only to dirty actors (tiers 18–21). A surviving hit plays the hit overlay. A killing
   * hit plays the upper overlay, hides the stun and applies the tier's death rule.
   */
  public void onHit(int damage) {
    if (dirty) {
      charge -= damage;

      if (charge > 0) {
        if (hitSprite != null) {
          hitSprite.visible = true;
          hitSprite.startSequence(0);
          hitSprite.advance();
        }
      } else {
        if (upperSprite != null) {
          upperSprite.visible = true;
          upperSprite.startSequence(0);
          upperSprite.advance();
        }

        hideStun();

        if (tier == 21) {
          sprite.state = 2;
          posX = 3;
          parent.onArmDestroyed();
        } else if (tier == 20) {
          sprite.state = 2;
          posX = 3;
          parent.onArmDestroyed();
          int state;

          if ((state = attackSlots[0].state) == 1 || state == 2) {
            attackSlots[0].state = -1;
          }
        } else if (tier == 19) {
          parent.sprite.state = 0;
          posX = 3;
          parent.onArmDestroyed();
          parent.retreat(true, true);
        } else if (tier == 18) {
          sprite.state = 0;
          arms[3].posX = 3;
          onArmDestroyed();
          retreat(true, true);
        } else {
          sprite.visible = false;
        }
      }
    }
  }

  /**
   * Stuns only dirty, living actors, and never while phase 2 runs. For tier 18, posX 2 is the stun
   * counted down in reset. For an arm it is idle, so a firing arm stops until attackTick picks it
   * again.
   */
  public void onDamage(int stunTicks) {
    if (!dirty) {
      return;
    }

    if (charge <= 0) {
      return;
    }

    if (phase2 > 0) {
      return;
    }

    stunTimer = stunTicks;

    if (stunSprite != null) {
      stunSprite.visible = true;
      stunSprite.startSequence(0);
      stunSprite.advance();
    }

    if (posX == 1) {
      posX = 2;
    }

    int state;

    if (tier == 20 && ((state = attackSlots[0].state) == 1 || state == 2)) {
      attackSlots[0].state = -1;
    }

  }

  public final void hideStun() {
    if (stunSprite != null) {
      stunSprite.visible = false;
    }
  }

  public final void loadResources(int stunSpriteId, int hitSpriteId, int upperSpriteId) {
    // The main sprite is made once, and only when spriteId is not -1. Overlays are hidden on every
    // call, including repeat calls.
    if (sprite == null && spriteId != -1) {
      sprite = new Animation(spriteId);
      sprite.state = 0;
      sprite.startSequence(0);
      sprite.advance();
      sprite.visible = true;
    }

    // The three overlays are created together or not at all, so checking stunSprite alone covers
    // all three.
    if (stunSprite == null && stunSpriteId != -1) {
      stunSprite = new Animation(stunSpriteId);
      hitSprite = new Animation(hitSpriteId);
      upperSprite = new Animation(upperSpriteId);
    }

    if (stunSprite != null) {
      stunSprite.visible = false;
      hitSprite.visible = false;
      upperSprite.visible = false;
    }
  }

  @Override
  public void clearCache() {
    super.clearCache();

    if (sprite != null) {
      Animation.release(sprite.resourceId);
    }
    sprite = null;

    if (stunSprite != null) {
      Animation.release(stunSprite.resourceId);
    }
    stunSprite = null;

    if (hitSprite != null) {
      Animation.release(hitSprite.resourceId);
    }
    hitSprite = null;

    if (upperSprite != null) {
      Animation.release(upperSprite.resourceId);
    }
    upperSprite = null;
    tierParams = null;

    if (attackSlots != null) {
      for (int i = 0; i < attackSlots.length; i++) {
        attackSlots[i].clearCache();
      }

      attackSlots = null;
    }

    if (arms != null) {
      for (int i = 0; i < arms.length; i++) {
        arms[i].clearCache();
      }

      arms = null;
    }

    armDelays = null;
  }
}
