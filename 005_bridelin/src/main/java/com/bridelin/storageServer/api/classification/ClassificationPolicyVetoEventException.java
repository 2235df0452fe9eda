package com.bridelin.storageServer.api.classification;

import com.bridelin.fileSystem.events.PolicyVetoEventException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Vetoes an upload that breaks the classification rules of its parent directory; the HTTP
 * response for the refused request is carried as for any policy veto.
 */
public class ClassificationPolicyVetoEventException extends PolicyVetoEventException
{
	public ClassificationPolicyVetoEventException(String p_msg, FileSystemEvent p_event,
			int p_responseCode, String p_responseBody, int p_responseType, Context p_context)
	{
		// All six arguments go unchanged to PolicyVetoEventException, which carries the response
		// code, body and type.
		super(p_msg, p_event, p_responseCode, p_responseBody, p_responseType, p_context);
	}
}
