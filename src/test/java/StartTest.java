import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsLogoTitlePagesThenLoads() {
        Game.start();
        assertTrue("logo", Game.waitFor(() -> MainCanvas.gameState == 18, 5000));
        assertTrue("title pages", Game.waitFor(() -> MainCanvas.gameState == 8, 5000));
        assertTrue("loading", Game.waitFor(() -> MainCanvas.gameState == 1, 10000));
    }
}
