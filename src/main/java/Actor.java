/*
 * Loads a table of scripted world actors from the game's data stream and steps them every tick.
 * loadAll reads each actor's position, boxes, type and per-type data bytes, then the trigger
 * areas; loadScripts reads the movement scripts that follow in the same stream. updateAll calls
 * every actor's update, which tests the player against the actor's trigger area, turns the
 * activate and deactivate rules in behaviorFlags into a transition code, and hands control to a
 * per-type state machine kept in mode, subMode, anim and actionData. Damage to actors comes from
 * aimed jumps: hasTarget picks the nearest attackable actor into targetIndex, jumpToTarget and
 * followTarget steer the player at it, and isHit consumes the aimed flag. The static tables and
 * flags such as attackEnabled, lockCamera, holdTimer and fadeTimer are shared by all actors and
 * read or written by the engine.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends Fx {

    /**
     * Axis vectors in 8.8 fixed point, where 256 is 1.0; facingSlot and directionTo take dot
     * products of these with a normalised offset between actor and player.
     */
    public static final int[] DIR_Y_POS;
    public static final int[] DIR_X_POS;
    public static final int[] DIR_X_NEG;
    public static final int[] DIR_Y_NEG;
    /**
     * Ten directions indexed by a launcher's current direction: eight compass points 45 degrees
     * apart in the x-y plane, with 181 (about 256 divided by the square root of 2) on the
     * diagonals, then up and down on z. launch keeps only the x and y of an entry and sets z
     * itself.
     */
    public static final int[][] DIRECTIONS;
    public int index;
    /**
     * Distance moved per script tick. loadAll reads it as a byte shifted left by 3, so a stored 4
     * gives 32; the boss's patrol overwrites it with a signed speed whose sign is the patrol
     * direction.
     */
    public int step;
    /**
     * Per-type state code. Across types, 1 is recoil after a hit and 2 is dying or dead: isHit
     * refuses both, pushPlayer does nothing in 2, and findNearest skips 2.
     */
    public int mode;
    public boolean visible;
    public int subMode;
    /**
     * Set when a type 33 charger leaves range; update keeps running the actor's logic while it is
     * set, so the charger can walk home after the player leaves, and returnHome clears it on
     * arrival.
     */
    private boolean alerted;
    /**
     * Set by restart after the respawn that clears it, so an actor brought back by the idle timer
     * gives no death effect and no kill count when it is killed again.
     */
    private boolean ended;
    /**
     * Restart delay in tens of ticks, taken from the last data byte of comeback types; zero means
     * the actor stays down.
     */
    private byte idleLimit;
    private int idleTimer;
    public int scriptIndex;
    /**
     * Byte offset into scripts[scriptIndex]; entries are op and duration byte pairs, so it moves
     * in steps of 2 and wraps to 0 after the last pair.
     */
    public int scriptPos;
    public int frameCounter;
    public int life;
    public int maxLife;
    public boolean hasRangeB;
    public boolean hasRangeA;
    public boolean initialized;
    /**
     * Absolute boxes laid out as min x, y, z then max x, y, z. Box A is used for contact, pushing
     * and being targeted; box B for ranged contact and detection zones. Both are null when the
     * loaded flags say the box is absent.
     */
    public int[] rangeA;
    public int[] rangeB;
    public int areaIndex;
    /**
     * Box offsets from the actor's position in units of 32, turned into rangeA and rangeB by
     * toRange; rotateBox changes these in place.
     */
    public byte[] rangeABytes;
    public byte[] rangeBBytes;
    /**
     * Loaded box offsets kept so respawn can undo any rotation a script applied.
     */
    public byte[] rangeABytesInit;
    public byte[] rangeBBytesInit;
    /**
     * Motion vector per actor: script op 10 zeroes it, stepScript passes it to applyOffset,
     * chargers move by it, and pushPlayer uses it to choose the player's bounce.
     */
    public int[] offset;
    public int[] origin;
    public static Actor[] actors;
    public static int actorCount;
    private static int scriptCount;
    private static byte[][] scripts;
    private static int[] scriptLengths;
    public static int[][] areaBounds;
    public static int areaCount;
    public static boolean introPlayed;
    /**
     * Low nibble picks the rule for coming into range and high nibble the rule for leaving it; see
     * checkActivate and checkDeactivate.
     */
    public int behaviorFlags;
    private boolean inRange;
    private boolean wasInRange;
    /**
     * Result of updateTransition: 3 on the tick the actor comes into range, 1 while it stays in, 2
     * on the tick it leaves, 0 while out.
     */
    public int transition;
    public boolean touching;
    /**
     * Op of the script entry run most recently; walker, flyer, fan and shooter logic read it as a
     * command even when the op moves nothing.
     */
    public byte lastOp;
    public boolean moved;
    /**
     * Per-type scratch slots sized by allocActionData; their meaning depends on the type.
     */
    public int[] actionData;
    /**
     * Velocity given to a player released by a grabber, indexed by the grabber's orientation (0
     * for animations below 21, 1 otherwise).
     */
    public static final int[][] SPAWN_OFFSETS;
    /**
     * Where a grabbed player is placed relative to the grabber, indexed by the same orientation.
     */
    public static final int[][] ATTACH_OFFSETS;
    /**
     * Horizontal throw velocities for a flyer's release, chosen by its data[1]; the eight entries
     * step round the compass.
     */
    private static final int[][] ARC_POINTS;
    /**
     * Single shot directions along minus y, minus x, plus y and plus x, indexed by the flyer's
     * attack op minus 20 or minus 28.
     */
    private static final int[][] SPIN_OFFSETS;
    /**
     * Three-shot spreads for flyer ops 24 to 27: two directions slightly off an axis and one on
     * it, per axis.
     */
    private static final int[][][] TRI_OFFSETS;
    /**
     * Muzzle points for flyer shots: 256 out along one axis and 128 up, added to the flyer's
     * position.
     */
    private static final int[][] ORBIT_OFFSETS;
    /**
     * Maps a launcher direction to itself; seqValue reads it, and its length of 10 bounds the
     * start direction in initLauncher.
     */
    private static final int[] SEQ_LINEAR;
    /**
     * Turn orders for rotating launchers: forward runs through directions 0 to 7, the reverse
     * table visits them the other way round starting at 0.
     */
    private static final int[] SEQ_FORWARD;
    private static final int[] SEQ_REVERSE;
    /**
     * Types whose last data byte sets idleLimit in respawn, so they can come back after falling.
     */
    public static final int[] COMEBACK_TYPES;
    /**
     * Gates the player's targeting; the boss turns it off outside its open phase, and hasTarget
     * and updateAll respect it.
     */
    public static boolean attackEnabled;
    /**
     * Room for three candidates from findNearest as actor index and squared distance pairs.
     */
    private static int[] candidateBuf;
    public static int targetIndex;
    /**
     * True between aimJump and endJump; both attack range tests report no contact while it is set.
     */
    public static boolean lockCamera;
    /**
     * Set by stepJump when the player reaches the target's box A and consumed by isHit, so one
     * jump gives at most one hit.
     */
    private static boolean aimed;
    /**
     * jumpToTarget refuses to start while this is above zero and sets it to 5 when it does start.
     */
    public static int holdTimer;
    /**
     * Set to 10 by endJump; canRangedAttack reports no contact while it is above zero.
     */
    public static int fadeTimer;
    /**
     * Boss attack lists: row 0 is used while life is above half and row 1 below; entry 0 starts
     * breath, 1 a slam and 2 a sweep.
     */
    private static final int[][] ATTACK_SEQUENCES;
    private static final int[] HUD_POS;
    /**
     * Vector added to the start point of the boss's spark wave in spawnWave.
     */
    private static final int[] CAM_OFFSETS;
    /**
     * Fire drop offsets as x, y pairs per health tier for sweepFire: tier 0 has four drops, tier 1
     * four, tier 2 one.
     */
    private static final int[][] SWEEP_TABLE;
    /**
     * Sweep groups indexed by 2 times tier plus group: repeat count, entries skipped on the first
     * repeat, start x and y offset, then x and y step per repeat.
     */
    private static final int[][] GROUP_TABLE;

    static {
        // Built once when the class loads; actors stays null until loadAll publishes a table.
        DIR_Y_POS = new int[] { 0, 256 };
        DIR_X_POS = new int[] { 256, 0 };
        DIR_X_NEG = new int[] { -256, 0 };
        DIR_Y_NEG = new int[] { 0, -256 };
        DIRECTIONS = new int[][] { { 256, 0, 0 }, { 181, 181, 0 }, { 0, 256, 0 }, { -181, 181, 0 }, { -256, 0, 0 }, { -181, -181, 0 }, { 0, -256, 0 }, { 181, -181, 0 }, { 0, 0, 256 }, { 0, 0, -256 } };
        Actor.actors = null;
        Actor.introPlayed = false;
        SPAWN_OFFSETS = new int[][] { { 0, 128, 0 }, { 128, 0, 0 } };
        ATTACH_OFFSETS = new int[][] { { 256, 512, 128 }, { 512, 256, 128 } };
        ARC_POINTS = new int[][] { { 0, -128, 0 }, { 64, -64, 0 }, { 128, 0, 0 }, { 64, 64, 0 }, { 0, 128, 0 }, { -64, 64, 0 }, { -128, 0, 0 }, { -64, -64, 0 } };
        SPIN_OFFSETS = new int[][] { { 0, -64, 0 }, { -64, 0, 0 }, { 0, 64, 0 }, { 64, 0, 0 } };
        TRI_OFFSETS = new int[][][] { { { 16, -61, 0 }, { -16, -61, 0 }, { 0, -64, 0 } }, { { -61, -16, 0 }, { -61, 16, 0 }, { -64, 0, 0 } }, { { 16, 61, 0 }, { -16, 61, 0 }, { 0, 64, 0 } }, { { 61, -16, 0 }, { 61, 16, 0 }, { 64, 0, 0 } } };
        ORBIT_OFFSETS = new int[][] { { 0, -256, 128 }, { -256, 0, 128 }, { 0, 256, 128 }, { 256, 0, 128 } };
        SEQ_LINEAR = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        SEQ_FORWARD = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
        SEQ_REVERSE = new int[] { 0, 7, 6, 5, 4, 3, 2, 1 };
        COMEBACK_TYPES = new int[] { 17, 10, 9, 27, 33, 110 };
        Actor.attackEnabled = true;
        Actor.candidateBuf = new int[6];
        Actor.targetIndex = 0;
        Actor.lockCamera = false;
        Actor.aimed = false;
        ATTACK_SEQUENCES = new int[][] { { 0, 2 }, { 0, 1, 2 } };
        HUD_POS = new int[] { 5, 210 };
        CAM_OFFSETS = new int[] { 0, 128, 384 };
        SWEEP_TABLE = new int[][] { new int[] { 0, 0, 0, 384, 0, 768, 384, 768 }, new int[] { 0, 0, 256, 0, 512, 0, 768, 256 }, new int[] { 0, 0 } };
        GROUP_TABLE = new int[][] { new int[] { 2, 0, -512, 0, 768, 768 }, new int[] { 2, 3, 256, -768, 768, 768 }, new int[] { 1, 0, 256, 0, 1024, 512 }, new int[] { 2, 2, -1280, 256, 1024, 512 }, new int[] { 5, 0, -512, 256, 0, 384 }, new int[] { 5, 0, 512, 256, 0, 384 } };
    }

    /**
     * All box arrays start allocated; loadAll sets absent ones to null and respawn then puts the
     * actor into its start state.
     */
    public Actor() {
        this.alerted = false;
        this.ended = false;
        this.idleLimit = 0;
        this.idleTimer = 0;
        this.hasRangeB = false;
        this.hasRangeA = false;
        this.initialized = false;
        this.inRange = false;
        this.wasInRange = false;
        this.touching = false;
        this.moved = false;
        this.actionData = null;
        this.origin = new int[3];
        this.rangeA = new int[6];
        this.rangeB = new int[6];
        this.rangeABytes = new byte[6];
        this.rangeBBytes = new byte[6];
        this.offset = new int[3];
        this.rangeABytesInit = new byte[6];
        this.rangeBBytesInit = new byte[6];
        this.visible = false;
    }

    /**
     * Cleared before a load so a boss from an earlier table does not stay flagged until a type 36
     * actor sets it again.
     */
    private static void clearBoss() {
        GameEngine.bossPresent = false;
    }

    /**
     * With actorCount 0 the update, refresh and search loops run no iterations and loadScripts
     * returns at once.
     */
    public static void clearAll() {
        Actor.actorCount = 0;
        Actor.actors = null;
        Actor.scriptCount = 0;
        Actor.scriptLengths = null;
        Actor.scripts = null;
        Actor.areaBounds = null;
        Actor.areaCount = 0;
    }

    /**
     * Reads the actor table in stream order: a short count, then per actor three int coordinates,
     * step, script index, life, behavior flags, area index, a box-presence byte, the boxes it
     * announces, room, three range bytes, type, start animation, frame step and a length-prefixed
     * data block. After the actors come an unsigned area count with six ints per area, then the
     * scripts. A count of zero or less returns before the scripts are read; any exception is
     * printed and loadScripts still runs.
     */
    public static void loadAll() {
        clearBoss();
        try {
            final int count = GameEngine.readShort();
            if (count <= 0) {
                return;
            }
            final Actor[] lcs = new Actor[count];
            for (int i = 0; i < count; ++i) {
                lcs[i] = new Actor();
                lcs[i].index = i;
                for (int j = 0; j < 3; ++j) {
                    lcs[i].origin[j] = GameEngine.readInt();
                    lcs[i].pos[j] = lcs[i].origin[j];
                }
                // Stored step is divided by 8; a byte of 4 gives 32 units per tick.
                lcs[i].step = GameEngine.readByte() << 3;
                lcs[i].scriptIndex = GameEngine.readByte();
                lcs[i].life = GameEngine.readByte();
                lcs[i].maxLife = lcs[i].life;
                // Masking with 0xFF keeps bytes from 128 to 255 positive, so the flag nibbles and
                // the area index are never negative.
                lcs[i].behaviorFlags = (GameEngine.readByte() & 0xFF);
                lcs[i].areaIndex = (GameEngine.readByte() & 0xFF);
                // Bit 0 announces box A and bit 1 box B; each present box adds six signed bytes to
                // the stream, so these bits decide how many bytes the following reads take.
                final int k = GameEngine.readByte() & 0xFF;
                if ((k & 0x1) != 0x0) {
                    lcs[i].hasRangeA = true;
                }
                else {
                    lcs[i].hasRangeA = false;
                }
                if ((k & 0x2) != 0x0) {
                    lcs[i].hasRangeB = true;
                }
                else {
                    lcs[i].hasRangeB = false;
                }
                // Without its box, the range arrays are set to null. Every use of rangeA or rangeB
                // must check hasRangeA or hasRangeB first.
                if (lcs[i].hasRangeA) {
                    GameEngine.readBytes(lcs[i].rangeABytes);
                    System.arraycopy(lcs[i].rangeABytes, 0, lcs[i].rangeABytesInit, 0, 6);
                }
                else {
                    lcs[i].rangeABytes = null;
                    lcs[i].rangeABytesInit = null;
                    lcs[i].rangeA = null;
                }
                if (lcs[i].hasRangeB) {
                    GameEngine.readBytes(lcs[i].rangeBBytes);
                    System.arraycopy(lcs[i].rangeBBytes, 0, lcs[i].rangeBBytesInit, 0, 6);
                }
                else {
                    lcs[i].rangeBBytes = null;
                    lcs[i].rangeBBytesInit = null;
                    lcs[i].rangeB = null;
                }
                lcs[i].room = GameEngine.readByte();
                lcs[i].rangeBytes[0] = GameEngine.readByte();
                lcs[i].rangeBytes[1] = GameEngine.readByte();
                lcs[i].rangeBytes[2] = GameEngine.readByte();
                lcs[i].type = GameEngine.readByte();
                lcs[i].startAnim = lcs[i].anim = GameEngine.readByte();
                lcs[i].frameStep = GameEngine.readByte();
                // The data length is unsigned, 0 to 255; with a length of 0 nothing is read here
                // and data is not assigned.
                final int n = GameEngine.readByte() & 0xFF;
                if (n > 0) {
                    lcs[i].data = new byte[n];
                    GameEngine.readBytes(lcs[i].data);
                }
                // actionData has to exist before respawn, because respawn runs initType, and a
                // launcher's initLauncher writes into it without allocating.
                lcs[i].allocActionData();
                lcs[i].respawn();
                lcs[i].loadHitBox();
            }
            // actors and actorCount are published only after every entry is built, so a failure
            // partway through leaves the previous table in place.
            Actor.actors = lcs;
            Actor.actorCount = count;
            // Area boxes use the same min then max layout as the actor boxes and are shared;
            // checkTouch picks one by areaIndex.
            Actor.areaCount = GameEngine.readByte() & 0xFF;
            Actor.areaBounds = new int[Actor.areaCount][];
            if (Actor.areaCount > 0) {
                for (int j = 0; j < Actor.areaCount; ++j) {
                    Actor.areaBounds[j] = new int[6];
                    for (int l = 0; l < 6; ++l) {
                        Actor.areaBounds[j][l] = GameEngine.readInt();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loadScripts();
    }

    /**
     * Keeps the absolute boxes in step with pos; any code that moves the actor calls this before
     * overlap tests run.
     */
    private void updateRanges() {
        if (this.hasRangeA) {
            toRange(this.rangeA, this.rangeABytes, this.pos);
        }
        if (this.hasRangeB) {
            toRange(this.rangeB, this.rangeBBytes, this.pos);
        }
    }

    /**
     * Returns the actor to its loaded state: position from origin, box offsets from their saved
     * copies, mode, script cursor, frame counter and life reset, range state cleared, then
     * per-type setup. Called at load, when a patrol-type actor leaves range, by restart and by the
     * respawn helpers.
     */
    public final void respawn() {
        super.reset();
        this.visible = false;
        this.fallen = false;
        GameEngine.copyVec(this.pos, this.origin);
        this.updateScreen();
        // Offsets are restored before updateRanges runs below, so the rebuilt boxes use the
        // unrotated shape.
        if (this.hasRangeB) {
            for (int i = 0; i < 6; ++i) {
                this.rangeBBytes[i] = this.rangeBBytesInit[i];
            }
        }
        if (this.hasRangeA) {
            for (int i = 0; i < 6; ++i) {
                this.rangeABytes[i] = this.rangeABytesInit[i];
            }
        }
        this.mode = 0;
        this.transition = 0;
        this.scriptPos = 0;
        this.frameCounter = 0;
        this.life = this.maxLife;
        this.inRange = false;
        this.wasInRange = false;
        this.updateRanges();
        this.initType();
        this.initialized = true;
        this.priority = this.priorityOf();
        this.depth = GameEngine.depthOf(this.pos);
        // For comeback types the last data byte is the idle limit; a byte of 3 restarts the actor
        // 30 ticks after it falls. These types need a non-empty data block.
        if (contains(Actor.COMEBACK_TYPES, this.type)) {
            switch (this.data[this.data.length - 1]) {
                case 0: {
                    this.idleLimit = 0;
                    break;
                }
                default: {
                    this.idleLimit = this.data[this.data.length - 1];
                    break;
                }
            }
        }
        this.ended = false;
    }

    /**
     * Matches on type alone, so every loaded actor of that type restarts together.
     */
    static void respawnType(final int n) {
        for (int i = 0; i < Actor.actorCount; ++i) {
            if (Actor.actors[i].type == n) {
                Actor.actors[i].respawn();
            }
        }
    }

    /**
     * Type 32 frees any orbits it spawned before reallocating, since a fresh actionData would drop
     * the hazard handles in slots 0 to 3. Type 34 with start animation 3 starts armed. Type 36
     * registers itself with the engine as the boss. Launchers reuse their existing actionData.
     */
    private void initType() {
        switch (this.type) {
            case 25: {
                this.initLauncher();
                return;
            }
            case 32: {
                this.releaseOrbits();
                this.allocActionData();
                return;
            }
            case 34: {
                this.allocActionData();
                if (this.startAnim == 3) {
                    this.subMode = 3;
                    this.actionData[2] = 1;
                    return;
                }
                break;
            }
            case 36: {
                this.allocActionData();
                GameEngine.bossIndex = this.index;
                GameEngine.bossPresent = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads after the actor block: one int that is skipped, a short script count, then per script
     * a short length counted in op and duration pairs followed by twice that many bytes. Skipped
     * when no actors were loaded.
     */
    private static void loadScripts() {
        if (Actor.actorCount == 0) {
            return;
        }
        try {
            GameEngine.readInt();
            Actor.scriptCount = GameEngine.readShort();
            Actor.scriptLengths = new int[Actor.scriptCount];
            Actor.scripts = new byte[Actor.scriptCount][];
            for (int i = 0; i < Actor.scriptCount; ++i) {
                Actor.scriptLengths[i] = GameEngine.readShort();
                Actor.scripts[i] = new byte[Actor.scriptLengths[i] * 2];
                for (int j = 0; j < Actor.scriptLengths[i] * 2; ++j) {
                    Actor.scripts[i][j] = GameEngine.readByte();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Brings a fallen comeback actor back in view; ended is set after respawn has cleared it, so
     * only the next kill of this actor is silent.
     */
    private void restart() {
        this.respawn();
        this.ended = true;
        this.visible = true;
        GameEngine.notifyRestart();
    }

    /**
     * This runs only while the actor is removed; idleTimer is reset in onKilled and when a block
     * breaks.
     */
    private void tickIdle() {
        // Counts only while idleLimit is nonzero; with idleLimit 5 the restart comes on the 50th
        // tick after idleTimer was last reset.
        if (this.idleLimit != 0) {
            ++this.idleTimer;
            if (this.idleTimer >= this.idleLimit * 10) {
                this.restart();
            }
        }
    }

    /**
     * Rule index for coming into range, 0 to 15.
     */
    private static final int lowNibble(final int n) {
        return n & 0xF;
    }

    /**
     * Rule index for leaving range; behaviorFlags is masked to 0 to 255 at load, so this is 0 to
     * 15.
     */
    private static final int highNibble(final int n) {
        return n >> 4;
    }

    /**
     * Coming-into-range rules: 0 never, 1 at once, 2 while the player is in the area box, 3 while
     * visible, 4 when both, 5 while the player's hit box overlaps box A. Other values never
     * activate.
     */
    private boolean checkActivate() {
        switch (lowNibble(this.behaviorFlags)) {
            default: {
                return false;
            }
            case 0: {
                return false;
            }
            case 1: {
                return true;
            }
            case 2: {
                if (this.touching) {
                    return true;
                }
                break;
            }
            case 3: {
                if (this.visible) {
                    return true;
                }
                break;
            }
            case 4: {
                if (this.visible && this.touching) {
                    return true;
                }
                break;
            }
            case 5: {
                if (this.canMeleeAttack()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Leaving rules: 0 never, 1 on the next check, 2 once the player leaves the area box, 3 once
     * not visible, 4 once neither holds. With both nibbles 1 the actor alternates transition 3 and
     * 2 on successive ticks.
     */
    private boolean checkDeactivate() {
        switch (highNibble(this.behaviorFlags)) {
            default: {
                return false;
            }
            case 0: {
                return false;
            }
            case 1: {
                return true;
            }
            case 2: {
                if (this.touching) {
                    return false;
                }
                return true;
            }
            case 3: {
                if (this.visible) {
                    return false;
                }
                return true;
            }
            case 4: {
                if (!this.visible && !this.touching) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Applies at most one rule per tick, activation while out and deactivation while in, then
     * encodes old and new state. Returns false only for transition 0, which lets update skip idle
     * actors.
     */
    private boolean updateTransition() {
        this.wasInRange = this.inRange;
        if (!this.inRange) {
            if (this.checkActivate()) {
                this.inRange = true;
            }
        }
        else if (this.checkDeactivate()) {
            this.inRange = false;
        }
        if (!this.wasInRange && this.inRange) {
            this.transition = 3;
            return true;
        }
        if (this.wasInRange && this.inRange) {
            this.transition = 1;
            return true;
        }
        if (this.wasInRange && !this.inRange) {
            this.transition = 2;
            return true;
        }
        if (!this.wasInRange && !this.inRange) {
            this.transition = 0;
            return false;
        }
        return false;
    }

    /**
     * Inclusive point-in-box test of the player's position against the shared area box. areaIndex
     * must be below areaCount; initialized is first set by respawn.
     */
    private boolean checkTouch() {
        this.touching = false;
        if (this.initialized && inside(GameEngine.player.pos, Actor.areaBounds[this.areaIndex])) {
            this.touching = true;
        }
        return this.touching;
    }

    /**
     * Runs one tick of the script: an op repeats for its duration in ticks before the cursor moves
     * on, so a rotate op with duration 2 turns the boxes twice. Ops 1 to 6 step along plus and
     * minus x, y and z, 12 to 15 step diagonally, 7 to 9 rotate the boxes and 10 zeroes offset;
     * any other op moves nothing but still lands in lastOp. Returns -1 on the tick the script
     * wraps to the start and 0 otherwise.
     */
    private int stepScript() {
        // Position before this tick, handed to applyOffset with the new position.
        final int[] cloneVec = GameEngine.cloneVec(this.pos);
        final byte[] script = Actor.scripts[this.scriptIndex];
        final byte op = script[this.scriptPos];
        final byte duration = script[this.scriptPos + 1];
        switch (op) {
            case 1: {
                this.pos[0] += this.step;
                this.moved = true;
                break;
            }
            case 2: {
                this.pos[0] -= this.step;
                this.moved = true;
                break;
            }
            case 3: {
                this.pos[1] += this.step;
                this.moved = true;
                break;
            }
            case 4: {
                this.pos[1] -= this.step;
                this.moved = true;
                break;
            }
            case 5: {
                this.pos[2] += this.step;
                this.moved = true;
                break;
            }
            case 6: {
                this.pos[2] -= this.step;
                this.moved = true;
                break;
            }
            case 7:
            case 8:
            case 9: {
                if (this.hasRangeA) {
                    rotateBox(this.rangeABytes, op);
                }
                if (this.hasRangeB) {
                    rotateBox(this.rangeBBytes, op);
                }
                break;
            }
            case 10: {
                GameEngine.setVec(this.offset, 0, 0, 0);
                break;
            }
            case 12: {
                // 181 over 256 is about 1 over the square root of 2, so a diagonal step covers
                // about step in total; with step 32 each axis moves 32 * 181 >> 8 = 22.
                this.pos[0] += this.step * 181 >> 8;
                this.pos[1] -= this.step * 181 >> 8;
                this.moved = true;
                break;
            }
            case 13: {
                this.pos[0] -= this.step * 181 >> 8;
                this.pos[1] -= this.step * 181 >> 8;
                this.moved = true;
                break;
            }
            case 14: {
                this.pos[0] -= this.step * 181 >> 8;
                this.pos[1] += this.step * 181 >> 8;
                this.moved = true;
                break;
            }
            case 15: {
                this.pos[0] += this.step * 181 >> 8;
                this.pos[1] += this.step * 181 >> 8;
                this.moved = true;
                break;
            }
            default: {
                break;
            }
        }
        // moved is cleared at the start of each update, so depth, screen position and boxes are
        // refreshed only on ticks where the actor was moved.
        if (this.moved) {
            this.depth = GameEngine.depthOf(this.pos);
            this.updateScreen();
            this.updateRanges();
            GameEngine.applyOffset(this.pos, cloneVec, this.offset);
        }
        this.lastOp = op;
        ++this.frameCounter;
        // A duration of 0 or 1 lasts one tick. Example: pairs (1, 3) and (10, 1) move plus x for
        // three ticks, run op 10 once, then wrap to 0 and return -1.
        if (this.frameCounter >= duration) {
            this.frameCounter = 0;
            this.scriptPos += 2;
            if (this.scriptPos >= 2 * Actor.scriptLengths[this.scriptIndex]) {
                this.scriptPos = 0;
                return -1;
            }
        }
        return 0;
    }

    /**
     * Picks a sprite variant from data before drawing: type 17 from data[2], type 25 from data[0],
     * type 33 from data[0] modulo 2.
     */
    @Override
    public final void updateTile() {
        switch (this.type) {
            case 17: {
                GameEngine.setVariant(15, this.data[2]);
                return;
            }
            case 25: {
                GameEngine.setVariant(23, this.data[0]);
                return;
            }
            case 33: {
                GameEngine.setVariant(30, this.data[0] % 2);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Types 100 and above are never drawn and fallen actors are hidden. The frame comes from type,
     * animation and frame step, placed at the screen position minus the camera. Type 34 draws a
     * type 35 sprite on top: animation data[0] + 2 while its own animation is 2, and 4 while it is
     * 3.
     */
    @Override
    public final void render(final Graphics graphics) {
        if (this.type >= 100) {
            return;
        }
        if (this.fallen) {
            return;
        }
        this.frameIndex = GameEngine.getFrameId(this.type, this.anim, this.frameStep);
        this.updateTile();
        GameEngine.drawSprite(graphics, this.type, this.screenX - GameEngine.cameraX, this.screenY - GameEngine.cameraY, this.frameIndex);
        if (this.type == 34) {
            switch (this.anim) {
                case 2: {
                    final int n = this.data[0] + 2;
                    GameEngine.drawSprite(graphics, 35, this.screenX - GameEngine.cameraX, this.screenY - GameEngine.cameraY, GameEngine.getFrameId(35, n, this.frameStep));
                    return;
                }
                case 3: {
                    GameEngine.drawSprite(graphics, 35, this.screenX - GameEngine.cameraX, this.screenY - GameEngine.cameraY, GameEngine.getFrameId(35, 4, this.frameStep));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * A white rounded frame 314 by 8 around a 310 by 4 bar at the given point, clipped to 320 by
     * 240; the filled part is green above half life and red otherwise, the rest black. Life 6 of
     * 10 fills 186 pixels green and 124 black. maxLife must be nonzero.
     */
    private void drawLifeBar(final Graphics graphics, final int[] array) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRoundRect(array[0] - 2, array[1] - 2, 314, 8, 4, 4);
        graphics.setColor((this.life > this.maxLife / 2) ? 65280 : 16711680);
        graphics.fillRect(array[0], array[1], this.life * 310 / this.maxLife, 4);
        graphics.setColor(0);
        graphics.fillRect(array[0] + this.life * 310 / this.maxLife, array[1], (this.maxLife - this.life) * 310 / this.maxLife, 4);
    }

    /**
     * Frames advance only for drawable types below 100. An actor not marked visible still animates
     * while it has a transition or is alerted, so its state machine can still reach animDone.
     */
    public static void refreshAll() {
        if (GameEngine.paused) {
            return;
        }
        for (int i = 0; i < Actor.actorCount; ++i) {
            if (Actor.actors[i].type < 100) {
                if (Actor.actors[i].visible) {
                    Actor.actors[i].advanceFrame(false);
                }
                else if (Actor.actors[i].transition != 0 || Actor.actors[i].alerted) {
                    Actor.actors[i].advanceFrame(false);
                }
            }
        }
    }

    /**
     * For types without their own logic: overlap with box B calls takeHit(0) on the player,
     * otherwise overlap with box A pushes the player out.
     */
    private void defaultBehavior() {
        if (this.canRangedAttack()) {
            GameEngine.player.takeHit(0);
        }
        else if (this.canMeleeAttack()) {
            this.pushPlayer();
        }
    }

    /**
     * Left empty; actors do their per-tick work through updateAll.
     */
    @Override
    public final void dispatchUpdate() {
    }

    /**
     * Runs every actor, then sets the player's target hint: hidden when attacks are off, when
     * moveState is 100 or the player's anim is not 255, otherwise shown when hasTarget finds an
     * actor.
     */
    public static void updateAll() {
        for (int i = 0; i < Actor.actorCount; ++i) {
            Actor.actors[i].update();
        }
        if (!Actor.attackEnabled) {
            GameEngine.player.setHintVisible(false);
            return;
        }
        // hasTarget overwrites targetIndex with a fresh search; the saved value is put back so a
        // jump already under way keeps its target.
        final int n = Actor.targetIndex;
        if (GameEngine.player.moveState == 100) {
            GameEngine.player.setHintVisible(false);
        }
        else if (GameEngine.player.anim != 255) {
            GameEngine.player.setHintVisible(false);
        }
        else if (hasTarget()) {
            GameEngine.player.setHintVisible(true);
        }
        else {
            GameEngine.player.setHintVisible(false);
        }
        Actor.targetIndex = n;
    }

    /**
     * Fallen actors only count toward a restart. Touch and transition come first because the type
     * handlers read touching and transition.
     */
    private void update() {
        this.moved = false;
        if (this.fallen) {
            this.tickIdle();
            return;
        }
        this.checkTouch();
        // Actors out of range skip their type logic unless alerted; the leave tick, transition 2,
        // still runs it once so handlers can react.
        if (!this.updateTransition() && !this.alerted) {
            return;
        }
        switch (this.type) {
            case 9: {
                this.updateBreakable();
                return;
            }
            case 10: {
                this.updateWalker();
                return;
            }
            case 17: {
                this.updateFlyer();
                return;
            }
            case 24: {
                this.updateFan();
                return;
            }
            case 25: {
                this.updateLauncher();
                return;
            }
            case 27: {
                this.updateGrabber();
                return;
            }
            case 32: {
                this.updateOrbiter();
                return;
            }
            case 33: {
                this.updateMulti();
                return;
            }
            case 34: {
                this.updateTurret();
                return;
            }
            case 36: {
                this.updateBoss();
                return;
            }
            case 110: {
                this.updateWeakPoint();
                return;
            }
            default: {
                this.defaultBehavior();
                return;
            }
        }
    }

    /**
     * Resets the idle timer so a comeback counts from death. A restarted actor stops here;
     * otherwise an actor with maxLife 1 spawns one effect and others another, and the player's
     * kill count rises.
     */
    private void onKilled() {
        this.idleTimer = 0;
        if (this.ended) {
            return;
        }
        if (this.maxLife == 1) {
            Fx.spawnEffect(this.pos, 0, 5, true);
        }
        else {
            Fx.spawnEffect(this.pos, 0, 9, false);
        }
        ++GameEngine.player.kills;
    }

    private void loseLife() {
        --this.life;
    }

    /**
     * Types not listed get an empty array, so their code must not use actionData. The array is
     * replaced, so any values it held are lost.
     */
    private void allocActionData() {
        int n;
        switch (this.type) {
            // Launcher slots: 0 pull-in tick, 1 turn timer, 2 position in the turn order, 3
            // current direction.
            case 25: {
                n = 4;
                break;
            }
            // Grabber slots: 0 chosen facing slot, 1 set while the player is held, 2 cooldown
            // after a release.
            case 27: {
                n = 3;
                break;
            }
            // Orbiter slots 0 to 3 hold hazard handles.
            case 32: {
                n = 6;
                break;
            }
            // Type 33 chargers use 0 to 2 for the dash start, 3 to 5 for the dash target, 6 as a
            // tick counter, 7 as the dash length in ticks and 8 as a dash-made flag; shooters use
            // 6 as a shot counter.
            case 33: {
                n = 9;
                break;
            }
            // Turret slots: 0 tick counter, 1 wait after firing, 2 set to 1 once armed.
            case 34: {
                n = 3;
                break;
            }
            // Boss slots: 0 x offset from origin, 1 and 2 patrol tick and length, 3 and 4 open
            // tick and limit, 5 stun flag, 7 and 8 slam tick and length, 9 wave hazard handle, 10
            // set when life runs out while open, 11 and 12 position and row in the attack lists.
            case 36: {
                n = 13;
                break;
            }
            default: {
                n = 0;
                break;
            }
        }
        this.actionData = new int[n];
    }

    /**
     * Walker: coming into range starts the script in mode 3 and a leave tick does nothing. A hit
     * costs one life: at zero it plays a death animation of 8 plus its current direction (anim
     * modulo 4) in mode 2, otherwise recoil from 12 in mode 1.
     */
    private void updateWalker() {
        if (this.transition == 3) {
            this.mode = 3;
        }
        if (this.transition == 2) {
            return;
        }
        if (this.isHit()) {
            this.loseLife();
            if (this.life <= 0) {
                this.onKilled();
                this.setAnim(8 + this.anim % 4);
                this.mode = 2;
                GameEngine.hitSparks(this.pos, 1);
            }
            else {
                this.mode = 1;
                this.setAnim(12 + this.anim % 4);
                GameEngine.hitSparks(this.pos, 0);
            }
            GameEngine.playSound(5);
        }
        switch (this.mode) {
            case 3: {
                this.stepScript();
                break;
            }
        }
        // Only a patrolling walker attacks, and never while the player is locked into a jump: box
        // B contact hits the player and bounces it, box A contact only bounces it.
        if (this.mode == 3 && !GameEngine.player.lockedFlag) {
            if (this.canRangedAttack()) {
                this.setAnim(16 + this.facing());
                this.mode = 6;
                GameEngine.player.takeHit(0);
                this.pushPlayer();
            }
            else if (this.canMeleeAttack()) {
                this.pushPlayer();
            }
        }
        this.updateWalkerAnim();
    }

    /**
     * While patrolling the animation follows lastOp: ops 1 to 4 pick walking animations 4 to 7, op
     * 10 the idle animation keeping the current direction. Death animations 8 to 11 mark the actor
     * fallen when done; recoil and attack animations 12 to 19 return to patrol.
     */
    private void updateWalkerAnim() {
        final int n = this.anim % 4;
        if (this.mode == 3) {
            switch (this.lastOp) {
                case 1: {
                    this.setAnim(4);
                    break;
                }
                case 2: {
                    this.setAnim(6);
                    break;
                }
                case 3: {
                    this.setAnim(5);
                    break;
                }
                case 4: {
                    this.setAnim(7);
                    break;
                }
                case 10: {
                    this.setAnim(0 + n);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        switch (this.anim) {
            case 8:
            case 9:
            case 10:
            case 11: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19: {
                if (this.animDone) {
                    this.mode = 3;
                    this.setAnim(0 + n);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Picks one of five slots from the direction from the player to this actor, measured against
     * the x axis for animations up to 19 and the y axis above. The thresholds 207, 79, -79 and
     * -207 split the dot product into bands, slot 0 most aligned and slot 4 opposite.
     */
    private int facingSlot() {
        final int n = (this.anim > 19) ? 1 : 0;
        final int[] array = { this.pos[0] - GameEngine.player.pos[0], this.pos[1] - GameEngine.player.pos[1] };
        GameEngine.normalizeXY(array);
        int dotDir = 0;
        if (n == 0) {
            dotDir = GameEngine.dotXY(Actor.DIR_X_POS, array);
        }
        else if (n == 1) {
            dotDir = GameEngine.dotXY(Actor.DIR_Y_POS, array);
        }
        int n2;
        if (dotDir > 207) {
            n2 = 0;
        }
        else if (dotDir > 79) {
            n2 = 1;
        }
        else if (dotDir > -79) {
            n2 = 2;
        }
        else if (dotDir > -207) {
            n2 = 3;
        }
        else {
            n2 = 4;
        }
        return n2;
    }

    /**
     * Grabbers need box B, which is read here without checking hasRangeB. The player must be
     * unlocked, inside box B, in the slot the grabber last chose and within reach n.
     */
    private boolean canGrab(final int n) {
        if (GameEngine.player.lockedFlag) {
            return false;
        }
        if (!inside(GameEngine.player.pos, this.rangeB)) {
            return false;
        }
        final int slot = this.facingSlot();
        if (slot == this.actionData[0] && GameEngine.canReach(GameEngine.player.pos, this.pos, n)) {
            return true;
        }
        return false;
    }

    /**
     * Two orientations share this code: animations below 21 form one set and the other set uses
     * the same numbers plus 21. A leave tick returns to idle, a hit costs a life and plays death
     * or recoil, otherwise the animation machine runs and the release cooldown counts down.
     */
    private void updateGrabber() {
        final int n = (this.anim < 21) ? 0 : 1;
        if (this.transition == 2) {
            switch (n) {
                case 0: {
                    this.setAnim(0);
                    return;
                }
                case 1: {
                    this.setAnim(21);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        if (this.isHit()) {
            this.loseLife();
            if (this.life <= 0) {
                this.onKilled();
                if (n == 0) {
                    this.setAnim(19);
                }
                else {
                    this.setAnim(40);
                }
                this.mode = 2;
                GameEngine.hitSparks(this.pos, 1);
            }
            else {
                this.mode = 1;
                if (n == 0) {
                    this.setAnim(20);
                }
                else {
                    this.setAnim(41);
                }
                GameEngine.hitSparks(this.pos, 0);
            }
            GameEngine.playSound(5);
            return;
        }
        this.updateGrabberAnim();
        if (this.actionData[2] > 0) {
            --this.actionData[2];
        }
    }

    /**
     * Idle grabbers turn to face the player on entering the area. Facing animations retarget
     * whenever they finish, and start a grab when the player is within 1024 and the cooldown is
     * zero.
     */
    private void updateGrabberAnim() {
        final int n = (this.anim < 21) ? 0 : 1;
        switch (this.anim) {
            case 0:
            case 21: {
                if (this.touching) {
                    if (n == 0) {
                        this.setAnim(4);
                    }
                    else {
                        this.setAnim(25);
                    }
                    this.actionData[0] = 2;
                    return;
                }
                break;
            }
            case 1:
            case 22: {
                if (this.animDone && this.touching) {
                    if (n == 0) {
                        this.setAnim(4);
                    }
                    else {
                        this.setAnim(25);
                    }
                    this.actionData[0] = 2;
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                if (this.animDone) {
                    if (!this.touching) {
                        if (n == 0) {
                            this.setAnim(1);
                        }
                        else {
                            this.setAnim(22);
                        }
                    }
                    else {
                        final int slot = this.facingSlot();
                        this.actionData[0] = slot;
                        if (n == 0) {
                            this.setAnim(2 + slot);
                        }
                        else {
                            this.setAnim(23 + slot);
                        }
                    }
                }
                // Checked after any retarget above, so the grab uses the newly chosen slot.
                if (this.animDone && this.canGrab(1024) && this.actionData[2] == 0) {
                    if (n == 0) {
                        this.setAnim(7 + this.actionData[0]);
                        return;
                    }
                    this.setAnim(28 + this.actionData[0]);
                    return;
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                // Reach grows with the grab animation: for a frame count of 4 it is 256, 512, 768
                // and 1024 over frame steps 0 to 3, so early frames catch only a player close in.
                final int delay = GameEngine.frameCounts[this.type][this.anim];
                if (this.canGrab((this.frameStep + 1) * 1024 / delay)) {
                    this.actionData[1] = 1;
                    if (n == 0) {
                        this.setAnim(12 + (this.anim - 7));
                    }
                    else {
                        this.setAnim(33 + (this.anim - 28));
                    }
                    GameEngine.playSound(6);
                    GameEngine.player.takeHit(1);
                    // A caught player takes hit 1 and is moved to the grabber position plus the
                    // attach offset for this orientation.
                    GameEngine.player.moveTo(this.pos[0] + Actor.ATTACH_OFFSETS[n][0], this.pos[1] + Actor.ATTACH_OFFSETS[n][1], this.pos[2] + Actor.ATTACH_OFFSETS[n][2]);
                    return;
                }
                if (this.animDone) {
                    if (n == 0) {
                        this.setAnim(12 + (this.anim - 7));
                        return;
                    }
                    this.setAnim(33 + (this.anim - 28));
                    return;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                if (this.animDone) {
                    // After the grab animation: with nothing caught the grabber faces the player
                    // again, otherwise it plays the hold animation.
                    if (this.actionData[1] == 0) {
                        final int slot = this.facingSlot();
                        this.actionData[0] = slot;
                        if (n == 0) {
                            this.setAnim(2 + slot);
                            return;
                        }
                        this.setAnim(23 + slot);
                        return;
                    }
                    if (n == 0) {
                        this.setAnim(17);
                        return;
                    }
                    this.setAnim(38);
                    return;
                }
                break;
            }
            case 17:
            case 38: {
                if (this.animDone) {
                    if (n == 0) {
                        this.setAnim(18);
                        return;
                    }
                    this.setAnim(39);
                    return;
                }
                break;
            }
            case 18:
            case 39: {
                if (this.animDone) {
                    if (n == 0) {
                        this.setAnim(4);
                    }
                    else {
                        this.setAnim(25);
                    }
                    // Release: the hold flag clears, a 50-tick cooldown starts before the next
                    // grab, and the player is thrown with the velocity for this orientation.
                    this.actionData[1] = 0;
                    this.actionData[2] = 50;
                    GameEngine.hideBubble();
                    GameEngine.player.stopMotion();
                    GameEngine.copyVec(GameEngine.player.velocity, Actor.SPAWN_OFFSETS[n]);
                    GameEngine.player.endDialog();
                    Ball.visible = true;
                    GameEngine.playSound(3);
                    GameEngine.player.updateHitBox();
                    return;
                }
                break;
            }
            case 19:
            case 40: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                    return;
                }
                break;
            }
            case 20:
            case 41: {
                if (this.animDone) {
                    this.mode = 0;
                    if (n == 0) {
                        this.setAnim(4);
                        return;
                    }
                    this.setAnim(25);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * data[0] is added to every animation number. Coming into range starts the script unless
     * animation 16 is playing. A hit costs a life: death from 21 plus data[0], recoil from 17 plus
     * data[0].
     */
    private void updateFlyer() {
        final byte b = this.data[0];
        if (this.transition == 3 && this.anim != 16) {
            this.mode = 3;
        }
        if (this.transition == 2) {
            return;
        }
        if (this.isHit()) {
            --this.life;
            if (this.life <= 0) {
                this.onKilled();
                this.setAnim(21 + b);
                this.mode = 2;
                GameEngine.hitSparks(this.pos, 1);
            }
            else {
                this.mode = 1;
                this.setAnim(17 + b);
                GameEngine.hitSparks(this.pos, 0);
            }
            GameEngine.playSound(5);
            return;
        }
        switch (this.mode) {
            case 3: {
                this.stepScript();
                break;
            }
        }
        // Script ops 20 to 31 stop the script in mode 9 and pick an attack animation from (op -
        // 20) modulo 4: op 21 gives 27 and op 26 gives 26. lastOp keeps the op because mode 9 runs
        // no script.
        if (this.mode == 3 && this.lastOp >= 20 && this.lastOp <= 31) {
            this.mode = 9;
            switch ((this.lastOp - 20) % 4) {
                case 0: {
                    this.setAnim(28);
                    break;
                }
                case 1: {
                    this.setAnim(27);
                    break;
                }
                case 2: {
                    this.setAnim(26);
                    break;
                }
                case 3: {
                    this.setAnim(25);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Carry: when the player overlaps box B, is unlocked and wallState is 2, the player is
        // lifted to 512 above the flyer and takes hit 3.
        if (this.mode != 6 && this.mode != 2 && this.canRangedAttack() && !GameEngine.player.lockedFlag && GameEngine.player.wallState == 2) {
            this.mode = 6;
            this.setAnim(8 + b);
            GameEngine.player.moveTo(this.pos[0], this.pos[1], this.pos[2] + 512);
            GameEngine.player.takeHit(3);
        }
        this.updateFlyerAnim();
    }

    /**
     * Animations 0 to 7 follow lastOp while patrolling; the rest return to patrol, mark the flyer
     * fallen, or fire when they end.
     */
    private void updateFlyerAnim() {
        final byte b = this.data[0];
        final byte b2 = this.data[1];
        switch (this.anim) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                if (this.mode == 3) {
                    switch (this.lastOp) {
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            this.setAnim(4 + b);
                            return;
                        }
                        case 7:
                        case 8:
                        case 9:
                        case 10: {
                            this.setAnim(0 + b);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            // At the end of the carry a player still locked is thrown with the ARC_POINTS velocity
            // picked by data[1], which must be 0 to 7.
            case 8:
            case 9:
            case 10:
            case 11: {
                if (this.animDone) {
                    this.mode = 3;
                    this.setAnim(0 + b);
                    if (GameEngine.player.lockedFlag) {
                        GameEngine.hideBubble();
                        GameEngine.player.stopMotion();
                        GameEngine.copyVec(GameEngine.player.velocity, Actor.ARC_POINTS[b2]);
                        GameEngine.player.startTrail(2);
                        GameEngine.player.endDialog();
                        GameEngine.busy = true;
                        return;
                    }
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                if (this.animDone) {
                    this.mode = 3;
                    this.setAnim(0 + b);
                    return;
                }
                break;
            }
            case 16: {
                if (this.animDone) {
                    this.setAnim(12 + b);
                }
                break;
            }
            case 17:
            case 18:
            case 19:
            case 20: {
                if (this.animDone) {
                    this.mode = 3;
                    this.setAnim(0 + b);
                    return;
                }
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                    return;
                }
                break;
            }
            // Ops 20 to 23 fire one shot along an axis, 24 to 27 a three-shot spread, 28 to 31 one
            // shot with mode 1, all from the muzzle for (op - 20) modulo 4. Op 25 fires the three
            // spread directions of index 1 from the position plus (-256, 0, 128). data[3] and
            // data[4] go with each shot.
            case 25:
            case 26:
            case 27:
            case 28: {
                if (this.animDone) {
                    final byte b3 = this.data[3];
                    final byte b4 = this.data[4];
                    final int[] cloneVec = GameEngine.cloneVec(this.pos);
                    if (this.lastOp >= 20 && this.lastOp <= 23) {
                        final int n2 = this.lastOp - 20;
                        GameEngine.addVec(this.pos, Actor.ORBIT_OFFSETS[n2], cloneVec);
                        GameEngine.shootAlong(cloneVec, Actor.SPIN_OFFSETS[n2], 0, b3, b4);
                    }
                    else if (this.lastOp >= 24 && this.lastOp <= 27) {
                        final int n3 = this.lastOp - 24;
                        GameEngine.addVec(this.pos, Actor.ORBIT_OFFSETS[n3], cloneVec);
                        GameEngine.shootAlong(cloneVec, Actor.TRI_OFFSETS[n3][0], 0, b3, b4);
                        GameEngine.shootAlong(cloneVec, Actor.TRI_OFFSETS[n3][1], 0, b3, b4);
                        GameEngine.shootAlong(cloneVec, Actor.TRI_OFFSETS[n3][2], 0, b3, b4);
                    }
                    else if (this.lastOp >= 28 && this.lastOp <= 31) {
                        final int n4 = this.lastOp - 28;
                        GameEngine.addVec(this.pos, Actor.ORBIT_OFFSETS[n4], cloneVec);
                        GameEngine.shootAlong(cloneVec, Actor.SPIN_OFFSETS[n4], 1, b3, b4);
                    }
                    this.mode = 3;
                    this.setAnim(0 + b);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Coming into range starts the script in subMode 3; leaving respawns the fan. Ops 35 to 38 set
     * subMode 0 to 3 with the same animation number, changing it only when the state differs.
     */
    private void updateFan() {
        if (this.transition == 3) {
            this.mode = 3;
            this.subMode = 3;
        }
        if (this.transition == 2) {
            this.respawn();
            return;
        }
        switch (this.mode) {
            case 3: {
                this.stepScript();
                break;
            }
        }
        if (this.mode == 3) {
            switch (this.lastOp) {
                case 35: {
                    if (this.subMode != 0) {
                        this.setAnim(0);
                        this.subMode = 0;
                    }
                    break;
                }
                case 36: {
                    if (this.subMode != 1) {
                        this.setAnim(1);
                        this.subMode = 1;
                    }
                    break;
                }
                case 37: {
                    if (this.subMode != 2) {
                        this.setAnim(2);
                        this.subMode = 2;
                    }
                    break;
                }
                case 38: {
                    if (this.subMode != 3) {
                        this.setAnim(3);
                        this.subMode = 3;
                    }
                    break;
                }
            }
        }
        // In subMode 1 an unlocked player overlapping box B takes hit 12 and gets upward velocity
        // 192.
        switch (this.subMode) {
            case 1: {
                if (!GameEngine.player.lockedFlag && this.canRangedAttack()) {
                    GameEngine.player.takeHit(12);
                    GameEngine.player.velocity[2] = 192;
                    GameEngine.player.updateScreen();
                }
                break;
            }
        }
    }

    /**
     * SEQ_LINEAR holds n at index n, so this returns n for 0 to 9.
     */
    private static int seqValue(final int n) {
        return Actor.SEQ_LINEAR[n];
    }

    /**
     * subMode 0 waits for box A contact; 2 pulls the player in; 3 holds the player until it fires,
     * when the direction equals data[2] for data[0] 0 or on a key press for data[0] 1; 1 waits for
     * the launch animation. Animations are the direction plus 0 idle, 10 launch, 20 catch and 30
     * loaded.
     */
    private void updateLauncher() {
        if (this.transition == 3) {
            this.mode = 3;
            this.subMode = 0;
        }
        if (this.transition == 2) {
            this.respawn();
            return;
        }
        switch (this.mode) {
            case 3: {
                this.stepScript();
                break;
            }
        }
        switch (this.subMode) {
            case 0: {
                if (!GameEngine.player.fallen && this.canMeleeAttack()) {
                    this.subMode = 2;
                    this.actionData[0] = 0;
                    GameEngine.player.stopMotion();
                    GameEngine.player.ignoreWalls = true;
                    // data[6] of 1 sets the player's reverse flag and data[7] the spawn point,
                    // both on the catch.
                    GameEngine.player.reverseLaunch = (this.data[6] == 1);
                    GameEngine.setSpawnPoint(this.data[7]);
                    this.setAnim(seqValue(this.actionData[3]) + 20);
                    GameEngine.busy = true;
                    return;
                }
                break;
            }
            case 1: {
                if (this.animDone) {
                    this.mode = 3;
                    this.subMode = 0;
                    this.setAnim(seqValue(this.actionData[3]) + 0);
                    return;
                }
                break;
            }
            case 2: {
                // Moves the player toward the launcher with a step counter of 0, 1, 2 and 3 out of
                // 3; on the fourth tick the counter passes 3 and the pull ends.
                final int[] stepPos = GameEngine.lerpVec3(GameEngine.player.pos, this.pos, this.actionData[0], 3);
                GameEngine.player.setPosition(stepPos);
                ++this.actionData[0];
                if (this.actionData[0] > 3) {
                    this.actionData[0] = 0;
                    this.subMode = 3;
                    this.mode = 3;
                    Ball.visible = false;
                    GameEngine.busy = false;
                    // A data[0] 1 launcher shows a prompt and marker until the player first fires
                    // one; introPlayed then stays set.
                    if (this.data[0] == 1 && !Actor.introPlayed) {
                        GameEngine.showMessage(78, false, false);
                        GameEngine.player.showMarker = true;
                    }
                    this.setAnim(seqValue(this.actionData[3]) + 30);
                    return;
                }
                break;
            }
            case 3: {
                // The player is pinned to the launcher each tick while loaded, and the turn order
                // keeps advancing.
                GameEngine.player.setPosition(this.pos);
                if (GameEngine.busy) {
                    GameEngine.busy = false;
                }
                switch (this.data[0]) {
                    case 0: {
                        if (this.actionData[3] == this.data[2]) {
                            this.launch(this.actionData[3]);
                        }
                        break;
                    }
                    case 1: {
                        if (GameEngine.isKeyDown(16416)) {
                            GameEngine.hideBubble();
                            this.launch(this.actionData[3]);
                            if (!Actor.introPlayed) {
                                GameEngine.hideMessage();
                                GameEngine.player.showMarker = false;
                                Actor.introPlayed = true;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.advanceSequence();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fires along direction n: x and y of the direction are scaled by data[3] << 5 over 256, z is
     * data[4] << 5, and offset is added. Direction 1 with data[3] 4 gives 128 * 181 >> 8 = 90 on x
     * and y.
     */
    private void launch(final int n) {
        this.setAnim(seqValue(n) + 10);
        Ball.visible = true;
        GameEngine.player.ignoreWalls = false;
        GameEngine.hideBubble();
        GameEngine.player.setAnimSet(0, 255);
        GameEngine.player.setPosition(this.pos);
        GameEngine.player.stopMotion();
        final int[] cloneVec = GameEngine.cloneVec(Actor.DIRECTIONS[n]);
        final int n2 = this.data[3] << 5;
        for (int i = 0; i < 2; ++i) {
            cloneVec[i] = n2 * cloneVec[i] >> 8;
        }
        cloneVec[2] = 256 * (this.data[4] << 5) >> 8;
        final int[] launchVel = GameEngine.addVec(cloneVec, this.offset);
        GameEngine.copyVec(GameEngine.player.velocity, launchVel);
        this.subMode = 1;
        GameEngine.player.startTrailTimed(20, 0);
        GameEngine.playSound(1);
    }

    /**
     * With data[1] 0 the launcher never turns. Otherwise actionData[1] counts up to data[5] and
     * the next tick moves to the next of eight directions, wrapping; data[5] 10 turns every 11
     * ticks.
     */
    private final void advanceSequence() {
        if (this.data[1] == 0) {
            return;
        }
        ++this.actionData[1];
        if (this.actionData[1] > this.data[5]) {
            this.actionData[1] = 0;
            ++this.actionData[2];
            this.actionData[2] %= 8;
            this.actionData[3] = this.sequenceAt(this.actionData[2]);
            this.setAnim(seqValue(this.actionData[3]) + 30);
        }
    }

    /**
     * data[1] 1 walks forward and 2 backward round the eight directions; other values give
     * direction 0.
     */
    private int sequenceAt(final int n) {
        int n2 = 0;
        switch (this.data[1]) {
            case 1: {
                n2 = Actor.SEQ_FORWARD[n];
                break;
            }
            case 2: {
                n2 = Actor.SEQ_REVERSE[n];
                break;
            }
        }
        return n2;
    }

    /**
     * Without turning the direction is startAnim modulo 10. With turning, data[1] must be 1 or 2;
     * the turn position becomes the last index whose entry equals startAnim, and if none does it
     * keeps its earlier value.
     */
    private void initLauncher() {
        this.actionData[1] = 0;
        this.actionData[0] = 0;
        if (this.data[1] == 0) {
            this.actionData[2] = 0;
            this.actionData[3] = this.startAnim % Actor.SEQ_LINEAR.length;
            return;
        }
        int[] array = null;
        switch (this.data[1]) {
            case 2: {
                array = Actor.SEQ_REVERSE;
                break;
            }
            case 1: {
                array = Actor.SEQ_FORWARD;
                break;
            }
        }
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == this.startAnim) {
                this.actionData[2] = i;
            }
        }
        this.actionData[3] = this.sequenceAt(this.actionData[2]);
    }

    /**
     * Only data[0] 0 and 1 act as blocks; other values do nothing.
     */
    private void updateBreakable() {
        switch (this.data[0]) {
            case 0:
            case 1: {
                this.updateBlock();
                break;
            }
        }
    }

    /**
     * Maps directionTo's 0, 2, 4 and 6 to 0 to 3, used as an offset into four-direction animation
     * groups.
     */
    private final int facing() {
        return directionTo(GameEngine.player.pos, this.pos) / 2;
    }

    private static int lengthSq(final int[] array) {
        return array[0] * array[0] + array[1] * array[1] + array[2] * array[2];
    }

    /**
     * A block breaks on an aimed hit, or, when data[3] is 1, when the player touches box A with
     * squared speed of at least 65536, a speed of 256. Breaking sets mode 2, resets idleTimer,
     * plays the break animation toward the player and spawns 1 << data[2] pieces; data[0], data[1]
     * and data[3] pick the effect. Intact blocks push the player; a broken one falls when its
     * animation ends.
     */
    private void updateBlock() {
        if (this.transition == 2) {
            return;
        }
        boolean b = false;
        if (this.mode != 2 && this.data[3] == 1 && this.canMeleeAttack() && lengthSq(GameEngine.player.velocity) >= 65536) {
            b = true;
        }
        if (this.isHit() || b) {
            this.mode = 2;
            this.idleTimer = 0;
            this.setAnim(2 + this.facing());
            GameEngine.hitSparks(this.pos, 0);
            GameEngine.playSound(0);
            // data[2] of 3 gives 8 pieces.
            final int n = 1 << this.data[2];
            if (this.data[3] == 1) {
                switch (this.data[0]) {
                    case 0: {
                        Fx.spawnEffect(this.pos, n, 4, false);
                        break;
                    }
                    case 1: {
                        switch (this.data[1]) {
                            case 0: {
                                Fx.spawnEffect(this.pos, n, 5, true);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else {
                switch (this.data[0]) {
                    case 0: {
                        Fx.spawnEffect(this.pos, n, 2, false);
                        break;
                    }
                    case 1: {
                        switch (this.data[1]) {
                            case 0: {
                                Fx.spawnEffect(this.pos, n, 7, false);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        else {
            if (this.canMeleeAttack()) {
                this.pushPlayer();
            }
            switch (this.mode) {
                case 2: {
                    if (this.animDone) {
                        this.fallen = true;
                    }
                    break;
                }
            }
        }
    }

    private static boolean contains(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (n == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a squared horizontal reach: 1048576 is 1024 squared and 1638400 is 1280 squared. -1
     * excludes the actor. On the ground, targets more than 128 apart vertically are excluded.
     */
    private static int targetRangeSq(final int n, final boolean airborne) {
        switch (Actor.actors[n].type) {
            case 9:
            case 10:
            case 17:
            case 27:
            case 33: {
                if (airborne) {
                    return 1048576;
                }
                // Example: player at z 0 and actor at z 200 differ by more than 128, so the actor
                // is left out.
                if (Actor.actors[n].pos[2] - GameEngine.player.pos[2] > 128) {
                    return -1;
                }
                if (GameEngine.player.pos[2] - Actor.actors[n].pos[2] > 128) {
                    return -1;
                }
                return 1638400;
            }
            case 110: {
                if (Actor.actors[n].data[0] == 0) {
                    return 1048576;
                }
                return 1638400;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Gathers in table order the actors that are standing, visible, not dying, in range, have box
     * A and lie within their type's squared reach, stopping after the third; then returns the
     * nearest of those, or -1.
     */
    private static int findNearest() {
        int count = 0;
        final boolean airborne = GameEngine.player.isAboveGround(GameEngine.player.pos);
        for (int i = 0; i < Actor.actorCount; ++i) {
            if (!Actor.actors[i].fallen) {
                if (Actor.actors[i].visible) {
                    if (Actor.actors[i].mode != 2) {
                        if (Actor.actors[i].transition != 0) {
                            if (Actor.actors[i].hasRangeA) {
                                final int limit;
                                if ((limit = targetRangeSq(i, airborne)) > 0) {
                                    final int dx = Actor.actors[i].pos[0] - GameEngine.player.pos[0];
                                    final int dy = Actor.actors[i].pos[1] - GameEngine.player.pos[1];
                                    // Example: dx 600 and dy 800 give 1000000, under 1048576, so
                                    // in reach for an airborne player.
                                    final int distSq = dx * dx + dy * dy;
                                    if (distSq < limit) {
                                        Actor.candidateBuf[count * 2] = i;
                                        Actor.candidateBuf[count * 2 + 1] = distSq;
                                        ++count;
                                        if (count >= 3) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (count == 0) {
            return -1;
        }
        // The strict comparison keeps the earlier candidate on a tie.
        int bestDist = Integer.MAX_VALUE;
        int best = 0;
        for (int j = 0; j < count; ++j) {
            if (Actor.candidateBuf[j * 2 + 1] < bestDist) {
                bestDist = Actor.candidateBuf[j * 2 + 1];
                best = Actor.candidateBuf[j * 2];
            }
        }
        return best;
    }

    /**
     * Refreshes targetIndex as a side effect, -1 when nothing qualifies. When the player is fallen
     * or attacks are off it returns false and leaves targetIndex as it was.
     */
    public static boolean hasTarget() {
        if (GameEngine.player.fallen) {
            return false;
        }
        if (!Actor.attackEnabled) {
            return false;
        }
        Actor.targetIndex = findNearest();
        if (Actor.targetIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * Aims the player at targetIndex: horizontal speed 256 along the x-y direction and lift of
     * distance * 384 / 1280, so a target 1280 away gets 384 and one 640 away 192. The locks set
     * here hold until endJump.
     */
    private static void aimJump() {
        final int[] vecDiff = GameEngine.subVec(Actor.actors[Actor.targetIndex].pos, GameEngine.player.pos);
        final int distance = GameEngine.distance(vecDiff[0], vecDiff[1], vecDiff[2]);
        final int lift = distance * 384 / 1280;
        scaleXY(vecDiff, 256);
        GameEngine.copyVec(GameEngine.player.velocity, vecDiff);
        GameEngine.player.velocity[2] = lift;
        GameEngine.player.ignoreWalls = true;
        Actor.lockCamera = true;
        GameEngine.player.lockedFlag = true;
        GameEngine.player.startTrail(0);
        GameEngine.player.setAnimSet(0, 50);
    }

    /**
     * From the air the jump goes straight across with no vertical speed.
     */
    private static void aimFlat() {
        aimJump();
        GameEngine.player.velocity[2] = 0;
    }

    /**
     * Clears aimed so only reaching the target in stepJump counts as a hit, then blocks another
     * start until holdTimer runs out.
     */
    public static void jumpToTarget() {
        if (Actor.holdTimer > 0) {
            return;
        }
        if (GameEngine.player.isAboveGround(GameEngine.player.pos)) {
            aimFlat();
        }
        else {
            aimJump();
        }
        Actor.aimed = false;
        Actor.holdTimer = 5;
    }

    /**
     * Undoes the locks from aimJump and restores the player's movement.
     */
    private static void endJump() {
        GameEngine.player.ignoreWalls = false;
        Actor.lockCamera = false;
        GameEngine.player.lockedFlag = false;
        GameEngine.player.stopTrail(true);
        GameEngine.player.setAnimSet(0, 255);
        GameEngine.player.setMoveFlagsFull(true, true, true, true, false, 40);
        Actor.fadeTimer = 10;
    }

    /**
     * Each tick of a jump: if the ball's bounds overlap the target's box A the hit is recorded,
     * the player rebounds with horizontal speed 76 and lift 179, moves once and the jump ends.
     * Otherwise the player moves and its velocity is steered at the target.
     */
    private static void stepJump() {
        if (Fx.overlaps(Ball.bounds, Actor.actors[Actor.targetIndex].rangeA)) {
            Actor.aimed = true;
            scaleXY(GameEngine.player.velocity, 76);
            GameEngine.player.velocity[2] = 179;
            GameEngine.addVec(GameEngine.player.pos, GameEngine.player.velocity, GameEngine.player.pos);
            GameEngine.player.updateHitBox();
            GameEngine.player.updateScreen();
            endJump();
            if (GameEngine.dialogPending) {
                GameEngine.dialogReady = true;
                GameEngine.dialogPending = false;
            }
        }
        else {
            Actor.aimed = false;
            GameEngine.addVec(GameEngine.player.pos, GameEngine.player.velocity, GameEngine.player.pos);
            final int[] cloneVec = GameEngine.cloneVec(Actor.actors[Actor.targetIndex].pos);
            // For a grabber the aim point moves 256 along y or x by orientation.
            if (Actor.actors[Actor.targetIndex].type == 27) {
                if (Actor.actors[Actor.targetIndex].anim < 21) {
                    cloneVec[1] += 256;
                }
                else {
                    cloneVec[0] += 256;
                }
            }
            GameEngine.lerpVec(GameEngine.player.pos, GameEngine.player.velocity, cloneVec, 384, 192);
        }
    }

    /**
     * Per-tick entry for the jump step; the target needs box A.
     */
    public static final void followTarget() {
        stepJump();
    }

    // Box offsets are stored in 1/32 units relative to the position.
    private static void toRange(final int[] array, final byte[] array2, final int[] array3) {
        // Example: x 1000 and offset byte -4 give 1000 - 128 = 872. Offsets span -4096 to 4064
        // from the position.
        array[0] = array3[0] + (array2[0] << 5);
        array[1] = array3[1] + (array2[1] << 5);
        array[2] = array3[2] + (array2[2] << 5);
        array[3] = array3[0] + (array2[3] << 5);
        array[4] = array3[1] + (array2[4] << 5);
        array[5] = array3[2] + (array2[5] << 5);
    }

    /**
     * Turns the box offsets about the position in the x-y plane: op 7 maps (x, y) to (-y, x), op 8
     * to (y, -x), op 9 to (-x, -y); z is unchanged. An x range 0 to 4 and y range 1 to 2 under op
     * 7 becomes x -2 to -1 and y 0 to 4, after orderBox puts min before max.
     */
    private static void rotateBox(final byte[] array, final int n) {
        // A copy is needed because each new axis is built from the other axis's old values.
        final byte[] array2 = new byte[6];
        for (int i = 0; i < 6; ++i) {
            array2[i] = array[i];
        }
        switch (n) {
            case 7: {
                array[0] = (byte)-array2[1];
                array[3] = (byte)-array2[4];
                array[1] = array2[0];
                array[4] = array2[3];
                break;
            }
            case 8: {
                array[0] = array2[1];
                array[3] = array2[4];
                array[1] = (byte)-array2[0];
                array[4] = (byte)-array2[3];
                break;
            }
            case 9: {
                array[0] = (byte)-array2[0];
                array[3] = (byte)-array2[3];
                array[1] = (byte)-array2[1];
                array[4] = (byte)-array2[4];
                break;
            }
        }
        orderBox(array);
    }

    /**
     * Box B overlap with the player's hit box, refused during an aimed jump and while fadeTimer
     * runs.
     */
    private final boolean canRangedAttack() {
        if (!this.hasRangeB) {
            return false;
        }
        if (Actor.lockCamera) {
            return false;
        }
        if (Actor.fadeTimer > 0) {
            return false;
        }
        return Fx.overlaps(Ball.hitBox, this.rangeB);
    }

    /**
     * The same test on box A; fadeTimer does not block it.
     */
    private final boolean canMeleeAttack() {
        if (!this.hasRangeA) {
            return false;
        }
        if (Actor.lockCamera) {
            return false;
        }
        return Fx.overlaps(Ball.hitBox, this.rangeA);
    }

    /**
     * Returns true once per aimed jump: aimed is cleared here, so only the targeted actor takes
     * the hit. Ranged and melee overlap never count as a hit.
     */
    private final boolean isHit() {
        // Recoiling and dying actors can't be hit again.
        if (this.mode == 1) {
            return false;
        }
        if (this.mode == 2) {
            return false;
        }
        if (!this.hasRangeA) {
            return false;
        }
        if (this.index == Actor.targetIndex && Actor.aimed) {
            Actor.aimed = false;
            return true;
        }
        if (GameEngine.levelFlag == 1) {
            return false;
        }
        return false;
    }

    /**
     * Each velocity axis is recomputed by bounceVel from this actor's offset and the player moves
     * once; if still inside box A it is pushed out and stopped. Needs box A.
     */
    private void pushPlayer() {
        if (this.mode == 2) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            GameEngine.player.velocity[i] = bounceVel(GameEngine.player.velocity[i], this.offset[i]);
        }
        GameEngine.addVec(GameEngine.player.pos, GameEngine.player.velocity, GameEngine.player.pos);
        GameEngine.player.updateHitBox();
        if (Fx.overlaps(Ball.hitBox, this.rangeA)) {
            pushOut(this.rangeA, Ball.hitBox, GameEngine.player.pos);
            GameEngine.player.updateHitBox();
            GameEngine.player.stopMotion();
        }
        GameEngine.player.updateScreen();
    }

    /**
     * With the actor still on an axis (offset 0) the player's speed is reversed and passed to
     * clampVel with 64. Otherwise clampVel gets the actor's offset, with 384 when it has the same
     * sign as the player's speed and 256 when opposed.
     */
    private static int bounceVel(final int a, final int n) {
        if (n == 0) {
            return GameEngine.clampVel(-a, 64);
        }
        if (a * n >= 0) {
            return GameEngine.clampVel(n, 384);
        }
        return GameEngine.clampVel(n, 256);
    }

    // Scales the horizontal part of the vector to the given length.
    private static void scaleXY(final int[] array, final int n) {
        final int length;
        // A zero horizontal length is left alone so the divide below never sees zero. For n 256
        // and length 512 the factor is 128.
        if ((length = GameEngine.lengthXY(array[0], array[1])) <= 0) {
            return;
        }
        final int[] scaled = GameEngine.scaleVec((n << 8) / length, array);
        array[0] = scaled[0];
        array[1] = scaled[1];
    }

    /**
     * Inclusive point-in-box test with min at 0 to 2 and max at 3 to 5.
     */
    private static boolean inside(final int[] array, final int[] array2) {
        if (array[0] < array2[0]) {
            return false;
        }
        if (array[0] > array2[3]) {
            return false;
        }
        if (array[1] < array2[1]) {
            return false;
        }
        if (array[1] > array2[4]) {
            return false;
        }
        if (array[2] < array2[2]) {
            return false;
        }
        if (array[2] > array2[5]) {
            return false;
        }
        return true;
    }

    // Moves the point out of the box along the axis of the smaller overlap.
    private static void pushOut(final int[] array, final int[] array2, final int[] array3) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        // On each axis the later matching side wins. On x, 4 means the hit box spans the block's
        // min face and moves toward minus x, 6 the max face and plus x; on y, 8 and 2 do the same.
        // Each move is the overlap plus 16. z is never resolved.
        if (array2[0] < array[0] && array2[3] > array[0]) {
            n2 = array2[3] - array[0];
            n4 = 4;
        }
        if (array2[0] < array[3] && array2[3] > array[3]) {
            n2 = array[3] - array2[0];
            n4 = 6;
        }
        if (array2[1] < array[1] && array2[4] > array[1]) {
            n = array2[4] - array[1];
            n3 = 8;
        }
        if (array2[1] < array[4] && array2[4] > array[4]) {
            n = array[4] - array2[1];
            n3 = 2;
        }
        if (n4 == 0 && n3 == 0) {
            return;
        }
        // With both axes overlapping, only the smaller overlap is undone and equal overlaps move
        // nothing: x 40 and y 10 moves the point 26 along y.
        if (n4 != 0 && n3 != 0) {
            if (Math.abs(n2) > Math.abs(n)) {
                if (n3 == 2) {
                    array3[1] += n;
                    array3[1] += 16;
                }
                else if (n3 == 8) {
                    array3[1] -= n;
                    array3[1] -= 16;
                }
            }
            else {
                if (Math.abs(n2) >= Math.abs(n)) {
                    return;
                }
                if (n4 == 4) {
                    array3[0] -= n2;
                    array3[0] -= 16;
                }
                else if (n4 == 6) {
                    array3[0] += n2;
                    array3[0] += 16;
                }
            }
        }
        else {
            if (n3 == 2) {
                array3[1] += n;
                array3[1] += 16;
            }
            else if (n3 == 8) {
                array3[1] -= n;
                array3[1] -= 16;
            }
            if (n4 == 4) {
                array3[0] -= n2;
                array3[0] -= 16;
            }
            else if (n4 == 6) {
                array3[0] += n2;
                array3[0] += 16;
            }
        }
    }

    private static void swap(final byte[] array, final int n, final int n2) {
        final byte b = array[n];
        array[n] = array[n2];
        array[n2] = b;
    }

    /**
     * Restores min before max on each axis after a rotation has negated offsets.
     */
    private static void orderBox(final byte[] array) {
        if (array[0] > array[3]) {
            swap(array, 0, 3);
        }
        if (array[1] > array[4]) {
            swap(array, 1, 4);
        }
        if (array[2] > array[5]) {
            swap(array, 2, 5);
        }
    }

    // Converts a 16.16 fixed-point HSL colour to 8-bit RGB.
    public static void hslToRgb(final int[] array, final int[] array2) {
        final long h = array[0];
        final long s = array[1];
        final long l = array[2];
        long blue;
        long green;
        long red;
        // Zero saturation gives grey, all channels equal to lightness.
        if (s == 0L) {
            blue = l;
            green = l;
            red = l;
        }
        else {
            long q;
            // With 65536 as 1.0, q is l times (1 + s) below half lightness and l + s - l * s
            // above; p is 2l - q.
            if (l < 32768L) {
                q = l * (65536L + s) >> 16;
            }
            else {
                q = l + s - (l * s >> 16);
            }
            final long p = 2L * l - q;
            // 21845 is a third of 65536, so red and blue sample the hue a third of a turn either
            // side of green.
            red = hueToRgb(p, q, h + 21845L);
            green = hueToRgb(p, q, h);
            blue = hueToRgb(p, q, h - 21845L);
        }
        // Scales 0 to 65536 into 0 to 255; 32768 becomes 127.
        array2[0] = (int)(red * 255L >> 16);
        array2[1] = (int)(green * 255L >> 16);
        array2[2] = (int)(blue * 255L >> 16);
    }

    /**
     * One wrap brings h into range, then the ramp rises from p to q over the first sixth, holds q
     * until a half, falls back by two thirds (43691) and stays at p.
     */
    private static long hueToRgb(final long p, final long q, long h) {
        if (h < 0L) {
            h += 65536L;
        }
        if (h > 65536L) {
            h -= 65536L;
        }
        if (6L * h < 65536L) {
            return p + ((q - p) * 6L * h >> 16);
        }
        if (2L * h < 65536L) {
            return q;
        }
        if (3L * h < 131072L) {
            return p + ((q - p) * 6L * (43691L - h) >> 16);
        }
        return p;
    }

    /**
     * Returns 0, 2, 4 or 6 for plus x, plus y, minus x or minus y when the offset from the second
     * point to the first lies within the 181 band of that axis, 181 being 256 times cos 45
     * degrees; anything else gives 0.
     */
    private static int directionTo(final int[] array, final int[] array2) {
        final int[] array3 = { array[0] - array2[0], array[1] - array2[1] };
        GameEngine.normalizeXY(array3);
        final int dotDir = GameEngine.dotXY(Actor.DIR_X_POS, array3);
        final int dotDir2 = GameEngine.dotXY(Actor.DIR_Y_POS, array3);
        final int dotDir3 = GameEngine.dotXY(Actor.DIR_X_NEG, array3);
        final int dotDir4 = GameEngine.dotXY(Actor.DIR_Y_NEG, array3);
        if (dotDir > 181) {
            return 0;
        }
        if (dotDir2 > 181) {
            return 2;
        }
        if (dotDir3 > 181) {
            return 4;
        }
        if (dotDir4 > 181) {
            return 6;
        }
        return 0;
    }

    /**
     * Coming into range spawns the orbit hazards and starts the script; leaving respawns the
     * actor, whose initType frees them. The hazards follow the actor, react to the player entering
     * or leaving box B, and their hits change this actor's animation.
     */
    private void updateOrbiter() {
        if (this.transition == 3) {
            this.mode = 3;
            this.spawnOrbits();
        }
        if (this.transition == 2) {
            this.respawn();
            return;
        }
        switch (this.mode) {
            case 3: {
                this.stepScript();
                this.moveOrbits();
                break;
            }
        }
        this.updateOrbitState();
        if (this.canMeleeAttack()) {
            this.pushPlayer();
        }
        this.checkOrbitHits();
    }

    private void moveOrbits() {
        if (this.actionData[5] == 0) {
            return;
        }
        if (!this.moved) {
            return;
        }
        // data[0] / 10 is the orbit count and data[0] % 10 is the kind; the count must be 4 or
        // fewer, as actionData slots 4 and 5 hold the player-in-B and spawned flags.
        for (int n = this.data[0] / 10, i = 0; i < n; ++i) {
            final int n2 = this.actionData[0 + i];
            // Hazard fields 1 to 3 get x, y and z + 256, the same centre spawnOrbits used.
            GameEngine.setHazardField(n2, 1, this.pos[0]);
            GameEngine.setHazardField(n2, 2, this.pos[1]);
            GameEngine.setHazardField(n2, 3, this.pos[2] + 256);
        }
    }

    /**
     * Slot 4 holds whether the player was in box B last tick and slot 5 whether orbits exist. Only
     * edges act: stepping in sets every orbit to state data[1], stepping out resets each by its
     * field 3.
     */
    private void updateOrbitState() {
        if (this.actionData[5] == 0) {
            return;
        }
        final boolean c = inside(GameEngine.player.pos, this.rangeB);
        final int n = this.data[0] / 10;
        if (this.actionData[4] == 0 && c) {
            for (int i = 0; i < n; ++i) {
                GameEngine.setOrbitState(this.actionData[0 + i], this.data[1], 1, 0);
            }
        }
        if (this.actionData[4] == 1 && !c) {
            for (int j = 0; j < n; ++j) {
                final int n2 = this.actionData[0 + j];
                switch (GameEngine.getOrbitField(n2, 3)) {
                    case 0:
                    case 1: {
                        GameEngine.setOrbitState(n2, 0, 1, 1);
                        break;
                    }
                    case 2:
                    case 3: {
                        GameEngine.setOrbitState(n2, 4, 1, 1);
                        break;
                    }
                    case 4: {
                        GameEngine.setOrbitSpeed(n2, 12, 1);
                        break;
                    }
                }
            }
        }
        this.actionData[4] = (c ? 1 : 0);
    }

    /**
     * The first orbit reporting a hit of kind 0 to 4 sets the animation and ends the check for
     * this tick. With data[3] 0 the animation keeps its direction group; otherwise kind 1 gives 3
     * and the others 2.
     */
    private void checkOrbitHits() {
        if (this.actionData[5] == 0) {
            return;
        }
        final int[] array = new int[1];
        for (int n = this.data[0] / 10, i = 0; i < n; ++i) {
            if (GameEngine.takeOrbitHit(this.actionData[0 + i], array)) {
                switch (array[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4: {
                        if (this.data[3] == 0) {
                            if (this.anim < 4) {
                                this.setAnim(0);
                                return;
                            }
                            this.setAnim(4 + (this.anim - 4) % 4);
                            return;
                        }
                        this.setAnim(2);
                        return;
                    }
                    case 1: {
                        if (this.data[3] == 0) {
                            if (this.anim < 4) {
                                this.setAnim(1);
                                return;
                            }
                            this.setAnim(8 + (this.anim - 4) % 4);
                            return;
                        }
                        this.setAnim(3);
                        return;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Freed handles become -1 and the spawned flag clears, so spawnOrbits can run again.
     */
    private void releaseOrbits() {
        if (this.actionData[5] == 0) {
            return;
        }
        for (int n = this.data[0] / 10, i = 0; i < n; ++i) {
            GameEngine.releaseHazard(this.actionData[0 + i]);
            this.actionData[0 + i] = -1;
        }
        this.actionData[5] = 0;
    }

    /**
     * Spreads data[0] / 10 orbits of kind data[0] modulo 10 evenly from data[2] * 45 degrees,
     * centred 256 above the actor. data[0] 32 and data[2] 1 give three kind-2 orbits at 45, 165
     * and 285 degrees. data[0] must be at least 10, as 360 is divided by the count.
     */
    private void spawnOrbits() {
        if (this.actionData[5] == 1) {
            return;
        }
        final int[] center = GameEngine.cloneVec(this.pos);
        center[2] += 256;
        int angle = this.data[2] * 45 % 360;
        final int count = this.data[0] / 10;
        final int kind = this.data[0] % 10;
        final int spacing = 360 / count;
        for (int i = 0; i < count; ++i) {
            this.actionData[0 + i] = GameEngine.spawnOrbit(center, kind, angle, 0xFF & this.data[3], 0xFF & this.data[4], this.data[5], 0xFF & this.data[7], 0xFF & this.data[6], 0);
            angle = (angle + spacing) % 360;
        }
        this.actionData[5] = 1;
    }

    /**
     * Type 33 picks its behavior from data[0]: 0 charger, 1 shooter, 2 stationary; other values do
     * nothing.
     */
    private void updateMulti() {
        switch (this.data[0]) {
            case 0: {
                this.updateCharger();
                return;
            }
            case 1: {
                this.updateShooter();
                return;
            }
            case 2: {
                this.updateStatic();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Stationary variant: mode 10 in range, 0 after leaving; checkHit handles hits and contact.
     */
    private void updateStatic() {
        if (this.transition == 3) {
            this.mode = 10;
        }
        if (this.transition == 2) {
            this.mode = 0;
            return;
        }
        this.checkHit();
        this.updateStaticAnim();
    }

    /**
     * Recoil (8 to 11) and contact attack (20 to 23) end facing the player in mode 10; death (12
     * to 15) ends fallen.
     */
    private void updateStaticAnim() {
        switch (this.anim) {
            case 8:
            case 9:
            case 10:
            case 11: {
                if (this.animDone) {
                    this.setAnim(0 + this.facing());
                    this.mode = 10;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                    return;
                }
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                if (this.animDone) {
                    this.setAnim(0 + this.facing());
                    this.mode = 10;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Patrols by script in mode 3 and switches to aiming in mode 6 when the player is in box B and
     * within data[1] << 8.
     */
    private void updateShooter() {
        if (this.transition == 3) {
            this.mode = 3;
        }
        if (this.transition == 2) {
            return;
        }
        this.checkHit();
        if (this.mode == 3 && inside(GameEngine.player.pos, this.rangeB) && GameEngine.canReach(this.pos, GameEngine.player.pos, this.data[1] << 8)) {
            this.mode = 6;
            this.setAnim(28 + this.facing());
            this.actionData[6] = 0;
            return;
        }
        switch (this.mode) {
            case 3: {
                // Box B is saved and put back around the script step, so the detection zone stays
                // where it was loaded although updateRanges moves it with the actor.
                final int[] array = new int[6];
                System.arraycopy(this.rangeB, 0, array, 0, 6);
                this.stepScript();
                System.arraycopy(array, 0, this.rangeB, 0, 6);
                break;
            }
            case 6: {
                this.aimShooter();
                break;
            }
        }
        this.updateShooterAnim();
    }

    /**
     * Returns to patrol when the player leaves box B or reach. While the idle facing animation
     * plays out of patrol (subMode 1) it fires again every 32 ticks.
     */
    private void aimShooter() {
        if (!inside(GameEngine.player.pos, this.rangeB)) {
            this.mode = 3;
            return;
        }
        if (!GameEngine.canReach(this.pos, GameEngine.player.pos, this.data[1] << 8)) {
            this.mode = 3;
            return;
        }
        if (this.subMode != 1) {
            return;
        }
        ++this.actionData[6];
        if (this.actionData[6] >= 32) {
            this.setAnim(28 + this.facing());
            this.actionData[6] = 0;
        }
    }

    /**
     * While patrolling the walk animation follows lastOp, and diagonal ops share animations: 1 and
     * 15 use 4, 2 and 13 use 6, 3 and 14 use 5, 4 and 12 use 7.
     */
    private void updateShooterAnim() {
        if (this.mode == 3) {
            switch (this.lastOp) {
                case 1:
                case 15: {
                    this.setAnim(4);
                    break;
                }
                case 2:
                case 13: {
                    this.setAnim(6);
                    break;
                }
                case 3:
                case 14: {
                    this.setAnim(5);
                    break;
                }
                case 4:
                case 12: {
                    this.setAnim(7);
                    break;
                }
                case 10: {
                    this.setAnim(0 + this.facing());
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // subMode is rebuilt every tick and is 1 only while an idle facing animation plays outside
        // patrol.
        this.subMode = 0;
        switch (this.anim) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.mode != 3) {
                    this.subMode = 1;
                    if (this.animDone) {
                        this.setAnim(0 + this.facing());
                        break;
                    }
                    break;
                }
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                if (this.animDone) {
                    final int y = this.facing();
                    this.mode = 3;
                    this.setAnim(0 + y);
                    break;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                    break;
                }
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                if (this.animDone) {
                    this.setAnim(0 + this.facing());
                    break;
                }
                break;
            }
            // The fire animation's end shoots once at the player from 256 toward the player at the
            // shooter's height, then plays recovery.
            case 28:
            case 29:
            case 30:
            case 31: {
                if (this.animDone) {
                    this.setAnim(32 + this.facing());
                    final int[] aim = GameEngine.subVec(GameEngine.player.pos, this.pos);
                    GameEngine.normalize(aim);
                    final int[] muzzle = GameEngine.scaleVec(256, aim);
                    muzzle[2] = 0;
                    GameEngine.addVec(this.pos, muzzle, muzzle);
                    GameEngine.shootAt(muzzle, GameEngine.player.pos, 0xFF & this.data[2], this.data[0]);
                    break;
                }
                break;
            }
            // Recovery repeats the shot until data[4] shots are counted: data[4] 3 fires three
            // times, then idles.
            case 32:
            case 33:
            case 34:
            case 35: {
                if (this.animDone) {
                    ++this.actionData[6];
                    if (this.actionData[6] >= this.data[4]) {
                        this.setAnim(0 + this.facing());
                        this.actionData[6] = 0;
                        return;
                    }
                    this.setAnim(28 + this.facing());
                    break;
                }
                break;
            }
        }
    }

    /**
     * An aimed hit costs one life: death from 12 plus facing in mode 2, recoil from 8 plus facing
     * in mode 1. Without a hit, and outside recoil, death and dashing back, box A contact with an
     * unlocked player starts the contact attack, hurts the player and bounces it.
     */
    private void checkHit() {
        if (this.isHit()) {
            this.loseLife();
            if (this.life <= 0) {
                this.onKilled();
                this.setAnim(12 + this.facing());
                this.mode = 2;
                GameEngine.hitSparks(this.pos, 1);
            }
            else {
                this.mode = 1;
                this.setAnim(8 + this.facing());
                GameEngine.hitSparks(this.pos, 0);
            }
            GameEngine.playSound(5);
            return;
        }
        if (this.mode == 1 || this.mode == 2 || this.mode == 15) {
            return;
        }
        if (!GameEngine.player.lockedFlag && this.canMeleeAttack()) {
            this.mode = 6;
            this.setAnim(20 + this.facing());
            GameEngine.player.takeHit(0);
            this.pushPlayer();
        }
    }

    /**
     * Waits in mode 10, chases while the player is in box B (4), winds up (16), dashes (13), lands
     * (14), dashes back (15) and walks home (5).
     */
    private void updateCharger() {
        if (this.transition == 3) {
            if (this.alerted) {
                this.mode = 10;
                this.setAnim(0 + this.facing());
                this.alerted = false;
            }
            else {
                this.setAnim(0 + this.facing());
                this.mode = 10;
            }
        }
        // Leaving range sets alerted so the charger keeps running while it walks home.
        if (this.transition == 2) {
            this.alerted = true;
            this.mode = 5;
        }
        this.checkHit();
        switch (this.mode) {
            case 4: {
                this.chase();
                break;
            }
            case 5: {
                this.returnHome();
                break;
            }
            case 10: {
                this.waitForPlayer();
                break;
            }
            case 13: {
                this.dashOut();
                break;
            }
            case 15: {
                this.dashBack();
                break;
            }
        }
        this.updateChargerAnim();
        // Only box A follows the charger; box B stays where it was loaded, fixing the chase zone.
        if (this.moved) {
            this.depth = GameEngine.depthOf(this.pos);
            this.updateScreen();
            if (this.hasRangeA) {
                toRange(this.rangeA, this.rangeABytes, this.pos);
            }
        }
    }

    /**
     * Recoil ends by heading back to the dash start once a dash has been made, else waiting. The
     * wind-up ends in the dash; the contact attack and the landing start the way back.
     */
    private void updateChargerAnim() {
        switch (this.anim) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 40:
            case 41:
            case 42:
            case 43: {
                if (this.animDone) {
                    if (this.actionData[8] == 1) {
                        this.startReturn();
                        return;
                    }
                    this.setAnim(0 + this.facing());
                    this.mode = 10;
                    return;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                if (this.animDone) {
                    this.mode = 2;
                    this.fallen = true;
                    break;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                if (this.animDone) {
                    this.mode = 13;
                    this.setAnim(24 + this.facing());
                    break;
                }
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                if (this.animDone) {
                    this.startReturn();
                    break;
                }
                break;
            }
            case 36:
            case 37:
            case 38:
            case 39: {
                if (this.animDone) {
                    this.startReturn();
                    this.actionData[6] = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Tick k of actionData[7] puts the actor k / actionData[7] of the way from start to target,
     * then it lands.
     */
    private void dashOut() {
        final int[] to = new int[3];
        final int[] from = { this.actionData[0], this.actionData[1], this.actionData[2] };
        to[0] = this.actionData[3];
        to[1] = this.actionData[4];
        to[2] = this.actionData[5];
        ++this.actionData[6];
        GameEngine.copyVec(this.pos, GameEngine.lerpVec3(from, to, this.actionData[6], this.actionData[7]));
        if (this.actionData[6] >= this.actionData[7]) {
            this.mode = 14;
            this.actionData[6] = 0;
            this.setAnim(36 + this.facing());
        }
        this.moved = true;
    }

    /**
     * Mirrors dashOut from target to start; on arrival chasing resumes.
     */
    private void dashBack() {
        final int[] to = new int[3];
        final int[] from = { this.actionData[3], this.actionData[4], this.actionData[5] };
        to[0] = this.actionData[0];
        to[1] = this.actionData[1];
        to[2] = this.actionData[2];
        ++this.actionData[6];
        GameEngine.copyVec(this.pos, GameEngine.lerpVec3(from, to, this.actionData[6], this.actionData[7]));
        if (this.actionData[6] >= this.actionData[7]) {
            this.mode = 4;
            this.actionData[6] = 0;
            this.setAnim(4 + this.facing());
        }
        this.moved = true;
    }

    /**
     * Starts chasing when the player is in box B; otherwise refreshes its facing each time the
     * idle animation ends.
     */
    private void waitForPlayer() {
        if (inside(GameEngine.player.pos, this.rangeB)) {
            this.mode = 4;
            this.setAnim(4 + this.facing());
        }
        else if (this.animDone) {
            this.setAnim(0 + this.facing());
        }
    }

    /**
     * actionData[6] counts up to data[3] as a dash cooldown. Once full, a player within 256 *
     * data[1] triggers the wind-up with start and target recorded. Otherwise the charger moves by
     * offset and steers it at the player.
     */
    private void chase() {
        if (!inside(GameEngine.player.pos, this.rangeB)) {
            this.mode = 5;
            this.setAnim(4 + this.facing());
            return;
        }
        if (this.actionData[6] >= this.data[3]) {
            final int n = 256 * this.data[1];
            if (GameEngine.canReach(GameEngine.player.pos, this.pos, n)) {
                this.mode = 16;
                this.setAnim(16 + this.facing());
                this.actionData[3] = GameEngine.player.pos[0];
                this.actionData[4] = GameEngine.player.pos[1];
                this.actionData[5] = GameEngine.player.pos[2];
                this.actionData[0] = this.pos[0];
                this.actionData[1] = this.pos[1];
                this.actionData[2] = this.pos[2];
                final int[] vecDiff = GameEngine.subVec(GameEngine.player.pos, this.pos);
                // Dash length is distance over data[2], at least one tick: 1200 with data[2] 100
                // gives 12. data[2] must be nonzero.
                this.actionData[7] = GameEngine.distance(vecDiff[0], vecDiff[1], vecDiff[2]) / this.data[2];
                if (this.actionData[7] <= 0) {
                    this.actionData[7] = 1;
                }
                this.actionData[6] = 0;
                this.actionData[8] = 1;
                return;
            }
        }
        if (this.actionData[6] < this.data[3]) {
            ++this.actionData[6];
        }
        GameEngine.addVec(this.pos, this.offset, this.pos);
        this.moved = true;
        GameEngine.lerpVec(this.pos, this.offset, GameEngine.player.pos, 12, 51);
        if (this.animDone) {
            this.setAnim(4 + this.facing());
        }
    }

    /**
     * Within 64 of origin it snaps there and waits; otherwise keeps moving and steering at origin
     * with softer factors than the chase uses.
     */
    private void returnHome() {
        if (GameEngine.canReach(this.origin, this.pos, 64)) {
            this.setPosition(this.origin);
            this.moved = true;
            this.updateScreen();
            if (this.alerted) {
                this.alerted = false;
            }
            this.mode = 10;
            this.setAnim(0 + this.facing());
        }
        else {
            GameEngine.addVec(this.pos, this.offset, this.pos);
            this.moved = true;
            GameEngine.lerpVec(this.pos, this.offset, this.origin, 5, 25);
            if (this.animDone) {
                this.setAnim(4 + this.facing());
            }
        }
    }

    /**
     * Sets up dashBack from here to the stored dash start, with the same tick rule as the dash.
     */
    private void startReturn() {
        this.setAnim(4 + this.facing());
        this.actionData[3] = this.pos[0];
        this.actionData[4] = this.pos[1];
        this.actionData[5] = this.pos[2];
        final int[] vecDiff = GameEngine.subVec(new int[] { this.actionData[0], this.actionData[1], this.actionData[2] }, this.pos);
        this.actionData[7] = GameEngine.distance(vecDiff[0], vecDiff[1], vecDiff[2]) / this.data[2];
        if (this.actionData[7] == 0) {
            this.actionData[7] = 1;
        }
        this.actionData[6] = 0;
        this.mode = 15;
    }

    /**
     * Respawns each turret (type 34) whose data[7] is 1.
     */
    static void resetLinkedTurrets() {
        for (int i = 0; i < Actor.actorCount; ++i) {
            if (Actor.actors[i].type == 34 && Actor.actors[i].data[7] == 1) {
                Actor.actors[i].respawn();
            }
        }
    }

    /**
     * Coming into range starts the firing cycle; a turret that repeats (data[1] 1) restarts it
     * even when armed. An armed turret hits an unlocked, standing player in box B with takeHit(11)
     * every tick.
     */
    private void updateTurret() {
        if (this.transition == 3) {
            this.mode = 10;
            if (this.actionData[2] == 1) {
                this.setAnim(3);
            }
            else {
                this.setAnim(1);
            }
            this.actionData[0] = 0;
            if (this.data[1] == 1) {
                this.subMode = 0;
            }
            else if (this.actionData[2] == 1) {
                this.subMode = 3;
            }
            else {
                this.subMode = 0;
            }
        }
        if (this.actionData[2] == 1 && !GameEngine.player.lockedFlag && !GameEngine.player.fallen && this.canRangedAttack()) {
            GameEngine.player.takeHit(11);
        }
        switch (this.mode) {
            case 10: {
                this.turretFire();
                break;
            }
        }
    }

    /**
     * subMode 0 waits data[3] ticks, then spawns a projectile between the offset point pos +
     * (data[4], data[5], data[6]) << 8 and the turret, and stores a wait from randLimit of its
     * flight time. subMode 1 waits it out; subMode 2 arms the turret when its animation ends, then
     * repeats or stops.
     */
    private void turretFire() {
        switch (this.subMode) {
            case 0: {
                ++this.actionData[0];
                if (this.actionData[0] < this.data[3]) {
                    return;
                }
                final int[] cloneVec = GameEngine.cloneVec(this.pos);
                cloneVec[0] += this.data[4] << 8;
                cloneVec[1] += this.data[5] << 8;
                cloneVec[2] += this.data[6] << 8;
                final int flightTime = GameEngine.spawnProjectile(cloneVec, this.pos, 0xFF & this.data[2], 35, this.data[0], 0);
                this.actionData[1] = GameEngine.randLimit(flightTime, 10);
                this.actionData[0] = 0;
                this.subMode = 1;
                return;
            }
            case 1: {
                ++this.actionData[0];
                if (this.actionData[0] >= this.actionData[1]) {
                    this.actionData[0] = 0;
                    this.subMode = 2;
                    this.setAnim(2);
                    return;
                }
                break;
            }
            case 2: {
                if (this.animDone) {
                    this.actionData[2] = 1;
                    if (this.data[1] == 1) {
                        this.subMode = 0;
                    }
                    else {
                        this.subMode = 3;
                    }
                    this.setAnim(3);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Row 0 while life is above half, row 1 otherwise: life 5 of 10 selects row 1. Restarts at the
     * first entry.
     */
    private final void initPattern() {
        if (this.life > this.maxLife / 2) {
            this.actionData[12] = 0;
        }
        else {
            this.actionData[12] = 1;
        }
        this.actionData[11] = 0;
    }

    /**
     * Row 0 alternates breath and sweep; row 1 runs breath, slam, sweep.
     */
    private final void nextPattern() {
        final int length = Actor.ATTACK_SEQUENCES[this.actionData[12]].length;
        ++this.actionData[11];
        this.actionData[11] %= length;
    }

    /**
     * Coming into range starts patrol and the battle; leaving hides the weak points and stops it.
     * attackEnabled is on only while the weak points are open (mode 6, subMode 2). Patrol (17)
     * ends in choosing (10), which starts breath (18), slam (19) or sweep (6).
     */
    private void updateBoss() {
        if (this.mode == 2) {
            return;
        }
        if (this.transition == 3) {
            this.startPatrol();
            GameEngine.startBattle();
            return;
        }
        if (this.transition == 2) {
            this.mode = 0;
            this.hideWeakPoints();
            GameEngine.stopBattle();
            return;
        }
        if (this.mode == 6 && this.subMode == 2) {
            Actor.attackEnabled = true;
        }
        else {
            Actor.attackEnabled = false;
        }
        switch (this.mode) {
            case 6: {
                this.bossSweep();
                break;
            }
            case 10: {
                this.chooseAttack();
                break;
            }
            case 17: {
                this.patrol();
                break;
            }
            case 18: {
                this.bossBreath();
                break;
            }
            case 19: {
                this.bossSlam();
                break;
            }
        }
        this.updateBossAnim();
        this.updateBlink(this.maxLife, this.life);
    }

    /**
     * The struck animation 6 returns to 4; the end of animation 9 marks the boss fallen and ends
     * the battle.
     */
    private void updateBossAnim() {
        switch (this.anim) {
            case 6: {
                if (this.animDone) {
                    this.setAnim(4);
                    break;
                }
                break;
            }
            case 9: {
                if (this.animDone) {
                    this.fallen = true;
                    this.mode = 2;
                    GameEngine.endBattle();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Hidden while out of range or after the boss runs out of life while open; else a HUD tile
     * just above HUD_POS and the life bar at it.
     */
    public final void drawBossBar(final Graphics graphics) {
        if (this.transition == 0) {
            return;
        }
        if (this.actionData[10] == 1) {
            return;
        }
        GameEngine.drawHud(graphics, GameEngine.imageFor(GameEngine.hudTiles[119]), 0, Actor.HUD_POS[0], Actor.HUD_POS[1] - 4, 4, 1, 30, false, 1, 0);
        this.drawLifeBar(graphics, Actor.HUD_POS);
    }

    /**
     * Wind-up, then animation 7, then animation 8 with a wave and a flame row. During the slam the
     * boss slides toward the player's x at half patrol speed, drags the wave, and pushes an
     * unlocked player in box B along plus y by 16 at full life and 32 at half. After actionData[8]
     * ticks it patrols again.
     */
    private void bossSlam() {
        switch (this.subMode) {
            case 0: {
                if (this.animDone) {
                    this.subMode = 1;
                    this.setAnim(7);
                    return;
                }
                break;
            }
            case 1: {
                if (this.animDone) {
                    this.subMode = 2;
                    this.setAnim(8);
                    this.spawnWave(this.actionData[8]);
                    this.spawnFlameRow(this.actionData[8]);
                    return;
                }
                break;
            }
            case 2: {
                int n = Math.abs(this.step / 2);
                if (GameEngine.player.pos[0] < this.pos[0]) {
                    n = -n;
                }
                this.actionData[0] += n;
                // A move reaching data[3] << 8 from origin is undone, so the boss stops at the
                // edge; data[3] 8 gives 2048.
                if (Math.abs(this.actionData[0]) >= this.data[3] << 8) {
                    this.actionData[0] += -n;
                }
                this.pos[0] = this.origin[0] + this.actionData[0];
                this.depth = GameEngine.depthOf(this.pos);
                this.updateScreen();
                ++this.actionData[7];
                if (this.actionData[7] >= this.actionData[8]) {
                    this.startPatrol();
                    return;
                }
                GameEngine.setHazardField(this.actionData[9], 1, this.pos[0]);
                if (this.canRangedAttack() && !GameEngine.player.lockedFlag) {
                    GameEngine.player.velocity[1] += 16 + (this.maxLife - this.life) * 32 / this.maxLife;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Slam length grows from 10 ticks at full life: life 5 of 10 gives 10 + 5 * 50 / 10 = 35.
     */
    private void startSlam() {
        this.mode = 19;
        this.subMode = 0;
        this.setAnim(1);
        this.actionData[8] = 10 + (this.maxLife - this.life) * 50 / this.maxLife;
        this.actionData[7] = 0;
    }

    /**
     * The spark wave starts at the near y edge and floor of box B plus CAM_OFFSETS and spans box
     * B's y extent plus 512 with one count per 256: a box 1536 deep gives span 2048 and count 8.
     * The handle goes to actionData[9] so bossSlam can move it.
     */
    private void spawnWave(final int n) {
        final int height = this.rangeB[4] - this.rangeB[1];
        final int span = height + 512;
        final int count = span >> 8;
        final int[] start = GameEngine.cloneVec(this.pos);
        start[2] = this.rangeB[2];
        start[1] = this.rangeB[1];
        final int[] box = new int[6];
        box[0] = -384;
        box[3] = 128;
        box[1] = 0;
        box[4] = span;
        box[2] = 0;
        box[5] = 512;
        GameEngine.addVec(start, Actor.CAM_OFFSETS, start);
        this.actionData[9] = GameEngine.spawnSpark(start, count, box, n);
    }

    /**
     * Wind-up, then animation 2 with a row of flames; while it plays an unlocked player in box B
     * is pushed along plus y, and when it ends the boss fires balls and patrols.
     */
    private void bossBreath() {
        switch (this.subMode) {
            case 0: {
                if (this.animDone) {
                    this.subMode = 1;
                    this.setAnim(2);
                    this.spawnFlameRow(16);
                    return;
                }
                break;
            }
            case 1: {
                if (this.canRangedAttack() && !GameEngine.player.lockedFlag) {
                    GameEngine.player.velocity[1] += 16 + (this.maxLife - this.life) * 32 / this.maxLife;
                }
                if (this.animDone) {
                    this.startPatrol();
                    this.fireBalls();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sixteen streaks march along x from 2048 left of the boss about 256 apart, each running about
     * 3584 along plus y from a start that wanders by up to 256. Size grows from 16 at full life to
     * 80 at none; n is passed with jitter of 4.
     */
    private void spawnFlameRow(final int n) {
        final int[] from = GameEngine.cloneVec(this.pos);
        final int[] to = GameEngine.cloneVec(this.pos);
        from[0] -= 2048;
        final int size = 16 + (this.maxLife - this.life) * 64 / this.maxLife;
        for (int i = 0; i < 16; ++i) {
            from[1] += GameEngine.randRange(-256, 256);
            to[1] = from[1] + 3584 + GameEngine.randRange(-768, 768);
            from[0] += 256 + GameEngine.randRange(-76, 76);
            to[0] = from[0];
            GameEngine.spawnFlames(from, to, 102 + GameEngine.randRange(-51, 51), n + GameEngine.randRange(-4, 4), size + GameEngine.randRange(-8, 8), 16777215);
        }
    }

    /**
     * n fireballs fall at random points of box B's floor from near its top; size grows from 128 at
     * full life to 256.
     */
    private void rainFire(final int n) {
        final int minX = this.rangeB[0];
        final int maxX = this.rangeB[3];
        final int minY = this.rangeB[1];
        final int maxY = this.rangeB[4];
        final int[] from = new int[3];
        final int[] to = new int[3];
        for (int i = 0; i < n; ++i) {
            to[0] = GameEngine.randRange(minX, maxX);
            to[1] = GameEngine.randRange(minY, maxY);
            to[2] = this.rangeB[2];
            GameEngine.copyVec(from, to);
            from[2] = this.rangeB[5] + GameEngine.randRange(-512, 512);
            final int size = 128 + (this.maxLife - this.life) * 128 / this.maxLife;
            GameEngine.dropFire(from, to, size + GameEngine.randRange(-32, 32), 0, 32, false);
        }
    }

    /**
     * Point i of n lies round the player, with polarVec given 256 + 64i and 50i modulo 360, and
     * starts 128i higher than the one before; points outside box B are skipped.
     */
    private void ringFire(final int n) {
        final int[] from = new int[3];
        final int[] to = new int[3];
        final int[] center = GameEngine.cloneVec(GameEngine.player.pos);
        center[2] = this.rangeB[2];
        final int size = 128 + (this.maxLife - this.life) * 128 / this.maxLife;
        for (int i = 0; i < n; ++i) {
            final int angle = i * 50 % 360;
            GameEngine.polarVec(256 + i * 64, angle, to);
            to[2] = 0;
            GameEngine.addVec(to, center, to);
            if (inside(to, this.rangeB)) {
                GameEngine.copyVec(from, to);
                from[2] = this.rangeB[5] + i * 128;
                GameEngine.dropFire(from, to, size, 0, 32, false);
            }
        }
    }

    /**
     * Count grows from 4 at full life to 12 at none; randRange chooses ring or rain.
     */
    private void fireBalls() {
        final int n = 4 + (this.maxLife - this.life) * 8 / this.maxLife;
        switch (GameEngine.randRange(0, 1)) {
            case 0: {
                this.ringFire(n);
                return;
            }
            case 1: {
                this.rainFire(n);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Patrol lasts 60 plus randRange(-10, 20) ticks, with speed 32 at full life rising toward 96,
     * in a random direction.
     */
    private void startPatrol() {
        this.mode = 17;
        this.setAnim(0);
        this.actionData[2] = 60 + GameEngine.randRange(-10, 20);
        this.actionData[1] = 0;
        this.step = 32 + (this.maxLife - this.life) * 64 / this.maxLife;
        this.step = ((GameEngine.randRange(0, 1) == 0) ? this.step : (-this.step));
    }

    private void stopPatrol() {
        this.mode = 10;
        this.setAnim(0);
    }

    /**
     * Moves along x within data[3] << 8 of origin and reverses at the ends. Near the player in x
     * it may stop early with a chance of (maxLife - life) * 12 / maxLife percent per tick, zero at
     * full life.
     */
    private void patrol() {
        if (Math.abs(GameEngine.player.pos[0] - this.pos[0]) <= 128) {
            final int chance = (this.maxLife - this.life) * 12 / this.maxLife;
            if (GameEngine.randRange(0, 99) < chance) {
                this.stopPatrol();
                return;
            }
        }
        this.actionData[0] += this.step;
        if (Math.abs(this.actionData[0]) >= this.data[3] << 8) {
            this.step = -this.step;
            this.actionData[0] += this.step;
        }
        this.pos[0] = this.origin[0] + this.actionData[0];
        this.depth = GameEngine.depthOf(this.pos);
        this.updateScreen();
        ++this.actionData[1];
        if (this.actionData[1] >= this.actionData[2]) {
            this.stopPatrol();
        }
    }

    /**
     * Starts the attack at the current list position, then moves on.
     */
    private void chooseAttack() {
        switch (Actor.ATTACK_SEQUENCES[this.actionData[12]][this.actionData[11]]) {
            case 0: {
                this.startBreath();
                break;
            }
            case 1: {
                this.startSlam();
                break;
            }
            case 2: {
                this.startSweep();
                break;
            }
            default: {
                break;
            }
        }
        this.nextPattern();
    }

    private void startSweep() {
        this.mode = 6;
        this.subMode = 0;
        this.setAnim(1);
    }

    private void startBreath() {
        this.mode = 18;
        this.subMode = 0;
        this.setAnim(1);
    }

    /**
     * Wind-up, then animation 3 dropping the fire pattern; when it ends the weak points open until
     * tickOpen closes them, and after the closing animation the boss patrols.
     */
    private void bossSweep() {
        switch (this.subMode) {
            case 0: {
                if (this.animDone) {
                    this.subMode = 1;
                    this.setAnim(3);
                    this.sweepFire();
                    return;
                }
                break;
            }
            case 1: {
                if (this.animDone) {
                    this.openWeakPoints();
                    return;
                }
                break;
            }
            case 2: {
                this.tickOpen();
                return;
            }
            case 3: {
                if (this.animDone) {
                    this.startPatrol();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Open time shrinks with health: 80 + 60 * life / maxLife, 140 ticks at full life and 80 at
     * none.
     */
    private void openWeakPoints() {
        this.subMode = 2;
        this.setAnim(4);
        this.actionData[3] = 0;
        this.actionData[4] = 80 + 60 * this.life / this.maxLife;
        GameEngine.playSound(2);
        Actor.attackEnabled = true;
        this.placeWeakPoints();
    }

    /**
     * The tier is 2 * life / maxLife: 2 only at full life, 1 from half, 0 below. Each of two
     * groups starts 128 right of the boss and 256 past box B's near y edge, adds its start offset,
     * then drops the tier's offsets for each repeat, skipping entries on the first repeat and
     * moving by the group step. Drops outside box B are skipped.
     */
    private void sweepFire() {
        final int n = this.rangeB[1] + 256;
        final int n2 = this.rangeB[2];
        final int[] array = new int[3];
        final int[] array2 = new int[3];
        final int[] array3 = new int[3];
        final int n3 = 2 * this.life / this.maxLife;
        final int n4 = 128 + (this.maxLife - this.life) * 128 / this.maxLife;
        final int n5 = 80 + 60 * this.life / this.maxLife;
        final int n6 = (this.actionData[0] > 0) ? -1 : 1;
        for (int n7 = 0; n7 < 2; ++n7) {
            GameEngine.copyVec(array2, this.pos);
            array2[0] += 128;
            array2[1] = n;
            array2[2] = n2;
            // x offsets flip to minus when the boss stands right of its origin, so the pattern
            // reaches back toward it.
            array2[0] += n6 * Actor.GROUP_TABLE[2 * n3 + n7][2];
            array2[1] += Actor.GROUP_TABLE[2 * n3 + n7][3];
            final int n11 = Actor.GROUP_TABLE[2 * n3 + n7][0];
            final int n12 = Actor.GROUP_TABLE[2 * n3 + n7][1];
            final int n13 = Actor.SWEEP_TABLE[n3].length / 2;
            for (int n14 = 0; n14 < n11; ++n14) {
                int n15 = 0;
                if (n14 == 0) {
                    n15 = n12;
                }
                for (int n16 = n15; n16 < n13; ++n16) {
                    GameEngine.copyVec(array3, array2);
                    array3[0] += n6 * Actor.SWEEP_TABLE[n3][2 * n16 + 0];
                    array3[1] += Actor.SWEEP_TABLE[n3][2 * n16 + 1];
                    if (inside(array3, this.rangeB)) {
                        GameEngine.copyVec(array, array3);
                        array[2] = this.rangeB[5];
                        GameEngine.dropFire(array, array3, n4, 0, n5, true);
                    }
                }
                array2[0] += n6 * Actor.GROUP_TABLE[2 * n3 + n7][4];
                array2[1] += Actor.GROUP_TABLE[2 * n3 + n7][5];
            }
        }
    }

    /**
     * With life gone the boss freezes, marks itself done and sets busy for the finishing hit;
     * otherwise the open timer closes the weak points at actionData[4].
     */
    private void tickOpen() {
        if (this.life <= 0) {
            this.mode = 0;
            GameEngine.busy = true;
            this.actionData[10] = 1;
            return;
        }
        ++this.actionData[3];
        if (this.actionData[3] >= this.actionData[4]) {
            this.closeWeakPoints();
        }
    }

    private void closeWeakPoints() {
        this.subMode = 3;
        this.setAnim(5);
        Actor.attackEnabled = false;
        this.hideWeakPoints();
    }

    /**
     * data[0] to data[2] are the actor indices of the three weak points; each moves to its origin
     * plus the boss's x offset, rebuilds its boxes, zeroes its offset and becomes active.
     */
    private void placeWeakPoints() {
        Actor.actors[this.data[0]].pos[0] = Actor.actors[this.data[0]].origin[0] + this.actionData[0];
        Actor.actors[this.data[1]].pos[0] = Actor.actors[this.data[1]].origin[0] + this.actionData[0];
        Actor.actors[this.data[2]].pos[0] = Actor.actors[this.data[2]].origin[0] + this.actionData[0];
        Actor.actors[this.data[0]].updateRanges();
        Actor.actors[this.data[1]].updateRanges();
        Actor.actors[this.data[2]].updateRanges();
        GameEngine.setVec(Actor.actors[this.data[0]].offset, 0, 0, 0);
        GameEngine.setVec(Actor.actors[this.data[1]].offset, 0, 0, 0);
        GameEngine.setVec(Actor.actors[this.data[2]].offset, 0, 0, 0);
        Actor.actors[this.data[0]].mode = 10;
        Actor.actors[this.data[1]].mode = 10;
        Actor.actors[this.data[2]].mode = 10;
    }

    private void hideWeakPoints() {
        Actor.actors[this.data[0]].mode = 0;
        Actor.actors[this.data[1]].mode = 0;
        Actor.actors[this.data[2]].mode = 0;
    }

    /**
     * Sends the player straight at weak point data[0], clearing holdTimer so jumpToTarget does not
     * refuse; the next weak point hit ends the stun.
     */
    private void stunBoss() {
        this.actionData[5] = 1;
        Actor.actors[this.data[0]].mode = 10;
        Actor.targetIndex = this.data[0];
        Actor.holdTimer = 0;
        GameEngine.player.stopTrail(false);
        jumpToTarget();
        GameEngine.player.startTrail(1);
    }

    /**
     * data[1] is the boss's actor index and data[0] this point's kind. An aimed hit makes the boss
     * flinch, cuts its open time to 30 ticks and uses up this point. If the boss was stunned the
     * hit closes the points, or starts the death animation once life is gone.
     */
    private void updateWeakPoint() {
        if (this.mode == 0) {
            return;
        }
        if (this.isHit()) {
            GameEngine.cancelAll();
            Actor.actors[this.data[1]].setAnim(6);
            Actor.actors[this.data[1]].actionData[3] = 0;
            Actor.actors[this.data[1]].actionData[4] = 30;
            GameEngine.hitSparks(this.pos, 0);
            this.mode = 2;
            if (Actor.actors[this.data[1]].actionData[5] == 1) {
                Actor.actors[this.data[1]].actionData[5] = 0;
                if (Actor.actors[this.data[1]].actionData[10] == 0) {
                    Actor.actors[this.data[1]].closeWeakPoints();
                }
                else {
                    Actor.actors[this.data[1]].setAnim(9);
                    GameEngine.setActorFlags(Actor.actors[this.data[1]], 1);
                    this.mode = 0;
                }
            }
            else {
                // Kind 2 costs 3 life and stuns the boss, kind 1 costs 2 and others 1, bouncing
                // the player along plus y; life at zero also stuns.
                if (this.data[0] == 2) {
                    Actor.actors[this.data[1]].life -= 3;
                    Actor.actors[this.data[1]].stunBoss();
                    Actor.actors[this.data[1]].initPattern();
                }
                else if (this.data[0] == 1) {
                    Actor.actors[this.data[1]].life -= 2;
                    GameEngine.player.velocity[1] = 64;
                }
                else {
                    --Actor.actors[this.data[1]].life;
                    GameEngine.player.velocity[1] = 64;
                }
                if (Actor.actors[this.data[1]].life <= 0) {
                    Actor.actors[this.data[1]].stunBoss();
                    Actor.actors[this.data[1]].initPattern();
                }
                GameEngine.playSound(5);
            }
        }
        else {
            if (GameEngine.player.lockedFlag) {
                return;
            }
            // Without a hit, box B contact with an unlocked player hurts and bounces it and closes
            // the points early.
            if (this.canRangedAttack()) {
                GameEngine.player.takeHit(0);
                this.pushPlayer();
                Actor.actors[this.data[1]].closeWeakPoints();
            }
            else if (this.canMeleeAttack()) {
                this.pushPlayer();
            }
        }
    }
}
