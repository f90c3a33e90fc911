package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once for the test run, as the host does, and waits until the splash is over.
 */
final class GameRunner {

    private static boolean started = false;

    static synchronized SceneRenderer startedScene() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMidlet" });
                }
            };
            host.setDaemon(true);
            host.start();
        }
        long deadline = System.currentTimeMillis() + 30000;
        while (MapCanvas.currentTime() == 0
               || !(MapCanvas.currentDisplayable() instanceof SceneRenderer)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the game screen did not follow the splash");
            }
            Thread.sleep(50);
        }
        return (SceneRenderer) MapCanvas.currentDisplayable();
    }

    /**
     * A map joined to a game screen, as GameMidlet.initGame joins them.
     */
    static SceneRenderer newScene() throws Exception {
        startedScene();
        SceneRenderer scene = new SceneRenderer();
        scene.map = new MapCanvas();
        scene.map.sceneRenderer = scene;
        return scene;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
