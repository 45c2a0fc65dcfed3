/*
 * Models one placed level object and runs its behaviour each tick. dispatchUpdate runs a per-type
 * state machine keyed on anim, render draws the object, and drawOverlay draws a ground marker
 * under some types. Handlers test the player with checkRange, whose shape depends on type and
 * rangeBytes, and report contact through trigger, which queues an event on the player (optionally
 * with buildArgs data) and switches anim. Animation runs through setAnim and advanceFrame, whose
 * animDone flag lets handlers wait for one full loop. World pos becomes screen pixels through
 * projectPos and is cached by updateScreen, which must run after pos changes.
 */
import javax.microedition.lcdui.Graphics;

public class Fx {

    /**
     * Room index passed to GameEngine.heightAt by groundHeight when the ground under the object is
     * looked up.
     */
    public int     room;
    /**
     * Selects the per-type branch in dispatchUpdate, checkRange, buildArgs, priorityOf and
     * updateTile, and is the sprite set passed to drawSprite; values of 100 and up get no
     * hitOffset from loadHitBox.
     */
    public int     type;
    /**
     * Current sub-animation; it doubles as the state of each per-type state machine, so every real
     * setAnim call is also a state change.
     */
    public int     anim;
    /**
     * True after advanceFrame wraps the current sub back to frame 0 and false after any real anim
     * change; it starts true, so a fresh object counts as having finished a loop.
     */
    public boolean animDone = true;
    /**
     * Cleared by stepAlarm acting on another object and restored by reset; stepItem ignores the
     * player while it is false.
     */
    public boolean active    = true;
    /**
     * Once true, render draws nothing and hasOverlay reports no overlay; one-shot handlers set it
     * after firing so they cannot fire again until reset.
     */
    public boolean fallen;
    /**
     * Second sort key in comparePriority, used only when priority ties.
     */
    public int     depth;
    /**
     * Per-type parameter bytes read by buildArgs and the step handlers; one index means different
     * things per type, and some readers mask with 0xFF while others use the signed value.
     */
    public byte[] data ;
    /**
     * Four offsets copied from GameEngine.hitOffsets by loadHitBox: [0] and [1] are added to a
     * part's x and y for one corner of its draw box, [2] and [3] for the other.
     */
    public byte[] hitOffset;
    /**
     * Sprite frame id last fetched from GameEngine.getFrameId for type, anim and frameStep.
     */
    public int frameIndex;
    /**
     * Position in the current sub's frame list, from 0 up to GameEngine.frameCounts[type][anim]
     * minus one.
     */
    public int frameStep;
    /**
     * Ticks spent on the current frameStep; advanceFrame does nothing while it is negative.
     */
    public int tickCount;

    // projects a world position to screen pixels
    public static int[] projectPos( int[] pos ) {
        // Each screen coordinate j is the dot product of pos with column j of PROJECTION (entries
        // j, 3+j, 6+j), shifted right by 8 here and by 8 again below, 16 bits in all. For pos
        // (256, 0, 0): x = 256*4096 >> 16 = 16 and y = 256*2048 >> 16 = 8. The result is relative;
        // updateScreen and drawOverlay add the GameEngine origin.
        int[] ret = new int[2];
        for ( int j = 0; j < 2; j++ ) {
            int m = 0;
            for ( int i = 0; i < 3; i++ ) {
                m += pos[i] * PROJECTION[i * 3 + j];
            }

            ret[j] = m >> 8;
        }
        ret[0] >>= 8;
        ret[1] >>= 8;

        return ret;
    }

    /**
     * Builds a new array on each call; screenX and screenY hold the cached form.
     */
    public final int[]  getWorldPos() {
        return projectPos( pos );
    }
    /**
     * Absolute screen position, set by updateScreen as projected pos plus the GameEngine origin.
     * stepItem writes it directly while an item moves along its fixed screen path, so pos and
     * screen position can disagree then.
     */
    public int screenX;
    public int screenY;

    public void render( Graphics g ) {
        // A fallen object neither draws nor animates, an inactive one keeps animating without
        // drawing, and frameIndex and variants are refreshed before any draw.
        if ( this.fallen ) {
            return;
        }
        if ( !isActive() ) {
            this.advanceFrame( false );
            return;
        }
        this.frameIndex = GameEngine.getFrameId( this.type, this.anim, this.frameStep );
        updateTile();

        // Types 14 and 20, and type 19 in sub 3, return here without drawing and without advancing
        // a frame, so render leaves their animation where it is.
        if ( isSpecialState() ) {
            return;
        }
        // In this class getHitboxes returns null, so the sprite is drawn once at its screen
        // position minus the camera; the multi-part branch serves only types 8 and 19.
        int[][] hitBoxes = this.getHitboxes();
        if ( hitBoxes == null ) {
            GameEngine.drawSprite( g, this.type, this.screenX - GameEngine.cameraX, this.screenY - GameEngine.cameraY, this.frameIndex );
        }
        else {
            if ( this.type == 8 ) {
                drawHits( g );
            }
            if ( this.type == 19 ) {
                drawHitsExtra( g );
            }
        }

        // The frame advances after drawing, so the frame just drawn is the one chosen for this
        // tick.
        this.advanceFrame( false );
    }

    public void updateTile() {
        // Sets GameEngine variant slot 1 from a type-0 object's sub and slot 2 from a type-1
        // object's sub or data[0]; other types leave variants alone here.
        switch ( type ) {
            case 0:
                if ( anim == 54 || anim == 55 || anim == 57 || anim == 65 ) {
                    GameEngine.setVariant( 1, 1 );
                }
                else {
                    GameEngine.setVariant( 1, 0 );
                }
                break;

            case 1:
                if ( anim >= 5 ) {
                    GameEngine.setVariant( 2, 2 );
                }
                else if ( data != null && data[0] == 1 ) {
                    GameEngine.setVariant( 2, 1 );
                }
                else {
                    GameEngine.setVariant( 2, 0 );
                }
                break;
        }

        // Runs after the switch, so in stage 33 mode 0 these values override whatever the switch
        // just set for slots 1 and 2.
        if ( GameEngine.stageId == 33 && GameEngine.stageMode == 0 ) {
            GameEngine.setVariant( 1, 2 );
            GameEngine.setVariant( 2, 3 );
            GameEngine.setVariant( 17, 1 );
        }

    }

    // returns frames ID
    final int advanceFrame( boolean force ) {
        // Returns -1 without touching state when animation is held (negative tickCount) or the
        // type has no frame table.
        if ( tickCount < 0 || GameEngine.frameCounts[type] == null ) {
            return -1;
        }
        // With force false the frame holds until tickCount reaches its duration: for a duration of
        // 3, the first two calls after a step return the same frame and the third moves on. With
        // force true it steps at once.
        if ( !force ) {
            tickCount++;
            if ( tickCount < GameEngine.getFrameDuration( this.type, this.anim, this.frameStep ) ) {
                frameIndex = GameEngine.getFrameId( this.type, this.anim, this.frameStep );
                return frameIndex;
            }
        }
        frameStep++;
        // animDone is set only on the wrap back to frame 0, so state handlers that wait on it
        // fire once per full loop of the current sub.
        if ( frameStep >= GameEngine.frameCounts[type][anim] ) {
            frameStep = 0;
            animDone = true;
        }
        // For a sub with 4 frames, frameStep runs 0, 1, 2, 3 and the next step wraps to 0;
        // tickCount restarts so the new frame waits its full duration.
        frameIndex = GameEngine.getFrameId( this.type, this.anim, this.frameStep );
        tickCount = 0;
        return frameIndex;
    }

    public void updateScreen() {
        // Recomputes the cached screen position from pos; render and drawOverlay use screenX and
        // screenY, not pos.
        int pos[] = getWorldPos();
        this.screenX = pos[0] + GameEngine.originX;
        this.screenY = pos[1] + GameEngine.originY;
    }

    public void dispatchUpdate() {
        // One handler per type, run once per tick; types not listed do nothing here. Type 105
        // keeps no state, so it fires event 22 without arguments on every tick the player is in
        // range.
        switch ( type ) {

            case 0:
                this.stepMover();
                break;

            case 1:
                this.stepItem();
                break;

            case 4:
                this.stepHeart();
                break;

            case 5:
                this.stepBumper();
                break;

            case 12:
                this.stepSwitch();
                break;

            case 13:
                this.stepFoothold();
                break;

            case 14:
                this.stepSpring();
                break;

            case 15:
                this.stepPress();
                break;

            case 16:
                this.stepKicker();
                break;

            case 18:
                this.stepDrop();
                break;

            case 19:
                this.stepReveal();
                break;

            case 20:
                this.stepEvilBall();
                break;

            case 21:
                this.stepBlock();
                break;

            case 100:
                this.stepCheckpoint();
                break;

            case 101:
                this.stepRelease();
                break;

            case 103:
                this.stepIntro();
                break;

            case 104:
                this.stepAlarm();
                break;

            case 105:
                this.trigger( 22, 0, false );
                break;

            case 107:
                this.stepLandSink();
                break;

            case 108:
                this.stepMessage();
                break;

            case 109:
                this.stepMessageToggle();
                break;
        }
    }

    private int[] buildArgs() {
        // Builds the argument array sent by trigger; its layout depends on type. Bytes are masked
        // with 255 so a stored -1 arrives as 255, and position fields are copied from pos
        // unchanged.
        int[] ret;
        switch ( this.type ) {
            case 12:
                ret = new int[2];
                ret[0] = this.data[0] & 255;
                ret[1] = this.data[1] & 255;
                // Side effect: records the player as the switch user whenever a type-12 event is
                // built.
                GameEngine.switchUser = GameEngine.player;
                break;

            case 15:
                ret = new int[5];
                ret[0] = this.data[6] & 255;
                ret[1] = this.data[7] & 255;
                ret[2] = this.pos[0];
                ret[3] = this.pos[1];
                ret[4] = this.pos[2];
                break;

            case 13:
            case 5:
                ret = new int[6];
                ret[0] = this.data[0] & 255;
                ret[1] = this.data[1] & 255;
                ret[2] = this.data[2] & 255;
                ret[3] = this.pos[0];
                ret[4] = this.pos[1];
                ret[5] = this.pos[2];
                break;

            case 16:
                ret = new int[6];
                ret[0] = this.data[0] & 255;
                ret[1] = this.data[1] & 255;
                ret[2] = this.data[2] & 255;
                ret[3] = this.pos[0];
                ret[4] = this.pos[1];
                ret[5] = this.pos[2];
                break;

            case 18:
                ret = new int[7];
                ret[0] = this.data[0] & 255;
                ret[1] = this.data[1] & 255;
                ret[2] = this.data[2] & 255;
                ret[3] = this.data[3] & 255;
                ret[4] = this.pos[0];
                ret[5] = this.pos[1];
                ret[6] = this.pos[2];
                break;
            case 100:
                ret = new int[1];
                ret[0] = this.data[0] & 255;
                break;

            case 101:
                ret = new int[2];
                ret[0] = this.data[0] & 255;
                ret[1] = this.data[1] & 255;
                break;
            case 103:
                ret = new int[3];
                // Unlike the other cases these bytes are not masked, so they act as signed tile
                // offsets: data[0] = -2 gives pos[0] - 512.
                ret[0] = this.pos[0] + this.data[0] * 256;
                ret[1] = this.pos[1] + this.data[1] * 256;
                ret[2] = this.pos[2] + this.data[2] * 256;
                break;
            case 21:
                ret = new int[6];
                int p = 0;
                ret[0] = this.data[0] & 0xFF;
                // Subs 0..3 and 4..7 map to the same slot, p = (anim mod 4) * 2: anims 1 and 5
                // both give 2. Any other sub leaves p at 0.
                switch ( this.anim ) {
                    case 0:
                    case 4:
                        p = 0;
                        break;

                    case 1:
                    case 5:
                        p = 2;
                        break;

                    case 2:
                    case 6:
                        p = 4;
                        break;

                    case 3:
                    case 7:
                        p = 6;
                        break;
                }
                ret[1] = p;
                ret[2] = this.pos[0];
                ret[3] = this.pos[1];
                ret[4] = this.pos[2];
                ret[5] = this.data[1] & 0xFF;
                break;

            default:
                // Types without a layout get an empty array rather than null.
                ret = new int[0];
                break;
        }

        return ret;
    }

    private boolean trigger( int eventId, int sub, boolean doCallback ) {
        Ball b = GameEngine.player;


        // Fails with no side effects when the player has ignoreWalls set or is outside this
        // object's range.
        if (b.ignoreWalls || !checkRange(b)) return false;

        // doCallback only decides whether buildArgs runs; with false the event goes out without
        // arguments.
        if ( !doCallback ) {

            b.queueEvent( eventId );

        }
        else {

            int[] args = buildArgs();

            b.queueEventWithArgs( eventId, args );

        }

        // The sub changes on every success. setAnim ignores an equal sub, so a handler that passes
        // its own current sub fires again on each tick in range.
        this.setAnim(sub);

        return true;
    }

    private boolean overlapWith( Fx f2 ) {

        int[] b2 = new int[6];
        // This object's box runs from data[0..2] to data[3..5], each a signed tile count scaled by
        // 256 and added to pos.
        b2[0] = pos[0] + data[0] * 256;
        b2[1] = pos[1] + data[1] * 256;
        b2[2] = pos[2] + data[2] * 256;
        b2[3] = pos[0] + data[3] * 256;
        b2[4] = pos[1] + data[4] * 256;
        b2[5] = pos[2] + data[5] * 256;

        // The other object is treated as a cube of half-size 128 around its pos.
        int r1 = 128;

        int[] b1 = new int[6];
        b1[0] = f2.pos[0] - r1;
        b1[1] = f2.pos[1] - r1;
        b1[2] = f2.pos[2] - r1;
        b1[3] = f2.pos[0] + r1;
        b1[4] = f2.pos[1] + r1;
        b1[5] = f2.pos[2] + r1;
        return overlaps( b1, b2 );

    }

    /**
     * Boxes are [minX, minY, minZ, maxX, maxY, maxZ] and overlap only if they meet on all three
     * axes. Bounds are inclusive, so boxes that only touch count: x 0..256 against 256..512 passes
     * since 256 <= 256.
     */
    public static boolean overlaps(int[] bA, int[] bB) {

        return bA[0]<=bB[3] && bB[0]<=bA[3] && bA[1]<=bB[4] && bB[1]<=bA[4] && bA[2]<=bB[5] && bA[5]>=bB[2];
    }


    public boolean hasOverlay() {
        // Only covers (type 1 in subs 4 or 8) and types 26, 11 and 33 get an overlay, and only
        // while not fallen. isCover may compute the overlay as a side effect.
        if ( !( this.isCover() || this.type == 26 || this.type == 11 || this.type == 33 ) ) {
            return false;
        }
        if ( this.fallen ) {
            return false;
        }
        // Creates the overlay lazily with frame -1, which needsOverlay reads as not yet computed.
        if ( this.overlay == null ) {
            this.overlay = new int[3];
            this.overlay[0] = -1;
        }
        return true;
    }

    public boolean needsOverlay() {
        // Types 11 and 33 get their overlay recomputed on every draw; all others only while
        // overlay[0] is still -1, that is, once.
        if ( this.type == 11 || this.type == 33 )
        {
            return true;
        }

        if ( this.overlay == null ) {
            return false;
        }

        return this.overlay[0] == -1;
    }

    public final void drawOverlay( Graphics g ) {
        if ( this.needsOverlay() ) {
            this.updateOverlay();
        }
        // Sprite set 2 is drawn at the stored projected ground point, shifted by origin and camera
        // like other sprites, with overlay[0] as the frame.
        if ( this.hasOverlay() ) {
            GameEngine.drawSprite( g, 2, this.overlay[1] - GameEngine.cameraX + GameEngine.originX, this.overlay[2] - GameEngine.cameraY + GameEngine.originY, this.overlay[0] );
        }

    }

    private boolean isActive() {
        // Type 16 with data[3] equal to 1 is inactive: render only advances its frames and skips
        // drawing.
        if ( this.type == 16 && this.data[3] == 1 ) {
            return false;
        }
        return true;
    }

    public final void drawIfVisible( Graphics g ) {
        // drawOverlay repeats the hasOverlay check itself before drawing.
        if ( this.hasOverlay() ) {
            this.drawOverlay( g );
        }
    }

    public final boolean isCover() {
        // Besides answering, this computes the overlay the first time a cover is queried, so
        // hasOverlay callers find it filled in.
        if ( this.type == 1 && ( this.anim == 4 || this.anim == 8 ) ) {
            if ( this.overlay == null ) {
                this.updateOverlay();
            }
            return true;
        }
        return false;
    }
    /**
     * 3x3 fixed-point matrix in row-major order: entry i*3+j weights world axis i into screen axis
     * j in projectPos.
     */
    public static final int[] PROJECTION                      = {4096, 2048, 3547, -4096, 2048, 3547, 0, -4096, 2364};
    /**
     * World position; 256 units make one tile, as updateOverlay and the byte offsets scaled by 256
     * assume.
     */
    public int[]       pos                                = new int[3];
    /**
     * Lazily allocated scratch for stepItem (5 ints) and stepMover (4 ints); its layout depends on
     * type.
     */
    public int[]       timer;
    /**
     * [0] is the sprite frame (-1 until computed), [1] and [2] the projected screen point of the
     * ground below pos, without origin.
     */
    public int[] overlay;
    /**
     * Sub restored by reset and the one stepBlock returns to when the player leaves.
     */
    public int startAnim;

    /**
     * First sort key in comparePriority, where the higher value sorts first; priorityOf gives the
     * per-type value.
     */
    public int priority;
    /**
     * Range extents in tiles, scaled by 256 when used: inRangeBall and inRangeFx read only [0],
     * overlapBoxes reads all three.
     */
    byte[] rangeBytes                                = new byte[3];
    /**
     * Static scratch box for drawHits and drawHitsExtra; every instance writes it, so it holds one
     * part's box only until the next part is computed.
     */
    public static int[] tmpBox                              = new int[4];

    public final boolean isSpecialState() {
        // These states skip render's drawing and frame advance.
        if ( this.type == 14 || this.type == 20 || ( this.type == 19 && this.anim == 3 ) ) {
            return true;
        }
        return false;
    }

    public final int setAnim( int sub ) {
        // Returns the previous sub whether or not it changed.
        int oldsub = this.anim;
        // Setting the same sub again does not restart the animation. Only a real change resets the
        // frame state and clears animDone.
        if ( oldsub == sub ) {
            return oldsub;
        }
        this.anim = sub;
        this.frameStep = 0;
        this.tickCount = 0;
        this.animDone = false;

        return oldsub;
    }

    public final void setAnimSet( int type, int sub ) {
        // Like setAnim but also changes type; hitOffset stays as loaded for the old type, and
        // loadHitBox reloads it.
        if ( this.type != type || this.anim != sub ) {
            this.type = type;
            this.anim = sub;
            this.frameStep = 0;
            this.tickCount = 0;
            this.animDone = false;
        }
    }

    public void setPosition( int[] pos ) {
        // Screen position is refreshed right away, so the next render draws at the new place.
        GameEngine.copyVec( this.pos, pos );
        this.updateScreen();
    }

    public final void loadHitBox() {
        // Types 100 and up have no entry read from GameEngine.hitOffsets and keep whatever
        // hitOffset they had.
        if ( this.type >= 100 ) {
            return;
        }
        this.hitOffset = GameEngine.hitOffsets[this.type];
    }

    public int[][] getHitboxes() {
        // Returning null makes render take its single-sprite path.
        return null;
    }

    private final void drawHits( Graphics g ) {
        // Each part is drawn only if its box, built from hitOffset around the part's x and y,
        // meets GameEngine.screenBox. For hitOffset {-16, -32, 16, 0} and a part at (100, 50), the
        // box is (84, 18, 116, 50).
        for ( int i = 0; i < this.getHitboxes().length; i++ ) {
            // compute draw box
            tmpBox[0] = this.hitOffset[0] + this.getHitboxes()[i][0];
            tmpBox[1] = this.hitOffset[1] + this.getHitboxes()[i][1];
            tmpBox[2] = this.hitOffset[2] + this.getHitboxes()[i][0];
            tmpBox[3] = this.hitOffset[3] + this.getHitboxes()[i][1];
            if ( GameEngine.boxesOverlap( GameEngine.screenBox, tmpBox ) ) {
                // The part's own x and y, minus the camera, are the draw anchor; all parts share
                // the current frameIndex.
                GameEngine.drawSprite( g, this.type, ( this.getHitboxes()[i][0] - GameEngine.cameraX ), ( this.getHitboxes()[i][1] - GameEngine.cameraY ), this.frameIndex );
            }
        }

    }

    private final void drawHitsExtra( Graphics g ) {

        // Sub 3 draws every part at once. The other branch casts this to ExtendedObject, so a
        // type-19 object reaching it must be one.
        if ( type == 19 && anim == 3 ) {
            for ( int i = 0; i < this.getHitboxes().length; i++ ) {
                // compute draw box
                tmpBox[0] = this.hitOffset[0] + this.getHitboxes()[i][0];
                tmpBox[1] = this.hitOffset[1] + this.getHitboxes()[i][1];
                tmpBox[2] = this.hitOffset[2] + this.getHitboxes()[i][0];
                tmpBox[3] = this.hitOffset[3] + this.getHitboxes()[i][1];
                if ( GameEngine.boxesOverlap( GameEngine.screenBox, tmpBox ) ) {
                    GameEngine.drawSprite( g,this.type, ( this.getHitboxes()[i][0] - GameEngine.cameraX ), ( this.getHitboxes()[i][1] - GameEngine.cameraY ), this.frameIndex );
                }
            }
        }
        else if ( type == 19 && ( ( ExtendedObject ) this ).progress[0] > 0 ) {
            // draw only the first parts, two more each call
            for ( int i = 0; i < Math.min( ( ( ExtendedObject ) this ).progress[0], this.getHitboxes().length ); i++ ) {
                // compute draw box
                tmpBox[0] = this.hitOffset[0] + this.getHitboxes()[i][0];
                tmpBox[1] = this.hitOffset[1] + this.getHitboxes()[i][1];
                tmpBox[2] = this.hitOffset[2] + this.getHitboxes()[i][0];
                tmpBox[3] = this.hitOffset[3] + this.getHitboxes()[i][1];
                if ( GameEngine.boxesOverlap( GameEngine.screenBox, tmpBox ) ) {
                    GameEngine.drawSprite( g, this.type, ( this.getHitboxes()[i][0] - GameEngine.cameraX ), ( this.getHitboxes()[i][1] - GameEngine.cameraY ), this.frameIndex );
                }
            }
            ( ( ExtendedObject ) this ).progress[0] += 2;
            // stepReveal starts progress[0] at 2; with 5 parts it goes 2, 4, then 6 clamped to 5,
            // so the reveal takes three calls and then stays fully drawn.
            if ( ( ( ExtendedObject ) this ).progress[0] > this.getHitboxes().length ) {
                ( ( ExtendedObject ) this ).progress[0] = this.getHitboxes().length;
            }
        }
    }

    /**
     * Each of the 16 mask bits adds one effect whose second point sits on the edge of a square 512
     * units out from pos, stepping 256 units around it from (-512, -512) through (512, -512),
     * (512, 512) and (-512, 512). Mask 5 (bits 0 and 2) gives targets (x-512, y-512) and (x,
     * y-512); mask 0 gives one effect with both points at pos.
     */
    public static void spawnEffect( int[] pos, int mask, int type, boolean stick ) {
        int[] param = new int[3];
        // Height never changes, only x and y; the same param array is rewritten before each call.
        param[2] = pos[2];
        if ( mask == 0 ) {
            GameEngine.spawnEffect( pos, pos, type, 0, 150, stick );
        }

        if ( ( mask & 1 ) != 0 ) {
            param[0] = pos[0] - 512;
            param[1] = pos[1] - 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 2 ) != 0 ) {
            param[0] = pos[0] - 256;
            param[1] = pos[1] - 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 4 ) != 0 ) {
            param[0] = pos[0] - 0;
            param[1] = pos[1] - 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 8 ) != 0 ) {
            param[0] = pos[0] + 256;
            param[1] = pos[1] - 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 16 ) != 0 ) {
            param[0] = pos[0] + 512;
            param[1] = pos[1] - 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 32 ) != 0 ) {
            param[0] = pos[0] + 512;
            param[1] = pos[1] - 256;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 64 ) != 0 ) {
            param[0] = pos[0] + 512;
            param[1] = pos[1] - 0;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 128 ) != 0 ) {
            param[0] = pos[0] + 512;
            param[1] = pos[1] + 256;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 256 ) != 0 ) {
            param[0] = pos[0] + 512;
            param[1] = pos[1] + 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 512 ) != 0 ) {
            param[0] = pos[0] + 256;
            param[1] = pos[1] + 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 1024 ) != 0 ) {
            param[0] = pos[0] + 0;
            param[1] = pos[1] + 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 2048 ) != 0 ) {
            param[0] = pos[0] - 256;
            param[1] = pos[1] + 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 4096 ) != 0 ) {
            param[0] = pos[0] - 512;
            param[1] = pos[1] + 512;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 8192 ) != 0 ) {
            param[0] = pos[0] - 512;
            param[1] = pos[1] + 256;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 16384 ) != 0 ) {
            param[0] = pos[0] - 512;
            param[1] = pos[1] + 0;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }

        if ( ( mask & 32768 ) != 0 ) {
            param[0] = pos[0] - 512;
            param[1] = pos[1] - 256;
            GameEngine.spawnEffect( pos, param, type, 0, 150, stick );
        }
    }

    private void stepBumper() {
        // Sub 0 waits one full animation loop; sub 1 then tries event 0 with arguments each tick
        // and, once the player is in range, goes back to sub 0.
        switch ( anim ) {
            case 0:
                if ( animDone ) {
                    setAnim( 1 );
                }
                break;
            case 1:
                trigger( 0, 0, true );
                return;
        }
    }

    private void stepItem() {
        if ( timer == null ) {
            timer = new int[5];
            timer[4] = 7;
        }
        // timer: [0..1] step per tick, [2..3] screen position, [4] ticks left
        switch ( anim ) {
            case 0:
            case 1:
            case 3:
            case 4:
                // Subs 0, 1, 3 and 4 wait for the player, then start a 7-tick move from the item's
                // screen spot toward a fixed screen point. For a start x of 40 the step is (138 -
                // 40) / 7 = 14, ending at 138; a start of 45 gives 13 per step and ends at 136
                // because of integer division.
                if ( active && !fallen && checkRange( GameEngine.player ) ) {
                    setAnim( 2 );
                    timer[2] = screenX - GameEngine.cameraX;
                    timer[3] = screenY - GameEngine.cameraY;
                    timer[0] = ( 138 - timer[2] ) / 7;
                    timer[4] = 7;
                    // data[0] of 0 heads for row 13 and plays sound 1; any other value heads for
                    // row 33 and plays sound 2.
                    if ( data[0] == 0 ) {
                        timer[1] = ( 13 - timer[3] ) / 7;
                        GameEngine.playSound( 1 );
                        return;
                    }
                    timer[1] = ( 33 - timer[3] ) / 7;
                    GameEngine.playSound( 2 );
                    return;
                }
                break;
            case 2:
                // While moving, the screen position comes from timer relative to the camera, so
                // the item keeps its screen path even if the camera moves; pos is not changed.
                if ( !fallen ) {
                    timer[2] += timer[0];
                    timer[3] += timer[1];
                    screenX = timer[2] + GameEngine.cameraX;
                    screenY = timer[3] + GameEngine.cameraY;
                    // When the count reaches 0 the item is marked fallen and data[0] 0 adds one to
                    // the player's coins, 1 to bonusCount.
                    if ( data[0] == 0 ) {
                        if ( --timer[4] <= 0 ) {
                            fallen = true;
                            GameEngine.player.coins++;
                            return;
                        }
                        break;
                    }
                    if ( data[0] == 1 && --timer[4] <= 0 ) {
                        fallen = true;
                        GameEngine.player.bonusCount++;
                        return;
                    }
                }
                break;
            case 5:
            case 6:
            case 8:
                // Subs 5, 6 and 8 move the same way toward screen point (138, 55) in 7 steps and
                // add to itemCount on arrival.
                if ( active && !fallen && checkRange( GameEngine.player ) ) {
                    setAnim( 7 );
                    GameEngine.playSound( 3 );
                    timer[2] = screenX - GameEngine.cameraX;
                    timer[3] = screenY - GameEngine.cameraY;
                    timer[0] = ( 138 - ( screenX - GameEngine.cameraX ) ) / 7;
                    timer[1] = ( 55 - ( screenY - GameEngine.cameraY ) ) / 7;
                    timer[4] = 7;
                    return;
                }
                break;
            case 7:
                if ( !fallen ) {
                    timer[2] += timer[0];
                    timer[3] += timer[1];
                    screenX = timer[2] + GameEngine.cameraX;
                    screenY = timer[3] + GameEngine.cameraY;
                    if ( --timer[4] <= 0 ) {
                        fallen = true;
                        GameEngine.player.itemCount++;
                    }
                }
                break;
        }
    }

    private void stepCheckpoint() {
        // Fires once: fallen is set as soon as the player enters the box from overlapBoxes.
        if ( checkRange( GameEngine.player ) ) {
            fallen = true;
            // The checkpoint value is data[0] read as unsigned, via the type-100 case of buildArgs.
            GameEngine.player.spawnIndex = buildArgs()[0];
        }
    }

    private void stepIntro() {
        // In stage 3 this object does nothing; elsewhere it fires event 21 with its offset
        // position from buildArgs whenever the player is in range.
        if ( GameEngine.stageId != 3 ) {
            trigger( 21, 0, true );
        }
    }

    private void stepSwitch() {
        // Latch: sub 0 fires event 7 and moves to sub 1, which holds until the player leaves the
        // x/y square from inRangeFx. Only then is focus cleared and the player set to type 0 sub
        // 29, so the event fires once per visit.
        switch ( anim ) {
            case 0:
                trigger( 7, 1, true );
                return;
            case 1:
                if ( !checkRange( GameEngine.player ) ) {
                    setAnim( 0 );
                    GameEngine.setFocus( null, 0 );
                    GameEngine.player.setAnimSet( 0, 29 );
                }
                break;
        }
    }

    private void stepFoothold() {
        // Same latch as stepSwitch with event 8: one event per entry into range, rearmed when the
        // player leaves.
        switch ( anim ) {
            case 0:
                trigger( 8, 1, true );
                return;
            case 1:
                if ( !checkRange( GameEngine.player ) ) {
                    setAnim( 0 );
                }
                break;
        }
    }

    private void stepSpring() {
        // Latch on event 9, sent without arguments; range here is the box from overlapBoxes.
        switch ( anim ) {
            case 0:
                trigger( 9, 1, false );
                return;
            case 1:
                if ( !checkRange( GameEngine.player ) ) {
                    setAnim( 0 );
                }
                break;
        }
    }

    private void stepEvilBall() {
        // Latch on event 26 between subs 2 and 3; other subs do nothing here.
        switch ( anim ) {
            case 2:
                trigger( 26, 3, false );
                return;
            case 3:
                if ( !checkRange( GameEngine.player ) ) {
                    setAnim( 2 );
                }
                break;
        }
    }

    private void stepPress() {
        // Sub 0 waits for the player to overlap the box given by data[0..5]. Sub 1 tries event 10
        // each tick; setAnim(2) runs first when its loop ends, so a successful trigger in that
        // same tick still moves to sub 3. Subs 2 and 3 each finish their loop and return to sub 0.
        switch ( anim ) {
            case 0:
                if ( overlapWith( GameEngine.player ) ) {
                    setAnim( 1 );
                    return;
                }
                break;
            case 1:
                if ( animDone ) {
                    setAnim( 2 );
                }
                trigger( 10, 3, true );
                return;
            case 2:
                if ( animDone ) {
                    setAnim( 0 );
                    return;
                }
                break;
            case 3:
                if ( animDone ) {
                    setAnim( 0 );
                }
                break;
        }
    }

    private void stepRelease() {
        // Each sub passes itself to trigger, so anim never changes here and the event repeats on
        // every tick in range. Only subs 0 and 2 also change the gate, opening and closing it, and
        // only when the trigger succeeded.
        switch ( anim ) {
            case 0:
                if ( trigger( 11, 0, true ) ) {
                    GameEngine.setGateOpen( true );
                    return;
                }
                break;
            case 1:
                trigger( 12, 1, true );
                return;
            case 2:
                if ( trigger( 13, 2, true ) ) {
                    GameEngine.setGateOpen( false );
                    return;
                }
                break;
            case 3:
                trigger( 23, 3, true );
                return;
            case 4:
                trigger( 24, 4, true );
                break;
        }
    }

    private void stepKicker() {
        // Same cycle as stepBumper with event 14: wait a loop in sub 0, then fire from sub 1,
        // which returns to sub 0.
        switch ( anim ) {
            case 0:
                if ( animDone ) {
                    setAnim( 1 );
                    return;
                }
                break;
            case 1:
                trigger( 14, 0, true );
                break;
        }
    }

    private void stepDrop() {
        // Event 16 moves the object to sub 1, which plays one loop and rearms sub 0.
        switch ( anim ) {
            case 0:
                trigger( 16, 1, true );
                return;
            case 1:
                if ( animDone ) {
                    setAnim( 0 );
                }
                break;
        }
    }

    private void stepBlock() {
        // Subs 0..3 fire event 19 and move to the matching sub 4..7; from there a key press fires
        // event 20 and moves on to 8..11. For example sub 2 goes to 6, then to 10.
        switch ( anim ) {
            case 0:
            case 1:
            case 2:
            case 3:
                trigger( 19, anim + 4, true );
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                if ( !checkRange( GameEngine.player ) ) {
                    // Leaving range in subs 4..11 returns to startAnim, not to the matching sub in
                    // 0..3.
                    setAnim( startAnim );
                }
                // Runs even after the return to startAnim above, but trigger then fails because
                // the player is out of range. Keys are cleared whenever the key is down here,
                // whether or not the trigger succeeded.
                if ( GameEngine.isKeyDown( 16416 ) ) {
                    trigger( 20, anim + 4, true );
                    GameEngine.clearKeys();
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                // Both conditions are needed, so the 8..11 animation always finishes a loop before
                // the object returns.
                if ( !checkRange( GameEngine.player ) && animDone ) {
                    setAnim( startAnim );
                }
                break;
        }
    }

    private void stepAlarm() {
        // Acts on every tick in range on the object at index data[0] of GameEngine.objects: sub 0
        // activates it, sub 1 resets and deactivates it, sub 2 only resets it, other subs do
        // nothing.
        if ( checkRange( GameEngine.player ) ) {
            switch ( anim ) {
                case 0:
                    GameEngine.objects[data[0]].active = true;
                    return;
                case 1:
                    GameEngine.objects[data[0]].reset();
                    GameEngine.objects[data[0]].active = false;
                    return;
                case 2:
                    break;
                default:
                    return;
            }
            GameEngine.objects[data[0]].reset();
        }
    }

    private void stepReveal() {
        // Sub 2 starts a reveal on the object at data[0] only while its progress[0] is 0, so one
        // already started is not restarted; 2 is the part count drawHitsExtra begins with. Sub 1
        // then plays one loop before rearming sub 2.
        switch ( anim ) {
            case 1:
                if ( animDone ) {
                    setAnim( 2 );
                }
                break;
            case 2:
                if ( checkRange( GameEngine.player ) && GameEngine.objects[data[0]].progress[0] == 0 ) {
                    GameEngine.objects[data[0]].progress[0] = 2;
                    GameEngine.enqueue( GameEngine.pendingList, GameEngine.objects[data[0]], GameEngine.pendingCount );
                    setAnim( 1 );
                    return;
                }
                break;
        }
    }

    private void stepLandSink() {
        // Fires once on entry: clears keys, zeroes the player's brakeTimer, sets the player to
        // type 0 sub 255 and switches the game to state 26 toward data[0]. warpPos refers to this
        // object's own pos array, so later changes to pos show through it.
        if ( checkRange( GameEngine.player ) ) {
            GameEngine.warping = true;
            GameEngine.clearKeys();
            GameEngine.player.brakeTimer = 0;
            GameEngine.player.setAnimSet( 0, 255 );
            GameEngine.setGameState( 26 );
            GameEngine.warpPos = pos;
            GameEngine.warpTarget = data[0];
            fallen = true;
        }
    }

    private void stepMessage() {
        // Fires at most once and only while GameEngine.eventsEnabled; the message id is data[0]
        // read as unsigned.
        if ( GameEngine.eventsEnabled && checkRange( GameEngine.player ) ) {
            GameEngine.showMessage( data[0] & 0xFF, true, false );
            fallen = true;
        }
    }

    private void stepMessageToggle() {
        if ( GameEngine.eventsEnabled && checkRange( GameEngine.player ) ) {
            // Sub 0 shows, sub 1 hides, and any other sub only marks the object fallen.
            switch ( anim ) {
                case 0:
                    GameEngine.showMessage( data[0] & 0xFF, false, false );
                    break;
                case 1:
                    GameEngine.hideMessage();
                    break;
            }
            fallen = true;
        }
    }

    private void stepHeart() {
        // Sub 2 plays one loop and then holds in sub 3; no other sub changes here.
        switch ( anim ) {
            case 2:
                if ( animDone ) {
                    setAnim( 3 );
                }
                break;
        }
    }

    private void stepMover() {
        if ( timer == null ) {
            timer = new int[4];
            timer[3] = 10;
        }
        // timer: [0..2] step per tick, [3] ticks left
        switch ( anim ) {
            // Sub 54 waits for movement to be allowed and data[3] below GameEngine.moveLimit, then
            // splits the offset data[0..2] tiles into 10 equal steps. For data[0] = 2: (2 << 8) /
            // 10 = 51, so 10 steps move 510 units; -2 gives -51 per step.
            case 54:
                if ( GameEngine.moveEnabled && data[3] < GameEngine.moveLimit ) {
                    timer[0] = ( data[0] << 8 ) / 10;
                    timer[1] = ( data[1] << 8 ) / 10;
                    timer[2] = ( data[2] << 8 ) / 10;
                    timer[3] = 10;
                    setAnim( 57 );
                    return;
                }
                break;
            case 55:
                // After the move, sub 55 sets moveFinished once its loop ends, but only for
                // data[3] below 4.
                if ( animDone && data[3] < 4 ) {
                    GameEngine.moveFinished = true;
                    return;
                }
                break;
            case 57:
                // Sub 57 moves pos itself and refreshes the screen position; after the tenth step
                // it switches to sub 55.
                pos[0] += timer[0];
                pos[1] += timer[1];
                pos[2] += timer[2];
                updateScreen();
                if ( --timer[3] <= 0 ) {
                    setAnim( 55 );
                    return;
                }
                break;
            case 59:
                // Sub 59 marks the object fallen on contact with the player.
                if ( checkRange( GameEngine.player ) ) {
                    fallen = true;
                }
                break;
        }
    }

    public void reset() {
        // Restores screen position from pos, startAnim, fresh frame state, active and not fallen;
        // timer, overlay and data are kept.
        updateScreen();
        // anim is assigned before setAnim is called, so setAnim sees no change and skips its reset.
        // The lines below clear the frame state directly instead.
        this.anim = this.startAnim;
        this.setAnim( anim );

        this.frameStep = 0;
        this.tickCount = 0;
        this.animDone = false;
        this.active = true;
        this.fallen = false;
    }

    public final int priorityOf() {
        // Maps type, and for type 6 the sub, to a draw-order value from -2 to 1; unlisted types
        // get 0. Sub 1 of type 6 ranks with types 5 and 25, its other subs with the -1 group.
        switch ( this.type ) {

            case 0:
            case 7:
            case 19:
            case 22:
                return -2;

            case 4:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
            case 20:
            case 21:
            case 24:
            case 34:
                return -1;

            case 5:
            case 25:
                return 1;

            case 6:
                switch ( this.anim ) {
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
        }
        return 0;
    }

    public final int comparePriority( Fx f2 ) {
        // Higher priority sorts first (-1). On a tie, greater depth sorts first; at equal depth
        // the object with the higher pos[2] sorts after the other. Priority 1 against 0 gives -1,
        // so this object comes first.
        if ( this.priority > f2.priority ) {
            return -1;
        }
        if ( this.priority < f2.priority ) {
            return 1;
        }
        if ( this.depth > f2.depth ) {
            return -1;
        }
        if ( this.depth == f2.depth ) {
            return this.pos[2] > f2.pos[2] ? 1 : -1;
        }

        return 1;
    }

    private boolean checkRange( Ball ch ) {
        boolean ret = false;
        // Picks the contact test by type: type 12 uses the x/y square of inRangeFx; types 14, 100,
        // 101, 103, 104 and any unlisted type use the one-sided box of overlapBoxes; all others
        // use the cube of inRangeBall.
        switch ( this.type ) {

            case 0: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 1: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 5: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 12: {
                ret = inRangeFx( this, ch );
                break;
            }
            case 13: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 14: {
                ret = overlapBoxes( this, ch );
                break;
            }

            case 15: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 16: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 18: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 19: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 20: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 21: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 100:
            case 101:
            case 103:
            case 104: {
                ret = overlapBoxes( this, ch );
                break;
            }
            case 107: {
                ret = inRangeBall( this, ch );
                break;
            }
            case 108:
            case 109: {
                ret = inRangeBall( this, ch );
                break;
            }
            default: {
                ret = overlapBoxes( this, ch );
                break;
            }
        }
        return ret;
    }

    private static boolean inRangeBall( Fx thiz, Ball ch ) {
        // Cube test centred on this object: each axis must be within rangeBytes[0] * 256 + 128.
        // For rangeBytes[0] = 1 the player must be within 384 units on every axis, height
        // included.
        int rx = thiz.rangeBytes[0] << 8;
        if ( Math.abs( thiz.pos[0] - ch.pos[0] ) <= ( rx + 8 * 16 ) && Math.abs( thiz.pos[1] - ch.pos[1] ) <= ( rx + 8 * 16 ) && Math.abs( thiz.pos[2] - ch.pos[2] ) <= ( rx + 8 * 16 ) ) {
            return true;
        }
        return false;
    }

    private static boolean inRangeFx( Fx thiz, Fx fx ) {
        // Square test on x and y only, with half-size rangeBytes[0] * 256 and no extra margin;
        // height is ignored, and a range of 0 needs an exact x and y match.
        int rx = thiz.rangeBytes[0] << 8;
        if ( fx.pos[0] >= ( thiz.pos[0] - rx ) && fx.pos[0] <= ( thiz.pos[0] + rx ) && fx.pos[1] >= ( thiz.pos[1] - rx ) && fx.pos[1] <= ( thiz.pos[1] + rx ) ) {
            return true;
        }
        return false;
    }

    private static boolean overlapBoxes( Fx thiz, Fx fx ) {
        // This object's box starts at pos and extends by rangeBytes * 256 on each axis; the other
        // object is a cube of half-size 128. For rangeBytes {2, 1, 0} the x span is pos[0] to
        // pos[0] + 512 and z is a flat span at pos[2].
        int[] b0 = new int[6];
        int[] b2 = new int[6];
        //hit box
        b0[0] = thiz.pos[0];
        b0[1] = thiz.pos[1];
        b0[2] = thiz.pos[2];
        b0[3] = b0[0] + ( thiz.rangeBytes[0] << 8 );
        b0[4] = b0[1] + ( thiz.rangeBytes[1] << 8 );
        b0[5] = b0[2] + ( thiz.rangeBytes[2] << 8 );
        b2[0] = fx.pos[0] - 8 * 16;
        b2[1] = fx.pos[1] - 8 * 16;
        b2[2] = fx.pos[2] - 8 * 16;
        b2[3] = fx.pos[0] + 8 * 16;
        b2[4] = fx.pos[1] + 8 * 16;
        b2[5] = fx.pos[2] + 8 * 16;

        return overlaps( b0, b2 );
    }

    int groundHeight( int[] p ) {
        // Ground height in this room at the x and y of p; p[2] is not read.
        return GameEngine.heightAt( this.room, p[0], p[1] );
    }

    public int updateOverlay() {
        // Projects the ground point straight below pos into overlay[1] and [2], picks the frame in
        // overlay[0] and returns the ground height.
        if ( this.overlay == null ) {
            this.overlay = new int[3];
            this.overlay[0] = -1;
        }

        int[] xy = new int[3];
        int ground = this.groundHeight( this.pos );
        xy[0] = this.pos[0];
        xy[1] = this.pos[1];
        xy[2] = ground;

        xy = Fx.projectPos( xy );
        this.overlay[1] = xy[0];
        this.overlay[2] = xy[1];

        // Type 1 in sub 4 always uses frame 27; every other overlay frame follows height.
        if ( this.type == 1 && this.anim == 4 ) {
            this.overlay[0] = 27;
        }
        else {
            // height above the ground in tiles, at most 2
            int ip = ( this.pos[2] - ground ) / 256;
            // For pos[2] 600 above ground, 600 / 256 = 2; 300 above gives 1 and anything under 256
            // gives 0.
            if ( ip > 2 ) {
                ip = 2;
            }

            this.overlay[0] = ip % 4;
        }

        return ground;
    }

    public Fx() {

    }

    public final void updateBlink( int period, int limit ) {
        // Drives GameEngine variant 33 with shared counters. Sub 6 forces 1; a limit above half
        // the period forces 0. Otherwise, while 0, it counts calls in blinkCounter and switches to
        // 1 once the count reaches limit; while 1, it stays one more call and then returns to 0.
        // With limit 3, variant 0 lasts four calls and variant 1 two.
        if ( this.anim == 6 ) {
            GameEngine.setVariant( 33, 1 );
            return;
        }
        if ( limit > period / 2 ) {
            GameEngine.setVariant( 33, 0 );
            return;
        }
        if ( GameEngine.getVariant( 33 ) == 0 ) {
            if ( GameEngine.blinkCounter >= limit ) {
                GameEngine.setVariant( 33, 1 );
                GameEngine.blinkCounter = 0;
                GameEngine.blinkHold = 0;
                return;
            }
            GameEngine.blinkCounter++;
            return;
        }
        if ( GameEngine.blinkHold >= 1 ) {
            GameEngine.setVariant( 33, 0 );
        }
        GameEngine.blinkHold++;
    }
}
