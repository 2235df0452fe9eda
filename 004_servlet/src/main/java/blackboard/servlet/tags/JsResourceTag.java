package blackboard.servlet.tags;

import blackboard.platform.intl.JsResource;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag allows an application programmer to designate a local (non remote)
 * document as being one which needs to be included in the generated JavaScript
 * document.
 * The tag will check if file was already included.
 *
 */
public class JsResourceTag
    extends BodyTagSupport {
  /**
   * Compute attribute name prefix.
   */
  private static final String ATTR_PREFIX = JsResourceTag.class.getPackage().getName() + "." +
                                            JsResourceTag.class.getName() + ".included_file.";

  /**
   * Just a placeholder value for attributes in PageContext for already included paths.
   */
  private static final String ATTR_VALUE = "";

  /**
   * File to include.
   */
  private String _file;

  /**
   * The locale to be used for the include; may be null.
   */
  private String _locale;

  /**
   * Set file.
   * @param file File
   */
  public void setFile(String file) {
    _file = file;
  }

  /**
   * The locale to be used for the include; may be null.
   *
   * @param locale Locale string
   */
  public void setLocale(String locale) {
    _locale = locale;
  }

  /**
   * Checks that source file provided and not empty; then writes
   * the include for it unless it was already written on this page.
   * @return EVAL_PAGE
   * @throws JspException if source file cannot be determined from input
   */
  public int doEndTag()
      throws JspException {
    try {
      // enforce some encapsulation of settings
      if (_file == null) {
        // When no file attribute is given, the trimmed tag body supplies the path.
        _file=bodyContent.getString().trim();
      }

      // An empty or blank path is rejected. The trimmed value is stored back, so the dedupe key
      // ignores surrounding whitespace.
      if (_file == null || (_file=_file.trim()).length()==0) {
        throw new IllegalArgumentException(_file);
      }

      String attr = ATTR_PREFIX + _file;

      // the include only if not already loaded
      if(pageContext.getAttribute(attr) == null) {
        try {
          pageContext.getOut().write(JsResource.include(_file, _locale));
        }
        catch(IOException e) {
          throw new JspTagException(e);
        }

        // set a marker that we are done with this one
        pageContext.setAttribute(attr, ATTR_VALUE);
      }
    }
    finally {
      // State is cleared even on failure, so a pooled tag instance never reuses a previous path or
      // locale.
      reset();
    }

    return EVAL_PAGE;
  }

  /**
   * reset the tag state
   */
  private void reset() {
    _file=null;
    _locale=null;
  }
}
