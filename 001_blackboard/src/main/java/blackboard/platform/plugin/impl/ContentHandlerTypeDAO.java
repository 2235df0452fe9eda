package blackboard.platform.plugin.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.plugin.ContentHandlerType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the menu placements (types) of content handlers in content_handler_types.
 */
public class ContentHandlerTypeDAO
{
  private static final String TABLE = "content_handler_types";

  /** @return the types of each of the handlers; handlers without types are absent */
  public Map<Id, List<ContentHandlerType>> loadByContentHandlerIds(List<Id> handlerIds) throws PersistenceException
  {
    // One query per handler id; an empty id list gives an empty map and never touches the
    // database.
    final Map<Id, List<ContentHandlerType>> result = new HashMap<Id, List<ContentHandlerType>>();
    for (final Id handlerId : handlerIds)
    {
      SelectQuery query = new SelectQuery()
      {
        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
          PreparedStatement stmt = con.prepareStatement(
              "SELECT action_type, create_text FROM " + TABLE + " WHERE content_handlers_pk1 = ?");
          Bb5Util.setId(stmt, 1, handlerId);
          return stmt;
        }

        @Override
        protected void processRow(ResultSet rst) throws SQLException
        {
          // The entry is created on the first row, which is why handlers without rows stay absent
          // from the map.
          List<ContentHandlerType> types = result.get(handlerId);
          if (types == null)
          {
            types = new ArrayList<ContentHandlerType>();
            result.put(handlerId, types);
          }
          // valueOf throws IllegalArgumentException for a stored name that is not an enum
          // constant, and this fails the whole load.
          types.add(new ContentHandlerType(ContentHandlerType.ActionType.valueOf(rst.getString(1)),
                                           ContentHandlerType.CreateText.valueOf(rst.getString(2))));
        }
      };
      query.run();
    }
    return result;
  }

  /** Replaces the stored types of the handler with the given ones. */
  public void replaceTypes(final Id handlerId, final List<ContentHandlerType> types, Connection con)
    throws PersistenceException
  {
    Query query = new Query()
    {
      @Override
      protected Statement prepareStatement(Connection c) throws SQLException
      {
        PreparedStatement stmt = c.prepareStatement("DELETE FROM " + TABLE + " WHERE content_handlers_pk1 = ?");
        Bb5Util.setId(stmt, 1, handlerId);
        return stmt;
      }

      @Override
      protected void doExecute(Connection c) throws SQLException
      {
        ((PreparedStatement) getStatementHandle()).executeUpdate();
        // The delete and the inserts run on the same connection, so inside one transaction the
        // replacement is all or nothing.
        try (PreparedStatement insert = c.prepareStatement(
            "INSERT INTO " + TABLE + " (content_handlers_pk1, action_type, create_text) VALUES (?, ?, ?)"))
        {
          // An empty list leaves the handler with no type rows; deleteById relies on this.
          for (ContentHandlerType type : types)
          {
            Bb5Util.setId(insert, 1, handlerId);
            // Enum names are stored to match the valueOf reads, so renaming a constant makes
            // existing rows unreadable.
            insert.setString(2, type.getActionType().name());
            insert.setString(3, type.getCreateText().name());
            insert.executeUpdate();
          }
        }
      }
    };
    query.run(con);
  }
}
