/*
 * Simulates and draws the player character of a tile-based platformer, with positions in 8.8 fixed
 * point over 22-pixel columns and 14-pixel rows. The stage calls update once per tick. It reads
 * the stage's key fields and applies running, jumping, gravity, landing, enemy bounces, rope
 * catching and tile effects, and it passes grappling and rope sliding to updateGrapple and
 * updateRopeSlide. advanceAnimation steps the current animation and calls onAnimationEnd when a
 * one-shot animation finishes. render draws the grapple chain, body and held weapon, clipped below
 * a 20-pixel top band, and loadTables must run before either of these reads the static frame
 * tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Player extends Unit {
    private GameStage world;

    /**
     * Per frame id, the weapon sprite's x offset from the player; 44 in either offset table means
     * that frame shows no weapon, so render skips drawing it.
     */
    public static final byte[] weaponOffsetX = {
        -1,  0, -1,  0, -1, 44, 44, 44, 44, -2,  0,  0, 44, 44, 44
    };
    /**
     * Vertical counterpart of weaponOffsetX, added to the sprite's drawn top; render adds 7 more
     * during a rope slide.
     */
    public static final byte[] weaponOffsetY = {
         9,  8,  8,  6,  7, 44, 44, 44, 44,  9,  8,  8, 44, 44, 44
    };
    /**
     * Six blocks of 15 per-frame bytes, read unsigned with & 255: [0..14] source x and [15..29]
     * source y in the player sheet, [30..44] width, [45..59] height, and [60..74] and [75..89] the
     * draw offsets added to drawX and drawY.
     */
    public static final byte[] frameRects = {
        42, 51, 18, 32, 51,  0, 45,  0,  0, 12, 15, 30, 24, 36,  0, 22, 22, 22, 22, 42,  0,  0, 42, 22, 42,  0,  0, 42, 42, 60,
         9, 13, 14, 10, 11, 15, 22, 12, 18, 12, 15, 15, 12, 15, 20, 18, 18, 19, 19, 15, 22, 21, 18, 20, 17, 22, 22, 17, 17,  5,
         7,  4,  3,  6,  7,  0,  0,  3,  3,  5,  1,  1,  5,  4,  1,  4,  4,  3,  2,  3,  0,  1,  2,  0,  5,  0,  0,  5,  5, 17
    };
    /**
     * Ammo caps, three per weapon by level, read as maxStats[weapon * 3 + level]; weapon 2 at
     * level 1 reads index 7, a cap of 45.
     */
    public static final short[] maxStats = {
         0,  0,  0,100,150,200, 35, 45, 60, 25, 30, 40, 40, 55, 70,200,250,300,  1,  1,  1, 70, 90,110
    };
    public static final short[] unitCosts = {0, 50, 20, 15, 20, 100, 1, 30};
    /**
     * Ammo added per refill unit for each weapon slot; refillWeapon(1) adds unitGains[slot].
     */
    public static final short[] unitGains = {0, 15,  7,  5,  8,  30, 1, 10};
    public static final byte[][] pixelOffsets = {
        {  0,  4, 16, 20, 16,  5,  4,  5},
        {  0,  4, 16, 20, 16,  5,  4,  5},
        {  0,  4, 16, 20, 16,  5,  4,  5}
    };
    public static final short[] scoreThresholds = {0, 0, 250, 400, 700, 950, 1650, 0};
    /**
     * Melee damage indexed by a weapon level: level 0 deals 3, levels 1 and 2 deal 6.
     */
    public static final byte[] damageByLevel = {3, 6, 6};
    /**
     * Largest downward speed; update clamps velY to no less than its negative each tick, since a
     * negative velY moves the player down.
     */
    public static short maxFallSpeed;
    /**
     * Current horizontal speed in 1/256 pixels per tick, shared by every Player: 1280 (5 pixels)
     * running, 512 in jumpState 2, 256 during anim 8.
     */
    public static short runSpeed;
    /**
     * Melee hit box tables indexed by animPhase (0 normally, 1 during anim 11); offsets are
     * measured from the player's x and y when facing right and mirrored otherwise.
     */
    public static final byte[] attackOffsetX = {4, -7};
    public static final byte[] attackOffsetY = {
         3, 10};
    public static final byte[] attackWidth = {5, 8};
    public static final byte[] attackHeight = {16, 13};
    /**
     * -1 on the ground, 0 airborne with the second jump still available, 1 after the second jump,
     * 2 descending at a fixed rate after the second jump's peak.
     */
    public byte jumpState;
    public byte pauseTicks;
    /**
     * -2 in normal control, -1 after a swing release or stun, and 0 to 5 for the grapple steps run
     * by updateGrapple.
     */
    public byte actionState;
    /**
     * Ticks of locked input left, counted down by applyTileEffects.
     */
    public byte stunTicks;
    /**
     * Hook target in world fixed point; render adds the scroll offset only when drawing.
     */
    public int targetX;
    public int targetY;
    /**
     * Hook head position in fixed point while the hook travels; stepX/stepY is its per-tick motion
     * and is later reused as the pull step.
     */
    public int posX;
    public int posY;
    public int stepX;
    public int stepY;
    /**
     * -1 when idle; otherwise counted up by tickAttackTimer until it passes 15.
     */
    public byte attackTicks;
    public byte animPhase;
    /**
     * The body and weapon are drawn only on ticks where this is even.
     */
    public byte blinkTick;
    /**
     * Compared with 97 when the hook arrives, to choose pulling the player (state 1) over swinging
     * (states 2 to 5).
     */
    public byte tileCode;
    public boolean atLedge;
    /**
     * Whole pixels added to x when the player is snapped onto a ledge.
     */
    public short dropOffset;
    public boolean hitTarget;
    /**
     * Animation tables indexed [type][anim], with frameIndices also indexed by frame; loadTables
     * allocates them for one type and 15 animations.
     */
    public static byte[][][] frameIndices;
    public static byte[][] frameCounts;
    public static byte[][] frameDelays;
    /**
     * 0 means no weapon is held or drawn; 1 to 7 select the ammo slot, level and projectile type.
     */
    public byte weaponIndex;
    public short[] ammo;
    public short[] weaponCooldowns;
    /**
     * Bit n set means weapon n can receive refills.
     */
    public byte unlockedWeapons;
    public byte[] weaponLevels;
    /**
     * Per-tick slide step along a rope, and the rope end y that stops the slide; update sets them
     * when it catches a rope.
     */
    public int pathDx;
    public int pathDy;
    public int pathEndY;

    /**
     * Starts grounded (jumpState -1), outside any grapple (actionState -2), with the full health
     * of 20. runSpeed and maxFallSpeed are static, so each new Player resets them for all.
     */
    public Player(GameStage world) {
        this.world = world;
        runSpeed = 1280;
        this.jumpState = -1;
        this.actionState = -2;
        this.attackTicks = -1;
        this.animPhase = 0;
        this.atLedge = false;
        this.pauseTicks = 0;
        this.dropOffset = 0;
        this.ammo = new short[8];
        this.weaponCooldowns = new short[8];
        this.weaponLevels = new byte[8];
        this.velY = 0;
        this.velX = 0;
        this.stateFlag = 0;
        this.facingRight = true;
        this.health = 20;
        maxFallSpeed = 1792;
    }

    /**
     * Allocates the static tables only when they are null, so later instances reuse them, but
     * reloads their contents from the resource on every call.
     */
    public final void loadTables() {
        if (frameIndices == null) {
            frameIndices = new byte[1][15][4];
        }
        if (frameCounts == null) {
            frameCounts = new byte[1][15];
        }
        if (frameDelays == null) {
            frameDelays = new byte[1][15];
        }
        loadFrameData("/r");
    }

    /**
     * Drops the 8 fraction bits of x: xFixed 5632 gives pixel 22.
     */
    public final short getPixelX() {
        return (short)(this.xFixed >> 8);
    }

    /**
     * Pixel y of the player: row 3 with yInRow 1280 gives 3 * 14 + 5 = 47.
     */
    public final short getPixelY() {
        return (short)(this.row * 14 + (this.yInRow >> 8));
    }

    /**
     * Column under the point 4 pixels right of x; with the left probe the body is treated as 8
     * pixels wide, so at x = 47 the right probe lies in column 2 and the left in column 1.
     */
    public final byte getRightTile() {
        return (byte)(((this.xFixed >> 8) + 4) / 22);
    }

    public final byte getLeftTile() {
        return (byte)(((this.xFixed >> 8) - 4) / 22);
    }

    /**
     * Finds the y the player may fall to. When the player is more than threshold pixels into a row
     * (1, or 5 when ignorePlatforms), platform bits for row + 2 are tested under both probes, else
     * those for row + 1; a hit sets the limit to that row's top. Example: row 5, yInRow 512,
     * threshold 1 tests bit 7 and yields 84. The result passes through GameStage.limit with the
     * stage ground, and a platform top above it replaces it and sets atLedge.
     */
    public final short getGroundLimit(boolean ignorePlatforms) {
        int limit = 238;
        int threshold = 1;
        if (ignorePlatforms) {
            threshold = 5;
        }
        if (this.yInRow > threshold << 8) {
            if ((CollisionMap.platformMask[this.getRightTile()] & (1 << this.row + 2)) > 0 || (CollisionMap.platformMask[this.getLeftTile()] & (1 << this.row + 2)) > 0) {
                limit = (this.row + 1) * 14;
            }
        } else if ((CollisionMap.platformMask[this.getRightTile()] & (1 << this.row + 1)) > 0 || (CollisionMap.platformMask[this.getLeftTile()] & (1 << this.row + 1)) > 0) {
            limit = this.row * 14;
        }
        short ground = (short)GameStage.limit(limit, this.world.getGroundTop());
        short platform = this.world.getPlatformTop();
        this.atLedge = false;
        if (platform < ground) {
            this.atLedge = true;
            return platform;
        }
        return ground;
    }

    /**
     * Requires a ladder (type 4) at row + 1 in the player's column, and also in the neighbouring
     * column when x is within 5 pixels of the column's left edge or past pixel 17. At x = 47
     * (column 2, offset 3) column 1 must qualify too.
     */
    public final boolean isOnLadder() {
        int col = (this.xFixed >> 8) / 22;
        int inTile;
        if ((inTile = (this.xFixed >> 8) % 22) < 5) {
            if (this.world.map.tileTypes[col - 1][this.row + 1] != 4) {
                return false;
            }
        } else if (inTile > 17 && this.world.map.tileTypes[col + 1][this.row + 1] != 4) {
            return false;
        }
        if (this.world.map.tileTypes[col][this.row + 1] == 4) {
            return true;
        }
        return false;
    }

    /**
     * Blocked only when the column left of getTileColumn() is solid and the left probe, x - 4, is
     * within 4 pixels of its column's left edge; at x = 26 the probe offset is 22 % 22 = 0, so
     * movement stops.
     */
    public final boolean isBlockedLeft() {
        if (!this.world.map.isFree(this.getTileColumn() - 1, this.row + 1) && ((this.xFixed >> 8) - 4) % 22 < 4) {
            return true;
        }
        return false;
    }

    public final boolean isBlockedRight() {
        // Mirror of isBlockedLeft: blocked only when the right probe is past pixel 18 of its
        // 22-pixel column.
        if (!this.world.map.isFree(this.getTileColumn() + 1, this.row + 1) && ((this.xFixed >> 8) + 4) % 22 > 18) {
            return true;
        }
        return false;
    }

    /**
     * Moves along the rope by pathDx/pathDy each tick until the feet pass pathEndY. Pressing jump
     * (key -1) leaves the rope with an upward velY of 2560, and keyPressed is overwritten with the
     * facing direction's key (-4 right, -3 left) before consumeInput is called.
     */
    private void updateRopeSlide() {
        if (this.world.keyPressed == -1) {
            this.setAnimation((byte)2);
            this.world.keyPressed = this.facingRight ? -4 : -3;
            this.velY = 2560;
            this.velX = 0;
            this.jumpState = 0;
            this.world.consumeInput();
            return;
        }
        this.xFixed += this.pathDx;
        this.yInRow += this.pathDy;
        this.normalizePosition();
        // pathEndY holds the rope's end y, and the slide ends once the feet, 22 pixels below the
        // top, pass it.
        if (this.getPixelY() + 22 > this.pathEndY) {
            this.setAnimation((byte)3);
            this.velX = 0;
            this.world.keyPressed = 0;
            this.world.keyHeld = 0;
        }
    }

    /**
     * Runs one tick of the grapple state machine chosen by actionState: 0 hook in flight, 1 pull
     * toward the hook, 2 short hop, 3 choose approach, 4 approach, 5 swing. Each state either
     * moves and returns or switches actionState; update calls this instead of normal movement
     * while actionState is 0 or more.
     */
    private void updateGrapple() {
        if (this.actionState == 0) {
            // While the hook flies, the player keeps falling under a lighter gravity of 128 per
            // tick and is clamped to the ground found while ignoring thin platforms.
            short groundY = this.getGroundLimit(true);
            this.velY = (short)(this.velY - 128);
            this.yInRow -= this.velY;
            this.normalizePosition();
            if (this.getPixelY() >= groundY) {
                this.row = (byte)(groundY / 14);
                this.yInRow = (short)(groundY % 14 << 8);
            }
            this.posX += this.stepX;
            this.posY += this.stepY;
            // The hook has arrived once it passes above the target or is within 1280 (5 pixels) of
            // it on both axes.
            if (this.posY < this.targetY || Math.abs(this.posX - this.targetX) < 1280 && Math.abs(this.posY - this.targetY) < 1280) {
                if (this.tileCode == 97) {
                    this.actionState = 1;
                } else {
                    this.actionState = 3;
                    // From the ground (jumpState -1) a hop with velY 420 comes first, through
                    // state 2.
                    if (this.jumpState == -1) {
                        this.velY = 420;
                        this.actionState = 2;
                    }
                }
                int reach = 4;
                if (!this.facingRight) {
                    reach = -4;
                }
                // The hand point is 4 pixels ahead of x and 1 pixel below y; dividing its distance
                // to the target by 10 makes state 1 cover it in about 10 ticks. Example: a target
                // 100 pixels to the right gives stepX 2560, 10 pixels.
                int handX = (this.xFixed >> 8) + reach << 8;
                int handY = this.row * 14 + (this.yInRow >> 8) + 1 << 8;
                this.stepX = (this.targetX - handX) / 10;
                this.stepY = (this.targetY - handY) / 10;
            }
            return;
        }
        if (this.actionState == 1) {
            this.frame = 1;
            this.xFixed += this.stepX;
            this.yInRow += this.stepY;
            this.normalizePosition();
            this.velY = 0;
            // Pulling continues while y is at or below the target and the player is not yet within
            // 5 pixels on both axes; after that, control returns with actionState -2 and input
            // unlocked.
            if (this.getPixelY() << 8 >= this.targetY && (Math.abs((this.getPixelX() << 8) - this.targetX) >= 1280 || Math.abs((this.getPixelY() << 8) - this.targetY) >= 1280)) {
                return;
            }
            this.setAnimation((byte)3);
            this.actionState = -2;
            this.stunTicks = 0;
            GameStage.inputLocked = false;
            this.world.keyPressed = 0;
            this.world.keyHeld = 0;
            return;
        }
        if (this.actionState == 2) {
            this.frame = 1;
            // Rises under a gravity of 128 per tick until velY turns negative, then state 3
            // chooses the approach.
            this.velY = (short)(this.velY - 128);
            this.yInRow -= this.velY;
            this.normalizePosition();
            if (this.velY < 0) {
                this.actionState = 3;
            }
            return;
        }
        if (this.actionState == 3) {
            int dy = (this.targetY >> 8) - this.getPixelY();
            int dx = (this.targetX >> 8) - this.getPixelX();
            this.actionState = 5;
            this.velX = 0;
            this.velY = 0;
            // 1530 squared pixels is about 39 pixels. Farther away, the player moves 1/16 of the
            // pixel distance per tick, so dx = 40, dy = 0 gives velX 640 (2.5 pixels) in state 4;
            // nearer, the swing starts at once in state 5.
            if (dx * dx + dy * dy > 1530) {
                this.velX = (short)(dx << 4);
                this.velY = (short)(dy << 4);
                this.actionState = 4;
            }
            return;
        }
        if (this.actionState == 4) {
            int dy = (this.targetY >> 8) - this.getPixelY();
            int dx = (this.targetX >> 8) - this.getPixelX();
            // Velocity stays as state 3 set it, so this moves in a straight line until the player
            // is inside the 1530 radius.
            if (dx * dx + dy * dy > 1530) {
                this.xFixed += this.velX;
                this.yInRow += this.velY;
                this.normalizePosition();
            } else {
                this.actionState = 5;
                this.velY = 0;
                this.velX = 0;
            }
            return;
        }
        if (this.actionState == 5) {
            int moveX = 0;
            int moveY = 0;
            int fromX;
            int toX;
            this.frame = 1;
            // dy is how far the player is below the hook, plus 1, and dx is the horizontal gap
            // from a hand point 9 pixels toward the facing side to the hook, positive when the
            // hook lies ahead.
            int dy = this.getPixelY() - (this.targetY >> 8) + 1;
            if (this.facingRight) {
                fromX = this.targetX >> 8;
                toX = this.getPixelX() + 9;
            } else {
                fromX = this.getPixelX() - 9;
                toX = this.targetX >> 8;
            }
            int dx = fromX - toX;
            // slope of the line to the hook picks the swing step
            int slope = dx == 0 ? 2000 : (dy << 8) / dx;
            // slope is dy / dx scaled by 256, and dx 0 maps to 2000 so a vertical line takes the
            // widest step. Example: a hook 39 pixels ahead and 19 pixels above gives dx 30, dy 20,
            // slope 170, so the player moves 2036 across and 1222 down, since a positive yInRow
            // step goes down.
            if (slope < -1945 || slope > 1945) {
                moveX = 2880;
                moveY = 0;
            } else if (slope > 616) {
                moveX = 2781;
                moveY = 447;
            } else if (slope > 333) {
                moveX = 2494;
                moveY = 864;
            } else if (slope > -10) {
                moveX = 2036;
                moveY = 1222;
            } else if (slope > -334) {
                moveX = 2036;
                moveY = -1222;
            } else if (slope > -617) {
                moveX = 2494;
                moveY = -864;
            } else {
                moveX = 2781;
                moveY = -447;
            }
            if (this.facingRight) {
                this.xFixed += moveX;
            } else {
                this.xFixed -= moveX;
            }
            this.yInRow += moveY;
            this.velY = 447;
            this.normalizePosition();
            // The swing ends once the player has passed under the hook (slope below 0 and above
            // -150). The grapple is then released into a fall with actionState -1 and 15 stun
            // ticks of locked input, which applyTileEffects counts down.
            if (slope >= 0 || slope <= -150) return;
            this.setAnimation((byte)2);
            this.animMode = 0;
            this.actionState = -1;
            this.stunTicks = 15;
            this.world.keyPressed = 0;
            this.world.keyHeld = 0;
            return;
        }
    }

    /**
     * Drops into a fall from any state with the second jump still available (jumpState 0).
     */
    public final void startFall() {
        this.setAnimation((byte)2);
        this.jumpState = 0;
        this.stateFlag = 0;
    }

    /**
     * Runs one game tick. Death handling, grappling and rope sliding return early; otherwise the
     * order is horizontal input, jump input, horizontal move with collision, attack timer, ledge
     * or gravity handling, enemy bounces, landing, pickups, rope catching and tile effects. velY
     * is positive upward because it is subtracted from yInRow.
     */
    public final void update() {
        if (this.velY <= -Player.maxFallSpeed) {
            this.velY = (short)(-Player.maxFallSpeed);
        }
        // Anim 10 is set below when health runs out. Once it has finished (animMode 2) the stage
        // is notified every tick, and while it still plays all input is dropped.
        if (this.anim == 10 && this.animMode == 2) {
            this.world.onPlayerDeath();
            if (this.world.playerFell) {
                this.world.playerFell = false;
            }
            return;
        }
        if (this.anim == 10) {
            this.world.keyPressed = 0;
            this.world.keyHeld = 0;
            // -129 clears bit 7 of keyFlags.
            this.world.keyFlags &= -129;
            return;
        }
        // A death plays sound 3 once, counts the death and starts anim 10 as a one-shot.
        if (this.health <= 0 && this.anim != 10) {
            if (GameStage.effects.enabled && GameStage.effects.output != null) {
                GameStage.effects.output.play(3, 1);
            }
            this.health = 0;
            this.animMode = 1;
            this.setAnimation((byte)10);
            ++GameStage.deathCount;
            return;
        }
        if (this.actionState >= 0) {
            this.updateGrapple();
            this.collectPickups();
            return;
        }
        if (this.anim == 6) {
            this.updateRopeSlide();
            this.applyTileEffects();
            this.collectPickups();
            return;
        }
        // An anim 11 that has not hit yet freezes input and motion and runs a phase-1 melee check
        // every tick until attackEnemies sets hitTarget.
        if (this.anim == 11 && !this.hitTarget) {
            this.world.keyPressed = 0;
            this.world.keyHeld = 0;
            this.velX = 0;
            this.animPhase = 1;
            this.attackEnemies();
        } else if (this.anim == 9) {
            if (++this.hurtTicks > 6) {
                if (this.jumpState == -1) {
                    this.setAnimation((byte)0);
                } else {
                    this.velX = 0;
                    this.velY = 0;
                    this.setAnimation((byte)3);
                    this.jumpState = 0;
                }
            } else {
                this.world.keyPressed = 0;
            }
        }
        // Key -4, or anim 8 while facing right, takes the right-moving else branch; key -3, or
        // anim 8 facing left, moves left; no key applies friction. Speed is 512 in jumpState 2,
        // 256 during anim 8 and 1280 otherwise, and only a grounded player switches to the run
        // anim 1.
        if (this.world.keyPressed != -4 && this.world.keyHeld != -4 && (this.anim != 8 || !this.facingRight)) {
            if (this.world.keyPressed == -3 || this.world.keyHeld == -3 || (this.anim == 8 && !this.facingRight)) {
                if (this.anim == 4) {
                    this.world.keyPressed = 0;
                }
                // When the player is already running left in anim 1, the current velX is kept.
                if (this.facingRight || this.anim != 1) {
                    if (this.jumpState == 2) {
                        Player.runSpeed = 512;
                    } else if (this.anim == 8) {
                        Player.runSpeed = 256;
                    } else if (this.jumpState > -1) {
                        Player.runSpeed = 1280;
                    } else {
                        this.setAnimation((byte)1);
                        Player.runSpeed = 1280;
                        this.animMode = 0;
                    }
                    this.velX = (short)(-Player.runSpeed);
                    this.facingRight = false;
                }
            } else if (this.world.keyPressed == 0) {
                // With no key, jumpState 2 keeps a fixed forward drift of 512. Other airborne
                // states lose 98 per tick toward 0 and snap to 0 within 98, and a grounded player
                // stops at once. Example: velX 300 becomes 202, then 104, then 6, which is zeroed
                // in the same tick.
                if (this.jumpState == 2) {
                    this.velX = this.facingRight ? (short)512 : (short)-512;
                } else if (this.jumpState >= 0) {
                    if (this.velX > 0) {
                        this.velX = (short)(this.velX - 98);
                    } else if (this.velX < 0) {
                        this.velX = (short)(this.velX + 98);
                    }
                    if (this.velX <= 98 && this.velX >= -98) {
                        this.velX = 0;
                    }
                } else {
                    this.velX = 0;
                }
                if (this.anim == 1) {
                    this.setAnimation((byte)0);
                }
            }
        } else {
            if (this.anim == 4) {
                this.world.keyPressed = 0;
            }
            if (!this.facingRight || this.anim != 1) {
                if (this.jumpState == 2) {
                    Player.runSpeed = 512;
                } else if (this.anim == 8) {
                    Player.runSpeed = 256;
                } else if (this.jumpState > -1) {
                    Player.runSpeed = 1280;
                } else {
                    this.setAnimation((byte)1);
                    Player.runSpeed = 1280;
                    this.animMode = 0;
                }
                this.velX = Player.runSpeed;
                this.facingRight = true;
            }
        }
        // Jump key: from the ground velY becomes 2560; in the air with jumpState 0 a second jump
        // gives 1920 with anim 13, or 2560 under superJump; jumpState 1 or 2 ignores the key. The
        // press is consumed in every case.
        if (this.world.keyPressed == -1) {
            if (this.jumpState == -1) {
                this.velY = 2560;
                ++this.jumpState;
            } else if (this.jumpState == 0) {
                if (!GameStage.superJump) {
                    this.velY = 1920;
                    if (this.anim != 8 && this.anim != 11) {
                        this.animMode = 1;
                        this.setAnimation((byte)13);
                    }
                } else {
                    this.velY = 2560;
                }
                ++this.jumpState;
            }
            this.world.consumeInput();
        }
        // During the landing anim 4 while still airborne, the rest of the tick is skipped, and
        // anim 2 starts once frameTick passes 2.
        if (this.anim == 4 && this.jumpState >= 0) {
            if (this.frameTick > 2) {
                this.setAnimation((byte)2);
            }
            this.animMode = 0;
            return;
        }
        // The move probes the column on the facing side and the row at foot level, which is the
        // current row while yInRow is below runSpeed and the next row otherwise. It happens only
        // in columns 0 to 27 and rows above 17 (or exactly at row 17's top), and is undone when
        // the stage reports an obstacle or the new probe column is solid.
        if (this.velX != 0) {
            this.aheadCol = this.facingRight ? this.getRightTile() : this.getLeftTile();
            this.aheadRow = (byte)(this.yInRow < Player.runSpeed ? this.row : this.row + 1);
            if (!(this.aheadCol < 0 || this.aheadCol > 27 || !this.world.map.isFree(this.aheadCol, this.aheadRow)) && (this.row < 17 || this.row == 17 && this.yInRow == 0)) {
                this.xFixed += this.velX;
                this.aheadCol = this.facingRight ? this.getRightTile() : this.getLeftTile();
                if (this.world.findObstacle() != -1 || this.world.isMovementBlocked() || !this.world.map.isFree(this.aheadCol, this.aheadRow)) {
                    this.xFixed -= this.velX;
                }
            } else {
                this.velX = 0;
                if (this.facingRight) {
                    if (this.getRightTile() == this.aheadCol) {
                        // Against a wall on the right, the player is placed 5 pixels short of the
                        // solid column, leaving the right probe on the last free pixel: aheadCol 3
                        // gives x = 61, with the probe at 65 in column 2.
                        this.xFixed = this.aheadCol * 22 - 4 - 1 << 8;
                    }
                } else if (this.getLeftTile() == this.aheadCol) {
                    this.xFixed = this.aheadCol * 22 + 22 + 4 + 1 << 8;
                }
            }
        }
        // The attack timer only runs outside anim 11.
        if (this.attackTicks >= 0 && this.anim != 11) {
            this.tickAttackTimer();
        }
        // A ledge more than 7 pixels below the player no longer counts, so the player falls to it
        // instead of snapping.
        short groundY = this.getGroundLimit(false);
        if ((groundY - this.getPixelY()) > 7) {
            this.atLedge = false;
        }
        // Standing on a ledge places y one pixel below groundY, shifts x by dropOffset, and pushes
        // the player 1 pixel away from a solid tile under either probe.
        if (this.atLedge && this.jumpState == -1) {
            if (this.anim == 3) {
                this.anim = 0;
            }
            this.row = (byte)((groundY + 1) / 14);
            this.yInRow = (short)((groundY + 1) % 14 << 8);
            this.xFixed += dropOffset << 8;
            this.velY = 0;
            if (!this.world.map.isFree(this.getLeftTile(), this.row)) {
                this.xFixed += 256;
            } else if (!this.world.map.isFree(this.getRightTile(), this.row)) {
                this.xFixed -= 256;
            }
        } else {
            // Gravity runs while airborne or above the limit, unless stateFlag is set: velY drops
            // by 384 a tick, or is fixed at -768 (3 pixels down) in jumpState 2. A rising player
            // whose current row is solid under either probe is put back and stopped.
            if ((this.jumpState >= 0 || this.getPixelY() < groundY) && this.stateFlag == 0) {
                this.velY = (short)((this.jumpState == 2 ? -768 : this.velY - 384));
                this.yInRow -= this.velY;
                if (this.velY > 0 && (!this.world.map.isFree(this.getRightTile(), this.row) || !this.world.map.isFree(this.getLeftTile(), this.row))) {
                    this.yInRow += this.velY;
                    this.velY = 0;
                }
                // yInRow is carried into row in steps of 14 * 256, and row never goes below 0.
                if (this.yInRow < 0) {
                    this.yInRow = (short)(this.yInRow + 14 * 256);
                    --this.row;
                    if (this.row < 0) {
                        this.row = 0;
                        this.yInRow = 0;
                    }
                    if (this.row == 0) {
                    }
                } else if (this.yInRow > 14 * 256) {
                    this.yInRow = (short)(this.yInRow - 14 * 256);
                    ++this.row;
                }
                if (this.jumpState == -1) {
                    this.jumpState = 0;
                }
                // At the peak of the second jump (jumpState 1, anim 12, no superJump) the slow
                // descent of jumpState 2 begins; any other fall faster than 1024 switches to anim
                // 3.
                if (this.anim != 11 && this.anim != 14) {
                    if (this.jumpState == 0 && this.anim != 8) {
                        this.setAnimation((byte)2);
                    }
                    // The net effect is that a right-facing player turns left only when key -3 is
                    // pressed, and a left-facing player stays left.
                    if (this.world.keyPressed != -3 && this.facingRight) {
                        if (this.world.keyPressed == -4 || this.facingRight) {
                            this.facingRight = true;
                        }
                    } else {
                        this.facingRight = false;
                    }
                    if (this.velY <= 0 && this.jumpState == 1 && !GameStage.superJump && this.anim == 12) {
                        this.jumpState = 2;
                    } else if (this.velY <= -1024 && this.jumpState != 2) {
                        this.setAnimation((byte)3);
                    }
                }
            }
            if (this.stateFlag == 0) {
                if (this.anim != 11 && this.velY < 0 && this.anim != 10) {
                    int i = 0;
                    while (i < GameStage.enemyCount) {
                        // landing on an enemy bounces the player off its side
                        if (this.world.enemies[i].anim != 2 && this.world.isTouchingEnemy(i) && this.world.enemies[i].getY() > this.getPixelY()) {
                            this.velY = 0;
                            this.velX = 0;
                            this.setAnimation((byte)3);
                            this.jumpState = 0;
                            // Knockback -10 or 10 pushes the enemy away from the player. The
                            // player is shifted 510, about 2 pixels, depending on whether the
                            // probe column on that side is free.
                            if (this.getPixelX() > this.world.enemies[i].getX()) {
                                this.world.enemies[i].knockback = -10;
                                if (this.world.map.isFree(this.getRightTile(), this.row)) {
                                    this.xFixed += 510;
                                }
                                if (!this.world.map.isFree(this.getRightTile(), this.row)) {
                                    this.xFixed -= 510;
                                }
                            } else {
                                this.world.enemies[i].knockback = 10;
                                if (this.world.map.isFree(this.getLeftTile(), this.row)) {
                                    this.xFixed -= 510;
                                }
                                if (!this.world.map.isFree(this.getLeftTile(), this.row)) {
                                    this.xFixed += 510;
                                }
                            }
                        }
                        ++i;
                    }
                }
                // Landing snaps y to groundY, resets jumpState to -1, and starts the one-shot anim
                // 4 after an air or attack animation.
                if (this.getPixelY() >= groundY && this.velY < 0) {
                    this.row = (byte)(groundY / 14);
                    this.yInRow = (short)(groundY % 14 << 8);
                    this.velY = 0;
                    this.jumpState = -1;
                    if (this.anim == 3 || this.anim == 2 || this.anim >= 11 && this.anim <= 14) {
                        if (this.jumpState == 2) {
                            this.jumpState = 1;
                        }
                        this.setAnimation((byte)4);
                        this.animMode = 1;
                    }
                }
            }
        }
        if (this.anim == 10) {
            return;
        }
        this.collectPickups();
        // Rope catching is skipped while pauseTicks counts down, and otherwise is only tested
        // while falling.
        if (this.pauseTicks == 0) {
            int px = this.xFixed >> 8;
            if (this.jumpState >= 0 && this.velY < 0) {
                int rope = 3;
                while (rope >= 0) {
                    // A rope counts when x lies strictly between its ends, whichever way the rope
                    // runs; ropes are tried from index 3 down, and the first match wins.
                    if (this.world.ropeStartX[rope] != -1 && (this.world.ropeEndX[rope] - this.world.ropeStartX[rope] > 0 && px > this.world.ropeStartX[rope] && px < this.world.ropeEndX[rope] || this.world.ropeEndX[rope] - this.world.ropeStartX[rope] <= 0 && px < this.world.ropeStartX[rope] && px > this.world.ropeEndX[rope])) {
                        int ropeY = 0;
                        // The rope's fixed-point y at x is ropeDy * x / ropeDx + ropeOffsetY. The
                        // player catches it when that y is within one tick's fall of a point 11
                        // pixels below the player's y, and y is then placed 22 pixels (5632) above
                        // the rope.
                        if (Math.abs((ropeY = this.world.ropeDy[rope] * px / this.world.ropeDx[rope] + this.world.ropeOffsetY[rope]) - (this.getPixelY() + 11 << 8)) < -this.velY) {
                            ropeY -= 5632;
                            this.row = (byte)((ropeY >> 8) / 14);
                            this.yInRow = (short)((ropeY >> 8) % 14 << 8);
                            this.jumpState = -1;
                            this.setAnimation((byte)6);
                            this.velY = 0;
                            this.velX = 0;
                            this.facingRight = this.world.ropeEndX[rope] - this.world.ropeStartX[rope] > 0;
                            // The slide lasts |ropeEndX - ropeStartX| * 256 / 1920 ticks, about
                            // 7.5 pixels of width per tick, and pathDx and pathDy spread the
                            // rope's dx and dy over those ticks. Example: a 150-pixel rope gives
                            // 38400 / 1920 = 20 ticks, so pathDx = ropeDx * 256 / 20.
                            this.pathDx = (this.world.ropeDx[rope] << 8) / ((Math.abs(this.world.ropeEndX[rope] - this.world.ropeStartX[rope]) << 8) / 1920);
                            this.pathDy = this.world.ropeDy[rope] / ((Math.abs(this.world.ropeEndX[rope] - this.world.ropeStartX[rope]) << 8) / 1920);
                            this.pathEndY = this.world.ropeEndY[rope];
                            break;
                        }
                    }
                    --rope;
                }
            }
        } else {
            --this.pauseTicks;
        }
        this.applyTileEffects();
    }

    /**
     * Applies the tile 22 pixels below the player's y, checked in order: tiles 56 to 61 stun, tile
     * 8 bounces and hurts, tiles -125 and -122 mark the exit, and any other tile starts a
     * three-row scan for doors and checkpoints. The stun countdown runs first and the pit check
     * last.
     */
    private void applyTileEffects() {
        byte col = this.getTileColumn();
        byte feetRow = (byte)((this.getPixelY() + 22) / 14);
        // While stunTicks counts down, input stays locked and the HUD is flagged for redraw;
        // reaching 0 returns control with actionState -2.
        if (this.stunTicks > 0) {
            this.world.hudDirty = true;
            GameStage.inputLocked = true;
            --this.stunTicks;
            if (this.stunTicks <= 0) {
                this.actionState = -2;
                this.stunTicks = 0;
                GameStage.inputLocked = false;
            }
        }
        short tile = this.world.map.getTile(col, feetRow);
        GameStage.atExit = false;
        if (tile >= 56 && tile <= 61) {
            // One spot on level 10 (column 17, row 12, tile 58) is exempt from the stun.
            if (this.world.level != 10 || col != 17 || feetRow != 12 || tile != 58) {
                this.actionState = -1;
                this.stunTicks = 10;
            }
        } else if (tile == 8) {
            // Bounces up with a full jump's 2560, spawns object type 30 at the player, and costs 1
            // health unless invincible.
            this.velY = 2560;
            this.jumpState = 0;
            this.animMode = 1;
            this.setAnimation((byte)2);
            this.world.spawnObject(this.xFixed, this.getPixelY() << 8, 30);
            if (!GameStage.invincible) {
                --this.health;
            }
            this.world.hudDirty = true;
        } else if (tile != -125 && tile != -122) {
            byte topRow = (byte)(feetRow - 1);
            // Scans from the row below the feet row (feetRow + 1) up to the row above it (feetRow
            // - 1).
            int checkRow = topRow + 2;
            while (checkRow >= topRow) {
                short tileAbove = this.world.map.getTile(col, checkRow);
                if (tileAbove != 99 && tileAbove != 100) {
                    // Tiles 77 to 96 are doors 0 to 19. An allowed door sets the target from
                    // doorTargets and enters the level from doorLevels, with a second argument of
                    // 11 from level 3, 9 from level 10 and -1 elsewhere, and ends the call.
                    if (tileAbove >= 77 && tileAbove <= 96 && this.world.canUseDoor(tileAbove - 77)) {
                        this.world.doorTarget = GameStage.doorTargets[tileAbove - 77];
                        this.world.enterDoor(GameStage.doorLevels[tileAbove - 77], this.world.level == 3 ? 11 : (this.world.level == 10 ? 9 : -1));
                        this.world.useDoor(tileAbove - 77);
                        return;
                    }
                    --checkRow;
                    continue;
                }
                // checkpoint reached: remember position and scroll
                this.world.checkpointLevel = this.world.level;
                this.world.checkpointCol = col;
                this.world.checkpointRow = topRow;
                // The checkpoint scroll leaves one column left of the player and five rows above
                // in view: column 10 gives scrollX -198, and topRow 8 gives scrollY -42.
                this.world.checkpointScrollX = col < 1 ? 0 : (short)(-22 * (col - 1));
                if (topRow < 6) {
                    this.world.checkpointScrollY = 0;
                    break;
                }
                this.world.checkpointScrollY = (short)(-14 * (topRow - 5));
                break;
            }
        } else {
            GameStage.atExit = true;
            GameStage.exitConfirmed = false;
            GameStage.exitChoice = -1;
            if (this.world.exitEnabled) {
                this.world.finishLevel();
            }
        }
        // Rows 17 and below count as a fall when the stage enables pits, which starts the one-shot
        // anim 10.
        if (this.row >= 17 && this.world.pitEnabled) {
            this.world.playerFell = true;
            this.setAnimation((byte)10);
            this.animMode = 1;
            return;
        }
    }

    /**
     * animMode 0 loops; mode 1 plays once, then holds the last frame as mode 2 and calls
     * onAnimationEnd; mode 2 is frozen. A frame lasts delay + 1 ticks, so a delay of 2 advances
     * every third call.
     */
    public final void advanceAnimation() {
        if (this.animMode == 2) {
            return;
        }
        if (this.anim == 14) {
            this.velY = 0;
        }
        ++this.frameTick;
        if (this.frameTick > Player.frameDelays[this.type][this.anim]) {
            this.frameTick = 0;
            ++this.frame;
            if (this.frame >= Player.frameCounts[this.type][this.anim]) {
                if (this.animMode == 0) {
                    this.frame = 0;
                    return;
                }
                --this.frame;
                this.animMode = 2;
                this.onAnimationEnd();
            }
        }
    }

    /**
     * The body is 22 pixels wide, centred on x, and drawn 6 pixels above y. Nothing draws above
     * screen y 20: the clip height shrinks by the cut, and the image is shifted so that the
     * visible rows stay in place.
     */
    public final void render(Graphics g) {
        int drawX = (this.xFixed >> 8) - 11 + GameStage.scrollX + 0;
        int drawY = this.row * 14 + (this.yInRow >> 8) + GameStage.scrollY - 6;
        if (this.anim == 6) {
            drawY += 7;
        }
        // grappling chain and hook head
        if (this.actionState >= 0) {
            int handOffset = 13;
            if (!this.facingRight) {
                handOffset = 9;
            }
            // The chain is ten links stepped in ninths from the hand (13 pixels in when facing
            // right, 9 when facing left) to 2 or 4 pixels short of the hook head; in state 0 the
            // hand end sits 9 pixels (2304) lower.
            int linkX = drawX + handOffset - 4 << 8;
            int linkY = drawY + 3 - 4 << 8;
            int hookX = this.posX + (GameStage.scrollX << 8);
            int hookY = this.posY + (GameStage.scrollY << 8);
            if (this.actionState == 0) {
                linkY += 2304;
            }
            int endX = hookX - (this.facingRight ? 512 : 1024);
            int linkStepX = (endX - linkX) / 9;
            int linkStepY = (hookY - linkY) / 9;
            for (int link = 0; link < 10; ++link) {
                int cut = 0;
                int clipY = linkY;
                // A link more than 8 pixels into the top band is skipped, and one partly inside it
                // is clipped to its visible rows.
                if (linkY >> 8 < 20) {
                    cut = 20 - (clipY >> 8);
                    clipY = 5120;
                }
                if (cut < 8 && cut >= 0) {
                    g.setClip(linkX >> 8, clipY >> 8, 8, 8 - cut);
                    // The sprite sheet keeps the chain link 48 pixels down and the hook head 40
                    // pixels down.
                    g.drawImage(GameStage.chainImage, linkX >> 8, (clipY >> 8) - 48 - cut, 0);
                }
                linkX += linkStepX;
                linkY += linkStepY;
            }
            // The hook head is drawn at the last link position, 4 pixels higher, and is flipped
            // with the Nokia DirectGraphics API when facing left.
            int headX = linkX - linkStepX >> 8;
            int headY = (linkY - linkStepY >> 8) - 4;
            int headCut = 0;
            if (headY < 20) {
                headCut = 20 - headY;
                headY = 20;
            }
            if (headCut < 8 && headCut >= 0) {
                g.setClip(headX, headY, 8, 8 - headCut);
                if (this.facingRight) {
                    g.drawImage(GameStage.chainImage, headX, headY - 40 - headCut, 0);
                } else {
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.drawImage(GameStage.chainImage, headX, headY - 40 - headCut, 0, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        // The body is drawn only when its 22 pixels overlap screen rows 20 to 127 and blinkTick is
        // even.
        if (drawY + 22 > 20 && drawY < 128 && this.blinkTick % 2 == 0) {
            int clipY = drawY;
            int cut = 0;
            if (clipY < 20) {
                cut = 20 - clipY;
                clipY = 20;
            }
            int frameId = Player.frameIndices[this.type][this.anim][this.frame];
            // The clip is the frame's rectangle on screen, and the sheet is positioned so that the
            // frame's source corner (frameRects [0..] and [15..]) lands on it; anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            g.setClip(drawX + (Player.frameRects[60 + frameId] & 255), clipY + (Player.frameRects[75 + frameId] & 255), Player.frameRects[30 + frameId] & 255, (Player.frameRects[45 + frameId] & 255) - cut);
            if (this.stateFlag == 0 && this.facingRight) {
                g.drawImage(GameStage.playerImage, drawX + (Player.frameRects[60 + frameId] & 255) - (Player.frameRects[0 + frameId] & 255), drawY + (Player.frameRects[75 + frameId] & 255) - (Player.frameRects[15 + frameId] & 255), 20);
            } else {
                // When mirrored, the source x is measured from the sheet's right edge as width - x
                // - w, its position in a horizontally flipped sheet.
                this.world.drawMirrored(g, drawX + (Player.frameRects[60 + frameId] & 255) - (GameStage.playerImage.getWidth() - (Player.frameRects[0 + frameId] & 255) - (Player.frameRects[30 + frameId] & 255)), drawY + (Player.frameRects[75 + frameId] & 255) - (Player.frameRects[15 + frameId] & 255));
            }
        }
        if (this.weaponIndex == 0) {
            return;
        }
        // Weapon offsets are looked up by the same frame id; when facing left, the 12-pixel weapon
        // is mirrored about x.
        byte weaponX = Player.weaponOffsetX[Player.frameIndices[this.type][this.anim][this.frame]];
        int weaponY = Player.weaponOffsetY[Player.frameIndices[this.type][this.anim][this.frame]];
        if (this.anim == 6) {
            weaponY += 7;
        }
        if (weaponX == 44 || weaponY == 44) {
            return;
        }
        int screenX = (this.xFixed >> 8) + GameStage.scrollX + 0 - weaponX - 12;
        if (this.facingRight) {
            screenX = (this.xFixed >> 8) + GameStage.scrollX + 0 + weaponX;
        }
        int screenY = this.row * 14 + (this.yInRow >> 8) + GameStage.scrollY - 6 + weaponY;
        int cut = 0;
        if (screenY < 20) {
            cut = 20 - screenY;
            screenY = 20;
        }
        // Weapon frames are stacked 12 pixels apart in weaponImage, and row weaponIndex - 1 is
        // shown.
        if (cut >= 12 || cut < 0) return;
        int weaponFrame = this.weaponIndex - 1;
        g.setClip(screenX, screenY, 12, 12 - cut);
        if (this.facingRight) {
            g.drawImage(GameStage.weaponImage, screenX, screenY - weaponFrame * 12 - cut, 0);
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(GameStage.weaponImage, screenX, screenY - weaponFrame * 12 - cut, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Searches a 3-column by 4-row area ahead. It starts at the probe column, or one column
     * further when x is past the column's middle, and covers rows row up to row - 3, scanning each
     * column from the bottom up. The first tile 97 or 98 found goes to hitBlock and ends the
     * search.
     */
    public final void bumpBlocks() {
        boolean searching = true;
        if (this.facingRight) {
            int startCol = this.getRightTile();
            if ((this.xFixed >> 8) % 22 > 11) {
                ++startCol;
            }
            int col = startCol;
            while (col < startCol + 3 && searching) {
                int row = this.row;
                while (row >= this.row - 3 && searching) {
                    short tile;
                    if (col >= 0 && row >= 0 && ((tile = this.world.map.getTile(col, row)) == 97 || tile == 98)) {
                        this.world.hitBlock(col, row, tile);
                        searching = false;
                    }
                    --row;
                }
                ++col;
            }
        } else {
            int startCol = this.getLeftTile();
            if ((this.xFixed >> 8) % 22 < 11) {
                --startCol;
            }
            int col = startCol;
            while (col > startCol - 3 && searching) {
                int row = this.row;
                while (row >= this.row - 3 && searching) {
                    short tile;
                    if (col >= 0 && row >= 0 && ((tile = this.world.map.getTile(col, row)) == 97 || tile == 98)) {
                        this.world.hitBlock(col, row, tile);
                        searching = false;
                    }
                    --row;
                }
                --col;
            }
        }
    }

    /**
     * Returns false when the selected weapon has no ammo. The projectile type is (weapon - 1) * 3
     * + level, so weapon 4 at level 2 spawns type 11 twice; spawns start 11 pixels (2816) or 1
     * pixel ahead, 4 pixels below y.
     */
    public final boolean fireWeapon() {
        byte level = this.weaponLevels[this.weaponIndex];
        if (this.ammo[this.weaponIndex] <= 0) {
            return false;
        }
        // Animations 6, 7, 12 and 13 are kept while shooting; any other animation switches to a
        // looping anim 7.
        if (this.anim != 6 && this.anim != 7 && this.anim != 12 && this.anim != 13) {
            this.setAnimation((byte)7);
            this.animMode = 0;
        }
        switch (this.weaponIndex) {
            case 1: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 2816 : -2816), (this.getPixelY() << 8) + 1024, 0 + level);
                break;
            }
            case 2: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 256 : -256), (this.getPixelY() << 8) + 1024, 3 + level);
                break;
            }
            case 3: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 256 : -256), (this.getPixelY() << 8) + 1024, 6 + level);
                break;
            }
            case 4: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 2816 : -2816), (this.getPixelY() << 8) + 1024, 9 + level);
                if (this.ammo[this.weaponIndex] <= 0 || level != 2) break;
                this.world.spawnObject(this.xFixed + (this.facingRight ? 2816 : -2816), (this.getPixelY() << 8) + 1024, 9 + level);
                break;
            }
            case 5: {
                // Weapon 5 alternates a 4-pixel vertical offset with the parity of its ammo count.
                this.world.spawnObject(this.xFixed + (this.facingRight ? 256 : -256), (this.getPixelY() << 8) + 1024 + this.ammo[this.weaponIndex] % 2 * 1024, 12 + level);
                break;
            }
            case 6: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 256 : -256), (this.getPixelY() << 8) + 1024, 15 + level);
                break;
            }
            case 7: {
                this.world.spawnObject(this.xFixed + (this.facingRight ? 256 : -256), (this.getPixelY() << 8) + 1024, 18 + level);
            }
        }
        return true;
    }

    /**
     * Melee attacks run only in animations below 4 or in anim 11. Each live enemy not in anim 5 is
     * checked coarsely (within 33 pixels across and 14 down), then against the attack box from the
     * animPhase tables, mirrored when facing left. Facing right at phase 0, the box spans x + 4 to
     * x + 8 and y + 3 to y + 18.
     */
    public final void attackEnemies() {
        if (this.anim >= 4 && this.anim != 11) {
            return;
        }
        this.world.onAttack(-1);
        if (this.anim != 11) {
            this.animMode = 1;
            this.setAnimation((byte)8);
        }
        int type = 0;
        int i = GameStage.enemyCount - 1;
        while (i >= 0) {
            if ((type = this.world.enemies[i].type) != -1 && this.world.enemies[i].anim != 5) {
                int hitX = this.world.enemies[i].getX() - EnemySprite.hitOffsetX[type];
                int hitY = this.world.enemies[i].getY() + EnemySprite.hitOffsetY[type];
                byte hitW = EnemySprite.hitWidth[type];
                byte hitH = EnemySprite.hitHeight[type];
                if (Math.abs(hitX - this.getPixelX()) <= 33 && Math.abs(hitY - this.getPixelY()) <= 14 && this.world.intersects(hitX, hitY, hitW, hitH, (this.xFixed >> 8) + (this.facingRight ? (int)Player.attackOffsetX[this.animPhase] : -Player.attackOffsetX[this.animPhase] - Player.attackWidth[this.animPhase]), this.getPixelY() + Player.attackOffsetY[this.animPhase], Player.attackWidth[this.animPhase], Player.attackHeight[this.animPhase])) {
                    this.hitTarget = true;
                    // Anim 11 takes its damage from weapon 1's level and other attacks from weapon
                    // 0's level; level 0 removes 3 health.
                    if (this.anim == 11) {
                        this.world.enemies[i].health = (byte)(this.world.enemies[i].health - Player.damageByLevel[this.weaponLevels[1]]);
                    } else {
                        this.world.enemies[i].health = (byte)(this.world.enemies[i].health - Player.damageByLevel[this.weaponLevels[0]]);
                    }
                    this.world.enemies[i].knockback = this.world.enemies[i].xFixed > this.xFixed ? (byte)10 : -10;
                    // A kill plays sound 3 and starts the enemy's one-shot anim 5. Enemies of type
                    // 4 are not counted, and outside level 0 each kill drops dropCounts[type2]
                    // pickups of type 0. A survivor enters anim 4 with hurtTicks reset.
                    if (this.world.enemies[i].health <= 0) {
                        if (GameStage.effects.enabled && GameStage.effects.output != null) {
                            GameStage.effects.output.play(3, 1);
                        }
                        this.world.enemies[i].setAnimation((byte)5);
                        this.world.enemies[i].animMode = 1;
                        if (type != 4) {
                            ++GameStage.killCount;
                            ++GameStage.totalKills;
                            if (this.world.level != 0) {
                                int drop = 0;
                                while (drop < EnemySprite.dropCounts[this.world.enemies[i].type2]) {
                                    this.world.spawnPickup(this.world.enemies[i].getX(), this.world.enemies[i].getY(), 0);
                                    ++drop;
                                }
                            }
                        }
                    } else {
                        this.world.enemies[i].setAnimation((byte)4);
                        this.world.enemies[i].hurtTicks = 0;
                    }
                }
            }
            --i;
        }
        // On level 12 the same attack box is also passed to hitArea.
        if (this.world.level == 12) {
            this.world.hitArea((this.xFixed >> 8) + (this.facingRight ? (int)Player.attackOffsetX[this.animPhase] : -Player.attackOffsetX[this.animPhase] - Player.attackWidth[this.animPhase]), this.getPixelY() + Player.attackOffsetY[this.animPhase], (int)Player.attackWidth[this.animPhase], (int)Player.attackHeight[this.animPhase]);
        }
        // A grounded attack discards the pending key press.
        if (this.jumpState == -1) {
            this.world.keyPressed = 0;
        }
    }

    /**
     * One-shot animations 0, 4, 7, 8 and 9 return to a looping anim 0, anim 13 continues as a
     * looping anim 12, and anim 14 continues as anim 11.
     */
    public final void onAnimationEnd() {
        this.animPhase = 0;
        if (this.anim == 7 || this.anim == 8 || this.anim == 9 || this.anim == 0 || this.anim == 4) {
            this.animMode = 0;
            this.setAnimation((byte)0);
            return;
        }
        if (this.anim == 13) {
            this.animMode = 0;
            this.setAnimation((byte)12);
        } else if (this.anim == 14) {
            this.animMode = 0;
            this.setAnimation((byte)11);
        }
    }

    /**
     * Counts up to 16, then resets to -1 and clears animPhase; starting from 0, that takes 16
     * calls.
     */
    private void tickAttackTimer() {
        if (++this.attackTicks > 15) {
            this.attackTicks = -1;
            this.animPhase = 0;
        }
    }

    /**
     * Checks the six pickup slots from 5 down. A slot is handled when it is in use, is not a
     * health item (type 2) at full health, and is either already moving or within 55 pixels
     * (14080) across and 22 pixels vertically of a point 23 pixels below y. The pickup then speeds
     * up by 128 per tick toward the player, up to 1536 (6 pixels), and at most one pickup is
     * collected per call.
     */
    private void collectPickups() {
        int reachY = this.getPixelY() + 3 + 20;
        int i = 5;
        while (i >= 0) {
            byte type = this.world.pickupType[i];
            int itemX = this.world.pickupX[i];
            short speed = this.world.pickupSpeed[i];
            if (type != -1 && (this.health != 20 || type != 2) && (speed != 0 || Math.abs(itemX - this.xFixed) <= 14080 && Math.abs((this.world.pickupY[i] >> 8) - reachY) <= 22)) {
                // items home in on the player
                if (itemX > this.xFixed) {
                    if (speed > -1536) {
                        speed = (short)(speed - 128);
                    }
                } else if (speed < 1536) {
                    speed = (short)(speed + 128);
                }
                itemX += speed;
                // x is capped at 605 pixels (154880).
                if (itemX >= 154880) {
                    itemX = 154880;
                }
                int distance = Math.abs(itemX - this.xFixed);
                // A pickup within 5.5 pixels (1408) is collected: types 0 and 1 add 10 score up to
                // 99999, type 2 restores 4 health up to 20, and any other type refills one weapon
                // unit.
                if (distance <= 1408) {
                    this.world.hudDirty = true;
                    if (type <= 1) {
                        this.world.score += 10;
                        GameStage.totalScore += 10;
                        if (this.world.score > 99999) {
                            this.world.score = 99999;
                        }
                    } else if (type == 2) {
                        this.health += 4;
                        if (this.health > 20) {
                            this.health = 20;
                        }
                    } else {
                        this.refillWeapon(1);
                    }
                    this.world.pickupType[i] = -1;
                    return;
                }
                // y moves toward a point 7 pixels below the player's y by |speed| * dy / distance,
                // which keeps the item on a straight line; the sign term makes speed in either
                // direction pull it closer.
                int dy = this.world.pickupY[i] - (this.getPixelY() + 7 << 8);
                if (distance != 0) {
                    this.world.pickupY[i] += dy * speed * (speed >= 0 ? -1 : 1) / distance;
                }
                this.world.pickupX[i] = itemX;
                this.world.pickupSpeed[i] = speed;
            }
            --i;
        }
    }

    /**
     * Picks the unlocked weapon, other than 6, with the lowest ammo that is not at its cap,
     * falling back to weapon 1 when none qualifies, then adds units * unitGains and clamps to
     * maxStats. Example: weapon 2 at level 1 with 40 ammo gains 7 and is clamped from 47 to 45.
     */
    private void refillWeapon(int units) {
        int slot = 1;
        short lowest = 9999;
        int weapon = 1;
        while (weapon < 8) {
            if (weapon != 6 && (this.unlockedWeapons & 1 << weapon) > 0 && this.ammo[weapon] < lowest && this.ammo[weapon] != Player.maxStats[weapon * 3 + this.weaponLevels[weapon]]) {
                lowest = this.ammo[weapon];
                slot = weapon;
            }
            ++weapon;
        }
        this.ammo[slot] = (short)(this.ammo[slot] + units * Player.unitGains[slot]);
        if (this.ammo[slot] > Player.maxStats[slot * 3 + this.weaponLevels[slot]]) {
            this.ammo[slot] = Player.maxStats[slot * 3 + this.weaponLevels[slot]];
        }
    }

    /**
     * Reads the resource as, for each of 15 animations, a frame count byte, a delay byte and count
     * frame ids, into type 0 of the static tables through a 4-byte buffer. An IOException while
     * reading ids only stops that animation's ids; one anywhere else ends loading quietly.
     */
    private static void loadFrameData(String path) {
        byte[] frames = new byte[4];
        try {
            InputStream in = Player.class.getResourceAsStream(path);
            int anim = 0;
            while (anim < 15) {
                byte count = (byte)in.read();
                byte delay = (byte)in.read();
                Player.frameCounts[0][anim] = count;
                Player.frameDelays[0][anim] = delay;
                try {
                    int k = 0;
                    while (k < count) {
                        frames[k] = (byte)in.read();
                        ++k;
                    }
                }
                catch (IOException ignored) {
                }
                System.arraycopy(frames, 0, Player.frameIndices[0][anim], 0, count);
                ++anim;
            }
            in.close();
            return;
        }
        catch (IOException e) {
            return;
        }
    }

}
