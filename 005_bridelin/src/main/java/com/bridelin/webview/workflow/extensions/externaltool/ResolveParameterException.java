package com.bridelin.webview.workflow.extensions.externaltool;

import com.bridelin.workflow.api.WorkflowException;

/**
 * Thrown when the value of an external tool parameter cannot be worked out.
 */
public class ResolveParameterException extends WorkflowException
{
    /**
     * The id is kept apart from the message so that callers can point at the failing parameter. It
     * may be the id, the variable name or the fixed value.
     */
    public ResolveParameterException(String p_parameterId, String p_message)
    {
        super(p_message);
        m_parameterId = p_parameterId;
    }

    /** Id of the parameter that could not be resolved. */
    public String getParameterId()
    {
        return m_parameterId;
    }

    private final String m_parameterId;
}
