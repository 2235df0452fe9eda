package com.bridelin.common.api;

import java.util.Observable;

/**
 * Base class for holding values that notify their observers when they change.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableValue.java#16 $
 */
public abstract class ObservableValue
    extends Observable
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableValue.java#16 $"); };

    /**
     * Returns true if there is a default value.
     */
    public boolean hasDefaultValue()
    {
        // Set by the subclasses' constructors and setters; it stays false until one of them gives
        // a default.
        return m_hasDefaultValue;
    }

    /**
     * Returns true if a value has been explicitly set.
     */
    public boolean hasBeenConfirmed()
    {
        // Only setValue sets this; constructors that give a starting value leave it false.
        return m_hasBeenConfirmed;
    }

    protected boolean m_hasDefaultValue = false;
    protected boolean m_hasBeenConfirmed = false;


    protected ObservableValue()
    {
    }
}
