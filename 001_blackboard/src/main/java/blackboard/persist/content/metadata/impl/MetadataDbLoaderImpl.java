package blackboard.persist.content.metadata.impl;

import blackboard.data.content.metadata.CatalogEntry;
import blackboard.data.content.metadata.Contributor;
import blackboard.data.content.metadata.Metadata;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.content.metadata.MetadataDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.navigation.impl.CourseTocDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * Metadata data store loader implementation.
 */
public class MetadataDbLoaderImpl extends NewBaseDbLoader<Metadata>
                                  implements MetadataDbLoader
{
  /**
   * @see MetadataDbLoader#loadById(Id)
   */
  public Metadata loadById( Id id )
    throws KeyNotFoundException, PersistenceException
  {
    // Passing a null connection lets the base loader take one from the pool.
    return loadById( id, (Connection)null );
  }

  /**
   * @see MetadataDbLoader#loadById(Id, Connection)
   */
  public Metadata loadById( Id id, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    // Light load by default, so nested format, catalog entries and contributors stay unset.
    return loadById( id, con, false );
  }

  /**
   * @see MetadataDbLoader#loadById(Id, Connection, boolean)
   */
  public Metadata loadById( Id id, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException
  {
    // The heavy path joins the format row in SQL, then runs two more queries for catalog entries
    // and contributors.
    if( bHeavy )
    {
      HeavyLoadByIdQuery query = new HeavyLoadByIdQuery( id );
      Metadata obj = super.loadObject( query, con );
      return fillInTheRest( obj, con );
    }
    else
    {
      SimpleSelectQuery query = new SimpleSelectQuery( MetadataDbMap.MAP );
      query.addWhere( "id", id );
      // Only rows with row_status 0 count as active; any other value is treated as not found.
      query.addWhere( "RowStatus", 0 );
      return super.loadObject( query, con );
    }
  }

  /**
   * @see MetadataDbLoader#loadByContentId(Id)
   */
  public Metadata loadByContentId( Id iContentId )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId( iContentId, (Connection)null );
  }

  /**
   * @see MetadataDbLoader#loadByContentId(Id, Connection)
   */
  public Metadata loadByContentId( Id iContentId, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId( iContentId, con, false );
  }

  /**
   * @see MetadataDbLoader#loadByContentId(Id, Connection, boolean)
   */
  public Metadata loadByContentId( Id iContentId, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException
  {
    // Same light/heavy split as loadById, keyed on the content item instead of the metadata id.
    if( bHeavy )
    {
      HeavyLoadByContentIdQuery query = new HeavyLoadByContentIdQuery( iContentId );
      Metadata obj = super.loadObject( query, con );
      return fillInTheRest( obj, con );
    }
    else
    {
      SimpleSelectQuery query = new SimpleSelectQuery( MetadataDbMap.MAP );
      query.addWhere( "ContentId", iContentId );
      query.addWhere( "RowStatus", 0 );
      return super.loadObject( query, con );
    }
  }

  /**
   * @see MetadataDbLoader#loadByTocId(Id)
   */
  public List<Metadata> loadByTocId( Id tocId )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId( tocId, (Connection)null );
  }

  /**
   * @see MetadataDbLoader#loadByTocId(Id, Connection)
   */
  public List<Metadata> loadByTocId( Id tocId, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    return loadByTocId( tocId, con, false );
  }

  /**
   * @see MetadataDbLoader#loadByTocId(Id, Connection, boolean)
   */
  public List<Metadata> loadByTocId( Id tocId, Connection con, boolean bHeavy )
    throws KeyNotFoundException, PersistenceException
  {
    // The heavy flag decides both the SQL join with meta_formats and whether child lists are
    // filled afterwards.
    LoadByTocIdQuery query = new LoadByTocIdQuery( tocId, bHeavy );
    List<Metadata> list = super.loadList( query, con );
    if( bHeavy )
    {
      // Runs two queries per metadata row, so a TOC with N metadata rows costs 2N extra queries.
      list = fillInTheRest( list, con );
    }
    return list;
  }

  /**
   * Populates the nested objects of the given {@link Metadata} object.
   *
   * @param obj The {@link Metadata} object whose nested objects should be populated.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @return The updated {@link Metadata} object - the same object that was
   * passed in as a parameter.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given ID.
   * @throws PersistenceException
   */
  private Metadata fillInTheRest( Metadata obj, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    // The child queries have no row_status filter, so every catalog entry and contributor row for
    // this metadata id is loaded.
    SimpleSelectQuery query1 = new SimpleSelectQuery( CatalogEntryDbMap.MAP );
    query1.addWhere( "MetadataId", obj.getId() );

    List<CatalogEntry> entries = new QueryLoader<CatalogEntry>().loadList( this, query1, con );

    SimpleSelectQuery query2 = new SimpleSelectQuery( ContributorDbMap.MAP );
    query2.addWhere( "MetadataId", obj.getId() );

    List<Contributor> contribs = new QueryLoader<Contributor>().loadList( this, query2, con );

    // The lists replace whatever the object held before; an empty result sets empty lists.
    obj.setCatalogEntries( entries );
    obj.setContributors( contribs );   

    return obj;
  }

  /**
   * Populates the nested objects of the given {@link Metadata} objects.
   *
   * @param list The {@link Metadata} objects whose nested objects should be populated.
   * @param con Open database connection to use for loading. If no connection
   * (i.e., null) is given, a new connection is retrieved from the internal
   * connection pool and the default connection settings apply.
   *
   * @return The updated {@link Metadata} objects - the same objects that were
   * passed in as a parameter.
   *
   * @throws KeyNotFoundException No object was found in the data store with the given ID.
   * @throws PersistenceException
   */
  private List<Metadata> fillInTheRest( List<Metadata> list, Connection con )
    throws KeyNotFoundException, PersistenceException
  {
    // Each object is filled in place, so the returned list is the same one passed in.
    Iterator<Metadata> i = list.iterator();
    while( i.hasNext() )
    {
      fillInTheRest( i.next(), con );
    }
    return list;
  }



  /**
   * Loads an active metadata row by its id, together with its format.
   */
  private static class HeavyLoadByIdQuery extends UnmarshallSelectQuery
  {
    Id _id = null;

    public HeavyLoadByIdQuery( Id id )
    {
      _id = id;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller( MetadataDbMap.MAP, "mm" );
      um.addNestedMapping( "Format", FormatDbMap.MAP, "mf" );
      return um;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement( Connection con )
      throws KeyNotFoundException, SQLException
    {
      // The aliases mm and mf must match the ones given to the unmarshaller, or columns will not
      // map.
      StringBuilder sql = new StringBuilder();
      sql.append( "SELECT " ).append( MetadataDbMap.MAP.getSelectColumnListSql( "mm" ) ).append( "," );
      sql.append( "       " ).append( FormatDbMap.MAP.getSelectColumnListSql( "mf" ) );
      sql.append( " FROM " ).append( MetadataDbMap.MAP.getTableName() ).append( " mm," );
      sql.append( "      " ).append( FormatDbMap.MAP.getTableName() ).append( " mf" );
      sql.append( " WHERE mm.meta_format_pk1 = mf.pk1" );
      sql.append( "       AND mm.row_status = 0" );
      sql.append( "       AND mm.pk1 = ?" );

      // Fails before the statement is prepared if the id was never set.
      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement( sql.toString() );
      Bb5Util.setId( stmt, 1, _id );
      return stmt;
    }
  }

  /**
   * Loads the active metadata row of a content item, together with its format.
   */
  private static class HeavyLoadByContentIdQuery extends UnmarshallSelectQuery
  {
    Id _contentId = null;

    public HeavyLoadByContentIdQuery( Id contentId )
    {
      _contentId = contentId;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller( MetadataDbMap.MAP, "mm" );
      um.addNestedMapping( "Format", FormatDbMap.MAP, "mf" );
      return um;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement( Connection con )
      throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append( "SELECT " ).append( MetadataDbMap.MAP.getSelectColumnListSql( "mm" ) ).append( "," );
      sql.append( "       " ).append( FormatDbMap.MAP.getSelectColumnListSql( "mf" ) );
      sql.append( " FROM " ).append( MetadataDbMap.MAP.getTableName() ).append( " mm," );
      sql.append( "      " ).append( FormatDbMap.MAP.getTableName() ).append( " mf" );
      sql.append( " WHERE mm.meta_format_pk1 = mf.pk1" );
      sql.append( "       AND mm.row_status = 0" );
      sql.append( "       AND mm.course_contents_pk1 = ?" );

      _contentId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement( sql.toString() );
      Bb5Util.setId( stmt, 1, _contentId );
      return stmt;
    }
  }


  /**
   * Load the active metadata rows of the content below a course TOC entry,
   * optionally together with their formats.
   */
  private static class LoadByTocIdQuery extends UnmarshallSelectQuery
  {
    private Id _id = Id.UNSET_ID;
    private boolean _bHeavy = false;

    public LoadByTocIdQuery( Id id, boolean bHeavy )
    {
      _id = id;
      _bHeavy = bHeavy;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#createUnmarshaller()
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller( MetadataDbMap.MAP, "mm" );
      // The format mapping must be added exactly when the SQL selects the mf columns, or
      // unmarshalling will not line up.
      if( _bHeavy )
      {
        um.addNestedMapping( "Format", FormatDbMap.MAP, "mf" );
      }
      return um;
    }

    /**
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    @Override
    protected Statement prepareStatement( Connection con )
      throws KeyNotFoundException, SQLException
    {
	  StringBuilder sql = new StringBuilder();
	  sql.append( "SELECT " ).append( MetadataDbMap.MAP.getSelectColumnListSql( "mm" ) );
      if( _bHeavy )
      {
        sql.append( ", " ).append( FormatDbMap.MAP.getSelectColumnListSql( "mf" ) );
      }
      sql.append( " FROM " ).append( MetadataDbMap.MAP.getTableName() ).append( " mm," );
      if( _bHeavy )
      {
        sql.append( "      " ).append( FormatDbMap.MAP.getTableName() ).append( " mf," );
      }
      sql.append( "      " ).append( ContentDbMap.MAP.getTableName() ).append( " cc," );
      sql.append( "      " ).append( CourseTocDbMap.MAP.getTableName() ).append( " ctoc," );
      sql.append( "      x_course_contents xcc" );
      // The OR covers both content below the TOC's root item and, through its descendant-side row,
      // the root item itself.
      sql.append( " WHERE ( xcc.ancestor_pk1 = ctoc.course_contents_pk1 OR xcc.descendant_pk1 = ctoc.course_contents_pk1 )" );
      sql.append( "       AND xcc.descendant_pk1 = cc.pk1 " );
      sql.append( "       AND cc.pk1 = mm.course_contents_pk1" );
      if( _bHeavy )
      {
        sql.append( "       AND mm.meta_format_pk1 = mf.pk1" );
      }
      sql.append( "       AND mm.row_status = 0" );
      sql.append( "       AND ctoc.pk1 = ?" );

      // Fails before the statement is prepared if the TOC id was never set.
      _id.assertIsSet();

      PreparedStatement stmt = con.prepareStatement( sql.toString() );
      Bb5Util.setId( stmt, 1, _id );
      return stmt;
    }
  }
}
