/*
 * Wraps a process mediation object so that it carries a GUID attribute, and exposes null-safe
 * description, decoded label and GUID accessors. The constructor stamps the GUID, and the static
 * getGuid checks for it on objects that were never wrapped.
 */
package com.bridelin.workflow;

import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.api.WorkflowException;

/**
 * wraps a <code>ProcessMediationObject</code>.
 */
public class ProcessMediationObjectWrapper
{
    /**
     * this is the <code>ProcessMediationObject</code>
     * wrapped by this class
     */
    public ProcessMediationObject m_pmo;

    /**
     * returns the description of the wrapped <code>ProcessMediationObject</code>,
     * or an empty string if it has none
     */
    public String getDescription()
    {
        String l_return = m_pmo.getDescription();

        // A missing description becomes "", so toString never returns null.
        if (l_return == null) 
            l_return = "";

        return l_return;
    }

    public String getLabel()
    {
        // The raw label is passed through ServletUtil.httpURISafe2String before it is returned.
        return ServletUtil.httpURISafe2String(m_pmo.getLabel());
    }

    /**
     * prints out the description
     */
    public String toString()
    {
        return getDescription();
    }

    public ProcessMediationObjectWrapper(ProcessMediationObject p_pmo)
    {
        m_pmo = p_pmo;

        // An existing GUID is kept, so wrapping the same object twice does not change its
        // identifier; a new one has the form "<currentTimeMillis>-<Math.random()>".
        if (m_pmo.getAttribute(GUID_ATTRIBUTE) == null)
        {
            m_pmo.putAttribute(GUID_ATTRIBUTE, "" + System.currentTimeMillis() + "-" + Math.random());
        }
    }

    public void setProcessMediationObject(ProcessMediationObject p_pmo)
    {
        // Unlike the constructor, this does not add a GUID, so getGuid can return null afterwards.
        m_pmo = p_pmo;
    }

    private static final String GUID_ATTRIBUTE = "Bridelin.GUID";

    public String getGuid()
    {
        return m_pmo.getAttribute(GUID_ATTRIBUTE);
    }

    public static String getGuid(final ProcessMediationObject p_pmo) throws WorkflowException
    {
        String l_guid = p_pmo.getAttribute(GUID_ATTRIBUTE);

        // Throws instead of returning null, and puts the object's description in the message.
        if (l_guid == null) 
            throw new WorkflowException(p_pmo.getDescription() + " missing GUID");

        return l_guid;
    }

    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/ProcessMediationObjectWrapper.java#15 $"); }
}
