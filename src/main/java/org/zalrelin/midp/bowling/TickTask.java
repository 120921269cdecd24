package org.zalrelin.midp.bowling;

import java.util.TimerTask;

/**
 * TimerTask that forwards to its SplashScreen when the timer fires.
 */
class TickTask extends TimerTask
{
    /** The SplashScreen this task belongs to */
    private final SplashScreen host;

    
    /** Constructor */
    private TickTask(SplashScreen host)
    {
        this.host = host;
    }

    
    /**
     * Entry point called when timer fires.
     */
    public void run()
    {
        SplashScreen.dismissSplash(host);
    }

    TickTask(SplashScreen host, AccessMarker marker)
    {
        this(host);
    }
}
