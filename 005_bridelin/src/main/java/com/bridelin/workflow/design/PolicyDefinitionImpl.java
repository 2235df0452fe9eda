/*
 * Wraps a process-mediation Policy, exposing its event name and, under the name ClassName, its
 * source code field. Only policies whose source code type is 1 are handled. New policies are
 * created with that type, and wrapping an existing policy of any other type throws
 * WorkflowException.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.Policy;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.PolicyDefinition;

public class PolicyDefinitionImpl extends DefinitionImpl implements PolicyDefinition
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/PolicyDefinitionImpl.java#13 $");
    }

    public String getEventName ()
    {
        return getPolicy().getEventName();
    }

    public void setEventName ( String p_event )
    {
        getPolicy().setEventName(p_event);
    }

    public String getClassName ()
    {
    return getPolicy().getSourceCode();
    }

    public void setClassName ( String p_className )
    {
    getPolicy().setSourceCode(p_className);
    }

    protected PolicyDefinitionImpl(String p_label, String p_eventName, String p_className)
    {
    super(new Policy());

    // The label is set on the Policy directly, so unlike DefinitionImpl.setLabel it is not passed
    // through the HTTP-safe conversion.
    getPolicy().setLabel(p_label);
    getPolicy().setSourceCodeType(1);

    setEventName(p_eventName);
    setClassName(p_className);
    }

    protected PolicyDefinitionImpl(Policy p_policy)
    throws WorkflowException
    {
    super(p_policy);

    if(p_policy.getSourceCodeType() != 1)
    {
        throw new WorkflowException("Unsupported policy");
    }
    }

    protected Policy getPolicy()
    {
        return (Policy)m_pmo;
    }
}
