/**
 * A platform the ball can ride: pos is the centre of its top, width and height its extent in x
 * and y.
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

    public int heightAt( int x, int y ) {
        return pos[2];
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
        return Math.abs( p[0] - pos[0] ) <= width / 2 && Math.abs( p[1] - pos[1] ) <= height / 2;
    }

    public int[] normalFor( Fx who ) {
        return new int[3];
    }

    public void reset() {
        GameEngine.copyVec( pos, home );
        super.reset();
        used = false;
    }

    public int attach( Fx who ) {
        return 0;
    }

    public void carry( Fx who ) {
    }

    public void hold( Fx who ) {
    }

    public boolean isNear( Fx who ) {
        return false;
    }

    public void start() {
    }

    public void returnHome() {
    }

    public void steerTo( int x, int y ) {
    }

    public void tilt() {
    }

    public void trigger( int value ) {
    }

    public void updateFrame() {
    }
}
