package com.bridelin.storageServer.directoryService.util;

import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is used for updating group paths that have been corrupted.
 *
 * Command line options:
 *
 *       -i FileName_with_ID_map
 *                           Name of the file with the input list.  Each line holds
 *                           'ExistingID,NewID' (or 'ExistingID|NewID'); values containing
 *                           commas must be quoted with '"' or http escaped.
 *                           Lines starting with '#' are ignored.
 *
 *       -c IDToFix|NewID
 *                           Corrupt ID of the directory service group principal to change, and the new ID
 *                           to replace it with, separated by a '|'.
 *
 *       -o LogFile          Complete path of where a log file will be stored.
 *
 * If the -o option is not specified, the information will be logged to standard out.
 */

public class GroupPrincipalCleanup
{
    private final static String OPTION_INPUT_FILE = "i";
    private final static String OPTION_LOG_OUT_FILE = "o";

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/directoryService/util/GroupPrincipalCleanup.java#21 $");
    }

    /**
     * Main entry-point when invoked from the command line.
     *
     * Instructs the change of the corrupt group principal ID to the new ID
     * as input by the user.
     *
     * @param p_args Command line arguments.
     */
    public static void main(String[] p_args)
    {
        // Make sure we are running in application runmode as this is a command-line utility
        Properties l_props = System.getProperties();
        // Set before any server classes are used, so the run mode is already in place while they
        // initialise.
        l_props.put("Bridelin.RunMode", "application");

        // Check the number of command-line arguments
        if ((p_args == null) || (p_args.length != 2) && (p_args.length != 4) && (p_args.length != 6))
        {
            printUsage();
            System.exit(1);
        }
        else
        {
            String l_fileName = null;                   // Name of file containing the input map of corrupt
                                                        // IDs and their associated fixed group paths
            String l_commandLineArg = null;             // Property from the command line with the current and new value
            String l_logFileName = null;                // Name of file where a log of this utility will be written
            Map<String, String> l_inputMap = new HashMap<String, String>(); // Map containing the corrupt ID map

            // Get command-line arguments passed in from the command line
            for (int i=0; i<p_args.length; i += 2)
            {
                // Check which arguments were specified
                if (p_args[i].equals("-"+OPTION_INPUT_FILE))
                {
                    l_fileName = p_args[i+1];
                }
                else if (p_args[i].equals("-"+OPTION_LOG_OUT_FILE))
                {
                    l_logFileName = p_args[i+1];
                }
                else if (p_args[i].equals("-c"))
                {
                    l_commandLineArg = p_args[i+1];
                }
                else
                {
                    // An unknown flag prints usage and returns, and the run ends with exit status
                    // 0 rather than 1.
                    printUsage();
                    return;
                }
            }

            // Create new class for logging any messages we have
            DirectoryServiceUtilLog l_log = new DirectoryServiceUtilLog(l_logFileName);

            l_log.log("GRP_CLEAN_PARSING_BEGIN", true);
            l_log.newline();

            // Parse input file and add the resulting values to the map.
            if (l_fileName != null)
            {
                l_log.log("GRP_CLEAN_PARSING_FILE", l_fileName, false);
                l_log.newline();
                File l_file = new File(l_fileName);
                // Command-line pairs are added after file pairs, so a -c pair overrides a file
                // entry with the same existing ID.
                l_inputMap.putAll(parseInputFile(l_file, l_log));
            }

            // Parse command line argument and add it to the map
            if (l_commandLineArg != null)
            {
                l_log.log("GRP_CLEAN_PARSING_CMDLN", l_commandLineArg, false);
                l_log.newline();
                l_inputMap.putAll(parseInputLine(l_commandLineArg, false, l_log));
            }

            // Log that we are done parsing input
            l_log.newline();
            l_log.log("GRP_CLEAN_PARSING_END", true);
            l_log.newline();

            // Check to see if any input was read from any of the calls to parsing
            if (l_inputMap.size() == 0)
            {
                // No input was read from the various inputs (command line, input file, etc)
                l_log.log("GRP_CLEAN_NO_INPUT", true);
                printUsage();
                l_log.close();
                System.exit(1);
            }
            else
            {
                // Each ID change is committed on its own; a failure rolls back only that change
                // and the loop goes on with the next ID.
                Context l_context = null;

                try
                {
                    // Notify user that we are about to start the fix
                    l_log.log("GRP_CLEAN_FIXING_BEGIN", true);
                    l_log.newline();

                    // Get Context for User to authenticate to the server as
                    l_context = AdminUtil.getContextForAdmin("GroupPrincipalCleanup");

                    Iterator<String> l_keys = l_inputMap.keySet().iterator();
                    String l_oldID = null;
                    String l_newID = null;
                    Map<String, String> l_fixed = new HashMap<String, String>();     // Map to keep track of changes that were
                                                                                    // successfully made
                    Map<String, String> l_errored = new HashMap<String, String>();   // Map to keep track of changes that failed
                                                                                    // to be made for some reason.

                    // Loop through all the IDs we need to fix
                    while (l_keys.hasNext())
                    {
                        try
                        {
                            // Get the ID to fix and its replacement from the input map
                            l_oldID = l_keys.next();
                            l_newID = l_inputMap.get(l_oldID);

                            // Notify user that we are attempting a fix for this corrupt ID path
                            l_log.log("GRP_CLEAN_CHANGING_ID", new String[] { l_oldID, l_newID }, false);

                            // Fix the corrupt ID
                            GroupPrincipalUtil.changeDirectoryServiceGroupID(ServletUtil.string2HttpSafe(l_oldID),
                                                                             ServletUtil.string2HttpSafe(l_newID),
                                                                             l_context);

                            // Recorded before the commit, so an ID whose commit throws shows up in
                            // both the fixed and errored summaries.
                            l_fixed.put(l_oldID, l_newID);

                            l_context.commitContext();
                        }
                        catch(Exception l_e)
                        {
                            l_log.log("GRP_CLEAN_ERROR_CHANGING_ID", new String[] { l_oldID, l_e.getMessage() }, true);
                            l_errored.put(l_oldID, l_newID);

                            // Rollback whatever we may have done to the database
                            try
                            {
                                l_context.rollbackContext();
                            }
                            catch(Exception l_e2)
                            {
                                // The rollback failed, so there is not much we can do here
                                XSSLog.logException(0, "somewhere", "Rollback failed",l_e2);
                            }
                        }
                    }

                    l_log.newline();
                    l_log.log("GRP_CLEAN_FIXING_END", true);
                    l_log.newline();

                    // Log the log processing summary information
                    logSummary(l_log, l_fixed, l_errored);
                }
                catch(Exception l_e)
                {
                    l_log.log("GRP_CLEAN_ERROR_GETTING_CONTEXT", l_e.getMessage(), true);
                }
                finally
                {
                    // Clean up the passed in Context
                    if (l_context!=null)
                    {
                        try
                        {
                            // A final rollback discards anything left uncommitted before the log
                            // is closed.
                            l_context.rollbackContext();
                        }
                        catch(Exception l_e)
                        {
                            XSSLog.logException(0, "somewhere",
                                                "Rollback failed", l_e);
                        }
                    }
                    l_log.close();
                }
            }

        }


        // Reached even when the context could not be obtained, so that failure also exits with
        // status 0.
        System.exit(0);
    }


    private static void printUsage()
    {
        System.out.println("");
        System.out.println("");
        System.out.println("cleanLdapGroups [-i InputFile (path)] [-c \"ExistingID|NewID\"] [-o LogFile (Path)]");
        System.out.println("");
        System.out.println("   Input File Example: ");
        System.out.println("   cleanLdapGroups -i /usr/local/GroupUpdate.txt -o /usr/local/GroupUpdate.log");
        System.out.println("");
        System.out.println("   Command Line Example: ");
        System.out.println("   cleanLdapGroups -c \"CN=group1,CN=Users,DC=corp,DC=example|cn=group1,cn=Users,dc=Corp,dc=example\" -o /usr/local/GroupUpdate.log");
        System.out.println("");
        System.out.println("   If a LogFile is not specified all Logging will");
        System.out.println("   go to Standard Out instead.");
        System.out.println("");
        System.out.println("   Inputs can be handled in http escaped format:");
        System.out.println("     CN%3Dgroup1%2CCN%3DUsers%2CDC%3Dcorp%2CDC%3Dexample");
        System.out.println("   Or in nonescaped format:");
        System.out.println("     CN=group1,CN=Users,DC=corp,DC=example");
        System.out.println("");
        System.out.println("");
    }

    private static Map<String, String> parseInputFile(File p_inputFile, DirectoryServiceUtilLog p_log)
    {
        Map<String, String> l_input = new HashMap<String, String>();

        try
        {
            // The file is read as UTF-8, and try-with-resources closes the reader on every path.
            try(BufferedReader l_reader = new BufferedReader(new InputStreamUTF8Reader(p_inputFile)))
            {
                String l_line = null;

                // Read line by line from the input file, making sure to exclude comments
                while ((l_line = l_reader.readLine()) != null)
                {
                    // Exclude any comments from the input file
                    if (!l_line.startsWith("#"))
                    {
                        // A later line with the same existing ID overwrites the earlier one.
                        l_input.putAll(parseInputLine(l_line, true, p_log));
                    }
                }
            }
        }
        catch(FileNotFoundException l_fnfe)
        {
            p_log.log("GRP_CLEAN_ERROR_OPENING_FILE", new String[] { p_inputFile.getPath(), l_fnfe.getMessage() }, true);
        }
        catch(IOException l_ioe)
        {
            p_log.log("GRP_CLEAN_ERROR_READING_FILE", new String[] { p_inputFile.getPath(), l_ioe.getMessage() }, true);
        }
        // Returns whatever was parsed before a read error, or an empty map if the file could not
        // be opened.
        return l_input;
    }

    private static Map<String, String> parseInputLine(String p_line, boolean p_fromFile, DirectoryServiceUtilLog p_log)
    {
        Map<String, String> l_lineMap = new HashMap<String, String>();

        try
        {
            String l_first = null;
            String l_last = null;
            String l_token = null;
            StringBuffer l_buffer = new StringBuffer();
            boolean l_insideQuote = false;
            // Inside a file a ',' or '|' separates the two IDs; on the command line only '|' does,
            // because the IDs themselves contain commas. Quotes are always delimiters so
            // separators inside them can be kept.
            String l_delimeters = ((p_fromFile) ? ",|\"" : "|\"");

            // Set up a string tokenizer.
            StringTokenizer l_tokenizer = new StringTokenizer(p_line, l_delimeters, true);

            while(l_tokenizer.hasMoreTokens())
            {
                l_token = l_tokenizer.nextToken();
                if (l_token.equals("\""))
                {
                    // The quote characters themselves are dropped from the value. Example: "a,b",c
                    // gives a,b mapped to c.
                    l_insideQuote = !l_insideQuote;
                }
                else if (l_token.equals(",") || l_token.equals("|"))
                {
                    if (l_insideQuote)
                    {
                        l_buffer.append(l_token);
                    }
                    else
                    {
                        if (l_first == null)
                        {
                            l_first = ServletUtil.httpURISafe2String(l_buffer.toString());
                            l_buffer = new StringBuffer();
                        }
                        else
                        {
                            // A second unquoted separator rejects the whole line; nothing from it
                            // goes into the map.
                            throw new Exception("More than one deliminator found in line.");
                        }
                    }
                }
                else
                {
                    l_buffer.append(l_token);
                }
            }

            // With no separator, the first ID stays null and the whole line is rejected.
            if (l_first == null)
            {
                throw new Exception("No deliminator found in line.");
            }
            l_last = ServletUtil.httpURISafe2String(l_buffer.toString());

            l_lineMap.put(l_first, l_last);

            p_log.log("GRP_CLEAN_PARSE", new String[] { p_line, l_first, l_last }, false);
        }
        catch(Throwable l_t)
        {
            // Any parse failure, including a bad escape, is logged and leaves this line's map
            // empty, so one bad line never stops the run.
            p_log.log("GRP_CLEAN_PARSE_ERROR", new String[] { p_line, l_t.getMessage() }, false);
        }

        return l_lineMap;
    }

    /**
     * Logs a summary of all the groups that were processed, and the success
     * of the processing.
     *
     * @param p_log The logger for logging.
     * @param p_fixed The successfully fixed IDs.
     * @param p_errored Any IDs that could not be processed.
     */
    private static void logSummary(DirectoryServiceUtilLog p_log, Map<String, String> p_fixed, Map<String, String> p_errored)
    {
        p_log.log("GRP_UTIL_SUMMARY", new String[] { String.valueOf(p_fixed.size()), String.valueOf(p_errored.size()) }, false);
        p_log.newline();

        String l_oldID = null;
        String l_newID = null;

        if (p_fixed.size() > 0)
        {
            p_log.log("GRP_UTIL_SUMMARY_SUCCESSFUL", false);

            // Log each ID that we fixed in the DB
            Iterator<String> l_keys = p_fixed.keySet().iterator();
            while (l_keys.hasNext())
            {
                l_oldID = l_keys.next();
                l_newID = p_fixed.get(l_oldID);
                p_log.log("GRP_CLEAN_SUMMARY_ACTION", new String[] { l_oldID, l_newID }, false);
            }
            p_log.newline();
        }

        if (p_errored.size() > 0)
        {
            p_log.log("GRP_UTIL_SUMMARY_ERRORED", false);

            // Log each ID that we failed to fix
            Iterator<String> l_keys = p_errored.keySet().iterator();
            while (l_keys.hasNext())
            {
                l_oldID = l_keys.next();
                l_newID = p_errored.get(l_oldID);
                p_log.log("GRP_CLEAN_SUMMARY_ACTION", new String[] { l_oldID, l_newID }, false);
            }
            p_log.newline();
        }
    }

}
