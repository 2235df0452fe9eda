/*
 * Declares the write contract for BrandAssociation records: persist saves one record and
 * deleteById removes one by its Id, each with an overload that takes a JDBC Connection from the
 * caller. Implementations come from the Default factory, built from this interface's class and
 * TYPE.
 */
package blackboard.portal.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.BrandAssociation;

import java.sql.Connection;

/**
 * Extension of the {@link Persister} interface for the {@link BrandAssociation} data object
 */
public interface  BrandAssociationDbPersister extends Persister
{
  public static final String TYPE = "BrandAssociationDbPersister";
  public static final DbPersisterFactory<BrandAssociationDbPersister> Default = DbPersisterFactory.newInstance(BrandAssociationDbPersister.class, TYPE);

  /**
   * Declares ValidationException as well as PersistenceException, so callers can handle a rejected
   * record apart from a storage failure.
   */
  public void persist(BrandAssociation brandAssociation) throws ValidationException, PersistenceException;

  public void persist(BrandAssociation brandAssociation, Connection conn) throws ValidationException, PersistenceException;

  public void deleteById(Id brandAssociationId) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id brandAssociationId, Connection conn) throws KeyNotFoundException, PersistenceException;
}
