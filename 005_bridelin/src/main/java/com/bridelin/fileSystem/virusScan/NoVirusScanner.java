/*
 * A scanner for when no scanning should happen: it reports every file as clean without reading it.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirusScan2;
import com.bridelin.common.api.VirusScanFile;
import com.bridelin.common.api.VirusScanResult;

public class NoVirusScanner implements VirusScan2
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/NoVirusScanner.java#19 $");
	}

	/**
	 * The file argument is ignored and no exception is ever thrown.
	 */
	public VirusScanResult scan(VirusScanFile p_file) throws PlugInException
	{
		return VirusScanResult.fileWasClean();
	}
}
