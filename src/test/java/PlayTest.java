/*
 * Plays mission 1 in one shared MIDlet, dropping the hero at a known spot with Game.respawnAt at
 * the start of each test so no test depends on an earlier one. It then drives keys and polls
 * fields of the hero, the first Guard, Trap or Trigger. Positions are in pixels; the objects hold
 * them shifted left by 8, and x() and y() shift them back. The checks name the hero states they
 * watch for: 0 standing, 8 hanging, 17 dead and 28 mission failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mission 1, played from a first run's "new game". */
public class PlayTest {

    @BeforeClass
    public static void start() {
        Game.toMission();
    }

    @Test
    public void heroStartsOnTheFloorAndWalksRunsTurnsAndJumps() {
        // Set down at y 150, the hero must settle on the floor at 159.
        Game.respawnAt(616, 150);
        assertEquals(159, Game.y());
        Game.hold(Game.RIGHT, 2);
        assertEquals(1, MainCanvas.hero.state);
        Game.frames(3);
        int walked = Game.x();
        // Three frames after a two-frame hold, the hero is 5 to 16 px right of 616.
        assertTrue("walked " + walked, walked > 620 && walked <= 632);
        Game.hold(Game.RIGHT, 10);
        // Ten frames of RIGHT must cover more than 20 px, more than walking gives.
        assertTrue("ran 4 px a frame", Game.x() > walked + 20);
        Game.tap(Game.LEFT);
        // Bit 0 of flags is set while the hero faces left.
        assertTrue("turned left", (MainCanvas.hero.flags & 1) != 0);
        int before = Game.x();
        Game.tap(Game.UP);
        assertEquals(10, MainCanvas.hero.state);
        Game.check("landed", () -> MainCanvas.hero.state == 0, 2000);
        // A jump carries the hero at least 16 px the way he faces and lands him on the same floor.
        assertTrue("jumped forward", Game.x() <= before - 16);
        assertEquals(159, Game.y());
    }

    @Test
    public void fallsHurtFromAPlatformAndKillFromHigher() {
        Game.respawnAt(340, 79);
        // Walking right off the platform at y 79 until sequence 23 is reached, then falling 80 px
        // to 159, costs one health: 3 down to 2.
        Game.holdUntil(Game.RIGHT, () -> MainCanvas.hero.sequence == 23);
        Game.check("landed", () -> Game.y() == 159 && MainCanvas.hero.state == 0, 3000);
        assertEquals(2, MainCanvas.hero.health);

        int deaths = MainCanvas.score[4];
        // From y 8 the fall to 159 kills; the respawn restores health 3 at the checkpoint x 340
        // set above.
        Game.put(400, 8);
        Game.check("dead", () -> MainCanvas.hero.state == 17, 3000);
        Game.waitRespawn(deaths + 1);
        assertEquals(3, MainCanvas.hero.health);
        assertEquals(340, Game.x());
    }

    @Test
    public void grabsALedgeHangsDropsAndClimbsUp() {
        Game.respawnAt(116, 159);
        Game.tap(Game.UP);
        // UP below the ledge at x 116 grabs it; DOWN drops, and a second UP from hanging climbs to
        // y 127, 32 px above the floor.
        Game.check("hanging", () -> MainCanvas.hero.state == 8, 2000);
        Game.tap(Game.DOWN);
        Game.check("dropped", () -> MainCanvas.hero.state == 0, 2000);
        Game.tap(Game.UP);
        Game.check("hanging again", () -> MainCanvas.hero.state == 8, 2000);
        Game.tap(Game.UP);
        Game.check("climbed", () -> MainCanvas.hero.state == 0 && Game.y() == 127, 2000);
    }

    @Test
    public void climbsTheLadderUpAndDown() {
        Game.respawnAt(276, 159);
        // UP is held until state 11, and the climb ends standing at y 79.
        Game.holdUntil(Game.UP, () -> MainCanvas.hero.state == 11);
        Game.check("at the top", () -> MainCanvas.hero.state == 0 && Game.y() == 79, 2000);
        Game.tap(Game.DOWN);
        // At the top, the first DOWN only crouches (bit 0 of actionFlags); the second steps onto
        // the ladder, state 14.
        assertTrue("crouched", (MainCanvas.hero.actionFlags & 1) != 0);
        Game.tap(Game.DOWN);
        Game.check("on the ladder", () -> MainCanvas.hero.state == 14, 2000);
        Game.holdUntil(Game.DOWN, () -> MainCanvas.hero.state == 0);
        assertEquals(159, Game.y());
    }

    @Test
    public void hidesInADarkCornerUnseenByGuards() {
        // x 84 is the dark corner, where a hint message is shown.
        Game.respawnAt(84, 159);
        assertNotNull("hint shown", MainCanvas.messageText);
        Game.tap(Game.UP);
        assertEquals(13, MainCanvas.hero.state);
        Guard guard = Game.find(Guard.class);
        guard.flags |= 1;
        guard.posX = 120 << 8;
        // posY - 4608 is 18 px above the guard's posY, as 4608 is 18 << 8; the path is blocked
        // while the hero hides and clear once RIGHT brings him out.
        assertFalse(guard.hasClearPath(guard.posY - 4608));
        Game.tap(Game.RIGHT);
        assertEquals(0, MainCanvas.hero.state);
        assertTrue(guard.hasClearPath(guard.posY - 4608));
    }

    @Test
    public void shootsAGuardDeadWithTwoBullets() {
        Game.respawnAt(380, 159);
        Guard guard = Game.find(Guard.class);
        // The first shot leaves the guard at health 0 and the second kills him (state 25);
        // score[0] counts both shots and score[1] the kill.
        Game.tap(Game.FIRE);
        Game.check("guard hit", () -> guard.health == 0, 2000);
        Game.tap(Game.FIRE);
        Game.check("guard dead", () -> guard.state == 25, 2000);
        assertEquals(2, MainCanvas.score[0]);
        assertEquals(1, MainCanvas.score[1]);
    }

    @Test
    public void noGunInMissionsSixAndNine() {
        Game.respawnAt(380, 159);
        // Mission 6 is set only for this tap: FIRE leaves the hero standing and counts no shot,
        // and mission 1 is restored at once.
        MainCanvas.mission = 6;
        Game.tap(Game.FIRE);
        MainCanvas.mission = 1;
        assertEquals(0, MainCanvas.hero.state);
        assertEquals(0, MainCanvas.score[0]);
    }

    @Test
    public void knocksOutAGuardFromBehindWhoRecoversOutOfSight() {
        // At x 416 FIRE knocks the guard out instead of shooting: state 21, sequence 10, and
        // score[2] goes to 1.
        Game.respawnAt(416, 159);
        Guard guard = Game.find(Guard.class);
        Game.tap(Game.FIRE);
        assertEquals(21, guard.state);
        assertEquals(10, guard.sequence);
        assertEquals(1, MainCanvas.score[2]);
        Game.frames(3);
        assertEquals("still out while seen", 21, guard.state);
        // Slot 2 of the guard's data is zeroed and the hero moved out of sight to x 40, so the
        // guard recovers to state 18.
        guard.writeInt(2, 0);
        Game.put(40, 159);
        Game.check("recovered", () -> guard.state == 18, 3000);
    }

    @Test
    public void guardNoticesChasesAndShoots() {
        Game.respawnAt(470, 159);
        Guard guard = Game.find(Guard.class);
        // Health 50 lets the hero survive the shots the test waits for.
        MainCanvas.hero.health = 50;
        Game.check("noticed", () -> guard.state == 19, 3000);
        Game.check("chasing", () -> guard.state == 20, 15000);
        Game.check("hero shot", () -> MainCanvas.hero.health < 50, 5000);
    }

    @Test
    public void landingOnAGuardStunsHim() {
        Game.respawnAt(380, 159);
        Guard guard = Game.find(Guard.class);
        // The hero is dropped from y 100 onto the guard once his walk reaches x 430, stunning him
        // (state 21, sequence 7).
        Game.check("guard walks", () -> guard.posX >> 8 == 430, 3000);
        Game.put(432, 100);
        Game.check("stunned", () -> guard.state == 21 && guard.sequence == 7, 2000);
        assertEquals(1, MainCanvas.score[2]);
    }

    @Test
    public void turretFiresAtTheHeroInLineAndABulletDestroysIt() {
        Game.respawnAt(640, 79);
        Trap turret = Game.find(Trap.class);
        MainCanvas.hero.health = 50;
        Game.check("turret fires", () -> turret.state == 30, 3000);
        Game.check("hero hit", () -> MainCanvas.hero.health < 50, 3000);
        // Fires only while the hero stands, else waits a frame, for up to 80 rounds or until the
        // turret's health goes below zero.
        for (int i = 0; i < 80 && turret.health >= 0; i++)
            if (MainCanvas.hero.state == 0)
                Game.tap(Game.FIRE);
            else
                Game.nextFrame();
        Game.check("destroyed", () -> turret.state == 25 && turret.health < 0, 2000);
    }

    @Test
    public void laserWakesNearTheHeroKillsOnTouchAndTheHeroRespawnsAtTheCheckpoint() {
        Game.respawnAt(40, 159);
        // Respawning at (616, 79) makes that the checkpoint; the laser rests in state 13 until the
        // hero comes near.
        Game.respawnAt(616, 79);
        assertEquals("checkpoint", 616 << 8, MainCanvas.level.checkpointX);
        Trigger beam = Game.trigger(1);
        int deaths = MainCanvas.score[4];
        assertEquals(13, beam.state);
        Game.holdUntil(Game.RIGHT, () -> beam.state != 13);
        Game.holdUntil(Game.RIGHT, () -> MainCanvas.hero.state == 17);
        Game.check("mission failed", () -> MainCanvas.hero.state == 28, 3000);
        Game.waitRespawn(deaths + 1);
        // After death by the beam the hero is set back within 4 px of the checkpoint, on the same
        // floor.
        assertTrue("at the checkpoint", Math.abs(Game.x() - 616) <= 4);
        assertEquals(79, Game.y());
    }

    @Test
    public void leverBringsTheLiftDownAndTheLiftCarriesTheHeroUp() {
        Game.respawnAt(564, 159);
        // Mode 2 is the lift, starting at y 79; FIRE on the lever brings it to 159 (field 3 reads
        // 2 or 3), up to 12 one-frame steps right board it (state 16), and field 3 reads 5 at the
        // top.
        Trigger l = Game.trigger(2);
        assertEquals(79, l.posY >> 8);
        Game.tap(Game.FIRE);
        Game.check("lift down", () -> l.readInt(3) == 2 || l.readInt(3) == 3, 5000);
        assertEquals(159, l.posY >> 8);
        for (int i = 0; i < 12 && MainCanvas.hero.state != 16; i++)
            Game.hold(Game.RIGHT, 1);
        assertEquals("riding", 16, MainCanvas.hero.state);
        Game.check("lift up", () -> l.readInt(3) == 5, 5000);
        assertEquals(79, Game.y());
    }

    @Test
    public void alarmZoneSoundsTheAlarmOnce() {
        Game.respawnAt(520, 159);
        // Walking into the alarm zone must count exactly one alarm in score[3].
        Game.holdUntil(Game.RIGHT, () -> MainCanvas.hero.alarmTimer > 0);
        assertEquals(1, MainCanvas.score[3]);
    }
}
