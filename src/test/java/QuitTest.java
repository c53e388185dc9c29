/*
 * Checks the question reached by choosing main-menu item 4, shown as screen 13. The right soft key
 * goes back to screen 2. The left soft key ends the MIDlet, leaving GameMIDlet.instance null and
 * the MIDlet's running flag at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitQuestionReturnsOnRightSoftAndClosesOnLeftSoft() {
        MIDlet midlet = Phone.start();
        Phone.mainMenu();
        Phone.choose(4);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.screen());
        Phone.choose(4);
        assertEquals(13, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertNull(Phone.get("GameMIDlet", "instance"));
        assertEquals(0, Phone.num(Phone.get(midlet, "running")));
    }
}
