/*
 * Runs the game's actors as one pooled class whose integer type picks the behavior: the player,
 * enemies (types 1 to 7), breakable objects, pickups, projectiles, bombs, traps, floating text and
 * the menu. Positions and speeds are fixed point with 8 fractional bits. tick applies acceleration
 * and velocity and then hands off to the type's update routine. draw renders the current frame and
 * advances the animation timer. Animation data sits in static per-type tables that
 * initAnimationTables, loadSprites and loadAnimations fill before any sprite animates. Actors
 * share state through GameScreen.aSprite slots and statics such as player, the combo and
 * special-attack counters and the menu state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are pooled and reused. destroy ends with reset, which marks the sprite removed and
 * clears its state but keeps type, position and slot, so a reused sprite needs setType, a position
 * and an animation before it acts again.
 */
public final class Sprite {
    /**
     * One pixel is 256 units, so posX >> 8 gives pixels and a posX of 25600 is pixel 100.
     */
    public int posX;
    public int posY;
    /**
     * Depth line, kept apart from posY. savePrevY copies posY into it on idle ticks. getSpacing
     * compares it between two actors to decide whether they are close enough in depth to collide,
     * and syncChild places the child from it.
     */
    public int prevY;
    /**
     * readFrom and writeTo pack these as bits 1, 2, 4 and 8. Index 0 mirrors the drawing and
     * negates horizontal motion, and facingSign is -1 while it is set. Index 1 negates vertical
     * motion in updateOffsets. setFlag writes indexes 1 and 3 as a pair.
     */
    public boolean[] facing;
    /**
     * tick, onHit, isTargetable and checkHit switch on it, and it indexes every per-type animation
     * table, the HEALTH_TABLE column and the WEIGHTS entry.
     */
    public int type;
    /**
     * Index in GameScreen.aSprite, or -1 after setType. destroy hands the sprite back through
     * releaseSprite only when it is 0 or more, and spawn makes a type 0 sprite the player only in
     * that case.
     */
    public int slot;
    public static Sprite player;
    /**
     * Type 15 companion made by spawnChild and repositioned by syncChild after each update.
     * destroy removes it together with its owner, unless the owner is type 0.
     */
    public Sprite child = null;
    /**
     * spawn reads this for every type. On difficulty 1, for example, type 3 starts at 100 and type
     * 7 at 800, and column 0 holds 100 in each row.
     */
    public static final short[][] HEALTH_TABLE = {
            {100, 40, 45, 60, 45, 300, 400, 500, -1, -1, -1, -1, -1, -1, -1, -1},
            {100, 60, 65, 100, 65, 500, 600, 800, -1, -1, -1, -1, -1, -1, -1, -1},
            {100, 80, 90, 200, 90, 600, 800, 1000, -1, -1, -1, -1, -1, -1, -1, -1}
    };
    /**
     * Signed 16-bit value. onHit adds damage as a negative number, and hasNoHealth treats 0 or
     * less as dead.
     */
    public short health;
    /**
     * Set by reset. canTarget refuses a removed sprite, and hitAll skips every slot while this
     * sprite is removed.
     */
    public boolean removed;
    /**
     * Shared by all sprites. While it is set, draw stops advancing frames and updatePlayer returns
     * at once. Together with GameScreen.pauseMenuOpen it also stops tick for every type except 16.
     */
    public static boolean paused = false;
    /**
     * Per-tick speed and acceleration in the same fixed point as posX. updateOffsets loads them
     * from animOffsets when an animation starts. tick adds acceleration to speed and speed to
     * position, and the clamp methods zero them at the edges.
     */
    private int velX;
    private int velY;
    private int accX;
    private int accY;
    /**
     * Fifteen bytes per actor, all -1 after reset and filled from a level record by readFrom. Only
     * entries 0 to 2 are read. Entry 0 is an animation or mode for dropItems, chooseAction and
     * onHit, entry 1 is a pickup animation to drop, and entry 2 is the type of an actor to spawn
     * on death.
     */
    private byte carried[];
    public int action;
    private int prevAction;
    /**
     * Index of the current animation in this type's tables; setAnimation changes it and restarts
     * the frame counters. For type 16 it marks the menu as closed (0) or open (1) and is set
     * directly.
     */
    public int animState;
    /**
     * Frame number taken from the current step by getAnimFrame, used to pick the frameParts and
     * frameData entries. A value of -1 stops advanceFrame and getHitBox.
     */
    private int spriteFrame;
    /**
     * frameStep is the step within the animation. frameTick counts the ticks shown on that step
     * and is compared with the step's duration byte.
     */
    private int frameStep;
    private byte frameTick;
    /**
     * True when the last step's duration is 0. advanceFrame then holds the last step instead of
     * wrapping to step 0.
     */
    private boolean lastFrame;
    /**
     * Set when advanceFrame passes the last step and cleared only by setAnimation. Update code
     * therefore uses it as a finished-once signal, even for looping animations.
     */
    public boolean animEnded;
    /**
     * Cached left, top, right and bottom pixel offsets from the position. getHitBox refills it in
     * place and mirrors it for facing.
     */
    private byte[] hitBox;
    /**
     * Depth tolerance per type for getSpacing. Two actors can collide only when their prevY values
     * differ by less than 8 pixels times the larger weight: for example 32 pixels for the player
     * (2) against type 9 (4).
     */
    private static final byte[] WEIGHTS = {2, 1, 1, 1, 1, 3, 3, 3, 1, 4, 4, 3, 10, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Both count up in tick. stateTicks restarts at each setAnimation and totalTicks at each
     * setAction.
     */
    private int stateTicks;
    private int totalTicks;
    /**
     * setAction sets it to 0. For floating text, drawFloatText then sets the lifetime that
     * countdown decrements.
     */
    private int actionTimer;
    /**
     * Slot of the actor the player holds, or -1. Action 10 looks it up each tick through
     * GameScreen.spriteAt.
     */
    private int targetSlot;
    /**
     * Whether the current player attack has connected. When the attack ends, updatePlayer uses it
     * to advance comboCount or reset it to 0.
     */
    private static boolean hitFlag;
    /**
     * Step of the player's combo. choosePlayerAnimation turns any value other than 0, 1 or 2 back
     * to 0.
     */
    private static byte comboCount;
    /**
     * Consecutive ticks that bits 32, 1 and 2 of GameScreen.preKeys have been set. Each counter
     * returns to 0 on the first tick its bit is clear.
     */
    private static int fireHoldTicks;
    private static int rightHoldTicks;
    private static int leftHoldTicks;
    /**
     * Entries of MENU_MAIN, MENU_PAUSE and MENU_SUB index this array. The same values are the
     * codes selectMenuItem switches on.
     */
    private static final String[] MENU_LABELS = {"新游戏", "对战模式", "音效 开", "音效 关", "震动 开", "震动 关", "高分榜", "退出", "主菜单", "继续", "帮助", "关于", "简单", "普通", "困难"};
    /**
     * Position of the shown item in menuData. Only one label is drawn at a time, and left or right
     * wraps through the list.
     */
    private static int menuIndex = 0;
    private static byte[] menuData = null;
    /**
     * 0 shows MENU_MAIN, 1 MENU_SUB and 2 MENU_PAUSE. buildMenu returns without building for any
     * other value.
     */
    private static int menuState = 0;
    private static final byte[] MENU_MAIN = {0, 9, 2, 6, 10, 11, 7};
    private static final byte[] MENU_PAUSE = {9, 8, 2, 10, 7};
    private static final byte[] MENU_SUB = {12, 13, 14, 8};
    /**
     * Only type 17 sprites draw it.
     */
    private String floatText;
    /**
     * Four values per part for each image: source x, source y, width and height inside the
     * matching GameScreen.aImage entry.
     */
    private static short[][] partData;
    /**
     * Nine bytes per frame for each type. Byte 0 holds the low 6 flag bits, bytes 1 to 4 the box
     * getHitBox reads, and bytes 5 to 8 a second box.
     */
    private static byte[][] frameData;
    /**
     * Four bytes per drawn part for each type and frame: the part index, a flag byte (image index
     * in the top five bits, flips and transpose in the low three), and signed x and y offsets.
     */
    private static byte[][][] frameParts;
    /**
     * Pairs of frame number and duration in ticks for each type and animation. For example {4, 3,
     * 7, 2} shows frame 4 for 3 ticks and then frame 7 for 2.
     */
    private static byte[][][] animTimings;
    private static byte[][] animLengths;
    /**
     * Bits 1, 2, 4 and 8 enable velX, velY, accX and accY from animOffsets; any value left
     * disabled is 0.
     */
    private static byte[][] animFlags;
    /**
     * Four shorts per animation, starting at animState * 4, in the order velX, velY, accX, accY.
     */
    private static short[][] animOffsets;

    /**
     * Special-attack modes, switched on by collecting type 12 pickups. While bonusCount is above
     * 0, toggleLeft makes the player's attack animation 12 and toggleRight makes it 13.
     */
    public static boolean toggleRight = false;
    public static boolean toggleLeft = false;
    /**
     * Each throw through key bit 128 uses one. At 0, updatePlayer shows a message instead of
     * throwing.
     */
    public static byte bombs = 3;
    /**
     * Set by key bit 256 when the player has more than 10 health. The next attack then uses
     * animation 8 and clears it.
     */
    private static boolean bombQueued = false;
    /**
     * Hits left in the special mode. A pickup sets it to 5, each connecting attackNearest while a
     * mode is on takes one, and at 0 both modes switch off.
     */
    private static int bonusCount = 5;
    /**
     * Ticks counted by a trap after its idle animation has ended.
     */
    private int idleTicks = 0;
    /**
     * Set once a sliding type 10 has hurt the player.
     */
    private boolean hitPending = false;
    /**
     * Fixed left, top, right and bottom offsets for isNearPlayer: BOUNDS_A around the player and
     * BOUNDS_B around this object.
     */
    private static final byte[] BOUNDS_A = {-19, -9, 10, 0}, BOUNDS_B = {-21, -10, 18, 3};
    /**
     * Shared count of squeezes on the held actor. It returns to 0 when a later press breaks the
     * hold.
     */
    private static int retries = 0;
    /**
     * Keeps the stage 5 hint to a single showing.
     */
    public static boolean hintShown = false;
    /**
     * Time of the player's last hit in milliseconds, used by the 3-second rule in onHit.
     */
    private static long lastHitTime = 0;
    /**
     * One counter shared by all sprites. updatePlayer, updateFollower and updateBreakable each
     * count it up and reset it.
     */
    private static byte waitTicks = 0;
    /**
     * Set when the stage 0 type 5 dialog starts; dropItems clears it when that type dies.
     */
    public static boolean bonusActive = false;
    /**
     * Limits the stage 0 reinforcements to one spawn per Sprite object, since reset does not clear
     * it.
     */
    private boolean spawned = false;

    /**
     * Fields not set here keep Java defaults, so type and position are 0 until setType or
     * readFrom.
     */
    public Sprite() {
        facing = new boolean[4];
        stateTicks = 0;
        action = -1;
        prevAction = -1;
        totalTicks = 0;
        floatText = null;
        carried = new byte[15];
    }

    /**
     * Readies a pooled sprite for a new type: no slot, animation 0 and the setFlag(true) pair. It
     * loads no animation; setAnimation or spawn must follow.
     */
    public final void setType(int value) {
        slot = -1;
        type = value;
        animState = 0;
        setFlag(true);
    }

    /**
     * Reads one level record. After two skipped bytes come type, animation, the facing bits and
     * the carried count. Then X and Y follow as unsigned 16-bit pixels, shifted into fixed point,
     * then 8 skipped bytes and the carried bytes. A count of 0 or less copies nothing.
     */
    public final void readFrom(byte[] data, int offset) {
        offset += 2;
        type = data[offset++];
        animState = data[offset++];
        byte flags = data[offset++];
        facing[0] = (flags & 1) != 0;
        facing[1] = (flags & 2) != 0;
        facing[2] = (flags & 4) != 0;
        facing[3] = (flags & 8) != 0;
        if (facing[3] == false) {
            facing[3] = true;
        }
        byte carriedCount = data[offset++];
        posX = GameScreen.readUnsignedShort(data, offset) << 8;
        offset += 2;
        posY = GameScreen.readUnsignedShort(data, offset) << 8;
        offset += 2;
        offset += 8;
        if (carriedCount > 0) {
            System.arraycopy(data, offset, carried, 0, carriedCount);
        }
    }

    /**
     * Writes back readFrom's layout. It skips the first three bytes, so the stored type is
     * unchanged, and it skips the carried count. X and Y go in as pixels, high byte first: pixel
     * 300 is stored as 1 and 44. Carried bytes are not written.
     */
    public final void writeTo(byte[] data, int offset) {
        offset += 3;
        byte flags;
        data[offset++] = (byte) animState;
        flags = 0;
        if (facing[0]) {
            flags = 1;
        }
        if (facing[1]) {
            flags = (byte) (flags + 2);
        }
        if (facing[2]) {
            flags = (byte) (flags + 4);
        }
        if (facing[3]) {
            flags = (byte) (flags + 8);
        }
        data[offset++] = flags;
        offset++;
        int posX = this.posX >> 8;
        data[offset++] = (byte) (posX >> 8);
        data[offset++] = (byte) posX;
        int posY = this.posY >> 8;
        data[offset++] = (byte) (posY >> 8);
        data[offset] = (byte) posY;
    }

    /**
     * Changes animation only when frame is not -1 and is new, or force is set, so calling it every
     * tick does not restart a running animation. It resets the counters, loads the first frame,
     * box and motion, and marks lastFrame when the last step's duration is 0. An exception from a
     * bad index is printed, and the counters stay reset.
     */
    public final void setAnimation(int frame, boolean force) {
        if ((frame != -1) && ((frame != animState) || (force))) {
            stateTicks = 0;
            animEnded = false;
            animState = frame;
            frameStep = 0;
            frameTick = 0;
            try {
                spriteFrame = getAnimFrame(animState, frameStep, type);
                lastFrame = false;
                getHitBox();
                updateOffsets();
                int frameIndex = animLengths[type][animState] - 1;
                // With 3 steps, frameIndex is 2 and the last duration is read at index 1 + 2 * 2 =
                // 5.
                if (animTimings[type][animState][1 + (frameIndex * 2)] == 0) {
                    lastFrame = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Each of the four motion values is loaded only when its flag bit is set, and is 0 otherwise.
     * Horizontal values are negated while facing[0] is set and vertical ones while facing[1] is,
     * so a table speed of 512 moves a mirrored sprite 2 pixels left per tick.
     */
    private final void updateOffsets() {
        byte flags = animFlags[type][animState];
        accY = 0;
        accX = 0;
        velY = 0;
        velX = 0;
        if ((flags & 1) != 0) {
            velX = animOffsets[type][(0 + (animState * 4))];
            if (facing[0]) {
                velX = -velX;
            }
        }
        if ((flags & 2) != 0) {
            velY = animOffsets[type][(1 + (animState * 4))];
            if (facing[1]) {
                velY = -velY;
            }
        }
        if ((flags & 4) != 0) {
            accX = animOffsets[type][(2 + (animState * 4))];
            if (facing[0]) {
                accX = -accX;
            }
        }
        if ((flags & 8) != 0) {
            accY = animOffsets[type][(3 + (animState * 4))];
            if (facing[1]) {
                accY = -accY;
            }
        }
    }

    /**
     * Advances by one tick. When frameTick reaches the step's duration, the step moves on. Past
     * the last step it wraps to 0, or stays on the last when lastFrame is set, and animEnded is
     * set either way. With timings {4, 3, 7, 2}, frame 4 shows for 3 ticks, frame 7 for 2, then it
     * wraps.
     */
    private final void advanceFrame() {
        if (spriteFrame == -1) {
            return;
        }
        // A negative frameTick holds the current step.
        if (frameTick < 0) {
            return;
        }
        frameTick++;
        byte timing = animTimings[type][animState][1 + (frameStep * 2)];
        if (frameTick < timing) {
            return;
        }
        frameStep++;
        int frameIndex = animLengths[type][animState] - 1;
        if (frameStep > frameIndex) {
            frameStep = lastFrame ? frameIndex : 0;
            animEnded = true;
        }
        spriteFrame = getAnimFrame(animState, frameStep, type);
        getHitBox();
        frameTick = 0;
        return;
    }

    /**
     * Draws at the position minus the camera, mirrored while facing[0] is set, then advances the
     * animation unless paused, so drawing also drives animation timing. Type 17 text uses its
     * position with no camera offset, 24 pixels lower.
     */
    public final void draw(int cameraX, int cameraY) {
        try {
            if (type == 17) {
                GameScreen.drawChars(floatText, posX >> 8, (posY >> 8) + 24, GameScreen.screenGraphics, 2, 255, 255, 255, 0, 208, false, true);
                return;
            }
            drawFrame((posX >> 8) - cameraX, (posY >> 8) - cameraY, facing[0], false, spriteFrame, type);
            if (paused) {
                return;
            }
            advanceFrame();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Fills the cached box from bytes 1 to 4 of the current frame's record. While facing[0] is set
     * the box is mirrored around the x anchor, so a box from -10 to 6 becomes -6 to 10. With no
     * frame or no data, the previous values stay.
     */
    private final byte[] getHitBox() {
        if (hitBox == null) {
            hitBox = new byte[4];
        }
        try {
            // This local is the type's frame table; this.hitBox is the cached result being filled.
            byte[] hitBox = frameData[type];
            if ((spriteFrame == -1) || (hitBox == null) || (hitBox.length == 0)) {
                return this.hitBox;
            }
            this.hitBox[1] = hitBox[(1 + (spriteFrame * 9)) + 1];
            this.hitBox[3] = hitBox[(1 + (spriteFrame * 9)) + 3];
            if (facing[0]) {
                this.hitBox[0] = (byte) -hitBox[(1 + (spriteFrame * 9)) + 2];
                this.hitBox[2] = (byte) -hitBox[(1 + (spriteFrame * 9)) + 0];
            } else {
                this.hitBox[0] = hitBox[(1 + (spriteFrame * 9)) + 0];
                this.hitBox[2] = hitBox[(1 + (spriteFrame * 9)) + 2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.hitBox;
    }

    /**
     * Turning also negates speed and acceleration, so a moving sprite keeps moving the way it now
     * faces, and the box is mirrored again.
     */
    public final void setFacing(boolean state) {
        if (facing[0] != state) {
            facing[0] = state;
            velX = -velX;
            accX = -accX;
            getHitBox();
            return;
        }
    }

    /**
     * Two actors touch only when they are close in depth (getSpacing returns 0) and the other's
     * box, placed at its position, intersects this one's.
     */
    private final boolean overlaps(Sprite other) {
        if ((getSpacing(other, false) == 0) && overlapsBox(other.posX, other.posY, other.getHitBox(), 0)) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether box, placed at the pixel offset of (x, y) from this position, intersects this
     * sprite's box grown by margin on every side. A box with equal left and right never hits.
     * Example: another sprite 20 pixels right with box -5..5 against own -10..10 gives 15 > 10, no
     * hit; at 12 pixels, 7 <= 10 and 17 >= -10, so x overlaps.
     */
    private final boolean overlapsBox(int x, int y, byte[] box, int margin) {
        if (box[0] == box[2]) {
            return false;
        }
        byte[] ownBox = getHitBox();
        int offsetX = (x - posX) >> 8;
        int offsetY = (y - posY) >> 8;
        if (((offsetX + box[0]) <= (ownBox[2] + margin)) && ((offsetY + box[1]) <= (ownBox[3] + margin)) && ((offsetX + box[2]) >= (ownBox[0] - margin)) && ((offsetY + box[3]) >= (ownBox[1] - margin))) {
            return true;
        }
        return false;
    }

    /**
     * Activates a placed sprite. It restarts the animation, sets the depth line and starting
     * health, then sets up each type; a type 0 with a slot becomes player and GameScreen.focus.
     */
    public final void spawn() {
        setAnimation(animState, true);
        savePrevY();
        // Rows are indexed by GameScreen.difficulty (0 to 2, chosen in its menu) and columns
        // by type. Entries of -1 are for types that do not use this value.
        health = HEALTH_TABLE[GameScreen.difficulty][this.type];
        switch (this.type) {
            case 0: {
                if (slot >= 0) {
                    player = this;
                    GameScreen.focus = this;
                    spawnChild();
                    resetToIdle();
                }
                break;
            }
            // These cases have no break, so types 1, 4 and 5 get a child and then also run
            // setAction(0) with types 9 and 10.
            case 1:
            case 4:
            case 5: {
                spawnChild();
            }
            case 9:
            case 10: {
                setAction(0);
                break;
            }
            case 2:
            case 3: {
                spawnChild();
                // Types 2 and 3 placed with animation 3 start in action 3; the others start in
                // action 0.
                if (animState == 3) {
                    setAction(3);
                    break;
                }
                setAction(0);
                break;
            }
        }
        return;
    }

    /**
     * Only type 0 sprites are reset this way, hence column 0 of the table.
     */
    private final void resetToIdle() {
        health = HEALTH_TABLE[GameScreen.difficulty][0];
        setAction(0);
    }

    /**
     * Removes an actor. It destroys the child first (except the player's), drops loot and score,
     * writes the setFlag(false) pair, returns the slot and clears state. A type 0 sprite with a
     * slot is instead refilled and set idle, so it stays in play.
     */
    private void destroy() {
        if ((child != null) && (type != 0)) {
            child.destroy();
            child = null;
        }
        switch (type) {
            case 0: {
                if (slot >= 0) {
                    resetToIdle();
                    return;
                }
                break;
            }
        }
        dropItems();
        setFlag(false);
        if (slot >= 0) {
            GameScreen.releaseSprite(this);
        }
        reset();

    }

    /**
     * Drops and score on death. Type 9 drops a type 11 item with animation carried[0]. Types 1 and
     * 2 give 500 and types 3 and 4 give 1000, then may drop a type 12 item, a type 11 item and a
     * new actor. Type 5 gives 2000, as do type 6 in stage 4 and type 7 in stage 6. Type 5 sets
     * awaitingContinue in stage 0, and types 6 and 7 set it in those stages.
     */
    private final void dropItems() {
        Sprite acqdSpr;
        if ((this.type == 9) && (carried[0] > 0)) {
            acqdSpr = GameScreen.acquireSprite(11);
            if (acqdSpr != null) {
                acqdSpr.setAnimation(carried[0], false);
                acqdSpr.posX = this.posX;
                acqdSpr.posY = this.posY;
                acqdSpr.prevY = this.posY;
            }
        }
        if ((this.type == 1) || (this.type == 2) || (this.type == 3) || (this.type == 4)) {
            if (this.type <= 2) {
                GameScreen.score = GameScreen.score + 500;
            } else {
                GameScreen.score = GameScreen.score + 1000;
            }
            if (carried[0] > 0) {
                acqdSpr = GameScreen.acquireSprite(12);
                if (acqdSpr != null) {
                    // Type 12 animations are carried[0] minus 2, so 2 drops animation 0, which
                    // turns on toggleLeft in handleItem, and 3 drops animation 1.
                    acqdSpr.setAnimation(carried[0] - 2, false);
                    acqdSpr.posX = this.posX;
                    acqdSpr.posY = this.posY;
                    acqdSpr.prevY = this.posY;
                }
            }
            if (carried[1] > 0) {
                acqdSpr = GameScreen.acquireSprite(11);
                if (acqdSpr != null) {
                    acqdSpr.setAnimation(carried[1], false);
                    acqdSpr.posX = this.posX;
                    acqdSpr.posY = this.posY;
                    acqdSpr.prevY = this.posY;
                }
            }
            if (carried[2] > 0) {
                // carried[2] is a type number. The new actor enters 22 pixels right of
                // GameScreen.minX and carries a type 11 drop with animation 5 (a roll below 50 of
                // 0 to 100) or 6. handleItem turns those into 50 or 20 health once that actor dies
                // in turn.
                acqdSpr = GameScreen.acquireSprite(carried[2]);
                if (acqdSpr != null) {
                    acqdSpr.carried[1] = (GameScreen.randomRange(0, 100) < 50) ? (byte) 5 : (byte) 6;
                    acqdSpr.posX = (GameScreen.minX + 22) << 8;
                    acqdSpr.posY = this.posY;
                    acqdSpr.prevY = this.posY;
                }
            }
        }
        if (this.type == 5) {
            if (GameScreen.stage == 0) {
                GameScreen.awaitingContinue = true;
                bonusActive = false;
            }
            GameScreen.score += 2000;
        }
        if ((GameScreen.stage == 4) && (this.type == 6)) {
            GameScreen.awaitingContinue = true;
            GameScreen.score += 2000;
        }
        if ((GameScreen.stage == 6) && (this.type == 7)) {
            GameScreen.awaitingContinue = true;
            GameScreen.score += 2000;
        }
    }

    /**
     * Takes a free pool slot for a type 15 companion. When no slot is free, child is left
     * unchanged.
     */
    private final void spawnChild() {
        int slotIndex;
        if ((slotIndex = GameScreen.findFreeSprite()) >= 0) {
            child = GameScreen.aSprite[slotIndex];
            child.setType(15);
            child.setAnimation(0, true);
        }
    }

    /**
     * Places a type 13 bomb 90 pixels along facingSign and 10 pixels up. Action 1 hands it to
     * updateBomb, which plays animation 1 and then the blast.
     */
    private final void fireBomb() {
        int slotIndex;
        if ((slotIndex = GameScreen.findFreeSprite()) >= 0) {
            Sprite bomb = GameScreen.aSprite[slotIndex];
            bomb.setType(13);
            bomb.posX = this.posX + (90 << 8) * facingSign();
            bomb.posY = this.posY - (10 << 8);
            bomb.setAction(1);
        }
    }

    /**
     * Holds the child at the same x, 2 pixels above prevY. During player animation 10 or animation
     * 5 of types 1 to 6, it shows animation 1 and shifts 15 pixels: against facingSign for the
     * player, along it for the others.
     */
    private final void syncChild() {
        if (this.child == null) {
            return;
        }
        this.child.posX = this.posX;
        this.child.prevY = this.prevY - (2 << 8);
        this.child.posY = this.child.prevY;
        if (((this.type == 0) && (this.animState == 10)) || ((this.type >= 1) && (this.type <= 6) && (this.animState == 5))) {
            this.child.posX += (15 << 8) * ((this.type == 0) ? -facingSign() : facingSign());
            this.child.setAnimation(1, false);
        } else {
            this.child.setAnimation(0, false);
        }
    }

    /**
     * Writes facing[1] and facing[3] as an opposite pair: true gives (false, true) and false gives
     * (true, false).
     */
    private final void setFlag(boolean flag) {
        if (flag) {
            this.facing[1] = false;
            this.facing[3] = true;
        } else {
            this.facing[1] = true;
            this.facing[3] = false;
        }
    }

    /**
     * Counts ticks, stops speeds at edges for types 0 to 7 before moving, applies acceleration and
     * then velocity, and hands off to the type's routine. Clamping first means a speed that would
     * carry an actor past an edge is cut to 0 on that same tick. Type 15 has no case, so a child
     * moves only through syncChild.
     */
    public final void tick() {
        // When the pause menu is open and the game is paused, only the menu actor (type 16) keeps
        // ticking.
        if ((GameScreen.pauseMenuOpen) && (paused) && (type != 16)) {
            return;
        }
        stateTicks++;
        totalTicks++;
        updateBounds();
        velX += accX;
        velY += accY;
        posX += velX;
        posY += velY;
        switch (type) {
            // Type 8 is removed once left of GameScreen.minX, or while GameScreen.direction is
            // negative once it is more than 58 pixels past cameraX + 176.
            case 8: {
                if (posX < (GameScreen.minX << 8)) {
                    destroy();
                }
                if ((GameScreen.direction < 0) && (posX > ((GameScreen.cameraX + 176 + 58) << 8))) {
                    destroy();
                    return;
                }
                break;
            }
            case 11:
            case 12: {
                handleItem();
                return;
            }
            case 16: {
                updateMenu();
                return;
            }
            case 9:
            case 10: {
                updateBreakable();
                return;
            }
            case 0: {
                updatePlayer();
                return;
            }
            case 13: {
                updateBomb();
                return;
            }
            case 14: {
                updateTrap();
                return;
            }
            case 17: {
                countdown();
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                updateFollower();
                return;
            }
        }
        return;
    }

    /**
     * Contact damage dealt by this actor. It first hits any type 9 or 10 it touches for 5. If it
     * also touches a targetable player, the first contact only puts the player in action 13, and
     * later contacts while the player stays in action 13 deal damage. Example: a type 5 touching
     * an idle player sets action 13, and the next contact takes 8 health.
     */
    private final void checkHit() {
        int totalHit = 25;
        for (int i = 0; i < totalHit; i++) {
            Sprite target = GameScreen.aSprite[i];
            if (((target.type == 9) || (target.type == 10)) && (target.canTarget(this))) {
                target.onHit(-5, this);
            }
        }
        int damage;
        if (player.isTargetable() && (overlaps(player))) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 12:
                case 14:
                    if (player.action == 13) {
                        damage = 0;
                        switch (type) {
                            case 1:
                                damage = 10;
                                break;
                            case 2:
                            case 3:
                            case 4:
                                damage = 4;
                                break;
                            case 5:
                                damage = 8;
                                break;
                            case 6:
                                damage = 9;
                                break;
                            case 7:
                                damage = 10;
                                break;
                            case 10:
                                // This flag stops updateBreakable from calling checkHit again, so a
                                // sliding type 10 hurts the player only once.
                                hitPending = true;
                                damage = 10;
                                break;
                            case 12:
                                damage = 3;
                                break;
                            case 14:
                                damage = 1;
                                break;
                        }
                        player.onHit(-damage, this);
                        return;
                    }
                    player.setAction(13);
                    break;
            }
        }
        return;
    }

    /**
     * Restarts the action timers and records the previous action. For the player or types 1 to 7
     * it then picks an animation through choosePlayerAnimation or chooseAction; other types only
     * store the action.
     */
    private final void setAction(int act) {
        totalTicks = 0;
        prevAction = action;
        this.action = act;
        actionTimer = 0;
        switch (type) {
            case 0:
                choosePlayerAnimation();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                chooseAction();
                break;
        }
        return;
    }

    /**
     * Keeps x between 30 pixels right of GameScreen.minX and cameraX + 146. A move further out
     * from past a limit is ignored, and a move that would cross a limit stops at it. Example: with
     * minX 0 and posX at pixel 35, moveX(-12 << 8) leaves it at pixel 30.
     */
    private final void moveX(int offset) {
        if ((offset < 0) && (posX < ((GameScreen.minX + 30) << 8))) {
            return;
        }
        if ((offset > 0) && (posX > ((GameScreen.cameraX + 176 - 30) << 8))) {
            return;
        }
        if ((offset < 0) && (posX + offset < ((GameScreen.minX + 30) << 8))) {
            posX = ((GameScreen.minX + 30) << 8);
            return;
        }
        if ((offset > 0) && (posX + offset > ((GameScreen.cameraX + 176 - 30) << 8))) {
            posX = ((GameScreen.cameraX + 176 - 30) << 8);
            return;
        }
        posX += offset;
    }

    /**
     * Picks an enemy animation for the new action. Action 1 is the hit reaction, and its slide and
     * animation depend on the player's current attack. Action 3 picks an attack by type and
     * distance. Action 6 walks along facingSign at 2 pixels per tick.
     */
    private final void chooseAction() {
        int playerAnim;
        switch (action) {
            case 0: {
                setAnimation(0, false);
                return;
            }
            case 1: {
                playerAnim = player.animState;
                if (this.type == 7) {
                    moveX((10 * facingSign()) << 8);
                    setAnimation(4, false);
                    return;
                }
                // The player's attack animation and step set the slide. For example, player
                // animation 3 pushes 15 pixels with animation 5, while animation 5 counts only
                // after its first step. When nothing matches, the animation does not change.
                if ((playerAnim == 2) && (player.frameStep > 1)) {
                    moveX((12 * facingSign()) << 8);
                    setAnimation(5, false);
                    return;
                }
                if ((playerAnim == 5) && (player.frameStep > 0)) {
                    moveX((9 * facingSign()) << 8);
                    setAnimation(4, false);
                    return;
                }
                if ((playerAnim == 6) && (player.frameStep > 0)) {
                    moveX((10 * facingSign()) << 8);
                    setAnimation(4, false);
                    return;
                }
                if (((playerAnim == 12) || (playerAnim == 13) || (playerAnim == 8)) && (player.frameStep > 1)) {
                    moveX((12 * facingSign()) << 8);
                    setAnimation(5, false);
                    return;
                }
                if (playerAnim == 3) {
                    moveX((15 * facingSign()) << 8);
                    setAnimation(5, false);
                    return;
                }
                return;
            }
            case 2: {
                setAnimation(5, false);
                return;
            }
            case 3: {
                // Type 1 uses a set carried[0] as its attack animation. Type 6 past 150 pixels
                // uses 2, type 3 between 20 and 50 pixels uses 3, and type 7 uses 3 only on a roll
                // below 10 of 0 to 100. All others pick 2 or 3 on a roll against 50.
                if ((this.type == 1) && (carried[0] > 0)) {
                    setAnimation(carried[0], false);
                    return;
                }
                int distance = horizontalDistance(player);
                if ((this.type == 6) && (distance > 150)) {
                    setAnimation(2, false);
                    return;
                }
                if ((this.type == 3) && (distance > 20) && (distance < 50)) {
                    setAnimation(3, false);
                    return;
                }
                if (this.type == 7) {
                    setAnimation((GameScreen.randomRange(0, 100) < 10) ? 3 : 2, false);
                    return;
                }
                setAnimation((GameScreen.randomRange(0, 100) < 50) ? 2 : 3, false);
                return;
            }
            case 6: {
                setAnimation(1, false);
                velX = 512 * facingSign();
                return;
            }
        }
        return;
    }

    /**
     * Picks the player's animation for a new action. Action 1 lunges with animation 2 at 7 pixels
     * per tick along facingSign. Action 4 chooses the attack in priority order: key bit 0x1000 or
     * 0x40 gives animation 3 and sets the facing, then a queued bomb attack gives 8, then an
     * active special mode gives 12 or 13, then the combo.
     */
    private final void choosePlayerAnimation() {
        int animState;
        switch (action) {
            case 0: {
                animState = 0;
                setAnimation(animState, false);
                return;
            }
            case 1: {
                setAnimation(2, false);
                velX = (256 * 7) * facingSign();
                return;
            }
            case 13: {
                setAnimation(0, false);
                return;
            }
            case 10: {
                setAnimation(0, false);
                return;
            }
            case 4: {
                if ((GameScreen.keys & 0x1000) != 0) {
                    setAnimation(3, false);
                    setFacing(false);
                    return;
                } else if ((GameScreen.keys & 0x40) != 0) {
                    setAnimation(3, false);
                    setFacing(true);
                    return;
                }
                if (bombQueued) {
                    setAnimation(8, false);
                    bombQueued = false;
                    return;
                }

                if (bonusCount <= 0) {
                    toggleRight = false;
                    toggleLeft = false;
                }
                if ((toggleLeft) && (bonusCount > 0)) {
                    setAnimation(12, false);
                    return;
                } else if ((toggleRight) && (bonusCount > 0)) {
                    setAnimation(13, false);
                    return;
                }

                // The new attack starts unconnected. Counts 0 and 2 use animation 5 and count 1
                // uses 6, so three connecting attacks in a row play 5, 6, 5; any other count
                // returns to 0 with 5.
                hitFlag = false;
                if (comboCount == 0) {
                    animState = 5;
                    setAnimation(animState, false);
                    return;
                } else if (comboCount == 1) {
                    animState = 6;
                    setAnimation(animState, false);
                    return;
                } else if (comboCount == 2) {
                    animState = 5;
                    setAnimation(animState, false);
                    return;
                }
                comboCount = 0;
                animState = 5;
                setAnimation(animState, false);
            }
        }
        return;
    }

    /**
     * Applies damage, a negative amount, from attacker and reacts by this type. A living
     * non-player target first turns to face the attacker. A player attacking in animation 8 loses
     * 1 health for each hit it lands.
     */
    private void onHit(int damage, Sprite attacker) {
        if (!hasNoHealth() && this.type != 0) {
            faceTarget(attacker);
        }
        if ((attacker.type == 0) && (attacker.animState == 8)) {
            attacker.health--;
        }
        health = (short) (health + damage);
        int attackerType = attacker.type;
        switch (this.type) {
            // The player turns toward an attacker of types 1 to 7 and is pushed away from it.
            // Example: an attacker to the left sets facing[0], facingSign is -1, and moveX(-15 *
            // 256 * -1) pushes the player 15 pixels right. Sliding type 10, type 12 projectiles,
            // type 14 traps and type 5 in animation 3 each have a fixed reaction.
            case 0: {
                if ((attackerType > 0) && (attackerType < 8)) {
                    this.setFacing(attacker.posX <= this.posX);
                }
                GameScreen.playSound(1);
                long sinceLastHit = System.currentTimeMillis() - lastHitTime;
                lastHitTime = System.currentTimeMillis();
                if ((attackerType == 10) && (attacker.animState == 4)) {
                    setAction(13);
                    setAnimation(14, false);
                    moveX(-12 * 256 * facingSign());
                    return;
                } else if ((attackerType == 12)) {
                    setAction(13);
                    setAnimation(9, false);
                    attacker.destroy();
                    return;
                } else if ((attackerType == 14)) {
                    setAction(13);
                    setAnimation(14, false);
                    moveX(-12 * 256 * facingSign());
                    return;
                } else if ((attackerType == 5) && (attacker.animState == 3)) {
                    moveX(-8 * 256 * facingSign());
                    setAnimation(16, false);
                    return;
                } else if (sinceLastHit > 3000) {
                    moveX(-15 * 256 * facingSign());
                    return;
                } else if (GameScreen.randomRange(0, 100) < 70) {
                    moveX(-20 * 256 * facingSign());
                    setAnimation(10, false);
                    return;
                }
                moveX(-15 * 256 * facingSign());
                setAnimation(9, false);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7: {
                // Blasts (type 13 animation 2), sliding type 10 and firing traps push the enemy 12
                // pixels with animation 6. After faceTarget, facingSign points away from the
                // attacker, so moving along it moves away. Any other hit goes through reactToHit.
                // Either way the enemy becomes GameScreen.lastHitEnemy.
                if (((attackerType == 13) && (attacker.animState == 2)) ||
                        ((attackerType == 10) && (attacker.animState == 4)) ||
                        ((attackerType == 14) && (attacker.animState == 1))
                        ) {
                    setAction(1);
                    setAnimation(6, false);
                    moveX((12 * facingSign()) << 8);
                    GameScreen.lastHitEnemy = this;
                    return;
                }
                reactToHit();
                GameScreen.lastHitEnemy = this;
                return;
            }
            case 5: {
                if (((attackerType == 13) && (attacker.animState == 2)) ||
                        ((attackerType == 10) && (attacker.animState == 4)) ||
                        ((attackerType == 14) && (attacker.animState == 1))
                        ) {
                    setAction(1);
                    setAnimation(6, false);
                    moveX((12 * facingSign()) << 8);
                    GameScreen.lastHitEnemy = this;
                    return;
                }
                reactToHit();
                GameScreen.lastHitEnemy = this;
                return;
            }
            // A type 10 with carried[0] 3 starts a countdown (action 3). With carried[0] 2, a hit
            // by anything but the player starts a slide (action 2). Otherwise an idle or sliding
            // one breaks: prevY moves 100 pixels so getSpacing keeps it from touching anything,
            // and it plays animation 1.
            case 10: {
                if ((this.type == 10) && (carried[0] == 3)) {
                    setAction(3);
                    return;
                }
                if ((attackerType == 0) || (this.type != 10) || (carried[0] != 2)) {
                    if ((action == 0) || (action == 2)) {
                        prevY += (100 << 8);
                        GameScreen.playSound(0);
                        setAction(1);
                        if ((this.type == 9) &&
                                ((animState == 0) || (animState == 2))) {
                            setAnimation(animState + 1, false);
                            return;
                        } else if ((this.type == 10) && ((animState == 0) || (animState == 2))) {
                            setAnimation(1, false);
                            return;
                        }
                    }
                    return;
                }
                setAction(2);
                return;
            }
            // Type 9 breaks in the same way, stepping from animation 0 to 1 or from 2 to 3.
            case 9: {
                if ((action == 0) || (action == 2)) {
                    prevY += (100 << 8);
                    GameScreen.playSound(0);
                    setAction(1);
                    if ((this.type == 9) && ((animState == 0) || (animState == 2))) {
                        setAnimation(animState + 1, false);
                        return;
                    } else if ((this.type == 10) && ((animState == 0) || (animState == 2))) {
                        setAnimation(1, false);
                        return;
                    }
                }
                return;
            }
        }
        return;
    }

    /**
     * Whether attacks and contacts can reach this actor now. The player is immune in animations 8
     * and 10. Enemies are immune in action 2 and in some animations: 5 for types 1, 2 and 5, and 4
     * for types 3 and 4. Types without a case, such as 8, 15, 16 and 17, are never targetable.
     */
    private final boolean isTargetable() {
        boolean targetable = false;
        switch (type) {
            case 0: {
                targetable = (animState != 8) && (animState != 10);
                break;
            }
            case 13:
            case 12:
            case 11:
            case 10:
            case 9:
            case 14: {
                targetable = true;
                break;
            }
            case 1:
            case 5:
            case 2: {
                targetable = (animState != 5) && (action != 2);
                break;
            }
            case 3:
            case 4: {
                targetable = (animState != 4) && (action != 2);
                break;
            }
            case 6:
            case 7: {
                targetable = (action != 2);
                break;
            }
        }
        return targetable;
    }

    /**
     * Enemies are stopped at both the side and depth limits. The player is stopped only at the
     * sides; its up and down limits apply when updatePlayer sets its vertical speed.
     */
    private final void updateBounds() {
        switch (this.type) {
            case 5:
            case 6:
            case 7:
            case 4:
            case 3:
            case 2:
            case 1: {
                updateMoving();
                return;
            }
            case 0: {
                clampHorizontal();
                return;
            }
        }
        return;
    }

    /**
     * this is the candidate and other is the one reaching for it. The result is false for a
     * removed sprite, for itself, for the player or any type 0, for an untargetable state, and
     * when the two do not overlap.
     */
    private final boolean canTarget(Sprite other) {
        if ((removed) || (this == other) || (this == player) || (type == 0) || (!isTargetable()) || (!overlaps(other))) {
            return false;
        }
        return true;
    }

    /**
     * Player attack. It hits the first sprite in slot order 0 to 24 that can be targeted and lies
     * on the side the player faces, or at the same x, for damage points. It returns whether
     * something was hit and records that in hitFlag for the combo.
     */
    private final boolean attackNearest(int damage) {
        for (int i = 0; i < 25; i++) {
            Sprite other = GameScreen.aSprite[i];
            if (((player.facingSign() >= 0) || (player.posX >= other.posX))
                    && ((player.facingSign() <= 0) || (player.posX <= other.posX)) && (other.canTarget(this))) {
                if (toggleRight || toggleLeft) {
                    bonusCount--;
                    if (bonusCount == 0) {
                        toggleRight = false;
                        toggleLeft = false;
                    }
                }
                other.onHit(-damage, this);
                hitFlag = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Area damage. Each overlapping, targetable sprite in the 25 slots takes damage, including the
     * player unless it is in animation 8 or 10. Unlike attackNearest it does not stop at the first
     * hit.
     */
    private final void hitAll(int damage) {
        for (int i = 0; i < 25; i++) {
            Sprite other = GameScreen.aSprite[i];
            if ((removed) || (this == other) || (!other.isTargetable()) || (!overlaps(other))) {
                continue;
            }
            other.onHit(-damage, this);
        }
        return;
    }

    /**
     * Returns the prevY difference in fixed point when the two are too far apart in depth to
     * collide, and 0 otherwise. The limit is 8 pixels times the larger WEIGHTS entry, or the
     * other's alone when requireSameType is set. It is 64 pixels when one is type 0 and this
     * sprite is in animation 8. Example: the player against type 9 at 40 pixels apart gives 40 <<
     * 8, and at 20 apart gives 0.
     */
    private final int getSpacing(Sprite other, boolean requireSameType) {
        if (other == null) {
            return 0;
        }
        int delta = prevY - other.prevY;
        int spacing = WEIGHTS[other.type];
        if (!requireSameType) {
            spacing = Math.max(WEIGHTS[this.type], WEIGHTS[other.type]);
        }
        if (((type == 0) || (other.type == 0)) && (animState == 8)) {
            spacing = 8;
        }
        if (Math.abs(delta) >> 8 >= 8 * spacing) {
            return delta;
        }
        return 0;
    }

    private final void setTarget(Sprite other) {
        targetSlot = other.slot;
        return;
    }

    /**
     * Marks the sprite removed and clears it for reuse. setAction(-1) runs before animState is
     * cleared; neither choose method has a case for -1, so no animation is started.
     */
    public final void reset() {
        for (int i = 0; i < 4; i++) {
            facing[i] = false;
        }
        // reset() leaves type, position, slot and child unchanged. Callers set those after
        // acquiring the slot.
        for (int i = 0; i < 15; i++) {
            carried[i] = -1;
        }
        floatText = null;
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        targetSlot = -1;
        health = -1;
        setAction(-1);
        animState = -1;
        stateTicks = 0;
        action = -1;
        prevAction = -1;
        removed = true;
    }

    /**
     * Turns speeds and offsets into directions: -1 while facing[0] is set, else 1.
     */
    private final int facingSign() {
        if (isFacingLeft()) {
            return -1;
        }
        return 1;
    }

    /**
     * Decides whether the player may hold this actor, and starts it walking off if so. It is false
     * when the facing signs agree and this actor is on the side opposite the one the player faces.
     * Otherwise types 1 to 7 switch to action 6 and return true, while all other types return
     * false.
     */
    private final boolean checkPursuit() {
        boolean result = false;
        if ((facingSign() * player.facingSign() >= 0)
                && ((player.facingSign() >= 0) || (player.posX - posX <= 0))
                && ((player.facingSign() <= 0) || (player.posX - posX >= 0))) {
            return false;
        }
        switch (this.type) {
            case 6:
            case 7:
            case 5:
            case 4:
            case 3:
            case 2:
            case 1: {
                setAction(6);
                result = true;
                break;
            }
            case 10:
            case 9: {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Sets facing[0] when other is to the right. For enemies this makes facingSign point away from
     * other, which is why they approach with -facingSign.
     */
    private final void faceTarget(Sprite other) {
        this.setFacing(other.posX > this.posX);
        return;
    }

    private final boolean hasNoHealth() {
        if (health <= 0) {
            return true;
        }
        return false;
    }

    private final void savePrevY() {
        prevY = posY;
        return;
    }

    /**
     * Unsigned pixel distance in x. verticalDistance below is signed and positive when this posY
     * is the larger.
     */
    private final int horizontalDistance(Sprite other) {
        return Math.abs(posX - other.posX) >> 8;
    }

    private final int verticalDistance(Sprite other) {
        return (posY - other.posY) >> 8;
    }

    private final boolean isFacingLeft() {
        return this.facing[0];
    }

    /**
     * Only speed pointing further out is stopped, so an actor already past a limit can still move
     * back.
     */
    private final void clampVertical() {
        // maxWalkY is the lower limit and minWalkY the upper limit for vertical travel.
        // The same pair limits the player's up and down movement.
        if ((velY > 0) && ((posY >> 8) > GameScreen.maxWalkY)) {
            velY = 0;
            accY = 0;
        } else if ((velY < 0) && ((posY >> 8) < GameScreen.minWalkY)) {
            velY = 0;
            accY = 0;
        }
        return;
    }

    /**
     * Keeps actors 22 pixels inside the 176-pixel range starting at cameraX, the same width
     * drawMenu clips to. As with clampVertical, only outward speed is cut.
     */
    private final void clampHorizontal() {
        if ((velX > 0) && ((posX >> 8) > ((GameScreen.cameraX + 176) - 22))) {
            velX = 0;
            accX = 0;
        } else if ((velX < 0) && ((posX >> 8) < (GameScreen.cameraX + 22))) {
            velX = 0;
            accX = 0;
        }
        return;
    }

    /**
     * Pickups and projectiles; off-screen ones are removed. Type 12 in animation 3 or 4 is a
     * thrown projectile that hurts through checkHit and flies at 6 or 10 pixels per tick against
     * its facingSign. Action 1, set by grabPickup, applies the item and removes it.
     */
    private final void handleItem() {
        if ((posX < (GameScreen.minX << 8)) || (posX > ((GameScreen.cameraX + 176) << 8))) {
            destroy();
            return;
        }
        if ((this.type == 12) && (animState == 3)) {
            checkHit();
            velX = -6 * 256 * facingSign();
            return;
        } else if ((this.type == 12) && (animState == 4)) {
            checkHit();
            velX = -10 * 256 * facingSign();
            return;
        }
        if (action == 1) {
            // Type 11 animations 0 to 3 add score and 4 to 6 add health. Type 12 animations 0 and
            // 1 switch on a special mode with 5 hits.
            if (this.type == 11) {
                switch (animState) {
                    case 0: {
                        GameScreen.score += 5000;
                        break;
                    }
                    case 1: {
                        GameScreen.score += 2000;
                        break;
                    }
                    case 2: {
                        GameScreen.score += 1000;
                        break;
                    }
                    case 3: {
                        GameScreen.score += 500;
                        break;
                    }
                    case 4: {
                        player.health = (short) (player.health + 100);
                        break;
                    }
                    case 5: {
                        player.health = (short) (player.health + 50);
                        break;
                    }
                    case 6: {
                        player.health = (short) (player.health + 20);
                        break;
                    }
                }
            } else if (this.type == 12) {
                switch (animState) {
                    case 0: {
                        toggleRight = false;
                        toggleLeft = true;
                        bonusCount = 5;
                        break;
                    }
                    case 1: {
                        toggleRight = true;
                        toggleLeft = false;
                        bonusCount = 5;
                        break;
                    }
                }
            }

            // Every difficulty's row in HEALTH_TABLE starts at 100, so this caps the player at that
            // difficulty's starting health.
            if (player.health > HEALTH_TABLE[GameScreen.difficulty][0]) {
                player.health = 100;
            }
            destroy();
        }
        return;
    }

    /**
     * Bomb. It stays on its depth line. Animation 1 plays once, then animation 2 sounds on step 1
     * and deals 40 to everything overlapping on each tick from step 3, until it ends and the bomb
     * is removed. A bomb in any other animation is switched to 1.
     */
    private final void updateBomb() {
        savePrevY();
        switch (action) {
            case 0:
                return;
            case 1: {
                if (animState == 1) {
                    if (animEnded) {
                        setAnimation(2, false);
                    }
                } else if (animState == 2) {
                    // Step 1 with frameTick 0 holds for one tick only, so the sound plays once.
                    if ((frameStep == 1) && (frameTick == 0)) {
                        GameScreen.playSound(2);
                    }
                    if (animEnded) {
                        destroy();
                    }
                    if (frameStep > 2) {
                        hitAll(40);
                        return;
                    }
                } else {
                    setAnimation(1, false);
                }
                break;
            }
        }
        return;
    }

    /**
     * Trap, removed off-screen like type 8. Once its idle animation has ended it counts ticks, and
     * when the count passes 40 it fires animation 1. That animation hurts the player through
     * checkHit and deals 16 to everything overlapping on each tick until it ends.
     */
    private final void updateTrap() {
        if (posX < (GameScreen.minX << 8)) {
            destroy();
            return;
        }
        if ((GameScreen.direction < 0) && (posX > ((GameScreen.cameraX + 176 + 58) << 8))) {
            destroy();
            return;
        }
        if (animState == 0) {
            if (animEnded) {
                idleTicks++;
            }
            if (idleTicks > 40) {
                setAnimation(1, false);
                idleTicks = 0;
                return;
            }
        } else if (animState == 1) {
            checkHit();
            hitAll(16);
            if (animEnded) {
                setAnimation(0, false);
            }
        }
        return;
    }

    /**
     * Breakable objects, removed off-screen like traps. Action 0 blocks the player, 1 plays the
     * break and is removed when it ends, 2 slides with growing speed, and 3 counts down and
     * explodes.
     */
    private final void updateBreakable() {
        if (posX < (GameScreen.minX << 8)) {
            destroy();
            return;
        }
        if ((GameScreen.direction < 0) && (posX > ((GameScreen.cameraX + 176 + 58) << 8))) {
            destroy();
            return;
        }
        switch (action) {
            case 0: {
                // Blocks the player's movement toward this object without moving the player
                int playerX = player.posX;
                int playerY = player.posY;
                int playerPrevY = player.prevY;
                // The player is moved by one tick of its speed to test where it is heading. Only
                // the speed component pointing toward this object is zeroed, and a player in
                // action 1 or 5 passes through.
                player.posX += player.velX;
                player.posY += player.velY;
                if ((isNearPlayer()) && (player.action != 1)
                        && (player.action != 5)) {
                    if (((player.posX > posX) && (player.velX < 0))
                            || ((player.posX < posX) && (player.velX > 0))) {
                        player.velX = 0;
                    }
                    if (((player.prevY > prevY) && (player.velY < 0))
                            || ((player.prevY < prevY) && (player.velY > 0))) {
                        player.velY = 0;
                    }
                }
                // Restoring the saved values leaves the changed speed as the only effect of the
                // test.
                player.posX = playerX;
                player.posY = playerY;
                player.prevY = playerPrevY;
                break;
            }
            case 1: {
                if (animEnded) {
                    destroy();
                }
                break;
            }
            case 2: {
                setAnimation(2, false);
                // Each tick adds 1 pixel per tick of speed against facingSign, so after 5 ticks
                // the slide has gained 5 pixels per tick.
                velX += -2 * 128 * facingSign();
                // Once the slide has hurt the player, checkHit is no longer called for it.
                if (hitPending) {
                    break;
                }
                checkHit();
                return;
            }
            case 3: {
                if (animState == 3) {
                    if (animEnded) {
                        waitTicks++;
                    }
                    // The explosion starts once the shared counter passes 20 after animation 3 has
                    // ended. Animation 4 then deals 16 to everything overlapping on each tick
                    // until it is removed.
                    if (waitTicks > 20) {
                        setAnimation(4, false);
                        waitTicks = 0;
                        return;
                    }
                } else if (animState == 4) {
                    if ((frameStep == 1) && (frameTick == 0)) {
                        GameScreen.playSound(2);
                    }
                    if (animEnded) {
                        destroy();
                    }
                    hitAll(16);
                    return;
                } else if ((animState != 3) && (animState != 4)) {
                    setAnimation(3, false);
                    return;
                }
                break;
            }
        }
        return;
    }

    /**
     * Uses fixed boxes rather than frame boxes. Example: the player 25 pixels right overlaps
     * horizontally, since 25 - 19 = 6 <= 18 and 25 + 10 = 35 >= -21; at 40 pixels, 21 > 18, so it
     * does not.
     */
    private final boolean isNearPlayer() {
        int playerX = player.posX;
        int playerY = player.posY;
        int boundsA = (playerX - posX) >> 8;
        int boundsB = (playerY - posY) >> 8;
        if (((boundsA + BOUNDS_A[0]) <= BOUNDS_B[2]) && ((boundsB + BOUNDS_A[1]) <= BOUNDS_B[3])
                && ((boundsA + BOUNDS_A[2]) >= BOUNDS_B[0]) && ((boundsB + BOUNDS_A[3]) >= BOUNDS_B[1])) {
            return true;
        }
        return false;
    }

    /**
     * Player logic per tick, driven by bits of GameScreen.preKeys and GameScreen.keys. It handles
     * the stage 5 hint and the death sequence, then the current action, and places the child at
     * the end unless it returns early.
     */
    private final void updatePlayer() {
        int nextAction;
        if (paused) {
            return;
        }
        // In pixels: x from 656 to 704 or from 706 to 752, with y above 160. Key bit 4 inside this
        // area sets GameScreen.sectionChange.
        if ((GameScreen.stage == 5)
                && (((posX > 167936) && (posX < 180224)) || ((posX > 180736) && (posX < 192512))) && (posY < 40960)) {
            if (!hintShown) {
                drawFloatText("按向上键上楼！", 20, 50, 30);
                hintShown = true;
            }
            if ((GameScreen.keys & 4) != 0) {
                GameScreen.sectionChange = true;
            }
        }
        // Death: animation 17 plays, then after 11 counts past its end a life is taken and
        // animation 18 starts. After a second wait full health returns, and on the next tick this
        // branch is left.
        if (hasNoHealth()) {
            if (animState == 17) {
                if (animEnded) {
                    waitTicks++;
                }
                if (waitTicks > 10) {
                    GameScreen.life--;
                    if (GameScreen.life >= 0) {
                        drawFloatText("失去1生命力！", 20, 50, 30);
                    }
                    waitTicks = 0;
                    setAnimation(18, false);
                }
                return;
            }
            if (animState == 18) {
                if (animEnded) {
                    waitTicks++;
                }
                if (waitTicks > 10) {
                    health = HEALTH_TABLE[GameScreen.difficulty][0];
                    waitTicks = 0;
                }
                return;
            }
        }
        // Example: left held for 7 ticks makes leftHoldTicks 7, so the walk becomes animation 4 at
        // 8 pixels per tick instead of animation 1 at 4.
        fireHoldTicks = (GameScreen.preKeys & 32) != 0 ? fireHoldTicks + 1 : 0;
        leftHoldTicks = (GameScreen.preKeys & 1) != 0 ? leftHoldTicks + 1 : 0;
        rightHoldTicks = (GameScreen.preKeys & 2) != 0 ? rightHoldTicks + 1 : 0;
        switch (action) {
            case 0: {
                savePrevY();
                // While walking, the player first tries to grab a suitable enemy, unless it has
                // just left a hold (previous action 10).
                if (((animState == 1) || (animState == 4)) && (prevAction != 10) && (findTarget())) {
                    break;
                } else if ((animState == 1) && (velY == 0) && !animEnded) {
                    break;
                } else if ((GameScreen.preKeys & 1) != 0) {
                    nextAction = leftHoldTicks > 6 ? 4 : 1;
                    setAnimation(nextAction, false);
                    // Setting the edge bit here makes choosePlayerAnimation pick dash animation 3
                    // and face the same way as the movement.
                    if ((GameScreen.keys & 32) != 0) {
                        GameScreen.keys |= 64;
                        setAction(4);
                        break;
                    }
                    // velX is set from the old facing, and setFacing just after flips it when the
                    // facing changes, so the speed ends up pointing the new way.
                    if (velX == 0) {
                        velX = (animState == 1 ? (256 * 4) : (256 * 8)) * facingSign();
                    }
                    setFacing(true);
                    break;
                } else if ((GameScreen.preKeys & 2) != 0) {
                    nextAction = rightHoldTicks > 6 ? 4 : 1;
                    setAnimation(nextAction, false);
                    if ((GameScreen.keys & 32) != 0) {
                        GameScreen.keys |= 0x1000;
                        setAction(4);
                        break;
                    }
                    if (velX == 0) {
                        velX = (animState == 1 ? (256 * 4) : (256 * 8)) * facingSign();
                    }
                    setFacing(false);
                    break;
                } else if ((GameScreen.preKeys & 4) != 0) {
                    if ((GameScreen.keys & 32) != 0) {
                        nextAction = 0;
                        setAnimation(nextAction, false);
                        break;
                    }
                    setAnimation(1, false);
                    // Up moves 4 pixels per tick toward minWalkY and gets no speed once past it.
                    // Down below does the same toward maxWalkY.
                    velY = (posY >> 8) > GameScreen.minWalkY ? -(256 * 4) : 0;
                    break;
                } else if ((GameScreen.preKeys & 8) != 0) {
                    if ((GameScreen.keys & 32) != 0) {
                        nextAction = 0;
                        setAnimation(nextAction, false);
                        break;
                    }
                    setAnimation(1, false);
                    velY = (posY >> 8) < GameScreen.maxWalkY ? 256 * 4 : 0;
                    break;
                } else if ((GameScreen.preKeys & 32) != 0) {
                    // Fire collects a pickup in reach with animation 11, or else starts an attack.
                    if (grabPickup()) {
                        setAnimation(11, false);
                        break;
                    }
                    setAction(4);
                    break;
                } else if (((GameScreen.preKeys & 256) != 0) && (player.health > 10)) {
                    // The resulting animation 8 attack costs 1 health for each hit, through onHit.
                    bombQueued = true;
                    setAction(4);
                    break;
                } else if (((GameScreen.keys & 64) != 0) || ((GameScreen.keys & 0x1000) != 0)) {
                    setAction(4);
                    break;
                } else if ((GameScreen.keys & 512) != 0) {
                    setFacing(false);
                    setAction(1);
                    break;
                } else if ((GameScreen.keys & 16) != 0) {
                    setFacing(true);
                    setAction(1);
                    break;
                } else if ((GameScreen.keys & 128) != 0) {
                    if (bombs <= 0) {
                        drawFloatText("携带炸弹已经用完！", 20, 50, 30);
                        break;
                    }
                    setAnimation(15, false);
                    bombs--;
                    fireBomb();
                    break;
                }
                setAnimation(0, false);
                break;
            }
            case 1: {
                // The lunge hits for 3 from step 1 until animation 2 ends; any other animation
                // returns the player to idle.
                if ((animState == 2) && (animEnded)) {
                    setAction(0);
                    break;
                } else if ((animState == 2) && (frameStep > 0)) {
                    attackNearest(3);
                    break;
                } else if (animState != 2) {
                    setAction(0);
                    break;
                }
                break;
            }
            case 4: {
                switch (animState) {
                    case 6: {
                        // Each tick on step 0 rolls separately for the 100-point bonus.
                        if ((frameStep == 0) && (GameScreen.randomRange(0, 100) < 30)) {
                            drawFloatText("酷！获得双连击加分！", 20, 50, 30);
                            GameScreen.score += 100;
                        }
                        if (frameStep == 2) {
                            posX += (8 * 256) * facingSign();
                        }
                        if (frameStep > 0) {
                            attackNearest(4);
                        }
                        break;
                    }
                    case 5: {
                        if (frameStep > 0) {
                            attackNearest(3);
                        }
                        break;
                    }
                    case 3: {
                        attackNearest(2);
                        break;
                    }
                    case 8: {
                        if (frameStep > 0) {
                            attackNearest(10);
                        }
                        break;
                    }
                    case 12:
                    case 13: {
                        if (frameStep > 1) {
                            attackNearest(20);
                        }
                        break;
                    }
                }

                // Example: a connecting first attack raises comboCount to 1, so the next attack
                // uses animation 6; a miss resets it to 0.
                if (animEnded) {
                    comboCount = (byte) (hitFlag ? (comboCount + 1) : 0);
                    setAction(0);
                    break;
                }
                break;
            }
            case 10: {
                // The held actor is let go as soon as it is no longer a type 1 in action 6.
                Sprite npc = GameScreen.spriteAt(targetSlot);
                if ((npc != null) && (!npc.isAttacking())) {
                    releaseTarget(npc);
                }
                switch (animState) {
                    case 0: {
                        if (GameScreen.consumeCancel()) {
                            setAction(1);
                            syncChild();
                            return;
                        }
                        // Fire squeezes for 4 with animation 7, up to three times. The next press,
                        // or one on an actor under 3 health, releases it into a combo finisher
                        // (comboCount 2). The key bit on the facingSign side also releases it.
                        if ((GameScreen.keys & 32) != 0) {
                            if ((retries > 2) || (npc.health < 3)) {
                                releaseTarget(npc);
                                retries = 0;
                                comboCount = 2;
                                setAction(4);
                                break;
                            }
                            setAnimation(7, false);
                            retries++;
                            npc.onHit(-4, this);
                            break;
                        } else if (((facingSign() > 0) && ((GameScreen.keys & 2) != 0))
                                || ((facingSign() < 0) && ((GameScreen.keys & 1) != 0))) {
                            releaseTarget(npc);
                            syncChild();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (animEnded) {
                            setAnimation(0, false);
                        }
                        syncChild();
                        return;
                    }
                    case 1: {
                        if (animEnded) {
                            setAnimation(0, false);
                        }
                        break;
                    }
                    case 7: {
                        if (animEnded) {
                            setAction(0);
                        }
                        break;
                    }
                }
                // Each case that breaks out of the switch reaches this call, so the action becomes
                // 0; only the returns above skip it.
                setAction(0);
                break;
            }
            // Hurt state. When stagger animation 9, 10, 16 or 14 ends the player returns to action
            // 0, or collapses with animation 17 at 0 health. In animation 0 it keeps action 13
            // while taking the same inputs as action 0, so checkHit keeps treating contacts as
            // damage.
            case 13: {
                if (((animState == 9) || (animState == 10) || (animState == 16) || (animState == 14)) && (animEnded)) {
                    setAction(0);
                    if (hasNoHealth()) {
                        setAnimation(17, false);
                        break;
                    }
                }
                // These animations return to 0 when they finish.
                if (((animState == 1) || (animState == 4) || (animState == 15) || (animState == 11)) && (animEnded)) {
                    setAnimation(0, false);
                    break;
                } else if (animState == 0) {
                    if ((GameScreen.preKeys & 1) != 0) {
                        nextAction = leftHoldTicks > 6 ? 4 : 1;
                        setAnimation(nextAction, false);
                        if ((GameScreen.keys & 32) != 0) {
                            GameScreen.keys |= 64;
                            setAction(4);
                            break;
                        }
                        if (velX == 0) {
                            velX = (animState == 1 ? (256 * 4) : (256 * 8)) * facingSign();
                        }
                        setFacing(true);
                        break;
                    } else if ((GameScreen.preKeys & 2) != 0) {
                        nextAction = rightHoldTicks > 6 ? 4 : 1;
                        setAnimation(nextAction, false);
                        if ((GameScreen.keys & 32) != 0) {
                            GameScreen.keys |= 0x1000;
                            setAction(4);
                            break;
                        }
                        if (velX == 0) {
                            velX = (animState == 1 ? (256 * 4) : (256 * 8)) * facingSign();
                        }
                        setFacing(false);
                        break;
                    } else if ((GameScreen.preKeys & 4) != 0) {
                        if ((GameScreen.keys & 32) != 0) {
                            setAnimation(0, false);
                            break;
                        }
                        setAnimation(1, false);
                        velY = (posY >> 8) > GameScreen.minWalkY ? -(256 * 4) : 0;
                        break;
                    } else if ((GameScreen.preKeys & 8) != 0) {
                        if ((GameScreen.keys & 32) != 0) {
                            setAnimation(0, false);
                            break;
                        }
                        setAnimation(1, false);
                        velY = (posY >> 8) < GameScreen.maxWalkY ? (256 * 4) : 0;
                        break;
                    } else if ((GameScreen.preKeys & 32) != 0) {
                        if ((grabPickup())) {
                            setAnimation(11, false);
                            break;
                        }
                        setAction(4);
                        break;
                    } else if (((GameScreen.preKeys & 256) != 0) && (player.health > 10)) {
                        bombQueued = true;
                        setAction(4);
                        break;
                    } else if (((GameScreen.keys & 64) != 0) || ((GameScreen.keys & 0x1000) != 0)) {
                        setAction(4);
                        break;
                    } else if ((GameScreen.keys & 512) != 0) {
                        setFacing(false);
                        setAction(1);
                        break;
                    } else if ((GameScreen.keys & 16) != 0) {
                        setFacing(true);
                        setAction(1);
                        break;
                    } else if ((GameScreen.keys & 128) != 0) {
                        if (bombs > 0) {
                            setAnimation(15, false);
                            bombs--;
                            fireBomb();
                            break;
                        }
                        drawFloatText("携带炸弹已经用完！", 20, 50, 30);
                        break;
                    }
                }
                break;
            }
        }
        syncChild();
        return;
    }

    /**
     * Collects the first type 11 or 12 sprite in slot order that the player overlaps by setting
     * its action to 1; handleItem applies it on its own next tick.
     */
    private final boolean grabPickup() {
        for (int i = 0; i < 25; i++) {
            Sprite s = GameScreen.aSprite[i];
            if (((s.type != 11) && (s.type != 12)) || (!s.canTarget(this))) {
                continue;
            }
            s.setAction(1);
            return true;
        }
        return false;
    }

    /**
     * Only a type 1 in action 6 counts, which makes it the one kind of actor the player can keep
     * holding.
     */
    private final boolean isAttacking() {
        if ((type == 1) && (action == 6)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the first targetable sprite that checkPursuit accepts, turns it toward the player,
     * stores its slot and enters the hold (action 10). checkPursuit itself switches that sprite to
     * action 6.
     */
    private final boolean findTarget() {
        for (int i = 0; i < 25; i++) {
            Sprite s = GameScreen.aSprite[i];
            if (!s.canTarget(this) || !s.checkPursuit()) {
                continue;
            }
            turnToPlayer(s);
            setTarget(s);
            setAction(10);
            return true;
        }
        return false;
    }

    private static void turnToPlayer(Sprite target) {
        target.faceTarget(player);
    }

    /**
     * Clears the held slot and returns the player to idle. target is only checked for null.
     */
    private final void releaseTarget(Sprite target) {
        if (target == null) {
            return;
        }
        targetSlot = -1;
        setAction(0);
        return;
    }

    /**
     * Enemy logic for types 1 to 7. It spawns the stage 0 reinforcements, retreats while the
     * player is dying, and otherwise runs the action: 0 choose a move, 1 recover from a hit, 2
     * die, 3 attack, 6 walk off.
     */
    private final void updateFollower() {
        int strength;
        if ((!spawned) && (GameScreen.stage == 0) && (this.type == 5)
                && (health < 100)) {
            // Both appear 50 pixels (200 * 64 units) ahead of this actor in x, at pixel rows 152
            // and 184.
            Sprite f1 = GameScreen.acquireSprite(1);
            if (f1 != null) {
                f1.posX = this.posX + 200 * 64;
                f1.posY = 152 * 256;
            }
            Sprite f2 = GameScreen.acquireSprite(2);
            if (f2 != null) {
                f2.posX = this.posX + 200 * 64;
                f2.posY = 184 * 256;
            }
            spawned = true;
        }
        // While the player plays death animation 17 or 18, every enemy walks at 2 pixels per tick
        // along facingSign.
        if ((player.animState == 17) || (player.animState == 18)) {
            setAnimation(1, false);
            velX = 512 * facingSign();
            return;
        }
        switch (action) {
            case 3: {
                // Outside the active part of attack animation 2 or 3, nothing hurts. After
                // animation 1 ends the shared counter rises, and after 5 counts the enemy returns
                // to idle.
                if (((animState != 2) && (animState != 3)) || (frameStep <= 0)) {
                    if ((this.type == 7) && (animState == 3)
                            && (frameStep == 1) && (frameTick == 0)) {
                        strength = GameScreen.randomRange(0, 100);
                        Sprite fist = GameScreen.acquireSprite(strength < 50 ? 3 : 4);
                        if (fist != null) {
                            fist.carried[1] = (byte) (strength < 50 ? 5 : 6);
                            fist.posX = (GameScreen.minX + 22) << 8;
                            fist.posY = this.posY;
                            fist.prevY = this.posY;
                        }
                    }
                    if ((animState == 1) && (animEnded)) {
                        waitTicks++;
                    }
                    if (waitTicks > 4) {
                        waitTicks = 0;
                        setAction(0);
                    }
                    break;
                }
                // Type 3 throws on step 2 of animation 3, and types 6 and 7 on step 1 of animation
                // 2. Each throws once per attack, since frameTick is 0 only on a step's first
                // tick. The projectile takes the thrower's facing and starts 29 pixels along
                // -facingSign, toward the player, and handleItem keeps it flying that way.
                if ((this.type == 3) && (animState == 3)
                        && (frameStep == 2) && (frameTick == 0)) {
                    Sprite img = GameScreen.acquireSprite(12);
                    if (img != null) {
                        img.setFacing(isFacingLeft());
                        img.posX = this.posX + (facingSign() * -29 * 256);
                        img.posY = this.posY + (-28 * 256);
                        img.prevY = img.posY;
                        img.setAnimation(3, true);
                    }
                }
                if (((this.type == 6) || (this.type == 7)) && (animState == 2)
                        && (frameStep == 1) && (frameTick == 0)) {
                    Sprite img = GameScreen.acquireSprite(12);
                    if (img != null) {
                        img.setFacing(isFacingLeft());
                        img.posX = this.posX + (facingSign() * -29 * 256);
                        img.posY = this.posY + (-35 * 256);
                        img.prevY = img.posY;
                        img.setAnimation(4, true);
                    }
                }
                // Contact damage applies on every tick of the active part. When the attack ends
                // the enemy walks off, and a player standing in action 13 with animation 0 returns
                // to action 0, so its next contact only sets action 13 again.
                checkHit();
                if (animEnded) {
                    setAnimation(1, false);
                    velX = facingSign() * 512;
                    if ((player.action == 13) && (player.animState == 0)) {
                        player.setAction(0);
                    }
                }
                break;
            }
            case 6: {
                // Walks off until 22 pixels from the range clampHorizontal uses, then turns to
                // attack; otherwise it goes idle when the walk animation ends.
                if (((velX > 0) && ((posX >> 8) > ((GameScreen.cameraX + 176) - 22)))
                        || ((velX < 0) && ((posX >> 8) < (GameScreen.cameraX + 22)))) {
                    setAction(3);
                    break;
                } else if (animEnded) {
                    setAction(0);
                    break;
                }
                break;
            }
            case 2: {
                // The stage 0 type 5 starts dialog 1 once, on its first step, instead of dying at
                // once. Other dying enemies are removed when the animation ends.
                if ((GameScreen.stage == 0) && (this.type == 5) && (!bonusActive) && (frameStep == 0)) {
                    bonusActive = true;
                    GameScreen.dialogIndex = 1;
                    GameScreen.stateTimer = 0;
                    break;
                } else if (animEnded) {
                    destroy();
                }
                break;
            }
            case 1: {
                if (((animState == 4) || (animState == 5) || (animState == 6)) && (animEnded)) {
                    setAction(0);
                    break;
                }
                break;
            }
            case 0: {
                // Example: at 40 pixels with level depth and the player in animation 0, no earlier
                // rule applies, so 25 < 40 < 50 sends the enemy into action 3. Past 50 pixels it
                // walks toward the player at 2 pixels per tick.
                savePrevY();
                int distance = horizontalDistance(player);
                int vertical = verticalDistance(player);
                // GameScreen.lastHitEnemy holds the follower that was hit most recently. The others
                // realign vertically or move off so that they do not crowd it.
                if ((GameScreen.lastHitEnemy != null) && (GameScreen.lastHitEnemy != this)) {
                    if (Math.abs(vertical) > 3) {
                        setAnimation(1, false);
                        velX = 0;
                        velY = vertical < 0 ? (256 * 2) : -(256 * 2);
                    } else if (distance < 25) {
                        setAnimation(1, false);
                        velX = -facingSign() * (256 * 2);
                        velY = 0;
                    }
                }
                // An idle or walking animation runs to its end before the next decision.
                if (((animState == 0) || (animState == 1)) && (!animEnded)) {
                    break;
                }
                faceTarget(player);
                strength = GameScreen.randomRange(0, 100);
                if ((Math.abs(vertical) > 3) && (strength > 50)) {
                    setAnimation(1, false);
                    velX = 0;
                    velY = vertical < 0 ? (256 * 2) : -(256 * 2);
                }
                if (((this.type == 3) || (this.type == 6) || (this.type == 7)) && (distance > 150) && (strength > 90)) {
                    setAction(3);
                } else if (distance > 50) {
                    setAnimation(1, false);
                    velX = -facingSign() * (256 * 2);
                } else if ((this.type == 3) && (distance < 50) && (distance > 20) && (strength > 70)) {
                    setAction(3);
                } else if ((distance > 25) && (distance < 50) && ((player.animState == 1) || (player.animState == 0))) {
                    setAction(3);
                } else if (distance < 25) {
                    if ((player.animState == 1) || (player.animState == 2)) {
                        setAnimation(1, false);
                        velX = facingSign() * (256 * 2);
                    } else if (player.animState == 0) {
                        setAction(3);
                    }
                }
                break;
            }
        }
        syncChild();
        return;
    }

    private final void updateMoving() {
        clampHorizontal();
        clampVertical();
        return;
    }

    /**
     * Action 1 plays the hit reaction while health remains, and action 2 the death once it is
     * gone.
     */
    private final void reactToHit() {
        GameScreen.playSound(0);
        if (!hasNoHealth()) {
            setAction(1);
        } else {
            setAction(2);
        }
    }

    /**
     * Menu actor. In animState 0 it waits. In game state 0 it resets the game and opens the main
     * menu; in game state 2, key bit 0x800 opens the pause menu and pauses every other actor. In
     * animState 1, OK selects and left or right cycle the shown item with wrapping.
     */
    private final void updateMenu() {
        switch (animState) {
            case 0: {
                if (GameScreen.gameState == 0) {
                    GameScreen.resetGame();
                    menuState = 0;
                    buildMenu(true);
                    animState = 1;
                    return;
                }
                if ((GameScreen.gameState == 2) && ((GameScreen.keys & 0x800) != 0) && !GameScreen.pauseMenuOpen) {
                    menuState = 2;
                    buildMenu(true);
                    animState = 1;
                    GameScreen.pauseMenuOpen = true;
                    paused = true;
                    return;
                }
                break;
            }
            case 1: {
                if (GameScreen.consumeOk()) {
                    selectMenuItem();
                    return;
                }
                if (GameScreen.consumeLeft()) {
                    menuIndex = GameScreen.wrapIndex(menuIndex, menuData.length, -1);
                } else if (GameScreen.consumeRight()) {
                    menuIndex = GameScreen.wrapIndex(menuIndex, menuData.length, 1);
                }
                break;
            }
        }
        return;
    }

    /**
     * Copies items into a new menuData and swaps the sound entry for label 2 or 3 by
     * GameScreen.EnableSound, so the label matches the current setting.
     */
    private static void setMenuItems(byte[] items) {
        menuData = null;
        System.gc();
        menuData = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            // The sound entry shows its current on/off label
            if (items[i] == 2) {
                menuData[i] = GameScreen.EnableSound ? (byte) 2 : (byte) 3;
            } else {
                menuData[i] = items[i];
            }
        }
    }

    /**
     * The main menu starts on its second item (label 9) when a saved game was found. The
     * difficulty menu always starts on its second item, label 13, which is difficulty 1.
     */
    private static void buildMenu(boolean resetIndex) {
        GameScreen.pauseMenuOpen = false;
        if (resetIndex) {
            menuIndex = GameScreen.savedGameFound ? 1 : 0;
        }
        if (menuState == 1) {
            menuIndex = 1;
        }
        byte[] items;
        switch (menuState) {
            case 0:
                items = MENU_MAIN;
                break;
            case 1:
                items = MENU_SUB;
                break;
            case 2:
                // The pause menu keeps pauseMenuOpen set, which together with paused freezes every
                // actor except this one.
                GameScreen.pauseMenuOpen = true;
                items = MENU_PAUSE;
                break;
            default:
                return;
        }
        setMenuItems(items);
    }

    /**
     * Acts on the selected label id. Cases that break pass a screen number to GameScreen.setState;
     * the others change menus or flags and return. Label 0 opens the difficulty menu, 2 or 3
     * toggles sound and rebuilds in place, and 7 sets gameState 3.
     */
    private final void selectMenuItem() {
        byte screen;
        switch (menuData[menuIndex]) {
            case 0:
                closeMenu();
                menuState = 1;
                buildMenu(false);
                animState = 1;
                return;
            case 1:
                closeMenu();
                return;
            case 2:
            case 3:
                GameScreen.EnableSound = !GameScreen.EnableSound;
                buildMenu(false);
                return;
            case 6:
                screen = 10;
                break;
            case 7:
                GameScreen.gameState = 3;
                return;
            case 8:
                GameScreen.setState((byte) 0);
                // If the game state is still 2 after setState(0), the menu only closes; otherwise
                // it returns to the main menu, unpaused.
                if (GameScreen.gameState == 2) {
                    closeMenu();
                    return;
                }
                menuState = 0;
                paused = false;
                buildMenu(true);
                return;
            case 9:
                closeMenu();
                // From game state 0 this moves to screen 9; during a game it only closes the menu
                // and resumes.
                if (GameScreen.gameState == 0) {
                    screen = 9;
                    break;
                }
                return;
            case 10:
                GameScreen.setState((byte) 7);
                if ((GameScreen.gameState != 0) && (GameScreen.gameState != 2)) {
                    return;
                }
                closeMenu();
                return;
            case 11:
                closeMenu();
                screen = 8;
                break;
            case 12:
            case 13:
            case 14:
                closeMenu();
                animState = 0;
                // Label ids 12 to 14 become difficulties 0 to 2, the rows of HEALTH_TABLE.
                GameScreen.difficulty = (byte) (menuData[menuIndex] - 12);
                GameScreen.resetGame();
                screen = 11;
                break;
            default:
                return;
        }
        GameScreen.setState(screen);
    }

    /**
     * Clears both pause flags, so every actor runs and animates again.
     */
    private final void closeMenu() {
        animState = 0;
        GameScreen.pauseMenuOpen = false;
        paused = false;
    }

    /**
     * Draws only while open, and shows just the selected label.
     */
    public final void drawMenu() {
        if (animState == 1) {
            GameScreen.screenGraphics.setClip(0, 0, 176, 208);
            GameScreen.drawOutlinedText(GameScreen.screenGraphics, 127, 172, 253, MENU_LABELS[menuData[menuIndex]], 1, 41, 190, 88, 180, 17, GameScreen.font);
        }
    }

    /**
     * Shows message in a free slot as a type 17 sprite at pixel x, y. countdown removes it after
     * duration + 1 ticks: 21 ticks for the value 20 this class passes. Returns null when the pool
     * is full.
     */
    public static final Sprite drawFloatText(String message, int duration, int x, int y) {
        int slotIndex;
        if ((slotIndex = GameScreen.findFreeSprite()) >= 0) {
            Sprite text = GameScreen.aSprite[slotIndex];
            text.setType(17);
            text.floatText = message;
            text.actionTimer = duration;
            text.posX = x << 8;
            text.posY = y << 8;
            return text;
        }
        return null;
    }

    private final void countdown() {
        if (--actionTimer < 0) {
            destroy();
        }
        return;
    }

    /**
     * Allocates the per-type tables for typeCount types. It must run before loadAnimations, which
     * fills one type's entries.
     */
    public static final void initAnimationTables(int typeCount) {
        frameData = new byte[typeCount][];
        frameParts = new byte[typeCount][][];
        animTimings = new byte[typeCount][][];
        animLengths = new byte[typeCount][];
        animFlags = new byte[typeCount][];
        animOffsets = new short[typeCount][];
    }

    /**
     * Reads the part rectangles: an image count, then per image a 16-bit part count and, per part,
     * 16-bit x and y and 8-bit width and height. The stream is closed when done. An exception is
     * printed and leaves partData partly filled.
     */
    public static final void loadSprites(DataInputStream input) {
        try {
            int sectionCount = input.readByte();
            partData = new short[sectionCount][];
            for (int section = 0; section < sectionCount; section++) {
                int partCount = input.readShort();
                partData[section] = new short[partCount * 4];
                for (int part = 0; part < partCount; part++) {
                    partData[section][(4 * part) + 0] = input.readShort();
                    partData[section][(4 * part) + 1] = input.readShort();
                    partData[section][(4 * part) + 2] = input.readByte();
                    partData[section][(4 * part) + 3] = input.readByte();
                    (partData[section])[(4 * part) + 2] &= 0xFF;
                    (partData[section])[(4 * part) + 3] &= 0xFF;
                }
            }
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Reads one type's frames, then its animations. Each frame has a skipped byte, a flag byte, a
     * part count and 4 bytes per part, then a 4-byte box if flag bit 128 is set and another if bit
     * 64 is. Each animation has a length byte, a step count, the step pairs, a flag byte and
     * 16-bit offsets.
     */
    public static final void loadAnimations(DataInputStream input, int spriteType) {
        try {
            int frameCount = input.readShort();
            frameData[spriteType] = new byte[frameCount * 9];
            frameParts[spriteType] = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                input.readByte();
                byte flags = input.readByte();
                byte partCount = input.readByte();
                frameParts[spriteType][i] = new byte[partCount * 4];
                input.readFully(frameParts[spriteType][i], 0, partCount * 4);
                frameData[spriteType][i * 9] = (byte) (flags & 63);
                if ((flags & 128) != 0) {
                    input.readFully(frameData[spriteType], (i * 9) + 1, 4);
                }
                if ((flags & 64) != 0) {
                    input.readFully(frameData[spriteType], (i * 9) + 5, 4);
                }
            }
            int animCount = input.readShort();
            animLengths[spriteType] = new byte[animCount];
            animTimings[spriteType] = new byte[animCount][];
            animFlags[spriteType] = new byte[animCount];
            animOffsets[spriteType] = new short[animCount * 4];
            for (int anim = 0; anim < animCount; anim++) {
                byte length = input.readByte();
                byte frames = input.readByte();
                animLengths[spriteType][anim] = frames;
                animTimings[spriteType][anim] = new byte[frames * 2];
                input.readFully(animTimings[spriteType][anim], 0, frames * 2);
                animFlags[spriteType][anim] = (byte) input.readUnsignedByte();
                // The length counts the step byte, the pairs, the flag byte and 2 bytes per
                // offset, so length 14 with 2 steps gives (14 - 1 - 4 - 1) / 2 = 4 offsets.
                int offsetCount = (length - 1 - (frames * 2) - 1) / 2;
                for (int idx = 0; idx < offsetCount; idx++) {
                    animOffsets[spriteType][(idx + (anim * 4))] = input.readShort();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return;
    }

    /**
     * Reads the frame number as unsigned, so a stored -1 means frame 255.
     */
    private static final int getAnimFrame(int anim, int frame, int type) {
        int index;
        if ((index = animTimings[type][anim][frame * 2]) < 0) {
            index += 256;
        }
        return index;
    }

    private static void drawFrame(int x, int y, boolean mirrorX, boolean mirrorY, int frame, int type) {
        drawFrameParts(x, y, mirrorX, mirrorY, frame, type);
        return;
    }

    /**
     * Draws a frame part by part. The image comes from bits 3 to 7 of the part's flag byte and the
     * rectangle from partData. The part's own flips (bits 0 and 1) combine with the sprite mirror
     * by exclusive or, offsets are mirrored around x and y, and bit 2 swaps width and height.
     */
    private static final void drawFrameParts(int x, int y, boolean mirrorX, boolean mirrorY, int frame, int type) {
        byte[] parts = frameParts[type][frame];
        for (int i = 0; i < parts.length; i += 4) {
            int dataIndex = (parts[i] & 255) * 4;
            int flags;
            int imageIndex = ((flags = parts[i + 1] & 0xFF) & 248) >> 3;
            short srcX = partData[imageIndex][dataIndex];
            short srcY = partData[imageIndex][(dataIndex + 1)];
            short srcW = partData[imageIndex][(dataIndex + 2)];
            short srcH = partData[imageIndex][(dataIndex + 3)];
            boolean flipX = (flags & 1) != 0 ? !mirrorX : mirrorX;
            boolean flipY = (flags & 2) != 0 ? !mirrorY : mirrorY;
            int drawX = mirrorX ? (x - parts[i + 2]) : (x + parts[i + 2]);
            int drawY = mirrorY ? (y - parts[i + 3]) : (y + parts[i + 3]);
            Image img = GameScreen.aImage[imageIndex];
            boolean transpose = (flags & 4) != 0;
            short drawW = transpose ? srcH : srcW;
            short drawH = transpose ? srcW : srcH;
            int left = drawX;
            // A flipped part extends left of its anchor, so its width is subtracted to keep the
            // drawn area on the correct side.
            left -= (flipX ^ transpose) ? drawW : 0;
            int top = drawY;
            top -= flipY ? drawH : 0;
            // Builds the drawRegion transform code. A horizontal flip alone gives 2 (mirror). A
            // vertical flip alone gives 2 and then 3, so 1. Both flips cancel to 0 and then 3, a
            // half turn. Transpose adds 5 by exclusive or.
            int transform = 0;
            transform ^= ((flipX ^ flipY) ? 2 : 0);
            transform ^= (((flipX || flipY) && (transpose || flipY) && (!transpose || flipX)) ? 3 : 0);
            transform ^= (transpose ? 5 : 0);
            // Parts wholly above the top are skipped and parts crossing it are clipped at 0. The
            // clip is also what limits drawImage to one part's area.
            if ((top + drawH) >= 0) {
                if (top >= 0) {
                    GameScreen.screenGraphics.setClip(left, top, drawW, drawH);
                } else {
                    GameScreen.screenGraphics.setClip(left, 0, drawW, top + drawH);
                }
                // With no transform, the whole image is drawn shifted by the source offset, and
                // the clip shows only the wanted region.
                if (transform == 0) {
                    GameScreen.screenGraphics.drawImage(img, left - srcX, top - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    GameScreen.screenGraphics.drawRegion(img, srcX, srcY, srcW, srcH, transform, left,
                            top, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        return;
    }
}
