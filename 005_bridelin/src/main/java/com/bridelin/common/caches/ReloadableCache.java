package com.bridelin.common.caches;

import com.bridelin.common.CloudStorageLocationImpl;
import com.bridelin.common.ExternalStorageLocationImpl;
import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.TimezoneImpl;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.Language;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.properties.DeadPropertyDefinitionCache;
import com.bridelin.fileSystem.BinaryObjectCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.classification.DocumentClassCache;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.storageServer.notification.SubscriptionCache;
import com.bridelin.storageServer.search.content.IndexAdminManagerImpl;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.security.roles.AbilityCache;
import com.bridelin.storageServer.security.roles.RoleCache;
import com.bridelin.util.EncodingUtil;

import java.lang.reflect.Method;
import java.util.Vector;

/** 
 * ReloadableCache object is responsible for keeping track of the cache class' reloadMethod and any associated property.
 */
public class ReloadableCache {

  /**********************************************************************
   * Public constants.
   **********************************************************************/

    /**
     * A boolean that represents a cache which is reloaded locally.
     */
    public static final boolean LOCALLY_RELOADED = true;
    /**
     * These named booleans stand in for the positional flags of the constructors below.
     */
    public static final boolean NOT_LOCALLY_RELOADED = false;

    /**
     * A boolean that represents a cache whose entries may be removed remotely.
     */
    public static final boolean REMOTELY_UPDATE_ENTRY = true;
    public static final boolean NOT_REMOTELY_UPDATE_ENTRY = false;

    /*****************************************
     * Static listings of all reloadable caches.
     *****************************************/

    public static final ReloadableCache PARAMS = new ReloadableCache(ParameterMaster.class, LOCALLY_RELOADED, "reloadParams");
    public static final ReloadableCache VSERVER = new ReloadableCache(VirtualServerImpl.class, LOCALLY_RELOADED, "reloadVirtualServer");
    public static final ReloadableCache CONNECTIONPOOL = new ReloadableCache(JDBCConnectionPool.class, LOCALLY_RELOADED, "reloadConnectionPool");
    public static final ReloadableCache REVISIONS = new ReloadableCache(BinaryObjectCache.class, NOT_LOCALLY_RELOADED, "reloadRevisions");
    public static final ReloadableCache EXTSTORAGELOCATIONS = new ReloadableCache(ExternalStorageLocationImpl.class, LOCALLY_RELOADED, "reloadExternalStorageLocations");
    public static final ReloadableCache CLOUDSTORAGELOCATIONS = new ReloadableCache(CloudStorageLocationImpl.class, LOCALLY_RELOADED, "reloadCloudStorageLocations");
    public static final ReloadableCache TIMEZONES = new ReloadableCache(TimezoneImpl.class, LOCALLY_RELOADED, "reloadTimezones");
    public static final ReloadableCache LANGUAGES = new ReloadableCache(Language.class, LOCALLY_RELOADED, "reloadLanguages");
    public static final ReloadableCache TOPLEVELDIRS = new ReloadableCache(TopLevelDirectory.class, NOT_LOCALLY_RELOADED, "reloadTopLevelDirs");
    /**
     * NOOP_RELOAD's reload does nothing, so reloading this entry has no effect.
     */
    public static final ReloadableCache XSSLOG = new ReloadableCache(NOOP_RELOAD.class, NOT_LOCALLY_RELOADED, "reloadXSSLog"); 
	public static final ReloadableCache ENCODINGUTIL = new ReloadableCache(EncodingUtil.class, LOCALLY_RELOADED, "reloadEncodingUtil");
	/**
	 * Remotely updatable entries also need a public removeFromCache(String) on their class, and
	 * the constructor checks for it.
	 */
	public static final ReloadableCache LDAPCACHES = new ReloadableCache(LdapCaches.class, LOCALLY_RELOADED, REMOTELY_UPDATE_ENTRY, "reloadLdapCaches", "updateLdapCaches");
    public static final ReloadableCache PROPDEF = new ReloadableCache(DeadPropertyDefinitionCache.class, LOCALLY_RELOADED, "reloadPropDefCaches");
    public static final ReloadableCache DOCCLASS = new ReloadableCache(DocumentClassCache.class, NOT_LOCALLY_RELOADED, "reloadDocClassCaches");
    public static final ReloadableCache ROLE = new ReloadableCache(RoleCache.class, NOT_LOCALLY_RELOADED, "reloadRoleCaches");
    public static final ReloadableCache ABILITY = new ReloadableCache(AbilityCache.class, NOT_LOCALLY_RELOADED, "reloadAbilityCaches");
    public static final ReloadableCache SEARCHCONFIG = new ReloadableCache(SearchConfiguration.class, LOCALLY_RELOADED, "reloadSearchConfiguration");
    public static final ReloadableCache WEBAPPMODULES = new ReloadableCache(WebApplicationManager.class, LOCALLY_RELOADED, "reloadWebAppModules");
	public static final ReloadableCache NEW_USER_TEMPLATE = new ReloadableCache(NewUserTemplate.class, LOCALLY_RELOADED, "reloadNewUserTemplates");
    public static final ReloadableCache PRINCIPAL_IDS = new ReloadableCache(PrincipalIDCache.class, NOT_LOCALLY_RELOADED, REMOTELY_UPDATE_ENTRY, "reloadPrincipalIDCaches", "updatePrincipalIDCaches");
    public static final ReloadableCache SUBSCRIPTIONS = new ReloadableCache(SubscriptionCache.class, NOT_LOCALLY_RELOADED, REMOTELY_UPDATE_ENTRY, "reloadSubscriptionCaches", "updateSubscriptionCaches");
    public static final ReloadableCache INDEXED_COVERED_PATHS = new ReloadableCache(IndexAdminManagerImpl.class, LOCALLY_RELOADED, "reloadCoveredPaths");
    
    /*****************************************
     * CLASS MEMBERS
     *****************************************/

    //'locallyReloaded' is true if cache is reloaded locally
    private boolean m_locallyReloaded = false;

    //'remotelyUpdateEntry' is true if single cache entries may be removed remotely
    private boolean m_remotelyUpdateEntry = false;

    //'reloadPropertyName' is the name of the reload property
    private String m_reloadPropertyName = null;

    //'updatePropertyName' is the name of the property that would broadcast the cache's removeFromCache call
    private String m_updatePropertyName = null;

    //'reloadMethod' will hold the reload method, defined in the class.
    private Method m_reloadMethod = null;
    
    //'updateEntryMethod' will hold the removeFromCache(String) method, defined in the class.
    private Method m_updateEntryMethod = null;
    
    //'reloadableCacheList' is the convenience store for the static declaration of all caches as defined above.
    // These are filled by the constructor while the constants above are created, so they have no initializers.
    private static ReloadableCache[] m_reloadableCaches;
    /**
     * Static initializers run in textual order. An initializer on either field would therefore run
     * after the constants above and wipe out the entries they registered.
     */
    private static Vector<ReloadableCache> m_reloadableCacheList;

    public String toString(){
        return getReloadPropertyName();
    }

    protected String getReloadPropertyName(){ 
        return m_reloadPropertyName;
    }

    protected String getUpdatePropertyName(){ 
        return m_updatePropertyName;
    }

    protected static ReloadableCache[] getReloadableCaches(){
        return m_reloadableCaches;
    }

    protected boolean isLocallyReloaded(){
        return m_locallyReloaded;
    }

    protected boolean isRemotelyUpdated(){
        return m_remotelyUpdateEntry;
    }

    /**
	 * Uses the reload method to reload the cache.
	 * 
	 * @throws InternalException Wraps an exception caught during invocation of reload method.
	 */
	protected void reload() throws InternalException {

        Throwable l_exception = null;
        try {
            // reload must be static, because it is invoked with a null target and no arguments.
            m_reloadMethod.invoke(null, new Object[]{});        
        } catch (IllegalAccessException l_iae) {
            l_exception = l_iae;
        } catch (java.lang.reflect.InvocationTargetException l_ite) {
            l_exception = l_ite;
        } catch (Exception l_exc) {
            // Anything else from invoke lands here and is wrapped with the property name and
            // declaring class. This includes IllegalArgumentException and the NullPointerException
            // raised for a non-static method.
            throw new com.bridelin.common.InternalException("ReloadableCache:234 - Exception encountered on cache reload: " +
                                                   "Prop name: " + m_reloadPropertyName 
                                                   + " "
                                                   + "Class: " + this.m_reloadMethod.getDeclaringClass().getName()
                                                   , l_exc);
        }

        // Access failures and exceptions thrown by the reload method itself surface as
        // IllegalStateException carrying only their text.
        if(l_exception != null){
            throw new IllegalStateException(l_exception.toString());
        }
	}
    
    /**
	 * Uses the removeFromCache method to remove the cache entry.
	 */		
	protected void removeFromCache(String p_key){

	    // This does nothing for caches built without REMOTELY_UPDATE_ENTRY, whose
	    // m_updateEntryMethod stays null.
	    if (m_remotelyUpdateEntry) {
           
            Throwable l_exception = null;
            try {
                // removeFromCache must be static. Anything it throws arrives wrapped in
                // InvocationTargetException.
                m_updateEntryMethod.invoke(null, new Object[]{p_key});        
            } catch (IllegalAccessException l_iae) {
                l_exception = l_iae;
            } catch (java.lang.reflect.InvocationTargetException l_ite) {
                l_exception = l_ite;
            }
               
            if(l_exception != null){
                throw new IllegalStateException(l_exception.toString());
            }
        }
	}
    

    /** Constructors in the class should behave as an enum... */
    	
	private ReloadableCache(Class<?> p_class, boolean p_locallyReloaded, String p_reloadPropertyName){
	    // Caches built this way cannot have single entries removed remotely and have no update
	    // property name.
	    this(p_class, p_locallyReloaded, false, p_reloadPropertyName, null);
	}
    
    private ReloadableCache(Class<?> p_class, boolean p_locallyReloaded, boolean p_remotelyUpdateEntry, String p_reloadPropertyName, String p_updatePropertyName){
        
        m_locallyReloaded = p_locallyReloaded;
        m_remotelyUpdateEntry = p_remotelyUpdateEntry;
		m_reloadPropertyName = p_reloadPropertyName;
        m_updatePropertyName = p_updatePropertyName;
        
		try {
			// The method looked up is always named reload and takes no parameters. The property
			// name passed in is only a label returned by toString and getReloadPropertyName. Only
			// methods declared on the class itself count, not inherited ones.
			m_reloadMethod = p_class.getDeclaredMethod("reload", new Class[]{});

            //The method must be public.
            if (!(java.lang.reflect.Modifier.isPublic(m_reloadMethod.getModifiers())))
            {
                throw new NoSuchMethodException();
            }

        } catch (NoSuchMethodException l_nsme) {
            // This is thrown while this class's constants are being built, so a missing method
            // makes initialization of ReloadableCache itself fail with
            // ExceptionInInitializerError.
            throw new IllegalStateException("class " +  p_class.getName() + " requires a public 'reload' method");
        }

        if(m_remotelyUpdateEntry){
		    //the removeFromCache method is required for entries that may be updated remotely.
            try {
                m_updateEntryMethod = p_class.getDeclaredMethod("removeFromCache", new Class[]{String.class});

                //The method must be public.
                if (!(java.lang.reflect.Modifier.isPublic(m_updateEntryMethod.getModifiers())))
                {
                    throw new NoSuchMethodException();
                }

            } catch (NoSuchMethodException l_nsme) {
                throw new IllegalStateException("class " +  p_class.getName() + " requires a public 'removeFromCache(String)' method");
            }
        }        
		//now keep a ReloadableCache listing of ReloadableCaches
		if(m_reloadableCacheList == null) m_reloadableCacheList = new Vector<ReloadableCache>();
        // These are created lazily because the first constant's constructor runs before any later
        // static code in this class.
        if(m_reloadableCaches == null) m_reloadableCaches = new ReloadableCache[0];
		m_reloadableCacheList.add(this);
		// toArray allocates a new array when the given one is too short. After each constant, the
		// array therefore holds every cache created so far in declaration order, PARAMS first.
		m_reloadableCaches = m_reloadableCacheList.toArray(m_reloadableCaches);
						
	}

    /**
     * A no-op reload target for caches that have nothing to reload.
     */
    private static class NOOP_RELOAD {
        /**
         * It is public and static so it passes the constructor's check and can be invoked with a
         * null target.
         */
        public static void reload(){}
    }

  /********************************************************************
   * Static stuff
   ********************************************************************/

    static{
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/ReloadableCache.java#29 $");
    }

}
