package com.bridelin.workflow.graph.exe;

import java.util.List;

/**
 * A query tree: either a single criterion query, or the AND or the OR of subqueries.
 */
public interface CompoundProcessQuery
{
    /** The kind of a compound query */
    public static enum QueryType
    {
        /**
         * Set by setAndQuery; the results must meet every subquery.
         */
        AND_QUERY,
        /**
         * Set by setOrQuery; the results may meet any subquery.
         */
        OR_QUERY,
        /**
         * Set by setCriterionQuery; a leaf of the query tree whose criteria come from getCriteria.
         */
        CRITERION_QUERY
    }

    public int getMaxItems();

    /** Limits the number of results */
    public void setMaxItems(int p_items);

    /** Returns true if the query has no criteria and no subqueries */
    public boolean isEmpty();

    /** Makes this the AND of the subqueries */
    public void setAndQuery(List<CompoundProcessQuery> p_subqueries);

    /** Makes this the OR of the subqueries */
    public void setOrQuery(List<CompoundProcessQuery> p_subqueries);

    /** Makes this a single criterion query */
    public void setCriterionQuery(ProcessQuery p_query);

    /**
     * Tells which getter applies: getCriteria for CRITERION_QUERY, getSubqueries for AND_QUERY and
     * OR_QUERY.
     */
    public QueryType getType();

    /** Returns the query of a criterion query */
    public ProcessQuery getCriteria();

    /**
     * Subqueries of an AND or OR query; each may itself be a tree.
     */
    public List<CompoundProcessQuery> getSubqueries();

    /** Creates a process query to pass to setCriterionQuery */
    public ProcessQuery createEmptyProcessQuery();
}
