package blackboard.cms.cxutil;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to fetch WebDAV file ids from VTBE text
 *
 */
public class VTBEParserUtil
{
  /**
   * Interface defining a generic callback to be used when parsing VTBE text
   *
   */
  public interface ParserCallback
  {
    /**
     * Method that is called after encountering a WebDAV file id linked in
     * VTBE text.
     *
     * @param fileId
     *          The WebDAV file id that was found in the VTBE text
     * @return The file id value to replace within the parsed VTBE text.
     *         Returning the passed in string, null or an empty string results
     *         in no replacement
     * @throws Exception
     *           if anything goes wrong and the link should be left unchanged
     */
    String call(String fileId)
      throws Exception;
  }

  /**
   * Interface defining a generic callback to be used when parsing VTBE text
   *
   */
  public interface ParserLinkCallback
  {
    /**
     * Method that is called after encountering a WebDAV file id linked in
     * VTBE text.
     *
     * @param anchorText
     *          The text of the anchor tag which contains the link to the found
     *          file id
     * @param xidUrl
     *          The full url which contains the file id
     * @param fileId
     *          The WebDAV file id that was found in the VTBE text
     * @return The text that replaces the matched anchor tag within the parsed
     *         VTBE text
     * @throws Exception
     *           if anything goes wrong and the link should be left unchanged
     */
    String call(String anchorText, String xidUrl, String fileId)
      throws Exception;
  }

  /**
   * Marker searched for in a matched tag; when present, backslashes in the tag are shielded from
   * appendReplacement by turning them into &#92; and turned back after appendTail.
   */
  private static final String LATEX = "LaTeX";
  /**
   * Group 3 is everything after "bbcswebdav/" up to the closing double quote, e.g. "xid-123_1";
   * group 4 is the part after its first hyphen, e.g. "123_1". Attributes quoted with single quotes
   * never match.
   */
  private static final Pattern GENERIC_WEBDAV_PATTERN = Pattern
      .compile("(<|&lt;)\\s*(a|img|embed|param|object|link).*?bbcswebdav/([^-]+-([^\"]+))\".*?(>|&gt;)",
        Pattern.CASE_INSENSITIVE);
  /**
   * Like the generic pattern but for anchors only, with group 2 as the url part, group 3 as the id
   * part and group 5 as the anchor text; the first closing anchor after the link ends the match.
   */
  private static final Pattern GENERIC_WEBDAV_FILE_LINK_PATTERN = Pattern.compile(
      "(<|&lt;)\\s*a.*?bbcswebdav/([^-]+-([^\"]+))\".*?(>|&gt;)(.*?)(<|&lt;)/a(>|&gt;)", Pattern.CASE_INSENSITIVE);
  /**
   * Matches every anchor, WebDAV or not, so that the WebDAV check runs inside one anchor at a time
   * instead of letting a lazy match span several anchors.
   */
  private static final Pattern GENERIC_ANCHOR_LINK_PATTERN = Pattern.compile(
      "(<|&lt;)\\s*a.*?(>|&gt;)(.*?)(<|&lt;)/a(>|&gt;)", Pattern.CASE_INSENSITIVE);
  /*
   * group 1 is the attribute name (href or src), group 3 is the linked value
   */
  private static final Pattern GENERIC_EMBEDDED_LINK_PATTERN = Pattern
      .compile("<[^>]+(href|src)=\\s*(\"|')([^\"']+)(\"|')", Pattern.CASE_INSENSITIVE);
          
  /**
   * Parses a VTBE text object for WebDAV file ids, making two assumptions: 1.
   * File ids are specifically contained in WebDAV link-style formats a. 'a'
   * hrefs e.g. &lt;a
   * href="/xid-82967_1/courses/abc123/xyz-40834/file.doc"&gt;file&lt;/
   * a&gt; b. image srcs e.g. &lt;img
   * src="/xid-82967_1/courses/abc123/xyz-40834/image.jpg"/&gt; 2. This method
   * is case insensitive when searching for links
   *
   */
  public static String parseWebDavVTBEText(String vtbeText, ParserCallback callback)
  {
    // Null and empty input both come back as an empty string, never null.
    if (StringUtil.isEmpty(vtbeText))
    {
      return "";
    }
    // Cheap substring test that skips regex work for text with no WebDAV links; this test is case
    // sensitive although the patterns are not.
    if (!vtbeText.contains("bbcswebdav"))
    {
      return vtbeText;
    }
    StringBuffer output = new StringBuffer();
    Matcher matcher = GENERIC_WEBDAV_PATTERN.matcher(vtbeText);

    while (matcher.find())
    {
      try
      {
        String bridelinToken = matcher.group(0);
        String xidUrl = matcher.group(3);
        String oldId = matcher.group(4);
        oldId = parseForXid(oldId);
        String newId = callback.call(oldId);
        if (StringUtil.notEmpty(newId) && !StringUtil.isEqual(oldId, newId))
        {
          // The whole url part is quoted and replaced, so "xid-123_1" becomes "xid-" plus the new
          // id, keeping any ":/" subfile path; only its first occurrence in the tag changes.
          String escapedOldId = Pattern.quote(xidUrl);
          String subfilePath = xidUrl.indexOf(":/") > -1 ? xidUrl.substring(xidUrl.indexOf(":/")) : "";
          String escapedNewId = Matcher.quoteReplacement("xid-" + newId + subfilePath);
          bridelinToken = bridelinToken.replaceFirst(escapedOldId, escapedNewId);
        }

        // latex code for formulas can contain backward slashes that have to be escaped to prevent an exception, so...
        // if the tag contains LaTeX then only process potential latex formula code, replace backward slash with an escape sequence then return it.
        bridelinToken = bridelinToken.contains(LATEX) ? bridelinToken.replaceAll("\\\\", "&#92;") : bridelinToken;
        // Any exception thrown before this call leaves the match unappended, so appendTail later
        // copies that tag unchanged along with the text that follows it.
        matcher.appendReplacement(output, bridelinToken);
      }
      catch (Exception e)
      {
        //ignore error and continue to next link
        LogServiceFactory.getInstance().logDebug("Error", e);
      }
    }
    // Copies the text after the last processed match; without it the rest of the input is lost.
    matcher.appendTail(output);
    // unescape the backward slashes in latex formulas. However, if the tag does not contain LaTeX, no escaped slashes should be in the resulting $parsedText variable
    String parsedText = output.toString();
    // Every &#92; is turned back into a backslash, including one that was already in the input
    // text.
    return parsedText.contains("&#92;") ? parsedText.replaceAll("&#92;", "\\\\") :  parsedText;
  }

  /**
   * Parses a VTBE text object for anchor tag WebDAV file links, making two
   * assumptions: 1. File ids are specifically contained in WebDAV
   * link-style anchor hrefs e.g. &lt;a
   * href="/xid-82967_1/courses/abc123/xyz-40834/file.doc"&gt;file&lt;/
   * a&gt; 2. This method is case insensitive when searching for links
   *
   */
  public static String parseWebDavVTBEText(String vtbeText, ParserLinkCallback callback)
  {
    if (StringUtil.isEmpty(vtbeText))
    {
      return "";
    }
    if (!vtbeText.contains("bbcswebdav"))
    {
      return vtbeText;
    }
    StringBuffer output = new StringBuffer();
    Matcher matcher = GENERIC_ANCHOR_LINK_PATTERN.matcher(vtbeText);

    while (matcher.find())
    {
      try
      {
        // Runs the narrower WebDAV anchor pattern on this one anchor; when it does not match, the
        // anchor is left for appendTail to copy unchanged.
        Matcher matcher1 = GENERIC_WEBDAV_FILE_LINK_PATTERN.matcher(matcher.group(0));
        if (matcher1.find())
        {
          String bridelinToken = matcher1.group(0);
          String xidUrl = matcher1.group(2);
          String oldId = matcher1.group(3);
          oldId = parseForXid(oldId);
          // The callback's return value is used as a replacement string, so any "$" or "\" in it
          // must be escaped by the callback; a null return throws and the link stays unchanged.
          String newContent = callback.call(bridelinToken, xidUrl, oldId);
          matcher.appendReplacement(output, newContent);
        }
      }
      catch (Exception e)
      {
        //ignore error and continue to next link
        LogServiceFactory.getInstance().logDebug("Error", e);
      }
    }
    matcher.appendTail(output);
    return output.toString();
  }

  /**
   * Parses a VTBE text for existing WebDAV file ids, returning the found ids in a set
   * 
   * @param vtbeText  VTBE text to parse
   * @return  Set of all WebDAV file ids found within the text
   */
  public static Set<String> parseWebDavVTBETextList(String vtbeText)
  {
    // Returns a new empty mutable set rather than null, so callers can add to the result.
    if (StringUtil.isEmpty(vtbeText))
    {
      return new HashSet<String>();
    }
    if (!vtbeText.contains("bbcswebdav"))
    {
      return new HashSet<String>();
    }

    // A set, so an id linked several times is reported once.
    Set<String> bridelinIds = new HashSet<String>();
    
    Matcher matcher = GENERIC_WEBDAV_PATTERN.matcher(vtbeText);

    while (matcher.find())
    {
      try
      {
        String oldId = matcher.group(4);
        oldId = parseForXid(oldId);
        bridelinIds.add(oldId);
      }
      catch (Exception e)
      {
        //ignore error and continue to next link
        LogServiceFactory.getInstance().logDebug("Error parsing VTBE text for existing WebDAV URLs", e);
      }
    }

    return bridelinIds;
  }
  
  /**
   * True only when java.net.URL accepts the string, i.e. it carries a known protocol such as
   * "http:"; relative paths fail and are treated as local.
   */
  private static boolean testURL(String url) {
    try {
      new URL(url);
      return true;
    } catch (Exception exc) {
      return false;
    }
  }
  
  /**
   * Parses VTBE text for embedded href/src links that are neither WebDAV
   * links nor absolute URLs, passing each of them to the callback.
   */
  public static String parseLocalVTBEText(String vtbeText, ParserCallback callback) {    
    // Unlike the WebDAV parsers this has no quick substring check, since any href or src may be
    // local.
    if (StringUtil.isEmpty(vtbeText))
    {
      return "";
    }
    
    StringBuffer output = new StringBuffer();
    Matcher matcher = GENERIC_EMBEDDED_LINK_PATTERN.matcher(vtbeText);

    while (matcher.find())
    {
      try
      {
        String token = matcher.group(0);
        String fileEntry = matcher.group(3);
        //ignore this link, it is webdav link
        if (fileEntry.indexOf("bbcswebdav") >= 0) {
          // Skipping appendReplacement leaves this link in the region that the next
          // appendReplacement or appendTail copies unchanged.
          continue;
        }
        // ignore this link, it is an absolute URL
        if (testURL(fileEntry)) {
          continue;
        }
        
        String newId = callback.call(fileEntry);
        if (StringUtil.notEmpty(newId) && !StringUtil.isEqual(fileEntry, newId))
        {
          String escapedOldId = Pattern.quote(fileEntry);
          // The replacement is "xid-" plus the callback's id, so a local path turns into an xid
          // reference.
          String escapedNewId = Matcher.quoteReplacement("xid-" + newId);
          token = token.replaceFirst(escapedOldId, escapedNewId);
        }

        // The token is passed as a replacement string, so any "$" or "\" already in it makes this
        // call throw and the tag stays unchanged.
        matcher.appendReplacement(output, token);
      }
      catch (Exception e)
      {
        //ignore error and continue to next link
      }
    }
    
    matcher.appendTail(output);
    return output.toString();
    
  }

  /**
   * Returns the id of the first WebDAV link only, or null when the text is empty or holds no link.
   */
  public static String getFileId(String vtbeText) {
    if(StringUtil.isEmpty(vtbeText)) return null;
    Matcher matcher = GENERIC_WEBDAV_PATTERN.matcher(vtbeText);
    if(matcher.find())
    {
      String strFileId = matcher.group(4);
      return parseForXid(strFileId);
    }
    return null; 
  }
  
  /**
   * Reduces an id part to the bare file id; e.g. "3-abc-123_1" becomes "abc", and
   * "123_1:/dir/page.html" becomes "123_1".
   */
  private static String parseForXid(String xid) {
    //xid could be id or fully qualified id depending on how it's linking to files and/or if there are additional subfiles
    // handle the case of 3-{LOadmin}-fileid
    if ( xid.startsWith("3-") && (xid.indexOf("-") != xid.lastIndexOf("-")))
    {
      xid = xid.replaceFirst("3-", "");
      // Keeps only the text up to the next hyphen once the leading "3-" is dropped.
      xid = xid.substring(0,xid.indexOf("-"));
    }
    
    //handle the case of fileid:/path/to/subfile.html
    if ( xid.indexOf(":/") > -1)
    {
      xid = xid.substring(0,xid.indexOf(":/"));
    }
    
    return xid;
  }
}
