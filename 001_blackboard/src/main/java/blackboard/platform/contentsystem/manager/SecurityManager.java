package blackboard.platform.contentsystem.manager;

import blackboard.data.Identifiable;

/**
 * Maps platform objects (users, courses, groups...) to the principals the Content System grants
 * permissions to.
 */
public interface SecurityManager
{
  /**
   * @return the Content System principal id of the object, e.g. the principal of a user or of the
   *         members of a course
   */
  public String getPrincipalIdByObject( Identifiable obj );
}
