/*
 * Tests run in name order against one running game, each starting where the previous one left the
 * player and the neighbour. Walking is done by holding 4 or 6 through Phone.walkTo, 2 and 8 take
 * stairs or the rope up and down, 3 and 1 step through items and 5 confirms. waitEnemy calls gate
 * moves on the neighbour's lane and state so the player is not caught, and several tests check
 * that lives are still 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/* Level 0 played from the keys, one job after another in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * The game's messageQueue, counted here as the items the player holds.
     */
    private static Vector items() {
        return (Vector) Phone.get(Phone.game(), "messageQueue");
    }

    @Test
    public void a_levelSelectLoadsTheMapAndOpensTheGame() {
        Phone.start();
        Phone.mainMenu();
        Phone.choose(0);
        // With savedProgress 0, one press right reaches slot 1, the first level after the
        // tutorial, and 5 starts it through loading screen 11.
        Phone.set("GameCanvas", "savedProgress", Integer.valueOf(0));
        Phone.press(Phone.RIGHT);
        Phone.press(53);
        assertEquals(11, Phone.screen());
        assertTrue(Phone.waitScreen(7, 80));
        Object map = Phone.get(Phone.game(), "levelView");
        assertEquals(544, Phone.num(Phone.get(map, "mapPixelWidth")));
        assertEquals(320, Phone.num(Phone.get(map, "mapPixelHeight")));
        assertEquals(0, Phone.num(Phone.get("MapScreen", "levelIndex")));
    }

    @Test
    public void b_walkingMovesThePlayerAndTheCamera() {
        Phone.walkTo(60);
        assertTrue(Phone.player("posX") >= 60);
        Phone.walkTo(200);
        assertEquals(0, Phone.player("area"));
        // The camera trails the player by 78 px: at posX 200, cameraX is 122.
        assertEquals(Phone.player("posX") - 78, Phone.num(Phone.get("MapScreen", "cameraX")));
        Phone.walkTo(0);
        assertEquals(0, Phone.player("posX"));
    }

    @Test
    public void c_stairsLeadToTheAreaTheyJoin() {
        // down to area 4 while the neighbour is busy upstairs
        assertTrue(Phone.waitEnemy(2, 13, 700));
        // x 125 lies in exit 0 (120 to 166), which exitIds and exitRooms send down to area 3,
        // floor y 220; x 205 later lies in exit 2 (205 to 239), leading down to area 4 at y 245.
        Phone.walkTo(125);
        Phone.press(56);
        Phone.waitIdle(60);
        assertEquals(3, Phone.player("area"));
        assertEquals(220, Phone.player("posY"));
        Phone.walkTo(205);
        Phone.press(56);
        Phone.waitIdle(60);
        assertEquals(4, Phone.player("area"));
        assertEquals(245, Phone.player("posY"));
    }

    @Test
    public void d_ropeInArea4IsClimbedWithTwoAndLeftWithEight() {
        // Key 2 at x 300 in area 4 puts the player on the rope (state 9) at y 214, 31 px above the
        // floor.
        Phone.walkTo(300);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(9, Phone.player("state"));
        assertEquals(214, Phone.player("posY"));
        // the neighbour walks by under the rope and sits down in area 3
        assertTrue(Phone.waitEnemy(3, 15, 600));
        Phone.press(56);
        Phone.waitIdle(60);
        assertEquals(8, Phone.player("state"));
        assertEquals(245, Phone.player("posY"));
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
    }

    @Test
    public void e_stairsUpLeadBackToTheTopFloor() {
        // Up from area 4 at x 215 uses exit 2 to area 3, then x 135 uses exit 0 up to area 0.
        assertTrue(Phone.waitEnemy(5, 14, 600));
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(215);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(3, Phone.player("area"));
        Phone.walkTo(135);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(0, Phone.player("area"));
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
    }

    @Test
    public void f_itemSpotGivesItsItemsAndOneAndThreeSelect() {
        Phone.walkTo(50);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(2, items().size());
        // The first hazardFlags byte stays 0 after collecting.
        assertEquals(0, Phone.num(Phone.get("MapScreen", "hazardFlags") instanceof byte[] ? Byte.valueOf(((byte[]) Phone.get("MapScreen", "hazardFlags"))[0]) : null));
        Phone.press(51);
        assertEquals(1, Phone.num(Phone.get(Phone.game(), "selectedMessage")));
        assertEquals(1, Phone.num(Phone.get("GameLevel", "scrolling")));
        Phone.press(49);
        assertEquals(0, Phone.num(Phone.get(Phone.game(), "selectedMessage")));
        assertEquals("", Phone.errors());
    }

    @Test
    public void g_prankIsSetWithTheFittingItemOnly() {
        Phone.walkTo(125);
        Phone.press(56);
        Phone.waitIdle(60);
        Phone.walkTo(75);
        Phone.press(50);
        Phone.frames(8);
        // State 6 is the prank spot; item 1 does not fit, so the popup reports failure and the
        // item count stays 2, while item 0 later uses one up.
        assertEquals(6, Phone.player("state"));
        Phone.press(51);
        Phone.press(53);
        assertEquals(0, Phone.num(Phone.get(Phone.player(), "popupSuccess")));
        assertEquals(1, Phone.num(Phone.get(Phone.player(), "showPopup")));
        Phone.waitIdle(30);
        Phone.press(50);
        Phone.frames(8);
        assertEquals(6, Phone.player("state"));
        Phone.press(56);
        Phone.waitIdle(30);
        assertEquals(2, items().size());
        Phone.press(50);
        Phone.frames(8);
        Phone.press(49);
        Phone.press(53);
        Phone.frames(25);
        Phone.waitIdle(30);
        assertEquals(1, items().size());
        byte[][] entries = (byte[][]) Phone.get("MapScreen", "entries");
        assertEquals(2, entries[2][4]);
        assertEquals(0, ((byte[]) Phone.get("MapScreen", "targetFlags"))[0]);
        Phone.walkTo(135);
        Phone.press(50);
        Phone.waitIdle(60);
        assertEquals(0, Phone.player("area"));
        assertEquals(3, Phone.num(Phone.get("PlayerCharacter", "lives")));
    }

    @Test
    public void h_starShowsTheNeighbourUntilAnotherKey() {
        // Star moves the camera to the neighbour, more than 100 px from the player, and another
        // key gives it back.
        Phone.press(Phone.STAR);
        Phone.frames(3);
        assertEquals(1, Phone.num(Phone.get("Hero", "targetLocked")));
        assertTrue(Math.abs(Phone.num(Phone.get("MapScreen", "cameraX")) - Phone.player("posX")) > 100);
        Phone.press(49);
        Phone.frames(2);
        assertEquals(0, Phone.num(Phone.get("Hero", "targetLocked")));
    }

    @Test
    public void i_pauseAndTheInGameMenu() {
        // Right soft pauses on screen 9, where frameCount does not advance; left soft opens the
        // in-game menu, screen 3, whose row 2 is help (5) and row 0 resumes play.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(9, Phone.screen());
        int frame = Phone.num(Phone.get("GameLevel", "frameCount"));
        Phone.frames(5);
        assertEquals(frame, Phone.num(Phone.get("GameLevel", "frameCount")));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.screen());
        Phone.choose(2);
        assertEquals(5, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        Phone.choose(0);
        assertEquals(7, Phone.screen());
    }

    @Test
    public void j_hiddenCanvasShowsScreen15AndAKeyOpensTheMenu() {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Phone.start());
        javax.microedition.lcdui.Displayable canvas = display.getCurrent();
        // Covering the canvas with a Form makes the game show screen 15; once the canvas is back,
        // key 5 opens the in-game menu.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.frames(3);
        assertEquals(15, Phone.screen());
        display.setCurrent(canvas);
        Phone.frames(3);
        Phone.press(53);
        assertEquals(3, Phone.screen());
        assertEquals("", Phone.errors());
    }
}
