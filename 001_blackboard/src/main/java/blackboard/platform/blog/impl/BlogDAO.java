package blackboard.platform.blog.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.gradebook2.GradableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data access for blogs and journals.
 */
public final class BlogDAO extends SimpleDAO<Blog>
{
  /**
   * Must equal the stored value of BlogEntryStatus.POSTED. Changing either one alone makes the
   * counts below wrong.
   */
  private static final String POSTED = "2";

  private BlogDAO()
  {
    super( Blog.class, "Blog" );
  }

  /**
   * @return a new instance of BlogDAO
   */
  public static BlogDAO get()
  {
    // Returns a new DAO on every call; nothing is shared between callers.
    return new BlogDAO();
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * @return the blog (or journal) of the group, or null when it has none
   */
  public Blog loadByGroupId( Id groupId, boolean isJournal )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getMap() );
    query.addWhere( "groupId", groupId );
    query.addWhere( "isJournal", isJournal );
    // Filters on both group and journal flag. No match gives null instead of KeyNotFoundException.
    return loadOrNull( query );
  }

  /**
   * @return the blog of the course whose grade center column has the link ref id, or null
   */
  public Blog loadByGradeHandle( String linkRefId, Id courseId )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getMap() );
    query.addWhere( "gradeHandle", linkRefId );
    query.addWhere( "courseId", courseId );
    return loadOrNull( query );
  }

  public Id loadIdByGradeHandle( String linkRefId, Id courseId )
  {
    Blog blog = loadByGradeHandle( linkRefId, courseId );
    return null == blog ? null : blog.getId();
  }

  /**
   * @param availableOnly only blogs that are available
   * @param isJournal journals instead of blogs
   * @param excludeGroupBlogs leave out the blogs of groups
   */
  public List<Blog> loadByCourseId( Id courseId, boolean availableOnly, boolean isJournal, boolean excludeGroupBlogs )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getMap() );
    query.addWhere( "courseId", courseId );
    query.addWhere( "isJournal", isJournal );
    if ( availableOnly )
    {
      query.addWhere( "isAvailable", true );
    }
    List<Blog> result = new ArrayList<Blog>();
    for ( Blog blog : getDAOSupport().loadList( query ) )
    {
      // Group blogs are filtered in memory after the query, not in the SQL.
      if ( !excludeGroupBlogs || !blog.isGroupBlog() )
      {
        result.add( blog );
      }
    }
    return result;
  }

  /**
   * @return the grade handles (link ref ids) of the graded blogs of the course
   */
  public List<String> getLinkRefIds( Id courseId, boolean isJournal, boolean excludeGroupBlogs )
  {
    List<String> result = new ArrayList<String>();
    // Passes availableOnly as false, so unavailable blogs keep their link ref ids in the result.
    for ( Blog blog : loadByCourseId( courseId, false, isJournal, excludeGroupBlogs ) )
    {
      if ( null != blog.getGradeHandle() )
      {
        result.add( blog.getGradeHandle() );
      }
    }
    return result;
  }

  /**
   * @return ids of the grade center columns of the group's graded blogs and journals
   */
  public List<Id> getGradeColumnIds( Id groupId )
  {
    List<Id> result = new ArrayList<Id>();
    // Checks the group's blog first and then its journal, so the result holds at most two ids.
    for ( boolean isJournal : new boolean[] { false, true } )
    {
      Blog blog = loadByGroupId( groupId, isJournal );
      // Needs both the grading flag and a handle. A handle left on a blog whose grading is off
      // yields no id.
      if ( null != blog && blog.isGradingAllowed() && null != blog.getGradeHandle() )
      {
        GradableItem item = blog.getCollabObject().loadGradableItem();
        if ( null != item )
        {
          result.add( item.getId() );
        }
      }
    }
    return result;
  }

  /**
   * Points the blogs of a course at a new grade center column link ref id, e.g. after a copy.
   */
  public void updateGradeHandler( String oldLinkRefId, String newLinkRefId, Id courseId )
  {
    // Limited to one course, so other courses that use the same link ref id keep theirs.
    JdbcQueryHelper update =
        new JdbcQueryHelper( "update blogs set grade_handler = ? where grade_handler = ? and crsmain_pk1 = ?" );
    update.setString( 1, newLinkRefId );
    update.setString( 2, oldLinkRefId );
    update.setId( 3, courseId );
    update.executeUpdate();
  }

  /**
   * Records now as the time the blog's entries last changed.
   */
  public void updateLastEntryTimeUpdate( Id blogId )
  {
    JdbcQueryHelper update = new JdbcQueryHelper( "update blogs set last_entry_time_update = ? where pk1 = ?" );
    // The time comes from the application server's clock, not the database's.
    update.setCalendar( 1, Calendar.getInstance() );
    update.setId( 2, blogId );
    update.executeUpdate();
  }

  /**
   * Saves only the availability of the blog.
   */
  public void availabilityUpdate( Blog blog )
  {
    JdbcQueryHelper update = new JdbcQueryHelper( "update blogs set available_ind = ? where pk1 = ?" );
    // The flag is written as "Y" or "N".
    update.setString( 1, blog.getIsAvailable() ? "Y" : "N" );
    update.setId( 2, blog.getId() );
    update.executeUpdate();
  }

  /**
   * Renames the blogs and journals of a group after the group.
   */
  public void syncBlogName( Id groupId, String title )
  {
    // Matches every row of the group, so its blog and its journal are both renamed.
    JdbcQueryHelper update = new JdbcQueryHelper( "update blogs set title = ? where groups_pk1 = ?" );
    update.setString( 1, title );
    update.setId( 2, groupId );
    update.executeUpdate();
  }

  /**
   * @return the number of posted entries of the blog
   */
  public int getPostedEntries( Id blogId )
  {
    JdbcQueryHelper query =
        new JdbcQueryHelper( "select count(1) from blog_entry where blog_pk1 = ? and status = '" + POSTED + "'" );
    query.setId( 1, blogId );
    return count( query );
  }

  /**
   * @return the number of posted entries the user wrote in the blog
   */
  public int getPrivatePostedEntries( Id blogId, Id userId )
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select count(1) from blog_entry where blog_pk1 = ? and creator_user_id = ? and status = '" + POSTED + "'" );
    query.setId( 1, blogId );
    query.setId( 2, userId );
    return count( query );
  }

  private int count( JdbcQueryHelper query )
  {
    try
    {
      query.executeQuery();
      // No row gives 0.
      return query.next() ? query.getInt( 1 ) : 0;
    }
    finally
    {
      // Closed whether the query returns normally or throws.
      query.close();
    }
  }

  private Blog loadOrNull( SimpleSelectQuery query )
  {
    try
    {
      return getDAOSupport().load( query );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }
}
