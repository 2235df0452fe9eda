package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents being between the cutoff of one schedule and a latter schedule.
 *
 * @summary State representing being between the cutoff of one schedule and a latter schedule.
 */
public class PreCutoffState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/PreCutoffState.java#15 $");
  }

  /**
   * This private field has the same value as State.CUTOFF_DATE_EXPECTED, and the getter below
   * reads the inherited one, so changing this field changes nothing.
   */
  private static final String CUTOFF_DATE_EXPECTED = "CUTOFF_DATE_EXPECTED";

  /**
     * Get the date expected to perform a cutoff action.
     *
     * @param p_context the current context
     * @return date expected to perform a cutoff action
     * @exception BridelinException if there was a problem retrieving the cutoff date
     */
  public java.sql.Timestamp getCutoffDateExpected(Context p_context) throws BridelinException {
    // The name is qualified with State, so it resolves to the inherited constant, not the private
    // field above.
    TimestampDeadProperty l_prop = getTimestampProperty(State.CUTOFF_DATE_EXPECTED,p_context);

    // Null is returned when no expected cutoff date has been set.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected PreCutoffState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
