// Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through a MIDP 2.0 Graphics; the horizontal flip is a mirrored drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (manipulation == FLIP_HORIZONTAL) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }
}
