/*
 * Command-line entry point that parses bulk-load options, turns them into an action number, log
 * level, encoding and file names, and hands them to the loader chosen by the data type (users,
 * groups, dirs or perms). main first waits for ParameterMaster to report ready, then calls
 * initOptions before any parse, since getOptions returns null until initOptions has run. Every
 * loader works inside one admin Context that main commits when the loader returns and rolls back
 * if an exception escapes first. The exits on bad input with status 1 go through exitGracefully,
 * which also waits for ParameterMaster before calling System.exit.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.ActionHandler;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * This class is the driver for the Bulk Loader utility
 * 
 * 
 */

public class BridelinBulkLoader
{    
    //---------------------------------------------------------------------------
    /**
     * This method is the 'main' driver for the Bulk Loader utility
     * 
     * @param p_args An array of String parameters
     */
    public static void main(String[] p_args)
    {
        // Marks the JVM as running in application mode through the system properties, before the
        // parameter and logging classes are touched.
        Properties l_props = System.getProperties();
        l_props.put("Bridelin.RunMode", "application");
        Parameters.getCustomLogClasses();
        
        // wait until parameterMaster has been instantiated
        while (!ParameterMaster.isReady())
        {
            // Polls every 500 ms with no timeout; an interrupt is ignored and polling continues.
            try { Thread.sleep(500); } catch (InterruptedException l_ie) {}
        }
        
        MessageBundle l_msgBundle = MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
        
        // Must run before the first getOptions call, which otherwise hands null to the parser and
        // the help printer.
        initOptions(l_msgBundle);

        String l_inputFileName = null;
        String l_outputFileName = null;
        
        // Stays -1 when no -a option is given; that value is still boxed and passed to the loader.
        int l_action = -1;
        String l_actionName = null;
        String l_charEncoding = null;
        String l_verbosity = null;
        
        // create the command line parser
        CommandLineParser l_cmdParser = new PosixParser();
        CommandLine l_cmdLine = null;
        
        // Because -d is marked required in initOptions, the parser throws when it is absent, so a
        // bare -h also lands in this handler and prints the usage.
        try 
        {
            // now we parse the options passed in by the user.
            l_cmdLine = l_cmdParser.parse(getOptions(), p_args);
        }
        catch (ParseException l_exception) 
        {
            // well, it didn't work, print the error
            System.err.println(l_exception.getMessage());
            // print the help message as well
            s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
            // and make sure we end the program.
            exitGracefully(1);
        }
                    
        // If no command line could be parsed, print the help
        // and exit, so no more processing is done.
        if (l_cmdLine == null)
        {
            // Reached if parsing produced no CommandLine without throwing; prints usage and exits
            // with status 1.
            s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
            exitGracefully(1);
            return;
        }
        
        // if the command line was used simply to get help
        // then we print it and exit out, we aren't doing 
        // anything else.
        if ((l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.HELP))) || 
            (!l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.DATA))))
        {
            // Help requested or no -d given: usage is printed and the process ends with status 1,
            // not 0.
            s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
            exitGracefully(1);
        }
        
       List<String> l_dataOptions = null;

        String l_values[] = l_cmdLine.getOptionValues(getOptionContext(BulkLoaderOption.DATA));

        // getOptionValues yields null when -d carries no value, leaving l_dataOptions null and
        // sending the run to the invalid data type message at the end.
        if (l_values != null && l_values.length > 0)
        {
           l_dataOptions = Arrays.asList(l_values);
        }
        
        // Exactly one data type is accepted; a repeated -d such as -d users -d groups gives two
        // values and falls to the else branch, which prints an error and returns without going
        // through exitGracefully.
        if ((l_dataOptions != null) && (l_dataOptions.size() == 1))
        {
            String l_dataType = l_dataOptions.get(0);
            if(l_dataType != null)
            {
    
                if(l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.ACTION)))
                {
                    l_actionName = l_cmdLine.getOptionValue(getOptionContext(BulkLoaderOption.ACTION));

                    // Matches the -a text case-insensitively against the names ActionHandler
                    // reports for ids 1 to 7, checked in the order 1, 2, 6, 3, 7, 4, 5; the first
                    // match wins, so if two ids share a name the earlier one in that order is
                    // used.
                    if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(1)) )
                        l_action = 1;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(2)))
                        l_action = 2;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(6)))
                        l_action = 6;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(3)))
                        l_action = 3;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(7)))
                        l_action = 7;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(4)))
                        l_action = 4;
                    else if (l_actionName.equalsIgnoreCase(ActionHandler.getActionName(5)))
                        l_action = 5;
                    else
                    {
                        // An unknown action name prints an error and the usage, then ends with
                        // status 1.
                        System.err.println(l_msgBundle.getFormattedString("INVALID_ACTION", l_actionName));
        
                        // and make sure we end the program.
                        s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
                        exitGracefully(1);
                    }
                }

                // Stays null when -vv is absent and is passed to the loader as null.
                Integer l_logLevel = null;
                if(l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.LOGGING)))
                {
                    l_verbosity = l_cmdLine.getOptionValue(getOptionContext(BulkLoaderOption.LOGGING));
                     
                    if( l_verbosity != null)
                    {
    
                        // Verbosity words map to levels error 1, trace 2, all 3 and allnotrace 4,
                        // compared case-insensitively, so -vv TRACE gives 2.
                        if ("all".equalsIgnoreCase(l_verbosity))
                            l_logLevel = 3;
                        else if ("trace".equalsIgnoreCase(l_verbosity))
                            l_logLevel = 2;
                        else if ("allnotrace".equalsIgnoreCase(l_verbosity))
                            l_logLevel = 4;
                        else if ("error".equalsIgnoreCase(l_verbosity))
                            l_logLevel = 1;
                        else
                        {
                            System.err.println(l_msgBundle.getString("INVALID_LOG_LEVEL"));
        
                            // and make sure we end the program.
                            s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
                            exitGracefully(1);
                        }
                    }
                }

                if(l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.CHARACTER)))
                {
                     // Only the first value is kept for -c, and likewise for -i and -o below.
                     List<String> l_charEncodingOptions = Arrays.asList(l_cmdLine.getOptionValues(getOptionContext(BulkLoaderOption.CHARACTER)));
                     l_charEncoding = l_charEncodingOptions.get(0);
                }

                if(l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.INPUT)))
                {
                     List<String> l_inputOptions = Arrays.asList(l_cmdLine.getOptionValues(getOptionContext(BulkLoaderOption.INPUT)));
                     l_inputFileName = l_inputOptions.get(0);
                }

                if(l_cmdLine.hasOption(getOptionContext(BulkLoaderOption.OUTPUT)))
                {
                     List<String> l_outputOptions = Arrays.asList(l_cmdLine.getOptionValues(getOptionContext(BulkLoaderOption.OUTPUT)));
                     l_outputFileName = l_outputOptions.get(0);
                }

                // Held non-null only until the commit; the finally below relies on that to decide
                // whether to roll back.
                Context l_context = null;
                
                try
                {
                    try
                    {                    
                        // Fallback context id, kept when the local host lookup fails; otherwise
                        // InetAddress.toString gives the host name and address joined by a slash.
                        String l_contextID = "BulkLoader";
                        try 
                        {
                            l_contextID = InetAddress.getLocalHost().toString();
                        }
                        catch (Throwable l_t) { CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_t); }

                        // Opens the admin Context shared by whichever loader runs; it is committed
                        // or rolled back only here in main.
                        l_context = AdminUtil.getContextForAdmin(l_contextID);
                        
                        // The data type is matched case-insensitively; each loader receives the
                        // same seven arguments, with the action boxed from l_action.
                        if(l_dataType.equalsIgnoreCase("users"))
                        {
                            new BulkUserLoader().load(Integer.valueOf(l_action), l_inputFileName, l_outputFileName,
                                                           l_charEncoding, l_logLevel, l_context, l_msgBundle);
                        }
                        else if(l_dataType.equalsIgnoreCase("groups"))
                        {
                            new BulkGroupLoader().load(Integer.valueOf(l_action), l_inputFileName, l_outputFileName,
                                                            l_charEncoding, l_logLevel, l_context, l_msgBundle);
                        }
                        else if(l_dataType.equalsIgnoreCase("dirs"))
                        {
                            new BulkDirectoryLoader().load(Integer.valueOf(l_action), l_inputFileName, l_outputFileName,
                                                            l_charEncoding, l_logLevel, l_context, l_msgBundle);
                        }
                        else if(l_dataType.equalsIgnoreCase("perms"))
                        {
                            new BulkPermissionLoader().load(Integer.valueOf(l_action), l_inputFileName, l_outputFileName,
                                                            l_charEncoding, l_logLevel, l_context, l_msgBundle);
                        }
                        else
                        {
                            // An unknown data type prints an error and the usage but does not
                            // exit, so control still reaches the commit below.
                            System.err.println(l_msgBundle.getFormattedString("INVALID_DATATYPE", l_dataType));
                            s_formatter.printHelp(UTILITY_NAME, getOptions(), true);
                        }

                        // commit changes
                        l_context.commitContext();
                        // Clearing the reference after a successful commit stops the finally block
                        // from rolling back committed work.
                        l_context = null;
                    }
                    finally
                    {
                        // Reached with a live context only when an exception left the try before
                        // the commit.
                        if(l_context != null)
                            l_context.rollbackContext();
                    }
                }
                catch (BridelinException l_xe)
                {
                    // Only BridelinException is reported here. Other exceptions are not caught and
                    // leave main.
                    System.err.println(l_msgBundle.getFormattedString("BL_ERROR_OCCURED", l_xe.getMessage()));
                }
            }
        }           
        else
        {
            // Printed when -d gave zero or several values; main then returns normally instead of
            // calling exitGracefully.
            String l_errorMessage = l_msgBundle.getFormattedString("XY_LABEL_INVALID_DATA_TYPE","users or groups or dirs or perms");
                   
            System.err.println(l_errorMessage);
        }
        return;
    }

    /**
     * Shared usage printer used by every help and error path in main.
     */
    private static HelpFormatter s_formatter = new HelpFormatter();


    /**
     * Enumeration of the different posible commandline options that the bulk loader accepts.
     */
    private enum BulkLoaderOption {
        HELP,
        ACTION,
        DATA,
        CHARACTER,
        INPUT,
        OUTPUT,
        LOGGING
    }

    /**
     * Filled once by initOptions; null until then.
     */
    private static Options BULKLOADER_OPTIONS = null;

    public static Options getOptions() {
        return BULKLOADER_OPTIONS;
    }

    /**
     * Maps each BulkLoaderOption to the short name registered in initOptions, so the two must be
     * kept in step; LOGGING maps to the two-letter vv, the same text as OPTION_VERBOSITY.
     */
    public static String getOptionContext(BulkLoaderOption l_option) {
        switch (l_option) {
        case HELP:
            return "h";
        case ACTION:
            return "a";
        case DATA:
            return "d";
        case CHARACTER:
            return "c";
        case INPUT:
            return "i";
        case OUTPUT:
            return "o";
        case LOGGING:
            return "vv";
        default:
            return "help";  // Use the long-form of an option as the default value
        }
    }


    /**
     * Waits, printing a notice every 5 seconds, until ParameterMaster reports ready, then ends the
     * JVM with the given status; interrupts are ignored while waiting.
     */
    private static void exitGracefully(int p_exitCode) {
        while (!ParameterMaster.isReady()) {
            System.out.println("Waiting for system shutdown...");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException l_ie) {
            }
        }
        System.exit(p_exitCode);
    }

    private static final String UTILITY_NAME = "bulkload";
    /**
     * Short name of the verbosity option; must equal the LOGGING entry in getOptionContext for -vv
     * lookups to find it.
     */
    private static final String OPTION_VERBOSITY = "vv";


    static
    {
        // registers the version of this class
       ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BridelinBulkLoader.java#22 $");
    }

    /**
     * Initialize the valid Bulk Loader options.
     * 
     * @param p_msgBundle MessageBundle containing strings used for help text
     */
    private static void initOptions(MessageBundle p_msgBundle) {
        // h and ? share the long name help in one OptionGroup, so the parser accepts at most one
        // of them per command line.
        OptionGroup l_helpOptions = new OptionGroup();

        Option l_helpOpt1 = new Option("h", "help", false, p_msgBundle.getString("PRINT_HELP"));
        Option l_helpOpt2 = new Option("?", "help", false, p_msgBundle.getString("PRINT_HELP"));
        l_helpOptions.addOption(l_helpOpt1);
        l_helpOptions.addOption(l_helpOpt2);

        Option l_actionOption = new Option("a", "action", true, p_msgBundle.getString("PRINT_ACTION"));

        Option l_dataOption = new Option("d", "datatype", true, "");
        // Marking -d required makes the parser itself reject command lines that omit it.
        l_dataOption.setRequired(true);
        // The description is the bundle text followed by the four accepted data type words, which
        // must match the names tested in main.
        String l_dataOptionDesc = p_msgBundle.getFormattedString("DATA_TYPE_REQUIRED", "Data type");
        l_dataOptionDesc += " " + "users" + " | " + "groups" + " | " + "dirs" + " | " + "perms";
        l_dataOption.setDescription(l_dataOptionDesc);

        Option l_charOption = new Option("c", "encoding", true, p_msgBundle.getString("PRINT_CHARACTER_ENCODING"));

        Option l_inputOption = new Option("i", "input", true, p_msgBundle.getString("PRINT_INPUT_FILE_USAGE"));

        Option l_outputOption = new Option("o", "output", true, p_msgBundle.getString("PRINT_OUTPUT_FILE_USAGE"));

        Option l_loggingOption = new Option(OPTION_VERBOSITY, "verbosity", true, p_msgBundle.getString("PRINT_LOGGING_INFO"));


        // Options are built on every call but installed only the first time, so later calls leave
        // the first set and its help texts in place.
        if (BULKLOADER_OPTIONS == null) 
        {
            BULKLOADER_OPTIONS = new Options();
            BULKLOADER_OPTIONS.addOption(l_dataOption);
            BULKLOADER_OPTIONS.addOption(l_actionOption);
            BULKLOADER_OPTIONS.addOption(l_inputOption);
            BULKLOADER_OPTIONS.addOption(l_outputOption);
            BULKLOADER_OPTIONS.addOption(l_charOption);
            BULKLOADER_OPTIONS.addOption(l_loggingOption);
            BULKLOADER_OPTIONS.addOptionGroup(l_helpOptions);
        }

    }

}
