/*
 * Routes the server's log messages, each tagged with an integer type, to a single XSSLogger, and
 * uses static switches to decide which types are enabled and when an exception's stack trace is
 * included. A static initializer first builds three type-to-label tables, then creates the one
 * instance, which starts the logger and registers for boot notice. The static log methods turn the
 * type number into a label through those tables and pass the label, location and message to the
 * logger through that instance. After boot, parameter change callbacks refresh the static trace
 * flags from the current server group. They also set, by reflection, the m_bTraceOn switch of each
 * configured custom log class.
 */
package com.bridelin.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.Bootloaded;
import com.bridelin.storageServer.admin.ParameterChangeWatcher;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.admin.ParameterImpl;
import com.bridelin.storageServer.admin.ServerGroupImpl;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.output.XSSLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Acts both as a watcher for parameter changes and as a Bootloaded object; every logging entry
 * point is static, and the single instance exists to own the XSSLogger and receive these
 * callbacks.
 */
public class XSSLog implements ParameterChangeWatcher, Bootloaded
{
    /**
     * Instance field initializers run before the constructor body, so this logger is already
     * assigned when the constructor calls startRunning.
     */
    private XSSLogger m_XSSLogger = XSSLogger.getInstance();

    //
    //  log a trace, info or error message
    //

    /**
     * Log a message to the appropriate log file
     * @param p_iType The type of message to log
     * @param p_strLoc A location where the log message occurred
     * @param p_strMsg The message
     */

    public static void log(int p_iType, String p_strLoc, String p_strMsg)
    {
        // The message is passed straight on; none of the log methods consults isEnabled, so
        // callers that want filtering check it first.
        logMsg(p_iType, p_strLoc, p_strMsg);
    }

    public static void logWithStackTrace( int p_iType, String p_strLoc, String p_strMsg )
    {
        // The exception is never thrown; it is created only so that its recorded stack, the call
        // stack at this point, can be rendered as text.
        LoggingException l_exForLogging = new LoggingException();

        // Example: message "Disk full" becomes "Disk full", a newline, "StackTrace: " and the
        // trace text, all logged as one string.
        String l_message = p_strMsg + "\nStackTrace: " + l_exForLogging.getStackTraceAsString();
        
        logMsg(p_iType, p_strLoc, l_message);        
    }
    
    public static void log(int p_iType, String p_strLoc, String p_strMsg1, String p_strMsg2)    
    {
        // Both strings travel to the logger as one two-element array rather than being
        // concatenated here, so XSSLogger decides how they are joined.
        logMsg(p_iType, p_strLoc, new String [] { p_strMsg1, p_strMsg2 });
    }
    
    /**
     * Log the Exception trace of a throwable
     * @param p_iType The type of message to log.  The full stacktrace will only get printed for 
     * error types or if the associated trace flag is set
     * @param p_strLoc A location where the log message occurred
     * @param p_e The Throwable whose stack trace is to be logged.  
     */  
     
    public static void logException(int p_iType, String p_strLoc, Throwable p_e)
    {
        // An empty custom message is used, so only the location and, when allowed, the stack trace
        // carry information.
        logException(p_iType, p_strLoc, "", p_e);
    }
    
    /**
     * Log the Exception trace of a throwable
     * @param p_type The type of message to log.  The full stacktrace will only get printed for 
     * error types or if the associated trace flag is set
     * @param p_strLoc A location where the log message occurred
     * @param p_strMsg A custom message to accompany the throwable's stacktrace
     * @param p_e The Throwable whose stack trace is to be logged.  
     */
    public static void logException(int p_type, String p_strLoc, String p_strMsg, Throwable p_e)
    {
        // Both stay null unless a stack trace is wanted, and a null trace selects the shorter log
        // call at the end.
        String l_stackTrace = null;
        BridelinException l_xe = null;
        
        // A null throwable is dropped; nothing is logged, not even the accompanying message.
        if( p_e == null )
           return;
        else
        {      
            // Whether a trace is attached depends only on the type: error types always get one,
            // other types follow their trace flag as decided in printStackTraceForType.
            if(printStackTraceForType(p_type)) { 

                //if it's a Bridelin exception, cast it 
                if( p_e instanceof BridelinException ) 
                   l_xe = (BridelinException) p_e;
                
                if( l_xe == null )
                {
                    //if it's not a Bridelin exception, then just get the stack trace
                    
                    l_stackTrace = StringUtil.getExceptionStackTrace(p_e);
                } 
                else
                {
                    //if we haven't yet printed it's stack trace 
                    //print it and set a flag, so this Exception won't print twice
                    
                    if( l_xe.getLogged() == false )  
                    {
                        // Each BridelinException carries a logged flag, so when the same exception
                        // is logged at several levels its trace appears only the first time; later
                        // calls log just the message, with the exception ID in the location.
                        l_stackTrace = l_xe.getStackTraceAsString();
                        l_xe.setLogged( true); 
                    }
                }
            }   

            // Example: an ERROR call with a fresh BridelinException logs the message plus the
            // trace; logging the same exception again with ERROR finds the flag set, leaves the
            // trace null and logs only the message.
            if( l_stackTrace != null )
                XSSLog.log(p_type, getLocationWithExceptionId(p_strLoc, p_e), p_strMsg, l_stackTrace);  
            else
                XSSLog.log(p_type, getLocationWithExceptionId(p_strLoc, p_e), p_strMsg);  
        }
    }
    
    /**
      * Takes a parameter values and turns it into a map (key == class, value == boolean).
      */
     public static Map<String,Boolean> parseCustomLogListToHashtable(String[] p_list)
     {
        // Each entry must read name=value; an entry with no '=' makes the second nextToken throw
        // NoSuchElementException. Only the exact text true gives TRUE; anything else gives FALSE,
        // and a repeated name keeps its last value. Example: {"a.B=true", "c.D=TRUE"} maps a.B to
        // TRUE and c.D to FALSE.
        Map<String,Boolean> l_hashtable = new Hashtable<String,Boolean>();
        
        for(int i = 0; i < p_list.length; i++)
        {
            StringTokenizer l_pairTokens = new StringTokenizer(p_list[i], "=");
            String l_name = l_pairTokens.nextToken();
            String l_booleanString = l_pairTokens.nextToken();
            Boolean l_booleanObject = l_booleanString.equals("true") ? Boolean.TRUE : Boolean.FALSE;
            l_hashtable.put(l_name,l_booleanObject);
        }
        
        return l_hashtable;
     }
    
    /**
     * Return true if auxlog messages of the specified type will
     * be displayed, false otherwise
     * @param p_iType The type of message to check
     */
    public static boolean isEnabled(int p_iType) 
    {
        // Every listed error type is always enabled, every listed info type shares the single
        // m_bInfo switch, and each trace type has its own flag. CUSTOM_TRACE, DASL_TRACE and any
        // number not listed give false. Example: isEnabled(11) is STORAGE_TRACE and returns
        // m_bStorageTrace.
        switch (p_iType)
        {
            case ERROR:
            case LOCK_ERROR:
            case EVENT_ERROR:
            case PROPERTY_ERROR:
            case STORAGE_ERROR:
            case JDBC_CONN_POOL_ERROR:
            case FILE_SYS_ENTRY_ERROR:
            case CUSTOM_ERROR:
            case BRIDELIN_USER_ERROR:
            case BRIDELIN_SESSION_ERROR:
            case WEBDAV_ERROR:
            case SQL_REQ_ERROR:
            case ADMIN_ERROR:
            case DASL_ERROR:
            case NOTIFICATION_ERROR:
            case VIRUSSCAN_ERROR:
            case WORKFLOW_ERROR:
            case SEARCH_ERROR:
            case QUICK_VIEW_ERROR:
                return true;
            case INFO:                
            case LOCK_INFO:
            case EVENT_INFO:
            case PROPERTY_INFO:
            case STORAGE_INFO:
            case JDBC_CONN_POOL_INFO:
            case FILE_SYS_ENTRY_INFO:
            case CUSTOM_INFO:
            case BRIDELIN_USER_INFO:
            case BRIDELIN_SESSION_INFO:
            case SQL_REQ_INFO:            
            case WEBDAV_INFO:
            case ADMIN_INFO:
            case DASL_INFO:
            case VIRUSSCAN_INFO:
            case NOTIFICATION_INFO:
            case WORKFLOW_INFO:
                return m_bInfo;             
            case LOCK_TRACE:
                return m_bLockTrace;
            case EVENT_TRACE:
                return m_bEventTrace;
            case PROPERTY_TRACE:
                return m_bPropertyTrace;
            case STORAGE_TRACE:
                return m_bStorageTrace;
            case FILE_SYS_ENTRY_TRACE:
                return m_bFileSysEntryTrace;
            case BRIDELIN_USER_TRACE:
                return m_bBridelinUserTrace;
            case BRIDELIN_SESSION_TRACE:
                return m_bBridelinSessionTrace;
            case JDBC_CONN_POOL_TRACE:
                return m_bJdbcConnPoolTrace;
            case SQL_REQ_TRACE:
                return m_bSqlReqTrace;
            case WEBDAV_TRACE:
                return m_bWebDavTrace;
            case ADMIN_TRACE:
                return m_bAdminTrace;
            case MISC_TRACE:
                return m_bMiscTrace;
            case NOTIFICATION_TRACE:
                return m_bNotificationTrace;
            case VIRUSSCAN_TRACE:
                return m_bVirusScanTrace;
            case SEARCH_TRACE:
                return m_bSearchTrace;
            case WORKFLOW_TRACE:
                return m_bWorkflowTrace; 
            case QUICK_VIEW_TRACE:
                return m_bQuickViewTrace;
            case LARGE_OPERATION_TRACE:
                return m_bLargeOperationsTrace;
            case CUSTOM_TRACE:
            case DASL_TRACE:                
                return false;
            default:
                return false;
        }
    }
        
    public static XSSLog getInstance() 
    {
        // m_singleton is assigned at the end of the static initializer, so a call reached on the
        // same thread while that initializer is still running sees null, and the exception is
        // thrown instead of returning null.
        if( m_singleton == null )
        {
            throw new NullPointerException("probable circular dependency");
        }
        return m_singleton;
    }


    public static void registerThreadForLogging( String p_predefinedName )
    {
        // Goes through getInstance, so a call made before the singleton exists fails with that
        // explicit exception; the per-thread name handling itself is done by XSSLogger.
        getInstance().m_XSSLogger.registerThreadForLogging(p_predefinedName);
    }

    /**
     * Implementation of ParameterChangeWatcher
     */
    public synchronized void parameterHasChanged( ParameterImpl p_parm, String p_formerValue )
    {
        // Three cases are chosen by the identity of the changed parameter. Either ParameterMaster
        // custom log parameter reloads custom tracing with the default value of
        // CUSTOM_LOG_TRACE_ONS. The current server group's CUSTOM_LOG_TRACE_ONS reloads it with
        // that group's own value. Any other parameter rereads every built-in switch from the
        // server group.
        boolean l_reloadCustomLogging = false;
        String[] l_customLogTraceOns = null;
        
        // Comparison is by reference, so the parameter passed in must be the very instance held by
        // ParameterMaster or by the server group.
        if( ( p_parm == ParameterMaster.CUSTOM_LOG_CLASSES ) || 
            ( p_parm == ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS ) )
        {
            l_reloadCustomLogging = true;
            l_customLogTraceOns = ParameterData.getDefaultStringArrayValue(Parameters.CUSTOM_LOG_TRACE_ONS);
        }
        else
        {
            // The cast requires the current server group to be a ServerGroupImpl, whose public
            // parameter fields are compared and read below.
            ServerGroupImpl l_sg = (ServerGroupImpl)ServerGroup.getCurrentServerGroup( );
            if ( p_parm == l_sg.CUSTOM_LOG_TRACE_ONS )
            {
                l_reloadCustomLogging = true;
                l_customLogTraceOns = l_sg.CUSTOM_LOG_TRACE_ONS.getArrayValue();
            }
            else
            {        
                // All built-in flags are reread together, whichever non-custom parameter changed,
                // so after any such change every flag matches the server group.
                m_bInfo = l_sg.LOG_INFO.getBooleanValue( );
                m_bSqlReqTrace = l_sg.LOG_SQL_TRACE.getBooleanValue( );
                m_bLockTrace = l_sg.LOG_LOCK_TRACE.getBooleanValue( );
                m_bEventTrace = l_sg.LOG_EVENT_TRACE.getBooleanValue( );
                m_bPropertyTrace = l_sg.LOG_PROPERTY_TRACE.getBooleanValue( );
                m_bStorageTrace = l_sg.LOG_STORAGE_TRACE.getBooleanValue( );
                m_bJdbcConnPoolTrace = l_sg.LOG_CONNECTION_POOL_TRACE.getBooleanValue( );
                m_bFileSysEntryTrace = l_sg.LOG_FILESYSTEM_ENTRY_TRACE.getBooleanValue( );
                m_bBridelinUserTrace = l_sg.LOG_BRIDELIN_USER_TRACE.getBooleanValue( );
                m_bBridelinSessionTrace = l_sg.LOG_BRIDELIN_SESSION_TRACE.getBooleanValue( );
                m_bWebDavTrace = l_sg.LOG_WEBDAV_TRACE.getBooleanValue( );
                m_bMiscTrace = l_sg.LOG_MISC_TRACE.getBooleanValue( );
                m_bAdminTrace = l_sg.LOG_ADMIN_TRACE.getBooleanValue( );
                m_bVirusScanTrace = l_sg.LOG_VIRUSSCAN_TRACE.getBooleanValue( );
                m_bNotificationTrace = l_sg.LOG_SUBSCRIPTIONS_TRACE.getBooleanValue();
                m_bSearchTrace = l_sg.LOG_SEARCH_TRACE.getBooleanValue();
                m_bWorkflowTrace = l_sg.LOG_WORKFLOW_TRACE.getBooleanValue();
                m_bLargeOperationsTrace = l_sg.LARGE_OPERATIONS_TRACE.getBooleanValue();
                m_bQuickViewTrace = l_sg.LOG_QUICKVIEW_TRACE.getBooleanValue();
            }
        }
        // Both reload paths read the class list and the defaults as they stand now in
        // ParameterMaster, so the merge uses current values even when only one of them changed.
        if ( l_reloadCustomLogging == true ) 
        {
            parseCustomLogTraceOns(ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue(),
                                    ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue(),
                                    l_customLogTraceOns);                
        }
    }
    
    public void notifySystemIsBooted()
    {
        // Registers for changes to the two ParameterMaster parameters, then applies the custom
        // trace settings once with the default CUSTOM_LOG_TRACE_ONS values, so custom log classes
        // start from the configured defaults before any change arrives.
        ParameterMaster.CUSTOM_LOG_CLASSES.registerParameterChangeWatcher(this);
        ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.registerParameterChangeWatcher(this);
        parseCustomLogTraceOns(ParameterMaster.CUSTOM_LOG_CLASSES.getArrayValue(),
                                ParameterMaster.DEFAULT_CUSTOM_LOG_TRACE_ONS.getArrayValue(),
                                ParameterData.getDefaultStringArrayValue(Parameters.CUSTOM_LOG_TRACE_ONS));
    }
    
    //--------------------- private instance ------------------------

    private XSSLog()
    {
        // Starts the shared logger before any message can be sent, then registers this instance
        // with BootloadManager as a Bootloaded object; the custom trace setup waits for
        // notifySystemIsBooted.
        m_XSSLogger.startRunning();
        BootloadManager.registerBootloadedInstance(this); 
    }


    /**
     * Example: location "Store.save" with a BridelinException whose ID is 42 becomes "Store.save
     * (42) ", trailing space included; any other throwable leaves the location unchanged.
     */
    private static String getLocationWithExceptionId(String p_strLoc, Throwable p_e)
    {
        if( p_e instanceof BridelinException )
            return (p_strLoc + " (" + ((BridelinException) p_e).getExceptionID() + ") ");
        else
            return p_strLoc;
    }

    private static void logMsg(int p_strType, String p_strLoc, Object p_mesg)
    {
        // Uses m_singleton directly, without the check in getInstance; the type number becomes its
        // label here, and an unknown type gives an empty label.
        m_singleton.m_XSSLogger.log(getTypeString(p_strType), p_strLoc, p_mesg);
    }
    
    /** This will take a list of classes, and a list of trace on instructions and apply the trace 
     * on instructions to those classes.
     */
    private static void parseCustomLogTraceOns (String[] p_classes, String[] p_defaultCustomLogTraceOns, String[] p_customLogTraceOns)
    {
        // Values are layered: the defaults come first, then the specific list on top, so a class
        // named in both takes the specific value. Example: defaults a.B=false, c.D=true with
        // specific a.B=true give a.B TRUE and c.D TRUE.
        Map<String,Boolean> l_defaultValues = parseCustomLogListToHashtable(p_defaultCustomLogTraceOns);
        Map<String,Boolean> l_values = parseCustomLogListToHashtable(p_customLogTraceOns);
        Map<String,Boolean> l_sgValues = combineCustomLogHashtables(l_defaultValues,l_values);
       
       List<String> l_badClassesList = new ArrayList<String>();
       
       // Set the m_bTraceOn field of each listed class
       for(int i = 0; i < p_classes.length; i++)
       {
           Class l_logClass;
           try
           {
               // The name is trimmed for Class.forName only; the map lookup below uses the list
               // entry as given.
               String l_className = p_classes[i].trim();
               l_logClass = Class.forName(l_className);
               
               // getField finds only public fields, inherited ones included; classes such as
               // XSSLogConnectionTrace declare a public static boolean m_bTraceOn for this. The
               // null target passed to setBoolean is accepted because that field is static.
               Field l_traceOnField = l_logClass.getField("m_bTraceOn");
               Boolean l_booleanObject = l_sgValues.get(p_classes[i]);
               
               // A class with no entry in either list keeps whatever value its flag already has.
               if (l_booleanObject != null)
               {
                   boolean l_booleanValue = l_booleanObject.booleanValue();
                   l_traceOnField.setBoolean(null,l_booleanValue);    
               }

           }
           catch (ClassNotFoundException p_cnfe)
           {
               // Failures are collected rather than thrown, so one bad name does not stop the
               // remaining classes from being configured.
               l_badClassesList.add(p_classes[i] + " could not be found in the classpath.");
           }
           catch (NoSuchFieldException p_nsfe)
           {
               l_badClassesList.add(p_classes[i] + " is not a valid CustomLog class.");
           }
           catch (IllegalAccessException p_iae)
           {
               l_badClassesList.add(p_classes[i] + " is not a valid CustomLog class.");
           }
         }
       if (!l_badClassesList.isEmpty())
       {
           // The report starts with a heading and a line separator, and every collected problem is
           // then preceded by another separator, putting each on its own line.
           String l_internalExceptionString = "The following problems occurred:";
           l_internalExceptionString += System.getProperty("line.separator");
           for (int i = 0; i < l_badClassesList.size(); i++)
           {
               if (i >= 0)
               {
                   l_internalExceptionString += System.getProperty("line.separator");
               }
               l_internalExceptionString += l_badClassesList.get(i); 
           }
           // Problems are reported only when info messages are enabled, and then as ADMIN_INFO;
           // otherwise nothing is logged.
           if( m_bInfo )
           {
               XSSLog.log(XSSLog.ADMIN_INFO,"XSSLog:369","Some logging parameters could not be interpreted.", l_internalExceptionString);
           }
       }
    }
    
   private static Map<String,Boolean> combineCustomLogHashtables(Map<String,Boolean> p_defaultVals, Map<String,Boolean> p_otherVals)
   {        
       // Copies every non-null entry of the second map into the first, overwriting defaults, and
       // returns that same first map, so the map passed as defaults is changed in place.
       Iterator<String> l_others = p_otherVals.keySet().iterator();
       
       while(l_others.hasNext()) 
       {
           String l_className = l_others.next();
           Boolean l_value = p_otherVals.get(l_className);
           
           if (l_value != null)
           {
               p_defaultVals.put(l_className,l_value);
           }
        }
       return p_defaultVals;
   }
    
    private static boolean printStackTraceForType(int p_type) 
    {
        // Error types always get a trace, and trace types get one when enabled; each area's INFO
        // type is tied to that area's trace flag, not to m_bInfo. Example: WEBDAV_INFO (30)
        // follows m_bWebDavTrace, while INFO, CUSTOM_INFO, DASL_INFO and unknown types get none.
        if(isError(p_type) )
            return true;
        else if(isTrace(p_type))
            return(isEnabled(p_type));
        else if(p_type == LOCK_INFO)
            return m_bLockTrace;
        else if(p_type == EVENT_INFO)
            return m_bEventTrace;
        else if(p_type == PROPERTY_INFO) 
            return m_bPropertyTrace;
        else if(p_type == STORAGE_INFO) 
            return m_bStorageTrace;
        else if(p_type == JDBC_CONN_POOL_INFO) 
            return m_bJdbcConnPoolTrace;
        else if(p_type == FILE_SYS_ENTRY_INFO) 
            return m_bFileSysEntryTrace;
        else if(p_type == BRIDELIN_USER_INFO) 
            return m_bBridelinUserTrace;
        else if(p_type == BRIDELIN_SESSION_INFO) 
            return m_bBridelinSessionTrace;
        else if(p_type == WEBDAV_INFO) 
            return m_bWebDavTrace;
        else if(p_type == SQL_REQ_INFO) 
            return m_bSqlReqTrace;        
        else if(p_type == ADMIN_INFO) 
            return m_bAdminTrace;
        else if(p_type == NOTIFICATION_INFO) 
            return m_bNotificationTrace;
        else if(p_type == VIRUSSCAN_INFO) 
            return m_bVirusScanTrace;
        else if(p_type == SEARCH_INFO)
            return m_bSearchTrace;
        else if(p_type == WORKFLOW_INFO)
            return m_bWorkflowTrace;
        else 
            return false;
    }

    private static boolean isTrace( int p_type ) 
    {
        // The category of a type is decided only by which label table holds it, so isTrace, isInfo
        // and isError depend on the three load methods below.
        return m_traceLookup.containsKey(p_type);
    }

    private static boolean isInfo( int p_type ) 
    {
        return m_infoLookup.containsKey(p_type);
    }

    private static boolean isError( int p_type )
    {
        return m_errorLookup.containsKey(p_type);
    }

    private static String getTypeString( int p_type )
    {
        // Checks the trace table, then info, then error; the tables share no keys, so the order
        // does not change the result. Example: 37 (ADMIN_ERROR) gives "Error BridelinAdmin", and
        // 99 gives an empty string.
        if( isTrace( p_type ) ) return (String)m_traceLookup.get(p_type);

        if( isInfo( p_type ) ) return (String)m_infoLookup.get(p_type);

        if( isError( p_type ) ) return (String)m_errorLookup.get(p_type);

        return "";
    }

    private static IntHashtable<String> loadTraceHash()
    {
        // The CUSTOM_TRACE label is the bare word Trace, with no area name; the info and error
        // tables do the same for their CUSTOM types.
        IntHashtable<String> l_hash = new IntHashtable<String>(16);
        l_hash.put( LOCK_TRACE, "Trace Lock" );
        l_hash.put( EVENT_TRACE, "Trace Event" );
        l_hash.put( PROPERTY_TRACE, "Trace Property" );
        l_hash.put( STORAGE_TRACE, "Trace ExternStore" );
        l_hash.put( JDBC_CONN_POOL_TRACE, "Trace JdbcConnPool" );
        l_hash.put( FILE_SYS_ENTRY_TRACE, "Trace FileSysEntry" );
        l_hash.put( CUSTOM_TRACE, "Trace" );
        l_hash.put( BRIDELIN_USER_TRACE, "Trace BridelinUser" );
        l_hash.put( BRIDELIN_SESSION_TRACE, "Trace BridelinSession" );
        l_hash.put( WEBDAV_TRACE, "Trace WebDav" );
        l_hash.put( SQL_REQ_TRACE, "Trace SqlReq" );
        l_hash.put( ADMIN_TRACE, "Trace BridelinAdmin" );
        l_hash.put( MISC_TRACE, "Trace Misc" );
        l_hash.put( DASL_TRACE, "Trace DASL" );
        l_hash.put( NOTIFICATION_TRACE, "Trace Notification");
        l_hash.put( VIRUSSCAN_TRACE, "Trace VirusScan");
        l_hash.put( SEARCH_TRACE, "Trace Search");
        l_hash.put( WORKFLOW_TRACE, "Trace Workflow");
        l_hash.put( QUICK_VIEW_TRACE, "Trace QuickView");
        l_hash.put( LARGE_OPERATION_TRACE, "Trace LargeOperation");
        
        return l_hash;
    }

    private static IntHashtable<String> loadInfoHash()
    {
        IntHashtable<String>l_hash = new IntHashtable<String>(16);
        l_hash.put( INFO, "Info" );
        l_hash.put( LOCK_INFO, "Info Lock" );
        l_hash.put( EVENT_INFO, "Info Event" );
        l_hash.put( PROPERTY_INFO, "Info Property" );
        l_hash.put( STORAGE_INFO, "Info ExternStore" );
        l_hash.put( JDBC_CONN_POOL_INFO, "Info JdbcConnPool" );
        l_hash.put( FILE_SYS_ENTRY_INFO, "Info FileSysEntry" );
        l_hash.put( CUSTOM_INFO, "Info" );
        l_hash.put( BRIDELIN_USER_INFO, "Info BridelinUser" );
        l_hash.put( BRIDELIN_SESSION_INFO, "Info BridelinSession" );
        l_hash.put( WEBDAV_INFO, "Info WebDav" );
        l_hash.put( SQL_REQ_INFO, "Info SqlReq" );
        l_hash.put( ADMIN_INFO, "Info BridelinAdmin" );
        l_hash.put( DASL_INFO, "Info DASL" );
        l_hash.put( NOTIFICATION_INFO, "Info Notification");
        l_hash.put( VIRUSSCAN_INFO, "Info VirusScan");
        l_hash.put( SEARCH_INFO, "Info Search");      
        l_hash.put( WORKFLOW_INFO, "Info Workflow"); 
        
        return l_hash;
    }

    private static IntHashtable<String> loadErrorHash()
    {
        IntHashtable<String>l_hash = new IntHashtable<String>(16);
        l_hash.put( ERROR, "Error" );
        l_hash.put( LOCK_ERROR, "Error Lock" );
        l_hash.put( EVENT_ERROR, "Error Event" );
        l_hash.put( PROPERTY_ERROR, "Error Property" );
        l_hash.put( STORAGE_ERROR, "Error ExternStore" );
        l_hash.put( JDBC_CONN_POOL_ERROR, "Error JdbcConnPool" );
        l_hash.put( FILE_SYS_ENTRY_ERROR, "Error FileSysEntry" );
        l_hash.put( CUSTOM_ERROR, "Error" );
        l_hash.put( BRIDELIN_USER_ERROR, "Error BridelinUser" );
        l_hash.put( BRIDELIN_SESSION_ERROR, "Error BridelinSession" );
        l_hash.put( WEBDAV_ERROR, "Error WebDav" );
        l_hash.put( SQL_REQ_ERROR, "Error SqlReq" );
        l_hash.put( ADMIN_ERROR, "Error BridelinAdmin" );
        l_hash.put( DASL_ERROR, "Error DASL" );
        l_hash.put( NOTIFICATION_ERROR, "Error Notification");
        l_hash.put( VIRUSSCAN_ERROR, "Error VirusScan");
        l_hash.put( SEARCH_ERROR, "Error Search");  
        l_hash.put( WORKFLOW_ERROR, "Error Workflow");
        l_hash.put( QUICK_VIEW_ERROR, "Error QuickView");

        return l_hash;
    }

    /**
     * Static fields initialize in textual order, before the static block below creates the
     * singleton, so these tables exist before any message can be logged; they are raw
     * IntHashtables, hence the casts in getTypeString.
     */
    private static IntHashtable m_traceLookup = loadTraceHash();
    private static IntHashtable m_infoLookup = loadInfoHash();
    private static IntHashtable m_errorLookup = loadErrorHash();

    // log types
    public static final int ERROR = 0;
    /**
     * Types come in TRACE, INFO, ERROR triples per area, numbered consecutively; the exceptions
     * are plain ERROR and INFO, the lone MISC_TRACE and LARGE_OPERATION_TRACE, and QUICK_VIEW,
     * which has no INFO. Values must stay distinct, since isEnabled uses them as switch labels and
     * the label tables key on them.
     */
    public static final int INFO  = 1;
    public static final int LOCK_TRACE  = 2;
    public static final int LOCK_INFO   = 3;
    public static final int LOCK_ERROR  = 4;
    public static final int EVENT_TRACE  = 5;
    public static final int EVENT_INFO   = 6;
    public static final int EVENT_ERROR  = 7;
    public static final int PROPERTY_TRACE  = 8;
    public static final int PROPERTY_INFO   = 9;
    public static final int PROPERTY_ERROR  = 10;
    public static final int STORAGE_TRACE  = 11;
    public static final int STORAGE_INFO   = 12;
    public static final int STORAGE_ERROR  = 13;
    public static final int JDBC_CONN_POOL_TRACE = 14;
    public static final int JDBC_CONN_POOL_INFO = 15;
    public static final int JDBC_CONN_POOL_ERROR = 16;
    public static final int FILE_SYS_ENTRY_TRACE = 17;
    public static final int FILE_SYS_ENTRY_INFO = 18;
    public static final int FILE_SYS_ENTRY_ERROR = 19;
    public static final int CUSTOM_TRACE = 20;
    public static final int CUSTOM_INFO = 21;
    public static final int CUSTOM_ERROR = 22;
    public static final int BRIDELIN_USER_TRACE = 23;
    public static final int BRIDELIN_USER_INFO = 24;
    public static final int BRIDELIN_USER_ERROR = 25;
    public static final int BRIDELIN_SESSION_TRACE = 26;
    public static final int BRIDELIN_SESSION_INFO = 27;
    public static final int BRIDELIN_SESSION_ERROR = 28;
    public static final int WEBDAV_TRACE = 29;
    public static final int WEBDAV_INFO = 30;
    public static final int WEBDAV_ERROR = 31;
    public static final int SQL_REQ_TRACE = 32;
    public static final int SQL_REQ_INFO = 33;
    public static final int SQL_REQ_ERROR = 34;    
    public static final int ADMIN_TRACE = 35;
    public static final int ADMIN_INFO = 36;
    public static final int ADMIN_ERROR = 37;
    public static final int MISC_TRACE = 38;
    public static final int DASL_TRACE = 39;
    public static final int DASL_INFO = 40;
    public static final int DASL_ERROR = 41;
    public static final int NOTIFICATION_TRACE = 42;
    public static final int NOTIFICATION_INFO = 43;
    public static final int NOTIFICATION_ERROR = 44;
    public static final int VIRUSSCAN_TRACE = 45;
    public static final int VIRUSSCAN_INFO = 46;
    public static final int VIRUSSCAN_ERROR = 47;
    public static final int SEARCH_TRACE = 48;
    public static final int SEARCH_INFO = 49;
    public static final int SEARCH_ERROR = 50;
    public static final int WORKFLOW_TRACE = 51;
    public static final int WORKFLOW_INFO = 52;
    public static final int WORKFLOW_ERROR = 53;
    public static final int LARGE_OPERATION_TRACE = 54;
    public static final int QUICK_VIEW_TRACE = 55;
    public static final int QUICK_VIEW_ERROR = 56;

    // log trace settings
    public static boolean m_bInfo = false;
    /**
     * These flags, with m_bInfo above, all start false and are rewritten together by
     * parameterHasChanged; being public and static, they can also be read or set directly by other
     * code.
     */
    public static boolean m_bSqlReqTrace = false;
    public static boolean m_bLockTrace = false;
    public static boolean m_bEventTrace = false;
    public static boolean m_bPropertyTrace = false;
    public static boolean m_bStorageTrace = false;
    public static boolean m_bJdbcConnPoolTrace = false;
    public static boolean m_bFileSysEntryTrace = false;
    public static boolean m_bBridelinUserTrace = false;
    public static boolean m_bBridelinSessionTrace = false;
    public static boolean m_bWebDavTrace = false;
    public static boolean m_bMiscTrace = false;
    public static boolean m_bAdminTrace = false;
    public static boolean m_bNotificationTrace = false;
    public static boolean m_bVirusScanTrace = false;
    public static boolean m_bSearchTrace = false;
    public static boolean m_bWorkflowTrace = false;
    public static boolean m_bLargeOperationsTrace = false;
    public static boolean m_bQuickViewTrace = false;

    /**
     * Assigned once in the static block; no code shown here reassigns it.
     */
    private static XSSLog m_singleton;

    /**
     * Runs after all the field initializers above, so the lookup tables and flags are in place
     * when the constructor starts the logger; the class's identifier string is recorded with
     * ClassVersionCache first.
     */
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/XSSLog.java#73 $");
        m_singleton = new XSSLog();
    }
    
    /**
     * Used only by logWithStackTrace to capture the current call stack; getStackTraceAsString is
     * inherited from BridelinException.
     */
    private static class LoggingException extends BridelinException
    {
    }    
}
