/*
 * OccasionalLog that uses type 0 for error and trace, type 1 for info, and the interval the caller
 * chooses.
 */
package com.bridelin.storageServer.notification.log;

import com.bridelin.common.api.ClassVersionCache;

public class GenericOccasionalLog extends OccasionalLog
{
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/log/GenericOccasionalLog.java#15 $");
  }
    public GenericOccasionalLog(int p_logErrorIntervalMillis)
    {
        super(0, 1, 0, p_logErrorIntervalMillis);
    }

    /**
     * Because this override replaces the throttled check, OccasionalLog.trace never logs and never
     * reads the timer.
     */
    public boolean isTraceEnabled()
    {
        return false;
    }
}
