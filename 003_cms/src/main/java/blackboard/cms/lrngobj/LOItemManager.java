/*
 * Static persistence helpers for LOItem records, all driven by the column mapping in
 * LOItemDbMap.MAP. Each operation comes as a pair: a version taking a Connection and a shorter
 * overload that passes null for it. Saves go through CMSDatabaseUtil.doPersist and deletes through
 * DeleteProcedureQuery. Loads build a SimpleSelectQuery, or a SimpleSelectQueryCS for the two text
 * searches, then add where clauses and usually a Title ordering before running. Both text searches
 * keep only APPROVED items.
 */
package blackboard.cms.lrngobj;

import blackboard.cms.lrngobj.impl.LOItemDbMap;
import blackboard.cms.util.CMSDatabaseUtil;
import blackboard.cms.util.SimpleSelectQueryCS;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.util.List;

@PublicAPI
public class LOItemManager
{
  /**
   * The connection is handed to doPersist as given, so the one-argument overload always passes
   * null.
   */
  public static void save(LOItem item, Connection con)
    throws PersistenceException
  {
    CMSDatabaseUtil.doPersist(LOItemDbMap.MAP, item, con);
  }

  public static void save(LOItem item)
    throws PersistenceException
  {
  	save(item, null);
  }
  
  public static void deleteById(Id id)
  throws PersistenceException
  {
    deleteById(id, null);
  }

  public static void deleteById(Id id, Connection con)
  throws PersistenceException
  {
    // Only the id is passed to the map's delete procedure; no other field of the item is checked.
    DeleteProcedureQuery query = new DeleteProcedureQuery(LOItemDbMap.MAP);
    query.addParameter("id", id);
    query.run(con);
  }

  public static LOItem loadById(Id id, Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    query.addWhere("id", id);
    query.run(con);

    // getResult yields a single object, which is cast to LOItem.
    return (LOItem)query.getResult();
  }

  public static LOItem loadById(Id id)
  throws PersistenceException
  {
    return loadById(id, null);
  }

  /**
   * Loads the items whose file entry path matches the given path,
   * ordered by title.
   * @param path
   * @param con
   * @return
   * @throws PersistenceException
   */
  public static List<LOItem> loadByFileEntryPath(String path, Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
  	query.addWhere("FileEntryPath", path);
  	// Every matching item is returned, sorted by Title.
  	query.addOrderBy("Title");
  	query.run(con);
  	return query.getResults();
  }

  public static List<LOItem> loadByFileEntryPath(String path
		  ) throws PersistenceException
  {
  	return loadByFileEntryPath(path, null);
  }
  
  public static List<LOItem> loadByStatus(LOItem.Status status, Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    query.addWhere("Status", status);
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadByStatus(LOItem.Status status)
  throws PersistenceException
  {
    return loadByStatus(status, null);
  }

  public static List<LOItem> loadWhereTitleStartsWith(String value, Connection con)
  throws PersistenceException
  {
    SimpleSelectQueryCS query = new SimpleSelectQueryCS(LOItemDbMap.MAP);
    // The escaping is applied before the trailing % is appended, so it reaches the caller's text
    // but never the wildcard added here.
    value  = BbDatabase.getDefaultInstance().getType().getDML().escapeLikeWildcards(value);
    // A prefix search: "Intro" becomes "Intro%" and matches titles that begin with Intro.
    query.addCaseInsensitiveLikeWhere("Title", value + "%");
    // The status is fixed to APPROVED here, unlike loadByStatus, which takes it from the caller.
    query.addWhere("Status", LOItem.Status.APPROVED);
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadWhereTitleStartsWith(String value)
  throws PersistenceException
  {
    return loadWhereTitleStartsWith(value, null);
  }

  public static List<LOItem> loadWhereRecordDataContains(String value, Connection con)
  throws PersistenceException
  {
    SimpleSelectQueryCS query = new SimpleSelectQueryCS(LOItemDbMap.MAP);
    // These five text fields of the record are the only ones the search looks at.
    String[] textSearchColumns = new String[]{"Authors", "Description", "Keywords", "LearningObjectives", "Title"};
    value  = BbDatabase.getDefaultInstance().getType().getDML().escapeLikeWildcards(value);
    // The same pattern goes to each listed column; for example "net" becomes "%net%" and matches
    // the text anywhere in a field.
    query.addCaseInsensitiveLikeWhere(textSearchColumns, "%" + value + "%");
    query.addWhere("Status", LOItem.Status.APPROVED);
    // No addOrderBy is called, so unlike the other list loaders the results have no Title
    // ordering.
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadWhereRecordDataContains(String value)
  throws PersistenceException
  {
    return loadWhereRecordDataContains(value, null);
  }

  public static List<LOItem> loadByCategoryIdAndStatus
  (
    Id id,
    LOItem.Status status,
    Connection con
  )
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    // Both conditions go on the same query, so an item must match the category and the status.
    query.addWhere("CategoryId", id);
    query.addWhere("Status", status);
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadByCategoryIdAndStatus
  (
    Id id,
    LOItem.Status status
  )
  throws PersistenceException
  {
    return loadByCategoryIdAndStatus(id, status, null);
  }

  public static List<LOItem> loadUncategorizedByStatus(LOItem.Status status, Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    // addNullWhere keeps only items with no category, which are then filtered by status.
    query.addNullWhere("CategoryId");
    query.addWhere("Status", status);
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadUncategorizedByStatus(LOItem.Status status)
  throws PersistenceException
  {
    return loadUncategorizedByStatus(status, null);
  }

  public static List<LOItem> loadUncategorized(Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    // Same null-category filter as loadUncategorizedByStatus, but items of every status are
    // returned.
    query.addNullWhere("CategoryId");
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadUncategorized()
  throws PersistenceException
  {
    return loadUncategorized(null);
  }

  public static List<LOItem> loadByCategoryId(Id id, Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    query.addWhere("CategoryId", id);
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadByCategoryId(Id id)
  throws PersistenceException
  {
    return loadByCategoryId(id, null);
  }

  public static List<LOItem> loadAll(Connection con)
  throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(LOItemDbMap.MAP);
    // No where clause is added, so every LOItem row is loaded, ordered by Title.
    query.addOrderBy("Title");
    query.run(con);

    return query.getResults();
  }

  public static List<LOItem> loadAll()
  throws PersistenceException
  {
    return loadAll(null);
  }
}
