package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.VetoEventException;

/**
 *  Thrown when an authentication attempt has been vetoed
 *  (not just when it fails, those are transient, allowing more attempts).
 */
public class AuthenticationVetoException extends AuthenticationException
{
  static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/AuthenticationVetoException.java#15 $");
    }

  /**
   *  Constructs an AuthenticationVetoException with the given explanation
   *  VetoEventException that caused the vetoing.
   */
  public AuthenticationVetoException(String p_message, VetoEventException p_exception)
  {
    // The veto exception is kept both as the cause and in its own field, so getVetoException does
    // not depend on unwrapping the cause.
    super(p_message,p_exception);
    m_vetoException = p_exception;
  }

  /**
   * Callers tell this subtype apart from a plain bad-password failure with instanceof, as the
   * servlet context does when choosing its log message.
   */
  public AuthenticationVetoException(String p_message, String p_userID, VetoEventException p_exception)
  {
    super(p_message,p_userID,p_exception);
    m_vetoException = p_exception;
  }

  public VetoEventException getVetoException()
  {
    return m_vetoException;
  }

  private VetoEventException m_vetoException;
}
