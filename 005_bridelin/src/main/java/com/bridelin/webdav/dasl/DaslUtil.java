/*
 * Maps the namespace and local name of a DASL query XML element to an integer operator code, using
 * the DaslResultSetImpl constants for comparisons and searches and three codes of its own for and,
 * or and not. Lookup is a linear scan of a fixed table of XmlMap pairs. A second helper fetches a
 * single required DAV: element from a parent element and throws UnprocessableEntityException when
 * it is missing or repeated. Everything is static, and the table is built once when the class
 * loads.
 */
package com.bridelin.webdav.dasl;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.webdav.dasl.api.UnprocessableEntityException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Title: DaslUtil<br>
 * Description: Static util functions common to several dasl classes
 */
public class DaslUtil
{
    /**
     * Kept at 1001 and up so the logical operators can never equal one of the DaslResultSetImpl
     * codes 0 to 23.
     */
    public static final int AND_OPERATION = 1001;
	public static final int OR_OPERATION = 1002;
	public static final int NOT_OPERATION = 1003;
    public static int mapOperator(String p_ns, String p_name)
    {
        // Both namespace and name must match, so "contains" in the DAV: namespace gives CONTAINS
        // while "contains" in the StorageServer namespace gives XCONTAINS; a null namespace or
        // name matches nothing.
        for (int i = 0; i < m_map.length; i++)
        {
            if (m_map[i].equals(p_ns, p_name))
            {
                return m_map[i].getOperator();
            }
        }

        // -1 marks an element that is not an operator; for example ("DAV:", "between") is not in
        // the table and returns -1.
        return -1;
    }

    public static Element getDirectChildElement(Element p_parentOfSingleElement, String p_elementName, Context p_context) throws UnprocessableEntityException
    {
        // getElementsByTagNameNS searches all descendants in the DAV: namespace, not only direct
        // children, so a matching element nested deeper also counts toward the total.
        NodeList l_nl = p_parentOfSingleElement.getElementsByTagNameNS("DAV:", p_elementName);
        // Both zero and two or more matches are rejected, so the cast below always has exactly one
        // node to return.
        if (l_nl.getLength() != 1)
        {
            throw new UnprocessableEntityException("DaslUtil:86 A single " + p_elementName + " element is required", p_context);
        }
        return (Element) l_nl.item(0);
    }

    /**
     * One row of the lookup table: an XML namespace and local name paired with the operator code
     * they stand for.
     */
    private static class XmlMap
    {
        private String m_ns;
        private String m_name;
        private int m_operator;

        private XmlMap(String p_ns, String p_name, int p_operator)
        {
            m_ns = p_ns;
            m_name = p_name;
            m_operator = p_operator;
        }

        /**
         * This takes two strings, so it is a separate lookup method and does not change
         * Object.equals for XmlMap.
         */
        private boolean equals(String p_ns, String p_name)
        {
            return m_ns.equals(p_ns) && m_name.equals(p_name);
        }

        private int getOperator()
        {
            return m_operator;
        }
    }


	/**
	 * Each namespace and name pair appears once, so the order of rows does not change any result;
	 * "is-defined" and "isdefined" both give IS_DEFINED.
	 */
	private static XmlMap[] m_map =
    {
        new XmlMap("DAV:", "lt", DaslResultSetImpl.LESS_THAN),
        new XmlMap("DAV:", "lte", DaslResultSetImpl.LESS_THAN_OR_EQUAL),
        new XmlMap("DAV:", "gt", DaslResultSetImpl.GREATER_THAN),
        new XmlMap("DAV:", "gte", DaslResultSetImpl.GREATER_THAN_OR_EQUAL),
        new XmlMap("DAV:", "eq", DaslResultSetImpl.EQUAL),
        new XmlMap("DAV:", "like", DaslResultSetImpl.LIKE),
        new XmlMap("DAV:", "contains", DaslResultSetImpl.CONTAINS),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-lt", DaslResultSetImpl.SOME_LESS_THAN),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-lte", DaslResultSetImpl.SOME_LESS_THAN_OR_EQUAL),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-gt", DaslResultSetImpl.SOME_GREATER_THAN),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-gte", DaslResultSetImpl.SOME_GREATER_THAN_OR_EQUAL),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-eq", DaslResultSetImpl.SOME_EQUAL),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-like", DaslResultSetImpl.SOME_LIKE),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-ne", DaslResultSetImpl.SOME_NOT_EQUAL),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-in-range", DaslResultSetImpl.SOME_IN_RANGE),
        new XmlMap("DAV:", "is-defined", DaslResultSetImpl.IS_DEFINED),
        new XmlMap("DAV:", "isdefined", DaslResultSetImpl.IS_DEFINED), //Alternate spelling of is-defined
        new XmlMap("DAV:", "is-collection", DaslResultSetImpl.IS_COLLECTION),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "comment-contains", DaslResultSetImpl.COMMENT_CONTAINS),
        new XmlMap("DAV:", "and", AND_OPERATION),
        new XmlMap("DAV:", "or", OR_OPERATION),
        new XmlMap("DAV:", "not", NOT_OPERATION),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "contains", DaslResultSetImpl.XCONTAINS),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "tags-contains", DaslResultSetImpl.TAGS_CONTAINS),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "filename-contains", DaslResultSetImpl.FILENAME_CONTAINS),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "property-value-contains", DaslResultSetImpl.PROPERTY_VALUE_CONTAINS),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "relative-date", DaslResultSetImpl.RELATIVE_DATE),
        new XmlMap("http://www.bridelin.com/namespaces/StorageServer", "some-relative-date", DaslResultSetImpl.SOME_RELATIVE_DATE)
    };


    /**
     * Registers the class with ClassVersionCache once, when the class loads.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/dasl/DaslUtil.java#2 $");
    }

}
