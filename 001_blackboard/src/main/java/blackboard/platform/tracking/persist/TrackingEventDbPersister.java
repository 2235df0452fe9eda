/*
 * Declares database persistence for TrackingEvent objects; the shared Default factory, built from
 * this interface's class and TYPE, is how callers obtain an implementation.
 */
package blackboard.platform.tracking.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.tracking.data.TrackingEvent;

import java.sql.Connection;

/**
 * Database persister for TrackingEvent objects
 *
 */
public interface TrackingEventDbPersister
extends Persister
{
  static final String TYPE = "TrackingEventDbPersister";
  static final DbPersisterFactory<TrackingEventDbPersister> Default = DbPersisterFactory.newInstance(
  TrackingEventDbPersister.class, TYPE);

  /**
   * Persists a tracking event
   *
   * @param event
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(TrackingEvent event)
  throws ValidationException, PersistenceException; 
  
  /**
   * Variant that takes the connection to use, so the write can run on a connection the caller
   * already holds.
   */
  public void persist(TrackingEvent event, Connection conn)
  throws ValidationException, PersistenceException; 
}
