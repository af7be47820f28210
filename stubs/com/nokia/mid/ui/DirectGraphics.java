/*
 * Stand-in for the Nokia UI API interface of the same name, which no package registry serves.
 * It holds only the member this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the image flipped and rotated: manipulation is the sum of 8192 (flip horizontal),
     * 16384 (flip vertical) and a counter-clockwise rotation of 0, 90, 180 or 270 degrees. Anchor 0
     * means TOP|LEFT.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
