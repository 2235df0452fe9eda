/*
 * Converts reactor failures into WorkflowExceptions, with one constructor per failure type, each
 * building a single message string; no cause is passed to the superclass. Java picks the overload
 * by the argument's compile-time type, so a FailedRequestException held in a Throwable variable
 * goes to the generic constructor.
 */
package com.bridelin.workflow;

import com.oakgrovesystems.i18n.Localizer;
import com.oakgrovesystems.reactor.FailedRequestException;
import com.oakgrovesystems.reactor.ReactorResponse;
import com.oakgrovesystems.reactor.processMediation.OperandLengthException;
import com.oakgrovesystems.reactor.scheduling.SchedulingRequestException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;

public class ReactorWorkflowException extends WorkflowException
{
    ////////////////////////////////////////
    //constructors

    /**
     * constructs a new instance with a localized message
     * built from the reactor response
     */
    public ReactorWorkflowException(ReactorResponse p_response)
    {
        // The message is localized from bundle "LsBpmErrors" with key "error.policyQuery.fmt",
        // with the response as the parameter.
        super(Localizer.localizeWithParams("LsBpmErrors", "error.policyQuery.fmt", p_response));
    }

    public ReactorWorkflowException(FailedRequestException p_fre)
    {
        // Code number, debug info, user message and message are all joined into one bracketed
        // string.
        super(
                "FailedRequest code [" + p_fre.getCodeNumber() + "], " +
                " debug [" + p_fre.getDebugInfo() + "], " +
                " umsg [" + p_fre.getUserMessage() + "], " +
                " msg [" + p_fre.getMessage() + "]");
    }

    public ReactorWorkflowException(OperandLengthException p_ole)
    {
        super("OperandLengthException [" + p_ole.getMessage() + "]");
    }

    public ReactorWorkflowException(SchedulingRequestException p_sre)
    {
        super("SchedulingRequestException [" + p_sre.getMessage() + "]");
    }

    public ReactorWorkflowException(Throwable p_throwable)
    {
        // Only the message is kept; for a Throwable without a message, this passes null.
        super(p_throwable.getMessage());
    }

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/ReactorWorkflowException.java#12 $"); }
}
