/*
 * Command-line entry point that validates arguments for detecting or repairing lost workflow
 * variables, then hands the work to LostWFVariables. main sets a run-mode system property, touches
 * server configuration, parses options built by getOptions, maps the action value to an Operation
 * and checks that the other options fit that operation. Valid input picks one of three
 * LostWFVariables constructors and calls proceed(). Every path ends in
 * doWaitForServerToCorrectlyStartAndExit, which polls ParameterMaster until it reports ready and
 * then calls System.exit. The exit code is 0 after a successful run and 1 after bad arguments or
 * an exception.
 */
package com.bridelin.workflow.util;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.workflow.util.LostWFVariables.Operation;

import java.io.File;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Utility class for fixing corrupted workflow variable data.
 */
public class FixLostWFVariables
{
    /**
     * Short option keys as typed after a dash; "id" is the one multi-character key, and getOptions
     * registers every key with the parser.
     */
    private final static String OPTION_ACTION = "a";
    private final static String OPTION_LANGUAGE_CODE = "l";
    private final static String OPTION_LOG_FILE = "o";
    private final static String OPTION_CLASS = "c";
    private final static String OPTION_VARIABLE_NAME = "n";
    private final static String OPTION_DEFAULT_VALUE = "d";
    private final static String OPTION_VARIABLE_ID = "id";
    private final static String OPTION_OVERWRITE = "w";
    /**
     * Accepted values of the action option, compared with equals, so they are case-sensitive;
     * "Detect" would be rejected as an invalid action name.
     */
    private final static String ACTION_LIST_WF = "detect";
    private final static String ACTION_LIST_WF_CUSTOM = "customdetect";
    private final static String ACTION_REPAIR_WF_AUTO = "auto";
    private final static String ACTION_REPAIR_WF_BATCH = "batch";
    private final static String ACTION_REPAIR_WF_SINGLE = "single";
    
    static
    {
        // Registers this class's version identifier string with ClassVersionCache when the class
        // is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/util/FixLostWFVariables.java#7 $");  //$NON-NLS-1$
    }

    
    
    // Methods
    
    
    
    /**
     * Main script function
     * @param p_args arguments
     */
    public static void main(String[] p_args)
    {
        try
        {
            Properties l_props = System.getProperties();
            // Set before the initialization calls below, so any code they run that reads this
            // system property sees the application run mode.
            l_props.put("Bridelin.RunMode","application");  //$NON-NLS-1$ //$NON-NLS-2$
            try
            {
                // Initialize Bridelin environment
                Parameters.getCustomLogClasses();
                // The returned log file name is discarded; both calls are made only for their side
                // effects on the environment.
                ServerGroup.getCurrentServerGroup().getLogFileName();
                
                // Vars
                Operation l_operation = Operation.LIST;
                // LIST is the fallback operation, and it stays LIST if parsing throws; l_argsOK is
                // false in that case, so nothing runs.
                String l_languageCode = null;
                File l_logFile = null;
                String l_actionClass = null;
                String l_variableName = null;
                String l_defaultValue = null;
                String l_variableId = null;
                
                // Flags
                boolean l_overwrite = false;
                boolean l_argsOK = true;
                // Error texts from every failed check are appended here, so one run reports all
                // argument problems together rather than only the first.
                String l_errorMessage = ""; //$NON-NLS-1$
                
                // Retrive cmd line arguments
                CommandLineParser l_cmdParser = new PosixParser();
                Options l_cmdOptions = FixLostWFVariables.getOptions();
                
                try
                {
                    // Parse arguments
                    CommandLine l_line = l_cmdParser.parse(l_cmdOptions, p_args);
                    
                    // Retrieve arguments list
                    if (l_line.getArgs().length > 0)
                    {
                        // Stray positional tokens, e.g. "fix -a detect extra", are reported but do
                        // not stop the remaining checks.
                        l_errorMessage += "Command contains unknown arguments."; //$NON-NLS-1$
                        l_argsOK = false;
                    }
                    
                    // The action option is declared required in getOptions, so the parser itself
                    // throws a ParseException when it is absent, and that exception is handled by
                    // the catch below.
                    if (l_line.hasOption(FixLostWFVariables.OPTION_ACTION))
                    {
                        String l_actionName = l_line.getOptionValue(FixLostWFVariables.OPTION_ACTION);
                        if (FixLostWFVariables.ACTION_LIST_WF.equals(l_actionName))
                        {
                            l_operation = Operation.LIST;
                        } 
                        else if (FixLostWFVariables.ACTION_LIST_WF_CUSTOM.equals(l_actionName))
                        {
                            l_operation = Operation.CUSTOM_LIST;
                        } 
                        else if (FixLostWFVariables.ACTION_REPAIR_WF_AUTO.equals(l_actionName))
                        {
                            l_operation = Operation.AUTO;
                        } 
                        else if (FixLostWFVariables.ACTION_REPAIR_WF_BATCH.equals(l_actionName))
                        {
                            l_operation = Operation.BATCH;
                        } 
                        else if (FixLostWFVariables.ACTION_REPAIR_WF_SINGLE.equals(l_actionName))
                        {
                            l_operation = Operation.SINGLE;
                        } 
                        else
                        {
                            l_errorMessage += l_actionName + " is not a valid action name value.\n"; //$NON-NLS-1$
                            l_argsOK = false;
                        }        
                    } 
                    else
                    {
                        l_errorMessage += "Missing required action argument.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }
                    
                    // Language code
                    l_languageCode = l_line.hasOption(FixLostWFVariables.OPTION_LANGUAGE_CODE) ? l_line.getOptionValue(FixLostWFVariables.OPTION_LANGUAGE_CODE) : null;
                    
                    // Log file
                    l_logFile = l_line.hasOption(FixLostWFVariables.OPTION_LOG_FILE) ? new File(l_line.getOptionValue(FixLostWFVariables.OPTION_LOG_FILE)) : null;
                    
                    // Action class
                    l_actionClass = l_line.hasOption(FixLostWFVariables.OPTION_CLASS) ? l_line.getOptionValue(FixLostWFVariables.OPTION_CLASS) : null;
                    
                    // Variable name
                    l_variableName = l_line.hasOption(FixLostWFVariables.OPTION_VARIABLE_NAME) ? l_line.getOptionValue(FixLostWFVariables.OPTION_VARIABLE_NAME) : null;
                    
                    // Default value
                    l_defaultValue = l_line.hasOption(FixLostWFVariables.OPTION_DEFAULT_VALUE) ? l_line.getOptionValue(FixLostWFVariables.OPTION_DEFAULT_VALUE) : null;
                    
                    // Variable id
                    l_variableId = l_line.hasOption(FixLostWFVariables.OPTION_VARIABLE_ID) ? l_line.getOptionValue(FixLostWFVariables.OPTION_VARIABLE_ID) : null;
                    
                    // Overwrite flag
                    l_overwrite = l_line.hasOption(FixLostWFVariables.OPTION_OVERWRITE);
                }
                catch(ParseException l_exp)
                {
                    // The parser's message is appended and validation still continues below;
                    // l_argsOK being false guarantees that the help text is printed instead of
                    // running the operation.
                    l_errorMessage += l_exp.getMessage() + "\n"; //$NON-NLS-1$
                    l_argsOK = false;
                }
                
                // Check if arguments fit choosen action
                if (Operation.AUTO == l_operation)
                {
                    // AUTO needs only a language code; the output file option is not checked here,
                    // so "-a auto -l en -o out.txt" passes, while "-a auto" alone fails on the
                    // missing language code.
                    if (null != l_variableId ||
                        null != l_defaultValue ||
                        null != l_variableName ||
                        null != l_actionClass ||
                        l_overwrite ||
                        null == l_languageCode)
                    {
                        l_errorMessage += "\"auto\" action requires option l only.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }
                } 
                else if(Operation.BATCH == l_operation)
                {
                    // BATCH needs runtime class, variable name and new value, and forbids a
                    // variable id and the overwrite flag; language code and output file are left
                    // unchecked.
                    if (null == l_actionClass ||
                        null == l_variableName ||
                        null == l_defaultValue ||
                        null != l_variableId ||
                        l_overwrite)
                    {
                        l_errorMessage += "\"batch\" action requires options c, n, d only.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }
                } 
                else if(Operation.SINGLE == l_operation)
                {
                    // SINGLE needs variable id and new value and forbids name and class; the
                    // overwrite flag is allowed here and nowhere else.
                    if (null == l_variableId ||
                        null == l_defaultValue ||
                        null != l_variableName || 
                        null != l_actionClass)
                    {
                        l_errorMessage += "\"single\" action requires options id, d only. Option w is not mandatory.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }
                } 
                else if(Operation.LIST == l_operation)
                {
                    // LIST rejects every repair-related option; only language code and output file
                    // may accompany it.
                    if (null != l_variableId ||
                        null != l_defaultValue ||
                        null != l_variableName || 
                        null != l_actionClass ||
                        l_overwrite)
                    {
                        l_errorMessage += "\"detect\" action does not require any parameters.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }   
                } 
                else if(Operation.CUSTOM_LIST == l_operation)
                {
                    // CUSTOM_LIST requires a variable name and rejects the other repair options,
                    // so the class and new value it later passes on are always null.
                    if (null != l_variableId ||
                        null != l_defaultValue ||
                        null == l_variableName || 
                        null != l_actionClass ||
                        l_overwrite)
                    {
                        l_errorMessage += "\"customdetect\" action requires parameter n only.\n"; //$NON-NLS-1$
                        l_argsOK = false;
                    }   
                }
                
                // Check if all parameters are valid
                if (!l_argsOK)
                {
                    // Printed to standard output rather than standard error, followed by the
                    // generated help text.
                    System.out.println("An error has occured while reading commandline arguments:\n" + l_errorMessage + "\n" + //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                                       "Please follow the syntax of script usage and try again.\n"); //$NON-NLS-1$
                    
                    HelpFormatter l_formatter = new HelpFormatter();
                    // The final true makes HelpFormatter build the usage line from the registered
                    // options; the string from getUtilityUsage is shown as the header, and no
                    // footer is printed.
                    l_formatter.printHelp("fixLostWFVariables", getUtilityUsage(), l_cmdOptions, null, true); //$NON-NLS-1$
                    // Exits with code 1, so the logging and exit code 0 after the dispatch below
                    // are never reached on this path.
                    doWaitForServerToCorrectlyStartAndExit();
                } 
                else
                {
                    // Run script
                    FixLostWFVariables.log("Operation started.\n"); //$NON-NLS-1$
                    LostWFVariables l_lostVariables;
                    // Each operation selects the constructor that carries exactly the options the
                    // checks above allowed for it.
                    if (Operation.SINGLE == l_operation)
                    {
                        l_lostVariables = new LostWFVariables(l_languageCode, l_logFile, l_variableId, l_defaultValue, l_overwrite);
                    }
                    else if (Operation.BATCH == l_operation || Operation.CUSTOM_LIST == l_operation)
                    {
                        // For CUSTOM_LIST the class and new value reaching this constructor are
                        // null, because the CUSTOM_LIST check forbids them.
                        l_lostVariables = new LostWFVariables(l_operation, l_languageCode, l_logFile, l_variableName, l_actionClass, l_defaultValue);
                    }
                    else
                    {
                        // LIST and AUTO reach this branch; the operation value tells
                        // LostWFVariables which of the two to perform.
                        l_lostVariables = new LostWFVariables(l_operation, l_languageCode, l_logFile);
                    }
                    // All detection or repair work happens inside proceed(); an exception from it
                    // skips the finish message and goes to the outer catch, which ends with exit
                    // code 1.
                    l_lostVariables.proceed();
                    FixLostWFVariables.log("Operation finished.\n"); //$NON-NLS-1$
                }
            }
            finally
            {
                // Flushes standard output even when an exception is on its way to the outer catch,
                // so messages printed so far are written before the stack trace.
                System.out.flush();
            }
        }
        catch(Exception l_e)
        {
            // Exceptions from setup, parsing or the repair run end up here and are printed to
            // standard error; the process then exits with code 1 after waiting for ParameterMaster
            // to report ready.
            l_e.printStackTrace();
            // The exception is handed to CustomLog after the stack trace has already been printed,
            // so the console output does not depend on what CustomLog does with it.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e); //$NON-NLS-1$
            try
            {
                // Normally never returns, because it ends in System.exit(1); the inner catch only
                // matters if the wait or the exit itself throws.
                FixLostWFVariables.doWaitForServerToCorrectlyStartAndExit();
            }
            catch(Exception l_ex)
            {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_ex); //$NON-NLS-1$
            }
        }
        
        // Exit
        FixLostWFVariables.doWaitForServerToCorrectlyStartAndExit(0);
    }
    
    
    /**
     * Function waits for server to correctly start or shut itself down, then
     * it exits the program with an error code 1.
     * */
    private static void doWaitForServerToCorrectlyStartAndExit()
    {
        // Shared by the invalid-argument path and the exception path, so both report failure with
        // the same exit code 1.
        FixLostWFVariables.doWaitForServerToCorrectlyStartAndExit(1);
    }
    
    
    /**
     * Function waits for server to correctly start or shut itself down, then
     * it exits the program with a specified error code.
     * */
    private static void doWaitForServerToCorrectlyStartAndExit(int p_exitCode)
    {
        //  wait for the server to finish starting, then shut down.
        if (!ParameterMaster.isReady())
        {
            // The message is printed once, before polling starts, and only when ParameterMaster is
            // not ready yet; if it is already ready the wait is silent.
            FixLostWFVariables.log("Waiting for system shutdown..."); //$NON-NLS-1$
        }
        // Polls every 500 ms and stops only once isReady returns true; an interrupt is swallowed
        // and polling goes on, so the process keeps running until that happens.
        while (!ParameterMaster.isReady())
        {
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException e){/* swallow */}
        }
        
        FixLostWFVariables.log("Script finished.");      //$NON-NLS-1$
        // Terminates the JVM, so no code after a call to this method runs and no finally blocks
        // that enclose the call are executed.
        System.exit(p_exitCode);
    }
    
    
    /**
     * Log to standard output
     * @param p_msg message text
     */
    private static void log(String p_msg)
    {
        // All progress messages go through this method, so they reach standard output together
        // with the parse error text.
        System.out.println(p_msg);
    }
    
    
    /**
     * Get command line options
     * @return command line options
     */
    private static Options getOptions()
    {
        // Builds a fresh Options set on each call; main calls it once and reuses the result for
        // both parsing and the help output.
        Options l_cmdOptions = new Options();
        
        // Action name
        OptionBuilder.withArgName("action_name"); //$NON-NLS-1$
        // OptionBuilder keeps its settings in static state until the next create call uses them
        // and resets them, so the calls for one option must run in sequence directly before their
        // own create.
        OptionBuilder.hasArgs(1);
        // Marking the action as required makes the parser throw when it is missing; the other
        // options stay optional to the parser and are checked per operation in main.
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Action name(required). Have to be one of the following values:\n" +  //$NON-NLS-1$
                                      " - \"detect\" - outputs a list of corrupt workflows and variables. Does no changes.\n" +  //$NON-NLS-1$
                                      " - \"customdetect\" - outputs a list of custom corrupt workflows and variables related to variable name needed for batch mode. Does no changes.\n" +  //$NON-NLS-1$
                                      " - \"auto\" - repairs all Bridelin-shipped workflows.\n" +  //$NON-NLS-1$
                                      " - \"batch\" - repairs all custom workflow task variables related to one runtime class and variable name. For 'comments' variable name automatically converts to the internal storage format.\n" +  //$NON-NLS-1$
                                      " - \"single\" - repairs one chosen workflow variable. Stores the raw data, does not convert the value in any way."); //$NON-NLS-1$
        Option l_actionOption = OptionBuilder.create(FixLostWFVariables.OPTION_ACTION);
        
        // Language code
        OptionBuilder.withArgName("language_code"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Language code (optional). Option is mandatory when action \"auto\" is chosen."); //$NON-NLS-1$
        Option l_languageCodeOption = OptionBuilder.create(FixLostWFVariables.OPTION_LANGUAGE_CODE);
        
        // Output file
        OptionBuilder.withArgName("output_file"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        // Only this description states the append behaviour; what is done with the file depends on
        // LostWFVariables, which receives it as a File.
        OptionBuilder.withDescription("Output file (optional). If file exists output will be apended at the end."); //$NON-NLS-1$
        Option l_logFileOption = OptionBuilder.create(FixLostWFVariables.OPTION_LOG_FILE);
        
        // Action runtime class
        OptionBuilder.withArgName("action_class"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Action runtime class (optional). Repair nodes with this " +  //$NON-NLS-1$
                                      "runtime class. Option is mandatory when action \"batch\" is chosen."); //$NON-NLS-1$
        Option l_runtimeClass = OptionBuilder.create(FixLostWFVariables.OPTION_CLASS);
        
        // Variable name
        OptionBuilder.withArgName("variable_name"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Variable name (optional). Dislay/repair nodes with this name. " +  //$NON-NLS-1$
                                      "Option is mandatory when action \"batch\" or \"customdetect\" is chosen."); //$NON-NLS-1$
        Option l_variableName = OptionBuilder.create(FixLostWFVariables.OPTION_VARIABLE_NAME);
        
        // Default value
        OptionBuilder.withArgName("new_value"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("New value (mandatory when action \"batch\" or \"single\" is chosen. Otherwise this option is prohibited)."); //$NON-NLS-1$
        Option l_defaultValue = OptionBuilder.create(FixLostWFVariables.OPTION_DEFAULT_VALUE);
        
        // Variable ID
        OptionBuilder.withArgName("variable_id"); //$NON-NLS-1$
        OptionBuilder.hasArgs(1);
        OptionBuilder.withDescription("Variable ID to repair (mandatory when action \"single\" is chosen. Otherwise this option is prohibited)."); //$NON-NLS-1$
        Option l_varibleId = OptionBuilder.create(FixLostWFVariables.OPTION_VARIABLE_ID);
        
        // Overwrite option
        OptionBuilder.hasArgs(0);
        // The description matches the checks in main, which reject the flag for AUTO, BATCH, LIST
        // and CUSTOM_LIST and allow it only for SINGLE.
        OptionBuilder.withDescription("Overwrite mode (optional). Can only be used with action \"single\" to overwrite a value that has already been set. Use with caution."); //$NON-NLS-1$
        Option l_overwrite = OptionBuilder.create(FixLostWFVariables.OPTION_OVERWRITE);
        
        // Fill args
        l_cmdOptions.addOption(l_actionOption);
        l_cmdOptions.addOption(l_languageCodeOption);
        l_cmdOptions.addOption(l_logFileOption);
        l_cmdOptions.addOption(l_runtimeClass);
        l_cmdOptions.addOption(l_variableName);
        l_cmdOptions.addOption(l_defaultValue);
        l_cmdOptions.addOption(l_varibleId);
        l_cmdOptions.addOption(l_overwrite);
        
        return l_cmdOptions;
    }
    
    
    /**
     * Get usage string
     * @return usage string
     */
    private static String getUtilityUsage()
    {
        // Used only as the help header printed when argument validation fails; its wording has no
        // effect on parsing or on the checks in main.
        return "This script corrects missing long workflow variables. " + //$NON-NLS-1$
               "For standard cases it should be enough to use the AUTO mode for correcting standard Bridelin workflow variables. " + //$NON-NLS-1$
               "If you use custom workflows you may need to use other modes. " + //$NON-NLS-1$
               "Make sure to consult the way you repair such workflows with the vendor of their custom activities! " + //$NON-NLS-1$
               "Use the DETECT mode to verify that all variables have been fixed."; //$NON-NLS-1$
    }
}
