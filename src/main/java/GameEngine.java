import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hub of the game: level data, tile map, vector maths, input, camera, drawing and the frame
 * loop. Everything the objects use is static; the one instance is the Canvas on the display.
 */
public class GameEngine extends Canvas implements Runnable {

    public static final int SCREEN_W = 320;
    public static final int SCREEN_H = 240;

    // level stream
    static DataInputStream in;

    // level
    public static int levelNumber;
    public static int levelFlags;
    public static int viewRotation;
    public static int stageId;
    public static int stageMode;
    public static int[][] roomOrigin;
    public static int[] roomWidth;
    public static int[] roomHeight;
    // per room, 6 ints a tile (type, argument, wall edges, height, slope x, slope y), row by row
    static int[][] tiles;
    public static int[][] spawnPoints;

    public static Ball player;
    public static ExtendedObject[] objects = new ExtendedObject[0];
    // null when the level has no platforms
    public static Platform[] platforms;
    public static int platformCount;
    public static int[][][] pathPoints = new int[0][][];
    // per path: speed, start room, end room; per waypoint: acceleration and event index
    static int[][] pathData;
    static int[][] waypointData;
    // per event: kind, value, three parameters
    static int[][] events;

    // frame tables and sprites
    public static int[][] frameCounts = new int[128][];
    static int[] frameTicks = new int[128];
    public static byte[][] hitOffsets = new byte[128][];
    static Image[] sheets = new Image[128];
    static int[] variants = new int[64];

    // input
    static int keyState;
    /**
     * Collects presses since the last poll, so a tap shorter than a frame is still seen.
     */
    static int keyLatch;
    static int keys;
    public static int inputX;
    public static int inputY;
    public static boolean inputLocked;
    public static int controlMode;
    public static boolean invincibleCheat;
    public static boolean invincibleApplied;

    // camera
    public static int originX = SCREEN_W / 2;
    /**
     * Projected points are relative to this centre; toScreen adds it back along with the camera.
     */
    public static int originY = SCREEN_H / 2;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraReset;
    public static int[] screenBox = new int[4];
    public static Fx focusItem;

    // game state
    public static int gameState;
    public static boolean paused;
    public static boolean busy;
    public static int collectedCount;
    public static int switchMask;
    public static Fx switchUser;
    public static Fx[] pendingList;
    public static int pendingCount;
    public static boolean moveEnabled;
    public static int moveLimit;
    public static boolean moveFinished;
    public static boolean warping;
    public static int[] warpPos;
    public static int warpTarget;
    static int warpTimer;
    public static boolean gateOpen;
    public static boolean eventsEnabled = true;
    public static int blinkCounter;
    public static int blinkHold;
    public static boolean bossPresent;
    public static int bossIndex;
    public static int levelFlag;
    public static boolean dialogPending;
    public static boolean dialogReady;
    public static int[] dialogArgs;
    public static int[] energy = new int[3];
    public static boolean hudDirty;
    public static int[] hudTiles = new int[128];

    static {
        for ( int i = 0; i < hudTiles.length; i++ ) {
            // Starts as the identity map, i to i.
            hudTiles[i] = i;
        }
    }

    // messages, tutorial and sound
    public static boolean tutorialMode;
    public static boolean tutorialPrompt;
    public static int tutorialTimer;
    public static boolean hintShown;
    public static boolean tipPending;
    public static boolean tipShown;
    public static int tipCount;
    public static boolean bubbleDisabled;
    public static int soundCooldown;
    static int messageId = -1;
    static int messageTimer;
    static String[] texts;
    static int screenParam;
    static int screenState;
    static int fadeTimer;
    static int fadeLength;
    static int flashTimer;
    static int focusTimer;
    static Image hud;
    static int[] hudShown = new int[8];
    static int screen;
    static int timer;
    static int lastSound = -1;
    static int lastTune = -1;

    // effects: position, step, sheet, ticks left, moving ticks left
    static int[][] effects = new int[64][];
    // hazards (shots, flames, falling fire, waves, orbits): position, step, half size, ticks left
    // (-1 for ever), colour (below 0: the sheet), orbit state (-1: none), orbit centre, angle,
    // speed, pending event, its code, group (the first hazard of a wave), ticks left falling
    static int[][] hazards = new int[128][];
    static boolean battle;

    static final Random rand = new Random();
    static boolean running;

    // ------------------------------------------------------------------ level stream

    public static byte readByte() throws java.io.IOException {
        return in.readByte();
    }

    public static short readShort() throws java.io.IOException {
        return in.readShort();
    }

    public static int readInt() throws java.io.IOException {
        return in.readInt();
    }

    public static void readBytes( byte[] b ) throws java.io.IOException {
        in.readFully( b );
    }

    /**
     * Reads a level in the format the README gives: header, rooms, spawn points, objects,
     * platforms, paths, then the actor section. The ball is created once the map is known.
     */
    public static void loadLevel( InputStream stream ) throws java.io.IOException {
        loadTables();
        in = new DataInputStream( stream );
        levelNumber = readByte();
        stageId = levelNumber;
        levelFlags = readByte() & 0xFF;
        viewRotation = readByte();
        // Counts read with readByte are signed, so rooms and spawn points stay at 127 or fewer;
        // widths, heights and the event count use & 0xFF for up to 255.
        int rooms = readByte();
        roomOrigin = new int[rooms][2];
        roomWidth = new int[rooms];
        roomHeight = new int[rooms];
        tiles = new int[rooms][];
        for ( int r = 0; r < rooms; r++ ) {
            roomOrigin[r][0] = readInt();
            roomOrigin[r][1] = readInt();
            roomWidth[r] = readByte() & 0xFF;
            roomHeight[r] = readByte() & 0xFF;
            // Six ints a tile: a 10 by 8 room takes 480.
            int[] t = tiles[r] = new int[roomWidth[r] * roomHeight[r] * 6];
            for ( int i = 0; i < t.length; i += 6 ) {
                t[i] = readByte() & 0xFF;
                t[i + 1] = readByte() & 0xFF;
                t[i + 2] = readByte() & 0xFF;
                t[i + 3] = readShort();
                t[i + 4] = readShort();
                t[i + 5] = readShort();
            }
        }
        spawnPoints = new int[readByte()][4];
        for ( int i = 0; i < spawnPoints.length; i++ ) {
            for ( int j = 0; j < 4; j++ ) {
                spawnPoints[i][j] = readByte() & 0xFF;
            }
        }
        objects = new ExtendedObject[readShort()];
        for ( int i = 0; i < objects.length; i++ ) {
            ExtendedObject o = objects[i] = new ExtendedObject();
            readRecord( o );
            o.loadHitBox();
            o.priority = o.priorityOf();
            o.reset();
            o.depth = depthOf( o.pos );
            // types 8 and 19 (a reveal target, sub 0 or 3) are drawn as parts: data holds tile
            // offsets x, y from pos
            if ( o.type == 8 || o.type == 19 && ( o.anim == 0 || o.anim == 3 ) ) {
                o.parts = new int[o.data.length / 2][];
                for ( int j = 0; j < o.parts.length; j++ ) {
                    // Data bytes are signed tile offsets and << 8 turns them into world units, so
                    // (2, -1) is +512 in x and -256 in y.
                    int[] p = Fx.projectPos( vec3( o.pos[0] + ( o.data[j * 2] << 8 ), o.pos[1] + ( o.data[j * 2 + 1] << 8 ), o.pos[2] ) );
                    // The points include originX and originY but no camera. They are fixed here,
                    // so they do not follow the object later.
                    o.parts[j] = new int[] { p[0] + originX, p[1] + originY };
                }
            }
        }
        platformCount = readShort();
        // With no platforms the array is null; the loops here run on platformCount, so they never
        // touch it.
        platforms = platformCount > 0 ? new Platform[platformCount] : null;
        for ( int i = 0; i < platformCount; i++ ) {
            Platform p = platforms[i] = new Platform();
            readRecord( p );
            copyVec( p.home, p.pos );
            p.kind = readByte() & 0xFF;
            p.width = readShort();
            p.height = readShort();
            p.pathId = readByte();
            p.slopeX = readShort();
            p.slopeY = readShort();
            p.movable = readByte() != 0;
            p.moving = readByte() != 0;
            p.oneShot = readByte() != 0;
            for ( int j = 0; j < 3; j++ ) {
                p.links[j] = readByte();
            }
            p.reset();
        }
        int paths = readShort();
        pathPoints = new int[paths][][];
        pathData = new int[paths][3];
        waypointData = new int[paths][];
        for ( int i = 0; i < paths; i++ ) {
            for ( int j = 0; j < 3; j++ ) {
                pathData[i][j] = readByte();
            }
            int n = readByte() & 0xFF;
            pathPoints[i] = new int[n][3];
            waypointData[i] = new int[n * 2];
            for ( int j = 0; j < n; j++ ) {
                for ( int k = 0; k < 3; k++ ) {
                    pathPoints[i][j][k] = readInt();
                }
                waypointData[i][j * 2] = readByte();
                waypointData[i][j * 2 + 1] = readByte();
            }
        }
        events = new int[readByte() & 0xFF][5];
        for ( int i = 0; i < events.length; i++ ) {
            for ( int j = 0; j < 5; j++ ) {
                events[i][j] = readShort();
            }
        }
        // enqueue checks no bounds, so there is at most one pending entry per object.
        pendingList = new Fx[objects.length];
        pendingCount = 0;
        moveEnabled = true;
        moveLimit = 1;
        moveFinished = false;
        tutorialMode = ( levelFlags & 2 ) != 0;
        tutorialPrompt = tutorialMode;
        // 30 frames is 1.5 seconds at the loop's 20 frames a second.
        tutorialTimer = tutorialMode ? 30 : 0;
        // tipShown is not reset here, so the tip is offered only until it has been shown once.
        tipPending = tutorialMode && !tipShown;
        hintShown = false;
        gameState = tutorialMode ? 3 : 0;
        screen = 0;
        messageId = -1;
        fadeTimer = 0;
        flashTimer = 0;
        timer = 0;
        energy[0] = energy[1] = energy[2] = 3;
        warping = false;
        warpTimer = 0;
        gateOpen = false;
        effects = new int[64][];
        hazards = new int[128][];
        battle = false;
        // The ball comes after the map and before the actors; the camera is centred last because
        // it reads the ball's screen position.
        player = new Ball();
        player.bubbleEnabled = tutorialMode && !bubbleDisabled;
        Actor.clearAll();
        Actor.loadAll();
        centerCamera();
    }

    // The record head shared by objects and platforms, in the order of the actor record's tail.
    private static void readRecord( Fx o ) throws java.io.IOException {
        for ( int j = 0; j < 3; j++ ) {
            o.pos[j] = readInt();
        }
        o.room = readByte();
        readBytes( o.rangeBytes );
        o.type = readByte();
        o.startAnim = o.anim = readByte();
        o.frameStep = readByte();
        int n = readByte() & 0xFF;
        // With a count of 0, data keeps its previous value (null on a new object).
        if ( n > 0 ) {
            o.data = new byte[n];
            readBytes( o.data );
        }
    }

    // ------------------------------------------------------------------ tile map

    private static int tileBase( int room, int x, int y ) {
        // The shift floors, so a point just left of or above the origin gives -1, not tile 0, and
        // falls outside.
        int tx = ( x - roomOrigin[room][0] ) >> 8;
        int ty = ( y - roomOrigin[room][1] ) >> 8;
        if ( tx < 0 || ty < 0 || tx >= roomWidth[room] || ty >= roomHeight[room] ) {
            return -1;
        }
        return ( ty * roomWidth[room] + tx ) * 6;
    }

    private static int tileField( int room, int x, int y, int field ) {
        int i = tileBase( room, x, y );
        // Outside the room every field reads 0: type 0, no edges, no ledge, no slope.
        return i < 0 ? 0 : tiles[room][i + field];
    }

    public static int tileTypeAt( int room, int x, int y ) {
        return tileField( room, x, y, 0 );
    }

    public static int tileArgAt( int room, int x, int y ) {
        return tileField( room, x, y, 1 );
    }

    // Edge bits: 1 = -y, 2 = +x, 4 = +y, 8 = -x. On a tile flagged 16 those edges are ledges
    // that catch the ball; on any other tile they are walls that block it.
    public static int wallEdges( int room, int x, int y ) {
        return tileField( room, x, y, 2 ) & 15;
    }

    public static boolean isLedgeTile( int room, int x, int y ) {
        return ( tileField( room, x, y, 2 ) & 16 ) != 0;
    }

    public static boolean isSpecialTile( int room, int x, int y ) {
        int t = tileTypeAt( room, x, y );
        return t != 0 && t != 1;
    }

    /**
     * The tile's height is at its centre; its slopes are the rise across one tile in x and y.
     * Outside the room the ground lies far below.
     */
    public static int heightAt( int room, int x, int y ) {
        int i = tileBase( room, x, y );
        if ( i < 0 ) {
            return -4096;
        }
        int[] t = tiles[room];
        // fx and fy run from -128 to 127 around the tile centre.
        int fx = ( ( x - roomOrigin[room][0] ) & 255 ) - 128;
        int fy = ( ( y - roomOrigin[room][1] ) & 255 ) - 128;
        // The + binds before >>, so both slopes are summed and then scaled. Height 512 with slope
        // x 256 at fx = 127 gives 512 + 127 = 639.
        return t[i + 3] + ( t[i + 4] * fx + t[i + 5] * fy >> 8 );
    }

    public static int[] normalAt( int room, int x, int y ) {
        return slopeNormal( tileField( room, x, y, 4 ), tileField( room, x, y, 5 ) );
    }

    // The unit (256) normal of a surface that rises sx in x and sy in y across one tile.
    public static int[] slopeNormal( int sx, int sy ) {
        // A plane rising sx and sy a tile has normal (-sx, -sy, 256); sx = 256 normalizes to
        // (-181, 0, 181).
        int[] n = vec3( -sx, -sy, 256 );
        if ( sx != 0 || sy != 0 ) {
            normalize( n );
        }
        else {
            // A flat tile skips the square root; n is already (0, 0, 256).
            n[2] = 256;
        }
        return n;
    }

    public static int[] toWorld( int room, int tx, int ty, int z ) {
        // +128 puts the point at the tile centre, and z counts from 128 above the ground there.
        int x = roomOrigin[room][0] + ( tx << 8 ) + 128;
        int y = roomOrigin[room][1] + ( ty << 8 ) + 128;
        return vec3( x, y, heightAt( room, x, y ) + 128 + z );
    }

    // The draw-sort depth: the third column of the projection, larger nearer the viewer.
    public static int depthOf( int[] p ) {
        return p[0] * Fx.PROJECTION[2] + p[1] * Fx.PROJECTION[5] + p[2] * Fx.PROJECTION[8] >> 12;
    }

    // ------------------------------------------------------------------ vectors (256 = 1.0)

    public static int[] vec3( int x, int y, int z ) {
        return new int[] { x, y, z };
    }

    public static int[] cloneVec( int[] v ) {
        return vec3( v[0], v[1], v[2] );
    }

    public static void copyVec( int[] dst, int[] src ) {
        System.arraycopy( src, 0, dst, 0, 3 );
    }

    public static void setVec( int[] v, int x, int y, int z ) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static int[] addVec( int[] a, int[] b ) {
        return vec3( a[0] + b[0], a[1] + b[1], a[2] + b[2] );
    }

    public static void addVec( int[] a, int[] b, int[] out ) {
        setVec( out, a[0] + b[0], a[1] + b[1], a[2] + b[2] );
    }

    public static int[] subVec( int[] a, int[] b ) {
        return vec3( a[0] - b[0], a[1] - b[1], a[2] - b[2] );
    }

    public static void applyOffset( int[] pos, int[] prev, int[] out ) {
        setVec( out, pos[0] - prev[0], pos[1] - prev[1], pos[2] - prev[2] );
    }

    public static int[] scaleVec( int s, int[] v ) {
        return vec3( s * v[0] >> 8, s * v[1] >> 8, s * v[2] >> 8 );
    }

    /**
     * >> 8 rounds toward minus infinity: scaleValue(1, 128) is 0 but scaleValue(-1, 128) is -1.
     */
    public static int scaleValue( int v, int s ) {
        return v * s >> 8;
    }

    public static int dot( int[] a, int[] b ) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] >> 8;
    }

    public static int dotXY( int[] a, int[] b ) {
        return a[0] * b[0] + a[1] * b[1] >> 8;
    }

    /**
     * The double estimate can be off for large v; the two loops settle on the floor of the root.
     */
    public static int sqrt( long v ) {
        if ( v <= 0 ) {
            return 0;
        }
        long r = (long) Math.sqrt( (double) v );
        while ( r * r > v ) {
            r--;
        }
        while ( ( r + 1 ) * ( r + 1 ) <= v ) {
            r++;
        }
        return (int) r;
    }

    public static int distance( int dx, int dy, int dz ) {
        // Squares go through long because a gap of 65536 (256 tiles) squared already exceeds int.
        return sqrt( (long) dx * dx + (long) dy * dy + (long) dz * dz );
    }

    public static int lengthXY( int x, int y ) {
        return distance( x, y, 0 );
    }

    // Scales v to length 256 in place; a zero vector stays zero.
    public static void normalize( int[] v ) {
        int len = distance( v[0], v[1], v[2] );
        if ( len > 0 ) {
            // Division truncates, so the length can fall short of 256: (3, 4, 0) becomes (153,
            // 204, 0).
            setVec( v, v[0] * 256 / len, v[1] * 256 / len, v[2] * 256 / len );
        }
    }

    public static void normalizeXY( int[] v ) {
        int len = lengthXY( v[0], v[1] );
        if ( len > 0 ) {
            v[0] = v[0] * 256 / len;
            v[1] = v[1] * 256 / len;
        }
    }

    public static int clampVel( int v, int max ) {
        return v > max ? max : v < -max ? -max : v;
    }

    public static void polarVec( int r, int deg, int[] out ) {
        double a = Math.toRadians( deg );
        // The angle is in degrees and the cast truncates, so r = 256 at 45 degrees gives (181,
        // 181); out[2] is left as it was.
        out[0] = (int) ( r * Math.cos( a ) );
        out[1] = (int) ( r * Math.sin( a ) );
    }

    public static int[] lerpVec3( int[] from, int[] to, int i, int n ) {
        int[] d = subVec( to, from );
        // i = 0 gives from and i = n gives to; n must not be 0.
        return vec3( from[0] + d[0] * i / n, from[1] + d[1] * i / n, from[2] + d[2] * i / n );
    }

    /**
     * Steers vel toward target: the wanted velocity points at the target with length speed, and
     * vel moves blend/256 of the way to it, at least 1 either way, so it gets there.
     */
    public static void lerpVec( int[] pos, int[] vel, int[] target, int speed, int blend ) {
        int[] want = subVec( target, pos );
        normalize( want );
        for ( int i = 0; i < 3; i++ ) {
            int d = ( want[i] * speed >> 8 ) - vel[i];
            // Arithmetic shift rounds toward minus infinity, so negating around it rounds the
            // step's size up either way. With blend 64, d = 3 gives 0 plainly but 1 here, and d =
            // 0 gives 0.
            vel[i] += d > 0 ? -( -d * blend >> 8 ) : d * blend >> 8;
        }
    }

    public static boolean canReach( int[] a, int[] b, int r ) {
        return distance( a[0] - b[0], a[1] - b[1], a[2] - b[2] ) <= r;
    }

    // inclusive at both ends
    public static int randRange( int lo, int hi ) {
        // Masking the sign bit keeps the remainder at 0 or more; lo must not exceed hi, which
        // randLimit ensures.
        return lo + ( rand.nextInt() & 0x7FFFFFFF ) % ( hi - lo + 1 );
    }

    public static int randLimit( int a, int b ) {
        return randRange( Math.min( a, b ), Math.max( a, b ) );
    }

    // ------------------------------------------------------------------ frame tables and sprites

    /**
     * Reads /frames.txt: a line a sprite sheet with its id, number of animations, frames an
     * animation, ticks a frame and the sprite bounds left, top, right, bottom.
     */
    static void loadTables() throws java.io.IOException {
        // Sheet 0 serves as the loaded flag, so frames.txt must list it or the file is parsed
        // again on each level.
        if ( frameCounts[0] != null ) {
            return;
        }
        String text = resourceText( "/frames.txt" );
        int[] v = new int[8];
        int n = 0;
        int num = 0;
        boolean inNum = false;
        boolean neg = false;
        // One step past the end acts as a final newline, so a last line without one still counts.
        for ( int i = 0; i <= text.length(); i++ ) {
            char c = i < text.length() ? text.charAt( i ) : '\n';
            if ( c >= '0' && c <= '9' ) {
                num = num * 10 + c - '0';
                inNum = true;
            }
            else if ( c == '-' ) {
                neg = true;
            }
            else {
                if ( inNum ) {
                    // A minus anywhere before a number makes it negative; any other character ends
                    // the number.
                    v[n++] = neg ? -num : num;
                }
                num = 0;
                inNum = false;
                neg = false;
                // Only lines of exactly eight numbers are used; v holds no more than eight.
                if ( c == '\n' && n == 8 ) {
                    // Every animation of a sheet gets the same frame count. For example, "3 2 4 5
                    // -8 -16 8 0" is sheet 3 with two animations of four frames, five ticks a
                    // frame, and bounds -8, -16 to 8, 0.
                    frameCounts[v[0]] = new int[v[1]];
                    for ( int a = 0; a < v[1]; a++ ) {
                        frameCounts[v[0]][a] = v[2];
                    }
                    frameTicks[v[0]] = v[3];
                    // Bounds are kept as bytes, so each lies in -128 to 127.
                    hitOffsets[v[0]] = new byte[] { (byte) v[4], (byte) v[5], (byte) v[6], (byte) v[7] };
                }
                if ( c == '\n' ) {
                    n = 0;
                }
            }
        }
    }

    public static int getFrameId( int type, int anim, int step ) {
        return step;
    }

    public static int getFrameDuration( int type, int anim, int step ) {
        return frameTicks[type];
    }

    public static void setVariant( int slot, int value ) {
        variants[slot] = value;
    }

    public static int getVariant( int slot ) {
        return variants[slot];
    }

    public static Image loadImage( String path, int index ) throws java.io.IOException {
        return Image.createImage( path );
    }

    public static Image imageFor( int sheet ) {
        if ( sheets[sheet] == null ) {
            try {
                sheets[sheet] = loadImage( "/s" + sheet + ".png", 0 );
            }
            catch ( Exception e ) {
                // A failed load is not cached, so it is tried again on the next call.
                return null;
            }
        }
        return sheets[sheet];
    }

    // Draws a sheet's sprite with its bounds from hitOffsets around the screen point (x, y).
    public static void drawSprite( Graphics g, int sheet, int x, int y, int frame ) {
        Image img = imageFor( sheet );
        if ( img != null && hitOffsets[sheet] != null ) {
            // Only the left and top bounds place the image; frame does not pick a part of it.
            g.drawImage( img, x + hitOffsets[sheet][0], y + hitOffsets[sheet][1], Graphics.LEFT | Graphics.TOP );
        }
    }

    public static void setDrawLayer( Graphics g, int layer ) {
        resetClip( g );
    }

    public static void setDrawMode( int mode, int layer ) {
    }

    public static void resetClip( Graphics g ) {
        g.setClip( 0, 0, SCREEN_W, SCREEN_H );
    }

    public static boolean boxesOverlap( int[] a, int[] b ) {
        // Boxes are left, top, right, bottom, and edges count, so touching boxes overlap.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // ------------------------------------------------------------------ input

    public static boolean isKeyDown( int mask ) {
        return !inputLocked && ( keys & mask ) != 0;
    }

    public static void clearKeys() {
        keys = 0;
        keyState = 0;
        keyLatch = 0;
    }

    /**
     * Bit n is number key n, bits 10 to 13 are left, right, up and down, bit 14 is fire. The
     * direction keys and the number keys around 5 give the roll input, 256 a key.
     */
    static void pollKeys() {
        // The latch keeps a press that was released before this frame visible for one frame; it is
        // cleared after each read.
        keys = keyState | keyLatch;
        keyLatch = 0;
        // While locked, inputX and inputY keep the values from the last unlocked frame.
        if ( inputLocked ) {
            return;
        }
        // 0xA48 is keys 3, 6, 9 and right; 0x492 is keys 1, 4, 7 and left. So key 9 gives x = 256,
        // and left with right gives x = 0.
        inputX = ( ( keys & 0xA48 ) != 0 ? 256 : 0 ) - ( ( keys & 0x492 ) != 0 ? 256 : 0 );
        // 0x2380 is keys 7, 8, 9 and down; 0x100E is keys 1, 2, 3 and up. Keys 0 and 5 give no
        // direction.
        inputY = ( ( keys & 0x2380 ) != 0 ? 256 : 0 ) - ( ( keys & 0x100E ) != 0 ? 256 : 0 );
    }

    int keyBit( int keyCode ) {
        // Number keys are tested first, so a number key that also maps to a game action keeps its
        // number bit.
        if ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ) {
            return 1 << ( keyCode - KEY_NUM0 );
        }
        switch ( getGameAction( keyCode ) ) {
            case LEFT:
                return 1 << 10;
            case RIGHT:
                return 1 << 11;
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
        }
        return 0;
    }

    protected void keyPressed( int keyCode ) {
        keyState |= keyBit( keyCode );
        keyLatch |= keyBit( keyCode );
    }

    protected void keyReleased( int keyCode ) {
        keyState &= ~keyBit( keyCode );
    }

    // ------------------------------------------------------------------ camera

    // Mode n above 0 shows the target for n seconds; the camera follows the ball at other times.
    public static void setFocus( Fx target, int mode ) {
        focusItem = target;
        // At 20 frames a second, mode 3 shows the target for 60 frames; a mode of 0 or less keeps
        // the ball in view.
        focusTimer = mode * 20;
    }

    public static void centerCamera() {
        Fx f = focusTimer > 0 ? focusItem : player;
        cameraX = f.screenX - SCREEN_W / 2;
        cameraY = f.screenY - SCREEN_H / 2;
    }

    public static void resetCamera() {
        focusItem = null;
        centerCamera();
        cameraReset = false;
    }

    // The camera closes a quarter of the way to its target each frame.
    static void updateCamera() {
        // The focus is dropped on the frame its timer runs out.
        if ( focusTimer > 0 && --focusTimer == 0 ) {
            focusItem = null;
        }
        Fx f = focusTimer > 0 ? focusItem : player;
        // an open intro dialog shows its point
        int[] t = dialogArgs != null ? Fx.projectPos( dialogArgs ) : new int[] { f.screenX - originX, f.screenY - originY };
        // Division by 4 truncates, so the camera stops short: a 10 pixel gap closes by 2, 2, 1, 1,
        // 1 and rests 3 pixels off.
        cameraX += ( t[0] + originX - SCREEN_W / 2 - cameraX ) / 4;
        cameraY += ( t[1] + originY - SCREEN_H / 2 - cameraY ) / 4;
        // setVec fills left, top and right; bottom is set by hand.
        setVec( screenBox, cameraX, cameraY, cameraX + SCREEN_W );
        screenBox[3] = cameraY + SCREEN_H;
    }

    // ------------------------------------------------------------------ frame loop

    /**
     * One logic frame: input, the ball, the level objects, the actors, then the camera.
     */
    public static void tick() {
        pollKeys();
        if ( soundCooldown > 0 ) {
            soundCooldown--;
        }
        timer++;
        // These timers stop at 0.
        fadeTimer -= fadeTimer > 0 ? 1 : 0;
        flashTimer -= flashTimer > 0 ? 1 : 0;
        // A messageTimer of 0 marks a message without a time limit.
        if ( messageTimer > 0 && --messageTimer == 0 ) {
            hideMessage();
        }
        // a screen holds the game until a key closes it
        if ( screen != 0 ) {
            // showScreen cleared keyState, so a key still held when the screen opened does not
            // close it; only a new press does.
            if ( keys != 0 ) {
                screen = 0;
                paused = false;
                gameState = screenState;
                // Clearing keeps the closing key from also acting in the game.
                clearKeys();
                // the intro dialog ends: the ball may roll again and the camera goes back to it
                if ( dialogArgs != null ) {
                    dialogArgs = null;
                    player.setMoveFlagsFull( true, true, true, true, true, 0 );
                }
            }
            else if ( dialogArgs != null ) {
                updateCamera();
            }
            return;
        }
        if ( paused ) {
            return;
        }
        if ( gameState == 26 ) {
            warp();
            return;
        }
        for ( int i = 0; i < platformCount; i++ ) {
            Platform p = platforms[i];
            // Velocity is zeroed each frame so a platform that does not move reports none.
            setVec( p.velocity, 0, 0, 0 );
            if ( p.moving && p.started && !p.returning ) {
                p.updateFrame();
            }
            p.depth = depthOf( p.pos );
        }
        // a blink timer set back (a respawn, a new ball, a dialog's end) takes the cheat again
        invincibleApplied &= Ball.blinkTimer > Integer.MAX_VALUE / 2;
        // while the tutorial holds the ball on a swing bar, the keys are the hold's
        if ( player.moveState != 100 || tutorialTimer <= 0 || platforms[player.platformIndex].kind != 32 ) {
            player.processInput();
        }
        player.updateFrame();
        player.checkTouchRelease();
        player.updateHitBox();
        boolean moving = false;
        boolean waiting = false;
        for ( int i = 0; i < objects.length; i++ ) {
            if ( !objects[i].fallen ) {
                objects[i].dispatchUpdate();
                objects[i].depth = depthOf( objects[i].pos );
                // A type-0 object counts as moving in anim 57, or in anim 55 until its animation
                // is done.
                moving |= objects[i].type == 0 && ( objects[i].anim == 57 || objects[i].anim == 55 && !objects[i].animDone );
                waiting |= objects[i].type == 0 && objects[i].anim == 54;
            }
        }
        // a finished stage lets the next one go once no mover is on its way or settling
        if ( moveFinished ) {
            moveFinished = false;
            // The limit grows by one only when nothing is moving and at least one mover waits in
            // anim 54.
            moveLimit += moving || !waiting ? 0 : 1;
        }
        collectedCount = player.itemCount;
        for ( int i = 0; i < Actor.actorCount; i++ ) {
            Actor a = Actor.actors[i];
            // An actor without bounds is tested as a point at its screen position.
            byte[] h = a.hitOffset == null ? new byte[4] : a.hitOffset;
            a.visible = boxesOverlap( screenBox, new int[] { a.screenX + h[0], a.screenY + h[1], a.screenX + h[2], a.screenY + h[3] } );
        }
        if ( Actor.fadeTimer > 0 ) {
            Actor.fadeTimer--;
        }
        Actor.updateAll();
        Actor.refreshAll();
        // an actor that lets go of the ball in the air has thrown it: landing gives control back
        if ( busy ) {
            busy = false;
            if ( player.isAboveGround( player.pos ) ) {
                Ball.setTouchState( 1 );
            }
        }
        // Effects, hazards and the camera come after the actors, so all use this frame's
        // positions.
        updateEffects();
        updateHazards();
        updateCamera();
    }

    // Game state 26: the ball sinks into the land-sink at warpPos, then level warpTarget loads.
    static void warp() {
        player.pos[0] += ( warpPos[0] - player.pos[0] ) / 4;
        player.pos[1] += ( warpPos[1] - player.pos[1] ) / 4;
        // At 16 units a frame, the ball sinks 336, about 1.3 tiles, over the 21 frames before the
        // load.
        player.pos[2] -= 16;
        player.updateScreen();
        updateCamera();
        // loadLevel sets gameState away from 26 and warpTimer to 0; a failed load leaves both, so
        // it is tried again each frame.
        if ( ++warpTimer > 20 ) {
            try {
                loadLevel( GameEngine.class.getResourceAsStream( "/level" + warpTarget + ".bin" ) );
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    static void updateEffects() {
        for ( int i = 0; i < effects.length; i++ ) {
            int[] e = effects[i];
            if ( e != null ) {
                // Field 8 counts moving ticks and field 7 the life, so with life 12 an effect
                // flies for 8 ticks and rests for 4.
                if ( e[8] > 0 ) {
                    e[8]--;
                    addVec( e, vec3( e[3], e[4], e[5] ), e );
                }
                if ( --e[7] <= 0 ) {
                    effects[i] = null;
                }
            }
        }
    }
    public void run() {
        while ( running ) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // 50 ms a frame gives 20 frames a second; at least 5 ms is slept even when a frame
            // runs over.
            long wait = 50 - ( System.currentTimeMillis() - start );
            try {
                Thread.sleep( wait > 5 ? wait : 5 );
            }
            catch ( InterruptedException e ) {
                // running stays true after an interrupt; only this thread ends.
                return;
            }
        }
    }

    void start() {
        running = true;
        new Thread( this ).start();
    }

    void stop() {
        // The loop ends after the frame in progress.
        running = false;
    }

    // ------------------------------------------------------------------ painting

    protected void paint( Graphics g ) {
        resetClip( g );
        g.setColor( 0x102040 );
        g.fillRect( 0, 0, SCREEN_W, SCREEN_H );
        if ( player == null ) {
            return;
        }
        drawFloor( g, player.room );
        // Sized for everything plus the ball. Platforms of every room go in; objects and actors go
        // in only from the ball's room, and objects of type 100 and up never do.
        Fx[] list = new Fx[objects.length + Actor.actorCount + platformCount + 1];
        int n = 0;
        for ( int i = 0; i < platformCount; i++ ) {
            list[n++] = platforms[i];
        }
        for ( int i = 0; i < objects.length; i++ ) {
            if ( !objects[i].fallen && objects[i].type < 100 && objects[i].room == player.room ) {
                objects[i].priority = objects[i].priorityOf();
                list[n++] = objects[i];
            }
        }
        for ( int i = 0; i < Actor.actorCount; i++ ) {
            if ( Actor.actors[i].room == player.room ) {
                list[n++] = Actor.actors[i];
            }
        }
        list[n++] = player;
        for ( int i = 1; i < n; i++ ) {
            Fx f = list[i];
            int j = i;
            // An item moves only past a strictly greater priority, so equal priorities keep the
            // order platforms, objects, actors, ball.
            for ( ; j > 0 && list[j - 1].comparePriority( f ) > 0; j-- ) {
                list[j] = list[j - 1];
            }
            list[j] = f;
        }
        // The list runs from the front to the back, so it is drawn from its end.
        for ( int i = n - 1; i >= 0; i-- ) {
            // The ball skips drawIfVisible and is drawn by render alone.
            if ( list[i] != player ) {
                list[i].drawIfVisible( g );
            }
            list[i].render( g );
            // The clip returns to the full screen after each item, so one item's clip does not cut
            // the next.
            resetClip( g );
        }
        // Effects and hazards are drawn after all objects, so they always appear in front.
        for ( int i = 0; i < effects.length; i++ ) {
            if ( effects[i] != null ) {
                int[] p = toScreen( effects[i] );
                drawSprite( g, effects[i][6], p[0], p[1], 0 );
            }
        }
        for ( int i = 0; i < hazards.length; i++ ) {
            int[] h = hazards[i];
            if ( h != null ) {
                int[] p = toScreen( h );
                if ( h[8] < 0 ) {
                    drawSprite( g, -h[8], p[0], p[1], 0 );
                }
                else {
                    // A hazard's half size shows as a radius of one sixteenth, at least 3: 64
                    // gives 4 pixels, 128 gives 8.
                    int r = Math.max( 3, h[6] / 16 );
                    g.setColor( h[8] );
                    g.fillArc( p[0] - r, p[1] - r, 2 * r, 2 * r, 0, 360 );
                }
            }
        }
        drawHud( g );
        if ( bossPresent && battle ) {
            Actor.actors[bossIndex].drawBossBar( g );
        }
    }

    // The room's tiles as shaded diamonds, with wall edges as light lines.
    static void drawFloor( Graphics g, int room ) {
        int ox = roomOrigin[room][0];
        int oy = roomOrigin[room][1];
        for ( int ty = 0; ty < roomHeight[room]; ty++ ) {
            for ( int tx = 0; tx < roomWidth[room]; tx++ ) {
                int i = ( ty * roomWidth[room] + tx ) * 6;
                int[] t = tiles[room];
                if ( t[i] == 0 ) {
                    continue;
                }
                int[][] c = new int[4][];
                for ( int k = 0; k < 4; k++ ) {
                    // Corners run (0,0), (255,0), (255,255), (0,255), so edge e goes from corner e
                    // to e+1 and matches edge bit e. Using 255, not 256, keeps heightAt on this
                    // tile's own slope.
                    int x = ox + ( tx << 8 ) + ( k == 1 || k == 2 ? 255 : 0 );
                    int y = oy + ( ty << 8 ) + ( k >= 2 ? 255 : 0 );
                    c[k] = vec3( x, y, heightAt( room, x, y ) );
                }
                // Shade darkens as the slopes rise: slopes 128 and 128 give 0x60 - 32 = 0x40, kept
                // within 0x20 to 0xA0.
                int shade = 0x60 - ( t[i + 4] + t[i + 5] ) / 8;
                shade = shade < 0x20 ? 0x20 : shade > 0xA0 ? 0xA0 : shade;
                // Type 1 is drawn in red-green tones; other types keep green fixed at 0x40.
                drawQuad( g, c, t[i] == 1 ? shade << 8 | shade << 16 : shade << 16 | 0x40 << 8 | shade );
                g.setColor( 0xFFFFFF );
                // edge bits 1 = -y, 2 = +x, 4 = +y, 8 = -x
                for ( int e = 0; e < 4; e++ ) {
                    if ( ( t[i + 2] & ( 1 << e ) ) != 0 ) {
                        // drawQuad has already turned c into screen pixels, so the edge lines use
                        // the same points it filled.
                        g.drawLine( c[e][0], c[e][1], c[( e + 1 ) % 4][0], c[( e + 1 ) % 4][1] );
                    }
                }
            }
        }
    }

    // A world position in screen pixels, with the camera applied.
    static int[] toScreen( int[] p ) {
        int[] s = Fx.projectPos( p );
        s[0] += originX - cameraX;
        s[1] += originY - cameraY;
        return s;
    }

    // Fills the four world corners' projection and leaves them in screen pixels.
    public static void drawQuad( Graphics g, int[][] c, int colour ) {
        for ( int k = 0; k < 4; k++ ) {
            c[k] = toScreen( c[k] );
        }
        g.setColor( colour );
        g.fillTriangle( c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1] );
        g.fillTriangle( c[0][0], c[0][1], c[2][0], c[2][1], c[3][0], c[3][1] );
    }

    // The HUD, kept in an image that is drawn again when hudDirty is set or a value changes.
    public static void drawHud( Graphics g ) {
        int[] now = { player.coins, player.bonusCount, player.itemCount, energy[0], energy[1], energy[2], timer / 20 };
        for ( int i = 0; i < now.length; i++ ) {
            hudDirty |= now[i] != hudShown[i];
        }
        if ( hud == null ) {
            hud = Image.createImage( SCREEN_W, 64 );
            hudDirty = true;
        }
        if ( hudDirty ) {
            // The new array is kept, so the next frame compares against the values drawn now.
            hudShown = now;
            Graphics h = hud.getGraphics();
            h.setColor( 0x102040 );
            h.fillRect( 0, 0, SCREEN_W, 64 );
            h.setColor( 0xFFFFFF );
            for ( int i = 0; i < 3; i++ ) {
                // The first three values stand in a column at x 150, 21 pixels apart; the energies
                // run along the top.
                h.drawString( "" + now[i], 150, 13 + i * 21, Graphics.LEFT | Graphics.BASELINE );
                h.drawString( "" + now[3 + i], 10 + i * 20, 13, Graphics.LEFT | Graphics.BASELINE );
            }
            h.drawString( "" + now[6], SCREEN_W - 10, 13, Graphics.RIGHT | Graphics.BASELINE );
            hudDirty = false;
        }
        g.drawImage( hud, 0, 0, Graphics.LEFT | Graphics.TOP );
        if ( messageId >= 0 ) {
            textBox( g, text( "m" + messageId ), SCREEN_H - 40 );
        }
        if ( screen != 0 ) {
            textBox( g, text( "s" + screen ), SCREEN_H / 2 - 20 );
        }
        if ( flashTimer > 0 ) {
            // The flash is drawn before the fade, so the fade darkens it too.
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, SCREEN_W, SCREEN_H );
        }
        // the fade covers every line while it starts, and fewer as it runs out
        g.setColor( 0 );
        for ( int y = 0; fadeTimer > 0 && y < SCREEN_H; y++ ) {
            // With fadeLength 8, fadeTimer 8 darkens every line and fadeTimer 4 darkens four lines
            // in each eight. The loop's test on fadeTimer keeps y % 0 from running when no fade
            // was started.
            if ( y % fadeLength < fadeTimer ) {
                g.drawLine( 0, y, SCREEN_W, y );
            }
        }
    }

    static void textBox( Graphics g, String s, int y ) {
        g.setColor( 0x000040 );
        g.fillRect( 10, y, SCREEN_W - 20, 32 );
        g.setColor( 0xFFFFFF );
        g.drawRect( 10, y, SCREEN_W - 20, 32 );
        g.drawString( s, SCREEN_W / 2, y + 22, Graphics.HCENTER | Graphics.BASELINE );
    }

    static String resourceText( String path ) throws java.io.IOException {
        InputStream s = GameEngine.class.getResourceAsStream( path );
        StringBuffer b = new StringBuffer();
        // Each byte becomes one char, so only single-byte text reads as written.
        for ( int c; ( c = s.read() ) >= 0; ) {
            b.append( (char) c );
        }
        s.close();
        return b.toString();
    }

    // The line of /text.txt that starts with key (m and a message id, or s and a screen id).
    static String text( String key ) {
        if ( texts == null ) {
            String b = "";
            try {
                b = resourceText( "/text.txt" );
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
            int n = 1;
            for ( int i = 0; i < b.length(); i++ ) {
                n += b.charAt( i ) == '\n' ? 1 : 0;
            }
            texts = new String[n];
            int from = 0;
            for ( int i = 0; i < n; i++ ) {
                int to = b.indexOf( '\n', from );
                texts[i] = b.substring( from, to < 0 ? b.length() : to );
                from = to + 1;
            }
        }
        for ( int i = 0; i < texts.length; i++ ) {
            // The space after the key keeps m1 from matching a line for m12.
            if ( texts[i].startsWith( key + " " ) ) {
                return texts[i].substring( key.length() + 1 );
            }
        }
        // A missing line shows the key itself; a missing file leaves one empty line.
        return key;
    }

    public static void drawHud( Graphics g, Image img, int frame, int x, int y, int a, int b, int c, boolean flag, int d, int e ) {
        if ( img != null ) {
            g.drawImage( img, x, y, Graphics.LEFT | Graphics.TOP );
        }
    }

    // ------------------------------------------------------------------ objects, events, paths

    public static int findItem( int kind, int from ) {
        for ( int i = from; i < objects.length; i++ ) {
            if ( objects[i].type == kind && !objects[i].fallen ) {
                return i;
            }
        }
        return -1;
    }

    public static void enqueue( Fx[] list, Fx obj, int count ) {
        list[count] = obj;
        // count must be below list.length.
        pendingCount = count + 1;
    }

    public static void setGameState( int state ) {
        gameState = state;
    }

    public static void setGateOpen( boolean open ) {
        gateOpen = open;
    }

    // An effect flies from from to to in 8 ticks, and is drawn with sheet kind until b ticks end.
    public static void spawnEffect( int[] from, int[] to, int kind, int a, int b, boolean stick ) {
        for ( int i = 0; i < effects.length; i++ ) {
            if ( effects[i] == null ) {
                // Steps are a truncated eighth of the gap, so the effect ends within 7 units of
                // to. When all 64 slots are taken, nothing is added.
                effects[i] = new int[] { from[0], from[1], from[2], ( to[0] - from[0] ) / 8, ( to[1] - from[1] ) / 8, ( to[2] - from[2] ) / 8, kind, b, 8 };
                return;
            }
        }
    }

    // count effects of sheet kind that fall from p onto random points of the tile below it
    public static void spawnParticles( int[] p, int kind, int count ) {
        for ( int i = 0; i < count; i++ ) {
            // Each target lies within half a tile of p in x and y, and two tiles below it.
            spawnEffect( p, vec3( p[0] + randRange( -128, 128 ), p[1] + randRange( -128, 128 ), p[2] - 512 ), kind, 0, 12, false );
        }
    }

    public static int pathInfo( int path, int field ) {
        return pathData[path][field];
    }

    public static int[] waypointDir( int path, int step ) {
        int[][] p = pathPoints[path];
        // From the last waypoint the direction is zero.
        int[] d = step + 1 < p.length ? subVec( p[step + 1], p[step] ) : new int[3];
        normalize( d );
        return d;
    }

    public static int waypointAccel( int path, int step ) {
        return waypointData[path][step * 2];
    }

    public static int waypointEvent( int path, int step ) {
        return waypointData[path][step * 2 + 1];
    }

    public static int eventKind( int packed ) {
        return events[packed][0];
    }

    public static int eventValue( int packed ) {
        return events[packed][1];
    }

    public static int[] eventParams( int packed ) {
        return vec3( events[packed][2], events[packed][3], events[packed][4] );
    }

    // True once p has reached or passed the waypoint after step.
    public static boolean reachedWaypoint( int[] p, int path, int step ) {
        int[][] pts = pathPoints[path];
        if ( step + 1 >= pts.length ) {
            return true;
        }
        int[] seg = subVec( pts[step + 1], pts[step] );
        int[] rel = subVec( p, pts[step] );
        long along = (long) seg[0] * rel[0] + (long) seg[1] * rel[1] + (long) seg[2] * rel[2];
        long len = (long) seg[0] * seg[0] + (long) seg[1] * seg[1] + (long) seg[2] * seg[2];
        // along ≥ len means the projection onto the segment reaches its end, so passing beside the
        // waypoint also counts, and a zero-length segment counts at once. The products are long to
        // keep them from overflowing int.
        return along >= len;
    }

    public static void triggerSwitch( int id ) {
        // Java masks the shift to five bits, so id 32 sets the same bit as id 0.
        switchMask |= 1 << id;
    }

    // ------------------------------------------------------------------ actors

    public static void notifyRestart() {
        playSound( 8 );
    }

    // Hit feedback: a ring of sparks at pos, all sixteen for a kill, four for a hit.
    public static void hitSparks( int[] pos, int kind ) {
        Fx.spawnEffect( pos, kind == 1 ? 0xFFFF : 0x1111, 28, false );
    }

    static int addHazard( int[] from, int[] step, int size, int ticks, int colour ) {
        for ( int i = 0; i < hazards.length; i++ ) {
            if ( hazards[i] == null ) {
                // Field 9 at -1 marks no orbit, field 17 makes the hazard its own group, and field
                // 18 at 0 marks a plain flyer. The method returns -1 when all 128 slots are taken.
                hazards[i] = new int[] { from[0], from[1], from[2], step[0], step[1], step[2], size, ticks, colour, -1, 0, 0, 0, 0, 0, 0, 0, i, 0 };
                return i;
            }
        }
        return -1;
    }

    // a step of length speed from from toward to
    static int[] stepTo( int[] from, int[] to, int speed ) {
        int[] d = subVec( to, from );
        normalize( d );
        return scaleVec( speed, d );
    }

    public static void shootAlong( int[] origin, int[] dir, int kind, int a, int b ) {
        addHazard( origin, dir, 64, 40, kind == 0 ? 0xFF8000 : 0xFF0000 );
    }

    public static void shootAt( int[] from, int[] target, int speed, int kind ) {
        addHazard( from, stepTo( from, target, speed ), 64, 60, 0xFF4000 );
    }

    // A shot of the given sheet from b toward a; returns its flight time in ticks.
    public static int spawnProjectile( int[] a, int[] b, int speed, int sprite, int kind, int flag ) {
        int[] d = subVec( a, b );
        int ticks = distance( d[0], d[1], d[2] ) / Math.max( 1, speed );
        addHazard( b, stepTo( b, a, speed ), 64, ticks, -sprite );
        return ticks;
    }

    // A wave of count sparks a tile apart in y from start; the first is its handle.
    public static int spawnSpark( int[] start, int count, int[] box, int frames ) {
        int first = -1;
        for ( int i = 0; i < count; i++ ) {
            int h = addHazard( vec3( start[0], start[1] + ( i << 8 ), start[2] ), new int[3], 128, frames, 0x40C0FF );
            if ( h >= 0 ) {
                first = first < 0 ? h : first;
                // Every spark of the wave names the first as its group, so setHazardField changes
                // them together.
                hazards[h][17] = first;
            }
        }
        return first;
    }

    public static void spawnFlames( int[] from, int[] to, int speed, int frames, int size, int rgb ) {
        addHazard( from, stepTo( from, to, speed ), size, frames, rgb );
    }

    // Fire that falls from from onto to in 16 ticks, then burns until frames end.
    public static void dropFire( int[] from, int[] to, int size, int a, int frames, boolean flag ) {
        // A life of 16 + frames leaves frames ticks of burning after the 16 falling ones.
        int h = addHazard( from, vec3( ( to[0] - from[0] ) / 16, ( to[1] - from[1] ) / 16, ( to[2] - from[2] ) / 16 ), size, 16 + frames, 0xFF6000 );
        if ( h >= 0 ) {
            hazards[h][18] = 16;
        }
    }

    // An orbiting hazard around centre: radius 256 + 96 a state step, speed 8 degrees a tick.
    public static int spawnOrbit( int[] centre, int kind, int angle, int a, int b, int c, int d, int e, int f ) {
        // Life -1 keeps the orbit until releaseHazard; state 0 gives radius 256.
        int h = addHazard( centre, new int[3], 96, -1, 0xFF40FF );
        if ( h >= 0 ) {
            int[] o = hazards[h];
            o[9] = 0;
            copyVec( o, centre );
            // The centre goes to fields 10 to 12, the angle to 13, and 8 degrees a tick to 14.
            System.arraycopy( centre, 0, o, 10, 3 );
            o[13] = angle;
            o[14] = 8;
        }
        return h;
    }

    // fields 1 to 3 are x, y, z: of an orbit's centre, or of every spark of a wave
    public static void setHazardField( int h, int field, int value ) {
        for ( int i = 0; h >= 0 && i < hazards.length; i++ ) {
            if ( hazards[i] != null && hazards[i][17] == h ) {
                // For an orbit (state 0 or more), fields 1 to 3 map to its centre at 10 to 12; for
                // any other hazard they map to its position at 0 to 2. This is done for every
                // hazard whose group is h.
                hazards[i][( hazards[i][9] >= 0 ? 9 : -1 ) + field] = value;
            }
        }
    }

    public static void setOrbitState( int h, int state, int a, int b ) {
        if ( h >= 0 && hazards[h] != null ) {
            hazards[h][9] = state;
        }
    }

    public static void setOrbitSpeed( int h, int speed, int b ) {
        if ( h >= 0 && hazards[h] != null ) {
            hazards[h][14] = speed;
        }
    }

    // field 3 is the orbit's state
    public static int getOrbitField( int h, int field ) {
        // Fields 1 and 2 read the current x and y, not the centre.
        return h >= 0 && hazards[h] != null ? hazards[h][field == 3 ? 9 : field - 1] : 0;
    }

    // An orbit that has hit the ball reports it once, with its state as the code.
    public static boolean takeOrbitHit( int h, int[] out ) {
        if ( h < 0 || hazards[h] == null || hazards[h][15] == 0 ) {
            return false;
        }
        // The flag is cleared on read, so each hit is reported once.
        hazards[h][15] = 0;
        out[0] = hazards[h][16];
        return true;
    }

    public static void releaseHazard( int h ) {
        if ( h >= 0 ) {
            hazards[h] = null;
        }
    }

    // All shots and fire go; orbits stay.
    public static void cancelAll() {
        for ( int i = 0; i < hazards.length; i++ ) {
            // Field 9 below 0 marks every hazard that is not an orbit, sparks included.
            if ( hazards[i] != null && hazards[i][9] < 0 ) {
                hazards[i] = null;
            }
        }
    }

    static void updateHazards() {
        for ( int i = 0; i < hazards.length; i++ ) {
            int[] h = hazards[i];
            if ( h == null ) {
                continue;
            }
            if ( h[9] >= 0 ) {
                // Degrees wrap at 360. polarVec writes only the offset into x and y, the centre is
                // added after, and z is held at the centre's.
                h[13] = ( h[13] + h[14] ) % 360;
                polarVec( 256 + 96 * h[9], h[13], h );
                h[0] += h[10];
                h[1] += h[11];
                h[2] = h[12];
            }
            else if ( h[18] >= 0 ) {
                addVec( h, vec3( h[3], h[4], h[5] ), h );
                // On landing the step is zeroed and field 18 set to -1, which takes the hazard out
                // of this branch for good.
                if ( h[18] > 0 && --h[18] == 0 ) {
                    h[3] = h[4] = h[5] = 0;
                    h[18] = -1;
                }
            }
            // The box is the min corner then the max corner, h[6] either side of the centre. A hit
            // is recorded only when takeHit accepts it.
            if ( Fx.overlaps( Ball.hitBox, new int[] { h[0] - h[6], h[1] - h[6], h[2] - h[6], h[0] + h[6], h[1] + h[6], h[2] + h[6] } ) && player.takeHit( 0 ) ) {
                h[15] = 1;
                h[16] = h[9];
                // A hit removes a flying shot or falling fire. Landed fire keeps burning and an
                // orbit stays, keeping its flag for takeOrbitHit.
                if ( h[9] < 0 && h[18] >= 0 ) {
                    hazards[i] = null;
                    continue;
                }
            }
            // Life -1 (orbits) never enters the countdown. The hit test runs first, so a hazard
            // can still hit on its last tick.
            if ( h[7] > 0 && --h[7] == 0 ) {
                hazards[i] = null;
            }
        }
    }

    public static void setActorFlags( Actor a, int v ) {
        a.behaviorFlags = v;
    }

    // a launcher names the spawn point the ball comes back to after its shot
    public static void setSpawnPoint( int v ) {
        player.spawnIndex = v;
    }

    public static void startBattle() {
        battle = true;
    }

    public static void stopBattle() {
        battle = false;
    }

    public static void endBattle() {
        battle = false;
        playTune( 2 );
    }

    public static void hideBubble() {
        player.setBubble( false, 0 );
    }

    // ------------------------------------------------------------------ messages, screens, sound

    // A timed message closes itself after three seconds.
    public static void showMessage( int id, boolean timed, boolean b ) {
        messageId = id;
        // Untimed messages stay until hideMessage.
        messageTimer = timed ? 60 : 0;
    }

    public static void hideMessage() {
        messageId = -1;
        messageTimer = 0;
    }

    public static boolean isMessageOpen() {
        return messageId >= 0;
    }

    // A screen is drawn over the game, which waits in state 12 until a key closes it.
    public static void showScreen( int id ) {
        if ( screen == 0 ) {
            // A second screen keeps the state saved by the first, so closing returns to the game's
            // state, not 12.
            screenState = gameState;
        }
        screen = id;
        gameState = 12;
        clearKeys();
    }

    public static void setScreenParam( int p ) {
        screenParam = p;
    }

    public static void pauseGame() {
        paused = true;
    }

    public static void startFade( int frames ) {
        // Both are set so the fade starts over every line.
        fadeTimer = fadeLength = frames;
    }

    // the screen flashes white for n frames
    public static void flash( int n ) {
        flashTimer = n;
    }

    // The level timer starts again, and turrets linked to it are set back.
    public static void resetTimer() {
        timer = 0;
        Actor.resetLinkedTurrets();
    }

    public static void playSound( int id ) {
        lastSound = id;
        // playTone takes MIDI note numbers, so id 8 plays note 88; errors from it are ignored.
        tone( 72 + id * 2, 80 );
    }

    // A tune holds off the next one for soundCooldown frames.
    public static void playTune( int id ) {
        lastTune = id;
        // 10 frames is half a second.
        soundCooldown = 10;
        tone( 60 + id, 300 );
    }

    // each sound is a plain tone of its own pitch
    static void tone( int note, int ms ) {
        try {
            javax.microedition.media.Manager.playTone( note, ms, 60 );
        }
        catch ( Exception e ) {
        }
    }
}
