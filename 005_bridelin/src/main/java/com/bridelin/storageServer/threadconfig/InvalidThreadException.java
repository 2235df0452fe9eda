package com.bridelin.storageServer.threadconfig;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Thrown when an invalid <code>SystemThread</code> id is provided in APIs that 
 * accept a <code>SystemThread</code> id. 
 */
public class InvalidThreadException extends BridelinException {

	/**
	 * Only a message is taken; callers should name the rejected thread id in it.
	 */
	public InvalidThreadException(String p_s) {
		super(p_s);
	}
	
	// version tracking information
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/threadconfig/InvalidThreadException.java#4 $");
    }

}
