/*
 * Turns records management and security events from the storage server event broker into action
 * log entries. The constructor takes the event classes this listener handles from listensFor() and
 * registers those that are themselves EventListeners with the broker. processEvent then sends
 * custom events (records, folders, categories, series, templates, searches, disposition rules,
 * retention phases, superseding) to logCustomEvent and the rest (users, groups, abilities, roles)
 * to logStandardEvent. Each branch gathers a virtual server, the acting principal, the event date
 * and a Hashtable of string properties, then hands them to ActionLogger.logAction, or to
 * InternalActionLogger through doDeleteLog for deletes. The only instance state is the cached
 * listensFor array; the static strings at the end are the property keys and change-action values
 * written into the log.
 */
package com.bridelin.storageServer.recordsManagement.records5015;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.events.AbilityChangedEventImpl;
import com.bridelin.fileSystem.events.AbilityCreatedEventImpl;
import com.bridelin.fileSystem.events.AbilityDeletedEventImpl;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.GlobalGroupChangedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupCreatedEventImpl;
import com.bridelin.fileSystem.events.GlobalGroupDeletedEventImpl;
import com.bridelin.fileSystem.events.RoleChangedEventImpl;
import com.bridelin.fileSystem.events.RoleCreatedEventImpl;
import com.bridelin.fileSystem.events.RoleDeletedEventImpl;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.fileSystem.events.UserChangedEventImpl;
import com.bridelin.fileSystem.events.UserCreatedEventImpl;
import com.bridelin.fileSystem.events.UserDeletedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.GlobalGroupChangedEvent;
import com.bridelin.security.api.GlobalGroupCreatedEvent;
import com.bridelin.security.api.GlobalGroupDeletedEvent;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserChangedEvent;
import com.bridelin.security.api.UserCreatedEvent;
import com.bridelin.security.api.UserDeletedEvent;
import com.bridelin.storageServer.actionLog.InternalActionLogger;
import com.bridelin.storageServer.api.DocumentClassChangedEvent;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryACLChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.actionLog.ActionLogger;
import com.bridelin.storageServer.api.actionLog.FileActionType;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.properties.DocumentClassProperty;
import com.bridelin.storageServer.api.events.CustomEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleAssignedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionRuleModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseCreatedEvent;
import com.bridelin.storageServer.api.recordsManagement.disposition.RetentionPhaseModifiedEvent;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManagement5015Logger;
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
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AbilityDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.AccedeTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleAssignedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.DispositionRuleModifiedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.EmailRecordTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.GlobalGroupDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.PhysicalRecordTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryReadActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCategoryTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderReadActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordFolderTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordReadActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSeriesReadActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordSupersededActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RecordTemplateChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RetentionPhaseModifiedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.RoleDeletedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordCategoriesActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordFoldersActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.SearchForRecordsActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserChangedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserCreatedActionType;
import com.bridelin.storageServer.api.recordsManagement.records5015.logActions.UserDeletedActionType;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.AbilityChangedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityCreatedEvent;
import com.bridelin.storageServer.security.api.roles.AbilityDeletedEvent;
import com.bridelin.storageServer.security.api.roles.RoleChangedEvent;
import com.bridelin.storageServer.security.api.roles.RoleCreatedEvent;
import com.bridelin.storageServer.security.api.roles.RoleDeletedEvent;
import com.bridelin.util.XSSLog;

import java.util.EventListener;
import java.util.Hashtable;

/**
	Writes records management events (records, record folders, categories and series,
	templates, searches, disposition rules, retention phases, users, groups, abilities
	and roles) to the action log.
 */
public class RecordsManagement5015LogListener implements StorageServerEventListener
	{
	/**
	 * Cache for listensFor(). It is null until the first call, which the constructor makes, and
	 * afterwards holds the mapped array for the life of the object.
	 */
	private Class[] m_listensFor = null;

	/**
	 * Registers every listened-for event class that is itself an EventListener
	 * with the StorageServerEventBroker.
	 */
	public RecordsManagement5015LogListener() throws InternalException
		{
		// Going through listensFor() here fills the m_listensFor cache, so the broker's later
		// calls see the same mapped array. The isAssignableFrom check below skips ordinary event
		// classes and instantiates only entries that also implement java.util.EventListener.
		Class l_events[] = this.listensFor();
		for(int i = 0; i < l_events.length; i++)
			{
			if (EventListener.class.isAssignableFrom(l_events[i]))
				{
				try
					{
					// newInstance needs an accessible no-argument constructor. A class without one
					// raises InstantiationException or IllegalAccessException, which are caught
					// below, so one unusable class is logged and the loop carries on with the next
					// array entry.
					EventListener l_listener = (EventListener) (l_events[i].newInstance());
					// Each constructor call passes a fresh instance of every listener class, so
					// constructing this listener twice hands the broker two instances of each such
					// class.
					StorageServerEventBrokerImpl.addImmedListener(l_listener);
					}
				catch(InstantiationException l_ie)
					{
					// Registration failures are logged and not rethrown, so the constructor
					// completes even when some event classes cannot be registered. The leading
					// number and the tag string are passed to XSSLog as they stand.
					XSSLog.logException(37, "RecordsManagement5015LogListener:54", "Error Registering Event/Listener " + l_events[i].getName(), l_ie);
					}
				catch(IllegalAccessException l_iae)
					{
					XSSLog.logException(37, "RecordsManagement5015LogListener:59", "Error Registering Event/Listener " + l_events[i].getName(), l_iae);
					}
				}
			}
		}

	/**
	 * Logs the event, either as a custom event or as a standard event.
	 *
	 *  @param p_context - context of the event being processed
	 *  @param p_event - the event to log
	 *
	 */
	public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception, VetoEventException
		{
		// Custom events are tested first, so an event that is both a CustomEvent and one of the
		// security event interfaces goes only through logCustomEvent. Any exception thrown while
		// logging propagates to whoever called processEvent.
		if (p_event instanceof CustomEvent)
			{
			logCustomEvent((CustomEvent)p_event, p_context);
			}
		else
			{
			// A non-custom event that matches none of the user, group, ability or role branches is
			// dropped with no log entry and no error.
			logStandardEvent(p_event, p_context);
			}
		}

	/**
	 * Returns the events logged by RecordsManagement5015Logger, mapped to the classes the broker handles
	 */
	public Class[] listensFor()
		{
		// The array is built once, lazily. Later calls return the same array instance, so a caller
		// that edits it changes what this listener reports from then on.
		if (m_listensFor == null)
			{
			Class[] l_listensFor = RecordsManagement5015Logger.getLoggedEvents();
			// RecordsManagement5015Logger lists API interfaces, but the broker dispatches on
			// implementation classes, so the user, group, ability and role interfaces are swapped
			// for their Impl classes before the result is cached.
			m_listensFor = transformInterfacesToImplClasses(l_listensFor);
			}
		return m_listensFor;
		}

	/**
	 * Returns null for the default subqueue.
	 */
	public EventSubQueue getEventSubQueue()
		{
		return null;
		}

	/**
	 * Maps the generic event interfaces to the implementation classes that the
	 * StorageServerEventBroker handles. Custom events are kept as they are.
	 */
	private Class[] transformInterfacesToImplClasses(Class[] p_in)
		{
		// The result has the same length and order as the input, one slot per input class, filled
		// by the first check in the chain that matches.
		Class[] l_out = new Class[p_in.length];
		for(int i = 0; i < p_in.length; i++)
			{
			// This check runs before the security interfaces, so a custom event class is passed
			// through unchanged even if it also implements one of them.
			if (CustomEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = p_in[i];
				}
			else if (UserCreatedEvent.class.isAssignableFrom(p_in[i]))
				{
				// isAssignableFrom also matches subinterfaces and implementers of
				// UserCreatedEvent, and every one of them maps to the single UserCreatedEventImpl
				// class. The branches below follow the same rule for their own interfaces.
				l_out[i] = UserCreatedEventImpl.class;
				}
			else if (UserChangedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = UserChangedEventImpl.class;
				}
			else if (UserDeletedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = UserDeletedEventImpl.class;
				}
			else if (GlobalGroupCreatedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = GlobalGroupCreatedEventImpl.class;
				}
			else if (GlobalGroupChangedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = GlobalGroupChangedEventImpl.class;
				}
			else if (GlobalGroupDeletedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = GlobalGroupDeletedEventImpl.class;
				}
			else if (AbilityCreatedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = AbilityCreatedEventImpl.class;
				}
			else if (AbilityChangedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = AbilityChangedEventImpl.class;
				}
			else if (AbilityDeletedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = AbilityDeletedEventImpl.class;
				}
			else if (RoleCreatedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = RoleCreatedEventImpl.class;
				}
			else if (RoleChangedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = RoleChangedEventImpl.class;
				}
			else if (RoleDeletedEvent.class.isAssignableFrom(p_in[i]))
				{
				l_out[i] = RoleDeletedEventImpl.class;
				}
			}
		// An input class that matches none of the checks leaves null in its slot of the returned
		// array.
		return l_out;
		}

	/**
	 * Log a standard FileSystemEvent
	 */
	private void logStandardEvent(FileSystemEvent p_event, Context p_context) throws Exception, VetoEventException
		{
		// Every branch passes null as the file system entry argument and takes the acting
		// principal and the date from the event itself. The subject principal or role is described
		// only through the properties table.
		if (p_event instanceof UserCreatedEvent)
			{
			UserCreatedEvent l_userEvent = (UserCreatedEvent)p_event;
			// For user and group events the virtual server is not carried by the event. It is
			// resolved with VirtualServer.find from the location string the event reports.
			String l_location = l_userEvent.getUserLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			Hashtable l_props = getPropertiesForUserEvents(l_userEvent.getUserPrincipalID(), l_userEvent.getUserID(),
					l_userEvent.getUserDisplayName(), l_userEvent.getUserEmailAddress(), l_userEvent.getUserHomeDirectory(),
					l_userEvent.getUserHomeDirectoryVirtualServer());
			ActionLogger.logAction(new UserCreatedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof UserChangedEvent)
			{
			UserChangedEvent l_userEvent = (UserChangedEvent)p_event;
			String l_location = l_userEvent.getUserLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			// Uses the After getters, so a changed user is logged with its values after the
			// change. The principal ID has a single getter and is the same before and after.
			Hashtable l_props = getPropertiesForUserEvents(l_userEvent.getUserPrincipalID(), l_userEvent.getUserIDAfter(),
					l_userEvent.getUserDisplayNameAfter(), l_userEvent.getUserEmailAddressAfter(), l_userEvent.getUserHomeDirectoryAfter(),
					l_userEvent.getUserHomeDirectoryVirtualServerAfter());
			ActionLogger.logAction(new UserChangedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof UserDeletedEvent)
			{
			UserDeletedEvent l_userEvent = (UserDeletedEvent)p_event;
			String l_location = l_userEvent.getUserLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			// A deleted user is logged with the values its delete event still carries, through the
			// same property builder as the create branch.
			Hashtable l_props = getPropertiesForUserEvents(l_userEvent.getUserPrincipalID(), l_userEvent.getUserID(),
					l_userEvent.getUserDisplayName(), l_userEvent.getUserEmailAddress(), l_userEvent.getUserHomeDirectory(),
					l_userEvent.getUserHomeDirectoryVirtualServer());
			ActionLogger.logAction(new UserDeletedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof GlobalGroupCreatedEvent)
			{
			GlobalGroupCreatedEvent l_groupEvent = (GlobalGroupCreatedEvent)p_event;
			String l_location = l_groupEvent.getGlobalGroupLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			// Passes null for the members, so a created group's entry never has a GROUP_MEMBERS
			// key.
			Hashtable l_props = getPropertiesForGroupEvents(l_groupEvent.getGlobalGroupPrincipalID(), l_groupEvent.getGlobalGroupName(),
					l_groupEvent.getGlobalGroupDescription(), null);
			ActionLogger.logAction(new GlobalGroupCreatedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof GlobalGroupChangedEvent)
			{
			GlobalGroupChangedEvent l_groupEvent = (GlobalGroupChangedEvent)p_event;
			String l_location = l_groupEvent.getGlobalGroupLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			// A changed group is logged with its name, description and member list after the
			// change, while its principal ID comes from the single getter.
			Hashtable l_props = getPropertiesForGroupEvents(l_groupEvent.getGlobalGroupPrincipalID(), l_groupEvent.getGlobalGroupNameAfter(),
					l_groupEvent.getGlobalGroupDescriptionAfter(), l_groupEvent.getGlobalGroupMembersAfter());
			ActionLogger.logAction(new GlobalGroupChangedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof GlobalGroupDeletedEvent)
			{
			GlobalGroupDeletedEvent l_groupEvent = (GlobalGroupDeletedEvent)p_event;
			String l_location = l_groupEvent.getGlobalGroupLocation();
			VirtualServer l_vs = VirtualServer.find(l_location);
			Hashtable l_props = getPropertiesForGroupEvents(l_groupEvent.getGlobalGroupPrincipalID(), l_groupEvent.getGlobalGroupName(),
					l_groupEvent.getGlobalGroupDescription(), l_groupEvent.getGlobalGroupMembers());
			ActionLogger.logAction(new GlobalGroupDeletedActionType(), null, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof AbilityCreatedEvent)
			{
			AbilityCreatedEvent l_abilityEvent = (AbilityCreatedEvent)p_event;
			// Ability and role events carry their own virtual server, so no lookup by location is
			// needed here, unlike the user and group branches.
			ActionLogger.logAction(new AbilityCreatedActionType(), null, l_abilityEvent.getAbilityVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForAbilityEvents(l_abilityEvent.getAbilityName(), l_abilityEvent.getAbilityDescription()), p_context);
			}
		else if (p_event instanceof AbilityChangedEvent)
			{
			AbilityChangedEvent l_abilityEvent = (AbilityChangedEvent)p_event;
			ActionLogger.logAction(new AbilityChangedActionType(), null, l_abilityEvent.getAbilityVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForAbilityEvents(l_abilityEvent.getAbilityNameAfter(), l_abilityEvent.getAbilityDescriptionAfter()), p_context);
			}
		else if (p_event instanceof AbilityDeletedEvent)
			{
			AbilityDeletedEvent l_abilityEvent = (AbilityDeletedEvent)p_event;
			// A deleted ability is described through the getDeletedAbility getters, which include
			// its virtual server.
			ActionLogger.logAction(new AbilityDeletedActionType(), null, l_abilityEvent.getDeletedAbilityVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForAbilityEvents(l_abilityEvent.getDeletedAbilityName(), l_abilityEvent.getDeletedAbilityDescription()), p_context);
			}
		else if (p_event instanceof RoleCreatedEvent)
			{
			RoleCreatedEvent l_roleEvent = (RoleCreatedEvent)p_event;
			// getPropertiesForRoleEvents turns the Ability array into a comma list of ability
			// names and the principal ID array into a comma list of IDs.
			ActionLogger.logAction(new RoleCreatedActionType(), null, l_roleEvent.getRoleVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForRoleEvents(l_roleEvent.getRoleName(), l_roleEvent.getRoleDescription(),
							l_roleEvent.getRoleAbilities(), l_roleEvent.getRolePrincipalIDs()), p_context);
			}
		else if (p_event instanceof RoleChangedEvent)
			{
			RoleChangedEvent l_roleEvent = (RoleChangedEvent)p_event;
			// A changed role is logged with its name, description, abilities and principals after
			// the change.
			ActionLogger.logAction(new RoleChangedActionType(), null, l_roleEvent.getRoleVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForRoleEvents(l_roleEvent.getRoleNameAfter(), l_roleEvent.getRoleDescriptionAfter(),
							l_roleEvent.getRoleAbilitiesAfter(), l_roleEvent.getRolePrincipalIDsAfter()), p_context);
			}
		else if (p_event instanceof RoleDeletedEvent)
			{
			RoleDeletedEvent l_roleEvent = (RoleDeletedEvent)p_event;
			// A deleted role is logged from the getDeletedRole values, in the same form as a
			// created role.
			ActionLogger.logAction(new RoleDeletedActionType(), null, l_roleEvent.getDeletedRoleVirtualServer(), p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForRoleEvents(l_roleEvent.getDeletedRoleName(), l_roleEvent.getDeletedRoleDescription(),
							l_roleEvent.getDeletedRoleAbilities(), l_roleEvent.getDeletedRolePrincipalIDs()), p_context);
			}
		}

	/**
	 * Log a custom 5015 event
	 */
	private void logCustomEvent(CustomEvent p_event, Context p_context) throws Exception, VetoEventException
		{
		// The branches are tested in order and the first match wins. A custom event of any other
		// type produces no log entry.
		if (p_event instanceof RecordCreatedEvent)
			{
			VirtualServer l_vs = ((RecordCreatedEvent)p_event).getRecordVirtualServer();
			// The record is looked up by name in its virtual server. The cast requires a file, so
			// a directory at that name raises ClassCastException here.
			FileSystemFile l_record = (FileSystemFile)FileSystem.findEntry(l_vs, ((RecordCreatedEvent)p_event).getRecordName(), false, p_context);
			// For created events the logged principal is the creator read from the entry, not the
			// event's user principal, while the date still comes from the event. The properties
			// hold XY_UNIQUE_IDENTIFIER only when the entry has that property.
			ActionLogger.logAction(new RecordCreatedActionType(), l_record, l_vs, l_record.getCreatedByPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_record, p_context), p_context);
			}
		else if (p_event instanceof RecordFolderCreatedEvent)
			{
			VirtualServer l_vs = ((RecordFolderCreatedEvent)p_event).getRecordFolderVirtualServer();
			// Folders, categories and series are cast to FileSystemDirectory, so a file at the
			// looked-up name raises ClassCastException.
			FileSystemDirectory l_recordFolder = (FileSystemDirectory)FileSystem.findEntry(l_vs, ((RecordFolderCreatedEvent)p_event).getRecordFolderName(), false, p_context);
			ActionLogger.logAction(new RecordFolderCreatedActionType(), l_recordFolder, l_vs, l_recordFolder.getCreatedByPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_recordFolder, p_context), p_context);
			}
		else if (p_event instanceof RecordCategoryCreatedEvent)
			{
			VirtualServer l_vs = ((RecordCategoryCreatedEvent)p_event).getRecordCategoryVirtualServer();
			FileSystemDirectory l_recordCategory = (FileSystemDirectory)FileSystem.findEntry(l_vs, ((RecordCategoryCreatedEvent)p_event).getRecordCategoryName(), false, p_context);
			ActionLogger.logAction(new RecordCategoryCreatedActionType(), l_recordCategory, l_vs, l_recordCategory.getCreatedByPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_recordCategory, p_context), p_context);
			}
		else if (p_event instanceof RecordSeriesCreatedEvent)
			{
			VirtualServer l_vs = ((RecordSeriesCreatedEvent)p_event).getRecordSeriesVirtualServer();
			FileSystemDirectory l_recordSeries = (FileSystemDirectory)FileSystem.findEntry(l_vs, ((RecordSeriesCreatedEvent)p_event).getRecordSeriesName(), false, p_context);
			// Series creation passes null properties, so unlike records, folders and categories,
			// no unique identifier is logged for a series.
			ActionLogger.logAction(new RecordSeriesCreatedActionType(), l_recordSeries, l_vs, l_recordSeries.getCreatedByPrincipalID(),
					p_event.getEventDate(), null, p_context);
			}
		else if (p_event instanceof RecordChangedEvent)
			{
			// Change events wrap an inner file system entry event. The entry name, the virtual
			// server and the acting principal come from that inner event, while the date comes
			// from the outer custom event.
			FileSystemEntryEvent l_changeEvent = ((RecordChangedEvent)p_event).getChangedEvent();
			String l_entryName = l_changeEvent.getFileSystemEntryName();
			VirtualServer l_vs = l_changeEvent.getVirtualServer();
			FileSystemFile l_record = (FileSystemFile)FileSystem.findEntry(l_vs, l_entryName, false, p_context);
			// true tells getPropertiesForChangeEvent to start from the unique-ID table, so the
			// record's XY_UNIQUE_IDENTIFIER, when present, sits next to the change details.
			ActionLogger.logAction(new RecordChangedActionType(), l_record, l_vs, l_changeEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForChangeEvent(l_record, l_changeEvent, true, p_context), p_context);
			}
		else if (p_event instanceof RecordFolderChangedEvent)
			{
			FileSystemEntryEvent l_changeEvent = ((RecordFolderChangedEvent)p_event).getChangedEvent();
			String l_entryName = l_changeEvent.getFileSystemEntryName();
			VirtualServer l_vs = l_changeEvent.getVirtualServer();
			FileSystemDirectory l_recordFolder = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_entryName, false, p_context);
			ActionLogger.logAction(new RecordFolderChangedActionType(), l_recordFolder, l_vs, l_changeEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForChangeEvent(l_recordFolder, l_changeEvent, true, p_context), p_context);
			}
		else if (p_event instanceof RecordCategoryChangedEvent)
			{
			FileSystemEntryEvent l_changeEvent = ((RecordCategoryChangedEvent)p_event).getChangedEvent();
			String l_entryName = l_changeEvent.getFileSystemEntryName();
			VirtualServer l_vs = l_changeEvent.getVirtualServer();
			FileSystemDirectory l_recordCategory = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_entryName, false, p_context);
			ActionLogger.logAction(new RecordCategoryChangedActionType(), l_recordCategory, l_vs, l_changeEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForChangeEvent(l_recordCategory, l_changeEvent, true, p_context), p_context);
			}
		else if (p_event instanceof RecordSeriesChangedEvent)
			{
			FileSystemEntryEvent l_changeEvent = ((RecordSeriesChangedEvent)p_event).getChangedEvent();
			String l_entryName = l_changeEvent.getFileSystemEntryName();
			VirtualServer l_vs = l_changeEvent.getVirtualServer();
			FileSystemDirectory l_recordSeries = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_entryName, false, p_context);
			// false here means a series change entry carries only the change details and no unique
			// identifier, in line with series create and read.
			ActionLogger.logAction(new RecordSeriesChangedActionType(), l_recordSeries, l_vs, l_changeEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForChangeEvent(l_recordSeries, l_changeEvent, false, p_context), p_context);
			}
		else if (p_event instanceof RecordDeletedEvent)
			{
			// Delete branches do not look up the entry. doDeleteLog takes the docstore name, id
			// and properties from the context and the name, virtual server, principal and date
			// from the inner delete event.
			FileSystemEntryEvent l_deleteEvent = ((RecordDeletedEvent)p_event).getDeletedEvent();
			doDeleteLog(new RecordDeletedActionType(), l_deleteEvent, p_context);
			}
		else if (p_event instanceof RecordFolderDeletedEvent)
			{
			FileSystemEntryEvent l_deleteEvent = ((RecordFolderDeletedEvent)p_event).getDeletedEvent();
			doDeleteLog(new RecordFolderDeletedActionType(), l_deleteEvent, p_context);
			}
		else if (p_event instanceof RecordCategoryDeletedEvent)
			{
			FileSystemEntryEvent l_deleteEvent = ((RecordCategoryDeletedEvent)p_event).getDeletedEvent();
			doDeleteLog(new RecordCategoryDeletedActionType(), l_deleteEvent, p_context);
			}
		else if (p_event instanceof RecordSeriesDeletedEvent)
			{
			FileSystemEntryEvent l_deleteEvent = ((RecordSeriesDeletedEvent)p_event).getDeletedEvent();
			doDeleteLog(new RecordSeriesDeletedActionType(), l_deleteEvent, p_context);
			}
		else if (p_event instanceof RecordReadEvent)
			{
			// Read events use the inner read event for the name, virtual server and acting
			// principal, and the outer event for the date.
			FileSystemEntryEvent l_readEvent = ((RecordReadEvent)p_event).getReadEvent();
			VirtualServer l_vs = l_readEvent.getVirtualServer();
			String l_name = l_readEvent.getFileSystemEntryName();
			FileSystemFile l_record = (FileSystemFile)FileSystem.findEntry(l_vs, l_name, false, p_context);
			ActionLogger.logAction(new RecordReadActionType(), l_record, l_vs, l_readEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_record, p_context), p_context);
			}
		else if (p_event instanceof RecordFolderReadEvent)
			{
			FileSystemEntryEvent l_readEvent = ((RecordFolderReadEvent)p_event).getReadEvent();
			VirtualServer l_vs = l_readEvent.getVirtualServer();
			String l_name = l_readEvent.getFileSystemEntryName();
			FileSystemDirectory l_recordFolder = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_name, false, p_context);
			ActionLogger.logAction(new RecordFolderReadActionType(), l_recordFolder, l_vs, l_readEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_recordFolder, p_context), p_context);
			}
		else if (p_event instanceof RecordCategoryReadEvent)
			{
			FileSystemEntryEvent l_readEvent = ((RecordCategoryReadEvent)p_event).getReadEvent();
			VirtualServer l_vs = l_readEvent.getVirtualServer();
			String l_name = l_readEvent.getFileSystemEntryName();
			FileSystemDirectory l_recordCategory = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_name, false, p_context);
			ActionLogger.logAction(new RecordCategoryReadActionType(), l_recordCategory, l_vs, l_readEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getUniqueIDProperties(l_recordCategory, p_context), p_context);
			}
		else if (p_event instanceof RecordSeriesReadEvent)
			{
			FileSystemEntryEvent l_readEvent = ((RecordSeriesReadEvent)p_event).getReadEvent();
			VirtualServer l_vs = l_readEvent.getVirtualServer();
			String l_name = l_readEvent.getFileSystemEntryName();
			FileSystemDirectory l_recordSeries = (FileSystemDirectory)FileSystem.findEntry(l_vs, l_name, false, p_context);
			// As with creation, reading a series logs no properties.
			ActionLogger.logAction(new RecordSeriesReadActionType(), l_recordSeries, l_vs, l_readEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), null, p_context);
			}
		else if (p_event instanceof RecordTemplateChangedEvent)
			{
			// Template changes concern a document class, not an entry, so the entry argument is
			// null and the virtual server comes from the document class change event.
			DocumentClassChangedEvent l_docClassChangedEvent = ((RecordTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new RecordTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof RecordFolderTemplateChangedEvent)
			{
			DocumentClassChangedEvent l_docClassChangedEvent = ((RecordFolderTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new RecordFolderTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof RecordCategoryTemplateChangedEvent)
			{
			DocumentClassChangedEvent l_docClassChangedEvent = ((RecordCategoryTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new RecordCategoryTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof EmailRecordTemplateChangedEvent)
			{
			DocumentClassChangedEvent l_docClassChangedEvent = ((EmailRecordTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new EmailRecordTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof PhysicalRecordTemplateChangedEvent)
			{
			DocumentClassChangedEvent l_docClassChangedEvent = ((PhysicalRecordTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new PhysicalRecordTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof AccedeTemplateChangedEvent)
			{
			DocumentClassChangedEvent l_docClassChangedEvent = ((AccedeTemplateChangedEvent)p_event).getChangedEvent();
			VirtualServer l_vs = l_docClassChangedEvent.getDocumentClassVirtualServer();
			ActionLogger.logAction(new AccedeTemplateChangedActionType(), null, l_vs, l_docClassChangedEvent.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForDocClassChange(l_docClassChangedEvent), p_context);
			}
		else if (p_event instanceof SearchForRecordsEvent)
			{
			// Searches log the search root and the DASL query text; getPropertiesForSearch leaves
			// out either key when its value is null.
			String l_root = ((SearchForRecordsEvent)p_event).getSearchRoot();
			String l_dasl = ((SearchForRecordsEvent)p_event).getSearchDasl();
			VirtualServer l_vs = ((SearchForRecordsEvent)p_event).getSearchVirtualServer();
			ActionLogger.logAction(new SearchForRecordsActionType(), null, l_vs, p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForSearch(l_root, l_dasl), p_context);
			}
		else if (p_event instanceof SearchForRecordFoldersEvent)
			{
			String l_root = ((SearchForRecordFoldersEvent)p_event).getSearchRoot();
			String l_dasl = ((SearchForRecordFoldersEvent)p_event).getSearchDasl();
			VirtualServer l_vs = ((SearchForRecordFoldersEvent)p_event).getSearchVirtualServer();
			ActionLogger.logAction(new SearchForRecordFoldersActionType(), null, l_vs, p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForSearch(l_root, l_dasl), p_context);
			}
		else if (p_event instanceof SearchForRecordCategoriesEvent)
			{
			String l_root = ((SearchForRecordCategoriesEvent)p_event).getSearchRoot();
			String l_dasl = ((SearchForRecordCategoriesEvent)p_event).getSearchDasl();
			VirtualServer l_vs = ((SearchForRecordCategoriesEvent)p_event).getSearchVirtualServer();
			ActionLogger.logAction(new SearchForRecordCategoriesActionType(), null, l_vs, p_event.getEventUserPrincipalID(),
					p_event.getEventDate(), getPropertiesForSearch(l_root, l_dasl), p_context);
			}
		else if (p_event instanceof DispositionRuleAssignedEvent)
			{
			String l_entryName = ((DispositionRuleAssignedEvent)p_event).getDirectoryFullPath();
			VirtualServer l_vserver = ((DispositionRuleAssignedEvent)p_event).getVirtualServer();
			// Unlike the other branches, the logged virtual server is read back from the found
			// directory instead of being taken from the event.
			FileSystemEntry l_directory = FileSystem.findEntry(l_vserver, l_entryName, false, p_context);
			// No properties are logged for a rule assignment; the directory entry itself
			// identifies what was assigned.
			ActionLogger.logAction(new DispositionRuleAssignedActionType(), l_directory, l_directory.getVirtualServer(),
					p_event.getEventUserPrincipalID(), p_event.getEventDate(), null, p_context);
			}
		else if (p_event instanceof DispositionRuleCreatedEvent)
			{
			String l_ruleName = ((DispositionRuleCreatedEvent)p_event).getDispositionRuleName();
			VirtualServer l_vServer = ((DispositionRuleCreatedEvent)p_event).getVirtualServer();
			// Rule creation and modification log only the rule name under DISPOSITION_RULE. The
			// name must be non-null, because Hashtable.put throws NullPointerException on a null
			// value.
			Hashtable l_props = new Hashtable();
			l_props.put(DISPOSITION_RULE, l_ruleName);
			ActionLogger.logAction(new DispositionRuleCreatedActionType(), null, l_vServer,
					p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof DispositionRuleModifiedEvent)
			{
			String l_ruleName = ((DispositionRuleModifiedEvent)p_event).getDispositionRuleName();
			VirtualServer l_vServer = ((DispositionRuleModifiedEvent)p_event).getVirtualServer();
			Hashtable l_props = new Hashtable();
			l_props.put(DISPOSITION_RULE, l_ruleName);
			ActionLogger.logAction(new DispositionRuleModifiedActionType(), null, l_vServer,
					p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof RetentionPhaseCreatedEvent)
			{
			String l_phaseName = ((RetentionPhaseCreatedEvent)p_event).getPhaseName();
			VirtualServer l_vServer = ((RetentionPhaseCreatedEvent)p_event).getVirtualServer();
			Hashtable l_props = new Hashtable();
			// The phase name is stored under RETENTION_PHASE and must be non-null for the same
			// Hashtable reason.
			l_props.put(RETENTION_PHASE, l_phaseName);
			ActionLogger.logAction(new RetentionPhaseCreatedActionType(), null, l_vServer,
					p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof RetentionPhaseModifiedEvent)
			{
			String l_phaseName = ((RetentionPhaseModifiedEvent)p_event).getPhaseName();
			VirtualServer l_vs = ((RetentionPhaseModifiedEvent)p_event).getVirtualServer();
			Hashtable l_props = new Hashtable();
			l_props.put(RETENTION_PHASE, l_phaseName);
			ActionLogger.logAction(new RetentionPhaseModifiedActionType(), null, l_vs,
					p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		else if (p_event instanceof RecordSupersededEvent)
			{
			VirtualServer l_vs = ((RecordSupersededEvent)p_event).getVirtualServer();
			// The superseded record is looked up and must be a file. The superseding records are
			// not looked up and are recorded only by name.
			FileSystemFile l_record = (FileSystemFile)FileSystem.findEntry(l_vs,
					((RecordSupersededEvent)p_event).getSupersededRecordName(), false, p_context);
			Hashtable l_props = new Hashtable();
			// StringUtil.stringArrayToString joins the superseding names with comma and space as
			// the separator, unlike the bare commas used by the member, ability and principal
			// lists.
			l_props.put(SUPERSEDING_RECORD, StringUtil.stringArrayToString(((RecordSupersededEvent)p_event).getSupersedingRecordNames(), ", "));
			ActionLogger.logAction(new RecordSupersededActionType(), l_record, l_vs, p_event.getEventUserPrincipalID(), p_event.getEventDate(), l_props, p_context);
			}
		}

	/**
	 * Builds the action log properties for a role event;
	 * abilities and role principal IDs are converted to Strings for logging.
	 */
	private Hashtable getPropertiesForRoleEvents(String p_roleName, String p_description, Ability[] p_abilities, String[] p_principals) throws BridelinException
		{
		// The role name is put unconditionally and so must be non-null, since Hashtable rejects
		// null values. The optional fields are added only when present.
		Hashtable l_props = new Hashtable();
		l_props.put(ROLE_NAME, p_roleName);
		if (p_description != null)
			{
			l_props.put(DESCRIPTION, p_description);
			}
		// Empty arrays are skipped like null ones, so a role with no abilities gets no
		// ROLE_ABILITIES key instead of an empty string.
		if (p_abilities != null && p_abilities.length > 0)
			{
			l_props.put(ROLE_ABILITIES, getRoleAbilitiesString(p_abilities));
			}
		if (p_principals != null && p_principals.length > 0)
			{
			l_props.put(ROLE_PRINCIPALS, getRolePrincipalsString(p_principals));
			}
		return l_props;
		}

	/**
	 * Builds the action log properties for an ability event from its name and description.
	 */
	private Hashtable getPropertiesForAbilityEvents(String p_abilityName, String p_description) throws BridelinException
		{
		Hashtable l_props = new Hashtable();
		// The ability name is required to be non-null, while a missing description just leaves out
		// the DESCRIPTION key.
		l_props.put(ABILITY_NAME, p_abilityName);
		if (p_description != null)
			{
			l_props.put(DESCRIPTION, p_description);
			}
		return l_props;
		}

	/**
	 * Builds the action log properties for a group event; members are converted to a String.
	 */
	private Hashtable getPropertiesForGroupEvents(String p_principalID, String p_groupName, String p_description, Principal[] p_members) throws BridelinException
		{
		Hashtable l_props = new Hashtable();
		// The group's principal ID and name are put unconditionally and must be non-null.
		l_props.put(PRINCIPAL_ID, p_principalID);
		l_props.put(GROUP_NAME, p_groupName);
		if (p_description != null)
			{
			l_props.put(DESCRIPTION, p_description);
			}
		if (p_members != null && p_members.length > 0)
			{
			// Principals with the IDs g1 and g2, for example, are stored as "g1,g2".
			l_props.put(GROUP_MEMBERS, getMembersString(p_members));
			}
		return l_props;
		}

	/**
	 * Builds the action log properties for a user event.
	 *
	 * Works for the created, changed and deleted event, they all have the same getter methods
	 */
	private Hashtable getPropertiesForUserEvents(String p_principalID, String p_userID, String p_displayName, String p_email, String p_homeDir, VirtualServer p_homeDirVS)
		{
		// One builder serves create, change and delete because the callers pick the before or
		// after getters. Only the principal ID and user ID are required; the other four keys
		// appear only for non-null values.
		Hashtable l_props = new Hashtable();
		l_props.put(PRINCIPAL_ID, p_principalID);
		l_props.put(USER_ID, p_userID);
		if (p_displayName != null)
			{
			l_props.put(DISPLAY_NAME, p_displayName);
			}
		if (p_email != null)
			{
			l_props.put(EMAIL_ADDRESS, p_email);
			}
		if (p_homeDir != null)
			{
			l_props.put(USER_HOME_DIRECTORY, p_homeDir);
			}
		if (p_homeDirVS != null)
			{
			// The home directory's virtual server is logged by its name, not as the object.
			l_props.put(USER_HOME_DIR_LOCATION, p_homeDirVS.getName());
			}
		return l_props;
		}

	/**
	 * Builds the action log properties for a search from its root and DASL query.
	 */
	private Hashtable getPropertiesForSearch(String p_root, String p_dasl)
		{
		// When both arguments are null the returned table is empty, so logAction receives an empty
		// table rather than null.
		Hashtable l_props = new Hashtable();
		if (p_root != null)
			{
			l_props.put(SEARCH_ROOT, p_root);
			}
		if (p_dasl != null)
			{
			l_props.put(SEARCH_DASL, p_dasl);
			}
		return l_props;
		}

	/**
	 * Only one change action is recorded: a description change, else a name change,
	 * else a change of the properties.
	 */
	private Hashtable getPropertiesForDocClassChange(DocumentClassChangedEvent p_event)
		{
		// The three outcomes exclude one another and are checked in order. If the description,
		// name and properties all changed, for example, only DESC_CHANGED is recorded.
		Hashtable l_props = new Hashtable();
		// The after description and after name are dereferenced directly, so they must be
		// non-null. A null before value simply counts as different.
		if(!p_event.getDocumentClassDescriptionAfter().equals(p_event.getDocumentClassDescriptionBefore()))
			l_props.put(CHANGE_ACTION, DESC_CHANGED);
		else if(!p_event.getDocumentClassNameAfter().equals(p_event.getDocumentClassNameBefore()))
			l_props.put(CHANGE_ACTION, NAME_CHANGED);
		else
			{
			// The property arrays are compared only when the description and the name are both
			// unchanged.
			DocumentClassProperty[] l_before = p_event.getDocumentClassPropertiesBefore();
			DocumentClassProperty[] l_after = p_event.getDocumentClassPropertiesAfter();
			boolean l_propsChanged = false;
			if(l_before != null && l_after != null)
				{
				// A differing count, for example three properties before and four after, counts as
				// a change without comparing elements.
				if(l_before.length != l_after.length)
					{
					l_propsChanged = true;
					}
				else
					{
					// Elements are compared pairwise by index with equals, and the loop stops at
					// the first difference. The same properties in a different order therefore
					// count as a change.
					for(int i = 0; i < l_before.length && !l_propsChanged; i++)
						l_propsChanged = !l_before[i].equals(l_after[i]);
					}
				}
			else if(l_before == null || l_after == null)
				{
				// Reached when either array is null, including when both are, and in every such
				// case the properties count as changed.
				l_propsChanged = true;
				}
			// When nothing differs, no CHANGE_ACTION key is written and the returned table is
			// empty.
			if(l_propsChanged)
				{
				l_props.put(CHANGE_ACTION, PROPS_CHANGED);
				}
			}
		return l_props;
		}

	/**
	 * Only one change action is recorded, chosen by the type of the change event.
	 */
	private Hashtable getPropertiesForChangeEvent(FileSystemEntry p_entry, FileSystemEntryEvent p_event, boolean p_addUniqueID, Context p_context) throws BridelinException
		{
		Hashtable l_props = null;
		// With p_addUniqueID true the change details are added to the table that holds the unique
		// identifier; otherwise they go into a fresh table.
		if (p_addUniqueID) { l_props = getUniqueIDProperties(p_entry, p_context); }
		else { l_props = new Hashtable(); }
		// The first matching event type decides the action. An event of none of these types leaves
		// the table with only the unique identifier, or empty.
		if(p_event instanceof FileSystemEntryChangedEvent)
			{
			long l_size = ((FileSystemEntryChangedEvent)p_event).getSize();
			int l_version = ((FileSystemEntryChangedEvent)p_event).getVersion();
			l_props.put(CHANGE_ACTION, CONTENT_CHANGED);
			// The numbers are stored as decimal strings, so version 3 and size 2048 become "3" and
			// "2048".
			l_props.put(VERSION, (""+ l_version));
			l_props.put(SIZE, ("" + l_size));
			}
		else if(p_event instanceof FileSystemEntryACLChangedEvent)
			{
			String l_aclPrincipalID = ((FileSystemEntryACLChangedEvent)p_event).getACLPrincipalID();
			// Both permission sets become eight-letter Y/N strings in the same flag order, so old
			// and new can be compared position by position in the log.
			String l_oldPermissionsString = getOldPermissionsString((FileSystemEntryACLChangedEvent)p_event);
			String l_newPermissionsString = getNewPermissionsString((FileSystemEntryACLChangedEvent)p_event);
			l_props.put(CHANGE_ACTION, PERMS_CHANGED);
			// The ACL principal ID must be non-null, because Hashtable rejects null values.
			l_props.put(ACL_PRINCIPAL_ID, l_aclPrincipalID);
			l_props.put(OLD_PERMISSIONS_SET, l_oldPermissionsString);
			l_props.put(NEW_PERMISSIONS_SET, l_newPermissionsString);
			}
		else if(p_event instanceof FileSystemEntryMovedEvent)
			{
			l_props.put(CHANGE_ACTION, MOVED);
			// A move records only its destination name under TO_NAME; that name must also be
			// non-null.
			l_props.put(TO_NAME, ((FileSystemEntryMovedEvent)p_event).getToName());
			}
		else if(p_event instanceof FileSystemEntryPropertyAddedEvent)
			{
			// Added, changed and removed properties share the PROPS_CHANGED action, the same value
			// used for document class property changes. A removal differs only in logging no
			// PROPERTY_VALUE.
			l_props.put(CHANGE_ACTION, PROPS_CHANGED);
			l_props.put(PROPERTY_NAME, ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyName());
			l_props.put(PROPERTY_NAMESPACE, ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyNamespace());
			// The property value is put unconditionally, so it must be non-null here and in the
			// changed-property branch.
			l_props.put(PROPERTY_VALUE, ((FileSystemEntryPropertyAddedEvent)p_event).getPropertyValue());
			}
		else if(p_event instanceof FileSystemEntryPropertyChangedEvent)
			{
			l_props.put(CHANGE_ACTION, PROPS_CHANGED);
			l_props.put(PROPERTY_NAME, ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyName());
			l_props.put(PROPERTY_NAMESPACE, ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyNamespace());
			l_props.put(PROPERTY_VALUE, ((FileSystemEntryPropertyChangedEvent)p_event).getPropertyValue());
			}
		else if(p_event instanceof FileSystemEntryPropertyRemovedEvent)
			{
			l_props.put(CHANGE_ACTION, PROPS_CHANGED);
			l_props.put(PROPERTY_NAME, ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyName());
			l_props.put(PROPERTY_NAMESPACE, ((FileSystemEntryPropertyRemovedEvent)p_event).getPropertyNamespace());
			}
		return l_props;
		}

	/**
	 * Get our custom XY_UNIQUE_IDENTIFIER property
	 */
	private static Hashtable getUniqueIDProperties(FileSystemEntry p_entry, Context p_context) throws BridelinException
		{
		// Never returns null. When the definition does not exist in the entry's virtual server, or
		// the entry has no value for it, the table is empty.
		Hashtable l_props = new Hashtable();
		// The definition is looked up again on every call, in the document class property
		// namespace of the entry's own virtual server.
		PropertyDefinition l_propDef = getUniqueIDPropertyDefinition(p_entry.getVirtualServer(), p_context);
		if(l_propDef != null)
			{
			// The value is read from the live entry, which is why the delete path uses the array
			// overload below instead.
			Property l_prop = p_entry.getProperty(l_propDef, false, p_context);
			if(l_prop != null)
				{
				l_props.put("XY_UNIQUE_IDENTIFIER", l_prop.getValue());
				}
			}
		return l_props;
		}

	/**
	 * Get our custom XY_UNIQUE_IDENTIFIER property
	 */
	private static Hashtable getUniqueIDProperties(Property[] p_props, VirtualServer p_vs, Context p_context) throws BridelinException
		{
		// Gives the same result as the entry overload, but searches a supplied property array.
		// doDeleteLog uses it with the properties kept in the context.
		Hashtable l_props = new Hashtable();
		PropertyDefinition l_propDef = getUniqueIDPropertyDefinition(p_vs, p_context);
		if(l_propDef != null)
			{
			// A null from getProperty means the array holds no value for the definition, and the
			// table stays empty.
			Property l_prop = getProperty(l_propDef, p_props);
			if(l_prop != null)
				{
				l_props.put("XY_UNIQUE_IDENTIFIER", l_prop.getValue());
				}
			}
		return l_props;
		}

	/**
	 * Returns the property with the given definition, or null if none matches.
	 */
	private static Property getProperty(PropertyDefinition p_propDef, Property[] p_props)
		{
		// A linear scan that returns the first match. p_props must be non-null, and each element's
		// getPropertyDefinition() must be non-null, since equals is called on it.
		for(int i = 0; i < p_props.length; i++)
			{
			if(p_props[i].getPropertyDefinition().equals(p_propDef))
				{
				return p_props[i];
				}
			}
		return null;
		}

	/**
	 * Get our custom XY_UNIQUE_IDENTIFIER propertyDefinition
	 */
	private static PropertyDefinition getUniqueIDPropertyDefinition(VirtualServer p_vs, Context p_context) throws BridelinException
		{
		// Both getUniqueIDProperties overloads use this lookup, so the definition name and the log
		// key they write are the same XY_UNIQUE_IDENTIFIER string.
		return PropertyDefinitionManager.findPropertyDefinition(ClassificationManager.getDocumentClassPropertyNamespace(p_vs),
				"XY_UNIQUE_IDENTIFIER", p_context);
		}

	/**
	 * Returns the permissions in effect before the ACL change as a String.
	 */
	private static String getOldPermissionsString(FileSystemEntryACLChangedEvent p_event)
		{
		// Passes the entry's own read, write, delete and permission flags first, then the four
		// child-inherit flags, in the same order as getNewPermissionsString.
		return getPermissionsString(p_event.getOldReadable(),
				p_event.getOldWriteable(),
				p_event.getOldDeleteable(),
				p_event.getOldPermissionable(),
				p_event.getOldChildInheritReadable(),
				p_event.getOldChildInheritWriteable(),
				p_event.getOldChildInheritDeleteable(),
				p_event.getOldChildInheritPermissionable());
		}

	/**
	 * Returns the permissions in effect after the ACL change as a String.
	 */
	private static String getNewPermissionsString(FileSystemEntryACLChangedEvent p_event)
		{
		// Uses the same argument order as getOldPermissionsString, so each character position
		// means the same flag in both strings.
		return getPermissionsString(p_event.getNewReadable(),
				p_event.getNewWriteable(),
				p_event.getNewDeleteable(),
				p_event.getNewPermissionable(),
				p_event.getNewChildInheritReadable(),
				p_event.getNewChildInheritWriteable(),
				p_event.getNewChildInheritDeleteable(),
				p_event.getNewChildInheritPermissionable());
		}

	/**
	 * Return String representation of the given permission settings, one Y or N
     * per flag in parameter order, e.g. YNNNYYYY
     */
	private static String getPermissionsString(boolean p_readable, boolean p_writeable, boolean p_deleteable, boolean p_permissionable,
			boolean p_childInheritReadable, boolean p_childInheritWriteable, boolean p_childInheritDeleteable, boolean p_childInheritPermissionable)
		{
		// The result is always exactly eight characters. With readable and writeable true and
		// everything else false, for example, it is "YYNNNNNN".
		StringBuffer l_sb = new StringBuffer();
		l_sb.append(p_readable ? "Y" : "N");
		l_sb.append(p_writeable ? "Y" : "N");
		l_sb.append(p_deleteable ? "Y" : "N");
		l_sb.append(p_permissionable ? "Y" : "N");
		l_sb.append(p_childInheritReadable ? "Y" : "N");
		l_sb.append(p_childInheritWriteable ? "Y" : "N");
		l_sb.append(p_childInheritDeleteable ? "Y" : "N");
		l_sb.append(p_childInheritPermissionable ? "Y" : "N");

		return l_sb.toString();
		}

	/**
	 * Return comma separated list of Group Members as String
	 */
	private static String getMembersString(Principal[] p_members) throws BridelinException
		{
		// The only caller already skips null and empty arrays, so this branch only matters for
		// other uses.
		if (p_members == null || p_members.length == 0)
			return "";
		StringBuffer l_sb = new StringBuffer();
		for(int i = 0; i < p_members.length; i++)
			{
			if(i != 0)
				l_sb.append(",");
			// Principals with the IDs u1 and u2 give "u1,u2", with no space after the comma.
			l_sb.append(p_members[i].getPrincipalID());
			}
		return l_sb.toString();
		}

	/**
	 * Return comma separated list of Ability names as String
	 */
	private static String getRoleAbilitiesString(Ability[] p_abilities) throws BridelinException
		{
		if (p_abilities == null || p_abilities.length == 0)
			return "";
		StringBuffer l_sb = new StringBuffer();
		for(int i = 0; i < p_abilities.length; i++)
			{
			if(i != 0)
				l_sb.append(",");
			// Abilities named Read and Write give "Read,Write".
			l_sb.append(p_abilities[i].getName());
			}
		return l_sb.toString();
		}

	/**
	 * Return a comma separated list of principal names as a String
	 */
	private static String getRolePrincipalsString(String[] p_principals) throws BridelinException
		{
		if (p_principals == null || p_principals.length == 0)
			return "";
		StringBuffer l_sb = new StringBuffer();
		for(int i = 0; i < p_principals.length; i++)
			{
			if(i != 0)
				l_sb.append(",");
			// The principal ID strings are appended as they are, so an ID that contains a comma
			// cannot be told apart in the joined list.
			l_sb.append(p_principals[i]);
			}
		return l_sb.toString();
		}

	/**
	 * Logs a delete event, using the records management delete info held in the context
	 */
	private static void doDeleteLog(FileActionType p_actionType, FileSystemEntryEvent p_event, Context p_context) throws BridelinException
		{
		// The docstore name, id and properties come from the delete info held in the context, not
		// from a lookup of the entry.
		RecordsManagementDeleteEventInfo l_info = new RecordsManagementDeleteEventInfo(p_context);
		String l_docStore = l_info.getDocstoreName();
		int l_id = l_info.getID();
		Property[] l_propArray = l_info.getProperties();
		// InternalActionLogger takes the docstore name and id in place of an entry object. The
		// unique identifier is searched in the context's property array, within the event's
		// virtual server.
		InternalActionLogger.logAction(p_actionType, l_docStore, p_event.getVirtualServer(), l_id,
										p_event.getFileSystemEntryName(), p_event.getEventUserPrincipalID(),
										p_event.getEventDate(), getUniqueIDProperties(l_propArray,
										p_event.getVirtualServer(), p_context), p_context);
		}

    static
    	{
    	// Runs once when the class loads and passes this class's identifier string to
    	// ClassVersionCache.
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/records5015/RecordsManagement5015LogListener.java#28 $");
    	}

	/**
	 * These strings are the keys of the property tables built above, so changing one changes the
	 * key written to the action log.
	 */
	private static String VERSION = "VERSION";
	private static String SIZE = "SIZE";
	private static String ACL_PRINCIPAL_ID = "ACL_PRINCIPAL_ID";
	private static String OLD_PERMISSIONS_SET = "OLD_PERMISSIONS_SET";
	private static String NEW_PERMISSIONS_SET = "NEW_PERMISSIONS_SET";
	private static String TO_NAME = "TO_NAME";
	private static String PROPERTY_NAME = "PROPERTY_NAME";
	private static String PROPERTY_NAMESPACE = "PROPERTY_NAMESPACE";
	private static String PROPERTY_VALUE = "PROPERTY_VALUE";
	/**
	 * CHANGE_ACTION is the key, and the six constants that follow are its possible values.
	 */
	private static String CHANGE_ACTION = "CHANGE_ACTION";
	private static String CONTENT_CHANGED = "CONTENT_CHANGED";
	private static String MOVED = "MOVED";
	private static String DESC_CHANGED = "DESC_CHANGED";
	private static String NAME_CHANGED = "NAME_CHANGED";
	private static String PROPS_CHANGED = "PROPS_CHANGED";
	/**
	 * The logged value is PERMISSIONS_CHANGED, which differs from the constant's name.
	 */
	private static String PERMS_CHANGED = "PERMISSIONS_CHANGED";
	private static String SEARCH_ROOT = "SEARCH_ROOT";
	private static String SEARCH_DASL = "SEARCH_DASL";
	private static String DISPLAY_NAME = "DISPLAY_NAME";
	private static String USER_ID = "USER_ID";
	private static String USER_HOME_DIRECTORY = "USER_HOME_DIRECTORY";
	private static String USER_HOME_DIR_LOCATION = "USER_HOME_DIR_LOCATION";
	private static String PRINCIPAL_ID = "PRINCIPAL_ID";
	private static String EMAIL_ADDRESS = "EMAIL_ADDRESS";
	private static String GROUP_NAME = "GROUP_NAME";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String GROUP_MEMBERS = "GROUP_MEMBERS";
	private static String ABILITY_NAME = "ABILITY_NAME";
	private static String ROLE_NAME = "ROLE_NAME";
	private static String ROLE_ABILITIES = "ROLE_ABILITIES";
	private static String ROLE_PRINCIPALS = "ROLE_PRINCIPALS";
	private static String RETENTION_PHASE = "RETENTION_PHASE";
	private static String DISPOSITION_RULE = "DISPOSITION_RULE";
	/**
	 * Used only by the superseded branch, where it holds the joined list of superseding record
	 * names.
	 */
	private static String SUPERSEDING_RECORD = "SUPERSEDING_RECORD";
	}
