/*
 * Counts the documents a Lucene search matches without scoring or keeping them: each collect call
 * adds one to a running total, and getTotalHits reads that total once the search is done.
 */
package com.bridelin.storageServer.search.content.operations.collectors;

import com.bridelin.common.api.ClassVersionCache;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public class TotalHitCountCollector extends Collector
{
    static {ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/operations/collectors/TotalHitCountCollector.java#1 $"); }
    private int m_totalHits;

    public int getTotalHits()
    {
        return m_totalHits;
    }

    @Override
    public void setScorer(Scorer p_scorer) {}

    @Override
    public void collect(int p_doc)
    {
        m_totalHits++;
    }

    @Override
    public void setNextReader(IndexReader p_reader, int p_docBase) {}

    @Override
    public boolean acceptsDocsOutOfOrder()
    {
        // A plain count does not depend on the order of documents, so Lucene may deliver them out
        // of order.
        return true;
    }
}
