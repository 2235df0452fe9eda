package blackboard.cms.bridelin.impl;

import blackboard.cms.portfolio.Portfolio;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.role.PortalRoleDbLoader;

import com.bridelin.security.api.GroupBase;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;

/**
 * The document server's principal manager for Blackboard users and the groups standing for
 * Blackboard courses and roles: it resolves the principal IDs that BlackboardUser and the group
 * classes build. Users and groups live under "bb/users" and "bb/groups" of the principal servlet.
 */
public class BlackboardPrincipalMgr extends PrincipalManagerBase
{
  /**
   * @return the URL segment of the users, following "bb" in a user's principal URL
   */
  public static String getUsersURLSegment()
  {
    return USERS_URL_SEGMENT;
  }

  @Override
  public String[] getUsersURLSpace(String p_location)
  {
    // The location is ignored: every location has the same users path, and likewise the same
    // groups path.
    return new String[] { "/bb/" + USERS_URL_SEGMENT + "/" };
  }

  @Override
  public String[] getGroupsURLSpace(String p_location)
  {
    return new String[] { "/bb/" + GROUPS_URL_SEGMENT + "/" };
  }

  /**
   * The home directory of a platform user is recorded in the document server (BlackboardUser
   * records "/users/<user name>" when it has none; a rename records the new one).
   */
  @Override
  public boolean isSetUserHomeDirectoryEnabled()
  {
    return true;
  }

  @Override
  public boolean isKnownPrincipalID(String p_principalID)
  {
    // Only these six prefixes are known. "G:GR:" course group group IDs are not among them.
    return p_principalID != null
           && (p_principalID.startsWith(BlackboardUser.PRINCIPAL_ID_PREFIX)
               || p_principalID.startsWith(PortfolioGroup.PRINCIPAL_ID_PREFIX)
               || p_principalID.startsWith(BlackboardCourseGroup.PRINCIPAL_ID_PREFIX)
               || p_principalID.startsWith(BlackboardCourseRoleGroup.PRINCIPAL_ID_PREFIX)
               || p_principalID.startsWith(BlackboardInstitutionRoleGroup.PRINCIPAL_ID_PREFIX)
               || p_principalID.startsWith(BlackboardSystemRoleGroup.PRINCIPAL_ID_PREFIX));
  }

  /**
   * A Blackboard user principal ID gives its BlackboardUser, or null when the user does not exist;
   * other IDs are looked up as the document server's own users.
   */
  @Override
  public UserBase findUser(String p_principalID) throws WFSSecurityException
  {
    if (p_principalID == null || !p_principalID.startsWith(BlackboardUser.PRINCIPAL_ID_PREFIX))
    {
      return super.findUser(p_principalID);
    }
    try
    {
      // A lookup that fails becomes a WFSSecurityException. A user that is not found gives null.
      User user = BlackboardUser.getBbUserFromPrincipalId(p_principalID);
      return user == null ? null : BlackboardUser.buildBlackboardUser(user);
    }
    catch (Exception e)
    {
      throw new WFSSecurityException("BlackboardPrincipalMgr.findUser " + p_principalID, e);
    }
  }

  /**
   * Builds the group a principal ID names from its prefix; null when the ID is not one of them or
   * its object no longer exists. Course group groups are not resolved here (the platform has no
   * loader of course groups).
   */
  @Override
  public GroupBase findGroupBase(String p_principalID) throws WFSSecurityException
  {
    if (p_principalID == null)
    {
      return null;
    }
    try
    {
      if (p_principalID.startsWith(PortfolioGroup.PRINCIPAL_ID_PREFIX))
      {
        // An ID the converter cannot read gives null, not an exception.
        Id id = PortfolioGroup.bridelinGroupPrincipalIDToPortfolioId(p_principalID);
        if (id == null)
        {
          return null;
        }
        SimpleSelectQuery query = new SimpleSelectQuery(AnnotationMappingFactory.getMap(Portfolio.class));
        query.addWhere("id", id);
        query.run();
        return PortfolioGroup.buildPortfolioGroup((Portfolio) query.getResult());
      }
      if (p_principalID.startsWith(BlackboardCourseGroup.PRINCIPAL_ID_PREFIX))
      {
        return BlackboardCourseGroup.buildBlackboardCourseGroup(
            loadCourse(p_principalID.substring(BlackboardCourseGroup.PRINCIPAL_ID_PREFIX.length())));
      }
      if (p_principalID.startsWith(BlackboardCourseRoleGroup.PRINCIPAL_ID_PREFIX))
      {
        String rest = p_principalID.substring(BlackboardCourseRoleGroup.PRINCIPAL_ID_PREFIX.length());
        // The last colon separates the course Id from the role identifier. With no colon, sep is
        // -1 and substring throws, which the catch below turns into a WFSSecurityException.
        int sep = rest.lastIndexOf(':');
        return BlackboardCourseRoleGroup.buildBlackboardCourseRoleGroup(
            loadCourse(rest.substring(0, sep)), CourseMembership.Role.fromIdentifier(rest.substring(sep + 1)));
      }
      if (p_principalID.startsWith(BlackboardInstitutionRoleGroup.PRINCIPAL_ID_PREFIX))
      {
        // The rest of the ID is the role's external Id string.
        Id id = Id.generateId(PortalRole.DATA_TYPE,
            p_principalID.substring(BlackboardInstitutionRoleGroup.PRINCIPAL_ID_PREFIX.length()));
        return BlackboardInstitutionRoleGroup.buildBlackboardInstitutionRoleGroup(
            PortalRoleDbLoader.Default.getInstance().loadById(id));
      }
      if (p_principalID.startsWith(BlackboardSystemRoleGroup.PRINCIPAL_ID_PREFIX))
      {
        // The builder turns a null role and the guest role into null.
        return BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(User.SystemRole.fromFieldName(
            p_principalID.substring(BlackboardSystemRoleGroup.PRINCIPAL_ID_PREFIX.length())));
      }
    }
    catch (KeyNotFoundException e)
    {
      // A course or role that no longer exists gives null rather than an error.
      return null;
    }
    catch (Exception e)
    {
      throw new WFSSecurityException("BlackboardPrincipalMgr.findGroupBase " + p_principalID, e);
    }
    // Reached only for IDs with none of the prefixes above, including "G:GR:" IDs.
    return super.findGroupBase(p_principalID);
  }

  private static Course loadCourse(String externalId) throws Exception
  {
    // Rebuilds the course Id from its external string. A missing course throws
    // KeyNotFoundException, which findGroupBase turns into null.
    return CourseDbLoader.Default.getInstance().loadById(Id.generateId(Course.DATA_TYPE, externalId));
  }
}
