package com.bridelin.storageServer.admin.api;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper methods for displaying data of an abstract task.
 */
public class TaskDisplayUtil
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/api/TaskDisplayUtil.java#6 $");
    }

    /**
     * Translation of operation type to i18n strings.
     *
     * @param p_operationType operation type from LogicalServerTask
     * @param p_languageCode  language of the admin message bundle
     * @return String representing logical operation i18n value
     */
    public static String translateLogicalOperationCode(int p_operationType, String p_languageCode)
    {
        // Each public method resolves its own bundle, so callers only pass the language code. A
        // blank code falls back to English.
        MessageBundle l_adminBundle = getMessageBundle(p_languageCode);

        String l_operationDisplayName = null;
        // Codes 9, 10, 11 and any code outside this list fall through to the default, the
        // unknown-operation text.
        switch (p_operationType)
        {
            case 1:
                l_operationDisplayName = "XM_TM_OP_MOVE";
                break;
            case 2:
            {
                // From here on, each case stores only the message key. The single lookup after the
                // switch turns it into display text.
                l_operationDisplayName = "XM_TM_OP_COPY";
                break;
            }
            case 3:
            {
                l_operationDisplayName = "XM_TM_OP_DELETE";
                break;
            }
            case 4:
            {
                l_operationDisplayName = "XM_TM_OP_LOCK";
                break;
            }
            case 5:
            {
                l_operationDisplayName = "XM_TM_OP_UNLOCK";
                break;
            }
            case 6:
            {
                l_operationDisplayName = "XM_TM_OP_ACE_CHANGE";
                break;
            }
            case 7:
            {
                l_operationDisplayName = "XM_TM_OP_DOWNLOAD";
                break;
            }
            case 8:
            {
                l_operationDisplayName = "XM_TM_OP_SEARCH";
                break;
            }
            case 12:
            {
                l_operationDisplayName = "XM_TM_OP_WEBDAV_PUT";
                break;
            }
            case 13:
            {
                l_operationDisplayName = "XM_TM_OP_TRASH_PRUNING";
                break;
            }
            case 14:
            {
                l_operationDisplayName = "XM_TM_OP_BACKGROUND";
                break;
            }
            case 15:
            {
                l_operationDisplayName = "XM_TM_OP_CREATE";
                break;
            }
            default:
            {
                l_operationDisplayName = "XM_TM_OP_UNKNOWN";
                break;
            }
        }
        //return value is looked up from properties
        return l_adminBundle.getString(l_operationDisplayName);
    }

    /**
     * Help method for displaying warning message for user with superuser permissions
     *
     * @param p_task         task to display info about
     * @param p_languageCode language of the admin message bundle
     * @return String with info about superuser or empty string
     * @throws BridelinException
     */
    public static String getIsSuperuserStringIfApplicable(LogicalServerTask p_task, String p_languageCode) throws BridelinException
    {
        MessageBundle l_adminBundle = getMessageBundle(p_languageCode);
        if (p_task.hasSuperuserPermissions())
        {
            // The leading space lets callers append this directly after an owner name, as in "name
            // (superuser text)". A task without superuser permissions adds nothing.
            return " (" + l_adminBundle.getString("XM_TM_USER_IS_SUPERUSER") + ")";
        }
        return "";
    }

    /**
     * Help method to display values of LogicalServerTask.
     *
     * @param p_taskToPrint  task to display
     * @param p_languageCode language of the admin message bundle
     * @return Map from pairs <Label text, value>, empty if the task data is not consistent.
     * @throws BridelinException
     */
    public static Map<String, String> getTaskValuesToDisplay(LogicalServerTask p_taskToPrint, String p_languageCode) throws BridelinException
    {
        MessageBundle l_adminBundle = getMessageBundle(p_languageCode);
        // A LinkedHashMap keeps insertion order, so the rows appear in the order of the put calls
        // below. Two labels that resolve to the same text overwrite each other, and the row keeps
        // its first position.
        Map<String, String> l_taskDetails = new LinkedHashMap<String, String>();

        final LogicalServerTask l_task = p_taskToPrint;
        // Values are HTML-escaped because the map is rendered as markup. Labels and YES/NO texts
        // come from the bundle and are put unescaped.
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_TASK_ID"), ServletUtil.makeHtmlSafe(l_task.getTaskId()));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_OPERATION_TYPE"),
                          ServletUtil.makeHtmlSafe(translateLogicalOperationCode(l_task.getOperationType(), p_languageCode)));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CONTEXT_LOCATION"),
                          ServletUtil.makeHtmlSafe(l_task.getDetailTaskData().getContextCreationLocation()));

        if (l_task.isRunning())
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_RUNNING"), l_adminBundle.getString("YES"));
        } else
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_RUNNING"), l_adminBundle.getString("NO"));
        }

        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_START_TIME"),
                          ServletUtil.makeHtmlSafe(getDurationForDisplay(l_task.getStartTime(), l_task.getFinishTime(), p_languageCode)));

        // The owner name and the superuser suffix are joined first and then escaped together.
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_TASK_OWNER"),
                          ServletUtil.makeHtmlSafe(getTaskOwnerDisplayName(l_task, p_languageCode) + getIsSuperuserStringIfApplicable(l_task, p_languageCode)));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_THREAD_NAME"), ServletUtil.makeHtmlSafe(l_task.getThreadName()));


        // Without a server, the servers row is omitted completely.
        if (l_task.getServer() != null)
        {
            // Shows the task's server, then the server building this page. The extra label is
            // appended when this process is not a server instance.
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_SERVERS"),
                              ServletUtil.makeHtmlSafe((l_task.getServer().getIpAddress() + ":" + l_task.getServer().getPort() + " / " + ParameterMaster.getServerIPAddress() + ":" + ParameterMaster.getServerInternalAdminPort()) +
                                                       (ParameterMaster.SERVER_INSTANCE ? "" : " " + l_adminBundle.getString("XM_TM_COL_IS_APIRUN"))));
        }
        //times
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CURR_TIMES"),
                          ServletUtil.makeHtmlSafe(printTimestamp(l_task.getDetailTaskData().getSnapshotTime(), l_adminBundle) + " / " + printTimestamp(new Timestamp(System.currentTimeMillis()), l_adminBundle)));
        // A null start or finish time prints the bundle's "not available" text.
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_BEGIN_TIME"), ServletUtil.makeHtmlSafe(printTimestamp(l_task.getStartTime(), l_adminBundle)));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_FINISH_TIME"), ServletUtil.makeHtmlSafe(printTimestamp(l_task.getFinishTime(), l_adminBundle)));
        //add multi-tx indicator.
        if (l_task.isMultiTransaction())
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_MULTI_TRANSACTION"), l_adminBundle.getString("YES"));
        else
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_MULTI_TRANSACTION"), l_adminBundle.getString("NO"));
        // Details data
        String l_currentQuery = l_task.getDetailTaskData().getCurrentlyExecutedQuery();
        // Query and query duration are shown only together, and only when the query text is not
        // blank.
        if (StringUtils.isNotBlank(l_currentQuery))
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CURRENT_QUERY"), ServletUtil.makeHtmlSafe(l_currentQuery));
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CURRENT_QUERY_DURATION"), ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getCurrentlyExecutedQueryDuration())));
        }
        String l_stacktrace = l_task.getDetailTaskData().getCurrentStacktrace();
        if (StringUtils.isNotBlank(l_stacktrace))
        {
            // The text is escaped before the pre tags are added, so the tags stay markup. The
            // result is put without a second escaping.
            l_stacktrace = "<pre>" + ServletUtil.makeHtmlSafe(l_stacktrace) + "</pre>";
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CURRENT_STACKTRACE"), l_stacktrace);
        }
        // Reuses the same variable for the first SQL stack trace. The null test comes before the
        // blank test.
        if ((l_stacktrace = l_task.getDetailTaskData().getFirstSqlStacktrace()) != null && StringUtils.isNotBlank(l_stacktrace))
        {
            l_stacktrace = "<pre>" + ServletUtil.makeHtmlSafe(l_stacktrace) + "</pre>";
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_FIRST_SQL_STACKTRACE"), l_stacktrace);
        }

        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_NUM_TRANSACTION"),
                          ServletUtil.makeHtmlSafe(Integer.toString(l_task.getDetailTaskData().getNumberOfTransactions())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_NUM_QUERIES"),
                          ServletUtil.makeHtmlSafe(Integer.toString(l_task.getDetailTaskData().getNumberOfSqlQueries())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CURRENT_TRANS_DUR"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getCurrentTransactionDuration())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_LONGEST_TRANS"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getLongestTransactionDuration())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_LONGEST_QUERY"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getLongestQueryDuration())));
        // Zero transactions is reported as still running. The commit or rollback flag is read only
        // once at least one transaction exists.
        if (l_task.getDetailTaskData().getNumberOfTransactions() == 0)
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_COMMIT_STATUS"), l_adminBundle.getString("XM_TM_COL_COMMIT_RUNNING"));
        } else if (l_task.getDetailTaskData().wasLastTransactionCommitted())
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_COMMIT_STATUS"), l_adminBundle.getString("XM_TM_COL_COMMIT_COMMIT"));
        } else
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_COMMIT_STATUS"), l_adminBundle.getString("XM_TM_COL_COMMIT_ROLLBACK"));
        }

        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_READ_CACHE_SIZE"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getReadFileCacheSize())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_READ_MAX_CACHE_SIZE"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getReadFileCacheMaxSize())));
        l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CONTEXT_HOLDER_COUNT"),
                          ServletUtil.makeHtmlSafe(Long.toString(l_task.getDetailTaskData().getContextHolderCount())));
        if (StringUtils.isNotBlank(l_task.getArchivedData().getLastExceptionText()))
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_LAST_EXCEPTION"), "<pre>" + ServletUtil.makeHtmlSafe(l_task.getArchivedData().getLastExceptionText()) + "</pre>");
        }
        if (StringUtils.isNotBlank(l_task.getArchivedData().getReadCacheStatus()))
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_READ_CACHE_STATUS"),
                              ServletUtil.makeHtmlSafe(l_task.getArchivedData().getReadCacheStatus()));
        }
        if (StringUtils.isNotBlank(l_task.getArchivedData().getChangedCacheStatus()))
        {
            l_taskDetails.put(l_adminBundle.getString("XM_TM_COL_CHANGED_CACHE_STATUS"),
                              ServletUtil.makeHtmlSafe(l_task.getArchivedData().getChangedCacheStatus()));
        }
        insertSqlArchivedData(l_taskDetails, l_task.getArchivedData().getLastQuery(), l_adminBundle, "XM_TM_COL_SQL_LAST_QUERY");
        // The longest query is listed only when it differs from the last query, so the same query
        // does not produce duplicate rows. Comparison relies on SqlQueryDetails.equals.
        if (l_task.getArchivedData().getLongestQuery() != null && !l_task.getArchivedData().getLongestQuery().equals(l_task.getArchivedData().getLastQuery()))
        {
            insertSqlArchivedData(l_taskDetails, l_task.getArchivedData().getLongestQuery(), l_adminBundle, "XM_TM_COL_SQL_LONGEST_QUERY");
        }
        // The whole map is built before this check. Inconsistent task data makes the method return
        // an empty map instead of partial rows.
        if (!l_task.isDataConsistent())
        {
            return new LinkedHashMap<String, String>();
        }
        return l_taskDetails;
    }

    /**
     * Help method for printing timestamps of LogicalServerTask.
     * The fractional part of the timestamp is shown in milliseconds instead of nanoseconds.
     *
     * @param p_stamp       timestamp to print (can be null)
     * @param p_adminBundle bundle providing the text for a missing timestamp
     * @return String timestamp value with milliseconds
     */
    public static String printTimestamp(Timestamp p_stamp, MessageBundle p_adminBundle)
    {
        // A null timestamp yields the "not available" text instead of an exception.
        if (p_stamp == null)
            return p_adminBundle.getString("XM_TM_COL_NA_TIME");
        String l_str = p_stamp.toString();
        int l_dotIndex = l_str.lastIndexOf(".");
        // Replaces the nanosecond fraction with whole milliseconds, without zero padding. For
        // example, 123456789 ns prints ".123", and 5000000 ns prints ".5".
        if (l_dotIndex > 0)
        {
            final int l_msec = p_stamp.getNanos() / 1000000;
            l_str = l_str.substring(0, l_dotIndex) + '.' + l_msec;
        }
        return l_str;
    }

    /**
     * Help method to display values of LogicalServerTask duration.
     *
     * @param p_startTime    start time of the task
     * @param p_finishTime   finish time of the task (can be null)
     * @param p_languageCode language of the admin message bundle
     * @return nice String representation of running logical task duration time
     */
    public static String getDurationForDisplay(Timestamp p_startTime, Timestamp p_finishTime, String p_languageCode)
    {
        MessageBundle l_adminBundle = getMessageBundle(p_languageCode);
        // A missing start time gives the "not available" text, whatever the finish time.
        if (p_startTime == null)
        {
            return l_adminBundle.getString("XM_TM_COL_NA_TIME");
        }
        long l_duration;
        if (p_finishTime != null)
        {
            l_duration = (p_finishTime.getTime() - p_startTime.getTime()) / 1000; // duration of finished task
        } else
        {
            // With no finish time, the task is treated as running and measured up to now.
            l_duration = (System.currentTimeMillis() - p_startTime.getTime()) / 1000; // task is running, calculate its current duration
        }

        //allow minutes display only for operation longer than 5 minutes
        if (l_duration > 5 * 60)
        { //if more than 5 minutes have elapsed, then display minutes
            // Integer division truncates. 301 s shows 5 minutes, 659 s shows 10, and exactly 300 s
            // is still shown as 300 seconds.
            return l_adminBundle.getFormattedString("XM_TM_DURATION_MIN", Long.valueOf(l_duration / 60));
        } else
        {
            return l_adminBundle.getFormattedString("XM_TM_DURATION_SECS", Long.valueOf(l_duration));
        }
    }

    /**
     * Funciton that provides displayable owner name, even if it's operation performed by internal SysAdmin user
     *
     * @param p_task         task whose owner is displayed
     * @param p_languageCode language of the admin message bundle
     * @return display name of the task owner
     * @throws com.bridelin.common.api.BridelinException
     *
     */
    public static String getTaskOwnerDisplayName(LogicalServerTask p_task, String p_languageCode) throws BridelinException
    {
        MessageBundle l_adminBundle = getMessageBundle(p_languageCode);

        String l_taskOwnerDisplayName = null;
        // A null task or a task without an owner both display the unidentified-user text.
        if (p_task != null && p_task.getTaskOwner() != null)
        {
            // The literal "SysAdmin" is used only when the owner is the unauthenticated principal
            // and the task has superuser permissions. It is not taken from the bundle.
            if (PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(p_task.getTaskOwner().getPrincipalID()) &&
                p_task.hasSuperuserPermissions())
            {
                l_taskOwnerDisplayName = "SysAdmin"; // When sys admin is performing operation, it's displayed
                // as such, instead of Unauthenticated user with superuser privileges
            } else
            {
                l_taskOwnerDisplayName = p_task.getTaskOwner().getDisplayName();
            }

        } else
        {
            l_taskOwnerDisplayName = l_adminBundle.getString("XM_TM_UNIDENTIFIED_USER");
        }
        return l_taskOwnerDisplayName;
    }



    public static String getServerStatusIdentification(String p_ipAddress, int p_adminPort, int p_serverRunId, Timestamp p_timeStamp)
    {
        // Always uses the English bundle, so this identification text is the same regardless of
        // any user language.
        MessageBundle l_messageBundle = getMessageBundle("en");
        // Port and run id are passed as strings, and the timestamp goes through printTimestamp, so
        // a null time gives the "not available" text.
        return l_messageBundle.getFormattedString("XM_MESSAGE_SERVER_IDENTIFICATOR"
                , new Object[]{p_ipAddress, String.valueOf(p_adminPort), String.valueOf(p_serverRunId), printTimestamp(p_timeStamp, l_messageBundle)});
    }

    /**
     * Put jdbc data about the given query executed in a task.
     *
     * @param p_data    map the entries are added to
     * @param p_sqlData query details (can be null)
     * @param p_bundle  bundle for the labels
     * @param p_key     base key for i18n data
     */
    private static void insertSqlArchivedData(Map<String, String> p_data, SqlQueryDetails p_sqlData, MessageBundle p_bundle, String p_key)
    {
        // A null query adds no rows.
        if (p_sqlData == null)
        {
            return;
        }

        if (StringUtils.isNotBlank(p_sqlData.getSql()))
        {
            // Each label is the base key formatted with a sub-label. The last and longest queries
            // therefore get distinct rows from the same sub-labels.
            p_data.put(p_bundle.getFormattedString(p_key, p_bundle.getString("XM_TM_COL_SQL_SQL")),
                       ServletUtil.makeHtmlSafe(p_sqlData.getSql()));
        }
        if (StringUtils.isNotBlank(p_sqlData.getParameters()))
        {
            p_data.put(p_bundle.getFormattedString(p_key, p_bundle.getString("XM_TM_COL_SQL_PARAMS")),
                       ServletUtil.makeHtmlSafe(p_sqlData.getParameters()));
        }
        // The duration row is always added, even for zero. It is numeric, so it is not escaped.
        p_data.put(p_bundle.getFormattedString(p_key, p_bundle.getString("XM_TM_COL_SQL_DURATION")),
                   Long.toString(p_sqlData.getDurationInMs()));
        // Updated rows appear only when positive. Zero is hidden.
        if (p_sqlData.getUpdatedRows() > 0)
        {
            p_data.put(p_bundle.getFormattedString(p_key, p_bundle.getString("XM_TM_COL_SQL_UPDATED")),
                       Integer.toString(p_sqlData.getUpdatedRows()));
        }
        if (StringUtils.isNotBlank(p_sqlData.getStacktrace()))
        {
            p_data.put(p_bundle.getFormattedString(p_key, p_bundle.getString("XM_TM_COL_SQL_STACK")),
                       "<pre>" + ServletUtil.makeHtmlSafe(p_sqlData.getStacktrace()) + "</pre>");
        }

    }


    /**
     * Helper method - retrieves admin message bundle for
     * empty language code equivalent to english language,
     * otherwise used language code
     */
    private static MessageBundle getMessageBundle(String p_languageCode)
    {
        // A null or blank language code falls back to English.
        if (StringUtils.isBlank(p_languageCode))
        {
            p_languageCode = "en";
        }

        return MessageBundleFactory.getPreferredMessageBundle(AdminUtil.getAdminMessageBundleName(), p_languageCode);
    }

}
