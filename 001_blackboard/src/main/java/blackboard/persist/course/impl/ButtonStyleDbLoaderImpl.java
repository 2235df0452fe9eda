package blackboard.persist.course.impl;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.ButtonStyleDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads course menu button styles from buttonstyles through ButtonStyleDbMap, by name.
 */
public class ButtonStyleDbLoaderImpl extends NewBaseDbLoader<ButtonStyle> implements ButtonStyleDbLoader
{
  /**
   * Each overload without a Connection passes null in its place.
   */
  @Override
  public ButtonStyle loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public ButtonStyle loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, c);
  }

  @Override
  public ButtonStyle loadByNameAndShape(String name, ButtonStyle.Shape shape) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByNameAndShape(name, shape, null);
  }

  @Override
  public ButtonStyle loadByNameAndShape(String name, ButtonStyle.Shape shape, Connection c)
      throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    // The property names "Name", "Shape" and "Type" must match those registered in
    // ButtonStyleDbMap.
    query.addWhere("Name", name);
    query.addWhere("Shape", shape);
    return loadObject(query, c);
  }

  @Override
  public ButtonStyle loadByNameAndShapeAndType(String name, ButtonStyle.Shape shape, ButtonStyle.Type type)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByNameAndShapeAndType(name, shape, type, null);
  }

  @Override
  public ButtonStyle loadByNameAndShapeAndType(String name, ButtonStyle.Shape shape, ButtonStyle.Type type,
      Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("Name", name);
    query.addWhere("Shape", shape);
    query.addWhere("Type", type);
    return loadObject(query, c);
  }

  @Override
  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type type, ButtonStyle.Shape shape)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByTypeAndShape(type, shape, null);
  }

  @Override
  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type type, ButtonStyle.Shape shape, Connection c)
      throws KeyNotFoundException, PersistenceException
  {
    // A null filter adds no condition on the description.
    return loadByTypeAndShapeAndDescriptionFilter(type, shape, null, c);
  }

  @Override
  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type type, ButtonStyle.Shape shape,
      String descriptionFilter) throws KeyNotFoundException, PersistenceException
  {
    return loadByTypeAndShapeAndDescriptionFilter(type, shape, descriptionFilter, null);
  }

  /** @param descriptionFilter text the description contains (any case), or null for all */
  @Override
  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type type, ButtonStyle.Shape shape,
      String descriptionFilter, Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addWhere("Type", type);
    query.addWhere("Shape", shape);
    // With a null filter, every style of the type and shape is returned.
    if (descriptionFilter != null)
    {
      // Wrapping the filter in "%" makes this a contains match. For example, "blue" matches a
      // description of "Light Blue Tab". Any "%" or "_" in the filter also acts as a LIKE
      // wildcard.
      query.addCaseInsensitiveLikeWhere("Description", "%" + descriptionFilter + "%");
    }
    // Results are sorted by name, as they are in loadAll.
    query.addOrderBy("Name");
    return loadList(query, c);
  }

  @Override
  public List<ButtonStyle> loadAll() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<ButtonStyle> loadAll(Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(ButtonStyleDbMap.MAP);
    query.addOrderBy("Name");
    return loadList(query, c);
  }

  /**
   * Returns the same styles as loadAll, sorted by name.
   */
  @Override
  public List<ButtonStyle> loadButtonStyles() throws KeyNotFoundException, PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<ButtonStyle> loadButtonStyles(Connection c) throws KeyNotFoundException, PersistenceException
  {
    return loadAll(c);
  }
}
