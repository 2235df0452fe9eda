package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundleImpl implements MessageBundle
{
	private ResourceBundle m_resourceBundle;
	private Locale m_locale;

    /**
     * 
     * Creates a message bundle backed by the given resource bundle; normally called by the MessageBundleFactory.  
     * @param p_resourceBundle
     * @param p_locale
     */
    public MessageBundleImpl(ResourceBundle p_resourceBundle, Locale p_locale)
    {
        m_resourceBundle=p_resourceBundle;
        m_locale = p_locale;
    }
    
    /**
     * Gets a message String from the MessageBundle for the provided key; the String is returned unformatted in the desired language.  <br><br>
     * 
     * This method is an abstraction for MessageFormat.<br><br>
     *
     * @param p_messageName the key for the desired string
     * 
     * @return the String from the MessageBundle for the specified key, or the key itself if no message is found.
     * @see com.bridelin.common.api.MessageBundle#getString(java.lang.String)
     */
    public String getString(String p_messageName)
    {
        return getFormattedString(p_messageName, (Object[]) null);
    }
    
    public String getFormattedString(String p_messageName, Object[] p_messageArguments)
    {
        if(p_messageName==null || p_messageName.equals(""))
		{
			if(XSSLog.m_bInfo)
			{
				XSSLog.log(1, "MessageBundleImpl:49", "Null or Empty Message Key.");
			}
			// Null or empty keys are returned as given, null included.
			return p_messageName;
		}
		
		String l_message = p_messageName;

		if(m_resourceBundle!=null)
		{
			try
			{
				l_message = m_resourceBundle.getString(p_messageName);
			}
			catch(MissingResourceException l_mre)
			{
			    if(XSSLog.m_bInfo)
			    {
				    getMissingResourceLogger().log(1, "MessageBundleImpl:52", "MissingResourceException named '"+l_message+"' for locale '"+m_resourceBundle.getLocale()+"'", false);
			    }
			}
		}

		// A missing key, or a message identical to its key, is returned raw without MessageFormat,
		// so its quotes and braces are not processed.
		if (p_messageName.equals(l_message))
		{
			return p_messageName;
		}

		// MessageFormat is not thread-safe, so each thread reuses its own instance.
		MessageFormat l_formatter = (MessageFormat)m_formatter.get();
		l_formatter.applyPattern(l_message);

		// With null arguments, placeholders such as {0} are left in the output as they appear.
		String l_output = l_formatter.format( p_messageArguments );
		return l_output;
    }
    
    public String getFormattedString(String p_messageName, Object p_messageArgument)
    {
        // A single argument is wrapped; a null argument still gives a one-element array.
        Object[] l_args = { p_messageArgument };
        return this.getFormattedString(p_messageName, l_args);
    }
    
    /**
     * Retrieves the Locale associated with this bundle, a combination of language code and country code.
     *
     * @return the Locale associated with this bundle
     * 
     * @see com.bridelin.common.api.MessageBundle#getLocale()
     */
    public Locale getLocale()
    {
        return m_locale;
    }
    
    /**
	 * Returns the locale for which this resource bundle was designed.
	 */
	public Locale getBundleLocale()
	{
		// Throws NullPointerException if the bundle was constructed without a resource bundle.
		return m_resourceBundle.getLocale();
	}
    
	/**
	 * Returns the StorageServer Common bundle for the given language code.
	 */
	public static MessageBundle getStorageServerMessageBundle(String p_languageCode)
	{
		return MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", p_languageCode);
	}
	
	/**
	 * Holds the StorageServer Common bundle, which is normally used by static constructor-initlized methods.
	 */
	public static MessageBundle getDefaultStorageServerMessageBundle()
	{
		return MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Common");
	}
	
	/**
	 * Holds the StorageServer Admin bundle, which is normally used by static constructor-initlized methods.
	 */
	public static MessageBundle getDefaultAdminMessageBundle()
	{
		return MessageBundleFactory.getDefaultMessageBundle("com.bridelin.storageServer.messages.Admin");
	}
    
	/**
	 * @see com.bridelin.common.api.MessageBundle#containsKey(java.lang.String)
	 */
	public boolean containsKey(String p_messageName)
	{
        if(p_messageName==null || p_messageName.equals(""))
		{
			return false;
		}

		if(m_resourceBundle!=null)
		{
			try
			{
				m_resourceBundle.getString(p_messageName);
				return true;
		}
			catch(MissingResourceException l_mre)
			{
			}
		}
		return false;
	}	
	
	/*
	 * Allocating a logger is relatively expensive and in some scenarios we call this method frequently.
	 * For that reason we have only one logger and reuse it.
	 */
	private static synchronized PeriodicLogger getMissingResourceLogger()
	{
		if(m_logger==null)
		{
			// Throttles missing-resource messages to a one-hour period so frequent lookups do not
			// flood the log.
			m_logger = new PeriodicLogger(3600000L);
		}
		return m_logger;
	}

	private static ThreadLocal m_formatter = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new MessageFormat("");
		}
	};

	
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/MessageBundleImpl.java#28 $");
	}
	
	private static PeriodicLogger m_logger;
	
}
