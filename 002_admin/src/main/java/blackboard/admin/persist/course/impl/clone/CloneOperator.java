/*
 * Defines the shared base for the operators that copy one course's data into another during a
 * clone, where subclasses supply the database translation, embedded-id translation and
 * content-directory translation steps. Operators built from a parent receive the same persistence
 * manager, version, id-map table and link-status map references, so old-to-new id mappings and
 * content-link results gathered by one operator are visible to the others. The init method must
 * run before any clone work, because the stored-procedure helpers, directory moves, key saving and
 * text parsing all read the source course, target course, session id and config it stores.
 * Database steps run stored procedures that take the source id, target id, commit frequency and
 * session id, optionally with a fifth value. File steps move translated folders on local disk and
 * in the private document store, and copy glossary and settings files.
 */
package blackboard.admin.persist.course.impl.clone;

import blackboard.admin.cxutil.CSFileCopyHandler;
import blackboard.admin.cxutil.CSFileCopyHandlerFactory;
import blackboard.admin.cxutil.CSResource;
import blackboard.admin.cxutil.CSResourceStatusMap;
import blackboard.admin.cxutil.CSResultSet;
import blackboard.admin.cxutil.CourseContentCopyUtil;
import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class CloneOperator
{
    public static final String SOS_PK2 = "1";
    /**
     * Table names used as keys into the shared id-map table; parseVTBEText passes the map stored
     * under BRIDELIN_ID_MAP to the content handler.
     */
    public static final String BRIDELIN_ID_MAP = "BRIDELIN_DATAVALUES";
    public static final String COURSE_CONTENTS_ID_MAP = "COURSE_CONTENTS";
    public static final String FILES_ID_MAP = "FILES";
    public static final String FORUM_ID_MAP = "FORUM_MAIN";
    public static final String BLOG_ID_MAP = "BLOGS";
    public static final String TAB_ID_MAP = "TAB";
    public static final String STAFFINFO_ID_MAP = "STAFFINFORMATION";
    public static final String ASSESSMENT_ID_MAP = "QTI_ASI_DATA";

    protected final BbPersistenceManager _pm;
    protected final AppVersion _appVersion;
    protected final BbDatabase _bbDatabase;
    /**
     * Table name to a map of old-to-new values; it is shared by reference with every operator
     * built from the same parent, and getDbBasedIdMap adds missing entries to it.
     */
    protected final Map<String, Map<String, String>> _dbBasedIdMap;
    /**
     * Read once at construction, so later changes to the log verbosity do not affect this
     * operator.
     */
    protected final boolean _bDebug;
    protected final CSResourceStatusMap _csLinkStatusMap;
    protected Course _srcSite;
    protected Course _tgtSite;
    protected CloneConfig _cfg;

    private CloneCallback _callback;
    protected String _sessionId;
    /**
     * Set to true by init and changed only through setInGoodState; the operator keeps no other
     * state about failures.
     */
    private boolean _inGoodState;


    public CloneOperator(AdminCourseCloneOperator parentOperator)
    {
        // Passes the parent's references, not copies, so this operator and its parent write to the
        // same id maps and link-status map.
        this(parentOperator._pm, parentOperator._appVersion, parentOperator._dbBasedIdMap, parentOperator._csLinkStatusMap);
    }

    public CloneOperator(BbPersistenceManager pm, AppVersion appVersion, Map<String, Map<String, String>> dbBasedIdMap, CSResourceStatusMap csLinkStatusMap)
    {
        _pm = pm;
        _appVersion = appVersion;
        _bbDatabase = pm.getContainer().getBbDatabase();
        _dbBasedIdMap = dbBasedIdMap;
        _bDebug = LogServiceFactory.getInstance().getVerbosityLevel() == LogService.Verbosity.DEBUG;
        _csLinkStatusMap = csLinkStatusMap;
    }


    /**
     * Must be called before any clone step; cfg must be non-null because its callback is read
     * here, and the good-state flag is reset to true on each call.
     */
    protected void init(Course src, Course tgt, String sessionId,
            CloneConfig cfg)
    {
        _srcSite = src;
        _tgtSite = tgt;
        _sessionId = sessionId;
        _cfg = cfg;
        _callback = cfg.getCallback();
        _inGoodState= true;
    }

    public CloneConfig getCloneConfig()
    {
        return _cfg;
    }

    public Course getSourceCourse()
    {
        return _srcSite;
    }

    public Course getTargetCourse()
    {
        return _tgtSite;
    }

    public String getSessionId()
    {
        return _sessionId;
    }

    public abstract void doDatabaseTranslation()
            throws Exception;

    public abstract void doEmbeddedDatabaseIdTranslation()
        throws Exception;


    public String getDirectoryTranslation(String dir, String tableId)
    {
        // Uses getDbBasedIdMap, so asking for an unknown tableId stores and uses a new empty map
        // rather than failing.
        Map<String, String> tmp = getDbBasedIdMap(tableId);
        return CourseContentCopyUtil.resolveTextBasedMapping(tmp, dir);
    }

    public abstract String getDirectoryTranslation(String paramString);

    public abstract void doContentDirectoryTranslation()
            throws Exception;

    protected void doCallbackSegment(CloneCallback.Stage stage, String msg, long interval)
    {
        // The stage is logged at debug level even when no callback is configured; the callback, if
        // present, then receives the same stage, message and interval.
        LogServiceFactory.getInstance().logDebug(StageReport.logStage(stage, msg, interval));

        if (_callback == null)
        {
            return;
        }

        _callback.callback(stage, msg, interval);
    }

    /**
     * Any changes made to this method should also be made in the method
     * executeCloneProcedure(String procedureName, int commitFrequency, String withProtectedCartridge).
     *
     * @param procedureName
     * @param commitFrequency
     * @throws SQLException
     * @throws ConnectionNotAvailableException
     */
    protected void executeCloneProcedure(String procedureName, int commitFrequency)
            throws SQLException, ConnectionNotAvailableException
    {
        // Both variables start as null so the finally block can run when getting the connection or
        // preparing the call throws before they are assigned.
        CallableStatement stmt = null;
        Connection con = null;
        try
        {
            con = _bbDatabase.getConnectionManager().getConnection();
            stmt = CloneQuery.getCloneQuery(procedureName, con);
            // Binds the source course id, target course id, commit frequency and session id to
            // positions one to four, matching the four placeholders of the call built above.
            CloneQuery.marshallParams(_srcSite, _tgtSite, _sessionId, commitFrequency, stmt);
            stmt.execute();
        } catch (SQLException sqe)
        {
            // Logged as fatal and rethrown unchanged, so the caller still sees the SQLException
            // after the statement is closed and the connection released.
            LogServiceFactory.getInstance().logFatal("Stored Procedure " + procedureName + " failed execution", sqe);
            throw sqe;
        } finally
        {
            // The statement is closed before its connection is returned to the pool; both calls
            // run whether execution succeeded or not.
            DbUtil.close(stmt);
            _bbDatabase.getConnectionManager().releaseConnection(con);
        }
    }

    /**
     * Same flow as executeCloneProcedure but with a five-placeholder call whose fifth value is
     * bound as the string Y or N from bVal; bVal must be non-null because it is unboxed before the
     * connection work starts.
     */
    protected void executeCloneProcedureForGb(String procedureName, int commitFrequency, Boolean bVal)
        throws SQLException, ConnectionNotAvailableException
    {
        CallableStatement stmt = null;
        Connection con = null;
        try
        {
            con = _bbDatabase.getConnectionManager().getConnection();
            stmt = CloneQuery.getCloneQuery(procedureName, con, bVal.booleanValue());
            CloneQuery.marshallParams(_srcSite, _tgtSite, _sessionId, commitFrequency, stmt, bVal.booleanValue());
            stmt.execute();
        } catch (SQLException sqe)
        {
            LogServiceFactory.getInstance().logError("GB Stored Procedure " + procedureName + " failed execution", sqe);
            throw sqe;
        } finally
        {
            DbUtil.close(stmt);
            _bbDatabase.getConnectionManager().releaseConnection(con);
        }
    }

    /**
     * Executes a clone stored procedure, passing withProtectedCartridge as an additional
     * parameter. Any changes made to this method should also be made in the method
     * executeCloneProcedure(String procedureName, int commitFrequency).
     *
     * @param procedureName
     * @param commitFrequency
     * @param withProtectedCartridge
     * @throws SQLException
     * @throws ConnectionNotAvailableException
     */
    protected void executeCloneProcedure(String procedureName, int commitFrequency, String withProtectedCartridge)
            throws SQLException, ConnectionNotAvailableException
    {
        CallableStatement stmt = null;
        Connection con = null;
        try
        {
            con = _bbDatabase.getConnectionManager().getConnection();
            // The statement has five placeholders, and the fifth is bound to
            // withProtectedCartridge as a string after the same four values as the four-parameter
            // variant.
            stmt = CloneQuery.getCloneQuery(procedureName, con, withProtectedCartridge);
            CloneQuery.marshallParams(_srcSite, _tgtSite, _sessionId, commitFrequency, stmt, withProtectedCartridge);
            stmt.execute();
        } catch (SQLException sqe)
        {
            LogServiceFactory.getInstance().logError("Stored Procedure " + procedureName + " failed execution", sqe);
            throw sqe;
        } finally
        {
            DbUtil.close(stmt);
            _bbDatabase.getConnectionManager().releaseConnection(con);
        }
    }

    protected void doDirectoryPathTranslation(String strDirectory)
        throws Exception
    {
        File sourceDir = new File(strDirectory);

        // Local moves run only when the folder exists on this machine's disk, while the
        // private-store pass always runs and handles a missing folder on its own.
        if (sourceDir.exists())
        {
            doLocalDirectoryPathTranslation(strDirectory);
        }

        doPrivateDirectoryPathTranslation(strDirectory);
    }

    /**
     * Translate the cloned content directory when the folder is on local
     * filesystem.
     */
    protected void doLocalDirectoryPathTranslation(String strDirectory)
        throws Exception
    {
        File sourceDir = new File(strDirectory);
        String[] straAllFiles = FileUtil.getDirectoryListing(sourceDir);

        // A null or empty listing means nothing was cloned into this folder, so no moves are
        // attempted.
        if ((straAllFiles == null) || (straAllFiles.length == 0))
        {
            return;
        }

        for (int i = 0; i < straAllFiles.length; i++)
        {
            // Entries are moved only when the same path under the source course exists; for
            // example a target path containing TGT101 is checked as the same path with SRC101 in
            // its place.
            if (!existsInTarget(straAllFiles[i]))
            {
                continue;
            }

            File dir = new File(straAllFiles[i]);

            if (dir.isDirectory())
            {
                // Only directories are moved, to the path given by the subclass's translation;
                // plain files stay where they are.
                String strDestinationDir = getDirectoryTranslation(dir.getPath());
                FileUtil.moveDirectory(dir, new File(strDestinationDir));
            }
        }
    }

    /**
     * Translate the cloned content directory when the folder is not on local
     * filesystem.
     */
    protected void doPrivateDirectoryPathTranslation(String strDirectory)
    {
        File sourceDir = new File(strDirectory);
        // The store is addressed by a link relative to the target course, built from the same
        // absolute folder path used on local disk.
        String link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), sourceDir);

        PrivateDocumentManager pMgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
        ResourceFolder folder = null;
        List<String> strAllFiles = null;

        try
        {
            folder = pMgr.loadFolder(_tgtSite, link);
            strAllFiles = folder.getDirectoryListing();
        } catch (KeyNotFoundException knf)
        {
            // ignore
            return;
        } catch (PersistenceException pe)
        {
            // After a load failure strAllFiles is still null, so the empty check below returns
            // from the method.
            LogServiceFactory.getInstance().logDebug("Failed loading resource listing.", pe);
        }

        if ((strAllFiles == null) || (strAllFiles.isEmpty()))
        {
            return;
        }

        for (String strResource : strAllFiles)
        {
            // Recomputed for each entry so that the warning logged in the catch block names the
            // resource that failed.
            link = LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strResource));

            try
            {
                Resource resource = pMgr.loadResource(_tgtSite, link);

                // Only folders are translated; files move along with their parent folder.
                if (resource.getType() == Resource.Type.FILE)
                {
                    continue;
                }

                String strDestinationDir = getDirectoryTranslation(strResource);

                // The dest dir is not translated from src dir name to tgt dir name
                if (StringUtil.isEqual(strDestinationDir, strResource))
                {
                    handleContentNotTranslated(strDestinationDir);
                    continue;
                }

                // Both paths are turned back into course-relative links because the store moves
                // resources by link, not by file path.
                pMgr.moveResources(_tgtSite, LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strResource)),
                        LocationUtil.getRelativeLink(_tgtSite.getCourseId(), new File(strDestinationDir)));
            } catch (Exception exc)
            {
                // A failure on one resource is logged as a warning and the loop goes on with the
                // next one, so one bad entry does not stop the other moves.
                LogServiceFactory.getInstance().logWarning("Could not move resource:" + link, exc);
            }
        }
    }

    /**
     * Called when the translation returns the same path, meaning no mapping applied; the base
     * version does nothing.
     */
    protected void handleContentNotTranslated(String strDestinationDir)
    {
    	// to be overridden for special handling if needed.
	}

	protected boolean existsInTarget(String strPath)
    {
        // Swaps the target course id for the source course id, so despite its name this checks
        // that the matching source path exists on disk.
        String origPath = StringUtil.replace(strPath, _tgtSite.getCourseId(), _srcSite.getCourseId());
        File origFile = new File(origPath);
        return origFile.exists();
    }

    /**
     * Copies files from the top level of in to out: the glossary file is merged when the glossary
     * area is included, and every other file is copied when the settings area is included;
     * subfolders are skipped.
     */
    protected static void copyCourseGlossaryAndSettings(File in, File out, CloneConfig cfg) throws IOException,
            InitializationException
    {
        // A missing source folder is not an error; there is simply nothing to copy.
        if (!in.exists())
        {
            return;
        }

        // Throws only when the target folder is missing and cannot be created; an existing folder
        // is reused.
        if ((!out.exists()) && (!out.mkdirs()))
        {
            throw new IOException("Could not create folders :" + out.getAbsolutePath());
        }

        String[] fileList = in.list();

        if (fileList.length == 0)
        {
            return;
        }

        for (String element : fileList)
        {
            File srcFile = new File(in, element);
            if ((!srcFile.exists()) || (srcFile.isDirectory()))
            {
                continue;
            }

            // The file name is compared without regard to case.
            if (element.equalsIgnoreCase("glossary.properties"))
            {
                if (cfg.isAreaIncluded(CloneConfig.Area.GLOSSARY))
                {
                    // Merges rather than replaces, keeping target-only keys: with target a=1, b=2
                    // and source b=3 the written file holds a=1 and b=3.
                    Properties tgt = new Properties();
                    File tgtFile = new File(out, element);

                    // create file if it does not exist.
                    FileUtil.createNewFile(tgtFile, true);

                    // first populate
                    FileUtil.addPropertiesFromFile(tgt, tgtFile, true);

                    // then override with the values from the source.
                    FileUtil.addPropertiesFromFile(tgt, srcFile, true);

                    FileUtil.writePropertyFile(tgtFile, tgt);
                }
            } else if (cfg.isAreaIncluded(CloneConfig.Area.SETTING))
            {
                FileUtil.copyFile(srcFile, new File(out, element));
            }
        }
    }


    /**
     * Builds JDBC call escapes and binds their values; each getCloneQuery variant must be paired
     * with the marshallParams variant that sets the same number of parameters.
     */
    static class CloneQuery
    {
        public static CallableStatement getCloneQuery(String procedureName, Connection con)
                throws SQLException
        {
            StringBuilder sqlStmt = new StringBuilder();

            // For procedure p this yields "{ call p ( ?, ?, ?, ? ) } ", a JDBC call escape with
            // four input placeholders.
            sqlStmt.append("{ call " + procedureName);
            sqlStmt.append(" ( ?, ?, ?, ? ) } ");

            return con.prepareCall(sqlStmt.toString());

        }

        /**
         * Gets a callable statement with a fifth parameter for the protected cartridge value.
         */
        public static CallableStatement getCloneQuery(String procedureName, Connection con, String withProtectedCartridge)
            throws SQLException
        {
            StringBuilder sqlStmt = new StringBuilder();
            sqlStmt.append("{ call " + procedureName);
            sqlStmt.append(" ( ?, ?, ?, ?, ? ) } ");
            return con.prepareCall(sqlStmt.toString());
        }

        /**
         * Gets a callable statement with a fifth parameter for a boolean flag.
         */
        public static CallableStatement getCloneQuery(String procedureName, Connection con, boolean enabled)
            throws SQLException
        {
            StringBuilder sqlStmt = new StringBuilder();
            sqlStmt.append("{ call " + procedureName);
            sqlStmt.append(" ( ?, ?, ?, ?, ? ) } ");
            return con.prepareCall(sqlStmt.toString());
        }

        public static void marshallParams(Course srcCourse, Course tgtCourse, String sessionId, int commitFrequency,
                CallableStatement stmt)
            throws SQLException
        {
            // The fixed order is source id, target id, commit frequency, session id, and the
            // stored procedure must expect its parameters in this order.
            Bb5Util.setId(stmt, 1, srcCourse.getId());
            Bb5Util.setId(stmt, 2, tgtCourse.getId());

            stmt.setInt(3, commitFrequency);

            stmt.setString(4, sessionId);
        }

        public static void marshallParams(Course srcCourse, Course tgtCourse, String sessionId, int commitFrequency,
                CallableStatement stmt,
                String withProtectedCartridge)
            throws SQLException
        {
            Bb5Util.setId(stmt, 1, srcCourse.getId());
            Bb5Util.setId(stmt, 2, tgtCourse.getId());

            stmt.setInt(3, commitFrequency);

            stmt.setString(4, sessionId);

            stmt.setString(5, withProtectedCartridge);
        }

        public static void marshallParams(Course srcCourse, Course tgtCourse, String sessionId, int commitFrequency,
                CallableStatement stmt,
                boolean enabled)
            throws SQLException
        {
            Bb5Util.setId(stmt, 1, srcCourse.getId());
            Bb5Util.setId(stmt, 2, tgtCourse.getId());

            stmt.setInt(3, commitFrequency);

            stmt.setString(4, sessionId);

            // The flag reaches the procedure as the one-character string Y or N, not as a SQL
            // boolean.
            stmt.setString(5, enabled ? "Y" : "N");
        }
    }

    /**
     * Returns null for a null or empty list; otherwise it appends an IN clause with one
     * placeholder per id, using " where " and " pk1 " when the keyword or column is empty.
     */
    protected String getSqlForSelectList(String selectClause, Collection<String> idList, String whereClauseKeyword,
            String idColumnName)
    {
        String strSql = null;
        if (idList != null && !idList.isEmpty())
        {
            StringBuilder sql = new StringBuilder();
            sql.append(selectClause);
            String keyWord = StringUtil.isEmpty(whereClauseKeyword) ? " where " : whereClauseKeyword;
            String idColumn = StringUtil.isEmpty(idColumnName) ? " pk1 " : idColumnName;
            sql.append(keyWord + idColumn + " in ( ");
            for (int i = 0; i < idList.size(); i++)
            {
                sql.append("?, ");
            }
            // Turns the last comma into the closing parenthesis: for three ids the tail "in ( ?,
            // ?, ?, " becomes "in ( ?, ?, ?) ".
            sql.replace(sql.lastIndexOf(","), sql.lastIndexOf(",") + 1, ")");
            strSql = sql.toString();
        }
        return strSql;
    }

    protected List<PreparedStatement> prepareStatement(String selectClause, Collection<String> idList,
            DataType datatype, Connection con, CloneConfig config) throws PersistenceException, SQLException
    {
        return prepareStatement(selectClause, idList, datatype, con, config, null, null);
    }

    protected List<PreparedStatement> prepareStatement(String selectClause, Collection<String> idList,
            DataType datatype, Connection con, CloneConfig config, String whereClauseKeyword, String idColumnName)
            throws PersistenceException, SQLException
    {
        // create multiple statements if the IN clause has more IDs than the
        // transaction count or the database's IN expression limit
        int transactionCount = config.getMaximumTransactionCount();
        // Each statement holds at most the smaller of the configured transaction count and the
        // database's IN-list limit, so one statement never passes more ids than the database
        // accepts.
        int inExpressionParameterLimit = _bbDatabase.getType().getDML().getDefaultInExpressionParameterLimit();
        transactionCount = config.getMaximumTransactionCount() <= inExpressionParameterLimit ? config
                .getMaximumTransactionCount() : inExpressionParameterLimit;
        // Stays empty for a null or empty id list, so callers get an empty list and never null.
        List<PreparedStatement> stmtList = new ArrayList();
        if (null != idList && !idList.isEmpty())
        {
            List<String> allIdList = new ArrayList<String>(idList);
            for (int startIndex = 0; startIndex < allIdList.size();)
            {
                // Get the last index of the list
                int endIndex = (startIndex + transactionCount) <= allIdList.size() ? (startIndex + transactionCount)
                        : allIdList.size();
                List<String> currentIdList = allIdList.subList(startIndex, endIndex);
                // place question marks for all the IDs in the current sub-list
                String sql = getSqlForSelectList(selectClause, currentIdList, whereClauseKeyword, idColumnName);
                PreparedStatement stmt = con.prepareStatement(sql);
                int bindIndex = 1;
                for (String strId : currentIdList)
                {
                    // Each string id is turned into a typed Id of the given data type before
                    // binding, so the strings must be valid ids for that type.
                    Id id = Id.generateId(datatype, strId);
                    Bb5Util.setId(stmt, bindIndex++, id);
                }

                // The statements are returned still open; the caller must execute and close each
                // one.
                stmtList.add(stmt);
                // increment start index to the list
                startIndex = endIndex;
            }
        }
        return stmtList;
    }

    public void addCsLinkStatus(CSResultSet resultSet)
    {
        // Results with no link-status data are skipped, as are calls made when no map is present.
        if (null != _csLinkStatusMap && null != resultSet && resultSet.hasLinkStatusData())
        {
            _csLinkStatusMap.addCsLinkStatus(resultSet);
        }
    }

    public List<CSResource> getCsLinkStatusList(CSResource.CSStatus status)
    {
        // Returns null rather than an empty list when this operator has no link-status map.
        if (null == _csLinkStatusMap) 
            return null;
        return _csLinkStatusMap.getCsLinkStatusList(status);
    }
    
    public Map<String, String> getDbBasedIdMap(String tableName)
    {
        // Creates and stores an empty map on first use, so later calls for the same table,
        // including calls from other operators sharing the table, get that same instance.
        Map<String, String> map = (Map)_dbBasedIdMap.get(tableName);
        if (null == map) {
            map = new HashMap();
            _dbBasedIdMap.put(tableName, map);
        }
        return map;
    }
    
    public String parseVTBEText(String vtbeStr, CSResultSet resultSet) throws Exception{
        CSFileCopyHandler csFileHandler = CSFileCopyHandlerFactory.getInstance();
        // Passes the source home and content directories, both courses, the area-copy flag, the
        // shared BRIDELIN_DATAVALUES map, the result set and excluded folder ids from the config,
        // so init must have run first.
        return csFileHandler.parseVTBEText(vtbeStr, _cfg.getSrcHomeDir(), _cfg
                    .getCsDir(), _tgtSite, _srcSite, _cfg.shouldCopyCSItemByArea(), getDbBasedIdMap(CloneOperator.BRIDELIN_ID_MAP), 
                    resultSet, true, _cfg.isFromAdminPanel(), _cfg.getExcludedCsFolderIds());
    }    
    
    protected void saveNewKey(String tableName, Id oldId, Id newId)
    	throws Exception
    {
    	// With no session id there is nothing to tie the mapping to, so no row is saved.
    	if (_sessionId == null) 
    	{
    		return;
    	}
		SaveNewKeyQuery qry = new SaveNewKeyQuery(tableName, oldId, newId);
		qry.run();
    }
    
    public boolean isInGoodState() {
    	return _inGoodState; 
    }

    public void setInGoodState(boolean inGoodState) {
    	_inGoodState = inGoodState;
    }
    
	/**
	 * A non-static inner class, so it reads the outer operator's current session id when its
	 * parameters are bound.
	 */
	private class SaveNewKeyQuery extends StoredProcedureQuery
    {
    	private final String _tableName;
    	private final Id _oldId;
    	private final Id _newId;
		public SaveNewKeyQuery(String tableName, Id oldId, Id newId)
		{
			super("save_new_key");
			_tableName = tableName;
			_oldId = oldId;
			_newId = newId;
			addInputParameter("p_table_name");
			addInputParameter("p_old_pk1");
			addInputParameter("p_session_id");
			addInputParameter("p_new_pk1");
		}

		@Override
		protected void marshallParams(CallableStatement stmt)
				throws SQLException 
		{
			// Each position is looked up by the parameter name registered in the constructor, so
			// the names here must match those added there.
			DbUtil.setString(stmt, getColumnPosition("p_table_name"), _tableName);
			Bb5Util.setId(stmt, getColumnPosition("p_old_pk1"), _oldId);
			DbUtil.setString(stmt, getColumnPosition("p_session_id"), _sessionId);
			Bb5Util.setId(stmt, getColumnPosition("p_new_pk1"), _newId);
		}
    }
}
