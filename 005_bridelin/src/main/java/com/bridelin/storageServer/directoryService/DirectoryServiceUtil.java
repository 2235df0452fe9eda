package com.bridelin.storageServer.directoryService;

import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.PrincipalIDArray;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.LdapSleepStateException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UnspecificLdapProblemException;
import com.bridelin.security.api.UserArray;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceGroup;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceUser;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.api.directoryService.NoAccessibleLdapServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.LdapTopQueriesTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A series of static routines related to ldap directory service lookups.
 **/
public class DirectoryServiceUtil
{
	/** Clears the cached restrict access and restrict search group and user sets. */
	public static void reload() {
		// Setting these to null makes the next access rebuild the group and user sets from the
		// current parameters.
		m_ldapRestrictAccessGroups= null;
		m_ldapRestrictAccessUsers= null;
		m_ldapWebuiRestrictSearchGroups= null;
		m_ldapWebuiRestrictSearchUsers= null;
	}
    /**
     * Retrieves the dn for the specified userid supplied as the parameter
     */
    public static String getDNUsingUsername(String p_username, Domain p_domain) throws UnspecificLdapProblemException {
		String l_userDN= null;
		NamingEnumeration l_searchResultsEnum= null;
		try {
			String l_LDAPsearchContext= p_domain.getDN();
			String l_LDAPSearchFilter= getDNUsernameSearchFilter(p_username);

        SearchControls l_searchControls= new SearchControls();
        l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Only the first match is requested.
        l_searchControls.setCountLimit(1); // Return only the first one.
        l_searchControls.setDerefLinkFlag(false);

		// The configured limit is in seconds, and SearchControls expects milliseconds.
		l_searchControls.setTimeLimit(1000 * Parameters.getLdapSearchTimeLimit());

		String[] l_returningAttributes= {Parameters.getLdapAttributeNameForUserid()};
		l_searchControls.setReturningAttributes(l_returningAttributes);

			// Search for objects using the filter
			l_searchResultsEnum= searchDirSvc(l_LDAPSearchFilter, l_LDAPsearchContext, l_searchControls, false);
			if(l_searchResultsEnum != null && l_searchResultsEnum.hasMore()) {
				//Take the first one and leave.
				SearchResult l_searchResult= (SearchResult)l_searchResultsEnum.next();
				l_userDN= getDNFromSearchResult(l_searchResult, l_LDAPsearchContext);
			}
			// The in-memory group check runs only when no members-of attribute is configured. When
			// one is set, the restriction is already part of the search filter through
			// getMembershipSubquery.
			if(l_userDN != null &&
			   ((Parameters.getLdapAttributeNameForMembersOf() == null ||
				 Parameters.getLdapAttributeNameForMembersOf().equals("")) &&
				!doesRestrictAccessGroupContainUser(l_userDN))) {
				l_userDN= null;
			}

		} catch ( Exception l_ex ) {
			throwLdapExceptionIfAllowed(l_ex);
		}

		return l_userDN;
    }

    /**
     * Builds the DN of a search result.  For a non-relative result, the DN is taken from the
     * part of the returned URL after the last slash and unescaped.
     */
    public static String getDNFromSearchResult(SearchResult p_searchResult, String p_searchContext) {
	String l_dn = null;
	if(p_searchResult.isRelative()) {
	    String l_name = p_searchResult.getName();
	    if(l_name == null || l_name.equals("")) {
		//Just return the search context.
		l_dn = p_searchContext;
	    } else {
		if (p_searchContext == null || p_searchContext.equals("") ) {
		    //Return whatever was supplied by SearchResult.
		    l_dn = StringUtil.removeSurroundingQuotes( l_name );
		} else {
		    // A relative name is joined to the search base. For example, "cn=Ann" under "o=Org"
		    // gives "cn=Ann,o=Org".
		    l_dn = StringUtil.removeSurroundingQuotes( l_name ) + "," + p_searchContext;
		}

	    }
		} else {
			// The returned name is a URL with escaped characters, so unescape the DN part.
	    String l_urlString = p_searchResult.getName();
	    int l_lastSlashIndex = l_urlString.lastIndexOf("/");
	    // A non-relative name without a slash yields no DN.
	    if(l_lastSlashIndex == -1) {
			l_dn = null;
		} else {
			l_dn= l_urlString.substring(l_lastSlashIndex+1, l_urlString.length());
			l_dn = ServletUtil.httpURISafe2String( l_dn );
		}


	}
	return l_dn;

    }

	public static boolean authenticateUserActiveDir(
			String p_userName,
			Domain	p_domain,
			String p_password) throws PlugInException
	{
		// This builds an Active Directory style name of the form user@domain. For example, "jdoe"
		// in domain "sales" gives "jdoe@sales".
		String l_userIdentifier= p_userName + "@" + p_domain.getName();
		return authenticateUser(l_userIdentifier, p_password);
	}

    /**
     * Routine to authenticate a user attempting to login given their user identifier and password,
     * by binding to the directory service with them.
     */
    public static boolean authenticateUser(String p_userIdentifier, String p_password) throws PlugInException
    {
		boolean l_userIsValid= true;

		// An empty password makes an unauthenticated bind, which servers accept without checking the user
		if (p_password == null || p_password.equals("")) {
			return false;
		}

		DirContext l_dirContext= null;

		try {
			l_dirContext= getDirContext(p_userIdentifier,
										p_password);
			l_dirContext.close();
			l_dirContext= null;

		} catch (Exception l_ex) {
			// A rejected bind is treated as a failed login and returns false. Any other failure is
			// logged and thrown.
			if ( l_ex instanceof com.bridelin.security.api.AuthenticationException ) {
				l_userIsValid= false;

			} else {
				String l_msg= "DirectoryServiceUtil.authenticateUser():122";
				XSSLog.logException( 25, l_msg, l_ex );
				l_userIsValid= false;
				throw new PlugInException(l_msg, l_ex);
			}
		} finally {
            // Close the context when we're done
            if (l_dirContext!=null) {
                try {
                    l_dirContext.close();
                } catch (javax.naming.NamingException l_ne) {
                }
                l_dirContext= null;
            }
        }

		return l_userIsValid;
    }

    /**
     * Routine to search objects in the dir svc, bound as the given object and password.
     * The parameter p_searchFilter contains an LDAP search filter.
     * Returns a NamingEnumeration of SearchResult objects, or null if the search failed.
     */
	public static NamingEnumeration searchDirSvc(String p_contextObjectID,
												 String p_contextPassword,
												 String p_searchFilter,
												 String p_searchContext,
												 SearchControls p_searchControls)
		throws UnspecificLdapProblemException
	{
		NamingEnumeration		l_searchResultsEnum= null;
		InitialDirContext 		l_dirContext= null;

		try {
			l_dirContext= getDirContext(p_contextObjectID,
										p_contextPassword);

			l_searchResultsEnum= searchDirSvc(l_dirContext,
											  p_searchFilter,
											  p_searchContext,
											  p_searchControls);

        } catch (Exception l_ex) {
			throwLdapExceptionIfAllowed(l_ex);
        } finally {
            // Close the context when we're done
            if (l_dirContext!=null) {
                try {
                    l_dirContext.close();
					l_dirContext= null;
                } catch (Exception l_ex) {
					CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex); // Exception trapped.
                }
			}
			l_dirContext= null;
        }
        return l_searchResultsEnum;
    }

	/**
	 * Searches the directory, bound as the search user if p_attemptToRunAsSearchUser is true,
	 * otherwise as the application user.
	 * Returns a NamingEnumeration of SearchResult objects, or null if the search failed.
	 */
	public static NamingEnumeration searchDirSvc(String p_searchFilter,
												 String p_searchContext,
												 SearchControls p_searchControls,
												 boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException,
		       NoAccessibleLdapServerException

	{
		NamingEnumeration 		l_searchResultsEnum= null;
		InitialDirContext 		l_dirContext= null;

		try {
			l_dirContext= getAppropriateInitialDirContext(p_attemptToRunAsSearchUser);

			l_searchResultsEnum= searchDirSvc(l_dirContext,
											  p_searchFilter,
											  p_searchContext,
											  p_searchControls);

		} catch(WFSSecurityException l_wse) {
			throw l_wse;

        } finally {
            // Close the context when we're done
            try {
                l_dirContext.close();
				l_dirContext= null;

            } catch (Exception l_ex) {
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex); // Exception trapped.
            }
			l_dirContext= null;
        }

        return l_searchResultsEnum;
    }

	/**
	 * Runs the search on the given context.  If the context is null, an admin context is used;
	 * if the search controls are null, the default search controls are used.
	 */
	public static NamingEnumeration searchDirSvc(InitialDirContext p_dirContext,
												 String p_searchFilter,
												 String p_searchContext,
												 SearchControls p_searchControls)
		throws WFSSecurityException,
		       NoAccessibleLdapServerException
	{
		NamingEnumeration 		l_searchResultsEnum= null;

		try {

			if (p_dirContext==null) {
				p_dirContext= getDirectoryContextForAdmin();

			}

			if (p_searchControls == null) {
				p_searchControls= getDefaultSearchControls();
			}

			// When tracking is on, the search goes through the tracker, which is given the same
			// context.
			l_searchResultsEnum= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().search(p_searchContext, p_searchFilter, p_searchControls, p_dirContext) : 
				p_dirContext.search(p_searchContext,
									p_searchFilter,
									p_searchControls);
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23,
							"DirectoryServiceUtil:325", "LDAP Search Performed.  " +
							"Filter: " + p_searchFilter + "." +
							"   Context: " + p_searchContext);

		} catch(NameNotFoundException l_nnfe) {
		    // A base name that cannot be resolved is logged only, so the method returns null.
		    XSSLog.logException(25, "DirectoryServiceUtil:326", "Possible LDAP configuration error.  Name could not be resolved.", l_nnfe);

		// This exception is likely due to a bad configuration in ldap (domain or other) contexts.
		} catch ( javax.naming.InvalidNameException l_inex ) {
		    XSSLog.logException(0, "DirectoryServiceUtil:388", "InvalidNameException (" + p_searchFilter + ") - please check configuration", l_inex);
		} catch (NamingException l_ex) {
			throwLdapExceptionIfAllowed(l_ex);
        }


        return l_searchResultsEnum;
    }

	/**
	 * Given an ldap search string entered by a user, safely does this
	 * search in the currently active ldap server.  If need be, will do a fail-over
	 * to the next sequential ldap server.
	 */
	public static NamingEnumeration findUsersByUsername(String p_usernameSearchString,
														Domain p_domain,
														boolean p_attemptToRunAsSearchUser)
		throws UnspecificLdapProblemException
	{
		NamingEnumeration l_searchResultsEnum= null;
		try {
			String l_searchFilter= getUserUserNameSearchFilter( p_usernameSearchString, p_attemptToRunAsSearchUser);
			String l_searchContext= p_domain.getDN();
			SearchControls l_searchControls= getDefaultSearchControls();

			l_searchResultsEnum= searchDirSvc(l_searchFilter, l_searchContext, l_searchControls, p_attemptToRunAsSearchUser);
		} catch ( Exception l_ex ) {
			throwLdapExceptionIfAllowed(l_ex);
		}

		return l_searchResultsEnum;
    }

	/**
	 * Given an ldap search string entered by a user, safely does this
	 * search in the currently active ldap server.  If need be, will do a fail-over
	 * to the next sequential ldap server.
	 */
	public static NamingEnumeration findUsersByDisplayName(String p_displayNameSearchString,
														   Domain p_domain,
														   boolean p_attemptToRunAsSearchUser)
		throws UnspecificLdapProblemException
	{
		NamingEnumeration l_searchResultsEnum= null;
		try {
			String l_searchFilter= getUserDisplayNameSearchFilter( p_displayNameSearchString, p_attemptToRunAsSearchUser);
			String l_searchContext= p_domain.getDN();
			SearchControls l_searchControls= getDefaultSearchControls();

			l_searchResultsEnum= searchDirSvc(l_searchFilter, l_searchContext, l_searchControls, p_attemptToRunAsSearchUser);
		} catch ( Exception l_ex ) {
			throwLdapExceptionIfAllowed(l_ex);
		}

		return l_searchResultsEnum;
    }

	/**
	 * Searches for users in an LDAP domain by username, display name and email,
	 * returning all user attributes and at most p_maxResults results (-1 for no limit).
	 */
	public static NamingEnumeration findUsers(String p_usernameSearchString,
											  String p_displayNameSearchString,
											  String p_emailSearchString,
											  Domain p_domain,
											  int p_maxResults,
											  boolean p_attemptToRunAsSearchUser)
		throws NoAccessibleLdapServerException, UnspecificLdapProblemException
	{
		if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23,
				"DirectoryServiceUtil.findUsers():462", "p_usernameSearchString: " + p_usernameSearchString +
				"   p_displayNameSearchString: " + p_displayNameSearchString +
				"   p_emailSearchString: " + p_emailSearchString +
				"   p_domain: " + p_domain.toString() );

		NamingEnumeration l_searchResultsEnum= null;

		try {
			String l_searchFilter= getUserSearchFilter( p_usernameSearchString, p_displayNameSearchString, p_emailSearchString, p_attemptToRunAsSearchUser );
			String l_searchContext= p_domain.getDN();
			SearchControls l_searchControls= getDefaultSearchControls();

			// Request all attributes of a user
			l_searchControls.setReturningAttributes(DirectoryServiceUser.getAllAttributeNamesForUser());

			// -1 means no limit. Otherwise the default count limit of 0, which JNDI treats as
			// unlimited, is replaced.
			if (p_maxResults!=-1) {
				l_searchControls.setCountLimit(p_maxResults);
			}

			l_searchResultsEnum= searchDirSvc(l_searchFilter, l_searchContext, l_searchControls, p_attemptToRunAsSearchUser);
		} catch (NoAccessibleLdapServerException l_nalse) {
			throw l_nalse;
		} catch ( Exception l_ex ) {
			throwLdapExceptionIfAllowed(l_ex);
		}

		return l_searchResultsEnum;
    }

	public static NamingEnumeration findGroupsUsingDisplayName(String p_groupNameSearchString,
															   Domain p_domain,
															   int p_maxResults,
															   boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException,
		       NoAccessibleLdapServerException
	{
		NamingEnumeration l_searchResultsEnum= null;
		String l_searchFilter= getGroupDisplayNameSearchFilter( p_groupNameSearchString );
		SearchControls l_searchControls= getDefaultSearchControls();
		if (p_maxResults!=-1) {
			l_searchControls.setCountLimit(p_maxResults);
		}
		l_searchResultsEnum= searchDirSvc(l_searchFilter, p_domain.getDN(), l_searchControls, p_attemptToRunAsSearchUser);
		return l_searchResultsEnum;
    }

	/**
	 * Convenience method, get's the attributes for a directory service object, if it can be found, for the specified DN.
	 */
	public static Attributes getObjectAttributes(String p_objectDN)
				throws WFSSecurityException
	{
		return getObjectAttributes( p_objectDN, null );

    }

	/**
	 * Convenience method, gets the specified attributes (or all, if null is passed)
	 * for a directory service object, if it can be found, for the specified DN.
	 */
	public static Attributes getObjectAttributes(String p_objectDN, String[] p_attrNamesToRetrieve )
				throws WFSSecurityException
	{
		Attributes	 		l_objectAttributes= null;
        InitialDirContext	l_dirCtx= null;

		if (p_objectDN==null) {
	     throw new UnspecificLdapProblemException("DirectoryServiceUtil:547");
		}

        try {

			l_dirCtx= getDirectoryContextForAdmin();

            if (l_dirCtx != null) {
				// Quote a DN containing "/" so it is not read as a composite name

				if (p_objectDN.indexOf("/")!=-1) {
					// A DN containing "/" is wrapped in double quotes, so JNDI does not split it
					// as a composite name.
					p_objectDN= "\"" + p_objectDN + "\"";
				}

				try {
					l_objectAttributes= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().getAttributes(p_objectDN, p_attrNamesToRetrieve, l_dirCtx) :
						l_dirCtx.getAttributes(p_objectDN, p_attrNamesToRetrieve);

				} catch ( javax.naming.InvalidNameException l_inex ) {
				    XSSLog.logException(0, "DirectoryServiceUtil:572", "InvalidNameException (" + p_objectDN + ")- please check configuration", l_inex);
					return null;

				} catch ( NamingException l_ne ) {
					// A DN with characters that cannot be escaped is reported as an invalid
					// object, and null is returned. Other naming errors go on to the outer
					// handler.
					if ( containsInvalidChars( p_objectDN ) ) {
						reportInvalidLDAPObject( "ObjectDN: " + p_objectDN );
						return null;
					} else {
						throw l_ne;
					}
				}

				if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil.getObjectAttributes():809",
						"Query LDAP for attributes {" + StringUtil.stringArrayToString(p_attrNamesToRetrieve, ",") + "} for object " + p_objectDN +
						" and received " + l_objectAttributes.size() + " attributes." );
            }
        } catch (NameNotFoundException l_nnfe) {
			// Not interested in warning on this; client can always check if result which came back is null.
			if ( XSSLog.m_bInfo ) XSSLog.logException(24, "DirectoryServiceUtil.getObjectAttributes():585",
                    "Object not found asking LDAP for attributes {" + StringUtil.stringArrayToString(p_attrNamesToRetrieve, ",") + "} for object " + p_objectDN + ".", l_nnfe);

        } catch (NamingException l_ex) {
			throwLdapExceptionIfAllowed(l_ex);

        } finally {
			try {
				if (l_dirCtx!=null) l_dirCtx.close();
			} catch (Exception l_e) {
				CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); // Exception trapped.
			}
			l_dirCtx= null;
        }
        return l_objectAttributes;
    }


	/**
	 * Returns the string value of the named attribute of the object with the given DN,
	 * or null if there is none or it is not a string.
	 */
	public static String getObjectAttr(String p_objectDN,
									   String p_attrName)
		throws UnspecificLdapProblemException
	{
        InitialDirContext	l_dirCtx= null;
		String	 			l_attrVal= null;
		String[] l_attrsToReturn= new String[]{ p_attrName };

        try {
			try {
				l_dirCtx= getDirectoryContextForAdmin();
				Attributes l_objectAttributes= null;

				try {
					l_objectAttributes= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().getAttributes(p_objectDN, l_attrsToReturn, l_dirCtx) :
						l_dirCtx.getAttributes(p_objectDN, l_attrsToReturn);
				} catch ( javax.naming.InvalidNameException l_inex ) {
				    XSSLog.logException(0, "DirectoryServiceUtil:638", "InvalidNameException (" + p_objectDN + ") - please check configuration", l_inex);
					return null;
				} catch ( NamingException l_ne ) {
					// A DN with characters that cannot be escaped is reported as an invalid
					// object, and null is returned. Other naming errors go on to the outer
					// handler.
					if ( containsInvalidChars( p_objectDN ) ) {
						reportInvalidLDAPObject( "ObjectDN: " + p_objectDN );
						return null;
					} else {
						throw l_ne;
					}
				}

				Attribute l_attr= l_objectAttributes.get(p_attrName);
				if (l_attr == null) {
					return null;
				}
				Object l_attrValObject= l_attr.get();
				if (l_attrValObject instanceof String) {
					l_attrVal= (String)l_attrValObject;
				} else {
					// Only string values are returned
					return null;
				}

			} finally {
				if (l_dirCtx!=null) l_dirCtx.close();
				l_dirCtx= null;
				l_attrsToReturn= null;
			}

        } catch (Exception l_ex) {
			throwLdapExceptionIfAllowed(l_ex);
        }

        return l_attrVal;
    }

	/**
	 * Returns a directory context bound with the application user DN and password.
	 */
    public static InitialDirContext getDirectoryContextForAdmin() throws WFSSecurityException, NoAccessibleLdapServerException
    {
		InitialDirContext l_adminContext= null;


		try {
			l_adminContext= getDirContext(Parameters.getLdapAppUserDN(),
										  Parameters.getLdapAppPassword());

		} catch(com.bridelin.security.api.AuthenticationException l_ae) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:635 - Failed to bind due to auth credentials; recheck the application DN and password.", l_ae);

		} catch(NoAccessibleLdapServerException l_nalse) {
			throw l_nalse;

		} catch(WFSSecurityException l_wse) {
			// Let this one go by
			throw l_wse;
		}

		return l_adminContext;

	}


    public static InitialDirContext getDirectoryContextForAdmin(Context p_context) throws WFSSecurityException, NoAccessibleLdapServerException
    {
		InitialDirContext l_adminContext= null;

		try {
			l_adminContext= getDirContext(Parameters.getLdapAppUserDN(),
										  Parameters.getLdapAppPassword(),
										  p_context);

		} catch(com.bridelin.security.api.AuthenticationException l_ae) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:657 - Failed to bind due to auth credentials; recheck the application DN and password.", l_ae);

		} catch(NoAccessibleLdapServerException l_nalse) {
			throw l_nalse;

		} catch(WFSSecurityException l_wse) {
			// Let this one go by
			throw l_wse;
		}

		return l_adminContext;

    }


	/**
	 * Does the appropriate thing, depending on whether we should attempt to connect to
	 * LDAP as "application user" or as "search user" (for webui searches only).
	 */
	public static InitialDirContext getAppropriateInitialDirContext(boolean p_attemptToRunAsSearchUser)
		throws NoAccessibleLdapServerException,
		       WFSSecurityException
	{
		if (p_attemptToRunAsSearchUser) {
			return getDirectoryContextForWebuiSearch();
		} else {
			return getDirectoryContextForAdmin();
		}
	}


	/**
	 * Returns all domains known to the system ordered by type: Active Directory root domains first,
	 * then user domains, then group domains, keeping the original order within each type.
	 */
    public static Domain[] getDomainsSortedByType( Context p_context )
		throws StorageServerException
	{
		Domain[] l_domains;
		try {
			l_domains= DomainImpl.getAllDomains();
		} catch ( WFSSecurityException p_ie ) {
			throw new StorageServerException("DirectoryServiceUtil:604", p_ie, p_context);
		}


		// With fewer than two domains there is nothing to sort.
		if ( l_domains.length < 2 ) return l_domains;

		// This stuff preserves the original ordering of each of the domain types
		List<Domain> l_rootDomains= new ArrayList<>(l_domains.length);
		List<Domain> l_userDomains= new ArrayList<>(l_domains.length);
		List<Domain> l_groupDomains= new ArrayList<>(l_domains.length);

		for ( int i=0; i < l_domains.length; i++ ) {
			if (l_domains[i].getType().equals("ACTIVE_DIR_ROOT_DOMAIN")) {
				l_rootDomains.add(l_domains[i]);
			} else if ( l_domains[i].getType().equals("USER_DOMAIN") || l_domains[i].getType().equals("DEFAULT_USER_DOMAIN") )  {
				l_userDomains.add(l_domains[i]);
			} else if ( l_domains[i].getType().equals("GROUP_DOMAIN") )  {
				l_groupDomains.add(l_domains[i]);
			} else {
				// "Domain type not known"
			    throw new StorageServerException("DirectoryServiceUtil:673  Domain type not known", p_context);
			}
		}

		// Root domains first, then the user domains, then the groups.
		int count= 0;
		if (l_rootDomains.size() > 0) {
			for ( int i=0; i < l_rootDomains.size(); i++ ) {
				l_domains[count]= l_rootDomains.get(i);
				count++;
			}
		}
		if (l_userDomains.size() > 0) {
			for ( int i=0; i < l_userDomains.size(); i++ ) {
				l_domains[count]= l_userDomains.get(i);
				count++;
			}
		}
		if (l_groupDomains.size() > 0) {
			for ( int i=0; i < l_groupDomains.size(); i++ ) {
				l_domains[count]= l_groupDomains.get(i);
				count++;
			}
		}

		return l_domains;
	}


	/**
	 * Returns an LDAP v3 context on the given server, trying up to the configured number of attempts
	 * to load one in a separate thread.
	 */
    public static InitialLdapContext getLdapContext(
			String p_serverURL,
			String p_serverPort,
			boolean p_useSSL,
			String p_appUserDN,
			String p_appPassword)
		throws javax.naming.AuthenticationException,
	           WFSSecurityException,
	           NamingException
    {
		InitialLdapContext 	l_initialLdapContext= null;

		// Will be set true if at least one connection succeeded in the loop
		// which determines how many connections are made to the Directory Service.
		boolean	l_connectSucceeded= false;

        //       Collect directory service access settings.
		Hashtable<String, String> l_env= getDirContextEnvironment(p_serverURL, p_serverPort, p_useSSL, p_appUserDN, p_appPassword);
		// Version 3 is requested because the paged, sort and virtual list view controls need it.
		l_env.put("java.naming.ldap.version", "3");

		// Each attempt runs in its own thread and is waited on for the configured number of
		// seconds. For example, 3 attempts of 5 seconds can block for up to 15 seconds.
		for(int i = 0; i < Parameters.getLdapMaxAttempts() && !l_connectSucceeded; i++) {
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(
				23, "DirectoryServiceUtil:919",
				"attempt #" + i + " -> new InitialLdapContext for " + p_appUserDN);

			InitialLdapContextLoaderThread l_thread = new InitialLdapContextLoaderThread(l_env);
			l_thread.start();

			// Give the thread the configured number of seconds to get the context
			try {
				// The configured seconds are converted to milliseconds for join. If the thread is
				// still running after the wait, this attempt is treated as failed.
				l_thread.join(Parameters.getLdapMaxAttemptSeconds()*1000);
			} catch(InterruptedException l_ie) {
				// Ignored; the thread state is checked below
			}
			Exception l_exception = null;

			//See if the thread returned with a connection
			if (l_thread.hasContextLoaded()) {
			    l_initialLdapContext = l_thread.getLoadedLdapContext();
				l_connectSucceeded = true;

			// If we didn't get a successful context, get the exception and see if we should exit.
			} else if (l_thread.hasThrownException()) {
			    l_exception = l_thread.getThrownException();
				if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil.getDirContext():677", l_exception.toString() );

				// We have an authentication exception, so kick out of here.
				if(l_exception instanceof javax.naming.AuthenticationException) {
				    throw new com.bridelin.security.api.AuthenticationException("DirectoryServiceUtil:788 " + l_exception.toString(), p_appUserDN, l_exception);
				} else if (l_exception instanceof NamingException && XSSLog.m_bInfo) {
					if (l_exception instanceof NamingException) {
						XSSLog.logException(24, "DirectoryServiceUtil:794", "attempt #"+i+ " to get a directory context failed with NamingException", l_exception);
					}
				}
			}
				}

		return l_initialLdapContext;
	}


    public static InitialDirContext getDirContext(
			String p_serverURL,
			String p_serverPort,
			boolean p_useSSL,
			String p_appUserDN,
			String p_appPassword)
		throws javax.naming.AuthenticationException,
	           WFSSecurityException
    {
		InitialDirContext l_initialDirContext= null;

		// Will be set true if at least one connection succeeded in the loop
		// which determines how many connections are made to the Directory Service.
		boolean	l_connectSucceeded= false;

        //       Collect directory service access settings.
		Hashtable l_env= getDirContextEnvironment(p_serverURL, p_serverPort, p_useSSL, p_appUserDN, p_appPassword);

		for(int i = 0; i < Parameters.getLdapMaxAttempts() && !l_connectSucceeded; i++) {
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(
				23, "DirectoryServiceUtil:831",
				"attempt #" + i + " -> new InitialDirContext for " + p_appUserDN);

			InitialDirContextLoaderThread l_thread = new InitialDirContextLoaderThread(l_env);
		    l_thread.start();

		    // Give the thread the configured number of seconds to get the context
		    try {
			l_thread.join(Parameters.getLdapMaxAttemptSeconds()*1000);
		    } catch(InterruptedException l_ie) {
			// Ignored; the thread state is checked below
		    }
		    Exception l_exception = null;

		    //See if the thread returned with a connection
		    if (l_thread.hasContextLoaded()) {
			l_initialDirContext = l_thread.getLoadedDirContext();
			l_connectSucceeded = true;

			// If we didn't get a successful context, get the exception and see if we should exit.
		    } else if (l_thread.hasThrownException()) {
			l_exception = l_thread.getThrownException();
				if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil.getDirContext():677", l_exception.toString() );

			// We have an authentication exception, so kick out of here.
				if(l_exception instanceof javax.naming.AuthenticationException) {
					throw new com.bridelin.security.api.AuthenticationException("DirectoryServiceUtil:862 " + l_exception.toString(), p_appUserDN, l_exception);
				} else if (l_exception instanceof NamingException && XSSLog.m_bInfo) {
					if (l_exception instanceof NamingException) {
						XSSLog.logException(24, "DirectoryServiceUtil:868", "attempt #"+i+ " to get a directory context failed with NamingException", l_exception);
					}
				}
			}
		}

	// This returns null when every attempt failed without an authentication error. Callers treat
	// null as the signal to fail over.
	return l_initialDirContext;
    }

	/**
	 * Attempts to bind to the specified ldap server.
	 * If the bind was successful, returns true; otherwise, returns false.
	 * The only reason for the throw condition is if the username and/or password are not valid.
	 **/
	public static boolean canAccess(LdapServer p_server)
		throws javax.naming.AuthenticationException
	{
		InitialDirContext l_dirContext;
		try {
			l_dirContext= DirectoryServiceUtil.getDirContext(
				p_server.getName(),
				Integer.toString(p_server.getPort()),
				p_server.isSSL(),
				Parameters.getLdapAppUserDN(),
				Parameters.getLdapAppPassword());

			if (l_dirContext==null) {
				return false;
			}

		} catch (WFSSecurityException l_wse) {
			// Connection problems count as not accessible. Only bad credentials propagate.
			return false;
		}

		return true;
	}

	/**
	 * Returns subtree search controls with no count limit and the configured time limit.
	 **/
	public static SearchControls getDefaultSearchControls()
    {
		SearchControls l_searchControls= new SearchControls();
			l_searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE); // Search for objects in the search context and below.
			l_searchControls.setCountLimit(0); // Return as many as possible
			l_searchControls.setDerefLinkFlag(false);

			// The configured limit is in seconds, and SearchControls expects milliseconds.
			l_searchControls.setTimeLimit(1000 * Parameters.getLdapSearchTimeLimit());


		return l_searchControls;
	}

	/**
	 * Convenience method; default search controls returning only the given attributes.
	 */
	public static SearchControls getSearchControls(String[] p_returningAttrNames)
    {
		SearchControls l_searchControls= getDefaultSearchControls();
		l_searchControls.setReturningAttributes(p_returningAttrNames);
		return l_searchControls;
	}

	public static String getDomainTypeDescription( String p_domainType )
	{
		MessageBundle l_msgBun= MessageBundleImpl.getDefaultAdminMessageBundle();
		if ( p_domainType.equals("DEFAULT_USER_DOMAIN") ) {
			return l_msgBun.getString("LDAP_DOMAIN_DEFAULT_USER_DOMAIN");
		} else if ( p_domainType.equals("USER_DOMAIN") ) {
			return l_msgBun.getString("LDAP_DOMAIN_USER_DOMAIN");
		} else if ( p_domainType.equals("GROUP_DOMAIN") ) {
			return l_msgBun.getString("LDAP_DOMAIN_GROUP_DOMAIN");
		} else if ( p_domainType.equals("ACTIVE_DIR_ROOT_DOMAIN") ) {
			return l_msgBun.getString("LDAP_DOMAIN_AD_FOREST_ROOT_TYPE");
		}

		return l_msgBun.getString("LDAP_DOMAIN_UNKNOWN_TYPE");
	}

	public static String m_className= "com.bridelin.storageServer.api.directoryService.DirectoryServiceUtil";

	// Page sizes for paged and virtual list view searches.
	private static final int ACTIVE_DIRECTORY_PAGE_SIZE= 1000;
	private static final int VIRTUAL_LIST_VIEW_PAGE_SIZE= 1000;

	/**
	 * Returns whether any LDAP integration is turned on.
	 */
	public static boolean isLdapOn() {
		// Type 0 means LDAP is off.
		return Parameters.getLdapType() != 0;
	}


	/**
	 * Returns a portion to be used in a filter when searching for LDAP users.
	 * For webui searches (p_attemptToRunAsSearchUser true) this is the webui restrict search subquery;
	 * otherwise an empty string is returned.
	 */
	public static String getLdapRestrictSearchSubQuery(boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException
	{
		if (p_attemptToRunAsSearchUser) {
			return getLdapWebuiRestrictSearchSubQuery();
		} else {
			return "";
		}
	}

	/**
	 * Returns a portion to be used in a filter when searching for users for LDAP web searches.
	 * This query will take care of the restrict search groups and any restrict query specified
	 * in the config parameters.
	 */
	public static String getLdapWebuiRestrictSearchSubQuery()
	    throws WFSSecurityException
	{
		try {
			String l_restrictSearchSubQueryByGroups= getLdapWebuiRestrictSearchSubQueryByGroups();
			String l_restrictSearchSubQueryFromParameter= Parameters.getLdapWebuiRestrictSearchSubQuery();

			String l_composedSubquery= getComposedSubQuery(l_restrictSearchSubQueryByGroups, l_restrictSearchSubQueryFromParameter);

			if ( XSSLog.m_bBridelinUserTrace ) {
			    XSSLog.log( 23, "DirectoryServiceUtil:1134", "The restrict search subquery by groups is " + l_restrictSearchSubQueryByGroups);
			    XSSLog.log( 23, "DirectoryServiceUtil:1135", "The restrict search subquery from parameter is " + l_restrictSearchSubQueryFromParameter);
			    XSSLog.log( 23, "DirectoryServiceUtil:1136", "The composed subquery is " + l_composedSubquery);
			}
			return l_composedSubquery;
		} catch (Exception l_e) {
			if (l_e instanceof WFSSecurityException) {
				throw (WFSSecurityException) l_e;
			} else {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1123", l_e);
			}
		}
	}

	/**
	 * Returns a portion to be used in a filter when searching for LDAP users, composed of the
	 * restrict access groups and the restrict access query from the config parameters.
	 * An empty string is returned if neither is set.
	 */
	public static String getLdapRestrictAccessSubQuery()
	    throws WFSSecurityException
	{
		try {
			String l_restrictAccessSubQueryByGroups = getLdapRestrictAccessSubQueryByGroups();
			String l_restrictAccessSubQueryFromParameter = Parameters.getLdapRestrictAccessSubQuery();
			return getComposedSubQuery(l_restrictAccessSubQueryByGroups, l_restrictAccessSubQueryFromParameter);
		} catch (Exception l_e) {
			if (l_e instanceof WFSSecurityException) {
				throw (WFSSecurityException) l_e;
			} else {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1032", l_e);
			}
		}
	}

	/**
	 * Returns all of the users in all of the domains.
	 */
	public static UserArray getAllLdapUsers()
		throws BridelinException
	{
		Domain[] l_userDomains= Domain.getUserDomains();
		UserArray l_users= new UserArray();

		for (int i=0; i<l_userDomains.length; i++) {
			boolean l_attemptToRunAsSearchUser= false;

			// Use a paged search if it is supported
			if (isPagedControlSupported()) {
				l_users.mergeUsers(performPagedSearchDirectoryServiceUsersInDomain( "*", "*", "*",
					 l_userDomains[i], -1, l_attemptToRunAsSearchUser));

			// Else if virtual list view supported, then use it.
			} else if (isVirtualListViewSupported()) {
				l_users.mergeUsers(performVirtualListViewSearchDirectoryServiceUsersInDomain( "*", "*", "*",
					 l_userDomains[i], -1, l_attemptToRunAsSearchUser));

			// Else if neither supported, just do regular search.
			} else {
				Context l_context= null;
				try {
					l_context= AdminUtil.getContextForAdmin("DirectoryServiceUtil:1015");
					l_users.mergeUsers(
						PrincipalManager.searchForUsers( "*", l_userDomains[i].getName(), "*", "*", -1, l_context));
				} finally {
					if (l_context != null) {
						l_context.rollbackContext();
					}
				}
			}
		}
		return l_users;
	}

	/**
	 * Returns the principal IDs, with their home directory names, of activated users
	 * that are no longer found in LDAP.
	 */
	public static PrincipalIDArray getOrphanedLdapUsers(Context p_context)
		throws BridelinException
	{
		ContextConfigData l_config= p_context.getContextConfigData();

		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);

		// Find all activated UserImpl objects in Idg database
		String[] l_idgUserPrincipalIDs = l_instance.getActivatedUserPrincipalIDs();

		// Find all valid Ldap Users
		UserArray l_ldapUserArray = getAllLdapUsers();

		UserBase[] l_ldapUsers= l_ldapUserArray.getUsers();
		// The set starts with every activated principal ID, and every ID found in LDAP is removed
		// from it.
		Set<String> l_orphans= new HashSet<>(Arrays.asList( l_idgUserPrincipalIDs ));

		// "l_orphans" initially contains all of the Idg User principalIDs, and we will remove the remaining ldap users from this set, leaving only true orphans
		for (int i=0; i < l_ldapUsers.length; i++)
		{
			String l_principalID = l_ldapUsers[i].getPrincipalID();
			l_orphans.remove(l_principalID);
		}

		// Keep only the orphans that cannot be found as users
		Set<String> l_realOrphans = new HashSet<>();
		for(Iterator l_iter= l_orphans.iterator(); l_iter.hasNext(); ) {
			String l_principalID = (String)l_iter.next();
			// Only IDs that findUser also cannot resolve are treated as orphans.
			UserBase l_user = PrincipalManager.findUser(l_principalID);
			if (l_user == null)
			{
				l_realOrphans.add(l_principalID);
			}
		}

		Map<String, String> l_principalIdAndHome = new HashMap<>();
		for(String l_principalId : l_realOrphans) {
			String l_homeDir = "";
			try {
				// An anonymous subclass is used to read the home directory name. On failure, the
				// entry is still kept with an empty home name.
				UserBase l_user = new UserBase(l_principalId){};
				l_homeDir = l_user.getHomeDirectoryName();
			} catch (BridelinException l_xe) {
				XSSLog.logException(25, "DirectoryServiceUtil:1075", l_xe);
				l_homeDir = "";
			}
			l_principalIdAndHome.put(l_principalId, l_homeDir);
		}
		// The flag tells whether the LDAP user query was stopped before completion.
		return new PrincipalIDArray(l_principalIdAndHome, l_ldapUserArray.wasQueryStopped());
	}

    /**
     * Checks if the provided delimiter uses only characters from the allowed ASCII set.
     */
	public static boolean isDelimiterValid(String p_delimiter) {

	    char[] l_delimiterChars = p_delimiter.toCharArray();
	    boolean l_delimiterValid = true;
	    for(int i = 0; i < l_delimiterChars.length; i++) {

		//There are no non-ASCII characters in the allowable set
		if(l_delimiterChars[i] >= 0x80) {
		    l_delimiterValid = false;
		} else if(!m_okDelimiterChars[l_delimiterChars[i]]) {
		    l_delimiterValid = false;
		}
	    }
	    return l_delimiterValid;
	}

    /**
     * Checks if the provided delimiter is composed of non-whitespace characters
     */
	public static boolean isDelimiterNonwhitespace(String p_delimiter) {

	    // A delimiter of only whitespace, or an empty one, is rejected.
	    if(p_delimiter.trim().equals("")) return false;
	    return true;
	}

	/**
	 * Composes a new subquery from the $p_subquery1 and $p_subquery2 ones
	 * according to the following rules:
	 *  - If $p_subquery1 is null or empty, the return value is $p_subquery2 (or "" if that is null)
	 *  - If $p_subquery2 is null or empty $p_subquery1 value is returned
	 *  - Otherwise, composes a new query by joining both subqueries with an &
	 *
	 * @param p_subquery1
	 * @param p_subquery2
	 * @return The composed query, or one of the existing ones if the other is null or empty
	 */
	public static String getComposedSubQuery(String p_subquery1, String p_subquery2) {

	    // For example, "(a)" and "(b)" give "(& (a) (b) )". "" and null give "". A null first
	    // argument with "(b)" gives "(b)".
	    if(p_subquery1 == null || p_subquery1.equals("")) {

			if(p_subquery2 == null) return "";

		return p_subquery2;
	    } else {
			if(p_subquery2 == null || p_subquery2.equals("")) {

			return p_subquery1;
		}
			else return "(& " + p_subquery1 + " " + p_subquery2 + " )";
		}
	}

    /** To the extent that ldap.restrictAccessGroupPrincipalID is being used,
        return boolean indicating whether this group contains the user p_userDN.
     */
	public static boolean doesRestrictAccessGroupContainUser(String p_userDN)
	    throws WFSSecurityException
	{
	    try {
		if (Parameters.getLdapRestrictAccessGroupPrincipalID() == null ||
		    Parameters.getLdapRestrictAccessGroupPrincipalID().equals("")) return true;

		Set<String> l_users = getRestrictAccessUserDNs();
		// DNs are compared in the same normalized form used to build the set: lower case with all
		// whitespace removed. For example, "CN=Ann Lee, O=Org" becomes "cn=annlee,o=org".
		return l_users.contains(removeExcessWhiteSpace(p_userDN.toLowerCase()));
	    } catch (WFSSecurityException l_wse) {
		throw l_wse;
	    } catch (Exception l_xe) {
		throw new UnspecificLdapProblemException("DirectoryServiceUtil:1080", l_xe);
	    }
	}

    /** To the extent that ldap.webuiRestrictSearchGroupPrincipalID is being used,
        return boolean indicating whether this group contains the user.
     */
	public static boolean doesRestrictSearchGroupContainUser(String p_userDN)
	    throws WFSSecurityException
	{
	    try {
		if (Parameters.getLdapWebuiRestrictSearchGroupPrincipalID() == null ||
		    Parameters.getLdapWebuiRestrictSearchGroupPrincipalID().equals("")) return true;

		Set<String> l_users = getWebuiRestrictSearchUserDNs();
		return l_users.contains(removeExcessWhiteSpace(p_userDN.toLowerCase()));
	    } catch (WFSSecurityException l_wse) {
		throw l_wse;
	    } catch (Exception l_xe) {
		throw new UnspecificLdapProblemException("DirectoryServiceUtil:1141", l_xe);
	    }
	}

    /** Return boolean indicating whether the user in question should be
        accessible.  The function bases this on the user's DN and whether
        the user is being accessed from the webui.

    */
	public static boolean isThisUserAllowed(DirectoryServiceUser p_user,
						boolean p_attemptToRunAsSearchUser)
	    throws WFSSecurityException
	{
	    if (p_user==null) {
		return false;
	    }

	    // With a members-of attribute configured, group restriction is applied in the LDAP filter,
	    // so every returned user is accepted here.
	    if (Parameters.getLdapAttributeNameForMembersOf()!=null &&
		!"".equals(Parameters.getLdapAttributeNameForMembersOf())) {
		return true;
	    }

	    //This is the "regular" way of checking group membership
	    if (!doesRestrictAccessGroupContainUser(p_user.getDN())) {
		return false;
	    }

	    //If running webui search, require webui search group membership.
	    if (p_attemptToRunAsSearchUser
		&& !doesRestrictSearchGroupContainUser(p_user.getDN())) {
		return false;
	    }

	    return true;
	}

    /** Return boolean indicating whether the user may be shown in a webui/webdav search.
     *  For search user runs with a group member attribute set, the user must be in the
     *  webui restrict search group unless the members-of attribute is set and inclusive.
     */
	public static boolean isUserAllowedInWebuiWebdavSearch(
		DirectoryServiceUser p_user,
		boolean p_attemptToRunAsSearchUser)
	    throws WFSSecurityException
	{
	    if (p_user==null) {
		return false;
	    }

		if (p_attemptToRunAsSearchUser) {
			    boolean l_groupMemberAttrNameExists= Parameters.getLdapGroupMemberAttrName()!=null &&
				!"".equals(Parameters.getLdapGroupMemberAttrName());
				if (l_groupMemberAttrNameExists) {
					boolean l_memberOfAttrNotExists= Parameters.getLdapAttributeNameForMembersOf()==null ||
				"".equals(Parameters.getLdapAttributeNameForMembersOf());
					// The search group is checked in memory unless the members-of attribute is set
					// and membership is inclusive, in which case the filter has already applied
					// it.
					if (!Parameters.isLdapMemberOfInclusive() || l_memberOfAttrNotExists) {
						return doesRestrictSearchGroupContainUser(p_user.getDN());
					}
				}
		}

	    return true;
	}

	/**
	 * Tries to read the DN passed in; if unsuccessful, it
	 * bubbles the exception up to the caller.
	 *
	 */
	public static void validateDomainDN(
		String p_objectDN,
		Context p_context)
		throws com.bridelin.security.api.AuthenticationException,
		       NoAccessibleLdapServerException,
		       WFSSecurityException
	{
		try {
		    InitialDirContext l_context = null;
		    try {
				l_context = getDirectoryContextForAdmin(p_context);

					String l_objectDN = p_objectDN;
					// A DN containing "/" is wrapped in double quotes, so JNDI does not split it
					// as a composite name.
					if (p_objectDN.indexOf("/")!=-1) {
					l_objectDN = "\"" + p_objectDN + "\"";
				}
				if (LdapTopQueriesTracker.ALLOW_LDAP_TRACKING) {
					LdapTopQueriesTracker.getInstance().getAttributes(l_objectDN, null, l_context);
				} else {
				    l_context.getAttributes(l_objectDN, null);
				}

			} finally {
				if (l_context!=null) {
					l_context.close();
				}
		    } // end of try

		} catch ( NamingException l_exNaming ) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:1194 - Could not locate domain distinguished name", l_exNaming);
		}
	}

	/**
	 * Tries to read the DN passed in on the given server; if unsuccessful, it
	 * bubbles the exception up to the caller.
	 */
	public static void validateDomainDN(
		String p_objectDN,
		String p_serverURL,
		String p_serverPort,
		boolean p_useSSL,
		String p_appUserDN,
		String p_appPassword)
		throws AuthenticationException,
		       NoAccessibleLdapServerException,
		       WFSSecurityException
	{
		try {
		    InitialDirContext l_context = null;

		    try {
				l_context = getDirContext(
					p_serverURL,
					p_serverPort,
					p_useSSL,
					p_appUserDN,
					p_appPassword);

				String l_objectDN = p_objectDN;
				if (p_objectDN.indexOf("/")!=-1) {
					l_objectDN = "\"" + p_objectDN + "\"";
				}

				if (LdapTopQueriesTracker.ALLOW_LDAP_TRACKING) {
					LdapTopQueriesTracker.getInstance().getAttributes(l_objectDN, null, l_context);
				} else {
				    l_context.getAttributes(l_objectDN, null);
				}

			} finally {
				if (l_context!=null) {
					l_context.close();
				}
		    } // end of try

		} catch ( NamingException l_exNaming ) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:1225 - Could not locate domain distinguished name", l_exNaming);
		}
	}


	/**
	 * Attempts to fail over to the next sequential server in the active directory server sequence.
	 * This routine fails over to every server in the list before going to sleep state.
	 */
	protected static void failOver(LdapServer p_currentlyActiveServer)
		throws WFSSecurityException,
		javax.naming.AuthenticationException
	{
		Context l_context= null;

		try {
			try {
			    l_context= AdminUtil.getContextForAdmin("LDAP Failover");

				if (LdapServerUtil.isSleeping()) {
					throw new NoAccessibleLdapServerException("LdapServerManager:149 - The LdapServerManager was unable to connect to any defined LDAP servers.");
				}

				LdapServer l_activeServer= LdapServerUtil.getActiveServer();
				// Fail-over is synchronized on the active server. If another thread has already
				// switched servers, the mismatch below makes this call return without acting.
				synchronized(l_activeServer) {
					if (!l_activeServer.equals(p_currentlyActiveServer)) {
						if (XSSLog.m_bInfo) XSSLog.log( 24,
									  "LdapServerManager.failOverNext():237",
									  "Attempted active server doesn't match the active server; fail-over aborted.");
						return;
					}

					LdapServer l_nextServer= LdapServerUtil.getNextSequenceServer(l_activeServer, l_context);
					// This walks the server sequence until it wraps back to the current server,
					// taking the first one that accepts a bind.
					while (!l_activeServer.equals(l_nextServer)) {
						if(canAccess(l_nextServer)) {
							// Active server is now this new one.
							LdapServerUtil.setActiveServer(l_nextServer);
							return;
						}
						l_nextServer= LdapServerUtil.getNextSequenceServer(l_nextServer, l_context);
					}

					// No server could be reached; go to sleep state.
					LdapServerUtil.setToSleeping();

					throw new NoAccessibleLdapServerException("LdapServerManager:188 - The LdapServerManager was unable to connect to any defined LDAP servers.");
				}

			} finally {
				// The admin context is only used for reading the server sequence, so it is rolled
				// back rather than committed.
				if (l_context!=null) {
					l_context.rollbackContext();
				}
			}

		} catch(WFSSecurityException l_wse) {
			throw l_wse;

		} catch(BridelinException l_xe) {
		    throw new UnspecificLdapProblemException("DirectoryServiceUtil:1316", l_xe);
		}
	}


	protected static InitialLdapContext getLdapContext(
			String p_userDN, String p_userPassword)
		throws WFSSecurityException,
		AuthenticationException,
		NoAccessibleLdapServerException
	{
		InitialLdapContext 	l_initialLdapContext= null;

		// In sleep state, this fails at once instead of trying every server again.
		if (LdapServerUtil.isSleeping()) {
			throw new LdapSleepStateException("DirectoryServiceUtil:1326 - The LdapServerManager is in sleep state; cannot connect to a directory server");
		}

		while (true) {
			LdapServer l_activeServer= null;
			try {
				l_activeServer = LdapServerManager.getActiveServer();
				if (l_activeServer==null) {
					throw new UnspecificLdapProblemException("DirectoryServiceUtil:1341 - No active LdapServer found");
				}

				l_initialLdapContext= getLdapContext(
					l_activeServer.getName(),
					Integer.valueOf(l_activeServer.getPort()).toString(),
					l_activeServer.isSSL(),
					p_userDN,
					p_userPassword);

				// A null context moves the active server forward through failOver, and the loop
				// then tries again. failOver throws when no server can be reached, which ends the
				// loop.
				if (l_initialLdapContext == null) {
					failOver(l_activeServer);
				} else {
					return l_initialLdapContext;
				}

			} catch(javax.naming.AuthenticationException l_ae) {
			    // The JNDI authentication failure is wrapped in the product's exception, which
			    // records the DN that was used.
			    throw new AuthenticationException("DirectoryServiceUtil:1355 " + l_ae.toString(), p_userDN, l_ae);

			} catch(WFSSecurityException l_wse) {
				throw l_wse;

			} catch(NamingException l_ne) {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1328", l_ne );

			} catch(BridelinException l_xe) {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1361", l_xe);
			}

		}

	}


	// Internal use only; use the one that accept a Context
	protected static InitialDirContext getDirContext(
			String p_userDN, String p_userPassword)
		throws WFSSecurityException,
		AuthenticationException,
		NoAccessibleLdapServerException
	{
		Context l_context= null;

		InitialDirContext l_initialDirContext= null;

		try {
			try {
				l_context= AdminUtil.getContextForAdmin("DirDvcUtil.getDirContext");
				l_initialDirContext= getDirContext(p_userDN, p_userPassword, l_context);

			} finally {
				if (l_context!=null) {
					l_context.rollbackContext();
				}
			}

		} catch(BridelinException l_xe) {
			// Known failure types keep their own type. Anything else is wrapped.
			if (l_xe instanceof WFSSecurityException){
				throw (WFSSecurityException)l_xe;

			} else if (l_xe instanceof AuthenticationException) {
				throw (AuthenticationException)l_xe;

			} else if (l_xe instanceof NoAccessibleLdapServerException) {
				throw (NoAccessibleLdapServerException)l_xe;

			} else {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1391", l_xe);
			}

		}

		return l_initialDirContext;
	}

	protected static InitialDirContext getDirContext(
			String p_userDN, String p_userPassword, Context p_context)
		throws WFSSecurityException,
		AuthenticationException,
		NoAccessibleLdapServerException
	{
		InitialDirContext l_initialDirContext= null;

		// In sleep state, this fails at once instead of trying every server again.
		if (LdapServerUtil.isSleeping()) {
			throw new LdapSleepStateException("DirectoryServiceUtil:1409 - The LdapServerManager is in sleep state; cannot connect to a directory server");
		}

		while (true) {
			LdapServer l_activeServer= null;
			try {
				l_activeServer = LdapServerUtil.getActiveServer(p_context);
				if (l_activeServer==null) {
					throw new UnspecificLdapProblemException("DirectoryServiceUtil:1424 - No active LdapServer found");
				}

				l_initialDirContext= getDirContext(
				l_activeServer.getName(),
				Integer.valueOf(l_activeServer.getPort()).toString(),
				l_activeServer.isSSL(),
				p_userDN,
				p_userPassword);

				// A null context moves the active server forward through failOver, and the loop
				// then tries again. failOver throws when no server can be reached, which ends the
				// loop.
				if (l_initialDirContext == null) {
					failOver(l_activeServer);
				} else {
					return l_initialDirContext;
				}

			} catch(javax.naming.AuthenticationException l_ae) {
			    throw new AuthenticationException("DirectoryServiceUtil:1438 " + l_ae.toString(), p_userDN, l_ae);

			} catch(WFSSecurityException l_wse) {
				throw l_wse;

			} catch(BridelinException l_xe) {
				throw new UnspecificLdapProblemException("DirectoryServiceUtil:1442", l_xe);
			}

		}

	}

	/**
	 * Handles an LDAP problem according to the runtime property
	 * "DirectoryServiceUtil.exceptionHandling": 0 throws it, 1 only logs it,
	 * any other value ignores it.
	 */
	private static void throwLdapExceptionIfAllowed( Exception p_ex )
		throws UnspecificLdapProblemException
	{
    	// The property selects the handling. 0, the default, throws. 1 logs the problem and
    	// returns. Any other value ignores it. With 1 or other values, callers go on and usually
    	// return null.
    	int l_exceptionHandling = RuntimeProperties.getInstance().getIntegerValue("DirectoryServiceUtil.exceptionHandling", 0);

		// Just throw the exception
		if (l_exceptionHandling == 0) {
			// The original exception is kept as the cause, and the message is empty.
			throw new UnspecificLdapProblemException("", p_ex);

		// Just write to the log file
		} else if (l_exceptionHandling == 1) {
			UnspecificLdapProblemException l_ulpe= new UnspecificLdapProblemException("Exception only logged, not thrown.", p_ex);
			XSSLog.logException(25, "DirectoryServiceUtil:1278", l_ulpe.getMessage(), p_ex);
		}
	}


	/**
	 * This routine consolidates the common code needed by the getDirContext methods to obtain
	 * an ldap environment settings object that is used for generating a DirContext.
	 */
	private static Hashtable<String, String> getDirContextEnvironment(
		String p_serverURL,
		String p_serverPort,
		boolean p_useSSL,
		String p_objectIdentifier,
		String p_objectSecurityCredentials)
	{
		Hashtable<String, String> l_dirContextEnv= new Hashtable<>();

		String l_completeDirSvcServerURL= "ldap://" + p_serverURL + ":" + p_serverPort;

		// Simple authentication with the given principal and credentials.
		l_dirContextEnv.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		l_dirContextEnv.put("java.naming.provider.url", l_completeDirSvcServerURL);
		l_dirContextEnv.put("java.naming.security.authentication", "simple");
		l_dirContextEnv.put("java.naming.security.principal", p_objectIdentifier);
		l_dirContextEnv.put("java.naming.security.credentials", p_objectSecurityCredentials);

		if ( Parameters.getLdapFollowReferrals() ) {
			l_dirContextEnv.put("java.naming.referral", "follow");
		} else {
			l_dirContextEnv.put("java.naming.referral", "ignore");
		}

		// Return objectGUID as a byte array.
		l_dirContextEnv.put("java.naming.ldap.attributes.binary", "objectGUID");

		// uses secure connection
		if (p_useSSL) {
			l_dirContextEnv.put("java.naming.security.protocol", "ssl");
		}

		return l_dirContextEnv;
	}

	/**
	 * Returns a directory context bound as the "search user".
     *
	 * Note that this method returns the "application user" context as a fallback, if the
	 * search user DN has not been set up.
	 */
	private static InitialDirContext getDirectoryContextForWebuiSearch()
		throws WFSSecurityException,
		       NoAccessibleLdapServerException
	{
		InitialDirContext l_adminContext= null;


		try {
			// If no search user DN is configured, the application user context is used instead.
			if (Parameters.getLdapWebuiSearchUserDN() != null &&
				!Parameters.getLdapWebuiSearchUserDN().equals("")) {
				l_adminContext= getDirContext(Parameters.getLdapWebuiSearchUserDN(),
											  Parameters.getLdapWebuiSearchPassword());
			} else {
				// Didn't set up the alternative, so just get the administrative one.
				l_adminContext= getDirectoryContextForAdmin();
			}

		} catch(com.bridelin.security.api.AuthenticationException l_ae) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:1504 - Failed to bind due to auth credentials; recheck the search DN and password.", l_ae);

		} catch(NoAccessibleLdapServerException l_nalse) {
			throw l_nalse;

		} catch(WFSSecurityException l_wse) {
			// Let this one go by
			throw l_wse;
		}

		return l_adminContext;

	}

	/**
	 * Builds the membership subquery from the webui restrict search group and its subgroups.
	 */
    private static String getLdapWebuiRestrictSearchSubQueryByGroups()
		throws WFSSecurityException,
		       NamingException,
	           BridelinException
    {
		return getMembershipSubquery(getWebuiRestrictSearchGroups());
	}

	private static String getLdapRestrictAccessSubQueryByGroups()
	    throws WFSSecurityException,
	        NamingException,
	        BridelinException
	{
		return getMembershipSubquery(getRestrictAccessGroups());
	}

	/**
	 * Returns an OR of (membersOfAttr=group) clauses for the given groups, or "" if there are
	 * no groups or no members-of attribute is configured.
	 */
	private static String getMembershipSubquery(Set<String> p_groups)
	    throws BridelinException
	{
		// This returns "" when no members-of attribute is configured. Group restriction then falls
		// to the in-memory DN sets instead of the filter.
		if ((Parameters.getLdapAttributeNameForMembersOf() == null ||
		    Parameters.getLdapAttributeNameForMembersOf().equals("")) ||
		    p_groups.isEmpty()) return "";

		StringBuffer l_subQuery = new StringBuffer();
		// An OR wrapper is added only for two or more groups. For example, groups g1 and g2 with
		// the attribute memberOf give "(| (memberOf=g1) (memberOf=g2) )", while g1 alone gives
		// "(memberOf=g1) ". Group DNs are appended as they are, without encoding.
		boolean l_multipleClauses = p_groups.size() > 1;
		if (l_multipleClauses) {
		    l_subQuery.append( "(| ");
		}
		Iterator l_iter = p_groups.iterator();
		while(l_iter.hasNext()) {
		    String l_group = (String) l_iter.next();
		    l_subQuery.append("(")
				.append(Parameters.getLdapAttributeNameForMembersOf())
				.append("=")
				.append(l_group)
				.append(") ");
		}
		if(l_multipleClauses) {
		    l_subQuery.append(")");
		}

		return l_subQuery.toString();
	}

	private static synchronized Set<String> getRestrictAccessGroups()
	    throws WFSSecurityException,
	        javax.naming.NamingException,
	        BridelinException
	{
		// The set is built once from the current parameters and cached until reload() clears it.
		if (m_ldapRestrictAccessGroups == null) {
		    m_ldapRestrictAccessGroups= generateSubGroupSet(Parameters.getLdapRestrictAccessGroupPrincipalID());
		}

		return m_ldapRestrictAccessGroups;
    }

	private static synchronized Set<String> getWebuiRestrictSearchGroups()
	    throws WFSSecurityException,
	    javax.naming.NamingException,
	    BridelinException
	{
		if (m_ldapWebuiRestrictSearchGroups == null) {
		    m_ldapWebuiRestrictSearchGroups= generateSubGroupSet(Parameters.getLdapWebuiRestrictSearchGroupPrincipalID());
		}

		return m_ldapWebuiRestrictSearchGroups;
    }

	private static Set<String> generateSubGroupSet(String p_groupID)
	    throws WFSSecurityException,
	        javax.naming.NamingException,
	        BridelinException
	{
		Set<String> l_groupSet = new HashSet<>();

		if (p_groupID == null ||
		    p_groupID.equals("")) return l_groupSet;

		String l_groupDN = DirectoryServicePrincipalUtil.getGroupDNFromPrincipal(p_groupID);
		if(l_groupDN != null ) {
		    l_groupSet.add(l_groupDN);
		    //If membershipInclusive is false, then we have to do the recursion ourselves.
		    if(!Parameters.isLdapMemberOfInclusive()) {
				// Subgroups are always read with the application user, whatever mode the caller
				// runs in.
				l_groupSet.addAll(readAllSubgroups(l_groupDN, false /* always with regular admin credentials */));
		    }
		}

		return l_groupSet;
    }

	/**
	 * Finds all subgroups of the specified group, recursively, in all group domains and returns their DNs.
	 */
	private static Set<String> readAllSubgroups(String p_groupDN,
												boolean p_attemptToRunAsSearchUser)
        throws WFSSecurityException,
               javax.naming.NamingException,
               BridelinException
	{
		Set<String> l_set = new HashSet<>();

		Domain [] l_domains = Domain.getGroupDomains();
		String l_searchFilter = getSubGroupSearchFilter(p_groupDN);

		if(l_searchFilter != null) {
		    SearchControls l_searchControls = getDefaultSearchControls();
		    NamingEnumeration l_searchResultsEnum = null;

		    //For each group domain do a search for subgroups
		    for(int i = 0; i < l_domains.length; i++) {
				String l_LDAPsearchContext= l_domains[i].getDN();
				l_searchResultsEnum= searchDirSvc(l_searchFilter, l_LDAPsearchContext, l_searchControls, p_attemptToRunAsSearchUser);
				while(l_searchResultsEnum.hasMore()) {
					//For each one we find, add the DN to the set, then recurse.
					SearchResult l_searchResult= (SearchResult)l_searchResultsEnum.next();
					String l_groupDN= getDNFromSearchResult(l_searchResult, l_LDAPsearchContext);
					l_set.add(l_groupDN);
					// Each subgroup found is searched again for its own subgroups, depth first.
					l_set.addAll( readAllSubgroups(l_groupDN, p_attemptToRunAsSearchUser) );
				}
		    }
		}

		return l_set;
	}

    /**
     * Builds the table of ASCII characters allowed in a delimiter.
     */
	private static boolean [] okDelimiterCharArray() {

	    // Each range below is half-open. For example, 0x30 to 0x3A allows the ten digits.
	    boolean [] l_okChars = new boolean[128];
	    for(int i = 0; i < 128; i++) {
		l_okChars[i] = false;
	    }
	    for(int i = 0x21 ; i < 0x22; i++) l_okChars[i] = true; //!
            for(int i = 0x23 ; i < 0x27; i++) l_okChars[i] = true; // #$%&
	    for(int i = 0x2A ; i < 0x2C; i++) l_okChars[i] = true; // *+
	    for(int i = 0x2D ; i < 0x2E; i++) l_okChars[i] = true; // -
	    for(int i = 0x30 ; i < 0x3A; i++) l_okChars[i] = true; // 0123456789
	    for(int i = 0x40 ; i < 0x41; i++) l_okChars[i] = true; // @
	    for(int i = 0x5E ; i < 0x60; i++) l_okChars[i] = true; // ^_
	    for(int i = 0x7C ; i < 0x7D; i++) l_okChars[i] = true; // |
	    for(int i = 0x7E ; i < 0x7F; i++) l_okChars[i] = true; // ~

	    return l_okChars;
	}

	private static byte[] parsePagedResultsResponseCookie(LdapContext l_context)
			throws NamingException {

		Control[] l_controls = l_context.getResponseControls();
		byte[] l_cookie = null;
		if (l_controls != null) {
			for (int i = 0; i < l_controls.length; i++) {
				if (l_controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) l_controls[i];
					l_cookie = prrc.getCookie();
				}
			}
		}
		// An absent cookie becomes an empty array, so the do-while in searchDirSvcUsersPaged ends
		// when the server sends no further cookie.
		return (l_cookie == null) ? new byte[0] : l_cookie;
	}

	/**
	 * Searches users of a domain with the paged results control.
	 */
    private static UserArray performPagedSearchDirectoryServiceUsersInDomain( String p_usernameCriteria,
												String p_displayNameCriteria,
												String p_emailCriteria,
												Domain p_domain,
												int p_maxResults,
												boolean p_attemptToRunAsSearchUser )
		throws WFSSecurityException
	{
		// Search LDAP directory tree for users matching the criteria specified
		List<UserBase> l_searchResultsVector= new ArrayList<>();

        boolean l_unlimited= (p_maxResults == -1);

		boolean	l_hasMoreResults= false;
		// One result more than p_maxResults is requested when the search is limited.
		int l_limit= l_unlimited? p_maxResults : p_maxResults + 1;

		try {
			int l_pageSize= ACTIVE_DIRECTORY_PAGE_SIZE;
			List<DirectoryServiceUser> l_usersFound= searchDirSvcUsersPaged( p_usernameCriteria,
							 p_displayNameCriteria, p_emailCriteria, p_domain, l_limit, l_pageSize );

			for (int i=0; i<l_usersFound.size(); i++) {
				l_searchResultsVector.add( l_usersFound.get(i) );
			}

		} catch (NoAccessibleLdapServerException l_nalse) {
			XSSLog.logException( 25, "DirectoryServicePrincipalManager:2008", "None of the defined LDAP Servers are accessible at the moment.  Fail-over was not possible.  Please check that the LDAP Servers are accessible and try again.", l_nalse );
			throw l_nalse;
		}

		DirectoryServiceUser[] l_users= new DirectoryServiceUser[ l_searchResultsVector.size() ];
		l_searchResultsVector.toArray(l_users);
		return new UserArray(l_users, l_hasMoreResults);
	}

	/**
	 * Searches users of a domain with the virtual list view control.
	 */
    private static UserArray performVirtualListViewSearchDirectoryServiceUsersInDomain( String p_usernameCriteria,
												String p_displayNameCriteria,
												String p_emailCriteria,
												Domain p_domain,
												int p_maxResults,
												boolean p_attemptToRunAsSearchUser )
		throws WFSSecurityException
	{
		// Search LDAP directory tree for users matching the criteria specified
		List<DirectoryServiceUser> l_searchResultsVector= new ArrayList<>();

        boolean l_unlimited= (p_maxResults == -1);

		boolean	l_hasMoreResults= false;
		// One result more than p_maxResults is requested when the search is limited.
		int l_limit= l_unlimited? p_maxResults : p_maxResults + 1;

		try {
			int l_pageSize= VIRTUAL_LIST_VIEW_PAGE_SIZE;
			Map<String, DirectoryServiceUser> l_usersFound= searchDirSvcUsersUsingVirtualListView( p_usernameCriteria,
							 p_displayNameCriteria, p_emailCriteria, p_domain, l_limit, l_pageSize );


			l_searchResultsVector.addAll( l_usersFound.values() );

		} catch (NoAccessibleLdapServerException l_nalse) {
			XSSLog.logException( 25, "DirectoryServicePrincipalManager:2008", "None of the defined LDAP Servers are accessible at the moment.  Fail-over was not possible.  Please check that the LDAP Servers are accessible and try again.", l_nalse );
			throw l_nalse;
		}

		DirectoryServiceUser[] l_users= new DirectoryServiceUser[ l_searchResultsVector.size() ];
		l_searchResultsVector.toArray(l_users);
		return new UserArray(l_users, l_hasMoreResults);
	}


	/**
	 * Returns a filter string which finds the user whose userid attribute matches the username,
	 * restricted by the restrict access subquery.
	 */
	private static String getDNUsernameSearchFilter(String p_username)
                 throws WFSSecurityException
	{
        String l_encodedUsername = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_username);

		// ldap.userObjectClass ---- inetOrgPerson
		// ldap.attrNameForUserid --- uid
		String l_LDAPSearchFilter= "(& (" +
											Parameters.getLdapObjectClassAttrName() +
											"=" +
											Parameters.getLdapUserObjectClass() +
											") " +
									"(" +
										Parameters.getLdapAttributeNameForUserid() +
									"=" +
										l_encodedUsername +
									") " +
									getLdapRestrictAccessSubQuery() +
									" )";

		return l_LDAPSearchFilter;
	}


	/**
	 * Returns a filter string which finds users matching the given username, display name
	 * and email search strings, restricted by the restrict access and restrict search subqueries.
	 */
	private static String getUserSearchFilter(
							String p_usernameSearchString,
							String p_displayNameSearchString,
							String p_emailSearchString,
							boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException
	{
		// For example ...
		// (&(objectClass=inetOrgPerson)(uid=gary*)(cn=*))
		String l_searchFilter= "";
		// ldap.userObjectClass
		String l_subFilter1= "(" + Parameters.getLdapObjectClassAttrName() + "=" + Parameters.getLdapUserObjectClass() + ")";
		String l_subFilter2= "";


		if (p_usernameSearchString!=null && !Parameters.getLdapAttributeNameForUserid().equals("")) {
		    String l_encodedUsernameSearchStr = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_usernameSearchString);

			l_subFilter2+= "(" + Parameters.getLdapAttributeNameForUserid() + "=" + l_encodedUsernameSearchStr + ")";
		}

		if (p_displayNameSearchString!=null && !Parameters.getLdapAttributeNameForUserDisplayName().equals("")) {
		    String l_encodedDisplayNameSearchStr = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_displayNameSearchString);

			l_subFilter2+= "(" + Parameters.getLdapAttributeNameForUserDisplayName() +
				"="	+ l_encodedDisplayNameSearchStr + ")";
		}

		// "*" for email is skipped, because a presence test would drop users that have no email
		// attribute.
		if (p_emailSearchString!=null && !p_emailSearchString.equals("*") && !Parameters.getLdapAttributeNameForUserEmail().equals("")) {
		    String l_encodedEmailSearchStr = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_emailSearchString);

			l_subFilter2+= "(" + Parameters.getLdapAttributeNameForUserEmail() +
				"="	+ l_encodedEmailSearchStr + ")";
		}


		// Compose the user restrict access and restrict web search queries
		l_subFilter2+= getComposedSubQuery(getLdapRestrictAccessSubQuery(),
										   getLdapRestrictSearchSubQuery(p_attemptToRunAsSearchUser));

		// For example, "(&(objectClass=person)(uid=ann*)(cn=*))" followed by any restrict
		// subquery.
		l_searchFilter= "(&" + l_subFilter1 + l_subFilter2 + ")";

		return l_searchFilter;
	}


	/**
	 * Returns a filter string which finds users only in certain restricted groups case
	 * in which the userid matches a user id attribute value.
	 */
    public static String getUserUserNameSearchFilter(String p_usernameSearchString, boolean p_attemptToRunAsSearchUser)
	    throws WFSSecurityException
	{
		//Simply compose restrictAccessSubQuery & restrictSearchSubquery
		String l_extraSubFilter = getComposedSubQuery(getLdapRestrictAccessSubQuery(),
												      getLdapRestrictSearchSubQuery(p_attemptToRunAsSearchUser));

		String l_encodedUsernameSearchStr = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_usernameSearchString);

		String l_searchFilter= "(& (" +
					Parameters.getLdapObjectClassAttrName() +
					"=" +
					Parameters.getLdapUserObjectClass() +
					") " +
				"(" +
					Parameters.getLdapAttributeNameForUserid() +
					"=" +
					l_encodedUsernameSearchStr +
					") " +
				l_extraSubFilter +
				")";

		return l_searchFilter;
	}

	/**
	 * Returns a filter string which finds users only in certain restricted groups case
	 * in which the display name matches a display name attribute value.
	 */
	private static String getUserDisplayNameSearchFilter(String p_displayNameSearchString,
														 boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException
	{
		//Simply compose restrictAccessSubQuery & restrictSearchSubquery
		String l_extraSubFilter = getComposedSubQuery(getLdapRestrictAccessSubQuery(),
												      getLdapRestrictSearchSubQuery(p_attemptToRunAsSearchUser));

		String l_encodedDisplayNameSearchStr = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_displayNameSearchString);
		String l_searchFilter= "(& (" +
					Parameters.getLdapObjectClassAttrName() +
					"=" +
					Parameters.getLdapUserObjectClass() +
					") " +
				"(" +
					Parameters.getLdapAttributeNameForUserDisplayName() +
					"=" +
					l_encodedDisplayNameSearchStr +
					") " +
				l_extraSubFilter +
				")";

		return l_searchFilter;
	}

	/**
	 * Returns a filter string which finds a user restricted to certain restricted groups case
	 * in which the uid matches a user by guid, dn or other uniquifier attribute.
	 */
	public static String getUserUniqueIdSearchFilter(String p_userUniqueID, boolean p_attemptToRunAsSearchUser)
		throws WFSSecurityException
	{
		String l_uniqueIDAttr = Parameters.getLdapUniqueUserValueAttributeName();
		String l_objectClassAttributeName = Parameters.getLdapObjectClassAttrName();
		String l_userObjectClass = Parameters.getLdapUserObjectClass();

		String l_userRestrictAccessSubquery = getLdapRestrictAccessSubQuery();
		String l_userRestrictSearchSubquery = getLdapRestrictSearchSubQuery(p_attemptToRunAsSearchUser);

		String l_userUniqueID = p_userUniqueID;
		// Properly encode the unique user ID to ensure any unsafe characters are turned to hex codes
		// Hex-encoding the user's guid will ruin the search, so if the guid attribute is chosen then do not ecode
		if( !(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueIDAttr)) &&
			(!DirectoryServicePrincipalUtil.isAttributeInteger(l_uniqueIDAttr)) ) {
		    l_userUniqueID = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(l_userUniqueID);
		}

		String l_searchFilter= "(& (" +
					l_objectClassAttributeName + "=" + l_userObjectClass + ") (" +
					l_uniqueIDAttr + "=" + l_userUniqueID + ") " +
					getComposedSubQuery(l_userRestrictAccessSubquery, l_userRestrictSearchSubquery) +
					" )";

		return l_searchFilter;
	}


	/**
	 * Returns a filter string which finds a group by a unique id attribute
	 */
	public static String getGroupUniqueIdSearchFilter(String p_groupUniqueID)
		throws WFSSecurityException
	{
		String l_uniqueIDAttr = Parameters.getLdapUniqueGroupValueAttributeName();
		String l_objectClassAttributeName = Parameters.getLdapObjectClassAttrName();
		String l_groupObjectClass = Parameters.getLdapGroupObjectClass();

		String l_groupUniqueID = p_groupUniqueID;
		// Properly encode the unique group ID to ensure any unsafe characters are turned to hex codes
		// Hex-encoding the guid will ruin the search, so if the guid attribute is chosen then do not ecode
		if(!(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueIDAttr)) &&
		   (!DirectoryServicePrincipalUtil.isAttributeInteger(l_uniqueIDAttr))) {
		    l_groupUniqueID = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(l_groupUniqueID);
		}

		String l_searchFilter= "(& (" +
					l_objectClassAttributeName + "=" + l_groupObjectClass + ") (" +
					l_uniqueIDAttr + "=" + l_groupUniqueID + ") )";

		return l_searchFilter;
	}


	public static String getGroupDisplayNameSearchFilter( String p_displayName)
    {
	    String l_encodedDisplayName = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_displayName);
		String l_searchGroupsSubQuery= Parameters.getLdapWebuiRestrictSearchGroupsSubQuery();

		String l_searchFilter= "(& (" +
									Parameters.getLdapObjectClassAttrName() +
									"=" +
									Parameters.getLdapGroupObjectClass() +
									") " +
								"(" +
									Parameters.getLdapGroupDisplayNameAttrName() +
									"=" +
									l_encodedDisplayName +
									") ";
        // The restrict search groups subquery is used only when it is non-blank, and it is wrapped
        // in parentheses.
        if (StringUtils.isNotBlank(l_searchGroupsSubQuery)) {
            l_searchFilter += "(" +
                                    l_searchGroupsSubQuery +
                              ")";
        }
        l_searchFilter += ")";

		return l_searchFilter;
	}

	private static String getSubGroupSearchFilter(String p_groupDN) {

		String searchFilter = null;

		String l_memberOfAttrName = Parameters.getLdapAttributeNameForMembersOf();
		// Without a members-of attribute there is no subgroup filter. readAllSubgroups then
		// returns an empty set.
		if(StringUtils.isNotBlank(l_memberOfAttrName)) {
		    String l_encodedGroupDN = DirectoryServicePrincipalUtil.encodeLDAPSearchStr(p_groupDN);

		    searchFilter = "(& (" +
			Parameters.getLdapObjectClassAttrName() + "=" + Parameters.getLdapGroupObjectClass() + ") (" +
			l_memberOfAttrName + "=" + l_encodedGroupDN + ") )";
		}

		return searchFilter;
	}

	/**
	 * Returns an LDAP context bound with the application user DN and password.
	 */
	private static InitialLdapContext getLdapContextForAdmin()
		throws WFSSecurityException,
			   NoAccessibleLdapServerException
   {
		InitialLdapContext l_adminContext= null;

		try {
			l_adminContext= getLdapContext(
				Parameters.getLdapAppUserDN(),
				Parameters.getLdapAppPassword());

		} catch(com.bridelin.security.api.AuthenticationException l_ae) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:2033 - Failed to bind due to auth credentials; recheck the application DN and password.", l_ae);

		} catch(NoAccessibleLdapServerException l_nalse) {
			throw l_nalse;

		} catch(WFSSecurityException l_wse) {
			// Let this one go by
			throw l_wse;
		}

		return l_adminContext;

	}


	/**
	 * Returns back a list of the results of a search, paged by the size of the specified p_pageSize.
	 */
	private static List<DirectoryServiceUser> searchDirSvcUsersPaged( String p_usernameSearchString,
		String p_displayNameSearchString, String p_emailSearchString,
		Domain p_domain, int p_maxResults, int p_pageSize
	)
		throws WFSSecurityException,
			NoAccessibleLdapServerException
	{
		NamingEnumeration 			l_searchResultsEnum= null;

		InitialLdapContext 					l_ldapContext= null;
		List<DirectoryServiceUser> l_searchResultsVector= null;

		try {

			String					l_searchFilter =
			getUserSearchFilter( p_usernameSearchString, p_displayNameSearchString, p_emailSearchString, false);
			String					l_searchContext= p_domain.getDN();

			SearchControls l_searchControls= getDefaultSearchControls();
			if (p_maxResults!=-1) {
				l_searchControls.setCountLimit(p_maxResults);
			}

			// The cookie is null for the first page; afterwards it is loaded from the
			// PagedResultsResponse control.
			byte[] l_cookie= null;

			l_searchResultsVector= new ArrayList<>();

			do {
				try {
					if (l_ldapContext == null) {
						l_ldapContext= getLdapContextForAdmin();

					}

					if (l_searchControls == null) {
						l_searchControls= getDefaultSearchControls();
					}

					Control l_pageControl= null;
					// The first page is requested without a cookie. Later pages pass the cookie
					// from the last response so the server continues where it stopped.
					if (l_cookie == null) {
						// First page handling requires this one ctor flavor with no cookie
						l_pageControl= new PagedResultsControl(p_pageSize, true);
					} else {
						// Else handle all other pages with this ctor using the cookie
						l_pageControl= new PagedResultsControl(p_pageSize, l_cookie, true);
					}

					// Set the page size and initialize the cookie
					l_ldapContext.setRequestControls( new Control[]{ l_pageControl } );


					l_searchResultsEnum= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().search(l_searchContext, l_searchFilter, l_searchControls, l_ldapContext) :
						l_ldapContext.search(l_searchContext, l_searchFilter, l_searchControls);

					SearchResult l_searchResult= null;
					while (l_searchResultsEnum.hasMoreElements()) {
						l_searchResult= (SearchResult)l_searchResultsEnum.next();
						DirectoryServiceUser l_dirSvcUser= convertSearchResultToUser( l_searchResult, p_domain);
						// Users are checked with p_attemptToRunAsSearchUser false, so only the
						// restrict access rules apply here, not the webui search group.
						if (l_dirSvcUser != null && isThisUserAllowed(l_dirSvcUser, false)) {
							l_searchResultsVector.add(l_dirSvcUser);
						}
					}


					// Gets the cookie from the paged results control
					l_cookie= parsePagedResultsResponseCookie(	l_ldapContext);
					if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(
						23, "DirectoryServiceUtil:2109",
						"PAGED LDAP Search Performed.  " +
						"Filter: " + l_searchFilter + "." +
						"   Context: " + l_searchContext);

		} catch(NameNotFoundException l_nnfe) {
		    XSSLog.logException(25, "DirectoryServiceUtil:2113", "Possible LDAP configuration error.  Name could not be resolved.", l_nnfe);
		    l_cookie= null;

				// Let this one go by
				} catch(WFSSecurityException l_wse) {
					throw l_wse;

				} catch(InvalidNameException l_ine) {
					throw new UnspecificLdapProblemException("DirectoryServiceUtil:2117", l_ine);

		} catch (NamingException l_ex) {
			XSSLog.logException( 25, "DirectoryServiceUtil:2122", l_ex);
			l_cookie= null;

		} catch (IOException l_ioe) {
			XSSLog.logException( 25, "DirectoryServiceUtil:2124", l_ioe);
			l_cookie= null;
				}
			} while (l_cookie != null && l_cookie.length != 0);

		} finally {
			// Close the context when we're done
			try {
					// The context is closed even when a page failed. Failures during close are
					// ignored.
					l_ldapContext.close();

				} catch (Exception l_ex) {
						CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex); // Exception trapped.
					}
			l_ldapContext= null;
		}


		return l_searchResultsVector;
	}

	/**
	 * Returns back the results of a search, keyed by DN, read with the virtual list view
	 * control in pages of the specified p_pageSize.
	 */
	private static Map<String, DirectoryServiceUser> searchDirSvcUsersUsingVirtualListView(
		String p_usernameSearchString, String p_displayNameSearchString,
		String p_emailSearchString,	Domain p_domain, int p_maxResults, int p_pageSize)
		throws WFSSecurityException,
			NoAccessibleLdapServerException
	{
		NamingEnumeration 			l_searchResultsEnum= null;

		InitialLdapContext 					l_ldapContext= null;
		Map<String, DirectoryServiceUser> l_searchResultsHash= null;

		try {

			String					l_searchFilter =
			getUserSearchFilter( p_usernameSearchString, p_displayNameSearchString, p_emailSearchString, false);
			String					l_searchContext= p_domain.getDN();

			SearchControls l_searchControls= getDefaultSearchControls();
			if (p_maxResults!=-1) {
				l_searchControls.setCountLimit(p_maxResults);
			}

			l_searchResultsHash= new HashMap<>();
			boolean l_keepSearching= true;
			// Virtual list view offsets start at 1.
			int l_targetOffset= 1;
			int l_subcounter= p_pageSize;

			// Context id returned by the server, sent back with the next request.
			byte[] l_contextId= null;

			try {
				while( l_keepSearching ) {
					if (l_ldapContext == null) {
						l_ldapContext = getLdapContextForAdmin();
					}

					if (l_searchControls == null) {
						l_searchControls = getDefaultSearchControls();
					}

					 // The virtual list view control is sent together with a sort control. Results
					 // are ordered by the userid attribute, and the flag marks the sort control as
					 // critical.
					 Control l_sortControl = new SortControl(
						new String[]{Parameters.getLdapAttributeNameForUserid()}, true);
				   // The target offset is 1-based. With a before count of 0 and an after count of
				   // p_pageSize - 1, each request returns at most p_pageSize entries: the target
				   // entry and the 999 after it for a page size of 1000. A list size of 0 leaves
				   // the server to use its own count.
				   VirtualListViewControl l_vlvControl = new VirtualListViewControl(l_targetOffset,
						0, 0, p_pageSize - 1, true);
					// The context ID from the previous response goes back with the next request.
					// It is null on the first pass.
					l_vlvControl.setContextID(l_contextId);

					// Request controls are set again on every pass so that each search carries the
					// current offset and context ID.
					l_ldapContext.setRequestControls(new Control[]{l_sortControl, l_vlvControl});

					l_searchResultsEnum= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().search(l_searchContext, l_searchFilter, l_searchControls, l_ldapContext) :
						l_ldapContext.search(l_searchContext, l_searchFilter, l_searchControls);

					Control[] l_controls= l_ldapContext.getResponseControls();
					if (l_controls != null) {
						for (Control l_control : l_controls) {
							if (l_control instanceof VirtualListViewResponseControl){
								VirtualListViewResponseControl vlv = (VirtualListViewResponseControl)l_control;
								// The context ID is kept only from a successful response. After
								// any other result code, the earlier ID is sent again.
								if (vlv.getResultCode() == 0) {
									l_contextId = vlv.getContextID();
								}
							}
						}
					}

					// The counter counts every returned entry, including users that are filtered
					// out. The next offset therefore advances by what the server sent, not by what
					// was kept.
					l_subcounter= 0;
					if (l_searchResultsEnum!=null) {
						while (l_searchResultsEnum.hasMoreElements()) {
							l_subcounter++;

							SearchResult l_searchResult= (SearchResult)l_searchResultsEnum.next();
							DirectoryServiceUser l_dirSvcUser= convertSearchResultToUser( l_searchResult, p_domain);

							// Keep allowed users, once per DN
							if (l_dirSvcUser != null && isThisUserAllowed(l_dirSvcUser, false) &&
								l_searchResultsHash.get(l_dirSvcUser.getDN()) == null) {
								l_searchResultsHash.put(l_dirSvcUser.getDN(), l_dirSvcUser);
							}
						}
						// A page shorter than the page size ends the loop. For example, with a
						// page size of 1000, a page of 1000 entries moves the offset from 1 to
						// 1001 and asks again, while a page of 400 stops the search.
						l_keepSearching= (l_subcounter >= p_pageSize);
						l_targetOffset+= l_subcounter;
					} else {
						l_keepSearching= false;
					}

					if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(
						23, "DirectoryServiceUtil:2205",
						"Virtual List View LDAP Search Performed.  " +
						"Filter: " + l_searchFilter + "." +
						"   Context: " + l_searchContext);
					}

		} catch(NoPermissionException l_npe) {
		    XSSLog.logException(25, "DirectoryServiceUtil:2209", "Insufficient permissions to perform action, please check configuration.", l_npe);

		} catch(NameNotFoundException l_nnfe) {
		    XSSLog.logException(25, "DirectoryServiceUtil:2212", "Possible LDAP configuration error.  Name could not be resolved.", l_nnfe);

				// Let this one go by
				} catch(WFSSecurityException l_wse) {
					throw l_wse;

				} catch(InvalidNameException l_ine) {
					throw new UnspecificLdapProblemException("Invalid name possibly for domain, please check configuration.", l_ine);

		} catch (NamingException l_ex) {
			XSSLog.logException( 25, "DirectoryServiceUtil:2221", l_ex);

		} catch (IOException l_ioe) {
			XSSLog.logException( 25, "DirectoryServiceUtil:2223", l_ioe);
				}

		} finally {
			// Close the context when we're done
			try {
					// The context is closed even when the search failed. Failures during close are
					// ignored.
					l_ldapContext.close();

				} catch (Exception l_ex) {
						CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex); // Exception trapped.
					}
			l_ldapContext= null;
		}


		return l_searchResultsHash;
	}


	/**
	 * Translate the users that come back when searching for users.
	 */
	private static DirectoryServiceUser convertSearchResultToUser(SearchResult p_searchResult, Domain p_domain)
		throws NamingException,
		WFSSecurityException
	{
		Attributes				l_userAttributes= null;
		Attribute				l_attribute= null;
		String                  l_principalID = null;
		String                  l_DN = null;
		String                  l_username = null;
		String                  l_displayName = null;

		l_DN= getDNFromSearchResult(p_searchResult, p_domain.getDN());

			Domain l_domain = DomainImpl.getUserDomainFromDN(l_DN);
			// Fall back to the searched domain
			if(l_domain == null) {
			    // The searched domain is used when the DN matches no user domain.
			    l_domain = p_domain;
			}

		l_userAttributes= p_searchResult.getAttributes();

		l_attribute= null;

		String l_uniqueUserAttrName=Parameters.getLdapUniqueUserValueAttributeName();

		if (!DirectoryServicePrincipalUtil.isUniqueAttributeDN( l_uniqueUserAttrName ) ) {
			l_attribute= l_userAttributes.get(l_uniqueUserAttrName);
			if (l_attribute==null) {
				// An entry without the unique attribute cannot get a principal ID and is skipped.
				return null;
			}

			if(DirectoryServicePrincipalUtil.isAttributeBinary(l_uniqueUserAttrName)) {
				// A binary unique attribute becomes a hex string principal ID.
				l_principalID = Hex.bytesToHex((byte[])l_attribute.get());
			} else {
				l_principalID = (String)l_attribute.get();
			}
			if (l_principalID==null || l_principalID.equals("")) {
				//Bogus user: even if search results return it, should not be allowed back.
				return null;
			}

		} else {
			// When the unique attribute is the DN, the upper-cased DN is the principal ID.
			l_principalID= l_DN.toUpperCase();
		}

		l_attribute= l_userAttributes.get( Parameters.getLdapAttributeNameForUserid() );
		if ( l_attribute != null ) {
		    l_username = (String)l_attribute.get();
		}

		l_attribute= l_userAttributes.get( Parameters.getLdapAttributeNameForUserDisplayName() );
		if ( l_attribute != null ) {
			l_displayName= (String)l_attribute.get();
		}

		Hashtable l_extraLdapAttrs= DirectoryServicePrincipalUtil.buildExtraAttributesHash( l_userAttributes );

		DirectoryServiceUser l_dirSvcUser = new DirectoryServiceUser( l_principalID, l_username,
										 l_displayName, l_domain, l_DN, l_extraLdapAttrs);

		return l_dirSvcUser;
	}


	/**
	 * Whether the server advertises the virtual list view control.
	 */
	private static boolean isVirtualListViewSupported() {
		Attribute l_attrSupported= getSupportedControls();

		if (l_attrSupported == null) {
			return false;
		}

		if (XSSLog.m_bBridelinUserTrace) XSSLog.log( 23, "DirectoryServiceUtil:2312", l_attrSupported.toString() );

		if (l_attrSupported.contains( "2.16.840.1.113730.3.4.9" )) {
			return true;
		}

		return false;
	}


	/**
	 * Whether the server advertises the paged results control.
	 */
	private static boolean isPagedControlSupported() {
		Attribute l_attrSupported= getSupportedControls();

		if (l_attrSupported == null) {
			return false;
		}

		if (XSSLog.m_bBridelinUserTrace) XSSLog.log( 23, "DirectoryServiceUtil:2417", l_attrSupported.toString() );

		if (l_attrSupported.contains( "1.2.840.113556.1.4.319" )) {
			return true;
		}

		return false;
	}


	/** @return	Attribute with all controls supported by the LDAP server.  Null on failure.
	 */
	private static Attribute getSupportedControls() {
		try {

			DirContext l_context= getDirectoryContextForAdmin();

			Attributes l_attrs= null;
			// The empty name reads the root entry, which lists the controls the server supports.
			l_attrs= LdapTopQueriesTracker.ALLOW_LDAP_TRACKING ? LdapTopQueriesTracker.getInstance().getAttributes("", new String[]{ "supportedcontrol" }, l_context) :
			    l_context.getAttributes("", new String[]{ "supportedcontrol" });

			return l_attrs.get( "supportedcontrol" );
	} catch ( NamingException | WFSSecurityException l_ex ) {
			XSSLog.logException(25, "DirectoryServiceUtil:2450", l_ex);
			// Any failure reads as "no controls supported", so the callers fall back to a plain
			// search.
			return null;
		}
	}

	/**
	 * Gets all the users that are members of the webui restrict search groups, as a set of normalized DNs.
	 */
	private static synchronized Set<String> getWebuiRestrictSearchUserDNs()
	    throws javax.naming.NamingException,
	    BridelinException
	{
		if (m_ldapWebuiRestrictSearchUsers == null) {
		    m_ldapWebuiRestrictSearchUsers= generateWebuiRestrictSearchUserDNs();
		}

		return m_ldapWebuiRestrictSearchUsers;
	}

    /** Uses the groups dns found in getWebuiRestrictSearchGroups to construct
        a Set of users that are members of those restricted search groups.
     */
    private static Set<String> generateWebuiRestrictSearchUserDNs()
	    throws BridelinException,
	        javax.naming.NamingException
    {
		if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil:2333",
			"Getting the users who are a member of the relevant (webui search) groups.");

		Set<String> l_users= new HashSet<>();

		// Iterate through the groups and add each of the usersDNs to the set.
		Set<String> l_groups= getWebuiRestrictSearchGroups();
		for(Iterator l_iter= l_groups.iterator(); l_iter.hasNext(); ) {
		    String l_groupDN= (String) l_iter.next();
		    if ( XSSLog.m_bBridelinUserTrace )
				XSSLog.log(23, "DirectoryServiceUtil:2340", "Getting the users who are a member of the following " +
				"group: " + l_groupDN);
		    String l_groupPrincipalID= DirectoryServicePrincipalUtil.getPrincipalIDForGroupDN(l_groupDN);

		    DirectoryServiceGroup l_group= (DirectoryServiceGroup)PrincipalManager.findGroup( l_groupPrincipalID);

		    String[] l_principalDNs= getMemberDNs( l_group );

		    for(int i= 0; i < l_principalDNs.length; i++ ) {
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil:2345",
				 "Got a principal: " + l_principalDNs[i]);

				// Normalize case and whitespace of the member DN for comparison.
			l_users.add( removeExcessWhiteSpace( l_principalDNs[i].toLowerCase() ));
		    }
		}

		return l_users;
    }

	/**
	 * Gets all the users that are members of the relevant groups
	 */
	private static synchronized Set<String> getRestrictAccessUserDNs()
	    throws javax.naming.NamingException,
	    BridelinException
	{
		if (m_ldapRestrictAccessUsers == null) {
		     m_ldapRestrictAccessUsers= generateRestrictAccessUserDNs();
		}

		return m_ldapRestrictAccessUsers;
	}

	private static Set<String> generateRestrictAccessUserDNs()
	    throws BridelinException,
	        javax.naming.NamingException
	{
		if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil:2361",
			"Getting the users who are a member of the relevant groups.");

		Set<String> l_users= new HashSet<>();

		// Iterate through the groups and add each of the usersDNs to the set.
		Set<String> l_groups= getRestrictAccessGroups();
		for(Iterator l_iter= l_groups.iterator(); l_iter.hasNext(); ) {
		    String l_groupDN= (String) l_iter.next();
		    if ( XSSLog.m_bBridelinUserTrace )
				XSSLog.log(23, "DirectoryServiceUtil:2368", "Getting the users who are a member of the following " +
				"group: " + l_groupDN);
		    String l_groupPrincipalID= DirectoryServicePrincipalUtil.getPrincipalIDForGroupDN(l_groupDN);

			DirectoryServiceGroup l_group= (DirectoryServiceGroup)PrincipalManager.findGroup( l_groupPrincipalID);
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log( 23, "FOO:BAR", "Found group: " + l_group.getDisplayName() );

		    String[] l_principalDNs= getMemberDNs( l_group );

		    for(int i= 0; i < l_principalDNs.length; i++ ) {
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceUtil:2374",
				 "Got a principal: " + l_principalDNs[i]);

				// Normalize case and whitespace of the member DN for comparison.
			l_users.add( removeExcessWhiteSpace( l_principalDNs[i].toLowerCase() ));
		    }
		}

		return l_users;
	}

	private static String removeExcessWhiteSpace(String p_dn) {
		// StringTokenizer's default delimiters are space, tab, newline, carriage return and form
		// feed. All of them are dropped, not only repeated ones, so "cn=Ann Lee" becomes
		// "cn=AnnLee". The comparison works only because both sides go through this method.
		StringTokenizer l_tokens = new StringTokenizer(p_dn);
		String l_result = "";
		while(l_tokens.hasMoreTokens()) {
		    l_result += l_tokens.nextToken();
		}
		return l_result;
	}

    /**
     * Routine to search all members of a group.<br>
     * @param p_group The group to search
     * @return A java.lang.String[] containing the DNs of the members
     * @exception WFSSecurityException
     */
    public static String [] getMemberDNs( DirectoryServiceGroup p_group )
		throws WFSSecurityException
	{
		List<String> l_members= new ArrayList<>();
		NamingEnumeration l_searchResultsEnum= null;
		SearchResult l_searchResult= null;
		try {
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceGRoup:260", "Getting members of " + p_group.getID() );
			String[] l_memberAtt= {Parameters.getLdapGroupMemberAttrName()};
			if ( XSSLog.m_bBridelinUserTrace ) XSSLog.log(23, "DirectoryServiceGRoup:265", "Getting members using " + l_memberAtt[0] );
			SearchControls l_searchControls= getDefaultSearchControls();

			l_searchControls.setReturningAttributes(l_memberAtt);

			// The group is located again by its display name under its domain.
			String l_searchFilter= getGroupDisplayNameSearchFilter( p_group.getDisplayName() );
			String l_searchContext= p_group.getDomain().getDN();

			l_searchResultsEnum= searchDirSvc(l_searchFilter, l_searchContext, l_searchControls, false);
			while (l_searchResultsEnum!=null && l_searchResultsEnum.hasMore()) {
				l_searchResult= (SearchResult)l_searchResultsEnum.next();
				// A group entry without the member attribute signals a wrong attribute name, so
				// this fails instead of returning no members.
				Attribute l_att= l_searchResult.getAttributes().get( Parameters.getLdapGroupMemberAttrName() );
				if (l_att==null) {
				throw new UnspecificLdapProblemException("DirectoryServiceGroup:266  Search result was not null, but " +
					"returned no attribute for group membership.  Please check that '" +
					Parameters.getLdapGroupMemberAttrName() + "' is the correct attribute name for group membership.");
			}
				NamingEnumeration l_enum= l_att.getAll();
				while (l_enum!=null && l_enum.hasMore()) {
					String l_dnNoSafe= (String)l_enum.nextElement();
					l_members.add( l_dnNoSafe );
				}
			}

		} catch(NamingException l_nex) {
			throw new UnspecificLdapProblemException("DirectoryServiceUtil:2429", l_nex);

		} catch(WFSSecurityException l_wse) {
			throw l_wse;

		} catch(BridelinException l_xe) {
		    throw new UnspecificLdapProblemException("DirectoryServiceUtil:2433", l_xe);
		}

		String[] l_return= new String[l_members.size()];
		l_members.toArray( l_return );

	return l_return;
    }

	/*
		Returns true if the string contains a double quote, or a backslash that is not followed by
		one of the characters that may be escaped: "#" " " "=" "+" "," ";" "<" ">"
	*/
	public static boolean containsInvalidChars( String p_string ) {
		// Null and empty strings count as valid.
		if (p_string == null || p_string.isEmpty()) {
			return false;
		}

		char[] l_okChars = { '#', ' ', '=', '+', ',', ';', '<', '>' };

		if (p_string.contains("\"")) {
			return true;
		} else if (p_string.contains("\\")) {
			char[] l_byteArray = p_string.toCharArray();
			for(int i=0; i<l_byteArray.length; i++) {
				// For example, "cn=a\,b" passes and "cn=a\x" is flagged. A backslash as the last
				// character is not flagged.
				if (l_byteArray[i]=='\\' && i<(l_byteArray.length-1) && !ArrayUtils.contains(l_okChars, l_byteArray[i+1])) {
					return true;
				}
			}
		}

		return false;
	}

	public static void reportInvalidLDAPObject( String p_uniqueID ) {
		MessageBundle l_msgBundle= MessageBundleImpl.getStorageServerMessageBundle( Parameters.getDefaultLanguage() );
		String l_message= l_msgBundle.getFormattedString( "XM_ERROR_INVALID_OBJECT_DETECTED_DETAILS", new Object[]{ p_uniqueID } );
		CriticalErrorReporterImpl.getInstance().reportCriticalError(21, l_message);
	}

	private static Set<String> m_ldapRestrictAccessGroups= null,
		                       m_ldapWebuiRestrictSearchGroups= null;

	private static Set<String> m_ldapRestrictAccessUsers= null,
		                       m_ldapWebuiRestrictSearchUsers= null;

    /**
     * The table is built once when the class is loaded.
     */
    private static final boolean [] m_okDelimiterChars = okDelimiterCharArray();

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/DirectoryServiceUtil.java#114 $");
    }
}
