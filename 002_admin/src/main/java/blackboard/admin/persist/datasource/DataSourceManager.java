package blackboard.admin.persist.datasource;

import blackboard.admin.data.datasource.DataSource;
import blackboard.admin.data.institutinalhierarchy.CourseAssociation;
import blackboard.admin.data.institutinalhierarchy.InstitutionalHierarchyNode;
import blackboard.admin.data.institutinalhierarchy.OrganizationAssociation;
import blackboard.admin.data.institutinalhierarchy.UserAssociation;

import blackboard.persist.DataType;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

/**
 * Disables and purges, per entity type, the objects that a data source owns.
 */
public interface DataSourceManager
{
  /**
   * Types whose tables have no row_status column: they are never disabled and are purged without a
   * status filter.
   */
  public static final DataType[] NON_ROW_STATUS_ENTITY_DATA_TYPES = new DataType[] {
      InstitutionalHierarchyNode.DATA_TYPE, UserAssociation.DATA_TYPE, CourseAssociation.DATA_TYPE,
      OrganizationAssociation.DATA_TYPE };

  /**
   * The entity types a data source owns, with the table that holds each. Courses and
   * organizations share course_main and are handled as one type, as are the three membership
   * types of course_users.
   */
  public enum EntityType
  {
    /**
     * CourseSite stands for both courses and organizations, which share course_main.
     */
    CourseOrg(blackboard.admin.data.course.CourseSite.DATA_TYPE, "course_main"),
    /**
     * Enrollment stands for all three membership types held in course_users.
     */
    Membership(blackboard.admin.data.course.Enrollment.DATA_TYPE, "course_users"),
    Person(blackboard.admin.data.user.Person.DATA_TYPE, "users"),
    CourseCategory(blackboard.admin.data.category.CourseCategory.DATA_TYPE, "gateway_categories"),
    OrganizationCategory(blackboard.admin.data.category.OrganizationCategory.DATA_TYPE, "community_categories"),
    CourseCategoryMembership(blackboard.admin.data.category.CourseCategoryMembership.DATA_TYPE, "gateway_course_categories"),
    OrganizationCategoryMembership(blackboard.admin.data.category.OrganizationCategoryMembership.DATA_TYPE, "community_course_categories"),
    InstitutionRoleMembership(blackboard.admin.data.role.PortalRoleMembership.DATA_TYPE, "user_roles"),
    ObserverAssociation(blackboard.admin.data.user.ObserverAssociation.DATA_TYPE, "observer_user"),
    CourseCourse(blackboard.admin.data.course.AdminCourseCourse.DATA_TYPE, "course_course"),
    Term(blackboard.platform.term.Term.DATA_TYPE, "term"),
    /**
     * This constant and the three association constants after it are the types in
     * NON_ROW_STATUS_ENTITY_DATA_TYPES. They are never disabled, and are purged without a status
     * filter.
     */
    InstitutionalHierarchyNode(blackboard.admin.data.institutinalhierarchy.InstitutionalHierarchyNode.DATA_TYPE, "mi_node"),
    UserAssociation(blackboard.admin.data.institutinalhierarchy.UserAssociation.DATA_TYPE, "domain_user_coll"),
    CourseAssociation(blackboard.admin.data.institutinalhierarchy.CourseAssociation.DATA_TYPE, "domain_course_coll"),
    OrganizationAssociation(blackboard.admin.data.institutinalhierarchy.OrganizationAssociation.DATA_TYPE, "domain_organization_coll");

    private final DataType _dataType;
    private final String _tableName;

    /**
     * Pairs each constant's data type with its table. The factory's manager passes on only the
     * data type.
     */
    EntityType(DataType dataType, String tableName)
    {
      _dataType = dataType;
      _tableName = tableName;
    }

    public DataType getDataType()
    {
      return _dataType;
    }

    public String getTableName()
    {
      return _tableName;
    }
  }

  /**
   * In the factory's manager this goes straight to DataSourceLoader.
   */
  public DataSource loadByBatchUid(String batchUid) throws PersistenceException;

  /**
   * Disables every owned object, only those modified before cutoff when it is not null.
   */
  public void disableAll(String dataSourceBatchUid, Calendar cutoff) throws PersistenceException, KeyNotFoundException;

  /**
   * Removes every disabled owned object, only those modified before cutoff when it is not null.
   */
  public void purgeAll(String dataSourceBatchUid, Calendar cutoff) throws PersistenceException, KeyNotFoundException;

  /**
   * Disables one type only. Types in NON_ROW_STATUS_ENTITY_DATA_TYPES are never disabled. The
   * cutoff is passed on as given.
   */
  public void disableEntity(String dataSourceBatchUid, EntityType entity, Calendar cutoff)
      throws PersistenceException, KeyNotFoundException;

  /**
   * Purges one type only. Types in NON_ROW_STATUS_ENTITY_DATA_TYPES are purged without a status
   * filter.
   */
  public void purgeEntity(String dataSourceBatchUid, EntityType entity, Calendar cutoff)
      throws PersistenceException, KeyNotFoundException;
}
