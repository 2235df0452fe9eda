package com.bridelin.common.api;

/**
* The VirusScan2 interface allows an external Java class to be used as a virus scanner
* for Bridelin Enterprise Document Manager.
*
*/

public interface VirusScan2 {
	
	/**
	 * This method will be called to scan a file. scan() must be thread-safe,
	 * since multiple threads may be calling it simultaneously.
	 *  
	 * @param  p_file file object to be scanned (including some useful info on the file)
	 * @return a VirusScanResult that represents what result the virus scanning got
	 * @throws PlugInException in case of any unexpected internal failure   
	 */
	VirusScanResult scan(VirusScanFile p_file) throws PlugInException;
	
}
