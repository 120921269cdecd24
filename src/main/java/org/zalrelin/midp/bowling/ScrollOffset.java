package org.zalrelin.midp.bowling;

/**
 * Simple structure holding a line from its start to its end.
 */
class ScrollOffset
{
    /** The start of the line */
    int startX, startY;
    
    /** The end of the line */
    int endX, endY;


    /**
     * Move both ends of the line.
     */
    void shift(int dx, int dy)
    {
        startX += dx;
        endX += dx;
        startY += dy;
        endY += dy;
    }
}
