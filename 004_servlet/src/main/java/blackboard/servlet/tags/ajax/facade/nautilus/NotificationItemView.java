package blackboard.servlet.tags.ajax.facade.nautilus;

/**
 * A notification item as sent to the client in a {@link NautilusViewInfo}.
 */
public class NotificationItemView
{
}
