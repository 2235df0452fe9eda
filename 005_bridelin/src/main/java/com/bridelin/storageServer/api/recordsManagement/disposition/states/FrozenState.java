package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringArrayDeadProperty;
import com.bridelin.common.properties.TimestampArrayDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents a frozen state.
 *
 * @summary Represents a frozen state
 */

public class FrozenState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/FrozenState.java#14 $");
  }

  /**
     * Get the comments associated with the currently active freeze(s).
     *
     * @param p_context the current context
     * @return strings containing comments associated with the currently active freeze(s) and will be null if not currently frozen
     * @exception BridelinException if there was a probem accessing the comments
     */
  public String[] getFreezeComments(Context p_context) throws BridelinException {
    // Each freeze contributes one comment; the index lines up with the same index in the freeze
    // dates.
    StringArrayDeadProperty l_prop = getStringArrayProperty(State.FREEZE_COMMENTS,p_context);

    // Null, not an empty array, is returned when the property is absent.
    if (l_prop != null) {
      return l_prop.getStringValues();
    }

    return null;
  }

  /**
     * Get the dates the freezes were applied.
     *
     * @param p_context the current context
     * @return dates when the freezes were applied and will be null if not currently frozen
     * @exception BridelinException if there was a problem accessing the dates
     */
  public Timestamp[] getFreezeDates(Context p_context) throws BridelinException {
    // Read separately from the comments, so each call does its own entry lookup; the two arrays
    // are only consistent if nothing changes in between.
    TimestampArrayDeadProperty l_prop = getTimestampArrayProperty(State.FREEZE_DATES,p_context);

    // Null is returned when the property is absent.
    if (l_prop != null) {
      return l_prop.getTimestampValues();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected FrozenState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
