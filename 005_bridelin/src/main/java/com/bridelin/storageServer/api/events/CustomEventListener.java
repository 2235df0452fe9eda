package com.bridelin.storageServer.api.events;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.VetoEventException;

import java.util.EventListener;

/**
 * Receives custom events. A listener is registered for each custom event class whose
 * listener base type it implements.
 *
 * @see CustomEvent#getListenerBaseType()
 */
public interface CustomEventListener extends EventListener
{
	/**
	 * p_event arrives as CustomEvent; cast it to the subclass this listener was registered for.
	 */
	void handleCustomEvent(Context p_context, CustomEvent p_event) throws Exception, VetoEventException;
}
