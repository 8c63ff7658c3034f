import org.microemu.app.Headless;

/**
 * Test helper: starts cMIDlet in MicroEmulator's headless mode inside this JVM (one per test
 * class), sends keys through MainCanvas's handlers between frames, and waits on the game's state.
 */
class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FIRE = '5';

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "cMIDlet"});
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void toMenu() {
        start();
        check("main menu", () -> MainCanvas.gameState == 4 && MainCanvas.keyLock == 0, 20000);
    }

    /** From a first run's main menu ("new game" chosen): plays mission 1. */
    static void toMission() {
        toMenu();
        tap(FIRE);
        waitPlaying();
    }

    static void waitPlaying() {
        check("playing", () -> MainCanvas.gameState == 0 && MainCanvas.keyLock == 0
            && MainCanvas.hero.state == 0, 10000);
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                if (c.holds())
                    return true;
            } catch (RuntimeException ignored) {
            }
            sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static void check(String what, Condition c, long millis) {
        if (!waitFor(c, millis))
            throw new AssertionError("timed out waiting for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next frame and returns once its paint has run, between two frames. */
    static void nextFrame() {
        final long f = MainCanvas.frameNumber;
        check("a frame", () -> MainCanvas.frameNumber > f, 2000);
        sleep(25);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++)
            nextFrame();
    }

    /** Holds a key for the given number of frames, then lets go. */
    static void hold(int keyCode, int frames) {
        check("keys unlocked", () -> MainCanvas.keyLock == 0, 3000);
        nextFrame();
        cMIDlet.game.keyPressed(keyCode);
        frames(frames);
        cMIDlet.game.keyReleased(keyCode);
        nextFrame();
    }

    static void tap(int keyCode) {
        hold(keyCode, 1);
    }

    /** Holds a key until the condition holds (or a timeout), then lets go. */
    static void holdUntil(int keyCode, Condition c) {
        nextFrame();
        cMIDlet.game.keyPressed(keyCode);
        waitFor(c, 5000);
        cMIDlet.game.keyReleased(keyCode);
        nextFrame();
    }

    /**
     * Reloads the mission's objects the way a death does, with the hero set down at (x, y) in
     * pixels, facing right.
     */
    static void respawnAt(int x, int y) {
        nextFrame();
        MainCanvas.level.checkpointX = x << 8;
        MainCanvas.level.checkpointY = y << 8;
        MainCanvas.level.checkpointFlags = 0;
        java.util.Arrays.fill(MainCanvas.score, 0);
        MainCanvas.hero.state = 28;
        waitRespawn(1);
        MainCanvas.score[4] = 0;
        nextFrame();
    }

    /** Waits until the hero has died the given number of times and stands again. */
    static void waitRespawn(int deaths) {
        check("death", () -> MainCanvas.score[4] == deaths, 5000);
        check("object list reloaded", () -> MainCanvas.keyLock > 0, 2000);
        check("hero back", () -> MainCanvas.keyLock == 0 && MainCanvas.hero.state == 0, 2000);
    }

    /** Moves the hero without reloading anything. */
    static void put(int x, int y) {
        nextFrame();
        MainCanvas.hero.posX = x << 8;
        MainCanvas.hero.posY = y << 8;
        nextFrame();
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Class<T> type) {
        for (GameObject o : MainCanvas.level.objects)
            if (type.isInstance(o))
                return (T) o;
        return null;
    }

    /** The level's first Trigger of the given mode (1 laser, 2 lift, 3 lever). */
    static Trigger trigger(int mode) {
        for (GameObject o : MainCanvas.level.objects)
            if (o instanceof Trigger && ((Trigger) o).mode == mode)
                return (Trigger) o;
        return null;
    }

    static int x() {
        return MainCanvas.hero.posX >> 8;
    }

    static int y() {
        return MainCanvas.hero.posY >> 8;
    }
}
