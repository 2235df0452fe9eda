/*
 * A StringMapping for tag values whose constructors and marshall forward every argument unchanged
 * to StringMapping. As a result it binds values exactly as its parent does, while giving TagDbMap
 * a distinct mapping type.
 */
package blackboard.platform.tagging.service.impl;

import blackboard.persist.Container;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TagValueMapping
extends StringMapping
{
  public TagValueMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey);
  }

  /**
   * Same as the first constructor, but also forwards the multi-byte flag.
   */
  public TagValueMapping(String strName, String strColumnName, Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey, boolean bIsMultiByte)
  {
    super(strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey, bIsMultiByte);
  }

  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object target)
  throws SQLException
  {
    // Returns whatever position the parent's marshall returns, with nothing altered.
    return super.marshall(container, stmt, nStartPos, target);
  }
}
