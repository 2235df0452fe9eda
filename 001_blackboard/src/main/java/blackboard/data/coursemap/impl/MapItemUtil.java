package blackboard.data.coursemap.impl;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.Link;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.Map;

/**
 * URLs and availability checks for the items of the course map.
 */
public final class MapItemUtil
{
  private static final String CONTENT_DIR = "/webapps/blackboard/content/";
  private static final String LIST_CONTENT = CONTENT_DIR + "listContent.jsp";
  private static final String LIST_CONTENT_EDITABLE = CONTENT_DIR + "listContentEditable.jsp";
  private static final String CONTENT_WRAPPER = CONTENT_DIR + "contentWrapper.jsp";
  private static final String LEARNING_UNIT = "/webapps/blackboard/execute/displayLearningUnit?course_id=%s&content_id=%s";

  private MapItemUtil()
  {
  }

  /**
   * The page that shows the item: a lesson through the lesson view, a folder as a list, and any
   * other item within its parent's list.
   */
  public static String getContentViewUrl( Content cnt, Course course, boolean inLesson )
  {
    // The lesson view wins even for a folder; the URL reads
    // "…displayLearningUnit?course_id=C&content_id=X" with the course and item external Ids.
    if ( inLesson )
    {
      return String.format( LEARNING_UNIT, course.getId().toExternalString(), cnt.getId().toExternalString() );
    }
    if ( cnt.getIsFolder() )
    {
      return contentUrl( LIST_CONTENT, course, cnt.getId() );
    }
    // A non-folder item opens its parent's list; a null parent Id leaves content_id empty.
    return contentUrl( LIST_CONTENT, course, cnt.getParentId() );
  }

  /**
   * The page that edits the item: its folder's (or its own, for a folder) editable list.
   */
  public static String getContentEditUrl( Content cnt, Course course )
  {
    // Same folder choice as the view URL, so view and edit show the same list.
    Id folderId = cnt.getIsFolder() ? cnt.getId() : cnt.getParentId();
    return contentUrl( LIST_CONTENT_EDITABLE, course, folderId );
  }

  /**
   * The page a course menu entry for a content area opens.
   */
  public static String getContentTocViewUrl( Content cnt, Course course, boolean isLesson )
  {
    if ( isLesson )
    {
      return String.format( LEARNING_UNIT, course.getId().toExternalString(), cnt.getId().toExternalString() );
    }
    return contentUrl( LIST_CONTENT, course, cnt.getId() );
  }

  public static String getContentTocEditUrl( Content cnt, Course course )
  {
    return contentUrl( LIST_CONTENT_EDITABLE, course, cnt.getId() );
  }

  /**
   * Only content areas and content items of the course menu are edited as content.
   */
  public static boolean isContentEditable( CourseToc.Target targetType, Content content )
  {
    // Every other target, such as DIVIDER or SUBHEADER, gives false.
    return targetType == CourseToc.Target.CONTENT || targetType == CourseToc.Target.CONTENT_ITEM;
  }

  /**
   * The page a course link leads to: the content list of the linked item for content, else the
   * content wrapper of the linked object; null when there is no link.
   */
  public static String getCourseLinkLocation( Link link )
  {
    // A null link or one without a valid target yields no location.
    if ( link == null || !Id.isValid( link.getReferredToId() ) )
    {
      return null;
    }
    String id = link.getReferredToId().toExternalString();
    // A link without a valid course Id gets an empty course_id parameter rather than no location.
    String courseId = Id.isValid( link.getCourseId() ) ? link.getCourseId().toExternalString() : "";
    if ( link.getReferredToType() == Link.ReferredToType.CONTENT )
    {
      return LIST_CONTENT + "?course_id=" + courseId + "&content_id=" + id;
    }
    return CONTENT_WRAPPER + "?course_id=" + courseId + "&content_id=" + id;
  }

  /**
   * An item is available when it and all its loaded parents are available, within their dates,
   * and not blocked by the user's content status (adaptive release rules).
   */
  public static boolean isContentAvailable( Id contentId, Map<Id, Content> contentMap,
                                            Map<Id, ContentStatus> contentStatusMap )
  {
    // Walks up through parent Ids; an invalid Id or one missing from contentMap ends the walk, and
    // the rest of the chain counts as available.
    Id id = contentId;
    // One clock reading, so every ancestor is tested against the same instant.
    long now = System.currentTimeMillis();
    while ( id != null && Id.isValid( id ) )
    {
      Content cnt = contentMap.get( id );
      if ( cnt == null )
      {
        break;
      }
      if ( !cnt.getIsAvailable() )
      {
        return false;
      }
      // A start or end equal to now still counts as within the dates.
      if ( cnt.getStartDate() != null && cnt.getStartDate().getTimeInMillis() > now )
      {
        return false;
      }
      if ( cnt.getEndDate() != null && cnt.getEndDate().getTimeInMillis() < now )
      {
        return false;
      }
      // With no status map the rule checks are skipped; an item without a status entry passes.
      if ( contentStatusMap != null )
      {
        ContentStatus status = contentStatusMap.get( id );
        if ( status != null && !status.getPassesRule() )
        {
          return false;
        }
      }
      id = cnt.getParentId();
    }
    return true;
  }

  /**
   * A staff information entry is available when it and its loaded parent folders are available.
   */
  public static boolean isStaffInfoAvailable( StaffInfo staffInfo, Map<Id, StaffInfo> staffInfoMap )
      throws PersistenceException
  {
    // Walks up until a parent is not found in staffInfoMap; the first unavailable entry decides.
    StaffInfo current = staffInfo;
    while ( current != null )
    {
      if ( !current.getIsAvailable() )
      {
        return false;
      }
      current = staffInfoMap.get( current.getParentId() );
    }
    // A null entry is unavailable; any other reaching here had no unavailable entry in its loaded
    // chain.
    return staffInfo != null;
  }

  private static String contentUrl( String page, Course course, Id contentId )
  {
    // A null content Id gives an empty content_id parameter.
    return page + "?course_id=" + course.getId().toExternalString() + "&content_id="
           + ( ( contentId == null ) ? "" : contentId.toExternalString() );
  }
}
