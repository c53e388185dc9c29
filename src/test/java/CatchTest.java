/*
 * Both tests share one game run in name order: the first starts level slot 1 and spends one life,
 * the second spends the last two and restarts the failed stage from the menu that follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Level 0: the player waits in area 4, on the neighbour's way, until he is caught. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatchTest {
    /**
     * Where to walk before pressing 8, indexed by the player's current area.
     */
    private static final int[] EXIT_X = {135, 265, 385, 205, 0, 440};

    private static int lives() {
        return Phone.num(Phone.get("PlayerCharacter", "lives"));
    }

    /** Heads for area 4 and waits there until a life is lost; reports whether the chase was shown. */
    private static boolean caughtInArea4() {
        int lives = lives();
        boolean chase = false;
        for (int i = 0; i < 3000 && lives() == lives; i++) {
            chase |= Phone.num(Phone.get("GameLevel", "inCutaway")) == 1;
            int area = Phone.player("area");
            // New orders go out only when the player stands still (state 8) outside area 4 and
            // GameLevel.inCombat is 0, so no press lands mid-move or mid-fight.
            if (area != 4 && Phone.player("state") == 8 && Phone.num(Phone.get("GameLevel", "inCombat")) == 0) {
                Phone.walkTo(EXIT_X[area]);
                Phone.press(56);
            }
            Phone.frames(1);
        }
        // Exactly one life lost; a run that timed out at 3000 frames fails here.
        assertEquals(lives - 1, lives());
        return chase;
    }

    @Test
    public void a_caughtPlayerIsChasedBeatenAndLosesALife() {
        Phone.startLevel(1);
        assertEquals(3, lives());
        assertTrue(caughtInArea4());
        assertTrue(Phone.waitIdle(200));
        assertTrue(Phone.player("area") != Phone.enemy("lane"));
        assertEquals(7, Phone.screen());
    }

    @Test
    public void b_withNoLifeLeftTheStageFailsAndCanBePlayedAgain() {
        assertTrue(Phone.waitIdle(200));
        caughtInArea4();
        assertTrue(Phone.waitIdle(200));
        caughtInArea4();
        for (int i = 0; i < 200 && Phone.num(Phone.get(Phone.game(), "menuShown")) == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(1, Phone.num(Phone.get("GameLevel", "stageEnded")));
        assertEquals(1, Phone.num(Phone.get(Phone.game(), "menuShown")));
        // 8 moves the menu cursor to row 1, then 2 and 5 choose; screen 11 comes before the level
        // returns as screen 7 with three lives.
        Phone.press(56);
        assertEquals(1, Phone.num(Phone.get("GameCanvas", "stepCounter")));
        Phone.press(50);
        Phone.press(53);
        assertEquals(11, Phone.screen());
        assertTrue(Phone.waitScreen(7, 80));
        Phone.frames(2);
        assertEquals(3, lives());
        assertEquals(0, Phone.num(Phone.get("GameLevel", "stageEnded")));
        assertEquals("", Phone.errors());
    }
}
