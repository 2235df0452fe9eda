package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The index component factory used unless another is set: it keeps indexes in file system
 * directories and uses the Bridelin deletion policy.
 */
public class DefaultIndexComponentFactory implements IndexComponentFactory
{
    /**
     * Opens every location read-only with the given term info divisor; several locations are
     * searched together through one reader that closes its sub-readers.
     */
    public IndexSearcherWrapper createNewSearcher( List<String> p_listOfLocations, int p_searchBehavior ) throws IOException
    {
        // One slot per location. An empty list leaves a zero-length array, which becomes a
        // MultiReader over no sub-readers.
        IndexReader[] l_readers = new IndexReader[p_listOfLocations.size()];
        try
        {
            // Each location is opened read-only with no deletion policy of its own;
            // p_searchBehavior is passed as the term info divisor.
            for( int i = 0; i < l_readers.length; i++ )
                l_readers[i] = IndexReader.open( getIndexDirectory( p_listOfLocations.get( i ) ), null, true, p_searchBehavior );
        }
        catch( IOException l_ioe )
        {
            // Slots from the failing location onward are still null. Only the readers opened so
            // far are closed.
            for( int i = 0; i < l_readers.length; i++ )
                if( l_readers[i] != null )
                    l_readers[i].close();
            // The original exception reaches the caller, not a wrapped one.
            throw l_ioe;
        }
        // One location is used directly. Several are joined, and the true flag makes closing the
        // MultiReader close every sub-reader.
        IndexReader l_reader = ( l_readers.length == 1 ) ? l_readers[0] : new MultiReader( l_readers, true );
        return new IndexSearcherWrapper( new IndexSearcher( l_reader ) );
    }

    public IndexWriter createNewWriter( String p_indexLocation, Analyzer p_luceneAnalyzer, IndexDeletionPolicy p_lucenePolicy, boolean p_isForExistingIndex ) throws IOException
    {
        // Fields are indexed at full length (UNLIMITED). The caller's deletion policy decides
        // which commits are kept.
        return new IndexWriter( getIndexDirectory( p_indexLocation ), p_luceneAnalyzer, p_isForExistingIndex, p_lucenePolicy, IndexWriter.MaxFieldLength.UNLIMITED );
    }

    public IndexDeletionPolicy createNewDeletionPolicy( int p_maxNumberOfCommits, long p_maxAccessTimeOfCommit )
    {
        return new BridelinIndexDeletionPolicy( p_maxNumberOfCommits, p_maxAccessTimeOfCommit );
    }

    /**
     * Every call opens a new Directory. FSDirectory.open picks the file system implementation
     * suited to the platform.
     */
    public Directory getIndexDirectory( String p_indexLocation ) throws IOException
    {
        return FSDirectory.open( new File( p_indexLocation ) );
    }

    /**
     * @param p_indexLocation the file system path of the index
     * @return true if a Lucene index exists at p_indexLocation
     */
    public boolean indexExists( String p_indexLocation ) throws IOException
    {
        // True only if the directory holds a Lucene commit.
        return IndexReader.indexExists( getIndexDirectory( p_indexLocation ) );
    }

    /**
     * Runs once, when the class is loaded.
     */
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/DefaultIndexComponentFactory.java#1 $" );
    }
}
