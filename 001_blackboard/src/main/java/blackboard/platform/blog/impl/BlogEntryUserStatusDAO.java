/*
 * Keeps per-user read status for blog entries in blog_entry_user_status, in rows keyed by entry
 * and course user that hold when the entry and its comments were last seen. The two update methods
 * run a plain UPDATE keyed on entry and course user. They persist a new BlogEntryUserStatus only
 * when no row matched, and log instead of throwing if that insert fails. markAllAsRead
 * bulk-inserts rows for a whole blog and course, and loadByUserAndBlogId reads one user's rows for
 * a blog.
 */
package blackboard.platform.blog.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.platform.blog.BlogEntryUserStatus;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.List;

public final class BlogEntryUserStatusDAO extends SimpleDAO<BlogEntryUserStatus>
{
  /**
   * Sequence-based variant: %s becomes the sequence's next-value expression, so each inserted row
   * gets its own pk1. The SELECT has no join condition, so it pairs every entry of the blog with
   * every course user of the course.
   */
  private static final String ALL_INSERT_WITH_PK =
    "INSERT INTO blog_entry_user_status ( " +
      "pk1, blog_entry_pk1, course_users_pk1, entry_last_seen_date, " +
      "comment_last_seen_date" +
      ") ( select %s, be.pk1, cu.pk1, ?, ? from blog_entry be, course_users cu " +
      "where be.blog_pk1=? and cu.crsmain_pk1=? )";

  /**
   * Auto-increment variant, without pk1. In both templates the parameters are, in order, entry
   * date, comment date, blog id and course id.
   */
  private static final String ALL_INSERT =
    "INSERT INTO blog_entry_user_status (" +
      "blog_entry_pk1, course_users_pk1, entry_last_seen_date, " +
      "comment_last_seen_date" +
      ") ( select be.pk1, cu.pk1, ?, ? from blog_entry be, course_users cu " +
      "where be.blog_pk1=? and cu.crsmain_pk1=? )";

  /**
   * Retrieves a BlogEntryUserStatusDAO instance
   */
  public static BlogEntryUserStatusDAO get()
  {
    return new BlogEntryUserStatusDAO();
  }

  // forbid outside creation
  private BlogEntryUserStatusDAO()
  {
    super(BlogEntryUserStatus.class, "BlogEntryUserStatus");
  }


  @SuppressWarnings("unchecked")
  public List<BlogEntryUserStatus> loadByUserAndBlogId(Id courseUserId, Id blogId)
  {
    // The status table holds an entry id but no blog id, so the blog filter goes on the joined
    // blog entry (alias "be") and the user filter goes on the status row.
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "s");

    SimpleJoinQuery.Join blogEntryJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, BlogEntryDAO.get().getMap(), "be", "id", "blogEntryId", false);

    blogEntryJoin.getCriteria().add(blogEntryJoin.getCriteria().equal("blogId", blogId));

    query.getCriteria().add(query.getCriteria().equal("courseUserId", courseUserId));
    query.setSingleObject(true);


    return getDAOSupport().loadList(query);
  }

  public void updateLastEntrySeenDate(Id courseUserId, Id blogEntryId, Calendar lastUpdateTime)
  {
    JdbcQueryHelper update = new JdbcQueryHelper("update blog_entry_user_status set entry_last_seen_date = ? where blog_entry_pk1 = ? and course_users_pk1 = ?");

    update.setCalendar(1, lastUpdateTime);
    update.setId(2, blogEntryId);
    update.setId(3, courseUserId);

    // Example: the first time a user opens an entry, no row exists, numChanged is 0 and a row is
    // created; later visits update that row and skip the insert.
    int numChanged = update.executeUpdate();
    
    if(numChanged == 0)
    {
      // there was no update -- must need to create a new one
      try
      {
        BlogEntryUserStatus status = new BlogEntryUserStatus();

        status.setBlogEntryId(blogEntryId);
        status.setCourseUserId(courseUserId);
        status.setEntryLastSeenDate(lastUpdateTime);

        persist(status);
      }
      catch(PersistenceRuntimeException e)
      {
        //if we are unable to save this then something else is happening
        //but we don't want to show a red box for this secondary error
        LogServiceFactory.getInstance().logInfo("status could not be created " +
          "for user Id " + courseUserId + " and blog entry " + blogEntryId, e);
      }
    }
  }

  public void updateLastCommentSeenDate(Id courseUserId, Id blogEntryId, Calendar lastSeenTime)
  {
    JdbcQueryHelper update = new JdbcQueryHelper("update blog_entry_user_status set comment_last_seen_date = ? where blog_entry_pk1 = ? and course_users_pk1 = ?");

    update.setCalendar(1, lastSeenTime);
    update.setId(2, blogEntryId);
    update.setId(3, courseUserId);

    int numChanged = update.executeUpdate();

    if(numChanged == 0)
    {
      // there was no update -- must need to create a new one
      try
      {
      BlogEntryUserStatus status = new BlogEntryUserStatus();

      status.setBlogEntryId(blogEntryId);
      status.setCourseUserId(courseUserId);
        // A new row gets lastSeenTime as both its entry and comment dates, whereas the UPDATE
        // above changes only the comment date.
        status.setEntryLastSeenDate(lastSeenTime);
      status.setCommentLastSeenDate(lastSeenTime);

      persist(status);
      } catch (PersistenceRuntimeException e)
      {
        //exceptions here don't help out the user so don't throw them
        LogServiceFactory.getInstance().logInfo("status could not be created " +
          "for user Id " + courseUserId + " and blog entry " + blogEntryId, e);
      }
    }
  }

  public void clearLastEntrySeenDate(Id courseUserId, Id blogEntryId)
  {
    // With no matching row nothing changes, and no row is created.
    JdbcQueryHelper update = new JdbcQueryHelper("update blog_entry_user_status set entry_last_seen_date = NULL where blog_entry_pk1 = ? and course_users_pk1 = ?");

    update.setId(1, blogEntryId);
    update.setId(2, courseUserId);

    update.executeUpdate();
  }

  public void markAllAsRead(Id blogId, Id courseId)
  {
    Calendar now = Calendar.getInstance();
    //set it as read so that the last entry seen and the last comment seen = now
    BbDatabase db = BbDatabase.getDefaultInstance();
    String sql;
    DbType dbType = db.getType();

    if(dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      // db generates pk1 itself
      sql = ALL_INSERT;
    }
    else
    {
      // db uses a sequence, not an auto gen col
      sql = String.format(ALL_INSERT_WITH_PK, dbType.getDML().sequenceNextVal("blog_entry_user_status"));
    }

    JdbcQueryHelper markAsReadInsert = new JdbcQueryHelper(null, sql, false);

    markAsReadInsert.setCalendar(1, now);
    markAsReadInsert.setCalendar(2, now);
    markAsReadInsert.setId(3, blogId);
    markAsReadInsert.setId(4, courseId);

    // Example: 3 entries and 10 course users give 30 inserted rows, each with now as both seen
    // dates.
    markAsReadInsert.executeUpdate();
  }
}
