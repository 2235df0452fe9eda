package blackboard.admin.persist.category.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.category.OrganizationCategory;
import blackboard.admin.persist.category.OrganizationCategoryPersister;
import blackboard.admin.persist.category.impl.soap.admincategory.ClientUtility;
import blackboard.admin.persist.category.impl.soap.admincategory.ServerUtility;
import blackboard.admin.persist.impl.AdminPersister;
import blackboard.admin.snapshot.persist.Results;
import blackboard.data.ValidationException;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.soap.ServerResponse;
import blackboard.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of operations to save, update and remove OrganizationCategory objects. <br>
 *
 */
public class OrganizationCategoryRemotePersister extends AdminPersister  implements OrganizationCategoryPersister 
{
  /**
   *  Start a database session. Please close the session by calling closeSession to finish the persistence operations. <br>
   *
   *  @param dataSourceBatchUid the batch uid of the data source to which the persistence operations are to be performed <br>
   *
   *  @return   the unique id of the opened session <br>
   *  @throws PersistenceException the exception that is thrown if creation of the session fails.
   */
  public String createSession( String dataSourceBatchUid)throws PersistenceException
  {
      // A fresh ClientUtility is built for every call because it keeps the method name and
      // argument list of the last request it prepared.
      ClientUtility req = new ClientUtility() ;
      // This persister type string is passed to ServerUtility.getPersister, so it must match the
      // name the server's persistence manager registers.
      req.createSession( dataSourceBatchUid, "OrganizationCategoryPersister");
      ServerResponse response = executeSoapCall( req );
      // The server's createSession returns the new session id string, which comes back as the
      // response results.
      return (String) response.getResults();
  }

  /**
   *  Use the session identified by a given  sessionID. <br>
   *
   *  @param dataSourceBatchUid the data source for which the session is created <br>
   *  @param sessionId the id of the session which should be used by this Persister
   *
   *  @throws PersistenceException if the session cannot be created  <br>
   */
  public void createSession( String dataSourceBatchUid, String sessionId)throws PersistenceException
  {
      ClientUtility req = new ClientUtility() ;
      req.createSession( dataSourceBatchUid, "OrganizationCategoryPersister", sessionId);
      // The server variant that reuses a session id returns nothing, so the response is ignored.
      executeSoapCall( req );
  }

  /**
   * Close a database session. All open resources related to it are closed. <br>
   *
   *  @param strSessionId the sessionId to be closed. <br>
   *
   *  @throws PersistenceException thrown if the session cannot be closed.  <br>
   *	@throws KeyNotFoundException thrown if the requested session does not exist in the context of the current security session.
   */
  public void closeSession( String strSessionId)throws PersistenceException, KeyNotFoundException
  {
      ClientUtility req = new ClientUtility();
      req.closeSession( strSessionId, "OrganizationCategoryPersister" );

      try {
          executeSoapCall( req );
      } catch(PersistenceException pe) {
          // If the check does not throw, the original PersistenceException is rethrown unchanged.
          checkForKeyNotFoundException(pe);
          throw pe;
      }
  }

  /**
   * Save the given object in the given database session. <br>
   *
   *  @param obj the object to be saved. <br>
   *  @param strSessionId save object in this session. <br>
   *
   *  @throws PersistenceException thrown if the object cannot be saved. <br>
   *	@throws KeyNotFoundException thrown if the requested session does not exist in the context of the current security session. <br>
   *	@throws ValidationException thrown if the passed instance of object is in an invalid state. <br>
   */
  public void save( IAdminObject obj, String strSessionId)throws PersistenceException, KeyNotFoundException, ValidationException
  {
      try {
          // The cast selects the typed save(OrganizationCategory, String) overload; without it
          // this method would call itself. Any other IAdminObject fails with ClassCastException.
          save( (OrganizationCategory) obj, strSessionId );
      } catch (PersistenceException pe) {
          checkForKeyNotFoundException(pe);
          throw pe;
      }
  }

  /**
   * Save the given list of objects in the given database session. <br>
   *
   *  @param objList the list of objects to be saved. All objects in the list must be of the same type. <br>
   *  @param strSessionId save objects in this session. <br>
   *
   *  @return   the set of results encountered during the operation. <br>
   *
   *  @throws PersistenceException thrown if the object cannot be saved. <br>
   *  @see Results
   */
  public Results save( List<OrganizationCategory> objList, String strSessionId)throws PersistenceException
  {
      ClientUtility req = new ClientUtility();
      // The whole list goes in one request. Unlike the single-object save, the objects are not
      // validated here first.
      req.save( objList, strSessionId );
      ServerResponse response = executeSoapCall( req );
      // ID_LIST must match the attribute key the server's save(String, String, String) sets on the
      // returned Results.
      return resolveInternalId(objList, response, ServerUtility.ID_LIST );
  }

  /**
   * Remove the given list of objects. <br>
   *
   *  @param objList the list of objects to be removed. All objects in the list must be of the same type. <br>
   *  @return   the set of results encountered during the operation. <br>
   *
   *  @throws PersistenceException thrown if the objects cannot be removed. <br>
   *  @see Results
   */
  public Results remove( List<OrganizationCategory> objList)throws PersistenceException
  {
      ClientUtility req = new ClientUtility();
      req.remove( objList);
      ServerResponse response = executeSoapCall( req );
      // The server replies with a serialized Results object, not a list of ids.
      return (Results) ObjectSerializer.deSerializeObject( (String)response.getResults() );
  }

  /**
   * Save the given object in the current database session.
   *
   * @param objToSave the object to be saved
   * @param strSessionId The database session used to perform the operation.
   *
   * @throws PersistenceException thrown if the object cannot be saved.
   * @throws ValidationException If the passed object is not in a valid state for saving.
   */
  public void save( OrganizationCategory objToSave, String strSessionId)throws PersistenceException, ValidationException
  {
      // Validation runs before any remote call, so an invalid object never reaches the server.
      objToSave.validate();
      ClientUtility req = new ClientUtility();      

      req.save(objToSave, strSessionId);
      ServerResponse response = executeSoapCall( req );
      // Wrapping the single object in a one-element list lets the list form of resolveInternalId
      // read the ID_LIST attribute. Its returned Results is discarded.
      List<OrganizationCategory> bList = new ArrayList<OrganizationCategory>();
      bList.add(objToSave);
      resolveInternalId(bList, response, ServerUtility.ID_LIST);
}

  /**
   * Create a copy of the given object in the database and set the newly created
   * object's internal ID in the given object passed in.
   *
   * @param objToSave the object to create in the database
   *
   * @throws PersistenceException thrown if the object cannot be persisted.
   * @throws ConstraintViolationException If the insert violates a database constraint.
   * @throws ValidationException If the passed object is not in a valid state for inserting.
   */
  public void insert( OrganizationCategory objToSave)throws PersistenceException,
      ConstraintViolationException, ValidationException
  {
      objToSave.validate();
      ClientUtility req = new ClientUtility();
      req.insert(objToSave);
      // Declared outside the try so the response is still in scope when ids are resolved
      // afterwards.
      ServerResponse response = null;
      try {
          response = executeSoapCall( req );
      } catch(PersistenceException pe) {
          // A failed insert may surface as a ConstraintViolationException; otherwise the original
          // exception propagates.
          checkForConstraintViolationException(pe);
          throw pe;
      }
      // The server insert replies with a serialized list of external id strings, one per object.
      // This applies it back to objToSave.
      resolveInternalId(objToSave, response);
  }

  /**
   * Save the given object in the current database session.
   *
   * @param objToSave the object to be saved
   * @throws PersistenceException thrown if the object cannot be saved.
   * @throws ValidationException If the passed object is not in a valid state for saving.
   */
  public void save( OrganizationCategory objToSave)throws PersistenceException,  ValidationException
  {
      objToSave.validate();
      ClientUtility req = new ClientUtility();
      // No session id or Authority settings are sent, so the server's one-argument save handles
      // this request.
      req.save(objToSave);
      ServerResponse response = executeSoapCall( req );
      resolveInternalId(objToSave, response);
  }

  /**
   * Update the given object in the current database session.
   *
   * @param objToSave the object to update
   * @throws PersistenceException thrown if the object cannot be updated.
   * @throws KeyNotFoundException If the object to update does not exist.
   * @throws ValidationException If the passed object is not in a valid state for updating.
   */
  public void update( OrganizationCategory objToSave)throws PersistenceException, KeyNotFoundException, ValidationException
  {
      objToSave.validate();
      ClientUtility req = new ClientUtility();
      req.update( objToSave);
      ServerResponse response = null;
      try {
          response = executeSoapCall( req );
      } catch(PersistenceException pe) {
          checkForKeyNotFoundException(pe);
          throw pe;
      }
      resolveInternalId(objToSave, response);
  }

  /**
   * Remove the given object from the current database session.
   *
   * @param objToRemove the object to delete from the system.
   *
   * @throws KeyNotFoundException If the row to be deleted does not exist
   * @throws PersistenceException thrown if the object cannot be removed
   */
  public void remove( OrganizationCategory objToRemove)throws KeyNotFoundException, PersistenceException
  {
      ClientUtility req = new ClientUtility();
      req.remove( objToRemove );

      try {
          executeSoapCall( req );
      } catch(PersistenceException pe) {
          checkForKeyNotFoundException(pe);
          throw pe;
      }
  }

  /**
   * Modify the batch uid of an object that has already been saved.
   * The new batch uid is set as the replacement batch uid of the given
   * object, which is then updated.
   *
   * @param objToSave the object to perform the batch uid change on
   * @param newKey the key to change to
   *
   * @throws PersistenceException If the persistence was not able to perform
   * the desired persistence.
   * @throws ValidationException If the passed object is not in a valid state for updating.
   * @throws KeyNotFoundException If the object to update does not exist.
   */
  public void changeKey( OrganizationCategory objToSave, String newKey)throws PersistenceException,
      ValidationException, KeyNotFoundException
  {
    // The caller's object is modified before the update. If update throws, the replacement batch
    // uid stays set on it.
    objToSave.setReplacementBatchUid( newKey );

    // Going through update keeps validation and the KeyNotFoundException mapping for a missing
    // object.
    update( objToSave);
  }
}
