package blackboard.portal.persist.impl;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.ExtraInfo;
import blackboard.portal.data.Module;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.data.PortalViewer;
import blackboard.xml.XmlUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Maps PortalExtraInfo objects to rows of the portal_extra_info table: the extra settings of a
 * module, for one portal viewer or (viewer unset) for the module itself. The settings are kept as
 * their ExtraInfo XML document.
 */
public class PortalExtraInfoDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // Both loaders and persisters use this one static map. Mapping names here are what the
    // loader's addWhere calls refer to.
    MAP = new DbBbObjectMap( PortalExtraInfo.class, "portal_extra_info" );
    // The primary key is column pk1. ModuleId and PortalViewerId form the composite key the loader
    // looks rows up by.
    MAP.addMapping( new IdMapping( "id", PortalExtraInfo.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new IdMapping( "ModuleId", Module.DATA_TYPE, "module_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "PortalViewerId", PortalViewer.DATA_TYPE, "portal_viewer_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new ExtraInfoMapping( "ExtraInfo", "extra_info" ) );
  }

  /**
   * Stores an ExtraInfo as the text of its XML element.
   */
  static class ExtraInfoMapping extends StringMapping
  {
    ExtraInfoMapping( String name, String column )
    {
      super( name, column, Mapping.Use.INPUT, Mapping.Use.INPUT, false, true );
    }

    /**
     * A null or empty column reads as an empty ExtraInfo, never null.
     */
    @Override
    public Object unmarshall( Container container, ResultSet rst, String strTableAlias )
      throws SQLException, PersistenceException
    {
      return convertToObject( (String) super.unmarshall( container, rst, strTableAlias ) );
    }

    /**
     * A null ExtraInfo is written as a null column. Any other object must be an ExtraInfo, or the
     * cast fails.
     */
    @Override
    public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException
    {
      return super.marshall( container, stmt, nStartPos, convertToString( obj ) );
    }

    @Override
    protected Object convertToObject( String value )
    {
      // An empty ExtraInfo keeps callers free of null checks for rows with no stored settings.
      if ( null == value || value.length() == 0 )
      {
        return new ExtraInfo();
      }
      try
      {
        return ExtraInfo.fromElement( XmlUtil.createDocFromString( value ).getDocumentElement() );
      }
      catch ( IOException | SAXException e )
      {
        // A stored document that does not parse surfaces as an unchecked exception, not as a
        // PersistenceException.
        throw new IllegalStateException( "Unreadable extra info: " + value, e );
      }
    }

    @Override
    protected String convertToString( Object value )
    {
      if ( null == value )
      {
        return null;
      }
      try
      {
        // The ExtraInfo element is the document root, which is what convertToObject reads back
        // through getDocumentElement.
        Document doc = XmlUtil.buildDocument();
        doc.appendChild( ( (ExtraInfo) value ).toElement( doc ) );
        return XmlUtil.createEncodedStringFromDoc( doc, false, "UTF-8" );
      }
      catch ( IOException e )
      {
        throw new IllegalStateException( "Extra info cannot be written", e );
      }
    }
  }
}
