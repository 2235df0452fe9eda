package blackboard.servlet.tags;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.LicenseException;
import blackboard.platform.ServerType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbAuthenticationFailedException;
import blackboard.platform.security.authentication.BbCredentialsNotFoundException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.servlet.ContentUnavailableException;
import blackboard.servlet.FlowControlException;
import blackboard.util.TextFormat;
import blackboard.util.UrlUtil;
import blackboard.util.UuidFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * ErrorTag is used to generate the generic error pages for Blackboard. When displaying an exception
 * its methods unwind the wrapping exceptions as they try to determine which
 * exception is most relevant to the error message.
 * If a ContentUnavailableException is encountered as the root exception,
 * the associated error message is displayed if one was provided.  
 * Otherwise, if a message of the top exception was provided, that is displayed.
 * A generic error is displayed if no exception message is available.
 *
 */

public class ErrorTag extends TagSupport
{

  /* ==========================================================
   * ===============   Constants and Fields   =================
   * ==========================================================*/

  private static final String ERROR_ID_HEADER = "X-Blackboard-errorid";

  private static final String TAG_NAME = "ErrorTag";
  public static final String TAG_ATTRIBUTE = "ErrorTagAttribute";

  private Throwable _exception = null;
  private ReceiptTag _receipt = null;


  /* ==========================================================
   * ====   Environment setup and tear down   ==================
   * ==========================================================*/


  /**
   * Sets the exception object
   *
   * @param   val Sets the exception that was thrown from a previous tag call
   */
  public void setException(Throwable val)
  {
    _exception = val;
  }


  /**
   * Access to the exception
   *
   * @return Throwable the   exception
   */
  public Throwable getException()
  {
    return _exception;
  }


  /* ==========================================================
   * =================   Runtime Operations   ===================
   * ==========================================================*/

  public void init()
  {
 
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("tags");
    LogService logSvc = LogServiceFactory.getInstance();
    Throwable exception = getException();

    // Default error values
    Throwable rootException = exception;

    final String DEFAULT_ERROR = bundle.getString("error.default");
    final String TYPE_FAIL = bundle.getString("error.type.fail");
    final String TITLE_FAIL = bundle.getString("error.title.fail");
    final String BUTTON_LABEL_OK = bundle.getString("button.label.ok");

    final String TITLE_UNAVAILABLE = bundle.getString("error.title.unavailable");
    final String MSG_UNAVAILABE = bundle.getString("error.msg.unavailable");
    final String TITLE_ACCESS_DENIED = bundle.getString("error.title.access_denied");
    final String MSG_ACCESS_DENIED = bundle.getString("error.msg.access_denied");
    final String BUTTON_LABEL_LOGIN = bundle.getString("button.label.login");
    final String MSG_LICENSE = bundle.getString("error.msg.license");
    final String MSG_PASSWORD = bundle.getString("error.msg.password");

    final String MSG_AUTHENTICATION = bundle.getString("error.msg.authentication");

    String strMessage = DEFAULT_ERROR;
    String type = TYPE_FAIL;
    String title = TITLE_FAIL;
    String cancelUrl = null;
    String recallUrl = null;
    String buttonName = "ok";
    String buttonAlt = BUTTON_LABEL_OK;


    // A JspTagException wraps the actual exception as its cause.
   
    if (exception instanceof JspTagException)
    {
      // The cause may be null; the check below falls back to the wrapper itself so rootException
      // is only null when no exception was set at all.
      rootException = exception.getCause();
    }

    // A ServletException exposes the actual exception through its
    // getRootCause() method. A JspTagException found as that root cause
    // is unwrapped once more if it has a cause.

    else if (exception instanceof ServletException)
    {
      rootException = ((ServletException)exception).getRootCause();
 
      // Only unwrap a JspTagException that actually has a cause, otherwise keep it as the root so
      // its message and type are still used.
      if (rootException instanceof JspTagException && null != rootException.getCause())
      {
        rootException = rootException.getCause();
      }
    }

    // A NestedRuntimeException wraps the actual exception as its cause.
   
    else if (exception instanceof NestedRuntimeException)
    {
      rootException = exception.getCause();
    }

    // getRootCause or getCause can return null; without this fallback an exception with no cause
    // would show only the default error.
    if (rootException == null)
    {
      rootException = exception;
    }

    if (rootException != null)
    {
      if (rootException instanceof FlowControlException)
      {
        recallUrl = ((FlowControlException) rootException).getRecallUrl();
        cancelUrl = ((FlowControlException) rootException).getCancelUrl();
      }


      // exception cannot be null here, because rootException only becomes non-null through
      // exception or one of its causes.
      String strException = exception.getMessage();
      String strRootException = rootException.getMessage();

      // Messages combine as follows: an empty outer message takes the root message, and two
      // distinct messages are joined by a space, e.g. "Save failed" and "Disk full" give "Save
      // failed Disk full".
      if (strException == null || strException.length() == 0)
      {
        strException = strRootException;
      }
      else if (strRootException != null && !strException.equals(strRootException))
      {
        strException += " " + strRootException;
      }

      if (strException != null && strException.length() != 0)
      {
        strMessage = strException;
      }

      // The type checks below override the combined message, so the order of these branches
      // decides which text wins for an exception matching more than one type.
      if (rootException instanceof ContentUnavailableException)
      {
	 title = TITLE_UNAVAILABLE;

	 // The detailed message replaces the combined one, and the bundle's generic unavailable text
	 // is used only when it is null or empty.
	 strMessage = ((ContentUnavailableException)rootException).getMessage(); // this can have more detailed message...

         if (strMessage == null || strMessage.length() == 0) // so if it is null, we use the default MSG_UNAVAILABLE
           strMessage = MSG_UNAVAILABE;
      }
      else if (rootException instanceof BbSecurityException ||
               rootException instanceof AccessException)
      {
	title = TITLE_ACCESS_DENIED;

        // use javascript to go back in the browser history
	cancelUrl = "javascript:history.go(-1)";

        buttonName = "login";
        buttonAlt = BUTTON_LABEL_LOGIN;

	// This replaces any exception text, so access denied pages never show the exception's own
	// message.
	strMessage = "  <strong>" + TITLE_ACCESS_DENIED + "</strong><br> " + MSG_ACCESS_DENIED;

        // use javascript to redirect the window.top to the login page

	recallUrl = "javascript:window.top.location='/webapps/login?action=relogin";

        //BbSecurityException may include a URL to the location that the
        //user was trying to access, which is passed on to the login page.
        if (rootException instanceof BbSecurityException)
        {
       
          String newLoc = ((BbSecurityException) rootException).getRecallUrl();

          if(newLoc != null)
          {
            // The target URL is encoded because it is placed inside a query string that is itself
            // inside a JavaScript string literal.
            recallUrl += "&new_loc=" + UrlUtil.encodeUrl(newLoc);
          }

        }

        recallUrl += "';";

        
      }
      else
      if (rootException instanceof LicenseException)
      {
	 title = TITLE_ACCESS_DENIED;
	 strMessage = MSG_LICENSE;
        logSvc.logWarning(strMessage);
      }
      else
      if (rootException instanceof BbAuthenticationFailedException)
      {
	 title = TITLE_ACCESS_DENIED;
	 strMessage = MSG_PASSWORD;
        logSvc.logWarning(strMessage);
      }
      else if (rootException instanceof BbCredentialsNotFoundException)
      {
        title = TITLE_ACCESS_DENIED;
   	strMessage = MSG_AUTHENTICATION;
        logSvc.logWarning(strMessage);
      }
      else
      {
        // Only this path escapes the message, so the fixed bundle texts above are emitted as they
        // are and may hold markup.
        strMessage = handleDefaultException(strMessage,
                                            rootException,
                                            (HttpServletResponse)pageContext.getResponse());
      }

    }

    // A fresh ReceiptTag is built on every call, so settings from an earlier render never carry
    // over.
    _receipt = new ReceiptTag();
    _receipt.setPageContext(pageContext);


    _receipt.setButtonAlt(buttonAlt);
    _receipt.setButtonName(buttonName);
    _receipt.setCancelUrl(cancelUrl);
    _receipt.setRecallUrl(recallUrl);
    _receipt.setTitle(title);
    _receipt.setType(type);
    _receipt.setMessage(strMessage);
  }

  /**
   * This method is used to handle the default exception processing.
   * It escapes the exception message and sets the error message to match the appropriate format.
   * @param strMessage         - use this as the error message.
   * @param rootException - the most relevant exception to the error message.
   * @param response - the content of "X-Blackboard-errorid" will be set to response's header
   * @return The formatted error message.
   */
  public static String handleDefaultException(String strMessage, Throwable rootException, HttpServletResponse response)
  {
      //Escape the default message.
      strMessage = TextFormat.escape(strMessage);

      // Unwraps one more level for callers passing a NestedRuntimeException directly; the wrapper
      // is kept when its cause is null.
      if(rootException instanceof NestedRuntimeException){
        // Grab the real exception if it exists.
        Throwable ex = rootException.getCause();
        if(ex != null)
          rootException = ex;
      }

      // Multiple call to this method instantiates differnt error ID.
      String uuid = UuidFactory.createFormattedUuid();
      //send id to client in header
      if (!response.isCommitted())
      {
        // Headers cannot be added after the response is committed, so the ID is then only shown in
        // the message.
        response.addHeader(ERROR_ID_HEADER, uuid);
      }
 
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");

      //append the unique id to the default message
      String ERROR_ID_MSG = bundle.getString("error_id", uuid);
      // The ID is appended after escaping, so the bundle's error_id text is not escaped here.
      strMessage += ERROR_ID_MSG;

      
      //Log error messages.
      Log logSvc = LogServiceFactory.getInstance();

      // If the verbosity does not imply WARNING, only the message and exception class name are
      // logged.
      if (logSvc.getVerbosityLevel().implies(LogService.Verbosity.WARNING))
      {
        //If it is high enough to hit a warning, then do it.
        logSvc.logWarning(strMessage, rootException);
      }
      else
      {
        //Otherwise log only the message and the exception class,
        //without the stack trace.
        logSvc.logError(strMessage + " [" + rootException.getClass().getName() + "]");
      }

      // The stack trace goes into an HTML comment, so it is in the page source but not shown on
      // screen.
      if (shouldLogStackTrace())
      {
        //Grab the error as a string for HTML Comment
        StringWriter swComment = new StringWriter();
        rootException.printStackTrace(new PrintWriter(swComment));

        //Format the debug log (the string printed to screen)
        StringBuilder comment = new StringBuilder("\n\n<!--");
        comment.append(bundle.getString("log_error", uuid));
        comment.append("\n");
        comment.append(TextFormat.format(swComment.toString(), 6));
        comment.append("\n//-->\n");
        strMessage += comment.toString();
      }

     return strMessage;
  }

  private static boolean shouldLogStackTrace()
  {
    ServerType serverType = ServerType.getServerType();

    // Development and Test servers always get the trace; otherwise it depends on the current
    // user's entitlement.
    if (serverType == ServerType.Development || serverType == ServerType.Test)
    {
      //always show the stack trace in those environments
      return true;
    }

    //otherwise check entitlement
    return SecurityUtil.userHasEntitlement("system.administration.top.VIEW");
  }

  @Override
  public int doStartTag() throws JspTagException
  {
    try
    {
      init();
      // init must run first because it creates _receipt; render would fail on a null receipt
      // otherwise.
      _receipt.render();
    }
    catch (Exception e)
    {
      // Any failure, including one while building the error page, is wrapped so the JSP container
      // reports it as a tag error.
      throw new JspTagException("Exception in " + TAG_NAME + ": ", e);
    }

    // The tag has no body to evaluate; all output comes from the receipt.
    return SKIP_BODY;
  }

}
