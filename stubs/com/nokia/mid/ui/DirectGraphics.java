/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the one call
 * that the game makes, drawing an image turned or flipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * manipulation 0 draws the image as is; 90, 180 and 270 turn it counter-clockwise by that
     * many degrees; 8192 flips it left to right.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
