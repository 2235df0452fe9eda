package com.bridelin.storageServer.admin.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.fileSystem.virusScan.VirusRescanThread;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.Statistics;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.util.ServerLocker;
import com.bridelin.util.XSSLog;
import com.bridelin.util.output.XSSLogger;
import com.bridelin.util.trackers.LdapTopQueriesTracker;
import com.bridelin.util.trackers.SqlTopQueriesTracker;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.security.WorkflowAdminSecurityManager;

import java.lang.reflect.Method;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
* A grab bag of methods useful to interfaces.
*/
public class AdminUtil {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/AdminUtil.java#78 $");
    }

    /**
    * When we look up messages, we want to qualify Admin messages.  Access the bundles here.  We should use this method in the code, so we don't
    * make typos and can make refactors to the structure here
    */
    public static String getAdminMessageBundleName() {
        return "com.bridelin.storageServer.messages.Admin";
    }

    /**
    * when the admin interface updates parameters, the parameters should be reloaded on all servers
    */
    public static void reloadParameters() {
        try {
            Context l_context = null;
            try {
                // The string only labels the log entry; getContextForAdmin rejects null or empty
                // values.
                l_context = AdminUtil.getContextForAdmin("ReloadParameters");
                CacheMaster.setReloadParams(l_context);
                InternalAdminUtil.reloadAllServers(l_context, CacheMaster.getReloadProperties(l_context));
                l_context.commitContext();
                // Clearing the reference after commit keeps the finally block from rolling back a
                // committed context.
                l_context = null; // committed
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        } catch (BridelinException l_xe) {
            XSSLog.logException(37, "AdminUtil:80", l_xe);
            // Any BridelinException is logged and then surfaces to callers as an unchecked exception
            // without a message.
            throw new RuntimeException();
        }
    }

    /**
    * Load parameters if we don't have any
    * @param p_servlet servlet requesting the load (not used)
    */
    public synchronized static void loadParameters(HttpServlet p_servlet) {
        // Synchronized so two servlets loading at once cannot both see an unready ParameterMaster
        // and initialise it twice.
        if (!(ParameterMaster.isReady())) {
            ParameterMaster.init(true);
        }
    }

    /** 
    * called when a servlet is destroyed.  once all servlets are destroyed, the first caller runs the shutdown sequence
    * and any later caller waits for the running shutdown to finish.
    */
    public static void shutdownServer(HttpServlet p_servlet) {
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminUtil:95", "shutdownServer called by " + p_servlet);
        }

        // Every servlet registers its shutdown, but only the call that finds all servlets
        // destroyed goes on.
        SystemStarter.registerServletShutdown();

        if (!SystemStarter.allServletsDestroyed()) {
            return;
        }

        boolean l_ourShutdown = false;
        // The check and the initiate happen under the same lock as the administrator shutdown
        // thread, so exactly one caller runs shutdownLogic.
        synchronized (AdminUtil.class) {
            // Make sure we are not doing a double shutdown
            if (!ParameterMaster.isSystemShuttingDown()) {
                l_ourShutdown = true;
                try {
                    ParameterMaster.initiateSystemShutdown();
                } catch (InternalException e) {
                    XSSLog.logException(37, "AdminUtil:192", "Could not shutdown WFS server", e);
                    // If initiating fails, this caller does not run the shutdown logic and only
                    // waits.
                    l_ourShutdown = false;
                }
            }
        }

        if (l_ourShutdown) {
            shutdownLogic();
        } else {
            waitForSystemToShutdown();
        }

        // Reached by both the caller that shut down and the callers that waited.
        ParameterMaster.systemShutdownCompleted();
    }

    /**
    * To be called externally by the administrator
    */
    public static void shutdownServer() throws BridelinException {
        if (XSSLog.m_bAdminTrace) {
            XSSLog.log(35, "AdminUtil:95", "Server shutdown initiated by the administrator");
        }

        // Shutdown logic runs async on another thread
        (new Thread() {
            @Override
            public void run() {
                // Short delay before shutting down
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // Don't care
                }

                synchronized (AdminUtil.class) {
                    // Make sure we are not doing a double shutdown
                    if (ParameterMaster.isSystemShuttingDown()) {
                        return;
                    }

                    try {
                        ParameterMaster.initiateSystemShutdown();
                    } catch (InternalException e) {
                        // Unlike the servlet path, a failure to initiate is logged and
                        // shutdownLogic still runs.
                        XSSLog.logException(37, "AdminUtil:236", "Could not shutdown WFS server", e);
                    }
                }

                try {
                    shutdownLogic();
                } catch (Throwable e) {
                    XSSLog.logException(37, "AdminUtil:244", "Critical error during shutdown sequence, please restart your application server.", e);
                }
            }
        }).start();
    }

    private static void shutdownLogic() {
        // Dump Sql statistics so we can see them in out logs
        if (SqlTopQueriesTracker.ALLOW_SQL_TRACKING || LdapTopQueriesTracker.ALLOW_LDAP_TRACKING) {
            XSSLog.log(38, "AdminUtil:168", "\n\n" + Statistics.getTopQueries("en", false));
        }

        // Shutdown reactor only when workflow is enabled
        if (Parameters.isWorkflowEnabled()) {
            Reactor.stopReactor();
        }

        // Flushed before the threads stop and again at the end so log lines from both phases are
        // written.
        XSSLogger.getInstance().flush();

        SystemStarter.stopAllThreads();
        SystemStarter.waitForEventsCleaned();
        ParameterMaster.unload(true);

        // The server instance lock is released only after parameters have been unloaded.
        ServerLocker.getInstance().unlockServerInstance();

        XSSLogger.getInstance().flush();
    }

    private static void waitForSystemToShutdown() {
        // Polls every 200 ms; an interrupt ends the wait early without restoring the interrupt
        // flag.
        while (ParameterMaster.areThreadsBeingStopped()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
    * getDisplayFromPrincipalID
    * @param p_principalID principal ID for the principal for which we want the display name
    */
    public static String getDisplayFromPrincipalID(String p_principalID, MessageBundle p_msgBun) {
        String l_display = null;
        try {
            // A known principal's display name wins over the three special IDs below; on failure
            // the raw ID is returned.
            Principal l_principal = PrincipalManager.findPrincipal(p_principalID);
            if (l_principal != null) {
                l_display = l_principal.getDisplayName();
            } else if (p_principalID.equals("ALL_PRINCIPALS@PUBLIC")) {
                l_display = p_msgBun.getString("PUBLIC");
            } else if (p_principalID.equals("AUTHENTICATED@PUBLIC")) {
                l_display = p_msgBun.getString("AUTHENTICATED");
            } else if (p_principalID.equals("OWNER@PUBLIC")) {
                l_display = p_msgBun.getString("LABEL_OWNER");
            } else {
                // Unknown IDs are shown as given; a null ID with no matching principal throws
                // NullPointerException at the equals calls above.
                l_display = p_principalID;
            }
        } catch (BridelinException l_xe) {
            XSSLog.logException(37, "AdminUtil:91", "Error getting the display name for " + p_principalID, l_xe);
            l_display = p_principalID;
        }
        return l_display;
    }

    public static final String TRANSLATED_OBJECT_NAME_PREFIX = "XY_";

    /**
    * translateObjectName
    * <br><br>
    * Some system object names are translated.  These names start with TRANSLATED_OBJECT_NAME_PREFIX and are used as message keys
    *<br><br>
    * @param p_string string to evaluate.  if starts with TRANSLATED_OBJECT_NAME_PREFIX, we have to translate it
    * @param p_msgBun message resource to use to do the translation
    *<br>
    * @return translated String
    */
    public static String translateObjectName(String p_string, MessageBundle p_msgBun) {
        // Only names with the prefix are used as message keys; a null name throws
        // NullPointerException.
        if (p_string.startsWith(TRANSLATED_OBJECT_NAME_PREFIX)) {
            return p_msgBun.getString(p_string);
        } else {
            return p_string;
        }
    }

    /**
    * getContextForAdmin
    * get a context for the unauthenticated user with the admin file system and workflow security managers
    *
    * @param p_logIPAddress required string to be used for logging ip address, useful when scheduled tasks
    * need to access this method and there is no IP address.  Obviously a string is not very helpful for this, but
    * it will stand out in the log properly.
    *
    */
    public static Context getContextForAdmin(String p_logIPAddress) throws BridelinException {

        // Null and empty labels are rejected here, so the later null check always passes.
        if (p_logIPAddress == null || p_logIPAddress.equals("")) {
            throw new PlugInException("AdminUtil:140 p_logIPAddress cannot be null or empty");
        }

        // pass an empty properties at least rather than NULL
        Properties p_prop = new Properties();
        // this may not actually be an IP address
        if (p_logIPAddress != null) {
            p_prop.put("Bridelin.Logger.IPAddress", p_logIPAddress);
        }
        p_prop.put("Bridelin.IsCreateForAdmin", "true");

        UserBase l_user = null;
        Context l_context = null;
        try {
            BridelinCorePrincipalManager l_xyCoreInstance = null;
            // The core principal manager is used only on a server instance with parameters ready;
            // otherwise the unauthenticated user comes from the internal static accessor.
            if (ParameterMaster.SERVER_INSTANCE && Parameters.isReady()) {
                l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            }

            if (l_xyCoreInstance != null) {
                l_user = l_xyCoreInstance.getUnauthenticatedPrincipal();
            } else {
                l_user = BridelinCorePMHelper.getUnauthPrincipalInternal();
            }

            l_context = ContextFactory.create(l_user, p_prop);
        } catch (BridelinException l_xe) {
            XSSLog.logException(37, "AdminUtil:103", "Could not get user or context", l_xe);
            // PlugInExceptions are rethrown as they are; other BridelinExceptions are wrapped in one
            // with the cause kept.
            if (l_xe instanceof PlugInException) {
                throw (PlugInException)l_xe;
            } else {
                throw new PlugInException("AdminUtil: 116", l_xe);
            }
        }

        // The admin security managers replace the ones the factory set on the unauthenticated
        // user's context.
        l_context.setFileSystemSecurityManager6(FileSystemAdminSecurityManager.getInstance());
        l_context.setWorkflowSecurityManager(WorkflowAdminSecurityManager.getInstance());

        // mark this context as an admin context
        ((ContextImpl)l_context).setAdminContext();


        return l_context;
    }

    /**
    * virusRescan
    * starts a thread that will rescan everything that has been scanned before
<br><br>
    * @return the response to write to the user
    */
    public static String virusRescan(HttpServletRequest p_req) {
        VirusRescanThread l_rescan = new VirusRescanThread();
        // The rescan runs on its own thread; the returned text only confirms it started.
        l_rescan.start();
        return InternalAdminUtil.translateAdminString(p_req, "RESCAN_STARTED");
    }

    public static LogTagInfo insertLoggingTag(String p_tag, String p_comment, int p_hours, int p_minutes) throws BridelinException {
        if (StringUtils.isEmpty(p_tag)) {
            throw new InternalException("Parameter tag is mandatory.");
        }
        // A tag must be 1 to 20 ASCII letters or digits, e.g. "Deploy42" is accepted and
        // "deploy-42" is rejected.
        if (p_tag.length() > 20 || !StringUtils.isAlphanumeric(p_tag) || !StringUtils.isAsciiPrintable(p_tag)) {
            throw new InternalException("Invalid value of parameter 'tag'. It can contain maximum of 20 alphanumeric characters only. Current value: " + p_tag);
        }
        // The comment may be null or empty; otherwise it must be ASCII printable. Its length is
        // not checked here.
        if (StringUtils.isNotEmpty(p_comment) && (!StringUtils.isAsciiPrintable(p_comment))) {
            throw new InternalException("Invalid value of parameter 'comment'. It can contain maximum of 250 ASCII characters only. Current value: " + p_comment);
        }
        // Hours 0 to 23 and minutes 0 to 59 are passed on unchanged to every server.
        if (p_hours < 0 || p_hours > 23) {
            throw new InternalException("Invalid value of parameter 'hours'. It can contain numeric value from 0 to 23. Current value: " + p_hours);
        }
        if (p_minutes < 0 || p_minutes > 59) {
            throw new InternalException("Invalid value of parameter 'minutes'. It can contain numeric value from 0 to 59. Current value: " + p_minutes);
        }
        return InternalAdminUtil.sendLogTagRequestToAllServers(p_tag, p_comment, p_hours, p_minutes);
    }

    /**
     * Returns true only for a strict subclass of FileSystemStandardSecurityManager that inherits
     * isEntryReadableAugmented without overriding it.
     */
    public static boolean isCustomSecMgrClassUnsafe(final String p_customSecMgrClassName) throws InternalException {
        // Is the customSecMgrClassName == FileSystemStandardSecurityManager -> if so, return
        if (FileSystemStandardSecurityManager.class.getName().equals(p_customSecMgrClassName)) {
            return false;
        }
    
        // Does customSecMgrClassName override isEntryReadableAugmented 
        try {
            // An unloadable class name leads to an InternalException, not a result of false.
            final Class l_secMgrClass = Class.forName(p_customSecMgrClassName);
            if (!FileSystemStandardSecurityManager.class.isAssignableFrom(l_secMgrClass)) {
                // This is not a FileSystemStandardSecurityManager, so let's not monkey with it.
                return false;
            }

            // getMethod finds only public methods, including inherited ones; a non-public method
            // throws NoSuchMethodException.
            final Method l_entryReadableAugmentedMethod = l_secMgrClass.getMethod("isEntryReadableAugmented", (Class[])null);
            if (!l_entryReadableAugmentedMethod.getDeclaringClass().equals(FileSystemStandardSecurityManager.class)) {
                // The class overrides isEntryReadableAugmented
                return false;
            }
    
            // Otherwise, return true;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException l_e) {
            throw new InternalException("AdminUtil:428", l_e);
        }
    }

    /**
     * Result of sending a log tag to all servers: the tag ID added and how many server requests
     * failed or succeeded.
     */
    public static class LogTagInfo {
        private String m_logTagId;
        private int m_numberOfFailedRequests;
        private int m_numberOfSuccessfulRequests;

        public LogTagInfo(String p_logTagId, int p_numberOfFailedRequests, int p_numberOfSuccessfulRequests) {
            m_logTagId = p_logTagId;
            m_numberOfFailedRequests = p_numberOfFailedRequests;
            m_numberOfSuccessfulRequests = p_numberOfSuccessfulRequests;
        }

        public String getAddedLogTagId() {
            return m_logTagId;
        }

        public int getNumberOfFailedServerRequests() {
            return m_numberOfFailedRequests;
        }

        public int getNumberOfSuccessfulServerRequests() {
            return m_numberOfSuccessfulRequests;
        }
    }

    /**
     * Subclasses the principal manager so the internal unauthenticated user lookup can be reached
     * from this class.
     */
    private static class BridelinCorePMHelper extends BridelinCorePrincipalManager {
        public static UserBase getUnauthPrincipalInternal() {
            return BridelinCorePrincipalManager.internalGetUnauthenticatedUser();
        }
    }

    private AdminUtil() {
        // Utility class
    }
}
