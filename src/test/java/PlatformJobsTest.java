/*
 * Drives the game MIDlet in MicroEmulator through start-up, the settings, About, Visit and More
 * games, Exit, saving across restarts and screen orientation, and reads or writes the game's
 * fields by "Class.field" name through Emulator.get, set and call. Each test that boots first
 * empties the record store so no earlier save leaks in. The @After hook stops the emulator so each
 * test boots its own game. Menu steps assume focus on the main menu's first row: choose counts
 * DOWN presses from there, and focus walks down until a named GameMenu item holds focus. The last
 * two tests run without the emulator: one checks ByteStream against java.io data streams, the
 * other saves and loads GameMenu's record on an instance made without its constructor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Jobs of the start-up and platform layer, played through the MIDlet in MicroEmulator. */
public class PlatformJobsTest {
    /** Main menu rows with both URLs set: Play, Settings, More games, Visit, Help, Achievements, About, Exit. */
    private static final int SETTINGS = 1, MORE_GAMES = 2, VISIT = 3, ABOUT = 6, EXIT = 7;

    /**
     * Runs after every test, including a failing one, so no booted game carries over into the next
     * test; tests that boot twice also call Emulator.stop between the two runs.
     */
    @After
    public void stopGame() {
        Emulator.stop();
    }

    /** Job 1: the sound question, logos, splash and loading bar, the language list on a first run, then the main menu. */
    @Test
    public void startReachesTheMainMenu() throws Exception {
        // An empty store makes this a first run, which the javadoc ties to the language list being
        // shown.
        Emulator.clearStore();
        // The watcher thread writes these flags and the test thread reads them only after join,
        // which makes the writes visible to it.
        final boolean[] seen = new boolean[2]; // logos painted, splash with loading bar painted
        // toMainMenu blocks for the whole boot, so the brief logo and splash frames can only be
        // sampled from a second thread that polls while the boot runs.
        Thread watcher = new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 60000;
                // The 60 second deadline lets join return even if a frame is never seen; the
                // asserts then fail instead of hanging.
                while (System.currentTimeMillis() < end && !(seen[0] && seen[1])) {
                    try {
                        Object canvas = Emulator.get("MainCanvas.instance");
                        int h = ((Integer) Emulator.get("GameCanvasBase.screenHeight")).intValue();
                        int sub = ((Integer) Emulator.get(canvas, "subState")).intValue();
                        // The logos are checked only while the canvas reports state 2 with
                        // subState 3.
                        if (((Integer) Emulator.get(canvas, "state")).intValue() == 2 && sub == 3) {
                            // the three logos stand at their columns on the middle row, over the background
                            int bg = pixel(5, h / 2);
                            // A logo counts only if all three columns differ from the background
                            // sampled at x = 5 on the same middle row.
                            seen[0] |= pixel(47, h / 2) != bg && pixel(120, h / 2) != bg && pixel(190, h / 2) != bg;
                        }
                        // Reading the menu throws until it exists; the catch below swallows that
                        // and the loop polls again.
                        if (((Integer) Emulator.get(Emulator.menu(), "splashState")).intValue() == 3) {
                            int[] colors = (int[]) Emulator.get("Icons.progressColors");
                            // Both sides are 0xRRGGBB, because pixel and splashCentre drop alpha
                            // and the first progress colour is masked to 24 bits here.
                            seen[1] |= pixel(120, h / 2) == splashCentre() && pixel(25, h - 5) == (colors[0] & 0xFFFFFF);
                        }
                    } catch (Throwable e) {
                        // not booted yet
                    }
                    // Polls every 40 ms, often enough to catch frames that stay up only briefly.
                    Emulator.sleep(40);
                }
            }
        };
        watcher.start();
        // The assert below expects soundOn to be true after booting this way.
        Emulator.toMainMenu("game.jad", true);
        // Waits for the watcher so the seen flags are final before they are asserted.
        watcher.join();
        assertTrue("the sound answer is kept", ((Boolean) Emulator.get(Emulator.get("MainCanvas.instance"), "soundOn")).booleanValue());
        assertTrue("the logo animation painted its logos", seen[0]);
        assertTrue("the splash and the loading bar were painted", seen[1]);
        // The stage counter must reach 17 once loading is complete.
        assertEquals("all loading stages ran", 17, ((Integer) Emulator.get("GameCanvasBase.stage")).intValue());
    }

    /** Job 11: sound level, difficulty and language change and are saved on leaving; reset wipes progress after Yes only. */
    @Test
    public void optionsChangeSettingsAndResetData() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        // SETTINGS is row 1, so this is one DOWN press from Play and then FIRE.
        choose(SETTINGS);
        assertTrue(Emulator.showing("optionsMenu"));
        // Reads the current sound level so the expected value does not depend on what the first
        // run chose.
        int sound = flag(0);
        focus("soundToggle");
        Emulator.press(Emulator.FIRE);
        focus("difficultySelector");
        Emulator.press(Emulator.FIRE);
        focus("languageChoice");
        Emulator.press(Emulator.FIRE);
        // The level wraps over four values, so level 3 would go to (3 + 1) % 4 = 0.
        assertEquals("next sound level", (sound + 1) % 4, flag(0));
        assertEquals("difficulty normal", 1, flag(3));
        assertEquals("second language", 1, ((Integer) Emulator.get("GameCanvasBase.langSelected")).intValue());
        // Leaving the settings saves them; record 0 is then read back through Platform.loadRecord.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        byte[] record = (byte[]) Emulator.call("Platform", "loadRecord", 0);
        // In record 0, byte 0 holds the sound level, byte 3 the difficulty, byte 4 the language
        // and byte 5 the level.
        assertEquals("sound level saved", (sound + 1) % 4, record[0]);
        assertEquals("difficulty saved", 1, record[3]);
        assertEquals("language saved", 1, record[4]);

        // Progress is planted directly so the reset below has something to wipe.
        Emulator.set("GameMenu.currentLevel", Byte.valueOf((byte) 4));
        Emulator.set("GameState.upgradePoints", Integer.valueOf(3));
        choose(SETTINGS);
        focus("resetGameCommand");
        Emulator.press(Emulator.FIRE);
        // The question is recognised by its left soft key being GameMenu's resetGameYes command.
        assertTrue("the reset question", Emulator.get(Emulator.screen(), "leftSoftKey") == Emulator.get(Emulator.menu(), "resetGameYes"));
        // Answering No must leave the planted level 4 untouched.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("No goes back to the settings", Emulator.showing("optionsMenu"));
        assertEquals(4, ((Byte) Emulator.get("GameMenu.currentLevel")).intValue());
        focus("resetGameCommand");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        assertEquals("level wiped", 0, ((Byte) Emulator.get("GameMenu.currentLevel")).intValue());
        assertEquals("points wiped", 0, ((Integer) Emulator.get("GameState.upgradePoints")).intValue());
        assertEquals("wiped level saved", 0, ((byte[]) Emulator.call("Platform", "loadRecord", 0))[5]);
        // With the level at 0 the first row is Play; with progress it is Continue, as the restart
        // test checks.
        assertTrue("Play again", items(Emulator.screen()).elementAt(0) == Emulator.get(Emulator.menu(), "playCommand"));
    }

    /** Job 13: the About page shows the studio and version text, with the DEMO line in demo mode only. */
    @Test
    public void aboutShowsStudioAndVersion() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        choose(ABOUT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.aboutScreen"));
        String page = text(Emulator.screen());
        // Text 78 is split on '|' and each trimmed part must appear in the page; text() trims and
        // joins lines with no separator, so only parts that sit inside one line match.
        for (String part : ((String[]) Emulator.get("GameCanvasBase.texts"))[78].split("\\|")) {
            assertTrue(part, page.contains(part.trim()));
        }
        assertFalse(page.contains("DEMO"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        // The demo build needs a fresh boot, so the first game is stopped here rather than by the
        // @After hook.
        Emulator.stop();
        Emulator.toMainMenu("demo.jad", true);
        choose(ABOUT);
        assertTrue(text(Emulator.screen()).startsWith("DEMO"));
    }

    /** Job 14: Visit and More games ask first; back stays, yes hands the URL to the host and the game exits. */
    @Test
    public void moreGamesOpensTheSiteAndExits() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        choose(VISIT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.helpScreen"));
        // The Visit question shows the partner URL as its text.
        assertEquals(Emulator.get("GameCanvasBase.partnerUrl"), Emulator.get("GameCanvasBase.tempText"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        choose(MORE_GAMES);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.helpScreen"));
        String url = (String) Emulator.get("GameCanvasBase.gameUrl");
        // Nothing has been handed to the host yet, so opening the question alone requests no URL.
        assertTrue(Emulator.requestedUrls.isEmpty());
        Emulator.press(Emulator.LEFT_SOFT);
        waitForExit();
        // The URL reaches the host only after Yes, and the game has exited by then.
        assertEquals(url, Emulator.requestedUrls.get(0));
    }

    /** Job 15: Exit asks first (No stays), then the exit screen: Exit quits; on a second run OK opens the game URL. */
    @Test
    public void exitAsksThenShowsTheExitScreen() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", false);
        choose(EXIT);
        assertTrue("quit question", Emulator.showing("quitConfirmMenu"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        choose(EXIT);
        Emulator.press(Emulator.LEFT_SOFT);
        // menuMode being true marks the exit screen.
        assertTrue("exit screen", ((Boolean) Emulator.get(Emulator.get("MainCanvas.instance"), "menuMode")).booleanValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForExit();
        // Exit on the exit screen quits without handing any URL to the host.
        assertTrue(Emulator.requestedUrls.isEmpty());

        // The store is not cleared, so this boot is the second run, where the javadoc says OK
        // opens the game URL.
        Emulator.toMainMenu("game.jad", false);
        choose(EXIT);
        Emulator.press(Emulator.LEFT_SOFT);
        // Waiting 600 ms, more than the 500 ms window, makes sure the second left soft key counts.
        Emulator.sleep(600); // a second left soft key within 500 ms is dropped
        Emulator.press(Emulator.LEFT_SOFT);
        waitForExit();
        assertEquals(Emulator.get("GameCanvasBase.gameUrl"), Emulator.requestedUrls.get(0));
    }

    /** Job 18 (and 19): level, abilities, points, settings (the sound level too) and achievements saved in one run come back in the next. */
    @Test
    public void progressComesBackAfterRestart() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        // Stored as a clone so the planted array and the expected one are separate objects;
        // assertArrayEquals compares contents only.
        byte[] abilities = { 2, 1, 0, -1, 3, -1, -1 };
        Emulator.set("GameMenu.currentLevel", Byte.valueOf((byte) 3));
        Emulator.set("GameState.abilityLevels", abilities.clone());
        Emulator.set("GameState.upgradePoints", Integer.valueOf(4));
        Emulator.set("GameState.totalXp", Integer.valueOf(1234));
        Emulator.set("GameState.kills", Integer.valueOf(12));
        Emulator.set("GameState.fragmentsCollected", Integer.valueOf(7));
        ((boolean[]) Emulator.get("GameState.sideMissionsByLevel"))[2] = true;
        choose(SETTINGS);
        focus("soundToggle");
        // Two presses, as the inline comment says, move the sound level from 1 to 3.
        Emulator.type(Emulator.FIRE, Emulator.FIRE); // sound level 1 -> 3
        focus("difficultySelector");
        Emulator.type(Emulator.FIRE, Emulator.FIRE); // hard
        focus("languageChoice");
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT); // leaving the settings saves
        // Stops the first run while keeping its record store, so the next boot must restore
        // everything from the save.
        Emulator.stop();

        Emulator.toMainMenu("game.jad", true);
        assertEquals(3, ((Byte) Emulator.get("GameMenu.currentLevel")).intValue());
        assertArrayEquals(abilities, (byte[]) Emulator.get("GameState.abilityLevels"));
        assertEquals(4, ((Integer) Emulator.get("GameState.upgradePoints")).intValue());
        assertEquals(1234, ((Integer) Emulator.get("GameState.totalXp")).intValue());
        assertEquals(12, ((Integer) Emulator.get("GameState.kills")).intValue());
        assertEquals(7, ((Integer) Emulator.get("GameState.fragmentsCollected")).intValue());
        assertTrue(((boolean[]) Emulator.get("GameState.sideMissionsByLevel"))[2]);
        assertEquals("difficulty", 2, flag(3));
        // The sound level comes back as 3, and the next line expects the menu music to play again.
        assertEquals("sound level, with sound on again", 3, flag(0));
        assertTrue("the menu music plays", Emulator.playing(0));
        assertEquals("language", 1, ((Integer) Emulator.get("GameCanvasBase.langSelected")).intValue());
        assertTrue("Continue in the main menu", items(Emulator.screen()).elementAt(0) == Emulator.get(Emulator.menu(), "continueGameCommand"));
    }

    /** Job 22: a landscape screen shows the orientation screen; back in portrait the game goes on, also from the menu. */
    @Test
    public void landscapeShowsTheOrientationScreen() {
        Emulator.clearStore();
        // Boots with a landscape screen, 320 wide and 240 high.
        Emulator.boot("game.jad", 320, 240);
        Emulator.waitFor("the orientation screen", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // State 6 together with errorLines being set marks the orientation screen.
                return Emulator.state() == 6 && Emulator.get("GameCanvasBase.errorLines") != null;
            }
        });
        Emulator.sleep(1000);
        // After one more second the state is still 6, which shows that loading does not go on in
        // landscape.
        assertEquals("loading waits", 6, Emulator.state());
        Emulator.resize(240, 320);
        Emulator.waitFor("the sound question", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.get("MainCanvas.instance") != null && Emulator.state() != 6;
            }
        });
        Emulator.sleep(500);
        // The right soft key answers the sound question so the boot can go on to the menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the first menu screen", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.state() == 2 && Emulator.screen() != null;
            }
        });
        Object screen = Emulator.screen();
        // Turning the screen while the menu shows switches to state 6 at once.
        Emulator.resize(320, 240);
        assertEquals("turned in the menu", 6, Emulator.state());
        Emulator.resize(240, 320);
        assertEquals(2, Emulator.state());
        // Turning back restores the very same menu screen object, not a new one.
        assertTrue(Emulator.screen() == screen);
        Object focused = Emulator.get(screen, "focusedItem");
        Emulator.press(Emulator.DOWN);
        // A DOWN press that moves the focus proves that keys reach the menu again after the
        // orientation screen.
        assertTrue("keys work again", Emulator.get(screen, "focusedItem") != focused);
    }

    /** Rule: ByteStream writes and reads big-endian, byte for byte as java.io.DataOutputStream / DataInputStream. */
    @Test
    public void byteStreamUsesDataStreamByteOrder() throws Exception {
        // The values cover byte order (1, 2, 3, 4), all ones, the sign bit alone, mixed high bits,
        // and 300, whose writeByte keeps only the low byte 300 & 0xFF = 44.
        int[] ints = { 0x01020304, -1, Integer.MIN_VALUE, 0x7F80FF00, 300 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteStream stream = new ByteStream();
        // The writes need 5 × (4 + 1) + 2 + 2 = 29 bytes, so 64 leaves room to spare.
        byte[] data = new byte[64];
        stream.setBuffer(data, 0, data.length);
        for (int v : ints) {
            out.writeInt(v);
            stream.writeInt(v);
            out.writeByte(v);
            stream.writeByte(v);
        }
        out.writeBoolean(true);
        stream.writeBoolean(true);
        out.writeBoolean(false);
        stream.writeBoolean(false);
        out.write(new byte[] { 9, -9, 5 }, 1, 2);
        // Offset 1 and length 2 write only the bytes -9 and 5.
        stream.writeBytes(new byte[] { 9, -9, 5 }, 1, 2);
        byte[] expected = bytes.toByteArray();
        // position must advance by exactly the 29 bytes DataOutputStream wrote.
        assertEquals(expected.length, stream.position);
        assertArrayEquals(expected, java.util.Arrays.copyOf(data, expected.length));

        // Index length - 4 = 25 holds the first boolean; setting it to 2 checks that both readers
        // treat any nonzero byte as true.
        expected[expected.length - 4] = 2; // any nonzero byte reads as true
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(expected));
        stream.setBuffer(expected, 0, expected.length);
        for (int i = 0; i < ints.length; i++) {
            assertEquals(in.readInt(), stream.readInt());
            assertEquals(in.readByte(), stream.readByte());
        }
        assertEquals(in.readBoolean(), stream.readBoolean());
        assertEquals(in.readBoolean(), stream.readBoolean());
        byte[] tail = new byte[3];
        // Reads into slots 1 and 2 only, so slot 0 keeps its initial 0.
        stream.readBytes(tail, 1, 2);
        assertArrayEquals(new byte[] { 0, -9, 5 }, tail);
        assertEquals(expected.length, stream.position);
    }

    /** Rule: record 0 as GameMenu writes it reads back into the same progress, settings and language, and no more bytes. */
    @Test
    public void savedRecordReadsBackTheSameProgress() throws Exception {
        // Skips the constructor, so the instance fields keep their defaults; saveState and
        // loadState work only on the statics set below.
        GameMenu menu = allocate(GameMenu.class);
        GameCanvasBase.flags = new byte[] { 3, 1, 0, 2 };
        GameCanvasBase.langSelected = 1;
        GameMenu.currentLevel = 7;
        GameState.abilityLevels = new byte[] { 3, 2, 1, 0, -1, 2, -1 };
        GameState.totalXp = 0x12345678;
        GameState.upgradePoints = 5;
        GameState.kills = 250;
        GameState.fragmentsCollected = -3;
        GameState.sideMissionsByLevel = new boolean[11];
        GameState.sideMissionsByLevel[0] = GameState.sideMissionsByLevel[10] = true;
        // These two fields are set by reflection, so they are checked with getStatic after the
        // load.
        setStatic(GameMenu.class, "allLevelsUnlocked", Boolean.TRUE);
        setStatic(GameMenu.class, "offerTutorial", Boolean.FALSE);
        ByteStream stream = new ByteStream();
        byte[] data = new byte[1024];
        stream.setBuffer(data, 0, data.length);
        menu.saveState(0, stream);
        // The saved length is taken from how far the stream moved.
        int length = stream.position;

        // Resets every value the load must restore, so an assert cannot pass on a value left over
        // from before the save.
        GameMenu.resetProgress();
        GameCanvasBase.flags = new byte[4];
        GameCanvasBase.langSelected = 0;
        // The buffer ends at the saved length, and the assert below requires the load to consume
        // all of it.
        stream.setBuffer(data, 0, length);
        menu.loadState(0, stream);
        assertEquals("reads what was written", length, stream.position);
        assertArrayEquals(new byte[] { 3, 1, 0, 2 }, GameCanvasBase.flags);
        assertEquals(1, GameCanvasBase.langSelected);
        assertEquals(7, GameMenu.currentLevel);
        assertArrayEquals(new byte[] { 3, 2, 1, 0, -1, 2, -1 }, GameState.abilityLevels);
        // After loading, the planned ability levels must equal the committed ones.
        assertArrayEquals("planned levels start as the committed ones", GameState.abilityLevels, (byte[]) getStatic(GameMenu.class, "upgradeLevels"));
        assertEquals(0x12345678, GameState.totalXp);
        assertEquals(5, GameState.upgradePoints);
        assertEquals(250, GameState.kills);
        assertEquals(-3, GameState.fragmentsCollected);
        assertTrue(GameState.sideMissionsByLevel[0] && GameState.sideMissionsByLevel[10] && !GameState.sideMissionsByLevel[5]);
        assertEquals(Boolean.TRUE, getStatic(GameMenu.class, "allLevelsUnlocked"));
        assertEquals(Boolean.FALSE, getStatic(GameMenu.class, "offerTutorial"));
    }

    // ---- helpers ----

    /** Moves down the main menu (focus on its first row) to the given row and selects it. */
    private static void choose(int row) {
        // Assumes focus is on the first row; row n takes n DOWN presses.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** Moves the focus down the current screen to the GameMenu item with this field name. */
    private static void focus(String menuField) {
        Object item = Emulator.get(Emulator.menu(), menuField);
        // At most 10 presses; if the item is still not focused, the assert below names the field
        // that was not reached.
        for (int i = 0; i < 10 && Emulator.get(Emulator.screen(), "focusedItem") != item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertTrue("focus on " + menuField, Emulator.get(Emulator.screen(), "focusedItem") == item);
    }

    /**
     * Index 0 is the sound level and index 3 the difficulty, as the tests assert.
     */
    private static int flag(int i) {
        return ((byte[]) Emulator.get("GameCanvasBase.flags"))[i];
    }

    private static Vector<?> items(Object screen) {
        // A screen's rows are kept in a Vector field named items.
        return (Vector<?>) Emulator.get(screen, "items");
    }

    /** The text lines of a screen, joined. */
    private static String text(Object screen) {
        StringBuilder b = new StringBuilder();
        for (Object item : items(screen)) {
            Object payload = Emulator.get(item, "payload");
            // Only rows with String payloads add text; other rows are skipped.
            if (payload instanceof String) {
                b.append(((String) payload).trim());
            }
        }
        return b.toString();
    }

    private static void waitForExit() {
        // Waits up to 10 seconds for the MIDlet to stop running.
        Emulator.waitFor("the game to exit", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !Emulator.running();
            }
        });
    }

    /** A pixel (0xRRGGBB) of the canvas's screen buffer. */
    private static int pixel(int x, int y) throws Exception {
        Object image = Emulator.get(Emulator.get("MainCanvas.instance"), "offscreenBuffer");
        int[] rgb = new int[1];
        // The offscreen image's class is known only at run time, so getRGB is looked up by its
        // seven-parameter signature.
        Method getRGB = image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
        // Copies the single pixel at (x, y) into rgb[0], with offset 0 and scan length 1.
        getRGB.invoke(image, rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so values compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The centre pixel of the splash image resource. */
    private static int splashCentre() throws Exception {
        // Reads the splash resource from the test class path with ImageIO.
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(PlatformJobsTest.class.getResourceAsStream("/splash"));
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xFFFFFF;
    }

    /** An object of a class made without running its constructor (GameMenu's needs the running host). */
    private static <T> T allocate(Class<T> c) throws Exception {
        // Unsafe.allocateInstance creates the object with every field at its default and runs no
        // constructor.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return c.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c));
    }

    /**
     * Sets a static field by name, including a private one, on the class that declares it.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads a static field by name, including a private one.
     */
    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
