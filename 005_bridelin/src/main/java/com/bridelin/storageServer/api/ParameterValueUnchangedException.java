/*
 * An InternalException subtype that adds no fields or constructors; loading the class records its
 * version identifier in ClassVersionCache.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

public class ParameterValueUnchangedException extends InternalException
{
   static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/ParameterValueUnchangedException.java#1 $");
	}
};
