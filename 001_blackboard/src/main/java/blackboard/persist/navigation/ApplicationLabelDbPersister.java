/*
 * Declares the database persister contract for ApplicationLabel. persist declares
 * ValidationException alongside PersistenceException, and deleteById declares
 * KeyNotFoundException. Each operation has an overload that takes a caller-supplied Connection.
 * Default is a shared DbPersisterFactory created by DbPersisterFactory.newInstance from this
 * interface and TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.ApplicationLabel;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * The persistence service persister interface for ApplicationLabel.
 * 
 */
public interface ApplicationLabelDbPersister extends Persister
{
  public static final String TYPE = "ApplicationLabelDbPersister";

  public static final DbPersisterFactory<ApplicationLabelDbPersister> Default = DbPersisterFactory.newInstance(ApplicationLabelDbPersister.class, TYPE);

  /* Basic CRUD operations */

  void persist(ApplicationLabel applicationLabel) throws ValidationException, PersistenceException;;

  void persist(ApplicationLabel applicationLabel, Connection connection) throws ValidationException, PersistenceException;;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;;

  void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;
}
