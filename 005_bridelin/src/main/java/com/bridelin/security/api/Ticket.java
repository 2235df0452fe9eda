package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.TicketChangedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.GrantedAccessBaseUtil;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.TicketUser;
import com.bridelin.security.api.sql.GrantedAccessBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * A ticket is a granted-access principal of kind "T". Outside the database its key carries the
 * "t_" prefix; the stored key does not.
 */
public class Ticket extends PrincipalBase implements GrantedAccessBase
{
	//Property names that can be set on request
	public static final String
		TICKET_KEY_PROPERTY_NAME = "Bridelin.Ticket.TicketKey",
		TICKET_PASSWORD_PROPERTY_NAME = "Bridelin.Ticket.Password";

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/Ticket.java#1 $");
    }

	//GrantedAccessBase implementation
	public String getOwnerID() {
		// Returns null when the ticket was built without an owner.
		if(m_owner != null)
			return m_owner.getPrincipalID();
		else
			return null;
	}

	public String getDisplayName() throws BridelinException {
		return m_displayName;
	}

	public String getID() throws BridelinException {
		return m_id;
	}

	public String getPrincipalID() throws BridelinException {
		return m_principalID;
	}

	//Ticket Specific
	/**
	 * Returns the timestamp value for when the Ticket expires.
	 */
	public Timestamp getExpiration() {
		return m_expiration;
    }

	public String getPrincipalImplName() throws BridelinException {
		// fall back to the default principal manager implementation when none is known
		String l_return = super.getPrincipalImplName();
		// Falls back to the core principal manager's class name, which is itself null if that
		// manager cannot be obtained.
		if(l_return == null) {
			l_return = getDefaultPrincipalManagerImplClassName();
		}
		return l_return;
	}

	/**
	 * Sets the expiration for the ticket.
	 *
	 * @param p_expiration The timestamp value for when the ticket should expire.
	 * A null value indicates that the ticket never expires.
	 */
	public void setExpiration(Timestamp p_expiration) throws BridelinException {
		// The field is set before update, because update writes the current fields. The old value
		// goes into the change event.
		Timestamp l_oldExpiration = m_expiration;
		m_expiration = p_expiration;
		update(m_password, l_oldExpiration);
	}

	/**
	 * Returns the password required with the Ticket.  If this value is null
	 * the ticket requires no password.
	 */
	public String getPassword() {
		return m_password;
    }

	/**
	 * Sets the password required for the Ticket.
	 *
	 * @param p_password A null value means the Ticket requires no password.
	 */
	public void setPassword(String p_password) throws BridelinException {
		// Same order as setExpiration: the new password is written, and the previous one is
		// reported in the change event.
		String l_oldPassword = m_password;
		m_password = p_password;
		update(l_oldPassword, m_expiration);
    }

	/**
	 * Returns the unique ticket key that identifies the ticket.
	 */
	public String getTicketKey() {
		// A stored key "abc" is returned as "t_abc".
		return TICKET_PREFIX + m_ticketKey;
    }

	/**
	 * Returns true if the string could be a valid ticket key and false otherwise.
	 */
	public static boolean isTicketKey(String p_ticketKey) {
		// Checks only the case-sensitive prefix. A null key gives false.
		return StringUtils.startsWith(p_ticketKey, TICKET_PREFIX);
	}

	/**
	 * Same as getDisplayName except the result is localized into the supplied language.
	 */
	public String getTranslatedDisplayName(String p_languageCode) throws BridelinException {
		// An empty or null display name falls back to the ID.
		String l_name = getDisplayName();
		if (l_name == null || l_name.equals(""))
			l_name = getID();

		MessageBundle l_msgBun = MessageBundleImpl.getDefaultStorageServerMessageBundle();
		// A null or empty language code uses the default bundle.
		if (p_languageCode != null && !p_languageCode.equals(""))
			l_msgBun = MessageBundleImpl.getStorageServerMessageBundle(p_languageCode);

		return l_msgBun.getFormattedString("XM_TICKET_FORMAT",l_name);
	}

	public UserBase useTicket() throws BridelinException {
		return TicketUser.getTicketUser(this);
	}

	public static boolean isUsingTicket(UserBase p_user) {
		return (p_user instanceof TicketUser);
	}

	/**
	 * Equality, hashing and ordering all go through GrantedAccessBaseUtil, so they stay consistent
	 * with each other.
	 */
	public boolean equals(Object p_other)
    {
	return GrantedAccessBaseUtil.equals( this, p_other );
    }

    public int hashCode()
    {
	return GrantedAccessBaseUtil.hashCode( this );
    }

    public int compareTo(Object p_other)
    {
	return GrantedAccessBaseUtil.compareTo( this, p_other );
    }

    public String getPrincipalURL(BridelinServletContext p_context)
	throws BridelinException
    {
	return GrantedAccessBaseUtil.getPrincipalURL( this ,m_owner, p_context );
    }

    public Property[] getProperties(BridelinServletContext p_context)
	throws BridelinException
    {
	return GrantedAccessBaseUtil.getProperties( this, p_context );
    }

	//Protected methods
	/**
	 * Creates a ticket with no values set.
	 */
	protected Ticket()
	{
		// With a null principal ID, the implementation name still resolves through the
		// default-manager fallback.
		this(null, null, null, null, null, null, null);
	}

	protected Ticket(String p_principalID, String p_id, UserBase p_owner, String p_displayName, String p_password,
			String p_ticketKey, Timestamp p_expiration)
	{
		m_principalID = p_principalID;
		m_id = p_id;
		m_owner = p_owner;
		m_displayName = p_displayName;
		m_password = p_password;
		m_ticketKey = p_ticketKey;
		m_expiration = p_expiration;

		// resolve the principal implementation ID from the implementation name, -1 if unknown
		int l_implID = -1;
		String l_implName = null;
		try {
			l_implName = getPrincipalImplName();
			if(l_implName != null) {
				l_implID = ManagerCache.getPrincipalImplID(l_implName);
			}
		} catch (BridelinException l_xe) {
			if(XSSLog.m_bBridelinUserTrace) {
				XSSLog.logException(23,"Ticket:253","Could not determine principalImplID for principalID: " + m_principalID + " and impl name: " + l_implName, l_xe);
			}
		}
		setPrincipalImplID(l_implID);
	}

	protected String getDefaultPrincipalManagerImplClassName() {
		return internalGetDefaultPrincipalManagerImplClassName();
	}

	//Protected static methods

	/**
	 * Creates a ticket for the given user with the specified display name, password and expiration
	 */
	protected static Ticket create(UserBase p_owner, String p_name, String p_password, Timestamp p_expiration, int p_principalImplID)
		throws WFSSecurityException
	{
		// Creation fails with an exception when tickets are disabled. The find methods return null
		// or an empty array instead.
		ticketEnabledCheck();
		return (Ticket)GrantedAccessBaseUtil.create( p_name, "T", p_owner, p_password, p_expiration, p_principalImplID );
	}

	/**
	 * Retrieves the ticket with the given PrincipalID from the database.
	 */
	protected static Ticket findByPrincipalID(String p_principalID, int p_principalImplID)
		throws BridelinException
	{
		if ( Parameters.getTicketsEnabledFlag() )
		{
			GrantedAccessBase l_base = GrantedAccessBaseUtil.findByPrincipalID(p_principalID,
											   "T",
											   p_principalImplID);
			// A principal of any other type is treated as not found.
			if(l_base instanceof Ticket) {
				return (Ticket)l_base;
			}
		}
		return null;
	}

	/**
	 * Retrieves the tickets with the specified owner from the database.
	 */
	protected static Ticket[] findByOwner(UserBase p_owner)
		throws BridelinException
	{
		if ( Parameters.getTicketsEnabledFlag() )
		{
			ArrayList<GrantedAccessBase> l_list = GrantedAccessBaseUtil.findByOwner( p_owner, "T" );
			return l_list.toArray(new Ticket[l_list.size()]);
		}
		else
		{
			return new Ticket[0];
		}
	}

	/**
	 * Retrieves the ticket with the specified ticketKey from the database.
	 */
	protected static Ticket findByTicketKey(String p_ticketKey, int p_principalImplID) throws BridelinException
	{
		if ( Parameters.getTicketsEnabledFlag() )
		{
			JDBCConnection l_dbcon = null;
			JDBCResultSetWrapper l_rset = null;

			String l_ticketKey = p_ticketKey;
			// Accepts the key with or without the prefix, so "t_abc" and "abc" both query "abc".
			// The key must not be null.
			if(l_ticketKey.startsWith(TICKET_PREFIX))
			{
				l_ticketKey = l_ticketKey.substring(2);
			}
			try
			{
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				l_rset = GrantedAccessBaseUtil.internalQuery(l_dbcon, TICKET_KEY_COLUMN_NAME, l_ticketKey, "T");
				ArrayList<GrantedAccessBase> l_list = GrantedAccessBaseUtil.interpretResults(l_rset, l_dbcon,
			        p_principalImplID);
			    // Zero or several matching rows both return null.
			    if (l_list.size() == 1) {
			        return (Ticket) l_list.get(0);
			    }
			}
			finally
			{
				// Runs on every exit, including the early return above.
				GrantedAccessBaseUtil.cleanUpConnection(l_rset, l_dbcon);
			}
		}

		return null;
	}

	protected static boolean isTicketPrincipalID(String p_principalID)
	{
		return GrantedAccessBaseUtil.isGrantedAccessBasePrincipalID(p_principalID);
	}

	//Private-members and methods
	private static String TICKET_KEY_COLUMN_NAME = "GROUP_KEY";
	/**
	 * Its length of 2 matches the substring(2) calls that strip it.
	 */
	private static final String TICKET_PREFIX = "t_";
	private String m_password;
	private String m_ticketKey;
	private Timestamp m_expiration;
	private UserBase m_owner;
	private String m_displayName;
	private String m_principalID;
    protected String m_id;

	/**
	 * Logs the error and returns null when the core principal manager is unavailable.
	 */
	protected static String internalGetDefaultPrincipalManagerImplClassName() {
		try {
			BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
			return l_xyCoreInstance.getClass().getName();
		} catch (BridelinException l_xe) {
			XSSLog.logException(25,"Ticket:324",l_xe);
			return null;
		}
	}

	/**
	 * Internal method to update the Ticket object's properties in the database.
	 */
	private void update(String p_oldPassword, Timestamp p_oldExpiration)
		throws InternalException, StorageServerException
	{
		// Writes every current field under an admin context, queues the change event, then
		// commits.
		Context l_context = null;
		try { // finally block for l_context
			try {
				l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
				JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();
				GrantedAccessBaseSql l_grantedAccessBaseSql = (GrantedAccessBaseSql) l_dbcon.sqlClassLookup(GrantedAccessBaseUtil.getClassName());
				// The SQL layer works with the internal integer ID, not the string principal ID.
				int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", this, l_dbcon);
				l_grantedAccessBaseSql.update(l_dbcon, l_principal, m_displayName, m_ticketKey, m_password, m_expiration);
				((ContextImpl)l_context).addEvent(new TicketChangedEventImpl (this, p_oldExpiration, p_oldPassword, getOwnerID()), true);
				l_context.commitContext();
				l_context = null; // so the finally block doesn't roll back.
			}
			finally
			{
				// Any failure before the commit rolls back both the row update and the queued
				// event.
				if (l_context != null)
					l_context.rollbackContext();
			}
		}
		catch (BridelinException l_xe)
		{
			// Keeps the two declared exception types and wraps anything else.
			if ( l_xe instanceof InternalException )
				throw (InternalException) l_xe;
			else if ( l_xe instanceof StorageServerException )
				throw (StorageServerException) l_xe;
			else
				throw new InternalException("GrantedAccessBase:202", l_xe);
		}
	}

	private static void ticketEnabledCheck() throws WFSSecurityException
	{
		if ( Parameters.getTicketsEnabledFlag() == false )
		{
			throw new WFSSecurityException("Ticket:220 Tickets are not enabled on this WFS instance, change the Bridelin.Tickets.Enabled parameter to enable.");
		}
	}
}
