package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/**
  * This exception is thrown if a bookmark item, such as a folder
  * or bookmark, cannot be created (e.g., someone is bookmarking a null item).
  */
public class BookmarkException extends WFSSecurityException
{
  /**
   *    An internal enum to specify what caused the BookmarkException
   */
  public enum BookmarkExceptionCause
  {
    /**
     * Says why a BookmarkException was thrown; a null or invalid display name is reported as
     * NULL_DISPLAY_NAME.
     */
    ILLEGAL_MOVE_TARGET,
    NULL_PARENT,
    NULL_DISPLAY_NAME,
    NULL_ENTRY,
    NULL_VIRTUAL_SERVER,
    NULL_USER_BASE
  }

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/BookmarkException.java#8 $");
  }

  /**
   *  Constructs a BookmarkException with the given explanation and cause
   */
  public BookmarkException(String p_msg, BookmarkExceptionCause p_cause)
  {
    super(p_msg);
    m_cause = p_cause;
  }

  /**
   *  Constructs a BookmarkException wrapping an exception with the given explanation
   *    and BookmarkCause
   */
  public BookmarkException(String p_msg, Exception p_e, BookmarkExceptionCause p_cause)
  {
    super(p_msg,p_e);
    m_cause = p_cause;
  }

  public BookmarkExceptionCause getBookmarkExceptionCause()
  {
    return m_cause;
  }

  /**
   * Package-private and may be null, since nothing in the constructors rejects a null cause.
   */
  BookmarkExceptionCause m_cause;

}
