package blackboard.platform.security;

import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.UrlUtil;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Protects URL parameters against tampering: a locked parameter "name" travels with a companion
 * parameter "name" + {@link #LOCK_SUFFIX} holding a signature (keyed by the session's secret) of
 * its name and value. Verification fails with a SecurityException.
 */
public class UrlParameterLock
{
  public static final String LOCK_SUFFIX = "_lock";

  private static final UrlParameterLock INSTANCE = new UrlParameterLock();

  public static UrlParameterLock getInstance()
  {
    return INSTANCE;
  }

  private static String sign(String name, String value)
  {
    try
    {
      // The signed text is "name=value". For example, name "id" and value "5" sign "id=5". A null
      // value signs as "id=", the same as an empty value.
      return DigitalSignatureSecretUtil.getSignature(name + "=" + (value == null ? "" : value));
    }
    catch (BbSecurityException e)
    {
      throw new SecurityException("Cannot sign URL parameter " + name, e);
    }
  }

  private static void verify(String name, String value, String signature)
  {
    boolean ok;
    try
    {
      // A missing lock fails without calling the verifier.
      ok = signature != null
           && DigitalSignatureSecretUtil.verifySignature(name + "=" + (value == null ? "" : value), signature);
    }
    catch (BbSecurityException e)
    {
      throw new SecurityException("Cannot verify URL parameter " + name, e);
    }
    // Both a wrong signature and a missing one end here.
    if (!ok)
    {
      throw new SecurityException("URL parameter " + name + " failed verification");
    }
  }

  /** @return the lock parameter that goes with the given parameter */
  public NameValuePair getSecureUrlParameter(NameValuePair pair)
  {
    return new NameValuePair(pair.getName() + LOCK_SUFFIX, sign(pair.getName(), pair.getValue()));
  }

  /** Adds the lock of the named parameter (as found in the URL) to the URL. */
  public String secureUrlParameter(String url, String name)
  {
    String value = UrlUtil.getRequestParameter(url, name);
    return UrlUtil.addParameterToUrl(url, name + LOCK_SUFFIX, sign(name, value), true);
  }

  /** Adds a lock for every parameter of the URL. */
  public String secureUrlParameters(String url)
  {
    String result = url;
    // Lock parameters are not locked themselves. Each pass adds to the result of the previous one,
    // so all locks end up in the returned URL.
    for (String name : UrlUtil.getParameterMapping(url).keySet())
    {
      if (!name.endsWith(LOCK_SUFFIX))
      {
        result = secureUrlParameter(result, name);
      }
    }
    return result;
  }

  /**
   * Verifies the locked parameters of a request.
   *
   * @param requireAll if true, every parameter must carry a valid lock; otherwise only the
   *          parameters that carry one are checked
   * @throws SecurityException on a missing or wrong lock
   */
  public void verifyUrlParameters(HttpServletRequest request, boolean requireAll)
  {
    for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
    {
      String name = names.nextElement();
      // A lock parameter is checked only through the parameter it belongs to.
      if (name.endsWith(LOCK_SUFFIX))
      {
        continue;
      }
      String lock = request.getParameter(name + LOCK_SUFFIX);
      // With requireAll false, a parameter without a lock passes unchecked. With requireAll true,
      // a missing lock throws in verify.
      if (lock != null || requireAll)
      {
        // Only the first value of a repeated parameter is checked against the lock.
        verify(name, request.getParameter(name), lock);
      }
    }
  }

  /** Same as {@link #verifyUrlParameters(HttpServletRequest, boolean)} for the parameters of a URL. */
  public void verifyUrlParameters(String url, boolean requireAll)
  {
    Map<String, List<String>> params = UrlUtil.getParameterMapping(url);
    for (Map.Entry<String, List<String>> e : params.entrySet())
    {
      String name = e.getKey();
      if (name.endsWith(LOCK_SUFFIX))
      {
        continue;
      }
      List<String> locks = params.get(name + LOCK_SUFFIX);
      // Only the first lock value counts.
      String lock = (locks == null || locks.isEmpty()) ? null : locks.get(0);
      if (lock != null || requireAll)
      {
        // A parameter without values is checked as if its value were empty.
        verify(name, e.getValue().isEmpty() ? null : e.getValue().get(0), lock);
      }
    }
  }
}
