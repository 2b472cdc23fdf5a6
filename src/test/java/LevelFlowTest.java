/*
 * Checks level transitions and resets: doors, exits, death and respawn at the checkpoint, enemies
 * sparing a dying player, every level's start, and HUD repainting. Tests step the stage with ticks
 * and read its level, gameState, position and health; x positions are cell centres, col * 22 + 11.
 * The hud helper paints the stage into a 128 by 128 image and returns the top 20 rows of pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelFlowTest extends Play {

    @Test
    public void doorsLeadOnceIntoTheirLevelAndItsExitGoesWhereTheDoorSaid() {
        level(3);
        // Within one tick, level 3's door sends the player to level 10 at column 17, row 11, x 17
        // * 22 + 11 = 385.
        put(8, 15);                                        // door 77
        ticks(1);
        assertEquals(10, stage.level);
        assertEquals(17 * 22 + 11, player.getPixelX());
        assertEquals(11, player.row);
        // canUseDoor(0) is false right after the trip, so the door is taken only once.
        assertTrue(!stage.canUseDoor(0));
        ticks(5);
        assertEquals(0, player.stunTicks);                 // the spike under the door's cell spares
        put(22, 15);                                       // door 78
        ticks(1);
        // Door 78 in level 10 leads to level 4, whose exit then loads level 9, the level that door
        // named.
        assertEquals(4, stage.level);
        put(26, 15);                                       // the exit
        ticks(1);
        assertEquals(9, stage.level);
    }

    @Test
    public void deathReturnsThePlayerToTheCheckpointWithHealthRestored() {
        int deaths = GameStage.deathCount;
        // Health 0 starts death on the next tick (anim 10, gameState 0); 30 ticks later the player
        // is back at x 55 with 20 health and gameState 1.
        player.health = 0;
        ticks(1);
        assertEquals(10, player.anim);
        assertEquals(0, stage.gameState);
        ticks(30);
        assertEquals(2 * 22 + 11, player.getPixelX());    // the level's start
        assertEquals(20, player.health);
        assertEquals(1, stage.gameState);
        put(23, 15);                                       // checkpoint 99
        ticks(1);
        // Checkpoint 99 records level 0; the next death respawns at its cell, column 23 row 15,
        // and deathCount has risen by two.
        assertEquals(0, stage.checkpointLevel);
        player.xFixed = 25 * 22 << 8;
        player.health = 0;
        ticks(30);
        assertEquals(23 * 22 + 11, player.getPixelX());
        assertEquals(15, player.row);
        assertEquals(20, player.health);
        assertEquals(deaths + 2, GameStage.deathCount);
    }

    @Test
    public void enemiesDoNotStrikeTheDyingPlayer() {
        level(1);
        EnemySprite e = stage.enemies[1];
        put(9, 15);
        // The player dies 14 pixels from enemy 1; for 12 ticks health stays 0 and anim stays 10.
        player.xFixed = e.xFixed - (14 << 8);
        player.health = 0;
        for (int i = 0; i < 12; i++) {
            ticks(1);
            assertEquals(10, player.anim);
            assertEquals(0, player.health);
        }
    }

    @Test
    public void theExitLoadsTheNextLevelKeepingTheScore() {
        // Level 0's exit loads level 1; the score carries over and totalScore does not change.
        stage.score = 120;
        int total = GameStage.totalScore;
        put(26, 15);
        ticks(1);
        assertEquals(1, stage.level);
        assertEquals(120, stage.score);
        assertEquals(total, GameStage.totalScore);
        assertEquals(2 * 22 + 11, player.getPixelX());
    }

    @Test
    public void everyLevelLoadsWithThePlayerOnTheGround() {
        // Levels 0 to lastLevel inclusive, each given five ticks to settle.
        for (int n = 0; n <= GameStage.lastLevel; n++) {
            level(n);
            ticks(5);
            assertEquals("level " + n, -1, player.jumpState);
            assertEquals("level " + n, 1, stage.gameState);
        }
    }

    @Test
    public void theHudIsRedrawnOnlyWhenMarked() {
        // Changing the score alone leaves the HUD pixels as they were; setting hudDirty makes
        // paint redraw them.
        int[] before = hud();
        stage.score = 12345;
        assertArrayEquals(before, hud());
        stage.hudDirty = true;
        assertTrue(!java.util.Arrays.equals(before, hud()));
    }

    private int[] hud() {
        Image screen = Image.createImage(128, 128);
        stage.paint(screen.getGraphics());
        // 128 * 20 ints hold the top 20 rows, read with scanlength 128.
        int[] rgb = new int[128 * 20];
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 20);
        return rgb;
    }
}
