package blackboard.admin.persist.user.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.impl.AdminInsertProcedureQuery;
import blackboard.admin.persist.impl.AdminRemoveProcedureQuery;
import blackboard.admin.persist.impl.AdminSaveProcedureQuery;
import blackboard.admin.persist.impl.AdminUpdateProcedureQuery;
import blackboard.admin.persist.user.PersonPersister;
import blackboard.admin.persist.user.impl.mapping.PersonDeleteDbMap;
import blackboard.admin.persist.user.impl.mapping.PersonInsertDbMap;
import blackboard.admin.persist.user.impl.mapping.PersonPersisterDbMap;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.impl.SnapshotDbPersister;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.impl.UserCache;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.user.event.UserLifecycleEventManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class will do database operations which involve inserting, updating, and
 * deleting Person data to the Blackboard database.  It also handles bulk loads.
 *
 */
public class PersonDbPersister extends SnapshotDbPersister<Person> implements PersonPersister
{

  /**
   * Database constraint names checked when an insert fails.
   */
  private static final String[] CONSTRAINTS =
  { "USERS_PK", "USERS_AK1", "USERS_AK2"};

  private final UserCache _userCache = UserCache.getInstance();


  /**
   * Create a personPersister session
   * 
   * @param dataSourceBatchUid The datasource for which this process is associated
   * @exception PersistenceException If an error occurs performing the operation
   * @see AdminSession
   * @return String
   */
  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    return super._createSession(dataSourceBatchUid, "user");

  }


  /**
   * Creates the session. Any session with the same name in the same data source batch uid will be ended before the new session starts
   *
   * @see blackboard.admin.persist.user.PersonPersister#createSession(java.lang.String, java.lang.String)
   */
  @Override
  public void createSession(String dataSourceBatchUid,
                            String sessionId) throws PersistenceException
  {
    super._createSession(dataSourceBatchUid, "user", sessionId);
  }

  /**
   * Close a personPersister session
   * @param strSessionId
   * @exception PersistenceException If an error occurs performing the operation
   * @exception KeyNotFoundException If this is the case
   * @see AdminSession
   *
   */
  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {

    // Stays null when the lookup fails, so the session still closes but no cache entries are
    // flushed for its users.
    List<Id> bbuserIds = null;
    try
    {
      PersonDbLoader loader = (PersonDbLoader)_pm.getLoader("PersonLoader");
      bbuserIds = loader.loadBySessionId(strSessionId);
    }
    catch(Exception e)
    {
      // Don't really need to do anything as this is just here for cleaning up cache items.
      // No cache items will be cleaned up. There will just be some nasty errors in the logs
      LogServiceFactory.getInstance().logError("Error in closeSession loadBySessionId", e);
    }

    // The ids are loaded before the session is closed, because afterwards they can no longer be
    // found by session id.
    super.closeSession(strSessionId, "user");

    if(bbuserIds != null)
    {
      for(Id userId : bbuserIds)
      {
        _userCache.flushById(userId);
      }
    }


  }

	/**
	 * Save a <code>Person</code> object.
	 * @param obj The object to insert or update.
	 * @param strSessionId  The session id.
	 * @see blackboard.admin.persist.AdminPersister#save(IAdminObject, String)
	 */
  @Override
	public void save(IAdminObject obj, String strSessionId) throws
			PersistenceException, KeyNotFoundException, ValidationException
	{
		save((Person) obj, strSessionId );
	}

  /**
   * Save a List of Person Objects
   * @param objList
   * @param strSessionId
   * @exception PersistenceException If an error occurs performing the operation
   * @see Person
   * @see Results
   */
  @Override
  public Results save(List<Person> objList, String strSessionId) throws PersistenceException
  {
    // This must run before the old-state lookup below, since that lookup goes by batch uid and a
    // Person given only by id has no batch uid until this fills it in.
    resolveBatchUid(objList);
    // Determine the state prior to saving
    // Needed for knowing if its an update or insert and for send events after
    // remember the old state
    PersonDbLoader loader = (PersonDbLoader)_pm.getLoader("PersonLoader");
    Map<Id, Person> oldPersonMap = new HashMap<Id, Person>(objList.size());
    // Set of external identifiers for NEW persons only
    Set<String> newPersonSet = new HashSet<String>(objList.size());
    // A Person that no loaded record matches goes into newPersonSet and later gets a created
    // event; any other goes into oldPersonMap, keyed by the stored id, for modified or deleted
    // events.
    for(Person p : objList)
    {
      String batchUid = p.getBatchUid();
      Person oldPerson;
      try
      {
        oldPerson = loader.load(batchUid);
      }
      catch (KeyNotFoundException e)
      {
        oldPerson = null;
      }
      if(null != oldPerson)
      {
        oldPersonMap.put(oldPerson.getId(), oldPerson);
      }
      else
      {
        newPersonSet.add(batchUid);
      }
    }

    // Each Results.Error carries the Person that failed; its batch uid is used below to skip that
    // Person's events.
    Results results = super.save(PersonPersisterDbMap.MAP, objList, strSessionId);

    // Users which have an error when being saved.  We need to learn what they are to not send events for them.
    Set<String> errorUsers = new HashSet<String>();
    if(results.getErrorCount() > 0)
    {
      for(Results.Error e : results.getList())
        errorUsers.add( ((Person)e.getObject()).getBatchUid());
    }
    try
    {
      UserDbLoaderEx userLoader = UserDbLoaderEx.Default.getInstance();

      // The cache is flushed for every Person, failed ones too, so no stale entry outlives a
      // partial write.
      for(Person p : objList)
      {

        // clear cache
        _userCache.flushByBatchId(p.getBatchUid());

        // Send events only for users that were saved without error
        if(!errorUsers.contains(p.getBatchUid()))
        {
          UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
          if(newPersonSet.contains(p.getBatchUid()))
          {
            eventManager.handleUserCreated(p.getId());
          }
          else
          {
            // This lookup uses p.getId(), so the incoming Person must carry the same id as the
            // stored record for oldPerson to be found.
            Person oldPerson = oldPersonMap.get(p.getId());
            if(p.getRecStatus() == IAdminObject.RecStatus.DELETE)
            {
              eventManager.handleUserDeleted(oldPerson.getId());
            }
            else
            {
              // The old person in this case no longer has row status because
              // its not part of their adapter.  It must be set
              // in order for the get all data and get new data to work
              // properly
              IAdminObject.RowStatus oldRowStatus = oldPerson.getRowStatus();
              // The attribute is removed first and then set again as an integer, so the old Person
              // holds its row status in the form the modified event reads.
              oldPerson.getBbAttributes().removeBbAttribute("RowStatus");
              oldPerson.getBbAttributes().setInteger("RowStatus", ConversionUtility.rowStatusToInt(oldRowStatus));

              // Note: Must load by the ID, because the user guid may be different if it was updated
              User modifiedUser = userLoader.loadByIdIgnoreRowStatus(p.getId());
              eventManager.handleUserModified(oldPerson, modifiedUser);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // A failure here stops events for the rest of the list, but the save has already been
      // written and its Results are still returned.
      LogServiceFactory.getInstance().log("Error generating user events for snapshot import", e, LogService.Verbosity.ERROR);
    }
    return results;

  }

  /**
   * Remove a List of Person objects
   * @param objList
   * @exception PersistenceException If an error occurs performing the operation
   * @see Person
   * @see Results
   */
  @Override
  public Results remove(List<Person> objList) throws PersistenceException
  {
    // Need the person ids for sending out the events after their removal
    // Also need a set of users that were actually removed so we don't
    // send events out for ones that didn't actually get removed
    Map<String, Id> personIds = new HashMap<String, Id>();

    Set<String> errorUsers = new HashSet<String>();
    // Get the old person objects so we have their ids
    // before they get deleted
    for(Person objToRemove : objList)
    {
      try
      {
        // Ids must be captured before the delete, because afterwards the batch uid no longer
        // resolves to a record.
        personIds.put(objToRemove.getBatchUid(), getPersonId(objToRemove));
      }
      catch (PersistenceException e)
      {
        // If this throws an exception then the user is definitely not eligible for removal
        // so it should be added to the error list
        errorUsers.add(objToRemove.getBatchUid());
      }
    }

    // The base class handles every Person in the list, including those whose id lookup failed;
    // those are only left out of the events.
    Results results = super.remove(PersonDeleteDbMap.MAP, objList);

    // Determine which users did fail for some reason
    if(results.getErrorCount() > 0)
    {
      for(Results.Error e : results.getList())
        errorUsers.add( ((Person)e.getObject()).getBatchUid());
    }

    for(Person p : objList)
    {

      // clear cache
      _userCache.flushByBatchId(p.getBatchUid());

      // Call the event manager for everything that
      // was successfully deleted
      if(!errorUsers.contains(p.getBatchUid()))
      {
        // Not null for Persons that reach here, since a failed id lookup puts the batch uid into
        // errorUsers.
        Id personId = personIds.get(p.getBatchUid());
        UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
        eventManager.handleUserDeleted(personId);
      }
    }
    return results;

  }


  /**
   * Inserts or updates a <code>Person</code> object!
   * @param objToSave The Person object to save
   * @exception PersistenceException If an error occurs performing the operation
   * @exception ValidationException  If an error occurs when saving the object
   * @see Person
   */
  @Override
  public void save(Person objToSave) throws
      PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    handleAttributeTokens(objToSave);

    // validate before saving
    objToSave.validate();

    // The old state is loaded before the write. It is null when no stored record matches, so
    // postSaveHandler treats the save as a create.
    Person oldObj = loadOldObject(objToSave);
    AdminSaveProcedureQuery query = new AdminSaveProcedureQuery(PersonPersisterDbMap.MAP
        ,objToSave);
    super.runQuery(query, null);

    postSaveHandler(objToSave, oldObj);
  }

  /**
   * Inserts or updates a <code>Person</code> object!
   * @param objToSave      The Person object to save
   * @param strSessionId   A valid session id
   * @exception PersistenceException If an error occurs performing the operation
   * @exception ValidationException  If an error occurs when saving the object
   * @see Person
   */
  @Override
  public void save(Person objToSave, String strSessionId) throws
      PersistenceException, ValidationException
  {
    resolveBatchUid(objToSave);
    Person oldObj = loadOldObject(objToSave);
    // Unlike save(Person), this path does not call validate() or handleAttributeTokens here.
    super.save(PersonPersisterDbMap.MAP,   objToSave, strSessionId);

    postSaveHandler(objToSave, oldObj);

  }

  /**
   * Insert a <code>Person</code> object
   *
   * @param objToSave The Person object to insert
   * @exception PersistenceException   If an error occurs performing the operation
   * @exception ValidationException    If an error occurs when saving the object
   * @exception ConstraintViolationException If the object being inserted has the same unique identifier as another object in the database
   * @see Person
   */
  @Override
  public void insert(Person objToSave) throws PersistenceException, ConstraintViolationException, ValidationException
  {
      objToSave.validate();
      AdminInsertProcedureQuery query = new AdminInsertProcedureQuery(PersonInsertDbMap.MAP, objToSave);
      try
      {
          super.runQuery(query, null);
          // Only runs when the insert succeeds; it always raises a created event because oldObj is
          // null.
          postSaveHandler(objToSave, null);
      }
      catch (PersistenceException exc)
      {
          // Names a violated constraint when one of CONSTRAINTS matches; otherwise the original
          // exception is rethrown.
          super._checkForConstraintViolation(exc,CONSTRAINTS);
      }
  }

  /**
   * Update a <code>Person</code> object
   *
   * @param objToSave The Person object to update
   * @exception PersistenceException    If an error occurs when saving the object
   * @exception ValidationException     If an error occurs when saving the object
   * @exception KeyNotFoundException    Thrown when the key cannot be found
   * @see Person
   */
  @Override
  public void update(Person objToSave) throws PersistenceException, KeyNotFoundException, ValidationException
  {
    resolveBatchUid(objToSave);
    objToSave.validate();
    Person oldObj = loadOldObject(objToSave);
    AdminUpdateProcedureQuery query = new AdminUpdateProcedureQuery(PersonPersisterDbMap.MAP
        ,objToSave);
    super.runQuery(query, null);
    // After the update the Person takes its replacement key as batch uid, so later callers use the
    // new key. The cache is flushed by the old key.
    resolveReplacementBatchUid(objToSave);
    if (oldObj != null)
    {
      // clear cache
      _userCache.flushByBatchId(oldObj.getBatchUid());
      UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
      eventManager.handleUserModified(oldObj, objToSave);
    }

  }
  
  private void resolveReplacementBatchUid(Person objToModify)
  {
    // Copies the replacement only when it was set on this object, as changeKey does.
    if (objToModify.getBbAttributes().getBbAttribute("ReplacementBatchUid").getIsDirty()) objToModify.setBatchUid(objToModify.getReplacementBatchUid());
  }

  /**
   * Remove a <code>Person</code> object
   *
   * @param objToRemove The Person object to remove
   * @exception KeyNotFoundException Thrown to indicate that a key is not present in the Blackboard database or was not found
   * @exception PersistenceException  Thrown when an error occurs performing a persistence operation
   * @see Person
   */
  @Override
  public void remove(Person objToRemove) throws KeyNotFoundException, PersistenceException
  {
    // Read before the delete, because the id can no longer be loaded once the row is gone.
    Id personId = getPersonId(objToRemove);

    AdminRemoveProcedureQuery query = new AdminRemoveProcedureQuery(PersonDeleteDbMap.MAP, objToRemove);
    super.runQuery(query, null);

    // clear cache
    _userCache.flushByBatchId(objToRemove.getBatchUid());

    UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
    eventManager.handleUserDeleted(personId);
  }

  /**
   * Change the business key on a record.
   *
   * @param objToSave The old object
   * @param newKey The new key of this record
   * @exception PersistenceException If an error occurs performing the operation
   * @exception KeyNotFoundException If a key is not found
   * @see AdminPersister#changeKey
   * @see Person
   */
  @Override
  public void changeKey(Person objToSave, String newKey) throws PersistenceException, ValidationException, KeyNotFoundException
  {
    // Set the new key on the person so that it will generate an update query properly
    objToSave.setReplacementBatchUid(newKey);
    // update() loads the old record by the current batch uid before the key changes, then switches
    // to the new key.
    update(objToSave);
  }
  
  private void resolveBatchUid(Person objInput) throws PersistenceException
  {
    // Fill in the batch uid from the stored record when only the id is known
    if (objInput.getBbAttributes().getBbAttribute("BatchUid").getIsDirty() == false && _pm.isValidId(objInput.getId()))
    {
      PersonDbLoader loader = (PersonDbLoader)(_pm.getLoader("PersonLoader"));
      Person obj = new Person();
      obj.setId(objInput.getId());
      List<Person> list = loader.load(obj);
      // Fails when the id matches no single stored Person.
      Person person = getSingleItem(list, obj);
      objInput.setBatchUid(person.getBatchUid());
    }
  }
  
  private void resolveBatchUid(List<Person> list) throws PersistenceException
  {
    Iterator<Person> iter = list.iterator();
    while (iter.hasNext())
    {
      Person obj = iter.next();
      resolveBatchUid(obj);
    }
  }
  
	/**
	 * @param objToRemove
	 * @return the id of the object to remove
	 * @throws PersistenceException
	 * @throws KeyNotFoundException
	 */
	private Id getPersonId(Person objToRemove)
			throws PersistenceException, KeyNotFoundException
	{
		Id personId = objToRemove.getId();
		// Need the person id for sending out the events after their removal
		if(null == personId || !_pm.isValidId(personId))
		{
		  PersonDbLoader loader = (PersonDbLoader)_pm.getLoader("PersonLoader");
		  Person oldPerson = loader.load(objToRemove.getBatchUid());
		  personId = oldPerson.getId();
		}
		return personId;
	}
  
  private Person loadOldObject(Person objToSave) throws PersistenceException, KeyNotFoundException
  {
    // An invalid id means the object is looked up by batch uid only, and treated as new when no
    // record with that batch uid exists.
    PersonDbLoader loader = (PersonDbLoader)(_pm.getLoader("PersonLoader"));
    if (!_pm.isValidId(objToSave.getId()))
    {
      try
      {
        return loader.load(objToSave.getBatchUid());
      }
      catch (KeyNotFoundException e)
      {
        return null;
      }
    }
    return loader.load(objToSave.getBatchUid());
  }
  
  private void postSaveHandler(Person objToSave, Person oldObj)
  {
    UserLifecycleEventManager eventManager = UserLifecycleEventManager.Factory.getInstance();
    // A created event is sent when oldObj is null; otherwise the cache entry for the old batch uid
    // is flushed and a modified event is sent.
    if (oldObj == null) eventManager.handleUserCreated(objToSave.getId());
    else 
    {
      // clear cache
      _userCache.flushByBatchId(oldObj.getBatchUid());
      eventManager.handleUserModified(oldObj, objToSave);
    }
  }

}
