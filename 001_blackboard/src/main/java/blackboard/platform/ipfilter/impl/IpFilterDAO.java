package blackboard.platform.ipfilter.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.ipfilter.IpFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for IP filters. The owner of a filter is stored in one of several reference columns
 * (e.g. design_template_pk1), named by the caller.
 */
public class IpFilterDAO extends SimpleDAO<IpFilter>
{
  private IpFilterDAO()
  {
    super( IpFilter.class );
  }

  public static IpFilterDAO get()
  {
    return new IpFilterDAO();
  }

  /**
   * @return the owner's filters in priority order
   */
  public List<IpFilter> loadByColumnNameAndRefId( String columnName, Id refId )
  {
    // Same column check as for updates; ascending priority_order gives the order filters are
    // applied.
    JdbcQueryHelper query = new JdbcQueryHelper( "select pk1 from ip_filter where " + checkColumn( columnName ) +
                                                 " = ? order by priority_order" );
    List<Id> ids = new ArrayList<Id>();
    try
    {
      query.setId( 1, refId );
      query.executeQuery();
      while ( query.next() )
      {
        ids.add( query.getId( 1, IpFilter.DATA_TYPE ) );
      }
    }
    finally
    {
      // Closed in finally so the statement is released even when reading a row fails.
      query.close();
    }
    // Copied into an ArrayList, so the caller gets a list it may change.
    return new ArrayList<IpFilter>( loadByIds( ids ) );
  }

  /**
   * Saves a new filter of the owner.
   */
  public void addFilter( IpFilter filter, String columnName, Id refId )
  {
    // Persist first: the owner column is set afterwards by an update keyed on the newly assigned
    // id.
    persist( filter );
    JdbcQueryHelper update = new JdbcQueryHelper( "update ip_filter set " + checkColumn( columnName ) + " = ? where pk1 = ?" );
    update.setId( 1, refId );
    update.setId( 2, filter.getId() );
    update.executeUpdate();
  }

  /**
   * Only plain column names may be used in the SQL.
   */
  static String checkColumn( String columnName )
  {
    // null is tested first because matches would throw on it. The pattern takes a letter or
    // underscore, then letters, digits or underscores, e.g. design_template_pk1; an empty name,
    // spaces, dots and quotes are rejected.
    if ( null == columnName || !columnName.matches( "[A-Za-z_][A-Za-z_0-9]*" ) )
    {
      throw new IllegalArgumentException( "Invalid reference column: " + columnName );
    }
    return columnName;
  }
}
