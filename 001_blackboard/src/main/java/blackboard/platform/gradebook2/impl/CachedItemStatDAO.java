package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * DAO for the cached statistics of gradable items. A cached statistic is dropped whenever a grade of
 * its item changes, so it is computed afresh when next asked for.
 */
public class CachedItemStatDAO extends SimpleDAO<CachedItemStat>
{
  /**
   * One shared instance; the constructor is private, so callers go through get().
   */
  private static final CachedItemStatDAO INSTANCE = new CachedItemStatDAO();

  private CachedItemStatDAO()
  {
    super( CachedItemStat.class );
  }

  public static CachedItemStatDAO get()
  {
    return INSTANCE;
  }

  /**
   * Drops every cached statistic of the item. With none stored, the update changes no rows.
   */
  public void deleteByItemId( Id gradableItemId )
  {
    JdbcQueryHelper query = new JdbcQueryHelper( "delete from gradebook_sstu_stat_cache where gradebook_main_pk1 = ?" );
    query.setId( 1, gradableItemId );
    query.executeUpdate();
  }

  /**
   * Drops the cached statistics of the item the grade belongs to.
   */
  public void deleteByGradeId( Id gradeId )
  {
    // Call this while the grade row still exists. The item is found through that row, so once the
    // row is gone nothing matches and the stale statistic stays.
    JdbcQueryHelper query = new JdbcQueryHelper( "delete from gradebook_sstu_stat_cache where gradebook_main_pk1 in"
                                                 + " (select gradebook_main_pk1 from gradebook_grade where pk1 = ?)" );
    query.setId( 1, gradeId );
    query.executeUpdate();
  }

  public void deleteByCourseId( Id courseId )
  {
    // Course-wide: one statement drops the cached statistics of every item in the course.
    JdbcQueryHelper query = new JdbcQueryHelper( "delete from gradebook_sstu_stat_cache where crsmain_pk1 = ?" );
    query.setId( 1, courseId );
    query.executeUpdate();
  }
}
