/*
 * Exposes the digest of a file resource as a property, read through FileResource.getDigest, with a
 * definition that overrides only the DASL is-defined test.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.FileResource;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/** The digest property for File resources.
*/
public class DigestProperty extends WebdavPropertyImpl
{
   /** PropertyDefinition for this property.
   */
   public static final PropertyDefinitionImpl DIGEST = new DigestDefinition();

   public DigestProperty(FileResource p_file)
   {
      super(DIGEST, p_file);
   }

   public String getValue()
   {
      // The cast relies on the constructor, which accepts only a FileResource.
      return ( ((FileResource)m_resource).getDigest() );
   }

   private static class DigestDefinition extends PropertyDefinitionImpl
   {
      public DigestDefinition()
      {
         super(new PropertyID(Namespace.findBridelinNamespace(), "digest"),
            1, true, false, false);
      }

      public Integer isDefinedSql(DaslSql p_daslSql,
         DaslSqlConstructor p_sqlConstr, Integer p_operatorId) throws ParseException
      {
         // Unlike definitions backed by dead properties, no new counter is taken: the test is
         // added through webdavPropertyIsDefinedSql and p_operatorId is returned unchanged.
         p_daslSql.webdavPropertyIsDefinedSql(p_sqlConstr,
            1);
         return p_operatorId;
      }
   }

   static
   {
      // Registers this class's $Id string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DigestProperty.java#20 $");
   }
}
