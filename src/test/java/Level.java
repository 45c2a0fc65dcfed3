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
    int[] spawn = { 0, 2, 2, 4 };
    int[][] spawns = {};
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    int objectCount;
    byte[] tail = { 0, 0, 0, 0, 0, 0, 0 };

    // a room of w x h flat floor tiles at world (x, y)
    Level room( int x, int y, int w, int h ) {
        int n = rooms.length;
        rooms = java.util.Arrays.copyOf( rooms, n + 1 );
        tiles = java.util.Arrays.copyOf( tiles, n + 1 );
        rooms[n] = new int[] { x, y, w, h };
        tiles[n] = new int[w * h][];
        for ( int i = 0; i < w * h; i++ ) {
            tiles[n][i] = new int[] { 1, 32, 0, 0, 0, 0 };
        }
        return this;
    }

    // type, argument, wall edges, height, slope x, slope y of one tile
    Level tile( int room, int tx, int ty, int... t ) {
        tiles[room][ty * rooms[room][2] + tx] = t;
        return this;
    }

    Level object( int x, int y, int z, int room, int range, int type, int sub, int... data ) throws IOException {
        DataOutputStream o = new DataOutputStream( objects );
        o.writeInt( x );
        o.writeInt( y );
        o.writeInt( z );
        o.writeByte( room );
        o.write( new byte[] { (byte) range, (byte) range, (byte) range } );
        o.writeByte( type );
        o.writeByte( sub );
        o.writeByte( 0 );
        o.writeByte( data.length );
        for ( int d : data ) {
            o.writeByte( d );
        }
        objectCount++;
        return this;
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
                o.writeShort( t[3] );
                o.writeShort( t[4] );
                o.writeShort( t[5] );
            }
        }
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
        o.write( tail );
        return b.toByteArray();
    }

    Ball load() throws IOException {
        GameEngine.loadLevel( new ByteArrayInputStream( bytes() ) );
        return GameEngine.player;
    }

    // a level with one 8 x 8 room and an object on the ball's spawn tile (3, 3)
    static Ball touch( int type, int sub, int... data ) throws IOException {
        Level level = new Level().room( 0, 0, 8, 8 ).object( 896, 896, 128, 0, 1, type, sub, data );
        level.spawn = new int[] { 0, 3, 3, 0 };
        return level.load();
    }

    // MicroEmulator's device, started once through the real MIDlet, whose loop is then stopped
    static void device() throws Exception {
        if ( org.microemu.device.DeviceFactory.getDevice() == null ) {
            org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "GameMIDlet" } );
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
            GameEngine.keyState = keys;
            GameEngine.tick();
        }
        GameEngine.keyState = 0;
    }
}
