/*
 * Runs one full virus rescan on its own thread, first registering a log name built from the thread
 * ID. The rescan only runs when some server group is set to scan and the current group has
 * scanning enabled. If the current group has scanning turned off, it does nothing and logs
 * nothing.
 */
package com.bridelin.fileSystem.virusScan;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.util.XSSLog;

public class VirusRescanThread extends Thread
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/virusScan/VirusRescanThread.java#20 $");
	}

	public void run()
	{
		XSSLog.registerThreadForLogging("xyVirResc_" + this.getId());
		if (XSSLog.m_bVirusScanTrace) {
			XSSLog.log(45, "VirusRescanThread:28", "Virus Rescan started");
		}

		try
		{
			if (VirusScanInternal.noServerShouldVirusScan())
			{
				XSSLog.log(47, "VirusRescanThread", "Error: Virus scanning is not enabled or no server groups are responsible for virus scanning.");
			}
			else if (ServerGroup.getCurrentServerGroup().isVirusScanningEnabled())
			{
				VirusScanInternal.rescanAll();
			}
		}
		catch (BridelinException p_xe)
		{
			XSSLog.logException(47, "VirusRescanThread:38", p_xe);
		}
	}

}
