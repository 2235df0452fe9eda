package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.exec.ExecuteException;
import com.bridelin.exec.ExecuteTimeoutException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CreateFileData;
import com.bridelin.storageServer.api.DuplicateEntryException;
import com.bridelin.storageServer.api.EntryDeleteException;
import com.bridelin.storageServer.api.EntryLockedException;
import com.bridelin.storageServer.api.EntryPermissionDeniedException;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidContentTypeException;
import com.bridelin.storageServer.api.InvalidEntryNameException;
import com.bridelin.storageServer.api.NoSuchParentDirectoryException;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.RecursiveDeleteException;
import com.bridelin.util.XSSLog;
import com.bridelin.webview.workflow.extensibility.exe.ExtensibleTaskInstance;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.def.DefinitionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExternalToolCall {

  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/webview/workflow/extensions/externaltool/ExternalToolCall.java#2 $"); }
  
  /** maximal number of characters to be logged from tool standard output and error
   *  (if is this logging on) 
   */
  private static final int MAX_LOGGED_OUTPUT_LEN = 10000;
  
    /**
  * Enumeration for possible result of calling of external tool.
  */
  public enum Result {
  
    /** call ok, condition true */
    CALL_OK_TRUE,
    
    /** call ok, condition false */
    CALL_OK_FALSE,
    
    /** error in executing statement */
    CALL_ERROR,
    
    /** tool ends with exit code which is not correct */
    EXIT_CODE_ERROR,
        
    /** tool was killed because of timeout */
    KILLED_BY_TIMEOUT,
    
    /** Result file was not found */
    FILE_NOT_PRODUCED,
    
    /** Directory for working files cannot be found */
    WORKING_DIR_NOT_FOUND,
    
    /** You have no permission to upload the result file in the specified directory. */
    PERMISSION_DENIED_UPLOADING_FILE,
    
    /** The result file already exists in the specified directory, its overwriting is not allowed. */
    NOT_ALLOWED_OVERWRITE,
    
    /** Can not create the result file, because user quota exceeded. */
    QUOTA_EXCEEDED,
    
    /** The specified directory for the result file was not found in Storage Server. */
    NEW_FILE_DIRECTORY_NOT_FOUND,
    
    /** The result file is locked. */
    NEW_FILE_LOCKED,
    
    /** The name for the result file is invalid. */
    NEW_FILE_INVALID_NAME,
    
    /** The result file can not be created, because an unknown error occurred. */
    NEW_FILE_CREATION_ERROR,    

    /** The temporary directory can not be created. */
    TEMP_DIR_NOT_CREATED,    
    
    /** The old file can not be produced in the temporary directory, because
     *  of an error.
     */
    OLD_FILE_CREATION_ERROR,
    
    /** The old file (workflow target) cannot be found in Bridelin. */
    WFS_OLD_FILE_NOT_FOUND,
    
    /** Workflow target is a directory and transferring the directory is not allowed. */
    WFS_OLD_FILE_IS_DIRECTORY,    
    
    /** General error while handling the workflow target file. */
    GENERAL_WFS_FILE_ERROR,
    
    /** Error while preparing a parameter for the call of a tool.*/
    PARAMETER_RESOLVING_ERROR,
    
    /** The name of the input file is not acceptable for tool called */
    OLD_FILE_INVALID_NAME,
    
    /** Content type if result file is not acceptable */
    NEW_FILE_INVALID_CONTENT_TYPE
  }

  
  /** Exit code of the finished executable. Set to -9999 if not known */  
  private int m_exitCode = -9999;
 
  /** error message for Result.PARAMETER_RESOLVING_ERROR and Result.EXIT_CODE_ERROR (or null) */
  private String m_resultErrorMsg;

  /** value of status of transformation result (or null) */
  private String m_resultStatus;    
  
  /** full WFS path of the new file */
  private String m_usedPath;

    
  /** flag if the output of the call will continue the workflow */
  private boolean m_moveWorkflow;
  
  /** reference to created file */
  private FileSystemFile m_newFile;  

  /** configuration of the call */
  private ExternalToolCallConf m_config;

  
  /**
  * Constructor.
  * 
  * @param p_configuration: The configuration of transformation to be called.
  */
  public ExternalToolCall(ExternalToolCallConf p_configuration, boolean p_moveWorkflowToOutputFile) {
    m_config = p_configuration;
    m_moveWorkflow = p_moveWorkflowToOutputFile;
  }
  
  
  /**
  * Gets the error string if transformation call ends with Result.PARAMETER_RESOLVING_ERROR
  * or Result.EXIT_CODE_ERROR value.
  * 
  * @return The error string for these results, otherwise null. 
  */
  public String getTransformationErrorString() {
    return m_resultErrorMsg;
  }
  
  
    /**
  * Gets the string figuring out the transformation result.
  * This string is defined in the configuration of transformation for the 
  * integer code of result. 
  * 
  * return The string figuring out the transformation result, or null.
  */
  public String getResultStatusString() {
    return m_resultStatus;    
  }
    
  public String getOutputFileWfsFullName() {
    return m_usedPath;
  }  
  
  public int getExitCode() {
    return m_exitCode;
  }
  
  
    /**
  * Exports the workflow target file into a temporary directory, calls the configured external tool there
  * and stores the produced file into the destination folder. If requested, the workflow target is
  * switched to the new file.
  * 
  * @param p_task: The task referencing the file to be transformed.
  * @param p_destinationWfsFolder The folder where the result file is to be placed.
  * @param p_context: The workflow context (used for metadata parameter resolving if applicable).
  * 
  * @return The Result enumeration value which defines the result of transformation.
  * 
  * @throws WorkflowException Thrown when the file can not be tranfsformed.
  */
  public Result callTransformation(ExtensibleTaskInstance p_task, String p_destinationWfsFolder, Context p_context) throws WorkflowException {

    m_resultErrorMsg = null;
    m_resultStatus = "";
    if (p_task.getWorkflowInstance().getWorkflowTarget() == null) {
      m_usedPath = null;
      return Result.WFS_OLD_FILE_NOT_FOUND;
    }
    // Note: if the parameters of output file are not correct, this path is null
    m_usedPath = getFilename(true, true, true, p_destinationWfsFolder, p_task);    // get full WFS path of new file
    
    if (m_usedPath == null) {
      return Result.OLD_FILE_INVALID_NAME;
    }

    File l_workingDir = new File(m_config.getWorkingDirectory());
    
    if (!l_workingDir.exists()) {
      return Result.WORKING_DIR_NOT_FOUND;
    }
    
    // create directory for temporary files, named after the task and a unique id
    String l_tempDirName = "extcall_taskid_" + p_task.getID() + "_id_" + DefinitionFactory.getUniqueID();
    
    // the working directory path ends with its separator
    String l_separator = m_config.getWorkingDirectory().substring(m_config.getWorkingDirectory().length()-1);
    // The working directory path is assumed to end with a separator, and its last character is
    // reused as the separator, so "/work/" yields "/work/extcall_taskid_7_id_X/"; a path without a
    // trailing separator would glue the names together.
    String l_tempDirPath = m_config.getWorkingDirectory() + l_tempDirName + l_separator;
    File l_tempDir = new File(l_tempDirPath);
    
    // The name holds the task id and a unique id, so an existing directory means a clash that must
    // not be reused or later deleted with foreign content.
    if (l_tempDir.exists()) {
      throw (new WorkflowException("The directory " + l_tempDirPath + " already exists in the filesystem. " +
                                   "The name is temporary generated and" +
                                   " should not exist"));
    }
    boolean l_created = false;
    
    try {
      l_created = l_tempDir.mkdirs();
    }
    catch (Exception e) {
      XSSLog.logException(53, "ExternalToolCall:331@" + Thread.currentThread().getName(), e);
      l_created = false;
    }
    
    if (!l_created) {
      return Result.TEMP_DIR_NOT_CREATED;
    }
     
    // Stays true on every early return and exception; only a CALL_OK_TRUE or CALL_OK_FALSE result
    // clears it, which decides cleanup under the ONSUCCESS policy.
    boolean l_isErrorCase = true; // flag for finally cleanup
    
    try {
      
      //
      // get the old file from the task target
      //
      if (!m_config.getDoNotExportOldFile()) {
        // A null target has already returned WFS_OLD_FILE_NOT_FOUND above, before the name
        // resolution that reads the target.
        if (p_task.getWorkflowInstance().getWorkflowTarget() instanceof FileSystemFile) {
          // The file is written under its OS name (the configured old name in OS, or the WFS base
          // name), which is the same name the OLD_FILE_OS_NAME parameter passes to the tool.
          String l_oldFileOsPath = l_tempDirPath + getFilename(false, false, false, p_destinationWfsFolder, p_task);
          
          File l_oldFileOs = new File(l_oldFileOsPath);
          
          if (l_oldFileOs.exists()) {
            XSSLog.log(53, "ExternalToolCall:349@" + Thread.currentThread().getName(),
                       "The workflow target file already exists in the filesystem: " + l_oldFileOsPath);
            return Result.OLD_FILE_CREATION_ERROR;
          }
  
          FileOutputStream l_stream = null;
          
          try {
            l_stream = new FileOutputStream(l_oldFileOs);
            ((FileSystemFile)p_task.getWorkflowInstance().getWorkflowTarget()).getFileContent(l_stream);
            // The stream is closed only on success; on an exception it is left to the error
            // return.
            l_stream.close();
          }
          catch (Exception e) {
            XSSLog.logException(53, "ExternalToolCall:391@" + Thread.currentThread().getName(), e);
            return Result.OLD_FILE_CREATION_ERROR;
          }
        }
        else if (!m_config.getOldDirAllowed()) {
          return Result.WFS_OLD_FILE_IS_DIRECTORY;
        }
        
        
      }
      
      //
      // now execute a conversion tool
      //
      
      try {
        
        Result l_result = executeTool(p_task, p_destinationWfsFolder, l_tempDirPath, p_context);
        
        if ((l_result == Result.CALL_OK_TRUE) || (l_result == Result.CALL_OK_FALSE)) {
          l_isErrorCase = false;
            
          // The workflow is switched only when a file was really created in this call; m_newFile
          // stays null for SKIP, NONE or a file that need not exist.
          if (m_moveWorkflow && (m_newFile != null)) {
            p_task.getWorkflowInstance().setWorkflowTarget(m_newFile);
          }
        }
        
        return l_result;
      }
      catch (IOException e) {
        XSSLog.logException(53, "ExternalToolCall:412@" + Thread.currentThread().getName(), e);
        return Result.NEW_FILE_CREATION_ERROR;
      }          
      catch (ResolveParameterException e) {
        XSSLog.log(53, "ExternalToolCall:420@" + Thread.currentThread().getName(),
                   "Error preparing parameter " + e.getParameterId() + ": " + e.getMessage());
        // Only the parameter id is kept as the error message; the exception text goes to the log.
        m_resultErrorMsg = e.getParameterId().toString();
        return Result.PARAMETER_RESOLVING_ERROR;
      }
      catch (BridelinException e) {
        XSSLog.logException(53, "ExternalToolCall:420@" + Thread.currentThread().getName(), e);
        return Result.GENERAL_WFS_FILE_ERROR;
      }
    }    
    finally {
      // Runs on every exit after the temporary directory was made, including early returns inside
      // the try block; with ONSUCCESS the directory is kept after errors so its content can be
      // inspected.
      if ((m_config.getDeleteTempDir() == ExternalToolCallConf.DeleteTempDirectory.ALWAYS) ||
          (m_config.getDeleteTempDir() == ExternalToolCallConf.DeleteTempDirectory.ONSUCCESS &&
           !l_isErrorCase)) {
        // The path is rebuilt from the string, so cleanup does not depend on the state of the
        // earlier File object.
        l_tempDir = new File(l_tempDirPath);
        try {
          if (l_tempDir.exists()) {
            deleteDirectory(l_tempDir);
          }
        }
        catch (Exception e) {
          XSSLog.logException(53, "ExternalToolCall:441@" + Thread.currentThread().getName(), e);
        }
      }
    }
  }
  
  
  /**
   * Removes the specified directory with its content from the filesystem. 
   */
  private static boolean deleteDirectory(File p_path) {

    if(p_path.exists()) {
      // listFiles returns null when the path is not a directory or cannot be read, and the loop
      // does not guard against that.
      File[] l_files = p_path.listFiles();
      for(int i=0; i<l_files.length; i++) {
          if(l_files[i].isDirectory()) {
              deleteDirectory(l_files[i]);
          }
          else {
              l_files[i].delete();
          }
      }
    }
    
    return(p_path.delete());
  }


  /**
  * Prepares the parameters of the executable and calls it.
  * In the parameter array (to be send to exec, the first parameter is always the command and
  * consequently, the first real parameter starts with index 1.
  * 
  * @param p_task: The related task.
  * @param p_osDirectory: The physical location of the folder for working files.
  * @param p_context: The security context of the workflow execution.
  * 
  * @return The result code. The value of the result is given by getResultStatusString() method.
  * 
  * @throws WorkflowException Thrown when the configuration of the call is not valid.
  */
  private Result executeTool(ExtensibleTaskInstance p_task, String p_destinationWfsFolder, String p_osDirectory, Context p_context) throws WorkflowException, IOException, BridelinException {
        
    // Reset on every call, so a file from an earlier call on this instance cannot move the
    // workflow.
    m_newFile = null; // NOTE: m_newFile may be set only if the file was really created!
    
    String[] l_parameters = prepareParameters(p_task, p_destinationWfsFolder, p_osDirectory, p_context);

    String l_paramOutput = "";
    
    for (String l_param : l_parameters) {
      l_paramOutput = l_paramOutput + l_param + " ";
    }
    
    if (XSSLog.m_bWorkflowTrace)
      XSSLog.log(51, "ExternalToolCall:310@" + Thread.currentThread().getName(),            
                 "Calling external tool " + m_config.getId() + " for task " + p_task.getID() +
                 " in temp dir " + p_osDirectory + "\n " +
                 "Cmd line: " + l_paramOutput);
    
    
    ExecWrapper l_spl = null;    
    
    // A negative configured timeout is passed on as -1.
    if (m_config.getTimeout() >= 0) {
      l_spl = ExecWrapper.create(l_parameters, null, p_osDirectory, m_config.getTimeout());
    }
    else {
      l_spl = ExecWrapper.create(l_parameters, null, p_osDirectory, -1);
    }
    
    
    // Stays -9999 when the run throws, so getExitCode then reports an unknown code.
    int l_returnValue = -9999;
    
    try {
    	l_returnValue = l_spl.run();
    	m_exitCode = l_returnValue;
    }
    catch (ExecuteTimeoutException l_ex) {
    	if (XSSLog.m_bWorkflowTrace) 
        XSSLog.log(51, "ExternalToolCall:320@" + Thread.currentThread().getName(),
      		         "External service call " + m_config.getExecutable() + " has ended with timeout");
      
    	// a timeout may be configured as a correct end of the call
    	if (m_config.getTimeoutIsCorrect()) {
    	  return Result.CALL_OK_TRUE;
    	}
    	else {
    	  return Result.KILLED_BY_TIMEOUT;
    	}
    }
    catch (ExecuteException e) {
    	XSSLog.logException(53, "ExternalToolCall:216", e);
    	return Result.CALL_ERROR;
    }
    
        
    if (XSSLog.m_bWorkflowTrace) 
      XSSLog.log(51, "ExternalToolCall:320@" + Thread.currentThread().getName(),
      		         "External service call " + m_config.getExecutable() + " has ended with exit code " + l_returnValue);
    
    // Output is read only when it would be logged; every successful exit below clears this flag,
    // so the finally block logs only for failures.
    boolean l_logOutput = (m_config.getLogOutputOnError() && XSSLog.m_bWorkflowTrace);
    
    String l_stdOut = ""; 
    String l_stdErr = "";  
    
    // keep only the tail of the tool output for logging
    if (l_logOutput) {
      l_stdOut = l_spl.getStdOut();
      
      if (l_stdOut != null) {
        if (l_stdOut.length() > MAX_LOGGED_OUTPUT_LEN) {
          // Keeps the last 10000 characters, e.g. of a 25000 character output only characters
          // 15000 to 24999 are logged.
          l_stdOut = l_stdOut.substring(l_stdOut.length() - MAX_LOGGED_OUTPUT_LEN);
        }
      }
      l_stdErr = l_spl.getStdErr();
      
      if (l_stdErr != null) {
        if (l_stdErr.length() > MAX_LOGGED_OUTPUT_LEN) {
          l_stdErr = l_stdErr.substring(l_stdErr.length() - MAX_LOGGED_OUTPUT_LEN);
        }
      }
    }
    
    // Stays CALL_OK_FALSE unless the exit code maps to CORRECT_TRUE, and is what every successful
    // exit below returns.
    Result l_resultBoolean = Result.CALL_OK_FALSE; // boolean result of the call. In case of return value failure
           // reflects the fact whether the new file was or was not created.
    
    try {
    
      //
      // Now logic for return values: first, if it is in true or false, we are fine
      //
      ExternalToolCallConf.ResultCodes l_code = m_config.getFirstResultFor(l_returnValue);
      
      // Only the first configured result for the exit code counts; anything other than
      // CORRECT_TRUE or CORRECT_FALSE is an exit code error with the configured message.
      if (l_code != ExternalToolCallConf.ResultCodes.CORRECT_FALSE && l_code != ExternalToolCallConf.ResultCodes.CORRECT_TRUE) {
        m_resultErrorMsg = m_config.getErrorResultMessage(l_returnValue);
        return Result.EXIT_CODE_ERROR;
      }
      
      if (l_code == ExternalToolCallConf.ResultCodes.CORRECT_TRUE) {
        l_resultBoolean = Result.CALL_OK_TRUE;
      }
      // store the status value
      m_resultStatus = m_config.getResultingStatus(l_returnValue);
      
      // The produced file is looked up under its OS name inside the temporary directory, which is
      // the name given to the tool as NEW_FILE_OS_NAME.
      File l_file = new File(p_osDirectory + getFilename(true, false, false, p_destinationWfsFolder, p_task));
      
      if (!l_file.exists()) {
        // With NONE no file is expected, so a missing file is not an error.
        if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.NONE) {
          l_logOutput = false;
          return l_resultBoolean;
        }
        
        if (m_config.getNewFileNeedNotExist()) {
          l_logOutput = false;
          return l_resultBoolean;
        }
        
        return Result.FILE_NOT_PRODUCED;   // return without saving the file into workflow  
      }

      // With NONE an existing file is left in the temporary directory and never uploaded.
      if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.NONE) {
        l_logOutput = false;
        return l_resultBoolean;
      }
      
      FileSystemEntry l_workflowTarget = p_task.getWorkflowInstance().getWorkflowTarget();
      VirtualServer l_server = null;
      
    
      // Without a target there is no virtual server, so no existing entry is looked up and the
      // file is created with a null server.
      if (l_workflowTarget != null) {
        l_server = l_workflowTarget.getVirtualServer();
      }
    
      FileSystemEntry l_entry = null;
      String l_newName = getFilename(true, true, true, p_destinationWfsFolder, p_task);
    
      try {
        if (l_server != null) {
          l_entry = FileSystem.getEntry(l_server, l_newName, true, p_context);
        }
      }
      catch (EntryPermissionDeniedException e) {
        return Result.PERMISSION_DENIED_UPLOADING_FILE;
      }
    
      if (l_entry != null) {
        // SKIP ends successfully but sets no new file, so the workflow target is not switched.
        if (m_config.getOverwriteMode() == ExternalToolCallConf.OverwriteMode.SKIP) {
          l_logOutput = false;
          return l_resultBoolean;
        }
        else if (m_config.getOverwriteMode() == ExternalToolCallConf.OverwriteMode.ERROR) {
          return Result.NOT_ALLOWED_OVERWRITE;
        }
        else if (m_config.getOverwriteMode() != ExternalToolCallConf.OverwriteMode.OVERWRITE) {
          throw new WorkflowException("Unknown overwrite mode " + m_config.getOverwriteMode());
        }
      }
    
      // The stream is handed to CreateFileData and is not closed here.
      FileInputStream l_is = new FileInputStream(l_file);
    
      String l_newContentType = null;
      String l_ownerId = null;
    

      // For an existing entry the content type of that entry is kept and the current user becomes
      // owner; a new file takes the configured type, else the target's type, and the target's
      // owner.
      if (l_entry != null) {
        // already existing file: take properties from it instead of the original file
        l_newContentType = l_entry.getFileContentType();
        l_ownerId = p_context.getContextUser().getPrincipalID();
      }
      else {
        // new file: take properties from the old file;
        // if there is the definition of content type, use it (to overwrite the old one, this may mean e.g. conversion
        // from PDF to Text
        if (m_config.getNewFileContentType() != null && m_config.getNewFileContentType().length() > 0) {
          l_newContentType = m_config.getNewFileContentType();
        }
        else {
          // Reads the workflow target again; it is null when none was set, which fails here.
          l_newContentType = p_task.getWorkflowInstance().getWorkflowTarget().getFileContentType();
        }
  
        l_ownerId = p_task.getWorkflowInstance().getWorkflowTarget().getEntryOwnerPrincipalID();
      }
  
      CreateFileData l_fileData = new CreateFileData(l_server, FileSystemUtil.getParentFullName(l_newName), FileSystemUtil.getBaseName(l_newName),
          l_newContentType, l_ownerId, l_is);
        
      if (m_config.getOverwriteMode() == ExternalToolCallConf.OverwriteMode.OVERWRITE) {
        l_fileData.setOverwriteFlag(true);
      }
          
      try {
        m_newFile = FileSystem.createFile(l_fileData, p_context);
    
        l_logOutput = false;
        return l_resultBoolean;
      }
      catch (DuplicateEntryException e) {
        return Result.PERMISSION_DENIED_UPLOADING_FILE;
      }
      catch (QuotaExceededException e) {
        return Result.QUOTA_EXCEEDED;
      }
      catch (EntryLockedException e) {
        return Result.NEW_FILE_LOCKED;
      }     
      catch (EntryDeleteException e) {
        return Result.PERMISSION_DENIED_UPLOADING_FILE;
      }
      catch (EntryPermissionDeniedException e) {
        return Result.PERMISSION_DENIED_UPLOADING_FILE;
      }
      catch (RecursiveDeleteException e) {
        return Result.PERMISSION_DENIED_UPLOADING_FILE;
      }
      catch (NoSuchParentDirectoryException e) {
        return Result.NEW_FILE_DIRECTORY_NOT_FOUND;
      }      
      catch (InvalidEntryNameException e) {
        return Result.NEW_FILE_INVALID_NAME;
      }
      catch (InvalidContentTypeException e) {
        return Result.NEW_FILE_INVALID_CONTENT_TYPE;
      }
      catch (BridelinException e) {
        XSSLog.logException(53, "ExternalToolCall:459", e);
        return Result.NEW_FILE_CREATION_ERROR;
      }
    }
    finally {
      // the tool output is logged only when the call did not succeed
      if (l_logOutput && XSSLog.m_bWorkflowTrace) {       
        
        XSSLog.log(51, "ExternalToolCall:485", 
                   "Standard output of the tool called: " + l_parameters[0] + "\n" +
                   l_stdOut + "\n\n" +
                   "Standard error output: \n" +
                   l_stdErr);
      }
    }
  }
    
    
  private String[] prepareParameters(ExtensibleTaskInstance p_task, String p_destinationWfsFolder, String p_osDirectory, Context p_context) throws WorkflowException {
    
    // Slot 0 holds the executable, so configured parameter i lands at index i + 1 in the command
    // array.
    String[] l_params = new String[m_config.getParameters().size() + 1];
    
    l_params[0] = m_config.getExecutable();
    
    for (int i = 1; i <= m_config.getParameters().size(); i++) {
      l_params[i] = getParameterValue(m_config.getParameters().get(i-1), p_task, p_destinationWfsFolder, p_osDirectory, p_context);
    }
    
    return l_params;    
  }
  
  
  private String getParameterValue(ExternalToolParameter p_parameter, ExtensibleTaskInstance p_task, String p_destinationWfsFolder, String p_osDirectory, Context p_context) throws WorkflowException {
    
    String l_value = null;
    
    if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.NEW_FILE_WFS_NAME) {
      l_value = getFilename(true, true, false, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.NEW_FILE_FULL_WFS_PATH) {
      l_value = getFilename(true, true, true, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.NEW_FILE_OS_NAME) {
      l_value = getFilename(true, false, false, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.OLD_FILE_FULL_WFS_PATH) {
      l_value = getFilename(false, true, true, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.OLD_FILE_OS_NAME) {
      l_value = getFilename(false, false, false, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.TEMP_DIR_PATH) {
      l_value =  p_osDirectory;
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.OLD_FILE_WFS_NAME) {
      l_value = getFilename(false, true, false, p_destinationWfsFolder, p_task);
    }
    else if (p_parameter.getPredefinedType() == ExternalToolParameter.Predefined.OLD_FILE_ID) {
      // id of the workflow target of the task instance
      l_value = p_task.getWorkflowInstance().getWorkflowTarget().getEntryID();
    }   
    else {
      // parameter value given in the configuration
      l_value = p_parameter.getUnescapedValueFromTask(p_task, p_context);
    }
    
    // Every value, predefined or configured, goes through the parameter's own escaping before it
    // reaches the command line.
    return p_parameter.escapeValue(l_value);
  }
  
  
  /**
   * p_new chooses the result file or the workflow target, p_wfs the WFS name or the OS name,
   * p_full the folder path or the bare name; full OS paths are refused. For target
   * "/a/report.doc", destination "/out" and REPLACE_EXTENSION with "pdf", the new full WFS name is
   * "/out/report.pdf".
   */
  private String getFilename(boolean p_new, boolean p_wfs, boolean p_full, String p_destinationWfsFolder, ExtensibleTaskInstance p_task) throws WorkflowException {
  
    // The trailing slash is stripped so a directory target still yields its base name.
    String l_oldWfsPath = FileSystemUtil.stripTrailingSlash(p_task.getWorkflowInstance().getWorkflowTarget().getName());
    String l_oldWfsName = FileSystemUtil.getBaseName(l_oldWfsPath);
    
    if (p_new) {         
      String l_newWfsName = null;
    
      if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.IDENTICAL) {
        l_newWfsName = l_oldWfsName;
      }
      else if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.ADD_POSTFIX) {
        l_newWfsName = l_oldWfsName + m_config.getNewFilenameExtension();
      }
      else if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.REPLACE_EXTENSION) {
        l_newWfsName = replaceExtension(l_oldWfsName, m_config.getNewFilenameExtension());
      }
      else if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.NONE) {
          // NONE gives an empty name, so the full WFS path becomes the destination folder followed
          // by "/".
          l_newWfsName = "";
      }
      else if (m_config.getFilenameTransformation() == ExternalToolCallConf.FilenameTransformation.REMOVE_POSTFIX) {
        l_newWfsName = removePostfix(l_oldWfsName, m_config.getNewFilenameExtension());
      }
      else {
        throw new WorkflowException("Bad transformation type");
      }
    
      
      // Only REMOVE_POSTFIX can yield null here, when the old name lacks the postfix.
      if (l_newWfsName == null) {         
        return null;
      }
      if (p_wfs) {
        if (p_full) {
          return p_destinationWfsFolder + "/" + l_newWfsName;
        }
        else {
          return l_newWfsName;
        }
      }
      else { // new file in OS
        if (p_full) {
          throw new WorkflowException("Only names for OS");
        }
        
        // A configured OS name replaces the derived name only in the temporary directory; the WFS
        // name still follows the transformation.
        if (m_config.getNewNameInOs() == null) {
          return l_newWfsName;
        }
        else {
          return m_config.getNewNameInOs();
        }
      }
    }
    else { // old file
      if (p_wfs) {
        if (p_full) {
          return l_oldWfsPath;
        }
        else {
          return l_oldWfsName;
        }
      }
      else {
        if (p_full) {
          throw new WorkflowException("Only names for OS");
        }
        
        if (m_config.getOldNameInOs() == null) {
          return l_oldWfsName;
        }
        else {
          return m_config.getOldNameInOs();
        }
      }
    }
  }


  /**
   * Returns null when the name does not end with the postfix; "data.txt.gz" with ".gz" gives
   * "data.txt", and a name equal to the postfix gives an empty name.
   */
  private static String removePostfix(String p_oldName, String p_extension) {
    
    if (!p_oldName.endsWith(p_extension)) {
      return null;
    }
    return p_oldName.substring(0, p_oldName.length() - p_extension.length());
  }

  /** Replaces the last extension of p_oldName; a missing leading dot of p_extension is added. */
  private static String replaceExtension(String p_oldName, String p_extension) {

    // Only the part after the last dot is replaced: "a.tar.gz" with "zip" gives "a.tar.zip", while
    // "readme" with ".txt" gives "readme.txt".
    if (p_oldName.contains(".")) {
      // last item - extension will be replaced
      String l_base = p_oldName.substring(0, p_oldName.lastIndexOf('.'));
      
      if (p_extension.startsWith(".")) {
        return l_base + p_extension;
      }
      else {
        return l_base + "." + p_extension;
      }
    }
    else {  // no extension - do same as add postfix
      if (p_extension.startsWith(".")) {
        return p_oldName + p_extension;
      }
      else {
        return p_oldName + "." + p_extension;
      }
    }
  }
}
