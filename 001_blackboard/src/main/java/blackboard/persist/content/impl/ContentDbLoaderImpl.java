package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.navigation.CourseToc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Loads course content items from course_contents through ContentDbMap. An item is available to
 * a user when it and every folder above it are marked available and today lies within their
 * start and end dates; administrators see every item.
 */
public class ContentDbLoaderImpl extends NewBaseDbLoader<Content> implements ContentDbLoaderEx
{
  @Override
  public Content loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // The short overloads pass a null connection and false for every flag.
    return loadById(id, null);
  }

  @Override
  public Content loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy("id", id), con);
  }

  @Override
  public Content loadById(Id id, Connection con, boolean loadChildren, boolean isMembershipId)
      throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con);
  }

  @Override
  public Content loadByIdAndAvailability(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByIdAndAvailability(id, null, false, false, false);
  }

  /**
   * @throws KeyNotFoundException also when the item is not available (and isAdmin is false).
   */
  @Override
  public Content loadByIdAndAvailability(Id id, Connection con, boolean loadChildren, boolean isAdmin,
      boolean isMembershipId) throws KeyNotFoundException, PersistenceException
  {
    Content content = loadById(id, con);
    // isAdmin short-circuits, so no path is loaded for administrators. The path starts at the
    // parent, so a top-level item, whose parent id is unset, gets an empty path, and only its own
    // availability counts.
    if (!isAdmin && !(isPathAvailable(loadContentPath(content.getParentId(), con)) && isAvailableNow(content)))
    {
      // Unavailable items raise the same exception as missing ones, so callers cannot tell the two
      // cases apart.
      throw new KeyNotFoundException("Content is not available: " + id.toExternalString());
    }
    return content;
  }

  @Override
  public BbList<Content> loadListById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadListById(id, null, false);
  }

  @Override
  public BbList<Content> loadListById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadListById(id, con, false);
  }

  /** @return the item, followed (if loadChildren) by all items below it, depth first. */
  @Override
  public BbList<Content> loadListById(Id id, Connection con, boolean loadChildren) throws KeyNotFoundException,
      PersistenceException
  {
    BbList<Content> list = new BbList<Content>();
    // The item comes first. Its descendants follow depth first, with siblings in Position order.
    list.add(loadById(id, con));
    if (loadChildren)
    {
      addDescendants(id, list, con);
    }
    return list;
  }

  @Override
  public Content loadByTocId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId(id, null, false);
  }

  @Override
  public Content loadByTocId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId(id, con, false);
  }

  /** @return the content item the course table-of-contents entry points at. */
  @Override
  public Content loadByTocId(Id id, Connection con, boolean loadChildren) throws KeyNotFoundException,
      PersistenceException
  {
    // The table-of-contents entry is resolved first. Only its content id is used.
    CourseToc toc = CourseTocDbLoader.Default.getInstance().loadById(id);
    return loadById(toc.getContentId(), con);
  }

  @Override
  public BbList<Content> loadContentPath(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadContentPath(id, null);
  }

  /** @return the items from the top folder down to the item itself. */
  @Override
  public BbList<Content> loadContentPath(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    BbList<Content> path = new BbList<Content>();
    Id current = id;
    // Walks up parent ids until one is unset. Prepending puts the top folder first. Example: item
    // C in folder B in folder A gives [A, B, C].
    while (current != null && current.isSet())
    {
      Content content = loadById(current, con);
      path.add(0, content);
      current = content.getParentId();
    }
    return path;
  }

  /** The path, each item with the review status of the user in context (if any). */
  @Override
  public List<Content> loadPathAndStatus(Id id, Id courseId, Connection con) throws PersistenceException
  {
    List<Content> path = loadContentPath(id, con);
    // Without a context user, the statuses are left unset.
    Id userId = getContextUserId();
    if (userId != null)
    {
      ContentStatusDbLoader statusLoader = ContentStatusDbLoader.Default.getInstance();
      for (Content content : path)
      {
        // One status query runs per item on the path.
        ContentStatus status = statusLoader.loadByContentIdAndUserId(content.getId(), userId, con);
        content.setContentStatus(status);
      }
    }
    return path;
  }

  @Override
  public BbList<Content> loadChildren(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadChildren(id, null);
  }

  @Override
  public BbList<Content> loadChildren(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy("ParentId", id);
    // Children come back in Position order, and the other child loaders keep that order.
    query.addOrderBy("Position");
    return loadList(query, con);
  }

  /** @return the children; without isAdmin only those available now. */
  @Override
  public List<Content> loadChildren(Id id, boolean isAdmin, Connection con) throws PersistenceException
  {
    List<Content> children = loadChildren(id, con);
    // Non-admins get the children filtered on each child's own flag and dates. The parents'
    // availability is not checked.
    return isAdmin ? children : keepAvailable(children, false);
  }

  @Override
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean includeHidden) throws KeyNotFoundException,
      PersistenceException
  {
    // With includeHidden, every child is returned.
    return keepAvailable(loadChildren(id, null), includeHidden);
  }

  @Override
  public List<Content> loadAvailableChildren(Id id, Id userId, boolean isAdmin, Connection con)
      throws PersistenceException
  {
    return loadChildren(id, isAdmin, con);
  }

  /** @return the course's items in tree order (parents before their children), only those the user can see. */
  @Override
  public List<Content> loadMapView(Id courseId, Id userId, Connection con) throws PersistenceException
  {
    List<Content> all = loadMapView(courseId, con);
    List<Content> visible = new ArrayList<Content>();
    List<Id> hidden = new ArrayList<Id>();
    for (Content content : all)
    {
      // This relies on tree order: a parent is handled before its children, so its id is already
      // in hidden. Hiding carries down. Example: if folder F is unavailable, its child X is hidden
      // even when available, and so are X's children.
      if (hidden.contains(content.getParentId()) || !isAvailableNow(content))
      {
        hidden.add(content.getId());
      }
      else
      {
        visible.add(content);
      }
    }
    return visible;
  }

  /** @return all items of the course in tree order: each followed by the items below it. */
  @Override
  public List<Content> loadMapView(Id courseId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    // Position order is kept among siblings, because addInTreeOrder scans all in this order.
    query.addOrderBy("Position");
    List<Content> all = loadList(query, con);
    List<Content> ordered = new ArrayList<Content>();
    for (Content content : all)
    {
      // Tree building starts only from items with no parent. An item is returned only if it can be
      // reached from such a root within this course's rows.
      if (!content.getParentId().isSet())
      {
        addInTreeOrder(content, all, ordered);
      }
    }
    return ordered;
  }

  @Override
  public List<Content> loadReviewableByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadReviewableByCourseId(courseId, null);
  }

  @Override
  public List<Content> loadReviewableByCourseId(Id courseId, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    query.addWhere("IsReviewable", Boolean.TRUE);
    query.addOrderBy("Position");
    return loadList(query, con);
  }

  @Override
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title) throws PersistenceException
  {
    return loadByCourseIdAndTitle(courseId, title, null);
  }

  @Override
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = queryBy("CourseId", courseId);
    query.addWhere("Title", title);
    return loadList(query, con);
  }

  @Override
  public boolean userCanSeeByContentIdAndAvailability(Id contentId)
  {
    return userCanSeeByContentIdAndAvailability(contentId, getContextUserId());
  }

  @Override
  public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId)
  {
    try
    {
      // Here the path includes the item itself, so the item and every folder above it must be
      // available now.
      return isPathAvailable(loadContentPath(contentId, null));
    }
    catch (PersistenceException e)
    {
      // A persistence failure is logged and counts as not visible.
      LogServiceFactory.getInstance().logError("Could not check the availability of content "
                                               + contentId.toExternalString(), e);
      return false;
    }
  }

  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }

  private void addDescendants(Id id, List<Content> list, Connection con) throws PersistenceException
  {
    for (Content child : loadChildren(id, con))
    {
      // Each child is added before its own children, giving depth-first order. Recursion depth
      // equals the nesting depth of folders.
      list.add(child);
      addDescendants(child.getId(), list, con);
    }
  }

  private static void addInTreeOrder(Content content, List<Content> all, List<Content> ordered)
  {
    ordered.add(content);
    for (Content child : all)
    {
      // This scans the whole list once for each item, so the cost grows with the square of the
      // item count.
      if (content.getId().equals(child.getParentId()))
      {
        addInTreeOrder(child, all, ordered);
      }
    }
  }

  private static List<Content> keepAvailable(List<Content> items, boolean includeHidden)
  {
    List<Content> result = new ArrayList<Content>();
    for (Content content : items)
    {
      // includeHidden keeps every item, whatever its flag and dates.
      if (includeHidden || isAvailableNow(content))
      {
        result.add(content);
      }
    }
    return result;
  }

  private static boolean isPathAvailable(List<Content> path)
  {
    for (Content content : path)
    {
      if (!isAvailableNow(content))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean isAvailableNow(Content content)
  {
    // The time is taken once per call, so one list can be checked against slightly different
    // times.
    Calendar now = Calendar.getInstance();
    // Both bounds are inclusive and a null date leaves that side open. Example: an item whose end
    // date equals now is still available.
    return content.getIsAvailable() && (content.getStartDate() == null || !now.before(content.getStartDate()))
           && (content.getEndDate() == null || !now.after(content.getEndDate()));
  }

  private static Id getContextUserId()
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Returns null when there is no context, and callers then skip user-specific work.
    return (ctx == null) ? null : ctx.getUserId();
  }
}
