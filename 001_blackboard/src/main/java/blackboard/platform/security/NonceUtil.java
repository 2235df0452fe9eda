package blackboard.platform.security;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.DevNonceFilter;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Two kinds of nonce are kept in the session. Form nonces are single use, keyed by context path,
 * page id and nonce value. The AJAX nonce is one per session and reusable.
 */
public class NonceUtil
{

  /**
   * The name of the nonce query parameter.
   */
  public final static String NONCE_KEY = NonceUtil.class.getCanonicalName() + ".nonce";

  /**
   * This AJAX nonce protects AJAX calls. It's generated once per session.
   */
  public final static String AJAX_NONCE_KEY = NonceUtil.NONCE_KEY + ".ajax";

  /**
   * Create a new nonce value and add it to the session.
   * 
   * @param request the current request
   * @param nonceId a per-page unique identifier; this should really be the name of the servlet or the .jsp or
   *          something like that!
   * @return the nonce value
   */
  public static String create(HttpServletRequest request, String nonceId)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    // The request's context path becomes part of the key, so validation must use the same context
    // path the nonce was created under.
    return create(session, nonceId, request.getContextPath());
  }

  /**
   * For callers that hold a session but no request. The context path must match the one later
   * passed to validate.
   */
  public static String create(BbSession session, String nonceId, String contextPath)
  {
    // The nonce value is part of the session key itself. Validation only checks that the key is
    // present.
    String nonce = UuidFactory.createFormattedUuid();
    String key = getNonceKey(contextPath, nonce, nonceId);
    save(session, key);
    return nonce;
  }

  /**
   * Create (or retrieve, if it already exists) an AJAX nonce for the current session.
   * 
   * @param request
   * @return the AJAX nonce for the current session.
   */
  public static String getAjaxNonce(HttpServletRequest request)
  {
    try
    {
      BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
      // The AJAX nonce is created lazily on first use and then reused for the whole session.
      // Unlike form nonces, it is never removed on validation.
      String ajaxNonce = session.getGlobalKey(AJAX_NONCE_KEY);
      if(StringUtil.isEmpty(ajaxNonce))
      {
        ajaxNonce = UuidFactory.createFormattedUuid();
        session.setGlobalKey(AJAX_NONCE_KEY, ajaxNonce);
      }
      return ajaxNonce;
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException();
    }
  }

  public static boolean validateAjaxNonce(HttpServletRequest request)
  {
    // The parameter is checked first and the header of the same name only when the parameter is
    // empty, so a non-empty parameter takes precedence.
    String requestAjaxNonce = request.getParameter(AJAX_NONCE_KEY);
    if(StringUtil.isEmpty(requestAjaxNonce))
    {
      requestAjaxNonce = request.getHeader(AJAX_NONCE_KEY);
    }
    // equals is called on the session value, which getAjaxNonce never returns empty, so a missing
    // request nonce yields false instead of throwing. Validating also creates the session nonce if
    // none exists yet.
    boolean result = getAjaxNonce(request).equals(requestAjaxNonce);
    DevNonceFilter.recordNonceCheck(request);
    return result;
  }

  /**
   * Validate the nonce on the request. This method does the following: 1.) This method validates that the nonce
   * parameter exists. 2.) This method validates that the nonce matches the one in the session.
   * <p>
   * This validation also removes the nonce from the session on success for one-time-use nonce's.
   * <p>
   * Nonce's validated by this method are required to exist on POST requests.
   * 
   * @param request
   * @param nonceId
   * @return true if the request has a valid nonce parameter value
   */
  public static boolean validate(HttpServletRequest request, String nonceId)
  {
    // This overload requires the request to be a POST.
    return validate(request, nonceId, true);
  }

  /**
   * Validate the nonce on the request.
   * 
   * @param request
   * @param nonceId
   * @param isPostRequest if true, this method fails if the request method is not POST
   * @return true if the request has a valid nonce parameter value
   */
  public static boolean validate(HttpServletRequest request, String nonceId, boolean isPostRequest)
  {
    return validate(request, nonceId, request.getContextPath(), isPostRequest);
  }

  /**
   * Validate the nonce on the request.
   * 
   * @param request
   * @param nonceId
   * @param contextPath
   * @param isPostRequest if true, this method fails if the request method is not POST
   * @return true if the request has a valid nonce parameter value
   */
  public static boolean validate(HttpServletRequest request, String nonceId, String contextPath, boolean isPostRequest)
  {
    String nonce = request.getParameter(NONCE_KEY);
    return validate(request, nonceId, contextPath, isPostRequest, nonce);
  }

  /**
   * Validate the nonce on the request. Nonce's validated by this method are required to exist on POST requests.
   * 
   * @param mr
   * @param request
   * @param nonceId
   * @return true if the request has a valid nonce parameter value
   */
  public static boolean validate(MultipartRequest mr, HttpServletRequest request, String nonceId)
  {

    // The nonce is read from the parsed multipart data rather than the request parameters, and
    // POST is always required.
    String nonce = mr.getParameter(NONCE_KEY);
    return validate(request, nonceId, request.getContextPath(), true, nonce);
  }

  /**
   * Validate the nonce on the request.
   * 
   * @param request
   * @param nonceId
   * @param contextPath
   * @param isPostRequest if true, this method fails if the request method is not POST
   * @param nonce value originating from NONCE_KEY
   * @return true if the request has a valid nonce parameter value
   */
  private static boolean validate(HttpServletRequest request, String nonceId, String contextPath, boolean isPostRequest, String nonce)
  {
    boolean result = false;
    // normally we validate nonces on POST requests. Sometimes, though, we want to allow this method to return a
    // positive for a GET.
    if(isPostRequest && !"POST".equalsIgnoreCase(request.getMethod()))
    {
      // A non-POST request fails before the session is touched, so its nonce stays stored and
      // usable by a later POST.
      result = false;
    }
    else
    {
      // A missing or empty nonce fails without any session lookup.
      if(StringUtil.notEmpty(nonce))
      {
        BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
        String key = getNonceKey(contextPath, nonce, nonceId);
        if(get(session, key) != null)
        {
          // if we found it, then the nonce is valid; remove it from the session to prevent reuse.
          remove(session, key);
          // removeGlobalKey failures are only logged, so this still reports success even if the
          // key could not be removed.
          result = true;
        }

      }
    }
    // The check is recorded on every path, including the POST rejection.
    DevNonceFilter.recordNonceCheck(request);
    return result;
  }

  /**
   * This is a convenience method to write the nonce value directly into a form. You would typically use this in
   * your JSP (when you're not using the Blackboard tag library).
   * 
   * @param session
   * @param nonceId a per-page unique identifier; this should really be the name of the servlet or the .jsp or
   *          something like that!
   * @param contextPath context path of the application
   * @return an HTML hidden tag with a value
   */
  public static String getNonceHtmlString(BbSession session, String nonceId, String contextPath)
  {
    StringBuilder buf = new StringBuilder();
    buf.append("<input type='hidden' name='");
    buf.append(NONCE_KEY);
    buf.append("' value='");
    // Every call creates and stores a fresh nonce, so rendering the same form twice leaves two
    // valid nonces in the session.
    buf.append(NonceUtil.create(session, nonceId, contextPath));
    buf.append("'>");
    return buf.toString();
  }

  /**
   * This is a convenience method to write the nonce value directly into a form. You would typically use this in
   * your JSP (when you're not using the Blackboard tag library).
   * 
   * @param request
   * @param nonceId a per-page unique identifier; this should really be the name of the servlet or the .jsp or
   *          something like that!
   * @return an HTML hidden tag with a value
   */
  public static String getNonceHtmlString(HttpServletRequest request, String nonceId)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return NonceUtil.getNonceHtmlString(session, nonceId, request.getContextPath());
  }

  // private convenience methods that encapsulate our session key usage.
  private static void save(BbSession session, String key)
  {
    try
    {
      // it doesn't matter what the value is; we never care about it! we just want the key
      session.setGlobalKey(key, String.valueOf(System.currentTimeMillis()));
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static String get(BbSession session, String key)
  {
    try
    {
      return session.getGlobalKey(key);
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static void remove(BbSession session, String key)
  {
    try
    {
      session.removeGlobalKey(key);
    }
    catch(PersistenceException e)
    {
      // Failures are logged rather than thrown, so a removal error does not fail the validation
      // that called it.
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
    }
  }

  /**
   * Create a nonce key to use as the key when storing the nonce in the session.
   * @param contextPath context path of application
   * @param nonce generated GUID value
   * @param nonceId page unique value
   * @return nonce key
   */
  private static String getNonceKey(String contextPath, String nonce, String nonceId)
  {
    // For example, context "/ctx", page "editPage" and nonce "abc" give "/ctx/editPage/abc". All
    // three parts must match, so a nonce issued for one page fails validation on another.
    return new StringBuilder(contextPath).append('/').append(nonceId).append('/').append(nonce).toString();

  }

}
