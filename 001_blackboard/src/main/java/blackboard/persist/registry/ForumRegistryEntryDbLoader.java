package blackboard.persist.registry;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.data.registry.Registry;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads forum registry entries by id, key, forum or link reference. Implementations are obtained
 * through Default.
 */
public interface ForumRegistryEntryDbLoader extends Loader
{
  String TYPE = "ForumRegistryEntryDbLoader";
  /**
   * Default resolves the implementation registered under TYPE.
   */
  DbLoaderFactory<ForumRegistryEntryDbLoader> Default = DbLoaderFactory.newInstance(ForumRegistryEntryDbLoader.class, TYPE);

  ForumRegistryEntry loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Each Connection overload matches the overload without one but runs on the given connection.
   */
  ForumRegistryEntry loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  List<ForumRegistryEntry> loadByKey(String strKey) throws KeyNotFoundException, PersistenceException;

  List<ForumRegistryEntry> loadByKey(String strKey, Connection con) throws KeyNotFoundException, PersistenceException;

  ForumRegistryEntry loadByKeyAndForumId(String strKey, Id forumId) throws KeyNotFoundException, PersistenceException;

  ForumRegistryEntry loadByKeyAndForumId(String strKey, Id forumId, Connection con) throws KeyNotFoundException, PersistenceException;

  Registry loadRegistryByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  Registry loadRegistryByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other lookups, neither loadByLinkRefIdAndKey overload declares
   * KeyNotFoundException.
   */
  ForumRegistryEntry loadByLinkRefIdAndKey(String strKey, String strValue) throws PersistenceException;

  ForumRegistryEntry loadByLinkRefIdAndKey(String strKey, Id courseId, String strValue) throws PersistenceException;
}
