package com.bridelin.storageServer.classification;

import com.bridelin.common.ArrayUtil;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.classification.ClassificationManager;
import com.bridelin.storageServer.api.classification.ClassificationPermissionsException;
import com.bridelin.storageServer.api.classification.ExpiredEntriesReport;
import com.bridelin.storageServer.api.classification.ExpiredEntriesReportHeaderNotLockedException;
import com.bridelin.storageServer.api.classification.ExpiredEntriesReportNotCompleteException;
import com.bridelin.storageServer.api.classification.ExpiredEntry;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.classification.sql.ExpiredEntriesReportSql;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * @see ExpiredEntriesReport
 */
public class ExpiredEntriesReportImpl implements ExpiredEntriesReport {
    //////////////////////////////////////////////////////////////////////////
    //         Constructors and Public ExpiredEntriesReport Methods
    //////////////////////////////////////////////////////////////////////////
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#getExpiredEntries()
	 */
	public ExpiredEntry[] getExpiredEntries() throws BridelinException {
		// A completed report with no entries in memory is reloaded from the database. A completed
		// report that really has zero entries therefore queries the database on every call, and an
		// incomplete one returns whatever array it was built with.
		if (hasCompleted() && (m_entries == null || m_entries.length == 0)) {
			m_entries = populateEntriesFromDB();
		}
		return m_entries;
	}
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#getStatus()
	 */
	public int getStatus() {
		return m_status;
	}
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#getReportPath()
	 */
	public String getReportPath() {
		return m_reportPath;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#getVirtualServer()
	 */
	public VirtualServer getVirtualServer() {
		return m_vServer;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#getExpiryTimestamp()
	 */
	public Timestamp getExpiryTimestamp() {
		return m_reportExpiryDate;
	}
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#hasCompleted()
	 */
	public boolean hasCompleted() {
		// Any status of 11 or higher counts as completed, so a report marked 12 by the purge step
		// is still complete here.
		if (m_status >= 11) {
			return true;
		} else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.classification.ExpiredEntriesReport#purgeExpiredEntries(com.bridelin.security.api.Context)
	 */
	public void purgeExpiredEntries(Context p_context) throws BridelinException {       
		// The permission check comes before the status check in internalPurgeExpiredEntries. A
		// user without the ability gets a permissions error even for an unfinished report.
		if(!hasAbility(ClassificationManager.ABILITY_TO_PURGE_EXPIRED_ENTRIES_NAME, getVirtualServer(), p_context)) {
			throw new ClassificationPermissionsException("ExpiredEntriesReport.prugeExpiredEntries():100 User Does Not Have permission to purge the ExpiredEntries for this report.", p_context);
		}
		
		internalPurgeExpiredEntries(p_context);
	}
	
	
	//////////////////////////////////////////////////////////////////////////
    //         ClassificationManager-internal Methods
    //////////////////////////////////////////////////////////////////////////
	
	/**
     * Generates a new expired entry report based on directory at path p_fromPath.
     * The report header is stored in the database and a thread is started to
     * gather the report's entries; the returned report is not yet complete.
     * 
     * @param p_fromPath Directory from which the hierarchy will be searched.
     * @param p_expiryTimestamp Timestamp the entries' expiry dates are compared against.
     * @return an incomplete report that is being gathered.
     */
	public static ExpiredEntriesReport internalGenerateExpiredEntriesReport(String p_fromPath, 
		Timestamp p_expiryTimestamp, VirtualServer p_vServer, Context p_context) 
		throws StorageServerException {
		ExpiredEntriesReportImpl l_report =  null;
		int l_reportID = -1;
		// A null timestamp is rejected before any connection is borrowed or sequence value drawn.
		if (p_expiryTimestamp == null) {
			throw new NullPointerException("ExpiredEntriesReportImpl:134 - p_expiryTimestamp cannot be null.");
		}
		JDBCConnection l_jdbcCon = null;
		try {
			try {
				// The header is created and committed on this borrowed connection before the
				// report object exists or its gathering thread starts. If the thread fails to
				// start, the committed header remains.
				l_jdbcCon = JDBCConnectionPool.borrowBaseConnection();
				// Look up the sql class for creating reports from the connection:
				ExpiredEntriesReportSql l_eerSql = 
					(ExpiredEntriesReportSql)l_jdbcCon.sqlClassLookup(m_className);
				// Get the ID for this report:
				l_reportID = SequenceGenerator.getNextval("xy_expired_entries");
				// Create the new report with that ID:
				l_eerSql.createNewReportHeader(l_jdbcCon, l_reportID, p_fromPath, 
					p_vServer.getID(), p_expiryTimestamp);
				// Commit the new report header:
				l_jdbcCon.commit();
				// This object's entries are populated from the database:
				ExpiredEntry[] l_entries = new ExpiredEntry[0];
				// Construct the new object
				l_report = new ExpiredEntriesReportImpl(l_reportID, p_fromPath, 
					p_vServer, l_entries, 
					10, p_expiryTimestamp);
				// Start running the new report:
				ExpiredEntriesReportThread.startRunning(l_report, p_context.getContextUser());
			} finally {
				// The borrowed connection always goes back to the pool, whether the header was
				// created or an exception was thrown.
				if (l_jdbcCon != null) {
					JDBCConnectionPool.returnConnection(l_jdbcCon);
					l_jdbcCon = null;
				}
			}
			return l_report;
		} catch(Exception l_e) {
			// StorageServerException passes through unchanged. Any other exception, including the
			// NullPointerException for a missing timestamp, is wrapped in a
			// StorageServerException.
			if (l_e instanceof StorageServerException) {
				throw (StorageServerException)l_e;
			} else {
				throw new StorageServerException("ExpiredEntriesReport.internalGenerateExpiredEntriesReport():193", l_e, p_context);
			}
		}
	}
	
	/**
     * Purges the specified report from the Bridelin tables.
     * 
     * @param p_report The report to be purged from the Bridelin tables.
     * @param p_context Context for current user.
     */
	public static void internalPurgeExpiredEntriesReport(ExpiredEntriesReport p_report, Context p_context) 
		throws StorageServerException {
		// The purge runs on the context's own connection. It is neither borrowed, returned nor
		// committed here, so the caller's transaction decides whether the purge takes effect.
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		try {
			ExpiredEntriesReportSql l_eerSql = 
				(ExpiredEntriesReportSql)l_dbcon.sqlClassLookup(m_className);
			l_eerSql.purgeReport(l_dbcon, ((ExpiredEntriesReportImpl)p_report).getID(), 
				p_report.getVirtualServer().getID());
		} catch (Exception l_e) {
			if (l_e instanceof StorageServerException) {
				throw (StorageServerException)l_e;
			} else {
				throw new StorageServerException("ExpiredEntriesReport.internalPurgeExpiredEntriesReport():219", l_e, p_context);
			}
		}
	}

	/**
     * Fetches all existing reports from the Bridelin database. The reports
     * returned are incomplete in that they do not have a list of existing
     * entries, only basic information about the report.
     * 
     * @param p_vServer VirtualServer from which the reports will be fetched.
     * @param p_context Context for current user.
     * @return Reports found in the Bridelin database, or null if there are none.
     */
	public static ExpiredEntriesReport[] internalGetAllExpiredEntriesReports(
		VirtualServer p_vServer, Context p_context) throws StorageServerException {
		ExpiredEntriesReport[] l_reports = null;
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		JDBCResultSetWrapper l_jdbcRset = null;
		try {
			try {
				ExpiredEntriesReportSql l_eerSql = 
					(ExpiredEntriesReportSql)l_dbcon.sqlClassLookup(m_className);
				l_jdbcRset = l_eerSql.getAllReportHeaders(l_dbcon, p_vServer.getID());
				while (l_jdbcRset.next()) {
					// The array is created only when a first row arrives. No headers for the
					// virtual server gives null rather than an empty array.
					if (l_reports == null) {
						l_reports = new ExpiredEntriesReport[0];
					}
					int l_reportID = l_jdbcRset.getInt(1);
					String l_dirFullPath = l_jdbcRset.getString(2);
					int l_statusCode = l_jdbcRset.getInt(3);
					// In this result set, column 1 is the ID, 2 the path, 3 the status and 5 the
					// expiry, and column 4 is not read. The single-header query below has no ID
					// column, so its indexes are one lower.
					Timestamp l_reportExpiryDate = l_jdbcRset.getTimestamp(5);
					ExpiredEntry[] l_entries = new ExpiredEntry[0];
					// Headers are built with no entries. getExpiredEntries loads them later, once
					// the status is 11 or higher.
					ExpiredEntriesReport l_foundReport = new ExpiredEntriesReportImpl(l_reportID, l_dirFullPath, p_vServer, l_entries, l_statusCode, l_reportExpiryDate);
					l_reports = ArrayUtil.add(l_reports, l_foundReport);
				}
				l_jdbcRset.close();
				l_jdbcRset = null;
			} finally {
				if (l_jdbcRset != null) {
					l_jdbcRset.close();
					l_jdbcRset = null;
				}
			}
			return l_reports;
		} catch (Exception l_e) {
			if (l_e instanceof StorageServerException) {
				throw (StorageServerException)l_e;
			} else {
				throw new StorageServerException("ExpiredEntriesReport.internalGetAllExpiredEntriesReports():243", l_e, p_context);
			}
		}
	}

	/**
     * @return The ID associated with this report by Bridelin
     */
	public int getID() {
		return m_reportID;
	}
	
	/**
     * Fetches the report with the specified report ID from the Bridelin database
     * whose data will be constrained by the specified virtual server.
     * 
     * @param p_reportID ID of the report to be fetched.
     * @param p_vServer VirtualServer from which the report will be fetched.
     * @param p_context Context for current user.
     * @return Report from Bridelin database
     */
	public static ExpiredEntriesReport internalGetExpiredEntriesReport(int p_reportID, 
		VirtualServer p_vServer, Context p_context) throws StorageServerException {
		// This stays null when no header row matches the ID, and null is then returned.
		ExpiredEntriesReport l_report = null;
		JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
		JDBCResultSetWrapper l_jdbcRset = null;
		try {
			try {
				ExpiredEntriesReportSql l_eerSql = 
					(ExpiredEntriesReportSql)l_dbcon.sqlClassLookup(m_className);
				l_jdbcRset = l_eerSql.getReportHeader(l_dbcon, p_reportID);
				String l_dirFullPath = null;
				int l_statusCode = -1;
				ExpiredEntry[] l_entries = new ExpiredEntry[0];		
				Timestamp l_reportExpiryDate = null;
				boolean l_doesReportExist = false;
				if (l_jdbcRset.next()) {
					l_dirFullPath = l_jdbcRset.getString(1);
					l_statusCode = l_jdbcRset.getInt(2);
					l_reportExpiryDate = l_jdbcRset.getTimestamp(4);
					l_doesReportExist = true;
				}			
				// The header result set is closed and cleared before the variable is reused for
				// the entries query, so the finally block closes only the one still open.
				l_jdbcRset.close();
				l_jdbcRset = null;
				if (l_doesReportExist) {
					// Only fetch any entries if the report has completed.
					if (l_statusCode >= 11) {
						// Entries are read only for a completed report, meaning a status of 11 or
						// higher. An unfinished report gets an empty array.
						l_jdbcRset = l_eerSql.getReportEntries(l_dbcon, p_reportID);
						while (l_jdbcRset.next()) {
							String l_entryPath = l_jdbcRset.getString(1);
							int l_entryStatus = l_jdbcRset.getInt(2);
							String l_message = l_jdbcRset.getString(3);
							ExpiredEntry l_newEntry = 
								new ExpiredEntryImpl(l_entryPath, 
									p_vServer.getID(), l_entryStatus, l_message);
							l_entries = 
								ArrayUtil.add(l_entries, l_newEntry);
						}
					}
					l_report = new 
						ExpiredEntriesReportImpl(p_reportID, l_dirFullPath, 
							p_vServer, l_entries, l_statusCode, l_reportExpiryDate); 		
				}	
			} finally {
				if (l_jdbcRset != null) {
					l_jdbcRset.close();
					l_jdbcRset = null;
				}
			}
			return l_report;
		} catch (Exception l_e) {
			if (l_e instanceof StorageServerException) {
				throw (StorageServerException)l_e;
			} else {
				throw new StorageServerException("ExpiredEntriesReport.internalGetExpiredEntriesReport():219", l_e, p_context);
			}
		}
	}
	
	/** 
	 * Sets the status of this report. For internal use only.
	 * @param p_status What to make the report's status.
	 */
	protected void setStatus(int p_status) {
		m_status = p_status;
	}
	
	/** 
	 * Sets the entries of this report. For internal use only.
	 * @param p_entries The new entries.
	 */
	protected void setEntries(ExpiredEntry[] p_entries) {
		m_entries = p_entries;
	}
	
	/**
	 * This builds a DASL basicsearch request over the whole tree below p_fromPath, matching
	 * entries that expire before p_expiryTimestamp and are not marked permanent.
	 */
	protected static String createXMLSearchStatement(String p_fromPath, Timestamp p_expiryTimestamp, VirtualServer p_vServer, 
		Context p_context) throws Exception {
		// Without an expiry timestamp there is nothing to compare against,
		// so return a blank statement:
		if (p_expiryTimestamp == null) {
			// A null timestamp yields an empty string, not a query, so callers must handle empty
			// input.
			return "";
		}
		String l_path = getFullWebdavURL(p_fromPath, p_vServer, p_context);
		// Select anything that expires before p_expiryTimestamp and is not permanent.
		StringBuffer l_expirationLessThanBuffer = new StringBuffer();
		l_expirationLessThanBuffer.append("<D:lt>\n");
		l_expirationLessThanBuffer.append("  <D:prop><R:");
		l_expirationLessThanBuffer.append("XY_RETENTION_EXPIRATION_PROPERTY");
		l_expirationLessThanBuffer.append("/></D:prop>\n");
		l_expirationLessThanBuffer.append("  <D:literal>");
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, and that string is
		// compared as the literal.
		l_expirationLessThanBuffer.append(p_expiryTimestamp.toString());
		l_expirationLessThanBuffer.append("</D:literal>\n");
		l_expirationLessThanBuffer.append("</D:lt>\n");
		StringBuffer l_permanentNotEqualsBuffer = new StringBuffer();
		// An entry counts as non-permanent if its permanent flag is not "true" or is not defined
		// at all, so entries without the flag are included.
		l_permanentNotEqualsBuffer.append("<D:or>\n");
		l_permanentNotEqualsBuffer.append("  <D:not><D:eq>\n");
		l_permanentNotEqualsBuffer.append("    <D:prop><R:");
		l_permanentNotEqualsBuffer.append("XY_RETENTION_PERMANENT_FLAG_PROPERTY");
		l_permanentNotEqualsBuffer.append("/></D:prop>\n");
		l_permanentNotEqualsBuffer.append("    <D:literal>true</D:literal>\n");
		l_permanentNotEqualsBuffer.append("  </D:eq></D:not>\n");
		l_permanentNotEqualsBuffer.append("  <D:not><D:isdefined>\n");
		l_permanentNotEqualsBuffer.append("    <D:prop><R:");
		l_permanentNotEqualsBuffer.append("XY_RETENTION_PERMANENT_FLAG_PROPERTY");
		l_permanentNotEqualsBuffer.append("/></D:prop>\n");
		l_permanentNotEqualsBuffer.append("  </D:isdefined></D:not>\n");
		l_permanentNotEqualsBuffer.append("</D:or>\n");		
		StringBuffer l_searchSpecificationsBuffer = new StringBuffer();
		// Both conditions are placed inside the D:and below, so an entry must be non-permanent and
		// also expire before the timestamp.
		l_searchSpecificationsBuffer.append(l_permanentNotEqualsBuffer);
		l_searchSpecificationsBuffer.append(l_expirationLessThanBuffer);	
		StringBuffer l_queryBuffer = new StringBuffer();
		l_queryBuffer.append("<?xml version=\"1.0\"?>\n");
		l_queryBuffer.append("<D:searchrequest xmlns:D=\"DAV:\" ");
		l_queryBuffer.append("xmlns:R=\"");
		l_queryBuffer.append(ClassificationManager.getRetentionPropertyNamespace(p_vServer));
		l_queryBuffer.append("\" ");
		l_queryBuffer.append("xmlns:X=\"");
		l_queryBuffer.append("http://www.storage-vendor.example/namespaces/StorageServer");
		l_queryBuffer.append("\">\n");
		l_queryBuffer.append("<D:basicsearch>\n");
		l_queryBuffer.append("  <D:select>\n");
		l_queryBuffer.append("    <D:prop><D:displayname/></D:prop>\n");
		l_queryBuffer.append("  </D:select>\n");
		l_queryBuffer.append("  <D:from>\n");
		l_queryBuffer.append("    <D:scope>\n");
		l_queryBuffer.append("      <D:href>");
		// The scope href must be an absolute URL, while X:localpath below carries the same path
		// relative and escaped.
		l_queryBuffer.append(l_path); // absolute
		l_queryBuffer.append("</D:href>\n");
		l_queryBuffer.append("      <D:depth>infinity</D:depth>\n");
		l_queryBuffer.append("    </D:scope>\n");
		l_queryBuffer.append("  </D:from>\n");
		l_queryBuffer.append("  <D:where>\n");
		l_queryBuffer.append("  <D:and>\n");
		l_queryBuffer.append(l_searchSpecificationsBuffer); // complex where
		l_queryBuffer.append("  </D:and>\n");
		l_queryBuffer.append("  </D:where>\n");
		l_queryBuffer.append("</D:basicsearch>\n");
		l_queryBuffer.append("<X:vserver>");
		// The virtual server name is escaped because it is placed as text inside the XML.
		l_queryBuffer.append(ServletUtil.makeHtmlSafe(p_vServer.getName()));
		l_queryBuffer.append("</X:vserver>\n");
		l_queryBuffer.append("<X:localpath>");
		l_queryBuffer.append(ServletUtil.string2HttpSafe(p_fromPath)); // relative
		l_queryBuffer.append("</X:localpath>\n");
		l_queryBuffer.append("</D:searchrequest>\n");
		String l_return = l_queryBuffer.toString();
		// The full query is logged only when property tracing is on.
		if (XSSLog.m_bPropertyTrace) {
			XSSLog.log(8, "ClassificationManager.createXMLSearchStatement():361 - constructed query: ", l_return);
		}
		return l_return;
	}
	
	//////////////////////////////////////////////////////////////////////////
    //         Private Methods and member Variables
    //////////////////////////////////////////////////////////////////////////
	protected static String m_className = ExpiredEntriesReportImpl.class.getName();
	
	private int m_reportID;
	private ExpiredEntry[] m_entries;
	private int m_status;;
	private VirtualServer m_vServer;
	private String m_reportPath;
	private Timestamp m_reportExpiryDate;
	static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/ExpiredEntriesReportImpl.java#27 $");}
	
	/**
     * Constructor
     * 
     * @param p_reportID Bridelin ID associated with this report.
     * @param p_reportPath Report path.
     * @param p_vServer Virtual Server associated with this report.
     */
	private ExpiredEntriesReportImpl(int p_reportID, String p_reportPath,
		VirtualServer p_vServer, ExpiredEntry[] p_entries, int p_status,
		Timestamp p_reportTimestamp) {
		// The entries array is stored as given, not copied, so later changes to the caller's array
		// show through this report.
		m_reportID = p_reportID;
		m_reportPath = p_reportPath;
		m_vServer = p_vServer;
		m_entries = p_entries;
		m_status = p_status;
		m_reportExpiryDate = p_reportTimestamp;
	}
	
	/**
     * This method locks the existing report and starts running PurgeExpiredEntriesThread
     * to purge all the entries associated with this report.
     * 
     * @param p_context Context for current user.
     */
	private void internalPurgeExpiredEntries(Context p_context) 
		throws ExpiredEntriesReportNotCompleteException, ExpiredEntriesReportHeaderNotLockedException, StorageServerException {
		JDBCConnection l_jdbcCon = null;
		// Purging needs a status of exactly 11. A report already at 12 is rejected like an
		// unfinished one, so a purge cannot be started twice through the same object.
		if (getStatus() != 11) {
			throw new ExpiredEntriesReportNotCompleteException("ExpiredEntriesReportImpl.internalPurgeExpiredEntries():449", p_context);
		}
		try {
			try {
				l_jdbcCon = JDBCConnectionPool.borrowBaseConnection();
				// Look up the sql class for creating reports from the connection:
				ExpiredEntriesReportSql l_eerSql = 
					(ExpiredEntriesReportSql)l_jdbcCon.sqlClassLookup(m_className);
				int l_vServerID = getVirtualServer().getID();
				// The lock update is committed before its row count is checked. A count of zero
				// means the header was not locked for this report, path and virtual server, so no
				// purge thread is started.
				int l_headersUpdated = 
					l_eerSql.lockReportHeaderForPurge(l_jdbcCon, getID(), getReportPath(), l_vServerID);
				l_jdbcCon.commit();
				if (l_headersUpdated == 0) {
					throw new ExpiredEntriesReportHeaderNotLockedException("ExpiredEntriesReportImpl.internalPurgeExpiredEntries():470", p_context);
				}
				// The status moves to 12 before the purge thread starts, so the thread and any
				// later purge call see the report as purging.
				setStatus(12);
				PurgeExpiredEntriesThread.startRunning(this, p_context.getContextUser());
			} finally {
				if (l_jdbcCon != null) {
					JDBCConnectionPool.returnConnection(l_jdbcCon);
					l_jdbcCon = null;
				}
			}
		} catch (Exception l_e) {
			if (l_e instanceof StorageServerException) {
				throw (StorageServerException)l_e;
			} else if (l_e instanceof ExpiredEntriesReportHeaderNotLockedException) {
				throw (ExpiredEntriesReportHeaderNotLockedException)l_e;
			} else if (l_e instanceof ExpiredEntriesReportNotCompleteException) {
				throw (ExpiredEntriesReportNotCompleteException)l_e;
			} else {
				throw new StorageServerException("ExpiredEntriesReport.internalGetExpiredEntriesReport():219", l_e, p_context);
			}
		}
	}
	
	/**
     * Fetches the expired entries associated with this report from the database.
     * 
     * @return the entries found for this report.
     */
	private ExpiredEntry[] populateEntriesFromDB() throws InternalException {
		JDBCConnection l_jdbcCon = null;
		JDBCResultSetWrapper l_jdbcRset = null;
		ExpiredEntry[] l_returnEntries = new ExpiredEntry[0];
		try {
			try {
				l_jdbcCon = JDBCConnectionPool.borrowBaseConnection();
				// Look up the sql class for creating reports from the connection:
				ExpiredEntriesReportSql l_eerSql = 
					(ExpiredEntriesReportSql)l_jdbcCon.sqlClassLookup(m_className);
				l_jdbcRset = l_eerSql.getReportEntries(l_jdbcCon, getID());
				while (l_jdbcRset.next()) {
					String l_entryPath = l_jdbcRset.getString(1);
					int l_entryStatus = l_jdbcRset.getInt(2);
					String l_message = l_jdbcRset.getString(3);
					ExpiredEntry l_newEntry = 
						new ExpiredEntryImpl(l_entryPath, 
							getVirtualServer().getID(), l_entryStatus, l_message);
					l_returnEntries = 
						ArrayUtil.add(l_returnEntries, l_newEntry);
				}
				l_jdbcCon.commit();
			} finally {
				if (l_jdbcRset != null) {
					l_jdbcRset.close();
					l_jdbcRset = null;
				}
				if (l_jdbcCon != null) {
					JDBCConnectionPool.returnConnection(l_jdbcCon);
					l_jdbcCon = null;
				}
			}
		} catch (SQLException l_se) {
			throw new InternalException("ExpiredEntriesReport.populateEntriesFromDB():504", l_se);
		}
		return l_returnEntries;
	}
	
	/**
	 * Builds the absolute WebDAV URL of p_entryName on the primary network
	 * address of p_vServer.
	 */
	private static String getFullWebdavURL(String p_entryName, VirtualServer p_vServer, Context p_context) 
		throws Exception {
		ContextConfigData l_config = p_context.getContextConfigData();		
		WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);
		// Use the primary NetworkAddress, if any, of p_vServer;
		// otherwise fall back to http on localhost, port 80.
		NetworkAddress[] l_netAddresses = p_vServer.findAllNetworkAddresses();
		String l_scheme = "http";
		String l_serverName = "localhost";
		int l_serverPort = 80;
		if (l_netAddresses != null) {
			NetworkAddress l_address;
			int i = 0;
			// The loop does not stop at the first primary address, so the last primary address in
			// the list sets host and port.
			while(i < l_netAddresses.length) {
				l_address = l_netAddresses[i];
				if (l_address.isPrimary(p_context)) {
					// Protocol code 1 switches the scheme to https. Nothing here switches it back
					// to http.
					if (l_address.getProtocol() == 1) {
						l_scheme = "https";
					}
					l_serverName = l_address.getHost();
					l_serverPort = l_address.getPort();
				}
				i++;
			}
		}
		// The URL is built with an empty path. The WebDAV servlet prefix and the escaped entry
		// name are appended afterwards.
		com.bridelin.common.api.URL l_url = 
			new com.bridelin.common.api.URL(l_scheme, l_serverName, l_serverPort, "");
		StringBuffer l_urlBuffer = new StringBuffer(l_url.toString());
		l_urlBuffer.append(l_app.getWebdavServletOutPrefix());
		l_urlBuffer.append(ServletUtil.string2HttpSafe(p_entryName));
		return l_urlBuffer.toString();
	}
	
	private static boolean hasAbility(String p_abilityName, VirtualServer p_virtualServer, Context p_context) 
		throws BridelinException {
		Ability l_ability = RolesManager.findAbility(p_abilityName, p_virtualServer, p_context);
		// An ability name the roles manager cannot find counts as not granted rather than raising
		// an error.
		if (l_ability != null) {
			return p_context.hasAbility(l_ability, p_context);
		} else {
			return false;
		}
	}
}
