/*
 * Gives any WebDAV resource a DAV "group" property whose value is always an empty string. The
 * definition overrides no SQL methods, so any search behaviour comes from PropertyDefinitionImpl.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class GroupProperty extends WebdavPropertyImpl
  {  
    /**
     * Shared by every GroupProperty instance.
     */
    public static final PropertyDefinitionImpl GROUP = new GroupDefinition();
   
    /**
     * Constant value returned for every resource.
     */
    private static final String m_staticValue = "";
    public GroupProperty( WebdavResource p_resource )
      {
        super( GROUP, p_resource );
      }
      
    @Override
    public String getValue()
      {    
        return m_staticValue;
      }
      
    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/GroupProperty.java#13 $");
      }
    
    private static class GroupDefinition extends PropertyDefinitionImpl
      {
        public GroupDefinition()
          {
            // The ID lives in the DAV namespace with local name "group".
            super( new PropertyID( Namespace.findDavNamespace(), "group" ), 0, true, false, false );
          }
      }
  }
