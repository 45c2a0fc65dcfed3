import javax.microedition.lcdui.Graphics;

/**
 * A platform the ball can ride: pos is the centre of its top, width and height its extent in x
 * and y. It moves along its path (pathId), whose speed it takes and whose start room is its room.
 */
public class Platform extends Fx {

    public int kind;
    public int width;
    public int height;
    public int pathId;
    public int slopeX;
    public int slopeY;
    public int[] velocity = new int[3];
    public int[] links = new int[3];
    public boolean movable;
    public boolean moving;
    public boolean returning;
    public boolean oneShot;
    public boolean used;
    public int[] home = new int[3];
    // the waypoint it is heading for, whether it has been started, whether it is tilted
    int step;
    boolean started;
    boolean tilted;

    public int heightAt( int x, int y ) {
        if ( !tilted ) {
            return pos[2];
        }
        // Slopes are in 1/256 per unit and the shift applies to the whole sum: slopeX 64 at 100
        // past the centre in x gives 64 * 100 >> 8 = 25 above pos[2]. The shift rounds down, so an
        // offset of -0.5 becomes -1.
        return pos[2] + ( slopeX * ( x - pos[0] ) + slopeY * ( y - pos[1] ) >> 8 );
    }

    public boolean isAbove( int[] p, int margin ) {
        return p[2] > heightAt( p[0], p[1] ) + margin;
    }

    public boolean isBelow( int[] p, int margin ) {
        return p[2] < heightAt( p[0], p[1] ) + margin;
    }

    public void snapBelow( int[] p, int margin ) {
        p[2] = heightAt( p[0], p[1] ) + margin;
    }

    public boolean contains( int[] p ) {
        // Edges count as inside; width / 2 truncates, so an odd width loses its half unit.
        return Math.abs( p[0] - pos[0] ) <= width / 2 && Math.abs( p[1] - pos[1] ) <= height / 2;
    }

    public int[] normalFor( Fx who ) {
        // A flat platform answers with a fresh zero vector.
        return tilted ? GameEngine.slopeNormal( slopeX, slopeY ) : new int[3];
    }

    /**
     * Back at home, stopped, unused, not started and flat, heading for its first waypoint again.
     */
    public void reset() {
        GameEngine.copyVec( pos, home );
        super.reset();
        GameEngine.setVec( velocity, 0, 0, 0 );
        used = false;
        returning = false;
        started = false;
        tilted = false;
        step = 0;
    }

    // The side the ball came from: 0 = -y, 1 = +x, 2 = +y, 3 = -x.
    public int attach( Fx who ) {
        // Ties between |dx| and |dy| go to the y sides, and a ball exactly on the centre counts as
        // side 0.
        int dx = who.pos[0] - pos[0];
        int dy = who.pos[1] - pos[1];
        if ( Math.abs( dx ) > Math.abs( dy ) ) {
            return dx > 0 ? 1 : 3;
        }
        return dy > 0 ? 2 : 0;
    }

    public void carry( Fx who ) {
        Ball b = ( Ball ) who;
        b.nextPos[0] += velocity[0];
        b.nextPos[1] += velocity[1];
    }

    // The ball hangs on the platform's line in y and moves with it; a push in x moves it along,
    // and off the end.
    public void hold( Fx who ) {
        Ball b = ( Ball ) who;
        b.nextPos[0] = b.pos[0] + velocity[0] + Ball.impulse[0];
        b.nextPos[1] = pos[1];
        // The x push is spent here, so it moves the ball for one frame only.
        Ball.impulse[0] = 0;
        GameEngine.setVec( b.velocity, 0, 0, 0 );
    }

    // Within two tiles of the footprint, and no lower than 64 over the top.
    public boolean isNear( Fx who ) {
        return Math.abs( who.pos[0] - pos[0] ) <= width / 2 + 512 && Math.abs( who.pos[1] - pos[1] ) <= height / 2 + 512
                && who.pos[2] >= heightAt( who.pos[0], who.pos[1] ) + 64;
    }

    public void start() {
        started = true;
    }

    // One frame along the path; at its last waypoint the platform turns for home.
    public void updateFrame() {
        int[][] pts = GameEngine.pathPoints[pathId];
        // A path of fewer than two points sends the platform home at once.
        if ( step + 1 >= pts.length ) {
            returning = true;
            return;
        }
        if ( moveToward( pts[step + 1] ) ) {
            step++;
        }
    }

    public void returnHome() {
        if ( moveToward( home ) ) {
            // Once home, it is ready for a fresh run from waypoint 0.
            returning = false;
            started = false;
            step = 0;
        }
    }

    // Moves up to the path's speed toward target and keeps the move in velocity.
    private boolean moveToward( int[] target ) {
        int[] d = GameEngine.subVec( target, pos );
        int len = GameEngine.distance( d[0], d[1], d[2] );
        int speed = GameEngine.pathInfo( pathId, 0 );
        // Only a move longer than speed is scaled, so a zero length never divides: d (30, 40, 0)
        // with speed 10 becomes (6, 8, 0). Integer division can leave the scaled step a little
        // short of speed.
        if ( len > speed ) {
            d = GameEngine.vec3( d[0] * speed / len, d[1] * speed / len, d[2] * speed / len );
        }
        GameEngine.copyVec( velocity, d );
        GameEngine.addVec( pos, d, pos );
        // True only when the target was reached within this frame's move.
        return len <= speed;
    }

    public void steerTo( int x, int y ) {
        int speed = GameEngine.pathInfo( pathId, 0 );
        // Each axis goes through clampVel with the path's speed on its own; z velocity is always
        // zero here.
        GameEngine.setVec( velocity, GameEngine.clampVel( x - pos[0], speed ), GameEngine.clampVel( y - pos[1], speed ), 0 );
        GameEngine.addVec( pos, velocity, pos );
    }

    public void tilt() {
        tilted = true;
    }

    public void trigger( int value ) {
        setAnim( value );
    }

    // The top as a flat quad, lighter the higher the kind.
    public void render( Graphics g ) {
        int[][] c = new int[4][];
        for ( int k = 0; k < 4; k++ ) {
            int x = pos[0] + ( k == 1 || k == 2 ? width : -width ) / 2;
            int y = pos[1] + ( k >= 2 ? height : -height ) / 2;
            c[k] = GameEngine.vec3( x, y, heightAt( x, y ) );
        }
        // Used platforms are grey; otherwise kind << 2 is added to the low byte, so kind 3 gives
        // 0x80604C.
        GameEngine.drawQuad( g, c, used ? 0x404040 : 0x806040 + ( kind << 2 ) );
    }
}
