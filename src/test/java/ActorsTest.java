/*
 * Checks each actor behaviour end to end. Each test builds a one-room level, loads it to get the
 * ball, and advances frames with Level.play(frames, keys). It then reads the static state of
 * Actor, Ball and GameEngine. Because that state is static and shared, setUp calls Level.reset
 * before every test. Waits are bounded loops that stop early once the expected state appears, so a
 * wrong result fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ActorsTest {

    /**
     * Key bit masks passed to Level.play; tests hold PLUS_X to move the ball toward actors placed
     * at greater x.
     */
    static final int FIRE = 1 << 14;
    static final int PLUS_X = 1 << 11 | 1 << 13;
    /**
     * Six-value boxes passed to Level.actor. A spans 4 each way in x and y, NEAR 8 and B 16; all
     * three are 8 high in z.
     */
    static final int[] A = { -4, -4, 0, 4, 4, 8 };
    static final int[] B = { -16, -16, 0, 16, 16, 8 };
    static final int[] NEAR = { -8, -8, 0, 8, 8, 8 };

    Level level;

    @Before
    public void setUp() throws Exception {
        Level.reset();
        level = new Level().room( 0, 0, 12, 12 );
        level.flags = 1;
        level.spawn = new int[] { 0, 3, 3, 0 };
    }

    /**
     * Counts the filled slots of a pool such as GameEngine.effects or GameEngine.hazards; a pool
     * with no filled slot gives 0.
     */
    static int count( int[][] pool ) {
        int n = 0;
        for ( int[] e : pool ) {
            n += e != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theActionKeyJumpsAtATargetInReachAndKillsIt() throws Exception {
        level.scripts = new int[][] { { 1, 16, 0, 8, 2, 16, 0, 8 } };
        level.actor( 2048, 896, 128, 10, 0, 1, 0, 4, A, A, 0 );
        Ball ball = level.load();
        Level.play( 2, PLUS_X );
        Level.play( 1, FIRE );
        // Right after the action key the jump is under way: the camera is locked and the ball is
        // flagged as locked.
        assertTrue( Actor.lockCamera && ball.lockedFlag );
        for ( int i = 0; i < 10 && Actor.lockCamera; i++ ) {
            Level.play( 1, 0 );
        }
        // The loop ends on the frame the camera lock is released, by which time the target must be
        // dead and counted as one kill.
        assertEquals( 0, Actor.actors[0].life );
        assertEquals( 1, ball.kills );
        assertTrue( count( GameEngine.effects ) > 0 );
        Level.play( 10, 0 );
        assertTrue( Actor.actors[0].fallen );
    }

    @Test
    public void contactHurtsTheBallWhichScattersCoinsOrShowsScreen7() throws Exception {
        level.actor( 896, 896, 128, 33, 0, 1, 0, 0, A, NEAR, 2, 0 );
        Ball ball = level.load();
        ball.coins = 5;
        Level.play( 1, 0 );
        // One hit takes 5 coins down to 1, and the 4 coins lost show up as exactly 4 effects.
        assertEquals( 1, ball.coins );
        assertEquals( 4, count( GameEngine.effects ) );
        assertEquals( 30, Ball.blinkTimer );
        // The blink timer is cleared so that the second contact can hurt again; with no coins left
        // it opens screen 7.
        Ball.blinkTimer = 0;
        ball.coins = 0;
        Level.play( 1, 0 );
        assertEquals( 7, GameEngine.screen );
    }

    @Test
    public void aBreakableBlockBreaksIntoDebris() throws Exception {
        level.actor( 1664, 896, 128, 9, 0, 1, 0, 0, A, null, 0, 0, 3, 1, 0 );
        Ball ball = level.load();
        Level.play( 2, PLUS_X );
        Level.play( 1, FIRE );
        Level.play( 8, 0 );
        // After the jump and 8 more frames the block is in mode 2 and has left several debris
        // effects.
        assertEquals( 2, Actor.actors[0].mode );
        assertTrue( count( GameEngine.effects ) > 1 );
        assertEquals( 0, GameEngine.lastSound );
    }

    @Test
    public void aBrokenBlockComesBackAfterItsTimeEachTime() throws Exception {
        // The spawn is moved so that each round's respawn puts the ball back at the same start and
        // the block is hit twice.
        level.spawn = new int[] { 0, 0, 3, 0 };
        level.actor( 1664, 896, 128, 9, 0, 1, 0, 0, A, null, 0, 0, 3, 1, 3 );
        Ball ball = level.load();
        Actor block = Actor.actors[0];
        for ( int round = 0; round < 2; round++ ) {
            ball.respawn();
            Level.play( 6, PLUS_X );
            Level.play( 1, FIRE );
            for ( int i = 0; i < 20 && !block.fallen; i++ ) {
                Level.play( 1, 0 );
            }
            // The wait loop stops on the frame the block falls. It is still down 29 frames later
            // and back on the 30th, and this holds in both rounds.
            Level.play( 29, 0 );
            assertTrue( block.fallen );
            Level.play( 1, 0 );
            assertFalse( block.fallen );
        }
    }

    @Test
    public void aWalkerWalksItsScript() throws Exception {
        level.scripts = new int[][] { { 1, 4, 0, 2, 2, 4 } };
        level.actor( 2048, 2048, 128, 10, 0, 1, 0, 4, A, A, 0 );
        level.load();
        Level.play( 4, 0 );
        // After 4 frames the walker is 4 * 32 = 128 to the right, so it moves 32 per frame. After
        // 6 more frames it is back at 2048.
        assertEquals( 2048 + 4 * 32, Actor.actors[0].pos[0] );
        Level.play( 6, 0 );
        assertEquals( 2048, Actor.actors[0].pos[0] );
    }

    @Test
    public void aFlyerShootsThenLiftsAndDropsTheBall() throws Exception {
        level.scripts = new int[][] { { 20, 1, 0, 30 } };
        // The flyer at 2560 is far from the ball and only shoots; the one at 1408 lies in the
        // ball's path and lifts it.
        level.actor( 2560, 2560, 128, 17, 0, 1, 0, 0, A, NEAR, 0, 2, 0, 3, 4, 0 );
        level.actor( 1408, 896, 128, 17, 0, 1, 0, 0, A, NEAR, 0, 2, 0, 3, 4, 0 );
        Ball ball = level.load();
        Level.play( 9, 0 );
        assertTrue( count( GameEngine.hazards ) > 0 );
        Level.play( 2, PLUS_X );
        for ( int i = 0; i < 10 && ball.anim != 40; i++ ) {
            Level.play( 1, 0 );
        }
        // Animation 40 marks the lifted ball, which is carried above z 600.
        assertEquals( 40, ball.anim );
        assertTrue( ball.pos[2] > 600 );
        for ( int i = 0; i < 20 && Ball.touchState == 0; i++ ) {
            Level.play( 1, 0 );
        }
        // Once touchState turns nonzero the ball has been let go with an x velocity of 128; it
        // lands in animation 18 when touchState is back to 0.
        assertEquals( 128, ball.velocity[0] );
        for ( int i = 0; i < 20 && Ball.touchState != 0; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 18, ball.anim );
    }

    @Test
    public void aFanBlowsTheBallUp() throws Exception {
        level.scripts = new int[][] { { 36, 100 } };
        level.actor( 896, 896, 128, 24, 0, 1, 0, 0, null, NEAR );
        Ball ball = level.load();
        ball.coins = 9;
        Level.play( 2, 0 );
        // Two frames in, the fan has the ball in animation 51 and above z 300.
        assertEquals( 51, ball.anim );
        assertTrue( ball.pos[2] > 300 );
    }

    @Test
    public void aLauncherCapturesTurnsAndFiresOnItsOwnOrOnTheKey() throws Exception {
        level.actor( 1408, 896, 128, 25, 2, 1, 0, 0, A, null, 0, 0, 2, 4, 2, 3, 0, 0 );
        Ball ball = level.load();
        Level.play( 2, PLUS_X );
        for ( int i = 0; i < 20 && Ball.visible; i++ ) {
            Level.play( 1, 0 );
        }
        assertFalse( Ball.visible );
        // While captured, the ball is hidden and sits exactly at the launcher's position.
        assertArrayEquals( Actor.actors[0].pos, ball.pos );
        for ( int i = 0; i < 40 && !Ball.visible; i++ ) {
            Level.play( 1, 0 );
        }
        assertTrue( ball.velocity[1] > 100 );

        // Same launcher, with its eleventh argument set to 1 instead of 0: it holds the ball,
        // shows message 78 and a marker, and fires only on the action key, which also closes the
        // message.
        level = new Level().room( 0, 0, 12, 12 ).actor( 1408, 896, 128, 25, 2, 1, 0, 0, A, null, 1, 0, 2, 4, 2, 3, 0, 0 );
        level.spawn = new int[] { 0, 3, 3, 0 };
        ball = level.load();
        Level.play( 2, PLUS_X );
        Level.play( 20, 0 );
        assertEquals( 78, GameEngine.messageId );
        assertTrue( ball.showMarker && !Ball.visible );
        Level.play( 1, FIRE );
        assertTrue( Ball.visible );
        assertFalse( GameEngine.isMessageOpen() );
        assertTrue( ball.velocity[1] > 100 );
    }

    @Test
    public void aGrabberSwallowsTheBallAndSpitsItOut() throws Exception {
        level.actor( 1152, 896, 128, 27, 0, 1, 0, 0, A, B, 0 );
        Ball ball = level.load();
        for ( int i = 0; i < 40 && Ball.visible; i++ ) {
            Level.play( 1, 0 );
        }
        // Within 40 frames the grabber has hidden and locked the ball; within 60 more it releases
        // it with a y velocity above 50.
        assertFalse( Ball.visible );
        assertTrue( ball.lockedFlag );
        for ( int i = 0; i < 60 && !Ball.visible; i++ ) {
            Level.play( 1, 0 );
        }
        assertFalse( ball.lockedFlag );
        assertTrue( ball.velocity[1] > 50 );
    }

    @Test
    public void anOrbiterSpawnsOrbitsThatCircleAndHurt() throws Exception {
        level.actor( 1920, 896, 128, 32, 0, 1, 0, 0, A, NEAR, 20, 1, 0, 0, 0, 0, 0, 0 );
        Ball ball = level.load();
        Level.play( 1, 0 );
        // One frame after loading there are two orbits, and their first hazard's values change on
        // the next frame, so the orbits move.
        assertEquals( 2, count( GameEngine.hazards ) );
        int[] h = GameEngine.cloneVec( GameEngine.hazards[0] );
        Level.play( 1, 0 );
        assertFalse( java.util.Arrays.equals( h, GameEngine.cloneVec( GameEngine.hazards[0] ) ) );
        for ( int i = 0; i < 40 && Ball.blinkTimer == 0; i++ ) {
            Level.play( 1, PLUS_X );
        }
        // Holding PLUS_X walks the ball into an orbit until the blink timer starts; animation 4 is
        // the hurt animation, as in the shooter test.
        assertEquals( 4, ball.anim );
    }

    @Test
    public void aChargerChasesDashesAndReturnsFromWhereItWasStopped() throws Exception {
        level.actor( 1920, 896, 128, 33, 0, 1, 0, 0, A, new int[] { -48, -48, 0, 48, 48, 8 }, 0, 4, 16, 10, 0 );
        level.load();
        Actor charger = Actor.actors[0];
        Level.play( 1, PLUS_X );
        int x = charger.pos[0];
        for ( int i = 0; i < 60 && charger.mode != 15; i++ ) {
            Level.play( 1, 0 );
            // The charger never moves more than 40 in x per frame, neither while chasing until
            // mode 15 nor during the ten frames after it has hit the ball.
            assertEquals( x, charger.pos[0], 40 );
            x = charger.pos[0];
        }
        assertTrue( Ball.blinkTimer > 0 );
        for ( int i = 0; i < 10; i++ ) {
            Level.play( 1, 0 );
            assertEquals( x, charger.pos[0], 40 );
            x = charger.pos[0];
        }
    }

    @Test
    public void aChargerGoesHomeWhenTheBallLeavesItsArea() throws Exception {
        level.spawn = new int[] { 0, 5, 3, 0 };
        level.actor( 2560, 896, 128, 33, 0, 1, 0, 0, A, new int[] { -48, -48, 0, 48, 48, 8 }, 0, 0, 16, 10, 0 );
        level.load();
        Actor charger = Actor.actors[0];
        Level.play( 40, 0 );
        // In 40 frames the charger closes in on the ball, starting more than 256 to its left.
        assertTrue( charger.pos[0] < 2560 - 256 );
        // Twelve frames of key bit 1 take the ball out of the charger's area. Within 150 frames
        // the charger is back in mode 10, exactly at its home x of 2560.
        Level.play( 12, 1 << 1 );
        for ( int i = 0; i < 150 && charger.mode != 10; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 10, charger.mode );
        assertEquals( 2560, charger.pos[0] );
    }

    @Test
    public void aShooterFiresAtTheBall() throws Exception {
        level.actor( 1920, 896, 128, 33, 0, 1, 0, 0, A, new int[] { -48, -48, 0, 48, 48, 8 }, 1, 8, 64, 0, 3, 0 );
        Ball ball = level.load();
        for ( int i = 0; i < 30 && count( GameEngine.hazards ) == 0; i++ ) {
            Level.play( 1, 0 );
        }
        int[] shot = GameEngine.hazards[0];
        // The ball starts at lower x than the shooter, and the test expects index 3 of the first
        // shot to be negative.
        assertTrue( shot[3] < 0 );
        for ( int i = 0; i < 30 && Ball.blinkTimer == 0; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 4, ball.anim );
    }

    @Test
    public void aTurretFiresAndArmsAndIsResetWithTheBall() throws Exception {
        level.actor( 1920, 896, 128, 34, 0, 1, 0, 0, null, NEAR, 0, 1, 64, 10, -4, 0, 0, 1 );
        Ball ball = level.load();
        ball.coins = 9;
        Level.play( 11, 0 );
        // After 11 frames the turret's first hazard holds -35 at index 8.
        assertEquals( -35, GameEngine.hazards[0][8] );
        for ( int i = 0; i < 40 && Actor.actors[0].anim != 3; i++ ) {
            Level.play( 1, 0 );
        }
        assertEquals( 3, Actor.actors[0].anim );
        ball.respawn();
        // Respawning the ball resets the armed turret's animation from 3 back to 0.
        assertEquals( 0, Actor.actors[0].anim );
    }

    @Test
    public void theBossFightsUntilItsWeakPointsBringItDown() throws Exception {
        level.actor( 1920, 896, 128, 36, 0, 4, 0, 0, null, new int[] { -64, -64, 0, 64, 64, 16 }, 1, 2, 3, 2 );
        for ( int k = 0; k < 3; k++ ) {
            // Three weak points, 256 apart in x around the boss's x and at y 1152.
            level.actor( 1920 + 256 * ( k - 1 ), 1152, 128, 110, 0, 1, 0, 0, A, A, 2, 0, 0 );
        }
        Ball ball = level.load();
        ball.coins = 99;
        Actor boss = Actor.actors[0];
        int[] px = new int[1];
        // The frame image returned by Level.play is sampled at one pixel, which must be pure green
        // once the battle has begun.
        Level.play( 1, 0 ).getRGB( px, 0, 1, 10, 210, 1, 1 );
        assertTrue( GameEngine.battle );
        assertEquals( 0x00FF00, px[0] & 0xFFFFFF );
        boolean flames = false;
        for ( int round = 0; round < 2; round++ ) {
            // Each round waits until the third weak point reaches mode 10 and records whether more
            // than eight hazards were ever alive at once.
            for ( int i = 0; i < 400 && Actor.actors[2].mode != 10; i++ ) {
                Level.play( 1, 0 );
                flames |= count( GameEngine.hazards ) > 8;
            }
            // the ball is put beside the open weak points and jumps at the nearest
            GameEngine.setVec( ball.pos, 1664, 700, 128 );
            // Velocity, animation and blink timer are cleared so that nothing from the fight
            // carries into the jump.
            GameEngine.setVec( ball.velocity, 0, 0, 0 );
            ball.setAnimSet( 0, 255 );
            Ball.blinkTimer = 0;
            Level.play( 1, FIRE );
            Level.play( 30, 0 );
            // The first round leaves the boss at life 1 and the second at 0 or below; it then
            // falls and the battle ends.
            assertTrue( round == 0 ? boss.life == 1 : boss.life <= 0 );
        }
        assertTrue( flames );
        for ( int i = 0; i < 100 && !boss.fallen; i++ ) {
            Level.play( 1, 0 );
        }
        assertTrue( boss.fallen );
        assertFalse( GameEngine.battle );
    }

    @Test
    public void aKilledActorRestartsWhenItHasIdledLongEnough() throws Exception {
        // The same kind of actor as in the first test, with its last argument set to 1. Once
        // killed it falls within 40 frames, stands again within 20 more, and the last sound played
        // is 8.
        level.actor( 2048, 896, 128, 10, 0, 1, 0, 0, A, A, 1 );
        Ball ball = level.load();
        Level.play( 2, PLUS_X );
        Level.play( 1, FIRE );
        for ( int i = 0; i < 40 && !Actor.actors[0].fallen; i++ ) {
            Level.play( 1, 0 );
        }
        assertTrue( Actor.actors[0].fallen );
        for ( int i = 0; i < 20 && Actor.actors[0].fallen; i++ ) {
            Level.play( 1, 0 );
        }
        assertFalse( Actor.actors[0].fallen );
        assertEquals( 8, GameEngine.lastSound );
    }
}
