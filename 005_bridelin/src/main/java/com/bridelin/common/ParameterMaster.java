package com.bridelin.common;

import com.bridelin.HotfixVersion;
import com.bridelin.Version;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.StartupParameters;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.PoolParameters;
import com.bridelin.common.sql.ParameterMasterSql;
import com.bridelin.installer.engine.InstallableModuleRegistry;
import com.bridelin.license.LicenseManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.AllowableUnicodeLdapParameter;
import com.bridelin.storageServer.admin.BandwidthLimitsEnabledParameter;
import com.bridelin.storageServer.admin.BooleanParameter;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.CrossServerLoginParameter;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.JavaClassArrayParameter;
import com.bridelin.storageServer.admin.JavaClassParameter;
import com.bridelin.storageServer.admin.LongParameter;
import com.bridelin.storageServer.admin.NetworkAddressParameter;
import com.bridelin.storageServer.admin.NewUserDocumentStoreParameter;
import com.bridelin.storageServer.admin.OwnerDeterminationParameter;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ParameterUtil;
import com.bridelin.storageServer.admin.PathParameter;
import com.bridelin.storageServer.admin.RootViewParameter;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.SessionLifecycleClassParameter;
import com.bridelin.storageServer.admin.StringArrayParameter;
import com.bridelin.storageServer.admin.StringParameter;
import com.bridelin.storageServer.admin.UserLifecycleClassParameter;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.api.TaskDisplayUtil;
import com.bridelin.storageServer.admin.sql.AdminSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.installer.InstallModelException;
import com.bridelin.storageServer.threadconfig.MissingServerGroupException;
import com.bridelin.util.HotfixChecker;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.ServerLocker;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.output.XSSLogger;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

public class ParameterMaster {
	public static StringParameter AUTHENTICATION_TYPE;
	/**
	 * The bandwidth report interval in hours.
	 */
	public static IntegerParameter BANDWIDTH_INTERVAL_HOURS;
	/**
	 * The flag indicating whether to enable functionality that tracks bandwidth
	 * usage.
	 */
	public static BandwidthLimitsEnabledParameter BANDWIDTH_LIMITS_ENABLED;
	/**
	 * Time in seconds that a persistent connection is automatically considered
	 * "dead" when creating the connection pool.
	 */
	public static IntegerParameter BASE_CONNECTION_DEAD_SECONDS;
	/**
	 * Time in minutes that a persistent connection is automatically
	 * disconnected from the database and closed (Whether it's been used or not)
	 * when creating the connection pool.
	 */
	public static IntegerParameter BASE_CONNECTION_EXPIRATION_MINUTES;
	/**
	 * Value of the base database configuration parameter
	 */
	public static IntegerParameter BASE_MAX_CONNECTIONS;
	/**
	 * Value of the base database configuration parameter
	 */
	public static IntegerParameter BASE_MIN_CONNECTIONS;
	/**
	 * flag that indicates if cross application login is enabled
	 */
	public static CrossServerLoginParameter CROSS_SERVER_LOGIN_ENABLED;
	/**
	 * Java class name of custom log
	 */
	public static JavaClassArrayParameter CUSTOM_LOG_CLASSES;
	/**
	 * Value of the default charset configuration parameter
	 */
	public static StringParameter DEFAULT_CHARSET;
	/**
	 * Default country for this install.
	 */
	public static StringParameter DEFAULT_COUNTRY;
	/**
	 * Comma separated list of msg groups to enable by default
	 */
	public static StringArrayParameter DEFAULT_CUSTOM_LOG_TRACE_ONS;
	/**
	 * Value of the default language configuration parameter
	 */
	public static StringParameter DEFAULT_LANGUAGE;
	/**
	 * The default time zone used for logging.
	 */
	public static StringParameter DEFAULT_TIMEZONE;
	/**
	 * Default virtual server ID for this install.
	 */
	public static IntegerParameter DEFAULT_VIRTUAL_SERVER;
	/**
	 * Files used an an indicator that a directory is to be displayed
	 */
	public static StringArrayParameter DIRECTORY_INDEX_FILES;
	/**
	 * Does the server automatically chunk file data
	 */
	public static BooleanParameter DOES_SERVER_AUTO_CHUNK;
	/**
	 * SMTP email address of the mail server.
	 */
	public static StringParameter EMAIL_ADDRESS;
	/**
	 * Whether to require that a newly created user prove control of an email
	 * address and other email verification features
	 */
	public static BooleanParameter EMAIL_VERIFICATION_ENABLED;
	/**
	 * Java class to be used as the global encryption class
	 */
	public static JavaClassParameter ENCRYPTION_ROUTINE;
	/**
	 * The listener classes to run asynchronously
	 */
	public static JavaClassArrayParameter ASYNC_EVENT_LISTENER_CLASSES;
	/**
	 * The listener classes to run synchronously
	 */
	public static JavaClassArrayParameter SYNC_EVENT_LISTENER_CLASSES;
	/**
	 * The listener classes to run immediately
	 */
	public static JavaClassArrayParameter IMMED_EVENT_LISTENER_CLASSES;
	/**
	 * All available custom event classes.
	 */
	public static JavaClassArrayParameter CUSTOM_EVENT_CLASSES;
	/**
	 * Flag to enable/disable file access evnts
	 */
	public static BooleanParameter FILE_EVENT_LOGGING_ENABLED;
	/**
	 * Java class name of the class that implements
	 * com.bridelin.fileSystem.api.FileSystemSecurityManager
	 */
	public static JavaClassParameter FILE_SYSTEM_SECURITY_MANAGER_CLASS;
	// used for content search
	public static JavaClassParameter CONTENT_SEARCH_CLASS;
	/**
	 * HomeDirectory property for principals who have not logged in.
	 */
	public static PathParameter HOME_DIR_FOR_UNAUTH_USERS;
	/**
	 * The Java class to use for handling HTTP session lifecycle events.
	 */
	public static SessionLifecycleClassParameter HTTP_SESSION_LIFECYCLE_CLASS;
	/**
	 * Value of the LDAP APP_PASSWORD configuration parameter
	 */
	public static StringParameter LDAP_APP_PASSWORD;
	/**
	 * Value of the LDAP APP_USER_DN configuration parameter
	 */
	public static StringParameter LDAP_APP_USER_DN;
	/**
	 * Value of the LDAP DEFAULT_SERVER configuration parameter
	 */
	public static IntegerParameter LDAP_DEFAULT_SERVER;
	/**
	 * Domain delimiter for exploding the domain name for searches.
	 */
	public static StringParameter LDAP_DOMAIN_DELIMITER;
	/**
	 * Value of the LDAP ENABLED_FLAG configuration parameter
	 */
	public static BooleanParameter LDAP_ENABLED_FLAG;
	/**
	 * Value of the LDAP GROUP_DISPLAY_NAME_ATTR_NAME configuration parameter
	 */
	public static StringParameter LDAP_GROUP_DISPLAY_NAME_ATTR_NAME;
	/**
	 * Value of the LDAP GROUP_MEMBER_ATTR_NAME configuration parameter
	 */
	public static StringParameter LDAP_GROUP_MEMBER_ATTR_NAME;
	/**
	 * Value of the LDAP GROUP_OBJECT_CLASS_ATTR_VAL configuration parameter
	 */
	public static StringParameter LDAP_GROUP_OBJECT_CLASS_ATTR_VAL;

	public static StringParameter LDAP_LANGUAGE_ATTRIBUTE_NAME;
	/**
	 * Value of the LDAP MAX_ATTEMPTS configuration parameter
	 */
	public static IntegerParameter LDAP_MAX_ATTEMPTS;
	/**
	 * Number of seconds to try to connect to the LDAP server
	 */
	public static IntegerParameter LDAP_MAX_CONNECT_ATTEMPT_SECONDS;
	/**
	 * When inclusive member flag set, retrieve all groups that a user is a
	 * member of from directly and nested. If false, retrieve only groups that a
	 * user is a member of directly.
	 */
	public static BooleanParameter LDAP_MEMBEROF_INCLUSIVE_FLAG;
	/**
	 * If not empty, attribute used to decide which groups a user may be a
	 * member of.
	 */
	public static StringParameter LDAP_MEMBERS_OF_ATTRIBUTE_NAME;
	/**
	 * Class used to determine what the base document store is for a new folder
	 * in LDAP.
	 */
	public static JavaClassParameter LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS;
	/**
	 * string used by LDAP user selector class to determine the relative path to
	 * the base documents store for the LDAP user.
	 */
	public static StringParameter LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE;
	/**
	 * Value of the LDAP OBJECT_CLASS_ATTR_NAME configuration parameter
	 */
	public static StringParameter LDAP_OBJECT_CLASS_ATTR_NAME;
	/**
	 * This parameter restricts access to the server to only LDAP user in a
	 * subtree. It is intended only as a means of restricting access only to
	 * LDAP users, as access by principals other than LDAP user are not
	 * restricted in any way.
	 */
	public static AllowableUnicodeLdapParameter LDAP_RESTRICT_ACCESS_SUBQUERY;
	/**
	 * This parameter restricts access to the server to only members of an LDAP
	 * group.
	 */
	public static StringParameter LDAP_RESTRICT_ACCESS_GROUP;
	/**
	 * Value of the LDAP LDAP_SEARCH_TIME_LIMIT configuration parameter
	 */
	public static IntegerParameter LDAP_SEARCH_TIME_LIMIT;
	/**
	 * Retrieve users and groups, or users and subgroups
	 */
	public static IntegerParameter LDAP_SEARCH_TYPE;

	/**
	 * Value of the LDAP SLEEP_SECONDS configuration parameter
	 */
	public static IntegerParameter LDAP_SLEEP_SECONDS;

	public static StringParameter LDAP_TIMEZONE_ATTRIBUTE_NAME;
	/**
	 * Value of the LDAP TYPE configuration parameter
	 */
	public static IntegerParameter LDAP_TYPE;
	public static StringParameter LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME;
	public static StringParameter LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME;
	public static StringParameter LDAP_USERID_ATTRIBUTE_NAME;
	public static StringParameter LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME;
	/** Value of the USER_EMAIL_ATTRIBUTE_NAME configuration parameter */
	public static StringParameter LDAP_USER_EMAIL_ATTRIBUTE_NAME;
	/**
	 * Value of the LDAP_USER_OBJECT_CLASS_ATTR_VAL configuration parameter
	 */
	public static StringParameter LDAP_USER_OBJECT_CLASS_ATTR_VAL;
	/**
	 * This parameter restricts access within the Storage Server Web UI to
	 * members of an LDAP group. (regardless of LDAP_RESTRICT_ACCESS_GROUP
	 * setting) It only affects the web UI, non-administration users that access
	 * the server through other means will not be restricted.
	 */
	public static StringParameter LDAP_WEBUI_RESTRICT_SEARCH_GROUP;
	/**
	 * These parameters provide a method for administrators to view only users
	 * with accounts in the Storage Server Web UI. To utilize this feature these
	 * paramjeters must specify a valid search user DN and Password, a group
	 * whose members are allowed to search, and a subquery that is used to find
	 * users. Note: Not all LDAP directories permit searching.
	 */
	public static AllowableUnicodeLdapParameter LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY;
	/**
	 * These parameters provide a method for administrators to view only users
	 * with accounts in the Storage Server Web UI. To utilize this feature these
	 * paramjeters must specify a valid search user DN and Password, a group
	 * whose members are allowed to search, and a subquery that is used to find
	 * users. Note: Not all LDAP directories permit searching.
	 */
	public static StringParameter LDAP_WEBUI_SEARCH_PASSWORD;
	/**
	 * These parameters provide a method for administrators to view only users
	 * with accounts in the Storage Server Web UI. To utilize this feature these
	 * paramjeters must specify a valid search user DN and Password, a group
	 * whose members are allowed to search, and a subquery that is used to find
	 * users. Note: Not all LDAP directories permit searching.
	 */
	public static StringParameter LDAP_WEBUI_SEARCH_USER_DN;
	/**
	 * If true, enables the feature that allows the LDAP connection to follow
	 * referrals. Disabled by default.
	 */
	public static BooleanParameter LDAP_FOLLOW_REFERRALS;
	/**
	 * The number of seconds before resources are considered locked by a
	 * principal and eligible for other principals to lock them.
	 */
	public static IntegerParameter LOCK_REFRESH_LATENCY_SECONDS;
	/**
	 * Value of the LOCK_TOKEN configuration parameter
	 */
	public static StringParameter LOCK_TOKEN;
	/**
	 * Maximum size of a DASL query.
	 */
	public static IntegerParameter MAX_DASL_QUERY_SIZE;
	/**
	 * Value of the MAX_LOCK_SECONDS configuration parameter
	 */
	public static IntegerParameter MAX_LOCK_SECONDS;
	/**
	 * The maximum number of principals to return in a principal search query.
	 */
	public static IntegerParameter MAX_PRINCIPAL_SEARCH_RESULTS;
	/**
	 * Value of the MIN_LOCK_SECONDS configuration parameter
	 */
	public static IntegerParameter MIN_LOCK_SECONDS;
	public static StringParameter JDBC_DRIVER_NAME;
	/**
	 * This parameter is used to validate user before. If it is initialized, the
	 * server logs in this directory.
	 */
	public static StringParameter MULTIPLE_USER_LOCATION_SEARCH;

	public static LongParameter NEW_USER_BANDWIDTH_QUOTA;

	/**
	 * Value of the LDAP NEW_USER_DOCUMENT_STORE_NAME configuration parameter
	 */
	public static NewUserDocumentStoreParameter NEW_USER_DOCUMENT_STORE;

	/**
	 * The new user quota in MBytes for the file system.
	 */
	public static LongParameter NEW_USER_QUOTA_MBYTES;
	/**
	 * Number of seconds between notification reports
	 */
	public static IntegerParameter NOTIFICATIONS_REPORT_FREQ;
	/**
	 * minimum number of seconds setting for a ResourceView.
	 */
	public static IntegerParameter NOTIFICATION_MINIMUM_DELAY_SECONDS;
	/**
	 * Sets the maximum value from 0 we will use as an offset in seconds for a
	 * notification report. This is used to set an individual email delay that
	 * reduces the likelihood of seeing the same report at the exact same time
	 * across multiple users. This is purely cosmetic.
	 */
	public static IntegerParameter NOTIFICATION_REPORT_OFFSET_SECONDS;
	/**
	 * Email account used for the from: value of notification emails
	 */
	public static StringParameter NOTIFICATION_SENDER_EMAIL;
	/**
	 * This parameter is used to determine if the server uses documentStore or
	 * principal to determine the owner of a resource.
	 * principalHomeDirectoryExtractionPattern:<your regular expression
	 * pattern>-If you want to use the above and extract the owner name from
	 * folder path
	 */
	public static OwnerDeterminationParameter OWNER_DETERMINATION_METHOD;
	/**
	 * Static entry path that is used as the prefix to the principal servlet.
	 * <br/>
	 */
	public static PathParameter PRINCIPAL_SERVLET_IN_PREFIX;
	/**
	 * Prefix to the principal servlet.
	 */
	public static PathParameter PRINCIPAL_SERVLET_OUT_PREFIX;
	/**
	 * Values: inaccessible The root view is completely inaccessible and non of
	 * the resources underneath the root view can be seen. personalGroups Only
	 * the resources that are within the users personal folder (location) and
	 * within groups that the user belongs to can be seen, the remainder of the
	 * hierarchy is inaccessible. unrestricted Resources from every
	 * LocationResource in the server can be seen, regardless of any permissions
	 * defined.
	 */
	public static RootViewParameter ROOT_VIEW_STATE;
	/**
	 * If true, a Server header will be sent back in WebDAV and HTTP operations;
	 * otherwise, it will be discarded.
	 */
	public static BooleanParameter SERVER_HEADER_ENABLED;
	/**
	 * Static entry path that is used as the prefix to the servlet name.
	 */
	public static PathParameter SERVLET_IN_PREFIX;
	/**
	 * The prefix to the servlet name.
	 */
	public static PathParameter SERVLET_OUT_PREFIX;
	/**
	 * The number of seconds to wait to time out a session idle connection.
	 */
	public static IntegerParameter SESSION_IDLE_TIMEOUT_SECONDS;
	/**
	 * The number of seconds to wait to time out a session.
	 */
	public static IntegerParameter SESSION_TIMEOUT_SECONDS;
	/**
	 * SMTP server address for sending email
	 */
	public static NetworkAddressParameter SMTP_SERVER;
	/**
	 * Specify the number of seconds to use for a default subscription
	 * expiration when no expiration is specified
	 */
	public static IntegerParameter SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS;
	/**
	 * System-wide parameter controlling whether WebDAV subscriptions are
	 * enabled. Disabled by default.
	 */
	public static BooleanParameter SUBSCRIPTIONS_ENABLED;
	/**
	 * This parameter is used to indicate if a group is to be treated as a super
	 * user.
	 */
	public static StringParameter SUPERUSER_GROUP_PRINCIPAL_ID;
	/**
	 * enabling / disabling tickets feature
	 */
	public static BooleanParameter TICKETS_ENABLED;
	/**
	 * Java class to be used for handling user lifecycle events.
	 */
	public static UserLifecycleClassParameter USER_LIFECYCLE_CLASS;
	public static JavaClassArrayParameter VIRUSSCAN_CLASS;
	public static StringParameter VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY;
	public static StringParameter VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE;

	public static BooleanParameter VIRUSSCAN_ENABLED;
	public static IntegerParameter VIRUSSCAN_MAX_SIMULTANEOUS;

	public static StringArrayParameter VIRUSSCAN_SERVER_GROUPS;

	public static BooleanParameter VIRUSSCAN_NOTIFICATION_ENABLED;

	public static PathParameter WEBDAV_SERVLET_IN_PREFIX;

	public static PathParameter WEBDAV_SERVLET_OUT_PREFIX;

	public static BooleanParameter WEBUI_CREATE_USER_ENABLED;

	public static BooleanParameter WEBUI_ENABLED;
	public static StringArrayParameter WEBUI_EMAIL_FOLDER_EXCLUDE_LIST;
	public static BooleanParameter CLASSIFICATION_ENABLED_FLAG;
	public static BooleanParameter PERSISTENT_COOKIE_FLAG;
	public static BooleanParameter WORKFLOW_ENABLED_FLAG;
	public static BooleanParameter RM_ENABLED_FLAG;
	public static IntegerParameter RM_LOG_LISTEN_MODE;
	public static StringArrayParameter RM_LOGGED_EVENT_CLASSES;
	public static StringParameter INDEX_LOCATION;
	public static BooleanParameter EVENT_BASED_INDEXING_ENABLED;
	public static IntegerParameter INDEX_LOCK_RELEASE_INTERVAL;
	public static IntegerParameter MAX_FILE_SIZE_TO_INDEX;
	public static JavaClassParameter LUCENE_ANALYZER;
	public static StringArrayParameter EXTENSIONS_NOT_TO_INDEX;
	public static BooleanParameter USE_DATES_FROM_HTTP_HEADER;
	public static StringParameter WEBUI_SERVLET_NAME;
	public static BooleanParameter ALLOW_PROPPATCH_DATES;
	public static PathParameter DOCUMENT_SERVLET_PREFIX;
	public static BooleanParameter ALLOW_EDIT_CONTENT_TYPE;
	public static StringParameter WEBVIEW_SERVLET_NAME;
	public static BooleanParameter SHARING_REQUIRE_ADMIN_PERMISSION;
	public static IntegerParameter SHARING_SHARE_TO_SYS_PRINCIPALS;
	public static IntegerParameter PRINCIPAL_AUTOCOMPLETE_LEN;
	public static IntegerParameter TRANSACTION_CHANGED_ENTRY_LIMIT;
	public static IntegerParameter TRANSACTION_READ_ENTRY_LIMIT;
	public static IntegerParameter LIMIT_SEARCH_PRINCIPAL;
	public static StringArrayParameter LIMIT_SEARCH_LOCATIONS;
	public static IntegerParameter PRINCIPAL_AUTOCOMPLETE_FIELDS;
	public static IntegerParameter PAGED_SEARCH_ITERATION_LIMIT;
	public static IntegerParameter NOTIFICATION_INTERVAL;
	public static StringParameter WIKI_PUBLISH_URL;
	public static IntegerParameter DEFAULT_EMAIL_METHOD;
	public static BooleanParameter CAN_USERS_CHOOSE_EMAIL_METHOD;
	public static BooleanParameter USE_SMTP_AUTHENTICATION;
	public static BooleanParameter USE_SSL;
	public static StringParameter SMTP_USERNAME;
	public static StringParameter SMTP_PASSWORD;
	public static BooleanParameter USE_SENDER_AS_FROM;
	public static IntegerParameter TRASH_PRUNING_NUM_DAYS;
	public static IntegerParameter TRASH_PRUNING_START_HOUR;
	public static BooleanParameter TRASH_AUTO_ADD_PERMISSIONS;
	public static BooleanParameter WEBDAV_USE_BRIDELIN_DATE_HEADER_FOR_ALL_PUTS;
	public static IntegerParameter SMTP_PORT;
	public static BooleanParameter CONTENT_SYSTEM_ENABLED;
	public static IntegerParameter USER_IDENTITY_MATCH_TYPE;
	public static StringParameter DEFAULT_FOR_COMMENTS;
	public static IntegerParameter SEARCH_INDEX_BATCH_SIZE;
	public static JavaClassArrayParameter THUMBNAIL_PROVIDERS;
	public static StringArrayParameter THUMBNAIL_IGNORED_EXTENSIONS;
	public static BooleanParameter GLOBAL_GROUPS_ENABLED;
	public static BooleanParameter CONTACT_LISTS_ENABLED;
	public static BooleanParameter WEBDAV_ENABLED;
	public static IntegerParameter SEARCH_INDEX_OPTIMIZE_SIZE;
	public static IntegerParameter NOTIFICATION_MAXIMUM_ITEM_COUNT;
	public static IntegerParameter GRID_LAZY_LOADING_MAX_LOAD;
	public static IntegerParameter GRID_LAZY_LOADING_PAGE_SIZE;
	public static IntegerParameter GRID_LAZY_LOADING_PAGE_COUNT;
	public static BooleanParameter ALLOW_DEPTH_INFINITY_PROPFIND;
	public static StringParameter CRITICAL_ERROR_NOTIFICATION_EMAIL;
	public static IntegerParameter CRITICAL_ERROR_NOTIFICATION_PERIOD;
	public static IntegerParameter EVENT_THREAD_MAXIMUM_COUNT;
	public static IntegerParameter WORKFLOW_FILE_RETENTION;
	public static LongParameter BIG_OPERATIONS_BATCH_SIZE;
	public static BooleanParameter ENTRY_READ_EVENT_ON_ALL_POSITIONS;
	public static IntegerParameter TRANSACTION_PROCESSING_MODE;
	public static BooleanParameter ALLOW_FILE_CONTENT_CACHING;
	public static BooleanParameter PREPEND_FULL_PATH_TO_URL;
	public static BooleanParameter TICKET_DEFAULT_PERMISSION_READONLY;
	public static BooleanParameter TICKET_DEFAULT_IS_LIFETIME_LIMITED;
	public static LongParameter TICKET_DEFAULT_LIFETIME_LIMITEDTO_VALUE;
	public static StringParameter TICKET_DEFAULT_LIFETIME_UNIT_SIZE;
	public static BooleanParameter ENABLE_LAUNCH_WEBFOLDER_BUTTON;
	public static BooleanParameter USE_ALWAYS_UTF8_FOR_SAVE_TO_ZIP;
	public static IntegerParameter THUMBNAIL_MAX_CONCURRENT;
	public static BooleanParameter IGNORE_OFFSET_FOR_QUOTA;
	public static IntegerParameter LARGE_OPERATION_USER_ENTRY_LIMIT;
	public static BooleanParameter SUCCESSFUL_LOGINS_AUDIT_ENABLED;
	public static BooleanParameter UNSUCCESSFUL_LOGINS_AUDIT_ENABLED;
	public static StringParameter UNIQUE_INSTALLATION_ID;
	public static BooleanParameter COOKIE_OPTIN_CONFIRMATION_REQUIRED;
	public static IntegerParameter DASL_QUERY_TIME_LIMIT;
	public static IntegerParameter DASL_QUERY_TIME_LIMIT_SUPERUSER;
	public static StringParameter TICKET_DEFAULT_PASSWORD_SETTINGS;
	public static BooleanParameter XFRAMEOPTIONS_HTTP_HEADER_ENABLED;
	public static IntegerParameter THUMBNAIL_MEMORY_LIMIT;

	public static AllowableUnicodeLdapParameter LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY;

	public static StringParameter TRASH_RETAIN_READ_PERMISSIONS;
	public static IntegerParameter DIR_SIZE_LOCK_LIMIT;
	public static BooleanParameter EXTERNAL_STORAGE_WATCHDOG_ENABLED;
	public static IntegerParameter THREAD_COUNT_CONTENT_PARSER;
	public static IntegerParameter THREAD_COUNT_INDEX_UNORPHANER;
	public static IntegerParameter THREAD_COUNT_INDEX_UPDATER;
	public static IntegerParameter MAXNUMBER_OF_PREPARSED_FILES;
	public static IntegerParameter INDEX_UNORPHANER_BATCH_SIZE;
	public static IntegerParameter INDEX_UNORPHANER_PAUSE_SECS;
	public static BooleanParameter REPORT_ERROR_ON_UNMOUNTED_INDEX;
	public static LongParameter LDAP_AUTHENTICATION_CACHE_SECONDS;
	public static BooleanParameter ALLOW_OPEN_FILES_IN_DRIVE;
	public static BooleanParameter INDEXING_ENABLED;
	public static StringParameter PARSE_TEMPORARY_LOCATION;
	public static BooleanParameter INDEX_UNORPHANER_ENABLED;
	public static IntegerParameter WORKFLOW_DEFAULT_DUE_IN_DAYS;
	public static IntegerParameter INDEX_QUEUE_ALERT_THRESHOLD;
	public static StringArrayParameter MIME_TYPES_NOT_TO_INDEX;

	public static String getBaseDBType() {
		return StartupParameters.getBaseDBType();
	}

	public static String getBaseDBUserName() {
		return StartupParameters.getBaseDBUserName();
	}

	public static String getBaseDBPassword() {
		return StartupParameters.getBaseDBPassword();
	}

	public static String getBaseJDBCConnectionURL() {
		return StartupParameters.getBaseJDBCConnectionURL();
	}

	public static String getBaseJDBCDriverClassName() {
		return StartupParameters.getBaseJDBCDriverClassName();
	}

	public static String getInstall() {
		return StartupParameters.getInstall();
	}

	public static String getLicense() {
		return StartupParameters.getLicense();
	}

	public static String getServerGroupName() {
		return StartupParameters.getServerGroupName();
	}

	public static String getServerIPAddress() {
		return StartupParameters.getServerIPAddress();
	}

	/**
	 * A startup value of -1 means no port was supplied, so the port configured for the current
	 * server group is used instead.
	 */
	public static int getServerInternalAdminPort() {
		if (StartupParameters.getServerInternalAdminPort() != -1)
			return StartupParameters.getServerInternalAdminPort();
		else
			return ServerGroup.getCurrentServerGroup().getServerInternalAdminPortNum();
	}

	public static int getServerLockPortNumber() {
		return StartupParameters.getServerLockPortNumber();
	}

	public static String getLastReload() {
		// A new formatter is created on each call because SimpleDateFormat is not thread safe.
		// This call fails if no load has yet set m_lastReload.
		SimpleDateFormat l_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
		return l_format.format(m_lastReload);
	}

	/**
	 * @return true if we managed to load parameters from the database
	 */
	public static boolean isLoadedFromDB() {
		return (m_loadState == LOADED);
	}

	public static String getParameterListing(String p_languageCode) {
		MessageBundle l_msgBun = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin",
				p_languageCode);
		ParameterMaster l_pm = getInstance();
		return l_pm.getInstanceParameterListing(l_msgBun);
	}

	/**
	 * Sets the connection pool's post-step flag before loading, so connections made during the
	 * version check use the same setting. A RuntimeException is logged instead of propagated;
	 * check isLoadedFromDB afterwards.
	 */
	public static synchronized void init(boolean p_checkPostSteps) {
		if (m_loadState == UNLOADED) {
			boolean l_failed = true;
			try {
				JDBCConnectionPool.setCheckPostSteps(p_checkPostSteps);
				load(p_checkPostSteps);
				l_failed = false;
			} catch (RuntimeException l_re) {
				XSSLog.logException(0, "ParameterMaster:279", "Failed to load", l_re);
			} finally {
				if (l_failed) {
					m_loadState = FAILED;
					m_singleton = null;
				}
			}
		}
	}

	/**
	 * Runs only on a server instance. Unloads without stopping threads, then reloads with
	 * post-step checks. If the unload itself failed, the state is FAILED and no reload is
	 * attempted.
	 */
	public static synchronized void reload() {
		if (!SERVER_INSTANCE)
			return;

		// unload
		if (m_loadState != UNLOADED)
			unload(false);
		// fail reload if failed earlier
		if (m_loadState == FAILED)
			return;
		// Reached only when the unload succeeded. A failed load inside this call leaves the state
		// FAILED until the next unload.
		if (m_loadState == UNLOADED)
			load(true);
	}

	// **************************************************************
	// **************************************************************
	// **** Public Methods - hiding some implementation details *****
	// **************************************************************
	// **************************************************************

	/**
	 * Get a global parameter from the parameter index
	 *
	 * @return the parameter.
	 */
	public static Parameter getGlobalParameter(int p_paramIndex) {
		Parameter l_return = null;
		try {
			l_return = getInstance().getInstanceParameter(p_paramIndex);
		} catch (InternalException l_ie) {
			XSSLog.logException(0, "ParameterMaster:267", l_ie);
		}
		return l_return;
	}

	/**
	 * Writes straight to the database using the caller's connection. The in-memory values change
	 * only after the parameter reload requested by CacheMaster.
	 */
	public static void setParameter(Context p_context, String p_serverGroup, String p_parameterName, String p_value)
			throws StorageServerException {
		try {
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms;
			l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
			l_pms.setParameter(l_dbcon, p_value, p_serverGroup, p_parameterName);

		} catch (InternalException l_ie) {
			throw new StorageServerException("ParameterMaster:172", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	/**
	 * Global parameters and the "default" server group cannot be removed, because the loader
	 * depends on default values for every global parameter.
	 */
	public static void removeParameter(Context p_context, String p_serverGroup, String p_parameterName)
			throws StorageServerException {
		try {
			int l_index = ParameterData.getParameterIndex(p_parameterName);
			if (ParameterData.isGlobalParameter(l_index))
				throw new StorageServerException("ParameterMaster:163 - can't remove global parameter", p_context);
			if (p_serverGroup.equals("default"))
				throw new StorageServerException("ParameterMaster:165 - can't remove default server group parameter",
						p_context);

			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms;
			l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
			l_pms.removeParameter(l_dbcon, p_serverGroup, p_parameterName);

		} catch (InternalException l_ie) {
			throw new StorageServerException("ParameterMaster:171", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	public static void addServerGroup(Context p_context, String p_serverGroup) throws StorageServerException {
		try {
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms;
			l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
			l_pms.addServerGroup(l_dbcon, p_serverGroup);

		} catch (InternalException l_ie) {
			throw new StorageServerException("ParameterMaster:30", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	public static void removeServerGroup(Context p_context, String p_serverGroup) throws StorageServerException {
		try {
			JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms;
			l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
			l_pms.removeServerGroup(l_dbcon, p_serverGroup);

		} catch (InternalException l_ie) {
			throw new StorageServerException("ParameterMaster:307", l_ie, p_context);
		}

		CacheMaster.setReloadParams(p_context);
	}

	public static String getBridelinBasePatchVersionNumber() {
		return m_bridelinBasePatchVersion;
	}

	public static String getBridelinPatchVersionNumber() {
		return m_bridelinPatchVersion;
	}

	public static String getBridelinReleaseVersionNumber() {
		return m_bridelinReleaseVersion;
	}

	/**
	 * Ready requires both a completed load and the running flag, which is set separately once the
	 * startup tasks finish.
	 */
	public static boolean isReady() {
		return ((m_loadState == LOADED) && (m_systemIsRunning));
	}

	public static boolean isLoading() {
		return (m_loadState == LOADING);
	}

	public static boolean isUnloaded() {
		return (m_loadState == UNLOADED);
	}

	// **************************************************************
	// **************************************************************
	// ****** Implementation methods and support *********
	// **************************************************************
	// **************************************************************

	public static boolean registerServer() throws InternalException {
		// The borrowed connection is returned to the pool even if registration or commit fails.
		JDBCConnection l_dbcon = null;
		try {
			try {
				l_dbcon = JDBCConnectionPool.borrowBaseConnection();
				ParameterMasterSql l_pms;
				l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
				boolean l_ret = l_pms.registerServer(l_dbcon, getServerIPAddress(), getServerInternalAdminPort(),
						ParameterMaster.getInstance().getServerRunIdInternal(), getServerGroupName(),
						ServletUtil.getGMT());
				l_dbcon.commit();
				return l_ret;
			} finally {
				if (l_dbcon != null)
					JDBCConnectionPool.returnConnection(l_dbcon);
				l_dbcon = null;
			}
		} catch (SQLException l_se) {
			throw new InternalException("ParameterMaster:262", l_se);
		}
	}

	/**
	 * @param p_stopThreads
	 *            if true, also marks the threads stopping as completed. If
	 *            false, has to be called only by a thread belonging to restart
	 *            methods.
	 */
	public static synchronized void unload(boolean p_stopThreads) {
		// A FAILED state also counts as loaded here, so unload resets FAILED back to UNLOADED and
		// allows a fresh load.
		if (m_loadState != UNLOADED) {
			boolean l_failed = true;
			try {
				// remove me from keep-alive
				KeepAliveThread.getInstance().removeObject("ParameterMaster");
				// With p_stopThreads false, the restart flag is left set; the restart code that
				// called this must clear it.
				if (p_stopThreads)
					threadsStoppingCompleted();
				m_singleton = null;
				m_loadState = UNLOADED;
				l_failed = false;
			} finally {
				if (l_failed) {
					m_loadState = FAILED;
					m_singleton = null;
				}
			}
		}
	}

	/**
	 * Indicates whether the system is fully started and online. This differs
	 * from the loaded flag because database reporting tasks must be complete
	 * before the system is reported to be fully running.
	 */
	public static boolean getSystemIsRunning() {
		return m_systemIsRunning;
	}

	/**
	 * Allows other classes to manipulate the systemIsRunning flag.
	 */
	public static void setSystemIsRunning(boolean p_systemIsRunning) {
		m_systemIsRunning = p_systemIsRunning;
	}

	/**
	 * Indicates whether a threads stopping is currently happening in a
	 * different thread
	 */
	public static synchronized boolean areThreadsBeingStopped() {
		return m_restartGoing;
	}

	/**
	 * Should be called before start of any thread stopping. Will throw an
	 * InternalException if called while another thread stopping is currently
	 * happening
	 */
	public static synchronized void initiateThreadsStopping() throws InternalException {
		if (m_restartGoing)
			throw new InternalException(
					"Cannot initiate the threads stopping while not finished the previous attempt");
		else
			m_restartGoing = true;
	}

	/**
	 * Indicates whether a system shutdown is currently happening in a
	 * different thread
	 */
	public static synchronized boolean isSystemShuttingDown() {
		return m_inShutdown;
	}

	/**
	 * Should be called before start of any system shutdown. Will throw an
	 * InternalException if called while another system shutdown is currently
	 * happening
	 */
	public static synchronized void initiateSystemShutdown() throws InternalException {
		if (m_inShutdown)
			throw new InternalException(
					"Cannot initiate the system shutdown while not finished the previous attempt");
		else
			m_inShutdown = true;
	}

	/**
	 * Signals the system shutdown is completed.
	 */
	public static void systemShutdownCompleted() {
		m_inShutdown = false;
	}

	/**
	 * generates a parameter listing and logs it in the server log file within a
	 * new Thread, to prevent lock up during server quit.
	 */
	public static void logParameterListing() {
		// parameter listing
		Runnable l_runnable = new ParameterListingRunnable();
		Thread l_thread = new Thread(l_runnable, "Parameter Listing");
		l_thread.start();
	}

	/**
	 * Returns whether we are running on a Bridelin Server or as a local instance
	 */
	public static final boolean SERVER_INSTANCE = System.getProperty("Bridelin.RunMode", "server").equals(
			"server");

	/**
	 * This date represents the GMT/UTC date when the ParameterMaster was loaded
	 */
	private static Timestamp m_lastReload;

	public static void setRunningUnitTests() {
		m_parameterListingEnabled = false;
	}

	public static boolean isRunningUnitTests() {
		return !m_parameterListingEnabled;
	}

	public static int getServerRunId() {
		if (isReady())
			return getInstance().getServerRunIdInternal();
		return 0;
	}

	private static synchronized void threadsStoppingCompleted() {
		m_restartGoing = false;
	}

	/**
	 * Double-checked lazy access: the first read is unsynchronized, and the second read under the
	 * class lock stops two threads from both loading. When the singleton is missing, this triggers
	 * a full load with post-step checks. It throws if that load fails, so callers never receive
	 * null.
	 */
	private static ParameterMaster getInstance() {
		ParameterMaster l_singleton = m_singleton;
		if (l_singleton == null) {
			synchronized (ParameterMaster.class) {
				l_singleton = m_singleton;
				if (l_singleton == null) {
					load(true);
					l_singleton = m_singleton;
					// Because load returns quietly when the state is not UNLOADED, calling this
					// after FAILED cannot retry and always throws. Only unload or init can reset
					// the state.
					if (l_singleton == null || m_loadState == FAILED)
						throw new RuntimeException("Failure to load ParameterMaster - check logs");
				}
			}
		}
		return l_singleton;
	}

	/**
	 * Does nothing unless the state is UNLOADED, so repeated calls are harmless and a FAILED state
	 * stays failed. Constructor exceptions are swallowed here; the state is set to FAILED instead.
	 */
	private static synchronized void load(boolean p_checkPostSteps) {
		if (m_loadState == UNLOADED) {
			boolean l_failed = true;
			try {
				ParameterMaster l_singleton = null;
				try {
					l_singleton = new ParameterMaster(p_checkPostSteps);
				} catch (Exception l_e) {
					CustomLog.swallowExceptionWithoutLogging(
							"Historical reasons, should be once checked and corrected", l_e);
					m_loadState = FAILED;
					m_singleton = null;
					return;
				}
				m_loadState = LOADED;
				m_singleton = l_singleton;
				if (XSSLog.m_bAdminTrace)
					XSSLog.log(35, "ParameterMaster:296",
							"New ParameterMaster instance created and parameters reloaded from database");
				// Registration, system start and the boot flag run only after m_singleton is
				// published, because they may call getInstance; before that point they would
				// trigger another load. An exception in any of them marks the load FAILED.
				KeepAliveThread.getInstance().addObject("ParameterMaster", m_singleton);
				SystemStarter.startSystemUsingSubthread();
				BootloadManager.setSystemHasBooted();
				l_failed = false;
			} finally {
				if (l_failed) {
					m_loadState = FAILED;
					m_singleton = null;
				}
			}
		}
	}

	static {
		// Initialises the public parameter fields of this class for the "default" group when the
		// class loads, before any database load.
		ParameterUtil.initParameterFields(null, ParameterMaster.class, "default");
		m_bridelinBasePatchVersion = Version.getPatchVersion();
		m_bridelinReleaseVersion = HotfixVersion.getReleaseVersion();
		m_bridelinPatchVersion = HotfixVersion.getPatchVersion();
		ClassVersionCache
				.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ParameterMaster.java#301 $");
		m_singleton = null;
	}

	private static class ParameterListingRunnable implements Runnable {
		public void run() {
			// Unit tests turn listing off through setRunningUnitTests, but the timestamp format is
			// logged in both cases.
			if (m_parameterListingEnabled) {
				ParameterMaster l_pm = getInstance();
				// Locking the instance keeps two concurrent listings from interleaving while the
				// listing is built.
				synchronized (l_pm) {
					MessageBundle l_msgBun = MessageBundleFactory
							.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
					String l_listing = l_pm.getInstanceParameterListing(l_msgBun);
					XSSLog.log(1, "ParameterMaster:308", l_listing);
				}
			} else {
				XSSLog.log(1, "ParameterMaster:668", "Parameter listing is disabled");
			}

			MessageBundle l_bundle = MessageBundleFactory.getPreferredMessageBundle(
					AdminUtil.getAdminMessageBundleName(), "en");
			String l_timeExampleForTaskManager = TaskDisplayUtil.printTimestamp(new Timestamp(System
					.currentTimeMillis()), l_bundle);
			XSSLog.log(1, "ParameterMaster:808", "Task manager time stamp format = "
					+ l_timeExampleForTaskManager);
		}
	}

	/**
	 * Builds the singleton: hotfix check, JDBC driver, release/version check against the database,
	 * parameter load, server group check, license check, server lock, then a run id. Each step
	 * assumes the previous one succeeded, so reordering can fail startup; for example, the version
	 * check must pass before parameter rows are read. Any failure leaves the load state FAILED and
	 * the singleton null.
	 */
	private ParameterMaster(boolean p_checkPostSteps) {
		boolean l_failed = true;
		try {
			// LOADING is set first so code called during construction can tell a load is in
			// progress; the finally block below turns it into FAILED if construction does not
			// finish.
			m_loadState = LOADING; // allows it to access itself via
			// getInstance
			try {
				m_lastReload = ServletUtil.getGMT();

				// local instances flush the log, stop threads and unload at
				// shutdown
				if (!SERVER_INSTANCE) {
					try {
						// Only local instances register this hook. When the JVM exits it flushes
						// the log, stops threads and unloads with p_stopThreads true, which also
						// clears the restart flag.
						Runtime.getRuntime().addShutdownHook(new Thread() {
							public void run() {
								XSSLogger.getInstance().flush();
								SystemStarter.stopAllThreads();
								unload(true);
							}
						});
					} catch (IllegalStateException e) {
						// This occurs during thread initialization stage if
						// the VM is already shutting down
						return;
					}
				}

				// normal startup
				checkInstalledHotPatch();

				loadBaseJDBCDriver();

				checkReleaseVersionAgainstDB(p_checkPostSteps);

				loadParametersFromDB();

				// the server group could have been removed while the server
				// was down; report it and prevent the server from starting up
				try {
					checkServerGroupValid(getServerGroupName());
				} catch (BridelinException l_xe) {
					// Only a missing server group is sent to the critical error reporter. Every
					// BridelinException is rethrown, so any failure in this check stops startup.
					if (l_xe instanceof MissingServerGroupException) {
						MessageBundle l_msgBundle = MessageBundleImpl
								.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
						String l_message = l_msgBundle.getFormattedString(
								"XM_MISSING_SERVER_GROUP_DETAILS", new Object[] { getServerGroupName() });
						CriticalErrorReporterImpl.getInstance().reportCriticalError(
								2, l_message, l_xe);
					}
					throw l_xe;
				}
				checkLicense();
				lockServerInstance();
				// A new run id is taken from the sequence on every successful construction, so
				// each load or reload gets a distinct id. registerServer and getServerRunId report
				// this value.
				m_serverRunId = SequenceGenerator.getNextval("xy_unique_identifier");
				m_loadState = LOADED;
				l_failed = false;
			} catch (Exception l_e) {
				// Don't re-log "license not valid" errors, they're logged up
				// the chain
				if (!(l_e instanceof LicenseCheckException)) {
					XSSLog.logException(0, "Bridelin WebFile Server failed to load "
							+ HotfixVersion.getPatchVersion(), l_e);
				}
				XSSLogger.getInstance().flush();
				// Checked exceptions are wrapped in a RuntimeException carrying only a fixed
				// message, so callers see only unchecked exceptions from the constructor.
				if (l_e instanceof RuntimeException)
					throw (RuntimeException) l_e;
				else
					throw new RuntimeException("ParameterMaster failed to load");
			}
		} finally {
			if (l_failed) {
				m_loadState = FAILED;
				m_singleton = null;
			}
		}
	}

	// Check license from DB
	private void checkLicense() throws InternalException {
		// Uses a temporary connection that is closed before the result is examined. Any exception
		// from the license check counts as an invalid license.
		JDBCConnection l_dbcon = getBaseConnection();
		LicenseManager l_manager = new LicenseManager(l_dbcon);
		boolean l_valid = false;
		try {
			try {
				l_valid = l_manager.checkLicense(getLicense());
			} finally {
				l_dbcon.internalClose();
				l_dbcon = null;
			}
		} catch (Exception l_e) {
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",
					l_e);
			l_valid = false;
		}
		if (!l_valid) {
			StringBuffer l_errorMsg = new StringBuffer();
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("Cannot start server, your License is invalid (" + getLicense() + ")");
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("Please contact your sales representative");
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append(System.getProperty("line.separator"));
			XSSLog.log(0, "ParameterMaster:584", l_errorMsg.toString());
			throw new LicenseCheckException(l_errorMsg.toString());
		}
	}

	/**
	 * Reads the parameter values of the current server group: the default group's values,
	 * overridden by the group's own. p_overridden receives which values the group overrides.
	 */
	public static String[] loadServerGroupValues(JDBCConnection p_conn, Boolean[] p_overridden) throws InternalException {
		String[] l_paramValues = new String[Parameters.PARAMETER_LIST_SIZE];
		ParameterMasterSql l_pms = (ParameterMasterSql) p_conn.sqlClassLookup(m_className);
		Map<String, String> l_defaultValues = l_pms.loadParametersFromDB(p_conn,
				"default");
		// initially load default values
		for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
			l_paramValues[i] = l_defaultValues.get(ParameterData.getParameterName(i));
			p_overridden[i] = Boolean.FALSE;
		}
		// override with values from the current server group
		if (!getServerGroupName().equals("default")) {
			Map<String, String> l_thisSGValues = l_pms.loadParametersFromDB(p_conn,
					getServerGroupName());
			for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
				String l_name = ParameterData.getParameterName(i);
				if (l_thisSGValues.get(l_name) != null) {
					l_paramValues[i] = l_thisSGValues.get(l_name);
					p_overridden[i] = Boolean.TRUE;
				}
			}
		}
		return l_paramValues;
	}

	/**
	 * Loads the default and server group parameter values from the database.
	 */
	private void loadParametersFromDB() throws InternalException, Exception {
		// Retries the connection once a second. The first attempt plus ten retries means 11
		// attempts; on the 11th failure the exception is rethrown.
		JDBCConnection l_conn = null;
		int l_tries = 0; // number of retries when trying to reach the database
		do {
			try {
				l_conn = getBaseConnection();
			} catch (Exception e) {
				// l_tries is compared before it is incremented, so the throw happens when it has
				// already reached 10, that is, on the 11th failure.
				if (l_tries++ == 10) {
					throw e;
				} else {
					try {
						Thread.sleep(1000);
					} catch (Exception l_e) {
						CustomLog.swallowExceptionWithoutLogging(
								"Historical reasons, should be once checked and corrected", l_e);
					}
				}
			}
		} while (l_conn == null);
		try {
			try {
				Boolean[] l_overridden = new Boolean[Parameters.PARAMETER_LIST_SIZE];
				String[] l_paramValues = loadServerGroupValues(l_conn, l_overridden);
				// Globals are set before the current server group is built, so code using the
				// server group sees the new global values.
				loadValuesIntoGlobals(l_paramValues);
				ServerGroupImpl.loadCurrentServerGroup(getServerGroupName(), l_paramValues, l_overridden);
				l_conn.commit();

			} finally {
				if (l_conn != null) {
					l_conn.internalClose();
					l_conn = null;
				}
			}
		} catch (Exception l_e) {
			// The failure is logged with the startup settings, leaving out the database password,
			// and then rethrown.
			StringBuffer l_errorMsg = new StringBuffer();
			l_errorMsg.append("  Bridelin.Install=" + getInstall());
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("  Bridelin.ServerGroup=" + getServerGroupName());
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("  Bridelin.BaseDBType=" + getBaseDBType());
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("  Bridelin.BaseDBUserName=" + getBaseDBUserName());
			l_errorMsg.append(System.getProperty("line.separator"));
			l_errorMsg.append("  Bridelin.BaseJDBCConnectionURL=" + getBaseJDBCConnectionURL());
			l_errorMsg.append(System.getProperty("line.separator"));

			XSSLog.logException(0, "ParameterMaster:658", l_errorMsg
					.toString(), l_e);

			throw l_e;
		}

	}

	// initial server group validity check
	@SuppressWarnings("deprecation")
	private void checkServerGroupValid(String p_initialServerGroupName) throws BridelinException {
		JDBCConnection l_dbcon = getBaseConnection();
		JDBCResultSetWrapper l_rset = null;
		AdminSql l_SGSql = (AdminSql) l_dbcon
				.sqlClassLookup("com.bridelin.storageServer.admin.api.ServerGroup");
		boolean l_sgValid = true;

		try {
			try {
				l_rset = l_SGSql.getServerGroup(l_dbcon, p_initialServerGroupName);
				if (!l_rset.next()) {
					l_sgValid = false;
				}
			} finally {
				if (l_rset != null) {
					l_rset.close();
				}

				l_dbcon.internalClose();
				l_dbcon = null;
			}

		} catch (Exception l_e) {
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected",
					l_e);
			l_sgValid = false;
		}

		if (!l_sgValid) {
			throw new MissingServerGroupException(p_initialServerGroupName);
		}
	}

	/**
	 * Only global parameters are set here. A global with no parameter instance or a null value
	 * stops the load. A value rejected by startupSetValue is only logged, and loading continues.
	 */
	private void loadValuesIntoGlobals(String[] p_values) throws InternalException {
		// roll through the parameter definitions - only looking at global
		// parameters
		for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
			if (ParameterData.isGlobalParameter(i)) {
				ParameterImpl l_parameter = ParameterData.getParameterInstance(i);
				if (l_parameter == null)
					throw new InternalException("ParameterMaster:659 - missing parameter at " + i);
				if (p_values[i] == null)
					throw new InternalException("ParameterMaster:657 - missing value for " + i + ":"
							+ l_parameter.getName());

				// set the global value
				String l_error;
				if ((l_error = l_parameter.startupSetValue(p_values[i])) != null)
					XSSLog.log(37, "ParameterMaster:711", l_error);
			}
		}
	}

	private void loadBaseJDBCDriver() throws InternalException {
		// java class name verifier
		if (getBaseJDBCDriverClassName() != null && !getBaseJDBCDriverClassName().isEmpty()) {
			try {
				Class.forName(getBaseJDBCDriverClassName()).newInstance();
			} catch (Exception l_e) {
				throw new InternalException("ParameterMaster:781 - Failed to load base JDBC driver: '"
						+ getBaseJDBCDriverClassName() + "'", l_e);
			}
		} else {
			XSSLog
					.log(16, "ParameterMaster:839",
							"Failed to load base JDBC driver: no class specified");
		}
	}

	// **************************************************************
	// **** Implementation Methods **********************************
	// **************************************************************

	private Parameter getInstanceParameter(int p_paramIndex) throws InternalException {
		if (!ParameterData.isGlobalParameter(p_paramIndex))
			throw new InternalException("ParameterMaster:783 - Parameter index " + p_paramIndex
					+ " does not appear to be a global parameter.");
		return ParameterData.getParameterInstance(p_paramIndex);
	}

	private String getInstanceParameterListing(MessageBundle p_msgBun) {
		StringBuffer l_listing = new StringBuffer();
		String l_line = System.getProperty("line.separator");

		l_listing.append(p_msgBun.getString("WFS_PARAMETER_LISTING"));
		l_listing.append(l_line);
		l_listing.append(p_msgBun.getString("WFS_VERSION")+": ");
		l_listing.append(getBridelinBasePatchVersionNumber());
		l_listing.append(l_line);

		// The hotfix line appears only when the patched version differs from the base version.
		if (!getBridelinBasePatchVersionNumber().equals(getBridelinPatchVersionNumber())) {
			l_listing.append(p_msgBun.getString("WFS_HOTFIX_VERSION")+": ");
			l_listing.append(getBridelinPatchVersionNumber());
			l_listing.append(l_line);
		}

		// indicates time at which server information was reloaded
		l_listing.append(p_msgBun.getString("SERVER_RELOADED_AT") + ": "+ getLastReload() + l_line);

		if (SERVER_INSTANCE) {
			l_listing.append("Bridelin.RunMode = BridelinStorageServer");
			l_listing.append(l_line);
		}

		// startup parameters used to launch this instance of the server
		l_listing.append(p_msgBun.getString("INIT_PARAMETER_VALUES"));
		l_listing.append(l_line);
		// take the parameters directly -- do not hide
		l_listing.append("  Bridelin.Install=" + getInstall());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.ServerGroup=" + getServerGroupName());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.BaseDBType=" + getBaseDBType());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.BaseDBUserName=" + getBaseDBUserName());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.BaseJDBCDriverName=" + getBaseJDBCDriverClassName());
		l_listing.append(l_line);
		l_listing.append("  Bridelin.BaseJDBCConnectionURL=" + getBaseJDBCConnectionURL());
		l_listing.append(l_line);

		l_listing.append("  Bridelin.ServerIPAddress=" + getServerIPAddress());
		l_listing.append(l_line);

		l_listing.append(l_line);

		// now dump global parameter values
		l_listing.append(p_msgBun.getString("GLOBAL_PARAMETER_VALUES"));
		l_listing.append(l_line);

		// in order to sort, have to build up a list and sort
		Vector<String> l_params = new Vector<String>();
		for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
			try {
				if (ParameterData.isGlobalParameter(i)) {
					ParameterImpl l_parameter = ParameterData.getParameterInstance(i);
					StringBuffer l_tempString = new StringBuffer();
					l_tempString.append("  ");
					l_tempString.append(l_parameter.getName());
					l_tempString.append("=");
					// Values marked hidden are replaced by the bundle's placeholder text.
					l_tempString
						.append(l_parameter.isValueHidden() ? p_msgBun.getString("HIDDEN_PARAMETER_VALUE")
								: l_parameter.getValue());

					l_tempString.append(l_line);
					l_params.add(l_tempString.toString());
				}
			} catch (InternalException l_ie) {
				XSSLog.logException(37, "ParameterMaster:944", l_ie);
			}
		}
		// Entries are sorted as whole lines of the form "  name=value", so the order follows
		// parameter names.
		String[] l_sortMe = new String[l_params.size()];
		l_params.copyInto(l_sortMe);
		Arrays.sort(l_sortMe);
		for (int i = 0; i < l_sortMe.length; i++) {
			l_listing.append(l_sortMe[i]);
		}

		l_listing.append(l_line);

		// prints server group information
		l_listing.append(p_msgBun.getString("SERVER_GROUP_PARAMETER_VALUES"));
		l_listing.append(l_line);
		l_listing.append(((ServerGroupImpl) ServerGroup.getCurrentServerGroup()).getParameterListing());
		l_listing.append(l_line);

		// runtime server properties
		l_listing.append(RuntimeProperties.getInstance().getRuntimePropertiesListing(p_msgBun));
		l_listing.append(l_line);

		// List of virtual servers on this system
		l_listing.append(p_msgBun.getString("HOSTED_VIRTUAL_SERVERS"));
		l_listing.append(l_line);
		VirtualServer[] l_vss = VirtualServer.findVirtualServers();
		if (l_vss.length == 0)
			l_listing.append("  *" + p_msgBun.getString("NONE") + "*");
		for (int i = 0; i < l_vss.length; i++) {
			l_listing.append("  ");
			l_listing.append(l_vss[i].getName());
			if (l_vss[i].isDefaultVirtualServer())
				l_listing.append("  (" + p_msgBun.getString("DEFAULT") + ")");
			l_listing.append(l_line);

			NetworkAddress[] l_netAddresses = null;
			try {
				l_netAddresses = l_vss[i].findAllNetworkAddresses();
			} catch (Exception l_e) {
				CustomLog.swallowExceptionWithoutLogging(
						"Historical reasons, should be once checked and corrected", l_e);
				l_listing.append("ERROR LOADING NETWORK ADDRESSES");
				l_netAddresses = new NetworkAddress[0];
			}
			for (int j = 0; j < l_netAddresses.length; j++) {
				l_listing.append("    ");

				// protocol codes: 0 = HTTP, 1 = HTTPS, 2 = SMB
				int l_protocol = l_netAddresses[j].getProtocol();
				if (l_protocol == 0)
					l_listing.append("HTTP ");
				else if (l_protocol == 1)
					l_listing.append("HTTPS ");
				else if (l_protocol == 2)
					l_listing.append("SMB ");
				else
					l_listing.append("UNKNOWN ");
				l_listing.append(l_netAddresses[j].getHost());
				l_listing.append(":");
				l_listing.append(l_netAddresses[j].getPort());
			}
			l_listing.append(l_line);
		}

		l_listing.append(l_line);

		return l_listing.toString();
	}

	/**
	 * Builds a temporary, startup-only pool from the startup parameters, so it works before the
	 * main pool and the database parameters exist.
	 */
	private JDBCConnection getBaseConnection() throws InternalException {
		PoolParameters l_poolParams = new PoolParameters("ParamMasterTempStartup", getBaseDBType(),
				getBaseDBUserName(), getBaseDBPassword(), getBaseJDBCDriverClassName(),
				getBaseJDBCConnectionURL(), 30, 1, 1, 1000, null);

		return JDBCConnection.getConnectionFromPoolParameters(l_poolParams,
				0);
	}

	/**
	 * @return the current time of the database server in milliseconds since
	 *         the epoch, or 0 if no result was returned.
	 */
	public static long getCurrentTimeFromDatabaseServer(Context p_context) throws RuntimeException {
		JDBCConnection l_dbcon = null;
		try {
			l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
			ParameterMasterSql l_pms = (ParameterMasterSql) l_dbcon.sqlClassLookup(m_className);
			JDBCResultSetWrapper l_rset = null;
			// If the row holds a null timestamp, getTime fails with an exception instead of
			// returning a value. When there is no result set, 0 is returned.
			long l_dbTime = Long.MAX_VALUE;
			try {
				l_rset = l_pms.getCurrentTimeFromDatabaseServer(l_dbcon);
				if (l_rset == null) {
					return 0;
				}
				l_rset.next();
				l_dbTime = l_rset.getTimestamp(1).getTime();
			} finally {
				if (l_rset != null) {
					l_rset.close();
					l_rset = null;
				}
			}
			return l_dbTime;
		} catch (StorageServerException l_sse) {
			XSSLog.logException(0, "ParameterMaster:904", l_sse);
			throw new RuntimeException(
					"Unable to verify clock offset against database server (Caught Exception: "
							+ l_sse.getMessage() + ")\nJDBC URL was '" + getBaseJDBCConnectionURL() + "'");
		} catch (InternalException l_ie) {
			XSSLog.logException(0, "ParameterMaster:909", l_ie);
			throw new RuntimeException(
					"Unable to verify clock offset against database server (Caught Internal Exception: "
							+ l_ie.getMessage() + ")\nJDBC URL was '" + getBaseJDBCConnectionURL() + "'");
		}
	}

	/**
	 * An InstallModelException from the version check is logged and rethrown as a RuntimeException
	 * that shows the three version numbers. A failure to close the connection is ignored.
	 */
	private void checkReleaseVersionAgainstDB(boolean p_checkPostSteps) throws InternalException {
		JDBCConnection l_conn = null;
		try {
			l_conn = getBaseConnection();
			int l_v1 = HotfixVersion.getV1();
			int l_v2 = HotfixVersion.getV2();
			int l_v3 = HotfixVersion.getV3();
			try {
				InstallableModuleRegistry.versionCheck(l_v1, l_v2, l_v3, p_checkPostSteps, l_conn);
			} catch (InstallModelException l_ie) {
				XSSLog.logException(0, "ParameterMaster:1115", l_ie);
				throw new RuntimeException(
						"Unable to verify version information in the database server (Caught Internal Exception: "
								+ l_ie.getMessage() + ")\nversion is '" + l_v1 + "." + l_v2 + "." + l_v3
								+ "'");
			}
		} finally {
			try {
				if (l_conn != null)
					l_conn.internalClose();
			} catch (java.sql.SQLException l_sqe) {
			}
		}
	}

	/**
	 * Performs sanity checks on the installed hotfixes.
	 *
	 * @throws HotfixCheckException
	 */
	private static void checkInstalledHotPatch() throws HotfixCheckException {
		HotfixChecker.checkInstalledHotfixes();
	}

	private static void lockServerInstance() throws InternalException {

		if (SERVER_INSTANCE)
			(ServerLocker.getInstance()).lockServerInstance();
	}

	private int getServerRunIdInternal() {
		return m_serverRunId;
	}

	private static boolean m_systemIsRunning = false;
	private static boolean m_restartGoing = false;
	private static boolean m_inShutdown = false;

	private static boolean m_parameterListingEnabled = true;

	/**
	 * Load states: UNLOADED lets a load run, LOADING is used during construction, LOADED is ready,
	 * and FAILED blocks load until unload resets it.
	 */
	private static final int UNLOADED = 0;
	private static final int LOADING = 1;
	private static final int LOADED = 2;
	private static final int FAILED = 9;

	private static int m_loadState = UNLOADED;

	private static final String m_bridelinBasePatchVersion;
	private static final String m_bridelinReleaseVersion;
	private static final String m_bridelinPatchVersion;
	private static final String m_className = "com.bridelin.common.ParameterMaster";

	private int m_serverRunId;

	private static ParameterMaster m_singleton;

}
