import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet in MicroEmulator's headless mode inside this JVM (one per test
 * class), then lets a test press keys through MainCanvas's handlers and wait on the game's state.
 */
class Game {

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "cMIDlet"});
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds())
                    return true;
            } catch (RuntimeException ignored) {
            }
            sleep(10);
        }
        return c.holds();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next frame to start and returns its number. */
    static long nextFrame() {
        final long f = MainCanvas.frameNumber;
        waitFor(() -> MainCanvas.frameNumber > f, 2000);
        return MainCanvas.frameNumber;
    }

    /** Presses and holds a key for the given number of frames (at least one), then lets go. */
    static void hold(int keyCode, int frames) {
        waitFor(() -> MainCanvas.keyLock == 0, 3000);
        cMIDlet.game.keyPressed(keyCode);
        for (int i = 0; i < frames; i++)
            nextFrame();
        cMIDlet.game.keyReleased(keyCode);
        nextFrame();
    }

    static void tap(int keyCode) {
        hold(keyCode, 1);
        nextFrame();
    }
}
