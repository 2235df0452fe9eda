package blackboard.platform.monitor;

import blackboard.platform.api.PublicAPI;

import java.util.EventListener;

/**
 * The <code>MonitorListener</code> is a marker interface required to be
 * implemented by any object wanting to receive {@link MonitorEvent}s.
 * Listeners must define and implement a strongly typed listener, extending this
 * interface.
 * <p>
 * A {@code MonitorListener} is registered, also known as "subscribing",
 * with a {@link Monitor} using the {@link Monitor#addMonitorListener(MonitorListener)}
 * method.
 * <p>
 * The {@code MonitorListener} indicates it is no longer interested in receiving
 * events by "unsubscribing" via {@link Monitor#removeMonitorListener(MonitorListener)}.
 *
 */
@PublicAPI
public interface MonitorListener extends EventListener
{

}
