package com.bridelin.workflow.api;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Exception thrown when one attempts to start a workflow but the engine
 * is not running.
 *
 */

public class CannotStartWorkflowNoEngineException extends WorkflowException {

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/CannotStartWorkflowNoEngineException.java#2 $");
    }


    /**
     * Constructor. */

    public CannotStartWorkflowNoEngineException() {
        // The message points the user to the system log, since this exception carries no cause of
        // its own.
        super("Cannot start workflows because the workflow executor is not running. "+
              "Consult the system log to find out the cause.");
    }
}
