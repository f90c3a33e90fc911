/*
 * Checks how spawnObjects turns the loaded script and map into sprites, covering template reuse, a
 * repeated spawn and respawning after clearSprites. spawnedLevel loads the script, then the map,
 * then spawns, the same order GameMidlet.initGame uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpawnTest {

    private static SceneRenderer spawnedLevel() throws Exception {
        SceneRenderer scene = GameRunner.newScene();
        scene.map.loadScript("/level.scr");
        scene.map.loadMap("/level.map");
        scene.map.spawnObjects();
        return scene;
    }

    @Test
    public void firstOfATypeLoadsTheTemplateLaterOnesCopyIt() throws Exception {
        SceneRenderer scene = spawnedLevel();
        MapCanvas map = scene.map;
        assertEquals(3, scene.sprites.size());
        // The first sprite of type 1 is the template kept in sprite1, and the second is a separate
        // sprite made from it.
        assertSame(map.sprite1, scene.sprites.elementAt(0));
        assertNotSame(map.sprite1, scene.sprites.elementAt(1));
        assertEquals(2, map.objectCount);
        assertEquals(6, map.actionCount);
        assertEquals(2, scene.typeOneCount);
        assertEquals(1, map.spawnIndex);
        assertEquals(1, scene.markers.size());

        // The copy has the template's image, at its own place: (72, 130) snapped to y 144.
        Image screen = Image.createImage(96, 168);
        ((Sprite) scene.sprites.elementAt(1)).draw(screen.getGraphics(), 0, 0);
        // Drawn with no camera offset, the copy's corner sits at 72, 144, so 84, 156 falls inside
        // its image and 84, 140 above it, on the new image's white.
        assertEquals(0xC02020, GameRunner.rgb(screen, 84, 156));
        assertEquals(0xFFFFFF, GameRunner.rgb(screen, 84, 140));
    }

    @Test
    public void secondSpawnAddsNothing() throws Exception {
        SceneRenderer scene = spawnedLevel();
        // With nothing reloaded, a second call leaves the sprite list and the action count as they
        // were.
        scene.map.spawnObjects();
        assertEquals(3, scene.sprites.size());
        assertEquals(6, scene.map.actionCount);
    }

    @Test
    public void clearedTemplatesAreLoadedAfresh() throws Exception {
        SceneRenderer scene = spawnedLevel();
        MapCanvas map = scene.map;
        Sprite oldFlower = map.sprite22;
        map.clearSprites();
        assertNull(map.sprite1);
        assertNull(map.sprite22);

        map.loadMap("/level.map");
        map.spawnObjects();
        assertNotSame(oldFlower, map.sprite22);
        // clearSprites empties the template fields but not the scene's list, so the respawn
        // appends after the three old sprites and the new flower lands at index 5.
        assertSame(map.sprite22, scene.sprites.elementAt(5));
    }
}
