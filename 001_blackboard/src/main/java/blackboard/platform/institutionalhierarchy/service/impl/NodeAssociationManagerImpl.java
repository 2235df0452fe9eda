package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.ObjectType;

import java.util.List;

/**
 * Associates courses, organizations, users, modules and tabs with hierarchy nodes. An object is
 * linked to the domain of a node; a direct association is a row whose domain is its own parent
 * domain, the rows for the ancestor domains are the indirect associations rebuilt from them. One
 * direct association of an object is its primary one.
 */
public class NodeAssociationManagerImpl implements NodeAssociationManagerEx
{
  private final NodeDAO _nodeDao = new NodeDAO();

  /** The association table of each object type and its column naming the object. */
  private static String getTable( ObjectType objectType )
  {
    // Any type not listed, which is only Tab, falls to domain_tab.
    switch ( objectType )
    {
      case Course:
        return "domain_course_coll";
      case Organization:
        return "domain_organization_coll";
      case User:
        return "domain_user_coll";
      case Module:
        return "domain_module";
      default:
        return "domain_tab";
    }
  }

  private static String getObjectColumn( ObjectType objectType )
  {
    switch ( objectType )
    {
      // Course and Organization both name the object by course_main_pk1, though each uses its own
      // table.
      case Course:
      case Organization:
        return "course_main_pk1";
      case User:
        return "user_pk1";
      case Module:
        return "module_pk1";
      default:
        return "tab_pk1";
    }
  }

  /**
   * Adds direct associations to the nodes the object is not yet directly associated with. An object
   * without a primary node gets the first of them as primary.
   */
  @Override
  public void associateToNodes( Id objectId, ObjectType objectType, List<Id> nodeIds )
    throws PersistenceException, InstitutionalHierarchyException
  {
    // Nothing to add means no primary check and no rebuild.
    if ( nodeIds == null || nodeIds.isEmpty() )
    {
      return;
    }
    // Read once up front; after the first insert every later one is non-primary.
    boolean hasPrimary = loadPrimaryNodeId( objectId, objectType ) != null;
    for ( Id nodeId : nodeIds )
    {
      Id domainId = getDomainId( nodeId );
      // Nodes already directly associated are skipped, so duplicates in the list or repeated calls
      // add no rows.
      if ( !isDirectlyAssociated( objectId, objectType, domainId ) )
      {
        insertAssociation( objectId, objectType, domainId, !hasPrimary );
        hasPrimary = true;
      }
    }
    // Indirect rows for ancestor domains are recomputed on every call, even when nothing was
    // inserted.
    _nodeDao.rebuildIndirectAssociations();
  }

  @Override
  public void updatePrimaryNode( Id objectId, ObjectType objectType, Id primaryNodeId )
    throws PersistenceException, InstitutionalHierarchyException
  {
    Id domainId = getDomainId( primaryNodeId );
    // The primary must be one of the object's direct associations.
    if ( !isDirectlyAssociated( objectId, objectType, domainId ) )
    {
      throw new InstitutionalHierarchyException( "Object " + objectId + " is not associated with node " + primaryNodeId );
    }
    String table = getTable( objectType );
    String column = getObjectColumn( objectType );
    // Clearing the flag on every direct row before setting it on one leaves at most one direct row
    // primary.
    JdbcQueryHelper.get( "update " + table + " set primary_ind = ? where " + column + " = ? and domain_pk1 = parent_domain_pk1" )
        .setParameters( "N", objectId ).executeUpdate();
    JdbcQueryHelper.get( "update " + table + " set primary_ind = ? where " + column + " = ? and domain_pk1 = ? and parent_domain_pk1 = ?" )
        .setParameters( "Y", objectId, domainId, domainId ).executeUpdate();
  }

  /**
   * Removes the direct associations to the nodes to delete, then adds those to the nodes to add.
   * When the primary association was removed, the first remaining one becomes primary.
   */
  @Override
  public void updateAssociations( Id objectId, ObjectType objectType, List<Id> nodesToDelete, List<Id> nodesToAdd )
    throws PersistenceException, InstitutionalHierarchyException
  {
    String table = getTable( objectType );
    String column = getObjectColumn( objectType );
    // A null delete list skips removal; a node the object is not directly associated with deletes
    // no rows.
    if ( nodesToDelete != null )
    {
      for ( Id nodeId : nodesToDelete )
      {
        Id domainId = getDomainId( nodeId );
        // Only the direct row goes; indirect rows are left to the rebuild below.
        JdbcQueryHelper.get( "delete from " + table + " where " + column + " = ? and domain_pk1 = ? and parent_domain_pk1 = ?" )
            .setParameters( objectId, domainId, domainId ).executeUpdate();
      }
    }
    // associateToNodes ends in a rebuild, so the else branch rebuilds only when it is not called.
    if ( nodesToAdd != null && !nodesToAdd.isEmpty() )
    {
      associateToNodes( objectId, objectType, nodesToAdd );
    }
    else
    {
      _nodeDao.rebuildIndirectAssociations();
    }
    // If the primary was deleted and associateToNodes inserted a row, that row is already primary;
    // this only fills the gap otherwise.
    if ( loadPrimaryNodeId( objectId, objectType ) == null )
    {
      JdbcQueryHelper q = JdbcQueryHelper.get( "select mn.pk1 from " + table + " d join mi_node mn on mn.domain_pk1 = d.domain_pk1 "
                                               + "where d." + column + " = ? and d.domain_pk1 = d.parent_domain_pk1 order by mn.pk1" );
      // The lowest node pk1 among the remaining direct rows becomes primary: rows for nodes 7 and
      // 3 make node 3 primary; with none left the object has no primary.
      List<Id> remaining = q.setParameters( objectId ).getAllIds( NodeInternal.DATA_TYPE );
      if ( !remaining.isEmpty() )
      {
        updatePrimaryNode( objectId, objectType, remaining.get( 0 ) );
      }
    }
  }

  /** @return the node of the object's primary association, or null if it has none */
  @Override
  public Id loadPrimaryNodeId( Id objectId, ObjectType objectType ) throws PersistenceException
  {
    // Domain ids are mapped back to node ids through mi_node, over direct rows only.
    JdbcQueryHelper q = JdbcQueryHelper.get( "select mn.pk1 from " + getTable( objectType ) + " d "
                                             + "join mi_node mn on mn.domain_pk1 = d.domain_pk1 where d."
                                             + getObjectColumn( objectType )
                                             + " = ? and d.domain_pk1 = d.parent_domain_pk1 and d.primary_ind = ?" );
    List<Id> ids = q.setParameters( objectId, "Y" ).getAllIds( NodeInternal.DATA_TYPE );
    // If more than one direct row is flagged, the first one returned is used.
    return ids.isEmpty() ? null : ids.get( 0 );
  }

  private Id getDomainId( Id nodeId ) throws InstitutionalHierarchyException
  {
    try
    {
      // A node that does not exist or cannot be loaded becomes the checked hierarchy exception.
      return _nodeDao.loadById( nodeId ).getDomainId();
    }
    catch ( KeyNotFoundException e )
    {
      throw new InstitutionalHierarchyException( "Node " + nodeId + " does not exist", e );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new InstitutionalHierarchyException( "Node " + nodeId + " could not be loaded", e );
    }
  }

  private boolean isDirectlyAssociated( Id objectId, ObjectType objectType, Id domainId )
  {
    // A direct association is the row whose domain and parent domain are both the node's domain.
    return JdbcQueryHelper.get( "select count(1) from " + getTable( objectType ) + " where " + getObjectColumn( objectType )
                                + " = ? and domain_pk1 = ? and parent_domain_pk1 = ?" )
        .setParameters( objectId, domainId, domainId ).getFirstInt( 0 ) > 0;
  }

  private void insertAssociation( Id objectId, ObjectType objectType, Id domainId, boolean primary )
  {
    String table = getTable( objectType );
    String columns = getObjectColumn( objectType ) + ", domain_pk1, parent_domain_pk1, primary_ind";
    DbType dbType = BbDatabase.getDefaultInstance().getType();
    String sql;
    if ( dbType.getProperties().usesAutoIncrementPrimaryKeys() )
    {
      // db generates pk1 itself
      sql = "insert into " + table + " (" + columns + ") values (?, ?, ?, ?)";
    }
    else
    {
      // Otherwise pk1 comes from the table's sequence, written into the SQL ahead of the four
      // bound values.
      sql = "insert into " + table + " (pk1, " + columns + ") values (" + dbType.getDML().sequenceNextVal( table )
            + ", ?, ?, ?, ?)";
    }
    // Both domain columns get the node's domain, which marks the row as direct.
    JdbcQueryHelper.get( sql ).setParameters( objectId, domainId, domainId, primary ? "Y" : "N" ).executeUpdate();
  }
}
