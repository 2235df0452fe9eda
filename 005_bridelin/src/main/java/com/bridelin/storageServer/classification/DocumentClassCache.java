package com.bridelin.storageServer.classification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.caches.ContextCache;
import com.bridelin.common.caches.ContextCacheManager;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.classification.DocumentClass;

import java.util.Hashtable;
import java.util.Iterator;

public class DocumentClassCache
  {


    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/DocumentClassCache.java#16 $");
      }
    
    public DocumentClassCache()
      {
		
	  }


	public static void add(DocumentClass p_documentClass, Context p_context) 
    {
    // a new one....add it to context only for now
		  
	        getContextCache(p_context).add(getNameCacheIndex(p_documentClass),p_documentClass);
        	// Each class is stored under two keys, name plus virtual server ID and numeric ID, so
        	// either kind of lookup finds it; every add and remove must touch both keys.
        	getContextCache(p_context).add(getIDCacheIndex(p_documentClass),p_documentClass);
	        
    }




	public static void change(DocumentClass p_documentClass, Context p_context) 
    {
    // it was changed, just add it like normal and flag the cache for reload
		add(p_documentClass,p_context);
			// The class is first placed in the context cache so this context sees the change at
			// once, then the shared cache is flagged for reload.
			CacheMaster.setReloadDocumentClassCache(p_context);
    }


	public static void remove(DocumentClass p_documentClass, Context p_context) 
    {
    // remove it from the context cache and flag the cache for reload
		getContextCache(p_context).remove(getNameCacheIndex(p_documentClass));
    	// Both keys are removed so a lookup by name and by ID agree.
    	getContextCache(p_context).remove(getIDCacheIndex(p_documentClass));
    	
      CacheMaster.setReloadDocumentClassCache(p_context);
    }





    public static void addFound(DocumentClass p_documentClass, Context p_context) throws InternalException
      {
       ContextCache l_contextCache = getContextCache(p_context);
       String l_nameKey=getNameCacheIndex(p_documentClass);
       Integer l_IDKey=getIDCacheIndex(p_documentClass);
       
       // When the context has local changes, the found class also goes into the context cache so
       // later lookups here return the same object.
       if (l_contextCache.isChanged() == true)
         { 
	     // the context cache has changes, so add it to both caches
        	m_globalCache.put(l_nameKey,p_documentClass);
        	m_globalCache.put(l_IDKey,p_documentClass);
          
        	getContextCache(p_context).add(l_nameKey,p_documentClass);
        	getContextCache(p_context).add(l_IDKey,p_documentClass);
        	
		 }
		else
        { // we know nothing has changed so just add it
         m_globalCache.put(l_nameKey,p_documentClass);
         m_globalCache.put(l_IDKey,p_documentClass);
		 }
	 }
   
    public static Object find(String p_name, VirtualServer p_virtualServer, Context p_context)
    {    
        ContextCache l_contextCache = getContextCache(p_context);
        String l_key=getNameCacheIndex(p_name, p_virtualServer);
        
        // The context cache is consulted only after it has changes, so unchanged contexts read
        // only the global cache.
        if (l_contextCache.isChanged() == true)
          { // check if this doc class has been cached locally already
            
            Object l_cached=l_contextCache.get(l_key);
            // A context entry holding REMOVED is not null and is returned as is, so callers may
            // get that String instead of a DocumentClass.
            if (l_cached!=null){
            	return l_cached;	
            	
            }
               }
             
           // This cast fails if the global cache holds anything other than a DocumentClass under
           // this key.
           DocumentClass l_docClass = (DocumentClass)m_globalCache.get(l_key);
           
           if (l_docClass!=null)
             { 
	         // check if we have a possible change in the context only if maybe a change has happened.    
	         	             
	             if (l_contextCache.isChanged() == true ){
	               // we assume that only if we got some cache changes here will anything ever be added to the context		
		             add(l_docClass,p_context);
	             }
 	         return l_docClass;
	       }
     // no found, so return null
     return null;
   }

    public static Object find(int p_documentClassID, Context p_context)
    {    
        ContextCache l_contextCache = getContextCache(p_context);
        Integer l_key=getIDCacheIndex(p_documentClassID);
        
        if (l_contextCache.isChanged() == true)
          { // check if this doc class has been cached locally already
            
            Object l_cached=l_contextCache.get(l_key);
            if (l_cached!=null){
            	return l_cached;	
            }        
          }
     
            DocumentClass l_docClass = (DocumentClass)m_globalCache.get(l_key);
            if (l_docClass!=null)
           	 { 
            	
	         // check if we have a possible change in the context only if maybe a change has happened.                
	             if (l_contextCache.isChanged() == true ){
	               // we assume that only if we got some cache changes here will anything ever be added to the context		
		             l_contextCache.add(l_key, l_docClass);
	             }
	             return l_docClass;
	       }
     // no found, so return null
    return null;
   }

	// copy the context cache's entries into the global cache, dropping the locally removed ones
    public static void applyContextCache(ContextCache p_contextCache) throws InternalException{
    	Hashtable l_changes = p_contextCache.getCache();
  
    	Iterator l_it = l_changes.keySet().iterator();
          
  		while (l_it.hasNext())
           {
    			Object l_key = l_it.next();
    			Object l_cached=l_changes.get(l_key);
    			
    			// REMOVED marks a locally deleted key; equals is called on the cached value, so a
    			// null value in the context table would throw.
    			if (l_cached.equals(DocumentClassCache.REMOVED)){
		    		    m_globalCache.remove(l_key);
    			} else {
    			m_globalCache.put(l_key,l_cached);
    		    }
		    		    
           }
    
    }
    
    public static void reload()
     {
       // Replacing the table, not clearing it, leaves any iteration already running on the old
       // table unaffected.
       m_globalCache = new Hashtable();
     }
    
       public static String REMOVED = "LOCALLY_REMOVED";
       

       private static String getNameCacheIndex(String p_name, VirtualServer p_virtualServer){
           // get our cache key
           return p_name+":"+p_virtualServer.getID();
       }
       
       private static String getNameCacheIndex(DocumentClass p_docClass){
           // get our cache key
           return getNameCacheIndex(p_docClass.getName(), p_docClass.getVirtualServer());
           
       }

       private static Integer getIDCacheIndex(int p_documentID){
   	    // Autoboxing turns the int into an Integer key, so ID keys never equal the String name
   	    // keys in the shared table.
   	    return p_documentID;
       }
       
       private static Integer getIDCacheIndex(DocumentClass p_docClass){
    	    return getIDCacheIndex(((DocumentClassImpl)p_docClass).getID());
            
        }
       private static ContextCache getContextCache(Context p_context){
	// get our cache from the context 
    	    return (((ContextImpl)p_context).getContextCache(ContextCacheManager.DOC_CLASS_CACHE));	    	  
       } 
    

      private static java.util.Hashtable m_globalCache = new java.util.Hashtable();


    
  } // end class
