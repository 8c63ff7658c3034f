/*
 * Checks saving and loading of progress, the new-game and continue menus, and the end of a
 * mission, in one shared MIDlet. menuWith returns to the main menu through the pause menu when a
 * mission is running, then writes mission, difficulty and unlocked counts straight into
 * MainCanvas. continueMission also saves them, so "continue" (entry 0) loads exactly that mission.
 * Each test sets the progress it needs before acting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, continue, difficulty, mission end and saved progress. */
public class ProgressTest {

    @BeforeClass
    public static void start() {
        Game.toMenu();
    }

    /** Back to the main menu through the pause menu, with the given progress. */
    static void menuWith(int mission, int maxDiff, int... unlocked) {
        // In play (state 0): the right soft key pauses, two DOWNs reach row 2, the main-menu row,
        // and the soft key confirms it.
        if (MainCanvas.gameState == 0) {
            Game.tap(Game.SOFT_RIGHT);
            Game.tap(Game.DOWN);
            Game.tap(Game.DOWN);
            Game.tap(Game.SOFT_RIGHT);
        }
        Game.check("main menu", () -> MainCanvas.gameState == 4, 5000);
        MainCanvas.mission = mission;
        MainCanvas.maxDiff = maxDiff;
        // levelsUnlocked holds one count per difficulty; only the first three values passed are
        // used.
        System.arraycopy(unlocked, 0, MainCanvas.levelsUnlocked, 0, 3);
        // Loading sets tuto while the first mission is unfinished; it is cleared here and the
        // cursor put on entry 0.
        MainCanvas.tuto = false;
        MainCanvas.menu2 = 0;
    }

    /** "Continue" on the normal difficulty with the given saved mission. */
    static void continueMission(int mission, int... unlocked) {
        menuWith(mission, 0, unlocked);
        MainCanvas.diffLevel = 0;
        // Saving first makes entry 0 load these values back.
        MainCanvas.saveToFile();
        choose(0);
        Game.waitPlaying();
        assertEquals(mission, MainCanvas.mission);
    }

    static void choose(int entry) {
        while (MainCanvas.menu2 != entry)
            Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
    }

    @Test
    public void progressIsSavedAndLoadedThroughTheRecordStore() {
        MainCanvas.mission = 2;
        MainCanvas.diffLevel = 1;
        MainCanvas.maxDiff = 1;
        MainCanvas.levelsUnlocked = new int[] {3, 2, 1};
        MainCanvas.isSoundActive = 0;
        MainCanvas.saveToFile();
        // The fields are cleared so the asserts can pass only if loadFromFile restores them.
        MainCanvas.mission = MainCanvas.diffLevel = MainCanvas.maxDiff = 0;
        MainCanvas.levelsUnlocked = new int[] {1, 1, 1};
        MainCanvas.isSoundActive = 1;
        MainCanvas.loadFromFile();
        assertEquals(2, MainCanvas.mission);
        assertEquals(1, MainCanvas.diffLevel);
        assertEquals(1, MainCanvas.maxDiff);
        assertArrayEquals(new int[] {3, 2, 1}, MainCanvas.levelsUnlocked);
        assertEquals(0, MainCanvas.isSoundActive);
        assertFalse(MainCanvas.tuto);

        // With levelsUnlocked[0] at 1 the first mission counts as unfinished, so loading must set
        // tuto.
        MainCanvas.diffLevel = 0;
        MainCanvas.maxDiff = 0;
        MainCanvas.levelsUnlocked = new int[] {1, 1, 1};
        MainCanvas.isSoundActive = 1;
        MainCanvas.saveToFile();
        MainCanvas.tuto = false;
        MainCanvas.loadFromFile();
        assertTrue("first mission not finished yet", MainCanvas.tuto);
    }

    @Test
    public void newGameOffersUnlockedDifficultiesAndMissionsAndHardRestartsWhenDetected() {
        menuWith(3, 1, 1, 2, 1);
        MainCanvas.diffLevel = 0;
        // Entry 1 leads to menu 2, the difficulty choice: with maxDiff 1 there are two, so RIGHT
        // wraps 1 back to 0 and LEFT wraps 0 to 1.
        choose(1);
        assertEquals(2, MainCanvas.menu);
        Game.tap(Game.RIGHT);
        assertEquals(1, MainCanvas.diffLevel);
        Game.tap(Game.RIGHT);
        assertEquals(0, MainCanvas.diffLevel);
        Game.tap(Game.LEFT);
        assertEquals(1, MainCanvas.diffLevel);
        Game.tap(Game.FIRE);
        // FIRE moves on to menu 4, the mission choice, which starts at 1 and wraps after
        // levelsUnlocked[1], here 2.
        assertEquals(4, MainCanvas.menu);
        assertEquals(1, MainCanvas.mission);
        Game.tap(Game.RIGHT);
        assertEquals(2, MainCanvas.mission);
        Game.tap(Game.RIGHT);
        assertEquals("only two unlocked", 1, MainCanvas.mission);
        Game.tap(Game.FIRE);
        assertEquals(3, MainCanvas.gameState);
        Game.waitPlaying();
        assertEquals(1, MainCanvas.diffLevel);

        // On difficulty 1, holding LEFT from x 560 until alarmTimer passes 140 must kill the hero
        // and restart him there with the timer cleared.
        Game.respawnAt(560, 159);
        Game.holdUntil(Game.LEFT, () -> MainCanvas.hero.alarmTimer > 140);
        Game.waitRespawn(1);
        // & ~7 clears the low 3 bits, so any x from 560 to 567 passes.
        assertEquals(560, Game.x() & ~7);
        assertEquals(0, MainCanvas.hero.alarmTimer);
    }

    @Test
    public void continuePlaysTheSavedMission() {
        continueMission(2, 2, 1, 1);
    }

    @Test
    public void missionEndShowsTheReportUnlocksAndLoadsTheNextMission() {
        continueMission(1, 1, 1, 1);
        // Walking from (632, 79) to (744, 79) ends mission 1; the report (state 10) already shows
        // mission 2 unlocked and time in score[5].
        Game.respawnAt(632, 79);
        Game.put(744, 79);
        Game.check("report", () -> MainCanvas.gameState == 10, 8000);
        assertEquals(2, MainCanvas.mission);
        assertEquals(2, MainCanvas.levelsUnlocked[0]);
        assertTrue("time counted", MainCanvas.score[5] > 0);
        Game.tap(Game.FIRE);
        Game.waitPlaying();
        assertEquals(2, MainCanvas.mission);
        // score[5] / 1000 is 0 only while under 1000 units have been counted since mission 2
        // began.
        assertEquals(0, MainCanvas.score[5] / 1000);
    }

    @Test
    public void finishingMissionNineOnTheTopDifficultyAddsADifficulty() {
        // With maxDiff 0 and difficulty 0, mission 9 is played on the top difficulty, so its
        // report leads to state 17, raises maxDiff to 1, and then returns to the main menu with
        // mission back at 1.
        continueMission(9, 9, 1, 1);
        Game.respawnAt(700, 159);
        Game.put(736, 159);
        Game.check("report", () -> MainCanvas.gameState == 10, 8000);
        Game.tap(Game.FIRE);
        assertEquals(17, MainCanvas.gameState);
        assertEquals(1, MainCanvas.maxDiff);
        Game.check("keys unlocked", () -> MainCanvas.keyLock == 0, 2000);
        Game.tap(Game.FIRE);
        Game.check("main menu", () -> MainCanvas.gameState == 4, 8000);
        assertEquals(1, MainCanvas.mission);
    }
}
