package blackboard.platform.monitor.session;

import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.session.BbSession;

/**
 * A user session started or ended.
 */
public class SessionMonitorEvent extends MonitorEvent<SessionMonitor>
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient: a serialized and restored event has a null session, while the ended flag survives.
   */
  private final transient BbSession _session;
  private final boolean _ended;

  public SessionMonitorEvent( SessionMonitor monitor, BbSession session, boolean ended )
  {
    super( monitor );
    _session = session;
    _ended = ended;
  }

  public BbSession getSession()
  {
    return _session;
  }

  public boolean isEnded()
  {
    return _ended;
  }
}
