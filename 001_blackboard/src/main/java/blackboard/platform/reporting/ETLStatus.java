package blackboard.platform.reporting;

import java.util.Date;

/**
 * Outcome of the runs of the reporting data extraction (ETL): when it last ran with and without
 * success, and the error of the last failure.
 */
public class ETLStatus
{
  /**
   * Plain holder: the fields are independent, start as null, and each setter keeps the given
   * instance.
   */
  private Date _lastSuccessfulRuntime;
  private Date _lastUnsuccessfulRuntime;
  private String _errorMsg;

  public Date getLastSuccessfulRuntime()
  {
    // Returns the stored Date itself, so changing it changes this status.
    return _lastSuccessfulRuntime;
  }

  public void setLastSuccessfulRuntime( Date lastSuccessfulRuntime )
  {
    _lastSuccessfulRuntime = lastSuccessfulRuntime;
  }

  public Date getLastUnsuccessfulRuntime()
  {
    return _lastUnsuccessfulRuntime;
  }

  public void setLastUnsuccessfulRuntime( Date lastUnsuccessfulRuntime )
  {
    _lastUnsuccessfulRuntime = lastUnsuccessfulRuntime;
  }

  public String getErrorMsg()
  {
    return _errorMsg;
  }

  public void setErrorMsg( String errorMsg )
  {
    _errorMsg = errorMsg;
  }
}
