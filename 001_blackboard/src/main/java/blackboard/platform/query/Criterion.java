package blackboard.platform.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A condition of a query: SQL with "?" placeholders and the values bound to them, in order.
 */
public interface Criterion
{
  String generateSql();

  /**
   * Binds values in the order their "?" appear in generateSql and advances index past each;
   * nothing is bound when there are no placeholders.
   */
  void bind(PreparedStatement stmt, BindIndex index) throws SQLException;
}
