/*
 * Supports command-line admin scripts: a script registers its options, parses the arguments,
 * starts the server, writes reports, and finally maps its result to a process exit code. Options
 * are built into a Commons CLI option set and parsed with a POSIX parser. Typed getters read them
 * back and record conversion failures in a shared error buffer rather than throwing. That buffer
 * decides whether the arguments are valid, and a verification flag set by runServer makes
 * finishScript downgrade the result unless areArgsOk is called again before the end. Output goes
 * to the console, an optional report file or the server log, with fallbacks that depend on whether
 * the server is running and whether a file is open.
 */
package com.bridelin.util;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.diagnosingScript.ApirunLogger;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang.StringUtils;

/**
 * Implements ApirunLogger, so code that only knows that interface can log through the same
 * console, file and server-log routing.
 */
public class ApiScriptUtility2 implements ApirunLogger {

    /**
     * A null optionality is handled like OPTIONAL in addOption, because only an explicit REQUIRED
     * marks the option as required.
     */
    public enum Optionality { REQUIRED, OPTIONAL }

    /**
     * Chooses where log(LogTarget, String) writes; SYSTEM_OUT and any target without its own case
     * go to the console.
     */
    public enum LogTarget { FILE, SYSTEM_OUT, FILE_AND_SYSTEM_OUT, BRIDELIN_TRACE }

    /**
     * Predefined options whose short name, long name, argument name, argument count, type and
     * default description come from the static switch helpers at the end of the class.
     */
    public enum CommonOptions {
            ACTION,
            OUTPUT_FILE,
            INPUT_FILE,
            VIRTUAL_SERVER,
            VERBOSE,
            PATH,
            DOCUMENT_STORE,
            BRIDELIN_LOG_FILE,
            ENTRY_ID }

    /**
     * INTEGER and LONG both map to a Number type in addOption; CLASS and NO_VALUE set no type, so
     * their values are read as plain strings.
     */
    public enum OptionArgumentValueTypes {
            INTEGER,
            LONG,
            STRING,
            FILE,
            CLASS,
            NO_VALUE }

    /**
     * finishScript maps SUCCESS to exit code 0 and the other two results to exit code 1.
     */
    public enum ScriptResult { SUCCESS, ARGUMENT_ERROR, EXCEPTION }

    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_ERROR = 1;

    /**
     * p_maxAllowedArgumentsCount limits how many leftover non-option arguments parseCommandLine
     * accepts before it records an error.
     */
    public ApiScriptUtility2(String p_command, int p_maxAllowedArgumentsCount, String p_usage) {
        m_errorMessage = new StringBuffer();
        m_command = p_command;
        m_usage = p_usage;
        m_allowedArgumentsCount = p_maxAllowedArgumentsCount;

        // Sets a process-wide system property when the object is built, so every instance marks
        // the whole JVM with the run mode "application".
        Properties l_props = System.getProperties();
        l_props.put("Bridelin.RunMode", "application");
    }

    /**
     * Returns the command-line words that matched no registered option; it is only valid after a
     * parse that succeeded.
     */
    public String[] getExtraOptionsAndArguments() throws InternalException{
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:173 Can not obtain extra options and arguments before command line is parsed.");
        }
        return m_cmdLine.getArgs();
    }

    /**
     * Validates the arguments, then builds one Commons CLI option and registers it. A blank short
     * name, a negative argument count, a blank description, a null value type, or a missing
     * argument name for any type other than NO_VALUE raises InternalException. A short name that
     * is already registered raises it as well.
     */
    public void addOption(String p_shortOptionName, String p_longOptionName, int p_numberOfArguments, Optionality p_optionality, String p_description,
            String p_argumentName, OptionArgumentValueTypes p_argValueType) throws InternalException {
        if ( StringUtils.isBlank(p_shortOptionName) ||
                p_numberOfArguments < 0 ||
                StringUtils.isBlank(p_description) ||
                (StringUtils.isBlank(p_argumentName) && p_argValueType != OptionArgumentValueTypes.NO_VALUE)
                || p_argValueType == null) {
            throw new InternalException("ApiScriptUtility:88 Incorrect parameter value(s).");
        }
        if ( m_cmdOptions.hasOption(p_shortOptionName) ) {
            throw new InternalException("ApiScriptUtility:93 Parameter " + p_shortOptionName + " already exists.");
        }

        // The help text gets a "(required) " or "(optional) " prefix, so custom descriptions
        // passed in through addCommonOption are prefixed too.
        String l_description = "(";
        if (Optionality.REQUIRED == p_optionality) {
            l_description += "required";
        } else {
            l_description += "optional";
        }
        l_description += ") ";

        // OptionBuilder keeps these settings in static fields until create consumes them, so the
        // calls must stay together and directly precede create.
        OptionBuilder.withArgName( p_argumentName );
        OptionBuilder.hasArgs(p_numberOfArguments);
        OptionBuilder.isRequired(Optionality.REQUIRED == p_optionality);

        OptionBuilder.withDescription(l_description + p_description);
        Option l_option = OptionBuilder.create(p_shortOptionName);
        if (StringUtils.isNotBlank(p_longOptionName)) {
            l_option.setLongOpt(p_longOptionName);
        }

        // The type set here is what getParsedOptionValue later uses to convert the text; a value
        // that cannot be converted surfaces there as ParseException.
        switch(p_argValueType){
            case INTEGER:
            case LONG:
                l_option.setType(Number.class);
                break;
            case STRING:
                l_option.setType(String.class);
                break;
            case FILE:
                l_option.setType(File.class);
                break;
            default:
                break;
        }
        m_cmdOptions.addOption(l_option);
    }

    public void addStringOption(String p_optionName, Optionality p_optionality, String p_description, String p_argumentName) throws InternalException{
        addOption(p_optionName, null, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.STRING);
    }

    public void addStringOption(String p_optionName, String p_longOptionName, Optionality p_optionality, String p_description, String p_argumentName) throws InternalException{
        addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.STRING);
    }

    public void addNoValueOption(String p_optionName, String p_longOptionName, Optionality p_optionality, String p_description) throws InternalException{
        addOption(p_optionName, p_longOptionName, 0, p_optionality, p_description, null, OptionArgumentValueTypes.NO_VALUE);
    }

    public void addIntegerOption(String p_optionName, String p_longOptionName, Optionality p_optionality, String p_description, String p_argumentName) throws InternalException{
        addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.INTEGER);
    }

    public void addClassOption(String p_optionName, String p_longOptionName, Optionality p_optionality, String p_description, String p_argumentName) throws InternalException{
        addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.CLASS);
    }

    /**
     * The map's insertion order sets the order in which actions appear in the help text, and its
     * keys become the only action names parseCommandLine accepts.
     */
    public void addActionOption(LinkedHashMap<String, String> p_allowedValuesAndDescriptions) throws InternalException{
        StringBuffer l_argValueDescriptions = new StringBuffer();

        if (p_allowedValuesAndDescriptions == null || p_allowedValuesAndDescriptions.isEmpty()) {
            throw new InternalException("ApiScriptUtility:251 Action Option mustn't be empty!");
        }
        l_argValueDescriptions.append("Action name. It has to be ");
        // The description switches wording for a single action; each entry then adds a line such
        // as - "list" - Lists items.
        if ( p_allowedValuesAndDescriptions.size() == 1 ) {
            l_argValueDescriptions.append("the following value:\n");
        } else {
            l_argValueDescriptions.append("one of the following values:\n");
        }
        for ( Map.Entry<String,String> l_entry : p_allowedValuesAndDescriptions.entrySet() ) {
            l_argValueDescriptions.append("- \"" + l_entry.getKey() + "\" - " + l_entry.getValue() + "\n");
            m_allowedActionOptionArgValues.add(l_entry.getKey());
        }
        // Registers the action option as required, and the built text replaces its default
        // description.
        addCommonOption(CommonOptions.ACTION, Optionality.REQUIRED, l_argValueDescriptions.toString());
    }

    public void addBridelinLogFileOption(Optionality p_optionality) throws InternalException {
        addCommonOption(CommonOptions.BRIDELIN_LOG_FILE, p_optionality, "Bridelin log file path.");
    }

    /**
     * Looks up the fixed names, argument count and type for the constant and registers them
     * through addOption. A non-blank custom description replaces the default one.
     */
    public void addCommonOption(CommonOptions p_commonOption, Optionality p_optionality, String p_customDescription) throws InternalException {
        if (p_commonOption == null) {
            throw new InternalException("ApiScriptUtility:305 Common option mustn't be null!");
        }
        if (p_optionality == null) {
            throw new InternalException("ApiScriptUtility:307 Common option optionality mustn't be null!");
        }
        String l_description = getCommmonOptionDescription(p_commonOption);

        if (StringUtils.isNotBlank(p_customDescription)) {
            l_description = p_customDescription;
        }

        // If a constant lacks a case, getCommmonOptionShortName returns null and addOption rejects
        // the blank short name with InternalException.
        addOption(getCommmonOptionShortName(p_commonOption), getCommmonOptionLongName(p_commonOption),
                getCommmonOptionArgsCount(p_commonOption), p_optionality, l_description,
                getCommmonOptionArgName(p_commonOption), getCommmonOptionArgType(p_commonOption));
    }

    /**
     * Requires a parse with no recorded errors. Calling areArgsOk here clears the verification
     * flag, and the flag is raised again further down.
     */
    public void runServer() throws BridelinException {
        if ( m_cmdLine == null || ! areArgsOk() ) {
            throw new InternalException("ApiScriptUtility:171 Can not run server when command line was not parsed or it was parsed with errors.");
        }

        // This check only warns, and the start continues whatever ParameterMaster reports about
        // being unloaded.
        if (!ParameterMaster.isUnloaded()) {
            logToConsole("Warning - the script started the server too early. This warning can be ignored in most cases. If this happens please inform the vendor of the "
                    + "script.");
        }
        // called only for their side effects; the results are not used
        Parameters.getCustomLogClasses();
        ServerGroup.getCurrentServerGroup().getLogFileName();

        // wait until the parameter master is ready
        while (!ParameterMaster.isReady()) {
            // Polls every 500 ms with no time limit. An interrupt is swallowed, so the loop keeps
            // waiting.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // does not matter
            }
        }

        // Refuses to go on when ParameterMaster reports a server instance, so the output file is
        // never opened in that mode.
        if (ParameterMaster.SERVER_INSTANCE) {
            throw new InternalException("Script attempted to start the server in SERVER mode. This is not allowed. Please inform the vendor of the script.");
        }

        // Reading the output file option below can record new argument errors, so the flag forces
        // the script to call areArgsOk again before finishScript.
        m_validArgumentsHasToBeVerified = true;
        // This must be set before initOutputFile, which throws a RuntimeException while it is
        // false. It also sends BRIDELIN_TRACE messages and exception details to XSSLog instead of
        // the regular output.
        m_serverIsRunning = true;

        File l_outputFile = getOptionLogFile();
        if (l_outputFile != null) {
            // The report file is opened in append mode, so earlier content of an existing file is
            // kept.
            initOutputFile(l_outputFile, true);
        }
    }

    /**
     * Never throws. Parse failures, such as a missing required option or an unknown option, become
     * entries in the error buffer, and if the first parse fails m_cmdLine stays null.
     */
    public void parseCommandLine(String[] p_args) {
        try {
            CommandLineParser l_cmdParser = new PosixParser();
            m_cmdLine = l_cmdParser.parse( m_cmdOptions, p_args);

            String[] l_extraOptionsAndArgs = m_cmdLine.getArgs();
            // Example: with a limit of 0 and leftover words x and y, the message becomes "Command
            // does not accept 2 arguments: x, y".
            if (l_extraOptionsAndArgs.length > m_allowedArgumentsCount) {
                StringBuffer l_errorMsg = new StringBuffer("Command does not accept " + l_extraOptionsAndArgs.length +
                        ( l_extraOptionsAndArgs.length == 1 ? " argument." : " arguments: ") );
                l_errorMsg.append(StringUtils.join(l_extraOptionsAndArgs, ", "));
                invalidArgumentFound(l_errorMsg.toString());
            }

            // The action value is checked only when addActionOption has supplied allowed names; an
            // empty set disables the check.
            if (!m_allowedActionOptionArgValues.isEmpty() && !m_allowedActionOptionArgValues.contains(getActionOptionStringValue())) {
                invalidArgumentFound("\"" + getActionOptionStringValue() + "\" is not a valid action name value.");
            }
        } catch (ParseException|InternalException l_exp) {
            invalidArgumentFound("Error while parsing command line: " + l_exp.getMessage());
        }
    }

    /**
     * Prints the collected errors to the console, then the usage generated by HelpFormatter from
     * the registered options, with m_usage as the header.
     */
    public void printHelpAndError() {
        logToConsole("An error has occured while reading command-line arguments:");
        logToConsole(m_errorMessage.toString());
        logToConsole("Please follow the syntax of script usage and try again.");

        HelpFormatter l_formatter = new HelpFormatter();
        l_formatter.printHelp( m_command, m_usage, m_cmdOptions, null, true);
    }

    /**
     * Works out the real result, closes the report file, and returns the exit code. Closing the
     * file first means the final status line always goes to the console.
     */
    public int finishScript(ScriptResult p_result) {
        ScriptResult l_realResult = p_result;
        // Example: runServer set the flag and areArgsOk was not called afterwards, so SUCCESS or
        // ARGUMENT_ERROR becomes EXCEPTION and the method returns 1.
        if (((ScriptResult.SUCCESS == l_realResult) || (ScriptResult.ARGUMENT_ERROR == l_realResult)) && (m_validArgumentsHasToBeVerified)) {
            internalLogException(LogTarget.SYSTEM_OUT, new InternalException("Arguments validity has not been verified when script logic was finished."));
            l_realResult = ScriptResult.EXCEPTION;
        }

        // A SUCCESS with any recorded argument error is turned into EXCEPTION. This areArgsOk call
        // also clears the verification flag.
        if ((ScriptResult.SUCCESS == l_realResult) && (! areArgsOk())) {
            internalLogException(LogTarget.SYSTEM_OUT, new InternalException("Script can not be finished successfully when there are some argument errors."));
            log("Argument errors:" + "\n" + m_errorMessage.toString());
            l_realResult = ScriptResult.EXCEPTION;
        }
        closeLogFile();

        switch (l_realResult) {
        case SUCCESS:
            logToConsole("Script finished successfully");
            return EXIT_CODE_SUCCESS;
        case ARGUMENT_ERROR:
            logToConsole("Script finished. There were some argument errors.");
            return EXIT_CODE_ERROR;
        default:
            logToConsole("Script finished with some Error.");
            return EXIT_CODE_ERROR;
        }
    }

    /**
     * Appends one message per line to the shared error buffer; a null message is ignored.
     */
    public void invalidArgumentFound(String p_errMsg) {
        if (p_errMsg != null) {
            m_errorMessage.append(p_errMsg).append("\n");
        }
    }

    /**
     * Calling this counts as verifying the arguments, because it clears the flag that finishScript
     * checks. The arguments are valid only while the error buffer is empty.
     */
    public boolean areArgsOk() {
        m_validArgumentsHasToBeVerified = false;
        return (m_errorMessage.length() == 0);
    }

    /**
     * Any writer already open is closed first, so only one report file is active. If the file
     * cannot be opened, an argument error is recorded and logging falls back to the console.
     */
    public void initOutputFile(File p_logFile, boolean p_append) {
        if (!m_serverIsRunning) {
            throw new RuntimeException("Output file can be initialized only after the server is started.");
        }

        closeLogFile();

        if (p_logFile != null) {
            try {
                m_logWriter = new CharsetPrintWriter(new FileOutputStream(p_logFile, p_append));
            } catch (FileNotFoundException l_fnfe) {
                invalidArgumentFound("Unable to open file: " + p_logFile.getPath());
                m_logWriter = null;
            }
        }
    }

    /**
     * Flushes and closes the report file, then clears the field so later FILE output goes to the
     * console; calling it again does nothing.
     */
    public void closeLogFile() {
        if (m_logWriter != null) {
            m_logWriter.flush();
            m_logWriter.close();
            m_logWriter = null;
        }
    }

    public void log(LogTarget p_target, String p_msg) {
        switch (p_target) {
        // Before the server runs, BRIDELIN_TRACE messages fall back to the file, or to the console
        // if no file is open.
        case BRIDELIN_TRACE:
            internalLogToBridelinLog(p_msg);
            break;
        case FILE:
            internalLogToRegularOutput(p_msg);
            break;
        // The file write happens only when a writer is open, because internalLogToRegularOutput
        // would otherwise print the message to the console a second time.
        case FILE_AND_SYSTEM_OUT:
            internalLogToConsole(p_msg);
            if( m_logWriter != null ) {
                internalLogToRegularOutput(p_msg);
            }
            break;
        default:
            internalLogToConsole(p_msg);
            break;
        }
    }

    @Override
    public void log(String p_msg) {
        log(LogTarget.FILE, p_msg);
    }

    /**
     * While the server runs, the full exception goes to XSSLog under an ID built from the current
     * milliseconds. The same ID is appended to the short message, so the two entries can be
     * matched. Before the server starts, only the class name and the message are written.
     */
    @Override
    public void log(Exception p_ex) {
        String l_errorMessage = "Error occurred: " + p_ex.getClass().getSimpleName() + ":" + p_ex.getMessage();

        if (m_serverIsRunning) {
            long l_now = System.currentTimeMillis();
            XSSLog.logException(37, "ApiScripUtility:435; ID:" + l_now, p_ex);
            l_errorMessage += " (for more info see BridelinLog ID:" + l_now + ")";
        }
        log(l_errorMessage);
    }

    public void logToConsole(String p_msg) {
        log(LogTarget.SYSTEM_OUT, p_msg);
    }

    public void logToBridelinLog(String p_msg) {
        log(LogTarget.BRIDELIN_TRACE, p_msg);
    }

    /**
     * Stores the width of each column in the map's iteration order for later rows. Each title is
     * right-padded to its width, and rightPad never shortens longer text. Example: "Document store
     * ID" has 17 characters; padded to 20 it gives a cell of a space, 20 characters and " |".
     */
    public void logTableHeader(LinkedHashMap<String, Integer> p_header) {
        m_tableHeaderMinLenghts = new ArrayList<>();
        StringBuffer l_sb = new StringBuffer();
        for (String l_title : p_header.keySet()) {
            int l_minLength = p_header.get(l_title);
            m_tableHeaderMinLenghts.add(p_header.get(l_title));
            l_sb.append(createTableCell(StringUtils.rightPad(l_title, l_minLength)));
        }
        log(l_sb.toString());
    }

    /**
     * Pads each cell to the matching header width. Cells past the number of header columns, or any
     * cell when no header was logged, are written unpadded.
     */
    public void logTableRow(List<String> p_row) {
        int i = 0;
        StringBuffer l_sb = new StringBuffer();
        for (String l_str : p_row) {
            if ((m_tableHeaderMinLenghts != null) && (m_tableHeaderMinLenghts.size() > i)) {
                l_str = StringUtils.rightPad(l_str, m_tableHeaderMinLenghts.get(i));
            }
            l_sb.append(createTableCell(l_str));
            i++;
        }
        log(l_sb.toString());
    }

    /**
     * Lists every document store as a two-column table in the log output. The admin context is
     * rolled back in finally whether the listing succeeds or throws.
     */
    public void doWriteAllDocumentStoresInfo() throws BridelinException {
        Context l_adminContext = null;
        String[] l_docStoreIDs = null;

        try {
            l_adminContext = AdminUtil.getContextForAdmin("ApiScriptUtility:271");

            l_docStoreIDs = DocumentStore.getAllDocumentStoreNames(l_adminContext);

            log("List of available Document stores:");
            LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
            l_header.put("Document store ID", 20);
            l_header.put("Document store Name", 50);
            logTableHeader(l_header);
            // The header is logged even when no names come back. An ID whose lookup returns null
            // is skipped without a row.
            if (l_docStoreIDs != null) {
                for (int i = 0; i < l_docStoreIDs.length; i++) {
                    List<String> l_row = new ArrayList<String>();
                    DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreIDs[i], l_adminContext);
                    if (l_docStore != null) {
                        // The store's name fills the ID column and its display name fills the Name
                        // column; an empty value prints as <unknown>.
                        l_row.add(StringUtils.isEmpty(l_docStore.getName()) ? "<unknown>" : l_docStore.getName());
                        l_row.add(StringUtils.isEmpty(l_docStore.getDisplayName()) ? "<unknown>" : l_docStore.getDisplayName());
                        logTableRow(l_row);
                    }
                }
            } else {
                log("No document store found.");
            }
        } finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Returns the open report writer, or else a new writer over System.out on each call.
     */
    public PrintWriter getLogPrintWriter() {
        if (m_logWriter != null) {
            return m_logWriter;
        }
        return new PrintUTF8Writer(System.out);
    }

    public String getOptionStringValue(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
        }
        return m_cmdLine.getOptionValue(p_optionName);
    }

    /**
     * Reads the option through its Number type and narrows it with intValue. A value that cannot
     * be converted records an error and yields null, as does an absent option.
     */
    public Integer getOptionIntValue(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
        }

        Integer l_integerValue = null;
        try {
            Object l_objectValue = m_cmdLine.getParsedOptionValue(p_optionName);
            if(l_objectValue != null) {
                l_integerValue = ((Number) l_objectValue).intValue();
            }
        } catch (ParseException l_ex) {
            final String l_stringValue = m_cmdLine.getOptionValue(p_optionName);
            invalidArgumentFound("Error while turning the option value(\"" + l_stringValue + "\") into the integer type for the option name \"" +p_optionName + "\".");
        }

        return l_integerValue;
    }

    /**
     * Same handling as getOptionIntValue, but widened to long; an unconvertible value records an
     * error and returns null.
     */
    public Long getOptionLongValue(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:566 Can not obtain option value before command line parsing.");
        }

        Long l_longValue = null;
        try {
            Object l_objectValue = m_cmdLine.getParsedOptionValue(p_optionName);
            if(l_objectValue != null) {
                l_longValue = ((Number) l_objectValue).longValue();
            }
        } catch (ParseException l_ex) {
            final String l_stringValue = m_cmdLine.getOptionValue(p_optionName);
            invalidArgumentFound("Error while turning the option value(\"" + l_stringValue + "\") into the long type for the option name \"" +p_optionName + "\".");
        }

        return l_longValue;
    }

    /**
     * Returns null both for an absent option and for a conversion failure; only the failure adds
     * an error.
     */
    public File getOptionFileValue(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
        }
        try {
            return (File) m_cmdLine.getParsedOptionValue(p_optionName);
        } catch (ParseException l_ex) {
            invalidArgumentFound("Error while accessing file \"" + m_cmdLine.getOptionValue(p_optionName) + "\". " + l_ex.toString());
            return null;
        }
    }

    /**
     * A blank or absent class name yields null with no error. Otherwise Class.forName loads the
     * class, and a class that cannot be found records an error and returns null.
     */
    public Class getOptionClassValue(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:580 Can not obtain option value before command line parsing.");
        }
        String l_className = getOptionStringValue(p_optionName);
        Class l_return = null;

        try {
            if(StringUtils.isNotBlank(l_className)) {
                l_return = Class.forName(l_className);
            }
        } catch (ClassNotFoundException l_e) {
            invalidArgumentFound("Class " + l_className + " can't be found. Please check if it is in the WFS class path.");
        }
        return l_return;
    }

    /**
     * Reads the value through the same short name that addCommonOption registered, so the two
     * always match.
     */
    public String getActionOptionStringValue() throws InternalException {
        return getOptionStringValue(getCommmonOptionShortName(CommonOptions.ACTION));
    }

    public boolean hasOption(String p_optionName) throws InternalException {
        if (m_cmdLine == null) {
            throw new InternalException("ApiScriptUtility:575 Can verify option presence before command line parsing.");
        }

        return m_cmdLine.hasOption(p_optionName);
    }

    public File getOptionLogFile() throws InternalException {
        return getOptionFileValue(getCommmonOptionShortName(CommonOptions.OUTPUT_FILE));
    }

    /**
     * An input file that does not exist is reported as an argument error and returned as null, so
     * callers see null for both a missing option and a missing file.
     */
    public File getOptionInputFile() throws InternalException {
        File l_inputFile = getOptionFileValue(getCommmonOptionShortName(CommonOptions.INPUT_FILE));

        if ((l_inputFile != null) && (!l_inputFile.exists())) {
            invalidArgumentFound("Input file(\"" + l_inputFile.getPath() + "\") doesn't exist.");
            l_inputFile = null;
        }
        return l_inputFile;
    }

    public File getOptionBridelinLogFile() throws InternalException {
        return getOptionFileValue(getCommmonOptionShortName(CommonOptions.BRIDELIN_LOG_FILE));
    }

    public String getOptionVirtualServer() throws InternalException {
        return getOptionStringValue(getCommmonOptionShortName(CommonOptions.VIRTUAL_SERVER));
    }

    public String getOptionPath() throws InternalException {
        return getOptionStringValue(getCommmonOptionShortName(CommonOptions.PATH));
    }

    public String getOptionDocumentStore() throws InternalException{
        return getOptionStringValue(getCommmonOptionShortName(CommonOptions.DOCUMENT_STORE));
    }

    /**
     * VERBOSE takes no value, so only whether the flag is present matters.
     */
    public boolean getOptionVerbose() throws InternalException {
        return hasOption(getCommmonOptionShortName(CommonOptions.VERBOSE));
    }

    public String getOptionEntryId() throws InternalException {
        return getOptionStringValue(getCommmonOptionShortName(CommonOptions.ENTRY_ID));
    }

    /**
     * This is the only public lookup of the shared names; a constant with no case returns null
     * instead of throwing like the private helpers.
     */
    public static String getCommmonOptionShortName(CommonOptions p_opt) {
        switch (p_opt) {
        case ACTION:
            return "a";
        case OUTPUT_FILE:
            return "o";
        case INPUT_FILE:
            return "i";
        case VIRTUAL_SERVER:
            return "vs";
        case VERBOSE:
            return "v";
        case PATH:
            return "p";
        case DOCUMENT_STORE:
            return "ds";
        case BRIDELIN_LOG_FILE:
            return "xl";
        case ENTRY_ID:
            return "id";
        default:
            return null;
        }
    }

    /**
     * Closes the report file when the object is garbage-collected, in case finishScript was never
     * reached.
     */
    @Override
    protected void finalize() throws Throwable {
        closeLogFile();
        super.finalize();
    }

    /**
     * Logs the full stack trace text rather than only the message.
     */
    private void internalLogException(LogTarget p_target, Exception p_ex) {
        StringWriter l_sw = new StringWriter();
        p_ex.printStackTrace(new PrintWriter(l_sw));
        log(p_target, l_sw.toString());
    }

    /**
     * Falls back to the regular output until runServer has set the running flag.
     */
    private void internalLogToBridelinLog(String p_msg) {
        if (m_serverIsRunning) {
            XSSLog.log(35, "ApiScriptUtility:413", p_msg);
        } else {
            internalLogToRegularOutput(p_msg);
        }
    }

    /**
     * Flushes after each line so the report file stays current even if the process stops early.
     */
    private void internalLogToRegularOutput(String p_msg) {
        if (m_logWriter != null) {
            m_logWriter.println(p_msg);
            m_logWriter.flush();
        } else {
            internalLogToConsole(p_msg);
        }
    }

    private void internalLogToConsole(String p_msg) {
        System.out.println(p_msg);
        System.out.flush();
    }

    /**
     * A null cell becomes empty text. Each cell starts with a space and ends with " |", so joined
     * cells form one table line.
     */
    private static String createTableCell(String p_str) {
        p_str = (p_str == null) ? "" : p_str;

        return " " + p_str + " |";
    }

    /**
     * The switch helpers below must each have a case for every CommonOptions constant, or
     * registering that option throws InternalException.
     */
    private static String getCommmonOptionLongName(CommonOptions p_opt) throws InternalException {
        switch (p_opt) {
        case ACTION:
            return "action";
        case OUTPUT_FILE:
            return "logfile";
        case INPUT_FILE:
            return "inputfile";
        case VIRTUAL_SERVER:
            return "virtualserver";
        case VERBOSE:
            return "verbose";
        case PATH:
            return "path";
        case DOCUMENT_STORE:
            return "documentstore";
        case BRIDELIN_LOG_FILE:
            return "xythoslogfile";
        case ENTRY_ID:
            return "entryid";
        default:
            throw new InternalException("Unrecognized CommonOption: " + p_opt);
        }
    }

    private static String getCommmonOptionArgName(CommonOptions p_opt) throws InternalException {
        switch (p_opt) {
        case ACTION:
            return "action_name";
        case OUTPUT_FILE:
            return "log_file";
        case INPUT_FILE:
            return "input_file";
        case VIRTUAL_SERVER:
            return "virtual_server";
        case VERBOSE:
            return "verbose";
        case PATH:
            return "path";
        case DOCUMENT_STORE:
            return "document_store";
        case BRIDELIN_LOG_FILE:
            return "bridelin_log_file";
        case ENTRY_ID:
            return "entryid";
        default:
            throw new InternalException("Unrecognized CommonOption: " + p_opt);
        }
    }

    private static String getCommmonOptionDescription(CommonOptions p_opt) throws InternalException {
        switch (p_opt) {
        case ACTION:
            return "Action name.";
        case OUTPUT_FILE:
            return "The path of logfile to write the report.";
        case INPUT_FILE:
            return "Data input source file.";
        case VIRTUAL_SERVER:
            return "Target virtual server name.";
        case VERBOSE:
            return "Show progress.";
        case PATH:
            return "WFS path. The path must be enclosed in quotation marks.";
        case DOCUMENT_STORE:
            return "Target document store ID (optional, if not set all document stores are processed).";
        case BRIDELIN_LOG_FILE:
            return "Bridelin log file.";
        case ENTRY_ID:
            return "Entry ID. Unique ID belonging to a file or a directory.";
        default:
            throw new InternalException("Unrecognized CommonOption: " + p_opt);
        }
    }

    /**
     * VERBOSE is the only common option without a value; every other one takes exactly one
     * argument.
     */
    private static int getCommmonOptionArgsCount(CommonOptions p_opt) throws InternalException {
        switch (p_opt) {
        case ACTION:
        case OUTPUT_FILE:
        case INPUT_FILE:
        case VIRTUAL_SERVER:
        case PATH:
        case DOCUMENT_STORE:
        case BRIDELIN_LOG_FILE:
        case ENTRY_ID:
            return 1;
        case VERBOSE:
            return 0;
        default:
            throw new InternalException("Unrecognized CommonOption: " + p_opt);
        }
    }

    private static OptionArgumentValueTypes getCommmonOptionArgType(CommonOptions p_opt) throws InternalException {
        switch (p_opt) {
        case ACTION:
            return OptionArgumentValueTypes.STRING;
        case OUTPUT_FILE:
            return OptionArgumentValueTypes.FILE;
        case INPUT_FILE:
            return OptionArgumentValueTypes.FILE;
        case VIRTUAL_SERVER:
            return OptionArgumentValueTypes.STRING;
        case VERBOSE:
            return OptionArgumentValueTypes.NO_VALUE;
        case PATH:
            return OptionArgumentValueTypes.STRING;
        case DOCUMENT_STORE:
            return OptionArgumentValueTypes.STRING;
        case BRIDELIN_LOG_FILE:
            return OptionArgumentValueTypes.FILE;
        case ENTRY_ID:
            return OptionArgumentValueTypes.STRING;
        default:
            throw new InternalException("Unrecognized CommonOption: " + p_opt);
        }
    }

    /**
     * Filled by the addXxxOption methods before parsing; parseCommandLine and the help output both
     * use it.
     */
    private Options m_cmdOptions = new Options();
    /**
     * Stays null until a parse succeeds, and every getter that needs it throws InternalException
     * before then.
     */
    private CommandLine m_cmdLine = null;
    /**
     * Collects argument errors one per line; an empty buffer is what areArgsOk treats as valid
     * arguments.
     */
    private StringBuffer m_errorMessage;
    private String m_command;
    private String m_usage;
    private int m_allowedArgumentsCount;
    /**
     * Allowed action names from addActionOption; when empty, parseCommandLine does not check the
     * action.
     */
    private Set<String> m_allowedActionOptionArgValues = new HashSet<String>();
    /**
     * Set only by runServer; it gates initOutputFile and decides whether XSSLog is used.
     */
    private boolean m_serverIsRunning = false;
    /**
     * Raised by runServer and cleared by every areArgsOk call; finishScript downgrades the result
     * while it is still raised.
     */
    private boolean m_validArgumentsHasToBeVerified = false;
    private CharsetPrintWriter m_logWriter = null;
    /**
     * Column widths from the last logTableHeader call; each new header replaces them.
     */
    private List<Integer> m_tableHeaderMinLenghts;

    static {
        // Registers this class's identifier string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/util/ApiScriptUtility2.java#2 $");
    }
}
