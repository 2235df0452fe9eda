/*
 * Writes a process definition into database tables, and hands loading and deleting to
 * DefinitionDbLoader and DefinitionDbRemover. storeDefinition works on a new context for the
 * caller's user and takes one integer id for the definition. It then writes long-string defaults,
 * variable definitions, nodes, transitions, timer definitions and finally the definition row,
 * committing after each stage. Maps of name to id, built while nodes and transitions are stored,
 * let later stages refer to rows already written. Each private store helper takes its own id from
 * IdGenerator, finds the SQL class through the context's base connection and runs one insert.
 */
package com.bridelin.workflow.jetengine.tabdefs;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.graph.data.LongStringValue;
import com.bridelin.workflow.api.graph.def.AbsoluteTimerDefinition;
import com.bridelin.workflow.api.graph.def.Node;
import com.bridelin.workflow.api.graph.def.ProcessDefinition;
import com.bridelin.workflow.api.graph.def.RelativeTimerDefinition;
import com.bridelin.workflow.api.graph.def.TaskNode;
import com.bridelin.workflow.api.graph.def.TimerDefinition;
import com.bridelin.workflow.api.graph.def.Transition;
import com.bridelin.workflow.api.graph.def.VariableDefinition;
import com.bridelin.workflow.graph.def.ProcessDefinitionImpl;
import com.bridelin.workflow.jetengine.IdGenerator;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.tabdefs.sql.DefinitionDbStorageSql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no fields; everything one store call needs lives in storeDefinition's local maps.
 */
public class DefinitionDbStorage {

  static {
    // Registers this class's version identifier with ClassVersionCache once, when the class is
    // loaded.
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/tabdefs/DefinitionDbStorage.java#3 $" );
  }

  //----------------------------------------------------------------
  // Public interface.
  //

  public static void
  storeDefinition( ProcessDefinition p_definition,
                   String p_externalId,
                   Context p_context )
    throws JetEngineException {

    // Declared outside the try so the finally block can roll it back; it stays null if dupeContext
    // throws, and the rollback is then skipped.
    Context l_localContext = null;

    try {

      // Maps node name to internal node id. If two nodes share a name, the later put wins, so
      // transitions and timers resolve to the node stored last.
      Map<String,Integer> l_nodeIds = new HashMap<String,Integer>();
      // Keyed by internal id of the source node; each value maps a leaving transition's name to
      // its internal id, so the timer stage can turn a timer's transition name into an id.
      Map<Integer,Map<String,Integer>> l_allLeavingTransitionIds = new HashMap<Integer,Map<String,Integer>>();

      // All writes, commits and the final rollback in this method go through this new context, not
      // through p_context.
      l_localContext = dupeContext( p_context );

      // Taken before any row is written because every child row carries it, although the
      // definition row itself is inserted last.
      int l_definitionId = getNextId();

      // - Store default values of long string variables first.

      Map<String,String> l_multiValueVariableIds = new HashMap<String,String>();

      // The first pass stores only the defaults of long string variables, through VariableStorage.
      // The returned multirow id, not the text, later becomes the variable row's value.
      for ( VariableDefinition l_variableDef : p_definition.getVariableDefinitions() ) {

        // - Store default values of long string variables.

        if ( DbTypes.VariableDefType.LONG_STRING.equals( DbTypes.getVariableDefType( l_variableDef ) ) ) {

          try {

            // A null default adds no map entry, so the second pass writes a null value for that
            // variable.
            if ( l_variableDef.getDefaultValue() != null ) {

              // The cast assumes any LONG_STRING variable's default is a LongStringValue; another
              // type would throw ClassCastException.
              String l_multiValueId = VariableStorage
                .storeNewMultirowStringValue( ( ( LongStringValue )
                                                l_variableDef.getDefaultValue() ).getStringVal(),
                                              l_localContext );

              l_multiValueVariableIds.put( l_variableDef.getName(),
                                           l_multiValueId );

            }

          } catch ( WorkflowException l_wfe ) {

            throw new JetEngineException( l_wfe );

          }

        }

      }

      // - Commit default values of long string variables.

      try {

        // The multirow values are committed before any variable row is written that refers to
        // their ids.
        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

      // - Store variables.

      for ( VariableDefinition l_variableDef : p_definition.getVariableDefinitions() ) {

        // Second pass over the same list, now writing one variable row per definition, long string
        // or not.
        DbTypes.VariableDefType l_type = DbTypes.getVariableDefType( l_variableDef );

        String l_value = null;

        try {

          if ( DbTypes.VariableDefType.LONG_STRING.equals( l_type ) ) {

            // For LONG_STRING the stored value is the multirow id from the first pass, or null
            // when there was no default.
            l_value = l_multiValueVariableIds.get( l_variableDef.getName() );

          } else if ( l_variableDef.getDefaultValue() != null ) {

            // Other types store the default's toString text; with no default the value stays null.
            l_value = l_variableDef.getDefaultValue().toString();

          }

        } catch ( WorkflowException l_wfe ) {

          throw new JetEngineException( l_wfe );

        }

        // The returned variable id is not needed later and is dropped.
        storeVariableDef( l_localContext,
                          l_definitionId,
                          l_variableDef.getName(),
                          l_type.getTypeNumber(),
                          l_value );

      }

      try {

        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

      // - Store nodes.

      List<TaskNode> l_allTaskNodes = new ArrayList<TaskNode>();

      // Task nodes are collected here because the timer stage reads timers only from task nodes.
      for ( Node l_node : p_definition.getNodes() ) {

        String l_name = l_node.getName();

        DbTypes.NodeType l_type = DbTypes.getNodeType( l_node );

        // Non-task nodes are stored with null actor variable, task action and argument.
        String l_actorVariable = null;
        String l_taskAction = null;
        String l_taskActionArgument = null;

        if ( DbTypes.NodeType.TASK.equals( l_type ) ) {

          TaskNode l_taskNode = ( TaskNode ) l_node;

          l_allTaskNodes.add( l_taskNode );

          l_actorVariable = l_taskNode.getActorVariable();
          l_taskAction = l_taskNode.getTaskAction();
          l_taskActionArgument = l_taskNode.getTaskActionArgument();

        }

        int l_id = storeNode( l_localContext,
                              l_definitionId,
                              l_name,
                              l_type.getTypeNumber(),
                              l_actorVariable,
                              l_taskAction,
                              l_taskActionArgument );

        // Transitions and timers find node ids through this map, which is why all nodes are stored
        // and committed first.
        l_nodeIds.put( l_name, l_id );

      }

      try {

        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

      // - Store transitions.

      for ( Node l_node : p_definition.getNodes() ) {

        // Every node was put in the map by the loop above, so this lookup only fails if names
        // repeat inconsistently.
        int l_fromNodeId = l_nodeIds.get( l_node.getName() ).intValue();

        Map<String,Integer> l_transitionIds = new HashMap<String,Integer>();

        for ( Transition l_transition : l_node.getLeavingTransitions() ) {

          String l_name = l_transition.getName();

          // If a transition's target is not among getNodes() by name, get returns null and
          // intValue throws NullPointerException.
          int l_toNodeId = l_nodeIds.get( l_transition.getTo().getName() ).intValue();

          int l_id = storeTransition( l_localContext,
                                      l_definitionId,
                                      l_name,
                                      l_fromNodeId,
                                      l_toNodeId );

          // A repeated transition name on one node overwrites the earlier id in this map, although
          // both rows were inserted.
          l_transitionIds.put( l_name, l_id );

        }

        // Every node gets an entry, even an empty map when it has no leaving transitions, so the
        // lookup in the timer stage finds a map for each task node.
        l_allLeavingTransitionIds.put( l_fromNodeId, l_transitionIds );

      }

      try {

        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

      // - Store timer definitions.

      for ( TaskNode l_taskNode : l_allTaskNodes ) {

        int l_nodeId = l_nodeIds.get( l_taskNode.getName() ).intValue();

        // Timer transition names resolve only among this node's own leaving transitions.
        Map<String,Integer> l_transitionIds = l_allLeavingTransitionIds.get( l_nodeId );

        // Each timer row carries the task node's id and, when the timer names a transition, that
        // transition's id.
        for ( TimerDefinition l_timerDef : l_taskNode.getTimers() ) {

          DbTypes.TimerDefType l_type = DbTypes.getTimerDefType( l_timerDef );

          // An unknown transition name gives a null Integer from get, stored the same as a timer
          // with no transition. For a relative timer with interval 60000 the time column gets
          // 60000; an absolute timer gets the due date's getTime value.
          storeTimerDef( l_localContext,
                         l_definitionId,
                         l_timerDef.getName(),
                         l_type.getTypeNumber(),
                         l_nodeId,
                         l_timerDef.getExecutionUser(),
                         ( l_timerDef.getTransitionName() != null )
                         ? l_transitionIds.get( l_timerDef.getTransitionName() )
                         : null,
                         getTimerDefTime( l_type, l_timerDef ) );

        }

      }

      try {

        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

      // - Store definition row, after the rest of the definition.

      storeNewDefinitionRow( l_localContext,
                             l_definitionId,
                             p_definition.getName(),
                             p_externalId );

      // Until this final commit no definition row exists for the child rows committed in the
      // earlier stages.
      try {

        l_localContext.commitContext();

      } catch ( BridelinException l_ex ) {

        throw new JetEngineException( l_ex );

      }

    } finally {

      // Rollback. If we successfully stored everything, then this
      // will have no effect.

      if ( l_localContext != null ) {

        try {

          // On failure this undoes only the stage in progress; stages committed before it stay in
          // the tables. A BridelinException thrown here replaces any exception already leaving the
          // try block.
          l_localContext.rollbackContext();

        } catch ( BridelinException e ) {

          throw new JetEngineException( e );

        }

      }

    }

  }

  /**
   * Returns whatever DefinitionDbLoader builds for this external id, unchanged.
   */
  public static ProcessDefinitionImpl
  loadDefinition( String p_externalId,
                  Context p_context )
    throws JetEngineException {

    return DefinitionDbLoader.loadDefinition( p_externalId,
                                              p_context );

  }

  /**
   * Returns DefinitionDbRemover's boolean unchanged.
   */
  public static boolean
  deleteDefinition( String p_externalId,
                    Context p_context )
    throws JetEngineException {

    return DefinitionDbRemover.removeDefinition( p_externalId,
                                                 p_context );

  }

  //----------------------------------------------------------------
  // Lower level implementation.
  //

  private static Context
  dupeContext( Context p_context )
    throws JetEngineException {

    // Creates a context for the same user as p_context, passing null as the second argument to
    // ContextFactory.create; a BridelinException is wrapped in JetEngineException.
    try {

      // ** Note: No xid is passed in.

      return ContextFactory.create( p_context.getContextUser(),
                                    null );

    } catch ( BridelinException e ) {

      throw new JetEngineException( e );

    }

  }

  /**
   * Every row kind (definition, variable, node, transition, timer) takes its id from this one
   * IdGenerator source.
   */
  private static int
  getNextId()
    throws JetEngineException {

    return IdGenerator.getNextUniqueInt();

  }

  /**
   * Writes the row holding the definition's name and external id under the internal id taken at
   * the start of storeDefinition.
   */
  private static void
  storeNewDefinitionRow( Context p_context,
                         int p_internalDefinitionId,
                         String p_name,
                         String p_externalId )
    throws JetEngineException {

    JDBCConnection         l_dbcon   = null;
    DefinitionDbStorageSql l_sqlClass = null;

    try {

      // The cast requires the context to be a ContextImpl; any other Context type throws
      // ClassCastException. The SQL class is looked up by this class's name.
      l_dbcon = ( ( ContextImpl ) p_context ).getBaseDBConnection();

      l_sqlClass = ( DefinitionDbStorageSql )
        l_dbcon.sqlClassLookup( DefinitionDbStorage.class.getName() );

    } catch ( BridelinException l_ex ) {

      throw new JetEngineException( l_ex );

    }

    // - Perform operation.

    l_sqlClass.insertNewDefinition( l_dbcon,
                                    p_internalDefinitionId,
                                    p_name,
                                    p_externalId );

  }

  /**
   * Returns the new node id so storeDefinition can record it under the node's name.
   */
  private static int
  storeNode( Context p_context,
             int p_internalDefId,
             String p_name,
             int p_type,
             String p_actorVariable,
             String p_actionClass,
             String p_actionArgument )
    throws JetEngineException {

    JDBCConnection         l_dbcon   = null;
    DefinitionDbStorageSql l_sqlClass = null;

    // The id is taken before the connection lookup, so an id is used up even when the lookup
    // fails.
    int l_internalNodeId = getNextId();

    try {

      l_dbcon = ( ( ContextImpl ) p_context ).getBaseDBConnection();

      l_sqlClass = ( DefinitionDbStorageSql )
        l_dbcon.sqlClassLookup( DefinitionDbStorage.class.getName() );

    } catch ( BridelinException l_ex ) {

      throw new JetEngineException( l_ex );

    }

    // - Perform operation.

    l_sqlClass.insertNode( l_dbcon,
                           l_internalNodeId,
                           p_internalDefId,
                           p_name,
                           p_type,
                           p_actorVariable,
                           p_actionClass,
                           p_actionArgument );

    return l_internalNodeId;

  }

  /**
   * Returns the new transition id, which storeDefinition keys by transition name under the source
   * node.
   */
  private static int
  storeTransition( Context p_context,
                   int p_internalDefId,
                   String p_name,
                   int p_fromNodeId,
                   int p_toNodeId )
    throws JetEngineException {

    JDBCConnection         l_dbcon   = null;
    DefinitionDbStorageSql l_sqlClass = null;

    int l_internalTransitionId = getNextId();

    try {

      l_dbcon = ( ( ContextImpl ) p_context ).getBaseDBConnection();

      l_sqlClass = ( DefinitionDbStorageSql )
        l_dbcon.sqlClassLookup( DefinitionDbStorage.class.getName() );

    } catch ( BridelinException l_ex ) {

      throw new JetEngineException( l_ex );

    }

    // - Perform operation.

    l_sqlClass.insertTransition( l_dbcon,
                                 l_internalTransitionId,
                                 p_internalDefId,
                                 p_name,
                                 p_fromNodeId,
                                 p_toNodeId );

    return l_internalTransitionId;

  }

  /**
   * p_internalTransitionId is an Integer so that null can be passed for a timer without a
   * transition.
   */
  private static int
  storeTimerDef( Context p_context,
                 int p_internalDefId,
                 String p_name,
                 int p_type,
                 int p_internalNodeId,
                 String p_executionUser,
                 Integer p_internalTransitionId,
                 long p_time )
    throws JetEngineException {

    JDBCConnection         l_dbcon   = null;
    DefinitionDbStorageSql l_sqlClass = null;

    int l_internalTimerDefId = getNextId();

    try {

      l_dbcon = ( ( ContextImpl ) p_context ).getBaseDBConnection();

      l_sqlClass = ( DefinitionDbStorageSql )
        l_dbcon.sqlClassLookup( DefinitionDbStorage.class.getName() );

    } catch ( BridelinException l_ex ) {

      throw new JetEngineException( l_ex );

    }

    // - Perform operation.

    l_sqlClass.insertTimerDefinition( l_dbcon,
                                      l_internalTimerDefId,
                                      p_internalDefId,
                                      p_name,
                                      p_type,
                                      p_internalNodeId,
                                      p_executionUser,
                                      p_internalTransitionId,
                                      p_time );

    return l_internalTimerDefId;

  }

  /**
   * Same sequence as the other helpers: take an id, look up the SQL class, insert one variable
   * row. p_value may be null.
   */
  private static int
  storeVariableDef( Context p_context,
                    int p_internalDefId,
                    String p_name,
                    int p_type,
                    String p_value )
    throws JetEngineException {

    JDBCConnection         l_dbcon   = null;
    DefinitionDbStorageSql l_sqlClass = null;

    int l_internalVariableDefId = getNextId();

    try {

      l_dbcon = ( ( ContextImpl ) p_context ).getBaseDBConnection();

      l_sqlClass = ( DefinitionDbStorageSql )
        l_dbcon.sqlClassLookup( DefinitionDbStorage.class.getName() );

    } catch ( BridelinException l_ex ) {

      throw new JetEngineException( l_ex );

    }

    // - Perform operation.

    l_sqlClass.insertVariableDefinition( l_dbcon,
                                         l_internalVariableDefId,
                                         p_internalDefId,
                                         p_name,
                                         p_type,
                                         p_value );

    return l_internalVariableDefId;

  }

  /**
   * Chooses the stored time value by timer type. Any other enum value throws JetEngineException
   * naming the timer.
   */
  private static long
  getTimerDefTime( DbTypes.TimerDefType p_type,
                   TimerDefinition p_timerDef )
    throws JetEngineException {

    switch ( p_type ) {

      case ABSOLUTE:

        // The due date's getTime value is stored as the time column.
        return ( ( AbsoluteTimerDefinition ) p_timerDef ).getDueDate().getTime();

      case RELAVITE:

        // The relative interval is stored as is, with no conversion.
        return ( ( RelativeTimerDefinition ) p_timerDef ).getInterval();

      default:

        throw new JetEngineException( "Unknown timer definition type : " + p_timerDef.getName() );

    }

  }

}
