package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.properties.StringArrayDeadProperty;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.recordsManagement.disposition.states.State;
import com.bridelin.storageServer.properties.api.Property;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This object represents a document's states in the disposition process.
 * Please read the disposition documentation for a more thorough explanation
 * of state transitions and retention stages.
 * <p>
 * The states are kept as a string array property on the entry.  The setters
 * below remove the state being left, if present, and add the state being
 * entered.  They change only the Storage Server state, not the disposition
 * process.
 */
public abstract class StateInternal extends State {
    
    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/StateInternal.java#14 $");
    }

    // STATIC METHODS

    /**
     * Generate an array of states based on a FileSystemEntry's properties.
     *
     * @param p_entry The FileSystemEntry.
     * @return An array of states.
     */
    public static State[] generateStates(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	try {
	    // A missing STATE property gives an empty array, so an entry with no states yields an
	    // empty result rather than an error.
	    return generateStates( getValueOfStateProperty(p_entry, p_context), p_entry);
	} catch(InternalException l_ie) {
	    throw new StorageServerException("StateInternal:46", l_ie, p_context);
	}
    }

    /**
     * Set a document into the cutoff state.
     *
     * A cutoff state is obtained by removing the pending cutoff state
     * and adding the cutoff state.  All other existing states are
     * kept.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setCutoffState(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	// The remove runs before the add; each one separately reads and rewrites the STATE property.
	removeState(p_entry, 1, p_context);
	addState(p_entry, 0, p_context);
    }

    /**
     * Get a version series to its initial state.
     *
     * First, all states are cleared.  Next, all state properties are
     * removed.
     *
     * @param p_entry Any version in the version series.
     */
    public static void clearAllStates(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	// Passing null deletes the STATE property entirely instead of storing an empty array.
	setValueOfStateProperty(p_entry, null, p_context);
	clearProperty(p_entry, "DESTROY_DATE_EXPECTED", p_context);
	clearProperty(p_entry, "DESTROY_DATE_EXPECTED", p_context);
	clearProperty(p_entry, "ACCEDE_DATE_EXPECTED", p_context);
	clearProperty(p_entry, "TRANSFER_DATE_EXPECTED", p_context);
	clearProperty(p_entry, "DESTROY_DATE_OCCURRED", p_context);
	clearProperty(p_entry, "ACCEDE_DATE_OCCURRED", p_context);
	clearProperty(p_entry, "TRANSFER_DATE_OCCURRED", p_context);
	clearProperty(p_entry, "CUTOFF_DATE_EXPECTED", p_context);
	clearProperty(p_entry, "CUTOFF_DATE_OCCURRED", p_context);
	clearProperty(p_entry, "FREEZE_COMMENTS", p_context);
	clearProperty(p_entry, "UNFREEZE_COMMENTS", p_context);
	clearProperty(p_entry, "FREEZE_DATES", p_context);
	clearProperty(p_entry, "UNFREEZE_DATES", p_context);	
	clearProperty(p_entry, "ACCEDE_LOCATION", p_context);
	clearProperty(p_entry, "TRANSFER_LOCATION", p_context);
    }

    /**
     * Set a version series to the pending cutoff state.
     *
     * A state is added to signify that a pending cutoff state exists.
     * No existing states or properties are removed.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setPendingCutoff(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	addState(p_entry, 1, p_context);
    }

    /**
     * Set a version series to the future accede state.
     *
     * A future accede state is added only.  No other states are
     * affected.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setFutureAccede(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	addState(p_entry, 2, p_context);
    }

    /**
     * Set a version series to the future transfer state.
     *
     * A future transfer state is added only.  No other states are
     * affected.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setFutureTransfer(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	addState(p_entry, 5, p_context);
    }

    /**
     * Set a version series to the future destroy state.
     *
     * A future destroy state is added only.  No other states are
     * affected.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setFutureDestroy(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	addState(p_entry, 8, p_context);
    }

    /**
     * Set a version series to the pending accede state.
     *
     * A future accede state, if it exists, is removed.
     * A pending accede state is added.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setPendingAccede(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 2, p_context);
	addState(p_entry, 3, p_context);
    }

    /**
     * Set a version series to the accede state.
     *
     * No other stages are affected.  Pending accede state is removed.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setAcceded(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 3, p_context);
	addState(p_entry, 4, p_context);
    }

    /**
     * Set a version series to the pending transfer state.
     *
     * A future transfer state, if it exists, is removed.
     * A pending transfer state is added.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setPendingTransfer(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 5, p_context);
	addState(p_entry, 6, p_context);
    }

    /**
     * Set a version series to the transferred state.
     *
     * No other stages are affected.  Pending transfer is removed.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setTransferred(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 6, p_context);
	addState(p_entry, 7, p_context);
    }

    /**
     * Set a version series to the untransferred state.
     *
     * First, the transferred state is removed.  Next, the pending
     * transfer state is re-added.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setUntransferred(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	// This reverses setTransferred, putting state 6 back in place of 7.
	removeState(p_entry, 7, p_context);
	addState(p_entry, 6, p_context);
    }

    /**
     * Set a version series to the pending destroy state.
     *
     * The future destroy state, if it appears, is removed.  Pending
     * destroy is added instead.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setPendingDestroy(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 8, p_context);
	addState(p_entry, 9, p_context);	
    }

    /**
     * Set a version series to the destroyed state.
     *
     * The pending destroy state is removed.  No other stages are
     * affected.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setDestroyed(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 9, p_context);
	addState(p_entry, 10, p_context);	
    }

    /**
     * Set a version series to the frozen state.
     * The not frozen state is removed, if applicable.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setFrozen(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	// States 11 and 12 are mutually exclusive: each setter removes the other one before adding its
	// own.
	removeState(p_entry, 12, p_context);
	addState(p_entry, 11, p_context);
    }

    /**
     * Set a version series to the not frozen state.
     * 
     * The not frozen state is added.
     * The frozen state is removed, if it exists.
     *
     * @param p_entry Any version in the version series.
     */
    public static void setNotFrozen(FileSystemEntry p_entry, Context p_context)
    throws BridelinException
    {
	removeState(p_entry, 11, p_context);
	addState(p_entry, 12, p_context);
    }

    // NON-PUBLIC METHODS

    protected StateInternal(FileSystemEntry p_entry) {
	super(p_entry);
    }

    /**
     * A missing property is returned as an empty array, so callers never have to deal with null.
     */
    private static String[] getValueOfStateProperty(FileSystemEntry          p_entry,
						    Context         p_context)
    throws BridelinException
    {
	PropertyDefinition l_propDef =
	    DispositionScheduleUtil.getStringArrayPropertyDefinition("STATE",  p_context);
	
	StringArrayDeadProperty l_prop =
	    (StringArrayDeadProperty)p_entry.getProperty(l_propDef, false, p_context);
	
	if ( l_prop == null ) {
	    return new String [] {};
	}
	
	return l_prop.getStringValues();
    }

    private static void clearProperty(FileSystemEntry    p_entry,
			              String   p_propertyName,
				      Context p_context)
    throws BridelinException
    {
	// Properties are looked up in the StorageServer namespace; a name with no definition is
	// skipped silently.
	PropertyDefinition l_propDef =
	    PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer",
							     p_propertyName, 
							     p_context);
	
	if ( l_propDef == null) {
	    return;
	} 

	// Deleting only happens when the property exists, so clearing an absent property does nothing.
	Property l_prop = p_entry.getProperty(l_propDef, false, p_context);
	if (l_prop != null) {
	    p_entry.deleteProperty(l_prop, false, p_context);
	}
    }



    private static void setValueOfStateProperty(FileSystemEntry    p_entry,
					        String[]    p_states,
					        Context p_context)
    throws BridelinException
    {
	
	PropertyDefinition l_propDef = 
	    DispositionScheduleUtil.getStringArrayPropertyDefinition("STATE", 
							  p_context);
	
	StringArrayDeadProperty l_prop =
	    (StringArrayDeadProperty)p_entry.getProperty(l_propDef, false, p_context);
	
	// Null means delete the property. A non-null array, even an empty one, updates the existing
	// property or creates a new one.
	if ( p_states == null ) {
	    if (l_prop != null) {
		p_entry.deleteProperty(l_prop, false, p_context);
	    }
	    return;
	} else {
	    if (l_prop != null) {
		l_prop.setStringValues(p_states, false, p_context);
	    } else {
		p_entry.addStringArrayProperty(l_propDef, 
						   p_states,  
						   false,
						   p_context);
	    }
	}
    }

    // lowest level methods that mutate state

    private static void addState(FileSystemEntry          p_entry,
			         int         p_state,
			         Context p_context)
    throws BridelinException
    {
	String[] l_states = getValueOfStateProperty(p_entry, p_context);
	// States are stored as decimal strings, for example 3 becomes "3". Using a set means adding a
	// state twice leaves one copy, and the stored order is not kept.
	HashSet l_stateSet = new HashSet( Arrays.asList(l_states));
	l_stateSet.add(p_state + "");
	String[] l_newStates = 
	    (String []) l_stateSet.toArray(new String[0]);
	setValueOfStateProperty(p_entry, l_newStates, p_context);
    }


    private static void removeState(FileSystemEntry          p_entry,
			            int         p_state,
			            Context p_context)
    	throws BridelinException
    {
	// This read-modify-write is not atomic against other writers of the same entry within this
	// method.
	String[] l_states = getValueOfStateProperty(p_entry, p_context);
	HashSet l_stateSet = new HashSet( Arrays.asList(l_states));
	// Removing a state that is absent still rewrites the property with the same values.
	l_stateSet.remove(p_state + "");
	String[] l_newStates = 
	    (String []) l_stateSet.toArray(new String[0]);
	setValueOfStateProperty(p_entry, l_newStates, p_context);
    }
}
