package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.navigation.DesignTemplateDbLoader;

import java.sql.Connection;

/**
 * Loads course design templates from design_template through DesignTemplateDbMap.
 */
public class DesignTemplateDbLoaderImpl extends NewBaseDbLoader<DesignTemplate> implements DesignTemplateDbLoader
{
  @Override
  public DesignTemplate loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadById(id, null);
  }

  @Override
  public DesignTemplate loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    return loadObject(queryBy("id", id), connection);
  }

  @Override
  public DesignTemplate loadByTemplateUid(String str) throws KeyNotFoundException, PersistenceException
  {
    // Delegates with a null connection.
    return loadByTemplateUid(str, null);
  }

  @Override
  public DesignTemplate loadByTemplateUid(String str, Connection connection) throws KeyNotFoundException,
      PersistenceException
  {
    // TemplateUid is matched exactly, and a single template is loaded for it.
    return loadObject(queryBy("TemplateUid", str), connection);
  }

  /**
   * property is a mapping name in DesignTemplateDbMap, such as TemplateUid, not a column name.
   */
  private static SimpleSelectQuery queryBy(String property, Object value)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DesignTemplateDbMap.MAP);
    query.addWhere(property, value);
    return query;
  }
}
