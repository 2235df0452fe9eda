/*
 * Reads discussion-forum registry entries from forum_registry through ForumRegistryEntryDbMap.
 * Lookups by id, key, key plus forum, or forum build a SimpleSelectQuery, and the per-forum form
 * wraps its result list in a Registry. Overloads without a Connection pass null through to
 * NewBaseDbLoader. The two loadByLinkRefIdAndKey methods match on key and stored value, the second
 * limited to a course through a named external query, and both turn KeyNotFoundException into a
 * null return. The nested query class carries its own SQL and unmarshals rows with the same map.
 */
package blackboard.persist.registry.impl;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.registry.ForumRegistryEntryDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ForumRegistryEntryDbLoaderImpl extends NewBaseDbLoader<ForumRegistryEntry>
implements ForumRegistryEntryDbLoader
{

  public final ForumRegistryEntry loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return (loadById(id, null));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#loadById(
   * blackboard.persist.Id, java.sql.Connection)
   */
  public final ForumRegistryEntry loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("id", id);
    return (super.loadObject(query, con));
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.ForumRegistryEntryDbLoader#loadByKey(java.lang
   * .String)
   */
  public final List<ForumRegistryEntry> loadByKey(String strKey)
    throws KeyNotFoundException, PersistenceException
  {
    return (loadByKey(strKey, null));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#loadByKey(
   * java.lang.String, java.sql.Connection)
   */
  public final List<ForumRegistryEntry> loadByKey(String strKey, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    // Filters on the key only, so the list can hold entries from many forums.
    List<ForumRegistryEntry> lst = super.loadList(query, con);
    return lst;
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.ForumRegistryEntryDbLoader#loadByKeyAndForumId
   * (java.lang.String, blackboard.persist.Id)
   */
  public final ForumRegistryEntry loadByKeyAndForumId(String strKey, Id forumId)
    throws KeyNotFoundException, PersistenceException
  {
    return (loadByKeyAndForumId(strKey, forumId, null));
  }

  /*
   * (non-Javadoc)
   * @see
   * blackboard.persist.registry.ForumRegistryEntryDbLoader#loadByKeyAndForumId
   * (java.lang.String, blackboard.persist.Id, java.sql.Connection)
   */
  public final ForumRegistryEntry loadByKeyAndForumId(String strKey, Id forumId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Key", strKey);
    query.addWhere("ForumId", forumId);
    // A forum with no entry for the key surfaces as KeyNotFoundException from loadObject, not as
    // null.
    return (super.loadObject(query, con));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#
   * loadRegistryByForumId(blackboard.persist.Id)
   */
  public final Registry loadRegistryByForumId(Id forumId)
    throws KeyNotFoundException, PersistenceException
  {
    return (loadRegistryByForumId(forumId, null));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#
   * loadRegistryByForumId(blackboard.persist.Id, java.sql.Connection)
   */
  public final Registry loadRegistryByForumId(Id forumId, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("ForumId", forumId);
    return (new Registry(super.loadList(query, con)));
  }
  
  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#
   * loadByLinkRefIdAndKey(java.lang.String, java.lang.String)
   */
  public final ForumRegistryEntry loadByLinkRefIdAndKey(String strKey, String strValue)
    throws PersistenceException
  {
    // strKey is the first parameter and strValue the second, the reverse of the order in the
    // method name. Both must match the same row.
    SimpleSelectQuery query = new SimpleSelectQuery(ForumRegistryEntryDbMap.MAP);
    query.addWhere("Value", strValue);
    query.addWhere("Key", strKey);

    try
    {
      // Always runs with a null Connection. No match returns null instead of throwing, so callers
      // must check the result.
      return super.loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.persist.registry.ForumRegistryEntryDbLoader#
   * loadByLinkRefIdAndKey(java.lang.String, blackboard.persist.Id,
   * java.lang.String)
   */
  public final ForumRegistryEntry loadByLinkRefIdAndKey(String strKey, Id courseId, String strValue)
    throws PersistenceException
  {
    // The SQL comes from the named external query, not from this class. The map is added so result
    // rows unmarshal into ForumRegistryEntry, and the three value names must match the parameter
    // names that query uses.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/forum/load_registry_by_key_value");
    query.addMap(ForumRegistryEntryDbMap.MAP);
    query.setValue("courseId", courseId);
    query.setValue("key", strKey);
    query.setValue("value", strValue);

    try
    {
      // Uses the loadObject overload for an external query, again with a null Connection, and maps
      // no match to null as in the two-argument form.
      return loadObject(query, null);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Selects one forum's entry for a key, but computes the Value column with the database function
   * forum_can instead of reading registry_value.
   */
  private static class LoadForumRegistryEntryQuery extends UnmarshallSelectQuery
  {
    Id _forumId = Id.UNSET_ID;
    String _strKey = null;

    /**
     * Neither argument is checked here; both are bound as given when the statement is prepared.
     */
    public LoadForumRegistryEntryQuery(String strKey, Id forumId)
    {
      _forumId = forumId;
      _strKey = strKey;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // Rows are unmarshalled with the forum map, the same mapping the other loaders in this class
      // use.
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ForumRegistryEntryDbMap.MAP);
      return (um);
    }

    @Override
    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT pk1, dtcreated, dtmodified, forummain_pk1, registry_key, ");
      sql.append("forum_can(forummain_pk1, registry_key) Value");
      sql.append(" FROM forum_registry");
      sql.append(" WHERE forummain_pk1 = ?");
      sql.append("       AND registry_key = ?");

      // Placeholders are bound in order: the forum id at index 1 through Bb5Util.setId, then the
      // key at index 2 as a national string through DbUtil.setNString with the inherited
      // _bbDatabase.
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _forumId);
      DbUtil.setNString(_bbDatabase, stmt, 2, _strKey);

      return (stmt);
    }
  }
}
