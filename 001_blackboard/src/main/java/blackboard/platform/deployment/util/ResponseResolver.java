/*
 * Resolves tag methods against one deployment Response. The constructor stores the response and
 * loads its deployment's criteria once. resolve picks a branch by the method name, ignoring case,
 * and reads either the response's own fields or related course, user and role data. The two role
 * helpers load the response's criterion rows and match each one by id against the cached
 * deployment criteria. Any exception thrown inside resolve leaves it wrapped in a
 * NestedRuntimeException.
 */
package blackboard.platform.deployment.util;

import blackboard.base.BbList;
import blackboard.base.NestedRuntimeException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.deployment.Response;
import blackboard.platform.deployment.ResponseCriterion;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.deployment.service.impl.DeploymentCriterionDAO;
import blackboard.platform.deployment.service.impl.ResponseCriterionDAO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.resolver.ResolverComponent;

import java.util.List;

public class ResponseResolver implements ResolverComponent
{
  private Response _response = null;
  /**
   * Criteria of the response's deployment, loaded once here and scanned by getCourseOrgRole and
   * getPortalRoles on every call, so they reflect the deployment as it was when this resolver was
   * built.
   */
  private List<DeploymentCriterion> _deploymentCriteria;

  /**
   * Wrap the given DeploymentResponse with a resolver
   * @param response Response
   */
  public ResponseResolver(Response response)
  {
    _response = response;
    DeploymentCriterionDAO deploymentCriterionDAO = DeploymentCriterionDAO.getInstance();
    // These objects supply the reference type, role identifier and label that the role helpers
    // read.
    _deploymentCriteria = deploymentCriterionDAO.loadByDeploymentIdWithTransientFields(_response.getDeploymentId());
  }

  /**
   * @see blackboard.util.resolver.ResolverComponent#getKeys()
   */
  @Override
  public String[] getKeys()
  {
    return new String []{"response"};
  }

  /**
   * Resolves any fields from DeploymentResponse.  This is what should be accessed when we
   * use cms tags. methods are case insensitive.
   * <p>
   * Valid methods:
   *   id  - id of the Response object
   *
   * @param method String
   * @return String, or null if the method is unknown
   */
  @Override
  public String resolve(String method, String[] attributes)
  {
    // Wraps every branch so checked persistence failures from the loaders reach the caller
    // unchecked.
    try
    {
      // return null to avoid transform errors
      if(null == _response)
      {
        return null;
      }
      // return the id in external form
      if("id".equalsIgnoreCase(method))
      {
        return _response.getId().toExternalString();
      }
      if("ownerTitle".equalsIgnoreCase(method))
      {
        return _response.getOwnerTitle();
      }
      if("emailAddress".equalsIgnoreCase(method))
      {
        return _response.getEmailAddress();
      }
      if("courseName".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        // Only a valid primary key reaches the course load; any other id makes courseName resolve
        // to null.
        if(Id.isValidPkId(courseId))
        {
          CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
          Course course = courseLoader.loadById(courseId);

          return course.getDisplayTitle();
        }
        return null;
      }
      if("instructorNames".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        if(courseId != null)
        {
          // Unlike courseName, this branch checks only for null before loading memberships.
          return getInstructorNames(courseId);
        }
        else
        {
          return null;
        }

      }
      if("courseOrgRole".equalsIgnoreCase(method))
      {
        Id courseId = _response.getCourseId();

        // The course id only decides whether a role is looked up; the role itself comes from the
        // response's criteria, not from the course.
        if(courseId != null)
        {
          return getCourseOrgRole();
        }
        else
        {
          return null;

        }
      }
      if("portalRoles".equalsIgnoreCase(method))
      {
        // Portal Role and Org Role are mutually exclusive, we only want the portal role if there
        // is no course setup for this.  If there's a course involved it's an Org Role and not a
        // portal role
        Id courseId = _response.getCourseId();
        // A response tied to a course gets null here, and its role is reported through
        // courseOrgRole instead.
        if(courseId != null)
        {
          return null;
        }
        return getPortalRoles();
      }
    }
    catch(Exception e)
    {
      // rethrow all exceptions wrapped into a runtime exception
      throw new NestedRuntimeException(e);
    }

    // Reached for any unmatched method name, for example "foo", and for matched branches that
    // return nothing earlier.
    return null;
  }

  /**
   * Joins the formatted names of the course's instructor memberships in the order the loader
   * returns them. Two instructors give "A, B", and a course with none gives an empty string rather
   * than null.
   */
  private String getInstructorNames(Id courseId) throws PersistenceException, KeyNotFoundException
  {
    StringBuffer instructorNames = new StringBuffer();
    CourseMembershipDbLoader cmLoader = CourseMembershipDbLoader.Default.getInstance();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    BbList<CourseMembership> instructorMemberShips = cmLoader.loadByCourseIdAndInstructorFlag(courseId);

    // Puts the separator before every name except the first, so the result has no leading or
    // trailing comma.
    boolean firstTime = true;

    for(CourseMembership instructorMemberShip : instructorMemberShips)
    {
      if(firstTime)
      {
        // first iteration, no text separator
        firstTime = false;
      }
      else
      {
        // add text separator
        instructorNames.append(", ");
      }

      // Runs one user load per membership, so the cost grows with the number of instructors.
      User instructor = userLoader.loadById(instructorMemberShip.getUserId());
      instructorNames.append(locale.formatName(instructor, BbLocale.Name.DEFAULT));
    }

    return instructorNames.toString();
  }

  /**
   * Returns the name for the first response criterion whose matching deployment criterion is a
   * CourseRole or OrgRole; later matches are ignored. Returns null when nothing matches. The
   * nested loops compare ids, so the work is the product of both list sizes.
   */
  private String getCourseOrgRole() throws KeyNotFoundException, PersistenceException
  {
    ResponseCriterionDAO responseCriterionDAO = ResponseCriterionDAO.getInstance();

    // Criterion rows are keyed by the response's base id, not by the id that resolve returns for
    // "id".
    List<ResponseCriterion> reponseCriteria = responseCriterionDAO.loadByResponseId(_response.getBaseId());

    for(ResponseCriterion responseCriterion : reponseCriteria)
    {
      for(DeploymentCriterion deploymentCriterion : _deploymentCriteria)
      {
        if(deploymentCriterion.getId().equals(responseCriterion.getDeploymentCriterionId()))
        {
          if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.CourseRole)
          {
            CourseRole courseRole = getRole(deploymentCriterion);

            // we know that course role criterion only goes up to the course level
            return courseRole.getCourseName();

          }
          else if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.OrgRole)
          {
            // Loaded through the same helper as a course role; only the name read from it differs.
            CourseRole orgRole = getRole(deploymentCriterion);

            return orgRole.getOrgName();
          }
        }
      }
    }

    return null;
  }

  /**
   * Loads the role by the identifier string stored on the criterion, so a bad identifier raises
   * KeyNotFoundException, which resolve wraps.
   */
  private CourseRole getRole(DeploymentCriterion deploymentCriterion) throws KeyNotFoundException, PersistenceException
  {
     String roleDbIdentifier = deploymentCriterion.getCourseRole();
     CourseRole courseRole;

     CourseRoleDbLoader courseRoleLoader = CourseRoleDbLoader.Default.getInstance();
     courseRole = courseRoleLoader.loadByIdentifier(roleDbIdentifier);
     return courseRole;
  }

  /**
   * Uses the same id matching as getCourseOrgRole but collects the label of every PortalRole match
   * instead of stopping at the first. Matches labelled "Staff" and "Student" give "Staff,
   * Student"; no match gives an empty string.
   */
  private String getPortalRoles()
  {
    StringBuffer portalRolesSB = new StringBuffer();
    boolean firstRole = true;

    ResponseCriterionDAO responseCriterionDAO = ResponseCriterionDAO.getInstance();

    List<ResponseCriterion> reponseCriteria = responseCriterionDAO.loadByResponseId(_response.getBaseId());

    for(ResponseCriterion responseCriterion : reponseCriteria)
    {
      for(DeploymentCriterion deploymentCriterion : _deploymentCriteria)
      {
        if(deploymentCriterion.getId().equals(responseCriterion.getDeploymentCriterionId()))
        {
          if(deploymentCriterion.getReferenceType() == DeploymentCriterionType.PortalRole)
          {
            if(firstRole)
            {
              firstRole = false;
            }
            else
            {
              portalRolesSB.append(", ");
            }

            portalRolesSB.append(deploymentCriterion.getLabel());
          }
        }
      }
    }
    return portalRolesSB.toString();
  }
}
