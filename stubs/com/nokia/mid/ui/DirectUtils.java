/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves.
 * Its DirectGraphics does the flips and rotations through MIDP 2 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /** Nokia rotates counter-clockwise, MIDP 2 clockwise. */
    private static int transform(int manipulation) {
        switch (manipulation) {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 24576:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case 90:
                return Sprite.TRANS_ROT270;
            case 8462:
                return Sprite.TRANS_MIRROR_ROT270;
            case 8282:
                return Sprite.TRANS_MIRROR_ROT90;
            // Unlisted sums, such as 180 alone, draw unrotated here, whereas the Nokia API applies
            // every combination.
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
