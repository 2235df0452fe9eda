/*
 * Moves inline receipt messages (success, warning and error text) from the code that produces them
 * to the page that shows them, over several channels: URL query parameters, an HTTP session
 * attribute, request attributes, BbSession global keys, and a Context attribute that collects core
 * warnings. Writers such as addReceiptToUrl and addReceiptToRequest first call addCoreReceipts,
 * which merges any pending core warnings into the outgoing receipt and clears them from the
 * Context. Receipts read from URL parameters are used only after UrlParameterLock verifies them,
 * and their text is passed through XSSUtil. The session and BbSession readers remove what they
 * read.
 */
package blackboard.platform.servlet;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.codes.SecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.NameValuePair;

@PublicAPI
public class InlineReceiptUtil
{
  /**
   * Every key below begins with this prefix, which is what lets hasReceiptParam and isReceiptParam
   * spot receipt parameters by prefix alone.
   */
  public static final String   INLINE_RECEIPT_BASE           = "inline_receipt";

  /**
   * Context attribute where core warnings collect until addCoreReceipts or
   * removeAllReceiptsFromRequest clears it.
   */
  private static final String  CORE_WARNING_RECEIPT_KEY      = "inline_receipt_core_warnings";
  public static final String   RECEIPT_KEY                   = "inline_receipt_options";

  public static final String   SIMPLE_STRING_KEY             = "inline_receipt_message";
  public static final String   SIMPLE_ERROR_KEY              = "inline_receipt_error_msg";

  public static final String   SIMPLE_BUNDLE_NAME            = "inline_receipt_bundle";
  public static final String   SIMPLE_RESOURCE_KEY           = "inline_receipt_key";

  /**
   * Used when there is more than one message: this key is a "true" flag, the two count keys hold
   * the number of error and success messages, and each message goes under SIMPLE_ERROR_KEY or
   * SIMPLE_STRING_KEY with a zero-based index appended.
   */
  public static final String   MULTIPLE_RECEIPT_PARAMS       = "inline_receipt_multiparam_msg";
  public static final String   MULTIPLE_ERROR_RECEIPT_PARAMCT = "inline_receipt_multiparam_err_msg_ct";
  public static final String   MULTIPLE_SUCCESS_RECEIPT_PARAMCT       = "inline_receipt_multiparam_success_msg_ct";

  public static List<NameValuePair> getUrlParamsFromReceiptOptions(ReceiptOptions ro)
  {
    return getUrlParamsFromReceiptOptions(ro, true);
  }

  /**
   * Encodes the messages as name/value pairs. For example, messages [success A, error B, success
   * C] give the flag "true", an error count of 1, a success count of 2, then
   * inline_receipt_message0=A, inline_receipt_error_msg0=B and inline_receipt_message1=C. A single
   * message uses the key with no index, and no messages give an empty list. ro must not be null,
   * because its messages are read directly.
   */
  public static List<NameValuePair> getUrlParamsFromReceiptOptions(ReceiptOptions ro, boolean secureReceipt)
  {
    logReceiptErrors(ro);

    List<NameValuePair> nvPair = new ArrayList<NameValuePair>();

    List<ReceiptMessage> messages = ro.getMessages();
    if (messages.size() > 1)
    {
      // The counts come from ro and not from this loop. getMessagesFromRequestParameters uses them
      // as loop bounds when it decodes the parameters.
      int numErrors = ro.getErrorCount();
      int numSuccess = ro.getSuccessCount();
      int errorIndex = 0;
      int successIndex = 0;

      nvPair.add(new NameValuePair(MULTIPLE_RECEIPT_PARAMS, "true"));
      nvPair.add(new NameValuePair(MULTIPLE_ERROR_RECEIPT_PARAMCT, Integer.toString(numErrors)));
      nvPair.add(new NameValuePair(MULTIPLE_SUCCESS_RECEIPT_PARAMCT, Integer.toString(numSuccess)));

      String paramKey = "";
      for (ReceiptMessage msg : messages)
      {
        if (msg.isSuccess())
        {
          paramKey = SIMPLE_STRING_KEY + successIndex;
          successIndex++;
        }
        else
        {
          paramKey = SIMPLE_ERROR_KEY + errorIndex;
          errorIndex++;
        }

        nvPair.add(new NameValuePair(paramKey, msg.getMessage()));
      }
    }
    else
    {
      // Any failure while reading the single message is rethrown unchecked, with the original
      // exception kept as the cause.
      try
      {
        if (!messages.isEmpty())
        {
          ReceiptMessage message = ro.getMessages().get(0);
          if (message.isSuccess())
            nvPair.add(new NameValuePair(SIMPLE_STRING_KEY, message.getMessage()));
          else
            nvPair.add(new NameValuePair(SIMPLE_ERROR_KEY, message.getMessage()));
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    // Each parameter is followed by the companion parameter that UrlParameterLock generates for
    // it, so the list doubles in length. Readers check these companions through
    // verifyReceiptParam.
    if (secureReceipt)
    {
      List<NameValuePair> paramList = new ArrayList<NameValuePair>();
      for (NameValuePair nvPairMessage : nvPair)
      {
        paramList.add(nvPairMessage);
        paramList.add(UrlParameterLock.getInstance().getSecureUrlParameter(nvPairMessage));
      }
      nvPair = paramList;
    }

    return nvPair;
  }


  /**
   * Logs every message that carries an exception. A null ro is ignored.
   */
  private static void logReceiptErrors(ReceiptOptions ro)
  {
    if (ro != null)
    {
      for (ReceiptMessage message : ro.getMessages())
        if (message.hasException())
          LogServiceFactory.getInstance().logError(message.getMessage(), message.getException());
    }
  }

  /**
   * Creates the HTTP session if there is none. The stored object is ro with pending core warnings
   * merged in, or the core warnings alone when ro is null.
   */
  public static void addReceiptToRequest(HttpServletRequest request, ReceiptOptions ro)
  {
    HttpSession session = request.getSession(true);
    ro = addCoreReceipts(ro);
    session.setAttribute(RECEIPT_KEY, ro);
  }

  /**
   * The first call stores ro itself in the Context. Later calls append their messages to that
   * stored object, so the caller's first ReceiptOptions keeps growing until the core warnings are
   * consumed.
   */
  public static void addCoreReceiptToContext(ReceiptOptions ro)
  {
    logReceiptErrors(ro);
    Context context = ContextManagerFactory.getInstance().getContext();
    ReceiptOptions coreRo = (ReceiptOptions)context.getAttribute(CORE_WARNING_RECEIPT_KEY);
    if(coreRo != null)
    {
      coreRo.addMessages(ro.getMessages());
      ro = coreRo;
    }
    context.setAttribute(CORE_WARNING_RECEIPT_KEY, ro);
  }

  public static void addSuccessReceiptToRequest(HttpServletRequest request, String message)
  {
    addReceiptToRequest(request, new ReceiptOptions(message));
  }

  public static void addWarningReceiptToRequest(HttpServletRequest request, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    addReceiptToRequest(request,  ro);
  }

  /**
   * Stores the message at the first free index. For example, if inline_receipt_message0 and
   * inline_receipt_message1 are set, it goes under inline_receipt_message2. Failures are logged,
   * not thrown, so the receipt is dropped silently.
   */
  public static void addWarningReceiptToBbSession(String message)
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    try
    {
      BbSession session = context.getSession();
      int i = 0;
      while (session.getGlobalKey(SIMPLE_STRING_KEY + i) != null)
        i++;
      context.getSession().setGlobalKey(SIMPLE_STRING_KEY + i, message);
    }
    catch (Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);
      LogServiceFactory.getInstance().logError("Losing a receipt", th);
    }
  }

  /**
   * The session attribute takes precedence over the request attribute. Nothing is removed, and the
   * result is null when neither holds a receipt.
   */
  public static ReceiptOptions getReceiptFromRequest(HttpServletRequest request)
  {
      Object ro = null;

      HttpSession session = request.getSession(false);
      if(null != session)
      {
        ro = session.getAttribute(RECEIPT_KEY);
      }

      if(null == ro)
      {
        ro = request.getAttribute(RECEIPT_KEY);
      }

      return (ReceiptOptions)ro;
  }

  /**
   * Sends a bundle name and resource key instead of message text. The text is looked up when the
   * receipt is read, in getMessagesFromRequestParameters. Both parameters are locked with
   * UrlParameterLock.
   */
  public static String addSuccessReceiptToUrl(String url, String bundleName, String messageKey)
  {
    url = UrlUtil.addParameterToUrl(url, SIMPLE_BUNDLE_NAME, bundleName, false);
    url = UrlUtil.addParameterToUrl(url, SIMPLE_RESOURCE_KEY, messageKey, false);

    url = UrlParameterLock.getInstance().secureUrlParameter(url, SIMPLE_BUNDLE_NAME);
    url = UrlParameterLock.getInstance().secureUrlParameter(url, SIMPLE_RESOURCE_KEY);
    return url;
  }
  public static String addSuccessReceiptToUrl(String url, String message)
  {
    return addReceiptToUrl(url, new ReceiptOptions(message));
  }
  public static String addWarningReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    ro.addWarningMessage(message);
    return addReceiptToUrl(url, ro);
  }
  public static String addErrorReceiptToUrl(String url, String message)
  {
    ReceiptOptions ro = new ReceiptOptions();
    // Error message with no exception attached.
    ro.addErrorMessage(message, null);
    return addReceiptToUrl(url, ro);
  }

  public static String addReceiptToUrl(String url, ReceiptOptions ro)
  {
    return addReceiptToUrl(url, ro, true);
  }

  /**
   * Core warnings are merged even when ro is null, so they can still reach the URL. When there is
   * nothing to add, the URL comes back unchanged.
   */
  public static String addReceiptToUrl(String url, ReceiptOptions ro, boolean secureReceipt)
  {
    ro = addCoreReceipts(ro);

    if(null == ro || null == ro.getMessages())
    {
        return url;
    }
    List<NameValuePair> paramList = getUrlParamsFromReceiptOptions(ro, secureReceipt);
    for(NameValuePair nvPair : paramList)
    {
      url = UrlUtil.addParameterToUrl(url, nvPair.getName(), nvPair.getValue(), true);
    }
    return url;
  }

  /**
   * Mutates the caller's ro by appending the core messages, or returns the core object itself when
   * ro is null. Clearing the Context attribute keeps core warnings from being delivered twice.
   */
  public static ReceiptOptions addCoreReceipts(ReceiptOptions ro)
  {
    logReceiptErrors(ro);
    Context context = ContextManagerFactory.getInstance().getContext();
    ReceiptOptions coreRo = (ReceiptOptions)context.getAttribute(CORE_WARNING_RECEIPT_KEY);


    if (coreRo != null)
    {
      if (ro == null)
        ro = coreRo;
      else
        ro.addMessages(coreRo.getMessages());

      context.setAttribute(CORE_WARNING_RECEIPT_KEY, null);
    }
    return ro;
  }
  /**
   * Carries only the single-message success parameter over to a new URL and locks it again for
   * that URL. Multi-message and error parameters are not kept.
   */
  public static String retainReceiptInUrl(HttpServletRequest request, String url)
  {
      String ssk = request.getParameter(SIMPLE_STRING_KEY);
      if(StringUtil.notEmpty(ssk))
      {
          url = UrlUtil.addParameterToUrl(url, SIMPLE_STRING_KEY, ssk, false);
          url = UrlParameterLock.getInstance().secureUrlParameter(url, SIMPLE_STRING_KEY);
      }
      return url;
  }

  /**
   * Reverses getUrlParamsFromReceiptOptions. A request that is not HTTP, or whose parameters fail
   * verification, yields an empty ReceiptOptions.
   */
  public static ReceiptOptions getMessagesFromRequestParameters(ServletRequest srequest)
  {
    ReceiptOptions ro = new ReceiptOptions();

    if (srequest instanceof HttpServletRequest)
    {
      HttpServletRequest request = (HttpServletRequest)srequest;
      if (!verifyReceiptParam(request))
        return ro;

      String multiparamCheck = request.getParameter(MULTIPLE_RECEIPT_PARAMS);
      if (multiparamCheck != null && multiparamCheck.equals("true"))
      {
        String paramToCheck= "";
        // Integer.valueOf throws NumberFormatException if a count parameter is missing or not
        // numeric.
        int errCount = Integer.valueOf(request.getParameter(MULTIPLE_ERROR_RECEIPT_PARAMCT));
        int successCount = Integer.valueOf(request.getParameter(MULTIPLE_SUCCESS_RECEIPT_PARAMCT));

        for(int i = 0; i < errCount; i++)
        {
          paramToCheck = SIMPLE_ERROR_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          // An index whose parameter is missing is skipped, not treated as an error.
          if(msg != null)
            ro.addErrorMessage(msg, null);
        }

        for (int i = 0; i < successCount; i++)
        {
          paramToCheck = SIMPLE_STRING_KEY + i;
          String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, paramToCheck), true);
          if(msg != null)
            ro.addSuccessMessage(msg);
        }
      }
      else
      {
        // In single mode all three sources are read: plain success text, a message looked up from
        // a bundle, and error text. Any of them may be present together.
        String msg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_STRING_KEY), true);
        if(StringUtil.notEmpty(msg)){
          ro.addSuccessMessage(msg);
        }

        String bundleName = request.getParameter(SIMPLE_BUNDLE_NAME);
        String bundleKey = request.getParameter(SIMPLE_RESOURCE_KEY);
        if(StringUtil.notEmpty(bundleName) && StringUtil.notEmpty(bundleKey))
        {


          BundleManager bundleMgr = BundleManagerFactory.getInstance();
          BbResourceBundle bundle = bundleMgr.getBundle(bundleName);
          String bndlmsg = bundle.getString(bundleKey, true);
          if(bndlmsg != null)
            ro.addSuccessMessage(bndlmsg);
        }

        // Error text is added whenever it is non-null, while success text is added only when it is
        // non-empty.
        String errMsg = XSSUtil.filter(XSSUtil.getUnfilteredParameter(request, SIMPLE_ERROR_KEY), true);
        if(errMsg != null){
          ro.addErrorMessage(errMsg, null);
        }
      }
      return ro;
    }
    else
    {
      return ro;
    }
  }

  /**
   * Clears the request attributes, the session receipt and the pending core warnings. BbSession
   * global keys are left as they are.
   */
  public static void removeAllReceiptsFromRequest(HttpServletRequest request)
  {
      request.removeAttribute(SIMPLE_STRING_KEY);
      request.removeAttribute(SIMPLE_ERROR_KEY);

      HttpSession session = request.getSession(false);
      if(null != session)
      {
          session.removeAttribute(RECEIPT_KEY);
      }

      ContextManagerFactory.getInstance().getContext().setAttribute(CORE_WARNING_RECEIPT_KEY, null);
  }

  /**
   * The request attribute may hold a whole ReceiptOptions or a single ReceiptMessage, and anything
   * else throws. When it holds a ReceiptOptions, the messages added below go into that same
   * object.
   */
  public static ReceiptOptions getMessagesFromRequestAttributes(ServletRequest request)
  {
    ReceiptOptions ro = new ReceiptOptions();
    Object roObject = request.getAttribute(RECEIPT_KEY);
    if(roObject instanceof ReceiptOptions)
    {
      ro = (ReceiptOptions)roObject;
    }
    else if(roObject instanceof ReceiptMessage)
    {
      ro.addMessage((ReceiptMessage) roObject);
    }
    else if(null != roObject)
    {
      throw new ClassCastException("The inline_receipt_options must either be a ReceiptOptions or ReceiptMessage object");
    }

    // A success string is added whenever it is non-null, but an error string only when it is
    // non-empty.
    String msg = XSSUtil.filter((String) request.getAttribute(SIMPLE_STRING_KEY), true);
    if(msg != null)
      ro.addSuccessMessage(msg);

    String errmsg = XSSUtil.filter((String) request.getAttribute(SIMPLE_ERROR_KEY), true);
    if(StringUtil.notEmpty(errmsg)){
      ro.addErrorMessage(errmsg, null);
    }

    return ro;
  }

  /**
   * Both attributes are removed as they are read, so a second call on the same session returns an
   * empty ReceiptOptions. A null session also yields an empty result.
   */
  public static ReceiptOptions getMessagesFromSession(HttpSession session)
  {
    ReceiptOptions ro = new ReceiptOptions();
    if(null != session)
    {
        Object roObject = session.getAttribute(RECEIPT_KEY);
        session.removeAttribute(RECEIPT_KEY);
        String msg = XSSUtil.filter((String) session.getAttribute(SIMPLE_STRING_KEY), true);
        session.removeAttribute(SIMPLE_STRING_KEY);
        if(roObject instanceof ReceiptOptions)
        {
            ro = (ReceiptOptions)roObject;
        }
        else if(roObject instanceof ReceiptMessage)
        {
            ro.addMessage((ReceiptMessage)roObject);
        }
        else if(null != roObject)
        {
            throw new ClassCastException("The inline_receipt_options must either be a ReceiptOptions or ReceiptMessage object");
        }
        if(msg != null)
          ro.addSuccessMessage(msg);
    }

    return ro;
  }
  /**
   * Reads consecutive indexes from 0 and stops at the first null, so any entry after a gap is not
   * read. Each non-empty slot is cleared and its text filtered before it is added as a warning.
   * Errors are logged, and the messages collected so far are returned.
   */
  public static ReceiptOptions getMessagesFromBbSession()
  {
    ReceiptOptions ro = new ReceiptOptions();
    Context context = ContextManagerFactory.getInstance().getContext();
    BbSession session = context.getSession();
    if(null != session)
    {
      try
      {
        String msg = null;
        int i = 0;
        while ((msg = session.getGlobalKey(SIMPLE_STRING_KEY + i)) != null)
        {
          if (StringUtil.notEmpty(msg))
          {
            session.setGlobalKey(SIMPLE_STRING_KEY + i, null);
            msg = XSSUtil.filter(msg);
          }
          if(msg != null)
            ro.addWarningMessage(msg);
          i++;
        }
      }
      catch (Throwable th)
      {
        ExceptionUtil.checkForThreadDeath(th);
        LogServiceFactory.getInstance().logError("Error pulling receipts from bbsession", th);
      }
    }
    return ro;
  }

  
  /**
   * Returns false, fires an InvalidInlineReceipt security event and logs the exception when
   * UrlParameterLock rejects the request's parameters.
   */
  public static boolean verifyReceiptParam(HttpServletRequest req)
  {
    try
    {
      UrlParameterLock.getInstance().verifyUrlParameters(req, false);
      return true;
    }
    catch (SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }

  public static boolean verifyReceiptParam(String url)
  {
    try
    {
      UrlParameterLock.getInstance().verifyUrlParameters(url, false);
      return true;
    }
    catch (SecurityException e)
    {
      logInvalidInlineReceipt(e);
      return false;
    }
  }

  private static void logInvalidInlineReceipt(SecurityException e)
  {
    SecurityEventManager.Factory.getInstance().fireEvent(SecurityEventCode.InvalidInlineReceipt, "ignored");
    LogServiceFactory.getInstance().logError("Stripping unverified inline receipt", e);
  }
  
  /**
   * The plain substring test skips parsing the query for URLs that cannot contain a receipt
   * parameter.
   */
  public static boolean hasReceiptParam(String url)
  {
    if (url.contains(INLINE_RECEIPT_BASE))
      return hasReceiptParam(UrlUtil.getParameterMapping(url));

    return false;
  }

  public static boolean hasReceiptParam(Map<String, List<String>> map)
  {
    for (String key : map.keySet())
    {
      if (isReceiptParam(key))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isReceiptParam(String name)
  {
    return name.startsWith(INLINE_RECEIPT_BASE);
  }
  
}
