/*
 * Declares database lookups for ButtonStyle records: by id, by name and shape with an optional
 * type, by type and shape with an optional description filter, and for all styles. Each lookup
 * comes in two forms, one without a Connection and one taking a Connection from the caller.
 * Default is a factory that resolves the implementation for this interface.
 */
package blackboard.persist.course;

import blackboard.data.course.ButtonStyle;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

public interface ButtonStyleDbLoader extends Loader
{
  public static final String TYPE = "ButtonStyleDbLoader";

  /**
   * The factory is created with the literal "ButtonStyleDbLoader", which equals TYPE; if one is
   * changed without the other, the two names no longer agree.
   */
  public static final DbLoaderFactory<ButtonStyleDbLoader> Default = DbLoaderFactory.newInstance(ButtonStyleDbLoader.class, "ButtonStyleDbLoader");

  public ButtonStyle loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShape(String name, ButtonStyle.Shape shape) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShape(String name, ButtonStyle.Shape shape, Connection c) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShapeAndType(String name, ButtonStyle.Shape shape, ButtonStyle.Type type) throws KeyNotFoundException, PersistenceException;

  public ButtonStyle loadByNameAndShapeAndType(String name, ButtonStyle.Shape shape, ButtonStyle.Type type, Connection c) throws KeyNotFoundException, PersistenceException;

  /**
   * The list lookups also declare KeyNotFoundException, so callers have to handle it even though
   * they return lists.
   */
  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type type, ButtonStyle.Shape shape) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShape(ButtonStyle.Type type, ButtonStyle.Shape shape, Connection c) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type type, ButtonStyle.Shape shape, String descriptionFilter) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadByTypeAndShapeAndDescriptionFilter(ButtonStyle.Type type, ButtonStyle.Shape shape, String descriptionFilter, Connection c)
      throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadAll(Connection c) throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadButtonStyles() throws KeyNotFoundException, PersistenceException;

  public List<ButtonStyle> loadButtonStyles(Connection c) throws KeyNotFoundException, PersistenceException;

}
