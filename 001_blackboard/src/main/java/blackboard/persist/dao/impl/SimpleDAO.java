package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.DAO;
import blackboard.persist.impl.mapping.DbObjectMap;

import com.google.common.base.Optional;

import java.util.List;

/**
 * A data access object that delegates all of its operations to a {@link DAOSupport}.
 * 
 * @param <T> The entity class which this DAO is responsible for persisting.
 *
 */
public class SimpleDAO<T extends Identifiable> implements DAO<T>
{
  private final DAOSupport<T> _support;

  /**
   * Create a SimpleDAO. 
   * 
   * This constructor does not set a permission target for the DAO.
   * In order to do so, use the constuctor {@link #SimpleDAO(java.lang.Class, java.lang.String, blackboard.db.schema.DatabaseDefinition)},
   * which accepts a permission target.
   *
   * @param cls The entity class to persist.
   */
  public SimpleDAO(Class<T> cls)
  {
    // The cast picks the (Class, String) constructor; a null permission target means none is set.
    this(cls, (String)null);
  }

  /**
	 * Create a SimpleDAO
	 * @param cls The entity class to persist.
	 * @param permissionTarget The permission target to set for this DAO.
	 */
  public SimpleDAO(Class<T> cls, String permissionTarget)
  {
    this(new DAOSupport<T>(cls));
    if(permissionTarget != null) 
		{
			_support.setPermissionTarget(permissionTarget);
		}
  }

  /**
   * Create a SimpleDAO.
   *
   * This constructor allows setting both the permission target and
   * passing a DatabaseDefinition.
   * @param cls The entity class to persist.
   * @param permissionTarget The permission target to set for this DAO.
   * @param dbname - The DatabaseDefinition for this DAO.
   */
	public SimpleDAO(Class<T> cls, String permissionTarget, DatabaseDefinition dbname) {
    // The dbname parameter is a DatabaseDefinition, not a name string.
    this(new DAOSupport<T>(cls, dbname));
    if(permissionTarget != null) 
		{
			_support.setPermissionTarget(permissionTarget);
		}
	}

  /**
	 * Create a SimpleDAO with a specified map.
	 * @param cls The entity class to persist.
	 * @param map The object map to use.
	 * @param mapLabel The label used to find this entity's map.
	 */
  public SimpleDAO(Class<T> cls, DbObjectMap map, Optional<String> mapLabel)
  {
    // The permission target is not set on this path.
    this(new DAOSupport<T>(cls, map, mapLabel));
  }

  /**
   * Create a SimpleDAO for an entity that does not have a corresponding blackboard.data class.
   * @param map The object map to use.
   */
  public SimpleDAO(DbObjectMap map)
  {
    // With no entity class, the type comes only from the map and T is unchecked.
    this(new DAOSupport<T>(map));
  }

  /**
   * Every public constructor goes through here, so _support is never null.
   */
  private SimpleDAO(DAOSupport<T> support)
  {
    _support = support;
  }

  /**
   * Use this method to return the DAO Support object in order to disclose
	 * more functionality for an implementing DAO.
   * @return The DAOSupport object, providing more ability to manipulate the DAO.
   */
  protected DAOSupport<T> getDAOSupport()
  {
    // Every DAO operation goes through this getter, so a subclass can override it to change the
    // support used.
    return _support;
  }

	@Override
  public T loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
		return getDAOSupport().loadById(id);
  }

	@Override
  public List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException
  {
		return getDAOSupport().loadByIds(ids);
  }

	@Override
  public List<T> loadAll() throws PersistenceRuntimeException
  {
		return getDAOSupport().loadAll();
  }

	@Override
  public void persist(T t) throws PersistenceRuntimeException
  {
		getDAOSupport().persist(t);
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    getDAOSupport().deleteById(id);
  }
}
