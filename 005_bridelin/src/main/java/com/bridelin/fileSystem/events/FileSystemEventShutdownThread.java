/*
 * Thread that, when run, sets the broker's shutdown flag and then runs the notification runnable
 * given to its constructor.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;

//super.run calls the runnable
public class FileSystemEventShutdownThread extends Thread
{
	static
		{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/events/FileSystemEventShutdownThread.java,v 51.2 2007/02/02 20:48:08 dev3 Exp $");
		}

	public FileSystemEventShutdownThread(StorageServerEventBrokerImpl.TellListenersRunnable l_runnable)
		{
		super(l_runnable);
		}
		
	public void run()
		{
		// Done before super.run, so the notifications run with the flag already set.
		StorageServerEventBrokerImpl.setSystemInShutdown();
		super.run();
		}
}
