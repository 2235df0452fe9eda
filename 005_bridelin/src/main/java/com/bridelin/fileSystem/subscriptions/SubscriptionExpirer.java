package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.NotificationPeriodicDaemonThread;
import com.bridelin.storageServer.notification.SubscriptionManager;
import com.bridelin.util.XSSLog;

/**
 * Thread that expires subscriptions by searching through all document stores.
 * It removes the subscriptions that are expired and those that are invalid.
 * 
 * <p>
 * This class is a singleton.
 */
public class SubscriptionExpirer extends NotificationPeriodicDaemonThread
{

    /**
     * @return the singleton instance of this class
     */
    public static SubscriptionExpirer getInstance()
    {
        // The instance is assigned in the static block, so it can be missing only if another
        // class's initialization calls this first.
        if(m_singleton == null)
        {
            // the singleton is not built yet, most likely during class initialization
            throw new NullPointerException("probable circular dependency");
        }

        return m_singleton;
    }

    protected void performAction()
    {
        XSSLog.registerThreadForLogging("xySubscrExp");

        expire();
        updateLastRunDate();
    }

    protected long getInitialPeriodicRunIntervalMillis()
    {
        // Sixty minutes between runs, since 60 * 60000 ms = 3,600,000 ms.
        return (60 * 60000);
    }

    /**
     * Expire subscriptions.
     */
    private void expire()
    {
        Context             l_context	= null;
        String[]            l_docStore	= null;
        
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("Subscription Expirer");
                // set the operation type unless one is already set
                ((ContextImpl)l_context).setOperationTypeIfNotSet(14);
                l_docStore = DocumentStore.getAllDocumentStoreNames(l_context);
                // A null or empty list of store names skips the loop but still commits the
                // context.
                if(l_docStore != null && l_docStore.length > 0)
                {
                    // Each call to expireDocstore commits the shared context and swallows its own
                    // errors, so one failing store does not stop the rest.
                    for(int i=0; i < l_docStore.length; i++)
                        expireDocstore(l_context, l_docStore[i]);
                }
                // Clearing the reference after commit keeps the finally block from rolling back
                // work that was already committed.
                l_context.commitContext();
                l_context = null;
            }
            finally
            {
                if (l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch(Exception l_e)
        {
            logError("SubscriptionExpirer:83", "Failed to expire subscriptions", l_e);
        }
    }
    
    /**
     * Expires subscriptions for the given docstore.
     * 
     * @param p_context Context to perform operations with
     * @param p_docStoreName The document store to expire subscriptions for
     */
    private void expireDocstore(Context p_context, String p_docStoreName)
    {
        try
        {
            try
            {
                Subscription[]      l_expired = null;
                
                // expire subscriptions for the docstore
                l_expired = SubscriptionImpl.getExpiredSubscriptions(p_context, p_docStoreName);
                // The isRunning check lets a thread stop partway through a large batch of expired
                // subscriptions.
                if (l_expired != null && l_expired.length > 0)
                    for(int i=0; (i < l_expired.length) && isRunning() ; i++)
                        ((SubscriptionImpl)l_expired[i]).removeExpired();
                    
                // remove invalid subscriptions
                int l_invalidDeleted = SubscriptionManager.deleteInvalidSubscriptions(p_context, p_docStoreName);
                if (l_invalidDeleted > 0)
                    logTrace("SubscriptionExpirer:103", "Removed " + l_invalidDeleted + " subscriptions.");
                
                // Nulling the parameter affects only this method's copy, so expire() still commits
                // the same context afterward.
                p_context.commitContext();
                p_context = null;
            }
            finally
            {
                if (p_context != null)
                    p_context.rollbackContext();
            }
        }
        catch(Exception l_e)
        {
            logError("SubscriptionExpirer:106", "Failed to expire subscriptions", l_e);
        }
    }

    /**
     * Private constructor for singleton pattern.
     */
    private SubscriptionExpirer()
    {
        super(PROGRAM_NAME);
    }

    private static final String PROGRAM_NAME = "SubscriptionExpirer";
    private static SubscriptionExpirer m_singleton;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/SubscriptionExpirer.java#22 $");
        // Created in the static block after the version entry, so getInstance never returns null
        // once class initialization has finished.
        m_singleton = new SubscriptionExpirer();
    }
}
