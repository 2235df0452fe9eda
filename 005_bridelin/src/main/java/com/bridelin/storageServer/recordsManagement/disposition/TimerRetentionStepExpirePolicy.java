/*
 * Workflow policy run when a timer retention step's timer expires. Events other than TimerExpired
 * are logged and ignored. A TimerExpired event marks the activity done and then cascades changes
 * from it through its root process, with the flag passed as true. Exceptions are caught and logged
 * rather than thrown.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.TimerExpired;

public class TimerRetentionStepExpirePolicy extends PolicyRunnable {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TimerRetentionStepExpirePolicy.java#13 $");
  }

  @Override
  public void performAction(final Context p_context) {
    try {
      if (!(getEvent() instanceof TimerExpired)) {
        XSSLog.log(53, "TimerRetentionStepExpirePolicy:40", "Triggered by a non-TimerExpired event");
        return;
      }
      final Activity l_activity = getActivity(p_context);
      // The activity is marked done before cascading so the cascade sees it finished.
      l_activity.setDone();
      DispositionScheduleUtil.cascadeChanges(l_activity, l_activity.getRootProcess(), true, p_context);

    } catch (final BridelinException l_xe) {
      XSSLog.logException(53, "TimerRetentionStepExpirePolicy:49", l_xe);
    } catch (final Exception l_e) {
      XSSLog.logException(53, "TimerRetentionStepExpirePolicy:51", l_e);
    }
  }
}
