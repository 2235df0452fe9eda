/*
 * Signals content whose encoding is invalid by passing the error text and operating context to
 * ContextException; its static block registers the class's identifying string with
 * ClassVersionCache.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Thrown when content has an invalid content encoding.
*/
public class ContentEncodingException extends ContextException
{
   static 
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/ContentEncodingException.java#1 $");
   }

	public ContentEncodingException(String error, Context p_context) {
		super(error, p_context);
	}
}
