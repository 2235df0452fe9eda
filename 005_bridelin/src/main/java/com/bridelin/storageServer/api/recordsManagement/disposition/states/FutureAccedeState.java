package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents a future accede state.
 *
 * @summary State representing an accede in the future
 */
public class FutureAccedeState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/FutureAccedeState.java#15 $");
  }

  /**
     * Get the expected date to perform to accede action.
     *
     * @param p_context the current context
     * @return the expected date to perform to accede action
     * @exception BridelinException when there was a problem retrieving the date
     */
  public Timestamp getAccedeDateExpected(Context p_context) throws BridelinException {
    // The expected date is stored under the same property name that the pending accede state
    // reads.
    TimestampDeadProperty l_prop = getTimestampProperty(State.ACCEDE_DATE_EXPECTED,p_context);
    // Null is returned when no expected date has been set.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /**
     * Get the location associated with the accede action.
     *
     * @param p_context the current context
     * @return the location associated with the accede action
     * @exception BridelinException when there was a problem getting the location
     */
  public String getAccedeLocation(Context p_context) throws BridelinException {
    // Shares the location property with the pending and acceded states.
    StringDeadProperty l_prop = getStringProperty(State.ACCEDE_LOCATION,p_context);

    // Null is returned when no location has been set.
    if (l_prop != null) {
      return l_prop.getValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected FutureAccedeState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
