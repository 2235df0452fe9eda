/*
 * Holds the process-wide principal and session manager instances in static fields filled by a
 * static initializer. It first builds the maps of every loaded implementation, keyed by impl ID
 * from ManagerCache. It then loads the default session and principal managers named in Parameters,
 * the core principal manager and a ticket session manager. Loading a configured class by name
 * first seeds that name into the database through ManagerCache when it has no ID, then rebuilds
 * the matching impl map so the new ID appears. Lookups by class name go through ManagerCache to an
 * impl ID, where -1 means unknown, and each reload method replaces one field only.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.TicketSessionManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.DirectoryServicePrincipalManager;
import com.bridelin.storageServer.api.directoryService.DirectoryServiceSessionManager;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.util.IntEnumeration;
import com.bridelin.util.IntHashMap;
import com.bridelin.util.XSSLog;

import java.util.Collections;
import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

// Loads and hands out the principal, session and ticket session manager instances.
public class InstanceManager {

	public static PrincipalManagerBase getDefaultPrincipalManagerBaseInstance () {
		return m_defaultPrincipalFactory;
	}

	public static BridelinCorePrincipalManager getBridelinCorePrincipalManagerInstance () {
		return m_bridelinCorePrincipalFactory;
	}

	public static SessionManagerBase getDefaultSessionManagerBaseInstance () {
		return m_defaultSessionManagerBase;
	}

	/**
	 * Values come in ascending impl ID order, because the map is a TreeMap.
	 */
	public static Enumeration<PrincipalManagerBase> getPrincipalManagerImpls () {
		return Collections.enumeration(m_appPrincMgrImpls.values());
	}
	/**
	 * The configured principal manager always comes first. When the config trusts other
	 * applications, every other loaded impl follows, except BridelinCorePrincipalManager, which is
	 * added only for group locations with tickets, global groups or contact lists enabled. An
	 * entry can be null if its impl ID is unknown or its class did not load.
	 */
	public static Enumeration<PrincipalManagerBase> getAvailablePrincipalManagers (ContextConfigData p_config,boolean p_includeUserLocations,boolean p_includeGroupLocations) throws InternalException {
		// Starts from the global user lifecycle class. A non-null config overrides it with its web
		// application's principal manager, and a failed module lookup becomes an
		// InternalException.
		String l_singleton;
		l_singleton = Parameters.getUserLifecycleClass();

		if (p_config!=null) {
			try {
				l_singleton = WebApplicationManager.getWebApplicationModuleFromContextConfig(p_config).getPrincipalManager();
			} catch (BridelinException l_exBridelin) {
				throw new InternalException("InstanceManager:62",l_exBridelin);
			}
			if (ManagerCache.isConfigTrustOtherApplications(p_config)) {
                Vector<PrincipalManagerBase> l_returnImpls = new Vector<PrincipalManagerBase>();
                // singleton was set above using the context config
                l_returnImpls.add(getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_singleton)));
				Enumeration<PrincipalManagerBase> l_impls=getPrincipalManagerImpls();
				PrincipalManagerBase l_instance;
				while(l_impls.hasMoreElements()) {
					l_instance=l_impls.nextElement();
					// The configured manager is matched by class name. For example, with impls {1:
					// the configured class, 2: another impl, 3: the core manager} and tickets
					// enabled for group locations, the result is the configured manager followed
					// by impls 2 and 3. If none of the three flags is on, impl 3 is left out.
					if ((!l_singleton.equals(l_instance.getClass().getName()))//don't get the singleton twice
						&&((!l_instance.getClass().getName().equals(com.bridelin.security.api.BridelinCorePrincipalManager.class.getName()))//only handle the BridelinCorePrincipalManager if we want it
							||(p_includeGroupLocations && (Parameters.getTicketsEnabledFlag() || Parameters.isGlobalGroupsEnabled() || Parameters.isContactListsEnabled())) ) )
                            {
						l_returnImpls.add(l_instance);
						}
					}
				return l_returnImpls.elements();
				}
			}
        // Reached when there is no config or the config does not trust other applications. The
        // list then holds just the configured manager, plus the core one under the same
        // group-location flags.
        Vector<PrincipalManagerBase> l_ret = new Vector<PrincipalManagerBase>();
        // The configured principal manager comes first
        l_ret.add(getPrincipalManagerInstance( ManagerCache.getPrincipalImplID( l_singleton) ));
        // Add BridelinCorePrincipalManager only when tickets, contactlists or globalgroups are enabled
        if (p_includeGroupLocations && (Parameters.getTicketsEnabledFlag() || Parameters.isContactListsEnabled() || Parameters.isGlobalGroupsEnabled())) {
            l_ret.add(getPrincipalManagerInstance( ManagerCache.getPrincipalImplID( BridelinCorePrincipalManager.class.getName()) ));
        }
		return l_ret.elements();
		}

		/**
		 * Keys come out of the TreeMap in ascending order and are unboxed into an int array. An
		 * empty map gives an empty array.
		 */
		public static int[] getPrincipalManagerKeys() {
			Integer[] l_principalManagerKeys = m_appPrincMgrImpls.keySet().toArray(new Integer[m_appPrincMgrImpls.keySet().size()]);
			return ArrayUtils.toPrimitive(l_principalManagerKeys);
		}

	public static TicketSessionManager getTicketSessionManagerInstance () {
		return m_ticketSessionManager;
	}

	/**
	 * Each reload replaces one static field. Callers that already fetched an instance keep the old
	 * object.
	 */
	public static void reloadSessionManagerBaseInstance () {
		m_defaultSessionManagerBase = initSessionManagerBase();
	}
	public static void reloadPrincipalManagerBaseInstance () {
		m_defaultPrincipalFactory = initPrincipalManagerBase();
	}
	public static void reloadPrincipalManagerImpls(){
		m_appPrincMgrImpls=initPrincipalImpls();
	}
	public static void reloadSessionManagerImpls(){
		m_appSessionMgrImpls=initSessionImpls();
	}

	/**
	 * The ID -1 short-circuits to null. Any other ID missing from the map also yields null.
	 */
	public static PrincipalManagerBase getPrincipalManagerInstance (int p_implID) {
		PrincipalManagerBase l_return = null;
		if (p_implID!=-1) {
			l_return = m_appPrincMgrImpls.get(p_implID);
		}
		return l_return;
	}

	public static SessionManagerBase getSessionManagerInstance (int p_implID) {
		SessionManagerBase l_return = null;
		if (p_implID!=-1) {
			l_return = m_appSessionMgrImpls.get(p_implID);
		}
		return l_return;
	}

	// Looks up the impl ID for p_className first, then returns the matching instance
	public static PrincipalManagerBase findPrincipalManagerInstance (String p_className) throws InternalException {
		PrincipalManagerBase l_return = null;
		if (p_className != null && !p_className.equals("")) {
			int l_implID = ManagerCache.getPrincipalImplID(p_className);
			if (l_implID!=-1) {
				l_return = getPrincipalManagerInstance(l_implID);
			}
		} else {
			l_return = null;
		}
		return l_return;
	}

	/**
	 * A null or empty name gives null without consulting ManagerCache, as in the principal lookup.
	 */
	public static SessionManagerBase findSessionManagerInstance (String p_className) throws InternalException {
		SessionManagerBase l_return = null;
		if (p_className != null && !p_className.equals("")) {
			int l_implID = ManagerCache.getSessionImplID(p_className);
			if (l_implID!=-1) {
				l_return = getSessionManagerInstance(l_implID);
			}
		} else {
			l_return = null;
		}
		return l_return;
	}

	/**
	 * If seeding fails, a RuntimeException is thrown, which aborts the static initializer. After
	 * loading, a mismatch between the directory-service model and a non-zero LDAP type only logs a
	 * warning, and the instance is kept either way.
	 */
	private static PrincipalManagerBase initPrincipalManagerBase () {
		PrincipalManagerBase l_return = null;
		String l_implName = Parameters.getUserLifecycleClass();
		try {
				// Make sure the UserLifecycle impl is in the DB when we load it.
			seedUserLifecycleDBInfoIfNotExists(l_implName);
		} catch (Exception l_e) {
			XSSLog.logException(0
				,"InstanceManager:88"
				,"ERROR: Failed to seed specified principalMgr impl in the DB: "+l_implName
				,l_e
			);
			throw new RuntimeException("InstanceManager:119 - ERROR: Failed to seed specified principalMgr impl in the DB: "+l_implName,l_e);
		}

		try {
			// Any exception here switches to DEFAULT_PM_CLASS, including a ClassCastException for
			// a class that is not a PrincipalManagerBase. Only a failure of that fallback as well
			// is fatal.
			l_return = (PrincipalManagerBase)Class.forName(l_implName).newInstance();
			boolean l_isDirServiceUserModel = l_return instanceof DirectoryServicePrincipalManager;
			boolean l_isLdapOn = Parameters.getLdapType()!=0;
			if ((l_isDirServiceUserModel && !l_isLdapOn) || (!l_isDirServiceUserModel && l_isLdapOn)) {
				XSSLog.log(25
					,"InstanceManager:58"
					,"WARNING: User model not consistent with LDAP settings.  Please correct in admin for things to work correctly."
				);
			}
		} catch (Exception l_e) {
			XSSLog.logException(0
				,"InstanceManager:62"
				,"ERROR: Failed to load user lifecycle class: "+l_implName
				,l_e
			);

			// Fall back to the default principal manager if the impl class cannot be loaded.
			try {
				l_return = (PrincipalManagerBase)(Class.forName(DEFAULT_PM_CLASS).newInstance());
				// The message is only built when info logging is on.
				if (XSSLog.m_bInfo) {
					XSSLog.log(24
						,"InstanceManager:67"
						,new StringBuilder().append("An instantiation of ")
							.append(Parameters.getUserLifecycleClass())
							.append(" could not be found, so ")
							.append("PrincipalManager is using the default class ")
							.append(DEFAULT_PM_CLASS)
							.toString()
					);
				}
			} catch (Exception l_e2) {
				XSSLog.logException(0
					,"InstanceManager:72"
					,"ERROR: Failed to load default PrincipalManagerBase class"
					,l_e2
				);
				// Fail miserably if we can not load a class
				throw new RuntimeException("InstanceManager:146 - ERROR: Failed to load default PrincipalManagerBase class: "+DEFAULT_PM_CLASS,l_e2);
			}
		}

		return l_return;
	}

	/**
	 * Unlike the default manager, a load failure here is only logged. The method then returns null
	 * and leaves UNAUTHENTICATED_PRINCIPAL_ID as it was.
	 */
	private static BridelinCorePrincipalManager initBridelinCorePrincipalManager () {
		BridelinCorePrincipalManager l_return = null;
		String l_implName = com.bridelin.security.api.BridelinCorePrincipalManager.class.getName();

		try{
			// Make sure the UserLifecycle impl is in the DB when we load it.
			seedUserLifecycleDBInfoIfNotExists(l_implName);
		} catch (Exception l_e) {
			XSSLog.logException(0
				,"InstanceManager:224"
				,"ERROR: Failed to seed specified principalMgr impl in the DB: "+l_implName
				,l_e
			);
			throw new RuntimeException("InstanceManager:119 - ERROR: Failed to seed specified principalMgr impl in the DB: "+l_implName,l_e);
		}

		try {
			l_return = (BridelinCorePrincipalManager)Class.forName(l_implName).newInstance();
		} catch (Exception l_e) {
			XSSLog.logException(0
				,"InstanceManager:236"
				,"ERROR: Failed to load user lifecycle class: "+l_implName
				,l_e
			);
		}

		// Set the UNAUTHENTICATED_PRINCIPAL_ID from the core principal manager
		if (l_return!=null) {
			PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID = l_return.getUnauthenticatedPrincipalID();
		}

		return l_return;
	}

	/**
	 * An ID above -1 counts as seeded. After the name is added to the database, the whole
	 * principal impl map is rebuilt so getPrincipalManagerInstance can find the new ID.
	 */
	private static void seedUserLifecycleDBInfoIfNotExists (String p_implName) throws InternalException {
		boolean l_isSeeded = (ManagerCache.getPrincipalImplID(p_implName)>-1);
		if (!l_isSeeded) {
			ManagerCache.addPrincipalMgrImplToDB(p_implName);
			reloadPrincipalManagerImpls();
		}
	}

	/**
	 * Seeding failures are fatal. A ClassCastException or IllegalAccessException is swallowed and
	 * leaves null, which is only logged. Any other load failure is logged and rethrown as a
	 * RuntimeException that carries the message text but not the cause.
	 */
	private static SessionManagerBase initSessionManagerBase () {
		SessionManagerBase l_return = null;
		String l_loadClass = Parameters.getHttpSessionLifecycleClass();

		try {
			// Make sure the HttpSessionLifecycle impl is in the DB when we load it.
			seedDefaultHttpSessionLifecycleDBInfoIfNotExists(l_loadClass);
		} catch (Exception l_e) {
			XSSLog.logException(0
				,"InstanceManager:229"
				,"ERROR: Failed to seed specified sessionMgr impl in the DB."
				,l_e
			);
			throw new RuntimeException("InstanceManager:232 - ERROR: Failed to seed specified sessionMgr impl in the DB: "+l_loadClass,l_e);
		}

		try {
			l_return = (SessionManagerBase) Class.forName(l_loadClass).newInstance();
			boolean l_isDirServiceUserModel = l_return instanceof DirectoryServiceSessionManager;
			boolean l_isLdapOn = Parameters.getLdapType()!=0;
			if ((l_isDirServiceUserModel && !l_isLdapOn) || (!l_isDirServiceUserModel && l_isLdapOn)) {
				XSSLog.log(25
					,"InstanceManager:98"
					,"WARNING: Session model not consistent with LDAP settings.  Please correct in admin for things to work correctly."
				);
			}
		} catch (Exception l_e) {
			if (!(l_e instanceof ClassCastException) && !(l_e instanceof java.lang.IllegalAccessException)) {
				XSSLog.logException(0
					,"InstanceManager:92"
					,"ERROR: Failed to load session factory class"
					,l_e
				);
				throw new RuntimeException(l_e.toString());
			}
		}

		if (l_return==null) {
			XSSLog.log(0
				,"InstanceManager:98"
				,"No class found for session manager plugin class "+l_loadClass
			);
		}

		return l_return;
	}

	/**
	 * Same as the principal seeding, but a new entry rebuilds the session impl map.
	 */
	private static void seedDefaultHttpSessionLifecycleDBInfoIfNotExists (String p_implName) throws InternalException {
		boolean l_isSeeded = (ManagerCache.getSessionImplID(p_implName)>-1);
		if (!l_isSeeded) {
			ManagerCache.addSessionMgrImplToDB(p_implName);
			reloadSessionManagerImpls();
		}
	}


	/**
	 * If anything fails, for example no BridelinCorePrincipalManager is loaded so the cast result is
	 * null, the error is logged and the map filled so far is returned.
	 */
	private static  SortedMap<Integer, PrincipalManagerBase> initPrincipalImpls(){
		SortedMap<Integer, PrincipalManagerBase> l_principalImpls=new TreeMap<Integer, PrincipalManagerBase>();
		try{
			IntHashMap<PrincipalManagerBase>  l_intHashMap=initImpls(ManagerCache.getPrincipalImplIntCache());

			IntEnumeration l_keys=l_intHashMap.keys();
			int l_key;
			PrincipalManagerBase l_instance;
			// Copies the IntHashMap into a TreeMap, so callers see impls in ascending ID order.
			while(l_keys.hasMoreElements()){
				l_key=l_keys.nextElement();
				l_instance=l_intHashMap.get(l_key);
				l_principalImpls.put(l_key,l_instance);
				}

			int l_xyCorePrincImplID = ManagerCache.getPrincipalImplID(com.bridelin.security.api.BridelinCorePrincipalManager.class.getName());
			BridelinCorePrincipalManager l_xyCoreInstance = (BridelinCorePrincipalManager)l_principalImpls.get(l_xyCorePrincImplID);
			UserBase l_xyCorePublic = l_xyCoreInstance.getUnauthenticatedPrincipal();

			// Fix PUBLIC principal links for non-BridelinCorePrincipalManager impls which may be out of sync
			if (ParameterMaster.SERVER_INSTANCE && Parameters.isReady()) {
				// Runs only in a server instance once Parameters reports ready. Each non-core impl
				// whose unauthenticated principal ID differs from the core one gets its link fixed
				// in PrincipalIDCache under its own impl ID. The principal cache is then cleared
				// once.
				for (Integer integer : l_principalImpls.keySet()) {
					int l_key2 = integer;
					// Skip the BridelinCorePrincipalManager
					if (l_key2==l_xyCorePrincImplID) {
						continue;
					}
					l_instance = l_principalImpls.get(l_key2);

					UserBase l_instancePublic = l_instance.getUnauthenticatedPrincipal();
					if (!l_instancePublic.getPrincipalID().equals(l_xyCorePublic.getPrincipalID())) {
						PrincipalIDCache.fixPublicPrincipalLink(l_instancePublic.getPrincipalID(),l_key2);
					}
				}
				// clear the cache
				PrincipalManager.clearPrincipalCache();
			}
		}
		catch(Exception l_e){
			XSSLog.logException(0,"InstanceManager:187","ERROR: Failed to load PrincipalManager classes", l_e);
		}
		return l_principalImpls;
	}

	/**
	 * Any failure yields an empty map instead of an exception, so session lookups then return
	 * null.
	 */
	private static IntHashMap<SessionManagerBase> initSessionImpls(){
		try{
			return initImpls(ManagerCache.getSessionImplIntCache());
		}
		catch(Exception l_e){
			XSSLog.logException(0,"InstanceManager:197","ERROR: Failed to load SessionManager classes", l_e);
			return new IntHashMap<SessionManagerBase>(0);
		}
	}


	/**
	 * Impls whose class is missing are skipped and their IDs stay absent. Impls that cannot be
	 * instantiated or accessed are logged and skipped as well.
	 */
	private static <T> IntHashMap<T> initImpls(IntHashMap<String> p_implMap) throws InternalException, InstantiationException, IllegalAccessException, ClassNotFoundException{
		// The cast to T is unchecked under erasure, so no type check happens when an instance is
		// stored. A missing class leaves no entry and no log.
		IntHashMap<T> l_return=new IntHashMap<T>(0);
		// some classes/impls won't load, and that's ok...
		IntEnumeration l_keys=p_implMap.keys();
		int l_key;
		String l_implName;
		while(l_keys.hasMoreElements()){
			l_key=l_keys.nextElement();
			l_implName=p_implMap.get(l_key);
			try {
				// A runtime exception thrown by an impl's constructor is not caught here. It ends
				// the whole load in the calling method.
				T l_instance = (T)Class.forName(l_implName).newInstance();
				l_return.put(l_key,l_instance);

			} catch (ClassNotFoundException l_exNotFound){
				// Do nothing, we'll just skip this impl.
			} catch (InstantiationException l_exInst){
				XSSLog.logException(0,"InstanceManager:430","ERROR: Failed to instantiate impl class: "+l_implName, l_exInst);
			} catch (IllegalAccessException l_exAccess){
				XSSLog.logException(0,"InstanceManager:432","ERROR: Failed to access impl class: "+l_implName, l_exAccess);
			}
		}
		return l_return;
	}

	private static TicketSessionManager initTicketSessionManager () {
		return new TicketSessionManager();
	}




	// Fields


	private static SortedMap<Integer, PrincipalManagerBase> m_appPrincMgrImpls;

	/**
	 * Keyed by session impl ID, and left empty when loading fails.
	 */
	private static IntHashMap<SessionManagerBase> m_appSessionMgrImpls;

		// Used for session manager implementation configuration
	private static SessionManagerBase m_defaultSessionManagerBase;

		// Used for principal manager implementation configuration
	private static PrincipalManagerBase m_defaultPrincipalFactory;

	/**
	 * Null when the core class could not be loaded.
	 */
	private static BridelinCorePrincipalManager m_bridelinCorePrincipalFactory;

		// Used for ticket session implementation configuration
	private static TicketSessionManager m_ticketSessionManager;

	static {
		// The impl maps load first, so the seeding inside the later init methods can find existing
		// IDs and rebuild the maps. The default session and principal managers follow, then the
		// core manager, which also sets PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID. A
		// RuntimeException from any step aborts class initialization.
		m_appPrincMgrImpls=initPrincipalImpls();
		m_appSessionMgrImpls = initSessionImpls();
		m_defaultSessionManagerBase = initSessionManagerBase();
		m_defaultPrincipalFactory = initPrincipalManagerBase();
		m_bridelinCorePrincipalFactory = initBridelinCorePrincipalManager();
		m_ticketSessionManager = initTicketSessionManager();
	}

	/**
	 * This is a compile-time constant, so the static initializer above can use it even though it
	 * is declared later.
	 */
	private static final String DEFAULT_PM_CLASS = "com.bridelin.security.DefaultPrincipalManager";


	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/InstanceManager.java#34 $");
	}

}
