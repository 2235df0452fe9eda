package com.bridelin.common.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.sql.NamespaceSql;

/*************************************************************
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/Namespace.java#12 $
 * Represents a namespace object for a property
 *************************************************************/

public class Namespace {
    static {
        // Registers this file's revision string when the class is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/properties/Namespace.java#12 $");
    }

    //*************************************************************
    //  Special/commonly used Namespaces
    //*************************************************************
    //*************************************************************
    //  Use NamespaceCache to maintain common Namespace objects
    //  in memory.
    //*************************************************************
    /*************************************************************
     * Use this method to return Namespace object representing DAV: namespace.
     * Use Namespace.find("namespacestring") to look up another namespace, or
     * Namespace.create("namespacestring") if it might not
     * have been created.
     *************************************************************/
    public static Namespace findDavNamespace() {
        // These lookups consult only the cache. They return null if the namespace has not been
        // loaded or added.
        return NamespaceCache.find("DAV:");
    }
    /*************************************************************
     * Use this method to return Namespace object representing
     * http://www.bridelin.com/namespaces/StorageServer namespace.
     * Use Namespace.find("namespacestring") to look up another namespace, or
     * Namespace.create("namespacestring") if it might not
     * have been created.
     *************************************************************/
    public static Namespace findBridelinNamespace() {
        return NamespaceCache.find("http://www.bridelin.com/namespaces/StorageServer");
    }
    /*************************************************************
     * Use this method to return Namespace object representing acl namespace,
     * http://www.bridelin.com/namespaces/StorageServer/acl/
     * Use Namespace.find("namespacestring") to look up another namespace, or
     * Namespace.create("namespacestring") if it might not
     * have been created.
     *************************************************************/
    public static Namespace findAclNamespace() {
        return NamespaceCache.find("http://www.bridelin.com/namespaces/StorageServer/acl/");
    }

    /*************************************************************
     * Use this method to return Namespace object representing a custom WebUI class
     * namespace.  All of your WebUI XML custom classes should start with this namespace.
     *************************************************************/
    public static Namespace findWebuiCustomNamespace() {
        // WEBUI_NS must stay equal to the namespace string used wherever these entries are
        // created, or this lookup misses.
        return NamespaceCache.find(WEBUI_NS);
    }

    public static final String WEBUI_NS = "http://www.bridelin.com/namespaces/custom/";
    /**
     * A fixed negative ID. Database IDs come from a sequence, while temporary IDs start at -10 and
     * go down, so the two ranges do not overlap.
     */
    public static final int WEBUI_ID = -4;

    /*************************************************************
     * Use this method to return the
     * null namespace representation.
     *************************************************************/
    public static Namespace findNullNamespace() {
        // Looked up by ID -2 rather than by name.
        return NamespaceCache.find(-2);
    }

    /*************************************************************
     * Use this method to return Namespace object representing
     * http://www.w3.org/2001/XMLSchema namespace.
     *************************************************************/
    public static Namespace findXmlSchemaNamespace() {
        return NamespaceCache.find("http://www.w3.org/2001/XMLSchema");
    }

    /*************************************************************
     * Use this method to return Namespace object representing
     * http://www.w3.org/2001/XMLSchema-instance namespace.
     *************************************************************/
    public static Namespace findXmlSchemaInstanceNamespace() {
        return NamespaceCache.find("http://www.w3.org/2001/XMLSchema-instance");
    }

    /*************************************************************
     * Use this method to return Namespace object representing
     * http://schemas.xmlsoap.org/soap/encoding/ namespace.
     *************************************************************/
    public static Namespace findSoapEncodingNamespace() {
        return NamespaceCache.find("http://schemas.xmlsoap.org/soap/encoding/");
    }

    //*************************************************************
    //  Methods for creating/returning namespaces
    //*************************************************************
    /*************************************************************
     * Use this method to create temporary namespace, not in the db.
     * If the namespace is already in the cache, the cached object is returned;
     * otherwise a new Namespace object is created that is neither stored in
     * the db nor added to the cache.
     * Temporary namespaces are given decreasing namespace IDs, starting with -10.
     * @return    namespace object of temp namespace reflecting p_nsName
     *************************************************************/
    public static Namespace getTemporaryNamespace(String p_nsName) {
        // A cached namespace wins, so a temporary name that matches a real one gets the real ID.
        Namespace l_return = NamespaceCache.find(p_nsName);
        if (l_return == null) {
            // Each call with an uncached name takes a new ID: -10, then -11, and so on. Two calls
            // with the same name therefore give objects that are not equal, because equality is by
            // ID. These objects are never cached.
            l_return = new Namespace(m_nextTemporaryID--, p_nsName);
        }
        return l_return;
    }
    /**
     * Shared by all callers for the life of the class and never reset.
     */
    private static int m_nextTemporaryID = -10;

    /*************************************************************
     * Finds/returns namespace object for namespace specified by
     * p_namespace if it already exists. If it doesn't already exist,
     * returns null.
     * @param p_namespace String representation of namespace being looked for
     * @return    namespace object for namespace being looked for; returns null if namespace
     *            doesn't already exist
     * @exception InternalException
     *************************************************************/
    public static Namespace find(String p_namespace) throws InternalException {
        // The cache is checked first. The database is consulted only on a miss, and a found row is
        // cached for later lookups.
        Namespace l_return = NamespaceCache.find(p_namespace);
        if (l_return == null) {
            // The connection is borrowed before the try, so if the lookup cannot be performed,
            // nothing reaches the finally block.
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            NamespaceSql l_nameSql = (NamespaceSql) l_dbcon.sqlClassLookup("com.bridelin.common.properties.Namespace");
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_nameSql.findFromName(l_dbcon, p_namespace);
                // Only the first matching row is used, and its first column is taken as the ID.
                if (l_rset.next()) {
                    l_return = new Namespace(l_rset.getInt(1), p_namespace);
                    NamespaceCache.addNamespace(l_return);
                }
            }
            finally {
                // Both the result set and the connection are released even when the query throws.
                // A missing row returns null and caches nothing.
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_dbcon != null) {
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        return l_return;
    }
    /*************************************************************
     * Finds/returns namespace object for namespace specified by
     * p_namespaceID if it already exists. If it doesn't already exist,
     * returns null.
     * @param p_namespaceID Internal namespace ID of namespace being looked for
     * @return    namespace object for namespace being looked for; returns null if namespace
     *            doesn't already exist
     * @exception InternalException
     *************************************************************/
    public static Namespace find(int p_namespaceID) throws InternalException {
        // check if Namespace exists in Namespace cache, and if so, return that.
        Namespace l_return = NamespaceCache.find(p_namespaceID);
        // Same flow as the lookup by name: cache first, then a single database row, then the
        // result is cached.
        if (l_return == null) {
            JDBCConnection l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            NamespaceSql l_nameSql = (NamespaceSql) l_dbcon.sqlClassLookup("com.bridelin.common.properties.Namespace");
            JDBCResultSetWrapper l_rset = null;
            try {
                l_rset = l_nameSql.findFromID(l_dbcon, p_namespaceID);
                if (l_rset.next()) {
                    // The first column here is the name, unlike the lookup by name, which reads
                    // the ID.
                    String l_nsName = l_rset.getString(1);
                    l_return = new Namespace(p_namespaceID, l_nsName);
                    NamespaceCache.addNamespace(l_return);
                }
            }
            finally {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_dbcon != null) {
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        return l_return;
    }

    /*************************************************************
     * Creates or returns namespace specified by the string
     * p_namespace. If method is used to create namespace,
     * the namespace will exist in the db; if a namespace
     * already exists in the db, no new namespace will be created,
     * but a Namespace object referencing that namespace will be returned.
     * @param p_namespace Namespace to create or return
     * @return    Namespace object referencing the namespace created or returned
     * @exception InternalException
     *************************************************************/
    public static Namespace create(String p_namespace) throws InternalException {
        // first, check if it exists- if so, obviously just return that namespace
        Namespace l_return = find(p_namespace);
        // Existing entries, whether cached or in the database, are returned without using up a
        // sequence value.
        if (l_return != null) {
            return l_return;
        }

        // ok, it doesn't exist in db, so create it.
        JDBCConnection l_dbcon = null;
        try {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            NamespaceSql l_nameSql = (NamespaceSql) l_dbcon.sqlClassLookup("com.bridelin.common.properties.Namespace");
            // A sequence value is used even if the insert below adds nothing, so IDs may have
            // gaps.
            int l_namespaceID = SequenceGenerator.getNextval("xy_namespaces");
            int l_count = l_nameSql.create(l_dbcon, l_namespaceID, p_namespace);
            // A count below 1 means no row was added. Another writer may have created the same
            // name in the meantime, so the name is looked up again. That lookup can return null if
            // the row is still not visible.
            if (l_count < 1) {
                // nothing was inserted, so look up the existing namespace instead
                return find(p_namespace);
            }
            Namespace l_namespace = new Namespace(l_namespaceID, p_namespace);

            // Cached only after the insert reports a row, so the cache never holds an ID that was
            // not inserted.
            NamespaceCache.addNamespace(l_namespace);

            return l_namespace;
        }
        finally {
            // The connection is returned on every path, including the early return after a failed
            // insert.
            if (l_dbcon != null) {
                JDBCConnectionPool.returnConnection(l_dbcon);
            }
        }
    }

    //*************************************************************
    //  Get values for Namespace, including its unique id
    //*************************************************************
    /*************************************************************
     * Gets internal ID of namespace
     * @return    internal namespace ID used by db
     *************************************************************/
    public int getID() {
        return m_ID;
    }
    /*************************************************************
     * Gets String representation of namespace
     * @return    String representation of namespace
     *************************************************************/
    public String getName() {
        return m_name;
    }
    /**
     * Equality compares IDs only, and the name is ignored. Two temporary objects for the same name
     * differ, because each gets a new ID.
     */
    public boolean equals(Object obj) {
        boolean l_match = false;
        if ((obj instanceof Namespace) && (((Namespace) obj).getID() == m_ID)) {
            l_match = true;
        }
        return l_match;
    }
    public int hashCode() {
        // Consistent with equals, since both use only the ID.
        return getID();
    }

    //*************************************************************
    //  Namespace constructor
    //*************************************************************
    protected Namespace(int p_ID, String p_name) {
        m_ID = p_ID;
        m_name = p_name;
    }
    private int m_ID;
    private String m_name;
    private static final String m_className = "com.bridelin.common.properties.Namespace";
}
