package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembershipUID;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.util.UuidFactory;

/**
 * DAO for the rows linking a course membership to its batch UID.
 */
public class CourseMembershipUIDDAO extends SimpleDAO<CourseMembershipUID>
{
  public CourseMembershipUIDDAO()
  {
    super(CourseMembershipUID.class);
  }


  /**
   * Removes every UID row for the membership, not just one.
   */
  public void deleteByMembershipId(Id membershipId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    query.getCriteria().add(query.getCriteria().equal("courseMembershipId", membershipId));

    getDAOSupport().delete(query);
  }

  /**
   * If there is a value in course_membership_uid for a courseMembership, it will be loaded. If none are found, a new
   * course_membership_uid will be created and the newly created one will be returned.
   */
  public CourseMembershipUID loadByMembershipId(Id membershipId) throws Exception {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "cmuid");
    query.addWhere("courseMembershipId", membershipId);
    try {
      return getDAOSupport().load(query);
    } catch (KeyNotFoundException e) {
      return createCourseMembershipUID(membershipId);
    }
  }

  /**
   * The new UID gets a fresh UUID. The method then reloads through loadByMembershipId, so callers
   * receive the stored row.
   */
  private CourseMembershipUID createCourseMembershipUID(Id membershipId) throws Exception {
    // fails if the membership itself does not exist
    CourseMembershipDbLoader.Default.getInstance().loadById(membershipId);
    CourseMembershipUIDDAO _uidDAO = new CourseMembershipUIDDAO(); 
    CourseMembershipUID membershipUID = new CourseMembershipUID();
    membershipUID.setBatchUID(UuidFactory.createUuid());
    membershipUID.setCourseMembershipId(membershipId);
    _uidDAO.persist(membershipUID);
    return loadByMembershipId(membershipId);
  }
}
