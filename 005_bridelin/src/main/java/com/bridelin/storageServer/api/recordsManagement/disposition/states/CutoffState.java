package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents the occurred cutoff state.
 *
 * @summary State representing the occurred cutoff state
 */
public class CutoffState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/CutoffState.java#15 $");
  }

  /**
     * Gets the actual date that the cutoff occurred.
     *
     * @param p_context the current context
     * @return  the actual date that the cutoff occurred or null if none has occurred
     * @exception BridelinException if there was a problem getting the date
     */
  public java.sql.Timestamp getCutoffDateOccurred(Context p_context) throws BridelinException {
    // The entry is looked up again by ID on every call, so a deleted entry surfaces here as a
    // failed lookup.
    TimestampDeadProperty l_prop = getTimestampProperty(State.CUTOFF_DATE_OCCURRED,p_context);

    // Null is returned when no cutoff date has been recorded.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected CutoffState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
