/*
 * Checks the shipped level after the real start-up: GameRunner.startedScene waits until the splash
 * has handed over, so the scene already holds the spawned sprites, start point, spawn points and
 * markers, and painting it shows the tiles with the sprites drawn over them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameScreenTest {

    @Test
    public void shippedLevelIsSpawnedAndPainted() throws Exception {
        SceneRenderer scene = GameRunner.startedScene();
        assertEquals(3, scene.sprites.size());
        assertEquals(new Byte((byte) 22), scene.spriteTypes.elementAt(2));
        assertEquals(24, scene.startX);
        assertEquals(144, scene.startY);
        assertArrayEquals(new int[] { 120, 144 }, scene.spawnPoints[0]);
        assertArrayEquals(new int[] { 96, 72, 12 }, (int[]) scene.markers.elementAt(0));

        // Every probed point lies inside this off-screen image, and paint fills it black before
        // drawing, so each colour read comes from a tile or a sprite.
        Image screen = Image.createImage(176, 176);
        scene.paint(screen.getGraphics());
        assertEquals(0x208020, GameRunner.rgb(screen, 12, 12));   // ground tile
        assertEquals(0x808080, GameRunner.rgb(screen, 84, 108));  // platform tile
        assertEquals(0xC02020, GameRunner.rgb(screen, 36, 156));  // walker
        assertEquals(0xE0E020, GameRunner.rgb(screen, 156, 156)); // flower
    }
}
