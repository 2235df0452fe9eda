package com.bridelin.workflow.api;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.Reactor;

import java.util.Iterator;

/**
 * Specifies criteria for Activity queries and provides getter functions for
 * Java Workflow API implementation classes to use. 
 * <p>
 * An Activity is a Process instance which has a parent process. 
 * In addition to the criteria in {@link ProcessActivityQueryCriteria}, 
 * it is possible to get Activities based on the following criteria:
 * <p>
 * <ul>
 * <li>processLabel - the label of the root process of these activities.
 * <li>state - the state of the activities.
 * </ul>
 * <p>
 * Note that no error will be produced on specifying illegal values to any of the mutators
 * in this class; such values simply match nothing.
 *
 */  

public class ActivityQueryCriteria extends ProcessActivityQueryCriteria {

    static {
        // Registers this file's version string with the shared class version cache when the class
        // loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/api/ActivityQueryCriteria.java#23 $");
    }

    
    /**
     * Constructor. */

    public ActivityQueryCriteria() {
    }

    
    /**
     * Get the Reactor definition query which automatically sets the values of
     * this Reactor query based on the search filters applied. */

    protected QueryGeneral getQuery() throws WorkflowException {
        
        // Every filter is only applied when non-null, except the state, which uses -999 as its
        // unset marker.
        QueryGeneral l_req = new QueryGeneral();

        // Determine values of parameters in QueryGeneral.

        ACE l_ace              = getActorACE();
        String l_statusLabel     = getStatusLabel();
        // The current status label filters on statuses active now, while getStatusLabel filters on
        // any associated status.
        String l_statusLabel2    = getCurrentStatusLabel();
        String l_rootProcessLabel = getProcessLabel();
        String l_operandLabel    = getOperandLabel();
        String l_operandValue    = getOperandValue();
        int l_state            = getState();
        
        // Set parameters in QueryGeneral.
        
        if(l_ace != null) l_req.setACE(l_ace);
        
        if(l_statusLabel2 != null) 
            l_req.setHasStatusLabel(ServletUtil.string2HttpSafe(l_statusLabel2));

        if(l_statusLabel != null) 
            l_req.setHasAssociatedStatusLabel(ServletUtil.string2HttpSafe(l_statusLabel));

        if(l_rootProcessLabel != null) 
            l_req.setHasParentLabel(
                ServletUtil.string2HttpSafe(l_rootProcessLabel));

        l_req.setMaxItems(Integer.MAX_VALUE);

        if(l_operandValue != null) 
            l_req.setHasAssociatedOperandValue(l_operandValue);

        // Unlike the other labels, the operand label is sent unconverted, and matchesCriteria also
        // compares it unconverted.
        if(l_operandLabel != null) 
            l_req.setHasAssociatedOperandLabel(l_operandLabel);

        // -999 means the state is not filtered
        if(l_state != -999) 
            l_req.setStateEquals(l_state);

        // Activities come from any depth below the root and must be instances; operands, policies
        // and statuses are left out of the result.
        l_req.setMaxItems(Integer.MAX_VALUE);
        l_req.setDepth(DEPTH_INFINITY);
        l_req.setIncludeOperands(false);
        l_req.setIncludeParent(false);
        l_req.setIncludePolicies(false);
        l_req.setIncludeStatuses(false);
        l_req.setMustBeInstance(true);
        l_req.setMustBeRoot(false);
        l_req.setExpandUser(getExpandUserActor());

        return(l_req);
    }


    /**
     * Checks whether the given process satisfies these criteria.
     */  

    protected boolean matchesCriteria(com.oakgrovesystems.reactor.processMediation.Process p_process,
                                      Context p_context) throws WorkflowException {


        // Root processes are not activities

        if(p_process.getParent() == null) return false;
        
        // Getting criteria

        ACE l_ace                = getActorACE();
        // The activity label is not put into the query and is only applied in the match test
        // below.
        String l_statusLabel       = getStatusLabel();
        String l_statusLabel2      = getCurrentStatusLabel();
        String l_activityLabel     = getActivityLabel();
        String l_rootProcessLabel  = getProcessLabel();
        String l_operandLabel      = getOperandLabel();
        String l_operandValue      = getOperandValue();
        int l_state              = getState();
        
        // Criteria about ACL

        if(!isAceInACL(l_ace, p_process.getACL(), p_context)) return false;

        // Criteria about this status

        if(l_statusLabel != null) {

            l_statusLabel = ServletUtil.string2HttpSafe(l_statusLabel);
            
            Iterator l_cses = p_process.getStatuses().iterator();
            boolean l_found = false;

            while ((!l_found) && l_cses.hasNext()) {

                Status l_status = (Status) Reactor.dereference(
                    (ReactorObjectId) l_cses.next(),
                    Status.class,
                    p_context);
                
                if (l_status.getLabel().equals(l_statusLabel)) {
                    l_found = true;
                }
            }

            if (!l_found) {
                return false;
            }

        }

        // Criteria about current status

        if(l_statusLabel2 != null) {

            boolean l_found = false;
            // Matches against current statuses only, converting the wanted label for each one
            // compared.
            Iterator l_cses = p_process.getCurrentStatuses().iterator();

            while ((!l_found) && l_cses.hasNext()) {

                Status l_status = (Status) Reactor.dereference(
                    (ReactorObjectId) l_cses.next(),
                    Status.class,
                    p_context);
                
                if(l_status.getLabel().equals(ServletUtil.string2HttpSafe(l_statusLabel2))) {
                    l_found = true;
                }
            }
            
            if(!l_found) return false;
        }

        // Criteria about root process label

        if(l_rootProcessLabel != null) {

            // The root process is dereferenced only when a root label is wanted, since that costs
            // one extra lookup per process.
            com.oakgrovesystems.reactor.processMediation.Process l_rootProcess =
                (com.oakgrovesystems.reactor.processMediation.Process)
                Reactor.dereference(p_process.getRootProcess(),
                    com.oakgrovesystems.reactor.processMediation.Process.class, p_context);

            if(!l_rootProcess.getLabel().equals(ServletUtil.string2HttpSafe(l_rootProcessLabel)))
                return false;
        }

        // Criteria about activity label

        if(l_activityLabel != null &&
            !(p_process.getLabel().equals(ServletUtil.string2HttpSafe(l_activityLabel)))) {
            return false;
        }

        // Criteria about operand label & value pair

        boolean l_found = false;

        // The label and value must be found on the same operand; with only a label, any operand
        // carrying that label matches.
        if(l_operandLabel != null) {

            Iterator l_ops = p_process.getOperands().iterator();

            while ((!l_found) && l_ops.hasNext()) {

                Operand l_operand = (Operand) Reactor.dereference(
                    (ReactorObjectId) l_ops.next(),
                    Operand .class,
                    p_context);
                
                if(l_operand.getLabel().equals(l_operandLabel)) {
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

            // With only a value, any operand whose index value equals it matches; a null index
            // value on an operand would throw.
            Iterator l_ops = p_process.getOperands().iterator();

            while ((!l_found) && l_ops.hasNext()) {

                Operand l_operand = (Operand) Reactor.dereference(
                    (ReactorObjectId) l_ops.next(),
                    Operand .class,
                    p_context);
                
                if(l_operand.getIndexValue().equals(l_operandValue)) {
                    l_found = true;
                } 
            }
            
            if(!l_found) return false;
        }
        
        // Criteria about state
        
        if (l_state != -999) {
            // -999 leaves the state unfiltered, so a real state of -999 could never be selected.
            if(p_process.getState() != l_state)
                return false;
        }
        
        // Congratulations, the process has passed all our tests.
            
        return true;
    }
}
