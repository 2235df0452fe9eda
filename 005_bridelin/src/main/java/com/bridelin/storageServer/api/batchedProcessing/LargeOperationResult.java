package com.bridelin.storageServer.api.batchedProcessing;

import com.bridelin.common.api.BridelinException;

/**
 * Interface providing status information about operation performed by LargeOperationsExecutor 
 */
public interface LargeOperationResult
{
    /**
     * Returns true if operation has finished successfully (i.e. all
     * files in the tree were successfully changed. False otherwise.
     * @return true if operation has finished successfully (i.e. all
     * files in the tree were successfully changed. False otherwise.
     */
    public boolean isSuccess();
    
    /** Returns true if the rerun of the operation is well advised.
     * @return true if the rerun of the operation is well advised...
     */
    public boolean isRerunNeeded();
    
    /** Returns true if there may be entries left locked after the
     * operation was completed (successfully or not), false otherwise.
     * If set to true, a link to UnlockEntries operation should be
     * displayed.
     * @return true if there may be entries left locked after the operation
     * was completed (successfully or not), false otherwise.
     */
    public boolean unlockMayBeNeeded();
    
    /** Returns true, if judging by the result there was a
     * serious problem that prevented the operation from proceeding,
     * typically StorageServerLockException failing on the first
     * entry. This hint might be useful when suggesting possible
     * follow-up actions when entries get reported  back.
     * @return true, if locking has failed.
     */
    public boolean hasLockingFailed();
    
    /** Returns true if the locking has failed at the start, because
     * there is another operation already running on the tree (or
     * entry) that the operation tried to process. This hint can be
     * used ie. to indicate that user/admin might want to check if
     * the UnlockEntries link should be considered etc.
     * @return true if the locking has failed at the start, because
     * there is another operation already running on the tree (or
     * entry) that the operation tried to process.
     */
    public boolean hasLockingFailedOtherOperationRunning();
    
    
    /** Returns true, if  the operation failed after the tree has already been modified.
     *  it may need to be manually inspected and fixed by the user
     * @return  true if the caller canot be sure that the tree is still in the same state
     */
    public boolean failedAfterTreeModified();
    
    /** Returns true if the entry limit has been exceeded - more entries
     * than were specified in lockEntries() have been listed in the
     * tree. This means, that the tree as it is now, is different
     * from the tree that was used as a base for operation.
     * @return  true if more entries than were specified in lockEntries()
     * have been listed in the tree.
     */
    public boolean entryLimitExceeded();

    /** Returns true if the operation was terminated by request from
     * administrator.
     * One of the scenarios for providing this hint is to avoid
     * making it look too much like an error, when in fact at the
     * person is expected to have stopped it himself/herself.
     * @return  true if the operation was terminated by request from
     * administrator.
     */
    public boolean terminatedByAdministrator();
    
    /** Returns the exception thrown during operation. */
    public BridelinException getExceptionThrown();
    

    /** Returns convenience reference to Path of the last failing entry */
    public String getPathOfFailedEntry();
}
