package com.bridelin.storageServer.admin;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.HashMap;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/****************************************************************************
** AdminReqHandler executes actions associated with administration.
*****************************************************************************/
public class AdminReqHandler
{

	//---------------------------------------------------------------------------
	//	V A R I A B L E S
	//---------------------------------------------------------------------------

	////
	//// CONSTANTS
	////
	private static String DIRSVC_PRINCIPALMANAGER  = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";
	private static String DIRSVC_SESSIONMANAGER    = "com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";
	private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";
	private static String STANDARD_SESSIONMANAGER   = "com.bridelin.security.api.SessionManagerBase";

	private HashMap m_parameters = new HashMap();

	//---------------------------------------------------------------------------
	//	U S E R   M O D E L   S E T T I N G S
	//---------------------------------------------------------------------------

	/****************************************************************************
	** setLdapUserImpl modifies appropriate global parameters.  It only sets
	** the parameters if it needs to, so it can safely be called multiple times.
	****************************************************************************/
	public static void setLdapUserImpl(Context p_context)
	throws BridelinException
	{
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

		//--- user lifecycle
		PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
		// This guard is what lets the method be called repeatedly: the parameters and module are
		// only rewritten when the preferred manager is not yet the directory service one.
		if(!(l_instance instanceof DirectoryServicePrincipalManager))
		{
			Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
			l_userClass.setParameterValue(DIRSVC_PRINCIPALMANAGER, p_context);
			// A protected module keeps its own principal and session manager; only the global
			// parameters change for it.
			if(!l_module.getProtected())
				l_module.setPrincipalManager(DIRSVC_PRINCIPALMANAGER, p_context);

			//--- http session lifecycle
			Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
			l_sessionClass.setParameterValue(DIRSVC_SESSIONMANAGER, p_context);
			if(!l_module.getProtected())
				l_module.setSessionManager(DIRSVC_SESSIONMANAGER, p_context);
			
		}

		// Runs even when the directory service managers were already set, so every call clears the
		// session table and logs out all HTTP sessions.
		clearSessionTable(p_context);
	}

	/****************************************************************************
	** clearSessionTable is an internal utility function that will attempt to clear
	** session based userdata when the user model has been changed.
	****************************************************************************/
	private static void clearSessionTable(Context p_context) throws StorageServerException
	{
		JDBCConnection l_dbcon = null;
		try
		{
			// Throws ClassCastException unless the context is a ContextImpl; only
			// InternalException is caught and rewrapped below.
			l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			// The lookup key is the name STANDARD_SESSIONMANAGER holds, so the session rows are
			// cleared through the SQL session factory whatever session manager the user model now
			// names.
			SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.SessionManagerBase");
			l_sessionFactorySql.deleteAllSessionRows(l_dbcon);
		} catch (InternalException l_ie) {
			throw new StorageServerException(l_ie.getMessage(), l_ie, p_context);
		}
	}


	/*************************************************************************
	** setStandardUserImpl sets Bridelin software to use the standard user
	** implentation.  Must be called in an existing context.
	****************************************************************************/
	private void setStandardUserImpl(Context p_context)
	throws BridelinException
	{
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

		Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
		IntegerParameter l_ldapType = (IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// LDAP type 0 marks the built-in user model; isLifecycleClassValid treats 0 as always
		// valid and skips instantiating the class.
		l_ldapType.setIntValue(0, p_context);
		l_userClass.setParameterValue(STANDARD_PRINCIPALMANAGER, p_context);

		if(!l_module.getProtected())
			l_module.setPrincipalManager(STANDARD_PRINCIPALMANAGER, p_context);

		Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
		l_sessionClass.setParameterValue(STANDARD_SESSIONMANAGER, p_context);
		if(!l_module.getProtected())
			l_module.setSessionManager(STANDARD_SESSIONMANAGER, p_context);

		//--- delete the stored domain data
		LdapAdminHandler.deleteAllDomains(p_context);

		// Sessions are cleared last, after the domains are deleted, so no session survives that
		// was made under the previous user model.
		clearSessionTable(p_context);
	}


	/*************************************************************************
	** dispatchUserModelWizard handles the target chosen on the user model
	** start page.  If the built-in user model was chosen, the standard user
	** implementation is set.  The LDAP settings given by the user are then
	** kept in the parameter map.
	****************************************************************************/
	private void dispatchUserModelWizard(HttpServletRequest p_req, Context p_context)
	throws AdminInputException, BridelinException
	{
		String l_target = ServletUtil.getStringParameter(p_req, "target", null);
		if (l_target == null)
			throw new StorageServerException("AdminReqHandler:2480 - No target given from user model start page.", p_context);

		// Only this target switches to the built-in model; for any other target the LDAP form
		// values are still read and kept in m_parameters for the next wizard page.
		if (l_target.equals("usermodel_wizard_showbuiltinusermodel.jsp"))
			setStandardUserImpl(p_context);

		String l_serverURL = ServletUtil.getStringParameter(p_req, "ServerURL", "");
		String l_serverPort = ServletUtil.getStringParameter(p_req, "ServerPort", "389");
		boolean l_useSSL = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN = ServletUtil.getStringParameter(p_req, "AppUserDN", "");
		String l_appPassword = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_domainDN = ServletUtil.getStringParameter(p_req, "domainDN", "");

		// if the string parameter map does not exist create it.
		if(m_parameters == null) {
			m_parameters = new HashMap();
		}
        m_parameters.put("ServerURL", l_serverURL);
        m_parameters.put("ServerPort", l_serverPort);
        m_parameters.put("SSLFlag", l_useSSL ? "true" : "false");
        m_parameters.put("AppUserDN", l_appUserDN);
        // The bind password is kept in plain text in this instance's map, alongside the other form
        // values.
        m_parameters.put("AppPassword", l_appPassword);
        m_parameters.put("domainDN", l_domainDN);
	}

	/*************************************************************************
	** PRIVATE METHOD:  setCustomUserModel is responsible for validating the
	** custom user data and then setting the appropriate parameters so that the
	** system will reasonably start.  Note, since each implmentation will fail
	** in a different matter.  It is the responsibility of the implementation
	** to give us pretty error messages if  it can/should.  If something bad
	** happens during instantiation/startup, it is the responsibility of the
	** custom classes to throw proper BridelinExceptions (it should be pretty).
	****************************************************************************/
	private void setCustomUserModel(HttpServletRequest p_req, Context p_context) throws AdminInputException, BridelinException
	{
		String l_principalManagerClass = ServletUtil.getStringParameter(p_req, "PrincipalManagerClass", null);
		String l_sessionManagerClass = ServletUtil.getStringParameter(p_req,  "SessionManagerClass", null);
		String l_useLdapFlag = ServletUtil.getStringParameter(p_req, "UseLdap", null);

		// Verify the classes are not null
		if (l_principalManagerClass == null || l_sessionManagerClass == null || l_useLdapFlag == null)
			throw new AdminInputException("AdminReqHandler:2507", "USERMODEL_CUSTOM_EMPTY_CLASS", p_context);

		// Verify we don't set directory service or standard
		if ((l_principalManagerClass.equals(DIRSVC_PRINCIPALMANAGER) || l_principalManagerClass.equals(STANDARD_PRINCIPALMANAGER)) &&
		(l_sessionManagerClass.equals(DIRSVC_SESSIONMANAGER) || l_sessionManagerClass.equals(STANDARD_SESSIONMANAGER)))
			throw new AdminInputException("AdminReqHandler:2516", "USERMODEL_CUSTOM_STANDARD_CLASSES", p_context);

		// Set user lifecycle
		ContextConfigData l_config = p_context.getContextConfigData();
		WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
		Parameter l_userClass = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
		l_userClass.setParameterValue(l_principalManagerClass, p_context);
		if(!l_module.getProtected())
			l_module.setPrincipalManager(l_principalManagerClass, p_context);

		// Set HTTP Session lifecycle
		Parameter l_sessionClass = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
		l_sessionClass.setParameterValue(l_sessionManagerClass, p_context);
		if(!l_module.getProtected())
			l_module.setSessionManager(l_sessionManagerClass, p_context);

		// Save Use Ldap LDAPType Parameter
		IntegerParameter l_useLdap = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Any value other than "true", compared ignoring case, records LDAP type 0; "true" records
		// 2, the same value chooseOtherLDAPDefaults uses.
		if (l_useLdapFlag.equalsIgnoreCase("true"))
			l_useLdap.setIntValue(2, p_context);
		else
			l_useLdap.setIntValue(0, p_context);

		// Clearing sessions comes after the class parameters are saved, so new sessions are
		// created by the newly configured managers.
		clearSessionTable(p_context);
	}

	/*************************************************************************
	** PRIVATE METHOD : chooseActiveDirectoryDefaults is responsible for validating
	** the Active Directory data.  Note, the code below does not connect to the
	** server, the helper class ActiveDirectoryDefaultsGenerator is responsible
	** for that connection.
	** If chooseActiveDirectory succeeded in connecting to the ldap server, we
	** will populate the parameter information from the server information and
	** proceed to the next page.
	**
	** Note, the chooseActiveDirectory flow through for the ldap setup as follows:
	**   Use Active Directory Defaults
	**      - attempt to contact the LDAP server with the parameters, returning
	**        a confirm screen if the information was found lacking.
	**      - If info was valid, generate domain names and ou for the server and
	**        go to confirm screen.
	**      - any other BridelinException is a bit messy since it means that the
	**        server information worked, but something at the application layer
	**        failed.
	*****************************************************************************/
	private boolean chooseActiveDirectoryDefaults(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
	throws BridelinException
	{
		//--- 1. grab the prior parameter values from the form
		String l_serverURL     = ServletUtil.getStringParameter(p_req, "ServerURL","");
		String l_serverPort    = ServletUtil.getStringParameter(p_req, "ServerPort","389");
		boolean l_useSSL       = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN     = ServletUtil.getStringParameter(p_req, "AppUserDN", ""); //assume no whitespace
		String l_appPassword   = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_forestRootDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");

		//--- 2. try to connect to the server and get default parameter information.
		ActiveDirectoryDefaultsGenerator l_generator = null;
		boolean l_hasError = false;
		String l_errorString = "";

		// Each failure below only records an error key; a later step runs only while l_hasError is
		// false, so the first failure found is the one shown.
		try
		{
			if(XSSLog.isEnabled(35))
				XSSLog.log(35, "AdminReqHandler:3980", "Attempting to instantiate new ActiveDirectoryDefaultsGenerator. serverURL = "+l_serverURL+"; serverPort = "+l_serverPort+"; useSSL = "+l_useSSL+"; appUserDN = "+l_appUserDN);
			// A non-numeric port surfaces here as NumberFormatException, which is mapped to its
			// own error key instead of a server error.
			l_generator = new ActiveDirectoryDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
		}
		catch(AuthenticationException p_ate)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		}
		catch (com.bridelin.security.api.AuthenticationException p_ae)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		} catch (NamingException p_ne)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (WFSSecurityException p_wse)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (NumberFormatException p_nfe)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
		}

		if(!l_hasError)
		{
			// make sure admin put in a forest rootdomain
			if(l_forestRootDomain.equals(""))
			{
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_NO_FOREST_ROOT_DOMAIN";
			}
			else	// validate that it actually exists
			{
				try {
					DirectoryServiceUtil.validateDomainDN(l_forestRootDomain, l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
				}
				catch(WFSSecurityException l_exSecure) {
					l_hasError = true;
					l_errorString = "USERMODEL_WIZARD_INVALID_FOREST_ROOT_DOMAIN";
				}
			}

		}

		//set parameter values
		if(!l_hasError)
		{
			try {
				// l_generator is non-null here because any failure in its constructor set
				// l_hasError.
				l_generator.setDefaultParameterValues(p_context);
			} catch (WFSSecurityException p_wse) {
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
			}
		}

		//report any errors
		if(l_hasError) {
			HashMap l_passThroughParams = new HashMap();
	        l_passThroughParams.put("ServerURL", l_serverURL);
	        l_passThroughParams.put("ServerPort", l_serverPort);
	        l_passThroughParams.put("SSLFlag", l_useSSL ? "true" : "false");
	        l_passThroughParams.put("AppUserDN", l_appUserDN);
	        l_passThroughParams.put("AppPassword", l_appPassword);
	        l_passThroughParams.put("domainDN", l_forestRootDomain);

	        // The entered values, password included, are sent back so the wizard page can be
	        // refilled; false tells the caller the confirm page has already been written to the
	        // response.
	        InternalAdminUtil.showConfirmPage(p_req, p_res, l_errorString, "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM", null, "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD", "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD", "usermodel_wizard_activedirectory.jsp", "xyc_dirsvcparams.jsp", l_passThroughParams, "CATEGORY_SITE_MANAGEMENT", "SUBCATEGORY_USERMODEL", null, "UserModelWizardStartPage");
			return false;
		}

		// if we get here, information is correct and setup the active directory user model
		IntegerParameter l_ldapType = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Type 1 marks Active Directory; it is written only after all validation has passed, so a
		// failed attempt leaves the previous type in place.
		l_ldapType.setIntValue(1, p_context);

		// delete old root domain before making this one
		LdapAdminHandler.deleteAllDomains(p_context);

		// create/store the new Active Directory Root Domain in our database
		Domain.createDomain(l_forestRootDomain, l_forestRootDomain, l_forestRootDomain, "ACTIVE_DIR_ROOT_DOMAIN", p_context);

		return true;
	}

	/*************************************************************************
	** PRIVATE METHOD : chooseOtherLDAPDefaults is responsible for validating
	** the other LDAP (open directory) data.  Note, the code below does not connect to the
	** server, the helper class GenericLdapDefaultsGenerator is responsible for
	** that connection.
	** If chooseOtherLDAPDefaults succeeded in connecting to the ldap server, we
	** will populate the parameter information from the server information and
	** proceed to the next page.
	**
	** Note, the chooseOtherLDAP flow through for the ldap setup as follows:
	**   Use Other LDAP Defaults
	**      - attempt to contact the LDAP server with the parameters, returning
	**        a confirm screen if the information was found lacking.
	**      - If info was valid, generate domain names and ou for the server and
	**        go to confirm screen.
	**      - any other BridelinException is a bit messy since it means that the
	**        server information worked, but something at the application layer
	**        failed.
	*****************************************************************************/
	private boolean chooseOtherLDAPDefaults(HttpServletRequest p_req,HttpServletResponse p_res, Context p_context)
	throws BridelinException
	{
		//--- 1. grab the prior parameter values from the form
		String l_serverURL     = ServletUtil.getStringParameter(p_req, "ServerURL","");
		String l_serverPort    = ServletUtil.getStringParameter(p_req, "ServerPort","389");
		boolean l_useSSL       = InternalAdminUtil.getBooleanParameter(p_req, "SSLFlag", Boolean.FALSE);
		String l_appUserDN      = ServletUtil.getStringParameter(p_req, "AppUserDN", ""); //assume no whitespace
		String l_appPassword    = ServletUtil.getStringParameter(p_req, "AppPassword", ""); //assume no whitespace
		String l_defaultUserDomain = ServletUtil.getStringParameter(p_req, "domainDN", "");

		//--- 2. try to connect to the server and get default parameter information.
		GenericLdapDefaultsGenerator l_generator = null;
		boolean l_hasError = false;
		String l_errorString = "";

		try {
			if(XSSLog.isEnabled(35))
				XSSLog.log(35, "AdminReqHandler:4072", "Attempting to instantiate new GenericLdapDefaultsGenerator. serverURL = "+l_serverURL+"; serverPort = "+l_serverPort+"; useSSL = "+l_useSSL+"; appUserDN = "+l_appUserDN);
			l_generator = new GenericLdapDefaultsGenerator(l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
		}
		catch(AuthenticationException p_ate)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		}
		catch (com.bridelin.security.api.AuthenticationException p_ae)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LOGIN_CREDENTIALS";
		} catch (NamingException p_ne)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (WFSSecurityException p_wse)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
		}
		catch (NumberFormatException p_nfe)
		{
			l_hasError = true;
			l_errorString = "USERMODEL_WIZARD_PORT_MUST_BE_NUMBER";
		}

		if(!l_hasError)
		{
			// make sure admin put in a default user domain
			if(l_defaultUserDomain.equals(""))
			{
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_NO_DEFAULT_USER_DOMAIN";
			}
			else	// validate that it actually exists
			{
				try {
					DirectoryServiceUtil.validateDomainDN(l_defaultUserDomain, l_serverURL, l_serverPort, l_useSSL, l_appUserDN, l_appPassword);
				}
				catch(WFSSecurityException l_exSecure) {
					l_hasError = true;
					l_errorString = "USERMODEL_WIZARD_INVALID_DEFAULT_USER_DOMAIN";
				}
			}

		}

		//set parameter values
		if(!l_hasError)
		{
			try {
				l_generator.setDefaultParameterValues(p_context);
			} catch (WFSSecurityException p_wse) {
				l_hasError = true;
				l_errorString = "USERMODEL_WIZARD_BAD_LDAP_SERVER";
			}
		}

		//report any errors
		if(l_hasError) {
			HashMap l_passThroughParams = new HashMap();
	        l_passThroughParams.put("ServerURL", l_serverURL);
	        l_passThroughParams.put("ServerPort", l_serverPort);
	        l_passThroughParams.put("SSLFlag", l_useSSL ? "true" : "false");
	        l_passThroughParams.put("AppUserDN", l_appUserDN);
	        l_passThroughParams.put("AppPassword", l_appPassword);
	        l_passThroughParams.put("domainDN", l_defaultUserDomain);

			InternalAdminUtil.showConfirmPage(p_req, p_res, l_errorString, "USERMODEL_WIZARD_INCORRECT_SETTINGS_CONFIRM", null, "USERMODEL_WIZARD_CONFIRM_BACK_TO_WIZARD", "USERMODEL_WIZARD_CONFIRM_EXIT_WIZARD", "usermodel_wizard_otherldap.jsp", "xyc_dirsvcparams.jsp", l_passThroughParams, "CATEGORY_SITE_MANAGEMENT", "SUBCATEGORY_USERMODEL", null, "UserModelWizardStartPage");
			return false;
		}

		// if we get here, information is correct and setup the other ldap user model
		IntegerParameter l_ldapType = (IntegerParameter) Parameters.getGlobalParameter(Parameters.LDAP_TYPE);
		// Type 2 marks generic LDAP, the same value setCustomUserModel writes when UseLdap is
		// true.
		l_ldapType.setIntValue(2, p_context);

		// delete old root domain before making this one
		LdapAdminHandler.deleteAllDomains(p_context);

		// create/store the new Domain in our database
		Domain.createDomain
			(
				l_defaultUserDomain,
				l_defaultUserDomain,
				l_defaultUserDomain,
				"DEFAULT_USER_DOMAIN",
				p_context
			);


		return true;
	}

	/*
	** makes sure the selected user lifecycle or session lifecycle class
	** can be instantiated
	*/
	private boolean isLifecycleClassValid(String p_paramName, String p_newValue, Context p_context)
	{
		// if we're using the default user model, then we know it's at least valid
		if(Parameters.getLdapType() == 0)
			return true;

		boolean l_valid = false;
		try
		{
			if(p_paramName.equals("Bridelin.Security.UserLifecycleClass"))
			{
				// Validity means a public no-argument constructor succeeded; the instance is
				// thrown away. Exceptions other than the three caught here propagate.
				Class.forName(p_newValue).newInstance();
				l_valid = true;
			}
			else if(p_paramName.equals("Bridelin.Security.HttpSessionLifecycleClass"))
			{
				Class.forName(p_newValue).newInstance();
				l_valid = true;
			}
		}
		catch(ClassNotFoundException l_e) {}
		catch(IllegalAccessException l_e) {}
		catch(InstantiationException l_e) {}
		// A parameter name other than the two lifecycle names always yields false.
		return l_valid;
	}

	/**
	 * given the new param value of the global sub expiration param and the
	 * sub group local param value, determines the value to set for the local
	 * sub group param expiration
	 */
	private String determineSubscriptionsDefaultExpiration(HttpServletRequest p_req, String p_newParamValue)
	{
		// a new value of '-1' is kept; otherwise take the 'expirationinput' value
		if(p_newParamValue != null && !p_newParamValue.equals(""))
		{
			// A non-numeric, non-empty value throws NumberFormatException out of this method.
			int l_newParamIntValue = Integer.parseInt(p_newParamValue);
			// For example, "-1" is returned unchanged, while "30" is replaced by the
			// expirationinput field, or "" if that field is absent.
			if(l_newParamIntValue == -1)
				return p_newParamValue;
		}

		return ServletUtil.getStringParameter(p_req, "expirationinput", "");
	}

	/**
	 * verifies that the given local subscription group parameter contains a valid value
	 * based on that parameter's value and the given new parameter value
	 * @return String - the value to set for that particular local subgroup parameter
	 */
	private String validateGroupSelection(HttpServletRequest p_req, String p_oldValue, String p_newValue, String p_paramName, Context p_context) throws BridelinException
	{
		String l_groupSelectParamValue = ServletUtil.getStringParameter(p_req, p_paramName, "");
		String l_return = "";
		// Both "XY_OPTION_NONE" and a missing selection give "", so the new value is applied only
		// when a real group is chosen; p_oldValue has no effect on the result.
		if(!l_groupSelectParamValue.equals("XY_OPTION_NONE") && !l_groupSelectParamValue.equals(""))
			l_return = p_newValue;

		return l_return;
	}

	/**
	 * returns a vector containing the ServerGroup parameter names and the
	 * parameter names of the custom log classes
	 */
	private static Vector getServerGroupParameterNames()
	{
		// The names are appended straight into the returned vector, so whether callers of
		// ParameterData see them depends on whether that vector is shared.
		Vector l_SGParams = ParameterData.getServerGroupParameters();

		String[] customLogClasses = CustomLog.getCustomLogClasses();

		// add the CustomLogName.classname for those classes that are registered
		for(int i=0; i < customLogClasses.length; i++)
			l_SGParams.add("CustomLogName." + customLogClasses[i]);

		return l_SGParams;
	}


	/**
	 * handles decoding/saving of customLog trace on url parameters.
	 *
	 * @param p_req		the http request
	 * @param p_context	the context
	 * @param p_sg 		the servergroup to associate the trace on params to
	 * @param p_paramName  the parameter name; assumed to begin with 'CustomLogName.' and
	 * to not be whitespace
	 * @return changeFlag if something actually changed
	 * @throws StorageServerException wraps any exception here in a storageserver exception
	 */
	private boolean handleCustomLogClassParameter(Context p_context, HttpServletRequest p_req, ServerGroup p_sg, String p_paramName) throws StorageServerException
	{
		// obtain the classname by taking off the CustomLogName. part from the param name
		String l_className = p_paramName.substring("CustomLogName.".length());

		boolean l_changeFlag = false;

		try
		{
			String l_paramValue = ServletUtil.getStringParameter(p_req, p_paramName, "");

			boolean l_newBoolean;

			// if the param value is not empty, assign l_newBoolean to true or false depending
			// on if the param value equals 'true' string
			if(!l_paramValue.equals(""))
				l_newBoolean = l_paramValue.equals("true") ? true : false;
			// otherwise use the servergroup trace setting for this url
			else
				l_newBoolean = CustomLog.getCustomLogTraceOnValue(p_sg, l_className, p_context);

			// The "default" server group writes the default value and has no inheritance flag;
			// other groups also record whether they follow the default.
			if(p_sg.getName().equals("default"))
			{
				if(CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_className, l_newBoolean))
					l_changeFlag = true;
			}
			else
			{
				String l_inheritanceStr = ServletUtil.getStringParameter(p_req, "isDefault_" + p_paramName, "false");
				boolean l_inheritanceBool = l_inheritanceStr.equals("true");

				if(CustomLog.setCustomLogTraceOnValue(p_sg, l_className, l_newBoolean, l_inheritanceBool, p_context))
					l_changeFlag = true;
			}
		}
		catch(BridelinException l_xe)
		{
			// StorageServerException passes through unchanged, so its message and context are not
			// wrapped twice.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			else
				throw new StorageServerException("AdminReqHandler:2673", l_xe, p_context);
		}
		return l_changeFlag;
	}

}
