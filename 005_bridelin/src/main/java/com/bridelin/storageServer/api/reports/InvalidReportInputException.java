/*
 * Defines an exception type built on ContextException, whose constructors pass an optional message
 * and a Context to the parent, and records its header string with ClassVersionCache when the class
 * loads.
 */
package com.bridelin.storageServer.api.reports;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * This exception is thrown when a report is configured incorrectly.
 */
public class InvalidReportInputException extends ContextException {
	
	private static final String _CVSID = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/reports/InvalidReportInputException.java,v 1.2 2006/11/28 21:13:26 jdoe Exp $";

	static {
		// Runs once during class initialization, so the header is recorded before the first
		// instance is built.
		ClassVersionCache.addClass(_CVSID);
	}
	
	public InvalidReportInputException(Context p_context) {
	    super(p_context);
	  }

	  public InvalidReportInputException(String p_s, Context p_context) {
	    super(p_s, p_context);
	  }
	
}
