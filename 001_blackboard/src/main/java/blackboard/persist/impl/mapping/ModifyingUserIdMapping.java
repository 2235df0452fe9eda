package blackboard.persist.impl.mapping;

import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.context.ContextManagerFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A IdMapping for the modifying user id.
 */
public class ModifyingUserIdMapping extends IdMapping
{
  /** A default column name for this mapping. */
  public static final String DEFAULT_COLUMN_NAME = "modifying_user_pk1";


  /**
   * Constructor.
   */
  public ModifyingUserIdMapping()
  {
    // Uses the default column "modifying_user_pk1".
    this(DEFAULT_COLUMN_NAME);
  }


  /**
   * Constructor
   *
   * @param strColumnName The column name for this mapping.
   */
  public ModifyingUserIdMapping(String strColumnName)
  {
    // Input on both insert and update, and never a primary key.
    super("modifyingUserId", User.DATA_TYPE, strColumnName, Mapping.Use.INPUT, Mapping.Use.INPUT, false);
  }

  /**
   * Marshals the user id of the current context, ignoring the passed object.
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object row) throws SQLException
  {
    // The row argument is ignored; the value bound is always the user in the current context, so
    // the column shows who wrote the row.
    Id userId = ContextManagerFactory.getInstance().getContext().getUserId();
    Bb5Util.setId(stmt, nStartPos, userId);
    // One column bound.
    return 1;
  }
}
