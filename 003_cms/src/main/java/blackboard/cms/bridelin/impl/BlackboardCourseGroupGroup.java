package blackboard.cms.bridelin.impl;

import blackboard.data.course.Group;

/**
 * The document server group of the members of a group within a course. The principal ID is the
 * prefix followed by the group Id's external string.
 */
public class BlackboardCourseGroupGroup extends BaseGroup
{
  public static final String PRINCIPAL_ID_PREFIX = "G:GR:";

  private final Group _group;

  public BlackboardCourseGroupGroup(Group group)
  {
    _group = group;
  }

  public Group getGroup()
  {
    return _group;
  }

  /**
   * @return the document server group of the given course group, or null for a null group
   */
  public static BlackboardCourseGroupGroup buildBlackboardCourseGroupGroup(Group group)
  {
    return group == null ? null : new BlackboardCourseGroupGroup(group);
  }

  @Override
  public String getIdentifier()
  {
    // BlackboardPrincipalMgr neither knows nor resolves the "G:GR:" prefix, so such IDs fall
    // through to the base manager.
    return _group.getId().toExternalString();
  }

  @Override
  public String getDisplayTitle()
  {
    return _group.getTitle();
  }

  @Override
  public String getPrincipalPrefix()
  {
    return PRINCIPAL_ID_PREFIX;
  }

  @Override
  public String getDisplayName()
  {
    return _group.getTitle();
  }

  @Override
  public String getID()
  {
    // The title serves as display name and ID alike, so two groups with one title share both.
    return _group.getTitle();
  }
}
