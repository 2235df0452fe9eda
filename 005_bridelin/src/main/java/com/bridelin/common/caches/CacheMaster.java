package com.bridelin.common.caches;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.util.Properties;

/**
 *  Keeps caches synchronized with database changes.  Callers mark caches for
 * reload (or individual cache keys for update) in the context's flag sets.
 * These flags can be turned into properties, and a server receiving such
 * properties reloads the named caches or removes the named keys from them.
 */
public class CacheMaster
{
	static
	{
        // Registers this file's version string with ClassVersionCache when the class is loaded;
        // the string is passed through as it stands.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/CacheMaster.java#24 $");
	}

    /**
     * Only this exact value marks a cache for reload; getFromReloadProperties ignores any other
     * value, including lowercase "y".
     */
    private static final String YES = "Y";

    /**
     * Reload any locally required caches based upon properties passed.
     * <br/>
     * @param p_reloadProps properties which tell which caches to reload.
     */
    public synchronized static void reloadLocal(Properties p_reloadProps)
        throws InternalException
    {
        // get the reload flag set from these properties.
        CacheReloadFlagSet l_cacheReloadFlagSet =
            getFromReloadProperties(p_reloadProps);

        // iterate through each of the reload flags and if needed then
        // reload that cache, but only if the cache is meant to be locally reloaded
        CacheReloadFlag[] l_cacheReloadFlags =
            l_cacheReloadFlagSet.getCacheReloadFlags();
        // Flags come from a fresh set built from the properties, so none of this touches the
        // context's own flags.
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            // Caches that are not locally reloaded are skipped even when the property asks for
            // them, so their flags stay set in this throwaway set.
            if (l_cacheReloadFlag.getReloadableCache().isLocallyReloaded())
            {
                l_cacheReloadFlag.reloadIfNeeded();
            }
        }
    }


    /**
     * Reload the caches based upon the reload flags that are specified in
     * the passed context.
     * <br/>
     * @param p_context context which contains the information on what to reload.
     * @throws InternalException
     */
    public synchronized static void reload(Context p_context)
        throws InternalException
    {
        // get the reload flag set from the context.
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);

        // iterate through each of the reload flags and if needed then
        // reload that cache.
        CacheReloadFlag[] l_cacheReloadFlags =
            l_cacheReloadFlagSet.getCacheReloadFlags();
        // Each reloadIfNeeded clears its own flag and reloads, so a second call on the same
        // context reloads nothing until the flags are set again.
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.reloadIfNeeded();
        }

    }

    /**
     * Reload any caches based upon properties passed.
     * <br/>
     * @param p_reloadProps properties which tell which caches to reload.
     */
    public synchronized static void reload(Properties p_reloadProps)
        throws InternalException
    {
        // get the reload flag set from these properties.
        CacheReloadFlagSet l_cacheReloadFlagSet =
            getFromReloadProperties(p_reloadProps);

        // iterate through each of the reload flags and if needed then
        // reload that cache.
        CacheReloadFlag[] l_cacheReloadFlags =
            l_cacheReloadFlagSet.getCacheReloadFlags();
        // Unlike reloadLocal, every flagged cache is reloaded here, whether or not it is locally
        // reloaded.
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.reloadIfNeeded();
        }
    }



    /**
     * Inspects the given set of properties for properties that indicate
     * what keys should be removed from which caches.  Inspection through the set
     * of CacheUpdateFlags occurs, keys for the flag removed (see documentation
     * on that class for details).
     * <br/>
     * @param p_updateProps properties which submit which caches and keys to
     * be removed.
     */
    public synchronized static void updateEntries(Properties p_updateProps)
        throws InternalException
    {
        // get the update flag set from these properties.
        CacheUpdateFlagSet l_cacheUpdateFlagSet =
            getFromUpdateProperties(p_updateProps);

        // iterate through each of the update flags and if needed then
        // reload (clear a set of keys) from that cache.
        CacheUpdateFlag[] l_cacheUpdateFlags =
            l_cacheUpdateFlagSet.getCacheUpdateFlags();
        // The update flag set holds only remotely updated caches, so caches of any other kind
        // never appear here.
        for (CacheUpdateFlag l_cacheUpdateFlag : l_cacheUpdateFlags)
        {
            l_cacheUpdateFlag.updateIfNeeded();
        }
    }

    /**
     * Inspects the given set of properties for properties that indicate
     * what keys should be removed from which caches.  Inspection through the set
     * of CacheUpdateFlags occurs, keys for the flag removed (see documentation
     * on that class for details). Only update keys from locally refreshed caches.
     * <br/>
     * @param p_updateProps properties which submit which caches and keys to
     * be removed.
     */
    public synchronized static void updateEntriesLocal(Properties p_updateProps)
        throws InternalException
    {
        // get the update flag set from these properties.
        CacheUpdateFlagSet l_cacheUpdateFlagSet =
            getFromUpdateProperties(p_updateProps);

        // iterate through each of the update flags and if needed then
        // reload (clear a set of keys) from that cache if the cache
        // requires local reloading.
        CacheUpdateFlag[] l_cacheUpdateFlags =
            l_cacheUpdateFlagSet.getCacheUpdateFlags();
        for (CacheUpdateFlag l_cacheUpdateFlag : l_cacheUpdateFlags)
        {
            // The update flags are built fresh from the properties, so a skipped flag is simply
            // discarded with its set.
            if (l_cacheUpdateFlag.getReloadableCache().isLocallyReloaded())
            {
            	l_cacheUpdateFlag.updateIfNeeded();
            }
        }
    }

    /**
     * Forces the reloading of the specified cache.
     * @param p_cache reloadable cache to reload from.
     */
    public static void forceReload(ReloadableCache p_cache)
        throws InternalException
    {
        // Not synchronized and bypasses the flags, so the cache reloads even when no flag is set
        // and no flag is cleared.
        p_cache.reload();
    }


    /**
     * Forces the reloading of all caches.
     */
    public synchronized static void forceReloadAll()
        throws InternalException
    {
        // Each cache reloads in turn; an InternalException from one stops the loop and leaves the
        // later caches unreloaded.
        ReloadableCache[] l_reloadableCaches = ReloadableCache.getReloadableCaches();
        for (int i=0; i<l_reloadableCaches.length; i++)
        {
            forceReload(l_reloadableCaches[i]);
        }
    }

    /**
     * Takes the reload records for this context and ensures that the cache update
     * flag set is up to date (ie that all caches that are marked for reload
     * are no longer marked as requiring a remote update).
     * @param p_context context containing server information.
     */
    public synchronized static void updateCacheUpdateFlagSet(Context p_context)
    {
        // Reload and update flags belong to the same context, so once a cache is marked for a full
        // reload, its pending key removals can be dropped.
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheUpdateFlagSet l_cacheUpdateFlagSet = getCacheUpdateFlagSet(p_context);

        //Go through the saved reload flag set
        for (CacheReloadFlag l_reloadFlag : l_cacheReloadFlagSet.getCacheReloadFlags())
        {
        	//Check what is marked for reload
            if (l_reloadFlag.isReloadNeeded() && l_reloadFlag.getReloadableCache().isRemotelyUpdated())
            {
        		//Mark it as reloaded.
            	l_cacheUpdateFlagSet.markCacheReloaded(l_reloadFlag.getReloadableCache());
            }
        }
    }

    /**
     * Takes the flags set in the cacheReloadFlag for the current context's server,
     * and returns a Properties object representing those cache reloads that should
     * occur at this point.  These properties pass information about what caches
     * should be reloaded.
     * <br/>
     * @param p_context current context.
     * @return reload property names of the caches needing reload, each set to "Y".
     */
    public static Properties getReloadProperties(Context p_context)
    {
        // Only flags that are set produce a property; an empty result means no cache needs
        // reloading.
        Properties l_return = new Properties();
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag[] l_cacheReloadFlags =
            l_cacheReloadFlagSet.getCacheReloadFlags();
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            // Reading the flag does not clear it; the flag stays set until reloadIfNeeded runs on
            // this context.
            if (l_cacheReloadFlag.isReloadNeeded())
            {
                String l_propertyName =
                    l_cacheReloadFlag.getReloadableCache().getReloadPropertyName();
                l_return.setProperty(l_propertyName, YES);
            }
        }
        return l_return;
    }

    /**
     * Takes the flags set in the cacheUpdateFlag for the current context's server,
     * and returns the keys that should be cleared from each cache.  These
     * properties pass information about what keys in each cache should be
     * cleared.
     * <br/>
     * @param p_context current context.
     * @return caches and their update keys from the update flag set.
     */
    public static Properties getUpdateProperties(Context p_context)
    {
        // Properties holds one value per name, so the first key of a cache travels under its update
        // property name and each further key under that name followed by "." and its index.
        Properties l_return = new Properties();
        CacheUpdateFlagSet l_cacheUpdateFlagSet = getCacheUpdateFlagSet(p_context);
        CacheUpdateFlag[] l_cacheUpdateFlags =
            l_cacheUpdateFlagSet.getCacheUpdateFlags();
        for (CacheUpdateFlag l_cacheUpdateFlag : l_cacheUpdateFlags)
        {
            if (l_cacheUpdateFlag.isUpdateNeeded())
            {
                String l_propertyName =
                    l_cacheUpdateFlag.getReloadableCache().getUpdatePropertyName();
                // Example: keys "a", "b" and "c" for one cache give the properties name=a,
                // name.1=b and name.2=c.
                String[] l_keys = l_cacheUpdateFlag.getKeysToUpdate();
                for (int i=0; i<l_keys.length; i++)
                {
                    l_return.setProperty((i == 0) ? l_propertyName : l_propertyName + "." + i, l_keys[i]);
                }
            }
        }

        return l_return;
    }

    ///////////////////////////////////////////////////////////
    ///// Reload-setting methods
    ///////////////////////////////////////////////////////////

    /**
     * Sets up reload flags to reload all caches.
     * @param p_context request context.
     */
    public static void setReloadParams(Context p_context)
    {
        // Marks every registered cache in the context's reload set, not only the ones named by the
        // setReload methods below.
        setAll(p_context);
    }

    public static void setReloadVirtualServer(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.VSERVER);
    }

    public static void setReloadConnectionPool(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.CONNECTIONPOOL);
    }

    public static void setReloadRevisions(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.REVISIONS);
    }

    public static void setReloadExternalStorageLocations(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.EXTSTORAGELOCATIONS);
    }

    public static void setReloadCloudStorageLocations(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.CLOUDSTORAGELOCATIONS);
    }

    public static void setReloadTimezones(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.TIMEZONES);
    }

    public static void setReloadLanguages(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.LANGUAGES);
    }

    public static void setReloadTopLevelDirs(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.TOPLEVELDIRS);
    }

    public static void setReloadXSSLog(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.XSSLOG);
    }

    public static void setReloadEncodingUtil(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.ENCODINGUTIL);
    }

    public static void setReloadLdapCaches(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.LDAPCACHES);
    }

    public static void setReloadPropertyDefinitionCache(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.PROPDEF);
    }

    public static void setReloadDocumentClassCache(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.DOCCLASS);
    }

    public static void setReloadRoleCache(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.ROLE);
    }

    public static void setReloadAbilityCache(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.ABILITY);
    }

    public static void setReloadSearchConfig(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.SEARCHCONFIG);
    }

    public static void setReloadWebAppModules(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.WEBAPPMODULES);
    }

    public static void setReloadNewUserTemplates(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.NEW_USER_TEMPLATE);
    }

    /// LDAP-specific //////////////////////////////////
    public static void setReloadPrincipalIDs(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.PRINCIPAL_IDS);
    }
    ///////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////
    /// Update-setting methods
    ///////////////////////////////////////////////////////////

    ////// LDAP-specific ///////
    // sets an entry in the principal ID cache and LDAP caches to be updated.
    public static void setUpdatePrincipalIDEntry(String p_principalID, Context p_context)
    {
        // The same principal ID key is queued for two caches, so a remote server clears it from
        // both.
        setUpdateIsNeededForKey(p_context, ReloadableCache.PRINCIPAL_IDS, p_principalID);
        // Needs LDAPCACHES to be remotely updated: otherwise its update flag is absent and
        // getCacheUpdateFlag returns null here.
        setUpdateIsNeededForKey(p_context, ReloadableCache.LDAPCACHES, p_principalID);
    }
    ////^^^^ LDAP-specific ^^^^/////


    public static void setUpdateSubscriptionIDEntry(String p_fileID, Context p_context)
    {
        setUpdateIsNeededForKey(p_context, ReloadableCache.SUBSCRIPTIONS, p_fileID);
    }

    public static void setReloadCoveredPaths(Context p_context)
    {
        setReloadIsNeeded(p_context, ReloadableCache.INDEXED_COVERED_PATHS);
    }

    /**
     * Private constructor since class functionality is through statics only.
     */
    private CacheMaster()
    {
    }


    /**
     * Sets reloads to be necessary for all the registered reloadable caches.
     * @param p_context session context.
     */
    private static void setAll(Context p_context)
    {
        // Only flags are set here; nothing reloads until reload(Context) or the properties round
        // trip runs.
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            l_cacheReloadFlag.setReloadIsNeeded();
        }
    }

    /**
     * Sets to be reloaded the cache specified by p_cache.
     * @param p_context session context.
     * @param p_cache reloadable cache to reload from.
     */
    private static void setReloadIsNeeded(Context p_context, ReloadableCache p_cache)
    {
        CacheReloadFlagSet l_cacheReloadFlagSet = getCacheReloadFlagSet(p_context);
        // Null if p_cache was not among the registered caches when the context's flag set was
        // built.
        CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlagSet.getCacheReloadFlag(p_cache);
        l_cacheReloadFlag.setReloadIsNeeded();
    }


    /**
     * Sets the flag in the update flag set for the p_cache specified to
     * true, and puts p_key in the keys to update for that flag object.
     * @param p_context session context.
     * @param p_cache reloadable cache to check for updates in.
     * @param p_key key within the cache to remove from cache.
     */
    private static void setUpdateIsNeededForKey(Context p_context,
        ReloadableCache p_cache, String p_key)
    {
        CacheUpdateFlagSet l_cacheUpdateFlagSet = getCacheUpdateFlagSet(p_context);
        CacheUpdateFlag l_cacheUpdateFlag = l_cacheUpdateFlagSet.getCacheUpdateFlag(p_cache);
        // Setting the flag again while already set does not change the set's count; addKeyToUpdate
        // ignores duplicate keys.
        l_cacheUpdateFlag.setUpdateIsNeeded();
        l_cacheUpdateFlag.addKeyToUpdate(p_key);
    }


    /**
     * Returns the reload flag set object based on the given properties.
     * This is what the type of reload the server will perform upon
     * a request.
     * <br/>
     * @param p_reloadProps properties with reload parameters.
     * @return flag set object.
     */
    private static CacheReloadFlagSet getFromReloadProperties(Properties p_reloadProps)
    {
        // start with a full-set obj, and set flags as needed by looking
        // at the reload properties.  Set the flags if and only if they
        // exist AND their value is a "Y" (yes).
        CacheReloadFlagSet l_cacheReloadFlagSet = new CacheReloadFlagSet();
        // Starts from a fresh set with every flag cleared, so a cache missing from the properties
        // is never reloaded.
        CacheReloadFlag[] l_cacheReloadFlags = l_cacheReloadFlagSet.getCacheReloadFlags();
        for (int i=0; i<l_cacheReloadFlags.length; i++)
        {
            CacheReloadFlag l_cacheReloadFlag = l_cacheReloadFlags[i];
            ReloadableCache l_reloadableCache = l_cacheReloadFlag.getReloadableCache();
            String l_propertyName = l_reloadableCache.getReloadPropertyName();
            String l_property = p_reloadProps.getProperty(l_propertyName);
            // The property must exist and equal "Y" exactly; any other value, including an empty
            // one, leaves the flag clear.
            if (l_property != null && l_property.equals(YES))
            {
                l_cacheReloadFlag.setReloadIsNeeded();
            }
        }
        return l_cacheReloadFlagSet;
    }

    /**
     * Returns the update flag set object based on the given properties.
     * This is what the type of updates the server will perform upon
     * a request.
     * <br/>
     * @param p_reloadProps properties with update parameters.
     * @return flag set object with appropriate flags and keys to update.
     */
    private static CacheUpdateFlagSet getFromUpdateProperties(Properties p_reloadProps)
    {
        // start with a full-set obj, and set flags as needed by looking
        // at the update properties.  It's assumed that these passed properties
        // are each submitting a key to be updated.
        CacheUpdateFlagSet l_cacheUpdateFlagSet = new CacheUpdateFlagSet();
        // Covers only remotely updated caches, since the fresh set holds nothing else; properties
        // for other caches are ignored.
        CacheUpdateFlag[] l_cacheUpdateFlags = l_cacheUpdateFlagSet.getCacheUpdateFlags();
        for (int i=0; i<l_cacheUpdateFlags.length; i++)
        {
            CacheUpdateFlag l_cacheUpdateFlag = l_cacheUpdateFlags[i];
            ReloadableCache l_reloadableCache = l_cacheUpdateFlag.getReloadableCache();
            String l_propertyName = l_reloadableCache.getUpdatePropertyName();
            // The keys arrive as getUpdateProperties names them: the first under the update
            // property name, each further one under that name followed by "." and its index.
            String l_property = p_reloadProps.getProperty(l_propertyName);

            //!= null, that is, the value is actually a key
            // and we need to update that property.
            for (int j=1; l_property != null; l_property = p_reloadProps.getProperty(l_propertyName + "." + j++))
            {
                l_cacheUpdateFlag.setUpdateIsNeeded();
                l_cacheUpdateFlag.addKeyToUpdate(l_property);
            }
        }

        return l_cacheUpdateFlagSet;
    }

    /**
     * Returns the cache reload flag set.
     * @param p_context context from which flag set will be extracted.
     * @return reload flag set.
     */
    private static CacheReloadFlagSet getCacheReloadFlagSet(Context p_context)
    {
        // Works only for ContextImpl; any other Context implementation throws ClassCastException
        // here.
        return ((ContextImpl)p_context).getCacheReloadFlagSet();
    }


    /**
     * Returns the cache update flag set.
     * @param p_context context from which flag set will be extracted.
     * @return update flag set.
     */
    private static CacheUpdateFlagSet getCacheUpdateFlagSet(Context p_context)
    {
        // Same cast as getCacheReloadFlagSet: any other Context implementation throws
        // ClassCastException.
        return ((ContextImpl)p_context).getCacheUpdateFlagSet();
    }

}
