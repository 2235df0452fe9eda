package com.bridelin.storageServer.search.content;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

/**
 * Supplies the Lucene searchers, writers, deletion policies and directories used by the index
 * code, so these can be replaced behind one interface.
 */
public interface IndexComponentFactory
{
    /**
     * Returns a new index searcher wrapper.  The wrapper will call {@link IndexSearcherWrapper#closeSearcher()} according
     * to the behavior at the <code>p_searchBehavior</code> provided.
     * 
     * @param p_listOfLocations a list of directories to use as the input to search
     * @param p_searchBehavior the behavior for this searcher 
     * @return a non-thread safe wrapper around IndexSearcher 
     * @see IndexSearcherWrapper 
     * @throws IOException casts errors on opening the directory 
     */
    public IndexSearcherWrapper createNewSearcher( List<String> p_listOfLocations, int p_searchBehavior ) throws IOException;

    /**
     * Creates a new thread safe {@link IndexWriter}.
     * 
     * @param p_indexLocation the filesystem path to store the Lucene index
     * @param p_luceneAnalyzer the analyzer used to tokenize text terms
     * @param p_lucenePolicy an index deletion policy used to store commit points
     * @param p_isForExistingIndex a true/false flag defining how the lucene index should be configured for new/existing indexes 
     * @return a thread-safe Lucene index writer
     * @throws IOException lucene errors on initializing directories
     */
    public IndexWriter createNewWriter( String p_indexLocation, Analyzer p_luceneAnalyzer, IndexDeletionPolicy p_lucenePolicy, boolean p_isForExistingIndex) throws IOException;
    
    /**
     * Creates a new deletion policy from Lucene
     * 
     * @param p_maxNumberOfCommits
     * @param p_maxAccessTimeOfCommit
     * @return the deletion policy
     */
    public IndexDeletionPolicy createNewDeletionPolicy( int p_maxNumberOfCommits, long p_maxAccessTimeOfCommit );
    
    /**
     * Allow classes to create index directories for the lucene index.
     * @param p_indexLocation filesystem path to store the directory
     * @return the directory (in memory, file, etc)
     */
    public Directory getIndexDirectory(String p_indexLocation) throws IOException;

    /**
     * @see DefaultIndexComponentFactory#indexExists(String)
     * @param p_indexLocation
     * @return true if an index exists at p_indexLocation
     * @throws IOException
     */
    public boolean indexExists(String p_indexLocation) throws IOException;
    
}
