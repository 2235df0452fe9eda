/*
 * An integer mapping that treats every missing or negative position as "no position": -1 in the
 * object, and null handed to IntegerMapping on write.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.Container;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PositionMapping extends IntegerMapping
{
  public PositionMapping(String strName, String strColumnName, Use eInsertUse,
                         Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
      throws SQLException
  {
    Object obj = super.unmarshall(container, rst, strTableAlias);

    // A stored -5 and a null column both read back as -1.
    if(obj == null || ((Integer) obj).intValue() < 0)
      return -1;

    return obj;
  }

  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
      throws SQLException
  {
    // So -1 and any other negative value are written as null; a non-Integer value throws
    // ClassCastException.
    if(obj == null || ((Integer) obj).intValue() < 0)
      return super.marshall(container, stmt, nStartPos, null);

    return super.marshall(container, stmt, nStartPos, obj);
  }
}
