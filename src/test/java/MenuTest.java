/*
 * Walks the main menu's rows and its sound, help, about and level-select screens, each test
 * starting again from the main menu; stepCounter, read through step, is the cursor row or page
 * each screen reports.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static int step() {
        return Phone.num(Phone.get("GameCanvas", "stepCounter"));
    }

    @Test
    public void a_mainMenuCursorStaysWithinTheItems() {
        Phone.mainMenu();
        // Seven presses down leave the cursor at 4 and seven presses of 2 leave it at 0, so it
        // stops at both ends instead of wrapping.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.DOWN);
            Phone.waitMenu();
        }
        assertEquals(4, step());
        for (int i = 0; i < 7; i++) {
            Phone.press(50);
            Phone.waitMenu();
        }
        assertEquals(0, step());
    }

    @Test
    public void b_soundPromptStoresTheRowAndReturns() {
        Phone.mainMenu();
        Phone.choose(1);
        assertEquals(4, Phone.screen());
        // In the prompt, 8 steps the row from 0 to 1, then back to 0. UP then 5 stores mode 1;
        // reopening starts on row 1, and UP then left soft stores mode 0.
        Phone.press(56);
        assertEquals(1, step());
        Phone.press(56);
        assertEquals(0, step());
        Phone.press(Phone.UP);
        Phone.press(53);
        assertEquals(1, Phone.num(Phone.get("SoundPlayer", "mode")));
        assertEquals(2, Phone.screen());
        Phone.choose(1);
        assertEquals(1, step());
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.num(Phone.get("SoundPlayer", "mode")));
    }

    @Test
    public void c_helpTurnsPagesAndReturns() {
        Phone.mainMenu();
        Phone.choose(2);
        assertEquals(5, Phone.screen());
        Phone.frames(2);
        int pages = Phone.num(Phone.get("GameCanvas", "pageCount"));
        assertTrue("pages " + pages, pages > 1);
        // Page turns stop at the last page (pages - 1) and at 0.
        for (int i = 0; i < pages + 2; i++) {
            Phone.press(54);
        }
        assertEquals(pages - 1, step());
        Phone.press(52);
        assertEquals(pages - 2, step());
        for (int i = 0; i < pages + 2; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, step());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void d_aboutScrollsAndReturns() {
        Phone.mainMenu();
        Phone.choose(3);
        assertEquals(6, Phone.screen());
        Phone.frames(10);
        // About scrolls by itself, reaching step 5 within ten frames.
        assertTrue(step() >= 5);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void e_levelSelectGoesOneSlotPastTheSavedProgress() {
        Phone.mainMenu();
        Phone.choose(0);
        assertEquals(10, Phone.screen());
        // Before savedProgress is raised, 6 leaves the cursor at slot 0; at 1 it stops at slot 2,
        // one past the progress, and 8 steps stepCounter up to pageCount - 1.
        Phone.press(54);
        assertEquals(0, Phone.num(Phone.get("GameCanvas", "selectedLevel")));
        Phone.set("GameCanvas", "savedProgress", Integer.valueOf(1));
        for (int i = 0; i < 5; i++) {
            Phone.press(54);
        }
        assertEquals(2, Phone.num(Phone.get("GameCanvas", "selectedLevel")));
        Phone.press(52);
        assertEquals(1, Phone.num(Phone.get("GameCanvas", "selectedLevel")));
        int pages = Phone.num(Phone.get("GameCanvas", "pageCount"));
        for (int i = 0; i < pages + 2; i++) {
            Phone.press(56);
        }
        assertEquals(pages - 1, step());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());
        assertEquals("", Phone.errors());
    }
}
