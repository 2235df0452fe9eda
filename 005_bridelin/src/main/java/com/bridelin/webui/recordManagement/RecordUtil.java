package com.bridelin.webui.recordManagement;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.recordsManagement.disposition.DispositionManager;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.AccededState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.DestroyedState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.FrozenState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.PendingAccedeState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.PendingDestroyState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.PendingTransferState;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.TransferredState;

/**
 * The disposition state in which the web UI shows a record or record folder (it picks the
 * icon from it).
 */
public class RecordUtil
{
    /** No disposition action applies. */
    public static final int DISPLAY_NORMAL = 0;
    /** The final disposition (destroy, transfer or accede) is pending. */
    public static final int DISPLAY_AWAITING_FINAL_DISPOSITION = 1;
    /** The entry is frozen. */
    public static final int DISPLAY_FROZEN = 2;
    /** The final disposition has been carried out. */
    public static final int DISPLAY_DISPOSED = 3;

    public static int getRecordFolderDisplayState(FileSystemDirectory p_folder, Context p_context) throws BridelinException
    {
        return getDisplayState(p_folder, p_context);
    }

    public static int getRecordDisplayState(FileSystemFile p_record, Context p_context) throws BridelinException
    {
        return getDisplayState(p_record, p_context);
    }

    /**
     * A frozen entry shows as frozen whatever else applies; otherwise a completed final
     * disposition comes before a pending one.
     */
    private static int getDisplayState(FileSystemEntry p_entry, Context p_context) throws BridelinException
    {
        // An entry with no disposition states shows as normal.
        int l_return = DISPLAY_NORMAL;
        for (State l_state : DispositionManager.getStates(p_entry, p_context))
        {
            if (l_state instanceof FrozenState)
            {
                // Frozen wins at once, and the remaining states are not looked at. For example,
                // [PendingDestroy, Frozen] gives FROZEN.
                return DISPLAY_FROZEN;
            }
            if (l_state instanceof DestroyedState || l_state instanceof TransferredState || l_state instanceof AccededState)
            {
                // A completed disposition overrides a pending one even when the pending state came
                // first.
                l_return = DISPLAY_DISPOSED;
            }
            else if (l_return == DISPLAY_NORMAL && (l_state instanceof PendingDestroyState
                || l_state instanceof PendingTransferState || l_state instanceof PendingAccedeState))
            {
                l_return = DISPLAY_AWAITING_FINAL_DISPOSITION;
            }
        }
        return l_return;
    }
}
