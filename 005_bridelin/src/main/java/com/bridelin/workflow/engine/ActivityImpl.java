/*
 * Wraps one process-engine Process as a workflow Activity and builds wrapper lists for its
 * operands, statuses, current statuses, subactivities, policies, rules and timers the first time
 * each is asked for, caching each list behind its own initialized flag. Reads either send a
 * QueryGeneral or resolve ids with Reactor.dereference when the process holds only ids. Writes
 * change the held Process or send AddStatus, RemoveStatus, Start, Stop or SetObjects requests
 * through Reactor.request. After a write, refresh fetches the process again and swaps the new
 * engine objects into only the caches already loaded, recursing into loaded children. The root and
 * parent references are shared: setRootProcess pushes the root down into loaded children, and
 * getParent and getRootProcess each fill in the other when the parent is the root.
 */
package com.bridelin.workflow.engine;

import com.oakgrovesystems.reactor.ReactorObjectId;
import com.oakgrovesystems.reactor.ReactorObjects;
import com.oakgrovesystems.reactor.processMediation.ACE;
import com.oakgrovesystems.reactor.processMediation.Process;
import com.oakgrovesystems.reactor.processMediation.ProcessChangeCondition;
import com.oakgrovesystems.reactor.processMediation.ProcessPrecondition;
import com.oakgrovesystems.reactor.processMediation.TimerSpec;
import com.oakgrovesystems.reactor.requests.AddStatus;
import com.oakgrovesystems.reactor.requests.QueryGeneral;
import com.oakgrovesystems.reactor.requests.RemoveStatus;
import com.oakgrovesystems.reactor.requests.SetObjects;
import com.oakgrovesystems.reactor.requests.Start;
import com.oakgrovesystems.reactor.requests.Stop;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.Reactor;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Actor;
import com.bridelin.workflow.api.engine.Operand;
import com.bridelin.workflow.api.engine.Policy;
import com.bridelin.workflow.api.engine.Status;
import com.bridelin.workflow.api.engine.Timer;
import com.bridelin.workflow.api.engine.rules.ChangeRule;
import com.bridelin.workflow.api.engine.rules.StartRule;
import com.bridelin.workflow.engine.rules.ChangeRuleImpl;
import com.bridelin.workflow.engine.rules.StartRuleImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @see           com.bridelin.workflow.api.engine.Activity
 */
public class ActivityImpl extends ProcessObjectImpl implements Activity
{

  /* ###################### Static Methods ########################### */

  public static ActivityImpl constructActivityImpl(Process p_reactorProcess, Context p_context)
    throws WorkflowException
  {
    // A process with no parent id is the root and is wrapped as the ProcessImpl subclass; any
    // other process is a plain ActivityImpl. Casts of getParent and getRootProcess results to
    // ProcessImpl elsewhere in this class rely on this choice.
    if (p_reactorProcess.getParent() == null)
      // root process
      return new ProcessImpl(p_reactorProcess,p_context);
    else
      return new ActivityImpl(p_reactorProcess,p_context);
  }

  
  /* ###################### Constructor Methods ########################### */

  protected ActivityImpl( Process p_reactorProcess,Context p_context )
  {
    // The superclass keeps the engine object as m_pmo, which getProcess, getId and the lookup
    // methods read back.
    super(p_reactorProcess,p_context);

    // populate with the current ACEs
    Iterator l_it = p_reactorProcess.getACL().iterator();
    // Actors are built here from the ACL in iterator order, one ActorImpl per ACE, rather than
    // lazily, so getActors needs no initialized flag.
    while (l_it.hasNext())
    {
      ACE l_ace = (ACE) l_it.next();
      m_actors.add(new ActorImpl(l_ace));
    }

  }
  

  /**
   * The cast holds because every constructor here hands a Process to the superclass, and refresh
   * replaces it only with another Process.
   */
  protected Process getProcess()
  {
    return (Process)m_pmo;
  }

  /**
   * Setting the flag here also stops getRootProcess from dereferencing the root again later.
   */
  protected void setRootProcess(ProcessImpl p_rootProcess)
  {
    m_rootProcess = p_rootProcess;
    m_rootProcessInitialized = true;

    // Only children already loaded into m_activities are updated recursively. Children loaded
    // later receive the root through the three-argument constructor, because getActivities checks
    // m_rootProcessInitialized.
    int i=0;
    while (i < m_activities.size())
    {
      ((ActivityImpl) m_activities.get(i)).setRootProcess(p_rootProcess);
      i++;
    }
  }

  /* ###################### Activity Methods ########################### */

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getOperand(String)
   */

  public Operand getOperand( String p_label )
    throws WorkflowException
  {
    // Does a linear scan of the operand wrappers and returns the first whose label equals p_label.
    // A null label, a null operand array or no match gives null. The first call may trigger the
    // QueryGeneral in getOperands.
    Operand l_op = null;
    if (p_label != null)
    {
      Operand[] l_operands = getOperands();
      if (l_operands != null)
      {
        int l_count = l_operands.length;
        Operand l_test = null;
        for (int i=0; i<l_count && l_op==null; i++)
        {
          l_test = l_operands[i];
          if (l_test != null && p_label.equals(l_test.getLabel()))
            l_op = l_test;
        }
      }
    }
    return l_op;
  }

  public void refreshOperands() throws WorkflowException
  {
    // Clearing the flag before calling getOperands forces a new query instead of returning the
    // cached array. The stale wrappers are dropped by the clear inside getOperands.
    m_operandsInitialized = false;
    getOperands();
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getOperands()
   */

  public Operand[] getOperands()
    throws WorkflowException
  {
    // The query is keyed on this process's id. Only response objects that are engine Operands are
    // wrapped, each with this activity as owner; any other object type in the response is skipped.
    if (!m_operandsInitialized)
    {
      // get the operands using query general
      QueryGeneral query = new QueryGeneral();
      query.setDepth(0);
      query.setIncludeOperands(true);
      query.setProcessId(new ReactorObjectId(getId()));
      query.setPopulationSpec(32);
      ReactorObjects response = Reactor.request(query,getContext());

      // The clear is needed because refreshOperands resets the flag while the list still holds the
      // old wrappers; without it, every refresh would append duplicates.
      m_operands.clear(); // reset list
      Iterator l_iter = response.getObjects().iterator();
      while (l_iter.hasNext())
      {
        Object l_obj = l_iter.next();
        if (l_obj instanceof com.oakgrovesystems.reactor.processMediation.Operand)
        {
          OperandImpl l_opImpl = new OperandImpl((com.oakgrovesystems.reactor.processMediation.Operand)l_obj,this);
          m_operands.add(l_opImpl);
        }
      }

      m_operandsInitialized = true;
    }

    // Passing an OperandImpl[0] makes toArray return an OperandImpl[], so the cast succeeds.
    // Callers get a new array each time, so changing it does not alter the cache.
    return (OperandImpl[]) m_operands.toArray(new OperandImpl[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getStatuses()
   */

  public Status[] getStatuses()
    throws WorkflowException
  {
    // Follows the same pattern as getOperands, but keeps only engine Status objects and wraps each
    // with the security context alone, not with this activity.
    if (!m_statusesInitialized)
    {
      // get the statuses using query general
      QueryGeneral query = new QueryGeneral();
      query.setDepth(0);
      query.setIncludeStatuses(true);
      query.setProcessId(new ReactorObjectId(getId()));
      query.setPopulationSpec(128);
      ReactorObjects response = Reactor.request(query,getContext());

      // As in getOperands, the list is emptied before refilling so a reload does not duplicate
      // entries.
      m_statuses.clear(); // reset list
      Iterator l_iter = response.getObjects().iterator();
      while (l_iter.hasNext())
      {
        Object l_obj = l_iter.next();
        if (l_obj instanceof com.oakgrovesystems.reactor.processMediation.Status)
        {
          StatusImpl l_stImpl = new StatusImpl((com.oakgrovesystems.reactor.processMediation.Status)l_obj,getContext());
          m_statuses.add(l_stImpl);
        }
      }

      m_statusesInitialized = true;
    }

    return (StatusImpl[]) m_statuses.toArray(new StatusImpl[0]);

  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#getCurrentStatuses()
   */

  public Status[] getCurrentStatuses()
    throws WorkflowException
  {
    if (!m_currentStatusesInitialized)
    {
      // The process may hold each current status either as a full Status object or as a
      // ReactorObjectId. Ids are resolved one at a time with Reactor.dereference; any other
      // element type aborts the load with a WorkflowException.
      Iterator l_it = getProcess().getCurrentStatuses().iterator();
      while (l_it.hasNext())
      {
        Object l_status = l_it.next();
        if (l_status instanceof com.oakgrovesystems.reactor.processMediation.Status)
        {
          m_currentStatuses.add(
            new StatusImpl(
              (com.oakgrovesystems.reactor.processMediation.Status)l_status,
              getContext()
            )
          );
        }
        else if (l_status instanceof ReactorObjectId)
        {
          ReactorObjectId l_currentStatusId = (ReactorObjectId)l_status;
          com.oakgrovesystems.reactor.processMediation.Status l_reactorCurrentStatus =
            (com.oakgrovesystems.reactor.processMediation.Status)
                Reactor.dereference(
                    l_currentStatusId,
                    com.oakgrovesystems.reactor.processMediation.Status.class,
                    getContext()
                );
          m_currentStatuses.add(
              new StatusImpl(l_reactorCurrentStatus,getContext())
          );
        }
        else
          throw new WorkflowException("Unrecognized current status");
      }
      m_currentStatusesInitialized=true;
    }

    // Callers get a copy of the cached list as an array. The list is the one that
    // removeCurrentStatus and setCurrentStatuses consult and edit.
    return (StatusImpl[]) m_currentStatuses.toArray(new StatusImpl[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#addCurrentStatus(Status)
   */

  public void addCurrentStatus( Status p_status )
    throws WorkflowException
  {
    // p_status must be a StatusImpl, because its engine id is read through the cast. The local
    // list is not edited here; the engine applies the change and the refreshes below reload it.
    AddStatus l_addStatusRequest = new AddStatus();
    l_addStatusRequest.setProcessId(new ReactorObjectId(getProcess().getId()));
    l_addStatusRequest.setStatusId(new ReactorObjectId(((StatusImpl)p_status).getStatus().getId()));
    Reactor.request(l_addStatusRequest,getContext());

    // Since we just changed attributes on external objects
    // we should refresh the root process to make sure we have
    // the latest.
    ((ProcessImpl)getRootProcess()).refresh();
    // The root was refreshed first, but this wrapper need not be among the root's loaded children,
    // so it is refreshed on its own as well, updating any of its caches already loaded.
    refresh();

    return;
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#removeCurrentStatus(Status)
   */

  public void removeCurrentStatus( Status p_status )
    throws WorkflowException
  {
    // Loads the current statuses first so that the contains check has data. Membership is decided
    // by the list's contains, and so by the StatusImpl wrappers' equality.
    getCurrentStatuses();
    if (!m_currentStatuses.contains(p_status))
    {
      throw new WorkflowException(p_status + " is not a current status");
    }
    RemoveStatus l_removeStatusRequest = new RemoveStatus();
    l_removeStatusRequest.setProcessId(new ReactorObjectId(getProcess().getId()));
    l_removeStatusRequest.setStatusId(new ReactorObjectId(((StatusImpl)p_status).getStatus().getId()));
    Reactor.request(l_removeStatusRequest,getContext());

    // Since we just changed attributes on external objects
    // we should refresh the root process to make sure we have
    // the latest.
    ((ProcessImpl)getRootProcess()).refresh();
    refresh();

    return;
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#setCurrentStatuses(Status[])
   */

  public void setCurrentStatuses( Status[] p_statuses )
    throws WorkflowException
  {
    // Merges the requested set into the cached list while keeping existing wrappers. For example,
    // with current [A,B] and requested [B,C], retainAll leaves [B], removeAll reduces the request
    // copy to [C], and addAll gives [B,C].
    getCurrentStatuses();

    List l_statuses = new ArrayList(java.util.Arrays.asList(p_statuses));
    m_currentStatuses.retainAll(l_statuses);
    l_statuses.removeAll(m_currentStatuses);
    m_currentStatuses.addAll(l_statuses);

    // set the reactor objects
    Set l_newReactorCurrentStatuses = new HashSet();
    for (int i=0;i<m_currentStatuses.size();i++)
      l_newReactorCurrentStatuses.add(new ReactorObjectId(((StatusImpl)m_currentStatuses.get(i)).getStatus().getId()));
    // Unlike addCurrentStatus and removeCurrentStatus, this edits the held Process in place and
    // saves the whole object with SetObjects rather than sending per-status requests.
    getProcess().setCurrentStatuses(l_newReactorCurrentStatuses);
    SetObjects l_setObjectRequest = new SetObjects();
    l_setObjectRequest.addObjectToUpdate(getProcess());
    Reactor.request(l_setObjectRequest,getContext());

    // Since we just changed attributes on external objects
    // we should refresh the root process to make sure we have
    // the latest.
    ((ProcessImpl)getRootProcess()).refresh();
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#addUserActor(String,String)
   */

  public Actor addUserActor( String p_userID, String p_role )
    throws WorkflowException
  {
    // The first ActorImpl argument is the only difference between the user, group and ability
    // variants. addActor(String,String) passes the same value as addUserActor.
    return addActor(new ActorImpl(0,p_userID,p_role));
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#addGroupActor(String,String)
   */

  public Actor addGroupActor( String p_groupID, String p_role )
    throws WorkflowException
  {
    return addActor(new ActorImpl(1,p_groupID,p_role));
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#addAbilityActor(String,String)
   */

  public Actor addAbilityActor( String p_abilityID, String p_role )
    throws WorkflowException
  {
    return addActor(new ActorImpl(2,p_abilityID,p_role));
  }

  public Actor addActor( String p_principalID, String p_role )
    throws WorkflowException
  {
    return addActor(new ActorImpl(0,p_principalID,p_role));
  }

  /**
   * The actor must already be in m_actors, and membership is decided by the wrappers' equality.
   * Its ACE is taken out of the held process's ACL, and the whole process is then saved with
   * SetObjects.
   */
  public void removeActor( Actor p_actor )
    throws WorkflowException
  {
    if (!m_actors.contains(p_actor))
    {
      throw new WorkflowException(p_actor + " is not an actor");
    }
    m_actors.remove(p_actor);
    getProcess().getACL().remove(((ActorImpl)p_actor).getACE());
    SetObjects l_setObjectRequest = new SetObjects();
    l_setObjectRequest.addObjectToUpdate(getProcess());
    Reactor.request(l_setObjectRequest,getContext());
  }

  /* ###################### Process Subtree Methods ########################### */

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getActivity(String)
   */
  public Activity getActivity( String p_label )
    throws WorkflowException
  {
    // Searches only this activity's direct children by label and returns the first match. It
    // returns null for a null label or when no child has that label.
    Activity l_result = null;
    if (p_label != null)
    {
      Activity[] l_activities = getActivities();
      if (l_activities != null)
      {
        Activity l_test = null;
        int l_count = l_activities.length;
        for (int i=0; i<l_count && l_result==null; i++)
        {
          l_test = l_activities[i];
          if (l_test != null && p_label.equals(l_test.getLabel()))
            l_result = l_test;
        }
      }
    }
    return l_result;
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getActivities()
   */

  public Activity[] getActivities()
    throws WorkflowException
  {
    // Subprocess entries may be full Process objects or ids; ids are dereferenced. Each child is
    // given this activity as its parent. When the root is already known it is passed down as well,
    // so the child never has to look the root up itself.
    if (!m_activitiesInitialized)
    {
      com.oakgrovesystems.reactor.processMediation.Process l_reactorProcess = null;
      Object l_activity = null;
      Iterator l_it = getProcess().getSubprocesses().iterator();
      while (l_it.hasNext())
      {
        l_activity = l_it.next();
        if (l_activity instanceof com.oakgrovesystems.reactor.processMediation.Process)
        {
          if (m_rootProcessInitialized)
            m_activities.add(new ActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)l_activity,this,m_rootProcess));
          else
            m_activities.add(new ActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)l_activity,this));
        }
        else if (l_activity instanceof ReactorObjectId)
        {
          ReactorObjectId l_processId = (ReactorObjectId)l_activity;
          l_reactorProcess = (com.oakgrovesystems.reactor.processMediation.Process)
                  Reactor.dereference(
                      l_processId,
                      com.oakgrovesystems.reactor.processMediation.Process.class,
                      getContext()
                  );
          if (m_rootProcessInitialized)
            m_activities.add(new ActivityImpl(l_reactorProcess,this,m_rootProcess));
          else
            m_activities.add(new ActivityImpl(l_reactorProcess,this));
        }
        else
          throw new WorkflowException("Unrecognized activity");
      }
      m_activitiesInitialized = true;
    }

    return (ActivityImpl[]) m_activities.toArray(new ActivityImpl[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getActivitiesForDisplay()
   */

  public Activity[] getActivitiesForDisplay()
    throws WorkflowException
  {
    // Matches getActivities except that the dereference call passes an extra integer argument.
    // Both methods share m_activities and m_activitiesInitialized, so whichever runs first fills
    // the cache and the other then returns that same cache unchanged.
    if (!m_activitiesInitialized)
    {
      com.oakgrovesystems.reactor.processMediation.Process l_reactorProcess = null;
      Object l_activity = null;
      Iterator l_it = getProcess().getSubprocesses().iterator();
      while (l_it.hasNext())
      {
        l_activity = l_it.next();
        if (l_activity instanceof com.oakgrovesystems.reactor.processMediation.Process)
        {
          if (m_rootProcessInitialized)
            m_activities.add(new ActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)l_activity,this,m_rootProcess));
          else
            m_activities.add(new ActivityImpl((com.oakgrovesystems.reactor.processMediation.Process)l_activity,this));
        }
        else if (l_activity instanceof ReactorObjectId)
        {
          ReactorObjectId l_processId = (ReactorObjectId)l_activity;
          l_reactorProcess = (com.oakgrovesystems.reactor.processMediation.Process)
                  Reactor.dereference(
                      l_processId,
                      com.oakgrovesystems.reactor.processMediation.Process.class,
                      getContext(),
                      162
                  );
          if (m_rootProcessInitialized)
            m_activities.add(new ActivityImpl(l_reactorProcess,this,m_rootProcess));
          else
            m_activities.add(new ActivityImpl(l_reactorProcess,this));
        }
        else
          throw new WorkflowException("Unrecognized activity");
      }
      m_activitiesInitialized = true;
    }

    return (ActivityImpl[]) m_activities.toArray(new ActivityImpl[0]);
  }

  /* ###################### Workflow Administration Methods ########################### */

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getActors()
   */
  public Actor[] getActors()
  {
    // Returns a snapshot of the actors loaded from the ACL and edited by addActor and removeActor.
    return (ActorImpl[]) m_actors.toArray(new ActorImpl[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getPolicies()
   */

  public Policy[] getPolicies()
    throws WorkflowException
  {
    // Policies may be held as full Policy objects or as ids; ids are dereferenced one at a time.
    // Any other element type aborts with a WorkflowException.
    if (!m_policiesInitialized)
    {
      com.oakgrovesystems.reactor.processMediation.Policy l_reactorPolicy = null;
      Object l_policy = null;
      Iterator l_it = getProcess().getPolicies().iterator();
      while (l_it.hasNext())
      {
        l_policy = l_it.next();
        if (l_policy instanceof com.oakgrovesystems.reactor.processMediation.Policy)
          m_policies.add(new PolicyImpl((com.oakgrovesystems.reactor.processMediation.Policy)l_policy,getContext()));
        else if (l_policy instanceof ReactorObjectId)
        {
          ReactorObjectId l_policyId = (ReactorObjectId)l_policy;
          l_reactorPolicy = (com.oakgrovesystems.reactor.processMediation.Policy)
                  Reactor.dereference(
                      l_policyId,
                      com.oakgrovesystems.reactor.processMediation.Policy.class,
                      getContext()
                  );
          m_policies.add(new PolicyImpl(l_reactorPolicy,getContext()));
        }
        else
          throw new WorkflowException("Unrecognized policy");
      }
      m_policiesInitialized = true;
    }

    return (PolicyImpl[]) m_policies.toArray(new PolicyImpl[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getState()
   */

  public int getState( )
  {
    // Reads the state of the held process as of construction or the last refresh; no engine
    // request is made here.
    return getProcess().getState();
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getParent()
   */

  public Activity getParent( )
    throws WorkflowException
  {
    // A null parent id marks this as the root, so the null result is cached with the flag set.
    // Otherwise the parent is dereferenced and wrapped by constructActivityImpl, which turns a
    // root parent into a ProcessImpl.
    if (!m_parentInitialized)
    {
      ReactorObjectId l_parentId = ((Process)m_pmo).getParent();
      if (l_parentId == null)
        m_parent = null;
      else
      {
        com.oakgrovesystems.reactor.processMediation.Process l_reactorParentProcess =
          (com.oakgrovesystems.reactor.processMediation.Process) Reactor.dereference( l_parentId, com.oakgrovesystems.reactor.processMediation.Process.class, getContext() );
        m_parent = constructActivityImpl(l_reactorParentProcess,getContext());
        // When the parent turns out to be the root and no root is cached yet, the parent is reused
        // as the root, which saves getRootProcess a second dereference.
        if (!m_rootProcessInitialized && m_parent instanceof ProcessImpl && l_reactorParentProcess.getParent()==null)
          // set root process to parent
          setRootProcess((ProcessImpl)m_parent);
      }

      m_parentInitialized = true;
    }

    return m_parent;
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getStartTimestamp()
   */

  public Timestamp getStartTimestamp( )
  {
    // A missing start date gives null; otherwise the milliseconds are copied into a new Timestamp.
    Date l_date = getProcess().getStartDateObj();
    return l_date==null ? null : new Timestamp(getProcess().getStartDateObj().getTime());
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#getStopTimestamp()
   */

  public Timestamp getStopTimestamp( )
  {
    Date l_date = getProcess().getEndDateObj();
    // An end date at epoch 0 counts as not stopped and gives null, matching the value that
    // resetEndDate writes.
    return (l_date==null) ? null : ((l_date.getTime() == 0) ? null : new Timestamp(getProcess().getEndDateObj().getTime()));
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#getStartRules()
   */

  public StartRule[] getStartRules( )
    throws WorkflowException
  {
    // Each precondition is wrapped together with the root process. The first call may therefore
    // dereference the root through getRootProcess. Every element is assumed to be a
    // ProcessPrecondition.
    if (!m_startRulesInitialized)
    {
      Iterator l_it = getProcess().getPreconditions().iterator();
      while (l_it.hasNext())
      {
        m_startRules.add(new StartRuleImpl((ProcessPrecondition)l_it.next(),(ProcessImpl)getRootProcess()));
      }
      m_startRulesInitialized = true;
    }

    return (StartRule[]) m_startRules.toArray(new StartRule[0]);
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getChangeRules()
   */

  public ChangeRule[] getChangeRules( )
    throws WorkflowException
  {
    // Follows the same lazy pattern as getStartRules, over change conditions, with each wrapped
    // together with the root process.
    if (!m_changeRulesInitialized)
    {
      Iterator l_it = getProcess().getChangeConditions().iterator();
      while (l_it.hasNext())
      {
        m_changeRules.add(new ChangeRuleImpl((ProcessChangeCondition)l_it.next(),(ProcessImpl)getRootProcess()));
      }
      m_changeRulesInitialized = true;
    }

    return (ChangeRule[]) m_changeRules.toArray(new ChangeRule[0]);
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#getRootProcess()
   */

  public com.bridelin.workflow.api.engine.Process getRootProcess( )
    throws WorkflowException
  {
    // The root is fetched by the root id held on m_pmo and wrapped directly as a new ProcessImpl.
    // setRootProcess then pushes it into any children already loaded.
    if (!m_rootProcessInitialized)
    {
      Process l_reactorRootProcess =
        (Process) Reactor.dereference( m_pmo.getRootProcessId(), com.oakgrovesystems.reactor.processMediation.Process.class, getContext() );
      ProcessImpl l_process = new ProcessImpl(l_reactorRootProcess,getContext());
      setRootProcess(l_process);

      // This mirrors getParent: when the direct parent is the root, the fetched root is cached as
      // the parent too, so getParent needs no further lookup.
      if (!m_parentInitialized && ((Process)m_pmo).getParent().getId().equals(l_reactorRootProcess.getId()))
      {
        // Set the parent
        m_parent = l_process;
        m_parentInitialized = true;
      }
    }

    return m_rootProcess;
  }

  /**
   * @see com.bridelin.workflow.api.engine.Activity#getRootProcessForDisplay()
   */

  public com.bridelin.workflow.api.engine.Process getRootProcessForDisplay( )
    throws WorkflowException
  {
    // Matches getRootProcess except for the extra integer passed to dereference. Both share
    // m_rootProcessInitialized, so whichever runs first decides the cached root.
    if (!m_rootProcessInitialized)
    {
      Process l_reactorRootProcess =
        (Process) Reactor.dereference( m_pmo.getRootProcessId(), com.oakgrovesystems.reactor.processMediation.Process.class, getContext(), 
            163);
      ProcessImpl l_process = new ProcessImpl(l_reactorRootProcess,getContext());
      setRootProcess(l_process);

      if (!m_parentInitialized && ((Process)m_pmo).getParent().getId().equals(l_reactorRootProcess.getId()))
      {
        // Set the parent
        m_parent = l_process;
        m_parentInitialized = true;
      }
    }

    return m_rootProcess;
  }


  /**
   * @see com.bridelin.workflow.api.engine.Activity#getId()
   */

  public String getId()
  {
    // The id comes from the held engine object, which refresh may replace.
    return m_pmo.getId();
  }

  /* ###################### Scheduling Methods ########################### */

   /**
   * @see com.bridelin.workflow.api.engine.Activity#getTimers()
   */
  public Timer[] getTimers()
    throws WorkflowException
  {
    // Each TimerSpec is classified in order. A schedule date makes an absolute timer, and it wins
    // even if an expression is also set. Otherwise an expression starting with "+" makes a
    // relative timer, which is given this activity so it can call back into updateTimerSpec. Any
    // other expression makes a repeating timer, and a spec with neither field throws.
    if (!m_timersInitialized)
    {
      Process l_process = getProcess();
      Iterator l_it = l_process.getTimers().iterator();
      while (l_it.hasNext())
      {
        TimerSpec l_ts = (TimerSpec)l_it.next();
        Date l_scheduleDate = l_ts.getScheduleDate();
        String l_scheduleExpression = l_ts.getScheduleExpression();
        if (l_scheduleDate != null)
          m_timers.add(new AbsoluteTimerImpl(l_ts));
        else if (l_scheduleExpression != null)
        {
          if (l_scheduleExpression.startsWith("+"))
            m_timers.add(new RelativeTimerImpl(this,l_ts));
          else
            m_timers.add(new RepeatingTimerImpl(l_ts));
        }
        else
          throw new WorkflowException("Unable to parse timer " + l_ts.toString());
      }
      m_timersInitialized = true;
    }

    return (Timer[]) m_timers.toArray(new Timer[0]);
  }

  /**
   * Replaces the stored timer spec matching p_spec with the spec of the given
   * relative timer and saves the process.
   */
  void updateTimerSpec(TimerSpec p_spec, RelativeTimerImpl p_timer)
    throws WorkflowException
  {
    // Does nothing when either argument is null. Otherwise it scans from the last index down and
    // replaces the first spec found that is sameAs p_spec.
    if (p_spec == null || p_timer == null)
      return;
    Process l_reactorProcess = getProcess();
    List l_timerSpecs = l_reactorProcess.getTimers();
    int n = l_timerSpecs.size();
    // Tracing the loop: with three specs and a match at index 1, n takes 2, then 1, and breaks
    // with n=1. With no match, n takes 2, 1, 0 and ends at -1, which triggers the exception below.
    while (--n >= 0)
    {
      if (p_spec.sameAs((TimerSpec)l_timerSpecs.get(n)))
      {
        l_timerSpecs.set(n, p_timer.getTimerSpec(l_reactorProcess.getId()));
        break;
      }
    }
    if (n < 0)
    {
      throw new WorkflowException("Did not find existing timer spec: "+p_spec);
    }
    // The list was edited in place, so it is set back on the process and the whole process is
    // saved with SetObjects.
    getProcess().setTimers(l_timerSpecs);
    SetObjects l_setObjectRequest = new SetObjects();
    l_setObjectRequest.addObjectToUpdate(getProcess());
    Reactor.request(l_setObjectRequest,getContext());

  }


  /* ######################## Lookup Methods ########################## */

  /**
   * Finds the status implementation whose id equals the given id.
   */
  public StatusImpl findStatusImpl(String p_id) throws WorkflowException
  {
    // Searches depth-first: first this activity's statuses, loading them by query if needed, then
    // each child in order, recursing. The first match wins, and null means no activity in the
    // subtree holds that id. Side effect: every subtree node visited ends up with its activities
    // and statuses loaded.
    getStatuses();
    StatusImpl l_return = null;
    for (int i=0;i<m_statuses.size();i++)
      if (((StatusImpl)m_statuses.get(i)).m_pmo.getId().equals(p_id))
      {
        l_return = (StatusImpl)m_statuses.get(i);
        break;
      }
    if (l_return == null)
    {
      getActivities();
      for (int i=0;i<m_activities.size() && l_return == null;i++)
        l_return = ((ActivityImpl)m_activities.get(i)).findStatusImpl(p_id);
    }
    return l_return;
  }
  
  /**
   * Checks this activity first, then its children depth-first, loading each level's subprocesses
   * as it goes. It returns null when no activity in the subtree has p_id.
   */
  public ActivityImpl findActivityImpl(String p_id) throws WorkflowException
  {
    if (m_pmo.getId().equals(p_id))
      return this;
    
    getActivities();
    ActivityImpl l_return = null;
    
    for (int i=0;i<m_activities.size() && l_return == null;i++)
      l_return = ((ActivityImpl)m_activities.get(i)).findActivityImpl(p_id);
    
    return l_return;
  }

  /* ######################## Process Control Methods ########################### */

  public void setDone()
    throws WorkflowException
  {
    // Sends Stop for this process and then refreshes only the root. Unlike stop(), this wrapper's
    // own refresh is not called here.
    Stop l_stop = new Stop();
    l_stop.setProcessId(new ReactorObjectId(getProcess().getId()));
    Reactor.request(l_stop,getContext());

    // Since we just changed attributes on external objects
    // we should refresh the root process to make sure we have
    // the latest.
    ((ProcessImpl)getRootProcess()).refresh();

    return;
  }
  
  public void resetEndDate() throws WorkflowException
  {
    // Writes an epoch-0 end date, which getStopTimestamp reports as null, and saves the process.
    getProcess().setEndDateObj(new Date( 0L ));
    
    SetObjects l_setObjectRequest = new SetObjects();
    l_setObjectRequest.addObjectToUpdate(getProcess());
    Reactor.request(l_setObjectRequest,getContext());
  }
  

  public void stop()
    throws WorkflowException
  {
    // Sends Stop and then refreshes this activity only, not the root.
    Stop l_stop = new Stop();
    l_stop.setProcessId(new ReactorObjectId(getProcess().getId()));
    Reactor.request(l_stop,getContext());
    refresh();

    return;
  }


  public void start()
    throws WorkflowException
  {
    // Sends Start and then refreshes this activity only, not the root.
    Start l_start = new Start();
    l_start.setProcessId(new ReactorObjectId(getProcess().getId()));
    Reactor.request(l_start,getContext());
    refresh();

    return;
  }

  public void refresh()
    throws WorkflowException
  {
    // Fetches a fresh copy of this process by its id and passes it to the overload below.
    ReactorObjectId l_rid = new ReactorObjectId(getProcess().getId());
    refresh((com.oakgrovesystems.reactor.processMediation.Process)
        Reactor.dereference(
            l_rid,
            com.oakgrovesystems.reactor.processMediation.Process.class,
            getContext()
        )
    );
  }

  
  protected void refresh( com.oakgrovesystems.reactor.processMediation.Process p_process )
    throws WorkflowException
  {
    // The new process must be installed first, so that the getProcess calls below read its lists.
    // Only caches already loaded are updated; unloaded ones stay lazy. Actors, timers, rules,
    // parent and root are left as they were.
    setProcessMediationObject(p_process);

    //refresh the cached objects that were already loaded
    if (m_operandsInitialized)
      ProcessObjectImpl.replaceProcessMediationObjects(
          m_operands,
          this,
          Operand.class,
          getProcess().getOperands(),
          com.oakgrovesystems.reactor.processMediation.Operand.class
      );
      
    if (m_statusesInitialized)
      ProcessObjectImpl.replaceProcessMediationObjects(
          m_statuses,
          this,
          Status.class,
          getProcess().getStatuses(),
          com.oakgrovesystems.reactor.processMediation.Status.class
      );

    if (m_currentStatusesInitialized)
      ProcessObjectImpl.replaceProcessMediationObjects(
          m_currentStatuses,
          this,
          Status.class,
          getProcess().getCurrentStatuses(),
          com.oakgrovesystems.reactor.processMediation.Status.class
      );

    if (m_policiesInitialized)
      ProcessObjectImpl.replaceProcessMediationObjects(
          m_policies,
          this,
          Policy.class,
          getProcess().getPolicies(),
          com.oakgrovesystems.reactor.processMediation.Policy.class
      );

    if (m_activitiesInitialized)
    {
      ProcessObjectImpl.replaceProcessMediationObjects(
          m_activities,
          this,
          Activity.class,
          getProcess().getSubprocesses(),
          com.oakgrovesystems.reactor.processMediation.Process.class
      );

      // Each child is then refreshed with the process object it holds after the replacement above,
      // so the refresh reaches every loaded level of the subtree.
      for (int i = 0; i < m_activities.size(); i++)
      {
        ActivityImpl l_activity = (ActivityImpl)m_activities.get(i);
        l_activity.refresh(l_activity.getProcess());
      }
    }
  }

  /**
   * Appends the actor to the local list and its ACE to the held ACL, then saves the process. No
   * duplicate check is made, and the same actor is returned.
   */
  public Actor addActor(ActorImpl p_actor)
    throws WorkflowException
  {
    m_actors.add(p_actor);
    getProcess().getACL().add(p_actor.getACE());
    SetObjects l_setObjectRequest = new SetObjects();
    l_setObjectRequest.addObjectToUpdate(getProcess());
    Reactor.request(l_setObjectRequest,getContext());
    return p_actor;
  }

  /* ##################### Private Constructors ######################## */

  private ActivityImpl( Process p_reactorProcess, ActivityImpl p_parentProcess )
  {
    // The parent is known when the object is built, so getParent never has to dereference it for
    // children created by getActivities.
    this(p_reactorProcess,p_parentProcess.getContext());
    m_parent = p_parentProcess;
    m_parentInitialized = true;
  }

  private ActivityImpl( Process p_reactorProcess, ActivityImpl p_parentProcess, ProcessImpl p_rootProcess )
  {
    // Chains to the parent constructor, then setRootProcess marks the root as known.
    this(p_reactorProcess,p_parentProcess);
    setRootProcess(p_rootProcess);
  }

  /* ############################ Private Data ############################# */

  private ArrayList m_operands = new ArrayList();
  private ArrayList m_statuses = new ArrayList();
  private ArrayList m_currentStatuses = new ArrayList();
  private ArrayList m_activities = new ArrayList();
  /**
   * Filled from the ACL in the constructor and kept in step with it by addActor and removeActor.
   */
  private ArrayList m_actors = new ArrayList();
  private ArrayList m_policies = new ArrayList();
  /**
   * Valid only once m_rootProcessInitialized is true; set either by setRootProcess or by getParent
   * when the parent is the root.
   */
  private ProcessImpl m_rootProcess;
  /**
   * Valid only once m_parentInitialized is true; a root activity caches null here with the flag
   * set.
   */
  private ActivityImpl m_parent;
  private ArrayList m_startRules = new ArrayList();
  private ArrayList m_changeRules = new ArrayList();
  private ArrayList m_timers = new ArrayList();
  

  // flags for whether certain objects are initialized
  private boolean
    m_activitiesInitialized = false,
    m_operandsInitialized = false,
    m_statusesInitialized = false,
    m_currentStatusesInitialized = false,
    m_policiesInitialized = false,
    m_timersInitialized = false,
    m_startRulesInitialized = false,
    m_changeRulesInitialized = false,
    m_rootProcessInitialized = false,
    m_parentInitialized = false;

  /**
   * Registers this class's identifier string with ClassVersionCache when the class is loaded.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/engine/ActivityImpl.java#40 $");
  }
}
