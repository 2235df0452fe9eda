package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The IndexSearcherPool encapsulates the concept of "borrowing" IndexSearcherS.
 * It also implements the "refresh" of the searcher.
 * The pool holds one searcher over its index locations; if these locations are
 * layers, the searcher spans all of them.
 */
public class IndexSearcherPool
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/IndexSearcherPool.java#7 $");
	}


	/**
	 * Creates an IndexSearcherPool for the given index locations.
	 * @param p_indexLocations The file system locations of the index.
	 * @param p_maximumLifetime Maximum age of a searcher in milliseconds before it is replaced.
	 * @param p_termInfoDivisor Term info divisor used when opening searchers.
	 */
	public IndexSearcherPool(List<String> p_indexLocations, long p_maximumLifetime, int p_termInfoDivisor){
		m_indexLocations.addAll(p_indexLocations);
		m_maximumSearcherLifetime = p_maximumLifetime;
		m_termInfoDivisor = p_termInfoDivisor;
	}


	/**
	 * Closes the searcher in this pool.
	 */
	public synchronized void closeSearcher(){
		if(m_searcher != null){
		    m_searcher.closeIfNotUsed();
		    m_searcher = null;
		}

		m_wasClosedRecently = true;
	}

	/**
	 * Replaces the searcher of this pool with a new one, if the current searcher
	 * is older than half of the maximum searcher lifetime.
	 * If the pool was closed, or has no searcher, this has no effect.
	 *
	 * @throws IOException I/O related problem on the index.
	 * @throws InternalException Since this mechanism only runs for one path, the index pool
	 * cannot handle layered indexes - this means, if this method is used to trigger a
	 * refresh, and there are more than one index for this pool, the error condition
	 * "internal problem" will be risen.
	 */
	public void refreshSearcher() throws IOException , InternalException{
		
		/*
		 * Since we refresh the one and only searcher - if we have more than one
		 * location, we cannot refresh, yet.
		 */
		if(m_indexLocations.size() != 1){
			// Refresh opens a single replacement searcher, so pools spanning several layered
			// locations are rejected.
			throw new InternalException("Internal error: Trying to refresh multi searcher pool.");
		}
		
		IndexSearcherWrapper l_searcher = null;
		
		boolean l_isClosed = false;
		synchronized(this){
			l_isClosed = m_wasClosedRecently;
			// A closed pool is not reopened by refresh; only borrowSearcher clears the closed
			// flag.
			if(l_isClosed){
				return;
			}
			l_searcher = m_searcher;
		}
		
		IndexSearcherWrapper l_replacement = null;
		
		// only refresh searchers older than half of their lifetime
		if(l_searcher != null
				&& System.currentTimeMillis() - l_searcher.getAcquiredTimestamp() > m_maximumSearcherLifetime / 2L){
			// The new searcher is opened outside the lock so that borrowers are not blocked by
			// slow index I/O; half the lifetime is used so that refresh normally happens before
			// borrowSearcher would force it.
			l_replacement = IndexSearcherPool.getNewSearcher(m_indexLocations, m_termInfoDivisor);
		}
		
		IndexSearcherWrapper l_oldSearcher = null;
		
		try {
			try {
				// This is asynchron refresh - the replacement searcher is already
				// opened, but others are still using the old one.
				// When the last of them will return the old searcher,
				// this one will be closed.
				
				synchronized(this){
					// Checked again because closeSearcher may have run while the replacement was
					// being opened; returning here leaves l_replacement set, so the outer finally
					// closes it.
					if(m_wasClosedRecently){
						return;
					}
					
					if(l_replacement != null){
						// replace this - more than one person can do that
						// but no conflict should result in this.
						l_oldSearcher = m_searcher;
						m_searcher = l_replacement;
			
						l_replacement = null;
						// set to null - the "real" assignment was done here
					}
				}
			} finally {
				if(l_oldSearcher != null){
					// The old searcher closes only if no borrower holds a reference; otherwise
					// returnSearcher closes it when the last one gives it back.
					l_oldSearcher.closeIfNotUsed();
				}
			}
			
			// Never release the searcher - this is done by the other,
			// who are "using" the searcher.
			return;
		} finally {
			// Clean up - a replacement that was not installed is closed again.
			if (l_replacement != null) {
				l_replacement.closeIfNotUsed();
			}
		}
		
	}

	
	
	/**
	 * Borrows an IndexSearcherWrapper from the pool. The searcher must be given
	 * back with {@link #returnSearcher(IndexSearcherWrapper)} after the search is done,
	 * so the instance doesn't prevent the deletion of its physical index resource
	 * from the filesystem.
	 */
	public IndexSearcherWrapper borrowSearcher() throws IOException , InternalException
	{
		
		IndexSearcherWrapper l_newSearcher = null;
		boolean l_needNewSearcher = false;

		/*
		 * The new searcher is created outside of the lock, which is why
		 * this is done in two steps: checking the searcher, creating a new
		 * one, and then checking/creating once more under the lock.
		 *
		 * If an old searcher exists, but is too old, i close the searcher.
		 * Maybe someone else is using it.
		 * =>so, even if closeIfNotUsed fails, we will have no searcher.
		 */

		synchronized (this) {
			if (m_searcher != null) {
				// A searcher past the full lifetime is dropped from the pool even if it is in use;
				// closeIfNotUsed leaves it open for its current borrowers.
				if ((System.currentTimeMillis() - m_searcher
						.getAcquiredTimestamp()) > m_maximumSearcherLifetime) {
					m_searcher.closeIfNotUsed();
					m_searcher = null;
				}
			}

			l_needNewSearcher = (m_searcher == null);
			l_newSearcher = null;
		}

		try {
			if (l_needNewSearcher) {
				l_newSearcher = IndexSearcherPool.getNewSearcher(m_indexLocations, m_termInfoDivisor);
			}

			synchronized (this) {
				// Another thread may have installed a searcher between the two locked sections; in
				// that case it is used, and the one opened here is closed in finally.
				if (m_searcher == null) {
					// set a new one, if existing
					
					if (l_newSearcher == null) {
						// The searcher was removed by someone else after the
						// first check, so a new one has to be created here.
						l_newSearcher = IndexSearcherPool.getNewSearcher(m_indexLocations, m_termInfoDivisor);
					}
					
					m_searcher = l_newSearcher;
					l_newSearcher = null;
					// set to null - the "real" assignment was done here
				}
				// The reference is taken inside the lock, so a concurrent close cannot shut the
				// searcher between install and borrow.
				m_searcher.incrementReferences();
				m_wasClosedRecently = false;
				return m_searcher;
			}
		} finally {
			// a new searcher that was not assigned to the pool is closed again
			if(l_newSearcher != null){
				l_newSearcher.closeIfNotUsed();
			}
		}

	}

	/**
	 * Gives back a borrowed searcher. The count is never decremented below zero, and a searcher no
	 * longer installed in the pool is closed once its last reference is gone.
	 */
	public synchronized void returnSearcher(IndexSearcherWrapper p_searcher)
	throws IOException {
		if (p_searcher != null) {
			if (p_searcher.getNumReferences() > 0) {
				p_searcher.decrementReferences();
			}
			if (p_searcher != m_searcher) {
				p_searcher.closeIfNotUsed();
			}
		}
	}

	/**
	 * This builds an IndexSearcher.
	 * This is used instead of "real construction" because
	 * the system should be able to inject a index searcher reader
	 * factory, which creates readers in a different way.
	 *
	 * @param p_indexLocations Locations of the index, where to search in order from first to last.
	 * @param p_termInfoDivisor Term info divisor used when opening the searcher.
	 * @return The new searcher
	 * @throws IOException Various errors in relation with the construction of a new searcher (I/O)
	 * @throws InternalException If the searcher cannot be created.
	 */
	private static IndexSearcherWrapper getNewSearcher(List<String> p_indexLocations, int p_termInfoDivisor)
	throws IOException , InternalException{
		return IndexComponentFactoryHolder.getInstance().getFactory().createNewSearcher(p_indexLocations, p_termInfoDivisor);
	}

	private final List<String> m_indexLocations = new ArrayList<String>();
	private final long m_maximumSearcherLifetime;
	private final int m_termInfoDivisor;

	private IndexSearcherWrapper m_searcher = null;
	private boolean m_wasClosedRecently = true;
}
