package org.zalrelin.midp.bowling;

/**
 * Simple structure holding an offset and its running total.
 */
class ScrollOffset
{
    /** The current offset */
    int offsetX, offsetY;
    
    /** The accumulated offset */
    int totalX, totalY;


    /**
     * Add to both the current and the accumulated offset.
     */
    void shift(int dx, int dy)
    {
        offsetX += dx;
        totalX += dx;
        offsetY += dy;
        totalY += dy;
    }
}
