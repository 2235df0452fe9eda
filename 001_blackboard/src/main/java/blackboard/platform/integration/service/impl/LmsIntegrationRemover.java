package blackboard.platform.integration.service.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.integration.CourseLmsIntegration;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.integration.service.CourseIntegrationManagerExFactory;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.platform.integration.service.LmsIntegrationDbPersister;
import blackboard.platform.integration.service.LmsIntegrationManagerEx;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.log.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Removes an LMS integration: its courses are converted to local courses or deleted, its users are
 * converted to local users or deleted, then the integration itself is deleted.
 */
public class LmsIntegrationRemover
{
  public void execute( LmsIntegrationManagerEx manager, Id integrationId,
                       LmsIntegrationManagerEx.RemoveIntegrationUsers usersOption,
                       LmsIntegrationManagerEx.RemoveIntegrationCourses coursesOption )
  {
    Log log = IntegrationUtils.getIntegrationLog();
    try
    {
      List<CourseLmsIntegration> courses = CourseLmsIntegrationDAO.get().loadByIntegrationId( integrationId );
      for ( CourseLmsIntegration course : courses )
      {
        if ( coursesOption == LmsIntegrationManagerEx.RemoveIntegrationCourses.ConvertCourses )
        {
          CourseIntegrationManagerExFactory.getInstance().convertCourse( course.getCourseId(), log );
        }
        else
        {
          CourseDbPersister.Default.getInstance().deleteById( course.getCourseId() );
        }
        CourseLmsIntegrationDAO.get().deleteById( course.getId() );
      }

      List<UserLmsIntegration> users = loadUserIntegrations( integrationId );
      if ( usersOption == LmsIntegrationManagerEx.RemoveIntegrationUsers.ConvertUsers )
      {
        Set<String> userNames = new HashSet<String>();
        for ( UserLmsIntegration uli : users )
        {
          User user = UserDbLoader.Default.getInstance().loadById( uli.getUserId() );
          userNames.add( user.getUserName() );
        }
        UserIntegrationManagerExFactory.getInstance().convertUsers( userNames, log, true );
      }
      else
      {
        for ( UserLmsIntegration uli : users )
        {
          UserIntegrationManagerExFactory.getInstance().removeUserFromLmsIntegration( uli.getUserId(), integrationId,
                                                                                      true );
        }
      }

      LmsIntegrationDbPersister.Default.getInstance().deleteById( integrationId );
      manager.flushIntegrationCache();
    }
    catch ( Exception e )
    {
      throw new IntegrationException( e );
    }
  }

  private List<UserLmsIntegration> loadUserIntegrations( final Id integrationId )
  {
    return new SimpleDAO<UserLmsIntegration>( UserLmsIntegrationDbMap.MAP )
    {
      List<UserLmsIntegration> loadByIntegrationId()
      {
        SimpleSelectQuery query = new SimpleSelectQuery( getDAOSupport().getMap() );
        query.addWhere( "lmsIntegrationId", integrationId );
        return getDAOSupport().loadList( query );
      }
    }.loadByIntegrationId();
  }
}
