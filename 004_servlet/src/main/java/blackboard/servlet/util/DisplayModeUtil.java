package blackboard.servlet.util;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Display Modes (text/icons) Utility
 */
public class DisplayModeUtil {

  // PUBLIC DATA MEMBERS
  public static final String CONTENT_PARAM_NAME = "content_id";

  public static final String TEXT_ONLY = "T";
  public static final String ICON_ONLY = "I";
  public static final String TEXT_ICON_ONLY = "X";

  /**
   * Get the default display content mode set at course level.
   */
  public static final String getCourseDefaultViewContent() {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();
    if (course != null) {
      return course.getDefaultViewContent().toFieldName();
    } else {
      return null;
    }
  }

  /**
   * Get the current content view mode corresponding to the folder
   * (or the lowest folder along the path to current content).
   */
  public static final String getContentViewMode() throws PersistenceException {
    try {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      @SuppressWarnings("unchecked")
      List<Content> contentList = (List<Content>) ctx.getAttribute("content.context.path.key");
      // The loaded path is cached on the context under this key, so later calls in the same
      // request skip the database.
      if (contentList == null) {
        Id contentId = ctx.getContentId();
        // No valid content id in the context means there is no content mode, and callers then fall
        // back to the course default.
        if (!Id.isValidPkId(contentId)) {
          return null;
        }
        contentList = ContentDbLoader.Default.getInstance().loadContentPath(contentId);
        // The null check runs before the path is cached, so a null path is never stored in the
        // context.
        if (null == contentList) {
          throw new PersistenceException("Invalid contentId.");
        }

        ctx.setAttribute("content.context.path.key", contentList);
      }

      // Return folder's ContentView for the current lowest folder in the path. 
      // If there is no folder then return the ContentView of the first content in the path.
      for (int i = contentList.size() - 1; i >= 0; i--) {
        if (contentList.get(i).getIsFolder()) {
          return contentList.get(i).getViewMode().toFieldName();
        }
      }
      // An empty path list would throw here, since index 0 is read without a size check.
      return contentList.get(0).getViewMode().toFieldName();
    } catch (KeyNotFoundException kex) {
      // If there is no content we'll return null and course default view mode will be used
      return null;
    }
  }

  public static final boolean isContentViewModeIconOnly() throws PersistenceException,
      KeyNotFoundException {
    // Can be null when neither content nor course supplies a mode, which makes the equals call
    // throw.
    String contentViewMode = getCurrentContentViewMode();
    if (contentViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName())) {
      return true;
    }
    return false;
  }

  public static final boolean isContentViewModeTextOnly() throws PersistenceException,
      KeyNotFoundException {
    String contentViewMode = getCurrentContentViewMode();
    if (contentViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName())) {
      return true;
    }
    return false;
  }

  /*
   * Get the setting for the custom display mode of the folder (or the lowest
   * folder along the path to current content) specified by the request.
   * If there is no such folder then obtain this same setting for the course.
   */
  public static final String getCurrentContentViewMode() throws PersistenceException,
      KeyNotFoundException {
    // An empty or null content mode falls back to the course default.
    String contentViewMode = getContentViewMode();
    if (StringUtil.isEmpty(contentViewMode)) {
      contentViewMode = getCourseDefaultViewContent();
    }
    return contentViewMode;
  }

  /*
   * Change the setting for the custom display mode of the specified folder.
   */
  public static final void saveContentViewMode(HttpServletRequest request,
    Content.ContentView contentView) throws Exception {
    // A missing parameter leaves the id null, and it is still passed to the loader.
    String strContentId = request.getParameter(CONTENT_PARAM_NAME);

    ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
    Id idContent = null;
    if (StringUtil.notEmpty(strContentId)) {
      idContent = Id.generateId(Content.DATA_TYPE, strContentId);
    }

    // here we get the current Content value (course doc)
    Content courseDoc = (loaderContent.loadById(idContent));
    // here we set the new content view mode
    courseDoc.setViewMode(contentView);
    // Maps the enum to the single-letter codes used by the content manager; any mode other than
    // text-only or icon-only becomes TEXT_ICON_ONLY.
    String defaultCntView = null;
    if (contentView.equals(Content.ContentView.TEXT_ONLY)) {
      defaultCntView = TEXT_ONLY;
    } else if (contentView.equals(Content.ContentView.ICON_ONLY)) {
      defaultCntView = ICON_ONLY;
    } else {
      defaultCntView = TEXT_ICON_ONLY;
    }
    CourseContentManager courseContentManager = CourseContentManagerFactory.getInstance();
    // False means the change applies only to this item and is not cascaded to children.
    courseContentManager.updateContentsViewMode(idContent, defaultCntView, false);

    // clearcache
    CourseMapManagerFactory.getInstance().invalidateCache(courseDoc.getCourseId());
  }

  /*
   * Change the setting for the custom display mode of the specified folder.
   */
  public static final void saveContentViewMode(HttpServletRequest request, Id contentId)
      throws Exception {
    // Pull contentView and cascade from the request (possibly null)
    String strViewMode = RequestUtil.getStringParameter(request, "contentView", null);
    String strCascade = RequestUtil.getStringParameter(request, "cascade", null);
    // Only a case-insensitive "true" enables cascading; absent or other values do not.
    boolean bCascade = (StringUtil.notEmpty(strCascade) && "true".equalsIgnoreCase(strCascade));

    // If contentView is specified then perform a content update
    if (strViewMode != null) {
      CourseContentManager courseContentManager = CourseContentManagerFactory.getInstance();
      courseContentManager.updateContentsViewMode(contentId, strViewMode, bCascade);
    }
  }

  // Return true if the open content is container
  private static final boolean isContentContainer(HttpServletRequest req)
      throws PersistenceException, KeyNotFoundException {
    Id contentId = Id.UNSET_ID;
    String contentPkStr = UrlUtil.getRequestParameter(req, CONTENT_PARAM_NAME);
    Content content = null;

    if (StringUtil.notEmpty(contentPkStr)) {
      try {
        // An unparsable value leaves the id UNSET_ID, so the load below takes the not-found path.
        contentId = Id.generateId(Content.DATA_TYPE, contentPkStr);
      } catch (Exception e) {
        // probably a content context string
        LogServiceFactory.getInstance().logInfo(
            "Error generating id from content context string: " + contentPkStr, e);

      }
    }

    try {
      ContentDbLoader contentLoader = ContentDbLoader.Default.getInstance();
      content = contentLoader.loadById(contentId);
    } catch (KeyNotFoundException ex) {
      return false;
    }

    if (!(content.getIsFolder()))
      return false;
    return true;
  }

  /*
   * Set action menu item
   */
  public static final void setDisplayViewMenuItem(HttpServletRequest request) throws Exception {
    boolean hideIconOnlyMenuItem = false;
    boolean hideTextOnlyMenuItem = false;
    boolean hideIconAndTextMenuItem = false;

    // The menu item for the mode already in effect is hidden; the other two stay visible.
    String contentViewMode = getCurrentContentViewMode();
    if (contentViewMode.equals(Content.ContentView.ICON_ONLY.toFieldName())) {
      hideIconOnlyMenuItem = true;
    } else if (contentViewMode.equals(Content.ContentView.TEXT_ONLY.toFieldName())) {
      hideTextOnlyMenuItem = true;
    } else
      hideIconAndTextMenuItem = true;

    // The attributes are set only for folders, so non-folder pages get none of them.
    if (isContentContainer(request)) {
      request.setAttribute("displayIconOnlyMenuItem", !hideIconOnlyMenuItem);
      request.setAttribute("displayTextOnlyMenuItem", !hideTextOnlyMenuItem);
      request.setAttribute("displayIconAndTextMenuItem", !hideIconAndTextMenuItem);
    }
  }

}
