/*
 * Plays levels of the game in MicroEmulator to check driving, failing and retrying, the pause
 * menu, every ability and enemy steering, and also tests FixedMath and Vector3 and loads every
 * campaign stage. The helpers build on each other: playFirstLevel empties the store and boots,
 * then playFromMainMenu walks Play, the tutorial offer, the difficulty and the briefing and polls
 * racing() until the level runs. Keys go either through Emulator.press and type, or through raw
 * down and up calls so a key can stay held across a sleep. Values are read by "Class.field" name,
 * gi for statics and pi for the current player car. Tests force situations such as losing health
 * by writing fields through reflection. Fixed-point numbers are 16.16, with F being 1.0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 5 and 16 (driving, failing and pausing a level), and the rules they rest on. */
public class PlayJobsTest {
    /**
     * 1.0 in the game's 16.16 fixed-point format.
     */
    static final int F = 65536;

    @After
    public void stopGame() {
        Emulator.stop();
    }

    static int gi(String classDotField) {
        // Goes through Number so byte, short and int fields all read the same way.
        return ((Number) Emulator.get(classDotField)).intValue();
    }

    static int pi(String field) {
        // Reads GameState.player again on every call, so after a retry it reads the new car, not a
        // stale one.
        return ((Number) Emulator.get(Emulator.get("GameState.player"), field)).intValue();
    }

    static void until(String what, long millis, Callable<Boolean> c) {
        Emulator.waitFor(what, millis, c);
    }

    static void waitShowing(final String field) {
        // field is final so the anonymous Callable can read it.
        until(field, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.showing(field);
            }
        });
    }

    /** True once the level scene runs (stage 22, the start delay over). */
    static boolean racing() {
        // A null screen means no menu covers the level; startDelay at 0 means the start countdown
        // is over.
        return Emulator.state() == 4 && gi("GameCanvasBase.stage") == 22 && Emulator.get("GameState.player") != null
                && gi("GameState.startDelay") == 0 && Emulator.screen() == null;
    }

    /** Main menu > Play > tutorial offer No > difficulty (easy) > briefing Yes (paged on) > the first level runs. */
    static void playFirstLevel() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        playFromMainMenu();
    }

    /** From the main menu with Play focused: tutorial offer No, easy, briefing paged on, until the level runs. */
    static void playFromMainMenu() {
        Emulator.press(Emulator.FIRE);
        waitShowing("demoPrompt");
        // The right soft key answers No to the tutorial offer.
        Emulator.press(Emulator.RIGHT_SOFT);
        waitShowing("difficultyMenu");
        // FIRE on the first row chooses easy.
        Emulator.press(Emulator.FIRE);
        waitShowing("briefingScreen");
        // Pages through the briefing with up to 8 left soft presses, 300 ms apart, and stops as
        // soon as it is gone.
        for (int i = 0; i < 8 && Emulator.showing("briefingScreen"); i++) {
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.sleep(300);
        }
        until("the level running", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return racing();
            }
        });
    }

    static void down(int key) {
        // Sends only the press, so the key stays held until up is called; this is how steering is
        // held over a sleep.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Job 3: steer both ways, fire the disc, enemies come and die, fragments are picked up; the level keeps running past the first bends. */
    @Test
    public void driveALevel() {
        playFirstLevel();
        // The HUD counter shows collected fragments out of 3.
        assertEquals("the HUD counter starts at no fragments", "0/3", Emulator.get("GameState.statusText"));
        down(Emulator.RIGHT);
        Emulator.sleep(1200);
        int right = pi("lateralPos");
        up(Emulator.RIGHT);
        down(Emulator.LEFT);
        // Left is held twice as long as right, 2.4 s against 1.2 s, so the car passes its starting
        // line and ends up on the other side.
        Emulator.sleep(2400);
        int left = pi("lateralPos");
        up(Emulator.LEFT);
        assertTrue("right steers one way (" + right + "), left the other (" + left + ")", right > 0 && left < 0);
        int seenEnemies = 0;
        boolean fired = false;
        // Fires up to 120 times and stops at the first kill, keeping track of the most entities
        // seen at once.
        for (int i = 0; i < 120 && gi("GameState.levelKills") == 0; i++) {
            seenEnemies = Math.max(seenEnemies, ((Number) Emulator.get(Emulator.get("GameState.activeEntities"), "size")).intValue());
            Emulator.press(Emulator.FIRE);
            // A cool-down above zero right after a press shows that a disc went out.
            fired |= gi("GameState.shotCooldown") > 0;
        }
        assertTrue("the disc fires (cool-down set)", fired);
        assertTrue("enemies spawn", seenEnemies > 0);
        assertTrue("an enemy dies from the disc", gi("GameState.levelKills") > 0);
        until("a data fragment picked up", 40000, new Callable<Boolean>() {
            public Boolean call() {
                return !"0/3".equals(Emulator.get("GameState.statusText"));
            }
        });
        until("past the bends where the camera used to lose the track (slice 80)", 40000, new Callable<Boolean>() {
            public Boolean call() {
                // Also accepts a level that ends before slice 80, signalled by endTimer starting.
                return pi("stepIndex") > 80 || gi("GameState.endTimer") > 0;
            }
        });
        assertTrue("the game still runs", Emulator.running());
        // A positive dot product means the view direction is less than 90 degrees off the car's
        // heading.
        assertTrue("the view direction stays near the car's heading", heading() > 0);
    }

    /** Dot of the camera's view direction and the car's heading (x, y), in 16.16. */
    static int heading() {
        Object v = Emulator.get(Emulator.get("GameState.gameLoop"), "viewDirection");
        Object h = Emulator.get(Emulator.get("GameState.player"), "heading");
        // The products are taken in long because two 16.16 numbers multiply to 32.32; for example
        // (F, 0) with (F, 0) gives 2^32, and the shift by 16 brings it back to F.
        long d = (long) ((Integer) Emulator.get(v, "x")) * (Integer) Emulator.get(h, "x") + (long) ((Integer) Emulator.get(v, "y")) * (Integer) Emulator.get(h, "y");
        return (int) (d >> 16);
    }

    /** Job 5: health runs out: the failure text, then the retry prompt; Yes replays the level, No returns to the main menu. */
    @Test
    public void failALevel() throws Exception {
        playFirstLevel();
        loseAllHealth();
        // Text 103 is the failure text the scroller must show.
        final String failText = ((String[]) Emulator.get("GameCanvasBase.texts"))[103];
        until("the failure text", 5000, new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder b = new StringBuilder();
                for (String s : (String[]) Emulator.get("TextScroller.lines")) {
                    b.append(s);
                }
                // Whitespace is removed on both sides because the scroller splits the text into
                // lines.
                return b.toString().replaceAll("\\s", "").equals(failText.replaceAll("\\s", ""));
            }
        });
        waitRetryPrompt();
        Emulator.press(Emulator.LEFT_SOFT); // Yes: the briefing of the same level, then the level again
        waitShowing("briefingScreen");
        for (int i = 0; i < 8 && Emulator.showing("briefingScreen"); i++) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        until("the level replayed", 30000, new Callable<Boolean>() {
            public Boolean call() {
                // Health above zero shows that the car was rebuilt with fresh health.
                return racing() && pi("charge") > 0;
            }
        });
        // GameState.stage still holds level 1 after the replay.
        assertEquals("the same level", 1, gi("GameState.stage"));
        loseAllHealth();
        waitRetryPrompt();
        Emulator.press(Emulator.RIGHT_SOFT); // No
        until("the main menu", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen") && Emulator.state() == 2;
            }
        });
    }

    /** The hit that ends the run (no enemy of the first level shoots): health to one point, shield empty, then a hit of 5. */
    static void loseAllHealth() throws Exception {
        Object p = Emulator.get("GameState.player");
        // A burstCount below zero means the shield is not up, since the ability test reads
        // burstCount > 0 as a raised shield.
        Emulator.set("GameState.burstCount", Integer.valueOf(-1));
        setField(p, "shield", 0);
        setField(p, "charge", 1);
        Method hit = p.getClass().getMethod("onHit", int.class);
        // With the shield at 0 and health at 1, a hit of 5 must take health to 0.
        hit.invoke(p, 5);
        assertEquals("health is gone", 0, pi("charge"));
    }

    static void setField(Object o, String name, int v) throws Exception {
        // Walks up the superclasses because getDeclaredField only finds fields declared on the
        // exact class.
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(o, v);
                return;
            } catch (NoSuchFieldException e) {
                // superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    static void waitRetryPrompt() {
        until("the retry prompt", 20000, new Callable<Boolean>() {
            public Boolean call() {
                Object s = Emulator.screen();
                // The retry prompt is recognised by its left soft key being GameMenu's retryYes
                // command.
                return Emulator.state() == 2 && s != null && Emulator.get(s, "leftSoftKey") == Emulator.get(Emulator.menu(), "retryYes");
            }
        });
    }

    /** In a level: the right soft key, until the pause menu shows. */
    static void openPauseMenu() {
        Emulator.press(Emulator.RIGHT_SOFT);
        until("the pause menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == Emulator.get("GameCanvasBase.menuScreen");
            }
        });
    }

    /** Job 16: the right soft key pauses; mission text, settings, help and back; resume; retry reloads; main menu after Yes on the confirmation. */
    @Test
    public void pauseMenuInALevel() {
        playFirstLevel();
        Object pause = Emulator.get("GameCanvasBase.menuScreen");
        openPauseMenu();
        int step = pi("stepIndex");
        Emulator.sleep(1000);
        // stepIndex must stay the same for a second while the game is paused.
        assertEquals("the car waits while paused", step, pi("stepIndex"));
        String[] subs = {"missionsMenu", "gameOptionsMenu", null};
        for (int n = 0; n < 3; n++) {
            // Presses DOWN 2, 3 and then 4 times before FIRE, reaching the mission text, the
            // settings and the help in that order.
            for (int d = 0; d < n + 2; d++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            if (subs[n] != null) {
                waitShowing(subs[n]);
            } else {
                // The help screen has no field to compare against, so the check only requires some
                // other screen to be showing.
                assertTrue("the help menu", Emulator.screen() != pause && Emulator.screen() != null);
            }
            Emulator.press(Emulator.RIGHT_SOFT);
            // Back from each sub-screen must return to the same pause menu object.
            assertTrue("back to the pause menu", Emulator.screen() == pause);
        }
        Emulator.press(Emulator.FIRE); // Resume
        until("the level runs again", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == null && pi("stepIndex") > 0;
            }
        });
        // The first wait only proves the menu is gone; this second one proves the car is really
        // moving again.
        final int before = pi("stepIndex");
        until("the car moves on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return pi("stepIndex") > before;
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        // One DOWN from the focused row, then FIRE, picks Retry.
        Emulator.type(Emulator.DOWN, Emulator.FIRE); // Retry
        until("the level reloading", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The stage leaving 22 shows that a reload has started; racing() alone could pass
                // before the reload begins.
                return gi("GameCanvasBase.stage") != 22;
            }
        });
        until("the level restarted", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return racing();
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        // Five DOWN presses reach the Main menu row.
        for (int d = 0; d < 5; d++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // Main menu: the confirmation first
        assertTrue("a confirmation, not yet the menu", Emulator.screen() != null && Emulator.screen() != pause && Emulator.screen() != Emulator.get("GameCanvasBase.mainScreen"));
        Emulator.press(Emulator.LEFT_SOFT); // Yes
        until("the main menu", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen") && Emulator.state() == 2;
            }
        });
    }

    /** FixedMath: products floor, quotients truncate then floor, percent keeps the sign, lengths are exact for the track's distances. */
    @Test
    public void fixedMathRules() {
        assertEquals(3 * F, FixedMath.mul(F + F / 2, 2 * F));
        assertEquals(-3 * F, FixedMath.mul(-(F + F / 2), 2 * F));
        // The exact product is -1/65536, and rounding down gives -1, not 0; the next line shows
        // 1/65536 rounding down to 0.
        assertEquals("products round down, also below zero", -1, FixedMath.mul(-1, 1));
        assertEquals(0, FixedMath.mul(1, 1));
        assertEquals(F + F / 2, FixedMath.div(3 * F, 2 * F));
        assertEquals(-(F + F / 2), FixedMath.div(-3 * F, 2 * F));
        // 1/3 in 16.16 is 21845.33, so 21845; for -1 it is -21845.33, which rounds down to -21846.
        assertEquals(21845, FixedMath.div(1, 3));
        assertEquals(-21846, FixedMath.div(-1, 3));
        assertEquals(50 * F, FixedMath.percent(200 * F, 25));
        assertEquals(-50 * F, FixedMath.percent(-200 * F, 25));
        assertEquals("6553.6 rounds down", 6553, FixedMath.percent(F, 10));
        assertEquals(5 * F, FixedMath.length2(3 * F, 4 * F));
        assertEquals(5 * F, FixedMath.length2(-3 * F, -4 * F));
        // 2² + 3² + 6² = 49, whose root is 7.
        assertEquals(7 * F, FixedMath.length3(2 * F, -3 * F, 6 * F));
        assertEquals(0, FixedMath.length3(0, 0, 0));
        assertEquals(F / 4, FixedMath.length2(F / 4, 0));
        // 108² + 144² = 32400, whose root is 180.
        assertEquals(180 * F, FixedMath.length2(108 * F, 144 * F));
        // 181² × 65536 = 2,147,024,896 is just under 2^31, so a squared length held as a 16.16 int
        // would overflow just above 181 units; 300 and 400 giving 500 checks lengths well beyond
        // that.
        assertEquals("lengths past 181 units (the tracks' size) do not overflow", 500 * F, FixedMath.length2(300 * F, 400 * F));
        // Squared lengths come back as a long in 16.16: 9 + 16 = 25, so 25 × F.
        assertEquals(25L * F, FixedMath.squaredLength2(3 * F, -4 * F));
        assertEquals(49L * F, FixedMath.squaredLength3(-2 * F, 3 * F, 6 * F));
        // As in two's complement, the lowest int has no positive counterpart, so it comes back
        // unchanged.
        assertEquals(Integer.MIN_VALUE, FixedMath.abs(Integer.MIN_VALUE));
        // -32768 × 65536 is exactly Integer.MIN_VALUE, the lowest whole number that fits in 16.16.
        assertEquals(-32768 * F, FixedMath.toFixed(-32768));
        // normalize (length3 + div) gives unit vectors the game scales by speed
        Vector3 v = new Vector3().set(30 * F, -40 * F, 0).normalize();
        assertEquals(39321, v.x);
        // 0.6 × 65536 = 39321.6 becomes 39321, and -0.8 × 65536 = -52428.8 rounds down to -52429.
        assertEquals(-52429, v.y);
    }

    /** Every stage of the campaign's level table (GameState.levelIds, read from /l at start-up) loads through TrackScene.runLoadStep. */
    @Test
    public void everyCampaignStageLoads() throws Throwable {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        byte[] ids = (byte[]) Emulator.get("GameState.levelIds");
        // The campaign table has 11 stage ids.
        assertTrue("the level table", ids != null && ids.length == 11);
        // One scene object loads every stage in turn, with onPause called between stages.
        Object scene = Emulator.menu().getClass().getMethod("createGameStage").invoke(Emulator.menu());
        Method step = scene.getClass().getDeclaredMethod("runLoadStep");
        step.setAccessible(true);
        java.lang.invoke.MethodHandle run = java.lang.invoke.MethodHandles.lookup().unreflect(step); // plain invoke fails after 15 calls in the MIDlet loader
        for (byte id : ids) {
            Emulator.set("GameState.stage", Integer.valueOf(id));
            // update runs after the stage id is set and before the load steps.
            scene.getClass().getMethod("update").invoke(scene);
            boolean done = false;
            // runLoadStep is called until it returns TRUE, at most 100 times; a stage that never
            // finishes fails the assert below.
            for (int n = 0; n < 100 && !done; n++) {
                done = Boolean.TRUE.equals(run.invoke(scene));
            }
            assertTrue("stage " + id + " loaded", done);
            assertEquals("stage " + id + ": 12 track segments", 12, ((Object[]) Emulator.get(scene, "segments")).length);
            assertNotNull("stage " + id + ": the player car", Emulator.get("GameState.player"));
            scene.getClass().getMethod("onPause").invoke(scene);
        }
    }

    /** The level's registered objects (GameState.activeEntities) of one tier. */
    static java.util.List<Object> registered(int tier) {
        Object list = Emulator.get("GameState.activeEntities");
        java.util.List<Object> found = new java.util.ArrayList<Object>();
        // size bounds the live entries, because the backing items array can be longer than the
        // list.
        for (int i = 0; i < ((Number) Emulator.get(list, "size")).intValue(); i++) {
            Object e = ((Object[]) Emulator.get(list, "items"))[i];
            // Null slots are skipped before the tier is read.
            if (e != null && ((Number) Emulator.get(e, "tier")).intValue() == tier) {
                found.add(e);
            }
        }
        return found;
    }

    /** Job 3, the other abilities: #000* and #99* on About give every ability; in the level 2/Up select, 5/Fire fire. */
    @Test
    public void fireEveryAbility() throws Exception {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        // Six DOWN presses from Play reach row 6, About.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("the About screen", Emulator.screen() == Emulator.get("GameCanvasBase.aboutScreen"));
        // Key codes 48 and 57 are the digits 0 and 9, so this types #000* and #99* and then leaves
        // About with the right soft key.
        Emulator.type(Emulator.HASH, 48, 48, 48, Emulator.STAR, Emulator.HASH, 57, 57, Emulator.STAR, Emulator.RIGHT_SOFT);
        // Six UP presses bring focus back to Play, which playFromMainMenu selects.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.UP);
        }
        playFromMainMenu();
        // laser (slot 1, Unit tier 30): registered, its beam fan (trailLines) never empty while drawn
        Emulator.press('2');
        // reloadTimer holds the selected ability slot here: 1 is the laser.
        assertEquals("2 selects the laser", 1, gi("GameState.reloadTimer"));
        down('5');
        up('5');
        int drawn = 0;
        // Samples the laser entities for 2 seconds while the game thread keeps running.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            for (Object u : registered(30)) {
                int lines = ((Number) Emulator.get(u, "trailLines")).intValue(); // read first: the game thread moves on
                int state = ((Number) Emulator.get(u, "state")).intValue();
                if (state >= 1 && state <= 3) {
                    drawn++;
                    assertTrue("the laser fan has lines in state " + state, lines > 0);
                }
            }
        }
        assertTrue("the laser fired", drawn > 0 && gi("GameState.shotCooldown") != 0);
        // drone (slot 2, BossActor tier 6): registered and flying along with the car
        Emulator.type(Emulator.UP, Emulator.FIRE);
        final Object drone = Emulator.get(Emulator.get("GameState.gameLoop"), "sparkEffect");
        assertTrue("the drone is out", Boolean.TRUE.equals(Emulator.get(drone, "hit")) && registered(6).contains(drone));
        // The HUD reload value may be up to 2 ticks away from the cool-down, because the game
        // thread keeps ticking between the two reads.
        assertTrue("the HUD shows the drone reloading", gi("GameState.reloadRemaining") > 0 && Math.abs(gi("GameState.reloadRemaining") - gi("GameState.shotCooldown")) <= 2);
        final int from = ((Number) Emulator.get(drone, "stepIndex")).intValue();
        until("the drone flies on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return ((Number) Emulator.get(drone, "stepIndex")).intValue() > from + 2;
            }
        });
        // shield (slot 3): burstCount set, a hit leaves health and shield as they were
        Emulator.type(Emulator.UP, '5');
        assertTrue("the shield is up", gi("GameState.burstCount") > 0);
        Object p = Emulator.get("GameState.player");
        int health = pi("charge"), shield = pi("shield");
        p.getClass().getMethod("onHit", int.class).invoke(p, 5);
        // Health must stay the same and the shield must not drop after a hit of 5.
        assertTrue("the shield blocks the hit", pi("charge") == health && pi("shield") >= shield);
        // stun (slot 4): every enemy on the track gets the stun length as stunTimer (no shot while stunTimer > 0)
        until("an enemy", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return !registered(9).isEmpty() || !registered(10).isEmpty();
            }
        });
        Emulator.press(Emulator.UP);
        // A further UP selects slot 4, the stun.
        assertEquals(4, gi("GameState.reloadTimer"));
        // The enemies are collected before firing, so every one of them must carry a stun
        // afterwards.
        java.util.List<Object> enemies = registered(9);
        enemies.addAll(registered(10));
        down(Emulator.FIRE);
        up(Emulator.FIRE);
        until("the stun fired", 2000, new Callable<Boolean>() {
            public Boolean call() {
                return gi("GameState.shotCooldown") > 0;
            }
        });
        for (Object e : enemies) {
            assertTrue("a stunned enemy", ((Number) Emulator.get(e, "stunTimer")).intValue() > 0);
        }
        // Flags 1 to 4 of visitedLevels mark which abilities have been used.
        boolean[] used = (boolean[]) Emulator.get("GameState.visitedLevels");
        assertTrue("laser, drone, shield and stun counted as used", used[1] && used[2] && used[3] && used[4]);
        Emulator.press('8');
        // '8' moves the selection back from slot 4 to slot 3.
        assertEquals("8 selects back", 3, gi("GameState.reloadTimer"));
        assertTrue("the game still runs", Emulator.running() && racing());
    }

    /** Job 3, the rules in a level with steering enemies (stage 4): a tier 14 enemy steers toward the car, a hit lands on the tick the shield runs out, the drone starts above its hover height. */
    @Test
    public void enemySteeringShieldEndAndDroneStart() throws Exception {
        LevelEndJobsTest.playFromLevelList(4);
        until("a tier 14 enemy", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return !registered(14).isEmpty();
            }
        });
        // Pausing stops the game thread from moving the fields that the test sets next.
        openPauseMenu();
        Object player = Emulator.get("GameState.player");
        Object enemy = registered(14).get(0);
        setField(player, "lateralPos", 10);
        setField(enemy, "posX", 1);
        setField(enemy, "posY", 50);
        setField(enemy, "stepIndex", pi("stepIndex") + 5);
        setField(enemy, "lateralPos", 12); // 6 at the car's scale: left of the car at 10
        setField(((Object[]) Emulator.get(enemy, "units"))[0], "state", -1);
        // frameIndices[1] gives the number of steering steps that reset applies.
        int steps = ((int[]) Emulator.get(enemy, "frameIndices"))[1];
        enemy.getClass().getMethod("reset").invoke(enemy);
        // reset moves lateralPos by 2 for each step; for example, with 3 steps it goes from 12 to
        // 18.
        assertEquals("the enemy steers toward the car", 12 + 2 * steps, ((Number) Emulator.get(enemy, "lateralPos")).intValue());
        // At burst count 0 the shield has run out, so this hit must lower health.
        Emulator.set("GameState.burstCount", Integer.valueOf(0));
        setField(player, "shield", 0);
        int health = pi("charge");
        player.getClass().getMethod("onHit", int.class).invoke(player, 5);
        assertTrue("the shield is over at burst count 0", pi("charge") < health);
        Object drone = Emulator.get(Emulator.get("GameState.gameLoop"), "sparkEffect");
        // finish starts the drone, whose height above the track is measured next.
        drone.getClass().getMethod("finish").invoke(drone);
        int[] table = ((int[][]) Emulator.get("GameState.tableInts"))[6];
        // The track point at the car's current step, at lateral offset 0, gives the ground height
        // under the drone.
        Object ground = Emulator.call("GameState", "trackPoint", Integer.valueOf(pi("stepIndex")), Integer.valueOf(0));
        int above = ((Number) Emulator.get(Emulator.get(drone, "position"), "z")).intValue() - ((Number) Emulator.get(ground, "z")).intValue();
        // tableInts[6] gives the hover height in entry 0 and a rise in entry 2, which is scaled by
        // 3 × F, so the drone starts that far above its hover height.
        assertEquals("hover height plus 3.0 a tick of the rise", table[0] + table[2] * 3 * F, above);
    }
}
