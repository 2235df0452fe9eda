package blackboard.persist.course;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

/**
 * Inserts a course and then associates it with the institutional hierarchy node it was created
 * under (the node of a community administrator), as its primary node.
 */
public class CourseInsertProcedureQuery extends InsertProcedureQuery
{
  private final Course _course;
  private final Id _nodeId;

  public CourseInsertProcedureQuery(DbObjectMap map, Course course, Id nodeId)
  {
    super(map, course);
    _course = course;
    _nodeId = nodeId;
  }

  @Override
  protected void doExecute(Connection con) throws SQLException, PersistenceException
  {
    // The insert must run first, because the association below reads _course.getId().
    super.doExecute(con);
    try
    {
      // Only the one node is passed. Organizations are associated as ObjectType.Organization and
      // other courses as ObjectType.Course.
      NodeManagerExFactory.getAssociationManagerEx()
          .associateToNodes(_course.getId(), _course.isOrganization() ? ObjectType.Organization : ObjectType.Course,
                            Collections.singletonList(_nodeId));
    }
    catch (PersistenceException e)
    {
      // A PersistenceException passes through unchanged. Any other exception is wrapped with the
      // course id and the node id.
      throw e;
    }
    catch (Exception e)
    {
      throw new PersistenceException("Could not associate course " + _course.getCourseId() + " with node "
                                     + _nodeId.toExternalString(), e);
    }
  }
}
