package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class is the wrapper around a map of principal IDs and their default homes.  It also
 * includes a boolean value to indicate if the query to the PrincipalManager has been stopped 
 * after the search has reached the configurable limit.
 *
 */
public class PrincipalIDArray
{
   static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/PrincipalIDArray.java#15 $");
   }

   /**
    * Default constructor
    */
   public PrincipalIDArray()
   {
      m_wasQueryStopped = false;
   }

   /**
    * Creates a PrincipalIDArray with the given Map of Principal IDs and their default
    * homes and the status of the query to the PrincipalManager
    * @param p_principalIDs The Map of Principal IDs and their default homes. The key is the principal ID, the value is the home name. Can't be null
    * @param p_wasQueryStopped A boolean indicator for whether the query was stopped after reaching the limit
    */
   public PrincipalIDArray(Map<String, String> p_principalIDs, boolean p_wasQueryStopped)
   {
      // The entries are copied, so later changes to the caller's map do not affect this instance;
      // a null map throws.
      m_principalIDs.putAll(p_principalIDs);
      m_wasQueryStopped = p_wasQueryStopped;
   }

   /**
    * Combines the PrincipalIDArray fields with another PrincipalIDArray instance 
    * @param p_array PrincipalIDArray to combine
    */
   public void merge(PrincipalIDArray p_array)
   {
      // An empty array is ignored entirely, including its stopped flag, so a stopped query that
      // returned nothing does not mark this result as stopped.
      if (p_array != null && p_array.getPrincipalIDs().size() > 0)
      {
         // On duplicate principal IDs the home from p_array replaces the existing one.
         m_principalIDs.putAll(p_array.m_principalIDs);

         // Return the true value if any of the two vars was true
         m_wasQueryStopped |= p_array.wasQueryStopped();
      }
   }

   /**
    * Sets the value of the boolean value for whether the query was stopped.  
    * @param p_wasQueryStopped The boolean value
    */
   public void setWasQueryStopped(boolean p_wasQueryStopped)
   {
      m_wasQueryStopped = p_wasQueryStopped;
   }

   /**
    * Retrieves the value of the boolean value for whether the query was stopped 
    * after the search has reached the configurable parameter.
    *
    * @return boolean value
    */
   public boolean wasQueryStopped()
   {
      return m_wasQueryStopped;
   }

   /**
    * Retrieves Set of all the stored Principal IDs.
    * @return Set of Principal IDs. If there are no Principal IDs, returns an empty Set
    */
   public Set<String> getPrincipalIDs()
   {
      // This is a live view of the map's keys; removing from it removes the principal and its
      // home.
      return m_principalIDs.keySet();
   }

   /** 
    * Retrieves the default homes of the Principal ID 
    * @param p_principalId Principal ID to check
    * @return A string value of the default home of the Principal, or empty string if the home value is blank
    */
   public String getPrincipalHome(String p_principalId)
   {
      String l_home = m_principalIDs.get(p_principalId);
      // Missing IDs and whitespace-only homes both come back as "", never null.
      if (StringUtils.isBlank(l_home))
      {
         return "";
      }
      else
      {
         return l_home;
      }
   }

   protected Map<String, String> m_principalIDs = new HashMap<String, String>();
   protected boolean m_wasQueryStopped;
}
