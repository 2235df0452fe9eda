/*
 * Runs when a cutoff activity finishes and records the outcome on the file system entry governed
 * by the activity's disposition schedule. performAction checks the activity type and event kind,
 * reads the completion date, then finds the schedule through the root process's
 * DISPOSITION_SCHEDULE operand. With a completion date the entry is stamped as cut off; without
 * one it is marked pending cutoff, with an expected date when one is known. Every Exception is
 * logged and swallowed, so failures do not reach the caller.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionSchedule;
import com.bridelin.util.XSSLog;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.PolicyRunnable;
import com.bridelin.workflow.api.events.ActivityFinished;
import com.bridelin.workflow.api.events.PolicyEvent;

import java.sql.Timestamp;

public class CutoffPolicy extends PolicyRunnable
     {

    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/CutoffPolicy.java#15 $");
    }

    public void performAction( Context p_context )
    {
        try
        {
            Activity l_activity = getActivity( p_context );

            // Guards against being attached to the wrong activity; anything other than a CUTOFF
            // activity is logged and ignored.
            if ( !l_activity.getOperand( "TYPE" ).getValue().equals( "CUTOFF" ) )
            {
                XSSLog.log(53, "CutoffPolicy:32",
                        "Triggered on a non-Cutoff activity");

                return;
            }

            PolicyEvent l_event = getEvent();
            // Only a finished activity has a completion date to stamp, so any other event kind is
            // logged and ignored.
            if ( !( l_event instanceof ActivityFinished ) )
            {
                XSSLog.log(53, "CutoffPolicy:58",
                        "Triggered by a non-ActivityFinished event");

                return;
            }

            Timestamp l_timestamp = null;
            l_timestamp = DispositionScheduleUtil.getCompletionDate(l_activity);

            com.bridelin.workflow.api.engine.Process l_process = l_activity.getRootProcess();
            String l_id = l_process.getOperand("DISPOSITION_SCHEDULE").getValue();
            DispositionSchedule l_ds = DispositionScheduleImpl.findByID(l_id, p_context);
            // The cast assumes findByID returns a DispositionScheduleImpl; otherwise a
            // ClassCastException falls to the generic catch below and is logged.
            FileSystemEntry l_entry = ((DispositionScheduleImpl)l_ds).getFileSystemEntry(p_context);

            //If we have a timestamp we consider the cutoff occurred and set the expected date to the
            //occurred date.  Otherwise we set pending cutoff and the expected date, if one is known.
            if (l_timestamp != null) {
                DispositionScheduleUtil.setCutoffDateOccurred(l_entry, l_timestamp, p_context);
                DispositionScheduleUtil.setCutoffDateExpected(l_entry, l_timestamp, p_context);
                StateInternal.setCutoffState(l_entry, p_context);
            } else {
            	if (XSSLog.m_bWorkflowTrace)
            		XSSLog.log(51, "CutoffPolicy:80",
                        "It doesn't make sense to be calculating and stamping PendingCutoff for an ActivityFinished" +
                        " event, but here we are.  We'll do it anyway, but it's very odd.");
                StateInternal.setPendingCutoff(l_entry, p_context);
                // A null expected date leaves the entry's expected cutoff date as it was.
                Timestamp l_futureDate = DispositionScheduleUtil.getExpectedCompletionDate(l_activity);

                if (l_futureDate != null)
                    DispositionScheduleUtil.setCutoffDateExpected(l_entry, l_futureDate, p_context);
            }
        }
        catch ( BridelinException l_xe )
        {
            // BridelinException is logged under its own tag; any other Exception, including cast
            // or lookup failures, is logged under a separate tag.
            XSSLog.logException( 53, "CutoffPolicy:40", l_xe );
        } catch (Exception l_e) {
            XSSLog.logException(53, "CutoffPolicy:90", l_e);
        }
    }
}
