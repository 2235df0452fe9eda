/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.frontDesk;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.util.ObjectDereferencingException;

import java.util.LinkedList;

/**
 * Names stored objects by label path when they are written out, so that references survive an
 * export and import: "def:/Root/Activity" for a definition process (instances use "process"),
 * "status:/Root/Activity/Label" and likewise "operand" and "policy" for the parts of a process.
 * An object without a label stands in the path with its id.
 */
public class FrontDeskIdToLabelPathMapper
{
    public String getLabelPath(ReactorObjectId p_id) throws ObjectDereferencingException
    {
        ProcessMediationObject l_obj = (ProcessMediationObject)p_id.dereference(ProcessMediationObject.class);
        LinkedList<String> l_labels = new LinkedList<>();
        String l_type = null;
        ReactorObjectId l_up = p_id;
        if (!(l_obj instanceof Process))
        {
            l_labels.add(label(l_obj));
            l_type = l_obj instanceof Operand ? "operand" : l_obj instanceof Status ? "status" : "policy";
            l_up = l_obj instanceof Operand ? ((Operand)l_obj).getProcess()
                : l_obj instanceof Status ? ((Status)l_obj).getProcess() : ((Policy)l_obj).getProcess();
        }
        Process l_top = null;
        for (; l_up != null; l_up = l_top.getParent())
        {
            l_top = (Process)l_up.dereference(Process.class);
            l_labels.addFirst(label(l_top));
        }
        if (l_type == null)
            l_type = l_top.isDefinition() ? "def" : "process";
        return l_type + ":/" + String.join("/", l_labels);
    }

    private static String label(ProcessMediationObject p_obj)
    {
        return p_obj.getLabel() == null || p_obj.getLabel().isEmpty() ? p_obj.getId() : p_obj.getLabel();
    }
}
