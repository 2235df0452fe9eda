package blackboard.cms.xythos.security;

import blackboard.cms.xythos.impl.BlackboardUser;

import com.bridelin.security.api.Group;
import com.bridelin.security.api.WFSSecurityException;

import java.util.Collection;

/**
 * Extension ("blackboard.bridelin.groupManager") adding the document server groups a user belongs
 * to.
 */
public interface GroupManager
{
  /**
   * @return the groups the user is a member of; empty if none
   */
  public Collection<? extends Group> getGroupMembership(BlackboardUser user) throws WFSSecurityException;
}
