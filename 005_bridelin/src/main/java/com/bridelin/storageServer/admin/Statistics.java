/*
 * Builds the text and HTML fragments shown on the admin status pages: configuration and connection
 * pool statistics, top SQL and LDAP queries, alert lists, system properties with class path file
 * listings, and thread dumps. Every public method is static and writes into a fresh StringWriter
 * or StringBuilder, then returns the whole text, so calls share no output state. Each admin
 * context these methods obtain for themselves is used only for reading and is rolled back in a
 * finally block. getStatistics is the main aggregator: it calls most private helpers in a fixed
 * order and embeds getTopQueries with HTML toggles enabled. Foldable sections call a
 * toggleDivVisibility function, which the page displaying the result must define.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.ClassVersionConsistencyChecker;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DatabaseStorageLocation;
import com.bridelin.common.api.ExternalStorageLocation;
import com.bridelin.common.api.ExternalStorageNotMountedException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.StorageLocation;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.QueryTimeoutThread;
import com.bridelin.fileSystem.BinaryObjectCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.fileSystem.events.StorageServerEventBrokerImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.LockingViolationsManager;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.TaskDisplayUtil;
import com.bridelin.storageServer.admin.sql.StatisticsSql;
import com.bridelin.storageServer.admin.taskmanager.InternalServerTaskManager;
import com.bridelin.storageServer.admin.taskmanager.TaskArchives;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.thumbnail.ThumbnailProvider;
import com.bridelin.storageServer.notification.NotificationEventQueue;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingQueueManager;
import com.bridelin.storageServer.security.api.FileSystemSecurityManager6;
import com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager;
import com.bridelin.storageServer.threadconfig.ThreadResourceWaiter;
import com.bridelin.storageServer.thumbnail.ThumbnailGenerator;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.DaslStatementTracker;
import com.bridelin.util.trackers.DirectorySizeQuotaQueryTracker;
import com.bridelin.util.trackers.DirectorySizeThreadTracker;
import com.bridelin.util.trackers.HeapPeakMonitor;
import com.bridelin.util.trackers.IndexingStatisticsTracker;
import com.bridelin.util.trackers.LdapTopQueriesTracker;
import com.bridelin.util.trackers.QueryInfo;
import com.bridelin.util.trackers.QueryProfiler;
import com.bridelin.util.trackers.SqlTopQueriesTracker;
import com.bridelin.util.trackers.WebdavRequestTracker;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Statistics
{
	/**
	 * Lookup key that getGlobalAlerts uses to select the database-specific StatisticsSql helper
	 * from the base connection.
	 */
	private static final String CLASS_NAME = Statistics.class.getName();
	
	/**
	 * Average LDAP query duration above which the server alerts report slow LDAP queries.
	 */
	private static final int MAX_LDAP_AVG_QUERY_DURATION = RuntimeProperties.getInstance().getIntegerValue("Statistics.maxLdapAvgQueryDuration", 150);
	/**
	 * Sequence limit passed to the overflow check; overflowed sequences are reported as a warning.
	 * @see #getGlobalAlerts(String, Context)
	 */
	private static final int MAX_SEQUENCE_VALUE = RuntimeProperties.getInstance().getIntegerValue("Statistics.maxSequenceValue", 1000000000);

	/**
	 * Two-space indent unit; nesting concatenates it, so TAB+TAB gives the four-space indent used
	 * for each top query entry.
	 */
	private static final String TAB = "  ";
	/**
	 * Suffix that getFoldableDiv appends to a container id to name the hidden DIV, e.g.
	 * "daslTopQueries" becomes "daslTopQueriesDiv".
	 */
	private static final String DIV = "Div";
	/**
	 * List markers that wrap each alert line in getServerAlerts and getGlobalAlerts.
	 */
	private static final String UL = "<UL>";
	private static final String UL_END = "</UL>";
	private static final String LI = "<LI>";
	private static final String LI_END = "</LI>";
	
	/**
	 * Lists SQL and then LDAP top queries for the short and long tracking periods. Each section
	 * appears only when its tracker's ALLOW_ flag is set, so the result is an empty string when
	 * both are off. With p_includeHtmlTags, each section body goes into a hidden DIV that a
	 * clickable "+" span opens. The span id and div id passed to toggleDivVisibility must match
	 * the ids written here.
	 */
	public static String getTopQueries(String p_languageCode, boolean p_includeHtmlTags)
	{
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		// In HTML mode, the DIV opened in this block stays open until after the QueryProfiler
		// output, so both period listings and the profiler results are folded together.
		if (SqlTopQueriesTracker.ALLOW_SQL_TRACKING) {
			if (p_includeHtmlTags) {
				l_out.print("<SPAN id=\"sqltopqueriestogglebutton\" style=\"border-style: solid;border-width: 1px;display: inline-block;width: 15px;text-align:center; cursor: hand; cursor: pointer;\" onclick=\"toggleDivVisibility('sqltopqueriestogglebutton', 'sqltopqueriesdiv');\">+</SPAN>");
				l_out.println(" "+InternalAdminUtil.translateAdminString(p_languageCode, "XM_SQL_TOP_QUERIES"));
				l_out.println("<DIV id=\"sqltopqueriesdiv\" style=\"display:none;\">");
			} else {
				l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_SQL_TOP_QUERIES"));				
			}
			l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "XM_TOP_QUERIES", SqlTopQueriesTracker.getInstance().getFormattedShortTrackingPeriodDuration()));
			l_out.println();
			QueryInfo[] l_queryInfo = SqlTopQueriesTracker.getInstance().getShortPeriodTopQueries();
			l_out.println(getFormattedTopQueries(l_queryInfo, p_languageCode));
			l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "XM_TOP_QUERIES", SqlTopQueriesTracker.getInstance().getFormattedLongTrackingPeriodDuration()));
			l_out.println();
			l_queryInfo = SqlTopQueriesTracker.getInstance().getLongPeriodTopQueries();
			l_out.println(getFormattedTopQueries(l_queryInfo, p_languageCode));

			// Get per operation query information from QueryProfiler
			l_out.println(QueryProfiler.getInstance().getResults());

			// Closes the DIV opened at the start of the SQL section; it must stay paired with that
			// branch, or every later section of the page ends up inside the hidden block.
			if (p_includeHtmlTags) {
				l_out.println("</DIV>");
			}
			l_out.println();
		}

		// Mirrors the SQL section, but has no QueryProfiler output, no blank line after the
		// short-period header, and two trailing blank lines.
		if (LdapTopQueriesTracker.ALLOW_LDAP_TRACKING) {
			if (p_includeHtmlTags) {
				l_out.print("<SPAN id=\"ldaptopqueriestogglebutton\" style=\"border-style: solid;border-width: 1px;display: inline-block;width: 15px;text-align:center; cursor: hand; cursor: pointer;\" onclick=\"toggleDivVisibility('ldaptopqueriestogglebutton', 'ldaptopqueriesdiv');\">+</SPAN>");
				l_out.println(" "+InternalAdminUtil.translateAdminString(p_languageCode, "XM_LDAP_TOP_QUERIES"));
				l_out.println("<DIV id=\"ldaptopqueriesdiv\" style=\"display:none;\">");
			} else {
				l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_LDAP_TOP_QUERIES"));								
			}
			l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "XM_TOP_QUERIES", LdapTopQueriesTracker.getInstance().getFormattedShortTrackingPeriodDuration()));
			QueryInfo[] l_queryInfo = LdapTopQueriesTracker.getInstance().getShortPeriodTopQueries();
			l_out.println(getFormattedTopQueries(l_queryInfo, p_languageCode));
			l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "XM_TOP_QUERIES", LdapTopQueriesTracker.getInstance().getFormattedLongTrackingPeriodDuration()));
			l_out.println();
			l_queryInfo = LdapTopQueriesTracker.getInstance().getLongPeriodTopQueries();
			l_out.println(getFormattedTopQueries(l_queryInfo, p_languageCode));

			if (p_includeHtmlTags) {
				l_out.println("</DIV>");
			}
			l_out.println();
			l_out.println();
		}
		
		return l_write.toString();
	}

	/**
	 * Dumps every JVM system property and then every environment variable as "name = value" lines,
	 * followed by file listings of the class path directories. Both size guards throw
	 * InternalException, and the catch turns it into a single line of text. A failure therefore
	 * stops the property and environment listing, but the class path part still runs.
	 */
	public static String getSystemPropertyStatistics(String p_languageCode)
	{
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		// protect against an excessive number of properties
		try {
			Properties l_props = System.getProperties();
			Set<String> l_names = l_props.stringPropertyNames();
			// Thrown inside the try so the catch prints the exception text in place of the listing
			// instead of failing the whole call.
			if(l_names.size() > 50000) {
				throw new InternalException("Too many system properties: " + l_names.size());
			}
			// Iterates the set returned by stringPropertyNames, so the lines are not sorted.
			for(String l_name : l_names) {
				l_out.println(l_name + " = " + l_props.getProperty(l_name));
			}

			l_out.println("");
			// Environment variables follow after a blank line, under the same 50000-entry guard.
			Map<String,String> l_env = System.getenv();
			if(l_env.size() > 50000) {
				throw new InternalException("Too many env properties: " + l_env.size());
			}
			for(String l_name : l_env.keySet()) {
				l_out.println(l_name + " = " + l_env.get(l_name));
			}

		} catch (Exception l_e) {
			l_out.println(l_e.toString());
		}

		String l_classpath = System.getProperty("java.class.path");
		if(StringUtils.isNotBlank(l_classpath)) {
			// Entries are split on the platform path separator, and sorted so the listing order
			// does not depend on class path order.
			String[] l_paths = l_classpath.split(File.pathSeparator);
			Arrays.sort(l_paths);
			// One row list is shared by every class path directory, so the 20000-row cap in
			// getFileDataRecursively applies to the total across all directories. After the cap is
			// hit, a later directory fails as soon as its own entries would push the shared total
			// past it, and it adds its own marker row.
			List<String> l_rows = new ArrayList<String>();
			for(String l_path : l_paths) {
				File l_file = new File(l_path);
				// only existing directories of the class path are listed
				if(l_file.exists() && l_file.isDirectory()) {
					// Starts at depth 1, with a limit of 50 levels and 20000 rows. A false result
					// means the walk stopped early; the rows gathered so far stay in the list and
					// a marker row follows them.
					if(! getFileDataRecursively(l_path, 1, 50, 20000, l_rows)) {
						l_rows.add("<Too many files or depth levels>");
					}
				}
			}
			// Without any listed directories, no trailing blank line or rows are written.
			if(l_rows.size() > 0) {
				l_out.println("");
				for(String l_row : l_rows) {
					l_out.println(l_row);
				}
			}
		}

		return l_write.toString();
	}

	/**
	 * Collects per-server alerts: slow LDAP queries, a broken search index, and external storage
	 * locations that are not mounted. Returns an empty string when nothing is wrong. Otherwise it
	 * returns a server identification line followed by an HTML UL with one LI per problem. The
	 * checks run in an admin context that the finally block rolls back. A BridelinException from
	 * the checks reaches the caller, and no partial output is returned.
	 */
	public static String getServerAlerts(String p_languageCode) throws BridelinException
	{
		float l_avgLdapQueryDuration = 0;
		Set<String> l_brokenExtStorages = new HashSet<String>();
		boolean l_avgLdapQueryExceededMaxTime = false;
		boolean l_brokenExtStorageLocationWasFound = false;
		boolean l_indexNotWorkingProperly = false;
		
		Context l_adminContext = null;
		try {
			l_adminContext = AdminUtil.getContextForAdmin("Statistics:186");
			
			// Averages the long-period top queries only, and only when the preferred principal
			// manager is a directory service one. Example: durations 100, 200 and 300 sum to 600;
			// divided by 3 this gives 200, which exceeds the default 150 and raises the alert.
			if (LdapTopQueriesTracker.ALLOW_LDAP_TRACKING) {
				if (PrincipalManager.getPreferredPrincipalManagerImpl(l_adminContext.getContextConfigData()) instanceof DirectoryServicePrincipalManager) {
					QueryInfo [] l_ldapQueriesInfo=LdapTopQueriesTracker.getInstance().getLongPeriodTopQueries();
					for (QueryInfo l_ldapQueryInfo : l_ldapQueriesInfo) {
						l_avgLdapQueryDuration += l_ldapQueryInfo.getDuration();
					}
					// Guards the division: with no tracked queries the average stays 0 and no
					// alert is raised.
					if (l_ldapQueriesInfo.length > 0) {
						l_avgLdapQueryDuration /= l_ldapQueriesInfo.length;
					}
					
					// Strict greater-than, so an average exactly at the limit does not alert.
					l_avgLdapQueryExceededMaxTime = (l_avgLdapQueryDuration > MAX_LDAP_AVG_QUERY_DURATION);
				}
			}
			
			// The index is judged only once search is ready; failing any one of the three mount
			// checks marks it broken.
			if (SearchConfiguration.getInstance().isSearchReady()) {
				l_indexNotWorkingProperly = 
						!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING) ||
						!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING) ||
						!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.PARSING);
			}
			
			// Names are resolved to stores first; findDocumentStore may return null, which the
			// next loop skips.
			String [] l_docStoreNames=DocumentStore.getAllDocumentStoreNames(l_adminContext);
			DocumentStore [] l_docStores=new DocumentStore[l_docStoreNames.length];
			for (int i = 0; i < l_docStores.length; i++) {
				l_docStores[i]=DocumentStore.findDocumentStore(l_docStoreNames[i], l_adminContext);
			}
			
			for (DocumentStore l_docStore : l_docStores) {
				// skip document stores that could not be found
				if (l_docStore != null) {
					StorageLocation l_storageLocation = l_docStore.getStorageLocation(l_adminContext); 
					if(l_storageLocation instanceof ExternalStorageLocation) {
						ExternalStorageLocation l_extStorage = (ExternalStorageLocation)l_storageLocation;
						// A store whose external location fails verification with
						// ExternalStorageNotMountedException is recorded as broken and the loop
						// goes on; any other exception propagates.
						try {
							((ExternalStorageLocationImpl)l_storageLocation).verifyExternalStorage(l_docStore.getName(), l_adminContext);
						} catch (ExternalStorageNotMountedException l_ex) {
							l_brokenExtStorages.add(l_extStorage.getCurrentStorageLocation());
						}
					}
				}
			}
			
			// Checks every location returned here, not only those reached through document stores.
			// The Set keeps a location that fails both checks only once in the alert.
			ExternalStorageLocation [] l_allExtStorageLocations = ExternalStorageLocationImpl.getAllExternalStorageLocations(l_adminContext);
			for (ExternalStorageLocation l_externalStorageLocation : l_allExtStorageLocations) {
				ExternalStorageLocationImpl l_extStorageLocImpl = (ExternalStorageLocationImpl) l_externalStorageLocation;
				if(! l_extStorageLocImpl.isStorageLocationProperlyMounted(l_extStorageLocImpl.getCurrentStorageLocation(), l_adminContext)) {
					l_brokenExtStorages.add(l_extStorageLocImpl.getCurrentStorageLocation());
				}
			}
		} finally {
			// Rolls back even when a check throws; the flags computed before the failure are then
			// discarded with the exception.
			if(l_adminContext != null) {
				l_adminContext.rollbackContext();
				l_adminContext = null;
			}
		}
		l_brokenExtStorageLocationWasFound = (l_brokenExtStorages.size() > 0);

		// add surroundings
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		// Writes nothing; the result stays an empty string unless an alert block follows.
		l_out.print("");
		if (l_avgLdapQueryExceededMaxTime || l_brokenExtStorageLocationWasFound || l_indexNotWorkingProperly) {
			MessageBundle l_adminMsgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
			// Identifies the server by its IP address, internal admin port, run id and the current
			// time.
			String l_serverIdentificator = l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_SERVER",
					new Object[] { TaskDisplayUtil.getServerStatusIdentification(
							ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), 
							ParameterMaster.getServerRunId(),
							new Timestamp(System.currentTimeMillis())) });
			l_out.println();
			l_out.println(l_serverIdentificator);
			l_out.println(UL);
			if (l_avgLdapQueryExceededMaxTime) {
				l_out.println(LI + l_adminMsgBundle.getString("XM_MESSAGE_ALERT_SLOW_LDAP_QUERIES") + LI_END);
			}
			if (l_indexNotWorkingProperly) {
				l_out.println(LI + l_adminMsgBundle.getString("XM_MESSAGE_ALERT_BROKEN_INDEXING") + LI_END);
			}
			if (l_brokenExtStorageLocationWasFound) {
				// Location names are joined with ", " and HTML-escaped before they go into the
				// message.
				l_out.println(LI + l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_BROKEN_EXT_STORAGE_LOCATIONS", new String[]{ServletUtil.makeHtmlSafe(StringUtils.join(l_brokenExtStorages, ", "))}) + LI_END);
			}
			l_out.println(UL_END);
		}		
		return l_write.toString();
	}

	/**
	 * Collects alerts from configuration and database checks: a missing critical-error
	 * administrator e-mail, sequences past MAX_SEQUENCE_VALUE, an unsafe custom security manager
	 * class, stalled parsing, and oversized indexing queues. Uses the caller's context, which must
	 * be a ContextImpl, and does not roll it back. Returns an empty string when no alert applies.
	 */
	public static String getGlobalAlerts(String p_languageCode, Context p_context) throws StorageServerException
	{
		// A blank or whitespace-only address counts as unset and raises an alert.
		boolean l_isCriticalErrorEmailAddressSet = StringUtils.isNotBlank(Parameters.getCriticalErrorAdministratorsEmail());
		String l_overflowedSequencesString="";
		boolean l_parsingStalled = false;
		boolean l_indexQueueSizeTooBig = false;
		
		try {
			// The cast requires a ContextImpl. The base DB connection selects the StatisticsSql
			// implementation registered under this class name.
			JDBCConnection l_dbcon = ((ContextImpl)p_context).getBaseDBConnection();
			StatisticsSql l_statisticsSql = (StatisticsSql)l_dbcon.sqlClassLookup(CLASS_NAME);
			List<String> l_overflowedSequences = l_statisticsSql.getOverflowedSequences(l_dbcon, MAX_SEQUENCE_VALUE);
			// An empty list joins to "", which the alert test below treats as no overflow.
			l_overflowedSequencesString = StringUtils.join(l_overflowedSequences, ", ");

			
		    IndexingStatisticsTracker l_tracker = IndexingStatisticsTracker.getInstance();
			// The stall state comes from the shared tracker singleton and needs no context.
			l_parsingStalled = l_tracker.isParsingStalled(); 
			    
			// The queue size check runs only when search is ready and the threshold is positive; a
			// threshold of 0 or less disables it.
			if (SearchConfiguration.getInstance().isSearchReady()) {
				int l_threshold = Parameters.getIndexQueueSizeThreshold();
				if (l_threshold > 0) {									
					IndexingQueueManager l_queueManager = new IndexingQueueManager();
					l_indexQueueSizeTooBig = l_queueManager.queueSizesExceedThreshold(l_threshold, p_context);
				}
			} 
		} catch (BridelinException l_ie) {
			// One failure in the sequence, parsing or queue checks aborts the whole method with a
			// wrapped exception, so no alert text is produced.
			throw new StorageServerException("Statistics:187", l_ie, p_context);
		}

		String l_unsafeCustomClassName = null;
		try {
			// Only a valid parameter is examined. Its class name is kept only when AdminUtil
			// reports it unsafe; null means no alert.
			Parameter l_param = Parameters.getGlobalParameter(Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS);
			if(l_param.isValid()) {
				String l_className = l_param.getValue();
				l_unsafeCustomClassName =  AdminUtil.isCustomSecMgrClassUnsafe(l_className) ? l_className : null;
			}
		} catch(BridelinException l_e) {
			throw new StorageServerException("Statistics:333", l_e, p_context);
		}

		// add surroundings
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		l_out.print("");
		// Any single condition is enough to emit the block. The LI items below follow the order of
		// these tests.
		if (!l_isCriticalErrorEmailAddressSet ||
				StringUtils.isNotBlank(l_overflowedSequencesString) ||
				StringUtils.isNotBlank(l_unsafeCustomClassName) ||
				l_parsingStalled || l_indexQueueSizeTooBig) {
			MessageBundle l_adminMsgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
			String l_serverIdentificator = l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_SERVER",
					new Object[] { TaskDisplayUtil.getServerStatusIdentification(
							ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), 
							ParameterMaster.getServerRunId(),
							new Timestamp(System.currentTimeMillis())) });
			l_out.println();
			l_out.println(l_serverIdentificator);
			l_out.println(UL);
			if (!l_isCriticalErrorEmailAddressSet) {
				l_out.println(LI + l_adminMsgBundle.getString("XM_MESSAGE_ALERT_ADMIN_MAIL_NOT_CONFIGURED") + LI_END);
			}
			if (StringUtils.isNotBlank(l_overflowedSequencesString)) {
				l_out.println(LI + l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_SEQUENCES_OVERFLOWED", new String[]{l_overflowedSequencesString}) + LI_END);
			}
			if (StringUtils.isNotBlank(l_unsafeCustomClassName)) {
				l_out.println(LI + l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_SECURITY_MGR_UNSAFE", new String[]{l_unsafeCustomClassName}) + LI_END);
			}
			if (l_parsingStalled) { 
				l_out.println(LI + l_adminMsgBundle.getFormattedString("XM_MESSAGE_ALERT_PARSING_STALLED", LI_END ) );
			}
			if (l_indexQueueSizeTooBig) {
				l_out.println(LI + l_adminMsgBundle.getString("XM_MESSAGE_ALERT_QUEUE_TOO_BIG") + LI_END);
			}
			l_out.println(UL_END);
		}		
		return l_write.toString();
	}
	
	
	/**
	 * Builds the full statistics report as one string. It starts with the server identification,
	 * system parameters, every loaded connection pool, and the task, message bundle, timezone,
	 * cache, event and finalization counters. Next come the sections that need an admin context,
	 * then memory, security manager, DASL, WebDAV, directory size, external storage, conflicting
	 * class and class version listings. A BridelinException inside the admin-context part is
	 * logged and the later sections are still written, so the report can be partial instead of
	 * failing.
	 */
	public static String getStatistics(String p_languageCode) throws StorageServerException, InternalException
	{
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);

		MessageBundle l_adminMsgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
		String l_serverIndentificator = l_adminMsgBundle.getFormattedString("XM_MESSAGE_PRODUCED_BY_SERVER",
		                new Object[] { TaskDisplayUtil.getServerStatusIdentification(
		                                ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), 
		                                ParameterMaster.getServerRunId(),
		                                new Timestamp(System.currentTimeMillis())) });
		
		l_out.println();
		l_out.println();
		l_out.println(l_serverIndentificator);
		
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_HEADER_SYSTEM_PARAMETERS"));
		l_out.println("");
		l_out.println(ParameterMaster.getParameterListing(p_languageCode));
		
		// Each pool gets three blank lines, a heading and its parameters. The pool whose id equals
		// the fixed global pool id gets the global schema heading; every other pool gets a
		// formatted heading carrying its id.
		JDBCConnectionPool [] l_pools=JDBCConnectionPool.getAllLoadedConnectionPools();
		for (int i=0; i < l_pools.length; i++) {
			String l_poolID=l_pools[i].getPoolID();
			l_out.println();
			l_out.println();
			l_out.println();
			String l_poolHeader=null;
			if (l_poolID.equals("BRIDELIN_POOL")) {
				l_poolHeader=InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_GLOBAL_SCHEMA_CONNECTION_POOL");
			} else {
				l_poolHeader=	InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_FORMAT", l_poolID);
			}
			if (l_poolHeader!=null) {
				l_out.println(l_poolHeader);
			}
			dumpPool(l_pools[i], l_out, p_languageCode);
		}
		l_out.println();
		l_out.println();
		// Three counts in this order: short-running tasks, long-running tasks and archived agents.
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_TM_TASK_STATISTICS", new String[] {
			Integer.toString(InternalServerTaskManager.getInstance().getNumberOfShortRunningTasks()),
			Integer.toString(InternalServerTaskManager.getInstance().getNumberOfLongRunningTasks()),
			Integer.toString(TaskArchives.getInstance().getArchivedAgents().size())
		}));
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_MESSAGE_BUNDLE_COUNT_FORMAT", Integer.toString(MessageBundleFactory.getNumberLoadedMessageBundles())));
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TIMEZONE_COUNT_FORMAT", Integer.toString(Timezone.getNumLoadedTimezones())));
		l_out.println();
		l_out.println();
		// Two values: the number of cached files and the cache's hash size.
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_INMEMORYFILECACHE_COUNT_FORMAT", new String []{
			Integer.toString(BinaryObjectCache.getNumCachedFiles()), Integer.toString(BinaryObjectCache.getCacheHashSize())}));
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_STATISTICS_ASYNC_EVENTS_COUNT", new String []{
			Integer.toString(StorageServerEventBrokerImpl.getNumberOfAsyncEvents())}));
		
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_STATISTICS_NOTIFICATION_QUEUE_SIZE", new String []{
			Integer.toString(NotificationEventQueue.getEventQueueSize())}));
		
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_INMEMORYFILECACHE_SIZE_FORMAT", ServletUtil.getPrintableNumberBytes(BinaryObjectCache.getCacheSize(), l_adminMsgBundle)));
		l_out.println(TAB + InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CACHEHITS_FORMAT", Long.toString(BinaryObjectCache.getCacheHits())));
		l_out.println(TAB + InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CACHEMISSES_FORMAT", Long.toString(BinaryObjectCache.getCacheMisses())));
		l_out.println(TAB + InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CACHEFULLMISSES_FORMAT", Long.toString(BinaryObjectCache.getCacheFullMisses())));
		
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TOPLEVELDIRECTORYCACHE_COUNT_FORMAT", Integer.toString(TopLevelDirectory.getNumberCached())));
		l_out.println(TAB + InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CACHEHITS_FORMAT", Integer.toString(TopLevelDirectory.getCacheHits())));
		l_out.println(TAB + InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CACHEMISSES_FORMAT", Integer.toString(TopLevelDirectory.getCacheMisses())));
		
		l_out.println();
		l_out.println();
		// getInstance may return null; the finalization count then shows as 0.
		ThreadResourceWaiter l_threadResourceWaiter = ThreadResourceWaiter.getInstance();
		int l_objectFinalizationCount = 0;
		if(l_threadResourceWaiter != null) {
			l_objectFinalizationCount = l_threadResourceWaiter.getObjectFinalizationCount();
		}
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_PENDING_FINALIZATION_COUNT", Integer.toString(l_objectFinalizationCount)));
		
		l_out.println();
		l_out.println();
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_LOCKING_ISSUES_COUNT", new String []{
			Long.toString(LockingViolationsManager.getInstance().getTotalNumberOfLockingIssuesFound())}));
		
		l_out.println();
		l_out.println();
		
		Context l_context=null;
		try {
			// This context serves the thumbnail providers and the document statistics. It is
			// rolled back in the finally block, and a rollback failure is only logged.
			l_context = AdminUtil.getContextForAdmin("Statistics:178 AdminContext required in getStatistics.");
			
			List<ThumbnailProvider> l_thumbnailPrividers = ThumbnailGenerator.getInstance().getThumbnailProviders(l_context);
			// The header is printed only when at least one provider exists. A provider without a
			// temporary directory is shown with an empty quoted path.
			if(l_thumbnailPrividers.size() > 0) {
				l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_THUMBNAILERS_TEMPDIR_LIST"));
			}
			String l_thumbnailerTempDirPath = null;
			for(ThumbnailProvider l_provider : l_thumbnailPrividers) {
				if(l_provider.getTemporaryDirectory() != null) {
					l_thumbnailerTempDirPath = l_provider.getTemporaryDirectory().getAbsolutePath();
				} else {
					l_thumbnailerTempDirPath = "";
				}
				l_out.println(TAB + l_provider.getClass().getName() + " : \"" + l_thumbnailerTempDirPath + "\"");
			}
			
			l_out.println();
			l_out.println();

			l_out.println(QueryTimeoutThread.getInstance().getHtmlSafeStatistics(p_languageCode));
			
			// query tracking
			l_out.print(getTopQueries(p_languageCode, true));
			
			l_out.println(getDocumentStatistics(p_languageCode, l_context));
			
		} catch (BridelinException l_xe) {
			XSSLog.logException(37,"Statistics:268", l_xe);
		} finally {
			if (l_context != null) {
				try {
					l_context.rollbackContext();
				} catch (BridelinException l_ex) {
					XSSLog.logException(0, "somewhere", "Rollback failed", l_ex);
				}
			}
		}
		
		// Everything from here on runs even when the admin-context part failed.
		l_out.println(getMemoryTracking(p_languageCode));
		l_out.println(getDefaultSecurityManagerInfo(p_languageCode));
		
		l_out.println();
		l_out.println(getDaslTracking(p_languageCode));
		
		l_out.println();		
		l_out.println(getWebDAVTracking(p_languageCode));
		
		l_out.println();		
		l_out.println(getDirectorySizeQuotaStatistics(p_languageCode));
		
		l_out.println();		
		l_out.println(getDirectorySizeThreadStatistics(p_languageCode));
		
		l_out.println();		
		l_out.println(getExternalStorageStates(p_languageCode));
		
		l_out.println(getConflictingClassesInfo(p_languageCode));
		
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CLASS_LISTING_HEADER"));
		l_out.println();
		ClassVersionCache.printClasses(l_out);
		 
		return l_write.toString();
	}
	
	/**
	 * Snapshots the stack of every live thread with Thread.getAllStackTraces and formats it after
	 * a server identification line and a timestamp. Lines end with CR LF, each frame is indented
	 * by two spaces, and threads are separated by a blank line. Thread order follows the map's
	 * iteration order.
	 */
	public static String getThreadDump(String p_languageCode)
	{
		Map<Thread,StackTraceElement[]> l_traces = Thread.getAllStackTraces();
		MessageBundle l_adminMsgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
		String l_serverIndentificator = l_adminMsgBundle.getFormattedString("XM_MESSAGE_PRODUCED_BY_SERVER",
                new Object[] { TaskDisplayUtil.getServerStatusIdentification(
                                ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), 
                                ParameterMaster.getServerRunId(),
                                new Timestamp(System.currentTimeMillis())) });
		StringBuilder l_output = new StringBuilder();
		l_output.append("\r\n").append(l_serverIndentificator).append("\r\n");
		l_output.append("\r\n").append(TaskDisplayUtil.printTimestamp(new Timestamp(System.currentTimeMillis()), l_adminMsgBundle)).append("\r\n");
		for(Thread l_thread : l_traces.keySet()) {
			StackTraceElement[] l_trace = l_traces.get(l_thread);
			// Thread.toString gives the thread's name, priority and group.
			l_output.append(l_thread + "\r\n");
			for(StackTraceElement l_element : l_trace) {
				l_output.append("  ");
				l_output.append(l_element);
				l_output.append("\r\n");
			}
			l_output.append("\r\n");
		}
		return l_output.toString();
	}

	/*
	 * Recursively adds the paths and sizes of the regular files below p_parentPath into the list p_fileInfoList.
	 * Returns false when the file count or depth limit is exceeded.
	 */
	private static boolean getFileDataRecursively(String p_parentPath, int p_currentDepth, int p_maxDepth, int p_maxFiles, List<String> p_fileInfoList) {
		// The limits are checked before anything from this directory is added, against the running
		// total of the shared list. With 19990 rows already listed, a directory of 15 entries
		// gives 19990 + 15 = 20005 > 20000, so the walk returns false with nothing added. With the
		// default limit of 50, a directory reached at depth 51 fails even when it is empty.
		File l_parent = new File(p_parentPath);
		if(!l_parent.exists()) {
			p_fileInfoList.add("  <empty>");  // should not happen
			return true;
		}
		// listFiles returns null for a path it cannot list; that case passes the cap test and ends
		// as an empty, successful directory.
		File[] l_children = l_parent.listFiles();

		if((l_children != null && l_children.length + p_fileInfoList.size() > p_maxFiles) || p_currentDepth > p_maxDepth) {
			return false;
		}
		
		if(l_children == null || l_children.length == 0) {
			return true;
		}

		// File compares by path, so sorting gives a stable listing order.
		Arrays.sort(l_children);

		// The directory's header line is added only when the directory has entries. Files are
		// listed before any subdirectory is descended, each as its path and its length in bytes.
		p_fileInfoList.add(l_parent.getPath() + ":");
		for(File l_file : l_children) {
			if(l_file.isFile()) {
				p_fileInfoList.add("  - " + l_file.getPath() + " - " + l_file.length());
			}
		}
		for(File l_file : l_children) {
			if(l_file.isDirectory()) {
				// Recursion stops at the first failing subdirectory and the false propagates to
				// the top, leaving the rows gathered so far in the list.
				if(! getFileDataRecursively(l_file.getPath(), p_currentDepth + 1, p_maxDepth, p_maxFiles, p_fileInfoList)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Dump a pool to the given printwriter
	 */
	private static void dumpPool(JDBCConnectionPool p_pool, PrintWriter out, String p_languageCode) {
		// Writes the configured database settings first. After a blank line come the connection
		// limits and then the live counters for total, used and unused connections and waits, each
		// indented by one TAB.
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_DBTYPE_FORMAT", p_pool.getPoolParameters().getDBType()));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_DBUSERNAME_FORMAT", p_pool.getPoolParameters().getDBUserName()));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_JDBCDRIVER_FORMAT", p_pool.getPoolParameters().getJDBCDriverClassName()));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_JDBCURL_FORMAT", p_pool.getPoolParameters().getJDBCConnectionURL()));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_EXPIRE_FORMAT", Integer.toString(p_pool.getPoolParameters().getConnectionExpirationMinutes())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_DEADSECONDS_FORMAT", Integer.toString(p_pool.getPoolParameters().getConnectionDeadSeconds())));
		out.println("");
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_MAXCONNECTIONS_FORMAT", Integer.toString(p_pool.getPoolParameters().getMaxConnections())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_MINCONNECTIONS_FORMAT", Integer.toString(p_pool.getPoolParameters().getMinConnections())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_CONNECTIONCOUNT_FORMAT", Integer.toString(p_pool.getNumConnections())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_USEDCOUNT_FORMAT", Integer.toString(p_pool.getUsedConnections())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_UNUSEDCOUNT_FORMAT", Integer.toString(p_pool.getUnusedConnections())));
		out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_CONNECTION_POOL_WAITCOUNT_FORMAT", Integer.toString(p_pool.getNumWaits())));
	}

	/**
	 * Lists every document store that can be found: connection settings, primary storage location,
	 * temporary storage location and its retention days. Stores for which findDocumentStore
	 * returns null are skipped silently. Exceptions propagate to getStatistics, which logs them.
	 */
	private static String getDocumentStatistics(String p_languageCode, Context p_context) throws BridelinException {
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_HEADER_DOCUMENTSTORE_PARAMETERS"));
		l_out.println("");

		String [] l_docNames=DocumentStore.getAllDocumentStoreNames(p_context);
		for (int ii=0; ii < l_docNames.length; ii++) {
			DocumentStore l_doc=DocumentStore.findDocumentStore(l_docNames[ii], p_context);
			if (l_doc!=null) {
				l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_NAME_FORMAT", l_doc.getName()));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_TYPE_FORMAT", l_doc.getDBType()));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_USERNAME_FORMAT", l_doc.getDBUserName()));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_JDBCDRIVER_FORMAT", l_doc.getJDBCDriverClassName()));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_JDBCURL_FORMAT", l_doc.getJDBCConnectionURL()));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_CONNECTIONEXPIRE_FORMAT", Integer.toString(l_doc.getConnectionExpirationMinutes())));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_MAXCONNECTIONS_FORMAT", Integer.toString(l_doc.getMaxConnections())));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_MINCONNECTIONS_FORMAT", Integer.toString(l_doc.getMinConnections())));
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_DOCUMENTSTORE_DEADSECONDS_FORMAT", Integer.toString(l_doc.getConnectionDeadSeconds())));

				// storage
				StorageLocation l_location=l_doc.getStorageLocation(p_context);
				// Primary storage shows the translated word for database unless the location is
				// external, in which case its current storage location is shown.
				String l_locationString=InternalAdminUtil.translateAdminString(p_languageCode, "DATABASE");
				if (l_location instanceof ExternalStorageLocation) {
					l_locationString=((ExternalStorageLocation)l_location).getCurrentStorageLocation();
				}
				
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_HEADER_STORAGE"));
				l_out.println(TAB+ TAB +InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_PRIMARY_STORAGE_FORMAT", l_locationString));

				l_location=l_doc.getTemporaryStorageLocation(p_context);
				// Temporary storage may be absent: anything that is neither database nor external,
				// including null, is shown as the translated "NONE".
				l_locationString=InternalAdminUtil.translateAdminString(p_languageCode, "NONE");
				if (l_location instanceof DatabaseStorageLocation) {
					l_locationString=InternalAdminUtil.translateAdminString(p_languageCode, "DATABASE");
				} else if (l_location instanceof ExternalStorageLocation) {
					l_locationString=((ExternalStorageLocation)l_location).getCurrentStorageLocation();
				}
				
				l_out.println(TAB+ TAB +InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TEMPORARY_STORAGE_FORMAT", l_locationString));
				l_out.println(TAB+ TAB +InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TEMPORARY_STORAGE_REMOVALDAYS_FORMAT", Integer.toString(l_doc.getTemporaryStorageDeleteDays())));
				l_out.println(TAB+ TAB +InternalAdminUtil.translateAdminString(p_languageCode, "STATISTICS_TEMPORARY_STORAGE_AUDITTRAILDAYS_FORMAT", Integer.toString(l_doc.getDeleteAuditDays())));

				l_out.println("");
			}
		}
		return l_write.toString();
	}

	/**
	 * Numbers entries from 1 and prints the query text and parameters HTML-escaped, then the
	 * duration and launch time. Three entries are headed "1.", "2." and "3." with a four-space
	 * indent. An empty array gives an empty string.
	 */
	private static String getFormattedTopQueries(QueryInfo[] p_queryInfo, String p_languageCode) {
		StringWriter l_write=new StringWriter();
		PrintWriter l_out=new PrintWriter(l_write);
		for (int i=0;i<p_queryInfo.length;i++) {
			l_out.println(TAB+TAB+(i+1)+".");
			l_out.println(TAB+TAB+InternalAdminUtil.translateAdminString(p_languageCode,"XM_QUERY")+ServletUtil.makeHtmlSafe(p_queryInfo[i].getQuery()));
			l_out.println(TAB+TAB+InternalAdminUtil.translateAdminString(p_languageCode,"XM_QUERY_PARAMETERS")+ServletUtil.makeHtmlSafe(p_queryInfo[i].getQueryParameters()));
			l_out.println(TAB+TAB+InternalAdminUtil.translateAdminString(p_languageCode,"XM_QUERY_DURATION")+p_queryInfo[i].getFormattedDuration());
			l_out.println(TAB+TAB+InternalAdminUtil.translateAdminString(p_languageCode,"XM_QUERY_LAUNCHING_TIME")+" "+p_queryInfo[i].getFormattedLaunchingTime());
			l_out.println();
		}
		return l_write.toString();
	}
	
	
	/**
	 * Concatenates the current heap report with the two last-heap reports obtained with true and
	 * false; no separators are added between them.
	 */
	private static String getMemoryTracking(String p_languageCode) {
		HeapPeakMonitor l_monitor = HeapPeakMonitor.getInstance();
		String l_output=
			l_monitor.getCurrentHeapReport(p_languageCode)
			+ l_monitor.getLastHeapReport(true)
			+ l_monitor.getLastHeapReport(false);
		return l_output;
	}
	
	private static String getDaslTracking(String p_languageCode) {
		String l_content = DaslStatementTracker.getInstance().getStatistics(TAB, p_languageCode);
		// Unlike the helpers below, a failure here is not caught and propagates to getStatistics.
		return getFoldableDiv("daslTopQueries", InternalAdminUtil.translateAdminString(p_languageCode, "XM_DASL_TOP_QUERIES"), l_content);
	}
	
	/**
	 * Like the other tracker helpers, it logs an InternalException and returns an empty string, so
	 * the report continues without this section.
	 */
	private static String getWebDAVTracking (String p_languageCode) {
		String l_content = "";
		try {
			l_content = WebdavRequestTracker.getInstance().getStatistics(TAB, p_languageCode);
			return getFoldableDiv("webdavTimedOutQueries", InternalAdminUtil.translateAdminString(p_languageCode, "XM_WEBDAV_TIMEDOUT_QUERIES"), l_content);
		} catch (InternalException l_xe) {
			XSSLog.logException(37, "Statistics:496 Error getting WebDAV statistics", l_xe);
		}
		return "";
	}

	/**
	 * Wraps the directory size quota query statistics in a foldable section; on InternalException
	 * it logs and returns an empty string.
	 */
	private static String getDirectorySizeQuotaStatistics(String p_languageCode) {
		String l_content = "";
		try {
			l_content = DirectorySizeQuotaQueryTracker.getInstance().getQueryStatistics(TAB, p_languageCode);
			return getFoldableDiv("directorySizeQuotaQueryStats", InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_QUOTA"), l_content);
		} catch (InternalException l_xe) {
			XSSLog.logException(37, "Statistics:506 Error getting Directory size quota statistics", l_xe);
		}
		return "";
	}


	/**
	 * Wraps the directory size thread statistics in a foldable section; on InternalException it
	 * logs and returns an empty string.
	 */
	private static String getDirectorySizeThreadStatistics(String p_languageCode) {
		String l_content = "";
		try {
			l_content = DirectorySizeThreadTracker.getInstance().getThreadStatistics(TAB, p_languageCode);
			return getFoldableDiv("directorySizeThreadStats", InternalAdminUtil.translateAdminString(p_languageCode, "XM_DIRECTORY_SIZE_THREAD"), l_content);
		} catch (InternalException l_xe) {
			XSSLog.logException(37, "Statistics:516 Error getting Directory size thread statistics", l_xe);
		}
		return "";
	}

	
	/**
	 * Writes the state of every external storage location, or a translated "no storage" line when
	 * none exist, into a foldable section. The inner finally rolls the admin context back before
	 * the outer catch runs. A BridelinException from either the listing or the rollback is
	 * therefore logged and yields an empty string.
	 */
	private static String getExternalStorageStates(String p_languageCode) {
		Context l_context = null;
		try {
			try {
				l_context = AdminUtil.getContextForAdmin("Statistic.getExternalStorageStates");
				StringWriter l_write=new StringWriter();
				PrintWriter l_out=new PrintWriter(l_write);
				ExternalStorageLocation[] l_storages = ExternalStorageLocation.getAllExternalStorageLocations(l_context);
				l_out.println();
				if(l_storages.length > 0) {
					// Each returned location is cast to ExternalStorageLocationImpl to print its
					// state, so the list must hold only that implementation.
					for (ExternalStorageLocation l_storage : l_storages) {
						((ExternalStorageLocationImpl)l_storage).printExternalStorageState(l_out, TAB, p_languageCode);
					}
				} else {
				l_out.println(TAB+InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES_NO_STORAGE")); 
				}
				return getFoldableDiv("externalStorageStates", InternalAdminUtil.translateAdminString(p_languageCode, "XM_EXTERNAL_STORAGE_STATES"), l_write.toString());
			} finally {
				if(l_context != null) {
					l_context.rollbackContext();
					l_context = null;					
				}
			}
		} catch (BridelinException l_xe) {
			XSSLog.logException(37, "Statistics:583 Error getting external storages states", l_xe);
		}
		return "";
	}

	/**
	 * Lists classes reported as conflicting, each with its resource URIs joined by ", ". Returns
	 * an empty string when the list is null or empty, since CollectionUtils.isNotEmpty covers
	 * both.
	 */
	private static String getConflictingClassesInfo(String p_languageCode)
	{
		List<ClassVersionConsistencyChecker.ClassVersionInfo> l_conflicting = ClassVersionConsistencyChecker.getInstance().getConflictingClasses();
		if (CollectionUtils.isNotEmpty(l_conflicting)) {
			StringWriter l_write=new StringWriter();
			PrintWriter l_out=new PrintWriter(l_write);
			l_out.println();
			l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_CONFLICTING_CLASSES_LIST"));
			for (ClassVersionConsistencyChecker.ClassVersionInfo l_ci : l_conflicting) {
				StringBuilder l_locations = new StringBuilder();
				Iterator<URI> l_resources = l_ci.getClassResources().iterator();
				// The separator is written only between entries: two URIs produce one ", " and no
				// trailing one.
				while (l_resources.hasNext()) {
					l_locations.append(l_resources.next().toString());
					if (l_resources.hasNext()) {
						l_locations.append(", ");
					}
				}
				l_out.println(InternalAdminUtil.translateAdminString(p_languageCode, "XM_CONFLICTING_CLASS", new String[]{l_ci.getClassName(), l_locations.toString()}));
			}
			return l_write.toString();
			
		}
		
		return "";
	}
	
	/**
	 * Returns a "+" span followed by a hidden DIV. Clicking the span calls toggleDivVisibility
	 * with the span id and the DIV id derived with the DIV suffix. Title and content are inserted
	 * as given, with no escaping here.
	 */
	private static String getFoldableDiv(String p_containerId, String p_title, String p_content) {
		String l_divId = p_containerId + DIV;
		StringBuilder l_out = new StringBuilder();
		l_out.append("<SPAN id=\"").append(p_containerId).append("\" style=\"border-style: solid;border-width: 1px;");
		l_out.append("display: inline-block;width: 15px;text-align:center; cursor: hand; cursor: pointer;\" ");
		l_out.append("onclick=\"toggleDivVisibility('").append(p_containerId).append("', '").append(l_divId).append("');\">+</SPAN> ");		
		l_out.append(p_title).append("<DIV id=\"").append(l_divId).append("\" style=\"display:none;\">").append(p_content).append("</DIV>");
		return l_out.toString();
	}

	/**
	 * Reports the class name of the default file system security manager. For a subclass of
	 * FileSystemStandardSecurityManager it adds whether isEntryReadableAugmented is true. The
	 * exact standard class gets no remark, and any other implementation is marked as not extending
	 * it. On BridelinException it logs and returns an empty string.
	 */
	private static String getDefaultSecurityManagerInfo(String p_languageCode) {
		Context l_context = null;
		try {
			try {
				final StringWriter l_write=new StringWriter();
				final PrintWriter l_out=new PrintWriter(l_write);
				l_out.println();
				// Uses print, not println, so the manager's class name continues on the same line
				// as this header.
				l_out.print(InternalAdminUtil.translateAdminString(p_languageCode, "XM_DEFAULT_SECURITY_MGR_INFO"));
				l_context = AdminUtil.getContextForAdmin("Statistic.getExternalStorageStates");
				ContextImpl impl = (ContextImpl) l_context;
				
				// default file system security manager
				FileSystemSecurityManager6 l_defaultSecMgr = ContextImpl.getDefaultFileSystemSecurityManager();
				if(l_defaultSecMgr != null) {
					l_out.print(" " + l_defaultSecMgr.getClass().getName());
					if(l_defaultSecMgr instanceof FileSystemStandardSecurityManager) {
						// Compares class names, so the augmentation remark is made only for
						// subclasses and never for the standard class itself.
						if(!l_defaultSecMgr.getClass().getName().equals(FileSystemStandardSecurityManager.class.getName())) {
							if(((FileSystemStandardSecurityManager)l_defaultSecMgr).isEntryReadableAugmented()) {
								l_out.print(" (augmented) ");
							} else {
								l_out.print(" (NOT augmented) ");
							}
						}
					} else {
						l_out.print(" (NOT extends FileSystemStandardSecurityManager) ");
					}
				} else {
					l_out.print("XM_NOT_FOUND");
				}
				
				return l_write.toString();

			} finally {
				if(l_context != null) {
					l_context.rollbackContext();
					l_context = null;
				}
			}
		} catch (BridelinException l_xe) {
			XSSLog.logException(37, "Statistics:583 Error getting external storages states", l_xe);
		}
		return "";
	}

	static {
		// Runs once when the class is loaded and registers this class's version identifier string
		// with ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/Statistics.java#60 $");
	}
}
