package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents an accede disposition state that is occuring.
 *
 * @summary State representing accede state occurring
 */
public class AccededState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/AccededState.java#16 $");
  }

  /**
     * Get the actual date the accede action occurred.
     *
     * @param p_context the current context
     * @return the actual date the accede action occurred.
     * @exception BridelinException when there was a problem retrieving the occurred date
     */
  public Timestamp getAccedeDateOccurred(Context p_context) throws BridelinException {
    // Each call looks the entry up again by its ID, so the value reflects the entry as it is now,
    // not as it was when this state was built.
    TimestampDeadProperty l_prop = getTimestampProperty(State.ACCEDE_DATE_OCCURRED,p_context);

    // A missing property yields null instead of an exception.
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
     *
     * @exception BridelinException when there was a problem retrieving the loc
     */
  public String getAccedeLocation(Context p_context) throws BridelinException {
    // The location is read fresh from the entry on each call; null means no location property is
    // set.
    StringDeadProperty l_prop = getStringProperty(State.ACCEDE_LOCATION,p_context);

    if (l_prop != null) {
      return l_prop.getValue();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected AccededState(FileSystemEntry p_entry) {
    // Only the entry ID is kept, so this state holds no reference to the entry object itself.
    super(p_entry);
  }
}
