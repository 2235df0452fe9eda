package com.bridelin.common.api;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.AcceptLanguageHeader;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.XSSLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * A Factory for the various MessageBundles that are created from different names and different
 * locales.  The default locale comes from the configured default language and country.<br>
 * <br>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/MessageBundleFactory.java#32 $
 */
public class MessageBundleFactory
{
    /**
     * DO NOT REMOVE!!!!!!
     * 
     * Specify a Class a version is being created for.  It is called in the static
     * section of all Class objects that are loaded as part of a server process.  For more details,
     * check out ClassVersionCache.java.
     */
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/MessageBundleFactory.java#32 $"); };

    /**
     * Returns a MessageBundle for <i>languageCode</i>.  If <i>languageCode</i> is <b>null</b>
     * or empty, a MessageBundle for the default language is returned. Also, LanguageCode's
     * are case-sensitive, so "en" and "EN" will return two different MessageBundles. 
     *
     * @param p_bundleName the name of the bundle we are looking for.
     * @param p_languageCode the name of the language we want a bundle for.  If blank,
     *                       a Default MessageBundle is returned.
     */
    public static MessageBundle getMessageBundle( String p_bundleName,
                                                  String p_languageCode )
    {
        // Blank or null codes skip LanguageInfo, whose one-argument constructor would throw
        // IllegalArgumentException on a blank code.
        if ( StringUtils.isNotBlank( p_languageCode ) )
        {
            // A code such as "fr_CA" is split on the first "_" into language "fr" and country
            // "CA"; the case is kept as given.
            LanguageInfo l_langInfo = new LanguageInfo( p_languageCode );
            return getMessageBundle( p_bundleName, l_langInfo );
        }
        else
        {
            // Returns the same cached bundle that getDefaultMessageBundle hands out for this name.
            return getDefaultMessageBundle( p_bundleName );
        }
    }//getMessageBundle( p_bundleName )

    /**
     * Returns a MessageBundle for the default language.
     *
     * @param p_bundleName the name of the bundle we are looking for.
     */
    public static MessageBundle getDefaultMessageBundle( String p_bundleName )
    {
        LanguageInfo l_langInfo = null;
        // The configured default country is used only together with a non-blank default language;
        // on its own it is ignored.
        if ( StringUtils.isNotBlank( Parameters.getDefaultLanguage() ) )
        {
            //use the default
            l_langInfo = new LanguageInfo( Parameters.getDefaultLanguage(),
                                           Parameters.getDefaultCountry() );
        }
        else //no default language configured, fall back to English
        {
            // An empty country gives a Locale with language only, so the cache key ends in "en_".
            l_langInfo = new LanguageInfo( Locale.ENGLISH.getLanguage(), "" );                   
        }

        return getMessageBundle( p_bundleName, l_langInfo );
    }

    /**
     * Returns the number of unique (name & locale) MessageBundles that are currently
     * loaded by the MessageBundleFactory.
     */
    public static int getNumberLoadedMessageBundles()
    {
        // Counts one entry per bundle name plus language plus country key, so one resource bundle
        // can be counted several times under different keys.
        return m_messageBundles.size();
    }

    /**
     * Calls <i>getPreferredMessageBundle( p_bundleName, p_acceptLanguage )</i> with the
     * Accept-Language header value of p_req.  If no Accept-Language
     * header is set, or cant find a suitible match, the default message bundle is returned.
     */
    public static MessageBundle getPreferredMessageBundle( String p_bundleName, HttpServletRequest p_req ) 
    {
        String l_acceptLanguage = null;

        // A null request is treated like a missing header and leads to the default bundle.
        if ( p_req != null )
        {
            l_acceptLanguage = p_req.getHeader( "Accept-Language" );
        }

        return getPreferredMessageBundle( p_bundleName, l_acceptLanguage );
    }//getPreferredMessageBundle( p_bundleName, ... )


    /**
     * Returns a Message Bundle using the specified p_bundleName and accept-language locale
     * information if there is a matching bundle. If none is found, the default bundle is returned
     * (see getDefaultMessageBundle()).
     * <p>
     * The p_acceptLanguage can specify the user's content language preference, but the
     * methodology also uses the default language if required.  Both en-US and en-GB
     * could be sent by the client's browser, but since these both have the same language,
     * we simply look for a bundle with an English language. If none is found, return the
     * default language.
     * <p>
     * A bundle is only returned if its language matches the requested language and
     * that language is registered with the system.
     *
     * @param p_bundleName The name of the MessageBundle to get.
     * @param p_acceptLanguage The Accept-Language header value, used to determine language
     */
    public static MessageBundle getPreferredMessageBundle( String p_bundleName, String p_acceptLanguage ) 
    {
        MessageBundle l_bundle;

        // An empty header goes straight to the default bundle and never builds an
        // AcceptLanguageHeader.
        if ( p_acceptLanguage != null && 
             p_acceptLanguage.length() > 0 ) 
        {
            Iterator l_pref;
            String l_languageCode;
            String l_bundleLocale;

            l_pref = new AcceptLanguageHeader( p_acceptLanguage );

            //loop through all locales in the users request header. they're given
            //in a list such as en-us;q=x, ja;q=.8, etc.
            while( l_pref.hasNext() )
            {
                // Lower-casing keeps "EN-us" and "en-US" on one cache key and makes the two-letter
                // prefix comparison below case-insensitive.
                l_languageCode = ( (String)l_pref.next() ).toLowerCase();
                // Only registered languages are looked up, so the bundle cache holds known codes.
                if ( l_languageCode.length() < 2 || !isLanguageRegistered( l_languageCode ) )
                {
                    continue;
                }
                //get the bundle. this may be a bundle for a different locale than the one requested
                l_bundle = getMessageBundle( p_bundleName, l_languageCode );
                // The bundle may have fallen back to the default or English locale, so its locale
                // is checked against the request before it is accepted.
                l_bundleLocale = l_bundle.getBundleLocale().toString().toLowerCase();

                // A bundle locale shorter than two characters can't be compared by prefix and is
                // skipped, moving on to the next preference.
                if ( l_bundleLocale.length() >= 2 )
                {              
                    //check to make sure the Language part of the locale is the same
                    if ( l_languageCode.substring(0,2).equals( l_bundleLocale.substring(0,2) ) )
                    {
                        return l_bundle;
                    }
                }
            }//while-more languages in the request

            //no matching registered language was found, fall back to the default.
        }//if-an Accept-Language value was given

        // Reached on a null or empty header, or when no preference both matches its bundle's
        // language and is registered.
        return getDefaultMessageBundle( p_bundleName );
    }//getPreferredMessageBundle( p_bundleName )

    /**
     * Private method that returns a MessageBundle for the specified languageCode.
     * This method is only allowed to call within this Class since the other public getMessgeBundle( )
     * methods take care of the validation and use of the default languageCode if necessary. 
     */
    private static MessageBundle getMessageBundle( String p_bundleName,
                                                   LanguageInfo p_langInfo )
    {
        // The key joins name, language, "_" and country with no separator after the name; for name
        // "msgs", language "fr" and country "CA" it is "msgsfr_CA".
        String l_messageBundleMapKey = p_bundleName + p_langInfo.getLanguageCode() + "_" + p_langInfo.getLocale().getCountry();
        MessageBundle l_return = m_messageBundles.get( l_messageBundleMapKey );

        // The Hashtable makes each get and put atomic, but two threads can both miss and build a
        // bundle; the later put replaces the earlier one.
        if ( l_return == null )
        {
            Locale l_locale = p_langInfo.getLocale();
            ResourceBundle l_prop = null;

            try
            {
                //attempts to load a bundle using the specified locale
                l_prop = ResourceBundle.getBundle( p_bundleName, l_locale );
            }
            catch ( MissingResourceException l_mre )
            {
                //no bundle for the requested locale, try the configured default language.
                LanguageInfo l_defaultLangInfo = new LanguageInfo( Parameters.getDefaultLanguage(), Parameters.getDefaultCountry() );
                try
                {
                    // A blank configured default language makes this LanguageInfo constructor
                    // throw IllegalArgumentException, which this catch does not handle.
                    l_prop = ResourceBundle.getBundle( p_bundleName, l_defaultLangInfo.getLocale() );
                }
                catch ( MissingResourceException l_mreDefault )
                {
                    //no resource bundles in the default language either, so load English.
                    l_prop = ResourceBundle.getBundle( p_bundleName, Locale.ENGLISH );
                }//catch-missing resource bundle
            }

            // The bundle keeps the requested locale even when its properties came from a fallback,
            // and it is cached under the requested key, so later calls skip the fallback lookups.
            l_return = new MessageBundleImpl( l_prop, l_locale );
            m_messageBundles.put( l_messageBundleMapKey, l_return );
        }

        return l_return;
    }//getMessageBundle( p_bundleName, LanguageInfo )

    /**
     * Checks to make sure the specified language string is actually a language that
     * registered with the SS.  Note that we actually check for the Language Code,
     * not the Language.  For example, for the language de_DE, this would return true
     * if we have a Language Code of de_DE, even though the Language is "German".
     */
    private static boolean isLanguageRegistered( String p_language )
    {
        //first check against the m_allLanguages object, since its already loaded.
        String l_languageOnly = p_language;
        // A single-character code is compared whole; longer codes are also compared by their first
        // two characters.
        if ( l_languageOnly.length() >= 2 )
        {
            l_languageOnly = l_languageOnly.substring( 0, 2 );
        }

        //look at the cached values first.
        for ( int i = 0; i < m_allLanguages.length; i++ )
        {
            if ( ( m_allLanguages[i].getName().equals( p_language ) ||
                   m_allLanguages[i].getName().equals( l_languageOnly ) ) )
            {
                return true;
            }
        }

        //Respond to environments where the language is added directly to the database
        try
        {
            Context l_context = null;
            try
            {
                l_context = AdminUtil.getContextForAdmin("MessageBundleFactory.getMessageBundle");
                // Replaces the cached list with a fresh read each time the cached check misses, so
                // every lookup for an unregistered language makes a database read.
                m_allLanguages = Language.getAllLanguages(l_context);
            }
            finally
            {
                // The admin context is only read from, so it is always rolled back, including when
                // the read fails.
                if(l_context != null)
                    l_context.rollbackContext();
            }
        }
        catch ( BridelinException p_xe )
        {
            // On failure the older cached list stays in place and is still checked below.
            XSSLog.logException( 0, "MessageBundleFactory:104", p_xe );
            //just catch the Exception and re-look-up in the DB next time.

        }

        //now check against the new value of m_allLanguages, and just return the result, whether
        //we found a match or not
        for ( int i = 0; i < m_allLanguages.length; i++ )
        {
            if ( ( m_allLanguages[i].getName().equals( p_language ) ||
                   m_allLanguages[i].getName().equals( l_languageOnly ) ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * private internal class that holds the LanguageCode information.  It is held as
     * a class data member in a private class so it cannot be modified outside of the
     * creation within this class. 
     */
    private static class LanguageInfo
    {
        /**
         * Creates a LanguageInfo object from the specified languageCode.
         * Throws an IllegalArguementException if the languageCode is blank. 
         *
         * The language code and an optional country code are separated by "_".
         * <p>
         * <br>Examples:
         * <br>
         * <br>"fr_CA" - French Canadian language
         * <br>"en" - English language
         */
        public LanguageInfo( String p_languageCode )
        {
            if ( StringUtils.isNotBlank( p_languageCode ) )
            {
                
                // Only the first "_" splits the code; with "de_DE_x" the country part is "DE_x".
                int l_delimiter = p_languageCode.indexOf( "_" );
                
                // no delimiter
                if ( l_delimiter == -1 )
                {
                    m_languageCode = p_languageCode;
                    m_countryCode = "";
                }
                else
                {                    
                    m_languageCode = p_languageCode.substring( 0, l_delimiter );
                    m_countryCode = p_languageCode.substring( l_delimiter+1 );
                }
            }
            
            // Runs for both branches above; if the input was blank, m_languageCode is still "" and
            // this throws.
            if ( StringUtils.isBlank(m_languageCode) )
            {
                throw new IllegalArgumentException( "Language code can not be blank." );
            }
        }

        /**
         * Creates a LanguageInfo object from separate language and country codes.
         */
        public LanguageInfo( String p_languageCode, String p_countryCode )
        {
            if ( StringUtils.isNotBlank( p_languageCode ) )
            {

                m_languageCode = p_languageCode;

                // A blank country keeps the field's initial "", so getLocale never receives null
                // for the country.
                if ( StringUtils.isNotBlank( p_countryCode ) )
                {
                    m_countryCode = p_countryCode;
                }
            }

            else
            {
                throw new IllegalArgumentException( "Language code can not be blank." );
            }
        }

        /**
         * Returns the languageCode defined in this languageInfo.
         */
        public String getLanguageCode()
        {
            return m_languageCode;
        }

        /**
         * Returns the Java Locale for this LanguageInfo.
         */
        public Locale getLocale()
        {
            // A new Locale is built on each call, so callers can't change the stored codes through
            // it.
            return new Locale( m_languageCode, m_countryCode );
        }
        
        //country and language codes are now separate in the locale. 
        private String m_countryCode = "";
        private String m_languageCode = "";
    }

    //map that holds all message bundles in use by the server
    private static Map<String, MessageBundle> m_messageBundles = new Hashtable<String, MessageBundle>();

    //the current list of languages stored by the system
    private static Language[] m_allLanguages = new Language[0];

    //disable default constructor
    protected MessageBundleFactory()
    {
    }
}
