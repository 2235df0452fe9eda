package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.SecurityContext;
import blackboard.platform.session.BbSession;

import java.util.List;
import java.util.Map;

/**
 * Access information about the current context for a user request.
 * <p>
 * A context is requested using the {@link ContextManager}.
 * <p>
 * It contains accessors for:
 * <ul>
 * <li>The user.</li>
 * <li>The course.</li>
 * <li>The group.</li>
 * <li>The security context.</li>
 * <li>The HTTP request.</li>
 * <li>The session and session attributes.</li>
 * </ul>
 * <p>
 * Some accessors may return null do to the direct access to the underlying request
 * handling environments.
 * <p>
 * Use the "has" methods to determine if context is available.
 * 
 * @see ContentContext
 */
@PublicAPI
public interface Context extends ContentContext, GroupContext, UserContext, CourseContext, SystemContext,
  RequestContext, Entitled, NavigationContext
{
  /**
   * Name of the parameter that hold the context id.
   * <p>
   * This may be the sequeunce number or the GUID of a course, system definition, group,
   * or user.
   */
  public static final String PARAM_NAME = "bbContext";
  
  /**
   * @return Returns true if there is an active content context.
   */
  public boolean hasContentContext();
  
  /**
   * @return Returns true if there is an active user context.
   */
  public boolean hasUserContext();
  
  /**
   * @return Returns true if there is an active course context.
   */
  public boolean hasCourseContext();
  
  /**
   * @return Returns true if there is an active group context.
   */
  public boolean hasGroupContext();
  
  /**
   * @return Returns true if there is an active system context.
   */
  public boolean hasSystemContext();
  
  /**
   * @return Returns true if there is a request context.
   */
  public boolean hasRequestContext();
  
  /**
   * Adds client-specific state information to the context.
   * <p>
   * This method allows you to pass arbitrary name-value pairs that are associated with the
   * context and propogated for the life of the context. The arbitrary state must be
   * <code>Serializable</code> if the context is itself serializable.
   * @param name Name of the attribute.
   * @param value Object value to be saved.
   */
  public void setAttribute(String name, Object value);
  
  /**
   * Retrieves the client-specific state information that was passed using
   * setAttribute() or returns null if the name is not found.
   * <p>
   * The value is returned to the caller exactly as (and if) it was passed in using
   * setAttribute().
   * 
   * @param name Name of the attribute.
   * @return Object value bound to the name; null if no value is bound to the name.
   */
  public Object getAttribute(String name);
  
  /**
   * Returns a Map of all the client-specific state information attributes that was passed
   * using setAttribute(). Returns an empty Map if no name are set.
   * 
   * @return Map of all the attibutes (or empty Map if none).
   */
  public Map<String, Object> getAttributes();
  
  /**
   * Removes the client-specific state information that was passed using setAttribute()
   * or returns null if the name is not found.
   * 
   * @param name Name of the attribute.
   * @return The object that was removed; null if the name was not found.
   */
  public Object removeAttribute(String name);
  
  /**
   * Return the current request session.
   * 
   * @return The current session.
   */
  public BbSession getSession();
  
  /**
   * This will set an optional override of the context by name.
   * 
   * @param overrideType
   */
  public void setContextOverride(OverrideType overrideType);
  
  /**
   * This will return the Type of the ContextOverride ({@link OverrideType}) or null
   * if not set.
   * 
   * @return the override type, or null
   */
  public OverrideType getContextOverride();
  
  /**
   * Return a list of security contexts to be applied to this context.
   * @return the security contexts
   */
  public List<SecurityContext> getSecurityContexts();
  
  /**
   * The only override currently defined is ADMIN_PANEL; getContextOverride returns null when none
   * is set.
   */
  public static enum OverrideType
  {
    ADMIN_PANEL
  }
}
