package com.bridelin.installer.engine;

/**
 * ProgressAnnouncer
 *
 * An object which implements this interface can be attached to the
 * install engine, and will be notified several times during the
 * installation process
 */
public interface ProgressAnnouncer {
  /**
   * Notify when a table is installed
   * @param p_tableName the name of the table
   * @param p_owner the owner of the table
   */
  void announceTableInstalled(String p_tableName, String p_owner);

  /**
   * Notify when an index is installed
   * @param p_indexName the name of the index
   * @param p_tableName the name of the table on which the index was installed
   * @param p_owner the owner of the table
   */
  void announceIndexInstalled(String p_indexName, String p_tableName, String p_owner);

  /**
   * Reports overall progress as a percentage.
   */
  void announcePercentDone(int p_percentage);

  /**
   * Notify when a table is altered
   * @param p_tableName the name of the table
   * @param p_owner the owner of the table
   */
  // This could mean a column is added/removed to/from a table
  void announceUpdate(String p_tableName, String p_owner);

  /**
   * Notify when a table is dropped
   * @param p_tableName the name of the table
   * @param p_owner the owner of the table
   */
  void announceTableDropped(String p_tableName, String p_owner);

  /**
   * Notify when a row in a table is filled in
   * @param p_tableName the name of the table in which the row was filled in
   * @param p_owner the owner of the table
   * @param p_rowKey the rowKey being filled in
   */
  // e.g. when rows are inserted into a table in response to a table being installed
  void announceRowFilledIn(String p_tableName, String p_owner, String p_rowKey);

  /**
   * Same as the row notice above, for callers with no row key.
   */
  void announceRowFilledIn(String p_tableName, String p_owner);

  /**
   * display the specified message
   * @param p_message the key of the message
   * @param p_info an optional message to be appended to the output
   */
  void announceShowMessage(String p_message, String p_info);

  /**
   * Same as the two-argument form, with parameters for the message given by the key. Callers may
   * pass an empty array when there are none.
   */
  void announceShowMessage(String p_message, String[] p_params, String p_info);

  /**
   * display the specified warning
   * @param p_message the key of the message
   * @param p_info an optional message to be appended to the output
   */
  void announceShowWarning(String p_message, String p_info);

  /**
   * Same as the two-argument form, with parameters for the warning given by the key. The EAR
   * builder passes an empty array and a null info string.
   */
  void announceShowWarning(String p_message, String[] p_params, String p_info);

  /**
   * Notify when a StoredFunction header has been dropped.
   * @param p_functionName the name of the function
   * @param p_owner the owner of the function
   */
  void announceStoredFunctionHeaderDropped(String p_functionName, String p_owner);

  /**
   * Notify when a StoredFunction has been dropped.
   * @param p_functionName the name of the function
   * @param p_owner the owner of the function
   */
  void announceStoredFunctionDropped(String p_functionName, String p_owner);

  /**
   * Notify when a ReferenceKey has been installed
   * @param p_keyName the name of the ReferenceKey
   * @param p_table1Name the name of the table being referenced
   * @param p_table2Name the name of the table doing the referencing
   */
  void announceReferenceKeyInstalled(String p_keyName, String p_table1Name, String p_table2Name);
}
