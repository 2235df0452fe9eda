package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringArrayDeadProperty;
import com.bridelin.common.properties.TimestampArrayDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

/**
 * Represents the current state of not being frozen.
 *
 * @summary Represents the current state of not being frozen.
 */

public class NotFrozenState
  extends State {
  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/NotFrozenState.java#14 $");
  }

  /**
     * Get the comments associated with the last unfreeze.
     *
     * @param p_context the current context
     * @return strings containing comments associated with the last unfreeze
     * @exception BridelinException there was a problem retrieving the unfreeze comment
     */
  public String[] getUnfreezeComments(Context p_context) throws BridelinException {
    // Entries are expected to line up by index with the unfreeze dates and freeze comments.
    StringArrayDeadProperty l_prop = getStringArrayProperty(State.UNFREEZE_COMMENTS,p_context);

    // Null, not an empty array, is returned when the property is absent.
    if (l_prop != null) {
      return l_prop.getStringValues();
    }

    return null;
  }

  /**
     * Get the dates the last unfreezed occurred.
     *
     * @param p_context the current context
     * @return dates the unfreeze occured
     * @exception BridelinException there was a problem retrieving the unfreeze dates
     */
  public Timestamp[] getUnfreezeDates(Context p_context) throws BridelinException {
    // Read in a separate entry lookup from the comments, so the two arrays are consistent only if
    // the entry did not change in between.
    TimestampArrayDeadProperty l_prop = getTimestampArrayProperty(State.UNFREEZE_DATES,p_context);

    // Null is returned when the property is absent.
    if (l_prop != null) {
      return l_prop.getTimestampValues();
    }

    return null;
  }

  /*** USE THIS CONSTRUCTOR WHEN RETRIEVING THE OBJECT ***/
  protected NotFrozenState(FileSystemEntry p_entry) {
    super(p_entry);
  }
}
