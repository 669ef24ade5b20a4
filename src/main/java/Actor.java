import javax.microedition.lcdui.Graphics;

/**
 * An actor: the camera, the player, a level object (door, zone, trap, pickup, guard ...) or a
 * script puppet. x and y are the feet (bottom centre) in 24.8 world units; a map cell is 16 units
 * (20 screen pixels).
 */
public final class Actor {
    /** Type of the player. */
    public static final int PLAYER = 262145;
    /** Type of a door. */
    public static final int DOOR = 458754;
    /** Type of a trigger zone. */
    public static final int TRIGGER_ZONE = 5;
    /** Type of the floor spikes. */
    public static final int SPIKES = 131079;
    /** Type of a swing pole. */
    public static final int POLE = 6;
    /** Type of a falling rock. */
    public static final int ROCK = 131080;
    /** Type of a checkpoint. */
    public static final int CHECKPOINT = 9;
    /** Type of a health or energy pickup. */
    public static final int PICKUP = 10;
    /** Type of a popup zone. */
    public static final int POPUP_ZONE = 11;
    /** Type of a camera zone. */
    public static final int CAMERA_ZONE = 524304;
    /** Type of a pit zone. */
    public static final int PIT = 524305;
    /** Type of an inventory item. */
    public static final int ITEM = 524306;
    /** Type of a lever. */
    public static final int LEVER = 19;
    /** Type of a guard. */
    public static final int GUARD = 196621;
    /** Type of a decoration. */
    public static final int DECORATION = 15;

    /** Action state: standing or walking on the ground. */
    private static final int STANDING = 1;
    /** Action state: jumping or falling. */
    private static final int AIRBORNE = 2;
    /** Action state: rolling. */
    private static final int ROLLING = 3;
    /** Action state: crouching. */
    private static final int CROUCHING = 4;
    /** Action state: striking with the sword. */
    private static final int STRIKING = 5;
    /** Action state: hurt. */
    private static final int HURT = 6;
    /** Action state: climbing onto a ledge. */
    private static final int CLIMBING = 7;
    /** Action state: using the time power. */
    private static final int USING_POWER = 8;
    /** Action state: dead. */
    private static final int DEAD = 9;
    /** Action state: hanging from a ledge or a pole. */
    private static final int HANGING = 27;

    /** Key flags: Up or 2. */
    private static final int KEY_UP = 0x404;
    /** Key flags: Left or 4. */
    private static final int KEY_LEFT = 0x1010;
    /** Key flags: Right or 6. */
    private static final int KEY_RIGHT = 0x2040;
    /** Key flags: Down or 8. */
    private static final int KEY_DOWN = 0x900;
    /** Key flags: Fire or 5. */
    private static final int KEY_FIRE = 0x4020;
    /** Key flags: # or 0 (time power). */
    private static final int KEY_POWER = 0x80001;

    /** Gravity per frame (24.8). */
    private static final int GRAVITY = 512;
    /** Fastest fall per frame (24.8), below a cell so nothing is skipped. */
    private static final int MAX_FALL = 12 << 8;
    /** Walking speed per frame (24.8). */
    private static final int WALK = 448;
    /** Upward speed of a standing jump (24.8). */
    private static final int JUMP = -10 << 8;
    /** Forward speed of a long jump (24.8). */
    private static final int LONG_JUMP_X = 6 << 8;
    /** Upward speed of a long jump (24.8). */
    private static final int LONG_JUMP_Y = -9 << 8;
    /** Rolling speed (24.8). */
    private static final int ROLL = 3 << 8;
    /** Body height in units, standing and crouching. */
    private static final int BODY = 28;
    /** Body height in units while crouching or rolling. */
    private static final int LOW_BODY = 18;
    /** Frames the time power lasts. */
    private static final int POWER_FRAMES = 55;
    /** Animation of an item icon in the world, by icon id (frames as updateHud draws them). */
    private static final byte[] ICON_ANIMATION = {7, 5, 2, 7, 4, 8, 0, 7, 6, 3, 1};
    /** Colour of a door (doors have no picture of their own). */
    private static final int DOOR_COLOUR = 0x8a5a2a;

    /** The player. */
    public static Actor playerActor;
    /** The camera. */
    public static Actor cameraActor;
    /** Cosines in 8.8 for 0..180 degrees. */
    public static short[] trigTable;
    /** Unlocked secret levels: bit n is level 7 + n. */
    public static int secretFlags = 1;
    /** The time power is ready (energy at least 50). */
    public static boolean powerFlag;
    /** The time power is running: only the player moves. */
    public static boolean timeFrozen;
    /** The pole the player hangs from, or null. */
    public static Actor holdTarget;
    /** The player while he hangs from a pole, or null. */
    public static Actor holdAnchor;
    /** Item icon ids in the three inventory slots. */
    public static int[] items = new int[3];
    /** Last filled inventory slot, -1 none. */
    public static int lastItemSlot = -1;
    /** Frames of time power left. */
    private static int frozenTicks;

    /** Feet position, 24.8 world units. */
    public int x;
    /** Feet position, 24.8 world units. */
    public int y;
    /** State flags (1 facing left, 0x20000 crouching, 0x80000 hanging ...). */
    public int flags;
    /** Health 0..100. */
    public int health;
    /** What the actor is doing (1 idle, 9 dead, 27 hanging ...). */
    public int actionState;
    /** Current animation. */
    public int animationId;
    /** First animation of the range (range mode). */
    public int animStart;
    /** Last animation of the range (range mode). */
    public int animEnd;
    /** -1: at the end of an animation the next one of animStart..animEnd starts. */
    public int animRangeMode;
    /** Speed per frame, 24.8. */
    public int speedX;
    /** Speed per frame, 24.8. */
    public int speedY;
    /** Placement id (save points), -1 none. */
    public int id;
    /** Drawing list: -1, 0 decorations, 1, 2 standard actors, 3 effects. */
    public int layer;
    /** Kind of actor. */
    public int type;
    /** Events 100..199 with this type reach trigger(). */
    public int triggerId;
    /**
     * 0 touched this frame, 1 timer (invulnerability, zone inside), 2/3 pickup bobbing offset and
     * phase, 4 action timer, 5 energy, 6/7 ledge cell, 8 highest point of a fall, 9 sword hits,
     * 10 recent walking, 11 frames hanging, 12 pole hang, 13 grab pause, 14 sword drawn timer.
     */
    public int[] attributes = new int[16];

    /** Index in GameScreen.uiSprites, -1 none. */
    private int spriteIndex = -1;
    /** Placement payload. */
    private int[] params = new int[14];
    /** A script puppet (moved by its animation steps). */
    private boolean puppet;
    /** Step of the current animation. */
    private int step;
    /** Ticks spent in the current step. */
    private int tick;
    /** The current animation has played to its end. */
    private boolean finished;
    /** The current frame is held. */
    private boolean halted;
    /** Screen position of the feet. */
    private int screenX;
    /** Screen position of the feet. */
    private int screenY;

    /**
     * The camera.
     */
    public Actor() {
    }

    /**
     * A level actor (or the player) at world units x, y; registers itself.
     *
     * @param payload placement values after kind, x, y (null for the player)
     */
    public Actor(int type, int sprite, int x, int y, int[] payload) {
        this.type = type;
        spriteIndex = sprite;
        this.x = x << 8;
        this.y = y << 8;
        health = 100;
        layer = 1;
        actionState = STANDING;
        clearHang();
        if (payload != null) {
            // The payload must have at least 14 values.
            System.arraycopy(payload, 0, params, 0, 14);
        }
        int animation = 0;
        switch (type) {
            case PLAYER:
                layer = 2;
                attributes[5] = 100;
                break;
            case DOOR:
                triggerId = params[0];
                break;
            case SPIKES: // armed (1) from the start
                triggerId = params[1];
                animation = 1;
                break;
            case GUARD:
                // A guard with no positive payload health starts with 30.
                health = params[0] > 0 ? params[0] : 30;
                break;
            case CHECKPOINT: // unlit
                actionState = 0;
                break;
            case PICKUP:
                animation = params[0];
                break;
            case ITEM:
                // An icon id outside the table falls back to animation 7.
                animation = params[0] >= 0 && params[0] < ICON_ANIMATION.length ? ICON_ANIMATION[params[0]] : 7;
                break;
            case LEVER:
                animation = 5;
                break;
            case DECORATION: // shown (1)
                // A decoration keeps actionState STANDING (1), which draw treats as shown; trigger
                // can set it to 0.
                layer = params[0];
                animation = params[1];
                triggerId = params[2];
                break;
            default:
                break;
        }
        setAnimation(animation);
        // Registered last, so the game never sees a half-built actor.
        GameScreen.registerActor(this);
    }

    /**
     * A script puppet at world units x, y (not registered).
     *
     * @param param bit 0 faces left
     */
    public Actor(int type, int sprite, int x, int y, int param) {
        this.type = type;
        spriteIndex = sprite;
        this.x = x << 8;
        this.y = y << 8;
        flags = param & 1;
        // A puppet keeps health 0 and attribute values 0 (clearHang is not called) and is moved
        // only by animate().
        puppet = true;
    }

    /**
     * Cosine of an angle in degrees, 8.8.
     */
    public static final int cosine(int degrees) {
        // Java's % keeps the sign, so negative angles are brought into 0..359 first.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees > 180) {
            // Angles 181..359 use cos(d) = cos(360 - d), so the table only needs 0..180. For
            // example, -90 becomes 270, then 90.
            degrees = 360 - degrees;
        }
        return trigTable[degrees];
    }

    /**
     * Sine of an angle in degrees, 8.8.
     */
    public static final int sine(int degrees) {
        // sin(d) = cos(d - 90). For example, sine(30) = cosine(-60) = 128.
        return cosine(degrees - 90);
    }

    /**
     * Puts the player at x, y (24.8): full health and energy, standing, facing left if facing.
     */
    public final void place(int x, int y, boolean facing) {
        this.x = x;
        this.y = y;
        // Every other flag is cleared, including crouching, hanging and sword drawn.
        flags = (facing ? 1 : 0) | 0xC0000000; // updated and drawn even when the camera looks away
        health = 100;
        // A fresh array, so no earlier timer, hang or fall value carries over.
        attributes = new int[16];
        attributes[5] = 100;
        clearHang();
        speedX = 0;
        speedY = 0;
        actionState = STANDING;
        setAnimation(0);
        powerFlag = true;
        timeFrozen = false;
        frozenTicks = 0;
        holdTarget = null;
        holdAnchor = null;
        lastItemSlot = -1; // a checkpoint's restored state brings its inventory back
    }

    /**
     * Starts an animation from its first step.
     */
    public final void setAnimation(int id) {
        animationId = id;
        step = 0;
        tick = 0;
        finished = false;
        halted = false;
    }

    /**
     * Holds the current frame.
     */
    public final void halt() {
        halted = true;
    }

    /**
     * Whether the current animation has played to its end (never for a looping one).
     */
    public final boolean isAnimationFinished() {
        return finished || steps() == null;
    }

    /**
     * One animation tick: advance the step, loop, finish or start the next of the range; a puppet
     * then moves by its step's movement (mirrored by facing).
     */
    public final void animate() {
        int[] frames = steps();
        if (frames == null || halted) {
            return;
        }
        Sprite sprite = sprite();
        if (step >= frames.length) {
            // A step left from a longer animation restarts at 0 instead of indexing past the end.
            step = 0;
        }
        if (finished) {
            if (puppet) { // a finished puppet stands still
                speedX = 0;
                speedY = 0;
            }
        } else {
            if (puppet) {
                int moveX = sprite.animationMoveX[animationId][step];
                // Step movement is in whole units per tick, turned into 24.8 and mirrored when
                // facing left.
                speedX = ((flags & 1) != 0 ? -moveX : moveX) << 8;
                speedY = sprite.animationMoveY[animationId][step] << 8;
            }
            // A step with 0 ticks still lasts one call, since tick reaches at least 1.
            if (++tick >= sprite.animationTicks[animationId][step]) {
                tick = 0;
                if (++step >= frames.length) {
                    if (animRangeMode == -1 && animStart >= 0) {
                        int next = animationId + 1;
                        // Range mode moves on to the next id and wraps to animStart. An id outside
                        // the range also restarts at animStart.
                        setAnimation(next > animEnd || next < animStart ? animStart : next);
                    } else if (sprite.animationLoops[animationId] != 0) {
                        step = 0;
                    } else {
                        // A non-looping animation holds its last step.
                        step = frames.length - 1;
                        finished = true;
                    }
                }
            }
        }
        if (puppet) {
            x += speedX;
            y += speedY;
        }
    }

    /**
     * Works out the screen position of the feet from the camera.
     */
    public final void updateScreenPosition() {
        // The camera's position is added to the actor's, and units become pixels at 5/4. For
        // example, 160 units gives 200 pixels; y gets an 18-pixel top offset.
        screenX = ((cameraActor.x + x) >> 8) * 5 / 4;
        screenY = 18 + ((cameraActor.y + y) >> 8) * 5 / 4;
    }

    /**
     * Whether the actor (a zone: any part of it) is within the 240x264 view grown by margin cells.
     */
    public final boolean isNear(int margin) {
        updateScreenPosition();
        int m = margin * 20;
        int width = isZone() ? params[0] : 0; // zone sizes are map pixels, as the screen's
        int height = isZone() ? params[1] : 0;
        // The view spans x 0..240 and y 18..282, each side widened by margin * 20 pixels (one
        // cell).
        return screenX + width >= -m && screenX <= 240 + m && screenY + height >= 18 - m && screenY <= 282 + m;
    }

    /**
     * Draws the current frame at the screen position, mirrored when facing left.
     */
    public final void draw(Graphics g) {
        if ((flags & 0x20000000) != 0 && (puppet || type == PLAYER) || !puppet && (type == DECORATION || type == DOOR) && actionState == 0) {
            return; // under script control, hidden or opened
        }
        updateScreenPosition();
        if (type == DOOR && !puppet) {
            g.setColor(DOOR_COLOUR);
            // A 20x40-pixel box standing on the feet.
            g.fillRect(screenX - 10, screenY - 40, 20, 40);
            return;
        }
        int[] frames = steps();
        if (frames == null) {
            return;
        }
        Sprite sprite = sprite();
        int index = (flags & 0x4000000) != 0 ? 0 : spriteIndex;
        // Sprite 9 is drawn 9 pixels higher, and a pickup rises by its bob offset.
        int dy = puppet ? 0 : index == 9 ? -9 : type == PICKUP ? -attributes[2] : 0;
        if (index == 0 && timeFrozen) {
            // The frozen player's palette cycles through 1..8 as the power counts down.
            sprite.palette = 1 + frozenTicks % 8;
        }
        sprite.drawFrame(g, frames[step < frames.length ? step : 0], screenX, screenY, flags & 1, 0, dy);
        // The Sprite object is shared, so its palette goes back to 0 for the next actor.
        sprite.palette = 0;
    }

    /**
     * The state a save point keeps: id, position, flags, health, action, animation, inventory,
     * attributes.
     */
    public final int[] saveState() {
        // 27 = 11 fixed fields plus the 16 attributes.
        int[] state = new int[27];
        state[0] = id;
        state[1] = x;
        state[2] = y;
        state[3] = flags;
        state[4] = health;
        state[5] = actionState;
        state[6] = animationId;
        state[7] = lastItemSlot;
        System.arraycopy(items, 0, state, 8, 3);
        System.arraycopy(attributes, 0, state, 11, 16);
        return state;
    }

    /**
     * Brings back a state from saveState (a checkpoint also brings back the inventory).
     */
    public final void restoreState(int[] state) {
        // state[0] (id) is not restored.
        x = state[1];
        y = state[2];
        flags = state[3];
        health = state[4];
        actionState = state[5];
        setAnimation(state[6]);
        System.arraycopy(state, 11, attributes, 0, 16);
        speedX = 0;
        speedY = 0;
        if (type == CHECKPOINT) {
            // The inventory is static, so it is written back only when this actor is a checkpoint.
            lastItemSlot = state[7];
            System.arraycopy(state, 8, items, 0, 3);
        }
    }

    /**
     * Reaction to an event 100..199 matching triggerId: a door opens (1), spikes arm (1) or
     * disarm (0), a decoration shows (1) or hides (0), a rock falls (1).
     */
    public final void trigger(int arg) {
        switch (type) {
            case DOOR:
                if (arg == 1) {
                    actionState = 0; // removed at its next update
                }
                break;
            case SPIKES:
                actionState = arg != 0 ? 1 : 0;
                // The spikes' animation id follows the state: 0 disarmed, 1 armed.
                setAnimation(actionState);
                break;
            case DECORATION:
                actionState = arg != 0 ? 1 : 0;
                break;
            case ROCK:
                if (arg != 0 && actionState == STANDING) {
                    startFall();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Behaviour for one frame. While time is frozen nothing moves, but the player still meets
     * pickups, items, checkpoints, zones and traps.
     */
    public final void update() {
        if (type == PLAYER) {
            updatePlayer();
            return;
        }
        // Time freeze stops only guards and rocks; flag 0x800000 stops any non-player actor.
        if (timeFrozen && (type == GUARD || type == ROCK) || (flags & 0x800000) != 0 || puppet) {
            return;
        }
        Actor player = playerActor;
        // A dead player, or one under script control, sets off no pickups, zones or traps.
        boolean alive = player.actionState != DEAD && (player.flags & 0x20000000) == 0;
        switch (type) {
            case DOOR:
                if (actionState == 0) {
                    GameScreen.setHint(100, 30); // door opened
                    GameScreen.unregisterActor(this);
                }
                break;
            case TRIGGER_ZONE:
            case POPUP_ZONE:
            case CAMERA_ZONE:
            case PIT:
                updateZone(player, alive);
                break;
            case SPIKES:
                if (actionState == 1 && alive && touchesPlayer(8, 6)) {
                    player.hurt(params[0] > 0 ? params[0] : 10, false);
                }
                break;
            case ROCK:
                updateRock(player, alive);
                break;
            case CHECKPOINT:
                if (actionState == 0 && alive && touchesPlayer(8, 24)) {
                    actionState = 1; // lit before the snapshot, so it stays lit
                    setAnimation(1);
                    GameScreen.setSpawnPoint(x >> 8, y >> 8, (player.flags & 1) != 0, params[0]);
                    GameScreen.setHint(97, 30); // checkpoint
                }
                break;
            case PICKUP:
                if (!timeFrozen) { // bobs
                    attributes[3]++;
                    // The offset swings between -3 and 3 units over 12 frames. For example, phase
                    // 3 gives sine(90) * 3 >> 8 = 3.
                    attributes[2] = sine(attributes[3] * 30) * 3 >> 8;
                }
                if (alive && touchesPlayer(6, 12)) {
                    if (params[0] == 0) {
                        player.health = Math.min(100, player.health + 25);
                    } else {
                        // Payload 0 restores health; anything else restores energy. Both get +25,
                        // capped at 100.
                        player.attributes[5] = Math.min(100, player.attributes[5] + 25);
                    }
                    if ((params[0] == 0 ? player.health : player.attributes[5]) == 100) {
                        GameScreen.setHint(params[0] == 0 ? 103 : 101, 30); // health or energy full
                    }
                    GameScreen.collectedCount++;
                    GameScreen.unregisterActor(this);
                }
                break;
            case ITEM:
                // Only three slots (0..2); with a full inventory the item stays in the world.
                if (alive && lastItemSlot < 2 && touchesPlayer(7, 16)) {
                    items[++lastItemSlot] = params[0];
                    GameScreen.setHint(99, 30); // item found
                    GameScreen.unregisterActor(this);
                }
                break;
            case GUARD:
                updateGuard(player, alive);
                break;
            default:
                break;
        }
    }

    /**
     * The player's frame: input, physics, ledges, poles, hazards.
     */
    private final void updatePlayer() {
        int[] a = attributes;
        // The hint fires only on the frame energy rises past 50.
        if (!powerFlag && a[5] >= 50) {
            GameScreen.setHint(102, 30); // power ready
        }
        powerFlag = a[5] >= 50;
        // The power countdown runs before the script check below, so it also expires while a
        // script holds the player.
        if (timeFrozen && --frozenTicks <= 0) {
            timeFrozen = false;
        }
        if ((flags & 0x20800000) != 0) {
            return; // frozen by or under control of a script
        }
        // Death is entered here but the frame goes on, so the DEAD case below still applies.
        if (health <= 0) {
            die(); // also when an event took the last health
        }
        int held = GameScreen.previousKeys;
        int pressed = GameScreen.newPresses;
        int tap = GameScreen.keyTapCount;
        if (tap == 4 || tap == 6) {
            GameScreen.keyTapCount = 0; // a double tap is used now or never
        }
        if (a[1] > 0) {
            a[1]--; // invulnerable
        }
        if (a[13] > 0) {
            a[13]--; // pause before the next grab
        }
        if (a[14] > 0 && --a[14] == 0) {
            flags &= ~0x40000; // sword put away
        }
        if ((pressed & KEY_POWER) != 0 && powerFlag && !timeFrozen && actionState != DEAD && actionState != CLIMBING) {
            // Using the power costs 50 energy and lasts POWER_FRAMES (55) frames.
            a[5] -= 50;
            powerFlag = a[5] >= 50;
            timeFrozen = true;
            frozenTicks = POWER_FRAMES;
            if (actionState == STANDING) {
                actionState = USING_POWER;
                speedX = 0;
                setAnimation(13);
            }
        }
        switch (actionState) {
            case HANGING:
                updateHanging(held, pressed);
                return;
            case CLIMBING:
                if (isAnimationFinished()) {
                    x = ledgeTopX(a[6]);
                    // A ledge row times 16 units puts the feet on the top edge of the ledge cell.
                    y = a[7] << 12;
                    flags &= ~0x80000;
                    clearHang();
                    actionState = STANDING;
                    setAnimation(idleAnimation());
                }
                return;
            case DEAD:
                speedX = 0;
                break;
            case STRIKING:
                speedX = 0;
                // The blow lands only on the first frame of the strike.
                if (++a[4] == 1) {
                    swingSword();
                }
                if (isAnimationFinished()) {
                    actionState = STANDING;
                }
                break;
            case HURT:
            case USING_POWER:
                speedX = 0;
                if (isAnimationFinished()) {
                    actionState = STANDING;
                }
                break;
            case ROLLING:
                // Rolling ends only where a standing body fits, so a roll under a low ceiling
                // carries on.
                if (isAnimationFinished() && !blocked(x, y, BODY)) {
                    actionState = STANDING;
                    speedX = 0;
                }
                break;
            case CROUCHING:
                speedX = 0;
                if ((held & (KEY_LEFT | KEY_RIGHT)) != 0) {
                    face((held & KEY_LEFT) != 0);
                }
                if (animationId == 12 && isAnimationFinished()) {
                    setAnimation(6);
                }
                if ((held & KEY_DOWN) == 0 && !blocked(x, y, BODY)) {
                    flags &= ~0x20000;
                    actionState = STANDING;
                    setAnimation(idleAnimation());
                }
                break;
            case AIRBORNE:
                if ((held & (KEY_LEFT | KEY_RIGHT)) != 0 && animationId != 3) { // steer a standing jump
                    face((held & KEY_LEFT) != 0);
                    speedX = facing() * WALK;
                }
                break;
            default:
                groundInput(held, pressed, tap);
                break;
        }
        int height = bodyHeight();
        // More than two rows below the map he dies and skips physics, so nothing falls forever.
        if ((y >> 12) > GameScreen.mapRows + 2) { // far below the map: lies still
            die();
            return;
        }
        // Speed is capped at MAX_FALL (12 units) per frame so a fall never passes through a
        // 16-unit cell.
        speedY = Math.min(speedY + GRAVITY, MAX_FALL);
        boolean onGround = (moveBody(height) & 2) != 0;
        if ((y >> 12) >= GameScreen.mapRows) {
            // Unlike the case above, physics has already run this frame.
            die(); // fell out of the map
        }
        if (actionState == AIRBORNE) {
            if (y < a[8]) {
                // a[8] keeps the highest point (smallest y) of the jump for land()'s fall damage.
                a[8] = y;
            }
            if (onGround) {
                land();
            } else {
                // A standing jump turns to the falling animation once it starts to descend.
                if (speedY > 0 && animationId == 2) {
                    setAnimation(4);
                }
                tryGrab();
            }
        } else if (!onGround && actionState != DEAD) { // walked or rolled off an edge
            flags &= ~0x20000;
            actionState = AIRBORNE;
            a[8] = y;
            setAnimation(4);
        }
        touchHazards(height);
    }

    /**
     * Input on the ground: sword, roll, jumps, crouch, walk, idle.
     */
    private final void groundInput(int held, int pressed, int tap) {
        int[] a = attributes;
        speedX = 0;
        // Fire is checked first, so a strike wins over every other key that frame.
        if ((pressed & KEY_FIRE) != 0) {
            actionState = STRIKING;
            a[4] = 0;
            flags |= 0x40000;
            // The sword stays drawn for 60 frames after each strike.
            a[14] = 60;
            setAnimation(7);
            return;
        }
        if (tap == 4 || tap == 6) { // double tap Left or Right
            face(tap == 4);
            actionState = ROLLING;
            speedX = facing() * ROLL;
            setAnimation(5);
            return;
        }
        boolean longLeft = (pressed & 2) != 0; // digit 1
        boolean longRight = (pressed & 8) != 0; // digit 3
        if ((pressed & KEY_UP) != 0 || longLeft || longRight) {
            actionState = AIRBORNE;
            a[8] = y;
            if (longLeft || longRight) {
                face(longLeft);
            }
            // The phone reports one key at a time, so Up pressed while walking is a long jump.
            if (longLeft || longRight || a[10] > 0 || (held & (KEY_LEFT | KEY_RIGHT)) != 0) {
                speedX = facing() * LONG_JUMP_X;
                speedY = LONG_JUMP_Y;
                setAnimation(3);
            } else {
                speedY = JUMP;
                setAnimation(2);
            }
            return;
        }
        if ((held & KEY_DOWN) != 0) {
            actionState = CROUCHING;
            flags |= 0x20000;
            setAnimation(6);
            return;
        }
        if ((held & (KEY_LEFT | KEY_RIGHT)) != 0) {
            face((held & KEY_LEFT) != 0);
            speedX = facing() * WALK;
            // a[10] stays above 0 for two idle frames after walking, which is what lets the next
            // Up become a long jump.
            a[10] = 2;
            if (animationId != 1) {
                setAnimation(1);
            }
            return;
        }
        if (a[10] > 0) {
            a[10]--;
        }
        int idle = idleAnimation();
        // The landing animation (11) plays to its end before idle takes over.
        if (animationId != idle && (animationId != 11 || isAnimationFinished())) {
            setAnimation(idle);
        }
    }

    /**
     * Hanging from a ledge or a pole: Up climbs (ledge) or leaps (pole), Down lets go.
     */
    private final void updateHanging(int held, int pressed) {
        int[] a = attributes;
        a[11]++;
        speedX = 0;
        speedY = 0;
        if (holdTarget != null) { // on a pole
            if ((held & (KEY_LEFT | KEY_RIGHT)) != 0) {
                face((held & KEY_LEFT) != 0);
            }
            if ((pressed & (KEY_UP | KEY_FIRE)) != 0) {
                letGo();
                speedX = facing() * LONG_JUMP_X;
                speedY = LONG_JUMP_Y;
                setAnimation(3);
            } else if ((pressed & KEY_DOWN) != 0) {
                letGo();
            }
            return;
        }
        if (a[6] < 0 && !tryGrab()) { // left hanging by a script: find the ledge
            letGo();
            return;
        }
        if ((pressed & KEY_DOWN) != 0) {
            letGo();
        } else if ((held & KEY_UP) != 0 && a[11] > 2 && !blocked(ledgeTopX(a[6]), a[7] << 12, BODY)) {
            actionState = CLIMBING;
            setAnimation(10);
        }
    }

    /**
     * While in the air: grabs a pole at hand height, or the top edge of a solid cell in front
     * with room above it.
     *
     * @return whether he now hangs
     */
    private final boolean tryGrab() {
        if (attributes[13] > 0) {
            return false;
        }
        int hands = (y >> 8) - BODY;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor pole = GameScreen.actors[i];
            int dx = (x - pole.x) >> 8;
            int dy = hands - (pole.y >> 8);
            // A pole is caught when it lies within 16 units sideways and 8 above to 4 below the
            // hands.
            if (pole.type == POLE && dx >= -16 && dx <= 16 && dy >= -8 && dy <= 4) {
                // The feet hang 30 units below the pole.
                y = pole.y + (30 << 8);
                holdTarget = pole;
                holdAnchor = this;
                startHang(-1, -1);
                attributes[12] = 1;
                return true;
            }
        }
        // The cell 8 units ahead of the feet facing right, or 9 facing left, at hand height.
        int col = ((x >> 8) + (facing() > 0 ? 8 : -9)) >> 4;
        int row = (hands + 8) >> 4;
        // The cell's top edge may be at most 4 units above the hands, and the cell above it must
        // be open.
        if ((row << 4) >= hands - 4 && solid(col, row) && !solid(col, row - 1)) {
            // The body spans x - 5 .. x + 4. Facing right, col * 16 - 5 puts its right edge just
            // left of the cell; facing left, col * 16 + 21 puts its left edge just right of it.
            // The feet go two cells below the cell's top.
            int hangX = (facing() > 0 ? (col << 4) - 5 : (col << 4) + 21) << 8;
            int hangY = ((row << 4) + 32) << 8;
            if (!blocked(hangX, hangY, BODY)) {
                x = hangX;
                y = hangY;
                startHang(col, row);
                return true;
            }
        }
        return false;
    }

    /**
     * Enters the hanging state (ledge cell col, row; -1 for a pole).
     */
    private final void startHang(int col, int row) {
        flags = flags & ~0x20000 | 0x80000;
        actionState = HANGING;
        speedX = 0;
        speedY = 0;
        attributes[6] = col;
        attributes[7] = row;
        attributes[11] = 0;
        setAnimation(63);
    }

    /**
     * Lets go of a ledge or pole: falling, with a short pause before the next grab.
     */
    private final void letGo() {
        flags &= ~0x80000;
        clearHang();
        holdTarget = null;
        holdAnchor = null;
        actionState = AIRBORNE;
        attributes[8] = y;
        // Six frames before tryGrab can catch anything again, so letting go does not regrab the
        // same ledge.
        attributes[13] = 6;
        setAnimation(4);
    }

    /**
     * Sets the hang bookkeeping to none.
     */
    private final void clearHang() {
        attributes[6] = -1;
        attributes[7] = -1;
        attributes[11] = -1;
        attributes[12] = -1;
    }

    /**
     * Where the player stands after climbing onto the ledge cell col (24.8).
     */
    private final int ledgeTopX(int col) {
        // The body ends up inside the ledge cell: units col * 16 + 1 .. + 10 facing right, or + 4
        // .. + 13 facing left.
        return (facing() > 0 ? (col << 4) + 6 : (col << 4) + 9) << 8;
    }

    /**
     * Landing: a fall of more than four cells hurts.
     */
    private final void land() {
        int drop = (y - attributes[8]) >> 8;
        actionState = STANDING;
        speedX = 0;
        setAnimation(11);
        // Only drops over 64 units (four cells) hurt: 80 units costs 31 health, 65 costs 16.
        if (drop > 64) {
            GameScreen.setShakeTicks(4);
            hurt(drop - 49, true);
        }
    }

    /**
     * Hurt by hazard cells under, beside or in the body.
     */
    private final void touchHazards(int height) {
        int left = ((x >> 8) - 5) >> 4;
        int right = ((x >> 8) + 4) >> 4;
        // Feet resting on a floor lie exactly on its top edge, so y >> 12 is the cell underfoot
        // and a hazard floor counts.
        for (int row = ((y >> 8) - height) >> 4; row <= y >> 12; row++) {
            for (int col = left; col <= right; col++) {
                if (GameScreen.getCellType(col, row) == 2) {
                    hurt(10, false);
                    // At most one hurt per frame, however many hazard cells touch.
                    return;
                }
            }
        }
    }

    /**
     * The sword's blow: hits a guard, a door or a lever in front.
     */
    private final void swingSword() {
        // The blow covers 24 by 20 units: from 2 units ahead of x facing right, or x - 26 .. x - 2
        // facing left, with its top 26 units above the feet.
        int left = (x >> 8) + (facing() > 0 ? 2 : -26);
        int top = (y >> 8) - 26;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor target = GameScreen.actors[i];
            if (target.type == GUARD && target.actionState != DEAD && target.overlaps(left, top, 24, 20, 7, BODY)) {
                target.health -= 10;
                if (target.health <= 0) {
                    target.health = 0;
                    target.actionState = DEAD;
                    target.setAnimation(4);
                } else {
                    target.actionState = HURT;
                    target.setAnimation(3);
                }
            } else if (target.type == DOOR && target.actionState != 0 && target.overlaps(left, top, 24, 20, 8, 32)) {
                // params[1] is the number of hits a door needs; 0 or less means swords only shake
                // it.
                if (target.params[1] > 0 && ++target.attributes[9] >= target.params[1]) {
                    target.actionState = 0;
                }
                GameScreen.setShakeTicks(2);
            } else if (target.type == LEVER && target.actionState == STANDING && target.overlaps(left, top, 24, 20, 8, 18)) {
                int need = target.params[2];
                // A lever with an item requirement uses up that item; without it nothing happens.
                if (need <= 0 || takeItem(need)) {
                    target.actionState = 0; // works once
                    target.setAnimation(7);
                    GameScreen.setHint(104, 30); // lever pulled
                    GameScreen.handleEvent(target.params[0], target.params[1]);
                }
            }
        }
    }

    /**
     * Takes an item icon out of the inventory.
     *
     * @return whether it was there
     */
    private static final boolean takeItem(int icon) {
        for (int i = 0; i <= lastItemSlot; i++) {
            if (items[i] == icon) {
                // Later slots shift down; the array value past the new last slot is left as it
                // was.
                for (int j = i; j < lastItemSlot; j++) {
                    items[j] = items[j + 1];
                }
                lastItemSlot--;
                return true;
            }
        }
        return false;
    }

    /**
     * Loses health (not while briefly invulnerable); at 0 he dies; a blow (stun) also stops him
     * for a moment.
     */
    private final void hurt(int damage, boolean stun) {
        if (attributes[1] > 0 || actionState == DEAD) {
            return;
        }
        health -= damage;
        // Fifteen frames of invulnerability follow any hurt.
        attributes[1] = 15;
        GameScreen.playSound(-1);
        if (health <= 0) {
            die();
        } else if (stun && (actionState == STANDING || actionState == CROUCHING || actionState == STRIKING)) {
            flags &= ~0x20000;
            actionState = HURT;
            setAnimation(8);
        }
    }

    /**
     * Death: action state 9 and the death animation, once.
     */
    private final void die() {
        if (actionState == DEAD) {
            return;
        }
        health = 0;
        actionState = DEAD;
        speedX = 0;
        // Clears the crouching (0x20000) and hanging (0x80000) bits.
        flags &= ~0xA0000;
        if (holdAnchor == this) {
            holdTarget = null;
            holdAnchor = null;
        }
        setAnimation(9);
    }

    /**
     * A zone: fires its event, shows its popup, points the camera or kills, while the player's
     * feet are in it.
     */
    private final void updateZone(Actor player, boolean alive) {
        int px = player.x >> 8;
        // The test point is 4 units above the feet.
        int py = (player.y >> 8) - 4;
        int left = x >> 8;
        int top = y >> 8;
        // Zone sizes are in map pixels and become units at 4/5. For example, 100 pixels gives 80
        // units.
        boolean inside = alive && px >= left && py >= top && px < left + params[0] * 4 / 5 && py < top + params[1] * 4 / 5;
        boolean wasInside = attributes[1] != 0;
        attributes[1] = inside ? 1 : 0;
        if (inside) {
            player.flags |= 0x100000;
            player.attributes[0] = 1;
        }
        switch (type) {
            case TRIGGER_ZONE:
                if (inside && !wasInside) {
                    // A one-shot zone removes itself before firing its event.
                    if (params[4] != 0) {
                        GameScreen.unregisterActor(this);
                    }
                    GameScreen.handleEvent(params[2], params[3]);
                }
                break;
            case POPUP_ZONE:
                if (inside && GameScreen.musicOn && GameScreen.popupTextId != params[2]) {
                    GameScreen.setPopupText(params[2]);
                } else if (!inside && wasInside) {
                    GameScreen.clearPopup();
                }
                break;
            case CAMERA_ZONE: // look at the point: it becomes the view's centre
                if (inside) {
                    GameScreen.freeCamera = true;
                    // 96 and 105 units are half the view (120 and about 131 pixels), so the point
                    // lands in the centre. For example, x 400 pixels gives 320 - 96 = 224 units.
                    GameScreen.freeCamX = (params[2] * 4 / 5 - 96) << 8;
                    GameScreen.freeCamY = (params[3] * 4 / 5 - 105) << 8;
                } else if (wasInside) {
                    GameScreen.freeCamera = false;
                }
                break;
            default: // pit
                if (inside) {
                    player.die();
                }
                break;
        }
    }

    /**
     * A rock: falls when the player passes under it, hurts him if it lands on him, then goes.
     */
    private final void updateRock(Actor player, boolean alive) {
        if (actionState == STANDING) {
            int dx = (player.x - x) >> 8;
            // A rock starts falling when the player is under it: within 12 units sideways and up
            // to 160 units (ten cells) below.
            if (alive && dx > -12 && dx < 12 && player.y > y && player.y - y < 160 << 8) {
                startFall();
            }
            return;
        }
        speedY = Math.min(speedY + GRAVITY, MAX_FALL);
        // The rock moves its whole speed at once, not through moveBody, and is removed on the
        // first frame it hits the player, lies in a solid cell, or reaches the map's bottom row.
        y += speedY;
        int row = y >> 12;
        if (alive && touchesPlayer(7, 13)) {
            player.hurt(25, true);
        } else if (row < GameScreen.mapRows && !solid(x >> 12, row)) {
            return;
        }
        GameScreen.setShakeTicks(6);
        GameScreen.unregisterActor(this);
    }

    /**
     * Starts a rock's fall.
     */
    private final void startFall() {
        actionState = AIRBORNE;
        speedY = 0;
        setAnimation(1);
    }

    /**
     * A guard: faces a player near him, walks up and strikes; dies and goes at 0 health.
     */
    private final void updateGuard(Actor player, boolean alive) {
        int[] a = attributes;
        if (actionState == DEAD) {
            if (isAnimationFinished()) {
                GameScreen.onEnemyKilled(params[1]);
                GameScreen.unregisterActor(this);
            }
            return;
        }
        if (a[13] > 0) {
            a[13]--;
        }
        speedX = 0;
        if (actionState == STRIKING) {
            // The blow lands on the strike's ninth frame.
            if (++a[4] == 9 && alive) {
                blow(player);
            }
            if (isAnimationFinished()) {
                actionState = STANDING;
                // Ten frames before the guard can strike again.
                a[13] = 10;
            }
        } else if (actionState == HURT) {
            if (isAnimationFinished()) {
                actionState = STANDING;
            }
        } else {
            int dx = (player.x - x) >> 8;
            int dy = (player.y - y) >> 8;
            int animation = 0;
            // A guard notices a player within 96 units sideways and 32 up or down.
            if (alive && dx > -96 && dx < 96 && dy > -32 && dy < 32) {
                face(dx < 0);
                if (dx > 18 || dx < -18) {
                    // Feet on a floor lie on its top edge, so y >> 12 is the floor row; a guard
                    // never walks off a ledge.
                    if (solid(((x >> 8) + facing() * 8) >> 4, y >> 12)) { // floor ahead
                        speedX = facing() << 8;
                        animation = 1;
                    }
                } else if (a[13] == 0) {
                    actionState = STRIKING;
                    a[4] = 0;
                    animation = 2;
                    setAnimation(2);
                }
            }
            if (animationId != animation) {
                setAnimation(animation);
            }
        }
        speedY = Math.min(speedY + GRAVITY, MAX_FALL);
        moveBody(BODY);
    }

    /**
     * A guard's blow lands: a player in reach is hurt unless he rolls or crouches facing him.
     */
    private final void blow(Actor player) {
        int reach = ((player.x - x) >> 8) * facing();
        int dy = (player.y - y) >> 8;
        // Reach counts only in front of the guard, up to 26 units; a rolling player always dodges.
        if (reach < 0 || reach > 26 || dy < -24 || dy > 20 || player.actionState == ROLLING) {
            return; // out of reach or dodged
        }
        if (player.actionState == CROUCHING && player.facing() != facing()) {
            player.setAnimation(12); // blocked
            return;
        }
        player.hurt(15, true);
    }

    /**
     * Moves the body by speedX, then speedY, a unit at a time, stopping at solid cells and
     * closed doors.
     *
     * @return bit 0 hit a wall, bit 1 landed, bit 2 hit the head
     */
    private final int moveBody(int height) {
        int result = 0;
        for (int axis = 0; axis < 2; axis++) {
            int left = axis == 0 ? speedX : speedY;
            while (left != 0) {
                // At most one unit per step, so no wall or floor thinner than the move is skipped.
                // x moves fully before y.
                int move = left > 256 ? 256 : left < -256 ? -256 : left;
                int nx = axis == 0 ? x + move : x;
                int ny = axis == 0 ? y : y + move;
                if (blocked(nx, ny, height)) {
                    if (axis == 0) {
                        // On a wall hit, speedX is kept, so a jump slides up the wall.
                        result |= 1; // speedX is kept: a jump slides up the wall
                    } else {
                        speedY = 0;
                        // Snaps y to a whole unit so the feet rest flush on the floor.
                        y &= ~0xFF;
                        result |= move > 0 ? 2 : 4;
                    }
                    break;
                }
                x = nx;
                y = ny;
                left -= move;
            }
        }
        return result;
    }

    /**
     * Whether a body with its feet at px, py (24.8) would overlap a solid cell or a closed door.
     */
    private final boolean blocked(int px, int py, int height) {
        int left = (px >> 8) - 5;
        int top = (py >> 8) - height;
        // The body is 10 units wide (px - 5 .. px + 4). Rows run from the head to the unit above
        // the feet, so the feet can rest on a cell's top edge.
        for (int row = top >> 4; row <= ((py >> 8) - 1) >> 4; row++) {
            for (int col = left >> 4; col <= (left + 9) >> 4; col++) {
                if (solid(col, row)) {
                    return true;
                }
            }
        }
        for (int i = 0; i < GameScreen.doorCount; i++) {
            Actor door = GameScreen.doorActors[i];
            // Closed doors block as 16-by-32-unit boxes. An actor never blocks itself.
            if (door != this && door.actionState != 0 && door.overlaps(left, top, 10, height, 8, 32)) {
                door.attributes[0] = 1; // pushed against
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a cell blocks: solid or hazard tiles, and the sides of the map.
     */
    private static final boolean solid(int col, int row) {
        int type = GameScreen.getCellType(col, row);
        // A negative type blocks only beside the map (col outside 0..mapCols - 1); above and below
        // the map stay open.
        return type == 1 || type == 2 || type < 0 && (col < 0 || col >= GameScreen.mapCols);
    }

    /**
     * Whether the box left, top, width, height (units) overlaps this actor's box (halfWidth each
     * side of x, height above y).
     */
    private final boolean overlaps(int left, int top, int width, int height, int halfWidth, int ownHeight) {
        int ax = x >> 8;
        int ay = y >> 8;
        // Strict comparisons: boxes that only share an edge do not overlap.
        return left + width > ax - halfWidth && left < ax + halfWidth && top + height > ay - ownHeight && top < ay;
    }

    /**
     * Whether the player's body overlaps this actor's box.
     */
    private final boolean touchesPlayer(int halfWidth, int height) {
        Actor player = playerActor;
        int h = player.bodyHeight();
        return overlaps((player.x >> 8) - 5, (player.y >> 8) - h, 10, h, halfWidth, height);
    }

    /**
     * Body height in units (lower while crouching or rolling).
     */
    private final int bodyHeight() {
        return (flags & 0x20000) != 0 || actionState == ROLLING ? LOW_BODY : BODY;
    }

    /**
     * 1 facing right, -1 facing left.
     */
    private final int facing() {
        return (flags & 1) != 0 ? -1 : 1;
    }

    /**
     * Faces left or right.
     */
    private final void face(boolean left) {
        flags = left ? flags | 1 : flags & ~1;
    }

    /**
     * Idle animation: 47 with the sword drawn, else 0.
     */
    private final int idleAnimation() {
        return (flags & 0x40000) != 0 ? 47 : 0;
    }

    /**
     * Whether this is one of the invisible zones.
     */
    private final boolean isZone() {
        return !puppet && (type == TRIGGER_ZONE || type == POPUP_ZONE || type == CAMERA_ZONE || type == PIT);
    }

    /**
     * The sprite drawn: sprite 0 for a puppet with flag 0x4000000; null none.
     */
    private final Sprite sprite() {
        int index = (flags & 0x4000000) != 0 ? 0 : spriteIndex;
        return index < 0 || GameScreen.uiSprites == null ? null : GameScreen.uiSprites[index];
    }

    /**
     * Frames of the current animation's steps, or null if there is none.
     */
    private final int[] steps() {
        Sprite sprite = sprite();
        if (sprite == null || sprite.animationFrames == null || animationId < 0 || animationId >= sprite.animationFrames.length) {
            return null;
        }
        int[] frames = sprite.animationFrames[animationId];
        // An animation with no steps counts as none, so animate and draw skip it and
        // isAnimationFinished reports true.
        return frames.length == 0 ? null : frames;
    }
}
