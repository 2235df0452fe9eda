package blackboard.platform.blog.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.platform.blog.Blog;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogIndexType;
import blackboard.platform.blog.BlogIndexes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DAO layer for BlogEntry
 */
public final class BlogEntryDAO extends SimpleDAO<BlogEntry>
{
  private static final String numEntriesRead =
  	"select count(1)" +
  	" from blog_entry e" +
    	" join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?" +
    	" where e.blog_pk1 = ?" +
    	" and ( s.entry_last_seen_date is not null and e.update_date <= s.entry_last_seen_date )";
  
  private static final String numEntriesReadForOwner =
  	"select count(1)" +
  	" from blog_entry e" +
    	" join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?" +
    	" where e.blog_pk1 = ?" +
    	" and e.creator_user_id=?" +
    	" and ( s.entry_last_seen_date is not null and e.update_date <= s.entry_last_seen_date )";
  
	private BlogEntryDAO()
	{
		super(BlogEntry.class, "BlogEntry");
	}

	/**
	 * Returns a new instance of BlogEntryDAO
	 *
	 * @return The blog entry DAO
	 */
	public static BlogEntryDAO get()
	{
		return(new BlogEntryDAO());
	}

  public DbObjectMap getMap()
  {
  	return(getDAOSupport().getMap());
  }

  public void persist(BlogEntry entry)
  {
  	super.persist(entry);
  }

	/**
	 * persistAndUpdateTimeStamps
	 * @param entry
	 */
	public void persistAndUpdateTimeStamps( BlogEntry entry )
	{
		if( entry.getStatus() == BlogEntry.BlogEntryStatus.POSTED )
		{
			BlogDAO.get().updateLastEntryTimeUpdate( entry.getBlogId() );
		  //update the entry creation time for reposted an entry
		  if ( Id.isValidPkId(entry.getId()) )
		    updateEntryCreationTime(entry.getId());
		}

		super.persist( entry );
	}

	/**
	 * persistAndUpdateTimeStamp
	 * @param entry
	 */
	public void persistAndUpdateTimeStamp( BlogEntry entry )
	{
		if( entry.getStatus() == BlogEntry.BlogEntryStatus.POSTED )
			BlogDAO.get().updateLastEntryTimeUpdate( entry.getBlogId() );

		super.persist( entry );
	}

	/**
	 * Retrieve index informatio for all entries in blog
	 *
	 * @param blogId - blogID
	 * @param type   - type of blog
	 * @return BlogIndexes
	 */
  @SuppressWarnings("unchecked")
	public BlogIndexes getBlogIndexes( Id blogId, BlogIndexType type )
  {
  	Calendar loadTime = Calendar.getInstance();
  	String[] _fields = {"pk1", "creationDate", "title",	"creatorCourseUserId", "anonymous", "updateDate" };
  	DbObjectMap map = new FilteredDbObjectMap( getDAOSupport().getMap(), _fields );

  	SimpleSelectQuery query = new SimpleSelectQuery( map );
  	query.addWhere( "blogId", blogId );
  	query.addWhere( "status", BlogEntry.BlogEntryStatus.POSTED );
  	query.addOrderBy( "creationDate", false );

  	List<BlogEntry> allEntries = getDAOSupport().loadList( query );
  	return( BlogIndexes.entriesToBlogIndexes( blogId, type, allEntries, loadTime ) );
  }

	public Map<Id,CommentUpdateDates> getLastEntryCommentUpdateByEntryId( Id blogId )
	{
		JdbcQueryHelper query = new JdbcQueryHelper( "select pk1, comment_modified_date, comment_added_date from blog_entry where blog_pk1 = ?" );
		query.setId( 1, blogId );

		try
		{
			query.executeQuery();

			Map<Id,CommentUpdateDates> dateByEntryId = new HashMap<Id,CommentUpdateDates>();

			while( query.next() )
			{
				CommentUpdateDates updateDates = new CommentUpdateDates();
				updateDates.setLastChangeUpdateDate( query.getCalendar( 2 ) );
				updateDates.setNewCommentAddedDate( query.getCalendar(3) );
        
				dateByEntryId.put( query.getId( 1, BlogEntry.DATA_TYPE ), updateDates );
			}

			return( dateByEntryId );
		}
		finally
		{
			query.close();
		}
	}

  public Map<Id, Integer> getAllContributersToBlogEntryWithActivityCountByEntryId(Id blogEntryId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper( "select creator_user_id from blog_comment where blog_entry_pk1 = ?" );
    query.setId(1, blogEntryId);

    try
    {
      query.executeQuery();

      Map<Id,Integer> activityCountByUserId = new HashMap<Id,Integer>();     

      while( query.next() )
      {
        // Create user Id
        Id userId = query.getId( 1, User.DATA_TYPE);
        
        Integer userActivityCount = activityCountByUserId.get(userId);
        
        activityCountByUserId.put(userId, ( null == userActivityCount ? 1 : userActivityCount + 1));  
      }

      return( activityCountByUserId );
    }
    finally
    {
      query.close();
    }
  } 
  
  public List<Id> getCreatorAndBlogIdsByEntryId(Id blogEntryId)
  {            
    String querySql = " SELECT be.creator_user_id, be.blog_pk1 FROM blog_entry be WHERE be.pk1 = ?";
    
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    try
    {
      query.setId(1, blogEntryId);
      query.executeQuery();

      if (!query.next())      
        return null;      

      return new ArrayList<Id>(Arrays.asList(query.getId(1, User.DATA_TYPE), query.getId(2, Blog.DATA_TYPE)));
      
    } finally {
      query.close();
    }
  }

  public Id getBlogIdByEntryId(Id blogEntryId)
  {            
    String querySql = " SELECT be.blog_pk1 FROM blog_entry be WHERE be.pk1 = ?";
    
    JdbcQueryHelper query = new JdbcQueryHelper(querySql);
    try
    {
      query.setId(1, blogEntryId);
      query.executeQuery();

      if (!query.next())      
        return null;      

      return query.getId(1, Blog.DATA_TYPE);
      
    } finally {
      query.close();
    }
  }
  
  @SuppressWarnings("unchecked")
  public List<BlogEntry> loadAllByBlogId(Id blogId)
  {     
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere("blogId", blogId);
    return getDAOSupport().loadList(query);
  } 
  
  /**
   * Support method for the Author Blog
   *
   * @param courseUserId Course user Id
   * @return List of blog entries for an author blog (As Individual Blogs are structured that way)
   */
  @SuppressWarnings("unchecked")
  public List<BlogEntry> loadIndividualEntriesByUserId( Id courseUserId )
  {
  	SimpleJoinQuery query = new SimpleJoinQuery( getDAOSupport().getMap() , "be" );
  	SimpleJoinQuery.Join blogJoin = query.addJoin( SimpleJoinQuery.JoinType.Inner, BlogDAO.get().getMap(), "b", "id", "blogId", false);
  	blogJoin.getCriteria().add( blogJoin.getCriteria().equal( "type", Blog.BlogType.INDIVIDUAL ) );
  	query.getCriteria().add( query.getCriteria().equal( "creatorCourseUserId", courseUserId ) );
  	query.setSingleObject( true );
  	return getDAOSupport().loadList( query );
  }

  /**
   * loadDraftsByBlogIdAndUserId
   * @param blogId
   * @param courseUserId
   * @return
   */
  @SuppressWarnings("unchecked")
  public List<BlogEntry> loadDraftsByBlogIdAndUserId( Id blogId, Id courseUserId )
  {
    // fields can be specified here to override the DbObjectMap, this
    // will prevent the blog content from being loaded
    String[] fields = {"id", 
                       "creationDate", 
                       "title",
                       "creatorCourseUserId",
                       "anonymous",
                       "updateDate",
                       "blogId",
                       "commentModifiedDate",
                       "commentAddedDate",
                       "status" };
    
    DbObjectMap map = new FilteredDbObjectMap( getDAOSupport().getMap(), fields );
    SimpleSelectQuery query = new SimpleSelectQuery( map );
    query.addWhere( "blogId", blogId );
    query.addWhere( "creatorCourseUserId", courseUserId );
    query.addWhere( "status", BlogEntry.BlogEntryStatus.DRAFT );

    return getDAOSupport().loadList( query );
  }

	public void deleteById(Id id) throws PersistenceRuntimeException 
	{
	  //remove user activity scores whenever an entry is removed
	  Id userId = null;//not needed for removal
    BlogScoreProviderTool.updateUserActivityForBlogEntryRemoval( id, userId );
    //continue with the entry removal
		super.deleteById(id);
	}
	
	/**
	 * deleteByBlogId
	 * @param blogId
	 */
	public void deleteByBlogId( Id blogId )
	{
	  //user activity scores need to be removed here too
    BlogScoreProviderTool.updateUserActivityForBlogRemoval( blogId );	  
	  //continute with the delete operation on the blog
    DeleteQuery query = new DeleteQuery( getDAOSupport().getMap() );
    query.getCriteria().add( query.getCriteria().equal( "blogId", blogId ) );
    getDAOSupport().delete( query );
	}
	
  /**
   * Updates the entry creation date to the current time.
   * 
   * @param blogEntryId
   */
  public void updateEntryCreationTime(Id blogEntryId)
  {
    JdbcQueryHelper updateEntryCreationTime = 
      new JdbcQueryHelper("update blog_entry set creation_date = ? where pk1 = ?");
    updateEntryCreationTime.setCalendar(1, Calendar.getInstance());
    updateEntryCreationTime.setId(2, blogEntryId);
    updateEntryCreationTime.executeUpdate();
  }
  
  /**
   * Get the number of entries the user has read in the blog for an user.
   *
   * @param blogId
   * @param viewerUserId
   * @param ownerCourseUserId
   * @return
   */
  public int getNumOfEntriesRead( Id blogId, Id viewerUserId, Id ownerCourseUserId )
  {
  	String queryStr = Id.isValidPkId( ownerCourseUserId ) ? numEntriesReadForOwner : numEntriesRead;
  	JdbcQueryHelper query = new JdbcQueryHelper( queryStr );
  	query.setId( 1, viewerUserId );
  	query.setId( 2, blogId );

  	if( Id.isValidPkId( ownerCourseUserId ) )
  		query.setId( 3, ownerCourseUserId );

  	try
  	{
  		query.executeQuery();

  		if( !query.next() )
  			return( 0 );

  		return( query.getInt( 1 ) );
  	}
  	finally
  	{
  		query.close();
  	}
  }

  /**
   * Get the number of entries that are unread by the user.
   *
   * @param blogId
   * @param viewerUserId
   * @return
   */
  public int getNumOfEntriesUnreadForCourseOrGroupBlog( Id blogId, Id viewerUserId )
  {
  	StringBuilder queryString = new StringBuilder();
  	queryString.append( "SELECT" );
  	queryString.append( " cq.totalPostedEntries - cq.totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
  	queryString.append( " blog_entry" );
  	queryString.append( " WHERE" );
  	queryString.append( " blog_pk1 = q.pk1" );
  	queryString.append( " AND status = '2'" );
  	queryString.append( " ) AS totalPostedEntries," );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
    queryString.append( " blog_entry e join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?" );
    queryString.append( " WHERE" );
    queryString.append( " e.blog_pk1 = q.pk1" );
    queryString.append( " AND ( s.entry_last_seen_date IS NOT NULL" );
    queryString.append( " AND e.update_date <= s.entry_last_seen_date )" );
  	queryString.append( " ) AS totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " pk1" );
  	queryString.append( " FROM" );
  	queryString.append( " blogs b" );
  	queryString.append( " WHERE" );
  	queryString.append( " b.pk1 = ?" );
  	queryString.append( " ) q" );
  	queryString.append( " ) cq" );

  	JdbcQueryHelper query = new JdbcQueryHelper( queryString.toString() );
  	query.setId( 1, viewerUserId );
  	query.setId( 2, blogId );

  	try
  	{
  		query.executeQuery();

  		if( !query.next() )
  			return( 0 );

  		return( query.getInt( 1 ) );
  	}
  	finally
  	{
  		query.close();
  	}
  }

  /**
   * Get the number of unread entries for an individual blog where the user is the author.
   *
   * @param blogId
   * @param viewerUserId
   * @param ownerCourseUserId
   * @return
   */
  public int getNumOfEntriesUnreadForIndividualBlogWhereUserIsAuthor( Id blogId, Id viewerUserId, Id ownerCourseUserId )
  {
  	StringBuilder queryString = new StringBuilder();
  	queryString.append( "SELECT" );
  	queryString.append( " cq.totalPostedEntries - cq.totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
  	queryString.append( " blog_entry" );
  	queryString.append( " WHERE" );
  	queryString.append( " blog_pk1 = q.pk1" );
  	queryString.append( " AND creator_user_id = ?" );
  	queryString.append( " AND status = '2'" );
  	queryString.append( " ) AS totalPostedEntries," );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
    queryString.append( " blog_entry e join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?" );
    queryString.append( " WHERE" );
    queryString.append( " e.blog_pk1 = q.pk1" );
    queryString.append( " AND e.creator_user_id = ?" );
    queryString.append( " AND ( s.entry_last_seen_date IS NOT NULL" );
    queryString.append( " AND e.update_date <= s.entry_last_seen_date )" );
  	queryString.append( " ) AS totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " pk1" );
  	queryString.append( " FROM" );
  	queryString.append( " blogs b" );
  	queryString.append( " WHERE" );
  	queryString.append( " b.pk1 = ?" );
  	queryString.append( " ) q" );
  	queryString.append( " ) cq" );

  	JdbcQueryHelper query = new JdbcQueryHelper( queryString.toString() );
  	query.setId( 1, ownerCourseUserId );
  	query.setId( 2, viewerUserId );
  	query.setId( 3, ownerCourseUserId );
  	query.setId( 4, blogId );

  	try
  	{
  		query.executeQuery();

  		if( !query.next() )
  			return( 0 );

  		return( query.getInt( 1 ) );
  	}
  	finally
  	{
  		query.close();
  	}
  }

  /**
   * Get unread entries for individual blog where user is not the author.
   *
   * @param blogId
   * @param viewerUserId
   * @param ownerCourseUserId
   * @return
   */
  public int getNumOfEntriesUnreadForIndividualBlogWhereUserIsNotAuthor( Id blogId, Id viewerUserId, Id ownerCourseUserId )
  {
  	StringBuilder queryString = new StringBuilder();
  	queryString.append( "SELECT" );
  	queryString.append( " cq.totalPostedEntries - cq.totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
  	queryString.append( " blog_entry" );
  	queryString.append( " WHERE" );
  	queryString.append( " blog_pk1 = q.pk1" );
  	queryString.append( " AND creator_user_id != ?" );
  	queryString.append( " AND status = '2'" );
  	queryString.append( " ) AS totalPostedEntries," );
  	queryString.append( " ( SELECT" );
  	queryString.append( " count(1)" );
  	queryString.append( " FROM" );
    queryString.append( " blog_entry e join blog_entry_user_status s on s.blog_entry_pk1 = e.pk1 and s.course_users_pk1 = ?" );
    queryString.append( " WHERE" );
    queryString.append( " e.blog_pk1 = q.pk1" );
    queryString.append( " AND e.creator_user_id != ?" );
    queryString.append( " AND ( s.entry_last_seen_date IS NOT NULL" );
    queryString.append( " AND e.update_date <= s.entry_last_seen_date )" );
  	queryString.append( " ) AS totalReadEntries" );
  	queryString.append( " FROM (" );
  	queryString.append( " SELECT" );
  	queryString.append( " pk1" );
  	queryString.append( " FROM" );
  	queryString.append( " blogs b" );
  	queryString.append( " WHERE" );
  	queryString.append( " b.pk1 = ?" );
  	queryString.append( " ) q" );
  	queryString.append( " ) cq" );

  	JdbcQueryHelper query = new JdbcQueryHelper( queryString.toString() );
  	query.setId( 1, ownerCourseUserId );
  	query.setId( 2, viewerUserId );
  	query.setId( 3, ownerCourseUserId );
  	query.setId( 4, blogId );

  	try
  	{
  		query.executeQuery();

  		if( !query.next() )
  			return( 0 );

  		return( query.getInt( 1 ) );
  	}
  	finally
  	{
  		query.close();
  	}
  }

}//end BlogEntryDAO
