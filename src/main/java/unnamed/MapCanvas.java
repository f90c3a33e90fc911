/*
 * Loads a tile map, its collision grid, object list and event points from binary resources, draws
 * the tiles in view through a SceneRenderer, and turns each map object into a sprite, marker,
 * start point or spawn point by reading a record looked up by the object's name in a separately
 * loaded script block. The same class also serves as the start-up canvas: the MIDlet constructor
 * decrypts an embedded payload (RC4 keyed by SHA-1, checked with SHA-1) into 20 numbers and a
 * splash image, and run() shows that image for a fixed number of frames. The static runState gates
 * resources, the clock and the current display, and getResource returns null until run() finishes
 * the splash loop and raises it. Once that loop ends, onExit hands control to the GameMidlet. A
 * map instance comes from the no-argument constructor, needs sceneRenderer assigned, loadScript
 * before spawnObjects, and loadMap before drawMap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so startThread can drive the splash loop on its own thread while the system
 * calls paint. The static fields are shared by every instance, which is how the splash canvas's
 * progress unlocks resource loading for a separate map canvas.
 */
public final class MapCanvas extends Canvas implements Runnable{

    /**
     * One tile sheet per entry, in the order the map file lists them. A layer picks its sheet
     * through tileImageIndex, and tileXOffsets and tileYOffsets use the same index.
     */
    private Image[]      tileImages;
    
    /**
     * Counts every object record that spawnObject found by name and read without an exception,
     * including type ids that match no case. Only the constructor sets it back to zero.
     */
    public byte  actionCount = 0;
	/**
	 * Next free row in sceneRenderer.spawnPoints for type-32 objects, advanced by one for each.
	 * Being a byte, it wraps to a negative index after 127, and any index outside spawnPoints
	 * makes that spawnObject call fail.
	 */
	public byte  spawnIndex  = 0;
	/**
	 * Running index handed to sprites of types 0 to 4 and incremented after each one. It counts
	 * spawned sprites, unlike the local of the same name in readObjects, which counts records in
	 * the file; as a byte it wraps after 127.
	 */
	public byte objectCount=0;

    /**
     * For each tile sheet, the pixel x of each tile id's left edge inside the sheet; tileYOffsets
     * holds the matching top edge. They are built once per sheet in readTiles, so drawMap needs no
     * division per tile.
     */
    private int[][]      tileXOffsets;
    private int[][]      tileYOffsets;
    /**
     * Indexed [layer][row][column]; each byte is a tile id into that layer's sheet, and drawMap
     * leaves a cell with a negative id empty.
     */
    private byte[][][]   tileLayers;

    /**
     * For each layer, the entry of tileImages and of the offset tables it draws from.
     */
    private int[]        tileImageIndex;
    public  int          mapWidth;
    public  int          mapHeight;
    /**
     * Tile size in pixels, read as signed bytes. drawMap and readTiles divide by these, so they
     * must be positive before drawing.
     */
    private int          tileWidth;
    private int          tileHeight;
    /**
     * Dimensions shared by every tile layer; drawMap clamps its visible range to them.
     */
    private int          layerRows;
    private int          layerCols;

    /**
     * Indexed [row][column] with gridRows rows and gridCols columns; getCollision returns the
     * upper four bits of a cell.
     */
    private byte[][]     collisionGrid;
    private byte[]       paletteData;
    private int          gridRows;
    private int          gridCols;

    /**
     * For each event group, a list of points each holding three shorts exactly as read from the
     * event section.
     */
    private short[][][]  eventRegions;

    /**
     * Per map object: [0] is x, [1] is y and [2] a spawned flag that spawnObjects sets to 1, so
     * each object is handed to spawnObject at most once per load.
     */
    private int[][]      objectInfo;
    /**
     * Per-object byte copied into each sprite's flag; type 36 also uses it as the sprite's
     * starting state.
     */
    private byte[]       objectFlags;

    /**
     * Per-object byte copied into the attribute of sprites of types 0 to 4 and 28.
     */
    private byte[]       objectAttributes;
    /**
     * Per-object key into scriptOffsetByName; a name with no script entry spawns nothing.
     */
    private String[]     objectNames;
    /**
     * World pixel position of the view's top-left corner; drawMap subtracts it from each tile's
     * position to get screen coordinates.
     */
    public  int          cameraX;
    public  int          cameraY;
    /**
     * Size of the visible area in pixels, 240 by 320 from the map constructor, used by drawMap to
     * pick which tiles to visit.
     */
    private int          viewWidth;
    private int          viewHeight;
    /**
     * Bit 0 enables tile drawing in drawMap; the constructor's value 5 has that bit set.
     */
    private int          renderFlags;
    /**
     * Must be assigned by the caller before drawMap or spawnObjects, since this class never
     * creates it. Without it drawMap prints its error message and spawnObject returns false.
     */
    public  SceneRenderer sceneRenderer;
    /**
     * Template sprites, one per object type: the first object of a type loads the image into its
     * field, and later objects of that type copy the template instead of loading again.
     * clearSprites nulls some of them so their next spawn loads anew.
     */
    public Sprite sprite0;
	public Sprite sprite1;
	public Sprite sprite2;
	public Sprite sprite3;
	public Sprite sprite4;
	public Sprite sprite19;
	public Sprite sprite20;
	public Sprite sprite22;
	public Sprite sprite24;
	public Sprite sprite25;
	public Sprite sprite26;
	public Sprite sprite27;
	public Sprite sprite29;
	public Sprite sprite36;
	public Sprite sprite40;
	public Sprite sprite41;
	public Sprite sprite42;
	public Sprite sprite43;
	public Sprite sprite44;
	public Sprite sprite45;
	public Sprite sprite46;
	public Sprite sprite47;
	public Sprite sprite48;
	public Sprite sprite49;
	public Sprite sprite50;
	public Sprite sprite51;
	public Sprite sprite52;
	public Sprite sprite53;
	public Sprite sprite54;
	public Sprite sprite55;
	public Sprite sprite56;
	public Sprite sprite57;
	public Sprite sprite58;
	public Sprite sprite59;

    /**
     * Maps an object name to the offset of its record inside scriptBytes, filled by loadScript; a
     * repeated name keeps the last offset read.
     */
    private Hashtable   scriptOffsetByName;
    /**
     * All script record bytes in one block. scriptPos is the cursor shared by the readScript
     * methods, so a record has to be read in one pass with no other reader moving the cursor
     * meanwhile.
     */
    private byte[]      scriptBytes;
    private int         scriptPos;
    /**
     * Maps a resource path to its created Image, so a sheet or sprite image used by several maps
     * is created once per canvas.
     */
    private Hashtable   imageCache;

    /**
     * Twenty entries that initStrings fills with decimal numbers from the payload; paint then
     * passes each through decodeString once. The checkIntegrity methods hash entries 1, 12 and 18.
     */
    private static String[] stringTable = new String[20];
    /**
     * Holds the encrypted payload until initStrings replaces it with the decrypted bytes and then
     * sets it to null. A second call of the MIDlet constructor therefore finds no payload, and its
     * initStrings ends in notifyDestroyed.
     */
    private static byte[]   data;
    /**
     * How many stringTable entries paint has decoded so far; stops at 20.
     */
    private int             decodedCount = 0;
    /**
     * Target milliseconds per splash frame, and also the amount added to frameCounter for each
     * shown frame.
     */
    private int             frameDelay;
    /**
     * The splash loop stops once frameCounter reaches this value; at 64 per frame that is 2048 /
     * 64 = 32 frames while the canvas is shown.
     */
    private long            maxFrames;
    /**
     * Static, so the checkIntegrity methods see its current value; it grows only while the canvas
     * is shown and ends at 2048 with the constructor's settings.
     */
    private static long     frameCounter;
    /**
     * Set by the MIDlet constructor and read by currentDisplayable, initStrings and onExit, so
     * these need that constructor to have run first.
     */
    private static MIDlet   midlet;
    private Image           splashImage;

    /**
     * decryptPayload rejects a payload whose first byte differs from this tag.
     */
    private byte            headerTag = 2;
    /**
     * RC4 permutation. rc4I and rc4J carry the stream position from one rc4Crypt call to the next,
     * so rc4Init must run before a new key is used.
     */
    private final byte[]    rc4State = new byte[256];
    private int             rc4I, rc4J;
    /**
     * SHA-1 running state: five chaining words, the bit count of whole blocks already compressed,
     * and a 64-byte buffer with its fill level for a partial block. sha1Finish releases the
     * buffers, so sha1Init must run before hashing again.
     */
    private int             sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
    private long            sha1Length;
    private int             sha1BufLen;
    private byte[]          sha1Buffer;
    private int[]           sha1Words;

    /**
     * Zero during the splash; run() raises it to 1 when its loop ends. getResource, currentTime,
     * currentDisplayable and paint all test it, and being static it affects every instance at
     * once.
     */
    private static int      runState         = 0;
    /**
     * Constants compared by the checkIntegrity methods: checkIntegrity0 uses checkValue18,
     * checkIntegrity1 uses checkValue1 and checkIntegrity2 uses checkValue12.
     */
    private static int      checkValue0      = 19526;
    private static long     checkValue1      = 2094005527;
    private static int      checkValue2      = 1319798952;
    private static long     checkValue3      = -664336614;
    private static int      checkValue4      = -1938690742;
    private static long     checkValue5      = -624049017;
    private static int      checkValue6      = 1402502940;
    private static long     checkValue7      = 1319798952;
    private static int      checkValue8      = -1477866064;
    private static long     checkValue9      = -1256792633;
    private static int      checkValue10     = -150754113;
    private static long     checkValue11     = 19526;
    private static int      checkValue12     = -1312988850;
    private static long     checkValue13     = 1402502940;
    private static int      checkValue14     = 1181748058;
    private static long     checkValue15     = 299178279;
    private static int      checkValue16     = -1923111440;
    private static long     checkValue17     = -150754113;
    private static int      checkValue18     = -136150828;
    private static long     checkValue19     = -1757983097;

    // Encrypted splash payload, decoded by loadPayload()
    static {
        // Layout as decryptPayload reads it: one tag byte, seven bytes that go into the key hash,
        // then the RC4-encrypted body whose last 20 decrypted bytes are the check value.
        data = new byte[] {
            2, -60, -24, 80, 43, -20, 40, -14, 112, 63,
            124, 126, -115, -115, 24, 55, -18, 117, -69, -128,
            -13, 21, -7, 78, 120, -122, -32, 123, -99, -5,
            -60, 47, -91, -24, -59, 6, 27, -43, -50, -24,
            -6, -55, 43, 70, 73, -92, -88, 19, 35, 77,
            125, -107, 122, 119, 124, -117, -8, -126, 82, 58,
            -62, -79, 51, -33, -24, -47, 82, -4, -95, -39,
            -13, 51, -26, 20, -42, 95, 23, 24, 33, 116,
            101, 1, -115, 25, -6, -118, 53, 52, -82, -16,
            64, -19, 10, -67, -15, 122, -3, 38, 84, -81,
            -118, 66, 53, -127, -75, -81, 108, -111, -41, 56,
            -65, -5, 43, 111, 36, -44, -89, 62, 3, 46,
            55, -78, 26, -31, 5, -23, -54, -27, -114, -65,
            88, -127, 10, -123, 27, 40, -43, -9, 121, 64,
            -18, 69, 102, 11, 1, 123, 37, -30, -60, 3,
            10, -89, 123, 12, 24, -26, -29, 75, -93, -17,
            -49, -28, 8, -72, -89, 62, -14, 49, -43, -92,
            0, 15, -48, -114, 119, 37, -71, -24, 61, -9,
            15, -56, 101, -113, 97, 49, -97, 30, 81, -20,
            11, 117, -47, -40, -72, 38, 37, -97, -10, -79,
            -8, 28, -44, 104, -87, 119, 90, 48, -77, 126,
            -66, 24, -51, 41, 38, -54, 1, 22, -119, 53,
            -60, -97, -98, -23, 81, 117, -75, -105, -93, 51,
            22, 57, -51, -79, 63, -76, -122, 116, -89, 35,
            41, -3, 101, -13, 78, 123, 56, -42, -66, 71,
            -84, -96, -94, -88, -97, 127, 17, -107, 83, 70,
            -12, 102, -19, 21, 17, -53, -22, -86, 122, 32,
            -12, 40, 67, -47, -20, -18, -75, -108, -69, 75,
            23, 126, 42, -60, -25, -112, 75, -75, -43, -36,
            71, 24, 56, 118, -50, 76, 87, -39, 71, 38,
            112, 58, -115, -36, 104, -25, -119, 73, 100, 86,
            123, -118, -122, 63, 95, -116, 18, 27, 126, 6,
            42, 89, -82, -67, 24, 41, -43, -7, 38, -84,
            -97, -67, -90, 95, 21, 78, -9, 64, -112, 5,
            -69, -52, 44, -120, -60, -108, -42, 26, 85, -84,
            13, 14, -57, -60, 61, 111, -19, -106, -70, 29,
            -126, 0, -71, 122, 95, -37, -25, -63, -63, -87,
            54, 127, -55, 118, 118, 8, 31, 2, 118, 65,
            -124, -22, 118, 52, 116, 28, -125, 123, -121, 64,
            -1, 25, -102, -76, -90, -106, 96, 52, 0, 67,
            94, 92, 95, 105, 112, 116, -118, -78, -104, 50,
            121, 26, -15, 94, -24, -28, 32, -42, 119, 108,
            -95, -27, -79, 80, -123, -118, 15, -7, -6, -33,
            -89, -127, 26, 9, -33, -111, -112, -128, -7, -74,
            -60, 6, -71, -83, -114, -27, 16, 20, -96, 120,
            -70, 105, -70, 44, 18, -77, -93, 113, 122, -117,
            -75, 93, 64, 63, -60, -120, -71, -17, 123, 27,
            63, 67, 97, 87, -46, -30, 3, 119, 97, 14,
            115, -53, 71, 108, 50, 116, -75, -86, -50, -13,
            -107, 66, -113, -7, -76, -16, 43, -99, -107, 76,
            -32, -124, -42, -2, -93, -9, 56, -100, 72, -89,
            81, -62, 90, -104, 89, 87, -30, 81, -99, 59,
            0, -57, 113, 96, -114, 86, 4, -60, 50, -36,
            54, 101, 112, 106, 70, -128, 87, 57, -64, -41,
            5, -62, -97, -108, -85, 99, 125, -46, 8, -68,
            -89, -106, -80, -26, 85, 83, 0, -87, -104, 124,
            6, 57, -53, -50, -81, 39, 35, -124, 90, 106,
            -108, -28, 34, 18, -104, -69, 94, 73, -54, -120,
            -69, 99, -78, 69, -82, 35, 90, -116, -105, 88,
            45, -59, -33, 88, 63, 115, 26, 54, -61, -71,
            104, 117, 39, -35, -29, 65, 81, -75, -100, 109,
            -116, -96, -79, -16, -13, -47, -99, -31, -110, -20,
            32, -76, -20, -70, 100, 24, -44, 15, -94, -74,
            -79, -125, -86, -16, 55, -122, 66, 67, -39, -41,
            -106, 28, -117, -34, -55, -110, -66, -88, 1, 76,
            -49, -109, 43, -7, 126, 82, 55, 122, -68, 61,
            -83, 11, 2, -63, 53, -21, 106, 26, 75, -126,
            -100, 95, 18, -74, 83, -122, -66, -13, 0, -119,
            -78, -125, -25, -103, 0, -54, 63, -114, 116, -23,
            -111, 0, -48, 76, -6, -53, 99, 51, 0, 15,
            -93, 20, -51, -38, -104, -36, -120, 15, 32, -72,
            -86, -24, 83, -69, -108, 61, -7, 97, 61, 21,
            -57, 7, 67, 92, -59, -3, -64, 79, -105, -48,
            -63, 32, 63, -52, -90, 7, 110, 101, -13, -12,
            112, -71, -88, -105, 33, -94, 28, -122, -47, 97,
            72, 26, 24, -56, -63, -118, -21, -107, 86, 30,
            4, 52, -20, -43, 46, -9, 97, -34, -64, 79,
            -76, -118, -74, -15, -74, 19, 109, 77, -119, 81,
            40, 40, 75, 15, 85, 106, -3, -58, -81, 100,
            88, -86, -61, -20, -49, 81, -67, -31, -22, -73,
            27, 25, -109, -128, 16, 58, 90, -40, -122, -9,
            -60, -18, 122, 34, 80, 65, -98, -20, -32, -87,
            8, -8, 121, -53, 81, -27, 16, 95, 3, -78,
            -21, 65, -52, -86, 122, -9, 115, 76, -19, 118,
            -20, 108, -64, -72, 93, -70, 116, -105, -72, -25,
            -18, 91, 72, 6, -34, 56, 87, -17, 88, 102,
            -57, -55, 86, 23, -72, 74, -7, -61, 82, 110,
            32, -7, -116, -39, -66, -116, 37, 3, -17, -37,
            -35, 112, -40, 120, 98, -52, -74, 5, -76, -29,
            85, -97, -119, 52, 70, -126, -55, 122, -30, -43,
            5, 50, 36, 40, 14, -5, -19, 85, -92, 50,
            -90, 46, -110, -9, -76, -13, -44, -83, 90, 109,
            18, 76, -57, 120, -23, -15, 32, -24, 48, -128,
            -70, -36, 93, 29, -78, -122, 73, -114, -34, -58,
            -111, -31, -106, -44, 91, -122, 40, -70, 124, 94,
            86, -57, -11, -24, 120, 116, 37, -113, 79, 35,
            12, -77, 23, -47, 118, 66, 8, -59, -57, -85,
            -93, -121, 88, -98, 76, -73, -47, -24, 65, -6,
            -84, -18, 1, -77, -14, -98, 115, 56, -7, 90,
            63, -30, 33, 42, -90, -52, 68, -31, -93, 104,
            -122, 18, -31, 81, -105, 91, -41, 75, -45, -85,
            -3, 32, -98, 67, -88, 37, -28, 90, 97, -75,
            46, -88, -70, -16, 79, 71, -4, 8, -114, -13,
            -113, -13, 123, -82, -111, 82, 111, 20, -87, 127,
            24, 37, 16, 42, 45, 117, -12, 52, -86, 50,
            -114, -44, -105, -84, 119, -21, 123, 26, -125, -53,
            74, 27, -79, -18, 14, 59, 84, -18, -97, -121,
            -24, -115, 114, -41, 88, 114, 104, -74, -79, -64,
            -51, 21, 51
        };
    }

    /**
     * Sets the splash timing, decrypts the payload through initStrings and makes this canvas
     * current in full-screen mode. It does not start the loop; startThread must be called for
     * run() to count frames and raise runState. Map fields and the script and image tables stay
     * unset here, so the map loaders are meant for an instance built with the no-argument
     * constructor.
     */
    public MapCanvas(MIDlet midlet) {
        // A 64 ms delay and a 2048 limit give 32 counted frames, about two seconds when each frame
        // draws in under 64 ms.
        frameDelay  = 64;
        maxFrames   = 2048L;
        // frameCounter is static, so building a new splash canvas restarts the count seen by every
        // instance and by the checkIntegrity methods.
        frameCounter = 0L;

        MapCanvas.midlet = midlet;

        // initStrings may call notifyDestroyed on failure; the display is still switched to this
        // canvas afterwards.
        initStrings();
        setFullScreenMode(true);
        // Once current, the canvas may be painted before startThread is called, and each such
        // paint already decodes one stringTable entry.
        Display.getDisplay(MapCanvas.midlet).setCurrent(this);
    }

    /**
     * Builds an empty map canvas: no map, sheets or objects yet, a 240 by 320 view, tile drawing
     * enabled, and empty script and image tables. loadScript, loadMap and an assigned
     * sceneRenderer are needed before it shows anything.
     */
    public MapCanvas() {
        tileImages      = null;
        actionCount = 0;
		spawnIndex  = 0;

        tileLayers      = null;
        tileImageIndex  = null;
        mapWidth        = 0;
        mapHeight       = 0;
        tileWidth       = 0;
        tileHeight      = 0;
        layerRows       = 0;
        layerCols       = 0;

        collisionGrid   = null;
        paletteData     = null;
        gridRows        = 0;
        gridCols        = 0;

        objectInfo          = null;
        objectFlags         = null;
		objectCount = 0;
        objectAttributes    = null;
        objectNames         = null;

        cameraX     = 0;
        cameraY     = 0;
        viewWidth   = 240;
        viewHeight  = 320;
        renderFlags = 5;

        scriptOffsetByName = new Hashtable();

        scriptBytes = null;
        scriptPos   = 0;

        imageCache  = new Hashtable();

    }

    /**
     * Reads the sections in a fixed order (header, tiles, collision, objects, events), since each
     * reader expects the stream to sit at the start of its own section. It returns false only for
     * a bad header; read errors propagate as exceptions. Before runState reaches 1 openResource
     * yields null, and the first read then throws.
     */
    public final boolean loadMap(String mapName) throws Exception {
        DataInputStream stream = new DataInputStream(openResource(mapName));
		System.out.println("map_load_start1");
        // On false readMapHeader has already closed the stream, so there is nothing left to close
        // here.
        if (!readMapHeader(stream)) {
            return false;
        }
		System.out.println("map_load_start2");
        readTiles(stream);
		System.out.println("map_load_start3");
        readCollision(stream);
		System.out.println("map_load_start4");
        readObjects(stream);
		System.out.println("map_load_start5");
        readEvents(stream);
		System.out.println("map_load_start6");
        stream.close();
		System.out.println("map_load_end");
        return true;
    }
    /**
     * Reloads only the object list: after the header it calls readObjects directly, so the file
     * must have its object section right after the header. Reading the objects sets every spawned
     * flag back to 0, so the next spawnObjects call spawns them all again.
     */
    public final boolean loadMapObjects(String mapName) throws Exception {
        DataInputStream stream = new DataInputStream(openResource(mapName));
		System.out.println("map_load_start1");
        if (!readMapHeader(stream)) {
            return false;
        }
       
        readObjects(stream);
		System.out.println("map_load_start5");
        stream.close();
		System.out.println("map_load_end");
        return true;
    }
    /**
     * Checks an 8-byte signature, five bytes of magic followed by three of version, comparing byte
     * by byte and closing the stream at the first mismatch. It then skips an int and reads the map
     * width and height as signed shorts.
     */
    private boolean readMapHeader(DataInputStream stream) throws Exception {
        byte[] expectedMagic   = { 0x4a, 0x43, 0x4d, 0x41, 0x50 };
        byte[] expectedVersion = { 0x30, 0x39, 0x32 };
        // This local shadows the static payload field of the same name.
        byte[] data            = new byte[8];

        stream.readFully(data);

        for (int i = 0; i < expectedMagic.length; i++) {
            if (expectedMagic[i] != data[i]) {
                stream.close();
				System.out.println("readMapHead__eror1");
                return false;
            }
        }

        for (int j = 0; j < expectedVersion.length; j++) {
            if (expectedVersion[j] != data[j + 5]) {
                stream.close();
				System.out.println("readMapHead__eror2");
                return false;
            }
        }

        // Read only to move the stream past it.
        stream.readInt();
        mapWidth  = stream.readShort();
        mapHeight = stream.readShort();
        return true;
    }

    /**
     * Expects, in order: a skipped byte and int, tile width and height as bytes, column and row
     * counts as shorts, a skipped byte, the sheet count, each sheet's file name, then the layer
     * count and for each layer a sheet index, a skipped byte and layerRows rows of layerCols tile
     * ids.
     */
    private void readTiles(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        tileWidth    = stream.readByte();
        tileHeight   = stream.readByte();
        layerCols    = stream.readShort();
        layerRows    = stream.readShort();

        stream.readByte();
        byte imageCount = stream.readByte();
        tileImages  = new Image[imageCount];
        tileXOffsets = new int[tileImages.length][];
        tileYOffsets = new int[tileImages.length][];

        for (int i = 0; i < tileImages.length; i++) {
            String imageFile = stream.readUTF();
            // Names are stored without the leading slash. Through loadImage's cache, a sheet named
            // by several maps is created once.
            tileImages[i]    = loadImage("/" + imageFile);

            // Pixel origin of every tile within the tile sheet
            int columns   = tileImages[i].getWidth() / tileWidth;
            // Only whole tiles count: a sheet 100 pixels wide with 24-pixel tiles has 4 columns
            // and the last 4 pixels are ignored. A 96 by 48 sheet of 24-pixel tiles gives 4
            // columns by 2 rows, so 8 tiles.
            int tileCount = columns * (tileImages[i].getHeight() / tileHeight);
            tileXOffsets[i] = new int[tileCount];
            tileYOffsets[i] = new int[tileCount];

            for (int t = 0; t < tileCount; t++) {
                // Tiles are numbered left to right, then top to bottom: with 4 columns and
                // 24-pixel tiles, tile 5 is column 1 of row 1, so x = 24 and y = 24.
                tileXOffsets[i][t] = (t % columns) * tileWidth;
                tileYOffsets[i][t] = (t / columns) * tileHeight;
            }
        }

        byte layerCount = stream.readByte();
        // Every layer gets the same row and column counts. readFully fills each row array
        // completely, so a file that ends early throws an EOFException.
        tileLayers      = new byte[layerCount][layerRows][layerCols];
        tileImageIndex  = new int[tileLayers.length];

        for (int l = 0; l < tileLayers.length; l++) {
            // Index into tileImages used as given; an out-of-range value makes drawMap fail inside
            // its try block when it reaches this layer.
            tileImageIndex[l] = stream.readByte();
			stream.readByte();
            for (int row = 0; row < layerRows; row++) {
                stream.readFully(tileLayers[l][row]);
            }
        }
    }

    /**
     * Layout: a skipped byte and int, a palette length byte and that many palette bytes, two
     * skipped bytes, the column and row counts as shorts, then gridRows rows of gridCols bytes. As
     * in readTiles, columns come before rows in the file.
     */
    private void readCollision(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // A signed byte, so a length above 127 reads as negative and the array allocation throws
        // NegativeArraySizeException.
        int paletteSize = stream.readByte();
        paletteData     = new byte[paletteSize];
        stream.readFully(paletteData);
        stream.readByte();
        stream.readByte();
        gridCols        = stream.readShort();
        gridRows        = stream.readShort();
        collisionGrid   = new byte[gridRows][gridCols];

        for (int i = 0; i < collisionGrid.length; i++) {
            stream.readFully(collisionGrid[i]);
        }
    }

    /**
     * x selects the row (first index) and y the column. Returns -9 before any collision data is
     * loaded, -1 outside the grid, and otherwise the cell's upper four bits. The shift works on a
     * signed byte, so a cell of 0x35 gives 3 but 0xA0 gives -6.
     */
    public final byte getCollision(int x, int y) {
        if (collisionGrid == null) {
            return -9;
        }

        if (x >= 0 && x <= collisionGrid.length - 1) {
            // Uses the length of row 0 for every row, which holds because readCollision allocates
            // a rectangular grid. With zero rows the x test already fails, so row 0 is never
            // touched.
            if (y >= 0 && y <= collisionGrid[0].length - 1) {
                return (byte) (collisionGrid[x][y] >> 4);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Layout: a skipped byte and int, the object count as one byte, then for each object a flag
     * byte, a UTF name, x and y as signed shorts and an attribute byte.
     */
    private void readObjects(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        // Local count of records in the file; it shadows the field objectCount, which counts
        // spawned sprites.
        int objectCount = stream.readByte();

        if (objectCount < 0) {
            // Treats the byte as unsigned so up to 255 objects fit: a stored 0xC8 reads as -56 and
            // becomes 200.
            objectCount += 256;
        }

        if (objectCount > 0) {
            objectInfo       = new int[objectCount][3];
            objectNames      = new String[objectCount];
            objectFlags      = new byte[objectCount];
            objectAttributes = new byte[objectCount];
        }

        for (int i = 0; i < objectCount; i++) {
            objectFlags[i]   = stream.readByte();
            String name      = stream.readUTF();
            objectNames[i]   = name;
            objectInfo[i][0] = stream.readShort();
            objectInfo[i][1] = stream.readShort();
            // Cleared on every read, so after a reload spawnObjects hands each object to
            // spawnObject again.
            objectInfo[i][2] = 0;
            objectAttributes[i] = stream.readByte();
        }
    }

    /**
     * Layout: a skipped byte and int, the group count byte, then for each group a point count byte
     * and three shorts per point. Both counts are signed bytes, so more than 127 groups or points
     * makes the allocation throw NegativeArraySizeException.
     */
    private void readEvents(DataInputStream stream) throws Exception {
        stream.readByte();
        stream.readInt();
        int groupCount = stream.readByte();
        eventRegions   = new short[groupCount][][];
        for (int g = 0; g < eventRegions.length; g++) {
            int pointCount = stream.readByte();
            eventRegions[g] = new short[pointCount][3];
            for (int p = 0; p < eventRegions[g].length; p++) {
                eventRegions[g][p][0] = stream.readShort();
                eventRegions[g][p][1] = stream.readShort();
                eventRegions[g][p][2] = stream.readShort();
            }
        }
    }

    /**
     * Draws the tile layers in index order, visiting only the tiles that overlap the view
     * rectangle at the camera; screenX and screenY shift the whole map on screen. Any exception,
     * such as drawing before a map is loaded or with no sceneRenderer, is caught and only printed,
     * so a frame may show part of the map.
     */
    public final void drawMap(Graphics gfx, int screenX, int screenY) {
        try {
            if ((renderFlags & 0x01) != 0) {
                for (int layerIdx = 0; layerIdx < tileLayers.length; layerIdx++) {
                    // Only the tiles inside the view rectangle are drawn
                    int startRow   = cameraY / tileHeight;
                    // The + 1 covers the partly visible tile at the far edge. With cameraX 30,
                    // 24-pixel tiles and a 240-pixel view: startCol = 1, endCol = 270 / 24 + 1 =
                    // 12, and drawing starts at x = 24 - 30 = -6.
                    int endRow     = (cameraY + viewHeight) / tileHeight + 1;
                    int startCol   = cameraX / tileWidth;
                    int endCol     = (cameraX + viewWidth) / tileWidth + 1;

                    // Clamping keeps the indexes inside the layer when the camera goes past the
                    // map's edges; with a negative cameraY, startRow becomes 0 and that row is
                    // drawn at -cameraY on screen.
                    startRow = (startRow < 0) ? 0 : startRow;
                    endRow   = (endRow > layerRows) ? layerRows : endRow;
                    startCol = (startCol < 0) ? 0 : startCol;
                    endCol   = (endCol > layerCols) ? layerCols : endCol;

                    int imgIdx       = tileImageIndex[layerIdx];
                    int[] xOffsets   = tileXOffsets[imgIdx];
                    int[] yOffsets   = tileYOffsets[imgIdx];
                    byte[][] layer   = tileLayers[layerIdx];
                    // Screen y of the first visible row, relative to the camera; it then grows by
                    // one tile height per row, and drawX likewise per column, so the loop needs no
                    // multiplication.
                    int drawY        = (startRow * tileHeight) - cameraY;
                    int row          = startRow;

                    for (; row < endRow; row++) {
                        int drawX = (startCol * tileWidth) - cameraX;
                        int col   = startCol;
                        for (; col < endCol; col++) {
                            byte tileId = layer[row][col];
                            // Negative ids mark empty cells, so a sheet can only supply ids 0 to
                            // 127 to a layer.
                            if (tileId >= 0) {
                                // Passes the sheet, the tile's source position from the
                                // precomputed offsets, the tile size and the final screen
                                // position.
                                sceneRenderer.drawTile(gfx, tileImages[imgIdx],
                                         xOffsets[tileId], yOffsets[tileId],
                                         tileWidth, tileHeight,
                                         drawX + screenX, drawY + screenY);
                            }
                            drawX += tileWidth;
                        }
                        drawY += tileHeight;
                    }
                }
            }
        } catch (Exception e) {
			System.out.println("map_drew_error");
        }
    }


    /**
     * Hands every map object whose spawned flag is still 0 to spawnObject, in file order, setting
     * the flag first. Because the flag is set even when spawnObject returns false, an object with
     * no script record is not tried again until the objects are reloaded. loadScript must run
     * beforehand, or every lookup misses.
     */
    public final void spawnObjects() {
        System.out.println("qqqqq");
        System.out.println("wwwww");
        if (objectNames == null) {
            return;
        }

        for (int i = 0; i < objectNames.length; i++) {
            if (objectInfo[i][2] == 0) {
                objectInfo[i][2] = 1;
                spawnObject(objectNames[i], i);
            }
        }
    }
    /**
     * Drops the cached templates for types 0 to 4, 19, 20, 22 and 24 to 27, so the next spawn of
     * each of these types loads its image again instead of copying an old template. It only clears
     * these fields; sprites already handed to sceneRenderer keep their own references.
     */
    public final void clearSprites() {
		sprite4 = null;
	    sprite3 = null;
		sprite2 = null;
		sprite1 = null;
		sprite0 = null;
		sprite27 = null;
		sprite26 = null;
		sprite25 = null;
		sprite24 = null;
		sprite22 = null;
		sprite20 = null;
		sprite19 = null;
    }
    /**
     * Finds the object's script record, reads its type id and one skipped byte, and creates what
     * that type calls for at the object's map position. Every case then reads an image path
     * string, an int param and two bytes. Returns false for an unknown name or any exception; a
     * type id with no case reads nothing more, yet still counts in actionCount and returns true.
     */
    private boolean spawnObject(String objectName, int objIndex) {
        Object offset = scriptOffsetByName.get(objectName);
        if (offset == null) {
            return false;
        }
        int scriptOffset = ((Integer) offset).intValue();
        // scriptPos is shared state: the record is read from here on, replacing whatever position
        // an earlier call left.
        scriptPos = scriptOffset;

        try {
            int typeId = readScriptByte();
            readScriptByte();

            switch (typeId) {
                case 0: {
                   // The first type-0 object loads the image and becomes the template; later ones
                   // copy it with copyFrom and read the path string only to move past it.
                   if (sprite0 == null) {
                        sprite0 = new Sprite(true);
                        sprite0.load("/" + readScriptString());
                        sprite0.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite0.mode = 2;
                        // index takes the running count shared by types 0 to 4, so these sprites
                        // are numbered in spawn order across all five types.
                        sprite0.index = objectCount;
                        sprite0.attribute = objectAttributes[objIndex];

                        // Snaps y down to a 24-pixel row and then moves it one row lower: y = 50
                        // gives 48 + 24 = 72 and y = 24 gives 48. Integer division truncates
                        // toward zero, so y = -10 gives 24.
                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite0.setPosition(objectInfo[objIndex][0], posY);
                        sprite0.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite0, (byte) 0, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        // The clone takes its image from the template, so the path string below is
                        // read only to keep the cursor in step with the record.
                        clone.copyFrom(sprite0);
                        readScriptString();

                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 2;
                        clone.index = objectCount;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 0, 0);
                    }
                    objectCount++;
                    break;
                }
                case 1: {
                    if (sprite1 == null) {
                        sprite1 = new Sprite(true);
                        sprite1.load("/" + readScriptString());
                        sprite1.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite1.mode = 2;
                        sprite1.index = objectCount;
                        sprite1.attribute = objectAttributes[objIndex];

                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite1.setPosition(objectInfo[objIndex][0], posY);
                        sprite1.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite1, (byte) 1, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        clone.copyFrom(sprite1);
                        readScriptString();
                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 2;
                        clone.index = objectCount;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 1, 0);
                    }
                    System.out.println("id:"+actionCount);
                    // typeOneCount on the renderer is raised only for type 1; the print just
                    // before shows actionCount before this object is counted.
                    sceneRenderer.typeOneCount++;
                    objectCount++;
                    break;
                }
                case 2: {
                    if (sprite2 == null) {
                        sprite2 = new Sprite(true);
                        sprite2.load("/" + readScriptString());
                        sprite2.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        // Types 2 to 4 set mode 1, while types 0 and 1 set mode 2.
                        sprite2.mode = 1;
                        sprite2.index = objectCount;
                        sprite2.attribute = objectAttributes[objIndex];

                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite2.setPosition(objectInfo[objIndex][0], posY);
                        sprite2.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite2, (byte) 2, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        clone.copyFrom(sprite2);
                        readScriptString();

                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 1;
                        clone.index = objectCount;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 2, 0);
                    }
                    objectCount++;
                    break;
                }
                case 3: {
                    if (sprite3 == null) {
                        sprite3 = new Sprite(true);
                        sprite3.load("/" + readScriptString());
                        sprite3.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite3.mode = 1;
                        sprite3.index = objectCount;
                        sprite3.attribute = objectAttributes[objIndex];

                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite3.setPosition(objectInfo[objIndex][0], posY);
                        sprite3.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite3, (byte) 3, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        clone.copyFrom(sprite3);
                        readScriptString();

                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 1;
                        clone.index = objectCount;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 3, 0);
                    }
                    objectCount++;
                    break;
                }

                case 4: {
                   if (sprite4 == null) {
                        sprite4 = new Sprite(true);
                        sprite4.load("/" + readScriptString());
                        sprite4.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite4.mode = 1;
                        sprite4.index = objectCount;
                        sprite4.attribute = objectAttributes[objIndex];

                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite4.setPosition(objectInfo[objIndex][0], posY);
                        sprite4.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite4, (byte) 4, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        clone.copyFrom(sprite4);
                        readScriptString();

                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 1;
                        clone.index = objectCount;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 4, 0);
                    }
                    objectCount++;
                    break;
                }
                // Reads the record only to move past it; the object's unsnapped position becomes
                // the renderer's start point, and a later type-11 object replaces an earlier one.
                case 11: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.startX = objectInfo[objIndex][0];
                    sceneRenderer.startY = objectInfo[objIndex][1];
                    break;
                }
                // Marker types 12 to 18, 38 and 39 create no sprite: the record is read and
                // dropped, and the renderer gets the object's position together with the type id.
                case 12: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 12);
                    break;
                }
                case 13: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 13);
                    break;
                }
                case 14: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 14);
                    break;
                }
                case 15: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 15);
                    break;
                }
                case 16: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 16);
                    break;
                }
                case 17: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 17);
                    break;
                }
                case 18: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], objectInfo[objIndex][1], 18);
                    break;
                }
                // Placed 5 pixels above the object's y. This type and the higher sprite types set
                // no mode or index, do not snap y, and leave objectCount unchanged.
                case 19: {
                    if (sprite19 == null) {
                        sprite19 = new Sprite(true);
                        sprite19.load("/" + readScriptString());
                        sprite19.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite19.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1] - 5);
                        sprite19.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite19, (byte) 19, 0);
                    } else {
                        Sprite h19 = new Sprite(true);
                        h19.copyFrom(sprite19);
                        readScriptString();
                        h19.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h19.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1] - 5);
                        h19.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h19, (byte) 19, 0);
                    }
                    break;
                }
                case 20: {
                    if (sprite20 == null) {
                        sprite20 = new Sprite(true);
                        sprite20.load("/" + readScriptString());
                        sprite20.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        // Every type-20 sprite, template or clone, starts in state 1.
                        sprite20.setState(1);
                        sprite20.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite20.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite20, (byte) 20, 0);
                    } else {
                        Sprite h20 = new Sprite(true);
                        h20.copyFrom(sprite20);
                        readScriptString();
                        h20.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h20.setState(1);
                        h20.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h20.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h20, (byte) 20, 0);
                    }
                    break;
                }
                case 22: {
                    if (sprite22 == null) {
                        sprite22 = new Sprite(true);
                        sprite22.load("/" + readScriptString());
                        sprite22.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite22.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite22.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite22, (byte) 22, 0);
                    } else {
                        Sprite h22 = new Sprite(true);
                        h22.copyFrom(sprite22);
                        readScriptString();
                        h22.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h22.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h22.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h22, (byte) 22, 0);
                    }
                    break;
                }
                case 24: {
                    if (sprite24 == null) {
                        sprite24 = new Sprite(true);
                        sprite24.load("/" + readScriptString());
                        sprite24.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite24.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite24.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite24, (byte) 24, 0);
                    } else {
                        Sprite h24 = new Sprite(true);
                        h24.copyFrom(sprite24);
                        readScriptString();
                        h24.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h24.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h24.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h24, (byte) 24, 0);
                    }
                    break;
                }
                case 25: {
                    if (sprite25 == null) {
                        sprite25 = new Sprite(true);
                        sprite25.load("/" + readScriptString());
                        sprite25.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite25.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite25.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite25, (byte) 25, 0);
                    } else {
                        Sprite h25 = new Sprite(true);
                        h25.copyFrom(sprite25);
                        readScriptString();
                        h25.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h25.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h25.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h25, (byte) 25, 0);
                    }
                    break;
                }
                case 26: {
                    if (sprite26 == null) {
                        sprite26 = new Sprite(true);
                        sprite26.load("/" + readScriptString());
                        sprite26.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite26.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite26.setOrigin(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite26.reset();
                        sprite26.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite26, (byte) 26, 0);
                    } else {
                        Sprite h26 = new Sprite(true);
                        h26.copyFrom(sprite26);
                        readScriptString();
                        h26.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h26.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h26.setOrigin(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h26.reset();
                        h26.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h26, (byte) 26, 0);
                    }
                    break;
                }
                case 27: {
                    if (sprite27 == null) {
                        sprite27 = new Sprite(true);
                        sprite27.load("/" + readScriptString());
                        sprite27.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite27.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite27.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite27, (byte) 27, 0);
                    } else {
                        Sprite h27 = new Sprite(true);
                        h27.copyFrom(sprite27);
                        readScriptString();
                        h27.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h27.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h27.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h27, (byte) 27, 0);
                    }
                    break;
                }
                // Uses the sprite2 field as its template, the same field case 2 fills, so
                // whichever of types 2 and 28 spawns first loads the image used by both. Type 28
                // sets no index, leaves objectCount unchanged and registers with the renderer
                // under id 28.
                case 28: {
                   if (sprite2 == null) {
                        sprite2 = new Sprite(true);
                        sprite2.load("/" + readScriptString());
                        sprite2.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite2.mode = 1;
                        sprite2.attribute = objectAttributes[objIndex];

                        int posY = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        sprite2.setPosition(objectInfo[objIndex][0], posY);
                        sprite2.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite2, (byte) 28, 0);
                    } else {
                        Sprite clone = new Sprite(true);
                        clone.copyFrom(sprite2);
                        readScriptString();

                        clone.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        clone.mode = 1;
                        clone.attribute = objectAttributes[objIndex];
                        int posY0 = ((objectInfo[objIndex][1] / 24) * 24) + 24;
                        clone.setPosition(objectInfo[objIndex][0], posY0);
                        clone.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(clone, (byte) 28, 0);
                    }
                    break;
                }
                case 29: {
                    if (sprite29 == null) {
                        sprite29 = new Sprite(true);
                        sprite29.load("/" + readScriptString());
                        sprite29.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite29.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite29.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite29, (byte) 29, 0);
                    } else {
                        Sprite h29 = new Sprite(true);
                        h29.copyFrom(sprite29);
                        readScriptString();
                        h29.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h29.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h29.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h29, (byte) 29, 0);
                    }
                    break;
                }
                // Stores the position in the next spawn-point slot. An index outside spawnPoints
                // throws after the record has been read, and spawnObject then returns false
                // without advancing spawnIndex.
                case 32: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.spawnPoints[spawnIndex][0] = objectInfo[objIndex][0];
                    sceneRenderer.spawnPoints[spawnIndex][1] = objectInfo[objIndex][1];
                    spawnIndex++;
                    break;
                }
                case 36: {
                    if (sprite36 == null) {
                        sprite36 = new Sprite(true);
                        sprite36.load("/" + readScriptString());
                        sprite36.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite36.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite36.flag = objectFlags[objIndex];
                        // Type 36 starts in the state given by the object's flag byte, for the
                        // template and clones alike.
                        sprite36.setState(sprite36.flag);
                        sceneRenderer.addSprite(sprite36, (byte) 36, 0);
                    } else {
                        Sprite h36 = new Sprite(true);
                        h36.copyFrom(sprite36);
                        readScriptString();
                        h36.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h36.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h36.flag = objectFlags[objIndex];
                        h36.setState(h36.flag);
                        sceneRenderer.addSprite(h36, (byte) 36, 0);
                    }
                    break;
                }
                case 38: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], 
                        objectInfo[objIndex][1], 38);
                    break;
                }
                case 39: {
                    readScriptString();
                    readScriptInt();
                    readScriptByte();
                    readScriptByte();
                    sceneRenderer.addMarker(objectInfo[objIndex][0], 
                        objectInfo[objIndex][1], 39);
                    break;
                }
                case 40: {
                    if (sprite40 == null) {
                        sprite40 = new Sprite(true);
                        sprite40.load("/" + readScriptString());
                        sprite40.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite40.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite40.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite40, (byte) 40, 0);
                    } else {
                        Sprite h40 = new Sprite(true);
                        h40.copyFrom(sprite40);
                        readScriptString();
                        h40.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h40.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h40.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h40, (byte) 40, 0);
                    }
                    break;
                }
                case 41: {
                    if (sprite41 == null) {
                        sprite41 = new Sprite(true);
                        sprite41.load("/" + readScriptString());
                        sprite41.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite41.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite41.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite41, (byte) 41, 0);
                    } else {
                        Sprite h41 = new Sprite(true);
                        h41.copyFrom(sprite41);
                        readScriptString();
                        h41.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h41.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h41.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h41, (byte) 41, 0);
                    }
                    break;
                }
                case 42: {
                    if (sprite42 == null) {
                        sprite42 = new Sprite(true);
                        sprite42.load("/" + readScriptString());
                        sprite42.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite42.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite42.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite42, (byte) 42, 0);
                    } else {
                        Sprite h42 = new Sprite(true);
                        h42.copyFrom(sprite42);
                        readScriptString();
                        h42.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h42.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h42.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h42, (byte) 42, 0);
                    }
                    break;
                }
                case 43: {
                    if (sprite43 == null) {
                        sprite43 = new Sprite(true);
                        sprite43.load("/" + readScriptString());
                        sprite43.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite43.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite43.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite43, (byte) 43, 0);
                    } else {
                        Sprite h43 = new Sprite(true);
                        h43.copyFrom(sprite43);
                        readScriptString();
                        h43.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h43.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h43.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h43, (byte) 43, 0);
                    }
                    break;
                }
                case 44: {
                    if (sprite44 == null) {
                        sprite44 = new Sprite(true);
                        sprite44.load("/" + readScriptString());
                        sprite44.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite44.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite44.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite44, (byte) 44, 0);
                    } else {
                        Sprite h44 = new Sprite(true);
                        h44.copyFrom(sprite44);
                        readScriptString();
                        h44.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h44.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h44.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h44, (byte) 44, 0);
                    }
                    break;
                }
                case 45: {
                    if (sprite45 == null) {
                        sprite45 = new Sprite(true);
                        sprite45.load("/" + readScriptString());
                        sprite45.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite45.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite45.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite45, (byte) 45, 0);
                    } else {
                        Sprite h45 = new Sprite(true);
                        h45.copyFrom(sprite45);
                        readScriptString();
                        h45.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h45.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h45.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h45, (byte) 45, 0);
                    }
                    break;
                }
                case 46: {
                    if (sprite46 == null) {
                        sprite46 = new Sprite(true);
                        sprite46.load("/" + readScriptString());
                        sprite46.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite46.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite46.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite46, (byte) 46, 0);
                    } else {
                        Sprite h46 = new Sprite(true);
                        h46.copyFrom(sprite46);
                        readScriptString();
                        h46.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h46.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h46.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h46, (byte) 46, 0);
                    }
                    break;
                }
                case 47: {
                    if (sprite47 == null) {
                        sprite47 = new Sprite(true);
                        sprite47.load("/" + readScriptString());
                        sprite47.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite47.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite47.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite47, (byte) 47, 0);
                    } else {
                        Sprite h47 = new Sprite(true);
                        h47.copyFrom(sprite47);
                        readScriptString();
                        h47.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h47.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h47.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h47, (byte) 47, 0);
                    }
                    break;
                }
                case 48: {
                    if (sprite48 == null) {
                        sprite48 = new Sprite(true);
                        sprite48.load("/" + readScriptString());
                        sprite48.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite48.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite48.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite48, (byte) 48, 0);
                    } else {
                        Sprite h48 = new Sprite(true);
                        h48.copyFrom(sprite48);
                        readScriptString();
                        h48.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h48.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h48.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h48, (byte) 48, 0);
                    }
                    break;
                }
                case 49: {
                    if (sprite49 == null) {
                        sprite49 = new Sprite(true);
                        sprite49.load("/" + readScriptString());
                        sprite49.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite49.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite49.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite49, (byte) 49, 0);
                    } else {
                        Sprite h49 = new Sprite(true);
                        h49.copyFrom(sprite49);
                        readScriptString();
                        h49.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h49.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h49.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h49, (byte) 49, 0);
                    }
                    break;
                }
                case 50: {
                    if (sprite50 == null) {
                        sprite50 = new Sprite(true);
                        sprite50.load("/" + readScriptString());
                        sprite50.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite50.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite50.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite50, (byte) 50, 0);
                    } else {
                        Sprite h50 = new Sprite(true);
                        h50.copyFrom(sprite50);
                        readScriptString();
                        h50.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h50.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h50.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h50, (byte) 50, 0);
                    }
                    break;
                }
                case 51: {
                    if (sprite51 == null) {
                        sprite51 = new Sprite(true);
                        sprite51.load("/" + readScriptString());
                        sprite51.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite51.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite51.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite51, (byte) 51, 0);
                    } else {
                        Sprite h51 = new Sprite(true);
                        h51.copyFrom(sprite51);
                        readScriptString();
                        h51.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h51.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h51.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h51, (byte) 51, 0);
                    }
                    break;
                }
                case 52: {
                    if (sprite52 == null) {
                        sprite52 = new Sprite(true);
                        sprite52.load("/" + readScriptString());
                        sprite52.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite52.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite52.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite52, (byte) 52, 0);
                    } else {
                        Sprite h52 = new Sprite(true);
                        h52.copyFrom(sprite52);
                        readScriptString();
                        h52.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h52.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h52.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h52, (byte) 52, 0);
                    }
                    break;
                }
                case 53: {
                    if (sprite53 == null) {
                        sprite53 = new Sprite(true);
                        sprite53.load("/" + readScriptString());
                        sprite53.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite53.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite53.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite53, (byte) 53, 0);
                    } else {
                        Sprite h53 = new Sprite(true);
                        h53.copyFrom(sprite53);
                        readScriptString();
                        h53.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h53.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h53.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h53, (byte) 53, 0);
                    }
                    break;
                }
                case 54: {
                    if (sprite54 == null) {
                        sprite54 = new Sprite(true);
                        sprite54.load("/" + readScriptString());
                        sprite54.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite54.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite54.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite54, (byte) 54, 0);
                    } else {
                        Sprite h54 = new Sprite(true);
                        h54.copyFrom(sprite54);
                        readScriptString();
                        h54.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h54.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h54.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h54, (byte) 54, 0);
                    }
                    break;
                }
                case 55: {
                    if (sprite55 == null) {
                        sprite55 = new Sprite(true);
                        sprite55.load("/" + readScriptString());
                        sprite55.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite55.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite55.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite55, (byte) 55, 0);
                    } else {
                        Sprite h55 = new Sprite(true);
                        h55.copyFrom(sprite55);
                        readScriptString();
                        h55.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h55.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h55.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h55, (byte) 55, 0);
                    }
                    break;
                }
                case 56: {
                    if (sprite56 == null) {
                        sprite56 = new Sprite(true);
                        sprite56.load("/" + readScriptString());
                        sprite56.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite56.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite56.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite56, (byte) 56, 0);
                    } else {
                        Sprite h56 = new Sprite(true);
                        h56.copyFrom(sprite56);
                        readScriptString();
                        h56.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h56.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h56.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h56, (byte) 56, 0);
                    }
                    break;
                }
                case 57: {
                    if (sprite57 == null) {
                        sprite57 = new Sprite(true);
                        sprite57.load("/" + readScriptString());
                        sprite57.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite57.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite57.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite57, (byte) 57, 0);
                    } else {
                        Sprite h57 = new Sprite(true);
                        h57.copyFrom(sprite57);
                        readScriptString();
                        h57.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h57.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h57.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h57, (byte) 57, 0);
                    }
                    break;
                }
                case 58: {
                    if (sprite58 == null) {
                        sprite58 = new Sprite(true);
                        sprite58.load("/" + readScriptString());
                        sprite58.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite58.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite58.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite58, (byte) 58, 0);
                    } else {
                        Sprite h58 = new Sprite(true);
                        h58.copyFrom(sprite58);
                        readScriptString();
                        h58.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h58.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h58.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h58, (byte) 58, 0);
                    }
                    break;
                }
                case 59: {
                    if (sprite59 == null) {
                        sprite59 = new Sprite(true);
                        sprite59.load("/" + readScriptString());
                        sprite59.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        sprite59.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        sprite59.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(sprite59, (byte) 59, 0);
                    } else {
                        Sprite h59 = new Sprite(true);
                        h59.copyFrom(sprite59);
                        readScriptString();
                        h59.param = readScriptInt();
                        readScriptByte();
                        readScriptByte();
                        h59.setPosition(objectInfo[objIndex][0], 
                            objectInfo[objIndex][1]);
                        h59.flag = objectFlags[objIndex];
                        sceneRenderer.addSprite(h59, (byte) 59, 0);
                    }
                    break;
                }
            }
            // Reached for every type id, including ones that match no case.
            actionCount++;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads an index of named groups, each a UTF name, an int offset and an int size, then reads
     * the sum of all sizes as one block into scriptBytes. Offsets are used as given, so they must
     * be relative to the start of that block. Another call adds names to the table but replaces
     * scriptBytes.
     */
    public final boolean loadScript(String scriptName) throws Exception {
        DataInputStream stream = new DataInputStream(openResource(scriptName));
        int totalBytes = 0;
        // A signed byte, so at most 127 groups; a negative or zero count reads no index entries
        // and leaves scriptBytes empty.
        byte groupCount = stream.readByte();
        for (int g = 0; g < groupCount; g++) {
            String groupName = stream.readUTF();
            int groupOffset  = stream.readInt();
            totalBytes       += stream.readInt();
            // Hashtable stores objects only, hence the Integer wrapper that spawnObject unwraps.
            scriptOffsetByName.put(groupName, new Integer(groupOffset));
        }
        scriptBytes = new byte[totalBytes];
        stream.readFully(scriptBytes);
        stream.close();
        return true;
    }

    /**
     * Advances scriptPos by one; reading past the end of scriptBytes throws
     * ArrayIndexOutOfBoundsException, which spawnObject catches.
     */
    private final byte readScriptByte() {
        return scriptBytes[scriptPos++];
    }

    /**
     * Big-endian: the high byte keeps its sign and the low byte is masked, so bytes 0x01 0x02 give
     * 258 and 0xFF 0xFF gives -1.
     */
    private final short readScriptShort() {
        return (short) (((scriptBytes[scriptPos++]) << 8) |
            (scriptBytes[scriptPos++] & 0xFF));
    }

    /**
     * Big-endian int from four masked bytes: 0x00 0x00 0x01 0x00 gives 256.
     */
    private final int readScriptInt() {
        return ((scriptBytes[scriptPos++] & 0xFF) << 24) |
               ((scriptBytes[scriptPos++] & 0xFF) << 16) |
               ((scriptBytes[scriptPos++] & 0xFF) << 8) |
               (scriptBytes[scriptPos++] & 0xFF);
    }

    /**
     * A short length followed by that many raw bytes, turned into a String with the platform's
     * default encoding rather than the modified UTF-8 that readUTF expects. The cursor moves first
     * and the start is recovered as scriptPos - len.
     */
    private final String readScriptString() {
        short len = readScriptShort();
        scriptPos += len;
        return new String(scriptBytes, scriptPos - len, len);
    }

    /**
     * Looks the path up in imageCache and creates the image only on a miss. Image.createImage
     * throws when the resource cannot be read or decoded, and that exception reaches the map
     * reader that asked for the image.
     */
    private Image loadImage(String path) throws Exception {
        Image img = null;
        if ((img = (Image) imageCache.get(path)) == null) {
            img = Image.createImage(path);
            if (img != null) {
                imageCache.put(path, img);
            }
        }
        return img;
    }

    /**
     * Goes through getResource, so it returns null until runState reaches 1.
     */
    private InputStream openResource(String path) {
        return getResource(getClass(), path);
    }

    /**
     * RC4 key schedule: start from the identity permutation and swap each entry with one chosen by
     * a running sum of state and key bytes. Finally it resets rc4I and rc4J so rc4Crypt starts at
     * the beginning of the keystream.
     */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte)i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Java bytes are signed, but addition followed by masking with 0xff still gives the
            // sum modulo 256 that the algorithm needs, so j stays within 0 to 255.
            j += rc4State[i] + key[i % key.length];
            j &= 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the string's bytes from last to first: the loop body only decrements i and the update
     * step then folds in bytes[i], so i runs from len - 1 down to 0. Each step multiplies by 147
     * and XORs the byte. For "a": 147 * 147 = 21609, then 21609 ^ 97 = 21512. An empty string
     * returns 147; a null string throws, since getBytes is outside the try.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; hash = (hash * 147) ^ bytes[i]) {
                i--;
            }
        } catch (Exception e) {}
        return hash;
    }

    /**
     * Returns 0 until run() has finished the splash loop, and the system clock from then on.
     */
    public static long currentTime() {
        if (runState >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until runState is 1. With a class, the name is resolved the way that class's
     * getResourceAsStream does; without one, a leading slash is added so the path is absolute and
     * it is resolved through String's class.
     */
    public static InputStream getResource(Class cls, String name) {
        if (runState >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Subtracts one from each char and XORs the result with its index. At index 0 the XOR changes
     * nothing, so the char only drops by one; at index 2 a code of 100 becomes 99 ^ 2 = 97. paint
     * applies it once per stringTable entry, tracked by decodedCount.
     */
    private String decodeString(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        char key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((chars[i] - 1) ^ (key++));
        }
        return new String(chars);
    }

    /**
     * RC4 output step: each byte advances i, adds S[i] to j, swaps the two entries and XORs the
     * input with S[(S[i] + S[j]) & 0xff]. State carries over in rc4I and rc4J, so two calls of 10
     * bytes give the same output as one call of 20. Input and output may share one array and
     * position, since each byte is read before it is written.
     */
    private void rc4Crypt(byte[] input, int inPos, byte[] output, int outPos, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i++;
            i &= 0xff;
            j += rc4State[i];
            j &= 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // The signed sum is masked to 0 to 255 before indexing, which gives the same entry as
            // an unsigned sum modulo 256.
            output[outPos + n] = (byte)(input[inPos + n] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    /**
     * Loads the SHA-1 initial chaining values, clears the bit count and the partial-block length,
     * and allocates fresh buffers, which sha1Finish releases when it completes.
     */
    private final void sha1Init() {
        sha1H4 = 0;
        sha1Length = 0L;
        sha1BufLen = 0;
        sha1H4 = 0xc3d2e1f0;
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Big-endian: 0x01020304 is stored as 01 02 03 04.
     */
    private static void writeIntBE(byte[] buf, int offset, int value) {
        buf[offset]     = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >>> 16);
        buf[offset + 2] = (byte)(value >>> 8);
        buf[offset + 3] = (byte)value;
    }

    /**
     * Compresses one 64-byte block starting at off into the chaining words. The first 16 schedule
     * words are the block read big-endian; the other 64 are XORs of earlier words rotated left by
     * one. Eighty rounds follow in four groups of 20, using the choose, parity, majority and
     * parity functions with their round constants.
     */
    private void sha1Block(byte[] data, int off) {
        int[] w = sha1Words;
        int t = 0;
        int pos = off;
        while (t < 16) {
            // The first byte needs no mask, because shifting by 24 pushes its sign-extended bits
            // out of the int.
            w[t] = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                   ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            t++;
            pos += 4;
        }
        for (int i = 16; i < 80; i++) {
            int xor = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            // Rotate left by one: the bit shifted out at the top comes back in at the bottom
            // through the unsigned shift.
            w[i] = (xor << 1) | (xor >>> 31);
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        for (t = 0; t < 20; t++) {
            // Each round adds a rotated left by 5; further down, b rotated left by 30 becomes the
            // new c.
            int tmp = (a << 5) | (a >>> 27);
            tmp += (b & c) | (~b & d);
            tmp += e + w[t] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        while (t < 40) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += b ^ c ^ d;
            tmp += e + w[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
            t++;
        }
        while (t < 60) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += (b & c) | (b & d) | (c & d);
            // Negative literals here and in the last group are the third and fourth SHA-1 round
            // constants written as signed ints: -0x70e44324 is 0x8f1bbcdc and -0x359d3e2a is
            // 0xca62c1d6.
            tmp += e + w[t] - 0x70e44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
            t++;
        }
        while (t < 80) {
            int tmp = (a << 5) | (a >>> 27);
            tmp += b ^ c ^ d;
            tmp += e + w[t] - 0x359d3e2a;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
            t++;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        // Counts bits, 512 per block, for the length field that sha1Finish appends.
        sha1Length += 512L;
    }

    /**
     * Pads the final block with a 0x80 byte, zeros up to byte 56, then the 64-bit message length
     * in bits, big-endian. When 56 or more bytes are already buffered there is no room for the
     * length, so that block is zero-filled and compressed, and a second block carries the length.
     * Once finished the buffers are null, and later calls write the same digest again.
     */
    private final void sha1Finish(byte[] out, int off) {
        if (sha1Buffer != null) {
            int pos = sha1BufLen;
            // Bits hashed so far: whole blocks already counted in sha1Length plus the buffered
            // bytes times eight. For the 7 + 16 = 23 bytes of the key hash in decryptPayload this
            // is 184.
            long len = sha1Length + (pos << 3);
            sha1Buffer[pos++] = (byte)0x80;
            if (pos > 56) {
                while (pos < 64) {
                    sha1Buffer[pos++] = 0;
                }
                sha1Block(sha1Buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                sha1Buffer[pos++] = 0;
            }
            writeIntBE(sha1Buffer, 56, (int)(len >> 32));
            writeIntBE(sha1Buffer, 60, (int)len);
            sha1Block(sha1Buffer, 0);
            // Releasing the buffers marks the hash as finished; only sha1Init makes the object
            // usable for a new hash.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeIntBE(out, off,     sha1H0);
        writeIntBE(out, off + 4, sha1H1);
        writeIntBE(out, off + 8, sha1H2);
        writeIntBE(out, off + 12, sha1H3);
        writeIntBE(out, off + 16, sha1H4);
    }

    /**
     * Returns a fresh 20-byte array holding the five chaining words big-endian, finishing the hash
     * first if needed.
     */
    private final byte[] sha1Digest() {
        byte[] result = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    /**
     * First tops up a partly filled buffer and compresses it once full, then compresses whole
     * 64-byte blocks straight from the caller's array, and buffers whatever is left. With 10 bytes
     * buffered and 150 arriving: 54 complete the buffer, one block of 64 is read directly, and the
     * last 32 are buffered.
     */
    private final void sha1Update(byte[] data, int off, int len) {
        if (sha1BufLen > 0) {
            int fill = 64 - sha1BufLen;
            if (len >= fill) {
                System.arraycopy(data, off, sha1Buffer, sha1BufLen, fill);
                sha1Block(sha1Buffer, 0);
                sha1BufLen = 0;
                off += fill;
                len -= fill;
            }
        }
        while (len >= 64) {
            sha1Block(data, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(data, off, sha1Buffer, sha1BufLen, len);
        sha1BufLen += len;
    }

    /**
     * Returns null when nothing is current or while the splash runs, and the current Displayable
     * otherwise. It needs midlet, which only the MIDlet constructor sets.
     */
    public static Displayable currentDisplayable() {
        Display disp = Display.getDisplay(midlet);
        if (disp.getCurrent() == null) {
            return null;
        }
        if (runState >= 1) {
            return Display.getDisplay(midlet).getCurrent();
        }
        return null;
    }

    /**
     * run() calls this when the splash loop ends; the static field lifts the gate for every
     * instance.
     */
    private void incrementRunState() {
        runState++;
    }

    /**
     * Big-endian int from four bytes, each masked so a negative byte does not spread ones into the
     * higher bits: FF FF FF FF gives -1, the marker value decryptPayload requires.
     */
    private static int readIntBE(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 24) |
               ((buf[off + 1] & 0xFF) << 16) |
               ((buf[off + 2] & 0xFF) << 8) |
               (buf[off + 3] & 0xFF);
    }

    // RC4 with a SHA-1 derived key; the last 20 decrypted bytes are a SHA-1 check value
    private byte[] decryptPayload(byte[] key, byte[] encrypted) {
        // Rejects anything shorter than 36 bytes (8 header bytes, 8 bytes of length and marker,
        // and the 20-byte check value) or whose first byte differs from headerTag.
        int len = encrypted.length;
        if (len < 36 || encrypted[0] != headerTag) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the 16-byte key, so the same
        // key gives a different keystream for each header.
        sha1Init();
        sha1Update(encrypted, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());
        // Everything after the 8-byte header is decrypted; for a 100-byte input that is 92 bytes.
        byte[] decrypted = new byte[len - 8];
        rc4Crypt(encrypted, 8, decrypted, 0, len - 8);
        // The check hash covers the plain 8-byte header and the decrypted bytes before the last
        // 20. For a 100-byte input, 8 + 72 bytes are hashed and compared with decrypted bytes 72
        // to 91.
        sha1Init();
        sha1Update(encrypted, 0, 8);
        sha1Update(decrypted, 0, len - 28);
        byte[] hash = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (hash[i] != decrypted[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // Decrypted layout: a big-endian length, a marker that must be -1, the body, then the
        // 20-byte check value.
        int origLen = readIntBE(decrypted, 0);
        int marker = readIntBE(decrypted, 4);
        byte[] result = new byte[origLen];
        if (marker == -1) {
            // The body is len - 36 bytes, 64 for a 100-byte input, copied into an array of the
            // stated length: a stated length shorter than the body makes the copy throw, and a
            // longer one leaves zeros at the end.
            System.arraycopy(decrypted, 8, result, 0, len - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and decrypts the static payload.
     * Any failure, including a wrong tag, a check-value mismatch or a missing payload, returns
     * null.
     */
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes in the platform encoding, or
            // arraycopy throws and loadPayload returns null.
            System.arraycopy(decodeString("16;g=dh5").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("c57<=864").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    // The payload starts with 20 big-endian ints (80 bytes), followed by the splash image
    private void initStrings() {
        // A null payload fails at the first array access and lands in the catch, which ends the
        // MIDlet.
        try {
            data = loadPayload();
            int pos = 0;
            for (int i = 0; i < stringTable.length; i++) {
                // Each entry becomes the int's decimal text: bytes 00 00 01 00 give "256". paint
                // later runs decodeString over these texts.
                stringTable[i] = new StringBuffer().append("").append((data[pos] & 0xFF) << 24 | ((data[pos + 1] & 0xFF) << 16 | ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF))).toString();
                pos += 4;
            }
            // Decodes bytes 80 to the end as an image file; data that cannot be decoded throws and
            // is handled by the catch below.
            splashImage = Image.createImage(data, 80, data.length - 80);
            // The decrypted bytes are dropped once used, leaving only stringTable and splashImage.
            data = null;
            if (splashImage == null) {
                // notifyDestroyed tells the platform the MIDlet has ended; the constructor still
                // goes on to make this canvas current.
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text with a one-pixel black outline by drawing it at offsets up, left, right and down,
     * then in white on top. The color is left set to white afterwards.
     */
    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hands over to the game. The MIDlet given to the constructor must be a GameMidlet, or the
     * cast throws, which run() swallows.
     */
    public void onExit() throws Exception {
        ((GameMidlet) midlet).initGame();
        ((GameMidlet) midlet).startGame();
    }

    private void updateFrame() {
    }

    /**
     * Repaints at most once per frameDelay while the canvas is shown, adding frameDelay to
     * frameCounter for every shown frame whether or not it ran late, so the loop length counts
     * frames rather than time. While the canvas is hidden nothing is counted. Once the count
     * reaches maxFrames it raises runState and calls onExit, dropping any exception from it.
     */
    public void run() {
        while (frameCounter < maxFrames) {
            if (isShown()) {
                long snapshot = System.currentTimeMillis();
                updateFrame();
                repaint();
                // serviceRepaints blocks until the pending paint has finished, so the measured
                // time includes drawing.
                serviceRepaints();
                int elapsed = (int)(System.currentTimeMillis() - snapshot);
                // Sleeps only the remainder of the frame: a frame that took 20 ms sleeps another
                // 44 ms at the 64 ms delay.
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e) {}
                    frameCounter += frameDelay;
                } else {
                    frameCounter += frameDelay;
                }
            } else {
                // Waits for the canvas to be shown. The sleep also makes isShown() read the
                // display's state anew; a loop without it may never see the canvas shown.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {}
            }
        }
        // Raised before onExit, so whatever onExit starts finds getResource, currentTime and
        // currentDisplayable enabled.
        incrementRunState();
        try {
            onExit();
        } catch (Exception e) {}
    }

    /**
     * Starts run() on a new thread; the MIDlet constructor must have run first so that onExit
     * finds the MIDlet when the loop ends.
     */
    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Draws nothing once runState is 1. During the splash each call decodes at most one
     * stringTable entry, so all 20 are ready after 20 paints, fewer than the 32 frames run()
     * counts; it then clears the canvas to black and centers the splash image, skipping the image
     * if it failed to load.
     */
    public void paint(Graphics g) {
        if (runState >= 1) {
        } else {
            if (decodedCount < 20) {
                stringTable[decodedCount] = decodeString(stringTable[decodedCount]);
                decodedCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (splashImage != null) {
                // The image's center is placed on the given point.
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Returns true when the stored value differs from entry 18's hash minus frameCounter. The
     * result depends on frameCounter and on whether paint has decoded entry 18 yet, so it depends
     * on when it is called.
     */
    public static boolean checkIntegrity0() {
        return checkValue18 != hashString(stringTable[18]) - frameCounter;
    }

    /**
     * Same test for entry 1 against checkValue1; the hash is widened to long before frameCounter
     * is subtracted.
     */
    public static boolean checkIntegrity1() {
        return checkValue1 != (long)hashString(stringTable[1]) - frameCounter;
    }

    /**
     * Same test for entry 12 against checkValue12, with the same dependence on frameCounter and on
     * paint's decoding progress.
     */
    public static boolean checkIntegrity2() {
        return checkValue12 != hashString(stringTable[12]) - frameCounter;
    }
}
