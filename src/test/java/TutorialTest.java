/*
 * The three tests play one tutorial in name order, each one continuing where the last left off.
 * stage() and tip() read GameCanvas.stageIndex and triggered. next() expects a tip at the given
 * stage, presses key 53 and checks that stageIndex has gone up by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* The tutorial (level select slot 0) played from the keys, tip by tip. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    private static int stage() {
        return Phone.num(Phone.get("GameCanvas", "stageIndex"));
    }

    private static boolean tip() {
        return Phone.num(Phone.get("GameCanvas", "triggered")) == 1;
    }

    /** Confirms the tip on screen and checks the next step has begun. */
    private static void next(int stage) {
        assertTrue(tip());
        assertEquals(stage, stage());
        Phone.press(53);
        assertEquals(stage + 1, stage());
    }

    @Test
    public void a_firstTipShowsAndPages() {
        Phone.startLevel(0);
        // Slot 0 of the level select loads levelIndex 6.
        assertEquals(6, Phone.num(Phone.get("MapScreen", "levelIndex")));
        // Polls one frame at a time, up to 50 frames, until the first tip appears.
        for (int i = 0; i < 50 && !tip(); i++) {
            Phone.frames(1);
        }
        assertTrue(tip());
        // Key 54 moves stepCounter to 1 and key 52 moves it back to 0. Both leave the tip on
        // screen for next(0).
        Phone.press(54);
        assertEquals(1, Phone.num(Phone.get("GameCanvas", "stepCounter")));
        Phone.press(52);
        assertEquals(0, Phone.num(Phone.get("GameCanvas", "stepCounter")));
        next(0);
    }

    @Test
    public void b_stepsOnTheTopFloor() {
        Phone.walkTo(40);
        next(1);
        Phone.walkTo(125);
        next(2);
        Phone.walkTo(155);
        next(3);
        Phone.press(50);
        Phone.waitIdle(60);
        // After key 50 and a wait for idle, messageQueue holds exactly one entry.
        assertEquals(1, ((java.util.Vector) Phone.get(Phone.game(), "messageQueue")).size());
    }

    @Test
    public void c_prankClearsTheStageAndUnlocksLevelOne() {
        // down while the neighbour crosses area 4 to his prank spot in area 5, onto the rope
        assertTrue(Phone.waitEnemyPast(4, 300, 600));
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(205);
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(300);
        Phone.press(50);
        Phone.waitIdle(60);
        // once he is back in area 3: up to area 5, set the prank, away to area 2
        assertTrue(Phone.waitEnemy(3, -1, 600));
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(440);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(5, Phone.player("area"));
        Phone.walkTo(480);
        next(4);
        Phone.press(50);
        assertTrue(Phone.waitState(6, 20));
        Phone.press(53);
        assertTrue(Phone.waitState(3, 40));
        // After states 6 and 3, entries[0][4] holds 2, the value RulesTest writes to arm a prank
        // by hand.
        assertEquals(2, ((byte[][]) Phone.get("MapScreen", "entries"))[0][4]);
        Phone.walkTo(440);
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(395);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(2, Phone.player("area"));
        // The player ends in area 2 with lives still at 3, so the neighbour has not caught him on
        // the way.
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
        // Runs up to 900 frames until the next tip. By then the stage is cleared with one prank
        // done, at stage 5.
        for (int i = 0; i < 900 && !tip(); i++) {
            Phone.frames(1);
        }
        assertEquals(1, Phone.num(Phone.get("GameLevel", "stageCleared")));
        assertEquals(1, Phone.num(Phone.get("MapScreen", "pranksDone")));
        assertEquals(5, stage());
        Phone.press(53);
        // Confirming the last tip leads to screen 10 with savedProgress 0.
        assertEquals(10, Phone.screen());
        assertEquals(0, Phone.num(Phone.get("GameCanvas", "savedProgress")));
        assertEquals("", Phone.errors());
    }
}
