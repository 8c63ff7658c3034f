/*
 * Drives the main menu of a freshly started MIDlet with Game's key taps, then checks menu indices,
 * screen states and bytes written to the record store. All tests share one running MIDlet, started
 * once in start(), so each test must leave the cursor back on entry 1. Name-ascending order makes
 * the quit test, which destroys the MIDlet, run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu on a first run (empty record store); quitting runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Game.toMenu();
    }

    /**
     * Taps RIGHT until menu2 reaches the entry, then FIRE; an entry the cycle never reaches would
     * loop here forever.
     */
    static void choose(int entry) {
        while (MainCanvas.menu2 != entry)
            Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
    }

    /**
     * Reads record 1 as last written; passing false means the store is not created here, so
     * something must have saved it first.
     */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SplinterCell", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void cyclingSkipsContinueOnAFirstRun() {
        assertEquals("new game first", 1, MainCanvas.menu2);
        Game.tap(Game.LEFT);
        assertEquals(6, MainCanvas.menu2);
        Game.tap(Game.RIGHT);
        assertEquals(1, MainCanvas.menu2);
        // '6' acts as a second right key; with nothing saved, entries cycle 1 to 6 and wrap past 0
        // in both directions.
        for (int i = 2; i <= 6; i++) {
            Game.tap('6');
            assertEquals(i, MainCanvas.menu2);
        }
        Game.tap('6');
        assertEquals(1, MainCanvas.menu2);
    }

    @Test
    public void helpCreditsAndAboutPagesTurnAndLeadBack() {
        // Each pair is a menu entry and the game state it opens; state 13 keeps its page in
        // helpPage, the others in menu3, so after one RIGHT the page must read 1.
        int[][] pages = {{3, 13}, {4, 5}, {5, 6}};
        for (int[] page : pages) {
            choose(page[0]);
            assertEquals(page[1], MainCanvas.gameState);
            Game.tap(Game.RIGHT);
            assertEquals(page[1], MainCanvas.gameState);
            assertEquals(1, page[1] == 13 ? cMIDlet.game.helpPage : cMIDlet.game.menu3);
            Game.tap(Game.FIRE);
            assertEquals(4, MainCanvas.gameState);
            assertEquals(0, MainCanvas.menu);
            assertEquals(1, MainCanvas.menu2);
        }
    }

    @Test
    public void optionsTurnSoundOffAndOnAndSaveIt() throws Exception {
        choose(2);
        assertEquals(1, MainCanvas.menu);
        assertEquals(1, MainCanvas.isSoundActive);
        Game.tap(Game.FIRE);
        assertEquals(0, MainCanvas.isSoundActive);
        // Byte 6 of the saved record holds the sound flag, so each FIRE must rewrite the record at
        // once.
        assertEquals(0, saved()[6]);
        Game.tap(Game.FIRE);
        assertEquals(1, saved()[6]);
        // RIGHT leaves the sound row, and FIRE on the next row goes back to menu 0.
        Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
        assertEquals(0, MainCanvas.menu);
    }

    @Test
    public void quitFromTheMainMenuSavesAndDestroysTheMidlet() throws Exception {
        // levelsUnlocked[0] is raised to 4 so byte 3 of the record proves that quitting writes it.
        MainCanvas.levelsUnlocked[0] = 4;
        choose(6);
        Game.check("destroyed", () -> MainCanvas.level == null, 3000);
        assertEquals(-1, MainCanvas.gameState);
        assertNull(MainCanvas.hero);
        assertEquals(4, saved()[3]);
    }
}
