/*
 * Builds a 12 x 12 room for each test, adds paths and platforms through Level, and checks how the
 * ball's moveState, position, anim and platformIndex change as frames play. The tests expect
 * moveState 100 while the ball rides a platform, 4 while it follows a path, and 1 once it rolls
 * free again. Level.play paints each frame as well as ticking it. onPlatform loads the level and
 * confirms the ball has boarded within two frames. Platform records follow Level.platform's order:
 * position, kind, width, height, path, slopes, flag bits and up to three links.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class PlatformsTest {

    static final int UP = 1 << 12;
    static final int LEFT = 1 << 10;
    static final int RIGHT = 1 << 11;
    static final int DOWN = 1 << 13;
    /**
     * Held together, these push the ball toward +x, which the tests use to roll onto or off
     * platforms.
     */
    static final int PLUS_X = RIGHT | DOWN;

    /**
     * Rebuilt by setUp before each test; a test may add to it or replace it before loading.
     */
    Level level;

    @Before
    public void setUp() throws Exception {
        Level.reset();
        // the ball starts at (1408, 896), where the platforms of most tests lie
        level = new Level().room( 0, 0, 12, 12 );
        level.spawn = new int[] { 0, 5, 3, 0 };
    }

    // loads the level and plays two frames, by which the ball is on the platform
    Ball onPlatform() throws Exception {
        Ball ball = level.load();
        Level.play( 2, 0 );
        // Later checks assume the ball is riding, so a platform at the spawn tile must have taken
        // it within two frames.
        assertEquals( 100, ball.moveState );
        return ball;
    }

    @Test
    public void theBallBoardsAPlatformItRollsOnto() throws Exception {
        level.spawn = new int[] { 0, 2, 3, 0 };
        // The ball starts on tile (2, 3), x 640, left of a 1024 x 512 platform at (1664, 896) on a
        // one-waypoint path; three frames of +x keys set it rolling (moveState 1), then up to 20
        // keyless frames let it reach the platform.
        level.path( 10, new int[] { 1664, 896, 0, 0, -1 } ).platform( 1664, 896, 0, 0, 1024, 512, 0, 0, 0, 0 );
        Ball ball = level.load();
        Level.play( 3, PLUS_X );
        assertEquals( 1, ball.moveState );
        for ( int i = 0; i < 20 && ball.moveState != 100; i++ ) {
            Level.play( 1, 0 );
        }
        Level.play( 1, 0 );
        assertEquals( 100, ball.moveState );
        assertEquals( 1, GameEngine.platforms[0].anim );
    }

    @Test
    public void aMovingPlatformCarriesTheBallAndHandsItOver() throws Exception {
        // Path 0 runs from y 896 to 1920 at speed 8 and carries platform 0 (flags 2, the moving
        // bit); platform 1, 512 x 1024 on the single-point path 1, stands at (1920, 1408) to
        // receive the ball.
        level.path( 8, new int[] { 1408, 896, 0, 0, -1 }, new int[] { 1408, 1920, 0, 0, -1 } ).path( 8, new int[] { 1920, 1408, 0, 0, -1 } );
        level.platform( 1408, 896, 0, 0, 512, 512, 0, 0, 0, 2 ).platform( 1920, 1408, 0, 0, 512, 1024, 1, 0, 0, 0 );
        Ball ball = onPlatform();
        Level.play( 20, 0 );
        // The platform has moved 8 per frame over 21 frames to y 1064, and the ball's y stays
        // within 16 of it; pushing +x must then keep moveState at 100 while platformIndex goes
        // from 0 to 1.
        assertEquals( 896 + 8 * 21, GameEngine.platforms[0].pos[1] );
        assertEquals( 896 + 8 * 21, ball.pos[1], 16 );
        for ( int i = 0; i < 20 && ball.platformIndex == 0; i++ ) {
            Level.play( 1, PLUS_X );
            assertEquals( 100, ball.moveState );
        }
        assertEquals( 1, ball.platformIndex );
    }

    @Test
    public void aOneShotPlatformCannotBeBoardedAgain() throws Exception {
        // Flags 4 sets the third flag byte Level.platform writes, the one-shot bit; the ball is
        // pushed off with +x until moveState leaves 100, and 30 frames of UP | LEFT afterwards
        // must keep it rolling and take it west of x 1152.
        level.path( 10, new int[] { 1408, 896, 0, 0, -1 } ).platform( 1408, 896, 0, 0, 512, 512, 0, 0, 0, 4 );
        Ball ball = onPlatform();
        for ( int i = 0; i < 20 && ball.moveState == 100; i++ ) {
            Level.play( 1, PLUS_X );
        }
        assertTrue( GameEngine.platforms[0].used );
        for ( int i = 0; i < 30; i++ ) {
            Level.play( 1, UP | LEFT );
            assertEquals( 1, ball.moveState );
        }
        assertTrue( ball.pos[0] < 1152 );
    }

    @Test
    public void aTiltingPlatformTiltsAndItsSlopePullsTheBall() throws Exception {
        // Kind 4, 768 x 768, with slope 0 in x and 128 in y; once boarded it is tilted, the ball
        // gains negative y speed and moves below y 896, and its z stays within 24 of the
        // platform's own heightAt plus 128.
        level.path( 10, new int[] { 1408, 896, 0, 0, -1 } ).platform( 1408, 896, 0, 4, 768, 768, 0, 0, 128, 0 );
        Ball ball = onPlatform();
        assertTrue( GameEngine.platforms[0].tilted );
        Level.play( 5, 0 );
        assertEquals( 100, ball.moveState );
        assertTrue( ball.velocity[1] < 0 );
        assertTrue( ball.pos[1] < 896 );
        assertEquals( GameEngine.platforms[0].heightAt( ball.pos[0], ball.pos[1] ) + 128, ball.pos[2], 24 );
    }

    @Test
    public void aRaftFollowsTheBallsSteering() throws Exception {
        // Kind 16 at speed 12; ten frames of DOWN | LEFT must move the platform itself more than
        // 40 in +y and set its anim to 12.
        level.path( 12, new int[] { 1408, 896, 0, 0, -1 } ).platform( 1408, 896, 0, 16, 768, 768, 0, 0, 0, 0 );
        onPlatform();
        Level.play( 10, DOWN | LEFT );
        assertTrue( GameEngine.platforms[0].pos[1] > 896 + 40 );
        assertEquals( 12, GameEngine.platforms[0].anim );
    }

    @Test
    public void aCarrierStartsWhenTheBallIsNearAndCarriesIt() throws Exception {
        // Kind 17 with flags 2 on a path from x 1408 to 2688 at speed 16; it is started as soon as
        // the ball is on it, and after 20 frames the ball's x stays within 32 of the platform's
        // and is past 1658.
        level.path( 16, new int[] { 1408, 896, 0, 0, -1 }, new int[] { 2688, 896, 0, 0, -1 } );
        level.platform( 1408, 896, 0, 17, 512, 512, 0, 0, 0, 2 );
        Ball ball = onPlatform();
        assertTrue( GameEngine.platforms[0].started );
        Level.play( 20, 0 );
        assertEquals( GameEngine.platforms[0].pos[0], ball.pos[0], 32 );
        assertTrue( ball.pos[0] > 1408 + 250 );
        assertEquals( 100, ball.moveState );
    }

    @Test
    public void aSwingBarHoldsTheBallWhichSwingsAndFallsPastTheLimit() throws Exception {
        // Kind 32: boarding sets anim 36, and in the painted frame the pixel 20 above the ball's
        // screen position, masked to its RGB bits, must be white. The ball then keeps x 1408 every
        // frame until it falls within 60 frames, ending with swingAngle over 80 or swingState 0,
        // and lastTune 10.
        level.path( 10, new int[] { 1408, 896, 0, 0, -1 } ).platform( 1408, 896, 0, 32, 512, 512, 0, 0, 0, 0 );
        Ball ball = onPlatform();
        assertEquals( 36, ball.anim );
        Image screen = Level.play( 1, 0 );
        int[] px = new int[1];
        screen.getRGB( px, 0, 1, ball.screenX - GameEngine.cameraX, ball.screenY - GameEngine.cameraY - 20, 1, 1 );
        assertEquals( 0xFFFFFF, px[0] & 0xFFFFFF );
        for ( int i = 0; i < 60 && !ball.fallen; i++ ) {
            Level.play( 1, 0 );
            assertEquals( 1408, ball.pos[0] );
        }
        assertTrue( ball.fallen );
        assertTrue( ball.swingAngle > 80 || ball.swingState == 0 );
        assertEquals( 10, GameEngine.lastTune );
    }

    @Test
    public void aPushAlongTheSwingBarTakesTheBallOffItsEnd() throws Exception {
        // Pushing +x on the same bar keeps y at 896 until the ball leaves it rolling (moveState 1,
        // anim 2) without falling, past x 1664.
        level.path( 10, new int[] { 1408, 896, 0, 0, -1 } ).platform( 1408, 896, 0, 32, 512, 512, 0, 0, 0, 0 );
        Ball ball = onPlatform();
        for ( int i = 0; i < 20 && ball.moveState == 100; i++ ) {
            Level.play( 1, PLUS_X );
            assertEquals( 896, ball.pos[1] );
        }
        assertEquals( 1, ball.moveState );
        assertEquals( 2, ball.anim );
        assertFalse( ball.fallen );
        assertTrue( ball.pos[0] > 1408 + 256 );
    }

    @Test
    public void inTutorialModeMessage76HoldsTheBallOnTheBarUntilAKey() throws Exception {
        // The platform is at tile 11's centre, 11 * 256 + 128 = 2816, and the ball spawns on tile
        // (0, 3), so it rolls 2688 in x under +x keys until message 76 shows. While that message
        // is open the ball stays on the bar with anim 255 and swingAngle 0 over five frames, and
        // one FIRE press and release closes it.
        level.path( 10, new int[] { 2816, 896, 0, 0, -1 } ).platform( 2816, 896, 0, 32, 512, 512, 0, 0, 0, 0 );
        level.flags = 2;
        level.spawn = new int[] { 0, 0, 3, 0 };
        Ball ball = level.load();
        for ( int i = 0; i < 40 && GameEngine.messageId != 76; i++ ) {
            Level.play( 1, PLUS_X );
        }
        assertEquals( 100, ball.moveState );
        assertEquals( 255, ball.anim );
        Level.play( 5, 0 );
        assertEquals( 29, GameEngine.tutorialTimer );
        assertEquals( 0, ball.swingAngle );
        Level.play( 1, 1 << 14 );
        Level.play( 1, 0 );
        assertFalse( GameEngine.isMessageOpen() );
    }

    @Test
    public void theBallHopsBetweenLinkedHooks() throws Exception {
        level.path( 10, new int[] { 1408, 896, 0, 0, -1 } );
        // Both platforms are kind 33 on path 0, each with three link bytes where -1 is none:
        // platform 0's second link is 1, and platform 1, at y 384, has third link 0. One UP frame
        // and then keyless frames must move the ball to platform 1 at y 384, and +x then sends it
        // rolling with anim 58.
        level.platform( 1408, 896, 0, 33, 512, 512, 0, 0, 0, 0, -1, 1, -1 ).platform( 1408, 384, 0, 33, 512, 512, 0, 0, 0, 0, -1, -1, 0 );
        Ball ball = onPlatform();
        assertEquals( 61, ball.anim );
        Level.play( 1, UP );
        for ( int i = 0; i < 20 && ball.platformIndex == 0; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 1, ball.platformIndex );
        assertEquals( 384, ball.pos[1] );
        for ( int i = 0; i < 20 && ball.moveState == 100; i++ ) {
            Level.play( 1, PLUS_X );
        }
        assertEquals( 1, ball.moveState );
        assertEquals( 58, ball.anim );
        assertTrue( ball.pos[0] > 1408 + 256 );
    }

    @Test
    public void aPathStartTileSendsTheBallAlongTheRail() throws Exception {
        level.spawn = new int[] { 0, 3, 3, 0 };
        // Tile (4, 3) gets type 4, and its centre (1152, 896) is path 0's first waypoint. The ball
        // starts on tile (3, 3) and is pushed until moveState is 4. It then rides the rail at x
        // 1152 and rolls free (moveState 1) at y 1664 after the last waypoint, at x 2432 or
        // beyond.
        level.tile( 0, 4, 3, 4, 0, 0, 0, 0, 0 );
        level.path( 21, new int[] { 1152, 896, 128, 0, -1 }, new int[] { 1152, 1664, 128, 0, -1 }, new int[] { 2432, 1664, 128, 0, -1 } );
        Ball ball = level.load();
        for ( int i = 0; i < 10 && ball.moveState != 4; i++ ) {
            Level.play( 1, PLUS_X );
        }
        Level.play( 3, 0 );
        assertEquals( 4, ball.moveState );
        assertEquals( 1152, ball.pos[0] );
        assertTrue( ball.pos[1] > 896 );
        for ( int i = 0; i < 40 && ball.moveState == 4; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 1, ball.moveState );
        assertEquals( 1664, ball.pos[1] );
        assertTrue( ball.pos[0] >= 2432 );
    }

    @Test
    public void waypointEventsSwitchJumpLeaveAndRespawn() throws Exception {
        // Path 1's waypoints carry events 2 and 3, and path 0's second and third waypoints carry
        // events 0 and 1.
        int[][] leave = { { 1664, 1408, 128, 0, -1 }, { 1920, 1408, 128, 0, 2 }, { 2176, 1408, 128, 0, 3 } };
        // The two passes differ only in the second value of event row 2, 0 then 5. With 0 the ball
        // leaves the rail at y 1408 with y speed near 99, the fourth value of that row. With 5 it
        // respawns at spawns[0], tile (1, 6), which is spawn index 1. In both passes switchMask
        // ends at 0.
        for ( int need = 0; need <= 5; need += 5 ) {
            level = new Level().room( 0, 0, 12, 12 ).tile( 0, 4, 3, 4, 0, 0, 0, 0, 0 );
            level.spawn = new int[] { 0, 3, 3, 0 };
            level.spawns = new int[][] { { 0, 1, 6, 0 } };
            level.events = new int[][] { { 1, 0, 2, 0, 0 }, { 3, 4, 1, 0, 0 }, { 4, need, 0, 99, 0 }, { 5, 0, 1, 0, 0 } };
            level.path( 21, new int[] { 1152, 896, 128, 0, -1 }, new int[] { 1152, 1152, 128, 0, 0 }, new int[] { 1152, 1408, 128, 0, 1 }, new int[] { 1152, 1664, 128, 0, -1 } );
            level.path( 21, leave );
            Ball ball = level.load();
            Level.run( 4, PLUS_X );
            assertEquals( 4, ball.moveState );
            for ( int i = 0; i < 60 && ball.moveState != 1; i++ ) {
                Level.run( 1, 0 );
            }
            assertEquals( 0, GameEngine.switchMask );
            if ( need == 0 ) {
                assertEquals( 1408, ball.pos[1] );
                assertEquals( 99, ball.velocity[1], 10 );
            }
            else {
                assertEquals( 1, ball.spawnIndex );
                assertArrayEquals( GameEngine.toWorld( 0, 1, 6, 0 ), ball.pos );
            }
        }
    }

    @Test
    public void afterLeavingARailByEvent4TheNextPathStartTileStartsItsOwnPath() throws Exception {
        level.spawn = new int[] { 0, 3, 3, 0 };
        // Tile (6, 5) is a second path start with argument 1, and its centre (1664, 1408) is path
        // 1's first waypoint. Event 0, row {4, 0, 60, 0, 0}, sits on path 0's waypoint at y 1408.
        // The ball must end on path 1 at y 1408 and x 2688 or beyond.
        level.tile( 0, 4, 3, 4, 0, 0, 0, 0, 0 ).tile( 0, 6, 5, 4, 1, 0, 0, 0, 0 );
        level.events = new int[][] { { 4, 0, 60, 0, 0 } };
        level.path( 21, new int[] { 1152, 896, 128, 0, -1 }, new int[] { 1152, 1408, 128, 0, 0 }, new int[] { 1152, 2432, 128, 0, -1 } );
        level.path( 21, new int[] { 1664, 1408, 128, 0, -1 }, new int[] { 2688, 1408, 128, 0, -1 } );
        Ball ball = level.load();
        Level.run( 4, PLUS_X );
        Level.run( 30, 0 );
        assertEquals( 1, ball.pathIndex );
        assertEquals( 1408, ball.pos[1] );
        assertTrue( ball.pos[0] >= 2688 );
    }

    @Test
    public void landingAfterAThrowGivesControlBack() throws Exception {
        Ball ball = level.load();
        // The ball is dropped from 1024 above the floor with inputLocked and busy set by hand.
        // After one frame touchState is 1 and Actor.attackEnabled is false. Within 40 frames
        // touchState returns to 0 with anim 18, input unlocked, attacks enabled and moveState 1.
        ball.pos[2] += 1024;
        GameEngine.inputLocked = true;
        GameEngine.busy = true;
        Level.play( 1, 0 );
        assertEquals( 1, Ball.touchState );
        assertFalse( Actor.attackEnabled );
        for ( int i = 0; i < 40 && Ball.touchState != 0; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 0, Ball.touchState );
        assertEquals( 18, ball.anim );
        assertFalse( GameEngine.inputLocked );
        assertTrue( Actor.attackEnabled );
        assertEquals( 1, ball.moveState );
    }
}
