package com.bridelin.storageServer.admin;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * Exception thrown when a directory change has to be terminated.  Carries a ResourceBundle message key
 * and optional formatting strings; a blank key falls back to "XM_ERROR_DIRECTORY_CHANGED_EXCEPTION".
 */

public class AdminDirectoryChangeException extends ContextException
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminDirectoryChangeException.java#2 $");
  }

  /**
   * m_messageKey is the ResourceBundle structure lookup key to retrieve a formatted string to log with id.
   */
  private String m_messageKey;

  /**
   * m_formattingStrings is used for ResourceBundle structure which has placeholders like "{0}" and so on.
   */
  private String[] m_formattingStrings;

  /**
   * Class constructor with messageKey only.
   * @param p_messageKey a ResourceBundle structure lookup key to retrieve a formatted string to log with id
   * @param p_context the context
   */
  public AdminDirectoryChangeException(String p_messageKey, Context p_context)
  {
    // This chain ends in the four-argument constructor, which applies the blank-key fallback for
    // every overload.
    this(p_messageKey, null, null, p_context);
  }

  /**
   * Class constructor with messageKey and formatting strings.
   * @param p_messageKey the messageKey to get from ResourceBundle structure
   * @param p_formattingStrings the formatting strings to fill in ResourceBundle structure which has placeholders like "{0}" and so on.
   * @param p_context the context
   */
  public AdminDirectoryChangeException(String p_messageKey, String[] p_formattingStrings, Context p_context)
  {
    this(p_messageKey, p_formattingStrings, null, p_context);
  }

  /**
   * Class constructor with messageKey and Exception.
   * @param p_messageKey the messageKey to get from ResourceBundle structure
   * @param p_e the exception chained as the cause of this AdminDirectoryChangeException
   * @param p_context the context
   */
  public AdminDirectoryChangeException(String p_messageKey, Exception p_e, Context p_context)
  {
    this(p_messageKey, null, p_e, p_context);
  }

  /**
   * Class constructor with Exception, messageKey and formatting strings.
   * @param p_messageKey the messageKey to get from ResourceBundle structure
   * @param p_formattingStrings the Strings used for formatting of ResourceBundle structure
   * @param p_e the exception chained as the cause of this AdminDirectoryChangeException
   * @param p_context the context
   */
  public AdminDirectoryChangeException(String p_messageKey, String[] p_formattingStrings, Exception p_e, Context p_context)
  {
    // The super message is fixed. Details meant for display come from m_messageKey and
    // m_formattingStrings instead.
    super("Exception occurred while directory and its children has been changed.", p_e, p_context);
    // A null, empty or whitespace-only key is replaced by the default, so getMessageKey never
    // returns blank.
    m_messageKey = StringUtils.isBlank(p_messageKey) ? "XM_ERROR_DIRECTORY_CHANGED_EXCEPTION" : p_messageKey;
    // The array is stored as the caller's own reference, and getFormattingStrings hands back that
    // same array, so changes by either side are seen by both. It may be null.
    m_formattingStrings = p_formattingStrings;
  }

  /**
   * Returns the key to retrieve a formatted string to log with id.
   * @return this messageKey used to retrieve the formatted string among ResourceBundle structure
   */
  public String getMessageKey()
  {
    return m_messageKey;
  }

  /**
   * This method will return the strings used for formatting a formatted string in ResourceBundle structure.
   * @return the strings used for formatting a formatted string in ResourceBundle structure.
   */
  public String[] getFormattingStrings()
  {
    return m_formattingStrings;
  }
}
