/*
 * Starts the game and waits, with a limit of 200, for screen 16. It lets 80 frames pass, presses
 * fire and expects screen 2 within 20, with savedProgress -1 and no exception in the log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadingAndTitleLeadToTheMainMenu() {
        Phone.start();
        assertTrue("title screen", Phone.waitScreen(16, 200));
        Phone.frames(80);
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitScreen(2, 20));
        assertEquals(-1, Phone.num(Phone.get("GameCanvas", "savedProgress")));
        assertFalse(Phone.log(), Phone.log().contains("Exception"));
    }
}
