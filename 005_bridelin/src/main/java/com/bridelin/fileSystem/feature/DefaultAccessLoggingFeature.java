/*
 * Turns the access logging feature on and off by registering and unregistering three immediate
 * listeners with StorageServerEventBrokerImpl: the two policy listeners and the inheritance
 * listener. Both methods are synchronized on the class and guarded by m_isRunning, so a second
 * start while running, or a stop while stopped, does nothing.
 */
package com.bridelin.fileSystem.feature;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;

public final class DefaultAccessLoggingFeature
{
    public synchronized static void startRunning() throws InternalException
    {
        if (!m_isRunning)
        {
            // New listener instances are created on each start, so a start after a stop registers
            // fresh objects.
            m_policyListener1     = new AccessLoggingPolicyListener();
            m_policyListener2     = new DefaultAccessLoggingPolicyListener();
            m_inheritanceListener = new DefaultAccessLoggingInheritanceListener();

            StorageServerEventBrokerImpl.addImmedListener(m_policyListener1);
            StorageServerEventBrokerImpl.addImmedListener(m_policyListener2);
            StorageServerEventBrokerImpl.addImmedListener(m_inheritanceListener);
            
            m_isRunning = true;
        }
    }

    public synchronized static void stopRunning()
    {
        if (m_isRunning)
        {
            // Listeners are removed in the reverse of registration order, and the fields are
            // cleared afterwards, so the next start begins with no stale references.
            StorageServerEventBrokerImpl.removeImmedListener(m_inheritanceListener);
            StorageServerEventBrokerImpl.removeImmedListener(m_policyListener2);
            StorageServerEventBrokerImpl.removeImmedListener(m_policyListener1);
            
            m_inheritanceListener = null;
            m_policyListener2     = null;
            m_policyListener1     = null;
            
            m_isRunning = false;
        }
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DefaultAccessLoggingFeature()
    {
    }

    private static boolean m_isRunning = false;

    private static AccessLoggingPolicyListener          m_policyListener1;
    private static DefaultAccessLoggingInheritanceListener m_inheritanceListener;
    private static DefaultAccessLoggingPolicyListener      m_policyListener2; 
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/feature/DefaultAccessLoggingFeature.java#16 $");
    }
}
