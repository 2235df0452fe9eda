package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents the Destroy action that is currently pending.
 *
 * @summary State representing the Destroy action that is currently pending.
 */
public class PendingDestroyState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/PendingDestroyState.java#14 $");
  }

  /**
     * Get the expected date to perform to Destroy action.
     *
     * @param p_context the current context
     * @return the expected date to perform to Destroy action
     * @exception BridelinException when there was a problem retrieving the date
     */
  public Timestamp getDestroyDateExpected(Context p_context) throws BridelinException {
    // Shares the expected-date property with the future destroy state.
    TimestampDeadProperty l_prop = getTimestampProperty(State.DESTROY_DATE_EXPECTED,p_context);
    // Null is returned when no expected date has been set.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected PendingDestroyState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
