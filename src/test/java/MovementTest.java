/*
 * Drives the player on level 0 through running, jumping and gliding, a moving platform, a rope,
 * the hook blocks and hazards. Keys are pressed and released as a device would send them, put
 * stands the player at cell centres, and expected pixel positions come from cells 22 pixels wide
 * and 14 high. Several tests step one tick at a time, with a bound, until a state such as anim or
 * actionState appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovementTest extends Play {

    @Test
    public void runningStopsAtObjectsWallsAndTheMapsEdgeWithTheCameraFollowing() {
        // Holding -4 runs right from x 55 for 20 ticks and stops at 85, short of the crate at
        // column 4, whose cell starts at 88; scrollX turns negative as the camera follows.
        press(-4);
        ticks(20);
        assertEquals(85, player.getPixelX());            // before the crate at column 4
        assertTrue(GameStage.scrollX < 0);
        put(5, 13);                                      // above the wall's left side
        ticks(20);
        assertEquals(6 * 22 - 5, player.getPixelX());    // against the wall at column 6
        release(-4);
        // -3 runs left; from column 1 (x 33) the player stops at x 8.
        press(-3);
        put(1, 15);
        ticks(10);
        assertEquals(8, player.getPixelX());              // the map's left edge
    }

    @Test
    public void doubleJumpGlidesAndLandsOnTheCrate() {
        // The first tap jumps (jumpState 0); a second tap in the air gives the double jump, anim
        // 13.
        tap(-1);
        ticks(3);
        assertEquals(0, player.jumpState);
        tap(-1);
        ticks(1);
        assertEquals(13, player.anim);
        int glided = 0;
        // Counts glide ticks, jumpState 2 with velY at -768, for at most 60 ticks until landing at
        // jumpState -1.
        for (int i = 0; i < 60 && player.jumpState != -1; i++) {
            ticks(1);
            if (player.jumpState == 2 && player.velY == -768) {
                glided++;
            }
        }
        assertTrue(glided > 5);
        // Standing on row 15 gives pixel y 15 * 14 = 210.
        assertEquals(15 * 14, player.getPixelY());
        // Dropped from row 10 over column 4, the player lands on the crate one row up, at y 196.
        put(4, 10);
        ticks(15);
        assertEquals(-1, player.jumpState);
        assertEquals(15 * 14 - 14, player.getPixelY());  // on top of the crate
    }

    @Test
    public void landingOnTheMovingPlatformCarriesThePlayer() {
        put(19, 12);
        // (objectX[1] + 8) << 8 puts the player 8 pixels right of the moving platform's x.
        player.xFixed = stage.objectX[1] + 8 << 8;
        ticks(10);
        assertEquals(-1, player.jumpState);
        assertTrue(player.atLedge);
        assertEquals(stage.objectY[1] - 14, player.getPixelY());
        int x = player.getPixelX();
        int platform = stage.objectX[1];
        ticks(3);
        // Over 3 ticks the player moves exactly as far as the platform.
        assertEquals(stage.objectX[1] - platform, player.getPixelX() - x);
    }

    @Test
    public void fallingOntoTheRopeSlidesToItsEndAndUpJumpsOff() {
        put(8, 8);
        // Dropped onto the rope at column 8 row 8; anim 6 is riding it, which moves the player
        // right and down.
        for (int i = 0; i < 20 && player.anim != 6; i++) {
            ticks(1);
        }
        assertEquals(6, player.anim);
        int x = player.getPixelX();
        int y = player.getPixelY();
        ticks(3);
        assertTrue(player.getPixelX() > x && player.getPixelY() > y);
        // Jumping off gives anim 2 and keeps -4, the key for the facing direction, as held.
        tap(-1);
        ticks(1);
        assertEquals(2, player.anim);
        assertEquals(-4, stage.keyHeld);                  // the facing direction, held
        put(10, 8);
        // With keyHeld cleared, within 60 ticks the player slides past x 242 and lands.
        stage.keyHeld = 0;
        ticks(60);
        assertEquals(-1, player.jumpState);
        assertTrue(player.getPixelX() > 11 * 22);         // slid off the rope's end
    }

    @Test
    public void aMovePressedAfterARopeJumpReplacesTheQueuedOne() {
        put(8, 8);
        for (int i = 0; i < 20 && player.anim != 6; i++) {
            ticks(1);
        }
        tap(-1);
        ticks(1);
        // A -3 press after the rope jump turns the player left with negative velX, replacing the
        // queued -4; after release the player lands with velX 0.
        press(-3);
        ticks(1);
        assertTrue(!player.facingRight && player.velX < 0);
        release(-3);
        ticks(40);
        assertEquals(-1, player.jumpState);
        assertEquals(0, player.velX);                      // stopped, not running on
    }

    @Test
    public void theHookThrownFromTheMovingPlatformLeavesThePlayerOnIt() {
        put(19, 12);
        player.xFixed = stage.objectX[1] + 8 << 8;
        ticks(10);
        // Key 48 throws the hook; 4 ticks later it is still flying (actionState 0), and the player
        // is not more than one pixel above standing height on the platform (objectY[1] - 14).
        tap(48);
        ticks(4);
        assertEquals(0, player.actionState);               // the hook still flies
        assertTrue(player.getPixelY() >= stage.objectY[1] - 15);
    }

    @Test
    public void hookBlock97ReelsThePlayerOntoIt() {
        put(14, 15);
        // From column 14 the throw locks input at once; after 30 more ticks actionState is -2,
        // input is free and the player stands at y 154.
        tap(48);
        ticks(1);
        assertEquals(0, player.actionState);
        assertTrue(GameStage.inputLocked);
        ticks(30);
        assertEquals(-2, player.actionState);
        assertTrue(!GameStage.inputLocked);
        assertEquals(-1, player.jumpState);
        assertEquals(11 * 14, player.getPixelY());        // on the block at row 12
    }

    @Test
    public void hookBlock98SwingsThePlayerOverThePit() {
        put(18, 15);
        // Up to 40 ticks until actionState -1, noting state 5 on the way; afterwards stunTicks is
        // 15 and anim 2, and 20 ticks later the player has landed past x 484.
        tap(48);
        boolean swung = false;
        for (int i = 0; i < 40 && player.actionState != -1; i++) {
            ticks(1);
            swung |= player.actionState == 5;
        }
        assertTrue(swung);
        assertEquals(15, player.stunTicks);
        assertEquals(2, player.anim);
        ticks(20);
        assertTrue(player.getPixelX() > 22 * 22);          // past the pit
        assertEquals(-1, player.jumpState);
    }

    @Test
    public void spikesStunBounceTileHurtsAndThePitKills() {
        put(13, 15);
        // The spike at column 13 stuns the player and locks input within 2 ticks, and keyPressed
        // then leaves keyPressed at 0.
        ticks(2);
        assertTrue(player.stunTicks > 0);
        assertTrue(GameStage.inputLocked);
        press(-3);
        assertEquals(0, stage.keyPressed);                 // keys are not taken while stunned
        // With the stun and lock cleared by hand, the tile at column 15 takes 1 health, sets velY
        // to 2560 and puts type 30 in shot slot 0.
        put(15, 15);
        GameStage.inputLocked = false;
        player.stunTicks = 0;
        ticks(1);
        assertEquals(19, player.health);
        assertEquals(2560, player.velY);
        assertEquals(30, stage.shots[0].type);
        // x 451 is over the pit; setting object 1's type to -1 removes the platform, so the fall
        // reaches anim 10 within 20 ticks.
        player.xFixed = 20 * 22 + 11 << 8;                 // over the pit, the platform away
        stage.objectType[1] = -1;
        boolean fell = false;
        for (int i = 0; i < 20 && !fell; i++) {
            ticks(1);
            fell = player.anim == 10;
        }
        assertTrue(fell);
    }
}
