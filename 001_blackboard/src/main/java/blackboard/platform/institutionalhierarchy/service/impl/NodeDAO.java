package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.security.DomainAdmin;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.EntitlementList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access for the nodes of the institutional hierarchy. Each node refers to its parent; the root
 * has none.
 */
public class NodeDAO extends SimpleDAO<NodeInternal>
{
  public NodeDAO()
  {
    super( NodeInternal.class );
  }

  /**
   * The mapping built from NodeInternal's annotations, usable without a DAO instance.
   */
  public static DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap( NodeInternal.class );
  }

  public NodeInternal loadByBatchUid( String batchUid ) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "batchUid", batchUid );
    // Throws KeyNotFoundException when no node has the batch uid.
    return getDAOSupport().load( query );
  }

  public NodeInternal loadByDomainId( Id domainId ) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "domainId", domainId );
    // Throws KeyNotFoundException when no node owns the domain; loadAdministeredNodes relies on
    // that to skip other domains.
    return getDAOSupport().load( query );
  }

  public List<NodeInternal> loadImmediateChildren( Id nodeId )
  {
    SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
    query.addWhere( "parentId", nodeId );
    return getDAOSupport().loadList( query );
  }

  public boolean hasChildren( Id nodeId )
  {
    return !loadImmediateChildren( nodeId ).isEmpty();
  }

  /**
   * @return all descendants of the node, each level before the next
   */
  public List<NodeInternal> loadAllChildren( Id nodeId )
  {
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    List<Id> level = new ArrayList<Id>();
    level.add( nodeId );
    // Breadth-first, one query per visited node: root A with children B, C and grandchild D under
    // B gives B, C, D. A leaf gives an empty list; the start node is never included.
    while ( !level.isEmpty() )
    {
      List<Id> next = new ArrayList<Id>();
      for ( Id parentId : level )
      {
        for ( NodeInternal child : loadImmediateChildren( parentId ) )
        {
          result.add( child );
          next.add( child.getId() );
        }
      }
      level = next;
    }
    return result;
  }

  /**
   * @return the node and its ancestors, the node first and the root last
   */
  public List<NodeInternal> loadNodeAncestry( Id nodeId ) throws KeyNotFoundException
  {
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    Set<Id> seen = new HashSet<Id>();
    Id current = nodeId;
    // Stops at a parent id that is not a valid pk, which ends the chain at the root, or at an id
    // already seen, so a cycle in parent links cannot loop forever.
    while ( Id.isValidPkId( current ) && seen.add( current ) )
    {
      // Throws KeyNotFoundException if any node on the chain is missing, the starting one
      // included.
      NodeInternal node = loadById( current );
      result.add( node );
      current = node.getParentId();
    }
    return result;
  }

  /**
   * Makes the destination the parent of the source node.
   */
  public void moveNode( Id sourceNodeId, Id destinationNodeId ) throws InstitutionalHierarchyException
  {
    NodeInternal node;
    try
    {
      node = loadById( sourceNodeId );
    }
    catch ( KeyNotFoundException e )
    {
      throw new InstitutionalHierarchyException( e, InstitutionalHierarchyException.ErrorKey.NodeDoesNotExist );
    }
    // Only the parent link is changed and saved here.
    node.setParentId( destinationNodeId );
    persist( node );
  }

  /**
   * @return the nodes whose domain the user administers
   */
  public List<NodeInternal> loadAdministeredNodes( Id userId ) throws PersistenceException
  {
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    // Every domain the user administers is tried as a node's domain.
    for ( DomainAdmin admin : DomainManagerFactory.getInstance().getUserDomainAdmins( userId, true ) )
    {
      try
      {
        result.add( loadByDomainId( admin.getDomainId() ) );
      }
      catch ( KeyNotFoundException e )
      {
        // a domain that does not belong to a node
      }
    }
    return result;
  }

  /**
   * @return the nodes on which the user holds at least one of the entitlements as node administrator
   */
  public List<NodeInternal> loadNodesByEntitlements( Id userId, List<Entitlement> entitlements )
    throws PersistenceException
  {
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    // Checks every node in turn, one entitlement lookup per node.
    for ( NodeInternal node : loadAll() )
    {
      EntitlementList held = new EntitlementList();
      NodeManagerExFactory.getNodeAdminManager().addUserNodeAdminEntitlements( node.getId(), userId, held );
      for ( Entitlement entitlement : entitlements )
      {
        if ( held.has( entitlement ) )
        {
          result.add( node );
          // One matching entitlement is enough; break keeps the node from being added twice.
          break;
        }
      }
    }
    return result;
  }

  /**
   * @return the nodes the source node may be moved under: those the user is entitled on, except the
   *         source's own branch and its current parent
   */
  public List<NodeInternal> loadValidDestNodesForNodeMoveByEntitlements( Id sourceNodeId, Id userId,
                                                                         List<Entitlement> entitlements )
    throws PersistenceException
  {
    // The source and its descendants are excluded so a node cannot end up below itself; its parent
    // is excluded since moving there changes nothing.
    Set<Id> excluded = new HashSet<Id>();
    excluded.add( sourceNodeId );
    for ( NodeInternal child : loadAllChildren( sourceNodeId ) )
    {
      excluded.add( child.getId() );
    }
    excluded.add( loadById( sourceNodeId ).getParentId() );
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    for ( NodeInternal node : loadNodesByEntitlements( userId, entitlements ) )
    {
      if ( !excluded.contains( node.getId() ) )
      {
        result.add( node );
      }
    }
    return result;
  }

  public List<NodeInternal> search( NodeSearch search )
  {
    List<NodeInternal> result = new ArrayList<NodeInternal>();
    for ( NodeInternal node : loadAll() )
    {
      String field;
      // BatchUid and Description pick those fields; any other key compares against the name.
      switch ( search.getKey() )
      {
        case BatchUid:
          field = node.getBatchUid();
          break;
        case Description:
          field = node.getDescription();
          break;
        default:
          field = node.getName();
      }
      if ( search.matches( field ) )
      {
        result.add( node );
      }
    }
    return result;
  }

  /**
   * Recomputes the indirect associations of objects with the ancestors of their nodes.
   */
  public void rebuildIndirectAssociations()
  {
    try
    {
      // The rebuild is a database-specific external query loaded by path; the path must match that
      // resource.
      ExternalModificationQuery query = ExternalQueryFactory.getInstance()
          .loadModify( "institutional_hierarchy/institutional_hierarchy_db_specific/rebuild.indirect.associations" );
      query.run();
    }
    catch ( PersistenceException e )
    {
      // Failure is rethrown unchecked, so callers see a PersistenceRuntimeException.
      throw new PersistenceRuntimeException( e );
    }
  }
}
