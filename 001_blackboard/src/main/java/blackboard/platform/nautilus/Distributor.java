package blackboard.platform.nautilus;

import blackboard.persist.Id;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;

import java.util.List;

/**
 * Delivers notifications over one channel (e-mail, ...) to the users who chose it.
 */
public interface Distributor
{
  /**
   * Failures are reported through DistributionException, not as unchecked errors.
   */
  void postNotifications(List<DistributionMessage> notificationInfo) throws DistributionException;

  boolean isEnabled();

  String isEnabledForUser(Id userId);

  /**
   * The context type lets the answer differ between courses and organizations.
   */
  boolean isNotificationAvailable(String sourceType, String eventType, Id userId, NotificationMethodSetting.ContextType contextType);

  String getDestination(Id userId);

  DistributorCharacteristics getDistributorCharacteristics();
}
