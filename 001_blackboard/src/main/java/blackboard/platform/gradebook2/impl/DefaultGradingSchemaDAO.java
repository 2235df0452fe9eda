package blackboard.platform.gradebook2.impl;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.DefaultGradingSchema;

import java.util.List;

/**
 * DAO for the system default grading schema (a single row).
 */
public class DefaultGradingSchemaDAO extends SimpleDAO<DefaultGradingSchema>
{
  public DefaultGradingSchemaDAO()
  {
    super(DefaultGradingSchema.class, "GradingSchema");
  }

  /**
   * @throws KeyNotFoundException if no default schema is stored
   */
  public DefaultGradingSchema getDefaultSchema() throws KeyNotFoundException
  {
    // Loads every row and returns the first, since the table holds the single default schema.
    List<DefaultGradingSchema> schemas = loadAll();
    if (schemas.isEmpty())
    {
      throw new KeyNotFoundException("No default grading schema");
    }
    return schemas.get(0);
  }

  public void updateTitle(String title)
  {
    // The statement has no where clause, so the title is set on every row of the table.
    JdbcQueryHelper query = new JdbcQueryHelper("update gradebook_default_translator set title = ?");
    query.setString(1, title);
    query.executeUpdate();
  }
}
