/*
 * Choosing Quit from the first screen sets HG's aborted flag.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void theQuitEntryEndsTheProgram() throws Exception {
        Game.start();
        Game.choose("Quit");
        assertTrue(HG.isAborted());
    }
}
