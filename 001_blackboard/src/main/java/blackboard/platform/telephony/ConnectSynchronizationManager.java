/*
 * Contract for reading, saving and deleting Connect synchronization settings and for running a
 * full synchronization. ConnectSyncApplication calls getSynchronizationData during init to detect
 * a first run, then saveSynchronizationData around performFullSynchronization.
 */
package blackboard.platform.telephony;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;

public interface ConnectSynchronizationManager
{

  /**
   * Failures come as SynchronizationException, whose error key callers inspect to tell invalid
   * credentials apart.
   */
  public abstract void performFullSynchronization(ConnectSynchronizationData syncData)
                throws SynchronizationException;

  public abstract void saveSynchronizationData(ConnectSynchronizationData syncData)
                throws PersistenceException, ValidationException;

  public abstract ConnectSynchronizationData getSynchronizationData()
                throws PersistenceException;

  public abstract void deleteSynchronizationData() 
                throws PersistenceException;

  public abstract void cleanupAllConnectData()
                throws PersistenceException;

}
