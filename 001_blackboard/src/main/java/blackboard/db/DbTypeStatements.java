package blackboard.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Database type specific binding of statement parameters.
 */
public interface DbTypeStatements
{
  void setClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException;

  void setNClob(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException;

  void setNString(PreparedStatement stmt, int pos, @Nullable String value) throws SQLException;

  void setBlob(PreparedStatement stmt, int pos, @Nullable byte[] value) throws SQLException;
}
