/*
 * Keeps the excluded flag on a gradable item's grades in line with group membership. It runs named
 * external queries plus one direct JDBC update. The sync methods first exclude null grades, either
 * for one group or for the whole item. They then clear exclusions for each group and add that
 * group's members as attendees. get() returns a single shared instance.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;

import java.util.Collection;

public class GradeAttendanceDAO
{

  private static final GradeAttendanceDAO INSTANCE = new GradeAttendanceDAO();

  public static final GradeAttendanceDAO get()
  {
    return INSTANCE;
  }

  public void addAllAsAttendee(Id gradableItemId, Id groupId)
    throws PersistenceException
  {
    // Exclusions for the group are removed before the attendee query runs, and both queries bind
    // the same item_id and group_id. A failure here propagates as the declared
    // PersistenceException.
    ExternalModificationQuery removeExclusionQuery = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook/gradebook.removeExclusion");
    removeExclusionQuery.setValue("item_id", gradableItemId);
    removeExclusionQuery.setValue("group_id", groupId);
    removeExclusionQuery.run();
    
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook_db_specific/gradebook.addAllAsAttendee");
    query.setValue("item_id", gradableItemId);
    query.setValue("group_id", groupId);
    query.run();
  }
  
  public void syncAttendanceWithGroup(Id gradableItemId, Id groupId)
    throws PersistenceException
  {
    // The exclusion step runs before the group queries, so they act on the state it leaves.
    excludeNullGradeNotFromGroup(gradableItemId, groupId);
    addAllAsAttendee(gradableItemId, groupId);
  }
  
  public void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds)
    throws PersistenceException
  {
    // A null group id makes the exclusion item-wide, and then each group in turn is re-included.
    // An empty collection leaves only the exclusion applied.
    excludeNullGrades(gradableItemId);
    for (Id groupId : groupIds) {
      addAllAsAttendee(gradableItemId, groupId);
    }
    
    
  }

  // Excludes null grades of the item; scoped to a single group when the group id is valid
  private void excludeNullGradeNotFromGroup(Id gradableItemId, Id groupId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify("gradebook2/gradebook/gradebook.excludeNullGradeNotFromGroup");
    query.setValue("item_id", gradableItemId);
    if(Id.isValid(groupId))
    {
      query.setValue("group_id", groupId);
      query.setVariable("singleGroup", true);
    }
    else
    {
      query.setVariable("singleGroup", false);
    }
    // Failures here are rethrown unchecked, unlike addAllAsAttendee, which declares
    // PersistenceException.
    try {
      query.run();
    }
    catch (PersistenceException e) {
      throw new PersistenceRuntimeException(e);
    }
  }

  public void excludeNullGrades(Id gradableItemId)
  {
    excludeNullGradeNotFromGroup(gradableItemId, null);
  }

  public void clearAllExclusion(Id gradableItemId)
  {
    // Sets the flag to 'N' on every grade row of the item, with the id bound to the single
    // placeholder.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_grade set excluded_ind='N' where gradebook_main_pk1=?");
    query.setId(1, gradableItemId).executeUpdate();
  }

}
