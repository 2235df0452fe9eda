/*
 * Translates between three ways of naming one auditable event: its event class, a short decimal
 * string ID, and a log action type class. On the first lookup, initEventMaps fills four static
 * HashMaps: event class to ID, ID to event class, action type to event class, and event class to
 * action type. Each of the four single-step getters reads one map, and getActionClass and
 * getInternalActionID chain two of those getters, passing through the event class to link a string
 * ID with an action type. The maps are written only inside initEventMaps and read only by
 * synchronized getters, so all access happens under the class's monitor and callers need no setup
 * call first.
 */
package com.bridelin.storageServer.recordsManagement.records5015;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.GlobalGroupChangedEvent;
import com.bridelin.security.api.GlobalGroupCreatedEvent;
import com.bridelin.security.api.GlobalGroupDeletedEvent;
import com.bridelin.security.api.UserChangedEvent;
import com.bridelin.security.api.UserCreatedEvent;
import com.bridelin.security.api.UserDeletedEvent;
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
import com.bridelin.storageServer.security.api.roles.AbilityChangedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent;
import com.bridelin.storageServer.security.api.roles.RoleChangedEvent;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEvent;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEvent;

import java.util.HashMap;

public class RecordsManagement5015EventMapper
{
	/**
	 * The static initializer runs once, when the JVM initializes the class, so the string passed
	 * to ClassVersionCache is registered before any lookup in this class can run.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/records5015/RecordsManagement5015EventMapper.java#14 $");
	}
	
	/**
	 * These four tables are shared by every method and stay null until the first getter calls
	 * initEventMaps, which creates and fills all of them together. They are raw HashMaps, so each
	 * getter casts the value it reads. m_eventMap and m_eventActionMap are keyed by event class,
	 * m_nameMap by the decimal ID string, and m_actionEventMap by action type class.
	 */
	private static HashMap m_eventMap, m_nameMap, m_actionEventMap, m_eventActionMap;
	
	/**
	 * Every member is static, so an instance holds no state and this constructor has nothing to
	 * set up; callers can use the static methods without creating an instance.
	 */
	public RecordsManagement5015EventMapper()
	{
	}
	
	// get an action class from an internal string, based on the event class name
	public static Class getActionClass(String p_strInternalID)
	{
		// This is a two-step lookup: the ID string picks the event class through m_nameMap, and
		// that event class picks the action type through m_eventActionMap. For example, "12"
		// resolves to RecordCreatedEvent and then to RecordCreatedActionType. The method itself is
		// not synchronized, but each of the two calls takes the class lock on its own.
		Class l_classEvent = getEventClass(p_strInternalID);
		if(l_classEvent != null)
		{
			return getActionTypeForEvent(l_classEvent);
		}
		else // no matching event class
		{
			// An ID not found in m_nameMap ends up here and yields null. Examples are "43", one
			// past the last assigned ID, or a padded form like "07". An ID whose event had no
			// action pairing would instead get null back from getActionTypeForEvent.
			return null;
		}
	}
	
	// get an event class from an internal string
	public static synchronized Class getEventClass(String p_strInternalID)
	{
		// The maps are built lazily, on first use. Whichever getter runs first triggers
		// initEventMaps, which fills all four maps at once, so later null checks in the other
		// getters find them present. Holding the class lock here and in initEventMaps stops
		// another thread from reading m_nameMap while it is only partly filled, since the field is
		// assigned before its entries are added.
		if(m_nameMap == null)
		{
			initEventMaps();
		}
		// The key must exactly match the decimal string that String.valueOf produced. So "5" finds
		// GlobalGroupDeletedEvent, while " 5" or "05" return null. A null key also returns null,
		// because no null key is ever stored.
		return (Class)m_nameMap.get(p_strInternalID);
	}
	
	// get an internal string for an action class, based on the event class name
	public static String getInternalActionID(Class p_classAction)
	{
		// This reverses getActionClass: the action type finds its event in m_actionEventMap, and
		// the event's position string then comes from m_eventMap. For example,
		// RoleDeletedActionType maps to RoleDeletedEvent, which is registered twelfth and so
		// yields "11".
		Class l_classEvent = getEventForActionType(p_classAction);
		if(l_classEvent != null)
		{
			return getInternalEventID(l_classEvent);
		}
		else // no matching event class
		{
			// This branch is reached when the action class has no pairing in m_actionEventMap,
			// including when the argument is null; HashMap.get returns null for a missing or null
			// key, so the caller gets null rather than an exception.
			return null;
		}
	}
	
	// get an internal string ID for a given event class
	public static synchronized String getInternalEventID(Class p_classEvent)
	{
		// This is the same lazy-build check as in getEventClass, guarding the map this getter
		// reads. One getter's null check is enough to build everything, because initEventMaps
		// creates all four maps together.
		if(m_eventMap == null)
		{
			initEventMaps();
		}
		// The ID comes back as a String rather than an int, matching the key form m_nameMap uses,
		// so a value from here can be passed straight to getEventClass to get the same class back.
		// A class not registered in the list, such as a subclass of a listed event, gives null,
		// because HashMap matches the exact Class object.
		return (String)m_eventMap.get(p_classEvent);
	}
	
	// given an event class return an action type class
	public static synchronized Class getActionTypeForEvent(Class p_event)
	{
		// This guards m_eventActionMap in the same way as the other getters. The lookup is by
		// exact class, so passing an event object's getClass() works only when that object is an
		// instance of a listed class itself.
		if(m_eventActionMap == null)
		{
			initEventMaps();
		}
		return (Class)m_eventActionMap.get(p_event);
	}
	
	/**
	 * This is the inverse of getActionTypeForEvent: given a log action type class, it returns the
	 * event class paired with it, or null when the type is unpaired. getInternalActionID uses it
	 * as its first step.
	 */
	public static synchronized Class getEventForActionType(Class p_actionType)
	{
		if(m_actionEventMap == null)
		{
			initEventMaps();
		}
		// Each pair is put into both m_actionEventMap and m_eventActionMap, so
		// getEventForActionType(getActionTypeForEvent(e)) returns e for every paired event e.
		return (Class)m_actionEventMap.get(p_actionType);
	}
	
	
	/**
	 * Builds the lookup maps. Each event's internal ID is its position in the list below.
	 */
	private static synchronized void initEventMaps()
	{
		// The method rebuilds all four maps if any one is missing, and does nothing once all four
		// exist, so repeated calls cannot wipe or duplicate entries. It is reached only from the
		// synchronized getters. Because it locks the same class monitor, the reentrant lock lets
		// it run inside their call without blocking.
		if(m_eventMap == null || m_nameMap == null || 
		   m_actionEventMap == null || m_eventActionMap == null)
		{
			// The new maps are assigned to the fields before they are filled. Readers never see
			// them half-filled only because every reader holds the same lock until this method
			// returns.
			m_eventMap = new HashMap();
			m_nameMap  = new HashMap();
			m_actionEventMap = new HashMap();
			m_eventActionMap = new HashMap();
			
			// This counter hands out IDs in list order, starting from 0. After the last pair it
			// has reached 43, which is the number of registered events.
			int l_count = 0;
			// Each event takes two lines that share one counter value. The first stores class to
			// ID, and the second stores ID to class and then post-increments. Here
			// UserCreatedEvent gets "0" in both directions and l_count becomes 1. Swapping the two
			// lines of a pair would give m_eventMap the next event's number, so the two maps would
			// disagree by one.
			m_eventMap.put(UserCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), UserCreatedEvent.class);
			m_eventMap.put(UserChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), UserChangedEvent.class);
			m_eventMap.put(UserDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), UserDeletedEvent.class);
			// The global group events take IDs "3" to "5", right after the three user events at
			// "0" to "2", in the same created, changed, deleted order.
			m_eventMap.put(GlobalGroupCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), GlobalGroupCreatedEvent.class);
			m_eventMap.put(GlobalGroupChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), GlobalGroupChangedEvent.class);
			m_eventMap.put(GlobalGroupDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), GlobalGroupDeletedEvent.class);
			// The ability events take "6" to "8", and the role events below take "9" to "11",
			// again in created, changed, deleted order.
			m_eventMap.put(AbilityCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), AbilityCreatedEvent.class);
			m_eventMap.put(AbilityChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), AbilityChangedEvent.class);
			m_eventMap.put(AbilityDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), AbilityDeletedEvent.class);
			m_eventMap.put(RoleCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RoleCreatedEvent.class);
			m_eventMap.put(RoleChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RoleChangedEvent.class);
			m_eventMap.put(RoleDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RoleDeletedEvent.class);
			// The record hierarchy events are grouped by action rather than by object type. The
			// four created events take "12" to "15" in the order record, folder, category, series,
			// and the changed, deleted and read groups below repeat that order.
			m_eventMap.put(RecordCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCreatedEvent.class);
			m_eventMap.put(RecordFolderCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordFolderCreatedEvent.class);
			m_eventMap.put(RecordCategoryCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCategoryCreatedEvent.class);
			m_eventMap.put(RecordSeriesCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordSeriesCreatedEvent.class);
			// The changed events take "16" to "19"; RecordCategoryChangedEvent, third in the
			// group, gets "18".
			m_eventMap.put(RecordChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordChangedEvent.class);
			m_eventMap.put(RecordFolderChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordFolderChangedEvent.class);
			m_eventMap.put(RecordCategoryChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCategoryChangedEvent.class);
			m_eventMap.put(RecordSeriesChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordSeriesChangedEvent.class);
			// The deleted events take "20" to "23", following the same record, folder, category,
			// series order.
			m_eventMap.put(RecordDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordDeletedEvent.class);
			m_eventMap.put(RecordFolderDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordFolderDeletedEvent.class);
			m_eventMap.put(RecordCategoryDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCategoryDeletedEvent.class);
			m_eventMap.put(RecordSeriesDeletedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordSeriesDeletedEvent.class);
			// The read events take "24" to "27"; RecordFolderReadEvent, second in its group, gets
			// "25".
			m_eventMap.put(RecordReadEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordReadEvent.class);
			m_eventMap.put(RecordFolderReadEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordFolderReadEvent.class);
			m_eventMap.put(RecordCategoryReadEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCategoryReadEvent.class);
			m_eventMap.put(RecordSeriesReadEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordSeriesReadEvent.class);
			// The template change events follow at "28" to "32", ending with
			// AccedeTemplateChangedEvent at "32".
			m_eventMap.put(RecordTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordTemplateChangedEvent.class);
			m_eventMap.put(RecordFolderTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordFolderTemplateChangedEvent.class);
			m_eventMap.put(RecordCategoryTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordCategoryTemplateChangedEvent.class);
			m_eventMap.put(EmailRecordTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), EmailRecordTemplateChangedEvent.class);
			m_eventMap.put(AccedeTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), AccedeTemplateChangedEvent.class);
			// The search events take "33" to "35": records, then folders, then categories.
			m_eventMap.put(SearchForRecordsEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), SearchForRecordsEvent.class);
			m_eventMap.put(SearchForRecordFoldersEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), SearchForRecordFoldersEvent.class);
			m_eventMap.put(SearchForRecordCategoriesEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), SearchForRecordCategoriesEvent.class);
			// The disposition and retention events take "36" to "40". These classes come from the
			// disposition package but share the same ID sequence as all the others.
			m_eventMap.put(DispositionRuleAssignedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), DispositionRuleAssignedEvent.class);
			m_eventMap.put(DispositionRuleCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), DispositionRuleCreatedEvent.class);
			m_eventMap.put(DispositionRuleModifiedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), DispositionRuleModifiedEvent.class);
			m_eventMap.put(RetentionPhaseCreatedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RetentionPhaseCreatedEvent.class);
			m_eventMap.put(RetentionPhaseModifiedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RetentionPhaseModifiedEvent.class);
			// RecordSupersededEvent and PhysicalRecordTemplateChangedEvent take "41" and "42".
			// They sit after the disposition entries instead of beside the related record and
			// template events, and their numbers come only from where they sit in this list. New
			// events belong after this point, because inserting one earlier would shift the ID of
			// every event below it, and an ID obtained before the change would then resolve to a
			// different class.
			m_eventMap.put(RecordSupersededEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), RecordSupersededEvent.class);
			// Each class must appear only once in this list. Registering the same class twice
			// would leave m_eventMap holding only the later ID, while both IDs in m_nameMap would
			// point to that class.
			m_eventMap.put(PhysicalRecordTemplateChangedEvent.class, String.valueOf(l_count));
			m_nameMap.put(String.valueOf(l_count++), PhysicalRecordTemplateChangedEvent.class);
			
			// and now for all our action type, event associations
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleAssignedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleAssignedActionType.class );
			
			// Pairs in this section follow object type rather than ID order, which does not matter
			// because a HashMap keeps no order. For example, RecordCategoryChangedEvent (ID "18")
			// is paired here before RecordChangedEvent (ID "16").
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryChangedEvent.class, 
				  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryCreatedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryCreatedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryDeletedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryDeletedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryReadActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryReadEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryReadEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryReadActionType.class );
			
			// As a worked example, getActionClass("16") goes through m_nameMap to
			// RecordChangedEvent, then through this pair's m_eventActionMap entry to
			// RecordChangedActionType. getInternalActionID(RecordChangedActionType.class) walks
			// the same two entries backward and returns "16".
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordChangedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordChangedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCreatedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCreatedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCreatedActionType.class );

			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordDeletedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordDeletedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderChangedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderChangedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderCreatedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderCreatedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderDeletedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderDeletedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderReadActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderReadEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderReadEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderReadActionType.class );
			
			// RecordReadEvent holds ID "24", so getActionClass("24") returns the
			// RecordReadActionType paired here.
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordReadActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordReadEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordReadEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordReadActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesChangedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesChangedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesCreatedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesCreatedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesDeletedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesDeletedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesReadActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesReadEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSeriesReadEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesReadActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSupersededActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSupersededEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordSupersededEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSupersededActionType.class );
			
			// Each action type must map to one event, and each event to one action type. If two
			// action types named the same event, m_eventActionMap would keep only the later one,
			// and getActionClass would no longer reverse getInternalActionID for the earlier type.
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.PhysicalRecordTemplateChangedActionType.class,
						com.bridelin.storageServer.api.recordsManagement.records5015.events.PhysicalRecordTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.PhysicalRecordTemplateChangedEvent.class, 
					  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.PhysicalRecordTemplateChangedActionType.class );
			
			// From here the pairs cover the security, template, disposition and search events. All
			// the action types come from the one logActions package, even though their events come
			// from several packages.
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityChangedActionType.class,
					com.bridelin.storageServer.security.api.roles.AbilityChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.AbilityChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityCreatedActionType.class,
					com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityDeletedActionType.class,
					com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AccedeTemplateChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.AccedeTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.AccedeTemplateChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AccedeTemplateChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleCreatedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleModifiedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleModifiedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.EmailRecordTemplateChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.EmailRecordTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.EmailRecordTemplateChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.EmailRecordTemplateChangedActionType.class );
			
			// This event class comes from com.bridelin.security.api, not from the roles package
			// used for the ability and role events. Pairing a same-named class from another
			// package would create a key that no lookup from m_nameMap ever matches.
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupCreatedActionType.class,
					com.bridelin.security.api.GlobalGroupCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.GlobalGroupCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupChangedActionType.class,
					com.bridelin.security.api.GlobalGroupChangedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.GlobalGroupChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupDeletedActionType.class,
					com.bridelin.security.api.GlobalGroupDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.GlobalGroupDeletedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryTemplateChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordCategoryTemplateChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryTemplateChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderTemplateChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordFolderTemplateChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderTemplateChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordTemplateChangedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordTemplateChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.RecordTemplateChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordTemplateChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseCreatedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseModifiedActionType.class,
					com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseModifiedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleChangedActionType.class,
					com.bridelin.storageServer.security.api.roles.RoleChangedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.RoleChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleCreatedActionType.class,
					com.bridelin.storageServer.security.api.roles.RoleCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.RoleCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleDeletedActionType.class,
					com.bridelin.storageServer.security.api.roles.RoleDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.security.api.roles.RoleDeletedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleDeletedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordCategoriesActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordCategoriesEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordCategoriesEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordCategoriesActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordFoldersActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordFoldersEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordFoldersEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordFoldersActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordsActionType.class,
					com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordsEvent.class );
			m_eventActionMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.events.SearchForRecordsEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordsActionType.class );
			
			// With the three user pairs, this section covers all 43 event classes in the ID list.
			// So for every ID from "0" to "42", getActionClass returns a non-null action type.
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserChangedActionType.class,
					com.bridelin.security.api.UserChangedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.UserChangedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserChangedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserCreatedActionType.class,
					com.bridelin.security.api.UserCreatedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.UserCreatedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserCreatedActionType.class );
			
			m_actionEventMap.put( com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserDeletedActionType.class,
					com.bridelin.security.api.UserDeletedEvent.class );
			m_eventActionMap.put( com.bridelin.security.api.UserDeletedEvent.class, 
							  com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserDeletedActionType.class );
			
			
		}
	}
}
