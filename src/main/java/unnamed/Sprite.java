package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An object of the scene: an image at a position, with the values that the object script and the
 * level map give it.
 */
public class Sprite {

    private final boolean visible;
    private Image image;
    private int x;
    private int y;
    private int originX;
    private int originY;
    private int state;

    public int  param;
    public int  mode;
    public int  index;
    public byte attribute;
    public byte flag;

    public Sprite(boolean visible) {
        this.visible = visible;
    }

    /**
     * Reads the image at the resource path. Resources load only after the splash.
     */
    public void load(String path) throws Exception {
        image = Image.createImage(MapCanvas.getResource(getClass(), path));
    }

    /**
     * Takes the template's loaded image and state.
     */
    public void copyFrom(Sprite template) {
        image = template.image;
        state = template.state;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Puts the sprite back at its origin.
     */
    public void reset() {
        setPosition(originX, originY);
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Draws the image with its top left corner at the position less the given camera offset.
     */
    public void draw(Graphics g, int cameraX, int cameraY) {
        if (visible && image != null) {
            g.drawImage(image, x - cameraX, y - cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
