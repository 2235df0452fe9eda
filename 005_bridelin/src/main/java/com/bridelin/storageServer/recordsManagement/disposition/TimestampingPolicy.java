package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityFinished;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampingPolicy extends PolicyRunnable {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/TimestampingPolicy.java#13 $");
  }

  @Override
  public void performAction(final Context p_context) {
    try {
      // Only finish events stamp a completion date; any other event is logged and
      // ignored.
      if (!(getEvent() instanceof ActivityFinished)) {
        XSSLog.log(53, "TimestampingPolicy:19", "Triggered by an event that isn't ActivityFinished.");
        return;
      }
      final Activity l_activity = getActivity(p_context);
      //If activity is on hold, then don't do anything.
      if (DispositionScheduleUtil.isActivityOnHold(l_activity)) {
        return;
      }
      final Calendar l_now = Calendar.getInstance();
      final Calendar l_oldCalendar = DispositionScheduleUtil.getCompletionDateAsCalendar(l_activity);

      // Only the earliest timestamp is kept: a stored date is replaced only if it is missing or
      // later than now. For example, a stored date of tomorrow is replaced by today, while a
      // stored date of yesterday stays.
      if (l_oldCalendar == null || l_oldCalendar.after(l_now)) {
        //We should overwrite the old completion timestamp if:
        //  the old completion timestamp is null.
        //  the old completion timestamp is after this event's timestamp.
        DispositionScheduleUtil.setDateCompleted(new Timestamp(l_now.getTimeInMillis()), l_activity);

        //The expected completion date is set to now as well.
        DispositionScheduleUtil.setExpectedDateCompleted(new Timestamp(l_now.getTimeInMillis()), l_activity);

        // The cascade runs only when a date changed, so other activities are not recomputed
        // without cause.
        DispositionScheduleUtil.cascadeChanges(l_activity, l_activity.getRootProcess(), false, p_context);
      }
    } catch (final BridelinException l_xe) {
      XSSLog.logException(53, "TimestampingPolicy:40", l_xe);
    } catch (final Exception l_e) {
      XSSLog.logException(53, "TimestampingPolicy:64", l_e);
    }
  }
}
