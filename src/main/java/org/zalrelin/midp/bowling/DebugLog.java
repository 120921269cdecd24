package org.zalrelin.midp.bowling;

/**
 * Debug logging helper class.
 */

class DebugLog
{
    /** If this is false then disable all logging */
    final static boolean DEBUG = false;
    
    /**
     * Write a message to the log destination. 
     */
    public static void log(String msg)
    {
        // Do nothing if not enabled.
        if (!DEBUG) return;
    }
}
