import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks the start-up screens, resource loading, header and text parsing, key locking and the
 * solid collision values. start() records whether the logo (18), title (8) and loading (1) states
 * were seen; the later tests call MainCanvas, Level and Player methods directly on the running
 * MIDlet's classes. One test loads a second copy of Level through its own class loader to read
 * resources in small pieces.
 */
public class StartTest {

    /**
     * waitFor returns false on a timeout instead of throwing, so these flags keep the result for a
     * test to assert.
     */
    static boolean logo, titles, loading;

    @BeforeClass
    public static void start() {
        Game.start();
        logo = Game.waitFor(() -> MainCanvas.gameState == 18, 5000);
        titles = Game.waitFor(() -> MainCanvas.gameState == 8, 5000);
        loading = Game.waitFor(() -> MainCanvas.gameState == 1, 10000);
        // Each wait starts only when the one before ends, so the states must come in this order.
        Game.check("main menu", () -> MainCanvas.gameState == 4, 10000);
    }

    @Test
    public void showsLogoTitlePagesLoadingThenTheMainMenu() {
        assertTrue(logo && titles && loading);
        assertEquals(0, MainCanvas.menu);
        assertEquals(100, cMIDlet.game.loadingProgress);
        assertNotNull(SpriteSheet.getById(22));
        // frameIndex holds two entries per frame, so 72 entries make 36 frames.
        assertEquals(36, SpriteSheet.getById(13).frameIndex.length / 2);
    }

    /** The tile sheet read through a resource stream that hands out 8 bytes a call, as a jar may. */
    @Test
    public void tileSheetIsReadWholeFromAStreamThatGivesAFewBytesACall() throws Exception {
        // The directory or jar from which the game's own classes were loaded.
        URL classes = Level.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader trickle = new URLClassLoader(new URL[] {classes}, Level.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names with a dot go to the parent; the game's classes sit in the default
                // package, so this loader defines its own Level, whose resource reads then come
                // through getResourceAsStream below.
                if (name.indexOf('.') >= 0)
                    return super.loadClass(name, resolve);
                // Same lock as ClassLoader.loadClass uses; a class this loader has already defined
                // is reused.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each read at 8 bytes, so code that expects one read to fill its
                        // buffer would end up with too few bytes.
                        return super.read(b, off, Math.min(len, 8));
                    }
                };
            }
        };
        Class<?> level = trickle.loadClass("Level");
        Constructor<?> constructor = level.getDeclaredConstructor();
        constructor.setAccessible(true);
        // The constructor reads the tile sheet; the copy's static arrays must then equal those of
        // the game's own Level.
        constructor.newInstance();
        Field palette = level.getDeclaredField("palette"), pixels = level.getDeclaredField("tileIndexMap");
        palette.setAccessible(true);
        pixels.setAccessible(true);
        assertArrayEquals(Level.palette, (short[]) palette.get(null));
        assertArrayEquals(Level.tileIndexMap, (byte[]) pixels.get(null));
    }

    @Test
    public void headerGivesEachModuleTheGapToTheNextOffset() {
        // For 19 modules, dataStart is 78, 2 plus 4 per module; each size is the gap to the next
        // offset, the last is 0, and indices outside 0 to 18 give null.
        MainCanvas.loadHeader("/l");
        assertEquals(19, MainCanvas.objectCount);
        assertEquals(2 + 4 * 19, MainCanvas.dataStart);
        assertEquals(0, MainCanvas.sizes[18]);
        assertEquals(MainCanvas.offsets[10] - MainCanvas.offsets[9], MainCanvas.sizes[9]);
        assertEquals(MainCanvas.sizes[9], MainCanvas.loadModule(9).length);
        assertNull(MainCanvas.loadModule(-1));
        assertNull(MainCanvas.loadModule(19));
        assertTrue(new String(MainCanvas.loadModule(9)).startsWith("3 584 79 5 10 300"));
    }

    /**
     * A press and release inside one frame still moves menu2 once, from entry to entry % 6 + 1 (6
     * wraps to 1); with keyLock at 3 the same tap is dropped even after four frames.
     */
    @Test
    public void aTapShorterThanAFrameCountsOnceAndLockedKeysNotAtAll() {
        Game.check("keys unlocked", () -> MainCanvas.keyLock == 0, 2000);
        Game.nextFrame();
        int entry = MainCanvas.menu2;
        cMIDlet.game.keyPressed(Game.RIGHT);
        cMIDlet.game.keyReleased(Game.RIGHT);
        Game.frames(3);
        assertEquals(entry % 6 + 1, MainCanvas.menu2);
        MainCanvas.keyLock = 3;
        cMIDlet.game.keyPressed(Game.RIGHT);
        cMIDlet.game.keyReleased(Game.RIGHT);
        Game.frames(4);
        assertEquals(entry % 6 + 1, MainCanvas.menu2);
    }

    @Test
    public void floorsAreTheSolidCollisionValues() {
        // Values -1 to 15: only 8, 9, 10, 12 and 15 must count as solid.
        for (int value = -1; value < 16; value++)
            assertEquals("value " + value, value == 8 || value == 9 || value == 10 || value == 12 || value == 15,
                Player.isSolidTile(value));
    }

    @Test
    public void objectLinesAreReadAsNumbersWithZeroForWhatIsMissing() {
        // Blank lines are skipped, spaces and tabs split numbers, "x" and reads past the line's
        // end give 0, and the last line needs no newline; readLine returns false after it.
        MainCanvas.loadFile = "\n\n  1\t20 x -3\r\n7";
        MainCanvas.pos = 0;
        assertTrue(MainCanvas.readLine());
        int[] line = new int[5];
        for (int i = 0; i < 5; i++)
            line[i] = MainCanvas.getInteger();
        assertArrayEquals(new int[] {1, 20, 0, -3, 0}, line);
        assertTrue(MainCanvas.readLine());
        assertEquals(7, MainCanvas.getInteger());
        assertTrue(!MainCanvas.readLine());
        // Cleared so this sample text is not left for any later read.
        MainCanvas.loadFile = null;
    }
}
