package blackboard.persist.content.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Writes course content items to course_contents through ContentDbMap, and the users' review
 * marks to course_contents_reviewed through ContentStatusDbMap.
 */
public class ContentDbPersisterImpl extends NewBaseDbPersister<Content> implements ContentDbPersister
{
  /** Source type of the notifications about course content. */
  public static final String CONTENT_SOURCE_TYPE = "CO";
  public static final String CONTENT_AVAILABLE_EVENT = CONTENT_SOURCE_TYPE + "_AVAIL";

  @Override
  public void persist(Content content) throws ValidationException, PersistenceException
  {
    persist(content, null);
  }

  @Override
  public void persist(Content content, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(ContentDbMap.MAP, content, con);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  /** Deletes the item with everything below it and the review marks of them. */
  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    for (Content child : ContentDbLoader.Default.getInstance().loadChildren(id, con))
    {
      deleteById(child.getId(), con);
    }
    DeleteProcedureQuery reviews = new DeleteProcedureQuery(ContentStatusDbMap.MAP);
    reviews.addParameter("ContentId", id);
    super.runQuery(reviews, con);
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentDbMap.MAP);
    query.addParameter("id", id);
    super.runQuery(query, con);
  }

  @Override
  public void reposition(Id id, int position) throws KeyNotFoundException, PersistenceException
  {
    reposition(id, position, null);
  }

  /**
   * Moves the item to the position (from 1) among the items of its folder and renumbers them.
   */
  @Override
  public void reposition(Id id, int position, Connection con) throws KeyNotFoundException, PersistenceException
  {
    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    Content moved = loader.loadById(id, con);
    List<Content> siblings = loader.loadChildren(moved.getParentId(), con);
    for (int i = 0; i < siblings.size(); i++)
    {
      if (siblings.get(i).getId().equals(id))
      {
        siblings.remove(i);
        break;
      }
    }
    siblings.add(Math.max(0, Math.min(position - 1, siblings.size())), moved);
    FilteredDbObjectMap positionMap = new FilteredDbObjectMap(ContentDbMap.MAP, "Position");
    for (int i = 0; i < siblings.size(); i++)
    {
      siblings.get(i).setPosition(i + 1);
      super.runQuery(new UpdateQuery(positionMap, siblings.get(i)), con);
    }
  }

  @Override
  public void markReviewed(Id id, Id userId) throws PersistenceException, ValidationException
  {
    markReviewed(id, userId, Calendar.getInstance(), null);
  }

  @Override
  public void markReviewed(Id id, Id userId, Connection con) throws PersistenceException, ValidationException
  {
    markReviewed(id, userId, Calendar.getInstance(), con);
  }

  @Override
  public void markReviewed(Id id, Id userId, Calendar reviewedDate) throws PersistenceException,
      ValidationException
  {
    markReviewed(id, userId, reviewedDate, null);
  }

  /** Stores the user's review mark with the date, replacing an earlier one. */
  @Override
  public void markReviewed(Id id, Id userId, Calendar reviewedDate, Connection con) throws PersistenceException,
      ValidationException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(new FilteredDbObjectMap(ContentStatusDbMap.MAP, "UserId",
                                                                            "ContentId", "ReviewedDate"));
    query.addWhere("ContentId", id);
    query.addWhere("UserId", userId);
    super.runQuery(query, con);
    ContentStatus status = (ContentStatus) query.getResult();
    if (status == null)
    {
      status = new ContentStatus();
      status.setContentId(id);
      status.setUserId(userId);
    }
    status.setReviewedDate(reviewedDate);
    Object key = status.getId();
    if (key instanceof Id && ((Id) key).isSet())
    {
      super.runQuery(new UpdateQuery(new FilteredDbObjectMap(ContentStatusDbMap.MAP, "ReviewedDate"), status), con);
    }
    else
    {
      super.runQuery(new InsertQuery(ContentStatusDbMap.MAP, status), con);
    }
  }

  @Override
  public void markUnreviewed(Id id, Id userId) throws PersistenceException, ValidationException
  {
    markUnreviewed(id, userId, null);
  }

  @Override
  public void markUnreviewed(Id id, Id userId, Connection con) throws PersistenceException, ValidationException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(ContentStatusDbMap.MAP);
    query.addParameter("ContentId", id);
    query.addParameter("UserId", userId);
    super.runQuery(query, con);
  }

  /**
   * Tells the students of the course that the item is available, from the user in context.
   */
  @Override
  public void handleContentNotification(Content content) throws PersistenceException, ValidationException
  {
    if (!content.getIsAvailable())
    {
      return;
    }
    SourceId sourceId = new SourceId(content.getParentId(), content.getId(), CONTENT_SOURCE_TYPE,
                                     CONTENT_AVAILABLE_EVENT);
    AvailableItem item = new AvailableItem(sourceId);
    item.setTitle(content.getTitle());
    item.setCourseId(content.getCourseId());
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = (ctx == null) ? null : ctx.getUserId();
    item.setOriginatorUserId(userId);
    NotificationActors senders = (userId == null)
                                 ? null : NotificationActors.createUser(userId, NotificationItemRecipient.Status.NEUTER);
    NotificationActors receivers = NotificationActors.createCourseRoles(
        Collections.singleton(CourseMembership.Role.STUDENT), null);
    DiscoveryManagerFactory.getInstance().addAvailableNotification(item, senders, receivers,
                                                                   DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
  }
}
