/*
 * Static entry point for choosing which records management and security events get logged and how
 * the log listener runs. Mapping between event classes and action types is delegated to
 * RecordsManagement5015EventMapper. The logged-event list and the listener mode are read and
 * written through global Parameters. setLoggedEvents stores each class as a mapper internal ID or
 * a class name, and getLoggedEvents resolves configured names through the mapper first and then
 * Class.forName. Those two forms are therefore the ones both sides understand.
 */
package com.bridelin.storageServer.api.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroupChangedEvent;
import com.bridelin.security.api.GlobalGroupCreatedEvent;
import com.bridelin.security.api.GlobalGroupDeletedEvent;
import com.bridelin.security.api.UserChangedEvent;
import com.bridelin.security.api.UserCreatedEvent;
import com.bridelin.security.api.UserDeletedEvent;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.AccedeTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.EmailRecordTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.PhysicalRecordTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryDeletedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryReadEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordDeletedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderDeletedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderReadEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordReadEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesDeletedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesReadEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSupersededEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordTemplateChangedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordCategoriesEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordFoldersEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordsEvent;
import com.bridelin.storageServer.recordsManagement.records5015.RecordsManagement5015EventMapper;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent;
import com.bridelin.storageServer.security.api.roles.RoleChangedEvent;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEvent;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEvent;
import com.bridelin.util.XSSLog;

import java.util.Vector;

public class RecordsManagement5015Logger 
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/records5015/RecordsManagement5015Logger.java#22 $"); }
	
	/**
	 * Pure delegation, so the result, including any null for an unmapped class, is whatever the
	 * mapper returns.
	 */
	public static Class  getActionTypeForEvent(Class p_event)
	{
		return RecordsManagement5015EventMapper.getActionTypeForEvent(p_event);
	}
	
	/**
	 * Builds a new array on every call, so a caller that changes the returned array does not
	 * affect later callers.
	 */
	public static Class[] getAllLoggableEvents()
	{
		// The list covers security events for abilities, roles, users and global groups as well as
		// template, category, record, folder, series, search, disposition and supersession events.
		Class[]  l_loggableEvents = new Class[] 
		{ 
		AbilityCreatedEvent.class,
		AbilityChangedEvent.class,
		AbilityDeletedEvent.class,
		RoleCreatedEvent.class,
		RoleChangedEvent.class,
		RoleDeletedEvent.class,
		UserCreatedEvent.class,
		UserChangedEvent.class,
		UserDeletedEvent.class,
		GlobalGroupCreatedEvent.class,
		GlobalGroupChangedEvent.class,
		GlobalGroupDeletedEvent.class,
		
		AccedeTemplateChangedEvent.class,
		EmailRecordTemplateChangedEvent.class,
		PhysicalRecordTemplateChangedEvent.class,
	
		RecordCategoryChangedEvent.class,
		RecordCategoryCreatedEvent.class,
		RecordCategoryDeletedEvent.class, 
		RecordCategoryReadEvent.class,
		RecordCategoryTemplateChangedEvent.class,	
		
		RecordChangedEvent.class,
		RecordCreatedEvent.class,
		RecordDeletedEvent.class,
		RecordReadEvent.class,
		RecordTemplateChangedEvent.class,
			
		RecordFolderChangedEvent.class,
		RecordFolderCreatedEvent.class,
		RecordFolderDeletedEvent.class,
		RecordFolderReadEvent.class,
		RecordFolderTemplateChangedEvent.class,
			
		RecordSeriesChangedEvent.class,
		RecordSeriesCreatedEvent.class,
		RecordSeriesDeletedEvent.class,
		RecordSeriesReadEvent.class,
		
		SearchForRecordsEvent.class,
		SearchForRecordFoldersEvent.class,
		SearchForRecordCategoriesEvent.class,
			
		DispositionRuleAssignedEvent.class,
		DispositionRuleCreatedEvent.class,
		DispositionRuleModifiedEvent.class,
		RetentionPhaseCreatedEvent.class,
		RetentionPhaseModifiedEvent.class,
		RecordSupersededEvent.class
		};
		
		return l_loggableEvents;
	}
	
	/**
	 * Inverse lookup of getActionTypeForEvent, again answered entirely by the mapper.
	 */
	public static Class  getEventForActionType(Class p_actionType)
	{
		return RecordsManagement5015EventMapper.getEventForActionType(p_actionType);
	}
	
	public static Class [] getLoggedEvents()
	{
		// Each configured entry may be either a mapper internal ID or a fully qualified class
		// name, matching what setLoggedEvents writes.
		String[] l_loggedEventClassNames = com.bridelin.storageServer.api.Parameters.getRecordsManagementLoggedEventClasses();
		Vector l_classes = new Vector();
		Class  l_class = null;
		for(int i=0; i<l_loggedEventClassNames.length; i++)
		{
			try
			{
				// The mapper is tried first; null means the name is not a known internal ID, so it
				// is then treated as a class name.
				l_class = RecordsManagement5015EventMapper.getEventClass(l_loggedEventClassNames[i]);
				if(l_class == null)
					l_class = Class.forName(l_loggedEventClassNames[i]);
				l_classes.add(l_class);
			}
			catch(ClassNotFoundException l_cnfe)
			{
				// A name that resolves to no class is logged at level 7 and skipped. The returned
				// array can therefore be shorter than the configured list, and one bad name does
				// not fail the whole call.
				XSSLog.log(7, "RecordsManagement5015Logger:55", "CustomEvent Class not found "+l_loggedEventClassNames[i]);
			}
		}
		// Because the array is sized exactly to the vector, toArray fills and returns that same
		// array.
		Class [] l_loggedEventClasses = new Class [l_classes.size()];
		l_loggedEventClasses = (Class [])l_classes.toArray(l_loggedEventClasses);
		return l_loggedEventClasses;
	}
	
	/**
	 * Validates every class before anything is stored, because the parameter is written only after
	 * the loop. A rejected class leaves the previous configuration untouched.
	 */
	public static void setLoggedEvents(Class [] p_loggedEventClasses, Context p_context)throws BridelinException
	{
		StringArrayParameter l_param = (StringArrayParameter)Parameters.getGlobalParameter(Parameters.RM_LOGGED_EVENT_CLASSES);
		StringBuffer l_paramValue = new StringBuffer();
		for(int i=0; i<p_loggedEventClasses.length; i++)
		{
			// Separators go before every element except the first. For example, two classes, one
			// with an internal ID, give "id1,com.example.SomeEvent".
			if(i>0)
				l_paramValue.append(",");
			// Only subclasses of FileSystemEvent may be logged, and any other class aborts the
			// call with a StorageServerException naming the class.
			if(!FileSystemEvent.class.isAssignableFrom(p_loggedEventClasses[i]))
			{
				throw new StorageServerException("RecordsManagement5015Logger:157 Can't Log non-listener class: "+p_loggedEventClasses[i].getName(), p_context);
			}
			else
			{
				// The mapper's internal ID is preferred over the class name, and the class name is
				// used only when the mapper has no ID for the class.
				String l_value = RecordsManagement5015EventMapper.getInternalEventID(p_loggedEventClasses[i]);
				if(l_value == null)
				{
					l_value = p_loggedEventClasses[i].getName();
				}
				l_paramValue.append(l_value);
			}
		}
		// An empty input array stores an empty string, which getLoggedEvents reads back as
		// whatever Parameters yields for it.
		l_param.setParameterValue(l_paramValue.toString(), p_context);
	}
	
	/**
	 * Returns the stored mode without validation, while setLogListenerType accepts only 1, 2 or 3.
	 */
	public static int getLogListenerType()
	{
		return Parameters.getRecordsManagementLogListenMode();
	}
	
	public static void setLogListenerType(int p_listenerMode, Context p_context)throws BridelinException
	{
		// Only modes 1, 2 and 3 are accepted, and any other value throws without changing the
		// stored parameter.
		if((p_listenerMode==1) || (p_listenerMode==2) || (p_listenerMode==3))
		{
			IntegerParameter l_param = (IntegerParameter)Parameters.getGlobalParameter(Parameters.RM_LOG_LISTEN_MODE);
			l_param.setIntValue(p_listenerMode, p_context);
		}
		else
		{
			throw new StorageServerException("RecordsManagement5015Logger:50 Invalid Value for Listener Mode.", p_context);
		}
	}
	
}
