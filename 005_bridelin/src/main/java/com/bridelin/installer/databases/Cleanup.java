/*
 * Recomputes the stored FILE_SIZE values of one virtual server's docstore entries, for the whole
 * server or for one sub-tree, and then clears the size offset rows of those entries. The instance
 * entry point stores the server, path, progress and output settings in fields, and every later
 * step and print helper reads them, so it must run first. Directory sizes are rebuilt in pages
 * ordered by full path, children before parents, through UpdateList and DirUpdate. File sizes come
 * from the blob of each file's latest version, batched by FILE_ID range or by id lists of up to
 * UPDATE_LIMIT, and each batch is committed on its own.
 */
package com.bridelin.installer.databases;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/Cleanup.java#34 $
 */

public class Cleanup
{
    /**
     * Sets the shared fields before anything else, because the fix steps and print helpers read
     * them. A path of "/" is stored as the empty string, which the later isNotBlank checks treat
     * as the whole server. The steps then run in a fixed order: directories, files, offset tables.
     */
    public void resetDirectorySizes(java.sql.Connection p_dbcon, com.bridelin.common.api.VirtualServer p_targetVirtualServer, String p_subTreePath, boolean p_showProgress, boolean p_calledFromInstaller) throws java.sql.SQLException
    {
        println("\tStarting the reset directory size procedure...", false);
        m_calledFromInstaller = p_calledFromInstaller;
        m_targetVirtualServer = p_targetVirtualServer;
        if ("/".equals(p_subTreePath)) m_subTreePath = "";
        else m_subTreePath = p_subTreePath;
        m_showProgress = p_showProgress;

        fixDirectories(p_dbcon);
        fixFiles(p_dbcon);
        fixOffsets(p_dbcon);
        println("\tDone.", false);
    }

    /**
     * Recomputes the stored sizes of the whole docstore, one virtual server with entries in it
     * after the other.
     */
    public static void resetDirectorySizes(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        // All IDs are collected and the statement closed before any server is processed, so this
        // result set is not open while the per-server updates and commits run.
        java.util.List<Integer> l_serverIDs = new java.util.ArrayList<Integer>();
        PreparedStatement l_stmt = p_dbcon.prepareStatement("SELECT DISTINCT VIRTUAL_SERVER FROM XYF_URLS");
        try
        {
            ResultSet l_rset = l_stmt.executeQuery();
            while (l_rset.next()) l_serverIDs.add(l_rset.getInt(1));
            l_rset.close();
        }
        finally
        {
            l_stmt.close();
        }
        for (Integer l_serverID : l_serverIDs)
        {
            // A server ID that find returns null for is skipped. Each remaining server gets a
            // fresh Cleanup, so no field state carries over; it runs over the whole tree with
            // progress lines off and installer output.
            com.bridelin.common.api.VirtualServer l_server = com.bridelin.common.VirtualServerImpl.find(l_serverID);
            if (l_server != null) new Cleanup().resetDirectorySizes(p_dbcon, l_server, "/", false, true);
        }
    }

    /**
     * Runs p_updateSql over p_table in windows of key values and commits after each window, so no
     * single statement touches the whole table. It reads MIN, MAX and COUNT of the key, then binds
     * the two exclusive bounds added by getBatchingUpdate. With min 1 and batch size 50000 the
     * windows are (0,50000), (49999,99999), (99998,149998), covering keys 1-49999, 50000-99998 and
     * 99999-149997 with no gap or overlap. The loop stops once the lower bound passes max. A null
     * key or a COUNT of 0 runs nothing.
     */
    protected void batchUpdate(java.sql.Connection p_dbcon, String p_updateSql, com.bridelin.common.dbAbstract.SqlTable p_table, int p_batchSize, com.bridelin.common.dbAbstract.IntColumn p_batchKey) throws java.sql.SQLException
    {
        ResultSet            l_rset = null;
        PreparedStatement    l_stmt = null;

        try
        {
            if (p_batchKey != null)
            {
                StringBuffer l_selectBuffer = new StringBuffer("SELECT MIN(");
                l_selectBuffer.append(p_batchKey.getName()).append("), MAX(").append(p_batchKey.getName()).append("), COUNT(");
                l_selectBuffer.append(p_batchKey.getName()).append(") FROM ").append(p_table.getName());

                l_stmt = p_dbcon.prepareStatement(l_selectBuffer.toString());
                l_rset = l_stmt.executeQuery();

                int l_min = 0;
                int l_max = 0;
                int l_total = 0;

                // An aggregate query returns one row; on an empty table MIN and MAX are SQL NULL,
                // read as 0, and the COUNT check below skips the update.
                if (l_rset.next())
                {
                    l_min = l_rset.getInt(1);
                    l_max = l_rset.getInt(2);
                    l_total = l_rset.getInt(3);
                }

                l_stmt.close();
                l_rset.close();
                l_rset = null;

                if (l_total > 0)
                {
                    String l_sql = getBatchingUpdate(p_updateSql, p_batchKey);
                    l_stmt = p_dbcon.prepareStatement(l_sql);

                    int l_greater = l_min - 1;
                    int l_less = l_greater + p_batchSize;

                    while (l_greater <= l_max)
                    {
                        println("\t\t\tFixed files in range: " + l_greater + "-" + l_less, true);

                        l_stmt.setInt(1, l_greater);
                        l_stmt.setInt(2, l_less);
                        l_stmt.executeUpdate();

                        p_dbcon.commit();

                        // Both bounds are exclusive, so the window (g, l) covers g+1 to l-1; the
                        // next lower bound l-1 makes the next window start at l.
                        l_greater = l_less-1;
                        l_less = l_greater + p_batchSize;
                    }

                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        finally
        {
            if (l_rset != null) l_rset.close();
            if (l_stmt != null) l_stmt.close();
        }
    }

    /**
     * The cast requires every statement passed here to be the driver's JDBCPreparedStatement; any
     * other statement type fails with ClassCastException.
     */
    protected void setUTF8String(int p_index, PreparedStatement p_stmt, String p_string) throws java.sql.SQLException
    {
        ((com.bridelin.common.dbConnect.JDBCPreparedStatement)p_stmt).setUTF8String(p_index, p_string);
    }

    /**
     * Sets each file row ('F') with a URL on the target server to the blob size of its
     * LATEST_VERSION and leaves directories alone. The server ID is an int concatenated into the
     * text. batchUpdate appends the FILE_ID range with AND, so this SQL must end inside its WHERE
     * clause and carry no bind parameters.
     */
    protected void fixWholeTreeFiles(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        StringBuilder l_sql = new StringBuilder("UPDATE XYF_FILES XF ");
        l_sql.append("SET FILE_SIZE = ");
        l_sql.append("( ");
        l_sql.append("SELECT ");
        l_sql.append("XB.BLOB_SIZE ");
        l_sql.append("FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB, XYF_URLS XU ");
        l_sql.append("WHERE XFV.BLOB_ID = XB.BLOB_ID ");
        l_sql.append("AND XF.LATEST_VERSION = XFV.VERSION ");
        l_sql.append("AND XF.FILE_ID = XFV.FILE_ID ");
        l_sql.append("AND XU.FILE_ID = XF.FILE_ID ");
        l_sql.append("AND XU.VIRTUAL_SERVER = ").append(m_targetVirtualServer.getID());
        l_sql.append(") ");
        l_sql.append("WHERE XF.FILE_TYPE_CODE = 'F' ");
        l_sql.append("AND EXISTS (SELECT XU2.FILE_ID FROM XYF_URLS XU2 ");
        l_sql.append("WHERE XF.FILE_ID = XU2.FILE_ID AND XU2.VIRTUAL_SERVER = ").append(m_targetVirtualServer.getID()).append(") ");

        batchUpdate(p_dbcon, l_sql.toString(), com.bridelin.storageServer.tables.XYF_FILES.getInstance(), BATCH_SIZE, com.bridelin.storageServer.tables.XYF_FILES.FILE_ID);
    }

    /**
     * Rebuilds directory sizes in pages of at most BATCH_SIZE directories, ordered by FULL_PATH
     * descending. A path sorts after each path it extends, so "/a/b" comes before "/a" and every
     * sub-directory is in the same page as its parent or in an earlier, already committed page.
     * Later pages use the second query, which adds FULL_PATH below the last path read, so paging
     * continues where the previous page stopped. The loop ends when a page query returns no rows.
     */
    private void fixDirectories(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        println("\t\tFixing Directories... ", false);

        StringBuilder l_firstSelectSql = new StringBuilder();
        l_firstSelectSql.append("SELECT XU.FILE_ID, XU.PARENT_ID FROM XYF_URLS XU, XYF_FILES XF ");
        l_firstSelectSql.append("WHERE XU.FILE_ID = XF.FILE_ID AND XF.FILE_TYPE_CODE = 'D' ");
        l_firstSelectSql.append("AND XU.VIRTUAL_SERVER = ? ");
        // With a blank sub-tree path the condition and its two parameters are left out, so
        // parameter indexes differ between the two forms; the same check guards each statement
        // text and its binding.
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            l_firstSelectSql.append("AND (XU.FULL_PATH = ? OR XU.FULL_PATH LIKE ? ESCAPE '!') ");
        }
        l_firstSelectSql.append("ORDER BY XU.FULL_PATH DESC ");

        PreparedStatement l_selectDirsStmt  = p_dbcon.prepareStatement(l_firstSelectSql.toString());
        l_selectDirsStmt.setInt(1, m_targetVirtualServer.getID());
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            setUTF8String(2, l_selectDirsStmt, m_subTreePath);
            // The LIKE pattern matches only entries below the sub-tree, and the equality test adds
            // its root: "/a" matches "/a" and "/a/x" but not "/ab".
            setUTF8String(3, l_selectDirsStmt, escapeStandardLikeString(m_subTreePath, '!') + "/%");
        }
        ResultSet l_rset = l_selectDirsStmt.executeQuery();

        StringBuilder l_nextSelectSql = new StringBuilder();
        l_nextSelectSql.append("SELECT XU.FILE_ID, XU.PARENT_ID FROM XYF_URLS XU, XYF_FILES XF ");
        l_nextSelectSql.append("WHERE XU.FILE_ID = XF.FILE_ID AND XF.FILE_TYPE_CODE = 'D' ");
        l_nextSelectSql.append("AND XU.VIRTUAL_SERVER = ? ");
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            l_nextSelectSql.append("AND (XU.FULL_PATH = ? OR XU.FULL_PATH LIKE ? ESCAPE '!') ");
        }
        l_nextSelectSql.append("AND XU.FULL_PATH < ? ");
        l_nextSelectSql.append("ORDER BY XU.FULL_PATH DESC ");

        String l_selectNextFullPath = "SELECT FULL_PATH FROM XYF_URLS WHERE VIRTUAL_SERVER = ? AND FILE_ID = ? ";
        PreparedStatement l_selectFullPathStmt = p_dbcon.prepareStatement(l_selectNextFullPath);
        l_selectFullPathStmt.setInt(1, m_targetVirtualServer.getID());

        boolean l_first = true;
        // Used only in the first progress line; later lines show the last path of the previous
        // page.
        String l_nextFullPath = "[Start]";

        while (l_rset.next())
        {
            // The while test has already positioned the result set on the first row. UpdateList
            // reads up to BATCH_SIZE rows from it, and it is closed at once because the next page
            // runs a new query.
            UpdateList l_list = new UpdateList(l_rset);
            l_rset.close();

            DirUpdate l_dirUpdate = new DirUpdate(p_dbcon, m_targetVirtualServer.getID());

            // Update directories without children left in the list first, so parents sum already updated sizes
            while (!l_list.isEmpty())
            {
                // Each pass iterates a fresh snapshot of the remaining map, and hasChildrenInList
                // checks that same snapshot. A directory removed in this pass therefore still
                // blocks its parent until the next pass, after doUpdateDirs has written its size.
                // With C under B under A in the list, pass one updates C, pass two B, pass three
                // A.
                Iterator l_it = l_list.getFileIDIterator();
                while (l_it.hasNext())
                {
                    Integer l_nextFileID = (Integer)l_it.next();
                    if (!l_list.hasChildrenInList(l_nextFileID))
                    {
                        l_dirUpdate.addDir(l_nextFileID);
                        l_list.remove(l_nextFileID);
                    }
                }

                // Flushes what is left of this pass before the next pass reaches the parents;
                // addDir has already flushed every full group of UPDATE_LIMIT ids.
                l_dirUpdate.doUpdateDirs();
            }

            p_dbcon.commit();

            // The first page used the query without the path bound; from here on the paged query
            // is prepared once and rebound for each page.
            if (l_first)
            {
                l_selectDirsStmt.close();
                l_selectDirsStmt = p_dbcon.prepareStatement(l_nextSelectSql.toString());

                l_first = false;
            }

            print("\t\t\tUpdated Dirs '" + l_nextFullPath, true);

            // The last stored file ID has the smallest path of the page, so its FULL_PATH becomes
            // the exclusive upper bound for the next page. When a page is full, UpdateList has
            // advanced past one row without storing it; that row has a smaller path and is read
            // again by the next query.
            l_selectFullPathStmt.setInt(2, l_list.getLastFileId());
            ResultSet l_fpRset = l_selectFullPathStmt.executeQuery();
            l_fpRset.next();
            l_nextFullPath = l_fpRset.getString(1);
            l_fpRset.close();

            println("' to '" + l_nextFullPath + "'", true);

            // Bind order follows the paged statement text: server ID, then the two sub-tree
            // parameters when a path is set, then the path bound.
            int l_idx = 1;
            l_selectDirsStmt.setInt(l_idx++, m_targetVirtualServer.getID());
            if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
            {
                setUTF8String(l_idx++, l_selectDirsStmt, m_subTreePath);
                setUTF8String(l_idx++, l_selectDirsStmt, escapeStandardLikeString(m_subTreePath, '!') + "/%");
            }
            setUTF8String(l_idx++, l_selectDirsStmt, l_nextFullPath);

            l_rset = l_selectDirsStmt.executeQuery();
        }

        l_rset.close();

        l_selectDirsStmt.close();
        l_selectFullPathStmt.close();

        println("\t\tDone.", false);
    }

    /**
     * Largest number of file IDs bound into one IN list, in DirUpdate and in fixTLDFiles.
     */
    private static final int UPDATE_LIMIT = 100;

    /**
     * Holds one page of directories as file ID mapped to parent ID. m_map shrinks as directories
     * are updated; m_clone is the snapshot taken at the start of each pass.
     */
    private static class UpdateList
    {
        private HashMap m_map;
        private HashMap m_clone;

        public UpdateList(java.sql.ResultSet p_rset) throws java.sql.SQLException
        {
            m_map = new HashMap();

            int l_count = 1;
            m_lastFileId = p_rset.getInt(1);
            m_map.put(m_lastFileId, p_rset.getInt(2));

            // count starts at 1 for the row read above, so at most BATCH_SIZE entries are stored.
            while (p_rset.next() && l_count++ < BATCH_SIZE)
            {
                m_lastFileId = p_rset.getInt(1);
                m_map.put(m_lastFileId, p_rset.getInt(2));
            }
        }

        public Iterator getFileIDIterator()
        {
            reset();
            return m_clone.keySet().iterator();
        }

        /**
         * True when any directory in the snapshot has this ID as its parent; containsValue scans
         * every value, so each call is linear in the page size.
         */
        public boolean hasChildrenInList(Integer p_fileID)
        {
            return m_clone.containsValue(p_fileID);
        }
        public boolean isEmpty()
        {
            return m_map.isEmpty();
        }

        public void remove(Integer p_fileID)
        {
            m_map.remove(p_fileID);
        }

        public int getLastFileId()
        {
            return m_lastFileId;
        }

        private void reset()
        {
            m_clone = (HashMap) m_map.clone();
        }

        private int m_lastFileId = -1;
    }

    /**
     * Collects directory IDs into one UPDATE with an IN list of placeholders, and runs it when
     * UPDATE_LIMIT IDs are pending or when flushed by the caller.
     */
    private static class DirUpdate
    {
        /**
         * A directory's new size is the sum of the blob sizes of the version rows of its direct
         * children on the server, plus the stored FILE_SIZE of its child directories, so child
         * directories must already hold their new size. The text ends open after "IN (" for addDir
         * and doUpdateDirs to complete.
         */
        private static final String DIR_UPDATE =
            "UPDATE XYF_FILES SET FILE_SIZE = " +
            "(SELECT " +
            "((SELECT COALESCE(SUM(XB.BLOB_SIZE),0) " +
            " FROM XYF_URLS XU, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB " +
            "  WHERE XFV.BLOB_ID = XB.BLOB_ID " +
            " AND XU.VIRTUAL_SERVER = ? " +
            " AND XU.FILE_ID = XFV.FILE_ID " +
            " AND XYF_FILES.FILE_ID = XU.PARENT_ID) " +
            "+ " +
            "(SELECT COALESCE(SUM(XF2.FILE_SIZE),0) " +
            " FROM XYF_URLS XU2, XYF_FILES XF2 " +
            " WHERE XF2.FILE_TYPE_CODE = 'D' " +
            " AND XU2.VIRTUAL_SERVER = ? " +
            " AND XU2.FILE_ID = XF2.FILE_ID " +
            " AND XYF_FILES.FILE_ID = XU2.PARENT_ID)" +
            ") " +
            "FROM BRIDELIN_DUAL) " +
            "WHERE FILE_ID IN " +
            " (";

        private StringBuffer m_sql;
        private List m_binds;
        private Connection m_dbcon;
        private int m_targetVSId;

        public DirUpdate(Connection p_dbcon, int p_targetVSId)
        {
            m_dbcon = p_dbcon;
            m_targetVSId = p_targetVSId;
            reset();
        }

        public void addDir(Integer p_fileID) throws java.sql.SQLException
        {
            // The comma goes before every placeholder except the first.
            if (!m_binds.isEmpty()) m_sql.append(",");

            m_sql.append(" ?");
            m_binds.add(p_fileID);

            if (m_binds.size() >= UPDATE_LIMIT) doUpdateDirs();
        }

        public void doUpdateDirs() throws java.sql.SQLException
        {
            if (m_binds.size() > 0)
            {
                m_sql.append(") ");

                java.sql.PreparedStatement l_stmt = m_dbcon.prepareStatement(m_sql.toString());

                // The server ID is bound twice first because it appears in both sums, ahead of the
                // IN list.
                int l_index = 1;
                l_stmt.setInt(l_index++, m_targetVSId);
                l_stmt.setInt(l_index++, m_targetVSId);

                Iterator l_binds = m_binds.iterator();
                while (l_binds.hasNext())
                {
                    int l_fileId = ((Integer)l_binds.next()).intValue();
                    l_stmt.setInt(l_index++, l_fileId);
                }

                l_stmt.executeUpdate();
                l_stmt.close();

                // Starts a new statement text, since the closing parenthesis was appended to the
                // old one.
                reset();
            }
        }

        private void reset()
        {
            m_sql = new StringBuffer(DIR_UPDATE);
            m_binds = new ArrayList();
        }

    }

    /**
     * A blank path uses the range-batched update over all the server's files; a sub-tree path
     * collects the matching file IDs and updates them in IN lists.
     */
    private void fixFiles(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        println("\t\tFixing Files... ", false);

        if (org.apache.commons.lang.StringUtils.isBlank(m_subTreePath))
        {
            fixWholeTreeFiles(p_dbcon);
        }
        else
        {
            fixTLDFiles(p_dbcon);
        }

        println("\t\tDone.", false);
    }

    /**
     * Reads all matching file IDs into memory and closes that query, then updates and commits them
     * in groups of UPDATE_LIMIT. Example: 250 IDs give groups of 100, 100 and 50, reported as 100,
     * 200 and 250 fixed.
     */
    private void fixTLDFiles(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        StringBuilder l_sql = new StringBuilder();
        l_sql.append("SELECT XF.FILE_ID ");
        l_sql.append("FROM XYF_FILES XF ");
        l_sql.append("INNER JOIN XYF_URLS XU ON XU.FILE_ID = XF.FILE_ID ");
        l_sql.append("WHERE XF.FILE_TYPE_CODE = 'F' ");
        l_sql.append("AND XU.VIRTUAL_SERVER = ").append(m_targetVirtualServer.getID());
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            l_sql.append(" AND (XU.FULL_PATH = ? OR XU.FULL_PATH LIKE ? ESCAPE '!')");
        }

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
            if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
            {
                setUTF8String(1, l_stmt, m_subTreePath);
                setUTF8String(2, l_stmt, escapeStandardLikeString(m_subTreePath, '!') + "/%");
            }
            l_rset = l_stmt.executeQuery();
            List<Integer> l_fileIdList = new ArrayList<Integer>();
            while (l_rset.next())
            {
                l_fileIdList.add(l_rset.getInt(1));
            }
            l_stmt.close();
            l_rset.close();
            l_rset = null;

            println("\t\t\tTotal number of files to be fixed: " + l_fileIdList.size(), true);

            l_sql = new StringBuilder();
            l_sql.append("UPDATE XYF_FILES ");
            l_sql.append("SET FILE_SIZE = ");
            l_sql.append("(SELECT XB.BLOB_SIZE ");
            l_sql.append("FROM XYF_FILE_VERSIONS XFV, XYF_BLOBS XB ");
            l_sql.append("WHERE XFV.BLOB_ID = XB.BLOB_ID ");
            l_sql.append("AND XYF_FILES.LATEST_VERSION = XFV.VERSION ");
            l_sql.append("AND XYF_FILES.FILE_ID = XFV.FILE_ID) ");
            // The IN list is left open; each group appends its placeholders and doUpdateFiles
            // closes it.
            l_sql.append("WHERE XYF_FILES.FILE_ID IN (");

            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(l_fileIdList))
            {
                // Update and commit in chunks of at most UPDATE_LIMIT file ids
                int count = 0;
                StringBuffer l_sb = new StringBuffer(l_sql);
                List<Integer> l_binds = new ArrayList<Integer>();
                for (int i = 0; i <l_fileIdList.size(); i++)
                {
                    Integer l_fileId = l_fileIdList.get(i);

                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(l_binds))
                    {
                        l_sb.append(",");
                    }
                    l_sb.append(" ?");
                    l_binds.add(l_fileId);

                    // The second test flushes the last group when it is shorter than UPDATE_LIMIT.
                    if (++count >= UPDATE_LIMIT || i == l_fileIdList.size()-1)
                    {
                        doUpdateFiles(l_sb, l_binds, p_dbcon);
                        println("\t\t\tFixed " + (i+1) + " files out of total " + l_fileIdList.size(), true);
                        p_dbcon.commit();

                        // Each group restarts from the open base text, because doUpdateFiles
                        // appended the closing parenthesis to the previous buffer.
                        l_sb = new StringBuffer(l_sql.toString());
                        l_binds = new ArrayList<Integer>();
                        count = 0;
                    }
                }
            }
        }
        finally
        {
            if (l_rset != null) l_rset.close();
            if (l_stmt != null) l_stmt.close();
        }
    }

    /**
     * Placeholders are bound from index 1 in list order, the order they were appended.
     */
    private void doUpdateFiles(StringBuffer p_sb, List<Integer> p_binds, Connection p_dbcon) throws java.sql.SQLException
    {
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(p_binds))
        {
            p_sb.append(") ");

            PreparedStatement l_stmt = p_dbcon.prepareStatement(p_sb.toString());

            for (int i = 1; i <= p_binds.size(); i++)
            {
                Integer l_fileId = p_binds.get(i - 1);
                l_stmt.setInt(i, l_fileId);
            }

            l_stmt.executeUpdate();
            l_stmt.close();
        }
    }

    /**
     * The offset rows are deleted because the sizes have just been recomputed. With no sub-tree
     * path, the rows of all files of the target server are deleted from both tables.
     */
    private void fixOffsets(java.sql.Connection p_dbcon) throws java.sql.SQLException
    {
        println("\t\tClearing Offset Tables... ", false);

        StringBuilder l_sql = new StringBuilder();
        l_sql.append("DELETE ");
        l_sql.append("FROM XYF_SIZE_OFFSET ");

        l_sql.append("WHERE EXISTS (");
        l_sql.append("   SELECT ");
        l_sql.append("   XF.FILE_ID ");
        l_sql.append("   FROM XYF_FILES XF ");
        l_sql.append("   INNER JOIN XYF_URLS XU ON XU.FILE_ID = XF.FILE_ID ");
        l_sql.append("   WHERE XU.VIRTUAL_SERVER = ").append(m_targetVirtualServer.getID());
        // Same sub-tree filter and bind order as the other queries: root path first, then the
        // escaped LIKE pattern.
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            l_sql.append("         AND (XU.FULL_PATH = ? OR XU.FULL_PATH LIKE ? ESCAPE '!') ");
        }
        l_sql.append("         AND XYF_SIZE_OFFSET.FILE_ID = XF.FILE_ID ");
        l_sql.append(")");

        PreparedStatement l_clearOffsetStmt = p_dbcon.prepareStatement(l_sql.toString());

        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            setUTF8String(1, l_clearOffsetStmt, m_subTreePath);
            setUTF8String(2, l_clearOffsetStmt, escapeStandardLikeString(m_subTreePath, '!') + "/%");
        }

        int l_affected = l_clearOffsetStmt.executeUpdate();
        l_clearOffsetStmt.close();
        // Each table's delete is committed on its own, so the first delete stays even if the
        // second fails.
        p_dbcon.commit();

        println("\t\t\tDeleted " + l_affected + " records from offset table", true);

        l_sql = new StringBuilder();
        l_sql.append("DELETE ");
        l_sql.append("FROM XYF_SIZE_OFFSET_COMMITTED ");

        l_sql.append("WHERE EXISTS (");
        l_sql.append("   SELECT ");
        l_sql.append("   XF.FILE_ID ");
        l_sql.append("   FROM XYF_FILES XF ");
        l_sql.append("   INNER JOIN XYF_URLS XU ON XU.FILE_ID = XF.FILE_ID ");
        l_sql.append("   WHERE XU.VIRTUAL_SERVER = ").append(m_targetVirtualServer.getID());
        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            l_sql.append("         AND (XU.FULL_PATH = ? OR XU.FULL_PATH LIKE ? ESCAPE '!') ");
        }
        l_sql.append("         AND XYF_SIZE_OFFSET_COMMITTED.FILE_ID = XF.FILE_ID ");
        l_sql.append(")");
        PreparedStatement l_clearOffsetComStmt = p_dbcon.prepareStatement(l_sql.toString());

        if (org.apache.commons.lang.StringUtils.isNotBlank(m_subTreePath))
        {
            setUTF8String(1, l_clearOffsetComStmt, m_subTreePath);
            setUTF8String(2, l_clearOffsetComStmt, escapeStandardLikeString(m_subTreePath, '!') + "/%");
        }

        l_affected = l_clearOffsetComStmt.executeUpdate();
        l_clearOffsetComStmt.close();
        p_dbcon.commit();

        println("\t\t\tDeleted " + l_affected + " records from offset committed table", true);

        println("\t\tDone.", false);
    }

    /**
     * Lines flagged as progress print only when m_showProgress is set; other lines always print.
     * Output goes through InstallerUtil when called from the installer, otherwise to standard
     * output.
     */
    private void println(String p_str, boolean p_isProgressStr)
    {
        if (!p_isProgressStr || (p_isProgressStr && m_showProgress))
        {
            if (m_calledFromInstaller) com.bridelin.installer.util.InstallerUtil.println(p_str);
            else System.out.println(p_str);
        }
    }

    /**
     * Same rules as println but without a line end, so a later println can finish the progress
     * line.
     */
    private void print(String p_str, boolean p_isProgressStr)
    {
        if (!p_isProgressStr || (p_isProgressStr && m_showProgress))
        {
            if (m_calledFromInstaller) com.bridelin.installer.util.InstallerUtil.print(p_str);
            else System.out.print(p_str);
        }
    }

    /**
     * Puts the escape character before '%', '_' and the escape character itself, so the path
     * matches literally in a LIKE with that ESCAPE. With '!', "a_b%" becomes "a!_b!%" and "x!y"
     * becomes "x!!y".
     */
    private String escapeStandardLikeString(String p_string, char p_escapeChar)
    {
        char[] l_chars = p_string.toCharArray();
        StringBuffer l_return = new StringBuffer();

        for (int i=0; i<l_chars.length; i++)
        {
            if (l_chars[i] == '%') l_return.append(p_escapeChar).append("%");
            else if (l_chars[i] == '_') l_return.append(p_escapeChar).append("_");
            else if (l_chars[i] == p_escapeChar) l_return.append(p_escapeChar).append(p_escapeChar);
            else l_return.append(l_chars[i]);
        }

        return l_return.toString();
    }

    /**
     * Appends a lower and an upper exclusive bound on the column as bind parameters 1 and 2.
     */
    private String getBatchingUpdate(String p_sql, com.bridelin.common.dbAbstract.IntColumn p_column)
    {
        StringBuffer l_sql = new StringBuffer(p_sql);
        l_sql.append(" AND ((").append(p_column.getName()).append(" > ? ");
        l_sql.append(") AND (").append(p_column.getName()).append(" < ? )) ");

        return l_sql.toString();
    }

    /**
     * Server whose rows are fixed; set by resetDirectorySizes and read by every step.
     */
    protected com.bridelin.common.api.VirtualServer    m_targetVirtualServer;
    /**
     * Empty means the whole server; otherwise a FULL_PATH that limits the work to that entry and
     * everything below it.
     */
    private String m_subTreePath = "";
    /**
     * When false, lines flagged as progress are not printed.
     */
    private boolean m_showProgress = true;
    private boolean m_calledFromInstaller;

    /**
     * Rows per directory page and width of each FILE_ID window in batchUpdate.
     */
    protected static final int BATCH_SIZE = 50000;

    /**
     * Registers this class's $Id string with ClassVersionCache when the class loads.
     */
    static
    {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/databases/Cleanup.java#34 $");
    }
}
