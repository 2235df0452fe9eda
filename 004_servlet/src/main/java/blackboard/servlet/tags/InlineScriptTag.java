package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag for inline JavaScript.
 *
 */
public class InlineScriptTag extends TagSupport {

  // Attribute names for getting/setting values
  public static final String SCRIPT_LANGUAGE_ATTRIBUTE = "inlineScript."
      + "scriptLanguage";
  public static final String SCRIPT_REF1_ATTRIBUTE = "inlineScript."
      + "scriptRef1";
  public static final String SCRIPT_REF2_ATTRIBUTE = "inlineScript."
      + "scriptRef2";
  public static final String SCRIPT_REF3_ATTRIBUTE = "inlineScript."
      + "scriptRef3";
  public static final String SCRIPT_REF4_ATTRIBUTE = "inlineScript."
      + "scriptRef4";

  // Default scripting language
  public static final String DEFAULT_SCRIPT_LANGUAGE = "JAVASCRIPT";

  // JSP files used to start/end inline script block
  private static final String START_JSP =
    "/taglib/start-inline-script.jsp";
  private static final String END_JSP =
    "/taglib/end-inline-script.jsp";

  // Scripting language to use
  private String scriptLanguage = DEFAULT_SCRIPT_LANGUAGE;
  
  // Optional entities that may be useful for scripts
  private String scriptRef1;
  private String scriptRef2;
  private String scriptRef3;
  private String scriptRef4;


  /**
   * Set the scripting language to use.
   * @param language Scripting language to use
   */
  public void setScriptLanguage(String language) {
    // A null language keeps the previous value, which defaults to JAVASCRIPT.
    if(language != null) {
      this.scriptLanguage = language;
    }
  }


  /**
   * Set reference 1 for use with scripts.
   * @param ref Value for reference 1
   */
  public void setScriptRef1(String ref) {
    this.scriptRef1 = ref;
  }


  /**
   * Set reference 2 for use with scripts.
   * @param ref Value for reference 2
   */
  public void setScriptRef2(String ref) {
    this.scriptRef2 = ref;
  }


  /**
   * Set reference 3 for use with scripts.
   * @param ref Value for reference 3
   */
  public void setScriptRef3(String ref) {
    this.scriptRef3 = ref;
  }


  /**
   * Set reference 4 for use with scripts.
   * @param ref Value for reference 4
   */
  public void setScriptRef4(String ref) {
    this.scriptRef4 = ref;
  }


  /**
   * Set the scripting language used in scripts
   * which are included in the JSP.
   *
   * @return Returns EVAL_BODY_INCLUDE
   */
  public int doStartTag()
      throws JspTagException {
    try {
      // Save attributes in request-scope for processing of contained
      // scripts in tag body
      pageContext.setAttribute(SCRIPT_LANGUAGE_ATTRIBUTE, scriptLanguage,
          PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(SCRIPT_REF1_ATTRIBUTE, scriptRef1,
          PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(SCRIPT_REF2_ATTRIBUTE, scriptRef2,
          PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(SCRIPT_REF3_ATTRIBUTE, scriptRef3,
          PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(SCRIPT_REF4_ATTRIBUTE, scriptRef4,
          PageContext.REQUEST_SCOPE);
 
      // Include the JSP that opens the inline script block
      ServletContext ctx = pageContext.getServletContext();
      RequestDispatcher rd = ctx.getRequestDispatcher(START_JSP);

      ServletRequest req = pageContext.getRequest();
      ServletResponse res = pageContext.getResponse();
      
      // Go ahead with the current contents of the page
      pageContext.getOut().flush();
      rd.include(req, res);
      pageContext.getOut().flush();

      // Process body of the tag
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException ie) {
      ie.printStackTrace();
      throw new JspTagException("IOException in "
          + this.getClass().getName() + ": " + ie);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new JspTagException("Exception in "
          + this.getClass().getName() + ": " + e);
    }
  }


  /**
   * Contained JavaScript has been generated into the appropriate data
   * structures. Now, generate script block.
   *
   * @return Returns EVAL_PAGE
   * @throws JspTagException
   */
  public int doEndTag() throws JspTagException {
    try {
      ServletContext ctx = pageContext.getServletContext();
      RequestDispatcher rd = ctx.getRequestDispatcher(END_JSP);

      ServletRequest req = pageContext.getRequest();
      ServletResponse res = pageContext.getResponse();
      
      // Go ahead with the current contents of the page
      pageContext.getOut().flush();
      // The end JSP emits the script block from what the body collected, so it must run after the
      // body is processed.
      rd.include(req, res);
      pageContext.getOut().flush();

      // EVAL_PAGE continues evaluating the rest of the calling page after this tag.
      return EVAL_PAGE;
    }
    catch (IOException ie) {
      ie.printStackTrace();
      throw new JspTagException("IOException in "
          + this.getClass().getName() + ": " + ie);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new JspTagException("Exception in "
          + this.getClass().getName() + ": " + e);
    }
  }
}
