package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.recordsManagement.disposition.AccedeRetentionResultInternal;
import com.bridelin.storageServer.recordsManagement.disposition.DestroyRetentionResultInternal;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionRuleUtil;
import com.bridelin.storageServer.recordsManagement.disposition.RetentionPhaseUtil;
import com.bridelin.storageServer.recordsManagement.disposition.SupersededRetentionStepInternal;
import com.bridelin.storageServer.recordsManagement.disposition.TaskRetentionStepInternal;
import com.bridelin.storageServer.recordsManagement.disposition.TimerRetentionStepInternal;
import com.bridelin.storageServer.recordsManagement.disposition.TransferRetentionResultInternal;
import com.bridelin.storageServer.security.api.roles.Ability;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ProcessDefinition;

import java.util.Arrays;
import java.util.HashSet;

/*
 Wrapper for a record retention period
 */
public abstract class RetentionPhase extends DispositionDesignBase
    {
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/RetentionPhase.java#27 $");
        }

    /*
     return all of the RetentionStep objects of this Retention Phase, in order
     */
    public RetentionStep[] getSteps(Context client_context) throws BridelinException
        {
        // The phase ID doubles as the label of its workflow process definition, so the lookup is
        // by this phase's own ID.
        ProcessDefinition process = DispositionRuleUtil.findProcessDefinitionByID(this.getID(), "FIND_PROCESS", client_context);

        if(process == null)
            {
            // A phase whose process definition is gone cannot be read or edited, so this fails
            // rather than returning an empty list.
            throw new StorageServerException("RetentionPhase:90 - Unable to find the process definition that goes with " + this.getID(), client_context);
            }

        ActivityDefinition[] firstLevelActivities = process.getActivities();
        // Order is rebuilt from the activities' start rules, not from the order the process
        // returns them in.
        return RetentionStep.recreateAllAndPutInOrder(process, firstLevelActivities, client_context);
        }

    /*
     add a task retention step that runs after the previous steps are completed,
     assigned to the given ability
     */
    public TaskRetentionStep addTaskRetentionStep(String description, Ability ability, Context client_context) throws BridelinException
        {
        RetentionStep [] steps = this.getSteps(client_context);
        TaskRetentionStep newStep = null;

        // With no earlier steps the new step starts after the process itself; otherwise it chains
        // after the current last step.
        if(steps == null)
            newStep = new TaskRetentionStepInternal(this, (RetentionStep)null, description, ability, client_context);
        else
            newStep = new TaskRetentionStepInternal(this, steps [ steps.length - 1], description, ability, client_context);

        // Every edit records a modified event in the transaction's data map, so listeners hear of
        // it only through that map.
        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return newStep;
        }

    /*
     add the superseded step to the retention schedule that runs after the previous steps are completed
     */
    public SupersededRetentionStep addSupersededRetentionStep(Context client_context) throws BridelinException
        {
        RetentionStep [] steps = this.getSteps(client_context);
        SupersededRetentionStep newStep = null;

        if(steps == null)
            newStep = new SupersededRetentionStepInternal(this, (RetentionStep)null, client_context);
        else
            newStep = new SupersededRetentionStepInternal(this, steps [ steps.length - 1], client_context);

        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return newStep;
        }

    /*
     add the timer step that runs after the previous steps are completed
     */
    public TimerRetentionStep addTimerRetentionStep(int years, int months, int days, Context client_context) throws BridelinException
        {
        RetentionStep [] steps = this.getSteps(client_context);
        TimerRetentionStep newStep = null;

        // Years, months and days are passed through unchecked; this method sets no range or sign
        // rule on them.
        if(steps == null)
            newStep = new TimerRetentionStepInternal(this, (RetentionStep)null, years, months, days, client_context);
        else
            newStep = new TimerRetentionStepInternal(this, steps [ steps.length - 1], years, months, days, client_context);

        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return newStep;
        }

    /*
     change the order of the steps in this retention phase to the order in the list
     */
    public void setOrderOfSteps(RetentionStep[] goodStepOrder, Context pContext)  throws BridelinException
        {
        // A set is used so the membership check ignores order; it relies on RetentionStep equality
        // and hashing.
        HashSet newStepSet = new HashSet();
        newStepSet.addAll(Arrays.asList(goodStepOrder));

        RetentionStep[] steps = this.getSteps(pContext);

        // A length check comes first because the set test alone cannot see duplicates; for example
        // a list of two equal steps in a three-step phase shrinks to one set element.
        if(steps.length != goodStepOrder.length)
            {
            throw new InvalidDispositionActionException("RetentionPhase:276", pContext);
            }

        // the new order must contain exactly the steps of this phase
        newStepSet.removeAll(Arrays.asList(steps));
        // Any element left after removing this phase's steps is a foreign step, so the whole
        // reorder is refused before anything is changed.
        if(newStepSet.size() != 0)
            {
            throw new InvalidDispositionActionException("RetentionPhase:280", pContext);
            }

        ProcessDefinition rtnPhasePD = DispositionRuleUtil.findProcessDefinitionByID(this.getID(), "MODIFY_PROCESS", pContext);

        // Go through the process and change the order of the activities
        ActivityDefinition prevActivity = rtnPhasePD;

        for(int i=0; i<goodStepOrder.length; i++)
            {
            String currentLabel = goodStepOrder[i].getID();
            ActivityDefinition curActivity = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, currentLabel);
            // State 3 of the previous activity, with it off hold, is the start condition for the
            // current one.
            DispositionRuleUtil.assignStateEqualsConditionWithOffHold(curActivity, prevActivity , 3);
            prevActivity = curActivity;
            }

        // Get the last Retention Result (if any) and put it at the end of the new sequence of steps
        RetentionResult retentionResult = this.getRetentionResult(pContext);
        // The result must follow whichever step is now last, otherwise it would still wait on the
        // old last step.
        if(retentionResult != null) retentionResult.startAfter(prevActivity, rtnPhasePD);

        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(pContext),
                                                                   this.getVirtualServer(pContext),
                                                                   "RETENTION_PHASE_MODIFIED", pContext);
        }

    /*
     remove a step from this Retention Phase
     */
    public void deleteStep(RetentionStep delStep, Context client_context) throws BridelinException
        {
        RetentionStep[] steps = this.getSteps(client_context);

        int thisStepNum = -1;
        for(int i=0; i<steps.length; i++)
            {
            // Matching uses equals, so a different object with the same step identity is found.
            if(steps[i].equals(delStep))
                {
                thisStepNum = i;
                break;
                }
            }
        // Computed before the -1 check, but only used after the check has passed.
        boolean lastStepBeingRemoved = (thisStepNum == (steps.length - 1));

        if(thisStepNum == -1)
            {
            throw new InvalidDispositionActionException("RetentionPhase:327", client_context);
            }

        // previous activity (or the process), the removed step's activity and the next step's activity
        ActivityDefinition[] processAndActivityDefs = new ActivityDefinition[] { null, null, null };

        ProcessDefinition rtnPhasePD = DispositionRuleUtil.findProcessDefinitionByID(this.getID(), "MODIFY_PROCESS", client_context);

        switch(thisStepNum)
            {
            case 0:
                processAndActivityDefs[0] = rtnPhasePD;
                processAndActivityDefs[1] = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, steps[thisStepNum].getID());
                if(steps.length > 1)
                    {
                    processAndActivityDefs[2] = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, steps[thisStepNum + 1].getID());
                    }
                break;
            default:
                processAndActivityDefs[0] = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, steps[thisStepNum - 1].getID());
                processAndActivityDefs[1] = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, steps[thisStepNum].getID());
                if(steps.length > (thisStepNum + 1))
                    {
                    processAndActivityDefs[2] = DispositionRuleUtil.getChildActivityWithLabel(rtnPhasePD, steps[thisStepNum + 1].getID());
                    }
                break;
            }

        // The successor is rewired to the predecessor before the removal, so the chain never
        // points at a deleted activity.
        if(processAndActivityDefs[2] != null)
            DispositionRuleUtil.assignStateEqualsConditionWithOffHold(processAndActivityDefs[2], processAndActivityDefs[0], 3);
        rtnPhasePD.removeActivity(processAndActivityDefs[1]);

        // Only when the tail is removed does the result need to move, onto the new last step or
        // the process.
        if(lastStepBeingRemoved)
            {
            RetentionResult rtnResult = this.getRetentionResult(client_context);
            if(rtnResult != null) rtnResult.startAfter(processAndActivityDefs[0], rtnPhasePD);
            }

        // A task step owns a second activity in the process, which must also be removed, or it is
        // left orphaned.
        if(delStep instanceof TaskRetentionStep)
            {
            TaskRetentionStep taskCutStep = (TaskRetentionStep)delStep;
            ActivityDefinition taskActivity = taskCutStep.getTaskActivity(rtnPhasePD);
            rtnPhasePD.removeActivity(taskActivity);
            }

        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        }

    /*
     returns the "result" associated with this phase. this is the retention destroy/accede/transfer action that occurs after all of the steps are complete
     if a phase does not have a result set, this method returns null
     */
    public RetentionResult getRetentionResult(Context client_context) throws BridelinException
        {
        ProcessDefinition rtnPhaseDef = DispositionRuleUtil.findProcessDefinitionByID(this.getID(), "FIND_PROCESS", client_context);
        return RetentionPhaseUtil.getRetentionResult(rtnPhaseDef, client_context);
        }

    /*
     Assign the destroy action as the result of this retention phase.

     If there is an existing Retention Result, it will be removed and replaced with this new result.
     */
    public DestroyRetentionResult makeResultDestroy(Context client_context) throws BridelinException
        {
        // Only one result is kept per phase, so any existing one is removed before the new one is
        // appended.
        if(this.getRetentionResult(client_context) != null)
            this.deleteRetentionResult(client_context);

        DestroyRetentionResult dl = null;
        RetentionStep[] steps = this.getSteps(client_context);
        if(steps == null)
            {
            dl = new DestroyRetentionResultInternal(this, (RetentionStep)null, client_context);
            }
        else
            {
            // the last step is the one that this action goes after
            dl = new DestroyRetentionResultInternal(this, steps[steps.length - 1], client_context);
            }
        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return dl;
        }

    /*
     Assign the accede action as the result of this retention phase.

     If there is an existing Retention Result, it will be removed and replaced with this new result.
     */
    public AccedeRetentionResult makeResultAccede(String locToAccedeTo, Context client_context) throws BridelinException
        {
        if(this.getRetentionResult(client_context) != null)
            this.deleteRetentionResult(client_context);
        AccedeRetentionResult ac = null;
        RetentionStep[] steps = this.getSteps(client_context);
        if(steps == null)
            {
            ac = new AccedeRetentionResultInternal(this, (RetentionStep)null, locToAccedeTo, client_context);
            }
        else
            {
            // the last step is the one that this action goes after
            ac = new AccedeRetentionResultInternal(this, steps[steps.length - 1], locToAccedeTo, client_context);
            }
        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return ac;
        }

    /*
     assign the transfer action as the result of this retention phase
     */
    public TransferRetentionResult makeResultTransfer(String locToTransferTo, Context client_context) throws BridelinException
        {
        if(this.getRetentionResult(client_context) != null)
            this.deleteRetentionResult(client_context);

        TransferRetentionResult t = null;
        RetentionStep[] steps = this.getSteps(client_context);
        if(steps == null)
            {
            t = new TransferRetentionResultInternal(this, (RetentionStep)null, locToTransferTo, client_context);
            }
        else
            {
            // the last step is the one that this action goes after
            t = new TransferRetentionResultInternal(this, steps[steps.length - 1], locToTransferTo, client_context);
            }
        RetentionPhaseUtil.addRetentionPhaseEventToTransactionalDataMap(this.getID(), this.getName(client_context),
                                                                   this.getVirtualServer(client_context),
                                                                   "RETENTION_PHASE_MODIFIED", client_context);
        return t;
        }

    /*

@param object pass in the object that this should be comparing with
@returns true if it is a RetentionPhase with the same ID as this
     */
    public boolean equals(Object object)
        {
        // Equality is by ID alone, matching hashCode, so separately loaded wrappers of one phase
        // are equal.
        if(object == null)
            return false;

        if(object instanceof RetentionPhase)
            {
            RetentionPhase phase = (RetentionPhase)object;
            if(phase.getID().equals(this.getID()))
                return true;
            }
        return false;
        }
    public int hashCode()
        {
        return this.getID().hashCode();
        }

    protected RetentionPhase(String name, String description, VirtualServer vs, Context client_context) throws BridelinException
        {
        // The constructor draws a fresh ID from the shared sequence, so every new phase gets a
        // distinct ID.
        super(RetentionPhase.getNewID(), name, description, vs, client_context);
        }
    protected String getType()
        {
        return "RETENTION_PHASE";
        }

    protected RetentionPhase(String ID)
        {
        super(ID);
        }

    private static String getNewID() throws BridelinException
        {
        // The sequence is shared with other disposition objects; the prefix keeps phase IDs apart
        // from result IDs.
        return "RETENTION_PHASE_" + SequenceGenerator.getNextval("disposition_other_objects");
        }

    /*
     get rid of the result of this retention phase
     */
    private void deleteRetentionResult(Context client_context) throws BridelinException
        {
        // This lookup comes before getRetentionResult; if the phase has no result, action is null
        // and the next line throws.
        ProcessDefinition rtnPhaseDef = DispositionRuleUtil.findProcessDefinitionByID(this.getID(), "MODIFY_PROCESS", client_context);
        RetentionResult action = getRetentionResult(client_context);
        ActivityDefinition actActivity = DispositionRuleUtil.getChildActivityWithLabel(rtnPhaseDef, action.getID());

        rtnPhaseDef.removeActivity(actActivity);
        }
    }
