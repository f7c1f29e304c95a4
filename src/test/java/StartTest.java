/*
 * On a first run the game loop reaches menu state 2, the language page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunStartsTheLoopOnTheLanguagePage() {
        GameHost host = Phone.start();
        Phone.waitFor("scene 2", () -> host.menu.currentState == 2);
        assertEquals(2, host.menu.currentState);
    }
}
