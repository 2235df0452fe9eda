package blackboard.data.navigation;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.log.LogServiceFactory;

/**
 * Helpers for reading tool settings at the institutional hierarchy node a course belongs to.
 */
public final class ToolSettingsUtil
{
  private ToolSettingsUtil()
  {
  }

  /**
   * The Id of the course's primary hierarchy node. When the course has none (or it cannot be
   * loaded) the root node's Id is returned if useRootIfNone is set, else null.
   */
  public static Id getPrimaryNodeId( Course course, boolean useRootIfNone )
  {
    Id nodeId = null;
    try
    {
      // Organizations are looked up as ObjectType.Organization, all other courses as
      // ObjectType.Course.
      nodeId = NodeManagerFactory.getAssociationManager()
          .loadPrimaryNodeId( course.getId(), course.isOrganization() ? ObjectType.Organization : ObjectType.Course );
    }
    catch ( PersistenceException e )
    {
      // A load failure is logged and then handled like a course with no primary node.
      LogServiceFactory.getInstance().logError( "Could not load primary node of course " + course.getId(), e );
    }
    if ( nodeId == null && useRootIfNone )
    {
      // Only reached when useRootIfNone is set; otherwise callers get null and must handle it.
      nodeId = NodeManagerFactory.getHierarchyManager().loadRootNode().getNodeId();
    }
    return nodeId;
  }
}
