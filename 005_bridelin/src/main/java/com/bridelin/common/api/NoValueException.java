package com.bridelin.common.api;

/**
 * Exception thrown when you try to read a value that doesn't exist.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/NoValueException.java#16 $
 */
public class NoValueException extends BridelinException
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/NoValueException.java#16 $"); };

    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string.
     * @param p_needsValue The ObservableValue that needs to be set.
     */
    public NoValueException( String p_location, String p_message, ObservableValue p_needsValue )
    {
        // Location and message are joined with a single space, so the location shows up as the
        // start of getMessage.
        super( p_location + " " + p_message );
        // Keeping the value lets a caller find out which setting was missing and give it a value.
        m_needsValue = p_needsValue;
    }

    /**
     * Returns the ObservableValue that was missing a value.
     */
    public ObservableValue getWhatNeedsValue()
    {
        return m_needsValue;
    }

    private ObservableValue m_needsValue = null;
}
