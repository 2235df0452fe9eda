/*
 * Builds the security filter used by workflow and task searches, and adds the search criteria both
 * kinds of search share. getFilterQuery checks the current user and decides whether the implicit
 * filter applies. updateExplicitFilter then adjusts the requested filter type by the user's admin
 * rights, and getQueryFlags turns that type into a QueryFlagSet. A QueryFactory maps the flags
 * onto compound queries it builds in advance: one flag gives its query directly, several are
 * OR-ed, and none gives a query that matches nothing. insertCommonSearchingCriteria works on its
 * own, appending criteria to a subquery the caller supplies.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.docflow.WorkflowManager;
import com.bridelin.workflow.api.graph.data.ActorValue;
import com.bridelin.workflow.api.graph.data.ValueFactory;
import com.bridelin.workflow.api.graph.data.VariableValue;
import com.bridelin.workflow.graph.exe.CompoundProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQuery;
import com.bridelin.workflow.graph.exe.ProcessQueryCriterion;
import com.bridelin.workflow.graph.exe.RuntimeSessionJet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class exists to centralize logic of searching workflows and tasks.
 */
public class SearchingCommon
{

  ///////////////////////

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/SearchingCommon.java#8 $");
  }

  ///////////////////////

  /**
   *
   * This method chooses and constructs a filtering query used by Task and Workflow search methods.
   *
   * @param p_currentUser    Current user is mandatory.
   * @throws WorkflowException if there is no valid current user
   */
  public static CompoundProcessQuery getFilterQuery
  ( WorkflowManager.SpecialSearchingFilter  p_type, UserBase p_currentUser,  boolean p_forTasks,
      String p_initiatorId,  String p_templateOwnerId, ActorValue p_participant,
      RuntimeSessionJet p_session,
      Context p_context )
  throws WorkflowException
  {
    // Both the user and its principal ID must be present, because the ID builds the actor value
    // and feeds every permission check below.
    if (    p_currentUser == null 
        ||  p_currentUser.getPrincipalID() == null )
    {
      throw new WorkflowException( "Cannot search for workflows using without valid current user" );
    }
    
    // Wraps the principal ID as a "USER" actor so it can be compared with the search arguments and
    // placed into query criteria.
    ActorValue l_currentUser = ValueFactory.createActorValue(
        p_currentUser.getPrincipalID(), "USER" );
    
    String l_currentUserId = l_currentUser.getPrincipalID();
    
    // True when the caller already restricts the search to the current user as initiator, template
    // owner or participant; the implicit filter is then not applied. Example: p_initiatorId equals
    // the user's ID, so this is true, updateExplicitFilter receives false and a NO_FILTER request
    // stays NO_FILTER.
    boolean l_doNotUseImplicitFilter 
      =  l_currentUserId != null 
        && (l_currentUserId.equals( p_initiatorId ) || l_currentUserId.equals( p_templateOwnerId ) 
            || p_participant != null && l_currentUserId.equals( p_participant.getPrincipalID() ));
    
    // Must run before getQueryFlags, since the flags are chosen from the adjusted type; for
    // example, an admin asking for FILTER_WORKFLOW_ADMIN ends up with RETURN_ALL.
    p_type = updateExplicitFilter( p_type, l_currentUser, !l_doNotUseImplicitFilter, p_context );
    
    QueryFlagSet l_flags = getQueryFlags( p_type, l_currentUser, p_context );
    
    // A new factory is made for each call, and its constructor builds all the per-flag queries at
    // once for this user and for task or workflow mode.
    QueryFactory l_queryFactory = new QueryFactory( p_session, l_currentUser, p_forTasks );
    
    return l_queryFactory.getQueryFromFlagSet( l_flags );
  }
 
  /**
   *
   * Adds the criteria shared by workflow and task searches to the given query.
   * Null values and negative dates are not used as criteria.
   *
   * @throws WorkflowException
   */
  public static void insertCommonSearchingCriteria
  ( ProcessQuery p_subquery, String p_templateOwnerId, ActorValue p_participant, String p_initiator,
      String p_workflowName, String p_fileEntryId, long p_startDateStartInterval,
      long p_startDateEndInterval, long p_endDateStartInterval, long p_endDateEndInterval )
  throws WorkflowException
  {
    // The flowStatus criterion is always added first, so results must carry that variable even
    // when every other argument is null or negative.
    ProcessQueryCriterion l_crit = p_subquery.addCriterion();
    
    //Require the flow status variable
    l_crit.variableExists( "flowStatus" );
    
    // A fresh criterion is kept ready: each block below fills l_crit and then adds the next one,
    // so the order of the blocks only decides the order of the criteria.
    l_crit = p_subquery.addCriterion();
    
    if ( p_participant != null )
    {
      l_crit.actorSearch( p_participant, true );
      l_crit = p_subquery.addCriterion();
    }
    
    //Search by Template Owner Mode
    if ( p_templateOwnerId != null )
    {
      ActorValue l_owner = ValueFactory.createActorValue( p_templateOwnerId, "USER" );
      // The "templateIdSrch" label is the same one QueryFactory passes to templatePrivilege.
      l_crit.templateOwner( l_owner, "templateIdSrch" );
      l_crit = p_subquery.addCriterion();
    }
    //Search by Initiator mode
    if ( p_initiator != null )
    {
      ActorValue l_initiator = ValueFactory.createActorValue( p_initiator, "USER" );
      // The initiator is matched against the "owner" variable rather than "workflowOwner", which
      // the owner filter query uses.
      l_crit.varValueEquals(
          "owner", new VariableValue[] { l_initiator },
          ProcessQueryCriterion.SEARCH_BY_NAME );
      l_crit = p_subquery.addCriterion();
    }
    
    if ( p_workflowName != null )
    {
      VariableValue l_nameValue = ValueFactory
          .createStringValue( p_workflowName );
      
      l_crit.varValueEquals( "workflowName", new VariableValue[] { l_nameValue },
          ProcessQueryCriterion.SEARCH_BY_NAME );
      l_crit = p_subquery.addCriterion();
    }
    if ( p_fileEntryId != null )
    {
      VariableValue l_fileValue = ValueFactory
          .createStringValue( p_fileEntryId );
      
      l_crit.varValueEquals( "document", new VariableValue[] { l_fileValue },
          ProcessQueryCriterion.SEARCH_BY_NAME );
      l_crit = p_subquery.addCriterion();
    }
    
    //Now Add date criteria.
    if ( p_endDateStartInterval >= 0 || p_endDateEndInterval >= 0 )
    {
      l_crit.endDateBetween(
          ( p_endDateStartInterval >= 0 ) ? new Timestamp( p_endDateStartInterval ) : null,
          ( p_endDateEndInterval >= 0 ) ? new Timestamp( p_endDateEndInterval ) : null );
      l_crit = p_subquery.addCriterion();
    }
    if ( p_startDateStartInterval >= 0 || p_startDateEndInterval >= 0 )
    {
      l_crit.startDateBetween(
          ( p_startDateStartInterval >= 0 ) ? new Timestamp( p_startDateStartInterval ) : null,
          ( p_startDateEndInterval >= 0 ) ? new Timestamp( p_startDateEndInterval ) : null );
      l_crit = p_subquery.addCriterion();
    }
  }
  
  //////////////////////////
  // HELPER PRIVATE METHODS
  //////////////////////////
  
  /**
   * If current user has full admin rights, FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT and
   * FILTER_WORKFLOW_ADMIN are changed to explicit NO_FILTER, so getFilterQuery() will
   * generate a query that does not limit the search at all.
   *
   * Otherwise NO_FILTER is changed to FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT when the
   * implicit filter is to be used.
   *
   * @throws WorkflowException
   */
  private static WorkflowManager.SpecialSearchingFilter updateExplicitFilter
  ( WorkflowManager.SpecialSearchingFilter p_type, ActorValue p_currentUser,
      boolean p_useImplicitFilter, Context p_context )
  throws WorkflowException
  {
    // Non-admins have NO_FILTER changed to the owner/admin/participant filter only when the
    // implicit filter applies; other types pass through unchanged. Admins have the two
    // admin-related types lifted to NO_FILTER, while the participant and owner filters stay as
    // asked.
    if( p_context.getContextWorkflowSecurityManager().canAdminWorkflows( p_currentUser.getPrincipalID(),
                                                                               p_context ) == false )
    {
      if( p_type == WorkflowManager.SpecialSearchingFilter.NO_FILTER
      &&  p_useImplicitFilter )
      {
        p_type = WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT;
      }
    }
    else
    {
      //Current user has full rights.
      if(    p_type == WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT
          || p_type == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_ADMIN )
      {
        p_type = WorkflowManager.SpecialSearchingFilter.NO_FILTER;
      }
    }
    
    return p_type;
  }
  
  
  
  /**
   *  Check the SpecialSearchingFilter type. NO_FILTER type will produce FlagSet with RETURN_ALL
   *  marker. Otherwise removes flags according required security.
   *
   * @throws WorkflowException
   */
  private static QueryFlagSet getQueryFlags
  ( WorkflowManager.SpecialSearchingFilter p_type, ActorValue p_currentUser, Context p_context )
  throws WorkflowException
  {
    // NO_FILTER returns before any permission lookup.
    if( p_type == WorkflowManager.SpecialSearchingFilter.NO_FILTER )
    {
      return new QueryFlagSet( new QueryFlagSet.Flag[]{ QueryFlagSet.Flag.RETURN_ALL } );
    }
    
    // Both permissions are read for every type other than NO_FILTER, though only the admin and
    // combined filters use them.
    boolean l_canUseWorflows = p_context.getContextWorkflowSecurityManager().canUseWorkflows( p_currentUser.getPrincipalID(),
                                                                                              p_context );
    boolean l_canManageTemplates = p_context.getContextWorkflowSecurityManager().canManageTemplates( p_currentUser.getPrincipalID(),
                                                                                                      p_context );    
    
    if( p_type == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_PARTICIPANT )
    {
      return new QueryFlagSet( new QueryFlagSet.Flag[]{ QueryFlagSet.Flag.RETURN_PARTICIPANT } );
    }
    else if( p_type == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_OWNER )
    {
      return new QueryFlagSet( new QueryFlagSet.Flag[]{ QueryFlagSet.Flag.RETURN_WORKFLOW_OWNER } );
    }
    else if( p_type == WorkflowManager.SpecialSearchingFilter.FILTER_WORKFLOW_ADMIN )
    {
      QueryFlagSet l_flags = new QueryFlagSet(
        new QueryFlagSet.Flag[]{ QueryFlagSet.Flag.RETURN_WORKFLOW_OWNER, QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN } );
      
      // Example: a user who can use workflows but not manage templates keeps only
      // RETURN_WORKFLOW_OWNER. A user who cannot use workflows ends with an empty set, which
      // getQueryFromFlagSet answers with the return-nothing query.
      if( l_canManageTemplates == false )
      {
        l_flags.removeFlag( QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN );
      }
      
      if( l_canUseWorflows == false )
      {
        l_flags.removeFlag( QueryFlagSet.Flag.RETURN_WORKFLOW_OWNER );
        l_flags.removeFlag( QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN );
      }
      return l_flags;
    }
    else if( p_type == WorkflowManager.SpecialSearchingFilter.FILTER_ONEOF_OWNER_ADMIN_PARTICIPANT )
    {
      QueryFlagSet l_flags = new QueryFlagSet( 
        new QueryFlagSet.Flag[]
        { 
          QueryFlagSet.Flag.RETURN_PARTICIPANT, 
          QueryFlagSet.Flag.RETURN_WORKFLOW_OWNER, 
          QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN 
        } );
      
      // The participant and owner flags are always kept; template admin needs both permissions.
      // Example: canUse true and canManage false leave {PARTICIPANT, WORKFLOW_OWNER}, which
      // becomes an OR of two queries.
      if( l_canUseWorflows == false || l_canManageTemplates == false )
      {
        l_flags.removeFlag( QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN );
      }
      return l_flags;
    }
    else if( p_type == WorkflowManager.SpecialSearchingFilter.NO_FILTER )
    {
      return new QueryFlagSet( new QueryFlagSet.Flag[]{ QueryFlagSet.Flag.RETURN_ALL } );
    }
    else
    {
      // Any filter type not handled above is rejected instead of defaulting to some set of
      // results.
      throw new WorkflowException( "Unsupported filter " + p_type );
    }
  }

  /**
   * A set of flags backed by a HashSet: adding a flag twice keeps one copy, removing an absent
   * flag does nothing, and the iteration order is not fixed.
   */
  private static class QueryFlagSet
  {
    
    private enum Flag
    {
      RETURN_ALL,
      RETURN_PARTICIPANT,
      RETURN_WORKFLOW_OWNER,
      RETURN_TEMPLATE_ADMIN;
    }
    
    public QueryFlagSet( Flag[] p_flags )
    {
      for( Flag l_flag : p_flags )
        addFlag( l_flag );
    }
    
    public void addFlag( Flag p_flag )
    {
      m_flags.add( p_flag );
    }
    
    public void removeFlag( Flag p_flag )
    {
      m_flags.remove( p_flag );
    }
    
    public boolean isEmpty()
    {
      return m_flags.isEmpty();
    }
    
    public int getSize()
    {
      return m_flags.size();
    }
    
    public Flag[] getAllFlags()
    {
      // The array follows HashSet iteration order, so the order of the OR subqueries built from it
      // can vary between runs.
      return m_flags.toArray( new Flag[m_flags.size()] );
    }
    
    private Set<Flag> m_flags = new HashSet<QueryFlagSet.Flag>();
  }
  
  /**
   * Holds one compound query for each flag plus a return-nothing query, all built by the
   * constructor for one user and one search mode; getQueryFromFlagSet hands out these instances
   * and does not rebuild them.
   */
  private static class QueryFactory
  {
    private RuntimeSessionJet m_session;
    private ActorValue m_currentUser;
    private boolean m_forTasks;
    
    public QueryFactory( RuntimeSessionJet p_session, ActorValue p_currentUser, boolean p_forTasks )
    throws WorkflowException
    {
      m_session = p_session;
      m_currentUser = p_currentUser;
      
      m_forTasks = p_forTasks;
      
      initQueries();
    }
    
    public CompoundProcessQuery getQueryFromFlagSet( QueryFlagSet p_flagSet )
    throws WorkflowException
    {
      // An empty set means the user may see nothing, so the stored return-nothing query is
      // returned instead of an OR with no members.
      if( p_flagSet.isEmpty() )
      {
        return m_returnNothingQuery;
      }
      else
      {
        if( p_flagSet.getSize() == 1 )
        {
          // A single flag returns the stored query itself. Example: {RETURN_PARTICIPANT} returns
          // the participant query, with no wrapping compound query.
          return m_flagQueryMap.get( p_flagSet.getAllFlags()[0] );
        }
        else
        {
          // With two or more flags, a new compound query is created each call and the stored
          // per-flag queries become its OR members.
          CompoundProcessQuery l_complexOrQuery = m_session.createCompoundQuery();
          List<CompoundProcessQuery> l_subqueries = new ArrayList<CompoundProcessQuery>();
          for( QueryFlagSet.Flag l_flag : p_flagSet.getAllFlags() )
          {
            l_subqueries.add( m_flagQueryMap.get( l_flag ) );
          }
          l_complexOrQuery.setOrQuery( l_subqueries );
          
          return l_complexOrQuery;
        }
      }
    }
    
    private void initQueries()
    throws WorkflowException
    {
      // A compound query with no criterion is what RETURN_ALL maps to, so NO_FILTER adds no
      // restriction.
      CompoundProcessQuery l_emptyQuery = m_session.createCompoundQuery();
      m_returnNothingQuery = m_session.createCompoundQuery();
      
      ProcessQuery l_subquery = m_returnNothingQuery.createEmptyProcessQuery();
      // Both bounds are the same Timestamp(10), so only processes whose end date equals that
      // single instant can match.
      l_subquery.addCriterion().endDateBetween( new Timestamp( 10 ), new Timestamp( 10 ) );
      m_returnNothingQuery.setCriterionQuery( l_subquery );
      
      CompoundProcessQuery l_workflowOwnerQuery = m_session.createCompoundQuery();
      ProcessQuery l_subquery1 = l_workflowOwnerQuery.createEmptyProcessQuery();
      // Matches the current user against the "workflowOwner" variable, passing false where
      // insertCommonSearchingCriteria passes SEARCH_BY_NAME.
      l_subquery1.addCriterion().varValueEquals( "workflowOwner", new VariableValue[] { m_currentUser }, false );
      l_workflowOwnerQuery.setCriterionQuery( l_subquery1 );
      // Index 0 is the only criterion just added; in task mode each of the three per-user criteria
      // is marked as a second-level search.
      if( m_forTasks )
        l_subquery1.getCriteria()[0].setSecondLevelSearch();
      
      CompoundProcessQuery l_templateAdminQuery = m_session.createCompoundQuery();
      ProcessQuery l_subquery2 = l_templateAdminQuery.createEmptyProcessQuery();
      // Finds processes whose template grants the current user a privilege, linked by the same
      // "templateIdSrch" label used for template-owner searches.
      l_subquery2.addCriterion().templatePrivilege( m_currentUser, true, "templateIdSrch" );
      l_templateAdminQuery.setCriterionQuery( l_subquery2 );
      if( m_forTasks )
        l_subquery2.getCriteria()[0].setSecondLevelSearch();
      
      CompoundProcessQuery l_participantQuery = m_session.createCompoundQuery();
      ProcessQuery l_subquery3 = l_participantQuery.createEmptyProcessQuery();
      l_subquery3.addCriterion().actorSearch( m_currentUser, true );
      l_participantQuery.setCriterionQuery( l_subquery3 );
      if( m_forTasks )
        l_subquery3.getCriteria()[0].setSecondLevelSearch();
      
      // The map is cleared before the four entries are stored, so each flag maps to exactly one
      // query from this build.
      m_flagQueryMap.clear();
      m_flagQueryMap.put( QueryFlagSet.Flag.RETURN_ALL, l_emptyQuery );
      m_flagQueryMap.put( QueryFlagSet.Flag.RETURN_WORKFLOW_OWNER, l_workflowOwnerQuery );
      m_flagQueryMap.put( QueryFlagSet.Flag.RETURN_TEMPLATE_ADMIN, l_templateAdminQuery );
      m_flagQueryMap.put( QueryFlagSet.Flag.RETURN_PARTICIPANT, l_participantQuery );
    }
    
    /**
     * Has exactly one entry per Flag value after initQueries, so lookups in getQueryFromFlagSet
     * always find a query.
     */
    private Map<QueryFlagSet.Flag, CompoundProcessQuery> m_flagQueryMap
      = new HashMap<QueryFlagSet.Flag, CompoundProcessQuery>();
    
    /**
     * Built in initQueries and returned whenever the flag set is empty.
     */
    private CompoundProcessQuery m_returnNothingQuery;
  }
}
