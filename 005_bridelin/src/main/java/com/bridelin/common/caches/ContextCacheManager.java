package com.bridelin.common.caches;

import com.bridelin.common.properties.DeadPropertyDefinitionCache;
import com.bridelin.fileSystem.TopLevelDirectory;
import com.bridelin.storageServer.classification.DocumentClassCache;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.security.roles.AbilityCache;
import com.bridelin.storageServer.security.roles.RoleCache;

/** 
 * A static class for managing all of the context caches currently used in the application.
 */
public class ContextCacheManager {

	/**
	 * Indexes of the context caches in the array returned by getContextCaches().
	 */
	public static int TLD_CACHE = 0;
	
	public static int DOC_CLASS_CACHE = 1;
 	
	public static int DEAD_PROPDEF_CACHE = 2;
	
   public static int ROLE_CACHE = 3;  // holds up the ROLES Cache
	
   public static int ABILITY_CACHE = 4; 
   
   public static int SEARCH_CONFIG = 5;

 	    
  /********************************************************************
    * Returns the array of Context Caches, one per cache class, each bound
    * to that class's applyContextCache(ContextCache) method.
    ********************************************************************/

	/**
	 * The number of ContextCaches that we're going to manage here.
	 */
	private static int NUMBER_OF_CONTEXT_CACHES = 6;
	
    /**
     * New ContextCache objects are built on every call, so each caller gets its own empty,
     * unchanged set. Each slot is filled at the index named by the constants above.
     */
    public static ContextCache[] getContextCaches(){
   
	    // The length must exceed the largest index constant. Adding a cache means a new index, a
	    // larger count and another lookup below.
	    ContextCache[] l_caches = new ContextCache[NUMBER_OF_CONTEXT_CACHES];
	    
	   	Class<?> l_class = null;
		
    	try {	
    		// l_class is set before each lookup so the exception message names the class whose
    		// method was not found. getDeclaredMethod only sees methods declared on that class
    		// itself, with exactly one ContextCache parameter.
    		l_class = TopLevelDirectory.class;
	        l_caches[TLD_CACHE] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class}));
	        l_class = DocumentClassCache.class;
	        l_caches[DOC_CLASS_CACHE] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class}));
	        l_class = DeadPropertyDefinitionCache.class;
	        l_caches[DEAD_PROPDEF_CACHE] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class}));	 
	        l_class = RoleCache.class;
	        l_caches[ROLE_CACHE] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class}));	        
	        l_class = AbilityCache.class;
	        l_caches[ABILITY_CACHE] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class})); 
	        l_class = SearchConfiguration.class;
	        l_caches[SEARCH_CONFIG] = new ContextCache(l_class.getDeclaredMethod("applyContextCache", new Class[]{ContextCache.class})); 
    	} catch (NoSuchMethodException l_nsme) {
    		// The first missing method aborts the whole call, and no partly filled array is
    		// returned.
    		throw new IllegalStateException("Context Cache Class " + l_class.getName()  + " must have a public applyContextCache(ContextCache) method.");
    	}
        
        
        return l_caches;
    }
    

  /********************************************************************
   * Static stuff
   ********************************************************************/

    static{
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/caches/ContextCacheManager.java#17 $");
    }

}
