package blackboard.platform.security.event;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.session.BbSession;
import blackboard.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class encapsulates all the information needed to describe a Security Event.
 */
public class SecurityEvent
{
    /**
     * The constructors store any action string as given and do not check it against these values.
     */
    public static final String ACTION_IGNORED = "ignored";

    public static final String ACTION_EXCEPTION = "exception";

    public static final String ACTION_LOGGED = "log";

    /**
     * Looked up as written first, then in lower case if that yields nothing.
     */
    private static final String USER_AGENT_STR = "USER-AGENT";

    private SecurityEventType _eventType;

    private String _message;

    private String _action;

    private String _name;

    /**
     * Used only once _severityOverride is set; until then the event type supplies the severity.
     */
    private int _severity;

    private boolean _severityOverride = false;

    /**
     * _isSuccess is used only once this flag is set. A false override is therefore kept, not
     * mistaken for unset.
     */
    private boolean _successOverride = false;

    private boolean _isSuccess = false;

    private Date _timestamp;

    /**
     * Keys are limited to the properties the event type declares. They are pre-filled below, and
     * setAdditionalProperty drops any other name.
     */
    private Map<String, String> _additionalProperties = new HashMap<String, String>();

    private Context _context;

    private HttpServletRequest _request;

    private String _userName;

    private String _userId;

    private String _sessionId;

    private String _destServer;

    private String _originIp;

    private String _userAgent;

    private String _requestUrl;

    private Exception _exception;

    /**
     * SecurityEvent constructor
     *
     * @param type SecurityEventType
     * @param message message to be logged with security event
     * @param action action taken by system on event
     * @param getContext true if the SecurityEvent should pull in Context details
     */
    protected SecurityEvent(SecurityEventType type, String message, String action, boolean getContext)
    {
        // _eventType must be assigned before the loop reads its property names. A null type throws
        // NullPointerException here.
        _eventType = type;
        _message = message;
        _action = action;
        // Records when the event was built, not when it is logged.
        _timestamp = new Date();
        for(String propName : _eventType.getAdditionalProperties())
        {
         // A declared but unset property reads as "", not null.
         _additionalProperties.put(propName, "");
        }
        // Without context, user, session and request details stay null unless a request is set
        // later.
        if(getContext)
           setContext(ContextManagerFactory.getInstance().getContext());
    }

    /**
     * SecurityEvent constructor
     *
     * @param type SecurityEventType
     * @param action action taken by system on event
     */
    public SecurityEvent(SecurityEventType type, String action)
    {
        // The message comes from the type's event code.
        this(type, type.getSecurityEventCode().getMessage(), action, true);
    }

    /**
     * SecurityEvent constructor
     *
     * @param type SecurityEventType
     * @param message message to be logged with security event
     * @param action action taken by system on event
     */
    public SecurityEvent(SecurityEventType type, String message, String action)
    {
        this(type, message, action, true);
    }

    /**
     * SecurityEvent constructor
     *
     * @param eventCode the security event code
     * @param action action taken by system on event
     */
    public SecurityEvent(ISecurityEventCode eventCode, String action)
    {
        // The event type is looked up from the code through SecurityEventManager.
        this(SecurityEventManager.Factory.getInstance().getType(eventCode), eventCode.getMessage(), action);
    }

    /**
     * SecurityEvent constructor
     *
     * @param eventCode the security event code
     * @param action action taken by system on event
     * @param request the HttpServletRequest to use for pulling in context
     */
    public SecurityEvent(ISecurityEventCode eventCode, String action, HttpServletRequest request)
    {
        // This runs after context details were pulled. The given request replaces the context
        // request's IP, server, agent and URL, while user and session stay. A null request leaves
        // those earlier values in place.
        this(eventCode, eventCode.getMessage(), action);
        setRequest(request);
    }

    /**
     * SecurityEvent constructor
     *
     * @param eventCode the security event code
     * @param message message to be logged with security event
     * @param action action taken by system on event
     */
    public SecurityEvent(ISecurityEventCode eventCode, String message, String action)
    {
        this(SecurityEventManager.Factory.getInstance().getType(eventCode), message, action);
    }

    /**
     * SecurityEvent constructor
     *
     * @param eventCode the security event code
     * @param message message to be logged with security event
     * @param action action taken by system on event
     * @param request the HttpServletRequest to use for pulling in context
     */
    public SecurityEvent(ISecurityEventCode eventCode, String message, String action, HttpServletRequest request)
    {
        this(eventCode, message, action);
        setRequest(request);
    }

    public SecurityEvent(SecurityEventType type, String message, String action, HttpServletRequest request)
    {
        this(type, message, action);
        setRequest(request);
    }

    /**
     * Gets the associated SecurityEventType
     *
     * @return SecurityEventType
     */
    public SecurityEventType getEventType()
    {
        return _eventType;
    }

    /**
     * Gets the SecurityEvent message
     *
     * @return SecurityEvent message
     */
    public String getMessage()
    {
        return _message;
    }

    /**
     * Gets the severity of the Security Event. Severity can be overridden via setSeverity().
     *
     * @return severity
     */
    public int getSeverity()
    {
        // The override flag, not the value, decides, so a severity of 0 still overrides.
        return _severityOverride ? _severity : _eventType.getSeverity();
    }

    /**
     * Sets the severity of the Security Event.
     *
     * @param severity
     */
    public void setSeverity(int severity)
    {
        _severity = severity;
        _severityOverride = true;
    }

    /**
     * Gets whether this instance of a SecurityEvent is considered a success. The default is based on the
     * Security Event Type. If the success is overriden for this instance, the overriden value is returned.
     *
     * @return true if the Security Event is considered a success
     */
    public boolean getIsSuccess()
    {
        return _successOverride ? _isSuccess : _eventType.getIsSuccess();
    }
    /**
     * Sets if the event was a success or not.
     *
     * @param success
     */
    public void setIsSuccess(boolean success)
    {
        _isSuccess = success;
        _successOverride = true;
    }

    /**
     * Gets the timestamp of the Security Event.
     *
     * @return timestamp
     */
    public Date getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Gets the action taken by the system on the Security Event.
     *
     * @return action
     */
    public String getAction()
    {
        return _action;
    }

    /**
     * Sets Additional information based on the type of event
     *
     * @param propertyName
     * @param propertyValue
     */
    public void setAdditionalProperty(String propertyName, String propertyValue)
    {
        // Names the event type does not declare are dropped silently.
        if (_eventType.isAdditionalProperty(propertyName))
        {
            _additionalProperties.put(propertyName, propertyValue);
        }
    }

    /**
     * Return the additional property value of a security event which has additional properties
     *
     * @param propertyName
     * @return the property value, or null if not present
     */
    public String getAdditionalPropertyValue(String propertyName)
    {
      // Null means the type does not declare the name, or null was stored for it.
      return (_additionalProperties.containsKey(propertyName)) ? _additionalProperties.get(propertyName) : null;
    }

    /**
     * Gets Additional properties (if any)
     *
     * @return map of properties (empty or none)
     */
    protected Map<String, String> getAdditionalProperties()
    {
       // Returns the live map. Writes through it skip the declared-name check.
       return _additionalProperties;
    }

    public String getName()
    {
        // A null or empty name falls back to the type's name, so setName("") restores the default.
        return StringUtil.notEmpty(_name) ? _name : _eventType.getName();
    }

    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Sets the Context on the SecurityEvent. This will pull user and
     * server information out of the passed in context.
     *
     * @param context the Context
     */
    protected void setContext(Context context)
    {
        _context = context;
        // The context's request is used only when no request has been set yet.
        if(_request == null && _context != null)
        {
           setRequest(_context.getRequest());
        }
        if (_context != null)
        {
            Id userIdobj = _context.getUserId();
            // An unset Id leaves _userId null.
            if(userIdobj != null && userIdobj.isSet())
            {
                _userId = userIdobj.getExternalString();
            }

            User user = _context.getUser();
            if (user != null)
            {
                _userName = user.getUserName();
            }
            BbSession session = _context.getSession();
            if (session != null)
            {
                // Recorded as the text form of the session key.
                _sessionId = String.valueOf(session.getBbSessionKey());
            }
        }
    }

    /**
     * Sets the HttpServletRequest on the SecurityEvent.
     * Use setContext() or create SecurityEvent with a request using the constructor.
     *
     * @param req The HttpServletRequest
     */
    protected void setRequest(HttpServletRequest req)
    {
        _request = req;
        // A null request clears _request but keeps the earlier origin IP, server, agent and URL.
        if(_request != null)
        {
            _originIp = _request.getRemoteAddr();
            _destServer = _request.getServerName();
            _userAgent = _request.getHeader(USER_AGENT_STR);
            if(StringUtil.isEmpty(_userAgent))
            {
               // Also used when the header is present but empty.
               _userAgent = _request.getHeader(USER_AGENT_STR.toLowerCase());
            }
            // The request URI excludes the query string.
            _requestUrl = _request.getRequestURI();
        }
    }

    /**
     * Get user name (if any). A user name will be available if there
     * was a context attached to this SecurityEvent and the context
     * was logged on at the time.
     *
     * @return user name
     */
    public String getUserName()
    {
        return _userName;
    }

    /**
     * Get user id (if any).  A user id will be available if there
     * was a context attached to this SecurityEvent and the context
     * was logged on at the time.
     *
     * @return user id
     */
    public String getUserId()
    {
        return _userId;
    }

    /**
     * Get session id (if any).  A session id will be available if there
     * was a context attached to this SecurityEvent and the context
     * was logged on at the time.
     *
     * @return session id
     */
    public String getSessionId()
    {
        return _sessionId;
    }

    /**
     * Get destination server of this SecurityEvent (if any). The destination
     * server will be available if there was an HttpServletRequest attached to this
     * security event. A destination server is the server the request was intended for.
     *
     * @return security event destination server
     */
    public String getDestServer()
    {
        return _destServer;
    }

    /**
     * Get originating IP address of this SecurityEvent (if any). The originating IP
     * address will be available if there was an HttpServletRequest attached to this
     * event.
     *
     * @return security event originating IP address
     */
    public String getOriginIp()
    {
        return _originIp;
    }

    /**
     * Get user Agent of this SecurityEvent (if any). The user agent
     * will be available if there was an HttpServletRequest attached to this
     * event.
     *
     * @return security event user agent
     */
    public String getUserAgent()
    {
        return _userAgent;
    }

    /**
     * Get Request URL of this SecurityEvent (if any). The
     * Request URL will be available if there was an HttpServletRequest attached to this
     * event.
     *
     * @return security event Request URL
     */
    public String getRequestUrl()
    {
        return _requestUrl;
    }

    /**
     * Sets any exception information
     *
     * @param exception
     */
    public void setException(Exception exception)
    {
        _exception = exception;
    }

    /**
     * Gets any existing exception
     *
     * @return exception
     */
    public Exception getException()
    {
        return _exception;
    }

    /**
     * sets the request parameter and the request parameter value
     *
     * @param urlParam
     * @param urlValue
     */
    public void setRequestParameter(String urlParam, String urlValue)
    {
        // Each value is stored only if the type declares "requestparam" or "requestval"
        // respectively. One can be kept while the other is dropped.
        setAdditionalProperty("requestparam", urlParam);
        setAdditionalProperty("requestval", urlValue);
    }

    /**
     * sets the Filename on a security event
     *
     * @param filename
     */
    public void setFileName(String filename)
    {
    	// Dropped unless the event type declares "fname".
    	setAdditionalProperty("fname", filename);
    }
}
