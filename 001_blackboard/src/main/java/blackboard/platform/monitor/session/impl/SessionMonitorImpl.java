package blackboard.platform.monitor.session.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorEvent;
import blackboard.platform.monitor.session.SessionMonitorListener;
import blackboard.platform.session.BbSession;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session monitor.
 */
public class SessionMonitorImpl extends AbstractMonitor<SessionMonitorEvent, SessionMonitorListener> implements SessionMonitor
{
  private final AtomicInteger _numActiveSessions = new AtomicInteger();

  public int getNumActiveSessions()
  {
    return _numActiveSessions.get();
  }

  public void handleSessionStarted( BbSession session )
  {
    _numActiveSessions.incrementAndGet();
    // Fired whether or not anyone listens; with no listeners only the event count grows.
    getMonitorSupport().fireEvent( new SessionMonitorEvent( this, session, false ) );
  }

  public void handleSessionEnded( BbSession session )
  {
    // The decrement is skipped when the count reads zero, but the end event is still fired.
    if ( _numActiveSessions.get() > 0 )
    {
      _numActiveSessions.decrementAndGet();
    }
    getMonitorSupport().fireEvent( new SessionMonitorEvent( this, session, true ) );
  }

  @Override
  public void fireEvent( SessionMonitorEvent event, SessionMonitorListener listener )
  {
    if ( event.isEnded() )
    {
      listener.sessionEnded( event );
    }
    else
    {
      listener.sessionStarted( event );
    }
  }
}
