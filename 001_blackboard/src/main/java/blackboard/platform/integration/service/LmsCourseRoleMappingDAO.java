package blackboard.platform.integration.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.integration.LmsCourseRoleMapping;

import java.util.List;

/**
 * DAO for the course role mappings of LMS integrations.
 */
public class LmsCourseRoleMappingDAO extends SimpleDAO<LmsCourseRoleMapping>
{
  /**
   * Single shared instance, because the constructor is private.
   */
  private static final LmsCourseRoleMappingDAO INSTANCE = new LmsCourseRoleMappingDAO();

  private LmsCourseRoleMappingDAO()
  {
    super( LmsCourseRoleMapping.class, "LmsCourseRoleMapping" );
  }

  public static LmsCourseRoleMappingDAO get()
  {
    return INSTANCE;
  }

  public List<LmsCourseRoleMapping> loadByLmsIntegrationId( Id integrationId ) throws PersistenceException
  {
    SimpleSelectQuery q = new SimpleSelectQuery( getDAOSupport().getMap() );
    // "lmsIntegrationId" is the property name, which the mapping turns into the
    // lms_integration_pk1 column.
    q.addWhere( "lmsIntegrationId", integrationId );
    return getDAOSupport().loadList( q );
  }

  public void deleteByIntegrationId( Id integrationId )
  {
    // This delete names the table and column directly, so renaming them in LmsCourseRoleMapping
    // must be repeated here. It removes all of the integration's mappings in one statement.
    JdbcQueryHelper query = new JdbcQueryHelper( "delete from lms_course_role_mapping where lms_integration_pk1 = ?" );
    query.setId( 1, integrationId );
    query.executeUpdate();
  }
}
