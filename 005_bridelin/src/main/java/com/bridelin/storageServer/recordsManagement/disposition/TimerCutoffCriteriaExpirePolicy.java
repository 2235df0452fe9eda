/*
 * Workflow policy that completes a timer cutoff criteria activity when its timer fires.
 * performAction logs and ignores any event other than TimerExpired. Otherwise it marks the event's
 * activity done and cascades the change through the root process, passing true as the cascade
 * flag. Any Exception is logged under its own tag rather than rethrown.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.TimerExpired;

public class TimerCutoffCriteriaExpirePolicy extends PolicyRunnable {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TimerCutoffCriteriaExpirePolicy.java#12 $");
  }

  @Override
  public void performAction(final Context p_context) {
    try {
      if (!(getEvent() instanceof TimerExpired)) {
        XSSLog.log(53, "TimerCutoffCriteriaExpirePolicy:40", "Triggered by a non-TimerExpired event");
        return;
      }

      final Activity l_activity = getActivity(p_context);
      l_activity.setDone(); //The cutoff criteria is deemed complete now that its timer has expired
      // setDone must come first so the cascade starts from an activity that is already finished.
      DispositionScheduleUtil.cascadeChanges(l_activity, l_activity.getRootProcess(), true, p_context);

    } catch (final BridelinException l_xe) {
      XSSLog.logException(53, "TimerCutoffCriteriaExpirePolicy:49", l_xe);
    } catch (final Exception l_e) {
      XSSLog.logException(53, "TimerCutoffCriteriaExpirePolicy:51", l_e);
    }
  }
}
