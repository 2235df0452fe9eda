package com.bridelin.util.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrintUTF8Writer;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.ApirunTableLogger;
import com.bridelin.util.LogFileManager;
import com.bridelin.util.LogPrintWriterWrapper;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.ValidationRules;
import com.bridelin.util.XSSLog;
import com.bridelin.util.output.CharsetPrintWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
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
 * This class could be used as a helper public API class for completely context
 * free scripts that needs to call public API methods.
 *
 *         WARNING:
 *         This utility will start the server. Obtain all option values you need
 *         before the server is started.
 */
public class ApirunUtility implements ApirunLogger
	{
	///////////////////////////////////////////////////////////
	//
	// public, static finals & enums
	//
	///////////////////////////////////////////////////////////

	/**
	 * This is enum represents possible optionality of the script options.
	 * Possible values are:
	 * <ul>
	 * <li>REQUIRED: If a required option is missing then command line parsing reports an error.
	 * <li>OPTIONAL: The script option is just optional.
	 * </ul>
	 */
	@SuppressWarnings("PMD.ShortMethodName")
	public enum Optionality
		{
		REQUIRED, OPTIONAL
		}

	/**
	 * This is enum represents possible log targets.
	 * Possible values are:
	 * <ul>
	 * <li>FILE: output file; falls back to system out if output file is not set.
	 * <li>SYSTEM_OUT: log to system out (console)
	 * <li>FILE_AND_SYSTEM_OUT: output file (if set) and system out
	 * <li>BRIDELIN_TRACE: Bridelin log; falls back to FILE while the server is not running.
	 * </ul>
	 */
	public enum LogTarget
		{
		FILE, SYSTEM_OUT, FILE_AND_SYSTEM_OUT, BRIDELIN_TRACE
		}

	/**
	 * Options that are frequently used within the scripts for multiple purposes.
	 */
	public enum CommonOptions
		{
		ACTION, OUTPUT_FILE, INPUT_FILE, VIRTUAL_SERVER, VERBOSE, PATH, DOCUMENT_STORE, BRIDELIN_LOG_FILE, ENTRY_ID
		}

	/**
	 * Use this enum if you have to obtain some normalized option value.
	 */
	public enum OptionArgumentValueTypes
		{
		INTEGER, LONG, STRING, FILE, CLASS, NO_VALUE
		}

	/**
	 * These are possible script exit values.
	 */
	public static enum ScriptResult
		{
		SUCCESS, ARGUMENT_ERROR, EXCEPTION
		}

	/**
	 * Relation between to argument options.
	 */
	public static enum Rules
		{
		ALLOWS, DENIES, REQUIRES, BOTH_OR_NONE
		}

	///////////////////////////////////////////////////////////
	//
	// protected & private finals & enums
	//
	///////////////////////////////////////////////////////////
	@SuppressWarnings("all")
	private static final int EXIT_CODE_SUCCESS = 0;

	@SuppressWarnings("all")
	private static final int EXIT_CODE_ERROR = 1;

	/**
	 * This is the maximum indentation of wrapped lines in the help output.
	 */
	private static final int DEFAULT_PADDING = 6;

	///////////////////////////////////////////////////////////
	//
	// protected & private members
	//
	///////////////////////////////////////////////////////////

	/**
	 * This is string representation of script command.
	 */
	private String m_command;

	/**
	 * This is number of allowed arguments. It is used for validation.
	 */
	private int m_allowedArgumentsCount;

	/**
	 * Usage line only contains command arguments. Valid input options are described at the end.
	 */
	private String m_usage;

	///////////////////////////////////////////////////////////
	//
	// constructors
	//
	///////////////////////////////////////////////////////////

	/**
	 * This is the USAGE:
	 * Before the script is even started you have to create instance of this class.
	 * Then you have to add all your arguments (options) if you are using them.
	 * You can do it for example like this
	 * <code>
	 * script.addOption("q", "quiet", 0, Optionality.OPTIONAL, "Run quietly.", null, OptionArgumentValueTypes.NO_VALUE);
	 * </code>
	 * Then you parse command line with
	 * <code>
	 * script.parseCommandLine(argv);
	 * </code>
	 * and obtain the option values you need, for example:
	 * <code>
	 * String value = script.getOptionStringValue("action")
	 * </code>
	 *
	 * You should verify that the command line was valid
	 * <code>
	 * if(!script.areArgsOk())
	 * {
	 *   // handle error
	 * }
	 * </code>
	 *
	 * When the arguments are valid you can start the server with
	 * <code>
	 * script.runServer();
	 * </code>
	 *
	 * The script can not finish successfully when there are argument errors.
	 * Further argument errors can be reported by
	 * <code>
	 * script.invalidArgumentFound("Input is not valid");
	 * </code>
	 *
	 * When you are done you can finish your script like
	 * <code>
	 * script.finishScript(ScriptResult.SUCCESS);
	 * </code>
	 * or this
	 * <code>
	 * script.finishScript(ScriptResult.ARGUMENT_ERROR);
	 * </code>
	 * The returned code is meant to be reported to the calling process.
	 *
	 * @param p_command script command
	 * @param p_maxAllowedArgumentsCount maximum number of arguments that are not options
	 * @param p_usage usage line
	 */
	public ApirunUtility(final String p_command, final int p_maxAllowedArgumentsCount
			, final String p_usage)
		{
		m_errorMessage = new StringBuffer();
		m_command = p_command;
		m_usage = p_usage;
		m_allowedArgumentsCount = p_maxAllowedArgumentsCount;

		Properties l_props = System.getProperties();
		// Set before any server code runs, so a later start sees application mode rather than
		// server mode, which runServer rejects.
		l_props.put("Bridelin.RunMode", "application");

		// The table logger receives this utility as its logger, so table output follows the same
		// targets as log.
		m_logger = new ApirunTableLogger(this);
		}

	/**
	 * Adds a validation rule between the master argument pattern and the dependent patterns.
	 * Rules must be added before the action option.
	 * @param p_master master argument pattern
	 * @param p_rule rule to check
	 * @param p_dependentOptions slaves that the master depends on
	 * @throws BridelinException IF THROWN
	 */
	public void addRule(ScriptArgumentPattern p_master, Rules p_rule, ScriptArgumentPattern... p_dependentOptions)
			throws BridelinException
		{
		// Rules come first because addActionOption builds each action's help text from the
		// REQUIRES rules present at that moment.
		if (m_actionsAdded)
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:204 Rules must be added prior to actions.");
			}
		initializeRulesIfNeeded();
		Set<ScriptArgumentPattern> l_dependent = new HashSet<>();
		// Duplicate dependents collapse in the set, so listing one twice adds one rule.
		l_dependent.addAll(Arrays.asList(p_dependentOptions));
		m_validationRules.addRule(p_master, p_rule, l_dependent);
		}

	/**
	 * @param p_dependentOptions dependent options that are always allowed
	 * @throws BridelinException IF THROWN
	 */
	public void addAlwaysAllowRule(ScriptArgumentPattern... p_dependentOptions) throws BridelinException
		{
		// Pairs the dependents with the pattern that matches every argument, so they are allowed
		// whatever else is given.
		addRule(ScriptArgumentPattern.ALL_MATCHING_PATTERN, ApirunUtility.Rules.ALLOWS, p_dependentOptions);
		}

	/**
	 * @return arguments which are not options
	 * @throws BridelinException if the command line was not parsed yet
	 */
	public String[] getExtraOptionsAndArguments() throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:173 Can not obtain extra options and arguments before command line is parsed.");
			}
		return m_cmdLine.getArgs();
		}

	/**
	 * Adds an option. Check the description for allowed arguments.
	 * p_numberOfArguments - 0, 1, 2 are sensible/realistic values
	 * p_description - brief description of option
	 * p_argumentName - some string identifier of the argument
	 * p_argValueType
	 */
	public void addOption(final String p_shortOptionName, final String p_longOptionName, final int p_numberOfArguments
			, final Optionality p_optionality, final String p_description, final String p_argumentName
			, final OptionArgumentValueTypes p_argValueType)
			throws BridelinException
		{
		// The argument name may be blank only for NO_VALUE options; every valued option needs one
		// for the help text. The null type is tested last, but switching on it below would fail
		// anyway.
		if (StringUtils.isBlank(p_shortOptionName)
				|| p_numberOfArguments < 0
				|| StringUtils.isBlank(p_description)
				|| (StringUtils.isBlank(p_argumentName) && p_argValueType != OptionArgumentValueTypes.NO_VALUE)
				|| p_argValueType == null)
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:88 Incorrect parameter value(s).");
			}

		// Only short names are checked for clashes; a repeated long name is not detected here.
		if (m_cmdOptions.hasOption(p_shortOptionName))
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:93 Parameter " + p_shortOptionName + " already exists.");
			}

		StringBuilder l_description = new StringBuilder();
		// The help text starts with a new line and the lowercase optionality, for example
		// "\n(required) Action name.".
		l_description.append("\n(").append(p_optionality.toString().toLowerCase()).append(") ");

		// OptionBuilder keeps these settings in static state until create is called, so these
		// calls must stay together and not interleave with another builder.
		OptionBuilder.withArgName(p_argumentName);
		OptionBuilder.hasArgs(p_numberOfArguments);
		OptionBuilder.isRequired(Optionality.REQUIRED.equals(p_optionality));
		OptionBuilder.withDescription(l_description.toString() + p_description);

		Option l_option = OptionBuilder.create(p_shortOptionName);

		if (StringUtils.isNotBlank(p_longOptionName))
			{
			l_option.setLongOpt(p_longOptionName);
			}

		switch (p_argValueType)
			{
			// INTEGER and LONG both use Number; getOptionIntValue and getOptionLongValue narrow
			// the parsed number to the wanted width.
			case INTEGER:
				{
				// Programer's hint:
				// String can be turned to number only via Number. So with type Number
				// we can use getParsedOptionValue and getOptionObject.
				l_option.setType(Number.class);
				break;
				}
			case LONG:
				{
				// Programer's hint:
				// String can be turned to number only via Number. So with type Number
				// we can use getParsedOptionValue and getOptionObject.
				l_option.setType(Number.class);
				break;
				}
			case STRING:
				{
				l_option.setType(String.class);
				break;
				}
			// No type is set, so the value stays a string that getOptionClassValue loads by name.
			case CLASS:
				{
				// this type must be obtained by a different mechanism.
				break;
				}
			case FILE:
				{
				l_option.setType(File.class);
				break;
				}
			default:
				{
				// No type for options without value.
				break;
				}
			}

		m_cmdOptions.addOption(l_option);
		}

	/**
	 * Add string option to the utility.
	 * @param p_optionName
	 * @param p_optionality
	 * @param p_description
	 * @param p_argumentName
	 * @throws BridelinException
	 */
	public void addStringOption(final String p_optionName, final Optionality p_optionality, final String p_description
			, final String p_argumentName) throws BridelinException
		{
		addOption(p_optionName, null, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.STRING);
		}

	/**
	 * Add string option to the utility.
	 * @param p_optionName
	 * @param p_longOptionName
	 * @param p_optionality
	 * @param p_description
	 * @param p_argumentName
	 * @throws BridelinException
	 */
	public void addStringOption(final String p_optionName,final String p_longOptionName
			, final Optionality p_optionality
			, final String p_description
			, final String p_argumentName) throws BridelinException
		{
		addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.STRING);
		}

	/**
	 * Add option with no value to the utility.
	 * @param p_optionName
	 * @param p_longOptionName
	 * @param p_optionality
	 * @param p_description
	 * @throws BridelinException
	 */
	public void addNoValueOption(final String p_optionName, final String p_longOptionName, final Optionality p_optionality
			, final String p_description) throws BridelinException
		{
		addOption(p_optionName, p_longOptionName, 0, p_optionality, p_description, null, OptionArgumentValueTypes.NO_VALUE);
		}

	/**
	 * Add integer option to the utility.
	 * @param p_optionName
	 * @param p_longOptionName
	 * @param p_optionality
	 * @param p_description
	 * @param p_argumentName
	 * @throws BridelinException
	 */
	public void addIntegerOption(final String p_optionName,final String p_longOptionName, final Optionality p_optionality
			, final String p_description
			, final String p_argumentName) throws BridelinException
		{
		addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description
				, p_argumentName, OptionArgumentValueTypes.INTEGER);
		}

	/**
	 * Add class option to the utility.
	 * @param p_optionName
	 * @param p_longOptionName
	 * @param p_optionality
	 * @param p_description
	 * @param p_argumentName
	 * @throws BridelinException
	 */
	public void addClassOption(final String p_optionName,final String p_longOptionName, final Optionality p_optionality
			, final String p_description
			, final String p_argumentName) throws BridelinException
		{
		addOption(p_optionName, p_longOptionName, 1, p_optionality, p_description, p_argumentName, OptionArgumentValueTypes.CLASS);
		}

	/**
	 * Add action option to the utility
	 * @param p_allowedValuesAndDescriptions values and their descriptions
	 * @throws BridelinException IF THROWN
	 */
	public void addActionOption(LinkedHashMap<String, String> p_allowedValuesAndDescriptions) throws BridelinException
		{
		StringBuffer l_argValueDescriptions = new StringBuffer();
		if (p_allowedValuesAndDescriptions == null || p_allowedValuesAndDescriptions.isEmpty())
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:251 Action Option mustn't be empty!");
			}
		l_argValueDescriptions.append("Action name. It has to be ");
		// Picks singular or plural wording; for example two actions give "one of the following
		// values:".
		if (p_allowedValuesAndDescriptions.size() == 1)
			{
			l_argValueDescriptions.append("the following value:\n");
			}
		else
			{
			l_argValueDescriptions.append("one of the following values:\n");
			}

		for (Map.Entry<String, String> l_entry:p_allowedValuesAndDescriptions.entrySet())
			{
			// Each action line lists the options that action requires, direct or through chains of
			// REQUIRES rules.
			List<String> l_requiredOptions = getRequiredOptions(l_entry.getKey());
			StringBuilder l_requiredHelp = new StringBuilder();

			if (!l_requiredOptions.isEmpty())
				{
				l_requiredHelp.append(" This option requires parameters:");
				for (String l_required:l_requiredOptions)
					{
					l_requiredHelp.append(" -").append(l_required);
					}
				}

			l_argValueDescriptions.append("- \"").append(l_entry.getKey()).append("\" - ").append(l_entry.getValue())
					.append(l_requiredHelp)
					.append("\n");
			m_allowedActionOptionArgValues.add(l_entry.getKey());
			}
		addCommonOption(CommonOptions.ACTION, Optionality.REQUIRED, l_argValueDescriptions.toString());
		// After this, addRule refuses new rules, since the help text above is already built.
		m_actionsAdded = true;
		}

	/**
	 * This is utility method used to add bridelin log file option.
	 * This helper method is useful when you just want to write the bridelin log of what your script is doing.
	 * @param p_optionality the optionality of the option. Remember that if you default use of the script is just a help option then bridelin log file should stay optional.
	 * Use REQUIRED only if scirpt without bridelin log file would be useless or ambiguous.
	 * @throws BridelinException IF THROWN
	 */
	public void addBridelinLogFileOption(final Optionality p_optionality) throws BridelinException
		{
		addCommonOption(CommonOptions.BRIDELIN_LOG_FILE, p_optionality, null);
		}

	/**
	 * Add a common option to the utility. Useful to all scripts.
	 * @param p_commonOption
	 * @param p_optionality
	 * @param p_customDescription custom description that should be used if applicable.
	 * VERY IMPORTANT:
	 * The optionality is only announcement. It doesn't mean that when the optionality equals to REQUIRED getOption
	 * for the same common option type will return non-null value.
	 * The common option is like a template. Optionality for the specific option has to be understood as the desired option beehavior. But it is only meant for announcment.
	 * This method has to fail only if wrong arguments with p_commonOption and p_optionality are uesd.
	 * @throws BridelinException IF THROWN
	 */
	public void addCommonOption(final CommonOptions p_commonOption, final Optionality p_optionality
			, final String p_customDescription) throws BridelinException
		{
		if (p_commonOption == null)
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:305 Common option mustn't be null!");
			}
		if (p_optionality == null)
			{
			// Programmer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:307 Common option optionality mustn't be null!");
			}

		String l_description = getCommmonOptionDescription(p_commonOption);
		// A non-blank custom text always wins; the shorter output file text is used only when the
		// option is REQUIRED, because the default mentions standard output.
		if (StringUtils.isNotBlank(p_customDescription))
			{
			l_description = p_customDescription;
			}
		else
			{
			// Optionality here only shapes help text and required checks; a REQUIRED common option
			// can still read as null later.
			if (CommonOptions.OUTPUT_FILE.equals(p_commonOption) && Optionality.REQUIRED.equals(p_optionality))
				{
				l_description = "Store the output of the script to the file.";
				}
			}
		addOption(getCommmonOptionShortName(p_commonOption), getCommmonOptionLongName(p_commonOption)
				, getCommmonOptionArgsCount(p_commonOption)
				, p_optionality
				, l_description
				, getCommmonOptionArgName(p_commonOption)
				, getCommmonOptionArgType(p_commonOption));
		}

	/**
	 * Only this method alone starts the server. It has to be called after the command line
	 * was parsed without errors.
	 * @throws BridelinException IF THROWN
	 */
	public void runServer()
			throws BridelinException
		{
		if (m_cmdLine == null
				|| !areArgsOk())
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:171 Can not run server when command line was not parsed or it was parsed with errors.");
			}
		// The server must still be unloaded here; if something touched it earlier, this throws
		// when style errors are reported, otherwise it only warns and goes on.
		if (!ParameterMaster.isUnloaded())
			{
			if (m_reportStyleErrors)
				{
				// Programer's error
				throw new StorageServerContextFreeException("Internal error: started server by some accident before runServer called");
				}
			logToConsole("Warning - the script started the server too early. This warning can be ignored in most cases. If this happens please inform the vendor of the script.");
			}

		// These calls have no use for their results; they touch server state so that start-up is
		// under way before the wait loop below.
		Parameters.getCustomLogClasses();
		XSSLog.registerThreadForLogging("a_main");
		ServerGroup.getCurrentServerGroup().getLogFileName();

		// Polls every 500 ms until the server reports ready; an interrupt is swallowed and polling
		// goes on, so this never returns early.
		while (!ParameterMaster.isReady())
			{
			try
				{
				Thread.sleep(500);
				}
			catch (InterruptedException ex)
				{
				//continue
				}
			}
		// Checked only once the server is ready, since the mode is known only then; a script must
		// never run as a server instance.
		if (ParameterMaster.SERVER_INSTANCE)
			{
			throw new StorageServerContextFreeException("Script attempted to start the server in SERVER mode. This is not allowed. Please inform the vendor of the script.");
			}
		// From here on, finishScript treats SUCCESS or ARGUMENT_ERROR as EXCEPTION unless
		// areArgsOk is called again, so late argument errors found after start are not silently
		// ignored.
		m_validArgumentsHasToBeVerified = true;

		// These file values are read after the server start on purpose, which makes
		// checkValuesObtainedBeforeServerStart warn or throw; m_serverIsRunning is set only below
		// so the check does not fire here.
		File l_bridelinLogFile = getOptionBridelinLogFile();
		File l_outputFile = getOptionOutputFile();

		// Must be set before initBridelinLogFile and initOutputFile, which both refuse to run while
		// it is false.
		m_serverIsRunning = true;

		if (l_bridelinLogFile != null)
			{
			initBridelinLogFile(l_bridelinLogFile);
			XSSLog.log(38
					, "ApirunUtility:388", "Bridelin internal engine initialized. Any possible Bridelin logs "
							+ "produced by the run of this utility will be written here.");
			}

		if (l_outputFile != null)
			{
			initOutputFile(l_outputFile, true);
			}

		}

	///////////////////////////////////////////////////////////
	//
	// public methods
	//
	///////////////////////////////////////////////////////////

	public void parseCommandLine(String p_args[])
		{
		try
			{
			CommandLineParser l_cmdParser = new PosixParser();
			m_cmdLine = l_cmdParser.parse(m_cmdOptions, p_args);
			storeParametersAsString(p_args);

			String l_extraOptionsAndArgs[] = m_cmdLine.getArgs();
			if (l_extraOptionsAndArgs.length > m_allowedArgumentsCount)
				{
				// The message reads "argument." for one extra argument, otherwise "arguments: "
				// with the list, for example "Command does not accept 2 arguments: x, y".
				StringBuffer l_errorMsg = new StringBuffer("Command does not accept " + l_extraOptionsAndArgs.length
						+ (l_extraOptionsAndArgs.length == 1 ? " argument." : " arguments: "));
				l_errorMsg.append(StringUtils.join(l_extraOptionsAndArgs, ", "));
				invalidArgumentFound(l_errorMsg.toString());
				}

			// Checked only when addActionOption supplied a list; with no list any action value,
			// even none, is accepted.
			if (!m_allowedActionOptionArgValues.isEmpty()
					&& !m_allowedActionOptionArgValues.contains(getActionOptionStringValue()))
				{
				invalidArgumentFound("\"" + getActionOptionStringValue() + "\" is not a valid action name value.");
				}

			File l_bridelinLogFile = getOptionBridelinLogFile();
			File l_outputFile = getOptionOutputFile();

			// The output and Bridelin log paths are tested while parsing so a bad path becomes an
			// argument error before the server starts, not an exception later.
			if (l_bridelinLogFile != null && !isOutputFileWritable(l_bridelinLogFile))
				{
				invalidArgumentFound("The file path you've entered to write bridelin log using option "
						+ getShortOptionNameForHelp(getCommmonOptionShortName(CommonOptions.BRIDELIN_LOG_FILE)) + " is not writable.");
				}
			if (l_outputFile != null && !isOutputFileWritable(l_outputFile))
				{
				invalidArgumentFound("The file path you've entered to write output file using option "
						+ getShortOptionNameForHelp(getCommmonOptionShortName(CommonOptions.OUTPUT_FILE)) + " is not writable.");
				}

			// Rules are run last and only when no earlier error was recorded, so a combination
			// error never hides a basic parsing error.
			validateRules();
			}
		catch (ParseException | BridelinException l_exp)
			{
			invalidArgumentFound("Error while parsing command line: " + l_exp.getMessage());
			}

		}

	public void printHelpAndError()
		{

		logToConsole("An error has occured while reading command-line arguments:");
		logToConsole(m_errorMessage.toString());
		logToConsole("Please follow the syntax of script usage and try again.");

		HelpFormatter l_formatter = new CustomFormatter();
		l_formatter.printHelp(m_command, m_usage, m_cmdOptions, null, true);
		}

	/**
	 * Closes the output file and reports the result of the script to the console.
	 * @param p_result result of the script logic
	 * @return exit code for the calling process
	 */
	public int finishScript(ScriptResult p_result)
		{
		ScriptResult l_realResult = p_result;
		// EXCEPTION is never upgraded; only a claimed success or argument error is checked against
		// the verification flag.
		if ((ScriptResult.SUCCESS == l_realResult || ScriptResult.ARGUMENT_ERROR == l_realResult)
				&& m_validArgumentsHasToBeVerified)
			{
			// Programer's error
			internalLogException(LogTarget.SYSTEM_OUT, new StorageServerContextFreeException("Arguments validity has not been verified when script logic was finished."));
			l_realResult = ScriptResult.EXCEPTION;
			}

		// Even with verification done, a success claim with recorded argument errors becomes
		// EXCEPTION, and the collected errors are written to the output target.
		if (ScriptResult.SUCCESS.equals(l_realResult) && !areArgsOk())
			{
			// Programer's error
			internalLogException(LogTarget.SYSTEM_OUT, new StorageServerContextFreeException("Script can not be finished successfully when there are some argument errors."));
			log("Argument errors:\n" + m_errorMessage.toString());
			l_realResult = ScriptResult.EXCEPTION;
			}

		// The output file is closed before the result lines, so those lines always go to the
		// console, which logToConsole uses anyway.
		closeLogFile();
		switch (l_realResult)
			{
			case SUCCESS:
			{
			logToConsole("Script finished successfully");
			return EXIT_CODE_SUCCESS;
			}
			case ARGUMENT_ERROR:
			{
			logToConsole("Script finished. There were some argument errors.");
			return EXIT_CODE_ERROR;
			}
			case EXCEPTION:
			{
			logToConsole("Script finished with some Error.");
			return EXIT_CODE_ERROR;
			}
			default:
			{
			logToConsole("Script finished with some Error.");
			return EXIT_CODE_ERROR;
			}
			}
		}


	public void invalidArgumentFound(final String p_errMsg)
		{
		if (p_errMsg != null)
			{
			m_errorMessage.append(p_errMsg).append("\n");
			}
		}

	public boolean areArgsOk()
		{
		// Calling this method counts as verifying the arguments, which clears the flag runServer
		// sets; finishScript checks that flag.
		m_validArgumentsHasToBeVerified = false;
		return m_errorMessage.length() == 0;
		}

	/**
	 * Initizalize the output file. If you don't want any file at all just pass null.
	 * In this case no output will go to file.
	 *
	 * If the file exists but p_append is false it is overwritten.
	 * If the file does not exist a new one is created.
	 *
	 * Use this method only when you really have to switch the output files in the middle of execution.
	 * @param p_logFile
	 * @param p_append  true to append to the file, false to overwrite it.
	 * @throws BridelinException IF THROWN
	 */
	public void initOutputFile(final File p_logFile, final boolean p_append) throws BridelinException
		{
		// The output writer needs the server running; before that, output falls back to standard
		// output.
		if (!m_serverIsRunning)
			{
			//Programmer's error
			throw new StorageServerContextFreeException("Output file can be initialized only after the server is started.");
			}

		// Any earlier output file is closed first, so passing null simply ends file output.
		closeLogFile();

		if (p_logFile != null)
			{
			// An unwritable path throws even if argument errors are already recorded, so output
			// never goes silently elsewhere.
			if (!isOutputFileWritable(p_logFile))
				{
				// Programer's hint: This exception has to be thrown even if wrong arguments are already set.
				throw new StorageServerContextFreeException("ApiScriptUtility:538 When output file is specified then it must be writable!");
				}
			try
				{
				m_logWriter = new CharsetPrintWriter(new FileOutputStream(p_logFile, p_append));
				}
			catch (FileNotFoundException l_fnfe)
				{
				// Opening may still fail after the check; this is then an argument error and
				// output falls back to the console.
				invalidArgumentFound("Unable to open file: " + p_logFile.getPath());
				m_logWriter = null;
				}
			}
		}

	public void closeLogFile()
		{
		if (m_logWriter != null)
			{
			m_logWriter.flush();
			m_logWriter.close();
			m_logWriter = null;
			}
		}

	/**
	 * Logs the message to the given target.
	 * @param p_target where the message goes
	 * @param p_msg
	 */
	public void log(LogTarget p_target, final String p_msg)
		{
		switch (p_target)
			{
			case BRIDELIN_TRACE:
			{
			internalLogToBridelinLog(p_msg);
			break;
			}
			case FILE:
			{
			internalLogToRegularOutput(p_msg);
			break;
			}
			case FILE_AND_SYSTEM_OUT:
			{
			// The console always gets the message; the file gets it only when a writer is open,
			// avoiding a second console line through the fallback.
			internalLogToConsole(p_msg);
			if (m_logWriter != null)
				{
				internalLogToRegularOutput(p_msg);
				}
			break;
			}
			default:
			{
			internalLogToConsole(p_msg);
			break;
			}
			}
		}

	/**
	 * Use this for information that should go to the output file only.
	 * @param p_msg message to log
	 */
	@Override
	public void log(String p_msg)
		{
		log(LogTarget.FILE, p_msg);
		}

	/**
	 * Use this method for all logs. It doesn't distinguish between server and client mode of the script.
	 * @param p_ex exception to log
	 */
	@Override
	public void log(Exception p_ex)
		{
		String l_errorMessage = "Error occurred: " + p_ex.getClass().getSimpleName() + ":" + p_ex.getMessage();
		// With the server running, the full trace goes to the Bridelin log under an ID from the
		// current time in milliseconds, and the short message refers to that ID.
		if (m_serverIsRunning)
			{
			long l_now = System.currentTimeMillis();
			XSSLog.logException(37, "ApiScripUtility:435; ID:" + l_now, p_ex);
			l_errorMessage += " (for more info see BridelinLog ID:" + l_now + ")";
			}
		log(l_errorMessage);
		}

	@Override
	public void logToConsole(final String p_msg)
		{
		log(LogTarget.SYSTEM_OUT, p_msg);
		}

	public void logToBridelinLog(final String p_msg)
		{
		log(LogTarget.BRIDELIN_TRACE, p_msg);
		}

	public void logTableHeader(final Map<String, Integer> p_header)
		{
		m_logger.logTableHeader(p_header);
		}

	public void logTableRow(final List<String> p_row)
		{
		m_logger.logTableRow(p_row);
		}

	/**
	 * Use this method to get a place to write your messages.
	 * @return the output file writer, or a writer to the standard output if no output file is set
	 */
	public PrintWriter getLogPrintWriter()
		{
		if (m_logWriter != null)
			{
			return m_logWriter;
			}

		return new PrintUTF8Writer(System.out);
		}

	public String getOptionStringValue(final String p_optionName)
			throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();
		return m_cmdLine.getOptionValue(p_optionName);
		}

	public Integer getOptionIntValue(final String p_optionName)
			throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();
		Object l_objectValue;
		Integer l_integerValue = null;
		try
			{
			// The value is parsed by the Number type set in addOption; a non-numeric value becomes
			// an argument error and the method returns null.
			l_objectValue = m_cmdLine.getParsedOptionValue(p_optionName);
			if (l_objectValue != null)
				{
				// Values outside the int range are narrowed by intValue and are not reported.
				l_integerValue = ((Number) l_objectValue).intValue();
				}
			}
		catch (ParseException l_ex)
			{
			String l_stringValue = m_cmdLine.getOptionValue(p_optionName);
			invalidArgumentFound("Error while turning the option value(\"" + l_stringValue + "\") into the integer type for the option name \"" + p_optionName + "\".");
			}
		return l_integerValue;
		}

	public Long getOptionLongValue(final String p_optionName)
			throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:566 Can not obtain option value before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();
		Object l_objectValue;
		Long l_longValue = null;
		try
			{
			l_objectValue = m_cmdLine.getParsedOptionValue(p_optionName);
			if (l_objectValue != null)
				{
				l_longValue = ((Number) l_objectValue).longValue();
				}
			}
		catch (ParseException l_ex)
			{
			String l_stringValue = m_cmdLine.getOptionValue(p_optionName);
			invalidArgumentFound("Error while turning the option value(\"" + l_stringValue + "\") into the long type for the option name \"" + p_optionName + "\".");
			}
		return l_longValue;
		}

	public File getOptionFileValue(final String p_optionName)
			throws BridelinException
		{
		File l_returnValue;
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:471 Can not obtain option value before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();
		try
			{
			// A missing option yields null; the file is not checked for existence here.
			l_returnValue = (File) m_cmdLine.getParsedOptionValue(p_optionName);
			}
		catch (ParseException l_ex)
			{
			invalidArgumentFound("Error while accessing file \"" + m_cmdLine.getOptionValue(p_optionName) + "\". " + l_ex.toString());
			l_returnValue = null;
			}
		return l_returnValue;
		}

	public Class getOptionClassValue(final String p_optionName)
			throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:580 Can not obtain option value before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();
		String l_className = getOptionStringValue(p_optionName);
		Class l_return = null;
		try
			{
			if (StringUtils.isNotBlank(l_className))
				{
				// Loading uses the caller's class loader; an unknown class is an argument error
				// and the result is null.
				l_return = Class.forName(l_className);
				}
			}
		catch (ClassNotFoundException l_e)
			{
			invalidArgumentFound("Class " + l_className + " can't be found. Please check if it is in the WFS class path.");
			}
		return l_return;
		}

	public String getActionOptionStringValue()
			throws BridelinException
		{
		return getOptionStringValue(getCommmonOptionShortName(CommonOptions.ACTION));
		}

	/**
	 * Use this method to check if the favorite option was used.
	 * @param p_optionName specific name of the option to verify - it can be even common option.
	 * @return true if the option is set in command line
	 * @throws BridelinException IF THROWN
	 */
	public boolean hasOption(final String p_optionName)
			throws BridelinException
		{
		if (m_cmdLine == null)
			{
			// Programer's error
			throw new StorageServerContextFreeException("ApiScriptUtility:575 Can verify option presence before command line parsing.");
			}

		checkValuesObtainedBeforeServerStart();

		return m_cmdLine.hasOption(p_optionName);
		}

	/**
	 * Use this method to obtain value of output file option.
	 * @return File object with name of output file entered by user
	 */
	public File getOptionOutputFile()
			throws BridelinException
		{
		return getOptionFileValue(getCommmonOptionShortName(CommonOptions.OUTPUT_FILE));
		}

	/**
	 * Use this method to obtain value of input file option (also validates the input file).
	 * @return File object with name of input file entered by user
	 */
	public File getOptionInputFile()
			throws BridelinException
		{
		File l_inputFile = getOptionFileValue(getCommmonOptionShortName(CommonOptions.INPUT_FILE));
		// A missing input file is reported as an argument error and null is returned, so callers
		// cannot tell it from an absent option.
		if (l_inputFile != null && !l_inputFile.exists())
			{
			invalidArgumentFound("Input file(\"" + l_inputFile.getPath() + "\") doesn't exist.");
			l_inputFile = null;
			}
		return l_inputFile;
		}

	public File getOptionBridelinLogFile()
			throws BridelinException
		{
		return getOptionFileValue(getCommmonOptionShortName(CommonOptions.BRIDELIN_LOG_FILE));
		}

	public String getOptionVirtualServer()
			throws BridelinException
		{
		return getOptionStringValue(getCommmonOptionShortName(CommonOptions.VIRTUAL_SERVER));
		}

	public String getOptionPath()
			throws BridelinException
		{
		return getOptionStringValue(getCommmonOptionShortName(CommonOptions.PATH));
		}

	public String getOptionDocumentStore()
			throws BridelinException
		{
		return getOptionStringValue(getCommmonOptionShortName(CommonOptions.DOCUMENT_STORE));
		}

	public boolean getOptionVerbose()
			throws BridelinException
		{
		return hasOption(getCommmonOptionShortName(CommonOptions.VERBOSE));
		}

	public String getOptionEntryId()
			throws BridelinException
		{
		return getOptionStringValue(getCommmonOptionShortName(CommonOptions.ENTRY_ID));
		}

	/**
	 * Short names of several letters, such as "vs", work with the POSIX parser only as separate
	 * options, never grouped with single-letter flags.
	 */
	public static String getCommmonOptionShortName(final CommonOptions p_opt)
		{
		switch (p_opt)
			{
			case ACTION:
			{
			return "a";
			}
			case OUTPUT_FILE:
			{
			return "o";
			}
			case INPUT_FILE:
			{
			return "i";
			}
			case VIRTUAL_SERVER:
			{
			return "vs";
			}
			case VERBOSE:
			{
			return "v";
			}
			case PATH:
			{
			return "p";
			}
			case DOCUMENT_STORE:
			{
			return "ds";
			}
			case BRIDELIN_LOG_FILE:
			{
			return "xl";
			}
			case ENTRY_ID:
			{
			return "id";
			}
			default:
			{
			//not supported
			return null;
			}
			}
		}

	public static String getCommmonOptionLongName(final CommonOptions p_opt)
		{
		switch (p_opt)
			{
			case ACTION:
			{
			return "action";
			}
			case OUTPUT_FILE:
			{
			return "logfile";
			}
			case INPUT_FILE:
			{
			return "inputfile";
			}
			case VIRTUAL_SERVER:
			{
			return "virtualserver";
			}
			case VERBOSE:
			{
			return "verbose";
			}
			case PATH:
			{
			return "path";
			}
			case DOCUMENT_STORE:
			{
			return "documentstore";
			}
			case BRIDELIN_LOG_FILE:
			{
			return "xythoslogfile";
			}
			case ENTRY_ID:
			{
			return "entryid";
			}
			default:
			{
			// Not supported
			return null;
			}
			}
		}

	/**
	 * Redirects the Bridelin logging to the given file, or to the standard output if the file is null.
	 * Can be called only after the server is started.
	 * @param p_bridelinLogFile
	 * @throws BridelinException IF THROWN
	 */
	public void initBridelinLogFile(final File p_bridelinLogFile)
			throws BridelinException
		{
		if (!m_serverIsRunning)
			{
			//Programmer's error
			throw new StorageServerContextFreeException("Bridelin log file can be initialized only after the server is started.");
			}

		LogPrintWriterWrapper l_logWrapper = null;

		if (p_bridelinLogFile != null)
			{
			// As for the output file, an unwritable path throws even when argument errors exist.
			if (!isOutputFileWritable(p_bridelinLogFile))
				{
				// Programer's hint: This exception has to be thrown even if wrong arguments are already set.
				throw new StorageServerContextFreeException("ApiScriptUtility:919 When bridelin log file is specified then it must be writable!");
				}
			l_logWrapper = new LogPrintWriterWrapper(p_bridelinLogFile, 1, 0, null);
			}
		else
			{
			// Without a file, Bridelin logging goes to standard output.
			l_logWrapper = new LogPrintWriterWrapper(System.out);
			}
		try
			{
			LogFileManager.getInstance().setApirunPrintWriter(l_logWrapper);
			}
		catch (BridelinException l_ex)
			{
			throw new StorageServerContextFreeException("ApiScriptUtility2:892 Error while initializing Bridelin Log file", l_ex);
			}
		}

	public static String getCommmonOptionDescription(final CommonOptions p_opt)
			throws InternalException
		{
		switch (p_opt)
			{
			case ACTION:
			{
			return "Action name.";
			}
			case OUTPUT_FILE:
			{
			return "Store the output of the script to the file. By default it goes to standard output.";
			}
			case INPUT_FILE:
			{
			return "Data input source file.";
			}
			case VIRTUAL_SERVER:
			{
			return "Target virtual server name.";
			}
			case VERBOSE:
			{
			return "Show progress.";
			}
			case PATH:
			{
			return "WFS path. The path must be enclosed in quotation marks.";
			}
			case DOCUMENT_STORE:
			{
			return "Target document store ID (optional, if not set all document stores are processed).";
			}
			case BRIDELIN_LOG_FILE:
			{
			return "Store the Bridelin logging output of the script to the file. By default it goes to standard output.";
			}
			case ENTRY_ID:
			{
			return "Entry ID. Unique ID belonging to a file or a directory.";
			}
			default:
			{
			// Programer's error
			throw new InternalException("Unrecognized CommonOption: " + p_opt);
			}
			}
		}

	public static String getShortOptionNameForHelp(final String p_shortOptionName)
		{
		return "\"" + "(-" + p_shortOptionName + ")" + "\"";
		}

	/**
	 * You need this when you have to run the script again with the same params - for example if you run the same script for different parameter range.
	 * @return the command line arguments separated by spaces
	 */
	public String getInputArgumentsAsString()
		{
		return m_inputArguments;
		}

	///////////////////////////////////////////////////////////
	//
	// private helper classes
	//
	///////////////////////////////////////////////////////////

	/**
	 * Help formatter limiting the indentation of wrapped lines.
	 */
	private static class CustomFormatter extends HelpFormatter
		{
		@Override
		protected StringBuffer renderWrappedText(final StringBuffer p_output, final int p_width, final int p_nextLineTabStop
				, final String p_text)
			{

			// Wrapped lines are indented at most DEFAULT_PADDING columns; for example a tab stop
			// of 30 becomes 6, keeping long option names from squeezing the text.
			if (p_nextLineTabStop > DEFAULT_PADDING)
				{
				return super.renderWrappedText(p_output, p_width, DEFAULT_PADDING, p_text);
				}
			else
				{
				return super.renderWrappedText(p_output, p_width, p_nextLineTabStop, p_text);
				}
			}
		}

	///////////////////////////////////////////////////////////
	//
	// protected & private methods
	//
	///////////////////////////////////////////////////////////

	@Override
	protected void finalize() throws Throwable
		{
		closeLogFile();
		super.finalize();
		}

	private void internalLogException(final LogTarget p_target, final Exception p_ex)
		{
		StringWriter l_sw = new StringWriter();
		p_ex.printStackTrace(new PrintWriter(l_sw));
		log(p_target, l_sw.toString());
		}

	private void internalLogToBridelinLog(String p_msg)
		{
		// Before the server runs the Bridelin log is not there, so messages go to the output file or
		// console.
		if (m_serverIsRunning)
			{
			XSSLog.log(35, "ApiScriptUtility:413", p_msg);
			}
		else
			{
			// Bridelin log is not available before the server is started.
			internalLogToRegularOutput(p_msg);
			}
		}

	private void internalLogToRegularOutput(final String p_msg)
		{
		// Every line is flushed at once, so output survives if the process ends without
		// finishScript.
		if (m_logWriter != null)
			{
			m_logWriter.println(p_msg);
			m_logWriter.flush();
			}
		else
			{
			internalLogToConsole(p_msg);
			}
		}

	private void internalLogToConsole(final String p_msg)
		{
		System.out.println(p_msg);
		System.out.flush();
		}

	/**
	 * Option values must be read before runServer; afterwards this either throws or only warns,
	 * chosen by m_reportStyleErrors.
	 */
	private void checkValuesObtainedBeforeServerStart()
			throws InternalException
		{
		if (m_serverIsRunning)
			{
			// WARNING: Programer's error
			if (m_reportStyleErrors)
				{
				throw new InternalException("Internal error: obtain option values before you start the server");
				}
			else
				{
				logToConsole("Warning - the script failed to parse arguments correctly. This warning can be ignored in most cases. If this happens please inform the vendor of the script.");
				}
			}
		}

	/**
	 * Checks by really creating the file: an existing file is tested in place, while a missing one
	 * is created, tested and deleted again. Any failure to create or delete reports not writable,
	 * and null is never writable.
	 */
	private boolean isOutputFileWritable(final File p_file)
		{
		boolean l_isNewFileWritable;
		if (p_file != null)
			{
			Path l_filePath = Paths.get(p_file.getAbsolutePath());
			if (Files.exists(l_filePath))
				{
				return Files.isWritable(l_filePath);
				}
			try
				{
				l_filePath = Files.createFile(l_filePath);
				}
			catch (UnsupportedOperationException | IOException | SecurityException l_ex)
				{
				return false;
				}

			l_isNewFileWritable = Files.isWritable(l_filePath);
			try
				{
				// The probe file is removed so a file check during parsing leaves no empty file
				// behind; a delete failure counts as not writable.
				Files.deleteIfExists(l_filePath);
				return l_isNewFileWritable;
				}
			catch (IOException l_ex)
				{
				return false;
				}
			}
		return false;
		}

	//complexRules stuff

	/**
	 * The validation rules used in process will be created.
	 */
	private void initializeRulesIfNeeded()
		{
		if (m_validationRules == null)
			{
			m_validationRules = new ValidationRules();
			}
		}

	/**
	 * Validates the passed command line against rules in the validation rules field.
	 * @throws BridelinException if the validation fails
	 */
	private void validateRules()
			throws BridelinException
		{
		if (areArgsOk())
			{
			if (m_validationRules != null)
				{
				m_validationRules.validate(m_cmdLine);
				if (m_validationRules.hasErrors())
					{
					// add error for all problems.
					invalidArgumentFound("This options combination is not allowed.");
					Iterator<String> l_errors = m_validationRules.getErrorLines();
					while (l_errors.hasNext())
						{
						invalidArgumentFound(l_errors.next());
						}
					}
				}
			}
		}

	/**
	 * The action name is matched under short option "a", the fixed short name of ACTION.
	 */
	private List<String> getRequiredOptions(final String p_actionName)
		{
		if (m_validationRules != null)
			{
			List<String> l_slaveOptions = new ArrayList<>();

			List<ScriptArgumentPattern> l_required = m_validationRules.getRelatedOptions(ScriptArgumentPattern.forOption("a", p_actionName)
					, Rules.REQUIRES);
			Set<ScriptArgumentPattern> l_slaves = new HashSet<>(l_required);
			l_slaves.addAll(getTransitiveDependencies(Collections.unmodifiableSet(l_slaves), Rules.REQUIRES));

			for (ScriptArgumentPattern l_slave:l_slaves)
				{
				l_slaveOptions.add(l_slave.getOptionName());
				}
			return l_slaveOptions;
			}
		// Without any rules no action lists required options.
		return Collections.EMPTY_LIST;
		}

	/**
	 * Adds dependencies of dependencies until the set stops growing; cycles end because a round
	 * that adds nothing stops the recursion.
	 */
	private Collection<ScriptArgumentPattern> getTransitiveDependencies(final Set<ScriptArgumentPattern> p_slaves, Rules p_rule)
		{
		Set<ScriptArgumentPattern> l_newDependencies = new HashSet<>(p_slaves);
		Set<ScriptArgumentPattern> l_base = new HashSet<>(p_slaves);
		if (m_validationRules != null)
			{
			for (ScriptArgumentPattern l_argument:l_base)
				{
				l_newDependencies.addAll(m_validationRules.getRelatedOptions(l_argument, p_rule));
				}

			// Growth in size means something new was found, since the set started as a copy of the
			// base and only gains members.
			if (l_newDependencies.size() != l_base.size())
				{
				// recursion
				l_newDependencies.addAll(getTransitiveDependencies(l_newDependencies, p_rule));
				}
			}

		return l_newDependencies;
		}

	///////////////////////////////////////////////////////////
	//
	// private static methods
	//
	///////////////////////////////////////////////////////////

	/**
	 * This method is called internally by addCommonOption. Input validation is done in addOption.
	 * @param p_opt
	 * @return argument name of the common option
	 * @throws InternalException if the common option is not supported
	 */
	private static String getCommmonOptionArgName(final CommonOptions p_opt)
			throws InternalException
		{
		switch (p_opt)
			{
			case ACTION:
			{
			return "action_name";
			}
			case OUTPUT_FILE:
			{
			return "log_file";
			}
			case INPUT_FILE:
			{
			return "input_file";
			}
			case VIRTUAL_SERVER:
			{
			return "virtual_server";
			}
			case VERBOSE:
			{
			return "verbose";
			}
			case PATH:
			{
			return "path";
			}
			case DOCUMENT_STORE:
			{
			return "document_store";
			}
			case BRIDELIN_LOG_FILE:
			{
			return "bridelin_log_file";
			}
			case ENTRY_ID:
			{
			return "entryid";
			}
			default:
			{
			// Programer's error
			throw new InternalException("Unrecognized CommonOption: " + p_opt);
			}
			}
		}

	private static int getCommmonOptionArgsCount(final CommonOptions p_opt)
			throws InternalException
		{
		switch (p_opt)
			{
			case ACTION:
			case OUTPUT_FILE:
			case INPUT_FILE:
			case VIRTUAL_SERVER:
			case PATH:
			case DOCUMENT_STORE:
			case BRIDELIN_LOG_FILE:
			case ENTRY_ID:
			{
			return 1;
			}
			case VERBOSE:
			{
			return 0;
			}
			default:
			{
			// Programer's error
			throw new InternalException("Unrecognized CommonOption: " + p_opt);
			}
			}
		}

	private static OptionArgumentValueTypes getCommmonOptionArgType(final CommonOptions p_opt)
			throws InternalException
		{
		switch (p_opt)
			{
			case ACTION:
			{
			return OptionArgumentValueTypes.STRING;
			}
			case OUTPUT_FILE:
			{
			return OptionArgumentValueTypes.FILE;
			}
			case INPUT_FILE:
			{
			return OptionArgumentValueTypes.FILE;
			}
			case VIRTUAL_SERVER:
			{
			return OptionArgumentValueTypes.STRING;
			}
			case VERBOSE:
			{
			return OptionArgumentValueTypes.NO_VALUE;
			}
			case PATH:
			{
			return OptionArgumentValueTypes.STRING;
			}
			case DOCUMENT_STORE:
			{
			return OptionArgumentValueTypes.STRING;
			}
			case BRIDELIN_LOG_FILE:
			{
			return OptionArgumentValueTypes.FILE;
			}
			case ENTRY_ID:
			{
			return OptionArgumentValueTypes.STRING;
			}
			default:
			{
			// Programer's error
			throw new InternalException("Unrecognized CommonOption: " + p_opt);
			}
			}
		}

	/**
	 * Each argument gets a trailing space, for example "-a run " for two arguments, and arguments
	 * with spaces are not quoted.
	 */
	private void storeParametersAsString(final String[] p_args)
		{
		StringBuffer l_argsAsString = new StringBuffer();
		for (String l_oneArg:p_args)
			{
			l_argsAsString.append(l_oneArg + " ");
			}
		m_inputArguments = l_argsAsString.toString();
		}

	///////////////////////////////////////////////////////////
	//
	// private members
	//
	///////////////////////////////////////////////////////////
	private Options m_cmdOptions = new Options();
	private CommandLine m_cmdLine = null;
	private StringBuffer m_errorMessage;
	private boolean m_actionsAdded = false;
	private Set<String> m_allowedActionOptionArgValues = new HashSet<>();

	/**
	 * This holds information about permitted argument patterns and their dependencies.
	 */
	private ValidationRules m_validationRules;
	private boolean m_serverIsRunning = false;
	/**
	 * Set by runServer and cleared by every areArgsOk call, so a script that starts the server
	 * must call areArgsOk again before finishScript or its SUCCESS or ARGUMENT_ERROR result is
	 * turned into EXCEPTION.
	 */
	private boolean m_validArgumentsHasToBeVerified = false;
	/**
	 * This holds the arguments as one long string.
	 */
	private String m_inputArguments = null;
	/**
	 * Writer to the output file; null if no output file is set.
	 */
	private CharsetPrintWriter m_logWriter = null;

	/**
	 * If set, misuse of this utility throws an exception instead of printing a warning.
	 */
	private boolean m_reportStyleErrors = RuntimeProperties.getInstance().getBooleanValue("PeriodicLogger.logWithoutWait", false);

	/**
	 * Logger of the table output.
	 */
	private final ApirunTableLogger m_logger;

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/ApirunUtility.java#15 $");
		}
	}
