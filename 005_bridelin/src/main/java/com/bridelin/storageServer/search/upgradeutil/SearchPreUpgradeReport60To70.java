/*
 * Scans the stored searches in a version 6 database and reports which ones will change meaning
 * after the upgrade or cannot be upgraded. main opens one base connection and checks the version
 * table. It then builds an instance whose constructor opens the report writer and loads a map from
 * virtual server name to records-management root directory. processSavedSearches and
 * processLastSearch each read one property type over that shared connection and pass each stored
 * query XML to doWeUpgrade. Every finding goes through logToFile, and main closes the writer and
 * the connection at the end.
 */
package com.bridelin.storageServer.search.upgradeutil;

import com.bridelin.common.InternalException;
import com.bridelin.common.OutputStreamUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.util.api.ServletUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *
 * SearchPreUpgradeReport60To70 is the utility which takes care of reporting the backward incompatibility of the saved search.
 *
 */

public class SearchPreUpgradeReport60To70 {

    /**
     * The connection that main opens and closes; the instance only borrows it for its queries.
     */
    private JDBCConnection m_conn;

    /**
     * processes the saved search row sql and generates the report. It only runs on a Bridelin 6.0 database.
     *
     * @param p_args args[0] is the log file name where the report is written. if no file is given then report is written to
     * the standard out
     */
    public static void main(String[] p_args) {
        // Declared outside the try so that the finally block can close the writer and the
        // connection however far setup got.
        SearchPreUpgradeReport60To70 l_util = null;
        JDBCConnection l_conn = null;

        try {
            // Accepts zero or one argument: with none the report goes to standard output, and with
            // one the argument names the report file.
            if (p_args.length <= 1) {
                Properties l_props = System.getProperties();
                l_props.put("Bridelin.RunMode", "application");
                File l_logFile = null;
                if (p_args.length == 1) {
                    l_logFile = new File(p_args[0]);
                }
                // Opened before the instance is built because the constructor already reads the
                // records-management roots through it.
                l_conn = getBaseConnection();

                l_util = new SearchPreUpgradeReport60To70(l_logFile, l_conn);

                JDBCResultSetWrapper l_rset = null;
                try {
                    l_rset = l_util.getBridelinVersion(l_conn);

                    // Only the first column of the first row is checked, so an empty version table
                    // lets the run continue.
                    if (l_rset.next()) {
                        int l_version = l_rset.getInt(1);
                        if (l_version != 6) {
                            System.err.println("java SearchPreUpgradeReport60To70  [logFileName] will only run on Bridelin 6.0 database. Please check the version of the Bridelin database.");
                            System.exit(1);
                        }
                    }
                } finally {
                    if (l_rset != null) {
                        l_rset.close();
                    }
                }

                // Saved searches are reported before last searches. Both reuse m_conn and
                // m_rmrootMap, which the constructor sets.
                l_util.logToFile("Start Processing");
                l_util.processSavedSearches();
                l_util.processLastSearch();
                l_util.logToFile("End Processing");
            } else {
                System.err.println("Invalid arguments. USAGE: java SearchPreUpgradeReport60To70  [logFileName]");
                System.exit(1);
            }
        } catch (Exception l_e) {
            // Failures during setup or processing are only printed to standard error, and control
            // then falls through to the cleanup below.
            l_e.printStackTrace();
        } finally {
            if (l_util != null) {
                l_util.closeLogFile();
            }
            if (l_conn != null) {
                try {
                    l_conn.close();
                } catch (SQLException l_se) {
                }
            }
        }
        System.exit(0);
    }

    /**
     * Returns each saved-search property value paired with its owner's principal id. The join
     * keeps only properties whose owner type is 1 and maps the internal owner id to the principal
     * id. On success the statement and result set belong to the returned wrapper, which the caller
     * must close. On SQLException both are closed here and the error is rethrown as
     * InternalException.
     */
    protected JDBCResultSetWrapper getAllSavedSearches(JDBCConnection p_dbcon) throws InternalException {
        String l_sql = "SELECT XP.STRING_VALUE, XPL.PRINCIPAL_ID " +
            "FROM XY_PROPERTY_DEFINITIONS XPD, XY_PROPERTIES XP, XY_PRINCIPAL_LOOKUPS XPL " +
            "WHERE XPD.NAMESPACE_ID = ? " +
            " AND XPD.PROPERTY_NAME = ? " +
            "AND XPD.ID = XP.PROPERTY_DEFINITION_ID " +
            " AND XP.PROPERTY_OWNER_TYPE=1 " +
            "AND XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID ";

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);

            l_stmt.setInt(1, -4);
            l_stmt.setString(2, "SavedSearches");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
            }
            throw new InternalException("SearchPreUpgradeReport60To70:152", l_sqe);
        }
    }

    /**
     * Same join and ownership rule as getAllSavedSearches, but for the LastSearch property. Its
     * value is taken as the bare query XML, with no bracketed name.
     */
    protected JDBCResultSetWrapper getAllLastSearches(JDBCConnection p_dbcon) throws InternalException {
        String l_sql = "SELECT XP.STRING_VALUE, XPL.PRINCIPAL_ID " +
            "FROM XY_PROPERTY_DEFINITIONS XPD, XY_PROPERTIES XP, XY_PRINCIPAL_LOOKUPS XPL " +
            "WHERE XPD.NAMESPACE_ID = ?  " +
            " AND XPD.PROPERTY_NAME = ? " +
            "AND XPD.ID = XP.PROPERTY_DEFINITION_ID " +
            " AND XP.PROPERTY_OWNER_TYPE=1 " +
            "AND XP.PROPERTY_OWNER_ID = XPL.INTERNAL_PRINCIPAL_ID ";


        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);

            l_stmt.setInt(1, -4);
            l_stmt.setString(2, "LastSearch");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
            }
            throw new InternalException("SearchPreUpgradeReport60To70:175", l_sqe);
        }
    }

    /**
     * Lists each virtual server name with its records-management root directory parameter; servers
     * without that parameter produce no row.
     */
    protected JDBCResultSetWrapper getRMRoots(JDBCConnection p_dbcon) throws InternalException {

        String l_sql = "SELECT XS.NAME " +
            " ,XP.PARAMETER_VALUE " +
            "FROM XY_VSERVER_PARAMETERS XP, XY_VIRTUAL_SERVERS XS " +
            "WHERE XS.ID = XP.VIRTUAL_SERVER_ID " +
            "AND XP.PARAMETER_NAME = ? ";

        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, "XY_RECORDS_MANAGEMENT_ROOT_DIRECTORY_NAME");
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
            }
            throw new InternalException("SearchPreUpgradeReport60To70:196", l_sqe);
        }
    }

    /**
     * Reads the three version columns, though main only inspects the first.
     */
    protected JDBCResultSetWrapper getBridelinVersion(JDBCConnection p_dbcon) throws InternalException {
        String l_sql = " SELECT VERSION1, VERSION2, VERSION3 FROM BRIDELIN_VERSION ";
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
            }
            throw new InternalException("SearchPreUpgradeReport60To70:196", l_sqe);
        }
    }

    /**
     * Maps virtual server name to records-management root directory. It is filled once in the
     * constructor and passed to doWeUpgrade for every search.
     */
    private HashMap m_rmrootMap = null;
    /**
     * Null when opening the report target failed, which makes logToFile do nothing.
     */
    private BufferedWriter m_logWriter = null;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/upgradeutil/SearchPreUpgradeReport60To70.java#15 $");
    }

    /**
     * Only main creates an instance. Failures inside the root-map query are printed and leave a
     * partial or empty map, so construction still completes.
     */
    private SearchPreUpgradeReport60To70(File p_logFile, JDBCConnection p_conn) throws Exception {
        m_conn = p_conn;
        initLogFile(p_logFile);
        m_rmrootMap = getRMRootHashMap(p_conn);
    }

    /**
     * Each stored value is query XML followed by a bracketed search name. For example
     * "<D:searchrequest ...>[Q1]" splits into the XML and the name Q1, and the final character is
     * dropped as the closing bracket. A row with no '[' is skipped. When doWeUpgrade fails for one
     * row, the failure is logged with the query and the loop moves on to the next row.
     */
    private void processSavedSearches() {
        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset = getAllSavedSearches(m_conn);
            while (l_rset.next()) {
                //need principal id and the nice name and the contents
                String l_value = l_rset.getString(1);
                String l_principal_id = l_rset.getString(2);

                // The last '[' is used so that brackets inside the XML itself do not split the
                // value.
                int l_loc = l_value.lastIndexOf("[");

                if (l_loc == -1) {
                    continue;
                }

                String l_dasl = l_value.substring(0, l_loc);
                // Takes the value to end with ']'; that last character is cut off without being
                // checked.
                String l_searchName = l_value.substring(l_loc + 1, l_value.length() - 1);

                try {
                    if (doWeUpgrade(l_dasl, m_rmrootMap)) {
                        logToFile("Meaning of following search will be changed - Search Name: \"" + ServletUtil.httpURISafe2String(l_searchName) + "\" belonging to Principal id: " + l_principal_id);
                    }
                } catch (Exception l_e) {
                    logToFile("Following search will not be upgraded - Search Name: \"" + ServletUtil.httpURISafe2String(l_searchName) + "\" belonging to Principal id: " + l_principal_id + ". Dasl is " + l_dasl + ". Exception: " + l_e.getMessage());
                }
            }
        } catch (Exception l_e) {
            // A query failure or an exception outside the per-row try ends the loop, and rows not
            // yet read go unreported.
            l_e.printStackTrace();
        } finally {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
            } catch (Exception l_e) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
            }
        }
    }

    /**
     * Works like processSavedSearches, except that the stored value is the query XML itself and
     * the report names only the principal id.
     */
    private void processLastSearch() {
        JDBCResultSetWrapper l_rset = null;

        try {
            l_rset = getAllLastSearches(m_conn);
            while (l_rset.next()) {
                String l_dasl = l_rset.getString(1);
                String l_principal_id = l_rset.getString(2);

                try {
                    if (doWeUpgrade(l_dasl, m_rmrootMap)) {
                        logToFile("Meaning of following search will be changed - Last search of Principal id: " + l_principal_id);
                    }
                } catch (Exception l_e) {
                    logToFile("Following search will not be upgraded - Last search of Principal id: " + l_principal_id + ". Dasl is " + l_dasl + ". Exception: " + l_e.getMessage());
                }
            }
        } catch (Exception l_e) {
            l_e.printStackTrace();
        } finally {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
            } catch (Exception l_e) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
            }
        }
    }

    /**
     * With no file, the writer wraps standard output. Any failure opening the target leaves
     * m_logWriter null instead of stopping the run.
     */
    private void initLogFile(File p_logFile) {
        try {
            if (p_logFile == null) {
                m_logWriter = new BufferedWriter(new OutputStreamUTF8Writer(System.out));
                System.out.println("No log file set in SearchPreUpgradeReport60To70. Will write the log to the Standard Output.");
            } else {
                m_logWriter = new BufferedWriter(new OutputStreamUTF8Writer(p_logFile, true));
            }
        } catch (Exception l_fnfe) {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_fnfe);
            m_logWriter = null;
        }
    }

    /**
     * Writes one line made of a bracketed GMT timestamp, the message and the platform line
     * separator. Flushing after every line keeps the report complete up to the last message
     * written.
     */
    private void logToFile(String p_msg) {
        try {
            if (m_logWriter != null) {
                m_logWriter.write("[" + ServletUtil.getGMT().toString() + "] ");
                m_logWriter.write(p_msg);
                m_logWriter.write(System.getProperty("line.separator"));
                m_logWriter.flush();
            }
        } catch (Exception l_e) {
            l_e.printStackTrace();
        }
    }

    /**
     * Flushes before closing. Errors are swallowed so that main's cleanup still goes on to close
     * the connection.
     */
    private void closeLogFile() {
        if (m_logWriter != null) {
            try {
                m_logWriter.flush();
                m_logWriter.close();
            } catch (Exception l_e1) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e1);
            }
        }
    }

    /**
     * Returns true when the stored query will change meaning. Returns false when the query is
     * empty, already has a searchtype element, or targets a path under its virtual server's
     * records-management root. Also returns false when there is no D:where whose first D:and
     * element has a direct D:or child. Parse errors propagate to the caller, which reports the
     * search as not upgraded.
     */
    private boolean doWeUpgrade(String p_dasl, HashMap p_rmrootMap) throws Exception {
        if (p_dasl == null || p_dasl.equals("")) {
            return false;
        } //something is wrong

        ByteArrayInputStream l_stream = new ByteArrayInputStream(p_dasl.getBytes(StandardCharsets.UTF_8));
        InputSource l_inSource = new InputSource(l_stream);
        DocumentBuilder l_parser;
        DocumentBuilderFactory l_dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets lookupPrefix below resolve the prefix bound to the
        // StorageServer namespace URI.
        l_dbf.setNamespaceAware(true);
        // keep external entities and DTDs out of the parse
        l_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        l_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        l_dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        l_dbf.setExpandEntityReferences(false);
        l_parser = l_dbf.newDocumentBuilder();
        l_parser.setErrorHandler(null);
        Document l_document = l_parser.parse(l_inSource);

        //get the prefix for the StorageServer namespace
        String l_wfsns = l_document.lookupPrefix("http://www.bridelin.com/namespaces/StorageServer");
        if (l_wfsns == null) {
            l_wfsns = "X";
        }


        // getElementsByTagName matches the qualified name, so the prefix found above is joined to
        // the local name. A query that already contains a searchtype element is left unchanged.
        NodeList l_searchtypetags = l_document.getElementsByTagName(l_wfsns + ":searchtype");
        if (l_searchtypetags != null && l_searchtypetags.getLength() > 0) {
            return false; //no upgrade done.
        }

        NodeList l_vservertags = l_document.getElementsByTagName(l_wfsns + ":vserver");
        NodeList l_fromtags = l_document.getElementsByTagName(l_wfsns + ":localpath");

        String l_vserver = null;
        String l_from = null;

        // Only the first vserver and localpath elements are used, and only when both have a child
        // node; that first child's node value is taken as the text.
        if (l_vservertags.getLength() > 0 && l_fromtags.getLength() > 0 && l_fromtags.item(0).hasChildNodes() && l_vservertags.item(0).hasChildNodes()) {
            l_from = l_fromtags.item(0).getFirstChild().getNodeValue();
            l_vserver = l_vservertags.item(0).getFirstChild().getNodeValue();
        }

        if (l_vserver != null && l_from != null) {
            // A virtual server with no configured root skips the path check.
            String l_rmroot = (String) p_rmrootMap.get(l_vserver);
            if (l_rmroot != null) {
                // Both sides get a trailing slash so that the prefix test matches whole path
                // segments. For example, localpath /rm/files becomes /rm/files/, which starts with
                // root /rm/, so false is returned. But /rmx becomes /rmx/, which does not match
                // root /rm/.
                if (!l_from.endsWith("/")) {
                    l_from = l_from + "/";
                }
                if (!l_rmroot.endsWith("/")) {
                    l_rmroot = l_rmroot + "/";
                }
                if (l_from.startsWith(l_rmroot) == true) {
                    return false;
                } //no change
            }
        }

        // The D: prefix is matched literally here and below, so the query must use that prefix for
        // these elements. Only the first where element counts.
        NodeList l_wheretags = l_document.getElementsByTagName("D:where");
        Node l_where = null;
        if (l_wheretags.getLength() > 0) {
            l_where = l_wheretags.item(0);
        }

        //if the dasl does not contain a where clause there is no upgrade done
        if (l_where == null) {
            return false;
        }

        NodeList l_andNodeList = l_where.getChildNodes();
        Node l_andNode = null;

        // Only the first element child named D:and is examined. The Element check skips text nodes
        // such as whitespace.
        for (int i = 0; i < l_andNodeList.getLength(); i++) {
            if (l_andNodeList.item(i) instanceof Element) {
                if (l_andNodeList.item(i).getNodeName().equals("D:and")) {
                    l_andNode = l_andNodeList.item(i);
                    break;
                }
            }
        }

        if (l_andNode == null) {
            return false;
        }

        NodeList l_andKids = l_andNode.getChildNodes();
        // Only direct children are checked, so a D:or nested deeper inside the D:and does not
        // count.
        for (int i = 0; i < l_andKids.getLength(); i++) {
            Node l_thisChild = l_andKids.item(i);
            if (l_thisChild != null && l_thisChild instanceof Element && l_thisChild.getNodeName().equals("D:or")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each virtual server name to its root, and a repeated name keeps the last row read.
     * Query errors are printed and the map built so far is returned, which leaves doWeUpgrade with
     * fewer or no path exemptions.
     */
    private HashMap getRMRootHashMap(JDBCConnection p_conn) throws SQLException {
        HashMap l_rmRootHashMap = new HashMap();

        JDBCResultSetWrapper l_rset = null;
        try {
            l_rset = getRMRoots(p_conn);
            while (l_rset.next()) {
                String l_vsname = l_rset.getString(1);
                String l_rmroot = l_rset.getString(2);
                l_rmRootHashMap.put(l_vsname, l_rmroot);
            }
        } catch (Exception l_e) {
            l_e.printStackTrace();
        } finally {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
            } catch (Exception l_e) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
            }
        }
        return l_rmRootHashMap;
    }

    /**
     * Builds a temporary pool from the startup parameters and takes one connection from it.
     */
    private static JDBCConnection getBaseConnection() throws Exception {
        PoolParameters l_poolParams = new PoolParameters(
            "ParamMasterTempStartup",
            StartupParameters.getBaseDBType(),
            StartupParameters.getBaseDBUserName(),
            StartupParameters.getBaseDBPassword(),
            StartupParameters.getBaseJDBCDriverClassName(),
            StartupParameters.getBaseJDBCConnectionURL(),
            30,
            1,
            1,
            1000,
            null);

        // Instantiating the driver class loads it, which lets a JDBC driver register itself before
        // the connection is requested.
        Class.forName(StartupParameters.getBaseJDBCDriverClassName()).newInstance();
        return JDBCConnection.getConnectionFromPoolParameters(l_poolParams, 0);
    }
}
