/*
 * Each test puts private game fields into a chosen situation through the reflective helpers, runs
 * one update and asserts the fields that result. All tests share the single level that pausedLevel
 * sets up. NAME_ASCENDING makes them run a to f, so each one starts from state the earlier ones
 * left, such as entries, levelIndex and the combat flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * The rules under the jobs, run on level 0 while the game is paused (screen 9 does not update the
 * level), by calling the game's own methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Runs once before all tests. The level must reach the condition Phone.waitEnemy(3, 2, 200)
     * waits for before the right soft key pauses it, so the enemy is already placed when the tests
     * change his fields.
     */
    @BeforeClass
    public static void pausedLevel() {
        Phone.startLevel(1);
        assertTrue(Phone.waitEnemy(3, 2, 200));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, Phone.screen());
    }

    /**
     * A Class target calls a static method with a null receiver, and any other target calls an
     * instance method. getDeclaredMethod finds only methods declared on that exact class, and
     * setAccessible lets private ones run.
     */
    private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target instanceof Class ? null : target, args);
    }

    /**
     * Drives one update by hand, because on the paused screen the game does not update the level
     * itself.
     */
    private static void update() throws Exception {
        call(Phone.game(), "update", new Class[0], new Object[0]);
    }

    /**
     * The value must be the wrapper of the field's exact type, for example Byte for a byte field.
     * Field.set will not narrow an Integer into a byte field and throws IllegalArgumentException.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Phone.field(target.getClass(), field).set(target, value);
    }

    /**
     * Unboxes the Boolean that claimTrigger returns. With assign false it only tests for a match.
     */
    private static boolean claim(boolean assign, int pose) throws Exception {
        return ((Boolean) call(Phone.enemy(), "claimTrigger", new Class[] {boolean.class, byte.class},
                new Object[] {Boolean.valueOf(assign), Byte.valueOf((byte) pose)})).booleanValue();
    }

    /** The player standing idle in area at x on its floor. */
    private static void player(int area, int x) throws Exception {
        // The player's y is taken from column 2 of its area's row in Actor.areaBounds, so
        // player(0, 140) stands at areaBounds[0][2] with x 140.
        Object player = Phone.player();
        set(player, "area", Byte.valueOf((byte) area));
        set(player, "posX", Integer.valueOf(x));
        set(player, "posY", Integer.valueOf(((short[][]) Phone.get("Actor", "areaBounds"))[area][2]));
        set(player, "moving", Boolean.FALSE);
        // setState is called last, after the position and the moving flag are already in place.
        call(player, "setState", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte) 8)});
    }

    @Test
    public void a_claimTriggerMatchesOnlyArmedPranksAtTheObject() throws Exception {
        // entries is the game's live array, so the writes below change what claimTrigger sees.
        byte[][] entries = (byte[][]) Phone.get("MapScreen", "entries");
        assertFalse(claim(false, 5));
        // Writing 2 into entries[0][4] is what lets poses 5 and 2 match, while pose 3 still does
        // not.
        entries[0][4] = 2;
        assertTrue(claim(false, 5));
        assertTrue("object 2 also springs the prank at 5", claim(false, 2));
        assertFalse(claim(false, 3));
        // Only the assign call changes state: entries[0][4] goes to 3, entries[0][1] to 1 and
        // pranksDone to 1. Repeating it then fails and leaves the count at 1.
        assertTrue(claim(true, 5));
        assertEquals(3, entries[0][4]);
        assertEquals(1, entries[0][1]);
        assertEquals(1, Phone.num(Phone.get("MapScreen", "pranksDone")));
        assertFalse("a sprung prank is not sprung again", claim(true, 5));
        assertEquals(1, Phone.num(Phone.get("MapScreen", "pranksDone")));
    }

    @Test
    public void b_stairsMeetingScaresTheCaughtRuleNeedsOneArea() throws Exception {
        Object enemy = Phone.enemy();
        // he is on the stairs from area 0 down to area 3, the player at their top in area 0
        set(enemy, "counter", Integer.valueOf(0));
        set(enemy, "state", Byte.valueOf((byte) 1));
        set(enemy, "nextState", Byte.valueOf((byte) 1));
        set(enemy, "betweenAreas", Boolean.TRUE);
        set(enemy, "lane", Byte.valueOf((byte) 3));
        set(enemy, "laneLast", Byte.valueOf((byte) 0));
        set(enemy, "direction", Byte.valueOf((byte) 1));
        set(enemy, "subX", Integer.valueOf(128));
        set(enemy, "subY", Integer.valueOf(130));
        player(0, 140);
        // In the first scene the player's state becomes 4 while inCombat stays 0. In the second
        // scene, with both in area 3, the same update sets inCombat and inCutaway.
        update();
        assertEquals(4, Phone.player("state"));
        assertEquals(0, Phone.num(Phone.get("GameLevel", "inCombat")));
        // standing in the same area as he walks there is a catch, and the chase starts
        set(enemy, "counter", Integer.valueOf(0));
        set(enemy, "state", Byte.valueOf((byte) 2));
        set(enemy, "nextState", Byte.valueOf((byte) 2));
        set(enemy, "betweenAreas", Boolean.FALSE);
        set(enemy, "subY", Integer.valueOf(220));
        player(3, 20);
        update();
        assertEquals(1, Phone.num(Phone.get("GameLevel", "inCombat")));
        assertEquals(1, Phone.num(Phone.get("GameLevel", "inCutaway")));
    }

    @Test
    public void c_stageEndsOnlyWhenTheLevelsCountOfPranksIsSprung() throws Exception {
        // This undoes the chase that test b started, so the update below checks only the stage-end
        // rule.
        call(Phone.game(), "exitSpecialMode", new Class[0], new Object[0]);
        Phone.set("GameLevel", "inCombat", Boolean.FALSE);
        player(0, 20);
        byte[][] entries = (byte[][]) Phone.get("MapScreen", "entries");
        // Entry 0 is still flagged from test a, so two flagged entries here leave allTargetsDone
        // at 0. Flagging entry 3 as well, three in all, sets it together with exiting.
        entries[1][1] = 1;
        update();
        assertEquals(0, Phone.num(Phone.get("GameLevel", "allTargetsDone")));
        entries[3][1] = 1;
        update();
        assertEquals(1, Phone.num(Phone.get("GameLevel", "allTargetsDone")));
        assertEquals(1, Phone.num(Phone.get("GameLevel", "exiting")));
        // One more update after exiting is set moves the player to state 10.
        update();
        assertEquals(10, Phone.player("state"));
    }

    @Test
    public void d_clearingLevel5ShowsTheCongratulationsThenTheMainMenu() throws Exception {
        Phone.set("MapScreen", "levelIndex", Integer.valueOf(5));
        Phone.set("GameLevel", "stageCleared", Boolean.TRUE);
        // Backdating endFrame by 40 frames from frameCount makes advanceStage treat that much time
        // as already passed. With levelIndex 5 it shows screen 12, stores 5 as savedProgress and
        // then reaches screen 2 within 40.
        Phone.set("GameLevel", "endFrame", Integer.valueOf(Phone.num(Phone.get("GameLevel", "frameCount")) - 40));
        call(Phone.type("GameLevel"), "advanceStage", new Class[0], new Object[0]);
        assertEquals(12, Phone.screen());
        assertEquals(5, Phone.num(Phone.get("GameCanvas", "savedProgress")));
        assertTrue(Phone.waitScreen(2, 40));
    }

    @Test
    public void e_textPagesRoundUp() throws Exception {
        // drawTextPage takes eleven parameters and returns the number of pages.
        Class[] types = {String[].class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
            int.class, int.class, boolean.class};
        String[] rows = {"a", "b", "c", "d", "e", "f", "g"};
        // Each case's first number is passed as the second argument and its second number as the
        // sixth. The expected count is their quotient rounded up: 7 and 3 give 3, 6 and 3 give 2,
        // 1 and 3 give 1.
        int[][] cases = {{7, 3, 3}, {6, 3, 2}, {1, 3, 1}, {7, 1, 7}};
        for (int i = 0; i < cases.length; i++) {
            Object pages = call(Phone.type("GameCanvas"), "drawTextPage", types, new Object[] {rows, Integer.valueOf(cases[i][0]),
                Integer.valueOf(10), Integer.valueOf(88), Integer.valueOf(20), Integer.valueOf(cases[i][1]), Integer.valueOf(0),
                Integer.valueOf(200), Integer.valueOf(100), Integer.valueOf(-1), Boolean.FALSE});
            assertEquals(cases[i][2], Phone.num(pages));
        }
        assertEquals("", Phone.errors());
    }

    @Test
    public void f_neighbourStatesPlayTheirFrameTablesThrough() throws Throwable {
        // levelIndex is set back to 0 because test d left it at 5.
        Phone.set("MapScreen", "levelIndex", Integer.valueOf(0));
        Object enemy = Phone.enemy();
        // method handles: reflection would, after 15 calls, define its accessor in the emulator's loader and fail
        MethodHandle update = MethodHandles.publicLookup().findVirtual(enemy.getClass(), "update", MethodType.methodType(void.class));
        // publicLookup finds update and draw only if they and the enemy's class are public.
        MethodHandle draw = MethodHandles.publicLookup().findVirtual(enemy.getClass(), "draw", MethodType.methodType(void.class));
        // {state, engaged, pose, flipped}: the walk both ways, the beaten shake, the states at the
        // objects with and without a prank sprung
        int[][] cases = {{2, 1, 0, 0}, {2, 0, 0, 1}, {5, 1, 0, 0}, {8, 1, 0, 0}, {12, 1, 8, 0}, {12, 0, 8, 0},
            {13, 0, 0, 0}, {14, 1, 0, 0}, {15, 1, 0, 0}, {16, 0, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            Byte state = Byte.valueOf((byte) cases[i][0]);
            set(enemy, "counter", Integer.valueOf(0));
            set(enemy, "state", state);
            set(enemy, "nextState", state);
            set(enemy, "engaged", Boolean.valueOf(cases[i][1] == 1));
            set(enemy, "currentPose", Byte.valueOf((byte) cases[i][2]));
            set(enemy, "flipped", Boolean.valueOf(cases[i][3] == 1));
            // Each case runs update then draw until nextState leaves the chosen state or 120
            // frames pass. There is no assertion, so the case fails only if a call throws.
            for (int frame = 0; frame < 120 && Phone.enemy("nextState") == cases[i][0]; frame++) {
                update.invoke(enemy);
                draw.invoke(enemy);
            }
        }
    }
}
