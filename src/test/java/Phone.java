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

    static MIDlet start() {
        return start("memory");
    }

    /** Starts the game with the record store kept in memory or in files ("file"). */
    static synchronized MIDlet start(String rms) {
        if (midlet == null) {
            PrintStream tee = new PrintStream(new Tee(System.err), true);
            System.setErr(tee);
            System.setOut(new PrintStream(new Tee(System.out), true));
            Headless.main(new String[] {"--rms", rms, "GameMIDlet"});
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

    static Object canvas() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    /** Starts the game if needed and brings it from the title to the main menu, intro done. */
    static void mainMenu() {
        start();
        if (screen() != 2) {
            waitScreen(16, 200);
            for (int i = 0; i < 200 && num(get("GameCanvas", "animStep")) <= 74; i++) {
                frames(1);
            }
            press(FIRE);
        }
        waitMenu();
    }

    /** Waits until a menu's items have slid in and its cursor has settled. */
    static void waitMenu() {
        for (int i = 0; i < 100 && (num(get("GameCanvas", "menuTimer")) <= num(get(canvas(), "menuEnd"))
                || num(get(canvas(), "menuState")) != 3); i++) {
            frames(1);
        }
    }

    /** Moves the main or in-game menu cursor to row and chooses it. */
    static void choose(int row) {
        waitMenu();
        for (int i = 0; i < 6; i++) {
            press(UP);
            waitMenu();
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
            waitMenu();
        }
        press(FIRE);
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

    /** Holds 4 or 6 until the player's x passes x (or stops moving), then lets go. */
    static void walkTo(int x) {
        waitIdle(100);
        boolean right = player("posX") < x;
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(right ? 54 : 52);
        int best = Math.abs(x - player("posX")), still = 0;
        for (int i = 0; i < 1500 && still < 40 && (right ? player("posX") < x : player("posX") > x); i++) {
            sleep(10);
            int gap = Math.abs(x - player("posX"));
            still = gap < best ? 0 : still + 1;
            best = Math.min(best, gap);
        }
        display.keyReleased(right ? 54 : 52);
        frames(1);
    }

    /** Waits up to about n game frames until the neighbour walks in lane at x or further right. */
    static boolean waitEnemyPast(int lane, int x, int n) {
        for (int i = 0; i < n * 30; i++) {
            if (enemy("lane") == lane && enemy("subX") >= x && enemy("betweenAreas") == 0) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Waits up to about n game frames until the player is in the given state. */
    static boolean waitState(int state, int n) {
        for (int i = 0; i < n * 30 && player("state") != state; i++) {
            sleep(10);
        }
        return player("state") == state;
    }

    /** Waits up to about n game frames until the neighbour is in the given lane and state (-1: any). */
    static boolean waitEnemy(int lane, int state, int n) {
        for (int i = 0; i < n * 30; i++) {
            if ((lane < 0 || enemy("lane") == lane) && (state < 0 || enemy("state") == state) && enemy("betweenAreas") == 0) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Waits up to about n game frames until the player stands still (state 8) or climbs the rope. */
    static boolean waitIdle(int n) {
        for (int i = 0; i < n * 30; i++) {
            if (player("state") == 8 || player("state") == 9 && player("moveDir") == 0) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Starts level slot (0 tutorial, n level n - 1) from the main menu, every level unlocked. */
    static void startLevel(int slot) {
        mainMenu();
        choose(0);
        if (slot > 0) {
            set("GameCanvas", "savedProgress", Integer.valueOf(slot - 1));
        }
        for (int i = 0; i < 7; i++) {
            press(LEFT);
        }
        for (int i = 0; i < slot; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitScreen(7, 100);
        frames(2);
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
