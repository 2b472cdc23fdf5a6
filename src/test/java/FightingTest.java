/*
 * Drives the game stage through scripted key taps and ticks to check combat: melee, plunges,
 * weapon choice and shots, enemy attacks on the player, pickups, stomping and the level 12 core.
 * Each test gets a new stage from Play, usually loads a level and places the player with put plus
 * a fixed-point x offset. It then steps ticks until an expected state appears, with loops bounded
 * so a failure ends in an assertion, not a hang. The helper only sets every other enemy's type to
 * -1, and countPickups counts occupied pickup slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightingTest extends Play {

    // level 1 holds, by index: type 0 at column 6, 1 at 10, 2 at 14, 3 at 18, 4 at 21, 2 at 25
    private EnemySprite enemy(int i) {
        // Returns the live sprite, so assertions see whatever later ticks change in it.
        return stage.enemies[i];
    }

    // leaves enemy i alone in the level
    private EnemySprite only(int i) {
        // Type -1 is the value a killed enemy's slot reaches after its death animation, as the
        // melee test shows; the tests use it to keep other enemies out of the way.
        for (int k = 0; k < GameStage.enemyCount; k++) {
            if (k != i) {
                stage.enemies[k].type = -1;
            }
        }
        // A negative i clears every enemy and returns null, as the pickup test does with only(-1).
        return i < 0 ? null : stage.enemies[i];
    }

    @Test
    public void meleeKnocksBackAndKillsAndTheKillDropsPickups() {
        level(1);
        EnemySprite e = enemy(1);
        put(9, 15);
        // 12 << 8 is 12 pixels in the 8-bit fixed-point x, that is 3072 units left of the enemy,
        // close enough for a swing.
        player.xFixed = e.xFixed - (12 << 8);
        int kills = GameStage.killCount;
        // Press and release together queue the attack; it shows on the next tick.
        tap(-5);
        ticks(1);
        // Anim 8 is the swing; the blow takes the enemy from 6 to 3 health and gives it anim 4
        // while it is knocked back.
        assertEquals(8, player.anim);
        assertEquals(3, e.health);
        assertEquals(4, e.anim);
        assertTrue(e.knockback > 0);
        // Ten ticks let the swing and knockback end; the knockback moved the enemy, so the player
        // is placed again relative to its new x.
        ticks(10);
        player.xFixed = e.xFixed - (12 << 8);
        tap(-5);
        ticks(1);
        // The second 3-point blow empties the enemy: anim 5 is its death, the kill is counted at
        // once, and one pickup per dropCounts entry for its type2 appears in the same tick.
        assertEquals(5, e.anim);
        assertEquals(kills + 1, GameStage.killCount);
        assertEquals(EnemySprite.dropCounts[e.type2], countPickups());
        // After the death animation the slot is freed by setting type to -1.
        ticks(20);
        assertEquals(-1, e.type);
    }

    @Test
    public void plungeStrikesTheEnemyBelow() {
        level(1);
        EnemySprite e = enemy(3);
        // Row 10 is above enemy 3, which stands at column 18; matching xFixed puts the player
        // right over it.
        put(18, 10);
        player.xFixed = e.xFixed;
        ticks(1);
        // Key -2 starts the plunge, anim 14, on the next tick.
        tap(-2);
        ticks(1);
        assertEquals(14, player.anim);
        // Up to 30 ticks for the fall to connect; the loop stops once hitTarget is set.
        for (int i = 0; i < 30 && !player.hitTarget; i++) {
            ticks(1);
        }
        assertTrue(player.hitTarget);
        // Plunge damage comes from damageByLevel, indexed by the level of weapon 1, and is
        // subtracted from the enemy's 6 health.
        assertEquals(6 - Player.damageByLevel[player.weaponLevels[1]], e.health);
    }

    @Test
    public void weaponsOneAndSevenAreOpenOthersUnlockWithTheScoreAndTheirShotsHurtAndBurst() {
        level(1);
        ticks(1);
        // Key 35 steps forward through the weapons: to 1, then past the locked 2 to 6 to weapon 7,
        // which starts with maxStats[21] ammo.
        tap(35);
        ticks(1);
        assertEquals(1, player.weaponIndex);
        tap(35);
        ticks(1);
        assertEquals(7, player.weaponIndex);             // 2 to 6 are locked
        assertEquals(Player.maxStats[21], player.ammo[7]);
        // The score is checked on the next tick: 250 opens weapon 2 and fills ammo[2] to
        // maxStats[6].
        stage.score = 250;
        ticks(1);
        assertEquals(Player.maxStats[6], player.ammo[2]);
        // Key 42 steps backward, from 7 to the now open 2, then to 1.
        tap(42);
        ticks(1);
        assertEquals(2, player.weaponIndex);
        tap(42);
        ticks(1);
        assertEquals(1, player.weaponIndex);
        EnemySprite e = enemy(1);
        // Column 7 is three columns, 66 pixels, left of enemy 1 at column 10.
        put(7, 15);
        ticks(1);
        tap(-5);
        ticks(1);
        // Firing weapon 1 here spends one unit from its full maxStats[3] ammo.
        assertEquals(Player.maxStats[3] - 1, player.ammo[1]);
        for (int i = 0; i < 20 && e.health == 6; i++) {
            ticks(1);
        }
        // The shot lands for DAMAGE[0] and its slot 0 is freed to type -1.
        assertEquals(6 - Sprite.DAMAGE[0], e.health);
        assertEquals(-1, stage.shots[0].type);
    }

    @Test
    public void aBurstPlacedInTheSlotOfAShotThatJustLeftTheViewStillHurts() {
        level(1);
        EnemySprite turret = only(3);
        put(17, 15);
        ticks(1);
        // A weapon-1 bullet is fired left, away from the turret, into shot slot 0, and two ticks
        // carry it out of view.
        player.facingRight = false;
        player.weaponIndex = 1;
        tap(-5);
        ticks(2);
        // The grenade then fires right at the turret at column 18; its burst takes slot 0 and must
        // still damage the turret.
        player.facingRight = true;
        player.weaponIndex = 2;
        player.ammo[2] = 10;
        tap(-5);
        ticks(6);
        assertEquals(21, stage.shots[0].type);            // the grenade's burst, where the bullet was
        assertTrue(turret.health < 6);
    }

    @Test
    public void choosingAWeaponEndsTheShootingPoseSoFireSwingsAtOnce() {
        level(1);
        ticks(1);
        tap(35);
        ticks(1);
        // Firing weapon 7 gives anim 7, the shooting pose.
        tap(-5);
        ticks(1);
        assertEquals(7, player.anim);
        // With the score still 0, stepping back from 7 lands on 1; the change must end the
        // shooting pose, so the next fire swings (anim 8) on its first tick.
        tap(42);
        ticks(1);
        tap(-5);
        ticks(1);
        assertEquals(8, player.anim);
    }

    @Test
    public void aHomingShotBreaksTile13() {
        level(1);
        // Score 950, read on the next tick, opens weapon 5, as 250 opened weapon 2; the index is
        // then set directly.
        stage.score = 950;
        ticks(1);
        player.weaponIndex = 5;
        put(22, 15);
        ticks(1);
        tap(-5);
        ticks(12);
        // Twelve ticks later tile (24, 15) is 0 and bit 15 of column 24's platformMask is clear
        // (mask & (1 << 15) is 0), so the map and the collision mask agree.
        assertEquals(0, stage.map.getTile(24, 15));
        assertEquals(0, CollisionMap.platformMask[24] & 1 << 15);
    }

    @Test
    public void everyWeaponsShotOrItsBurstHurtsTheEnemyAhead() {
        // Weapons 2 to 7, each on a newly loaded level so the turret has 6 health again; ammo is
        // set directly, so locked weapons fire too.
        for (int w = 2; w < 8; w++) {
            level(1);
            EnemySprite turret = enemy(3);
            put(17, 15);
            ticks(1);
            player.weaponIndex = (byte) w;
            player.ammo[w] = 10;
            tap(-5);
            // Up to 30 ticks for the shot or its burst to land.
            for (int i = 0; i < 30 && turret.health == 6; i++) {
                ticks(1);
            }
            assertTrue("weapon " + w, turret.health < 6);
        }
    }

    @Test
    public void enemyBlowsHurtThePlayerWhoThenFlashesUnhurt() {
        level(1);
        // Enemy 1 alone, with the player 14 pixels to its left, in reach of its attack.
        EnemySprite e = only(1);
        put(9, 15);
        player.xFixed = e.xFixed - (14 << 8);
        // Up to 40 ticks for the first blow.
        for (int i = 0; i < 40 && player.health == 20; i++) {
            ticks(1);
        }
        // Damage is attackDamage for the enemy's type2; anim 9 is the hurt pose, and the HUD is
        // marked for redraw.
        assertEquals(20 - EnemySprite.attackDamage[e.type2], player.health);
        assertEquals(9, player.anim);
        assertTrue(stage.hudDirty);
        // Blinking starts on the tick after the hit; while blinkTick stays above 0, health must
        // not drop again.
        ticks(1);
        assertTrue(player.blinkTick > 0);
        int health = player.health;
        while (player.blinkTick > 0) {
            ticks(1);
            assertEquals(health, player.health);
        }
    }

    @Test
    public void theType1EnemySwingsAgainAfterItsKnockback() {
        level(10);
        EnemySprite e = enemy(0);
        // Level 10's enemy 0 takes one swing; 16 ticks cover its knockback, then the player stands
        // 8 pixels from it for 60 ticks.
        put(5, 15);
        player.xFixed = e.xFixed - (12 << 8);
        tap(-5);
        ticks(16);
        player.xFixed = e.xFixed - (8 << 8);
        ticks(60);
        assertTrue(player.health < 20 - EnemySprite.attackDamage[e.type2]);  // two blows or more
    }

    @Test
    public void aShotWhoseBurstAlsoMeetsThePlayerHurtsOnce() {
        level(6);
        EnemySprite turret = only(1);
        put(16, 15);
        // The loop stops at the first drop in health, so a single attackDamage loss means the shot
        // and its burst together hurt only once.
        for (int i = 0; i < 200 && player.health == 20; i++) {
            ticks(1);
        }
        assertEquals(20 - EnemySprite.attackDamage[turret.type2], player.health);
    }

    @Test
    public void aShootingEnemysShotHurtsThePlayer() {
        level(1);
        // Enemy 2, at column 14, fires a type-0 shot into enemyShots slot 0; the flag records
        // whether such a shot existed on any tick.
        EnemySprite e = only(2);
        put(12, 15);
        boolean shot = false;
        for (int i = 0; i < 200 && player.health == 20; i++) {
            ticks(1);
            shot |= stage.enemyShots[0].type == 0;
        }
        assertTrue(shot);
        assertEquals(20 - EnemySprite.attackDamage[e.type2], player.health);
        level(1);
        // With type2 set to 8, the same enemy fires a type-18 shot instead, so type2 picks the
        // kind of shot.
        only(2).type2 = 8;
        put(12, 15);
        shot = false;
        for (int i = 0; i < 200 && !shot; i++) {
            ticks(1);
            shot = stage.enemyShots[0].type == 18;
        }
        assertTrue(shot);
    }

    @Test
    public void pickupsHomeInAndGiveScoreHealthAndAmmo() {
        level(1);
        // only(-1) empties every enemy slot.
        only(-1);
        ticks(1);
        put(4, 15);
        player.health = 10;
        player.ammo[1] = 50;
        int x = player.getPixelX();
        // Three pickups of kinds 1, 2 and 3, spawned 30, 40 and 50 pixels ahead at y 150, reach
        // the player within 60 ticks. Together they add 10 score, 4 health (10 to 14) and
        // unitGains[1] ammo, and leave all six slots empty.
        stage.spawnPickup(x + 30, 150, 1);
        stage.spawnPickup(x + 40, 150, 2);
        stage.spawnPickup(x + 50, 150, 3);
        ticks(60);
        assertEquals(10, stage.score);
        assertEquals(14, player.health);
        assertEquals(50 + Player.unitGains[1], player.ammo[1]);
        assertEquals(0, countPickups());
    }

    @Test
    public void landingOnAnEnemyBouncesOffIt() {
        level(1);
        EnemySprite e = only(3);
        // Row 12 above turret 3, offset 3 pixels left of its x; the fall lands on it.
        put(18, 12);
        player.xFixed = e.xFixed - (3 << 8);
        for (int i = 0; i < 20 && e.knockback == 0; i++) {
            ticks(1);
        }
        // The stomp sets knockback to 10, and the player bounces with jumpState 0, the same value
        // a jump press gives.
        assertEquals(10, e.knockback);
        assertEquals(0, player.jumpState);
    }

    @Test
    public void level12sCoreShootsIsGuardedAndBreaksUnderBlowsOpeningTheExit() {
        level(12);
        // enemyShots slot 0 holds the guard, type 32, which must move within 40 ticks; slot 1 then
        // holds a type-31 shot.
        Sprite guard = stage.enemyShots[0];
        assertEquals(32, guard.type);
        int y = guard.posY;
        ticks(40);
        assertTrue(guard.posY != y);
        assertEquals(31, stage.enemyShots[1].type);
        assertTrue(stage.enemyShots[1].velX < 0);         // toward the player
        boolean burst = false;
        // Within 60 more ticks some slot holds a type-21 burst, the same type as the grenade's
        // burst.
        for (int i = 0; i < 60 && !burst; i++) {
            ticks(1);
            for (int k = 0; k < stage.enemyShots.length; k++) {
                burst |= stage.enemyShots[k].type == 21;
            }
        }
        assertTrue(burst);                                 // at the wall
        assertTrue(!stage.exitEnabled);
        // invincible keeps the player alive next to the core at column 13, row 8.
        GameStage.invincible = true;
        put(13, 8);
        // Ten swings: before each one coreHealth counts down from 10 to 1, and each swing takes
        // one.
        for (int blow = 10; blow > 0; blow--) {
            assertEquals(blow, stage.coreHealth);
            // Twelve ticks let the previous swing end, and any stagger is waited out, so the fire
            // key starts a new attack.
            ticks(12);
            while (player.anim != 0) {                     // the core's shots stagger the player
                ticks(1);
            }
            player.xFixed = 290 << 8;                      // each swing steps forward
            tap(-5);
            ticks(1);
            assertEquals(1, player.attackTicks);             // onAttack restarted the attack timer
        }
        // The tenth blow empties the core and enables the exit.
        assertEquals(0, stage.coreHealth);
        assertTrue(stage.exitEnabled);
    }

    @Test
    public void killsInLevelZeroDropNothing() {
        // With no level call the stage stays in level 0; enemy 0 is left with 1 health, so one
        // swing kills it.
        EnemySprite e = stage.enemies[0];
        e.health = 1;
        put(24, 15);
        player.xFixed = e.xFixed - (12 << 8);
        tap(-5);
        ticks(1);
        assertEquals(5, e.anim);
        assertEquals(0, countPickups());
    }

    private int countPickups() {
        // Counts the six pickup slots whose type is not -1.
        int n = 0;
        for (int i = 0; i < 6; i++) {
            n += stage.pickupType[i] != -1 ? 1 : 0;
        }
        return n;
    }
}
