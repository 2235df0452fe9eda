package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Thrown when an operation references a <code>ServerGroup</code> in a context
 * where it should be found and no matching <code>ServerGroup</code> can be 
 * found.
 */
public class MissingServerGroupException extends BridelinException {

	/**
	 * Only a message is taken; callers should name the server group that could not be found.
	 */
	public MissingServerGroupException(String p_s) {
		super(p_s);
	}
	
	// version tracking information
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/MissingServerGroupException.java#4 $");
    }

}
