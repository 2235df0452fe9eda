/*
 * Signals a failure by carrying a security Context, which is handed unchanged to ContextException;
 * the class adds no fields or behaviour.
 */
package com.bridelin.workflow.graph.util;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class ReactorExecutionException extends ContextException {

static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/util/ReactorExecutionException.java#8 $");}

	public ReactorExecutionException(Context p_context) {
		super(p_context);
	}
}
