/*
 * Command-line maintenance tool for the indexing system's parse and remove queues: it counts,
 * dumps or purges pending indexing requests that match filters given on the command line. The main
 * method registers the actions, options and cross-option rules with ApirunUtility, parses the
 * arguments, and turns them into filter values such as a target index slice, a request source, a
 * cutoff timestamp and a directory file ID. It starts the server only once the arguments are
 * valid, resolves the index and path against live data, and passes every filter to a
 * QueueAccessStrategy chosen by the target queue name. That strategy must be initialized before
 * printQueueSize, dumpQueue or purgeQueue run against it. queueSizesExceedThreshold is a separate
 * check that adds parse and remove request counts over all indexes.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ScriptArgumentPattern;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides management capabilities for the indexing queues. With this tool you can view
 * statistics about the status of the indexing queues and even remove indexing requests from the queue.
 */
public class IndexingQueueManager
{
	
    /**
     * Public constant holding this class's fully qualified name.
     */
    public static final String SQL_HANDLER = IndexingQueueManager.class.getName();
	
    /* Arguments */
    private static final String OPTION_REQUEST_AGE = "ra";
    /**
     * Short option names, registered in addOptions and referenced again by the rules in addRules;
     * both places must use the same strings.
     */
    private static final String OPTION_REQUEST_SOURCE = "rs";
    private static final String OPTION_INDEX_NUMBER = "in";
    private static final String OPTION_DELETED_INDEXES = "di";
    private static final String OPTION_LOST_PATHS = "lp";
    private static final String OPTION_TARGET_QUEUE = "tq";

    /* Argument values */
    private static final String PARSE_QUEUE = "parse";
    /**
     * Accepted values of the target queue option; main compares the option value against them
     * exactly, so case matters.
     */
    private static final String REMOVE_QUEUE = "remove";

    /**
     * Sentinel -1 means the path filter is off; main replaces it with a real directory ID only
     * when both path and virtual server resolve.
     */
    private static final int TARGET_PATH_UNSPECIFIED = -1;
    /**
     * Sentinel -1 means no single index was requested; main looks up a slice only when the value
     * differs from this.
     */
    private static final int TARGET_INDEX_UNSPECIFIED = -1;
    
    /**
     * Specifies the possible call parameters for the tool.
     */
    public static enum Operation
    {
        /**
         * The first string is the value accepted for the action option and matched by
         * getOperationFromName; the second is the help text shown next to it.
         */
        OP_STATUS("status", " outputs the number of the indexing requests in the selected queue matching the conditions defined by additional options."),
        OP_PURGE("purge", " purges the indexing requests matching the same options as delivered by the 'status' action."),
        OP_DUMP("dump", " outputs the data of the indexing requests matching the same options as delivered by the 'status' action.");
        
        /**
         * Enum constructor storing the action name and help text.
         */
        Operation(String p_actionName, String p_description)
        {
            m_actionName = p_actionName;
            m_description = p_description;
        }
        
        /**
         * Gets the flag to be used with this action parameter.
         * @return
         */
        String getActionName()
        {
            // Compared by exact equality when the command line is mapped back to an Operation.
            return m_actionName;
        }
        
        /**
         * Gets the description of this action parameter.
         * @return
         */
        String getDescription()
        {
            // Used by addOptions as the help text for this action.
            return m_description;
        }
        
        /**
         * A helper method to safely retrieve the operation matching the given action name.
         * @param p_actionName
         * @return
         */
        public static Operation getOperationFromName(String p_actionName)
        {
            // Scans the constants in declaration order and returns the first whose action name
            // equals the argument; an unknown or null name finds no match and gives null.
            for (Operation l_operation : values())
            {
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }
            return null;
        }

        /**
         * Set once by the constructor and only read afterwards.
         */
        private String m_actionName = null;
        private String m_description = null;
    }

    /**
     * @param p_args
     */
    public static void main(String[] p_args)
    {
        // The usage text passed here is the general description printed with the help output.
        ApirunUtility l_script = new ApirunUtility("queueManager", 0, getUtilityUsage());
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;
        try
        {
            // Rules and options are both registered before parseCommandLine, so the parser checks
            // the arguments against them.
            addRules(l_script);
            addOptions(l_script);
            l_script.parseCommandLine(p_args);

            // Stays null unless the arguments parse, and is only used in the switch after every
            // validity check has passed.
            Operation l_operation = null;

            // options
            int l_targetIndexId = TARGET_INDEX_UNSPECIFIED;
            IndexingRequest.RequestSource l_requestSource = null;
            boolean l_deletedIndexes = false;
            boolean l_deletedPaths = false;
            Timestamp l_targetTimestamp = null;
            boolean l_youngerThanTimestamp = false;
            IndexSlice l_targetSlice = null;
            // Stays empty unless the deleted-indexes option is given; it is then filled with the
            // IDs of the slices that currently exist.
            Set<Integer> l_existingIndexes = new HashSet<Integer>();
            String l_entryPath = null;
            String l_virtualServerName = null;
            int l_pathFileId = TARGET_PATH_UNSPECIFIED;
            // Stays null when the queue name is unsupported; the invalid argument recorded in that
            // case stops the later blocks that would use it.
            QueueAccessStrategy l_strategy = null;
            // First validity gate: the option values are read and converted only if the parser
            // accepted the command line.
            if (l_script.areArgsOk())
            {
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                
                String l_targetQueueName = l_script.getOptionStringValue(OPTION_TARGET_QUEUE);
                // StringUtils.equals handles a null queue name without throwing, so a missing
                // value ends in the unsupported-queue error.
                if(StringUtils.equals(PARSE_QUEUE, l_targetQueueName))
                {
                    l_strategy = new ParseQueueStrategy();
                }
                else if(StringUtils.equals(REMOVE_QUEUE, l_targetQueueName))
                {
                    l_strategy = new RemoveQueueStrategy();
                }
                else
                {
                    l_script.invalidArgumentFound("Queue '"+l_targetQueueName+"' is not supported.");
                }

                // Both are plain switches with no value; their presence alone turns the filter on.
                l_deletedIndexes = l_script.hasOption(OPTION_DELETED_INDEXES);
                l_deletedPaths = l_script.hasOption(OPTION_LOST_PATHS);
                if(l_script.hasOption(OPTION_INDEX_NUMBER))
                {
                    Integer l_indexId = l_script.getOptionIntValue(OPTION_INDEX_NUMBER);
                    // A null value means the option was given but no integer could be read from
                    // it.
                    if(l_indexId == null)
                    {
                        l_script.invalidArgumentFound("An index number has not been defined.");
                    }
                    else
                    {
                        l_targetIndexId = l_indexId.intValue();
                    }
                }
                
                if(l_script.hasOption(OPTION_REQUEST_AGE))
                {
                    String l_filterString = l_script.getOptionStringValue(OPTION_REQUEST_AGE);
                    
                    // Group 1 is the sign, group 2 the digits and group 3 the unit letter, as
                    // defined by FILTER_PATTERN.
                    Matcher l_matcher = FILTER_PATTERN.matcher(l_filterString);
                    if (!l_matcher.find())
                    {
                        l_script.invalidArgumentFound("Request age does not match expected format.");
                    }
                    else
                    {
                        // "+" selects requests newer than the cutoff and "-" selects older ones.
                        // For example, "+20d" gives l_younger true with a cutoff 20 days before
                        // now.
                        boolean l_younger = "+".equals(l_matcher.group(1));
                        String l_amountString = l_matcher.group(2);
                        long l_amount = 0;
                        try
                        {
                            // The digits always match the pattern, but a value too large for a
                            // long throws here. The error is recorded, l_amount stays 0 and the
                            // remaining steps still run, but the later validity checks then stop
                            // the tool.
                            l_amount = Long.valueOf(l_amountString);
                        }
                        catch (NumberFormatException l_nfe)
                        {
                            l_script.invalidArgumentFound(l_amountString + " is not a number.");
                        }
                        long l_timeDiff = 0;
                        String l_unit = l_matcher.group(3);
                        // Each unit is converted to milliseconds. A year counts as 365 days, so
                        // "+1y" gives 365 × 86,400,000 = 31,536,000,000 ms.
                        switch (l_unit)
                        {
                            case "y":
                                l_timeDiff = TimeUnit.DAYS.toMillis(365 * l_amount);
                                break;
                            case "d":
                                l_timeDiff = TimeUnit.DAYS.toMillis(l_amount);
                                break;
                            case "h":
                                l_timeDiff = TimeUnit.HOURS.toMillis(l_amount);
                                break;
                            case "m":
                                l_timeDiff = TimeUnit.MINUTES.toMillis(l_amount);
                                break;
                            case "s":
                                l_timeDiff = TimeUnit.SECONDS.toMillis(l_amount);
                                break;
                            default:
                                l_script.invalidArgumentFound(l_unit + " unit is not supported.");
                                break;
                        }
                        // The cutoff is counted back from the current clock. For example, "-30m"
                        // gives 30 × 60,000 = 1,800,000 ms, so the cutoff is now minus 1.8 million
                        // ms and older requests are selected.
                        long l_timestamp = System.currentTimeMillis() - l_timeDiff;
                        l_targetTimestamp = new Timestamp(l_timestamp);
                        l_youngerThanTimestamp = l_younger;
                    }
                }
                
                if(l_script.hasOption(OPTION_REQUEST_SOURCE))
                {
                    String l_source = l_script.getOptionStringValue(OPTION_REQUEST_SOURCE);
                    try
                    {
                        // The value is upper-cased before the enum lookup, so input case does not
                        // matter; an unknown name makes valueOf throw, and that is recorded as an
                        // invalid argument.
                        l_requestSource = IndexingRequest.RequestSource.valueOf(l_source.toUpperCase());
                    }
                    catch(IllegalArgumentException l_ex)
                    {
                        l_script.invalidArgumentFound("Request source parameter accepts 'event' or 'batch' only.");
                    }
                }

                l_entryPath = l_script.getOptionPath();
                l_virtualServerName = l_script.getOptionVirtualServer();
                // A root path is rejected outright, before the server starts; a blank path skips
                // this check and turns the path filter off.
                if(StringUtils.isNotBlank(l_entryPath) && StringUtils.equals("/", l_entryPath))
                {
                    l_script.invalidArgumentFound("Script can not be run on the root directory.");
                }
            }

            // Second gate: the server starts only when all option parsing succeeded, so a bad
            // command line never starts it.
            if (l_script.areArgsOk())
            {
                l_script.runServer();

                SearchConfiguration l_configuration = SearchConfiguration.getInstance();
                IndexManager l_manager = l_configuration.getIndexManager();
                SliceSet l_slices = l_manager.getIndexes();
                // The numeric ID is resolved to a slice from the index manager's current set; an
                // unknown ID is recorded as an argument error, not thrown.
                if(l_targetIndexId != TARGET_INDEX_UNSPECIFIED)
                {
                    l_targetSlice = l_slices.getSliceById(l_targetIndexId);
                    if(l_targetSlice == null)
                    {
                        l_script.invalidArgumentFound("An index with id "+l_targetIndexId+" has not been found.");
                    }
                }
                // The path filter applies only when both the path and the virtual server are
                // given; the BOTH_OR_NONE rule in addRules already rejects one without the other.
                if(StringUtils.isNotBlank(l_virtualServerName) && StringUtils.isNotBlank(l_entryPath))
                {
                    Context l_validationContext = null;
                    try
                    {
                        // A short-lived admin context is used only for the lookup and is rolled
                        // back in the finally block, so this block changes nothing.
                        l_validationContext = AdminUtil.getContextForAdmin("QueueManager");
                        VirtualServer l_virtualServer = VirtualServer.find(l_virtualServerName);
                        if(l_virtualServer == null)
                        {
                            l_script.invalidArgumentFound("VirtualServer "+l_virtualServerName +" has not been found.");
                        }
                        else
                        {
                            if(StringUtils.isNotBlank(l_entryPath))
                            {
                                FileSystemEntry l_entry = FileSystem.findEntry(l_virtualServer, l_entryPath, false, l_validationContext);
                                if(l_entry == null)
                                {
                                    l_script.invalidArgumentFound("Entry "+l_virtualServerName +"/"+l_entryPath+" has not been found.");
                                }
                                else
                                {
                                    // Only the numeric ID of the entry is kept; the strategy
                                    // filters requests by this ID, not by path text.
                                    l_pathFileId = ((DirectoryEntry) l_entry).getID();
                                }
                            }
                        }
                    }
                    finally
                    {
                        if (l_validationContext != null)
                        {
                            l_validationContext.rollbackContext();
                        }
                    }
                }
                // The set of IDs for slices that exist now lets the strategy pick requests whose
                // target index is not in it.
                if(l_deletedIndexes)
                {
                    l_existingIndexes.addAll(l_slices.getAllSlicesIds());
                }
                
                // Third gate: the slice, virtual server and entry lookups above can record errors
                // after the second check, so the strategy runs only if none did.
                if(l_script.areArgsOk())
                {
                    // The strategy must receive every filter before any operation runs; each
                    // operation reads its selection from this configuration.
                    l_strategy.initialize(l_targetSlice, l_existingIndexes, l_deletedIndexes, l_deletedPaths, l_targetTimestamp, l_youngerThanTimestamp, l_requestSource, l_pathFileId);
                    IndexingQueueManager l_queueManager = new IndexingQueueManager();
                    // Exactly one action runs per invocation; the default branch throws only for
                    // an Operation that has no case here.
                    switch (l_operation)
                    {
                        case OP_STATUS:
                            l_queueManager.printQueueSize(l_strategy, l_script);
                            break;
                        case OP_PURGE:
                            l_queueManager.purgeQueue(l_strategy, l_script);
                            break;
                        case OP_DUMP:
                            l_queueManager.dumpQueue(l_strategy, l_script);
                            break;
                        default:
                            throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
                    }
                }
            }
            // Covers errors from option parsing and from the lookups that need the server,
            // printing help once with the error and setting the argument-error result.
            if (!l_script.areArgsOk())
            {
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
            }
        }
        catch (Exception l_e)
        {
            // Any exception, including the InternalException from the switch, is logged and turned
            // into the EXCEPTION result, not propagated.
            l_script.log(l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally
        {
            // The process exits with the code that finishScript derives from the result, on
            // success, on argument errors and on exceptions alike.
            System.exit(l_script.finishScript(l_result));
        }
    }


    /**
     * Displays the size of the queue targeted by the given strategy. Size is 
     * retrieved using the configuration of the strategy.
     * @param p_strategy
     * @param p_script
     * @throws BridelinException
     */

    public void printQueueSize(QueueAccessStrategy p_strategy, ApirunUtility p_script) throws BridelinException
    {
        // An admin context is created for this one count and rolled back in finally, whether
        // counting succeeds or throws.
        Context l_context = null;
        try{
            l_context = AdminUtil.getContextForAdmin("QueueManager");
            // The strategy counts only the requests that match the filters it was initialized
            // with, then formats the number through the script.
            long l_size = p_strategy.getQueueSize(l_context);
            p_strategy.logQueueSize(l_size, p_script);
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Same context handling as printQueueSize: the strategy writes the matching requests' data
     * through the script, and the context is always rolled back.
     */
    private void dumpQueue(QueueAccessStrategy p_strategy, ApirunUtility p_script) throws BridelinException
    {
        Context l_context = null;
        try{
            l_context = AdminUtil.getContextForAdmin("QueueManager");
            p_strategy.dumpQueue(p_script, l_context);
        }
        finally
        {
            if (l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    /**
     * Removes the requests in the queue targeted by the given strategy that
     * match the options the strategy was initialized with.
     * @param p_strategy
     * @param p_script
     * @throws BridelinException
     */

    public void purgeQueue(QueueAccessStrategy p_strategy, ApirunUtility p_script) throws BridelinException
    {
        // No context is created here; the strategy is given only the script, and the removal runs
        // entirely inside the strategy.
        p_strategy.purgeQueue(p_script);
    }

    /**
     * Checks the size of the queues and decides if this value exceeds the size given in the parameters.
     * This method counts parsing requests and remove requests together.
     * @param p_threshold
     *          the maximum size
     * @param p_context
     * @return
     *          true if the queues are larger than the threshold
     * @throws BridelinException
     */
    public boolean queueSizesExceedThreshold(int p_threshold, Context p_context) throws BridelinException
    {
        // A threshold of zero or less always returns false without counting anything.
        if (p_threshold > 0)
        {
            // get statistics for the indexes
            IndexAdminManager l_manager = SearchConfiguration.getInstance().getIndexAdminManager();
            IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();
            SliceSet l_indexes = l_manager.getIndexes();
            long l_totalPendingCount = 0;
            // Parse and remove request counts are added per slice, and counting stops early once
            // the total reaches the threshold.
            for(IndexSlice l_slice : l_indexes.getAllIndexes())
            {
                l_totalPendingCount += l_requestManager.getParsingRequestCount(l_slice, p_context);
                l_totalPendingCount += l_requestManager.getRemoveRequestCount(l_slice, p_context);
                
                if(l_totalPendingCount >= p_threshold)
                {
                    break;  // no need to keep counting
                }
            }
            // The comparison is strict. With a threshold of 100, a total that stops at exactly 100
            // returns false, while one that reaches 105 returns true.
            return l_totalPendingCount > p_threshold;
        }
        return false;
    }
    
    /**
     * Printed as the tool's description in the help output.
     */
    private static String getUtilityUsage()
    {
        return "This command provides indexing system queues maintenance. It can list or remove requests from the indexing system " +
        		"queues matching selected criteria. It can only find and process requests not currently locked by the indexing system.";
    }

    /**
     * Registers the action values and every filter option with the parser; main reads these same
     * short names back.
     */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // A LinkedHashMap keeps the actions in enum declaration order (status, purge, dump) for
        // the help listing.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
        {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
        }
        p_script.addActionOption(l_actions);
        p_script.addCommonOption(ApirunUtility.CommonOptions.PATH, ApirunUtility.Optionality.OPTIONAL,
            "Select only requests under the directory tree rooted by this path");
        p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.OPTIONAL,
            "Virtual server where the path in -p option is stored. Required when -p is used.");
        // The target queue option is required; main maps its value to a strategy and treats any
        // other value as an error.
        p_script.addStringOption(OPTION_TARGET_QUEUE, "targetqueue", ApirunUtility.Optionality.REQUIRED,
            "Specifies what queue to target the chosen action, target can be either '"+PARSE_QUEUE+"' or '"+REMOVE_QUEUE+"'.", "queue name");
        p_script.addIntegerOption(OPTION_INDEX_NUMBER, "indexnumber",
            ApirunUtility.Optionality.OPTIONAL,
            "Select only requests targeted for the index with the given system ID", "index number");
        p_script.addNoValueOption(OPTION_DELETED_INDEXES, "deletedindexes",
            ApirunUtility.Optionality.OPTIONAL,
            "Select only requests targeted for indexes that do not exist anymore. Such requests will be cancelled later anyway "
            + "so they can be safely removed from the queues to save the processing time of the servers.");
        p_script.addNoValueOption(OPTION_LOST_PATHS, "lostpaths",
            ApirunUtility.Optionality.OPTIONAL,
            "Select only requests targeted for paths that do not exist anymore. Such requests will be cancelled later anyway "
            + "so they can be safely removed from the queues to save the processing time of the servers.");
        
        p_script.addStringOption(OPTION_REQUEST_SOURCE, "requestsource",
            ApirunUtility.Optionality.OPTIONAL,
            "Select only requests of the specified type, either batch or event. Event requests were added due to enabled event based indexing whereas "
            + " batch requests were added on demand by the VerifyIndex utility.", "source name");
        
        // The help text describes the [+-][number][unit] format that FILTER_PATTERN enforces and
        // main converts into a cutoff timestamp.
        p_script.addStringOption(OPTION_REQUEST_AGE, "requestage",
            ApirunUtility.Optionality.OPTIONAL,
            "Tells how many time units to look back or forth for a request to be eligible to pick up. This parameter accepts"
            + " the following format [+-][number][timeunit] where: "
            + "plus or minus specifies an interval before or after the time defined by the timeunits, "
            + "timeunit is one of y - for year, d - for days, h - for hour, m - for minute, s - for seconds. "
            + "Filter examples: "
            + "+20d stands for all requests not older than 20 days from now."
            + "-30m stands for all requests older than 30 minutes from now. "
            , "[+-][number][timeunit]");
    }

    /**
     * Declares how options may combine, so the parser rejects invalid combinations before main
     * reads any value.
     */
    private static void addRules(ApirunUtility p_script) throws BridelinException
    {
        // Short option names come from ApirunUtility, so the rules match the common options it
        // registers.
        String l_action = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.ACTION);
        String l_pathOpt = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH);
        // The variable names are swapped relative to the options they hold: l_bridelinLog holds
        // OUTPUT_FILE and l_output holds BRIDELIN_LOG_FILE. Both are only used together below, so
        // the swap has no effect.
        String l_bridelinLog = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.OUTPUT_FILE);
        String l_output = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE);
        
        // Every action value is always allowed and may be combined with the output-file and
        // log-file options.
        for (Operation l_operation : Operation.values())
        {
            ScriptArgumentPattern l_actionWithValue = ScriptArgumentPattern.forOption(l_action, l_operation.getActionName());
            p_script.addAlwaysAllowRule(l_actionWithValue);
            p_script.addRule(l_actionWithValue, ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(l_bridelinLog, l_output));
        }
        // All three actions accept the same set of filter options.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_STATUS.getActionName()), ApirunUtility.Rules.ALLOWS,
            ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_REQUEST_AGE, OPTION_LOST_PATHS, OPTION_REQUEST_SOURCE, OPTION_INDEX_NUMBER, OPTION_DELETED_INDEXES));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_DUMP.getActionName()), ApirunUtility.Rules.ALLOWS,
            ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_REQUEST_AGE, OPTION_LOST_PATHS, OPTION_REQUEST_SOURCE, OPTION_INDEX_NUMBER, OPTION_DELETED_INDEXES));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_PURGE.getActionName()), ApirunUtility.Rules.ALLOWS,
            ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_REQUEST_AGE, OPTION_LOST_PATHS, OPTION_REQUEST_SOURCE, OPTION_INDEX_NUMBER, OPTION_DELETED_INDEXES));

        // Each action requires the target queue option, since main cannot choose a strategy
        // without it.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_STATUS.getActionName()), ApirunUtility.Rules.REQUIRES,
            ScriptArgumentPattern.forOptions(OPTION_TARGET_QUEUE));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_DUMP.getActionName()), ApirunUtility.Rules.REQUIRES,
            ScriptArgumentPattern.forOptions(OPTION_TARGET_QUEUE));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_PURGE.getActionName()), ApirunUtility.Rules.REQUIRES,
            ScriptArgumentPattern.forOptions(OPTION_TARGET_QUEUE));

        // A path filter cannot be combined with the lost-paths filter.
        p_script.addRule(ScriptArgumentPattern.forOption(l_pathOpt), ApirunUtility.Rules.DENIES,
            ScriptArgumentPattern.forOption(OPTION_LOST_PATHS));

        // With the remove queue selected, neither the lost-paths filter nor a path is accepted.
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_TARGET_QUEUE, REMOVE_QUEUE), ApirunUtility.Rules.DENIES,
            ScriptArgumentPattern.forOption(OPTION_LOST_PATHS));
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_TARGET_QUEUE, REMOVE_QUEUE), ApirunUtility.Rules.DENIES,
            ScriptArgumentPattern.forOption(l_pathOpt));

        // Filtering for deleted indexes excludes picking one index by number.
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_DELETED_INDEXES), ApirunUtility.Rules.DENIES,
            ScriptArgumentPattern.forOption(OPTION_INDEX_NUMBER));
        
        // The path and virtual server must be given together, which main relies on when it
        // resolves the entry.
        p_script.addRule(ScriptArgumentPattern.forOption(l_pathOpt), ApirunUtility.Rules.BOTH_OR_NONE,
            ScriptArgumentPattern.forOption(ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER)));
    }

    
    /**
     * The sign is + or -, the amount is one or more digits and the unit is one of y, d, h, m or s;
     * main reads the three capture groups.
     */
    private static final Pattern FILTER_PATTERN = Pattern.compile("([\\+\\-])([0-9]+)([ydhms])");
    
    // register ClassVersion
    static
    {
        // Runs once when the class loads and registers this class's version identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingQueueManager.java#4 $"); //$NON-NLS-1$
    }
}
