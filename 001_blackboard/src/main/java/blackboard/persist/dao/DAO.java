package blackboard.persist.dao;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;

import java.util.List;

/**
 * Basic persistence contract for identifiable entities, keyed by Id.
 */
public interface DAO<T extends Identifiable> {
	
	/**
	 * lookup an entity by its id. 
	 * 
	 * @throws KeyNotFoundException
	 * 		if the entity doesn't exist or the user cannot read it
	 * @throws PersistenceRuntimeException 
	 * 		if a persistence problem occurs
	 * 
	 */
	T loadById(Id id) throws KeyNotFoundException, PersistenceRuntimeException;

	/**
	 * lookup several entities by id. 
	 * 
	 * @returns entities by id, or empty if not found.
	 * 
	 * @throws PersistenceRuntimeException 
	 * 		if a persistence problem occurs
	 * 
	 */
	List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException;
	
	/**
	 * get a List of all items
	 * 
	 * @throws PersistenceRuntimeException 
	 *        if a persistence issue occurs
	 */
	List<T> loadAll() throws PersistenceRuntimeException;
	
	/**
	 * Persists an item. 
	 * 
	 * If the entity already exists, it will be updated. Otherwise, a new entity 
	 * will be created.
	 * 
	 * @throws PersistenceRuntimeException 
	 *            if a persistence problem occurs
	 */
	void persist(T entity) throws PersistenceRuntimeException;
	
	/**
	 * delete an entity by its id
	 * 
	 * @throws KeyNotFoundException
	 * 		if the entity doesn't exist or the user cannot modify it
	 * @throws PersistenceRuntimeException 
	 * 		if a persistence problem occurs
	 */
	void deleteById(Id id) throws KeyNotFoundException, PersistenceRuntimeException;
}
