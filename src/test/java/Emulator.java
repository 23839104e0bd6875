import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/**
 * Test harness: boots the real MIDlet (PlatformMIDlet) in MicroEmulator inside the test's JVM, with no display,
 * the way the emulator's headless host does, and drives it with the key codes a player presses. Each boot gets a
 * new MIDlet class loader, so the game's static state starts fresh; the record store is kept in files under
 * user.home (set by the build), so a second boot sees what the first one saved.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, HASH = 35;

    /** The class loader of the game booted last. */
    private static ClassLoader gameLoader;

    /** URLs the game asked the host to open. */
    static final List<String> requestedUrls = new ArrayList<String>();

    private Emulator() {
    }

    /** Deletes the saved record stores: the next boot is a first run. */
    static void clearStore() {
        File dir = new File(System.getProperty("user.home"), ".microemulator");
        delete(dir);
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the MIDlet with the given descriptor (a file in the project root) and screen size. */
    static void boot(String jad, int width, int height) {
        requestedUrls.clear();
        final DisplayComponent display = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrls.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--resizableDevice", "" + width, "" + height,
                "PlatformMIDlet", "--propertiesjad", new File(jad).getAbsolutePath()));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void boot(String jad) {
        boot(jad, 240, 320);
    }

    /** Turns the screen to a new size, as the emulator's Resize dialog does (the canvas gets sizeChanged). */
    static void resize(int width, int height) {
        ((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        sleep(300);
    }

    /** True while the game's MIDlet is the running one (false once it has called notifyDestroyed). */
    static boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("PlatformMIDlet");
    }

    /**
     * Stops the game as the host does when the user closes it (unless it has stopped itself), and waits for its loop
     * thread to end: that thread calls notifyDestroyed a frame later (seconds later on a busy machine),
     * and a boot before that is torn down with it.
     */
    static void stop() {
        if (gameLoader == null) {
            return;
        }
        Thread loop = (Thread) get("MainCanvas.gameThread");
        try {
            if (running()) {
                try {
                    MIDletBridge.getMIDletAccess().destroyApp(true);
                } catch (java.util.ConcurrentModificationException e) {
                    // the game's own notifyDestroyed raced the host's clean-up of the same context
                }
            }
            if (loop != null) {
                loop.join(30000);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        gameLoader = null;
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(250);
    }

    /** Presses the keys one after the other. */
    static void type(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(100);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds; fails the test with the message after the time-out. */
    static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                assertTrue("timed out waiting for: " + what, false);
            }
            sleep(100);
        }
    }

    /** A class of the running game (loaded by the MIDlet's class loader). */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, gameLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a game class ("GameCanvasBase.state"), or a field of an object. */
    static Object get(String classDotField) {
        int dot = classDotField.indexOf('.');
        return get(gameClass(classDotField.substring(0, dot)), null, classDotField.substring(dot + 1));
    }

    static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    private static Object get(Class<?> c, Object target, String name) {
        try {
            Field f = findField(c, name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static void set(String classDotField, Object value) {
        int dot = classDotField.indexOf('.');
        try {
            Field f = findField(gameClass(classDotField.substring(0, dot)), classDotField.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(classDotField, e);
        }
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of a game class by name (the first one with that name and argument count). */
    static Object call(String className, String method, Object... args) {
        for (Class<?> k = gameClass(className); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, args);
                    } catch (Exception e) {
                        throw new RuntimeException(method, e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + className + "." + method);
    }

    /** The game's menu object (GameMenu.instance). */
    static Object menu() {
        return get("GameMenu.instance");
    }

    /** The screen now shown (GameCanvasBase.currentScreen). */
    static Object screen() {
        return get("GameCanvasBase.currentScreen");
    }

    /** True when the screen now shown is the GameMenu screen field with this name. */
    static boolean showing(String menuField) {
        Object s = screen();
        return s != null && s == get(menu(), menuField);
    }

    /**
     * Boots the game and goes as a player does to the main menu: answers the sound question (left soft key = on,
     * right = off), picks the first language and leaves the controls text on a first run.
     */
    static void toMainMenu(String jad, boolean sound) {
        boot(jad);
        waitFor("the sound question", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return get("MainCanvas.instance") != null;
            }
        });
        sleep(500);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the first menu screen", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return state() == 2 && screen() != null;
            }
        });
        sleep(300);
        if (screen() != get("GameCanvasBase.mainScreen")) {
            press(LEFT_SOFT); // the language list: the first language
            waitFor("the controls text", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return showing("controlsTextMenu");
                }
            });
            press(RIGHT_SOFT);
        }
        waitFor("the main menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return screen() == get("GameCanvasBase.mainScreen");
            }
        });
    }

    /** True when the media player of the sound record that plays sound n (0 menu music, 1 level music) is started. */
    static boolean playing(int sound) {
        Object[] players = (Object[]) get("ToneSequencer.players");
        int index = ((int[]) get("ToneSequencer.channelPlayer"))[sound];
        Object player = players[index] == null ? null : get(players[index], "player");
        return player != null && ((Player) player).getState() == Player.STARTED;
    }

    /** Game state (GameCanvasBase.state): 2 = menus, 4 = a level running. */
    static int state() {
        return ((Integer) get("GameCanvasBase.state")).intValue();
    }
}
