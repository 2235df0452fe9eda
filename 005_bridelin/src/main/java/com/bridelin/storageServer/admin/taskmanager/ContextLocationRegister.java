/*
 * Assigns small integer ids to location strings through one lazily created shared instance, and
 * maps an id back to its string. A repeated string gets its first id again, a blank one gets 0,
 * and looking up an unknown id gives an empty string.
 */
package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContextLocationRegister
  {
    private int m_nextId = 1;
    private Map<String, Integer> m_locations = new HashMap<>();
    private static ContextLocationRegister m_instance=null;
    
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/ContextLocationRegister.java#2 $");
      }
    
    public static synchronized ContextLocationRegister getInstance()
      {
        if (m_instance==null)
          m_instance = new ContextLocationRegister();
        return m_instance;
      }
    
    public synchronized int addLocation(final String p_location)
      {
        if (StringUtils.isBlank(p_location))
          return 0;
        Integer l_id = m_locations.get(p_location);
        if (l_id == null)
          {
            m_locations.put(p_location, m_nextId);
            m_nextId++;
            // Returns the id just stored: the first new location gets 1 while m_nextId moves on to
            // 2.
            return m_nextId-1;
          }
        return l_id;
      }
    
    public synchronized String getLocationFromId(final int p_locationId)
      {
        // Scans every entry, so the lookup cost grows with the number of stored locations.
        for (String l_location : m_locations.keySet())
          {
            if (m_locations.get(l_location)==p_locationId)
              return l_location;
          }
        return "";
      }
    
  }
