/*
 * Wraps a workflow Process as an editable tree of activity definitions. The constructor reads the
 * process's operands, statuses, ACL entries, policies, subprocesses, preconditions, change
 * conditions and timers into separate lists of definition objects. Entries held only as
 * ReactorObjectIds are fetched from a ReactorObjects bucket or from the Reactor. Edits go to those
 * lists, and the add methods for operands, statuses, policies and subactivities also link each new
 * object to the process by id. gatherObjects later writes rules and timers back onto the process
 * and collects the tree's objects for saving. Removed subactivities are queued, then deleted
 * through deleteRemovedProcessObjects; most tree-wide operations recurse through m_activities.
 */
package com.bridelin.workflow.design;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Operand;
import com.oakgrovesystems.reactor.processMediation.Policy;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.processMediation.ProcessChangeCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;
import com.oakgrovesystems.reactor.processMediation.ProcessPrecondition;
import com.oakgrovesystems.reactor.processMediation.Status;
import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.oakgrovesystems.reactor.requests.Delete;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.design.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.design.ActivityDefinition;
import com.bridelin.workflow.api.design.ActorDefinition;
import com.bridelin.workflow.api.design.OperandDefinition;
import com.bridelin.workflow.api.design.PolicyDefinition;
import com.bridelin.workflow.api.design.RelativeTimerDefinition;
import com.bridelin.workflow.api.design.RepeatingTimerDefinition;
import com.bridelin.workflow.api.design.StatusDefinition;
import com.bridelin.workflow.api.design.TimerDefinition;
import com.bridelin.workflow.api.design.WorkflowObjectDefinitionBase;
import com.bridelin.workflow.api.design.rules.ChangeRuleDefinition;
import com.bridelin.workflow.api.design.rules.StartRuleDefinition;
import com.bridelin.workflow.design.rules.ChangeRuleDefinitionImpl;
import com.bridelin.workflow.design.rules.StartRuleDefinitionImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Each instance owns one Process, reached through getProcess, plus one definition list per kind of
 * child object; edits must keep the lists and the process's id lists in step.
 */
public class ActivityDefinitionImpl
  extends DefinitionImpl
  implements ActivityDefinition
{

  /** 
   * The constructor used to create <code>ActivityDefinitionImpl</code>objects 
   * with no parent or children.
   */
  protected ActivityDefinitionImpl(String principalID, Context principalContext)
  {
    // Starts from a new, empty Process; m_rootProcess stays unset until a caller such as
    // addActivity calls setRootProcess.
    super(new Process());
    m_context = principalContext;
    // The principalID argument is used only as the process label.
    getProcess().setLabel(principalID);
  }

  public ActivityDefinitionImpl(Process process, Context principalContext)
    throws WorkflowException
  {
    // Resolves id-only entries against a newly created ReactorObjects rather than a caller's
    // bucket, with Reactor.dereference as the fallback for each.
    this(process, new ReactorObjects(), principalContext);
  }
	
	
  /**
   * Throws WorkflowException when an operand, status, policy or subprocess entry is neither the
   * object itself nor a ReactorObjectId, or when a timer has neither a schedule date nor an
   * expression.
   */
  public ActivityDefinitionImpl(Process process, ReactorObjects reactorObjects, Context principalContext)
    throws WorkflowException
  {
    super(process);
    m_context = principalContext;
		
    // Build up the operands for this process
    //
    Iterator it = getProcess().getOperands().iterator();
		
    // An entry may be the Operand itself or its ReactorObjectId; an id is looked up in
    // reactorObjects first and fetched from the Reactor under principalContext only when the
    // bucket has no match.
    while (it.hasNext()) {
      Object o = it.next();
			
      if (o instanceof Operand) {
        // We have an Operand
        //
        m_operands.add(new OperandDefinitionImpl((Operand)o));
      } else if (o instanceof ReactorObjectId) {
        Operand reactorOperand = null;
        ReactorObjectId oid = (ReactorObjectId)o;
				
        reactorOperand = reactorObjects.getOperand(oid);
        if (reactorOperand == null)
          reactorOperand = (Operand)Reactor.dereference(oid, Operand.class, principalContext);
				
        m_operands.add(new OperandDefinitionImpl(reactorOperand));
      } else {
				// We do not recognize the object
        throw new WorkflowException("Unrecognized operand");
      }
    }
		
		
    // Build up the statuses for this process
    //
    it = getProcess().getStatuses().iterator();
		
    // Same lookup order as for operands: an inline Status, else the bucket, else the Reactor.
    while (it.hasNext()) {
			
      Object o = it.next();
			
      if (o instanceof Status) {
        // We have a Status
        //
        m_statuses.add(new StatusDefinitionImpl((Status)o));
      } else
      if (o instanceof ReactorObjectId) {
        // We need to dereference the object
        //
        Status reactorStatus = null;
        ReactorObjectId oid = (ReactorObjectId)o;
				
        reactorStatus = reactorObjects.getStatus(oid);
        if (reactorStatus == null)
          reactorStatus = (Status)Reactor.dereference(oid, Status.class, principalContext);
				
        m_statuses.add(new StatusDefinitionImpl(reactorStatus));
      } else {
				// We do not recognize the object
        throw new WorkflowException("Unrecognized status");
      }
    }
		
    // Build up the actors for this process
    //
    it = getProcess().getACL().iterator();
		
    while (it.hasNext()) {
      // Every ACL entry is cast straight to ACE; no id form is handled for actors.
      ACE ac = (ACE)it.next();
			
      m_actors.add(new ActorDefinitionImpl(ac));
    }
		
    // Build up the policies for this process
    //
    it = getProcess().getPolicies().iterator();
		
    while (it.hasNext()) {
			
      Object o = it.next();
			
      // Same lookup order as for operands and statuses.
      if (o instanceof Policy) {
        // We have a Policy
        //
        m_policies.add(new PolicyDefinitionImpl((Policy)o));
      } else
      if (o instanceof ReactorObjectId) {
        // We need to dereference the object
        //
        Policy reactorPolicy = null;
        ReactorObjectId oid = (ReactorObjectId)o;
				
        reactorPolicy = reactorObjects.getPolicy(oid);
        if (reactorPolicy == null)
          reactorPolicy = (Policy)Reactor.dereference(oid, Policy.class, principalContext);

        m_policies.add(new PolicyDefinitionImpl(reactorPolicy));
      } else {
				// We do not recognize the object
        throw new WorkflowException("Unrecognized policy");
      }
    }
		
    // Build up the subprocesses for this process
    //
    it = getProcess().getSubprocesses().iterator();
		
    while (it.hasNext()) {

      Object o = it.next();
			
      // Subprocesses are wrapped recursively with the same reactorObjects and context, so the
      // whole subtree shares one lookup bucket; m_rootProcess is not set on them here.
      if (o instanceof Process) {
        // We have a process
        //
        m_activities.add(new ActivityDefinitionImpl((Process)o, reactorObjects, principalContext));
      } else
      if (o instanceof ReactorObjectId) {
        // We need to dereference the object
        //
        Process reactorProcess = null;
        ReactorObjectId oid = (ReactorObjectId)o;
				
        reactorProcess = reactorObjects.getProcess(oid);
        if (reactorProcess == null)
          reactorProcess = (Process)Reactor.dereference(oid, Process.class, principalContext);
				
        m_activities.add(new ActivityDefinitionImpl(reactorProcess, reactorObjects, principalContext));
      } else {
				// We do not recognize the object
        throw new WorkflowException("Unrecognized subprocess");
      }
    }
		
    // Build up the start rules for this process
    //
    it = getProcess().getPreconditions().iterator();
		
    while (it.hasNext()) {
			
      ProcessPrecondition processPrecondition = (ProcessPrecondition)it.next();
			
      // We need to turn the process precondition into a start rule
      //
      m_startRules.add(new StartRuleDefinitionImpl(processPrecondition));
    }

    // Build up the change rules for this process
    //
    it = getProcess().getChangeConditions().iterator();
		
    while (it.hasNext()) {
			
      ProcessChangeCondition processChangeCondition = (ProcessChangeCondition)it.next();
			
      // We need to turn the process change condition into a change rule
      //
      m_changeRules.add(new ChangeRuleDefinitionImpl(processChangeCondition));
    }
    
    // Build up the timers for this process
    //
    it = getProcess().getTimers().iterator();
    
    while (it.hasNext()) {
      
      // The timer's kind is chosen from its fields. A spec with a date becomes absolute. With no
      // date, an expression starting with "+" becomes relative, and any other expression becomes
      // repeating. A spec with neither aborts the whole construction.
      TimerSpec ts = (TimerSpec)it.next();
      Date scheduleDate = ts.getScheduleDate();
      String scheduleExpression = ts.getScheduleExpression();
      
      // Return a timer definition, depending on which type of timer we have
      if (scheduleDate != null) {
        // A schedule date takes precedence even when an expression is also present.
        m_timers.add(new AbsoluteTimerDefinitionImpl(ts));
      } else if (scheduleExpression != null) {
        if (scheduleExpression.startsWith("+")) 
          m_timers.add(new RelativeTimerDefinitionImpl(ts));
        else
          m_timers.add(new RepeatingTimerDefinitionImpl(ts));
      } else
        throw new WorkflowException("Unable to parse timer " + ts.toString());
    }

  }
	
	
  /**
   * Throws WorkflowException only if setting the initial value does.
   */
  public OperandDefinition addOperand(String label, String initialValue)
    throws WorkflowException
	{
    OperandDefinitionImpl newOperand = new OperandDefinitionImpl(label);
    
    newOperand.setValue(initialValue);
    
    m_operands.add(newOperand);
    
    Operand operand = newOperand.getOperand();
    // The operand points back at this process by id, and the process records the operand only by
    // id, which is why the constructor must accept ReactorObjectId entries.
    ReactorObjectId rid = new ReactorObjectId(getProcess().getId());
    
    operand.setProcess(rid);

    getProcess().addOperand(new ReactorObjectId(operand.getId()));
    
    return newOperand;
  }
	
	
  public OperandDefinition getOperand(String label)
    throws WorkflowException
  {
    // Linear scan over a snapshot; for duplicate labels the first operand wins, and null is
    // returned when no label matches.
    OperandDefinition targetOperand = null;
		
    OperandDefinition[] operands = getOperands();
		
    if (operands != null) {
      int count = operands.length;
			
      for (int i = 0; i < count && targetOperand == null; i++) {
				
        if (hasLabel(operands[i], label)) 
          targetOperand = operands[i];
      }
    }
    
    return targetOperand;
  }
	
	
  public OperandDefinition[] getOperands()
  {
    return (OperandDefinition[])m_operands.toArray(new OperandDefinitionImpl[0]);
  }
	
	
  public StatusDefinition addStatus(String label)
  {
    // Linked like addOperand: the status refers to this process by id and the process lists the
    // status's id.
    StatusDefinitionImpl newStatus = new StatusDefinitionImpl(label);
    m_statuses.add(newStatus);
    
    Status status = newStatus.getStatus();
    ReactorObjectId rid = new ReactorObjectId(getProcess().getId());
    
    status.setProcess(rid);
    getProcess().addStatus(new ReactorObjectId(status.getId()));
		
    return newStatus;
  }
	
	
  public StatusDefinition[] getStatuses()
  {
    return (StatusDefinition[])m_statuses.toArray(new StatusDefinitionImpl[0]);
  }
	
	
  public PolicyDefinition addPolicy(String description,
                                    String eventProcessID,
                                    String eventObjectID)
  {
    // Linked like addOperand: the policy refers to this process by id and the process lists the
    // policy's id.
    PolicyDefinitionImpl newPolicy = new PolicyDefinitionImpl(description, eventProcessID, eventObjectID);
    m_policies.add(newPolicy);
    
    Policy policy = newPolicy.getPolicy();
    ReactorObjectId rid = new ReactorObjectId(getProcess().getId());

    policy.setProcess(rid);
    getProcess().addPolicy(new ReactorObjectId(policy.getId()));
		
    return newPolicy;
  }
	
	
  public PolicyDefinition[] getPolicies()
  {
    return (PolicyDefinition[])m_policies.toArray(new PolicyDefinitionImpl[0]);
  }
	
	
  public ActivityDefinition addActivity(String label)
  {
    // The child gets this activity's context and root, so removeActivity later called on the child
    // can reach the whole tree through the root.
    ActivityDefinitionImpl newActivity = new ActivityDefinitionImpl(label, m_context);
    newActivity.setRootProcess(m_rootProcess);
    m_activities.add(newActivity);
		
    Process process = newActivity.getProcess();
    ReactorObjectId rid = new ReactorObjectId(getProcess().getId());
    
      // Parent and subprocess links are both by id and set in both directions; removeActivity
      // clears both.
      process.setParent(rid);

    getProcess().addSubprocess(new ReactorObjectId(process.getId()));
		
    return newActivity;
  }
	
	
  public void removeActivity(ActivityDefinition activity)
    throws WorkflowException
  {
    if (activity instanceof ActivityDefinitionImpl) {
			
      // Rules anywhere under the root that refer to the removed activity are pruned before it is
      // detached, so none is left pointing at it; this needs m_rootProcess to be set.
      ActivityDefinitionImpl acdi = (ActivityDefinitionImpl)activity;

			//
			// Remove all references to this process
			//
			m_rootProcess.removeAllReferences(acdi);

			
      Process process = acdi.getProcess();

			//
			// Detach the process from this parent; it is deleted from the
			// Reactor later
			//
			process.setParent(null);
			getProcess().removeSubprocess(new ReactorObjectId(process.getId()));
			
      // An activity that is not a direct child leaves m_activities unchanged.
      m_activities.remove(acdi);
			
      // Queued rather than deleted at once: deleteRemovedProcessObjects sends the Delete later,
      // and clearRemovedProcessObjects empties the queue.
      addToRemovedProcessObjects(process);
      
    } else
    if (activity != null) {
      // A null activity is ignored without error; any other ActivityDefinition implementation is
      // rejected.
      throw new WorkflowException("Do not know how to remove activity: " + activity);
    }
  }
	
	
  public ActivityDefinition getActivity(String label)
    throws WorkflowException
  {
    // Same search as getOperand: the first child whose label matches wins, and null means no
    // match.
    ActivityDefinition targetActivity = null;
		
    ActivityDefinition[] activities = getActivities();
		
    if (activities != null) {
      int count = activities.length;
			
      for (int i = 0; i < count && targetActivity == null; i++) {
				
        if (hasLabel(activities[i], label)) 
          targetActivity = activities[i];
      }
    }
    
    return targetActivity;
  }
	
	
  public ActivityDefinition[] getActivities()
  {
    // A new array copy, so changing it does not change m_activities.
    return getChildren();
  }
	
	
  public ActorDefinition addUserActor(String userID,
                                      String roles)
    throws WorkflowException
  {
    // principal type 0: user
    return addActor(new ActorDefinitionImpl(0, userID, roles));
  }
	
	
  public ActorDefinition addGroupActor(String groupID,
                                       String roles)
    throws WorkflowException
  {
    // principal type 1: group
    return addActor(new ActorDefinitionImpl(1, groupID, roles));
  }
	
	
  public ActorDefinition addAbilityActor(String abilityID,
                                         String roles)
    throws WorkflowException
  {
    // principal type 2: ability
    return addActor(new ActorDefinitionImpl(2, abilityID, roles));
  }
	
	
	
  public ActorDefinition addActor(String principalID,
                                  String roles)
    throws WorkflowException
  {
		//
		// The principal is treated as a user
		//
    return addUserActor(principalID, roles);
  }
	
	
  /**
   * Retrieves the <code>ActorDefinition</code> objects that represent
   * the ACEs for this activity.
   */
  public ActorDefinition[] getActors()
  {
    // The array is a copy; adding an actor must go through the add methods so the process ACL gets
    // the ACE too.
    return (ActorDefinition[])m_actors.toArray(new ActorDefinitionImpl[0]);
  }

  public StartRuleDefinition addStartRule()
  {
    // The rule lives only in m_startRules until gatherObjects turns its precondition into a
    // process precondition; change rules work the same way.
    StartRuleDefinitionImpl newStartRule = new StartRuleDefinitionImpl();
    m_startRules.add(newStartRule);
				
    return newStartRule;
  }
    
	
  public StartRuleDefinition[] getStartRules()
  {
    return (StartRuleDefinition[])m_startRules.toArray(new StartRuleDefinition[0]);
  }
   
  public ChangeRuleDefinition addChangeRule()
  {
    ChangeRuleDefinitionImpl newChangeRule = new ChangeRuleDefinitionImpl();
    m_changeRules.add(newChangeRule);
				
    return newChangeRule;
  }
    
	
  public ChangeRuleDefinition[] getChangeRules()
  {
    return (ChangeRuleDefinition[])m_changeRules.toArray(new ChangeRuleDefinition[0]);
  }
   
  /**
   * Adds a relative timer
   * 
   * @param label  the label to give the timer
   * @param seconds  the delay until this timer fires
   */
  public RelativeTimerDefinition addRelativeTimer(String label, long seconds) {
    // Timers added here are kept only in m_timers; gatherObjects later turns each one into a
    // TimerSpec on the process.
    RelativeTimerDefinitionImpl def = new RelativeTimerDefinitionImpl(label, seconds); 
    m_timers.add(def);
    return def;
  }
  
  /**
   * Returns all relative timers
   */
  public RelativeTimerDefinition[] getRelativeTimers() 
    throws WorkflowException {
    
    // Filters a snapshot of all timers by type; an empty array, never null, is returned when none
    // match. The absolute and repeating getters below work the same way.
    ArrayList array = new ArrayList();
    
    TimerDefinition[] timers = getTimers();
    
    if (timers != null) {
      int count = timers.length;
      for (int i = 0; i < count; i++) {
        if (timers[i] instanceof RelativeTimerDefinition) 
          array.add(timers[i]);
      }
    }
    return (RelativeTimerDefinition[])array.toArray(new RelativeTimerDefinition[0]);
  }
  
  /**
   * Adds an absolute timer
   * 
   * @param label  the label to give the timer
   * @param time  the absolute time to fire the timer
   */
  public AbsoluteTimerDefinition addAbsoluteTimer(String label, Calendar time) {
    AbsoluteTimerDefinitionImpl def = new AbsoluteTimerDefinitionImpl(label, time); 
    m_timers.add(def);
    return def;
  }
  
  /**
   * Returns all absolute timers
   */
  public AbsoluteTimerDefinition[] getAbsoluteTimers() throws WorkflowException {
    
    ArrayList array = new ArrayList();
    
    TimerDefinition[] timers = getTimers();
    
    if (timers != null) {
      int count = timers.length;
      for (int i = 0; i < count; i++) {
        if (timers[i] instanceof AbsoluteTimerDefinition) 
          array.add(timers[i]);
      }
    }
    
    return (AbsoluteTimerDefinition[])array.toArray(new AbsoluteTimerDefinition[0]);
  }
  
  /**
   * Adds a repeating timer
   * 
   * @param label  the label to give the timer
   * @param month  the month to fire the timer
   * @param day  the day to fire the timer
   */
  public RepeatingTimerDefinition addRepeatingTimer(String label, int month, int day) {
    RepeatingTimerDefinitionImpl def = new RepeatingTimerDefinitionImpl(label, month, day);
    m_timers.add(def);
    return def;
  }
  
  /**
   * Returns all repeating timers
   */
  public RepeatingTimerDefinition[] getRepeatingTimers() throws WorkflowException {
    
    ArrayList array = new ArrayList();
    
    TimerDefinition[] timers = getTimers();
    
    if (timers != null) {
      int count = timers.length;
      for (int i = 0; i < count; i++) {
        if (timers[i] instanceof RepeatingTimerDefinition) 
          array.add(timers[i]);
      }
    }
    
    return (RepeatingTimerDefinition[])array.toArray(new RepeatingTimerDefinition[0]);
  }
  
  /**
   * Get all timers for this process
   */
  public TimerDefinition[] getTimers() throws WorkflowException {
    // Copy of m_timers in insertion order, so timers loaded by the constructor come before ones
    // added later.
    return (TimerDefinition[])m_timers.toArray(new TimerDefinition[0]);
  }

  
  public StatusDefinitionImpl findStatusDefinitionImpl(String statusID)
  {
    // Depth-first search by id. This activity's statuses are checked in order, then each child
    // subtree in turn, and the search stops at the first match. Null means no status in the
    // subtree has that id.
    StatusDefinitionImpl returnValue = null;
    // Check the current
    //
    for (int i = 0; i < m_statuses.size(); i++) {
      // Compares statusID with the id of the status's own m_pmo.
      if (((StatusDefinitionImpl)m_statuses.get(i)).m_pmo.getId().equals(statusID)) {
        return (StatusDefinitionImpl)m_statuses.get(i);
      }
    }
    
    // Check the children
    //
    for (int i = 0; returnValue == null && i < m_activities.size(); i++) {
      returnValue = ((ActivityDefinitionImpl)m_activities.get(i)).findStatusDefinitionImpl(statusID);
    }
    
    return returnValue;
  }

  
  public ActivityDefinitionImpl findActivityDefinitionImpl(String activityDefinitionId)
  {
    // Returns this activity when its own id matches, otherwise the first match found depth-first
    // among the children, or null.
    ActivityDefinitionImpl returnValue = null;
    // Check the current
    //
    if (m_pmo.getId().equals(activityDefinitionId)) {
      return this;
    }
    
    // Check the children
    //
    for (int i = 0; returnValue == null && i < m_activities.size(); i++) {
      returnValue = ((ActivityDefinitionImpl)m_activities.get(i)).findActivityDefinitionImpl(activityDefinitionId);
    }
    
    return returnValue;
  }


  public void delete()
    throws WorkflowException
  {
    // Sends a single Delete for this process's id, typed as Process, under this activity's
    // context; the local definition lists are left untouched.
    Delete delete = new Delete();
    delete.setId(new ReactorObjectId(getProcess().getId()));
    delete.setType(Process.class);

    Reactor.request(delete, getContext());
  }

	
  protected void setRootProcess(ProcessDefinitionImpl rootProcess) {
    // Propagates the root to every descendant, so removeActivity on any of them can prune
    // references across the whole tree.
    m_rootProcess = rootProcess;
		
    for (int i = 0; i < m_activities.size(); i++) {
      ((ActivityDefinitionImpl)m_activities.get(i)).setRootProcess(rootProcess);
    }
  }
  
  
  protected void resolveReactorReferences(ActivityDefinitionImpl rootProcess) 
     throws WorkflowException
  {
    // Every start and change rule, first this activity's and then each descendant's, is handed the
    // same root.
    for (int i = 0; i < m_startRules.size(); i++) {
      ((StartRuleDefinitionImpl)m_startRules.get(i)).resolveReactorReferences(rootProcess);
    }
    
    for (int i = 0; i < m_changeRules.size(); i++) {
      ((ChangeRuleDefinitionImpl)m_changeRules.get(i)).resolveReactorReferences(rootProcess);
    }
    
    for (int i = 0; i < m_activities.size(); i++) {
      ((ActivityDefinitionImpl)m_activities.get(i)).resolveReactorReferences(rootProcess);
    }
  }
  
  
  protected void setIsDefinition(boolean isDefinition) {
    // Marks this process and every descendant process with the same flag.
    getProcess().setIsDefinition(isDefinition);
    
    for (int i = 0; i < m_activities.size(); i++) {
      ((ActivityDefinitionImpl)m_activities.get(i)).setIsDefinition(isDefinition);
    }
	}
	
	/**
	 * Rebuilds this process's preconditions, change conditions and timer specs from the definition
	 * lists, dropping any rule or timer that yields null. It then adds the process, followed by
	 * its operands, statuses and policies, and recurses into children, so each process precedes
	 * its own children in the bucket. Actors are not added separately because their ACEs sit in
	 * the process ACL.
	 */
	protected void gatherObjects(ReactorObjects bucket)
	  throws WorkflowException
	{
    // Set the start/change condition for this activity
    
    // Create a list of objects to add
    Vector objects = new Vector();
    
    for (int i = 0; i < m_startRules.size(); ++i) {
      ProcessPrecondition pc = 
          ((StartRuleDefinitionImpl)m_startRules.get(i)).getPrecondition();
      if (pc != null) {
        objects.add(pc);
      }
    }
    
    getProcess().setPreconditions(objects);
   
    objects.clear();
    for (int i = 0; i < m_changeRules.size(); ++i) {
      ProcessChangeCondition cc =
          ((ChangeRuleDefinitionImpl)m_changeRules.get(i)).getChangeCondition();
        
        if (cc != null) {
          objects.add(cc);
        }
    }
    
    getProcess().setChangeConditions(objects);

    // Set the timers for this activity
    objects.clear();
    for (int i = 0; i < m_timers.size(); ++i) {
      // Each timer spec is built for this process's id.
      TimerSpec spec = 
        ((TimerDefinitionImpl)m_timers.get(i)).getTimerSpec(getProcess().getId());
      
      if (spec != null) {
        objects.add(spec);
      }
    }
    
    getProcess().setTimers(objects);
    
		// Get the objects for this process
    bucket.add(getProcess());
		
		// Gather all of the operands
		for (int i = 0; i < m_operands.size(); i++) {
      bucket.add(((OperandDefinitionImpl)m_operands.get(i)).getOperand());
		}
    
		// Gather all of the statuses
		for (int i = 0; i < m_statuses.size(); i++) {
      bucket.add(((StatusDefinitionImpl)m_statuses.get(i)).getStatus());
		}
		
		// Gather all of the policies
		for (int i = 0; i < m_policies.size(); i++) {
      bucket.add(((PolicyDefinitionImpl)m_policies.get(i)).getPolicy());
		}
		
		for (int i = 0; i < m_activities.size(); i++) {
      ((ActivityDefinitionImpl)m_activities.get(i)).gatherObjects(bucket);
		}
	}

  /**
   * Collects ids for the same objects gatherObjects adds (process, operands, statuses and
   * policies, recursively), but does not rewrite rules or timers onto the process.
   */
  protected void gatherObjectIds(Set bucket)
  {
    // Get the objects for this process
    bucket.add(new ReactorObjectId(getProcess().getId()));
		
		// Gather all of the operands
		for (int i = 0; i < m_operands.size(); i++) {
      bucket.add(new ReactorObjectId(((OperandDefinitionImpl)m_operands.get(i)).getOperand().getId()));
		}
    
		// Gather all of the statuses
		for (int i = 0; i < m_statuses.size(); i++) {
      bucket.add(new ReactorObjectId(((StatusDefinitionImpl)m_statuses.get(i)).getStatus().getId()));
		}
		
		// Gather all of the policies
		for (int i = 0; i < m_policies.size(); i++) {
      bucket.add(new ReactorObjectId(((PolicyDefinitionImpl)m_policies.get(i)).getPolicy().getId()));
		}
		
		for (int i = 0; i < m_activities.size(); i++) {
      ((ActivityDefinitionImpl)m_activities.get(i)).gatherObjectIds(bucket);
		}
  }


  protected void setProcess(Process process)
    throws WorkflowException
  {
    // Installs the replacement Process first, so that each replaceProcessMediationObjects call
    // below matches a definition list against the new process's entries.
    setProcessMediationObject(process);

    // Match the operand list to the objects in the process

    replaceProcessMediationObjects(m_operands,
                                   getProcess().getOperands(),
                                   Operand.class,
                                   m_context);
                                   
    // Match the status list to the objects in the process

    replaceProcessMediationObjects(m_statuses,
                                   getProcess().getStatuses(),
                                   Status.class,
                                   m_context);

    // Match the policy list to the objects in the process

    replaceProcessMediationObjects(m_policies,
                                   getProcess().getPolicies(),
                                   Policy.class,
                                   m_context);

    // Match the activity list to the objects in the process
    //

    replaceProcessMediationObjects(m_activities,
                                   getProcess().getSubprocesses(),
                                   Process.class,
                                   m_context);
    
    // Runs after m_activities is re-matched, so it walks the updated children; each child is reset
    // to its own current process so its nested lists are re-matched too.
    for (int i = 0; i < m_activities.size(); i++) {
      ActivityDefinitionImpl child = (ActivityDefinitionImpl)m_activities.get(i);
      
      // Reset all the children
      child.setProcess(child.getProcess());
    }
  } // setProcess(Process process)
                                   
  protected Process getProcess()
  {
    return (Process)m_pmo;
  }
  
  protected Context getContext()
  {
    return m_context;
  }
  
  protected void deleteRemovedProcessObjects()
    throws WorkflowException
  {
  	// Delete the objects from the Reactor removed using the addTo/delete..(..) methods.
  	
		Object[] objects = getRemovedProcessObjects();

		for (int i = 0, len = objects.length; i < len; i++) {
			deleteProcessObject(objects[i]);
		}
    

    ActivityDefinitionImpl[] children = getChildren();
    for (int i = 0, count = children.length; i < count; i++) {
      children[i].deleteRemovedProcessObjects();
    }
  }
  
  protected void removeAllReferences(ActivityDefinitionImpl removedActivity)
    throws WorkflowException
  {
    // Descendants are pruned before this activity; a rule is dropped entirely when
    // deleteReferencesTo returns true for it, and kept otherwise.
    ActivityDefinitionImpl[] activities = getChildren();
    for (int i = 0; i < activities.length; ++i) {
      activities[i].removeAllReferences(removedActivity);
    }

    // For every start rule, remove references to removedActivity
    // (walked backwards so removals do not skip the next rule)
    for(int i = m_startRules.size() - 1; i >= 0; i--){
      StartRuleDefinitionImpl startRuleDefinition = (StartRuleDefinitionImpl) m_startRules.get(i);
      if (startRuleDefinition.deleteReferencesTo(removedActivity)) {
        removeStartRule(startRuleDefinition);
      }
    }

    // For every change rule, remove references to removedActivity
    // (walked backwards so removals do not skip the next rule)
    for(int i = m_changeRules.size() - 1; i >= 0; i--){
      ChangeRuleDefinitionImpl changeRuleDefinition = (ChangeRuleDefinitionImpl) m_changeRules.get(i);
      if (changeRuleDefinition.deleteReferencesTo(removedActivity)) {
        removeChangeRule(changeRuleDefinition);
      }
    }
    
  }

	protected void removeStartRule(StartRuleDefinitionImpl startRule) {
    // Removes the rule from the list only; the process's precondition list changes on the next
    // gatherObjects. removeChangeRule works the same way for change conditions.
    m_startRules.remove(startRule);
	}

  protected void removeChangeRule(ChangeRuleDefinitionImpl changeRule) {
    m_changeRules.remove(changeRule);
  }

	
	private void deleteProcessObject(Object object)
		throws WorkflowException
	{
		// Objects that are not ProcessMediationObjects are skipped silently; the Delete type is
		// the object's runtime class, so a queued Process is deleted as a Process.
		if (object instanceof ProcessMediationObject) {
			ProcessMediationObject pmo = (ProcessMediationObject)object;
			
			Delete delete = new Delete();
			ReactorObjectId rid = new ReactorObjectId(pmo.getId());
			delete.setId(rid);
			delete.setType(pmo.getClass());
			
			Reactor.request(delete, getContext());
		}
	}
	
  /**
   * Synchronized with the snapshot and clear methods on this instance; the HashSet keeps an object
   * that is queued twice only once.
   */
  private synchronized void addToRemovedProcessObjects(Object object)
  {
    m_removedProcessObjects.add(object);
  }

  
  /**
   * The copy lets deleteRemovedProcessObjects send its requests without holding this lock.
   */
  private synchronized Object[] getRemovedProcessObjects()
  {
    Object[] objects = m_removedProcessObjects.toArray();
    return objects;
  }

	
  protected synchronized void clearRemovedProcessObjects()
  {
    // Empties this activity's queue and then each descendant's, each under that descendant's own
    // lock.
    m_removedProcessObjects.clear();
    
    ActivityDefinitionImpl[] children = getChildren();
    for (int i = 0, count = children.length; i < count; i++) {
      children[i].clearRemovedProcessObjects();
    }
  }
	
  
  private ActorDefinition addActor(ActorDefinitionImpl actor)
  {
    m_actors.add(actor);
    
    // The ACE is appended to the list returned by getACL, the same list the constructor reads
    // actors from.
    getProcess().getACL().add(actor.getACE());
    
    return actor;
  }

  
  private ActivityDefinitionImpl[] getChildren()
  {
    // The typed copy relies on m_activities holding only ActivityDefinitionImpl instances; any
    // other element would make toArray throw ArrayStoreException.
    return (ActivityDefinitionImpl[])m_activities.toArray(new ActivityDefinitionImpl[0]);
  }

  
  private boolean hasLabel(WorkflowObjectDefinitionBase objDef, String label)
    throws WorkflowException
  {
    // Two null labels match, and otherwise equals decides. For example, a null label matches a
    // definition whose label is null, while "a" does not match "A". A null definition never
    // matches.
    if (objDef != null) {
      String labelAlt = objDef.getLabel();
      
      return (label == labelAlt 
           || (label != null && label.equals(labelAlt)));
    }
    
    return false;
  }
	
	
  static {
    // Registers this class's identifier string with ClassVersionCache once, when the class is
    // loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/design/ActivityDefinitionImpl.java#32 $");
  }

  /**
   * One definition list per kind of child object, filled by the constructor from the process and
   * written back or gathered later; the casts elsewhere assume each list holds only its matching
   * Impl type.
   */
  private ArrayList m_operands = new ArrayList();
  private ArrayList m_statuses = new ArrayList();
  private ArrayList m_activities = new ArrayList();
  private ArrayList m_actors = new ArrayList();
  private ArrayList m_policies = new ArrayList();
  private ArrayList m_startRules = new ArrayList();
  private ArrayList m_changeRules = new ArrayList();
  /**
   * Holds absolute, relative and repeating timer definitions together; the typed getters filter
   * them by instanceof.
   */
  private ArrayList m_timers = new ArrayList();
  
  /**
   * Context used for Delete requests and for re-matching lists in setProcess; addActivity also
   * passes it on to new children.
   */
  protected Context m_context;

	//
	// Objects removed from this activity that are still to be deleted
  // from the Reactor
  //
  private HashSet m_removedProcessObjects = new HashSet();
  /**
   * Root of the tree; removeActivity needs it set, which setRootProcess does, and addActivity also
   * sets it on each new child.
   */
  private ProcessDefinitionImpl m_rootProcess;

}
