/*
 * Binds a listener to virtual servers by storing its class name in a virtual server parameter. The
 * static setter writes that parameter, or sets it to null, then adds the server to the listener's
 * list, registers the listener and requests a cache reload. The constructor rebuilds the list by
 * scanning every virtual server for a parameter equal to the runtime class name. isReleventEvent
 * accepts only events from servers in that list.
 */
package com.bridelin.storageServer.api.recordsManagement;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.storageServer.recordsManagement.RecordsManagementUtil;

import java.util.EventListener;
import java.util.List;
import java.util.Vector;

public abstract class RecordsManagementPolicyListener implements EventListener, CustomEventListener
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/RecordsManagementPolicyListener.java#20 $");
	}
	
	private List<VirtualServer> m_virtualServers = new Vector<VirtualServer>();
	
    public static void setRecordsManagementPolicyListener(RecordsManagementPolicyListener p_listener, VirtualServer p_virtualServer,
    		Context p_context) throws BridelinException
    {
    	// Stays null for a null listener, so the parameter is set to null and no listener is
    	// registered.
    	String l_value = null;

    	if(p_listener != null)
    		l_value = p_listener.getClass().getName();

    	p_virtualServer.setVirtualServerParameter(
    			"XY_RECORDS_MANAGEMENT_POLICY_LISTENER_PARAM",
    			l_value, p_context
    	);

        if(p_listener != null)
        {
			p_listener.m_virtualServers.add(p_virtualServer);
			
			RecordsManagementUtil.registerPolicyListener(p_listener);
        }

    	CacheMaster.setReloadParams(p_context);
    }

    
	public boolean isReleventEvent(Context p_context, FileSystemEvent p_event)
	{
	    // limit events to VS where they were set
	    VirtualServer l_vs = ((FileSystemEntryEventImpl)p_event).getVirtualServer();
	    // The cast above fails with ClassCastException for any event that is not a
	    // FileSystemEntryEventImpl.
	    return m_virtualServers.contains(l_vs);
	}
	
	
    protected RecordsManagementPolicyListener()
    {
        VirtualServer[] l_virtualServers = VirtualServer.findVirtualServers();
        String l_paramValue = null;
        for (int i=0;i<l_virtualServers.length;i++)
        {
            l_paramValue = l_virtualServers[i].getVirtualServerParameter(
            		"XY_RECORDS_MANAGEMENT_POLICY_LISTENER_PARAM"
            );
        	
            // Matches against the runtime subclass name, so a server whose parameter names a
            // different listener class is skipped.
            if (l_paramValue != null && !l_paramValue.equals("") && l_paramValue.equals(this.getClass().getName()))
            {
            	m_virtualServers.add(l_virtualServers[i]);
            }
        }
    }
}
