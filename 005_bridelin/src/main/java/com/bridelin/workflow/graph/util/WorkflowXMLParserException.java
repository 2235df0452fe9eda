/*
 * Raised when XML text cannot be parsed; XmlParsingTreeImpl throws it with the parser's message
 * whenever JDOM reports a JDOMException.
 */
package com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.WorkflowNotLoggingException;

public class WorkflowXMLParserException extends WorkflowNotLoggingException {

static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/graph/util/WorkflowXMLParserException.java#4 $");}
	public WorkflowXMLParserException(String p_msg) {
		super(p_msg);
	}
}
