/*
 * Turns an event class into a display name for the records-management admin console. A lazily
 * built static map links each known event class to a message key, and the key is resolved through
 * the caller's MessageBundle. Classes without an entry fall back to the simple name cut from their
 * fully qualified class name. getTranslatedEventClassName calls initMessageMap on every call; the
 * map is filled once, on first use, and shared by all later lookups.
 */
package com.bridelin.storageServer.admin.recordsManagement;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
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

/**
 * Assorted static util methods used by the admin console's records management extension. 
 */
public class RMAdminUtil {

	/**
	 * Retrieves a translated name for the given event class; falls back to the simple class name
	 * when no message key is mapped for it.
	 */
	public static String getTranslatedEventClassName(Class p_eventClass, MessageBundle p_msgBun) {
		// Costs little after the first call, because initMessageMap returns at once when the field
		// is already set.
		initMessageMap();
		// Lookup is by the exact Class object, so a subclass of a mapped event is not found and
		// takes the fallback path.
		String l_message = (String)m_classMessageMap.get(p_eventClass);
		if (l_message == null) {
			// A null event class causes a NullPointerException here, since HashMap.get(null)
			// simply returns null.
			String l_className = p_eventClass.getName();
			// Strips the package: 'com.bridelin.x.FooEvent' gives 'FooEvent'. A nested class keeps
			// its '$' form, and a class with no package returns its whole name because lastIndexOf
			// yields -1 and the substring starts at 0.
			return l_className.substring(l_className.lastIndexOf('.') + 1);
		}else {
			// The bundle is used only on this branch, so a null bundle goes unnoticed for unmapped
			// classes but throws a NullPointerException for mapped ones.
			return p_msgBun.getString(l_message);
		}
	}

	/**
	 * Stays null until the first lookup; keys are event Class objects and values are message-key
	 * strings.
	 */
	private static HashMap m_classMessageMap;
	private static void initMessageMap() {
		// No lock is taken, so concurrent first calls may each build a map; every build puts the
		// same entries.
		if (m_classMessageMap == null) {
			// Filled as a local and assigned to the field only after every entry has been put.
			HashMap l_map = new HashMap();
			// Each key is the class name in upper case with its words joined by underscores; for
			// example, UserCreatedEvent maps to USER_CREATED_EVENT. The bundle passed to the
			// lookup resolves these keys.
			l_map.put(UserCreatedEvent.class,"USER_CREATED_EVENT");
			l_map.put(UserChangedEvent.class,"USER_CHANGED_EVENT");
			l_map.put(UserDeletedEvent.class,"USER_DELETED_EVENT");
			l_map.put(GlobalGroupCreatedEvent.class,"GLOBAL_GROUP_CREATED_EVENT");
			l_map.put(GlobalGroupChangedEvent.class,"GLOBAL_GROUP_CHANGED_EVENT");
			l_map.put(GlobalGroupDeletedEvent.class,"GLOBAL_GROUP_DELETED_EVENT");
			// Ability and role events come from the storage server's security roles package,
			// unlike the user and group events above.
			l_map.put(AbilityCreatedEvent.class,"ABILITY_CREATED_EVENT");
			l_map.put(AbilityChangedEvent.class,"ABILITY_CHANGED_EVENT");
			l_map.put(AbilityDeletedEvent.class,"ABILITY_DELETED_EVENT");
			l_map.put(RoleCreatedEvent.class,"ROLE_CREATED_EVENT");
			l_map.put(RoleChangedEvent.class,"ROLE_CHANGED_EVENT");
			l_map.put(RoleDeletedEvent.class,"ROLE_DELETED_EVENT");
			// Record lifecycle events grouped by action (created, changed, deleted, then read),
			// each listed for record, folder, category and series.
			l_map.put(RecordCreatedEvent.class,"RECORD_CREATED_EVENT");
			l_map.put(RecordFolderCreatedEvent.class,"RECORD_FOLDER_CREATED_EVENT");
			l_map.put(RecordCategoryCreatedEvent.class,"RECORD_CATEGORY_CREATED_EVENT");
			l_map.put(RecordSeriesCreatedEvent.class,"RECORD_SERIES_CREATED_EVENT");
			l_map.put(RecordChangedEvent.class,"RECORD_CHANGED_EVENT");
			l_map.put(RecordFolderChangedEvent.class,"RECORD_FOLDER_CHANGED_EVENT");
			l_map.put(RecordCategoryChangedEvent.class,"RECORD_CATEGORY_CHANGED_EVENT");
			l_map.put(RecordSeriesChangedEvent.class,"RECORD_SERIES_CHANGED_EVENT");
			l_map.put(RecordDeletedEvent.class,"RECORD_DELETED_EVENT");
			l_map.put(RecordFolderDeletedEvent.class,"RECORD_FOLDER_DELETED_EVENT");
			l_map.put(RecordCategoryDeletedEvent.class,"RECORD_CATEGORY_DELETED_EVENT");
			l_map.put(RecordSeriesDeletedEvent.class,"RECORD_SERIES_DELETED_EVENT");
			l_map.put(RecordReadEvent.class,"RECORD_READ_EVENT");
			l_map.put(RecordFolderReadEvent.class,"RECORD_FOLDER_READ_EVENT");
			l_map.put(RecordCategoryReadEvent.class,"RECORD_CATEGORY_READ_EVENT");
			l_map.put(RecordSeriesReadEvent.class,"RECORD_SERIES_READ_EVENT");
			// Template change events for each record level, followed by the email, physical and
			// accede templates.
			l_map.put(RecordTemplateChangedEvent.class,"RECORD_TEMPLATE_CHANGED_EVENT");
			l_map.put(RecordFolderTemplateChangedEvent.class,"RECORD_FOLDER_TEMPLATE_CHANGED_EVENT");
			l_map.put(RecordCategoryTemplateChangedEvent.class,"RECORD_CATEGORY_TEMPLATE_CHANGED_EVENT");
			l_map.put(EmailRecordTemplateChangedEvent.class,"EMAIL_RECORD_TEMPLATE_CHANGED_EVENT");
			l_map.put(PhysicalRecordTemplateChangedEvent.class,"PHYSICAL_RECORD_TEMPLATE_CHANGED_EVENT");
			l_map.put(AccedeTemplateChangedEvent.class,"ACCEDE_TEMPLATE_CHANGED_EVENT");
			// Search events cover records, folders and categories; there is no series search
			// entry.
			l_map.put(SearchForRecordsEvent.class,"SEARCH_FOR_RECORDS_EVENT");
			l_map.put(SearchForRecordFoldersEvent.class,"SEARCH_FOR_RECORD_FOLDERS_EVENT");
			l_map.put(SearchForRecordCategoriesEvent.class,"SEARCH_FOR_RECORD_CATEGORIES_EVENT");
			// Disposition rule and retention phase events come from the disposition package rather
			// than records5015.
			l_map.put(DispositionRuleAssignedEvent.class,"DISPOSITION_RULE_ASSIGNED_EVENT");
			l_map.put(DispositionRuleCreatedEvent.class,"DISPOSITION_RULE_CREATED_EVENT");
			l_map.put(DispositionRuleModifiedEvent.class,"DISPOSITION_RULE_MODIFIED_EVENT");
			l_map.put(RetentionPhaseCreatedEvent.class,"RETENTION_PHASE_CREATED_EVENT");
			l_map.put(RetentionPhaseModifiedEvent.class,"RETENTION_PHASE_MODIFIED_EVENT");
			// Any event class not put in this map is shown by its simple name instead of a
			// translation.
			l_map.put(RecordSupersededEvent.class, "RECORD_SUPERSEDED_EVENT");
			// Assigned last, after all entries are in place.
			m_classMessageMap = l_map;
		}
	}
	
	static {
		// Register the source revision of this class
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/recordsManagement/RMAdminUtil.java#15 $");
	}

}
