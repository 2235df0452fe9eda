/*
 * Command-line index maintenance tool. main parses one action and its options, checks them in two
 * stages, then calls one static helper for that action, and in every case ends the JVM with the
 * code returned by finishScript. The first stage looks only at the parsed arguments. The second
 * runs the server, requires search to be configured with every index location mounted, and then
 * checks the arguments against live state such as slices, virtual servers and paths. Each stage
 * records problems through invalidArgumentFound, and the next stage runs only while areArgsOk is
 * still true. Helpers that touch the database open an admin Context and commit or roll it back in
 * a finally block.
 */
package com.bridelin.storageServer.search.content;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.index.BatchVerificationFilter;
import com.bridelin.storageServer.search.content.index.BooleanVerificationFilter;
import com.bridelin.storageServer.search.content.index.EntryStatusOperation;
import com.bridelin.storageServer.search.content.index.ModificationDateVerificationFilter;
import com.bridelin.storageServer.search.content.index.SearchIndexDBImpl;
import com.bridelin.storageServer.search.engine.IndexUnorphaner;
import com.bridelin.storageServer.search.engine.IndexingLocker;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.ApirunTableLogger;
import com.bridelin.util.api.ApirunUtility;
import com.bridelin.util.api.ScriptArgumentPattern;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Command-line entry point whose members are all static; the constructor is private. Option names,
 * the action table and the filter pattern are class constants shared by main, addOptions and
 * addRules, so the help text, the option rules and the parsing stay in step.
 */
public class VerifyIndex
    {
    /**
     * Short option names that the user types after a dash, for example -vf +20d. The same strings
     * are registered in addOptions, constrained in addRules and read in main, so each one must be
     * unique among the script's options.
     */
    private static final String OPTION_MAX_RUNTIME_MINUTES = "t";
    private static final String OPTION_STATUSES_TO_SKIP = "ss";
    private static final String OPTION_OMIT_SCHEDULED = "os";
    private static final String OPTION_CHECK_STAGING_STATUSES = "cs";
    private static final String OPTION_VERIFICATION_FILTER = "vf";
    private static final String OPTION_INDEX_SOURCE_PATH = "si";
    private static final String OPTION_INDEX_TARGET_PATH = "ti";
    private static final String OPTION_INDEX_MERGED_PATHS = "mi";
    private static final String OPTION_INDEX_NUMBER = "in";
    private static final String OPTION_FORCE_PREPARE = "fp";
    private static final String OPTION_USE_HARDLINKS = "hl";
    private static final String OPTION_STRICT_LOCKING = "sl";
    private static final String OPTION_SHRINK_INDEX = "sx";
    private static final String OPTION_LIST_MODE = "lm";

    /* ***********************************
     * ***** Performed script actions  ***
     * ***********************************/
    public enum Operation
        {
        /**
         * Each constant pairs the action name given with the action option with the help text that
         * addOptions registers. main switches on the constant, and getModeFromOperation maps the
         * verification actions to reindex modes.
         */
        OP_OPTIMIZE("optimize", " reduces the number of segments into 1 which improves searching performance."
                                + " CAUTION: For very large indexes it can create a very large file! Also it will lock the index so no index updates can be done when the server is"
                                + " running. It can take a long time to complete. See also the WFS documentation. This should be run only when the WFS server has been stopped."),
        OP_VERIFY("verify", " checks entries in the index and performs ACL and MD5 verification against current WFS state. "),
        OP_FULLVERIFY("fullverify", " checks entries in the index and performs ACL and MD5 verification against current WFS state, it also takes previously failed files into account "),
        OP_REBUILD("rebuild", " rebuild the index from scratch not verifying the current state against WFS. "),
        OP_FIX_ORPHANS("fixorphans", " deletes any leftover files from parsing that do not have any reference in the DB. "),
        OP_CHECK_ORPHANS("checkorphans", " checks if there are any leftover files from parsing that do not have any reference in the DB. These files can be removed"
                                         + " by running fixorphans action."),
        OP_STATUS("status", " checks the indexing status for a file or directory. "),
        OP_LIST("listentries", " prints entry count summary for the specified index. "),
        OP_PREPARE("prepare", " verifies all prepared indexes and marks them ready for reconfiguration."
                              + " If inconsistencies found, it schedules files for update."),
        OP_INSPECT("inspect", " looks up and lists stored data for the specified path."),
        OP_UNORPHANE("unorphane", " checks the chosen index for deleted documents."
                                  + " If inconsistencies found it schedules entries for removal."),
        /**
         * These help texts are built from the option constants, so renaming an option also updates
         * the description shown to the user.
         */
        OP_COPY("copy", " copies an index from one location to another. "
                        + "Specify source by -" + OPTION_INDEX_SOURCE_PATH + " and target by -" + OPTION_INDEX_TARGET_PATH + "."
                        + " Target location (directory) must be empty."),
        OP_MERGE("merge", " merge data from source locations into index in the target location. "
                          + "Specify sources using -" + OPTION_INDEX_MERGED_PATHS + " and target using -" + OPTION_INDEX_TARGET_PATH + "."
                          + "  Target directory must be empty."),
		OP_INDEX_STATISTICS("indexstats", " outputs detailed index information. ");

        Operation(String p_actionName, String p_description)
            {
            m_actionName = p_actionName;
            m_description = p_description;
            }
        String getActionName()
            {
            return m_actionName;
            }
        String getDescription()
            {
            return m_description;
            }
        /**
         * Linear scan over values() comparing action names exactly and case-sensitively. For
         * example 'Verify' matches nothing and the method returns null.
         */
        public static Operation getOperationFromName(String p_actionName)
            {
            for (Operation l_operation : Operation.values())
                {
                if (l_operation.getActionName().equals(p_actionName))
                    {
                    return l_operation;
                    }
                }
            return null;
            }
        private String m_actionName = null;
        private String m_description = null;
        }

    public static void main(String[] p_args)
        {
        ApirunUtility l_script = new ApirunUtility("VerifyIndex", 0, getUtilityUsage());
        // Stays SUCCESS unless the final argument check fails or an exception reaches the catch
        // block.
        ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;
        // Rules and options are registered on the utility before parseCommandLine reads p_args
        // against them.
        try {
            addRules(l_script);
            addOptions(l_script);
            l_script.parseCommandLine(p_args);
            // These locals carry validated values from the first stage to the later ones. Their
            // defaults mean 'not given': -1 for the index id and mode, null for slices, paths and
            // list mode, false for flags. Later stages test for exactly these values; for example,
            // an id of -1 falls back to the sole configured index.
            Operation l_operation = null;
            Integer l_runTimeMinutes = null;
            String l_entryPath = null;
            String l_virtualServerName = null;
            int l_mode = -1;
            VerificationFilter l_filter = null;
            // Filled only for the status action. When it stays empty, no status is skipped.
            Set<SearchIndex2.IndexingStatus> l_statusesToSkip = new HashSet<SearchIndex2.IndexingStatus>();
            boolean l_skipScheduled = false;
            boolean l_checkPrepared = false;
            boolean l_forcePrepare = false;
            int l_targetIndexId = -1;
            IndexSlice l_targetSlice = null;
            String l_sourceIndexLocation = null;
            List<String> l_mergedLocations = new ArrayList<String>();
            String l_targetIndexLocation = null;
            boolean l_useHardlinks = false;
            IndexSlice l_lockingSlice = null;
            boolean l_strictLocking = false;
            boolean l_shrinkIndex = false;
            ListMode l_listMode = null;
            // First stage: checks that need only the parsed arguments. Errors are recorded rather
            // than thrown, and most cases break out of the switch after the first error, so later
            // checks for the same action are skipped.
            if (l_script.areArgsOk())
                {
                // The action option value selects the constant; from here on every switch uses the
                // enum, not the string.
                l_operation = Operation.getOperationFromName(l_script.getActionOptionStringValue());
                switch (l_operation)
                    {
                case OP_UNORPHANE:
                case OP_OPTIMIZE:
                    // An index number is mandatory for unorphane and optimize. When it is missing,
                    // l_targetIndexId stays -1 and the recorded error keeps the second stage from
                    // running.
                    Integer l_indexId = l_script.getOptionIntValue(OPTION_INDEX_NUMBER);
                    if (l_indexId == null)
                        {
                        l_script.invalidArgumentFound("An index number has not been defined.");
                        }
                    else
                        {
                        l_targetIndexId = l_indexId.intValue();
                        }
                    // The shrink flag is read for both actions, but only optimize passes it on to
                    // the driver.
                    l_shrinkIndex = l_script.hasOption(OPTION_SHRINK_INDEX);
                    break;
                case OP_COPY:
                    // The source must be readable and the target writable. Each failure breaks out
                    // at once, so a bad source hides any problem with the target. Whether the
                    // target is empty is checked in the second stage.
                    l_sourceIndexLocation = l_script.getOptionStringValue(OPTION_INDEX_SOURCE_PATH);
                    if (!ContentParserUtil.pathReadable(l_sourceIndexLocation))
                        {
                        l_script.invalidArgumentFound("Path " + l_sourceIndexLocation + " is not readable.");
                        break;
                        }
                    l_targetIndexLocation = l_script.getOptionStringValue(OPTION_INDEX_TARGET_PATH);
                    if (!ContentParserUtil.pathWritable(l_targetIndexLocation))
                        {
                        l_script.invalidArgumentFound("Path " + l_targetIndexLocation + " is not writable.");
                        break;
                        }
                    // Hard links and strict locking are plain flags, read only after both paths
                    // have passed.
                    l_useHardlinks = l_script.hasOption(OPTION_USE_HARDLINKS);
                    l_strictLocking = l_script.hasOption(OPTION_STRICT_LOCKING);
                    break;
                case OP_MERGE:
                    // Paths are split on commas without trimming, so ' /b' keeps its leading
                    // space. Readable paths are collected in order until the first unreadable one
                    // stops the loop. For example, 'a,b' with both readable gives two locations,
                    // while 'a' alone fails the minimum of two.
                    String l_paths = l_script.getOptionStringValue(OPTION_INDEX_MERGED_PATHS);
                    for (String l_path : l_paths.split(","))
                        {
                        if (!ContentParserUtil.pathReadable(l_path))
                            {
                            l_script.invalidArgumentFound("Path " + l_path + " is not readable.");
                            break;
                            }
                        l_mergedLocations.add(l_path);
                        }
                    if (l_mergedLocations.size() < 2)
                        {
                        l_script.invalidArgumentFound("At least two locations are accepted for merging.");
                        break;
                        }
                    // A merge target must be both empty and writable, tested in that order.
                    l_targetIndexLocation = l_script.getOptionStringValue(OPTION_INDEX_TARGET_PATH);
                    if (!ContentParserUtil.pathEmpty(l_targetIndexLocation))
                        {
                        l_script.invalidArgumentFound("Path " + l_targetIndexLocation + " is not empty.");
                        break;
                        }
                    if (!ContentParserUtil.pathWritable(l_targetIndexLocation))
                        {
                        l_script.invalidArgumentFound("Path " + l_targetIndexLocation + " is not writable.");
                        }
                    break;
                case OP_PREPARE:
                    // Force only changes the pending-request check in the second stage and is
                    // passed on to the preparation.
                    l_forcePrepare = l_script.hasOption(OPTION_FORCE_PREPARE);
                    break;
                case OP_LIST:
                    // The -lm value is compared with each ListMode name in lower case, so only
                    // 'all' or 'entry' typed in lower case match. 'ALL' leaves l_listMode null and
                    // reaches the error branch.
                    if (l_script.hasOption(OPTION_LIST_MODE))
                        {
                        String l_listModeString = l_script.getOptionStringValue(OPTION_LIST_MODE);
                        for (ListMode l_value : ListMode.values())
                            {
                            if (l_value.toString().toLowerCase().equals(l_listModeString))
                                {
                                l_listMode = l_value;
                                break;
                                }
                            }
                        }
                    if (l_listMode != null)
                        {
                        // The index id is optional for listing. Without it, the later slice lookup
                        // uses the only configured index or records an error. Path and virtual
                        // server are read only in ENTRY mode.
                        Integer l_listIndexId = l_script.getOptionIntValue(OPTION_INDEX_NUMBER);
                        if (l_listIndexId != null)
                            {
                            l_targetIndexId = l_listIndexId.intValue();
                            }
                        if (ListMode.ENTRY.equals(l_listMode))
                            {
                            l_entryPath = l_script.getOptionPath();
                            l_virtualServerName = l_script.getOptionVirtualServer();
                            }
                        }
                    else
                        {
                        l_script.invalidArgumentFound("List mode has to be one of \"" + ListMode.ALL.toString().toLowerCase() + "\" or \"" + ListMode.ENTRY.toString().toLowerCase() + "\"");
                        }
                    break;
                case OP_INSPECT:
                    // Inspect reads the optional index id plus path and virtual server. A path of
                    // exactly '/' is rejected, while a blank path passes this check.
                    Integer l_inspectIndexId = l_script.getOptionIntValue(OPTION_INDEX_NUMBER);
                    if (l_inspectIndexId != null)
                        {
                        l_targetIndexId = l_inspectIndexId.intValue();
                        }
                    l_entryPath = l_script.getOptionPath();
                    l_virtualServerName = l_script.getOptionVirtualServer();
                    if (StringUtils.isNotBlank(l_entryPath) && StringUtils.equals("/", l_entryPath))
                        {
                        l_script.invalidArgumentFound("Script can not be run on the root directory.");
                        }
                    break;
                case OP_STATUS:
                case OP_VERIFY:
                case OP_FULLVERIFY:
                case OP_REBUILD:
                    // A missing -t becomes UNLIMITED_RUN_TIME (-1). A given value must be at least
                    // 1: 0 or -5 is rejected, but a typed -1 equals the sentinel and is accepted
                    // as unlimited.
                    if (l_script.hasOption(OPTION_MAX_RUNTIME_MINUTES))
                        {
                        l_runTimeMinutes = l_script.getOptionIntValue(OPTION_MAX_RUNTIME_MINUTES);
                        }
                    else
                        {
                        l_runTimeMinutes = UNLIMITED_RUN_TIME;
                        }
                    if (l_runTimeMinutes != null && l_runTimeMinutes != UNLIMITED_RUN_TIME && l_runTimeMinutes < 1)
                        {
                        l_script.invalidArgumentFound("\"" + "Maximum of runtime minutes"
                                                      + "\" argument value has to be positive integer greater than 0.");
                        break;
                        }
                    l_entryPath = l_script.getOptionPath();
                    l_virtualServerName = l_script.getOptionVirtualServer();
                    if (StringUtils.isNotBlank(l_entryPath) && StringUtils.equals("/", l_entryPath))
                        {
                        l_script.invalidArgumentFound("Script can not be run on the root directory.");
                        break;
                        }
                    // The filter format is a sign, digits and a unit letter. Because find() is
                    // used, the pattern can match inside a longer string and only the first match
                    // counts. '+' selects the YOUNGER file set and '-' the OLDER one.
                    if (l_script.hasOption(OPTION_VERIFICATION_FILTER))
                        {
                        String l_filterString = l_script.getOptionStringValue(OPTION_VERIFICATION_FILTER);
                        Matcher l_matcher = FILTER_PATTERN.matcher(l_filterString);
                        if (!l_matcher.find())
                            {
                            l_script.invalidArgumentFound("Verification filter does not match expected format.");
                            break;
                            }
                        ModificationDateVerificationFilter.FileSet l_fileSet;
                        l_fileSet = "+".equals(l_matcher.group(1)) ? ModificationDateVerificationFilter.FileSet.YOUNGER : ModificationDateVerificationFilter.FileSet.OLDER;
                        String l_amountString = l_matcher.group(2);
                        long l_amount = 0;
                        try
                            {
                            // The digit group parses unless it exceeds the long range. In that
                            // case the NumberFormatException is wrapped and reaches the outer
                            // catch, giving an EXCEPTION result rather than an argument error.
                            l_amount = Long.valueOf(l_amountString);
                            }
                        catch (NumberFormatException l_nfe)
                            {
                            throw new InternalException(l_nfe);
                            }
                        long l_timeDiff = 0;
                        String l_unit = l_matcher.group(3);
                        // Units are converted to milliseconds, with a year counted as 365 days.
                        // For example, '+20d' gives 20 × 86,400,000 = 1,728,000,000 ms, '-30m'
                        // gives 1,800,000 ms and '2y' gives 730 days. The default branch cannot be
                        // reached through FILTER_PATTERN, whose unit class holds only these five
                        // letters.
                        switch (l_unit)
                        {
                        case "y":
                            l_timeDiff = TimeUnit.DAYS.toMillis(l_amount * 365);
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
                            throw new InternalException("Unknown time unit [" + l_unit + "] has been specified");
                        }
                        // The cut-off is now minus the offset, so '+20d' yields a timestamp 20
                        // days before the run, and the filter is built for the chosen file set
                        // relative to it.
                        long l_targetTimestamp = System.currentTimeMillis() - l_timeDiff;
                        l_filter = ModificationDateVerificationFilter.getFilterInstance(new Timestamp(l_targetTimestamp), l_fileSet);
                        }
                    else
                        {
                        // Without -vf, every entry goes to a boolean filter built with true.
                        l_filter = BooleanVerificationFilter.getFilterInstance(true);
                        }

                    // Status never gets a reindex mode, so l_mode stays -1 for it; the other three
                    // actions are mapped through getModeFromOperation. The skip options are parsed
                    // only for status.
                    if (!Operation.OP_STATUS.equals(l_operation))
                        {
                        l_mode = getModeFromOperation(l_operation);
                        }
                    else if (l_script.hasOption(OPTION_STATUSES_TO_SKIP) || l_script.hasOption(OPTION_OMIT_SCHEDULED))
                        {
                        if (l_script.hasOption(OPTION_STATUSES_TO_SKIP))
                            {
                            // Each comma-separated name is trimmed and upper-cased before valueOf,
                            // so 'indexed, missing' gives INDEXED and MISSING. An invalid name is
                            // reported and the loop continues, so every bad name appears among the
                            // errors.
                            String[] l_statuses = l_script.getOptionStringValue(OPTION_STATUSES_TO_SKIP).split(",");
                            for (String l_stringStatus : l_statuses)
                                {
                                try
                                {
                                l_statusesToSkip.add(SearchIndex2.IndexingStatus.valueOf(l_stringStatus.trim().toUpperCase()));
                                }
                                catch (IllegalArgumentException l_iae)
                                {
                                l_script.invalidArgumentFound("Invalid status specified, " + l_stringStatus + " is not a valid status.");
                                }
                                }
                            }
                        l_skipScheduled = l_script.hasOption(OPTION_OMIT_SCHEDULED);
                        }
                    // The staging flag is read for all four actions in this group, but only status
                    // passes it on.
                    l_checkPrepared = l_script.hasOption(OPTION_CHECK_STAGING_STATUSES);
                    break;
                default:
                    break;
                }
                }
            // Second stage: runServer starts the server side before any SearchConfiguration call.
            // Search must then be configured and every index location mounted for searching before
            // any action-specific check runs.
            if (l_script.areArgsOk())
                {
                // Run server.
                l_script.runServer();
                SearchConfiguration l_configuration;
                // When search is not configured, the mount check is not reached; both failures are
                // recorded as argument errors, not exceptions.
                if (!SearchConfiguration.getInstance().isSearchReady())
                    {
                    l_script.invalidArgumentFound("Indexing is not configured."
                                                  + " You need to enter the index location into the system parameters otherwise you cannot run this script.");
                    }
                else if (!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING))
                    {
                    l_script.invalidArgumentFound("One of the index locations is unavailable,"
                                                  + " check that all configured index locations are accessible and try again.");
                    }
                else
                {
                switch (l_operation)
                {
                case OP_UNORPHANE:
                case OP_OPTIMIZE:
                    l_configuration = SearchConfiguration.getInstance();
                    // The id from the first stage is resolved against the live slice set. An
                    // unknown id leaves l_targetSlice null and records an error, so neither helper
                    // is ever called with a null slice.
                    IndexManager l_manager = l_configuration.getIndexManager();
                    SliceSet l_slices = l_manager.getIndexes();
                    l_targetSlice = l_slices.getSliceById(l_targetIndexId);
                    if (l_targetSlice == null)
                        {
                        l_script.invalidArgumentFound("An index with id " + l_targetIndexId + " has not been found.");
                        }
                    break;
                case OP_COPY:
                    // Copy checks, in order: an index exists at the source, the target holds no
                    // files, and the target is not the physical location of any configured slice.
                    // The location comparisons are exact string matches, so '/idx' and '/idx/'
                    // count as different.
                    IndexComponentFactoryHolder l_holder = IndexComponentFactoryHolder.getInstance();
                    IndexComponentFactory l_factory = l_holder.getFactory();
                    if (!l_factory.indexExists(l_sourceIndexLocation))
                        {
                        l_script.invalidArgumentFound("No index has been found in the secified location " + l_sourceIndexLocation);
                        break;
                        }
                    else if (!ContentParserUtil.pathEmpty(l_targetIndexLocation))
                        {
                        l_script.invalidArgumentFound("Target directory " + l_targetIndexLocation + " may not contain any files");
                        break;
                        }
                    else
                        {
                        // All configured slices are gathered into one set, so the target check and
                        // the source lookup iterate the same snapshot.
                        Set<IndexSlice> l_allSlices = new HashSet<IndexSlice>();
                        l_manager = SearchConfiguration.getInstance().getIndexManager();
                        l_slices = l_manager.getIndexes();
                        l_allSlices.addAll(l_slices.getAllIndexes());
                        for (IndexSlice l_slice : l_allSlices)
                            {
                            if (StringUtils.equals(l_targetIndexLocation, l_slice.getPhysicalLocation()))
                                {
                                l_script.invalidArgumentFound("Target directory " + l_targetIndexLocation + " is pointing to an existing index.");
                                break;
                                }
                            }
                        // When the source equals a configured slice's location, that slice becomes
                        // l_lockingSlice and copyIndex takes its commit lock. A source that
                        // matches no slice is copied without any lock.
                        if (l_script.areArgsOk())
                            {
                            for (IndexSlice l_slice : l_allSlices)
                                {
                                if (StringUtils.equals(l_sourceIndexLocation, l_slice.getPhysicalLocation()))
                                    {
                                    l_lockingSlice = l_slice;
                                    break;
                                    }
                                }
                            }
                        }
                    break;
                case OP_MERGE:
                    // Every merge source must hold an index, and neither the target nor any source
                    // may be the location of a configured slice. A source that is a live slice is
                    // refused rather than locked, unlike copy.
                    IndexAdminManager l_adminManager = SearchConfiguration.getInstance().getIndexAdminManager();
                    for (String l_sourceIndexPath : l_mergedLocations)
                        {
                        if (!l_adminManager.doesIndexExistIn(l_sourceIndexPath))
                            {
                            l_script.invalidArgumentFound("No index has been found in the secified location " + l_sourceIndexPath);
                            break;
                            }
                        }
                    if (l_script.areArgsOk())
                        {
                        Set<IndexSlice> l_allSlices = new HashSet<IndexSlice>();
                        l_slices = l_adminManager.getIndexes();
                        l_allSlices.addAll(l_slices.getAllIndexes());
                        for (IndexSlice l_slice : l_allSlices)
                            {
                            if (StringUtils.equals(l_targetIndexLocation, l_slice.getPhysicalLocation()))
                                {
                                l_script.invalidArgumentFound("Target directory " + l_targetIndexLocation + " is pointing to an existing index.");
                                break;
                                }
                            for (String l_sourceIndexPath : l_mergedLocations)
                                {
                                if (StringUtils.equals(l_sourceIndexPath, l_slice.getPhysicalLocation()))
                                    {
                                    l_script.invalidArgumentFound("Source directory " + l_sourceIndexPath + " is pointing to an existing index.");
                                    break;
                                    }
                                }
                            }
                        }
                    break;
                case OP_PREPARE:
                    // Unless forced, prepare is refused while any prepared slice still has pending
                    // prepare requests. The admin context serves only these lookups and is rolled
                    // back in every case.
                    if (!l_forcePrepare)
                        {
                        Context l_context = null;
                        try
                        {
                        l_context = AdminUtil.getContextForAdmin("VerifyIndex");
                        l_manager = SearchConfiguration.getInstance().getIndexManager();
                        IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();
                        l_slices = l_manager.getIndexes();
                        // The prepared slices are copied into a list before iterating; the first
                        // slice with pending requests records the error and ends the loop.
                        List<IndexSlice> l_preparedIndexes = new ArrayList<IndexSlice>(l_slices.getPreparedIndexes());
                        for (IndexSlice l_slice : l_preparedIndexes)
                            {
                            if (l_requestManager.hasPendingPrepareRequests(l_slice, l_context))
                                {
                                l_script.invalidArgumentFound("Cannot run PREPARE before all requests from the previous run are processed by the WFS servers.");
                                break;
                                }
                            }
                        }
                        finally
                            {
                            if (l_context != null)
                                {
                                l_context.rollbackContext();
                                }
                            }
                        }
                    break;
                case OP_LIST:
                    break;
                case OP_INSPECT:
                    // Inspect needs an existing virtual server and a target slice: the slice with
                    // the given id, or the single configured index when no id was given. For
                    // example, two indexes and no -in leave the slice null and record that an id
                    // is needed.
                    VirtualServer l_vs = VirtualServer.find(l_virtualServerName);
                    if (l_vs == null)
                        {
                        l_script.invalidArgumentFound("Specified Virtual Server not found.");
                        break;
                        }
                    l_configuration = SearchConfiguration.getInstance();
                    l_manager = l_configuration.getIndexManager();
                    l_slices = l_manager.getIndexes();
                    List<IndexSlice> l_indexes = new ArrayList<IndexSlice>(l_slices.getAllIndexes());
                    if (l_targetIndexId != -1)
                        {
                        l_targetSlice = l_slices.getSliceById(l_targetIndexId);
                        }
                    else if (l_indexes.size() == 1)
                        {
                        l_targetSlice = l_indexes.get(0);
                        }
                    if (l_targetSlice == null)
                        {
                        if (l_targetIndexId != -1)
                            {
                            l_script.invalidArgumentFound("An index with id " + l_targetIndexId + " has not been found.");
                            }
                        else
                            {
                            l_script.invalidArgumentFound("You system contains more than one index, please specify valid index id for this operation.");
                            }
                        }
                    break;
                case OP_STATUS:
                    // With -cs, status requires at least one prepared index to be configured.
                    if (l_checkPrepared)
                        {
                        l_manager = SearchConfiguration.getInstance().getIndexManager();
                        l_slices = l_manager.getIndexes();
                        Set<IndexSlice> l_preparedIndexes = l_slices.getPreparedIndexes();
                        if (l_preparedIndexes.isEmpty())
                            {
                            l_script.invalidArgumentFound("There have been no prepared indexes configured.");
                            break;
                            }
                        }
                    break;
                case OP_VERIFY:
                case OP_FULLVERIFY:
                case OP_REBUILD:
                    // When a virtual server is named, it must exist and the path must resolve on
                    // it; addRules registers a BOTH_OR_NONE rule for path and virtual server.
                    // Without a virtual server nothing is checked here.
                    if (l_virtualServerName != null)
                        {
                        VirtualServer l_vs1 = VirtualServer.find(l_virtualServerName);
                        if (l_vs1 == null)
                            {
                            l_script.invalidArgumentFound("Specified Virtual Server not found.");
                            }
                        else
                            {
                            Context l_context = null;
                            try
                            {
                            l_context = AdminUtil.getContextForAdmin("VerifyIndex");
                            // The admin context serves only this lookup and is rolled back
                            // afterwards, whether or not the entry was found.
                            FileSystemEntry l_entry = FileSystem.findEntry(l_vs1, l_entryPath, false, l_context);
                            if (l_entry == null)
                                {
                                l_script.invalidArgumentFound("Target path " + l_entryPath + " not found on specified virtual server " + l_virtualServerName + ".");
                                }
                            }
                            finally
                                {
                                if (l_context != null)
                                    {
                                    l_context.rollbackContext();
                                    }
                                }
                            }
                        }
                    break;
                default:
                }
                // listing and status checks also resolve the target index
                if (l_script.areArgsOk()
                    && (Operation.OP_LIST.equals(l_operation) || Operation.OP_STATUS.equals(l_operation)))
                    {
                    // This uses the same resolution as inspect: an explicit id first, otherwise
                    // the only index. For status it acts as a check that a usable index can be
                    // resolved.
                    l_configuration = SearchConfiguration.getInstance();
                    IndexManager l_manager = l_configuration.getIndexManager();
                    SliceSet l_slices = l_manager.getIndexes();
                    List<IndexSlice> l_indexes = new ArrayList<IndexSlice>(l_slices.getAllIndexes());
                    if (l_targetIndexId != -1)
                        {
                        l_targetSlice = l_slices.getSliceById(l_targetIndexId);
                        }
                    else if (l_indexes.size() == 1)
                        {
                        l_targetSlice = l_indexes.get(0);
                        }
                    if (l_targetSlice == null)
                        {
                        if (l_targetIndexId != -1)
                            {
                            l_script.invalidArgumentFound("An index with id " + l_targetIndexId + " has not been found.");
                            }
                        else
                            {
                            l_script.invalidArgumentFound("You system contains more than one index, please specify valid index id for this operation.");
                            }
                        }
                    else if (ListMode.ENTRY.equals(l_listMode))
                        {
                        // In ENTRY mode with a virtual server, the path must exist on it and be a
                        // FileSystemDirectory; a path to a file is rejected.
                        if (l_virtualServerName != null)
                            {
                            VirtualServer l_vs1 = VirtualServer.find(l_virtualServerName);
                            if (l_vs1 == null)
                                {
                                l_script.invalidArgumentFound("Specified Virtual Server not found.");
                                }
                            else
                                {
                                Context l_context = null;
                                try
                                {
                                l_context = AdminUtil.getContextForAdmin("VerifyIndex");
                                FileSystemEntry l_entry = FileSystem.findEntry(l_vs1, l_entryPath, false, l_context);
                                if (l_entry == null)
                                    {
                                    l_script.invalidArgumentFound("Target path " + l_entryPath + " not found on specified virtual server " + l_virtualServerName + ".");
                                    }
                                else if (!(l_entry instanceof FileSystemDirectory))
                                    {
                                    l_script.invalidArgumentFound("Target path " + l_entryPath + " is not a directory.");
                                    }
                                }
                                finally
                                    {
                                    if (l_context != null)
                                        {
                                        l_context.rollbackContext();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                }
            // Third stage: runs only if both validation stages passed. Most actions log through an
            // ApiScriptLogger, which adds a timestamp to each line.
            if (l_script.areArgsOk())
                {
                ApiScriptLogger l_logger = new ApiScriptLogger(l_script);
                switch (l_operation)
                {
                case OP_UNORPHANE:
                    unorphane(l_targetSlice, l_logger);
                    break;
                case OP_OPTIMIZE:
                    optimize(l_targetSlice, l_shrinkIndex, l_logger);
                    break;
                case OP_COPY:
                    copyIndex(l_sourceIndexLocation, l_targetIndexLocation, l_useHardlinks, l_lockingSlice, l_strictLocking, l_logger);
                    break;
                case OP_MERGE:
                    mergeIndexes(l_mergedLocations, l_targetIndexLocation, l_logger);
                    break;
                case OP_PREPARE:
                    prepareIndexes(l_forcePrepare, l_logger);
                    break;
                case OP_LIST:
                    IndexEntryCount l_counter = new IndexEntryCount();
                    // ALL mode lists every entry in the slice. ENTRY mode lists from the root when
                    // no path was given, and otherwise from the given directory on the named
                    // virtual server.
                    if (ListMode.ALL.equals(l_listMode))
                        {
                        l_counter.listAllIndexEntries(l_targetSlice, l_logger, true);
                        }
                    else
                        {
                        if (StringUtils.isBlank(l_entryPath))
                            {
                            l_counter.listRootIndexEntries(l_targetSlice, l_logger, true);
                            }
                        else
                            {
                            l_counter.listDirectoryIndexEntries(l_targetSlice, l_entryPath, l_virtualServerName, l_logger, true);
                            }
                        }
                    break;
                case OP_INSPECT:
                    inspectEntry(l_entryPath, l_virtualServerName, l_targetSlice, l_logger);
                    break;
                case OP_STATUS:
                    // Status writes its table through a plain ApirunTableLogger, whose messages
                    // lack the timestamp prefix that ApiScriptLogger adds.
                    printIndexStatus(l_entryPath, l_virtualServerName, l_runTimeMinutes, l_statusesToSkip, l_skipScheduled, l_checkPrepared, new ApirunTableLogger(l_script));
                    break;
                case OP_VERIFY:
                case OP_FULLVERIFY:
                case OP_REBUILD:
                    // Verify, fullverify and rebuild share this call and differ only in the mode
                    // and filter chosen in the first stage.
                    indexMaintenance(l_mode, l_entryPath, l_virtualServerName, l_runTimeMinutes, l_filter, l_logger);
                    break;
                case OP_CHECK_ORPHANS:
                    checkOrphanedParseFiles(l_logger);
                    break;
                case OP_FIX_ORPHANS:
                    fixOrphanedParseFiles(l_logger);
                    break;
				case OP_INDEX_STATISTICS:
					indexStatistics(l_logger);
					break;
                // Every Operation constant has a case above, so this branch is reached only if a
                // constant is added without one.
                default:
                    throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
                }
                }
            // Argument errors from any stage end here: help and the recorded errors are printed,
            // and the result becomes ARGUMENT_ERROR.
            if (!l_script.areArgsOk())
                {
                l_script.printHelpAndError();
                l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
                }
            }
        catch (Exception l_e)
            {
            l_script.log(l_e);
            l_result = ApirunUtility.ScriptResult.EXCEPTION;
            }
        finally
            {
            // finishScript's return value becomes the process exit code. System.exit runs in the
            // finally block, so it is reached after exceptions too.
            System.exit(l_script.finishScript(l_result));
            }
        }

    /**
     * Concatenates, for each slice, a heading with its physical location and the LuceneDriver's
     * statistics text, then logs it all as one message. When search is not working, the logged
     * message is empty. Every slice is cast to IndexSliceImpl, so any other IndexSlice
     * implementation throws ClassCastException.
     */
    public static void indexStatistics(ReindexingLogger p_logger) throws BridelinException
        {
        StringBuilder l_builder = new StringBuilder();
        if (ContentSearchFactory.isSearchWorking())
            {
            IndexManager l_mgr = SearchConfiguration.getInstance().getIndexManager();
            SliceSet l_slices = l_mgr.getIndexes();
            for (IndexSlice l_slice : l_slices.getAllIndexes())
                {
                IndexSliceImpl l_sliceToCheck = (IndexSliceImpl)l_slice;
                LuceneDriver l_driver = l_sliceToCheck.getLuceneDriver();
                l_builder.append("Internal statistics for the index stored in: " + l_slice.getPhysicalLocation() + "\n");
                l_builder.append(l_driver.getIndexStatistics());
                }
            }
        p_logger.log(l_builder.toString());
        }

    /**
     * Walks the slices the same way as indexStatistics, but logs a heading per slice followed by
     * the root-level entry counts from one shared IndexEntryCount. It passes false as the last
     * flag, where listentries passes true. Nothing is logged when search is not working.
     */
    public static void indexEntryStatus(ApirunTableLogger p_logger) throws BridelinException
        {
        if (ContentSearchFactory.isSearchWorking())
            {
            IndexManager l_mgr = SearchConfiguration.getInstance().getIndexManager();
            SliceSet l_slices = l_mgr.getIndexes();
            IndexEntryCount l_entryCount = new IndexEntryCount();
            for (IndexSlice l_slice : l_slices.getAllIndexes())
                {
                IndexSliceImpl l_sliceToCheck = (IndexSliceImpl)l_slice;
                p_logger.log("Internal statistics for the index stored in: " + l_slice.getPhysicalLocation() + "\n");
                l_entryCount.listRootIndexEntries(l_sliceToCheck, p_logger, false);
                }
            }
        }

    /**
     * A parsed file is orphaned when the request id taken from its name exists in no document
     * store. Each file checks the stores in order and stops at the first hit, so the cost is at
     * most files × stores lookups. The admin context only reads; it is rolled back on success and
     * nulled so the finally block, which covers exceptions, does not roll it back twice.
     */
    private static List<String> getOrphanedFiles() throws BridelinException
        {
        List<String> l_orphaned = new ArrayList<String>();
        Context l_adminContext = null;
        try
            {
            l_adminContext = AdminUtil.getContextForAdmin("getOrphanedFiles");
            // gather all DocumentStores
            List<DocumentStore> l_docStores = getAllDocumentStores(l_adminContext);
            for (String l_fileName : getAllParsedFileNames())
                {
                boolean l_found = false;
                Iterator<DocumentStore> l_stores = l_docStores.iterator();
                // The request id comes from the file name alone, before any store is queried.
                int l_reqId = IndexingRequest.getRequestIdFromParsedFileName(l_fileName);
                while (!l_found && l_stores.hasNext())
                    {
                    DocumentStore l_store = l_stores.next();
                    // Each store is asked with the shared admin context; l_found ends the while
                    // loop at the first store that knows the id.
                    l_found = IndexingRequestManager.getInstance().indexingRequestExists(l_store, l_reqId, l_adminContext);
                    }
                if (!l_found)
                    {
                    l_orphaned.add(l_fileName);
                    }
                }
            l_adminContext.rollbackContext();
            l_adminContext = null;
            }
        finally
            {
            if (l_adminContext != null)
                {
                l_adminContext.rollbackContext();
                }
            }
        return l_orphaned;
        }

    /**
     * Logs how many orphaned names were found, then prints only those whose file still exists in
     * the parsed-files location. A name whose file disappeared in the meantime is counted but not
     * printed.
     */
    private static void checkOrphanedParseFiles(ReindexingLogger p_logger) throws BridelinException
        {
        p_logger.log("Checking for unorphaned files started.");
        List<String> l_orphaned = getOrphanedFiles();
        p_logger.log("Found " + l_orphaned.size() + " files from parsing.");
        for (String l_fileName : l_orphaned)
            {
            File l_toCheck = new File(ContentParserUtil.getParsedFilePath(SearchConfiguration.getInstance().getParsedFilesLocation(), l_fileName));
            if (l_toCheck.exists())
                {
                p_logger.log("File: " + l_toCheck.getAbsolutePath());
                }
            }
        }

    /**
     * Deletes each orphaned parsed file that still exists, logging each deletion and a final
     * count. The orphan search runs again here, so the result reflects the database at call time
     * rather than an earlier checkorphans run.
     */
    private static void fixOrphanedParseFiles(ReindexingLogger p_logger) throws BridelinException
        {
        p_logger.log("Fixing unorphaned files started.");
        List<String> l_orphaned = getOrphanedFiles();
        int l_filesDeleted = 0;
        for (String l_fileName : l_orphaned)
            {
            File l_toDelete = new File(ContentParserUtil.getParsedFilePath(SearchConfiguration.getInstance().getParsedFilesLocation(), l_fileName));
            if (l_toDelete.exists())
                {
                p_logger.log("Deleting orphaned file: " + l_toDelete.getAbsolutePath());
                l_toDelete.delete();
                l_filesDeleted++;
                }
            }
        p_logger.log("Script deleted " + l_filesDeleted + " orphaned files from parsing.");
        }

    /**
     * Writes one table row per entry with its indexing status. A single file is handled directly;
     * anything else is walked by a BatchedFileSystemOperator. Skipped statuses and, when
     * requested, already-scheduled entries are filtered out in both branches. It throws before
     * opening a context when the virtual server is missing or search is not working.
     */
    private static void printIndexStatus(final String p_entryPath, final String p_virtualServerName, Integer p_runTimeMinutes,
                                         final Set<SearchIndex2.IndexingStatus> p_statusesToSkip, final boolean p_skipScheduled, final boolean p_checkPrepared, final ApirunTableLogger p_logger) throws BridelinException
        {
        VirtualServer l_server = VirtualServer.find(p_virtualServerName);
        if (l_server == null)
            {
            throw new InternalException("Virtual server " + p_virtualServerName + " not found.");
            }
        if (!ContentSearchFactory.isSearchWorking())
            {
            throw new InternalException("Search index directory is not avaiable at the moment, check if it can be accessed and try later.");
            }
        Context l_adminContext = null;
        try
            {
            l_adminContext = AdminUtil.getContextForAdmin("fixOrphanedParseFiles");
            FileSystemEntry l_entry = FileSystem.findEntry(l_server, p_entryPath, false, l_adminContext);
            // Column widths for the table header in display order; LinkedHashMap keeps insertion
            // order, so the columns print as Status, Sched, File/Dir, Name, Parent.
            Map<String, Integer> l_header = new LinkedHashMap<String, Integer>();
            l_header.put("Status", 7);
            l_header.put("Sched", 5);
            l_header.put("File/Dir", 10);
            l_header.put("Name", 50);
            l_header.put("Parent", 100);
            p_logger.logTableHeader(l_header);
            // EntryStatusOperation receives the negation of p_checkPrepared, so with -cs it is
            // built with false. The skip set is copied into a final local so the anonymous filter
            // below can capture it.
            final EntryStatusOperation l_operation = new EntryStatusOperation(!p_checkPrepared, p_logger);
            final Set<SearchIndex2.IndexingStatus> l_statusesToSkip = new HashSet<SearchIndex2.IndexingStatus>();
            l_statusesToSkip.addAll(p_statusesToSkip);
            // The content search's index is cast to SearchIndex2 for status lookups. The same
            // instance serves the single-file check and the batch filter.
            ContentSearch3 l_search = ContentSearchFactory.createContentSearch3();
            final SearchIndex2 l_searchIndex = (SearchIndex2)l_search.getSearchIndex();
            if (l_entry instanceof FileSystemFile)
                {
                // For a single file, the scheduled lookup runs only when skipping was requested,
                // because || short-circuits. The file is then printed only if its status is not in
                // the skip set; for example, -ss INDEXED on an indexed file prints nothing.
                if (!p_skipScheduled||!IndexingRequestManager.getInstance().isScheduled(l_entry.getName(), l_entry.getVirtualServer(), l_adminContext))
                    {
                    SearchIndex2.IndexingStatus l_status = l_searchIndex.getIndexingStatus(l_searchIndex.createIndexEntry(l_entry.getName(), l_entry.getVirtualServer()), l_adminContext);
                    if (!l_statusesToSkip.contains(l_status))
                        {
                        l_operation.doOperationOnOneEntry(l_entry, BatchedFileSystemOperation.TraversingDirection.TR_DOWN, l_adminContext);
                        }
                    }
                }
            else
                {
                // The batch always commits, visits files and folders, and uses no locking. A
                // timeout is set only for a limited run, in seconds, so -t 10 gives 600. Changes
                // to the directory tree during the walk are ignored.
                BatchedOperationConfig l_config = new BatchedOperationConfig(l_operation, BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
                if (UNLIMITED_RUN_TIME!=p_runTimeMinutes)
                    {
                    l_config.setTimeoutInSeconds(p_runTimeMinutes * 60);
                    }
                l_config.ignoreDirectoryTreeChanges();
                // A filter is installed only when there is something to skip; without one, every
                // entry reaches EntryStatusOperation.
                if (CollectionUtils.isNotEmpty(l_statusesToSkip)||p_skipScheduled)
                    {
                    // filter entries by status
                    BatchVerificationFilter l_statusFilter = new BatchVerificationFilter(new VerificationFilter()
                        {
                        @Override
                        public boolean shouldVerify(FileSystemEntry p_entry, Context p_context) throws BridelinException
                            {
                            // Search readiness and mounting are checked again for every entry, so
                            // search being disabled or the index becoming unavailable during the
                            // walk throws StorageServerException and stops the batch.
                            if (!SearchConfiguration.getInstance().isSearchReady())
                                {
                                throw new StorageServerException("Search has been disabled.", p_context);
                                }
                            if (!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING))
                                {
                                throw new StorageServerException("Index directory not available.", p_context);
                                }
                            // The status is checked before the scheduled lookup, so entries with a
                            // skipped status never cost an isScheduled call.
                            SearchIndex2.IndexingStatus l_status = l_searchIndex.getIndexingStatus(l_searchIndex.createIndexEntry(p_entry.getName(), p_entry.getVirtualServer()), p_context);
                            if (l_statusesToSkip.contains(l_status))
                                {
                                return false;
                                }
                            if (p_skipScheduled&&IndexingRequestManager.getInstance().isScheduled(p_entry.getName(), p_entry.getVirtualServer(), p_context))
                                {
                                return false;
                                }
                            return true;
                            }
                        });
                    l_config.setFilter(l_statusFilter);
                    }
                // The walk starts at p_entryPath on the resolved server and runs with the admin
                // context's user, properties and configuration data rather than the context
                // itself.
                BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_config, p_entryPath, l_server, l_adminContext.getContextUser(), l_adminContext.getProperties(),
                                                                                     l_adminContext.getContextConfigData(), BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16);
                OperationResult l_result = l_operator.doOperation();
                // A non-success result rethrows the exception the operator recorded, so the
                // finally block rolls the admin context back instead of committing.
                if (!OperationResult.OperationResultType.SUCCESS.equals(l_result.getResultType()))
                    {
                    throw l_result.getExceptionThrown();
                    }
                }
            // The commit happens only after the whole walk has succeeded; clearing the reference
            // stops the finally block from rolling back.
            l_adminContext.commitContext();
            l_adminContext = null;
            }
        finally
            {
            if (l_adminContext != null)
                {
                l_adminContext.rollbackContext();
                }
            }
        }

    /**
     * Delegates the deleted-document check to the IndexUnorphaner singleton for the slice resolved
     * in main.
     */
    private static void unorphane(IndexSlice p_targetSlice, ReindexingLogger p_logger) throws BridelinException
        {
        IndexUnorphaner l_unorphaner = IndexUnorphaner.getInstance();
        l_unorphaner.unorphaneBatchCheck(p_targetSlice, p_logger);
        }

    /**
     * Casts to IndexSliceImpl to reach its LuceneDriver; when the slice has no driver, nothing
     * happens and nothing is logged.
     */
    private static void optimize(IndexSlice p_targetSlice, boolean p_shrinkIndex, ReindexingLogger p_logger) throws BridelinException
        {
        LuceneDriver l_driver = ((IndexSliceImpl)p_targetSlice).getLuceneDriver();
        if (l_driver != null)
            {
            l_driver.optimize(p_shrinkIndex, p_logger);
            }
        }

    /**
     * Converts minutes to seconds for reindex and keeps the sentinel unchanged: 5 minutes becomes
     * 300, while unlimited stays -1. A new SearchIndexDBImpl then runs reindex with the mode from
     * getModeFromOperation, the path, the server name and the filter.
     */
    private static void indexMaintenance(int p_mode, String p_entryPath, String p_virtualServerName, Integer p_runTimeMinutes, VerificationFilter p_filter,
            ReindexingLogger p_logger) throws BridelinException, IOException
        {
        SearchIndexDBImpl l_searchIndex = new SearchIndexDBImpl();

        int l_runSeconds = p_runTimeMinutes == UNLIMITED_RUN_TIME?UNLIMITED_RUN_TIME:p_runTimeMinutes * 60;
        l_searchIndex.reindex(p_mode, p_logger, l_runSeconds, p_entryPath, p_virtualServerName, p_filter);
        }

    /**
     * Merges the source index directories into the target through LuceneDriver.mergeIndexes, using
     * the analyzer class named by the global LUCENE_ANALYZER parameter. main has already checked
     * that there are at least two sources, each holding an index and none used by a configured
     * slice, and that the target is empty and writable.
     */
    private static void mergeIndexes(List<String> p_mergedLocations, String p_targetIndexLocation, ReindexingLogger p_logger) throws BridelinException, IOException
        {
        Parameter l_luceneAnalyzerParam = Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER);
        String l_analyzerClass = l_luceneAnalyzerParam.getValue();
        p_logger.log("Starting the merge operation. It can take a very long time for very large indexes.");
        p_logger.log("Do not add the target created index directory as an indexing location into WFS before the operation finishes!");
        p_logger.log("Processing, please wait ...");
        LuceneDriver.mergeIndexes(p_mergedLocations, p_targetIndexLocation, l_analyzerClass);
        p_logger.log(p_mergedLocations.size() + " indexes have been merged into " + p_targetIndexLocation);
        }

    /**
     * Copies a source index directory entry by entry into the target, either as plain copies or as
     * hard links. When p_lockedSlice is given, Lucene commits for that slice are locked for the
     * whole copy. If that lock cannot be taken at once (a wait of 0), the method logs and returns
     * without copying. Locks are released in reverse order: the commit lock first, then any write
     * side opened in strict mode.
     */
    private static void copyIndex(String p_sourceIndexLocation, String p_targetIndexLocation, boolean p_useHardlinks, IndexSlice p_lockedSlice, boolean p_strict, ReindexingLogger p_logger) throws BridelinException
        {
        Context l_commitLockingContext = null;
        LuceneDriver l_openedDriver = null;
        try
            {
            if (p_lockedSlice != null)
                {
                if (p_strict)
                    {
                    // query write lock
                    LuceneDriver l_driver = ((IndexSliceImpl)p_lockedSlice).getLuceneDriver();
                    if (l_driver != null)
                        {
                        // In strict mode the write side of the source slice is opened first, with
                        // 60000 ms as the wait argument, so index updates are held off for the
                        // whole copy and not only commits. Once opened, it is closed again with
                        // ROLLBACK in the inner finally, or before returning when no commit lock
                        // is acquired.
                        if (l_driver.openForWrite(null, 60000L))
                            {
                            l_openedDriver = l_driver;
                            }
                        }
                    }
                p_logger.log("Trying to acquire index commit lock");
                // A non-null context means the commit lock is held. Committing that context later
                // releases it, and rolling it back in the outer finally is the fallback.
                l_commitLockingContext = IndexingLocker.lockLuceneCommits(p_lockedSlice.getId(), 0L);
                if (l_commitLockingContext==null)
                    {
                    // On failure, any strict-mode write side is closed here, because the inner
                    // finally that normally closes it belongs to the copy step and is never
                    // entered on this path.
                    p_logger.log("Could not acquire index lock, another operation might be in progress");
                    if (l_openedDriver != null)
                        {
                        l_openedDriver.closeForWrite(LuceneDriver.CloseStrategy.ROLLBACK);
                        }
                    return;
                    }
                }
            p_logger.log("Index lock successfuly acquired");
            p_logger.log("Copying index directory from " + p_sourceIndexLocation + " to " + p_targetIndexLocation);
            // Only the direct children of the source directory are visited. main requires an empty
            // target, and both Files.copy and Files.createLink without options fail with
            // FileAlreadyExistsException if a name already exists. An IOException is wrapped in
            // InternalException, and the finally blocks still release the locks.
            try (DirectoryStream<Path> l_stream = Files.newDirectoryStream(Paths.get(p_sourceIndexLocation)))
                {
                for (Iterator<Path> l_paths = l_stream.iterator(); l_paths.hasNext(); )
                    {
                    Path l_sourceFile = l_paths.next();
                    // The target keeps each source file's name; for example, source /a/seg_1 with
                    // target /b gives /b/seg_1.
                    Path l_targetFile = Paths.get(p_targetIndexLocation, l_sourceFile.getFileName().toString());
                    p_logger.log("Copying file from" + l_sourceFile.toString() + " to " + l_targetFile.toString());
                    if (p_useHardlinks)
                        {
                        Files.createLink(l_targetFile, l_sourceFile);
                        }
                    else
                        {
                        Files.copy(l_sourceFile, l_targetFile);
                        }
                    }
                }
            catch (IOException l_ioe)
                {
                throw new InternalException(l_ioe);
                }
            finally
                {
                // The nested finally makes sure the strict-mode write side is closed with ROLLBACK
                // even when committing the lock context throws.
                if (p_lockedSlice != null)
                    {
                    try
                        {
                        if (l_commitLockingContext != null)
                            {
                            p_logger.log("Trying to unlock the index commit lock");
                            // Committing the locking context releases the commit lock; the
                            // reference is cleared so the outer finally does not roll it back.
                            l_commitLockingContext.commitContext();
                            l_commitLockingContext = null;
                            p_logger.log("Index commit lock successfuly unlocked");
                            }
                        }
                    finally
                        {
                        if (l_openedDriver != null)
                            {
                            l_openedDriver.closeForWrite(LuceneDriver.CloseStrategy.ROLLBACK);
                            }
                        }
                    }
                }
            }
        finally
            {
            // The context is still non-null here only when the commit above did not complete, for
            // example because commitContext threw; rolling back then releases the lock.
            if (l_commitLockingContext != null)
                {
                l_commitLockingContext.rollbackContext();
                l_commitLockingContext = null;
                }
            }
        }

    /**
     * Hands preparation of all prepared indexes to a new SearchIndexDBImpl. With p_forcePrepare,
     * main skipped the pending-request check, and the flag is passed on unchanged.
     */
    private static void prepareIndexes(boolean p_forcePrepare, ReindexingLogger p_logger) throws BridelinException
        {
        ContentSearch3 l_search = ContentSearchFactory.createContentSearch3();
        // The search's own index is a SearchIndexImpl (or null); the preparation is SearchIndexDBImpl's.
        SearchIndexDBImpl l_searchIndex = new SearchIndexDBImpl();
        l_searchIndex.prepareIndexesForProduction(p_forcePrepare, p_logger);
        }

    /**
     * Looks the virtual server up again, builds an IndexingPath from the entry path and that
     * server, and has the target slice's LuceneDriver write the stored data for that path to the
     * logger.
     */
    private static void inspectEntry(String p_entryPath, String p_virtualServerName, IndexSlice p_targetSlice, ApiScriptLogger p_logger) throws BridelinException
        {
        VirtualServer l_virtualServer = VirtualServer.find(p_virtualServerName);
        if (l_virtualServer == null)
            {
            throw new InternalException("Virtual server " + p_virtualServerName + " not found.");
            }
        IndexingPath l_path = new IndexingPath(p_entryPath, l_virtualServer);
        LuceneDriver l_driver = ((IndexSliceImpl)p_targetSlice).getLuceneDriver();
        l_driver.inspectDocument(l_path, p_logger);
        }

    /**
     * Resolves each document store name to its DocumentStore in the given context, keeping the
     * order of getAllDocumentStoreNames.
     */
    private static List<DocumentStore> getAllDocumentStores(Context p_context) throws BridelinException
        {
        List<DocumentStore> l_stores = new ArrayList<DocumentStore>();
        for (String l_dsName : DocumentStore.getAllDocumentStoreNames(p_context))
            {
            l_stores.add(DocumentStore.findDocumentStore(l_dsName, p_context));
            }
        return l_stores;
        }

    /**
     * Lists the names in the parsed-files location. File.list returns null when the location is
     * not a directory or cannot be read, and that case becomes an empty list, so both orphan
     * actions then find nothing.
     */
    private static List<String> getAllParsedFileNames()
        {
        File l_parent = new File(SearchConfiguration.getInstance().getParsedFilesLocation());
        String[] l_parsedFiles = l_parent.list();
        if (l_parsedFiles == null)
            {
            return Collections.EMPTY_LIST;
            }
        return Arrays.asList(l_parent.list());
        }

    /**
     * Return the appropriate mode needed to call SearchIndexDBImpl.reindex()
     *
     * @param p_operation        script operation
     *
     * @return                   reindexing mode
     */
    private static int getModeFromOperation(Operation p_operation)
            throws InternalException
        {
        // main calls this only for verify, fullverify and rebuild. The mapping is verify 0,
        // fullverify 1, rebuild 2 and optimize 3; any other operation throws.
        switch (p_operation)
            {
        case OP_OPTIMIZE:
            return 3;
        case OP_VERIFY:
            return 0;
        case OP_FULLVERIFY:
            return 1;
        case OP_REBUILD:
            return 2;
        default:
            throw new InternalException("Operation mode not found");
            }
        }

    private static String getUtilityUsage()
        {
        return "This command provides index maintenance.";
        }

    private static void addOptions(ApirunUtility p_script) throws BridelinException
        {
        // Actions are registered in enum declaration order, which LinkedHashMap preserves; the map
        // is sized to the number of operations.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        for (Operation l_operation : Operation.values())
            {
            l_actions.put(l_operation.getActionName(), l_operation.getDescription());
            }
        p_script.addActionOption(l_actions);
        // Path and virtual server are common options; their descriptions name the actions they
        // apply to using the action names, so renaming an action updates the help.
        p_script.addCommonOption(ApirunUtility.CommonOptions.PATH, ApirunUtility.Optionality.OPTIONAL,
                                 "Target path for indexing. This parameter is required when status action has been specified. This option applies only"
                                 + " to the following actions: " + Operation.OP_LIST.getActionName()
                                 + ", " + Operation.OP_INSPECT.getActionName() + ", " + Operation.OP_STATUS.getActionName() + ", " + Operation.OP_VERIFY.getActionName() + ", " + Operation.OP_FULLVERIFY.getActionName() + ", "
                                 + Operation.OP_REBUILD.getActionName() + ". A path, if specified, can not" + " point to a root directory, i.e. a path denoted by '/' is not accepted. "
                                 + "If you want to reindex the whole file system, omit the path option. "
                                 + "In this case the reindexing operation will continue at the point where the" + " operation had been run before for the whole file system.");
        p_script.addCommonOption(ApirunUtility.CommonOptions.VIRTUAL_SERVER, ApirunUtility.Optionality.OPTIONAL, "Target virtual server, if not set all virtual servers are targeted, virtual server must be specified if the path has been specified. This option applies only to the following actions: "
                                 + Operation.OP_LIST.getActionName() + ", " + Operation.OP_INSPECT.getActionName() + ", " + Operation.OP_STATUS.getActionName() + ", " + Operation.OP_VERIFY.getActionName() + ", "
                                 + Operation.OP_FULLVERIFY.getActionName() + ", " + Operation.OP_REBUILD.getActionName() + ".");
        p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.OUTPUT_FILE));
        p_script.addCommonOption(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE, ApirunUtility.Optionality.OPTIONAL, ApirunUtility.getCommmonOptionDescription(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE)
                                                                                      + " Note that Search Tracing should be enabled otherwise the output file will be empty.");
        // -t takes whole minutes; main turns its absence into UNLIMITED_RUN_TIME and rejects
        // values below 1 other than -1.
        p_script.addIntegerOption(OPTION_MAX_RUNTIME_MINUTES, "maxruntimeminutes", ApirunUtility.Optionality.OPTIONAL, "Maximum runtime minutes, if not set then the script will run until completed. This option applies only to the following actions: "
                                 + Operation.OP_STATUS.getActionName() + "," + Operation.OP_VERIFY.getActionName() + ", " + Operation.OP_FULLVERIFY.getActionName() + ", " + Operation.OP_REBUILD.getActionName() + ".", "minutes");
        // The help for -vf describes the same sign, number and unit syntax that FILTER_PATTERN
        // accepts.
        p_script.addStringOption(OPTION_VERIFICATION_FILTER, "verificationfilter", ApirunUtility.Optionality.OPTIONAL, "Tells how many time units to look back for an entry to be eligible for verification."
                + " This parameter accepts following format [+-][number][timeunit] where: plus or minus directs whether to consider timestamps after or before specified number of timeunits,"
                + " number tells how many timeunits to go back or forth,timeunit is one of y - for year, d - for days, h - for hour, m - for minute,"
                + " s - for seconds. Filter examples: +20d stands for all files not older than 20 days from now-30m stands for all files older than 30 minutes from now."
                + " This option applies only to the following actions: " + Operation.OP_STATUS.getActionName() + ", " + Operation.OP_VERIFY.getActionName()
                + ", " + Operation.OP_FULLVERIFY.getActionName() + ", " + Operation.OP_REBUILD.getActionName() + ".", "[+-][number][timeunit]");
        // main parses these values with IndexingStatus.valueOf after trimming and upper-casing,
        // which accepts any constant of that enum.
        p_script.addStringOption(OPTION_STATUSES_TO_SKIP, "skipstatuses", ApirunUtility.Optionality.OPTIONAL, "Comma-separated list (no space!) of status names that will be skipped when checking the indexing status, multiple choice from ["
                                 + SearchIndex2.IndexingStatus.CONTENT_CHANGED.toString() + ", " + SearchIndex2.IndexingStatus.CONTENT_FAILED.toString() + ", " + SearchIndex2.IndexingStatus.EXCLUDED_MISSING.toString() + ", "
                                 + SearchIndex2.IndexingStatus.EXCLUDED_PRESENT.toString() + ", " + SearchIndex2.IndexingStatus.INDEXED.toString() + ", " + SearchIndex2.IndexingStatus.METADATA_CHANGED.toString() + ", "
                                 + SearchIndex2.IndexingStatus.MISSING.toString() + "]. " + "This option applies only to the following actions: " + Operation.OP_STATUS.getActionName() + ".", "statuses list");
        p_script.addNoValueOption(OPTION_OMIT_SCHEDULED, "omitscheduled", ApirunUtility.Optionality.OPTIONAL,
                                  "Adding the option skip the files that have already been scheduled for indexing. This option applies only to the following action: " + Operation.OP_STATUS.getActionName() + ".");
        p_script.addNoValueOption(OPTION_CHECK_STAGING_STATUSES, "checkstaging", ApirunUtility.Optionality.OPTIONAL,
                                  "Statuses will be checked in prepared indexes instead of production ones. This option applies only to the following action: " + Operation.OP_STATUS.getActionName() + ".");
        p_script.addStringOption(OPTION_INDEX_SOURCE_PATH, "sourceindex", ApirunUtility.Optionality.OPTIONAL,
                                     "An index location to copy the files from. This option is required for the following actions: " + Operation.OP_COPY.getActionName(), "full path");
        p_script.addStringOption(OPTION_INDEX_TARGET_PATH, "targetindex", ApirunUtility.Optionality.OPTIONAL,
                                     "An index location to copy the files to. This option is required for the following actions: " + Operation.OP_COPY.getActionName() + ", " + Operation.OP_MERGE.getActionName(), "full path");
        p_script.addStringOption(OPTION_INDEX_MERGED_PATHS, "mergedindexes", ApirunUtility.Optionality.OPTIONAL,
                                     "Comma separated list index locations to merge the data from (no space after comma). This option is required for the following actions: " + Operation.OP_MERGE.getActionName(), "list of paths");
        p_script.addNoValueOption(OPTION_USE_HARDLINKS, "hardlinks", ApirunUtility.Optionality.OPTIONAL,
                                  "Adding the option copies files into the target directory using hardlinks instead of making plain copy. Hardlinking is instant but can cause interferences on some systems. If hardlinking does not work for you use copy. This option applies only to the following action: " + Operation.OP_COPY.getActionName() + ".");
        p_script.addNoValueOption(OPTION_STRICT_LOCKING, "strictlocking", ApirunUtility.Optionality.OPTIONAL,
                                  "Adding the option makes the script lock the target index for all updates, this will prevent any attempts to add new files into it until the operation ends. Use only when normal locking mode causes errors. This option applies only to the following action: " + Operation.OP_COPY.getActionName() + ".");
        p_script.addNoValueOption(OPTION_FORCE_PREPARE, "forceprepare", ApirunUtility.Optionality.OPTIONAL,
                                  "Makes the prepare operation force switching a preparation index into production ready state. "
                                  + "Use only when you know what you are doing. This option applies only to the following action: " + Operation.OP_PREPARE.getActionName() + ".");
        // -in serves optimize, unorphane, listentries and inspect; for the last two main treats it
        // as optional and falls back to the single configured index.
        p_script.addIntegerOption(OPTION_INDEX_NUMBER, "indexnumber", ApirunUtility.Optionality.OPTIONAL,
                                      "Specifies the target index id to be optimized. This option is required for the following actions: "
                                      + Operation.OP_OPTIMIZE.getActionName() + ", " +  Operation.OP_UNORPHANE.getActionName() + ", " + Operation.OP_LIST.getActionName() + ", " + Operation.OP_INSPECT.getActionName() + ".", "index number");
        p_script.addNoValueOption(OPTION_SHRINK_INDEX, "shrinkindex", ApirunUtility.Optionality.OPTIONAL,
                "Directs the optimize operation to reduce the size occupied by the target index along with optimization."
                + " The operation can be several minutes longer than optimize without shrinking the index."
                + " This option applies only to the following action: " + Operation.OP_OPTIMIZE.getActionName() + ".");
        // The value hint and help use lower-cased ListMode names, matching the lower-case
        // comparison in main.
        p_script.addStringOption(OPTION_LIST_MODE, "listmode", ApirunUtility.Optionality.OPTIONAL,
                                 "A mode in which '" + Operation.OP_LIST.getActionName() + "' action operates, "
                                 + "'" + ListMode.ALL.toString().toLowerCase() + "' prints summary that contains all entries covered by the selected index, "
                                 + "'" + ListMode.ENTRY.toString().toLowerCase() + "' outputs the index coverage of entries currently in the DB. "
                                 + "For large indexes the 'all' mode can take a longer time than the 'entry' mode. The 'entry' mode will not show documents in the index that do not exist in the DB anymore. "
                                 + "In 'entry' mode you can use -p and -vs for specifying the target directory, otherwise the system root will be used. ", ListMode.ALL.toString().toLowerCase() + " or " + ListMode.ENTRY.toString().toLowerCase());
        }

    /**
     * Add rules to command.
     * @param p_script
     *            script object to add rules to
     * @throws BridelinException
     *             The exception
     */
    private static void addRules(ApirunUtility p_script) throws BridelinException
        {
        // get short option names
        String l_action = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.ACTION);
        String l_pathOpt = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.PATH);
        String l_virtualServerOpt = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.VIRTUAL_SERVER);
        String l_bridelinLog = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.OUTPUT_FILE);
        String l_output = ApirunUtility.getCommmonOptionShortName(ApirunUtility.CommonOptions.BRIDELIN_LOG_FILE);
        // Every action is always allowed, and each may be combined with the two common output
        // options.
        for (Operation l_operation : Operation.values())
            {
            // Pattern for the action option carrying this action's name, for example the action
            // option with the value 'verify'.
            ScriptArgumentPattern l_actionWithValue = ScriptArgumentPattern.forOption(l_action, l_operation.getActionName());
            p_script.addAlwaysAllowRule(l_actionWithValue);
            p_script.addRule(l_actionWithValue, ApirunUtility.Rules.ALLOWS,
                             ScriptArgumentPattern.forOption(l_bridelinLog),
                             ScriptArgumentPattern.forOption(l_output));
            }
        // Copy allows hard links and, further down, strict locking, and it requires both source
        // and target paths.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_COPY.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOption(OPTION_USE_HARDLINKS));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_STATUS.getActionName()), ApirunUtility.Rules.ALLOWS,
                         ScriptArgumentPattern.forOptions(OPTION_OMIT_SCHEDULED, OPTION_STATUSES_TO_SKIP, OPTION_MAX_RUNTIME_MINUTES, OPTION_VERIFICATION_FILTER, OPTION_CHECK_STAGING_STATUSES));
        // Status is the only action in the verification group that requires a path; verify,
        // fullverify and rebuild only allow one.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_STATUS.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(l_pathOpt));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_FULLVERIFY.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_MAX_RUNTIME_MINUTES, OPTION_VERIFICATION_FILTER));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_REBUILD.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_MAX_RUNTIME_MINUTES, OPTION_VERIFICATION_FILTER));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_VERIFY.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(l_pathOpt, OPTION_MAX_RUNTIME_MINUTES, OPTION_VERIFICATION_FILTER));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_PREPARE.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOption(OPTION_FORCE_PREPARE));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_COPY.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOptions(OPTION_INDEX_SOURCE_PATH, OPTION_INDEX_TARGET_PATH));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_COPY.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOption(OPTION_STRICT_LOCKING));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_OPTIMIZE.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOption(OPTION_SHRINK_INDEX));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_OPTIMIZE.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_INDEX_NUMBER));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_UNORPHANE.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_INDEX_NUMBER));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_MERGE.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOptions(OPTION_INDEX_MERGED_PATHS, OPTION_INDEX_TARGET_PATH));
        // These REQUIRES rules refuse a source path or merged paths without a target, whatever the
        // action.
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_INDEX_SOURCE_PATH), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_INDEX_TARGET_PATH));
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_INDEX_MERGED_PATHS), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_INDEX_TARGET_PATH));
        // Path and virtual server must be given together or not at all; main checks a path only
        // when a virtual server name is present.
        p_script.addRule(ScriptArgumentPattern.forOption(l_pathOpt), ApirunUtility.Rules.BOTH_OR_NONE, ScriptArgumentPattern.forOption(l_virtualServerOpt));
        // listentries requires -lm with the value entry or all. Entry mode allows path and virtual
        // server, while all mode denies them.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_LIST.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOption(OPTION_LIST_MODE, ListMode.ENTRY.toString().toLowerCase(), ListMode.ALL.toString().toLowerCase()));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_LIST.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOption(OPTION_INDEX_NUMBER));
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_LIST_MODE, ListMode.ENTRY.toString().toLowerCase()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(l_pathOpt, l_virtualServerOpt));
        p_script.addRule(ScriptArgumentPattern.forOption(OPTION_LIST_MODE, ListMode.ALL.toString().toLowerCase()), ApirunUtility.Rules.DENIES, ScriptArgumentPattern.forOptions(l_pathOpt, l_virtualServerOpt));
        // inspect requires both path and virtual server and also allows an index id.
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_INSPECT.getActionName()), ApirunUtility.Rules.REQUIRES, ScriptArgumentPattern.forOptions(l_pathOpt, l_virtualServerOpt));
        p_script.addRule(ScriptArgumentPattern.forOption(l_action, Operation.OP_INSPECT.getActionName()), ApirunUtility.Rules.ALLOWS, ScriptArgumentPattern.forOptions(OPTION_INDEX_NUMBER));
        }

    /**
     * Table logger used by most actions; it prefixes each message with the current GMT time in
     * square brackets, for example '[<time>] Processing, please wait ...'.
     */
    private static class ApiScriptLogger extends ApirunTableLogger
        {
        private ApiScriptLogger(ApirunUtility p_script)
            {
            super(p_script);
            }

        @Override
        protected String formatMessage(String p_msg)
            {
            return "[" + ServletUtil.getGMT().toString() + "] " + p_msg;
            }
        }



    /**
     * Modes of listentries, matched against the -lm value by lower-cased name.
     */
    private enum ListMode { ALL, ENTRY };

    /**
     * A sign, one or more digits and one unit letter; main reads groups 1, 2 and 3. With find(),
     * '+20d' matches as a whole, and a longer string containing it would match too.
     */
    private static final Pattern FILTER_PATTERN = Pattern.compile("([\\+\\-])([0-9]+)([ydhms])");
    /**
     * Sentinel meaning no time limit; it stays -1 both in minutes and after conversion to seconds
     * in indexMaintenance.
     */
    private static final int UNLIMITED_RUN_TIME = -1;

    /**
     * Private, so the class is used only through its static methods.
     */
    private VerifyIndex()
        {
        }

    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/VerifyIndex.java#27 $");
        }
    }
