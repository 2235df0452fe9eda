/*
 * Defines the DAV "href" property, whose value is always an empty string. The constructor is
 * protected, and the definition adds no SQL behaviour of its own.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.webdav.WebdavResource;

public class HrefProperty extends WebdavPropertyImpl
  {

    /**
     * One definition shared by every HrefProperty.
     */
    public static final PropertyDefinitionImpl HREF = new HrefDefinition();
   
    @Override
    public String getValue()
      {
        return "";
      }

    /**
     * Protected, so only subclasses or classes in this package can create one.
     */
    protected HrefProperty( WebdavResource p_res )
      {
        super( HREF, p_res );
      }

    static
      {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/HrefProperty.java#12 $");
      }
      
    private static class HrefDefinition extends PropertyDefinitionImpl
      {
        public HrefDefinition()
          {
            // The ID lives in the DAV namespace with local name "href".
            super( new PropertyID( Namespace.findDavNamespace(), "href" ), 0, true, false, false );
          }
      }
  }
