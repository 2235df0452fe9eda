package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.RecoveryManager;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.api.ServletUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AdminReqHandler
{

/**
 * Moves every immediate entry of the home directory into p_newHomeDirName under its own base name.
 * With p_overwrite "F", an entry whose name already exists at the destination is left in place;
 * any other value moves every entry.
 */
private void moveDirContents(FileSystemDirectory p_userHomeDir, String p_newHomeDirName, String p_overwrite, Context p_context) throws BridelinException
	{
        boolean l_move = true;
		FileSystemEntry[] l_userHomeDirContents = p_userHomeDir.getDirectoryContents(false, true);
           for(int i=0; i<l_userHomeDirContents.length; i++)
            {
	     		// The flag is reset to true for each entry under "F", so one existing name does
	     		// not block the later entries. Under any other value the flag stays true from the
	     		// start and every entry is moved.
	     		if(p_overwrite.equals("F")){
	      			l_move = true;
	       			String l_moveEntryName = p_newHomeDirName+"/"+FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName());
	       			FileSystemEntry l_entryExist = FileSystem.findEntry( p_userHomeDir.getVirtualServer(), l_moveEntryName, false, p_context );
	       			if(l_entryExist != null){
	       				l_move=false;
	       			}
	     		}
	        	if(l_move){
		        	// The overwrite argument is true only for "T", so a value other than "T" or
		        	// "F" moves every entry without overwriting.
		        	l_userHomeDirContents[i].moveWithNorm(p_newHomeDirName, FileSystemUtil.getBaseName(l_userHomeDirContents[i].getName()), p_overwrite.equals("T"), FileSystem.UnicodeNorm.IGNORE);
	        	}
        	}

	}

private boolean isValidEmail(String p_email)
	{
   		// Every special character is escaped so that the set can be placed inside a regex
   		// character class without starting a range or closing the class.
   		String sp = "\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~";
   		String atext = "[a-zA-Z0-9" + sp + "]";
   		String atom = atext + "+";
   		String dotAtom = "\\." + atom;
   		String localPart = atom +"(" + dotAtom + ")*";
   		String letter = "[a-zA-Z]";
   		String letDig = "[a-zA-Z0-9]";
   		String letDigHyp = "[a-zA-Z0-9-]";
   		// A label is one letter or digit, or 2 to 63 characters that start and end with a letter
   		// or digit and may hold hyphens between them.
   		String rfcLabel = letDig + "(" + letDigHyp + "{0,61}" + letDig + ")?";
   		String domain = rfcLabel + "(\\." + rfcLabel + ")*\\." + letter + "{2,6}";
   		String addrSpec = "^" + localPart + "@" + domain + "$";
   		// The pattern is compiled again on every call. A null address causes a
   		// NullPointerException in matcher().
   		Pattern VALID_PATTERN = Pattern.compile(addrSpec);
   		return (VALID_PATTERN.matcher(p_email).matches());
   	}

 	/**
 	 * Rejects the first invalid setting found, in the order expiry, max, min, min against max,
 	 * dead seconds. Expiry, max and dead must be positive, min may be zero, and min equal to max
 	 * is accepted.
 	 */
 	private void checkConnectionPoolSettings(int p_expire, int p_max, int p_min, int p_dead, Context p_context) throws AdminInputException
	{

		if (p_expire <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3423","CONNECTIONPOOL_SETTINGS_INVALID_EXPIRATION", p_context);
		}

		if (p_max <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3426","CONNECTIONPOOL_SETTINGS_INVALID_MAX_CONNECTIONS", p_context);
		}

		if (p_min < 0)

		{
			throw new AdminInputException("AdminReqHandler:3429","CONNECTIONPOOL_SETTINGS_INVALID_MIN_CONNECTIONS", p_context);
		}

		if (p_max < p_min)

		{
			throw new AdminInputException("AdminReqHandler:3432","CONNECTIONPOOL_SETTINGS_MIN_CONNECTIONS_GREATER_THAN_MAX", p_context);
		}

		if (p_dead <= 0)

		{
			throw new AdminInputException("AdminReqHandler:3435","CONNECTIONPOOL_SETTINGS_INVALID_DEAD_SECONDS", p_context);
		}

	}

/**
 * An empty or null path counts as valid. Otherwise the base name must be creatable under its
 * parent, and each parsed segment must be a valid entry name.
 */
private static boolean isTrashcanPathValid(String p_trashCanPath) throws BridelinException
	{
		if (StringUtils.isNotEmpty(p_trashCanPath))
		{
			String l_baseName = FileSystemUtil.getBaseName(p_trashCanPath);
			if (!InternalFileSystemUtil.isValidEntryNameForCreate(FileSystemUtil.getParentFullName(p_trashCanPath), l_baseName))
				return false;

			String [] l_dirEntries = FileSystemUtil.parseName(p_trashCanPath);
			// The segment check is skipped when parsing gives no segments or an empty first one.
			if (l_dirEntries != null && l_dirEntries.length > 0 && StringUtils.isNotEmpty(l_dirEntries[0]))
			{
				for (int i=0; i < l_dirEntries.length; i++) {
					if (!FileSystemUtil.isValidEntryName(l_dirEntries[i])) {
						return false;
					}
				}
			} // if
		}

		return true;
	}

private void createLogTag(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        String l_logTagId = ServletUtil.getStringParameter(p_req, "logTagId", "");
        // ensure tag is not greater than 15 chars
        if(StringUtils.isNotEmpty(l_logTagId))
        {
        	// The tag is cut to its first 15 characters before validation, so a longer
        	// alphanumeric tag is accepted in shortened form and is not rejected.
        	if (l_logTagId.length() > 15) {
        		l_logTagId = l_logTagId.substring(0, 15);
        	}
        }
        // An empty tag is rejected, including a missing parameter that falls back to "".
        if(StringUtils.isEmpty(l_logTagId) || !StringUtils.isAlphanumeric(l_logTagId) || !StringUtils.isAsciiPrintable(l_logTagId))
        {
            throw new AdminInputException("AdminReqHandler:clt1", "XM_LOG_TAG_INVALID_ID", p_context);
        }
        String l_comment = ServletUtil.getStringParameter(p_req, "comment", "");
        // The comment is cut to 200 characters before the printable check, so only those first 200
        // characters are checked.
        if(StringUtils.isNotEmpty(l_comment) && l_comment.length() > 200) {
        	l_comment = l_comment.substring(0, 200);
        }
        if(StringUtils.isNotEmpty(l_comment) && !StringUtils.isAsciiPrintable(l_comment))
        {
            throw new AdminInputException("AdminReqHandler:clt2", "XM_LOG_TAG_INVALID_COMMENT", p_context);
        }

        // The default of -1 makes a missing or unparsed hour fail the 0 to 23 range check. The
        // minute below is handled the same way.
        int l_timeHour = ServletUtil.getIntParameter(p_req, "timeHour", -1);
        if(l_timeHour < 0 || l_timeHour > 23)
        {
            throw new AdminInputException("AdminReqHandler:clt3", "XM_LOG_TAG_HOUR_INVALID", p_context);
        }

        int l_timeMinute = ServletUtil.getIntParameter(p_req, "timeMinute", -1);
        if(l_timeMinute < 0 || l_timeMinute > 59)
        {
            throw new AdminInputException("AdminReqHandler:clt4", "XM_LOG_TAG_MINUTE_INVALID", p_context);
        }

        AdminUtil.LogTagInfo l_logTagInfo = AdminUtil.insertLoggingTag(l_logTagId, l_comment, l_timeHour, l_timeMinute);

        if(m_parameters == null)
        {
            m_parameters = new HashMap();
        }

        // finalTagId is set only when at least one server accepted the tag, because the tag id it
        // holds comes back from the insert.
        if(l_logTagInfo.getNumberOfSuccessfulServerRequests() > 0)
        {
            m_parameters.put("finalTagId", l_logTagInfo.getAddedLogTagId());
        }

        String l_logTagResultMsg = "";
        // With no successes the result is a failure. Some successes with some failures give the
        // partial message with both counts. Otherwise the result is full success.
        if(l_logTagInfo.getNumberOfSuccessfulServerRequests() == 0)
        {
            l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_FAIL");
        }
        else
        {
            if(l_logTagInfo.getNumberOfFailedServerRequests() > 0)
            {
                l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_PARTIAL_SUCC", new String[] {l_logTagInfo.getNumberOfSuccessfulServerRequests() + "", l_logTagInfo.getNumberOfFailedServerRequests() + ""});
            }
            else
            {
                l_logTagResultMsg = InternalAdminUtil.translateAdminString(p_req, "XM_LOG_TAG_RESULT_SUCC");
            }
        }
        m_parameters.put("logTagResultMsg", l_logTagResultMsg);

    }

private void flushLdapAndMembershipCaches(HttpServletRequest p_req, Context p_context) throws BridelinException
    {
        // The reload flag is set before the reload properties are read, so the properties sent to
        // every live server include it.
        CacheMaster.setReloadLdapCaches(p_context);
        Properties l_reloadProperties = CacheMaster.getReloadProperties(p_context);
        Server[] l_liveServers = Server.getAllLiveServers(p_context);
        ServerRequest l_request = new ServerRequest("reload");
        l_request.setNameValues(l_reloadProperties);
        ServerResponseGroup l_responseGroup = l_request.sendRequest(l_liveServers);
        // check for errored responses
        List<String> l_failingServers = new ArrayList<String>();
        for(int i = 0; i < l_liveServers.length; i++)
        {
            ServerResponse l_response = l_responseGroup.getResponse(l_liveServers[i]);
            // Each live server is looked up in the response group, so a server missing from the
            // group would give a null response here.
            if(l_response.isErrored())
            {
                l_failingServers.add(l_liveServers[i].getIpAddress());
            }
        }
        if(l_failingServers.size() == 0)
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_EMPTY_LDAP_CACHES_SUCCESS", new String[] { String.valueOf(l_liveServers.length) });
        }
        else
        {
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "XM_EMPTY_LDAP_CACHES_FAILURE", new String[] { String.valueOf(l_failingServers.size()), Arrays.toString(l_failingServers.toArray()), String.valueOf(l_liveServers.length) });
        }
    }

private String recoverSelected(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context, String [] p_extStorages) throws BridelinException, AdminInputException
    {
        int count = 0;
        boolean l_externalStorageSelected = false;
        String l_message = "";
        for (int i = 0; i < p_extStorages.length; i++)
        {
            // Checkbox i corresponds to p_extStorages[i], so the form must list the checkboxes in
            // the same order as the array.
            if(ServletUtil.getStringParameter(p_req, "chbExtStorage" + i, "").equals("on") )
            {
                l_externalStorageSelected = true;
                // this is the name associated with the storage
                ExternalStorageLocation l_loc = (ExternalStorageLocation) ExternalStorageLocation.find(p_extStorages[i], p_context);
                // Start recovery for current selected external storage.
                count += RecoveryManager.startRecovery(p_context, l_loc);
            }
        } // for

        // "No selection" is reported ahead of the count. A selection that starts no recovery gives
        // "not needed" and does not count as an error.
        if(!l_externalStorageSelected)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_EXTERNALSTORAGERECOVERY_NO_SELECTION");
        }
        else if(count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_INITIATED");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");
        }
        return l_message;
    }

private String recoverAll(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws BridelinException, AdminInputException
    {
        int l_count = 0;
        String l_message = "";
        l_count = RecoveryManager.recoverAll(p_context);
        if(l_count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_RECOVERY_INITIATED_FOR_ALL_EXT_STORAGES");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_EXTERNALSTORAGERECOVERY_NOTNEEDED");
        }
        return l_message;
    }

private String stopRecovery(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context) throws BridelinException, AdminInputException
    {
        String l_message = "";
        int l_count = RecoveryManager.stopRecovery(p_context);
        if(l_count > 0)
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RECOVERY_CANCELLED");
        }
        else
        {
            l_message = InternalAdminUtil.translateAdminString(p_req, "XM_MESSAGE_RECOVERY_CANCEL_NOT_NEEDED");
        }
        return l_message;
    }

/**
 * An unknown or null unit gives 0 seconds. Months are a fixed 30 days and years are a fixed 365
 * days, for example MONTH_TU is 2592000 seconds.
 */
private static long getTicketTimeUnitInSeconds(Parameters.TimeUnit p_timeUnit)
  {
      // map value against TimeUnit
    long l_timeUnitInSeconds = 0;

    if (p_timeUnit != null)
    {
      switch(p_timeUnit)
      {
        case MINUTE_TU:
          l_timeUnitInSeconds=MINUTE_IN_SECONDS;
          break;
        case HOUR_TU:
          l_timeUnitInSeconds=HOUR_IN_SECONDS;
          break;
        case DAY_TU:
          l_timeUnitInSeconds=DAY_IN_SECONDS;
          break;
        case WEEK_TU:
          l_timeUnitInSeconds=WEEK_IN_SECONDS;
          break;
        case MONTH_TU:
          l_timeUnitInSeconds=MONTH_IN_SECONDS;
          break;
        case YEAR_TU:
          l_timeUnitInSeconds=YEAR_IN_SECONDS;
          break;
      }
    }

    return l_timeUnitInSeconds;
  }

/**
 * The match is exact and case-sensitive against the lowercase constants, so "Hour" or null is
 * rejected.
 */
private static Parameters.TimeUnit getTickeTimeUnitfromString(String p_timeUnit, Context p_context) throws AdminInputException
  {
    // map string with Time Units
		Parameters.TimeUnit l_timeUnit = null;

    if( MINUTE_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.MINUTE_TU;
    }
    else if( HOUR_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.HOUR_TU;
    }
    else if( DAY_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.DAY_TU;
    }
    else if( WEEK_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.WEEK_TU;
    }
    else if( MONTH_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.MONTH_TU;
    }
    else if( YEAR_STRING_VALUE.equals(p_timeUnit) )
    {
      l_timeUnit = Parameters.TimeUnit.YEAR_TU;
    }
    else
		{
			throw new AdminInputException("AdminReqHandler:3337","XM_MESSAGE_TIME_UNIT_ERROR",p_context);
		}

		return l_timeUnit;
  }

private void modifyRootDirectory(HttpServletRequest p_req,
			HttpServletResponse p_res, Context p_context) throws BridelinException {
		String l_name = ServletUtil.getStringParameter(p_req, "name", "");
		// Target and vserver default to null and name defaults to "". The isBlank check treats all
		// three cases alike.
		String l_target = ServletUtil.getStringParameter(p_req, "target", null);
		String l_vServerName = ServletUtil.getStringParameter(p_req, "vserver",
				null);

		// Ensure required parameters in place

		if (StringUtils.isBlank(l_name) || StringUtils.isBlank(l_target)
				|| StringUtils.isBlank(l_vServerName)) {
			throw new AdminInputException("AdminReqHandler:5562",
					"XM_MESSAGE_MISSING_PARAMETERS", p_context);
		}

		// Error checking all set. Start the move dir to root processing.

		try {

			VirtualServer l_vServer = InternalAdminUtil.getVirtualServer(
					l_vServerName, p_context);
			if (l_vServer == null) {
				throw new StorageServerException(
						"AdminReqHandler:5570 - Cannot find Virtual Server: "
								+ l_vServerName, p_context);
			}
			FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem
					.findEntry(l_vServer, l_name, true, p_context);
			if (l_dir == null) {
				throw new StorageServerException(
						"AdminReqHandler:5574 - Cannot find top level directory: "
								+ l_name, p_context);
			}
			changeDirRootTooParameters(l_dir, p_req, p_context);
			m_returnMsg = InternalAdminUtil.translateAdminString(p_req,
					"ADMINREQHANDLER_ENTRY_MODIFIED_FORMAT", l_vServerName
							+ l_name);

		} catch (BridelinException p_xe) {
			// Every BridelinException, including the not-found cases thrown above, is reported again
			// as an input error that keeps the cause.
			throw new AdminInputException("AdminReqHandler:5581",
					"ADMINREQHANDLER_MODIFY_DIRECTORY_ERROR", p_xe, p_context);
		}
	}

private static boolean isVersionedPathSupported( ServletContext p_context ) {
        // A null servlet context is reported as not supported.
        return p_context != null
                ? !serverRunningOnWebsphere( p_context )
                : false;
    }

private static boolean serverRunningOnWebsphere( ServletContext p_context ) {
        return p_context.getServerInfo().startsWith( "IBM WebSphere Application Server" );
    }

// utility method that adds a string to the message

private void addToReturnMsg(String p_message)
	{
		// check if we need to add a space to the existing message

		if (StringUtils.isNotBlank(m_returnMsg) &&
				(!StringUtils.isWhitespace(StringUtils.right(m_returnMsg, 1))) &&
					(!StringUtils.isWhitespace(StringUtils.left(p_message, 1))) )
			{
				m_returnMsg += " ";
			}

		m_returnMsg += p_message;

	}

/*
	 * Sends a shutdown request to the selected server.
	 */
	private void shutdownServer(HttpServletRequest p_req, Context p_context)
			throws BridelinException {

		String l_selectedServerString = ServletUtil.getStringParameter(p_req,
				"SelectedServer", "");
		// get server object from string

		Server l_selectedServer = InternalAdminUtil.getServerFromString(
				l_selectedServerString, p_context);
		ServerRequest l_request = new ServerRequest("shutdownServer");

		ServerResponse l_response = l_request.sendRequest(l_selectedServer);

		// A null response counts as a failure. Any error state other than ERROR is reported as
		// shut down.
		if (l_response != null && l_response.isErrored() != ServerResponse.ERROR) {
			m_returnMsg = InternalAdminUtil
					.translateAdminString(p_req,
							"XM_SERVER_WAS_SHUT_DOWN",
							new String[] { l_selectedServerString });
		} else {
			m_returnMsg = InternalAdminUtil
					.translateAdminString(p_req,
							"XM_SERVER_SHUT_DOWN_FAILED",
							new String[] { l_selectedServerString });
		}
	}

/**
 * Equals 1000 years of 365 days, which is 1000 times YEAR_IN_SECONDS.
 */
private static long MAXIMUM_TICKET_LIFETIME_IN_SECONDS = 31536000000L;

private static final String MINUTE_STRING_VALUE = "minute";

private static final String HOUR_STRING_VALUE = "hour";

private static final String DAY_STRING_VALUE = "day";

private static final String WEEK_STRING_VALUE = "week";

private static final String MONTH_STRING_VALUE = "month";

private static final String YEAR_STRING_VALUE = "year";

private static final long MINUTE_IN_SECONDS = 60;

private static final long HOUR_IN_SECONDS = 3600;

private static final long DAY_IN_SECONDS = 86400;

private static final long WEEK_IN_SECONDS = 604800;

private static final long MONTH_IN_SECONDS = 2592000;

private static final long YEAR_IN_SECONDS = 31536000;

	private static String DEFAULT_WIKI_TEMPLATE_DIRECTORY_VS_PARAMETER = "XY_DEFAULT_WIKI_TEMPLATE_DIR";

	private static String DIRSVC_PRINCIPALMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager";

	private static String DIRSVC_SESSIONMANAGER = "com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager";

	private static String STANDARD_PRINCIPALMANAGER = "com.bridelin.security.DefaultPrincipalManager";

	private static String STANDARD_SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

	private boolean m_returnStatus = true;; // assume success

	private String m_returnMsg = "";; // message to tell the user

	private String m_overriddenTarget = null; // the target for the next page

	// more return values

	private HashMap m_parameters = new HashMap();

	private static final String SESSIONLIFECYCLE = "Bridelin.Security.HttpSessionLifecycleClass";

	private static final String USERLIFECYCLE = "Bridelin.Security.UserLifecycleClass";

	private static final String SESSIONMANAGER = "com.bridelin.security.api.SessionManagerBase";

	private static final String SOURCE_DIR_NOT_FOUND ="Source Directory not Found";

	private static final String DESTINATION_DIR_NOT_FOUND ="Destination Directory not Found";

	private static final int SUBSCRIPTION_DOES_NOT_EXPIRE = -1;

    /**
     * Version ID of source file.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminReqHandler.java#377 $");
    }

}
