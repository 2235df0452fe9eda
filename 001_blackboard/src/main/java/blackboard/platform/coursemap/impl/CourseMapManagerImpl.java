package blackboard.platform.coursemap.impl;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.coursemap.ContentMapItem;
import blackboard.data.coursemap.ContentTocItem;
import blackboard.data.coursemap.CourseNavigationUtil;
import blackboard.data.coursemap.CourseTocItem;
import blackboard.data.coursemap.MapItem;
import blackboard.data.coursemap.impl.CourseMapCache;
import blackboard.data.coursemap.impl.CourseMapData;
import blackboard.data.coursemap.impl.MapItemUtil;
import blackboard.data.navigation.CourseToc;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.coursemap.CourseMapManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the course map: the course menu (one item per toc) and, below a content item, the tree of
 * its content. Tocs and loaded content are kept per course in the course map cache until the
 * cache of the course is invalidated.
 */
public class CourseMapManagerImpl implements CourseMapManager
{
  /**
   * The course id in external form is appended to this. It is the url of tocs opened through a
   * navigation item that gives no url of its own.
   */
  private static final String COURSE_MAIN_URL = "/webapps/blackboard/execute/courseMain?course_id=";

  /**
   * @param rootContentId null for the course menu items; otherwise the content whose subtree is
   *          returned (folders with their children filled in)
   * @param availableOnly true to leave out the items the user cannot see
   */
  @Override
  public List<MapItem> getItems( Id rootContentId, Course course, User user, CourseMembership membership,
                                 boolean availableOnly )
  {
    try
    {
      // The cached map comes first because status loading and content lookups fill it, and later
      // calls for the same course reuse them.
      CourseMapData data = getCourseMapData( course );
      // A null user gets no content statuses, and every item then counts as not reviewed.
      Id userId = ( user == null ) ? null : user.getId();
      loadUserContentStatus( data, userId );
      // A null root gives the course menu items, not content.
      if ( rootContentId == null )
      {
        return getTocItems( data, user, membership, availableOnly );
      }
      // An invalid root id, or one whose content no longer exists, gives an empty list instead of
      // an error.
      Content root = getContent( data, rootContentId );
      if ( root == null )
      {
        return new ArrayList<MapItem>();
      }
      // The root's lesson flag is passed down, so every descendant is built as part of a lesson.
      return getContentItems( data, root, userId, availableOnly, root.getIsLesson() );
    }
    catch ( PersistenceException e )
    {
      // Database failures are logged and yield an empty map, so callers never see the exception.
      LogServiceFactory.getInstance().logError( "Could not build the course map of course " + course.getId(), e );
      return new ArrayList<MapItem>();
    }
  }

  @Override
  public void invalidateCache( Id courseId )
  {
    CourseMapCache.getInstance().flushCourseMapData( courseId );
  }

  private CourseMapData getCourseMapData( Course course ) throws PersistenceException
  {
    CourseMapCache cache = CourseMapCache.getInstance();
    CourseMapData data = cache.getCourseMapData( course.getId() );
    // On a miss only the tocs are loaded. Content and user statuses are added to the cached map
    // later, as they are needed.
    if ( data == null )
    {
      data = new CourseMapData( course );
      data.setCourseTocs( CourseTocDbLoader.Default.getInstance().loadByCourseId( course.getId() ) );
      cache.setCourseMapData( course.getId(), data );
    }
    return data;
  }

  /** Loads the user's content statuses (adaptive release results) once per cached course map. */
  private void loadUserContentStatus( CourseMapData data, Id userId ) throws PersistenceException
  {
    // Statuses are loaded once per user per cached map. They stay until the course cache is
    // invalidated.
    if ( userId == null || data.getUserContentStatusMap( userId ) != null )
    {
      return;
    }
    Map<Id, ContentStatus> statusMap = new HashMap<Id, ContentStatus>();
    for ( ContentStatus status : ContentStatusDbLoader.Default.getInstance()
        .loadByCourseIdAndUserId( data.getCourse().getId(), userId ) )
    {
      // Keyed by content id. If a content id repeats, the last status wins.
      statusMap.put( status.getContentId(), status );
    }
    data.setUserContentStatusMap( userId, statusMap );
  }

  private Content getContent( CourseMapData data, Id contentId ) throws PersistenceException
  {
    Content content = data.getContent( contentId );
    // An invalid id, such as that of a toc without content, never reaches the database and gives
    // null.
    if ( content == null && Id.isValid( contentId ) )
    {
      try
      {
        content = ContentDbLoader.Default.getInstance().loadById( contentId );
        // Loaded content is kept in the cached map, so the next lookup of this id skips the
        // database.
        data.addContent( content );
      }
      catch ( KeyNotFoundException e )
      {
        // Deleted content gives null, and the caller leaves its toc out.
        return null;
      }
    }
    return content;
  }

  private List<MapItem> getTocItems( CourseMapData data, User user, CourseMembership membership, boolean availableOnly )
    throws PersistenceException
  {
    Course course = data.getCourse();
    Id userId = ( user == null ) ? null : user.getId();
    List<MapItem> items = new ArrayList<MapItem>();
    for ( CourseToc toc : data.getCourseTocs() )
    {
      // A disabled toc starts unavailable. Every later check only ANDs this flag or sets it false,
      // so it can never turn back on.
      boolean available = toc.getIsEnabled();
      boolean inParentWindow = !toc.getLaunchInNewWindow();
      CourseToc.Target target = toc.getTargetType();
      CourseTocItem item;
      if ( target == CourseToc.Target.CONTENT || target == CourseToc.Target.CONTENT_ITEM )
      {
        Content content = getContent( data, toc.getContentId() );
        if ( content == null )
        {
          continue;
        }
        // A content toc must also be open to this user, for example under adaptive release.
        available = available && data.isContentAvailable( content.getId(), userId );
        item = new ContentTocItem( toc, content, course, available, isReviewed( data, content.getId(), userId ),
                                   inParentWindow );
      }
      else if ( target == CourseToc.Target.URL )
      {
        item = new CourseTocItem( toc, null, toc.getUrl(), null, available, inParentWindow );
      }
      else if ( target == CourseToc.Target.LINK )
      {
        Link link = null;
        try
        {
          // A missing link keeps the toc in the list but makes it unavailable.
          link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType( toc.getId(), Link.ReferrerType.COURSE_TOC );
        }
        catch ( KeyNotFoundException e )
        {
          available = false;
        }
        item = new CourseTocItem( toc, CourseNavigationUtil.getTreeIconForLink( link ),
                                  MapItemUtil.getCourseLinkLocation( link ), null, available, inParentWindow );
        if ( link != null )
        {
          item.setLinkInfo( link.getReferredToType(), link.getReferredToId() );
        }
      }
      else if ( target == CourseToc.Target.DIVIDER || target == CourseToc.Target.SUBHEADER )
      {
        item = new CourseTocItem( toc, null, null, null, available, inParentWindow );
      }
      else
      {
        // Tools, module pages and staff information open through their navigation item.
        String url = COURSE_MAIN_URL + course.getId().toExternalString();
        String icon = null;
        // Without an internal handle the toc opens the course main page and has no icon.
        if ( StringUtil.notEmpty( toc.getInternalHandle() ) )
        {
          try
          {
            NavigationItemControl nic = NavigationItemControl.createInstance( toc.getInternalHandle() );
            if ( StringUtil.notEmpty( nic.getUrl() ) )
            {
              url = nic.getUrl();
            }
            icon = CourseNavigationUtil.getTreeIconForNavigationItem( nic );
            // Only tool tocs are checked against the user's access, and only when there is a user.
            if ( target == CourseToc.Target.APPLICATION && user != null )
            {
              available = available
                          && CourseNavigationUtil.isNavigationItemAvailableInCourse( nic, user, course, membership, null, true );
            }
          }
          catch ( KeyNotFoundException e )
          {
            // An unknown navigation item makes tool tocs unavailable. Other tocs keep their flag.
            available = available && target != CourseToc.Target.APPLICATION;
          }
        }
        item = new CourseTocItem( toc, icon, url, null, available, inParentWindow );
      }
      // The item is built before filtering, so its availability reflects every check above.
      if ( !availableOnly || item.isAvailable() )
      {
        items.add( item );
      }
    }
    return items;
  }

  /** The items of the children of the parent content, each folder with its own children. */
  private List<MapItem> getContentItems( CourseMapData data, Content parent, Id userId, boolean availableOnly,
                                         boolean inLesson )
    throws PersistenceException
  {
    List<MapItem> items = new ArrayList<MapItem>();
    // Children always come from the database, not the cache. Each one is then cached, so
    // getContent finds it later.
    for ( Content child : ContentDbLoader.Default.getInstance().loadChildren( parent.getId() ) )
    {
      data.addContent( child );
      boolean available = data.isContentAvailable( child.getId(), userId );
      // A child that is not available is left out together with its whole subtree.
      if ( availableOnly && !available )
      {
        continue;
      }
      ContentMapItem item = new ContentMapItem( child, data.getCourse(), available,
                                                isReviewed( data, child.getId(), userId ), inLesson );
      if ( child.getIsFolder() )
      {
        // Once any ancestor is a lesson, inLesson stays true for everything below it.
        item.setChildren( getContentItems( data, child, userId, availableOnly, inLesson || child.getIsLesson() ) );
      }
      items.add( item );
    }
    return items;
  }

  private boolean isReviewed( CourseMapData data, Id contentId, Id userId )
  {
    // Without a user, nothing counts as reviewed.
    return userId != null && data.getContentStatus( contentId, userId ).getReviewedDate() != null;
  }
}
