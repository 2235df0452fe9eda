package com.bridelin.storageServer.admin.importer;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Thrown when an import XML file cannot be read or parsed
 *
 */

public class InvalidImportXMLException extends ContextException
{

	/**
	 * Constructor for the InvalidImportXMLException object
	 *
	 */
	public InvalidImportXMLException(Context p_context)
	{
		super(p_context);
	}

	/**
	 * Constructor for the InvalidImportXMLException object
	 *
	 */
	public InvalidImportXMLException(String p_s, Context p_context)
	{
		super(p_s, p_context);
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/importer/InvalidImportXMLException.java#11 $");
	}
}
