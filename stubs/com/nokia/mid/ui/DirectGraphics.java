// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project.
// Only the members the game calls are here; drawing goes through MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;   // Nokia rotations turn counter-clockwise
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img whole, flipped or turned; anchor 0 means TOP|LEFT. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL: transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR; break;
            case ROTATE_90: transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270; break;
            case ROTATE_270: transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90; break;
            default: transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
