/*
 * Declares the database persister contract for DesignTemplateCourseToc: persist, deleteById, and
 * reposition, which takes an entry's Id and an int _nRow. Each operation has an overload that
 * takes a caller-supplied Connection. Default is created by DbPersisterFactory.newInstance from
 * this interface and TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * The persistence service persister interface for DesignTemplateCourseToc.
 * 
 */
public interface DesignTemplateCourseTocDbPersister extends Persister
{
  public static final String TYPE = "DesignTemplateCourseTocDbPersister";

  public static final DbPersisterFactory<DesignTemplateCourseTocDbPersister> Default = DbPersisterFactory.newInstance(DesignTemplateCourseTocDbPersister.class, TYPE);

  /* Basic CRUD operations */

  void persist(DesignTemplateCourseToc designTemplateCourseToc) throws ValidationException, PersistenceException;;

  void persist(DesignTemplateCourseToc designTemplateCourseToc, Connection connection) throws ValidationException, PersistenceException;;

  /**
   * deleteById and reposition both declare KeyNotFoundException alongside PersistenceException,
   * while persist declares ValidationException instead.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;;

  void deleteById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /* Additional persister operations */

  void reposition(Id id, int _nRow) throws KeyNotFoundException, PersistenceException;

  void reposition(Id id, int _nRow, Connection connection) throws KeyNotFoundException, PersistenceException;

}
