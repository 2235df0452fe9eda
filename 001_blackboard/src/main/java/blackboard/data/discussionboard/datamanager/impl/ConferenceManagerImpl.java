package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.ConferenceOwner;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.datamanager.ConferenceManagerEx;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.discussionboard.ConferenceDbPersister;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.ForumDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Conference (discussion board) operations, carried out through the conference loader and
 * persister.
 */
public class ConferenceManagerImpl implements ConferenceManagerEx
{
  public void deleteById( Id id ) throws PersistenceException
  {
    ConferenceDbPersister.Default.getInstance().deleteById( id );
  }

  public void save( Conference conference ) throws PersistenceException, ValidationException
  {
    // Validation runs first, so a conference that fails it throws ValidationException and is never
    // persisted.
    conference.validate();
    ConferenceDbPersister.Default.getInstance().persist( conference );
  }

  public Conference loadById( Id id ) throws PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadById( id );
  }

  public List<CourseMembership> loadUsersByCourseId( Id courseId ) throws PersistenceException
  {
    return CourseMembershipDbLoader.Default.getInstance().loadByCourseId( courseId );
  }

  public List<CourseMembership> loadUsersByGroupId( Id groupId ) throws PersistenceException
  {
    return CourseMembershipDbLoader.Default.getInstance().loadByGroupId( groupId );
  }

  /**
   * Moves the conference to the given position among the conferences of its course.
   */
  public void reposition( Id id, int position ) throws PersistenceException
  {
    ConferenceDbPersister.Default.getInstance().reposition( id, position );
  }

  public List<Conference> loadByCourseId( Id id ) throws PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadByCourseId( id );
  }

  /**
   * The available conferences of the member's course, or all of them for members who may see
   * unavailable ones (any role other than student or guest).
   */
  public List<Conference> loadFilteredForUserByCourseId( CourseMembership courseMembership )
      throws PersistenceException
  {
    List<Conference> all = loadByCourseId( courseMembership.getCourseId() );
    CourseMembership.Role role = courseMembership.getRole();
    // Only students and guests are filtered; every other role, including a null role, gets the
    // full list unchanged.
    if ( role != CourseMembership.Role.STUDENT && role != CourseMembership.Role.GUEST )
    {
      return all;
    }
    // Keeps the loader's order and drops only conferences that are not available.
    List<Conference> result = new ArrayList<Conference>();
    for ( Conference conf : all )
    {
      if ( conf.getIsAvailable() )
      {
        result.add( conf );
      }
    }
    return result;
  }

  public List<Conference> loadWithStatusByCourseId( Id id ) throws PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadWithStatusByCourseId( id );
  }

  public List<Conference> loadSystemConferences( boolean bTSAmIT, DbObjectMap wrapper )
      throws KeyNotFoundException, PersistenceException
  {
    return ConferenceDbLoader.Default.getInstance().loadSystemConferences( bTSAmIT, wrapper );
  }

  @Deprecated
  public ConferenceOwner.OwnerType getConferenceOwnerType( Conference conference ) throws PersistenceException
  {
    return conference.getOwnerType();
  }

  public Conference.Type getConferenceType( Conference conference ) throws PersistenceException
  {
    return conference.getType();
  }

  /**
   * The course the conference belongs to, directly or through its group.
   */
  public Course getEnclosingCourse( Conference conference ) throws PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadById( conference.getCourseId() );
  }

  public List<Conference> loadSystemConferences() throws KeyNotFoundException, PersistenceException
  {
    // Passes false and no wrapper, the same as calling the two-argument form with those values.
    return loadSystemConferences( false, null );
  }

  public Id getConferenceIdFromCourseId( Id courseId ) throws PersistenceException, KeyNotFoundException
  {
    // A course with no conference throws KeyNotFoundException rather than returning null.
    return ConferenceDbLoader.Default.getInstance().loadByCourseOwnerId( courseId ).getId();
  }

  public Id getConferenceIdFromGroupId( Id groupId ) throws PersistenceException, KeyNotFoundException
  {
    return ConferenceDbLoader.Default.getInstance().loadByGroupOwnerId( groupId ).getId();
  }

  /**
   * Renumbers the positions of the forums of every conference from 1.
   */
  public void resetPosition() throws PersistenceException, ValidationException
  {
    ForumDbPersister.Default.getInstance().resetPosition();
  }

  /**
   * The forums of the course's conferences with their status for the user; members who may see
   * only available conferences get the forums of those.
   */
  public List<Forum> loadDashboardDetails( Id userId, Id courseId, CourseMembership courseMembership )
      throws PersistenceException
  {
    // Without a membership there is no role to filter by, so every conference of the course is
    // used.
    List<Conference> conferences = ( courseMembership == null ) ? loadByCourseId( courseId )
                                                                : loadFilteredForUserByCourseId( courseMembership );
    List<Forum> result = new ArrayList<Forum>();
    for ( Conference conf : conferences )
    {
      // Forums are appended conference by conference, so the result follows the conference order.
      result.addAll( ForumDbLoader.Default.getInstance().loadWithStatusByConferenceId( conf.getId(), userId ) );
    }
    return result;
  }

  /**
   * True when a forum of the container (conference) already has the given name.
   */
  public boolean checkForumName( String forumName, Id containerId )
  {
    try
    {
      // The comparison ignores case, so "Week 1" clashes with "week 1"; forums without a title
      // never match.
      for ( Forum forum : ForumDbLoader.Default.getInstance().loadByConferenceId( containerId ) )
      {
        if ( forum.getTitle() != null && forum.getTitle().equalsIgnoreCase( forumName ) )
        {
          return true;
        }
      }
      return false;
    }
    catch ( PersistenceException e )
    {
      // A load failure is reported as no clash, so the caller sees the name as free.
      return false;
    }
  }

  /**
   * The available system conferences among the given Ids.
   */
  public List<Conference> loadAvailableSystemConferencesById( List<Id> idList )
      throws KeyNotFoundException, PersistenceException
  {
    List<Conference> result = new ArrayList<Conference>();
    // Each Id is loaded on its own; one that cannot be loaded throws and ends the whole call.
    for ( Id id : idList )
    {
      Conference conf = loadById( id );
      // A conference must be both available and of the SYSTEM type; any other type is left out
      // even when available.
      if ( conf.getIsAvailable() && conf.getType() == Conference.Type.SYSTEM )
      {
        result.add( conf );
      }
    }
    return result;
  }
}
