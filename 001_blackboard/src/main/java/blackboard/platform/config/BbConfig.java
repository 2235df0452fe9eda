package blackboard.platform.config;

import blackboard.platform.api.PublicAPI;

/**
 * This is a class to hold the string keys used to retrieve system configuration
 * values.
 */
@PublicAPI
public class BbConfig
{

  /* Administrator Configuration */
  public static final String ADMIN_EMAIL                         = "bbconfig.admin.email";
  /**
   * Like every constant here, this is only a lookup key. The value itself comes from wherever the
   * configuration is stored.
   */
  public static final String ADMIN_NAME                          = "bbconfig.admin.name";

  /* Antargs */
  public static final String ANTARGS_BASEDIR_RELATIVE            = "antargs.basedir.relative";
  /**
   * Keys in this group use the "antargs." prefix rather than "bbconfig.", and the lookup matches
   * on the full string. DATABASE_VI_DB_NAME repeats this key exactly.
   */
  public static final String ANTARGS_DEFAULT_VI_DB_NAME          = "antargs.default.vi.db.name";
  /**
   * Several other constants in this class hold this exact key string (DATABASE_VI_DB_PASSWORD,
   * DEFAULT_VI_DB_PASSWORD, VI_DB_PASSWORD), so all of them read and write the same configuration
   * entry. Changing the string here alone would split them apart.
   */
  public static final String ANTARGS_DEFAULT_VI_DB_PASSWORD      = "antargs.default.vi.db.password";
  /**
   * VI_REPORT_USER_PASSWORD holds this same key string, so both constants name one entry.
   */
  public static final String ANTARGS_DEFAULT_VI_REPORT_USER_PASSWORD = "antargs.default.vi.report.user.password";
  public static final String ANTARGS_DEFAULT_VI_STATS_DB_NAME    = "antargs.default.vi.stats.db.name";
  /**
   * DEFAULT_VI_STATS_DB_PASSWORD and VI_STATS_DB_PASSWORD hold this same string and resolve to the
   * same entry.
   */
  public static final String ANTARGS_DEFAULT_VI_STATS_DB_PASSWORD = "antargs.default.vi.stats.db.password";

  /* Appserver */
  public static final String APPSERVER_DOMAINNAME                = "bbconfig.appserver.domainname";
  /**
   * Hostname, machine name and domain name are three independent keys. Nothing here derives one
   * from the others.
   */
  public static final String APPSERVER_FULLHOSTNAME              = "bbconfig.appserver.fullhostname";
  public static final String APPSERVER_MACHINENAME               = "bbconfig.appserver.machinename";
  /**
   * The max and min thread counts are separate keys. This class does not enforce min <= max.
   */
  public static final String APPSERVER_MAXTHREADS                = "bbconfig.appserver.maxthreads";
  public static final String APPSERVER_MINTHREADS                = "bbconfig.appserver.minthreads";
  public static final String APPSERVER_MAX_PARAM_COUNT           = "bbconfig.appserver.max.parameter.count";
  /**
   * The deprecated WEBSERVER_OUTBOUNDPROXY_URL holds this same string, so old callers read this
   * entry.
   */
  public static final String APPSERVER_OUTBOUNDPROXY_URL         = "bbconfig.appserver.outboundproxy.url";
  public static final String APPSERVER_SERVICE_NAME              = "bbconfig.appserver.service.name";

  /* The password for the appserver keystore. */
  public static final String APPSERVER_KEYSTORE_PASSWORD         = "bbconfig.appserver.keystore.password";

  /* Appserver Ports */
  public static final String APPSERVER_HTTP_PORTNUMBER           = "bbconfig.appserver.http.portnumber";

  /* The HTTPS port of the appserver. */
  public static final String APPSERVER_HTTPS_PORTNUMBER          = "bbconfig.appserver.https.portnumber";

  /* The HTTPS ciphers to be supported. */
  public static final String APPSERVER_HTTPS_CIPHERS             = "bbconfig.appserver.https.ciphers";

  /* The attributes for the "Strict-Transport-Security" HTTP header. */
  public static final String APPSERVER_HTTPS_STS_ENABLED         = "bbconfig.appserver.https.sts.enabled";
  /**
   * This is read alongside APPSERVER_HTTPS_STS_ENABLED. It is a separate key, so it holds a value
   * even when the enabled flag is off.
   */
  public static final String APPSERVER_HTTPS_STS_MAXAGE          = "bbconfig.appserver.https.sts.maxage";

  /* HTTP compression settings of the appserver. */
  public static final String APPSERVER_HTTP_COMPRESSION          = "bbconfig.appserver.http.compression";
  public static final String APPSERVER_HTTP_COMPRESSIBLE         = "bbconfig.appserver.http.compressible";


  /* Deprecated cache size keys. */
  @Deprecated
  public static final String ASSESSMENT_CANVAS_CACHE_SIZE        = "bbconfig.assessment.canvas.cache.size";
  /**
   * This is deprecated, and the key string still resolves if present in stored configuration.
   */
  @Deprecated
  public static final String ASSESSMENT_RESULT_CACHE_SIZE        = "bbconfig.assessment.result.cache.size";

  /* The type of authentication to be used to authenticate users in the application. */
  public static final String AUTH_TYPE                           = "bbconfig.auth.type";

  /* Name of the back end request processor key. */
  public static final String BACKEND_PROCESSOR                   = "bbconfig.server.backend.processor";

  /* Absolute path of base directory of the file system */
  public static final String BASE_SHARED_DIR                     = "bbconfig.base.shared.dir";
  /**
   * This is the Windows counterpart of BASE_SHARED_DIR. The two are separate entries, so a path
   * set in one is not seen through the other.
   */
  public static final String BASE_SHARED_DIR_WIN                 = "bbconfig.base.shared.dir.win";

  /* Path of the base directory. */
  public static final String BASEDIR                             = "bbconfig.basedir";
  /**
   * This is the Windows counterpart of BASEDIR, stored under its own key.
   */
  public static final String BASEDIR_WIN                         = "bbconfig.basedir.win";

  /* Default cache configuration keys */
  public static final String CACHE_DEFAULT_ELEMENTS              = "bbconfig.cache.default.elements";
  public static final String CACHE_DEFAULT_ETERNAL               = "bbconfig.cache.default.eternal";
  public static final String CACHE_DEFAULT_EVICTIONPOLICY        = "bbconfig.cache.default.evictionpolicy";
  /**
   * The constant name says EXPIRYINTERVAL, but the key string ends in "diskexpirythreadinterval".
   * Lookups use the string, not the name.
   */
  public static final String CACHE_DEFAULT_EXPIRYINTERVAL        = "bbconfig.cache.default.diskexpirythreadinterval";
  public static final String CACHE_DEFAULT_TIMETOIDLE            = "bbconfig.cache.default.timetoidle";
  public static final String CACHE_DEFAULT_TIMETOLIVE            = "bbconfig.cache.default.timetolive";
  public static final String CACHE_EXPIRYCHECKER_TASK_INTERVAL   = "bbconfig.cache.expirychecker.task.interval";

  /* Cache replication and cluster invalidation keys */
  public static final String CACHE_DEFAULT_ASYNCHRONOUS_REPLICATION_INTERVAL = "bbconfig.cache.default.asynchronousReplicationIntervalMillis";
  public static final String CACHE_DEFAULT_NEEDS_CLUSTER_INVALIDATION        = "bbconfig.cache.default.needsclusterinvalidation";
  public static final String CACHE_DEFAULT_REPLICATE_ASYNCHRONOUSLY          = "bbconfig.cache.default.replicateasynchronously";

  /* Configuration for cache overflow to disk cache entry persistence */
  public static final String CACHE_DEFAULT_OVERFLOWTODISK        = "bbconfig.cache.default.overflowtodisk";
  public static final String CACHE_DEFAULT_MAXELEMENTSONDISK     = "bbconfig.cache.default.maxelementsondisk";
  public static final String CACHE_DEFAULT_DISKSPOOLBUFFERSIZEMB = "bbconfig.cache.default.diskspoolbuffersizemb";
  public static final String CACHE_DEFAULT_DISKSACCESSSTRIPES    = "bbconfig.cache.default.diskAccessStripes";

  /* Configures whether statistics are enabled for the caches. */
  public static final String CACHE_DEFAULT_STATISTICS            = "bbconfig.cache.default.statistics";

  /* The mechanism used for cache replication. */
  public static final String CACHE_REPLICATION_MECHANISM         = "bbconfig.cache.replication.mechanism";

  /* Default collab server hostname. */
  public static final String COLLABSERVER_FULLHOSTNAME_DEFAULT   = "bbconfig.collabserver.fullhostname.default";

  /* Collaboration Server Keys */
  public static final String COLLABSERVER_HTTP_WRITETHREADS      = "bbconfig.collabserver.http.writethreads";

  /* Collab server keystore filename */
  public static final String COLLABSERVER_KEYSTORE_FILENAME      = "bbconfig.collabserver.keystore.filename";

  /* Collab server keystore password */
  public static final String COLLABSERVER_KEYSTORE_PASSWORD      = "bbconfig.collabserver.keystore.password";
  /**
   * Chat and video-chat worker thread counts are separate keys from the HTTP and TCP write thread
   * counts.
   */
  public static final String COLLABSERVER_LWCHAT_WORKERTHREADS   = "bbconfig.collabserver.lwchat.workerthreads";

  /* Default http port. */
  public static final String COLLABSERVER_PORTNUMBER_HTTP_DEFAULT =
      "bbconfig.collabserver.portnumber.http.default";

  /* Default ssl port. */
  public static final String COLLABSERVER_PORTNUMBER_SSL_DEFAULT =
      "bbconfig.collabserver.portnumber.ssl.default";

  /* Default tcp port. */
  public static final String COLLABSERVER_PORTNUMBER_TCP_DEFAULT =
      "bbconfig.collabserver.portnumber.tcp.default";

  /* Whether the collaboration server runs on the current server. */
  public static final String COLLABSERVER_RUN_ON_LOCALHOST       = "bbconfig.collabserver.run.on.localhost";

  /* Collab server service name */
  public static final String COLLABSERVER_SERVICE_NAME           = "bbconfig.collabserver.service.name";

  /* Collab server service start type (Windows only) */
  public static final String COLLABSERVER_SERVICE_STARTTYPE_WIN  = "bbconfig.collabserver.service.starttype.win";

  /* Raw TCP socket. */
  public static final String COLLABSERVER_TCP_WRITETHREADS       = "bbconfig.collabserver.tcp.writethreads";

  /* Video chat. */
  public static final String COLLABSERVER_VCHAT_WORKERTHREADS    = "bbconfig.collabserver.vchat.workerthreads";

  /* Content System Keys */
  /* Password for the "cms-user" database user. */
  public static final String CS_DB_CMS_USER_PASS                 = "bbconfig.cs.db.cms-user.pass";

  /* Username for SA (SYS is used in Oracle). */
  public static final String CS_DB_SA_USER                       = "bbconfig.cs.db.sa.user";

  /* Password for the "systemuser" database user. */
  public static final String CS_DB_SYSTEMUSER_PASS               = "bbconfig.cs.db.systemuser.pass";

  /* Swept content location (course content archives). */
  public static final String CS_DIRS_COURSES                     = "bbconfig.cs.dirs.courses";

  /* Swept content location (inst content archives). */
  public static final String CS_DIRS_INST                        = "bbconfig.cs.dirs.inst";

  /* Where the staging location is to be stored. */
  public static final String CS_DIRS_INTERNAL                    = "bbconfig.cs.dirs.internal";

  /* Swept content location (library content archives). */
  public static final String CS_DIRS_LIBRARY                     = "bbconfig.cs.dirs.library";

  /* Swept content location (org content archives). */
  public static final String CS_DIRS_ORGS                        = "bbconfig.cs.dirs.orgs";

  /* Swept content location (user content archives). */
  public static final String CS_DIRS_USERS                       = "bbconfig.cs.dirs.users";

  /* In the case that we are using an existing docstore, the name of the docstore must be specified.
   * For ORACLE, this refers to the tablespace
   * For MSSQL, this refers to the name of the filegroup/table
   */
  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_BLOB = "bbconfig.cs.existing.docstore.filegroup.blob";
  /**
   * The filegroup keys apply to MSSQL, and the tablespace keys below apply to Oracle. Both sets
   * live side by side under "existing.docstore".
   */
  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_INDEX = "bbconfig.cs.existing.docstore.filegroup.index";
  public static final String CS_EXISTING_DOCSTORE_FILEGROUP_TABLE = "bbconfig.cs.existing.docstore.filegroup.table";
  public static final String CS_EXISTING_DOCSTORE_NAME           = "bbconfig.cs.existing.docstore.name";

  /* Optional privileged account to login into docstore install */
  public static final String CS_EXISTING_DOCSTORE_PRIVILEGED_USER = "bbconfig.cs.existing.docstore.privilegeduser";
  public static final String CS_EXISTING_DOCSTORE_PRIVILEGED_USER_PASS = "bbconfig.cs.existing.docstore.privilegeduser.pass";
  /* (ORACLE-specific) */
  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_BLOB = "bbconfig.cs.existing.docstore.tablespace.blob";
  /**
   * These are Oracle-only tablespace keys for the existing docstore.
   */
  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_INDEX = "bbconfig.cs.existing.docstore.tablespace.index";
  public static final String CS_EXISTING_DOCSTORE_TABLESPACE_TABLE = "bbconfig.cs.existing.docstore.tablespace.table";


  /* Where the global tablespace/filegroup should reside */
  public static final String CS_EXISTING_GLOBAL_FILEGROUP_INDEX = "bbconfig.cs.existing.global.filegroup.index";
  /**
   * These are the global install's filegroup keys, separate from the docstore ones above.
   */
  public static final String CS_EXISTING_GLOBAL_FILEGROUP_TABLE = "bbconfig.cs.existing.global.filegroup.table";

  /* JDBC URL of an existing Bridelin global install */
  public static final String CS_EXISTING_GLOBAL_JDBCURL          = "bbconfig.cs.existing.global.jdbcurl";

  /* optional privileged account */
  public static final String CS_EXISTING_GLOBAL_PRIVILEGED_USER = "bbconfig.cs.existing.global.privilegeduser";
  public static final String CS_EXISTING_GLOBAL_PRIVILEGED_USER_PASS = "bbconfig.cs.existing.global.privilegeduser.pass";
  /* (ORACLE-specific) */
  public static final String CS_EXISTING_GLOBAL_TABLESPACE_INDEX = "bbconfig.cs.existing.global.tablespace.index";
  /**
   * This is the Oracle tablespace key for the global install.
   */
  public static final String CS_EXISTING_GLOBAL_TABLESPACE_TABLE  = "bbconfig.cs.existing.global.tablespace.table";


  /* Username/password to connect to an existing Bridelin global install */
  public static final String CS_EXISTING_GLOBAL_USER             = "bbconfig.cs.existing.global.user";
  public static final String CS_EXISTING_GLOBAL_USER_PASS        = "bbconfig.cs.existing.global.user.pass";


  /* External course content archives. */
  public static final String CS_EXTERNAL_DATA_COURSES            = "bbconfig.cs.external.data.courses";

  /* External inst content archives. */
  public static final String CS_EXTERNAL_DATA_INST               = "bbconfig.cs.external.data.inst";

  /* External library content archives. */
  public static final String CS_EXTERNAL_DATA_LIBRARY            = "bbconfig.cs.external.data.library";

  /* External org content archives. */
  public static final String CS_EXTERNAL_DATA_ORGS               = "bbconfig.cs.external.data.orgs";

  /* External user content archives. */
  public static final String CS_EXTERNAL_DATA_USERS              = "bbconfig.cs.external.data.users";

  /* Where the external storage location is to be stored. */
  public static final String CS_EXTERNAL_STORAGE_LOCATION        = "bbconfig.cs.external.storage.location";

  /* Content System notification delay. */
  public static final String CS_NOTIFICATION_DELAY               = "bbconfig.cs.notification.delay";

  /* Report Generation Parameters. */
  public static final String CS_REPORT_FREQUENCY                 = "bbconfig.cs.report.frequency";
  /**
   * The offset key pairs with CS_REPORT_FREQUENCY, and each is stored under its own key.
   */
  public static final String CS_REPORT_OFFSET                    = "bbconfig.cs.report.offset";

  /* Whether to point the Bridelin install to an existing install */
  public static final String CS_USE_EXISTING_INSTALL             = "bbconfig.cs.use.existing.install";
  public static final String CS_VIRTUAL_SERVER_NAME              = "bbconfig.cs.virtual.server.name";

  /* Cloud Storage field for Azure/AWS */
  public static final String CS_PRINCIPAL_LOCATION       = "bbconfig.cs.principal.location";
  /* The lock port number for the Main Bridelin Server process. */
  public static final String BRIDELIN_SERVER_LOCK_PORT             = "bbconfig.cs.serverlock.port";

  /* database.admin specifies a connection pool used for administrative/privileged connections */
  public static final String DATABASE_ADMIN_INITPOOLSIZE        = "bbconfig.database.admin.initpoolsize";
  /**
   * Pool sizes for init, max and min are independent keys, with no ordering enforced here. The
   * same applies to the instance and stats pools below.
   */
  public static final String DATABASE_ADMIN_MAXPOOLSIZE         = "bbconfig.database.admin.maxpoolsize";
  public static final String DATABASE_ADMIN_MINPOOLSIZE         = "bbconfig.database.admin.minpoolsize";
  public static final String DATABASE_ADMIN_NAME                = "bbconfig.database.admin.name";
  public static final String DATABASE_ADMIN_PASSWORD            = "bbconfig.database.admin.password";

  /* Path of the database data directory */
  public static final String DATABASE_DATADIR                   = "bbconfig.database.datadir";
  /**
   * This is the Windows counterpart of DATABASE_DATADIR, stored under its own key.
   */
  public static final String DATABASE_DATADIR_WIN               = "bbconfig.database.datadir.win";

  /* Database identifier */
  public static final String DATABASE_IDENTIFIER                = "bbconfig.database.identifier";

  /* The directory used to store the Oracle index files. */
  public static final String DATABASE_INDEXDIR_ORACLE           = "bbconfig.database.indexdir.oracle";

  /* General "instance" connection pool defaults. */
  public static final String DATABASE_INSTANCE_DEFAULTROWPREFETCH = "bbconfig.database.instance.defaultrowprefetch";
  /**
   * This is a separate key from the admin and stats pool sizes, so each pool is tuned on its own.
   */
  public static final String DATABASE_INSTANCE_INITPOOLSIZE     = "bbconfig.database.instance.initpoolsize";
  public static final String DATABASE_INSTANCE_MAXPOOLSIZE      = "bbconfig.database.instance.maxpoolsize";
  public static final String DATABASE_INSTANCE_MINPOOLSIZE      = "bbconfig.database.instance.minpoolsize";
  public static final String DATABASE_INSTANCE_STATEMENTCACHE_SIZE = "bbconfig.database.instance.statementcache.size";

  /* The number of seconds before a query is timed out */
  public static final String DATABASE_INSTANCE_TIMEOUT          = "bbconfig.database.instance.timeout";

  /* Path of the database log directory (MS SQL only) */
  public static final String DATABASE_LOGDIR_MSSQL              = "bbconfig.database.logdir.mssql";

  /* Database platform. */
  public static final String DATABASE_PLATFORM                  = "bbconfig.database.platform";

  /* Database server failover settings. */
  public static final String DATABASE_SERVER_FAILOVER           = "bbconfig.database.server.failover";
  public static final String DATABASE_SERVER_FAILOVER_FULLHOSTNAME = "bbconfig.database.server.failover.fullhostname";
  public static final String DATABASE_SERVER_FAILOVER_PORTNUMBER   = "bbconfig.database.server.failover.portnumber";

  /* The full hostname of the Database server */
  public static final String DATABASE_SERVER_FULLHOSTNAME       = "bbconfig.database.server.fullhostname";

  /* Database instance name */
  public static final String DATABASE_SERVER_INSTANCENAME       = "bbconfig.database.server.instancename";
  public static final String DATABASE_SERVER_INSTANCENAMETYPE_ORACLE = "bbconfig.database.server.instancenametype.oracle";

  /* Service name of the database server */
  public static final String DATABASE_SERVER_NAME               = "bbconfig.database.server.name";

  public static final String DATABASE_SERVER_PORTNUMBER         = "bbconfig.database.server.portnumber";

  /* The password for the SA (system administrator) user. */
  public static final String DATABASE_SERVER_SYSTEMUSERPASSWORD = "bbconfig.database.server.systemuserpassword";

  /**
   * The stats connection pool.
   */
  public static final String DATABASE_STATS_INITPOOLSIZE        = "bbconfig.database.stats.initpoolsize";
  /**
   * The stats pool has its own size and timeout keys, apart from the instance pool.
   */
  public static final String DATABASE_STATS_MAXPOOLSIZE         = "bbconfig.database.stats.maxpoolsize";
  public static final String DATABASE_STATS_MINPOOLSIZE         = "bbconfig.database.stats.minpoolsize";
  public static final String DATABASE_STATS_SERVER_NAME         = "bbconfig.database.stats.server.name";
  public static final String DATABASE_STATS_TIMEOUT             = "bbconfig.database.stats.timeout";

  /* Database installation type */
  public static final String DATABASE_TYPE                      = "bbconfig.database.type";
  public static final String DATABASE_TYPE_ORACLE_TNS           = "bbconfig.database.type.oracle.tns";

  /* The Oracle JDBC driver type, e.g. 'oci' or 'thin'. */
  public static final String ORACLE_CLIENT_DRIVERTYPE           = "bbconfig.oracle.client.drivertype";

  /* VI database name and password */
  public static final String DATABASE_VI_DB_NAME                = "antargs.default.vi.db.name";
  /**
   * This is the same key as ANTARGS_DEFAULT_VI_DB_PASSWORD, not a separate database setting. Both
   * names must keep identical strings to stay interchangeable.
   */
  public static final String DATABASE_VI_DB_PASSWORD            = "antargs.default.vi.db.password";

  /* Default database connection settings. */
  public static final String DB_DEFAULT_DBHOST                   = "bbconfig.db.default.dbhost";
  public static final String DB_DEFAULT_DBPASS                   = "bbconfig.db.default.dbpass";
  public static final String DB_DEFAULT_DBPORT                   = "bbconfig.db.default.dbport";
  /**
   * The constant name says DBSID, but the stored key ends in ".sid".
   */
  public static final String DB_DEFAULT_DBSID                    = "bbconfig.db.default.sid";
  public static final String DB_DEFAULT_DBUSER                   = "bbconfig.db.default.dbuser";
  /**
   * This is the same string as ANTARGS_DEFAULT_VI_DB_PASSWORD and VI_DB_PASSWORD.
   */
  public static final String DEFAULT_VI_DB_PASSWORD              = "antargs.default.vi.db.password";
  /**
   * This is the same string as ANTARGS_DEFAULT_VI_STATS_DB_PASSWORD and VI_STATS_DB_PASSWORD.
   */
  public static final String DEFAULT_VI_STATS_DB_PASSWORD        = "antargs.default.vi.stats.db.password";

  /* Email settings */
  public static final String EMAIL_BITBUCKET_ADDRESS             = "bbconfig.email.bitbucket_address";
  public static final String EMAIL_DEBUG                         = "bbconfig.email.debug";
  public static final String EMAIL_ENCODING_LOCALE               = "bbconfig.email.encoding.locale";
  public static final String EMAIL_MAX_RECIPIENTS_SENDEMAIL_PAGE = "bbconfig.email.max.recipients.sendemail.page";

  /* The refresh interval for the spam and virus rules. */
  public static final String EWS_RULES_REFRESH_TIME              = "bbconfig.ews.all.rules.refresh.time";

  /* Service information for the executor services. */
  public static final String EXEC_EXECUTOR_TYPE                  = "bbconfig.exec.executor.type";

  /* The name of the service */
  public static final String EXEC_SERVICE_NAME                   = "bbconfig.exec.service.name";

  /* The port the executor service listens to for service commands. */
  public static final String EXEC_SERVICE_PORTNUMBER             = "bbconfig.exec.service.portnumber";

  /**
   * The handshake, shutdown and reply codes are four separate entries. This class only names them
   * and sets no relation between their values.
   */
  public static final String EXEC_SERVICE_HANDSHAKE_CODE         = "bbconfig.exec.service.handshake.code";
  public static final String EXEC_SERVICE_SHUTDOWN_CODE          = "bbconfig.exec.service.shutdown.code";
  public static final String EXEC_SERVICE_INVALID_HANDSHAKE_REPLY =
      "bbconfig.exec.service.invalid.handshake.reply";

  public static final String EXEC_SERVICE_VALID_HANDSHAKE_REPLY  =
      "bbconfig.exec.service.valid.handshake.reply";

  /* Fully qualified hostname specifies the location of the Bb front-end  */
  public static final String FRONTEND_FULLHOSTNAME               = "bbconfig.frontend.fullhostname";

  /**
   * The deprecated WEBSERVER_PORTNUMBER holds this same string. Renaming the key here would leave
   * that alias pointing at a different entry.
   */
  public static final String FRONTEND_PORTNUMBER                 = "bbconfig.frontend.portnumber";
  public static final String FRONTEND_PROTOCOL                   = "bbconfig.frontend.protocol";

  public static final String FILEUPLOAD_ENABLE_XSS   = "bbconfig.fileupload.enable.xss";

  public static final String FILEUPLOAD_MAX_FILESIZE   = "bbconfig.fileupload.max.filesize";

  /* The idle time before the tools page auto-refreshes. */
  public static final String TOOL_ACTIVITY_REFRESH_FREQUENCY     = "bbconfig.tool.activity.refresh.frequency";

  /* Whether the global XSS filter will be loaded for the site. */
  @Deprecated
  public static final String GLOBAL_XSS_FILTER                   = "bbconfig.global.xss.filter";

  /**
   * This is deprecated along with GLOBAL_XSS_FILTER, but it is still a distinct key.
   */
  @Deprecated
  public static final String GLOBAL_XSS_FILTER_MODE              = "bbconfig.global.xss.filter.mode";

  /**
   * The key string uses an underscore ("grade_threshold"), unlike most keys here, and it must
   * match exactly.
   */
  public static final String GRADECENTER_CACHE_GRADE_THRESHOLD   = "bbconfig.gradecenter.cache.grade_threshold";

  /* Whether JavaScript files are grouped */
  public static final String GROUP_JAVASCRIPT_FILES   = "bbconfig.group.javascript.files";


  /* The name of the institution in which Blackboard is installed. */
  public static final String INST_NAME                           = "bbconfig.inst.name";

  /* The type of the institution. */
  public static final String INST_TYPE                           = "bbconfig.inst.type";

  /* The city in which the institution is situated. */
  public static final String INST_CITY                           = "bbconfig.inst.city";

  /* The state in which the institution is situated. */
  public static final String INST_STATE                          = "bbconfig.inst.state";

  /* The country the institution is situated in. */
  public static final String INST_COUNTRY                        = "bbconfig.inst.country";

  /* The institution's zip code. */
  public static final String INST_ZIP                            = "bbconfig.inst.zip";

  /* Path of the JRE installation directory. */
  public static final String JAVA_HOME                           = "bbconfig.java.home";
  /**
   * This is the Windows counterpart of JAVA_HOME, stored under its own key.
   */
  public static final String JAVA_HOME_WIN                       = "bbconfig.java.home.win";

  /* JVM options used to deploy Tomcat. */
  public static final String JVM_OPTIONS_EXTRA_TOMCAT            = "bbconfig.jvm.options.extra.tomcat";
  public static final String JVM_OPTIONS_GC                      = "bbconfig.jvm.options.gc";
  /* Encoding(UTF-8), etc */
  public static final String JVM_OPTIONS_PLATFORM                = "bbconfig.jvm.options.platform";

  /* The lantronix encryption key. */

  public static final String LANTRONIX_ENCRYPTION_KEY            = "bbconfig.lantronix.encryption.key";

  /* Library version */
  public static final String LIBRARY_VERSION                     = "bbconfig.library.version";
  
  /* Path of the license file */
  public static final String LICENSEFILE_PATH                      = "antargs.licensefile.path";

  /* Setting to turn on JSP resource breadcrumb logging. */
  public static final String LOG_JSP_BREADCRUMB = "bbconfig.logging.logjspbreadcrumb";

  /* Maximum heap size allocated to Tomcat. */
  public static final String MAX_HEAPSIZE_TOMCAT                 = "bbconfig.max.heapsize.tomcat";

  /* Maximum stack size allocated to Tomcat. */
  public static final String MAX_STACKSIZE_TOMCAT                = "bbconfig.max.stacksize.tomcat";

 /* The message queue discovery group address. */
  @Deprecated
  public static final String MESSAGE_QUEUE_DISCOVERY_GROUP       = "bbconfig.messagequeue.discovery.group";

  /* The message queue password. */
  public static final String MESSAGE_QUEUE_PASSWORD              = "bbconfig.messagequeue.password";
  /**
   * The key ends in ".port", not ".portnumber" like the other port keys here.
   */
  public static final String MESSAGE_QUEUE_TRANSPORT_PORTNUMBER  = "bbconfig.messagequeue.transport.port";

 /* The name of the system user account used to install/configure
  * the Blackboard Application. */
  public static final String SERVER_SERVICE_ACCOUNT_WIN          = "bbconfig.server.service.account.win";

  public static final String SERVER_SERVICE_PASSWORD_WIN         = "bbconfig.server.service.password.win";
  public static final String SERVER_SERVICE_STARTTYPE_WIN        = "bbconfig.server.service.starttype.win";
  public static final String SERVER_SERVICENAME_WIN              = "bbconfig.server.servicename.win";

  /* Initial heap size allocated to Tomcat. */
  public static final String MIN_HEAPSIZE_TOMCAT                 = "bbconfig.min.heapsize.tomcat";

  /* The last modified date */
  public static final String MODIFIED_DATE                       = "bbconfig.modified.date";

  /* Optim Service/Server information */
  public static final String OPTIM_HOST                          = "bbconfig.optim.host";
  public static final String OPTIM_PORT                          = "bbconfig.optim.port";

  /* OS-Specific File Separator. */
  public static final String OS_FILE_SEPARATOR                   = "bbconfig.os.file.separator";

  /* OS-Specific Path Separator. */
  public static final String OS_PATH_SEPARATOR                   = "bbconfig.os.path.separator";
  /**
   * This limit is read together with PAGE_RESULTS_SIZE_MAX_ENABLE, which is a separate key.
   */
  public static final String PAGE_RESULTS_SIZE_MAX               = "bbconfig.page.results.size.max";

  /* Whether the maximum page results size is enabled. */
  public static final String PAGE_RESULTS_SIZE_MAX_ENABLE        = "bbconfig.page.results.size.max.enable";

  /* Property setting to specify symbol parsing for blocked words */
  public static final String PARSE_SYMBOL_ENABLE = "bbconfig.parse.symbol.enable";

  /* The peer discovery task frequency. */
  public static final String PEER_DISCOVERY_TASK_FREQUENCY       = "bbconfig.peer.discovery.task.frequency";

  /* The peer inactive timeout period. */
  public static final String PEER_DISCOVERY_TIMEOUT_INACTIVE     = "bbconfig.peer.discovery.timeout.inactive";

  /* The peer dead timeout period. */
  public static final String PEER_DISCOVERY_TIMEOUT_DEAD         = "bbconfig.peer.discovery.timeout.dead";
  public static final String PLATFORM_64BIT                      = "bbconfig.platform.64bit";
  public static final String PLATFORM_LIBDIR                     = "bbconfig.platform.libdir";

  /* The number of seconds the please-wait page should display. */
  public static final String PLEASEWAIT_SECONDS_TO_WAIT          = "bbconfig.pleasewait.seconds_to_wait";
  /**
   * The key string is "pleasewait.threadpool.size", separate from "pleasewait.seconds_to_wait"
   * above.
   */
  public static final String PLEASEWAIT_THREADPOOL_SIZE          = "bbconfig.pleasewait.threadpool.size";
  public static final String PROXY_SERVER_SOCKET_TIMEOUT   = "bbconfig.proxy.server.socket.timeout";
  /**
   * This key sits under the "bbconfig.database." prefix even though the constant name has no
   * DATABASE part.
   */
  public static final String QUERY_PRIORITIZATION_ENABLED        = "bbconfig.database.query.prioritization.enabled";

  /* The required Java version. */
  public static final String REQUIRED_JAVA_VERSION               = "required.java.version";

  public static final String RESTART_DATE                        = "bbconfig.restart.date";

  /* The security provider. */
  public static final String SECURITY_PROVIDER                   = "bbconfig.security.provider";

  /* Server hostname. */
  public static final String SERVER_HOST                         = "bbconfig.server.host";

  /* The main class used to start Tomcat. */
  public static final String SERVER_MAINCLASS                    = "bbconfig.server.mainclass";

  /* Server port number. */
  public static final String SERVER_PORT                         = "bbconfig.server.port";
  public static final String SERVER_PRIVPLAN                     = "bbconfig.server.privPlan";

  /* Server reader ID. */
  public static final String SERVER_READERID                     = "bbconfig.server.readerID";

  /* The server secret key. */
  public static final String SERVER_SECRETKEY                    = "bbconfig.server.secretKey";

  /* The tenderCategory parameter. */
  public static final String SERVER_TENDERCATEGORY               = "bbconfig.server.tenderCategory";

  /* Specifies whether tendering is enabled. */
  public static final String SERVER_TENDERFLAG                   = "bbconfig.server.tenderFlag";

  /* The tenderNumber parameter. */
  public static final String SERVER_TENDERNUMBER                 = "bbconfig.server.tenderNumber";

  /* Appserver type */
  public static final String SERVER_TYPE                         = "bbconfig.server.type";

  /* The connection type used by the SMTP server */
  public static final String SMTPSERVER_CONNECTIONTYPE           = "bbconfig.smtpserver.connectiontype";

  /* The name of the SMTP server used by Blackboard to send email messages. */
  public static final String SMTPSERVER_HOSTNAME                 = "bbconfig.smtpserver.hostname";

  /* The maximum number of recipients allowed by a message. */
  public static final String SMTPSERVER_MAX_RECIPIENTS_PER_MESSAGE =
      "bbconfig.smtpserver.max.recipients.per.message";

  /* The maximum length of headers */
  public static final String SMTPSERVER_MAXHEADERLENGTH          = "bbconfig.smtpserver.maxheaderlength";
  public static final String THEME_USE_ORIGINALS                 = "bbconfig.theme.use.originals";

  /* UNIX username under which the product will run. */
  public static final String UNIX_USERNAME                       = "bbconfig.unix.username";

  /* The defined prefix to access the allowed resources. */
  public static final String URL_FILTER_ALLOW                    = "bbconfig.url.filter.allow";

  /* Whether the URL filter will be loaded for the site and its mode. */
  public static final String URL_FILTER_MODE                     = "bbconfig.url.filter.mode";

  /* Default passwords and hashes of the system users. */
  public static final String USERS_ADMINISTRATOR_PASSWORD        = "antargs.default.users.administrator.password";
  /**
   * Each plain password key is paired with a ".hash" key of the same stem. The two are separate
   * entries, and setting one does not change the other.
   */
  public static final String USERS_ADMINISTRATOR_PASSWORD_HASH   = "antargs.default.users.administrator.password.hash";
  public static final String USERS_GUEST_PASSWORD                = "antargs.default.users.guest.password";
  public static final String USERS_GUEST_PASSWORD_HASH           = "antargs.default.users.guest.password.hash";
  public static final String USERS_INTEGRATION_PASSWORD          = "antargs.default.users.integration.password";
  public static final String USERS_INTEGRATION_PASSWORD_HASH     = "antargs.default.users.integration.password.hash";
  public static final String USERS_ROOTADMIN_PASSWORD            = "antargs.default.users.rootadmin.password";
  public static final String USERS_ROOTADMIN_PASSWORD_HASH       = "antargs.default.users.rootadmin.password.hash";

  /* The version number. */
  public static final String VERSION_NUMBER                      = "bbconfig.version.number";

  /* Password defined for default db. */
  public static final String VI_DB_PASSWORD                      = "antargs.default.vi.db.password";
  /**
   * This shares its key string with ANTARGS_DEFAULT_VI_REPORT_USER_PASSWORD.
   */
  public static final String VI_REPORT_USER_PASSWORD             = "antargs.default.vi.report.user.password";

  /* Password defined for default stats DB. */
  public static final String VI_STATS_DB_PASSWORD                = "antargs.default.vi.stats.db.password";

  /* Bridelin Remote Administration. */
  public static final String XYTHOSREMOTEADMIN_BRIDELIN_SERVERGROUP = "bbconfig.xythosremoteadmin.bridelin.servergroup";
  /**
   * The spelling inside the string is the key actually matched. Any edit to it changes which entry
   * is read, regardless of the constant name.
   */
  public static final String XYTHOSREMOTEADMIN_LOCAL_IPADDRESS    = "bbconfig.xythosremoteadmin.local.ip.adddress";
  /**
   * As with the local address key above, the exact string text is what is looked up.
   */
  public static final String XYTHOSREMOTEADMIN_ALLOW_IPADDRESSES  = "bbconfig.xythosremoteadmin.allow.ip.adddresses";
  public static final String CONTENTAREA_DISABLED = "bbconfig.contentarea.disabled";

  /* Character encoding name */
  public static final String ENCODING = "UTF-8";
  /* Name of the environment variable marking a push update tool run */
  public static final String PUSHUPDATETOOL_ENV_VARIABLE="BB_RUNNING_PUSHUPDATETOOL";

  /******************************************************************
   * Redis cache properties
   ******************************************************************/
  /* redis hostname */
  public static final String REDIS_HOSTNAME = "bbconfig.redis.hostname";

  /* redis port */
  public static final String REDIS_PORT = "bbconfig.redis.port";

  /* redis password */
  public static final String REDIS_PASSWORD = "bbconfig.redis.password";

  /* redis connection timeout */
  public static final String REDIS_CONNECTION_TIMEOUT = "bbconfig.redis.connection.timeout";

  /* redis connection max */
  public static final String REDIS_CONNECTION_MAX = "bbconfig.redis.connection.max";

  /* redis connection idle */
  public static final String REDIS_CONNECTION_IDLE = "bbconfig.redis.connection.idle";

  /* redis connection wait */
  public static final String REDIS_CONNECTION_WAIT = "bbconfig.redis.connection.wait";
  /******************************************************************
   * DEPRECATED Constants
   ******************************************************************/

  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_ADMINISTRATOR_PASSWORD_MD5 = "antargs.default.users.administrator.password.md5";
  /**
   * The ANTARGS_ and USERS_ deprecated MD5 names come in pairs that share the same strings.
   */
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_GUEST_PASSWORD_MD5 = "antargs.default.users.guest.password.md5";
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_INTEGRATION_PASSWORD_MD5 = "antargs.default.users.integration.password.md5";
  @Deprecated
  public static final String ANTARGS_DEFAULT_USERS_ROOTADMIN_PASSWORD_MD5 = "antargs.default.users.rootadmin.password.md5";
  /**
   * This has the same string as ANTARGS_DEFAULT_USERS_ADMINISTRATOR_PASSWORD_MD5. Both deprecated
   * names point to one entry.
   */
  @Deprecated
  public static final String USERS_ADMINISTRATOR_PASSWORD_MD5    = "antargs.default.users.administrator.password.md5";
  /**
   * This has the same string as ANTARGS_DEFAULT_USERS_GUEST_PASSWORD_MD5.
   */
  @Deprecated
  public static final String USERS_GUEST_PASSWORD_MD5            = "antargs.default.users.guest.password.md5";
  /**
   * This has the same string as ANTARGS_DEFAULT_USERS_INTEGRATION_PASSWORD_MD5.
   */
  @Deprecated
  public static final String USERS_INTEGRATION_PASSWORD_MD5      = "antargs.default.users.integration.password.md5";
  /**
   * This has the same string as ANTARGS_DEFAULT_USERS_ROOTADMIN_PASSWORD_MD5.
   */
  @Deprecated
  public static final String USERS_ROOTADMIN_PASSWORD_MD5        = "antargs.default.users.rootadmin.password.md5";
  /**
   * Deprecated constants keep their key strings so that existing callers still compile and resolve
   * the same entries.
   */
  @Deprecated
  public static final String APPSERVER_CLUSTER_ID                = "bbconfig.appserver.cluster.id";
  @Deprecated
  public static final String TOMCAT_CLUSTER_ENABLE               = "bbconfig.tomcat.cluster.enable";
  /**
   * This is kept as an alias. Its string is identical to APPSERVER_OUTBOUNDPROXY_URL, so it reads
   * the live appserver setting.
   */
  @Deprecated
  public static final String WEBSERVER_OUTBOUNDPROXY_URL         = "bbconfig.appserver.outboundproxy.url";
  /**
   * This is an alias of FRONTEND_FULLHOSTNAME, with the same key string.
   */
  @Deprecated
  public static final String WEBSERVER_FULLHOSTNAME              = "bbconfig.frontend.fullhostname";
  /**
   * This is an alias of FRONTEND_PORTNUMBER, with the same key string.
   */
  @Deprecated
  public static final String WEBSERVER_PORTNUMBER                = "bbconfig.frontend.portnumber";
  @Deprecated
  public static final String WEBSERVER_SSL_PORTNUMBER            = "bbconfig.webserver.ssl.portnumber";
  @Deprecated
  public static final String WEBSERVER_WEBSITE_NAME              = "bbconfig.webserver.website.name";
  @Deprecated
  public static final String WEBSERVER_COMPRESSION               = "bbconfig.webserver.compression";
  @Deprecated
  public static final String WEBSERVER_COMPRESSION_LEVEL         = "bbconfig.webserver.compression.level";
  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MAX_FILESIZE  = "bbconfig.webserver.compression.max.filesize";
  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MAX_FILESIZE_MEM =
                                 "bbconfig.webserver.compression.max.filesize.mem";
  @Deprecated
  public static final String WEBSERVER_COMPRESSION_MIN_FILESIZE  = "bbconfig.webserver.compression.min.filesize";
  @Deprecated
  public static final String APPSERVER_PORTNUMBER                = "bbconfig.appserver.portnumber";
  @Deprecated
  public static final String HTTP_CONNECTOR_COMPRESSION          = "bbconfig.http_connector.compression";
  @Deprecated
  public static final String JK_CONNECTOR_POOL_SIZE              = "bbconfig.jk_connector.pool_size";
  @Deprecated
  public static final String TOMCAT_HTTP_ENABLE                  = "bbconfig.tomcat.http.enable";
  @Deprecated
  public static final String UNIX_HTTPD_KEEPALIVE                = "bbconfig.unix.httpd.keepalive";
  @Deprecated
  public static final String UNIX_HTTPD_KEEPALIVETIMEOUT         = "bbconfig.unix.httpd.keepalivetimeout";
  @Deprecated
  public static final String UNIX_HTTPD_MAXCLIENTS               = "bbconfig.unix.httpd.maxclients";
  @Deprecated
  public static final String UNIX_HTTPD_MAXREQUESTSPERCHILD      = "bbconfig.unix.httpd.maxrequestsperchild";
  @Deprecated
  public static final String UNIX_HTTPD_MAXSPARESERVERS          = "bbconfig.unix.httpd.maxspareservers";
  @Deprecated
  public static final String UNIX_HTTPD_MINSPARESERVERS          = "bbconfig.unix.httpd.minspareservers";
  @Deprecated
  public static final String UNIX_HTTPD_PORTNUMBER               = "bbconfig.unix.httpd.portnumber";
  @Deprecated
  public static final String UNIX_HTTPD_SSL_PORTNUMBER           = "bbconfig.unix.httpd.ssl.portnumber";
  @Deprecated
  public static final String UNIX_HTTPD_STARTSERVERS             = "bbconfig.unix.httpd.startservers";
  @Deprecated
  public static final String UNIX_HTTPD_ENABLE                   = "bbconfig.unix.httpd.enable";
  @Deprecated
  public static final String CACHE_HANDLER_SETTING               = "bbconfig.http.cachecontrol";
}
