package com.bridelin.common.api;

import com.bridelin.common.exec.ExecWrapper;
import com.bridelin.exec.ExecuteException;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * CommandLineVirusScanner provides an easy way for a plug-in to invoke a
 * command-lined virus scanner. The default behavior of the class is as follows:
 * <ul>
 * <li>After construction, the caller sets the command line to be issued through
 * setCommandLineTemplate. The command line contains a {0} token, whose part will be replaced
 * with the file name.</li>
 * <li>To scan a file, the caller calls the scan() method with an instance of
 * VirusScanFile.</li>
 * <li>During scan() method, the command is issued to the virus scanner.</li>
 * <li>After the command run, the processExitCode() method will be called for further
 * processing of the exit value.</li>
 * <li>If there is and error while running the command or inspecting the value
 * the PlugInException is thrown.</li>
 * <li>If the virus scanning is successful the VirusScanResult is returned to the caller</li>
 * </ul>
 * <p>
 * Plug-ins are encouranged to extend the class to provide specific processing of the
 * command exit status value.
 *
 * @see #setCommandLineTemplate
 * @see #processExitCode
 * @see #scan
 */
abstract public class CommandLineVirusScanner implements VirusScan2
{
	/**
	 * MessageFormat used to generate the command string passed to the
	 * scan() method.
	 * @see #setCommandLineTemplate
	 */
	private MessageFormat m_commandGenerator;

	/*************************************************************************
	 * Scan a file with a virus scan utility.
	 * @param p_file File to be scanned.
	 * @return VirusScanResult indicating the disposition of the file.  All clean files must
	 *         return a CLEAN result.  Any infected files must return an INFECTED result.
	 * @throws PlugInException Translates any Throwable condition into a PlugInException.
	 * @see #processExitCode
	 * @see #setCommandLineTemplate
	 */
	public VirusScanResult scan(VirusScanFile p_file)
	 		throws PlugInException
	{
		// A null file is rejected before any process is started.
		if (p_file == null)
			throw new PlugInException("CommandLineVirusScanner:52 - the file to be scanned is null");

		/*
		 * Under certain conditions (i.e. ToO many open files) the scanner may not have permissions to open the file,
		 * or the file with already be open by another application
		 */
		if (! p_file.exists()){
			// The existence check happens before the process starts; the file can still disappear
			// before the scanner opens it.
			throw new PlugInException("CommandLineVirusScanner:56 - the file to be scanned doesn't exist: "+p_file.getPath());
		}
		// 30 minutes timeout as measured in ms.
		ExecWrapper l_spl = ExecWrapper.create(getCommandLine(p_file.getPath()), 30 * 60 * 1000);

		// 30 * 60 * 1000 = 1,800,000 ms, the timeout given to the wrapper above.
		try {
			int l_returnValue = l_spl.run();
			// Output is stored before processExitCode runs so subclasses can inspect
			// getScannerOutputString and getScannerErrorString when deciding the result. These
			// fields are per instance, so concurrent scans on one instance overwrite each other's
			// output.
			m_outputString = l_spl.getStdOut();
			m_errorString = l_spl.getStdErr();
			VirusScanResult l_result = processExitCode(l_returnValue);
			// A null result from processExitCode is treated as a failed scan, and stderr is
			// included in the message.
			if (l_result == null) {
				throw(new PlugInException("CommandLineVirusScanner:68 - Virus scan failed on " + p_file.getPath() + " (" + m_errorString + ")"));
			} else {
				return l_result;
			}
		} catch (ExecuteException l_ie) {
			throw new PlugInException("CommandLineVirusScanner:84 - Virus scan failed on " + p_file.getPath(), l_ie);
		} catch (IOException l_ie) {
			throw new PlugInException("CommandLineVirusScanner:87 - Virus scan failed on " + p_file.getPath(), l_ie);
		}

	}

	/**
	 * This method is called by scan() after the utility was run
	 * with the command line built from the template.
	 *
	 * @param p_exitCode Return value by the command ran.
	 * @return VirusScanResult indicating the disposition of the file.  All clean files must
	 *         return a CLEAN result.  Any infected files must return an INFECTED result.
	 * @throws PlugInException Translates any Throwable condition into a PlugInException.
	 */
	abstract public VirusScanResult processExitCode(int p_exitCode) throws PlugInException;

	/**
	 * Defines the command line template that will be used in the call to the utility.  Utility parameters
	 * must be separated by one or more spaces.  For example, one such template can be defined as follows:
	 *
	 * setCommandLineTemplate ("commandname -abc {0}");
	 *
	 * @param p_commandLineTemplate MessageFormat to use to build command string
	 * @throws PlugInException Translates any Throwable condition into a PlugInException.
	 */
	public void setCommandLineTemplate(String p_commandLineTemplate) throws PlugInException {
		if (p_commandLineTemplate == null) {
			throw(new PlugInException("CommandLineVirusScanner: p_commandLineTemplate must not be null."));
		}
		// Without the {0} placeholder the file path would never appear in the command.
		if (p_commandLineTemplate.indexOf("{0}") < 0 ) {
			throw(new PlugInException("CommandLineVirusScanner: p_commandLineTemplate must contain '{0}'"));
		}
		// MessageFormat treats single quotes and braces specially, so a template containing them
		// may not produce the literal text the caller intended.
		m_commandGenerator = new MessageFormat(p_commandLineTemplate);
	}

	/**
	 * Returns the output string from the utility process started by a scan.
	 *
	 * @return Scanner utility status output string.
	 */
	public String getScannerOutputString() {
		return ( m_outputString);
	}

	/**
	 * Returns the error string from the utility process started by a scan.
	 *
	 * @return Scanner utility status error string.
	 */
	public String getScannerErrorString() {
		return ( m_errorString);
	}

	/*************************************************************************
	 *
	 * Method to get the command string to be used in calling the virus scanner.
	 * @param p_fileName the name of the file to scan
	 * @return An array containing the components of the command and its arguments.
	 * @see #scan
	 */
	private String[] getCommandLine(String p_fileName)
	{
		// The command is split on spaces and tabs before the path is substituted, so a path
		// containing spaces stays one argument. For example, "scan -x {0}" with "/a b"
		// gives ["scan","-x","/a b"]. If setCommandLineTemplate was never called, this throws a
		// NullPointerException.
		String[] l_parts = m_commandGenerator.format(new String[]{"\u0000"}).split("[ \t]+");
		for (int i = 0; i < l_parts.length; i++) {
			l_parts[i] = l_parts[i].replace("\u0000", p_fileName);
		}
		return l_parts;
	}

	/**
 	* Variable to track StdOut (if any) after command execution
 	* @see #getScannerOutputString
	 */
	private String m_outputString = null;

   /**
 	* Variable to track StdErr (if any) after command execution command
 	* @see #getScannerErrorString
   */
	private String m_errorString = null;

	static {
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/CommandLineVirusScanner.java#37 $");
	}

}
