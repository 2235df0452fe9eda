/*
 * Keeps an ordered list of user-attribute mappings. Each mapping ties a value to a new user
 * template. It picks the template for a directory service user by taking the first mapping whose
 * value equals the user's mapping value. Insert, add, move and delete each read the current list
 * through getMappings, build a new ordered list and pass the whole list to setMappings.
 * setMappings rewrites the stored rows under the user attribute type code, commits, and then nulls
 * the cached m_mappings. reload fills that cache from internalLoadMappings, which builds mappings
 * from the stored rows.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.directoryService.sql.MappingNewUserTemplateSelectorSql;
import com.bridelin.util.XSSLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects a new user template by matching a directory service user's mapping value
 * against an ordered list of stored mappings.
 */
public class UserAttributeNewUserTemplateSelector extends MappingNewUserTemplateSelector {

	/**
	 * Type code passed to both the load query and the dump, so this selector reads and rewrites
	 * only the rows stored under this code.
	 */
	private static String USER_ATTRIBUTE_TYPE = "A";  //constant for identifing the user attribute mapping

	@Override
	public NewUserTemplateMapping insertNewUserTemplateMapping(String p_value, NewUserTemplate p_template, int p_position, Context p_context) throws BridelinException {
		UserAttributeNewUserTemplateMapping[] l_oldMappings = (UserAttributeNewUserTemplateMapping[])getMappings(p_context);
		// Valid positions run from 0 to the current length inclusive: with 3 mappings, position 3
		// appends and position 4 is rejected.
		if(p_position > l_oldMappings.length) throw new StorageServerException("UserAttributeNewUserTemplateSelector:98 - Unable to insert a new mapping after the end of the list.", p_context);
		if(p_position < 0) throw new StorageServerException("UserAttributeNewUserTemplateSelector:101 - Unable to insert a new mapping into a position before the start of the list.", p_context);

		// A new id is drawn from the named sequence for the mapping being created, before the list
		// is rebuilt.
		int l_id = SequenceGenerator.getNextval("xy_ldap_user_templates");
		List<NewUserTemplateMapping> l_mappingList = new ArrayList<NewUserTemplateMapping>(Arrays.asList(getMappings(p_context)));
		UserAttributeNewUserTemplateMapping l_mapping = new UserAttributeNewUserTemplateMapping(p_value, p_template, l_id);
		l_mappingList.add(p_position, l_mapping);
		// The target array is typed as UserAttributeNewUserTemplateMapping[] so the instanceof
		// check in setMappings passes and the list is written; its size is one more than the old
		// list.
		setMappings(l_mappingList.toArray(new UserAttributeNewUserTemplateMapping[l_oldMappings.length+1]), p_context);
		return l_mapping;
	}

	@Override
	public NewUserTemplateMapping addNewUserTemplateMapping(String p_value, NewUserTemplate p_template, Context p_context) throws BridelinException {
		// Passing the current length as the position appends the mapping at the end of the list.
		return insertNewUserTemplateMapping(p_value, p_template, getMappings(p_context).length, p_context);
	}

	@Override
	public void moveNewUserTemplateMapping(NewUserTemplateMapping p_mapping, int p_newSequence, Context p_context) throws BridelinException {
		//Make sure it's a UserAttributeNewUserTemplateMapping
		ensureUserAttributeNewUserTemplateMapping(p_mapping);
		//Otherwise, get mappings; make sure it needs to be moved (if not, there is no work to do)
		UserAttributeNewUserTemplateMapping[] l_mappings = (UserAttributeNewUserTemplateMapping[])getMappings(p_context);
		// Nothing is written when the mapping already sits at p_newSequence; an index outside the
		// list throws ArrayIndexOutOfBoundsException here.
		if(!l_mappings[p_newSequence].equals(p_mapping)) {
			//Move it
			List<NewUserTemplateMapping> l_mappingList = new ArrayList<NewUserTemplateMapping>(Arrays.asList(l_mappings));
			// Removing before adding keeps the length unchanged: moving A to index 2 in [A, B, C]
			// gives [B, C], then [B, C, A].
			l_mappingList.remove(p_mapping);
			l_mappingList.add(p_newSequence, p_mapping);
			// Typed array again, so setMappings writes the reordered list.
			setMappings(l_mappingList.toArray(new UserAttributeNewUserTemplateMapping[l_mappings.length]), p_context);
		}
	}

	@Override
	public void deleteNewUserTemplateMapping(NewUserTemplateMapping p_mapping, Context p_context) throws BridelinException {
		//Make sure it's a UserAttributeNewUserTemplateMapping
		ensureUserAttributeNewUserTemplateMapping(p_mapping);
		//Otherwise, get mappings; remove spceifid mapping and setMappings
		UserAttributeNewUserTemplateMapping[] l_mappings = (UserAttributeNewUserTemplateMapping[])getMappings(p_context);
		// The reduced list goes through setMappings, which writes it and nulls the cache.
		setMappings(ArrayUtil.remove(l_mappings, p_mapping), p_context);
	}

	@Override
	public NewUserTemplate getSelectedNewUserTemplate(UserBase p_user, Context p_context) throws BridelinException {
		if(p_user instanceof DirectoryServiceUser) {
			DirectoryServiceUser p_dirSvcUser = (DirectoryServiceUser)p_user;
			String l_value = p_dirSvcUser.getNewUserTemplateMappingValue();
			NewUserTemplateMapping[] l_mappings = getMappings(p_context);
			for(int i = 0; i < l_mappings.length; i++) {
                if(XSSLog.m_bAdminTrace) XSSLog.log(35, "UserAttributeNewUserTemplateSelector:42", "Checking if " + l_mappings[i].getValue() + " equals " + l_value);
				// The first match in list order wins, so the order set by insert and move decides
				// which template a value selects.
				if(l_mappings[i].getValue().equals(l_value)) {
					NewUserTemplate l_mappedTemplate = l_mappings[i].getNewUserTemplate();
					// A matched mapping whose template is null falls back to the default template
					// rather than returning null.
					if(l_mappedTemplate == null) {
						if(XSSLog.m_bInfo) XSSLog.log(36, "UserAttributeNewUserTemplateSelector:176", "Unable to find the NewUserTemplate that " + l_value + " is mapped to.  Fix your new user template mappings as soon as possible.");
						return NewUserTemplate.getDefaultTemplate(p_context);
					}
					return l_mappedTemplate;
				}
			}
		}
		// Users that are not directory service users, and values with no matching mapping, get the
		// default template.
		return NewUserTemplate.getDefaultTemplate(p_context);
	}

	/** Get the NewUserTemplateMapping object for a given value, using an admin context */
	public UserAttributeNewUserTemplateMapping findMapping(String p_value) throws BridelinException {
		Context l_context = null;
		try {
			// An admin context is obtained just for this lookup and is rolled back in the finally
			// block whether or not the lookup succeeds.
			l_context = AdminUtil.getContextForAdmin("127.0.0.1");
			return findMapping(p_value, l_context);
		} finally {
			if(l_context != null) l_context.rollbackContext();
		}
	}

	/** Get the NewUserTemplateMapping object for a given value */
	public UserAttributeNewUserTemplateMapping findMapping(String p_value, Context p_context) throws BridelinException {
		return (UserAttributeNewUserTemplateMapping)find(p_value, p_context);
	}

	/** Reload mappings from the database into the cache */
	@Override
	protected void reload(Context p_context) throws BridelinException {
		m_mappings = internalLoadMappings(p_context);
	}

	/** Given a full in-order list of mappings, update the database and clear the cache */
	@Override
	protected void setMappings(NewUserTemplateMapping[] l_newMappingsInOrder, Context p_context) throws BridelinException {
		// Only an array whose runtime type is UserAttributeNewUserTemplateMapping[] is written;
		// the cache is nulled either way.
		if(l_newMappingsInOrder instanceof UserAttributeNewUserTemplateMapping[]) internalSetMappings((UserAttributeNewUserTemplateMapping[])l_newMappingsInOrder, p_context);

		//FIXME: instead of simply blowing this away, we should save this and reset it if there is an exception
		m_mappings = null;
	}

	private void ensureUserAttributeNewUserTemplateMapping(NewUserTemplateMapping l_mapping) throws InternalException {
		if(!(l_mapping instanceof UserAttributeNewUserTemplateMapping))
			throw new InternalException("UserAttributeNewUserTemplateSelector:308 - unable to modify a NewUserTemplateMapping that isn't a UserAttributeNewUserTemplateMapping");
	}

	private void internalSetMappings(UserAttributeNewUserTemplateMapping[] l_newMappingsInOrder, Context p_context) throws BridelinException {
		try {
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			// The SQL helper is looked up by m_className on this connection; dump receives the
			// full ordered list with the type code, and the commit follows it.
			MappingNewUserTemplateSelectorSql l_selectorSql = (MappingNewUserTemplateSelectorSql)l_dbConn.sqlClassLookup(m_className);
			l_selectorSql.dump(l_newMappingsInOrder, USER_ATTRIBUTE_TYPE, l_dbConn);
			l_dbConn.commit();
			l_dbConn = null;
		} catch (InternalException l_ex) {
			// Both failure kinds are wrapped in StorageServerException together with the context.
			throw new StorageServerException("UserAttributeMappingNewUserTemplateSelector:78", l_ex, p_context);
		} catch (SQLException l_sqe) {
			throw new StorageServerException("UserAttributeMappingNewUserTemplateSelector:80", l_sqe, p_context);
		}
	}

	/** Get from database */
	private static UserAttributeNewUserTemplateMapping[] internalLoadMappings(Context p_context) throws StorageServerException {
		JDBCResultSetWrapper l_jdbcRset = null;
		JDBCConnection l_dbConn = null;

		try {
			try {
				l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
				MappingNewUserTemplateSelectorSql l_serverSql = (MappingNewUserTemplateSelectorSql)l_dbConn.sqlClassLookup(m_className);
				l_jdbcRset = l_serverSql.getLdapNewUserTemplateMappingsFromDB(l_dbConn, USER_ATTRIBUTE_TYPE);

				List<UserAttributeNewUserTemplateMapping> l_mappingsFromDBVector = new ArrayList<UserAttributeNewUserTemplateMapping>();
				while( l_jdbcRset.next() ) {
					// Columns read: 1 is the id, 2 the value, 4 the template name; column 3 is not
					// read.
					int l_id = l_jdbcRset.getInt(1);
					String l_value = l_jdbcRset.getString(2);
					// A null stored value becomes the empty string, so loaded mappings carry no
					// null value.
					if(l_value == null) l_value = "";	//might want to just not add this to the output (if null, just continue to next record)
					String l_newUserTemplateName = l_jdbcRset.getString(4);
					NewUserTemplate l_newUserTemplate = NewUserTemplate.find(l_newUserTemplateName, p_context);
					UserAttributeNewUserTemplateMapping l_mapping = new UserAttributeNewUserTemplateMapping(l_value, l_newUserTemplate, l_id);
					l_mappingsFromDBVector.add(l_mapping);
				}

				UserAttributeNewUserTemplateMapping[] l_mappings = new UserAttributeNewUserTemplateMapping[l_mappingsFromDBVector.size()];
				l_mappingsFromDBVector.toArray(l_mappings);
				return l_mappings;
			} finally {
				//clean up
				try {
					if (l_jdbcRset != null) {
						// Closing happens in finally whether the loop finishes or throws; an
						// InternalException from close is ignored so it can't replace the result
						// or the original error.
						l_jdbcRset.close();
					}
					l_jdbcRset = null;
					l_dbConn = null;
				} catch (InternalException l_ex) {}
			}
		} catch (StorageServerException l_sse) {
			// A StorageServerException passes through as is, while any other BridelinException is
			// wrapped with the context.
			throw l_sse;
		} catch (BridelinException l_ex) {
			throw new StorageServerException("MappingNewUserTemplateSelector:102", l_ex, p_context);
		}
	}

	static {
		// Registers this class's version identifier string with ClassVersionCache when the class
		// loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/UserAttributeNewUserTemplateSelector.java#22 $");
	}
}
