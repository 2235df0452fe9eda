/*
 * Signals that ContentParserFactoryBase.create found an existing factory with the same name or
 * class; both constructors pass the message and context straight to ContextException.
 */
package com.bridelin.storageServer.api.search.content.parsers;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class DuplicateContentParserFactoryException extends ContextException
{
	static 
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/search/content/parsers/DuplicateContentParserFactoryException.java#11 $");
	}
	
	public DuplicateContentParserFactoryException(Context p_context)
	{
		super(p_context);
	}
	
	public DuplicateContentParserFactoryException(String p_s, Context p_context)
	{
		super(p_s, p_context);
	}	
}
