import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator headless inside the test JVM, reaches the
 * game's classes through the MIDlet's own class loader and presses the handset's keys.
 */
public final class Phone {
    /**
     * Key codes as the canvas receives them in keyPressed. The negative ones are the handset's own
     * codes. STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    /** The running MIDlet and the class loader that loaded it. */
    public static MIDlet midlet;
    public static ClassLoader loader;

    private Phone() {
    }

    /**
     * Starts the game as the phone does, on the project's handset with the suite's properties,
     * and waits for its canvas. Options such as "--rms", "file" go before the MIDlet.
     */
    public static void start(String... options) {
        // The MIDlet still registered from an earlier start. The wait below skips it, so a restart
        // cannot return the old MIDlet before the new one shows.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // Seven fixed arguments follow the caller's options, and the MIDlet class name must come
        // last.
        String[] args = new String[options.length + 7];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--classpath", new java.io.File(".").getAbsoluteFile().toURI().toString(),
                "--device", "src/main/device/device.xml", "--propertiesjad", "src/main/device/fortress.jad",
                "cMIDlet"}, 0, args, options.length, 7);
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current != previous
                    && Display.getDisplay(current).getCurrent() != null) {
                midlet = current;
                // Game classes must be reached through this loader. Classes of the same name on
                // the test classpath would be different classes with their own statics.
                loader = current.getClass().getClassLoader();
                return;
            }
            sleep(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    /**
     * Starts the game and goes as a player does through the language menu (English), the sound
     * question (the answer offered) and the title screen to the main menu.
     */
    public static void toMainMenu(String... options) {
        start(options);
        // With FIRE on each screen the language menu, the sound question (menu 6), the title
        // screen (state 5) and the main menu (menu 0) are passed in order. Each wait keeps a press
        // from landing on the screen before.
        waitState(25, 20000);
        press(FIRE);
        waitMenu(6, 40000);
        press(FIRE);
        waitState(5, 5000);
        press(FIRE);
        waitMenu(0, 5000);
    }

    /** Waits until menu screen state 6 shows the given menu. */
    public static void waitMenu(final int menu, long timeout) {
        // Both values must match, since currentMenu can keep an old value while another state is
        // showing.
        waitUntil("menu " + menu, new Check() {
            public boolean ok() {
                return intOf("state") == 6 && intOf("currentMenu") == menu;
            }
        }, timeout);
    }

    /** Moves the menu cursor down to the item with the given text id and selects it. */
    public static void choose(int item) {
        // Menu entries carry the text id in their low 16 bits. At most 12 presses are made, so an
        // id that is not in the menu leaves the cursor on some other entry, and FIRE selects that
        // entry without failing.
        for (int i = 0; i < 12 && item != (((int[]) get("GameScreen", "currentMenuItems"))[intOf("cursorIndex")] & 0xFFFF); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Ends the running game the way its own exit does: the main loop stops at state 0. */
    public static void stop() {
        // The state is written again on every poll, since a frame running meanwhile can overwrite
        // it. The wait ends only when the emulator has dropped the MIDlet's context.
        waitUntil("the MIDlet ends", new Check() {
            public boolean ok() {
                set("GameScreen", "state", Integer.valueOf(0));
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        }, 20000);
        // Null marks that no game is running, which PlayTest's clean-up tests. The loader is left
        // as it was, so OptionsTest can compare it after a restart.
        midlet = null;
    }

    /** The game canvas. */
    public static Object screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A class of the game, as the MIDlet loaded it. */
    public static Class<?> type(String name) {
        try {
            // Before the first start the loader is null, and Class.forName then searches only the
            // bootstrap loader, where game classes are not found.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on this class itself, not those inherited.
     * setAccessible opens private fields.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    public static Object get(String className, String name) {
        try {
            return field(type(className), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of a game class. */
    public static void set(String className, String name, Object value) {
        try {
            field(type(className), name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of a game object. */
    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An int static of GameScreen. */
    public static int intOf(String name) {
        // The field must hold an int. A field of any other type fails here with a
        // ClassCastException.
        return ((Integer) get("GameScreen", name)).intValue();
    }

    /** An int field of a game object. */
    public static int intOf(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    /** Calls a static method of a game class. */
    public static Object call(String className, String name, Object... args) {
        return invoke(type(className), null, name, args);
    }

    /** Calls a method of a game object. */
    public static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        // Methods are matched by name and argument count only. With two overloads of the same
        // count, which one runs depends on the order of getDeclaredMethods, and that order is not
        // fixed.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped so the failure shows the game's own exception.
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Presses a key and returns the link that the game asked the phone to open, or null. */
    public static String linkOpenedBy(int keyCode) {
        final String[] asked = new String[1];
        final MicroEmulator running = MIDletBridge.getMicroEmulator();
        // During the press the MIDlet sees a proxy. It records platformRequest and answers false,
        // meaning the MIDlet need not exit. All other calls go to the running emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            asked[0] = (String) args[0];
                            return Boolean.FALSE;
                        }
                        return method.invoke(running, args);
                    }
                }));
        try {
            press(keyCode);
        } finally {
            // The real emulator is put back even when the press fails.
            MIDletBridge.setMicroEmulator(running);
        }
        return asked[0];
    }

    /** Presses a key once: down until a frame has seen it, then up. */
    public static void press(int keyCode) {
        hold(keyCode, 0);
    }

    /** Holds a key for at least the given time, once the game takes input again. */
    public static void hold(int keyCode, int millis) {
        // Without this pause the check below could pass on the previous screen's zero before the
        // new screen sets its delay.
        sleep(100); // a screen sets its state a moment before its input delay
        waitUntil("the game takes input", new Check() {
            public boolean ok() {
                return intOf("inputDelay") == 0;
            }
        }, 5000);
        // Read once, so the press and the release reach the same canvas.
        Object screen = screen();
        call(screen, "keyPressed", Integer.valueOf(keyCode));
        // At least 250 ms down, so a frame sees the key. The 150 ms after lets the release be
        // handled before the next step.
        sleep(Math.max(millis, 250));
        call(screen, "keyReleased", Integer.valueOf(keyCode));
        sleep(150);
    }

    /** Waits until GameScreen.state is the given state. */
    public static void waitState(final int state, long timeout) {
        waitUntil("state " + state, new Check() {
            public boolean ok() {
                return intOf("state") == state;
            }
        }, timeout);
    }

    /** A condition to wait for. */
    public interface Check {
        boolean ok();
    }

    /** Waits for a condition; fails with the game's state after the time-out. */
    public static void waitUntil(String what, Check check, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        // The check always runs at least once. The deadline is tested only after a failure, so a
        // condition that holds on the last poll still passes.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state "
                        + intOf("state") + ")");
            }
            sleep(20);
        }
    }

    /** Sleeps, ignoring interrupts. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Later sleeps on this thread then return at once.
            Thread.currentThread().interrupt();
        }
    }
}
