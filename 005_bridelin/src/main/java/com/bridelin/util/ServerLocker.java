package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.util.BridelinPropertiesFile;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

/**
 * This class provides a way to ensure that only one instance of
 * the bridelin server can run. It allows lock/unlock server instance.
 *
 */
public class ServerLocker {

    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/ServerLocker.java#5 $") ; //$NON-NLS-1$
        }

    /**
    * Get ServerLocker instance.
    * 
    * @return ServerLocker instance
    */
    public synchronized static ServerLocker getInstance()
    {
        // Lazily created under the class lock; all instances in one JVM share the single lock
        // socket.
        if (m_singleton == null)
            m_singleton = new ServerLocker();
        
        return m_singleton;
    }

    /**
     * Locks this server instance by creating and holding ServerSocket opened on the server lock port number parameter.
     * Port number is used as the lock for server - only one instance of server can get this lock.
     * @exception InternalException thrown when problem occured with create lock or when no port number parameter 
     *          or incorrect value of parameter provided
     */
    public synchronized void lockServerInstance() throws InternalException
        {
        // Safe to call again: an existing lock is kept and no second socket is opened.
        createServerLock();

        if(XSSLog.m_bAdminTrace)
            {
            XSSLog.log(35, "ServerLocker:53", //$NON-NLS-1$ 
                       "ServerLocker locked successfully this server instance."); //$NON-NLS-1$
            }    
        }

    /**
     * Unlocks this server instance if it was previous locked. Otherwise only diagnostic info is shown.
     */
    public synchronized void unlockServerInstance()
        {
        if(destroyServerLock())
            {
            if(XSSLog.m_bAdminTrace)
                {
                XSSLog.log(35, "ServerLocker:61", //$NON-NLS-1$ 
                           "ServerLocker unlocked this server instance.") ; //$NON-NLS-1$
                }              
            }
        else
            {
            if(XSSLog.m_bAdminTrace)
                {
                XSSLog.log(35, "ServerLocker:66", //$NON-NLS-1$ 
                           "ServerLocker could not unlock this server instance because this server was not " //$NON-NLS-1$
                           + "successfully locked."); //$NON-NLS-1$
                }  
            }
        }    

    /**
     * Creates server lock
     * @exception InternalException thrown when problem occured with create lock or when no port number parameter 
     *          or incorrect value of parameter provided
     */
    private void createServerLock() throws InternalException
        {
        if(m_serverLock == null)
            {
            int l_serverLockPortNumber = ParameterMaster.getServerLockPortNumber();
            // Port 0 would bind any free port and lock nothing, so only 1 to 65535 is accepted.
            if(0 < l_serverLockPortNumber && l_serverLockPortNumber <= 65535)
                {
                try
                    {
                    // The socket is only held, never accepted on; the bound port is what keeps a
                    // second server instance out.
                    m_serverLock = new ServerSocket(l_serverLockPortNumber) ;
                    }
                catch (BindException l_be) //thrown when the port is already in use
                    {
                    throw new InternalException("ServerLocker:95; Unable to lock server instance." //$NON-NLS-1$
                                                + "\n" //$NON-NLS-1$
                                                + "Locking port is probably locked by previous unfinished instance or is bind by other application. " //$NON-NLS-1$
                                                + "\n" //$NON-NLS-1$
                                                + BridelinPropertiesFile.SERVER_LOCK_PORT_NUMBER
                                                + "=" + l_serverLockPortNumber, l_be) ; //$NON-NLS-1$
                    }
                catch (IOException l_ioe)
                    {
                    throw new InternalException("ServerLocker:100", l_ioe) ; //$NON-NLS-1$
                    }
                } // if parameter value correct.
            else
                {
                throw new InternalException("ServerLocker:88; Invalid parameter " //$NON-NLS-1$ 
                                            + BridelinPropertiesFile.SERVER_LOCK_PORT_NUMBER
                                            + ". " //$NON-NLS-1$
                                            + "Server lock port number has to be bigger than 0 and smaller than 65536.") ;    //$NON-NLS-1$
                }//end if parameter value (not)incorrect.
            }//end if server lock not null.
        }


    /**
     * Destroys server lock.
     * @return <code>TRUE</code> if lock was correct - it is removed correctly,
     *         <code>FALSE</code> otherwise
     */
    private boolean destroyServerLock()
        {   
        try
            {
            if(m_serverLock == null)
                {
                return false;
                }
            else
                {
                // Cleared only after a successful close; if close throws, the field keeps the
                // socket and false is returned.
                m_serverLock.close();
                m_serverLock = null;
                return true;
                }  
            }
            catch (IOException l_ioe)
                {                  
                XSSLog.logException(0, "ServerLocker:108", l_ioe) ; //$NON-NLS-1$
                return false;
                }
        }


    //disabled default constructor.
    private ServerLocker()
        {}
    

    private ServerSocket m_serverLock = null;
    private static ServerLocker m_singleton;
}
