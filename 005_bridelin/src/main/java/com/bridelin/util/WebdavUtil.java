package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.NamespaceComparator;
import com.bridelin.common.properties.ArrayDeadProperty;
import com.bridelin.common.properties.BooleanDeadProperty;
import com.bridelin.common.properties.DeadProperty;
import com.bridelin.common.properties.LongDeadProperty;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.PropertyImpl;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.Collection;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.NoBridelinResource;
import com.bridelin.webdav.NotVersionedFile;
import com.bridelin.webdav.VCR;
import com.bridelin.webdav.VHR;
import com.bridelin.webdav.Version;
import com.bridelin.webdav.WebdavNullResource;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.WebappOptionsProvider;
import com.bridelin.webdav.properties.ArrayLiveDeadProperty;
import com.bridelin.webdav.properties.ContentLengthProperty;
import com.bridelin.webdav.properties.CreationDateProperty;
import com.bridelin.webdav.properties.LastModifiedProperty;
import com.bridelin.webdav.properties.TagsProperty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class WebdavUtil
    {
    /**
    This is the DEPTH_0 constant - represents a depth value of 0<BR>
    */
    public static final int DEPTH_0 = 0;

    /**
    This is the DEPTH_1 constant - represents a depth value of 1<BR>
    */
    public static final int DEPTH_1 = 1;

    /**
    This is the DEPTH_INFINITY constant - represents a depth value of infinity<BR>
    */
    public static final int DEPTH_INFINITY = 2;

    /**
    This is the DEPTH_CHILDREN_ONLY constant - represents a depth of the children only,
    not the member itself<BR>
    */
    public static final int DEPTH_CHILDREN_ONLY = 3;

    /**
     * This is the UNLIMITED_TICKET_TIMEOUT constant - represents an unlimited ticket timeout.
     */
    public static final int UNLIMITED_TICKET_TIMEOUT = -1;

    /**
    This is the GET constant<BR>
    */
    public static final String GET = "GET";
    /**
    This is the PUT constant<BR>
    */
    public static final String PUT = "PUT";
    /**
    This is the PROPFIND constant<BR>
    */
    public static final String PROPFIND = "PROPFIND";
    /**
    This is the PROPPATCH constant<BR>
    */
    public static final String PROPPATCH = "PROPPATCH";
    /**
    This is the MKCOL constant<BR>
    */
    public static final String MKCOL = "MKCOL";
    /**
    This is the OPTIONS constant<BR>
    */
    public static final String OPTIONS = "OPTIONS";
    /**
    This is the MOVE constant<BR>
    */
    public static final String MOVE = "MOVE";
    /**
    This is the COPY constant<BR>
    */
    public static final String COPY = "COPY";
    /**
    This is the LOCK constant<BR>
    */
    public static final String LOCK = "LOCK";
    /**
    This is the UNLOCK constant<BR>
    */
    public static final String UNLOCK = "UNLOCK";
    /**
    This is the SEARCH constant<BR>
    */
    public static final String SEARCH = "SEARCH";
    /**
    This is the VERSION_CONTROL constant<BR>
    */
    public static final String VERSION_CONTROL = "VERSION-CONTROL";
    /**
    This is the CHECKIN constant<BR>
    */
    public static final String CHECKIN = "CHECKIN";
    /**
    This is the CHECKOUT constant<BR>
    */
    public static final String CHECKOUT = "CHECKOUT";
    /**
    This is the UNCHECKOUT constant<BR>
    */
    public static final String UNCHECKOUT = "UNCHECKOUT";
    /**
    This is the REPORT constant<BR>
    */
    public static final String REPORT = "REPORT";
    /**
    This is the ACL constant<BR>
    */
    public static final String ACL = "ACL";
    /**
    This is the MKTICKET constant<BR>
    */
    public static final String MKTICKET = "MKTICKET";
    /**
    This is the DELTICKET constant<BR>
    */
    public static final String DELTICKET = "DELTICKET";
    /**
    This is the HEAD constant<BR>
    */
    public static final String HEAD = "HEAD";
    /**
    This is the POST constant<BR>
    */
    public static final String POST = "POST";
    /**
    This is the DELETE constant<BR>
    */
    public static final String DELETE = "DELETE";

    /**
    Returns the Depth header code based on the input - needed because there are multiple options
    @param p_depthHeader - <CODE>String</CODE> representing the string contents of the Depth header
    @return the depth code for the input header
    @exception com.bridelin.common.InternalException - if p_depthHeader is not "0", "1" or "infinity"
    */
    public static int getDepthCode( String p_depthHeader ) throws InternalException
        {
        // An empty header throws StringIndexOutOfBoundsException here. Only a trailing space
        // triggers the trim, so leading spaces fail the equality checks below.
        if (p_depthHeader.charAt(p_depthHeader.length() - 1) == ' ') {
            p_depthHeader = p_depthHeader.trim();
        }
        if ( p_depthHeader.equals("0") )
            {
            return DEPTH_0;
            }
        else if ( p_depthHeader.equals("1") )
            {
            return DEPTH_1;
            }
        else if ( p_depthHeader.equalsIgnoreCase("INFINITY") )
            {
            return DEPTH_INFINITY;
            }
        else
            {
            throw new InternalException("WebdavUtil:60 - Invalid Depth header found");
            }
        }

    /**
     * currently wraps a PrintWriter around the OutputStream passed in
     * @param p_out the <CODE>OutputStream</CODE> to wrap
     * @return the wrapped <CODE>PrintWriter</CODE>
     * @throws InternalException when buffer initialization encounters an error
     */
    public static PrintWriter getBufferedPrintWriter( OutputStream p_out ) throws InternalException
        {
        PrintWriter l_out = new PrintUTF8Writer( p_out, true );
        return l_out;
        }

    /**
    Escapes XML characters - not comprehensive
    @param p_string - <CODE>String</CODE> representing the contents of the string to escape
    @return an escaped <CODE>String</CODE> version p_string
    */
    public static String escapeXmlCharacters( String p_string )
        {
        StringBuffer l_strBuf = new StringBuffer();

        // null is returned as null, not as an empty string.
        if ( p_string == null )
            return null;

        char[] l_chars = p_string.toCharArray();

        for (int i = 0; i < l_chars.length; i++)
            {
            // Every character above '>' is copied as is, so the four escapes below only apply to
            // lower codes. The apostrophe is not escaped, so the output is only fit for
            // double-quoted attributes and text.
            if ( l_chars[i] > 62 ) // 62 is the ASCII code for >, which is also the highest legal escapable character
                {
                l_strBuf.append( l_chars[i] );
                }
            else if ( l_chars[i] == 38 )
                {
                l_strBuf.append( "&amp;" );
                }
            else if ( l_chars[i] == 60 )
                {
                l_strBuf.append( "&lt;" );
                }
            else if ( l_chars[i] == 62 )
                {
                l_strBuf.append( "&gt;" );
                }
            else if ( l_chars[i] == 34 )
                {
                l_strBuf.append( "&quot;" );
                }
            else
                {
                l_strBuf.append( l_chars[i] );
                }
            }
        return l_strBuf.toString();
        }

    /**
     * Pattern for XML character entities.
     */
    private static Pattern PATTERN_XML_ENTITY = Pattern.compile("&([^&;]+);");

    /**
     * Unescapes XML character entities.
     * <p>
     * XML specification defines the following entities:
     * <ul>
     * <li>quot - the quotation mark (U+0022) shall be denoted by &amp;quot;
     * <li>amp - the ampersand (U+0026) shall be denoted by &amp;amp;
     * <li>apos - the apostrophe or single-quote mark (U+0027) shall be denoted by &amp;apos;
     * <li>lt - the less-than sign (U+003C) shall be denoted by &amp;lt;
     * <li>gt - the greater-than sign (U+003E) shall be denoted by &amp;gt;
     * </ul>
     *
     * @param p_string String to perform XML character entity replacement
     * @return XML string with character entities unescaped
     */
    public static String unescapeXmlCharacters(String p_string) {
        if (p_string != null && !p_string.equals("")) {
            Matcher l_match = PATTERN_XML_ENTITY.matcher(p_string);
            StringBuilder l_build = new StringBuilder(p_string.length());
            int l_pos = 0;
            // find(l_pos) restarts after each replacement, so the text a replacement produces is
            // never scanned again. "&amp;lt;" becomes "&lt;", not "<".
            while (l_match.find(l_pos)) {
                l_build.append(p_string.substring(l_pos, l_match.start()));

                String l_entityRef = l_match.group(1);
                // "&#;" and "&#x;" give an empty number. The parse throws, and the original text
                // is kept.
                if (l_entityRef.startsWith("#")) {
                    int l_offset = 1;
                    int l_base = 10;
                    // "#x" is checked before the plain "#" form. An uppercase "#X" is parsed as
                    // decimal and fails, so it is left as is.
                    if (l_entityRef.startsWith("#x")) {
                        l_offset = 2;
                        l_base = 16;
                    }

                    try {
                        // The cast keeps only the low 16 bits. A code point above U+FFFF, or a
                        // negative one, is not rejected; it wraps into one char.
                        l_build.append((char) Integer.parseInt(
                                l_entityRef.substring(l_offset), l_base));
                    } catch (NumberFormatException l_exFormat) {
                        // Character reference is not a number so simply
                        // append it.
                        l_build.append(l_match.group());
                    }
                } else {
                    if ("quot".equals(l_entityRef)) {
                        l_build.append('"');
                    } else if ("amp".equals(l_entityRef)) {
                        l_build.append('&');
                    } else if ("apos".equals(l_entityRef)) {
                        l_build.append('\'');
                    } else if ("lt".equals(l_entityRef)) {
                        l_build.append('<');
                    } else if ("gt".equals(l_entityRef)) {
                        l_build.append('>');
                    } else {
                        // Not a valid character entity so simply append it.
                        l_build.append(l_match.group());
                    }
                }

                l_pos = l_match.end();
            }

            l_build.append(p_string.substring(l_pos));
            return l_build.toString();
        }

        return p_string;
    }

    /**
    Sets the characters of p_string to a quoted string - useful for forming Etag headers (among other things)
    @param p_string <CODE>String</CODE>
    @return the escaped string
    */
    public static String stringToQuotedString( String p_string )
        {
        // null becomes the empty quoted string "\"\"".
        if (p_string == null) p_string = "";
        char[] l_chars = p_string.toCharArray();
        StringBuffer l_strBuf = new StringBuffer();
        l_strBuf.append('"');

        for (int i = 0; i < l_chars.length; i++)
            {
            // Only double quotes are escaped. An existing backslash is copied without being
            // escaped, so "a\\" ends in an escaped closing quote.
            if ( l_chars[i] == '"' )
                {
                l_strBuf.append('\\');
                }

            l_strBuf.append(l_chars[i]);
            }

        l_strBuf.append( '"' );
        return l_strBuf.toString();
        }



    /**
     * If the given string is an RFC2047-encoded string, decode it and return the decoded string,
     * otherwise return the string as-is
     * @param encoded  the string that is maybe the result of encoding
     * @return a decoded String
     */
	public static String decodeRfc2047EncodedString( String encoded )
	{
		// A null string throws NullPointerException. Only strings starting with "=?" are decoded,
		// and all others come back unchanged.
		if ( !encoded.startsWith("=?") )
			return encoded;

		// The split on "?" needs exactly "=?charset?B?data?=". Base64 data or a charset containing
		// "?" changes the token count and is rejected.
		String[] tokens = encoded.split("\\?");

		if ( tokens.length != 5 )
			throw new IllegalArgumentException("Not a RFC2047 compliant string");

		String header = tokens[0];
		String charset = tokens[1];
		String encoding = tokens[2];
		String base64Content = tokens[3];
		String trailer = tokens[4];

		if ( !header.equals("=") || !trailer.equals("=") )
			throw new IllegalArgumentException("Not a RFC2047 compliant string");

		// Only "B" or "b" (Base64) is accepted. The "Q" encoding throws.
		if ( encoding.compareToIgnoreCase("b") != 0  ) //only supporting b (base64 encoding) for now
			throw new IllegalArgumentException("Only Base64 encoding supported for RFC2047 compliant strings");


		String decodedFilename = null;

		try
		{
		    byte[] decodedFilenameBytes = Base64.decodeBase64( base64Content.getBytes(StandardCharsets.UTF_8) );
			// An unknown charset throws UnsupportedEncodingException, which is an IOException, and
			// ends as IllegalArgumentException.
			decodedFilename = new String( decodedFilenameBytes, charset );
		}
		catch (IOException ioe)
		{
			throw new IllegalArgumentException(); //we just wrap the encoding exception
		}

		return decodedFilename;
	}



    /**
    Strips the servlet prefix (found on every path by default) from the string passed in (usually a path)
    @param p_path <CODE>String</CODE>
    @param p_prefix <CODE>String</CODE> representing the servlet prefix
    @return p_path without the servlet prefix portion
    @exception ParseException if p_prefix is not found to be the first part of p_path
    */
    public static String stripPrefixFromURI( String p_path, String p_prefix ) throws ParseException
        {
        // The decoding step runs before the prefix check, so p_prefix must be given in decoded
        // form when URL decoding is on.
        if ( ServerGroup.getCurrentServerGroup().isDecodeURLs() )
            {
            p_path = ServletUtil.httpURISafe2String( p_path );
            }

        if ( p_path.startsWith( p_prefix ) )
            {
            // The result keeps whatever follows the prefix. It is empty when the path equals the
            // prefix.
            return p_path.substring( p_prefix.length() );
            }
        else
            {
            throw new ParseException("ServletUtil:50 - Invalid URI (" + p_path + ") - doesn't match prefix (" + p_prefix + ")", 0);
            }

        }

    /**
    This will return a date formatted according to the specs for HTTP/1.1 Date headers
    @param p_date <CODE>Date</CODE>
    @return the full date <CODE>String</CODE>
    */
    public static String formatHTTPDate ( Date p_date )
        {
        // The time is always printed in GMT whatever the server zone is, giving for example "Fri,
        // 08 Jul 2005 00:33:34 GMT".
        Calendar l_cal = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
        l_cal.setTime( p_date );

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes m_weekdays from
        // "Sun". MONTH is already 0-based.
        StringBuffer l_return = new StringBuffer ( m_weekdays[ l_cal.get( Calendar.DAY_OF_WEEK ) - 1 ] );

        l_return.append( ", " );

        if ( l_cal.get( Calendar.DAY_OF_MONTH ) < 10 )
            {
            l_return.append( "0" );
            }

        l_return.append( l_cal.get( Calendar.DAY_OF_MONTH ) );
        l_return.append( " " );
        l_return.append( m_months[ l_cal.get( Calendar.MONTH ) ] );
        l_return.append( " " );
        l_return.append( l_cal.get( Calendar.YEAR ) );
        l_return.append( " " );

        if (l_cal.get( Calendar.HOUR_OF_DAY ) < 10 )
            {
            l_return.append( "0" );
            }

        l_return.append( l_cal.get( Calendar.HOUR_OF_DAY ) );
        l_return.append( ":" );

        if (l_cal.get( Calendar.MINUTE ) < 10 )
            {
            l_return.append( "0" );
            }

        l_return.append( l_cal.get( Calendar.MINUTE ) );
        l_return.append( ":" );

        if (l_cal.get( Calendar.SECOND ) < 10 )
            {
            l_return.append( "0" );
            }

        l_return.append( l_cal.get( Calendar.SECOND ) );
        l_return.append( " " );
	l_return.append( "GMT" );
        return l_return.toString();
        }

    /**
    This will take an ISO8601 DateTime and turn it into a GMT timestamp
    @param p_literal the date as a <CODE>String</CODE>
    @return the date as a <CODE>Timestamp</CODE> in GMT
    @exception NumberFormatException - if there's a problem with trying to interpret the data
    */
    public static Timestamp convertISO8601ToTimeStamp( String p_literal ) throws java.lang.NumberFormatException
        {
        // Fixed positions for YYYY-MM-DDThh:mm:ss. The separator characters are never checked, so
        // any single character is accepted between the fields.
        int l_year = new Integer ( p_literal.substring( 0, 4 ) ).intValue();

        int l_month = new Integer( p_literal.substring( 5, 7 ) ).intValue() - 1; // months are 0-indexed

        int l_day = new Integer( p_literal.substring( 8, 10 ) ).intValue();

        int l_hour = new Integer( p_literal.substring( 11, 13 ) ).intValue();

        int l_min = new Integer( p_literal.substring( 14, 16 ) ).intValue();

        int l_sec = new Integer( p_literal.substring( 17, 19 ) ).intValue();

        GregorianCalendar l_cal =
            new GregorianCalendar
                ( TimeZone.getTimeZone( "GMT" ) );

        l_cal.set
            ( l_year, l_month, l_day,
            l_hour, l_min, l_sec );

        // the time is read as GMT, then adjusted by a '+/-hh:mm' or '+/-hhmm' offset if one follows

        // milliseconds, if they happen to appear, are ignored.

        // now we test for the '+' or '-' symbol in the string after the seconds, which
        // denotes an hour offset to adjust to GMT time

        int l_symbol = p_literal.indexOf( "+", 19 );

        Boolean l_add = Boolean.FALSE;

        if ( l_symbol == -1 )
            {
            l_symbol = p_literal.indexOf( "-", 19 );

            if ( l_symbol != -1 )
                {
                // "-07:00" means the local time is 7 hours behind GMT, so hours are added to reach
                // GMT. "+" subtracts. For example, 10:00-07:00 becomes 17:00 GMT.
                l_add = Boolean.TRUE;
                }
            }

        if ( l_symbol != -1 )
            {
            int l_hourOffset = new Integer( p_literal.substring( l_symbol + 1, l_symbol + 3 ) ).intValue();

            int l_minOffset = 0;

            // "-07:00" reads minutes from offset +4, and "-0700" reads them from offset +3. An
            // offset with no minutes, such as "-07", throws StringIndexOutOfBoundsException, not
            // NumberFormatException.
            if ( p_literal.charAt( l_symbol + 3 ) == ':' )
                {
                // this is the case for a timestamp that looks like -07:00
                l_minOffset = new Integer( p_literal.substring( l_symbol + 4, l_symbol + 6 ) ).intValue();
                }
            else
                {
                // this is the case for a timestamp that looks like -0700
                l_minOffset = new Integer( p_literal.substring( l_symbol + 3, l_symbol + 5 ) ).intValue();
                }

            if ( l_add.booleanValue() )
                {
                l_cal.add( Calendar.HOUR, l_hourOffset );

                l_cal.add( Calendar.MINUTE, l_minOffset );
                }
            else
                {
                l_cal.add( Calendar.HOUR, ( -1 * l_hourOffset ) );

                l_cal.add( Calendar.MINUTE, ( -1 * l_minOffset ) );
                }
            }

        // Calendar.set leaves the current milliseconds in place, so setNanos(0) below is needed
        // for equal inputs to give equal Timestamps.
        Timestamp l_return = new Timestamp( l_cal.getTime().getTime() );

        // drop the sub-second part left over from the calendar
        l_return.setNanos( 0 );

        return l_return;
        }

    /**
     * Parses Date header data from HTTP format into Timestamp
     * @param p_literal the Date header value
     * @return the date as a <CODE>Timestamp</CODE> in GMT
     * @throws IllegalArgumentException - thrown if the timestamp is malformed
     */
    public static Timestamp convertToHTTPDateTimeStamp( String p_literal ) throws IllegalArgumentException
            {
                try
                    {
                    /*
                    Mon,_30_Jun_2003_14:16:46_GMT

                    or

                    Sun_Jul__6_15:26:49_2003

                    */

                    int l_year = 0;

                    int l_month = 0;

                    int l_day = 0;

                    int l_hour = 0;

                    int l_min = 0;

                    int l_sec = 0;

                    String l_currentValue = null;

                    int l_space = p_literal.indexOf(" ");

                    l_currentValue = p_literal.substring(l_space + 1);


                    // A day name followed by a space at index 3 means asctime format, as in "Sun
                    // Jul  6 ...". The RFC 1123 form has a comma at index 3, so its first space is
                    // at index 4.
                    if (l_space == 3) {
                        // asctime format
                    // after removing the day name, it looks like:
                    // Jul__6_15:26:49_2003

                    // month
                    l_month = findMonthIntFromString( l_currentValue.substring( 0, 3 ) );

                    // day
                    l_day = new Integer ( l_currentValue.substring( 4, 6 ).trim() ).intValue();

                    // hour
                    l_hour = new Integer ( l_currentValue.substring( 7, 9 ) ).intValue();

                    // minute
                    l_min = new Integer ( l_currentValue.substring( 10, 12 ) ).intValue();

                    // second
                    l_sec = new Integer ( l_currentValue.substring( 13, 15 ) ).intValue();

                    // year
                    l_year = new Integer ( l_currentValue.substring( 16, 20 ) ).intValue();
                    } else {
                        // RFC 1123 format
                       // after removing the day name, it looks like:
                       // 30_Jun_2003_14:16:46_GMT

                       // day
                       l_day = new Integer ( l_currentValue.substring( 0, 2) ).intValue();

                        l_month = findMonthIntFromString( l_currentValue.substring( 3, 6 ) );

                        // year
                        l_year = new Integer ( l_currentValue.substring( 7, 11 ) ).intValue();

                        // hour
                        l_hour = new Integer ( l_currentValue.substring( 12, 14 ) ).intValue();

                        // minute
                        l_min = new Integer ( l_currentValue.substring( 15, 17 ) ).intValue();

                        // second
                        l_sec = new Integer ( l_currentValue.substring( 18, 20 ) ).intValue();
                    }

                    GregorianCalendar l_cal =
                        new GregorianCalendar
                            ( TimeZone.getTimeZone( "GMT" ) );

                    // As in convertISO8601ToTimeStamp, milliseconds are cleared so that equal
                    // dates give equal Timestamps. The weekday name is never
                    // checked.
                    l_cal.set
                        ( l_year, l_month, l_day,
                        l_hour, l_min, l_sec );

                    l_cal.set( Calendar.MILLISECOND, 0 );


                    return new Timestamp( l_cal.getTime().getTime() );


                    }
                catch ( com.bridelin.common.InternalException ie )
                    {
                    throw new IllegalArgumentException();
                    }
                catch ( java.lang.StringIndexOutOfBoundsException sioobe )
                    {
                    throw new IllegalArgumentException();
                    }
                catch ( java.lang.NumberFormatException nfe )
                    {
                    throw new IllegalArgumentException();
                    }
            }

    /**
     * Parse Timeout header.  Determines what timeout (if any) was specified for the locking directive.
     * Validates to be within min and max parameters.
     *
     * When the requested timeout value exceeds the min or max value this method will force it to a compatible value.
     *
     * @param p_timeoutHeader Timeout header value section from original request.
     * @param p_minSeconds minimum possible value for lock duration
     * @param p_maxSeconds maximum possible value for lock duration
     * @return number of seconds, -1 returned if no header or an empty header was given.
     * @throws InternalException general internal error from Storage Server
     */
    public static int parseTimeoutHeader(String p_timeoutHeader, int p_minSeconds, int p_maxSeconds) throws InternalException {

        // A header with no usable "Second-" entry falls back to p_maxSeconds. It does not fall
        // back to -1, so "Infinite" gives the maximum.
        int l_returnValue = p_maxSeconds;

        if (p_timeoutHeader == null) {
            return WebdavUtil.UNLIMITED_TICKET_TIMEOUT;
        } else {
            String l_str = p_timeoutHeader.trim();
            if ("".equals(l_str)) {
                // If an empty header value was recevied return infinite
                return WebdavUtil.UNLIMITED_TICKET_TIMEOUT;
            }

            int l_end;
            while (l_str.length() > 0) {
                if (l_str.startsWith("Second-")) {
                    l_end = l_str.indexOf(",");
                    if (l_end != -1) {
                        try {
                            // "Second-" is 7 characters. "Second-600, Infinite" parses 600. A
                            // listed value outside [min, max] is skipped, and the next entry is
                            // tried.
                            int l_sec = Integer.parseInt(l_str.substring(7, l_end));
                            // The first in-range value wins. "Second-5, Second-60" with min 10
                            // skips 5 and returns 60.
                            if (l_sec >= p_minSeconds && l_sec <= p_maxSeconds) {
                                l_returnValue = l_sec;
                                break;
                            }
                        }
                        catch (NumberFormatException l_nfe) {
                        }

                        l_str = l_str.substring(l_end + 1).trim();
                        continue;
                    } else {
                        try {
                            // The last entry is taken even if it is out of range, unlike the
                            // comma-separated entries above. The clamp below then forces it into
                            // range, so "Second-99999" with max 3600 gives 3600.
                            int l_sec = Integer.parseInt(l_str.substring(7));
                            l_returnValue = l_sec;
                        }
                        catch (NumberFormatException l_nfe) {
                        }
                        break;
                    }
                } else {
                    // Entries that do not start with "Second-", such as "Infinite", are dropped
                    // one at a time.
                    l_end = l_str.indexOf(",");
                    if (l_end != -1) {
                        l_str = l_str.substring(l_end + 1).trim();
                        continue;
                    } else {
                        l_str = "";
                        continue;
                    }
                }
            }

            // force the timeout to be within the min and max range
            if (l_returnValue > p_maxSeconds)
                l_returnValue = p_maxSeconds;
            else if (l_returnValue < p_minSeconds)
                l_returnValue = p_minSeconds;
        }

        return l_returnValue;
    }

    /**
     * Parses the namespace and lock token value from the full Lock-Token/If header lock token value.
     * @param p_lockTokenFull embedded in <input> brackets and passed in, from a Lock-Token header or If header
     * @return unique lock token id
     */
    public static String parseLockToken(String p_lockTokenFull) {
        if (p_lockTokenFull != null) {
            String l_tokenPrefix = "<opaquelocktoken:";
            if (p_lockTokenFull.startsWith(l_tokenPrefix)) {
                // The last character is assumed to be the closing ">" and is always dropped,
                // whatever it is. A value without the "<opaquelocktoken:" prefix gives null.
                return p_lockTokenFull.substring(l_tokenPrefix.length(), p_lockTokenFull.length() - 1);
            }
        }

        return null;
    }




    private static int findMonthIntFromString ( String p_month ) throws InternalException
        {
        boolean l_found = false;

        // The return inside the loop exits at once, so l_found never stops the loop on its own.
        for ( int i = 0; i < 12 && !l_found; i++ )
            {
            // The match is exact and case-sensitive. "jun" or "JUN" throws InternalException.
            if ( m_months[i].equals( p_month ) )
                {
                l_found = true;
                return i;
                }
            }

        throw new InternalException("WebdavUtil:30");
        }


    /**
     * Returns the scheme (HTTP vs. HTTPS) inferred from the HttpServletRequest.
     *
     * By default, the HttpServletRequest getScheme() will return HTTPS only when
     * a secure upgraded protocol, such as TLS, is used. When SSL/TLS is terminated
     * before the request reaches this server, the request reports HTTP.
     *
     * This method therefore treats a protocol of "HTTP" on port 443 as HTTPS.
     *
     * @param p_req HttpServleRequest originally passed into the servlet handler
     * @return "http" or "https" depending on HTTPS availability
     */
    public static String getScheme(HttpServletRequest p_req) {
        String l_return = p_req.getScheme();

        // Plain HTTP on port 443 is reported as "https". Any other scheme, such as an uppercase
        // "HTTP" on another port, comes back unchanged.
        if ("http".equalsIgnoreCase(l_return) && p_req.getServerPort() == 443) {
            l_return = "https";
        }

        return l_return;
    }

    private static List<String> initNoWebdavMethodsVector() {
        List<String> l_return = new Vector<String>(3);
        l_return.add(WebdavUtil.OPTIONS);
        l_return.add(WebdavUtil.HEAD);
        l_return.add(WebdavUtil.GET);
        return l_return;
    }
    private static final List<String> NO_WEBDAV_METHODS = initNoWebdavMethodsVector();

    /**
    * <p>Returns list of allowable WebDAV methods for a given resource.</p>
    *
    * @param resource WebdavResource - p_resource to get allowable methods
    * @return List of WebDAV methods supported in current context
    */
    public static List<String> allowableMethods(WebdavResource resource) throws BridelinException {
        if ( !Parameters.isWebdavEnabled() ) {
            // This shared list is returned to every caller while WebDAV is disabled. Changing the
            // returned list changes it for later calls too.
            return NO_WEBDAV_METHODS; // WebDAV is disabled but HTTP is enabled
        }

        List<String> l_ret = new Vector<String>(5);
        l_ret.add(WebdavUtil.OPTIONS);
        l_ret.add(WebdavUtil.PROPFIND);

        // Past this point every resource gets PROPPATCH, LOCK, UNLOCK and DELETE. Types not listed
        // below, such as a VHR, get only those plus their own entry.
        if (resource instanceof NoBridelinResource)
            {
            return l_ret; //no Bridelin resource here
            }
        else
            {
            l_ret.add(WebdavUtil.PROPPATCH);
            l_ret.add(WebdavUtil.LOCK);
            l_ret.add(WebdavUtil.UNLOCK);
            l_ret.add(WebdavUtil.DELETE);
            if (resource instanceof FileResource)
                {
                // A file can be both a VCR and a NotVersionedFile. MOVE and PUT would then be
                // listed twice, since the list allows duplicates.
                if (resource instanceof VCR)
                    {
                    l_ret.add(WebdavUtil.CHECKIN);
                    l_ret.add(WebdavUtil.CHECKOUT);
                    l_ret.add(WebdavUtil.UNCHECKOUT);
                    l_ret.add(WebdavUtil.VERSION_CONTROL);
                    l_ret.add(WebdavUtil.MOVE);
                    l_ret.add(WebdavUtil.PUT);
                    }
                if (resource instanceof NotVersionedFile)
                    {
                    l_ret.add(WebdavUtil.MOVE);
                    l_ret.add(WebdavUtil.PUT);
                    l_ret.add(WebdavUtil.VERSION_CONTROL);
                    }
                l_ret.add(WebdavUtil.GET);
                l_ret.add(WebdavUtil.HEAD);
                l_ret.add(WebdavUtil.COPY);
                l_ret.add(WebdavUtil.ACL);
                // Version resources are read-only snapshots, so they get neither SEARCH nor
                // MKTICKET.
                if ( !(resource instanceof Version) )
                    {
                    l_ret.add(WebdavUtil.SEARCH);
                    if ( Parameters.getTicketsEnabledFlag() )
                        l_ret.add(WebdavUtil.MKTICKET);
                    }
                }
            else
                {
                if (resource instanceof VHR)
                    {
                    l_ret.add(WebdavUtil.REPORT);
                    }
                else
                    {
                    if (resource instanceof Collection)
                        {
                        l_ret.add(WebdavUtil.GET);
                        l_ret.add(WebdavUtil.HEAD);
                        l_ret.add(WebdavUtil.MOVE);
                        l_ret.add(WebdavUtil.COPY);
                        l_ret.add(WebdavUtil.ACL);
                        l_ret.add(WebdavUtil.SEARCH);
                        if ( Parameters.getTicketsEnabledFlag() )
                            l_ret.add(WebdavUtil.MKTICKET);
                        }
                    else
                    if (resource instanceof WebdavNullResource)
                        {
                        l_ret.add(WebdavUtil.MKCOL);
                        l_ret.add(WebdavUtil.PUT);
                        }
                    }
                }
            }
            return l_ret;
        }

    /**
     * Get an empty (self-closing) Xml element for given p_prop
     * @param p_prop the property id
     * @return the empty element
     */
    public static String getPropElementEmpty(PropertyID p_prop) {
        return "<" + getNamespacePrefix( p_prop.getNamespace() ) + p_prop.getPropertyName() + "/>";
    }



    /**
     * Prints fragment of Xml for PROPFIND response.  Outputs element opening tag, namespace declarations,
     * datatype information, property value, and element closing tag.  Namespaces in
     * p_namespacesAlreadyDeclared are not declared again.
     *
     * @param p_prop
     * @param p_out
     * @param l_includeMSDatatyping true if the datatype shouldbe handled as it is by Microsoft
     * @param p_namespacesAlreadyDeclared
     */
    public static void printPropfindValue( PropertyImpl p_prop, PrintWriter p_out, boolean l_includeMSDatatyping, Set<Namespace> p_namespacesAlreadyDeclared ) {
        // The order below builds one element. The tag is opened, extra namespaces and the datatype
        // are added as attributes, then ">" closes the start tag before the value and the end tag.
        // Namespaces in p_namespacesAlreadyDeclared are only read, never added to.
        printElementStart( p_prop, p_out );

        printExtraNamespaces( p_prop, p_out, p_namespacesAlreadyDeclared );

        p_out.print( getDatatypeForWebdav( p_prop, l_includeMSDatatyping ) );

        p_out.print(">");

        printValue( p_prop, p_out );

        printElementEnd( p_prop, p_out );
    }

    /**
     * Returns true only for ALL_PRINCIPALS@PUBLIC and AUTHENTICATED@PUBLIC, depending
     * on the server configuration parameter ALLOW_SHARING_TO_SYSTEM_PRINCIPALS
     */
    public static boolean filterPrincipal(String p_principalID) {
        // Mode 3 filters neither principal. Mode 1 leaves ALL_PRINCIPALS@PUBLIC unfiltered, and
        // mode 2 leaves AUTHENTICATED@PUBLIC unfiltered. With any other mode both are filtered.
        // Every other principal ID always gets false.
        final int l_sysPrincMode = Parameters.getAllowSharingToSystemPrincipals();
        return
            (l_sysPrincMode != 3)
            && (
                ("ALL_PRINCIPALS@PUBLIC".equals(p_principalID)
                    && (l_sysPrincMode != 1)) ||
                ("AUTHENTICATED@PUBLIC".equals(p_principalID)
                    && (l_sysPrincMode != 2))
                );
    }

    /**
     * Printing datatype info for webdav.  When p_useMSDatatype is set, built-in
     * properties are typed with b:dt attributes instead of soap type datatypes.
     * @param p_prop
     * @param p_useMSDatatype
     * @return the datatype attributes, or an empty string
     */
    public static String getDatatypeForWebdav( PropertyImpl p_prop, boolean p_useMSDatatype ) {

        // The order matters. Dead property types are checked first, then tags, and the MS
        // datatypes only when neither matched.
        if (p_prop instanceof DeadProperty) {
            if (p_prop instanceof ArrayDeadProperty) {
                StringBuffer l_return = new StringBuffer();
                l_return.append( " XSI:type=\"" );
                l_return.append( "SOAP-ENC:Array" );
                l_return.append( "\"" );
                l_return.append( " " + "SOAP-ENC:arrayType" + "=\"" );
                l_return.append( ((ArrayDeadProperty)p_prop).getArrayDelimiter() );
                l_return.append( "[" );
                l_return.append( ((ArrayDeadProperty)p_prop).getArraySize() );
                l_return.append( "]" );
                l_return.append( "\"" );
                return l_return.toString();
            }
            if (p_prop instanceof LongDeadProperty) {
                return " XSI:type=\"XS:long\"";
            }
            if (p_prop instanceof BooleanDeadProperty) {
                return " XSI:type=\"XS:boolean\"";
            }
            if (p_prop instanceof TimestampDeadProperty) {
                return " XSI:type=\"XS:dateTime\"";
            }
        }

        if (p_prop instanceof ArrayLiveDeadProperty) { // for tags property
            // as an example:
            //  <tags xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="XS:string[2]">
            StringBuffer l_return = new StringBuffer();
            l_return.append( " XSI:type=\"" );
            l_return.append( "SOAP-ENC:Array" );
            l_return.append( "\"" );
            l_return.append( " " + "SOAP-ENC:arrayType" + "=\"XS:string[" );
            // The cast assumes every ArrayLiveDeadProperty here is a TagsProperty. Any other
            // subclass throws ClassCastException.
            l_return.append( ((TagsProperty)p_prop).getArraySize() );
            l_return.append( "]" );
            l_return.append( "\"" );
            return l_return.toString();
        }

        if ( p_useMSDatatype ) {
            if ( p_prop instanceof ContentLengthProperty )
                return " b:dt=\"int\"";

            if ( p_prop instanceof CreationDateProperty )
                return " b:dt=\"dateTime.tz\""; // sample ISO 8601 timestamp: 2000-06-12T17:12:58Z

            if ( p_prop instanceof LastModifiedProperty  )
                return " b:dt=\"dateTime.rfc1123\""; // sample RFC 1123 timestamp: Fri, 08 Jul 2005 00:33:34 GMT
        }
        return "";
    }

    /**
    * <p>Returns an XML string that returns this Property's value, and, for datatypes 1 and 9,
    * it will return that value enclosed in a CDATA block</p>
    *
    * @param p_prop PropertyImpl - prop to get XML representation for
    * @return XML representation (string) for prop
    */
    public static String getValueForXML( PropertyImpl p_prop ) {
        String l_propValue = p_prop.getValue();

        // Datatypes 1 and 9 are wrapped in CDATA. All other values are printed exactly as getValue
        // returns them, with no escaping here.
        if(p_prop.getPropertyDefinition().getDatatype() == 1
            || p_prop.getPropertyDefinition().getDatatype() == 9 ) {
            l_propValue = Xml.wrapInCDATA(l_propValue);
        }
        return l_propValue;
    }

    /**
     * Returns the XML prefix (including the trailing colon) for the given namespace.  Well-known
     * namespaces get fixed prefixes, the empty namespace gets none, and all others get "ns" plus
     * the namespace id.
     * @param p_ns
     * @return the prefix
     */
    public static String getNamespacePrefix( Namespace p_ns ) {
        // The names must match exactly, with no normalisation. Any other non-empty namespace gets
        // "ns" plus its id, so a namespace with id 5 gets "ns5:".
        if ( p_ns.getName().equals( "DAV:" ) ) {
            return "D:";
        }
        else if ( p_ns.getName().equals( "http://www.bridelin.com/namespaces/StorageServer/acl/" ) )
        {
        return "XA:";
        }
        else if ( p_ns.getName().equals( "http://schemas.xmlsoap.org/soap/encoding/" ) ) {
            return "SOAP-ENC:";
        }
        else if ( p_ns.getName().equals( "http://www.w3.org/2001/XMLSchema" ) ) {
            return "XS:";
        }
        else if ( p_ns.getName().equals( "http://www.w3.org/2001/XMLSchema-instance" ) ) {
            return "XSI:";
        }
        else if ( p_ns.getName().length() == 0 ) {
            return "";
        }

        // passed over namespaces we already support - use default "ns" prefix
        return NS_PREFIX + p_ns.getID() + ":";
    }

    /**
    * Returns the xmlns declaration for p_ns, or an empty string if it has no prefix
    * @param p_ns
    * @return the xmlns declaration for p_ns
    */

    public static String getNamespaceDeclaration(Namespace p_ns) {
        String l_prefix = getNamespacePrefix( p_ns );
        // The empty namespace has no colon in its prefix, so no xmlns declaration is produced for
        // it.
        if ( l_prefix.endsWith( ":" ) ) {
            l_prefix = l_prefix.substring( 0, l_prefix.length() - 1 );
            return "xmlns:" + l_prefix + "=\"" + p_ns.getName() + "\"";
        }
        return "";
    }

    /**
     * Creates DAV:href element for Version HTTP URL (with file link) and escapes For XML characters.
     * @param p_resource file resource to obtain HTTP context information from
     * @param p_servletOutPrefix (i.e. webdav/)
     * @return DAV:href elemenet for p_resource
     * @throws StorageServerException if p_resource is not a file, or the URL cannot be built
     */
    public static String getVersionHrefElement(WebdavResource p_resource, String p_servletOutPrefix) throws StorageServerException
        {
        Context l_context = p_resource.getContext();

        if (!(p_resource instanceof FileResource))
            throw new StorageServerException("XmlProperty:133", l_context);

        return getHrefElement(p_resource.getConstructedUrl(), p_servletOutPrefix, l_context);
        }


    /**
     * Creates DAV:href element for HTTP URL path, prepending prefix path and escapes For XML characters.
     * Pass in a ContextImpl object!!
     * @param p_pathPart path fragment to append to the base resource URL
     * @param p_servletOutPrefix (i.e. webdav/)
     * @param p_context Context to obtain context path
     * @return DAV:href elemenet for p_pathPart
     * @throws StorageServerException if the URL cannot be built
     */
    public static String getHrefElement(String p_pathPart, String p_servletOutPrefix, Context p_context) throws StorageServerException
        {
        // The cast throws ClassCastException unless the Context is a ContextImpl.
        ContextImpl l_context = (ContextImpl)p_context;

        // NOTE
        // p_pathPart needs to be escaped, and context base resource url doesn't

        String l_url = l_context.getBaseResourceURL() + p_servletOutPrefix + escapeXmlCharacters(p_pathPart);

        return getHrefElementForUrl(l_url);
        }


    /**
     * Creates DAV:href element for an already escaped full URL.
     * @param p_fullEscapedUrl full URL (context root + path), escaped in UTF-8
     * @return DAV:href elemenet for p_fullEscapedUrl
     */
    public static String getHrefElementForUrl(String p_fullEscapedUrl)
        {
        return Xml.DavElement("href", p_fullEscapedUrl);
        }


    /**
    Prints out a series of namespaces
    @param p_namespaces <CODE>Set&lt;Namespace&gt;</CODE>
    @param p_out <CODE>PrintWriter</CODE> to print out to
    */
    public static void printListOfNamespaces( Set<Namespace> p_namespaces, PrintWriter p_out ) {
        printListOfNamespaces( p_namespaces.iterator(), p_out );
    }

    /**
     * Returns a new instance of the WebappOptionsProvider class configured in the
     * "webdav_options" context parameter.
     *
     * Returns null when a WebappOptionsProvider implmenetation is not configured as a context parameter,
     * or when it cannot be loaded.
     *
     * @param p_context Context to use for retrieving the webapp options provider context config parameter
     * @return WebappOptionsProvider object or null
     */
    public static WebappOptionsProvider getOptionsProvider(Context p_context) {
        ContextConfigData l_config = p_context.getContextConfigData();

        String l_providerClass = l_config.getContextParamValue("webdav_options");

        try {
            // A missing "webdav_options" parameter and a class that fails to load both give null,
            // so callers must handle null.
            if (l_providerClass == null) {
                return null;
            }

            Class l_class = Class.forName(l_providerClass);
            // A class that loads but is not a WebappOptionsProvider throws ClassCastException.
            // That exception is not caught here.
            return (WebappOptionsProvider) l_class.newInstance();

        }
        catch (IllegalAccessException l_ex) {
            XSSLog.logException(37, "WebdavStatusImpl:866", "Failed to load options provider: " + l_providerClass, l_ex);
        }
        catch (InstantiationException l_ex) {
            XSSLog.logException(37, "WebdavStatusImpl:868", "Failed to load options provider: " + l_providerClass, l_ex);
        }
        catch (ClassNotFoundException l_ex) {
            XSSLog.logException(37, "WebdavStatusImpl:870", "Failed to load options provider: " + l_providerClass, l_ex);
        }
        return null;
    }

    /**
     * Get the version of the Bridelin Drive client making this request.  Do not include
     * any part of the User-Agent header put there by browser-compatible clients or
     * software such as Internet Explorer.
     *
     * @param req HttpServletRequest whose User-Agent header will be parsed
     * @return an array that represents the version number if in the correct
     *    format.  Otherwise, null.  The first 2 elements of the
     *    array correspond with the major and minor version numbers.  The next
     *    element is the service pack number, and if no service pack number was
     *    parsed out, this value will be -1.  The last item in the array is the
     *    build number
     */
    public static int[] getBridelinDriveVersion(HttpServletRequest req) {

        return getXDVersion(req, XY_DRIVE_BUILD);

    }

    /**
     * Get the version of the Bridelin Drive client (NG) making this request.  Do not include
     * any part of the User-Agent header put there by browser-compatible clients or
     * software such as Internet Explorer.
     *
     * @param req HttpServletRequest whose User-Agent header will be parsed
     * @return an array that represents the version number if in the correct
     *    format.  Otherwise, null.  The first 2 elements of the
     *    array correspond with the major and minor version numbers.  The next
     *    element is the service pack number, and if no service pack number was
     *    parsed out, this value will be -1.  The last item in the array is the
     *    build number
     */
    public static int[] getBridelinDriveNGVersion(HttpServletRequest req) {

        return getXDVersion(req, XY_DRIVE_BUILD_NG);
    }

    /**
     * does this client support the given functionality?
     * @param p_req HttpServletRequest
     * @param p_minVersion minimum version necessary
     * @return boolean
     */
    public static boolean isBridelinDriveWithMinVersion(HttpServletRequest p_req, int[] p_minVersion) {
        // NG clients pass whatever p_minVersion holds. Only the plain Drive version is compared.
        int[] l_xdVersion = getBridelinDriveVersion(p_req);
        if (l_xdVersion == null) {
            // could be another client, or an NG client, which is accepted regardless of version
            l_xdVersion = getBridelinDriveNGVersion(p_req);
            if (l_xdVersion == null) {
                return false;
            }
            return true;
        }
        else {
            // it's easier to reference l_xdVersion[i] with 'i' as an int
            // instead of enum, but let's at least get a little bit of
            // clarity for them
            final int MAJOR = 0;
            final int MINOR = 1;
            final int SERVICEPACK = 2;
            final int BUILD = 3;

            boolean l_spCorrect = true;
            // A -1 in p_minVersion means that part is not checked. Service pack and build are only
            // compared when major and minor are equal, so 7.2 build 10 passes a minimum of 7.1
            // build 500.
            if (p_minVersion[SERVICEPACK] != -1) {
                l_spCorrect = (p_minVersion[SERVICEPACK] <= l_xdVersion[SERVICEPACK]);
            }
            boolean l_buildCorrect = true;
            if (p_minVersion[BUILD] != -1) {
                l_buildCorrect = (p_minVersion[BUILD] <= l_xdVersion[BUILD]);
            }
            // A client whose major version is higher passes, whatever its minor, service pack and
            // build. This is a lexicographic comparison, not a sum.
            if ((p_minVersion[MAJOR] < l_xdVersion[MAJOR])
                    || ((p_minVersion[MAJOR] == l_xdVersion[MAJOR])
                        && (p_minVersion[MINOR] < l_xdVersion[MINOR]))
                    || ((p_minVersion[MAJOR] == l_xdVersion[MAJOR])
                        && (p_minVersion[MINOR] == l_xdVersion[MINOR])
                        && l_spCorrect && l_buildCorrect)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true if file content caching is allowed.
     * @return True if file content caching is allowed
     */
    public static boolean isFileContentCachingAllowed() {
        return Parameters.isFileContentCachingAllowed();
    }

    /**
     * Helper method to parse out the version of Bridelin Drive from the
     * User-Agent header out of the given request.
     */
    private static int[] getXDVersion(HttpServletRequest req, Pattern drivePattern) {

        // Check the User-Agent header
        String userAgent = req.getHeader("User-Agent");
        if (userAgent != null) {
            Matcher match = drivePattern.matcher(userAgent);
            // matches() needs the whole header to match. Any extra text before or after the client
            // string makes the result null.
            if (match.matches()) {
                // First group is major version
                int major = Integer.parseInt(match.group(1));
                // Second group is minor version
                int minor = Integer.parseInt(match.group(2));
                // Third group is the service pack number
                int servicePack = -1;
                // The group is null when no "SP" part was present, so servicePack stays -1.
                String servicePackString = match.group(3);
                if (servicePackString != null) {
                    servicePack = Integer.parseInt(servicePackString);
                }
                // Fifth group is the build number
                int buildNumber = Integer.parseInt(match.group(5));
                // Return an array of version information
                return new int[] {major, minor, servicePack, buildNumber};
            }
        }

        // Not a Bridelin Drive client
        return null;
    }

    private static void printElementStart(PropertyImpl p_prop, PrintWriter p_out) {
        p_out.print( "<" );
        p_out.print( getNamespacePrefix( ((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyNamespace() ) );
        p_out.print( com.bridelin.common.api.Xml.escapeStringForXmlElementName( p_prop.getName() ) );
        // xml:lang is added only when the property has a language. The language value is printed
        // without escaping.
        if ( p_prop.getValueLang() != null ) {
            p_out.print( " xml:lang=\"" );
            p_out.print( p_prop.getValueLang() );
            p_out.print( "\"" );
        }
    }

    private static void printElementEnd(PropertyImpl p_prop, PrintWriter p_out) {
        p_out.print( "</" );
        p_out.print( getNamespacePrefix( ((PropertyDefinitionImpl)p_prop.getPropertyDefinition()).getPropertyNamespace() ) );
        p_out.print( com.bridelin.common.api.Xml.escapeStringForXmlElementName( p_prop.getName() ) );
        // println ends every property element with a line break, so each property sits on its own
        // line.
        p_out.println( ">" );
    }

    private static void printExtraNamespaces(PropertyImpl p_prop, PrintWriter p_out, Set<Namespace> p_namespacesAlreadyDeclared) {
        Iterator<Namespace> l_iter = p_prop.getPropertyValueNamespaces().iterator();
        printListOfNamespaces(l_iter, p_out, p_namespacesAlreadyDeclared);
    }

    /**
    Prints out a series of namespaces
    @param l_iter <CODE>Iterator</CODE> through Namespace objects to print
    @param p_out <CODE>PrintWriter</CODE> to print out to
    */
    private static void printListOfNamespaces( Iterator<Namespace> l_iter, PrintWriter p_out ) {
        Set<Namespace> l_alreadyDeclaredNamespaces = new HashSet<Namespace>();
        // The DAV namespace is marked as already declared, so it is never declared again here.
        l_alreadyDeclaredNamespaces.add( Namespace.findDavNamespace() );
        printListOfNamespaces( l_iter, p_out, l_alreadyDeclaredNamespaces );
    }

    private static void printListOfNamespaces( Iterator<Namespace> l_iter, PrintWriter p_out, Set<Namespace> p_namespacesAlreadyDeclared) {
        Namespace l_namespace;

        // the namespaces are printed in sorted order so that the output is stable from call to call
        List<Namespace> l_namespaces = new ArrayList<Namespace>();
        while ( l_iter.hasNext() ) {
            l_namespace = l_iter.next();
            // A namespace with an empty name is skipped, because it has no prefix to declare.
            if (!p_namespacesAlreadyDeclared.contains( l_namespace ) && (l_namespace.getName().length() > 0) ) {
                l_namespaces.add( l_namespace );
            }
        }
        // The list is sorted so that repeated responses list their declarations in the same order.
        Collections.sort( l_namespaces, new NamespaceComparator() );
        for (Namespace l_namespace2 : l_namespaces) {
            p_out.print( " " + getNamespaceDeclaration(l_namespace2) );
        }
    }

    private static void printValue(PropertyImpl p_prop, PrintWriter p_out) {
        p_out.print( getValueForXML( p_prop ) );
    }

    // prefix for namespaces without a fixed prefix - followed by the namespace id
    private static final String NS_PREFIX = "ns";

    /**
    * Weekday abbreviations used for HTTP dates
    */
    private static final String[] m_weekdays =
        {
        "Sun",
        "Mon",
        "Tue",
        "Wed",
        "Thu",
        "Fri",
        "Sat"
        };

    private static final String[] m_months =
        {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
        };

    /**
     * User-Agent patterns for clients that identify as Bridelin Drive, for example:
     *
     * Bridelin Drive NG 12.0 SP2 (build 16169)
     * Bridelin Drive NG 12.5 WebDAV Extensions (build 15566)
     */
    private static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * The pattern must match the whole User-Agent. Groups are major, minor, optional service pack,
     * optional name, and build. "Bridelin Drive 7.1 SP3 (build 1234)" gives {7, 1, 3, 1234}. The NG
     * form also starts with "Bridelin Drive ", but "NG" is not digits, so this pattern never matches
     * it.
     */
    private static final Pattern XY_DRIVE_BUILD = Pattern.compile(
        "^Bridelin Drive (\\d+)\\.(\\d+) "     // Major and minor version
        + "(?:SP(\\d+) )?"        // Service pack version
        + "(?:(.*?) )?"           // Optional name
        + "\\(build (\\d+)\\)$"); // build number
    /**
     * Unlike the plain pattern, this one allows ";" and any text after the build number inside the
     * parentheses. "Bridelin Drive NG 12.5 WebDAV Extensions (build 15566)" gives {12, 5, -1,
     * 15566}.
     */
    private static final Pattern XY_DRIVE_BUILD_NG = Pattern.compile(
        "^Bridelin Drive NG (\\d+)\\.(\\d+) "  // Major and minor version
        + "(?:SP(\\d+) )?"        // Service pack version
        + "(?:(.*?) )?"           // Optional name
        + "\\(build (\\d+)(?:;.*)?\\)$"); // build number

    static {
        // Records this class's version string in ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/WebdavUtil.java#79 $" );
    }
}
