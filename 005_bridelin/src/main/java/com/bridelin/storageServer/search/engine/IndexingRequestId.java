/*
 * Identifies an indexing request by the document store that holds it and its number within that
 * store. The factory turns a missing store or the number -1 into an invalid id that holds null and
 * -1, so callers always get an object and never null. equals and hashCode both use the store and
 * the number. compareTo sorts ids without a store first, then by number, and uses the store name
 * only to separate equal numbers from different stores.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.DocumentStore;

public class IndexingRequestId implements Comparable<IndexingRequestId>
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingRequestId.java#2 $");
    }

    /**
     * Either a null store or -1 gives an invalid id, so newRequestId(null, 7) and
     * newRequestId(store, -1) are equal to each other and both print as "Invalid request".
     */
    public static IndexingRequestId newRequestId(DocumentStore p_docstore, int p_requestId)
    {
        if(p_docstore == null || p_requestId == -1)
        {
            return new InvalidIndexingRequestId();
        }
        else
        {
            return new IndexingRequestId(p_docstore, p_requestId);
        }
    }

    public DocumentStore getDocstore()
    {
        return m_docstore;
    }

    public int getRequestId()
    {
        return m_requestId;
    }

    @Override
    public int hashCode()
    {
        final int l_prime = 31;
        int l_result = 1;
        // Hashes the same two fields that equals compares, with a null store counting as 0, so
        // equal ids always hash alike.
        l_result = l_prime * l_result + ((m_docstore == null) ? 0 : m_docstore.hashCode());
        l_result = l_prime * l_result + m_requestId;
        return l_result;
    }

    @Override
    public boolean equals(Object p_other)
    {
        if(this == p_other)
        {
            return true;
        }
        if(p_other == null)
        {
            return false;
        }
        IndexingRequestId l_other = (IndexingRequestId)p_other;
        if(m_docstore == null)
        {
            if(l_other.m_docstore != null)
            {
                return false;
            }
        }
        else if(!m_docstore.equals(l_other.m_docstore))
        {
            return false;
        }
        if(m_requestId != l_other.m_requestId)
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(IndexingRequestId p_other)
    {
        // Ids with no store sort before ids with a store; within either group the request number
        // decides the order, and ids from different stores with the same number are ordered by
        // store name.
        if(m_docstore == null)
        {
            if(p_other.m_docstore != null)
            {
                return -1;
            }
            return Integer.valueOf(m_requestId).compareTo(Integer.valueOf(p_other.m_requestId));
        }
        else if(p_other.m_docstore == null)
        {
            return 1;
        }
        int l_result = Integer.valueOf(m_requestId).compareTo(Integer.valueOf(p_other.m_requestId));
        // Equal numbers in equal stores return 0, which keeps the ordering consistent with equals;
        // only equal numbers in different stores reach the name comparison.
        if(l_result != 0 || m_docstore.equals(p_other.m_docstore))
        {
            return l_result;
        }
        // String.valueOf turns a null store name into the text "null", so this comparison does not
        // throw when a store has no name.
        return String.valueOf(m_docstore.getName()).compareTo(String.valueOf(p_other.m_docstore.getName()));
    }

    @Override
    public String toString()
    {
        StringBuilder l_builder = new StringBuilder();
        // Treats an id as invalid when either field is missing, so a store named "docs" with
        // number 42 prints "docs:42" and anything with -1 prints "Invalid request".
        if(m_docstore == null || m_requestId == -1)
        {
            l_builder.append("Invalid request");
        }
        else
        {
            if(m_docstore != null)
            {
                l_builder.append(m_docstore.getName());
                l_builder.append(":");
            }
            l_builder.append(m_requestId);
        }
        return l_builder.toString();
    }

    private final DocumentStore m_docstore;

    private final int m_requestId;

    /**
     * Package-private and without the checks in newRequestId, so code in this package can build an
     * id from any store and number.
     */
    IndexingRequestId(DocumentStore p_docstore, int p_id)
    {
        m_docstore = p_docstore;
        m_requestId = p_id;
    }

    /**
     * Fixes both fields at null and -1, which are exactly the values that toString and
     * newRequestId treat as invalid.
     */
    private static class InvalidIndexingRequestId extends IndexingRequestId
    {
        private InvalidIndexingRequestId()
        {
            super(null, -1);
        }
    }
}
