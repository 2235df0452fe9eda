package com.bridelin.storageServer.api.recordsManagement.disposition.states;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringArrayDeadProperty;
import com.bridelin.common.properties.StringDeadProperty;
import com.bridelin.common.properties.TimestampArrayDeadProperty;
import com.bridelin.common.properties.TimestampDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.recordsManagement.disposition.DispositionScheduleUtil;

/**
 * Base of the disposition states. A state holds only an entry ID, and every property getter looks
 * the entry up again and reads the named property. A getter returns null when that property is
 * absent.
 */
public abstract class State {
  /**
   * Set once in the constructor; this is the only per-instance state.
   */
  private String m_entryID;

  /**
   * The entry must be non-null; its ID is read at once.
   */
  protected State(FileSystemEntry p_entry) {
    m_entryID = p_entry.getEntryID();
  }

  static {
    // Registers this file's version string once, when the class is first loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/states/State.java#15 $");
  }

  /*PROPERTY NAMES*/

  /** The date that has been set for the accede-ing to occur. (protected access)
   * @summary protected name for ACCEDE_DATE_EXPECTED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String ACCEDE_DATE_EXPECTED = "ACCEDE_DATE_EXPECTED";

  /** The date accede occurred. (protected access)
   * @summary protected name for ACCEDE_DATE_OCCURRED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String ACCEDE_DATE_OCCURRED = "ACCEDE_DATE_OCCURRED";

  /** Where the items were accede-ed or are going to be accede-ed to.(protected access)
   * @summary protected name for ACCEDE_LOCATION
   * @see com.bridelin.common.properties.StringDeadProperty
   */
  public static final String ACCEDE_LOCATION = "ACCEDE_LOCATION";

  /** Date expected for a cutoff to occur.(protected access)
   * @summary protected name for CUTOFF_DATE_EXPECTED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String CUTOFF_DATE_EXPECTED = "CUTOFF_DATE_EXPECTED";

  /** Date that the cufoff ocurred.(protected access)
   * @summary protected name for CUTOFF_DATE_OCCURRED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String CUTOFF_DATE_OCCURRED = "CUTOFF_DATE_OCCURRED";

  /** The date that has been set for the destroyion to occur. (protected access)
   * @summary protected name for DESTROY_DATE_EXPECTED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String DESTROY_DATE_EXPECTED = "DESTROY_DATE_EXPECTED";

  /** The date destroy occurred. (protected access)
   * @summary protected name for DESTROY_DATE_OCCURRED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String DESTROY_DATE_OCCURRED = "DESTROY_DATE_OCCURRED";

  /** Comments associated with the freezes that are acting on the item.
   * @summary protected name for FREEZE_COMMENTS
   * @see com.bridelin.common.properties.StringArrayDeadProperty
   */
  public static final String FREEZE_COMMENTS = "FREEZE_COMMENTS";

  /** Dates when the freezes were applied to the item.
   * @summary protected name for FREEZE_DATES
   * @see com.bridelin.common.properties.TimestampArrayDeadProperty
   */
  public static final String FREEZE_DATES = "FREEZE_DATES";

  /** The date that has been set for the transfer to occur.
   * @summary protected name for TRANSFER_DATE_EXPECTED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String TRANSFER_DATE_EXPECTED = "TRANSFER_DATE_EXPECTED";

  /** The date transfer occurred.
   * @summary protected name for TRANSFER_DATE_OCCURRED
   * @see com.bridelin.common.properties.TimestampDeadProperty
   */
  public static final String TRANSFER_DATE_OCCURRED = "TRANSFER_DATE_OCCURRED";

  /** Where the item(s) were transferred to or are to be transferred to.
   * @summary protected name for TRANSFER_LOCATION
   * @see com.bridelin.common.properties.StringDeadProperty
   */
  public static final String TRANSFER_LOCATION = "TRANSFER_LOCATION";

  /** Dates when each of the unfreezes occured for the item. The order of the freeze mirrors the order of the FREEZE_COMMENTS and UNFREEZE_COMMENTS
   * @summary protected name for UNFREEZE_DATES
   * @see com.bridelin.common.properties.TimestampArrayDeadProperty
   */
  public static final String UNFREEZE_DATES = "UNFREEZE_DATES";

  /** Comment(s) associated with removing the freeze disposition
   * @summary protected name for UNFREEZE_COMMENTS
   * @see com.bridelin.common.properties.StringArrayDeadProperty
   */
  public static final String UNFREEZE_COMMENTS = "UNFREEZE_COMMENTS";

  /** The current state the item is in.
   * @summary protected name for STATE
   */
  public static final String STATE = "STATE";

  /*STATE CODES*/

  /**
   * Cutoff state.
   *
   */
  public static final int CUTOFF = 0;
  /**
   * Pre-Cutoff state.
   *
   */
  public static final int PRECUTOFF = 1;
  /**
   * FutureAccede state.
   *
   */
  public static final int FUTURE_ACCEDE = 2;
  /**
   * PendingAccede state.
   *
   */
  public static final int PENDING_ACCEDE = 3;
  /**
   * Accede state.
   *
   */
  public static final int ACCEDED = 4;
  /**
   * FutureTransfer state.
   *
   */
  public static final int FUTURE_TRANSFER = 5;
  /**
   * PendingTransfer state.
   *
   */
  public static final int PENDING_TRANSFER = 6;
  /**
   * Transferred state.
   *
   */
  public static final int TRANSFERRED = 7;
  /**
   * FutureDestory state
   *
   */
  public static final int FUTURE_DESTROY = 8;
  /**
   * PendingDestory state
   *
   */
  public static final int PENDING_DESTROY = 9;
  /**
   * Destory state
   *
   */
  public static final int DESTROYED = 10;
  /**
   * Frozen
   *
   */
  public static final int FROZEN = 11;
  /**
   * NotFrozen
   *
   */
  public static final int NOT_FROZEN = 12;

  /**
   * Turns stored state codes into state objects, one per input string, in the same order. All of
   * them share the same entry. An empty array gives an empty result. Duplicate codes give separate
   * objects.
   */
  protected static State[] generateStates(String[] p_stateNumbers, FileSystemEntry p_entry) throws InternalException{
    // The result has the same length as the input, so index i of the result always matches code i.
    State[] l_states = new State[p_stateNumbers.length];

    for (int i = 0; i < p_stateNumbers.length; i++) {
      // A code that is not a whole number makes parseInt throw NumberFormatException, which is not
      // turned into InternalException. For example "3" gives PendingAccedeState, while "3a"
      // throws.
      switch (Integer.parseInt(p_stateNumbers[i])) {
      // The case order does not matter, because each code value appears only once.
      case CUTOFF:
        l_states[i] = new CutoffState(p_entry);
        break;
      case PRECUTOFF:
        l_states[i] = new PreCutoffState(p_entry);
        break;
      case FUTURE_ACCEDE:
        l_states[i] = new FutureAccedeState(p_entry);
        break;
      case PENDING_ACCEDE:
        l_states[i] = new PendingAccedeState(p_entry);
        break;
      case ACCEDED:
        l_states[i] = new AccededState(p_entry);
        break;
      case PENDING_TRANSFER:
        l_states[i] = new PendingTransferState(p_entry);
        break;
      case FUTURE_TRANSFER:
        l_states[i] = new FutureTransferState(p_entry);
        break;
      case TRANSFERRED:
        l_states[i] = new TransferredState(p_entry);
        break;
      case PENDING_DESTROY:
        l_states[i] = new PendingDestroyState(p_entry);
        break;
      case FUTURE_DESTROY:
        l_states[i] = new FutureDestroyState(p_entry);
        break;
      case DESTROYED:
        l_states[i] = new DestroyedState(p_entry);
        break;
      case FROZEN:
        l_states[i] = new FrozenState(p_entry);
        break;
      case NOT_FROZEN:
        l_states[i] = new NotFrozenState(p_entry);
        break;
      // Any whole number outside 0 to 12 (for example 13 or -1) stops the whole conversion, so no
      // partial array is returned.
      default:
        throw new InternalException("Undefined state value: " + p_stateNumbers[i]);
      }
    }
    return l_states;
  }


  /**
   * The entry is found again from its ID on every call, using the caller's context. The false
   * argument is passed through unchanged to the lookup.
   */
  protected FileSystemEntry getEntry(Context p_context) throws BridelinException {
    return FileSystem.findEntryFromEntryID(m_entryID,false,p_context);
  }

  /**
   * All four helpers below follow the same pattern: look up the entry afresh, then read one dead
   * property from it by name.
   */
  protected StringArrayDeadProperty getStringArrayProperty(String p_propName, Context p_context) throws BridelinException {
    return DispositionScheduleUtil.getStringArrayProperty(getEntry(p_context),p_propName,p_context);
  }

  protected StringDeadProperty getStringProperty(String p_propName, Context p_context) throws BridelinException {
    return DispositionScheduleUtil.getStringProperty(getEntry(p_context),p_propName,p_context);
  }

  protected TimestampArrayDeadProperty getTimestampArrayProperty(String p_propName, Context p_context) throws BridelinException {
    return DispositionScheduleUtil.getTimestampArrayProperty(getEntry(p_context),p_propName,p_context);
  }

  /**
   * Callers that read two properties make two separate lookups, and the entry can change between
   * them.
   */
  protected TimestampDeadProperty getTimestampProperty(String p_propName, Context p_context) throws BridelinException {
    return DispositionScheduleUtil.getTimestampProperty(getEntry(p_context),p_propName,p_context);

  }
}
