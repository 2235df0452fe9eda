package com.bridelin.common.api;

import com.bridelin.common.VirusScanResultImpl;

import java.io.File;

/**
* A result that a virus scan plug in can send back to the server.
* Instances are created through the factory methods; the constructor is
* available to allow implementations via inheritance.
*
*/
public class VirusScanResult 
{
	/** 
	 * Protected constructor for subclasses
	 */
	protected VirusScanResult() {}
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/VirusScanResult.java#21 $");
	}

	/**
	 * Factory for VirusScanResults of a clean file
	 * 
	 * @return a VirusScanResult 
	 */
	public static VirusScanResult fileWasClean() {
		// The result codes are 0 for clean, 1 for fixed with a replacement file, and 2 for
		// unfixable.
		return new VirusScanResultImpl(0, null, null);  
	}
	
	/**
	 * Factory for VirusScanResults of a fixed file
	 * 
	 * @return a VirusScanResult 
	 */
	public static VirusScanResult fileWasFixed(String p_info, File p_newFile) { 
		return new VirusScanResultImpl(1, p_info, p_newFile);
	}
	
	/**
	 * Factory for VirusScanResults of a file that could not be fixed
	 * 
	 * @return a VirusScanResult 
	 */
	public static VirusScanResult fileWasUnfixable(String p_info) { 
		return new VirusScanResultImpl(2, p_info, null);
	}

}
