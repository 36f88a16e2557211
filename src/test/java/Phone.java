/*
 * Starts the game in MicroEmulator's headless phone and gives the tests a handle on it. start
 * launches the emulator, waits for GameMidlet and keeps its class loader, which type, get, set and
 * field then use so that statics are read from the classes the game actually runs. Keys go in
 * through the display access with real pauses, and waitFor polls the game's state until a check
 * holds. screen paints the current canvas into an image that pixel reads. start must come first,
 * since every lookup by class name goes through the loader it stores.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator's headless phone, as the emulator loads it, with keys pressed
 * as the phone presses them. The MIDlet's classes come from the emulator's loader, so its state
 * is read by reflection.
 */
class Phone {
    /**
     * Key codes passed to keyPressed and keyReleased. SOFT1 and SOFT2 match FullCanvas's soft key
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Set by each start and kept after the game quits, so a class name still reaches the last
     * game's classes until the next start.
     */
    static ClassLoader loader;

    static MIDlet start(String... extra) {
        String[] base = {"--resizableDevice", "128", "128"};
        // Three extra slots hold the app classpath flag, its value and the MIDlet class, which
        // always come last. For example, start("--rms", "file") gives --resizableDevice 128 128
        // --rms file --appclasspath target/classes GameMidlet.
        String[] args = new String[base.length + extra.length + 3];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 3] = "--appclasspath";
        args[args.length - 2] = "target/classes";
        args[args.length - 1] = "GameMidlet";
        Headless.main(args);
        // Checking the class name means a current MIDlet of any other class does not count.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return MIDletBridge.getCurrentMIDlet();
    }

    /** A short press, as a finger gives it: held long enough for a frame to see it. */
    static void press(int key) {
        // Each press takes about 200 ms: 150 ms held, then 50 ms released.
        hold(key, 150);
        pause(50);
    }

    static void hold(int key, long millis) {
        // Sent from the test thread. The sleep in between gives the game time to see the key held
        // down.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        pause(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Runs the change on the phone's event thread, between two frames of the game. */
    static void onPhone(Runnable change) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the change after the events already queued, so once the latch opens,
        // every earlier key has been handled. Five seconds without that fails the test.
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            change.run();
            done.countDown();
        });
        try {
            assertTrue("the phone's event thread answers", done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Class<?> type(String name) {
        try {
            // Loading through the game's loader gives the classes the game runs. The same name on
            // the test's classpath would be a different class with its own statics. A missing
            // class fails the test.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the object, or a static field when target is a class name. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            Field f = field(target, name);
            // Static fields are read with a null target. The cast is unchecked, so a wrong T fails
            // where the caller uses the value.
            return (T) f.get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof String ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // Searches the class and then each superclass in turn, so a field declared lower down
        // hides one of the same name above it. NoSuchFieldException comes out only after the top
        // class has no such field.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
                c = c.getSuperclass();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Object... args) {
        try {
            // Only methods declared on the target's own class are searched, so inherited methods
            // are not found. The first method whose name and argument count match is the one
            // invoked.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return (T) m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the current screen into an image, as the phone's display would show it. */
    static Image screen() {
        // The image matches the 128 by 128 screen given at start. paint is called on the test
        // thread, not the phone's.
        Image image = Image.createImage(128, 128);
        Object canvas = current();
        call(canvas, "paint", image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, and the mask drops the alpha so results compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static int menuState() {
        return (Integer) get("MenuCanvas", "state");
    }

    interface Check {
        /**
         * May throw. waitFor counts an Exception as not yet true.
         */
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        // Polls every 20 ms for up to 20 seconds, then fails with a message naming what it waited
        // for.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            pause(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test.
            throw new AssertionError(e);
        }
    }
}
