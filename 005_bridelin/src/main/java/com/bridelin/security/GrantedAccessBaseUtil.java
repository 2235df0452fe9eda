/*
 * Static helpers that create, find, delete and describe granted-access principals of two kinds,
 * contact lists (type "CL") and tickets (type "T"), whose rows are read and written through a
 * GrantedAccessBaseSql object looked up on a JDBC connection. The two write paths, create and
 * deleteGrantedAccessBase, run inside an admin Context: they do the SQL work, queue a file-system
 * event on the same context and commit, and a finally block rolls back whenever the commit was not
 * reached. The read paths borrow a pooled base connection and run a find, either directly or
 * through internalQuery or internalQueryByOwner. They hand the rows to interpretResults, which
 * builds objects via getBaseFromType and deletes expired rows on that same connection, and
 * cleanUpConnection releases everything afterwards. equals, hashCode and compareTo give these
 * principals identity by principal ID and ordering by display name.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.RandomUtil;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.events.ContactListCreatedEventImpl;
import com.bridelin.fileSystem.events.ContactListDeletedEventImpl;
import com.bridelin.fileSystem.events.TicketCreatedEventImpl;
import com.bridelin.fileSystem.events.TicketDeletedEventImpl;
import com.bridelin.security.api.ContactList;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.GrantedAccessBase;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.sql.GrantedAccessBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/* package wide functions */
public class GrantedAccessBaseUtil
{
	/**
	 * Column name that internalQuery accepts; a value searched on this column is a principal ID
	 * string that is turned into its internal integer ID instead of being matched as text.
	 */
	private static final String GROUP_PRINCIPAL_COLUMN_NAME = "GROUP_PRINCIPAL_ID";

	/**
	 * Column name that internalQuery refuses; internalQueryByOwner passes it to find together with
	 * the owner's internal integer ID.
	 */
	private static final String OWNER_PRINCIPAL_COLUMN_NAME = "OWNER_PRINCIPAL_ID";
	
	/**
	 * Appends the instance ID, made HTTP-safe and slash-escaped, plus a trailing slash to the
	 * owner's principal URL; yields an empty string rather than throwing when the instance or the
	 * owner is null.
	 */
	public static String getPrincipalURL(GrantedAccessBase p_instance, UserBase p_owner, BridelinServletContext p_context)
		throws BridelinException
	{
		if(p_instance==null || p_owner==null) return("");

		String l_url = p_owner.getPrincipalURL(p_context) + "/" +
			StringUtil.escapeSlashes(ServletUtil.string2HttpSafe(p_instance.getID() )) + "/";
		//STRINGLOCALIZE needed?
		
		return(l_url);
	}

	/**
	 * Returns the DAV principal properties of p_gab as an array, or an empty array for a null
	 * p_gab; the context's "principal-property-search" entry, when present, limits which ones are
	 * included.
	 */
	public static Property[] getProperties(GrantedAccessBase p_gab, BridelinServletContext p_context)
		throws BridelinException
	{
		Collection<Property> l_props = new ArrayList<Property>();
	
		if(p_gab==null)
			return l_props.toArray(new Property[l_props.size()]);
	
		// if we've specified a prop list, only return properties that have been requested
		Vector l_selectedProps = (Vector)p_context.getProperties().get("principal-property-search");

		// Each setPrincipalProp call adds its property only when no selection list was given or
		// the list contains that ID, so the result holds anywhere from zero to six entries.
		setPrincipalProp(PrincipalManagerBaseBridge.m_displayNamePropID, p_gab.getDisplayName(), l_props, l_selectedProps);
		// Fixed resource-type fragment that marks the entry as both a principal and a collection.
		String l_resType = "<D:principal/><D:collection/>";//shared
		setPrincipalProp(PrincipalManagerBaseBridge.m_resourceTypePropID, l_resType, l_props, l_selectedProps);
		setPrincipalProp(PrincipalManagerBaseBridge.m_principalPropID, Xml.DavElement("href", p_gab.getPrincipalURL(p_context)), l_props, l_selectedProps);
		setPrincipalProp(PrincipalManagerBaseBridge.m_userPropID, p_gab.getID(), l_props, l_selectedProps);
		// Alternate URI set and group membership are always reported with empty values.
		setPrincipalProp(PrincipalManagerBaseBridge.m_alternateURIsetPropID, "", l_props, l_selectedProps);// STRINGLOCALIZE?
		setPrincipalProp(PrincipalManagerBaseBridge.m_groupMembershipID, "", l_props, l_selectedProps);
	
	
		return l_props.toArray(new Property[l_props.size()]);
	}

	/**
	 * All three argument checks run before any database work, in this order: blank name, name
	 * longer than 200 characters, null owner.
	 */
	public static GrantedAccessBase create(String p_name, String p_type, UserBase p_owner, 
			String p_password, Timestamp p_expiration, int p_principalImplID) throws WFSSecurityException
	{
		if (StringUtils.isBlank(p_name))
			throw new WFSSecurityException("GrantedAccessBaseUtil:135 Name can not be empty.");

		if (p_name.length() > 200)
			throw new WFSSecurityException("GrantedAccessBaseUtil:138 Name can not be greater than 200 characters long.");
		
		if (p_owner == null)
			throw new WFSSecurityException("GrantedAccessBaseUtil:131 Owner can not be null.");			

		GrantedAccessBase l_base = null;
		Context l_context = null;
		try
		{
			try
			{
				// The admin context supplies the connection, and later receives the event, so the
				// inserted row and the queued event are committed or rolled back together.
				l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
				JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
				GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)l_dbcon.sqlClassLookup(GrantedAccessBaseUtil.m_className);
				
				// The owner's internal integer ID serves both as the owner key in the duplicate
				// check and as the owner column of the new row.
				int l_owner = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_owner, l_dbcon);
				
				int l_ownerImplID = ManagerCache.getPrincipalImplID(p_owner.getPrincipalImplName());
				
				// A row with the same owner, name and type makes this a duplicate; the
				// DuplicatePrincipalException is a WFSSecurityException, so the catch below
				// rethrows it unchanged.
				l_base = findByName(p_name, l_owner, l_ownerImplID, p_type);
				if(l_base!=null)
					throw new DuplicatePrincipalException(p_owner.getPrincipalID()+" - "+p_name,
							"GrantedAccessBase:159 - Duplicate Principal.");// STRINGLOCALIZE
		
				// The new principal ID is built from the prefix, type, next sequence value and
				// owner ID, then registered to obtain the internal integer key used by the insert.
				String l_groupPrincipalID = createPrincipalID(p_owner, p_name, p_type);
				int l_principal = PrincipalIDCache.createInternalPrincipalID("BRIDELIN_POOL", l_groupPrincipalID, p_principalImplID, false, null, null, l_dbcon);
				Timestamp l_creationDate = ServletUtil.getGMT();
				int l_numCreated = 0;
				int l_trys = 0;
				String l_groupKey = null;
				// Retries the insert with a fresh random key while it reports zero rows;
				// l_trys++<5 passes for 0 through 4, so at most five attempts are made before
				// giving up.
				while(l_numCreated==0 && l_trys++<5)
				{
					l_groupKey = createKeyID();
					l_numCreated = l_grantedAccessBaseSql.insert(l_dbcon, l_principal, l_owner, p_type,  p_name, l_groupKey, p_password, p_expiration, l_creationDate);
				}
				// Anything but exactly one inserted row, including zero after all five attempts,
				// aborts and lets the finally block roll back.
				if(l_numCreated!=1)
					throw new WFSSecurityException("GrantedAccessBaseUtil:196 Couldnt create GrantedAccessBase in DB.");// STRINGLOCALIZE
		
				// The returned object is built from the values just inserted rather than re-read
				// from the database.
				l_base = getBaseFromType(l_groupPrincipalID, p_owner, p_type, p_name, l_groupKey, p_password, p_expiration);
				
				FileSystemEvent l_event = null;
				// Only the "CL" and "T" types produce a creation event; for any other type no
				// event is queued.
				if(p_type.equals("CL"))
					l_event = new ContactListCreatedEventImpl((ContactList)l_base, p_owner.getPrincipalID());
				else if(p_type.equals("T"))
					l_event = new TicketCreatedEventImpl((Ticket)l_base, p_owner.getPrincipalID());
				
				if(l_event!=null)
					((ContextImpl)l_context).addEvent(l_event, true);
				
				// Clearing l_context after a successful commit is what stops the finally block
				// from rolling back; any exception thrown earlier leaves it set.
				l_context.commitContext();
		
				l_context = null;
			}
			finally
			{
				if(l_context != null)
					l_context.rollbackContext();
			}
		}
		catch(BridelinException l_xe)
		{
			// WFSSecurityException, including DuplicatePrincipalException, passes through
			// unchanged; any other BridelinException is wrapped.
			if(l_xe instanceof WFSSecurityException)
				throw (WFSSecurityException)l_xe;
			// Any BridelinException that is not a WFSSecurityException is wrapped so callers see
			// only the declared exception type.
			throw new WFSSecurityException("GrantedAccessBaseUtil:206", l_xe);// STRINGLOCALIZE
		}
		
		return l_base;
	}

	/**
	 * Returns the object only when exactly one non-expired row matches; zero rows or several give
	 * null, and expired matches are deleted and not counted.
	 */
	public static GrantedAccessBase findByPrincipalID(String p_principalID, String p_type, int p_principalImplID)
		throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;
		
		try
		{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
		
			// Passing GROUP_PRINCIPAL_COLUMN_NAME makes internalQuery resolve p_principalID to its
			// internal ID without creating a new one.
			l_rset = internalQuery(l_dbcon, GROUP_PRINCIPAL_COLUMN_NAME, p_principalID, p_type);
			ArrayList<GrantedAccessBase> l_list = interpretResults(l_rset, l_dbcon, p_principalImplID);
			if(l_list.size()!=1)
				return null;
			return l_list.get(0);
		}
		finally
		{
			// Runs on both the normal and the exceptional path, so the result set is closed and
			// the borrowed connection is returned either way.
			cleanUpConnection(l_rset, l_dbcon);
		}
	}
	
	/**
	 * Lists every contact list of every owner: find gets no column, no value, type "CL" and -1 as
	 * the principal key.
	 */
	public static List<GrantedAccessBase> getAllContactLists(int p_principalImplId)
    	throws BridelinException
	{
		JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;
        try
        {
          	l_dbcon = JDBCConnectionPool.borrowBaseConnection();
          	GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)l_dbcon.sqlClassLookup(GrantedAccessBaseUtil.m_className);
          	l_rset = l_grantedAccessBaseSql.find(l_dbcon, null, null, "CL", -1);
          	ArrayList<GrantedAccessBase> l_list = interpretResults(l_rset, l_dbcon, p_principalImplId);
          	return(l_list);
        }
        finally
        {
          	cleanUpConnection(l_rset, l_dbcon);
        }
	}

	/**
	 * A null owner gives an empty list without borrowing a connection; otherwise the owner's
	 * implementation ID is used to resolve the principal IDs stored in each row.
	 */
	public static ArrayList<GrantedAccessBase> findByOwner(UserBase p_owner, String p_type)
		throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;
		
		if(p_owner==null)
			return new ArrayList<GrantedAccessBase>(0);
		try
		{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
		
			int l_principalImplID = ManagerCache.getPrincipalImplID( p_owner.getPrincipalImplName() );
		
			l_rset = internalQueryByOwner(l_dbcon, p_owner, p_type);
			return interpretResults(l_rset, l_dbcon, l_principalImplID);
		}
		finally
		{
			cleanUpConnection(l_rset, l_dbcon);
		}
	}

	/**
	 * True for every ID produced by createPrincipalID, since those all start with the same prefix.
	 */
	public static boolean isGrantedAccessBasePrincipalID(String p_principalID)
	{
		return p_principalID.startsWith(GRANTED_ACCESS_BASE_PID_PREFIX);
	}

	/**
	 * Two objects are equal when both are GrantedAccessBase instances with equal principal IDs; a
	 * non-matching type or a failure reading an ID gives false.
	 */
	public static boolean equals(Object p_thisObject, Object p_otherObject)
	{
		if(p_thisObject instanceof GrantedAccessBase && p_otherObject instanceof GrantedAccessBase)
		{
			try
			{
				return ((GrantedAccessBase)p_thisObject).getPrincipalID().equals(((GrantedAccessBase)p_otherObject).getPrincipalID());
			}
			catch (BridelinException l_xe)
			{
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
			}
		}

		return false;
	}

	/**
	 * Hashes on the principal ID to stay consistent with equals; falls back to the object's own
	 * hashCode when it is not a GrantedAccessBase or the ID lookup fails.
	 */
	public static int hashCode(Object p_thisObject)
	{
		if(p_thisObject instanceof GrantedAccessBase)
		{
			try
			{
				return ((GrantedAccessBase)p_thisObject).getPrincipalID().hashCode();
			}
			catch (BridelinException l_xe)
			{
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
			}
		}
		return p_thisObject.hashCode();
	}

	/**
	 * Orders by display name; when either object is not a GrantedAccessBase or a name lookup
	 * fails, the result is 1.
	 */
	public static int compareTo(Object p_thisObject, Object p_otherObject)
	{
		if(p_thisObject instanceof GrantedAccessBase && p_otherObject instanceof GrantedAccessBase)
		{
			try
			{
				return ((GrantedAccessBase)p_thisObject).getDisplayName().compareTo(((GrantedAccessBase)p_otherObject).getDisplayName());
			}
			catch (BridelinException l_xe)
			{
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
			}
		}
		return 1;
	}

	/**
	 * Deletes the row of p_gab and queues a matching deletion event, committing both through one
	 * admin context.
	 */
	public static void deleteGrantedAccessBase(GrantedAccessBase p_gab)
		throws InternalException, StorageServerException
	{
		Context l_context = null;
		try
		{
			try
			{
				l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
				JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
				GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)l_dbcon.sqlClassLookup(
						GrantedAccessBaseUtil.m_className);
				
				// The internal integer ID of p_gab is the key the delete uses.
				int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_gab, l_dbcon);
				FileSystemEvent l_event = null;
				// The event is built from p_gab before the row is deleted and queued only
				// afterwards; objects that are neither ContactList nor Ticket are deleted without
				// an event.
				if(p_gab instanceof ContactList)
				{
					l_event = new ContactListDeletedEventImpl(p_gab.getPrincipalID(),
							  p_gab.getOwnerID(), ((ContactList)p_gab).getMembers(), p_gab.getID());
				}
				else if(p_gab instanceof Ticket)
				{
					l_event = new TicketDeletedEventImpl(p_gab.getPrincipalID(),
							  p_gab.getOwnerID(), ((Ticket)p_gab).getTicketKey(),
							  ((Ticket)p_gab).getPassword(), ((Ticket)p_gab).getExpiration(),  p_gab.getID());
				}
		
				l_grantedAccessBaseSql.delete(l_dbcon, l_principal);
		
				if(l_event!=null)
					((ContextImpl)l_context).addEvent(l_event, true);
		
				// Same pattern as create: the reference is cleared only after the commit succeeds,
				// so the finally block rolls back on any earlier failure.
				l_context.commitContext();

				l_context = null;
			}
			finally
			{
				if(l_context != null)
					l_context.rollbackContext();
			}
		}
		catch(BridelinException l_xe)
		{
			// InternalException and StorageServerException keep their own type for callers; other
			// BridelinExceptions are wrapped in an InternalException.
			if(l_xe instanceof InternalException)
				throw (InternalException)l_xe;// STRINGLOCALIZE
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			// BridelinExceptions other than the two declared types are wrapped in an
			// InternalException.
			throw new InternalException("GrantedAccessBaseUtil:257", l_xe);// STRINGLOCALIZE
		}
	}

	/**
	 * p_ownerID is the owner's internal integer ID, not its principal ID string; returns the first
	 * non-expired match, or null when none remains.
	 */
	public static GrantedAccessBase findByName(String p_name, int p_ownerID, int p_principalImplID, String p_type)
		throws BridelinException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;
		
		try
		{
			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
		
			GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)l_dbcon.sqlClassLookup(m_className);
			l_rset = l_grantedAccessBaseSql.findByDisplayName(l_dbcon,  p_ownerID, p_name, p_type);
			ArrayList<GrantedAccessBase> l_list = interpretResults(l_rset, l_dbcon, p_principalImplID);
			if(l_list.size()<=0)
				return null;
			return l_list.get(0);
		}
		finally
		{
			cleanUpConnection(l_rset, l_dbcon);
		}
	}

	/** returns JDBCResultSet for all GrantedAccessBase entries which match the column/value pair and type
	 *
	 * @param p_dbcon		DB connection to use
	 * @param p_column		column to search on
	 * @param p_value		value to search for
	 * @param p_type		GrantedAccessBase type.  If null, search for all types
	 * @return JDBCResultSetWrapper of all matching rows
	 */
	public static JDBCResultSetWrapper internalQuery(JDBCConnection p_dbcon,
			String p_column, String p_value, String p_type)
		throws InternalException, WFSSecurityException
	{
		// The SQL implementation is fetched from the connection using this class's name as the
		// key.
		GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)p_dbcon.sqlClassLookup(GrantedAccessBaseUtil.m_className);
		
		int l_principal =  -1;
		String l_searchString = p_value;
		
		// For the group column the search string is cleared and find matches on the resolved
		// integer; for any other column the value is matched as text and the principal key stays
		// -1.
		if(p_column.equals(GROUP_PRINCIPAL_COLUMN_NAME))
		{
			l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate("BRIDELIN_POOL", p_value, p_dbcon);
			l_searchString = null;
		}
		else if(p_column.equals(OWNER_PRINCIPAL_COLUMN_NAME))
		{
			// Passing an owner principal ID as a string is easy to get wrong, so a search on
			//  OWNER_PRINCIPAL_ID is rejected here; internalQueryByOwner() handles that case.
			throw new InternalException("GrantedAccessBaseUtil:346 - Type OWNER_PRINCIPAL_ID is not supported by this method; use internalQueryByOwner().");
		}

		return l_grantedAccessBaseSql.find(p_dbcon, p_column, l_searchString, p_type, l_principal);
	}

	/**
	 * Similar to internalQuery(...) but uses UserBase p_owner instead of String p_value.
	 *
	 * @param p_dbcon		DB connection to use
	 * @param p_owner		The owner to use for search
	 * @param p_type		GrantedAccessBase type.  If null, search for all types

	 * @return JDBCResultSetWrapper of all matching rows
	 */
	public static JDBCResultSetWrapper internalQueryByOwner(JDBCConnection p_dbcon,
			UserBase p_owner, String p_type)
		throws InternalException, WFSSecurityException
	{
		GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)p_dbcon.sqlClassLookup(GrantedAccessBaseUtil.m_className);
		// The owner's internal integer ID becomes the principal key, and the search string stays
		// null.
		int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_owner, p_dbcon);

		return l_grantedAccessBaseSql.find(p_dbcon, OWNER_PRINCIPAL_COLUMN_NAME, null, p_type, l_principal);
	}

	/** runs through entries in a JDBC ResultSet and returns them as an ArrayList of GrantedAccessBase objects;
	 *  expired entries are deleted instead
	 *
	 * @param p_rset		the JDBCResultSet to interpret
	 * @param p_dbcon		the JDBCCOnnection used to obtain p_set, used for getting actual PrincipalBase objects
	 * @return ArrayList of GrantedAccessBase
	 */
	public static ArrayList<GrantedAccessBase> interpretResults(JDBCResultSetWrapper p_rset, JDBCConnection p_dbcon, int p_principalImplID)
		throws BridelinException
	{
		ArrayList<GrantedAccessBase> l_list = new ArrayList<GrantedAccessBase>();
		boolean l_needToCommit = false;

		// Each row is read by position in the order: group ID, owner ID, type, name, group key,
		// password, expiration.
		while (p_rset.next())
		{
			int    l_groupPrincipalId = p_rset.getInt(1);//GROUP_PRINCIPAL_ID));
			int    l_ownerPrincipalId = p_rset.getInt(2);//OWNER_PRINCIPAL_ID));
			String l_type = p_rset.getString(3);//TYPE);
			String l_displayName = p_rset.getString(4);//NAME);
			String l_groupKey = p_rset.getString(5);//GROUP_KEY);
			String l_password = p_rset.getString(6);//PASSWORD);
			Timestamp l_expiration = p_rset.getTimestamp(7);//EXPIRATION);

			// A row whose expiration is earlier than the current GMT time is deleted on this same
			// connection and left out of the result; a null expiration never expires.
			if(l_expiration != null && l_expiration.before(ServletUtil.getGMT()))
			{
				GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql)p_dbcon.sqlClassLookup(
						GrantedAccessBaseUtil.m_className);
				l_grantedAccessBaseSql.delete(p_dbcon, l_groupPrincipalId);
				l_needToCommit = true;
				continue;
			}

			// Both internal IDs are turned back into principal IDs with the same implementation
			// ID, and the owner is resolved to a UserBase through PrincipalManager.
			String l_principalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_groupPrincipalId, p_principalImplID, p_dbcon).getPrincipalID();
			UserBase l_owner = (UserBase)PrincipalManager.findPrincipal(PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_ownerPrincipalId, p_principalImplID, p_dbcon)
					.getPrincipalID());
			
			l_list.add(getBaseFromType(l_principalID, l_owner, l_type, l_displayName, l_groupKey, l_password, l_expiration));
		}
		// A commit is issued only when some expired row was deleted; if it fails, a rollback is
		// attempted, its own failure is only logged, and the SQLException is rethrown as
		// InternalException.
		if(l_needToCommit)
		{
			try
			{
				p_dbcon.commit();
			}
			catch (SQLException l_sqe)
			{
				if(p_dbcon != null)
				{
					try
					{
						p_dbcon.rollback();
					}
					catch (Exception l_e)
					{
						XSSLog.logException(0, "somewhere", "Rollback failed", l_e);
					}
				}

				throw new InternalException("GrantedAccessBaseUtil:375", l_sqe);
			}
		}
		return l_list;
	}

	/** creates a URL-safe random key of size KEY_SIZE
	 *
	 * @return string version of a random key
	 */
	public static String createKeyID()
	{
		// Produces a URL-safe random identifier of KEY_SIZE (8), used as the group key of each
		// insert attempt.
		return RandomUtil.generateURLSafeRandomID(KEY_SIZE);
	}

	public static String createPrincipalID(UserBase p_owner, String p_name, String p_type)
		throws InternalException, WFSSecurityException
	{
		// For example, type "T", sequence value 42 and owner principal ID "owner1" give
		// "XY_PG_T_42:owner1".
		return GRANTED_ACCESS_BASE_PID_PREFIX + p_type + "_" +
		SequenceGenerator.getNextval("xy_private_groups") + ":" + p_owner.getPrincipalID();
	}

	/**
	 * Each step has its own try, so a close failure does not stop the connection from returning to
	 * the pool, and neither failure is allowed to propagate.
	 */
	public static void cleanUpConnection(JDBCResultSetWrapper p_rset, JDBCConnection p_dbcon)
	{
		try
		{
			if(p_rset!=null)
				p_rset.close();
		}
		catch(InternalException l_ie){}

		try
		{
			if(p_dbcon!=null)
				JDBCConnectionPool.returnConnection(p_dbcon);
		}
		catch(InternalException l_ie){}
	}

	/** Getter For Class Name
	 * @return classname
	 */
	public static String getClassName(){return m_className;}

	/**
	 * Shared by createPrincipalID and isGrantedAccessBasePrincipalID so that generated IDs always
	 * pass the prefix test.
	 */
	private static String GRANTED_ACCESS_BASE_PID_PREFIX = "XY_PG_";

	// this should be determined by a cryptographically-stable method.  It should mostly be collision-free.
	private static int KEY_SIZE = 8;

	/**
	 * Key under which each connection's sqlClassLookup finds the GrantedAccessBaseSql
	 * implementation.
	 */
	private static String m_className = "com.bridelin.security.GrantedAccessBaseUtil";

	/**
	 * Registers this class's identifier string with ClassVersionCache when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/GrantedAccessBaseUtil.java#16 $");
	}

	/**
	 * A null selection list means all properties are wanted; otherwise only those whose ID is in
	 * the list are added.
	 */
	private static void setPrincipalProp(PropertyID p_propID, String p_value, Collection<Property> p_props, Vector p_selectedProps)
	{
		// this prop has been selected, or no prop list specified, then return it
		if(p_selectedProps == null || p_selectedProps.contains(p_propID))
		{
			p_props.add(new PropertyImpl(p_propID, p_value));
		}
	}

	/**
	 * Maps the type code to a concrete object; the display name doubles as the ID, and any code
	 * other than "CL" or "T" gives null.
	 */
	private static GrantedAccessBase getBaseFromType(String p_principalID, UserBase p_owner, String p_type,
			String p_displayName, String p_groupKey, String p_password, Timestamp p_expiration)
	{
		GrantedAccessBase l_base = null;
		
		if(p_type.equals("CL"))
			l_base = new ContactListBridgeImpl(p_principalID, p_displayName, p_owner, p_displayName);
		else if(p_type.equals("T"))
			l_base = new TicketBridgeImpl(p_principalID, p_displayName, p_owner, p_displayName, p_password, p_groupKey, p_expiration);
		
		return l_base;
	}
	
	/**
	 * Concrete ContactList subclass that only forwards its constructor arguments, giving
	 * getBaseFromType an instantiable type.
	 */
	private static class ContactListBridgeImpl extends ContactList
	{
		public ContactListBridgeImpl(String p_principalID, String p_id, UserBase p_owner, String p_displayName)
		{
			super(p_principalID, p_id, p_owner, p_displayName);
		}
	}

	/**
	 * Concrete Ticket subclass; getBaseFromType passes the group key in the p_ticketKey position,
	 * after the password.
	 */
	private static class TicketBridgeImpl extends Ticket
	{
		public TicketBridgeImpl(String p_principalID, String p_id, UserBase p_owner, String p_displayName,
				String p_password, String p_ticketKey, Timestamp p_expiration)
	   	{
			super(p_principalID, p_id, p_owner, p_displayName, p_password, p_ticketKey, p_expiration);
	   	}
	}

	/**
	 * Re-exposes PrincipalManagerBase's property IDs as fields of a nested subclass, which is how
	 * getProperties refers to them; each field copies the base value when the class is
	 * initialized.
	 */
	private static class PrincipalManagerBaseBridge extends PrincipalManagerBase
	{
		protected static PropertyID m_displayNamePropID = PrincipalManagerBase.m_displayNamePropID;
		protected static PropertyID m_resourceTypePropID = PrincipalManagerBase.m_resourceTypePropID;
		protected static PropertyID m_principalPropID = PrincipalManagerBase.m_principalPropID;
		protected static PropertyID m_userPropID = PrincipalManagerBase.m_userPropID;
		protected static PropertyID m_alternateURIsetPropID = PrincipalManagerBase.m_alternateURIsetPropID;
		protected static PropertyID m_groupMembershipID = PrincipalManagerBase.m_groupMembershipID;
	}
}
