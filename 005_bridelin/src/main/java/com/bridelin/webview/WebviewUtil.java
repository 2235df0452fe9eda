package com.bridelin.webview;

import com.opensymphony.xwork2.ActionContext;
import com.bridelin.HotfixVersion;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.EntryMissingException;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.LockEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.batchedProcessing.LargeOperationResult;
import com.bridelin.storageServer.api.recordsManagement.records5015.RecordsManager5015;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.properties.api.DuplicatePropertyDefinitionException;
import com.bridelin.storageServer.properties.api.InvalidPropertyValueException;
import com.bridelin.storageServer.properties.api.LongProperty;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.security.api.FileSystemAdminSecurityManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.util.AcceptLanguageHeader;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiIcon;
import com.bridelin.webui.WebuiLog;
import com.bridelin.webui.WebuiUtil;
import com.bridelin.webui.recordManagement.RecordUtil;
import com.bridelin.webview.filemanager.util.FileManagerUtil;
import com.bridelin.storageServer.admin.IntStringComparator;
import com.bridelin.webview.util.ServletContextConfigUtil;
import com.bridelin.workflow.api.TaskAlreadyCompletedException;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.views.util.DefaultUrlHelper;

public class WebviewUtil
{
    /**
     * The name for the cookie used to store whether or not the user has accepted the use of cookies on the site.
     * Used to show cookie usage warning if it has not been accepted.
     */
    public static final String COOKIE_CONSENT_NAME = "XY_hasAcceptedCookieUsage";
    
    /**
     * This is the message bundle key for the unexpected error message.
     */
    private static final String UNEXPECTED_ERROR_MSG_KEY = "ERROR_UNEXPECTED_ERROR";
    private static final String TRANSACTION_LIMIT_EXCEEDED_MSG_KEY = "TRANSACTION_LIMIT_EXCEEDED";
    private static final String INSTANCE_OUT_OF_SYNC = "XM_INSTANCE_OUT_OF_SYNC";

    public static final String[] HAND_TOUCH_DEVICE_USER_AGENTS = new String[]{"iPad", "iPod", "iPhone", "Android"};
    public static final String[] WINDOWS_OS_USER_AGENTS = new String[]{"Win"};
    /*
     * Forces the browser to render the page as IE7 would. 
     */
    public static final String IE_COMPATIBILITY_MODE = "IE=EmulateIE7";
    public static final String TRANSLATED_OBJECT_NAME_PREFIX = "XY_";
    /**
     * Returns the name of the session cookie for the current VirtualServer
     */
    public static String getCookieName(HttpServletRequest p_req)
    {
        VirtualServer l_vs = NetworkAddress.findVirtualServer(p_req);
        // The cookie name is suffixed with the virtual server's hash code, so each virtual server
        // on a host gets a separate session cookie.
        return SESSIONID_COOKIE_NAME + l_vs.hashCode();
    }


    /**
     * Strips a prefix off the request URI, and returns the remaining path.  The server group's decode URLs setting
     * is checked when determining whether the path should be decoded.
     * @param p_path String The request path
     * @param p_prefix String The prefix to strip off
     * @return String
     * @throws ParseException If the prefix isn't at the beginning of the request URI
     */
    public static String stripPrefixFromURI(String p_path, String p_prefix) throws ParseException
    {
        // Decoding happens before the prefix check, so the prefix must be given in decoded form
        // when the server group decodes URLs.
        if(ServerGroup.getCurrentServerGroup().isDecodeURLs())
        {
            p_path = ServletUtil.httpURISafe2String(p_path);
        }
        if(p_path.startsWith(p_prefix))
        {
            return p_path.substring(p_prefix.length());
        }
        else//error state
        {
            throw new ParseException("WebviewUtil:50 - Invalid URI (" + p_path + ") - doesn't match prefix (" + p_prefix + ")", 0);
        }
    }

    /**
     * Returns a boolean indicating if tickets are enabled for this server.
     * @return boolean ticketsEnabled
     */
    public static boolean ticketsEnabled()
    {
        return Parameters.getTicketsEnabledFlag();
    }


    public static boolean isEntryViewersPermissionable(FileSystemEntry p_entry) throws BridelinException
    {
        return isEntryViewersPermissionable(p_entry, BridelinAction.getContext());
    }

    public static boolean isEntryViewersPermissionable(FileSystemEntry p_entry, FileSystemSecurityManager6 p_secMgr) throws BridelinException
    {
        // The root "/" never qualifies. Otherwise the entry qualifies when the user has the
        // permission right, or when a non-ticket user can read it and sharing does not require
        // admin permission.
        return (!p_entry.getName().equals("/")) && ((!BridelinAction.getCurrentAction().isTicketUser() && !Parameters.getSharingRequireAdminPermission() && p_secMgr.isEntryReadable(p_entry)) || p_secMgr.isEntryPermissionable(p_entry));
    }

    public static boolean isEntryViewersChildInheritPermissionable(FileSystemDirectory p_entry, FileSystemSecurityManager6 p_secMgr) throws BridelinException
    {
        return (!p_entry.getName().equals("/")) && ((!BridelinAction.getCurrentAction().isTicketUser() && !Parameters.getSharingRequireAdminPermission() && p_secMgr.isEntryChildInheritReadable(p_entry)) || p_secMgr.isEntryChildInheritPermissionable(p_entry));
    }



    /**
     * Looks up a Principal given their PrincipalID.  Optimized for use in the common
     * case when the Principal is the current logged in user.
     *
     * @param p_strPrincipal String Principal ID
     * @param p_loggedInPrincipal Principal The current logged in user
     * @return Principal
     * @throws BridelinException
     */
    public static Principal findPrincipal(String p_strPrincipal, Principal p_loggedInPrincipal) throws BridelinException
    {
        // Skips the principal lookup when the ID belongs to the logged-in user; p_strPrincipal
        // must not be null.
        if(p_loggedInPrincipal != null && p_strPrincipal.equals(p_loggedInPrincipal.getPrincipalID()))
        {
            return p_loggedInPrincipal;
        }
        return com.bridelin.security.api.PrincipalManager.findPrincipal(p_strPrincipal);
    }

    /**
     * Looks up the display name of a Principal given their PrincipalID.
     *
     * @param p_principalID String Principal ID
     * @param p_loggedInUser UserBase The current logged in user
     * @return String
     */
    public static String getPrincipalDisplayName(String p_principalID, UserBase p_loggedInUser, MessageBundle p_msgBun) throws BridelinException
    {
        Principal l_principal = findPrincipal(p_principalID, p_loggedInUser);
        if(l_principal == null)
        {
            // A missing principal is shown as an "unknown user" message that includes its ID,
            // except for the public no-user ID, which has its own display name.
            if(p_principalID.equals("NO_USER@PUBLIC"))
            {
                return p_msgBun.getString("NO_USER_DISPLAYNAME");
            }
            return p_msgBun.getString("USER_NO_LONGER_EXISTS") + " (" + p_principalID + ")";
        }
        return l_principal.getTranslatedDisplayName(WebviewUtil.getLanguageCode(p_loggedInUser, null));
    }


    /**
     * Used to determine whether or not this folder is a user's trashcan, identified by its content type.
     */
    public static boolean isUsersTrashcan(FileSystemEntry p_entry, Context p_context) throws BridelinException
    {
        if(p_entry != null && p_context!= null)
        {
            return "trash".equals(p_entry.getFileContentType());
        }
        return false;
    }

    /**
     * Gets the security token generated for a user session.
     * @param p_sessionID - The user session ID.
     * @return  The generated security token and "token" when unable to
     *          generate the security token.
     */
    public static String getSecurityToken(String p_sessionID)
    {
        return getSecurityToken(p_sessionID, Parameters.getLockToken());
    }

    public static String getWebdavServletInPrefix()
    {
        return Parameters.getWebdavServletInPrefix();
    }

    public static String getWebdavServletOutPrefix()
    {
        return Parameters.getWebdavServletOutPrefix();
    }

    public static void createUrlParameterString(StringBuilder p_path, String p_separator)
    {
        ActionContext l_context = ActionContext.getContext();
        HttpServletRequest l_req = BridelinAction.getHttpServletRequest();
        new DefaultUrlHelper().buildParametersString(filterLoginParameters(l_req, l_context.getParameters()), p_path, p_separator);
    }

    public static Map<String, Object> filterLoginParameters(HttpServletRequest p_req, Map<String, Object> p_params)
    {
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req);
        // Works on a copy, so the caller's parameter map is left as it is. Login credentials,
        // session identifiers and the token parameter are removed so that they are not written
        // into generated URLs.
        Map<String, Object> l_param = new HashMap<String, Object>(p_params);
        l_param.remove("nextAction");
        l_param.remove(ServletContextConfigUtil.getUserNameParamName(l_config));
        l_param.remove(ServletContextConfigUtil.getPasswordParamName(l_config));
        l_param.remove(ServletContextConfigUtil.getLocationParamName(l_config));

        l_param.remove("XY_sessionid");
        l_param.remove("stk");
        l_param.remove("xy_SessionID");
        l_param.remove("x");
        return l_param;
    }
     

    public static void log(String p_msg)
    {
        internalLog("", p_msg, null);
    }

    public static void log(String p_loc, String p_msg)
    {
        internalLog(p_loc, p_msg, null);
    }

    public static void log(String p_loc, String p_msg, Throwable p_ex)
    {
        internalLog(p_loc, p_msg, p_ex);
    }
    
    public static void log(String p_msg, Throwable p_ex)
    {
        internalLog("", p_msg, p_ex);
    }

    public static void debug(String p_msg)
    {
        internalDebug("", p_msg, null);
    }

    public static void debug(String p_loc, String p_msg)
    {
        internalDebug(p_loc, p_msg, null);
    }

    public static void debug(String p_loc, String p_msg, Throwable l_ex)
    {
        internalDebug(p_loc, p_msg, l_ex);
    }



    
    public static boolean isDebugMode()
    {
        return XSSLog.m_bAdminTrace;
    }

    public static void logRequest()
     {
         if(isDebugMode())
         {
             String l_className = BridelinAction.getCurrentAction().getClass().getName();
             HttpServletRequest l_req = BridelinAction.getHttpServletRequest();
             // Keeps the leading "." of the simple class name in the location tag.
             logRequest(l_className.substring(l_className.lastIndexOf(".")) + ":0", l_req);
         }
     }

    public static void logRequest(String p_loc, HttpServletRequest p_req)
    {
        if(isDebugMode())
        {
            int l_counter = 1;
            WebuiLog.logInfo(p_loc, "REQUEST " + p_req.getRequestURI());
            WebuiLog.logInfo(p_loc + "+" + l_counter, "REMOTE_ADDR " + p_req.getRemoteAddr());
            l_counter++;
            Map<String, Object> l_params = (Map) p_req.getParameterMap();
            for(Map.Entry<String, Object> l_param : l_params.entrySet())
            {
                WebuiLog.logInfo(p_loc + "+" + l_counter, "PARAM " + l_param.getKey() + ": " + makeStringLogSafe(l_param.getValue().toString()));
                l_counter++;
            }
            for(Enumeration<String> l_headerNames = p_req.getHeaderNames(); l_headerNames.hasMoreElements();)
            {
                String l_name = l_headerNames.nextElement();
                for(Enumeration<String> l_headerValues = p_req.getHeaders(l_name); l_headerValues.hasMoreElements();)
                {
                    WebuiLog.logInfo(p_loc + "+" + l_counter, "HEADER " + l_name + ": " + makeStringLogSafe(l_headerValues.nextElement()));
                    l_counter++;
                }
            }
        }
    }


    public static String makeStringLogSafe(String p_value)
    {
        String l_encoded = ServletUtil.string2HttpSafe(p_value);
        // The value is HTTP-encoded before truncation, so the 200 character limit applies to the
        // encoded form and can cut an escape sequence in half.
        return l_encoded.substring(0, Math.min(l_encoded.length(), 200));//the safest thing to do here is to make sure that the parameters are truncated to make sure the params are sane
    }

     /**
     * This method returns a String representation of the date
     * for the use in the Java Script Calendar tool,
     * using the time zone and date order of the given DateFormat.
     * "11/21/05"
     * NOTE: this does not include HH:MM:SS
     * @return String - String representation of date, or an empty string for a null timestamp
     */
    public static String getCalendarString(Timestamp p_timestamp, DateFormat p_dateFormat)
    {
        if(p_timestamp==null)
        {
            return "";
        }

        // Takes a Timestamp p_timestamp, in case you want to use a different time zone
        // than Calendar.getInstance() or DateFormat.getTimeZone()
        Calendar l_calendar = Calendar.getInstance(p_dateFormat.getTimeZone());
        String l_dateOrder = ServletUtil.getDateOrder(p_dateFormat);
        l_calendar.setTime(p_timestamp);
        StringBuffer l_return = new StringBuffer();
        // Relies on the date order string holding at least three characters drawn from Y, M and D.
        // For example, "MDY" gives "11/21/2005"; the year is not shortened to two digits.
        for(int l_index = 0; l_index < 3; l_index++)
        {
            if (l_dateOrder.charAt(l_index)=='Y')
            {
                l_return.append(l_calendar.get(Calendar.YEAR));
            }
            else if (l_dateOrder.charAt(l_index)=='M')
            {
                l_return.append(l_calendar.get(Calendar.MONTH)+1); //january is zero
            }
            else if (l_dateOrder.charAt(l_index)=='D')
            {
                l_return.append(l_calendar.get(Calendar.DAY_OF_MONTH));
            }
            if(l_index<2)
            {
                l_return.append("/");
            }
        }
        return l_return.toString();
    }


    public static boolean isTicketUser(UserBase p_user)
    {
        return Ticket.isUsingTicket(p_user);
    }

    public static boolean isUnauthenticatedUser(UserBase p_user)
    {
        return p_user.getPrincipalID().equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
    }

    public static String getExceptionStackTrace(Throwable p_e)
    {
        StringWriter l_stringWriter = new StringWriter();
        p_e.printStackTrace(new PrintWriter(l_stringWriter));
        return l_stringWriter.getBuffer().toString();
    }

    /**
     * Returns the new String with quotes escaped.
     *
     * @param p_string String
     * @return String - newstring
     */
    public static String escapeQuotes(String p_string)
    {
        if(p_string == null)
        {
            return null;
        }
        StringBuffer l_strBuf = new StringBuffer();
        char[] l_chars = p_string.toCharArray();
        for(int i=0; i < l_chars.length; i++)
        {
            if(l_chars[i] == '\\')
            {
                l_strBuf.append("\\\\");
            }
            else if(l_chars[i] == '"')
            {
                // Quote characters and backslashes are escaped with a backslash.
                l_strBuf.append("\\\"");
            }
            else if(l_chars[i] == '\'')
            {
                l_strBuf.append("\\'");
            }
            else
            {
                l_strBuf.append(l_chars[i]);
            }
        }
        return l_strBuf.toString();
    }

    public static boolean isSuperuser(Context p_context)
    {
        return p_context.getContextFileSystemSecurityManager6() instanceof FileSystemAdminSecurityManager;
    }

    /**
     * sets up a cookie that contains user language information which we use to translate many webeditor
     * UI elements which aren't accessible thru message bundles.
     * This cookie contains information about the language code only.
     * The names of cookie and the language code are hardcoded here intentionally.
     *
     * @param p_action BridelinAction
     */
    public static void setLanguageCookieForWebeditor(BridelinAction p_action)
    {
        try
        {
            Cookie l_cookie = new Cookie("AcceptLanguage", p_action.getLanguageCode());
            BridelinAction.getHttpServletResponse().addCookie(l_cookie);
        }
        catch(BridelinException l_xe)
        {
            WebuiLog.logError("WebviewUtil:292", "Got exception setting user language cookie for webeditor", l_xe);
        }
    }

    public static String escapeRegExp(String p_spec)
    {
        StringBuilder l_builder = new StringBuilder(p_spec.length());
        char[] l_specData = p_spec.toCharArray();
        for (char l_c : l_specData)
        {
            // Each listed character gets a backslash in front, for example "a.b" becomes "a\.b".
            // The comma and "&" are escaped too, even though plain Java regex does not require it.
            if(l_c == '+' ||
               l_c == '\\' ||
               l_c == '$' ||
               l_c == '^' ||
               l_c == '?' ||
               l_c == '*' ||
               l_c == '{' ||
               l_c == '}' ||
               l_c == ',' ||
               l_c == '(' ||
               l_c == ')' ||
               l_c == '.' ||
               l_c == '[' ||
               l_c == ']' ||
               l_c == '&' ||
               l_c == '|')
               l_builder.append('\\');

            l_builder.append(l_c);
        }
        return l_builder.toString();
    }

    public static void internalDebug(String p_loc, String p_msg, Throwable p_ex)
    {
        if(isDebugMode())
        {
            if(p_ex != null)
            {
                WebuiLog.logError(p_loc, p_msg, p_ex);
            }
            else
            {
                WebuiLog.logTrace(p_loc, p_msg);
            }
        }
    }

    private static void internalLog(String p_loc, String p_msg, Throwable p_ex)
    {
        if(p_ex != null)
        {
            WebuiLog.logError(p_loc, p_msg, p_ex);
        }
        else
        {
            WebuiLog.logTrace(p_loc, p_msg);
        }
    }



    public static String getUniquifier()
    {
        return WebuiUtil.getUniquifier();
    }

    /**
     * Builds the 24 hour-picker labels in the user's display format. If the current user's
     * language or time zone cannot be read, the error is logged and a partial or empty map is
     * returned instead of throwing.
     */
    public static Map<String, String> getHours()
    {
        TreeMap<String, String> l_hours = new TreeMap<String, String>(new IntStringComparator());
        BridelinAction l_action = BridelinAction.getCurrentAction();
        try
        {
            FieldPosition l_hourFp = null;
            FieldPosition l_ampmFp = new FieldPosition(DateFormat.AM_PM_FIELD);
            DateFormat l_df = l_action.getDateFormat();
            StringBuffer l_sb = null;
            String l_hour = null;
            String l_ampm = null;
            Calendar l_calendar = Calendar.getInstance(l_action.getDateFormat().getTimeZone());
            Timestamp l_ts = new Timestamp(l_calendar.getTimeInMillis());
            //The user's display time format is preferred, but fall back to the full time format if the user's format has no hour field
            DateFormat l_fullDF = new DateFormatCode(19).getDateFormat(l_action.getLanguageCode(), l_action.getUserBase().getTimezoneCode());
            DateFormat[] l_dateFormatsToTry =  new DateFormat[]{l_df, l_fullDF};
                    int[] l_hourFields = new int[]{DateFormat.HOUR1_FIELD, DateFormat.HOUR0_FIELD, DateFormat.HOUR_OF_DAY0_FIELD, DateFormat.HOUR_OF_DAY1_FIELD};
              // Tries the user's format first and the full time format second, and for each one
              // tries the four hour fields in turn; the labeled break leaves both loops at the
              // first field that actually appears in the formatted output.
              df:   for (DateFormat l_f : l_dateFormatsToTry)
                    {
                        // l_df is reassigned here so that the loop below formats with whichever
                        // format supplied the hour field.
                        l_df = l_f;
                                for (int l_hourField : l_hourFields)
                                {
                                    l_hourFp = new FieldPosition(l_hourField);
                                    l_sb = l_df.format(l_ts, new StringBuffer(""), l_hourFp);
                                    // An end index of 0 means the field is absent from the
                                    // pattern, since a present hour field always ends after at
                                    // least one character.
                                    if(l_hourFp.getEndIndex() != 0)
                                    {
                                        break df;
                                    }
                                }
                    }
            // If no format had any hour field, the last FieldPosition tried is still set but
            // empty, so it is cleared to force plain 0 to 23 labels below.
            if(l_hourFp != null && l_hourFp.getEndIndex() == 0)
            {
                l_hourFp = null;
            }

            // Only the hour of the current date is changed, so every label comes from the same day
            // in the user's time zone; the keys are always "0" through "23", and the
            // IntStringComparator orders them numerically rather than as text.
            for(int i=0; i<24; ++i)
            {
                l_calendar.set(Calendar.HOUR_OF_DAY, i); //24 hour time
                l_ts = new Timestamp(l_calendar.getTimeInMillis());
                if(l_hourFp != null)
                {
                    l_sb = l_df.format(l_ts, new StringBuffer(""), l_hourFp);
                    l_hour = l_sb.substring(l_hourFp.getBeginIndex(), l_hourFp.getEndIndex());
                    // The AM/PM text is formatted separately and appended straight after the hour.
                    // For a 24 hour pattern with no AM/PM field, the begin and end indexes stay 0,
                    // so the suffix is empty; for example, 13 gives "1PM" in a 12 hour format and
                    // "13" in a 24 hour one.
                    l_sb = l_df.format(l_ts, new StringBuffer(""), l_ampmFp);
                    l_ampm = l_sb.substring(l_ampmFp.getBeginIndex(), l_ampmFp.getEndIndex());
                    l_hours.put(Integer.toString(i), l_hour+l_ampm);
                }
                else
                {
                    l_hours.put(Integer.toString(i), Integer.toString(i));
                }
            }
        }
        catch(BridelinException l_xe)
        {
            log("WebViewUtil:403", "Unexpected error encountered creating hourly labels", l_xe);
        }
        return l_hours;
    }

    public static void enableIECompatibilityMode(HttpServletResponse p_res)
    {
        // The constant is never null, so the header is always added.
        if(IE_COMPATIBILITY_MODE != null)
        {
            p_res.addHeader("X-UA-Compatible",IE_COMPATIBILITY_MODE);
        }
    }

    public static String translateObjectName(String p_string, MessageBundle p_msgBun)
    {
        // Only names starting with "XY_" are looked up as bundle keys; all other names are
        // returned unchanged.
        if(p_string != null && p_string.startsWith(TRANSLATED_OBJECT_NAME_PREFIX))
        {
            return p_msgBun.getString(p_string);
        }
        return p_string;
    }

    /**
     * This method will determine if an entry can be unlocked by the current user
     * @param p_entry The entry we want to unlock
     * @param p_context the security context of the current user
     * @return A boolean indicating whether or not the lock can be unlocked
     * @throws BridelinException
     */
    public static boolean isEntryUnlockable(FileSystemEntry p_entry, Context p_context) throws BridelinException
    {
        // A user holding the permission right can unlock any lock, so the result depends only on
        // whether a lock exists; other users need at least one lock that passes
        // isEntryLockUnlockable.
        if(p_context.isEntryPermissionable(p_entry))
        {
            return p_entry.getLocks().length > 0;
        }
        for(LockEntry l_lock : p_entry.getLocks())
        {
            if(isEntryLockUnlockable(p_entry, p_context, l_lock))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method will determine if a lock on an entry can be unlocked by the current user
     * @param p_entry The entry we want to unlock
     * @param p_context the security context of the current user
     * @param p_lock The lock in question
     * @return A boolean indicating whether or not the lock can be unlocked
     * @throws BridelinException
     */
    public static boolean isEntryLockUnlockable(FileSystemEntry p_entry, Context p_context, LockEntry p_lock) throws BridelinException
    {
        if(p_lock != null)
        {
            boolean l_lockBelongsToEntry = false;
            // The lock must be one of this entry's own locks; a lock ID from another entry never
            // allows unlocking here.
            for(LockEntry l_lock : p_entry.getLocks())
            {
                if(l_lock.getID().equals(p_lock.getID()))
                {
                    l_lockBelongsToEntry = true;
                }
            }
            if(l_lockBelongsToEntry)
            {
                if(p_context.isEntryPermissionable(p_entry))//if the user has the permissible privilege
                {
                    return true;
                }
                if(p_context.isEntryWriteable(p_entry))//if the user has write/full and the lock
                {
                    // An exact principal ID match is checked first, which avoids the broader
                    // doPrincipalsMatch lookup in the common case. Write access without owning the
                    // lock returns false.
                    if(p_lock.getLockOwnerPrincipalID().equals(p_context.getContextUser().getPrincipalID()))
                    {
                        return true;
                    }
                    return PrincipalManager.doPrincipalsMatch(p_lock.getLockOwnerPrincipalID(), p_context.getContextUser().getPrincipalID());
                }
            }
        }
        return false;
    }

    /**
     * Checks to see if this entry can be locked
     * @param p_entry The entry in question
     * @return A boolean indicating whether or not the entry can be locked
     * @throws BridelinException
     */
    public static boolean isEntryLockable(FileSystemEntry p_entry, Context p_context) throws BridelinException {

        LockEntry[] l_locks;

        // Entries the user can't write can't be locked
        if ( !p_context.isEntryWriteable(p_entry) ) return false;

        l_locks = p_entry.getLocks();
        for (LockEntry lock:l_locks)
        {

            // A lock of type 1 always prevents locking
            if ( lock.getType() == 1 )
                return false;

            // A lock of type 2 prevents locking when owned by the current user
            if ( ( lock.getType() == 2 ) &&
                 lock.getLockOwnerPrincipalID().equals(p_context.getContextUser().getPrincipalID()) )
                return false;

        }

        return true;
    }



    /**
     * For a supplied entry this function will return a URL to the thumbnail image icon for that entry
     * @param p_staticPath The prepath of /static/<version>
     * @param p_entry The file we need the thumbnail of
     * @param p_size The size of the thumbnail
     * @param p_context The security context of the user
     * @return The URL to the image
     */
    public static String getImageURL(String p_staticPath, FileSystemEntry p_entry, FileSystemEntry.ThumbnailSize p_size, Context p_context)
    {

        String l_mimeType = "";

        // If the entry is in a Record Management space, we define special icons for these file types
        if ( WebviewRMUtil.isRecordManagementSpace(p_entry) )
            try {
                if ( p_entry instanceof FileSystemDirectory ) {
                    FileSystemDirectory l_dir = (FileSystemDirectory) p_entry;
                    if ( RecordsManager5015.isSeries(l_dir) )
                        l_mimeType = "xythoswebui/series";
                    else if ( RecordsManager5015.isRecordCategory(l_dir, p_context) )
                        l_mimeType = "xythoswebui/recordcat";
                    else if ( RecordsManager5015.isRecordFolder(l_dir, p_context) )
                    {
                        int l_folderDisplaySate = RecordUtil.getRecordFolderDisplayState(l_dir, p_context);
                        // Display states 0 to 3 each map to one icon; any other state leaves the
                        // type empty.
                        if(l_folderDisplaySate == 0)
                        {
                            l_mimeType = "xythoswebui/recordfolder";
                        }
                        else if(l_folderDisplaySate == 3)
                        {
                            l_mimeType = "xythoswebui/recordfolder-disposed";
                        }
                        else if(l_folderDisplaySate == 1)
                        {
                            l_mimeType = "xythoswebui/recordfolder-await-fd";
                        }
                        else if(l_folderDisplaySate == 2)
                        {
                            l_mimeType = "xythoswebui/recordfolder-frozen";
                        }
                    }
                }
                else if ( p_entry instanceof FileSystemFile )
                {
                    FileSystemFile l_record = (FileSystemFile) p_entry;
                    int l_recordDisplaySate = RecordUtil.getRecordDisplayState(l_record, p_context);
                    if(l_recordDisplaySate == 0)
                    {
                        if (RecordsManager5015.isEmailRecord(l_record, p_context))
                            l_mimeType = "xythoswebui/emailrecord";
                        else if (RecordsManager5015.isPhysicalRecord(l_record, p_context))
                            l_mimeType = "xythoswebui/physrecord";
                        else
                            l_mimeType = "xythoswebui/record";
                    }
                    else if(l_recordDisplaySate == 3)
                    {
                        l_mimeType = "xythoswebui/record-disposed";
                    }
                    else if(l_recordDisplaySate == 1)
                    {
                        l_mimeType = "xythoswebui/record-await-fd";
                    }
                    else if(l_recordDisplaySate == 2)
                    {
                        l_mimeType = "xythoswebui/record-frozen";
                    }
                }
            } catch (BridelinException l_e) {
                WebuiLog.logError("BridelinAction:394", "Error checking RM Object", l_e);
            }

        // Else, regular examination, checking for directories.
        // If it's not a folder, we default to the content type
        else if ( p_entry instanceof FileSystemDirectory ) {

            try
            {
                if( FileManagerUtil.isTrash(p_entry))
                {
                    l_mimeType = "xythoswebui/trash";
                }
                else if(FileManagerUtil.isOverwrittenDirectory((FileSystemDirectory)p_entry, p_context))
                {
                    l_mimeType = "xythoswebui/overwritten-files";
                }
                else if(p_entry.getFileContentType() != null && !p_entry.getFileContentType().equals(""))
                {
                    l_mimeType = p_entry.getFileContentType();
                }
            }
            catch (BridelinException l_e)
            {
                WebuiLog.logError("BridelinAction:593", "Couldn't get content type", l_e);
            }

            // Set to generic folder if nothing found
            if ( l_mimeType.equals("") )
                l_mimeType = "xythoswebui/folder";
        }

        // If it's a file, get the mime type, and use that
        else if ( p_entry instanceof FileSystemFile )
        {
            try
            {
                l_mimeType =  ((FileSystemFile)p_entry).getFileMimeType();
            }
            catch (BridelinException l_xe)
            {}
        }

        return getImageURL(p_staticPath, l_mimeType, p_size);

    }

    /**
     * For a supplied mime type this function will return a URL to the thumbnail image icon for that type
     * @param p_staticPath The prepath of /static/<version>
     * @param p_mimeType The mime type we need the thumbnail of
     * @param p_size The size of the thumbnail
     * @return The URL to the image
     */
    public static String getImageURL(String p_staticPath, String p_mimeType, FileSystemEntry.ThumbnailSize p_size)
    {
        return p_staticPath + "/images/" + WebuiIcon.getIcon(p_mimeType, p_size);
    }

    public static int getEmailMethod(Context p_context) throws BridelinException
    {
        // When users may not choose, the server default wins even if a per-user value is stored.
        if(!Parameters.canUsersChooseEmailMethod())
        {
            return Parameters.getDefaultEmailMethod();
        }
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", p_context);
        if(l_propDef == null)
        {
            // The user property definition is created the first time it is needed, so the first
            // read by any user can create shared server state.
            l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", 3, false, false, false, false, true, false, null, p_context);
        }
        LongProperty l_prop = (LongProperty)p_context.getContextUser().getProperty(l_propDef, false, p_context);
        if(l_prop != null)
        {
            return l_prop.getLongValue().intValue();
        }
        return Parameters.getDefaultEmailMethod();
    }
    
    public static void setEmailMethod(int p_emailMethod, Context p_context) throws BridelinException
    {
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", p_context);
        // Only method values 0 and 1 may be stored, while isNativeEmailClientEnabled treats 1 as
        // native. The exception is built with the definition that was looked up, which may still
        // be null at this point.
        if(p_emailMethod != 1 && p_emailMethod != 0)
        {
            throw new InvalidPropertyValueException("UserBase:setEmailMethod():1134", l_propDef, p_context);
        }
        if(l_propDef == null)
        {
            l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", "EmailMethod", 3, false, false, false, false, true, false, null, p_context);
        }
        LongProperty l_prop = (LongProperty)p_context.getContextUser().getProperty(l_propDef, false, p_context);
        if(l_prop != null)
        {
            l_prop.setLongValue((long)p_emailMethod, false, p_context);
        }
        else
        {
            l_prop = p_context.getContextUser().addLongProperty(l_propDef, (long)p_emailMethod, false, p_context);
        }
    }

    /**
     * Gets the user preferred page size for file manager.
     * @param p_context The current user security context
     * @return The page size for file manager views
     */
    public static int getFileManagerPageSize(Context p_context) throws BridelinException
    {
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/custom/", PAGE_SIZE_PROPERTY_NAME, p_context);
        LongProperty l_prop = null;
        if(l_propDef != null)
        {
            //get the page size property
            l_prop = (LongProperty)p_context.getContextUser().getProperty(l_propDef, false, p_context);
        }
        //check whether we got a property or not
        if(l_prop != null)
        {
            //found the property, set the page size as defined previously by user
            int l_propValue = l_prop.getLongValue().intValue();

            // keep the page size within bounds
            if(l_propValue < 5)
            {
                l_propValue = 5;
            }
            if(l_propValue > 300)
            {
                l_propValue = 300;
            }
            return l_propValue;
        }
        //no property found, use the server's default page size
        return Parameters.getGridLazyLoadingPageSize();

    }

    public static boolean setFileManagerPageSize(int p_pageSize, Context p_context) throws BridelinException
    {
        PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/custom/", PAGE_SIZE_PROPERTY_NAME, p_context);
        // The setter rejects the same 5 to 300 range that the getter clamps to. The check runs
        // before the definition is created, so an invalid value never creates one.
        if(p_pageSize < 5 ||  p_pageSize > 300)
        {
            throw new InvalidPropertyValueException("UserBase:setFileManagerPageSize():783", l_propDef, p_context);
        }
        if(l_propDef == null)
        {
            try
            {
                l_propDef = PropertyDefinitionManager.createPropertyDefinition("http://www.bridelin.com/namespaces/custom/", PAGE_SIZE_PROPERTY_NAME, 3, false, false, false, false, true, false, null, p_context);
            }
            catch (DuplicatePropertyDefinitionException l_ex)
            {
                return false;
            }
        }
        LongProperty l_prop = (LongProperty)p_context.getContextUser().getProperty(l_propDef, false, p_context);
        if(l_prop != null)
        {
            l_prop.setLongValue((long)p_pageSize, false, p_context);
        }
        else
        {
            l_prop = p_context.getContextUser().addLongProperty(l_propDef, (long)p_pageSize, false, p_context);
        }
        return true;
    }


    /**
     * Determines whether the page size that gets passed into the adapter
     * does not cause more data to be returned than defined as max by 
     * the serverside admin paramater.
     * @param p_context the current user security context
     * @return int The modified or unmodified page size
     */
    public static int getSafeFileManagerPageSize(Context p_context) throws BridelinException
    {

        /** 
         * We need to determine here if the number of returned results does not
         * overrun the max amount we defined in the Parameters class.
         */
        int l_pageSize = getFileManagerPageSize(p_context);
        //check to see if the current page size is big enough to exceed the maximum number of returnable rows
        if((l_pageSize * 1) <= Parameters.getGridLazyLoadingMaxLoad())
        {
            return l_pageSize;
        }
        else
        {
            //need to divide by 1 because there's always 1 full page loaded outside the current viewport.
            l_pageSize = Parameters.getGridLazyLoadingMaxLoad() / 1; 
            return ( l_pageSize > 5 ? l_pageSize : 5 );
        }
    }

    /**
     * Determines whether we should send back the full amount of pages per 
     * lazyloading request, or a smaller amount of pages to avoid overflow.
     * 
     * @param p_context the current user security context
     * @return int The modified or unmodified page count
     */
    public static int getSafeFileManagerPageCount(Context p_context) throws BridelinException
    {
        int l_maxLoadDefinedByAdmin = Parameters.getGridLazyLoadingMaxLoad();
        int l_pageCount = Parameters.getGridLazyLoadingPageCount();

        int l_fileManagerPageSize = getFileManagerPageSize(p_context);

        // For example, a page size of 50 with 4 pages gives a load of 200; if the admin maximum is
        // 120, the page count drops to 120 / 50 = 2, using integer division.
        int l_actualLoad = l_fileManagerPageSize * l_pageCount;

        if(l_actualLoad > l_maxLoadDefinedByAdmin)
        {
            l_pageCount = l_maxLoadDefinedByAdmin / l_fileManagerPageSize;
        }
        // The following lines are to make sure we always have at least one page 
        // returned, even if the page_size is larger than the defined max load.
        // This is to have at least one page preloaded outside the view
        l_pageCount = (l_pageCount > 1) ? l_pageCount : 1;
        // The result is capped at the configured page count, so this method can lower the count
        // but never raise it above the server setting.
        l_pageCount = (l_pageCount < Parameters.getGridLazyLoadingPageCount()) ? l_pageCount : Parameters.getGridLazyLoadingPageCount();

        return l_pageCount;
    }


    /**
     * Checks to see if native email client is enabled
     * @return A boolean indicating whether or not native email is enabled
     * @throws BridelinException
     */
    public static boolean isNativeEmailClientEnabled(Context p_context) throws BridelinException
    {
        int l_method = WebviewUtil.getEmailMethod(p_context);
        if(l_method == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static String getStaticPath(String p_servletRoot, boolean p_isVersionedPathSupported)
    {
        // Adds the patch version to the static path when versioned paths are supported, so that a
        // new patch gets new resource URLs.
        return ServletUtil.stripTrailingSlash(p_servletRoot) + "/static" + (p_isVersionedPathSupported ? ("/" + HotfixVersion.getPatchVersion()) : "");
    }

    public static boolean isVersionedPathSupported(ServletContext p_context)
    {
        // Versioned static paths are turned off on WebSphere and whenever there is no servlet
        // context.
        return p_context != null ? !serverRunningOnWebsphere(p_context) : false;
    }

    public static boolean serverRunningOnWebsphere(ServletContext p_context)
    {
        return p_context.getServerInfo().startsWith("IBM WebSphere Application Server");
    }

    /**
     * Returns an appropriate messageKey for a failed part in a LargeOperationResult.
     * This message appears on the ErrorPage action.
     *
     * @param p_result LargeOperationResult
     * @return String
     */
    public static String getBatchedProcessingErrorMsgKey(LargeOperationResult p_result)
    {
        // An empty key is returned when the operation succeeded and locking did not fail. A
        // locking failure takes precedence over the other results.
        String l_retValue = "";

        //check for locking failed
        if(p_result.hasLockingFailed())
        {
            l_retValue = "XM_ERROR_BATCHED_LOCKING_FAILURE";
        }
        else if(!p_result.isSuccess() && p_result.isRerunNeeded())
        {
            l_retValue = "XM_ERROR_BATCHED_OP_UNCOMPLETE_FAILURE";
        }
        else if(!p_result.isSuccess())
        {
            l_retValue = "XM_ERROR_BATCHED_OP_CLEAN_FAILURE";
        }
        return l_retValue;
    }

    public static String getUnexpectedErrorMsgKey(Exception p_e)
    {
        String l_retValue = UNEXPECTED_ERROR_MSG_KEY;
        if(p_e instanceof BridelinException && ((BridelinException)p_e).isWrappedInstanceOf(TransactionLimitExceededException.class))
        {
            l_retValue = TRANSACTION_LIMIT_EXCEEDED_MSG_KEY;
        }
        // This check runs after the transaction-limit check, so an exception that wraps both kinds
        // reports the out-of-sync key.
        if(p_e instanceof BridelinException && ((((BridelinException)p_e).isWrappedInstanceOf(InstanceOutOfSyncException.class))||
           (((BridelinException)p_e).isWrappedInstanceOf(TaskAlreadyCompletedException.class))||
           (((BridelinException)p_e).isWrappedInstanceOf(EntryMissingException.class))))
        {
            l_retValue = INSTANCE_OUT_OF_SYNC;
        }
        return l_retValue;
    }

    
    
    public static String getLanguageCode(UserBase p_user, HttpServletRequest p_request) throws BridelinException
    {
        String l_defaultLanguage = Parameters.getDefaultLanguage();
        String l_returnLanguage = null;

        List<String> l_userLanguages = new ArrayList<String>();
        // Look for language
        if(p_user != null && !isUnauthenticatedUser(p_user) && !isTicketUser(p_user))
        {
            l_userLanguages.add(p_user.getLanguageCode());
        }
        else
        {
              String l_languageHeader = null;
              HttpServletRequest l_request = p_request;
              if(l_request != null)
              {

                   l_languageHeader = l_request.getHeader("Accept-Language");
                   if(l_languageHeader != null && l_languageHeader.length() > 0)
                   {
                       for(Iterator l_pref = new AcceptLanguageHeader(l_languageHeader); l_pref.hasNext();)
                       {
                           String l_headerLanguageCode = ((String)l_pref.next()).toLowerCase();
                           // Only the primary subtag before "_" is kept, so "pt_br" is checked as
                           // "pt". A code written with "-" is kept whole.
                           int l_delimiter = l_headerLanguageCode.indexOf("_");
                           if(l_delimiter == -1)
                           {
                               l_userLanguages.add(l_headerLanguageCode);
                           }
                           else
                           {
                               l_userLanguages.add(l_headerLanguageCode.substring(0, l_delimiter));
                           }
                       }
                   }
              }
        }
        Iterator<String> l_languageIterator = l_userLanguages.iterator();
        // The first code that Language.find recognises wins, and later preferences are not looked
        // at.
        while(l_languageIterator.hasNext() && l_returnLanguage == null)
        {
            String l_languageCode = l_languageIterator.next();
            if(l_languageCode != null && l_languageCode.length() > 0)
            {
                Language l_lang = Language.find(l_languageCode, null);
                if(l_lang != null)
                {
                    l_returnLanguage = l_languageCode;
                }
            }
        }

        // If language code has not been found
        if(l_returnLanguage == null)
        {
          if(StringUtils.isNotBlank(l_defaultLanguage))
          {
              l_returnLanguage = l_defaultLanguage;
          }
          else
          {
              l_returnLanguage = Locale.ENGLISH.getLanguage();
          }
        }
      return l_returnLanguage;
        
    }
    
    /**
     * When passing in a user language to the TinyMCE options, if it is one that is not supported by tinyMCE, the server's
     * default language is tried instead, and if that is not supported either, English is used.
     * @param p_action BridelinAction
     * @return String of user's language with adjustment for language that tinyMCE doesnt have yet
     */
    public static String getLanguageCodeForTinyMCE(BridelinAction p_action)
    {
        // "en" is the final fallback when neither the user's language nor the server default
        // appears in TINY_MCE_SUPPORTED_LANGS.
        String l_languageCode = "en";
        String l_userLanguageCode;
        try
        {
            l_userLanguageCode = p_action.getLanguageCode();
        }
        catch (BridelinException l_xe)
        {
            //If we can't get the user's language code, set it to the default defined by the server admin
            l_userLanguageCode = Parameters.getDefaultLanguage();
            WebuiLog.logError("WikiAction:1038", "Got exception when getting tinyMCE language code", l_xe);
        }

        // Sorts the shared supported-language array in place before each binary search, because
        // binarySearch is only defined on a sorted array; removing the sort would give wrong
        // answers if the array were ever listed out of order.
        java.util.Arrays.sort(TINY_MCE_SUPPORTED_LANGS);
        if(java.util.Arrays.binarySearch(TINY_MCE_SUPPORTED_LANGS, l_userLanguageCode) >= 0)
        {
            l_languageCode = l_userLanguageCode;
        }
        else //not in the array
        {
            //Lets try the default language defined by the server admin
            l_userLanguageCode = Parameters.getDefaultLanguage();
            // The server default is checked against the same list, so a default outside the list
            // still falls through to "en"; a null default from the catch path above is passed to
            // binarySearch as well.
            if(java.util.Arrays.binarySearch(TINY_MCE_SUPPORTED_LANGS, l_userLanguageCode) >= 0)
            {
                l_languageCode = l_userLanguageCode;
            }
        }
        return l_languageCode;
    }

    public static long getAutoCompleteSelectItemDelay()
    {
        return AUTOCOMPLETE_SELECT_ITEM_DELAY;
    }
    
    /**
     * Returns the number of characters a user must type (at minimum) before UI autocompletes will perform a search on the backend
     * @return int - returns the length value to the js script so that it is available dynamically
     */
    public static int getPrincipalAutocompleteLen()
    {
        return Parameters.getPrincipalAutocompleteLen();
    }
    
    /**
     * Returns the limit on how many items should get sent back to the autocomplete dropdown from the server after a search has been performed. 
     * @return int
     */
    public static int getMaxPrincipalSearchResults()
    {
        return Parameters.getMaxPrincipalSearchResults();
    }

    
    public static boolean isHandTouchDevice(HttpServletRequest p_req)
    {
        return userAgentStringContains(p_req, HAND_TOUCH_DEVICE_USER_AGENTS);
    }

    public static boolean isWindowsOS(HttpServletRequest p_req)
    {
        return userAgentStringContains(p_req, WINDOWS_OS_USER_AGENTS);
    }

    public static int getLogoWidth()
    {
        return LOGO_WIDTH;
    }
    
    public static int getLogoHeight()
    {
        return LOGO_HEIGHT;
    }

    /**
     * Sets a cookie named 'XY_hasAcceptedCookieUsage' to True, indicating on all future page loads that
     * the user has accepted the use of cookies on the site.
     * @param p_response The HttpServletResponse
     */
    public static void setCookieConsentAgreed(HttpServletResponse p_response)
    {
        Cookie l_useCookies = new Cookie(WebviewUtil.COOKIE_CONSENT_NAME, String.valueOf(true));
        // The Integer.MAX_VALUE max age makes the cookie effectively permanent, and scoping it to
        // the servlet prefix makes it visible on every page under that prefix.
        l_useCookies.setMaxAge(Integer.MAX_VALUE);
        l_useCookies.setPath(Parameters.getServletOutPrefix());
        p_response.addCookie(l_useCookies);
    }

    /**
     * Read once when the class loads, so a change to the runtime property needs a restart; the
     * default is 100.
     */
    public static final long AUTOCOMPLETE_SELECT_ITEM_DELAY = RuntimeProperties.getInstance().getLongValue("WebviewUtil.AutocompleteSelectItemDelay", 100L);
    private static final int LOGO_HEIGHT = 35;
    private static final int LOGO_WIDTH = 82;
    private static final String SESSIONID_COOKIE_NAME = "BridelinSessionID";
    private static final String PAGE_SIZE_PROPERTY_NAME = "FileManagerPageSize";
    
    static
    {
        // Registers this class's version string when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/WebviewUtil.java#3 $");
    }

    /**
     * Derives a session-bound token from an MD5 digest of the session ID followed by the server
     * data, encoded as UTF-8. The same inputs always give the same token, so it can be recomputed
     * to check a request instead of being stored.
     */
    private static String getSecurityToken(String p_sessionID, String p_uniqueServerData)
    {
        try
        {
            MessageDigest l_digest = MessageDigest.getInstance("MD5");
            String l_key = p_sessionID + p_uniqueServerData;
            l_digest.update(l_key.getBytes("UTF8"));
            byte[] l_result = l_digest.digest();

            String l_return = Hex.bytesToHex(l_result);

            // The token is the first 15 hex characters of the digest
            return l_return.substring(0,15);
        }
        catch(UnsupportedEncodingException l_uee)
        {
            WebuiLog.logError("WebviewUtil:1596", "UnsupportedEncoding exception in creating security token.", l_uee);
        }
        catch(NoSuchAlgorithmException l_nsae)
        {
            WebuiLog.logError("WebviewUtil:1599", "NoSuchAlgorithm exception in creating security token.", l_nsae);
        }

        // Returning a default string makes sure things can still work.
        // And if there are problems, an ERROR will get logged above - and someone should notice that....
        return "token";

    }


    private static boolean userAgentStringContains(HttpServletRequest p_req, String[] p_stringArray)
    {
        String l_userAgent = p_req.getHeader("user-agent");
        if(l_userAgent != null)
        {
            for(String l_comparedUserAgent : p_stringArray)
            {
                // Matching is a case-sensitive substring test, so "Android" also matches any user
                // agent that merely contains that word.
                if(l_userAgent.contains(l_comparedUserAgent))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static final String[] TINY_MCE_SUPPORTED_LANGS = {"cs", "en", "es", "fr", "ja", "pt", "zh"};

}
