package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * The transfer is occurring.
 *
 * @summary State representing the transfer action is occuring.
 */
public class TransferredState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/TransferredState.java#14 $");
  }

  /**
     * Get the date that the transfer occurred.
     *
     * @param p_context the current context
     * @return the date that the transfer occurred
     * @exception BridelinException when there was a problem retrieving the date
     */
  public Timestamp getTransferDateOccurred(Context p_context) throws BridelinException {
    // Null is returned when no transfer date has been recorded.
    TimestampDeadProperty l_prop = getTimestampProperty(State.TRANSFER_DATE_OCCURRED,p_context);

    // A missing property yields null instead of an exception.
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
    // Shares the location property with the pending and future transfer states.
    StringDeadProperty l_prop = getStringProperty(State.TRANSFER_LOCATION,p_context);

    // Null is returned when no location has been set.
    if (l_prop != null) {
      return l_prop.getValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected TransferredState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
