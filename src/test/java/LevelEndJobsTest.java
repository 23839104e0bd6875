import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 and 6 (finishing a level, boss levels) and the rules they rest on, played through the MIDlet in MicroEmulator. */
public class LevelEndJobsTest {
    @After
    public void stopGame() {
        Emulator.stop();
    }

    private static int gs(String field) {
        return ((Number) Emulator.get("GameState." + field)).intValue();
    }

    private static void waitShowing(final String screen, long millis) {
        Emulator.waitFor(screen, millis, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.showing(screen);
            }
        });
    }

    /** Pages through the briefing with the left soft key until the level runs and its start delay is over. */
    private static void startFromBriefing() {
        waitShowing("briefingScreen", 5000);
        for (int i = 0; i < 8 && Emulator.showing("briefingScreen"); i++) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.waitFor("the level running", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.state() == 4 && gs("startDelay") == 0;
            }
        });
    }

    /** First run: Play > tutorial offer No > difficulty (first) > briefing. */
    private static void playFirstLevel() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        Emulator.type(Emulator.FIRE, Emulator.RIGHT_SOFT, Emulator.FIRE);
        startFromBriefing();
    }

    /** Cheats on (# 0 0 0 * on the About screen), then the level list (# 3 3 *) and LEVEL stage. */
    static void playFromLevelList(int stage) {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        waitShowing("aboutScreen", 3000);
        Emulator.type(Emulator.HASH, '0', '0', '0', Emulator.STAR, Emulator.RIGHT_SOFT);
        Emulator.type(Emulator.HASH, '3', '3', Emulator.STAR);
        waitShowing("levelPickMenu", 3000);
        for (int i = 0; i < stage; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        startFromBriefing();
        assertEquals("the level loaded", stage, gs("stage"));
    }

    /** In a level: the cheat menu (# 6 6 *), GAME END set to `ending` (WIN, LOSE, WIN BOSS), confirmed. */
    private static void endWithCheatMenu(int ending) {
        Emulator.type(Emulator.HASH, '6', '6', Emulator.STAR);
        Emulator.waitFor("the cheat menu", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return ((Boolean) Emulator.get("GameState.cheatMenu")).booleanValue();
            }
        });
        Emulator.type(Emulator.LEFT, Emulator.LEFT); // the menu keeps the last choice
        for (int i = 0; i < ending; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Job 4: a whole lap driven to the finish: countdown, results with mission XP, level-up, upgrade screen, next briefing. */
    @Test
    public void drivingALapEndsTheLevelWithResultsUpgradeAndNextBriefing() {
        playFirstLevel();
        assertEquals(1, gs("stage"));
        Emulator.waitFor("the end countdown at the finish line", 80000, new Callable<Boolean>() {
            public Boolean call() {
                return gs("endTimer") > 0;
            }
        });
        assertEquals("the finish is a win", 1, gs("lastCommand"));
        waitShowing("resultsScreen", 20000);
        assertFalse("four result rows", ((Boolean) Emulator.get("GameMenu.threeResultRows")).booleanValue());
        assertTrue("main-mission XP from the level", gs("mainMissionXp") > 0);
        assertTrue("level-up shown", ((Boolean) Emulator.get("GameMenu.nextLevelReady")).booleanValue());
        int points = gs("upgradePoints");
        assertTrue("upgrade points for the levels gained", points > 0);
        assertEquals("campaign advanced and saved", 1, ((Number) Emulator.get("GameMenu.currentLevel")).intValue());
        Emulator.press(Emulator.LEFT_SOFT);
        waitShowing("upgradeMenu", 3000);
        Emulator.press(Emulator.FIRE);
        assertEquals("one point spent", points - 1, gs("upgradePoints"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitShowing("briefingScreen", 3000);
        assertEquals("the next level's briefing", 2, gs("stage"));
    }

    /** Job 6: the last level's boss fights under the progress bar; beating it shows the ending, then the three-row results with the main mission ticked. */
    @Test
    public void beatingTheLastBossShowsTheEnding() {
        playFromLevelList(11);
        assertTrue("the progress bar is loaded", gs("progressMax") > 0 && Emulator.get("GameState.progressFrame") != null);
        Emulator.waitFor("the boss with arms on the track", 40000, new Callable<Boolean>() {
            public Boolean call() {
                Object list = Emulator.get("GameState.renderList");
                int n = ((Integer) Emulator.get(list, "size")).intValue();
                Object[] items = (Object[]) Emulator.get(list, "items");
                for (int i = 0; i < n; i++) {
                    if (items[i] != null && ((Number) Emulator.get(items[i], "tier")).intValue() == 18) {
                        return true;
                    }
                }
                return false;
            }
        });
        int xpBefore = gs("totalXp");
        endWithCheatMenu(2);
        waitShowing("endingScreen", 20000);
        assertEquals(3, gs("pendingCommand"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitShowing("resultsScreen", 3000);
        assertTrue("three result rows", ((Boolean) Emulator.get("GameMenu.threeResultRows")).booleanValue());
        Emulator.sleep(500); // the rows painted
        assertTrue("the main mission is ticked", ((Boolean) Emulator.get("GameState.mainMissionDone")).booleanValue());
        int mainXp = gs("mainMissionXp");
        assertTrue("with the level's main-mission XP", mainXp > 0);
        int sideXp = ((Boolean) Emulator.get("GameState.sideMissionDone")).booleanValue() ? gs("sideMissionXp") : 0;
        assertEquals("the saved XP gains the results' total", gs("killXp") + gs("fragmentXp") + mainXp + sideXp, gs("totalXp") - xpBefore);
    }

    /** Rule: level-end routing. Lose (2) gives the retry prompt whose Yes replays the level; win (1) on a boss stage gives the four-row results. */
    @Test
    public void levelEndRoutesLossToRetryAndWinToResults() {
        playFromLevelList(3);
        endWithCheatMenu(1);
        Emulator.waitFor("the retry prompt", 20000, new Callable<Boolean>() {
            public Boolean call() {
                Object s = Emulator.screen();
                return Emulator.state() == 2 && s != null && Emulator.get(s, "leftSoftKey") == Emulator.get(Emulator.menu(), "retryYes");
            }
        });
        assertEquals(2, gs("pendingCommand"));
        Emulator.press(Emulator.LEFT_SOFT);
        startFromBriefing();
        assertEquals("Yes replays the same level", 3, gs("stage"));
        endWithCheatMenu(0);
        waitShowing("resultsScreen", 20000);
        assertEquals(1, gs("pendingCommand"));
        assertFalse(((Boolean) Emulator.get("GameMenu.threeResultRows")).booleanValue());
    }

    private static Object invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(name, e);
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    /** Rule: /spr as shipped decodes through Animation's loader; a part's flip bit (0x8000) is masked off its point index; mirroring moves a sequence sideways only. */
    @Test
    public void sprDecodesAndFlippedPartsNameTheirPoint() throws Exception {
        Emulator.toMainMenu("game.jad", false);
        Object[] defs = (Object[]) Emulator.get("Animation.definitions");
        assertEquals("every animation id of the data", 20, defs.length);
        for (int d = 0; d < defs.length; d++) {
            byte[][] frames = (byte[][]) Emulator.get(defs[d], "frames");
            short[][] sequences = (short[][]) Emulator.get(defs[d], "opcodes");
            assertTrue("definition " + d + " has sequences", sequences.length > 0);
            for (short[] seq : sequences) {
                int size = seq[0] == 4 ? 2 : 4;
                assertTrue("whole steps", seq.length > 3 && (seq.length - 3) % size == 0);
                for (int i = 3 + size - 1; i < seq.length; i += size) {
                    assertTrue("step frame exists", seq[i] >= 0 && seq[i] < frames.length);
                }
            }
        }
        // A definition whose one frame has one part on point 0x8000|3 (point 3, flipped).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(0);
        o.writeShort(0);
        o.writeLong(0);
        o.writeShort(1);
        o.writeShort(1);
        o.write(new byte[] {0, 0, 0, 0, 0, -5, -9});
        o.writeShort(0x8003);
        o.writeShort(1); // one sequence: one moving step of 1 tick, dx 2, dy 3, frame 0
        o.writeShort(1);
        o.write(new byte[] {0, 0, 0});
        o.writeShort(1);
        o.writeShort(2);
        o.writeShort(3);
        o.writeShort(0);
        Object reader = Emulator.gameClass("DataReader").getConstructor(DataInputStream.class)
                .newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Object anim = Emulator.gameClass("Animation").newInstance();
        invoke(anim, "decode", reader);
        byte[] points = (byte[]) Emulator.get("Animation.pointTable");
        short[] bounds = (short[]) Emulator.get(anim, "frameBounds");
        assertEquals("bounds use point 3's width", -5 + (points[5 * 3 + 2] & 0xFF), bounds[2]);
        int[] usage = (int[]) Emulator.get("Animation.modelUsage");
        int before = usage[points[5 * 3 + 4] & 0xFF];
        invoke(anim, "adjustUsage", 1);
        assertEquals("the flipped part counts for point 3's model", before + 1, usage[points[5 * 3 + 4] & 0xFF]);
        invoke(anim, "adjustUsage", -1);
        assertEquals(before, usage[points[5 * 3 + 4] & 0xFF]);
        anim.getClass().getField("mirrored").setByte(anim, (byte) 1);
        invoke(anim, "startSequence", 0);
        invoke(anim, "advance");
        assertEquals("mirrored moves the other way horizontally", -2, Emulator.get(anim, "offsetX"));
        assertEquals("but the same way vertically", 3, Emulator.get(anim, "offsetY"));
    }
    /** Fires the disc whenever the last one has landed (a new shot restarts the one disc) until the boss of that tier is shot down. */
    private static Object shootDownBoss(final int tier, String what, long millis) {
        final Object[] boss = new Object[1];
        Emulator.waitFor(what, millis, new Callable<Boolean>() {
            public Boolean call() {
                Object shot = Emulator.get(Emulator.get("GameState.gameLoop"), "primaryShot");
                if (!((Boolean) Emulator.get(shot, "hit")).booleanValue()) {
                    Emulator.press(Emulator.FIRE);
                }
                java.util.List<Object> found = PlayJobsTest.registered(tier);
                if (boss[0] == null && !found.isEmpty()) {
                    boss[0] = found.get(0);
                }
                return boss[0] != null && ((Number) Emulator.get(boss[0], "charge")).intValue() <= 0;
            }
        });
        return boss[0];
    }

    /** Job 6: a ribbon boss (tier 16, stage 3) is shot down with the fire key under immortality; its bar falls, the kill counts and the level ends in results. */
    @Test
    public void ribbonBossBeatenByShotsThenLevelEnds() {
        playFromLevelList(3);
        Emulator.type(Emulator.HASH, '4', '4', Emulator.STAR);
        assertTrue("immortal", ((Boolean) Emulator.get("GameState.immortal")).booleanValue());
        Object boss = shootDownBoss(16, "the ribbon boss shot down", 60000);
        assertEquals("full bar was 120", 120, ((Number) Emulator.get(boss, "maxCharge")).intValue());
        assertEquals("the boss kill is counted", 1, gs("minLevel"));
        assertEquals("the boss leaves (state 3)", 3, ((Number) Emulator.get(boss, "posX")).intValue());
        waitShowing("resultsScreen", 60000);
        assertEquals("a win", 1, gs("pendingCommand"));
    }

    /** Job 6: the boss with arms (tier 18, stage 11) is shot down arm by arm and then its body, under immortality; it leaves (boss win, 3) and the ending shows. */
    @Test
    public void armedBossBeatenByShotsShowsTheEnding() {
        playFromLevelList(11);
        Emulator.type(Emulator.HASH, '4', '4', Emulator.STAR);
        assertTrue("immortal", ((Boolean) Emulator.get("GameState.immortal")).booleanValue());
        Object boss = shootDownBoss(18, "the boss with arms shot down", 120000);
        assertEquals("full bar was 150", 150, ((Number) Emulator.get(boss, "maxCharge")).intValue());
        int armsDown = 0;
        for (Object arm : (Object[]) Emulator.get(boss, "arms")) {
            armsDown += ((Number) Emulator.get(arm, "charge")).intValue() <= 0 ? 1 : 0;
        }
        assertTrue("arms shot off first", armsDown > 0);
        Emulator.waitFor("the boss leaves and the countdown starts", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return gs("lastCommand") != 0;
            }
        });
        assertEquals("a boss win", 3, gs("lastCommand"));
        waitShowing("endingScreen", 30000);
        assertEquals(3, gs("pendingCommand"));
    }
}
