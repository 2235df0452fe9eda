package blackboard.platform.sharablelock;

/**
 * Sharable Lock is used for native lock to prevent concurrent process doing the same work.  The lock is not tied
 * to the transaction so it can be used across multiple transactions, but it is tied to the session logged in the db.
 * If the connection to the db is lost the lock will be lost.
 * <br>
 * <br>
 * Two types of seizing lock are provided. One is supposed to be used by a reader which would do a read work like 
 * batch index process. The other is supposed to be used by a writer which would do a write work like file delete 
 * process. Multiple readers, but one writer and no reader requirement is enforced by the underlying db.
 * <br>
 * <br> Example.
 * <pre>
 * {@code 
 * String resourceName = "indexing";
 *
 * SharableLockManager slm = SharableLockManagerFactory.getInstance();
 * boolean workDone = slm.performSharedLockWork(resourceName, 10, new SharableLockWork()
 * {
 *   public void run()
 *   {
 *     //perform your work
 *   }
 * });
 * 
 * if(workDone)
 * {
 *   //success!
 * }
 * }
 * </pre>
 * @see SharableLockManagerFactory
 */
public interface SharableLockManager
{

  /**
   * Perform work holding a shared lock. The work will not be transactioned by the sharable lock manager.
   * To prevent connection starvation making multiple calls within the runnable to {@code ConnectionManager.getConnection()} 
   * may result in the process throwing a connection starvation Exception.
   * 
   * @param resourceName resource to lock on
   * @param pollingInterval polling interval if lock seizure is not successful time in seconds;
   * can be between 0 and 60 - 0 is a single immediate seize
   * @param work a Runnable to run if the seize is successful. The work will not be transactioned.
   * @return true if the lock was seized and the work was run; false if the lock could not be seized.
   */
  boolean performSharedLockWork(String resourceName,int pollingInterval,SharableLockWork work);

  /**
   * Perform work holding the exclusive lock. The work will not be transactioned.
   * To prevent connection starvation making multiple calls within the runnable to {@code ConnectionManager.getConnection()} 
   * may result in the process throwing a connection starvation Exception.
   * 
   * @param resourceName resource to lock on
   * @param pollingInterval polling interval if lock seizure is not successful time in seconds;
   * can be between 0 and 60 - 0 is a single immediate seize
   * @param work a Runnable to run if the seize is successful. The work will not be transactioned.
   * @return true if the lock was seized and the work was run; false if the lock could not be seized.
   */
  boolean performExclusiveLockWork(String resourceName,int pollingInterval,SharableLockWork work);

}
