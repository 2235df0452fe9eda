package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
* Class <code>ModificationCollisionException</code> extends
* StorageServerException,Used to check if people trying to modify a file at the same time.
*/
public class ModificationCollisionException extends StorageServerException
{
  /**
  * ModificationCollisionException constructor.
  */
	public ModificationCollisionException(String msg, Context p_context)
	{
		// This is a StorageServerException subtype, so code that catches StorageServerException
		// also catches collisions.
		super(msg, p_context);
	}

  /**
  * static block to add class version to cache.
  */
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/ModificationCollisionException.java#1 $");
  }
}
