package blackboard.platform.ipfilter.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.ipfilter.IpFilterBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for recorded IP filter blocks; like filters, the owner is stored in a reference column
 * named by the caller.
 */
public class IpFilterBlockDAO extends SimpleDAO<IpFilterBlock>
{
  private IpFilterBlockDAO()
  {
    super( IpFilterBlock.class );
  }

  public static IpFilterBlockDAO get()
  {
    // Builds a new instance on every call.
    return new IpFilterBlockDAO();
  }

  public void addFilterBlock( Id userId, String ipAddress, String columnName, Id refId )
  {
    IpFilterBlock block = new IpFilterBlock();
    block.setUserId( userId );
    block.setIpAddress( ipAddress );
    // Persist first: the owner column is set by a second statement keyed on the id that persist
    // assigns.
    persist( block );
    // A column name cannot be a bind parameter, so it is checked before being joined into the SQL.
    JdbcQueryHelper update = new JdbcQueryHelper( "update ip_filter_block set " + IpFilterDAO.checkColumn( columnName ) +
                                                  " = ? where pk1 = ?" );
    update.setId( 1, refId );
    update.setId( 2, block.getId() );
    update.executeUpdate();
  }

  public List<IpFilterBlock> loadByColumnNameAndRefId( String columnName, Id refId )
  {
    // Oldest block first.
    JdbcQueryHelper query = new JdbcQueryHelper( "select pk1 from ip_filter_block where " +
                                                 IpFilterDAO.checkColumn( columnName ) + " = ? order by dtcreated" );
    List<Id> ids = new ArrayList<Id>();
    try
    {
      query.setId( 1, refId );
      query.executeQuery();
      while ( query.next() )
      {
        ids.add( query.getId( 1, IpFilterBlock.DATA_TYPE ) );
      }
    }
    finally
    {
      // Closed in finally so the statement is released even when reading a row fails.
      query.close();
    }
    return new ArrayList<IpFilterBlock>( loadByIds( ids ) );
  }
}
