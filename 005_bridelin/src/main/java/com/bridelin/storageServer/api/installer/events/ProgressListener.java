/*
 * Callback interface through which each ProgressEvent is delivered to a listener.
 */
package com.bridelin.storageServer.api.installer.events;

public interface ProgressListener
{
	void progress(ProgressEvent le);
}
