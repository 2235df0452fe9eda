package blackboard.util;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.XssFilter;
import blackboard.platform.security.XssFilterFactory;
import blackboard.platform.security.XssHtmlFilter;
import blackboard.platform.security.XssRequestFilterFactory;
import blackboard.platform.security.authentication.BbSecurityException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * XSS utility class.  Runs input from user level content through filters to 
 * avoid Cross-Site-Scripting (XSS) vulnerabilities.
 * <p>
 * The method
 * {@link XSSUtil#escapeThenFilter(HttpServletRequest, String, boolean)}  is
 * preferred for request parameters.
 */
public class XSSUtil {


    /**
     * Name of the XSS Entitlement
     */
    public static final String XSS_ENTITLEMENT =
            "content.trustedcontent.MODIFY";
    
    /**
     * Regular expression for a PkId Parameter. For now, this required to have 
     * a preceding _ to be valid.
     */
    protected static final String VALID_PKID_REGEX = "^_\\d+_\\d+$";

    /**
     * Pattern for a PkId Parameter. For now, this required to have a preceding _ to be valid.
     */
    protected static final Pattern VALID_PKID_PATTERN = Pattern.compile(VALID_PKID_REGEX);
    
    /**
     * The first character must be a letter. CASE_INSENSITIVE makes [a-z] cover upper case too.
     */
    private static final Pattern ELEMENT_ID_PATTERN = Pattern.compile("^[a-z][0-9A-Z_:\\.-]*$", Pattern.CASE_INSENSITIVE);
    

    /**
     * XSS protection for {@link HttpServletRequest#getParameter(String)}. This is the
     * unfiltered request wrapper. Use this method to explicitly escape
     * XSS-filtering when user input may contain disallowed HTML tags
     *
     * Get the value of a parameter with the given name. This is a wrapper
     * for a call to {@link #getUnfilteredParameterValues(HttpServletRequest, String)}. Note that
     * {@link ServletRequest#getParameter(String)} will always return the
     * first parameter, even if multiple parameters with the same name
     * are available (in which case some options for {@link ServletRequest#getParameterNames()}
     * may be of use).
     *
     * @param request the current request
     * @param name the name of the request parameter for which to get a value
     * @return the value for the parameter
     *
     * @see ServletRequest#getParameter(java.lang.String)
     */
    public final static String getUnfilteredParameter(HttpServletRequest request, String name) {
        String[] values = getUnfilteredParameterValues(request, name);
        // Null or no values give null. Otherwise only the first value is returned.
        return (null == values || 0 == values.length) ? null : values[0];
    }

    /**
     * XSS protection for {@link HttpServletRequest#getParameterValues(String)}. This is the
     * unfiltered request wrapper. Use this method to explicitly escape
     * XSS-filtering when user input may contain disallowed HTML tags.
     *
     * Get the values of a parameter with the given name.
     *
     * @param request the current request
     * @param name the name of the request parameter for which to get values
     * @return the values for the parameter
     *
     * @see ServletRequest#getParameterValues(java.lang.String)
     */
    public final static String[] getUnfilteredParameterValues(HttpServletRequest request, String name) {
        return XssRequestFilterFactory.getFilter().getUnfilteredParameterValues(request, name);
    }
    
    /**
     * XSS protection for {@link MultipartRequest#getParameter(String)}. This is the
     * unfiltered request wrapper. Use this method to explicitly escape
     * XSS-filtering when user input may contain disallowed HTML tags
     *
     * Get the value of a parameter with the given name. This is a wrapper
     * for a call to {@link #getUnfilteredParameterValues(MultipartRequest, String)}. Note that
     * {@link ServletRequest#getParameter(String)} will always return the
     * first parameter, even if multiple parameters with the same name
     * are available (in which case some options for {@link ServletRequest#getParameterNames()}
     * may be of use).
     *
     * @param request the multipart request
     * @param name the name of the request parameter for which to get a value
     * @return the value for the parameter
     *
     * @see MultipartRequest#getParameter(java.lang.String)
     */
    public final static String getUnfilteredParameter(MultipartRequest request, String name) {
        // Delegates to the wrapped HttpServletRequest, so the multipart and plain versions read
        // the same values.
        return getUnfilteredParameter(request.getHttpRequest(), name);
    }

    /**
     * XSS protection for {@link MultipartRequest#getParameterValues(String)}. This is the
     * unfiltered request wrapper. Use this method to explicitly escape
     * XSS-filtering when user input may contain disallowed HTML tags.
     *
     * Get the values of a parameter with the given name.
     *
     * @param request the multipart request
     * @param name the name of the request parameter for which to get values
     * @return the values for the parameter
     *
     * @see MultipartRequest#getParameterValues(java.lang.String)
     */
    public final static String[] getUnfilteredParameterValues(MultipartRequest request, String name) {
        return getUnfilteredParameterValues(request.getHttpRequest(), name);
    }
    
    /**
     * Verifies that the URL is valid and if so returns it, otherwise returns the default
     * output parameter.
     * 
     * @param input the URL to check; returned as is if empty
     * @param defaultOutput the value returned if the URL is not valid
     * @return the URL, or the default output
     */
	public final static String filterUrl(String input, String defaultOutput) {
		// Null and empty input are returned as is, not replaced by defaultOutput.
		if (StringUtil.isEmpty(input)) {
			return input;
		}
		try {
			// Only URI syntax is checked: any scheme, host or relative path that parses is
			// returned in its string form. A string containing a space, such as "a b", fails and
			// gives defaultOutput.
			return new URI(input).toString();
		} catch (URISyntaxException e) {
			// don't do anything with this, it's expected...
		}
		return defaultOutput;
	}

    /**
     * Sanitizes input string based upon registered filters.
     *
     * @param input an input string possibly containing html with malicious script or tags      
     * @return a new string that has been filtered.
     */   
    public final static String filter(String input) {
        return filter(input, false);
    }
    
    /**
     * Sanitizes HTML data based on the registered HTML filters. This method is
     * preferred over #filter since it will apply any HTML-specific filters. If
     * no HTML filters are registered, it will defer to the registered basic
     * filters. Use this method to sanitize markup. For non-markup data, it is
     * preferred use to use #filter.
     *
     * @param input an input string possibly containing html with malicious script or tags
     * @return an html string, suitable for display within the STH
     */
    public final static String filterHtml(String input) {
        return filterHtml(input, false);
    }
    
    
       /**
        * Replace all occurrences of the defined invalid characters in the file name.
        * If <A href=\"" + FILENAME + "\"> is not changed by filtering, invalid characters are replaced 
        * with an _; otherwise, the FILENAME is escaped.
        *
        * @param  input  The FILENAME to process
        * @return a String in which all occurrences of the defined invalid characters
        * replaced.
        */
       
       public static String replaceFileNameInvalidChars(String input) {
    	   // Each run of parentheses becomes one "_": "a((b).txt" gives "a_b_.txt". A null input
    	   // throws at matcher.
    	   Pattern pattern = Pattern.compile("[\\(\\)]+");
           Matcher matcher = pattern.matcher(input);
           StringBuilder result = new StringBuilder(input);
           while (matcher.find()) {
               String token = matcher.group(0);
               StringUtil.replace(result, token, "_");
           }
           
           // The name is tested inside an anchor through filter, which trusted users bypass, so
           // for them the underscored name is always returned. If a filter alters the anchor, the
           // original input, parentheses included, goes to FileUtil.escapeFileName instead.
           String temp= "<A href=\"" + result.toString() +"\">";
           if(temp.equals(XSSUtil.filter(temp))){
        	   return result.toString();
           }
           
           return FileUtil.escapeFileName(input);
       }
    
    /**
     * Sanitizes input string based upon registered filters.
     * 
     * @param input an input string possibly containing html with malicious script or tags      
     * @param allUsers if true, trusted users are filtered as well
     * @return a new string that has been filtered.
     */
    public final static String filter(String input, boolean allUsers) {
        // A trusted user gets the input back unfiltered unless allUsers is true.
        if (allUsers == false && isTrusted()) {
            return input;
        }
        
        String output = input;
        // Filters run in the order the factory returns them, each on the previous output. With
        // none registered, the input comes back unchanged.
        for (XssFilter filter: XssFilterFactory.getFilters()) {
            output = filter.sanitize(output);
        }
        return output;
    }
    
    /**
     * Sanitizes HTML data based on the registered HTML filters. This method is
     * preferred over #filter since it will apply any HTML-specific filters. If
     * no HTML filters are registered, it will defer to the registered basic
     * filters. Use this method to sanitize markup. For non-markup data, it is
     * preferred use to use #filter.
     *
     * @param input an input HTML string possibly containing html with malicious script or tags   
     * @param allUsers if true, trusted users are filtered as well
     * @return an html string, suitable for display within the STH
     */
    public final static String filterHtml(String input, boolean allUsers) {
        if (allUsers == false && isTrusted()) {
            return input;
        }

        String output = input;
        // Registered HTML filters replace the basic filters rather than adding to them.
        if (XssFilterFactory.getHtmlFilters().isEmpty()) {
            for (XssFilter filter: XssFilterFactory.getFilters()) {
                output = filter.sanitize(output);
            }
        } else {
            for (XssHtmlFilter filter: XssFilterFactory.getHtmlFilters()) {
                output = filter.sanitize(output);
            }
        }

        return output;
    }
    
    /**
     * Escape all html output by replacing "<", ">", "\"", and "'" with their 
     * escaped html equivalents.    
     * 
     * @param input an input string possibly containing html with malicious script or tags       
     * @return a new string that has been escaped.
     */
    public final static String escape(String input) {
        // we don't escape blanks since that will surely break the page
        if (StringUtil.isEmpty(input)) {
            // Null and empty are returned as is, whereas TextFormat.escape would turn them into
            // "&nbsp;". There is no trust check here, and "&" is escaped as well.
            return input;
        }
        return TextFormat.escape(input);
    }
    
    /**
     * Escape all html output by replacing "<", ">", "\"", and "'" with their 
     * escaped html equivalents.  Shorthand for  
     * {@link #escape(String,boolean) escape(String, false)}
     * 
     * @param input an input string possibly containing html with malicious script or tags      
     * @return a new string that has been escaped.
     */
    public final static String escapeUntrusted(String input) {
        return escape(input, false);
    }
    
    /**
     * Escape all html output by replacing "<", ">", "\"", and "'" with their 
     * escaped html equivalents. Input without "<" or ">" is returned as is.
     * 
     * @param input an input string possibly containing html with malicious script or tags       
     * @param allUsers if true, trusted users are escaped as well
     * @return a new string that has been escaped.
     */
    public final static String escape(String input, boolean allUsers) {
    	// trusted users are not escaped unless all users are
        if (allUsers == false && isTrusted()) {
            // Trusted users skip escaping unless allUsers is true.
            return input;
        }
        // must be untrusted
        
        if (StringUtil.isEmpty(input)) {
        	// on a null or ""
            return input;
        }
        
        // Without an angle bracket nothing is escaped, so quotes and ampersands stay: "a & \"b\""
        // is returned unchanged. One "<" or ">" escapes all of them.
        if (!input.contains(">") && !input.contains("<")) {
        	// if no tag characters exist
            return input;
        }
        
        return TextFormat.escape(input);
    }


    /**
     * Performs an escape followed by a call to XssUtil.filter (shorthand of 
     * XssUtil.escapeThenFilter(String, boolean)) to ensure that all untrusted 
     * user input is sanitized.
     * 
     * @param input an input string possibly containing html with malicious script or tags
     * @return a new string that has been escaped then filtered.
     */
    public final static String escapeThenFilterUntrusted(String input) {
        return escapeThenFilter(input, false);
    }
    
    /**
     * Performs an escape followed by a call to XssUtil.filter to ensure that 
     * all untrusted user input is sanitized.
     * 
     * @param input an input string possibly containing html with malicious script or tags
     * @param allUsers if true, trusted users are escaped and filtered as well
     * @return a new string that has been escaped then filtered.
     */
    public final static String escapeThenFilter(String input, boolean allUsers) {
        // Escaping comes before filtering, so the filters see inert text. With allUsers false, a
        // trusted user's input skips both steps.
        return filter(escape(input, allUsers), allUsers);
    }
    
    /**
     * Performs an escape followed by a call to XssUtil.filter to ensure that 
     * all untrusted user input is sanitized.
     * 
     * @param request the servlet request object containing the parameter
     * @param requestParameter the servlet request parameter to be cleaned
     * @return a new string that has been escaped then filtered.
     */
    public final static String escapeThenFilterUntrusted(HttpServletRequest request, String requestParameter) {
        return escapeThenFilter(request, requestParameter, false);
    }

    /**
     * Performs an escape followed by a call to XssUtil.filter to ensure that 
     * all untrusted user input is sanitized.
     * 
     * @param request the servlet request object containing the parameter
     * @param requestParameter the servlet request parameter to be cleaned
     * @param allUsers if true, trusted users are escaped and filtered as well
     * @return a new string that has been escaped then filtered.
     */
    public final static String escapeThenFilter(HttpServletRequest request, String requestParameter, boolean allUsers) {
        // The raw value is read, so escape and filter are the only transformations applied. A
        // missing parameter gives null, which escape passes on unchanged to filter.
        String unfilteredInput = getUnfilteredParameter(request, requestParameter);
        return filter(escape(unfilteredInput, allUsers), allUsers);
    }

    /**
     * Filters a URL based on the current system properties.
     *
     * If the filter mode is "all", everything gets filtered.
     * 
     * If the filter mode is "relative", only relative URLs are allowed.
     * E.g., /foo/bar/index.jsp
     * 
     * If the filter mode is "list", it checks against a list of authorized
     * URLs to access.  If no list has been configured, or the URL is not in
     * the list, then it uses the filter mode "relative".
     * 
     * If the filter mode is unspecified, then it uses the filter mode
     * "relative". Any other filter mode returns the input unchanged.
     * @param input a URL to be filter'd
     * @return a filtered URL based on the current servers configuration      
     */
    public static String filterURL(String input) {
        
        ConfigurationService confService = ConfigurationServiceFactory.getInstance();
        
        // An unset property falls back to "relative".
        String urlFilterMode = confService.getBbProperty("bbconfig.url.filter.mode",
            "relative");
        
        String output = "";
        // In "all" mode the URL is filtered for every user, trusted ones included, and is not
        // checked for being relative.
        if ("all".equals(urlFilterMode)) {
            // filter mode is "all", so we filter against everything.
            output = filter(input, true);
            return output;
        }
        
        if ("relative".equals(urlFilterMode)) {
            return filterRelativeURLs(input);
        }
        
        if ("list".equals(urlFilterMode)) {
            // Entries are separated by "|". An empty or missing list behaves like "relative".
            String allowList = confService.getBbProperty(
                "bbconfig.url.filter.allow", "");
            if (StringUtil.isEmpty(allowList)) {
                // eh, the list is empty... so just filter relative URLs...
                return filterRelativeURLs(input);
            }
            
            String tmp = null;
            StringTokenizer st = new StringTokenizer(allowList, "|");
            while(st.hasMoreTokens()) {
                tmp = st.nextToken();
                // An entry must equal the whole URL, ignoring case: "/a|/b" allows "/A" but not
                // "/a?x=1". A listed URL is returned without any filtering.
                if (tmp.equalsIgnoreCase(input)) {
                    // if the input matches the allowed list... let the match go
                    return input;
                }
            }
            
            // apparently no match, be conservative and just filter relative URLs
            return filterRelativeURLs(input);
        }
        
        // unsupported filter mode: return input as is.
        return input;
    }

    /**
     * Ensures that this value is a potential PagePkId string.
     * 
     * @param name the name of the HTTP Parameter
     * @param value the value of the HTTP Parameter
     * @throws BbSecurityException the HTTP GET request Parameter name and value are "unacceptable" (i.e., they do
     *                             not match the profile for a PagePkId String and indicate a possible attack).
     */
    public static void validatePkIdParameter(final String name, final String value) throws BbSecurityException {

      // If either the name or value is not specified, bail...
      if (StringUtil.isEmpty(name) || StringUtil.isEmpty(value)) {
        // An empty name or value passes silently, so an absent parameter is not an error.
        return;
      }

      Matcher matcher = VALID_PKID_PATTERN.matcher(value); // Apply the regex against the value of the HTTP Parameter.

      // "_12_1" passes, while "12_1" or "_12_1x" throws. The raw value is written to the error
      // log.
      if (!matcher.matches()) { // The value of the parameter does not match a PkId format, error...
        BbSecurityException bse = new BbSecurityException("Unable to process the request due to an error.");
        LogServiceFactory.getInstance().logError("[SECURITY] PkId Validation Failed: Parameter name: " + name 
            + ", parameter value: " + value + ". PkIds *must* match regex: " + VALID_PKID_REGEX, bse); 
        
        throw bse; // Throw an exception to end the operation.
      }
    }

    
    /**
     * Validates that the value of an HTTP Parameter, given its name and a
     * url is a potential PagePkId string.
     * 
     * @param url the URL (GET request)
     * @param name the name of the HTTP Parameter
     * @throws BbSecurityException the HTTP GET request Parameter name and value are "unacceptable" (i.e., they do
     *         not match the profile for a PagePkId String and indicate a possible attack).
     */
    public static void validatePkIdParameterFromUrl(final String url, final String name) throws BbSecurityException {

      if (StringUtil.notEmpty(url) && StringUtil.notEmpty(name)) {      
        // Get the value of the HTTP Parameter with the given name name from the URL...
        final String value = UrlUtil.getRequestParameter(url, name);
        // An absent parameter gives an empty value, which validatePkIdParameter accepts.
        validatePkIdParameter(name, value);
      }
    }

    /**
     * A simple utility method that validates a string as a valid HTML element id.
     * It must begin with a letter ([A-Za-z]) and may be followed by any number of letters, digits ([0-9]),
     * hyphens ("-"), underscores ("_"), colons (":"), and periods (".").
     * 
     * @param elementId an html element id
     * @return true if the elementId is a valid id. false if the id contains illegal characters or is empty
     */
    public static final boolean isValidHtmlElementId(String elementId){
      // Null and empty ids fail before matching.
      return StringUtil.notEmpty(elementId) && ELEMENT_ID_PATTERN.matcher(elementId).matches();
    }
    
    /**
     * Validates that the value of an HTTP Parameter, given its name and a
     * parsed request is a potential PagePkId string.
     * 
     * @param request the servlet request (GET request)
     * @param name the name of the HTTP Parameter
     * @throws BbSecurityException the HTTP GET request Parameter name and value are "unacceptable" (i.e., they do
     *         not match the profile for a PagePkId String and indicate a possible attack).
     */
    public static void validatePkIdParameterFromRequest(final HttpServletRequest request, final String name) 
    throws BbSecurityException {

      // If either the request or the name is not specified, bail...
      if (null == request || StringUtil.isEmpty(name)) {
        return;
      }

      // Get the value of the HTTP Parameter with the given name from the request...
      final String value = getUnfilteredParameter(request, name);
      // The unfiltered value is validated, so the check sees what was actually sent.
      validatePkIdParameter(name, value);
    }
    
    
    /**
     * A check for the XSS entitlement required to display and modify
     * "trusted" content.
     * 
     * @return true if the user has the XSS entitlement, false otherwise.     
     */ 
    public static final boolean isTrusted() {
        // This checks the current user's entitlement, and every trust bypass in this class depends
        // on it.
        return SecurityUtil.userHasEntitlement(XSS_ENTITLEMENT);
    }
    
    /**
     * Helper method for filterURL.  Does the work of filtering relative
     * URLs.
     *
     * @param input a URL to be filter'd
     * @return a filtered URL, or an empty string if it is not relative
     */         
    private final static String filterRelativeURLs(String input) {
        
        // Leading slashes are dropped one at a time until one remains, so "///a" becomes "/a" and
        // "%2F%2Fa" becomes "%2Fa" (the check ignores case). A null input throws here.
        String output = ""; 
        // if the URL is like this: "//foo.example" or "%2f%2ffoo.example"
        // just set it to "/foo.example" and continue on to the regular check; "/\foo.example",
        // which browsers read as "//foo.example", loses its slash and is rejected below
        while (input.startsWith("//") || input.startsWith("/\\") || 
               input.toLowerCase().startsWith("%2f%2f")) {
            input = input.substring(1);
        }
        
        // Filtering runs for all users, but the prefix test below is on the collapsed input.
        // Anything not starting with "/" or "%2f" yields "", whatever the filters return.
        output = filter(input, true);
        if (!input.startsWith("/")
           && !input.toLowerCase().startsWith("%2f")) {
            // input URL doesn't start with a '/', so it is not a
            // relative URL and is rejected.
            output = "";
        }

        return output;
    }

}
