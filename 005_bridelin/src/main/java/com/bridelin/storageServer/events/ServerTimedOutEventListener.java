/*
 * Reacts to server timeout events by deleting the matching server, identified by address and port,
 * through the admin Server API under the context that comes with the event.
 */
package com.bridelin.storageServer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.Server;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.XSSLog;

/** Deletes the server named in a server timed out event.
 */

public class ServerTimedOutEventListener implements StorageServerEventListener
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/events/ServerTimedOutEventListener.java#2 $");
    }


    /**
     * Only ServerTimedOutEventImpl is listed, and the same array instance is returned on every
     * call.
     */
    private static final Class[] m_listensFor = { ServerTimedOutEventImpl.class };
        
    /**
     * Returns the event classes this listener is called to process.
     */
    public Class[] listensFor()
    {
        return m_listensFor;
    }


	public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception, VetoEventException
    {
        // Other event types are only logged; no exception is thrown for them.
        if (p_event instanceof ServerTimedOutEventImpl)
        {
            String l_serverAddress = ((ServerTimedOutEventImpl)p_event).getServerAddress();
            int l_serverPort = ((ServerTimedOutEventImpl)p_event).getServerPort();
            // Exceptions from the deletion propagate to the caller of processEvent.
            Server.deleteServer(l_serverAddress, l_serverPort, p_context);
        }
        else
        {
            XSSLog.log(0, "", "Invalid event type received: " + p_event.toString());
        }
    } // processEvent


	public EventSubQueue getEventSubQueue()
	{
		// No sub-queue is used.
		return null;
	}


} // class ServerTimedOutEventListener
