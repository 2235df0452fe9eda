package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.LabelPath;
import com.oakgrovesystems.reactor.LabelPathFormatException;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

/**
 * Specifies criteria for ProcessDefinition queries and provides getter
 * functions for Java Workflow API implementation classes to use. 
 * <p>
 * In addition to the criteria in {@link WorkflowQueryCriteria}, it is possible
 * to get definitions based on the following criteria:
 * <p>
 * <ul>
 * <li>statusLabel - the label of a status associated with the definition.
 * <li>operandLabel and operandValue - the label/value pair of an operand
 * associated with the definition.
 * <li>activityLabel - label of an activity within the definition.
 * <li>policyLabel - label of the policy which is associated with the definition.
 * <li>definitionLabel - label of the definition itself.
 * </ul>
 * <p>
 * Note that no error will be produced on specifying illegal values to any of the mutators
 * in this class; such values simply match nothing.
 *
 */  

public class ProcessDefinitionQueryCriteria extends WorkflowQueryCriteria {

    /**
     * Null means no policy filter.
     */
    private String m_policyLabel;
    /**
     * Null means no definition label filter; when it is set, getQuery turns it into a def:/ label
     * path.
     */
    private String m_definitionLabel;

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ProcessDefinitionQueryCriteria.java#12 $");
    }
    
    /**
     * Set the label of the policy applied to this definition. All process definitions returned will have
     * a policy with this label associated with the definition.
     * @param p_label policy label
     */  

    public void setPolicyLabel(String p_label) {
        m_policyLabel = p_label;
    }

    public String getPolicyLabel() {
        return m_policyLabel;
    }

    /**
     * Sets the definition label criteria.
     * @param p_label definition label.
     */

    public void setDefinitionLabel(String p_label) {
        m_definitionLabel = p_label;
    }

    public String getDefinitionLabel() {
        return m_definitionLabel;
    }


    /**
     * Checks whether the criteria object specifies a non-null definition label
     * and nothing else. */  

    protected boolean isDefinitionLabelOnlyCriteria() {
        // Max items must still hold -999 (no limit) for this to be true, so setting any limit
        // rules out the label-only case.
        return getActorACE() == null &&
            getStatusLabel() == null &&
            getOperandLabel() == null &&
            getOperandValue() == null &&
            m_policyLabel == null &&
            getActivityLabel() == null &&
            getMaxItems() == -999 &&
            m_definitionLabel != null;
    }


    /**
     * Returns the label of the definition which is held by this criteria,
     * converted with {@link ServletUtil#string2HttpSafe}. */  

    public String getDefinitionLabelCriteria() {
        // Has the same conversion that getQuery applies before building the label path.
        return ServletUtil.string2HttpSafe(m_definitionLabel);
    }


    /**
     * Get the Reactor definition query which automatically sets the values of
     * this Reactor query based on the search filters applied. */

    protected QueryGeneral getQuery() throws WorkflowException {
        
        // Every criterion below is only set when non-null, so an empty criteria object asks for
        // all definitions at depth 1.
        QueryGeneral l_req = new QueryGeneral();

        // Determine values of parameters in QueryGeneral.

        ACE l_ace             = getActorACE();
        String l_statusLabel    = getStatusLabel();
        String l_activityLabel  = getActivityLabel();
        String l_operandLabel   = getOperandLabel();
        String l_operandValue   = getOperandValue();
        String l_policyLabel    = getPolicyLabel();
        String l_definitionLabel = getDefinitionLabel();
        int l_maxItems        = getMaxItems();
        
        // Set parameters in QueryGeneral.
        
        if(l_ace != null) l_req.setACE(l_ace);
        
        if(l_statusLabel != null) 
            l_req.setHasAssociatedStatusLabel(ServletUtil.string2HttpSafe(l_statusLabel));

        if(l_operandLabel != null) 
            l_req.setHasAssociatedOperandLabel(ServletUtil.string2HttpSafe(l_operandLabel));

        if(l_operandValue != null) 
            l_req.setHasAssociatedOperandValue(l_operandValue);

        if(l_policyLabel != null) 
            l_req.setHasAssociatedPolicyLabel(ServletUtil.string2HttpSafe(l_policyLabel));
        
        if(l_activityLabel != null) 
            l_req.setHasAssociatedSubprocessLabel(ServletUtil.string2HttpSafe(l_activityLabel));

        // The label becomes the path "def:/" plus the converted label; a malformed path is
        // rethrown as a WorkflowException carrying only the message.
        if(l_definitionLabel != null) {
            try {
                l_req.setProcessLabelPath(
                    new LabelPath("def:/"+
                         ServletUtil.string2HttpSafe(l_definitionLabel)));
            } catch (LabelPathFormatException l_lpfe) {
                throw new WorkflowException(l_lpfe.getMessage());
            }
        }            

        // -999 means no limit on the number of items
        if(l_maxItems != -999) 
            l_req.setMaxItems(l_maxItems);
        else 
            l_req.setMaxItems(Integer.MAX_VALUE);

        // Depth 1 with mustBeDefinition true keeps the results to top-level definitions, together
        // with their operands, policies and statuses.
        l_req.setDepth(1);
        l_req.setIncludeOperands(true);
        l_req.setIncludeParent(false);
        l_req.setIncludePolicies(true);
        l_req.setIncludeStatuses(true);
        l_req.setMustBeInstance(false);
        l_req.setMustBeDefinition(true);
        l_req.setExpandUser(getExpandUserActor());
        
        return(l_req);
    }
}
