/*
 * Gives stale-nonce failures their own AuthenticationException subtype so they can be caught apart
 * from others; both constructors pass the message, user ID and optional cause straight to the
 * superclass and add no state.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.AuthenticationException;

/**
 * Authentication failure caused by a stale nonce.
 *
 * @see com.bridelin.security.api.AuthenticationException
 */
public class StaleNonceAuthenticationException extends AuthenticationException
{
   
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/StaleNonceAuthenticationException.java#18 $");
   }

   public StaleNonceAuthenticationException( String p_msg, String p_userID )
   {
      super( p_msg, p_userID );
   }

   public StaleNonceAuthenticationException( String p_msg, String p_userID, Exception p_e )
   {
      super( p_msg, p_userID, p_e );
   }
}
