package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.data.course.CourseSite;
import blackboard.admin.data.course.Membership;
import blackboard.admin.data.user.Person;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.persist.course.StaffAssignmentLoader;
import blackboard.admin.persist.user.PersonLoader;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.persist.Results;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * LmsIntegration implementation of a SnapshotPersister for Membership data.
 */
public class MembershipLmsIntegrationPersister extends LmsIntegrationPersister implements SnapshotPersister<Membership>
{

  private SnapshotPersister _internalPersister = null;
  private Authority _authority = null;

  /**
   * Wraps another persister: sessions and removals are passed through unchanged, and saves are
   * filtered and re-keyed here before being handed on.
   */
  public MembershipLmsIntegrationPersister(LmsIntegration integration, SnapshotPersister persister,
      Authority authority)
  {
    super(integration);
    this._internalPersister = persister;
    this._authority = authority;
  }

  @Override
  public SnapshotPersister<?> getDelegatePersister()
  {
    return _internalPersister;
  }

  @Override
  public void closeSession(String strSessionId) throws PersistenceException, KeyNotFoundException
  {
    _internalPersister.closeSession(strSessionId);
  }

  @Override
  public String createSession(String dataSourceBatchUid) throws PersistenceException
  {
    return _internalPersister.createSession(dataSourceBatchUid);
  }

  @Override
  public void createSession(String dataSourceBatchUid, String sessionId) throws PersistenceException
  {
    _internalPersister.createSession(dataSourceBatchUid, sessionId);
  }

  @Override
  public Results remove(List<Membership> objList) throws PersistenceException
  {
    return _internalPersister.remove(objList);
  }

  @Override
  public void save(IAdminObject obj, String strSessionId) throws PersistenceException, KeyNotFoundException,
      ValidationException
  {
    // Wraps the single object in a list so that filtering and identifier resolution match the
    // batch save. If the membership is filtered out, the result has no errors and nothing is
    // thrown.
    List<Membership> memList = new ArrayList<Membership>();
    memList.add((Membership) obj);
    Results myResults = this.save(memList, strSessionId);

    if (myResults.getErrorCount() > 0) {
      // Only the first error is turned into an exception. A list of one holds at most one
      // membership, though.
      throw new PersistenceException(myResults.getError(0).getException());
    }

  }

  /**
   * Verify user and course information on the membership objects and return a list of memberships that may be worked
   * on.
   */
  private List<Membership> getEditableMemberships(List<Membership> objList) throws PersistenceException
  {
    List<Membership> results = new ArrayList<Membership>();
    for (Membership membership : objList) {
      //make sure that the course we are trying to add a membership for is integrated with this integration. If not,
      //we should not be attempting to modify the membership
      Course enrollingToCourse = LmsIntegrationPersisterHelper.getIntegratingCourseForUser(membership);
      if (!LmsIntegrationPersisterHelper.canIntegrationEditCourse(_integration, enrollingToCourse)) {
        String message =
            "Integration \"%s\" is not the authoritative integration for course %s.  Enrollment for user %s will be ignored.";
        message = String.format(message, _integration.getShortName(),
            membership.getBbAttributes().getSafeString("GroupBatchUid"),
            membership.getBbAttributes().getSafeString("PersonBatchUid"));
        _authority.getLogger().logWarning(message);
        continue;
      }

      //also, determine if the member that is being added to the course was also created by this integration.
      //again, if not, skip modifying membership
      User user = null;
      try {
        user = PersonLoader.Default.getInstance().load(membership.getChildBatchUid());
      } catch (KeyNotFoundException knf) {
        // A user missing from the system is expected when the child UID is a source of a
        // cross-listing relationship. It is skipped quietly then and a warning is logged only
        // otherwise.
        if(!IntegrationImportContext.getInstance().getXListSourceRelationshipMap().containsKey(membership.getChildBatchUid())) {
          String message =
              "Integration \"%s\" for course %s, does not have the relevant user registered.  Enrollment for user %s will be ignored.";
          message = String.format(message, _integration.getShortName(),
                  membership.getBbAttributes().getSafeString("GroupBatchUid"),
                  membership.getBbAttributes().getSafeString("PersonBatchUid"));
          _authority.getLogger().logWarning(message);
        }
        continue;
      }

      UserLmsIntegration lms = UserIntegrationManagerFactory.getInstance()
          .getUserLmsIntegrationByUserId(_integration.getId(), user.getId());
      if(lms == null) {
        String message =
            "Integration \"%s\" for course %s, does not have the relevant user registered.  Enrollment for user %s will be ignored.";
        message = String.format(message, _integration.getShortName(),
            membership.getBbAttributes().getSafeString("GroupBatchUid"),
            membership.getBbAttributes().getSafeString("PersonBatchUid"));
        _authority.getLogger().logWarning(message);
        continue;
      }

      // Sets the internal user id because the later membership lookup needs it by course and user
      // id. It may already be set if the person was resolved through a sourcedid.
      membership.setUserId(user.getId());

      // This check applies only without the enterprise license. A staff assignment found for the
      // course and user pair means the membership is left untouched, and finding none lets it
      // through.
      if (!LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_PLATFORM)) {
        //if we can find a staff assignment for this membership record, then we need to not update it. This may happen when:
        //1. an enterprise integration creates staff assignments
        //2. the license is changed to non-enterprise
        //3. the integration made no changes to enrollment
        //in this situation, we need to not remove the staff assignment or edit the membership. So, we need to not update this membership
        try {
          StaffAssignmentLoader.Default.getInstance()
              .load(membership.getParentBatchUid(), membership.getChildBatchUid());
          //this passed, so we need to throw a warning that the staff assignment will not be modified.
          String message =
              "Current license does not allow edit of membership [course=%s,user=%s].  This record will not be updated.";
          message = String.format(message, membership.getParentBatchUid(), membership.getChildBatchUid());
          _authority.getLogger().logWarning(message);
          continue;
        } catch (KeyNotFoundException exc) {
          //ignore exception
        }
      }
      //at this point, everything we need for the membership record has been populated, and everything seems valid.
      //so, we will add this membership to the list that we are trying to save
      results.add(membership);
    }
    
    return results;
  }

  /**
   * Order matters. External sourcedids must be mapped to internal batch UIDs before the
   * editability checks, which load users and courses by batch UID. The data source lookup runs
   * last, only on memberships that passed the filter.
   */
  @Override
  public Results save(List<Membership> objList, String strSessionId) throws PersistenceException
  {
    //need to resolve any BatchUid's that may have come from external systems (we are using the snapshots sourcedids to
    //store the external BatchUid, so we need to look up our own internal BatchUid.
    resolvePersonImportIdentifiers(objList);
    resolveGroupImportIdentifiers(objList);
    //convert membership identifiers to match what we expect in the database
    objList = getEditableMemberships(objList);
    resolveIntegrationIdentifiers(objList);
    return _internalPersister.save(objList, strSessionId);
  }

  protected void resolvePersonImportIdentifiers(List<Membership> objList) throws PersistenceException
  {
    for (Membership memObj : objList) {
      Person person = new Person();
      person.setSourcedidSource(memObj.getBbAttributes().getSafeString("PersonSourcedidSource"));
      person.getBbAttributes().setString("sourcedid_id", memObj.getBbAttributes().getSafeString("PersonSourcedid"));
      person.setDataSourceId(memObj.getDataSourceId());

      // The second argument is false, and a null result means no integrated user matches the
      // sourcedid. The membership keeps its external child batch UID. It is most likely dropped
      // later when PersonLoader cannot find that UID.
      Id userId = getUserIdByLmsSourcedid(person, false);

      if (null == userId) {
        //no existing user
        continue;
      }

      //switch the batch UID to the Blackboard version
      User existingUser = UserDbLoader.Default.getInstance().loadById(userId);
      // The same membership now carries the internal id and batch UID. Later steps load by these
      // values, not by the external ones.
      memObj.setUserId(existingUser.getId());
      memObj.setChildBatchUid(existingUser.getBatchUid());
    }

  }

  protected void resolveGroupImportIdentifiers(List<Membership> objList)
  {

    //loop over the membership objects
    for (Membership memObj : objList) {

      //construct a dummy course object so that we can look it up with
      //our existing getExistingIntegratedCourse() method.
      CourseSite crs = new CourseSite();
      crs.setSourcedidSource(memObj.getBbAttributes().getSafeString("GroupSourcedidSource"));
      // At this stage the parent batch UID still holds the external group sourcedid, so it acts as
      // the sourcedid_id for the course lookup.
      String strId = memObj.getParentBatchUid();
      crs.getBbAttributes().setString("sourcedid_id", strId);
      crs.setDataSourceId(memObj.getDataSourceId());

      // Attempt to find an existing course
      Course oldCourse = getExistingIntegratedCourse(crs);

      //if there is no pre-existing BB course then go to the next membership.
      if (null == oldCourse)
        continue;

      // If this line is not reached, the parent batch UID stays external.
      // getIntegratingCourseForUser then decides whether the course is editable.
      memObj.setParentBatchUid(oldCourse.getBatchUid()); //Now this matches the BB version of this object, and not theirs.

    }
  }

  private void resolveIntegrationIdentifiers(Membership membership) throws PersistenceException
  {
    //need to look up the old batchUid for GroupSourcedid, and should exist already
    resolveBatchUid(membership, "GroupSourcedidSource", "GroupSourcedid");

    //and now for inherited memberships
    resolveBatchUid(membership, "InheritedFromGroupSourcedidSource", "InheritedFromGroupSourcedid");

    //need to set the dataSourceId
    Course course = CourseDbLoader.Default.getInstance().loadByBatchUid(membership.getParentBatchUid());
    try {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      // An existing membership keeps its own data source. That way an enrollment created under
      // another data source does not get reassigned.
      CourseMembership loadedMembership = memberLoader.loadByCourseAndUserId(course.getId(), membership.getUserId());
      membership.setDataSourceId(loadedMembership.getDataSourceId());
    } catch (KeyNotFoundException e) {
      // This runs only when no membership exists yet. A course with no integration record makes
      // the whole batch save fail, not just this membership.
      CourseLmsIntegration lms = CourseIntegrationManagerFactory.getInstance().getCourseIntegration(course.getId());
      if (lms == null) {
        throw new PersistenceException("Could not locate course lms record for :" + membership.getParentBatchUid() + ".");
      } 
      
      // New memberships in converted courses take the course's data source. Otherwise the data
      // source from the import stays as it is.
      if (lms.isConverted()) {
        membership.setDataSourceId(course.getDataSourceId());
      }
    }
  }

  private void resolveIntegrationIdentifiers(List<Membership> objList) throws PersistenceException
  {
    for (Membership membership : objList) {
      resolveIntegrationIdentifiers(membership);
    }
  }
}
