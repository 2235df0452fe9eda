package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.Set;

/**
 * A notification ready for delivery: its information, the message and the users to send it to.
 */
public class DistributionMessage
{
  /**
   * All three fields start null and must be set before the message is handed to a distributor.
   */
  private NotificationDistributionInfo _info;
  private SimpleMessage _message;
  private Set<Id> _targetUsers;

  public NotificationDistributionInfo getInfo()
  {
    return _info;
  }

  public void setInfo( NotificationDistributionInfo info )
  {
    _info = info;
  }

  public SimpleMessage getMessage()
  {
    return _message;
  }

  public void setMessage( SimpleMessage message )
  {
    _message = message;
  }

  /**
   * Returns the set as stored, not a copy.
   */
  public Set<Id> getTargetUsers()
  {
    return _targetUsers;
  }

  public void setTargetUsers( Set<Id> targetUsers )
  {
    _targetUsers = targetUsers;
  }
}
