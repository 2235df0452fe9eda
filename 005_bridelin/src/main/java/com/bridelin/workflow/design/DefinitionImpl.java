/*
 * Base for design-time definitions that wrap a process-mediation object held in the inherited
 * m_pmo field. The setters forward description and label to that object, with labels passed
 * through ServletUtil.string2HttpSafe first. The static helper rebinds a list of definitions to
 * the objects the reactor hands back after a request, matching each returned object to its
 * definition by GUID.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.ProcessMediationObjectWrapper;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class DefinitionImpl extends ProcessMediationObjectWrapper
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/DefinitionImpl.java#13 $");
    }

    public void setDescription ( String p_description )
    {
        m_pmo.setDescription ( p_description );
    }

    public void setLabel ( String p_label )
    {
        // Translate all HTTP unfriendly characters:
        m_pmo.setLabel( ServletUtil.string2HttpSafe(p_label) );
    }

    protected DefinitionImpl(ProcessMediationObject p_pmo)
    {
        super(p_pmo);
    }

    /**
     * Requires the returned set and the definition list to be the same size, then indexes the
     * definitions by GUID. Each returned entry is used directly if it is a ProcessMediationObject,
     * or dereferenced to p_pmoType if it is a ReactorObjectId. It is then swapped into the
     * definition with the same GUID. Any other entry type, or a GUID with no matching definition,
     * raises WorkflowException, and definitions rebound before that point keep their new object.
     */
    protected static void replaceProcessMediationObjects(ArrayList p_definitions, Set p_processMediationObjects,
        Class p_pmoType, Context p_context)
        throws WorkflowException
    {
        if(p_processMediationObjects.size() != p_definitions.size())
        {
            throw new WorkflowException("different sizes");
        }

        // One entry per GUID: if two definitions share a GUID, the later one replaces the earlier,
        // which is never rebound even though the size check passed.
        Hashtable l_map = new Hashtable(p_definitions.size());

        for(int i=0;i<p_definitions.size();i++)
        {
            DefinitionImpl l_def = (DefinitionImpl)p_definitions.get(i);
            l_map.put(l_def.getGuid(),l_def);
        }

        Iterator l_it = p_processMediationObjects.iterator();
        while(l_it.hasNext())
        {
            Object l_reactorObject = l_it.next();
            ProcessMediationObject l_pmo = null;

            if(l_reactorObject instanceof ProcessMediationObject)
            {
                 l_pmo = (ProcessMediationObject)l_reactorObject;
            }
            else if(l_reactorObject instanceof ReactorObjectId)
            {
                 l_pmo = (ProcessMediationObject)Reactor.dereference((ReactorObjectId)l_reactorObject,p_pmoType,p_context);
            }
            else throw new WorkflowException("Unexpected return type: "+l_reactorObject.getClass().toString());


            DefinitionImpl l_definition = (DefinitionImpl)l_map.get(DefinitionImpl.getGuid(l_pmo));

            if(l_definition == null)
            {
                throw new WorkflowException("Return object mismatch");
            }

            l_definition.setProcessMediationObject(l_pmo);
        }
    }
}
