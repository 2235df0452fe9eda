package blackboard.platform.tracking.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbPersister;

import java.sql.Connection;

/**
 * Records tracking events as rows of the activity accumulator.
 */
public class TrackingEventDbPersisterImpl extends NewBaseDbPersister<TrackingEvent> implements TrackingEventDbPersister
{
  public void persist(TrackingEvent event) throws ValidationException, PersistenceException
  {
    // Passes a null connection, leaving the choice of connection to doPersist.
    persist(event, null);
  }

  public void persist(TrackingEvent event, Connection conn) throws ValidationException, PersistenceException
  {
    // The table and all columns come from TrackingEventDbMap.MAP.
    super.doPersist(TrackingEventDbMap.MAP, event, conn);
  }
}
