package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.ArrayDeadProperty;
import com.bridelin.common.properties.DeadProperty;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.search.content.UnsupportedSearchActionException;
import com.bridelin.storageServer.api.search.content.index.IndexEntry;
import com.bridelin.storageServer.api.search.content.index.IndexNotOpenException;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.SearchUtil;
import com.bridelin.storageServer.search.content.VerifySearchData;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocCollector;

/*!  \class SearchIndexImpl SearchIndexImpl.java com/bridelin/storageServer/search/content/index/SearchIndexImpl.java
 *   \brief Class to provide index functionality for search
 *
 */
public class SearchIndexImpl implements SearchIndex2
{
	private IndexWriter m_writer = null;
	private static int m_mergeFactor;

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/search/content/index/SearchIndexImpl.java#1 $");
		m_mergeFactor = Parameters.getSearchIndexBatchSize();
	} 
	
	public SearchIndexImpl(){
		this(Parameters.getSearchIndexBatchSize());		
	}

	/**
	 * A hidden conduit for providing a feature for reindex to specify mergeFactor; which is the number of indexes accumulated
	 * before lucene merges them into main index.
	 * @param p_mergeFactor
	 */
	public SearchIndexImpl(int p_mergeFactor) {
		// This writes the shared static field, not a per-instance value. It affects every writer
		// opened later.
		m_mergeFactor = p_mergeFactor;
	}

	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex2#add(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void add(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:84", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}	
		
		// Each call opens and closes the index around a single item. Batch work should use
		// openIndex, then the *Item methods, then closeIndex.
		openIndex();
		try {
			addItem(p_entry, p_context);
		} finally {
			closeIndex();
		}
	}
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex2#update(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void update(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:100", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		openIndex();
		try {
			updateItem(p_entry, p_context);
		} finally {
			closeIndex();
		}
	}
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex2#remove(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void remove(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:116", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		openIndex();
		try {
			removeItem(p_entry, p_context);
		} finally {
			closeIndex();
		}
	}
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#optimize()
	 */
	@Override
	public void optimize(){
		if(SearchConfiguration.getInstance().isSearchReady()){
			long l_startMillis = System.currentTimeMillis();
			try {							
				if (XSSLog.m_bSearchTrace){
					XSSLog.log(48, "SearchIndexImpl:119", "Starting index optimizing.");
				}
				IndexWriter iw = null;
				// Optimize needs an open writer. If the index is closed, the IndexNotOpenException
				// is logged and the call returns without raising it.
				iw = getWriter();
				iw.optimize();
			}
			catch (IOException l_ioe) {
				XSSLog.logException(50, "SearchIndexImpl:121", "Error running optimize on Index.", l_ioe);
			}catch (IndexNotOpenException l_inoe){
				XSSLog.logException(50, "SearchIndexImpl:121", "Error running optimize on Index.  The index is not open.", l_inoe);
			}
			// Report how long the optimization took.
			if (XSSLog.m_bSearchTrace){	
				XSSLog.log(48, "SearchIndexImpl:130", "Index optimizing end. The optimization process took "+(System.currentTimeMillis() - l_startMillis)/1000 +" seconds.");
			}
		} else {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:149", l_msg);
			}
		}
	}

	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex2#getOptimizeSize()
	 */
	@Override
	public int getOptimizeSize(){
		return Parameters.getSearchIndexOptimizeSize();
	}

	public boolean verifyEntry(FileSystemEntry p_entry, IndexSearcher p_searcher, int p_mode, Context p_context) throws BridelinException
	{
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:174", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		boolean l_wasIndexModified = true;	//return value is initially set to true, since we're reindexing, 
											//we want to return true unless we know the entry does not need to be reindexed.
		try
		{
			// Mode 2 skips the lookup and always rebuilds the document, so the result is true
			// whenever no exception is thrown.
			if(p_mode == 2)
			{
				internalUpdate(p_entry, p_context);
				return l_wasIndexModified;
			}
			Query l_query = SearchUtil.getQueryForItem(p_entry.getName(), String.valueOf(p_entry.getVirtualServer().getID()));
			// Collecting at most two hits is enough to tell the three cases apart: none, exactly
			// one, or a duplicate.
			TopDocCollector l_collector = new TopDocCollector(2);
			p_searcher.search(l_query, l_collector);
			ScoreDoc[] l_hits = l_collector.topDocs().scoreDocs;

			if((l_hits.length) == 1)
			{
				int l_docID = l_hits[0].doc;
				Document l_doc = p_searcher.doc(l_docID);
				
				String l_md5 = l_doc.get("md5");
				// A missing md5 is treated as empty. It then equals a file whose digest is also
				// empty only if getFileVersionDigest returns "".
				if((l_md5 == null) || l_md5.equals(""))
				{
					l_md5 = "";
				}	
				String l_dateIndexed = l_doc.get("dateindexed");
				String l_compareDateIndexed = "00000000";
				if (p_mode == 1){
					// With mode 1 a stored date must reach the all-ones value to count as current.
					// A stored "00000000", written when parsing failed or when the field is
					// missing, always fails that test and is reindexed.
					l_compareDateIndexed = "11111111";		//reindex based on date, we assume all 1s as the last pushed-out date
					//when apply reindex date filter, we will reindex any doc with an indexed date that is
					//less than the pushed out (all 1s) date. Docs whose content could not be parsed get
					//an indexed date of all 0s, so they will pass the date filter and get reindexed. See internalAdd()
				}							
				if((l_dateIndexed == null) || l_dateIndexed.equals(""))
				{
					l_dateIndexed = "00000000";
				}
				// The document is left alone only when all four checks hold: the entry is a file,
				// the digest matches, the date passes, and the readable principals match. A folder
				// always takes the update branch, because only files carry a digest.
				if( (p_entry instanceof FileSystemFile) 
						&& l_md5.equals(((FileSystemFile)p_entry).getFileVersionDigest()) 
						&& (l_dateIndexed.compareTo(l_compareDateIndexed) >= 0) 
						&& aclsEqual(l_doc, p_entry))
				{
					//Same item, don't update.
					l_wasIndexModified = false;
				}
				else
				{
					//Same item, but MD5 changed or item has not been indexed yet, possible same file name but differant content.
					//Since l_wasIndexModified is initially set to true, we don't need to worry about this case.
					internalUpdate(p_entry, p_context);
				}
				
			}
			else if( (l_hits.length) > 1)
			{
				//More than one file detected, remove all and add file's curent version.
				//Since l_wasIndexModified is initially set to true, we don't need to worry about this case.
				internalUpdate(p_entry, p_context);
			}
			else
			{
				//File not detected in Index, add to index.
				//Since l_wasIndexModified is initially set to true, we don't need to worry about this case.
				internalAdd(p_entry, p_context);
			}
		}
		catch (IOException l_ioe){	
			// IO and Bridelin failures are logged and swallowed here, so the caller still gets the
			// initial true value even though nothing was written.
			XSSLog.logException(50, "SearchIndexImpl:187", "", l_ioe);
		} catch (BridelinException l_xe) {
			XSSLog.logException(50, "SearchIndexImpl:189", "", l_xe);
		}
		return l_wasIndexModified;
		
	}
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#reindex(int, java.io.File)
	 */
	@Override
	public void reindex(int p_mode, File p_logFile) throws BridelinException {
		// no path or virtual server restriction is passed here
		this.reindex(p_mode, p_logFile, -1, null, null, 0, true, 100);
	}
	
	@Override
	public void reindex(int p_mode, File p_logFile, int p_duration, String p_targetPath, String p_targetVirtualServer, int p_openCloseMinutes, boolean p_checkDeletedFiles,  int p_mergeFactor)
			throws BridelinException {
		
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:268", l_msg);
			}
			throw new StorageServerContextFreeException(l_msg);
		}
		
		// Only modes 0 through 3 are accepted. verifyEntry gives special meaning to 1 (date based)
		// and 2 (always update).
		if ((p_mode != 0) && (p_mode != 1) 
				&& (p_mode != 2)  && (p_mode != 3))
			throw new UnsupportedSearchActionException("Invalid value for p_mode passed to SearchIndex.reindex()", null);
		
		VerifySearchData.reindex(p_mode, p_logFile, p_duration, p_targetPath, p_targetVirtualServer, p_openCloseMinutes, p_checkDeletedFiles, p_mergeFactor);
	}
	
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#addItem(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void addItem(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:246", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		if(isIndexClosed()){
			throw new IndexNotOpenException("SearchIndexImpl:217 - Called addItem() but the index is closed.", p_context);
		}
						
		FileSystemEntry l_entry = getEntry(p_entry, p_context);
		// A null entry means the path no longer exists, and the item is silently skipped.
		if(l_entry != null){
			internalAdd(l_entry, p_context);
		}		
	}

	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#updateItem(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void updateItem(IndexEntry p_entry, Context p_context) throws BridelinException {
		
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:246", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		if(isIndexClosed()){
			throw new IndexNotOpenException("SearchIndexImpl:234 - Called updateItem() but the index is closed.", p_context);
		}
		
		FileSystemEntry l_entry = getEntry(p_entry, p_context);
		if(l_entry != null){
			internalUpdate(l_entry, p_context);
		}		
	}

	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#removeItem(com.bridelin.storageServer.api.search.content.index.IndexEntry, com.bridelin.security.api.Context)
	 */
	@Override
	public void removeItem(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:286", l_msg);
			}
			throw new StorageServerIOException(l_msg, p_context);
		}
		
		if(isIndexClosed()){
			throw new IndexNotOpenException("SearchIndexImpl:217 - Called removeItem() but the index is closed.", p_context);
		}
		
		VirtualServer l_vs = null;
		// The name is kept as a fallback ID. If the server cannot be found, the removal matches on
		// the raw name and simply finds nothing.
		String l_virtualServerIdString = p_entry.getVirtualServerName();	//this should be ok, because if the path for this entry is invalid,
		// then we won't find it on the index anyway. (this should be the case)
		if(p_entry.getVirtualServerName() != null && p_entry.getVirtualServerName().length() > 0)
		{
			l_vs = VirtualServer.find(p_entry.getVirtualServerName());
			if(l_vs != null)
			{
				l_virtualServerIdString = String.valueOf(l_vs.getID());
			}
		}
		
		try {
			// The removal is keyed by full path and virtual server ID, matching the fields written
			// in internalAdd.
			SearchUtil.removeEntry(p_entry.getFullPath(), l_virtualServerIdString, getWriter());
		} catch (IOException l_ioe) {
			String l_msg = "Failed to remove entry " + p_entry.getFullPath() + " from the index";
			XSSLog.logException(50, "SearchIndexImpl:259", l_msg, l_ioe);
			throw new StorageServerIOException(l_msg, l_ioe, p_context);
		}
	}

	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#openIndex()
	 */
	@Override
	public void openIndex() throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:317", l_msg);
			}
			throw new StorageServerContextFreeException(l_msg);
		}
		
		try {
			// The cross-server lock is taken once and kept until closeIndex. A second open on the
			// same instance reuses it.
			if(m_lock == null){
				m_lock = MultiAppServerIndexLock.getLock();
			}
			try {
				internalOpenIndex();
			} finally {
				if(m_writer == null && m_lock != null){
					m_lock.release();
					m_lock = null;
				}
			}
		} catch (IOException l_ioe) {
			String l_msg = "Failed to open the index";
			XSSLog.logException(50, "SearchIndexImpl:259", l_msg, l_ioe);
			throw new StorageServerContextFreeException(l_msg, l_ioe);
		} 
	}
	
	/**
	 * @see com.bridelin.storageServer.api.search.content.index.SearchIndex#closeIndex()
	 */
	@Override
	public void closeIndex() throws BridelinException {
		
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			String l_msg = "Opening index failed because the index location is not set. Set the Index location in the Admin UI";
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:340", l_msg);
			}
			throw new StorageServerContextFreeException(l_msg);
		}
		
		try {
			// The writer is closed before the lock is released. This way no other server can open
			// the index while this writer still holds uncommitted changes.
			closeWriter();
			if(m_lock != null){
				m_lock.release();
				m_lock = null;
			}
		} catch (IOException l_ioe) {
			String l_msg = "Failed to close the index";
			XSSLog.logException(50, "SearchIndexImpl:268", l_msg, l_ioe);
			throw new StorageServerContextFreeException(l_msg, l_ioe);
		} 
	}
	
	/**
	 * An event arrives while the index is closed: as add() does, the index is opened around the
	 * item and closed again. A batch has opened the index itself, so its item is written at once.
	 */
	@Override
	public void addItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
		if (isIndexClosed())
			add(p_entry, p_context);
		else
			addItem(p_entry, p_context);
	}

	@Override
	public void updateItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
		if (isIndexClosed())
			update(p_entry, p_context);
		else
			updateItem(p_entry, p_context);
	}

	@Override
	public void removeItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
		if (isIndexClosed())
			remove(p_entry, p_context);
		else
			removeItem(p_entry, p_context);
	}

	/**
	 * Verifies one entry with a searcher on this index's reader; an entry that no longer exists
	 * gives false.
	 */
	@Override
	public boolean verifyEntry(IndexEntry p_entry, int p_mode, Context p_context) throws BridelinException {
		FileSystemEntry l_entry = getEntry(p_entry, p_context);
		if (l_entry == null) {
			return false;
		}
		try {
			return verifyEntry(l_entry, new IndexSearcher(getReader()), p_mode, p_context);
		} catch (IOException l_ioe) {
			throw new StorageServerIOException("Failed to open the index to verify " + p_entry.getFullPath(), l_ioe, p_context);
		}
	}

	/**
	 * A reindex that consults a verification filter runs through the indexing requests, as
	 * SearchIndexDBImpl does; they are written to the same index slices.
	 */
	@Override
	public void reindex(int p_mode, ReindexingLogger p_logger, int p_runSeconds, String p_targetPath, String p_targetVirtualServer, VerificationFilter p_filter)
			throws BridelinException {
		new SearchIndexDBImpl().reindex(p_mode, p_logger, p_runSeconds, p_targetPath, p_targetVirtualServer, p_filter);
	}

	/**
	 * Compares the entry with its document using the same tests as verifyEntry.
	 */
	@Override
	public IndexingStatus getIndexingStatus(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			return null;
		}
		FileSystemEntry l_entry = getEntry(p_entry, p_context);
		if (l_entry == null) {
			return IndexingStatus.EXCLUDED_MISSING;
		}
		try {
			Document l_doc = findInIndex(l_entry);
			if (l_doc == null) {
				return IndexingStatus.MISSING;
			}
			String l_md5 = (l_doc.get("md5") == null) ? "" : l_doc.get("md5");
			if ((l_entry instanceof FileSystemFile) && !l_md5.equals(((FileSystemFile)l_entry).getFileVersionDigest())) {
				return IndexingStatus.CONTENT_CHANGED;
			}
			// internalAdd stores this date when the content could not be parsed
			if ((l_entry instanceof FileSystemFile) && "00000000".equals(l_doc.get("dateindexed"))) {
				return IndexingStatus.CONTENT_FAILED;
			}
			return aclsEqual(l_doc, l_entry) ? IndexingStatus.INDEXED : IndexingStatus.METADATA_CHANGED;
		} catch (IOException l_ioe) {
			throw new StorageServerIOException("Failed to read the index for " + p_entry.getFullPath(), l_ioe, p_context);
		}
	}

	/**
	 * Indexes in preparation are filled through the indexing requests, so their status is the one
	 * SearchIndexDBImpl reports.
	 */
	@Override
	public IndexingStatus getStagingStatus(IndexEntry p_entry, Context p_context) throws BridelinException {
		return new SearchIndexDBImpl().getStagingStatus(p_entry, p_context);
	}

	/**
	 * Brings the indexes in preparation up to date through the indexing requests, as
	 * SearchIndexDBImpl does.
	 */
	@Override
	public void prepareIndexesForProduction(boolean p_forcePrepare, ReindexingLogger p_logger) throws BridelinException {
		new SearchIndexDBImpl().prepareIndexesForProduction(p_forcePrepare, p_logger);
	}

	@Override
	public IndexEntry createIndexEntry(String p_fullPath, VirtualServer p_virtualServer) {
		return new IndexEntryImpl(p_fullPath, p_virtualServer.getName(), IndexEntryImpl.NEEDS_UPDATE);
	}

	/**
	 * An entry is scheduled while its event waits in the indexing thread's queue, or while an
	 * indexing request for it is pending (see SearchIndexDBImpl).
	 */
	@Override
	public boolean isScheduledForIndexing(IndexEntry p_entry, Context p_context) throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady())
			return false;
		if (IndexingThread.getInstance().isQueued(new IndexEntryImpl(p_entry.getFullPath(), p_entry.getVirtualServerName(), IndexEntryImpl.NEEDS_UPDATE)))
			return true;
		return new SearchIndexDBImpl().isScheduledForIndexing(p_entry, p_context);
	}

	/**
	 * Returns true only when a new index was created; an existing index is left untouched.
	 */
	@Override
	public boolean createIndexIfNotExists(String p_indexLocation, String p_luceneAnalyzerClass) throws BridelinException {
		return LuceneDriver.initializeIndexDirectory(p_indexLocation, p_luceneAnalyzerClass);
	}

	/**
	 * @return -- true if index is closed, false otherwise
	 */
	private boolean isIndexClosed(){
		// The index counts as open if either the writer or the lock is still held. Both must be
		// null for it to count as closed.
		return (m_writer == null && m_lock == null) ? true : false;
	}
	
	/**
	 * @param p_entry -- the index entry representing the file system entry.
	 * @param p_context -- the user context
	 * @return the file system entry that is representive of the index entry.
	 * @throws BridelinException -- thrown if the virtual server is not valid.
	 */
	private FileSystemEntry getEntry(IndexEntry p_entry, Context p_context) throws BridelinException{
		FileSystemEntry l_fsEntry = getEntry(p_entry.getFullPath(), p_entry.getVirtualServerName(), p_context);
		
		return l_fsEntry;
	}
	
	/**
	 * Looks up the file system entry for a path on the named virtual server.
	 * @param p_path
	 * @param p_vServerName
	 * @param p_context
	 * @return
	 * @throws BridelinException
	 */
	private FileSystemEntry getEntry(String p_path, String p_vServerName, Context p_context) throws BridelinException{
		VirtualServer l_vServer = VirtualServer.find(p_vServerName);
		return FileSystem.findEntry(l_vServer, p_path, false, p_context);
	}
	
	/**
	 * Add an item to the index, this method does not open and close the index.
	 * @param p_entry the item to be added.
	 * @param p_context the user'c context.
	 * @throws BridelinException - thrown if the item cannot be added.
	 */
	private void internalAdd(FileSystemEntry p_entry, Context p_context) throws BridelinException{
			
		try{
			//Search to see if item already exists in the Index using the future path as the
			//filename.
			Document l_foundDoc = findInIndex(p_entry);
			if(l_foundDoc != null){
				SearchUtil.removeEntryForUpdate(p_entry, getWriter());
			}
			ContentParser l_contentParser = null;
			if(p_entry instanceof FileSystemFile){
				l_contentParser = ContentParserUtil.getContentParser((FileSystemFile)p_entry, p_context);
			}		
			
			if (XSSLog.m_bSearchTrace){
				XSSLog.log(48, "SearchIndexImpl:150", "start adding "+p_entry.getName()+" to index");
			}
			// Create a new Lucene Document for the entry.
			try {
				Document l_doc = new Document();
				String l_entryName = p_entry.getName();
				String l_dateIndexed = SearchUtil.getDateIndexed();
				try {
					if (l_contentParser != null) {
						long l_now = System.currentTimeMillis();
						if (XSSLog.m_bSearchTrace) {
							XSSLog.log(48, "SearchIndexImpl:406", "\tcontent parsing started.");
						}
						l_doc.add(new Field("body",l_contentParser.parse()));
						long l_endTime = System.currentTimeMillis()-l_now;
						if (XSSLog.m_bSearchTrace) {
							XSSLog.log(48, "SearchIndexImpl:410", "\tcontent parsing done, parsing took "+l_endTime+" milliseconds.");
						}
					} else {
						if (XSSLog.m_bSearchTrace) {
							XSSLog.log(48, "SearchIndexImpl:413", "\tfile's content is not going to be indexed.");
						}
					}
				} catch (Exception l_e) {
					if (XSSLog.m_bSearchTrace){
						XSSLog.log(48, "SearchIndexImpl:184", "Content parsing exception "+l_e.getMessage());
					}
					// A parse failure does not stop the add. The document is stored without a body
					// and with an all-zero date, so a date-based reindex (mode 1) will pick it up
					// again.
					l_dateIndexed = "00000000";
				}
				
				//Fill the document with the FileInfo Elements
				l_doc.add(new Field("filename", l_entryName, Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace) {
					XSSLog.log(48, "SearchIndexImpl:161", " path =" + l_entryName);
				}
				// One "directory" term is added for each ancestor. For example, "/a/b/c.txt"
				// yields "/a" and "/a/b" but not the file itself, assuming parseName returns the
				// path segments.
				String[] l_parts = FileSystemUtil.parseName(l_entryName);
				StringBuffer l_dir = new StringBuffer(l_entryName.length());
				for (int i = 0; i < l_parts.length-1; i++) {
					l_dir.append("/");
					l_dir.append(l_parts[i]);
					l_doc.add(new Field("directory", l_dir.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
					if (XSSLog.m_bSearchTrace) {
						XSSLog.log(48, "SearchIndexImpl:192", " dir =" + l_dir.toString());
					}
				}
				String l_vsIDString = String.valueOf(p_entry.getVirtualServer().getID());
				l_doc.add(new Field("vs", l_vsIDString, Field.Store.YES, Field.Index.NOT_ANALYZED));
				if (XSSLog.m_bSearchTrace) {
					XSSLog.log(48, "SearchIndexImpl:196", " vs =" + l_vsIDString);
				}
				try {
					if (p_entry instanceof FileSystemFile) {
						String l_digest = ((FileSystemFile) p_entry).getFileVersionDigest();
						l_doc.add(new Field("md5", (l_digest == null?"":l_digest), Field.Store.YES, Field.Index.NOT_ANALYZED));
						if (XSSLog.m_bSearchTrace) {
							XSSLog.log(48, "SearchIndexImpl:198", " md5 =" + l_digest);
						}
					}
					String[] l_tags = p_entry.getTags();
					for (int i = 0; i < l_tags.length; i++) {
						l_doc.add(new Field("tags", l_tags[i], Field.Store.NO, Field.Index.ANALYZED));
					}
					// Add property value to be indexed if indicated.
					Property[] l_properties = p_entry.getProperties(true, p_context);
					for (int k = 0; k < l_properties.length; k++) {
						if(l_properties[k].getPropertyDefinition().isFullTextIndexed()){

							// Tags are already indexed in the "tags" field above. Indexing them
							// again as a property value would double their terms.
							if(l_properties[k].getNamespaceName().equals("http://www.bridelin.com/namespaces/StorageServer") && l_properties[k].getName().equals("Tags")) {
								//do nothing, this is handled already when indexing the entry
							}
							else if(l_properties[k] instanceof DeadProperty){
								if(l_properties[k] instanceof ArrayDeadProperty){
									String[] l_values = ((ArrayDeadProperty)l_properties[k]).getValues();
									for (int j = 0; j < l_values.length; j++) {
										l_doc.add(new Field("propertyValues", l_values[j], Field.Store.NO, Field.Index.ANALYZED));
									}
								}else{
									l_doc.add(new Field("propertyValues", l_properties[k].getValue(), Field.Store.NO, Field.Index.ANALYZED));
								}
							}
						}
					}
				} catch (BridelinException l_xe) {
					if (XSSLog.m_bSearchTrace) {
						XSSLog.log(48, "SearchIndexImpl:200", "Unable to get Digest, file has probablly already been removed.");
					}
				}		

				l_doc.add(new Field("dateindexed", l_dateIndexed, Field.Store.YES, Field.Index.NOT_ANALYZED));
				// Dots become spaces so that the analyzer splits "report.final.doc" into separate
				// words for base-name search.
				l_doc.add(new Field("entryname", FileSystemUtil.getBaseName(l_entryName).replace('.', ' '), Field.Store.NO, Field.Index.ANALYZED));
				if (XSSLog.m_bSearchTrace) {
					XSSLog.log(48, "SearchIndexImpl:202", " dateindexed =" + l_dateIndexed);
				}
				AccessControlEntry[] l_permissions = p_entry.getPrincipalAccessControlEntries();
				for (int i = 0; i < l_permissions.length; i++) {
					if(l_permissions[i].isReadable()) {
						// The OWNER@PUBLIC placeholder is stored as the actual owner's principal
						// ID. aclsEqual must map it the same way, or every entry would compare
						// unequal.
						if(l_permissions[i].getPrincipalID().equals("OWNER@PUBLIC"))
						{
							l_doc.add(new Field("ace", p_entry.getEntryOwnerPrincipalID(), Field.Store.YES, Field.Index.NOT_ANALYZED));
							if (XSSLog.m_bSearchTrace) {
								XSSLog.log(48, "SearchIndexImpl:186", " ace =" + p_entry.getEntryOwnerPrincipalID());
							}
						}
						else
						{
							l_doc.add(new Field("ace", l_permissions[i].getPrincipalID(), Field.Store.YES, Field.Index.NOT_ANALYZED));
							if (XSSLog.m_bSearchTrace) {
								XSSLog.log(48, "SearchIndexImpl:190", " ace =" + l_permissions[i].getPrincipalID());
							}
						}
					}
				}
				IndexWriter iw = null;
				iw = getWriter();
				iw.addDocument(l_doc);
				if (XSSLog.m_bSearchTrace) {
					XSSLog.log(48, "SearchIndexImpl:243", "end adding " + p_entry.getName() + " to index");
				}
			} finally{
				if(l_contentParser != null){
					l_contentParser.cleanup();
				}
			}
		}
		catch (IOException l_ioe) {	
			String l_msg = "Failed to index file " + p_entry.getName(); 
			XSSLog.logException(50, "SearchIndexImpl:209", l_msg, l_ioe);
			try {
				// Both failure paths block the calling thread for 30 seconds before rethrowing. A
				// batch of failing files therefore stalls for that long per file.
				Thread.sleep(30000);	//if we can't index the file, then sleep the thread to prevent useless cpu cycles.  
			} catch (InterruptedException l_ex) {} //do nothing...
			throw new StorageServerIOException(l_msg, l_ioe, p_entry.getContext());
		}
		catch (BridelinException l_xe) {
			XSSLog.logException(50, "SearchIndexImpl:212", "Failed to index file "+p_entry.getName(), l_xe);
			try {
				Thread.sleep(30000);	//if we can't index the file, then sleep the thread to prevent useless cpu cycles.  
			} catch (InterruptedException l_ex) {} //do nothing...
			throw l_xe;
		}
		
	}
	
	/**
	 * This never opens a writer on demand. Callers must call openIndex first.
	 */
	protected IndexWriter getWriter() throws IOException, IndexNotOpenException {	
		if(m_writer == null){
			throw new IndexNotOpenException("SearchIndexImpl:447 - Called internalOpenIndex() but the index is closed.", null);
		}		
		return m_writer;
	}
	
	private IndexReader m_reader = null;
	
	/**
	 * Open the index;
	 *
	 */
	private void internalOpenIndex() throws IOException
	{		
		if(m_writer == null)
		{
			long l_startTime = System.currentTimeMillis();
			// A leftover Lucene write lock is cleared before the writer is created. The
			// MultiAppServerIndexLock taken in openIndex is relied on to keep writers exclusive
			// across servers.
			SearchConfiguration.clearIndexWriterLockIfExists();
			
			// The create flag is false, so an existing index at the location is opened rather than
			// overwritten.
			m_writer = new IndexWriter(SearchConfiguration.getInstance().getIndexLocation(), 
					SearchConfiguration.getInstance().getLuceneAnalyzer(), 
					false, 
					IndexWriter.MaxFieldLength.LIMITED);
			// The merge factor is static. The last constructor call sets it for every instance
			// opened afterwards.
			m_writer.setMergeFactor(m_mergeFactor);
			if (XSSLog.isEnabled(48))
			{
				XSSLog.log(48, "SearchIndexImpl:373", "Opening index with merge factor " + m_mergeFactor + " took " + ((System.currentTimeMillis() - l_startTime)/1000) + " seconds");
			}	
			
		}
	}

	private IndexReader getReader() throws IOException
	{	
		if (m_reader == null)
		{
			// The reader is opened once and cached until closeWriter. Documents added by the open
			// writer are not seen through it during the same session.
			m_reader = IndexReader.open(SearchConfiguration.getInstance().getIndexLocation());
		}
		return m_reader;		
	}	

	/**
	 * Close the Writer;
	 * @throws IOException
	 */
	private void closeWriter() throws IOException{		
		if(m_writer != null)
		{
			long l_startTime = System.currentTimeMillis();
			m_writer.close();
			
			m_writer = null;
			// The reader is closed only when a writer was open. A reader left behind without a
			// writer stays open.
			if (m_reader != null)	// a reader may have been opened by findInIndex(); close it too.
			{
				m_reader.close();
				m_reader = null;		
			}
			if (XSSLog.isEnabled(48))
			{
				XSSLog.log(48, "SearchIndexImpl:383", "Closing index took " + ((System.currentTimeMillis() - l_startTime)/1000) + " seconds");
			}
		}
	}

	/**
	 * Remove and Entry then re-add it to the Search Index.
	 * @param p_entry The entry to update
	 * @param p_context The UserContext
	 * @throws BridelinException
	 */
	private void internalUpdate(FileSystemEntry p_entry, Context p_context) throws BridelinException
	{
			//Remove the existing document for this entry.
			try{
				// The old document is removed before internalAdd runs. internalAdd repeats the
				// lookup, but that is harmless once the old document is gone.
				SearchUtil.removeEntryForUpdate(p_entry, getWriter());
			}catch (IOException l_ioe){
				XSSLog.logException(50, "SearchIndexImpl:408", "Caught in IO Exception.  Failed to remove this document", l_ioe);
				throw new StorageServerIOException("Failed to remove duplicate document from index.", l_ioe, p_context);
			}
			
			//Add Updated doc to index.
			internalAdd(p_entry, p_context);
	}
	
	private Document findInIndex(FileSystemEntry p_entry) throws IOException
	{
		IndexReader l_ir = null;
		boolean l_found = false;
		Document l_doc = null;
		
		l_ir = getReader();
		
		Term l_term = new Term("filename", p_entry.getName());
		TermDocs l_termDocs = l_ir.termDocs(l_term);
		// The loop stops at the first document whose "vs" field matches the entry's virtual server
		// ID. The same filename may exist on other servers.
		while (l_termDocs.next() && !l_found){
			l_doc = l_ir.document(l_termDocs.doc());
			if(l_doc.get("vs").equals(String.valueOf(p_entry.getVirtualServer().getID())))
				l_found = true;
		}	
		// If no document matched, the last one read is discarded, so the method returns null.
		if(!l_found)
			l_doc = null;		
		return l_doc;
	}
	
	/**
	 * This compares the readable principals as sorted multisets. Order does not matter, but
	 * duplicate counts must agree.
	 */
	private boolean aclsEqual(Document p_doc, FileSystemEntry p_file) throws BridelinException
	{
		AccessControlEntry[] l_permissions = p_file.getPrincipalAccessControlEntries();
		Vector l_aces = new Vector();
		for (int i = 0; i < l_permissions.length; i++) {
			if(l_permissions[i].isReadable()) {
				if(l_permissions[i].getPrincipalID().equals("OWNER@PUBLIC"))
				{
					l_aces.add(p_file.getEntryOwnerPrincipalID());
				}
				else
				{
					l_aces.add(l_permissions[i].getPrincipalID());
				}
			}
		}
		String[] l_acesArray = new String[l_aces.size()];
		l_aces.toArray(l_acesArray);
		Arrays.sort(l_acesArray);
		
		String[] l_acl = p_doc.getValues("ace");
		// A document with no "ace" values sorts an empty array and matches only an entry with no
		// readable entries.
		Arrays.sort(l_acl);
		if(l_acl.length == l_acesArray.length)
		{
			for(int i = 0; i < l_acl.length; i++)
			{
				if(!l_acl[i].equals(l_acesArray[i]))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private MultiAppServerIndexLock m_lock = null; 
	
}
