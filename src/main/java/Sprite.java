/*
 * Pooled projectiles, bursts and one patrolling object for the game stage; each slot's behaviour
 * is chosen by its type index into the per-type tables below. update advances a sprite one tick:
 * it moves it, tests it against the screen margins, the ground and the tile map, and calls
 * destroy. destroy marks the sprite and spawns a follow-up burst or effect, and the next update
 * frees the slot through reset for every type but the bursts. draw renders the sprite from rows of
 * spriteImage or explosionImage, or with lines and rectangles, adding GameStage.scrollX and
 * scrollY to world pixels to get screen pixels. The isX flag selects spawnSprite or spawnObject,
 * freezes types 18 to 20 and shifts drawing by 4 pixels.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

    /**
     * Each per-type table has 33 entries, one for each type from 0 to 32.
     */
    public static final byte[] DAMAGE =
        { 1, 2, 3, 0, 0, 0, 0, 0, 0, 12, 12, 12, 1, 2, 3, 1, 2, 2, 0, 0, 0, 5, 8, 10, 6, 11, 17, 4, 6, 8, 0, 0, 0 };

    public static final byte[] HIT_RADIUS =
        { 6, 6, 6, 3, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3, 3, 0, 0, 0, 3, 3, 3, 20, 30, 30, 10, 10, 20, 10, 10, 10, 0, 8, 6 };
    /**
     * Read by update for types 3 to 5, which are destroyed once their pixel y plus this depth
     * reaches the ground height at their x.
     */
    public static final byte[] COLLISION_DEPTH =
        { 3, 3, 3, 2, 2, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2, 2, 2, 20, 30, 30, 10, 10, 20, 10, 10, 10, 0, 8, 6 };
	
    /**
     * Pixels per tick for the homing types; trackTarget shifts the value left 8 bits, so 8 becomes
     * 2048 in fixed point.
     */
    public static final byte[] SPEED =
        { 12, 12, 12, 3, 3, 3, 8, 8, 8, 1, 1, 1, 4, 4, 4, 1, 1, 1, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8 };

    /**
     * Types 21 to 30 are drawn from explosionImage before this table is read, so their entries are
     * not used for drawing.
     */
    public static final byte[] IMAGE_ROW =
        { 8, 8, 8, 11, 11, 11, 10, 10, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, -1 };

    /**
     * Indexed by frames 0 to 2 of a burst; each value is a 14-pixel row of explosionImage, so
     * frame 1 starts at y 56.
     */
    public static final byte[] BURST_ROWS = { 3, 4, 6 };

    /**
     * Index into the tables above; -1 marks a free slot, which update skips.
     */
    public byte type;
    // positions, velocities and turn points are fixed point with 8 fractional bits
    public int posX;
    public int posY;
    /**
     * For type 32, prevTurnY and turnY are the upper and lower limits of its patrol; for types 12
     * to 14 the turn fields hold the last two bend points, which draw uses for the trail.
     */
    public int turnX;
    public int turnY;
    public int prevTurnX;
    public int prevTurnY;
    /**
     * For type 32 velX is not a velocity but a pause countdown.
     */
    public int velX;
    public int velY;
    public byte frame;
    /**
     * Pixels by which the beams of types 9 to 11 and 15 to 17 are drawn back from the position,
     * against the direction of travel.
     */
    public int beamOffset;
    public int extra;
    /**
     * Set by destroy; for every type except 21 to 30, the following update frees the slot.
     */
    private boolean destroyed;
    /**
     * Index into game.enemies of the homing target, or -1 while a target is being searched for.
     */
    private short targetIndex;
    public byte variant;
    public boolean facingRight;
    /**
     * Fixed-point x; the trail of types 12 to 14 is kept 12 pixels beyond it on the side given by
     * facingRight.
     */
    public int originX;
    private GameStage game;
    /**
     * Allows the single right-angle turn that types 12 to 14 make after locking on.
     */
    private boolean canTurn;

    public Sprite(GameStage game) {
        this.game = game;
        this.type = -1;
        this.posY = 0;
        this.posX = 0;
        this.velY = 0;
        this.velX = 0;
        this.frame = 0;
        this.beamOffset = 0;
        this.extra = 0;
        this.destroyed = false;
        this.targetIndex = -1;
        this.turnX = 0;
        this.prevTurnX = 0;
        this.turnY = 0;
        this.prevTurnY = 0;
        this.variant = 0;
    }

    /**
     * Returns the slot to the free state; facingRight, originX and canTurn are left as they were.
     */
    private void reset() {
        this.type = -1;
        this.posY = 0;
        this.posX = 0;
        this.velY = 0;
        this.velX = 0;
        this.frame = 0;
        this.beamOffset = 0;
        this.extra = 0;
        this.destroyed = false;
        this.targetIndex = -1;
        this.turnX = 0;
        this.prevTurnX = 0;
        this.turnY = 0;
        this.prevTurnY = 0;
        this.variant = 0;
    }

    public final boolean isAlive() {
        if (!this.destroyed)
            return true;
        return false;
    }

    // marks the sprite destroyed and spawns its follow-up effect
    public final void destroy(boolean isX) {
        // This guard means the off-screen test and the tile test can both call destroy in one tick
        // but spawn only one follow-up.
        if (this.destroyed)
            return;
        // Type 32 is never destroyed.
        if (this.type == 32)
            return;
        this.destroyed = true;

        switch (this.type) {
            case 3:
            case 4:
            case 5:
                // Types 3, 4 and 5 map to bursts 21, 22 and 23. With isX the burst is spawned
                // through spawnSprite, passing variant; otherwise through spawnObject.
                int idx = this.type - 3;
                if (isX) {
                	this.game.spawnSprite(this.posX, this.posY, 21 + idx, true, false, 0, this.variant);
                } else {
                	this.game.spawnObject(this.posX, this.posY, 21 + idx);
                }
                break;
            case 6:
            case 7:
            case 8:
                int item = this.type - 6;
                if (isX) this.game.spawnSprite(this.posX, this.posY, 24 + item, true, false, 0, this.variant);
                	else this.game.spawnObject(this.posX, this.posY, 24 + item);
                break;
            case 18:
            case 19:
            case 20:
                int swirl = this.type - 18;
                if (isX) this.game.spawnSprite(this.posX, this.posY, 27 + swirl, true, false, 0, this.variant);
                	else this.game.spawnObject(this.posX, this.posY, 27 + swirl);
                break;
            case 31:
                // Type 31 spawns nothing itself and passes its position to triggerSpecial.
                this.game.triggerSpecial(this.posX, this.posY);
                break;
        }
    }

    // groups the sprite types into categories
    public final byte getCategory() {
        if (this.type >= 0 && this.type <= 2) return 1;
        if (this.type >= 21 && this.type <= 23) return 2;
        if (this.type >= 24 && this.type <= 26) return 3;
        if (this.type >= 9 && this.type <= 11) return 4;
        if (this.type >= 12 && this.type <= 14) return 5;
        if (this.type >= 15 && this.type <= 17) return 6;
        if (this.type >= 27 && this.type <= 29) return 7;
        // Types 3 to 8, 18 to 20 and 30 to 32 fall through to 0.
        return 0;
    }

    public final void update(boolean isX) {
    	// Because these offsets are added to world pixels to get screen pixels, -R and -V are the
    	// world coordinates of the screen's top-left corner.
    	final int R = GameStage.scrollX;
    	final int V = GameStage.scrollY;
    	// Bursts 21 to 30 ignore the destroyed flag and finish their animation.
    	if ((this.type < 21 || this.type > 30) && this.destroyed) {
    		this.reset();
    		return;
    	}
        if (this.type == -1) return;

        if (this.type == 32) {
            // patrols vertically; velX counts down a pause at each turn
            if (this.velX != 0) this.velX--; 
            if (this.velX == 0) this.posY += this.velY;
            // Above prevTurnY the sprite reverses and pauses: with velX 15 it stays still for the
            // next 14 updates and moves again on the 15th. Below turnY, velX 1 reaches 0 on the
            // next update, so motion resumes at once.
            if (this.posY < this.prevTurnY && this.velX == 0) { 
            	this.velY *= -1; 
            	this.velX = 15; 
            	}
            else if (this.posY > this.turnY && this.velX == 0) { 
            	this.velY *= -1; 
            	this.velX = 1; 
            	}
            this.frame++; 
            if (this.frame >= 3) this.frame = 0;
        } else if (this.type >= 6 && this.type <= 8) {
            this.posX += this.velX; 
            final int tx = this.posX >> 8;
            this.posY += this.velY; 
            final int ty = this.posY >> 8;
            // Leaves more than one tile (22 by 14 pixels) outside the 128-pixel view. For example,
            // with scrollX -100 the sprite survives for world x from 78 to 250.
            if (tx < -R - 22 || tx > -R + 128 + 22 || ty < -V - 14 || ty > -V + 128 + 14) 
            	this.destroy(isX);
        } else if (this.type >= 0 && this.type <= 2) {
            this.posX += this.velX; 
            final int tx = this.posX >> 8;
            this.posY += this.velY; 
            final int ty = this.posY >> 8;
            // Types 0 to 2 leave no effect, so they are freed directly instead of through destroy.
            if (tx < -R - 22 || tx > -R + 128 + 22 || ty < -V - 14 || ty > -V + 128 + 14) 
            	this.reset();
        } else if (this.type >= 3 && this.type <= 5) {
            this.posX += this.velX; 
            final int px = this.posX >> 8;
            final int py = this.posY >> 8;
            // The world spans 594 by 238 pixels; the tests below 0 on the fixed-point values give
            // the same sign as on pixels.
            if (this.posX < 0 || this.posY < 0 || py > 238 || px > 594) {
            	this.destroy(isX);
            } else {
                final int h2 = GameStage.getGroundY(px, py);
                if ((py + COLLISION_DEPTH[this.type]) >= h2) 
                	this.destroy(isX);
            }
            // falls under gravity
            this.posY -= this.velY; 
            // velY points upward because it is subtracted, and each tick takes one pixel off it. A
            // shot with velY 512 rises 2, then 1, then 0, then falls 1. It still moves on the tick
            // it is destroyed.
            this.velY -= 256;
        } else if (this.type >= 9 && this.type <= 11) {
            // Post-increment: frames 0, 1 and 2 run, and the slot is freed on the third update.
            if (this.frame++ == 2) 
            	this.reset();
        } else if (this.type >= 12 && this.type <= 14) {
            this.trackTarget(); 
            final int x = this.posX >> 8;
            final int y = this.posY >> 8;
            if (x < -R - 22 || x > -R + 128 + 22 || y < -V - 14 || y > -V + 128 + 14) 
            	this.reset();
        } else if (this.type >= 15 && this.type <= 17) {
            // Same pattern over four updates, frames 0 to 3.
            if (this.frame++ == 3) 
            	this.reset();
        } else if (this.type >= 18 && this.type <= 20) {
            // With isX set, update returns before tracking, movement and the tile test, so these
            // sprites stay frozen.
            if (isX) {
            	return;
            }
            this.trackTarget();
            final int x = this.posX >> 8;
            final int y = this.posY >> 8;
            if (x < -R - 22 || x > -R + 128 + 22 || y < -V - 14 || y > -V + 128 + 14) 
            	this.destroy(isX);
        } else if (this.type >= 21 && this.type <= 30) {
            // Bursts show frames 0 to 2 and are freed when frame reaches 3, so draw never reads
            // BURST_ROWS past index 2.
            this.frame++;
            if (this.frame == 3) 
            	this.reset();
        } else if (this.type == 31) {
            // Type 31 has no off-screen test; it stops only at a blocked tile, where destroy calls
            // triggerSpecial.
            this.posX += this.velX; 
            this.posY += this.velY;
        }

        // && binds before ||, so the test covers types 0 to 8, 12 to 14, 18 to 20 and 31. Beams,
        // bursts and type 32 skip it.
        if ((this.type != 15 && this.type != 16 && this.type != 17 && this.type != 9 && this.type != 10 && this.type != 11) && this.type >= 0 && this.type < 21 || this.type == 31) {
            // tiles are 22 x 14 pixels
            final int s = (this.posX >> 8) / 22;
            final int t = (this.posY >> 8) / 14;
            if (!this.game.map.isFree(s, t)) {
                this.destroy(isX);
                // Homing shots of types 12 to 14 also break tile 13 when they hit it.
                if (this.type >= 12 && this.type <= 14) {
                    // Breaking tile 13 clears both the tile and its bit in platformMask (column s,
                    // bit t), so the two stay in step.
                    if (this.game.map.getTile(s, t) == 13) {
                        this.game.map.tileTypes[s][t] = 0;
                        CollisionMap.platformMask[s] &= ~(1 << t); 
                    }
                }
            }
        }
    }

    // acquires a nearby enemy ahead and steers towards it
    private void trackTarget() {
        // The search takes the highest-index enemy that is active, not in anim 5, within 66 pixels
        // (4356 is 66 squared) and ahead along velX. With velX 0 the else branch requires the
        // enemy to be on the left.
        if (this.targetIndex == -1) {
            final int px = this.posX >> 8;
            final int py = this.posY >> 8;
            int an;
            int cx;
            for (an = GameStage.enemyCount - 1; an >= 0; an--) {
                if (this.game.enemies[an].type == -1) continue;
                if (this.game.enemies[an].anim == 5) continue;
                cx = this.game.enemies[an].getX();
                final int cy = this.game.enemies[an].getY();
                if ((cx - px) * (cx - px) + (cy - py) * (cy - py) > 4356) continue;
                if (this.velX > 0) { if (cx <= px) continue; } else { 
                	if (cx >= px) continue; 
                	}
                this.targetIndex = (short) an;
                this.canTurn = true;
                break;
            }
        } else if ((this.game.enemies[this.targetIndex].type != -1) && (this.game.enemies[this.targetIndex].anim != 5)) {
            final int cx = this.game.enemies[this.targetIndex].getX();
            final int cy = this.game.enemies[this.targetIndex].getY() + EnemySprite.hitOffsetY[this.game.enemies[this.targetIndex].type] + (EnemySprite.hitHeight[this.game.enemies[this.targetIndex].type] >> 1);
            final int px = this.posX >> 8;
            final int py = this.posY >> 8;
            final int dx = cx - px;
            final int dy = cy - py;
            final int speed = SPEED[this.type] << 8;
            // Types 12 to 14 fly straight until they are within 10 pixels horizontally, then turn
            // once onto the axis with the larger gap at full speed. For example, dx 4 and dy -30
            // give velY -speed and velX 0. The turn points are shifted so draw can show the bend.
            if (this.type < 18 || this.type > 20) {
                if (Math.abs(dx) <= 10 && this.canTurn) {
                    this.canTurn = false;
                    this.prevTurnX = this.turnX;
                	this.prevTurnY = this.turnY; 
                	this.turnX = this.posX;
                	this.turnY = this.posY;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        this.velX = (dx > 0) ? speed : -speed; 
                        this.velY = 0;
                    } else {
                        this.velY = (dy > 0) ? speed : -speed; 
                        this.velX = 0;
                    }
                    this.frame = 0;
                }
            } else {
                // Types 18 to 20 steer only vertically and stop when the target is less than one
                // step away. With SPEED 8 the step is 2048, so dy 5 (1280 in fixed point) sets
                // velY to 0. velX is not changed here.
                if (dy > 0) { 
                	this.velY = speed; 
                	if (dy << 8 < this.velY) this.velY = 0; 
                	}
                else { 
                	this.velY = -speed; 
                	if (dy << 8 > this.velY) this.velY = 0; 
                	}
            }
        } else 
        	this.targetIndex = -1;

        // Movement happens here on every call, with or without a target.
        this.frame++;

        this.posX += this.velX; 
        this.posY += this.velY;
    }

    public final void draw(Graphics g, boolean isX) {
        final int R = GameStage.scrollX;
        final int V = GameStage.scrollY;
        // Bursts are 22 pixels wide and centred on the position; frame 1 is 28 pixels tall and the
        // others are 14.
        if (this.type >= 21 && this.type <= 30) {
            final int x = (this.posX >> 8) + R - 11;
            int y = (this.posY >> 8) + V - (14 * (this.frame == 1 ? 2 : 1) >> 1);
            int h = 14 * (this.frame == 1 ? 2 : 1);
            int lt;
            final int offset = (BURST_ROWS[this.frame]) * 14;
            lt = 0;
            // Rows above y 20 are hidden: lt counts them, the clip starts at 20 and the image is
            // raised by lt so it stays aligned. A burst lying wholly above y 20 is skipped.
            // Subtracting offset brings the chosen BURST_ROWS row to y.
            if (y < 20) {
               lt = 20 - y;
               y = 20;
            }
            if (lt < h && lt >= 0) {
            	g.setClip(x, y, 22, h - lt); 
            	g.drawImage(GameStage.explosionImage, x, y - offset - lt, 0);
            }
            return;
        }

        int h = 0;
        int lt = 0;
        // A negative IMAGE_ROW entry means the sprite is drawn with lines and shapes. Otherwise
        // IMAGE_ROW times 8 is its row in spriteImage; for example, IMAGE_ROW 11 selects row 88.
        if ((h = IMAGE_ROW[this.type] * 8) < 0) {
            final int sx = (this.posX >> 8) + R;
            int sy = (this.posY >> 8) + V;

            if (this.type >= 9 && this.type <= 11) {
                // Four lines fan out 110 pixels from ix and end 7 and 3 pixels above and below it.
                // The first frame is white and later frames are blue. Every shape here is lowered
                // 4 pixels when isX is false.
                final int ix = sx - ((this.velX > 0) ? this.beamOffset : -this.beamOffset);
                // Clips to the 128 by 108 area below y 20.
                g.setClip(0, 20, 128, 108);
                g.setColor(this.frame == 0 ? 255 : 0, this.frame == 0 ? 255 : 0, 255);
                g.drawLine(ix, isX ? sy : sy + 4, (this.velX > 0) ? ix + 110 : ix - 110, isX ? sy + 7 : sy + 7 + 4); 
                g.drawLine(ix, isX ? sy : sy + 4, (this.velX > 0) ? ix + 110 : ix - 110, isX ? sy + 3 : sy + 3 + 4); 
                g.drawLine(ix, isX ? sy : sy + 4, (this.velX > 0) ? ix + 110 : ix - 110, isX ? sy - 3 : sy - 3 + 4); 
                g.drawLine(ix, isX ? sy : sy + 4, (this.velX > 0) ? ix + 110 : ix - 110, isX ? sy - 7 : sy - 7 + 4);
                return;
            } else if (this.type >= 12 && this.type <= 14) {
                // trail through the last two turn points, kept in front of the origin
                final int su = (this.turnX >> 8) + R;
                final int sv = (this.turnY >> 8) + V;
                final int sw = (this.prevTurnX >> 8) + R;
                final int sz = (this.prevTurnY >> 8) + V;
                g.setClip(0, 20, 128, 108);
                g.setColor(255, 255, 0);
                final int d = (this.originX >> 8) + R;
                int b, c, e;
                // Each point is clamped to at least 12 pixels beyond the origin on the facing
                // side. Facing right with the origin at screen x 40, a point at 45 is drawn at 52.
                if (this.facingRight) {
                	b = Math.max(su, d + 12); 
                	c = Math.max(sw, d + 12);
                	e = Math.max(sx, d + 12);
                } else {
                	b = Math.min(su, d - 12); 
                	c = Math.min(sw, d - 12);
                	e = Math.min(sx, d - 12);
                }
                g.drawLine(e, isX ? sy : sy + 4, b, isX ? sv : sv + 4); 
                g.drawLine(b, isX ? sv : sv + 4, c, isX ? sz : sz + 4);
                // A 3 by 3 head centred on the current position.
                g.fillRect(e - 1, isX ? sy - 1 : sy - 1 + 4, 3, 3);
                return;
            } else if (this.type >= 15 && this.type <= 17) {
            	int cx;
            	if (isX) 
            		cx = (this.velX > 0) ? sx - this.beamOffset : sx + this.beamOffset; 
            	else { 
            		// Without isX the beam starts at the player's x and so moves with the player.
            		cx = this.game.player.getPixelX() + R; 
            		sy += 4; 
            	}
                g.setClip(0, 20, 128, 108);
                g.setColor(0, 0, 255);
                if (this.velX > 0) {
                    // A 14-pixel blue body starting 8 pixels out, with a 2-pixel white core from
                    // 12 pixels out along its middle.
                    g.fillRoundRect(cx + 8, sy - 7, 110, 14, 12, 12); 
                    g.setColor(255, 255, 255);
                    g.fillRect(cx + 12, sy - 7 + 6, 110, 2);
                } else {
                    g.fillRoundRect(cx - 8 - 110, sy - 7, 110, 14, 12, 12); 
                    g.setColor(255, 255, 255);
                    g.fillRect(cx - 12 - 110, sy - 7 + 6, 110, 2);
                }
            } else { 
            	// Only type 32 reaches this branch, as it is the only other type with a negative
            	// IMAGE_ROW entry.
            	if (!isX) sy += 4; 
            	g.setClip(0, 20, 128, 108);
                g.setColor(255, 255, 255);
                g.fillRect(sx - 3, sy - 3, 6, 6);
            }
        } else {
            // An 8 by 8 cell centred on the position, clipped below y 20 in the same way as
            // bursts.
            final int x = (this.posX >> 8) + R - 4;
            lt = 0;
            int y = (this.posY >> 8) + V - 4;
            if (!isX) y += 4;
            if (y < 20) {
               lt = 20 - y;
               y = 20;
            }
            if (lt < 8 && lt >= 0) {
            	g.setClip(x, y, 8, 8 - lt);
            	// The image is drawn as is when the sprite moves right or its IMAGE_ROW entry lies outside
            	// 8..11. Otherwise it is rotated or mirrored.
            	if (this.velX > 0 || IMAGE_ROW[this.type] <= 7 || IMAGE_ROW[this.type] >= 12) {
            		if (this.type != 31) g.drawImage(GameStage.spriteImage, x, y - h - lt, 0); 
            			else {
            				// These are world offsets from the point (304, 122). A sprite at world
            				// (300, 120) gives hx 8 and hy 6, a squared distance of 100, under
            				// 625, so it is not drawn.
            				final int hx = 152 * 2 - ((this.posX >> 8) - 4);
            				final int hy = 61 * 2 - ((this.posY >> 8) - 4); 
            				// hidden while close to that spot
            				if ((hx * hx + hy * hy >= 25 * 25) || Math.abs(hx) >= 11 * 2 || Math.abs(hy) >= 11 * 2) 
            					g.drawImage(GameStage.spriteImage, x, y - h - lt, 0);
            			}
            	} else {
            		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            		// rotated or mirrored to face the direction of travel
            		if (this.velX == 0) {
            			if (this.velY < 0) dg.drawImage(GameStage.spriteImage, x - h, y - lt, 0, DirectGraphics.ROTATE_90); else dg.drawImage(GameStage.spriteImage, x - 128 + h, y - lt, 0, DirectGraphics.ROTATE_270);
            		} else {
                		dg.drawImage(GameStage.spriteImage, x, y - h - lt, 0, DirectGraphics.FLIP_HORIZONTAL);	
            		}
            	}
            }
        }
    }
}
