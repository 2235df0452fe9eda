package blackboard.platform.events;

/**
 * Marker for the handlers of platform events. Handlers are registered as extensions of the
 * extension point their event manager names.
 */
public interface EventHandler
{
}
