package blackboard.platform.proxytool;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.dao.ProxyToolDAO;
import blackboard.platform.proxytool.impl.OAuthSecurityProfileArgs;
import blackboard.platform.ws.SessionVO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Talks to proxy tools: notifies them of course and content changes through the links they
 * registered (proxy_links), signs LTI launches and supplies their bundles.
 */
public class ProxyToolUtil
{
  private static final ProxyToolUtil INSTANCE = new ProxyToolUtil();

  /**
   * If a tool has several links of one type, only the first row returned is used.
   */
  private static final String LINK_SQL = "select url from proxy_links where proxy_tools_pk1 = ? and link_type = ?";

  /**
   * Source of the oauth_nonce values.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public static ProxyToolUtil getInstance()
  {
    return INSTANCE;
  }

  public boolean proxyToolAvailable(ProxyTool pt)
  {
    // A null tool counts as unavailable; both flags must be set.
    return pt != null && pt.getIsActive() && pt.getIsAvailable();
  }

  /**
   * "available" or "unavailable" for content of a proxy tool handler; null for other handlers.
   */
  public String getProxyToolState(ContentHandler ch)
  {
    Id ptId = ch.getProxyToolId();
    // Handlers not backed by a proxy tool carry no valid id.
    if (!Id.isValid(ptId))
    {
      return null;
    }
    try
    {
      return proxyToolAvailable(ProxyToolDAO.get().loadById(ptId)) ? "available" : "unavailable";
    }
    catch (Exception e)
    {
      // Any load failure, including a missing tool, reads as unavailable.
      return "unavailable";
    }
  }

  /**
   * Logs the tool's web service client in, making the session a tool session; returns null on
   * success, "WSFW011" when the tool is not available and "WSFW014" when the password is wrong.
   */
  public String loginTool(Id wsClientId, String password, SessionVO session)
  {
    ProxyTool pt = ProxyToolDAO.get().loadByWsClientId(wsClientId);
    // Availability is checked before the password, so an unavailable tool gets WSFW011 whatever
    // the password is.
    if (!proxyToolAvailable(pt))
    {
      return "WSFW011";
    }
    if (password == null || !password.equals(pt.getToolSecret()))
    {
      return "WSFW014";
    }
    // the session now acts as the tool
    session.setLoginType("T");
    session.setToolIdentifier(pt.getOurGuid());
    return null;
  }

  public BbPropertyResourceBundle getProxyToolBundle(ProxyTool pt, BbLocale locale) throws IOException
  {
    if (pt.getBundle() == null)
    {
      return null;
    }
    // ISO-8859-1 turns each char into one byte; chars outside it become '?'.
    return new BbPropertyResourceBundle(new ByteArrayInputStream(pt.getBundle().getBytes(StandardCharsets.ISO_8859_1)));
  }

  /**
   * The LTI role of the user in the course; without a membership, Administrator for system
   * administrators and Learner otherwise.
   */
  public String getLtiRole(User user, CourseMembership cm, String ltiVersion)
  {
    if (cm == null)
    {
      return User.SystemRole.SYSTEM_ADMIN.equals(user.getSystemRole()) ? "Administrator" : "Learner";
    }
    CourseMembership.Role role = cm.getRole();
    if (CourseMembership.Role.INSTRUCTOR.equals(role))
    {
      return "Instructor";
    }
    // Graders get the same LTI role as teaching assistants.
    if (CourseMembership.Role.TEACHING_ASSISTANT.equals(role) || CourseMembership.Role.GRADER.equals(role))
    {
      return "TeachingAssistant";
    }
    if (CourseMembership.Role.COURSE_BUILDER.equals(role))
    {
      return "ContentDeveloper";
    }
    return "Learner";
  }

  /**
   * The launch parameters (custom ones prefixed "custom_") with the OAuth 1.0 HMAC-SHA1 signature.
   */
  public Map<String, String> transformAndSign(Map<String, String> parameters, Map<String, String> customParameters,
      Map<String, String> cookies, String securityProfile, OAuthSecurityProfileArgs args, String ltiVersion,
      String messageType) throws GeneralSecurityException
  {
    // TreeMap keeps the keys sorted; a custom key that collides with a given parameter replaces
    // it.
    Map<String, String> result = new TreeMap<String, String>(parameters);
    for (Map.Entry<String, String> e : customParameters.entrySet())
    {
      result.put("custom_" + e.getKey(), e.getValue());
    }
    // These are set after the caller's entries, so these LTI and OAuth values always win over
    // same-named ones.
    result.put("lti_version", ltiVersion);
    result.put("lti_message_type", messageType);
    result.put("oauth_consumer_key", args.getKey());
    result.put("oauth_signature_method", "HMAC-SHA1");
    // Seconds since the epoch, not milliseconds.
    result.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
    // Long.toHexString of a negative value gives its 16 two's-complement digits, so the nonce
    // never has a sign.
    result.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
    result.put("oauth_version", "1.0");
    result.put("oauth_callback", "about:blank");
    // Signed last, over every other entry.
    result.put("oauth_signature", sign(args, result));
    return result;
  }

  /**
   * The OAuth 1.0 HMAC-SHA1 signature of the sorted parameters (oauth_signature left out).
   */
  public static String sign(OAuthSecurityProfileArgs args, Map<String, String> params) throws GeneralSecurityException
  {
    Map<String, String> sorted = new TreeMap<String, String>(params);
    // Any existing signature is dropped, so signing an already signed map yields the same base
    // string.
    sorted.remove("oauth_signature");
    // Parameters are encoded once by formEncode and the whole string again, so value "x y" appears
    // as "x%2520y".
    String base = args.getMethod().toUpperCase() + "&" + encode(args.getUrl()) + "&" + encode(formEncode(sorted));
    Mac mac = Mac.getInstance("HmacSHA1");
    // The key is the encoded secret plus "&" with no token secret: secret "s" gives key "s&".
    mac.init(new SecretKeySpec((encode(args.getSecret()) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
  }

  public boolean sendCourseDeleted(ProxyTool pt, String courseId)
  {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("course_id", courseId);
    return notifyTool(pt.getId(), "course-deleted", params);
  }

  public boolean sendCourseCopied(String proxyToolId, Id srcCourseId, Id tgtCourseId, boolean exact)
      throws PersistenceException
  {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("source_course_id", srcCourseId.toExternalString());
    params.put("target_course_id", tgtCourseId.toExternalString());
    params.put("exact", Boolean.toString(exact));
    return notifyTool(Id.generateId(ProxyTool.DATA_TYPE, proxyToolId), "course-copied", params);
  }

  public boolean sendContentCopied(ProxyTool pt, String handle, Id contentHandlerId, Id contentId, Id srcCourseId,
      Id newContentId, Id tgtCourseId, String extId)
  {
    Map<String, String> params = contentParams(handle, contentId, srcCourseId, extId);
    params.put("new_content_id", newContentId.toExternalString());
    params.put("target_course_id", tgtCourseId.toExternalString());
    return notifyTool(pt.getId(), "content-copied", params);
  }

  /**
   * As sendContentCopied, to the given link URL.
   */
  public boolean sendContentCopiedEx(ProxyTool pt, String handle, Id contentId, Id srcCourseId, Id newContentId,
      Id tgtCourseId, String url, String extId, boolean exact)
  {
    Map<String, String> params = contentParams(handle, contentId, srcCourseId, extId);
    params.put("new_content_id", newContentId.toExternalString());
    params.put("target_course_id", tgtCourseId.toExternalString());
    params.put("exact", Boolean.toString(exact));
    // Posts straight to url without consulting proxy_links.
    return post(url, params);
  }

  public boolean sendContentDeleted(ProxyTool pt, String handle, Id contentHandlerId, Id contentId, Id courseId,
      String extId)
  {
    return notifyTool(pt.getId(), "content-deleted", contentParams(handle, contentId, courseId, extId));
  }

  private static Map<String, String> contentParams(String handle, Id contentId, Id courseId, String extId)
  {
    // LinkedHashMap keeps insertion order in the body; ext_id is sent only when known.
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("handle", handle);
    params.put("content_id", contentId.toExternalString());
    params.put("course_id", courseId.toExternalString());
    if (extId != null)
    {
      params.put("ext_id", extId);
    }
    return params;
  }

  /**
   * Posts to the tool's link of the type; true when the tool has no such link.
   */
  private boolean notifyTool(Id proxyToolId, String linkType, Map<String, String> params)
  {
    // Returns false when the link can't be read or when the post fails.
    String url;
    Connection con;
    try
    {
      con = ConnectionManager.getDefaultConnection();
    }
    catch (ConnectionNotAvailableException e)
    {
      LogServiceFactory.getInstance().logError("No connection to load the " + linkType + " link of proxy tool " + proxyToolId, e);
      return false;
    }
    try
    {
      PreparedStatement stmt = con.prepareStatement(LINK_SQL);
      try
      {
        Bb5Util.setId(stmt, 1, proxyToolId);
        stmt.setString(2, linkType);
        ResultSet rst = stmt.executeQuery();
        // Closing the statement below also closes this ResultSet.
        url = rst.next() ? rst.getString(1) : null;
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      LogServiceFactory.getInstance().logError("Could not load the " + linkType + " link of proxy tool " + proxyToolId, e);
      return false;
    }
    finally
    {
      // Released before posting, so no database connection is held during the HTTP call.
      ConnectionManager.releaseDefaultConnection(con);
    }
    return url == null || post(url, params);
  }

  private static boolean post(String url, Map<String, String> params)
  {
    String body = formEncode(params);
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream os = con.getOutputStream();
      try
      {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
      finally
      {
        os.close();
      }
      int code = con.getResponseCode();
      // Only 2xx counts; redirects and errors return false.
      return code >= 200 && code < 300;
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logError("Could not notify proxy tool at " + url, e);
      return false;
    }
  }

  /** "name=value&..." with names and values encoded by {@link #encode(String)}, in the map's order. */
  private static String formEncode(Map<String, String> params)
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : params.entrySet())
    {
      // No separator before the first pair: {a=1, b=x y} gives "a=1&b=x%20y".
      sb.append(sb.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
    }
    return sb.toString();
  }

  private static String encode(String value)
  {
    try
    {
      // URLEncoder does form encoding, and the replacements give RFC 3986 percent encoding: "a
      // b*~" becomes "a%20b%2A~". A literal "+" was already "%2B", so only spaces change. null
      // encodes as "".
      return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20").replace("*", "%2A")
          .replace("%7E", "~");
    }
    catch (IOException e)
    {
      // UTF-8 is always supported, so this is not reached in practice.
      throw new IllegalStateException(e);
    }
  }
}
