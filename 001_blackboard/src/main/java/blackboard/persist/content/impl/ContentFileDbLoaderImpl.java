package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.query.CriterionBuilder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the files of course content items from files through ContentFileDbMap; which file belongs
 * to which item is held in course_contents_files.
 */
public class ContentFileDbLoaderImpl extends NewBaseDbLoader<ContentFile> implements ContentFileDbLoader
{
  @Override
  public ContentFile loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null, false);
  }

  @Override
  public ContentFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  @Override
  public ContentFile loadById(Id id, Connection con, boolean includeAcl) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ContentFileDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, con);
  }

  @Override
  public BbList<ContentFile> loadByContentFolderId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentFolderId(id, null, false);
  }

  @Override
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByContentFolderId(id, con, false);
  }

  /** @return the files of the items in the folder. */
  @Override
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection con, boolean loadAcl)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = joinContents();
    // The filter is on the item's ParentId, so only files of items directly in the folder are
    // returned, not those deeper down.
    query.getCriteria().add(query.getCriteria().createBuilder("c").equal("ParentId", id));
    return loadList(query, con);
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(contentId, null, false, false);
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id contentId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByContentId(contentId, con, false, false);
  }

  @Override
  public BbList<ContentFile> loadByContentId(Id contentId, Connection con, boolean loadFolder, boolean loadAcl)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = joinContentFiles();
    // Filtering on the join row's ContentId is enough here, so no join to course_contents is
    // needed.
    query.getCriteria().add(query.getCriteria().createBuilder("ccf").equal("ContentId", contentId));
    return loadList(query, con);
  }

  @Override
  public BbList<ContentFile> loadByCourseIdAndContentHandler(Id courseId, ContentHandlerInfo contentHandler)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleJoinQuery query = joinContents();
    CriterionBuilder builder = query.getCriteria().createBuilder("c");
    query.getCriteria().add(builder.equal("CourseId", courseId));
    query.getCriteria().add(builder.equal("ContentHandler", contentHandler.getHandle()));
    // This always runs without a caller's connection.
    return loadList(query, null);
  }

  @Override
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId) throws PersistenceException
  {
    // The query is rooted on the content map, so its results are Content items and only their ids
    // are kept.
    SimpleJoinQuery query = new SimpleJoinQuery(ContentDbMap.MAP, "c");
    // In course_contents_files the id property holds the file key, as in joinContentFiles, so
    // fileId is matched against it.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentFileDbMap.COURSE_CONTENTS_FILES_MAP, "ccf", "ContentId",
                  "id", false);
    query.getCriteria().add(query.getCriteria().createBuilder("c").equal("CourseId", courseId));
    query.getCriteria().add(query.getCriteria().createBuilder("ccf").equal("id", fileId));
    runQuery(query, null);
    List<Id> ids = new ArrayList<Id>();
    for (Object content : query.getResults())
    {
      ids.add(((Content) content).getId());
    }
    return ids;
  }

  /** Files joined to their rows of course_contents_files (alias ccf). */
  private static SimpleJoinQuery joinContentFiles()
  {
    SimpleJoinQuery query = new SimpleJoinQuery(ContentFileDbMap.MAP, "f");
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentFileDbMap.COURSE_CONTENTS_FILES_MAP, "ccf", "id", "id",
                  false);
    return query;
  }

  /** Files joined to the content items (alias c) they belong to. */
  private static SimpleJoinQuery joinContents()
  {
    SimpleJoinQuery query = joinContentFiles();
    // The join names ccf explicitly because the root alias is f and the item key sits on the join
    // table.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "c", "id", "ccf", "ContentId", false);
    return query;
  }
}
