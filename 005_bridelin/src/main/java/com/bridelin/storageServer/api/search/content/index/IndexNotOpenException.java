/*
 * Reports that a search index failed to open, as a StorageServerException whose constructors
 * forward the message, an optional Exception cause and the Context to the superclass.
 */
package com.bridelin.storageServer.api.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

/**
 * Exception indicating the index failed to open
 * 
 */


public class IndexNotOpenException extends StorageServerException
{
	public IndexNotOpenException(String p_s, Context p_context) {
		super(p_s, p_context);
	}

	public IndexNotOpenException(String p_s, Exception p_e, Context p_context) {
		super(p_s, p_e, p_context);
	}

	static  {
		// Runs once at class load to register this class's version string.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/index/IndexNotOpenException.java#1 $");
	}
	
	
}
