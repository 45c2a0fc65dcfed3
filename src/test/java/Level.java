import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes a level in the README's format for the tests: flat rooms of type-1 tiles that a test
 * then shapes, one spawn point, and any object, platform, path and actor records it adds.
 */
class Level {

    int number = 1;
    int flags;
    int[][] rooms = new int[0][];
    int[][][] tiles = new int[0][][];
    /**
     * The fields are room, tile x, tile y and direction.
     */
    int[] spawn = { 0, 2, 2, 4 };
    /**
     * These are extra checkpoints written after spawn; checkpoint index 1 is spawns[0].
     */
    int[][] spawns = {};
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    int objectCount;
    ByteArrayOutputStream platforms = new ByteArrayOutputStream();
    int platformCount;
    ByteArrayOutputStream paths = new ByteArrayOutputStream();
    int pathCount;
    int[][] events = {};
    // the actor section, written whole, or built by actor() with one area round the room and
    // scripts of (op, frames) pairs
    byte[] actors = { 0, 0 };
    ByteArrayOutputStream actorRecords = new ByteArrayOutputStream();
    int actorCount;
    int[][] scripts = { { 0, 1 } };

    // a room of w x h flat floor tiles at world (x, y)
    Level room( int x, int y, int w, int h ) {
        int n = rooms.length;
        rooms = java.util.Arrays.copyOf( rooms, n + 1 );
        tiles = java.util.Arrays.copyOf( tiles, n + 1 );
        rooms[n] = new int[] { x, y, w, h };
        tiles[n] = new int[w * h][];
        for ( int i = 0; i < w * h; i++ ) {
            // The defaults are type 1, argument 32, no wall edges, height 0 and no slope.
            tiles[n][i] = new int[] { 1, 32, 0, 0, 0, 0 };
        }
        return this;
    }

    // type, argument, wall edges, height, slope x, slope y of one tile
    Level tile( int room, int tx, int ty, int... t ) {
        // Tiles are stored row by row at ty * width + tx. The array replaces the whole tile and
        // needs all six values, because bytes() reads t[0] to t[5].
        tiles[room][ty * rooms[room][2] + tx] = t;
        return this;
    }

    Level object( int x, int y, int z, int room, int range, int type, int sub, int... data ) throws IOException {
        record( objects, x, y, z, room, range, type, sub, data );
        objectCount++;
        return this;
    }

    // a platform of the given kind and size on path, with flags movable, moving, one-shot
    Level platform( int x, int y, int z, int kind, int w, int h, int path, int sx, int sy, int flags, int... links ) throws IOException {
        // A platform record starts with the common object header, using type 7, room 0 and range
        // 0.
        record( platforms, x, y, z, 0, 0, 7, 0 );
        DataOutputStream o = new DataOutputStream( platforms );
        o.writeByte( kind );
        o.writeShort( w );
        o.writeShort( h );
        o.writeByte( path );
        o.writeShort( sx );
        o.writeShort( sy );
        // Bit 0 of flags is movable, bit 1 is moving and bit 2 is one-shot; each is written as its
        // own byte.
        o.write( new byte[] { (byte) ( flags & 1 ), (byte) ( flags >> 1 & 1 ), (byte) ( flags >> 2 & 1 ) } );
        for ( int i = 0; i < 3; i++ ) {
            // There are always three link bytes. Unused slots are written as -1, and any links
            // past the third are dropped.
            o.writeByte( i < links.length ? links[i] : -1 );
        }
        platformCount++;
        return this;
    }

    // an actor that is always active, with boxes A and B (tiles / 8, or null) round it
    Level actor( int x, int y, int z, int type, int anim, int life, int script, int step, int[] a, int[] b, int... data ) throws IOException {
        DataOutputStream o = new DataOutputStream( actorRecords );
        o.writeInt( x );
        o.writeInt( y );
        o.writeInt( z );
        // The last byte says which boxes follow: bit 0 for A and bit 1 for B.
        o.write( new byte[] { (byte) step, (byte) script, (byte) life, 1, 0, (byte) ( ( a != null ? 1 : 0 ) | ( b != null ? 2 : 0 ) ) } );
        for ( int[] box : new int[][] { a, b } ) {
            // A box given here must hold at least six values.
            for ( int i = 0; box != null && i < 6; i++ ) {
                o.writeByte( box[i] );
            }
        }
        o.write( new byte[] { 0, 0, 0, 0, (byte) type, (byte) anim, 0, (byte) data.length } );
        for ( int d : data ) {
            o.writeByte( d );
        }
        actorCount++;
        return this;
    }

    // a path in room 0 through waypoints of x, y, z, acceleration, event
    Level path( int speed, int[]... points ) throws IOException {
        DataOutputStream o = new DataOutputStream( paths );
        o.write( new byte[] { (byte) speed, 0, 0, (byte) points.length } );
        for ( int[] p : points ) {
            o.writeInt( p[0] );
            o.writeInt( p[1] );
            o.writeInt( p[2] );
            o.writeByte( p[3] );
            o.writeByte( p[4] );
        }
        pathCount++;
        return this;
    }

    private static void record( ByteArrayOutputStream b, int x, int y, int z, int room, int range, int type, int sub, int... data ) throws IOException {
        DataOutputStream o = new DataOutputStream( b );
        o.writeInt( x );
        o.writeInt( y );
        o.writeInt( z );
        o.writeByte( room );
        // The same range goes into all three bytes.
        o.write( new byte[] { (byte) range, (byte) range, (byte) range } );
        o.writeByte( type );
        o.writeByte( sub );
        o.writeByte( 0 );
        // The data length is a single byte.
        o.writeByte( data.length );
        for ( int d : data ) {
            o.writeByte( d );
        }
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream( b );
        o.writeByte( number );
        o.writeByte( flags );
        o.writeByte( 0 );
        o.writeByte( rooms.length );
        for ( int r = 0; r < rooms.length; r++ ) {
            o.writeInt( rooms[r][0] );
            o.writeInt( rooms[r][1] );
            o.writeByte( rooms[r][2] );
            o.writeByte( rooms[r][3] );
            for ( int[] t : tiles[r] ) {
                o.writeByte( t[0] );
                o.writeByte( t[1] );
                o.writeByte( t[2] );
                // Type, argument and wall edges are single bytes. Height and slopes are shorts, so
                // -2048 fits.
                o.writeShort( t[3] );
                o.writeShort( t[4] );
                o.writeShort( t[5] );
            }
        }
        // The count includes the main spawn, which is always written first.
        o.writeByte( 1 + spawns.length );
        for ( int s : spawn ) {
            o.writeByte( s );
        }
        for ( int[] sp : spawns ) {
            for ( int s : sp ) {
                o.writeByte( s );
            }
        }
        o.writeShort( objectCount );
        o.write( objects.toByteArray() );
        o.writeShort( platformCount );
        o.write( platforms.toByteArray() );
        o.writeShort( pathCount );
        o.write( paths.toByteArray() );
        o.writeByte( events.length );
        for ( int[] e : events ) {
            for ( int v : e ) {
                o.writeShort( v );
            }
        }
        // Without actor() calls, the actors bytes are written as they are; the default { 0, 0 } is
        // a zero short count.
        if ( actorCount == 0 ) {
            o.write( actors );
            return b.toByteArray();
        }
        o.writeShort( actorCount );
        o.write( actorRecords.toByteArray() );
        o.writeByte( 1 );
        // This is the one area, reaching 65536 past the origin on every axis.
        for ( int v : new int[] { -65536, -65536, -65536, 65536, 65536, 65536 } ) {
            o.writeInt( v );
        }
        o.writeInt( 0 );
        o.writeShort( scripts.length );
        for ( int[] sc : scripts ) {
            o.writeShort( sc.length / 2 );
            for ( int v : sc ) {
                o.writeByte( v );
            }
        }
        return b.toByteArray();
    }

    Ball load() throws Exception {
        // The device must be up before a level loads.
        device();
        GameEngine.loadLevel( new ByteArrayInputStream( bytes() ) );
        return GameEngine.player;
    }

    // clears what an earlier test may have left in the statics; tips are taken as seen; the same random numbers each run
    static void reset() {
        // A fixed seed makes randRange give the same numbers in every run.
        GameEngine.rand.setSeed( 1 );
        GameEngine.controlMode = 0;
        GameEngine.inputLocked = false;
        GameEngine.paused = false;
        GameEngine.tutorialMode = false;
        GameEngine.hideMessage();
        GameEngine.clearKeys();
        GameEngine.screen = 0;
        // With tipShown set, no tip interrupts the frames a test plays.
        GameEngine.tipShown = true;
        Ball.blinkTimer = 0;
        Ball.touchState = 0;
        Actor.lockCamera = false;
        Actor.attackEnabled = true;
        Actor.holdTimer = 0;
        Actor.fadeTimer = 0;
        Actor.introPlayed = false;
    }

    // an 8 x 8 room whose column x = 4 is a ledge over the void at x = 5, the ball at (3, 4)
    static Level ledge() {
        Level level = new Level().room( 0, 0, 8, 8 );
        for ( int ty = 0; ty < 8; ty++ ) {
            level.tile( 0, 4, ty, 1, 32, 2 | 16, 0, 0, 0 );
            level.tile( 0, 5, ty, 0, 0, 0, -2048, 0, 0 );
        }
        level.spawn = new int[] { 0, 3, 4, 0 };
        return level;
    }

    // a level with one 8 x 8 room and an object on the ball's spawn tile (3, 3)
    static Ball touch( int type, int sub, int... data ) throws Exception {
        // 896 = 3 * 256 + 128 is the centre of tile (3, 3). The object has z 128 and range 1.
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, type, sub, data );
        level.spawn = new int[] { 0, 3, 3, 0 };
        return level.load();
    }

    // MicroEmulator's device, started once through the real MIDlet, whose loop is then stopped
    static void device() throws Exception {
        // The device starts once per JVM; later calls find it and return.
        if ( org.microemu.device.DeviceFactory.getDevice() == null ) {
            org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "GameMIDlet" } );
            // This waits up to 50 * 100 ms for the game loop to run, then clears running so that
            // only tick() calls from the tests advance the game.
            for ( int i = 0; i < 50 && !GameEngine.running; i++ ) {
                Thread.sleep( 100 );
            }
            GameEngine.running = false;
            Thread.sleep( 200 );
        }
    }

    // runs n frames, each drawn as the game draws it
    static Image play( int frames, int keys ) throws Exception {
        device();
        // The drawing target is 320 x 240.
        Image screen = Image.createImage( 320, 240 );
        for ( int i = 0; i < frames; i++ ) {
            run( 1, keys );
            new GameEngine().paint( screen.getGraphics() );
        }
        return screen;
    }

    // runs n frames with the given keys held
    static void run( int frames, int keys ) {
        for ( int i = 0; i < frames; i++ ) {
            // The keys are held for each of the n frames and cleared afterwards, so they do not
            // stay pressed into the next call.
            GameEngine.keyState = keys;
            GameEngine.tick();
        }
        GameEngine.keyState = 0;
    }
}
