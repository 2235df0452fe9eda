package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.persist.AbstractObjectCache;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * A DAO whose objects loaded by id are kept in an object cache; storing or deleting an object
 * updates the cache.
 *
 * @param <T> the type of object
 */
public class SimpleCachedDAO<T extends Identifiable> extends SimpleDAO<T>
{
  protected final AbstractObjectCache<T> _cache;

  public SimpleCachedDAO(Class<T> cls, AbstractObjectCache<T> cache)
  {
    super(cls);
    _cache = cache;
  }

  /** @return the object map of the DAO. */
  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  @Override
  public T loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // The cache is checked first; only a miss reaches the database, and the loaded object is then
    // cached.
    T t = _cache.getById(id);
    if (t == null)
    {
      t = super.loadById(id);
      _cache.put(t);
    }
    return t;
  }

  @Override
  public void persist(T t) throws PersistenceRuntimeException
  {
    // The stale copy is removed before the write, so if persist throws the object stays out of the
    // cache. Putting it back afterwards leaves the cache holding the object as it was stored.
    _cache.remove(t);
    super.persist(t);
    _cache.put(t);
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    // The cached object is read before the delete because remove takes the object, not the id. It
    // is removed only after the delete succeeds, so a failed delete leaves the cache unchanged.
    T cached = _cache.getById(id);
    super.deleteById(id);
    if (cached != null)
    {
      _cache.remove(cached);
    }
  }
}
