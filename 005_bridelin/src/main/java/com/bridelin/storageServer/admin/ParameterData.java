/*
 * Holds the fixed catalogue of storage-server configuration parameters and hands out one copy of
 * each parameter per server group on demand. At class initialization, initBaseParams fills a table
 * indexed by the Parameters constants with one prototype object per parameter. Each prototype
 * carries its external name, default value, global or server-group scope and, for numeric kinds, a
 * lower and sometimes an upper bound. The static lookups read that table by index or by name.
 * getParameterInstance clones a prototype the first time a group asks for an index, caches the
 * clone in a map keyed by group name, and returns that same object on every later request. Cache
 * access is serialized on the class lock, and some thread-count and interval defaults are read
 * from the system thread definitions while the table is being built.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.threadconfig.SystemThreadDefinitionImpl;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * All members are static, so the class is used as a registry without instances. Static
 * initializers run in text order: the group cache is created first, then initBaseParams builds the
 * prototype table, then the version string is registered. The boolean scope constants and HIDDEN
 * are compile-time constants, so their values are inlined into initBaseParams even though their
 * declarations come after the table field.
 */
public class ParameterData {
   /**
    * get the name for a parameter based on the index
    */
   public static String getParameterName(int p_index) {
      // Direct array read with no range check of its own. An index outside 0 to
      // PARAMETER_LIST_SIZE-1 raises ArrayIndexOutOfBoundsException, and an index whose slot
      // initBaseParams never filled raises NullPointerException. The result is the dotted key
      // passed as the second constructor argument; index AUTHENTICATION_TYPE yields
      // Bridelin.StorageServer.AuthenticationType.
      return m_baseParameters[p_index].getName();
   }

   /**
    * Get the parameter index that corresponds to a given name.
    * 
    * Implementation note: this method is slow, being O(n) in the number of
    * known parameters.
    */
   public static int getParameterIndex(String p_name) throws InternalException {
      // Scans the prototypes in index order and returns at the first exact, case-sensitive match,
      // so this is the inverse of getParameterName only while each name is used once in the table.
      // A differently cased key such as bridelin.log.info finds nothing and ends in the exception
      // below.
      for (int i = 0; i < Parameters.PARAMETER_LIST_SIZE; i++) {
         // A null p_name never matches, because equals(null) is false, so it also falls through to
         // the InternalException rather than failing inside the loop.
         if (m_baseParameters[i].getName().equals(p_name)) {
            return i;
         }
      }
      
      // Failure here is the checked InternalException with the rejected name quoted, whereas most
      // index-based getters in this class let runtime exceptions escape on bad input.
      throw new InternalException("ParameterData:58 - " + 
            "invalid parameter name '" + p_name + "'");
   }

   /**
    * Get the default value of a parameter based on the parameter index
    */
   public static String getDefaultValue(int p_index) {
      // Reads the prototype only, so a value a server group has set on its own copy from
      // getParameterInstance never shows up here. The default comes back typed as String for every
      // kind of parameter, including integer and boolean ones.
      return m_baseParameters[p_index].getDefaultValue();
   }

   /**
    * Get the default value of a string array parameter based on the parameter index
    */
   public static String[] getDefaultStringArrayValue(int p_index) {
      // The type test guards the cast below. A null slot also fails instanceof, so an unfilled
      // index produces the same IllegalStateException instead of a NullPointerException.
      if (!(m_baseParameters[p_index] instanceof StringArrayParameter)) {
         throw new IllegalStateException("Parameter " + p_index + " is not an " +
               "array parameter.");
      }
      
      // The array comes from the prototype rather than from a group copy, so it reflects the base
      // definition only. For example, DIRECTORY_INDEX_FILES was built from the single string
      // index.html.
      return ((StringArrayParameter)m_baseParameters[p_index]).getArrayValue();
   }
   
   /**
    * Checks is the parameter speciifed by index is GLOBAL (i.e., server independent)
    */
   public static boolean isGlobalParameter(int p_index) throws InternalException {
      // This is the only lookup here that validates the index before touching the array. An index
      // such as -1, or one equal to PARAMETER_LIST_SIZE, takes the else branch and becomes an
      // InternalException instead of ArrayIndexOutOfBoundsException.
      if (p_index >= 0  &&  p_index < Parameters.PARAMETER_LIST_SIZE) {
         // An in-range slot that initBaseParams left unassigned is null. Checking it here turns
         // what would be a NullPointerException into a checked InternalException naming the index.
         if (m_baseParameters[p_index] == null) {
            throw new InternalException("ParameterData:66" +
               "No parameter data loaded for index number " + 
               p_index);
         }
         
         // Returns the scope flag given when the prototype was built: true for entries created
         // with GLOBAL_TYPE and false for those created with SERVER_GROUP_TYPE.
         return m_baseParameters[p_index].isGlobal();
      } else {
         throw new InternalException("ParameterData:68 - " +
         "Invalid parameter index: " + p_index);
      }
   }
   
   /**
    * Checks if the parameter specified by index is server group dependent
    */
   public static boolean isServerGroupParameter(int p_index) {
      // Plain negation of the prototype's global flag, with no range or null check. It is the
      // exact complement of isGlobalParameter only for filled, in-range indexes; elsewhere it
      // throws a runtime exception where isGlobalParameter throws InternalException.
      return !m_baseParameters[p_index].isGlobal();
   }

   /**
    * Gets the parameter specified by the index & and if the
    * variable is inherited or not. 
    */
   public static synchronized ParameterImpl getParameterInstance(int p_index, boolean p_inherited, String p_serverGroupName) {
      // Delegates to the two-argument overload, which finds or creates the group's copy. Both
      // methods are static synchronized on the same class object, and Java monitors are reentrant,
      // so the nested call does not block on the lock this method already holds.
      ParameterImpl l_parameter = getParameterInstance(p_index, p_serverGroupName);
      
      // Guards the flag update so that a null result from the overload is passed back unchanged
      // instead of raising NullPointerException here.
      if (l_parameter != null) {
         // The flag is written on the single cached object that every caller for this group and
         // index shares. It therefore overrides the true set at creation and stays in effect for
         // later callers until another call changes it. Holding the class lock keeps the lookup
         // and this write together with respect to other synchronized callers.
         l_parameter.setInherited(p_inherited);
      }
      
      return l_parameter;
   }
   
   // This is a hashtable of parameter lists for each server group.
   // Each parameter list contains the actual (if exists) instance of each
   // parameter & values specific to this server group.
   // If the specific parameter is not touched in this server group,
   // then its default value is copied from the global parameter.
   private static Hashtable m_parameterLists = new Hashtable(); // <p_serverGroupName(String), Parameter[]>
   
   /**
    * returns a parameter instance (there can be only one) of the given
    * index based on the server group
    */
   public static synchronized ParameterImpl getParameterInstance(int p_index, String p_serverGroupName) {
      // The cache is a raw Hashtable mapping a group name to a ParameterImpl array of length
      // PARAMETER_LIST_SIZE, filled lazily one slot at a time. Hashtable rejects null keys, so a
      // null p_serverGroupName raises NullPointerException here. Keys are compared with equals, so
      // group names differing only in case get separate arrays.
      ParameterImpl[] l_parameters = (ParameterImpl[])m_parameterLists.get(p_serverGroupName);
      
      // The first request for a group allocates an all-null array and registers it before any slot
      // is filled. Because the method is synchronized, two threads asking for a new group at once
      // cannot each install their own array and lose each other's entries.
      if (l_parameters == null) {
         l_parameters = new ParameterImpl[Parameters.PARAMETER_LIST_SIZE];            
         m_parameterLists.put(p_serverGroupName, l_parameters);
      }
      
      // p_index is not range-checked. An index outside the array raises
      // ArrayIndexOutOfBoundsException, and by then the group's array has already been created and
      // stored in the map.
      ParameterImpl l_parameter = l_parameters[p_index];      
      // A null slot means this group has not yet asked for this index. Once the slot is filled,
      // the same object is returned on every later call, so changes made to it last as long as the
      // class stays loaded.
      if (l_parameter == null) {
         // Cloning leaves the prototype in the base table untouched, so getDefaultValue,
         // getParameterName and other groups keep reading the base definition rather than this
         // group's copy.
         l_parameter = (ParameterImpl)m_baseParameters[p_index].clone();
         // Resetting straight after the clone makes the new copy start from its default value,
         // regardless of the value state it copied from the prototype.
         l_parameter.resetToDefaultValue(); // Sets to default value
         // New copies start marked inherited, matching the map's description of a parameter not
         // yet touched in this group. The three-argument overload may overwrite the flag
         // immediately after this method returns.
         l_parameter.setInherited(true);
         // Records the owning group on the copy. For example, a first request for LOG_INFO in
         // group g1 produces a copy with default false, inherited true and group name g1.
         l_parameter.setServerGroupName(p_serverGroupName);
         // Storing the copy into the array held by the Hashtable is what makes it the single
         // instance for this group and index. Without this store, each call would hand out a
         // fresh, unrelated copy, and settings made on one would be lost.
         l_parameters[p_index] = l_parameter;
      }
      
      return l_parameter;
   }

   /**
    * Returns an inherited parameter instance (there can be only one) of the
    * "default" server group based on the given parameter index. Its default
    * value is copied from the base parameter.
    */
   public static ParameterImpl getParameterInstance(int p_index)
   {
      // Not synchronized itself, but it only calls the synchronized three-argument overload. It
      // always uses the group key default and forces the inherited flag to true on the cached
      // copy, even if a caller earlier set it to false through the three-argument form.
      return getParameterInstance(p_index, 
                                  true, 
                                  "default");
   }
   
   
   public static Vector getServerGroupParameters() {
      // The capacity is preset to PARAMETER_LIST_SIZE, the most names the loop can add, so the
      // Vector never has to grow while it is filled.
      Vector l_ret = new Vector(Parameters.PARAMETER_LIST_SIZE);
      
      // Loops over the array's length, which equals PARAMETER_LIST_SIZE because initBaseParams
      // allocates it with that size. Every slot is dereferenced, so an unfilled slot raises
      // NullPointerException.
      for (int i = 0; i < m_baseParameters.length; i++) {
         // getType is compared with SERVER_GROUP_TYPE, which is false, so only prototypes built
         // with the server-group flag pass. For example, LOG_INFO passes and Bridelin.Log.Info is
         // added, while AUTHENTICATION_TYPE, built with GLOBAL_TYPE, is skipped.
         if (m_baseParameters[i].getType() == SERVER_GROUP_TYPE) {
            // Collects names rather than parameter objects, in index order, so callers must map
            // each name back through getParameterIndex to reach an instance.
            l_ret.add(m_baseParameters[i].getName());
         }
      }
      
      // Each call builds a new Vector of strings, so callers can modify the result without
      // changing the table. If no prototype is server-group scoped, the Vector comes back empty.
      return l_ret;
   }   
   

   /** Base definition of every known parameter, indexed by parameter number */
   private static final ParameterImpl[] m_baseParameters = initBaseParams();
   
   /** false: the value is server group specific, such as locale settings, DSS, etc. */
   private static final boolean SERVER_GROUP_TYPE = false;
   
   /** true: the value is global, such as database settings, port, etc. */
   private static final boolean GLOBAL_TYPE = true;
   
   /** Marks a parameter whose value is hidden */
   private static final boolean HIDDEN = true;
   
   static {
      // Registers this class's identifying string with ClassVersionCache during class
      // initialization. It runs after m_baseParameters has been built, because static initializers
      // execute in text order.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ParameterData.java#215 $");
   }
   
   /**
    * Builds the prototype table. Each statement stores one parameter object at the index named by
    * its Parameters constant, so the order of statements does not change the result, and any index
    * not assigned stays null. Most constructors repeat that index as their first argument; four
    * special-purpose classes take none. Because this runs during class initialization, an
    * exception here, including one from SystemThreadDefinitionImpl, surfaces as
    * ExceptionInInitializerError, and later uses of the class then fail with NoClassDefFoundError.
    */
   private static ParameterImpl[] initBaseParams() {
      // Called once, from the static initialization of m_baseParameters.
      
      ParameterImpl[] l_list = new ParameterImpl[Parameters.PARAMETER_LIST_SIZE];

      // StringParameter takes index, external name, default text and scope. This one is global, so
      // a single value applies to every server group.
      l_list[Parameters.AUTHENTICATION_TYPE] = new StringParameter(Parameters.AUTHENTICATION_TYPE,
                                                                "Bridelin.StorageServer.AuthenticationType",
                                                                "Basic", GLOBAL_TYPE);
      // IntegerParameter takes index, name, default, scope and a minimum, which the comment on
      // PRINCIPAL_AUTOCOMPLETE_LEN confirms for the fifth argument. Here the default 1 lies above
      // the minimum 0.
      l_list[Parameters.BANDWIDTH_INTERVAL_HOURS] = new IntegerParameter(Parameters.BANDWIDTH_INTERVAL_HOURS,
                                                                         "Bridelin.Internal.BandwidthQuotaIntervalHours",
                                                                         1, GLOBAL_TYPE, 0);
      // One of the four classes built without an index argument, so only this assignment ties it
      // to its slot. Its default is the text off rather than a boolean.
      l_list[Parameters.BANDWIDTH_LIMITS_ENABLED] = new BandwidthLimitsEnabledParameter("Bridelin.Internal.BandwidthLimitsEnabled",
                                                                                "off", GLOBAL_TYPE);
      // The default 10*60*60 evaluates to 36000, which in seconds is ten hours. The minimum of 60
      // keeps the value at one minute or more.
      l_list[Parameters.BASE_CONNECTION_DEAD_SECONDS] = new IntegerParameter(Parameters.BASE_CONNECTION_DEAD_SECONDS,
                                                                          "Bridelin.Internal.BaseConnectionDeadSeconds",
                                                                          10*60*60, GLOBAL_TYPE, 60);
      // The expiration default is 60 with a floor of 1. With BASE_CONNECTION_DEAD_SECONDS above,
      // these are the global connection timings.
      l_list[Parameters.BASE_CONNECTION_EXPIRATION_MINUTES] = new IntegerParameter(Parameters.BASE_CONNECTION_EXPIRATION_MINUTES,
                                                            "Bridelin.Internal.BaseConnectionExpirationMinutes",
                                                            60, GLOBAL_TYPE, 1);

      // Both connection-count entries accept values down to 1. The defaults put the maximum at 20
      // and, in the next entry, the minimum at 2.
      l_list[Parameters.BASE_MAX_CONNECTIONS] = new IntegerParameter(Parameters.BASE_MAX_CONNECTIONS,
                                                            "Bridelin.Internal.BaseMaxConnections",
                                                            20, GLOBAL_TYPE, 1);

      l_list[Parameters.BASE_MIN_CONNECTIONS] = new IntegerParameter(Parameters.BASE_MIN_CONNECTIONS,
                                                            "Bridelin.Internal.BaseMinConnections",
                                                            2, GLOBAL_TYPE, 1);

      // CrossServerLoginParameter takes a boolean default, false, while
      // BandwidthLimitsEnabledParameter above takes text. Each subclass defines the type of its
      // own default.
      l_list[Parameters.CROSS_SERVER_LOGIN_ENABLED] = new CrossServerLoginParameter(Parameters.CROSS_SERVER_LOGIN_ENABLED,
                                                            "Bridelin.Internal.CrossServerLoginEnabled",
                                                            false, GLOBAL_TYPE);
         
      // JavaClassArrayParameter adds a final argument naming a type. The comment before
      // LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS shows this, for the single-class form, to be the
      // type the configured classes should implement. Here the default lists one class.
      l_list[Parameters.CUSTOM_LOG_CLASSES] = new JavaClassArrayParameter(Parameters.CUSTOM_LOG_CLASSES,
                                                                      "Bridelin.Log.CustomLogClasses",
                                                                      "com.bridelin.storageServer.classification.servlet.DocumentServletLog",
                                                                      GLOBAL_TYPE, 
                                                                      "com.bridelin.common.api.CustomLog");
      // The default is the empty string. This list is server-group scoped, while
      // DEFAULT_CUSTOM_LOG_TRACE_ONS a few entries down is global, so each group can hold its own
      // list next to one shared default list.
      l_list[Parameters.CUSTOM_LOG_TRACE_ONS] = new StringArrayParameter(Parameters.CUSTOM_LOG_TRACE_ONS,
                                                                      "Bridelin.Log.CustomLogTraceOns",
                                                                      "",
                                                                      SERVER_GROUP_TYPE);
      // Server-group booleans like this one are reported by getServerGroupParameters and get an
      // independent copy per group through getParameterInstance.
      l_list[Parameters.DECODE_URLS] = new BooleanParameter(Parameters.DECODE_URLS,
                                                        "Bridelin.Internal.DecodeURLs",
                                                        true, SERVER_GROUP_TYPE);
      // DEFAULT_COUNTRY starts empty, while the next two locale entries carry the non-empty
      // defaults en and GMT. All three are global.
      l_list[Parameters.DEFAULT_COUNTRY] = new StringParameter(Parameters.DEFAULT_COUNTRY,
                                                            "Bridelin.StorageServer.DefaultCountry",
                                                            "", GLOBAL_TYPE);
      l_list[Parameters.DEFAULT_LANGUAGE] = new StringParameter(Parameters.DEFAULT_LANGUAGE,
                                                            "Bridelin.StorageServer.DefaultLanguage",
                                                            "en", GLOBAL_TYPE);
      l_list[Parameters.DEFAULT_TIMEZONE] = new StringParameter(Parameters.DEFAULT_TIMEZONE,
                                                            "Bridelin.StorageServer.DefaultTimezone",
                                                            "GMT", GLOBAL_TYPE);
      l_list[Parameters.DEFAULT_CUSTOM_LOG_TRACE_ONS] = new StringArrayParameter(Parameters.DEFAULT_CUSTOM_LOG_TRACE_ONS,
                                                                              "Bridelin.Log.DefaultCustomLogTraceOns",
                                                                              "",
                                                                              GLOBAL_TYPE);
      // A minimum of -1 lets this integer go one below zero, while its default is 1.
      l_list[Parameters.DEFAULT_VIRTUAL_SERVER] = new IntegerParameter(Parameters.DEFAULT_VIRTUAL_SERVER,
                                                                          "Bridelin.Internal.DefaultVirtualServer",
                                                                          1, GLOBAL_TYPE, -1);
      // StringArrayParameter takes index, name, a default written as one string, and scope. Other
      // entries pack several comma-separated items into that string.
      l_list[Parameters.DIRECTORY_INDEX_FILES] = new StringArrayParameter(Parameters.DIRECTORY_INDEX_FILES,
                                                                      "Bridelin.Internal.DirectoryIndexFiles",
                                                                      "index.html",
                                                                      GLOBAL_TYPE);
      l_list[Parameters.EMAIL_ADDRESS] = new StringParameter(Parameters.EMAIL_ADDRESS,
                                                            "Bridelin.Internal.EmailAddress",
                                                            "support@company.com", GLOBAL_TYPE);
      l_list[Parameters.EMAIL_VERIFICATION_ENABLED] = new BooleanParameter(Parameters.EMAIL_VERIFICATION_ENABLED,
                                                                    "Bridelin.Internal.EmailVerificationEnabled",
                                                                    false, GLOBAL_TYPE);
      // Chunk and gzip encoding flags are per server group and both start false. The gzip size
      // limits are separate entries, MIN_SIZE_FILE_TO_GZIP and MAX_SIZE_FILE_TO_GZIP, further
      // down.
      l_list[Parameters.ENABLE_CHUNK_ENCODING] = new BooleanParameter(Parameters.ENABLE_CHUNK_ENCODING,
                                                                  "Bridelin.StorageServer.EnableChunkEncoding",
                                                                  false, SERVER_GROUP_TYPE);
      l_list[Parameters.ENABLE_GZIP_ENCODING] = new BooleanParameter(Parameters.ENABLE_GZIP_ENCODING,
                                                                 "Bridelin.StorageServer.EnableGzipEncoding",
                                                                 false, SERVER_GROUP_TYPE);
      // JavaClassParameter takes a default class name and, last, the name of the type that class
      // should implement, as the comment before LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS describes.
      l_list[Parameters.ENCRYPTION_ROUTINE] = new JavaClassParameter(Parameters.ENCRYPTION_ROUTINE,
                                                                  "Bridelin.Security.EncryptionRoutineClass",
                                                                  "com.bridelin.util.EncryptionRoutineImpl",
                                                                  GLOBAL_TYPE, 
                                                                  "com.bridelin.security.api.EncryptionRoutine");
      // The three event-listener lists and CUSTOM_EVENT_CLASSES all start empty and global. The
      // three listener lists all name java.util.EventListener as their required type.
      l_list[Parameters.ASYNC_EVENT_LISTENER_CLASSES] = 
         new JavaClassArrayParameter(Parameters.ASYNC_EVENT_LISTENER_CLASSES,
                                     "Bridelin.Internal.AsyncEventListenerClasses",
                                     "", 
                                     GLOBAL_TYPE,
                                     "java.util.EventListener");
      l_list[Parameters.SYNC_EVENT_LISTENER_CLASSES] = 
         new JavaClassArrayParameter(Parameters.SYNC_EVENT_LISTENER_CLASSES,
                                     "Bridelin.Internal.SyncEventListenerClasses",
                                     "", 
                                     GLOBAL_TYPE,
                                     "java.util.EventListener");
      l_list[Parameters.IMMED_EVENT_LISTENER_CLASSES] = 
         new JavaClassArrayParameter(Parameters.IMMED_EVENT_LISTENER_CLASSES,
                                     "Bridelin.Internal.ImmedEventListenerClasses",
                                     "", 
                                     GLOBAL_TYPE,
                                     "java.util.EventListener");
      l_list[Parameters.CUSTOM_EVENT_CLASSES] =
         new JavaClassArrayParameter(Parameters.CUSTOM_EVENT_CLASSES,
                                     "Bridelin.Internal.CustomEventClasses",
                                     "", 
                                     GLOBAL_TYPE,
                                     "com.bridelin.storageServer.api.events.CustomEvent");
      // Server-group scoped with default 1 and minimum 0, so each group can size its own memory
      // cache.
      l_list[Parameters.FILE_CACHE_SIZE] = new IntegerParameter(Parameters.FILE_CACHE_SIZE,
                                                                "Bridelin.Internal.FileMemoryCacheSizeMBytes",
                                                                1, SERVER_GROUP_TYPE, 0);
      
      l_list[Parameters.FILE_EVENT_LOGGING_ENABLED] = new BooleanParameter(Parameters.FILE_EVENT_LOGGING_ENABLED,
                                                                    "Bridelin.Internal.FileEventLoggingEnabled",
                                                                    true, GLOBAL_TYPE);

      l_list[Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS] = new JavaClassParameter(Parameters.FILE_SYSTEM_SECURITY_MANAGER_CLASS,
                                                                    "Bridelin.Security.FileSystemSecurityManagerClass",
                                                                    "com.bridelin.storageServer.security.api.FileSystemStandardSecurityManager",
                                                                    GLOBAL_TYPE, 
                                                                    "com.bridelin.storageServer.security.api.FileSystemSecurityManager6");
      
      l_list[Parameters.FILE_TYPES_WE_GZIP] = new StringArrayParameter(Parameters.FILE_TYPES_WE_GZIP,
                                                                        "Bridelin.StorageServer.FileTypesWeGzip",
                                                                        ".txt,.htm,.html,.doc,.,application/msword,text/*",
                                                                        SERVER_GROUP_TYPE);
      l_list[Parameters.CONTENT_SEARCH_CLASS] = new JavaClassParameter(Parameters.CONTENT_SEARCH_CLASS,
                                                        "Bridelin.StorageServer.ContentSearchClass",
                                                        "com.bridelin.storageServer.search.content.ContentSearchImpl",
                                                        GLOBAL_TYPE, 
                                                        "com.bridelin.storageServer.api.search.content.ContentSearch3");
      l_list[Parameters.HOME_DIR_FOR_UNAUTH_USERS] = new PathParameter(Parameters.HOME_DIR_FOR_UNAUTH_USERS,
                                                                "Bridelin.WebUI.HomeDirForUnauthUsers",
                                                                "", GLOBAL_TYPE);

      // The default class and the required type are the same name, so the default names exactly
      // the required type. USER_LIFECYCLE_CLASS further down uses the same argument shape with two
      // different names.
      l_list[Parameters.HTTP_SESSION_LIFECYCLE_CLASS] = 
         new SessionLifecycleClassParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS,
                                     "Bridelin.Security.HttpSessionLifecycleClass",
                                     "com.bridelin.security.api.SessionManagerBase",
                                     GLOBAL_TYPE, 
                                     "com.bridelin.security.api.SessionManagerBase");
      // The admin port is per server group, so different groups can use different ports. The
      // minimum is 0.
      l_list[Parameters.INTERNAL_ADMIN_PORT] = new IntegerParameter(Parameters.INTERNAL_ADMIN_PORT,
                                                            "Bridelin.Internal.InternalAdminPortNum",
                                                            2223, SERVER_GROUP_TYPE, 0);
      l_list[Parameters.LOCK_REFRESH_LATENCY_SECONDS] = new IntegerParameter(Parameters.LOCK_REFRESH_LATENCY_SECONDS,
                                                            "Bridelin.Internal.LockRefreshLatencySeconds",
                                                            10, GLOBAL_TYPE, 0);

      l_list[Parameters.LOCK_TOKEN] = new StringParameter(Parameters.LOCK_TOKEN,
                                                            "Bridelin.Internal.LockToken",
                                                            "ChangeThisValue", GLOBAL_TYPE);
      // Each trace switch from here through LOG_BRIDELIN_USER_TRACE is a server-group boolean
      // defaulting to false, so tracing can be turned on for one group without affecting the
      // others.
      l_list[Parameters.LOG_ADMIN_TRACE] = new BooleanParameter(Parameters.LOG_ADMIN_TRACE,
                                                            "Bridelin.Log.AdminTrace",
                                                            false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_CONNECTION_POOL_TRACE] = new BooleanParameter(Parameters.LOG_CONNECTION_POOL_TRACE,
                                                                       "Bridelin.Log.JdbcConnPoolTrace",
                                                                       false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_CUSTOM_TRACE] = new BooleanParameter(Parameters.LOG_CUSTOM_TRACE,
                                                                       "Bridelin.Log.CustomTrace",
                                                                       false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_EVENT_TRACE] = new BooleanParameter(Parameters.LOG_EVENT_TRACE,
                                                                       "Bridelin.Log.EventTrace",
                                                                       false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_STORAGE_TRACE] = new BooleanParameter(Parameters.LOG_STORAGE_TRACE,
                                                                  "Bridelin.Log.ExternStoreTrace",
                                                                  false, SERVER_GROUP_TYPE);
      // The log file name, version count and maximum size are also per group, so each group keeps
      // its own log settings among the trace switches.
      l_list[Parameters.LOG_FILE_NAME] = new StringParameter(Parameters.LOG_FILE_NAME,
                                                                  "Bridelin.Log.FileName",
                                                                  "xythoslog.txt", SERVER_GROUP_TYPE);
      // Log versions default to 20 and, a few entries down, maximum log size defaults to 3. Both
      // have a minimum of 0.
      l_list[Parameters.LOG_FILE_VERSIONS] = new IntegerParameter(Parameters.LOG_FILE_VERSIONS,
                                                                  "Bridelin.Log.LogVersions",
                                                                  20, SERVER_GROUP_TYPE, 0);
      l_list[Parameters.LOG_FILESYSTEM_ENTRY_TRACE] = new BooleanParameter(Parameters.LOG_FILESYSTEM_ENTRY_TRACE,
                                                                  "Bridelin.Log.FileSysEntryTrace",
                                                                  false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_INFO] = new BooleanParameter(Parameters.LOG_INFO,
                                                         "Bridelin.Log.Info",
                                                         false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_LOCK_TRACE] = new BooleanParameter(Parameters.LOG_LOCK_TRACE,
                                                         "Bridelin.Log.LockTrace",
                                                         false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_MAX_SIZE] = new IntegerParameter(Parameters.LOG_MAX_SIZE,
                                                             "Bridelin.Log.MaxLogSize",
                                                             3, SERVER_GROUP_TYPE, 0);
      l_list[Parameters.LOG_MISC_TRACE] = new BooleanParameter(Parameters.LOG_MISC_TRACE,
                                                            "Bridelin.Log.MiscTrace",
                                                            false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_PROPERTY_TRACE] = new BooleanParameter(Parameters.LOG_PROPERTY_TRACE,
                                                            "Bridelin.Log.PropertyTrace",
                                                            false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_SEARCH_TRACE] = new BooleanParameter(Parameters.LOG_SEARCH_TRACE,
                                                            "Bridelin.Log.SearchTrace",
                                                            false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_SQL_TRACE] = new BooleanParameter(Parameters.LOG_SQL_TRACE,
                                                           "Bridelin.Log.SqlReqTrace",
                                                           false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_VIRUSSCAN_TRACE] = new BooleanParameter(Parameters.LOG_VIRUSSCAN_TRACE,
                                                             "Bridelin.Log.VirusScanTrace",
                                                             false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_WEBDAV_TRACE] = new BooleanParameter(Parameters.LOG_WEBDAV_TRACE,
                                                           "Bridelin.Log.WebDavTrace",
                                                           false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_WRITE_TO_FILE] = new BooleanParameter(Parameters.LOG_WRITE_TO_FILE,
                                                           "Bridelin.Log.WriteToFile",
                                                           false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_BRIDELIN_SESSION_TRACE] = new BooleanParameter(Parameters.LOG_BRIDELIN_SESSION_TRACE,
                                                                "Bridelin.Log.BridelinSessionTrace",
                                                                false, SERVER_GROUP_TYPE);
      l_list[Parameters.LOG_BRIDELIN_USER_TRACE] = new BooleanParameter(Parameters.LOG_BRIDELIN_USER_TRACE,
                                                                "Bridelin.Log.BridelinUserTrace",
                                                                false, SERVER_GROUP_TYPE);
      l_list[Parameters.MAX_DASL_QUERY_SIZE] = new IntegerParameter(Parameters.MAX_DASL_QUERY_SIZE,
                                                                    "Bridelin.Internal.MaxDASLQuerySize",
                                                                    150, GLOBAL_TYPE, 10);
      // 7*24*60*60 evaluates to 604800 seconds, one week, with a floor of 600. MIN_LOCK_SECONDS
      // below defaults to 60 with a floor of 10.
      l_list[Parameters.MAX_LOCK_SECONDS] = new IntegerParameter(Parameters.MAX_LOCK_SECONDS,
                                                            "Bridelin.Internal.MaxLockSeconds",
                                                            7*24*60*60, GLOBAL_TYPE, 600);
      l_list[Parameters.MAX_SIZE_FILE_TO_GZIP] = new IntegerParameter(Parameters.MAX_SIZE_FILE_TO_GZIP,
                                                               "Bridelin.StorageServer.MaxFileSizeToGzip",
                                                               4000000, SERVER_GROUP_TYPE, 0);
      l_list[Parameters.MIN_LOCK_SECONDS] = new IntegerParameter(Parameters.MIN_LOCK_SECONDS,
                                                            "Bridelin.Internal.MinLockSeconds",
                                                            60, GLOBAL_TYPE, 10);
      l_list[Parameters.MIN_SIZE_FILE_TO_GZIP] = new IntegerParameter(Parameters.MIN_SIZE_FILE_TO_GZIP,
                                                               "Bridelin.StorageServer.MinFileSizeToGzip",
                                                               1000, SERVER_GROUP_TYPE, 0);
      // A minimum of -1 allows a value below zero; the default is 50.
      l_list[Parameters.MAX_PRINCIPAL_SEARCH_RESULTS] = new IntegerParameter(Parameters.MAX_PRINCIPAL_SEARCH_RESULTS,
                                                               "Bridelin.Internal.MaxPrincipalSearchResults",
                                                               50, GLOBAL_TYPE, -1);
      // LongParameter takes only index, name, default and scope, with no minimum argument. The
      // default is given as a long literal.
      l_list[Parameters.NEW_USER_BANDWIDTH_QUOTA] = new LongParameter(Parameters.NEW_USER_BANDWIDTH_QUOTA,
                                                                      "Bridelin.Security.NewUserIntervalBandwidthQuotaBytes",
                                                                      1048576000L, GLOBAL_TYPE);

      // Another special-purpose class built without an index argument, with a text default and
      // global scope.
      l_list[Parameters.NEW_USER_DOCUMENT_STORE] = new NewUserDocumentStoreParameter("Bridelin.Security.NewUserDocumentStore",
                                                            "ChangeThisValue", GLOBAL_TYPE);

      // The int literal 20 is widened to long for this LongParameter default.
      l_list[Parameters.NEW_USER_QUOTA_MBYTES] = new LongParameter(Parameters.NEW_USER_QUOTA_MBYTES,
                                                                      "Bridelin.Security.NewUserQuotaMBytes",
                                                                      20, GLOBAL_TYPE);
      l_list[Parameters.MULTIPLE_USER_LOCATION_SEARCH] = new StringParameter(Parameters.MULTIPLE_USER_LOCATION_SEARCH,
                                                            "Bridelin.Security.MultipleUserLocationSearch",
                                                            "XY_USER_CHOOSES", GLOBAL_TYPE);
      // Like the other classes without an index argument, this takes only name, the default text
      // PARENT_COLLABORATION and scope.
      l_list[Parameters.OWNER_DETERMINATION_METHOD] = new OwnerDeterminationParameter("Bridelin.Internal.OwnerDeterminationMethod",
                                                            "PARENT_COLLABORATION", GLOBAL_TYPE);
      // The principal servlet's in and out prefixes share one default path, as do
      // SERVLET_IN_PREFIX and SERVLET_OUT_PREFIX below, but each is a separate parameter that can
      // be changed on its own.
      l_list[Parameters.PRINCIPAL_SERVLET_IN_PREFIX] = new PathParameter(Parameters.PRINCIPAL_SERVLET_IN_PREFIX,
                                                            "Bridelin.StorageServer.PrincipalServletInPrefix",
                                                            "/xythoswfs/principals", GLOBAL_TYPE);
      l_list[Parameters.PRINCIPAL_SERVLET_OUT_PREFIX] = new PathParameter(Parameters.PRINCIPAL_SERVLET_OUT_PREFIX,
                                                            "Bridelin.StorageServer.PrincipalServletOutPrefix",
                                                            "/xythoswfs/principals", GLOBAL_TYPE);
      // Proxy host and port are per server group. The host starts empty and the port defaults to
      // 3128 with a floor of 0.
      l_list[Parameters.PROXY_HOSTNAME] = new StringParameter(Parameters.PROXY_HOSTNAME,
                                                            "Bridelin.Internal.ProxyHost",
                                                            "", SERVER_GROUP_TYPE);
      l_list[Parameters.PROXY_PORT] = new IntegerParameter(Parameters.PROXY_PORT,
                                                            "Bridelin.Internal.ProxyPort",
                                                            3128, SERVER_GROUP_TYPE, 0);

      l_list[Parameters.ROOT_VIEW_STATE] = new RootViewParameter("Bridelin.Internal.RootViewState",
                                                                "auth", GLOBAL_TYPE);

      l_list[Parameters.SERVER_HEADER_ENABLED] = new BooleanParameter(Parameters.SERVER_HEADER_ENABLED,
                                                                "Bridelin.Internal.ServerHeaderEnabled",
                                                                true, GLOBAL_TYPE);

      l_list[Parameters.SERVLET_IN_PREFIX] = new PathParameter(Parameters.SERVLET_IN_PREFIX,
                                                            "Bridelin.StorageServer.ServletInPrefix",
                                                            "/xythoswfs", GLOBAL_TYPE);
      l_list[Parameters.SERVLET_OUT_PREFIX] = new PathParameter(Parameters.SERVLET_OUT_PREFIX,
                                                            "Bridelin.StorageServer.ServletOutPrefix",
                                                            "/xythoswfs", GLOBAL_TYPE);
      // 60*60*24 evaluates to 86400 seconds, one day, with a floor of 10.
      // SESSION_IDLE_TIMEOUT_SECONDS below defaults to 0 with minimum 0.
      l_list[Parameters.SESSION_TIMEOUT_SECONDS] = new IntegerParameter(Parameters.SESSION_TIMEOUT_SECONDS,
                                                            "Bridelin.Security.SessionTimeoutSeconds",
                                                            60*60*24, GLOBAL_TYPE, 10);
      l_list[Parameters.SESSION_IDLE_TIMEOUT_SECONDS] = new IntegerParameter(Parameters.SESSION_IDLE_TIMEOUT_SECONDS,
                                                             "Bridelin.Security.SessionIdleTimeoutSeconds",
                                                             0, GLOBAL_TYPE, 0);
      
      // NetworkAddressParameter is a separate kind for address values. SMTP_SERVER starts empty
      // and is global, while the SMB bind address and netmask further down use the same kind per
      // server group.
      l_list[Parameters.SMTP_SERVER] = new NetworkAddressParameter(Parameters.SMTP_SERVER,
                                                                   "Bridelin.Internal.SmtpServer",
                                                                   "", GLOBAL_TYPE);
      l_list[Parameters.STATEMENT_CACHE_ENABLED] = new BooleanParameter(Parameters.STATEMENT_CACHE_ENABLED,
                                                                  "Bridelin.Internal.StatementCacheEnabled",
                                                                  true, SERVER_GROUP_TYPE);
      // The default is the single word all, scoped per server group.
      l_list[Parameters.STORAGE_MANAGED_DOCUMENT_STORES] = new StringArrayParameter(Parameters.STORAGE_MANAGED_DOCUMENT_STORES,
                                                                  "Bridelin.Internal.StorageManagedDocumentStores",
                                                                  "all", SERVER_GROUP_TYPE);
      l_list[Parameters.TICKETS_ENABLED] = new BooleanParameter(Parameters.TICKETS_ENABLED,
                                                                  "Bridelin.Internal.TicketsEnabled",
                                                                  true, GLOBAL_TYPE);
      l_list[Parameters.TOP_LEVEL_DIRECTORY_CACHE_SIZE] = new IntegerParameter(Parameters.TOP_LEVEL_DIRECTORY_CACHE_SIZE,
                                                                  "Bridelin.Internal.TopLevelDirectoryCacheSize",
                                                                  1000, SERVER_GROUP_TYPE, 0);
      // UserLifecycleClassParameter follows the JavaClassParameter argument shape: index, name,
      // default class, scope and required type.
      l_list[Parameters.USER_LIFECYCLE_CLASS] = new UserLifecycleClassParameter(Parameters.USER_LIFECYCLE_CLASS,
                                                                  "Bridelin.Security.UserLifecycleClass",
                                                                  "com.bridelin.security.DefaultPrincipalManager",
                                                                  GLOBAL_TYPE, 
                                                                  "com.bridelin.security.api.PrincipalManagerBase");
      // Both WebDAV servlet prefixes start as empty paths, unlike the other servlet prefixes,
      // which carry non-empty defaults.
      l_list[Parameters.WEBDAV_SERVLET_IN_PREFIX] = new PathParameter(Parameters.WEBDAV_SERVLET_IN_PREFIX,
                                                                  "Bridelin.StorageServer.WebdavServletInPrefix",
                                                                  "", GLOBAL_TYPE);
      l_list[Parameters.WEBDAV_SERVLET_OUT_PREFIX] = new PathParameter(Parameters.WEBDAV_SERVLET_OUT_PREFIX,
                                                                  "Bridelin.StorageServer.WebdavServletOutPrefix",
                                                                  "", GLOBAL_TYPE);
      l_list[Parameters.WEBUI_CREATE_USER_ENABLED] = new BooleanParameter(Parameters.WEBUI_CREATE_USER_ENABLED,
                                                                 "Bridelin.Internal.WebUICreateUserEnabled",
                                                                 false, GLOBAL_TYPE);
      l_list[Parameters.WEBUI_SERVLET_NAME] = new StringParameter(Parameters.WEBUI_SERVLET_NAME,
                                                                 "Bridelin.Webui.WebuiServletName",
                                                                 "webui", GLOBAL_TYPE);
      l_list[Parameters.LDAP_ENABLED_FLAG] = new BooleanParameter(Parameters.LDAP_ENABLED_FLAG,
                                                                  "Bridelin.Ldap.Enabled",
                                                                  false, GLOBAL_TYPE);
      l_list[Parameters.LDAP_APP_USER_DN] = new StringParameter(Parameters.LDAP_APP_USER_DN,
                                                                "Bridelin.Ldap.AppUserDN",
                                                                "", GLOBAL_TYPE);
      // Passing HIDDEN, which is true, as a fifth argument marks this value as hidden. The only
      // other StringParameter entries given this flag are LDAP_WEBUI_SEARCH_PASSWORD and
      // SMTP_PASSWORD.
      l_list[Parameters.LDAP_APP_PASSWORD] = new StringParameter(Parameters.LDAP_APP_PASSWORD,
                                                                "Bridelin.Ldap.AppPassword",
                                                                "", GLOBAL_TYPE, HIDDEN);
      l_list[Parameters.LDAP_OBJECT_CLASS_ATTR_NAME] = new StringParameter(Parameters.LDAP_OBJECT_CLASS_ATTR_NAME,
                                                                           "Bridelin.Ldap.ObjectClassAttrName",
                                                                           "objectClass", GLOBAL_TYPE);
      l_list[Parameters.LDAP_USER_OBJECT_CLASS_ATTR_VAL] = new StringParameter(Parameters.LDAP_USER_OBJECT_CLASS_ATTR_VAL,
                                                                               "Bridelin.Ldap.UserObjectClassAttrValue",
                                                                               "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL] = new StringParameter(Parameters.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL,
                                                                                "Bridelin.Ldap.GroupObjectClassAttrValue",
                                                                                "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_GROUP_MEMBER_ATTR_NAME] = new StringParameter(Parameters.LDAP_GROUP_MEMBER_ATTR_NAME,
                                                                           "Bridelin.Ldap.GroupMemberAttrName",
                                                                           "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_MEMBEROF_INCLUSIVE_FLAG] = new BooleanParameter(Parameters.LDAP_MEMBEROF_INCLUSIVE_FLAG,
                                                                             "Bridelin.Ldap.MemberOfInclusiveFlag",
                                                                             false, GLOBAL_TYPE);
      l_list[Parameters.LDAP_TYPE] = new IntegerParameter(Parameters.LDAP_TYPE,
                                                          "Bridelin.Ldap.Type",
                                                          0, GLOBAL_TYPE, 0);

      l_list[Parameters.LDAP_SEARCH_TIME_LIMIT] = new IntegerParameter(Parameters.LDAP_SEARCH_TIME_LIMIT,
                                                          "Bridelin.Ldap.SearchTimeLimit",
                                                          30, GLOBAL_TYPE, 0);

      //A value of 1 means SearchControls.ONELEVEL_SCOPE. You can also specify SearchControls.SUBTREE_SCOPE
      l_list[Parameters.LDAP_SEARCH_TYPE] = new IntegerParameter(Parameters.LDAP_SEARCH_TYPE,
                                                          "Bridelin.Ldap.SearchType",
                                                          1, GLOBAL_TYPE, 0);
      l_list[Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME] = new StringParameter(Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME,
                                                          "Bridelin.Ldap.GroupDisplayNameAttrName",
                                                          "", GLOBAL_TYPE);
      // Defaults to 3 with a floor of 2. It is the only LDAP integer in this table whose minimum
      // is above zero.
      l_list[Parameters.LDAP_MAX_ATTEMPTS] = new IntegerParameter(Parameters.LDAP_MAX_ATTEMPTS,
                                                                  "Bridelin.Ldap.MaxAttempts",
                                                                  3, GLOBAL_TYPE, 2);
      l_list[Parameters.LDAP_MAX_CONNECT_ATTEMPT_SECONDS] = new IntegerParameter(Parameters.LDAP_MAX_CONNECT_ATTEMPT_SECONDS,
                                                                  "Bridelin.Ldap.MaxConnectAttemptSeconds",
                                                                  30, GLOBAL_TYPE, 0);
      l_list[Parameters.LDAP_SLEEP_SECONDS] = new IntegerParameter(Parameters.LDAP_SLEEP_SECONDS,
                                                                  "Bridelin.Ldap.SleepSeconds",
                                                                  30, GLOBAL_TYPE, 0);
      // Unlike the surrounding LDAP settings this one is server-group scoped, so each group can
      // hold a different default server ID.
      l_list[Parameters.LDAP_DEFAULT_SERVER] = new IntegerParameter(Parameters.LDAP_DEFAULT_SERVER,
    		                                                      "Bridelin.Ldap.DefaultServerID",
                                                                  1, SERVER_GROUP_TYPE, 0);
      
      // Subscriptions start disabled. NOTIFICATION_MINIMUM_DELAY_SECONDS below defaults to 60 with
      // a floor of 0.
      l_list[Parameters.SUBSCRIPTIONS_ENABLED] = new BooleanParameter(Parameters.SUBSCRIPTIONS_ENABLED,
                                                                      "Bridelin.StorageServer.SubscriptionsEnabled",
                                                                      false, GLOBAL_TYPE);
      l_list[Parameters.NOTIFICATION_SENDER_EMAIL] = new StringParameter(Parameters.NOTIFICATION_SENDER_EMAIL,
                                                            "Bridelin.StorageServer.NotificationSenderEmail",
                                                            "", GLOBAL_TYPE);
      l_list[Parameters.NOTIFICATION_MINIMUM_DELAY_SECONDS] = new IntegerParameter(Parameters.NOTIFICATION_MINIMUM_DELAY_SECONDS,
                                                            "Bridelin.StorageServer.NotificationMinimumDelaySeconds",
                                                            60, GLOBAL_TYPE, 0);

      // The thread-definition singleton is fetched once and reused for the notification interval
      // and for the later per-server thread counts and bounds. It must be obtainable during this
      // class's initialization.
      SystemThreadDefinitionImpl l_threadDef = SystemThreadDefinitionImpl.getInstance();
      // The cast applies to the returned interval before the division, and integer division
      // truncates, giving whole minutes. For example, 300000 gives 5 and 90000 gives 1. The result
      // becomes the default of NOTIFICATION_INTERVAL, whose minimum is 1.
      int l_minutes = (int) l_threadDef.getDefaultThreadRunInterval("T_NOTIFICATION_DELIVERER")/60000;
      l_list[Parameters.NOTIFICATION_INTERVAL] = new IntegerParameter(Parameters.NOTIFICATION_INTERVAL,
                                                                      "Bridelin.StorageServer.NotificationInterval",
                                                                      l_minutes, GLOBAL_TYPE, 1);

      // The default and the minimum are both -1, so the default is the lowest accepted value.
      l_list[Parameters.SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS] = new IntegerParameter(Parameters.SUBSCRIPTIONS_DEFAULT_EXPIRATION_SECONDS,
                                                                      "Bridelin.StorageServer.SubscriptionsDefaultExpirationSeconds",
                                                                      -1, GLOBAL_TYPE, -1);

      l_list[Parameters.LOG_SUBSCRIPTIONS_TRACE] = new BooleanParameter(Parameters.LOG_SUBSCRIPTIONS_TRACE,
                                                                  "Bridelin.Log.SubscriptionsTrace",
                                                                  false, SERVER_GROUP_TYPE);
      
      l_list[Parameters.NOTIFICATION_REPORT_OFFSET_SECONDS] = new IntegerParameter(Parameters.NOTIFICATION_REPORT_OFFSET_SECONDS,
                                                                  "Bridelin.StorageServer.NotificationReportOffsetSeconds",
                                                                  0, GLOBAL_TYPE, 0); 

      l_list[Parameters.WEBUI_ENABLED] = new BooleanParameter(Parameters.WEBUI_ENABLED,
                                                              "Bridelin.WebUI.WebUIEnabled",
                                                              false, GLOBAL_TYPE);

      // Uses the array form, so several class names can be listed, although the default names one.
      // The required type is VirusScan2.
      l_list[Parameters.VIRUSSCAN_CLASS] = new JavaClassArrayParameter(Parameters.VIRUSSCAN_CLASS,
                                                                      "Bridelin.VirusScan.Class",
                                                                      "com.bridelin.fileSystem.virusScan.NoVirusScanner",
                                                                      GLOBAL_TYPE, 
                                                                      "com.bridelin.common.api.VirusScan2");
      l_list[Parameters.VIRUSSCAN_ENABLED] = new BooleanParameter(Parameters.VIRUSSCAN_ENABLED,
                                                                  "Bridelin.VirusScan.Enabled",
                                                                  false, GLOBAL_TYPE);
      l_list[Parameters.VIRUSSCAN_MAX_SIMULTANEOUS] = new IntegerParameter(Parameters.VIRUSSCAN_MAX_SIMULTANEOUS,
                                                                  "Bridelin.VirusScan.MaxSimultaneous",
                                                                  2, GLOBAL_TYPE, 1);

      l_list[Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY] = new StringParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY,
                                                                  "Bridelin.VirusScan.CopyingCommandLineDirectory",
                                                                  "", GLOBAL_TYPE);

      l_list[Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE] = new StringParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE,
                                                                  "Bridelin.VirusScan.CopyingCommandLineTemplate",
                                                                  "", GLOBAL_TYPE);

      l_list[Parameters.VIRUSSCAN_SERVER_GROUPS] = new StringArrayParameter(Parameters.VIRUSSCAN_SERVER_GROUPS,
                                                                  "Bridelin.VirusScan.ServerGroups",
                                                                  "", GLOBAL_TYPE);

      l_list[Parameters.VIRUSSCAN_NOTIFICATION_ENABLED] = new BooleanParameter(Parameters.VIRUSSCAN_NOTIFICATION_ENABLED,
                                                                  "Bridelin.VirusScan.Notification.Enabled",
                                                                  true, GLOBAL_TYPE);

      l_list[Parameters.NOTIFICATIONS_REPORT_FREQ] = new IntegerParameter(Parameters.NOTIFICATIONS_REPORT_FREQ,
                                                                    "Bridelin.StorageServer.SubscriptionsReportFrequency",
                                                                    1, GLOBAL_TYPE, 0);
      
      l_list[Parameters.LDAP_USERID_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_USERID_ATTRIBUTE_NAME,
                                                                          "Bridelin.Ldap.UseridAttributeName",
                                                                          "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME,
                                                                          "Bridelin.Ldap.UserDisplaynameAttributeName",
                                                                          "", GLOBAL_TYPE);

      l_list[Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME,
                                                                          "Bridelin.Ldap.UserEmailAttributeName",
                                                                          "", GLOBAL_TYPE); 

      l_list[Parameters.LDAP_LANGUAGE_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_LANGUAGE_ATTRIBUTE_NAME,
                                                                            "Bridelin.Ldap.UserLanguageAttributeName",
                                                                            "", GLOBAL_TYPE);
      
      l_list[Parameters.LDAP_TIMEZONE_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_TIMEZONE_ATTRIBUTE_NAME,
                                                                            "Bridelin.Ldap.UserTimezoneAttributeName",
                                                                            "", GLOBAL_TYPE);
                      
      l_list[Parameters.LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME,
                                                                                 "Bridelin.Ldap.UserUniqueIDAttributeName",
                                                                                 "", GLOBAL_TYPE); 
      
      // Of the LDAP StringParameter entries, only three have non-empty defaults: objectClass
      // above, dn here, and @ for LDAP_DOMAIN_DELIMITER. All the rest start empty.
      l_list[Parameters.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME,
                                                                                 "Bridelin.Ldap.GroupUniqueIDAttributeName",
                                                                                 "dn", GLOBAL_TYPE);

      l_list[Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME] = new StringParameter(Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME,
                                                                                 "Bridelin.Ldap.UserMemberOfAttributeName",
                                                                                 "", GLOBAL_TYPE);
      
      // All five SMB settings are server-group scoped, so each group can enable, bind and name SMB
      // separately.
      l_list[Parameters.SMB_ENABLED] = new BooleanParameter(Parameters.SMB_ENABLED,
                                                            "Bridelin.SMB.Enabled",
                                                            false, SERVER_GROUP_TYPE);
      l_list[Parameters.SMB_BIND_ADDRESS] = new NetworkAddressParameter(Parameters.SMB_BIND_ADDRESS,
                                                            "Bridelin.SMB.BindAddress",
                                                            "192.168.1.1", SERVER_GROUP_TYPE);
      l_list[Parameters.SMB_NETMASK] = new NetworkAddressParameter(Parameters.SMB_NETMASK,
                                                            "Bridelin.SMB.Netmask",
                                                            "255.255.255.0",  SERVER_GROUP_TYPE);
      l_list[Parameters.SMB_WORKGROUP] = new StringParameter(Parameters.SMB_WORKGROUP,
                                                            "Bridelin.SMB.Workgroup",
                                                            "MSHOME",  SERVER_GROUP_TYPE);
      l_list[Parameters.SMB_DEBUG_LEVEL] = new IntegerParameter(Parameters.SMB_DEBUG_LEVEL,
                                                                 "Bridelin.SMB.DebugLevel",
                                                                 0, SERVER_GROUP_TYPE, 0);
      
      l_list[Parameters.DOES_SERVER_AUTO_CHUNK] = new BooleanParameter(Parameters.DOES_SERVER_AUTO_CHUNK,
                                                                       "Bridelin.WebUI.DoesServerAutoChunk",
                                                                       true, GLOBAL_TYPE);
      // StandardCharsets.UTF_8.name() yields the canonical name UTF-8, so the default is that name
      // string rather than a Charset object.
      l_list[Parameters.DEFAULT_CHARSET] = new StringParameter(Parameters.DEFAULT_CHARSET,
                                                               "Bridelin.StorageServer.DefaultCharset",
                                                               StandardCharsets.UTF_8.name(), GLOBAL_TYPE);
      l_list[Parameters.JDBC_DRIVER_NAME] = new StringParameter(Parameters.JDBC_DRIVER_NAME,
                                                                "Bridelin.StorageServer.MssqlDriverName",
                                                                "net.sourceforge.jtds.jdbc.Driver", GLOBAL_TYPE);
      // AllowableUnicodeLdapParameter is used for the three subquery settings: this one,
      // LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY and LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY. Each
      // is empty and global, while the matching restrict-group entries are plain StringParameter
      // objects.
      l_list[Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY] = new AllowableUnicodeLdapParameter(
                                                               Parameters.LDAP_RESTRICT_ACCESS_SUBQUERY,
                                                               "Bridelin.Ldap.NewRestrictAccessSubquery",
                                                               "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_RESTRICT_ACCESS_GROUP] = new StringParameter(
                                                                Parameters.LDAP_RESTRICT_ACCESS_GROUP,
                                                                "Bridelin.Ldap.RestrictAccessGroup",
                                                                "", GLOBAL_TYPE);
      l_list[Parameters.SUPERUSER_GROUP_PRINCIPAL_ID] = new StringParameter(
                                                               Parameters.SUPERUSER_GROUP_PRINCIPAL_ID,
                                                               "Bridelin.Security.SuperUserGroupPrincipalID",
                                                               "", GLOBAL_TYPE);
      
      l_list[Parameters.LDAP_DOMAIN_DELIMITER] = new StringParameter(
                                                                Parameters.LDAP_DOMAIN_DELIMITER,
                                                                "Bridelin.Ldap.DomainDelimiter",
                                                                "@", GLOBAL_TYPE);
      
      //Classification properties
      l_list[Parameters.CLASSIFICATION_ENABLED_FLAG] = new BooleanParameter(
                             Parameters.CLASSIFICATION_ENABLED_FLAG,
                             "Bridelin.Classification.Enabled",
                             false, GLOBAL_TYPE); 
      
      //Specify whether to use a persistent cookie (true), and a session cookie (false) in WebUI
      l_list[Parameters.PERSISTENT_COOKIE_FLAG] = new BooleanParameter(
                             Parameters.PERSISTENT_COOKIE_FLAG,
                             "Bridelin.Security.PersistentCookieEnabled",
                             true, GLOBAL_TYPE);
      
      //Allow for administrators to plug in their own class for LDAP user template
      //selection. This class should implement the
      //com.bridelin.storageServer.api.NewUserTemplateSelector interface
      l_list[Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS] = new JavaClassParameter(Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_CLASS,
                                                                  "Bridelin.Ldap.NewUserTemplateSelectorClass",
                                                                  "com.bridelin.storageServer.api.directoryService.DefaultNewUserTemplateSelector",
                                                                  GLOBAL_TYPE,
                                                                  "com.bridelin.storageServer.api.NewUserTemplateSelector"); 
      l_list[Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE] = new StringParameter(Parameters.LDAP_NEW_USER_TEMPLATE_SELECTOR_ATTRIBUTE,
                                                                  "Bridelin.Ldap.NewUserTemplateSelectorAttribute",
                                                                  "", GLOBAL_TYPE); 
      
      l_list[Parameters.LOG_WORKFLOW_TRACE] = new BooleanParameter(Parameters.LOG_WORKFLOW_TRACE,
                                                                  "Bridelin.Log.WorkflowTrace",
                                                                  false, SERVER_GROUP_TYPE);
      
      //These are the fields used for the WebUI search users
      //functionality (i.e. the Everyone screen)
      l_list[Parameters.LDAP_WEBUI_SEARCH_USER_DN] = new StringParameter(Parameters.LDAP_WEBUI_SEARCH_USER_DN,
                                                                              "Bridelin.Ldap.WebuiSearchUserDN",
                                                                              "", GLOBAL_TYPE); 
      l_list[Parameters.LDAP_WEBUI_SEARCH_PASSWORD] = new StringParameter(Parameters.LDAP_WEBUI_SEARCH_PASSWORD,
                                                                          "Bridelin.Ldap.WebuiSearchPassword",
                                                                          "", GLOBAL_TYPE, HIDDEN);
      l_list[Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY] = new AllowableUnicodeLdapParameter(
                                                               Parameters.LDAP_WEBUI_RESTRICT_SEARCH_SUBQUERY,
                                                               "Bridelin.Ldap.NewWebuiRestrictSearchSubquery",
                                                               "", GLOBAL_TYPE);
      l_list[Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUP] = new StringParameter(
                                                          Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUP,
                                                          "Bridelin.Ldap.WebuiRestrictSearchGroup",
                                                          "", GLOBAL_TYPE);
      
      l_list[Parameters.RM_ENABLED_FLAG] = new BooleanParameter(Parameters.RM_ENABLED_FLAG,                                                               
                                                               "Bridelin.RecordsManagement.Enabled",
                                                               false, GLOBAL_TYPE);  
      l_list[Parameters.WORKFLOW_ENABLED_FLAG] = new BooleanParameter(Parameters.WORKFLOW_ENABLED_FLAG,                                                               
                                                               "Bridelin.Workflow.Enabled",
                                                               false, GLOBAL_TYPE);
      // The listen mode defaults to 3 with a floor of 1 and no upper bound.
      l_list[Parameters.RM_LOG_LISTEN_MODE] = new IntegerParameter(Parameters.RM_LOG_LISTEN_MODE,
                                                                   "Bridelin.RecordsManagement.LoggerListenMode",
                                                                   3, GLOBAL_TYPE, 1);
      l_list[Parameters.RM_LOGGED_EVENT_CLASSES] = new StringArrayParameter(Parameters.RM_LOGGED_EVENT_CLASSES,                                                               
                                                                    "Bridelin.RecordsManagement.LoggedEventClasses",
                                                                    "", GLOBAL_TYPE);
      
      //Parsing Data parameters
      l_list[Parameters.INDEX_LOCATION] = new StringParameter(Parameters.INDEX_LOCATION,
                                                               "Bridelin.Search.IndexLocation",
                                                               "", GLOBAL_TYPE);
      l_list[Parameters.EVENT_BASED_INDEXING_ENABLED] = new BooleanParameter(Parameters.EVENT_BASED_INDEXING_ENABLED,                                                               
                                                               "Bridelin.Search.EventBasedIndexingEnabled",
                                                               false, GLOBAL_TYPE);       
      l_list[Parameters.INDEX_LOCK_RELEASE_INTERVAL] = new IntegerParameter(Parameters.INDEX_LOCK_RELEASE_INTERVAL,
                                                                            "Bridelin.Search.IndexLockReleaseInterval",
                                                                            5000, GLOBAL_TYPE, 0);
      l_list[Parameters.MAX_FILE_SIZE_TO_INDEX] = new IntegerParameter(Parameters.MAX_FILE_SIZE_TO_INDEX,
                                                                        "Bridelin.Search.MaxFileSizeToIndex",
                                                                         10000000, GLOBAL_TYPE, 0);
      // The default class and the required type are the same name here, so the default names
      // exactly the required type.
      l_list[Parameters.LUCENE_ANALYZER] = new JavaClassParameter(Parameters.LUCENE_ANALYZER,
                                                                   "Bridelin.Search.LuceneAnalyzer",
                                                                   "org.apache.lucene.analysis.standard.StandardAnalyzer",
                                                                   GLOBAL_TYPE, "org.apache.lucene.analysis.standard.StandardAnalyzer");
      l_list[Parameters.EXTENSIONS_NOT_TO_INDEX] = new StringArrayParameter(Parameters.EXTENSIONS_NOT_TO_INDEX,
                                                                            "Bridelin.Search.ExtensionsNotToIndex",
                                                                            "exe,dll,zip,jpg,gif,tif,tiff,dmp", GLOBAL_TYPE);
      
      l_list[Parameters.MIME_TYPES_NOT_TO_INDEX] = new StringArrayParameter(Parameters.MIME_TYPES_NOT_TO_INDEX,
                                                                             "Bridelin.Search.MIMETypesNotToIndex",
                                                                             "image/*,video/*,audio/*,application/*", GLOBAL_TYPE);
      
      l_list[Parameters.USE_DATES_FROM_HTTP_HEADER] = new BooleanParameter(Parameters.USE_DATES_FROM_HTTP_HEADER,                                                               
                                                                "Bridelin.StorageServer.UseBridelinHttpHeaderDates",
                                                                true, GLOBAL_TYPE);
      l_list[Parameters.WEBUI_EMAIL_FOLDER_EXCLUDE_LIST] = new StringArrayParameter(Parameters.WEBUI_EMAIL_FOLDER_EXCLUDE_LIST,                                                               
                                                                        "Bridelin.Webui.EmailFolderExcludeList",
                                                                        "Calendar,Tasks,Notes,Contacts,Journal,Sync Issues", GLOBAL_TYPE);

     l_list[Parameters.ALLOW_PROPPATCH_DATES] = new BooleanParameter(Parameters.ALLOW_PROPPATCH_DATES,                                                           
                                                                   "Bridelin.StorageServer.AllowProppatchDates",
                                                                   false, GLOBAL_TYPE); 
    
     l_list[Parameters.ALLOW_EDIT_CONTENT_TYPE] = new BooleanParameter(Parameters.ALLOW_EDIT_CONTENT_TYPE,                                                           
                                                                      "Bridelin.Security.AllowEditContentType",
                                                                      true, GLOBAL_TYPE); 
     
     l_list[Parameters.ALLOW_DEPTH_INFINITY_PROPFIND] = new BooleanParameter(Parameters.ALLOW_DEPTH_INFINITY_PROPFIND,                                                           
                                                                              "Bridelin.Security.AllowDepthInfinityPropfind",
                                                                              true, GLOBAL_TYPE);
   
     // 24*60 evaluates to 1440, with a floor of 1.
     l_list[Parameters.MIN_RSS_TIME_TO_LIVE] = new IntegerParameter(Parameters.MIN_RSS_TIME_TO_LIVE, 
                                                                   "Bridelin.RSS.MinTimeToLive",
                                                                   24*60, GLOBAL_TYPE, 1);
   
     l_list[Parameters.WEBVIEW_SERVLET_NAME] = new StringParameter(Parameters.WEBVIEW_SERVLET_NAME, 
                                                                   "Bridelin.Webview.WebviewServletName", 
                                                                   "webview", GLOBAL_TYPE); 
     
     l_list[Parameters.SHARING_REQUIRE_ADMIN_PERMISSION] = new BooleanParameter(Parameters.SHARING_REQUIRE_ADMIN_PERMISSION, 
                                                                   "Bridelin.Webui.Sharing.RequireAdmin", 
                                                                   true, GLOBAL_TYPE);
     
     //Note that this isn't a boolean value
     l_list[Parameters.SHARING_SHARE_TO_SYS_PRINCIPALS] = new IntegerParameter(Parameters.SHARING_SHARE_TO_SYS_PRINCIPALS, 
                                                                   "Bridelin.Webui.Sharing.ShareToSys", 
                                                                   3, GLOBAL_TYPE, 0);
     
     //Let this number of characters match principal display name fields
     // The minimum is 0 so that it can be turned off
     l_list[Parameters.PRINCIPAL_AUTOCOMPLETE_LEN] = new IntegerParameter(
                                                                     Parameters.PRINCIPAL_AUTOCOMPLETE_LEN, 
                                                                     "Bridelin.Webui.Principal.AutocompleteLen", 
                                                                     3, GLOBAL_TYPE, 0);
     
     // How many entries need to be changed in order for the server
     // to conduct the transaction in "large" mode
     l_list[Parameters.TRANSACTION_CHANGED_ENTRY_LIMIT] = new IntegerParameter(
                                                                     Parameters.TRANSACTION_CHANGED_ENTRY_LIMIT,
                                                                     "Bridelin.Internal.TransactionLimit",
                                                                     5000, GLOBAL_TYPE, -1);
  
     // The default -1 sits one above the minimum -2. TRANSACTION_CHANGED_ENTRY_LIMIT above instead
     // uses a default of 5000 with a minimum of -1.
     l_list[Parameters.TRANSACTION_READ_ENTRY_LIMIT] = new IntegerParameter(
                                                                     Parameters.TRANSACTION_READ_ENTRY_LIMIT,
                                                                     "Bridelin.Internal.ReadTransactionLimit",
                                                                     -1, GLOBAL_TYPE, -2);
     
     l_list[Parameters.LIMIT_SEARCH_LOCATIONS] = new StringArrayParameter(
                                                     Parameters.LIMIT_SEARCH_LOCATIONS,
                                                     "Bridelin.Search.LimitSearchLocations",
                                                     "", GLOBAL_TYPE);
     
     l_list[Parameters.LIMIT_SEARCH_PRINCIPAL] = new IntegerParameter(
                                                     Parameters.LIMIT_SEARCH_PRINCIPAL,
                                                     "Bridelin.Search.LimitSearchPrincipal",
                                                     0, GLOBAL_TYPE, 0);
     
     //The number of principal fields we should show on a create or autocomplete popup
     l_list[Parameters.PRINCIPAL_AUTOCOMPLETE_FIELDS] = new IntegerParameter(
                                                         Parameters.PRINCIPAL_AUTOCOMPLETE_FIELDS, 
                                                         "Bridelin.Webui.Principal.AutocompleteFields", 
                                                         3, GLOBAL_TYPE, 0);
     
     l_list[Parameters.PAGED_SEARCH_ITERATION_LIMIT] = new IntegerParameter(
                                                         Parameters.PAGED_SEARCH_ITERATION_LIMIT, 
                                                         "Bridelin.Internal.PagedSearchLimit", 
                                                         2, GLOBAL_TYPE, 1);
     
     l_list[Parameters.WORKFLOW_SECURITY_MANAGER_CLASS] = new JavaClassParameter(
             Parameters.WORKFLOW_SECURITY_MANAGER_CLASS,
             "Bridelin.Security.WorkflowSecurityManagerClass",
             "com.bridelin.workflow.api.security.WorkflowStandardSecurityManager",
             GLOBAL_TYPE, "com.bridelin.workflow.api.security.WorkflowSecurityManager");
     
     l_list[Parameters.LDAP_FOLLOW_REFERRALS] = new BooleanParameter(Parameters.LDAP_FOLLOW_REFERRALS,
                                                                             "Bridelin.Ldap.FollowReferrals",
                                                                             true, GLOBAL_TYPE);
     
     // Used for the Web Document Viewer
     l_list[Parameters.DOCUMENT_SERVLET_PREFIX] =  new PathParameter(
             Parameters.DOCUMENT_SERVLET_PREFIX, 
                                        "Bridelin.StorageServer.DocumentServletPrefix",
                                        "/xythosdocument", GLOBAL_TYPE);
     
     l_list[Parameters.WIKI_PUBLISH_URL] = new StringParameter(Parameters.WIKI_PUBLISH_URL,
             "Bridelin.Webview.WikiPublishUrl",
             "", GLOBAL_TYPE);

    l_list[Parameters.DEFAULT_EMAIL_METHOD] = new IntegerParameter(Parameters.DEFAULT_EMAIL_METHOD,
        "Bridelin.Webui.DefaultEmailMethod",
        0, GLOBAL_TYPE, 0);
     
    l_list[Parameters.CAN_USERS_CHOOSE_EMAIL_METHOD] = new BooleanParameter(Parameters.CAN_USERS_CHOOSE_EMAIL_METHOD, 
        "Bridelin.Webui.CanUsersChooseEmailMethod",
        true, GLOBAL_TYPE);
     
     l_list[Parameters.USE_SMTP_AUTHENTICATION] = new BooleanParameter(Parameters.USE_SMTP_AUTHENTICATION,                                                               
                                                     "Bridelin.Internal.UseSMTPAuth",
                                                     false, GLOBAL_TYPE);
     
     l_list[Parameters.USE_SSL] = new BooleanParameter(Parameters.USE_SSL,                                                               
         "Bridelin.Internal.UseSSL",
         false, GLOBAL_TYPE);
     
     l_list[Parameters.SMTP_USERNAME] = new StringParameter(Parameters.SMTP_USERNAME,
        "Bridelin.Internal.SMTPUsername", 
        "", GLOBAL_TYPE);
    
     l_list[Parameters.SMTP_PASSWORD] = new StringParameter(Parameters.SMTP_PASSWORD,
         "Bridelin.Internal.SMTPPassword", 
         "", GLOBAL_TYPE, HIDDEN);
     
     l_list[Parameters.USE_SENDER_AS_FROM] = new BooleanParameter(Parameters.USE_SENDER_AS_FROM,                                                               
         "Bridelin.Internal.UseSenderAsFrom",
         true, GLOBAL_TYPE);
     
     // A minimum of -1 permits a value below zero; the default is 30.
     l_list[Parameters.TRASH_PRUNING_NUM_DAYS] = new IntegerParameter(Parameters.TRASH_PRUNING_NUM_DAYS,
         "Bridelin.Internal.TrashPruningNumDays",
         30, GLOBAL_TYPE, -1);
     
     l_list[Parameters.TRASH_PRUNING_START_HOUR] = new IntegerParameter(Parameters.TRASH_PRUNING_START_HOUR,
         "Bridelin.Internal.TrashPruningStartHour",
         0, GLOBAL_TYPE, 0);
    
     l_list[Parameters.TRASH_AUTO_ADD_PERMISSIONS] = new BooleanParameter(Parameters.TRASH_AUTO_ADD_PERMISSIONS,                                                               
         "Bridelin.Internal.TrashAutoAddPermissions",
         false, GLOBAL_TYPE);

     l_list[Parameters.WEBDAV_USE_BRIDELIN_DATE_HEADER_FOR_ALL_PUTS] = new BooleanParameter(Parameters.WEBDAV_USE_BRIDELIN_DATE_HEADER_FOR_ALL_PUTS,                                                               
         "Bridelin.StorageServer.WebdavUseBridelinDateHeaderForAllPuts",
         true, GLOBAL_TYPE);
     
     l_list[Parameters.SMTP_PORT] = new IntegerParameter(Parameters.SMTP_PORT,
         "Bridelin.Internal.SMTPPort", 
         25, GLOBAL_TYPE, 0);
     
     //This is used by the remote contentserver system
     l_list[Parameters.CONTENT_SYSTEM_ENABLED] = new BooleanParameter(Parameters.CONTENT_SYSTEM_ENABLED,                                                               
         "Bridelin.ContentSystem.Enabled",
         false, GLOBAL_TYPE);
     
     // new Integer("-1").intValue() parses to -1 and is used for both the default and the minimum,
     // so the default is the lowest accepted value, the same as writing -1 directly.
     l_list[Parameters.USER_IDENTITY_MATCH_TYPE] = new IntegerParameter(Parameters.USER_IDENTITY_MATCH_TYPE,
         "Bridelin.Security.UserMatchType", 
         new Integer("-1").intValue(), GLOBAL_TYPE, new Integer("-1").intValue());
     
     l_list[Parameters.DEFAULT_FOR_COMMENTS] = new StringParameter(Parameters.DEFAULT_FOR_COMMENTS,
         "Bridelin.StorageServer.CommentSharing",
         "UNSET", GLOBAL_TYPE);
     
     // The batch size defaults to 50 with a floor of 1, so a configured value cannot drop to zero.
     l_list[Parameters.SEARCH_INDEX_BATCH_SIZE] = new IntegerParameter(Parameters.SEARCH_INDEX_BATCH_SIZE,
         "Bridelin.Internal.SearchIndexBatchSize",
         50, GLOBAL_TYPE, 1);
     
     
     //Thumbnail
     l_list[Parameters.THUMBNAIL_PROVIDERS] = 
       new JavaClassArrayParameter(Parameters.THUMBNAIL_PROVIDERS,
                                   "Bridelin.Thumbnail.ProviderClasses",
                                   "com.bridelin.storageServer.thumbnail.ImageThumbnailProvider",
                                   GLOBAL_TYPE, 
                                   "com.bridelin.storageServer.api.thumbnail.ThumbnailProvider");

     l_list[Parameters.THUMBNAIL_IGNORED_EXTENSIONS] =
       new StringArrayParameter(Parameters.THUMBNAIL_IGNORED_EXTENSIONS, 
             "Bridelin.Thumbnail.IgnoredExtensions", "exe,dll,so,zip,tar.gz,tar,jar,rar", 
             GLOBAL_TYPE); 
     
     l_list[Parameters.THUMBNAIL_IGNORED_MIMETYPES] =
         new StringArrayParameter(Parameters.THUMBNAIL_IGNORED_MIMETYPES, 
             "Bridelin.Thumbnail.IgnoredMIMETypes", "audio/*,video/*,multipart/*", 
             GLOBAL_TYPE); 
     
     // Thumbnail concurrency defaults to 64 with a floor of 1, while THUMBNAIL_MEMORY_LIMIT
     // further down floors at 0.
     l_list[Parameters.THUMBNAIL_MAX_CONCURRENT] =
         new IntegerParameter(Parameters.THUMBNAIL_MAX_CONCURRENT,
                              "Bridelin.Thumbnail.MaxConcurrent",
                              64, GLOBAL_TYPE,1);
     
     l_list[Parameters.GLOBAL_GROUPS_ENABLED] = new BooleanParameter(Parameters.GLOBAL_GROUPS_ENABLED,                                                               
                                                                     "Bridelin.Internal.GlobalGroupsEnabled",
                                                                     true, GLOBAL_TYPE);
     
     l_list[Parameters.CONTACT_LISTS_ENABLED] = new BooleanParameter(Parameters.CONTACT_LISTS_ENABLED,                                                               
                                                                     "Bridelin.Internal.ContactListsEnabled",
                                                                     true, GLOBAL_TYPE);
     
     l_list[Parameters.WEBDAV_ENABLED] = new BooleanParameter(Parameters.WEBDAV_ENABLED,
        "Bridelin.StorageServer.WebdavEnabled",
        true, GLOBAL_TYPE);
     
     l_list[Parameters.SEARCH_INDEX_OPTIMIZE_SIZE] = new IntegerParameter(Parameters.SEARCH_INDEX_OPTIMIZE_SIZE,
                                                     "Bridelin.Internal.SearchIndexOptimizeSize",
                                                     50000, GLOBAL_TYPE, 0);
     
     // The six-argument IntegerParameter form adds a maximum after the minimum; the thread-count
     // entries below pass getMaximumRunningThreadsPerServer in that position. Here the default
     // 5000 lies inside 500 to 200000.
     l_list[Parameters.NOTIFICATION_MAXIMUM_ITEM_COUNT] = new IntegerParameter(
                                                     Parameters.NOTIFICATION_MAXIMUM_ITEM_COUNT,
                                                     "Bridelin.StorageServer.NotificationMaximumItemCount",
                                                     5000, GLOBAL_TYPE, 500, 200000);
     
     // Each of the three grid lazy-loading settings carries both bounds: max load 300 within 5 to
     // 800, page size 100 within 5 to 300, and page count 3 within 1 to 20.
     l_list[Parameters.GRID_LAZY_LOADING_MAX_LOAD] = new IntegerParameter(
                                                     Parameters.GRID_LAZY_LOADING_MAX_LOAD,
                                                     "Bridelin.WebUI.GridLazyLoadingMaxLoad",
                                                     300, GLOBAL_TYPE, 5, 800);
     
     l_list[Parameters.GRID_LAZY_LOADING_PAGE_SIZE] = new IntegerParameter(
                                                     Parameters.GRID_LAZY_LOADING_PAGE_SIZE,
                                                     "Bridelin.WebUI.GridLazyLoadingPageSize",
                                                     100, GLOBAL_TYPE, 5, 300);
     
     l_list[Parameters.GRID_LAZY_LOADING_PAGE_COUNT] = new IntegerParameter(
                                                     Parameters.GRID_LAZY_LOADING_PAGE_COUNT,
                                                     "Bridelin.WebUI.GridLazyLoadingPageCount",
                                                     3, GLOBAL_TYPE, 1, 20);
    
    // The default, minimum and maximum all come from the thread definition for
    // T_NOTIFICATION_DELIVERER, keeping this entry aligned with the thread configuration. It is
    // per server group, so each group can run a different count.
    l_list[Parameters.THREAD_COUNT_NOTIFICATION_DELIVERER] = new IntegerParameter(
                                                Parameters.THREAD_COUNT_NOTIFICATION_DELIVERER,
                                                "Bridelin.ThreadCount.NotificationDeliverer",
                                                l_threadDef.getDefaultCountPerServer("T_NOTIFICATION_DELIVERER"),
                                                SERVER_GROUP_TYPE,
                                                l_threadDef.getMinimumRunningThreadsPerServer("T_NOTIFICATION_DELIVERER"),
                                                l_threadDef.getMaximumRunningThreadsPerServer("T_NOTIFICATION_DELIVERER"));
    
    // The workflow deleter here and the executor next follow the same pattern, each reading its
    // three values under its own thread key.
    l_list[Parameters.THREAD_COUNT_WORKFLOW_DELETER] = new IntegerParameter(
                                                Parameters.THREAD_COUNT_WORKFLOW_DELETER,
                                                "Bridelin.ThreadCount.WorkflowDeleter",
                                                l_threadDef.getDefaultCountPerServer("T_WORKFLOW_DELETER"),
                                                SERVER_GROUP_TYPE,
                                                l_threadDef.getMinimumRunningThreadsPerServer("T_WORKFLOW_DELETER"),
                                                l_threadDef.getMaximumRunningThreadsPerServer("T_WORKFLOW_DELETER"));

    l_list[Parameters.THREAD_COUNT_WORKFLOW_EXECUTOR] = new IntegerParameter(
                                                Parameters.THREAD_COUNT_WORKFLOW_EXECUTOR,
                                                "Bridelin.ThreadCount.WorkflowExecutor",
                                                l_threadDef.getDefaultCountPerServer("T_WORKFLOW_EXECUTOR"),
                                                SERVER_GROUP_TYPE,
                                                l_threadDef.getMinimumRunningThreadsPerServer("T_WORKFLOW_EXECUTOR"),
                                                l_threadDef.getMaximumRunningThreadsPerServer("T_WORKFLOW_EXECUTOR"));
     
    l_list[Parameters.CRITICAL_ERROR_NOTIFICATION_EMAIL] = new StringParameter(
                                                Parameters.CRITICAL_ERROR_NOTIFICATION_EMAIL,
                                                "Bridelin.StorageServer.CriticalErrorEmailAddress",
                                                "", GLOBAL_TYPE);
     
    // 24*60 evaluates to 1440, within bounds of 10 to 2880, so the upper bound is twice the
    // default.
    l_list[Parameters.CRITICAL_ERROR_NOTIFICATION_PERIOD] = new IntegerParameter(
                                                Parameters.CRITICAL_ERROR_NOTIFICATION_PERIOD,
                                                "Bridelin.StorageServer.CriticalErrorNotificationPeriod",
                                                24*60, GLOBAL_TYPE, 10, 2880);
     
   // The event thread count defaults to 4 with a floor of 1 and no upper bound.
   l_list[Parameters.EVENT_THREAD_MAXIMUM_COUNT] = new IntegerParameter(
                                                Parameters.EVENT_THREAD_MAXIMUM_COUNT,
                                                "Bridelin.Internal.EventThreadMaxCount",
                                                4, GLOBAL_TYPE, 1);
   
   // A LongParameter whose int literal 1000 is widened to long; like every LongParameter here it
   // has no minimum argument.
   l_list[Parameters.BIG_OPERATIONS_BATCH_SIZE] = new LongParameter(
                                                Parameters.BIG_OPERATIONS_BATCH_SIZE,
                                                "Bridelin.Internal.BigOperationsBatchSize",
                                                1000, GLOBAL_TYPE);
   
   l_list[Parameters.WORKFLOW_FILE_RETENTION] = new IntegerParameter(
                                                Parameters.WORKFLOW_FILE_RETENTION,
                                                "Bridelin.Internal.WorkflowFileRetention",
                                                0, GLOBAL_TYPE, -1);
   
   l_list[Parameters.ENTRY_READ_EVENT_ON_ALL_POSITIONS] = new BooleanParameter(
                                                Parameters.ENTRY_READ_EVENT_ON_ALL_POSITIONS,
                                                "Bridelin.Internal.EntryReadEventAllPositions",
                                                false, GLOBAL_TYPE);
   
   // Bounds of 0 to 1 restrict this mode to two values, with 0 as the default.
   l_list[Parameters.TRANSACTION_PROCESSING_MODE] = new IntegerParameter(
                                                Parameters.TRANSACTION_PROCESSING_MODE,
                                                "Bridelin.Internal.TransactionProcessingMode",
                                                0, GLOBAL_TYPE, 0, 1);
   
   l_list[Parameters.ALLOW_FILE_CONTENT_CACHING] = new BooleanParameter(
           Parameters.ALLOW_FILE_CONTENT_CACHING,
           "Bridelin.Security.AllowFileContentCaching",
           true, GLOBAL_TYPE);
   
   l_list[Parameters.PREPEND_FULL_PATH_TO_URL] = new BooleanParameter(
           Parameters.PREPEND_FULL_PATH_TO_URL,
           "Bridelin.WebUI.PrependFullPathToUrl",
           false, GLOBAL_TYPE);
     
   l_list[Parameters.TICKET_DEFAULT_PERMISSION_READONLY] = new BooleanParameter(
     Parameters.TICKET_DEFAULT_PERMISSION_READONLY, 
                                                "Bridelin.WebUI.TicketDefaultPermissionReadOnly",
                                                true, GLOBAL_TYPE);
   
   l_list[Parameters.TICKET_DEFAULT_IS_LIFETIME_LIMITED] = new BooleanParameter(
     Parameters.TICKET_DEFAULT_IS_LIFETIME_LIMITED, 
                                                "Bridelin.WebUI.TicketDefaultIsLifetimeLimited",
                                                true, GLOBAL_TYPE);
   
   // The lifetime value 30 pairs with the unit text day in TICKET_DEFAULT_LIFETIME_UNIT_SIZE
   // below. They are separate parameters, and nothing in this table links them.
   l_list[Parameters.TICKET_DEFAULT_LIFETIME_LIMITEDTO_VALUE] = new LongParameter(
     Parameters.TICKET_DEFAULT_LIFETIME_LIMITEDTO_VALUE,
                                                "Bridelin.WebUI.TicketDefaultLifetimeLimitedToValue",
                                                30, GLOBAL_TYPE);
   
   l_list[Parameters.TICKET_DEFAULT_LIFETIME_UNIT_SIZE] = new StringParameter(
     Parameters.TICKET_DEFAULT_LIFETIME_UNIT_SIZE, 
                                                "Bridelin.WebUI.TicketDefaultLifetimeUnitSize",
                                                "day", GLOBAL_TYPE);
   
   // The default is the string form of the enum constant NO_PASSWORD, produced by its toString
   // when the table is built.
   l_list[Parameters.TICKET_DEFAULT_PASSWORD_SETTINGS] = new StringParameter(
     Parameters.TICKET_DEFAULT_PASSWORD_SETTINGS, 
                                                "Bridelin.WebUI.TicketDefaultPasswordSettings",
                                                Parameters.TicketPasswordSettings.NO_PASSWORD.toString(), GLOBAL_TYPE);   
   
   l_list[Parameters.LOG_QUICKVIEW_TRACE] = new BooleanParameter(
     Parameters.LOG_QUICKVIEW_TRACE,
                                                "Bridelin.Log.QuickViewTrace",
                                                false, SERVER_GROUP_TYPE);
   
   l_list[Parameters.ENABLE_LAUNCH_WEBFOLDER_BUTTON] = new BooleanParameter(
         Parameters.ENABLE_LAUNCH_WEBFOLDER_BUTTON,
         "Bridelin.WebUI.EnableLaunchWebFolderButton",
         true, SERVER_GROUP_TYPE);
   
   l_list[Parameters.USE_ALWAYS_UTF8_FOR_SAVE_TO_ZIP] = new BooleanParameter(
         Parameters.USE_ALWAYS_UTF8_FOR_SAVE_TO_ZIP,
         "Bridelin.WebUI.UseAlwaysUtf8ForSaveToZip",
         false, GLOBAL_TYPE);
   
   l_list[Parameters.IGNORE_OFFSET_FOR_QUOTA] = new BooleanParameter(
         Parameters.IGNORE_OFFSET_FOR_QUOTA,
         "Bridelin.Internal.IgnoreOffsetForQuota",
         false, GLOBAL_TYPE);
   
   // A minimum of -1 with a default of 50000.
   l_list[Parameters.LARGE_OPERATION_USER_ENTRY_LIMIT] = new IntegerParameter(
         Parameters.LARGE_OPERATION_USER_ENTRY_LIMIT,
         "Bridelin.Internal.LargeOperationUserEntryLimit",
         50000, GLOBAL_TYPE , -1);
   
   l_list[Parameters.SUCCESSFUL_LOGINS_AUDIT_ENABLED] = new BooleanParameter(
         Parameters.SUCCESSFUL_LOGINS_AUDIT_ENABLED,
         "Bridelin.Internal.SuccesfulLoginsAuditEnabled",
         false, GLOBAL_TYPE);
   
   l_list[Parameters.UNSUCCESSFUL_LOGINS_AUDIT_ENABLED] = new BooleanParameter(
         Parameters.UNSUCCESSFUL_LOGINS_AUDIT_ENABLED,
         "Bridelin.Internal.UnsuccesfulLoginsAuditEnabled",
         false, GLOBAL_TYPE);
   
   // UUID.randomUUID runs once, during class initialization, so this default differs on every JVM
   // start and is shared by all callers within one run.
   l_list[Parameters.UNIQUE_INSTALLATION_ID] = new StringParameter(
         Parameters.UNIQUE_INSTALLATION_ID, 
         "Bridelin.Internal.UniqueInstallationId", 
         UUID.randomUUID().toString(), 
         GLOBAL_TYPE);
   
   l_list[Parameters.COOKIE_OPTIN_CONFIRMATION_REQUIRED] = new BooleanParameter(
         Parameters.COOKIE_OPTIN_CONFIRMATION_REQUIRED,
         "Bridelin.WebUI.CookieConfirmationRequired",
         true, GLOBAL_TYPE);
   
   // Bounds are -1 to 24*60*60, which is 86400, with a default of 120. The superuser variant below
   // allows down to -2, one lower.
   l_list[Parameters.DASL_QUERY_TIME_LIMIT] = new IntegerParameter(
           Parameters.DASL_QUERY_TIME_LIMIT,
           "Bridelin.Internal.DaslQueryTimeLimit",
           120, GLOBAL_TYPE, -1, 24*60*60);
   
   l_list[Parameters.DASL_QUERY_TIME_LIMIT_SUPERUSER] = new IntegerParameter(
           Parameters.DASL_QUERY_TIME_LIMIT_SUPERUSER,
           "Bridelin.Internal.DaslQueryTimeLimitSuperuser",
           120, GLOBAL_TYPE, -2, 24*60*60);
   
   l_list[Parameters.LARGE_OPERATIONS_TRACE] = new BooleanParameter(
           Parameters.LARGE_OPERATIONS_TRACE,
           "Bridelin.Log.LargeOperationsTrace",
           false, SERVER_GROUP_TYPE);
   
   l_list[Parameters.XFRAMEOPTIONS_HTTP_HEADER_ENABLED] = new BooleanParameter(
           Parameters.XFRAMEOPTIONS_HTTP_HEADER_ENABLED,
           "Bridelin.WebUI.XframeoptionsHttpHeaderEnabled",
           true, GLOBAL_TYPE);
   
   l_list[Parameters.THUMBNAIL_MEMORY_LIMIT] = new IntegerParameter(
           Parameters.THUMBNAIL_MEMORY_LIMIT,
           "Bridelin.Thumbnail.MemoryLimit",
           100, GLOBAL_TYPE, 0);
   
   l_list[Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY] = new AllowableUnicodeLdapParameter(
           Parameters.LDAP_WEBUI_RESTRICT_SEARCH_GROUPS_SUBQUERY,
           "Bridelin.Ldap.NewWebuiRestrictSearchGroupsSubquery",
           "", GLOBAL_TYPE);
   
   // The default is the string form of TrashRetainReadPermissions.ALL_PREVIOUS, built the same way
   // as TICKET_DEFAULT_PASSWORD_SETTINGS.
   l_list[Parameters.TRASH_RETAIN_READ_PERMISSIONS] = new StringParameter(
           Parameters.TRASH_RETAIN_READ_PERMISSIONS, 
           "Bridelin.Internal.TrashRetainReadPermissions",
           Parameters.TrashRetainReadPermissions.ALL_PREVIOUS.toString(),
           GLOBAL_TYPE);
   
   l_list[Parameters.DIR_SIZE_LOCK_LIMIT] = new IntegerParameter(
           Parameters.DIR_SIZE_LOCK_LIMIT, 
           "Bridelin.Internal.DirSizeLockLimit",
           40000, GLOBAL_TYPE, 0);
   
   l_list[Parameters.EXTERNAL_STORAGE_WATCHDOG_ENABLED] = new BooleanParameter(
           Parameters.EXTERNAL_STORAGE_WATCHDOG_ENABLED,
           "Bridelin.Internal.ExternalStorageWatchdogEnabled",
           true, GLOBAL_TYPE);

   //Search fine tune parameters, recommended for internal use only.
   
   //--------------- BEGIN  Search parameters  ---------------------
   
   l_list[Parameters.THREAD_COUNT_CONTENT_PARSER] = new IntegerParameter(
           Parameters.THREAD_COUNT_CONTENT_PARSER,
           "Bridelin.ThreadCount.ContentParser",
           l_threadDef.getDefaultCountPerServer("T_CONTENT_PARSER"),
           SERVER_GROUP_TYPE,
           l_threadDef.getMinimumRunningThreadsPerServer("T_CONTENT_PARSER"),
           l_threadDef.getMaximumRunningThreadsPerServer("T_CONTENT_PARSER"));
   
   // The content parser takes its count and bounds from the thread definition, but the unorphaner
   // and updater counts are fixed here: default 0 within 0 to 1, per server group.
   l_list[Parameters.THREAD_COUNT_INDEX_UNORPHANER] = new IntegerParameter(
           Parameters.THREAD_COUNT_INDEX_UNORPHANER,
           "Bridelin.ThreadCount.IndexUnorphaner",
           0, SERVER_GROUP_TYPE, 0, 1);
   
   l_list[Parameters.THREAD_COUNT_INDEX_UPDATER] = new IntegerParameter(
           Parameters.THREAD_COUNT_INDEX_UPDATER,
           "Bridelin.ThreadCount.IndexUpdater",
           0, SERVER_GROUP_TYPE, 0, 1);

   // The default is 2000, within 1 to 100000.
   l_list[Parameters.MAXNUMBER_OF_PREPARSED_FILES] = new IntegerParameter(
           Parameters.MAXNUMBER_OF_PREPARSED_FILES,
           "Bridelin.Search.MaxNumberOfPreparsedFiles",
           2000, GLOBAL_TYPE, 1, 100000);

   l_list[Parameters.INDEX_UNORPHANER_BATCH_SIZE] = new IntegerParameter(
           Parameters.INDEX_UNORPHANER_BATCH_SIZE,
           "Bridelin.Search.IndexUnorphanerBatchSize",
           100, GLOBAL_TYPE, 0);
   
   // The unorphaner batch size above has a floor of 0, while this pause has a floor of 1, so the
   // pause setting cannot go below 1.
   l_list[Parameters.INDEX_UNORPHANER_PAUSE_SECS] = new IntegerParameter(
           Parameters.INDEX_UNORPHANER_PAUSE_SECS,
           "Bridelin.Search.IndexUnorphanerPauseSeconds",
           10, GLOBAL_TYPE, 1);
   
   l_list[Parameters.REPORT_ERROR_ON_UNMOUNTED_INDEX] = new BooleanParameter(
           Parameters.REPORT_ERROR_ON_UNMOUNTED_INDEX,
           "Bridelin.Search.ReportCritErrorUnmountedIndex",
           true, GLOBAL_TYPE);
   
   //--------------- END Search parameters  ---------------------
   
   l_list[Parameters.LDAP_AUTHENTICATION_CACHE_SECONDS] = new LongParameter(
           Parameters.LDAP_AUTHENTICATION_CACHE_SECONDS,
           "Bridelin.Ldap.AuthenticationCacheSeconds",
           120, GLOBAL_TYPE);

   l_list[Parameters.ALLOW_OPEN_FILES_IN_DRIVE] = new BooleanParameter(
         Parameters.ALLOW_OPEN_FILES_IN_DRIVE,
         "Bridelin.WebUI.AllowOpenFilesInDrive",
         true, GLOBAL_TYPE);

   //--------------- BEGIN ORACLE TEXT Search parameters  ---------------------   
   l_list[Parameters.INDEXING_ENABLED] = new BooleanParameter(Parameters.INDEXING_ENABLED,
         "Bridelin.Search.Enabled", false, GLOBAL_TYPE);
   
   // A server-group list with an empty default, so each group can carry its own list.
   l_list[Parameters.SEARCH_MANAGED_INDEXES] = new StringArrayParameter(
         Parameters.SEARCH_MANAGED_INDEXES,
         "Bridelin.Search.ManagedIndexes",
         "", SERVER_GROUP_TYPE);

   l_list[Parameters.PARSE_TEMPORARY_LOCATION] =  new StringParameter(
      Parameters.PARSE_TEMPORARY_LOCATION,
      "Bridelin.Search.ParseTemporaryLocation",
      "", GLOBAL_TYPE);   

   l_list[Parameters.INDEX_UNORPHANER_ENABLED] = new BooleanParameter(
        Parameters.INDEX_UNORPHANER_ENABLED,
        "Bridelin.Search.UnorphanerEnabled", true, GLOBAL_TYPE);
   //--------------- END ORACLE TEXT Search parameters  ---------------------

    l_list[Parameters.WORKFLOW_DEFAULT_DUE_IN_DAYS] = new IntegerParameter(
                Parameters.WORKFLOW_DEFAULT_DUE_IN_DAYS,
                "Bridelin.Workflow.DefaultDueInDays",
                5, GLOBAL_TYPE, 0, 3650);
   
    // The default is 200000 with a floor of 0 and no maximum.
    l_list[Parameters.INDEX_QUEUE_ALERT_THRESHOLD] = new IntegerParameter(
            Parameters.INDEX_QUEUE_ALERT_THRESHOLD,
            "Bridelin.Search.IndexQueueAlertThreshold",
            200000, GLOBAL_TYPE, 0);

      // The filled array goes to the final static field. No method in this class writes to it
      // again; the only later writes go to the per-group arrays in the cache.
      return l_list;
   }
}
