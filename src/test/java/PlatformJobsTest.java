import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs of the start-up and platform layer, played through the MIDlet in MicroEmulator. */
public class PlatformJobsTest {
    @After
    public void stopGame() {
        Emulator.stop();
    }

    /** Job 1: the sound question, logos, splash and loading bar, the language list on a first run, then the main menu. */
    @Test
    public void startReachesTheMainMenu() {
        Emulator.clearStore();
        Emulator.toMainMenu("game.jad", true);
        assertTrue("the sound answer is kept", ((Boolean) Emulator.get(Emulator.get("MainCanvas.instance"), "soundOn")).booleanValue());
        assertEquals("all loading stages ran", 17, ((Integer) Emulator.get("GameCanvasBase.stage")).intValue());
    }
}
