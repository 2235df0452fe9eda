package blackboard.base;

import blackboard.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.w3c.tidy.Tidy;

/**
 *  Class MarkupValidation is used for validating markup and cleaning markup.
 *
 */
public class MarkupValidation
{
  private static final String ENCODING = "UTF-8";

  private static final String POST_CLEANUP_1 = "<[!/]?\\s*(DOCTYPE|html|head|meta|body)[^>]*>";
  private static final String POST_CLEANUP_2 = "<?\\s*(title)[^>]*>.*</\\s*\\1\\s*>";

  private static final Pattern POST_CLEANUP_PATTERN_1 = Pattern.compile(POST_CLEANUP_1, Pattern.CASE_INSENSITIVE);
  private static final Pattern POST_CLEANUP_PATTERN_2 = Pattern.compile(POST_CLEANUP_2, Pattern.CASE_INSENSITIVE);
  private static final Pattern DOCTYPE_PATTERN = Pattern.compile("<!DOCTYPE", Pattern.CASE_INSENSITIVE);
  private static final Pattern HTML_PATTERN = Pattern.compile("<html", Pattern.CASE_INSENSITIVE);

  private static final String[] VALID_TAGS = {"disabled-div"};

  private final String _originalContent;
  private final Tidy _tidy;
  private final String _warningMessage;
  private String _fixedContent;
  private int _numErrors = 0;
  private int _numWarnings = 0;

  /**
   *  Clean HTML (or XML) markup on construction and offer
   *  interfaces to the clean content and any errors (markup
   *  conforms to specific rules).  Warning messages are
   *  not included.
   * <p>
   *
   * @param originalString the string to clean and validate.
   */
  public MarkupValidation(String originalString)
  {
    this(originalString, false);
  }

  /**
   *  Clean HTML (or XML) markup on construction and offer
   *  interfaces to the clean content and any warnings (markup
   *  conforms to specific rules).  Warning messages ARE
   *  included to ease troubleshooting.
   * <p>
   *
   * @param originalString the string to clean and validate.
   */
  public static MarkupValidation createAndIncludeWarnings(String originalString)
  {
    return new MarkupValidation(originalString, true);
  }

  private MarkupValidation(String originalString, boolean showWarnings)
  {
    if (null == originalString)
    {
      originalString = "";
    }

    // Input with no <html> tag is treated as a fragment and wrapped so Tidy sees a full document;
    // the wrapper is stripped again by postTidyCleanup.
    if (!HTML_PATTERN.matcher(originalString).find())
    {
      // Wrap fragments in the minimum markup of a valid HTML document
      originalString = "<html><head><title>Blah</title></head><body>" + originalString + "</body></html>";
    }

    // The check is independent of the one above, so a document with <html> but no DOCTYPE also
    // gets one.
    if (!DOCTYPE_PATTERN.matcher(originalString).find())
    {
      originalString = "<!DOCTYPE html>" + originalString;
    }

    // This is the wrapped text, not the caller's raw string.
    _originalContent = originalString;

    _tidy = new Tidy();
    _tidy.setForceOutput(true);
    _tidy.setDropEmptyParas(false);
    _tidy.setInputEncoding(ENCODING);
    _tidy.setOutputEncoding(ENCODING);
    _tidy.setShowWarnings(showWarnings);

    ByteArrayOutputStream errorOutStream = new ByteArrayOutputStream();
    // Tidy's diagnostics go into errorOutStream, read later as _warningMessage; autoflush keeps it
    // complete before it is read.
    PrintWriter pw = new PrintWriter(errorOutStream, true);
    _tidy.setErrout(pw);
    _tidy.setQuiet(false);
    _tidy.setPrintBodyOnly(false);
    _tidy.setXHTML(false);
    _tidy.setMakeClean(false);
    _tidy.setFixBackslash(false);
    _tidy.setFixComments(false);
    _tidy.setFixUri(false);
    _tidy.setWord2000(true);
    _tidy.setQuoteAmpersand(false);
    _tidy.setTrimEmptyElements(false);

    // Specifying 0 disables line wrapping.
    _tidy.setWraplen(0);

    ByteArrayInputStream bais = new ByteArrayInputStream(originalString.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Parse errors do not throw; they are counted and written to the error stream, and
    // force-output still yields markup.
    _tidy.parse(bais, baos);
    
    try
    {
      String fixedString = baos.toString(ENCODING);

      // If Tidy returned nothing for a non-empty input, keep the original.
      if( StringUtil.notEmpty( originalString) && StringUtil.isEmpty( fixedString))
        _fixedContent = originalString;
      else
        _fixedContent = fixedString;
    }
    catch (Exception e)
    {
      // Unlikely, but just in case...
      _fixedContent = originalString;
    }

    if( StringUtil.notEmpty( _fixedContent))
    {
      postTidyCleanup();
    }

    // Read only after parse so the stream holds all diagnostics.
    _warningMessage = errorOutStream.toString();
    _numErrors = _tidy.getParseErrors();
    _numWarnings = _tidy.getParseWarnings();
    
    // Must run after _numErrors is set from Tidy, since it subtracts from it.
    cleanupErrors();
    
    // A reported problem with <ul> markup counts as an extra error
    if( _warningMessage.contains("<ul>"))
      _numErrors++;
  }

  /**
   * Perform other tasks to clean up the markup that Tidy cannot support
   */
  private void postTidyCleanup()
  {
    // Remove <html>, <head>, <meta>, <body> and <DOCTYPE> doc tags
    _fixedContent = POST_CLEANUP_PATTERN_1.matcher(_fixedContent).replaceAll("");
    // Remove <title> from <head>
    _fixedContent = POST_CLEANUP_PATTERN_2.matcher(_fixedContent).replaceAll("");
  }

  private void cleanupErrors()
  {
    // "disabled-div" is not recognized as a valid HTML element, so the errors
    // reported for it are not counted
    
    for (String validTag : VALID_TAGS)
    {
      // Each occurrence of the tag name in the messages takes one error off the count, whether the
      // line is an error or a warning, so the count can go below zero.
      String[] parts = _warningMessage.split(validTag);
      if( parts.length - 1 > 0)
      {
        _numErrors -= parts.length - 1; 
      }
    }
  }

  private String removeLines(String inputStr) throws IOException
  {
    // Join the lines into one, separated by a space unless the previous line
    // ends inside a tag
    ByteArrayInputStream bais = new ByteArrayInputStream(inputStr.getBytes(ENCODING));
    BufferedReader br = new BufferedReader(new InputStreamReader(bais, ENCODING));
    String line;
    StringBuilder sb = new StringBuilder();
    boolean addSpace = true;
    
    while ((line = br.readLine()) != null) {
      if (addSpace)
        sb.append(" " + line);
      else
        sb.append(line);
      addSpace = true;
      // A line ending in "<" or "</" was broken inside a tag, so the next line is joined with no
      // space.
      if (line.endsWith("<") || line.endsWith("</")) 
        addSpace = false;
    }
    
    // The result always starts with a space when there is at least one line.
    return( sb.toString());
  }

  private String fixErrorString(String inputStr) throws IOException
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(inputStr.getBytes(ENCODING));
    BufferedReader br = new BufferedReader(new InputStreamReader(bais, ENCODING));
    String line;
    StringBuilder sb = new StringBuilder();

    while ((line = br.readLine()) != null)
    {
      // Keeps only lines naming a warning or error; each kept line is preceded by a newline.
      if (line.contains("Warning") || line.contains("Error"))
      {
        sb.append("\n" + line);
      }
    }
    
    return (sb.toString());
  }

  /**
   *  Get the content that has been fixed/cleaned up
   * <p>
   *
   * @return The "fixed" HTML markup.
   */
  public String getFixedString()
  {
    try
    {
      return (removeLines(_fixedContent));
    }
    catch (IOException e)
    {
      // fall back to the content as it is
    }

    return (_fixedContent);
  }

  /**
   *  Determine if the the provided HTML (or XML)
   *  does not match required standards.
   * <p>
   *
   * @return true if an error exists, false otherwise.
   */
  public boolean hasError()
  {
    return (_numErrors > 0);
  }

  /**
   * <p>
   * @return true if a warning exists, false otherwise.
   */

  public boolean hasWarning()
  {
    return (_numWarnings > 0);
  }

  /**
   * Determine if the warnings report any non-closing/opening tags.
   *
   * <p>
   *
   * @return true if unclosed tag exists, false otherwise.
   */
  public boolean hasUnbalancedTags()
  {
    if( StringUtil.isEmpty( _warningMessage))
      return false;
    else
      return ( _warningMessage.contains("Warning: missing </") );
  }

  /**
   *  Get the content that was submitted for validation.
   * <p>
   *
   * @return The original string.
   */
  public String getOrignalString()
  {
    return (_originalContent);
  }

  /**
   * Get the warning and/or error messages.
   *
   * <p>
   *
   * @return String warning and/or errors
   */

  public String getWarningMessage()
  {
    // With both counts zero the message is empty even if Tidy wrote other text.
    if (hasWarning() || hasError())
    {
      // fixErrorString keeps only the warning and error lines
      try
      {
        return (fixErrorString(_warningMessage));
      }
      catch (IOException e)
      {
        // fall back to the full message
      }
      return (_warningMessage);
    }
    return ("");
  }
}
