/*
 * Exercises map loading, collision lookup and tile drawing on maps joined to a fresh game screen;
 * GameRunner.newScene waits for the splash first, so resources can be read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {

    @Test
    public void loadMapReadsEverySection() throws Exception {
        MapCanvas map = GameRunner.newScene().map;
        assertTrue(map.loadMap("/level.map"));
        assertEquals(192, map.mapWidth);
        assertEquals(216, map.mapHeight);
        assertEquals(1, map.getCollision(8, 7));
    }

    @Test
    public void loadMapObjectsReadsTheObjectsAfterTheHeader() throws Exception {
        SceneRenderer scene = GameRunner.newScene();
        scene.map.loadScript("/level.scr");
        // The loader skips the file's header and reads only its objects; spawning then keeps the
        // one object the script knows.
        assertTrue(scene.map.loadMapObjects("/objects.map"));
        scene.map.spawnObjects();
        // The flower is spawned; the ghost, which the script lacks, is skipped.
        assertEquals(1, scene.sprites.size());
        assertEquals(1, scene.map.actionCount);
    }

    @Test
    public void badHeaderIsRefused() throws Exception {
        MapCanvas map = GameRunner.newScene().map;
        // Each file is refused by its header, and loadMap reports this by returning false rather
        // than throwing.
        assertFalse(map.loadMap("/bad_magic.map"));
        assertFalse(map.loadMap("/bad_version.map"));
    }

    @Test
    public void collisionIsTheCellsHighNibble() throws Exception {
        MapCanvas map = GameRunner.newScene().map;
        // Before any map is loaded the lookup gives -9, which is distinct from the -1 of an index
        // outside a loaded grid.
        assertEquals(-9, map.getCollision(0, 0));
        map.loadMap("/level.map");
        assertEquals(1, map.getCollision(4, 3));
        assertEquals(0, map.getCollision(3, 3));
        // An index past the grid or below zero, in either position, gives -1.
        assertEquals(-1, map.getCollision(9, 0));
        assertEquals(-1, map.getCollision(0, 8));
        assertEquals(-1, map.getCollision(-1, 0));
    }

    @Test
    public void drawMapDrawsTheTilesAtTheCamera() throws Exception {
        MapCanvas map = GameRunner.newScene().map;
        Image screen = Image.createImage(48, 48);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 48, 48);
        map.drawMap(g, 0, 0);
        // With no map loaded, drawMap leaves the black fill untouched.
        assertEquals(0, GameRunner.rgb(screen, 12, 12));

        map.loadMap("/level.map");
        // With 24-pixel tiles, this camera puts column 2 of row 4 at the top left, so 12, 12 is
        // that tile's centre, 36, 12 the next column's and 12, 36 the next row's.
        map.cameraX = 48;
        map.cameraY = 96;
        map.drawMap(g, 0, 0);
        // Row 4: column 2 is empty in the upper layer, column 3 holds a platform tile over the
        // ground.
        assertEquals(0x208020, GameRunner.rgb(screen, 12, 12));
        assertEquals(0x808080, GameRunner.rgb(screen, 36, 12));
        assertEquals(0x208020, GameRunner.rgb(screen, 12, 36));
    }
}
