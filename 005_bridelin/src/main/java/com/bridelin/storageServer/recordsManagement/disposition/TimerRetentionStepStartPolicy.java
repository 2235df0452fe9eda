/*
 * Workflow policy bound to activity start events for timer retention steps. performAction checks
 * that the triggering event is ActivityStarted and logs any other event type. An ActivityStarted
 * event itself leads to no action, and caught exceptions are only logged.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityStarted;

public class TimerRetentionStepStartPolicy extends PolicyRunnable {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TimerRetentionStepStartPolicy.java#14 $");
  }

  @Override
  public void performAction(final Context p_context) {
    try {
      // The event check is the only work performed. A mismatch returns early after logging.
      if (!(getEvent() instanceof ActivityStarted)) {
        XSSLog.log(53, "TimerRetentionStepStartPolicy:43", "Triggered by a non-ActivityStarted event");
        return;
      }
      //Nothing is done for an ActivityStarted event.

    } catch (final BridelinException l_xe) {
      XSSLog.logException(53, "TimerRetentionStepStartPolicy:49", l_xe);
    } catch (final Exception l_e) {
      XSSLog.logException(53, "TimerRetentionStepStartPolicy:51", l_e);
    }
  }
}
