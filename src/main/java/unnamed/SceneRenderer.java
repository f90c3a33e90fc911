package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: the map's tile layers with the spawned sprites over them.
 */
public class SceneRenderer extends Canvas {

    public MapCanvas map;
    public int       typeOneCount = 0;
    public int       startX;
    public int       startY;
    /**
     * x and y of each spawn point, in the order MapCanvas.spawnIndex counts them.
     */
    public int[][]   spawnPoints  = new int[128][2];

    /**
     * Sprites and their type ids, in the order added.
     */
    Vector sprites     = new Vector();
    Vector spriteTypes = new Vector();
    /**
     * Per marker: x, y and type.
     */
    Vector markers     = new Vector();

    /**
     * Draws the region of the tile sheet at the destination.
     */
    public void drawTile(Graphics g, Image sheet, int srcX, int srcY, int width, int height,
                         int destX, int destY) {
        g.drawRegion(sheet, srcX, srcY, width, height, 0, destX, destY,
                     Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Keeps the sprite with its type id. MapCanvas passes 0 as the last argument, which is not
     * used.
     */
    public void addSprite(Sprite sprite, byte type, int unused) {
        sprites.addElement(sprite);
        spriteTypes.addElement(new Byte(type));
    }

    public void addMarker(int x, int y, int type) {
        markers.addElement(new int[] { x, y, type });
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        map.drawMap(g, 0, 0);
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).draw(g, map.cameraX, map.cameraY);
        }
    }
}
