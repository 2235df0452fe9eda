package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.exec.ExecuteException;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.engine.ParsingFailedException;
import com.bridelin.util.XSSLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Base class for creation of content parsers based that uses external commmand
 * line tool to filter input data into text. To use this class, the action class must be implemented,
 * which provides all necessary information for the executed process.
 *
 */

public abstract class CommandLineContentParserBase extends ContentParserBase implements CommandLineContentParser
{

  /**
   * Constructor
   * @param p_file file to initialize this object with
   */
  public CommandLineContentParserBase(FileSystemFile p_file)
  {
    super(p_file);
  }

  /**
   * Implementation should return full path to command to execute e.g "/usr/bin/pdftotext"
   * @return command to execute
   */
  @Override
  public abstract String getCommand();

  /**
   * Implementation should return arguments to give to the executed command
   * optionally can return null argument array if no arguments are needed
   * @return array of arguments to given command. if not needed can be null
   */
  @Override
  public abstract String[] getArguments();

  /**
   * The implementing class can use this opportunity to
   * give environment variables to the process when
   * the process is created. The implementation can return null
   * which will cause the system environment variables to be used by default. Otherwise
   * all environment variables have to be supplied for example by inserting
   * "MALLOC_MMAP_MAX_=0", "MALLOC_TRIM_THRESHOLD_=0", "MALLOC_MMAP_THRESHOLD_=16384"
   * to turn off stack fragmentation.
   *
   * @return array of environmental variables to supply when creating the process.
   * For example:
   * String[] l_envp = {"MALLOC_MMAP_MAX_=0", "MALLOC_TRIM_THRESHOLD_=0"};
   */
  @Override
  public abstract String[] getEnvironment();

  /**
   * @return timeout in seconds for the executed command
   */
  @Override
  public abstract int getTimeoutSeconds();

  /**
   * Returns resulting Reader  containing data in text format.
   * @return Reader to read filtered data from
   * @throws java.io.IOException if parsing can not be performed or if container can not be created.
   */
  @Override
  public Reader parse() throws IOException
  {
    // The charset comes from the file, so the extracted bytes are decoded with the encoding that
    // matches that file.
    return new InputStreamReader(parseToInputStream(), ContentParserUtil.getCharsetForFile(getFileSystemFile()));
  }

  /**
   * Main method used to parse the content
   * OP System command used "catdoc filename" for example
   * @return input stream containing textual data extracted from the file
   * @throws IOException in case of parsing errors
   */
  protected InputStream parseToInputStream() throws IOException
  {
    // Both paths are taken before the lock; getFile may copy the whole content into a temp file,
    // and doing that outside the lock keeps it from holding up other parsers.
    String l_fromFileName = getFile();
    String l_toFileName = getTempFile();

    ExecWrapper l_launch = null;
    boolean l_fullPathWasAlreadyLogged = false;
    // Building the command, logging it and creating the process run under one class-wide lock, so
    // only one parser at a time sets up a process.
    synchronized(CommandLineContentParserBase.class)
    {
      String[] l_commandArray = formatCommandArray(l_fromFileName, l_toFileName);
      logStringArray("CommandLineFilterThread:85  Command Array:", l_commandArray);
      logStringArray("CommandLineFilterThread:86  Env Array:", getEnvironment());
      String l_workingDir = null;
      // The working directory is the folder of the command, e.g. "/usr/bin/pdftotext" gives
      // "/usr/bin"; a bare command name leaves it null.
      if (l_commandArray != null && l_commandArray.length > 0 && l_commandArray[0] != null)
      {
        int l_lastInd = l_commandArray[0].lastIndexOf(File.separator);
        if (l_lastInd > -1)
        {
          l_workingDir= l_commandArray[0].substring(0, l_lastInd);
        }
      }
      // The timeout is given in milliseconds, e.g. 30 seconds becomes 30000; the long literal
      // keeps the product from overflowing int.
      l_launch = ExecWrapper.create(l_commandArray, getEnvironment(), l_workingDir, getTimeoutSeconds() * 1000L);
    }
    try
    {
      l_launch.run();
      // A non-zero exit is only logged and not thrown, so output the tool managed to write can
      // still be used.
      if (l_launch.getReturnValue() != 0)
      {
        String l_fileFullPath = "N/A";
        if (getFileSystemFile() != null)
        {
          l_fileFullPath = getFileSystemFile().getName();
        }

        XSSLog.log(50, "CommandLineFilterThread:153", "Command line Filter Return: " + l_launch.getReturnValue() + " The related file: " + l_fileFullPath);
        // Set so the stderr message below does not repeat the file name.
        l_fullPathWasAlreadyLogged = true;
      }
    }
    catch (ExecuteException ex)
    {
      throw new IOException("Error Filtering file " + l_fromFileName + " " + ex.getMessage(), ex);
    }

    if (XSSLog.m_bSearchTrace)
    {
      XSSLog.log(48, "CommandLineFilterThread:93", "Command line Filter StdOut: " + l_launch.getStdOut());
    }
    // Anything on stderr is logged even when the exit code was 0.
    if (l_launch.getStdErr().length() > 0)
    {
      String l_message = "Command line Filter StdErr: " + l_launch.getStdErr();
      if (!l_fullPathWasAlreadyLogged)
      {
        String l_fileFullPath = "N/A";
        if (getFileSystemFile() != null)
        {
          l_fileFullPath = getFileSystemFile().getName();
        }
        l_message += " The related file: " + l_fileFullPath;
      }
      XSSLog.log(50, "CommandLineFilterThread:98", l_message);
    }

    File l_tofile = new File(l_toFileName);
    // The output file is the only proof of success; if it is missing this fails even after a zero
    // exit.
    if (!l_tofile.exists())
    {
      throw new ParsingFailedException("Output file " + l_toFileName + " not found.");
    }
    // The caller owns this stream and must close it before cleanup deletes the temp file.
    return new BufferedInputStream(new FileInputStream(l_tofile));
  }

  /**
   * creates an command array given arguments in format
   *
   * arguments[0]  = command
   * arguments[1 - n-3] = command arguments
   * arguments[n-2]     = p_inFile
   * arguments[n-1]     = p_outFile
   *
   * if arguments are null then it defaults to
   * arguments[0]       = command
   * arguments[1]       = p_inFile
   * arguments[2]       = p_outFile
   * 
   * @param p_inFile
   * @param p_outFile
   * @return command array to execute
   */
  private String[] formatCommandArray(String p_inFile, String p_outFile)
  {
    String[] l_arguments = getArguments();
    String[] l_commandArray = null;
    // A null or empty argument array both fall back to the three-element form.
    if (l_arguments != null && l_arguments.length > 0)
    {
      // There are three extra slots for the command, the input file and the output file, e.g. two
      // arguments give an array of five.
      l_commandArray = new String[l_arguments.length + 3];
      l_commandArray[0] = getCommand();
      int i = 0;
      for (i = 0; i < l_arguments.length; i++)
      {
        l_commandArray[i + 1] = l_arguments[i];
      }
      l_commandArray[i + 1] = p_inFile;
      l_commandArray[i + 2] = p_outFile;
    }
    else
    {
      l_commandArray = new String[3];
      l_commandArray[0] = getCommand();
      l_commandArray[1] = p_inFile;
      l_commandArray[2] = p_outFile;
    }
    return l_commandArray;
  }

  private void logStringArray(String p_message, String[] p_array)
  {
    if (XSSLog.m_bSearchTrace)
    {
      StringBuffer l_arrayTrace = new StringBuffer("[");
      // A null array is logged as empty brackets; getEnvironment may return null.
      for (int i = 0; p_array != null && i < p_array.length; i++)
      {
        l_arrayTrace.append(p_array[i]);
        if (i < p_array.length - 1)
        {
          l_arrayTrace.append(",");
        }
      }
      l_arrayTrace.append("]");
      XSSLog.log(48, p_message, l_arrayTrace.toString());
    }
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/parsers/CommandLineContentParserBase.java#1 $");
  }
}
