package blackboard.data.content;

import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.navigation.CourseToolSettings;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.ToolSettingsManager;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerType;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.impl.ContentHandlerTypeDAO;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.resolver.ContentResolver;
import blackboard.util.resolver.CourseResolver;
import blackboard.util.resolver.GroupResolver;
import blackboard.util.resolver.Resolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * ContentHandlerWrapper is a helper class with methods to talk with ContentHandlers, given a Content object
 * 
 */
@PublicAPI
public final class ContentHandlerWrapper
{
  /**
   * Key under which getDefaultInstance caches one wrapper on the current Context, so repeated
   * calls within that Context share the same instance.
   */
  private static final String CONTENT_HANDLER_WRAPPER_ON_CONTEXT = 
      "blackboard.data.content.ContentHandlerWrapper:Default";
  
  private final Course _course;
  private final Group _courseGroup;
  
  /**
   * Private so instances come only from getInstance or getDefaultInstance; the course and group
   * are fixed for the wrapper's lifetime and feed every resolve call below.
   */
  private ContentHandlerWrapper(Course crs, Group grp)
  {
    _course = crs;
    _courseGroup = grp;
  }
  
  /**
   * Gets an instance determined by the specified Course and Group
   * 
   * @param crs The Course
   * @param grp The Group
   *
   * @return An instance of the ContentHandlerWrapper initialized for the specified Course and Group
   */
  public static ContentHandlerWrapper getInstance(Course crs, Group grp)
  {
    return new ContentHandlerWrapper(crs, grp);
  }

  /**
   * <p><dl>
   * <dt><strong>
   *   Warning: The default instance of ContentHandlerWrapper is stored as an attribute on the
   *   current Context. USE IT ONLY FROM A WEB INTERFACE
   *   </strong></dt></dl>
   *</p>
   *
   * @return  An instance of ContentHandlerWrapper that is either retrieved from the current Context
   *          or a new instance created for the Context's course and group
   */
  public static ContentHandlerWrapper getDefaultInstance()
  {
    Context ctx =
      ContextManagerFactory.getInstance().getContext();
    
    ContentHandlerWrapper chw =
      (ContentHandlerWrapper)ctx.getAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT);
    
    // Only the first call on a Context builds the wrapper; later calls reuse it, even if the
    // Context's course or group has changed since.
    if (chw == null)
    {
      chw = new ContentHandlerWrapper(ctx.getCourse(), ctx.getGroup());
      ctx.setAttribute(CONTENT_HANDLER_WRAPPER_ON_CONTEXT, chw);
    }
    
    return chw;
  }
  
  /**
   * Returns a list of all available content handlers for the specified course
   *
   * @return A List of ContentHandler objects with their types loaded
   */
  public List<ContentHandler> getAvailableContentHandlers()
  {
    List<ContentHandler> handlers = new ArrayList<ContentHandler>();
    try
    {
      List<Id> ids = new ArrayList<Id>();
      ToolSettingsManager tsm = ToolSettingsManagerFactory.getInstance();
      // Handlers and ids are filled in the same order, one id per handler, so the type map can be
      // matched back by id.
      List<CourseToolSettings> settings = tsm.loadAllCourseToolSettings(_course.getId(), 
                                                                        CourseToolSettings.CourseToolType.ContentHandler, 
                                                                        true);
      for (CourseToolSettings setting : settings)
      {
        handlers.add(setting.getContentHandler());
        ids.add(setting.getContentHandler().getId());
      }
      // get types for content handlers
      Map<Id, List<ContentHandlerType>> typeMap = new ContentHandlerTypeDAO().loadByContentHandlerIds(ids);
      for (ContentHandler ch : handlers)
      {
        // A handler with no entry in the type map gets null from Map.get, so setTypes may receive
        // null.
        ch.setTypes(typeMap.get(ch.getId()));
      }
    }
    catch (PersistenceException e)
    {
      // Persistence failures become unchecked exceptions; a partially filled list is never
      // returned.
      throw new RuntimeException(e);
    }
    
    return handlers;
  }
  
  /**
   * Gets the name or title of the specified ContentHandler resolved for context
   *
   * @param ch The ContentHandler
   *
   * @return The resolved name or title
   */
  public String getName(ContentHandler ch)
  {
    String url = ch.getName();
    return resolveWithCourseGroup(url);
  }
  
  /**
   * Gets the HTML action url for the create function for the specified ContentHandler resolved for context
   *
   * @param ch     The ContentHandler
   * @param parent The Parent of the new Content object
   *
   * @return the resolved HTML action url for the create function
   */
  public String getCreateUrl(ContentHandler ch, Content parent)
  {
    String url = ch.getHttpActionCreate();
    return resolveWithContent(url, parent);
  }
  
  /**
   * Gets the url for the toolbar icon for the ContentHandler resolved for context
   *
   * @param ch The ContentHandler
   *
   * @return the resolved URL
   */
  public String getIconToolbarUrl(ContentHandler ch)
  {
    String url = ch.getIconToolbar();
    
    // Absolute paths may carry course or group placeholders and are resolved; any other value is a
    // bare file name placed under a fixed directory without resolving, e.g. "add.gif" becomes
    // "/images/ci/actionbar/add.gif".
    if (url.startsWith("/"))
    {
      return resolveWithCourseGroup(url);
    }
    else
    {
      // relative icon names live under the action bar image directory
      return "/images/ci/actionbar/" + url;
    }
  }
  
  /**
   * Gets the url for the icon for the Content object resolved for context
   *
   * @param cnt The Content object that needs an icon
   *
   * @return the resolved URL
   */
  public String getIconListUrl(Content cnt)
  {
    // first, see if it is a link, because then the image url isn't dependent on the handler but the target
    String strContentHandler = cnt.getContentHandler();
    String url = null;
    // For course and tool links the icon comes from the link target; if that resolves to null, the
    // handler's own icon is used instead.
    if (strContentHandler.equals("resource/x-bb-courselink") ||
        strContentHandler.equals("resource/x-bb-toollink"))
    {
      url = resolveWithContent(cnt.getLinkTargetIconUrl(), cnt);
    }
    
    if (null == url)
    {
      ContentHandler ch = getContentHandler(strContentHandler);
      // An unknown handler gets the greyed "document_non.gif" without any resolving.
      url = ch==null?"document_non.gif":resolveWithContent(ch.getIconList(), cnt);
    }
    
    // An empty resolved URL falls back to the default document icon.
    if (url == null || url.equals(""))
    {
      url = "document_on.gif";
    }
    
    Calendar now = Calendar.getInstance();
    // Content that is switched off, not yet started or already ended gets the "_non" variant, e.g.
    // "document_on.gif" becomes "document_non.gif"; this is the same date test as
    // ContentManager.checkAvailability.
    if (!cnt.getIsAvailable() ||
        (null != cnt.getStartDate() && cnt.getStartDate().after(now)) ||
        (null != cnt.getEndDate() && cnt.getEndDate().before(now)))
    {
      url = StringUtil.replace(url, "_on", "_non");
    }
    
    // Absolute and http/https URLs are left as is; bare names such as "folder_on.gif" get the icon
    // set prefix for the course's service level.
    if (!url.startsWith("/") && !url.startsWith("http://") && !url.startsWith("https://"))
    {
      // relative icon names are prefixed with the icon set for the course's service level
      String iconStub = ImageUrlUtil.getIconSetStub(_course.getServiceLevelType());
      url = iconStub + url;
    }
      
    
    return url;
  }
  
  /**
   * Gets the URL used to modify a piece of content.
   *
   * @param cnt The Content object that needs to be modified
   *
   * @return the URL to the modify page
   */
  public String getModifyUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    String url = "";
    
    if (ch == null)
    {
      // Without a registered handler the modify link goes to the plug-in types admin page, with
      // the raw handle appended.
      url = "/webapps/blackboard/admin/plugin_types.jsp?content-handler=" + cnt.getContentHandler();
    }
    else
    {
      url = ch.getHttpActionModify();
      url = resolveWithContent(url, cnt);
    }
    
    return url;
  }

  /**
   * Determines if a Content can be copied to another Course; useful for 
   * placing the rights guard around a copy button
   *
   * @param cnt The Content object that we want to copy
   *
   * @return true if the Content's handler allows copying
   */
  public boolean canCopy(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    // Content whose handler is not registered can never be copied.
    return ch != null ? ch.canCopy() : false;
  }
  
  /**
   * Gets the URL to the download view for the specified Content item, including the user id
   *
   * @param content The Content object to view
   * @param user    The User
   *
   * @return The url to the download view
   */
  public String getContentViewUrl(Content content, User user)
  {
    // Folders link to their own listing; items link to their parent's listing with an anchor on
    // the item.
    if (content.getIsFolder())
    {
        return getFolderViewUrl(content, user.getId());
    }
    else
    {
        return getContentItemViewUrl(content, user.getId());
    }
  }
  
  /**
   * Gets the URL to the download view for the specified Content item
   *
   * @param content The Content object to view
   *
   * @return the url to the download view
   */
  public String getContentViewUrl(Content content)
  {
    if (content.getIsFolder())
    {
        return getFolderViewUrl(content, null);
    }
    else
    {
        return getContentItemViewUrl(content, null);
    }
  }
  
  /**
   * Gets the Folder View URL
   *
   * @param content The Content object that represents a folder
   * @param userId  The Id of the user
   *
   * @return the folder view url
   */
  private String getFolderViewUrl(Content content, Id userId)
  {
    return getContentViewUrl(content.getCourseId(), content.getId(), null, userId);
  }
  
  /**
   * Gets the Content Item View URL
   *
   * @param content The Content object that represents an item, not a folder 
   * @param userId  The Id of the user
   *
   * @return the item view url
   */
  private String getContentItemViewUrl(Content content, Id userId)
  {
    Id contentId = content.getId();
    Id parentId = content.getParentId();
    
    // By default the item is shown inside its parent's listing and reached through the anchor.
    Id targetContentId = parentId;
    // Obviously, if the item is at the root, we need to go to the root with the anchor
    if (! content.getParentId().isSet())
    {
        targetContentId = contentId;
    }
    return getContentViewUrl(content.getCourseId(), targetContentId, contentId, userId);
  }
  
  /**
   * Gets the View URL (used by private methods above)
   *
   * @param courseId      The Id of the course
   * @param contentId     The Content Id
   * @param anchorId      The Id of the anchor
   * @param userId        The Id of the user
   *
   * @return the url to the content view
   */
  private String getContentViewUrl(Id courseId, Id contentId, Id anchorId, Id userId)
  {
    StringBuilder urlBuf = new StringBuilder("/webapps/blackboard/content/listContent.jsp");
    
    // Hashtable rejects null values, so courseId and contentId must be non-null here; the
    // parameter order in the query string is not fixed.
    Map<String, String> queryStringParams = new Hashtable<String, String>();
    
    //Add query string params
    queryStringParams.put("course_id", courseId.toExternalString());
    queryStringParams.put("content_id", contentId.toExternalString());
    if (userId != null)
    {
      queryStringParams.put("user_id", userId.toExternalString());
    }

    //append to queryString
    String queryString = UrlUtil.getQueryString(queryStringParams);

    // Adds "?" only if the utility did not already start the string with one.
    if (!queryString.startsWith("?"))
    {
      urlBuf.append("?");
    }
    
    urlBuf.append(queryString);

    //Add anchor param
    if (null != anchorId && anchorId.isSet())
    {
      urlBuf.append("#");
      urlBuf.append(anchorId.toExternalString());
    }
    
    return urlBuf.toString();
  }
  
  /**
   * Gets the content handler's CP view URL for the Content object
   *
   * @param cnt The Content object that needs to be have its view url retrieved
   *
   * @return the resolved view url
   */
  public String getCpViewUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    // Returns null when the handler is unknown or has no CP view action; callers must handle null.
    if (ch == null)
    {
      return null;
    }
    
    String url = ch.getHttpActionCpView();
    if (StringUtil.isEmpty(url))
    {
      return null;
    }
    return resolveWithContent(url, cnt);
  }
  
  /**
   * Gets the URL used for a 'popup' style view of the Content object
   *
   * @param cnt The Content object that needs to be have its view url retrieved
   *
   * @return the resolved view url
   */
  public String getViewUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    // Same null rules as getCpViewUrl: no handler or an empty view action gives null.
    if (ch == null)
    {
      return null;
    }
    
    String url = ch.getHttpActionView();
    if (StringUtil.isEmpty(url))
    {
      return null;
    }
    return resolveWithContent(url, cnt);
  }
  
  /**
   * Gets the URL used for removal of the Content object resolved for context
   *
   * @param cnt The Content object that needs to be removed
   *
   * @return the resolved removal url
   */
  public String getRemoveUrl(Content cnt)
  {
    ContentHandler ch = getContentHandler(cnt.getContentHandler());
    String url = null;
    
    // The handler's own remove action is used only when its plug-in Id is not set; otherwise, or
    // when that action is empty, the built-in removeItem command is used.
    if (null != ch && !ch.getPlugInId().isSet())
    {
      url = ch.getHttpActionRemove();
    }
    
    if (StringUtil.isEmpty(url))
    {
      url = "/webapps/blackboard/execute/content/removeItem?cmd=remove" +
            "&content_id=@X@content.pk_string@X@" +
            "&course_id=@X@course.pk_string@X@";
    }

    // The @X@...@X@ placeholders in the default URL are filled from the course and the content.
    url = resolveWithContent(url, cnt);

    // the removal is submitted through a javascript form call carrying the url and the item title
    String jsTitle = JsResource.encodeHTML(cnt.getTitle().replace("%", "%25"));
    boolean isFolder = cnt.getIsFolder();
    return "javascript:submitContentItemRemovalForm('" + url + 
           "@hrefTabParams@','" + jsTitle + "'," + isFolder + ")";
  }
  
  /**
   * Resolves a piece of configuration relative to a Content object
   *
   * @param strToResolve The input
   * @param cnt          The Content object
   *
   * @return The resolved String
   */
  private String resolveWithContent(String strToResolve, Content cnt)
  {

    // Each call registers course, content and group components on the base resolver before
    // resolving.
    Resolver resolver = Resolver.getBaseResolver();

    resolver.registerResolverComponent(new CourseResolver(_course));
    resolver.registerResolverComponent(new ContentResolver(_course, cnt));
    resolver.registerResolverComponent(new GroupResolver(_courseGroup));

    return resolver.resolve(strToResolve);
  }
  
  /**
   * Resolves a piece of configuration with just the Course and Group
   *
   * @param strToResolve The input
   *
   * @return The resolved String
   */
  private String resolveWithCourseGroup(String strToResolve)
  {
    Resolver resolver = Resolver.getBaseResolver();

    resolver.registerResolverComponent(new CourseResolver(_course));
    resolver.registerResolverComponent(new GroupResolver(_courseGroup));

    return resolver.resolve(strToResolve);
  }
  
  /**
   * Gets the ContentHandler referenced by the handle
   *
   * @param handle The ContentHandler handle
   *
   * @return The ContentHandler with the specified handle
   */
  private ContentHandler getContentHandler(String handle)
  {
    // May return null for a handle with no registered handler; every caller above checks for that.
    PlugInManager pm = PlugInManagerFactory.getInstance();
    return pm.getContentHandler(handle);
  }
  
  /**
   * Gets the ContentHandler for the specified Content object
   *
   * @param content The Content object to use to find the content handler
   *
   * @return The ContentHandler for the specified Content object
   */
  public ContentHandler getContentHandler(Content content)
  {
    return getContentHandler(content.getContentHandler());
  }


} // ContentHandlerWrapper
