/*
 * Exposes a resource's display name as the DAV displayname property and lets DASL queries sort and
 * filter on it. The nested definition sends both ORDER BY and WHERE clauses to DaslSql's
 * WebDAV-property helpers, keyed by its own PropertyID. Neither method takes a new SQL counter;
 * each returns p_operatorId as passed.
 */
package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.common.properties.sql.DaslSql;
import com.bridelin.webdav.WebdavResource;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.webdav.dasl.DaslSqlConstructor;

import java.text.ParseException;

/** The displayname WebDAV property.
*/
public class DisplayNameProperty extends WebdavPropertyImpl
{
   /** PropertyDefinition for this property.
   */
   public static final PropertyDefinitionImpl DISPLAY_NAME = new DisplayNameDefinition();

   public DisplayNameProperty(WebdavResource p_resource)
   {
      super(DISPLAY_NAME, p_resource);
   }

   public String getValue()
   {
      // No lookup or caching happens here; each call asks the resource for its current display
      // name.
      return m_resource.getDisplayName();
   }

   private static class DisplayNameDefinition extends PropertyDefinitionImpl
   {
      public DisplayNameDefinition()
      {
         super(new PropertyID(Namespace.findDavNamespace(), "displayname"),
            0, true, false, true);
      }

      public Integer orderBySql(DaslSql p_daslSql, 
         DaslSqlConstructor p_sqlConstr, boolean p_isCaseless, Integer p_operatorId)
         throws ParseException, InternalException, BadRequestException
      {
         // p_isCaseless is passed through unchanged, and the property's own ID tells the helper
         // which column to order by.
         p_daslSql.webdavPropertyOrderBySql(p_sqlConstr, p_isCaseless, getPropertyID());
         return p_operatorId;
      }

      public Integer whereSql(DaslSql p_daslSql, DaslSqlConstructor p_sqlConstr,
         String p_value, int p_operator, boolean p_isCaseSensitive,
         boolean p_isNot, Integer p_operatorId) throws InternalException, BadRequestException, ParseException
      {
         // The raw client string is handed over with the case-sensitivity flag and p_isNot, so
         // negation is applied by the helper rather than here.
         p_daslSql.webdavPropertyUtfStringWhereSql(p_sqlConstr, p_value, p_operator, 
            p_isCaseSensitive, 0, getPropertyID(), p_isNot);
         return p_operatorId;
      }
   }

   static
   {
      // Registers this class's $Id string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/DisplayNameProperty.java#22 $");
   }
}
