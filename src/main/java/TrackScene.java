/*
 * Loads a racing level step by step and then runs the race on a closed loop of cubic spline
 * segments, keeping a ring of precomputed track slices around the player car. Loading happens one
 * phase per onReset call; phase 12 calls startRace, which builds the slice ring and runs one full
 * scene pass so the first frame has data. Each onTick moves the car, advances the slice ring, and
 * updates the spawn window, the scenery intervals and the active entity list. It then rebuilds and
 * depth-sorts GameState.renderList, which onUpdate draws together with the spark lines and the
 * HUD. Nearly all shared state lives in static GameState fields, so the loading phases and the
 * tick order must run as written, and onPause releases everything a load created.
 */
import java.util.Vector;

public final class TrackScene extends GameState {
   /**
    * Counts which sixth of the 146 road sprite rows buildSprites has built. Phase 12 resets it and
    * phases 13 to 18 each advance it by one.
    */
   public static int loadStep;
   /**
    * Current step of runLoadStep. update resets it to 0, every call that does not finish
    * increments it, and phase 22 ends loading without incrementing.
    */
   public static int loadPhase = 0;
   /**
    * The four player car ids are read by loadLevel. They are retained in Animation once, when the
    * player is first created, and passed to the player's loadResources on every race start.
    */
   public static int playerCarId;
   public static int playerPaintId;
   public static int playerWheelId;
   public static int playerSkinId;
   /**
    * Eight records of five ints: color, slope, side sign, start distance and end distance.
    * updateParticles writes them and drawParticles draws the first particleCount ints.
    */
   public static int[] sparkParticles;
   /**
    * Counts ints, not records, so loops over it step by 5 and its maximum of 40 covers all eight
    * records.
    */
   public static int particleCount;
   public static int particleTick;
   public static int particleRange;
   public static int particleHalfRange;
   public static int particleMinDistance;
   public static int particleMaxDistance;
   public static int particleCenterY;
   public static int particleCenterX;
   /**
    * Adds a horizontal shift in particleScreenX proportional to distance, in units of 1/1024 pixel
    * per unit of distance.
    */
   public static int particleSkew;
   public static boolean particlesActive;
   /**
    * Result of the last findTarget call; null when no entity qualified.
    */
   public static Entity hitTarget;
   /**
    * Entity under test in findTarget's loop, left pointing at the last entity checked.
    */
   public static Entity candidateTarget;
   /**
    * Sixteen slots: spawnEffect rotates through 0 to 14, and slot 15 is filled only on stage 11
    * for effect type 37.
    */
   public BossActor[] effectPool;
   public int effectCounter;
   /**
    * linearCoeff, quadCoeff and cubicCoeff hold the power-form coefficients of the segment
    * buildTrackSegments is sampling, and are reloaded each time it crosses into a new segment.
    */
   public static final Vector3 linearCoeff = new Vector3();
   public static final Vector3 quadCoeff = new Vector3();
   public static final Vector3 cubicCoeff = new Vector3();
   public static Matrix3x4 currentSegment;
   /**
    * One entry per byte read by loadHeader.
    */
   public static int[] palette;
   /**
    * Ints per record for readIndexed kinds 0, 1 and 2. readRecord writes indices up to 13 for kind
    * 0, up to 7 for kind 1 and up to 5 for kind 2, so 14, 8 and 6 are the smallest sizes that fit.
    */
   public static final byte[] sizeTable = {14, 8, 6};
   /**
    * Level stream opened in load phase 3, read in phases 4 to 8 in a fixed order, and closed and
    * cleared in phase 8.
    */
   private DataReader resourceStream;
   public static final int typeCount = 3;
   /**
    * spawnFirst and spawnLast bound a circular run of spawnPoints indices inside the view window.
    * Both are -1 when the window holds no point.
    */
   public int spawnFirst;
   public int spawnLast;
   /**
    * Track position, in 16.16 segments, of slice firstVisible. It starts at 0 in load phase 2,
    * advances one sliceLength per slice dropped behind, and wraps at loopLength.
    */
   public int trackPos;
   /**
    * Position slicesAhead slices past trackPos, wrapped at loopLength. updateIntervals tests it to
    * start and end scenery intervals.
    */
   public int trackAheadPos;
   /**
    * Decremented every running tick and reset to reloadTimerBase whenever a shot finds nothing to
    * fire at.
    */
   public int spawnTimer;
   public int reloadTimerBase;
   /**
    * Read by loadLevel; loadHud loads it as backgroundImage, which buildSprites stretches into the
    * road rows.
    */
   public int roadTextureId;
   /**
    * Tier given to the 15 pooled effects, and index into GameState.tableBytes for their sprite id.
    */
   public byte effectKind;
   /**
    * Slices added after the slice where the track wraps back to segment 0 to place finishSlice.
    */
   public int finishOffset;
   public int trackFlags;

   /**
    * Runs update, so a new scene starts with the view set and loading at phase 0.
    */
   public TrackScene() {
      this.update();
   }

   /**
    * Sets the view rectangle and restarts loading. The view is always at least 320 rows tall.
    */
   public final void update() {
      GameState.startX = 0;
      GameState.startY = 0;
      GameState.viewHeight = GameCanvasBase.screenHeight;
      // A 240 row screen gives startY -80, so drawing is shifted up by 80 and the bottom 240 rows
      // of the 320 row view stay on screen.
      if(GameState.viewHeight < 320) {
         GameState.startY = GameState.viewHeight - 320;
         GameState.viewHeight = 320;
      }

      GameState.viewWidth = GameCanvasBase.screenWidth;
      loadPhase = 0;
      GameState.screenMode = 1;
   }

   /**
    * Resets the per-race counters, sets up the projection and the player car, builds the whole
    * slice ring and runs the scene update once. Load phase 12 calls it after computeLevelStats,
    * which fills reloadTotals and the level totals read here.
    */
   private void startRace() {
      GameState.score = GameState.totalXp;
      GameState.killXp = 0;
      GameState.fragmentXp = 0;
      GameState.levelKills = 0;
      GameState.minLevel = 0;
      GameState.maxLevel = 0;
      GameState.levelFragments = 0;
      GameState.tickCount = 0;
      GameState.paused = false;
      GameState.soundOn = false;
      GameState.muted = false;
      GameState.sideMissionDone = false;
      GameState.mainMissionDone = false;
      GameState.cheatSideMissionDone = false;
      GameMenu.nextLevelReady = false;
      GameState.phase = 0;
      GameState.levelsGained = 0;
      GameState.visitedLevels = new boolean[5];
      // The status text shows the fragment count over the level total, such as "0/12".
      GameState.statusText = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(GameState.levelFragments)))).append("/").append(GameState.maxDataCollected));
      GameState.rank = 0;
      GameState.reloadTimer = 0;
      // reloadTimer doubles as the selected weapon slot, so the race starts on slot 0 with that
      // slot's full reload as cooldown.
      GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];
      GameState.needsRedraw = false;
      leftLine = null;
      topLine = null;
      GameState.fovLimit = FixedMath.mul(GameState.viewDistance, GameState.thresholdHigh);
      GameState.cameraDistance = FixedMath.mul(GameState.fovLimit, GameState.thresholdMid);
      GameState.cameraZ = GameState.frameTimer >> 1;
      // projectionScale is viewWidth over frameTimer in 16.16, so centerX works out to half of
      // viewWidth: frameTimer/2 times viewWidth/frameTimer. centerY scales rangeLimit the same
      // way.
      GameState.projectionScale = FixedMath.div(GameState.viewWidth << 16, GameState.frameTimer);
      GameState.centerX = FixedMath.mul(GameState.cameraZ, GameState.projectionScale) >> 16;
      GameState.centerY = FixedMath.mul(GameState.rangeLimit, GameState.projectionScale) >> 16;
      // Four vectors per ring slot: [0] world point, [1] camera-space point, [2] unit direction to
      // the next slice, and [3] point projected onto the horizon plane.
      GameState.gridVerts = new Vector3[GameState.segmentCount][4];
      sliceScales = new int[GameState.segmentCount];

      for(int i = 0; i < GameState.segmentCount; ++i) {
         for(int j = 0; j < 4; ++j) {
            GameState.gridVerts[i][j] = new Vector3();
         }
      }

      // aimPoint is the first control point of segment 0, and tmpVecB becomes the unit direction
      // toward its second control point, which is the start direction of the track.
      GameState.aimPoint.set(segments[0].values[0], segments[0].values[1], segments[0].values[2]);
      GameState.tmpVecB.set(segments[0].values[3], segments[0].values[4], segments[0].values[5]).subtract(segments[0].values[0], segments[0].values[1], segments[0].values[2]);
      GameState.tmpVecB.normalize();
      // The player and its four retained meshes are created only once; later races reuse the same
      // object and only reload its resources.
      if(GameState.player == null) {
         GameState.player = new Boss((byte)1);
         Animation.retain(playerCarId);
         Animation.retain(playerPaintId);
         Animation.retain(playerWheelId);
         Animation.retain(playerSkinId);
      }

      GameState.startDelay = 32;
      // During the 32 tick start delay the car aims for 10 percent of the second highest gear
      // speed. onTick raises this to 100 percent when the delay runs out.
      GameState.player.targetSpeed = FixedMath.percent(Boss.gearSpeeds[Boss.gearCount - 2], 10);
      GameState.player.speed = 0;
      GameState.player.spriteId = (byte)playerCarId;
      GameState.player.loadResources(playerPaintId, playerWheelId, playerSkinId);
      GameState.player.roll = 0;
      GameState.player.stepIndex = 0;
      GameState.player.lateralPos = 0;
      GameState.player.sprite.startSequence(4);
      GameState.player.sprite.state = 0;
      GameState.player.sprite.visible = true;
      GameState.player.sprite.advance();
      GameState.cameraTilt = 140;
      // Slots 5 and 6 of abilityLevels pick the pathFlags and objectTypes entries passed to the
      // player's layout.
      byte chargeItem = GameState.abilityLevels[5];
      byte shieldItem = GameState.abilityLevels[6];
      // The +1 makes an abilityLevels value of -1 select entry 0.
      GameState.player.onLayout(GameState.pathFlags[chargeItem + 1], GameState.objectTypes[shieldItem + 1]);
      GameState.playerLevel = levelForXp(GameState.totalXp);
      // The player is placed four units along the start direction from aimPoint, then its heading
      // is reset to the unit direction.
      int dirScale = FixedMath.toFixed(4);
      int posScale = FixedMath.toFixed(3);
      GameState.player.position.set(0, 0, 0);
      GameState.player.position.scale(FixedMath.abs(posScale));
      GameState.player.heading.set(GameState.tmpVecB).scale(dirScale);
      GameState.player.position.add(GameState.player.heading).add(GameState.aimPoint);
      GameState.player.heading.set(GameState.tmpVecB);
      GameState.player.targetHeading.set(GameState.tmpVecB).normalize();
      // Fresh lists with 64 entries for the render list, the active entities and the survivors
      // used while rebuilding the active list.
      GameState.renderList = new ObjectList(64);
      GameState.activeEntities = new ObjectList(64);
      GameState.survivingEntities = new ObjectList(64);
      // With both bounds at -1, updateSpawnWindow starts its scan at spawn point 0.
      spawnLast = -1;
      spawnFirst = -1;
      GameState.firstVisible = GameState.slicesBehind;
      GameState.maxSlice = GameState.segmentCount - 1;
      // While finishSlice is non-negative, buildTrackSegments does not place the finish. onTick
      // sets it to -1 when the start delay ends, so the next wrap to segment 0 places the finish.
      GameState.finishSlice = 100;
      // Builds the whole ring starting slicesBehind slices before the loop start, so slice
      // slicesBehind falls on track position 0.
      this.buildTrackSegments(GameState.loopLength - GameState.slicesBehind * GameState.sliceLength, 0, GameState.segmentCount);
      // Same steps as updateScene, except that the player is projected before updateTrack here.
      GameState.findNearestSlice(GameState.player);
      this.resetCameraOffset(GameState.player);
      this.followCamera(GameState.player.position, GameState.player.heading);
      this.project(GameState.player.position, GameState.player.viewPos);
      this.updateTrack(GameState.player);
      // updateTrack sets trackAheadPos only when slices advance, so it is set here for the first
      // tick.
      trackAheadPos = trackPos + GameState.slicesAhead * GameState.sliceLength;
      this.updateSpawnWindow();
      this.updateSpawns();
      this.updateActiveEntities();
      this.resetCamera();
      sortRenderList();

      // Intervals that already cover one of the first slicesAhead slice positions are activated at
      // the first such slice. Later ones are activated by updateIntervals when trackAheadPos
      // reaches them.
      for(int i = 0; i < effects.length; ++i) {
         SpriteData interval = effects[i];

         for(int j = 0; j < GameState.slicesAhead; ++j) {
            if(containsPosition(interval, j * GameState.sliceLength)) {
               this.activateInterval(interval, j);
               break;
            }
         }
      }

   }

   /**
    * Draws one frame: floor, then the scene in view coordinates, then spark lines, title or HUD,
    * and background in screen coordinates.
    */
   public final void onUpdate() {
      GameState.graphics = Platform.getPainter();
      // GameState.running is true from load phase 0 until phase 22, so nothing is drawn while
      // loading.
      if(GameState.running) {
         return;
      }

      // The translate by startX and startY moves scene drawing into the view rectangle set by
      // update. It is undone before the screen-space overlays are drawn.
      GameState.graphics.translate(GameState.startX, GameState.startY);
      this.renderFloor(GameState.graphics);
      if(GameState.cheatMenu) {
         this.renderMenu(GameState.graphics);
         return;
      }

      this.renderScene(GameState.graphics);
      GameState.graphics.translate(-GameState.startX, -GameState.startY);
      this.drawParticles(GameState.graphics);
      // While the end countdown runs (endTimer above 0), the title drawing replaces the HUD.
      if(GameState.endTimer > 0) {
         GameState.renderTitle(GameState.graphics);
      } else {
         GameState.renderHud(GameState.graphics);
      }

      GameState.renderBackground(GameState.graphics);
   }

   /**
    * Draws the visible spark records as lines from their start to their end distance, clipped to
    * the view rectangle.
    */
   private void drawParticles(Painter painter) {
      if(!particlesActive) {
         return;
      }
      painter.setClip(GameState.startX, GameState.startY, GameState.viewWidth, GameState.viewHeight);

      // Each record is a line running out from the screen middle between its start and end
      // distances, placed on screen by particleScreenX and particleScreenY.
      for(int i = 0; i < particleCount; i += 5) {
         painter.setColor(sparkParticles[i + 0]);
         int slope = sparkParticles[i + 1];
         int sign = sparkParticles[i + 2];
         int start = sparkParticles[i + 3];
         int fromY = particleScreenY(slope, start);
         int fromX = particleScreenX(sign, start);
         int end = sparkParticles[i + 4];
         int toY = particleScreenY(slope, end);
         int toX = particleScreenX(sign, end);
         painter.drawLine(fromX, fromY, toX, toY);
      }
   }

   /**
    * slope is in 1/1024 pixel per unit of distance: slope 512 at distance 60 gives 30 rows below
    * particleCenterY.
    */
   private static int particleScreenY(int slope, int distance) {
      return (slope * distance >> 10) + particleCenterY;
   }

   /**
    * sign is -1 or 1 and puts the line left or right of particleCenterX. Distance 60 with sign -1
    * and skew 0 lands 60 pixels left of center.
    */
   private static int particleScreenX(int sign, int distance) {
      return distance * sign + particleCenterX + (particleSkew * distance >> 10);
   }

   /**
    * Order matters here. Player movement and physics run before the finish check, and renderList is
    * cleared before updateScene refills and sorts it for the next draw.
    */
   public final void onTick() {
      if(GameState.cheatMenu) {
         GameState.handleMenuInput();
         return;
      }
      // rank drops by one every tick and addScore sets it back to 25.
      GameState.tickCount++;
      GameState.rank--;
      // startDelay counts down the 32 ticks set by startRace. The block runs only on the tick it
      // reaches zero, releasing full speed, starting sprite sequence 0 and arming the finish.
      if(GameState.startDelay > 0 && --GameState.startDelay == 0) {
         GameState.player.targetSpeed = FixedMath.percent(Boss.gearSpeeds[Boss.gearCount - 2], 100);
         GameState.player.sprite.startSequence(0);
         GameState.finishSlice = -1;
      }

      this.updatePlayerCar();
      GameState.player.reset();
      // After moving the car, the nearest slice and the constraint to the road are recomputed
      // before checkFinish reads segmentBehind and segmentAhead.
      GameState.findNearestSlice(GameState.player);
      GameState.constrainPlayer(GameState.player);
      checkFinish();
      GameState.renderList.clear();
      // aimTarget is reprojected only while it is at or ahead of the player's step. Its screen x
      // and z come from a perspective divide by its depth, scaled by horizon.
      if(aimTarget.stepIndex >= GameState.player.stepIndex) {
         this.project(aimTarget.position, aimTarget.viewPos);
         int factor = FixedMath.div(GameState.horizon, aimTarget.viewPos.y);
         aimTarget.screenPos.x = FixedMath.mul(factor, aimTarget.viewPos.x);
         aimTarget.screenPos.z = FixedMath.mul(factor, aimTarget.viewPos.z);
      }

      this.updateScene();
      this.updateIntervals();
      updateParticles();
      GameState.playQueuedMusic();
   }

   /**
    * Keeps the spark lines alive only while the race runs: not during the start delay and not
    * after the end countdown begins.
    */
   private static void updateParticles() {
      if(GameState.endTimer <= 0 && GameState.startDelay <= 0) {
         int maxCount;
         // fewer active objects give more spark lines
         switch(GameState.activeEntities.size) {
         case 0:
            maxCount = 40;
            break;
         case 1:
            maxCount = 30;
            break;
         case 2:
            maxCount = 20;
            break;
         case 3:
            maxCount = 10;
            break;
         default:
            particlesActive = false;
            particleCount = 0;
            return;
         }

         particlesActive = true;
         // The visible count grows by one int per tick, so records appear over several ticks
         // rather than all at once. It drops at once when more entities lower the maximum.
         if(maxCount > particleCount) {
            ++particleCount;
         } else {
            particleCount = maxCount;
         }

         int parity;
         // Records alternate by tick. On even ticks records 0, 2, 4 and 6 get a new color, slope,
         // side and start, and the odd records move their start to their old end; on odd ticks the
         // roles swap. Each line is therefore renewed every other tick and steps one length
         // outward in between.
         for(int i = (parity = particleTick % 2) * 5; i < particleCount; i += 10) {
            // Color index i/5 is the record number, so each record keeps its own color slot in
            // Icons.sparkColors.
            sparkParticles[i + 0] = Icons.sparkColors[i / 5];
            int offset;
            sparkParticles[i + 1] = (offset = Drawing.random(0, particleRange) - particleHalfRange);
            // Even offsets send the line left and odd ones right. In Java a negative odd offset
            // gives -1 from % 2, which is not 0, so it also goes right.
            sparkParticles[i + 2] = offset%2==0? -1 : 1;
            sparkParticles[i + 3] = Drawing.random(particleMinDistance, particleMaxDistance);
         }

         for(int i = (1 - parity) * 5; i < particleCount; i += 10) {
            sparkParticles[i + 3] = sparkParticles[i + 4];
         }

         // Every record, shown or not, gets an end one start-range width beyond its start. On a 240
         // pixel screen particleMinDistance is 60, particleMaxDistance is 80 and each line is 20 long.
         for(int i = 0; i < 40; i += 5) {
            sparkParticles[i + 4] = sparkParticles[i + 3] + (particleMaxDistance - particleMinDistance);
         }

         // Flips the parity used for the next tick.
         ++particleTick;
      } else {
         particlesActive = false;
         particleCount = 0;
      }
   }

   /**
    * While endTimer is negative the race is running. Once startCountdown sets it to 1, the car
    * coasts until endTimer reaches freezeTimer.
    */
   private void updatePlayerCar() {
      // Steers from bits 2 and 4 of pressed or held keys, then handles the weapon keys and counts
      // down all weapon timers.
      if(GameState.endTimer < 0) {
         GameState.steerPlayer((GameState.pressedKeys | GameState.heldKeys) & 6);
         // Bits 1, 8 and 16 are handled only when pressed alone. 1 fires, 8 selects the next
         // weapon slot and 16 the previous one, skipping slots whose abilityLevels is -1 and wrapping
         // at weaponSlots.length.
         if((GameState.pressedKeys & 25) != 0) {
            if(GameState.pressedKeys == 1) {
               this.fireSelectedWeapon();
            }

            if(GameState.pressedKeys == 8) {
               // With slot 4 the last of five, the index resets to -1, so the next check looks at
               // slot 0.
               if(GameState.reloadTimer + 1 >= GameState.weaponSlots.length) {
                  GameState.reloadTimer = -1;
               }

               while(GameState.abilityLevels[GameState.reloadTimer + 1] == -1) {
                  ++GameState.reloadTimer;
                  if(GameState.reloadTimer + 1 >= GameState.weaponSlots.length) {
                     GameState.reloadTimer = -1;
                  }
               }

               ++GameState.reloadTimer;
               // Each slot keeps its own countdown in reloadRate, so switching back to a slot
               // resumes its remaining cooldown instead of starting a fresh one.
               GameState.shotCooldown = GameState.reloadRate[GameState.reloadTimer];
            } else if(GameState.pressedKeys == 16) {
               if(GameState.reloadTimer - 1 < 0) {
                  // weaponSlots.length makes the -1 below land on the last slot.
                  GameState.reloadTimer = GameState.weaponSlots.length;
               }

               while(GameState.abilityLevels[GameState.reloadTimer - 1] == -1) {
                  --GameState.reloadTimer;
                  if(GameState.reloadTimer - 1 < 0) {
                     GameState.reloadTimer = GameState.weaponSlots.length;
                  }
               }

               --GameState.reloadTimer;
               GameState.shotCooldown = GameState.reloadRate[GameState.reloadTimer];
            }
         }

         // Clearing pressedKeys makes a press act once; held keys still steer through heldKeys.
         GameState.pressedKeys = 0;
         --GameState.shotCooldown;
         --spawnTimer;
         --GameState.burstCount;

         // Every slot's cooldown keeps falling, even for slots not selected, and may go below
         // zero.
         for(int i = 0; i < GameState.reloadRate.length; ++i) {
            --GameState.reloadRate[i];
         }

      } else {
         // After startCountdown the car coasts: it steers at the track point two segments ahead of
         // segmentAhead while lateralPos moves toward the center by 10 and roll by 1 per tick. A
         // lateralPos between -10 and 10 is left as it is.
         int targetSegment = GameState.player.segmentAhead + 2;
         int headingZ = GameState.player.targetHeading.z;
         if(GameState.player.lateralPos > 10) {
            GameState.player.lateralPos -= 10;
         }

         if(GameState.player.lateralPos < -10) {
            GameState.player.lateralPos += 10;
         }

         if(GameState.player.roll > 0) {
            --GameState.player.roll;
         }

         if(GameState.player.roll < 0) {
            ++GameState.player.roll;
         }

         // Only the x and y of the target heading follow the track; the saved z keeps the car's
         // vertical heading.
         GameState.player.targetHeading.set(GameState.trackPoint(targetSegment, GameState.player.lateralPos)).subtract(GameState.player.position).normalize();
         GameState.player.targetHeading.z = headingZ;
         // Speed falls by twice accelerations[0] per tick and is clamped at targetSpeed, which
         // startCountdown set to 0.
         if(GameState.player.speed > GameState.player.targetSpeed) {
            GameState.player.speed -= 2 * Boss.accelerations[0];
            if(GameState.player.speed < GameState.player.targetSpeed) {
               GameState.player.speed = GameState.player.targetSpeed;
            }
         }

         // Because the test is for equality, the pending command is queued once, on the 25th or
         // 40th tick of the countdown.
         ++GameState.endTimer;
         if(GameState.endTimer == GameState.freezeTimer) {
            GameState.setPendingCommand(GameState.lastCommand);
            Platform.markDirty();
         }

      }
   }

   /**
    * The finish triggers when finishSlice lies between the player's segmentBehind and
    * segmentAhead, inclusive. finishSlice stays -1 until buildTrackSegments places it, and -1
    * never matches.
    */
   private static void checkFinish() {
      if(GameState.player.segmentBehind <= GameState.finishSlice && GameState.finishSlice <= GameState.player.segmentAhead) {
         startCountdown(1);
      }

   }

   /**
    * Starts the end countdown once; returns false if it is already running. reason is stored in
    * lastCommand and sent when endTimer reaches freezeTimer.
    */
   public static boolean startCountdown(int reason) {
      if(GameState.endTimer > 0) {
         return false;
      }

      GameState.lastCommand = reason;
      // Reason 3 is the beaten boss, the main mission of the level.
      GameState.mainMissionDone = reason == 3;
      GameState.player.targetSpeed = 0;
      GameState.endTimer = 1;
      // Reasons 1 (finish) and 3 play sprite sequence 5 and text 88 with a 40 tick freeze. Any
      // other reason shows text 103 and freezes after 25 ticks.
      if(reason != 1 && reason != 3) {
         GameState.freezeTimer = 25;
         TextScroller.setTextAt(GameCanvasBase.texts[103], (GameCanvasBase.screenWidth >> 1) - 40, GameCanvasBase.screenHeight >> 1, GameCanvasBase.screenWidth - 40, 2, 20);
      } else {
         GameState.freezeTimer = 40;
         GameState.player.sprite.state = 0;
         GameState.player.sprite.visible = true;
         GameState.player.sprite.startSequence(5);
         GameState.player.sprite.advance();
         TextScroller.setTextAt(GameCanvasBase.texts[88], (GameCanvasBase.screenWidth >> 1) - 40, GameCanvasBase.screenHeight >> 1, GameCanvasBase.screenWidth - 40, 2, 20);
      }

      return true;
   }

   /**
    * Per-tick scene pass: the camera follows the player first, so the track, spawn and entity
    * projections all use the new camera. The player is added last, and the list is then sorted.
    */
   private void updateScene() {
      this.followCamera(GameState.player.position, GameState.player.heading);
      this.updateTrack(GameState.player);
      this.updateSpawnWindow();
      this.project(GameState.player.position, GameState.player.viewPos);
      this.updateSpawns();
      this.updateActiveEntities();
      this.resetCamera();
      sortRenderList();
   }

   /**
    * An interval activates when trackAheadPos enters it, starting at maxSlice. When trackAheadPos
    * leaves it, endSlice is stamped with maxSlice, and once that slice has dropped behind
    * startSlice the interval deactivates and gives up every role it held.
    */
   private void updateIntervals() {
      for(int i = 0; i < effects.length; ++i) {
         SpriteData interval;
         boolean inside = containsPosition(interval = effects[i], trackAheadPos);
         if(!interval.active) {
            if(inside) {
               this.activateInterval(interval, GameState.maxSlice);
            }
         } else {
            // endSlice is Integer.MAX_VALUE only between activation and leaving, so this block
            // runs once per pass through the interval.
            if(!inside && interval.endSlice == Integer.MAX_VALUE) {
               interval.endSlice = GameState.maxSlice;
               // Intervals with flag 2048 change the sky and ground at the moment their end
               // reaches the ahead point: either back to the level defaults or to the interval's
               // own images.
               if((interval.flags & 2048) != 0) {
                  if(interval.useDefaultSky) {
                     skyImage = defaultSkyImage;
                     GameState.skyColor = GameState.fogColor;
                  } else {
                     skyImage = interval.skyImage;
                     // A negative skyColor keeps the current sky color.
                     if(interval.skyColor >= 0) {
                        GameState.skyColor = interval.skyColor;
                     }
                  }

                  if(interval.useDefaultGround) {
                     groundImage = defaultGroundImage;
                  } else {
                     groundImage = interval.groundImage;
                  }

                  if(skyImage != null) {
                     skyImage.getHeight();
                  }

                  // Tile widths follow the new images and become 0 when an image is null.
                  floorTileWidth = skyImage != null?skyImage.getWidth():0;
                  if(groundImage != null) {
                     groundImage.getHeight();
                  }

                  wallTileWidth = groundImage != null?groundImage.getWidth():0;
               }
            }

            if(interval.endSlice < GameState.startSlice) {
               interval.active = false;
               if(interval == leftLine) {
                  leftLine = null;
               }

               if(interval == rightLine) {
                  rightLine = null;
               }

               if(interval == topLine) {
                  topLine = null;
               }

               if(interval == bottomLine) {
                  bottomLine = null;
               }

               if(interval == sideA) {
                  sideA = null;
               }

               if(interval == sideB) {
                  sideB = null;
               }

               if(interval == iconEffect) {
                  iconEffect = null;
               }

               if(interval == extraEffect) {
                  extraEffect = null;
               }

               if(interval == horizonEffect) {
                  horizonEffect = null;
               }
            }
         }
      }
   }

   // The interval may wrap around the end of the track.
   private static boolean containsPosition(SpriteData interval, int pos) {
      // With start 0xF0000 and end 0x10000 the interval wraps, and pos 0x8000 matches the first
      // clause. A plain interval needs start <= pos <= end, with both ends inclusive.
      return interval.end < interval.start && (pos >= interval.start || pos <= interval.end) || interval.start <= pos && pos <= interval.end;
   }

   /**
    * Each flag group claims one role slot: 14 leftLine, 112 rightLine, 1 topLine, 896 bottomLine,
    * 1024 iconEffect, 2048 extraEffect and 4096 horizonEffect. One interval can hold several
    * roles.
    */
   private void activateInterval(SpriteData interval, int slice) {
      if((interval.flags & 14) != 0 && leftLine != interval) {
         leftLine = interval;
         interval.active = true;
      }

      if((interval.flags & 112) != 0 && rightLine != interval) {
         rightLine = interval;
         interval.active = true;
      }

      if((interval.flags & 1) != 0 && topLine != interval) {
         topLine = interval;
         interval.active = true;
      }

      // A new bottom interval pushes the old bottom into sideA and the old sideA into sideB,
      // keeping the last three.
      if((interval.flags & 896) != 0 && bottomLine != interval) {
         sideB = sideA;
         sideA = bottomLine;
         bottomLine = interval;
         interval.active = true;
      }

      if((interval.flags & 1024) != 0 && iconEffect != interval) {
         iconEffect = interval;
         interval.active = true;
      }

      if((interval.flags & 2048) != 0 && extraEffect != interval) {
         extraEffect = interval;
         interval.active = true;
      }

      if((interval.flags & 4096) != 0 && horizonEffect != interval) {
         horizonEffect = interval;
         interval.active = true;
      }

      // startSlice and endSlice are set only if the interval is active. endSlice stays at
      // MAX_VALUE until updateIntervals sees trackAheadPos leave the interval.
      if(interval.active) {
         interval.startSlice = slice;
         interval.endSlice = Integer.MAX_VALUE;
      }

   }

   /**
    * Fires the weapon in the selected slot, where weaponSlots gives the weapon type 4 to 8. While
    * the slot's cooldown runs, only spawnTimer is reset. phase counts uses that reached a target
    * or applied an effect. visitedLevels marks each weapon type used, and achievement 11 requires
    * all five.
    */
   private void fireSelectedWeapon() {
      if(GameState.shotCooldown > 0) {
         spawnTimer = reloadTimerBase;
      } else {
         // weaponSlots maps the selected slot to a weapon type. Types 4 and 5 launch shots, 6
         // places the spark effect, 7 sets burstCount, and 8 applies damage to everything active
         // and to the player.
         switch(GameState.weaponSlots[GameState.reloadTimer]) {
         case 4:
            // A maxDistance of -1 makes findTarget skip the distance test, so the null origin is
            // never read.
            hitTarget = findTarget(null, -1L);
            if(hitTarget != null) {
               primaryShot.start(hitTarget, GameState.burstCount);
               registerObject(primaryShot);
               ++GameState.phase;
               GameState.visitedLevels[0] = true;
            } else {
               spawnTimer = reloadTimerBase;
               // With no target, the shot is aimed at the track center seven steps ahead, raised
               // by 100000 in z.
               aimTarget.position.set(GameState.trackPoint(GameState.player.stepIndex + 7, 0));
               aimTarget.stepIndex = GameState.player.stepIndex + 7;
               aimTarget.position.add(0, 0, 100000);
               primaryShot.start(aimTarget, GameState.burstCount);
               registerObject(primaryShot);
            }

            GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];
            break;
         case 5:
            // Type 5 only takes targets whose squared distance from the player is below seed,
            // which computeLevelStats derives from the slot 1 ability.
            hitTarget = findTarget(GameState.player.position, GameState.seed);
            if(hitTarget != null) {
               secondaryShot.start(hitTarget, GameState.burstCount);
               registerObject(secondaryShot);
               ++GameState.phase;
            } else {
               spawnTimer = reloadTimerBase;
               aimTarget.position.set(GameState.trackPoint(GameState.player.stepIndex + 5, 0));
               aimTarget.stepIndex = GameState.player.stepIndex + 5;
               secondaryShot.start(aimTarget, GameState.burstCount);
               registerObject(secondaryShot);
            }

            // Unlike type 4, type 5 marks its visit even when it fires at the fallback point.
            GameState.visitedLevels[1] = true;
            GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];
            break;
         case 6:
            // The spark effect's hit flag is set while it is registered, so type 6 cannot fire
            // again until the effect has left the active list.
            if(!sparkEffect.hit) {
               sparkEffect.finish();
               GameState.findNearestSlice(sparkEffect);
               this.project(sparkEffect.position, sparkEffect.viewPos);
               GameState.renderList.add(sparkEffect);
               GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];
               ++GameState.phase;
               GameState.visitedLevels[2] = true;
               registerObject(sparkEffect);
            } else {
               spawnTimer = reloadTimerBase;
            }
            break;
         case 7:
            // burstCount falls by one each tick in updatePlayerCar and is passed to every shot
            // launched, so type 7 affects the shots that follow it.
            GameState.burstCount = GameState.recoilOffsets[1];
            GameState.player.sprite.startSequence(3);
            GameState.player.sprite.advance();
            GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];
            ++GameState.phase;
            GameState.visitedLevels[3] = true;
            break;
         case 8:
            int effect = GameState.recoilOffsets[2];
            GameState.shotCooldown = GameState.reloadTotals[GameState.reloadTimer];

            for(int i = 0; i < GameState.activeEntities.size; ++i) {
               GameState.activeEntities.get(i).onDamage(effect);
            }

            GameState.player.onDamage(effect);
            ++GameState.phase;
            GameState.visitedLevels[4] = true;
         }

         // Saves the new cooldown in the slot's own countdown, read back when the player switches
         // slots.
         GameState.reloadRate[GameState.reloadTimer] = GameState.shotCooldown;
      }
   }

   /**
    * Picks the highest priority entity that is active, charged, of one of the listed tiers and
    * ahead of the player. A non-positive maxDistance turns off the distance test.
    */
   public static Entity findTarget(Vector3 origin, long maxDistance) {
      hitTarget = null;
      int bestPriority = 0;

      for(int i = 0; i < GameState.activeEntities.size; ++i) {
         candidateTarget = GameState.activeEntities.get(i);
         if(candidateTarget.hit && candidateTarget.charge > 0 && (candidateTarget.tier == 15 || candidateTarget.tier == 13 || candidateTarget.tier == 14 || candidateTarget.tier == 11 || candidateTarget.tier == 12
               || candidateTarget.tier == 9 || candidateTarget.tier == 10 || candidateTarget.tier == 17 || candidateTarget.tier == 16 || candidateTarget.tier == 21 || candidateTarget.tier == 20
               || candidateTarget.tier == 18)) {
            // posX 3 lowers priority by 9: tier 15 with posX 3 scores 6 and loses to a plain tier
            // 10.
            int priority = candidateTarget.tier - (candidateTarget.posX == 3 ? 9 : 0);
            long distance;
            // The >= test lets a later entity with equal priority replace an earlier one. A
            // squared distance of 0 is rejected, as is one at or above maxDistance.
            if(candidateTarget.stepIndex > GameState.player.stepIndex && priority >= bestPriority && (maxDistance <= 0L || (distance = origin.squaredDistance(candidateTarget.position)) > 0L && distance < maxDistance)) {
               hitTarget = candidateTarget;
               bestPriority = priority;
            }
         }
      }

      return hitTarget;
   }

   /**
    * Walks the spawn window circularly from spawnFirst to spawnLast inclusive, starting one before
    * spawnFirst so that the first step lands on it.
    */
   private void updateSpawns() {
      if(spawnFirst >= 0) {
         int i = spawnFirst - 1;

         do {
            ++i;
            if(i >= spawnPoints.length) {
               i = 0;
            }

            SpawnPoint point = spawnPoints[i];
            Entity entity;
            // A slot entity is considered only after at least 1200 ticks since its releaseTick.
            // Entities of a non-zero tier must also not be done.
            if((entity = objectsByType[point.type][point.index]) != null
                  && (entity.tier != 0 ? !entity.done && GameState.tickCount - entity.releaseTick >= 1200 : GameState.tickCount - entity.releaseTick >= 1200)) {
               this.project(entity.position, entity.viewPos);
               if(isVisible(entity)) {
                  if(!entity.done) {
                     // A not-done entity is placed three slices short of the ring's end before
                     // finish is called. If finish returns true, it moves to the active list,
                     // remembers its slot for releaseObject, and the slot is emptied.
                     entity.stepIndex = GameState.maxSlice - 3;
                     if(entity.finish()) {
                        registerObject(entity);
                        entity.slotType = point.type;
                        entity.slotIndex = point.index;
                        objectsByType[point.type][point.index] = null;
                        continue;
                     }

                     GameState.findNearestSlice(entity);
                  }

                  if(entity.hit) {
                     entity.reset();
                  }

                  if(entity.hit) {
                     int distance;
                     // Draw distance is depth past the horizon, clamped at 0 for entities nearer
                     // than the horizon.
                     if((distance = entity.viewPos.y - GameState.horizon) < 0) {
                        distance = 0;
                     }

                     entity.setDistance(distance);
                     if(isNearby(entity)) {
                        GameState.renderList.add(entity);
                     }
                  }
               } else {
                  // Out-of-view entities have their flags reset but stay in their slot.
                  entity.resetFlags();
               }
            }
         } while(i != spawnLast);
      }
   }

   /**
    * The hit flag makes this idempotent, so an entity is in activeEntities at most once.
    */
   public static void registerObject(Entity entity) {
      if(!entity.hit) {
         GameState.activeEntities.add(entity);
         entity.hit = true;
      }

   }

   /**
    * Rebuilds the active list activeEntities. Survivors are collected in survivingEntities, which
    * replaces activeEntities at the end, and also go into renderList when in view. Entities that reach
    * releaseObject leave the list and return to their spawn slot. Entities skipped by continue
    * without being added to survivingEntities leave the list without going back to a slot.
    */
   private void updateActiveEntities() {
      // Survivors go into survivingEntities, which replaces activeEntities at the end.
      int i = 0;

      GameState.survivingEntities.clear();

      for(; i < GameState.activeEntities.size; ++i) {
         Entity entity;
         switch((entity = GameState.activeEntities.get(i)).updateType) {
         // updateType -1 entities are dropped at once without returning to a slot.
         case -1:
            continue;
         // Kept only while hit and visible; otherwise dropped without returning to a slot.
         case 1:
            System.out.println("+++++4");
            if(entity.hit) {
               entity.setDistance(entity.viewPos.y - GameState.horizon);
               entity.reset();
            }

            if(entity.hit) {
               this.project(entity.position, entity.viewPos);
               if(isVisible(entity)) {
                  GameState.survivingEntities.add(entity);
                  GameState.renderList.add(entity);
                  continue;
               }

               entity.resetFlags();
            }
            continue;
         // Boss entities run their attack and road constraint every tick and are kept while hit,
         // even out of view. Once no longer hit they reach releaseObject.
         case 2:
            System.out.println("---3");
            entity.reset();
            System.out.println("---4");
            ((Boss)entity).attackTick();
            System.out.println("---5");
            GameState.constrainPlayer((Boss)entity);
            System.out.println("---6");
            this.project(entity.position, entity.viewPos);
            System.out.println("---7");
            if(entity.hit) {
               System.out.println("---==");
               int distance = entity.viewPos.y - GameState.horizon;
               System.out.println("---8");
               if(distance < 0) {
                  distance = 0;
               }
               System.out.println("---9");
               GameState.updateFacing((Boss)entity);
               System.out.println("---10");
               entity.setDistance(distance);
               System.out.println("---11");
               GameState.findNearestSlice(entity);
               System.out.println("---12");
               GameState.survivingEntities.add(entity);
               System.out.println("---13");
               if(isVisible(entity) && isNearby(entity)) {
                  System.out.println("---14");
                  GameState.renderList.add(entity);
                  System.out.println("---15");
               }
               continue;
            }
            System.out.println("endufo");
            break;
         // Trackers take their draw distance from the player's screen z and test the player for
         // hits only while visible.
         case 3:
            SegmentTracker tracker;
            (tracker = (SegmentTracker)entity).setDistance(GameState.screenY(GameState.player.screenPos.z));
            if(entity.hit && isVisible(tracker)) {
               tracker.checkPlayerHit(GameState.player);
               GameState.survivingEntities.add(entity);
               GameState.renderList.add(entity);
               continue;
            }

            tracker.resetFlags();
            continue;
         // updateType 4 entities are always kept and always drawn.
         case 4:
            System.out.println("+++++5");
            GameState.survivingEntities.add(entity);
            GameState.renderList.add(entity);
            continue;
         // Kept while hit and drawn when visible; otherwise dropped without returning to a slot.
         case 5:
            System.out.println("+++++6");
            if(entity.hit) {
               GameState.findNearestSlice(entity);
               entity.reset();
            }

            if(entity.hit) {
               this.project(entity.position, entity.viewPos);
               GameState.survivingEntities.add(entity);
               if(isVisible(entity)) {
                  GameState.renderList.add(entity);
               }
            }

            continue;
         // Kept while hit. Entities no longer hit, and those out of view, reach releaseObject.
         default:
            System.out.println("+++++7");
            if(entity.hit) {
               GameState.findNearestSlice(entity);
               entity.reset();
            }
            if(entity.hit) {
               this.project(entity.position, entity.viewPos);
               int distance;
               if((distance = entity.viewPos.y - GameState.horizon) < 0) {
                  distance = 0;
               }

               entity.setDistance(distance);
               GameState.survivingEntities.add(entity);
               boolean visible;
               if((visible = isVisible(entity)) && isNearby(entity)) {
                  GameState.renderList.add(entity);
               }

               if(!visible) {
                  break;
               }
               continue;
            }
            break;
         }

         // Only the break paths reach this release; every continue skips it.
         this.releaseObject(entity);
      }
      System.out.println("支持了几分");
      // Replaces the active list's contents with the survivors, so entities not added are gone
      // from it.
      GameState.activeEntities.assign(GameState.survivingEntities);
      System.out.println("呵呵呵呵好");
   }

   /**
    * Returns an entity taken from a spawn slot to that slot. The -1 marks mean a second release,
    * or a release of an entity that never had a slot, changes nothing.
    */
   private void releaseObject(Entity entity) {
      entity.resetFlags();
      if(entity.slotType >= 0) {
         objectsByType[entity.slotType][entity.slotIndex] = entity;
         entity.slotIndex = -1;
         entity.slotType = -1;
      }

   }

   /**
    * Launches one pooled effect, recycling the 15 shared slots in turn so the oldest effect is
    * reused.
    */
   public final void spawnEffect(Vector3 origin, int x, int y, int z, byte type) {
      int slot;
      // Slot 15 exists only on stage 11, where load phase 20 creates it for type 37.
      if(type == 37 && GameState.stage == 11) {
         slot = 15;
      } else {
         slot = (this.effectCounter++) % 15;
      }

      // x is clamped to -70 to 70, so 90 becomes 70.
      if(x <= -70) {
         x = -70;
      }

      if(x >= 70) {
         x = 70;
      }

      this.effectPool[slot].launch(origin, x, y, z, type);
   }

   /**
    * Updates the player's gear, adds the player to the render list, and sets the camera follow
    * point to its position. The player's draw distance is measured from baseHeight and clamped at
    * 0.
    */
   private void resetCamera() {
      GameState.player.updateGear();
      GameState.renderList.add(GameState.player);
      followTarget.set(GameState.player.position);
      int distance;
      if((distance = GameState.player.viewPos.y - GameState.baseHeight) < 0) {
         distance = 0;
      }

      GameState.player.setDistance(distance);
   }

   /**
    * Kind 0 entities count as visible while any part of their radius lies beyond nearPlane; other
    * kinds need their center beyond it. nearPlane is 1.5 times horizon, set in loadHeader.
    */
   private static boolean isVisible(Entity entity) {
      if(entity.kind == 0) {
         if(entity.viewPos.y + entity.radius > GameState.nearPlane) {
            return true;
         }
      } else if(entity.viewPos.y > GameState.nearPlane) {
         return true;
      }

      return false;
   }

   /**
    * Passes when the center's side offset over depth is within alphaLevel. Otherwise it retries
    * with the edge nearest the center: x -300 with radius 100 is tested as -200.
    */
   private static boolean isNearby(Entity entity) {
      if(FixedMath.div(FixedMath.abs(entity.viewPos.x), entity.viewPos.y + entity.radius) <= GameState.alphaLevel) {
         return true;
      } else {
         if(FixedMath.div(FixedMath.abs(entity.viewPos.x < 0?entity.viewPos.x + entity.radius:entity.viewPos.x - entity.radius), entity.viewPos.y + entity.radius) <= GameState.alphaLevel) {
            return true;
         }

         return false;
      }
   }

   /**
    * Projects the ring slices into camera space and finds the first slice beyond the horizon
    * depth. When slices drop behind, it builds and projects new ones ahead, then clips the slice
    * straddling the horizon and projects the rest onto the horizon plane into gridVerts[][3] and
    * sliceScales.
    */
   private void updateTrack(Boss car) {
      int last = GameState.maxSlice;
      int first = GameState.firstVisible;
      GameState.currentSlice = car.stepIndex;
      int remaining = GameState.slicesAhead;
      // The ring is indexed modulo segmentCount, so slice numbers grow without limit while their
      // slots are reused.
      int slot = GameState.firstVisible % GameState.segmentCount;

      do {
         this.project(GameState.gridVerts[slot][0], GameState.gridVerts[slot][1]);
         ++slot;
         slot %= GameState.segmentCount;
      } while(--remaining > 0);

      // currentSlice starts at the car's step and moves forward past slices at or nearer than the
      // horizon. The loop needs at least one slice beyond it.
      while(GameState.gridVerts[GameState.currentSlice % GameState.segmentCount][1].y <= GameState.horizon) {
         ++GameState.currentSlice;
      }

      int advance;
      // For each slice that dropped behind, one is appended after lastSlice, so the window keeps
      // slicesAhead slices ahead. Positions wrap at the loop length, loopLength.
      if((advance = GameState.currentSlice - GameState.firstVisible) > 0) {
         int startPos;
         // startPos is the position of the slice after maxSlice, taken before trackPos advances.
         if((startPos = trackPos + GameState.slicesAhead * GameState.sliceLength) > GameState.loopLength) {
            startPos -= GameState.loopLength;
         }

         trackPos += advance * GameState.sliceLength;
         if(trackPos > GameState.loopLength) {
            trackPos -= GameState.loopLength;
         }

         GameState.firstVisible = GameState.currentSlice;
         // The new slices take numbers after maxSlice and reuse the slots of the slices that
         // dropped behind.
         this.buildTrackSegments(startPos, GameState.maxSlice + 1, advance);
         GameState.maxSlice += advance;
         trackAheadPos = trackPos + GameState.slicesAhead * GameState.sliceLength;
         if(trackAheadPos > GameState.loopLength) {
            trackAheadPos -= GameState.loopLength;
         }

         // last starts at the old maxSlice, so this loop projects exactly the newly built slices.
         while(true) {
            ++last;
            if(last > GameState.maxSlice) {
               // minSlice keeps slicesBehind slices behind the first slice in view, for clipping at
               // the horizon.
               GameState.minSlice = GameState.firstVisible - GameState.slicesBehind;
               break;
            }

            slot = last % GameState.segmentCount;
            this.project(GameState.gridVerts[slot][0], GameState.gridVerts[slot][1]);
         }
      }

      // Reprojects slices below the old firstVisible down to minSlice, then clips and flattens the
      // visible range.
      while(true) {
         --first;
         if(first < GameState.minSlice) {
            GameState.startSlice = GameState.firstVisible - 1;

            // startSlice walks back from just before firstVisible while slices lie beyond the
            // horizon, stopping at minSlice. It normally ends on the last slice nearer than the
            // horizon.
            while(GameState.gridVerts[GameState.startSlice % GameState.segmentCount][1].y > GameState.horizon) {
               --GameState.startSlice;
               if(GameState.startSlice <= GameState.minSlice) {
                  break;
               }
            }

            int cur = GameState.startSlice % GameState.segmentCount;
            slot = (GameState.startSlice + 1) % GameState.segmentCount;
            GameState.scratchA.set(GameState.gridVerts[cur][1]);
            GameState.scratchB.set(GameState.gridVerts[slot][1]);
            int t;
            // t is where the depth crosses horizon between startSlice and the next slice. Depths
            // of horizon-10 and horizon+30 give t = 0.25, and the clip point lies a quarter of the
            // way along.
            t = FixedMath.div(GameState.horizon - GameState.scratchA.y, GameState.scratchB.y - GameState.scratchA.y);
            int clipX = GameState.scratchA.x + FixedMath.mul(t, GameState.scratchB.x - GameState.scratchA.x);
            int clipZ = GameState.scratchA.z + FixedMath.mul(t, GameState.scratchB.z - GameState.scratchA.z);
            GameState.gridVerts[cur][3].x = clipX;
            GameState.gridVerts[cur][3].z = clipZ;
            GameState.gridVerts[cur][3].y = GameState.viewDistance;
            // The clipped slice gets scale 1.0 in 16.16 and viewDistance as its depth.
            sliceScales[cur] = 65536;
            int lastSlot = GameState.maxSlice % GameState.segmentCount;

            // project the remaining slices onto the horizon plane
            do {
               cur = cur + 1;
               cur = cur % GameState.segmentCount;
               // factor is horizon over depth, so a slice at twice the horizon depth is drawn at
               // half scale.
               int factor = FixedMath.div(GameState.horizon, GameState.gridVerts[cur][1].y);
               GameState.gridVerts[cur][3].x = FixedMath.mul(GameState.gridVerts[cur][1].x, factor);
               GameState.gridVerts[cur][3].z = FixedMath.mul(GameState.gridVerts[cur][1].z, factor);
               sliceScales[cur] = factor;
               GameState.gridVerts[cur][3].y = FixedMath.mul(GameState.viewDistance, factor);
            } while(cur != lastSlot);

            return;
         }

         slot = first % GameState.segmentCount;
         this.project(GameState.gridVerts[slot][0], GameState.gridVerts[slot][1]);
      }
   }

   /**
    * Builds count consecutive slices into the gridVerts ring, starting at slice firstSlice and
    * sampling the track every sliceLength from pos. pos is 16.16 fixed point whose integer part is
    * the segment index, so 0x28000 starts halfway into segment 2. count must be at least one,
    * because the loop body always runs once.
    */
   private void buildTrackSegments(int pos, int firstSlice, int count) {
      // segmentIndex starts one low and t one whole unit high, so the first pass enters the
      // boundary branch and loads pos's own segment. pos 0x28000 gives segmentIndex 1 and t
      // 0x18000, then 2 and 0x8000.
      int segmentIndex = (pos >> 16) - 1;
      int sliceIndex = firstSlice;
      int slot = firstSlice % GameState.segmentCount;
      int prevSlot = (firstSlice - 1 + GameState.segmentCount) % GameState.segmentCount;
      int t = (pos & 0xffff) + 65536;
      currentSegment = segments[0];

      do {
         --count;
         // Each step crosses at most one segment boundary, which holds while sliceLength stays at or
         // below 65536.
         if(t >= 65536) {
            t -= 65536;
            ++segmentIndex;
            // Wrapping to segment 0 places the finish finishOffset slices after this slice, but
            // only while finishSlice is negative.
            if((segmentIndex %= segments.length) == 0 && GameState.finishSlice < 0) {
               GameState.finishSlice = sliceIndex + finishOffset;
            }

            // cubic coefficients of the current segment
            currentSegment = segments[segmentIndex];
            // The four control points in values are turned into power form for a cubic Bezier:
            // linear = 3(P1-P0), quad = 3(P2-2P1+P0) and cubic = P3-3P2+3P1-P0. 196608 is 3.0 in
            // 16.16.
            linearCoeff.set(currentSegment.values[3], currentSegment.values[4], currentSegment.values[5]).subtract(currentSegment.values[0], currentSegment.values[1], currentSegment.values[2]).scale(196608);
            quadCoeff.set(currentSegment.values[6], currentSegment.values[7], currentSegment.values[8]).subtract(currentSegment.values[3], currentSegment.values[4], currentSegment.values[5]).scale(196608).subtract(linearCoeff);
            cubicCoeff.set(currentSegment.values[9], currentSegment.values[10], currentSegment.values[11]).subtract(currentSegment.values[0], currentSegment.values[1], currentSegment.values[2]).subtract(linearCoeff).subtract(quadCoeff);
         }

         int t2;
         int t3 = FixedMath.mul(t2 = FixedMath.mul(t, t), t);
         // Evaluates P0 + linear*t + quad*t^2 + cubic*t^3 for this slice's point.
         GameState.gridVerts[slot][0].set(cubicCoeff).scale(t3).addScaled(quadCoeff, t2).addScaled(linearCoeff, t).add(currentSegment.values[0], currentSegment.values[1], currentSegment.values[2]);
         // The direction from the previous slice to this one is stored on the previous slice.
         GameState.gridVerts[prevSlot][2].set(GameState.gridVerts[slot][0]).subtract(GameState.gridVerts[prevSlot][0]).normalize();
         prevSlot = slot;
         slot = slot + 1;
         slot = slot % GameState.segmentCount;
         ++sliceIndex;
         t += GameState.sliceLength;
      } while(count > 0);

      // The last slice built has no successor yet, so it copies the direction of the slice before
      // it.
      int lastSlot = prevSlot;
      int beforeLast = (prevSlot - 1 + GameState.segmentCount) % GameState.segmentCount;
      GameState.gridVerts[lastSlot][2].set(GameState.gridVerts[beforeLast][2]);
   }

   /**
    * Finds the run of spawn points, from spawnFirst to spawnLast, whose positions fall within
    * viewLength of a start point slicesBehind slices behind trackPos. Both stay -1 when no point
    * qualifies, and updateSpawns then does nothing.
    */
   private void updateSpawnWindow() {
      int windowStart;
      // The window start wraps around the loop. With trackPos 0x8000 and slicesBehind slices
      // totalling 0x10000, it lands 0x8000 before loopLength.
      if((windowStart = trackPos - GameState.slicesBehind * GameState.sliceLength) < 0) {
         windowStart += GameState.loopLength;
      }

      int first;
      // The search resumes from the last spawnFirst, so it usually starts next to the window.
      if((first = spawnFirst) < 0) {
         first = 0;
         spawnFirst = 0;
      }

      int steps = 0;
      int found = 0;

      // Moves forward until a point falls inside the window, then backward while points stay
      // inside. spawnFirst therefore ends on the earliest point of the contiguous run.
      do {
         // Points behind the window start are measured one lap later. With loopLength 0x100000 and
         // windowStart 0xF0000, a point at 0x10000 counts as 0x110000, which is 0x20000 into the
         // window.
         if((spawnPoints[first].position < windowStart?spawnPoints[first].position + GameState.loopLength:spawnPoints[first].position) - windowStart < GameState.viewLength) {
            ++steps;
            spawnFirst = first;
            found = 1;
         } else if(found != 0) {
            break;
         }

         if(found != 0) {
            --first;
            if(first < 0) {
               first = spawnPoints.length - 1;
            }
         } else {
            ++first;
            if(first >= spawnPoints.length) {
               first = 0;
            }
         }

         ++steps;
      } while(steps < spawnPoints.length);

      if(found == 0) {
         spawnLast = -1;
         spawnFirst = -1;
      } else {
         // spawnLast resumes from its last value, or from the point after spawnFirst, and moves
         // forward while points stay in the window. It stops at the first point outside after a
         // hit, or on returning to spawnFirst.
         int last;
         if((last = spawnLast) < 0) {
            spawnLast = last = spawnFirst + 1;
            if(last >= spawnPoints.length) {
               spawnLast = 0;
               last = 0;
            }
         }

         int foundLast = 0;
         int lastSteps = 0;

         do {
            if((spawnPoints[last].position < windowStart?spawnPoints[last].position + GameState.loopLength:spawnPoints[last].position) - windowStart < GameState.viewLength) {
               spawnLast = last;
               foundLast = 1;
            } else if(foundLast != 0) {
               break;
            }

            ++last;
            if(last >= spawnPoints.length) {
               last = 0;
            }

            ++lastSteps;
         } while(lastSteps < spawnPoints.length && last != spawnFirst);

         // If no point after spawnFirst is inside, the window is that single point.
         if(foundLast == 0) {
            spawnLast = spawnFirst;
         }
      }

   }

   /**
    * Reads the view and projection settings, the palette, the glow tables and the ability tables
    * from the level header, in the file's fixed order; any change here must match the data layout.
    */
   public static final void loadHeader(DataReader reader) {
      GameState.slicesAhead = reader.readShort();
      GameState.slicesBehind = reader.readShort();
      GameState.frameTimer = reader.readInt();
      GameState.walkSpeed = reader.readInt();
      GameState.baseHeight = reader.readInt();
      GameState.horizon = reader.readInt();
      // nearPlane sits half a horizon beyond horizon: horizon 0x10000 gives 0x18000.
      GameState.nearPlane = GameState.horizon + (GameState.horizon >> 1);
      GameState.cameraX = reader.readInt();
      GameState.cameraY = reader.readInt();
      GameState.rangeLimit = reader.readInt();
      GameState.heightOffset = reader.readInt();
      GameState.alphaLevel = reader.readInt();
      GameState.frameTimer = GameState.frameTimer;
      GameState.followDistance = GameState.walkSpeed;
      GameState.baseHeight = GameState.baseHeight;
      GameState.horizonDepth = GameState.horizon;
      GameState.followHeight = GameState.cameraX;
      GameState.eyeHeight = GameState.cameraY;
      GameState.rangeLimit = GameState.rangeLimit;
      short count;
      palette = new int[count = reader.readShort()];

      int i;
      for(i = 0; i < count; ++i) {
         palette[i] = reader.readByte();
      }

      GameState.viewLength = reader.readInt();
      GameState.viewDistance = reader.readInt();
      Boss.stageWeights = Drawing.readBytes(reader);
      Boss.glowCount = Boss.stageWeights.length;
      // Values read and dropped keep the following fields in line with the stream.
      reader.readShort();
      // glowIndices has one more row than stageWeights, and that last row is not filled here.
      Boss.glowIndices = new int[Boss.glowCount + 1][];

      for(i = 0; i < Boss.glowCount; ++i) {
         int length;
         // A weight of n reads n-1 ints; a weight of 1 gets a one-element array holding 0.
         if((length = Boss.stageWeights[i] - 1) != 0) {
            Boss.glowIndices[i] = new int[length];

            for(int j = 0; j < length; ++j) {
               Boss.glowIndices[i][j] = reader.readInt();
            }
         } else {
            Boss.glowIndices[i] = new int[1];
            Boss.glowIndices[i][0] = 0;
         }
      }

      GameState.depthBuffer = Drawing.readIntArray(reader);
      reader.readInt();
      reader.readByte();
      GameState.spriteData = Drawing.readBytes(reader);
      GameState.tileSet = Drawing.readBytes(reader);
      GameState.lineWidths = Drawing.readShorts(reader);
      GameState.paletteB = Drawing.readShorts(reader);
      GameState.paletteA = Drawing.readBytes(reader);
      GameState.pathFlags = Drawing.readBytes(reader);
      GameState.objectTypes = Drawing.readBytes(reader);
      GameState.yawAngle = -128;
      GameState.levelIds = Drawing.readBytes(reader);
      GameState.xpThresholds = Drawing.readIntArray(reader);
      GameState.upgradeCosts = Drawing.readBytes(reader);
      // The slice ring holds slicesAhead slices ahead plus slicesBehind slices behind.
      GameState.segmentCount = GameState.slicesAhead + GameState.slicesBehind;
      // sliceLength is the track distance per slice. viewLength 0x40000 over 16 slices gives
      // 0x4000, a quarter segment.
      GameState.sliceLength = GameState.viewLength / GameState.slicesAhead;
      if(GameState.segmentCount > 32) {
         (new StringBuffer("---ERROR ! TOO MANY ROADPOINTS (")).append(GameState.segmentCount).append(") !!! MAX ALLOWED: ").append(32).toString();
      }

   }

   /**
    * Reads count records of the given kind and turns each record's resource id into an index into
    * resourceIds, collecting each distinct id once.
    */
   private int[][] readIndexed(int kind, Vector resourceIds, DataReader reader) {
      short count;
      int[][] records = new int[count = reader.readShort()][];

      for(int i = 0; i < count; ++i) {
         // Each record is sized by sizeTable for its kind before readRecord fills it.
         records[i] = new int[sizeTable[kind]];
         readRecord(kind, records[i], reader);
         Integer key = new Integer(records[i][0]);
         // replace the resource id by its index in resourceIds
         if(!resourceIds.contains(key)) {
            resourceIds.addElement(key);
            // For example, ids 7, 3, 7 become 0, 1, 0 with resourceIds holding 7 and 3. This is the
            // order in which loadResources loads the meshes.
            records[i][0] = resourceIds.size() - 1;
         } else {
            records[i][0] = resourceIds.indexOf(key);
         }
      }

      return records;
   }

   /**
    * Reads the spline segments, the spawn points and the scenery intervals in that order, and sets
    * loopLength.
    */
   private void loadSegments(DataReader reader) {
      short segmentCount = reader.readShort();
      segments = new Matrix3x4[segmentCount];

      int i;
      for(i = 0; i < segmentCount; ++i) {
         segments[i] = (new Matrix3x4()).readFrom(reader);
         (new StringBuffer("segment: ")).append(i).append(" of ").append(segmentCount).toString();
      }

      // loopLength is the loop length in 16.16 segments.
      GameState.loopLength = segmentCount << 16;
      // The last segment's end point is overwritten with the first segment's start, so the spline
      // closes into a loop.
      segments[segmentCount - 1].values[9] = segments[0].values[0];
      segments[segmentCount - 1].values[10] = segments[0].values[1];
      segments[segmentCount - 1].values[11] = segments[0].values[2];
      // Spawn points are kept in file order; updateSpawnWindow treats the array as circular.
      short pointCount = reader.readShort();
      spawnPoints = new SpawnPoint[pointCount];

      for(i = 0; i < pointCount; ++i) {
         spawnPoints[i] = (new SpawnPoint()).read(reader);
      }

      short intervalCount = reader.readShort();
      effects = new SpriteData[intervalCount];

      for(i = 0; i < intervalCount; ++i) {
         effects[i] = (new SpriteData()).readHeader(reader);
         // Bounds at or past loopLength are wrapped once: 0x110000 with loopLength 0x100000
         // becomes 0x10000.
         if(effects[i].start >= GameState.loopLength) {
            effects[i].start -= GameState.loopLength;
         }

         if(effects[i].end >= GameState.loopLength) {
            effects[i].end -= GameState.loopLength;
         }

         (new StringBuffer("interval: ")).append(i).append(" of ").append(intervalCount).toString();
      }

   }

   /**
    * Every kind reads a short id into [0] and three ints into [1] to [3], then its own fields, and
    * ends with a byte in [4]. The read order, including [6] after [7], must match the file.
    */
   private static void readRecord(int kind, int[] record, DataReader reader) {
      record[0] = reader.readShort();
      record[1] = reader.readInt();
      record[2] = reader.readInt();
      record[3] = reader.readInt();
      // Kind 0 also reads the three angle pairs [8] to [13] used by buildCreatures, plus [5], [7]
      // and the scale [6]; kind 1 reads [5], [7] and [6]; kind 2 reads one byte into [5].
      switch(kind) {
      case 0:
         record[8] = reader.readInt();
         record[9] = reader.readInt();
         record[10] = reader.readInt();
         record[11] = reader.readInt();
         record[12] = reader.readInt();
         record[13] = reader.readInt();
         record[5] = reader.readShort();
         record[7] = reader.readShort();
         record[6] = reader.readInt();
         break;
      case 1:
         record[5] = reader.readShort();
         record[7] = reader.readShort();
         record[6] = reader.readInt();
         break;
      case 2:
         record[5] = reader.readByte();
         break;
      default:
         break;
      }

      record[4] = reader.readByte();
   }

   /**
    * Reads the level body: sky mesh, player car ids, tagged options, interval templates and
    * per-tier tables. It must follow loadSegments, because it fills the intervals that
    * loadSegments created.
    */
   private void loadLevel(DataReader reader) {
      // Default floor and wall speeds, replaced by options 2 and 3.
      floorSpeeds = new int[]{0x10000, 0x20000};
      wallSpeeds = new int[]{0x40000, 0x80000};
      roadTextureId = reader.readShort();
      byte skyMeshId = reader.readByte();
      // The sky mesh path is resource path 1 followed by the id read from the stream.
      DataReader meshReader = Platform.openResource(new StringBuffer(String.valueOf(SpriteData.resourcePaths[1])).append(skyMeshId).toString());
      currentModel = new MeshData();
      GameState.readModel(meshReader, currentModel);
      meshReader.close();
      effectKind = reader.readByte();
      reader.readByte();
      reader.readByte();
      reader.readByte();
      finishOffset = reader.readByte();
      playerCarId = reader.readByte();
      playerPaintId = reader.readByte();
      playerWheelId = reader.readByte();
      playerSkinId = reader.readByte();
      trackFlags = reader.readShort();

      // Each option is a tag byte followed by its value; unknown tags consume nothing more.
      short optionCount = reader.readShort();
      for(int i = 0; i < optionCount; ++i) {
         short imageId;
         switch(reader.readByte()) {
         case 0:
            // The menu's loaded background is reused when its id matches. Otherwise it is
            // replaced, so GameMenu keeps the one in use.
            if((imageId = reader.readShort()) == GameMenu.currentBackgroundId && GameMenu.currentBackground != null) {
               skyImage = defaultSkyImage = GameMenu.currentBackground;
            } else {
               GameMenu.currentBackground = null;
               Image2 image = GameMenu.loadBackground(imageId);
               defaultSkyImage = image;
               skyImage = image;
               GameMenu.currentBackground = image;
            }
            break;
         case 1:
            groundImage = defaultGroundImage = GameMenu.loadBackground(reader.readShort());
            break;
         case 2:
            floorSpeeds = Drawing.readIntArray(reader);
            break;
         case 3:
            wallSpeeds = Drawing.readIntArray(reader);
            break;
         case 4:
            roadsideColors = Drawing.readIntArray(reader);
            break;
         case 5:
            GameState.sideMissionXp = reader.readShort();
            break;
         case 6:
            GameState.mainMissionXp = reader.readShort();
            break;
         default:
            break;
         }
      }

      if(skyImage != null) {
         skyImage.getHeight();
      }

      floorTileWidth = skyImage != null?skyImage.getWidth():0;
      if(groundImage != null) {
         groundImage.getHeight();
      }

      wallTileWidth = groundImage != null?groundImage.getWidth():0;
      // Without option 4, every slice gets the level ground color.
      if(roadsideColors == null) {
         roadsideColors = new int[GameState.segmentCount];

         for(int i = 0; i < roadsideColors.length; ++i) {
            roadsideColors[i] = GameState.groundColor;
         }
      }

      short templateCount;
      // Templates are read in order, and each interval copies the template named by its
      // templateIndex.
      SpriteData[] templates = new SpriteData[templateCount = reader.readShort()];

      for(int i = 0; i < templateCount; ++i) {
         (new StringBuffer("reading int ")).append(i).append(" of ").append(templateCount).toString();
         templates[i] = (new SpriteData()).readBody(reader);
      }

      for(int i = 0; i < effects.length; ++i) {
         SpriteData.copyFrom(templates[effects[i].templateIndex], effects[i]);
      }

      // The 41-entry tables are allocated once and kept across levels; each level overwrites the
      // table ids it lists.
      if(GameState.tableInts == null) {
         GameState.tableInts = new int[41][];
      }

      if(GameState.tableBytes == null) {
         GameState.tableBytes = new byte[41][];
      }

      if(GameState.tableShorts == null) {
         GameState.tableShorts = new short[41][];
      }

      short tableCount = reader.readShort();

      for(int i = 0; i < tableCount; ++i) {
         byte tableId = reader.readByte();
         int[] values = Drawing.readIntArray(reader);
         GameState.tableInts[tableId] = values;
         short entryCount = reader.readShort();

         for(int j = 0; j < entryCount; ++j) {
            switch(reader.readByte()) {
            case 0:
               byte[] ids = Drawing.readBytes(reader);
               GameState.tableBytes[tableId] = ids;

               // Every sprite id listed in a byte table is retained here; releaseAll releases the
               // same ids.
               for(int k = 0; k < ids.length; ++k) {
                  Animation.retain(ids[k]);
               }
               break;
            case 1:
               GameState.tableShorts[tableId] = Drawing.readShorts(reader);
               break;
            default:
               break;
            }
         }
      }

      int speedScale = FixedMath.mul(13000, Boss.gearSpeeds[Boss.gearCount - 1]);
      FixedMath.div(floorSpeeds.length << 16, speedScale);
      FixedMath.div(wallSpeeds.length << 16, speedScale);
   }

   /**
    * Loads one mesh per distinct id, in resourceIds order, so a record's index from readIndexed
    * selects the right mesh. The path is resourcePaths[kind] followed by the id.
    */
   private MeshData[] loadResources(int kind, Vector resourceIds) {
      int size;
      MeshData[] meshes = new MeshData[size = resourceIds.size()];

      for(int i = 0; i < size; ++i) {
         DataReader reader = Platform.openResource(new StringBuffer(String.valueOf(SpriteData.resourcePaths[kind])).append(resourceIds.elementAt(i).toString()).toString());
         meshes[i] = new MeshData();
         GameState.readModelVersioned(reader, meshes[i], kind);
         reader.close();
      }

      return meshes;
   }

   /**
    * Builds one Creature per kind 0 record into row 0 of objectsByType, giving each its own
    * rotated and scaled copy of its mesh's vertices.
    */
   private void buildCreatures(int[][] records, MeshData[] meshes) {
      int count = records.length;
      objectsByType[0] = new Entity[count];
      for(int i = 0; i < count; ++i) {
         Creature creature = (Creature)(objectsByType[0][i] = new Creature((byte)0));

         MeshData mesh;
         // Vertices are stored as x, y, z triples.
         int vertexCount = (mesh = meshes[records[i][0]]).vertices.length / 3;
         creature.vertices = new int[vertexCount * 3];
         creature.position.x = records[i][1];
         creature.position.y = records[i][2];
         creature.position.z = records[i][3];
         creature.unitScale = records[i][6];
         creature.tier = (byte)records[i][4];

         // rotate each vertex by the record's angles, then scale it
         for(int v = 0; v < vertexCount; ++v) {
            creature.vertices[v * 3] = mesh.vertices[v * 3];
            // Rotates about x, using [8] as the sine and [9] as the cosine of the angle.
            creature.vertices[v * 3 + 1] = FixedMath.mul(mesh.vertices[v * 3 + 1], records[i][9]) - FixedMath.mul(mesh.vertices[v * 3 + 2], records[i][8]);
            creature.vertices[v * 3 + 2] = FixedMath.mul(mesh.vertices[v * 3 + 1], records[i][8]) + FixedMath.mul(mesh.vertices[v * 3 + 2], records[i][9]);
            // Rotates about y with the [10] and [11] pair.
            int rx = FixedMath.mul(creature.vertices[v * 3], records[i][11]) + FixedMath.mul(creature.vertices[v * 3 + 2], records[i][10]);
            int ry = creature.vertices[v * 3 + 1];
            int rz = -FixedMath.mul(creature.vertices[v * 3], records[i][10]) + FixedMath.mul(creature.vertices[v * 3 + 2], records[i][11]);
            // Rotates about z with the [12] and [13] pair.
            creature.vertices[v * 3] = FixedMath.mul(rx, records[i][13]) - FixedMath.mul(ry, records[i][12]);
            creature.vertices[v * 3 + 1] = FixedMath.mul(rx, records[i][12]) + FixedMath.mul(ry, records[i][13]);
            creature.vertices[v * 3 + 2] = rz;
            // Scales by unitScale from [6] after all three rotations.
            creature.vertices[v * 3] = FixedMath.mul(creature.vertices[v * 3], creature.unitScale);
            creature.vertices[v * 3 + 1] = FixedMath.mul(creature.vertices[v * 3 + 1], creature.unitScale);
            creature.vertices[v * 3 + 2] = FixedMath.mul(creature.vertices[v * 3 + 2], creature.unitScale);
         }

         creature.faceIndices = mesh.faces;
         int length = creature.faceIndices.length;
         creature.faceOrder = new byte[length];

         // Faces start in file order; faceOrder is the permutation used for sorting and faceDepths
         // the matching depth buffer.
         for(byte f = 0; f < length; ++f) {
            creature.faceOrder[f] = f;
         }

         creature.faceDepths = new int[length];
         creature.radius = mesh.radius;
         int frames;
         // A positive [5] makes the creature cycle through the mesh's color tables. Values that
         // the byte cast turns to 0, such as 256, become a cycle of 1.
         if((frames = records[i][5]) > 0) {
            creature.colorTables = mesh.colors;
            creature.colorCycle = (byte)frames;
            if(creature.colorCycle == 0) {
               creature.colorCycle = 1;
            }
         } else {
            // With [5] of 0, the creature takes the mesh's first color set.
            creature.defaultColors = mesh.colors[frames];
         }
      }

   }

   /**
    * Builds road rows from up to to: row i is 10 + 3i pixels wide and is a horizontal stretch of
    * texture row i modulo the texture height.
    */
   private void buildSprites(int from, int to) {
      int[] rowPixels = new int[450];
      int width = backgroundImage.getWidth();
      int height = backgroundImage.getHeight();

      for(int i = from; i < to; ++i) {
         int length = 10 + i * 3;
         // step is width over length in 16.16, so each output pixel takes the nearest source
         // column. Row 0 has 10 pixels and row 145 has 445, within the 450 pixel buffer.
         int step = FixedMath.div(width << 16, length << 16);
         int column = i % height;

         for(int j = 0; j < length; ++j) {
            int sourceX = FixedMath.mul(j << 16, step) >> 16;
            backgroundImage.copyPixels(rowPixels, j, 1, sourceX, column, 1, 1);
         }

         roadSprites[i] = Platform.createRgbImage(rowPixels, length, 1, false);
      }

      // The texture is dropped after the chunk that ends at row 146.
      if(to == 146) {
         backgroundImage = null;
      }

   }

   /**
    * Runs one loading phase per call and returns true when loading is done.
    */
   public final boolean onReset() {
      super.onReset();
      return this.runLoadStep();
   }

   /**
    * One phase per call. Phases 4 to 8 read the level stream in file order, and the order of later
    * phases matters: computeLevelStats needs the objects, startRace needs the track, and phase 20
    * creates the shots and aimTarget used by every tick. Phases not listed do nothing but advance.
    */
   private boolean runLoadStep() {
      Vector resourceIds = new Vector<>();
      switch(loadPhase) {
      // While running is set, onUpdate draws nothing.
      case 0:
         GameState.running = true;
         GameMenu.releaseMenuImages();
         Platform.markDirty();
         break;
      case 1:
      case 21:
         Platform.collectGarbage();
         Platform.sleep(150);
         break;
      case 2:
         trackPos = 0;
         break;
      case 3:
         int level = GameState.stage;
         GameMenu.applyDifficulty();
         Boss.computeLimits((byte)0, (byte)0);
         // The level file name is "/l" followed by the stage number.
         resourceStream = Platform.openResource(String.valueOf((new StringBuffer("/l")).append(level)));
         GameState.maxVertices = 0;
         objectsByType = new Entity[typeCount][];
         break;
      // Phases 4, 5 and 6 each read one record kind, load its distinct meshes and build the
      // objects. resourceIds is emptied between kinds.
      case 4:
         int[][] objectRecords = this.readIndexed(0, resourceIds, resourceStream);
         MeshData[] objectMeshes = this.loadResources(0, resourceIds);
         resourceIds.removeAllElements();
         this.buildCreatures(objectRecords, objectMeshes);
         break;
      case 5:
         int[][] sceneryRecords = this.readIndexed(1, resourceIds, resourceStream);
         MeshData[] sceneryMeshes = this.loadResources(1, resourceIds);
         resourceIds.removeAllElements();
         this.buildObjects(sceneryRecords, sceneryMeshes);
         break;
      case 6:
         int[][] enemyRecords = this.readIndexed(2, resourceIds, resourceStream);
         MeshData[] enemyMeshes = this.loadResources(2, resourceIds);
         resourceIds.removeAllElements();
         this.buildEnemies(enemyRecords, enemyMeshes);
         break;
      case 7:
         this.loadSegments(resourceStream);
         break;
      case 8:
         this.loadLevel(resourceStream);
         resourceStream.close();
         resourceStream = null;
         break;
      // The shared projection buffer is sized by GameState.maxVertices, which phase 3 reset to 0.
      case 9:
         projectedVerts = new Vector3[GameState.maxVertices];

         for(int i = 0; i < GameState.maxVertices; ++i) {
            projectedVerts[i] = new Vector3();
         }
         break;
      case 10:
         this.loadHud();
         break;
      // Every object gets update before the level totals are counted and the race is set up.
      case 12:
         for(int i = 0; i < objectsByType.length; ++i) {
            if(objectsByType[i] != null) {
               for(int j = 0; j < objectsByType[i].length; ++j) {
                  if(objectsByType[i][j] != null) {
                     objectsByType[i][j].update();
                  }
               }
            }
         }

         this.computeLevelStats();
         this.startRace();
         loadStep = 0;
         roadSprites = new Image2[146];
         break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
         // The six phases split the 146 rows into chunks 0-24, 24-48, 48-73, 73-97, 97-121 and
         // 121-146.
         buildSprites(146 * loadStep / 6, 146 * (loadStep + 1) / 6);
         ++loadStep;
         break;
      case 19:
         Animation.flushUnused();
         break;
      case 20:
         byte secondaryDamage = 0;
         if(GameState.abilityLevels[1] != -1) {
            secondaryDamage = GameState.tileSet[3 * GameState.abilityLevels[1] + 1];
         }

         // Shot damage is scaled by damagePercent: a base of 40 at 150 percent gives 60. With slot
         // 1 empty, the secondary shot does 0 damage.
         primaryShot = new Unit((byte)2, (byte)29, GameState.player, GameState.spriteData[2 * GameState.abilityLevels[0] + 1] * GameMenu.damagePercent / 100);
         secondaryShot = new Unit((byte)2, (byte)30, GameState.player, secondaryDamage * GameMenu.damagePercent / 100);
         sparkEffect = new BossActor((byte)6);
         sparkEffect.update();
         aimTarget = new Unit((byte)2);
         // Slots 0 to 14 all use effectKind and the first sprite id of its table.
         this.effectPool = new BossActor[16];

         for(int i = 0; i < 15; ++i) {
            this.effectPool[i] = new BossActor();
            this.effectPool[i].tier = effectKind;
            this.effectPool[i].spriteId = GameState.tableBytes[effectKind][0];
            this.effectPool[i].update();
         }

         if(GameState.stage == 11) {
            this.effectPool[15] = new BossActor();
            this.effectPool[15].tier = 37;
            this.effectPool[15].spriteId = GameState.tableBytes[37][0];
            this.effectPool[15].update();
         }

         // All 40 spark ints start at 0 and the parity tick restarts.
         sparkParticles = new int[40];
         particleTick = 0;

         for(int i = 0; i < sparkParticles.length; ++i) {
            sparkParticles[i] = 0;
         }

         // Slope offsets are spread around zero. particleMinDistance is a quarter of the screen width and
         // particleMaxDistance a twelfth more, so 240 pixels give 60 and 80.
         particleRange = 4096;
         particleHalfRange = particleRange / 2;
         particleMinDistance = GameCanvasBase.screenWidth >> 2;
         particleMaxDistance = GameCanvasBase.screenWidth / 4 + GameCanvasBase.screenWidth / 12;
         particleCenterX = GameCanvasBase.screenWidth >> 1;
         particleCenterY = GameCanvasBase.screenHeight >> 1;
         break;
      case 22:
         TextScroller.clear();
         GameState.running = false;
         // endTimer -1 starts the race; this phase returns true without advancing loadPhase.
         GameState.endTimer = -1;
         return true;
      default:
         break;
      }

      ++loadPhase;
      return false;
   }

   /**
    * Loads the road texture for buildSprites and the HUD icons for stages 4 and 11.
    */
   private final void loadHud() {
      backgroundImage = GameMenu.loadBackground(roadTextureId);
      if(GameState.stage == 4) {
         GameState.statusIcon = GameMenu.loadIcon(9);
         GameState.progressMax = 0;
      } else if(GameState.stage == 11) {
         GameState.statusIcon = GameMenu.loadIcon(9);
         GameState.progressFrame = GameMenu.loadIcon(10);
         GameState.progressFull = GameMenu.loadIcon(11);
         GameState.progressMax = GameState.tableInts[18][9];
         GameState.progressHeight = GameState.progressFrame.getHeight();
         GameState.progressTotal = GameState.progressFrame.getWidth();
      }

   }

   /**
    * Drops every level object and image. Active entities are returned to their spawn slots first,
    * so the slot loop below reaches every entity and clears its cache.
    */
   private void releaseAll() {
      currentModel = null;
      GameState.statusIcon = null;
      GameState.progressFrame = null;
      GameState.progressFull = null;
      defaultSkyImage = null;
      skyImage = null;
      groundImage = null;
      defaultGroundImage = null;
      primaryShot.clearCache();
      primaryShot = null;
      secondaryShot.clearCache();
      secondaryShot = null;
      sparkEffect.clearCache();
      sparkEffect = null;
      aimTarget.clearCache();
      aimTarget = null;

      int i;
      int j;
      // Releases the same sprite ids that loadLevel retained from the byte tables.
      for(i = 0; i < GameState.tableBytes.length; ++i) {
         if(GameState.tableBytes[i] != null) {
            for(j = 0; j < GameState.tableBytes[i].length; ++j) {
               Animation.release(GameState.tableBytes[i][j]);
            }
         }
      }

      GameState.renderList.release();
      GameState.renderList = null;
      GameState.survivingEntities.release();
      GameState.survivingEntities = null;

      Entity entity;
      for(i = 0; i < GameState.activeEntities.size; ++i) {
         if((entity = GameState.activeEntities.get(i)) != null && entity.slotType >= 0) {
            objectsByType[entity.slotType][entity.slotIndex] = entity;
            entity.slotIndex = -1;
            entity.slotType = -1;
         }
      }

      GameState.activeEntities.release();
      GameState.activeEntities = null;

      for(i = 0; i < spawnPoints.length; ++i) {
         spawnPoints[i] = null;
      }

      spawnPoints = null;

      for(i = 0; i < objectsByType.length; ++i) {
         if(objectsByType[i] != null) {
            for(j = 0; j < objectsByType[i].length; ++j) {
               if(objectsByType[i][j] != null) {
                  objectsByType[i][j].clearCache();
               }

               objectsByType[i][j] = null;
            }
         }
      }

      objectsByType = null;

      for(i = 0; i < this.effectPool.length; ++i) {
         if(this.effectPool[i] != null) {
            this.effectPool[i].clearCache();
            this.effectPool[i] = null;
         }
      }

      this.effectPool = null;
      if(roadSprites != null) {
         for(i = 0; i < roadSprites.length; ++i) {
            roadSprites[i] = null;
         }

         roadSprites = null;
      }

      if(segments != null) {
         for(i = 0; i < segments.length; ++i) {
            segments[i].clear();
            segments[i] = null;
         }

         segments = null;
      }

      if(GameState.gridVerts != null) {
         for(i = 0; i < GameState.gridVerts.length; ++i) {
            if(GameState.gridVerts[i] != null) {
               for(j = 0; j < GameState.gridVerts[i].length; ++j) {
                  GameState.gridVerts[i][j] = null;
               }

               GameState.gridVerts[i] = null;
            }
         }

         GameState.gridVerts = null;
      }

      sliceScales = null;
      if(effects != null) {
         for(i = 0; i < effects.length; ++i) {
            effects[i].clearArrays();
            effects[i] = null;
         }

         effects = null;
      }

      leftLine = null;
      topLine = null;
      rightLine = null;
      bottomLine = null;
      sideA = null;
      sideB = null;
      iconEffect = null;
      extraEffect = null;
      horizonEffect = null;
   }

   /**
    * Releases level data, then lets Animation drop sprites no longer retained.
    */
   public final void onPause() {
      super.onPause();
      this.releaseAll();
      Animation.flushUnused();
   }

   /**
    * Returns 2 plus the highest xpThresholds index whose threshold points exceed, or 1 if none.
    * Thresholds 100 and 300 give 1 for 50, 2 for 250 and 3 for 400.
    */
   public static int levelForXp(int points) {
      // The comparison is strict: a score equal to a threshold does not reach the next level.
      int level = 1;

      for(byte i = 0; i < GameState.xpThresholds.length; ++i) {
         if(points > GameState.xpThresholds[i]) {
            level = i + 2;
         }
      }

      return level;
   }

   /**
    * Outside trial mode, every call halves the stored reward and rounds it to ten, so it shrinks
    * from call to call: 250 becomes 130, then 70. Each case sets sideMissionDone from its own
    * condition and adds the reward only below rank level 14.
    */
   public static void checkAchievement(int id) {
      // The halving happens on every call, even for id 0.
      if(!GameMenu.inCampaign) {
         GameState.sideMissionXp /= 2;
         GameState.sideMissionXp = (short)roundToTen(GameState.sideMissionXp);
      }

      switch(id) {
      // Id 0 leaves sideMissionDone and the score unchanged.
      case 0:
         break;
      case 1:
         if(!GameState.paused) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 2:
         if(GameState.levelFragments == GameState.maxDataCollected) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 3:
         if(GameState.phase >= 20) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 4:
         if(!GameState.muted) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 5:
         if(!GameState.soundOn) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 6:
         if(GameState.minLevel == GameState.ammoCount) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      // Case 7 checks the same condition as case 5 but records index 8.
      case 7:
         if(!GameState.soundOn) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[8] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 8:
         if(GameState.levelFragments == GameState.maxDataCollected) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      // Case 9 compares maxLevel with the healthRegen total from computeLevelStats and records
      // index 6.
      case 9:
         if(GameState.maxLevel == GameState.healthRegen) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[6] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      case 10:
         if(GameState.levelKills == GameState.maxEnemiesKilled) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
         break;
      // Needs every entry of visitedLevels, which fireSelectedWeapon sets once per weapon type
      // used.
      case 11:
         boolean allVisited = true;

         for(int i = 0; i < GameState.visitedLevels.length; ++i) {
            if(!GameState.visitedLevels[i]) {
               allVisited = false;
               break;
            }
         }

         if(allVisited) {
            GameState.sideMissionDone = true;
            GameState.sideMissionsByLevel[id - 1] = true;
            if(GameState.playerLevel < 14) {
               GameState.score += GameState.sideMissionXp;
            }
         } else {
            GameState.sideMissionDone = false;
         }
      }
   }

   /**
    * Outside trial mode, points are halved and rounded to ten, so 75 becomes 40. At rank level 14
    * only the counters change. Type 0 feeds killXp and levelKills, and type 1 feeds
    * fragmentXp, levelFragments and the status text.
    */
   public static void addScore(int points, int type) {
      // points / 2 is integer division before rounding: 75 gives 37, which rounds to 40.
      if(!GameMenu.inCampaign) {
         points = roundToTen(points / 2);
      }

      // Below level 14, points count toward score and trigger the level-up checks; at 14, only the
      // counters move.
      if(GameState.playerLevel < 14) {
         if(type == 0) {
            GameState.killXp += points;
            GameState.score += points;
            GameState.upgradeCost = points;
            ++GameState.levelKills;
            GameState.alertY = 100;
            GameState.rank = 25;
         } else if(type == 1) {
            GameState.fragmentXp += points;
            GameState.score += points;
            GameState.upgradeCost = points;
            ++GameState.levelFragments;
            GameState.alertY = 100;
            GameState.rank = 25;
            GameState.statusText = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(GameState.levelFragments)))).append("/").append(GameState.maxDataCollected));
         }

         // Crossing a threshold sets the upgrade flags and raises playerLevel to the level the new
         // score reaches.
         if(GameState.playerLevel >= levelForXp(GameState.score)) {
            GameState.upgradeAvailable = false;
         } else {
            GameMenu.nextLevelReady = true;
            GameState.upgradeAvailable = true;
            // levelsGained gains one per level crossed, so a single score jump over two thresholds
            // adds 2.
            GameState.levelsGained += levelForXp(GameState.score) - GameState.playerLevel;
            GameState.playerLevel = levelForXp(GameState.score);
            // Reaching level 14 grants one upgrade point; at level 14 later points no longer add
            // score.
            if(GameState.playerLevel == 14) {
               ++GameState.upgradePoints;
            }
         }
      } else if(type == 0) {
         ++GameState.levelKills;
      } else if(type == 1) {
         ++GameState.levelFragments;
         GameState.statusText = String.valueOf((new StringBuffer(String.valueOf(String.valueOf(GameState.levelFragments)))).append("/").append(GameState.maxDataCollected));
      }

   }

   /**
    * Derives each slot's full reload and effect values from its ability level, then counts the
    * level's enemies, fragments and tier totals used by the achievements and the status text.
    */
   private void computeLevelStats() {
      byte slot0 = GameState.abilityLevels[0];
      // Reloads are scaled by reloadPercent: 30 at 80 percent gives 24. Each table stores several
      // values per level, so the level is multiplied by the row size.
      GameState.reloadTotals[0] = GameState.spriteData[2 * slot0] * GameMenu.reloadPercent / 100;
      byte slot1;
      if((slot1 = GameState.abilityLevels[1]) != -1) {
         GameState.reloadTotals[1] = GameState.tileSet[3 * slot1] * GameMenu.reloadPercent / 100;
         // sparkCount is 100 times the table value, shifted left by 6. seed is the squared length
         // of a vector with all three parts equal to sparkCount, and it limits weapon type 5's
         // range.
         GameState.sparkCount = 100 * GameState.tileSet[3 * slot1 + 2];
         GameState.sparkCount <<= 6;
         GameState.seed = FixedMath.squaredLength3(GameState.sparkCount, GameState.sparkCount, GameState.sparkCount);
      }

      byte slot2;
      if((slot2 = GameState.abilityLevels[2]) != -1) {
         GameState.reloadTotals[2] = GameState.lineWidths[4 * slot2] * GameMenu.reloadPercent / 100;
         GameState.recoilOffsets[0] = GameState.lineWidths[4 * slot2 + 2];
      }

      byte slot3;
      if((slot3 = GameState.abilityLevels[3]) != -1) {
         GameState.reloadTotals[3] = GameState.paletteA[2 * slot3] * GameMenu.reloadPercent / 100;
         GameState.recoilOffsets[1] = GameState.paletteA[2 * slot3 + 1];
      }

      byte slot4;
      if((slot4 = GameState.abilityLevels[4]) != -1) {
         GameState.reloadTotals[4] = GameState.paletteB[3 * slot4] * GameMenu.reloadPercent / 100;
         GameState.recoilOffsets[2] = GameState.paletteB[3 * slot4 + 2];
      }

      // The totals are rebuilt from scratch for each level.
      GameState.maxEnemiesKilled = 0;
      GameState.maxDataCollected = 0;
      GameState.killXpTotal = 0;
      GameState.ammoCount = 0;
      GameState.healthRegen = 0;

      for(int i = 0; i < objectsByType.length; ++i) {
         if(objectsByType[i] != null) {
            for(int j = 0; j < objectsByType[i].length; ++j) {
               if(objectsByType[i][j] != null) {
                  // Tiers 9 to 17 are enemies and add their tableShorts kill value. 9 and 10 also
                  // count toward healthRegen and 16 and 17 toward ammoCount, the totals checked by
                  // achievements 9 and 6.
                  switch(objectsByType[i][j].tier) {
                  case 9:
                  case 10:
                     GameState.killXpTotal += GameState.tableShorts[objectsByType[i][j].tier][2];
                     ++GameState.maxEnemiesKilled;
                     ++GameState.healthRegen;
                     break;
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                     GameState.killXpTotal += GameState.tableShorts[objectsByType[i][j].tier][2];
                     ++GameState.maxEnemiesKilled;
                     break;
                  case 16:
                  case 17:
                     GameState.killXpTotal += GameState.tableShorts[objectsByType[i][j].tier][2];
                     ++GameState.maxEnemiesKilled;
                     ++GameState.ammoCount;
                     break;
                  // Tier 38 objects are the data fragments shown as the denominator of the status
                  // text.
                  case 38:
                     ++GameState.maxDataCollected;
                  }
               }
            }
         }
      }

   }

   /**
    * Rounds half up to a multiple of ten: 125 gives 130 and 124 gives 120.
    */
   public static int roundToTen(int value) {
      return (value + 5) / 10 * 10;
   }

   // selection sort of the render list by view depth
   private static void sortRenderList() {
      // Orders by ascending viewPos.y, so index 0 ends up with the smallest depth. Equal depths
      // keep no guaranteed order.
      int count = GameState.renderList.size;

      for(int i = 0; i < count - 1; ++i) {
         int minDepth = GameState.renderList.get(i).viewPos.y;
         int minIndex = i;

         for(int j = i + 1; j < count; ++j) {
            int depth;
            if((depth = GameState.renderList.get(j).viewPos.y) < minDepth) {
               minDepth = depth;
               minIndex = j;
            }
         }

         // A swap happens only when a smaller depth was found later in the list.
         if(minIndex > i) {
            GameState.renderList.swap(i, minIndex);
         }
      }

   }
}
