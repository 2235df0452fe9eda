package com.bridelin.storageServer.api.search.content.parsers;

/**
 * A content parser that runs an external command to turn a file into text.
 */
public interface CommandLineContentParser extends ContentParser
{
	/**
	 * @return the full path of the command to run.
	 */
	String getCommand();

	/**
	 * @return the arguments of the command, or null if it takes none.
	 */
	String[] getArguments();

	/**
	 * @return the environment of the process, or null to use the system environment.
	 */
	String[] getEnvironment();

	/**
	 * @return how long the command may run, in seconds.
	 */
	int getTimeoutSeconds();
}
