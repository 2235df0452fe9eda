package blackboard.platform.fulltextsearch.impl;

import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.fulltextsearch.FullTextSearchException;
import blackboard.platform.fulltextsearch.IndexUpdater;
import blackboard.platform.fulltextsearch.LuceneSupport;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Wraps one Lucene IndexWriter on one index and records whether any add or delete has happened
 * since the last commit, rollback or close.
 */
public class IndexUpdaterImpl implements IndexUpdater
{
	private final IndexImpl _indexImpl;
	private final IndexWriter _indexWriter;
	private boolean _hasUpdated = false;
	
	public IndexUpdaterImpl( IndexImpl indexImpl ) throws CorruptIndexException, LockObtainFailedException, IOException {
		// Lucene only allows one write lock on the index at a time.  Detect this issue and warn the 
		// user that they should delete the write.lock in their /lucene directory.
		_indexImpl = indexImpl;
		// Locking on the index object makes the lock check and the writer creation atomic against
		// other updaters built in this JVM for the same index.
		synchronized( _indexImpl) {
			Directory dir = indexImpl.getIndexDirectory();
			// A lock left on the directory makes the IndexWriter constructor fail, so this reports
			// it first with a message naming the folder that holds the write.lock files.
			if( IndexWriter.isLocked(dir)) {
				String errMsg = getIndexLockedErrorMsg(indexImpl);
				throw new FullTextSearchException( errMsg);
			}
			_indexWriter = new IndexWriter(dir, LuceneSupport.getInstance().getAnalyzer(null), IndexWriter.MaxFieldLength.UNLIMITED);
		}
	}

	/**
	 * With appendIndex false this matches the one-argument constructor; with true the writer opens
	 * with create set to false, so the index must already exist.
	 */
	public IndexUpdaterImpl( IndexImpl indexImpl, boolean appendIndex ) throws CorruptIndexException, LockObtainFailedException, IOException {
		// Lucene only allows one write lock on the index at a time.  Detect this issue and warn the 
		// user that they should delete the write.lock in their /lucene directory.
		_indexImpl = indexImpl;
		synchronized (_indexImpl) {
			Directory dir = indexImpl.getIndexDirectory();
			if( IndexWriter.isLocked(dir)) {
				String errMsg = getIndexLockedErrorMsg(indexImpl);
				throw new FullTextSearchException( errMsg);
			}
			if (!appendIndex) {
				_indexWriter = new IndexWriter(dir, LuceneSupport.getInstance().getAnalyzer(null), IndexWriter.MaxFieldLength.UNLIMITED);
			} else {
				_indexWriter = new IndexWriter(dir, LuceneSupport.getInstance().getAnalyzer(null), false, IndexWriter.MaxFieldLength.UNLIMITED);
			}
		}
	}

	/**
	 * Creates the error message about the write.lock file in the Lucene directory
	 * @param indexImpl the current index with the 'write.lock'
	 * @return the error message
	 */
	private String getIndexLockedErrorMsg(IndexImpl indexImpl) {
		// If the data directory cannot be resolved, a generic relative hint stands in for the real
		// path so the locked-index message can still be built.
		String path = null;
		try {
			path = FileSystemServiceFactory.getInstance().getVIDataDirectory().getAbsolutePath();
			path = path + File.separator + "lucene";
		} catch (Exception e) {
			path = "../your shared content subdirectory/../lucene";
		}
		String errMsg = String.format("The index '%s' is locked. If you get this repeatedly, please Shutdown the application completely, go to '%s', and find all the write.lock files in all subdirectories under that point and delete them.  ONLY do this while the application is fully shut down.", indexImpl.getName(), path);
		return errMsg;
	}

	/**
	 * Each of rollback, commit and close clears the update flag, because after them no uncommitted
	 * change remains on this writer.
	 */
	public void rollback() throws IOException {
		_indexWriter.rollback();
		_hasUpdated = false;
	}

	public void close() throws CorruptIndexException, IOException {
		_indexWriter.close();
		_hasUpdated = false;
	}
	
	public void optimize() throws CorruptIndexException, IOException {
		_indexWriter.optimize();
	}
	
	public int numDocs() throws IOException {
		return _indexWriter.numDocs();
	}

	public void commit() throws CorruptIndexException, IOException {
		_indexWriter.commit();
		_hasUpdated = false;
	}
	
	public void addDocument(Document doc) throws CorruptIndexException, IOException {
		// The flag is set before the writer call, so it stays true even if the call throws; the
		// caller then still commits and notifies the cache.
		_hasUpdated = true;
		_indexWriter.addDocument(doc);
	}

	public void deleteDocuments(Term term) throws CorruptIndexException, IOException {
		_hasUpdated = true;
		_indexWriter.deleteDocuments(term);
	}

	public void deleteDocuments(Query query) throws CorruptIndexException, IOException {
		_hasUpdated = true;
		_indexWriter.deleteDocuments(query);
	}

	public IndexImpl getIndexImpl() {
		return _indexImpl;
	}
	
	/**
	 * Callers use this to skip the commit and the searcher cache notification when nothing
	 * changed.
	 */
	public boolean hasUpdate() {
		return _hasUpdated;
	}
}
