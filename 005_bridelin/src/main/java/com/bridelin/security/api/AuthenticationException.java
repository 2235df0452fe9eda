package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 *  Class for exceptions if the user cannot be authenticated
 *
 *  The generic instance of this exception implies that the reason
 *  was because the password did not match.
 */

public class AuthenticationException extends WFSSecurityException
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/AuthenticationException.java#21 $");
	} // static init

  /**
   *  Constructs an AuthenticationException with the given message.
   */
  public AuthenticationException(String p_msg)
  {
    super(p_msg);
  }

  /**
   * Leaves the user ID null, so getUserID returns null for exceptions built with this or the
   * one-argument constructor.
   */
  public AuthenticationException(String p_msg, Exception p_e)
  {
    super(p_msg,p_e);
  }

  /**
   *  Constructs an AuthenticationException with the given message and userID.
   */
  public AuthenticationException(String p_msg, String p_userID)
  {
    super(p_msg);
    m_userID = p_userID;
  }

  public AuthenticationException(String p_msg, String p_userID, Exception p_e)
  {
    super(p_msg,p_e);
    m_userID = p_userID;
  }

  /**
   * May be null; the servlet context passes this value straight to the failed-login event.
   */
  public String getUserID()
  {
    return m_userID;
  }

  private String m_userID;
}
