package com.bridelin.common.api;

/**
 * This class represents a "value" that can be modified and is then
 * read by one or more observers when it has changed.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableBoolean.java#17 $
 */
public class ObservableBoolean extends ObservableValue
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableBoolean.java#17 $"); };

    /**
     * Creates a new ObservableBoolean and sets the default/initial value.
     * @param p_defaultValue The initial value.
     */
    public ObservableBoolean( boolean p_defaultValue )
    {
        // Sets both the current and the default value, so getValue and getDefault both succeed
        // from the start.
        m_value = p_defaultValue;
        m_hasValue = true;
        m_defaultValue = p_defaultValue;
        m_hasDefaultValue = true;
    }

    /**
     * Creates a new empty ObservableBoolean.
     */
    public ObservableBoolean()
    {
        // With neither a value nor a default, getValue and getDefault both throw NoValueException
        // until setValue is called.
        m_hasValue = false;
        m_hasDefaultValue = false;
    }
    
    /**
     * Sets the value, not marking this valu as "default".  If the value being
     * set is different, calls Observable.notifyObservers().
     */
    public void setValue( boolean p_newValue )
    {
        // Observable only delivers notifyObservers when setChanged was called, so this check
        // decides whether observers hear about the change.
        if ( !m_hasValue )
        {
            //Didn't have a value, now we do.
            setChanged();
        }
        else if ( m_value != p_newValue )
        {
            //Value has changed from original value.
            setChanged();
        }
        
        m_value = p_newValue;
        m_hasValue = true;
        // Any explicit set counts as confirmed, even when it repeats the current value.
        m_hasBeenConfirmed = true;
        // Without an argument, observers are told that a change happened but not what the old
        // value was.
        notifyObservers();
    }

    /**
     * Gets the value, if there is one.
     * @throws NoValueException If there is no value or default value.
     */
    public boolean getValue()
        throws NoValueException
    {
        if ( m_hasValue )
        {
            return m_value;
        }
        else
        {
            throw new NoValueException("ObservableBoolean:26", "No value has been set for this ObservableBoolean", this);
        }
    }

    /**
     * Gets the default value, if there is one.
     * @throws NoValueException If there is no default value.
     */
    public boolean getDefault()
        throws NoValueException
    {
        if ( hasDefaultValue() )
        {
            return m_defaultValue;
        }
        else
        {
            throw new NoValueException("ObservableBoolean:55", "No default value has been set for this ObservableInteger", this);
        }
    }

    private boolean m_value;
    private boolean m_defaultValue;
    private boolean m_hasValue;
}
