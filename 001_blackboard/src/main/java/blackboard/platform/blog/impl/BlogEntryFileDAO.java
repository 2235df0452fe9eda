package blackboard.platform.blog.impl;

import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.impl.ContentFileDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.blog.BlogEntryFile;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.util.List;

/**
 * The DAO layer for BlogEntryFile
 */
public final class BlogEntryFileDAO extends SimpleDAO<BlogEntryFile>
{
	private BlogEntryFileDAO()
	{
		super( BlogEntryFile.class, "BlogEntryFile" );
	}

	/**
	 * Returns a new instance of BlogEntryFileDAO
	 *
	 * @return The blog entry file DAO
	 */
	public static BlogEntryFileDAO get()
	{
		// Each call builds a new DAO; no instance is shared or cached.
		return( new BlogEntryFileDAO() );
	}

	/**
	 * @param fileId
	 * @return List of the entry files that map to a particular file
	 */
  @SuppressWarnings("unchecked")
	public List<BlogEntryFile> loadByFileId( Id fileId )
  {
  	SimpleSelectQuery q = new SimpleSelectQuery( getDAOSupport().getMap() );
  	Criteria c = q.getCriteria();
  	CriterionBuilder cb = c.createBuilder();
  	c.add( cb.equal( "fileId", fileId ) );
    return getDAOSupport().loadList( q );
  }

	/**
	 * @param blogEntryId
	 * @return List of BlogEntryFiles
	 */
  @SuppressWarnings("unchecked")
	public List<BlogEntryFile> loadByBlogEntryId( Id blogEntryId )
  {
  	SimpleSelectQuery q = new SimpleSelectQuery( getDAOSupport().getMap() );
  	Criteria c = q.getCriteria();
  	CriterionBuilder cb = c.createBuilder();
  	c.add( cb.equal( "blogEntryId", blogEntryId ) );
    return getDAOSupport().loadList( q );
  }

	/**
	 * @param courseId
	 * @return A list of entry files used by blogs in a particular course
	 */
  @SuppressWarnings("unchecked")
	public List<BlogEntryFile> loadByCourseId( Id courseId )
  {
    SimpleJoinQuery q;
  	q = new SimpleJoinQuery( getDAOSupport().getMap(), "bef" );
  	// Entry files join to blog entries on blogEntryId, then entries to blogs on blogId, so only
  	// files whose entry and blog rows both exist are returned.
  	q.addJoin( SimpleJoinQuery.JoinType.Inner, BlogEntryDAO.get().getMap(), "be", "id", "blogEntryId",
        false);
    SimpleJoinQuery.Join blogJoin =
      q.addJoin( SimpleJoinQuery.JoinType.Inner, BlogDAO.get().getMap(),
        "b", "id", "be", "blogId", false);
    // The course filter sits on the blog join's criteria, so "courseId" is matched against the
    // blog map rather than the entry file map.
    Criteria c = blogJoin.getCriteria();
  	CriterionBuilder cb = c.createBuilder();
  	c.add( cb.equal( "courseId", courseId ) );
    return getDAOSupport().loadList( q );
  }

	public void deleteById(Id blogEntryFileId)
  {
    try
    {
      // Loaded before the delete because the file id is still needed once the row is gone; an
      // unknown id throws KeyNotFoundException, handled below.
      BlogEntryFile file = loadById( blogEntryFileId );

      // delete the actual relationship.  if this was the last relationship
      // using this file, we will need to delete the file as well.
      SimpleDeleteQuery befDeleteQuery = new SimpleDeleteQuery(BlogEntryFileDbMap.MAP);
      // This row must be removed before the usage check below, or loadByFileId would still find it
      // and the content file would never be deleted.
      befDeleteQuery.addWhere("id", blogEntryFileId);
      getDAOSupport().execute(befDeleteQuery);

      boolean fileStillInUse = false;
      try
      {
        // try to load any (additional) blog entry files that also
        // use the same content attachment.
        List<BlogEntryFile> fileList = loadByFileId(file.getFileId());
        fileStillInUse = (fileList != null && fileList.size() > 0);
      }
      catch (PersistenceRuntimeException pre)
      {
        // if this is because of a key not found exception, we know that
        // the file is not in use anymore.
        if (!pre.getIsKeyNotFoundException())
        {
          // Any other persistence failure propagates and the content file is kept.
          throw pre;
        }
      }

      if (!fileStillInUse)
      {
        // get rid of the content file
        DeleteProcedureQuery query2 = new DeleteProcedureQuery(ContentFileDbMap.MAP);
        query2.addParameter("id", file.getFileId());
        getDAOSupport().execute(query2);
      }      
    }
    catch (KeyNotFoundException e)
    {
    	// Logged, then rethrown unchecked, so callers get a runtime exception for an unknown id.
    	LogServiceFactory.getInstance().logError("", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  public void persist(BlogEntryFile file)
  {
    ContentFile contentFile = new ContentFile();
    contentFile.setName(file.getName());
    contentFile.setLinkName(file.getLinkName());
    contentFile.setSize(file.getSize());
    
    DAOSupport<ContentFile> fileSupport = new DAOSupport<ContentFile>(ContentFileDbMap.MAP);
    // The content file is stored first so its generated id can be copied onto the entry file
    // before that row is written; every call creates a new content file.
    fileSupport.persist(contentFile);
    file.setFileId(contentFile.getId());
    
    DAOSupport<BlogEntryFile> befSupport = new DAOSupport<BlogEntryFile>(BlogEntryFileDbMap.MAP);
    befSupport.persist(file);
  }
}//eof
