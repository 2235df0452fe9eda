package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.Hex;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

////////////////////////////////////////////////////////////////////////////////
// StringUtil()
////////////////////////////////////////////////////////////////////////////////

/**
 * Collection of utility methods to help with common String operations.
 */
public class StringUtil {

    //$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/StringUtil.java#46 $
   static {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/StringUtil.java#46 $");
   }

	//
	// PUBLIC METHODS
	//

	/**
    * Generates an array of String from a String that has commas in it.
    * The items between the commas are trimmed.
	 * @param p_commaList a string that contains commas. 
	 * ex...  dog, frog, cat, horse
	 * Note: leading and trailing spaces will be removed
    * @return an array that contains all the items in the list seperated by commas.
	 * The list will not have any leading spaces or trailing spaces.
	 * If the list is blank, the array is empty.
	 * If there are no commas, the array length will be 1
    */
	public static String[] commaListToArray(String p_commaList)
   {
      // Only one leading comma is dropped. Empty items between consecutive commas are skipped by
      // StringTokenizer, so ",a,,b" gives [a, b].
      String commaList = p_commaList;
      if (StringUtils.isNotBlank(commaList) && commaList.charAt(0) == ',')
         {
         commaList = commaList.substring(1);   // remove leading comma if necessary
         }
      if (StringUtils.isBlank(commaList))
         {
         // A blank or comma-only input gives an empty array, never null.
         return new String[0];
         }
		StringTokenizer toker = new StringTokenizer(commaList, ",");
      List<String> results = new ArrayList<String>(toker.countTokens());
		while(toker.hasMoreTokens())
			{
			// Tokens are trimmed after splitting, so an all-space item becomes "" rather than
			// being dropped.
			String trimmed = toker.nextToken().trim();
         results.add(trimmed);
			}
      return results.toArray(new String[results.size()]);
	}

   /**
    * Concatenates two String arrays. If an array is null, it is assumed to represent an empty 
    * array. This method will always return a non-null array. 
    * @returns a String array containing all of the elements of the first array followed by all
    *       of the elements of the second array. 
    */
    public static String[] concatStringArrays(String[] p_array1, String[] p_array2)
      {
      if (p_array1 == null)
         p_array1 = new String[0];
      if (p_array2 == null)
         p_array2 = new String[0];
      String[] concat = new String[p_array1.length + p_array2.length];
      System.arraycopy(p_array1, 0, concat, 0, p_array1.length);
      System.arraycopy(p_array2, 0, concat, p_array1.length, p_array2.length);
      return concat;
      }

	/**
	 * @return a displayable string 
	 */
	public static String vectorToString(Vector<?> p_vector)
	{
		return listToString(p_vector);
	}

	public static String listToString(List<?> p_vector)
	{

		StringBuffer buff = new StringBuffer("{");
		//we need to print this differently if
		//it contains array types
	
		for(int i = 0 ; i < p_vector.size(); i++)
		{
			Object thisOne= p_vector.get(i);

			// String arrays are printed element by element; other non-String values are printed
			// with their class name.
			if(thisOne instanceof String[])
			{
				String str[] = (String[])thisOne;
				buff.append("[");
				for(int j = 0; j < str.length; j++)
				{
					if(j > 0)
						buff.append(",");
					buff.append(str[j]);
				}
				buff.append("]");
			}
			else if(thisOne instanceof String)
			{
				buff.append((String)thisOne);
			}
			else
			{
				buff.append("(");
				// A null element throws here.
				buff.append(thisOne.getClass().toString());
				buff.append("=");
				buff.append(thisOne.toString());
				buff.append(")");
			}
			if(i != p_vector.size()-1)
				buff.append(", ");
		}
		buff.append("}");

		return buff.toString();
	}

	public static String printObjectArrayToString(Object[] p_objectArray)
	{

		StringBuffer buff = new StringBuffer("{");

		for(int i = 0 ; i < p_objectArray.length; i++)
		{
			Object thisOne= p_objectArray[i];

			if(thisOne instanceof String)
			{
				buff.append((String)thisOne);
			}
			else
			{
				buff.append("(");
				buff.append(thisOne.getClass().toString());
				buff.append("=");
				buff.append(thisOne.toString());
				buff.append(")");
			}
			if(i != p_objectArray.length-1)
				buff.append(", ");
		}
		buff.append("}");

		return buff.toString();
	}

	/**
	 * Simple method that prints out a hashtable 
	 * similar to the hashmap ToString() method. 
	 */
	public static String hashTableToString(Hashtable<?, ?> p_table)
	{
		return mapToString(p_table);
	}

	public static String mapToString(Map<?, ?> p_table)
	{
		if(p_table == null || p_table.size() == 0)
			return "[empty table]";

		StringBuffer buff = new StringBuffer("{ ");
		Iterator<?> keys = p_table.keySet().iterator();

		// The map is non-empty here, so the first next() cannot fail. A null value or key still
		// throws on toString.
		Object key = keys.next();
		boolean firstTime = true;
		// A null key ends the loop early, so any entries after a null key are left out.
		while(key != null)
		{
			if(!firstTime)
				buff.append(", ");

			Object value = p_table.get(key);
			buff.append(key.toString());
			buff.append(" | ");
			buff.append(value.toString());

			firstTime=false;

			if(keys.hasNext())
				key = keys.next();
			else
				key = null;
		}

		buff.append(" }");

		return buff.toString();
	}

	/**
	 *
	 * @param p_stringArray The string array to convert
	 * @param p_separator	This string is used to separate the elements
	 *						of the array when converting to string. i.e.
	 *						If p_separator is "\n" then the resulting
	 *						buffer will have each element on a different line.
	 * @returns a String representation of the String array. If the elements
	 * will be separated by the string separator, p_separator.
	 */
	public static String stringArrayToString(String[] p_stringArray, String p_separator)
	{

		StringBuffer l_stringBuffer = new StringBuffer();
		String l_element;
		boolean l_arrayHasMore = true;
		int l_counter = 0;

		if (p_stringArray != null)
		{
			while( l_arrayHasMore)
			{
				try
				{
					// The loop ends only when indexing past the end throws. An empty array yields
					// "" and a single element yields no separator.
					l_element = p_stringArray[l_counter];

					// Append the separator if we are not at the first element
					if (l_counter > 0)
						l_stringBuffer.append(p_separator);

					l_stringBuffer.append(l_element);

				}
				catch (IndexOutOfBoundsException l_ex)
				{
					l_arrayHasMore = false;
				}
				l_counter++;
			}
		}
		else
		{
			// Null input yields this marker text rather than an empty string.
			l_stringBuffer.append("String array is null");
		}

		return l_stringBuffer.toString();
	}


	/**
	 * Takes the collection and returns an array of Strings corresponding
	 * to the collection elements. Used to convert small collections into
	 * strings.
	 */
	public static String[] collectionToStringArray(Collection<String> p_collection)
	{
      if (p_collection == null || p_collection.size() == 0)
         return new String[0];
      return p_collection.toArray(new String[p_collection.size()]);
	}

	/**
	 * Returns a string representation of this byte array
	 */
	public static String byteArrayToString(byte[] p_bytes)
	{
		String return_string = "";

		for(int j = 0; j < p_bytes.length; j++)
		{
			// Each byte is widened to a char one by one, with no charset decoding. Negative bytes
			// map to chars above 0xFF00.
			return_string += (char)p_bytes[j];
		}
		return return_string;
	}
	
	/**
	 * Takes the collection and returns a String with separator
	 * to concatenate the collection seperated by the string
	 */
	public static String stringCollectionToString(Collection<String> p_collection, String p_seperator)
	{
		String[] stringArray = collectionToStringArray(p_collection);
		return stringArrayToString(stringArray, p_seperator);
	}
	
	/**
	 * Convert an strings in the enumeration to one string, deliminated by ", "
	 */
	public static String enumerationToString(Enumeration p_enum)
	{
		StringBuffer l_stringBuf = new StringBuffer();
		while ( p_enum.hasMoreElements() )
		{
			l_stringBuf.append(p_enum.nextElement().toString());
			l_stringBuf.append(", ");
		}
		// strip the trailing separator, if any element was appended
		if (l_stringBuf.length() >= 2)
			l_stringBuf.delete(l_stringBuf.length() - 2, l_stringBuf.length());
		return l_stringBuf.toString();
	}

	/**
	 * Returns a string with whitespace removed
	 * space, newLine, tab, return
	 */
	public static String removeWhitespace(String p_string)
	{
		// Trimming first also drops other leading and trailing control characters that the loop
		// below would keep.
		char[] charArray = p_string.trim().toCharArray();

		String return_string = "";

		for(int j = 0; j < charArray.length; j++)
		{
			if( !(charArray[j] == ' ' 			// space
				|| charArray[j] == '\n'		// newLine
				|| charArray[j] == '\t'		// tab
				|| charArray[j] == '\r'		// return
				))
			{
				return_string += charArray[j];
			}
		}

		return return_string;
	}
	
	
	public static String removeSurroundingQuotes(String p_string)
	{
		int length = p_string.length();

		// An empty string throws here. A single '"' is also treated as surrounded, since its first
		// and last characters are the same, and returns "".
		if(	p_string.charAt(0) == '"'
			&& p_string.charAt( length-1 ) == '"'
		)
			p_string = p_string.substring(1, length-1);

		return p_string;
	}

	/**
	* Takes a <code>String</code> and removes all illegal characters, replacing them with '_'. Note: this method will also replace legal file and directory characters, such as '/'.
	*/
	public static String replaceIllegalChars(String p_string)
	{
		// Each call replaces one illegal character and then recurses until none remain. The
		// recursion depth therefore equals the number of illegal characters, and a very long
		// string full of them could overflow the stack.
		int index = indexOfIllegalChar(p_string);
		int length = p_string.length();
		if(index!=-1)
		{
			if(index==0)
			{
				p_string = '_' + p_string.substring(1);
			}
			else if(index==length)
			{
				p_string = p_string.substring(0, length-1) + '_';
			}
			else
			{
				p_string = p_string.substring(0, index) + '_' + p_string.substring(index+1, length);				
			}
			// The length is unchanged by the replacement, so each pass strictly reduces the count
			// of illegal characters and the recursion ends.
			p_string = replaceIllegalChars(p_string);
		}
		return p_string;	
	}
	
	/**
	 * Convert contents of NamingEnumeration to a readable string.
	 */
	public static String namingEnumerationToString( NamingEnumeration p_enum, String p_newLine, String p_searchContext)
	{
		StringBuffer l_printOut = new StringBuffer();

		try {
			if(p_enum == null){
				return "";
			}
			while ( p_enum.hasMoreElements() )
			{
				SearchResult l_searchResult = (SearchResult)p_enum.next();
				Attributes l_userAttributes = l_searchResult.getAttributes();
				NamingEnumeration l_attributeNames = l_userAttributes.getIDs();
				String l_dn = DirectoryServiceUtil.getDNFromSearchResult(l_searchResult,p_searchContext);
				l_printOut.append(p_newLine + "------- [ " + l_dn  + " ] ------- " + p_newLine );
				l_printOut.append("Search Result name: " + l_searchResult.getName() + p_newLine );
				l_printOut.append("Relative: " + l_searchResult.isRelative() + p_newLine );
				
				
				while ( l_attributeNames.hasMore() )
				{
					String l_attributeName = (String)l_attributeNames.next();
					l_printOut.append(l_attributeName + " = ");
					NamingEnumeration l_attributeValues = l_userAttributes.get( l_attributeName ).getAll();
					int l_counter = 0;
					while ( l_attributeValues.hasMore() )
					{
					   // Multiple values of one attribute are joined with " :: ".
					   if ( ++l_counter > 1 )
						   l_printOut.append("  :: ");
							Object l_obj = l_attributeValues.next();
							String l_value = "";
					   	// Binary attribute values are shown as hex instead of the array's default
					   	// toString.
					   	if(l_obj instanceof byte[]){
					   		 l_value = Hex.bytesToHex((byte[])l_obj);
					   	}
					   	else {
					   		l_value = l_obj.toString();
					   	}
					    l_printOut.append(l_value);
					}
					l_printOut.append(p_newLine);
				}
				l_printOut.append(p_newLine);
			}
		} catch (Exception l_ex){
			// Any naming error ends the listing early and returns only what was built up to that
			// point.
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex );
		}
		return l_printOut.toString();
	}
	
	/**
	 * Search the String array p_array for p_key
	 * @return index of key if found, -1 otherwise 
	 */
	public static int stringArrayIndexOf( String[] p_array, String p_key ) 
	{
    	if ( p_array != null )
			for ( int i = 0; i < p_array.length; i++ )
				if ( p_array[i].equals( p_key ) )
					return i;
    	return -1;
	} // end stringArrayIndexOf

	/**
	 * Return stack trace for a Throwable
	 * @param Throwable.
	 * @return Stack trace
	 */
	public static String getExceptionStackTrace( Throwable p_e ) 
	{
		StringWriter l_stringWriter = new StringWriter();
		
		p_e.printStackTrace( new PrintWriter( l_stringWriter ) );
		
		return l_stringWriter.getBuffer().toString();
		
	}	//	end getExceptionStackTrace()

	/**
	 * Escape slashes. '/' becomes '%2F'. 
	 * @param the String.
	 * @return the new string. 
	 */
	public static String escapeSlashes( String p_string )
	{
		String string = p_string;
		int index = string.indexOf( '/' );
		while(index!=-1)
		{
			// Rescanning from the start is safe because "%2F" contains no slash.
			string = string.substring(0, index) + "%2F" + string.substring(index+1);
			index = string.indexOf( '/' );
		}
		return string;
	}	
	
	/**
	 * Un-Escape slashes. '%2F' becomes '/'. 
	 * @param the String.
	 * @return the new string. 
	 */
	public static String unEscapeSlashes( String p_string )
	{
		String string = p_string;
		int index = string.indexOf( "%2F" );
		while(index!=-1)
		{
			// Each "%2F" becomes "/" and the scan restarts. "%%2F2F" decodes to "%2F" and then to
			// "/", so escapes are not undone exactly once.
			string = string.substring(0, index) + "/" + string.substring(index+3);
			index = string.indexOf( "%2F" );
		}
		return string;
	}	
	
	/**
	 * Normalizes line endings in a String. By replacing every occurrence of (\n|(\r(?!\n))) with \r\n.
	 * Any occurrence of more than a higher number given as limit will be replaced with the same number. 
	 * The final returned String will have the new line character replaced with the one given.
	 * @param <code>String</code>, new line ending to use.
	 * @return <code>String</code>, normalized.
	 */
	public static String normalizeLineEnds(String p_inputString, String p_newLineChar, int p_limit)
	{
		if(StringUtils.isBlank(p_inputString))
			return p_inputString;
		// A negative limit is treated as 0.
		int l_number = Math.max(0, p_limit);
		String l_limit="";
		String l_testString = "\r\n";
		for(int i = 0; i<l_number; i++)
			l_limit+=l_testString;
		// The pattern matches runs of at least limit+1 CRLF pairs. A limit of 0 therefore removes
		// every line break.
		String l_regexp1 = "(\\r\\n){" + (l_number+1) + ",}";
		// Bare LF or bare CR is first turned into CRLF, and runs longer than p_limit are
		// collapsed. Only then is CRLF swapped for p_newLineChar. With limit 2, "a\n\n\n\nb"
		// becomes "a" + two new-line strings + "b".
		String l_subject = ((p_inputString.replaceAll("((?<!\\r)\\n)|(\\r(?!\\n))","\r\n")).replaceAll(l_regexp1, l_limit)).replaceAll("\\r\\n",p_newLineChar);
		return l_subject;
	}	
	
	/**
	 * Replace all occurrences of <code>replace</code> in <code>string</code> with
	 * <code>with</code>.
	 */
	public static String replace(String string, String replace, String with)
	{
		if (string == null)
		{
			return null;
		}
		int i = 0;
		int l_from = 0;

		// continue searching after the inserted text so it is not matched again
		while (replace.length() > 0 && (i = string.indexOf(replace, l_from)) > -1)
		{
			string = string.substring(0, i)
				+ with
				+ string.substring(i + replace.length());
			// Searching resumes after the inserted text, so a replacement that contains the search
			// string does not loop forever. For example, replacing "a" with "aa" in "aa" gives
			// "aaaa".
			l_from = i + with.length();
		}

		return string;
	}
	
	/**
	 * Returns a formatted, multi-line representation of an HttpServletRequest.
	 * This string is composed using embedded xml-style tags to identify various
	 * request properties.
	 * 
	 * This method can be passed a string that represents the body of a web service call.
	 * If the string is not provided, method will omit that from final output.
	 * 
	 * Do not use this method to populate text that is included in an HTTP response.
	 * It contains information that can lead to exploitation of security
	 * vulnerabilities.
	 */
	public static String requestToString(HttpServletRequest p_request){
		return requestToString(p_request, null, null);
	}
	
	/**
	 * Returns a formatted, multi-line representation of an HttpServletRequest.
	 * This string is composed using embedded xml-style tags to identify various
	 * request properties.
	 * 
	 * This method can be passed a string that represents the body of a web service call.
	 * If the string is not provided, method will omit that from final output.
	 * 
	 * Do not use this method to populate text that is included in an HTTP response.
	 * It contains information that can lead to exploitation of security
	 * vulnerabilities.
	 */
	public static String requestToString(HttpServletRequest p_request, String p_body){
		return requestToString(p_request, p_body, null);
	}
	
	/**
	 * Returns a formatted, multi-line representation of an HttpServletRequest.
	 * This string is composed using embedded xml-style tags to identify various
	 * request properties.
	 * 
	 * This method can be passed a string that represents the body of a web service call.
	 * If the string is not provided, method will omit that from final output.
	 * 
	 * This method can be passed a string that identifies a parameter whose value
	 * should not be displayed in the returned string. This string will be compared
	 * against fields that are otherwise normally displayed (including all request
	 * headers and parameters). If a match is found, the displayed output will be 
	 * masked.
	 * 
	 * Do not use this method to populate text that is included in an HTTP response.
	 * It contains information that can lead to exploitation of security
	 * vulnerabilities.
	 */
	public static String requestToString(HttpServletRequest p_request, String p_body, String p_redactedParameter)
	{
		StringBuffer l_buf = new StringBuffer();
		l_buf.append("<HttpServletRequest>\n");
		
			// display the URL
			l_buf.append("    Request URL: " + p_request.getRequestURL() + "\n");
			l_buf.append("    Request URI: " + p_request.getRequestURI() + "\n");
			
			// display the paths
			l_buf.append("    Path Info: " + p_request.getPathInfo() + "\n");
			l_buf.append("    Path Translated: " + p_request.getPathTranslated() + "\n");
			l_buf.append("    Servlet Path: " + p_request.getServletPath() + "\n");
			
			// get method
			l_buf.append("    Method: " + p_request.getMethod() + "\n");
			
			// get auth type
			l_buf.append("    Auth Type: " + p_request.getAuthType() + "\n");
			
			// get context path
			l_buf.append("    Context Path: " + p_request.getContextPath() + "\n");

			// get query string
			l_buf.append("    Query String: " + p_request.getQueryString() + "\n");
			
			// get server name
			l_buf.append("    Server Name: " + p_request.getServerName() + "\n");
			
			// get server port
			l_buf.append("    Server Port: " + p_request.getServerPort() + "\n");
			
			// get scheme
			l_buf.append("    Scheme: " + p_request.getScheme() + "\n");
			
			// get protocol
			l_buf.append("    Protocol: " + p_request.getProtocol() + "\n");
			
			l_buf.append("    <User-Session>\n");
				
				// get remote address
				l_buf.append("        Remote Address: " + p_request.getRemoteAddr() + "\n");
				
				// get remote host
				l_buf.append("        Remote Host: " + p_request.getRemoteHost() + "\n");
				
				// get remote port
				l_buf.append("        Remote Port: " + p_request.getRemotePort() + "\n");
				
				// get remote user
				l_buf.append("        Remote User: " + p_request.getRemoteUser() + "\n");
				// get user name
				if(p_request.getUserPrincipal()!=null)
					l_buf.append("        Principal User Name: " + p_request.getUserPrincipal().getName() + "\n");
				
				// get requested session ID
				l_buf.append("        Requested Session ID: " + p_request.getRequestedSessionId() + "\n");
				
				// get is session ID valid
				l_buf.append("        Is Session ID Valid: " + p_request.isRequestedSessionIdValid() + "\n");

				// get is session ID from cookie
				l_buf.append("        Is Session ID From Cookie: " + p_request.isRequestedSessionIdFromCookie() + "\n");

				// get is session ID from URL
				l_buf.append("        Is Session Id From URL: " + p_request.isRequestedSessionIdFromURL() + "\n");
				
			l_buf.append("    </User-Session>\n");
			
			// put all of the headers
			l_buf.append("    <Headers>\n");
			Enumeration l_headerNamesEnum = p_request.getHeaderNames();
			while(l_headerNamesEnum.hasMoreElements())
			{
				String l_headerName = (String)l_headerNamesEnum.nextElement();
				String l_headerValue = null;
				// The same redaction check applies to headers, cookies, parameters and attributes.
				// Only the value is masked; the name is still printed.
				if(displayParameter(l_headerName, p_redactedParameter)){
				    l_headerValue = p_request.getHeader(l_headerName);
				}else{
					l_headerValue = REDACTED_PARAM_VALUE_DISPLAY;
				}
				l_buf.append("        " + l_headerName + ": " + l_headerValue + "\n");
				
			}
			l_buf.append("    </Headers>\n");
			
			//put all of the cookies
			if(p_request.getCookies()!= null)
			{
				l_buf.append("    <Cookies>\n");
				Cookie[] l_cookies = p_request.getCookies();
				for (int i = 0; i < l_cookies.length; i++)
				{
					Cookie l_cookie = l_cookies[ i ];
					l_buf.append("        <Cookie>\n");
					String l_cookieValSting = null;
					if(displayParameter(l_cookie.getName(), p_redactedParameter)){
						l_cookieValSting = l_cookie.getValue();
					}else{
						l_cookieValSting = REDACTED_PARAM_VALUE_DISPLAY;
					}
					l_buf.append("            " + l_cookie.getName() + "=" + l_cookieValSting + "\n");
					l_buf.append("        </Cookie>\n");
				}
				
				l_buf.append("    </Cookies>\n");
			}
			
			// put all of the parameters
			l_buf.append("    <Parameters>\n");
			Enumeration l_enum = p_request.getParameterNames();
			while(l_enum.hasMoreElements())
			{
				String l_paramName = (String)l_enum.nextElement();
				String l_paramValue = null;
				if(displayParameter(l_paramName, p_redactedParameter)){
					// getParameter returns only the first value of a multi-valued parameter.
					l_paramValue = p_request.getParameter(l_paramName);
				}else{
					l_paramValue = REDACTED_PARAM_VALUE_DISPLAY;
				}
				l_buf.append("        " + l_paramName + ": " + l_paramValue + "\n");
			}
			l_buf.append("    </Parameters>\n");
			
			// put all of the attributes
			l_buf.append("    <Attributes>\n");
			// Attribute values are cast to String. A non-String value throws, that attribute is
			// skipped, and the loop carries on with the next one.
			l_enum = p_request.getAttributeNames();
			while(l_enum.hasMoreElements())
			{
				// The try sits inside the loop so that one bad attribute does not drop the
				// remaining ones.
				try{
					String l_attr = (String)l_enum.nextElement();
					
					if(l_attr != null)
					{
	    				String l_attrVal = null;
	    				if(displayParameter(l_attr, p_redactedParameter)){
	    					l_attrVal = (String)p_request.getAttribute(l_attr);
	    				}else{
	    					l_attrVal = REDACTED_PARAM_VALUE_DISPLAY;
	    				}
						l_buf.append("        " + l_attr + ": " + l_attrVal + "\n");
					}
				}catch(Exception l_ex){
					CustomLog.swallowExceptionWithoutLogging(
						"Historical reasons, should be once checked and corrected", l_ex );
				}
			}
			l_buf.append("    </Attributes>\n");
			
			// The body section is omitted entirely for null or empty input.
			if(p_body != null && !p_body.equals("")){
				l_buf.append("    <Body>\n");
				l_buf.append("        " + p_body + "\n");
				l_buf.append("    </Body>\n");
			}
		
		return l_buf.toString();
	}
	
	/**
	 * Convert the string so that they can be escaped and used in a call to java.util.regex.Pattern.compile
	 * escapeRegExp("(two:a+b-a)")  --> "\(two:a\+b-a\)".
	 * @param p_spec the string that need to have equivalent regular expressions escaped
	 * @return a string that can be used in a regular expression
	 */
	public static String escapeRegExp(String p_spec)
	{
	  	// Only the listed metacharacters are escaped. Characters outside this set, such as '-',
	  	// pass through unchanged.
	  	StringBuilder l_builder = new StringBuilder(p_spec.length()); 
		char[] l_specData = p_spec.toCharArray(); 
		for (char l_c : l_specData) 
		{ 
			if ((l_c == '+') || (l_c == '\\') || (l_c == '$') || (l_c == '^') || (l_c == '?') || 
				(l_c == '*') || (l_c == '{') || (l_c == '}') || (l_c == ',') || 
				(l_c == '(') || (l_c == ')') || (l_c=='.') || (l_c=='[') || (l_c==']') || 
				(l_c=='&') || (l_c=='|')) 
    			 l_builder.append('\\'); 
  			 l_builder.append(l_c); 
  		} 
  		return l_builder.toString();	
	}

	/**
	 * Formats the double with a comma after every three digits,
	 * and display the result in 2 digit decimal format.
	 * @p_double The double to be formatted.
	 * @returns String like "#,###,###,##0.00".
	 */
	public static String formatDouble(double p_number)
	{
	   // Output always has two decimals and grouping; 1234567.891 becomes "1,234,567.89". The
	   // grouping and decimal symbols follow the default locale.
	   DecimalFormat f = new DecimalFormat("#,##0.00");
	   return f.format(p_number);
	}
	
	/**
	 * Formats the double which holds a runtime in milliseconds for display in seconds
	 * with the desired number of decimal places.
	 * @p_runtime The runtime in milliseconds.
	 * @p_decimalDigits The number of desired decimal digits.
	 * @returns String like "#,##0.000 s".
	 */
	public static String formatRuntime(double p_runtime, int p_decimalDigits){
		// A negative digit count is treated as 0. The pattern then ends in "." with no zeroes,
		// giving output like "2 s".
		int l_digits = Math.max(0, p_decimalDigits);
		String l_zeroes = "";
		for(int i=0;i<l_digits;i++){
			l_zeroes += "0";
		}
		
		DecimalFormat f = new DecimalFormat("#,##0."+l_zeroes+" s");
		// Milliseconds are converted to seconds here. For example, 1234.5 with 2 digits formats as
		// "1.23 s".
		return f.format(p_runtime/1000);
	}
	
	/**
	 * Formats the double which holds a runtime in milliseconds for display in seconds.
	 * Displays two decimal places.
	 * @p_double The double to be formatted.
	 * @returns String like "#,##0.00 s".
	 */
	public static String formatRuntime(double p_runtime){
		return formatRuntime(p_runtime, 2);
	}

	private static final String PAD = "    ";
	private static final String REDACTED_PARAM_VALUE_DISPLAY = "******";
    
    //
    // PRIVATE METHODS
    //
    
    private StringUtil()
    {
        // not for public instantiation.
    } 

    /**
	 * Returns true if the parameter value should be displayed.
	 * Returns false if the parameter contains the string that needs to be masked.
	 */
    private static boolean displayParameter(String p_paramName, String p_redactedParam)
    {
    	// A null or empty redaction key means nothing is masked.
    	if(p_paramName == null || p_paramName.equals("")|| p_redactedParam == null || p_redactedParam.equals("")){
    		return true;
    	}
    	
	    // The match is a case-insensitive substring test. A redaction key of "pass" therefore also
	    // masks "PASSWORD" and "x-passcode".
	    if(p_paramName.toUpperCase().indexOf(p_redactedParam.toUpperCase()) != -1){
	    	return false;
	    }
		return true;
	}
    
    /**
	* Returns the first index where an illegal character is found in the <code>String</code> 'file/directory name', or <code>-1</code> if no such occurrence is found. Note: also '/' is therefore string that can be inspected for using this method.
	*/
	private static int indexOfIllegalChar(String p_string)
	{
		int index = -1;
		// Each character is searched for in a fixed order, and the first one found wins. The
		// result is not the leftmost illegal position overall. For "a|b/c" it returns 3 (the
		// slash), not 1.
		if((index = p_string.indexOf(47))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(92))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(58))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(63))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(42))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(34))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(60))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(62))!=-1)
		{
			return index;
		}
		if((index = p_string.indexOf(124))!=-1)
		{
			return index;
		}
		return index;
	}

} // end StringUtil
