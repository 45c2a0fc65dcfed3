/*
 * Simulates, steers and draws the player's ball. Each frame updateFrame runs a state machine keyed
 * on moveState: 1 is free rolling over the tile map, 0 handles drops and falls through updateWalk,
 * 4 and 16 follow a waypoint path, and 100 rides or hangs from a platform. Free rolling and
 * platform riding both build a candidate nextPos from velocity, resolve walls, tiles and ground
 * height, commit the position, then run the same pipeline: brake, delayed flag restore, damping,
 * gravity, input impulses, impulse flush and clamping. Other code queues events through queueEvent
 * or queueEventWithArgs, and dispatchEvent consumes them inside the rolling or platform step,
 * reading eventArgs by fixed index. processInput handles animation changes, hits, idling and
 * respawn, and render draws the ball, trail, bubble and markers. Positions use 256 units per tile,
 * and much state is shared through static GameEngine and Actor fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball extends Fx {
    public int kills = 0;
    public int resetCount;
    /**
     * Collision box around the ball, refreshed by updateHitBox. It holds min x, y, z then max x,
     * y, z, and bounds receives identical values.
     */
    public static int[] hitBox;
    public static int[] bounds;
    public static boolean visible = true;
    boolean idleTriggered = false;
    boolean platformStarted = false;
    boolean introShown = false;
    /**
     * Candidate position for the current frame. It is built from pos plus velocity, corrected by
     * clamping, wall and platform code, and only then copied back into pos.
     */
    int[] nextPos;
    /**
     * Displacement per frame in position units (256 per tile) for x, y and height. applyGravity,
     * updateBrake and stepPath replace the array instead of writing into it.
     */
    int[] velocity;
    int[] surfaceNormal;
    /**
     * Vertical acceleration setting. applyGravity turns the default of 80 into a fall of 80 per
     * frame, and several events overwrite it from eventArgs[0].
     */
    int gravity;
    boolean platformAirborne;
    boolean platformWasAirborne;
    int[] platformNormal;
    /**
     * Wall side of the last blocking edge: 0 for edge bit 1, 1 for bit 2, 2 for bit 4, 3 for bit
     * 8. handleWall adds it to 6 to pick the cling animation, giving 6 to 9.
     */
    int wallSide;
    /**
     * Static input accumulator filled by transferInput and added to velocity by flushImpulse,
     * which then clears it. It is shared by every Ball instance.
     */
    static int[] impulse;
    /**
     * Gate for flushImpulse. When false, queued impulse is neither applied nor cleared.
     */
    boolean applyPush;
    /**
     * Gate for applyImpulses. When false, pending impulse is discarded each frame.
     */
    boolean applyInput;
    /**
     * Gate for clampVelocity's speed caps and small-speed cutoff.
     */
    boolean applyClamp;
    /**
     * Gate for scaleVelocity's per-frame damping.
     */
    boolean applyDamping;
    public int coins = 0;
    public int bonusCount = 0;
    public int itemCount = 0;
    boolean initialized;
    boolean bounced;
    public int spawnIndex = 0;
    /**
     * Current movement mode used by updateByState: 1 rolling, 0 falling, 4 or 16 path following,
     * 100 on a platform. checkTile can also copy a tile type into it.
     */
    public int moveState = 1;
    public int tileType;
    public boolean tileHandled;
    /**
     * Wall contact state handled by handleWall: 2 free, 1 clinging to a wall, 3 releasing from the
     * cling, 4 after a fast impact.
     */
    int wallState = 2;
    /**
     * Number of frames left before tickDelay restores all movement flags. It only counts while
     * flagsDelayed is true.
     */
    int flagDelay;
    boolean flagsDelayed;
    public boolean eventPending;
    public int eventType;
    public int[] eventArgs;
    public boolean brakeRequested;
    public boolean canBrake;
    public int platformIndex;
    public int platformCooldown;
    int pathIndex = 0;
    boolean pathActive;
    int pathStep;
    int pathSpeed;
    int pathAccel;
    int[] pathDir;
    /**
     * Cell index 0 to 35 in the 6x6 rolling sheet held by ballImage. computeCell advances it.
     */
    public int rollFrame;
    /**
     * Leftover roll distance below one 67-unit cell step, kept so slow movement still turns the
     * ball over time.
     */
    private int rollAccumX;
    private int rollAccumY;
    public Image ballImage = null;
    /**
     * The last six screen positions as x,y pairs, oldest first. shiftTrail appends the newest at
     * indexes 10 and 11.
     */
    public static int[] trail = null;
    static long lastActiveTime;
    static long currentTime;
    public int direction;
    public int swingAngle;
    public int swingState;
    public static boolean justLanded;
    public boolean showMarker;
    boolean lockedFlag = false;
    int[] bumpDir = new int[2];
    private boolean savedBubble;
    private boolean bubbleSaved = false;
    boolean nextAirborne;
    boolean airborne;
    boolean ignoreWalls;
    int tileFriction;
    int damping;
    public boolean hazardHit;
    public boolean ejected;
    boolean platformEntered;
    int brakeTimer;
    int hookState;
    int hookTarget;
    int hookDir;
    int swingSpeed;
    /**
     * Colour triple passed to Actor.hslToRgb. drawTrail cycles element 0 and steps element 1 per
     * dot.
     */
    public static int[] trailColor = {0, 65535, 32768};
    public boolean trailActive = false;
    public boolean trailFading = false;
    public int trailLength = 6;
    public int trailDelay = 0;
    public int trailStyle = 1;
    /**
     * Frames of invulnerability. takeHit acts only when it is 0, and updateFrame keeps stunned
     * true while it counts down.
     */
    public static int blinkTimer;
    boolean tutorialIdleShown;
    /**
     * Landing watcher mode checked by checkTouchRelease: 0 off, 1 and 2 act when the ball next
     * touches ground.
     */
    public static int touchState = 0;
    private static boolean touchAirborne;
    private static boolean touchWasAirborne;
    /**
     * Frames spent fallen. processInput respawns once it passes 20.
     */
    public static int deathTimer = 0;
    public boolean stunned = false;
    int prevX;
    int prevY;
    public Fx markerFx;
    public boolean bubbleVisible;
    public int bubbleType;
    public int bubbleTimer;
    public boolean bubbleEnabled;
    public int[] ejectDir;
    public boolean reverseLaunch;

    /**
     * The arrays are allocated before init because init and updateScreen write into them. trail,
     * bounds, hitBox and impulse are static, so each new Ball replaces the arrays any earlier
     * instance was using.
     */
    public Ball() {
        trail = new int[12];
        bounds = new int[6];
        hitBox = new int[6];
        nextPos = new int[3];
        velocity = new int[3];
        impulse = new int[3];
        surfaceNormal = new int[3];
        platformNormal = new int[3];
        init();
        loadImage();
    }

    /**
     * Resets the ball to the spawn point chosen by spawnIndex and restores default physics and
     * animation. updateFrame reruns it whenever initialized is false, and respawn calls it
     * directly.
     */
    private void init() {
        loadSpawn(spawnIndex);
        // nextPos starts equal to pos so the first rolling step does not see a jump from a stale
        // candidate.
        for (int index = 0; index < 3; index++) {
            nextPos[index] = pos[index];
            velocity[index] = 0;
            impulse[index] = 0;
        }
        anim = 0;
        // Bit 1 of levelFlags starts the ball in animation 255, which drawBall renders as the
        // plain rolling sprite instead of an animation frame.
        if ((GameEngine.levelFlags & 1) != 0) {
            anim = 255;
        }
        type = 0;
        visible = true;
        fallen = false;
        canBrake = true;
        platformEntered = false;
        platformStarted = false;
        eventPending = false;
        gravity = 80;
        ignoreWalls = false;
        pathActive = false;
        pathStep = 0;
        swingAngle = 0;
        swingState = 0;
        moveState = 1;
        wallState = 2;
        blinkTimer = 0;
        stunned = false;
        // Screen coordinates are refreshed here so that fillTrail, called later by respawn, copies
        // the spawn point and not the previous location.
        updateScreen();
        for (int index = 0; index < 12; index++) {
            trail[index] = 0;
        }
        // setMoveFlags also cancels any pending delayed restore, so no earlier timed flag change
        // survives a reset.
        setMoveFlags(true, true, true, true);
        setAnimSet(type, anim);
        // Set last so updateFrame does not call init again on the next frame.
        initialized = true;
        justLanded = false;
    }

    /**
     * Fills all six trail slots with the current screen point, so a new trail starts as a single
     * dot instead of a streak from old or zero positions.
     */
    private void fillTrail() {
        for (int index = 0; index < 6; index++) {
            trail[2 * index] = screenX;
            trail[2 * index + 1] = screenY;
        }
    }

    /**
     * Per-frame driver. Movement runs first, then screen coordinates and depth are derived from
     * the new pos, and only then is the trail shifted, so the newest trail entry matches this
     * frame's drawing position.
     */
    public final void updateFrame() {
        if (!initialized) {
            init();
        }
        // lockedFlag, set by takeHit and cleared by endDialog, freezes all movement. While it is
        // set only the camera may keep following.
        if (!lockedFlag) {
            updateByState();
        } else if (Actor.lockCamera) {
            Actor.followTarget();
        }
        updateScreen();
        depth = GameEngine.depthOf(pos);
        shiftTrail();
        // A positive blinkTimer keeps stunned set every frame. It is cleared on the frame the
        // counter reaches 0, and a timer set to Integer.MAX_VALUE by processInput keeps the ball
        // stunned for that many frames.
        if (blinkTimer > 0) {
            blinkTimer--;
            stunned = true;
            if (blinkTimer <= 0) {
                stunned = false;
            }
        }
    }

    /**
     * Moves every pair one slot toward the front, dropping the oldest, and writes the current
     * screen point last. Called once per updateFrame, so the buffer always holds the last six
     * frames.
     */
    private void shiftTrail() {
        for (int index = 0; index < 5; index++) {
            trail[2 * index] = trail[2 * (index + 1)];
            trail[2 * index + 1] = trail[2 * (index + 1) + 1];
        }
        trail[10] = screenX;
        trail[11] = screenY;
    }

    /**
     * Runs one frame of the active movement mode. Each case reads and writes moveState, so a mode
     * change made here takes effect on the next frame.
     */
    private void updateByState() {
        // Cleared every frame. Only updateWalk sets it, on the frame the ball lands in state 0.
        justLanded = false;
        switch (moveState) {
            case 0:
                {
                    // In state 0 the ball ignores steering and wall pushes but keeps damping and
                    // clamping. Platforms can still catch it while it has not fallen.
                    setMoveFlags(false, false, true, true);
                    if (!fallen) {
                        checkPlatforms();
                    }
                    updateWalk();
                    // Reaching any non-zero tile type without having fallen returns the ball to
                    // free rolling with walls released and every flag restored.
                    if (GameEngine.tileTypeAt(room, pos[0], pos[1]) != 0 && !fallen) {
                        setAnim(255);
                        moveState = 1;
                        wallState = 2;
                        setMoveFlags(true, true, true, true);
                        return;
                    }
                    break;
                }
            case 1:
                // Free rolling: the candidate is clamped into the room before platforms and tiles
                // are tested, so both see a position inside the room.
                for (int index = 0; index < 3; index++) {
                    nextPos[index] = pos[index] + velocity[index];
                }
                clampPosition(nextPos);
                // checkPlatforms may switch moveState to 100 when nextPos lies on a platform. The
                // ball then just moves and the platform code takes over next frame.
                checkPlatforms();
                if (moveState == 100) {
                    for (int index = 0; index < 3; index++) {
                        pos[index] = nextPos[index];
                    }
                    return;
                }
                // checkTile may start a path or switch to another tile-driven mode. When it
                // reports tileHandled the frame ends without moving, and the new mode runs next
                // frame.
                checkTile();
                if (tileHandled) {
                    return;
                }
                // Events are dispatched after moveBall, so positions and velocities they set are
                // not damped or clamped until the following frame.
                moveBall();
                dispatchEvent();
                return;
            case 4:
                // The path is started only once. pathActive stays true until stepPath reaches the
                // last waypoint or a waypoint event ends the path.
                if (!pathActive) {
                    startPath(pathIndex, pathStep);
                }
                // The state number is passed so stepPath can tell whether a waypoint event moved
                // the ball into another mode.
                stepPath(4);
                return;
            case 16:
                if (!pathActive) {
                    startPath(pathIndex, pathStep);
                }
                stepPath(16);
                return;
            case 100:
                // On a kind 32 platform in tutorial mode the ball waits while tutorialTimer is
                // positive. When the timer equals 30, message 76 is shown and the timer drops to
                // 29, so the message opens once. The timer then stays at 29 until one of the
                // listed keys sets it to 0. At 0 the message is hidden and the timer becomes -1,
                // so this block stops interfering.
                if (GameEngine.platforms[platformIndex].kind == 32 && GameEngine.tutorialMode) {
                    if (GameEngine.tutorialTimer > 0) {
                        if (GameEngine.tutorialTimer == 30) {
                            GameEngine.showMessage(76, false, true);
                            GameEngine.tutorialTimer--;
                        }
                        if (GameEngine.isKeyDown(16416) || GameEngine.isKeyDown(16) || GameEngine.isKeyDown(64)) {
                            GameEngine.tutorialTimer = 0;
                            GameEngine.clearKeys();
                        }
                        return;
                    }
                    if (GameEngine.tutorialTimer == 0) {
                        GameEngine.hideMessage();
                        GameEngine.tutorialTimer--;
                    }
                }
                // Boarding runs once per stay on a platform. leavePlatform clears platformEntered
                // when the ball leaves.
                if (!platformEntered) {
                    boardPlatform();
                }
                updateOnPlatform();
                break;
            default:
                break;
        }
    }

    /**
     * Wall handling, called from moveBall only when the ball is on the ground, the camera is not
     * locked and controlMode is 0. normal comes from wallNormal, with each component -1, 0 or 1.
     */
    private void handleWall(int[] normal) {
        switch (wallState) {
            case 1:
                {
                    // While clinging the ball cannot steer or be pushed, and its velocity stays
                    // zero.
                    setMoveFlags(true, false, true, true);
                    velocity[2] = 0;
                    velocity[1] = 0;
                    velocity[0] = 0;
                    stunned = true;
                    // The release to state 3 waits until the cling animation has finished and no
                    // tutorial prompt or message is open. Animations 6 to 9 map to release
                    // animations 14 to 17.
                    if (animDone && (!GameEngine.tutorialPrompt || !GameEngine.tutorialMode) && !GameEngine.isMessageOpen()) {
                        wallState = 3;
                        setAnimSet(0, 14 + anim - 6);
                        setBubble(false, 0);
                        bubbleEnabled = false;
                        return;
                    }
                    stunned = true;
                    // While clinging, only a push in the direction of wallSide's opposite side, or
                    // the key set 16416, detaches the ball through leaveWall 10 to 13. For example
                    // in animation 6 the ball clings after moving in negative y, so it needs
                    // impulse[1] above 0. If a message or tutorial prompt is open instead, a hint
                    // bubble for that side is shown.
                    switch (anim) {
                        case 6:
                            if (impulse[1] <= 0 && !GameEngine.isKeyDown(16416)) {
                                if (!GameEngine.isMessageOpen() && (!GameEngine.tutorialPrompt || !GameEngine.tutorialMode)) {
                                    break;
                                }
                                showWallHint(24);
                                break;
                            }
                            leaveWall(10);
                            break;
                        case 7:
                            if (impulse[0] >= 0 && !GameEngine.isKeyDown(16416)) {
                                if (!GameEngine.isMessageOpen() && (!GameEngine.tutorialPrompt || !GameEngine.tutorialMode)) {
                                    break;
                                }
                                showWallHint(25);
                                break;
                            }
                            leaveWall(11);
                            break;
                        case 8:
                            if (impulse[1] >= 0 && !GameEngine.isKeyDown(16416)) {
                                if (!GameEngine.isMessageOpen() && (!GameEngine.tutorialPrompt || !GameEngine.tutorialMode)) {
                                    break;
                                }
                                showWallHint(26);
                                break;
                            }
                            leaveWall(12);
                            break;
                        case 9:
                            if (impulse[0] <= 0 && !GameEngine.isKeyDown(16416)) {
                                if (!GameEngine.isMessageOpen() && (!GameEngine.tutorialPrompt || !GameEngine.tutorialMode)) {
                                    break;
                                }
                                showWallHint(27);
                                break;
                            }
                            leaveWall(13);
                            break;
                        default:
                            break;
                    }
                    // Impulse is dropped every clinging frame, so only input gathered in the
                    // current frame can trigger a release.
                    impulse[1] = 0;
                    impulse[0] = 0;
                    return;
                }
            case 2:
                // A zero normal means wallNormal found no blocking edge, so state 2 keeps rolling
                // freely.
                if (normal[0] == 0 && normal[1] == 0) {
                    break;
                }
                if (normal[0] == 2) {
                    velocity[0] = 0;
                    return;
                }
                if (normal[1] == 2) {
                    velocity[1] = 0;
                    return;
                }
                // The normal is stored so state 3 can later push the ball away from the same wall.
                bumpDir[0] = normal[0];
                bumpDir[1] = normal[1];
                // Slow impacts stick. With velocity (150, -90) both speeds are within 200, so the
                // ball stops, braking is disabled and the cling animation 6 + wallSide plays. With
                // (250, 0) the impact is fast, and the ball moves to state 4 with animation 255
                // instead.
                if (Math.abs(velocity[0]) <= 200 && Math.abs(velocity[1]) <= 200) {
                    velocity[0] = 0;
                    velocity[1] = 0;
                    canBrake = false;
                    wallState = 1;
                    setAnimSet(0, 6 + wallSide);
                    return;
                }
                wallState = 4;
                setAnimSet(0, 255);
                return;
            case 3:
                // Release: nextPos moves one tile (256 units) opposite the stored normal and the
                // ball gets speed 50 in that direction. It then falls through state 0 with fallen
                // set, which leads to respawn in processInput.
                nextPos[0] += -bumpDir[0] * 256;
                nextPos[1] += -bumpDir[1] * 256;
                velocity[0] = -bumpDir[0] * 50;
                velocity[1] = -bumpDir[1] * 50;
                moveState = 0;
                fallen = true;
                break;
            default:
                break;
        }
    }

    /**
     * Detaches from a wall. dir 10 to 13 shifts pos 30 units for the matching side and drops any
     * impulse pointing back at that wall. Any other value, such as 0 from endDialog, clears both
     * impulse axes.
     */
    private void leaveWall(int dir) {
        switch (dir) {
            case 10:
                pos[1] += 30;
                if (impulse[1] < 0) {
                    impulse[1] = 0;
                }
                break;
            case 11:
                pos[0] -= 30;
                if (impulse[0] > 0) {
                    impulse[0] = 0;
                }
                break;
            case 12:
                pos[1] -= 30;
                if (impulse[1] > 0) {
                    impulse[1] = 0;
                }
                break;
            case 13:
                pos[0] += 30;
                if (impulse[0] < 0) {
                    impulse[0] = 0;
                }
                break;
            default:
                impulse[0] = 0;
                impulse[1] = 0;
                break;
        }
        // The surviving push is capped at 20 with its sign kept, so impulse[0] = -47 becomes -20.
        for (int index = 0; index < 2; index++) {
            if (Math.abs(impulse[index]) > 20) {
                impulse[index] = 20 * (impulse[index] / Math.abs(impulse[index]));
            }
        }
        stunned = false;
        wallState = 2;
        setAnimSet(0, dir);
        // All flags are enabled, then setMoveFlagsFull keeps braking disabled for 10 frames until
        // tickDelay restores it.
        setMoveFlags(true, true, true, true);
        setMoveFlagsFull(true, true, true, true, false, 10);
        // nextPos is synced to the shifted pos so no older candidate overwrites the 30-unit nudge.
        nextPos[0] = pos[0];
        nextPos[1] = pos[1];
        nextPos[2] = pos[2];
        if (GameEngine.tutorialPrompt) {
            GameEngine.hideMessage();
        }
        GameEngine.tutorialPrompt = false;
        // On level 13 the bubble setting saved by showWallHint is restored. On other levels the
        // bubble is simply hidden.
        if (GameEngine.levelNumber == 13) {
            bubbleEnabled = savedBubble;
            bubbleSaved = false;
            if (!bubbleEnabled) {
                setBubble(false, 0);
                return;
            }
        } else {
            setBubble(false, 0);
        }
    }

    /**
     * Shows the directional hint bubble for a clinging ball. The bubble type is viewRotation * 4 +
     * offset, so offset 24 in rotation 1 gives type 28.
     */
    private void showWallHint(int offset) {
        // bubbleEnabled is saved only on the first hint of a cling. Repeated calls would otherwise
        // save the false written below and lose the real setting that leaveWall restores on level
        // 13.
        if (!bubbleSaved) {
            savedBubble = bubbleEnabled;
            bubbleSaved = true;
        }
        bubbleEnabled = false;
        if (GameEngine.tutorialPrompt) {
            GameEngine.showMessage(71, false, false);
        }
        setBubble(true, GameEngine.viewRotation * 4 + offset);
    }

    /**
     * Reacts to the blocked axes from computeSlide. A value of 2 stops that axis. A value of -1 or
     * 1 replaces the speed with a quarter of its magnitude pointing that way: velocity[0] = 200
     * blocked with -1 gives 200 * -1 * 64 >> 8 = -50, a bounce back at a quarter of the speed.
     */
    private void applyFriction(int[] friction) {
        if (friction[0] != 0) {
            if (friction[0] == 2) {
                velocity[0] = 0;
            } else {
                velocity[0] = Math.abs(velocity[0]) * friction[0] * 64 >> 8;
            }
        }
        if (friction[1] != 0) {
            if (friction[1] == 2) {
                velocity[1] = 0;
                return;
            }
            velocity[1] = Math.abs(velocity[1]) * friction[1] * 64 >> 8;
        }
    }

    /**
     * Keeps a point inside the current room's rectangle, which starts at roomOrigin and spans
     * width and height tiles of 256 units. Any axis that is clamped loses its velocity. With
     * origin x 512 and width 10, x is held in 512..3071. Animations 23 and 24 are exempt, so those
     * moves can leave the room bounds.
     */
    private void clampPosition(int[] target) {
        if (anim == 23 || anim == 24) {
            return;
        }
        if (target[0] < GameEngine.roomOrigin[room][0]) {
            target[0] = GameEngine.roomOrigin[room][0];
            velocity[0] = 0;
        }
        if (target[0] >= (GameEngine.roomWidth[room] << 8) + GameEngine.roomOrigin[room][0]) {
            target[0] = (GameEngine.roomWidth[room] << 8) + GameEngine.roomOrigin[room][0] - 1;
            velocity[0] = 0;
        }
        if (target[1] < GameEngine.roomOrigin[room][1]) {
            target[1] = GameEngine.roomOrigin[room][1];
            velocity[1] = 0;
        }
        if (target[1] >= (GameEngine.roomHeight[room] << 8) + GameEngine.roomOrigin[room][1]) {
            target[1] = (GameEngine.roomHeight[room] << 8) + GameEngine.roomOrigin[room][1] - 1;
            velocity[1] = 0;
        }
    }

    /**
     * Wall states 1 and 3 count as touching regardless of tile. Otherwise a ledge tile counts only
     * when the ball moves toward one of its flagged edges, using the same edge bits as
     * blockedDirs.
     */
    private boolean touchesWall() {
        if (wallState == 1 || wallState == 3) {
            return true;
        }
        // Indexes 0 to 3 hold the -x, +x, +y and -y tests, and any one of them being true counts
        // as touching.
        boolean[] wall = new boolean[4];
        if (GameEngine.isLedgeTile(room, pos[0], pos[1])) {
            int edges;
            if (((edges = GameEngine.wallEdges(room, pos[0], pos[1])) & 8) != 0) {
                wall[0] = velocity[0] < 0;
            }
            if ((edges & 2) != 0) {
                wall[1] = velocity[0] > 0;
            }
            if ((edges & 4) != 0) {
                wall[2] = velocity[1] > 0;
            }
            if ((edges & 1) != 0) {
                wall[3] = velocity[1] < 0;
            }
            if (!wall[0] && !wall[1] && !wall[2] && !wall[3]) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * One free-rolling physics step. It resolves walls, commits x and y, settles height against
     * the ground, then runs the velocity pipeline in a fixed order. Impulses come after damping
     * and gravity so new input is not damped in the frame it arrives, and clamping comes last to
     * bound the final result.
     */
    private void moveBall() {
        // Grounded wall contact in controlMode 0 goes to handleWall. Airborne contact or a locked
        // camera uses the bounce in applyFriction. Grounded contact in another controlMode applies
        // neither, and no tile contact only bounces.
        if (touchesWall()) {
            if (!Actor.lockCamera && !isAboveGround(pos)) {
                if (GameEngine.controlMode == 0) {
                    handleWall(wallNormal(pos, nextPos));
                }
            } else {
                applyFriction(computeSlide());
            }
        } else {
            applyFriction(computeSlide());
        }
        // While the ball clings to a wall (state 1), position and height are not updated. Only
        // impulses are collected so handleWall can read the push direction.
        if (wallState == 1) {
            applyImpulses();
            return;
        }
        // Only x and y are committed here. Height waits until the ground checks below have had a
        // chance to adjust nextPos[2].
        for (int index = 0; index < 2; index++) {
            pos[index] = nextPos[index];
        }
        // The ground test on both the new and old points tells whether this frame is a landing:
        // old point airborne, new one not.
        nextAirborne = isAboveGround(nextPos);
        airborne = isAboveGround(pos);
        if (!nextAirborne) {
            surfaceNormal = surfaceAt(nextPos);
            // A downward speed beyond 512 on touching ground plays animation 19 and stops
            // horizontal motion. processInput respawns the ball when animation 19 ends.
            if (Math.abs(velocity[2]) > 512 && velocity[2] < 0) {
                setAnimSet(0, 19);
                velocity[0] = 0;
                velocity[1] = 0;
            }
            if (airborne) {
                landOn(surfaceNormal, false);
            }
            // A candidate that sank below resting height is lifted back to ground + 128.
            if (isBelowGround(nextPos)) {
                snapToGround(nextPos);
            }
        }
        pos[2] = nextPos[2];
        updateBrake(nextAirborne);
        tickDelay();
        scaleVelocity(nextAirborne);
        applyGravity(nextAirborne, surfaceNormal);
        applyImpulses();
        flushImpulse();
        clampVelocity();
    }

    /**
     * Reads the tile under pos and applies its effect. tileFriction is reset to 32 each call, the
     * neutral value that scaleVelocity turns into damping 9000.
     */
    private void checkTile() {
        tileType = GameEngine.tileTypeAt(room, pos[0], pos[1]);
        int tileArg = GameEngine.tileArgAt(room, pos[0], pos[1]);
        tileHandled = false;
        tileFriction = 32;
        switch (tileType) {
            case 2:
            case 5:
            case 7:
            case 11:
            case 14:
                break;
            case 3:
                // Type 3 moves the ball into the room given by the tile argument, and nextPos is
                // clamped against that room right away.
                room = GameEngine.tileArgAt(room, pos[0], pos[1]);
                clampPosition(nextPos);
                break;
            case 4:
                // Type 4 starts path number tileArg at its first waypoint. tileHandled ends the
                // frame before moveBall runs.
                pathIndex = GameEngine.tileArgAt(room, pos[0], pos[1]);
                pathStep = 0;
                moveState = 4;
                tileHandled = true;
                break;
            case 6:
                // Types 6 and 8 only push a grounded ball, with force 20 and 12. Clearing bounced
                // lets the next bounce event act again.
                if (!isAboveGround(pos)) {
                    bounced = false;
                    surfaceNormal = surfaceAt(nextPos);
                    startRoute(surfaceNormal);
                    break;
                }
                break;
            case 8:
                if (!isAboveGround(pos)) {
                    bounced = false;
                    surfaceNormal = surfaceAt(nextPos);
                    nudgeByTile(surfaceNormal, 12);
                    break;
                }
                break;
            default:
                // Every other type becomes the move state. Type 1 keeps rolling and uses the tile
                // argument as friction, so an argument of 40 later gives damping 9000 + 8 * 50 =
                // 9400. Type 0 and the rest end the frame and switch to that state, for example
                // state 0 for type 0.
                moveState = tileType;
                bounced = false;
                tileFriction = tileArg;
                if (moveState != 1) {
                    tileHandled = true;
                    break;
                }
                break;
        }
    }

    // Walks the tiles between two points and returns the push-back of the first blocking wall.
    private int[] findBlockedStep(int[] from, int[] to) {
        int[] result = new int[2];
        // Ledge tiles are handled by touchesWall and wallNormal, so a move starting or ending on
        // one is never blocked here.
        if (GameEngine.isLedgeTile(room, from[0], from[1]) || GameEngine.isLedgeTile(room, to[0], to[1])) {
            return result;
        }
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        int[] tile0 = new int[2];
        int[] tile1 = new int[2];
        // Tile coordinates are the position shifted right by 8, since a tile is 256 units.
        tile0[0] = from[0] >> 8;
        tile0[1] = from[1] >> 8;
        tile1[0] = to[0] >> 8;
        tile1[1] = to[1] >> 8;
        int tdx = tile1[0] - tile0[0];
        int tdy = tile1[1] - tile0[1];
        int cx = tile0[0];
        int cy = tile0[1];
        int sxDir = 0;
        int syDir = 0;
        if (dx != 0) {
            sxDir = dx / Math.abs(dx);
        }
        if (dy != 0) {
            syDir = dy / Math.abs(dy);
        }
        // The count includes the start tile. Moving from (300, 600) to (300, 1100) spans tiles (1,
        // 2) to (1, 4), so 3 tiles are tested.
        int steps = Math.abs(tdx) + Math.abs(tdy) + 1;
        if (tdx == 0 && tdy == 0) {
            return result;
        }
        if (tdx == 0) {
            int dirY = tdy / Math.abs(tdy);
            for (int k = 0; k < steps; k++) {
                if ((result = blockedDirs(tile0[0], tile0[1] + dirY * k, sxDir, syDir))[0] != 0 || result[1] != 0) {
                    // The last argument is true when the block lies before the destination tile,
                    // which makes adjustStep revert the move even at low speed.
                    adjustStep(to, from, result, k < steps - 1);
                    return result;
                }
            }
        } else if (tdy == 0) {
            int dirX = tdx / Math.abs(tdx);
            for (int k = 0; k < steps; k++) {
                if ((result = blockedDirs(tile0[0] + dirX * k, tile0[1], sxDir, syDir))[0] != 0 || result[1] != 0) {
                    adjustStep(to, from, result, k < steps - 1);
                    return result;
                }
            }
        } else if (tdx == 0 || tdy == 0) {
            return result;
        } else {
            // For a diagonal move the tiles are walked one at a time. The sign of edgeStart +
            // edgeCross decides whether the path leaves the current tile through its vertical or
            // its horizontal side, and the walk stops at a block or the destination tile.
            int edgeStart = edgeSide(sxDir > 0 ? 1 : 0, syDir > 0 ? 1 : 0, dx, dy, from);
            boolean diagonal = Math.abs(sxDir) == Math.abs(syDir);
            for (int k = 0; k < steps; k++) {
                if ((result = blockedDirs(cx, cy, sxDir, syDir))[0] != 0 || result[1] != 0) {
                    adjustStep(to, from, result, diagonal);
                    return result;
                }
                if (cx == tile1[0] && cy == tile1[1]) {
                    return result;
                }
                int side = edgeStart + edgeCross(cx, cy, dx, dy);
                if (syDir == 1) {
                    if (side >= 0) {
                        cx += sxDir;
                    } else if (side < 0) {
                        cy += syDir;
                    }
                } else if (side >= 0) {
                    cy += syDir;
                } else if (side < 0) {
                    cx += sxDir;
                }
            }
        }
        return result;
    }

    /**
     * Together with edgeCross, computes the cross product of the move (dx, dy) with the vector
     * from the start point to the corner of the current tile that lies ahead in the direction of
     * motion. tileX and tileY are 0 or 1 here and select that corner. The sign flips when dx is
     * positive so the same comparison works for both x directions.
     */
    private static int edgeSide(int tileX, int tileY, int dx, int dy, int[] pt) {
        int px = tileX << 8;
        int py = tileY << 8;
        if (dx > 0) {
            return -(dy * (px - pt[0]) + dx * (pt[1] - py));
        }
        return dy * (px - pt[0]) + dx * (pt[1] - py);
    }

    /**
     * Adds the current tile's corner (tileX and tileY shifted by 8) into the cross product started
     * by edgeSide, with the same sign convention for positive dx.
     */
    private static int edgeCross(int tileX, int tileY, int dx, int dy) {
        int px = tileX << 8;
        int py = tileY << 8;
        if (dx > 0) {
            return -(dy * px - dx * py);
        }
        return dy * px - dx * py;
    }

    /**
     * Reports which axes a tile blocks for the given motion signs. The result is +1 or -1 per
     * axis, pointing away from the wall, or 0. Edge bits 8 and 2 block -x and +x, and bits 4 and 1
     * block +y and -y. wallSide keeps the last match, so with edges 8|1 and motion (-, -) the
     * result is {1, 1} and wallSide is 0.
     */
    private int[] blockedDirs(int tileX, int tileY, int dx, int dy) {
        int[] dirs = new int[2];
        int edges;
        if (((edges = GameEngine.wallEdges(room, tileX << 8, tileY << 8)) & 8) != 0 && dx < 0) {
            wallSide = 3;
            dirs[0] = 1;
        }
        if ((edges & 2) != 0 && dx > 0) {
            dirs[0] = -1;
            wallSide = 1;
        }
        if ((edges & 4) != 0 && dy > 0) {
            dirs[1] = -1;
            wallSide = 2;
        }
        if ((edges & 1) != 0 && dy < 0) {
            dirs[1] = 1;
            wallSide = 0;
        }
        return dirs;
    }

    /**
     * With ignoreWalls set, nothing blocks, so applyFriction leaves velocity unchanged.
     */
    private int[] computeSlide() {
        if (ignoreWalls) {
            return new int[2];
        }
        return findBlockedStep(pos, nextPos);
    }

    /**
     * Reports a wall normal only when the destination tile type is 0. Otherwise it returns {0, 0},
     * which makes handleWall do nothing.
     */
    private int[] wallNormal(int[] from, int[] to) {
        int[] normal = new int[2];
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        int edges = GameEngine.wallEdges(room, from[0], from[1]);
        if (GameEngine.tileTypeAt(room, to[0], to[1]) == 0) {
            if ((edges & 8) != 0 && dx < 0) {
                normal[0] = 1;
                wallSide = 3;
            }
            if ((edges & 2) != 0 && dx > 0) {
                normal[0] = -1;
                wallSide = 1;
            }
            if ((edges & 4) != 0 && dy > 0) {
                normal[1] = -1;
                wallSide = 2;
            }
            if ((edges & 1) != 0 && dy < 0) {
                normal[1] = 1;
                wallSide = 0;
            }
        }
        return normal;
    }

    /**
     * On each blocked axis the target falls back to the source coordinate when the speed exceeds
     * 256 (one tile per frame) or flag marks an earlier block. Otherwise the ball may enter the
     * tile and applyFriction bounces it. For example, velocity[0] = 100 blocked only at the
     * destination tile keeps the new x.
     */
    private void adjustStep(int[] target, int[] source, int[] step, boolean flag) {
        if (step[0] != 0 && (Math.abs(velocity[0]) > 256 || flag)) {
            target[0] = source[0];
        }
        if (step[1] != 0 && (Math.abs(velocity[1]) > 256 || flag)) {
            target[1] = source[1];
        }
    }

    /**
     * The normal comes from the tile map at the point's x and y. A zero x and y component means
     * flat ground to applyImpulses, applyGravity and nudgeByTile.
     */
    private int[] surfaceAt(int[] p) {
        return GameEngine.normalAt(room, p[0], p[1]);
    }

    /**
     * The resting height is surface + 128, the level snapToGround sets. The ball counts as
     * airborne only strictly above that, and on a platform the platform decides with the same
     * margin.
     */
    final boolean isAboveGround(int[] p) {
        if (moveState == 100) {
            return GameEngine.platforms[platformIndex].isAbove(p, 128);
        }
        if (p[2] > getSurfaceHeight(p) + 128) {
            return true;
        }
        return false;
    }

    /**
     * Below resting height means the candidate has sunk into the ground and needs snapToGround.
     */
    private boolean isBelowGround(int[] p) {
        if (p[2] < getSurfaceHeight(p) + 128) {
            return true;
        }
        return false;
    }

    private void snapToGround(int[] p) {
        p[2] = getSurfaceHeight(p) + 128;
    }

    /**
     * Always snaps nextPos to the ground. p is used only when flag is true, where it acts as the
     * surface normal for dampFall with bounce amount 0.
     */
    private void landOn(int[] p, boolean flag) {
        snapToGround(nextPos);
        if (flag) {
            dampFall(p, 0);
        }
    }

    /**
     * Turns a landing's downward speed into a bounce. Upward or small speeds (magnitude 8 or less)
     * are left alone. A nearly flat normal (x and y under 4) reverses and scales only vertical
     * speed, zeroing results under 8. A normal with z under 4 does nothing. Any other normal
     * reflects the fall vector across the surface, adding the horizontal part to velocity and
     * replacing the vertical part.
     */
    private void dampFall(int[] p, int amount) {
        if (Math.abs(velocity[2]) <= 8 || velocity[2] > 0) {
            return;
        }
        if (Math.abs(p[0]) < 4 && Math.abs(p[1]) < 4) {
            velocity[2] = GameEngine.scaleValue(-velocity[2], amount);
            if (Math.abs(velocity[2]) < 8) {
                velocity[2] = 0;
            }
            return;
        }
        if (Math.abs(p[2]) < 4) {
            return;
        }
        int[] fall = GameEngine.vec3(0, 0, velocity[2]);
        int[] reflected = GameEngine.scaleVec(2 * GameEngine.dot(GameEngine.scaleVec(-256, fall), p), p);
        int[] bounce = GameEngine.scaleVec(amount, GameEngine.addVec(reflected, fall));
        velocity[0] += bounce[0];
        velocity[1] += bounce[1];
        velocity[2] = bounce[2];
    }

    /**
     * Counts a delayed flag restore down one frame per call. Once flagDelay is 0, the next call
     * re-enables input, push, damping, clamping and braking. A delay of 2 therefore keeps the
     * temporary flags for two calls and restores them on the third.
     */
    private void tickDelay() {
        if (!flagsDelayed) {
            return;
        }
        if (flagDelay > 0) {
            flagDelay--;
            return;
        }
        applyInput = true;
        applyPush = true;
        canBrake = true;
        applyDamping = true;
        applyClamp = true;
        flagsDelayed = false;
    }

    /**
     * Sets the flags immediately. A pending delayed restore is forced to finish first, setting
     * canBrake true, and then the requested values overwrite the other four.
     */
    private void setMoveFlags(boolean input, boolean push, boolean damp, boolean clamp) {
        if (flagsDelayed) {
            flagDelay = 0;
            tickDelay();
        }
        applyInput = input;
        applyPush = push;
        applyDamping = damp;
        applyClamp = clamp;
        flagsDelayed = false;
    }

    /**
     * Applies the flags now and schedules tickDelay to turn all of them, and canBrake, back on
     * after delayFrames frames.
     */
    private void setMoveFlagsDelayed(boolean input, boolean push, boolean damp, boolean clamp, int delayFrames) {
        applyInput = input;
        applyPush = push;
        applyDamping = damp;
        applyClamp = clamp;
        flagsDelayed = true;
        flagDelay = delayFrames;
    }

    /**
     * Like setMoveFlagsDelayed but also sets canBrake for the delay period. Passing false blocks
     * braking until the restore.
     */
    final void setMoveFlagsFull(boolean input, boolean push, boolean damp, boolean clamp, boolean brake, int delayFrames) {
        applyInput = input;
        applyPush = push;
        applyDamping = damp;
        applyClamp = clamp;
        canBrake = brake;
        flagsDelayed = true;
        flagDelay = delayFrames;
    }

    /**
     * Caps horizontal speed at 250 per axis, just under the 256 that adjustStep treats as a tile
     * per frame, and vertical speed at 512. Components under 8 are zeroed so damping brings the
     * ball to a full stop: at damping 9000, 10 becomes 9 and then 8, and is cleared once it drops
     * below 8.
     */
    private void clampVelocity() {
        if (!applyClamp) {
            return;
        }
        if (velocity[0] > 250) {
            velocity[0] = 250;
        } else if (velocity[0] < -250) {
            velocity[0] = -250;
        }
        if (velocity[1] > 250) {
            velocity[1] = 250;
        } else if (velocity[1] < -250) {
            velocity[1] = -250;
        }
        if (velocity[2] > 512) {
            velocity[2] = 512;
        } else if (velocity[2] < -512) {
            velocity[2] = -512;
        }
        if (Math.abs(velocity[0]) < 8) {
            velocity[0] = 0;
        }
        if (Math.abs(velocity[1]) < 8) {
            velocity[1] = 0;
        }
        if (Math.abs(velocity[2]) < 8) {
            velocity[2] = 0;
        }
    }

    /**
     * Converts pending input into impulse. The bubble is updated first because chooseBubble reads
     * the raw input that transferInput then clears. Flat ground uses strength 35 and a slope uses
     * 60.
     */
    private void applyImpulses() {
        if (bubbleEnabled || bubbleTimer > 0) {
            chooseBubble();
        }
        if (!applyInput) {
            impulse[0] = 0;
            impulse[1] = 0;
            return;
        }
        int strength;
        if (surfaceNormal[0] == 0 && surfaceNormal[1] == 0) {
            strength = 35;
        } else {
            strength = 60;
        }
        // Bit 1 of levelFlags always uses the rotation 0 mapping, whatever the view rotation.
        if ((GameEngine.levelFlags & 1) != 0) {
            transferInput(0, strength);
            return;
        }
        transferInput(GameEngine.viewRotation, strength);
    }

    // Turns pending key input into impulse according to the view rotation (181/256 ~ 1/sqrt(2)).
    private static void transferInput(int kind, int scale) {
        // Rotation 0 spreads each input onto both axes. With inputX 256 and scale 60, 256 * 60 *
        // 181 >> 16 = 42 is added to x and subtracted from y. Rotation 1 maps straight through,
        // giving 256 * 60 >> 8 = 60. Rotation 2 turns x input into -y and y input into +x. Input
        // is zeroed once used, and other rotation values leave it pending.
        switch (kind) {
            case 0:
                if (GameEngine.inputX != 0) {
                    impulse[0] += GameEngine.inputX * scale * 181 >> 16;
                    impulse[1] -= GameEngine.inputX * scale * 181 >> 16;
                    GameEngine.inputX = 0;
                }
                if (GameEngine.inputY != 0) {
                    impulse[0] += GameEngine.inputY * scale * 181 >> 16;
                    impulse[1] += GameEngine.inputY * scale * 181 >> 16;
                    GameEngine.inputY = 0;
                    return;
                }
                break;
            case 1:
                if (GameEngine.inputX != 0) {
                    impulse[0] += GameEngine.inputX * scale >> 8;
                    GameEngine.inputX = 0;
                }
                if (GameEngine.inputY != 0) {
                    impulse[1] += GameEngine.inputY * scale >> 8;
                    GameEngine.inputY = 0;
                    return;
                }
                break;
            case 2:
                if (GameEngine.inputX != 0) {
                    impulse[1] -= GameEngine.inputX * scale >> 8;
                    GameEngine.inputX = 0;
                }
                if (GameEngine.inputY != 0) {
                    impulse[0] += GameEngine.inputY * scale >> 8;
                    GameEngine.inputY = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the collected impulse to velocity and clears it. Gated by applyPush, so impulse
     * collected while pushing is disabled waits until it is enabled again.
     */
    private void flushImpulse() {
        if (!applyPush) {
            return;
        }
        // On platforms whose kind has bit 0x20, movement is locked to the platform normal's axis,
        // and the push always points along that normal whichever way the input pointed.
        if (GameEngine.platforms != null && moveState == 100 && (GameEngine.platforms[platformIndex].kind & 0x20) != 0) {
            if (platformNormal[0] != 0) {
                impulse[1] = 0;
                impulse[0] = platformNormal[0] > 0 ? Math.abs(impulse[0]) : -Math.abs(impulse[0]);
            }
            if (platformNormal[1] != 0) {
                impulse[0] = 0;
                impulse[1] = platformNormal[1] > 0 ? Math.abs(impulse[1]) : -Math.abs(impulse[1]);
            }
        }
        // Bits 4 and 8 of levelFlags block movement toward -x and -y, removing any impulse on that
        // axis and negative speed.
        if ((GameEngine.levelFlags & 4) != 0) {
            impulse[0] = 0;
            if (velocity[0] < 0) {
                velocity[0] = 0;
            }
        }
        if ((GameEngine.levelFlags & 8) != 0) {
            impulse[1] = 0;
            if (velocity[1] < 0) {
                velocity[1] = 0;
            }
        }
        // Input only adds speed while that axis is under the limit in the push direction: 84 when
        // moving diagonally, 120 otherwise. With velocity[0] = 110 and impulse 40, diagonal motion
        // adds nothing, while straight motion reaches 150, which clampVelocity can still allow.
        int limit;
        if (Math.abs(velocity[0]) > 1 && Math.abs(velocity[1]) > 1) {
            limit = 84;
        } else {
            limit = 120;
        }
        for (int index = 0; index < 3; index++) {
            if (impulse[index] > 0) {
                if (velocity[index] < limit) {
                    velocity[index] += impulse[index];
                }
            } else if (velocity[index] > -limit) {
                velocity[index] += impulse[index];
            }
            impulse[index] = 0;
        }
    }

    /**
     * Per-frame damping in ten-thousandths. Airborne uses 9500, platform kinds below 16 use 8000,
     * and ground uses 9000 adjusted by 50 per tileFriction step away from 32. Any non-zero
     * platformNormal forces 9000. At 9000, velocity 200 becomes 180.
     */
    private void scaleVelocity(boolean flag) {
        if (!applyDamping) {
            return;
        }
        if (platformNormal[0] == 0 && platformNormal[1] == 0) {
            if (flag) {
                damping = 9500;
            } else if (moveState == 100 && GameEngine.platforms[platformIndex].kind < 16) {
                damping = 8000;
            } else {
                damping = 9000 + (tileFriction - 32) * 50;
            }
        } else {
            damping = 9000;
        }
        for (int index = 0; index < 3; index++) {
            velocity[index] = velocity[index] * damping / 10000;
        }
    }

    private void applyGravity(boolean flag, int[] offset) {
        // A clinging ball gets no gravity unless it is rising faster than 4.
        if (wallState == 1 && velocity[2] <= 4) {
            return;
        }
        int fall;
        // Type 8 tiles use fall = 4 - gravity, so -76 at the default 80. Other tiles use fall =
        // -gravity, so -80.
        if (tileType == 8) {
            fall = -28 - (gravity - 32);
        } else {
            fall = -80 - (gravity - 80);
        }
        // Airborne balls take the full fall speed. Grounded balls on flat ground take none, and on
        // a slope take only the part along the surface, which makes them roll downhill.
        if (flag) {
            velocity[2] += fall;
            return;
        }
        if (offset[0] == 0 && offset[1] == 0) {
            return;
        }
        // Gravity projected onto the slope plane.
        int[] down = GameEngine.vec3(0, 0, fall);
        velocity = GameEngine.addVec(GameEngine.subVec(down, GameEngine.scaleVec(GameEngine.dot(down, offset), offset)), velocity);
    }

    /**
     * Full reset after death or a scripted respawn. init first moves the ball to spawnIndex, so
     * everything after it, such as the trail, particles and camera, works from the spawn point.
     */
    public final void respawn() {
        GameEngine.clearKeys();
        init();
        for (int slot = 0; slot < GameEngine.platformCount; slot++) {
            GameEngine.platforms[slot].reset();
        }
        endDialog();
        GameEngine.inputX = 0;
        GameEngine.inputY = 0;
        fillTrail();
        GameEngine.hudDirty = true;
        // Each of the three energy slots is refilled to 3.
        for (int slot = 0; slot < 3; slot++) {
            GameEngine.energy[slot] = 3;
        }
        GameEngine.resetTimer();
        resetCount++;
        GameEngine.setFocus(null, 0);
        ignoreWalls = false;
        GameEngine.playTune(0);
        if (GameEngine.levelNumber == 13) {
            bubbleEnabled = !GameEngine.bubbleDisabled;
        }
        blinkTimer = 0;
        Actor.refreshAll();
        Actor.respawnType(32);
        stopTrail(false);
        hazardHit = false;
        Actor.attackEnabled = true;
        ejected = false;
        deathTimer = 0;
        GameEngine.cameraReset = true;
        GameEngine.resetCamera();
        GameEngine.startFade(30);
        int[] start = new int[3];
        for (int slot = 0; slot < 3; slot++) {
            start[slot] = pos[slot];
        }
        // Particles rise from two tiles (512 units) above the spawn point.
        start[2] += 512;
        GameEngine.spawnParticles(start, 28, direction / 2 + 1);
        showMarker = false;
        GameEngine.centerCamera();
        GameEngine.hideMessage();
        // Input returns at once, but braking stays disabled for 10 frames until tickDelay restores
        // it.
        setMoveFlagsFull(true, true, true, true, false, 10);
        brakeRequested = false;
        brakeTimer = 0;
        // Last, so input or motion queued during the reset steps is dropped.
        stopMotion();
    }

    /**
     * A spawn entry holds room, x, y and direction. toWorld converts the room-relative x and y
     * into world position units.
     */
    private void loadSpawn(int index) {
        int[] spawn = GameEngine.spawnPoints[index];
        room = spawn[0];
        direction = GameEngine.spawnPoints[index][3];
        pos = GameEngine.toWorld(spawn[0], spawn[1], spawn[2], 0);
    }

    /**
     * Ground height under the ball. On a platform, except during the wall release animations 14 to
     * 17, the platform height is read at the ball's own pos rather than at p. Elsewhere the room's
     * height map is read at p.
     */
    final int getSurfaceHeight(int[] p) {
        if (moveState == 100 && anim != 14 && anim != 15 && anim != 16 && anim != 17) {
            return GameEngine.platforms[platformIndex].heightAt(pos[0], pos[1]);
        }
        return GameEngine.heightAt(room, p[0], p[1]);
    }

    /**
     * Surface normal for updateOverlay. A platform with kind bit 4 uses its slope, other platforms
     * count as flat, and off platforms the last tile normal is used.
     */
    private int[] currentNormal() {
        if (moveState == 100 && anim != 14 && anim != 15 && anim != 16 && anim != 17) {
            if ((GameEngine.platforms[platformIndex].kind & 4) != 0) {
                return GameEngine.slopeNormal(GameEngine.platforms[platformIndex].slopeX, GameEngine.platforms[platformIndex].slopeY);
            }
            return new int[3];
        }
        return surfaceNormal;
    }

    /**
     * One frame of state 0. A fallen ball keeps x and y and only moves vertically. A ball still
     * above ground keeps falling at 80 per frame and may steer. Landing resolves the tile
     * argument: 0 hides the ball and sets fallen, 1 plays animation 52, 2 plays animation 32, and
     * 3 plays animation 53 with a hit sound. processInput respawns after animations 32, 52 and 53,
     * and after the fallen timer.
     */
    private void updateWalk() {
        for (int index = 0; index < 3; index++) {
            nextPos[index] = pos[index] + velocity[index];
        }
        clampPosition(nextPos);
        if (!fallen) {
            applyFriction(computeSlide());
            for (int index = 0; index < 2; index++) {
                pos[index] = nextPos[index];
            }
        }
        boolean wasAbove = isAboveGround(nextPos);
        isAboveGround(pos);
        if (wasAbove || !isBelowGround(pos)) {
            pos[2] = nextPos[2];
            velocity[2] -= 80;
            applyImpulses();
            flushImpulse();
            return;
        }
        justLanded = true;
        int hit;
        if ((hit = GameEngine.tileArgAt(room, pos[0], pos[1])) == 0) {
            // The fall tune plays only for a ball that had not yet fallen, so it does not repeat
            // every frame.
            if (GameEngine.soundCooldown <= 0 && !fallen) {
                GameEngine.playTune(10);
            }
            visible = false;
            fallen = true;
        } else if (hit == 1) {
            if (GameEngine.soundCooldown <= 0 && anim != 52) {
                GameEngine.playTune(10);
            }
            setAnimSet(0, 52);
            fallen = true;
        } else if (hit == 2) {
            setAnimSet(0, 32);
            // hazardHit marks that the hazard landing was already counted. respawn clears it.
            if (!hazardHit) {
                hazardHit = true;
            }
        } else if (hit == 3) {
            setAnimSet(0, 53);
            fallen = true;
            if (!hazardHit) {
                GameEngine.playSound(6);
                hazardHit = true;
            }
        }
        stopMotion();
    }

    /**
     * Puts the ball one unit above resting height on target, so the next frame sees it airborne,
     * and gives it vertical speed 9 * lift. Direction indexes 0 to 7 run clockwise from -y, as in
     * computeDirection. Straight moves get 3 * speed and diagonals get 3 * speed * 3 / 2 per axis,
     * so speed 10 gives 30 straight and 45 on each diagonal axis.
     */
    private void launchBall(int speed, int lift, int dirIndex, int[] target) {
        clampPosition(nextPos);
        pos[0] = target[0];
        pos[1] = target[1];
        pos[2] = target[2] + 128 + 1;
        velocity[2] = 9 * lift;
        switch (dirIndex) {
            case 0:
                velocity[0] = 0;
                velocity[1] = -3 * speed;
                return;
            case 1:
                velocity[0] = 3 * speed * 3 / 2;
                velocity[1] = -3 * speed * 3 / 2;
                return;
            case 2:
                velocity[0] = 3 * speed;
                velocity[1] = 0;
                return;
            case 3:
                velocity[0] = 3 * speed * 3 / 2;
                velocity[1] = 3 * speed * 3 / 2;
                return;
            case 4:
                velocity[0] = 0;
                velocity[1] = 3 * speed;
                return;
            case 5:
                velocity[0] = -3 * speed * 3 / 2;
                velocity[1] = 3 * speed * 3 / 2;
                return;
            case 6:
                velocity[0] = -3 * speed;
                velocity[1] = 0;
                return;
            case 7:
                velocity[0] = -3 * speed * 3 / 2;
                velocity[1] = -3 * speed * 3 / 2;
                break;
            default:
                break;
        }
    }

    /**
     * Bounce event. eventArgs holds two candidate directions, a speed and a target position at
     * indexes 3 to 5. The ball jumps to the target and leaves along whichever candidate is closer
     * to its current velocity. bounced blocks repeats until checkTile clears it.
     */
    private void bounceToNearest() {
        if (bounced) {
            return;
        }
        GameEngine.playSound(7);
        // Steering, push, damping and clamping are off for 6 frames, so the launch speed is kept
        // exactly.
        setMoveFlagsDelayed(false, false, false, false, 6);
        int[] dirs = new int[2];
        int[][] dirVecs = new int[2][];
        int speed = eventArgs[2];
        for (int index = 0; index < 3; index++) {
            pos[index] = eventArgs[index + 3];
        }
        // Each candidate direction becomes a 256-unit vector in the same clockwise order as
        // launchBall.
        for (int index = 0; index < 2; index++) {
            dirs[index] = eventArgs[index];
            dirVecs[index] = new int[2];
            switch (dirs[index]) {
                case 0:
                    dirVecs[index][0] = 0;
                    dirVecs[index][1] = -256;
                    break;
                case 1:
                    dirVecs[index][0] = 256;
                    dirVecs[index][1] = -256;
                    break;
                case 2:
                    dirVecs[index][0] = 256;
                    dirVecs[index][1] = 0;
                    break;
                case 3:
                    dirVecs[index][0] = 256;
                    dirVecs[index][1] = 256;
                    break;
                case 4:
                    dirVecs[index][0] = 0;
                    dirVecs[index][1] = 256;
                    break;
                case 5:
                    dirVecs[index][0] = -256;
                    dirVecs[index][1] = 256;
                    break;
                case 6:
                    dirVecs[index][0] = -256;
                    dirVecs[index][1] = 0;
                    break;
                case 7:
                    dirVecs[index][0] = -256;
                    dirVecs[index][1] = -256;
                    break;
                default:
                    break;
            }
        }
        // Squared distance from the velocity to each candidate. With velocity (100, -20) and
        // candidates 0 and 2, dist0 = 65696 and dist1 = 24736, so direction 2 wins. Ties choose
        // the second candidate.
        int dist0 = (velocity[0] - dirVecs[0][0]) * (velocity[0] - dirVecs[0][0]) + (velocity[1] - dirVecs[0][1]) * (velocity[1] - dirVecs[0][1]);
        int dist1 = (velocity[0] - dirVecs[1][0]) * (velocity[0] - dirVecs[1][0]) + (velocity[1] - dirVecs[1][1]) * (velocity[1] - dirVecs[1][1]);
        int chosen;
        if (Math.abs(dist0) < Math.abs(dist1)) {
            chosen = dirs[0];
        } else {
            chosen = dirs[1];
        }
        // The bounce is stronger than launchBall, with 8 * speed straight and 12 * speed on each
        // diagonal axis.
        switch (chosen) {
            case 0:
                velocity[0] = 0;
                velocity[1] = -8 * speed;
                break;
            case 1:
                velocity[0] = 8 * speed * 3 / 2;
                velocity[1] = -8 * speed * 3 / 2;
                break;
            case 2:
                velocity[0] = 8 * speed;
                velocity[1] = 0;
                break;
            case 3:
                velocity[0] = 8 * speed * 3 / 2;
                velocity[1] = 8 * speed * 3 / 2;
                break;
            case 4:
                velocity[0] = 0;
                velocity[1] = 8 * speed;
                break;
            case 5:
                velocity[0] = -8 * speed * 3 / 2;
                velocity[1] = 8 * speed * 3 / 2;
                break;
            case 6:
                velocity[0] = -8 * speed;
                velocity[1] = 0;
                break;
            case 7:
                velocity[0] = -8 * speed * 3 / 2;
                velocity[1] = -8 * speed * 3 / 2;
                break;
            default:
                break;
        }
        bounced = true;
    }

    /**
     * eventArgs holds speed, direction, target x, y and z, and a gravity switch. With flag true
     * the ball is parked at the target with all flags off and its roll direction set, and attacks
     * are disabled. With flag false it launches along the direction without lift. A positive sixth
     * value keeps steering and turns gravity off, otherwise the ball flies untouched for 5 frames.
     */
    private void triggerEject(boolean flag) {
        canBrake = false;
        if (flag) {
            for (int index = 0; index < 3; index++) {
                pos[index] = eventArgs[2 + index];
                velocity[index] = 0;
            }
            setMoveFlags(false, false, false, false);
            setAnimSet(0, 255);
            ejected = true;
            Actor.attackEnabled = false;
            setEjectDir(eventArgs[1]);
        } else {
            GameEngine.playSound(4);
            clampPosition(nextPos);
            int dirIndex = eventArgs[1];
            int speed = eventArgs[0];
            int[] target = new int[3];
            for (int index = 0; index < 3; index++) {
                target[index] = eventArgs[2 + index];
            }
            launchBall(speed, 0, dirIndex, target);
            if (eventArgs[5] > 0) {
                setMoveFlags(true, true, false, false);
                gravity = 0;
            } else {
                setMoveFlagsDelayed(false, false, false, false, 5);
            }
            ejected = false;
            Actor.attackEnabled = true;
        }
        // Cleared here because dispatchEvent returns for event types 19 and 20 without clearing
        // it.
        eventPending = false;
    }

    /**
     * Sets gravity and switches off all flags for 999 frames, in practice until a later
     * setMoveFlags cancels the delay. Animations 21 and 22 advance to 23 and 24 in processInput,
     * and during 21 to 24 the ball skips room clamping (23 and 24), platform capture and bubble
     * drawing.
     */
    private void handleRoll() {
        gravity = eventArgs[0];
        setMoveFlagsDelayed(false, false, false, false, 999);
        switch (eventArgs[1]) {
            case 1:
                setAnimSet(0, 21);
                break;
            case 2:
                setAnimSet(0, 22);
                return;
            default:
                break;
        }
    }

    /**
     * Sets gravity, restores all flags and, for variant 1, plays animation 25, which processInput
     * turns into 29 when finished.
     */
    private void handleSpin() {
        gravity = eventArgs[0];
        setMoveFlags(true, true, true, true);
        switch (eventArgs[1]) {
            case 1:
                setAnimSet(0, 25);
                break;
            default:
                break;
        }
    }

    /**
     * Sets gravity, restores all flags and picks animation 26 or 27. processInput returns both to
     * 255 when they end.
     */
    private void handleBoost() {
        gravity = eventArgs[0];
        setMoveFlags(true, true, true, true);
        switch (eventArgs[1]) {
            case 1:
                setAnimSet(0, 26);
                break;
            case 2:
                setAnimSet(0, 27);
                return;
            default:
                break;
        }
    }

    /**
     * Steering and push are off while climbing. Animation 43 lets a later kick play animation 44.
     */
    private void handleClimb() {
        setMoveFlags(false, false, true, true);
        switch (eventArgs[1]) {
            case 2:
                setAnimSet(0, 43);
                break;
            default:
                break;
        }
    }

    private void handleReset() {
        setMoveFlags(true, true, true, true);
        setAnim(255);
    }

    /**
     * eventArgs holds direction, speed, lift and the target at indexes 3 to 5. Flags stay off for
     * 9 frames so the kick's speed is not damped or clamped.
     */
    private void handleKick() {
        clampPosition(nextPos);
        GameEngine.playSound(7);
        int dirIndex = eventArgs[0];
        int speed = eventArgs[1];
        int lift = eventArgs[2];
        int[] target = new int[3];
        for (int index = 0; index < 3; index++) {
            target[index] = eventArgs[3 + index];
        }
        setMoveFlagsDelayed(false, false, false, false, 9);
        launchBall(speed, lift, dirIndex, target);
        switch (anim) {
            case 43:
            case 44:
                setAnimSet(0, 44);
                return;
            default:
                setAnimSet(0, 255);
                return;
        }
    }

    /**
     * eventArgs holds direction, speed and lift, with the target at indexes 4 to 6. Damping and
     * clamping stay on, steering returns after 5 frames, and level 7 uses animation 64.
     */
    private void handleDrop() {
        clampPosition(nextPos);
        int dirIndex = eventArgs[0];
        int speed = eventArgs[1];
        int lift = eventArgs[2];
        int[] target = new int[3];
        for (int index = 0; index < 3; index++) {
            target[index] = eventArgs[4 + index];
        }
        setMoveFlagsDelayed(false, false, true, true, 5);
        launchBall(speed, lift, dirIndex, target);
        eventPending = false;
        if (GameEngine.levelNumber == 7) {
            setAnim(64);
        }
    }

    /**
     * The lift is fixed at 38, a vertical speed of 9 * 38 = 342. The room clamp is applied to pos
     * here, unlike the other launches.
     */
    private void handleShoot() {
        clampPosition(pos);
        int dirIndex = eventArgs[0];
        int speed = eventArgs[1];
        int[] target = new int[3];
        for (int index = 0; index < 3; index++) {
            target[index] = eventArgs[2 + index];
        }
        setAnim(255);
        setMoveFlagsDelayed(false, false, true, true, 5);
        launchBall(speed, 38, dirIndex, target);
    }

    /**
     * Same argument layout as handleKick, with flags off for only 2 frames. On level 7 animation
     * 63 plays and processInput moves it to 64 when done.
     */
    private void handleRebound() {
        clampPosition(pos);
        int dirIndex = eventArgs[0];
        int speed = eventArgs[1];
        int lift = eventArgs[2];
        int[] target = new int[3];
        for (int index = 0; index < 3; index++) {
            target[index] = eventArgs[3 + index];
        }
        setMoveFlagsDelayed(false, false, false, false, 2);
        launchBall(speed, lift, dirIndex, target);
        if (GameEngine.levelNumber == 7) {
            setAnim(63);
            return;
        }
        setAnim(255);
    }

    /**
     * takeHit succeeds only without invulnerability. Then the ball, in animation 20, is thrown
     * upward at 300.
     */
    private void handleSpring() {
        if (takeHit(7)) {
            velocity[2] = 300;
        }
    }

    /**
     * Same as handleSpring but with hit action 13, which plays animation 60.
     */
    private void handleLift() {
        if (takeHit(13)) {
            velocity[2] = 300;
        }
    }

    /**
     * eventArgs holds the path number and how many of its waypoints to search. The path step
     * becomes the waypoint closest in 3D to the ball, lowest index on ties, or 0 when the count is
     * 0. State 16 then calls startPath from that waypoint on the next frame.
     */
    private void findNearestWaypoint() {
        pathIndex = eventArgs[0];
        int count = eventArgs[1];
        int bestIdx = 0;
        int bestDist = Integer.MAX_VALUE;
        for (int index = 0; index < count; index++) {
            int dist;
            if ((dist = distSq(pos, GameEngine.pathPoints[pathIndex][index])) < bestDist) {
                bestDist = dist;
                bestIdx = index;
            }
        }
        pathStep = bestIdx;
        setAnimSet(0, 28);
        moveState = 16;
    }

    private static int distSq(int[] a, int[] b) {
        int sum = 0;
        for (int index = 0; index < 3; index++) {
            sum += (a[index] - b[index]) * (a[index] - b[index]);
        }
        return sum;
    }

    /**
     * Shows intro screen 3 once per ball, unless gameState is already 12 or 3, and hands eventArgs
     * to it. init does not reset introShown.
     */
    private void handleIntro() {
        if (!introShown) {
            if (GameEngine.gameState != 12 && GameEngine.gameState != 3) {
                GameEngine.dialogArgs = eventArgs;
                GameEngine.pauseGame();
                GameEngine.showScreen(3);
            }
            // The ball can steer but impulse is not applied while the intro is handled.
            setMoveFlags(true, false, true, true);
            introShown = true;
        }
    }

    /**
     * The type replaces any event not yet dispatched, and the previous eventArgs stay in place for
     * handlers that read them.
     */
    public final void queueEvent(int type) {
        this.eventType = type;
        eventPending = true;
    }

    public final void queueEventWithArgs(int type, int[] args) {
        this.eventType = type;
        this.eventArgs = args;
        eventPending = true;
    }

    /**
     * Runs the queued event. It is called only from the free-rolling step after moveBall and from
     * updateOnPlatform. Types without a case stay pending and are checked again on the next such
     * call.
     */
    private void dispatchEvent() {
        if (!eventPending) {
            return;
        }
        switch (eventType) {
            case 0:
                bounceToNearest();
                eventPending = false;
                return;
            case 7:
                findNearestWaypoint();
                eventPending = false;
                return;
            case 8:
                handleRebound();
                eventPending = false;
                return;
            case 9:
                handleSpring();
                eventPending = false;
                return;
            case 10:
                handleShoot();
                eventPending = false;
                return;
            case 11:
                handleRoll();
                eventPending = false;
                return;
            case 12:
                handleSpin();
                eventPending = false;
                return;
            case 13:
                handleBoost();
                eventPending = false;
                return;
            case 14:
                handleKick();
                eventPending = false;
                return;
            case 16:
                handleDrop();
                eventPending = false;
                return;
            case 19:
                triggerEject(true);
                return;
            case 20:
                triggerEject(false);
                return;
            case 21:
                handleIntro();
                eventPending = false;
                return;
            case 22:
                setMoveFlags(true, true, true, true);
                // Type 22 restores normal gravity and all flags after an event that changed them.
                gravity = 80;
                eventPending = false;
                break;
            case 23:
                handleClimb();
                eventPending = false;
                return;
            case 24:
                handleReset();
                eventPending = false;
                return;
            case 26:
                handleLift();
                eventPending = false;
                return;
            default:
                break;
        }
    }

    /**
     * Moves one frame along the current path segment. Velocity is pathDir scaled by 300 / 256 and
     * then by pathSpeed / 63, so a direction of 256 at speed 63 moves 300 units per frame.
     * pathSpeed changes by 2 for each of the three components while pathAccel lasts, up to 6 per
     * frame.
     */
    private void stepPath(int nextState) {
        for (int index = 0; index < 3; index++) {
            velocity[index] = pathDir[index] * 300 >> 8;
            if (pathAccel > 0) {
                pathSpeed += 2;
                pathAccel -= 2;
            } else if (pathAccel < 0) {
                pathSpeed -= 2;
                pathAccel += 2;
            }
            velocity[index] = velocity[index] * pathSpeed / 63;
        }
        nextPos = GameEngine.addVec(nextPos, velocity);
        // On reaching a waypoint the step advances and its event runs before the end check, so an
        // event that starts another path or respawns the ball takes effect first.
        if (pathReached()) {
            pathStep++;
            applyWaypointEvent(GameEngine.waypointEvent(pathIndex, pathStep));
            // The last waypoint ends the path. The ball returns to rolling in the room given by
            // path info index 2.
            if (pathStep >= GameEngine.pathPoints[pathIndex].length - 1) {
                pathActive = false;
                moveState = 1;
                room = GameEngine.pathInfo(pathIndex, 2);
                for (int index = 0; index < 3; index++) {
                    pos[index] = nextPos[index];
                }
                return;
            }
            // A waypoint event that moved the ball into another state stops steering here.
            if (moveState != nextState) {
                return;
            }
            pathDir = GameEngine.waypointDir(pathIndex, pathStep);
            pathAccel = GameEngine.waypointAccel(pathIndex, pathStep);
            // Snapping to the waypoint keeps rounding errors from adding up along the path.
            for (int index = 0; index < 3; index++) {
                nextPos[index] = GameEngine.pathPoints[pathIndex][pathStep][index];
            }
        }
        for (int index = 0; index < 3; index++) {
            pos[index] = nextPos[index];
        }
    }

    /**
     * Starts following path from waypoint step. Path info index 0 gives the starting speed and
     * index 1 the room used while travelling. Velocity is cleared and the ball is placed on the
     * waypoint.
     */
    private void startPath(int path, int step) {
        this.pathIndex = path;
        this.pathStep = step;
        pathDir = GameEngine.waypointDir(this.pathIndex, this.pathStep);
        pathAccel = GameEngine.waypointAccel(this.pathIndex, this.pathStep);
        pathSpeed = GameEngine.pathInfo(this.pathIndex, 0);
        room = GameEngine.pathInfo(this.pathIndex, 1);
        for (int index = 0; index < 3; index++) {
            velocity[index] = 0;
            nextPos[index] = GameEngine.pathPoints[this.pathIndex][this.pathStep][index];
        }
        pathActive = true;
    }

    private boolean pathReached() {
        return GameEngine.reachedWaypoint(nextPos, pathIndex, pathStep);
    }

    private void playHookSlide() {
        setAnimSet(0, 62);
    }

    /**
     * Vertical resolution on a platform. Platform kinds below 16 supply their own normal, and a
     * movable platform carries the candidate's height with it. A landing bounces with dampFall at
     * amount 0, a sunken candidate is snapped to the platform, and a hard landing plays animation
     * 19.
     */
    private void landOnPlatform() {
        if (GameEngine.platforms[platformIndex].kind < 16) {
            platformNormal = GameEngine.platforms[platformIndex].normalFor(this);
        }
        if (GameEngine.platforms[platformIndex].movable) {
            nextPos[2] += GameEngine.platforms[platformIndex].velocity[2];
        }
        platformAirborne = GameEngine.platforms[platformIndex].isAbove(nextPos, 128);
        platformWasAirborne = GameEngine.platforms[platformIndex].isAbove(pos, 128);
        if (!platformAirborne) {
            if (platformWasAirborne) {
                landOn(platformNormal, true);
            }
            if (GameEngine.platforms[platformIndex].isBelow(nextPos, 128)) {
                GameEngine.platforms[platformIndex].snapBelow(nextPos, 128);
                return;
            }
            if (Math.abs(velocity[2]) > 512 && velocity[2] < 0) {
                setAnimSet(0, 19);
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }
    }

    /**
     * Advances the hanging swing. State 0 drifts by a random -2 to 2 per frame. Passing 2 or -2
     * tips the ball into state 1 or -1, where speed grows by 1 per frame up to 5 on that side.
     * Swinging back past 0 returns to state 0, and passing 80 or -80 moves to state 2 or -2, which
     * drops the ball. From angle 2 with no counter input the angle reaches 3, 5, 8, 12, 17 and
     * then gains 5 a frame, passing 80 after 18 frames.
     */
    private void updateSwing() {
        // Each held key moves both the speed and the angle by 2 against or with the swing.
        if (GameEngine.isKeyDown(5142)) {
            swingSpeed -= 2;
            swingAngle -= 2;
        }
        if (GameEngine.isKeyDown(11072)) {
            swingSpeed += 2;
            swingAngle += 2;
        }
        switch (swingState) {
            case -2:
            case 2:
                // A drop puts the ball into state 0 as fallen, which leads to respawn.
                swingAngle = 0;
                moveState = 0;
                if (GameEngine.soundCooldown <= 0 && !fallen) {
                    GameEngine.playTune(10);
                }
                fallen = true;
                break;
            case -1:
                swingSpeed--;
                if (swingSpeed < -5) {
                    swingSpeed = -5;
                }
                swingAngle += swingSpeed;
                if (swingAngle < -80) {
                    swingState = -2;
                }
                if (swingAngle > 0) {
                    swingState = 0;
                    swingSpeed = 0;
                    return;
                }
                break;
            case 0:
                swingAngle += swingSpeed;
                swingAngle += GameEngine.randRange(-2, 2);
                if (swingAngle >= 2) {
                    swingState = 1;
                }
                if (swingAngle <= -2) {
                    swingState = -1;
                    return;
                }
                break;
            case 1:
                swingSpeed++;
                if (swingSpeed > 5) {
                    swingSpeed = 5;
                }
                swingAngle += swingSpeed;
                if (swingAngle > 80) {
                    swingState = 2;
                }
                if (swingAngle < 0) {
                    swingState = 0;
                    swingSpeed = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the candidate leaves the platform's rectangle, which is centred on its pos with its
     * width and height, this reports a push-back of +1 or -1 on each crossed axis and records
     * wallSide. Inside the rectangle it returns {0, 0}.
     */
    private int[] computeEdgeContact() {
        int[] result = new int[2];
        if (!GameEngine.platforms[platformIndex].contains(nextPos)) {
            int left = GameEngine.platforms[platformIndex].pos[0] - GameEngine.platforms[platformIndex].width / 2;
            int right = GameEngine.platforms[platformIndex].pos[0] + GameEngine.platforms[platformIndex].width / 2;
            int top = GameEngine.platforms[platformIndex].pos[1] - GameEngine.platforms[platformIndex].height / 2;
            int bottom = GameEngine.platforms[platformIndex].pos[1] + GameEngine.platforms[platformIndex].height / 2;
            if (nextPos[0] < left) {
                result[0] = 1;
                wallSide = 3;
            }
            if (nextPos[0] > right) {
                result[0] = -1;
                wallSide = 1;
            }
            if (nextPos[1] < top) {
                result[1] = 1;
                wallSide = 0;
            }
            if (nextPos[1] > bottom) {
                result[1] = -1;
                wallSide = 2;
            }
        }
        return result;
    }

    /**
     * A failed load leaves ballImage null and prints the stack trace.
     */
    private void loadImage() {
        try {
            ballImage = GameEngine.loadImage("/ball.bin", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the ball, then advances animation. In animation 255 an ejected ball rolls along
     * ejectDir. Otherwise it rolls by velocity only when its screen position changed and no
     * impulse is pending. Other animations step their frames.
     */
    public final void render(Graphics graphics) {
        GameEngine.setDrawLayer(graphics, 1);
        drawBall(graphics);
        if (anim == 255) {
            if (ejected) {
                rollFrame = computeCell(ejectDir, rollFrame);
                return;
            }
            if ((prevX != screenX || prevY != screenY) && impulse[0] == 0 && impulse[1] == 0 && impulse[2] == 0) {
                rollFrame = computeCell(velocity, rollFrame);
                return;
            }
        } else {
            advanceFrame(false);
        }
    }

    /**
     * Draws dots for trail slots 6 - length through 4, so a full trail of 6 shows five dots and
     * slot 5, under the ball, is never drawn. Element 0 of the colour advances 655 per call and
     * wraps at 65536. Element 1 restarts at 16383 and rises 12288 per dot, giving each dot a
     * different colour.
     */
    private void drawTrail(Graphics graphics, int camX, int camY, int length) {
        int[] rgb = new int[3];
        trailColor[0] += 655;
        trailColor[0] %= 65536;
        trailColor[1] = 16383;
        int start = 6 - length;
        for (int index = start; index < 5; index++) {
            Actor.hslToRgb(trailColor, rgb);
            graphics.setColor(rgb[0], rgb[1], rgb[2]);
            switch (trailStyle) {
                case 0:
                    graphics.drawArc(trail[2 * index] - camX - 7, trail[2 * index + 1] - camY - 7, 14, 14, 0, 360);
                    break;
                case 1:
                    graphics.fillArc(trail[2 * index] - camX - 7, trail[2 * index + 1] - camY - 7, 14, 14, 0, 360);
                    break;
                default:
                    break;
            }
            trailColor[1] += 12288;
        }
    }

    /**
     * Runs from drawBall, so timers here count drawn frames. When trailDelay ends, the trail
     * starts fading, and a fading trail loses one dot per frame. At length 0 it switches off and
     * resets to 6.
     */
    private void renderTrail(Graphics graphics) {
        if (trailDelay > 0) {
            trailDelay--;
            if (trailDelay <= 0) {
                stopTrail(true);
                trailDelay = 0;
            }
        }
        if (trailFading) {
            trailLength--;
            if (trailLength <= 0) {
                trailActive = false;
                trailLength = 6;
                trailFading = false;
            }
        }
        if (!trailActive) {
            return;
        }
        drawTrail(graphics, GameEngine.cameraX, GameEngine.cameraY, trailLength);
    }

    /**
     * Fills the history first so the new trail does not streak from old positions.
     */
    public final void startTrail(int style) {
        fillTrail();
        trailActive = true;
        trailLength = 6;
        this.trailStyle = style;
    }

    /**
     * Starts a trail that begins fading after delay drawn frames.
     */
    public final void startTrailTimed(int delay, int style) {
        startTrail(style);
        this.trailDelay = delay;
    }

    /**
     * With fade the trail shrinks over the next frames. Without fade it vanishes at once and any
     * pending delay is cancelled.
     */
    public final void stopTrail(boolean fade) {
        if (fade) {
            trailFading = true;
            return;
        }
        trailFading = false;
        trailActive = false;
        trailDelay = 0;
    }

    /**
     * The marker Fx is created on first use with type 28. setAnim is called only when the
     * animation changes, so a marker drawn each frame keeps playing instead of restarting.
     */
    private void drawMarker(Graphics graphics, int type, boolean show, int dx, int dy) {
        if (!show) {
            return;
        }
        if (markerFx == null) {
            markerFx = new Fx();
            markerFx.type = 28;
        }
        if (markerFx.anim != type) {
            markerFx.setAnim(type);
        }
        markerFx.screenX = screenX + dx;
        markerFx.screenY = screenY + dy;
        markerFx.render(graphics);
    }

    /**
     * bubbleTimer counts down one per drawn frame, and while it runs the bubble stays drawn even
     * when show is false.
     */
    private void drawBubble(Graphics graphics, int type, boolean show) {
        if (bubbleTimer > 0) {
            bubbleTimer--;
        }
        if (show || bubbleTimer > 0) {
            switch (type) {
                case 36:
                    drawMarker(graphics, type, true, 0, 0);
                    return;
                default:
                    drawMarker(graphics, type, true, 0, 0);
                    break;
            }
        }
    }

    /**
     * Draws the aim sprite with a 2-pixel line from 20 pixels below cx, cy toward a point set by
     * swingAngle. At angle 80 the end is 80 * 74 / 160 = 37 pixels to the side and 37 * 9 / 37 = 9
     * pixels lower, at cy + 7.
     */
    private void drawAimLine(Graphics graphics, int cx, int cy) {
        GameEngine.drawSprite(graphics, 29, cx, cy, 0);
        int endX = cx + swingAngle * 74 / 160;
        int endY = cy - 2 + Math.abs((cx - endX) * 9 / 37);
        graphics.setColor(16777215);
        graphics.drawLine(cx, cy + 20, endX, endY);
        graphics.drawLine(cx + 1, cy + 20, endX + 1, endY);
    }

    /**
     * Shows marker 36 during animation 28 or while ejected. Two level positions, on levels 5 and
     * 6, move the marker by a fixed offset, and elsewhere it is centred on the ball.
     */
    private void drawBubbleHint(Graphics graphics) {
        if (anim == 28 || ejected) {
            int dx;
            int dy;
            if (GameEngine.levelNumber == 5 && screenX == 672 && (screenY == 44 || screenY == 52)) {
                dx = 48;
                dy = 36;
            } else if (GameEngine.levelNumber == 6 && screenX == 656 && (screenY == 68 || screenY == 76)) {
                dx = 24;
                dy = 14;
            } else {
                dx = 0;
                dy = 0;
            }
            drawMarker(graphics, 36, true, dx, dy);
        }
    }

    /**
     * The second key set counts only in view rotation 0.
     */
    private static boolean isControlKeyDown() {
        return GameEngine.isKeyDown(32116) || GameEngine.viewRotation == 0 && GameEngine.isKeyDown(650);
    }

    /**
     * Runs animation transitions and input-driven state outside the physics step. Early returns
     * skip the rest for the first idle pose and the one-time hint focus.
     */
    public final void processInput() {
        // These two blocks toggle invulnerability. A very large blinkTimer keeps takeHit from
        // acting and keeps the ball stunned, and invincibleApplied records the last applied value
        // so each change is handled once.
        if (GameEngine.invincibleCheat && !GameEngine.invincibleApplied) {
            blinkTimer = Integer.MAX_VALUE;
            GameEngine.invincibleApplied = GameEngine.invincibleCheat;
        }
        if (!GameEngine.invincibleCheat && GameEngine.invincibleApplied) {
            blinkTimer = 0;
            GameEngine.invincibleApplied = GameEngine.invincibleCheat;
        }
        direction = computeDirection();
        // A grounded ball on a type 8 tile in a non-interactive animation switches to the
        // animation for that tile, chosen by levelFlags and level number.
        if (tileType == 8 && !isInteractive() && !isAboveGround(pos)) {
            if ((GameEngine.levelFlags & 1) != 0) {
                if (GameEngine.levelNumber == 4) {
                    setAnimSet(0, 29);
                } else {
                    setAnimSet(0, 58);
                }
            } else {
                setAnimSet(0, 5);
            }
        }
        // In gameState 3 the first stop of a ball whose level lacks flag bit 1 plays animation 3
        // once.
        if (GameEngine.gameState == 3 && (GameEngine.levelFlags & 1) == 0 && !tutorialIdleShown && velocity[0] == 0 && velocity[1] == 0 && velocity[2] == 0) {
            setAnimSet(0, 3);
            tutorialIdleShown = true;
            return;
        }
        // In gameState 3 the camera is pointed at the first matching item once per level, marked
        // by hintShown.
        if (GameEngine.gameState == 3 && !GameEngine.hintShown) {
            int item;
            if ((item = GameEngine.findItem(4, 0)) != -1) {
                GameEngine.focusItem = GameEngine.objects[item];
            }
            if (item != -1 && (GameEngine.levelFlags & 1) == 0 && !GameEngine.isMessageOpen()) {
                GameEngine.setFocus(GameEngine.objects[item], 2);
            }
            GameEngine.hintShown = true;
            return;
        }
        switch (type) {
            case 0:
                switch (anim) {
                    // Idle animation 0: moving or holding a control key starts animation 2. After
                    // the animation ends, either an idle trigger or more than 1000 ms without
                    // activity picks animation 1 or 56 at random.
                    case 0:
                        if (tileType == 6) {
                            setAnim(255);
                        }
                        currentTime = System.currentTimeMillis();
                        if (isControlKeyDown() || velocity[0] != 0 || velocity[1] != 0) {
                            setAnimSet(0, 2);
                        }
                        if (animDone) {
                            if (idleTriggered) {
                                setAnimSet(0, GameEngine.randRange(0, 1) == 0 ? 1 : 56);
                                idleTriggered = false;
                            } else if (currentTime - lastActiveTime > 1000L) {
                                setAnimSet(0, GameEngine.randRange(0, 1) == 0 ? 1 : 56);
                            }
                        }
                        break;
                    case 1:
                    case 56:
                        if (isControlKeyDown()) {
                            setAnimSet(0, 2);
                        }
                        if (animDone) {
                            setAnimSet(0, 0);
                        }
                        break;
                    case 2:
                        if (animDone) {
                            setAnim(255);
                            lastActiveTime = System.currentTimeMillis();
                        }
                        break;
                    case 3:
                        if (animDone) {
                            setAnimSet(0, 0);
                            lastActiveTime = System.currentTimeMillis();
                        }
                        break;
                    case 4:
                    case 51:
                        if (animDone) {
                            setAnimSet(0, 255);
                            endDialog();
                        }
                        break;
                    case 5:
                        if (tileType != 8 && moveState != 16) {
                            setAnim(255);
                            lastActiveTime = System.currentTimeMillis();
                        }
                        break;
                    // Cling animations 6 to 9 end as soon as the ball moves again, unless it is
                    // releasing through state 3.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (wallState != 3 && (velocity[0] != 0 || velocity[1] != 0)) {
                            setAnimSet(0, 2);
                            wallState = 2;
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        if (wallState != 3 && (velocity[0] != 0 || velocity[1] != 0)) {
                            setAnimSet(0, 2);
                        }
                        if (animDone) {
                            setAnimSet(0, 2);
                        }
                        break;
                    case 18:
                        stopMotion();
                        if (animDone) {
                            setAnimSet(0, 0);
                            endDialog();
                            stunned = false;
                        }
                        break;
                    // Animation 19 is the hard landing set by moveBall and landOnPlatform, and it
                    // respawns the ball when finished.
                    case 19:
                        if (animDone) {
                            respawn();
                        }
                        break;
                    case 20:
                        if (!isAboveGround(pos) && animDone) {
                            setAnimSet(0, 29);
                        }
                        break;
                    // Animations 21 and 22 continue into 23 and 24 when finished.
                    case 21:
                    case 22:
                        if (animDone) {
                            setAnimSet(0, anim + 2);
                        }
                        break;
                    case 25:
                        if (animDone) {
                            setAnimSet(0, 29);
                        }
                        break;
                    case 26:
                    case 27:
                        if (animDone) {
                            setAnim(255);
                        }
                        break;
                    case 29:
                        if (tileType != 8 && moveState != 16) {
                            setAnim(255);
                            lastActiveTime = System.currentTimeMillis();
                        }
                        if (velocity[1] > 0) {
                            setAnimSet(0, 30);
                            break;
                        }
                        if (velocity[1] < 0) {
                            setAnimSet(0, 31);
                        }
                        break;
                    case 30:
                    case 31:
                        if (velocity[1] == 0) {
                            setAnimSet(0, 29);
                        }
                        break;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 52:
                        stopMotion();
                        if (animDone) {
                            respawn();
                        }
                        break;
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 46:
                    case 47:
                        updateSwingAnim();
                        break;
                    case 40:
                        if (animDone) {
                            setAnim(255);
                        }
                        break;
                    case 42:
                        if (animDone) {
                            visible = false;
                        }
                        break;
                    case 48:
                    case 49:
                        if (animDone) {
                            respawn();
                        }
                        break;
                    // Animation 53 holds its last frame while the ball has fallen, leaving the
                    // respawn to the fallen timer below. Otherwise it returns to idle and clears
                    // input.
                    case 53:
                        stopMotion();
                        if (animDone) {
                            if (fallen) {
                                frameStep = GameEngine.frameCounts[type][anim] - 1;
                            } else {
                                setAnimSet(0, 0);
                                GameEngine.inputX = 0;
                                GameEngine.inputY = 0;
                                GameEngine.clearKeys();
                                endDialog();
                            }
                        }
                        break;
                    case 60:
                        if (!isAboveGround(pos) && animDone) {
                            if (moveState == 100) {
                                setAnimSet(0, 61);
                            } else {
                                setAnimSet(0, 58);
                            }
                        }
                        break;
                    case 63:
                        if (animDone) {
                            setAnim(64);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Type 26 is the brake sprite set by updateBrake. It follows direction until
            // brakeTimer runs out.
            case 26:
                setAnimSet(26, direction);
                if (brakeTimer <= 0) {
                    setAnimSet(0, 255);
                }
                break;
            default:
                break;
        }
        // The idle and brake checks apply only to the plain rolling animation of this ball and are
        // skipped while GameEngine.player ignores walls.
        if (anim == 255 && !GameEngine.player.ignoreWalls) {
            handleIdle();
        }
        // A fallen ball locks input and respawns once deathTimer passes 20, that is on the 21st
        // call.
        if (fallen) {
            GameEngine.inputLocked = true;
            deathTimer++;
            if (deathTimer > 20) {
                respawn();
            }
        }
    }

    /**
     * Arms a landing watcher for checkTouchRelease and blocks attacks until it fires.
     */
    public static final void setTouchState(int state) {
        touchState = state;
        Actor.attackEnabled = false;
    }

    /**
     * Watches for the ball touching ground. The airborne state is sampled on every call in modes 1
     * and 2, so the transition from airborne to grounded between two calls marks the landing. Mode
     * 1 then plays animation 18, clears motion and input, resumes rolling and ends the dialog.
     * Mode 2 only clears motion and input and re-enables attacks.
     */
    public final void checkTouchRelease() {
        if (touchState == 0) {
            return;
        }
        if (touchState >= 1 && touchState <= 2) {
            touchWasAirborne = touchAirborne;
            touchAirborne = isAboveGround(pos);
        }
        switch (touchState) {
            case 1:
                if (touchWasAirborne && !touchAirborne) {
                    setAnimSet(0, 18);
                    GameEngine.player.stopMotion();
                    GameEngine.inputLocked = false;
                    GameEngine.player.resume();
                    GameEngine.clearKeys();
                    touchState = 0;
                    GameEngine.playTune(10);
                    endDialog();
                    return;
                }
                break;
            case 2:
                if (touchWasAirborne && !touchAirborne) {
                    GameEngine.player.stopMotion();
                    GameEngine.clearKeys();
                    GameEngine.inputLocked = false;
                    GameEngine.clearKeys();
                    touchState = 0;
                    Actor.attackEnabled = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Idle and brake handling for the rolling ball. No key in the mask and zero velocity for more
     * than 1000 ms plays idle animation 3, except in gameState 3 or when fallen or ejected. Any
     * key or motion resets the idle clock.
     */
    private void handleIdle() {
        currentTime = System.currentTimeMillis();
        if (!GameEngine.isKeyDown(268435455) && velocity[0] == 0 && velocity[1] == 0 && velocity[2] == 0) {
            if (currentTime - lastActiveTime > 1000L && GameEngine.gameState != 3 && !fallen && !ejected) {
                setAnimSet(0, 3);
                idleTriggered = true;
            }
        } else {
            lastActiveTime = System.currentTimeMillis();
        }
        if (Actor.lockCamera) {
            return;
        }
        // The key set 16416 brakes on a platform when the ball moves faster than 4 on either axis,
        // or jumps to an Actor target when one exists. Otherwise it brakes a grounded ball moving
        // faster than 4. Braking needs canBrake, and keys are cleared so one press acts once.
        if (GameEngine.isKeyDown(16416) && !ejected) {
            if (moveState == 100) {
                if ((Math.abs(velocity[0]) > 4 || Math.abs(velocity[1]) > 4) && canBrake) {
                    brakeRequested = true;
                }
            } else if (Actor.hasTarget()) {
                Actor.jumpToTarget();
            } else if ((Math.abs(velocity[0]) > 4 || Math.abs(velocity[1]) > 4) && canBrake && !isAboveGround(pos)) {
                brakeRequested = true;
            }
            GameEngine.clearKeys();
        }
        if (Actor.holdTimer > 0) {
            Actor.holdTimer--;
        }
        // While a tip is pending, each call with holdTimer at 0 adds one to tipCount, so screen 25
        // opens on the second such call and the counter resets.
        if (GameEngine.tipPending && Actor.holdTimer == 0) {
            GameEngine.tipCount++;
            Actor.attackEnabled = false;
        }
        if (GameEngine.tipCount >= 2) {
            GameEngine.showScreen(25);
            Actor.attackEnabled = true;
            GameEngine.tipCount = 0;
            GameEngine.tipShown = true;
            GameEngine.tipPending = false;
        }
    }

    /**
     * Applies a hit only when blinkTimer is 0, and returns whether it did. Actions 0, 7, 12 and 13
     * start 30 frames of invulnerability. Actions 1, 3, 6, 9 and 11 lock the ball and input until
     * endDialog runs. Actions without a case still stun the ball, play the sound and flash.
     */
    public final boolean takeHit(int action) {
        if (blinkTimer == 0) {
            Actor.attackEnabled = false;
            switch (action) {
                case 0:
                    loseCoins();
                    setAnimSet(0, 4);
                    blinkTimer = 30;
                    break;
                case 1:
                    visible = false;
                    lockedFlag = true;
                    GameEngine.inputLocked = true;
                    break;
                case 3:
                    lockedFlag = true;
                    setAnimSet(0, 40);
                    GameEngine.inputLocked = true;
                    wallState = 2;
                    break;
                case 6:
                    setAnimSet(0, 42);
                    stopMotion();
                    lockedFlag = true;
                    GameEngine.inputLocked = true;
                    break;
                case 7:
                    setAnimSet(0, 20);
                    loseCoins();
                    blinkTimer = 30;
                    break;
                case 9:
                    loseCoins();
                    setAnimSet(0, 18);
                    stopMotion();
                    lockedFlag = true;
                    GameEngine.inputLocked = true;
                    break;
                case 11:
                    loseCoins();
                    setAnimSet(0, 53);
                    stopMotion();
                    lockedFlag = true;
                    GameEngine.inputLocked = true;
                    break;
                case 12:
                    loseCoins();
                    setAnimSet(0, 51);
                    blinkTimer = 30;
                    break;
                case 13:
                    setAnimSet(0, 60);
                    loseCoins();
                    blinkTimer = 30;
                    break;
                default:
                    break;
            }
            stunned = true;
            GameEngine.playSound(6);
            GameEngine.flash(1);
            return true;
        }
        return false;
    }

    /**
     * Drops coins as an effect, one coin per 2-bit field set to 2. With no coins, screen 7 opens
     * instead. In controlMode 0 every other field is skipped, so at most 4 coins drop: 3 coins
     * give fields 0, 2 and 4, that is 2 + 32 + 512 = 546. In other modes up to 8 coins drop, and 3
     * coins give 2 + 8 + 32 = 42.
     */
    public final void loseCoins() {
        if (coins <= 0) {
            GameEngine.showScreen(7);
            GameEngine.setScreenParam(102);
            return;
        }
        int bits = 0;
        int slot = 0;
        while (slot < 8 && coins > 0) {
            bits |= 2 << 2 * slot;
            --coins;
            if (GameEngine.controlMode == 0) {
                ++slot;
            }
            ++slot;
        }
        Fx.spawnEffect(pos, bits, 2, false);
    }

    /**
     * Also clears the engine's pending input so transferInput cannot add it back on the next
     * frame.
     */
    public final void stopMotion() {
        GameEngine.inputX = 0;
        GameEngine.inputY = 0;
        impulse[2] = 0;
        impulse[1] = 0;
        impulse[0] = 0;
        velocity[2] = 0;
        velocity[1] = 0;
        velocity[0] = 0;
    }

    /**
     * Releases a lock set by takeHit or a dialog, starts 30 frames of invulnerability and detaches
     * a clinging ball through leaveWall(0), which clears impulse.
     */
    public final void endDialog() {
        GameEngine.inputLocked = false;
        lockedFlag = false;
        blinkTimer = 30;
        Actor.attackEnabled = true;
        if (wallState == 1) {
            leaveWall(0);
        }
    }

    /**
     * Returns to free rolling with every movement flag on, cancelling any delayed restore.
     */
    public final void resume() {
        moveState = 1;
        setMoveFlags(true, true, true, true);
    }

    /**
     * The box is one tile wide in x and y, centred on the ball, and one tile tall upward from its
     * height.
     */
    public final void updateHitBox() {
        hitBox[0] = pos[0] - 128;
        hitBox[1] = pos[1] - 128;
        hitBox[2] = pos[2];
        hitBox[3] = pos[0] + 128;
        hitBox[4] = pos[1] + 128;
        hitBox[5] = pos[2] + 256;
        bounds[0] = pos[0] - 128;
        bounds[1] = pos[1] - 128;
        bounds[2] = pos[2];
        bounds[3] = pos[0] + 128;
        bounds[4] = pos[1] + 128;
        bounds[5] = pos[2] + 256;
    }

    /**
     * Animations for special surfaces and hangs, during which processInput does not force the type
     * 8 tile animation.
     */
    private boolean isInteractive() {
        return anim == 5 || anim == 28 || anim == 20 || anim == 30 || anim == 31 || anim == 29 || anim == 58 || anim == 60 || anim == 61 || anim == 62;
    }

    /**
     * Maps velocity to one of 8 directions, 0 for -y and clockwise, as launchBall uses. Speeds of
     * 4 or less on both axes keep the previous direction. Velocity (10, -30) gives 1, because |vy|
     * is not below |vx| and vy is below -4. Small x speeds give 0 or 4 by the sign of y.
     */
    private int computeDirection() {
        if (Math.abs(velocity[0]) <= 4 && Math.abs(velocity[1]) <= 4) {
            return direction;
        } else if (velocity[0] > 4) {
            if (Math.abs(velocity[1]) < Math.abs(velocity[0])) {
                return 2;
            } else if (velocity[1] > 4) {
                return 3;
            } else {
                return velocity[1] < -4 ? 1 : direction;
            }
        } else if (velocity[0] < -4) {
            if (Math.abs(velocity[1]) < Math.abs(velocity[0])) {
                return 6;
            } else if (velocity[1] > 4) {
                return 5;
            } else {
                return velocity[1] < -4 ? 7 : direction;
            }
        } else {
            return velocity[1] > 4 ? 4 : 0;
        }
    }

    /**
     * Swing animations start at 36, offset by the action returned from the platform's attach.
     */
    private void startSwing(int action) {
        setAnimSet(0, 36 + action);
    }

    /**
     * A swing at state 2 or -2 plays the fall tune and animation 52, which ends in respawn. The
     * other states change the animation only while direction is 4.
     */
    private void updateSwingAnim() {
        switch (swingState) {
            case -2:
            case 2:
                GameEngine.playTune(10);
                setAnimSet(0, 52);
                break;
            case -1:
                switch (direction) {
                    case 4:
                        setAnimSet(0, 46);
                        break;
                    default:
                        break;
                }
                return;
            case 0:
                switch (direction) {
                    case 4:
                        setAnimSet(0, 38);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (direction) {
                    case 4:
                        setAnimSet(0, 47);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * The previous screen point is kept so render can tell whether the ball moved on screen before
     * turning it.
     */
    public final void updateScreen() {
        int[] offset = getWorldPos();
        prevX = screenX;
        prevY = screenY;
        screenX = offset[0] + GameEngine.originX;
        screenY = offset[1] + GameEngine.originY;
    }

    /**
     * Creates the overlay buffer on first use, with row -1. The overlay is shown for all but the
     * listed animations, and not in state 0 or on the frame the ball lands.
     */
    public final boolean hasOverlay() {
        if (overlay == null) {
            overlay = new int[3];
            overlay[0] = -1;
        }
        if (anim != 5 && anim != 28 && anim != 45 && anim != 52 && anim != 29 && anim != 30 && anim != 31 && anim != 14 && anim != 15 && anim != 17
                && anim != 16 && anim != 40 && moveState != 0 && !justLanded) {
            return true;
        }
        return false;
    }

    public final boolean needsOverlay() {
        return true;
    }

    /**
     * Chooses the shadow row. A grounded rolling ball, or one on a platform, places the shadow 8
     * pixels below its own screen point with base height pos[2] - 128, its ground level. Otherwise
     * the base comes from the inherited method. Height above the base, in tiles, selects one of
     * three rows per surface direction.
     */
    public final int updateOverlay() {
        int baseZ = pos[2] - 128;
        if (!airborne && moveState == 1 || moveState == 100) {
            if (overlay == null) {
                overlay = new int[3];
            }
            overlay[1] = screenX - GameEngine.originX;
            overlay[2] = screenY - GameEngine.originY + 8;
        } else {
            baseZ = super.updateOverlay();
        }
        // Flat ground uses rows 0 to 2, capped at 2, so 300 units above the base gives row 1.
        // Sloped normals use blocks of three: -y 3 to 5, +x -y 6 to 8, +x 9 to 11, +x +y 12 to 14,
        // +y 15 to 17, -x +y 18 to 20, -x 21 to 23 and -x -y 24 to 26.
        int rowIndex = (pos[2] - baseZ) / 256;
        int[] normal;
        if ((normal = currentNormal())[0] == 0 && normal[1] == 0) {
            if (rowIndex > 2) {
                rowIndex = 2;
            } else {
                rowIndex = rowIndex % 4;
            }
        } else if (normal[0] > 0) {
            if (normal[1] == 0) {
                if (rowIndex > 2) {
                    rowIndex = 11;
                } else {
                    rowIndex = rowIndex % 4 + 9;
                }
            } else if (normal[1] > 0) {
                if (rowIndex > 2) {
                    rowIndex = 14;
                } else {
                    rowIndex = rowIndex % 4 + 12;
                }
            } else if (rowIndex > 2) {
                rowIndex = 8;
            } else {
                rowIndex = rowIndex % 4 + 6;
            }
        } else if (normal[0] < 0) {
            if (normal[1] == 0) {
                if (rowIndex > 2) {
                    rowIndex = 23;
                } else {
                    rowIndex = rowIndex % 4 + 21;
                }
            } else if (normal[1] > 0) {
                if (rowIndex > 2) {
                    rowIndex = 20;
                } else {
                    rowIndex = rowIndex % 4 + 18;
                }
            } else if (rowIndex > 2) {
                rowIndex = 26;
            } else {
                rowIndex = rowIndex % 4 + 24;
            }
        } else if (normal[1] > 0) {
            if (rowIndex > 2) {
                rowIndex = 17;
            } else {
                rowIndex = rowIndex % 4 + 15;
            }
        } else if (normal[1] < 0) {
            if (rowIndex > 2) {
                rowIndex = 5;
            } else {
                rowIndex = rowIndex % 4 + 3;
            }
        }
        overlay[0] = rowIndex;
        return 0;
    }

    /**
     * While bubbleTimer runs, a request to show cannot change visibility but a request to hide
     * can. The type is updated in every case.
     */
    public final void setBubble(boolean show, int type) {
        if (bubbleTimer <= 0 || !show) {
            this.bubbleVisible = show;
        }
        this.bubbleType = type;
    }

    /**
     * Hiding only acts when the current bubble is type 0, so other hint bubbles are left alone.
     */
    public final void setHintVisible(boolean flag) {
        if (flag) {
            GameEngine.player.setBubble(true, 0);
            return;
        }
        if (bubbleType == 0) {
            GameEngine.player.setBubble(false, 0);
        }
    }

    /**
     * Special tiles count only off platforms.
     */
    public final boolean isOnSpecialTile() {
        if (moveState != 100 && GameEngine.isSpecialTile(room, pos[0], pos[1])) {
            return true;
        }
        return false;
    }

    public final void moveTo(int x, int y, int z) {
        setPosition(GameEngine.vec3(x, y, z));
    }

    /**
     * Teleporting also syncs the candidate and clears velocity and impulse, so the next step does
     * not carry the old motion.
     */
    public final void setPosition(int[] coords) {
        super.setPosition(coords);
        for (int index = 0; index < 3; index++) {
            nextPos[index] = pos[index];
            velocity[index] = 0;
            impulse[index] = 0;
        }
    }

    /**
     * The ball sheet has 15-pixel cells, 6 per row, and the clip shows one cell, so the image is
     * offset by the cell's column and row.
     */
    private void drawBall(Graphics graphics) {
        if (showMarker) {
            drawMarker(graphics, 36, true, 24, 18);
        }
        if (!visible) {
            return;
        }
        if (!fallen && anim != 23 && anim != 24 && anim != 21 && anim != 22) {
            drawBubble(graphics, bubbleType, bubbleVisible);
        }
        renderTrail(graphics);
        drawOverlay(graphics);
        if (anim != 255) {
            GameEngine.setDrawMode(1, 0);
            frameIndex = GameEngine.getFrameId(type, anim, frameStep);
            // On levels 4 and 7 an animated ball is hidden on odd blinkTimer values, making it
            // flash during invulnerability.
            if ((GameEngine.levelNumber == 4 || GameEngine.levelNumber == 7) && blinkTimer % 2 != 0) {
                return;
            }
            // The brake type draws the rolling ball first and then the type 26 sprite on top.
            // Rolling frame 14 is column 2, row 2, so the sheet is drawn 30 pixels left and up
            // inside the 15-pixel clip.
            if (type == 26) {
                graphics.setClip(screenX - GameEngine.cameraX - 7, screenY - GameEngine.cameraY - 7, 15, 15);
                graphics.drawImage(ballImage, screenX - GameEngine.cameraX - 7 - rollFrame % 6 * 15, screenY - GameEngine.cameraY - 7 - rollFrame / 6 * 15, Graphics.TOP | Graphics.LEFT);
                GameEngine.resetClip(graphics);
                GameEngine.drawSprite(graphics, type, screenX - GameEngine.cameraX, screenY - GameEngine.cameraY, frameIndex);
            } else {
                GameEngine.drawSprite(graphics, type, screenX - GameEngine.cameraX, screenY - GameEngine.cameraY + 6, frameIndex);
            }
        } else if (blinkTimer % 2 != 0) {
            graphics.setColor(16777215);
            graphics.fillArc(screenX - GameEngine.cameraX - 7, screenY - GameEngine.cameraY - 7, 15, 15, 0, 360);
        } else {
            graphics.setClip(screenX - GameEngine.cameraX - 7, screenY - GameEngine.cameraY - 7, 15, 15);
            graphics.drawImage(ballImage, screenX - GameEngine.cameraX - 7 - rollFrame % 6 * 15, screenY - GameEngine.cameraY - 7 - rollFrame / 6 * 15, Graphics.TOP | Graphics.LEFT);
            GameEngine.resetClip(graphics);
        }
        if (isGrabbed()) {
            drawAimLine(graphics, screenX - GameEngine.cameraX, screenY - GameEngine.cameraY - 40);
        }
        drawBubbleHint(graphics);
    }

    /**
     * True only on a kind 32 platform, where drawBall adds the aim line.
     */
    private boolean isGrabbed() {
        if (GameEngine.platforms == null) {
            return false;
        }
        if (GameEngine.platforms[platformIndex].kind == 32 && moveState == 100) {
            return true;
        }
        return false;
    }

    // Advances the rolling sprite cell (6x6 sheet) by the distance travelled.
    public final int computeCell(int[] delta, int cell) {
        // Each 67 units travelled on an axis moves one cell, and the remainder carries over. A
        // delta x of 150 from column 5 gives a shift of 2 with 16 left over, and column (5 + 2) %
        // 6 = 1.
        int col = cell % 6;
        int row = cell / 6;
        rollAccumX += delta[0];
        rollAccumY += delta[1];
        int xShift = rollAccumX / 67;
        int yShift = rollAccumY / 67;
        rollAccumX -= xShift * 67;
        int newCol;
        // Integer division and % keep the sign of the value, so negative motion wraps by adding 6.
        // An accumulated -70 gives a shift of -1 and a remainder of -3, and column 0 becomes 5.
        if ((newCol = (col + xShift) % 6) < 0) {
            newCol += 6;
        }
        rollAccumY -= yShift * 67;
        int newRow;
        if ((newRow = (row + yShift) % 6) < 0) {
            newRow += 6;
        }
        return newRow * 6 + newCol;
    }

    /**
     * Checks platforms against the candidate position. Each nearby platform is started, returned
     * home or triggered by kind. The ball boards any nearby, unused platform that contains
     * nextPos, and when several match the last one in the array wins. Animations 21 to 24 never
     * board.
     */
    private void checkPlatforms() {
        if (GameEngine.platformCount == 0) {
            return;
        }
        // After leaving a platform, the countdown resets that platform when it reaches 1.
        if (platformCooldown > 0) {
            if (platformCooldown == 1) {
                GameEngine.platforms[platformIndex].reset();
            }
            platformCooldown--;
        }
        for (int index = 0; index < GameEngine.platforms.length; index++) {
            if (GameEngine.platforms[index].isNear(this)) {
                if (GameEngine.platforms[index].moving) {
                    GameEngine.platforms[index].start();
                }
                if (GameEngine.platforms[index].returning) {
                    GameEngine.platforms[index].returnHome();
                }
                if (GameEngine.platforms[index].kind == 16) {
                    GameEngine.platforms[index].trigger(12);
                }
                if (anim != 21 && anim != 22 && anim != 23 && anim != 24 && !GameEngine.platforms[index].used && GameEngine.platforms[index].contains(nextPos)) {
                    platformIndex = index;
                    moveState = 100;
                }
            }
        }
    }

    /**
     * One step on a platform. The platform is updated first, then the candidate is built, events
     * run and the ride logic may move or release the ball. x and y are committed before
     * landOnPlatform settles height, and the same velocity pipeline as moveBall follows.
     */
    private void updateOnPlatform() {
        startNearPlatforms();
        updatePlatform();
        for (int index = 0; index < 3; index++) {
            nextPos[index] = pos[index] + velocity[index];
        }
        dispatchEvent();
        clampPosition(nextPos);
        ridePlatform();
        for (int index = 0; index < 2; index++) {
            pos[index] = nextPos[index];
        }
        landOnPlatform();
        pos[2] = nextPos[2];
        leavePlatform();
        // Grabbed platforms, with kind bit 0x20, skip braking.
        if ((GameEngine.platforms[platformIndex].kind & 0x20) == 0) {
            updateBrake(false);
        }
        tickDelay();
        scaleVelocity(platformAirborne);
        applyGravity(platformAirborne, platformNormal);
        applyImpulses();
        flushImpulse();
        clampVelocity();
    }

    /**
     * Runs after ride logic changed moveState. The room comes from the platform's path info,
     * one-shot platforms are marked used unless the ball fell, and swing and impulse state are
     * cleared before normal flags return.
     */
    private void leavePlatform() {
        if (moveState != 100) {
            platformStarted = false;
            platformEntered = false;
            canBrake = true;
            room = GameEngine.pathInfo(GameEngine.platforms[platformIndex].pathId, 1);
            if (GameEngine.platforms[platformIndex].oneShot && moveState != 0) {
                GameEngine.platforms[platformIndex].used = true;
            }
            swingAngle = 0;
            swingState = 0;
            impulse[0] = 0;
            impulse[1] = 0;
            setMoveFlags(true, true, true, true);
            for (int index = 0; index < 3; index++) {
                pos[index] = nextPos[index];
            }
        }
    }

    /**
     * A brake request starts an 8-frame timer and blocks new requests. On each grounded frame with
     * a positive timer, 50 times the normalized horizontal velocity direction is added to
     * velocity, and the brake sprite starts on the first frame. The timer still counts down in the
     * air. When it reaches 0, braking is allowed again and the timer stays at 0.
     */
    private void updateBrake(boolean flag) {
        if (brakeRequested) {
            brakeTimer = 8;
            brakeRequested = false;
            canBrake = false;
        }
        if (brakeTimer >= 0) {
            if (brakeTimer == 0) {
                canBrake = true;
                return;
            }
            if (!flag) {
                if (brakeTimer == 8) {
                    setAnimSet(26, 0);
                }
                int[] dir;
                GameEngine.normalize(dir = GameEngine.vec3(velocity[0], velocity[1], 0));
                int[] brake = GameEngine.scaleVec(50, dir);
                velocity = GameEngine.addVec(velocity, brake);
            }
            brakeTimer--;
        }
    }

    /**
     * Starts every moving platform near the ball, including ones it is not riding.
     */
    private void startNearPlatforms() {
        for (int index = 0; index < GameEngine.platforms.length; index++) {
            if (GameEngine.platforms[index].isNear(this) && GameEngine.platforms[index].moving) {
                GameEngine.platforms[index].start();
            }
        }
    }

    /**
     * Per-frame platform behaviour by kind. Kind 16 steers toward the ball, 32 keeps the ball
     * attached and 33 does nothing here. Other kinds start their animation once per boarding,
     * update stationary movable platforms and send returning ones home.
     */
    private void updatePlatform() {
        switch (GameEngine.platforms[platformIndex].kind) {
            case 16:
                GameEngine.platforms[platformIndex].steerTo(pos[0], pos[1]);
                return;
            case 32:
                GameEngine.platforms[platformIndex].attach(this);
                return;
            case 33:
                return;
            default:
                if (!platformStarted) {
                    if (GameEngine.platforms[platformIndex].anim == 0) {
                        GameEngine.platforms[platformIndex].setAnim(1);
                    }
                    platformStarted = true;
                }
                if (!GameEngine.platforms[platformIndex].moving && GameEngine.platforms[platformIndex].movable) {
                    GameEngine.platforms[platformIndex].updateFrame();
                }
                if (GameEngine.platforms[platformIndex].returning) {
                    GameEngine.platforms[platformIndex].returnHome();
                }
                return;
        }
    }

    /**
     * Moves the candidate 60 units per frame in y toward the target hook until within 80, then
     * snaps to it and makes it the current platform. A gap of 200 becomes 140, then 80, and snaps
     * on the third call.
     */
    private boolean slideToHook(int index) {
        int dy;
        if ((dy = nextPos[1] - GameEngine.platforms[index].pos[1]) > 80) {
            nextPos[1] -= 60;
            return false;
        }
        if (dy < -80) {
            nextPos[1] += 60;
            return false;
        }
        nextPos[1] = GameEngine.platforms[index].pos[1];
        this.platformIndex = index;
        return true;
    }

    /**
     * Moves the ball with its platform by kind. Kinds 16 and 17 carry it and release it at the
     * edge, and kind 16 also drops it over tile type 0. Kind 32 holds it and swings, releasing it
     * unless it fell. Kind 33 runs the hook logic. Other kinds add the platform's velocity and
     * check for crossing an edge.
     */
    private void ridePlatform() {
        switch (GameEngine.platforms[platformIndex].kind) {
            case 16:
                {
                    GameEngine.platforms[platformIndex].carry(this);
                    if (!GameEngine.platforms[platformIndex].contains(nextPos)) {
                        moveState = 1;
                    }
                    if (GameEngine.tileTypeAt(room, pos[0], pos[1]) == 0) {
                        fallen = true;
                        moveState = 0;
                        return;
                    }
                    break;
                }
            case 17:
                GameEngine.platforms[platformIndex].carry(this);
                if (!GameEngine.platforms[platformIndex].contains(nextPos)) {
                    moveState = 1;
                    return;
                }
                break;
            case 32:
                GameEngine.platforms[platformIndex].hold(this);
                updateSwing();
                if (!GameEngine.platforms[platformIndex].contains(nextPos) && !fallen) {
                    swingSpeed = 0;
                    swingState = 0;
                    setAnim(2);
                    moveState = 1;
                    return;
                }
                break;
            case 33:
                handleHook();
                return;
            default:
                for (int index = 0; index < 2; index++) {
                    nextPos[index] += GameEngine.platforms[platformIndex].velocity[index];
                }
                switchPlatform(computeEdgeContact());
                break;
        }
    }

    /**
     * After an edge crossing, another platform containing the candidate takes over at once.
     * Otherwise the ball returns to rolling, and a movable platform that is not moving gets a
     * 30-frame countdown before checkPlatforms resets it.
     */
    private void switchPlatform(int[] dirs) {
        if (dirs[0] != 0 || dirs[1] != 0) {
            for (int index = 0; index < GameEngine.platforms.length; index++) {
                if (index != platformIndex && GameEngine.platforms[index].contains(nextPos)) {
                    platformIndex = index;
                    moveState = 100;
                    boardPlatform();
                    return;
                }
            }
            moveState = 1;
            if (GameEngine.platforms[platformIndex].movable && !GameEngine.platforms[platformIndex].moving) {
                platformCooldown = 30;
            }
        }
    }

    /**
     * Sets up a new platform ride. Grab kinds, with bit 0x20, stop the ball, attach it, allow
     * steering without push and cancel any running brake. Other kinds restore all flags. Tilting
     * platforms, with bit 4, are tilted on boarding.
     */
    private void boardPlatform() {
        room = GameEngine.pathInfo(GameEngine.platforms[platformIndex].pathId, 1);
        if ((GameEngine.platforms[platformIndex].kind & 0x20) != 0) {
            hookState = 0;
            platformNormal = GameEngine.platforms[platformIndex].normalFor(this);
            stopMotion();
            grabPlatform(platformIndex);
            setMoveFlags(true, false, true, true);
            if (brakeTimer > 0) {
                brakeTimer = 0;
                canBrake = false;
            }
        } else {
            setMoveFlags(true, true, true, true);
        }
        platformEntered = true;
        if ((GameEngine.platforms[platformIndex].kind & 4) != 0) {
            GameEngine.platforms[platformIndex].tilt();
        }
    }

    /**
     * Attaches the ball and picks the hang animation. Kind 32 starts the swing animation for the
     * returned action, and kind 33 uses animation 61.
     */
    private void grabPlatform(int index) {
        int action = GameEngine.platforms[index].attach(this);
        if (GameEngine.platforms[index].kind == 32) {
            if (GameEngine.platforms[index].oneShot) {
                startSwing(action);
                return;
            }
            startSwing(action);
            return;
        }
        if (GameEngine.platforms[index].kind == 33) {
            setAnimSet(0, 61);
        }
    }

    /**
     * Hook riding. State 0 holds the ball, and pushing in +y or -y follows the platform's link 2
     * or link 1, where -1 means there is no link. State 1 slides to the linked hook and returns to
     * state 0 on arrival. State 2, entered when the ball leaves the hook's area, drops it back to
     * rolling with animation 58.
     */
    private void handleHook() {
        switch (hookState) {
            case 0:
                GameEngine.platforms[platformIndex].hold(this);
                if (impulse[1] > 0) {
                    hookTarget = GameEngine.platforms[platformIndex].links[2];
                    if (hookTarget != -1) {
                        hookDir = 2;
                        playHookSlide();
                        hookState = 1;
                    }
                    impulse[1] = 0;
                } else if (impulse[1] < 0) {
                    hookTarget = GameEngine.platforms[platformIndex].links[1];
                    if (hookTarget != -1) {
                        hookDir = 1;
                        playHookSlide();
                        hookState = 1;
                    }
                    impulse[1] = 0;
                }
                if (!GameEngine.platforms[platformIndex].contains(nextPos)) {
                    hookState = 2;
                    return;
                }
                break;
            case 1:
                if (slideToHook(hookTarget)) {
                    impulse[1] = 0;
                    hookState = 0;
                    setAnimSet(0, 61);
                    return;
                }
                break;
            case 2:
                setAnimSet(0, 58);
                moveState = 1;
                break;
            default:
                break;
        }
    }

    // Tile argument: tens digit is the strength, units digit the push direction.
    private void nudgeByTile(int[] normal, int force) {
        int tileArg = GameEngine.tileArgAt(room, nextPos[0], nextPos[1]);
        int strength = tileArg / 10;
        int side = tileArg % 10;
        // On flat ground the side digit picks the push: 0 is -y, 1 is +x, 2 is +y and 3 is -x, by
        // force * strength. Argument 31 with force 12 adds 36 to x. On a slope the digits are
        // ignored and gravity of 28 is projected along the surface instead.
        if (normal[0] == 0 && normal[1] == 0) {
            switch (side) {
                case 0:
                    velocity[1] -= force * strength;
                    break;
                case 1:
                    velocity[0] += force * strength;
                    break;
                case 2:
                    velocity[1] += force * strength;
                    break;
                case 3:
                    velocity[0] -= force * strength;
                    break;
                default:
                    break;
            }
            return;
        }
        int[] down = GameEngine.vec3(0, 0, -28);
        velocity = GameEngine.addVec(GameEngine.subVec(down, GameEngine.scaleVec(GameEngine.dot(down, normal), normal)), velocity);
    }

    /**
     * Applies the tile push with force 20 and turns all flags off for one frame, so the push is
     * not damped or cancelled by input straight away.
     */
    private void startRoute(int[] normal) {
        nudgeByTile(normal, 20);
        setMoveFlagsDelayed(false, false, false, false, 1);
    }

    /**
     * Runs the event packed into a waypoint, where -1 means none. Kind 1 triggers a switch and
     * kind 2 jumps to another path and step. Kind 3 jumps only when a switch bit in the mask is
     * set, then clears the mask. Kind 4 releases the ball with the given velocity once enough
     * items are collected, and in any case turns flags off for 5 frames. Kind 5 respawns at a new
     * spawn point.
     */
    private void applyWaypointEvent(int packed) {
        if (packed == -1) {
            return;
        }
        int type = GameEngine.eventKind(packed);
        int mask = GameEngine.eventValue(packed);
        int[] params = GameEngine.eventParams(packed);
        switch (type) {
            case 0:
                return;
            case 1:
                GameEngine.triggerSwitch(params[0]);
                return;
            case 2:
                startPath(params[0], params[1]);
                return;
            case 3:
                if ((GameEngine.switchMask & mask) != 0) {
                    startPath(params[0], params[1]);
                    GameEngine.switchMask = 0;
                    return;
                }
                break;
            case 4:
                if (GameEngine.collectedCount >= mask) {
                    moveState = 1;
                    pathActive = false;
                    for (int index = 0; index < 3; index++) {
                        velocity[index] = params[index];
                    }
                }
                setMoveFlagsDelayed(false, false, false, false, 5);
                return;
            case 5:
                spawnIndex = params[0];
                respawn();
                break;
            default:
                break;
        }
    }

    /**
     * Picks the bubble type from raw input before transferInput clears it. No input gives type
     * viewRotation + 5. In rotation 0 the sign of inputX and of -inputY select types 8 to 15. In
     * rotations 1 and 2 horizontal input selects 17 or 18 and vertical input alone selects 16 or
     * 19, each plus 4 in rotation 2, so inputX below 0 in rotation 2 gives 21.
     */
    private void chooseBubble() {
        if (GameEngine.inputX == 0 && GameEngine.inputY == 0) {
            setBubble(true, GameEngine.viewRotation + 5);
            return;
        }
        switch (GameEngine.viewRotation) {
            case 0:
                if (GameEngine.inputX > 0) {
                    if (-GameEngine.inputY > 0) {
                        setBubble(true, 10);
                        return;
                    }
                    if (-GameEngine.inputY < 0) {
                        setBubble(true, 15);
                        return;
                    }
                    setBubble(true, 12);
                    return;
                }
                if (GameEngine.inputX == 0) {
                    if (-GameEngine.inputY > 0) {
                        setBubble(true, 9);
                        return;
                    }
                    if (-GameEngine.inputY < 0) {
                        setBubble(true, 14);
                        return;
                    }
                    break;
                }
                if (GameEngine.inputX < 0) {
                    if (-GameEngine.inputY > 0) {
                        setBubble(true, 8);
                        return;
                    }
                    if (-GameEngine.inputY < 0) {
                        setBubble(true, 13);
                        return;
                    }
                    setBubble(true, 11);
                    return;
                }
                break;
            case 1:
            case 2:
                if (GameEngine.inputX > 0) {
                    setBubble(true, 18 + 4 * (GameEngine.viewRotation - 1));
                    return;
                }
                if (GameEngine.inputX == 0) {
                    if (-GameEngine.inputY > 0) {
                        setBubble(true, 16 + 4 * (GameEngine.viewRotation - 1));
                        return;
                    }
                    if (-GameEngine.inputY < 0) {
                        setBubble(true, 19 + 4 * (GameEngine.viewRotation - 1));
                        return;
                    }
                    break;
                }
                if (GameEngine.inputX < 0) {
                    setBubble(true, 17 + 4 * (GameEngine.viewRotation - 1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the roll direction for an ejected ball as a 256-unit vector. Only the four straight
     * directions 0, 2, 4 and 6 are mapped. Other values keep the previous vector, or zeros on
     * first allocation.
     */
    private void setEjectDir(int dir) {
        if (ejectDir == null) {
            ejectDir = new int[3];
        }
        switch (dir) {
            case 0:
                ejectDir[0] = 0;
                ejectDir[1] = -256;
                return;
            case 2:
                ejectDir[0] = 256;
                ejectDir[1] = 0;
                return;
            case 4:
                ejectDir[0] = 0;
                ejectDir[1] = 256;
                break;
            case 6:
                ejectDir[0] = -256;
                ejectDir[1] = 0;
                return;
            default:
                break;
        }
    }
}
