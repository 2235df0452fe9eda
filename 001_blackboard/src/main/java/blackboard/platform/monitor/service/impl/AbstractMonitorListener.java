package blackboard.platform.monitor.service.impl;

/**
 * Base of monitor listeners that store the events they receive in a monitoring table; builds the
 * INSERT statement for the table and its columns.
 */
public class AbstractMonitorListener
{
  /** INSERT statement with one parameter per column, in the order the columns were given. */
  protected final String _insertSql;

  public AbstractMonitorListener( String tableName, String... columnNames )
  {
    StringBuilder sql = new StringBuilder( "INSERT INTO " ).append( tableName ).append( " (" );
    StringBuilder values = new StringBuilder( " VALUES (" );
    for ( int i = 0; i < columnNames.length; i++ )
    {
      if ( i > 0 )
      {
        sql.append( ", " );
        values.append( ", " );
      }
      sql.append( columnNames[ i ] );
      values.append( '?' );
    }
    // Columns "a" and "b" on table "t" give INSERT INTO t (a, b) VALUES (?, ?). Names are used
    // exactly as given.
    _insertSql = sql.append( ')' ).append( values ).append( ')' ).toString();
  }
}
