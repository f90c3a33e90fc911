package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. startApp shows the splash, whose run() hands over to initGame and startGame
 * once the splash time is over.
 */
public class GameMidlet extends MIDlet {

    /**
     * The splash runs once per run: a second splash constructor finds no payload and ends the
     * MIDlet, and startApp is called again after pauseApp.
     */
    private boolean splashStarted = false;
    private SceneRenderer sceneRenderer;

    protected void startApp() {
        if (!splashStarted) {
            splashStarted = true;
            new MapCanvas(this).startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Builds the level: a map joined to the game screen, the shipped object script and level map,
     * and the objects spawned from them.
     */
    public void initGame() throws Exception {
        MapCanvas map = new MapCanvas();
        sceneRenderer = new SceneRenderer();
        map.sceneRenderer = sceneRenderer;
        sceneRenderer.map = map;
        map.loadScript("/level.scr");
        map.loadMap("/level.map");
        map.spawnObjects();
    }

    /**
     * Shows the game screen.
     */
    public void startGame() {
        Display.getDisplay(this).setCurrent(sceneRenderer);
    }
}
