package blackboard.platform.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web service call running on the current thread: service, operation, addresses, session and
 * which entitlements apply. Saved sessions are kept by their unique id.
 */
public class WebserviceContext
{
  private static final ThreadLocal<WebserviceContext> CURRENT = new ThreadLocal<WebserviceContext>();

  private static final Map<String, SessionVO> SESSIONS = new ConcurrentHashMap<String, SessionVO>();

  private final String _webservice;
  private final String _operation;
  private final String _fromAddress;
  private final String _transport;
  private final String _toAddress;
  private SessionVO _session;
  private boolean _useToolEntitlements;
  private boolean _useTicketEntitlements;

  private WebserviceContext(String webservice, String operation, String fromAddress, String transport,
      String toAddress)
  {
    _webservice = webservice;
    _operation = operation;
    _fromAddress = fromAddress;
    _transport = transport;
    _toAddress = toAddress;
  }

  /**
   * Starts the context of a call on this thread.
   */
  public static void saveOnThread(String webservice, String operation, String fromAddress, String transport,
      String toAddress)
  {
    CURRENT.set(new WebserviceContext(webservice, operation, fromAddress, transport, toAddress));
  }

  /**
   * The context of the call on this thread; null outside a call.
   */
  public static WebserviceContext getFromThread()
  {
    return CURRENT.get();
  }

  /**
   * Ends the context of the call on this thread.
   */
  public static void removeFromThread()
  {
    CURRENT.remove();
  }

  /**
   * Keeps the session and makes it the session of the call on this thread.
   *
   * @param isTransient true for a session saved while it is being set up
   */
  public static void saveSession(SessionVO session, boolean isTransient)
  {
    SESSIONS.put(session.getUniqueId(), session);
    WebserviceContext ctx = CURRENT.get();
    if (ctx != null)
    {
      ctx._session = session;
    }
  }

  /**
   * A saved session; null when unknown or destroyed.
   */
  public static SessionVO loadSession(String uniqueId)
  {
    return SESSIONS.get(uniqueId);
  }

  public static void destroySession(SessionVO session)
  {
    SESSIONS.remove(session.getUniqueId());
    WebserviceContext ctx = CURRENT.get();
    if (ctx != null && ctx._session == session)
    {
      ctx._session = null;
    }
  }

  /**
   * Whether the tool's entitlements, not a user's, apply to the call on this thread.
   */
  public static void saveUseToolEntitlements(boolean use)
  {
    WebserviceContext ctx = CURRENT.get();
    if (ctx != null)
    {
      ctx._useToolEntitlements = use;
    }
  }

  /**
   * Whether the entitlements of the ticket the session came from apply to the call on this thread.
   */
  public static void saveUseTicketEntitlements(boolean use)
  {
    WebserviceContext ctx = CURRENT.get();
    if (ctx != null)
    {
      ctx._useTicketEntitlements = use;
    }
  }

  public String getWebservice()
  {
    return _webservice;
  }

  public String getOperation()
  {
    return _operation;
  }

  public String getFromAddress()
  {
    return _fromAddress;
  }

  public String getTransport()
  {
    return _transport;
  }

  public String getToAddress()
  {
    return _toAddress;
  }

  public SessionVO getSession()
  {
    return _session;
  }

  public boolean getUseToolEntitlements()
  {
    return _useToolEntitlements;
  }

  public boolean getUseTicketEntitlements()
  {
    return _useTicketEntitlements;
  }
}
