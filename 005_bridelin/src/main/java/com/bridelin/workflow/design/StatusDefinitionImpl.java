package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.processMediation.Status;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.design.StatusDefinition;

/**
 * Implements the StatusDefinition interface.
 */
public class StatusDefinitionImpl extends DefinitionImpl implements StatusDefinition {
    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/StatusDefinitionImpl.java#13 $");
    }

    /**
     * Passed to setScope, so a status created from a label is visible to every subprocess.
     */
    private static final boolean VISIBLE_TO_ALL_SUBPROCESSES = true;

    /**
     * Constructs a StatusDefinition with the given label.
     *
     * @param p_label The label for the status.
     */
    protected StatusDefinitionImpl(String p_label) {
        // The base class keeps the Status as m_pmo, which getStatus casts back to Status.
        super(new Status());
        getStatus().setLabel(p_label);
        getStatus().setScope(VISIBLE_TO_ALL_SUBPROCESSES);
      
    }

    /**
     * Constructor used when we are building the status definition from an
     * existing Status object.
     *
     * @param p_status The status to use as the reference.
     */
    protected StatusDefinitionImpl(Status p_status) {
        // The given Status is kept as is; its label and scope are not changed.
        super(p_status);
    }

    protected Status getStatus() {
        return (Status) m_pmo;
    }

}
