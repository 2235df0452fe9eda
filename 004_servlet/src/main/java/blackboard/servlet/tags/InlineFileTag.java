package blackboard.servlet.tags;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Streams a file existing in the web-server's file system between
 * tag delimiters into an html document.
 * <p>
 * To include the file <code>/usr/local/bb/config.yaml</code>
 * <pre>
 * <&#047;inline FILE="/usr/local/bb/config.yaml"&#062;
 * </pre>
 */
public class InlineFileTag extends TagSupport
{
  //constants
  //100k
  private static final long MAX_FILE_SIZE = 100*1024;

  //instance variables
  //----------------------------------------------------------------------
  /** The file attribute. */
  private String _path;

  //setter/getter methods
  //----------------------------------------------------------------------
  /** Set the the file attribute. */
  public void setPath(String path)
  { _path=path; }

  /** Get the file attribute. */
  public String getPath()
  { return _path; }

  //tag overrides
  //----------------------------------------------------------------------
  /** Skips the tag body.
   * @return SKIP_BODY
   */
  public int doStartTag()
  { return SKIP_BODY; }

  /** Prints the file contents
   * @return EVAL_PAGE
   */
  public int doEndTag()
      throws JspTagException
  {
    try
    {
      JspWriter out=pageContext.getOut();
      out.println("<p><pre>");
      writeFile(out);
      out.println("</pre>");
      return EVAL_PAGE;
    }
    catch(Exception e)
    { throw new JspTagException("Could not read from file: "+_path); }
  }

  //helpers
  //----------------------------------------------------------------------
  /**
   * Writes the contents of the file to the output.
   */
  private void writeFile(JspWriter out)
      throws IOException
  {
    BundleManager bundleMgr=
        BundleManagerFactory.getInstance();
    BbResourceBundle bundle=
        bundleMgr.getBundle("tags");

    final String MISSING_LOG=
        bundle.getString("log.missing");
    final String LARGE_LOG=
        bundle.getString("log.large");

    File file=new File(_path);
    // Missing and oversized files print a localized message in place of the contents rather than
    // throwing.
    if(!file.exists())
    {
      out.println(MISSING_LOG);
      return;
    }

    //maxfile
    if(file.length()>MAX_FILE_SIZE)
    {
      out.println(LARGE_LOG);
      return;
    }

    //write
    String fileContents=FileUtil.readStringFromFile(file);
    out.println(fileContents);
  }
}
