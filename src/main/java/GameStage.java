import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and its world: the map, the player, the enemies, the two shot pools, the
 * pickups, ropes and objects of the level that is loaded. tick() runs one game step, paint()
 * draws it, and run() repeats both on the game's thread. The view is 128 x 128 pixels, the top 20
 * of which are the HUD.
 */
public final class GameStage extends Canvas implements Runnable {

    public static final byte tileWidth = 22;
    public static final byte tileHeight = 14;
    public static final int groundLine = 20;
    public static final int enemyCount = 10;
    public static final int lastLevel = 12;
    // door tiles 77 to 96: the level each leads to, and the cell there (column << 8 | row)
    public static final byte[] doorLevels = {10, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] doorTargets = {17 << 8 | 11, 3 << 8 | 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // camera offset added to world pixels to get screen pixels
    public static int scrollX;
    public static int scrollY;
    public static boolean invincible;
    public static boolean inputLocked;
    public static boolean superJump;
    public static boolean atExit;
    public static boolean exitConfirmed;
    public static int exitChoice = -1;
    public static int deathCount;
    public static int killCount;
    public static int totalKills;
    public static int totalScore;
    public static Effects effects = new Effects();
    public static Image playerImage;
    public static Image weaponImage;
    public static Image chainImage;
    public static Image spriteImage;
    public static Image explosionImage;
    public static Image[] enemyImages = new Image[28];
    public static Image[] weaponImages = new Image[16];
    public static Image[] weaponImagesAlt = new Image[16];

    public CollisionMap map = new CollisionMap();
    public Player player;
    public EnemySprite[] enemies = new EnemySprite[enemyCount];
    // the player's shots and their bursts, and the enemies' shots and bursts
    public Sprite[] shots = new Sprite[12];
    public Sprite[] enemyShots = new Sprite[12];
    public Random random = new Random();
    public volatile boolean running = true;
    public int level;
    public int score;
    // 0 while no play runs (the level starting, the player dying), else 1
    public int gameState;
    public int keyPressed;
    public int keyHeld;
    // bit 7: fire, bit 0: down, bit 1: key 0, bit 2: key *, bit 3: key #; taken by the next tick
    public int keyFlags;
    public boolean playerHit;
    public boolean hudDirty;
    public boolean playerFell;
    public boolean exitEnabled;
    public boolean pitEnabled;
    public int doorTarget;
    public int doorsUsed;
    // the level that this level's exit leads to, -1 for the next one
    public int nextLevel = -1;
    // the level whose checkpoint was reached last
    public int checkpointLevel = -1;
    public byte checkpointCol;
    public byte checkpointRow;
    public short checkpointScrollX;
    public short checkpointScrollY;
    public int[] ropeStartX = new int[4];
    public int[] ropeEndX = new int[4];
    public int[] ropeEndY = new int[4];
    public int[] ropeDx = new int[4];
    public int[] ropeDy = new int[4];
    public int[] ropeOffsetY = new int[4];
    // 16 x 16 objects: type 0 a crate, 1 a platform moving objectDx pixels a tick
    public byte[] objectType = new byte[20];
    public int[] objectX = new int[20];
    public int[] objectY = new int[20];
    public int[] objectDx = new int[20];
    // pickups: types 0 and 1 coins, 2 health, 3 ammo; x and y in fixed point
    public byte[] pickupType = new byte[6];
    public int[] pickupX = new int[6];
    public int[] pickupY = new int[6];
    public short[] pickupSpeed = new short[6];
    // level 12's core at pixel (304, 122)
    public int coreHealth;
    private int coreTimer;
    private int startCol;
    private int startRow;
    private Image hud;

    public GameStage() {
        try {
            playerImage = Image.createImage("/player.png");
            weaponImage = Image.createImage("/weapon.png");
            chainImage = Image.createImage("/chain.png");
            spriteImage = Image.createImage("/shots.png");
            explosionImage = Image.createImage("/burst.png");
            Image enemy = Image.createImage("/enemy.png");
            Image arm = Image.createImage("/arm.png");
            Image armAlt = Image.createImage("/arm2.png");
            for (int i = 0; i < 28; i++) {
                enemyImages[i] = enemy;
            }
            for (int i = 0; i < 16; i++) {
                weaponImages[i] = arm;
                weaponImagesAlt[i] = armAlt;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        hud = Image.createImage(128, groundLine);
        player = new Player(this);
        player.loadTables();
        new EnemySprite(this).loadResources();
        for (int i = 0; i < shots.length; i++) {
            shots[i] = new Sprite(this);
            enemyShots[i] = new Sprite(this);
        }
        loadLevel(0);
    }

    /**
     * Loads level n from the resource /l&lt;n&gt;, a run of bytes read one at a time: the 28 x 18
     * tile codes column by column (signed); the player's start column and row; the enemy count,
     * then for each enemy its type, type2, column, row, health and facing; the rope count (at
     * most 4), then for each rope the column and row of its start and of its end (a rope runs
     * between the centres of those cells, downward from its start); the object count (at most
     * 20), then for each object its type, column and row.
     */
    public final void loadLevel(int n) {
        try {
            InputStream in = GameStage.class.getResourceAsStream("/l" + n);
            map.load(in);
            startCol = in.read();
            startRow = in.read();
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new EnemySprite(this);
            }
            for (int i = 0, count = in.read(); i < count; i++) {
                EnemySprite e = enemies[i];
                e.type = (byte) in.read();
                e.type2 = (byte) in.read();
                e.xFixed = in.read() * tileWidth + 11 << 8;
                e.row = (byte) in.read();
                e.health = (byte) in.read();
                e.facing = (byte) in.read();
                e.target = e.xFixed;
                e.stateFlag = 1;
                // standing once through, then on their way
                e.animMode = 1;
                e.setAnimation((byte) 0);
            }
            for (int i = 0; i < 4; i++) {
                ropeStartX[i] = -1;
            }
            for (int i = 0, count = in.read(); i < count; i++) {
                ropeStartX[i] = in.read() * tileWidth + 11;
                int startY = in.read() * tileHeight + 7;
                ropeEndX[i] = in.read() * tileWidth + 11;
                ropeEndY[i] = in.read() * tileHeight + 7;
                ropeDx[i] = ropeEndX[i] - ropeStartX[i];
                ropeDy[i] = ropeEndY[i] - startY << 8;
                ropeOffsetY[i] = (startY << 8) - ropeDy[i] * ropeStartX[i] / ropeDx[i];
            }
            for (int i = 0; i < 20; i++) {
                objectType[i] = -1;
            }
            for (int i = 0, count = in.read(); i < count; i++) {
                objectType[i] = (byte) in.read();
                objectX[i] = in.read() * tileWidth + 3;
                objectY[i] = in.read() * tileHeight;
                objectDx[i] = objectType[i] == 1 ? 1 : 0;
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < shots.length; i++) {
            shots[i].type = -1;
            enemyShots[i].type = -1;
        }
        for (int i = 0; i < 6; i++) {
            pickupType[i] = -1;
        }
        level = n;
        nextLevel = -1;
        killCount = 0;
        pitEnabled = true;
        exitEnabled = n != 12;
        coreHealth = n == 12 ? 10 : 0;
        if (n == 12) {
            spawnSprite(304 << 8, 122 << 8, 32, true, false, 0, 0);
        }
        placePlayer(startCol, startRow);
        gameState = 0;
    }

    // puts the player standing in the cell, ready to play
    private void placePlayer(int col, int row) {
        player.xFixed = col * tileWidth + 11 << 8;
        player.row = (byte) row;
        player.yInRow = 0;
        player.velX = 0;
        player.velY = 0;
        player.jumpState = -1;
        player.actionState = -2;
        player.stunTicks = 0;
        player.blinkTick = 0;
        player.animMode = 0;
        player.setAnimation((byte) 0);
        inputLocked = false;
        keyPressed = 0;
        keyHeld = 0;
        keyFlags = 0;
        hudDirty = true;
        followPlayer();
    }

    // One game step: keys, player, enemies, objects, shots, pickups, camera.
    public final void tick() {
        int keys = keyFlags;
        keyFlags = 0;
        if (player.anim != 10) {
            takeKeys(keys);
        }
        player.update();
        player.advanceAnimation();
        if (playerHit) {
            playerHit = false;
            player.blinkTick = 20;
            hudDirty = true;
        } else if (player.blinkTick > 0) {
            player.blinkTick--;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].type != -1) {
                enemies[i].update();
                enemies[i].advanceAnimation();
            }
        }
        moveObjects();
        for (int i = 0; i < shots.length; i++) {
            hitEnemies(shots[i]);
            shots[i].update(false);
            hitPlayer(enemyShots[i]);
            enemyShots[i].update(true);
        }
        // pickups fall to the ground until they home in on the player
        for (int i = 0; i < 6; i++) {
            if (pickupType[i] != -1 && pickupSpeed[i] == 0) {
                pickupY[i] = Math.min(pickupY[i] + 512, getGroundY(pickupX[i] >> 8, pickupY[i] >> 8) - 3 << 8);
            }
        }
        for (int w = 1; w < 8; w++) {
            if (score >= Player.scoreThresholds[w] && (player.unlockedWeapons & 1 << w) == 0) {
                player.unlockedWeapons |= 1 << w;
                player.ammo[w] = Player.maxStats[w * 3 + player.weaponLevels[w]];
                hudDirty = true;
            }
        }
        if (coreHealth > 0 && ++coreTimer % 40 == 0) {
            spawnSprite(304 << 8, 122 << 8, 31, player.getPixelX() > 304, false, 0, 0);
        }
        followPlayer();
        gameState = player.anim == 10 ? 0 : 1;
    }

    private void takeKeys(int keys) {
        if ((keys & 128) != 0) {
            int w = player.weaponIndex;
            if (w == 0) {
                player.attackEnemies();
            } else if (player.fireWeapon()) {
                player.ammo[w]--;
                onAttack(w);
            }
        }
        if ((keys & 1) != 0 && player.jumpState >= 0 && player.anim != 14 && player.anim != 11 && player.actionState < 0) {
            player.setAnimation((byte) 14);
            player.animMode = 1;
            player.hitTarget = false;
        }
        if ((keys & 2) != 0 && player.actionState < 0) {
            player.bumpBlocks();
        }
        if ((keys & 12) != 0) {
            int step = (keys & 4) != 0 ? 7 : 1;
            int w = player.weaponIndex;
            do {
                w = (w + step) % 8;
            } while (w != 0 && (player.unlockedWeapons & 1 << w) == 0);
            player.weaponIndex = (byte) w;
            if (player.anim == 7) {
                player.setAnimation((byte) 0);
            }
            hudDirty = true;
        }
    }

    // the camera keeps the player near the middle of the play view, inside the map
    private void followPlayer() {
        scrollX = Math.min(0, Math.max(128 - 28 * tileWidth, 64 - player.getPixelX()));
        scrollY = Math.min(0, Math.max(128 - 18 * tileHeight, 67 - player.getPixelY()));
    }

    // moving platforms turn back at solid cells and the map's edges
    private void moveObjects() {
        for (int i = 0; i < 20; i++) {
            if (objectType[i] == 1) {
                int x = objectX[i] + objectDx[i];
                int edge = objectDx[i] > 0 ? x + 15 : x;
                if (!map.isFree(edge / tileWidth, objectY[i] / tileHeight)) {
                    objectDx[i] = -objectDx[i];
                } else {
                    objectX[i] = x;
                }
            }
        }
    }

    /**
     * A player's shot that meets an enemy's hit box hurts it by its type's damage (DAMAGE; shots
     * of category 0 do none and burst into ones that do) and bursts.
     */
    private void hitEnemies(Sprite s) {
        if (s.type == -1 || !s.isAlive()) {
            return;
        }
        boolean hit = false;
        for (int i = 0; i < enemyCount; i++) {
            EnemySprite e = enemies[i];
            if (e.type != -1 && e.anim != 5 && meets(s, e.getX() - EnemySprite.hitOffsetX[e.type], e.getY() + EnemySprite.hitOffsetY[e.type], EnemySprite.hitWidth[e.type], EnemySprite.hitHeight[e.type])) {
                hit = true;
                if (s.getCategory() != 0) {
                    hurtEnemy(e, Sprite.DAMAGE[s.type]);
                }
            }
        }
        if (hit) {
            s.destroy(false);
        }
    }

    private void hurtEnemy(EnemySprite e, int damage) {
        e.health = (byte) (e.health - damage);
        if (e.health > 0) {
            e.setAnimation((byte) 4);
            e.hurtTicks = 0;
            return;
        }
        if (effects.enabled && effects.output != null) {
            effects.output.play(3, 1);
        }
        e.setAnimation((byte) 5);
        e.animMode = 1;
        if (e.type != 4) {
            ++killCount;
            ++totalKills;
            for (int d = 0; level != 0 && d < EnemySprite.dropCounts[e.type2]; d++) {
                spawnPickup(e.getX(), e.getY(), 0);
            }
        }
    }

    // an enemy's shot that meets the player hurts it as EnemySprite.attackPlayer does, and bursts
    private void hitPlayer(Sprite s) {
        if (s.type == -1 || !s.isAlive() || player.anim == 10 || !meets(s, player.getPixelX() - 6, player.getPixelY() - 3, 12, 20)) {
            return;
        }
        if (player.blinkTick == 0 && !playerHit && gameState != 0) {
            if (!invincible) {
                player.health -= EnemySprite.attackDamage[s.variant];
            }
            player.setAnimation((byte) 9);
            player.hurtTicks = 0;
            if (player.jumpState == 2) {
                player.jumpState = 1;
            }
            playerHit = true;
        }
        s.destroy(true);
    }

    // a shot's box: beams reach 110 pixels ahead, others HIT_RADIUS pixels around their centre
    private boolean meets(Sprite s, int x, int y, int w, int h) {
        int sx = s.posX >> 8;
        int sy = s.posY >> 8;
        int c = s.getCategory();
        if (c == 4 || c == 6) {
            return intersects(s.velX > 0 ? sx : sx - 110, sy - 7, 110, 14, x, y, w, h);
        }
        int r = Sprite.HIT_RADIUS[s.type];
        return intersects(sx - r, sy - r, r * 2, r * 2, x, y, w, h);
    }

    private void fillSlot(Sprite[] pool, int x, int y, int type, boolean facingRight, int variant) {
        for (int i = 0; i < pool.length; i++) {
            Sprite s = pool[i];
            if (s.type == -1) {
                int speed = Sprite.SPEED[type] << 8;
                s.type = (byte) type;
                s.posX = x;
                s.posY = y;
                s.turnX = x;
                s.turnY = y;
                s.prevTurnX = x;
                s.prevTurnY = y;
                s.velX = facingRight ? speed : -speed;
                // grenades are thrown upward and fall; the patrol of type 32 runs two rows up and down
                s.velY = type >= 3 && type <= 5 || type == 32 ? speed : 0;
                if (type == 32) {
                    s.velX = 0;
                    s.prevTurnY = y - (28 << 8);
                    s.turnY = y + (28 << 8);
                }
                s.frame = 0;
                s.facingRight = facingRight;
                s.originX = x;
                s.beamOffset = 0;
                s.variant = (byte) variant;
                return;
            }
        }
    }

    // a player's shot or burst
    public final void spawnObject(int x, int y, int type) {
        fillSlot(shots, x, y, type, player.facingRight, 0);
    }

    // an enemy's shot or burst
    public final void spawnSprite(int x, int y, int type, boolean facingRight, boolean altWeapon, int facing, int variant) {
        fillSlot(enemyShots, x, y, type, facingRight, variant);
    }

    // shot 31 ends in a burst that hurts the player when near
    public final void triggerSpecial(int x, int y) {
        spawnSprite(x, y, 21, true, false, 0, 0);
    }

    // a pickup of the kind asked for; kind 0 is any kind
    public final void spawnPickup(int x, int y, int kind) {
        for (int i = 0; i < 6; i++) {
            if (pickupType[i] == -1) {
                pickupType[i] = (byte) (kind != 0 ? kind : (random.nextInt() >>> 1) % 4);
                pickupX[i] = x << 8;
                pickupY[i] = y << 8;
                pickupSpeed[i] = 0;
                return;
            }
        }
    }

    // an attack has started: -1 the melee swing, else the weapon that fired
    public final void onAttack(int weapon) {
        player.attackTicks = 0;
        hudDirty = true;
        if (effects.enabled && effects.output != null) {
            effects.output.play(weapon < 0 ? 1 : 2, 1);
        }
    }

    // the melee box in level 12 strikes its core; a destroyed core opens the exit
    public final void hitArea(int x, int y, int w, int h) {
        if (coreHealth > 0 && intersects(x, y, w, h, 293, 115, 22, 14)) {
            spawnObject(304 << 8, 122 << 8, 30);
            if (--coreHealth == 0) {
                exitEnabled = true;
            }
            hudDirty = true;
        }
    }

    // starts the grappling hook from the hand: block 97 reels the player onto its top, others swing it below
    public final void hitBlock(int col, int row, int tile) {
        player.actionState = 0;
        player.tileCode = (byte) tile;
        player.targetX = col * tileWidth + 11 << 8;
        player.targetY = (tile == 97 ? row - 1 : row + 1) * tileHeight << 8;
        player.posX = player.getPixelX() + (player.facingRight ? 4 : -4) << 8;
        player.posY = player.getPixelY() + 1 << 8;
        player.stepX = (player.targetX - player.posX) / 6;
        player.stepY = (player.targetY - player.posY) / 6;
        inputLocked = true;
        keyPressed = 0;
        keyHeld = 0;
    }

    public final void consumeInput() {
        keyHeld = keyPressed;
        keyPressed = 0;
    }

    public final boolean canUseDoor(int door) {
        return (doorsUsed & 1 << door) == 0;
    }

    public final void useDoor(int door) {
        doorsUsed |= 1 << door;
    }

    // goes through a door into a level at doorTarget; exitTo is where that level's exit leads
    public final void enterDoor(int to, int exitTo) {
        loadLevel(to);
        nextLevel = exitTo;
        placePlayer(doorTarget >> 8, doorTarget & 255);
    }

    // the exit: the next level, with score and totals kept; after the last, the first again
    public final void finishLevel() {
        int next = nextLevel >= 0 ? nextLevel : level + 1;
        loadLevel(next > lastLevel ? 0 : next);
    }

    // back at the checkpoint reached in this level, else at its start, with health restored
    public final void onPlayerDeath() {
        if (checkpointLevel == level) {
            placePlayer(checkpointCol, checkpointRow);
            scrollX = checkpointScrollX;
            scrollY = checkpointScrollY;
        } else {
            placePlayer(startCol, startRow);
        }
        player.health = 20;
    }

    // the object in the player's body, or -1
    public final int findObstacle() {
        for (int i = 0; i < 20; i++) {
            if (objectType[i] != -1 && intersects(objectX[i], objectY[i], 16, 16, player.getPixelX() - 4, player.getPixelY(), 8, 14)) {
                return i;
            }
        }
        return -1;
    }

    // the map's edges stop the player
    public final boolean isMovementBlocked() {
        int x = player.getPixelX();
        return x - 4 < 0 || x + 4 >= 28 * tileWidth;
    }

    // the highest crate top under the player that its feet have not passed, else the map's floor
    public final short getGroundTop() {
        int top = 17 * tileHeight;
        for (int i = 0; i < 20; i++) {
            if (objectType[i] == 0 && underPlayer(i) && objectY[i] - tileHeight >= player.getPixelY()) {
                top = Math.min(top, objectY[i] - tileHeight);
            }
        }
        return (short) top;
    }

    // one pixel above the highest moving platform under the player; sets its drift as dropOffset
    public final short getPlatformTop() {
        int top = Short.MAX_VALUE;
        player.dropOffset = 0;
        for (int i = 0; i < 20; i++) {
            if (objectType[i] == 1 && underPlayer(i) && objectY[i] - tileHeight - 1 >= player.getPixelY() - 1 && objectY[i] - tileHeight - 1 < top) {
                top = objectY[i] - tileHeight - 1;
                player.dropOffset = (short) objectDx[i];
            }
        }
        return (short) top;
    }

    private boolean underPlayer(int i) {
        int x = player.getPixelX();
        return objectX[i] < x + 4 && x - 4 < objectX[i] + 16;
    }

    public final boolean isTouchingEnemy(int i) {
        EnemySprite e = enemies[i];
        return e.type != -1 && e.anim != 5 && intersects(e.getX() - EnemySprite.hitOffsetX[e.type], e.getY() + EnemySprite.hitOffsetY[e.type], EnemySprite.hitWidth[e.type], EnemySprite.hitHeight[e.type], player.getPixelX() - 6, player.getPixelY() - 3, 12, 20);
    }

    public final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int limit(int a, int b) {
        return Math.min(a, b);
    }

    // the top of the first solid cell at or below py in the column of px, else the map's floor
    public static int getGroundY(int px, int py) {
        int col = px / tileWidth;
        for (int row = Math.max(0, py / tileHeight); col >= 0 && col < 28 && row < 18; row++) {
            if ((CollisionMap.platformMask[col] & 1 << row) != 0) {
                return row * tileHeight;
            }
        }
        return 18 * tileHeight;
    }

    public final void drawMirrored(Graphics g, int x, int y) {
        DirectUtils.getDirectGraphics(g).drawImage(playerImage, x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    protected final void keyPressed(int code) {
        if (inputLocked) {
            return;
        }
        if (code == -5 || code == KEY_NUM5) {
            keyFlags |= 128;
        } else if (code == -2) {
            keyFlags |= 1;
        } else if (code == KEY_NUM0) {
            keyFlags |= 2;
        } else if (code == KEY_STAR) {
            keyFlags |= 4;
        } else if (code == KEY_POUND) {
            keyFlags |= 8;
        } else if (code == -1 || code == -3 || code == -4) {
            keyPressed = code;
            keyHeld = 0;
        }
    }

    // a jump pressed stays pending until a step takes it
    protected final void keyReleased(int code) {
        if (code == keyHeld) {
            keyHeld = 0;
        }
        if (code == keyPressed && code != -1) {
            keyPressed = 0;
        }
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, groundLine, 128, 128 - groundLine);
        g.setColor(0x203040);
        g.fillRect(0, groundLine, 128, 128 - groundLine);
        for (int col = 0; col < 28; col++) {
            for (int row = 0; row < 18; row++) {
                int t = map.tileTypes[col][row];
                if (t != 0 && t > -95 || t < -97) {
                    g.setColor(tileColour(t));
                    g.fillRect(col * tileWidth + scrollX, row * tileHeight + scrollY, tileWidth, tileHeight);
                }
            }
        }
        g.setColor(0xC0A060);
        for (int i = 0; i < 4; i++) {
            if (ropeStartX[i] != -1) {
                int y = ropeDy[i] * ropeStartX[i] / ropeDx[i] + ropeOffsetY[i] >> 8;
                g.drawLine(ropeStartX[i] + scrollX, y + scrollY, ropeEndX[i] + scrollX, ropeEndY[i] + scrollY);
            }
        }
        for (int i = 0; i < 20; i++) {
            if (objectType[i] != -1) {
                g.setColor(objectType[i] == 0 ? 0x8B5A2B : 0x909090);
                g.fillRect(objectX[i] + scrollX, objectY[i] + scrollY, 16, 16);
            }
        }
        if (coreHealth > 0) {
            g.setColor(0xFF00FF);
            g.fillRect(293 + scrollX, 115 + scrollY, 22, 14);
        }
        for (int i = 0; i < 6; i++) {
            if (pickupType[i] != -1) {
                g.setColor(pickupType[i] <= 1 ? 0xFFD700 : (pickupType[i] == 2 ? 0xFF4040 : 0x40FF40));
                g.fillRect((pickupX[i] >> 8) + scrollX - 2, (pickupY[i] >> 8) + scrollY - 2, 5, 5);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].type != -1) {
                g.setClip(0, groundLine, 128, 128 - groundLine);
                enemies[i].paint(g);
            }
        }
        for (int i = 0; i < shots.length; i++) {
            g.setClip(0, groundLine, 128, 128 - groundLine);
            if (shots[i].type != -1) {
                shots[i].draw(g, false);
            }
            g.setClip(0, groundLine, 128, 128 - groundLine);
            if (enemyShots[i].type != -1) {
                enemyShots[i].draw(g, true);
            }
        }
        g.setClip(0, groundLine, 128, 128 - groundLine);
        player.render(g);
        if (hudDirty) {
            hudDirty = false;
            Graphics h = hud.getGraphics();
            h.setColor(0x000040);
            h.fillRect(0, 0, 128, groundLine);
            h.setColor(0xFFFFFF);
            int w = player.weaponIndex;
            h.drawString(score + "  HP " + player.health + "  W" + w + (w == 0 ? "" : ":" + player.ammo[w]), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, groundLine);
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static int tileColour(int t) {
        if (t >= 56 && t <= 61) {
            return 0xE0E0E0;
        }
        if (t >= 77 && t <= 96) {
            return 0x6040A0;
        }
        switch (t) {
            case 4: return 0x806020;
            case 8: return 0x20C0C0;
            case 13: return 0xA06040;
            case 97: return 0xFFFF00;
            case 98: return 0xFF8000;
            case 99: case 100: return 0x00A0FF;
            case -125: case -122: return 0x00FF00;
            default: return 0x507050;
        }
    }
}
