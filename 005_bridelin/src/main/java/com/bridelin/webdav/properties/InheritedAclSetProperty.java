/*
 * Gives any WebDAV resource a DAV "inherited-acl-set" property whose value is always an empty
 * string. Its definition overrides no query methods and uses the PropertyDefinitionImpl behaviour.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class InheritedAclSetProperty extends WebdavPropertyImpl
  {

    /**
     * Shared by every instance of this property.
     */
    public static final PropertyDefinitionImpl INHERITED_ACL_SET = new InheritedAclSetDefinition();
    /**
     * Empty value returned regardless of the resource.
     */
    private static final String m_staticValue = "";
    public InheritedAclSetProperty( WebdavResource p_resource )
      {
        super( INHERITED_ACL_SET, p_resource );
      }
      
    @Override
    public String getValue()
      {    
        return m_staticValue;
      }

    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/InheritedAclSetProperty.java#18 $");
      }
      
    private static class InheritedAclSetDefinition extends PropertyDefinitionImpl
      {
        public InheritedAclSetDefinition()
          {
            // The ID lives in the DAV namespace with local name "inherited-acl-set".
            super( new PropertyID( Namespace.findDavNamespace(), "inherited-acl-set" ), 0, true, false, false );
          }
      }
  }
