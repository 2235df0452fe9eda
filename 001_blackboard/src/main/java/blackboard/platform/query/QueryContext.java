package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * What criteria need from the query they belong to: the SQL column of a mapped property under a
 * table alias, and the binding of a property value through its mapping.
 */
public interface QueryContext
{
  /** @return the alias used when a builder is created without one */
  String getDefaultAlias();

  /** @return the qualified column of the property, e.g. "cm.crsmain_pk1"; a null alias: the first map with the property */
  String getColumnSql(String alias, String property);

  /**
   * Binds a property value (converted as its mapping requires) at the given position.
   *
   * @return the number of positions bound
   */
  int bindValue(PreparedStatement stmt, int index, String alias, String property, Object value) throws SQLException;
}
