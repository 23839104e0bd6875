import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs that rest on the host: interruption, sound, demo mode and the licence check. */
public class HostJobsTest {
    private Process licenceServer;

    @After
    public void stopGame() {
        Emulator.stop();
        if (licenceServer != null) {
            licenceServer.destroy();
        }
    }

    /** The host shows another screen over the game's canvas (a call, a message), then the canvas again. */
    private static void interrupt() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = (Displayable) Emulator.get("MainCanvas.instance");
        display.setCurrent(new Form("call"));
        Emulator.sleep(800);
        display.setCurrent(canvas);
        Emulator.sleep(800);
    }

    /** The host's window is minimised and restored: pauseApp, then startApp while the canvas is still current. */
    private static void minimiseAndRestore() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(800);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(800);
    }

    private static Callable<Boolean> isState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.state() == state;
            }
        };
    }

    /** Moves the focus down the current menu to the GameMenu item with this field name and selects it. */
    private static void choose(String itemField) {
        Object item = Emulator.get(Emulator.menu(), itemField);
        for (int i = 0; i < 12 && Emulator.get(Emulator.screen(), "focusedItem") != item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertTrue("menu item " + itemField, Emulator.get(Emulator.screen(), "focusedItem") == item);
        Emulator.press(Emulator.FIRE);
    }

    /** From the main menu: Play, no tutorial, the first difficulty, the briefing paged on until the level loads. */
    private static void playFirstLevel() {
        choose("playCommand");
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.FIRE);
        pageOnToLevel();
    }

    private static void pageOnToLevel() {
        for (int i = 0; i < 8 && Emulator.state() == 2; i++) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.waitFor("the level", 30000, isState(4));
        Emulator.sleep(1500);
    }

    /** Types a cheat code: #, the digits, *. */
    private static void cheat(String digits) {
        Emulator.press(Emulator.HASH);
        for (char c : digits.toCharArray()) {
            Emulator.press(c);
        }
        Emulator.press(Emulator.STAR);
    }

    /** The text lines of the screen now shown, joined with single spaces. */
    private static String screenText() {
        StringBuilder b = new StringBuilder();
        for (Object item : ((java.util.Vector<?>) Emulator.get(Emulator.screen(), "items")).toArray()) {
            Object payload = Emulator.get(item, "payload");
            if (payload instanceof String) {
                b.append(' ').append(payload);
            }
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    private static boolean shows(int textIndex) {
        String text = ((String[]) Emulator.get("GameCanvasBase.texts"))[textIndex].replaceAll("\\s+", " ").trim();
        return screenText().contains(text);
    }

    /**
     * Job 17: hidden and shown again, the game pauses: in menus the paused screen until the right soft key, in a level the pause menu.
     * Minimised and restored, the canvas stays current and the game goes on answering keys.
     */
    @Test
    public void interruptionPausesMenusAndLevels() throws Exception {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        assertTrue("menu music", Emulator.playing(0));
        minimiseAndRestore();
        Object focused = Emulator.get(Emulator.screen(), "focusedItem");
        Emulator.press(Emulator.DOWN);
        assertTrue("restored, the menu answers keys", Emulator.get(Emulator.screen(), "focusedItem") != focused);
        Emulator.press(Emulator.UP);
        interrupt();
        assertEquals("the paused screen", 7, Emulator.state());
        assertEquals("paintPaused draws it", 6, ((Integer) Emulator.get("GameCanvasBase.phase")).intValue());
        assertFalse("the music stopped", Emulator.playing(0));
        Emulator.press(Emulator.FIRE);
        assertEquals("fire does not leave it", 7, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("the menus again", 2, Emulator.state());
        assertTrue("the main menu", Emulator.screen() == Emulator.get("GameCanvasBase.mainScreen"));
        assertTrue("the music again", Emulator.playing(0));

        playFirstLevel();
        assertTrue("level music", Emulator.playing(1));
        minimiseAndRestore();
        Emulator.waitFor("the start countdown over", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ((Number) Emulator.get("GameState.startDelay")).intValue() == 0;
            }
        });
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue("restored, the level answers the pause key", Emulator.screen() == Emulator.get("GameCanvasBase.menuScreen"));
        Emulator.press(Emulator.FIRE); // Resume
        interrupt();
        assertFalse("the level music stopped", Emulator.playing(1));
        assertEquals("the level is paused", 3, ((Integer) Emulator.get("GameState.screenMode")).intValue());
        assertTrue("the pause menu", Emulator.screen() == Emulator.get("GameCanvasBase.menuScreen"));
        Emulator.press(Emulator.FIRE); // Resume
        assertEquals("back in the level", 4, Emulator.state());
        assertEquals("the level runs", 2, ((Integer) Emulator.get("GameState.screenMode")).intValue());
        assertTrue("the level music again", Emulator.playing(1));
    }

    /** Job 19: music through the host's media players: menu music after "sound on", off and on in Settings, level music in a level; a record may name a channel from 2 on. */
    @Test
    public void soundPlaysThroughMediaPlayersAndStops() throws Exception {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        assertTrue("menu music after sound on", Emulator.playing(0));
        choose("optionsCommand");
        Emulator.type(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE); // sound level 1 -> 2 -> 3 -> off
        assertEquals("sound off", 0, ((Byte) Emulator.call("GameCanvasBase", "getFlag", 0)).intValue());
        assertFalse("the music stops", Emulator.playing(0));
        Emulator.press(Emulator.FIRE); // sound level 1
        assertTrue("the music plays again", Emulator.playing(0));
        Emulator.press(Emulator.RIGHT_SOFT);
        playFirstLevel();
        assertTrue("level music", Emulator.playing(1));
        assertFalse("no menu music in the level", Emulator.playing(0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(1); // one record: type 2, no data, group 0, channels 1 and 2, the trailing short
        o.writeByte(2);
        o.writeShort(0);
        o.writeByte(0);
        o.writeShort(2);
        o.writeByte(1);
        o.writeByte(2);
        o.writeShort(0);
        Emulator.call("ToneSequencer", "load", Emulator.gameClass("DataReader").getConstructor(DataInputStream.class)
                .newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertEquals("channel 2 maps to the record", 1, ((int[]) Emulator.get("ToneSequencer.channelPlayer"))[2]);
    }

    /** Job 20: DemoMode ON: the badge and DEMO text, the buy message after the second level, the third level locked. */
    @Test
    public void demoModeLocksLevelsAfterTheSecond() {
        Emulator.clearStore();
        Emulator.boot("demo.jad");
        Emulator.waitFor("the sound question", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.get("MainCanvas.instance") != null;
            }
        });
        Emulator.sleep(500);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the language list", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.state() == 2 && Emulator.screen() != null;
            }
        });
        Emulator.type(Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT);
        assertTrue("demo mode", ((Boolean) Emulator.get("GameCanvasBase.demoMode")).booleanValue());
        assertTrue("the demo welcome", Emulator.showing("rootMenu") && shows(60));
        assertNotNull("the DEMO badge image", ((Object[]) Emulator.get("GameCanvasBase.images"))[2]);
        Emulator.press(Emulator.LEFT_SOFT);
        choose("aboutCommand"); // About
        assertTrue("DEMO on the About screen", screenText().startsWith("DEMO"));
        cheat("000"); // cheats on
        cheat("11"); // the second level unlocked
        choose("continueGameCommand");
        choose("continueCommand");
        pageOnToLevel();
        cheat("66"); // the cheat menu: game end, win
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the end of the level", 40000, isState(2));
        Emulator.sleep(500);
        assertEquals(2, ((Byte) Emulator.get("GameMenu.currentLevel")).intValue());
        assertTrue("the end-of-demo message", Emulator.screen() == Emulator.get("GameCanvasBase.helpScreen") && shows(62));
        Emulator.press(Emulator.RIGHT_SOFT);
        choose("continueGameCommand");
        choose("continueCommand");
        assertTrue("the third level is locked", Emulator.screen() == Emulator.get("GameCanvasBase.helpScreen") && shows(63));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("the buy URL is opened", 1, Emulator.requestedUrls.size());
        assertTrue(Emulator.requestedUrls.get(0).contains("buy"));
        waitForStop();
    }

    private static void assertStatusThenStop(String status) {
        Emulator.waitFor("the licence status", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ((Boolean) Emulator.get("GameCanvasBase.showInfo")).booleanValue();
            }
        });
        String[] lines = (String[]) Emulator.get("GameCanvasBase.infoLines");
        StringBuilder b = new StringBuilder();
        for (String l : lines) {
            b.append(l).append(' ');
        }
        assertEquals(status, b.toString().trim());
        assertNull("no menu behind it", Emulator.get("GameCanvasBase.mainScreen"));
        Emulator.press(Emulator.FIRE);
        waitForStop();
    }

    private static void waitForStop() {
        Emulator.waitFor("the game stops", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !Emulator.running();
            }
        });
    }

    /** Job 21: EnableMRC ON: the game asks the stand-in, shows its refusal, and stops after a key. */
    @Test
    public void licenceRefusalStopsTheGame() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenceServer.java", "8765");
        pb.redirectErrorStream(true);
        licenceServer = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(licenceServer.getInputStream()));
        assertTrue("the stand-in listens", out.readLine().contains("listening"));
        Emulator.boot("licence-check.jad");
        assertStatusThenStop("License: refused");
        assertEquals("the game asked the stand-in", "licence request /licence?app=track&subNo=0 -> refused", out.readLine());
    }

    /** Rule: with nobody answering on the licence URL the check fails closed: "License: connection failed", then the game stops. */
    @Test
    public void licenceConnectionFailureStopsTheGame() {
        Emulator.boot("licence-check.jad");
        assertStatusThenStop("License: connection failed");
    }
}
