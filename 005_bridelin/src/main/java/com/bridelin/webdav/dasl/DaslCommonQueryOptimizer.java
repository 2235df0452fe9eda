/*
 * Classifies a DASL basicsearch by walking its DAV:where tree, and splits a where that holds a
 * single OR into one search per OR branch. getSubNodeQueryInfo recurses through the AND, OR and
 * NOT operators. It merges the types of each node's children into one QUERY_TYPE for that node and
 * sums the Lucene condition counts of the leaves. getQueryInformation applies this to the children
 * of the where element. createMultipleSearchNodesFromSingleOrNode clones the search once per OR
 * branch. sortSearchNodes then reclassifies each clone, requires it to be a simple-conditions
 * query, and puts clones with a Lucene condition first.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
public class DaslCommonQueryOptimizer {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslCommonQueryOptimizer.java#2 $");
    }

    /**
     * SIMPLE_CONDITIONS_QUERY is a leaf condition, AND_QUERY is an AND over leaves or nested ANDs,
     * FLAT_OR_QUERY is an OR whose children are all leaves, and COMPLEX_QUERY is any other shape.
     */
    public enum QUERY_TYPE {SIMPLE_CONDITIONS_QUERY, AND_QUERY, FLAT_OR_QUERY, COMPLEX_QUERY}

    /**
     * Throws if there are several where elements or the where is empty. A missing where yields
     * SIMPLE_CONDITIONS_QUERY with zero Lucene conditions.
     */
    public DaslQueryInfo getQueryInformation(Element p_basicSearchNode, Context p_context) throws UnprocessableEntityException, StorageServerException, InternalException {
        NodeList l_allWhere = p_basicSearchNode.getElementsByTagNameNS("DAV:", "where");
        if (l_allWhere.getLength() == 1) {
            Element[] l_conds = Xml.getChildElements(l_allWhere.item(0));

            //should only fail if where node is empty
            if (l_conds.length == 0) {
                throw new UnprocessableEntityException("DaslStatementImpl:801 - where clause must have operation", p_context);
            }

            // The counts add up over every child, but the type kept is the last child's. With more
            // than one child it is replaced by COMPLEX_QUERY below.
            int l_numberOfLuceneConditions = 0;
            QUERY_TYPE l_type = null;
            for (Element l_condition : l_conds) {
                DaslQueryInfo l_oneNodeInfo = getSubNodeQueryInfo(l_condition, p_context);
                l_numberOfLuceneConditions += l_oneNodeInfo.getNumberOfLuceneConditions();
                l_type = l_oneNodeInfo.getType();
            }

            //there could be only one type if l_cons.length > 1 and the condition is 'AND' but life is tragic
            if (l_conds.length > 1) {
                l_type = QUERY_TYPE.COMPLEX_QUERY;
            }

            return new DaslQueryInfo(l_type, l_numberOfLuceneConditions);
        } else if (l_allWhere.getLength() > 1) {
            throw new UnprocessableEntityException("DaslStatementImpl:715 - too many 'where' elements", p_context);
        } else {
            //I am not sure if this could pass DTDs etc. tests - no 'where' node
            return new DaslQueryInfo(QUERY_TYPE.SIMPLE_CONDITIONS_QUERY, 0);
        }
    }

    /**
     * The where must hold exactly one OR element, or getOrClause throws. For OR(a, b, c) this
     * returns three deep clones of the search, each with the OR replaced by a copy of one branch,
     * then ordered by sortSearchNodes.
     */
    public List<Element> createMultipleSearchNodesFromSingleOrNode(Element p_basicSearchNode, Context p_context)
            throws UnprocessableEntityException, StorageServerException, InternalException {
        List<Element> l_return = new ArrayList<Element>();

        Element l_orNode = getOrClause(getWhereNode(p_basicSearchNode, p_context), p_context);
        Element[] l_kids = Xml.getChildElements(l_orNode);

        for (Element l_oneCondition : l_kids) {
            // Cloning the whole search keeps every part outside the where the same in each copy;
            // only the where content differs.
            Element l_newSearchNode = (Element) p_basicSearchNode.cloneNode(true);
            Element l_newWhereNode = getWhereNode(l_newSearchNode, p_context);
            Element l_newOrNode = getOrClause(l_newWhereNode, p_context);
            // Inserting a clone rather than l_oneCondition leaves the original OR intact, since
            // inserting a DOM node removes it from its old parent.
            l_newWhereNode.replaceChild(l_oneCondition.cloneNode(true), l_newOrNode);

            l_return.add(l_newSearchNode);
        }

        return sortSearchNodes(l_return, p_context);
    }

    /**
     * Each search must now classify as SIMPLE_CONDITIONS_QUERY, meaning its OR branch was a single
     * leaf condition; a branch such as AND(a, b) gives AND_QUERY and makes this throw. Order
     * within each group is kept, e.g. [db1, lucene1, db2, lucene2] becomes [lucene1, lucene2, db1,
     * db2].
     */
    private List<Element> sortSearchNodes(List<Element> p_searchNodes, Context p_context) throws UnprocessableEntityException, StorageServerException, InternalException {
        List<Element> l_luceneQueries = new LinkedList<Element>();
        List<Element> l_databaseQueries = new LinkedList<Element>();

        for (Element l_oneNode : p_searchNodes) {
            DaslQueryInfo l_queryInfo = getQueryInformation(l_oneNode, p_context);
            if (l_queryInfo.getType() != QUERY_TYPE.SIMPLE_CONDITIONS_QUERY) {
                throw new StorageServerException("Invalid query type found: " + l_queryInfo.getType(), p_context);
            }

            if (l_queryInfo.hasLuceneCondition()) {
                l_luceneQueries.add(l_oneNode);
            } else {
                l_databaseQueries.add(l_oneNode);
            }
        }

        l_luceneQueries.addAll(l_databaseQueries);

        return l_luceneQueries;
    }

    /**
     * getElementsByTagNameNS searches all descendants, so a where nested at any depth counts
     * toward the single match required here.
     */
    private Element getWhereNode(Element p_basicSearchNode, Context p_context) throws UnprocessableEntityException {
        NodeList l_allWhere = p_basicSearchNode.getElementsByTagNameNS("DAV:", "where");

        if (l_allWhere.getLength() != 1) {
            throw new UnprocessableEntityException("Ivalid where clause count", p_context);
        }

        return (Element) l_allWhere.item(0);
    }

    /**
     * Requires exactly one child element under the where and requires it to map to operator 1002,
     * which this code treats as OR. Any other shape throws.
     */
    private Element getOrClause(Element p_whereNode, Context p_context) throws UnprocessableEntityException {
        Element[] l_conds = Xml.getChildElements(p_whereNode);
        if (l_conds.length == 0 || l_conds.length > 1) {
            throw new UnprocessableEntityException("DaslStatementImpl:801 - where clause must have operation", p_context);
        }

        Element l_orNode = l_conds[0];
        int l_op = DaslUtil.mapOperator(l_orNode.getNamespaceURI(), l_orNode.getLocalName());
        //1002 is the OR operator
        if (l_op != 1002) {
            throw new UnprocessableEntityException("Invalid operation type " + l_op, p_context);
        }

        return l_orNode;
    }


    private DaslQueryInfo getSubNodeQueryInfo(Element p_node, Context p_context) throws UnprocessableEntityException, StorageServerException, InternalException {
        int l_op = DaslUtil.mapOperator(p_node.getNamespaceURI(), p_node.getLocalName());

        //1001 is AND, 1002 is OR, 1003 is NOT
        if (l_op == 1001 || l_op == 1002 || l_op == 1003) {
            // Operator node: each child is classified recursively, the children's Lucene counts
            // are added up, and the set of distinct child types is collected.
            int l_numberOfLuceneConditions = 0;
            Element[] l_kids = Xml.getChildElements(p_node);

            Set<QUERY_TYPE> l_kidsQueryTypes = new HashSet<QUERY_TYPE>();

            for (Element l_node : l_kids) {
                DaslQueryInfo l_oneNodeInfo = getSubNodeQueryInfo(l_node, p_context);
                l_numberOfLuceneConditions += l_oneNodeInfo.getNumberOfLuceneConditions();
                l_kidsQueryTypes.add(l_oneNodeInfo.getType());
            }
            QUERY_TYPE l_kidsType = null;
            // With three or more distinct types, COMPLEX_QUERY or FLAT_OR_QUERY is always among
            // them, since only four types exist, and the children are classed as COMPLEX_QUERY.
            if (l_kidsQueryTypes.size() > 2) {
                //if size is greater then there must be complex query or flat or - third query type can be complex only
                if (!l_kidsQueryTypes.contains(QUERY_TYPE.COMPLEX_QUERY) && !l_kidsQueryTypes.contains(QUERY_TYPE.FLAT_OR_QUERY)) {
                    throw new InternalException("Internal error in DaslCommonQueryOptimizer. Found query types: " + l_kidsQueryTypes.toString());
                }
                l_kidsType = QUERY_TYPE.COMPLEX_QUERY;
            } else if (l_kidsQueryTypes.size() == 2) {
                //if size is two then there must be either complex query or third query (AND OR COMPLEX)
                if (l_kidsQueryTypes.contains(QUERY_TYPE.AND_QUERY) && l_kidsQueryTypes.contains(QUERY_TYPE.SIMPLE_CONDITIONS_QUERY)) {
                    // Only {AND_QUERY, SIMPLE_CONDITIONS_QUERY} stays AND_QUERY; a set such as
                    // {FLAT_OR_QUERY, SIMPLE_CONDITIONS_QUERY} becomes COMPLEX_QUERY.
                    l_kidsType = QUERY_TYPE.AND_QUERY;
                } else {
                    l_kidsType = QUERY_TYPE.COMPLEX_QUERY;
                }
            } else if (l_kidsQueryTypes.size() == 1) {
                //if size is one the type from iterator can be ONLY one of type defined by QUERY_TYPE - iterator.next() could fail for more them one type
                l_kidsType = l_kidsQueryTypes.iterator().next();
            } else {
                // An AND, OR or NOT element with no child elements is rejected.
                throw new UnprocessableEntityException("Nothing inside OR, AND or NOT", p_context);
            }

            //l_kidsType describes the children only (not children of children)
            //what needs to be defined is the current node type
            QUERY_TYPE l_type = null;
            // Example with leaves a, b and c: in AND(a, OR(b, c)) the OR is FLAT_OR_QUERY, so the
            // AND's children form {SIMPLE, FLAT_OR}, which makes the AND COMPLEX_QUERY. AND(a,
            // AND(b, c)) gives {SIMPLE, AND} and stays AND_QUERY.
            if (l_kidsType == QUERY_TYPE.SIMPLE_CONDITIONS_QUERY) {
                if (l_op == 1002) {
                    l_type = QUERY_TYPE.FLAT_OR_QUERY;
                } else if (l_op == 1001) {
                    l_type = QUERY_TYPE.AND_QUERY;
                } else if (l_op == 1003) {
                    //this query can not be optimized
                    l_type = QUERY_TYPE.COMPLEX_QUERY;
                } else {
                    throw new InternalException("Detected incorrect query type: " + l_op);
                }
            } else {
                //if children contain any query different than SIMPLE_CONDITIONS_QUERY then this query can not be optimized
                if (l_kidsType == QUERY_TYPE.AND_QUERY && l_op == 1001) {
                    // Only an AND over AND-compatible children stays AND_QUERY. An OR or NOT over
                    // anything other than bare leaves, such as OR(AND(a, b), c), is COMPLEX_QUERY.
                    l_type = QUERY_TYPE.AND_QUERY;
                } else {
                    l_type = QUERY_TYPE.COMPLEX_QUERY;
                }
            }

            DaslQueryInfo l_return = new DaslQueryInfo(l_type, l_numberOfLuceneConditions);
            return l_return;
        } else {
            int l_numberOfLuceneConditions = 0;

            // Leaf node: operator codes 6 and 17 to 20 each count as one Lucene condition, and
            // every other code counts zero. The node is SIMPLE_CONDITIONS_QUERY either way.
            switch (l_op) {
                case 6: {
                    l_numberOfLuceneConditions = 1;
                    break;
                }
                case 17:
                case 18:
                case 19:
                case 20: {
                    l_numberOfLuceneConditions = 1;
                }
            }

            return new DaslQueryInfo(QUERY_TYPE.SIMPLE_CONDITIONS_QUERY, l_numberOfLuceneConditions);
        }
    }
}
