/*
 * Reports that a property was removed from a file system entry, carrying only its namespace and
 * name, since no value is kept.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryPropertyRemovedEvent;

public class FileSystemEntryPropertyRemovedEventImpl
    extends FileSystemEntryEventImpl
    implements FileSystemEntryPropertyRemovedEvent
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/FileSystemEntryPropertyRemovedEventImpl.java#15 $");
  }

  private String m_propertyName, m_propertyNamespace;

  /**
   * Keeps just the two strings taken from the PropertyID; a null p_property throws
   * NullPointerException at this point.
   */
  public FileSystemEntryPropertyRemovedEventImpl( FileSystemEntry p_source, PropertyID p_property)
  {
    super(p_source);
    m_propertyName = p_property.getPropertyName();
    m_propertyNamespace = p_property.getNamespaceName();
  }

  public String getPropertyNamespace()
  {
    return m_propertyNamespace;
  }

  public String getPropertyName()
  {
    return m_propertyName;
  }
  
}
