package com.bridelin.util.api;

import com.bridelin.common.RandomUtil;
import com.bridelin.common.BridelinTimestamp;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.ModificationCollisionException;
import com.bridelin.storageServer.api.ParameterValueUnchangedException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;

import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class ServletUtil
{
    public static final String TICKET_SESSIONID_COOKIE_NAME = "BridelinTicketSessionID";
    public static final String SESSIONID_COOKIE_NAME = "BridelinSessionID";
    private static final String USER_AGENT_PART_START = "(\\(| )";
    private static final String USER_AGENT_PART_END = "(;|\\))";
    
    public static String getPrintableNumberBytes (long p_numberBytes, MessageBundle p_msg) {
        
        // Zero and negative sizes both map to the SIZE_ZERO message.
        if (p_numberBytes <=0) return p_msg.getString("SIZE_ZERO");
        
        // If we're less than 1K, just return '1K'		
        if (p_numberBytes < 1024) return p_msg.getFormattedString("SIZE_KB", "1");
        
        long l_divisor;
        String l_scale;
        
        // Thresholds are 1024^3 and 1024^2. GB is the largest unit, so very large sizes print as a
        // large GB count.
        if (p_numberBytes >= 1073741824) {
            
            // Greater than 1GB
            l_divisor = 1073741824;
            l_scale = "SIZE_GB";
            
        } else if (p_numberBytes >= 1048576) {
            
            // Greater than 1MB
            l_divisor = 1048576;
            l_scale = "SIZE_MB";
            
        } else {
            
            // Greater than 1K (since we're still here), less than 1MB 
            l_divisor = 1024;
            l_scale = "SIZE_KB";
        }
        
        long l_quotient = p_numberBytes / l_divisor;
        long l_remainder = p_numberBytes % l_divisor;
        
        // Numbers are formatted here with the message bundle's locale and passed on as strings,
        // so the formatting does not depend on whatever processes the message.
        // The only case where the remainder is not shown as a fraction is when the quotient
        // is > 999; the quotient is then just rounded up.  Any given remainder is treated as the
        // remaining fraction of the whole.  If this whole is < 10, show 2 decimal places, otherwise
        // if < 1000 show 1 decimal place.  The last displayed decimal place is rounded upwards.
        
        if (l_remainder > 0) {
            
            if (l_quotient <= 999) {
                double l_remaining = (double) l_remainder / l_divisor;
                // Two decimals below 10 units, one decimal from 10 to 999, so about three
                // significant digits are shown. Example: 1536 bytes gives quotient 1, remainder
                // 512, fraction 0.5, which prints as "1.5" KB.
                int l_width = (l_quotient < 10) ? 2 : 1;
                int l_multiplier = (l_width == 1) ? 10 : 100;
                // Rounds the fraction up, never down, at the last shown decimal place. Example:
                // 1025 bytes gives 1/1024 = 0.00098, which ceils to 0.01, so the result is 1.01 KB
                // rather than 1.0 KB.
                double l_roundup = Math.ceil(l_remaining * l_multiplier) / l_multiplier;
                double l_bytes = l_quotient + l_roundup;
                
                //First: create a NumberFormat based on primary language of the Locale.
                Locale l_locale = p_msg.getLocale();
                NumberFormat l_format = NumberFormat.getInstance(l_locale);
                
                //Second:  format remaining parts as a pattern.
                if (!(l_format instanceof DecimalFormat)) return p_msg.getFormattedString(l_scale, String.valueOf(l_bytes));
                
                ((DecimalFormat) l_format).applyPattern("#0.0#");
                
                //Next:  return a formatted numeric string.
                return p_msg.getFormattedString(l_scale, l_format.format(l_bytes));
            } else {
                // At 1000 units or more no fraction is shown, and any remainder rounds the whole
                // number up. Example: 1000 GB plus one byte prints as 1001 GB.
                l_quotient++;
            }
        }
        
        // Reached with an exact multiple of the divisor (remainder 0) or with a quotient that has
        // been rounded up. Example: exactly 2048 bytes prints as "2" KB.
        return p_msg.getFormattedString(l_scale, String.valueOf(l_quotient));
    }

    /**
     * Gets an ASCII only parameter.  A servlet parameter can be UTF8, so this method
     * ensures only ASCII, which is useful for parameters that returned as header values.
     * {@link ServletParameterFormatException} thrown if the parameter is not ASCII.
     */
    public static String getASCIIStringParameter (HttpServletRequest p_req, String p_name, String p_default) throws ServletParameterFormatException 
    {
        String l_param = ServletUtil.getStringParameter(p_req, p_name, p_default);
        
        if(!ServletUtil.isStringAscii(l_param)) {
            throw new ServletParameterFormatException("Parameter value for " + p_name + " is not ascii.");
        }

        return l_param;
    }
    
    /**
     * Gets the parameter specified by a name as a string.
     * If the request parameter is missing or empty, the query string is searched.
     *
     * @param p_req	        the request
     * @param p_name        the name of the parameter
     * @param p_default     the default value if the parameter is not present
     * @return      the value for the parameter (default if none found)
     */		
    public static String getStringParameter (HttpServletRequest p_req, String p_name, String p_default) 
    {
        return ServletUtil.getStringParameter(p_req, p_name, p_default, StandardCharsets.UTF_8.name());
    }
        
    /**
     * Gets the parameter specified by a name as a string.
     * If the request parameter is missing or empty, the query string is searched.
     *
     * @param p_req	        the request
     * @param p_name        the name of the parameter
     * @param p_default     the default value if the parameter is not present
     * @return      the value for the parameter (default if none found)
     */		
    public static String getStringParameter (HttpServletRequest p_req, String p_name, String p_default, String p_encoding) 
    {
        String l_string = p_req.getParameter(p_name);

        // An empty form value counts as missing and falls back to the query string. p_encoding is
        // accepted but not used by the lookup.
        if (l_string == null || l_string.equals(""))  
        {
            l_string = ServletUtil.getQueryParameter(p_req, p_name, p_default);
        } 
        
        return l_string;
    }
    
    public static boolean isStringAscii(String p_string) {
        for (int i = 0; i < p_string.length(); i++) {
            int l_char = p_string.charAt(i);
            // Accepts any char up to 255, so Latin-1 characters pass as well as 7-bit ASCII. A
            // char is never negative, so only the upper bound matters. A null string throws
            // NullPointerException.
            if (l_char < 0 || l_char > 255) return false;
        }
        return true;
    }
    
    /**
     * Gets an int parameter specified by a name
     *
     * @param         p_name         the name of the parameter
     */		
    public static int getIntParameter (HttpServletRequest p_req, String p_name, int p_default) 
    {
        try 
        {
            String l_return = p_req.getParameter(p_name);
            if (l_return == null) return p_default;
            else return Integer.parseInt(l_return);
        } 
        catch (NumberFormatException l_nfe) 
        {
            return p_default;
        } 
    }

    /**
     * Gets a double parameter specified by a name
     *
     * @param         p_name         the name of the parameter
     */		
    public static double getDoubleParameter (HttpServletRequest p_req, String p_name, double p_default) 
    {
        try 
        {
            String l_return = p_req.getParameter(p_name);
            if (l_return == null) return p_default;
            else return new Double(l_return).doubleValue();
        } 
        catch (NumberFormatException l_nfe) 
        {
            return p_default;
        } 
    }


    /**
     * Strips the context from the URI.
     *
     * @param   p_URI               the original URI
     * @param   p_servletName       the servlet name that the URI starts with
     * @return                      the stripped URI (e.g. one without the context)
     */
    public static String stripServletInPrefixFromURI (String p_URI, String p_servletName) throws ParseException 
    {
        return ServletUtil.stripServletInPrefixFromURI(p_URI, Parameters.getServletInPrefix(), p_servletName);
    }

    /**
     * Strips the context from the URI.
     *
     * @param   p_URI               the original URI
     * @param   p_servletName       the servlet name that the URI starts with
     * @return                      the stripped URI (e.g. one without the context)
     */
    public static String stripServletInPrefixFromURI (String p_URI, String p_prefix, String p_servletName) throws ParseException 
    {
        StringBuffer l_servletPrefix = new StringBuffer(p_prefix);
        l_servletPrefix.append("/");
        l_servletPrefix.append(p_servletName);

        if (p_URI.startsWith(l_servletPrefix.toString()))  
        {
            String l_fullPath = p_URI.substring(l_servletPrefix.toString().length());

            // do we need to convert the URL into the filesystem name
            if (ServerGroup.getCurrentServerGroup().isDecodeURLs()) 
            {
                return ServletUtil.httpURISafe2String(l_fullPath);
            } 
            else  
            {
                return l_fullPath;
            }
        }
        else  
        {
            throw new ParseException("ServletUtil:363 - Invalid URI (" + p_URI + ") - doesn't match ServletInPrefix (" + Parameters.getServletInPrefix() + ")", 0);
        }
    }

    /**
     * Converts a string into a string that is safe for use as part of an http URI, working around
     * a Microsoft Internet Explorer bug.
     * <p>
     * @param   p_string    the string to convert (assumes it is UTF-8).
     * @return      encoded string.
     */
    public static String string2HttpSafeMicrosoftBug (String p_string) 
    {
        return InstallerUtil.string2HttpSafeMicrosoftBug(p_string);
    }

    /**
     * Converts a string into a string that is safe for use as part of an http URI
     *
     * @param   p_string    the string to convert (assumes it is UTF-8)
     * @return      the converted string
     */
    public static String string2HttpSafe (String p_string) 
    {
        return InstallerUtil.string2HttpSafe(p_string);
    }

    /**
     * Converts a string into a string that is safe for use as part of an http URI using the given character set
     *
     * @param   p_string    the string to convert
     * @param   p_charSet   the character set used to perform the conversion
     * @return      the converted string
     */
    public static String string2HttpSafe (String p_string, String p_charSet) 
    {
        return InstallerUtil.string2HttpSafe(p_string, p_charSet);
    }

    /**
     * Converts a string into a string that is safe for use in HTML (escape out necessary characters)
     *
     * @param   p_string    the string to convert
     * @return      the converted string
     */
    public static String makeHtmlSafe (String p_string) 
    {
        if (null == p_string) return null;
        else {
            String l_return = WebdavUtil.escapeXmlCharacters(p_string);
            
            // Replace carriage returns with their character reference
            return l_return.replaceAll("\r","&#13;");
        }
    }
    
    /**
     * Unescapes HTML un-safe characters that were previously escaped by ServletUtil.makeHtmlSafe(String).
     * <p>
     * @param p_safe    HTML-safe string as produced by makeHtmlSafe(String)
     * @return      unescaped string
     */
    public static String unescapeHTMLSafe (String p_safe) {
        if (null == p_safe) return null;
        String l_unSafe = p_safe.replaceAll("&#13;","\r");
        return WebdavUtil.unescapeXmlCharacters(l_unSafe);
    }
    
    /**
     * Converts a string that was made safe for an http header parameter back to its original form.
     *
     * @param               p_string              the string to convert
     * @return              the converted string
     */
    public static String httpSafe2String (String p_string) 
    {
        return InstallerUtil.httpSafe2String(p_string);
    }

    /**
     * if the string has been URL encoded, we need to convert it back to UTF-8
     */
    public static String httpURISafe2String (String p_string) 
    {
        return InstallerUtil.httpURISafe2String(p_string);
    }


    /**
     * decodes the form parameter into the correct character set
     *
     * @param   p_httpFormSafe  the string to switch to UTF-8
     * @param   p_contentType   content type from the request that tells us the original encoding
     * @return      returns encoded string.
     */
    public static String httpFormSafe2String (String p_httpFormSafe, String p_contentType) 
    {
        return InstallerUtil.httpFormSafe2String(p_httpFormSafe, p_contentType);
    }


    private static long m_lastCheck = 0;
    private static BridelinTimestamp m_now;

    /**
     * Returns the current time, cached and refreshed at most once per second.
     */
    public static Timestamp getGMT () 
    {
        long l_now = System.currentTimeMillis();
        // The cache is keyed on whole seconds and nanos are cleared, so callers within the same
        // second get the same timestamp object. The two static fields are written without
        // synchronization.
        if ((l_now / 1000) > m_lastCheck)  
        {
            // The new timestamp is fully built before it is published to m_now, so a reader never
            // sees one with nanos still set.
            BridelinTimestamp l_new = new BridelinTimestamp(l_now);
            l_new.setNanos(0);
            m_now = l_new;
            m_lastCheck = l_now / 1000;
        }

        return m_now;
    }    

    /**
     * Helper method to determine the order that the date should be displayed
     * as given a date format and return string in the oder YMD MDY DMY
     */
    public static String getDateOrder (DateFormat p_dateFormat) 
    {
        Timestamp l_now = ServletUtil.getGMT();
        FieldPosition l_yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
        // Each field's begin index in a sample formatted date is used only to compare positions.
        // If a format has no such field, its index stays 0 and that field sorts as if it came
        // first.
        p_dateFormat.format(l_now,new StringBuffer(),l_yearPosition);
        int l_yearBegin = l_yearPosition.getBeginIndex();

        FieldPosition l_monthPosition = new FieldPosition(DateFormat.MONTH_FIELD);
        p_dateFormat.format(l_now,new StringBuffer(),l_monthPosition);
        int l_monthBegin = l_monthPosition.getBeginIndex();

        FieldPosition l_dayPosition = new FieldPosition(DateFormat.DATE_FIELD);
        p_dateFormat.format(l_now,new StringBuffer(),l_dayPosition);
        int l_dayBegin = l_dayPosition.getBeginIndex();

        String l_return;	  

        if (l_monthBegin < l_yearBegin) 
        {
            // month comes before year
            if (l_dayBegin < l_monthBegin) 
                l_return = "DMY";
            else 
            {
                // day comes after month
                if (l_dayBegin < l_yearBegin) l_return = "MDY";
                else l_return = "MYD";
            }
        } 
        else 
        {
            // year comes before month
            if (l_yearBegin < l_dayBegin) 
            {
                // year comes before day
                if (l_monthBegin < l_dayBegin) l_return = "YMD";
                else l_return = "YDM";
            } 
            else l_return = "DYM";
        }
        return l_return;
    }

    /**
     * Return a random integer
     *
     * @return a random integer
     */
    public static int getRandom () 
    {
        return RandomUtil.getRandomInt();
    }            

    /**
     * Returns the basename of an entry
     *
     * @return basename of the Entry
     */
    public static String getBaseName (String p_entryName) 
    {
        return FileSystemUtil.getBaseName(p_entryName);
    }        

    /**
     * Forwards the request to getParentFullName & returns the name 
     * of the parent directory of a Named Entry
     *
     * @param String p_name absolute path of the named entry
     * @return String name of the parent directory
     */
    public static String getParentFullName (String p_entryName) 
    {
        return FileSystemUtil.getParentFullName(p_entryName);
    }

    /**
     * Returns first part of the filename (/Departments) from a fully qualified
     * path name (/Departments/Development/Servlets)
     *
     * @param       String p_entryName
     * @return      the top level directory
     */
    public static String getTopLevelDirectory (String p_entryName) 
    {
        return FileSystemUtil.getTopLevelDirectory(p_entryName);
    }

    /**
     * Separate the entryName into its individual parts, where each part is defined by what is
     * between each '/'.
     *
     * @return a String[] of the parts
     */
    public static String[] parseName (String p_entryName) 
    {
        return FileSystemUtil.parseName(p_entryName);
    }

    /**
     * Strip the trailing slash from a string.
     * Returns the string as is if no trailing slash is found.
     *
     * @param str String to remove trailing slash from.
     * @return String with trailing slash removed.
     */
    public static String stripTrailingSlash (String p_str) 
    {
        return FileSystemUtil.stripTrailingSlash(p_str);
    }

    /**
     * Given a date, return the ISO8601 'equivalent', which will be of the format:
     *
     *      YYYY-MM-DDThh:mm:ssTIMEZONE
     *
     *    (TIMEZONE is Z for GMT, otherwise the offset as +hhmm or -hhmm)
     *
     *
     * This method will assume the given date is in GMT time.  If it needs to use
     * a different time, then use the signature that also specifies the TimeZone.
     */
    public static String formatDateToISO8601 (Date p_date) 
    {
        return ServletUtil.formatDateToISO8601(p_date, TimeZone.getTimeZone("GMT"));
    }    

    /**
     * Given a date, return the RFC822 'equivalent', which will be of the format:
     *
     *      DAY, DD MMM YYYY HH:MM:SS TIMEZONE
     */
    public static String formatDateToRFC822 (Date p_date) 
    {
        // Uses the JVM default locale and default time zone, so day and month names and the offset
        // follow the server settings rather than GMT.
        DateFormat l_formatter = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z");
        return l_formatter.format(p_date);
    }    

    /**
     * Given a date, return the ISO8601 'equivalent', which will be of the format:
     *
     *      YYYY-MM-DDThh:mm:ssTIMEZONE
     *
     *    (TIMEZONE is Z for a zero offset, otherwise the offset as +hhmm or -hhmm)
     */
    public static String formatDateToISO8601 (Date p_date, TimeZone p_timeZone) 
    {
        Calendar l_cal = Calendar.getInstance(p_timeZone);
        l_cal.setTime(p_date);
        // The calendar already uses p_timeZone from getInstance, so setting it again here has no
        // effect on the fields read below.
        l_cal.setTimeZone(p_timeZone);

        StringBuffer l_return = new StringBuffer();

        l_return.append(l_cal.get(Calendar.YEAR));
        l_return.append("-");

        int l_part = l_cal.get(Calendar.MONTH)+1;
        if (l_part<10) l_return.append("0");
        l_return.append(l_part);
        l_return.append("-");

        l_part = l_cal.get(Calendar.DAY_OF_MONTH);
        if (l_part<10) l_return.append("0");
        l_return.append(l_part);
        l_return.append("T");

        l_part = l_cal.get(Calendar.HOUR_OF_DAY);
        if (l_part<10) l_return.append("0");
        l_return.append(l_part);
        l_return.append(":");

        l_part = l_cal.get(Calendar.MINUTE);
        if (l_part<10) l_return.append("0");
        l_return.append(l_part);
        l_return.append(":");

        l_part = l_cal.get(Calendar.SECOND);
        if (l_part<10) l_return.append("0");
        l_return.append(l_part);

        // The offset is taken at the date's own instant and written in hours and minutes.
        // Example: +05:30 is written as "+0530".
        int l_offsetMinutes = p_timeZone.getOffset(p_date.getTime()) / (60*1000);
        int l_offsetHours = l_offsetMinutes / 60;
        if (l_offsetMinutes==0) // ZULU
            l_return.append("Z");
        else 
        {
            if (l_offsetMinutes>0) l_return.append("+");
            else l_return.append("-");

            if (Math.abs(l_offsetHours) < 10) l_return.append("0");
            l_return.append(Math.abs(l_offsetHours));
            if (Math.abs(l_offsetMinutes % 60) < 10) l_return.append("0");
            l_return.append(Math.abs(l_offsetMinutes % 60));
        }

        return l_return.toString();
    }


    /**
     * Decode a query parameter value into the same character set as the form value.
     *
     * @param   p_req         the request
     * @param   p_parameter         the parameter name
     * @param   p_default      the value to return if the parameter is not found
     *
     * @return              the parameter value that was requested
     */
    public static String getQueryParameter
        ( HttpServletRequest p_req, String p_parameter, String p_default)
    {
        String src = p_req.getQueryString();

        if (src == null) return p_default;

        // Splits the raw query string on '&'. A pair with no '=' counts as a key with an empty
        // value.
        while (src.length() > 0) 
        {
            int separator = src.indexOf("&");
            String pair;

            if (separator == -1) {
                pair = src;
                src = "";
            } else {
                pair = src.substring(0,separator);
                src = src.substring(separator+1);
            }

            int equalsign = pair.indexOf("=");

            String key;
            String value;

            if (equalsign == -1) 
            {
                key = pair;
                value = "";
            } 
            else 
            {
                key = pair.substring(0,equalsign);
                value = pair.substring(equalsign+1);
            }   

            // The key match is case-insensitive and the key itself is not decoded, so an encoded
            // name in the query string will not match. Only the first matching pair is used.
            if (key.equalsIgnoreCase(p_parameter)) 
            {
                value = ServletUtil.httpFormSafe2String(value, p_req.getContentType()); 

                // HACK!
                // value is now in the form of one char = one byte - we need
                // to translate it into a properly unicode version.
                char[] l_chars = value.toCharArray();
                byte[] l_bytes = new byte[l_chars.length];
                for (int i = 0; i < l_chars.length; i++) 
                {
                    l_bytes[i] = (byte) l_chars[i];
                }

                value = new String(l_bytes, StandardCharsets.UTF_8);
                return value;
            }
        }
        return p_default;
    }

    /**
     * create the url for the server so that the var now can be cleanly
     * put in
     * @param VS          virtual server to find common host for (or null for current)
     * @param p_context   the request context
     * @return The host not followed by a '/', or empty string
     */
    public static String getCommonHost(VirtualServer p_vs, BridelinServletContext p_context) throws BridelinException 
    {
        URL l_url = null;
        
        // The address list is looked up when there is no context, or when p_vs names a different
        // virtual server than the context's. With a null context and a null p_vs, the call on p_vs
        // throws, and that exception is rethrown as PlugInException.
        if (p_context == null || 
            (
             p_vs != null 
             && !p_context.getVirtualServer().getName().equals(p_vs.getName())
            )
           ) 
        { 
            NetworkAddress[] l_na = null;

            try 
            {
                l_na = p_vs.findAllNetworkAddresses();
               
                if (l_na != null && l_na.length > 0) 
                {
                    // find the first address whose protocol is not 2

                    int i = 0;
                    // Skips addresses with protocol 2. The protocol-1 check below picks "https",
                    // anything else gets "http".
                    while ((i < l_na.length) && (l_na[i].getProtocol() == 2))
                        i++;

                    if (i != l_na.length) 
                    {
                      l_url = new URL (
                        (l_na[i].getProtocol() == 1) ? "https" : "http",
                        l_na[i].getHost(),
                        l_na[i].getPort(),
                        "");
                    }
                }
    
                // Falls back to the request's own URL when p_vs has no usable address.
                if (l_url == null && p_context != null) 
                {
                    l_url = new URL(p_context, "");
                }
            } 
            catch (Exception l_e) 
            {
                throw new PlugInException("Error determining network address", l_e);
            }

        } 
        else 
        {
            try 
            {
                l_url = new URL(p_context, "");
            } 
            catch (MalformedURLException l_mue) 
            {
                throw new PlugInException("Could not create URL", l_mue);
            }
        }

        // The empty string means no address or context was found. The host is never followed by
        // '/'.
        return ((l_url == null)? "" : l_url.toString());
    }


    /**
     *  remove possible dups with hashing
     *
     */
    public static String[] removeDuplicates (String[] p_array) 
    {
        if (p_array == null) return null;

        Set<String> l_set = new HashSet<String> (p_array.length);

        for (int i = 0; i < p_array.length; i++) 
        {
            l_set.add(p_array[i]);
        }

        // HashSet does not keep order, so the result order is unrelated to the input order. A null
        // element is kept once.
        return l_set.toArray(new String[0]);
    }


    /**
     * Find the mime type
     */
    public static String getMimeType (ServletContext p_context, String p_fileName) 
    {
        if (p_fileName == null) return null;

        // Lowercasing lets "REPORT.DOC" match the "doc" key in the fallback map.
        p_fileName = p_fileName.toLowerCase();

        // default to the mime table that we have
        String l_mime = p_context.getMimeType (p_fileName);

        // if this didn't work check our own map
        if (l_mime == null || l_mime.length() == 0)
            l_mime = m_mimeMap.getContentTypeFor(p_fileName);
        
        return l_mime;
    }

    private static MimeMap m_mimeMap = new MimeMap();

    /**
     * mime map for microsoft file formats that don't come default (doc, xls, ppt, vsd)
     */
    private static class MimeMap implements FileNameMap
    {
        private static Hashtable<String, String> m_mimeTypes  = new Hashtable<String, String>(4);

        static 
        {
            // initialize the map

            // microsoft stuff
            m_mimeTypes.put ("doc", "application/msword");
            m_mimeTypes.put ("xls", "application/vnd.ms-excel");
            m_mimeTypes.put ("ppt", "application/vnd.ms-powerpoint");
            m_mimeTypes.put ("vsd","application/vnd.visio");
        }

        private static String getExtension (String p_fileName) 
        {
            // Find the file extension
            int l_length = p_fileName.length();
            // Text after the last '#' is ignored when finding the extension. Example: "a.doc#x"
            // gives "doc". With no dot, the result is null.
            int l_end = p_fileName.lastIndexOf('#');
            if (l_end == -1) l_end = l_length;
            int l_dot = p_fileName.lastIndexOf('.', l_end);
            if (l_dot != -1)
                return p_fileName.substring(l_dot + 1, l_end);
            else
                return null;
        }

        @Override
        public String getContentTypeFor(String p_fileName) 
        {
            String l_extension = MimeMap.getExtension(p_fileName);

            return (l_extension == null) ? null : m_mimeTypes.get(l_extension);
        }
    }

    private static final Pattern UA_IE10_VERSION_AND_OLDER =
            Pattern.compile("(\\(| )MSIE (\\d+\\.\\d+)(;|\\))");

    private static final Pattern UA_IE11_VERSION_AND_NEWER =
            Pattern.compile("(\\(| )rv\\:(\\d+\\.\\d+)(;|\\))");

    private static final Pattern UA_WIN_VERSION =
            Pattern.compile("(\\(| )Windows (NT|9[x58]|CE)(?: (\\d+\\.\\d+))?(;|\\))");

    private static final Pattern UA_IE_LAYOUT_ENGINE_VERSION =
            Pattern.compile("(\\(| )Trident/(\\d+\\.\\d+)(;|\\))");

    /**
     * Parses a User-Agent HTTP Headers and returns an array of two doubles
     * [IE_version, Windows_version]. For example, if the User-Agent is
     * "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", the result would be
     * [6.0, 5.1]. In case the User-Agent header is not for Internet Explorer
     * on Windows, both elements of the array would be -1.
     * @param p_userAgent
     * @return
     */
    public static double[] getIEWindowsVersion(String p_userAgent) {
        String l_userAgent = (p_userAgent != null) ? p_userAgent : "";
        Matcher l_match = UA_WIN_VERSION.matcher(l_userAgent);
        if (l_match.find())
        {
            String l_winVersionString = l_match.group(3);
            double l_winVersion;

            // Matches such as "Windows 98" or "Windows CE" have no version number and are given
            // 1.0, which is below 5.1.
            if (l_winVersionString == null)
            {
                // No version number given (e.g. Windows 9x)
                l_winVersion = 1.0;
            }
            else
            {
                l_winVersion = Double.parseDouble(l_winVersionString);
            }

            l_match = UA_IE10_VERSION_AND_OLDER.matcher(l_userAgent);
            if (l_match.find())
            {
                return new double[] {Double.parseDouble(l_match.group(2)), l_winVersion};
            }
            else if (UA_IE_LAYOUT_ENGINE_VERSION.matcher(l_userAgent).find())
            {
                l_match = UA_IE11_VERSION_AND_NEWER.matcher(l_userAgent);
                if (l_match.find())
                {
                    return new double[] {Double.parseDouble(l_match.group(2)), l_winVersion};
                }
            }
        }

        return new double[] {-1, -1};
    }

    /**
     * true if user-agent(browser) supports AxWebFolders
     */
    public static boolean isWebFolderCompatible (HttpServletRequest p_req) 
    {
        if (Parameters.isWebdavEnabled() && Parameters.isWebFolderButtonEnabled()) {
            double[] l_versions = ServletUtil.getIEWindowsVersion(p_req.getHeader("user-agent"));
            double l_ieVersion = l_versions[0];
            double l_winVersion = l_versions[1];
            // IE 5 or later qualifies only on Windows versions below 5.1, or when HTTPS is
            // available, either on this request or through a configured HTTPS address.
            return l_ieVersion >= 5.0
                    && (l_winVersion < 5.1 || // Windows version below 5.1
                        // or the request itself is over HTTPS
                        p_req.getScheme().equals("https") ||
                        // or an HTTPS address is configured
                        getHttpsAddress(p_req.getRequestURL().toString()) != null);
        }

        return false;
    }

    /**
     * Returns the first HTTPS NetworkAddress of the request's VirtualServer.
     * If requestURL's VirtualServer cannot be found, this method uses the default one.
     * If NO HTTPS address is found, null will be returned.
     */
    public static NetworkAddress getHttpsAddress(String p_requestURL) {
        // We should use requestURL to determine the current virtualserver.
        VirtualServer l_requestVS = VirtualServer.find(p_requestURL);
        
        if (l_requestVS == null) {
            // No match for the requestURL, just use the default VS.
            l_requestVS = VirtualServer.getDefaultVirtualServer();
        }
        
        NetworkAddress[] l_networkAddresses = null;
        try {
            l_networkAddresses = l_requestVS.findAllNetworkAddresses();

            // findAllNetworkAddresses is assumed to return non-null here. A null array throws
            // NullPointerException, because only BridelinException is caught.
            for (int i=0; i<l_networkAddresses.length; i++) {
                // protocol 1 is HTTPS
                if (l_networkAddresses[i].getProtocol() == 1) {
                    return l_networkAddresses[i];
                }
            }

            // Can not find HTTPS in the network address.
            return null;
        }
        catch (BridelinException l_e) {
            XSSLog.logException(31, "ServletUtil:806", l_e);
            // In case of BridelinException, just return null.
            return null;
        }
    }

    /**
     * <p>Adds the specified cookie to the response. This method allows greater control
     * over the disposition of the cookie than HttpServletResponse.addCookie().</p>
     *
     * <p>This method sets the BridelinSessionID and BridelinTicketSessionID cookies
     * without using the cookie API, writing the Set-Cookie header directly and marking it HttpOnly.
     *
     * @param p_res                                   the response
     * @param p_cookie                             the cookie
     */
    public static void addCookie(final HttpServletResponse p_res, final Cookie p_cookie) {
        // Matching is by substring, so any cookie whose name contains either session ID name goes
        // through the hand-built Set-Cookie header with HttpOnly appended.
        if (p_cookie != null && (StringUtils.contains(p_cookie.getName(), TICKET_SESSIONID_COOKIE_NAME)
                || StringUtils.contains(p_cookie.getName(), SESSIONID_COOKIE_NAME)) ) {
            StringBuffer l_sessionIdCookie = new StringBuffer();

            // name/value [required]
            l_sessionIdCookie.append(p_cookie.getName() + "=" + p_cookie.getValue() + "; ");

            // comment [optional]
            if (StringUtils.isNotBlank(p_cookie.getComment())) {
                l_sessionIdCookie.append("Comment=" + p_cookie.getComment() + "; ");
            }

            // domain [optional]
            if (StringUtils.isNotBlank(p_cookie.getDomain())) {
                l_sessionIdCookie.append("Domain=" + p_cookie.getDomain() + "; ");
            }

            // expires (max-age) [optional]
            SimpleDateFormat l_cookieExpiresHeaderFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
            l_cookieExpiresHeaderFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
            Date l_cookieExpiresDate = null;

            // A max age of 0 expires the cookie at the epoch so the browser deletes it. A negative
            // max age writes no Expires, which makes it a session cookie.
            if (p_cookie.getMaxAge() == 0) {
                // used when clearing the cookie
                // set the cookie's max age/expires to 1st January, 1970
                l_cookieExpiresDate = new Date(0);
            } else if (p_cookie.getMaxAge() > 0) {
                // the expiration time is capped at ten years
                int l_maxAllowedAge = 60*60*24*365*10;
                l_cookieExpiresDate = DateUtils.addSeconds(new Date(), Math.min(l_maxAllowedAge, p_cookie.getMaxAge()));
            }

            if (l_cookieExpiresDate != null) {
                String l_cookieExpiresTime = l_cookieExpiresHeaderFormat.format(l_cookieExpiresDate);
                l_sessionIdCookie.append("Expires=" + l_cookieExpiresTime + "; ");
            }

            // path [optional]
            if (StringUtils.isNotBlank(p_cookie.getPath())) {
                l_sessionIdCookie.append("Path=" + p_cookie.getPath() + "; ");
            }

            // secure [optional]
            if (p_cookie.getSecure()) {
                l_sessionIdCookie.append("Secure; ");
            }
            
            // version [optional]
            if (p_cookie.getVersion() > 0) {
                l_sessionIdCookie.append("Version=" + p_cookie.getVersion() + "; ");
            }

            p_res.addHeader("Set-Cookie", l_sessionIdCookie.toString() + "HttpOnly");
        } else {
            try {
                p_res.addCookie(p_cookie);
            } catch (IllegalArgumentException l_iae) {
                // addCookie can reject cookie names. The failure is logged and no cookie is sent.
                // A null cookie reaches this branch and throws NullPointerException when its name
                // is read for the log.
                XSSLog.log(28, "ServletUtil:689", "Illegal Argument Exception setting session cookie '" + p_cookie.getName() + "'");
            }
        }
    }

    /**
     * Gets a Cookie from the request
     * @param p_req              the request
     * @param p_name             the name of the cookie to get.
     * @param p_default          what to return if not found
     * @return      a useable string from which attributes can be queried.
     *              Returns p_default of the cookie is not found
     */
    public static String getCookie (HttpServletRequest p_req, String p_name, String p_default) 
    {
        Cookie[] l_cookies = p_req.getCookies();

        if (l_cookies == null)
            return p_default;

        String l_return = null;

        for (int i = 0; i < l_cookies.length; ++i) 
        {
            // Returns the first cookie with the exact name, and names are compared
            // case-sensitively.
            if (l_cookies[i].getName().equals(p_name)) 
            {
                l_return = l_cookies[i].getValue();
                break;
            }
        }

        if (l_return == null)
            l_return = p_default;

        return l_return;
    }

    // needs to know what paramater value was posted by the user, what the system default value is, and what
    // will be the computed parameter value for this op.

    public static String computeParameterValue
        ( HttpServletRequest p_req,
        FileSystemEntry p_entry,
        String p_paramPostedName,
        String p_paramDefaultValue,
        Hashtable p_paramToPropValueMap,
        String p_propNamespace,
        String p_propName,
        boolean p_noException
        )
        throws ParameterValueUnchangedException, ModificationCollisionException, StorageServerException 
    {
        // Assumes every FileSystemEntry passed in is a DirectoryEntry. Any other type throws
        // ClassCastException.
        Context l_context = ((DirectoryEntry) p_entry).getContextImpl();
        return computeParameterValue(p_req,p_entry, p_paramPostedName, p_paramDefaultValue, p_paramToPropValueMap, p_propNamespace, p_propName, p_noException, l_context);
    }


    public static String computeParameterValue
        ( HttpServletRequest p_req,
        FileSystemEntry p_entry,
        String p_paramPostedName,
        String p_paramDefaultValue,
        Hashtable p_paramToPropValueMap,
        String p_propNamespace,
        String p_propName,
        boolean p_noException,
        Context p_context
        )
        throws ParameterValueUnchangedException, ModificationCollisionException, StorageServerException 
    {
        // any property is going to have three different values:  the value when the page was last generated, the value currently stored
        // in the database, and the result of the operation based on the original file value and the parameter post parameter value.

        Property l_currentProp = null;
        try 
        {
            PropertyDefinition l_propDef = PropertyDefinitionManager.findPropertyDefinition(p_propNamespace, p_propName, p_context);
            if (l_propDef != null)
                l_currentProp = p_entry.getProperty(l_propDef, true, p_context);
        } 
        catch (InvalidRequestException l_ire) 
        {
            throw new StorageServerException("ServletUtil:957", l_ire, p_context);
        } 
        catch (BridelinException l_xe) 
        {
            throw new StorageServerException("ServletUtil:959", l_xe, p_context);
        }


        // Property values in the map are keyed by the posted parameter value. A missing parameter
        // counts as unchanged, and a value not in the map is rejected.
        String l_paramPostedValue = ServletUtil.getStringParameter(p_req, p_paramPostedName, null);
        if (l_paramPostedValue == null) throw new ParameterValueUnchangedException();
        if (!p_paramToPropValueMap.containsKey(l_paramPostedValue)) throw new IllegalArgumentException();

        // The original and current values below are both read from the same property, so they are
        // always equal. Because of that, the collision branch is reached only if they differ, and
        // they never do.
        String p_propOriginalValue = (l_currentProp==null) ? null : l_currentProp.getValue();

        boolean l_needsChange = false;
        // execute an attribute change if the original and current value don't match, and the current user parameter value doesn't match
        // systems default (when no prop set)

        // check if we need the modification
        if (l_currentProp == null && l_paramPostedValue.equals(p_paramDefaultValue)) 
        {
            l_needsChange = false;
        } 
        else 
        {
            String original = (p_propOriginalValue==null) ? null : p_propOriginalValue;
            String current = (l_currentProp==null) ? null : l_currentProp.getValue();
            String posted = (String) p_paramToPropValueMap.get(l_paramPostedValue);

            if (posted.equals(current)) l_needsChange = false;	// property value = posted value, dont do anything
            else if (posted.equals(original)) l_needsChange = false;	// property value = original value, dont do anything
            else 
            {
                if (current == null && null == original) l_needsChange = true;
                else 
                {
                    if (current != null && current.equals(original)) l_needsChange = true;
                    else 
                    {
                        throw new ModificationCollisionException("collision setting property value", p_context);
                    }
                }
            }
        }

        // With p_noException set, an unchanged value is still returned instead of throwing, so the
        // caller must decide for itself whether to write it.
        if (!l_needsChange && !p_noException) throw new ParameterValueUnchangedException();

        // The returned value is the posted form value, not the property value mapped from it.
        return l_paramPostedValue;
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private ServletUtil() {}

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/ServletUtil.java#127 $");
    }
}
