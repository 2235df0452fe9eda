package com.bridelin.storageServer.admin;

import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ReseedUserMatchInfoDataThread;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.util.DatabasePasswordUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.Enumeration;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.HttpJspPage;

/**
 * Handles admin form submissions. Each public method sets m_returnMsg, and modifyParameters also
 * sets m_returnStatus, so one instance holds the result of its last call only.
 */
public class AdminReqHandler 
{
	//
	// Constants
	//
	private static long MAXIMUM_TICKET_LIFETIME_IN_SECONDS = 365*24*60*60*1000L;
	
	//
	// Class fields
	//
	private boolean m_returnStatus = true;	//indicates whether the method ended in success
	private String m_returnMsg = "";	//the message to show at the top of the page after the method ends
	
	/**
	 * Modifies the 'default' server group's parameters as per the passed-in HttpServletRequest.  All request parameters whose keys have the format Bridelin.* or CustomLogName.* will be handled.
	 * m_returnMsg will be set.
	 * @param p_req HttpServletRequest, typically received from a JSP page.  Its "name" parameter must be "default".  It should also have parameters used to set
	 * server parameters.  Note that this method handles all parameters of the global type when passed in.
	 * @param p_servlet The JSPPAGE calling this method
	 * @param p_context Our powers and privileges.
	 */
	public void modifyParameters(HttpServletRequest p_req, HttpJspPage p_servlet, Context p_context) throws StorageServerException, AdminInputException {
		boolean l_changeFlag;	//whether we changed any of this server group's parameters
		boolean l_invalidFlag;	//whether any of the parameters specified in the request aren't valid, for when we construct m_returnMsg
		Enumeration l_newParams = p_req.getParameterNames();
		String l_serverGroupName = ServletUtil.getStringParameter(p_req, "name", "");
		// Only the default group is accepted. Other groups are rejected before any parameter is
		// read.
		if(!l_serverGroupName.equals("default")) {
			throw new StorageServerException("AdminReqHandler:2238 - This function only handles 'default' parameters", p_context);
		}
		ServerGroup l_thisSG = null;
		int l_gridLazyLoadingMaxLoad;
		int l_gridLazyLoadingPageSize;
		int l_gridLazyLoadingPageCount;
		long l_limitedToLongValue;
		String l_lifetimeUnitSize;
		try {
			l_thisSG	= ServerGroup.find(l_serverGroupName, p_context);
			l_changeFlag = false;
			l_invalidFlag = false;
			l_gridLazyLoadingMaxLoad = 0;
			l_gridLazyLoadingPageSize = 0;
			l_gridLazyLoadingPageCount = 0;
			l_limitedToLongValue = 0L;
			l_lifetimeUnitSize = null;
		} catch(BridelinException l_xe) {
			// A StorageServerException is rethrown unchanged. Any other BridelinException is
			// wrapped.
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			throw new StorageServerException("AdminReqHandler:1301", l_xe, p_context);
		}
		
		// Request parameters are visited in whatever order the enumeration gives. Checks that span
		// several parameters (ticket lifetime, grid lazy loading) fire only once every value they
		// need has been seen in this same request.
		while(l_newParams.hasMoreElements()) {
			String l_paramName = (String)l_newParams.nextElement();
			try {
				if(l_paramName.startsWith("Bridelin.")) {
					//get this param's ID & global status
					int l_paramIndex = ParameterData.getParameterIndex(l_paramName);
					boolean l_isGlobal = ParameterData.isGlobalParameter(l_paramIndex);
					
					//get the param
					Parameter l_param;
					if(l_isGlobal)
						l_param = Parameters.getGlobalParameter(l_paramIndex);
					else
						l_param = l_thisSG.getServerGroupParameter(l_paramIndex);
					
					//Set the new value of the param, but valiate it first if necessary.
					String l_newParamValue = ServletUtil.getStringParameter(p_req, l_paramName, "").trim();
					String l_oldParamValue = l_param.getValue();
					
					if("Bridelin.WebUI.TicketDefaultLifetimeLimitedToValue".equals(l_param.getName()) ||
					   "Bridelin.WebUI.TicketDefaultLifetimeUnitSize".equals(l_param.getName())) {
						
						// make sure we are set to get both parameters
						if("Bridelin.WebUI.TicketDefaultLifetimeLimitedToValue".equals(l_param.getName())) {
							try {
								l_limitedToLongValue = Long.parseLong(l_newParamValue);
								// Writing the parsed number back stores it in canonical form, so
								// "007" is saved as "7".
								l_newParamValue = Long.toString(l_limitedToLongValue);
								if(l_limitedToLongValue < 1L )
									throw new AdminInputException("AdminReqHandler:3316", "XM_MESSAGE_LIMITED_TO_VALUE", p_context);
							} catch (NumberFormatException l_nfe) {
								throw new AdminInputException("AdminReqHandler:3317", "XM_MESSAGE_LIMITED_TO_VALUE", p_context);
							}
						}
						
						if("Bridelin.WebUI.TicketDefaultLifetimeUnitSize".equals(l_param.getName())) {
							l_lifetimeUnitSize = l_newParamValue;
						}
						
						// check that value times unit does not exceed the maximum ticket lifetime
						if(l_limitedToLongValue > 0L && l_lifetimeUnitSize != null) {
							Parameters.TimeUnit l_timeUnit = getTickeTimeUnitfromString(l_lifetimeUnitSize, p_context);
							long l_timeUnitInSeconds = getTicketTimeUnitInSeconds(l_timeUnit);
							// The lifetime is the count multiplied by the length of one unit in
							// seconds. For example, 3 of a one-day unit gives 3 * 86400 = 259200.
							long l_lifeTime = l_limitedToLongValue * l_timeUnitInSeconds;
							if(l_lifeTime > MAXIMUM_TICKET_LIFETIME_IN_SECONDS)
								throw new AdminInputException("AdminReqHandler:3332", "XM_MESSAGE_LIFETIME", p_context);
						}
					}
	
					//Check to see that we're not trying to set an invalid sender email parameter
					if(l_param.getName().equals("Bridelin.StorageServer.NotificationSenderEmail") && !l_newParamValue.equals("") && !isValidEmail(l_newParamValue)) {
						throw new AdminInputException("AdminReqHandler:2857", "XM_INVALID_SENDER_EMAIL", p_context);
					}
					
					// if currently set to search, OVERRIDE if none selected
					if(l_param.getName().equals("Bridelin.Security.MultipleUserLocationSearch")) {
						// An empty submission is replaced by the SEARCH_SCOPE field, and may still
						// be empty after that.
						if(l_newParamValue == null || l_newParamValue.equals(""))
							l_newParamValue = ServletUtil.getStringParameter(p_req, "SEARCH_SCOPE", "");
					}
										
					//Certain particular parameters need special handling
					//d - for the subscriptions default, we have to deal with both the select box and the text box
					if(l_param.getName().equals("Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds")) {
						// A blank result means the select and text boxes gave no usable number of
						// seconds. The parameter is skipped and the invalid-entries message is
						// shown, but the rest of the request is still processed.
						l_newParamValue = determineSubscriptionsDefaultExpiration(p_req, l_newParamValue);
						if(l_newParamValue.equals("")) {		//determineSubscriptionsDefaultExpiration returns "" if it can't get a valid number of seconds
							l_invalidFlag = true;
							continue;
						}
					}
					
					//d - the UI uses minutes but translates to seconds
					if(l_param.getName().equals("Bridelin.StorageServer.NotificationMinimumDelaySeconds")) {
						try {
							// The UI works in minutes and the parameter is stored in seconds. For
							// example, 5 becomes 300.
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue)*60);
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:2664", "ADMINREQHANDLER_SUBSCRIPTIONS_DELAY_NOT_NUMBER", p_context);
						}
					}

					//d - the maximum notification item count must be a number
					if("Bridelin.StorageServer.NotificationMaximumItemCount".equals(l_param.getName())) {
						try {
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "ADMINREQHANDLER_NOTIFICATIONS_COUNT_NOT_NUMBER", p_context);
						}
					}

					//d - the UI uses megabytes but the parameter is stored in bytes
					if(l_param.getName().equals("Bridelin.Security.NewUserIntervalBandwidthQuotaBytes")) {
						try {
							// The UI works in megabytes, and 1.048576E06 is 1024 * 1024 bytes. For
							// example, 2.5 MB becomes 2621440. The cast to long drops any
							// fractional byte.
							l_newParamValue = Long.toString((long)(Double.parseDouble(l_newParamValue) * 1.048576E06));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:2857", "ADMINREQHANDLER_DEFAULT_BANDWIDTH_QUOTA_NOT_NUMBER", p_context);
						}
					}

					//d - group parameters are chosen through select boxes
					if(l_param.getName().equals("Bridelin.Classification.AdminGroup")) {
						// Group parameters are resolved from their select box. The old value is
						// passed in so the helper can decide what to keep.
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "classificationAdminGroupSelect", p_context);
					}
					if(l_param.getName().equals("Bridelin.Classification.UsersGroup")) {
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "classificationUsersGroupSelect", p_context);
					}
					if(l_param.getName().equals("Bridelin.Security.SuperUserGroupPrincipalID")) {
						l_newParamValue = validateGroupSelection(p_req, l_oldParamValue, l_newParamValue, "superuserGroupSelect", p_context);
					}

					if(l_param.getName().equals("Bridelin.WebUI.HomeDirForUnauthUsers")) {
						// This value is passed through string2HttpSafe before it is stored.
						l_newParamValue = ServletUtil.string2HttpSafe(l_newParamValue);
					}

					//d - the exclude list is entered one entry per line but stored comma separated
					if(l_param.getName().equals("Bridelin.Webui.EmailFolderExcludeList") && !l_newParamValue.equals("")) {
						// One entry per line is turned into a comma-separated list. Each line
						// except the last loses its final character before the comma, so "a?\nb"
						// becomes "a,b". A blank first line still has to contain at least one
						// character, or the substring call fails.
						StringTokenizer l_tokenizer = new StringTokenizer(l_newParamValue, "\n");
						StringBuffer l_buffer = new StringBuffer();
						while(l_tokenizer.hasMoreTokens()) {
							String l_token = l_tokenizer.nextToken();
							if(l_tokenizer.hasMoreTokens()) {
								// drop the line's trailing character before the separator
								l_buffer.append(l_token.substring(0, l_token.length() - 1));
								l_buffer.append(",");
								continue;
							}
							l_buffer.append(l_token);
						}
						l_newParamValue = l_buffer.toString();
					}

					//d - for the file manager max load, we need to make sure it is valid and correct
					if( "Bridelin.WebUI.GridLazyLoadingMaxLoad".equals(l_param.getName()) ||
					    "Bridelin.WebUI.GridLazyLoadingPageSize".equals(l_param.getName()) ||
					    "Bridelin.WebUI.GridLazyLoadingPageCount".equals(l_param.getName()) ) {
						try {
							// remember whichever of the three values this parameter sets
							if("Bridelin.WebUI.GridLazyLoadingMaxLoad".equals(l_param.getName()))
								l_gridLazyLoadingMaxLoad = Integer.parseInt(l_newParamValue);
							if("Bridelin.WebUI.GridLazyLoadingPageSize".equals(l_param.getName()))
								l_gridLazyLoadingPageSize = Integer.parseInt(l_newParamValue);
							if("Bridelin.WebUI.GridLazyLoadingPageCount".equals(l_param.getName()))
								l_gridLazyLoadingPageCount = Integer.parseInt(l_newParamValue);
								
							// ...so now test and throw an error if necessary
							if(l_gridLazyLoadingMaxLoad > 0 && l_gridLazyLoadingPageSize > 0 && l_gridLazyLoadingPageCount > 0) {
								// The int product can overflow for very large inputs.
								int l_maxLazyLoad = l_gridLazyLoadingPageSize * l_gridLazyLoadingPageCount;
								if(l_maxLazyLoad > l_gridLazyLoadingMaxLoad) {
									throw new AdminInputException("AdminReqHandler:3322", "ADMINREQHANDLER_FILE_MANAGER_MAX_LOAD_EXCEEDED", new String[]{String.valueOf(l_gridLazyLoadingMaxLoad)}, p_context);
								}
							}
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "ADMINREQHANDLER_NOTIFICATIONS_COUNT_NOT_NUMBER", p_context);
						}
					}
					// d - thumbnail memory limit cannot be less than 0
					if ("Bridelin.Thumbnail.MemoryLimit".equals(l_param.getName())) {
						int l_memoryLimit = 0;
						try {
							l_memoryLimit = Integer.parseInt(l_newParamValue);
						} catch (NumberFormatException l_ex) {
							throw new AdminInputException("AdminReqHandler:3554", "XM_ERROR_THUMBNAIL_MEMORY_LIMIT", p_context);
						}
						// Zero is allowed and negative values are rejected.
						if (l_memoryLimit < 0) {
							throw new AdminInputException("AdminReqHandler:3359", "XM_ERROR_THUMBNAIL_MEMORY_LIMIT", p_context);
						}
					}

					if("Bridelin.Ldap.AuthenticationCacheSeconds".equals(l_param.getName())) {
						long l_authenticationCacheSeconds = 0;
						try {
							l_authenticationCacheSeconds = Long.parseLong(l_newParamValue);
						} catch (NumberFormatException l_ex) {
							throw new AdminInputException("AdminReqHandler:3598", "XM_ERROR_AUTHENTICATION_CACHE", p_context);
						}
						// Values must be at least one second.
						if (l_authenticationCacheSeconds < 1) {
							throw new AdminInputException("AdminReqHandler:3602", "XM_ERROR_AUTHENTICATION_CACHE", p_context);
						}
					}

					//Check to see that we're not trying to set an invalid critial error email parameter
					if("Bridelin.StorageServer.CriticalErrorEmailAddress".equals(l_param.getName()) && !l_newParamValue.equals("") && !isValidEmail(l_newParamValue)) {
						throw new AdminInputException("AdminReqHandler:3357","XM_CRITICAL_ERROR_WRONG_EMAIL_FORMAT",p_context);
					}

					//The critical error notification period must be a number
					if("Bridelin.StorageServer.CriticalErrorNotificationPeriod".equals(l_param.getName())) {
						try {
							l_newParamValue = Integer.toString(Integer.parseInt(l_newParamValue));
						} catch (NumberFormatException l_nfe) {
							throw new AdminInputException("AdminReqHandler:3244", "XM_CRITICAL_ERROR_PERIOD_NOT_NUMBER", p_context);
						}
					}

					// A blank password field means "leave as is". A non-blank value is encrypted
					// and stored as hex, never as the typed text.
					if("Bridelin.Ldap.AppPassword".equals(l_param.getName())) {
						if (l_newParamValue.equals("")) {
							// keep the old value
							l_newParamValue = l_oldParamValue;
						} else {
							// encrypt the cleartext and hex encode it
							byte[] l_encryptedBytes = DatabasePasswordUtil.encryptPassword(l_newParamValue);
							l_newParamValue = Hex.bytesToHex(l_encryptedBytes);
						}
					}
					
					// A value that is unchanged is skipped only while the parameter still reports
					// itself valid. An unchanged value is rewritten when isValid() is false.
					// Everything from here down runs only for values that will actually be
					// written.
					if(l_newParamValue.equals(l_oldParamValue) && (!l_newParamValue.equals(l_oldParamValue) || l_param.isValid()))
						continue;	//only update things that have changed, or are marked not valid anymore
							
					// delimiters require special handling			
					if(l_param.getName().equals("Bridelin.Ldap.DomainDelimiter")) {
						//return error if empty
						if(!DirectoryServiceUtil.isDelimiterNonwhitespace(l_newParamValue)) {
							throw new AdminInputException("AdminReqHandler:2954", "ADMINREQHANDLER_LDAP_DELIMITER_EMPTY", p_context);
						}
						// ldap has extra logic
						if(!DirectoryServiceUtil.isDelimiterValid(l_newParamValue)) {
							throw new AdminInputException("AdminReqHandler:2902", "ADMINREQHANDLER_LDAP_DELIMITER_INVALID_CHAR", p_context);
						}
					}
					
					if(l_param.getName().equals("Bridelin.Ldap.Type")) {
						if(Integer.parseInt(l_param.getValue()) == 0) {
							setLdapUserImpl(p_context);
						}
					}
					
					// The session table is cleared before the new class is validated. If
					// validation then fails, the table has already been cleared.
					if(l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass")) {
						clearSessionTable(p_context);
					}
					if(l_param.getName().equals("Bridelin.Security.UserLifecycleClass") ||
					   l_param.getName().equals("Bridelin.Security.HttpSessionLifecycleClass")) {
						if(!isLifecycleClassValid(l_param.getName(), l_newParamValue, p_context)) {
						   
							throw new AdminInputException("AdminReqHandler:2297", "ADMINREQHANDLER_PARAMETERS_LIFECYCLE_INVALID", new String[]{l_param.getName()}, p_context);
							
						}
					}
					
					//Validation for custom security manager
					if(l_param instanceof JavaClassParameter && Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS == ((JavaClassParameter)l_param).getIndex()) {
						try {
							if(!l_param.getValue().equals(l_newParamValue) && AdminUtil.isCustomSecMgrClassUnsafe(l_newParamValue)) {
								throw new AdminInputException("AdminReqHandler:3541", "XM_CUSTOM_SEC_MGR_AUGMENTED_ISSUE", new String[] {l_param.getName()}, p_context);
							}
						} catch (InternalException l_e) {
							//In this situation, we assume that the new custom security manager is safe to use... we'll
							//just log the exception if admin tracing is on
							if(XSSLog.m_bAdminTrace) {
								XSSLog.logException(35,"AdminReqHandler:3542", l_e);
							}
						}
					}
					
					//Set the Parameter's value!
					l_param.setParameterValue(l_newParamValue,p_context);	
					
					l_changeFlag = true;
					
					//Call to reseed User Match Info *data* if the settings have been changed to use User Match Info *data*, not User Match Info *table*
					if(l_param.getName().equals(ParameterData.getParameterName(Parameters.USER_IDENTITY_MATCH_TYPE))) {
						int l_newParamIntValue = Integer.parseInt(l_newParamValue);
						if(l_newParamIntValue == Parameters.USER_IDENTITY_MATCH_TYPE_USERID_MATCH || l_newParamIntValue == Parameters.USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH) {
							//This reseeds the User Match Info data asynchronously
							ReseedUserMatchInfoDataThread l_reseedThread = ReseedUserMatchInfoDataThread.getInstance();
							l_reseedThread.start();
						}
					}
							
				} else if(l_paramName.startsWith("CustomLogName.")) {
					//a custom log class
					String l_customLogClass = l_paramName.substring("CustomLogName.".length());
					String l_value = ServletUtil.getStringParameter(p_req, l_paramName, "");
					boolean l_booleanValue = l_value.equals("true");
					// The change flag is set only if the helper reports that the stored value
					// actually differed.
					if(CustomLog.setDefaultCustomLogTraceOnValue(p_context, l_customLogClass, l_booleanValue)) {
						//the value changed
						l_changeFlag = true;
					}
				}
		
			} catch(BridelinException l_xe) {
				// Input errors reach the caller as AdminInputException so the page can show a user
				// message. Other failures are wrapped as StorageServerException.
				if(l_xe instanceof AdminInputException)
					throw (AdminInputException)l_xe;
				if(l_xe instanceof StorageServerException)
					throw (StorageServerException)l_xe;
				throw new StorageServerException("AdminReqHandler:1332", l_xe, p_context);
			}
		}
				
		//Record some data in m_returnMsg
		m_returnMsg = "";	//Empty the String, in case it's been used before
		if(l_invalidFlag) {
			addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_INVALIDENTRIES"));
		}
		if(l_changeFlag) {
			m_returnStatus = true;
			if(ServletUtil.getStringParameter(p_req, "target", "").equals("defaultservergroup.jsp")) {
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_DEFAULTSUCCESS"));
				
				// When more than one server group exists, an extra note is added to the message.
				try { if(ServerGroup.getAllServerGroups(p_context).length > 1) addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_MAYBEOTHERSGSUCCESS")); }
				catch(BridelinException l_xe) { if(l_xe instanceof StorageServerException) throw (StorageServerException)l_xe; throw new StorageServerException("AdminReqHandler:1356", l_xe, p_context); }
			} else
				addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_GLOBALSUCCESS"));
		} else {
			// A request that changes nothing counts as a failed status, even when there was no
			// error.
			m_returnStatus = false;
			addToReturnMsg(InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_PARAMETERS_NONEMODIFIED"));
		}
		
		if(XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:2104 modifyParameters", m_returnMsg, "By "+p_req.getRemoteAddr());
	}
	
	/**
	 * "reloads" parameters, i.e. has each server, servergroup et al update their cached parameter values.
	 * m_returnMsg will be set.
	 * @param p_req The HttpServletRequest passed in from the JSP that calls this.  It is used to translate the return message.
	 * @param p_context Our powers and privileges
	 * @throws StorageServerException
	 * @throws AdminInputException 
	 */
	public void reloadParameters(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException{
		// Cached parameter values are refreshed across servers. The request is used only to
		// translate the message.
		AdminUtil.reloadParameters();
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RELOAD_SERVERS");
	}
	
	/**
	 * Modifies the paths of an external storage location as per the passed-in HttpServletRequest.
	 * m_returnMsg will be set.
	 * @param p_req HttpServletRequest, typically received from a JSP page.  It should have "storageName", "windowsStorageLocation1" and "unixStorageLocation1" set (the storage location's name and its new Windows and Unix paths resp.)
	 * @param p_context Our powers and privileges.
	 */
	public void modifyStorageLocation(HttpServletRequest p_req, Context p_context) throws StorageServerException, AdminInputException {
		String l_windowsStorageLocation = ServletUtil.getStringParameter(p_req, "windowsStorageLocation1", "");
		String l_unixStorageLocation = ServletUtil.getStringParameter(p_req, "unixStorageLocation1", "");
		String l_storageName = ServletUtil.getStringParameter(p_req, "storageName", "");
		// Both paths are checked before the location is looked up, so a bad path leaves the
		// location untouched.
		if(!ExternalStorageLocationImpl.isExternalPathCorrect(l_windowsStorageLocation) || !ExternalStorageLocationImpl.isExternalPathCorrect(l_unixStorageLocation))
			throw new AdminInputException("AdminReqHandler:3580", "XM_ERROR_WRONG_EXTERNAL_STORAGE_PATH", p_context);
		
		try {
			StorageLocation l_sl = StorageLocation.find(l_storageName, p_context);
			// Only external locations have file paths. Unknown names and database locations are
			// rejected.
			if(l_sl == null || l_sl instanceof DatabaseStorageLocation)
				throw new StorageServerException("AdminReqHandler:12033", p_context);
			ExternalStorageLocation l_esl = (ExternalStorageLocation)l_sl;
			// The Unix path is set before the Windows path. If the second call fails, the first
			// has already been applied.
			l_esl.setUnixStorageLocation(l_unixStorageLocation, p_context);
			l_esl.setWindowsStorageLocation(l_windowsStorageLocation, p_context);
		} catch(BridelinException l_xe) {
			if(l_xe instanceof StorageServerException)
				throw (StorageServerException)l_xe;
			if(l_xe instanceof AdminInputException)
				throw (AdminInputException)l_xe;
			throw new StorageServerException("AdminReqHandler:1483", l_xe, p_context);
		}
		
		m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGEMODIFY_SUCCESS");
		if(XSSLog.m_bAdminTrace) XSSLog.log(35, "AdminReqHandler:1110 modifyStorageLocation", m_returnMsg, "By "+p_req.getRemoteAddr());
	}
	
}
