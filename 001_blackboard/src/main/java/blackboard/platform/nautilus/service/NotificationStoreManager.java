package blackboard.platform.nautilus.service;

/**
 * Stores notifications and their recipients. The operations are declared by the platform-internal
 * {@link blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager}.
 */
public interface NotificationStoreManager
{
}
