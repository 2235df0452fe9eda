package blackboard.platform.plugin;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.vxi.service.VirtualSystemException;

/**
 * URL helpers for Building Blocks.
 */
@PublicAPI
public class PlugInUtil
{
  public static final String EDITABLE_CONTENT_PAGE = "/webapps/blackboard/content/listContentEditable.jsp";

  /**
   * @return the URL stem of the Building Block's web application in the current installation:
   *         "/webapps/&lt;vendor&gt;-&lt;handle&gt;-&lt;installation uid&gt;/"
   */
  public static String getUriStem(PlugIn plugIn)
  {
    String bbUid;
    try
    {
      // A failure reading the installation surfaces unchecked, as PersistenceRuntimeException.
      bbUid = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getBbUid();
    }
    catch (VirtualSystemException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    // Example: unique handle "vend-tool" and bbUid "abc" give "/webapps/vend-tool-abc/".
    return "/webapps/" + plugIn.getUniqueHandle() + "-" + bbUid + "/";
  }

  /**
   * @return the URL of a path inside the Building Block's web application; absolute URLs and empty
   *         paths are returned unchanged
   */
  public static String getUri(PlugIn plugIn, String path)
  {
    // null is returned as is, and "://" anywhere in the path counts as absolute.
    if (path == null || path.length() == 0 || path.contains("://"))
    {
      return path;
    }
    // The stem already ends in "/", so a leading one is dropped: "/img/a.png" becomes stem +
    // "img/a.png".
    return getUriStem(plugIn) + (path.startsWith("/") ? path.substring(1) : path);
  }

  /** @return the editable content list page of a folder in a course */
  public static String getEditableContentReturnURL(Id contentId, Id courseId)
  {
    return EDITABLE_CONTENT_PAGE + "?content_id=" + contentId.toExternalString() + "&course_id="
           + courseId.toExternalString();
  }
}
