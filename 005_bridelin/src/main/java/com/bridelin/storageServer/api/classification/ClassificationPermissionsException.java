package com.bridelin.storageServer.api.classification;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * 
 * <p>
 * A ClassificationPermissionsException is thrown whenever a user lacks the
 * Classification ability required for an action. Can contain a message.
 * </p>
 * 
 */

public class ClassificationPermissionsException extends ContextException
	{
	/*------------------------------------------------------------*\
	|*							Constructor
	\*------------------------------------------------------------*/
	public ClassificationPermissionsException(Context p_context)
		{
		// Exception with no message, tied to the Context of the operation that failed.
		super(p_context);
		}
	
	/*------------------------------------------------------------*\
	|*							Constructor
	\*------------------------------------------------------------*/
	public ClassificationPermissionsException(String p_s, Context p_context)
		{
		// ClassificationManager uses this form, giving a message that starts with the method and a
		// numeric tag.
		super(p_s, p_context);
		}
	
    /**
     * Registers this file's revision string with ClassVersionCache when the class is first
     * initialised.
     */
    static
    { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/classification/ClassificationPermissionsException.java#12 $"); }

	}
