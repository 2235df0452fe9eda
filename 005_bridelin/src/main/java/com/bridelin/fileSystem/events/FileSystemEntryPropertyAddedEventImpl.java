/*
 * Reports that a property was added to a file system entry, carrying the property's namespace,
 * name and value as plain strings.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyAddedEvent;

public class FileSystemEntryPropertyAddedEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryPropertyAddedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryPropertyAddedEventImpl.java#16 $");
  }

  private String m_propertyName, m_propertyNamespace, m_value;

  /**
   * Copies the name and namespace out of the PropertyID so the event does not hold the PropertyID
   * itself; a null p_property throws NullPointerException here.
   */
  public FileSystemEntryPropertyAddedEventImpl( FileSystemEntry p_source, PropertyID p_property, String p_value)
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
