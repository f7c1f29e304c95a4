import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game the way the phone does, headless under MicroEmulator in this JVM, and
 * sends it the keypad's key codes through the emulator's display.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21,
            SOFT_RIGHT = -22;

    interface Check {
        boolean holds();
    }

    static GameHost start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "motorola-keypad/device.xml", "Game"});
        waitFor("the game loop runs", () -> current() instanceof GameHost
                && ((GameHost) current()).isRunning());
        return (GameHost) current();
    }

    static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, then gives the loop time to take it. */
    static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        pause(120);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            pause(20);
        }
    }

    /** Reads a field by name from owner's class or a superclass, private ones too. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
