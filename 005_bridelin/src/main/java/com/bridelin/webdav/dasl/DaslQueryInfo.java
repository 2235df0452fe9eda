/*
 * Pairs a QUERY_TYPE with a Lucene condition count, both fixed at construction and exposed without
 * setters. DaslCommonQueryOptimizer creates one for each node it classifies.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;

public class DaslQueryInfo {
    private DaslCommonQueryOptimizer.QUERY_TYPE m_type;

    public DaslQueryInfo(DaslCommonQueryOptimizer.QUERY_TYPE p_type, int p_numberOfLuceneConditions) {
        m_type = p_type;
        m_numberOfLuceneConditions = p_numberOfLuceneConditions;
    }

    public DaslCommonQueryOptimizer.QUERY_TYPE getType() {
        return m_type;
    }

    /**
     * True for any count above zero, e.g. a search with one Lucene leaf among several database
     * conditions.
     */
    public boolean hasLuceneCondition() {
        return m_numberOfLuceneConditions > 0;
    }

    public int getNumberOfLuceneConditions() {
        return m_numberOfLuceneConditions;
    }

    private int m_numberOfLuceneConditions = 0;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslQueryInfo.java#2 $");
    }
}
