package blackboard.admin.persist.integration.impl;

import blackboard.admin.data.course.Membership;
import blackboard.admin.data.user.Person;
import blackboard.admin.persist.course.CourseSiteLoader;
import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManagerFactory;
import blackboard.platform.integration.service.LmsIntegrationManagerFactory;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LmsIntegrationPersisterHelper
{

  
  /**
   * If a course is integrated, it's fair to assume that there is a successful
   * mapping between nexus_integration_id, sourcedid_source, and sourced_id.  
   * This implementation verifies that the snapshot object being edited corres-
   * ponds to the lms.
   * @param integration - the integration that wants to edit the course
   * @param theCourse - the course being edited, or null if it doesn't exist yet.
   * @return true if the edit is allowable, false otherwise.
   */
  public static boolean canIntegrationEditCourse( LmsIntegration integration,
                                                  Course theCourse )
  {
    // Ownership rules: a new or unintegrated course is always editable. Otherwise only the owning
    // integration may edit it, and for a converted course it also needs the can-edit-converted
    // flag.
    if (theCourse == null)
    {
      // Can always add course when it doesn't first exist
      return true;
    }
    
    
    // Retrieve catalog info to determine whether the course is integrated
    CourseLmsIntegration courseIntegration =
        CourseIntegrationManagerFactory.getInstance().getCourseIntegration( 
                                                            theCourse.getId() );
    if (courseIntegration == null)
    {
      // The course is not integrated
      return true;
    }
    
    // If the integration set on "this" corresponds to the course integration "owner"
    LmsIntegration authoritativeIntegration = 
        LmsIntegrationManagerFactory.getInstance().
                            getIntegrationById( courseIntegration.getLmsIntegrationId() );
    
    // A null integration id here would throw rather than deny.
    if(!authoritativeIntegration.getId().equals(integration.getId()))
    {
      // Update fails due to delegation.
      return false;
    }

    // If the integration owns the course and the course is converted, we must
    // verify whether the integration supports that...
    if (courseIntegration.isConverted())
    {
      return integration.getCanEditConverted();
    }

    // All preliminary checks have passed, so we may update the course.
    return true;
  }
  
  
  /**
   * Returns null when no course matches the membership's "GroupBatchUid".
   */
  public static Course getIntegratingCourseForUser(Membership membership)
      throws PersistenceException
  {
    Course theCourse = null;
    try
    {
      theCourse = CourseSiteLoader.Default.getInstance().load( 
                      membership.getBbAttributes().getSafeString("GroupBatchUid") );
    }
    catch( KeyNotFoundException knf )
    {
      return null;
    }

    return theCourse;
  }
  
  /**
   * If a user is integrated, it's fair to assume that there are different
   * versions of that user in different integrations.  We need to grab the 
   * one with the first delegation priority.
   * @param integration - the integration that wants to edit the user
   * @param person - the object being edited.
   * @return true if the update should be allowed, false otherwise.
   */
  public static boolean canIntegrationEditUser( LmsIntegration integration,
                                                Person person )
    throws KeyNotFoundException, PersistenceException
  {
    // Pull the integrations for a user, sorted by delegation priority.
    List<LmsIntegration> integrations = getLmsIntegrationsForUser( person );
    if (integrations == null || integrations.isEmpty())
    {
      LogServiceFactory.getInstance().logWarning( "could not retrieve integrations for user : " 
                                                  + person.getBatchUid() );
      return false;
    }
    
    // Pull the "owner" of the user.
    LmsIntegration authoritativeIntegration = integrations.get( 0 );
    // When the owner is hidden, more than one integration exists and the caller can edit converted
    // records, ownership passes to the next integration. The size test inside cannot fail, given
    // the condition above.
    if (authoritativeIntegration.isHiddenIntegration() && 
        integration.getCanEditConverted() && 
        integrations.size() > 1)
    {
      if(integrations.size() < 2)
      {
        LogServiceFactory.getInstance().logWarning( "could not retrieve integrations for user : " 
              + person.getBatchUid() );
        return false;
      }
      // If the "owning" integration is hidden and there are different versions
      // of the user loaded, and this integration is the one who can edit converted
      // users, then this is the one we want.
      authoritativeIntegration = integrations.get( 1 );
    }
    
    // This integration may update the user if it owns the user.
    return (authoritativeIntegration.getDelegationPriority() ==  integration.getDelegationPriority());
    
  }
  
  /**
   * Loads the integrations that know the given user.
   * @param person - used as a unique identifier for the user
   * @return a list of integrations sorted by ascending delegation priority.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private static List<LmsIntegration> getLmsIntegrationsForUser( Person person )
      throws KeyNotFoundException, PersistenceException
  {
    List<LmsIntegration> integrations = 
        UserIntegrationManagerExFactory.getInstance().
        getIntegrationsByUsersSourcedId( person.getSourcedidSource(), 
                                         person.getBbAttributes().getSafeString("sourcedid_id") );
    
    // Sort by ascending delegation priority.
    Collections.sort( integrations, new LmsDelegationPriorityComparator() );
    
    return integrations;
  }
  
  private static class LmsDelegationPriorityComparator 
                        implements Comparator<LmsIntegration>, Serializable
  {
    private static final long serialVersionUID = -6432735950689586912L;

    public int compare( LmsIntegration int1, LmsIntegration int2 )
    {
      // A null delegation priority throws when it is compared.
      Integer priority1 = int1.getDelegationPriority();
      Integer priority2 = int2.getDelegationPriority();
      return priority1.compareTo( priority2 );
    }
    
  }

}
