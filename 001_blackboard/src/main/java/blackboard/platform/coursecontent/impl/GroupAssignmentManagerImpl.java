package blackboard.platform.coursecontent.impl;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ties content items to course groups through the course_content_group table. A row whose
 * assigned_ind is set is a group-based assignment (the group submits together); other rows record
 * individual assignments made through a group.
 */
public class GroupAssignmentManagerImpl implements GroupAssignmentManager
{
  /** Sorts assignments by group name, the order groups are listed in. */
  private static final Comparator<GroupAssignment> BY_GROUP_NAME = new Comparator<GroupAssignment>()
  {
    // Case-insensitive, with a null name sorted as "". For example, "alpha" sorts before "Beta",
    // and groups with no name come first.
    @Override
    public int compare( GroupAssignment a, GroupAssignment b )
    {
      String n1 = a.getGroupName() == null ? "" : a.getGroupName();
      String n2 = b.getGroupName() == null ? "" : b.getGroupName();
      return n1.compareToIgnoreCase( n2 );
    }
  };

  /**
   * One DAO per manager instance, used for all course_content_group rows.
   */
  private final GroupAssignmentDAO _dao = new GroupAssignmentDAO();

  /** Loads and stores the rows of course_content_group through the mapping of GroupAssignment. */
  private static class GroupAssignmentDAO extends SimpleDAO<GroupAssignment>
  {
    GroupAssignmentDAO()
    {
      super( GroupAssignment.class );
    }

    /** @return the rows whose mapped fields equal the values given in pairs (name, value, ...) */
    List<GroupAssignment> loadBy( Object... namesAndValues )
    {
      // Each pair adds one where condition. Arguments must come in pairs; an odd count reads past
      // the end of the array and throws.
      SimpleSelectQuery q = new SimpleSelectQuery( getDAOSupport().getMap() );
      for ( int i = 0; i < namesAndValues.length; i += 2 )
      {
        q.addWhere( (String) namesAndValues[ i ], namesAndValues[ i + 1 ] );
      }
      // Copied into an ArrayList, so callers can sort the result in place.
      return new ArrayList<GroupAssignment>( getDAOSupport().loadList( q ) );
    }
  }

  @Override
  public boolean validateGroupMembership( Id membershipId, Id courseId, CourseMembership crsMembership )
    throws Exception
  {
    return isAllowedSubmission( membershipId, courseId, crsMembership, true );
  }

  /**
   * A submission through a group is allowed only for a member of the course who belongs to at
   * least one group of that course.
   */
  @Override
  public boolean isAllowedSubmission( Id membershipId, Id courseId, CourseMembership membership, boolean isAllowed )
    throws Exception
  {
    // Refused without a query when the flag is false, there is no membership, or the membership
    // belongs to another course.
    if ( !isAllowed || membership == null || !courseId.equals( membership.getCourseId() ) )
    {
      return false;
    }
    // Counts the groups of this course that the membership belongs to. Any count above 0 allows
    // submission.
    JdbcQueryHelper q = JdbcQueryHelper.get( "select count(1) from group_users gu join groups g on g.pk1 = gu.groups_pk1 "
                                             + "where g.crsmain_pk1 = ? and gu.course_users_pk1 = ?" );
    return q.setParameters( courseId, membershipId ).getFirstInt( 0 ) > 0;
  }

  @Override
  public GroupAssignment assignToGroup( Id groupId, Id contentId, boolean assigned )
  {
    // No row and unassign: nothing changes. A row and unassign: the row is deleted. Otherwise the
    // row is created, or an existing individual row becomes group-based.
    GroupAssignment ga = loadByGroupAndContent( groupId, contentId );
    if ( ga == null )
    {
      if ( !assigned )
      {
        return null;
      }
      ga = new GroupAssignment();
      ga.setGroupId( groupId );
      ga.setContentId( contentId );
      // The group name is looked up only for new rows. It is null when the group does not exist.
      ga.setGroupName( getGroupName( groupId ) );
    }
    else if ( !assigned )
    {
      _dao.deleteById( ga.getId() );
      return null;
    }
    ga.setAssigned( true );
    _dao.persist( ga );
    return ga;
  }

  @Override
  public void unassignGroup( Id groupId, Id contentId, boolean cleanupAttempts )
  {
    GroupAssignment ga = loadByGroupAndContent( groupId, contentId );
    if ( ga != null )
    {
      // The row is deleted whether or not it is group-based. Attempts are cleaned even when there
      // was no row.
      _dao.deleteById( ga.getId() );
    }
    if ( cleanupAttempts )
    {
      removeGroupAttempts( contentId, groupId );
    }
  }

  @Override
  public void unassignGroup( Id grpId, boolean cleanupAttempts )
  {
    for ( GroupAssignment ga : loadByGroup( grpId ) )
    {
      // Group-based rows stay; they become individual attempts when the content turns individual.
      if ( !ga.isAssigned() )
      {
        _dao.deleteById( ga.getId() );
        if ( cleanupAttempts )
        {
          // Attempts are removed only for the rows deleted here.
          removeGroupAttempts( ga.getContentId(), grpId );
        }
      }
    }
  }

  @Override
  public List<GroupAssignment> getGroupAssignmentsByContent( Id contentId )
  {
    Content content = loadContent( contentId );
    List<GroupAssignment> result = new ArrayList<GroupAssignment>();
    // Missing content takes the individual branch below. Rows of deleted groups are left out.
    if ( content != null && content.getIsGroupContent() )
    {
      for ( GroupAssignment ga : loadByContent( contentId ) )
      {
        if ( !ga.isGroupDeleted() )
        {
          result.add( ga );
        }
      }
    }
    else
    {
      // Individual content: the groups are those that made attempts on it.
      Set<Id> groupIds = new HashSet<Id>();
      for ( GroupAttempt attempt : GroupAttemptDAO.get().loadByContent( contentId ) )
      {
        // Attempts with no group are skipped. Set.add returning false stops duplicates, giving one
        // unsaved entry per group.
        if ( attempt.getGroupId() != null && groupIds.add( attempt.getGroupId() ) )
        {
          GroupAssignment ga = new GroupAssignment();
          ga.setGroupId( attempt.getGroupId() );
          ga.setContentId( contentId );
          ga.setGroupName( getGroupName( attempt.getGroupId() ) );
          result.add( ga );
        }
      }
    }
    Collections.sort( result, BY_GROUP_NAME );
    return result;
  }

  @Override
  public List<GroupAssignment> getAllGroupAssignmentsByContent( Id contentId )
  {
    // Includes rows of deleted groups, for any kind of content.
    List<GroupAssignment> result = loadByContent( contentId );
    Collections.sort( result, BY_GROUP_NAME );
    return result;
  }

  @Override
  public List<GroupAssignment> getByCourseMembership( Id courseId, Id membershipId ) throws PersistenceException
  {
    // Rows of the member's groups in the course; a member of no group gets none.
    JdbcQueryHelper q = JdbcQueryHelper.get( "select ccg.pk1 from course_content_group ccg "
                                             + "join groups g on g.pk1 = ccg.groups_pk1 "
                                             + "join group_users gu on gu.groups_pk1 = g.pk1 "
                                             + "where g.crsmain_pk1 = ? and gu.course_users_pk1 = ?" );
    q.setParameters( courseId, membershipId );
    List<GroupAssignment> result = new ArrayList<GroupAssignment>( _dao.loadByIds( q.getAllIds( GroupAssignment.DATA_TYPE ) ) );
    Collections.sort( result, BY_GROUP_NAME );
    return result;
  }

  @Override
  public List<Group> getUnassignedGroupsByCourseContent( Id courseId, Id contentId ) throws PersistenceException
  {
    List<Group> result = new ArrayList<Group>();
    Content content = loadContent( contentId );
    // Missing or individual content gives an empty list.
    if ( content == null || !content.getIsGroupContent() )
    {
      return result;
    }
    // A group with any row, group-based or individual, counts as assigned.
    Set<Id> assigned = new HashSet<Id>();
    for ( GroupAssignment ga : loadByContent( contentId ) )
    {
      assigned.add( ga.getGroupId() );
    }
    JdbcQueryHelper q = JdbcQueryHelper.get( "select pk1 from groups where crsmain_pk1 = ?" ).setParameters( courseId );
    for ( Group group : GroupDAO.get().loadByIds( q.getAllIds( Group.DATA_TYPE ) ) )
    {
      if ( !assigned.contains( group.getId() ) )
      {
        result.add( group );
      }
    }
    return result;
  }

  @Override
  public void persistGroupAssignment( Content content, GradableItem gradableItem, List<Id> addedGroupIds,
                                      List<Id> removedGroupIds, AssignmentEventHandler.Operation operation )
    throws PersistenceException, ValidationException
  {
    // The content is saved first, so new content has an id for the column and the group rows.
    ContentDbPersister.Default.getInstance().persist( content );
    if ( gradableItem != null )
    {
      // A column already linked to content keeps its link.
      if ( !Id.isValid( gradableItem.getCourseContentId() ) )
      {
        gradableItem.setCourseContentId( content.getId() );
      }
      try
      {
        GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( gradableItem );
      }
      catch ( BbSecurityException e )
      {
        // the manager without security check does not refuse
      }
    }
    // Removals run before additions, so a group in both lists ends up assigned. changed becomes
    // true for any listed id, even if no row actually changed.
    boolean changed = false;
    if ( removedGroupIds != null )
    {
      for ( Id groupId : removedGroupIds )
      {
        unassignGroup( groupId, content.getId(), true );
        changed = true;
      }
    }
    if ( addedGroupIds != null )
    {
      for ( Id groupId : addedGroupIds )
      {
        assignToGroup( groupId, content.getId(), true );
        changed = true;
      }
    }
    // No old content or original column is passed on this path.
    AssignmentEventManager.Factory.getInstance()
        .handleAssignmentOperation( operation, content, gradableItem, null, null, content.getIsGroupContent(), changed );
  }

  @Override
  public void unassignGroupFromAllContent( Id groupId )
  {
    for ( GroupAssignment ga : loadByGroup( groupId ) )
    {
      // Only group-based rows go, together with that group's attempts. Individual rows stay.
      if ( ga.isAssigned() )
      {
        _dao.deleteById( ga.getId() );
        removeGroupAttempts( ga.getContentId(), groupId );
      }
    }
  }

  @Override
  public void revertToIndividualAssignment( Id groupId, Id contentId )
  {
    GroupAssignment ga = loadByGroupAndContent( groupId, contentId );
    // Only a group-based row is deleted. The group's attempts are kept.
    if ( ga != null && ga.isAssigned() )
    {
      _dao.deleteById( ga.getId() );
    }
  }

  @Override
  public void removeGroupAssignmentsAndGroupAttempts( Id contentId ) throws PersistenceException, FileSystemException
  {
    for ( GroupAssignment ga : loadByContent( contentId ) )
    {
      _dao.deleteById( ga.getId() );
    }
    // null removes the attempts of every group on the content.
    removeGroupAttempts( contentId, null );
  }

  /**
   * The content assigned to the group (as a group-based item or through it), in content position
   * order.
   */
  @Override
  public List<Content> getLiteContentByGroupAndUser( Id groupId, Id userId )
  {
    // Both group-based and individual rows count. Rows whose content is not loaded are skipped.
    List<Content> result = new ArrayList<Content>();
    for ( GroupAssignment ga : loadByGroup( groupId ) )
    {
      Content content = ga.getContent();
      if ( content != null )
      {
        result.add( content );
      }
    }
    Collections.sort( result, new Comparator<Content>()
    {
      @Override
      public int compare( Content a, Content b )
      {
        return a.getPosition() - b.getPosition();
      }
    } );
    return result;
  }

  @Override
  public void updateGradeCenterAttendanceOnGroupEnrollmentChange( Id groupId )
  {
    for ( GroupAssignment ga : loadByGroup( groupId ) )
    {
      // Content without a valid column is skipped.
      Id gradableItemId = GradableItemDAO.get().getIdFromContentId( ga.getContentId() );
      if ( Id.isValid( gradableItemId ) )
      {
        GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().syncAttendanceWithGroup( gradableItemId, groupId );
      }
    }
  }

  private List<GroupAssignment> loadByContent( Id contentId )
  {
    return _dao.loadBy( "contentId", contentId );
  }

  private List<GroupAssignment> loadByGroup( Id groupId )
  {
    return _dao.loadBy( "groupId", groupId );
  }

  private GroupAssignment loadByGroupAndContent( Id groupId, Id contentId )
  {
    List<GroupAssignment> list = _dao.loadBy( "groupId", groupId, "contentId", contentId );
    // Takes the first row if there are several.
    return list.isEmpty() ? null : list.get( 0 );
  }

  /** Deletes the group attempts made on the content, those of one group or (null) of all groups. */
  private void removeGroupAttempts( Id contentId, Id groupId )
  {
    for ( GroupAttempt attempt : GroupAttemptDAO.get().loadByContent( contentId ) )
    {
      // A null groupId matches every attempt on the content.
      if ( groupId == null || groupId.equals( attempt.getGroupId() ) )
      {
        GroupAttemptDAO.get().deleteById( attempt.getId() );
      }
    }
  }

  private String getGroupName( Id groupId )
  {
    try
    {
      return GroupDAO.get().loadById( groupId ).getTitle();
    }
    catch ( KeyNotFoundException e )
    {
      // A missing group gives a null name, which sorts as "".
      return null;
    }
  }

  private Content loadContent( Id contentId )
  {
    try
    {
      return ContentDbLoader.Default.getInstance().loadById( contentId );
    }
    catch ( KeyNotFoundException e )
    {
      // Missing content gives null. Other persistence failures become an unchecked
      // RuntimeException.
      return null;
    }
    catch ( PersistenceException e )
    {
      throw new RuntimeException( e );
    }
  }
}
