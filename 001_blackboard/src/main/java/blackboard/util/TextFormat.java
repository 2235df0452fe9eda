package blackboard.util;

import blackboard.base.FormattedText;
import blackboard.base.MarkupValidation;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.resolver.Resolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 *  Provides a number of utility functions for formatting text: performing a 
 *  string replace with regular expression support, converting plain text to 
 *  HTML encoded strings, converting from HTML encoded strings back into plain 
 *  text, etc.
 *
 */
public class TextFormat {
    /**
    * Format type plain text is a plain text String which is encoded by 
    * converting '&amp;', '&lt;', '&gt;', '"', '\'' and line breaks into their
    * equivalent HTML codes. The String content assumes no other formatting.
    */
    public final static int PLAIN_TEXT = 0;

    /**
    * Format type HTML is a String that contains HTML markup. Encoded
    * ampersands are turned back into plain ampersands.
    */
    public final static int HTML = 1;

    /**
    * Format type smart text is plain text with the least amount of formatting 
    * possible. All new line sequences are converted to &lt;br&gt;. All URIs 
    * are converted to links.
    */
    public final static int SMART_TEXT = 2;

    /**
    * Format type property bundle text is a String which is encoded for 
    * embedding into a property bundle (as a value). Non-breaking spaces are
    * replaced with their unicode escape.
    */
    public final static int PROPERTY_BUNDLE_TEXT = 4;

    /**
     * Format type VM Text is a plain text String which is encoded by
     * converting '&amp;', '&lt;', '&gt;', '"' and '\'' into their equivalent
     * HTML codes. Line breaks are left as they are.
     */
    public final static int PLAIN_TEXT_VM = 5;

    /**
     * Format type for comments (currently text within HTML comment markers).
     *     Replaces '-' with equivalent HTML code.
     */
    public final static int HTML_COMMENT = 6;

    public static final String CRLF = "\r\n";

    private static final String URL_MATCHER = 
        "(^|\\r\\n|\\s+)((ht|f)tps?)://([\\w./~\\#:&@=%\\-+?_]+)";

    /**
     * MULTILINE lets ^ match after every line terminator, so a URL opening any line matches with
     * an empty group 1.
     */
    private static final Pattern URL_PATTERN =
            Pattern.compile(URL_MATCHER, Pattern.MULTILINE);

    // Matches anything that contains an & that isn't followed by a unicode code point
    private static final String NON_UNICODE_MATCHER = "&(?!#\\d+;|#x[\\da-fA-F]+;)";
    
    /**
     * The lookahead spares only numeric character references, so "a & b &#169;" becomes "a &amp; b
     * &#169;", while named entities are escaped again: "&lt;" becomes "&amp;lt;".
     */
    private static final Pattern NON_UNICODE_PATTERN = Pattern.compile(NON_UNICODE_MATCHER);
    
    
    /**
      * Search for all occurances of a string in a source string, and replace 
      * those occurances with another string. Returns the string passed in with 
      * regular expression search and replace done on it.
      * @param  strSource  string that will have the replacements done on it
      * @param  strSearch  pattern to be found in the source string
      * @param  strReplace string to be substituted where the pattern was found
      * @return            a string with the pattern search and replace done on 
      *                    the source string
      */
    public static final String replace(String strSource, String strSearch,
                                       String strReplace) { 
        // A null source is returned as null. An empty source still goes through the replace.
        if (strSource == null)  
            return strSource;   
        // strSearch is a regular expression and strReplace uses replaceAll syntax: "$1" inserts a
        // group, and a literal "$" or "\" must be escaped. A null strSearch makes Pattern.compile
        // throw NullPointerException, which is not caught here.
        try {
            Pattern p = Pattern.compile(strSearch);
            Matcher m = p.matcher(strSource);
            strSource = m.replaceAll(strReplace);
        }
        catch( PatternSyntaxException pse ) {
            // A bad pattern is only logged, and the source comes back unchanged, so callers cannot
            // tell a failed replace from no match.
            LogServiceFactory.getInstance().logWarning(
                "Replace failure", pse);
        }
        return strSource;
    }

    /**
     * Search for all occurances of a string in a source string, and replace
     * those occurances with another string. Search and replace strings are
     * assumed to not be regular expressions.
     *
     * @param  strSource  string that will have the replacements done on it
     * @param  strSearch  pattern to be found in the source string
     * @param  strReplace string to be substituted where the pattern was found
     * @return            a string with the pattern search and replace done on
     *                      the source string
     * @deprecated use {@link StringUtil#replace(String, String, String)}
     */
    @Deprecated
    public static final String noRegExReplace(String strSource,
                                              String strSearch,
                                              String strReplace) { 
        return StringUtil.replace(strSource, strSearch, strReplace);
    }

    /**
     * Trims a String and cuts it to the maximum passed in.  If the String is
     * null, it is returned as is.  If it is longer than the maximum (and the
     * maximum is not -1), it is returned as a substring.
     *
     * @param   src         the String to be trimmed
     * @param   max         the max character length to return, or -1 for no limit
     * @return              the trimmed String, or null
     */
    public static final String trimString(String src, int max) {
        // Trimming comes first, so max counts characters after trimming. Example: trimString("
        // hello  ", 3) gives "hel". Only -1 means no limit.
        if (src != null) {
            src = src.trim();
        }

        if (src != null && src.length() > max && max != -1) {
            return src.substring(0, max);
        }
        return src;
    }

    /**
     * Strips HTML tags from the string passed in.  A start and end marker is
     * searched for all tags, and the tags are entirely removed.
     * <p>
     * For example:
     * <li>For input: 'haha this is &lt;b&gt;bold&lt;/b&gt; text!' 
     * <li>the return is:  'haha this is bold text!' 
     *
     * @param htmlText the string to strip
     * @return a stripped string of anything enclosed in &lt;&gt; markers
     */    
    public static final String stripTags(String htmlText) {
        // Strip all comments and tags formatted <...>.
        return replace(htmlText, "<!--.*?-->|<.*?>", "");
    }

    /**
     * This function formats a string in any way as specified by the 
     * parameter. Currently these types are supported: 
     * <li>(PLAIN_TEXT) Allows & and turns html tags into text 
     * <li>(HTML) Turns any &amp&#59; into a &amp 
     * <li>(SMART_TEXT) Linkifies (makes HREF's of URL's). URL's are assumed to 
     *     start with http://, https://, ftp://, or ftps://. 
     * 
     * @param strSource  The string to be transformed. 
     * @param strEmpty   String to be returned if the source string is empty.
     * @param intType    The kind of transformation to do on this string. 
     * 
     * @return           The formatted string.
     * @deprecated       Use {@link TextFormat#format(FormattedText)} instead 
     */
    @Deprecated
    public static final String format(String strSource, String strEmpty,
                                      int intType) {
    	
        return format(strSource, strEmpty, intType, true);
    }
    
    /**
     * This function formats a string in any way as specified by the
     * parameter. Currently these types are supported:
     * <li>(PLAIN_TEXT) Allows & and turns html tags into text
     * <li>(HTML) Turns any &amp&#59; into a &amp
     * <li>(SMART_TEXT) Linkifies (makes HREF's of URL's). URL's are assumed to
     *     start with http://, https://, ftp://, or ftps://.
     * 
     * @param strSource The string to be transformed.
     * @param strEmpty String to be returned if the source string is empty.
     * @param intType The kind of transformation to do on this string.
     * @param isResolve use resolving or not
     * @return The formatted string.
     * @deprecated 
     */
    @Deprecated
    private static final String format(String strSource, String strEmpty,
            int intType, boolean isResolve) {
    	
        // An empty source returns strEmpty as given, with no formatting and no resolving, so a
        // default such as "&nbsp;" must already be markup.
        if (StringUtil.isEmpty(strSource)) {
            return strEmpty;
        }
        StringBuilder result = new StringBuilder(strSource);
        switch (intType) {
        // We want to make sure ampersands are preserved, otherwise
        // this looks kinda broken on the UI
        case PLAIN_TEXT:
        	// Ampersands are escaped first and from strSource, so the entities added below
        	// ("&quot;", "&lt;") are not escaped a second time. Example: "<a&b>" becomes
        	// "&lt;a&amp;b&gt;".
        	Matcher nonUnicodeMatcher = NON_UNICODE_PATTERN.matcher(strSource);
        	
			result = new StringBuilder(nonUnicodeMatcher
					.replaceAll("&amp;"));			
			
            StringUtil.replace(result, "\"", "&quot;");
            StringUtil.replace(result, "\'", "&#39;");
            StringUtil.replace(result, "<", "&lt;");
            StringUtil.replace(result, ">", "&gt;");
            // "\r\n" must go before the lone "\r" and "\n" passes, or a Windows line break would
            // become "<br><br>". Example: "a\r\nb" becomes "a<br>b".
            StringUtil.replace(result, "\r\n", "<br>");
            StringUtil.replace(result, "\r", "<br>");
            StringUtil.replace(result, "\n", "<br>");
            break;
        // Same steps as PLAIN_TEXT, minus the line break conversion.
        case PLAIN_TEXT_VM:
            Matcher nonUnicodeMatcherVM = null;
        	nonUnicodeMatcherVM = NON_UNICODE_PATTERN.matcher(strSource);

			result = new StringBuilder(nonUnicodeMatcherVM
					.replaceAll("&amp;"));			
			
            StringUtil.replace(result, "\"", "&quot;");
            StringUtil.replace(result, "\'", "&#39;");
            StringUtil.replace(result, "<", "&lt;");
            StringUtil.replace(result, ">", "&gt;");
            // line breaks are not converted to <br> for this type
            break;

        case HTML:
            // Only "&amp;" is decoded. Other entities and all tags pass through, and no XSS
            // filtering is applied for this type.
            StringUtil.replace(result, "&amp;", "&");
            break;

        case SMART_TEXT:
            // start by linkifying the URIs
            try {
	            // Linking must run before the <br> conversion below, because a URL right after a
	            // line break is found only through the "\r\n" or whitespace lead in the pattern,
	            // and "<br>" is neither. Matching runs over a snapshot of result, so the links
	            // inserted below are never matched again.
	            Matcher m = URL_PATTERN.matcher(result.toString());
	            StringBuffer linked = new StringBuffer();

	            while (m.find()) {
	            	// group 1 is the leading separator, group 2 the protocol and
	            	// group 4 the rest of the URL; the link shows the same text
            		String link = String.format("%s<a href=\"%s://%s\">%s://%s</a>",
            				m.group(1), m.group(2), m.group(4), m.group(2), m.group(4));
            		
            		m.appendReplacement(linked, Matcher.quoteReplacement(link));
	            }
	            m.appendTail(linked);
	            result = new StringBuilder(linked);
            }
            catch( PatternSyntaxException pse ) {
                LogServiceFactory.getInstance().logInfo(
                    "Format failure", pse);
            }
            
            // convert the line breaks second so we don't screw up the URLS
            StringUtil.replace(result, "\r\n", "<br>");
            StringUtil.replace(result, "\r", "<br>");
            StringUtil.replace(result, "\n", "<br>");
            // Angle brackets are not escaped for this type, so any markup in the text, plus the
            // new links and <br> tags, reaches the registered HTML filters. For a trusted user
            // filterHtml returns the text unchanged.
            result = new StringBuilder(XSSUtil.filterHtml(result.toString()));
            break;

        case HTML_COMMENT:
            // Every hyphen is replaced, so "--" cannot appear inside an HTML comment. Example:
            // "a--b" becomes "a&#45;&#45;b".
            StringUtil.replace(result, "-", "&#45;");
            break;
            
        case PROPERTY_BUNDLE_TEXT:
            StringUtil.replace(result, "\u00A0", "\\u00A0");
            break;
            
        // Unknown types, 3 among them, leave the text unchanged but it is still resolved.
        default:
            break;
        }
        if( isResolve )
        {
        	// Resolving runs after escaping, so whatever it inserts is not escaped by this method.
        	// escape and escapeEx pass false, so escaped text is never resolved.
        	return Resolver.defaultResolving(result.toString());
        }
        else
    	{
        	return result.toString();
    	}
    }

    /**
     * This function formats a string in any way as specified by the intType
     * parameter. Currently these types are supported:
     * <li>(PLAIN_TEXT) Allows & and turns html tags into text.
     * <li>(HTML) Turns any &amp&#59; into a &amp; and applies Velocity resolving.
     * <li>(SMART_TEXT) Linkifies (makes HREF's of URL's). URL's are assumed to
     *     start with http://, https://, ftp://, or ftps://.
     *
     * @param strSource The string to be transformed.
     * @param intType   The kind of transformation to do on this string. 
     * @return          The formatted string:
     * <li> For PLAIN_TEXT, the & becomes &amp; and all <> are escaped. 
     * <li> For HTML, &amp we remove the extra & so it displays properly. 
     * <li> For HTML_COMMENT, - is replaced with &#45;
     * <li> For PLAIN_TEXT, the following are escaped: &' "&lt;&gt; &#39;&quot;&lt;&gt;.
     */
    public static final String format(String strSource, int intType) {
        // An empty source gives "&nbsp;", and the result is resolved.
        return format(strSource, "&nbsp;", intType);
    }

    /**
     * Replaces <, > and " ' & characters with their
     * escaped HTML equivalents. Single and double quotes are replaced
     * with &#39; and &quot; respectively. Validation is not performed. For more
     * information please see {@link TextFormat#format(String, int)}.
     *
     * @param strSource Any String. May be null.
     * @return The same String with '&lt;', '&gt;','"',"'", and "&" replaced with 
     *   the equivalent HTML codes. If passed null or an empty String, "&nbsp;"
     *   is returned.
     */
    public static final String escape(String strSource) {
        // Resolving is off. An empty source gives "&nbsp;", whereas escapeEx gives "".
        return format(strSource, "&nbsp;", PLAIN_TEXT, false);
    }
    
    /**
     * Sanitizes a html id page element.  The id only allows for alphanumeric, 'underbar' and 'dash' characters and 
     * it must start with a '_', or '-' or alphabet character
     * This method removes an invalid first character and every other character that is not alphanumeric,
     * 'underbar' or 'dash'
     * Finally this escapes the ids  
     *
     * @param idStr the id string to be sanitized
     * @return the sanitized id string 
     */
    public static final String sanitizeId(String idStr) {
    	// remove begin that is invalid
    	idStr = idStr.replaceAll("^[^_a-zA-Z-]", "");
    	// anything other than A-Z, a-z, 0-9, _ and - is removed
    	idStr = idStr.replaceAll("[^_a-zA-Z0-9-]", "");
    	 
        // Only [_a-zA-Z0-9-] remains by here, so escaping changes nothing except that an empty id
        // becomes "&nbsp;". Example: "9a b" gives "ab". A null idStr throws at the first
        // replaceAll.
        return escape(idStr);
    }
    
    /**
     * Escape What is valid html but contains < or > characters.  This only
     * verifies syntax and attributes are ignored as well as any spaces inside
     * a text node.  We can assume that if a string causes and error or 
     * unbalanced tags above they will be escaped
     */
	public static final String escapeIfInvalidHTML(String strSource)
	{
		// Only strings holding an angle bracket are validated. Anything else, null and empty
		// included, is returned as is.
		if (StringUtil.notEmpty(strSource)
				&& (strSource.contains("<") || strSource.contains(">")))
		{
			MarkupValidation mv = MarkupValidation
					.createAndIncludeWarnings(strSource);
			// Valid, balanced markup is returned unescaped and unfiltered. Otherwise the whole
			// string is escaped, so one stray "<" escapes every tag in it.
			if (!mv.hasError() && !mv.hasUnbalancedTags())
			{
				return strSource;
			}
			else
			{
				return escape(strSource);
			}
		}
		else
		{
			return strSource;
		}
	}

    /**
     * Replaces <, > and " ' & characters with their
     * escaped HTML equivalents. Single and double quotes are replaced
     * with &#39; and &quot; respectively. This method doesn't perform validation and does
     * not resolve Velocity tokens/macros. For more information please see 
     * {@link TextFormat#format(String, int)}.
     *
     * @param strSource Any String. May be null.
     * @return The same String with '&lt;', '&gt;','"', "'" and "&" replaced with 
     *   the equivalent HTML codes. If passed null or an empty String, an empty
     *   String is returned.
     */
    public static final String escapeEx(String strSource) {
        // Resolving is off, and an empty source gives "" rather than "&nbsp;".
        return format(strSource, "", PLAIN_TEXT, false);
    }

    /**
     * Returns the String with HTML character codes for &lt;, &gt;, "
     * and & replaced with their raw characters.
     *
     * @param   strSource  Any string, may be null.
     * @return             The same string with &quot;&lt;&amp;&gt;
     *                     replaced with ",&,<,>, &#39; is replaced by ' and
     *                     &lt;br&gt; by a new line. If passed null, it is returned.
     */    
    public static final String unescape(String strSource) {
        // "&amp;" is decoded last so only one level is undone: "&amp;lt;" becomes "&lt;", not "<".
        // This is not the exact inverse of escape: "\r\n" escapes to "<br>" and comes back as
        // "\n". Only "<br>" and "<BR>" become newlines.
        strSource = StringUtil.replace(strSource, "&quot;", "\"");
        strSource = StringUtil.replace(strSource, "&#39;", "\'");
        strSource = StringUtil.replace(strSource, "&lt;", "<");
        strSource = StringUtil.replace(strSource, "&gt;", ">");
        strSource = StringUtil.replace(strSource, "<BR>", "\n");
        strSource = StringUtil.replace(strSource, "<br>", "\n");
        strSource = StringUtil.replace(strSource, "&amp;", "&");
        return strSource;
    }

    /**
     * Formats a FormattedText object in any way as specified by the 
     * parameter. Currently these types are supported: 
     * <li>(PLAIN_TEXT) Allows & and turns html tags into text 
     * <li>(HTML) Turns any &amp&#59; into a &amp; and applies Velocity resolving. 
     * <li>(SMART_TEXT) Linkifies (makes HREF's of URL's). URL's are assumed to 
     *               start with http://, https://, ftp://, or ftps://. 
     * 
     * @param ftxt       The FormattedText to be transformed. 
     * 
     * @return The string from the FormattedText parameter, formatted
     * according to the FormattedText Type. 
     */
    public static final String format(FormattedText ftxt) {
    	return format(ftxt, true);
    }
    /**
     * Formats a FormattedText object in any way as specified by the 
     * parameter. Currently these types are supported: 
     * <li>(PLAIN_TEXT) Allows & and turns html tags into text 
     * <li>(HTML) Turns any &amp&#59; into a &amp; 
     * <li>(SMART_TEXT) Linkifies (makes HREF's of URL's). URL's are assumed to 
     *               start with http://, https://, ftp://, or ftps://. 
     * 
     * @param ftxt       The FormattedText to be transformed. 
     * @param isEncoding whether Velocity resolving is applied
     * 
     * @return The string from the FormattedText parameter, formatted
     * according to the FormattedText Type. 
     */
    public static final String format(FormattedText ftxt, boolean isEncoding) {
    	int intType;
    	
        // Only HTML, PLAIN_TEXT and SMART_TEXT are accepted. Any other type throws
        // RuntimeBbServiceException.
        if(ftxt.getType() == FormattedText.Type.HTML)
        {
            intType = HTML;
        } else if(ftxt.getType() == FormattedText.Type.PLAIN_TEXT)
        {
            intType = PLAIN_TEXT;
        } else if(ftxt.getType() == FormattedText.Type.SMART_TEXT)
        {
            intType=SMART_TEXT;
        } else
        {
            throw new RuntimeBbServiceException ("Invalid type for FormattedText: " + ftxt.getType());
        }
        // Empty text gives "", not "&nbsp;". isEncoding only switches resolving on or off.
        return format(ftxt.getText(), "", intType, isEncoding);
            
    }
    
    /**
     * Joins an array of strings together into one string, separated by the given 
     * separator string. Empty and null entries are skipped.
     *
     * @param strs The string array to be joined
     * @param strJoin The string to be placed between items when joining
     * @return The joined string
     */
    public static final String join(String[] strs, String strJoin) {
        return join(strs, strJoin, false);
    }

    /**
     * Joins an array of strings together into one string, separated by the given 
     * separator string. If bWriteEmpties is true, every entry is written with a
     * separator between each pair; otherwise empty and null entries are skipped.
     *
     * @param strs The string array to be joined
     * @param strJoin The string to be placed between items when joining
     * @param bWriteEmpties if true, also include empty strings
     * @return The joined string
     */    
    private static final String join(String[] strs, String strJoin, boolean bWriteEmpties) {
        StringBuilder strBuf = new StringBuilder();

        for(int i = 0; i < strs.length; ++i) {
            if(bWriteEmpties) {
                // In this branch every entry is written, and StringBuilder writes a null entry as
                // "null": {"a", null, "", "b"} gives "a,null,,b".
                if(i > 0) strBuf.append(strJoin);
            } else {
                if(StringUtil.isEmpty(strs[i])) continue;
                // The separator depends on what has already been written, so leading empties never
                // leave a leading separator. Example: {"", "a", null, "b"} with "," gives "a,b".
                if(strBuf.length() > 0) strBuf.append(strJoin);
            }
            strBuf.append(strs[i]);
        }

        return strBuf.toString();
    }

    /**
     * This will return the formatType for a given type char.
     */
    public static FormattedText.Type getFormatType(String cType) {
        // Null and any code other than "P" or "H" (ignoring case) give SMART_TEXT.
        FormattedText.Type ftType = FormattedText.Type.SMART_TEXT;
        if (cType != null) {
            if (cType.equalsIgnoreCase("P")) {
                ftType = FormattedText.Type.PLAIN_TEXT;
            }
            else if (cType.equalsIgnoreCase("H")) {
                ftType = FormattedText.Type.HTML;
            }
        }
        return ftType;
    }
    
    /**
     * This will return the type char for a formatType
     */
    public static String getFormatTypeAsString(FormattedText.Type ftType) {
        // Null and SMART_TEXT both give "S", so "p" maps to PLAIN_TEXT and back to "P".
        String cType = "S";
        if (ftType != null) {
            if (ftType.equals(FormattedText.Type.PLAIN_TEXT)) {
                cType = "P";
            }
            else if (ftType.equals(FormattedText.Type.HTML)) {
                cType = "H";
            }
        }
        return cType;
    }
    
}
