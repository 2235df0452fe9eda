package com.bridelin.storageServer.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.directoryService.sql.DomainSql;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.List;

public class DomainImpl extends Domain
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/DomainImpl.java#48 $");
	}

	/**
	* @return	name of the Domain
	*/
	public String getName()
	{
		return m_name;
	}

	/**
	* Sets the name of this Domain.
	* Note: this method also updates the database row of the Domain.
	* @param p_name name of the Domain
	*/
	public void setName(String p_name, Context p_context) throws BridelinException
	{
		// A null name throws NullPointerException here rather than this exception.
		if(p_name.equals(""))
			throw new StorageServerException("DomainImpl:79 " + " Cannot change domain name to empty string", p_context);

		// Checked against the cached domain list, so the domain's own current name also counts as
		// used.
		if(isDomainNameUsed(p_name))
			throw new DuplicateEntryException("DomainImpl:82", p_context);

		// The row is written before the field changes because updateRow finds the row by the old
		// m_name; if the write fails the object keeps its old state.
		updateRow(p_name, m_description, m_DN, m_type, p_context);
		m_name = p_name;
	}

	/**
	* Returns a human-readable String which contains the Domain name.
	*/
	public String toString()
	{
		return getName() + " (" + getDN() + ")";
	}

	/**
	* @return	description of the Domain
	*/
	public String getDescription()
	{
		return m_description;
	}

	/**
	* Sets the description of this Domain.
	* @param	p_description			description of the Domain
	*/
	public void setDescription(String p_description, Context p_context) throws BridelinException
	{
		updateRow(m_name, p_description, m_DN, m_type, p_context);
		m_description = p_description;
	}

	/**
	* @return	DN of the Domain
	*/
	public String getDN()
	{
		return m_DN;
	}

	/**
	* Sets the DN of this Domain.
	* @param	p_DN			DN of the Domain
	*/
	public void setDN(String p_DN, Context p_context) throws BridelinException
	{
		updateRow(m_name, m_description, p_DN, m_type, p_context);
		m_DN = p_DN;
	}

	/**
	* @return	type of the Domain
	*/
	public String getType()
	{
		return m_type;
	}

	/**
	* Sets the type of this Domain.
	* @param	p_type			type of the Domain
	*/
	public void setType(String p_type, Context p_context) throws BridelinException
	{
		updateRow(m_name, m_description, m_DN, p_type, p_context);
		m_type = p_type;
	}

	/**
	* @param p_other	Domain to compare to
	* @return	true if name, description, DN and type of both Domains match
	*/
	public boolean equals(Domain p_other)
	{
		// Throws ClassCastException for any Domain that is not a DomainImpl; and since it takes
		// Domain rather than Object, it does not override Object.equals.
		DomainImpl l_other = (DomainImpl) p_other;
		return l_other != null &&
			m_description.equals(l_other.m_description) &&
			m_DN.equals(l_other.m_DN) &&
			m_name.equals(l_other.m_name) &&
			m_type.equals(l_other.m_type);
	}

	/**
	* Clears the cached Domains so they are reloaded from the database on next use
	*/
	public static void reload()
	{
		m_domains = null;
	}

	private DomainImpl(String p_name, String p_desc, String p_DN, String p_type)
	{
		m_name = p_name;
		m_description = p_desc;
		m_DN = p_DN;
		m_type = p_type;
	}

	private void updateRow(String p_newName, String p_newDescription, String p_newDN, String p_newType, Context p_context) throws StorageServerException
	{
		JDBCConnection l_dbConn = null;
		/* an empty DN is stored as the special value EMPTY_DOMAIN_DN because
		 * the empty string is not handled properly by the database.
		 */
		String l_DNInDatabase = p_newDN;
		// Null and empty DNs are both written as EMPTY_DOMAIN_DN; getAllDomainsFromDB maps that
		// marker back to "".
		if((p_newDN == null) || p_newDN.equals(""))
		{
			l_DNInDatabase = EMPTY_DOMAIN_DN;
		}
		try
		{
			l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			DomainSql.updateDomain(l_dbConn, m_name, p_newDescription, l_DNInDatabase, p_newType, p_newName);
			// Drops the static cache so the next getAllDomains rereads the changed row; other
			// DomainImpl objects already handed out keep their old values.
			reload();
		}
		catch(InternalException l_ex)
		{
			 // $JL-EXC$
			throw new StorageServerException("DomainImpl:388", l_ex, p_context);
		}
	}

	private static Domain[] getAllDomainsFromDB(Context p_context) throws StorageServerException
	{
		JDBCResultSetWrapper l_jdbcRset = null;
		JDBCConnection l_dbConn = null;

		try
		{
			try
			{
				l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
				DomainSql l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);
				l_jdbcRset = l_dirSvcDomainSql.getDomainsFromDB(l_dbConn);

				List<Domain> l_domainsFromDBVector = new ArrayList<Domain>();
				Domain l_domain = null;
				String l_domainName = null;
				String l_domainDesc = null;
				String l_domainDN = null;
				String l_domainType = null;

				while(l_jdbcRset.next())
				{
					l_domainName = l_jdbcRset.getString(1); //Name
					if(l_domainName == null)
					{
						l_domainName = "";
					}
					l_domainDesc = l_jdbcRset.getString(2); //Description
					if(l_domainDesc == null)
					{
						l_domainDesc = "";
					}
					l_domainDN = l_jdbcRset.getString(3); //DN
					if(l_domainDN == null)
					{
						l_domainDN = "";
					}
					// Turns the stored marker back into an empty DN, so callers never see the
					// marker.
					if(l_domainDN.equals(DomainImpl.EMPTY_DOMAIN_DN))
					{
						l_domainDN = "";
					}
					// Type is left possibly null, unlike the other columns; the type filters in
					// this class call equals on it.
					l_domainType = l_jdbcRset.getString(4); //Type

					l_domain = new DomainImpl(l_domainName, l_domainDesc, l_domainDN, l_domainType);
					l_domainsFromDBVector.add(l_domain);
				}
				Domain[] l_domains = new Domain[l_domainsFromDBVector.size()];
				l_domainsFromDBVector.toArray(l_domains);
				return l_domains;
			}
			finally  // the finally is necessary to close the result set
			{
				try
				{
					if(l_jdbcRset != null)
					{
						// Close errors are swallowed so they cannot hide the result or an
						// exception from the try block.
						l_jdbcRset.close();
					}
					l_jdbcRset = null;
					l_dbConn = null;
				}
				catch(InternalException l_ex)
				{
				 //for now we don't want to deal wtih the exception, just swallow it
				}
			}
		}
		catch(InternalException l_ex)
		{
			// $JL-EXC$
			throw new StorageServerException("Domain:589", l_ex, p_context);
		}
	}

	/*
	* Make sure that the passed domain name is not already being used
	* by another domain name.
	*/
	private static boolean isDomainNameUsed(String p_domainName)  throws BridelinException
	{
		Domain[] l_domains = Domain.getAllDomains();
		for(int i=0; i<l_domains.length; i++)
		{
			if(l_domains[i].getName().equals(p_domainName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	* Creates a new Domain after validating its DN and stores it in the database.
	*/
	public static Domain internalCreateDomain(String p_name, String p_desc, String p_DN, String p_type, Context p_context) throws StorageServerException
	{
		// Reads the cached list, so a domain added elsewhere since the last reload is not seen
		// here.
		if(getDomain(p_name, p_context) != null)
		{
			throw new StorageServerException("DomainImpl:180  Domain with name '" + p_name + "' already exists ", p_context);
		}
		try
		{
			// The DN must exist in the directory before anything is written to the database.
			DirectoryServiceUtil.validateDomainDN(p_DN, p_context);
		}
		catch(WFSSecurityException l_exSecure)
		{
			throw new StorageServerException("DomainImpl:188 - Could not find domain distinguished name", l_exSecure, p_context);
		}
		//an empty DN is stored as the special value EMPTY_DOMAIN_DN
		String l_DNInDatabase = p_DN;
		if((p_DN == null) || p_DN.equals(""))
		{
			l_DNInDatabase = EMPTY_DOMAIN_DN;
		}
		try
		{
			JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
			DomainSql l_dirSvcDomainSql = (DomainSql) l_dbConn.sqlClassLookup(m_className);
			l_dirSvcDomainSql.insertDomainInDB(l_dbConn, p_name, p_desc, l_DNInDatabase, p_type);
			// The object keeps the caller's DN, not the marker written to the database.
			Domain l_newDomain = new DomainImpl(p_name, p_desc, p_DN, p_type);
			reload();
			return l_newDomain;
		}
		catch(InternalException l_ie)
		{
			throw new StorageServerException("DomainImpl:187", l_ie, p_context);
		}
	}

	public static void delete(Domain p_domain, Context p_context) throws BridelinException
	{
		JDBCConnection l_dbConn = ((ContextImpl)p_context).getBaseDBConnection();
		// Unlike updateRow and insert, this calls the static DomainSql method directly instead of
		// going through sqlClassLookup.
		com.bridelin.storageServer.directoryService.sql.DomainSql.deleteDomainFromDB(l_dbConn, p_domain.getName());

		reload();
	}

	/**
	* Returns all Domains of type GROUP_DOMAIN when running in netscape mode.
	* Returns all domains when running in active directory mode, where the 
	* root is actually the only type of "group domain".
	*
	* @return	Group domains
	* @throws WFSSecurityException if an error occurs
	*/
	public static Domain[] getGroupDomains() throws WFSSecurityException
	{
		Domain[] l_allDomains = getAllDomains();

		// LDAP type 2 filters domains by type; any other value returns every domain, the active
		// directory case.
		if (Parameters.getLdapType() == 2)
		{
			//Filter on the group domains
			List<Domain> l_groupDomainVector = new ArrayList<Domain>();
			Domain l_domain = null;
			for(int i=0; i<l_allDomains.length; i++)
			{
				l_domain = l_allDomains[i];
				if(l_domain.getType().equals("GROUP_DOMAIN"))
				{
					l_groupDomainVector.add(l_domain);
				}
			}
			Domain[] l_return = new Domain[l_groupDomainVector.size()];
			l_groupDomainVector.toArray(l_return);
			return l_return;
		}
		else
		{
			//ACTIVE DIRECTORY - return all domains
			return l_allDomains;
		}
	}

	public static Domain internalGetDefaultUserDomain(Context p_context) throws StorageServerException
	{
		Domain[] l_domains = null;
		try
		{
			l_domains = getAllDomains();
		}
		catch(WFSSecurityException p_wse) //getAllDomains may throw a WFSSecurityException
		{
			// $JL-EXC$
			throw new StorageServerException("DomainImpl:240", p_wse, p_context);
		}

		if(l_domains == null || l_domains.length == 0)
		{
			return null;
		}
		for(int i=0; i<l_domains.length; i++)
		{
			//active directory uses the root domain as the default user domain
			if((Parameters.getLdapType() == 1)
					&& (l_domains[i].getType().equals("ACTIVE_DIR_ROOT_DOMAIN")))
			{
				return l_domains[i];
			}
			if((Parameters.getLdapType() == 2)
					&& (l_domains[i].getType().equals("DEFAULT_USER_DOMAIN")))
			{
				return l_domains[i];
			}
		}
		return null;
	}

	/**
	* Returns a single Domain that matches the given name.
	* The name match is case-sensitive.  Returns null if the Domain
	* could not be found.
	*
	* @param p_domainName name of the Domain
	* @param p_context context of the caller
	* @return the Domain with the given name, or null
	* @throws StorageServerException if the name is null or empty, or the Domains cannot be loaded
	*/
	public static Domain getDomain(String p_domainName, Context p_context) throws StorageServerException
	{
		// An empty name is rejected rather than matched, since names read as null from the
		// database become "".
		if(p_domainName == null || p_domainName.equals(""))
		{
			throw new StorageServerException("Null domain name", p_context);
		}

		//return the Domain which has an exact name match.
		Domain[] l_allDomains;
		try
		{
			l_allDomains = getAllDomains();
			for (int i = 0; i < l_allDomains.length; i++)
			{
				if (p_domainName.equals(l_allDomains[i].getName()))
				{
					return l_allDomains[i];
				}
			}
		}
		catch(WFSSecurityException p_wse)
		{
			// $JL-EXC$
			throw new StorageServerException("DomainImpl:272", p_wse, p_context);
		}

		return null;
	}

	/**
	* Returns all Domains associated with this server.
	* <p>Domains are loaded from the database when the cache is empty
	* and are cached until reload() is called.
	*
	* @return Domains all Domains associated with this server
	* @throws WFSSecurityException if an error occurs
	*/
	public static Domain[] getAllDomains() throws WFSSecurityException
	{
		try
		{
			// Loading happens under the class lock so concurrent first callers read the database
			// only once; m_domains is still read outside the lock on return.
			synchronized(DomainImpl.class)
			{
				if (m_domains == null)
				{
					Context l_context = null;
					try
					{
						l_context = getDomainLoadingContext();
						m_domains = getAllDomainsFromDB(l_context);
					}
					finally
					{
						// The context only reads, so it is always rolled back, never committed.
						if (l_context != null)
						{
							try
							{
								l_context.rollbackContext();
							}
							catch(BridelinException l_xe)
							{
								// a failed rollback is reported as an
								// UnspecificLdapProblem
								throw new UnspecificLdapProblemException("DomainImp:298", l_xe);
							}
						}
					}
				}
			}
		}
		catch(InternalException p_ie)
		{
			// $JL-EXC$ - Need to catch as UnspecificLdapProblem
			throw new UnspecificLdapProblemException("DomainImpl:294", p_ie);
		}
		catch(StorageServerException p_sse)
		{
			// $JL-EXC$ - Need to catch as UnspecificLdapProblem
			throw new UnspecificLdapProblemException("DomainImpl:296", p_sse);
		}
		// The cached array itself is returned, not a copy, so callers must not change it.
		return m_domains;
	}

	/**
	* Returns the default user domain.
	* NOTE: This method gets domains using the admin context.  This 
	* changes some permissioning, so be... careful.
	* @return	the default user domain, or null if there is none
	*/
	public static Domain getDefaultUserDomain() throws StorageServerException, WFSSecurityException
	{
		try
		{
			Context l_context = null;
			try
			{
				l_context = AdminUtil.getContextForAdmin("Domain needs to look up domains for internal use");
				Domain l_returnDomain = internalGetDefaultUserDomain(l_context);
				// Commit, then null the context so the finally block skips the rollback; on any
				// earlier failure the context is rolled back.
				l_context.commitContext();
				l_context = null;
				return l_returnDomain;
			}
			finally
			{
				if (l_context != null)
				{
					l_context.rollbackContext();
				}
			}
		}
		catch(StorageServerException l_sse)
		{
			//this is needed so it doesn't get caught by the next catch (which will change the exception)
			throw l_sse;
		}
		catch(WFSSecurityException l_wse)
		{
			//this is needed so it doesn't get caught by the next catch (which will change the exception)
			throw l_wse;
		}
		catch(BridelinException l_xe)
		{
			// $JL-EXC$ - Catch this as Unspecific LDAPProblem
			throw new UnspecificLdapProblemException("DomainImpl:329", l_xe);
		}
	}

	/**
	* Returns a single Domain that matches the given name.
	* The name match is case-sensitive.  Returns null if the Domain
	* could not be found.
	* NOTE: This method gets domains using the admin context.  This 
	* changes some permissioning, so be... careful.
	*
	* @param p_location name of the Domain
	* @return the Domain with the given name, or null
	*/
	public static Domain getDomain(String p_location) throws WFSSecurityException
	{
		try
		{
			Context l_context = null;
			try
			{
				l_context = AdminUtil.getContextForAdmin("Domain needs to look up domains for internal use");
				Domain l_returnDomain = getDomain(p_location, l_context);

				l_context.commitContext();
				l_context = null;
				return l_returnDomain;
			}
			finally
			{
				if (l_context != null)
				{
					l_context.rollbackContext();
				}
			}
		}
		catch(BridelinException l_xe)
		{
			// WFSSecurityException is rethrown as is; other failures, including
			// StorageServerException from a null or empty name, are wrapped.
			if(l_xe instanceof WFSSecurityException)
			{
				throw (WFSSecurityException)l_xe;
			}
			// $JL-EXC$ - Catch this as Unspecific LDAP problem
			throw new UnspecificLdapProblemException("DomainImpl:354", l_xe);
		}
	}

	/**
	* Returns a single "user" Domain that matches the given name.
	* Returns null if the Domain could not be found or is of type
	* GROUP_DOMAIN.
	*
	* @param p_domainName name of the Domain
	* @return the matching user Domain, or null
	*/
	public static Domain getUserDomain(String p_domainName) throws WFSSecurityException
	{
		Domain l_domain = getDomain(p_domainName);

		// Domains of any type other than GROUP_DOMAIN count as user domains here, including
		// ACTIVE_DIR_ROOT_DOMAIN.
		if ((l_domain != null) && (!l_domain.getType().equals("GROUP_DOMAIN")))
		{
			return l_domain;
		}
		else
		{
			return null;
		}
	}

	/**
	* Returns a single "group" Domain that matches the given name.
	* Returns null if the Domain could not be found or is neither
	* of type GROUP_DOMAIN nor ACTIVE_DIR_ROOT_DOMAIN.
	*
	* @param p_domainName name of the Domain
	* @return Domain Domain that fully matches the given search, null if not found
	*/
	public static Domain getGroupDomain(String p_domainName) throws WFSSecurityException
	{
		Domain l_domain = getDomain(p_domainName);

		if ( (l_domain != null) &&
		     ( (l_domain.getType().equals("GROUP_DOMAIN")) ||
		       (l_domain.getType().equals("ACTIVE_DIR_ROOT_DOMAIN")) ))
		{
		  return l_domain;
		}
		else
		{
			return null;
		}
	}

	/**
	* Returns all user Domains associated with this server.
	* In active directory mode all domains are returned.
	*
	* @return all user Domains associated with this server
	* @throws WFSSecurityException if the Domains cannot be loaded
	*/
	public static Domain[] getUserDomains() throws WFSSecurityException
	{
		Domain[] l_allDomains = getAllDomains();

		if (Parameters.getLdapType() == 2)
		{
			//Filter on the user domains
			List<Domain> l_userDomainVector = new ArrayList<Domain>();
			Domain l_domain = null;
			for(int i=0; i<l_allDomains.length; i++)
			{
				l_domain = l_allDomains[i];
				// Unlike getUserDomain, this filter takes only USER_DOMAIN and
				// DEFAULT_USER_DOMAIN.
				if(l_domain.getType().equals("USER_DOMAIN") ||
				l_domain.getType().equals("DEFAULT_USER_DOMAIN"))
				{
					l_userDomainVector.add(l_domain);
				}
			}
			Domain[] l_return = new Domain[l_userDomainVector.size()];
			l_userDomainVector.toArray(l_return);
			return l_return;
		}
		else
		{
			//ACTIVE DIRECTORY - return all domains
			return l_allDomains;
		}
	}

	private static Context getDomainLoadingContext() throws InternalException
	{
		try
		{
			return AdminUtil.getContextForAdmin("DomainImpl needs to look up domains for internal use");
		}
		catch(InternalException p_ie)
		{
			// InternalException is passed through so it is not wrapped a second time by the catch
			// below.
			throw p_ie;
		}
		catch(BridelinException p_xe)
		{
			// $JL-EXC$
			throw new InternalException("DomainImpl:367", p_xe);
		}
	}

	/*
	* Determines the user domain based on the DN that was passed in,
	* using the same matching as the group dn does (see getBestDomainFromDN).
	*
	* @return the Domain that we think is the user Domain this DN belongs to
	* @throws WFSSecurityException if any problems are encountered
	*/
	public static Domain getUserDomainFromDN(String p_dn) throws WFSSecurityException
	{
		Domain l_domain = null;

		try
		{
			Domain[] l_userDomains = Domain.getUserDomains(); //all user domains
			l_domain = getBestDomainFromDN(p_dn, l_userDomains);
		}
		catch (WFSSecurityException l_wse)
		{
			throw(l_wse);
		}
		// $JL-EXC$
		catch (BridelinException l_xe)
		{
			throw new UnspecificLdapProblemException("DomainImpl:432 ", l_xe);
		}
		if (XSSLog.m_bBridelinUserTrace)
		{
			if (l_domain != null)
			{
				XSSLog.log(23, "DomainImpl:440","Found user domain: " + l_domain.toString() + " for DN: " + p_dn);
			}
			else
			{
				XSSLog.log(23, "DomainImpl:445","Unable to find a user domain for DN: " + p_dn);
			}
		}
		return l_domain;
	}

	/*
	* Determines the group domain based on the DN that was passed in.
	* which is the best domain for the given dn
	*
	* @return the Domain that we think is the group Domain this DN belongs to
	* @throws WFSSecurityException if any problems are encountered
	*/
	public static Domain getGroupDomainFromDN(String p_dn) throws WFSSecurityException
	{
		Domain l_domain = null;
		try
		{
			Domain[] l_groupDomains = Domain.getGroupDomains(); //all group domains
			l_domain = getBestDomainFromDN(p_dn, l_groupDomains);
		}
		catch (WFSSecurityException l_wse)
		{
			throw(l_wse);
		}
		// $JL-EXC$
		catch (BridelinException l_xe)
		{
			throw new UnspecificLdapProblemException("DomainImpl:471 ", l_xe);
		}

		if (XSSLog.m_bBridelinUserTrace)
		{
			if (l_domain != null)
			{
				XSSLog.log(23, "DomainImpl:479","Found group domain: " + l_domain.toString() + " for DN: " + p_dn);
			}
			else
			{
				XSSLog.log(23, "DomainImpl:484","Unable to find a group domain for DN: " + p_dn);
			}
		}
		return l_domain;
	}

	/*
	* Takes a Domain[] and return the Domain that is 'best'
	* for the DN we're going after.
	*
	* A LOT of assumptions are being made here.
	*/
	private static Domain getBestDomainFromDN(String p_dn, Domain[] p_domains)
	{
		//We're going to use the domain whose DN occurs closest to the
		// beginning of the dn, i.e. the most specific match.
		int l_lastIndexOfDomain = p_dn.length();
		int l_domainArrayIndex = -1;
		int l_tempLastIndexOf = -1;
		for(int i=0; i < p_domains.length; i++)
		{
			// Matching ignores case and looks at the last occurrence, e.g. domain "dc=a,dc=com" in
			// "cn=x,ou=b,dc=a,dc=com" matches at 10, and "ou=b,dc=a,dc=com" wins at 5 because it
			// starts earlier. An empty domain DN matches at the dn's length and never beats the
			// start value, so it is never chosen.
			l_tempLastIndexOf = p_dn.toLowerCase().lastIndexOf((p_domains[i].getDN()).toLowerCase());
			// A strict less-than keeps the earlier array entry when two domains match at the same
			// index.
			if((l_tempLastIndexOf >= 0) && (l_tempLastIndexOf < l_lastIndexOfDomain))
			{
				l_lastIndexOfDomain = l_tempLastIndexOf;
				l_domainArrayIndex = i;
			}
		}
		Domain l_domain = null;
		if (l_domainArrayIndex >= 0)
		{
			//we've found the domain
			l_domain = p_domains[l_domainArrayIndex];
		}
		return l_domain;
	}

	private String m_name = null;
	private String m_description = null;
	private String m_DN = null;
	private String m_type = null;

	private static Domain[] m_domains = null;

	/*
	* This is a special string that is used when inserting a Domain with an empty
	* DN string to the database, because the empty string is not handled
	* properly by the database.
	*/
	private static String EMPTY_DOMAIN_DN = "_EMPTY_DOMAIN_DN_";
	private final static String m_className = com.bridelin.storageServer.api.directoryService.Domain.class.getName();

}
