package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents the accede action that is currently pending.
 */
public class PendingAccedeState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/PendingAccedeState.java#15 $");
  }

  /**
     * Get the expected date to perform to accede action.
     *
     * @param p_context the current context
     * @return the expected date to perform to accede action
     * @exception BridelinException when there was a problem retrieving the date
     */
  public Timestamp getAccedeDateExpected(Context p_context) throws BridelinException {
    // Shares the expected-date property with the future accede state.
    TimestampDeadProperty l_prop = getTimestampProperty(State.ACCEDE_DATE_EXPECTED,p_context);
    // Null is returned when no expected date has been set.
    if (l_prop != null) {
      return l_prop.getTimestampValue();
    }

    return null;
  }

  /**
     * Gets the location associated with the accede action.
     *
     * @param p_context the current context
     * @return the location associated with the accede action if there is one
     * @exception BridelinException if there was a problem getting the location
     */
  public String getAccedeLocation(Context p_context) throws BridelinException {
    // Shares the location property with the other accede states.
    StringDeadProperty l_prop = getStringProperty(State.ACCEDE_LOCATION,p_context);

    // Null is returned when no location has been set.
    if (l_prop != null) {
      return l_prop.getValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected PendingAccedeState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
