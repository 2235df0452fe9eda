/*
 * Builds a course-map entry for one content item and passes its title, icon, view and edit URLs,
 * availability and lesson flag to MapItem. It also keeps the content and the reviewed flag for
 * callers.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.platform.plugin.ContentHandlerInfo;

public class ContentMapItem extends MapItem implements ContainsContent
{
  private final Content _content;
  private final boolean _reviewed;

  public ContentMapItem(Content cnt, Course course, boolean isAvailable, boolean isReviewed, boolean inLesson)
  {
    // The item counts as a lesson when the content is one or when inLesson is set, and that same
    // flag picks the view URL. A folder whose handler is the blank page gets the document icon,
    // not the folder icon.
    super(cnt.getTitle(), 
      (isFolder(cnt)) ? "/images/ci/icons/folderopen_ti.gif" : "/images/ci/icons/document_ti.gif", 
      MapItemUtil.getContentViewUrl(cnt, course, (cnt.getIsLesson() || inLesson)), 
      MapItemUtil.getContentEditUrl(cnt, course), isAvailable, (cnt.getIsLesson() || inLesson));
    this._content = cnt;
    this._reviewed = isReviewed;
    // Folders have their children reset to null after super runs; other content keeps whatever
    // MapItem set.
    if (cnt.getIsFolder()) {
      this._children = null;
    }
    setLinkInfo(Link.ReferredToType.CONTENT, cnt.getId());
  }

  public Content getContent()
  {
    return this._content;
  }

  public boolean isReviewed() {
    return this._reviewed;
  }

  private static boolean isFolder(Content cnt)
  {
    return (cnt.getIsFolder()) && (!ContentHandlerInfo.BlankPage.getHandle().equals(cnt.getContentHandler()));
  }
}
