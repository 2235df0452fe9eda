/*
 * Reports a property change on a file system entry, carrying the property's namespace, name and
 * the value passed in, all as plain strings.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyChangedEvent;

public class FileSystemEntryPropertyChangedEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryPropertyChangedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryPropertyChangedEventImpl.java#15 $");
  }

  private String m_propertyName, m_propertyNamespace, m_value;

  /**
   * Reads name and namespace from the PropertyID at construction and keeps only those strings; a
   * null p_property throws NullPointerException before any field is set.
   */
  public FileSystemEntryPropertyChangedEventImpl( FileSystemEntry p_source, PropertyID p_property, String p_value)
  {
    super(p_source);
    m_propertyName = p_property.getPropertyName();
    m_propertyNamespace = p_property.getNamespaceName();
    m_value = p_value;
  }

  public String getPropertyNamespace()
  {
    return m_propertyNamespace;
  }

  public String getPropertyName()
  {
    return m_propertyName;
  }

  public String getPropertyValue()
  {
    return m_value;
  }
  
}
