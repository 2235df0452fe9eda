package blackboard.platform.monitor.resource;

/**
 * Share of cpu time, in percent, spent in user, system, nice, wait and idle state.
 */
public class CpuPercentageBean
{
  /**
   * Percentages as set. Nothing here checks that they add up to 100.
   */
  private double _userTime;
  private double _sysTime;
  private double _niceTime;
  private double _waitTime;
  private double _idleTime;

  public double getUserTime()
  {
    return _userTime;
  }

  public void setUserTime( double userTime )
  {
    _userTime = userTime;
  }

  public double getSysTime()
  {
    return _sysTime;
  }

  public void setSysTime( double sysTime )
  {
    _sysTime = sysTime;
  }

  public double getNiceTime()
  {
    return _niceTime;
  }

  public void setNiceTime( double niceTime )
  {
    _niceTime = niceTime;
  }

  public double getWaitTime()
  {
    return _waitTime;
  }

  public void setWaitTime( double waitTime )
  {
    _waitTime = waitTime;
  }

  public double getIdleTime()
  {
    return _idleTime;
  }

  public void setIdleTime( double idleTime )
  {
    _idleTime = idleTime;
  }

  /**
   * @return the share of time the cpu was busy (not idle)
   */
  public double getCombinedTime()
  {
    // Derived from idle time alone, not from the sum of the others: idle 37.5 gives 62.5.
    return 100.0 - _idleTime;
  }
}
