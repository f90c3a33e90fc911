/*
 * Checks the hand-over from splash to game screen and the static MapCanvas services that the other
 * tests rely on once it has happened.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {

    @Test
    public void splashHandsOverToTheGameScreenAndPassesTheIntegrityChecks() throws Exception {
        assertTrue(GameRunner.startedScene() instanceof SceneRenderer);
        // Each check is expected to answer false once the game is running.
        assertFalse(MapCanvas.checkIntegrity0());
        assertFalse(MapCanvas.checkIntegrity1());
        assertFalse(MapCanvas.checkIntegrity2());
    }

    @Test
    public void gatedServicesAnswerAfterTheSplash() throws Exception {
        SceneRenderer scene = GameRunner.startedScene();
        // A zero time is what GameRunner waits past.
        assertTrue(MapCanvas.currentTime() > 0);
        assertSame(scene, MapCanvas.currentDisplayable());
        assertNotNull(MapCanvas.getResource(MapCanvas.class, "/level.scr"));
    }
}
