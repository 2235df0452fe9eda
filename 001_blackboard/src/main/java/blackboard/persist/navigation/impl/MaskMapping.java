package blackboard.persist.navigation.impl;

import blackboard.data.navigation.Mask;
import blackboard.persist.Container;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a {@link Mask} to an integer column holding its bits; NULL reads as an empty mask.
 */
public class MaskMapping extends IntegerMapping
{
  public MaskMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse)
  {
    // The key flag is fixed at false, so a mask column is never a key.
    super(strName, strColumnName, eInsertUse, eUpdateUse, false);
  }

  @Override
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException
  {
    Integer bits = (Integer) super.unmarshall(container, rst, strTableAlias);
    // A NULL column gives Mask(0), so a loaded mask is never null.
    return new Mask(bits == null ? 0 : bits.intValue());
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException
  {
    // A null Mask is handed to IntegerMapping as null. Reading it back gives Mask(0), so null and
    // empty look the same after a round trip.
    return super.marshall(container, stmt, nStartPos, obj == null ? null : ((Mask) obj).getIntValue());
  }

  @Override
  protected Object convertToObject(String value)
  {
    // Same NULL rule as unmarshall: missing bits become Mask(0).
    Integer bits = (Integer) super.convertToObject(value);
    return new Mask(bits == null ? 0 : bits.intValue());
  }

  @Override
  protected String convertToString(Object value)
  {
    // value must be a non-null Mask; unlike marshall, null is not checked here.
    return Integer.toString(((Mask) value).getIntValue());
  }
}
