package blackboard.persist;

/**
 * The kinds of course sites.
 */
public enum CourseTypes
{
  /**
   * ordinal() follows this order: COURSES is 0 and ORGANIZATIONS is 1.
   */
  COURSES, ORGANIZATIONS
}
