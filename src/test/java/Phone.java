import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Test helper: runs GameMIDlet in MicroEmulator's headless mode once per JVM, presses its keys and
 * reads the game's static fields through the MIDlet's own class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    private static MIDlet midlet;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static synchronized MIDlet start() {
        if (midlet == null) {
            PrintStream tee = new PrintStream(new Tee(System.err), true);
            System.setErr(tee);
            System.setOut(new PrintStream(new Tee(System.out), true));
            Headless.main(new String[] {"--rms", "memory", "GameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Everything the game printed so far. */
    static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(1);
        display.keyReleased(key);
        frames(1);
    }

    static void hold(int key, int frames) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
        frames(1);
    }

    /** Waits about n frames of the game's ten-a-second loop. */
    static void frames(int n) {
        try {
            Thread.sleep(n * 110L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object game() {
        return get("GameCanvas", "gameState");
    }

    static Object player() {
        return get(game(), "player");
    }

    static Object enemy() {
        return get(game(), "enemy");
    }

    static int player(String field) {
        return num(get(player(), field));
    }

    static int enemy(String field) {
        return num(get(enemy(), field));
    }

    /** Holds 4 or 6 until the player's x passes x, then lets go. */
    static void walkTo(int x) {
        int key = player("posX") < x ? 54 : 52;
        boolean right = key == 54;
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        for (int i = 0; i < 2000 && (right ? player("posX") < x : player("posX") > x); i++) {
            sleep(10);
        }
        display.keyReleased(key);
        frames(1);
    }

    /** Waits until the game has counted n more frames (GameLevel.frameCount). */
    static void ticks(int n) {
        int end = num(get("GameLevel", "frameCount")) + n;
        for (int i = 0; i < n * 30 && num(get("GameLevel", "frameCount")) < end; i++) {
            sleep(10);
        }
    }

    /** Lines of the log that report an exception, the sound device's own refusal aside. */
    static String errors() {
        StringBuffer found = new StringBuffer();
        String[] lines = log().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if ((lines[i].indexOf("Exception") >= 0 || lines[i].indexOf("Error") >= 0) && lines[i].indexOf("Midi") < 0
                    && lines[i].indexOf("No line matching") < 0 && lines[i].indexOf("sound error") < 0) {
                found.append(lines[i]).append('\n');
            }
        }
        return found.toString();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Class type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a static field such as get("GameCanvas", "screenId"). */
    static Object get(String type, String name) {
        try {
            return field(type(type), name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String type, String name, Object value) {
        try {
            field(type(type), name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads an instance field, e.g. of the player object. */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object value) {
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static int screen() {
        return num(get("GameCanvas", "screenId"));
    }

    /** Waits up to maxFrames frames until the screen is the given one. */
    static boolean waitScreen(int id, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (screen() == id) {
                return true;
            }
            frames(1);
        }
        return screen() == id;
    }

    private static final class Tee extends java.io.OutputStream {
        private final PrintStream out;

        Tee(PrintStream out) {
            this.out = out;
        }

        public void write(int b) {
            out.write(b);
            synchronized (log) {
                log.write(b);
            }
        }

        public void write(byte[] b, int off, int len) {
            out.write(b, off, len);
            synchronized (log) {
                log.write(b, off, len);
            }
        }
    }
}
