package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.CachingLoader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Loads CourseMembership objects. Most lookups come both with and without a Connection, and some
 * also take a withUser flag.
 */
public interface CourseMembershipDbLoader extends CachingLoader
{
  String TYPE = "CourseMembershipDbLoader";
  /**
   * CourseMembershipDbLoaderEx builds its factories with this same TYPE key.
   */
  DbLoaderFactory<CourseMembershipDbLoader> Default = DbLoaderFactory.newInstance(CourseMembershipDbLoader.class, TYPE);

  CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(final List<Id> ids, final List<Id> courseIds, final List<Id> userIds, final List<CourseMembership.Role> roles, final Connection con) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(final List<Id> ids, final List<Id> courseIds, final List<Id> userIds, final List<CourseMembership.Role> roleIds) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByIdIgnoreRowStatus(final Id id) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadById(Id id, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByUserIdExcludeDisabledCourses(Id userId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean withUser, boolean onlyAvailable, boolean excludeDisabledCourses) throws KeyNotFoundException, PersistenceException;

  List<Id> loadCourseIdsByUser(Id userId) throws KeyNotFoundException, PersistenceException;


  BbList<CourseMembership> loadByUserIdAndRoles(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByBatchUID(String batchUID, Connection con) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByBatchUID(String batchUID) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdWithUserInfo(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike most methods here, this one declares no checked exception.
   */
  List<Id> loadIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role);

  BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles, Connection con) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadNonStudentsAndGuests(Id courseId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseAndGroupId(Id courseId, Id groupId, Connection con) throws KeyNotFoundException, PersistenceException;


  Id loadUserIdByCourseMembershipId(Id id) throws KeyNotFoundException, PersistenceException;

  Map<Id, Id> loadIdByCourseIdQuery(Id courseId) throws PersistenceException;

  List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId, Connection con) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id masterCourseId, Id childCourseId) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentCourseMembershipId, Connection connection) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * These two checks return a boolean and declare no checked exception, where the loaders throw
   * KeyNotFoundException.
   */
  boolean isCourseUserEntrollmentAvailable( Id courseId, Id userId );

  boolean isCourseUserExplicitlyDisabled( Id courseId, Id userId );

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean withUser, boolean onlyAvailable) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  Map<Id, List<User>> loadInstructorsByUser(Id userId) throws PersistenceException;

  Map<Id, List<User>> loadInstructorsByUser(Id userId, Connection con) throws PersistenceException;

  /**
   * Like loadIdsByCourseIdAndRole, this declares no checked exception.
   */
  Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id childCourseId);

  CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlement) throws KeyNotFoundException, PersistenceException;
}
