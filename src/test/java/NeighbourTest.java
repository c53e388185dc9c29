import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Level 0 from the keys: the neighbour's round, three pranks set while he is away (the rope in
 * area 4 is the hiding place), each sprung when he comes by, and the stage cleared.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NeighbourTest {
    /** At a prank spot: 2, the item in inventory slot item selected, 5, and back down. */
    private static void use(int item) {
        Phone.press(50);
        assertTrue(Phone.waitState(6, 20));
        for (int i = 0; i < 6 && Phone.num(Phone.get(Phone.game(), "selectedMessage")) != item; i++) {
            Phone.press(51);
        }
        Phone.press(53);
        assertTrue(Phone.waitIdle(40));
    }

    private static void toRope() {
        Phone.walkTo(300);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(9, Phone.player("state"));
    }

    private static void go(int key) {
        Phone.press(key);
        Phone.waitIdle(60);
    }

    @Test
    public void a_routineLeadsFromTheSofaToTheNextObject() {
        Phone.startLevel(1);
        assertEquals(15, Phone.enemy("state"));
        assertEquals(3, Phone.enemy("lane"));
        Phone.walkTo(45);
        go(50);
        Phone.walkTo(155);
        go(50);
        assertEquals(3, ((java.util.Vector) Phone.get(Phone.game(), "messageQueue")).size());
        // he leaves the sofa for his first object; the sofa gets its prank meanwhile
        assertTrue(Phone.waitEnemy(4, 2, 300));
        Phone.walkTo(135);
        go(56);
        Phone.walkTo(75);
        use(0);
        Phone.walkTo(205);
        go(56);
        toRope();
        assertTrue(Phone.waitEnemy(5, 14, 300));
        assertEquals(3, Phone.enemy("currentPose"));
    }

    @Test
    public void b_secondPrankWhileHeActsUpstairs() {
        assertTrue(Phone.waitEnemy(2, -1, 300));
        go(56);
        Phone.walkTo(440);
        go(50);
        assertEquals(5, Phone.player("area"));
        Phone.walkTo(490);
        use(1);
        Phone.walkTo(440);
        go(56);
        toRope();
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
    }

    @Test
    public void c_sofaPrankIsSprungWhenHeSitsDown() {
        // back in area 3 he sits down on the sofa; the player sets object 4 upstairs meanwhile
        assertTrue(Phone.waitEnemy(3, -1, 600));
        go(56);
        Phone.walkTo(395);
        go(50);
        assertEquals(2, Phone.player("area"));
        Phone.walkTo(396);
        use(0);
        int anger = 0;
        for (int i = 0; i < 600 && (Phone.enemy("lane") != 5 || Phone.enemy("betweenAreas") == 1); i++) {
            anger = Math.max(anger, Phone.num(Phone.get("Hero", "energy")));
            Phone.frames(1);
        }
        assertTrue("anger " + anger, anger > 0);
        assertEquals(1, ((byte[][]) Phone.get("MapScreen", "entries"))[2][1]);
        assertTrue(Phone.num(Phone.get("MapScreen", "pranksDone")) >= 1);
        // while he is at object 3 in area 5: down to the rope
        Phone.walkTo(385);
        go(56);
        toRope();
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
    }

    @Test
    public void d_enoughPranksClearTheStageAndUnlockTheNextLevel() {
        for (int i = 0; i < 1500 && Phone.num(Phone.get("GameLevel", "stageCleared")) == 0; i++) {
            Phone.frames(1);
        }
        assertEquals(1, Phone.num(Phone.get("GameLevel", "stageCleared")));
        assertEquals(3, Phone.num(Phone.get("MapScreen", "pranksDone")));
        assertTrue(Phone.waitScreen(10, 80));
        assertEquals(1, Phone.num(Phone.get("GameCanvas", "savedProgress")));
        assertEquals(2, Phone.num(Phone.get("GameCanvas", "selectedLevel")));
        assertEquals(1, Phone.num(Phone.get("MapScreen", "levelIndex")));
        assertEquals("", Phone.errors());
    }
}
