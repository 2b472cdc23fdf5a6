/*
 * Runs one enemy slot in a tile-based side view, with its state shared with GameStage through
 * canvas: the map, object slots, player, random source and sprite spawner. On each tick update()
 * applies gravity, floor and wall checks through moveAlongGround(), then picks walking, jumping,
 * melee or shooting by type. advanceAnimation() steps frames from static tables, and paint()
 * chooses a body or weapon image and draws it relative to the scroll. Positions are fixed point
 * with 8 fractional bits: xFixed is absolute, while the vertical position is row plus yInRow.
 * loadResources() must run before the other per-tick methods, because they index the static tables
 * it fills.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as xFixed, row, yInRow, velX, velY, anim, frame, frameTick, animMode, facing,
 * stateFlag and hurtTicks are not declared here and come from Unit or its superclasses.
 */
public final class EnemySprite extends Unit
{
	/**
	 * Draw offsets (x, y). Tables 0 and 1 are the two facings of the body frames. Tables 2 and 3
	 * are the weapon frames, picked by altWeapon.
	 */
	public static final byte[][][] frameOffsets = {
			
			
                  {
			{6, 5},
			{3, 8},
			{6, 7},
			{2, 2},
			{4, 2},
			{4, 2},
			{4, 2},

			{0, 0},
			{0, 4},
			{0, 4},
			{0, 1},
			{0, 4},
			{7, 6},
			{7, 8},
			{8, 4},
			{7, 2},
			{3, 11},
			{3, 11}},
                  {
			{5, 5},
			{2, 8},
			{3, 7},
			{1, 2},
			{3, 2},
			{3, 2},
			{3, 2},

			{1, 0},
			{0, 4},
			{3, 4},
			{5, 1},
			{5, 4},
			{8, 6},
			{7, 8},
			{7, 4},
			{5, 2},
			{2, 11},
			{2, 11}},
                  
			
                  {
			{0, 0},
			{0, 0},
			{0, 0},
			{3, 0},
			{4, 0},
			{4, 3},
			{4, 0},
			{4, 0},
			{0, 0},
			{0, 3},
			{0, 0},
			{0, 0}},
                  
			
                  {
			{0, 0},
			{0, 0},
                  {5, 0},
			{5, 0},
			{1, 5},
			{4, 5},
			{1, 0},
			{4, 0},
			{0, 5},
			{0, 5},
			{0, 0},
			{0, 0}},
	};
	/**
	 * Hit box per type, filled from "/q" by loadSprites. moveAlongGround places it at getX() -
	 * hitOffsetX and getY() + hitOffsetY to test contact with the player.
	 */
	public static byte[] hitOffsetX;
	public static byte[] hitOffsetY;
	public static byte[] hitWidth;
	public static byte[] hitHeight;
	/**
	 * Melee box per type. attackPlayer places it attackOffsetX ahead of x when facing right, and
	 * mirrors it to -attackOffsetX - attackWidth when facing left.
	 */
	public static byte[] attackOffsetX;
	public static byte[] attackOffsetY;
	public static byte[] attackWidth;
	public static byte[] attackHeight;
	public static final byte[] frameTicks = {
		6,
		10,
		16,
		5,
		8,
		10,
		5,
		5,
		5,
		15,
		15,
		15,
		22,
		22,
		22,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
		5,
                3,0,0
	};

	/**
	 * Indexed by type2. On a melee hit, attackPlayer subtracts this from the player's health
	 * unless GameStage.invincible is set.
	 */
	public static final byte[] attackDamage = {
			1,
			3,
			4,
			4,
			5,
			6,
			1,
			3,
			1,
			1,
			3,
			1,
			1,
			3,
			1,
			1,
			3,
			4,
			2,
			3,
			4,
			2,
			3,
			4,
			0,2,2
	};
	public static final byte[] animSteps = {
		1,
		2,
		3,
		1,
		2,
		3,
		1,
		1,
		1,
		2,
		2,
		2,
		3,
		3,
		3,
		1,
		1,
		1,
		2,
		2,
		2,
		3,
		3,
		3,0
	};
	/**
	 * Indexed by type2: how many shoot() firings make one volley, because shoot() raises timer
	 * once per firing. Entries 0 to 5 are 0, so those variants never enter a volley. Type2 6 fires
	 * three times.
	 */
	public static final byte[] shotsPerVolley = {
		0,
		0,
		0,
		0,
		0,
		0,
		3,
		1,
		1,
		3,
		1,
		1,
		3,
		1,
		1,
		3,
		1,
		1,
		3,
		1,
		1,
		3,
		1,
		1
	};
	/**
	 * Indexed by type2: how many pickups a killed enemy drops outside level 0.
	 */
	public static final byte[] dropCounts = {
		1, 1, 2, 1, 1, 2, 1, 2, 3, 1, 2, 3, 1, 2, 3, 2, 2, 3, 2, 2, 3, 2, 3, 3
	};
	/**
	 * Indexed by type: the limit hurtTicks must pass after knockback ends before the enemy returns
	 * to idle.
	 */
	public static final byte[] timeouts = {
		10,
		10,
		10,
		10,10
	};
	/**
	 * Horizontal speed per type in 1/256-pixel units, so 1024 is 4 pixels per tick. Type 0 leaps
	 * use this value shifted left by 2.
	 */
	public static final short[] speeds = {
		1024,
		512,
		768,
		0,512
	};
	/**
	 * Reload value per type for cool. cool drops by one per call and acts only below zero, so 20
	 * gives one action every 21 calls and 0 gives one on every call.
	 */
	public static final byte[] cooldowns = {
		0,
		20,
		5,
		5,
          0
	};

	/**
	 * frameIndices[type][anim][frame] gives the sprite index that paint draws. These three tables
	 * are filled from "/p" by loadFrames and hold 5 types, 6 animations and at most 5 frames each.
	 */
	public static byte[][][] frameIndices;
	public static byte[][] frameCounts;
	public static byte[][] frameDelays;
	/**
	 * Static copies of GameStage geometry, rewritten by every constructor and shared by all
	 * enemies.
	 */
	public static byte tileWidth;
	public static byte tileHeight;
	public static short groundLine;
	/**
	 * Switches paint to the alternate weapon images and offset tables, and is passed on to spawned
	 * shots. Type 3 toggles it while rotating.
	 */
	public boolean altWeapon;
	/**
	 * Variant index, separate from type, that selects damage, volley size and projectile kind, and
	 * is passed to spawnSprite.
	 */
	public byte type2;
	private GameStage canvas;
	/**
	 * Signed knockback speed in whole pixels per tick. Its sign is the push direction.
	 */
	public byte knockback;
	/**
	 * Set afresh by each moveAlongGround call: stopped means a wall or map edge lies ahead.
	 */
	public boolean stopped;
	/**
	 * Set by moveAlongGround when a step ran into an object while not falling.
	 */
	public boolean hitObject;
	/**
	 * Set by moveAlongGround when the floor half a tile ahead lies in a lower row than the current
	 * floor.
	 */
	public boolean dropAhead;
	/**
	 * Map tile at the enemy's own cell, refreshed by findFloorY(true). The values -95, -96 and -97
	 * select the jump cases in update.
	 */
	public short tile;
	public short cool;
	/**
	 * Type 2 uses 0 for patrol and 1 for firing a volley. Type 3 uses 0 for firing and 1 for
	 * pausing.
	 */
	public byte state;
	/**
	 * Reused by type: a turn delay for type 0, the shot count during volleys, and the pause
	 * counter for type 3.
	 */
	public short timer;
	/**
	 * Patrol anchor for type 2, in the same fixed-point units as xFixed.
	 */
	public int target;

	public EnemySprite(GameStage gameCanvas) {
		canvas = gameCanvas;
		tileWidth = GameStage.tileWidth;
		tileHeight = GameStage.tileHeight;
		groundLine = (short)GameStage.groundLine;
		// Type -1 marks the slot as empty, which advanceAnimation and update treat as free.
		type = -1;
		facing = 0;
		timer = 0;
		facingRight = true;
		altWeapon = false;
		stopped = false;
		hitObject = false;
		dropAhead = false;
		cool = 0;
	}

	public final void loadResources()
	{
		// The tables are static, so they are allocated only once. Each later call reloads their
		// contents from the resources.
		if (frameIndices == null) {
			frameIndices = new byte[5][6][5];
		}
		if (frameCounts == null) {
			frameCounts = new byte[5][6];
		}
		if (frameDelays == null) {
			frameDelays = new byte[5][6];
		}
		if (hitOffsetX == null)
			hitOffsetX = new byte[5];
		if (hitOffsetY == null)
			hitOffsetY = new byte[5];
		if (hitWidth == null)
			hitWidth = new byte[5];
		if (hitHeight == null)
			hitHeight = new byte[5];
		if (attackOffsetX == null)
			attackOffsetX = new byte[5];
		if (attackOffsetY == null)
			attackOffsetY = new byte[5];
		if (attackWidth == null)
			attackWidth = new byte[5];
		if (attackHeight == null)
			attackHeight = new byte[5];
		loadFrames("/p");
		loadSprites("/q");
	}

	public final short getY()
	{
		// Top pixel of the 22-pixel-tall sprite, aligned so its bottom meets the bottom of its
		// row. With tileHeight 16, row 3 and yInRow 0 this gives 48 + 0 + 16 - 22 = 42.
		return (short)(row * tileHeight + (yInRow >> 8) + tileHeight - 22);
	}

	public final short getX()
	{
		return (short)(xFixed >> 8);
	}

	private byte getRightTile()
	{
		// Column 10 pixels ahead. With tileWidth 16 and x 100, the right tile is 110/16 = 6 and
		// the left tile is 90/16 = 5.
		return (byte)(((xFixed >> 8) + 10) / tileWidth);
	}

	private byte getLeftTile()
	{
		return (byte)(((xFixed >> 8) - 10) / tileWidth);
	}

	/**
	 * Returns the pixel y of the first floor below the enemy in its column. The search covers
	 * platformMask rows up to 17 and falls back to 18 * tileHeight when none is set. The loop
	 * variable holds a row until the match, then becomes pixels.
	 */
	private int findFloorY(boolean updateTile) {
		int column = (xFixed >> 8) / tileWidth;
		int found = 0;
		if (updateTile) {
			tile = canvas.map.getTile(column, row);
		}
		int floorY;
		// first solid row below the current one in this column
		for (floorY = row + 1; floorY < 18; floorY++) {
			if ((CollisionMap.platformMask[column] & 1 << floorY) > 0) {
				floorY *= tileHeight;
				found = 1;
				break;
			}
		}
		if (found == 0) {
			floorY = 18 * tileHeight;
		}
		int x = xFixed >> 8;
		// objects standing in the way between the enemy and the floor act as floor
		for (int i4 = 0; i4 < 20; i4++) {
			// Any live object whose 16-pixel span overlaps x ± 4 and whose top lies between this
			// row's top and the found floor raises the floor to that object's top.
			if (canvas.objectType[i4] != -1 && canvas.objectX[i4] <= x + 4 && canvas.objectX[i4] + 16 >= x - 4
					&& canvas.objectY[i4] < floorY && canvas.objectY[i4] > row * tileHeight) {
				floorY = canvas.objectY[i4];
			}
		}
		return floorY;
	}

	private boolean hitsObstacle() {
		byte tc = tileWidth;
		byte tr = tileHeight;

		int x = xFixed >> 8;
		// Pixel top of the enemy's row plus the sub-row offset, which matches objectY only when
		// the object sits at the same height.
		int y = getY() + 22 - tileHeight;
		int h = tr - 1;
		for (int i1 = 19; i1 >= 0; i1--) {
			// Scans the 20 object slots for a 16x16 object within one tile horizontally that
			// overlaps an 8-pixel-wide, tileHeight-1-tall box around the enemy.
			if ((canvas.objectType[i1] >= 0) &&
			(Math.abs(canvas.objectX[i1] - x) <= tc) &&
			(canvas.objectY[i1] == y) &&
			canvas.intersects(canvas.objectX[i1], canvas.objectY[i1], 16, 16, x - 4, y, 8, h))
			{
				return true;
			}
		}
		return false;
	}

	private void moveAlongGround()
	{
		int i2 = findFloorY(true);
		// Row index of the floor. An enemy standing on it has row + 1 == i1.
		int i1 = i2 / tileHeight;
        this.stopped = false;
        this.hitObject = false;
        this.dropAhead = false;
		// Falling applies when the floor is more than one row below, except for type 3, or when a
		// jump (anim 2) is already in progress.
		if (row + 1 < i1 && this.type != 3 || this.anim == 2)
		{
			setAnimation((byte)2);
			// Gravity adds 256, which is one pixel per tick, to velY on every falling tick.
			this.velY += 256;
			this.yInRow += this.velY;
			normalizePosition();
			// Landing resets the vertical speed and the in-row offset so the enemy rests exactly
			// on the floor row.
			if (row + 1 == i1)
			{
				this.setAnimation((byte)0);
				this.velY = 0;
				this.yInRow = 0;
			}
			// The player box used here is 12x20 at the player's pixel x - 6 and pixel y - 3.
			if (this.canvas.intersects(getX() - hitOffsetX[this.type], getY() + hitOffsetY[this.type], hitWidth[this.type], hitHeight[this.type], this.canvas.player.getPixelX() + 0 - 6, this.canvas.player.getPixelY() - 6 + 3, 12, 20))
			{
				this.velX = 0;
				if (this.velY > 0)
				{
					// Landing on the player bounces the enemy up at half speed and pushes it away
					// sideways at 510, just under 2 pixels per tick. Contact while rising reverses
					// velY instead.
					this.velY = (short)(-this.velY / 2);
					if (this.canvas.player.getPixelX() < getX())
					{
						this.velX = 510;
						this.facingRight = false;
					}
					else
					{
						this.velX = (short)-510;
						this.facingRight = true;
					}
				}
				else
				{
					this.velY = (short)-this.velY;
				}
			}
		}
		if (this.velX != 0)
		{
			this.aheadCol = (this.facingRight ? getRightTile() : getLeftTile());
			this.aheadRow = row;
			int i6 = this.xFixed;
			// probe the floor half a tile ahead
			this.xFixed += (this.facingRight ? tileWidth << 7 : -(tileWidth << 7));
			int i5 = findFloorY(false);
			int aheadRow = i5 / tileHeight;
			this.dropAhead = false;
			if (aheadRow > i1) {
				dropAhead = true;
                  }
			// An enemy being knocked back stops at a ledge instead of being pushed off it.
			if ((this.knockback != 0) && (this.dropAhead))
			{
				this.velX = 0;
			}
			this.xFixed = i6;
			// Columns outside 1..26 or cells isFree rejects count as a wall and set stopped.
			if ((this.aheadCol > 0) && (this.aheadCol < 27) && (this.canvas.map.isFree(this.aheadCol, this.aheadRow)))
			{
				// The move is applied first, then undone if hitsObstacle reports an overlap.
				this.xFixed += this.velX;
				if (hitsObstacle())
				{
					// The step is undone when it runs into an object. hitObject is set only when not
					// falling.
					this.xFixed -= this.velX;
					if (this.anim == 2) {
						return;
                        }
					this.hitObject = true;

					return;
				}
			}
			else {
				this.stopped = true;
                  }
		}
	}

	public final void update()
	{
		// Mode 5 frees the slot only once its animation has finished (animMode 2).
		if (this.anim == 5)
		{
			if (this.animMode == 2) {
				this.type = -1;
                  }
			return;
		}
		// Knockback is over. hurtTicks counts the ticks until timeouts[type] is passed, then the
		// enemy goes idle.
		if ((this.anim == 4) && (this.knockback == 0))
		{
                  if (++hurtTicks > timeouts[type]) {
                  velX = 0;
                  animMode = 2;
                  setAnimation((byte) 0);
                  }
			return;
		}
                 // The enemy acts only while the player is within 5 tiles horizontally and 8 tiles
                 // vertically. Otherwise it is held still.
                 if ((Math.abs(this.canvas.player.getPixelX() - getX()) <= 5 * tileWidth) && (Math.abs(this.canvas.player.getPixelY() - getY()) <= 8 * tileHeight))
		{
			// Type 3 uses a tighter window of 3.5 tiles by 5 tiles, and outside it skips even the
			// ground movement.
			if ((this.type == 3) && ((Math.abs(this.canvas.player.getPixelX() - getX()) > 3 * tileWidth + (tileWidth >> 1)) || (Math.abs(this.canvas.player.getPixelY() - getY()) > 5 * tileHeight))) {
				return;
                  }
			moveAlongGround();
			if ((this.knockback != 0) && (this.type != 3))
			{
				// Knockback moves that many pixels per tick and decays by one toward zero each tick. Its
				// sign sets facingRight.
				this.velX = (short)(this.knockback << 8);
				this.velY = 0;
				setAnimation((byte)4);
				if (this.knockback > 0)
				{
					this.knockback = ((byte)(this.knockback - 1));
					this.facingRight = true;
				}
				else
				{
					this.knockback = ((byte)(this.knockback + 1));
					this.facingRight = false;
				}
				if (this.stopped) {
                          this.velX = 0;
                  }
				return;
			}
			// Horizontal and vertical distance to the player, with the player's y shifted to the
			// same baseline as getY, so i is 0 when both stand on the same row.
			int i1 = this.canvas.player.getPixelX() - getX();
			int i = this.canvas.player.getPixelY() + tileHeight - 22 - getY();
			int i3 = tileWidth;
			int range = (tileWidth * 3);
			// Type 0 turns around on walls and objects, waiting 10 ticks before chasing again. It
			// reacts to tile values at walls and ledges.
			if (this.type == 0)
			{
				if (this.hitObject)
				{
					this.facingRight = (!this.facingRight);
					this.timer = 10;
				}
				else if (this.stopped)
				{
					if (this.tile == -96)
					{
						// At a wall on tile -96 it jumps straight up at 510/256, about 2 pixels
						// per tick.
						this.velY = (short)-510;

						setAnimation((byte)2);

						return;
					}
					this.facingRight = (!this.facingRight);
					this.timer = 10;
				}
				else if (this.dropAhead)
				{
					if (this.tile == -97)
					{
						// At a ledge on tile -97 it leaps forward at four times its walking speed,
						// with the sign set by the facing.
						this.velY = (short)-768;
						this.velX = (short)(speeds[this.type] << 2);
						if (!this.facingRight) {
							this.velX = (short)(this.velX * -1);
						}
						setAnimation((byte)2);
						return;
					}if (this.tile != -96)
					{
						this.facingRight = (!this.facingRight);
						this.timer = 10;
					}
				}
				if (this.anim == 2) {
					return;
	                  }
		// Chase the player when they are between 1 and 3 tiles away on the same level and the turn
		// delay has expired.
		if ((i1 < range) && (i1 > i3) && (Math.abs(i) < tileHeight) && (this.timer == 0))
				{
					if (this.anim != 1) {
						setAnimation((byte)1);
                          }
					this.velX = speeds[this.type];
					this.facingRight = true;
				}

				else	

				
                              if ((i1 < -i3) && (i1 > -range) && (Math.abs(i) < tileHeight) && (this.timer == 0))
				{
					if (this.anim != 1) {
						setAnimation((byte)1);
					}
					this.velX = ((short)-speeds[this.type]);
					this.facingRight = false;
				}
				else if ((Math.abs(i1) <= i3) && (i == 0))
				{
					
                              // Within one tile and exactly level, the enemy spawns sprite kind 21
                              // at its center and frees its own slot.
                              this.velX = 0;
					this.canvas.spawnSprite(this.xFixed, getY() + (tileHeight >> 1) << 8, 21, this.facingRight, false, 0, this.type2);
					this.type = -1;
				}
				else
				{startWalk();
				}
				// The turn delay counts down once per tick after the movement choice.
				if (this.timer != 0)
				{
                          timer--;
				}
			}
			else if ((this.type == 1) && (this.anim != 2))
			{
				// Type 1 on tile -95 jumps up at 3584, which is 14 pixels per tick, when the
				// player is above and more than half a tile away horizontally.
				if (this.tile == -95)
				{
					if ((i < 0) && (Math.abs(i1) > tileWidth / 2))
					{
						this.velY = (short)-3584;
						this.velX = (short)0;
						setAnimation((byte)2);
					}
				}
				else if (this.hitObject)
				{
					this.facingRight = (!this.facingRight);
				}
				else if (this.stopped)
				{
					if (this.tile == -96)
					{
						this.velY = (short)-1700;
						setAnimation((byte)2);
						return;
					}
					this.facingRight = (!this.facingRight);
				}
				else if (this.dropAhead)
				{
					if (this.tile == -97)
					{
						this.velY = (short)-3584;
						this.velX = (short)(speeds[this.type] << 2);
						if (!this.facingRight) {
							this.velX = (short)(this.velX * -1);
						}
                              
						setAnimation((byte)2);
                              return;
					}
					if (this.tile != -96) {
						this.facingRight = (!this.facingRight);
                         }
				}
				if (this.anim == 2) {
					return;
				}
				// The melee range is one tile in each direction. Outside it, type 1 keeps walking.
				if ((Math.abs(i1) <= i3) && (Math.abs(i) <= i3) && (Math.abs(i) < tileHeight))
				{
					this.velX = 0;
					attackPlayer();
                   }	
				else
				{
					startWalk();
				}
			}
			else if (this.type == 2)
			{
				// Type 2 turns around and idles for one animation at any wall, object or ledge.
				if (this.stopped)
				{
					this.velX = 0;
					this.animMode = 1;
					setAnimation((byte)0);
					this.facingRight = (!this.facingRight);
				}
				else if (this.hitObject)
				{
					this.velX = 0;
					this.animMode = 1;
					setAnimation((byte)0);
					this.facingRight = (!this.facingRight);
				}
				else if (this.dropAhead)
				{
					this.velX = 0;
					this.animMode = 1;
					setAnimation((byte)0);
					this.facingRight = (!this.facingRight);
				}
				// Distance in whole pixels from the patrol anchor.
				int i4 = Math.abs(this.target - this.xFixed) >> 8;
				if (this.state != 0)
				{
					if (this.state == 1)
					{
						// State 1 fires until shoot() has raised timer to shotsPerVolley[type2], then
						// waits for the shot animation to end.
						if (this.timer < shotsPerVolley[this.type2])
						{
							shoot();
							return;
						}
						if ((this.animMode == 2) && (this.anim == 0))
						{
							this.state = 0;
							return;
						}
						if (this.anim != 0)
						{
							this.animMode = 1;
							setAnimation((byte)0);
							return;
						}
					}
				}
				else
				{
					// Facing the player on the same level within 3 tiles starts a volley with a
					// fresh shot count and an immediate first shot.
					if ((((i1 > 0) && (this.facingRight)) || ((i1 < 0) && (!this.facingRight))) && (Math.abs(i) < tileHeight) && (Math.abs(i1) < tileWidth * 3))
					{
						this.velX = 0;
						this.state = 1;
						this.timer = 0;
						this.cool = 0;
						return;
					}
					// Heading away from the anchor and at least 3 tiles from it, the enemy turns
					// back toward it.
					if (((this.target > this.xFixed) && (!this.facingRight)) || ((this.target < this.xFixed) && (this.facingRight)))
					{
						if (i4 >= tileWidth * 3)
						{
							this.velX = 0;
							this.animMode = 1;
							setAnimation((byte)0);
							this.facingRight = (!this.facingRight);
							return;
						}
					}
					// Walking resumes once the idle animation has finished (animMode 2) or another
					// animation is showing.
					if ((this.anim != 0) || ((this.animMode == 2) && (this.anim == 0)))
					{
						startWalk();
					}
				}
			}
			else if (this.type == 3)
			{
				// Type 3 never walks. It alternates between firing shotsPerVolley[type2] shots and
				// a pause.
				if (this.state == 0)
				{
					if (this.timer < shotsPerVolley[this.type2])
					{
						shoot();
					}
					else
					{
						this.timer = 0;
						this.state = 1;
					}
				}
				if (this.state == 1)
				{
					// Counting from 0, the twelfth call of the pause finishes it, rotates the
					// facing and starts the next volley.
					if (this.timer++ > 10)
					{
						// Three facings repeat in turn: facingRight, then facingRight with altWeapon (the
						// alternate weapon images in paint), then not facingRight.
						if ((this.facingRight) && (!this.altWeapon))
						{
							this.altWeapon = true;
						}
						else
						{
							if (this.facingRight)
							{
								this.facingRight = false;
								this.altWeapon = false;
							}
							else
							{
								this.facingRight = true;
							}
						}
						this.state = 0;
						this.timer = 0;
						return;
					}
				}
			}
                  else if(this.type == 4){
				if (this.hitObject)
				{
					this.facingRight = (!this.facingRight);
				}
				else if (this.dropAhead)
				{
					this.facingRight = !this.facingRight;
				}
                          else if (this.stopped)
				{
					this.facingRight = !this.facingRight;
				}
                          // Apart from turning on walls, objects and ledges, type 4 turns at
                          // random whenever the random value is a multiple of 20, then keeps
                          // walking.
                          int r=this.canvas.random.nextInt();
                          // occasional random turn
                          if(Math.abs(r) % 20 == 0)
                              this.facingRight = !this.facingRight;
                          startWalk();
                          }
		}
		else
		{
			this.velY = 0;
			this.velX = 0;
		}
	}

	public final void advanceAnimation() {
		if (this.animMode == 2) {
			return;
           }
		if (this.type == -1)
		{
			this.frameTick = 0;
			this.frame = 0;
			return;
		}
		frameTick++;
		// A frame lasts frameDelays + 1 ticks, because the counter must exceed the delay.
		if (this.frameTick > frameDelays[this.type][this.anim])
		{
			this.frameTick= 0;
			frame++;
			if (this.frame >= frameCounts[this.type][this.anim])
			{
				// animMode 0 loops. Otherwise the last frame is held and animMode 2 marks the animation
				// done, which anim 5 and type 2 wait for.
				if (this.animMode == 0)
				{
					this.frame= 0;
				}
				else
				{
					 frame--;
					this.animMode = 2;
				}
				// The end of an attack animation (anim 3) returns to idle. Type 1 also turns
				// around and waits 20 ticks before its turn delay clears.
				if (this.anim == 3)
				{
					setAnimation((byte)0);
                              if(this.type == 1){
                                 this.facingRight = (!this.facingRight);
                                 this.timer = 20;
                              }
                           }
			}
		}
	}

	public final void paint(Graphics g)
	{
		int i2 = 0;
		// Screen position: x is shifted left by 11 to center the 22-pixel-wide sprite.
		int i = getX() + GameStage.scrollX - 11;
		int i1 = getY() + GameStage.scrollY;
		int sidx;
		// Sprites whose top-left lies outside -22..128 on either axis are skipped.
		if ((i >= -22) && (i <= 128) &&
			(i1 >= -22) && (i1 <= 128))

                {
                          // Drawing happens only when the sprite's bottom is below groundLine.
                          if (i1 + 22 <= groundLine)
		{
     		return;
              }

		// Drawing needs bit 0 of stateFlag set.
		if ((i1 >= 128) || ((this.stateFlag & 0x1) <= 0))
		{
			return;
		}
        	// Sprite indices 8 and 9 are weapon frames, and all other indices are body frames.
        	if (((sidx = frameIndices[this.type][this.anim][this.frame]) == 8) || (sidx == 9))
		{
                i2 = 1;
        	}
                  
                // Right-facing body art is used only for facing 0 with facingRight set.
                int facesRight = ((this.facing == 0) && (this.facingRight)) ? 1 : 0;
		byte[] offsets;
		Image[] spriteGroup;
		Image sprite;
		int spriteIndex;
		if (i2 == 0)
		{
			offsets = EnemySprite.frameOffsets[facesRight != 0 ? 0 : 1][sidx];
			spriteGroup = GameStage.enemyImages;
			// Body images skip the four indices 8..11, so indices 10..17 map to 6..13. Left-facing
			// images start 14 places later: sidx 12 facing left draws image 22.
			spriteIndex = (sidx < 8 ? sidx : sidx - 4);
			spriteIndex += (facesRight != 0 ? 0 : 14);
			sprite = spriteGroup[spriteIndex];
		}
		else if (facesRight != 0)
		{
			// The weapon offset row is sidx, or sidx + 2 with altWeapon, so sidx 9 reads row 9 or
			// 11 of table 0.
			offsets = EnemySprite.frameOffsets[0][(sidx + (this.altWeapon ? 2 : 0))];
			spriteGroup = this.altWeapon ? GameStage.weaponImagesAlt : GameStage.weaponImages;
			sprite = spriteGroup[(sidx - 8)];
		}

		else if (this.facing == 0)
		{
			offsets = EnemySprite.frameOffsets[1][(sidx + (this.altWeapon ? 2 : 0))];
			spriteGroup = this.altWeapon ? GameStage.weaponImagesAlt : GameStage.weaponImages;
			sprite = spriteGroup[(sidx - 8 + 2)];
		}
		else
		{
			// For facings 1, 2 and 3, i4 picks a block of the weapon tables. For example, facing 2
			// with facingRight and sidx 9 uses offset row 9 of table 2 or 3 and image 13.
			int i4 = 0;
			if (this.facing == 1)
			{
				i4 = this.facingRight ? 0 : 2;
			}
			else if (this.facing == 2)
			{
				i4 = this.facingRight ? 8 : 10;
			}
			else if (this.facing == 3)
			{
				i4 = this.facingRight ? 4 : 6;
			}
			offsets = EnemySprite.frameOffsets[(this.altWeapon ? 3 : 2)][(i4 + (sidx - 8))];
			spriteGroup = this.altWeapon ? GameStage.weaponImagesAlt : GameStage.weaponImages;

			sprite = spriteGroup[(i4 + (sidx - 8) + 4)];
			
		}
		if (i1 + offsets[1] + sprite.getHeight() > groundLine)
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets move the image's top-left
			// corner.
			g.drawImage(sprite, (int)(i + offsets[0]), (int)(i1 + offsets[1]), 20);
		}
                }
                   }

	private void startWalk() {
		if (this.anim != 1) {
			setAnimation((byte)1);
		}
		this.animMode = 0;
		// facingRight true always pairs with a positive (rightward) speed.
		this.velX = (short)(this.facingRight ? speeds[this.type] : -speeds[this.type]);
	}

	private void attackPlayer()
	{
		// No new strike starts while the attack animation plays or while the player is in anim 10.
		if (this.anim == 3) {
			return;
		}
		if (this.canvas.player.anim == 10) {
			return;
		}
		this.facingRight = false;
		if (this.canvas.player.getPixelX() - getX() > 0) {
			this.facingRight = true;
		}
		this.cool = ((short)(this.cool - 1));
		if (this.cool < 0)
		{
			this.cool = ((short)cooldowns[this.type]);
			// With gameState 0 the cooldown still runs, but no attack animation plays and no
			// damage is dealt.
			if (this.canvas.gameState != 0) {
				setAnimation((byte)3);
				this.animMode = 1;
			}
			// While the player is blinking, the strike still consumes the cooldown without a hit
			// test.
			if (this.canvas.player.blinkTick > 0) {
				return;
			}

			// The player's 12x20 box is tested against the melee box on the facing side.
			if ((this.canvas.intersects(this.canvas.player.getPixelX() - 6 + 0, this.canvas.player.getPixelY() + 3 - 6, 12, 20, getX() + (this.facingRight ? attackOffsetX[this.type] : -attackOffsetX[this.type] - attackWidth[this.type]), getY() + attackOffsetY[this.type], attackWidth[this.type], attackHeight[this.type])) && (this.canvas.gameState != 0)) {
				if (!GameStage.invincible) {
					this.canvas.player.health -= attackDamage[this.type2];
				}
				// A hit puts the player into anim 9, restarts their hurt counter, drops jumpState
				// 2 to 1 and raises canvas.playerHit.
				this.canvas.player.setAnimation((byte)9);
				this.canvas.player.hurtTicks = 0;
				if (this.canvas.player.jumpState == 2) {
					this.canvas.player.jumpState = 1;
				}
				this.canvas.playerHit = true;
			}
		}
	}

	private void shoot()
	{
		this.cool = ((short)(this.cool - 1));
		if (this.cool < 0)
		{
			// The spawn y is (getY() + 11) << 8, because + binds tighter than <<, which is the
			// sprite's vertical middle in fixed point.
			setAnimation((byte)3);
			this.animMode = 1;
			if ((this.type2 == 6) || (this.type2 == 9) || (this.type2 == 12) || (this.type2 == 15) || (this.type2 == 18) || (this.type2 == 21)) {
				// The projectile kind follows the type2 group. Other type2 values still enter anim
				// 3 and use up the cooldown.
				this.canvas.spawnSprite(this.xFixed, getY() + 11 << 8, 0, this.facingRight, this.altWeapon, this.facing, this.type2);
			} else if ((this.type2 == 7) || (this.type2 == 10) || (this.type2 == 13) || (this.type2 == 16) || (this.type2 == 19) || (this.type2 == 22)) {
				this.canvas.spawnSprite(this.xFixed, getY() + 11 << 8, 6, this.facingRight, this.altWeapon, this.facing, this.type2);
			} else if ((this.type2 == 8) || (this.type2 == 11) || (this.type2 == 14)) {
				this.canvas.spawnSprite(this.xFixed, getY() + 11 << 8, 18, this.facingRight, this.altWeapon, this.facing, this.type2);
			} else if ((this.type2 == 17) || (this.type2 == 20) || (this.type2 == 23)) {
				this.canvas.spawnSprite(this.xFixed, getY() + 11 << 8, 3, this.facingRight, this.altWeapon, this.facing, this.type2);
			}
			this.cool = ((short)cooldowns[this.type]);
			// timer counts firings, which the volley limits in update compare against
			// shotsPerVolley.
			this.timer++;
		}
	}

	// stored values are halved on load
	private static void readScaled(InputStream in, byte[] buffer, int len, boolean scale)
	{
		try
		{
			for (int i = 0; i < len; i++)
			{

				buffer[i] = (byte)in.read();
				// Multiplying by 22 and dividing by 44 halves with truncation toward zero: 9
				// becomes 4, and a byte of 200 becomes -56 after the cast and then -28. An
				// IOException leaves the remaining entries unchanged.
				buffer[i] = (byte)(buffer[i] * 22 / 44);
			}
		}
		catch (IOException ex)
		{
			}
            
	}

	private void loadSprites(String s) {
		byte[] buf = new byte[5];
		try {
			InputStream fis = EnemySprite.class.getResourceAsStream(s);
			// The stream holds eight blocks of five bytes, one per type, in this fixed order: hit
			// x, y, width and height, then attack x, y, width and height.
			readScaled(fis, buf, 5, true);
			System.arraycopy(buf, 0, hitOffsetX, 0, buf.length);
			readScaled(fis, buf, 5, false);
			System.arraycopy(buf, 0, hitOffsetY, 0, buf.length);
			readScaled(fis, buf, 5, true);
			System.arraycopy(buf, 0, hitWidth, 0, buf.length);
			readScaled(fis, buf, 5, false);
			System.arraycopy(buf, 0, hitHeight, 0, buf.length);
			readScaled(fis, buf, 5, true);
			System.arraycopy(buf, 0, attackOffsetX, 0, buf.length);
			readScaled(fis, buf, 5, false);
			System.arraycopy(buf, 0, attackOffsetY, 0, buf.length);
			readScaled(fis, buf, 5, true);
			System.arraycopy(buf, 0, attackWidth, 0, buf.length);
			readScaled(fis, buf, 5, false);
			System.arraycopy(buf, 0, attackHeight, 0, buf.length);
			fis.close();
		} catch (IOException ex) {
                }	
	}

	private void loadFrames(String s) {
		byte[] buf = new byte[5];
		try {
			InputStream fis = EnemySprite.class.getResourceAsStream(s);
			// For each of the 5 types and 6 animations, the stream holds a frame count, a delay,
			// then that many sprite indices. Counts above 5 exceed both buf and the frameIndices
			// rows.
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 6; j++) {
					byte len = (byte)fis.read();
					byte delay = (byte)fis.read();
					frameCounts[i][j] = len;
					frameDelays[i][j] = delay;
					readBytes(fis, buf, len);
					System.arraycopy(buf, 0, frameIndices[i][j], 0, len);
				}
			}
			fis.close();
		} catch (IOException ex) {
                }	
	}

           private static void readBytes(InputStream in, byte[] buffer, int len)
	{
		try
		{

			for (int i = 0; i < len; i++) {
				// Copies raw bytes with no scaling, unlike readScaled.
				buffer[i] = (byte)in.read();
			}
		}
		catch (IOException ex)
		{
			}
	}
}
