/*
 * With no level call the stage is at level 0 and settles within 20 ticks with the player on the
 * ground at x 55, y 210; it then paints one frame to a 128 by 128 image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Play {

    @Test
    public void levelZeroStartsWithThePlayerOnTheGround() {
        ticks(20);
        assertEquals(0, stage.level);
        assertEquals(1, stage.gameState);
        assertEquals(-1, player.jumpState);
        assertEquals(15 * 14, player.getPixelY());
        assertEquals(2 * 22 + 11, player.getPixelX());
        stage.paint(Image.createImage(128, 128).getGraphics());
    }
}
