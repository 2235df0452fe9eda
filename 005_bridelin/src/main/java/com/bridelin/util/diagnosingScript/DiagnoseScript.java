package com.bridelin.util.diagnosingScript;

import com.bridelin.HotfixVersion;
import com.bridelin.common.InputStreamUTF8Reader;
import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.util.api.ApirunUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * This utility executes the given diagnose class (standard diagnostics, the base SQL diagnostics or a custom class).
 */
public class DiagnoseScript
{


  private static final String OPTION_CLASS_NAME = "c";
  private static final String OPTION_USE_BASE_CLASS = "b";
  private static final String OPTION_ZIP_OUTPUT = "z";
  private static final String OPTION_OUTPUT_PATH = "op";
  private static final String OPTION_OMIT_TASKS = "ot";
  private static final String OPTION_MAX_LOGS_SIZE = "ls";



  /**
   * Creates a DiagnoseScript instance. It will execute the diagnostic class.
   * 
   * @param p_script
   *          The ApirunUtility instance as context for setting result code etc.&nbsp;
   * @param p_operation
   *          The type of operation to be performed.&nbsp;
   * @param p_diagnoseBase
   *          The diagnostic class to be executed.&nbsp;
   * @param p_input
   *          BufferedReader for diagnostic operation execution (may be <code>null</code> if not needed).&nbsp;
   * @param p_docstoreName
   *          The Document Store name to perform this diagnostic script on.&nbsp;
   * @param p_zipId
   *          The identifier of the zipped file.&nbsp;
   * @param p_outputDirectory
   *          The local output path for the zipped file.&nbsp;
   * @param p_omitTasks
   *          Omit task output. Can only be used with standard diagnostics.&nbsp;
   * @param p_maxLogSize
   *          Set maximum cumulative exported log file size. Can only be used with standard diagnostics.&nbsp;
   * 
   * @throws InternalException
   *           If some generic error occurred.
   */
  public DiagnoseScript(ApirunUtility p_script, Operation p_operation, DiagnoseBase p_diagnoseBase,
          BufferedReader p_input, String p_docstoreName, String p_zipId, File p_outputDirectory,
          boolean p_omitTasks, int p_maxLogSize) throws InternalException
  {
    if (p_script == null)
    {
      throw new InternalException("DiagnoseScript:115; ScriptUtility can not be null.");
    }

    // EXECUTE is the only operation. Any other value, including a new enum constant, is rejected
    // rather than leaving the fields unset.
    switch (p_operation)
    {
      case EXECUTE:
        if (p_diagnoseBase instanceof StandardDiagnostics)
        {
          // Standard diagnostics need a zip id of 1 to 10 alphanumeric characters and an output
          // directory, because proceed builds the zip file path from both. This repeats the checks
          // done in main, so the constructor also holds the rule when called directly.
          if (StringUtils.isBlank(p_zipId) || p_zipId.length() > 10
                  || !StringUtils.isAlphanumeric(p_zipId) || p_outputDirectory == null)
          {
            throw new InternalException(
                    "DiagnoseScript:122; Incorrect or missing mandatory options for standard diagnostics.");
          }
        }

        // An input reader must be given exactly when the diagnose class reads an input file. A
        // null diagnose class is rejected here too. && binds tighter than ||, so each
        // useInputFile() clause is evaluated only for a non-null class.
        if (p_diagnoseBase == null || p_diagnoseBase.useInputFile() && p_input == null
                || !p_diagnoseBase.useInputFile() && p_input != null)
        {
          throw new InternalException("DiagnoseScript:120; Incorrect option combination to execute script.");
        }

        m_script = p_script;
        m_diagnoseBase = p_diagnoseBase;
        m_input = p_input;
        m_docstoreName = p_docstoreName;
        m_zipId = p_zipId;
        m_outputDirectory = p_outputDirectory;
        m_omitTasks = p_omitTasks;
        m_maxLogSize = p_maxLogSize;
        break;
    default:
      throw new InternalException("DiagnoseScript:134 \""
              + p_operation + "\" is not a valid value for action.");
    }
  }

  /**
   * Operation to be performed on the diagnostic class.
   * 
   */
  public enum Operation
  {
    EXECUTE("execute", "executes the diagnostic class");

    /**
     * Constructor.
     * 
     * @param p_actionName
     * @param p_description
     */
    Operation(String p_actionName, String p_description)
    {
      m_actionName = p_actionName;
      m_description = p_description;
    }

    /**
     * Gets the action name to be displayed.
     * 
     * @return The name of the action to be performed.
     */
    String getActionName()
    {
      return m_actionName;
    }

    /**
     * Gets the description of the action to be performed.
     * 
     * @return The description of the action.
     */
    String getDescription()
    {
      return m_description;
    }

    /**
     * Converts the type of operation represented as a string to an enum value.
     * 
     * @param p_actionName
     *          The operation as a string.&nbsp;
     * @return The corresponding operation as an enum value or <code>null</code> if none.
     */
    public static DiagnoseScript.Operation getOperationFromName(String p_actionName)
    {
      // Matching is exact and case-sensitive against the action name. A null name matches nothing.
      for (Operation l_operation : Operation.values())
      {
        if (l_operation.getActionName().equals(p_actionName))
        {
          return l_operation;
        }
      }
      return null;
    }

    /**
     * Descriptive text of what to do.
     */
    private String m_actionName = null;

    /**
     * The description of the action.
     */
    private String m_description = null;
  }

  /**
   * Main method of the diagnose script utility. Parses the parameters, instantiates the respective classes and does the
   * checking.
   * 
   * @param p_args
   *          Parameters passed to the utility.&nbsp;
   */
  public static void main(String[] p_args)
  {
    ApirunUtility l_script = new ApirunUtility("diagnoseScript",
            0, DiagnoseScript.getUtilityUsage());
    ApirunUtility.ScriptResult l_result = ApirunUtility.ScriptResult.SUCCESS;

    try
    {
      DiagnoseScript.addOptions(l_script);
      l_script.parseCommandLine(p_args);

      DiagnoseScript.Operation l_operation = null;
      DiagnoseBase l_diagnoseBase = null;
      BufferedReader l_input = null;
      String l_docstoreName = null;
      String l_zipId = null;
      File l_outputDirectory = null;
      boolean l_omitTasks = false;
      int l_maxLogSize = 0;

      try
      {
        if (l_script.areArgsOk())
        {
          // getOperationFromName returns null for an unknown action name. That null falls through
          // to the "Unrecognized Operation" exception further down.
          l_operation = DiagnoseScript.Operation.getOperationFromName(l_script
                  .getActionOptionStringValue());

          // -c and -b are mutually exclusive. With neither option, StandardDiagnostics is used.
          if (l_script.hasOption(DiagnoseScript.OPTION_CLASS_NAME))
          {
            if (l_script.hasOption(DiagnoseScript.OPTION_USE_BASE_CLASS))
            {
              l_script
                      .invalidArgumentFound("Can't use both base and custom diagnostics class. Use just one of the -"
                              + DiagnoseScript.OPTION_USE_BASE_CLASS
                              + " or -"
                              + DiagnoseScript.OPTION_CLASS_NAME + " options.");
            }
            else
            {
              // instantiateDiagnoseBase returns null when the class cannot be used, after
              // reporting the argument error. The null check further down catches any remaining
              // null.
              l_diagnoseBase = instantiateDiagnoseBase(l_script
                      .getOptionClassValue(OPTION_CLASS_NAME), l_script);
            }
          }
          else
          {
            if (l_script.hasOption(DiagnoseScript.OPTION_USE_BASE_CLASS))
            {
              l_diagnoseBase = new DiagnosticSqlScript();
            }
            else
            {
              l_diagnoseBase = new StandardDiagnostics();
            }
          }

          l_omitTasks = l_script.hasOption(DiagnoseScript.OPTION_OMIT_TASKS);
          Integer l_maxLogSizeFromParam = l_script.getOptionIntValue(DiagnoseScript.OPTION_MAX_LOGS_SIZE);
          // When -ls is omitted the cumulative log size limit defaults to 100. An explicit 0
          // disables log export.
          l_maxLogSize = l_maxLogSizeFromParam != null ? l_maxLogSizeFromParam : 100;

          File l_inputFile = l_script.getOptionInputFile();
          if (l_inputFile != null)
          {
            try
            {
              l_input = checkForUtf8ByteOrderMarkAndConstructReader(l_inputFile);
            }
            catch (IOException l_ex)
            {
              l_script.invalidArgumentFound("Unable to read file \"" + l_inputFile.getPath()
                      + "\" because of:\n" + l_ex.getMessage());
            }
          }

          l_docstoreName = l_script.getOptionDocumentStore();
          l_zipId = l_script.getOptionStringValue(DiagnoseScript.OPTION_ZIP_OUTPUT);
          // A zip id is optional at this point. When one is given it must be at most 10
          // alphanumeric characters. StringUtils.isAlphanumeric returns true for an empty string,
          // so only the length and character checks apply here.
          if (l_zipId != null
                  && (l_zipId.length() > 10 || !StringUtils.isAlphanumeric(l_zipId)))
          {
            l_script.invalidArgumentFound("\"" + l_zipId
                    + "\" must contain max 10 alphanumeric chars.");
          }
          l_outputDirectory = l_script.getOptionFileValue(DiagnoseScript.OPTION_OUTPUT_PATH);
        }

        // These cross-option checks run only once basic parsing succeeded and the operation is
        // known to be EXECUTE. Earlier errors are reported through invalidArgumentFound without
        // throwing.
        if (l_script.areArgsOk() && l_operation == DiagnoseScript.Operation.EXECUTE)
        {
          if (l_diagnoseBase == null)
          {
            throw new InternalException("DiagnoseBase has not been properly initialized.");
          }
          // useInputFile() decides whether -input is mandatory or forbidden. The checks are
          // exclusive, so at most one of the two messages is reported.
          if (l_diagnoseBase.useInputFile() && l_input == null)
          {
            l_script
                    .invalidArgumentFound("Should use the input file but path has not been specified or found.");
          }
          else
          {
            if (!l_diagnoseBase.useInputFile() && l_input != null)
            {
              l_script
                      .invalidArgumentFound("Shouldn't use the input file but received it's path.");
            }
          }

          // -z and -op are optional on the command line but required for standard diagnostics.
          // Custom and base SQL classes may write uncompressed output instead.
          if (l_diagnoseBase instanceof StandardDiagnostics)
          {
            if (l_zipId == null)
            {
              l_script.invalidArgumentFound("Missing mandatory parameter "
                      + ApirunUtility.getShortOptionNameForHelp(DiagnoseScript.OPTION_ZIP_OUTPUT)
                      + " for standard diagnostics.");
            }
            if (l_outputDirectory == null)
            {
              l_script.invalidArgumentFound("Missing mandatory parameter "
                      + ApirunUtility.getShortOptionNameForHelp(DiagnoseScript.OPTION_OUTPUT_PATH)
                      + " for standard diagnostics.");
            }
          }
        }

        if (l_script.areArgsOk())
        {
          if (l_operation == DiagnoseScript.Operation.EXECUTE)
          {
            DiagnoseScript l_instance = new DiagnoseScript(l_script, l_operation,
                    l_diagnoseBase, l_input, l_docstoreName, l_zipId, l_outputDirectory,
                    l_omitTasks, l_maxLogSize);
            l_instance.proceed();
          }
          else
          {
            throw new InternalException("Unrecognized Operation: \"" + l_operation + "\"");
          }
        }
        // areArgsOk() is checked again rather than using else, because the checks above can mark
        // the arguments invalid after the first test passed.
        if (!l_script.areArgsOk())
        {
          l_script.printHelpAndError();
          l_result = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
        }
      }
      finally
      {
        // The input reader is closed here whatever the outcome, since neither the DiagnoseScript
        // instance nor the diagnose class closes it.
        if (l_input != null)
        {
          l_input.close();
        }
      }
    }
    catch (Exception l_e)
    {
      l_script.log(l_e);
      l_result = ApirunUtility.ScriptResult.EXCEPTION;
    }
    finally
    {
      // The process always exits with the code from finishScript, also after an exception. Code
      // placed after main's try block would therefore never run.
      System.exit(l_script.finishScript(l_result));
    }
  }

  /**
   * Does the defined operation on the diagnostics. This method should only be called after the parameters have been gone
   * through and parsed.
   * 
   * @throws BridelinException
   *           If some error occurred during any of the interactions with Bridelin WFS.
   * @throws IOException
   *           If unable to write to the zip file.
   */
  private void proceed() throws BridelinException, IOException
  {
    // start up the server
    m_script.runServer();

    m_script.log("Started to initialize and execute the diagnostic class...");
    long l_startDateMillis = System.currentTimeMillis();

    CombinedScriptOutput l_output = null;
    boolean l_outputProduced = false;
    try
    {
      // With no zip id, output goes to the script console instead of a zip file.
      if (StringUtils.isEmpty(m_zipId))
      {
        l_output = new CombinedScriptOutput(m_script);
      }
      else
      {
        // generate the file name if the zipId is provided
        SimpleDateFormat l_dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmm");
        l_dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String l_dateTimeGMT = l_dateFormatGmt.format(new Date());
        String l_zipFileFullPath = new File(m_outputDirectory, "DG_"
                + m_zipId + "_" + l_dateTimeGMT + "_"
                + InetAddress.getLocalHost().getHostAddress() + "_"
                + SequenceGenerator.getNextval("xy_unique_identifier") + ".zip").getPath();
        l_output = new CombinedScriptOutput(l_zipFileFullPath);
      }

      // initialize the diagnostic class to check the parameters
      try
      {
        // Options must be set before initialize, because initialize may already use them. Classes
        // that are not standard diagnostics may ignore them.
        m_diagnoseBase.setBridelinSpecificOptions(m_omitTasks, m_maxLogSize);
        m_diagnoseBase.initialize(m_input, m_docstoreName, l_output, m_script
                .getInputArgumentsAsString());
      }
      catch (ReadInputScriptException l_e)
      {
        throw new InternalException("An error occurred while reading from the input file.", l_e);
      }
      catch (BridelinException l_e)
      {
        throw new InternalException("An error occurred while initializing the diagnostic script!", l_e);
      }

      // The database and version checks run after initialize, because the current database is
      // known only once the class has been initialized.
      if (!m_diagnoseBase.databaseAcceptedByScript(m_diagnoseBase
              .getCurrentlyUsedDatabase()))
      {
        throw new InternalException("This diagnostic script can't be run on database: " + m_diagnoseBase.getCurrentlyUsedDatabase());
      }

      // check whether the diagnostic script is compatible with this WFS version
      if (!m_diagnoseBase.isVersionSupported(HotfixVersion.getV1(), HotfixVersion.getV2(), HotfixVersion.getV3(), HotfixVersion.getV4()))
      {
        throw new InternalException("This diagnostic script can't be run on WFS version: " + HotfixVersion.getPatchVersion());
      }

      m_diagnoseBase.outputMainScriptMessage(m_script);

      // run the diagnostics class
      try
      {
        m_diagnoseBase.runDiagnostics();
        // l_outputProduced is set only after runDiagnostics returns normally. closeOutput uses it
        // to decide how to finish the output, and it also selects the completion message below.
        l_outputProduced = true;
      }
      catch (Exception l_e)
      {
        throw new InternalException("An error occurred during execution of the diagnostic script!", l_e);
      }
    }
    finally
    {
      if (l_output != null)
      {
        l_output.closeOutput(l_outputProduced);
      }
    }

    // log a completion message
    if (l_outputProduced)
    {
      m_script.log("Successfully finished the diagnostic class. Total time: "
                    + (((float)(System.currentTimeMillis() - l_startDateMillis)) / 1000)
                    + " secs");
    }
    else
    {
      m_script.log("Failed producing the diagnostic output because of an error. Total time: "
              + (((float) (System.currentTimeMillis() - l_startDateMillis)) / 1000)
              + " secs");
    }
  }

  /**
   * Returns a short description of this utility.
   * 
   * @return The description of this utility.
   */
  private static String getUtilityUsage()
  {
    return "This utility executes the given diagnosing class delivered by Bridelin support.";
  }

  /**
   * This method adds options to the {@link ApirunUtility}, that is, the first argument in <code>addXXX</code> call in
   * {@link ApirunUtility}.
   * 
   * @param p_script
   *          The ApirunUtility instance.&nbsp;
   * 
   * @throws BridelinException
   *           If a major error occurs in adding the options to the Script Framework.
   */
  private static void addOptions(ApirunUtility p_script) throws BridelinException
  {
    // operations available
    LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(
            Operation.values().length);
    for (DiagnoseScript.Operation l_operation : DiagnoseScript.Operation.values())
    {
      l_actions.put(l_operation.getActionName(), l_operation.getDescription());
    }
    p_script.addActionOption(l_actions);

    // class options
    p_script.addStringOption(DiagnoseScript.OPTION_CLASS_NAME, "classname",
            ApirunUtility.Optionality.OPTIONAL,
            "Class name. Name of the custom Bridelin diagnostic class. "
                    + "Default (when omitted) is: "
                    + StandardDiagnostics.class.getName() + ".", "class_name");
    p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE,
                                ApirunUtility.Optionality.OPTIONAL,
                                "Docstore name. Name of the docstore the diagnostic sript will be performed on. "
                                        + "If omitted the global docstore will be used.");
    p_script.addCommonOption(
            ApirunUtility.CommonOptions.INPUT_FILE,
            ApirunUtility.Optionality.OPTIONAL,
            "Input file name (optional). Name of the file with diagnostic class input data.");
    p_script.addNoValueOption(DiagnoseScript.OPTION_USE_BASE_CLASS, "usebaseclass",
            ApirunUtility.Optionality.OPTIONAL,
            "Whether use base diagnostic class. The base class is: "
                    + DiagnosticSqlScript.class.getName() + ".");
    p_script.addNoValueOption(DiagnoseScript.OPTION_OMIT_TASKS, "omittaskoutput",
            ApirunUtility.Optionality.OPTIONAL,
            "Omit tasks output. Can only be used with standard diagnostics.");

    p_script.addStringOption(DiagnoseScript.OPTION_ZIP_OUTPUT, "outputfilename",
            ApirunUtility.Optionality.OPTIONAL,
            "Zip the output files. The argument is an issue/customer ID added to the name of zipped file. Parameter is required only for standard diagnostics.",
            "zip_id");

    p_script.addOption(DiagnoseScript.OPTION_OUTPUT_PATH, "outputfilepath", 1,
            ApirunUtility.Optionality.OPTIONAL,
            "Output path (the name of local file system directory) for the result zip file. Parameter is required only for standard diagnostics.",
            "output_path", ApirunUtility.OptionArgumentValueTypes.FILE);

    p_script.addIntegerOption(DiagnoseScript.OPTION_MAX_LOGS_SIZE, "maxlogsize",
            ApirunUtility.Optionality.OPTIONAL,
            "Set maximum cumulative exported log size. Setting this value to 0 (zero) disables exporting log files. Can only be used with standard diagnostics.",
            "integer_value");

    p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
  }

  /**
   * Creates a UTF-8 BufferedReader from the given file, skipping a leading UTF-8 byte order mark if present.
   * 
   * @param p_inputFile
   *          Input file reference.
   * @return Reader from given file
   * @throws IOException
   *           When unable to read from input file and during other IO operations
   */
  private static BufferedReader checkForUtf8ByteOrderMarkAndConstructReader(
          File p_inputFile) throws IOException
  {
    FileInputStream l_fis = null;
    PushbackInputStream l_pushbackInputStream = null;
    InputStreamReader l_isr = null;

    try
    {
      l_fis = new FileInputStream(p_inputFile);
      // The pushback buffer holds 3 bytes so that a full 3-byte probe for a UTF-8 byte order mark
      // can be unread when the file does not start with one.
      l_pushbackInputStream = new PushbackInputStream(new BufferedInputStream(l_fis), 3);
      byte[] l_bom = new byte[3];
      // A return of -1 means the file is empty, so nothing is unread and the reader starts at end
      // of stream.
      if (l_pushbackInputStream.read(l_bom) != -1)
      {
        // if UTF-8 BOM marks found character is ï»¿ (3 chars, bytes: -17, -69, -65)
        // if there are no UTF-8 BOM marks, push the read characters back to stream
        if (l_bom[0] != (byte)0xEF || l_bom[1] != (byte)0xBB || l_bom[2] != (byte)0xBF)
        {
          // Bytes are unread in reverse order, index 2 first, so that index 0 ends up at the front
          // of the stream again. A slot left at 0x00 is skipped. A file shorter than 3 bytes
          // leaves unfilled slots at zero, but a real zero byte in the first three positions is
          // dropped as well.
          if (l_bom[2] != 0x00)
            l_pushbackInputStream.unread(l_bom[2]);
          if (l_bom[1] != 0x00)
            l_pushbackInputStream.unread(l_bom[1]);
          if (l_bom[0] != 0x00)
            l_pushbackInputStream.unread(l_bom[0]);
        }
      }

      // The returned reader owns the whole stream chain. The caller must close it, and main does
      // this in its finally block.
      l_isr = new InputStreamUTF8Reader(l_pushbackInputStream);

      return new BufferedReader(l_isr);
    }
    catch (IOException l_ex)
    {
      try
      {
        if (l_isr != null)
        {
          l_isr.close();
        }
      }
      finally
      {
        try
        {
          if (l_pushbackInputStream != null)
          {
            l_pushbackInputStream.close();
          }
        }
        finally
        {
          if (l_fis != null)
          {
            l_fis.close();
          }
        }
      }
      throw l_ex;
    }
  }

  /**
   * Instantiate DiagnoseBase diagnostic object.
   * 
   * @param p_class
   *          Class to instantiate as a diagnostic object.&nbsp;
   * @param p_script
   *          Script to add message to.&nbsp;
   * @return <code>null</code> if can't be instantiated as diagnostic class or instantiated diagnostic class.
   */
  private static DiagnoseBase instantiateDiagnoseBase(Class p_class,
          ApirunUtility p_script)
  {
    if (p_class != null)
    {
      try
      {
        // Class.newInstance needs an accessible no-argument constructor. Without one, an
        // InstantiationException or IllegalAccessException is reported as an invalid argument
        // instead of aborting. Exceptions thrown by the constructor itself are not caught here.
        Object l_instance = p_class.newInstance();
        if (l_instance instanceof DiagnoseBase)
        {
          return (DiagnoseBase) l_instance;
        }
        // A class that instantiates but does not extend DiagnoseBase is reported as an error, and
        // null is returned.
        p_script.invalidArgumentFound("Diagnostic class " + p_class.getName()
                + " must inherit from DiagnoseBase!");
      }
      catch (InstantiationException l_e)
      {
        p_script.invalidArgumentFound("Diagnostic class " + p_class.getName()
                + " can't be instantiated.");
      }
      catch (IllegalAccessException l_e)
      {
        p_script.invalidArgumentFound("Diagnostic class " + p_class.getName()
                + " can't be instantiated.");
      }
    }
    return null;
  }

  /**
   * Script utility formatting available output messages and adding them to the output.
   * 
   */
  private ApirunUtility m_script = null;

  /**
   * The diagnostics to be run in standard (standard diagnostics) or custom way.
   */
  private DiagnoseBase m_diagnoseBase = null;

  /**
   * Input reader if <code>m_diagnoseBase</code> should read the data.
   */
  private BufferedReader m_input = null;

  /**
   * Docstore name to perform this diagnostic on (if <code>null</code> then perform on global docstore).
   */
  private String m_docstoreName = null;

  /**
   * Zip output. Unique identifier to add to the name of the zip file.
   */
  private String m_zipId = null;

  /**
   * Zip output. Name of the local file system directory to create the zip file at.
   */
  private File m_outputDirectory = null;

  /**
   * Whether omit tasks output.
   */
  private boolean m_omitTasks = false;

  /**
   * Set maximum cumulative exported log file size.
   */
  private int m_maxLogSize = 0;

  /**
   * Registers this file's version string when the class is loaded.
   */
  static
  {
    ClassVersionCache
            .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/DiagnoseScript.java#14 $");
  }
}
