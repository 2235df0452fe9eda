package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.Calendar;
import java.util.List;

/**
 * DAO for gradable items (the gradebook_main table). Deleted items are only flagged.
 */
public class GradableItemDAO extends SimpleDAO<GradableItem>
{
  private static final GradableItemDAO INSTANCE = new GradableItemDAO();

  private GradableItemDAO()
  {
    super(GradableItem.class, "Grade");
  }

  public static GradableItemDAO get()
  {
    return INSTANCE;
  }

  /**
   * Exposes the gradebook_main mapping so callers can build their own queries against it.
   */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  private GradableItem loadFirst(SimpleSelectQuery q)
  {
    List<GradableItem> items = getDAOSupport().loadList(q);
    // Returns the first match or null. The callers set no order, so with several matches the row
    // returned is whichever loads first.
    return items.isEmpty() ? null : items.get(0);
  }

  /**
   * @return the gradable items of the course, in grade center order; a positive
   *         <code>bookVersion</code> returns only the items changed after that version
   */
  public List<GradableItem> loadCourseGradebook(Id courseId, long bookVersion)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // The criteria are used only when the query has no addWhere clause, so both filters go there.
    Criteria crit = q.getCriteria();
    CriterionBuilder builder = crit.createBuilder();
    crit.add(builder.equal("courseId", courseId));
    // Zero or a negative version loads the whole gradebook. A positive one keeps only items with a
    // strictly greater version; 42 returns items at 43 and above.
    if (bookVersion > 0)
    {
      crit.add(builder.greaterThan("version", Long.valueOf(bookVersion)));
    }
    // Ascending position is the grade center column order.
    q.addOrderBy("position", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return all gradable items of the course, in grade center order
   */
  public List<GradableItem> getGradableItemByCourse(Id courseId)
  {
    // Passing 0 switches the version filter off.
    return loadCourseGradebook(courseId, 0);
  }

  /**
   * @return the items of the grading period; a positive <code>bookVersion</code> returns only the
   *         items of that version
   */
  public List<GradableItem> getGrdableItemByGradingPeriod(Id gradingPeriodId, long bookVersion)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradingPeriodId", gradingPeriodId);
    if (bookVersion > 0)
    {
      // Here the version must match exactly, unlike loadCourseGradebook. A bookVersion of 42
      // returns only items at version 42.
      q.addWhere("version", Long.valueOf(bookVersion));
    }
    q.addOrderBy("position", true);
    return getDAOSupport().loadList(q);
  }

  /**
   * @return the item grading the content, or null
   */
  public GradableItem loadByContentId(Id contentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseContentId", contentId);
    return loadFirst(q);
  }

  /**
   * @return the item linked to the assessment (its link id is the assessment id), or null
   */
  public GradableItem getGradableItemByAssessmentId(Id assessmentId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    // The match is on the external string form of the assessment id, since that is what the link
    // id column holds.
    q.addWhere("linkId", assessmentId.toExternalString());
    return loadFirst(q);
  }

  /**
   * @return the item of the course with the link ref id, or null
   */
  public GradableItem getGradableItemByCourseIdAndLinkRefId(Id courseId, String linkRefId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    // Both conditions apply, so the same link ref id in another course is not matched.
    q.addWhere("linkId", linkRefId);
    return loadFirst(q);
  }

  /**
   * @return the items of the course that a tool (score provider) supplies scores for
   */
  public List<GradableItem> getGradableItemsWithScoreProvider(Id courseId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("courseId", courseId);
    // A non-null handle marks an item whose scores a tool supplies.
    q.addNotNullWhere("scoreProviderHandle");
    return getDAOSupport().loadList(q);
  }

  public Id getIdFromContentId(Id contentId)
  {
    GradableItem item = loadByContentId(contentId);
    // When no item grades the content, callers get UNSET_ID, not null.
    return (item == null) ? Id.UNSET_ID : item.getId();
  }

  public Id getContentId(Id gradableItemId)
  {
    try
    {
      // A missing item gives null instead of an exception.
      return loadById(gradableItemId).getCourseContentId();
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * @return the id of the item with the link ref id in the course of the group, UNSET_ID if none
   */
  public Id getIdFromGroupAndLinkRefId(Id groupId, String linkRefId)
  {
    // The join through groups finds the group's course. Items flagged deleted are excluded, and
    // only the first row read is used.
    JdbcQueryHelper query = new JdbcQueryHelper("select gm.pk1 from gradebook_main gm join groups g on g.crsmain_pk1 = gm.crsmain_pk1"
        + " where g.pk1 = ? and gm.linkrefid = ? and gm.deleted_ind <> 'Y'");
    query.setId(1, groupId);
    query.setString(2, linkRefId);
    try
    {
      query.executeQuery();
      return query.next() ? query.getId(1, GradableItem.DATA_TYPE) : Id.UNSET_ID;
    }
    finally
    {
      query.close();
    }
  }

  public int getMaxPosition(Id courseId)
  {
    return JdbcQueryHelper.get("select max(position) from gradebook_main where crsmain_pk1 = ?").setParameters(courseId).getFirstInt(0);
  }

  /**
   * Flags the item deleted, recording who deleted it and from where.
   */
  public void deleteById(Id id, Id modifierId, String ipAddress)
  {
    // Soft delete: the row stays with deleted_ind 'Y', the modifier and the server's current time.
    // Grades of the item are not touched.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set deleted_ind = 'Y', modifier_users_pk1 = ?, modifier_ip = ?, date_modified = ? where pk1 = ?");
    query.setId(1, modifierId);
    query.setString(2, ipAddress);
    query.setCalendar(3, Calendar.getInstance());
    query.setId(4, id);
    query.executeUpdate();
  }

  /**
   * Releases the item from its tool: it no longer takes scores from a score provider.
   */
  public void clearExternalReferences(Id gradableItemId)
  {
    // The handle and link ref id are cleared together. The item then no longer matches
    // getGradableItemsWithScoreProvider or the link ref lookups.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set score_provider_handle = null, linkrefid = null where pk1 = ?");
    query.setId(1, gradableItemId);
    query.executeUpdate();
  }

  public void clearExternalReferences(Id courseId, String linkRefId)
  {
    // Applies to every item of the course with that link ref id, including items flagged deleted.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set score_provider_handle = null, linkrefid = null where crsmain_pk1 = ? and linkrefid = ?");
    query.setId(1, courseId);
    query.setString(2, linkRefId);
    query.executeUpdate();
  }

  public void updateLinkIdByCourseIdAndLinkId(Id courseId, String oldLinkId, String newLinkId)
  {
    // Renames the link id on all matching items of the course. When none match, nothing changes.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set linkrefid = ? where crsmain_pk1 = ? and linkrefid = ?");
    query.setString(1, newLinkId);
    query.setId(2, courseId);
    query.setString(3, oldLinkId);
    query.executeUpdate();
  }

  /**
   * @return true when the stored flag changed
   */
  public boolean setLimitedAttendance(Id gradableItemId, boolean limitedAttendance)
  {
    String value = limitedAttendance ? "Y" : "N";
    // The "<> ?" condition matches no row when the flag already has the value, so the row count
    // tells whether anything changed. A stored null never matches either, because a comparison
    // with null is never true in SQL.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set limited_attendance_ind = ? where pk1 = ? and limited_attendance_ind <> ?");
    query.setString(1, value);
    query.setId(2, gradableItemId);
    query.setString(3, value);
    return query.executeUpdate() > 0;
  }

  public void setColumnStudentVisibility(Id gradableItemId, boolean visible)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set visible_ind = ? where pk1 = ?");
    query.setString(1, visible ? "Y" : "N");
    query.setId(2, gradableItemId);
    query.executeUpdate();
  }

  public void updateVisibleInBook(Id gradableItemId, boolean visible)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_main set visible_in_book_ind = ? where pk1 = ?");
    query.setString(1, visible ? "Y" : "N");
    query.setId(2, gradableItemId);
    query.executeUpdate();
  }

  /**
   * When the stored aggregation model of the item differs from the item's, moves the grades of the
   * item to the current book version so they are read again.
   */
  public void updateGradeVersionOnAggregationModelChange(GradableItem item)
  {
    // An unsaved item has no stored model to compare against.
    if (!Id.isValid(item.getId()))
    {
      return;
    }
    GradableItem stored;
    try
    {
      // Call this before the item is saved. It compares against the stored row, and after saving
      // the two models are always the same.
      stored = loadById(item.getId());
    }
    catch (KeyNotFoundException e)
    {
      return;
    }
    if (stored.getAggregationModel() != item.getAggregationModel())
    {
      JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_grade set version = ? where gradebook_main_pk1 = ?");
      // Every grade row of the item takes the current book version, whatever version it had
      // before.
      query.setLong(1, BookVersionDAO.get().getBookVersion());
      query.setId(2, item.getId());
      query.executeUpdate();
    }
  }
}
