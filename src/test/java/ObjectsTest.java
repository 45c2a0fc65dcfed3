/*
 * Places objects through Level, mostly on the ball's spawn tile (3, 3) via Level.touch, so the
 * ball overlaps them from the first frame. It then runs a few frames and checks the ball's
 * velocity, anim, counters and gravity, and the engine's static object, message, dialog and warp
 * state. Level.run only ticks, while Level.play also paints each frame into a 320 x 240 image, and
 * some tests use it. Each test starts from Level.reset, and a second load within a test replaces
 * GameEngine.player and the objects array.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ObjectsTest {

    /**
     * Held for one frame and then released by a following keyless frame.
     */
    static final int FIRE = 1 << 14;

    @Before
    public void setUp() {
        Level.reset();
    }

    @Test
    public void itemsFlyToTheHudAndCountOnTheBall() throws Exception {
        Level level = new Level().room( 0, 0, 8, 8 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        // Three objects sit at the centre of the spawn tile, 3 * 256 + 128 = 896, with range 1:
        // type 1 sub 0 data 0, type 1 sub 0 data 1, and type 1 sub 5 data 0. The checks expect
        // coins, bonusCount and itemCount each to reach 1.
        level.object( 896, 896, 128, 0, 1, 1, 0, 0 ).object( 896, 896, 128, 0, 1, 1, 0, 1 ).object( 896, 896, 128, 0, 1, 1, 5, 0 );
        Ball ball = level.load();
        Level.run( 8, 0 );
        ExtendedObject coin = GameEngine.objects[0];
        assertEquals( 2, coin.anim );
        // After 8 frames object 0 is drawn about (138, 13) from the camera, within 7 pixels, and
        // objects 0 and 2 are both marked fallen.
        assertEquals( 138, coin.screenX - GameEngine.cameraX, 7 );
        assertEquals( 13, coin.screenY - GameEngine.cameraY, 7 );
        assertEquals( 1, ball.coins );
        assertEquals( 1, ball.bonusCount );
        assertEquals( 1, ball.itemCount );
        assertEquals( 3, GameEngine.lastSound );
        assertTrue( coin.fallen && GameEngine.objects[2].fallen );
    }

    @Test
    public void aBumperSendsTheBallTheNearerOfItsTwoWays() throws Exception {
        Ball ball = Level.touch( 5, 1, 2, 4, 10 );
        // The ball's x speed is set to 60 before the frames run; after two frames the object has
        // made it 80, zeroed y, and its own anim is back at 0.
        ball.velocity[0] = 60;
        Level.run( 2, 0 );
        assertEquals( 80, ball.velocity[0] );
        assertEquals( 0, ball.velocity[1] );
        assertEquals( 0, GameEngine.objects[0].anim );
    }

    @Test
    public void aFootholdLaunchesTheBallWithLift() throws Exception {
        // With data 2, 10, 20 the ball leaves at (30, 0, 180), and in two frames z climbs from 128
        // to 257.
        Ball ball = Level.touch( 13, 0, 2, 10, 20 );
        Level.run( 2, 0 );
        assertArrayEquals( new int[] { 30, 0, 180 }, ball.velocity );
        assertEquals( 128 + 129, ball.pos[2] );
    }

    @Test
    public void aPressShootsTheBall() throws Exception {
        Ball ball = Level.touch( 15, 1, 0, 0, 0, 0, 0, 0, 4, 10 );
        Level.run( 2, 0 );
        assertArrayEquals( new int[] { 0, 30, 342 }, ball.velocity );
        assertEquals( 3, GameEngine.objects[0].anim );
    }

    @Test
    public void aKickerAndADropLaunchTheBall() throws Exception {
        // Level.touch builds and loads a fresh level, so the second call replaces both the ball
        // and object 0 before the second check.
        Ball ball = Level.touch( 16, 1, 6, 10, 10, 0 );
        Level.run( 2, 0 );
        assertArrayEquals( new int[] { -30, 0, 90 }, ball.velocity );
        ball = Level.touch( 18, 0, 0, 10, 10, 0 );
        Level.run( 2, 0 );
        assertArrayEquals( new int[] { 0, -30, 90 }, ball.velocity );
    }

    @Test
    public void aSpringAndAnEvilBallThrowTheBallUp() throws Exception {
        Ball ball = Level.touch( 14, 0 );
        Level.run( 2, 0 );
        assertEquals( 300, ball.velocity[2] );
        assertEquals( 20, ball.anim );
        // Ball.blinkTimer is static and Level.reset runs only before each test, so it is cleared
        // by hand before the second level loads.
        Ball.blinkTimer = 0;
        ball = Level.touch( 20, 2 );
        Level.run( 2, 0 );
        assertEquals( 300, ball.velocity[2] );
        assertEquals( 60, ball.anim );
    }

    @Test
    public void aCannonBlockParksTheBallAndFiresOnTheKey() throws Exception {
        // After three keyless frames the ball is held with ejected set and x kept at the object's
        // 896; one frame with FIRE and one without set x speed 30, clear ejected and move the
        // object's anim to 9.
        Ball ball = Level.touch( 21, 1, 10, 0 );
        Level.run( 3, 0 );
        assertTrue( ball.ejected );
        assertEquals( 5, GameEngine.objects[0].anim );
        assertEquals( 896, ball.pos[0] );
        Level.run( 1, FIRE );
        Level.run( 1, 0 );
        assertEquals( 30, ball.velocity[0] );
        assertFalse( ball.ejected );
        assertEquals( 9, GameEngine.objects[0].anim );
    }

    @Test
    public void releaseZonesAndGravityRestoreChangeTheBallsMotion() throws Exception {
        // Each row is sub, first data byte, second data byte and the expected ball anim; for subs
        // 0 to 2 the first data byte also becomes ball.gravity, and only sub 0 leaves gateOpen
        // true.
        int[][] zones = { { 0, 40, 1, 21 }, { 1, 30, 1, 25 }, { 2, 20, 2, 27 }, { 3, 0, 2, 43 }, { 4, 0, 0, 255 } };
        for ( int[] z : zones ) {
            Ball ball = Level.touch( 101, z[0], z[1], z[2] );
            Level.run( 2, 0 );
            assertEquals( z[3], ball.anim );
            if ( z[0] < 3 ) {
                assertEquals( z[1], ball.gravity );
            }
            assertEquals( z[0] == 0, GameEngine.gateOpen );
        }
        Ball ball = Level.touch( 105, 0 );
        // Gravity is lowered to 10 by hand so the type 105 object's effect shows as a return to
        // 80.
        ball.gravity = 10;
        Level.run( 2, 0 );
        assertEquals( 80, ball.gravity );
    }

    @Test
    public void aRailSwitchJoinsTheBallToAPath() throws Exception {
        // Object type 12 with data 0, 2 sits on the spawn tile; path 0 runs at speed 21 from (0,
        // 896) to (1280, 896) at z 128 with no waypoint events (-1). Touching it must put the ball
        // in moveState 16 and record it as GameEngine.switchUser.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, 12, 0, 0, 2 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        level.path( 21, new int[] { 0, 896, 128, 0, -1 }, new int[] { 1280, 896, 128, 0, -1 } );
        Ball ball = level.load();
        Level.run( 2, 0 );
        assertEquals( 16, ball.moveState );
        assertEquals( 28, ball.anim );
        assertEquals( 1, GameEngine.objects[0].anim );
        assertSame( ball, GameEngine.switchUser );
    }

    @Test
    public void aRevealShowsItsTargetTwoPartsAFrame() throws Exception {
        // Objects 0 and 1 on the spawn tile are type 19 sub 2 with data 2 and 3; objects 2 and 3,
        // the ones whose progress the test reads, lie away from the ball with range 0, object 2
        // with ten data bytes and object 3 with two.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, 19, 2, 2 ).object( 896, 896, 128, 0, 1, 19, 2, 3 );
        level.object( 256, 1280, 128, 0, 0, 19, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0 ).object( 1280, 256, 128, 0, 0, 19, 0, 0, 0 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        level.load();
        // Level.play paints each frame as well; after one frame two objects are pending, object 2
        // first at progress 4, and after the next it is at 5 while object 3 is at 1.
        Level.play( 1, 0 );
        ExtendedObject five = GameEngine.objects[2];
        assertEquals( 2, GameEngine.pendingCount );
        assertSame( five, GameEngine.pendingList[0] );
        assertEquals( 4, five.progress[0] );
        Level.play( 1, 0 );
        assertEquals( 5, five.progress[0] );
        assertEquals( 1, GameEngine.objects[3].progress[0] );
    }

    @Test
    public void moversGoStageByStage() throws Exception {
        // Object 0 on the spawn tile is type 0 sub 59; objects 1 to 3 are type 0 sub 54 with data
        // 2, 0, 0 and their stage 0, 1 or 2 as last byte, at x 256 and 512 apart in y.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, 0, 59 );
        for ( int stage = 0; stage < 3; stage++ ) {
            level.object( 256, 256 + 512 * stage, 128, 0, 0, 0, 54, 2, 0, 0, stage );
        }
        level.spawn = new int[] { 0, 3, 3, 0 };
        level.load();
        // After 11 frames object 0 is gone and object 1 has moved 510 in x while object 2 waits;
        // 19 more frames move object 2, and 20 more move object 3 and leave moveLimit at 3.
        Level.play( 11, 0 );
        assertTrue( GameEngine.objects[0].fallen );
        assertEquals( 256 + 510, GameEngine.objects[1].pos[0] );
        assertEquals( 256, GameEngine.objects[2].pos[0] );
        Level.play( 19, 0 );
        assertEquals( 256 + 510, GameEngine.objects[2].pos[0] );
        assertEquals( 256, GameEngine.objects[3].pos[0] );
        Level.play( 20, 0 );
        assertEquals( 256 + 510, GameEngine.objects[3].pos[0] );
        assertEquals( 3, GameEngine.moveLimit );
    }

    @Test
    public void aHeartPlaysOnIntoItsLastState() throws Exception {
        Level.touch( 4, 2 );
        Level.play( 10, 0 );
        assertEquals( 3, GameEngine.objects[0].anim );
    }

    @Test
    public void aTrapSetsTheCheckpointTheBallRespawnsAt() throws Exception {
        // Level.bytes writes spawn first and each entry of spawns after it, so spawns[0] at tile
        // (6, 1) is spawn index 1; the type 100 object with data 1 makes it the point ball.respawn
        // returns to.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, 100, 0, 1 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        level.spawns = new int[][] { { 0, 6, 1, 0 } };
        Ball ball = level.load();
        Level.run( 1, 0 );
        assertEquals( 1, ball.spawnIndex );
        ball.respawn();
        assertArrayEquals( GameEngine.toWorld( 0, 6, 1, 0 ), ball.pos );
    }

    @Test
    public void aCheckZoneOpensTheIntroDialogOnceAndShowsItsPoint() throws Exception {
        // Data 4, 0, 2 match the dialog point's offsets from the object: 4 * 256 = 1024 in x, 0 in
        // y and 2 * 256 = 512 in z.
        Ball ball = Level.touch( 103, 0, 4, 0, 2 );
        Level.run( 2, 0 );
        assertArrayEquals( new int[] { 896 + 1024, 896, 128 + 512 }, GameEngine.dialogArgs );
        assertTrue( GameEngine.paused );
        // Over 20 frames that point must come to the centre of the 320 x 240 screen, within 3
        // pixels; after a FIRE press, screen is back at 0, and 10 frames of RIGHT give the ball x
        // speed over 50.
        Level.run( 20, 0 );
        int[] point = GameEngine.toScreen( GameEngine.dialogArgs );
        assertEquals( 160, point[0], 3 );
        assertEquals( 120, point[1], 3 );
        Level.run( 1, FIRE );
        Level.run( 10, 1 << 11 );
        assertEquals( 0, GameEngine.screen );
        assertTrue( ball.velocity[0] > 50 );
    }

    @Test
    public void anAlarmDisablesOrEnablesItsTarget() throws Exception {
        // Object 1 is a type 1 object with range 0 at (256, 256); it is inactive one frame after
        // the ball touches the type 104 object, and setting object 0's anim back to 0 makes it
        // active after the next frame.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, 104, 1, 1 );
        level.object( 256, 256, 128, 0, 0, 1, 0, 0 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        level.load();
        Level.run( 1, 0 );
        assertFalse( GameEngine.objects[1].active );
        GameEngine.objects[0].setAnim( 0 );
        Level.run( 1, 0 );
        assertTrue( GameEngine.objects[1].active );
    }

    @Test
    public void aLandSinkWarpsToItsLevel() throws Exception {
        // One frame after the touch, gameState is 26 and warping is set; 21 frames later a new
        // player object exists, levelNumber is 1, two rooms are loaded and warping is cleared.
        Ball ball = Level.touch( 107, 0, 1 );
        Level.run( 1, 0 );
        assertEquals( 26, GameEngine.gameState );
        assertTrue( GameEngine.warping );
        Level.run( 21, 0 );
        assertNotSame( ball, GameEngine.player );
        assertEquals( 1, GameEngine.levelNumber );
        assertEquals( 2, GameEngine.roomWidth.length );
        assertFalse( GameEngine.warping );
    }

    @Test
    public void eventTriggersOpenAndCloseMessages() throws Exception {
        // A type 108 object with data 5 opens message 5 and is marked fallen; a second level with
        // a type 109 sub 1 object then has no message open after one frame.
        Level.touch( 108, 0, 5 );
        Level.run( 1, 0 );
        assertTrue( GameEngine.isMessageOpen() );
        assertEquals( 5, GameEngine.messageId );
        assertTrue( GameEngine.objects[0].fallen );
        Level.touch( 109, 1, 0 );
        Level.run( 1, 0 );
        assertFalse( GameEngine.isMessageOpen() );
    }
}
