package com.bridelin.workflow.api.design;

import com.bridelin.common.api.BridelinException;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Process;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The root activity of a process design; can be saved, exported and instantiated.
 */
public interface ProcessDefinition extends ActivityDefinition
{
    /** Writes the XML form of the definition */
    public void getXML(OutputStream p_out) throws IOException, BridelinException;

    /** Stores the definition */
    public void save() throws WorkflowException;

    /** Creates a running instance of this definition */
    public Process getInstance() throws WorkflowException;

    /** Returns the ID of the stored definition */
    public String getId() throws WorkflowException;
}
