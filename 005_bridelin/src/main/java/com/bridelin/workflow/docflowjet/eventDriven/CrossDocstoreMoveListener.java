/*
 * Reacts to cross-docstore move events by pointing workflow data at a moved entry's new ID.
 * handleCustomEvent resolves the event's virtual server, takes the numeric part of the old entry
 * ID and rebuilds the ID under the new docstore name, then looks that entry up. If the entry is
 * found, a fresh runtime session rewrites workflow data from the old ID to the new one. If no new
 * docstore is given or no entry is found, records for the old ID are corrected across all
 * docstores instead.
 */
package com.bridelin.workflow.docflowjet.eventDriven;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.events.CustomEventListener;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.WorkflowDeleteThread;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.graph.exe.RuntimeFactory;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;
import com.bridelin.workflow.util.WorkflowUtils;

import java.util.EventListener;

import org.apache.commons.lang.StringUtils;

public class CrossDocstoreMoveListener implements EventListener, CustomEventListener
{
	public CrossDocstoreMoveListener()
	{
		super();
	}
	
	/**
	 * Events of any other type return with no effect; an unknown virtual server or an unparsable
	 * entry ID throws WorkflowException before any workflow data is touched.
	 */
	public void handleCustomEvent(Context p_context, CustomEvent p_event) throws BridelinException
	{
		if (p_event instanceof CrossDocstoreMoveEvent)
		{
			CrossDocstoreMoveEvent l_wfEvent=(CrossDocstoreMoveEvent)p_event;
			
			//(what is the virtual server object?)
			VirtualServer l_virtServer=VirtualServer.find(l_wfEvent.getVirtualServerName());
			if (l_virtServer==null)
				throw new WorkflowException("Could not find the virtual server "+l_wfEvent.getVirtualServerName()+" when doing cross-docstore move of an entry with ID "+l_wfEvent.getEntryId());
			
			//(get the internal ID, substitute docstore name, create a record search for)
			Integer l_plainId=DirectoryEntry.parseIDFromEntryID(l_wfEvent.getEntryId());
			if (l_plainId==null)
				throw new WorkflowException("Error parsing the internal entry ID "+l_wfEvent.getEntryId());
			
			FileSystemEntry l_entry=null;
			String l_newEntryId=null;
			// A null new docstore name leaves l_entry null, so control goes to the all-docstore
			// correction below rather than to a rename.
			if (l_wfEvent.getNewDocstoreName()!=null)
			{
				l_newEntryId=DirectoryEntry.getEntryID(l_plainId.intValue(), l_wfEvent.getNewDocstoreName());
				if (StringUtils.isBlank(l_newEntryId))
					throw new WorkflowException("Error creating a new internal entry ID from "+l_plainId+" and "+l_wfEvent.getNewDocstoreName());
				
		        //(does that entry exist?)
		        l_entry=FileSystem.findEntryFromEntryID(l_newEntryId, true, p_context);
			}
			
	        // Reached both when the new docstore name is null and when no entry exists under the
	        // rebuilt ID, so the old ID's location is not known here.
	        if (l_entry==null)
	        {
	        	//(entry does not exist any longer - docstore name is invalid)
	        	//(we neutralize all invalid records in all docstores, since we don't know where the original record is)
	        	WorkflowDeleteThread.workflowCorrectedAllDocstores(l_wfEvent.getEntryId(), p_context);
	        }
	        else
			{
		        //(update the workflow tables)
		        RuntimeSessionJet l_session=RuntimeFactory.createNewRuntimeSession(p_context);
		        // l_newEntryId is non-null in this branch because l_entry could only have been
		        // found through that ID.
		        WorkflowUtils.replaceEntryIdInWorkflowData(l_wfEvent.getEntryId(), l_newEntryId, l_session);
		        if (XSSLog.m_bWorkflowTrace)
		        	XSSLog.log(51, "CrossDocstoreMoveListener:93", "Workflow record for entry \""+l_entry.getName()+"\" corrected "+
		        			"from "+l_wfEvent.getEntryId()+" to "+l_newEntryId);		        
			}
		}
	}    

    static 
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/eventDriven/CrossDocstoreMoveListener.java#7 $");
    }
}
