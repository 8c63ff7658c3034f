/*
 * Pauses mission 1 in one shared MIDlet and checks the pause menu rows, sound toggling, the
 * hideNotify path and HUD pixels. pause() opens the menu with the right soft key, and select()
 * moves with DOWN and confirms with that same key. hud() repaints the level into an image while
 * paused, so fields can be set between paints without the game loop changing them. Name order
 * makes the exit test, which destroys the MIDlet, run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu and the HUD during mission 1; leaving the game runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() {
        Game.toMission();
    }

    static void pause() {
        Game.tap(Game.SOFT_RIGHT);
        assertEquals(7, MainCanvas.gameState);
        assertEquals(0, MainCanvas.menu2);
    }

    static void select(int row) {
        while (MainCanvas.menu2 != row)
            Game.tap(Game.DOWN);
        Game.tap(Game.SOFT_RIGHT);
    }

    /** Paints the level into an image the way the game does, while the game is paused. */
    static int[] hud() {
        // The image is 128 by 128, so pixel (x, y) lands at rgb[y * 128 + x].
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        MainCanvas.level.paint(g);
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /**
     * Red above 0x80 with green below 0x60 counts as red; blue is ignored.
     */
    static boolean reddish(int rgb) {
        return (rgb >> 16 & 0xff) > 0x80 && (rgb >> 8 & 0xff) < 0x60;
    }

    @Test
    public void hudShowsTheAlarmBarHealthStripAndLightIcon() {
        Game.respawnAt(84, 159);
        MainCanvas.hero.health = 3;
        pause();
        MainCanvas.level.alarmPending = true;
        int[] calm = hud();
        assertTrue("calm alarm bar", !reddish(calm[115 * 128 + 62]));
        // Any alarmTimer above zero must turn the bar pixel at (62, 115) red.
        MainCanvas.hero.alarmTimer = 100;
        assertTrue("alarm bar", reddish(hud()[115 * 128 + 62]));
        MainCanvas.hero.alarmTimer = 0;

        // The column is one past the larger of animPhase and 6, e.g. 7 when animPhase is 3; it is
        // taken again after the health change because each paint may move animPhase.
        int x = Math.max(MainCanvas.level.animPhase, 6) + 1;
        assertTrue("full health is not red", !reddish(hud()[109 * 128 + x]));
        MainCanvas.hero.health = 0;
        x = Math.max(MainCanvas.level.animPhase, 6) + 1;
        assertTrue("no health is red", reddish(hud()[109 * 128 + x]));
        MainCanvas.hero.health = 3;

        // Starting from 0, the sign after one paint shows which way the icon counter moved.
        MainCanvas.hero.lightIconCount = 0;
        hud();
        assertTrue("lit: the light icon counts down", MainCanvas.hero.lightIconCount < 0);
        MainCanvas.hero.state = 13;
        hud();
        assertTrue("hidden: the light icon counts up", MainCanvas.hero.lightIconCount > 0);
        MainCanvas.hero.state = 0;
        // tileData holds two entries per cell, so feet is cell (5, 9) and head the cell above;
        // with mapCols 100, feet is 1810 and head 1610.
        int feet = (5 + 9 * MainCanvas.level.mapCols) * 2, head = feet - MainCanvas.level.mapCols * 2;
        Level.tileData[feet] = Level.tileData[head] = 1;
        MainCanvas.hero.lightIconCount = 0;
        hud();
        assertTrue("dark air at feet and head: the light icon counts up", MainCanvas.hero.lightIconCount > 0);
        Level.tileData[feet] = 2;
        Level.tileData[head] = 0;
        // Row 0 resumes play, which is how every test here ends.
        select(0);
        assertEquals(0, MainCanvas.gameState);
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndLeadsToTheMainMenu() {
        pause();
        select(0);
        assertEquals(0, MainCanvas.gameState);
        pause();
        int sound = MainCanvas.isSoundActive;
        // The label is read before toggling, to show that the row's text follows the sound state.
        String label = cMIDlet.game.categoriePause[1];
        select(1);
        assertEquals(1 - sound, MainCanvas.isSoundActive);
        assertTrue(!label.equals(cMIDlet.game.categoriePause[1]));
        select(1);
        assertEquals(sound, MainCanvas.isSoundActive);
        // Row 2 goes to the main menu; FIRE there starts a mission again, so later tests still
        // have a hero to play.
        select(2);
        assertEquals(4, MainCanvas.gameState);
        assertEquals(0, MainCanvas.menu);
        Game.tap(Game.FIRE);
        Game.waitPlaying();
    }

    @Test
    public void screenHiddenDuringPlayOpensThePauseMenu() {
        // Hiding the canvas during play switches straight to state 7; showNotify and one frame
        // come before the menu takes keys.
        cMIDlet.game.hideNotify();
        assertEquals(7, MainCanvas.gameState);
        cMIDlet.game.showNotify();
        Game.nextFrame();
        select(0);
        assertEquals(0, MainCanvas.gameState);
    }

    @Test
    public void zExitFromThePauseMenuSavesAndDestroysTheMidlet() throws Exception {
        // Mission 3 is set so byte 0 of the saved record shows that exiting writes the current
        // mission.
        MainCanvas.mission = 3;
        pause();
        select(3);
        Game.check("destroyed", () -> MainCanvas.level == null, 3000);
        RecordStore store = RecordStore.openRecordStore("SplinterCell", false);
        assertEquals(3, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
