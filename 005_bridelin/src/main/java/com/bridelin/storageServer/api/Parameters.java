/*
 * Gives the storage server static, typed access to its configuration parameters, reading and
 * writing each one through the matching field of ParameterMaster. A running counter gives every
 * parameter an int index, and getGlobalParameter uses those indexes, bounded by the counter's
 * final value, to return global Parameter objects. Most accessors return the stored value
 * unchanged as a string, int, long, boolean or string array. Some clamp it to fixed ranges,
 * combine two parameters, fall back to a default, or turn a stored word into one of the nested
 * enums. The two LDAP password parameters are kept as encrypted hex and decrypted on read, and the
 * group-principal getters can rewrite their stored parameter under an admin context.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.util.DatabasePasswordUtil;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members, and the private constructor means nothing creates an instance;
 * parameter values are fetched from or written to ParameterMaster on each call rather than cached
 * here.
 */
public class Parameters 
{
    /**
     * Units for a ticket's default lifetime; getTicketTimeUnitFromString is the only code here
     * that produces them, mapping the stored lowercase words onto these constants and defaulting
     * to DAY_TU.
     */
    public static enum TimeUnit
    {
        MINUTE_TU,
        HOUR_TU,
        DAY_TU,
        WEEK_TU,
        MONTH_TU,
        YEAR_TU
    }
    /**
     * Stored by constant name: the setter writes toString() and the getter compares the stored
     * string against each constant's toString(). Renaming a constant would make earlier stored
     * values match nothing, and the getter would then return null.
     */
    public static enum TicketPasswordSettings
    {
        ENFORCE_PASSWORD,    //ENFORCE when ticket is created user must choose password
        ENTER_PASSWORD, // When ticket is created the user will have the choice of setting a password
        NO_PASSWORD      // When the ticket is created no password will be set
    }

    /**
     * Values of the TRASH_RETAIN_READ_PERMISSIONS parameter.
     */
    public static enum TrashRetainReadPermissions
    {
        /**
         * Parsed with valueOf, so the stored text must match a constant name exactly, including
         * case; ALL_PREVIOUS doubles as the fallback when the stored value is missing or unknown.
         */
        ALL_PREVIOUS,
        DELETER,
        NOBODY
    }
    
    /**
     * Running counter that hands out parameter indexes during class initialisation; each constant
     * below reads it and then increments it. After the last one runs it holds the number of
     * indexes handed out, and getGlobalParameter treats it as the exclusive upper bound for a
     * valid index.
     */
    public static int PARAMETER_LIST_SIZE = 0;
    /**
     * Static fields initialise in textual order, so this one gets 0, the next gets 1, and so on.
     * Inserting a constant anywhere in this run shifts the index of every constant after it, and
     * adding one at the end raises PARAMETER_LIST_SIZE by one.
     */
    public static final int AUTHENTICATION_TYPE = PARAMETER_LIST_SIZE++;
    /**
     * Because these values come from a post-increment instead of a literal, they are not
     * compile-time constants: they exist only once the class has initialised, are not inlined into
     * other classes, and cannot appear as switch case labels.
     */
    public static final int BANDWIDTH_INTERVAL_HOURS = PARAMETER_LIST_SIZE++;
    public static final int BANDWIDTH_LIMITS_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int BASE_CONNECTION_DEAD_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int BASE_CONNECTION_EXPIRATION_MINUTES = PARAMETER_LIST_SIZE++;
    public static final int BASE_MAX_CONNECTIONS = PARAMETER_LIST_SIZE++;
    public static final int BASE_MIN_CONNECTIONS = PARAMETER_LIST_SIZE++;
    public static final int DECODE_URLS = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_COUNTRY = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_LANGUAGE = PARAMETER_LIST_SIZE++;
    public static final int EMAIL_VERIFICATION_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int EMAIL_ADDRESS = PARAMETER_LIST_SIZE++;
    public static final int ENABLE_CHUNK_ENCODING = PARAMETER_LIST_SIZE++;
    public static final int ENABLE_GZIP_ENCODING = PARAMETER_LIST_SIZE++;
    public static final int ENCRYPTION_ROUTINE = PARAMETER_LIST_SIZE++;
    public static final int FILE_CACHE_SIZE = PARAMETER_LIST_SIZE++;
    public static final int FILE_EVENT_LOGGING_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int FILE_SYSTEM_SECURITY_MANAGER_CLASS = PARAMETER_LIST_SIZE++;
    public static final int FILE_TYPES_WE_GZIP = PARAMETER_LIST_SIZE++;
    public static final int HOME_DIR_FOR_UNAUTH_USERS = PARAMETER_LIST_SIZE++;
    public static final int HTTP_SESSION_LIFECYCLE_CLASS = PARAMETER_LIST_SIZE++;
    public static final int INTERNAL_ADMIN_PORT = PARAMETER_LIST_SIZE++;
    public static final int LOCK_REFRESH_LATENCY_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int LOCK_TOKEN = PARAMETER_LIST_SIZE++;
    public static final int LOG_ADMIN_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_CONNECTION_POOL_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_CUSTOM_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_EVENT_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_STORAGE_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_FILE_NAME = PARAMETER_LIST_SIZE++;
    public static final int LOG_FILE_VERSIONS = PARAMETER_LIST_SIZE++;
    public static final int LOG_FILESYSTEM_ENTRY_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_INFO = PARAMETER_LIST_SIZE++;
    public static final int LOG_LOCK_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_MAX_SIZE = PARAMETER_LIST_SIZE++;
    public static final int LOG_MISC_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_PROPERTY_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_SQL_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_WEBDAV_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_WRITE_TO_FILE = PARAMETER_LIST_SIZE++;
    public static final int LOG_BRIDELIN_SESSION_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LOG_BRIDELIN_USER_TRACE = PARAMETER_LIST_SIZE++;
    public static final int MAX_DASL_QUERY_SIZE = PARAMETER_LIST_SIZE++;
    public static final int MAX_LOCK_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int MAX_SIZE_FILE_TO_GZIP = PARAMETER_LIST_SIZE++;
    public static final int MIN_LOCK_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int MIN_SIZE_FILE_TO_GZIP = PARAMETER_LIST_SIZE++;
    public static final int NEW_USER_BANDWIDTH_QUOTA = PARAMETER_LIST_SIZE++;
    public static final int NEW_USER_DOCUMENT_STORE = PARAMETER_LIST_SIZE++;
    public static final int NEW_USER_QUOTA_MBYTES = PARAMETER_LIST_SIZE++;
    public static final int OWNER_DETERMINATION_METHOD = PARAMETER_LIST_SIZE++;
    public static final int PRINCIPAL_SERVLET_IN_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int PRINCIPAL_SERVLET_OUT_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int PROXY_HOSTNAME = PARAMETER_LIST_SIZE++;
    public static final int PROXY_PORT = PARAMETER_LIST_SIZE++;
    public static final int ROOT_VIEW_STATE = PARAMETER_LIST_SIZE++;
    public static final int SERVER_HEADER_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int SERVLET_IN_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int SERVLET_OUT_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int SESSION_TIMEOUT_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int SMTP_SERVER = PARAMETER_LIST_SIZE++;
    public static final int STATEMENT_CACHE_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int STORAGE_MANAGED_DOCUMENT_STORES = PARAMETER_LIST_SIZE++;
    public static final int TICKETS_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int TOP_LEVEL_DIRECTORY_CACHE_SIZE = PARAMETER_LIST_SIZE++;
    public static final int USER_LIFECYCLE_CLASS = PARAMETER_LIST_SIZE++;
    public static final int WEBDAV_SERVLET_IN_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int WEBDAV_SERVLET_OUT_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int WEBUI_CREATE_USER_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int CUSTOM_LOG_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int CUSTOM_LOG_TRACE_ONS = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_CUSTOM_LOG_TRACE_ONS = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_VIRTUAL_SERVER = PARAMETER_LIST_SIZE++;
    public static final int DIRECTORY_INDEX_FILES = PARAMETER_LIST_SIZE++;
    public static final int ASYNC_EVENT_LISTENER_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int CROSS_SERVER_LOGIN_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int SESSION_IDLE_TIMEOUT_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int LDAP_APP_USER_DN = PARAMETER_LIST_SIZE++;
    public static final int LDAP_APP_PASSWORD = PARAMETER_LIST_SIZE++;
    public static final int LDAP_OBJECT_CLASS_ATTR_NAME = PARAMETER_LIST_SIZE++;
    public static final int LDAP_USER_OBJECT_CLASS_ATTR_VAL = PARAMETER_LIST_SIZE++;
    public static final int LDAP_GROUP_OBJECT_CLASS_ATTR_VAL = PARAMETER_LIST_SIZE++;
    public static final int LDAP_GROUP_MEMBER_ATTR_NAME = PARAMETER_LIST_SIZE++;
    public static final int LDAP_TYPE = PARAMETER_LIST_SIZE++;
    public static final int MAX_PRINCIPAL_SEARCH_RESULTS = PARAMETER_LIST_SIZE++;
    public static final int LDAP_SEARCH_TIME_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int LDAP_GROUP_DISPLAY_NAME_ATTR_NAME = PARAMETER_LIST_SIZE++;
    public static final int SUBSCRIPTIONS_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATION_SENDER_EMAIL = PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATION_MINIMUM_DELAY_SECONDS= PARAMETER_LIST_SIZE++;
    public static final int SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS= PARAMETER_LIST_SIZE++;
    public static final int LOG_SUBSCRIPTIONS_TRACE= PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATION_REPORT_OFFSET_SECONDS= PARAMETER_LIST_SIZE++;
    public static final int WEBUI_ENABLED= PARAMETER_LIST_SIZE++;
    public static final int LOG_VIRUSSCAN_TRACE= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_CLASS= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_MAX_SIMULTANEOUS= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_SERVER_GROUPS= PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATIONS_REPORT_FREQ= PARAMETER_LIST_SIZE++;
    public static final int LDAP_MEMBEROF_INCLUSIVE_FLAG= PARAMETER_LIST_SIZE++;
    public static final int LDAP_SEARCH_TYPE= PARAMETER_LIST_SIZE++;
    public static final int LDAP_ENABLED_FLAG= PARAMETER_LIST_SIZE++;
    public static final int LDAP_USERID_ATTRIBUTE_NAME= PARAMETER_LIST_SIZE++;
    public static final int LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME= PARAMETER_LIST_SIZE++;
    public static final int LDAP_USER_EMAIL_ATTRIBUTE_NAME= PARAMETER_LIST_SIZE++;
    public static final int LDAP_LANGUAGE_ATTRIBUTE_NAME= PARAMETER_LIST_SIZE++;
    public static final int LDAP_TIMEZONE_ATTRIBUTE_NAME= PARAMETER_LIST_SIZE++;
    public static final int LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME = PARAMETER_LIST_SIZE++;
    public static final int LDAP_MEMBERS_OF_ATTRIBUTE_NAME = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_TIMEZONE = PARAMETER_LIST_SIZE++;
    public static final int SMB_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int SMB_BIND_ADDRESS = PARAMETER_LIST_SIZE++;
    public static final int SMB_NETMASK = PARAMETER_LIST_SIZE++;
    public static final int SMB_WORKGROUP = PARAMETER_LIST_SIZE++;
    public static final int SMB_DEBUG_LEVEL = PARAMETER_LIST_SIZE++;
    
    public static final int MULTIPLE_USER_LOCATION_SEARCH = PARAMETER_LIST_SIZE++;
    
    public static final int DOES_SERVER_AUTO_CHUNK= PARAMETER_LIST_SIZE++;
    public static final int DASL_QUERY_TIME_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int DASL_QUERY_TIME_LIMIT_SUPERUSER = PARAMETER_LIST_SIZE++;
    public static final int JDBC_DRIVER_NAME = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_CHARSET= PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_ENABLED= PARAMETER_LIST_SIZE++;
    public static final int LDAP_MAX_ATTEMPTS= PARAMETER_LIST_SIZE++;
    public static final int LDAP_MAX_CONNECT_ATTEMPT_SECONDS= PARAMETER_LIST_SIZE++;
    public static final int LDAP_SLEEP_SECONDS= PARAMETER_LIST_SIZE++;
    public static final int LDAP_DEFAULT_SERVER = PARAMETER_LIST_SIZE++;
    public static final int SYNC_EVENT_LISTENER_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int LDAP_RESTRICT_ACCESS_SUBQUERY = PARAMETER_LIST_SIZE++;
    public static final int LOG_SEARCH_TRACE = PARAMETER_LIST_SIZE++;
    public static final int CONTENT_SEARCH_CLASS = PARAMETER_LIST_SIZE++;
    public static final int LDAP_RESTRICT_ACCESS_GROUP = PARAMETER_LIST_SIZE++;
    public static final int SUPERUSER_GROUP_PRINCIPAL_ID = PARAMETER_LIST_SIZE++;
    public static final int LDAP_DOMAIN_DELIMITER = PARAMETER_LIST_SIZE++;
    public static final int CLASSIFICATION_ENABLED_FLAG = PARAMETER_LIST_SIZE++;
    public static final int PERSISTENT_COOKIE_FLAG = PARAMETER_LIST_SIZE++;
    public static final int LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS = PARAMETER_LIST_SIZE++;
    public static final int LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE = PARAMETER_LIST_SIZE++;
    public static final int LOG_WORKFLOW_TRACE = PARAMETER_LIST_SIZE++;
    public static final int LDAP_WEBUI_SEARCH_USER_DN = PARAMETER_LIST_SIZE++;
    public static final int LDAP_WEBUI_SEARCH_PASSWORD = PARAMETER_LIST_SIZE++;
    public static final int LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY = PARAMETER_LIST_SIZE++;
    public static final int LDAP_WEBUI_RESTRICT_SEARCH_GROUP = PARAMETER_LIST_SIZE++;
    public static final int WORKFLOW_ENABLED_FLAG = PARAMETER_LIST_SIZE++;
    public static final int LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME = PARAMETER_LIST_SIZE++;
    public static final int RM_ENABLED_FLAG = PARAMETER_LIST_SIZE++;
    public static final int IMMED_EVENT_LISTENER_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int CUSTOM_EVENT_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int RM_LOG_LISTEN_MODE = PARAMETER_LIST_SIZE++;
    public static final int RM_LOGGED_EVENT_CLASSES = PARAMETER_LIST_SIZE++;
    public static final int INDEX_LOCATION = PARAMETER_LIST_SIZE++;
    public static final int EVENT_BASED_INDEXING_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int INDEX_LOCK_RELEASE_INTERVAL = PARAMETER_LIST_SIZE++;
    public static final int MAX_FILE_SIZE_TO_INDEX = PARAMETER_LIST_SIZE++;
    public static final int LUCENE_ANALYZER = PARAMETER_LIST_SIZE++;
    public static final int EXTENSIONS_NOT_TO_INDEX = PARAMETER_LIST_SIZE++;
    public static final int USE_DATES_FROM_HTTP_HEADER = PARAMETER_LIST_SIZE++;
    public static final int WEBUI_SERVLET_NAME = PARAMETER_LIST_SIZE++;
    public static final int WEBUI_EMAIL_FOLDER_EXCLUDE_LIST= PARAMETER_LIST_SIZE++;
    public static final int ALLOW_PROPPATCH_DATES = PARAMETER_LIST_SIZE++;
    public static final int MIN_RSS_TIME_TO_LIVE = PARAMETER_LIST_SIZE++;
    public static final int VIRUSSCAN_NOTIFICATION_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int WEBVIEW_SERVLET_NAME = PARAMETER_LIST_SIZE++;
    public static final int SHARING_REQUIRE_ADMIN_PERMISSION = PARAMETER_LIST_SIZE++;
    public static final int SHARING_SHARE_TO_SYS_PRINCIPALS = PARAMETER_LIST_SIZE++;
    public static final int PRINCIPAL_AUTOCOMPLETE_LEN = PARAMETER_LIST_SIZE++;
    public static final int ALLOW_EDIT_CONTENT_TYPE = PARAMETER_LIST_SIZE++;
    public static final int TRANSACTION_CHANGED_ENTRY_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int LIMIT_SEARCH_PRINCIPAL = PARAMETER_LIST_SIZE++;
    public static final int LIMIT_SEARCH_LOCATIONS = PARAMETER_LIST_SIZE++;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELDS= PARAMETER_LIST_SIZE++;
    public static final int PAGED_SEARCH_ITERATION_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int DOCUMENT_SERVLET_PREFIX = PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATION_INTERVAL = PARAMETER_LIST_SIZE++;
    public static final int WORKFLOW_SECURITY_MANAGER_CLASS = PARAMETER_LIST_SIZE++;
    public static final int LDAP_FOLLOW_REFERRALS= PARAMETER_LIST_SIZE++;
    public static final int WIKI_PUBLISH_URL = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_EMAIL_METHOD = PARAMETER_LIST_SIZE++;
    public static final int CAN_USERS_CHOOSE_EMAIL_METHOD = PARAMETER_LIST_SIZE++;
    public static final int USE_SMTP_AUTHENTICATION = PARAMETER_LIST_SIZE++;
    public static final int USE_SSL = PARAMETER_LIST_SIZE++;
    public static final int SMTP_USERNAME = PARAMETER_LIST_SIZE++;
    public static final int SMTP_PASSWORD = PARAMETER_LIST_SIZE++;
    public static final int USE_SENDER_AS_FROM = PARAMETER_LIST_SIZE++;
    public static final int TRASH_PRUNING_NUM_DAYS = PARAMETER_LIST_SIZE++;
    public static final int TRASH_PRUNING_START_HOUR = PARAMETER_LIST_SIZE++;
    public static final int TRASH_AUTO_ADD_PERMISSIONS = PARAMETER_LIST_SIZE++;
    public static final int WEBDAV_USE_BRIDELIN_DATE_HEADER_FOR_ALL_PUTS = PARAMETER_LIST_SIZE++;
    public static final int SMTP_PORT = PARAMETER_LIST_SIZE++;
    public static final int SEARCH_INDEX_BATCH_SIZE = PARAMETER_LIST_SIZE++;
    public static final int CONTENT_SYSTEM_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int USER_IDENTITY_MATCH_TYPE = PARAMETER_LIST_SIZE++;
    public static final int DEFAULT_FOR_COMMENTS = PARAMETER_LIST_SIZE++;
    public static final int THUMBNAIL_PROVIDERS = PARAMETER_LIST_SIZE++;
    public static final int THUMBNAIL_IGNORED_EXTENSIONS = PARAMETER_LIST_SIZE++;
    public static final int THUMBNAIL_IGNORED_MIMETYPES = PARAMETER_LIST_SIZE++;    
    public static final int GLOBAL_GROUPS_ENABLED = PARAMETER_LIST_SIZE++;    
    public static final int CONTACT_LISTS_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int WEBDAV_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int THUMBNAIL_MAX_CONCURRENT = PARAMETER_LIST_SIZE++;
    public static final int SEARCH_INDEX_OPTIMIZE_SIZE = PARAMETER_LIST_SIZE++;
    public static final int NOTIFICATION_MAXIMUM_ITEM_COUNT = PARAMETER_LIST_SIZE++;
    public static final int GRID_LAZY_LOADING_MAX_LOAD = PARAMETER_LIST_SIZE++;
    public static final int GRID_LAZY_LOADING_PAGE_SIZE = PARAMETER_LIST_SIZE++;
    // don't let the number of pages grow more than page_count
    public static final int GRID_LAZY_LOADING_PAGE_COUNT = PARAMETER_LIST_SIZE++;
    // whether infinite depth propfind calls are allowed in webdav
    public static final int ALLOW_DEPTH_INFINITY_PROPFIND = PARAMETER_LIST_SIZE++;
    // number of threads dealing with sending notifications
    public static final int THREAD_COUNT_NOTIFICATION_DELIVERER = PARAMETER_LIST_SIZE++;
    // number of threads deleting contents of the workflow directory
    public static final int THREAD_COUNT_WORKFLOW_DELETER = PARAMETER_LIST_SIZE++;
    // number of threads executing workflows
    public static final int THREAD_COUNT_WORKFLOW_EXECUTOR = PARAMETER_LIST_SIZE++;
    public static final int CRITICAL_ERROR_NOTIFICATION_EMAIL = PARAMETER_LIST_SIZE++;
    public static final int CRITICAL_ERROR_NOTIFICATION_PERIOD = PARAMETER_LIST_SIZE++;
    public static final int EVENT_THREAD_MAXIMUM_COUNT = PARAMETER_LIST_SIZE++;
    public static final int TRANSACTION_READ_ENTRY_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int WORKFLOW_FILE_RETENTION = PARAMETER_LIST_SIZE++;
    public static final int BIG_OPERATIONS_BATCH_SIZE = PARAMETER_LIST_SIZE++;
    public static final int ENTRY_READ_EVENT_ON_ALL_POSITIONS = PARAMETER_LIST_SIZE++;
    public static final int TRANSACTION_PROCESSING_MODE = PARAMETER_LIST_SIZE++;
    public static final int ALLOW_FILE_CONTENT_CACHING = PARAMETER_LIST_SIZE++;
    public static final int PREPEND_FULL_PATH_TO_URL = PARAMETER_LIST_SIZE++;
    public static final int TICKET_DEFAULT_PERMISSION_READONLY = PARAMETER_LIST_SIZE++;
    public static final int TICKET_DEFAULT_IS_LIFETIME_LIMITED = PARAMETER_LIST_SIZE++;
    public static final int TICKET_DEFAULT_LIFETIME_LIMITEDTO_VALUE = PARAMETER_LIST_SIZE++;
    /**
     * The value stored under this index is read as one of the lowercase unit words held in the
     * private string constants further down.
     */
    public static final int TICKET_DEFAULT_LIFETIME_UNIT_SIZE = PARAMETER_LIST_SIZE++;
    public static final int LOG_QUICKVIEW_TRACE = PARAMETER_LIST_SIZE++;
    public static final int ENABLE_LAUNCH_WEBFOLDER_BUTTON = PARAMETER_LIST_SIZE++;
    public static final int USE_ALWAYS_UTF8_FOR_SAVE_TO_ZIP = PARAMETER_LIST_SIZE++;
    public static final int IGNORE_OFFSET_FOR_QUOTA = PARAMETER_LIST_SIZE++;
    public static final int LARGE_OPERATION_USER_ENTRY_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int SUCCESSFUL_LOGINS_AUDIT_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int UNSUCCESSFUL_LOGINS_AUDIT_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int UNIQUE_INSTALLATION_ID = PARAMETER_LIST_SIZE++;
    public static final int COOKIE_OPTIN_CONFIRMATION_REQUIRED = PARAMETER_LIST_SIZE++;
    public static final int LARGE_OPERATIONS_TRACE = PARAMETER_LIST_SIZE++;
    /**
     * The value stored under this index is the name of a TicketPasswordSettings constant, as
     * written by setTicketDefaultPasswordSettings.
     */
    public static final int TICKET_DEFAULT_PASSWORD_SETTINGS = PARAMETER_LIST_SIZE++; 
    public static final int XFRAMEOPTIONS_HTTP_HEADER_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int THUMBNAIL_MEMORY_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY = PARAMETER_LIST_SIZE++;
    /**
     * Index of the parameter that getTrashRetainReadPermissions parses into the
     * TrashRetainReadPermissions enum.
     */
    public static final int TRASH_RETAIN_READ_PERMISSIONS = PARAMETER_LIST_SIZE++;
    public static final int DIR_SIZE_LOCK_LIMIT = PARAMETER_LIST_SIZE++;
    public static final int EXTERNAL_STORAGE_WATCHDOG_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int THREAD_COUNT_CONTENT_PARSER = PARAMETER_LIST_SIZE++;
    public static final int THREAD_COUNT_INDEX_UNORPHANER = PARAMETER_LIST_SIZE++;
    public static final int THREAD_COUNT_INDEX_UPDATER = PARAMETER_LIST_SIZE++;
    public static final int MAXNUMBER_OF_PREPARSED_FILES = PARAMETER_LIST_SIZE++;
    public static final int INDEX_UNORPHANER_BATCH_SIZE = PARAMETER_LIST_SIZE++;
    public static final int INDEX_UNORPHANER_PAUSE_SECS = PARAMETER_LIST_SIZE++;  
    public static final int REPORT_ERROR_ON_UNMOUNTED_INDEX = PARAMETER_LIST_SIZE++;
    public static final int LDAP_AUTHENTICATION_CACHE_SECONDS = PARAMETER_LIST_SIZE++;
    public static final int ALLOW_OPEN_FILES_IN_DRIVE = PARAMETER_LIST_SIZE++;
    public static final int INDEXING_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int SEARCH_MANAGED_INDEXES = PARAMETER_LIST_SIZE++;
    public static final int PARSE_TEMPORARY_LOCATION = PARAMETER_LIST_SIZE++;
    public static final int INDEX_UNORPHANER_ENABLED = PARAMETER_LIST_SIZE++;
    public static final int WORKFLOW_DEFAULT_DUE_IN_DAYS = PARAMETER_LIST_SIZE++;
    public static final int INDEX_QUEUE_ALERT_THRESHOLD = PARAMETER_LIST_SIZE++;
    /**
     * Last index handed out by the counter; once it is assigned, PARAMETER_LIST_SIZE is one
     * greater than this value.
     */
    public static final int MIME_TYPES_NOT_TO_INDEX = PARAMETER_LIST_SIZE++;

    // possible values of BANDWIDTH_LIMITS_ENABLED param
    public static final int BANDWIDTH_READ = 1;
    /**
     * READ_WRITE's 3 is the sum of READ's 1 and WRITE's 2, while OFF takes 4 instead of 0;
     * getBandwidthLimitsEnabled returns the stored int for comparison with these.
     */
    public static final int BANDWIDTH_WRITE = 2;
    public static final int BANDWIDTH_READ_WRITE = 3;
    public static final int BANDWIDTH_OFF = 4;

    // Ldap type values (LDAP_TYPE param value)
    public static final int LDAP_TYPE_UNDEFINED  = 0;
    /**
     * Values compared against the result of getLdapType; LDAP_TYPE_UNDEFINED takes 0.
     */
    public static final int LDAP_TYPE_ACTIVE_DIR = 1;
    public static final int LDAP_TYPE_CUSTOM     = 2;
    
    // Ldap search mode values (LDAP_SEARCH_TYPE param value)
    public static final int LDAP_SEARCH_MODE_CONTAINS = 0;
    /**
     * Values compared against the result of getLdapSearchType.
     */
    public static final int LDAP_SEARCH_MODE_BEGINS_WITH = 1;
    
    /**
     * Values compared against the result of getRootViewState.
     */
    public static final int ROOT_VIEW_STATE_NO_ONE = 0;            // nobody can view root dir except ADMIN
    public static final int ROOT_VIEW_STATE_EVERY_ONE = 1;         // everybody can view root dir
    public static final int ROOT_VIEW_STATE_AUTHENTICATED = 2;     // only authenticated (incl. WebIShared) users can view root dir
    
    /**
     * Values compared against getAllowSharingToSystemPrincipals; PUBLIC_AUTH's 3 equals PUBLIC's 1
     * plus AUTH's 2, in line with its comment that it covers both sets.
     */
    public static final int SHARING_SYS_PRINCIPALS_NONE   = 0;  // Cannot share to any system principal
    public static final int SHARING_SYS_PRINCIPALS_PUBLIC = 1;  // Can share to web uishared and webdavshared
    public static final int SHARING_SYS_PRINCIPALS_AUTH   = 2;  // Can share to authenticated, authadmin, authmember, authguest
    public static final int SHARING_SYS_PRINCIPALS_PUBLIC_AUTH = 3; // Can share to all principals
    
    // values of the OWNER_DETERMINATION_METHOD param
    public static final int SET_OWNER_FROM_PARENT = 0;
    /**
     * Values compared against the result of getOwnerDeterminationMethod.
     */
    public static final int SET_OWNER_FROM_OPERATOR = 1;
    public static final int SET_OWNER_FROM_PARENT_FOR_COLLABORATION = 2;
    
    /**
     * Sentinel limits: -1 means unlimited for both the changed-entry and read-entry limits, and
     * the read limit alone may also hold -2, which getTransactionReadEntryLimit replaces with the
     * changed-entry limit.
     */
    public static final int TRANSACTION_CHANGED_ENTRY_LIMIT_UNLIMITED = -1;
    public static final int TRANSACTION_READ_ENTRY_LIMIT_UNLIMITED = -1;
    /**
     * getDaslQueryTimeLimit also borrows this -2 for the superuser DASL time limit, where it means
     * use the regular DASL limit instead.
     */
    public static final int TRANSACTION_READ_LIMIT_SAME_AS_CHANGE_LIMIT = -2;
    /**
     * Values compared against the result of getLimitSearchPrincipal.
     */
    public static final int LIMIT_SEARCH_PRINCIPAL_NONE = 0;
    public static final int LIMIT_SEARCH_PRINCIPAL_EVERYBODY = 1;
    public static final int LIMIT_SEARCH_PRINCIPAL_UNAUTHENTICATED = 2;
    
    /**
     * Bit flags for getPrincipalAutocompleteFields: the single fields are 1, 2 and 4, and each
     * combined value is their bitwise OR, e.g. DISPLAY_NAME_USERID is 1 | 4 = 5 and EMAIL_USERID
     * is 2 | 4 = 6.
     */
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_DISPLAY_NAME = 1;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_EMAIL = 2;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_USERID = 4;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_DISPLAY_NAME_EMAIL = 3;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_DISPLAY_NAME_USERID = 5;
    public static final int PRINCIPAL_AUTOCOMPLETE_FIELD_EMAIL_USERID = 6;
    
    /**
     * Values compared against the result of getDefaultEmailMethod.
     */
    public static final int DEFAULT_EMAIL_METHOD_WEB_BASED_SOLUTION = 0;
    public static final int DEFAULT_EMAIL_METHOD_NATIVE_EMAIL_CLIENT = 1;
    
    /**
     * Built by parsing strings and auto-unboxing, so, like the index constants above, these are
     * set at class initialisation and are not compile-time constants; the values are -1, 20 and 30
     * and are compared with getUserIdentityMatchType.
     */
    public static final int USER_IDENTITY_MATCH_TYPE_NO_MATCH = new Integer("-1");
    public static final int USER_IDENTITY_MATCH_TYPE_USERID_MATCH = new Integer("20");
    public static final int USER_IDENTITY_MATCH_TYPE_EMAIL_MATCH = new Integer("30");
    
    /**
     * Inclusive bounds the grid lazy-loading getters clamp to: page size 5 to 300, page count 1 to
     * 20, and load 5 to 800.
     */
    public static final int FILE_MANAGER_PAGE_SIZE_MIN = 5;
    public static final int FILE_MANAGER_PAGE_SIZE_MAX = 300;
    public static final int FILE_MANAGER_PAGE_COUNT_MIN = 1;
    public static final int FILE_MANAGER_PAGE_COUNT_MAX = 20;
    public static final int FILE_MANAGER_LOAD_MIN = 5;
    public static final int FILE_MANAGER_LOAD_MAX = 800;
    /**
     * Sentinel value for the WORKFLOW_FILE_RETENTION parameter as returned by
     * getWorkflowFileRetention.
     */
    public static final int WORKFLOW_FILE_RETENTION_NEVER = -1;

    /**
     * Floor applied by getBigOperationsBatchSize; there is no matching ceiling anywhere here.
     */
    public static final int BIG_OPERATIONS_BATCH_SIZE_MIN = 100;

    /**
     * Values compared against the result of getTransactionProcessingMode.
     */
    public static final int TRANSACTION_MODE_ONE_TRANSACTION = 0;
    public static final int TRANSACTION_MODE_MULTIPLE_TRANSACTIONS = 1;

    /**
     * Sentinel value compared against the result of getLargeOperationUserEntryLimit.
     */
    public static final int LARGE_OPERATION_USER_ENTRY_LIMIT_UNLIMITED = -1;

    /**
     * The value getDaslQueryTimeLimit returns when ParameterMaster reports this is not a server
     * instance.
     */
    public static final int UNLIMITED_QUERY_DURATION = -1;
    
    /**
     * Exact, case-sensitive words that getTicketTimeUnitFromString matches against the stored unit
     * value; any other text, such as "Day", falls through to DAY_TU.
     */
    private static final String MINUTE_STRING_VALUE = "minute";
    private static final String HOUR_STRING_VALUE = "hour";
    private static final String DAY_STRING_VALUE = "day";
    private static final String WEEK_STRING_VALUE = "week";
    private static final String MONTH_STRING_VALUE = "month";
    private static final String YEAR_STRING_VALUE = "year";

    // register the source version of this class
    static
    {
        // Runs once when the class is loaded and registers this class's version identifier string
        // with ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/Parameters.java#219 $");
    }
    
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Parameters()
    {
    }

    public static String getAuthenticationType()
    {
        // Returned as the raw stored string; no parsing or validation happens here.
        return ParameterMaster.AUTHENTICATION_TYPE.getValue();
    }

    /**
     * Get the duration to which the DASL queries should be limited.
     * 
     *  @return  The actual duration to which the DASL queries
     *           should be limited.
     *  -1 means that duration should be unlimited.
     */
    public static int getDaslQueryTimeLimit(boolean p_isSuperuser)
    {
        // Tested before the superuser branch, so outside server mode neither DASL limit parameter
        // is read. Traces: superuser limit 120 gives 120; superuser limit -2 with regular limit 30
        // gives 30; a non-superuser always gets the regular limit.
        if(!ParameterMaster.SERVER_INSTANCE)
        {
            // not running in server mode (e.g. workflow admin): no limit
            return UNLIMITED_QUERY_DURATION;
        }

        if(p_isSuperuser)
        {
            int l_superuserLimit = ParameterMaster.DASL_QUERY_TIME_LIMIT_SUPERUSER.getIntValue();
            // Any superuser value other than -2, including -1, is returned unchanged.
            if(l_superuserLimit == TRANSACTION_READ_LIMIT_SAME_AS_CHANGE_LIMIT)
            {
                // if superuser limit is set to TRANSACTION_READ_LIMIT_SAME_AS_CHANGE_LIMIT
                // take the regular limit for DASL query
                return ParameterMaster.DASL_QUERY_TIME_LIMIT.getIntValue();
            }
            return l_superuserLimit;
        }
        return ParameterMaster.DASL_QUERY_TIME_LIMIT.getIntValue();
    }
    
    public static int getBandwidthLimitsEnabled()
    {
        // Compare the result with BANDWIDTH_READ, BANDWIDTH_WRITE, BANDWIDTH_READ_WRITE or
        // BANDWIDTH_OFF.
        return ParameterMaster.BANDWIDTH_LIMITS_ENABLED.getIntValue();
    }

    public static String[] getCustomLogClasses()
    {
        // Array form as ParameterMaster's getArrayValue provides it; nothing in this class filters
        // or reorders the entries.
        return ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue();
    }

    public static String getDefaultCountry()
    {
        return ParameterMaster.DEFAULT_COUNTRY.getValue();
    }


    public static String[] getDefaultCustomLogTraceOns()
    {
        return ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue();
    }

    public static String getDefaultLanguage()
    {
        return ParameterMaster.DEFAULT_LANGUAGE.getValue();
    }


    public static String getDefaultTimezone()
    {
        return ParameterMaster.DEFAULT_TIMEZONE.getValue();
    }


    public static int getDefaultVirtualServerID()
    {
        return ParameterMaster.DEFAULT_VIRTUAL_SERVER.getIntValue();
    }


    public static String[] getDirectoryIndexFiles()
    {
        return ParameterMaster.DIRECTORY_INDEX_FILES.getArrayValue();
    }

    // Gets and returns the list of configured IMMEDIATE EVENT LISTENERS
	public static String[] getImmedEventListenerClasses()
	{
		return ParameterMaster.IMMED_EVENT_LISTENER_CLASSES.getArrayValue();
	}
    
    // Gets and returns the list of configured custom events. 
    public static String[] getCustomEventClasses()
    {
        return ParameterMaster.CUSTOM_EVENT_CLASSES.getArrayValue();
    }

    /**
     * Returns the list of configured synchronous event listeners
     */
    public static String[] getSyncEventListenerClasses()
    {
        return ParameterMaster.SYNC_EVENT_LISTENER_CLASSES.getArrayValue();
    }

    // Gets and returns the list of configured ASYNCHRONOUS EVENT LISTENERS
    public static String[] getAsyncEventListenerClasses()
    {
        return ParameterMaster.ASYNC_EVENT_LISTENER_CLASSES.getArrayValue();
    }
    
    /**
     * Returns the configured Http Session life cycle class
     */
    public static String getHttpSessionLifecycleClass()
    {
        return ParameterMaster.HTTP_SESSION_LIFECYCLE_CLASS.getValue();
    }

    public static int getMaxLockSeconds()
    {
        return ParameterMaster.MAX_LOCK_SECONDS.getIntValue();
    }


    public static int getMinLockSeconds()
    {
        return ParameterMaster.MIN_LOCK_SECONDS.getIntValue();
    }


    public static int getLockRefreshLatencySeconds()
    {
        return ParameterMaster.LOCK_REFRESH_LATENCY_SECONDS.getIntValue();
    }

    public static String getUserLifecycleClass()
    {
        return ParameterMaster.USER_LIFECYCLE_CLASS.getValue();
    }


    public static int getBaseConnectionDeadSeconds()
    {
        return ParameterMaster.BASE_CONNECTION_DEAD_SECONDS.getIntValue();
    }


    public static int getBaseMaxConnections()
    {
        return ParameterMaster.BASE_MAX_CONNECTIONS.getIntValue();
    }


    public static int getBaseMinConnections()
    {
        return ParameterMaster.BASE_MIN_CONNECTIONS.getIntValue();
    }


    public static int getBaseConnectionExpirationMinutes()
    {
        return ParameterMaster.BASE_CONNECTION_EXPIRATION_MINUTES.getIntValue();
    }

    public static String getContentSearchClass()
    {
        return ParameterMaster.CONTENT_SEARCH_CLASS.getValue();
    }


    /**
     * Compare the result with SET_OWNER_FROM_PARENT, SET_OWNER_FROM_OPERATOR or
     * SET_OWNER_FROM_PARENT_FOR_COLLABORATION.
     */
    public static int getOwnerDeterminationMethod()
    {
        return ParameterMaster.OWNER_DETERMINATION_METHOD.getIntValue();
    }


    public static String getPrincipalServletInPrefix()
    {
        return ParameterMaster.PRINCIPAL_SERVLET_IN_PREFIX.getValue();
    }


    public static String getPrincipalServletOutPrefix()
    {
        return ParameterMaster.PRINCIPAL_SERVLET_OUT_PREFIX.getValue();
    }


    public static int getRootViewState()
    {
        // Compare the result with the ROOT_VIEW_STATE_* constants declared above.
        return ParameterMaster.ROOT_VIEW_STATE.getIntValue();
    }
    
    public static int getSessionTimeoutSeconds()
    {
        return ParameterMaster.SESSION_TIMEOUT_SECONDS.getIntValue();
    }

    public static int getSessionIdleTimeoutSeconds()
    {
        return ParameterMaster.SESSION_IDLE_TIMEOUT_SECONDS.getIntValue();
    }


    public static String getServletInPrefix()
    {
        return ParameterMaster.SERVLET_IN_PREFIX.getValue();
    }


    public static String getServletOutPrefix()
    {
        return ParameterMaster.SERVLET_OUT_PREFIX.getValue();
    }
    
    public static String getWebdavServletInPrefix()
    {
        return ParameterMaster.WEBDAV_SERVLET_IN_PREFIX.getValue();
    }


    public static String getWebdavServletOutPrefix()
    {
        return ParameterMaster.WEBDAV_SERVLET_OUT_PREFIX.getValue();
    }
    
    public static String getWebUIServletPath()
    {
        // Joins the servlet out prefix and the WebUI servlet name with a single slash, so a prefix
        // "/a" and a name "b" give "/a/b".
        StringBuffer l_return = new StringBuffer(getServletOutPrefix());
        l_return.append("/");
        l_return.append(getWebUIServletName());
        return l_return.toString();
    }
    
    public static String getWebUIServletName()
    {
        // Also the second half of the path built by getWebUIServletPath.
        return ParameterMaster.WEBUI_SERVLET_NAME.getValue(); 
    }
   
    public static String getEncryptionRoutineClass()
    {
        // Fully qualified class name that getEncryptionRoutine loads by reflection.
        return ParameterMaster.ENCRYPTION_ROUTINE.getValue();
    }


    public static EncryptionRoutine getEncryptionRoutine()
    {
        EncryptionRoutine l_encryptionRoutine = null;

        try
        {
            // Loads the configured class by name and creates a fresh instance through its
            // no-argument constructor on every call; the cast requires the class to implement
            // EncryptionRoutine.
            l_encryptionRoutine = (EncryptionRoutine)(Class.forName(getEncryptionRoutineClass()).newInstance());
        }
        catch (Exception l_e)
        {
            // Any failure, from an unknown class name to a failed cast, is logged and swallowed,
            // so the method returns null rather than throwing and callers must check for null.
            XSSLog.logException(37, "Parameters:489", l_e);
        }

        return l_encryptionRoutine;
    }


    public static String getNewUserDocumentStore()
    {
        return ParameterMaster.NEW_USER_DOCUMENT_STORE.getValue();
    }

    public static void setMaxDaslQuerySize(int p_value, Context p_context)
        throws BridelinException
    {
        // Passes the caller's context straight to ParameterMaster; this method itself neither
        // commits nor rolls it back.
        ParameterMaster.MAX_DASL_QUERY_SIZE.setIntValue(p_value, p_context);
    }

    

    public static void setMaxPrincipalSearchResults(int p_value, Context p_context) throws BridelinException
    {
        ParameterMaster.MAX_PRINCIPAL_SEARCH_RESULTS.setIntValue(p_value, p_context);
    }


    public static void setSessionTimeoutSeconds(int p_value, Context p_context)
        throws BridelinException
    {
        ParameterMaster.SESSION_TIMEOUT_SECONDS.setIntValue(p_value, p_context);
    }


    public static int getMaxDaslQuerySize()
    {
        return ParameterMaster.MAX_DASL_QUERY_SIZE.getIntValue();
    }

    public static int getMaxPrincipalSearchResults()
    {
        return ParameterMaster.MAX_PRINCIPAL_SEARCH_RESULTS.getIntValue();
    }

    public static long getNewUserBandwidthQuotaBytes()
    {
        // Read as a long, unlike most numeric parameters here, which are read as int.
        return ParameterMaster.NEW_USER_BANDWIDTH_QUOTA.getLongValue();
    }


    public static long getNewUserDirectoryQuotaMBytes()
    {
        return ParameterMaster.NEW_USER_QUOTA_MBYTES.getLongValue();
    }


    public static int getBandwidthQuotaIntervalHours()
    {
        return ParameterMaster.BANDWIDTH_INTERVAL_HOURS.getIntValue();
    }


    public static String getLockToken()
    {
        return ParameterMaster.LOCK_TOKEN.getValue();
    }

    public static boolean getWebUICreateUserEnabled() {
        return ParameterMaster.WEBUI_CREATE_USER_ENABLED.getBooleanValue();
    }
    
    public static boolean getEmailVerificationEnabled() {
        return ParameterMaster.EMAIL_VERIFICATION_ENABLED.getBooleanValue();
    }

    public static boolean getSuccessfulLoginsAuditEnabled() {
        return ParameterMaster.SUCCESSFUL_LOGINS_AUDIT_ENABLED.getBooleanValue();
    }

    public static boolean getUnsuccessfulLoginsAuditEnabled() {
        return ParameterMaster.UNSUCCESSFUL_LOGINS_AUDIT_ENABLED.getBooleanValue();
    }

    public static String getHomeDirForUnauthUsers(){
        // The stored value is passed through ServletUtil.httpURISafe2String before it is returned,
        // so callers get the converted form rather than the raw parameter text.
        return ServletUtil.httpURISafe2String(ParameterMaster.HOME_DIR_FOR_UNAUTH_USERS.getValue());
    }
    
    /**
     * Returns the global Parameter object for one of the index constants above, after checking the
     * index in two steps.
     */
    public static Parameter getGlobalParameter(int p_index) throws BridelinException
    {
        Parameter l_return = null;
        
        // The range check comes first: once the counter has finished, any value from 0 to
        // PARAMETER_LIST_SIZE - 1 passes, while -1 or PARAMETER_LIST_SIZE itself throws
        // InternalException.
        if (p_index >= PARAMETER_LIST_SIZE || p_index < 0)
            throw new InternalException("Parameters:603 - Index " + p_index + " is not a valid parameter index.");
        
        // An in-range index can still be refused when ParameterData marks it as not global; the
        // exception text says such parameters must be retrieved from a server group instead.
        if (!ParameterData.isGlobalParameter(p_index))
            throw new InternalException("Parameters:607 - Parameter " + p_index + " not a global parameter (must be retrieved from server group)");
        else
            l_return = ParameterMaster.getGlobalParameter(p_index);
                
        // Only reached after both checks pass, so l_return holds whatever
        // ParameterMaster.getGlobalParameter returned.
        return l_return;
    }
    
    public static String getSmtpServer()
    {
        // Reads the same SMTP_SERVER parameter as getSMTPServer, so both methods return the same
        // value.
        return ParameterMaster.SMTP_SERVER.getValue();
    }

    public static String getEmailAddress()
    {
        return ParameterMaster.EMAIL_ADDRESS.getValue();
    }

    public static String getMultipleUserLocationSearch()
    {
        return ParameterMaster.MULTIPLE_USER_LOCATION_SEARCH.getValue();
    }

    public static String getBridelinPatchVersionNumber()
    {
        // Delegates to ParameterMaster's version accessors rather than to any indexed parameter.
        return ParameterMaster.getBridelinPatchVersionNumber();
    }

    public static String getBridelinReleaseVersionNumber()
    {
        return ParameterMaster.getBridelinReleaseVersionNumber();
    }

    public static int getGridLazyLoadingMaxLoad()
    {
        int l_return = ParameterMaster.GRID_LAZY_LOADING_MAX_LOAD.getIntValue();
        // Clamps into FILE_MANAGER_LOAD_MIN to FILE_MANAGER_LOAD_MAX: a stored 3 becomes 5, 1000
        // becomes 800, and 200 is returned as is.
        if (l_return < FILE_MANAGER_LOAD_MIN)
            l_return = FILE_MANAGER_LOAD_MIN;
        else if (l_return > FILE_MANAGER_LOAD_MAX)
            l_return = FILE_MANAGER_LOAD_MAX;    
        return l_return;
    }

    public static int getGridLazyLoadingPageSize()
    {
        int l_return = ParameterMaster.GRID_LAZY_LOADING_PAGE_SIZE.getIntValue();
        // Clamps into 5 to 300: a stored 0 becomes 5, 500 becomes 300, and 50 is returned as is.
        if (l_return < FILE_MANAGER_PAGE_SIZE_MIN)
            l_return = FILE_MANAGER_PAGE_SIZE_MIN;
        else if (l_return > FILE_MANAGER_PAGE_SIZE_MAX)
            l_return = FILE_MANAGER_PAGE_SIZE_MAX;    
        return l_return;
    }

    public static long getBigOperationsBatchSize()
    {
        long l_return = ParameterMaster.BIG_OPERATIONS_BATCH_SIZE.getLongValue();
        // Raises anything below 100 to 100, so a stored 0 or -1 becomes 100 and 250 stays 250;
        // larger values are not capped.
        l_return = (l_return >= BIG_OPERATIONS_BATCH_SIZE_MIN)?l_return:BIG_OPERATIONS_BATCH_SIZE_MIN;
        return l_return;
    }
    
    public static int getTransactionProcessingMode()
    {
        // Compare the result with TRANSACTION_MODE_ONE_TRANSACTION or
        // TRANSACTION_MODE_MULTIPLE_TRANSACTIONS.
        return ParameterMaster.TRANSACTION_PROCESSING_MODE.getIntValue();
    }
    
    public static int getGridLazyLoadingPageCount()
    {
        int l_return = ParameterMaster.GRID_LAZY_LOADING_PAGE_COUNT.getIntValue();
        // Clamps into 1 to 20: a stored 0 becomes 1 and 25 becomes 20, so at least one page is
        // always allowed.
        if (l_return < FILE_MANAGER_PAGE_COUNT_MIN)
            l_return = FILE_MANAGER_PAGE_COUNT_MIN;
        else if (l_return > FILE_MANAGER_PAGE_COUNT_MAX)
            l_return = FILE_MANAGER_PAGE_COUNT_MAX;    
        return l_return;
    }

    public static int getIndexUnorphanerBatchSize()
    {
        return ParameterMaster.INDEX_UNORPHANER_BATCH_SIZE.getIntValue();
    }
    
    public static int getIndexUnorphanerSleepTime()
    {
        // Reads the INDEX_UNORPHANER_PAUSE_SECS parameter.
        return ParameterMaster.INDEX_UNORPHANER_PAUSE_SECS.getIntValue();
    }
    
    public static int getMaximumNumberOfPreparsedFiles()
    {
        return ParameterMaster.MAXNUMBER_OF_PREPARSED_FILES.getIntValue();
    }
    
    public static boolean reportCriticalErrorOnUnmountIndex()
    {
        return ParameterMaster.REPORT_ERROR_ON_UNMOUNTED_INDEX.getBooleanValue();
    }
    
    public static boolean isFileEventLoggingEnabled()
    {
        return ParameterMaster.FILE_EVENT_LOGGING_ENABLED.getBooleanValue();
    }
    
    public static boolean getTicketsEnabledFlag()
    {
        return ParameterMaster.TICKETS_ENABLED.getBooleanValue();
    }
    
    public static boolean isGlobalGroupsEnabled()
    {
        return ParameterMaster.GLOBAL_GROUPS_ENABLED.getBooleanValue();
    }
    
    public static boolean isContactListsEnabled()
    {
        return ParameterMaster.CONTACT_LISTS_ENABLED.getBooleanValue();
    }
    
    public static boolean isWebdavEnabled()
    {
        return ParameterMaster.WEBDAV_ENABLED.getBooleanValue();
    }

    public static boolean isServerHeaderEnabled()
    {
        return ParameterMaster.SERVER_HEADER_ENABLED.getBooleanValue();
    }
    
    public static boolean getCrossServerLoginEnabledFlag()
    {
        return ParameterMaster.CROSS_SERVER_LOGIN_ENABLED.getBooleanValue();
    }
    
    public static boolean isSubscriptionsEnabled()
    {
        return (ParameterMaster.SUBSCRIPTIONS_ENABLED.getBooleanValue());
    }
    
    public static String getNotificationSenderEmail()
    {
        return (ParameterMaster.NOTIFICATION_SENDER_EMAIL.getValue());
    }
    
    public static int getNotificationMinimumDelaySeconds()
    {
        return (ParameterMaster.NOTIFICATION_MINIMUM_DELAY_SECONDS.getIntValue());
    }
    
    public static int getNotificationInterval() 
    {
        return (ParameterMaster.NOTIFICATION_INTERVAL.getIntValue());
    }
    
    public static int getNotificationMaximumItemCount() {
        return (ParameterMaster.NOTIFICATION_MAXIMUM_ITEM_COUNT.getIntValue());
    }
    
    public static int getNotificationReportOffsetSeconds()
    {
        return (ParameterMaster.NOTIFICATION_REPORT_OFFSET_SECONDS.getIntValue());
    }

    public static int getSubscriptionsDefaultExpirationSeconds()
    {
        return (ParameterMaster.SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS.getIntValue());
    }
    
    public static String getCopyingCommandLineVirusScannerTemplate()
    {
        return  (ParameterMaster.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE.getValue());
    }
    public static String getVirusScanningClass()
    {
        // Returns the first configured class, or an empty string when the array is null or empty;
        // a caller needing every configured class should use getVirusScanningClasses.
        String[] l_values=getVirusScanningClasses();
        if (l_values==null||l_values.length==0)
            return "";
        else
            return getVirusScanningClasses()[0];
    }
    public static String[] getVirusScanningClasses()
    {
        // The whole configured class list; getVirusScanningClass exposes only its first entry.
        return  (ParameterMaster.VIRUSSCAN_CLASS.getArrayValue());
    }
    
    public static int getMaximumSimulatenousVirusScans()
    {
        return (ParameterMaster.VIRUSSCAN_MAX_SIMULTANEOUS.getIntValue());
    }
    
    public static String getCopyingCommandLineVirusScannerDirectory()
    {
        return (ParameterMaster.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY.getValue());
    }
    
    public static boolean isVirusScanningEnabled()
    {
        return (ParameterMaster.VIRUSSCAN_ENABLED.getBooleanValue());
    }
    
    public static boolean isVirusScanNotificationEnabled()
    {
        return (ParameterMaster.VIRUSSCAN_NOTIFICATION_ENABLED.getBooleanValue());
    }
    
    public static boolean isWebUIEnabled()
    {
        return (ParameterMaster.WEBUI_ENABLED.getBooleanValue());
    }
    
    
    /**
     * Returns true unconditionally; LDAP_ENABLED_FLAG is not read, so callers branching on this
     * always take the enabled path.
     */
    public static boolean isLdapEnabled()
    {
       // don't need to check to see if the enabled flag is set anymore
       return true;
    }
    
    public static int getLdapType()
    {
        // Compare the result with the LDAP_TYPE_* constants.
        return ParameterMaster.LDAP_TYPE.getIntValue();
    }
    
    public static int getLdapMaxAttempts()
    {
        return ParameterMaster.LDAP_MAX_ATTEMPTS.getIntValue();
    }
    
    public static int getLdapMaxAttemptSeconds()
    {
        return ParameterMaster.LDAP_MAX_CONNECT_ATTEMPT_SECONDS.getIntValue();
    }
    
    public static int getLdapSleepSeconds()
    {
        return ParameterMaster.LDAP_SLEEP_SECONDS.getIntValue();
    }
    
    public static String getLdapDomainDelimiter()
    {
        return ParameterMaster.LDAP_DOMAIN_DELIMITER.getValue();
    }
    
    public static String getLdapAppUserDN()
    {
        return ParameterMaster.LDAP_APP_USER_DN.getValue();
    }
    
    public static String getLdapAppPassword()
    {
        String l_plainTextPassword = null;
        try{
            // The stored value is the hex text of the encrypted password written by
            // setLdapAppPassword; DatabasePasswordUtil turns it back into plain text.
            l_plainTextPassword = DatabasePasswordUtil.decryptHexPassword(ParameterMaster.LDAP_APP_PASSWORD.getValue());
        }catch(Exception l_ex){
            // Any decryption failure is logged and swallowed, so the method returns null rather
            // than throwing.
            XSSLog.logException(37, "Parameters:1550", "Parameters:1742 Error occured while decrypting LDAP application password", l_ex);
        }
        return l_plainTextPassword;
    }
    
    public static void setLdapAppPassword(String p_password, Context p_context) throws BridelinException
    {
        // Encrypts first and stores the bytes as hex text, which is the form getLdapAppPassword
        // decrypts.
        byte [] l_encryptedBytes = DatabasePasswordUtil.encryptPassword(p_password);
        ParameterMaster.LDAP_APP_PASSWORD.setParameterValue(Hex.bytesToHex( l_encryptedBytes ), p_context);
    }
    
    public static String getLdapAttributeNameForUserid()
    {
        return ParameterMaster.LDAP_USERID_ATTRIBUTE_NAME.getValue();
    }
    
    public static String getLdapAttributeNameForUserDisplayName()
    {
        return ParameterMaster.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME.getValue();
    }
    
    public static String getLdapAttributeNameForUserEmail()
    {
        return ParameterMaster.LDAP_USER_EMAIL_ATTRIBUTE_NAME.getValue();
    }
    
    public static String getLdapAttributeNameForLanguage()
    {
        return ParameterMaster.LDAP_LANGUAGE_ATTRIBUTE_NAME.getValue();
    }
    
    public static String getLdapAttributeNameForTimezone()
    {
        return ParameterMaster.LDAP_TIMEZONE_ATTRIBUTE_NAME.getValue();
    }
    
    @Deprecated
    public static String getLdapUniqueValueAttributeName()
    {
        // Deprecated alias that returns the unique user ID attribute name.
        return getLdapUniqueUserValueAttributeName();
    }

    public static String getLdapUniqueUserValueAttributeName()
    {
        return ParameterMaster.LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME.getValue();
    }

    public static String getLdapUniqueGroupValueAttributeName()
    {
        return ParameterMaster.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME.getValue();
    }

    public static String getLdapAttributeNameForMembersOf()
    {
        return ParameterMaster.LDAP_MEMBERS_OF_ATTRIBUTE_NAME.getValue();
    }

    public static String getLdapRestrictAccessSubQuery()
    {
        return ParameterMaster.LDAP_RESTRICT_ACCESS_SUBQUERY.getValue();
    }

    public static String getLdapRestrictAccessGroupPrincipalID()
    {
        // Goes through verifyGroupPrincipalParameterValue, so reading this can also rewrite the
        // stored parameter when the group resolves to a different principal ID.
        return(verifyGroupPrincipalParameterValue(ParameterMaster.LDAP_RESTRICT_ACCESS_GROUP));
    }
    
    public static String getLdapWebuiRestrictSearchGroupsSubQuery()
    {
        return ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY.getValue();
    }

    public static String getLdapObjectClassAttrName()
    {
        return ParameterMaster.LDAP_OBJECT_CLASS_ATTR_NAME.getValue();
    }

    public static String getLdapUserObjectClass()
    {
        return ParameterMaster.LDAP_USER_OBJECT_CLASS_ATTR_VAL.getValue();
    }

    public static String getLdapGroupObjectClass()
    {
        return ParameterMaster.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL.getValue();
    }

    public static String getLdapGroupMemberAttrName()
    {
        return ParameterMaster.LDAP_GROUP_MEMBER_ATTR_NAME.getValue();
    }

    public static boolean isLdapMemberOfInclusive()
    {
        return ParameterMaster.LDAP_MEMBEROF_INCLUSIVE_FLAG.getBooleanValue();
    }

    public static String getLdapGroupDisplayNameAttrName()
    {
        return ParameterMaster.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME.getValue();
    }

    public static int getLdapSearchTimeLimit()
    {
        return ParameterMaster.LDAP_SEARCH_TIME_LIMIT.getIntValue();
    }

    public static int getLdapSearchType()
    {
        // Compare the result with LDAP_SEARCH_MODE_CONTAINS or LDAP_SEARCH_MODE_BEGINS_WITH.
        return ParameterMaster.LDAP_SEARCH_TYPE.getIntValue();
    }

    public static String getLdapNewUserTemplateSelectorClass()
    {
        return ParameterMaster.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS.getValue();
    }

    public static String getLdapNewUserTemplateSelectorAttribute()
    {
        return ParameterMaster.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE.getValue();
    }

    public static long getLdapAuthenticationCacheSeconds()
    {
        // Read as a long rather than an int.
        return ParameterMaster.LDAP_AUTHENTICATION_CACHE_SECONDS.getLongValue();
    }
    
    public static boolean doesServletAutoChunk()
    {
        return ParameterMaster.DOES_SERVER_AUTO_CHUNK.getBooleanValue();
    }

    public static String getDefaultCharset()
    {
        return ParameterMaster.DEFAULT_CHARSET.getValue();
    }

    public static String getMssqlDriverName()
    {
        // Reads the same JDBC_DRIVER_NAME parameter as getJdbcDriverName, so both methods always
        // return the same value.
        return ParameterMaster.JDBC_DRIVER_NAME.getValue();
    }
    
    public static String getJdbcDriverName()
    {
        return ParameterMaster.JDBC_DRIVER_NAME.getValue();
    }
    
    
    public static String getSuperUserGroupPrincipalID()
    {
        // Guarded against a null field so this can be called before ParameterMaster has populated
        // it.
        if( ParameterMaster.SUPERUSER_GROUP_PRINCIPAL_ID != null )
            return ParameterMaster.SUPERUSER_GROUP_PRINCIPAL_ID.getValue();

        //return empty string if superuser group is not ready yet
        return "";
    }

    public static boolean isClassificationEnabled()
    {
        // Same null guard as the superuser group lookup; a null flag field reads as disabled,
        // which the workflow, persistent-cookie and records-management getters below repeat.
        if( ParameterMaster.CLASSIFICATION_ENABLED_FLAG != null )
            return ParameterMaster.CLASSIFICATION_ENABLED_FLAG.getBooleanValue();

        return false;
    }

    public static boolean isWorkflowEnabled()
    {
        if( ParameterMaster.WORKFLOW_ENABLED_FLAG != null )
            return ParameterMaster.WORKFLOW_ENABLED_FLAG.getBooleanValue();

        return false;
    }

    public static boolean isMakeSessionCookiesPersistent()
    {
        if( ParameterMaster.PERSISTENT_COOKIE_FLAG != null )
            return ParameterMaster.PERSISTENT_COOKIE_FLAG.getBooleanValue();

        return false;
    }


    public static String getLdapWebuiSearchUserDN()
    {
        return ParameterMaster.LDAP_WEBUI_SEARCH_USER_DN.getValue();
    }
    
    public static String getLdapWebuiSearchPassword()
    {
        String l_plainTextPassword = null;
        try{
            // Mirrors getLdapAppPassword for the WebUI search account: it decrypts the hex written
            // by setLdapWebuiSearchPassword and yields null, after logging, if decryption fails.
            l_plainTextPassword = DatabasePasswordUtil.decryptHexPassword(ParameterMaster.LDAP_WEBUI_SEARCH_PASSWORD.getValue());
        }catch(Exception l_ex){
            XSSLog.logException(37, "Parameters:2071 Error occured while decrypting LDAP webui search password", l_ex);
        }
        return l_plainTextPassword;

    }
    
    public static void setLdapWebuiSearchPassword(String p_password, Context p_context) throws BridelinException
    {
        // Same encrypt-then-hex storage as setLdapAppPassword, so the matching getter can decrypt
        // it.
        byte [] l_encryptedBytes = DatabasePasswordUtil.encryptPassword(p_password);
        ParameterMaster.LDAP_WEBUI_SEARCH_PASSWORD.setParameterValue(Hex.bytesToHex( l_encryptedBytes ), p_context);
    }

    public static String getLdapWebuiRestrictSearchSubQuery()
    {
        return ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY.getValue();
    }
    
    public static String getLdapWebuiRestrictSearchGroupPrincipalID()
    {
        // Same verification as the restrict-access group: resolving the group may replace the
        // stored ID with the group's current principal ID.
        return(verifyGroupPrincipalParameterValue(ParameterMaster.LDAP_WEBUI_RESTRICT_SEARCH_GROUP));

    }
    
    public static boolean isRecordsManagementEnabled()
    {
        if( ParameterMaster.RM_ENABLED_FLAG != null )
            return ParameterMaster.RM_ENABLED_FLAG.getBooleanValue();

        return false;
    }

    public static boolean isReady()
    {
        // Readiness is decided by ParameterMaster; the null-guarded getters in this class return
        // fallbacks while ParameterMaster fields are still null.
        return ParameterMaster.isReady();
    }

    public static int getRecordsManagementLogListenMode()
    {
        return ParameterMaster.RM_LOG_LISTEN_MODE.getIntValue();
    }

    public static String[] getRecordsManagementLoggedEventClasses()
    {
        return ParameterMaster.RM_LOGGED_EVENT_CLASSES.getArrayValue();
    }
    
    public static boolean useBridelinHttpHeaderDates()
    {
        return ParameterMaster.USE_DATES_FROM_HTTP_HEADER.getBooleanValue();
    }

    public static String[] getWebuiEmailFolderExcludeList()
    {
        return ParameterMaster.WEBUI_EMAIL_FOLDER_EXCLUDE_LIST.getArrayValue();
    }

    
    public static boolean allowProppatchDates()
    {
        return ParameterMaster.ALLOW_PROPPATCH_DATES.getBooleanValue();
    }
    
    public static String getDocumentServletPrefix()
    {
        return ParameterMaster.DOCUMENT_SERVLET_PREFIX.getValue();
    }
    
    public static boolean getAllowEditContentType()
    {
        return ParameterMaster.ALLOW_EDIT_CONTENT_TYPE.getBooleanValue();
    }
    
    public static boolean getAllowDepthInfinityPropfind(){
        return ParameterMaster.ALLOW_DEPTH_INFINITY_PROPFIND.getBooleanValue();
    }

    public static boolean getSharingRequireAdminPermission()
    {
        return ParameterMaster.SHARING_REQUIRE_ADMIN_PERMISSION.getBooleanValue(); 
    }
    
    public static int getAllowSharingToSystemPrincipals()
    {
        // Compare the result with the SHARING_SYS_PRINCIPALS_* constants.
        return ParameterMaster.SHARING_SHARE_TO_SYS_PRINCIPALS.getIntValue();
    }
    
    public static int getPrincipalAutocompleteLen()
    {
        return ParameterMaster.PRINCIPAL_AUTOCOMPLETE_LEN.getIntValue();
    }
    
    public static String getWebViewServletName()
    {
        return ParameterMaster.WEBVIEW_SERVLET_NAME.getValue(); 
    }
    
    /**
     * See documentation for the parameter.
     */
    public static int getTransactionChangedEntryLimit()
    {
        // -1 (TRANSACTION_CHANGED_ENTRY_LIMIT_UNLIMITED) means no limit;
        // getTransactionReadEntryLimit and getInfinityLockSizeLimit both build on this value.
        return ParameterMaster.TRANSACTION_CHANGED_ENTRY_LIMIT.getIntValue();
    }
    
    /**
     * 
     * @return number of entries user can read in one transaction. The value of -2 means 
     * that user can read as many entries as s/he can change. The -1 means that there is no 
     * limit on the number of entries user can read in one transaction.
     */
    public static int getTransactionReadEntryLimit()
    {
        // Both limits are read up front; the branches below reconcile them so that, when both are
        // positive, reading is never allowed fewer entries than changing.
        int l_retValue = ParameterMaster.TRANSACTION_READ_ENTRY_LIMIT.getIntValue();
        int l_changeLimit = ParameterMaster.TRANSACTION_CHANGED_ENTRY_LIMIT.getIntValue();
        // -2 means copy the change limit: read -2 with change 500 gives 500, and read -2 with
        // change -1 gives -1, i.e. unlimited.
        if(TRANSACTION_READ_LIMIT_SAME_AS_CHANGE_LIMIT == l_retValue)
        {
            if(TRANSACTION_CHANGED_ENTRY_LIMIT_UNLIMITED == l_changeLimit)
            {
                l_retValue = TRANSACTION_READ_ENTRY_LIMIT_UNLIMITED;
            }else
            {
                l_retValue = l_changeLimit;
            }
        }else if(l_retValue > 0 && l_changeLimit > 0)
        {
            // Both positive: the larger wins. Read 200 with change 500 gives 500; read 800 with
            // change 500 stays 800.
            if(l_retValue < l_changeLimit)
            {
                l_retValue = l_changeLimit;
            }
        }else if(TRANSACTION_CHANGED_ENTRY_LIMIT_UNLIMITED == l_changeLimit)
        {
            // An unlimited change limit forces an unlimited read limit: read 200 with change -1
            // gives -1. Combinations matching no branch, such as read 0 with change 500 or read -1
            // with change 500, come back unchanged.
            if(TRANSACTION_READ_ENTRY_LIMIT_UNLIMITED != l_retValue)
            {
                l_retValue = TRANSACTION_READ_ENTRY_LIMIT_UNLIMITED;
            }
        }
        return l_retValue;
    }
    
    public static int getLimitSearchPrincipal()
    {
        // Compare the result with the LIMIT_SEARCH_PRINCIPAL_* constants.
        return ParameterMaster.LIMIT_SEARCH_PRINCIPAL.getIntValue();
    }
    
    public static String[] getLimitSearchLocations()
    {
        return ParameterMaster.LIMIT_SEARCH_LOCATIONS.getArrayValue();
    }

    public static int getPrincipalAutocompleteFields()
    {
        // Bitmask built from the PRINCIPAL_AUTOCOMPLETE_FIELD_* flags; a field is tested with a
        // bitwise AND, e.g. 6 & 2 is non-zero, so e-mail is included, while 6 & 1 is zero, so
        // display name is not.
        return ParameterMaster.PRINCIPAL_AUTOCOMPLETE_FIELDS.getIntValue();
    }
    
    public static int getPagedSearchIterationLimit()
    {
        return ParameterMaster.PAGED_SEARCH_ITERATION_LIMIT.getIntValue();
    }

    public static boolean getLdapFollowReferrals()
    {
        return ParameterMaster.LDAP_FOLLOW_REFERRALS.getBooleanValue();
    }

    public static String getWikiPublishUrl()
    {
        return ParameterMaster.WIKI_PUBLISH_URL.getValue(); 
    }
    
    public static int getDefaultEmailMethod()
    {
        // Compare the result with the DEFAULT_EMAIL_METHOD_* constants.
        return ParameterMaster.DEFAULT_EMAIL_METHOD.getIntValue();
    }

    public static boolean canUsersChooseEmailMethod()
    {
        return ParameterMaster.CAN_USERS_CHOOSE_EMAIL_METHOD.getBooleanValue();
    }

    public static boolean isSMTPAuthenticationEnabled()
    {
        return ParameterMaster.USE_SMTP_AUTHENTICATION.getBooleanValue();
    }

    public static boolean isSSLEnabled()
    {
        return ParameterMaster.USE_SSL.getBooleanValue();
    }

    public static String getSMTPUsername()
    {
        return ParameterMaster.SMTP_USERNAME.getValue();
    }

    public static String getSMTPPassword()
    {
        // Returned exactly as stored; unlike the two LDAP passwords, no decryption step is applied
        // here.
        return ParameterMaster.SMTP_PASSWORD.getValue();
    }
    
    public static boolean useSenderAsFrom()
    {
        return (ParameterMaster.USE_SENDER_AS_FROM.getBooleanValue());
    }
    
    public static int getTrashPruningNumDays()
    {
        return (ParameterMaster.TRASH_PRUNING_NUM_DAYS.getIntValue());
    }
    
    public static void setTrashPruningNumDays(int p_newVal,Context p_context)throws Exception{
       // These trash setters declare the broader Exception rather than BridelinException, so
       // callers must handle any checked exception.
       ParameterMaster.TRASH_PRUNING_NUM_DAYS.setIntValue(p_newVal,p_context);
    }
    
    public static int getTrashPruningStartHour()
    {
        return (ParameterMaster.TRASH_PRUNING_START_HOUR.getIntValue());
    }
    
    public static void setTrashPruningStartHour(int p_newVal,Context p_context)throws Exception{
        ParameterMaster.TRASH_PRUNING_START_HOUR.setIntValue(p_newVal,p_context);
     }
    
    public static boolean getTrashAutoAddPermissions(){
        return ParameterMaster.TRASH_AUTO_ADD_PERMISSIONS.getBooleanValue();
    }
    
    public static void setTrashAutoAddPermissions(String p_newVal,Context p_context)throws Exception{
        // Takes the new value as a string and stores it unchanged, while
        // getTrashAutoAddPermissions reads the same parameter back as a boolean.
        ParameterMaster.TRASH_AUTO_ADD_PERMISSIONS.setParameterValue(p_newVal,p_context);
    }
    
    public static boolean getWebdavUpdateLastModifiedDateForAllPuts(){
        return ParameterMaster.WEBDAV_USE_BRIDELIN_DATE_HEADER_FOR_ALL_PUTS.getBooleanValue();
    }
    
    public static int getSMTPPort()
    {
        return (ParameterMaster.SMTP_PORT.getIntValue());
    }
    
    public static String getSMTPServer()
    {
        // Same parameter as getSmtpServer.
        return (ParameterMaster.SMTP_SERVER.getValue());
    }
    
    public static int getUserIdentityMatchType()
    {
        // Compare the result with the USER_IDENTITY_MATCH_TYPE_* values -1, 20 and 30.
        return (ParameterMaster.USER_IDENTITY_MATCH_TYPE.getIntValue());
    }
    
    public static String getDefaultForComments()
    {
        return (ParameterMaster.DEFAULT_FOR_COMMENTS.getValue());
    }
    public static int getSearchIndexBatchSize()
    {
        return ParameterMaster.SEARCH_INDEX_BATCH_SIZE.getIntValue();
    }

    public static int getIndexQueueSizeThreshold()
	{
		return ParameterMaster.INDEX_QUEUE_ALERT_THRESHOLD.getIntValue();
	}

	public static boolean isIndexingEnabled()
	{
		return ParameterMaster.INDEXING_ENABLED.getBooleanValue();
	}
	
	
	public static boolean isIndexUnorphanerEnabled()
	{
		return ParameterMaster.INDEX_UNORPHANER_ENABLED.getBooleanValue();
	}
	
	public static String getParseTemporaryLocation(){
	    return ParameterMaster.PARSE_TEMPORARY_LOCATION.getValue();
	}
	
	public static int getSearchIndexOptimizeSize()
    {
        return ParameterMaster.SEARCH_INDEX_OPTIMIZE_SIZE.getIntValue();
    }
    
    public static String getCriticalErrorAdministratorsEmail(){
        return ParameterMaster.CRITICAL_ERROR_NOTIFICATION_EMAIL.getValue();
    }

    public static int getCriticalErrorNotificationPeriod()
    {
        return ParameterMaster.CRITICAL_ERROR_NOTIFICATION_PERIOD.getIntValue(); 
    }
    
    public static int getWorkflowFileRetention()
    {
        // May hold WORKFLOW_FILE_RETENTION_NEVER, which is -1.
        return ParameterMaster.WORKFLOW_FILE_RETENTION.getIntValue(); 
    }

    public static boolean isFileContentCachingAllowed()
    {
        return ParameterMaster.ALLOW_FILE_CONTENT_CACHING.getBooleanValue();
    }
    
    public static boolean getPrependFullPathToUrl()
    {
        return ParameterMaster.PREPEND_FULL_PATH_TO_URL.getBooleanValue();
    }
    
    
    /**
     * returns the default value  of ticket permission.
     */
    public static boolean getTicketDefaultPermissionReadOnly()
    {
        return ParameterMaster.TICKET_DEFAULT_PERMISSION_READONLY.getBooleanValue();
    }
    /**
     * checks if default liftetime of ticket is set
     * @return true if default ticket lifetime is set
     */
    public static boolean getTicketDefaultIsLifetimeLimited()
    {
        return ParameterMaster.TICKET_DEFAULT_IS_LIFETIME_LIMITED.getBooleanValue();
    }
    /**
     * gets default lifetime limited to which was chosen previously
     * @return lifetime limited to value 
     */
    public static long getTicketDefaultLifetimeLimitedToValue()
    {
        return ParameterMaster.TICKET_DEFAULT_LIFETIME_LIMITEDTO_VALUE.getLongValue();
    }
    /**
     * gets default ticket time unit
     * @return default ticket time unit
     */
    public static TimeUnit getTicketDefaultLifetimeUnitSize()
    {
        // The stored unit word is mapped through getTicketTimeUnitFromString, so an unrecognised
        // or missing value yields DAY_TU rather than null.
        return getTicketTimeUnitFromString(ParameterMaster.TICKET_DEFAULT_LIFETIME_UNIT_SIZE.getValue());
    }
    
    public static TicketPasswordSettings getTicketDefaultPasswordSettings()
    {
        String l_paramValue =ParameterMaster.TICKET_DEFAULT_PASSWORD_SETTINGS.getValue();
        TicketPasswordSettings l_ticketPasswordSettings = null;
        
        // StringUtils.equals accepts null, so a missing value simply fails every comparison. Each
        // test compares against a constant's toString(), the same text the setter writes; anything
        // unmatched leaves the result null, so callers must handle a null return.
        if(StringUtils.equals(l_paramValue, TicketPasswordSettings.NO_PASSWORD.toString()))
        {
            l_ticketPasswordSettings = TicketPasswordSettings.NO_PASSWORD;
        }
        else if(StringUtils.equals(l_paramValue, TicketPasswordSettings.ENTER_PASSWORD.toString()))
        {
            l_ticketPasswordSettings = TicketPasswordSettings.ENTER_PASSWORD;
        }
        else if(StringUtils.equals(l_paramValue, TicketPasswordSettings.ENFORCE_PASSWORD.toString()))
        {
            l_ticketPasswordSettings = TicketPasswordSettings.ENFORCE_PASSWORD;
        }
        
        return l_ticketPasswordSettings;
    }
    public static void setTicketDefaultPasswordSettings(TicketPasswordSettings p_ticketPasswordSettings, Context p_context) throws BridelinException
    {
        if(null != p_ticketPasswordSettings)
        {
            // Stores the constant's toString(), the exact form the getter compares against.
            ParameterMaster.TICKET_DEFAULT_PASSWORD_SETTINGS.setParameterValue(p_ticketPasswordSettings.toString(), p_context);
        }else
        {
            // A null setting is refused with an exception instead of clearing the parameter.
            throw new InternalException("Parameters: 2625 Ticket password settings must not be null.");
        }
    }
    
    public static boolean isWebFolderButtonEnabled(){
        return ParameterMaster.ENABLE_LAUNCH_WEBFOLDER_BUTTON.getBooleanValue();
    }
    
    public static boolean useAlwaysUtf8ForSaveToZip(){
        return ParameterMaster.USE_ALWAYS_UTF8_FOR_SAVE_TO_ZIP.getBooleanValue();
    }
    
    public static boolean ignoreOffsetForQuotaQuery(){
        return ParameterMaster.IGNORE_OFFSET_FOR_QUOTA.getBooleanValue();
    }
    
    public static int getLargeOperationUserEntryLimit() {
        // Compare the result with LARGE_OPERATION_USER_ENTRY_LIMIT_UNLIMITED, which is -1.
        return ParameterMaster.LARGE_OPERATION_USER_ENTRY_LIMIT.getIntValue();
    }
    
    public static String getUniqueInstallationId(){
        return ParameterMaster.UNIQUE_INSTALLATION_ID.getValue();
    }
    
    public static int getThumbnailMemoryLimit(){
        return ParameterMaster.THUMBNAIL_MEMORY_LIMIT.getIntValue();
    }

    /**
     * Never returns null: any stored value that is not an exact constant name maps to
     * ALL_PREVIOUS.
     */
    public static TrashRetainReadPermissions getTrashRetainReadPermissions(){
        String l_paramValue =ParameterMaster.TRASH_RETAIN_READ_PERMISSIONS.getValue();
        TrashRetainReadPermissions l_trashRetainReadPermissions = null;
        try{
            // valueOf is case-sensitive and throws NullPointerException for a null name and
            // IllegalArgumentException for an unknown one; both are caught, so "deleter" or a
            // missing value yields ALL_PREVIOUS, while "DELETER" yields DELETER.
            l_trashRetainReadPermissions = TrashRetainReadPermissions.valueOf(l_paramValue);
        }catch (NullPointerException | IllegalArgumentException l_ex){
            l_trashRetainReadPermissions = TrashRetainReadPermissions.ALL_PREVIOUS;
        } 
        return l_trashRetainReadPermissions;
    }
    
    /**
     * Whether the SMB feature is enabled in the runtime properties.
     */
    public static boolean isSMBFeatureEnabled()
    {
        // Comes from RuntimeProperties rather than ParameterMaster, under the key
        // "Parameters.smbFeatureEnabled", with false passed as the default.
        return RuntimeProperties.getInstance().getBooleanValue("Parameters.smbFeatureEnabled", false); 
    }
    
    /**
     * Whether users must go through the cookie opt-in confirmation.
     */
    public static boolean isCoookieConfirmationRequired()
    {
        return ParameterMaster.COOKIE_OPTIN_CONFIRMATION_REQUIRED.getBooleanValue();
    }
    
    /**
     * See documentation for the parameter.
     * @return - whether or not to enable X-Frame-Options
     */
    public static boolean isXframeopitonsHttpHeaderEnabled()
    {
       return ParameterMaster.XFRAMEOPTIONS_HTTP_HEADER_ENABLED.getBooleanValue();
    }

   /**
    * Returns whether allow open file in drive.
    */
    public static boolean isOpenFilesInDriveAllowed()
    {
       return ParameterMaster.ALLOW_OPEN_FILES_IN_DRIVE.getBooleanValue();
    }

    public static int getInfinityLockSizeLimit(){
        // Do not lock infinite number of files in case when limit of documents
        // per transaction is unlimited.
        if(-1 != getTransactionChangedEntryLimit() && ParameterMaster.DIR_SIZE_LOCK_LIMIT.getIntValue() > 0){
            // Only when the change limit is not unlimited and the directory lock limit is positive
            // is the larger of the two used: change 1000 with lock limit 5000 gives 5000, and
            // change 1000 with lock limit 200 gives 1000.
            return Math.max( getTransactionChangedEntryLimit(), ParameterMaster.DIR_SIZE_LOCK_LIMIT.getIntValue());
        }
        // Every other case gives 0, for example a change limit of -1, or a lock limit of 0 or
        // below.
        return 0;
    }

    public static boolean isExternalStorageWatchdogEnabled()
    {
        return ParameterMaster.EXTERNAL_STORAGE_WATCHDOG_ENABLED.getBooleanValue();
    }

    public static int getWorkflowDefaultDueInDays()
    {
        return ParameterMaster.WORKFLOW_DEFAULT_DUE_IN_DAYS.getIntValue();
    }
    
    /**
     * Shared by the two group-principal getters; the Parameter passed in is read and, when the
     * resolved group's ID differs, rewritten.
     */
    private static String verifyGroupPrincipalParameterValue(Parameter p_parameter)
    {
        // Returns the stored value unchanged when it is null or empty; otherwise it tries to
        // resolve it to a group and may persist a corrected ID.
        String l_groupID = p_parameter.getValue();

        if ((l_groupID != null) && (!l_groupID.equals("")))
        {
            try
            {
                // Looks the ID up as stored first, and only if that finds nothing, in its
                // ServletUtil.string2HttpSafe form, so a value stored in either form can resolve.
                Group l_group = PrincipalManager.findGroup(l_groupID);
                if (l_group == null)
                    l_group = PrincipalManager.findGroup(ServletUtil.string2HttpSafe(l_groupID));
                // Writes back only when a group was found and its principal ID differs from the
                // stored text; if no group is found either way, or the IDs already match, the
                // stored value is returned with no write.
                if ((l_group != null) && (!l_groupID.equals(l_group.getPrincipalID())))
                {
                    // The corrected ID is assigned before saving, so it is returned even if the
                    // save below fails and the exception is caught.
                    l_groupID = l_group.getPrincipalID();
                    Context l_adminContext = null;
                    try
                    {
                        // Gets an admin context from AdminUtil for this parameter's name; the
                        // correction is committed on that context, not on any caller's.
                        l_adminContext = AdminUtil.getContextForAdmin(p_parameter.getName());
                        p_parameter.setParameterValue(l_groupID, l_adminContext); //the old ID didn't exist for the new configuration, so save this ID
                        l_adminContext.commitContext();
                        // Cleared after the commit so the finally block does not roll back a
                        // context that has already committed; if setParameterValue or
                        // commitContext throws, the context is still set and gets rolled back.
                        l_adminContext = null;
                    }
                    finally
                    {
                        if (l_adminContext != null)
                            l_adminContext.rollbackContext();
                    }
                }
            }
            catch (BridelinException l_xe)
            {
                // A BridelinException from the lookup or the save is logged and not rethrown, so
                // callers still receive a group ID.
                XSSLog.logException(37, "Parameters:1550", "Exception Caught Verifying Group Principal ID For Parameter " + p_parameter.getName(), l_xe);
            }
        }
        return l_groupID;
    }

    /**
     * Maps the stored unit word to a TimeUnit; only getTicketDefaultLifetimeUnitSize calls this
     * private method.
     */
    private static TimeUnit getTicketTimeUnitFromString(String p_timeUnit)
    {
        TimeUnit l_timeUnit;
        
        // equals is called on the constant, so a null p_timeUnit causes no exception and simply
        // matches nothing.
        if(MINUTE_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.MINUTE_TU;
        }
        else if(HOUR_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.HOUR_TU;
        }
        else if(DAY_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.DAY_TU;
        }
        else if(WEEK_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.WEEK_TU;
        }
        else if(MONTH_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.MONTH_TU;
        }
        else if(YEAR_STRING_VALUE.equals(p_timeUnit))
        {
            l_timeUnit = TimeUnit.YEAR_TU;
        }
        // default
        else
        {
            // Reached for null, empty or unrecognised text, and for differently cased words such
            // as "Hour"; the result is never null.
            l_timeUnit = TimeUnit.DAY_TU;
        }
        return l_timeUnit;
    }
}
