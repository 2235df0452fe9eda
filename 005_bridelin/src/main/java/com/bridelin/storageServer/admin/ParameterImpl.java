package com.bridelin.storageServer.admin;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.Parameter;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;

import java.util.Vector;

/**
 * <p> Configuration parameter for xss. </p>
 * 
 */
public class ParameterImpl  extends Parameter
                            implements Cloneable
{
    /**
     * <p> Returns the Name of this ParameterImpl. </p>
     * 
     * <p>
     * This is the Name of this specific <code>ParameterImpl</code>
     * </p>
     * 
     * @return String The name  (not null). 
     */
    public String getName( ) 
    { 
        return m_name;
    }

    /**
     * <p> Returns the current Value of this ParameterImpl. </p>
     * 
     * <p>
     * This is the current Value of this specific <code>ParameterImpl</code>, 
     * which is not the same as the default parameter value.
     * The parameters are loaded from the database first if that has not happened yet.
     * </p>
     * 
     * @return String The Value of the <code>ParameterImpl</code> (not null). 
     */
    public String getValue( ) 
    { 
        // getValue lazily triggers ParameterMaster.init(true) on first read if the database load
        // has not happened yet, so the first caller can pay for the load; later calls go straight
        // to the cached field.
        if (!ParameterMaster.isLoadedFromDB())
        {
            ParameterMaster.init(true);
        }
        return m_value;
    }

    /**
     * <p> Returns the initial Value of this ParameterImpl. </p>
     * 
     * <p>
     * This is the initial default Value of this specific <code>ParameterImpl</code>.
     * The default value is assigned when Bridelin creates the RDBMS configuration data.
     * After the RDBMS is created, a new default value should not be assigned.
     * Overriding the current parameter value with a new default value should be handled
     * by setting and saving the new value.
     * </p>
     * 
     * @return String The default Value of the <code>ParameterImpl</code> (not null). 
     */
    public String getDefaultValue( ) 
    { 
        return m_defaultValue;
    }

    /**
     * <p> Returns the Type of this Parameter. </p>
     * 
     * <p>
     * This is the Type of this specific <code>ParameterImpl</code>
     * </p>
     * 
     * @return boolean The Type. True
     * is for a global property, false is a server parameter.
     */
    public boolean getType( ) 
    { 
        return m_isGlobal;
    }

    /**
     * <p> Returns the hashcode for this Parameter object. </p>
     * 
     * @return int The hashcode for this Parameter object.
     */
    public int hashCode() {
        // Combines name, value and server group, matching the fields equals compares (plus the
        // global flag there), so equal parameters always hash alike. Since getValue is part of it,
        // the hash changes whenever the value changes, so a ParameterImpl kept in a hashed
        // collection can become unreachable after setValue.
        return (getName().hashCode() + getValue().hashCode()) + m_serverGroupName.hashCode();
    }
    
    /**
     * Tests whether or not this parameter type is global or not. Global
     * parameters are always set to the default. Individual server parameters potentially
     * override the default parameters.
     * 
     * @return true if this parameter is a global parameter, false otherwise.
     */
    public boolean isGlobal()
    {
        return m_isGlobal;
    }

    /**
     * Tests whether a real parameter is inherited from a global value 
     * 
     * @return true if the parameter is inherited from the global value, false otherwise
     */
    public boolean isInherited()
    {
        return m_inherited;
    }

    /**
     * Assigns the value of this parameter using validity checking
     * 
     * @param value The string to assign
     * @return null if this works, otherwise a descriptive string
     *         indicative of the parameter not being in a suitable form
     */
    public String startupSetValue(String value)
    {
        String setStatus = null;
        // Invalid database values are not applied: the previous value is kept and the rejected
        // text is stored via setInvalidValue so isValid reports false. Returns null on success,
        // otherwise a message naming the value, parameter and problem.
        String problem = checkValid(value);
        if (problem != null)
        {
            setStatus = "Invalid value (" + value + ") in database for parameter " + m_name + ": " + problem + "\n";
            setInvalidValue(value);
        }
        else
        {
            // A valid value loaded at startup does not clear an earlier stored invalid value; only
            // setParameterValue clears it.
            setValue(value);
        }
        return setStatus;
    }

    /**
     * Sets this Parameter value. This goes through the ParameterMaster object.
     * 
     * @param p_value - a String containing the new parameter value.
     * @param p_context - the xss context for this operation
     * @exception com.bridelin.storageServer.admin.api.AdminInputException
     *              The value was found to be invalid
     */
    public void setParameterValue(String p_value, Context p_context) throws  NumberFormatException, BridelinException
    {
        // Validation runs before anything changes, so a rejected value leaves the cached value,
        // the invalid marker and the stored configuration untouched.
        String problem = checkValid(p_value);
        if (problem != null)
        {
            // Parameter was not OK - throw exception
            if (XSSLog.m_bAdminTrace)
                XSSLog.log(35, "ParameterImpl:205", "Invalid value (" + p_value + ") set attempted for parameter '"+m_name+"'.");
            
            throw new AdminInputException("ParameterImpl:208", problem, new String[] { m_name }, p_context);
        }

        // Checks out - save off and cache
        setValue(p_value);
        setInvalidValue(null); // it is now valid
        ParameterMaster.setParameter(p_context, m_serverGroupName, m_name, p_value);
        
        // the parameter could be inherited if it is the same as the global setting, but
        // they are setting it at a server group level so it should not be considered inherited
        if ( ! m_serverGroupName.equals("default") ) {
            setInherited(false);
        }
        
        if (XSSLog.m_bAdminTrace)
            XSSLog.log(35, "ParameterImpl:105", "Parameter " + m_name + " set to new value '" + p_value + "'");
    }

    /**
     * Sets whether this Parameter value is to be inherited from the default parameter set
     * 
     * @param p_inherited indicates whether the value is to be inherited
     * @param p_context the xss context for this call
     */
    public void setInherited(boolean p_inherited, Context p_context) throws BridelinException
    {
        // Global parameters and the default group cannot switch inheritance; both are rejected
        // with a StorageServerException before any state is touched.
        if ( m_isGlobal )
        {
            throw new StorageServerException("Cannot set inheritance from  default on a global parameter",
                                             p_context);
        }
        
        if ( m_serverGroupName.equals("default") )
        {
            throw new StorageServerException("Cannot set inheritance from default on default server group",
                                             p_context);
        }
        
        // Going from inherited to local writes the current value at server-group scope so the
        // group keeps the same value it showed before.
        if ( m_inherited && ! p_inherited )
        {
            // was inherited, now isn't -- set new value at the server group scope
            ParameterMaster.setParameter( p_context, m_serverGroupName, m_name, m_value );
        }
        // Going from local to inherited removes the group's stored value and reloads the value
        // from the group lookup. m_inherited is updated after both branches.
        if ( ! m_inherited && p_inherited )
        {
            // was not inherited, now is -- remove the local value and get the global value
            ParameterMaster.removeParameter( p_context, m_serverGroupName, m_name );
            // now get value from the server group and set it
            ServerGroup thisSG = ServerGroup.find( m_serverGroupName, p_context );
            int l_index = ParameterData.getParameterIndex( m_name );
            // This assigns m_value directly rather than through setValue, so registered watchers
            // are not notified of this change.
            m_value = thisSG.getServerGroupParameter( l_index ).getValue();
        }
        setInherited( p_inherited );
    }

    /**
     * <p>Adds a client to the list of watchers for this parameter.  This
     * list is not persistent, so it must be re-registered at each system
     * startup.</p>
     * <p>To remove the client from the list, call
     * unregisterParameterChangeWatcher.</p>
     * 
     * @param p_pcw - The client to add to the list of watchers.
     * @exception IllegalStateException if p_pcw is null.
     * @see #unregisterParameterChangeWatcher
     */
    public void registerParameterChangeWatcher( ParameterChangeWatcher p_pcw )
    {
        if ( p_pcw == null )
            throw new IllegalStateException( "registerParameterChangeWatcher: null watcher" );
            
        // Remove-then-add keeps each watcher at most once and moves a re-registered watcher to the
        // end of the notification order.
        synchronized (m_watchers)
        {
            m_watchers.remove( p_pcw ); // ensures no duplicates
            m_watchers.add( p_pcw );
        }
    }
    
    /**
     * <p>Removes a client from the list of watchers for this parameter.</p>
     * 
     * @param p_pcw - The client to remove from the list of watchers.  Ignored if null.
     * @see #registerParameterChangeWatcher
     */
    public void unregisterParameterChangeWatcher( ParameterChangeWatcher p_pcw )
    {
        // Vector methods are synchronized individually, so this remove needs no explicit block; a
        // watcher that was never registered is a no-op.
        if ( p_pcw != null )
            m_watchers.remove( p_pcw );
    }
    
    /**
     * Returns a boolean the indicates whether the value for this parameter is hidden or not.
     * 
     * @return boolean true if the parameters's value should be hidden, false otherwise.
     */
    public boolean isValueHidden()
    {
        return m_isValueHidden;
    }

    /**
     * Handles Equals for this object.
     * 
     * @return true if the name, value, server group and type are identical, otherwise false.
     */
    public boolean equals( Object p_obj )
    {
        if ( this == p_obj ) return true;
        if ( p_obj == null ) return false;
        // An exact class match is required, so a PathParameter never equals a plain ParameterImpl
        // even with the same name and value.
        if( p_obj.getClass( ) != this.getClass( ) ) return false;

        ParameterImpl p_param = (ParameterImpl)p_obj;
        return p_param.getName().equals(getName())
               && p_param.getValue().equals(getValue())
               && p_param.m_serverGroupName.equals(m_serverGroupName)
               && (p_param.isGlobal() == isGlobal());
    } 
    
    /**
     * <p>Tells you if this parameter currently has a valid value.</p>
     * <p>If a value from the RDBMS configuration is not valid, the
     * parameter keeps its previous value and the incorrect value is
     * retained in m_invalidValue.</p>
     * @return true if the value is valid
     * @see #getInvalidValue
     */
    public boolean isValid()
    {
        return ( m_invalidValue == null );
    }

    /**
     * <p>Gets any invalid value in the RDBMS configuration, or null if
     * the parameter's value is valid.</p>
     * @return invalid parameter value, or null if parameter is valid
     */
    public String getInvalidValue()
    {
        return m_invalidValue;
    }

    //
    // Protected methods
    //
    
    /**
     * Constructs a new <code>ParameterImpl</code>.
     * 
     * @param p_index The Index for classes which use Parameters to reference what Parameter they want
     * @param p_name The unique ID for this parameter, such as "SMTP_SERVER"
     * @param p_defaultValue The current default value for this specific <code>ParameterImpl</code>
     * @param p_isGlobal Whether the parameter is global or server specific
     */
    protected ParameterImpl(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal)
    {
        // assign values
        m_index = p_index;
        m_serverGroupName = "default";
        m_name = p_name;
        m_value = p_defaultValue;
        m_defaultValue = p_defaultValue;
        m_isGlobal = p_isGlobal;
    }
  
    /**
     * Constructs a new <code>ParameterImpl</code>.
     * 
     * @param p_index The Index for classes which use Parameters to reference what Parameter they want
     * @param p_name The unique ID for this parameter, such as "SMTP_SERVER"
     * @param p_defaultValue The current default value for this specific <code>ParameterImpl</code>
     * @param p_isGlobal Whether the parameter is global or server specific
     * @param p_isValueHidden The flag for if the value of this parameter should be hidden from the admin pages.
     */
    protected ParameterImpl(int p_index, String p_name, String p_defaultValue, boolean p_isGlobal, boolean p_isValueHidden)
    {
        // assign values
        m_index = p_index;
        m_serverGroupName = "default";
        m_name = p_name;
        m_value = p_defaultValue;
        m_defaultValue = p_defaultValue;
        m_isGlobal = p_isGlobal;
        m_isValueHidden = p_isValueHidden;
    }

    /**
     * Creates and returns a copy of this object, or null if unable to 
     * do so (e.g. does not implement the Cloneable interface)
     */
    protected Object clone() 
    {
        Object clone;
        try 
        {
            // ParameterImpl implements Cloneable, so super.clone() should not throw here; the
            // clone is shallow and shares m_watchers with the original.
            clone = super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
            XSSLog.log( 0, "ParameterImpl:143", e.toString() );
            clone = null;
        }
        return clone;
    }

    /**
     * <p> protected method for getting the index of this parameter. </p>
     * 
     * @return int The index for this parameter.
     */
    protected int getIndex( )
    {
        return m_index;
    }

    /**
     * Sets this parameter to be the default value
     */
    protected void resetToDefaultValue()
    {
        setValue(m_defaultValue);
    }

    /**
     * Validates a proposed value for this parameter
     * 
     * @param value The string to check
     * @return null if value is good,
     *      error message if value is not good.
     */
    protected String checkValid(String value)
    {
        String probMessage = null;
        // Validation is keyed by m_index, not by name. Every index at or above LDAP_APP_USER_DN is
        // accepted without checks, so new parameters placed in that range skip validation. Any
        // other index not listed is rejected with the catch-all message.
        if (m_index == Parameters.DEFAULT_COUNTRY)
        {
            probMessage = null; // default to no apparent checks
        }
        else if (m_index == Parameters.DEFAULT_LANGUAGE)
        {
            probMessage = null; // default to no apparent checks
        }
        else if (m_index == Parameters.CUSTOM_LOG_TRACE_ONS)
        {
            // The content of CUSTOM_LOG_TRACE_ONS is arbitrary and if wrong doesn't
            // result in harm.  So no attempt above to be thorough.
            
            probMessage = null;
        }
        else if (m_index == Parameters.EMAIL_ADDRESS)
        {
            probMessage = null;
        }
        else if (m_index == Parameters.LOCK_TOKEN)
        {
            // LOCK_TOKEN is the only index in this base class that rejects a value, and it rejects
            // only null or "".
            if ( value == null || value.equals("") )
                probMessage = "MUST_NOT_BE_EMPTY_STRING_FORMAT";
            else
                probMessage = null;
        }
        else if (m_index == Parameters.LOG_FILE_NAME)
        {
            // Any arbitrary name is okay.
            probMessage = null;
        }
        else if (m_index == Parameters.PROXY_HOSTNAME)
        {
            probMessage = null;
        }
        else if (m_index == Parameters.SMTP_SERVER)
        {
            probMessage = null;
        }
        else if ( m_index == Parameters.NOTIFICATION_SENDER_EMAIL )
        {   
            probMessage = null;
        }
        else if ( m_index == Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY )
        {   
            probMessage = null;
        }
        else if ( m_index == Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_TEMPLATE )
        {   
            probMessage = null;
        }
        else if ( m_index >= Parameters.LDAP_APP_USER_DN )
        {   
            probMessage = null;
        }
        else
        {
            // Catch-all for parameters without a validation rule
            probMessage = "Parameter " + m_index + " not handled by validation code";
        }
        return probMessage;
    }

    /**
     * Assigns or clears the flag of the Parameter's inherited status.
     * Global parameters and parameters of the default server group are
     * always considered inherited.
     * 
     * @param p_inherited The new value of the Parameter's inherited flag
     */
    protected void setInherited( boolean p_inherited )
    {
        // Global parameters and those in the default group always end up inherited (true);
        // p_inherited applies only to non-global parameters in other server groups.
        m_inherited = m_isGlobal ? m_isGlobal : m_serverGroupName.equals("default") ? m_serverGroupName
                .equals("default") : p_inherited;
    }

    /**
     * sets the server group for which this parameter is configured
     * @param p_serverGroupName reference to the server group to which
     * this parameters value or default value will be set
     */
    protected void setServerGroupName( String p_serverGroupName )
    {
        m_serverGroupName = p_serverGroupName;
    }

    /**
     * Invalid parameter value from database, or null if the
     * parameter has a good value
     * @param p_invalidValue invalid parameter value from database,
     *           or null if the parameter has a good value
     */
    private void setInvalidValue(String p_invalidValue)
    {
        m_invalidValue = p_invalidValue;
    }

    /**
     * <p> sets this parameter's value. </p>
     * 
     * <p>
     * Applications normally set parameters via setParameterValue.
     * Registered watchers are notified when the value changes.
     * </p>
     * 
     * @param p_value The new value for this parameter.
     */
    protected void setValue( String p_value )
    {
        // An unchanged value returns early, so watchers are notified only on an actual change. A
        // null p_value does not throw here, but a later call would, because m_value would then be
        // null.
        if ( m_value.equals(p_value) )
            return;

        String oldValue = m_value;
        m_value = p_value;
        
        // Watchers are called while the m_watchers lock is held. A watcher that registers or
        // unregisters from another thread during its callback waits for the loop to finish; doing
        // it on the same thread is allowed because the lock is re-entrant.
        synchronized (m_watchers)
        {
            for ( int i = 0; i < m_watchers.size(); i++ )
            {
                ParameterChangeWatcher l_watcher = (ParameterChangeWatcher)m_watchers.get(i );
                l_watcher.parameterHasChanged(this, oldValue);
            }
        }
    }
    
    /**
     * The parameter's index. Usually this is index among all parameters
     */
    protected int m_index = -1;

    /** The cache of our value.
       @see #isValid
       @see #setValue */
    private String m_value = null;
    
    /**
     * The unacceptable value that was found in the database, or null if we have
     * a valid value.
     */
    private String m_invalidValue = null;

    /**
     * The server group for which this parameter is configured. For
     * global parameters, this is the default server group name.
     */
    private String m_serverGroupName;

    /**
     * The name of the parameter. Must be unique. Set when this
     * parameter is first constructed, and should never change.
     */
    private String m_name;

    /** The parameter's default value. */
    private String m_defaultValue = "";

    /** Nature of the parameter in the eyes of the UI and others. */
    private boolean m_isGlobal;

    /**
     * Whether the parameter is actually defined at a server group level
     * or just currently set to the same value as the global parameter.
     * The default state is that the parameter value is inherited from
     * the parameter in the default group. For global parameters and
     * parameters on the default group, this is always true.
     */
    private boolean m_inherited = true;
    
    /** If this is set to true, then the value for this parameter should be "hidden" in the admin pages. */
    private boolean m_isValueHidden = false;
    
    /**
     * The list of parameter change watchers.  See registerParameterChangeWatcher
     * and unregisterParameterChangeWatcher.
     */
    private Vector m_watchers = new Vector();

    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ParameterImpl.java#46 $"
        );
    }

}
