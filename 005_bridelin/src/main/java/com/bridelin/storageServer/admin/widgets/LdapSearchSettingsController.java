/*
 * Saves the LDAP search settings submitted from an admin page into global parameters, inside one
 * server context that is committed on success and rolled back on any exception. The request's
 * "action" value picks one of three paths: setting the restrict-search group from the find-user
 * page, building a subquery from the wizard's attribute name and value, or saving the whole
 * settings form. Each setter reads the stored parameter and writes only when the submitted value
 * differs, so unchanged fields cause no writes. The setters in the settings path share the one
 * context, so a failure in any of them undoes the writes made before it.
 */
package com.bridelin.storageServer.admin.widgets;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.AllowableUnicodeLdapParameter;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.InternalAdminUtil;
import com.bridelin.storageServer.admin.StringParameter;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Admin page controller whose handle method applies the form and whose postMessages method reports
 * the result.
 */
public class LdapSearchSettingsController extends AdminUIController
{
	/**
	 * Gets an admin context for the caller's address, runs the setters for the chosen action, then
	 * commits; the catch blocks let only InternalException and AdminInputException leave
	 * unchanged.
	 */
	public void handle(HttpServletRequest p_req) throws AdminInputException, InternalException
	{
		try
		{
			Context l_context = null;
			// The context stays non-null until the commit succeeds, and the finally block uses
			// that to decide whether to roll back.
			try
			{
				l_context=AdminUtil.getContextForAdmin(p_req.getRemoteAddr());
				// A missing action defaults to "", which falls through to the full settings path.
				String l_action = ServletUtil.getStringParameter(p_req,"action","");
				if (l_action.equals(ACTION_RESTRICT_SEARCH_FROM_FIND_USER))
				{
					setSearchGroupFromFindUser(p_req, l_context);
				}
				else if ((l_action.equals(ACTION_RESTRICT_SEARCH_SUBQUERY_WIZARD))||(l_action.equals(ACTION_RESTRICT_SEARCH_GROUPS_SUBQUERY_WIZARD)))
				{
					setSearchSubqueryFromWizard(p_req, l_context);
				}
				else
				{
					// The settings path runs in this order; the credentials check can throw before
					// any other field is saved, and its writes are rolled back with the rest.
					setSearchUserDistinguishedNameAndPassword(p_req, l_context);
					setLdapSearchMode(p_req, l_context);
					setSearchTimeLimit(p_req, l_context);
					setSearchSubqueryFromSettings(p_req, l_context);
					setSearchGroupsSubqueryFromSettings(p_req, l_context);
					setSearchGroupFromSettings(p_req, l_context);
				}
				l_context.commitContext();
				// Clearing the reference after the commit keeps the finally block from rolling
				// back a committed context.
				l_context=null;
			}finally
			{
				if(l_context!=null)
				{
					// Reached when any exception, including an unchecked one such as a
					// NumberFormatException from a setter, is thrown after the context was
					// obtained.
					l_context.rollbackContext();
				}
			}
		}catch(InternalException l_ie)
		{
			// InternalException and AdminInputException are rethrown unchanged so they are not
			// wrapped by the BridelinException handler below.
			throw l_ie;
		}catch(AdminInputException l_aie)
		{
			throw l_aie;
		}catch(BridelinException l_xe)
		{
			// Any other BridelinException is wrapped as an InternalException.
			throw new InternalException("LdapSearchSettingsController:78",l_xe);
		}
	}


	/**
	 * Posts the success message unconditionally; it does not check whether any value actually
	 * changed.
	 */
	public void postMessages(HttpServletRequest p_req)
	{
		postSuccess(InternalAdminUtil.translateAdminString(p_req,"LDAP_SUCCESS_MOD_ATTRIBUTE_NAMES"),p_req);
	}

	/**
	 * Saves the search user DN and password only when at least one differs from the stored pair
	 * and the new pair passes validation.
	 */
	private static void setSearchUserDistinguishedNameAndPassword(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		if (XSSLog.m_bBridelinUserTrace) XSSLog.log(23,"LdapSearchSettingsController:80","Setting the search user distinguished name.");

		// First, get the user entered values
		String l_user=ServletUtil.getStringParameter(p_req,SEARCH_USER_PARAMETER,"");
		// Both fields default to "" when absent, so a missing field counts as an empty one.
		String l_password=ServletUtil.getStringParameter(p_req,SEARCH_PASSWORD_PARAMETER,"");

		// Next, get the current values from the db
		StringParameter l_userParam=(StringParameter)Parameters.getGlobalParameter(Parameters.LDAP_WEBUI_SEARCH_USER_DN);
		// The password comes from its own getter rather than from a StringParameter, and it is
		// compared to the submitted value as a plain string.
		String l_passwordParam=Parameters.getLdapWebuiSearchPassword();

		// If the new values don't equal the ones from the db, we'll try and
		// authenticate the user entered values.  If they are correct we'll
		// update the parameters.
		if(!l_user.equals(l_userParam.getValue()) || !l_password.equals(l_passwordParam))
		{
			// Validity holds in just two cases: both values are non-blank and authenticate, or
			// both are empty, which clears the stored credentials. One empty and one filled, or
			// whitespace-only values such as "  ", leave it false.
			boolean l_valid = false;

			// Check the user entered values
			try
			{
				if ( StringUtils.isNotBlank(l_user) && StringUtils.isNotBlank(l_password ))
				{
					l_valid = DirectoryServiceUtil.authenticateUser(l_user, l_password);
				}
				else if ( StringUtils.isEmpty(l_user) && StringUtils.isEmpty(l_password))
				{
					l_valid = true;
				}
			}catch(Exception l_e)
			{
				// Any exception from authentication is logged and swallowed, leaving l_valid
				// false, so it reaches the admin as an incorrect-credentials input error.
				XSSLog.logException(37,"LdapSearchSettingsController:127",l_e);
			}

			if(!l_valid)
			{
				// This exception propagates out of handle before the commit, so the context is
				// rolled back.
				throw new AdminInputException("LdapSearchSettingsController:128","USERNAME_OR_PASSWORD_INCORRECT_SEARCH_USER",new String[]{l_user,l_password},p_context);
			}
			else
			{
				// The username and password were good.  Now we'll check to see if
				// we should update the parameters.
				if(!l_user.equals(l_userParam.getValue()))
				{
					// The DN and password are compared separately, so only the value that changed
					// is written.
					l_userParam.setParameterValue(l_user,p_context);
				}
				if(!l_password.equals(l_passwordParam))
				{
					Parameters.setLdapWebuiSearchPassword(l_password,p_context);
				}
			}
		}
	}

	/**This method sets the search type parameter
	*@param p_req the servlet request
	*@param p_context the server context to use for this method
	*@throws AdminInputException if there is an error
	*@throws InternalException if there is an error
	*@throws BridelinException if there is an error
	*/
	private static void setLdapSearchMode(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
			IntegerParameter l_param=(IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_SEARCH_TYPE);
			// A value that is not an integer makes Integer.parseInt throw; for example "2" against
			// a stored 2 writes nothing, while a missing value against a stored 2 writes 1.
			String l_newParamStringValue=ServletUtil.getStringParameter(p_req,SEARCH_TYPE_PARAMETER,null);
			// Defaults to 1 when no search type was submitted
			int l_newParamValue=(l_newParamStringValue==null)?1:Integer.parseInt(l_newParamStringValue);
			int l_oldParamValue=l_param.getIntValue();
			if(l_newParamValue!=l_oldParamValue)
			{
				l_param.setIntValue(l_newParamValue,p_context);
			}
	}

	/**
	 * Unlike the search mode, a missing time limit leaves the stored value untouched instead of
	 * applying a default.
	 */
	private static void setSearchTimeLimit(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
			IntegerParameter l_param=(IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_SEARCH_TIME_LIMIT);
			String l_newParamStringValue=ServletUtil.getStringParameter(p_req,SEARCH_TIME_LIMIT_PARAMETER,null);
			if(l_newParamStringValue!=null)
			{
				// A non-integer value throws here and rolls back the context.
				int l_newParamValue=Integer.parseInt(l_newParamStringValue);
				int l_oldParamValue=l_param.getIntValue();
				if(l_newParamValue!=l_oldParamValue)
				{
					l_param.setIntValue(l_newParamValue,p_context);
				}
			}
	}

	/**
	 * The submitted subquery is trimmed, and a missing field becomes "", so an empty form field
	 * clears a stored subquery.
	 */
	private static void setSearchSubqueryFromSettings(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		AllowableUnicodeLdapParameter l_param=(AllowableUnicodeLdapParameter)Parameters.getGlobalParameter(Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY);
		String l_newValue=ServletUtil.getStringParameter(p_req,RESTRICT_SEARCH_SUBQUERY_PARAMETER,"").trim();
		String l_oldValue=l_param.getValue();
		if(!l_newValue.equals(l_oldValue))
		{
			l_param.setParameterValue(l_newValue,p_context);
		}
	}

	/**
	 * Same rule as the search subquery, applied to the groups subquery parameter.
	 */
	private static void setSearchGroupsSubqueryFromSettings(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		AllowableUnicodeLdapParameter l_param=(AllowableUnicodeLdapParameter)Parameters.getGlobalParameter(Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY);
		String l_newValue=ServletUtil.getStringParameter(p_req,RESTRICT_SEARCH_GROUPS_SUBQUERY_PARAMETER,"").trim();
		String l_oldValue=l_param.getValue();
		if(!l_newValue.equals(l_oldValue))
		{
			l_param.setParameterValue(l_newValue,p_context);
		}
	}


	/**
	 * Builds a single attribute=value filter from the wizard and stores it in the parameter chosen
	 * by the action.
	 */
	private static void setSearchSubqueryFromWizard(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		// The default branch is not reached from handle, which calls this method only for the two
		// wizard actions.
		String l_action = ServletUtil.getStringParameter(p_req,"action","");
		int l_paramter = 0;
		switch(l_action)
		{
			case ACTION_RESTRICT_SEARCH_SUBQUERY_WIZARD:
				l_paramter = Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY;
				break;
			case ACTION_RESTRICT_SEARCH_GROUPS_SUBQUERY_WIZARD:
				l_paramter = Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY;
				break;
			default:
				throw new AdminInputException("LdapSearchSettingsController:215", "Unexpected action type", p_context);

		}


		String l_attributeName = ServletUtil.getStringParameter(p_req,"attributeName","");
		String l_attributeValue = ServletUtil.getStringParameter(p_req,"attributeValue","");

		// For attributeName "ou" and attributeValue "Sales" this gives "(ou=Sales)"; the previous
		// subquery is replaced, not combined.
		String l_subQuery = "(" +l_attributeName + "=" + l_attributeValue + ")";

		// The parameter id chosen by the switch decides which subquery is overwritten.
		AllowableUnicodeLdapParameter l_param=(AllowableUnicodeLdapParameter)Parameters.getGlobalParameter(l_paramter);
		String l_oldValue=l_param.getValue();

		if(!l_subQuery.equals(l_oldValue))
		{
			l_param.setParameterValue(l_subQuery,p_context);
		}
	}

	/**
	 * An empty group field keeps the stored group, so only the "no restriction" option can clear
	 * it.
	 */
	private static void setSearchGroupFromSettings(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		StringParameter l_param=(StringParameter)Parameters.getGlobalParameter(Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUP);
		String l_newParamValue=ServletUtil.getStringParameter(p_req,RESTRICT_SEARCH_GROUP_PARAMETER,"");
		if(l_newParamValue.equals("")) l_newParamValue=l_param.getValue();

		//If user selected 'no restriction' option from combo box, clear the field
		String l_selectValue = ServletUtil.getStringParameter(p_req,SELECT_RESTRICT_SEARCH_GROUP,null);
		// The select option takes precedence over any group text submitted in the same request.
		if(l_selectValue!=null&&l_selectValue.equals(OPTION_RESTRICT_SEARCH_GROUP_NONE))
		{
			l_newParamValue="";
		}

		if(!l_newParamValue.equals(l_param.getValue()))
		{
			l_param.setParameterValue(l_newParamValue,p_context);
		}
	}

	/**
	 * Same as the settings version without the "no restriction" check, so this path can set the
	 * group but never clear it.
	 */
	private static void setSearchGroupFromFindUser(HttpServletRequest p_req,Context p_context) throws AdminInputException, InternalException, BridelinException
	{
		StringParameter l_param=(StringParameter)Parameters.getGlobalParameter(Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUP);
		String l_newParamValue=ServletUtil.getStringParameter(p_req,RESTRICT_SEARCH_GROUP_PARAMETER,"");
		if(l_newParamValue.equals("")) l_newParamValue=l_param.getValue();
		if(!l_newParamValue.equals(l_param.getValue()))
		{
			l_param.setParameterValue(l_newParamValue,p_context);
		}
	}

	/**
	 * Request parameter names read from the settings form.
	 */
	public static final String SEARCH_USER_PARAMETER = "WebuiSearchUserDN";
	public static final String SEARCH_PASSWORD_PARAMETER= "WebuiSearchPassword";
	public static final String SEARCH_TYPE_PARAMETER = "SearchType";
	public static final String SEARCH_TIME_LIMIT_PARAMETER = "SearchTimeLimit";
	public static final String RESTRICT_SEARCH_GROUP_PARAMETER = "WebuiRestrictSearchGroup";
	public static final String RESTRICT_SEARCH_SUBQUERY_PARAMETER = "WebuiRestrictSearchSubquery";
	public static final String SELECT_RESTRICT_SEARCH_GROUP = "WebuiRestrictSearchGroupSelect";
	public static final String OPTION_RESTRICT_SEARCH_GROUP_NONE = "WebuiRestrictSearchGroupNone";
	/**
	 * Action values checked by handle and by the wizard switch.
	 */
	public static final String ACTION_RESTRICT_SEARCH_FROM_FIND_USER = "FromFindUser";
	public static final String ACTION_RESTRICT_SEARCH_SUBQUERY_WIZARD = "WebuiRestrictSearchSubqueryWizard";

	public static final String RESTRICT_SEARCH_GROUPS_SUBQUERY_PARAMETER = "WebuiRestrictSearchGroupsSubquery";
	public static final String ACTION_RESTRICT_SEARCH_GROUPS_SUBQUERY_WIZARD = "WebuiRestrictSearchGroupsSubqueryWizard";

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/widgets/LdapSearchSettingsController.java#22 $"); }
}
