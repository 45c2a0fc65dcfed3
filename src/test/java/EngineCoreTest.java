/*
 * Checks the engine's static core against levels that Level writes in memory: loading rooms,
 * tiles, spawn and actors, rolling under held keys, slopes, walls, ledges, falling and respawning,
 * the action key, the fixed-point vector helpers and the void outside rooms. Each test starts from
 * Level.reset, then builds and loads a level, which replaces GameEngine.player. It drives frames
 * with Level.run and reads the engine's static fields. All engine state is static and shared
 * between tests, so the reset before each one keeps a test's leftovers from reaching the next.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class EngineCoreTest {

    /**
     * Key bits as held in GameEngine.keyState; Level.run sets them for every frame it ticks and
     * clears them afterwards.
     */
    static final int RIGHT = 1 << 11;
    static final int DOWN = 1 << 13;

    @Before
    public void setUp() {
        Level.reset();
    }

    @Test
    public void levelLoadsRoomsSpawnAndActors() throws Exception {
        // Tile (3, 1) of room 0 gets type 3, argument 1, wall edges 2 | 16, height 64, slope 16 in
        // x and -8 in y, in the order Level.tile takes them.
        Level level = new Level().room( 0, 0, 6, 5 ).room( 1536, 0, 4, 4 ).tile( 0, 3, 1, 3, 1, 2 | 16, 64, 16, -8 );
        level.spawn = new int[] { 1, 2, 1, 6 };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        // Hand-built actor section: count 1, then the actor's x 2000, y 300 and z 128, which the
        // test expects back in Actor.actors[0].pos, and the rest of its record; Level.bytes copies
        // level.actors unchanged because actorCount stays 0.
        o.writeShort( 1 );
        o.writeInt( 2000 );
        o.writeInt( 300 );
        o.writeInt( 128 );
        o.write( new byte[] { 4, 0, 1, 1, 0, 1, -4, -4, 0, 4, 4, 8, 1, 0, 0, 0, 10, 0, 0, 1, 0 } );
        // An area count of 1 and six int bounds, laid out as Level.bytes writes its default area.
        o.writeByte( 1 );
        for ( int v : new int[] { 0, 0, 0, 4096, 4096, 1024 } ) {
            o.writeInt( v );
        }
        o.writeInt( 0 );
        o.write( new byte[] { 0, 1, 0, 1, 1, 8 } );
        level.actors = b.toByteArray();
        Ball ball = level.load();

        assertEquals( 6, GameEngine.roomWidth[0] );
        assertEquals( 1536, GameEngine.roomOrigin[1][0] );
        assertEquals( 3, GameEngine.tileTypeAt( 0, 3 * 256 + 10, 256 + 10 ) );
        assertEquals( 1, GameEngine.tileArgAt( 0, 3 * 256 + 10, 256 + 10 ) );
        assertTrue( GameEngine.isLedgeTile( 0, 3 * 256, 256 ) );
        assertEquals( 64, GameEngine.heightAt( 0, 3 * 256 + 128, 256 + 128 ) );
        // The point lies 127 past the tile's centre in both x and y, so the expected height is 64
        // + (16 - 8) * 127 / 256 = 64 + 3 = 67 with integer division.
        assertEquals( 64 + ( 16 - 8 ) * 127 / 256, GameEngine.heightAt( 0, 3 * 256 + 255, 256 + 255 ) );
        assertEquals( 1, ball.room );
        // Spawn {1, 2, 1, 6} gives room 1, tile (2, 1), direction 6: x = 1536 + 2 * 256 + 128 =
        // 2176, y = 256 + 128 = 384, z = 128 above a floor of height 0.
        assertArrayEquals( new int[] { 1536 + 2 * 256 + 128, 256 + 128, 128 }, ball.pos );
        assertEquals( 6, ball.direction );
        assertEquals( 1, Actor.actorCount );
        assertEquals( 10, Actor.actors[0].type );
        assertArrayEquals( new int[] { 2000, 300, 128 }, Actor.actors[0].pos );
        assertNotNull( Actor.areaBounds );
    }

    @Test
    public void directionKeysRollTheBallOverTheFloor() throws Exception {
        Ball ball = new Level().room( 0, 0, 8, 8 ).load();
        int[] start = GameEngine.cloneVec( ball.pos );
        Level.run( 8, RIGHT );
        // view 0 turns screen right into +x and -y
        assertTrue( ball.pos[0] > start[0] + 100 );
        assertTrue( ball.pos[1] < start[1] - 100 );
        assertEquals( 128, ball.pos[2] );
        // Two hundred frames with no key held must bring the ball to rest along x.
        Level.run( 200, 0 );
        assertEquals( 0, ball.velocity[0] );
    }

    @Test
    public void aSlopePullsTheBallDownhill() throws Exception {
        Level level = new Level().room( 0, 0, 6, 6 );
        for ( int ty = 0; ty < 6; ty++ ) {
            for ( int tx = 0; tx < 6; tx++ ) {
                // Each tile in column tx has height tx * 64, so the floor rises 64 per tile toward
                // +x, and the ball, spawned on tile (4, 3) with no keys held, must roll toward -x.
                level.tile( 0, tx, ty, 1, 32, 0, tx * 64, 64, 0 );
            }
        }
        level.spawn = new int[] { 0, 4, 3, 0 };
        Ball ball = level.load();
        int x = ball.pos[0];
        Level.run( 20, 0 );
        assertTrue( ball.velocity[0] < 0 );
        assertTrue( ball.pos[0] < x - 100 );
        assertEquals( GameEngine.heightAt( 0, ball.pos[0], ball.pos[1] ) + 128, ball.pos[2], 16 );
    }

    @Test
    public void aWallStopsTheBall() throws Exception {
        Level level = new Level().room( 0, 0, 8, 8 );
        for ( int ty = 0; ty < 8; ty++ ) {
            // Column 4 gets wall edges 2 on every row; the ball starts on tile (2, 4) and is
            // pushed toward +x for 40 frames, and must reach x 1024 yet never 5 * 256 = 1280.
            level.tile( 0, 4, ty, 1, 32, 2, 0, 0, 0 );
        }
        level.spawn = new int[] { 0, 2, 4, 0 };
        Ball ball = level.load();
        for ( int i = 0; i < 40; i++ ) {
            Level.run( 1, RIGHT | DOWN );
            assertTrue( ball.pos[0] < 5 * 256 );
        }
        assertTrue( ball.pos[0] >= 4 * 256 );
    }

    @Test
    public void aWallOverTheVoidCatchesTheBallInControlMode0() throws Exception {
        Ball ball = Level.ledge().load();
        boolean caught = false;
        for ( int i = 0; i < 60 && !caught; i++ ) {
            // Keys are held for the first 6 frames only, after which the ball runs on toward the
            // ledge column at x = 4 on its own speed.
            Level.run( 1, i < 6 ? RIGHT | DOWN : 0 );
            caught = ball.anim >= 6 && ball.anim <= 9;
        }
        assertTrue( caught );
        assertEquals( 1, ball.moveState );
    }

    @Test
    public void rollingOffAnEdgeDropsAndRespawnsTheBall() throws Exception {
        Level level = new Level().room( 0, 0, 8, 8 );
        for ( int ty = 0; ty < 8; ty++ ) {
            // Columns 6 and 7 are lowered to height -2048, leaving a drop past column 5.
            level.tile( 0, 6, ty, 0, 0, 0, -2048, 0, 0 );
            level.tile( 0, 7, ty, 0, 0, 0, -2048, 0, 0 );
        }
        level.spawn = new int[] { 0, 3, 4, 0 };
        Ball ball = level.load();
        int[] spawn = GameEngine.cloneVec( ball.pos );
        boolean fell = false;
        int lowest = spawn[2];
        // The loop ends once the ball has fallen at least once and moveState is back at 1, or
        // after 200 frames; lowest keeps the least z seen, so the test can tell the ball went
        // below floor level before it returned exactly to the spawn position.
        for ( int i = 0; i < 200 && !( fell && ball.moveState == 1 ); i++ ) {
            Level.run( 1, i < 10 ? RIGHT | DOWN : 0 );
            fell |= ball.fallen;
            lowest = Math.min( lowest, ball.pos[2] );
        }
        assertTrue( fell );
        assertTrue( lowest < 0 );
        assertFalse( ball.fallen );
        assertArrayEquals( spawn, ball.pos );
    }

    @Test
    public void theActionKeyDashesOnTheGroundButNotInTheAir() throws Exception {
        Level level = new Level().room( 0, 0, 12, 8 );
        level.flags = 1;
        Ball ball = level.load();
        // Lifting the ball 300 above the floor keeps it in the air for the first press of the
        // action key (1 << 14), which must not set brakeTimer; after 30 frames it is down again,
        // and the same press sets brakeTimer to 7 and type to 26.
        ball.pos[2] += 300;
        ball.velocity[0] = 100;
        Level.run( 1, 1 << 14 );
        assertTrue( ball.brakeTimer <= 0 );
        Level.run( 30, 0 );
        ball.velocity[0] = 100;
        Level.run( 1, 1 << 14 );
        assertEquals( 7, ball.brakeTimer );
        assertEquals( 26, ball.type );
    }

    @Test
    public void vectorsUseFixedPointWith256AsOne() {
        int[] v = GameEngine.vec3( 300, 400, 0 );
        GameEngine.normalize( v );
        // Normalizing scales to length 256 and truncates: 0.6 * 256 = 153.6 becomes 153, 0.8 * 256
        // = 204.8 becomes 204.
        assertArrayEquals( new int[] { 153, 204, 0 }, v );
        assertArrayEquals( new int[] { 0, 0, 256 }, GameEngine.slopeNormal( 0, 0 ) );
        int[] n = GameEngine.slopeNormal( 256, 0 );
        // A slope of 256 in x gives a normal at 45 degrees, 256 / √2 = 181.02 truncated to 181;
        // dot divides the product by 256, so (256, 0, 0) · n = 256 * -181 / 256 = -181.
        assertArrayEquals( new int[] { -181, 0, 181 }, n );
        assertEquals( -181, GameEngine.dot( GameEngine.vec3( 256, 0, 0 ), n ) );
        // scaleVec(128, v) multiplies by 128 / 256, halving each component.
        assertArrayEquals( new int[] { -128, 64, 0 }, GameEngine.scaleVec( 128, GameEngine.vec3( -256, 128, 0 ) ) );
        for ( int i = 0; i < 200; i++ ) {
            int r = GameEngine.randRange( -2, 2 );
            assertTrue( r >= -2 && r <= 2 );
        }
    }

    @Test
    public void outsideTheRoomIsVoid() throws Exception {
        new Level().room( 512, 512, 2, 2 ).load();
        // The room spans 512 to 1023 in x and y, two tiles of 256; inside it the type is 1, which
        // Level.room fills with, while x = 500 or y = 1024 lies outside and reads type 0, and the
        // height at x = 1100 is far below any floor.
        assertEquals( 1, GameEngine.tileTypeAt( 0, 600, 600 ) );
        assertEquals( 0, GameEngine.tileTypeAt( 0, 500, 600 ) );
        assertEquals( 0, GameEngine.tileTypeAt( 0, 600, 1024 ) );
        assertTrue( GameEngine.heightAt( 0, 1100, 600 ) < -1000 );
    }
}
