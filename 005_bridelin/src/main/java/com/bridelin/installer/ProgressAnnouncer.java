package com.bridelin.installer;

/**
 * This is the basic set of callbacks which allow the Installer to report
 * its progress without needing to know about the user interface.
 */
public interface ProgressAnnouncer extends com.bridelin.installer.engine.ProgressAnnouncer
{
	/**
	 * Let's tell the install model that we've added a table
	 */
	public void announceTableInstalled(String p_tableName,String p_schemaName);

	/**
	 * Let's tell the install model that we've added an index
	 */
	public void announceIndexInstalled(String p_indexName,String p_tableName,String p_schemaName);

	/**
	 * Let's tell the install model that we've done "x" percent doing the task...
	 */
	public void announcePercentDone(int p_percentDone);

	/**
	 * Informative update with all details.
	 */
	public void announceUpdate(String p_tableName,String p_updateString);

	/**
	 * Let's tell the install model that we've dropped a table
	 */
	public void announceTableDropped(String p_tableName,String p_schemaName);

	/**
	 * Let's tell the install model that we've filled in a table
	 */
	public void announceRowFilledIn(String p_tableName,String p_info1,String p_info2);

	/**
	 * Let's tell the install model that we've filled in a table (only one column of top)
	 */
	public void announceRowFilledIn(String p_tableName,String p_name);

	/**
	 * bundleKey names a message in a resource bundle; parms fill its placeholders and logMessage
	 * is the text written to the log.
	 */
	public void announceShowMessage(String bundleKey, String logMessage);
	public void announceShowMessage(String bundleKey, String[] parms, String logMessage);
	/**
	 * Same arguments as announceShowMessage, reported as a warning.
	 */
	public void announceShowWarning(String bundleKey, String logMessage);
	public void announceShowWarning(String bundleKey, String[] parms, String logMessage);

	/**
	 * Reports the removal of a stored function by its header text, where
	 * announceStoredFunctionDropped takes its name.
	 */
	public void announceStoredFunctionHeaderDropped(String p_schemaName,String p_functionHeader);
	public void announceStoredFunctionDropped(String p_functionName,String p_schemaName);
	public void announceReferenceKeyInstalled(String p_refkeyName,String p_tableName,String p_schemaName);
}
