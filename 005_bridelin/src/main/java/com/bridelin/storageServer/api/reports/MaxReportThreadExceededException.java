package com.bridelin.storageServer.api.reports;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * This exception is thrown when more then the 
 * configured number of report threads is executed 
 * concurrently. 
 */
public class MaxReportThreadExceededException extends ContextException {

	/**
	 * Version string registered with ClassVersionCache when the class is loaded.
	 */
	private static final String _CVSID = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/reports/MaxReportThreadExceededException.java,v 1.2 2006/11/28 21:13:26 jdoe Exp $";

	static {
		ClassVersionCache.addClass(_CVSID);
	}

	  /**
	   * Thrown by ReportManager.run when ReportThread.getInstance returns null, meaning no further
	   * report thread may be started.
	   */
	  public MaxReportThreadExceededException(Context p_context) {
	    super(p_context);
	  }

	  public MaxReportThreadExceededException(String p_s, Context p_context) {
	    super(p_s, p_context);
	  }

}
