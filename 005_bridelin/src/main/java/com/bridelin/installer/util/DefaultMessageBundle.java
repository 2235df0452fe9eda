package com.bridelin.installer.util;

/**
 * This message bundle returns the message key that was requested. It is useful for tests when
 * you don't really care what the message is, you just want to get along with the business
 * logic.
 */

public class DefaultMessageBundle extends MessageBundle
{    
    /////////////////
    //  Constants //
    ////////////////

    private static final String SVN_HEADER = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/util/DefaultMessageBundle.java#15 $";

	   static {com.bridelin.common.api.ClassVersionCache.addClass(SVN_HEADER);};
    
    ///////////////
    // Construct //
    ///////////////
    
    /**
     * Construct a DefaultMessageBundle without a resource bundle.
     */
    
    public DefaultMessageBundle()
    {
        // No resource bundle is given; every lookup is overridden below to return the key.
        super(null);
    }
    
    ///////////
    // Logic //
    ///////////

    /**
     * Return the message key that was requested.
     */
    
    @Override
    public String getString(String key)
    {
         return key;
    }
    
    /**
     * Return the message key that was requested.
     */
    
    @Override
    public synchronized String getFormattedString(String key, Object[] arguments)
    {
        // Arguments are ignored; the key is returned unformatted.
        return key;
    }
    
    /**
     * Return the message key that was requested.
     */
    
    @Override
    public String getFormattedString(String key, Object arg)
    {
        Object[] args = { arg };
        // Goes through the array form so both overloads behave the same.
        return getFormattedString(key, args);
    }

}
