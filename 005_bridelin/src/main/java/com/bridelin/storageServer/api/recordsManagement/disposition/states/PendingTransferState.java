package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleUtil;

import java.sql.Timestamp;

/**
 * Represents a pending transfer state.
 *
 * @summary Represents a state that is a transfer that has yet to occur.
 */
public class PendingTransferState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/PendingTransferState.java#15 $");
  }

  /**
     * Get the expected date to perform to transfer action.
     *
     * @param p_context the current context
     * @return the expected date to perform to transfer action
     * @exception BridelinException when there was a problem retrieving the date
     */
  public Timestamp getTransferDateExpected(Context p_context) throws BridelinException {
    // Calls the utility directly with a fresh entry lookup; this has the same effect as the
    // inherited getTimestampProperty helper.
    TimestampDeadProperty l_prop = DispositionScheduleUtil.getTimestampProperty(getEntry(p_context),State.TRANSFER_DATE_EXPECTED,p_context);
    // Null is returned when no expected date has been set.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /**
     * Get the location associated with the transfer action.
     *
     * @param p_context the current context
     * @return the location associated with the transfer action
     * @exception BridelinException when there was a problem retrieving the location
     */
  public String getTransferLocation(Context p_context) throws BridelinException {
    // Shares the location property with the other transfer states.
    StringDeadProperty l_prop = getStringProperty(State.TRANSFER_LOCATION,p_context);

    // Null is returned when no location has been set.
    if (l_prop != null) {
      return l_prop.getValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected PendingTransferState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
