package blackboard.servlet.renderer.ngui;

import blackboard.persist.Id;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.servlet.JspResourceHelper;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.servlet.renderer.BaseMenuRenderer;
import blackboard.util.EditModeUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the HTML side bar for Course menu
 */
public class LearningSystemMenuRenderer extends BaseMenuRenderer
{
  private final HttpServletRequest _request;
  private final Id _courseId;
  private final boolean _editMode;

  public LearningSystemMenuRenderer(HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext)
  {
    // Picks up the course id from the current request context and never renders in edit mode; the
    // other constructor rejects a null course id, so this only works where the context has a
    // course.
    this(request, response, servletContext, getContext().getCourseId(), false);
  }

  /**
   * Constructs a learning system menu renderer
   * @param request The http request
   * @param response The http response
   * @param servletContext The servlet context
   * @param courseId The course id
   * @param editMode true if the menu should render in edit mode
   */
  public LearningSystemMenuRenderer(HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext, Id courseId, boolean editMode)
  {
    super(request, response, servletContext);

    // Both request and course id are required here because the cache key and cache invalidation
    // are built from them later; a null fails at construction instead.
    _request = Preconditions.checkNotNull(request);
    _courseId = Preconditions.checkNotNull(courseId);
    _editMode = editMode;
  }

  private static Context getContext()
  {
    return ContextManagerFactory.getInstance().getContext();
  }

  @Override
  public void initialRender(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext)
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

    // Only renders if JS/NGUI module is enabled.
    if (resourceIncludeUtil.isEnabled()) {
      // Edit mode is worked out here from the course-areas entitlement, not from the _editMode
      // field, so script loading can differ from the cache key variant.
      boolean isEditMode = EditModeUtil.getEditMode(CourseEntitlement.CONFIGURE_COURSE_AREAS.getEntitlementUid());

      BbResourceBundle ngTagsBundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dynamictree.expand");
      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dynamictree.collapse");
      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dynamictree.expand.folder");
      resourceIncludeUtil.addJsBundleMessage(ngTagsBundle, "dynamictree.collapse.folder");
      JspResourceHelper.addDragDropMessages(resourceIncludeUtil, ngTagsBundle);

      // The flyout form script is only needed when the menu can be edited, so it is left off for
      // read-only views.
      if (isEditMode) {
        resourceIncludeUtil.addJsFile("/javascript/ngui/flyoutform.js");
      }

      resourceIncludeUtil.addJsFile("/javascript/ngui/tree.js");
      resourceIncludeUtil.addJsFile("/javascript/ngui/coursemenu.js");

      // add DWR libraries
      resourceIncludeUtil.addJsFile("/javascript/dwr/engine.js");
      resourceIncludeUtil.addJsFile("/javascript/dwr/util.js");

      // Need to set NonceUtil params for LS menu web service calls.
      resourceIncludeUtil.addOnLoadJsSnippet("courseMenu.nonceKey = '" + NonceUtil.AJAX_NONCE_KEY + "';");
      // The menu's web service calls need the ajax nonce key and value, so both are pushed to the
      // page on load; they are only added when resource includes are enabled.
      resourceIncludeUtil.addOnLoadJsSnippet("courseMenu.nonceValue = '" + NonceUtil.getAjaxNonce(httpRequest)
          + "';");
    }
  }

  /**
   * Get the output cache listener configuration used. This is used to register a callback for anytime an element is
   * removed from the cache.
   * 
   * @return the cache configuration
   */
  @Override
  protected Optional<AbstractCachingRenderer.OutputCacheListenerConfiguration> getOutputCacheListenerConfiguration()
  {
    // invalidate the map cache
    CourseMapManager mapManager = CourseMapManagerFactory.getInstance();
    // The course map cache is cleared for this course every time the listener configuration is
    // requested, so asking for it is not free of side effects.
    mapManager.invalidateCache(_courseId);

    // Registers a listener on the course map cache so that menus cached for a course are dropped
    // when that course's map entry is removed.
    return Optional.of(new AbstractCachingRenderer.OutputCacheListenerConfiguration("courseMapCache",
        new CourseMapElementListener(), false));
  }

  /**
   * Gets the dispatcher used to render the menu.
   * 
   * @param servletContext the servlet context
   * @return the request dispatcher
   */
  @Override
  public RequestDispatcher getRenderDispatcher(ServletContext servletContext)
  {
    // The menu is rendered by a dispatcher in the /webapps/blackboard context, not the caller's
    // own context.
    return servletContext.getContext("/webapps/blackboard").getRequestDispatcher(
        "/execute/course/displayMenuInclude");
  }

  /**
   * Renders the course menu web service call result
   * @return the course menu HTML
   * @throws IOException contetn capture writer has I/O error
   */
  public final String renderMenu() throws IOException
  {
    // A missing or non-"true" parameter parses to false, so the course map cache is left alone by
    // default.
    boolean refreshCourseMenu = Boolean.parseBoolean(_request.getParameter("refreshCourseMenu"));
    CourseMapManager courseMapManager = CourseMapManagerFactory.getInstance();

    // if user edit course menu in CA, we need to invalidate the cache
    if (refreshCourseMenu) {
      courseMapManager.invalidateCache(_courseId);
    } // end if (refreshCourseMenu)

    // Edit-mode and normal menus are cached under separate keys; for example "course-sessionKey"
    // and "course-sessionKey-editMode".
    return cachedRender(getCacheKey(_editMode));
  }

  /**
   * Evicts the menu from the cache
   */
  public final void evictMenu()
  {
    // remove all possible menus, edit mode and non-edit mode.
    evictStartsWith(getCacheKey(false));
  }

  /**
   * This method creates a key for the cache which gets directed through the cached render method. The output will be
   * {course id}-{session key}[-editMode]
   * 
   * @param editMode true if the key is for the edit mode menu
   * @return the cache key
   */
  String getCacheKey(boolean editMode)
  {
    // create the cacheKey based on course id
    StringBuilder cacheKey = new StringBuilder(_courseId.toExternalString());
    // The dash separates course id and session key, so evicting by the non-edit key as a prefix
    // also removes the "-editMode" variant.
    cacheKey.append("-");

    BbSession session = BbSessionManagerServiceExFactory.getInstance().getSession(_request);
    // The session key makes each cached menu private to one session; two users of the same course
    // never share a cached entry.
    cacheKey.append(session.getBbSessionKey());

    if (editMode) {
      cacheKey.append("-editMode");
    } // end if (editMode)

    return cacheKey.toString();
  }

  /**
   * Handles element removal for the course map projection cache. Currently we search the LS menu cache for keys that
   * start with the course id.
   */
  private final class CourseMapElementListener implements CacheElementListener
  {

    /**
     * Course map keys carry a fixed "courseMapData:" prefix; stripping it leaves the course id,
     * and eviction by that prefix removes every session's menu for the course.
     */
    @Override
    public void elementRemoved(CacheElementEvent e)
    {
      // get the course id
      String key = (String) e.getElement().getKey();

      // strip off the prefix
      int prefixLen = "courseMapData:".length();
      // Assumes every removed key starts with the prefix; a shorter key would throw from
      // substring.
      String courseId = key.substring(prefixLen);

      // evict the menu
      evictStartsWith(courseId);
    } // end elementRemoved()

    @Override
    public void elementAdded(CacheElementEvent e)
    {
      // nothing to do
    } // end elementAdded()

    @Override
    public void elementEvicted(CacheElementEvent e)
    {
      // nothing to do
    } // end elementEvicted()

    @Override
    public void elementExpired(CacheElementEvent e)
    {
      // nothing to do
    } // end elementExpired()

    @Override
    public void elementUpdated(CacheElementEvent e)
    {
      // nothing to do
    } // end elementUpdated()

  } // end class CourseMapElementListener

} // end class LearningSystemMenuRenderer
