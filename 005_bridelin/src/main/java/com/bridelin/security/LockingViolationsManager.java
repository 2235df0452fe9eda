package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;

import java.util.concurrent.atomic.AtomicLong;

public class LockingViolationsManager
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/LockingViolationsManager.java#3 $");
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances with separate counters.
     */
    public static synchronized LockingViolationsManager getInstance()
    {
        if (m_singleton == null)
        {
            m_singleton = new LockingViolationsManager();
        }
        return m_singleton;
    }

    /**
     * Process failure event when the entry which should be locked was not locked when test was running.
     *
     * @throws StorageServerException
     */
    public void entryShouldBeLocked(String p_notLockedEntry, String p_message , Context p_context) throws StorageServerException
    {
        // Update warning counter - this part always work even if logging part is not implemented.
        // Whenever some programming error occur, counter will be updated regardeless of logging and warning stuff
        long l_currentNumberOfIssues = m_numberOfLockingIssuesFound.incrementAndGet();
        // incrementAndGet wraps to a negative value after Long.MAX_VALUE, and resetting to 1 keeps
        // the reported total positive.
        if ( l_currentNumberOfIssues < 0 )
        {
           // Do not let counter to overflow. Not expecting to get here. Anyway if user will exhaust number of
           // warnings to be issued then just set counter to one. This will make sure that at least some warning
           // will be issued.
           m_numberOfLockingIssuesFound.set( 1 );
        }

        // The counter is updated before this check, so getTotalNumberOfLockingIssuesFound reflects
        // violations even when warnings are off.
        if ( m_warningLevel == NO_WARNING )
        {
            return;
        }

        // Created only to capture the current stack trace for the message; it is never thrown.
        final LoggingException l_exForLogging = new LoggingException();
        final String l_message = "Entry \"" + p_notLockedEntry  + "\" should have been locked here. Reason: "
                + p_message
                + " Total number of locking issues found: " + m_numberOfLockingIssuesFound + "\nStackTrace: " + l_exForLogging.getStackTraceAsString();

        if ( m_warningLevel == WARN_AFTER_12_HOURS )
        {
           // Log incorrect lock order only from time to time in case it was not logged in past 12 hours (default warning interval)
           long l_currentTime = System.currentTimeMillis();
           // With the default interval of 43200000 ms, a second violation 6 hours after the last
           // logged one is counted but not logged; one 13 hours later is logged.
           if( ( l_currentTime - m_incorrectLockOrderLogged.get() ) > m_logIncorrectLockOrderAfterMs )
           {
               // The check and set are separate atomic steps, so two threads arriving together may
               // both log.
               m_incorrectLockOrderLogged.set( l_currentTime );
               XSSLog.log(18, "FileEntryDbLockGuard:114" , l_message );
           }
        }
        else if ( m_warningLevel == WARN_IMMEDIATELY )
        {
           // Do logging no matter what. In this case this might get to our logs fast.
           XSSLog.log( 18, "FileEntryDbLockGuard:117" ,  l_message );
        }
        else if ( m_warningLevel == THROW_EXCEPTION )
        {
           // Throwing here aborts the caller's operation, so the enclosing transaction is expected
           // to roll back.
           throw new StorageServerException( l_message, p_context );
        }
        else
        {
            // Handle case when warning level is set to illegal value - set it to logging only.
            m_warningLevel = WARN_AFTER_12_HOURS;
        }
    }

    /**
     * Return total number of locking issues found.
     *
     * @return total number of locking issues found.
     */
    public long getTotalNumberOfLockingIssuesFound()
    {
        return m_numberOfLockingIssuesFound.get();
    }

    /**
     * Reset locking issues found in case test case wants to cover specific points without dealing with
     * locking issues linked to other test points.
     *
     * Do not make it public to prevent misuse since this is especially useful in test mode.
     */
    protected void resetLockingIssuesCounter()
    {
        m_numberOfLockingIssuesFound.set( 0 );
    }

    private LockingViolationsManager()
    {
    }

    private static LockingViolationsManager m_singleton = null;

    // Configurable through runtime properties
    private int m_warningLevel = RuntimeProperties.getInstance().getIntegerValue("LockingViolationsManager.WarningLevel",1);

    private AtomicLong m_numberOfLockingIssuesFound = new AtomicLong( 0 );

    private static final int NO_WARNING = 0;        // Do not warn in case of any incorrect lock order found. Useful in test mode.
    private static final int WARN_AFTER_12_HOURS = 1;    // Warn about found locking violation after some time has passes to avoid flooding the log
    private static final int WARN_IMMEDIATELY = 2;  // Log warning about every locking violation happen - useful for tests.
    private static final int THROW_EXCEPTION = 3;   // Throw an exception in this case. Transaction should be rolled back when exception occurs.

    // Incorrect lock order will be logged for the first time the error occurs. After that everything forced into db is not logged
    // until next additional period of time passes that is defined by m_logIncorrectLockOrderAfterMs property.
    // 43200000 ms = 12 hours
    private AtomicLong m_incorrectLockOrderLogged = new AtomicLong( 0 );

    // Do not log incorrect lock order after this amount of milliseconds passes since last incorrect lock order was logged.
    private long m_logIncorrectLockOrderAfterMs =  RuntimeProperties.getInstance().getLongValue("LockingViolationsManager.logIncorrectLockOrderAfterMs",43200000L);

    private static class LoggingException extends BridelinException
    {
    }

}
