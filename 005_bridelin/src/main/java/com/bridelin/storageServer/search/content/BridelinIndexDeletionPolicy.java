/*
 * Decides which Lucene index commits to delete whenever the index is opened (onInit) or committed
 * (onCommit); both hooks run the same pruning routine. The newest two commits are always kept.
 * Each older commit is deleted only when its age has reached the configured maximum, and only
 * while a commit lock for this index is held. The lock comes from IndexingLocker and is always
 * committed or rolled back before the routine returns. If the lock cannot be taken in time, no
 * commit is deleted in that round.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.search.engine.IndexingLocker;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;

/**
 *	Implementation of {@link IndexDeletionPolicy} which is used to schedule deletion of
 *  old commits (keeping last two only).
 *
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/BridelinIndexDeletionPolicy.java#5 $
 */
public class BridelinIndexDeletionPolicy implements IndexDeletionPolicy
{
	static
	  {
	  	ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/BridelinIndexDeletionPolicy.java#5 $" );
	  }
	
	public static final int MINIMUM_RETAINED_COMMITS = 2;

	
	/**
	 * A negative maximum age is clamped to 0, so with 0 every commit outside the newest two is
	 * deleted whatever its age.
	 */
	public BridelinIndexDeletionPolicy(int p_indexId, long p_maximumCommitAge)
	{
		m_indexId = p_indexId;
		m_maximumCommitAge = Math.max(0, p_maximumCommitAge);
	}
	
	public void onCommit(final List p_commits)
			throws IOException
	{
		processCommits(p_commits);
	}
	public void onInit(final List p_commits)
			throws IOException
	{
		processCommits(p_commits);
	}
	private void processCommits(final List<IndexCommit> p_commits)
		        throws IOException
	{
		int l_size = p_commits.size();
		// With two or fewer commits there is nothing to prune, so no lock is requested and no log
		// line is written.
		if (l_size > MINIMUM_RETAINED_COMMITS)
        {
            Context l_commitLockingContext = null;
            try
            {
                try
                {
                    if (XSSLog.m_bSearchTrace)
                    {
                        XSSLog.log(48, "BridelinIndexDeletionPolicy:75", "Trying to acquire lock for index [" + m_indexId + "]" );
                    }
                    // A null context means the lock was not obtained within LOCK_TIMEOUT; old
                    // commits then stay until a later onCommit or onInit.
                    l_commitLockingContext = IndexingLocker.lockLuceneCommits(m_indexId, LOCK_TIMEOUT);
                    if (l_commitLockingContext != null)
                    {    // got context
                    	if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "BridelinIndexDeletionPolicy:84", "Lock successfuly acquired for index [" + m_indexId + "]" );
                        }
                        // The list is ordered oldest first, so only the first size-2 entries are
                        // candidates. For example, with 5 commits, indices 0 to 2 are checked and
                        // 3 and 4 are kept.
                        for (int l_index = 0; l_index < (l_size - MINIMUM_RETAINED_COMMITS); ++l_index)
                        {	// NB: the most recent ones are returned last
                            IndexCommit l_commit = p_commits.get(l_index);
                            long  l_diff = System.currentTimeMillis() - l_commit.getTimestamp();
	    	                // Example: with a maximum age of 60000 and a commit made 10000 ago,
	    	                // l_diff is 10000 and the commit is kept.
	    	                if (l_diff >= m_maximumCommitAge)
	    	                {
	                    		if (XSSLog.m_bSearchTrace)
	                            {
	    	                		XSSLog.log(48, "BridelinIndexDeletionPolicy:100", "Deleting commit " + l_commit.toString() + ", age is " + l_diff + " milliseconds.");
	                            }
	    	                	l_commit.delete();
	    	                }
                        }
                        l_commitLockingContext.commitContext();
                        // Nulling after commitContext stops the finally block from also rolling
                        // the finished context back.
                        l_commitLockingContext = null;
                    	if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "BridelinIndexDeletionPolicy:111", "Lock released for index [" + m_indexId + "]" );
                        }
                    }
                    else
                    {
                    	if (XSSLog.m_bSearchTrace)
                        {
                            XSSLog.log(48, "BridelinIndexDeletionPolicy:95", "Commit deletion has been suspended, locking timed out.");
                        }
                    }
                }
                finally
                {
                    // The context is still set here only if something threw after the lock was
                    // taken, such as an IOException from delete; the rollback releases the lock
                    // and the exception then propagates.
                    if (l_commitLockingContext != null)
                    {
                        l_commitLockingContext.rollbackContext();
                        l_commitLockingContext = null;
                    }
                }
            }
            catch (BridelinException l_e)
            {
                // Only BridelinException from locking or context handling is logged and swallowed
                // here; an IOException reaches Lucene's caller.
                XSSLog.logException(50, "BridelinIndexDeletionPolicy:101", l_e);
            }
        }
	}
	

	private final int m_indexId;
	private final long m_maximumCommitAge;
	private final long LOCK_TIMEOUT = 500L;

}
