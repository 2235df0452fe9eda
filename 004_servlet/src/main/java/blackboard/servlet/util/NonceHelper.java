package blackboard.servlet.util;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.servlet.DevNonceFilter;
import blackboard.platform.session.CookieUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for common handling of nonce security.  This class must be used
 * manually by the developer when adding a new page to validate the nonce.  The
 * standard practice is to add the following code to the execute method:
 * <pre>
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  throws Exception
  {
    NonceHelper.checkSecure(request, "yourNonceIdHere");
    
    //...your code
  }
 * </pre>
 */
public class NonceHelper
{
  /**
   * Validates the nonce, enforcing the check on post requests.
   * 
   * @param   request   the HttpServletRequest instance.
   * @param   nonceId   the nonce id to be validated.
   */
  public static void checkSecure(HttpServletRequest request, String nonceId)
    throws BbSecurityException
  {
    // By default the check is enforced on POST requests.
    checkSecure(request, nonceId, true);    
  }
  
  /**
   * @param checkPost whether or not to enforce the nonce check on a post-request
   */
  public static void checkSecure(HttpServletRequest request, String nonceId, boolean checkPost)
    throws BbSecurityException
  {
    // On failure a security event is logged and the exception carries a localized message.
    if (!NonceUtil.validate(request, nonceId, checkPost))
    {
      String msg = getErrorMessage(request);
      throw new BbSecurityException(msg);
    }
  }
  
  /**
   *  Validates Nonce in MultipartRequest
   */
  public static void checkSecure(MultipartRequest mr, HttpServletRequest request, String nonceId)
    throws BbSecurityException
  {
    // The multipart variant has no checkPost flag.
    if (!NonceUtil.validate(mr, request, nonceId))
    {
      String msg = getErrorMessage(request);
      throw new BbSecurityException(msg);
    }
  }
  
  /**
   * This method is used to prove that the requst has come from a form that
   * was displayed by the application.  The identifier sent in the given
   * request parameter is compared against the JSESSIONID cookie.  This
   * function must be used when the nonce can not be used (for example when
   * downloading a file.)
   */
  public static void checkRequestForTomcatSessionCookie(HttpServletRequest request, String parameterName)
    throws BbSecurityException
  {
    // only do Tomcat check for post
    boolean result = false;
    try
    {
      // Only a POST can pass. Every other method, including GET, ends in the exception below.
      if (POST.equalsIgnoreCase(request.getMethod()))
      {
        // The parameter value must match the JSESSIONID cookie. An IllegalArgumentException from
        // this check counts as a failure.
        if (CookieUtil.isCookiePresent(request, "JSESSIONID", request.getParameter(parameterName), true))
            result = true;
      }
    }
    catch(IllegalArgumentException e)
    {
        // treated as a failed check
    }
    
    // Recording the check tells DevNonceFilter that this request was validated.
    if(result)
    {
        // Nonce check passed, register it with the DevNonceFilter        
        DevNonceFilter.recordNonceCheck(request);
    }
    else
    {
      String msg = getErrorMessage(request);
      throw new BbSecurityException(msg);    
    }
  }
  

  public static void checkAjaxSecure(HttpServletRequest request)
    throws BbSecurityException
  {
    if (!NonceUtil.validateAjaxNonce(request))
    {
      String msg = getErrorMessage(request);
      throw new BbSecurityException(msg);
    }
  }
  
  
  /**
   * Annotates that a particular nonce check does not need to be done 
   * and to let the DevNonceFilter know not to generate an error for it.
   */
  public static void noCheckNeeded(HttpServletRequest request)
  {
    // Records the request as checked without validating anything.
    DevNonceFilter.recordNonceCheck(request);
  }
  
  
  /**
   * This also fires a security event, so it must be called only when a check has failed.
   */
  private static String getErrorMessage(HttpServletRequest request)
  {
    logInvalidNonce(request);
    String msg = LocalizationUtil.getBundleString("security", "security.invalid.session");
    return msg;
  }
  
  
  private static void logInvalidNonce(HttpServletRequest request)
  {
    SecurityEventManager seManager = SecurityEventManager.Factory.getInstance();
    // Every failure in this class, including the session cookie check, uses this same event code.
    SecurityEvent event = new SecurityEvent(SecurityEventCode.InvalidXSSNonce, "exception", request);
    seManager.fireEvent(event);
  }
  
  
  /**
   * HTTP post method
   */
  private static final String POST = "post";


}
