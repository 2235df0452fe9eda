package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents the destroy action occuring.
 *
 * @summary State representing the destroy action occuring
 */
public class DestroyedState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/DestroyedState.java#14 $");
  }

  /**
     * Get the date that the destroy action occurred. This can be null in the case that the currnet destroy state was bypassed.
     *
     * @param p_context the current context
     * @return Date that the destroy action occured
     * @exception BridelinException when there was a problem accessing the date.
     */
  public Timestamp getDestroyedDateOccurred(Context p_context) throws BridelinException {
    // The entry is looked up again by ID on every call.
    TimestampDeadProperty l_prop = getTimestampProperty(State.DESTROY_DATE_OCCURRED,p_context);

    // Null is returned when the property is absent, for example when the destroy step was
    // bypassed.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /**
   * Only the entry ID is kept; the entry itself is found again on each property read.
   */
  protected DestroyedState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
