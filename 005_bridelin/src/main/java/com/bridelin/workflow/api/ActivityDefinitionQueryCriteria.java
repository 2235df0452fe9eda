package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.Reactor;

import java.util.Iterator;

/**
 * Specifies criteria for ActivityDefinition queries and provides getter
 * functions for Java Workflow API implementation classes to use. 
 * <p>
 * An ActivityDefinition is a Process definition that has a parent process.
 * <p>
 * See {@link ProcessDefinitionQueryCriteria} for more discussion of Workflow Queries.
 * <p>
 * Note that one can specify a status label which is not associated with the
 * definition at all - calling queryWorkflow() with such a criteria will not
 * produce an error; definitions lacking the status simply do not match.
 *
 */  

public class ActivityDefinitionQueryCriteria extends WorkflowQueryCriteria {

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ActivityDefinitionQueryCriteria.java#11 $");
    }

    /**
     * Null means the query and the match test do not filter on policies.
     */
    private String m_policyLabel;
    
    /**
     * Constructor. */

    public ActivityDefinitionQueryCriteria() {
    }

    
    /**
     * Set the policy label (of a policy applied somewhere within the definition)
     * which is to be returned.
     * <p>
     * See {@link ProcessDefinitionQueryCriteria} for discussion of Policies.
     * @param p_label label of a policy.
     */  

    public void setPolicyLabel(String p_label) {
        m_policyLabel = p_label;
    }

    public String getPolicyLabel() {
        return m_policyLabel;
    }


    /**
     * Get the definition query which automatically sets the needs of this
     * class. */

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
        int l_maxItems        = getMaxItems();
        
        // Set parameters in QueryGeneral.
        
        if(l_ace != null) l_req.setACE(l_ace);
        
        // Labels are passed through string2HttpSafe before being sent, and matchesCriteria
        // converts the same way, so both sides compare converted labels.
        if(l_statusLabel != null) 
            l_req.setHasAssociatedStatusLabel(ServletUtil.string2HttpSafe(l_statusLabel));

        if(l_operandLabel != null) 
            l_req.setHasAssociatedOperandLabel(ServletUtil.string2HttpSafe(l_operandLabel));

        // The operand value is sent as given, unlike the labels, and is compared raw against
        // getIndexValue in matchesCriteria.
        if(l_operandValue != null) 
            l_req.setHasAssociatedOperandValue(l_operandValue);

        if(l_policyLabel != null) 
            l_req.setHasAssociatedPolicyLabel(ServletUtil.string2HttpSafe(l_policyLabel));
        
        if(l_activityLabel != null) 
            l_req.setHasAssociatedSubprocessLabel(ServletUtil.string2HttpSafe(l_activityLabel));

        // -999 means no limit on the number of items
        if(l_maxItems != -999) 
            l_req.setMaxItems(l_maxItems);
        else 
            l_req.setMaxItems(Integer.MAX_VALUE);

        // Depth 1 with mustBeDefinition true asks for definitions only; operands, policies and
        // statuses are included because matchesCriteria reads them from the returned process.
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


    /**
     * Checks whether the given process satisfies these criteria.
     */  

    protected boolean matchesCriteria(com.oakgrovesystems.reactor.processMediation.Process p_process,
                                      Context p_context) throws WorkflowException {


        // Root processes are not activity definitions

        if (p_process.getParent() == null) {
            // A process with no parent is a root definition, so it never counts as an activity
            // definition.
            return false;
        }

        // Criteria about Reactor.Process.isDefinition()

        if(!p_process.isDefinition()) return false;

        // Getting criteria

        ACE l_ace              = getActorACE();
        // Criteria are read again here rather than taken from getQuery, so setters called between
        // the two calls affect both.
        String l_statusLabel     = getStatusLabel();
        String l_activityLabel   = getActivityLabel();
        String l_operandLabel    = getOperandLabel();
        String l_operandValue    = getOperandValue();
        String l_policyLabel     = getPolicyLabel();

        // Label of definition

        if (l_activityLabel != null &&
            !(p_process.getLabel().equals(ServletUtil.string2HttpSafe(l_activityLabel)))) {
            // An activity label is a plain equality test against the converted label; a null
            // process label would throw here.
            return false;
        }

        // Criteria about ACL

        if(!isAceInACL(l_ace, p_process.getACL(), p_context)) return false;

        // Criteria about this status

        if(l_statusLabel != null) {

            l_statusLabel = ServletUtil.string2HttpSafe(l_statusLabel);

            // Each status id is dereferenced one at a time, and the loop stops at the first label
            // match to avoid further lookups.
            Iterator l_cses = p_process.getStatuses().iterator();
            boolean l_found = false;

            while((!l_found) && l_cses.hasNext()) {

                Status l_status = (Status) Reactor.dereference(
                    (ReactorObjectId) l_cses.next(),
                    Status.class,
                    p_context);
                
                if (l_status.getLabel().equals(l_statusLabel)) {
                    l_found = true;
                }
            }
            
            // A status label the definition lacks simply fails the match, with no error.
            if (!l_found) return false;
        }

        // Criteria about policy label

        if(l_policyLabel != null) {

            l_policyLabel = ServletUtil.string2HttpSafe(l_policyLabel);

            boolean l_found = false;
            
            Iterator l_policies = p_process.getPolicies().iterator();

            while ((!l_found) && l_policies.hasNext()) {

                ReactorObjectId l_reactorId = (ReactorObjectId) l_policies.next();

                Policy l_policy = (Policy) Reactor.dereference(l_reactorId, Policy.class, p_context);

                // The converted policy label is the receiver, so a policy with a null label just
                // does not match.
                if (l_policyLabel.equals(l_policy.getLabel())) {
                    l_found = true;
                }
            }

            if(!l_found) return false;
        }

        // Criteria about operand label & value pair

        boolean l_found = false;

        // With a label set, an operand must match the label and, if a value is also set, that same
        // operand's index value; a value on a different operand does not count.
        if(l_operandLabel != null) {

            l_operandLabel = ServletUtil.string2HttpSafe(l_operandLabel);

            Iterator l_ops = p_process.getOperands().iterator();

            while ((!l_found) && l_ops.hasNext()) {

                Operand l_operand = (Operand) Reactor.dereference(
                    (ReactorObjectId) l_ops.next(),
                    Operand .class,
                    p_context);

                if(l_operandLabel.equals(l_operand.getLabel())) {
                    if(l_operandValue != null) {
                        l_found = l_operandValue.equals(l_operand.getIndexValue());
                    } else {
                        l_found = true;
                    }
                }
            }

            if (!l_found) {
                return false;
            }

        } else if(l_operandValue != null) {

            // With only a value set, any operand whose index value equals it matches; a null index
            // value would throw here.
            Iterator l_ops = p_process.getOperands().iterator();

            while ((!l_found) && l_ops.hasNext()) {

                Operand l_operand = (Operand) Reactor.dereference(
                    (ReactorObjectId) l_ops.next(),
                    Operand .class,
                    p_context);
                
                if (l_operand.getIndexValue().equals(l_operandValue)) {
                    l_found = true;
                } 
            }
            
            if(!l_found) return false;
        }
                
        // Congratulations, the process has passed all our tests.
            
        return true;
    }
    
}
