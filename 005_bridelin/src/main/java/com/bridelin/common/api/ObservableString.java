package com.bridelin.common.api;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a "value" that can be modified and is then
 * read by one or more observers when it has changed.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableString.java#22 $
 */
public class ObservableString extends ObservableValue
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableString.java#22 $"); };

    
    /**
     * Creates a new ObservableString and sets the default/initial value.
     * @param p_defaultValue The initial value.
     */
    public ObservableString( String p_defaultValue )
    {
        // The no-argument constructor runs first so its defaults are in place before setDefault
        // marks a default.
        this();
        setDefault( p_defaultValue );
        // Sets the field directly rather than through setValue, so no observers are notified and
        // hasBeenConfirmed stays false.
        m_value = p_defaultValue;
        m_hasValue = true;
    }

    /**
     * Creates a new empty ObservableString.
     */
    public ObservableString()
    {
        // m_hasValue begins false from its field initializer, so a new empty instance has neither
        // value nor default.
        m_hasDefaultValue = false;
    }
    
    /**
     * Sets the default value for this ObservableString.
     */
    public void setDefault( String p_default )
    {
        // Changing the default never notifies observers and leaves the current value as it is.
        m_defaultValue = p_default;
        m_hasDefaultValue = true;
    }

    /**
     * Sets the value, not marking this valu as "default".  If the value being
     * set is different, calls Observable.notifyObservers().
     */
    public void setValue( String p_newValue )
    {
        //check to see if the value has changed
        if ( !m_hasValue )
        {
            //Didn't have a value, now we do.
            setChanged();
        }
        else if ( !StringUtils.equals( m_value, p_newValue ) )
        {
            //Value has changed from original value.
            setChanged();
        }
       
        m_value = p_newValue;
        m_hasValue = true;
        m_hasBeenConfirmed = true;
        notifyObservers();
    }

    /**
     * Gets the value, if there is one.
     * @throws NoValueException If there is no value or default value.
     */
    public String getValue()
        throws NoValueException
    {
        if ( m_hasValue )
        {
            return m_value;
        }
        else
        {
            throw new NoValueException("ObservableString25", "No value has been set for this ObservableString", this);
        }
    }

    /**
     * Gets the default value, if there is one.
     * @throws NoValueException If there is no default value.
     */
    public String getDefault()
        throws NoValueException
    {
        if ( hasDefaultValue() )
        {
            return m_defaultValue;
        }
        else
        {
            throw new NoValueException("ObservableString:30", "No default value has been set for this ObservableString", this);
        }
    }
    
    /**
     * Gets the value, if there is one else returns the default value.  If the value and default value are
     * unset a blank string is returned.
     */
    public String getValueOrDefault()
    {
        if ( m_hasValue )
        {
            // A value that was set explicitly to null is returned as null, not as the default or
            // "".
            return m_value;
        }else if ( this.hasDefaultValue() )
        {
            return m_defaultValue;
        }
        else
        {
            return "";
        }
    }    

    /**
     * Returns the String value and cannot throw a NoValueException.
     * If no value is set, a blank string is returned.
     */
    public String toString()
    {
        // Can return null when the value or the default was set to null.
        return getValueOrDefault();
    }

    private String m_value;
    private String m_defaultValue;
    private boolean m_hasValue = false;
}
