package com.bridelin.storageServer.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A thread running one action that its starter waits for only a limited time. When the time runs
 * out, kill is called; subclasses extend kill to release what the action holds.
 */
public abstract class TimeoutThread extends Thread
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/parsers/TimeoutThread.java#1 $");
    }

    protected TimeoutThread(String p_name)
    {
        super(p_name);
        // Daemon, so a timed-out thread that ignores the interrupt does not keep the JVM from
        // exiting.
        setDaemon(true);
    }

    /**
     * The work done by this thread.
     */
    protected abstract void performAction();

    /**
     * Final, so subclasses put their work in performAction.
     */
    public final void run()
    {
        performAction();
    }

    /**
     * Called when the action took too long: interrupts the thread.
     */
    public void kill()
    {
        // This only sets the interrupt flag and wakes blocking waits. An action that does neither
        // keeps running.
        interrupt();
    }

    /**
     * Starts the thread and waits for it at most the given number of seconds; if it is still
     * running then, it is killed.
     *
     * @return true if the thread timed out and was killed, false if it finished in time
     */
    public static boolean timeoutThread(TimeoutThread p_thread, int p_seconds) throws InterruptedException
    {
        p_thread.start();
        // Seconds become milliseconds in long arithmetic. With 0 seconds, join(0) waits until the
        // thread ends, so it never times out.
        p_thread.join(1000L * p_seconds);
        // After kill, this returns at once without waiting for the thread to stop.
        if (p_thread.isAlive())
        {
            p_thread.kill();
            return true;
        }
        return false;
    }
}
