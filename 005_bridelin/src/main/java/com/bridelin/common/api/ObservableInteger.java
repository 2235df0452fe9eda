package com.bridelin.common.api;

/**
 * This class represents a "value" that can be modified and is then
 * read by one or more observers when it has changed.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableInteger.java#20 $
 */
public class ObservableInteger extends ObservableValue
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/ObservableInteger.java#20 $"); };

    
    
    /**
     * Creates a new ObservableInteger and sets the default/initial value.
     * @param p_defaultValue The initial value.
     */
    public ObservableInteger( int p_defaultValue )
    {
        m_value = p_defaultValue;
        m_hasValue = true;
        m_defaultValue = p_defaultValue;
        m_hasDefaultValue = true;
    }

    /**
     * Creates a new empty ObservableInteger.
     */
    public ObservableInteger()
    {
        m_hasValue = false;
        m_hasDefaultValue = false;
    }

    /**
     * Sets the value, not marking this valu as "default".  If the value being
     * set is different, calls Observable.notifyObservers().
     */
    public void setValue( int p_newValue )
    {
        //Check to see if the value is changing, so we can notify our observers.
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

        // The -1 is never sent on its own; l_hasOldValue decides whether an old value goes out at
        // all.
        int l_oldValue = -1;
        boolean l_hasOldValue = false;
        if ( m_hasValue )
        {
            l_oldValue = m_value;
            l_hasOldValue = true;
        }
        m_value = p_newValue;
        m_hasValue = true;
        m_hasBeenConfirmed = true;       
        
        // On the first set, observers get a null argument; after that they get the previous value
        // boxed as an Integer.
        if (l_hasOldValue)
            notifyObservers( Integer.valueOf(l_oldValue) );
        else
            notifyObservers();

    }

    /**
     * Gets the value, if there is one.
     * @throws NoValueException If there is no value or default value.
     */
    public int getValue()
        throws NoValueException
    {
        if ( m_hasValue )
        {
            return m_value;
        }
        else
        {
            throw new NoValueException("ObservableInteger:26", "No value has been set for this ObservableInteger", this);
        }
    }

    /**
     * Gets the default value, if there is one.
     * @throws NoValueException If there is no default value.
     */
    public int getDefault()
        throws NoValueException
    {
        if ( hasDefaultValue() )
        {
            return m_defaultValue;
        }
        else
        {
            throw new NoValueException("ObservableInteger:31", "No default value has been set for this ObservableInteger", this);
        }
    }

    /**
     * Convenience method that simply checks for a quick equality of values
     * given an input int. Returns false if there is no value set.
     */
    public boolean valueEquals( int p_value )
    {
        if ( m_hasValue )
        {
            return ( m_value == p_value );
        }
        else
        {
            //Who are we kidding, we don't have a value so it definitely
            //can't equal anything.
            return false;
        }
    }
    
    /**
     * Returns the int value of the ObservableInteger as a string, or
     * the default value.  If neither are set, returns a blank string.
     */
    public String toString()
    {
        // The NoValueException catch can't be reached, because each getter is only called after
        // its own check.
        try
        {
            if ( m_hasValue )
            {
                return String.valueOf( getValue() );
            }
            else if ( hasDefaultValue() )
            {
               return String.valueOf( getDefault() );
            }
            else
            {
                //no value or default set
                return "";
            }
        }
        catch ( NoValueException l_nve )
        {
            //should never occur since we check before calling
        }
        
        // Reached only if one of the guarded getters throws anyway; the result is "" as when
        // nothing is set.
        return "";
    }

    private int m_value;
    private int m_defaultValue;
    private boolean m_hasValue;
}
