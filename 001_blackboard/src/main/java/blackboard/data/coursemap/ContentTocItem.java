/*
 * Builds a course-menu entry backed by a content item and hands its icon, view and edit URLs,
 * availability and window mode to CourseTocItem. It also reports whether the entry is an empty
 * container.
 */
package blackboard.data.coursemap;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.navigation.CourseToc;
import blackboard.platform.plugin.ContentHandlerInfo;

public class ContentTocItem extends CourseTocItem implements ContainsContent
{
  private Content _content;
  private final boolean _reviewed;

  public ContentTocItem(CourseToc toc, Content cnt, Course course, boolean isAvailable, boolean isReviewed, boolean isOpenInParentWindow)
  {
    // The icon rule is the reverse of the map item's: blank pages get the document icon and
    // everything else the open-folder icon. When the TOC target type is not editable, the edit URL
    // falls back to the view URL.
    super(toc, 
      isBlankPage(cnt) ? "/images/ci/icons/document_ti.gif" : "/images/ci/icons/folderopen_ti.gif", 
      MapItemUtil.getContentTocViewUrl(cnt, course, cnt.getIsLesson()), 
      MapItemUtil.isContentEditable(toc.getTargetType(), null) ? MapItemUtil.getContentTocEditUrl(cnt, course) : MapItemUtil.getContentTocViewUrl(cnt, course, cnt.getIsLesson()), isAvailable, isOpenInParentWindow);

    this._content = cnt;
    this._reviewed = isReviewed;
    this._children = null;

    // The link points at the TOC's content id, not at cnt.getId().
    setLinkInfo(Link.ReferredToType.CONTENT, toc.getContentId());
  }

  public Content getContent()
  {
    return this._content;
  }

  /**
   * A blank page is never an empty container; any other content defers to the TOC's content-empty
   * flag.
   */
  public boolean getIsEmptyContainer() {
    if (ContentHandlerInfo.BlankPage.getHandle().equals(this._content.getContentHandler()))
    {
      return false;
    }
    return this._toc.getContentEmpty();
  }

  public boolean isReviewed() {
    return this._reviewed;
  }

  private static boolean isBlankPage(Content cnt)
  {
    return ContentHandlerInfo.BlankPage.getHandle().equals(cnt.getContentHandler());
  }
}
