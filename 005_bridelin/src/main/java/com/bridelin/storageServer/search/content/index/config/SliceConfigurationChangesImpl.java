package com.bridelin.storageServer.search.content.index.config;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.search.content.index.config.SliceConfigurationChanges;

/**
 * Information about index configuration changes
 */
public class SliceConfigurationChangesImpl implements SliceConfigurationChanges {
    
  static {
    // Registers this class's version string when the class is loaded.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/config/SliceConfigurationChangesImpl.java#2 $");
  }
    
  /**
   * All fields are final and set only in the constructor, so an instance never changes after
   * creation.
   */
  private final String m_name;
  private final String m_location;
  private final int m_mergeFactor;
  private final int m_memoryDivisor;
  private final boolean m_default;
  private final ServerGroup m_serverGroup;
    
  /**
   * Constructor 
   * @param p_name name of the changed slice
   * @param p_location location of the index
   * @param p_mergeFactor merge factor
   * @param p_memoryDivisor memory divisor
   * @param p_default tells whether the index is marked as default one
   * @param p_serverGroup managing server group where the slice is managed
   */
  public SliceConfigurationChangesImpl(final String p_name, final String p_location, 
      final int p_mergeFactor, final int p_memoryDivisor, final boolean p_default, final ServerGroup p_serverGroup) {
    // Values are stored exactly as given, with no checks. Null names, locations or groups and zero
    // or negative numbers pass through unchanged.
    m_name = p_name;
    m_location = p_location;
    m_mergeFactor = p_mergeFactor;
    m_memoryDivisor = p_memoryDivisor;
    m_default = p_default;
    m_serverGroup = p_serverGroup;
  }
  
  /**
   * @return slice name
   */
  @Override
  public String getName() {
    return m_name;
  }

  /**
   * @return default mark
   */
  @Override
  public boolean isDefault() {
    return m_default;
  }
  
  /**
   * @return merge factor
   */
  @Override
  public int getMergeFactor() {
    return m_mergeFactor;
  }

  /**
   * @return memory divisor
   */
  @Override
  public int getMemoryDivisor() {
    return m_memoryDivisor;
  }

  /**
   * @return managing server group
   */
  @Override
  public ServerGroup getManagingServerGroup() {
    // May be null if the constructor was given null; callers must handle that.
    return m_serverGroup;
  }

  /**
   * @return location of an index
   */
  @Override
  public String getLocation() {
    return m_location;
  }   
}
