package blackboard.platform.nautilus.internal;

import blackboard.util.resolver.Resolver;

/**
 * Builds the resolvers that fill in the placeholders of distributed notification messages.
 */
public class DistributionMessageFormatter
{
  /**
   * The class holds only static helpers and is not meant to be instantiated.
   */
  private DistributionMessageFormatter()
  {
  }

  /**
   * @return a resolver that resolves the placeholders of a message about the given notification
   */
  public static Resolver getResolver( NotificationDistributionInfo notificationInfo )
  {
    Resolver resolver = Resolver.getBaseResolver();
    // Adds the notification's own resolver component to the base resolver, so both kinds of
    // placeholder are resolved.
    resolver.registerResolverComponent( new DistributionMessageResolver( notificationInfo ) );
    return resolver;
  }
}
